/*
 * Defines the Clusters screen for a generic resource list: its header text, data loading, search
 * filter, table columns, header buttons and details pane. Rows arrive asynchronously from
 * ClusterInventoryService.listClusters and are matched against the search text by the filter. They
 * are drawn with coloured chip cells whose style class is chosen by the tone helpers. Selecting a
 * row fills the single ClustersDetailsPane with the service overview plus provider notes. Row
 * actions log into that same pane and can trigger both a table refresh and a shell-state refresh.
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
  private final Supplier<String> getContext;
  private final Runnable openClusterWizard;
  private final Runnable refreshShellState;
  /**
   * A single pane instance is shared by the details adapter and by every actions cell, through the
   * detailsPane::log callback. Log lines from row actions therefore land in the same pane that
   * shows the selected cluster.
   */
  private final ClustersDetailsPane detailsPane = new ClustersDetailsPane();

  public ClustersResourceModule(
      final ClusterInventoryService clusterService,
      final Supplier<String> getContext,
      final Runnable openClusterWizard,
      final Runnable refreshShellState) {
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
    // The supplier is read on every call, so the tag follows the current context without
    // rebuilding the module; a null or blank name renders as "Context: Not set".
    var contextName = getContext.get();
    return "Context: " + (contextName == null || contextName.isBlank() ? "Not set" : contextName);
  }

  @Override
  public String headerScopeTag() {
    return null;
  }

  @Override
  public CompletableFuture<List<ManagedClusterRow>> fetch() {
    // Loading is delegated entirely to the service and stays asynchronous; this module does no
    // caching or post-processing of the rows.
    return clusterService.listClusters();
  }

  @Override
  public RowTextFilter<ManagedClusterRow> filter() {
    // Blank or null search text matches every row. Otherwise the match is a case-insensitive
    // substring test over six fields: for example "mini" matches a row whose provider is
    // "Minikube". Each of those six properties must hold a non-null string, because toLowerCase is
    // called on all of them.
    return (row, text) -> {
      if (text == null || text.isBlank()) return true;
      var needle = text.toLowerCase();
      return row.nameProperty().get().toLowerCase().contains(needle)
          || row.providerProperty().get().toLowerCase().contains(needle)
          || row.sourceProperty().get().toLowerCase().contains(needle)
          || row.statusProperty().get().toLowerCase().contains(needle)
          || row.connectionProperty().get().toLowerCase().contains(needle)
          || row.contextProperty().get().toLowerCase().contains(needle);
    };
  }

  @Override
  public List<ColumnSpec<ManagedClusterRow, ?>> columns(final ResourceUiContext context) {
    // Eleven columns in display order. The Actions column has no backing value: its value factory
    // yields a wrapper holding null, and its cell is built entirely from the row and the UI
    // context.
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
        ColumnSpec.custom(
            "Actions", 300, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null), actionsCell(context)));
  }

  @Override
  public List<ActionSpec> headerActions(final ResourceUiContext context) {
    // "Add Cluster" only runs the wizard callback. "Refresh" updates shell state first and then
    // reloads this table through the context.
    return List.of(
        ActionSpec.primary("Add Cluster", "fas-plus", event -> openClusterWizard.run()),
        ActionSpec.primary(
            "Refresh",
            "fas-sync-alt",
            event -> {
              // Shell state is refreshed before the table reload is started, so the current
              // context the header reads is updated by then.
              refreshShellState.run();
              context.refresh().run();
            }));
  }

  @Override
  public Optional<DetailsPane<ManagedClusterRow>> detailsPane() {
    // Anonymous adapter exposing the shared pane to the list view. It holds no state of its own;
    // every call reads or writes the shared detailsPane field.
    return Optional.of(
        new DetailsPane<>() {
          @Override
          public Node node() {
            return detailsPane;
          }

          @Override
          public void onSelected(final ManagedClusterRow row) {
            // A null selection is ignored, so the pane keeps the last cluster's details until
            // clear() is called.
            if (row == null) return;
            detailsPane.setClusterName(row.nameProperty().get());
            detailsPane.setClusterMeta(
                row.sourceProperty().get(),
                row.providerProperty().get(),
                row.connectionProperty().get(),
                row.statusProperty().get());
            // The overview is the service text, a newline, then providerNotes. For rows that are
            // not locally managed the notes are empty, so the text simply ends with that newline.
            detailsPane.showOverview(clusterService.buildOverview(row) + "\n" + providerNotes(row));
            detailsPane.log("Selected " + row.sourceProperty().get() + " cluster " + row.nameProperty().get());
          }

          @Override
          public void clear() {
            detailsPane.clear();
          }
        });
  }

  private Callback<
          javafx.scene.control.TableColumn<ManagedClusterRow, Object>, javafx.scene.control.TableCell<ManagedClusterRow, Object>>
      actionsCell(final ResourceUiContext context) {
    // Each created cell gets the service, the context's command display, the pane's log, the table
    // refresh and the shell refresh. A cell action can therefore update both the table and the
    // header state.
    return column ->
        new ClustersActionsCell(
            clusterService,
            context.showCommand(),
            detailsPane::log,
            context.refresh(),
            refreshShellState);
  }

  private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> sourceCell() {
    return column -> new TableCell<>() {
      // Cells are recycled by the table, so one chip label is kept per cell and reused. setAll on
      // the style classes below replaces any tone left over from a previous row.
      private final Label chip = new Label();

      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        // Empty or blank cells must clear both text and graphic, or a recycled cell would keep
        // showing the chip from its previous row.
        if (empty || item == null || item.isBlank()) {
          setText(null);
          setGraphic(null);
          return;
        }
        chip.setText(item);
        chip.getStyleClass().setAll("cluster-status-chip", sourceTone(item));
        setText(null);
        setGraphic(chip);
      }
    };
  }

  private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> providerCell() {
    return column -> new TableCell<>() {
      private final Label chip = new Label();

      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        // The provider style depends on the row's provider flags, not on the displayed text, so
        // the whole row is needed. It is null while the cell is not attached to a row with an
        // item, and the cell is then left blank.
        var row = getTableRow() == null ? null : (ManagedClusterRow) getTableRow().getItem();
        if (empty || item == null || item.isBlank() || row == null) {
          setText(null);
          setGraphic(null);
          return;
        }
        chip.setText(item);
        chip.getStyleClass().setAll("cluster-provider-chip", providerVariant(row));
        setText(null);
        setGraphic(chip);
      }
    };
  }

  private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> connectionCell() {
    return column -> new TableCell<>() {
      private final Label chip = new Label();

      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null || item.isBlank()) {
          setText(null);
          setGraphic(null);
          return;
        }
        chip.setText(item);
        chip.getStyleClass().setAll("cluster-status-chip", connectionTone(item));
        setText(null);
        setGraphic(chip);
      }
    };
  }

  private Callback<TableColumn<ManagedClusterRow, String>, TableCell<ManagedClusterRow, String>> statusCell() {
    return column -> new TableCell<>() {
      private final Label chip = new Label();

      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null || item.isBlank()) {
          setText(null);
          setGraphic(null);
          return;
        }
        chip.setText(item);
        chip.getStyleClass().setAll("cluster-status-chip", statusTone(item));
        setText(null);
        setGraphic(chip);
      }
    };
  }

  /**
   * The first matching flag wins, checked in the order k3d, Minikube, kind, MicroK8s,
   * context-only; a row with none of these flags falls back to "provider-neutral".
   */
  private String providerVariant(final ManagedClusterRow row) {
    if (row == null) return "provider-neutral";
    if (row.isK3d()) return "provider-k3d";
    if (row.isMinikube()) return "provider-minikube";
    if (row.isKind()) return "provider-kind";
    if (row.isMicroK8s()) return "provider-microk8s";
    if (row.isContextOnly()) return "provider-kubeconfig";
    return "provider-neutral";
  }

  private String sourceTone(final String value) {
    // Input is trimmed and lowercased, so " Local " maps to "accent". "kubeconfig" and every other
    // value map to "neutral".
    return switch (value == null ? "" : value.trim().toLowerCase()) {
      case "local" -> "accent";
      case "kubeconfig" -> "neutral";
      default -> "neutral";
    };
  }

  private String connectionTone(final String value) {
    // Matching is exact after trim and lowercase, e.g. "Runtime Only" gives "warn". Partial text
    // such as "connected (stale)" falls through to "neutral".
    return switch (value == null ? "" : value.trim().toLowerCase()) {
      case "active" -> "good";
      case "connected" -> "accent";
      case "runtime only" -> "warn";
      default -> "neutral";
    };
  }

  private String statusTone(final String value) {
    // Check order matters because these are substring tests. "not ready" contains "ready" and
    // "disconnected" contains "connected", so both are caught first as "warn". Traced examples:
    // "Not Ready" gives "warn", "Running" gives "good", "Available" gives "accent", "Stopped"
    // gives "warn", and "-" gives "neutral".
    var tone = value == null ? "" : value.trim().toLowerCase();
    if (tone.isBlank() || "-".equals(tone)) return "neutral";
    if (tone.contains("not ready") || tone.contains("disconnected")) return "warn";
    if (tone.contains("running") || tone.contains("ready") || tone.contains("connected")) return "good";
    if (tone.contains("available") || tone.contains("configured")) return "accent";
    if (tone.contains("stopped")) return "warn";
    return "neutral";
  }

  private String providerNotes(final ManagedClusterRow row) {
    // Notes exist only for locally managed rows of the four known providers. Each note is a header
    // plus two bullet lines ending in a newline, and everything else yields an empty string.
    if (row == null || !row.isLocalManaged()) return "";
    if (row.isK3d()) {
      return "Provider notes:\n- K3d runs on top of Docker and is optimized for fast local development\n"
          + "- cluster lifecycle is managed directly through k3d commands\n";
    }
    if (row.isMinikube()) {
      return "Provider notes:\n- Minikube keeps a compact local profile with driver-controlled node and resource sizing\n"
          + "- add-ons like ingress and dashboard are managed through Minikube\n";
    }
    if (row.isKind()) {
      return "Provider notes:\n- kind is intended for disposable test clusters and CI-style topology validation\n"
          + "- start / stop uses the backing Docker node containers instead of a native kind lifecycle command\n";
    }
    if (row.isMicroK8s()) {
      return "Provider notes:\n- MicroK8s is a Linux-first snap-managed Kubernetes runtime\n"
          + "- cluster reset clears the local MicroK8s state and add-ons rather than deleting a named Docker cluster\n";
    }
    return "";
  }
}
