/*
 * Holds one ingress route (host, path, backend and TLS flag) in JavaFX properties so table columns
 * can bind to them. The constructor replaces missing values with display defaults, and toUrl turns
 * the route into a browser address.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents a single routing rule (Host + Path -> Backend service) inside an Ingress resource.
 */
public class IngressRouteRow {

    private final StringProperty host = new SimpleStringProperty();
    private final StringProperty path = new SimpleStringProperty();
    private final StringProperty pathType = new SimpleStringProperty();
    private final StringProperty backendService = new SimpleStringProperty();
    private final StringProperty backendPort = new SimpleStringProperty();
    private final BooleanProperty tls = new SimpleBooleanProperty(false);

    /**
     * Null or blank inputs become "*", "/", "Prefix" and "—", so a freshly built row never holds a
     * null or blank string.
     */
    public IngressRouteRow(String host, String path, String pathType, String backendService, String backendPort, boolean isTls) {
        this.host.set(host != null && !host.isBlank() ? host : "*");
        this.path.set(path != null && !path.isBlank() ? path : "/");
        this.pathType.set(pathType != null && !pathType.isBlank() ? pathType : "Prefix");
        this.backendService.set(backendService != null && !backendService.isBlank() ? backendService : "—");
        this.backendPort.set(backendPort != null && !backendPort.isBlank() ? backendPort : "—");
        this.tls.set(isTls);
    }

    /**
     * The live properties themselves are returned, so callers can bind to them or change them
     * after construction.
     */
    public StringProperty hostProperty() { return host; }
    public StringProperty pathProperty() { return path; }
    public StringProperty pathTypeProperty() { return pathType; }
    public StringProperty backendServiceProperty() { return backendService; }
    public StringProperty backendPortProperty() { return backendPort; }
    public BooleanProperty tlsProperty() { return tls; }

    public String host() { return host.get(); }
    public String path() { return path.get(); }
    public String pathType() { return pathType.get(); }
    public String backendService() { return backendService.get(); }
    public String backendPort() { return backendPort.get(); }
    public boolean isTls() { return tls.get(); }

    /**
     * Builds a clickable browser URL for this route.
     */
    public String toUrl() {
        String h = host();
        if ("*".equals(h) || h.isBlank()) {
            h = "localhost";
        }
        String scheme = isTls() ? "https://" : "http://";
        String p = path();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return scheme + h + p;
    }
}
