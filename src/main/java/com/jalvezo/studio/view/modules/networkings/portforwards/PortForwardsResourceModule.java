/*
 * Lists the local kubectl port-forward sessions in a table and lets the user start, stop and
 * delete them. fetch builds rows from kubectl.portForward.listActive on a background thread,
 * filter matches a search term against the row text, and columns defines the table, including a
 * status badge and per-row action buttons. detailsPane wraps one shared PortForwardDetailsPane.
 * columns also stores the ResourceUiContext in currentUi, which the details pane's stop callback
 * later uses to refresh, so a stop from the details pane only refreshes the table after columns
 * has run. Every successful start and every confirmed stop or delete ends by running the context's
 * refresh, so the table reloads from listActive.
 */
package com.jalvezo.studio.view.modules.networkings.portforwards;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.PortForwardStartDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Resource module for local {@code kubectl port-forward} sessions.
 */
public final class PortForwardsResourceModule extends BaseResourceModule<PortForwardRow> {

    /**
     * Receives one log line per action, each ending in a newline.
     */
    private final Consumer<String> log;
    /**
     * A single instance serves every detailsPane() call, so its callback and current row are
     * shared.
     */
    private final PortForwardDetailsPane detailsPane = new PortForwardDetailsPane();
    /**
     * Null until columns is first called; stop checks for null before refreshing.
     */
    private ResourceUiContext currentUi;

