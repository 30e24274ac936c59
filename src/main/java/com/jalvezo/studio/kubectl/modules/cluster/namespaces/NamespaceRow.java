/*
 * Holds one namespace's name, status and age as JavaFX string properties that table columns can
 * bind to; name() reads the name property's current value.
 */
package com.jalvezo.studio.kubectl.modules.cluster.namespaces;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Table row model for namespace listing.
 */
public class NamespaceRow {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * The no-argument constructor leaves all three properties null.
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


    public String name() { return name.get(); }

}
