/*
 * Holds one pod's table values as JavaFX string properties set in the constructor, with property
 * accessors for binding and plain getters for namespace, name and owner. The owner text also
 * drives managedByController, which separates pods with an owning controller from those marked
 * Standalone.
 */
package com.jalvezo.studio.kubectl.modules.workloads.pods;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PodRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty owner = new SimpleStringProperty();
    private final StringProperty ready = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty restarts = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * The ns argument feeds the namespace property; the other arguments map to fields of the same
     * name.
     */
    public PodRow(String ns, String name, String owner, String ready, String status, String restarts, String age) {
        namespace.set(ns);
        this.name.set(name);
        this.owner.set(owner);
        this.ready.set(ready);
        this.status.set(status);
        this.restarts.set(restarts);
        this.age.set(age);
    }

    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty ownerProperty() { return owner; }
    public StringProperty readyProperty() { return ready; }
    public StringProperty statusProperty() { return status; }
    public StringProperty restartsProperty() { return restarts; }
    public StringProperty ageProperty() { return age; }

    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
    public String owner() { return owner.get(); }

    /**
     * Returns false for a null or blank owner and for "Standalone" in any letter case. Any other
     * text, for example "ReplicaSet/web", counts as controller-managed.
     */
    public boolean managedByController() {
        String value = owner.get();
        return value != null && !value.isBlank() && !"Standalone".equalsIgnoreCase(value);
    }
}
