/*
 * Holds one ConfigMap table row as four JavaFX string properties, so table columns can bind to
 * them through the *Property accessors, while namespace() and name() give plain values to calls
 * that act on a selected row.
 */
package com.jalvezo.studio.kubectl.modules.configs.configmap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConfigMapRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty dataCount = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Every value arrives as ready-made text; the key count and the age are already rendered
     * strings.
     */
    public ConfigMapRow(String ns, String nm, String keys, String ageVal) {
        namespace.set(ns);
        name.set(nm);
        dataCount.set(keys);
        age.set(ageVal);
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

    public String namespace() {
        return namespace.get();
    }

    public String name() {
        return name.get();
    }
}
