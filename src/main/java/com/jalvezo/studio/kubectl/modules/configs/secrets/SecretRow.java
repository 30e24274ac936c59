/*
 * Holds one Secret table row as five JavaFX string properties for table columns to bind to,
 * including the Secret's type. Plain namespace() and name() getters serve calls that act on the
 * selected row.
 */
package com.jalvezo.studio.kubectl.modules.configs.secrets;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SecretRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty dataCount = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Takes preformatted text only; the key count and age are rendered by the caller before they
     * reach this row.
     */
    public SecretRow(String ns, String nm, String t, String keys, String ageVal) {
        namespace.set(ns);
        name.set(nm);
        type.set(t);
        dataCount.set(keys);
        age.set(ageVal);
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty typeProperty() {
        return type;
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
