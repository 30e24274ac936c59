/*
 * Holds one ConfigMap's namespace, name, data count and age as JavaFX string properties for a
 * table, with plain getters for the namespace and name values.
 */
package com.jalvezo.studio.kubectl.modules.configs.configmap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConfigMapRow {

    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    /**
     * The count is stored as text, so it is shown exactly as given and is never parsed or checked.
     */
    private final StringProperty dataCount = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    public ConfigMapRow(String ns, String name, String dataCount, String age) {
        namespace.set(ns); this.name.set(name); this.dataCount.set(dataCount); this.age.set(age);
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty dataCountProperty() {
        return dataCount;
    }

    public StringProperty ageProperty() {
        return age;
    }


    /**
     * Returns the current value rather than the property, so reading it sets up no binding.
     */
    public String namespace() {
        return namespace.get();
    }

    public String name() {
        return name.get();
    }

}
