/*
 * Supplies Docker networks to a generic resource list: fetch lists them through the runtime,
 * filter matches a query against name, driver and scope, and columns lay out text cells, badge
 * cells and a per-row actions cell. Header and row actions open dialogs and echo the equivalent
 * CLI command through the context. They then run the operation asynchronously, and on exit code 0
 * they toast and refresh the list on the JavaFX thread. Selecting a row fills one shared details
 * pane and loads inspect and endpoint data lazily per tab. selectedNetwork records the current
 * row, so late results for an earlier selection are dropped.
 */
package com.jalvezo.studio.view.modules.docker.networks;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.docker.common.AbstractDockerModule;
import com.jalvezo.studio.view.modules.docker.common.DockerCellFactories;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Resource module for Docker networks, with endpoint details and
 * connect, disconnect and remove row actions.
 */
public final class DockerNetworksResourceModule extends AbstractDockerModule<DockerNetworkRow> {

    /**
     * One pane instance is reused for every selection and returned as the details node, so it is
     * cleared and refilled each time a row is selected.
     */
    private final DockerNetworkDetailsPane detailsPane = new DockerNetworkDetailsPane();
    /**
     * Name of the network now shown in the details pane, or null after clear; every async callback
     * compares its own name against this before writing.
     */
    private String selectedNetwork;

    public DockerNetworksResourceModule(ContainerRuntimeService runtime, Consumer<String> showCommand) {
        super(runtime, showCommand);
    }

    @Override
    public String title() {
        return "Containers — Networks";
    }

    @Override
    public CompletableFuture<List<DockerNetworkRow>> fetch() {
        return runtime.networks().list();
    }

    @Override
    public RowTextFilter<DockerNetworkRow> filter() {
        // A null or blank query keeps every row; otherwise a row is kept when the query is a
        // substring of its name, driver or scope after that field passes through safeLower.
        return (r, q) -> q == null || q.isBlank()
                || safeLower(r.nameProperty().get()).contains(q)
                || safeLower(r.driverProperty().get()).contains(q)
                || safeLower(r.scopeProperty().get()).contains(q);
    }

