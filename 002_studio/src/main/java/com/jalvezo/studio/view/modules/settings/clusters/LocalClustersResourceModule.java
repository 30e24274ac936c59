/*
 * Supplies the settings screen's local-cluster table: rows come from the cluster service's
 * listClusters future and are matched by a case-insensitive text filter. Provider and status are
 * drawn as styled chips, and every row gets an actions cell. Selecting a row fills one shared
 * details pane with the name, provider, status, the service overview, provider notes and a log
 * line. Action cells write their log lines into that same pane, so output from selection and from
 * actions appears together. The header buttons run the wizard callback or the context's refresh.
 */
package com.jalvezo.studio.view.modules.settings.clusters;

import com.jalvezo.studio.modules.settings.model.LocalClusterRow;
import com.jalvezo.studio.modules.setup.service.LocalClusterService;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class LocalClustersResourceModule implements ResourceModule<LocalClusterRow> {

    private final LocalClusterService clusterService;
    private final Runnable openClusterWizard;
    /**
     * Only one pane exists per module, and every DetailsPane wrapper returned by detailsPane() and
     * every actions cell (through appendLog) writes into it.
     */
    private final LocalClustersDetailsPane detailsPane = new LocalClustersDetailsPane();

    public LocalClustersResourceModule(LocalClusterService clusterService, Runnable openClusterWizard) {
        this.clusterService = clusterService;
        this.openClusterWizard = openClusterWizard;
    }

    @Override
    public String title() {
        return "Settings — Local Clusters";
    }

    @Override
    public String subtitle() {
        return "List and manage local K3d, Minikube, kind, and MicroK8s runtimes";
    }

    @Override
    public CompletableFuture<List<LocalClusterRow>> fetch() {
        return clusterService.listClusters();
    }

    @Override
    public RowTextFilter<LocalClusterRow> filter() {
        // A null or blank query keeps every row; otherwise a row matches if the lowercased query
        // occurs in its name, provider, status or context. For example, "RUN" becomes "run" and
        // matches a status of "Running".
        return (row, text) -> {
            if (text == null || text.isBlank()) {
                return true;
            }
            String needle = text.toLowerCase();
            return row.nameProperty().get().toLowerCase().contains(needle)
                    || row.providerProperty().get().toLowerCase().contains(needle)
                    || row.statusProperty().get().toLowerCase().contains(needle)
                    || row.contextProperty().get().toLowerCase().contains(needle);
        };
    }

    @Override
    public List<ColumnSpec<LocalClusterRow, ?>> columns(ResourceUiContext context) {
        // The columns are Provider, Name, Status, Nodes, Driver, Version, Context and Actions, in
        // that order. The Actions column's value factory always yields null, so its cell has to
        // work out which row it belongs to on its own.
        return List.of(
                ColumnSpec.custom(
                        "Provider",
                        120,
                        "-fx-alignment: CENTER;",
                        LocalClusterRow::providerProperty,
                        providerCell()),
                ColumnSpec.text("Name", 180, "-fx-alignment: CENTER_LEFT;", LocalClusterRow::nameProperty),
                ColumnSpec.custom(
                        "Status",
                        120,
                        "-fx-alignment: CENTER;",
                        LocalClusterRow::statusProperty,
                        statusCell()),
                ColumnSpec.text("Nodes", 90, "-fx-alignment: CENTER;", LocalClusterRow::nodesProperty),
                ColumnSpec.text("Driver", 110, "-fx-alignment: CENTER;", LocalClusterRow::driverProperty),
                ColumnSpec.text("Version", 110, "-fx-alignment: CENTER;", LocalClusterRow::versionProperty),
                ColumnSpec.text("Context", 180, "-fx-alignment: CENTER_LEFT;", LocalClusterRow::contextProperty),
                ColumnSpec.custom(
                        "Actions",
                        200,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(context))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        return List.of(
                ActionSpec.primary("Add Cluster", "fas-plus", event -> openClusterWizard.run()),
                ActionSpec.primary("Refresh", "fas-sync-alt", event -> context.refresh().run())
        );
    }

    @Override
    public Optional<DetailsPane<LocalClusterRow>> detailsPane() {
        // Each call returns a new adapter, but every adapter wraps the same detailsPane field, so
        // clear() and onSelected act on one shared pane.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(LocalClusterRow row) {
                // A null selection returns at once and leaves the pane as it is; only clear()
                // empties it.
                if (row == null) {
                    return;
                }
                detailsPane.setClusterName(row.nameProperty().get());
                detailsPane.setClusterMeta(row.providerProperty().get(), row.statusProperty().get());
                // The overview text is the service overview, a newline, then providerNotes. For a
                // provider that none of the notes checks match, the notes are empty and the text
                // ends with that newline.
                detailsPane.showOverview(clusterService.buildOverview(row) + "\n" + providerNotes(row));
                detailsPane.log("Selected " + row.providerProperty().get() + " cluster " + row.nameProperty().get());
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<LocalClusterRow, Object>, TableCell<LocalClusterRow, Object>> actionsCell(ResourceUiContext context) {
        // This binds the shared pane's log method, so actions run from any row log into the
        // details pane.
        Consumer<String> appendLog = detailsPane::log;
        // The table calls this once for each cell it creates. Each cell gets the service, the
        // context's command echo, the pane logger and the refresh runnable.
        return column -> new LocalClustersActionsCellReusable(clusterService, context.showCommand(), appendLog, context.refresh());
    }

    private Callback<TableColumn<LocalClusterRow, String>, TableCell<LocalClusterRow, String>> providerCell() {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The chip style comes from row.providerId() rather than the displayed text, so
                // the row item is needed. A cell with no row yet is shown empty.
                LocalClusterRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || item == null || item.isBlank() || row == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(item);
                // setAll replaces the whole class list, so a reused cell does not keep the variant
                // class of the row it showed before.
                chip.getStyleClass().setAll("cluster-provider-chip", providerVariant(row.providerId()));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private Callback<TableColumn<LocalClusterRow, String>, TableCell<LocalClusterRow, String>> statusCell() {
        return column -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(item);
                // setAll again drops the tone of the status this cell showed before; the tone is
                // worked out from the displayed text.
                chip.getStyleClass().setAll("cluster-status-chip", statusTone(item));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private String providerVariant(String provider) {
        // The provider is trimmed and lowercased, and null becomes "". For example, " Kind " maps
        // to provider-kind; null or any other id maps to provider-neutral.
        return switch (provider == null ? "" : provider.trim().toLowerCase()) {
            case "k3d" -> "provider-k3d";
            case "minikube" -> "provider-minikube";
            case "kind" -> "provider-kind";
            case "microk8s" -> "provider-microk8s";
            default -> "provider-neutral";
        };
    }

    private String statusTone(String status) {
        String normalized = status == null ? "" : status.trim().toLowerCase();
        // The checks run in order and the first match wins: "Running" gives good, "Configured"
        // gives accent, "Stopped" gives warn, and "-" or a blank value gives neutral.
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
        }
        if (normalized.contains("running") || normalized.contains("ready") || normalized.contains("connected")) {
            return "good";
        }
        if (normalized.contains("available") || normalized.contains("configured")) {
            return "accent";
        }
        if (normalized.contains("stopped") || normalized.contains("runtime only")) {
            return "warn";
        }
        return "neutral";
    }

    private String providerNotes(LocalClusterRow row) {
        if (row == null) {
            return "";
        }
        // The provider checks run in order and the first true one decides the notes; a row
        // matching none of them gets "".
        if (row.isK3d()) {
            return "Provider notes:\n"
                    + "- Docker-native runtime with optional ingress and local registry support\n"
                    + "- supports node scaling from the local cluster actions\n";
        }
        if (row.isMinikube()) {
            return "Provider notes:\n"
                    + "- local single-host runtime with configurable drivers and node expansion\n"
                    + "- dashboard and ingress are managed through Minikube add-ons\n";
        }
        if (row.isKind()) {
            return "Provider notes:\n"
                    + "- Kubernetes-in-Docker runtime aimed at disposable multi-node testing and CI parity\n"
                    + "- start / stop operations manage the underlying Docker node containers\n"
                    + "- scaling is not currently exposed from the local cluster actions\n";
        }
        if (row.isMicroK8s()) {
            return "Provider notes:\n"
                    + "- Linux-first snap-managed runtime with built-in add-ons such as DNS, ingress, dashboard, and registry\n"
                    + "- reset deletes the local MicroK8s state instead of removing a named Docker-backed cluster\n";
        }
        return "";
    }
}
