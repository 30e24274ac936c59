/*
 * Holds one deployment's list values as JavaFX string properties set in the constructor. It
 * exposes observable properties for table cells, and plain namespace and name getters for commands
 * aimed at that deployment. Ready, updated, available and replicas stay as preformatted text.
 */
package com.jalvezo.studio.kubectl.modules.workloads.deployments;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DeploymentRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty ready = new SimpleStringProperty();
    private final StringProperty updated = new SimpleStringProperty();
    private final StringProperty available = new SimpleStringProperty();
    private final StringProperty replicas = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * All eight arguments are strings in a fixed order: namespace, name, ready, updated,
     * available, replicas, image, age. A misordered call still compiles.
     */
    public DeploymentRow(String namespace, String name, String ready, String updated, String available, String replicas, String image, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.ready.set(ready);
        this.updated.set(updated);
        this.available.set(available);
        this.replicas.set(replicas);
        this.image.set(image);
        this.age.set(age);
    }

    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty readyProperty() { return ready; }
    public StringProperty updatedProperty() { return updated; }
    public StringProperty availableProperty() { return available; }
    public StringProperty replicasProperty() { return replicas; }
    public StringProperty imageProperty() { return image; }
    public StringProperty ageProperty() { return age; }

    /**
     * Plain getters read the current property value, so they reflect any later set made through
     * the properties.
     */
    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
