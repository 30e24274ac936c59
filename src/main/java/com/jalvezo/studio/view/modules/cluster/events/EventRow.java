/*
 * Holds one event as JavaFX string properties, so table columns can bind to them, plus the raw
 * JSON as a plain string. The constructor replaces every null or blank field with a placeholder.
 * That lets the details pane, the text filter and the jump logic call string methods on any getter
 * without null checks.
 */
package com.jalvezo.studio.view.modules.cluster.events;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * EventRow represents a single row in the Kubernetes Events table.
 */
public final class EventRow
{

    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty reason = new SimpleStringProperty();
    private final StringProperty object = new SimpleStringProperty();
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty message = new SimpleStringProperty();
    private final StringProperty count = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();
    private final StringProperty firstSeen = new SimpleStringProperty();
    private final StringProperty lastSeen = new SimpleStringProperty();
    private final StringProperty source = new SimpleStringProperty();

    /**
     * This is not a property and never appears in a column. It only feeds the Event JSON tab and
     * defaults to an empty string when null.
     */
    private final String rawJson;

    /**
     * Defaults are "Normal" for type, "default" for namespace, "1" for count and "-" for every
     * other text field. For example, EventRow(null, "", ...) reports type Normal and reason "-".
     * Only rawJson keeps a blank value as given.
     */
    public EventRow(String type, String reason, String object, String namespace, String message, String count, String age, String firstSeen, String lastSeen, String source, String rawJson)
    {
        this.type.set(type == null || type.isBlank() ? "Normal" : type);
        this.reason.set(reason == null || reason.isBlank() ? "-" : reason);
        this.object.set(object == null || object.isBlank() ? "-" : object);
        this.namespace.set(namespace == null || namespace.isBlank() ? "default" : namespace);
        this.message.set(message == null || message.isBlank() ? "-" : message);
        this.count.set(count == null || count.isBlank() ? "1" : count);
        this.age.set(age == null || age.isBlank() ? "-" : age);
        this.firstSeen.set(firstSeen == null || firstSeen.isBlank() ? "-" : firstSeen);
        this.lastSeen.set(lastSeen == null || lastSeen.isBlank() ? "-" : lastSeen);
        this.source.set(source == null || source.isBlank() ? "-" : source);
        this.rawJson = rawJson == null ? "" : rawJson;
    }

    public String getType()
    {
        return type.get();
    }

    /**
     * The property accessors expose the same objects the getters read, so a column bound here sees
     * any later set on the row.
     */
    public StringProperty typeProperty()
    {
        return type;
    }

    public String getReason()
    {
        return reason.get();
    }

    public StringProperty reasonProperty()
    {
        return reason;
    }

    public String getObject()
    {
        return object.get();
    }

    public StringProperty objectProperty()
    {
        return object;
    }

    public String getNamespace()
    {
        return namespace.get();
    }

    public StringProperty namespaceProperty()
    {
        return namespace;
    }

    public String getMessage()
    {
        return message.get();
    }

    public StringProperty messageProperty()
    {
        return message;
    }

    public String getCount()
    {
        return count.get();
    }

    public StringProperty countProperty()
    {
        return count;
    }

    public String getAge()
    {
        return age.get();
    }

    public StringProperty ageProperty()
    {
        return age;
    }

    public String getFirstSeen()
    {
        return firstSeen.get();
    }

    public StringProperty firstSeenProperty()
    {
        return firstSeen;
    }

    public String getLastSeen()
    {
        return lastSeen.get();
    }

    public StringProperty lastSeenProperty()
    {
        return lastSeen;
    }

    public String getSource()
    {
        return source.get();
    }

    public StringProperty sourceProperty()
    {
        return source;
    }

    public String getRawJson()
    {
        return rawJson;
    }

    /**
     * The type is matched case-insensitively, so "Warning" and "WARNING" both count, and a missing
     * type defaulted to "Normal" never does.
     */
    public boolean isWarning()
    {
        return "warning".equalsIgnoreCase(getType());
    }
}
