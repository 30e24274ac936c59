/*
 * Holds one Job as a table row: six JavaFX string properties, set once in the constructor and
 * exposed for binding, plus plain getters for namespace and name only.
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
     * Each value is stored as given, null included; JobsApi.parse supplies '--' when a Job's
     * namespace or name is missing.
     */
    public JobRow(String namespace, String name, String completions, String status, String image, String age) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.completions.set(completions);
        this.status.set(status);
        this.image.set(image);
        this.age.set(age);
    }

    /**
     * The property accessors return the live objects, so a cell bound to one sees any later set on
     * it.
     */
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty nameProperty() { return name; }
    public StringProperty completionsProperty() { return completions; }
    public StringProperty statusProperty() { return status; }
    public StringProperty imageProperty() { return image; }
    public StringProperty ageProperty() { return age; }
    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
