/*
 * Mutable row model for one Helm release, holding each column as a JavaFX StringProperty so table
 * cells and bindings see changes as soon as values are set. Each column has a plain getter, a
 * setter and an accessor that returns the live property object. The no-argument constructor keeps
 * the defaults of empty text, revision "1" and status "deployed"; the full constructor overwrites
 * all seven in parameter order.
 */
package com.jalvezo.studio.modules.helm.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HelmReleaseRow {
    /**
     * The fields are final, so the property objects never change and listeners attached through
     * the accessors stay valid for the row's lifetime; only their values change.
     */
    private final StringProperty name = new SimpleStringProperty("");
    private final StringProperty namespace = new SimpleStringProperty("");
    private final StringProperty revision = new SimpleStringProperty("1");
    private final StringProperty updated = new SimpleStringProperty("");
    private final StringProperty status = new SimpleStringProperty("deployed");
    private final StringProperty chart = new SimpleStringProperty("");
    private final StringProperty appVersion = new SimpleStringProperty("");

    public HelmReleaseRow() {}

    /**
     * Arguments are stored as given, so a null replaces the default instead of falling back to it.
     */
    public HelmReleaseRow(String name, String namespace, String revision, String updated, String status, String chart, String appVersion) {
        this.name.set(name);
        this.namespace.set(namespace);
        this.revision.set(revision);
        this.updated.set(updated);
        this.status.set(status);
        this.chart.set(chart);
        this.appVersion.set(appVersion);
    }

    public String getName()             { return name.get(); }
    /**
     * Returning the property lets callers bind or listen, and setting a value through it has the
     * same effect as setName.
     */
    public StringProperty nameProperty() { return name; }
    public void setName(String val)     { name.set(val); }

    public String getNamespace()             { return namespace.get(); }
    public StringProperty namespaceProperty() { return namespace; }
    public void setNamespace(String val)     { namespace.set(val); }

    public String getRevision()             { return revision.get(); }
    public StringProperty revisionProperty() { return revision; }
    public void setRevision(String val)     { revision.set(val); }

    public String getUpdated()             { return updated.get(); }
    public StringProperty updatedProperty() { return updated; }
    public void setUpdated(String val)     { updated.set(val); }

    public String getStatus()             { return status.get(); }
    public StringProperty statusProperty() { return status; }
    public void setStatus(String val)     { status.set(val); }

    public String getChart()             { return chart.get(); }
    public StringProperty chartProperty() { return chart; }
    public void setChart(String val)     { chart.set(val); }

    public String getAppVersion()             { return appVersion.get(); }
    public StringProperty appVersionProperty() { return appVersion; }
    public void setAppVersion(String val)     { appVersion.set(val); }
}
