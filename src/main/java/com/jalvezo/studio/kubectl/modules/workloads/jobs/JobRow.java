/*
 * Stores one job's display values as JavaFX string properties, filled once by the constructor. It
 * exposes them as observable properties for table columns, plus namespace and name getters for
 * acting on the job.
 */
package com.jalvezo.studio.kubectl.modules.workloads.jobs;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class JobRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty completions = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Completions and status arrive already formatted as text; the row stores them as given, null
     * included, and never interprets them.
     */
    public JobRow(String namespace, String name, String completions, String status, String image, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.completions.set(completions);
        this.status.set(status);
        this.image.set(image);
        this.age.set(age);
    }

    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty completionsProperty() { return completions; }
    public StringProperty statusProperty() { return status; }
    public StringProperty imageProperty() { return image; }
    public StringProperty ageProperty() { return age; }

    /**
     * These getters return null when the matching constructor argument was null.
     */
    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
