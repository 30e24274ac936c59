/*
 * Builds a modal picker that shows Kubernetes contexts as clickable cards, filters them by search
 * text and returns the chosen context name. createDialog puts the whole UI together. Every
 * selection path writes the name into a shared AtomicReference and sets it as the dialog result,
 * so the result converter and show() can read it after showAndWait returns. The renderCards
 * runnable rebuilds the card list from a copy of the input rows each time the search text changes.
 * Each card's health badge comes from a cache or from an async probe that is handed back to the FX
 * thread. Kubeconfig files or YAML text, added through drag and drop or a file chooser, go through
 * KubeconfigMerger, which reports the outcome, runs the change callback and closes the dialog.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.core.k8s.ClusterHealthProber;
import com.jalvezo.studio.core.k8s.KubeconfigMerger;
import com.jalvezo.studio.modules.cluster.model.ManagedClusterRow;
import com.jalvezo.studio.view.util.ResponsiveSizing;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Static-only helper; the private constructor prevents instances, so all state lives in locals
 * captured by the lambdas in createDialog.
 */
public final class ClusterContextSwitcherDialog {

    private ClusterContextSwitcherDialog() {
    }

    /**
     * Convenience overload that passes null for both optional callbacks; null callbacks are
     * skipped everywhere they are used.
     */
    public static void show(List<ManagedClusterRow> clusters, String currentContext, Consumer<String> onSwitchContext) {
        show(clusters, currentContext, onSwitchContext, null, null);
    }

    public static void show(List<ManagedClusterRow> clusters, String currentContext, Consumer<String> onSwitchContext,
                            Runnable onKubeconfigChanged) {
        show(clusters, currentContext, onSwitchContext, onKubeconfigChanged, null);
    }

    /**
     * Blocks until the dialog closes, then forwards the result only if it is non-null and
     * non-blank. Closing through "Close" or "Cluster Manager" leaves the reference unset, so the
     * converter yields null and onSwitchContext is not called.
     */
    public static void show(List<ManagedClusterRow> clusters, String currentContext, Consumer<String> onSwitchContext,
                            Runnable onKubeconfigChanged, Runnable onOpenClusterManager) {
        Dialog<String> dialog = createDialog(clusters, currentContext, onSwitchContext, onKubeconfigChanged, onOpenClusterManager);
        dialog.showAndWait();
        String selectedCtx = dialog.getResult();
        if (selectedCtx != null && !selectedCtx.isBlank() && onSwitchContext != null) {
            onSwitchContext.accept(selectedCtx);
        }
    }

