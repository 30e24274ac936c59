/*
 * Holds one pod as a table row: seven JavaFX string properties, set once in the constructor and
 * returned live for binding, with plain getters for namespace, name and owner and a derived check
 * of whether a controller owns the pod.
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
     * The first argument fills the namespace; every value is stored as given, null included.
     */
    public PodRow(String ns, String name, String owner, String ready, String status, String restarts, String age) {
        this.namespace.set(ns);
        this.name.set(name);
        this.owner.set(owner);
        this.ready.set(ready);
        this.status.set(status);
        this.restarts.set(restarts);
        this.age.set(age);
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty ownerProperty() {
        return owner;
    }

    public StringProperty readyProperty() {
        return ready;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty restartsProperty() {
        return restarts;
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

    public String owner() {
        return owner.get();
    }

    /**
     * True for an owner such as 'ReplicaSet/web-5d' produced by PodParser.owner; false for null,
     * blank, or 'Standalone' in any letter case, which is the value PodParser gives a pod with no
     * controller reference.
     */
    public boolean managedByController() {
        String value = owner.get();
        return value != null && !value.isBlank() && !"Standalone".equalsIgnoreCase(value);
    }
}
