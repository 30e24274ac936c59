/*
 * Plugs cluster management into a generic resource-table framework: it supplies header text,
 * fetches rows asynchronously from the cluster inventory service, filters them by a
 * case-insensitive substring match over six fields, and describes columns whose chip cells pick
 * CSS style classes from the row values. One details pane instance is shared by the details
 * adapter, which fills it when a row is selected, and by every actions cell, which logs into it.
 * The Refresh header action and the row actions both receive the shell refresh callback and the
 * table refresh from the UI context, so shell state and the listed rows are reloaded together.
 */
package com.jalvezo.studio.view.modules.cluster.clusters;

import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.modules.cluster.service.ClusterInventoryService;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class ClustersResourceModule implements ResourceModule<ManagedClusterRow> {

    private final ClusterInventoryService clusterService;
    /**
     * Read again on every headerContextTag call, so the header shows the current context rather
     * than one captured at construction.
     */
    private final Supplier<String> getContext;
    /**
     * Run only by the Add Cluster header action.
     */
    private final Runnable openClusterWizard;
    /**
     * Run by the Refresh header action and also handed to every actions cell, so row actions can
     * update shell state too.
     */
    private final Runnable refreshShellState;

    /**
     * Created once per module and reused: the details adapter returns it as its node, selection
     * writes into it, and actionsCell passes its log method to each actions cell, so selection and
     * row-action messages land in the same pane.
     */
    private final ClustersDetailsPane detailsPane = new ClustersDetailsPane();

    public ClustersResourceModule(
            ClusterInventoryService clusterService,
            Supplier<String> getContext,
            Runnable openClusterWizard,
            Runnable refreshShellState) {
        this.clusterService = clusterService;
        this.getContext = getContext;
        this.openClusterWizard = openClusterWizard;
        this.refreshShellState = refreshShellState;
    }

    @Override
    public String title() {
        return "Clusters";
    }

    @Override
    public String subtitle() {
        return "Manage kube contexts and local K3d, Minikube, kind, and MicroK8s runtimes";
    }

    @Override
    public String route() {
        return "Clusters";
    }

    @Override
    public String headerContextTag() {
        String context = getContext.get();
        // A null or blank context shows as not set; for example "  " gives "Context: Not set",
        // while "dev" gives "Context: dev".
        return "Context: " + (context == null || context.isBlank() ? "Not set" : context);
    }

    @Override
    public String headerScopeTag() {
        return null;
    }

    @Override
    public CompletableFuture<List<ManagedClusterRow>> fetch() {
        // The service's future is returned as is, with no sorting or post-processing here.
        return clusterService.listClusters();
    }

    @Override
    public com.jalvezo.studio.view.modules.common.RowTextFilter<ManagedClusterRow> filter() {
        return (row, term) -> {
            // A null or blank term matches every row, so clearing the search shows the full list.
            if (term == null || term.isBlank()) return true;
            // The term is lowercased once, and each field is lowercased before the contains test;
            // for example term "K3" matches provider "k3d". All six property values must be
            // non-null, since each is lowercased directly.
            String lower = term.toLowerCase();
            return row.nameProperty().get().toLowerCase().contains(lower)
                    || row.providerProperty().get().toLowerCase().contains(lower)
                    || row.sourceProperty().get().toLowerCase().contains(lower)
                    || row.statusProperty().get().toLowerCase().contains(lower)
                    || row.connectionProperty().get().toLowerCase().contains(lower)
                    || row.contextProperty().get().toLowerCase().contains(lower);
        };
    }

    @Override
    public List<ColumnSpec<ManagedClusterRow, ?>> columns(ResourceUiContext ui) {
        // Source, Provider, Connection and Status use the custom chip cells below; the other
        // columns show plain text.
        return List.of(
                ColumnSpec.custom("Source", 110, "-fx-alignment: CENTER;", ManagedClusterRow::sourceProperty, sourceCell()),
                ColumnSpec.text("Type", 100, "-fx-alignment: CENTER;", ManagedClusterRow::typeProperty),
                ColumnSpec.custom("Provider", 110, "-fx-alignment: CENTER;", ManagedClusterRow::providerProperty, providerCell()),
                ColumnSpec.text("Name", 180, "-fx-alignment: CENTER_LEFT;", ManagedClusterRow::nameProperty),
                ColumnSpec.custom("Connection", 120, "-fx-alignment: CENTER;", ManagedClusterRow::connectionProperty, connectionCell()),
                ColumnSpec.custom("Status", 120, "-fx-alignment: CENTER;", ManagedClusterRow::statusProperty, statusCell()),
                ColumnSpec.text("Nodes", 90, "-fx-alignment: CENTER;", ManagedClusterRow::nodesProperty),
                ColumnSpec.text("Driver", 100, "-fx-alignment: CENTER;", ManagedClusterRow::driverProperty),
                ColumnSpec.text("Version", 120, "-fx-alignment: CENTER;", ManagedClusterRow::versionProperty),
                ColumnSpec.text("Context", 180, "-fx-alignment: CENTER_LEFT;", ManagedClusterRow::contextProperty),
                ColumnSpec.custom("Actions", 300, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Add Cluster", "fas-plus", evt -> openClusterWizard.run()),
                ActionSpec.primary("Refresh", "fas-sync-alt", evt -> {
                    // Shell state is refreshed before the table reload is triggered.
                    refreshShellState.run();
                    ui.refresh().run();
                })
        );
    }

    @Override
    public Optional<DetailsPane<ManagedClusterRow>> detailsPane() {
        // A new adapter is built on each call, but every adapter wraps the same shared pane, so
        // all of them drive one node.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ManagedClusterRow row) {
                // A null selection is ignored and the previous content stays; clear() is the path
                // that empties the pane.
                if (row == null) return;
                detailsPane.setClusterName(row.nameProperty().get());
                detailsPane.setClusterMeta(
                        row.sourceProperty().get(),
                        row.providerProperty().get(),
                        row.connectionProperty().get(),
                        row.statusProperty().get()
                );
                // The service's overview is followed by a newline and the provider notes; for rows
                // that are not locally managed the notes are empty.
                detailsPane.showOverview(clusterService.buildOverview(row) + "\n" + providerNotes(row));
                detailsPane.log("Selected " + row.sourceProperty().get() + " cluster " + row.nameProperty().get());
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<ManagedClusterRow, Object>, TableCell<ManagedClusterRow, Object>> actionsCell(ResourceUiContext ui) {
        // Each table cell gets its own actions cell, wired to the service, the UI's command
        // display, the shared pane's log, the table refresh and the shell refresh.
        return column -> new ClustersActionsCell(clusterService, ui.showCommand(), detailsPane::log, ui.refresh(), refreshShellState);
    }

    private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> sourceCell() {
        return column -> new TableCell<>() {
            // One label per cell, reused across updateItem calls as the table recycles cells for
            // different rows.
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                // The superclass call must come first so the cell's item and empty state are set
                // before the graphic is chosen.
                super.updateItem(item, empty);
                // Clearing both text and graphic keeps a recycled cell from showing a chip left
                // over from an earlier row.
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    chip.setText(item);
                    // setAll replaces the whole class list, so the tone from a previous row never
                    // lingers; for example "Local" gives the classes cluster-status-chip and
                    // accent.
                    chip.getStyleClass().setAll("cluster-status-chip", sourceTone(item));
                    setText(null);
                    setGraphic(chip);
                }
            }
        };
    }

    private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> providerCell() {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The chip style depends on the row's provider flags rather than the cell text, so
                // the row is read from the table row; it can be null while the cell is not
                // attached to a row, and then no chip is drawn.
                ManagedClusterRow row = getTableRow() == null ? null : (ManagedClusterRow) getTableRow().getItem();
                if (empty || item == null || item.isBlank() || row == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    chip.setText(item);
                    // For example, a row whose isKind() is true gets cluster-provider-chip and
                    // provider-kind.
                    chip.getStyleClass().setAll("cluster-provider-chip", providerVariant(row));
                    setText(null);
                    setGraphic(chip);
                }
            }
        };
    }

    private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> connectionCell() {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    chip.setText(item);
                    // For example, "Runtime only" gives the warn tone, and an unknown value gives
                    // neutral.
                    chip.getStyleClass().setAll("cluster-status-chip", connectionTone(item));
                    setText(null);
                    setGraphic(chip);
                }
            }
        };
    }

    private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> statusCell() {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    chip.setText(item);
                    chip.getStyleClass().setAll("cluster-status-chip", statusTone(item));
                    setText(null);
                    setGraphic(chip);
                }
            }
        };
    }

    /**
     * Flags are tested in a fixed order and the first true one wins, so a row reporting several
     * flags gets the earliest; a row with none falls back to provider-neutral.
     */
    private String providerVariant(ManagedClusterRow row) {
        if (row == null) {
            return "provider-neutral";
        }
        if (row.isK3d()) {
            return "provider-k3d";
        }
        if (row.isMinikube()) {
            return "provider-minikube";
        }
        if (row.isKind()) {
            return "provider-kind";
        }
        if (row.isMicroK8s()) {
            return "provider-microk8s";
        }
        if (row.isContextOnly()) {
            return "provider-kubeconfig";
        }
        return "provider-neutral";
    }

    private String sourceTone(String source) {
        // Trimming and lowercasing let " LOCAL " match "local"; kubeconfig and every unknown
        // source share the neutral tone.
        String normalized = source == null ? "" : source.trim().toLowerCase();
        return switch (normalized) {
            case "local" -> "accent";
            case "kubeconfig" -> "neutral";
            default -> "neutral";
        };
    }

    private String connectionTone(String connection) {
        // Exact matches after normalization: "Active" gives good, "Connected" accent, "runtime
        // only" warn.
        String normalized = connection == null ? "" : connection.trim().toLowerCase();
        return switch (normalized) {
            case "active" -> "good";
            case "connected" -> "accent";
            case "runtime only" -> "warn";
            default -> "neutral";
        };
    }

    private String statusTone(String status) {
        String normalized = status == null ? "" : status.trim().toLowerCase();
        // An empty status or a lone "-" is treated as having no status.
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
        }
        // Substring tests run in order, so "Running" gives good, "Configured" accent and "Stopped"
        // warn, and a status containing both "ready" and "stopped" gives good.
        if (normalized.contains("not ready") || normalized.contains("notready") || normalized.contains("disconnected")) {
            return "warn";
        }
        if (normalized.contains("running") || normalized.contains("ready") || normalized.contains("connected")) {
            return "good";
        }
        if (normalized.contains("available") || normalized.contains("configured")) {
            return "accent";
        }
        if (normalized.contains("stopped")) {
            return "warn";
        }
        return "neutral";
    }

    private String providerNotes(ManagedClusterRow row) {
        // Only locally managed rows get notes; null rows and rows that are not local-managed
        // return an empty string.
        if (row == null || !row.isLocalManaged()) {
            return "";
        }
        // Providers are checked in the same order as providerVariant; each text block ends with a
        // newline, and a local row matching no provider returns an empty string.
        if (row.isK3d()) {
            return """
                    Provider notes:
                    - K3d runs on top of Docker and is optimized for fast local development
                    - cluster lifecycle is managed directly through k3d commands
                    """;
        }
        if (row.isMinikube()) {
            return """
                    Provider notes:
                    - Minikube keeps a compact local profile with driver-controlled node and resource sizing
                    - add-ons like ingress and dashboard are managed through Minikube
                    """;
        }
        if (row.isKind()) {
            return """
                    Provider notes:
                    - kind is intended for disposable test clusters and CI-style topology validation
                    - start / stop uses the backing Docker node containers instead of a native kind lifecycle command
                    """;
        }
        if (row.isMicroK8s()) {
            return """
                    Provider notes:
                    - MicroK8s is a Linux-first snap-managed Kubernetes runtime
                    - cluster reset clears the local MicroK8s state and add-ons rather than deleting a named Docker cluster
                    """;
        }
        return "";
    }
}
