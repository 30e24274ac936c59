/*
 * Holds one stateful set's list values as JavaFX string properties set once in the constructor.
 * Property accessors feed table columns, and the namespace and name getters identify the set for
 * later commands. Ready, replicas, service and image are kept as preformatted text and never
 * parsed.
 */
package com.jalvezo.studio.kubectl.modules.workloads.statefulsets;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class StatefulSetRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty ready = new SimpleStringProperty();
    private final StringProperty replicas = new SimpleStringProperty();
    private final StringProperty service = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Argument order must match the field order: namespace, name, ready, replicas, service, image,
     * age. All are strings, so a misordered call compiles silently.
     */
    public StatefulSetRow(String namespace, String name, String ready, String replicas, String service, String image, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.ready.set(ready);
        this.replicas.set(replicas);
        this.service.set(service);
        this.image.set(image);
        this.age.set(age);
    }

    /**
     * These return the same property instance on every call, so listeners attached to them stay
     * valid for the row's whole life.
     */
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty readyProperty() { return ready; }
    public StringProperty replicasProperty() { return replicas; }
    public StringProperty serviceProperty() { return service; }
    public StringProperty imageProperty() { return image; }
    public StringProperty ageProperty() { return age; }

    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