    public static Dialog<String> createDialog(List<ManagedClusterRow> clusters, String currentContext, Consumer<String> onSwitchContext,
                                              Runnable onKubeconfigChanged, Runnable onOpenClusterManager) {
        // Holds the picked context across lambdas; the result converter reads it, so a close
        // without a pick produces a null result.
        AtomicReference<String> selectedContextRef = new AtomicReference<>();

        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Switch Kubernetes Context");
        ButtonType cancelType = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(cancelType);
        // The converter ignores which button was pressed and always returns the current selection,
        // so the single Close button can still carry a chosen context.
        dialog.setResultConverter(buttonType -> selectedContextRef.get());

        // Works on a copy so the card list does not track later changes to the caller's list; a
        // null input is treated as empty and shows the empty state.
        final List<ManagedClusterRow> mutableClusters = new ArrayList<>(clusters != null ? clusters : List.of());
        // Computed once over all clusters, not the filtered set, so the single-cluster badges and
        // labels stay put while the user types.
        final boolean isSingleCluster = mutableClusters.size() == 1;

        // Search & Import Row
        TextField searchField = new TextField();
        searchField.setPromptText("Search contexts, endpoints, or providers (Ctrl+F)...");
        searchField.getStyleClass().add("jalvezo-dialog-input");
        searchField.setStyle("-fx-font-size: 13px; -fx-padding: 8 12;");

        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.setIconColor(Color.web("#64748b"));

        Button importBtn = new Button("Import Config", new FontIcon(Feather.PLUS));
        importBtn.setMinWidth(Region.USE_PREF_SIZE);
        importBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        importBtn.setCursor(Cursor.HAND);
        importBtn.setFocusTraversable(false);
        importBtn.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-padding: 6 12;");

        Button clusterManagerBtn = new Button("Cluster Manager", new FontIcon(Feather.SETTINGS));
        clusterManagerBtn.setMinWidth(Region.USE_PREF_SIZE);
        clusterManagerBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
        clusterManagerBtn.setCursor(Cursor.HAND);
        clusterManagerBtn.setFocusTraversable(false);
        clusterManagerBtn.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-padding: 6 12;");
        clusterManagerBtn.setTooltip(TooltipSupport.create("Open full cluster inventory and settings", clusterManagerBtn));
        // Closes first and then hands control to the caller's manager callback; the dialog result
        // stays null, so no context switch follows.
        clusterManagerBtn.setOnAction(e -> {
            dialog.close();
            if (onOpenClusterManager != null) {
                onOpenClusterManager.run();
            }
        });

        HBox searchBox = new HBox(8, searchIcon, searchField, importBtn, clusterManagerBtn);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // List Container
        VBox cardsList = new VBox(8);
        cardsList.setPadding(new Insets(4, 0, 4, 0));

        // Rebuilds every card from scratch on each call, so listeners, probes and labels are
        // created anew each time. Nothing is updated in place.
        Runnable renderCards = () -> {
            cardsList.getChildren().clear();
            // Trimmed and lower-cased with Locale.ROOT so matching ignores case and locale. For
            // example, "  Prod " becomes "prod", which matches a context named "PROD-eu".
            String query = searchField.getText().trim().toLowerCase(java.util.Locale.ROOT);

            List<ManagedClusterRow> filtered = mutableClusters.stream()
                    .filter(c -> {
                        // A blank query keeps every row. Otherwise a row matches when any one of
                        // name, context, endpoint or type contains the query.
                        if (query.isBlank()) return true;
                        String name = c.nameProperty().get().toLowerCase(java.util.Locale.ROOT);
                        String ctx = c.contextProperty().get().toLowerCase(java.util.Locale.ROOT);
                        String ep = c.endpointProperty().get().toLowerCase(java.util.Locale.ROOT);
                        String type = c.typeProperty().get().toLowerCase(java.util.Locale.ROOT);
                        return name.contains(query) || ctx.contains(query) || ep.contains(query) || type.contains(query);
                    })
                    .toList();

            // This branch covers both an empty cluster list and a search that matches nothing; the
            // early return skips the card loop.
            if (filtered.isEmpty()) {
                VBox emptyBox = new VBox(10);
                emptyBox.setAlignment(Pos.CENTER);
                emptyBox.setPadding(new Insets(24));

                Label emptyLabel = new Label("No matching Kubernetes contexts found.\nDrag & drop a kubeconfig here or manage clusters.");
                emptyLabel.getStyleClass().add("details-empty-state-label");
                emptyLabel.setStyle("-fx-alignment: CENTER; -fx-text-alignment: CENTER;");

                Button gotoManagerBtn = new Button("Open Cluster Manager", new FontIcon(Feather.EXTERNAL_LINK));
                gotoManagerBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
                gotoManagerBtn.setOnAction(e -> {
                    dialog.close();
                    if (onOpenClusterManager != null) {
                        onOpenClusterManager.run();
                    }
                });

                emptyBox.getChildren().addAll(emptyLabel, gotoManagerBtn);
                cardsList.getChildren().add(emptyBox);
                return;
            }

            for (ManagedClusterRow row : filtered) {
                String ctxName = row.contextProperty().get();
                // Active status is a case-insensitive comparison with currentContext; a null
                // context name or null currentContext never counts as active.
                boolean isActive = ctxName != null && ctxName.equalsIgnoreCase(currentContext);

                // Card container
                HBox card = new HBox(12);
                card.setAlignment(Pos.CENTER_LEFT);
                card.setPadding(new Insets(10, 14, 10, 14));
                card.getStyleClass().addAll("storage-hero-card", "context-switcher-card");
                if (isActive) {
                    card.getStyleClass().add("active-context-card");
                }
                card.setCursor(Cursor.HAND);
                card.setFocusTraversable(true);

                // Icon Badge
                StackPane iconPlate = new StackPane();
                iconPlate.setMinSize(30, 30);
                iconPlate.setPrefSize(30, 30);
                iconPlate.setMaxSize(30, 30);
                iconPlate.setAlignment(Pos.CENTER);
                iconPlate.getStyleClass().add("context-switcher-icon-plate");
                if (isActive) {
                    iconPlate.getStyleClass().add("active");
                }

                FontIcon clusterIcon = new FontIcon(Feather.SERVER);
                clusterIcon.setIconSize(16);
                clusterIcon.setIconColor(isActive ? Color.WHITE : Color.web("#38bdf8"));
                iconPlate.getChildren().add(clusterIcon);

                // Details Column
                VBox infoBox = new VBox(3);
                HBox nameRow = new HBox(8);
                nameRow.setAlignment(Pos.CENTER_LEFT);

                Label nameLbl = new Label(row.nameProperty().get());
                nameLbl.getStyleClass().add("setup-wizard-text-title");

                Label typeBadge = new Label(row.typeProperty().get());
                typeBadge.getStyleClass().addAll("badge", "badge-pill-outline");

                nameRow.getChildren().addAll(nameLbl, typeBadge);

                // Real-time ping badge
                Label pingBadge = new Label("● Probing...");
                pingBadge.setStyle("-fx-background-color: rgba(100, 116, 139, 0.15); -fx-text-fill: #94a3b8; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 11px; -fx-font-weight: bold;");

                // A cached status fills the badge at once. Otherwise the "Probing..." text stays
                // until the async probe finishes. Its callback may run off the FX thread, hence
                // runLater. If the list has been rebuilt in the meantime, the update lands on a
                // label that is no longer shown.
                ClusterHealthProber.HealthStatus cached = ClusterHealthProber.getCached(ctxName);
                if (cached != null) {
                    updateBadge(pingBadge, cached, isActive);
                } else {
                    ClusterHealthProber.probeAsync(ctxName).thenAccept(status -> {
                        javafx.application.Platform.runLater(() -> updateBadge(pingBadge, status, isActive));
                    });
                }
                nameRow.getChildren().add(pingBadge);

                if (isActive) {
                    // With exactly one cluster the active card reads "CURRENT • ACTIVE"; otherwise
                    // it reads "CURRENT".
                    Label activeBadge = new Label(isSingleCluster ? "CURRENT • ACTIVE" : "CURRENT");
                    activeBadge.getStyleClass().add("active-context-badge");
                    nameRow.getChildren().add(activeBadge);
                }

                if (isSingleCluster) {
                    Label singleBadge = new Label("Single Cluster");
                    singleBadge.getStyleClass().add("single-context-badge");
                    nameRow.getChildren().add(singleBadge);
                }

                HBox metaRow = new HBox(12);
                metaRow.setAlignment(Pos.CENTER_LEFT);

                Label ctxLbl = new Label("Context: " + ctxName);
                ctxLbl.getStyleClass().add("details-meta-hint");

                Label epLbl = new Label(row.endpointProperty().get());
                epLbl.getStyleClass().add("details-meta-hint");
                epLbl.setStyle("-fx-font-family: monospace;");

                metaRow.getChildren().addAll(ctxLbl, epLbl);

                // Add node counts and versions
                String nodes = row.nodesProperty().get();
                // Blank, null or "-" node counts are treated as unknown and get no label; a value
                // of "3" shows "3 nodes". The version check below follows the same rule.
                if (nodes != null && !nodes.isBlank() && !"-".equals(nodes)) {
                    Label nodesLbl = new Label(nodes + " nodes");
                    nodesLbl.setStyle("-fx-font-size: 11px; -fx-text-fill: #38bdf8; -fx-font-weight: 600;");
                    metaRow.getChildren().add(nodesLbl);
                }

                String ver = row.versionProperty().get();
                if (ver != null && !ver.isBlank() && !"-".equals(ver)) {
                    Label verLbl = new Label(ver);
                    verLbl.getStyleClass().add("details-meta-muted");
                    metaRow.getChildren().add(verLbl);
                }

                infoBox.getChildren().addAll(nameRow, metaRow);
                HBox.setHgrow(infoBox, Priority.ALWAYS);

                // Copy context name icon
                Button copyBtn = new Button("", new FontIcon(Feather.COPY));
                copyBtn.getStyleClass().addAll("btn-pill", "btn-pill-subtle");
                copyBtn.setCursor(Cursor.HAND);
                copyBtn.setFocusTraversable(false);
                copyBtn.setTooltip(TooltipSupport.create("Copy context name", copyBtn));
                copyBtn.setOnMouseClicked(ev -> ev.consume());
                // Copies the raw context name, not the display name, to the system clipboard and
                // confirms with a toast.
                copyBtn.setOnAction(e -> {
                    e.consume();
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(ctxName);
                    Clipboard.getSystemClipboard().setContent(cc);
                    Toast.show("Context name copied to clipboard");
                });

                // Switch action button (always enabled)
                String btnText;
                FontIcon btnIcon;
                // The active card keeps an enabled button labelled as use or select, so
                // re-choosing the current context still returns it and lets the caller refresh.
                if (isActive) {
                    btnText = isSingleCluster ? "Active (Use)" : "Active (Select)";
                    btnIcon = new FontIcon(Feather.CHECK);
                } else {
                    btnText = "Switch";
                    btnIcon = new FontIcon(Feather.ARROW_RIGHT);
                }
                Button switchBtn = new Button(btnText, btnIcon);
                
                switchBtn.getStyleClass().addAll("btn-pill", isActive ? "btn-pill-primary" : "btn-pill-subtle");
                switchBtn.setCursor(Cursor.HAND);
                switchBtn.setFocusTraversable(false);
                switchBtn.setDisable(false);
                switchBtn.setTooltip(TooltipSupport.create(isActive ? "Use and refresh this active context" : "Switch to this context", switchBtn));

                // Records the choice in both the reference and the dialog result before closing,
                // so the result reaches show() whether or not the converter runs. The card click
                // and key handlers below repeat the same three steps.
                switchBtn.setOnAction(e -> {
                    e.consume();
                    selectedContextRef.set(ctxName);
                    dialog.setResult(ctxName);
                    dialog.close();
                });

                // Click handler on the card
                card.setOnMouseClicked(e -> {
                    selectedContextRef.set(ctxName);
                    dialog.setResult(ctxName);
                    dialog.close();
                });
                // Because the card is focus-traversable, Enter or Space on a focused card selects
                // it just like a click; other keys are ignored.
                card.setOnKeyPressed(e -> {
                    if (e.getCode() == javafx.scene.input.KeyCode.ENTER || e.getCode() == javafx.scene.input.KeyCode.SPACE) {
                        selectedContextRef.set(ctxName);
                        dialog.setResult(ctxName);
                        dialog.close();
                    }
                });

                card.getChildren().addAll(iconPlate, infoBox, copyBtn, switchBtn);
                cardsList.getChildren().add(card);
            }
        };

        // Re-renders on every text change, which keeps filtering live without a separate search
        // action.
        searchField.textProperty().addListener((o, ov, nv) -> renderCards.run());
        // The first render runs before the dialog is shown, so the list is filled on first
        // display.
        renderCards.run();

        ScrollPane scroll = new ScrollPane(cardsList);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(320);
        scroll.getStyleClass().add("details-scroll-pane");

        // Drag and drop listeners
        scroll.setOnDragOver(event -> {
            if (event.getGestureSource() != scroll && (event.getDragboard().hasFiles() || event.getDragboard().hasString())) {
                event.acceptTransferModes(TransferMode.COPY);
                scroll.setStyle("-fx-border-color: #38bdf8; -fx-border-width: 2; -fx-border-style: dashed;");
            }
            event.consume();
        });
        scroll.setOnDragExited(event -> {
            scroll.setStyle("");
            event.consume();
        });
        scroll.setOnDragDropped(event -> {
            scroll.setStyle("");
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                for (File f : db.getFiles()) {
                    // Only the first matching file is imported. For example, dropping notes.txt,
                    // dev.yaml and prod.yml imports dev.yaml alone. If no name ends in .yaml or
                    // .yml or contains "kubeconfig", the drop reports failure.
                    if (f.getName().endsWith(".yaml") || f.getName().endsWith(".yml") || f.getName().contains("kubeconfig")) {
                        handleFileImport(f.toPath(), dialog, onKubeconfigChanged);
                        success = true;
                        break;
                    }
                }
            } else if (db.hasString()) {
                // Dropped text with no files is passed to the merger as raw YAML and reported as a
                // successful drop; any parse failure is shown by handleYamlImport instead.
                handleYamlImport(db.getString(), dialog, onKubeconfigChanged);
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });

        importBtn.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Import Kubernetes Kubeconfig");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Kubeconfig / YAML Files (*.yaml, *.yml, *.kubeconfig)", "*.yaml", "*.yml", "*.kubeconfig"),
                    new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            // The chooser is owned by this dialog's window; cancelling returns null and nothing is
            // imported.
            File selected = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (selected != null) {
                handleFileImport(selected.toPath(), dialog, onKubeconfigChanged);
            }
        });

        // The single-cluster hint points to the manage and import buttons; otherwise it advertises
        // drag and drop.
        Label dragDropHint = new Label(isSingleCluster 
            ? "💡 Tip: Click cluster to use/refresh, or use 'Cluster Manager' / 'Import Config' to manage or add clusters."
            : "💡 Tip: Drag and drop any kubeconfig or YAML file here to import contexts instantly.");
        dragDropHint.setStyle("-fx-font-size: 11.5px; -fx-text-fill: #64748b; -fx-padding: 2 0 0 2;");

        VBox formBody = new VBox(10, searchBox, scroll, dragDropHint);
        // Three nested widths are set (form, content and pane), each layer slightly wider than the
        // one inside it.
        formBody.setPrefWidth(ResponsiveSizing.width(620, 440, 620));
        VBox content = AppDialogSupport.content("fas-network-wired", "Switch Kubernetes Context", null, formBody);
        content.setPrefWidth(ResponsiveSizing.width(640, 460, 640));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(660, 480, 660));
        dialog.getDialogPane().setMinHeight(480);
        AppDialogSupport.prepare(dialog, "jalvezo-confirm-dialog");

        // Deferred to a later FX pulse so focus is requested after the caller has shown the
        // dialog, not while the field has no window yet.
        Platform.runLater(searchField::requestFocus);
        return dialog;
    }

    /**
     * Reachable hosts show latency, with "Active" in place of "Reachable" on the current context,
     * e.g. "● Active • 42ms". Unreachable ones show the status summary in red.
     */
    private static void updateBadge(Label badge, ClusterHealthProber.HealthStatus status, boolean isActive) {
        if (status.reachable()) {
            badge.setText("● " + (isActive ? "Active" : "Reachable") + " • " + status.latencyMs() + "ms");
            badge.setStyle("-fx-background-color: rgba(6, 182, 212, 0.15); -fx-text-fill: #06b6d4; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 11px; -fx-font-weight: bold;");
        } else {
            badge.setText("● " + status.summary());
            badge.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-text-fill: #ef4444; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 11px; -fx-font-weight: bold;");
        }
    }

    /**
     * Any exception from the merge becomes an error notice carrying its message. The dialog stays
     * open so the user can try another file.
     */
    private static void handleFileImport(Path file, Dialog<?> dialog, Runnable onKubeconfigChanged) {
        try {
            KubeconfigMerger.MergeResult result = KubeconfigMerger.mergeIntoDefault(file);
            showImportSuccess(result, dialog, onKubeconfigChanged);
        } catch (Exception ex) {
            NoticeDialog.show("Import Failed", "Unable to import kubeconfig:\n" + ex.getMessage());
        }
    }

    /**
     * Same flow as handleFileImport, but merges YAML text given directly rather than a file path.
     */
    private static void handleYamlImport(String yaml, Dialog<?> dialog, Runnable onKubeconfigChanged) {
        try {
            KubeconfigMerger.MergeResult result = KubeconfigMerger.mergeIntoDefault(yaml);
            showImportSuccess(result, dialog, onKubeconfigChanged);
        } catch (Exception ex) {
            NoticeDialog.show("Import Failed", "Unable to import kubeconfig content:\n" + ex.getMessage());
        }
    }

    /**
     * Reports the count and the comma-joined names, e.g. 2 and "dev, prod". It shows only the
     * backup's file name, or "None (fresh file)" when the merger made no backup. The card list is
     * not rebuilt: the change callback runs and the dialog closes with no selection.
     */
    private static void showImportSuccess(KubeconfigMerger.MergeResult result, Dialog<?> dialog, Runnable onKubeconfigChanged) {
        String msg = String.format("Successfully merged %d new contexts into ~/.kube/config:\n%s\n\nBackup created at:\n%s",
                result.contextsAdded(),
                String.join(", ", result.addedContextNames()),
                result.backupFile() != null ? result.backupFile().getFileName().toString() : "None (fresh file)");
        NoticeDialog.show("Kubeconfig Imported", msg);
        if (onKubeconfigChanged != null) {
            onKubeconfigChanged.run();
        }
        dialog.close();
    }
}
