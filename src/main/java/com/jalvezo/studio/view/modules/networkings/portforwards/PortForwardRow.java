/*
 * Turns one port-forward entry from the kubectl API into JavaFX string properties for table
 * display, filtering and the details pane. All values are computed once in the constructor, with
 * missing, blank or non-positive values shown as "-". The original entry stays reachable so
 * actions can use its key.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.kubectl.modules.common.KubectlPortForwardApi;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class PortForwardRow {
    /**
     * The zone is fixed to the system default when the class loads, so start times show in this
     * machine's local time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final KubectlPortForwardApi.ActivePortForward entry;
    private final StringProperty context = new SimpleStringProperty();
    private final StringProperty namespace = new SimpleStringProperty();
    private final StringProperty resource = new SimpleStringProperty();
    private final StringProperty type = new SimpleStringProperty();
    private final StringProperty localPort = new SimpleStringProperty();
    private final StringProperty targetPort = new SimpleStringProperty();
    private final StringProperty url = new SimpleStringProperty();
    private final StringProperty pid = new SimpleStringProperty();
    private final StringProperty startedAt = new SimpleStringProperty();
    private final StringProperty status = new SimpleStringProperty();
    private final StringProperty lastOutput = new SimpleStringProperty();

    /**
     * Properties are set once here and never re-read from the entry, so a row is a snapshot; newer
     * state needs a new row from from().
     */
    private PortForwardRow(KubectlPortForwardApi.ActivePortForward entry) {
        this.entry = entry;
        context.set(value(entry.context()));
        namespace.set(value(entry.namespace()));
        resource.set(value(entry.resource()));
        // Only a resource starting with "svc/" is labelled Service; anything else, null included,
        // is labelled Pod.
        type.set(entry.resource() != null && entry.resource().startsWith("svc/") ? "Service" : "Pod");
        localPort.set(entry.localPort() > 0 ? String.valueOf(entry.localPort()) : "-");
        targetPort.set(entry.targetPort() > 0 ? String.valueOf(entry.targetPort()) : "-");
        url.set(entry.localPort() > 0 ? "http://127.0.0.1:" + entry.localPort() : "-");
        pid.set(entry.pid() > 0 ? String.valueOf(entry.pid()) : "-");
        startedAt.set(entry.startedAt() == null ? "-" : TIME_FORMAT.format(entry.startedAt()));
        // Status is only ever "Active" or "Stopped", the strings the module's stop button compares
        // against.
        status.set(entry.active() ? "Active" : "Stopped");
        lastOutput.set(value(entry.lastOutput()));
    }

    public static PortForwardRow from(KubectlPortForwardApi.ActivePortForward forward) {
        return new PortForwardRow(forward);
    }

    public KubectlPortForwardApi.ActivePortForward entry() {
        return entry;
    }

    public StringProperty contextProperty() {
        return context;
    }

    public StringProperty namespaceProperty() {
        return namespace;
    }

    public StringProperty resourceProperty() {
        return resource;
    }

    public StringProperty typeProperty() {
        return type;
    }

    public StringProperty localPortProperty() {
        return localPort;
    }

    public StringProperty targetPortProperty() {
        return targetPort;
    }

    public StringProperty urlProperty() {
        return url;
    }

    public StringProperty pidProperty() {
        return pid;
    }

    public StringProperty startedAtProperty() {
        return startedAt;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty lastOutputProperty() {
        return lastOutput;
    }

    /**
     * Null or blank text becomes "-"; any other text is kept as is, without trimming.
     */
    private static String value(String text) {
        return text == null || text.isBlank() ? "-" : text;
    }
}
