/*
 * Holds one node's name, status, roles, version, age and cluster type as JavaFX string properties
 * that table columns bind to; the only constructor sets all six at once.
 */
package com.jalvezo.studio.kubectl.modules.cluster.nodes;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Table row model for node listing.
 */
public class NodeRow {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty roles = new SimpleStringProperty();
    private final StringProperty version = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();
    /**
     * The "Unknown" initial value never survives construction, because the only constructor always
     * overwrites it, even with null.
     */
    private final StringProperty clusterType = new SimpleStringProperty("Unknown");

    public NodeRow(String name, String status, String roles, String version, String age, String clusterType) {
        this.name.set(name);
        this.status.set(status);
        this.roles.set(roles);
        this.version.set(version);
        this.age.set(age);
        this.clusterType.set(clusterType);
    }


    public StringProperty nameProperty() { return name; }

    public StringProperty statusProperty() { return status; }

    public StringProperty rolesProperty() { return roles; }

    public StringProperty versionProperty() { return version; }

    public StringProperty ageProperty() { return age; }

    public StringProperty clusterTypeProperty() { return clusterType; }


    /**
     * Returns the plain current value rather than the bindable property, for callers that only
     * need the text.
     */
    public String name() { return name.get(); }

}
