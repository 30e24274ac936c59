/*
 * Holds one namespace table row as three JavaFX string properties, so table columns can bind to
 * name, status and age and see later changes.
 */
package com.jalvezo.studio.kubectl.modules.cluster.namespaces;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * UI model for Namespace table.
 */
public class NamespaceRow {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Leaves all three values null until they are set through the property accessors.
     */
    public NamespaceRow() {}

    public NamespaceRow(String name, String status, String age) {
        this.name.set(name);
        this.status.set(status);
        this.age.set(age);
    }

    public StringProperty nameProperty() { return name; }
    public StringProperty statusProperty() { return status; }
    public StringProperty ageProperty() { return age; }

    /**
     * Returns the current name as a plain string.
     */
    public String name() { return name.get(); }
}
