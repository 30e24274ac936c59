/*
 * Represents one row of a cluster table: either a locally managed cluster wrapped from a
 * LocalClusterRow, or a kube context with no local cluster behind it. The two static factories
 * fill eleven JavaFX string properties for display and turn null or blank values into "-". The
 * kind, the wrapped local row and the two context flags stay fixed after construction. Provider
 * and lifecycle queries delegate to the wrapped row only when the row is local-managed, so
 * context-only rows answer false. hasContext and canActivateContext read the displayed context
 * property, so they treat "-" as meaning no context.
 */
package com.jalvezo.studio.modules.cluster.model;

import com.jalvezo.studio.modules.settings.model.LocalClusterRow;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class ManagedClusterRow {

    /**
     * Set to "local" by fromLocal and to "context" by contextOnly; isLocalManaged and
     * isContextOnly compare against these literals.
     */
    private final String kind;
    /**
     * Null for context-only rows; every delegating query first checks isLocalManaged, which also
     * requires this field to be non-null.
     */
    private final LocalClusterRow localCluster;
    private final boolean contextAvailable;
    private final boolean activeContext;
    /**
     * These properties hold display text only. The constructor never leaves them null or blank, so
     * "-" also serves as the empty marker that hasContext checks for.
     */
    private final StringProperty source = new SimpleStringProperty();
    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty provider = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty connection = new SimpleStringProperty();
    private final StringProperty nodes = new SimpleStringProperty();
    private final StringProperty driver = new SimpleStringProperty();
    private final StringProperty version = new SimpleStringProperty();
    private final StringProperty context = new SimpleStringProperty();
    private final StringProperty endpoint = new SimpleStringProperty();

    /**
     * Private so that rows come only from the two factories, which decide whether kind is paired
     * with a local row or with null.
     */
    private ManagedClusterRow(String kind,
                              LocalClusterRow localCluster,
                              boolean contextAvailable,
                              boolean activeContext,
                              String source,
                              String type,
                              String provider,
                              String name,
                              String status,
                              String connection,
                              String nodes,
                              String driver,
                              String version,
                              String context,
                              String endpoint) {
        this.kind = kind;
        this.localCluster = localCluster;
        this.contextAvailable = contextAvailable;
        this.activeContext = activeContext;
        // Each value passes through blankToDash, so a null provider or a whitespace-only name is
        // shown as "-".
        this.source.set(blankToDash(source));
        this.type.set(blankToDash(type));
        this.provider.set(blankToDash(provider));
        this.name.set(blankToDash(name));
        this.status.set(blankToDash(status));
        this.connection.set(blankToDash(connection));
        this.nodes.set(blankToDash(nodes));
        this.driver.set(blankToDash(driver));
        this.version.set(blankToDash(version));
        this.context.set(blankToDash(context));
        this.endpoint.set(blankToDash(endpoint));
    }

    /**
     * Source and type are always "Local". The other display values are read once from the local
     * row's properties here, so later changes to those properties do not reach this row.
     */
    public static ManagedClusterRow fromLocal(LocalClusterRow local,
                                              boolean contextAvailable,
                                              boolean activeContext) {
        // Active takes priority over available. A row with neither flag gets "Runtime only", for
        // example a local cluster whose context was not found among kubectl's contexts.
        String connection = activeContext ? "Active" : contextAvailable ? "Connected" : "Runtime only";
        return new ManagedClusterRow(
                "local",
                local,
                contextAvailable,
                activeContext,
                "Local",
                "Local",
                local.providerProperty().get(),
                local.nameProperty().get(),
                local.statusProperty().get(),
                connection,
                local.nodesProperty().get(),
                local.driverProperty().get(),
                local.versionProperty().get(),
                local.contextProperty().get(),
                local.endpointProperty().get()
        );
    }

    public static ManagedClusterRow contextOnly(String context,
                                                String clusterName,
                                                String endpoint,
                                                boolean activeContext) {
        // Context-only rows always report the context as available. The name falls back to the
        // context when clusterName is null, blank or "-", so context "dev" with cluster "-" is
        // named "dev". Status and connection depend only on activeContext, and nodes, driver and
        // version are fixed at "-".
        return new ManagedClusterRow(
                "context",
                null,
                true,
                activeContext,
                "Kubeconfig",
                "External",
                "kubectl",
                blankToDash(clusterName).equals("-") ? context : clusterName,
                activeContext ? "Connected" : "Available",
                activeContext ? "Active" : "Connected",
                "-",
                "-",
                "-",
                context,
                endpoint
        );
    }

    /**
     * Both conditions must hold; a row of kind "context" never qualifies, whatever else it holds.
     */
    public boolean isLocalManaged() {
        return "local".equals(kind) && localCluster != null;
    }

    public boolean isContextOnly() {
        return "context".equals(kind);
    }

    /**
     * Each provider test short-circuits on isLocalManaged, so context-only rows never dereference
     * their null localCluster.
     */
    public boolean isK3d() {
        return isLocalManaged() && localCluster.isK3d();
    }

    public boolean isMinikube() {
        return isLocalManaged() && localCluster.isMinikube();
    }

    public boolean isKind() {
        return isLocalManaged() && localCluster.isKind();
    }

    public boolean isMicroK8s() {
        return isLocalManaged() && localCluster.isMicroK8s();
    }

    public boolean supportsScale() {
        return isLocalManaged() && localCluster.supportsScale();
    }

    public boolean isRunning() {
        return isLocalManaged() && localCluster.isRunning();
    }

    /**
     * Reads the display property. A null or blank context passed to a factory is stored as "-" and
     * reported here as having no context.
     */
    public boolean hasContext() {
        String value = context.get();
        return value != null && !value.isBlank() && !"-".equals(value);
    }

    public boolean isContextAvailable() {
        return contextAvailable;
    }

    public boolean isActiveContext() {
        return activeContext;
    }

    /**
     * True only for a row that has a context which kubectl listed and which is not already the
     * current one.
     */
    public boolean canActivateContext() {
        return hasContext() && contextAvailable && !activeContext;
    }

    public LocalClusterRow localCluster() {
        return localCluster;
    }

    public String kind() {
        return kind;
    }

    public StringProperty sourceProperty() {
        return source;
    }

    public StringProperty providerProperty() {
        return provider;
    }

    public StringProperty typeProperty() {
        return type;
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty connectionProperty() {
        return connection;
    }

    public StringProperty nodesProperty() {
        return nodes;
    }

    public StringProperty driverProperty() {
        return driver;
    }

    public StringProperty versionProperty() {
        return version;
    }

    public StringProperty contextProperty() {
        return context;
    }

    public StringProperty endpointProperty() {
        return endpoint;
    }

    /**
     * Maps null, empty and whitespace-only strings to "-"; any other value passes through
     * untrimmed.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
