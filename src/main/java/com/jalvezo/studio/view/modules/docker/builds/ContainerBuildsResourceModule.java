/*
 * Shows container image builds from the runtime service as a filterable table, starts new builds
 * from a dialog, rebuilds rows or copies their command, and prunes builder cache after
 * confirmation. Command text is assembled by buildCommand from a ContainerBuildRequest, prefixed
 * with runtimeCmd(), and echoed through ui.showCommand before each runtime call. The same text
 * fills the details pane's Overview and Commands tabs. Runtime calls return futures whose results
 * are moved to the FX thread with Platform.runLater before toasting or refreshing. On selection
 * the overview, commands and activity tabs are filled at once; only the logs tab loads lazily, by
 * build id.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.ContainerBuildDialog;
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
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;

public final class ContainerBuildsResourceModule extends AbstractDockerModule<ContainerBuildRow> {

    /**
     * One shared pane; copyBuildCommand also logs into it, so its activity tab records copies made
     * from any row.
     */
    private final ContainerBuildDetailsPane detailsPane = new ContainerBuildDetailsPane();

    public ContainerBuildsResourceModule(ContainerRuntimeService runtime, Consumer<String> log) {
        super(runtime, log);
    }

    @Override
    public String title() {
        return "Containers — Builds";
    }

    @Override
    public CompletableFuture<List<ContainerBuildRow>> fetch() {
        // The runtime returns the whole build list; there is no context or namespace to pass.
        return runtime.builds().list();
    }

    @Override
    public RowTextFilter<ContainerBuildRow> filter() {
        // A null or blank term matches every row; otherwise tag, context path and status are
        // lowercased through safeLower and searched for the term as passed.
        return (row, term) -> term == null || term.isBlank()
                || safeLower(row.tagProperty().get()).contains(term)
                || safeLower(row.contextPathProperty().get()).contains(term)
                || safeLower(row.statusProperty().get()).contains(term);
    }

    @Override
    public List<ColumnSpec<ContainerBuildRow, ?>> columns(ResourceUiContext ui) {
        // Status uses DockerCellFactories.buildStatusTone for its badge, No Cache uses yesNoTone
        // with false, and Actions has a constant null value because its cells draw buttons from
        // the row.
        return List.of(
                ColumnSpec.text("Tag", 190, "-fx-alignment: CENTER;", ContainerBuildRow::tagProperty),
                ColumnSpec.custom(
                        "Status",
                        110,
                        "-fx-alignment: CENTER;",
                        ContainerBuildRow::statusProperty,
                        BadgeCellFactories.badge(DockerCellFactories::buildStatusTone)
                ),
                ColumnSpec.text("Context", 240, "-fx-alignment: CENTER;", ContainerBuildRow::contextPathProperty),
                ColumnSpec.text("Dockerfile", 200, "-fx-alignment: CENTER;", ContainerBuildRow::dockerfilePathProperty),
                ColumnSpec.custom(
                        "No Cache",
                        100,
                        "-fx-alignment: CENTER;",
                        ContainerBuildRow::noCacheProperty,
                        BadgeCellFactories.badge(value -> BadgeCellFactories.yesNoTone(value, false))
                ),
                ColumnSpec.text("Started", 150, "-fx-alignment: CENTER;", ContainerBuildRow::startedAtProperty),
                ColumnSpec.text("Duration", 100, "-fx-alignment: CENTER;", ContainerBuildRow::durationProperty),
                ColumnSpec.custom(
                        "Actions",
                        110,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        // New Build opens the build dialog, Prune Cache asks for confirmation first, and the
        // refresh button comes from the base helper keyed "builds".
        return List.of(
                ActionSpec.primary("New Build", "fas-hammer", event -> startBuild(ui)),
                ActionSpec.primary("Prune Cache", "fas-broom", event ->
                        ConfirmDialog.show("Prune Build Cache", "Remove unused build cache?", ok -> {
                            if (!ok) {
                                return;
                            }
                            // The prune command is echoed only after confirmation; exit code 0
                            // toasts and refreshes, any other code is shown, e.g. "Prune failed
                            // (exit 1)".
                            ui.showCommand().accept(runtimeCmd() + " builder prune -f");
                            runtime.builds().pruneCache().thenAccept(code ->
                                    Platform.runLater(() -> {
                                        if (code == 0) {
                                            Toast.show("Build cache pruned");
                                            ui.refresh().run();
                                        } else {
                                            Toast.show("Prune failed (exit " + code + ")");
                                        }
                                    })
                            );
                        })
                ),
                refreshAction(ui, "builds")
        );
    }

    @Override
    public Optional<DetailsPane<ContainerBuildRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(ContainerBuildRow row) {
                if (row == null) {
                    return;
                }
                // Overview and Commands text is computed locally from the row, so those tabs need
                // no loader.
                detailsPane.clear();
                detailsPane.setBuild(row.tag());
                detailsPane.showOverview(buildOverview(row));
                detailsPane.showCommands(buildCommands(row));
                detailsPane.log("Build context: " + row.contextPath());
                detailsPane.log("Build command: " + buildCommand(row));
                detailsPane.showLogs("Open the Logs tab to load build logs.");
                // The three setTabLoaded calls come after the reset so that it does not undo them;
                // only logs are left to a loader.
                detailsPane.resetTabLoadState();
                detailsPane.setTabLoaded("overview", true);
                detailsPane.setTabLoaded("commands", true);
                detailsPane.setTabLoaded("activity", true);
                // Logs are fetched by row id; on failure a fixed message is shown and
                // finishTabLoad still runs so the tab leaves its loading state.
                detailsPane.setTabLoader("logs", () -> runtime.builds().logs(row.id())
                        .thenAccept(text -> Platform.runLater(() -> {
                            detailsPane.showLogs(text);
                            detailsPane.finishTabLoad("logs");
                        }))
                        .exceptionally(error -> {
                            Platform.runLater(() -> {
                                detailsPane.showLogs("Failed to load build logs.");
                                detailsPane.finishTabLoad("logs");
                            });
                            return null;
                        }));
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    private Callback<TableColumn<ContainerBuildRow, Object>, TableCell<ContainerBuildRow, Object>> actionsCell(ResourceUiContext ui) {
        // Two row actions: rebuild asks for confirmation first, while copy acts immediately.
        List<IconActionSpec<ContainerBuildRow>> actions = List.of(
                new IconActionSpec<>("fas-redo", "Rebuild", "action-restart", this::rebuild),
                new IconActionSpec<>("fas-copy", "Copy Build Command", "action-run", this::copyBuildCommand)
        );
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void startBuild(ResourceUiContext ui) {
        // An empty Optional from the dialog means it was cancelled and nothing runs; the toast
        // lowercases the returned status, e.g. "Succeeded" becomes "Build succeeded".
        ContainerBuildDialog.open().ifPresent(request -> {
            ui.showCommand().accept(buildCommand(request));
            runtime.builds().build(request).thenAccept(row ->
                    Platform.runLater(() -> {
                        Toast.show("Build " + row.statusProperty().get().toLowerCase());
                        ui.refresh().run();
                    })
            );
        });
    }

    private void rebuild(ResourceUiContext ui, ContainerBuildRow row) {
        // The request is rebuilt from the row's fields only to format the displayed command; the
        // runtime call itself receives the row.
        ContainerBuildRequest request = new ContainerBuildRequest(row.tag(), row.contextPath(), row.dockerfilePath(), row.noCache());
        ConfirmDialog.show("Rebuild Image", "Rebuild '" + row.tag() + "'?", ok -> {
            if (!ok) {
                return;
            }
            ui.showCommand().accept(buildCommand(request));
            runtime.builds().rebuild(row).thenAccept(code ->
                    Platform.runLater(() -> {
                        // Both outcomes refresh the table so the Status column shows the new
                        // result.
                        if (code == 0) {
                            Toast.show("Build succeeded");
                            ui.refresh().run();
                        } else {
                            Toast.show("Build failed");
                            ui.refresh().run();
                        }
                    })
            );
        });
    }

    private void copyBuildCommand(ResourceUiContext ui, ContainerBuildRow row) {
        // The same text goes to the system clipboard, the command display and the pane's activity
        // log.
        String command = buildCommand(row);
        ClipboardContent content = new ClipboardContent();
        content.putString(command);
        Clipboard.getSystemClipboard().setContent(content);
        ui.showCommand().accept(command);
        detailsPane.log("Copied build command: " + command);
        Toast.show("Build command copied");
    }

    private String buildCommand(ContainerBuildRequest request) {
        // The -f flag is added only for a non-blank Dockerfile path. Example: tag "app:1",
        // Dockerfile "Dockerfile.dev", noCache true and context "." give runtimeCmd() + " build -t
        // app:1 -f Dockerfile.dev --no-cache .".
        String dockerfileFlag = request.dockerfilePath() != null && !request.dockerfilePath().isBlank()
                ? " -f " + request.dockerfilePath()
                : "";
        String noCacheFlag = request.noCache() ? " --no-cache" : "";
        return runtimeCmd() + " build -t " + request.tag() + dockerfileFlag + noCacheFlag + " " + request.contextPath();
    }

    private String buildCommand(ContainerBuildRow row) {
        // Adapts a row to the request form so both overloads share one formatter.
        return buildCommand(new ContainerBuildRequest(row.tag(), row.contextPath(), row.dockerfilePath(), row.noCache()));
    }

    private String buildOverview(ContainerBuildRow row) {
        // Values come from the row's properties in template order; the last line is always "Yes".
        return """
                Tag: %s
                Status: %s
                Context: %s
                Dockerfile: %s
                No Cache: %s
                Started: %s
                Duration: %s
                Command Ready: %s
                """.formatted(
                row.tagProperty().get(),
                row.statusProperty().get(),
                row.contextPathProperty().get(),
                row.dockerfilePathProperty().get(),
                row.noCacheProperty().get(),
                row.startedAtProperty().get(),
                row.durationProperty().get(),
                "Yes"
        );
    }

    private String buildCommands(ContainerBuildRow row) {
        // Reuse and Rebuild print the same command, since both format the same row.
        return """
                Reuse:
                %s

                Rebuild:
                %s

                Prune builder cache:
                %s builder prune -f
                """.formatted(buildCommand(row), buildCommand(row), runtimeCmd());
    }
}
