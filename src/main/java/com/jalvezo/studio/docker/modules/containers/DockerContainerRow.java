/*
 * Holds one row of the container table as eight JavaFX string properties, set once by the
 * constructor. DockerContainersApi.parse builds each row from one JSON line of `docker ps`, using
 * "--" for any missing field. Table columns bind to the `...Property()` accessors. The plain
 * getters give raw values for id, name, image and state only, and nothing here recomputes or
 * validates them.
 */
package com.jalvezo.studio.docker.modules.containers;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DockerContainerRow {
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty image = new SimpleStringProperty();
    private final StringProperty state = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty ports = new SimpleStringProperty();
    private final StringProperty runningFor = new SimpleStringProperty();
    private final StringProperty networks = new SimpleStringProperty();

    /**
     * Takes all eight values in display order and stores each one unchanged, so a null argument
     * leaves that property holding null. Nothing is derived here: the short ID and the "--"
     * defaults are worked out by the caller before the row is built.
     */
    public DockerContainerRow(String id,
                              String name,
                              String image,
                              String state,
                              String status,
                              String ports,
                              String runningFor,
                              String networks) {
        this.id.set(id);
        this.name.set(name);
        this.image.set(image);
        this.state.set(state);
        this.status.set(status);
        this.ports.set(ports);
        this.runningFor.set(runningFor);
        this.networks.set(networks);
    }

    /**
     * Returns the live property, not a copy, so a table cell bound to it sees any later `set` on
     * the same object.
     */
    public StringProperty idProperty() {
        return id;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty imageProperty() {
        return image;
    }

    public StringProperty stateProperty() {
        return state;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty portsProperty() {
        return ports;
    }

    public StringProperty runningForProperty() {
        return runningFor;
    }

    public StringProperty networksProperty() {
        return networks;
    }

    /**
     * Reads the current value of the property, which is the short ID if the row came from
     * DockerContainersApi.parse.
     */
    public String id() {
        return id.get();
    }

    public String name() {
        return name.get();
    }

    public String image() {
        return image.get();
    }

    public String state() {
        return state.get();
    }
}
