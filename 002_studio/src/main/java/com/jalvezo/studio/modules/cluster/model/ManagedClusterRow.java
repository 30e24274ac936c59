/*
 * Represents one table row for the cluster list, built either from a local cluster record via
 * fromLocal or from a bare kubeconfig context via contextOnly. Every display value goes through
 * blankToDash, so null or blank text shows as "-". The local-only predicates delegate to the
 * wrapped LocalClusterRow only when kind is "local" and that record is non-null. The context
 * predicates read the current context property and the two flags fixed at construction.
 */
package com.jalvezo.studio.modules.cluster.model;

import com.jalvezo.studio.modules.settings.model.LocalClusterRow;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class ManagedClusterRow {

    /**
     * "local" from fromLocal or "context" from contextOnly. isLocalManaged and isContextOnly
     * compare against these literals, so a new factory must use one of them or add a matching
     * check.
     */
    private final String kind;
    /**
     * Null for rows made by contextOnly. Every predicate that reads it first checks
     * isLocalManaged.
     */
    private final LocalClusterRow localCluster;
    private final boolean contextAvailable;
    private final boolean activeContext;

    /**
     * Observable string columns, all filled in the constructor. They are never null after
     * construction because blankToDash turns a null or blank input into "-".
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
     * Private, so rows come only from the two factories. The four non-display arguments are stored
     * as given, and each display string is normalized to "-" when it is null or blank.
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

    public static ManagedClusterRow fromLocal(LocalClusterRow row,
                                              boolean contextAvailable,
                                              boolean activeContext) {
        // activeContext wins over contextAvailable. Active with unavailable gives "Active",
        // available but not active gives "Connected", and neither gives "Runtime only".
        String connection = activeContext ? "Active" : contextAvailable ? "Connected" : "Runtime only";
        return new ManagedClusterRow(
                "local",
                row,
                contextAvailable,
                activeContext,
                "Local",
                "Local",
                row.providerProperty().get(),
                row.nameProperty().get(),
                row.statusProperty().get(),
                connection,
                row.nodesProperty().get(),
                row.driverProperty().get(),
                row.versionProperty().get(),
                row.contextProperty().get(),
                row.endpointProperty().get());
    }

    /**
     * Builds a row for a context that has no local record, so it has no localCluster and
     * contextAvailable is always true. Status and connection depend only on activeContext: active
     * gives "Connected"/"Active", and inactive gives "Available"/"Connected".
     */
    public static ManagedClusterRow contextOnly(String contextName,
                                                String clusterName,
                                                String endpoint,
                                                boolean activeContext) {
        return new ManagedClusterRow(
                "context",
                null,
                true,
                activeContext,
                "Kubeconfig",
                "External",
                "kubectl",
                blankToDash(clusterName).equals("-") ? contextName : clusterName,
                activeContext ? "Connected" : "Available",
                activeContext ? "Active" : "Connected",
                "-",
                "-",
                "-",
                contextName,
                endpoint);
    }

    /**
     * Both conditions gate every local-only predicate below, which keeps context-only rows from
     * reaching a null localCluster.
     */
    public boolean isLocalManaged() {
        return "local".equals(kind) && localCluster != null;
    }

    public boolean isContextOnly() {
        return "context".equals(kind);
    }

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
     * A context stored as null or blank becomes "-" in the constructor, so "-" is treated the same
     * as having no context.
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
     * True only for a row with a real context name that exists in kubeconfig and is not already
     * the current one.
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
     * Returns "-" for null, empty or whitespace-only input, and otherwise returns the value
     * unchanged without trimming.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