    @Override
    public List<ColumnSpec<DockerNetworkRow, ?>> columns(ResourceUiContext ctx) {
        // The Actions column has no data of its own: its value is a constant null wrapper, and the
        // cell factory draws the buttons from the row.
        return List.of(
                ColumnSpec.text("Name", 200.0, "-fx-alignment: CENTER;", DockerNetworkRow::nameProperty),
                ColumnSpec.text("Network ID", 130.0, "-fx-alignment: CENTER;", DockerNetworkRow::idProperty),
                ColumnSpec.<DockerNetworkRow, String>custom("Driver", 120.0, "-fx-alignment: CENTER;",
                        DockerNetworkRow::driverProperty, BadgeCellFactories.badge(DockerCellFactories::driverTone)),
                ColumnSpec.<DockerNetworkRow, String>custom("Scope", 110.0, "-fx-alignment: CENTER;",
                        DockerNetworkRow::scopeProperty, BadgeCellFactories.badge(DockerCellFactories::scopeTone)),
                ColumnSpec.<DockerNetworkRow, String>custom("IPv6", 90.0, "-fx-alignment: CENTER;",
                        DockerNetworkRow::ipv6Property, BadgeCellFactories.badge(DockerCellFactories::ipv6Tone)),
                ColumnSpec.<DockerNetworkRow, Object>custom("Actions", 110.0, "-fx-alignment: CENTER;",
                        r -> new ReadOnlyObjectWrapper<>(null), actionsCell(ctx))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ctx) {
        return List.of(
                ActionSpec.primary("Create Network", "fas-plus", e ->
                        InputDialog.open("Create Network", "Network name:", raw -> {
                            // Null from the dialog is treated as empty input, and surrounding
                            // whitespace is trimmed, so "  dev " creates "dev".
                            String name = raw == null ? "" : raw.trim();
                            if (name.isBlank()) { Toast.show("Network name cannot be empty"); return; }
                            // The command text is shown before the create call starts, so it
                            // appears even if the create later fails.
                            ctx.showCommand().accept(runtimeCmd() + " network create " + name);
                            // The future may complete off the UI thread, so the toast and refresh
                            // are posted with Platform.runLater; a nonzero exit code only toasts
                            // and leaves the list as it was.
                            runtime.networks().create(name).thenAccept(code -> Platform.runLater(() -> {
                                if (code == 0) { Toast.show("Network created"); ctx.refresh().run(); }
                                else Toast.show("Create failed (exit " + code + ")");
                            }));
                        })),

                ActionSpec.primary("Prune Unused", "fas-broom", e ->
                        ConfirmDialog.show("Prune Networks",
                                "Remove unused custom networks?",
                                yes -> {
                                    // Cancelling the confirmation ends here, with nothing shown or
                                    // run.
                                    if (!yes) return;
                                    // The displayed command uses -f, which skips the CLI's own
                                    // prompt; the dialog above has already asked.
                                    ctx.showCommand().accept(runtimeCmd() + " network prune -f");
                                    runtime.networks().pruneUnused().thenAccept(code -> Platform.runLater(() -> {
                                        if (code == 0) { Toast.show("Unused networks pruned"); ctx.refresh().run(); }
                                        else Toast.show("Prune failed (exit " + code + ")");
                                    }));
                                })),

                refreshAction(ctx, "networks")
        );
    }

    @Override
    public Optional<DetailsPane<DockerNetworkRow>> detailsPane() {
        // Each call builds a new anonymous DetailsPane, but all of them wrap the same detailsPane
        // and write the same selectedNetwork field.
        return Optional.of(new DetailsPane<>() {
            @Override public Node node() { return detailsPane; }
            @Override public void onSelected(DockerNetworkRow row) {
                // A null selection is ignored and leaves the previous network on screen.
                if (row == null) return;
                // Recorded before any loader is installed, so callbacks started for this row can
                // tell whether it is still current.
                selectedNetwork = row.name();
                detailsPane.clear();
                detailsPane.setNetwork(row.name());
                detailsPane.showOverview(buildOverview(row));
                detailsPane.log(runtimeCmd() + " network inspect " + row.name());
                // Placeholder texts stay until the matching tab's loader puts real output in their
                // place.
                detailsPane.showInspect("Open the Inspect tab to load network details.");
                detailsPane.showEndpoints("Open the Endpoints tab to load attached endpoints.");
                // Load state left by the previous selection is reset first. Then overview and
                // activity are marked loaded, since their text is already set here. That leaves
                // only inspect and endpoints to their loaders.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                // The loader captures this row; if another network has been selected by the time
                // output arrives, the name check drops the result so it cannot overwrite the newer
                // network's tab.
                detailsPane.setTabLoader("inspect", () -> runtime.networks().inspect(row.name())
                        .thenAccept(out -> Platform.runLater(() -> {
                            if (!row.name().equals(selectedNetwork)) return;
                            detailsPane.showInspect(out);
                            detailsPane.finishTabLoad("inspect");
                        }))
                        .exceptionally(ex -> {
                            // On failure the tab still gets finishTabLoad, with an error message
                            // in place of output; returning null lets the chain complete normally
                            // instead of exceptionally.
                            Platform.runLater(() -> {
                                if (!row.name().equals(selectedNetwork)) return;
                                detailsPane.showInspect("Failed to load network details.");
                                detailsPane.finishTabLoad("inspect");
                            });
                            return null;
                        }));
                // Same pattern as the inspect loader, including the selection check on both
                // success and failure, for the endpoints tab.
                detailsPane.setTabLoader("endpoints", () -> runtime.networks().endpoints(row.name())
                        .thenAccept(out -> Platform.runLater(() -> {
                            if (!row.name().equals(selectedNetwork)) return;
                            detailsPane.showEndpoints(out);
                            detailsPane.finishTabLoad("endpoints");
                        }))
                        .exceptionally(ex -> {
                            Platform.runLater(() -> {
                                if (!row.name().equals(selectedNetwork)) return;
                                detailsPane.showEndpoints("Failed to load network endpoints.");
                                detailsPane.finishTabLoad("endpoints");
                            });
                            return null;
                        }));
            }
            // Setting selectedNetwork to null makes every pending callback's equals check fail, so
            // late results after a clear are discarded.
            @Override public void clear() { selectedNetwork = null; detailsPane.clear(); }
        });
    }

    /**
     * The three action specs are built once per call; every cell the returned factory creates
     * shares them along with the context's command and refresh hooks.
     */
    private Callback<TableColumn<DockerNetworkRow, Object>, TableCell<DockerNetworkRow, Object>> actionsCell(
            ResourceUiContext ctx) {
        List<IconActionSpec<DockerNetworkRow>> actions = List.of(
                new IconActionSpec<>("fas-plug", "Connect Container", "action-run",
                        (c, r) -> connectContainer(c, r)),
                new IconActionSpec<>("fas-unlink", "Disconnect Container", "action-delete",
                        (c, r) -> disconnectContainer(c, r)),
                new IconActionSpec<>("fas-trash-alt", "Remove", "action-delete",
                        (c, r) -> remove(c, r))
        );
        return col -> new IconActionsCell<>(actions, ctx.showCommand(), ctx.refresh());
    }

    /**
     * Asks for a container reference, then runs the connect; on success the endpoints tab is
     * reloaded for this network before the list refreshes.
     */
    private void connectContainer(ResourceUiContext ctx, DockerNetworkRow r) {
        InputDialog.open("Connect Container",
                "Container name or ID to connect to network '" + r.name() + "':",
                "", "example: web or a1b2c3d4", raw -> {
                    // As in create, null input counts as empty and whitespace is trimmed before
                    // the emptiness check.
                    String ref = raw == null ? "" : raw.trim();
                    if (ref.isBlank()) { Toast.show("Container reference cannot be empty"); return; }
                    // The same string goes to the context's command display and the details pane's
                    // activity log; network "app" and ref "web" give the runtime command followed
                    // by " network connect app web".
                    String cmd = runtimeCmd() + " network connect " + r.name() + " " + ref;
                    ctx.showCommand().accept(cmd);
                    detailsPane.log(cmd);
                    runtime.networks().connect(r.name(), ref).thenAccept(code -> Platform.runLater(() -> {
                        if (code == 0) {
                            Toast.show("Container connected");
                            // refreshEndpoints does nothing unless this row is still the selected
                            // network, so connecting from another row does not disturb the shown
                            // details.
                            refreshEndpoints(r);
                            ctx.refresh().run();
                        } else {
                            Toast.show("Connect failed (exit " + code + ")");
                        }
                    }));
                });
    }

    /**
     * Same flow as connectContainer, but with a confirmation step between validating the reference
     * and running the disconnect.
     */
    private void disconnectContainer(ResourceUiContext ctx, DockerNetworkRow r) {
        InputDialog.open("Disconnect Container",
                "Container name or ID to disconnect from network '" + r.name() + "':",
                "", "example: web or a1b2c3d4", raw -> {
                    String ref = raw == null ? "" : raw.trim();
                    if (ref.isBlank()) { Toast.show("Container reference cannot be empty"); return; }
                    ConfirmDialog.show("Disconnect Container",
                            "Disconnect container '" + ref + "' from network '" + r.name() + "'?",
                            yes -> {
                                if (!yes) return;
                                String cmd = runtimeCmd() + " network disconnect " + r.name() + " " + ref;
                                ctx.showCommand().accept(cmd);
                                detailsPane.log(cmd);
                                runtime.networks().disconnect(r.name(), ref).thenAccept(code -> Platform.runLater(() -> {
                                    if (code == 0) {
                                        Toast.show("Container disconnected");
                                        refreshEndpoints(r);
                                        ctx.refresh().run();
                                    } else {
                                        Toast.show("Disconnect failed (exit " + code + ")");
                                    }
                                }));
                            });
                });
    }

    private void remove(ResourceUiContext ctx, DockerNetworkRow r) {
        // Removal only asks for confirmation; the details pane is left as is, and only the list is
        // refreshed on success.
        ConfirmDialog.show("Remove Network", "Remove network '" + r.name() + "'?", yes -> {
            if (!yes) return;
            ctx.showCommand().accept(runtimeCmd() + " network rm " + r.name());
            runtime.networks().remove(r.name()).thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) { Toast.show("Network removed"); ctx.refresh().run(); }
                else Toast.show("Remove failed (exit " + code + ")");
            }));
        });
    }

    /**
     * Built from the row's current property values; a null value prints as "null" through
     * formatted.
     */
    private String buildOverview(DockerNetworkRow r) {
        return "Name: %s\nNetwork ID: %s\nDriver: %s\nScope: %s\nIPv6: %s\n".formatted(
                r.nameProperty().get(),
                r.idProperty().get(),
                r.driverProperty().get(),
                r.scopeProperty().get(),
                r.ipv6Property().get());
    }

    /**
     * Reloads only the endpoints text after a connect or disconnect, and only when row is the
     * selected network. The name is captured so the async result is checked against the selection
     * again when it arrives. It writes the text directly and does not call finishTabLoad.
     */
    private void refreshEndpoints(DockerNetworkRow row) {
        if (row == null || !row.name().equals(selectedNetwork)) return;
        String name = row.name();
        // The loading message replaces old endpoints right away, so stale output is not shown
        // while the request runs.
        detailsPane.showEndpoints("Loading attached endpoints ...");
        runtime.networks().endpoints(name)
                .thenAccept(out -> Platform.runLater(() -> {
                    if (name.equals(selectedNetwork)) detailsPane.showEndpoints(out);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (name.equals(selectedNetwork)) detailsPane.showEndpoints("Failed to load network endpoints.");
                    });
                    return null;
                });
    }
}
