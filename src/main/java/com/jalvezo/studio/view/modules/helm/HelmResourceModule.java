/*
 * Shows Helm releases as a table module: fetch asks the Helm service for releases in the current
 * context and namespace, while filter and columns shape the table. One shared details pane shows
 * the selected release. Selecting a row fills the overview at once and registers deferred loaders
 * for the values, manifests, notes and history tabs. A selection token, bumped on every selection
 * and clear, makes late results from an earlier selection drop out. Rollback and upgrade requests
 * come back from the details pane. Each is confirmed in a dialog and run through the service, and
 * on apparent success the table is refreshed through the last UI context seen in headerActions or
 * columns.
 */
package com.jalvezo.studio.view.modules.helm;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.helm.model.HelmReleaseRow;
import com.jalvezo.studio.modules.helm.model.HelmRevisionRow;
import com.jalvezo.studio.modules.helm.service.HelmService;
import com.jalvezo.studio.modules.ui.HelmAppsView;
import com.jalvezo.studio.service.KubectlService;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public final class HelmResourceModule extends BaseResourceModule<HelmReleaseRow> {

    private final HelmService helmService;
    /** Runs the repositories' search that resolves a release's chart for an upgrade. */
    private final KubectlService helmRepos = new KubectlService(null);
    private final Consumer<String> log;
    /**
     * One pane instance serves every selection; the constructor wires its rollback and upgrade
     * callbacks once, and each selection clears and repopulates it.
     */
    private final HelmReleaseDetailsPane detailsPane = new HelmReleaseDetailsPane();

    /**
     * Incremented on every selection and clear; each tab loader captures the value current at
     * selection time and discards its result when the two no longer match.
     */
    private long selectionToken = 0;
    /**
     * Target of rollback and upgrade; null before the first selection and after clear, and in that
     * case both actions return without doing anything.
     */
    private HelmReleaseRow selectedRelease = null;
    /**
     * Kept so that asynchronous rollback and upgrade completions can trigger a table refresh; it
     * stays null until headerActions or columns has been called.
     */
    private ResourceUiContext currentUiContext;

    public HelmResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace
    ) {
        this(kubectl, log, getContext, getNamespace, new HelmService());
    }

    public HelmResourceModule(
            KubectlFacade kubectl,
            Consumer<String> log,
            Supplier<String> getContext,
            Supplier<String> getNamespace,
            HelmService helmService
    ) {
        super(kubectl, getContext, getNamespace);
        this.log = log;
        this.helmService = helmService;

        // Wired once because the pane outlives row selections; both callbacks read selectedRelease
        // when they fire, not when they were registered.
        detailsPane.setOnRollbackToRevision(this::confirmRollback);
        detailsPane.setOnUpgradeWithValues(this::executeUpgrade);
    }

    @Override
    public String title() {
        return "Apps — Helm Releases";
    }

    @Override
    public String subtitle() {
        return namespaceSubtitle();
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // Captured here, and again in columns, so later completions can call its refresh.
        this.currentUiContext = ui;
        return List.of(
                ActionSpec.primary("Browse Helm Store", "fas-shopping-bag", e -> ui.navigate().accept("HelmStore")),
                ActionSpec.secondary("Refresh", "fas-sync-alt", e -> ui.refresh().run())
        );
    }

    @Override
    public CompletableFuture<List<HelmReleaseRow>> fetch() {
        // Context and namespace are read on every fetch, so switching either takes effect on the
        // next refresh.
        String ns = getNamespace.get();
        return helmService.listReleases(getContext.get(), ns);
    }

    @Override
    public RowTextFilter<HelmReleaseRow> filter() {
        // The term arrives already lowercased, and a null or blank term matches every row; for
        // example, "nginx" matches a row whose chart is "nginx-1.2" even when its name and
        // namespace differ.
        return (row, termLower) ->
                termLower == null
                        || termLower.isBlank()
                        || row.getName().toLowerCase().contains(termLower)
                        || row.getNamespace().toLowerCase().contains(termLower)
                        || row.getChart().toLowerCase().contains(termLower);
    }

    @Override
    public List<ColumnSpec<HelmReleaseRow, ?>> columns(ResourceUiContext ui) {
        this.currentUiContext = ui;
        // The Actions column carries a null value and draws its content entirely through the icon
        // cell factory.
        return List.of(
                ColumnSpec.text("Namespace", 110, "-fx-alignment: CENTER;", HelmReleaseRow::namespaceProperty),
                ColumnSpec.text("Release Name", 180, "-fx-alignment: CENTER_LEFT;", HelmReleaseRow::nameProperty),
                ColumnSpec.text("Rev", 65, "-fx-alignment: CENTER;", HelmReleaseRow::revisionProperty),
                ColumnSpec.custom("Status", 100, "-fx-alignment: CENTER;", HelmReleaseRow::statusProperty,
                        BadgeCellFactories.badge(this::statusTone)),
                ColumnSpec.text("Chart", 190, "-fx-alignment: CENTER_LEFT;", HelmReleaseRow::chartProperty),
                ColumnSpec.text("App Version", 95, "-fx-alignment: CENTER;", HelmReleaseRow::appVersionProperty),
                ColumnSpec.text("Updated", 155, "-fx-alignment: CENTER;", HelmReleaseRow::updatedProperty),
                ColumnSpec.custom("Actions", 120, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui))
        );
    }

    /**
     * Checks are substring tests applied in order, so "pending-upgrade" gives warn, "deployed"
     * gives good, and null or "superseded" gives neutral; the root locale keeps the lowercasing
     * independent of the user's locale.
     */
    private String statusTone(String status) {
        if (status == null) return "neutral";
        String lower = status.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("deployed")) return "good";
        if (lower.contains("failed")) return "bad";
        if (lower.contains("pending") || lower.contains("uninstalling")) return "warn";
        return "neutral";
    }

    private Callback<TableColumn<HelmReleaseRow, Object>, TableCell<HelmReleaseRow, Object>> actionsCell(
            ResourceUiContext ui
    ) {
        // Each icon only switches the tab shown in the shared details pane.
        List<IconActionSpec<HelmReleaseRow>> actions = List.of(
            new IconActionSpec<>("fas-file-code", "Values", "action-view", (ctx, row) -> detailsPane.activateTab("values")),
            new IconActionSpec<>("fas-layer-group", "Manifests", "action-view", (ctx, row) -> detailsPane.activateTab("manifests")),
            new IconActionSpec<>("fas-history", "History", "action-exec", (ctx, row) -> detailsPane.activateTab("history")),
            new IconActionSpec<>("fas-undo", "Rollback", "action-warn", (ctx, row) -> {
                // The Rollback icon starts no rollback itself; a rollback begins from the history
                // tab, which calls back into confirmRollback with the chosen revision.
                detailsPane.activateTab("history");
                com.jalvezo.studio.view.component.dialog.Toast.show("Select target revision in Revision History tab to rollback.");
            })
        );
        // Every row's cell gets the same action list, plus the context's command display and
        // refresh hooks.
        return col -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    @Override
    public Optional<DetailsPane<HelmReleaseRow>> detailsPane() {
        // A new adapter is created on each call, but it always exposes the same shared pane node
        // and selection state.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(HelmReleaseRow row) {
                // A null selection is ignored, so the pane keeps showing the previous release.
                if (row == null) return;

                selectedRelease = row;
                // Captured by the loaders below and compared on the FX thread when their results
                // arrive.
                long token = ++selectionToken;

                // Cleared first so that content from the previously selected release never lingers
                // in tabs that are not reloaded.
                detailsPane.clear();
                detailsPane.setRelease(row.getNamespace() + "/" + row.getName());
                detailsPane.showOverview(String.format(
                        "Release: %s\nNamespace: %s\nCurrent Revision: %s\nStatus: %s\nChart: %s\nApp Version: %s\nLast Updated: %s\n",
                        row.getName(), row.getNamespace(), row.getRevision(), row.getStatus(),
                        row.getChart(), row.getAppVersion(), row.getUpdated()));

                // Placeholder text until each tab is loaded
                detailsPane.showValues("Loading values...");
                detailsPane.showManifests("Loading generated Kubernetes manifests...");
                detailsPane.showNotes("Loading release notes...");
                // Resetting load state makes the loaders registered below run again for this
                // release instead of treating tabs as already loaded from the last selection.
                detailsPane.resetTabLoadState();

                // The loader is deferred and runs only when the pane invokes it; the context is
                // read at that moment, not at selection time.
                detailsPane.setTabLoader("values", () ->
                    helmService.getValues(row.getName(), row.getNamespace(), getContext.get())
                            .thenAccept(values -> Platform.runLater(() -> {
                                // If another release was selected, or the pane was cleared, after
                                // this load began, the result is dropped and the tab is not marked
                                // finished.
                                if (token != selectionToken) return;
                                detailsPane.showValues(values);
                                detailsPane.finishTabLoad("values");
                            })));

                detailsPane.setTabLoader("manifests", () ->
                    helmService.getManifests(row.getName(), row.getNamespace(), getContext.get())
                            .thenAccept(manifests -> Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showManifests(manifests);
                                detailsPane.finishTabLoad("manifests");
                            })));

                detailsPane.setTabLoader("notes", () ->
                    helmService.getNotes(row.getName(), row.getNamespace(), getContext.get())
                            .thenAccept(notes -> Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showNotes(notes);
                                detailsPane.finishTabLoad("notes");
                            })));

                detailsPane.setTabLoader("history", () ->
                    helmService.getHistory(row.getName(), row.getNamespace(), getContext.get())
                            .thenAccept(history -> Platform.runLater(() -> {
                                if (token != selectionToken) return;
                                detailsPane.showHistory(history);
                                detailsPane.finishTabLoad("history");
                            })));

                // Overview was filled synchronously above and activity needs no fetch, so both are
                // marked loaded to skip loading.
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("activity", true);
                detailsPane.activateTab("overview");
            }

            @Override
            public void clear() {
                // Bumping the token makes results from any in-flight tab loaders get discarded.
                selectionToken++;
                selectedRelease = null;
                detailsPane.clear();
            }
        });
    }

    /**
     * The revision text is parsed before the dialog opens: "3" gives 3, while "abc" shows a toast
     * and stops. Release name, namespace and context are captured now, so a selection change while
     * the dialog is open does not change the target.
     */
    private void confirmRollback(HelmRevisionRow rev) {
        if (selectedRelease == null || rev == null) return;
        String releaseName = selectedRelease.getName();
        String ns = selectedRelease.getNamespace();
        String ctx = getContext.get();
        int targetRev;
        try {
            targetRev = Integer.parseInt(rev.getRevision());
        } catch (NumberFormatException e) {
            com.jalvezo.studio.view.component.dialog.Toast.show("Invalid revision number: " + rev.getRevision());
            return;
        }

        com.jalvezo.studio.view.component.dialog.ConfirmDialog.show(
                "Rollback Helm Release",
                "Rollback release '" + releaseName + "' to revision " + targetRev + " (" + rev.getChart() + ")?",
                ok -> {
                    if (ok) {
                        com.jalvezo.studio.view.component.dialog.Toast.show("Rolling back " + releaseName + " to revision " + targetRev + "...");
                        detailsPane.log("Initiating rollback of " + releaseName + " to revision " + targetRev + "...");
                        // Output goes to the pane's activity log before the success check.
                        helmService.rollback(releaseName, targetRev, ns, ctx)
                                .thenAccept(output -> Platform.runLater(() -> {
                                    detailsPane.log(output);
                                    // Success is judged only from the text: output containing
                                    // "failed" or "error" in any case counts as failure, and
                                    // anything else counts as success.
                                    if (output.toLowerCase().contains("failed") || output.toLowerCase().contains("error")) {
                                        com.jalvezo.studio.view.component.dialog.Toast.show("Rollback failed: " + output);
                                    } else {
                                        com.jalvezo.studio.view.component.dialog.Toast.show("Rollback complete for " + releaseName + " (rev " + targetRev + ")");
                                        // The refresh runs only if a UI context has been captured
                                        // and it supplies a refresh hook.
                                        if (currentUiContext != null && currentUiContext.refresh() != null) {
                                            currentUiContext.refresh().run();
                                        }
                                    }
                                }));
                    }
                }
        );
    }

    /**
     * Upgrades the selected release with the YAML passed from the pane unchanged. Its chart value,
     * the name-version that helm list prints, is resolved to a repository chart and its version as
     * the Helm Store matches releases; with no match it goes to helm as it is. All inputs are
     * captured before the dialog opens.
     */
    private void executeUpgrade(String valuesYaml) {
        if (selectedRelease == null) return;
        String releaseName = selectedRelease.getName();
        String chart = selectedRelease.getChart();
        String ns = selectedRelease.getNamespace();
        String ctx = getContext.get();

        com.jalvezo.studio.view.component.dialog.ConfirmDialog.show(
                "Upgrade Helm Release",
                "Apply values and upgrade release '" + releaseName + "' (" + chart + ")?",
                ok -> {
                    if (ok) {
                        com.jalvezo.studio.view.component.dialog.Toast.show("Upgrading " + releaseName + "...");
                        detailsPane.log("Initiating upgrade for " + releaseName + " with new values...");
                        helmRepos.searchHelmRepo(null, ctx).thenCompose(charts -> {
                            // The longest chart name wins, so "web-ui-1.0.0" is not taken for "web";
                            // with no match, ref is the chart itself and the version is empty.
                            String ref = charts.stream().map(KubectlService.HelmSearchResult::name)
                                    .filter(n -> HelmAppsView.isChartMatched(chart, n.substring(n.indexOf('/') + 1)))
                                    .max(Comparator.comparingInt(n -> n.length() - n.indexOf('/'))).orElse(chart);
                            String name = ref.substring(ref.indexOf('/') + 1);
                            String version = chart.length() > name.length() ? chart.substring(name.length() + 1) : "";
                            return helmService.upgradeWithValues(releaseName, ref, version, ns, ctx, valuesYaml);
                        })
                                .thenAccept(output -> Platform.runLater(() -> {
                                    detailsPane.log(output);
                                    // Uses the same text-based failure test as rollback, and
                                    // success refreshes the table under the same conditions.
                                    if (output.toLowerCase().contains("failed") || output.toLowerCase().contains("error")) {
                                        com.jalvezo.studio.view.component.dialog.Toast.show("Upgrade failed: " + output);
                                    } else {
                                        com.jalvezo.studio.view.component.dialog.Toast.show("Release " + releaseName + " upgraded successfully!");
                                        if (currentUiContext != null && currentUiContext.refresh() != null) {
                                            currentUiContext.refresh().run();
                                        }
                                    }
                                }));
                    }
                }
        );
    }
}
