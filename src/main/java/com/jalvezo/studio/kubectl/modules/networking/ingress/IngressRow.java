/*
 * Holds one Ingress object's display values as seven JavaFX string properties filled once by the
 * constructor; the ...Property accessors hand out the observable properties, and namespace() and
 * name() return the current plain values.
 */
package com.jalvezo.studio.kubectl.modules.networking.ingress;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class IngressRow {
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty hosts = new SimpleStringProperty();
    private final StringProperty address = new SimpleStringProperty();
    private final StringProperty ingressClass = new SimpleStringProperty();
    private final StringProperty tls = new SimpleStringProperty();
    private final StringProperty age = new SimpleStringProperty();

    /**
     * Values are stored unchanged, nulls included; IngressParser supplies preformatted text, with
     * tls as "Yes" or "No" and address possibly "Pending".
     */
    public IngressRow(
        String namespace,
        String name,
        String hosts,
        String address,
        String ingressClass,
        String tls,
        String age
    ) {
        this.namespace.set(namespace);
        this.name.set(name);
        this.hosts.set(hosts);
        this.address.set(address);
        this.ingressClass.set(ingressClass);
        this.tls.set(tls);
        this.age.set(age);
    }

    public StringProperty nameProperty() { return name; }
    public StringProperty namespaceProperty() { return namespace; }
    public StringProperty hostsProperty() { return hosts; }
    public StringProperty addressProperty() { return address; }
    public StringProperty ingressClassProperty() { return ingressClass; }
    public StringProperty tlsProperty() { return tls; }
    public StringProperty ageProperty() { return age; }

    /**
     * Read the identifying columns directly, without going through the property objects.
     */
    public String namespace() { return namespace.get(); }
    public String name() { return name.get(); }
}
