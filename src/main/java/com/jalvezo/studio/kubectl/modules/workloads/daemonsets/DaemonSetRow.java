/*
 * Carries one daemon set's table values as JavaFX string properties filled by the constructor. The
 * property accessors feed table columns, and the plain namespace and name getters identify the
 * resource for follow-up commands. Desired, current, ready, up-to-date and available counts are
 * kept as text exactly as given and are never converted to numbers.
 */
package com.jalvezo.studio.kubectl.modules.workloads.daemonsets;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DaemonSetRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty desired = new SimpleStringProperty();
    private final StringProperty current = new SimpleStringProperty();
    private final StringProperty ready = new SimpleStringProperty();
    private final StringProperty upToDate = new SimpleStringProperty();
    private final StringProperty available = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Arguments map to fields in declaration order; since all are strings, swapping two of them
     * still compiles but shows the values under the wrong columns.
     */
    public DaemonSetRow(String namespace, String name, String desired, String current, String ready, String upToDate, String available, String image, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.desired.set(desired);
        this.current.set(current);
        this.ready.set(ready);
        this.upToDate.set(upToDate);
        this.available.set(available);
        this.image.set(image);
        this.age.set(age);
    }

    /**
     * These return the live property objects, so a change made through them shows at once in any
     * bound cell.
     */
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty desiredProperty() { return desired; }
    public StringProperty currentProperty() { return current; }
    public StringProperty readyProperty() { return ready; }
    public StringProperty upToDateProperty() { return upToDate; }
    public StringProperty availableProperty() { return available; }
    public StringProperty imageProperty() { return image; }
    public StringProperty ageProperty() { return age; }

    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
