/*
 * Immutable table row for one custom resource instance, filled in by
 * CrdService.parseInstancesJson. Null arguments become defaults: "Active" status, "Unknown" age,
 * "{}" raw JSON and empty text elsewhere. Five display values are mirrored into JavaFX properties
 * for table binding. The properties start equal to the fields, but writing one does not change
 * what the accessors return.
 */
package com.jalvezo.studio.modules.crd;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CustomResourceInstanceRow {
    private final String name;
    private final String namespace;
    private final String kind;
    private final String apiVersion;
    private final String status;
    private final String age;
    private final String rawJson;

    /**
     * apiVersion and rawJson have no property and are read only through their accessors.
     */
    private final StringProperty nameProp;
    private final StringProperty namespaceProp;
    private final StringProperty kindProp;
    private final StringProperty statusProp;
    private final StringProperty ageProp;

    public CustomResourceInstanceRow(String name, String namespace, String kind, String apiVersion, String status, String age, String rawJson) {
        this.name = name != null ? name : "";
        this.namespace = namespace != null ? namespace : "";
        this.kind = kind != null ? kind : "";
        this.apiVersion = apiVersion != null ? apiVersion : "";
        this.status = status != null ? status : "Active";
        this.age = age != null ? age : "Unknown";
        this.rawJson = rawJson != null ? rawJson : "{}";

        this.nameProp = new SimpleStringProperty(this.name);
        // A blank namespace is shown as a dash in the table, while namespace() still returns the
        // empty string. Callers that check for blank therefore still see blank.
        this.namespaceProp = new SimpleStringProperty(this.namespace.isBlank() ? "—" : this.namespace);
        this.kindProp = new SimpleStringProperty(this.kind);
        this.statusProp = new SimpleStringProperty(this.status);
        this.ageProp = new SimpleStringProperty(this.age);
    }

    public String name() { return name; }
    public String namespace() { return namespace; }
    public String kind() { return kind; }
    public String apiVersion() { return apiVersion; }
    public String status() { return status; }
    public String age() { return age; }
    public String rawJson() { return rawJson; }

    public StringProperty nameProperty() { return nameProp; }
    public StringProperty namespaceProperty() { return namespaceProp; }
    public StringProperty kindProperty() { return kindProp; }
    public StringProperty statusProperty() { return statusProp; }
    public StringProperty ageProperty() { return ageProp; }
}
