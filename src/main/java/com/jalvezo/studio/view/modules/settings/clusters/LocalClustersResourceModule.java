/*
 * Shows local cluster runtimes as a filterable table with per-row actions and a shared details
 * pane. The table rows come straight from the future returned by LocalClusterService.listClusters.
 * Provider and status cells draw style chips, and the actions cell hands each row to
 * LocalClustersActionsCellReusable. One LocalClustersDetailsPane instance is reused for every
 * selection, and both the selection handler and the row actions write to its log. The add-cluster
 * wizard is only reached through the header's Add Cluster button.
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

/**
 * Resource module listing local cluster runtimes (K3d, Minikube, kind, MicroK8s) with per-row actions and a details pane.
 */
public final class LocalClustersResourceModule implements ResourceModule<LocalClusterRow> {

    /**
     * Owns listing, overview text and the row actions; the same instance is passed to every
     * actions cell.
     */
    private final LocalClusterService clusterService;
    /**
     * Run each time the Add Cluster header button is clicked.
     */
    private final Runnable openClusterWizard;
    /**
     * Created once per module, so every selection and every actions cell writes to this same pane
     * and its activity log.
     */
    private final LocalClustersDetailsPane detailsPane = new LocalClustersDetailsPane();

    /**
     * Creates the module.
     *
     * @param clusterService service used to list and manage local clusters
     * @param openClusterWizard action that opens the add-cluster wizard
     */
    public LocalClustersResourceModule(final LocalClusterService clusterService, final Runnable openClusterWizard) {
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
        // The service future is returned unchanged, with no sorting or filtering applied here.
        return clusterService.listClusters();
    }

    @Override
    public RowTextFilter<LocalClusterRow> filter() {
        // A row matches when the lowercased term is a substring of its name, provider, status or
        // context. For example, "RUN" matches a row whose status is "Running". A null or blank
        // term keeps every row.
        return (row, term) -> {
            if (term == null || term.isBlank()) {
                return true;
            }
            final String lower = term.toLowerCase();
            return row.nameProperty().get().toLowerCase().contains(lower)
                    || row.providerProperty().get().toLowerCase().contains(lower)
                    || row.statusProperty().get().toLowerCase().contains(lower)
                    || row.contextProperty().get().toLowerCase().contains(lower);
        };
    }

    @Override
    public List<ColumnSpec<LocalClusterRow, ?>> columns(final ResourceUiContext ui) {
        // Provider and Status use custom cells that draw chips; the other columns show plain
        // property text.
        return List.of(
                ColumnSpec.custom("Provider", 120, "-fx-alignment: CENTER;", LocalClusterRow::providerProperty, providerCell()),
                ColumnSpec.text("Name", 180, "-fx-alignment: CENTER_LEFT;", LocalClusterRow::nameProperty),
                ColumnSpec.custom("Status", 120, "-fx-alignment: CENTER;", LocalClusterRow::statusProperty, statusCell()),
                ColumnSpec.text("Nodes", 90, "-fx-alignment: CENTER;", LocalClusterRow::nodesProperty),
                ColumnSpec.text("Driver", 110, "-fx-alignment: CENTER;", LocalClusterRow::driverProperty),
                ColumnSpec.text("Version", 110, "-fx-alignment: CENTER;", LocalClusterRow::versionProperty),
                ColumnSpec.text("Context", 180, "-fx-alignment: CENTER_LEFT;", LocalClusterRow::contextProperty),
                ColumnSpec.custom("Actions", 200, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(final ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Add Cluster", "fas-plus", event -> openClusterWizard.run()),
                ActionSpec.primary("Refresh", "fas-sync-alt", event -> ui.refresh().run())
        );
    }

    @Override
    public Optional<DetailsPane<LocalClusterRow>> detailsPane() {
        // The wrapper exposes the shared pane instance instead of building a new pane for each
        // selection.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(final LocalClusterRow row) {
                // A null selection leaves the current contents in place; clearing is left to
                // clear().
                if (row == null) {
                    return;
                }
                detailsPane.setClusterName(row.nameProperty().get());
                detailsPane.setClusterMeta(row.providerProperty().get(), row.statusProperty().get());
                // The service overview is followed by provider-specific notes. For a provider
                // without notes, the overview only gains a trailing newline.
                detailsPane.showOverview(clusterService.buildOverview(row) + "\n" + providerNotes(row));
                detailsPane.log("Selected " + row.providerProperty().get() + " cluster " + row.nameProperty().get());
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<LocalClusterRow, Object>, TableCell<LocalClusterRow, Object>> actionsCell(
            final ResourceUiContext ui) {
        // Bound once, so every actions cell logs into the shared details pane next to the
        // selection messages.
        final Consumer<String> activityLog = detailsPane::log;
        // The showCommand and refresh handles are read from ui each time the table creates a cell.
        return col -> new LocalClustersActionsCellReusable(
                clusterService,
                ui.showCommand(),
                activityLog,
                ui.refresh()
        );
    }

    private Callback<TableColumn<LocalClusterRow, String>, TableCell<LocalClusterRow, String>> providerCell() {
        return col -> new TableCell<>() {
            private final Label chip = new Label();

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The row is read from the table row because the style variant comes from
                // providerId, not from the displayed provider text.
                final LocalClusterRow row = getTableRow() == null ? null : (LocalClusterRow) getTableRow().getItem();
                if (empty || item == null || item.isBlank() || row == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                chip.setText(item);
                // setAll replaces the chip's classes, so a reused cell never keeps the variant of
                // a row it showed earlier.
                chip.getStyleClass().setAll("cluster-provider-chip", providerVariant(row.providerId()));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private Callback<TableColumn<LocalClusterRow, String>, TableCell<LocalClusterRow, String>> statusCell() {
        return col -> new TableCell<>() {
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
                // The tone is derived from the displayed status text itself. For example,
                // "Stopped" adds the class "warn".
                chip.getStyleClass().setAll("cluster-status-chip", statusTone(item));
                setText(null);
                setGraphic(chip);
            }
        };
    }

    private String providerVariant(final String providerId) {
        // The id is trimmed and lowercased before matching, so " K3D " maps to "provider-k3d". A
        // null or unknown id gets "provider-neutral".
        return switch (providerId == null ? "" : providerId.trim().toLowerCase()) {
            case "k3d" -> "provider-k3d";
            case "minikube" -> "provider-minikube";
            case "kind" -> "provider-kind";
            case "microk8s" -> "provider-microk8s";
            default -> "provider-neutral";
        };
    }

    /**
     * Checks run in order and the first hit wins. For example, "Running, configured" becomes
     * "good" rather than "accent". A blank status or "-" is treated as neutral.
     */
    private String statusTone(final String status) {
        final String normalized = status == null ? "" : status.trim().toLowerCase();
        if (normalized.isBlank() || "-".equals(normalized)) {
            return "neutral";
        }
        if (normalized.contains("not ready") || normalized.contains("notready") || normalized.contains("disconnected")) {
            return "warn";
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

    private String providerNotes(final LocalClusterRow row) {
        if (row == null) {
            return "";
        }
        // The provider checks are exclusive in this order; a row matching none of them gets an
        // empty string.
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
