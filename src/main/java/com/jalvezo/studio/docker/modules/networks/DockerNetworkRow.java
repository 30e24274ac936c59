/*
 * Carries one Docker network as five JavaFX string properties so table columns can bind to each
 * field. The constructor fills every property from a plain string, and the accessors hand out the
 * live properties themselves, so a caller can still change a value after construction.
 */
package com.jalvezo.studio.docker.modules.networks;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class DockerNetworkRow {

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty driver = new SimpleStringProperty();
    private final StringProperty scope = new SimpleStringProperty();
    private final StringProperty ipv6 = new SimpleStringProperty();

    public DockerNetworkRow(String id, String name, String driver, String scope, String ipv6) {
        this.id.set(id);
        this.name.set(name);
        this.driver.set(driver);
        this.scope.set(scope);
        this.ipv6.set(ipv6);
    }

    public StringProperty idProperty() { return id; }
    public StringProperty nameProperty() { return name; }
    public StringProperty driverProperty() { return driver; }
    public StringProperty scopeProperty() { return scope; }
    public StringProperty ipv6Property() { return ipv6; }
    public String name() { return name.get(); }
}
