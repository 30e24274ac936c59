/*
 * Row model for one entry in a Helm release's revision history, exposing six text columns as
 * JavaFX StringProperty objects for table display. There are no setters, so values come from the
 * constructor, and later changes go only through the property accessors. Every column defaults to
 * empty text.
 */
package com.jalvezo.studio.modules.helm.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class HelmRevisionRow {
    private final StringProperty revision = new SimpleStringProperty("");
    private final StringProperty updated = new SimpleStringProperty("");
    private final StringProperty status = new SimpleStringProperty("");
    private final StringProperty chart = new SimpleStringProperty("");
    private final StringProperty appVersion = new SimpleStringProperty("");
    private final StringProperty description = new SimpleStringProperty("");

    public HelmRevisionRow() {}

    /**
     * Arguments are taken in column order and stored as given, including null.
     */
    public HelmRevisionRow(String revision, String updated, String status, String chart, String appVersion, String description) {
        this.revision.set(revision);
        this.updated.set(updated);
        this.status.set(status);
        this.chart.set(chart);
        this.appVersion.set(appVersion);
        this.description.set(description);
    }

    public String getRevision()         { return revision.get(); }
    /**
     * The returned property is the live field, so writing to it changes what getRevision reports.
     */
    public StringProperty revisionProperty() { return revision; }

    public String getUpdated()         { return updated.get(); }
    public StringProperty updatedProperty() { return updated; }

    public String getStatus()         { return status.get(); }
    public StringProperty statusProperty() { return status; }

    public String getChart()         { return chart.get(); }
    public StringProperty chartProperty() { return chart; }

    public String getAppVersion()         { return appVersion.get(); }
    public StringProperty appVersionProperty() { return appVersion; }

    public String getDescription()         { return description.get(); }
    public StringProperty descriptionProperty() { return description; }
}
