/*
 * Immutable table row describing one custom resource definition, built by CrdService from parsed
 * kubectl JSON. The constructor replaces every null argument with a default, so accessors and the
 * sorting comparators in CrdService never see null. It also copies the display fields once into
 * JavaFX string properties for table column binding. The properties start equal to the fields but
 * are writable, and changing one does not update the final field that the accessors, sorting and
 * YAML drafting read.
 */
package com.jalvezo.studio.modules.crd;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CrdRow {
    private final String name;
    private final String group;
    private final String version;
    private final String kind;
    private final String plural;
    private final String scope;
    private final String age;
    private final String rawSchemaJson;

    /**
     * Only seven properties exist; the raw schema JSON has no property and is reachable only
     * through rawSchemaJson().
     */
    private final StringProperty nameProp;
    private final StringProperty groupProp;
    private final StringProperty versionProp;
    private final StringProperty kindProp;
    private final StringProperty pluralProp;
    private final StringProperty scopeProp;
    private final StringProperty ageProp;

    /**
     * Scope defaults to "Namespaced" and age to "Unknown" rather than empty text, and
     * rawSchemaJson defaults to "{}" so it always parses back as an empty JSON object when
     * generateBoilerplateYaml reads it as a schema.
     */
    public CrdRow(String name, String group, String version, String kind, String plural, String scope, String age, String rawSchemaJson) {
        this.name = name != null ? name : "";
        this.group = group != null ? group : "";
        this.version = version != null ? version : "";
        this.kind = kind != null ? kind : "";
        this.plural = plural != null ? plural : "";
        this.scope = scope != null ? scope : "Namespaced";
        this.age = age != null ? age : "Unknown";
        this.rawSchemaJson = rawSchemaJson != null ? rawSchemaJson : "{}";

        this.nameProp = new SimpleStringProperty(this.name);
        this.groupProp = new SimpleStringProperty(this.group);
        this.versionProp = new SimpleStringProperty(this.version);
        this.kindProp = new SimpleStringProperty(this.kind);
        this.pluralProp = new SimpleStringProperty(this.plural);
        this.scopeProp = new SimpleStringProperty(this.scope);
        this.ageProp = new SimpleStringProperty(this.age);
    }

    public String name() { return name; }
    public String group() { return group; }
    public String version() { return version; }
    public String kind() { return kind; }
    public String plural() { return plural; }
    public String scope() { return scope; }
    public String age() { return age; }
    public String rawSchemaJson() { return rawSchemaJson; }

    public StringProperty nameProperty() { return nameProp; }
    public StringProperty groupProperty() { return groupProp; }
    public StringProperty versionProperty() { return versionProp; }
    public StringProperty kindProperty() { return kindProp; }
    public StringProperty pluralProperty() { return pluralProp; }
    public StringProperty scopeProperty() { return scopeProp; }
    public StringProperty ageProperty() { return ageProp; }
}
