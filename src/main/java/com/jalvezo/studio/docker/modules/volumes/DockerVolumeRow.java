/*
 * Carries one Docker volume as four JavaFX string properties that table columns can bind to. The
 * constructor sets each property from a plain string, the accessors return the live properties,
 * and name() reads the current name as a plain string for callers that need no binding.
 */
package com.jalvezo.studio.docker.modules.volumes;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DockerVolumeRow {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty driver = new SimpleStringProperty();
    private final StringProperty scope = new SimpleStringProperty();
    private final StringProperty labels = new SimpleStringProperty();

    public DockerVolumeRow(String name, String driver, String scope, String labels) {
        this.name.set(name);
        this.driver.set(driver);
        this.scope.set(scope);
        this.labels.set(labels);
    }

    public StringProperty nameProperty() { return name; }
    public StringProperty driverProperty() { return driver; }
    public StringProperty scopeProperty() { return scope; }
    public StringProperty labelsProperty() { return labels; }
    public String name() { return name.get(); }
}
