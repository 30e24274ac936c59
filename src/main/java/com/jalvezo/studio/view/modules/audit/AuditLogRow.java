/*
 * Turns one AuditLogEntry into the string properties that the audit table, filter and details
 * title read. Each property is computed once in the constructor, with blank values shown as "-",
 * so the values are snapshots taken at construction. The entry itself stays reachable so the
 * details pane can show the raw fields.
 */
package com.jalvezo.studio.view.modules.audit;

import com.jalvezo.studio.core.audit.AuditLogEntry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class AuditLogRow {

    /**
     * Timestamps use the JVM's default zone, read once when the class loads.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final AuditLogEntry entry;
    private final StringProperty time = new SimpleStringProperty();
    private final StringProperty action = new SimpleStringProperty();
    private final StringProperty domain = new SimpleStringProperty();
    private final StringProperty resource = new SimpleStringProperty();
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty environment = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty summary = new SimpleStringProperty();

    private AuditLogRow(AuditLogEntry entry) {
        this.entry = entry;
        this.time.set(formatTime(entry.occurredAt()));
        this.action.set(valueOrDash(entry.action()));
        this.domain.set(valueOrDash(entry.domain()));
        this.resource.set(buildResource(entry));
        this.namespace.set(valueOrDash(entry.namespace()));
        this.environment.set(valueOrDash(entry.environment()));
        this.status.set(valueOrDash(entry.status()));
        this.summary.set(valueOrDash(entry.summary()));
    }

    /**
     * The only way to build a row, since the constructor is private.
     */
    public static AuditLogRow from(AuditLogEntry entry) {
        return new AuditLogRow(entry);
    }

    public AuditLogEntry entry() {
        return entry;
    }

    public StringProperty timeProperty() {
        return time;
    }

    public StringProperty actionProperty() {
        return action;
    }

    public StringProperty domainProperty() {
        return domain;
    }

    public StringProperty resourceProperty() {
        return resource;
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty environmentProperty() {
        return environment;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty summaryProperty() {
        return summary;
    }

    /**
     * Joins type and name as "type / name" and drops whichever is missing. Type "Pod" and name
     * "web" give "Pod / web", a missing type gives "web", and both missing give "-".
     */
    private static String buildResource(AuditLogEntry entry) {
        String type = valueOrDash(entry.resourceType());
        String name = valueOrDash(entry.resourceName());
        if ("-".equals(type)) {
            return name;
        }
        if ("-".equals(name)) {
            return type;
        }
        return type + " / " + name;
    }

    /**
     * Expects an ISO-8601 instant string for Instant.parse. Null, blank or "-" become "-". Text
     * that fails to parse is shown unchanged, so it never fails the row.
     */
    private static String formatTime(String value) {
        if (value == null || value.isBlank() || "-".equals(value)) {
            return "-";
        }
        try {
            return TIME_FORMAT.format(Instant.parse(value));
        } catch (Exception _) {
            return value;
        }
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
