/*
 * Holds one Endpoints object's display values as seven JavaFX string properties, set once in the
 * constructor; the ...Property accessors expose the observable properties, and namespace() and
 * name() read their current values.
 */
package com.jalvezo.studio.kubectl.modules.networking.endpoints;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EndpointRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty ready = new SimpleStringProperty();
    private final StringProperty notReady = new SimpleStringProperty();
    private final StringProperty ports = new SimpleStringProperty();
    private final StringProperty endpoints = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Stores the arguments as given, nulls included; EndpointsParser passes already formatted
     * text, so ready and notReady hold decimal counts and missing fields arrive as "--".
     */
    public EndpointRow(
        String namespace,
        String name,
        String ready,
        String notReady,
        String ports,
        String endpoints,
        String age
    ) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.ready.set(ready);
        this.notReady.set(notReady);
        this.ports.set(ports);
        this.endpoints.set(endpoints);
        this.age.set(age);
    }

    public StringProperty nameProperty() { return name; }
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty readyProperty() { return ready; }
    public StringProperty notReadyProperty() { return notReady; }
    public StringProperty portsProperty() { return ports; }
    public StringProperty endpointsProperty() { return endpoints; }
    public StringProperty ageProperty() { return age; }

    /**
     * Plain-value reads of the two identifying columns, for callers that need namespace and name
     * without a property.
     */
    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
