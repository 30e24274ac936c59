/*
 * Holds one ServiceAccount table row as five JavaFX string properties bound by table columns, with
 * namespace() and name() returning plain values for per-row actions.
 */
package com.jalvezo.studio.kubectl.modules.configs.serviceaccounts;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ServiceAccountRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty secrets = new SimpleStringProperty();
    private final StringProperty automount = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * sec is a count of listed secrets and auto is "Yes" or "No"; both arrive as display text.
     */
    public ServiceAccountRow(String ns, String nm, String sec, String auto, String ageVal) {
        namespace.set(ns);
        name.set(nm);
        this.secrets.set(sec);
        this.automount.set(auto);
        this.age.set(ageVal);
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty secretsProperty() {
        return secrets;
    }

    public StringProperty automountProperty() {
        return automount;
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