    public PortForwardsResourceModule(KubectlFacade kubectl,
                                      Consumer<String> log,
                                      Supplier<String> getContext,
                                      Supplier<String> getNamespace) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
    }

    @Override
    public String title() {
        return "Traffic & Access — Port Forwards";
    }

    @Override
    public String subtitle() {
        // A null or blank context is shown as "Not set".
        return "Context: " + (getContext.get() == null || getContext.get().isBlank() ? "Not set" : getContext.get());
    }

    @Override
    public String headerScopeTag() {
        // Fixed text: fetch passes no namespace to listActive, so sessions from every namespace
        // are listed.
        return "Scope: All namespaces";
    }

    @Override
    public CompletableFuture<List<PortForwardRow>> fetch() {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the list is built
        // off the JavaFX thread. An exception from listActive completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> kubectl.portForward.listActive().stream()
                .map(PortForwardRow::from)
                .toList());
    }

    @Override
    public RowTextFilter<PortForwardRow> filter() {
        // A null or blank term matches every row. Otherwise each text field is lower-cased with
        // safeLower, null counting as "", and checked for the term. Example: "svc" matches the
        // resource "svc/web". Ports, PID and start time are not searched.
        return (row, termLower) -> termLower == null || termLower.isBlank()
                || safeLower(row.resourceProperty().get()).contains(termLower)
                || safeLower(row.namespaceProperty().get()).contains(termLower)
                || safeLower(row.contextProperty().get()).contains(termLower)
                || safeLower(row.typeProperty().get()).contains(termLower)
                || safeLower(row.urlProperty().get()).contains(termLower)
                || safeLower(row.statusProperty().get()).contains(termLower)
                || safeLower(row.lastOutputProperty().get()).contains(termLower);
    }

    @Override
    public List<ColumnSpec<PortForwardRow, ?>> columns(ResourceUiContext ui) {
        // A side effect: the context is kept for the details pane's stop callback, which has no
        // other way to reach refresh.
        currentUi = ui;
        return List.of(
                ColumnSpec.text("Namespace", 120.0, "-fx-alignment: CENTER;", PortForwardRow::namespaceProperty),
                ColumnSpec.text("Resource", 220.0, "-fx-alignment: CENTER;", PortForwardRow::resourceProperty),
                ColumnSpec.text("Type", 95.0, "-fx-alignment: CENTER;", PortForwardRow::typeProperty),
                ColumnSpec.text("Local", 80.0, "-fx-alignment: CENTER;", PortForwardRow::localPortProperty),
                ColumnSpec.text("Target", 80.0, "-fx-alignment: CENTER;", PortForwardRow::targetPortProperty),
                ColumnSpec.text("Local URL", 220.0, "-fx-alignment: CENTER;", PortForwardRow::urlProperty),
                ColumnSpec.text("PID", 90.0, "-fx-alignment: CENTER;", PortForwardRow::pidProperty),
                ColumnSpec.text("Started", 170.0, "-fx-alignment: CENTER;", PortForwardRow::startedAtProperty),
                ColumnSpec.custom("Status", 95.0, "-fx-alignment: CENTER;", PortForwardRow::statusProperty,
                        BadgeCellFactories.badge(this::statusTone)),
                ColumnSpec.custom("Actions", 160.0, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui))
        );
    }

    /**
     * Only "active", in any case, maps to "good"; null and every other status map to "neutral".
     */
    private String statusTone(String status) {
        if (status == null) {
            return "neutral";
        }
        if ("active".equalsIgnoreCase(status)) {
            return "good";
        }
        return "neutral";
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Start Forward", "fas-plus",
                        event -> PortForwardStartDialog.open(kubectl, getContext.get(), getNamespace.get())
                                .ifPresent(spec -> startForward(spec, ui))),
                ActionSpec.primary("Refresh", "fas-sync-alt",
                        event -> ui.refresh().run())
        );
    }

    @Override
    public Optional<DetailsPane<PortForwardRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(final PortForwardRow row) {
                // A null selection leaves the pane as it is; deselection is handled through clear.
                if (row == null) {
                    return;
                }

                // The callback is set again on every selection. It reads currentUi when it is
                // invoked, so it uses the latest context given to columns.
                detailsPane.setOnStopForward(r -> stop(r, currentUi));
                detailsPane.show(row);
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    /**
     * Nothing is stopped unless the user confirms. The session is stopped by its entry key, and
     * the refresh is queued on the JavaFX thread.
     */
    private void stop(final PortForwardRow row, final ResourceUiContext ui) {
        ConfirmDialog.show(
                "Stop Port Forward",
                "Stop forward for '" + row.resourceProperty().get() + "'?",
                ok -> {
                    if (!ok) {
                        return;
                    }
                    kubectl.portForward.stop(row.entry().key());
                    log.accept("[PortForward] Stopped " + row.resourceProperty().get() + " in namespace " + row.namespaceProperty().get() + "\n");
                    // Skips the refresh when no context has been stored yet, or when it has no
                    // refresh action.
                    if (ui != null && ui.refresh() != null) {
                        Platform.runLater(ui.refresh());
                    }
                }
        );
    }

    private Callback<TableColumn<PortForwardRow, Object>, TableCell<PortForwardRow, Object>> actionsCell(ResourceUiContext ui) {
        // Cells are reused as the table scrolls, so each cell builds its buttons once and looks up
        // its row by index each time a button is clicked.
        return column -> new TableCell<>() {
            private final Button openBtn = new Button("", new FontIcon("fas-external-link-alt"));
            private final Button copyBtn = new Button("", new FontIcon("fas-copy"));
            private final Button stopBtn = new Button("", new FontIcon("fas-stop"));
            private final Button deleteBtn = new Button("", new FontIcon("fas-trash-alt"));

            private final Tooltip openTooltip = TooltipSupport.create("Open in Browser");
            private final Tooltip copyTooltip = TooltipSupport.create("Copy URL");
            private final Tooltip stopTooltip = TooltipSupport.create("Stop port-forward");
            private final Tooltip deleteTooltip = TooltipSupport.create("Delete entry");

            {
                openBtn.getStyleClass().addAll("action-icon-btn", "action-run");
                openBtn.setTooltip(openTooltip);
                PopupThemeSupport.syncTooltip(openTooltip, openBtn);

                copyBtn.getStyleClass().addAll("action-icon-btn", "action-view");
                copyBtn.setTooltip(copyTooltip);
                PopupThemeSupport.syncTooltip(copyTooltip, copyBtn);

                stopBtn.getStyleClass().addAll("action-icon-btn", "action-delete");
                stopBtn.setTooltip(stopTooltip);
                PopupThemeSupport.syncTooltip(stopTooltip, stopBtn);

                deleteBtn.getStyleClass().addAll("action-icon-btn", "action-view");
                deleteBtn.setTooltip(deleteTooltip);
                PopupThemeSupport.syncTooltip(deleteTooltip, deleteBtn);

                openBtn.setOnAction(event -> {
                    // Guards against a click on a cell that has been emptied or now points past
                    // the end of the items.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    String url = row.urlProperty().get();
                    // Null, blank and "-" are all treated as having no URL, and the click does
                    // nothing.
                    if (url != null && !url.isBlank() && !url.equals("-")) {
                        try {
                            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                                // Unlike the details pane, this browse runs directly on the JavaFX
                                // thread. A bad URL throws from new URI and lands in the catch as
                                // a toast.
                                java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                                com.jalvezo.studio.view.component.dialog.Toast.show("Opened " + url + " in browser");
                            } else {
                                com.jalvezo.studio.view.component.dialog.Toast.show("Browser launch unsupported: " + url);
                            }
                        } catch (Exception ex) {
                            com.jalvezo.studio.view.component.dialog.Toast.show("Failed to open browser: " + ex.getMessage());
                        }
                    }
                });

                copyBtn.setOnAction(event -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    String url = row.urlProperty().get();
                    if (url != null && !url.isBlank() && !url.equals("-")) {
                        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
                        cc.putString(url);
                        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
                        com.jalvezo.studio.view.component.dialog.Toast.show("URL copied: " + url);
                    }
                });

                stopBtn.setOnAction(event -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    ConfirmDialog.show(
                            "Stop Port Forward",
                            "Stop forward for '" + row.resourceProperty().get() + "'?",
                            ok -> {
                                if (!ok) return;
                                kubectl.portForward.stop(row.entry().key());
                                log.accept("[PortForward] Stopped " + row.resourceProperty().get() + " in namespace " + row.namespaceProperty().get() + "\n");
                                // Refreshes through the context that was passed to columns when
                                // this cell factory was made.
                                Platform.runLater(ui.refresh());
                            }
                    );
                });

                deleteBtn.setOnAction(event -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PortForwardRow row = getTableView().getItems().get(getIndex());
                    ConfirmDialog.show(
                            "Delete Port Forward Entry",
                            "Delete entry for '" + row.resourceProperty().get() + "'?",
                            ok -> {
                                if (!ok) return;
                                // Delete is offered whatever the status; it removes the entry by
                                // the same key that stop uses.
                                kubectl.portForward.delete(row.entry().key());
                                log.accept("[PortForward] Deleted entry for " + row.resourceProperty().get() + " in namespace " + row.namespaceProperty().get() + "\n");
                                Platform.runLater(ui.refresh());
                            }
                    );
                });
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or out-of-range cells show no buttons.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                PortForwardRow row = getTableView().getItems().get(getIndex());
                // Only an Active status, in any case, enables open and stop; copy and delete stay
                // enabled.
                boolean isActive = "Active".equalsIgnoreCase(row.statusProperty().get());
                
                // Stop button only enabled for active sessions
                stopBtn.setDisable(!isActive);
                // Open browser only enabled for active sessions
                openBtn.setDisable(!isActive);
                
                // A new box is built on every update. Each button is moved into it, since a JavaFX
                // node can have only one parent.
                HBox box = new HBox(6, openBtn, copyBtn, stopBtn, deleteBtn);
                box.setAlignment(Pos.CENTER);
                setGraphic(box);
            }
        };
    }

    private void startForward(final PortForwardStartDialog.Spec spec, final ResourceUiContext ui) {
        // A null or blank namespace becomes "default". The other fields are trimmed, with null
        // read as "".
        final String namespace = spec.namespace() == null || spec.namespace().isBlank() ? "default" : spec.namespace().trim();
        final String resourceName = spec.resourceName() == null ? "" : spec.resourceName().trim();
        final String localPort = spec.localPort() == null ? "" : spec.localPort().trim();
        final String targetPort = spec.targetPort() == null ? "" : spec.targetPort().trim();

        // All three fields must be present after trimming; otherwise a toast is shown and no
        // command is run or displayed.
        if (resourceName.isBlank() || localPort.isBlank() || targetPort.isBlank()) {
            Toast.show("Resource name and ports are required.");
            return;
        }

        // A type of "Pod", in any case, gives a pod/ prefix; any other type gives svc/. Example:
        // type "Service" and name "web" give "svc/web".
        final String resource = ("Pod".equalsIgnoreCase(spec.type()) ? "pod/" : "svc/") + resourceName;
        // The command is shown before the start is attempted, so it still appears if the start
        // fails.
        final String command = "kubectl --context " + getContext.get() + " -n " + namespace + " port-forward " + resource + " " + localPort + ":" + targetPort;
        ui.showCommand().accept(command);

        try {
            // The ports go in as one "local:target" argument; local "8080" and target "80" become
            // "8080:80".
            kubectl.portForward.start(getContext.get(), namespace, resource, localPort + ":" + targetPort);
            log.accept("[PortForward] Started " + resource + " in namespace " + namespace + " on " + localPort + ":" + targetPort + "\n");
            ui.refresh().run();
        } catch (RuntimeException ex) {
            Toast.show("Failed to start port-forward");
            log.accept("[PortForward] Failed to start " + resource + ": " + ex.getMessage() + "\n");
        }
    }

    private String safeLower(final String value) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, so matching behaves the
        // same on every system.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
