/*
 * Shows Docker Hub search results in a table with a details pane, and lets the user search, log
 * in, log out, and pull images or tagged images. Every fetch first reads the registry status,
 * caches it, and then searches for the stored term. Header and row actions update shared state
 * (the search term, registry and username), echo the equivalent CLI command to the UI, and run the
 * registry call. Results come back asynchronously and are marshalled onto the JavaFX thread before
 * any toast or pane update.
 */
package com.jalvezo.studio.view.modules.docker.builds;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.hub.DockerHubSearchRow;
import com.jalvezo.studio.docker.modules.hub.RegistryStatusRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.RegistryLoginDialog;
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

public final class DockerHubResourceModule extends AbstractDockerModule<DockerHubSearchRow> {

    /**
     * A single pane instance backs the details view, so status, overview and activity log persist
     * across selections and refreshes.
     */
    private final DockerHubDetailsPane detailsPane = new DockerHubDetailsPane();

    /**
     * These fields are volatile because fetch writes lastStatus inside a future callback that may
     * run off the FX thread, while UI code reads them.
     */
    private volatile String lastSearchTerm = "nginx";
    private volatile RegistryStatusRow lastStatus = new RegistryStatusRow("Docker", "--", "docker.io", "Anonymous", "--");
    private volatile String lastRegistry = "docker.io";
    private volatile String lastUsername = "";

    public DockerHubResourceModule(ContainerRuntimeService runtime, Consumer<String> log) {
        super(runtime, log);
    }

    @Override
    public String title() {
        return "Containers — Docker Hub";
    }

    @Override
    public CompletableFuture<List<DockerHubSearchRow>> fetch() {
        // The search starts only after the status future completes; if status fails, the returned
        // future fails too and no search is run.
        return runtime.registry().status().thenCompose(status -> {
            lastStatus = status;
            // The callback can run on a non-FX thread, so the pane update is posted to the FX
            // thread.
            Platform.runLater(() -> detailsPane.showStatus(statusText()));
            return runtime.registry().search(lastSearchTerm);
        });
    }

    @Override
    public RowTextFilter<DockerHubSearchRow> filter() {
        // A null or blank term keeps every row; otherwise the term, expected already lowercased,
        // must appear in the name or description. For example, "ngi" matches a row named "nginx".
        // Null fields become "" via safeLower and so never match a non-blank term.
        return (row, termLower) -> termLower == null || termLower.isBlank() || safeLower(row.nameProperty().get()).contains(termLower)
                || safeLower(row.descriptionProperty().get()).contains(termLower);
    }

    @Override
    public List<ColumnSpec<DockerHubSearchRow, ?>> columns(ResourceUiContext ui) {
        return List.of(
                ColumnSpec.text("Repository", 220, "-fx-alignment: CENTER;", DockerHubSearchRow::nameProperty),
                ColumnSpec.text("Description", 320, "-fx-alignment: CENTER;", DockerHubSearchRow::descriptionProperty),
                ColumnSpec.text("Stars", 90, "-fx-alignment: CENTER;", DockerHubSearchRow::starsProperty),
                ColumnSpec.custom("Official", 90, "-fx-alignment: CENTER;", DockerHubSearchRow::officialProperty,
                        BadgeCellFactories.badge(v -> BadgeCellFactories.yesNoTone(v, true))),
                ColumnSpec.custom("Automated", 100, "-fx-alignment: CENTER;", DockerHubSearchRow::automatedProperty,
                        BadgeCellFactories.badge(v -> BadgeCellFactories.yesNoTone(v, true))),
                ColumnSpec.custom("Actions", 90, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(ui))
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of(
                ActionSpec.primary("Search", "fas-search", e -> InputDialog.open("Docker Hub Search", "Repository or keyword:", term -> {
                    // A null or blank term is rejected with a toast, and the previous term stays
                    // in effect.
                    if (term == null || term.isBlank()) {
                        Toast.show("Search term cannot be empty");
                        return;
                    }
                    // Trimmed so that "  redis " is stored as "redis" and shown as "<runtime id>
                    // search redis"; fetch passes this stored term to the registry search.
                    lastSearchTerm = term.trim();
                    detailsPane.log("Search: " + lastSearchTerm);
                    ui.showCommand().accept(runtimeCmd() + " search " + lastSearchTerm);
                    ui.refresh().run();
                })),
                ActionSpec.primary("Login", "fas-sign-in-alt", e -> login(ui)),
                ActionSpec.primary("Logout", "fas-sign-out-alt", e -> ConfirmDialog.show("Logout", "Logout from '" + lastRegistry + "'?", ok -> {
                    if (!ok) {
                        return;
                    }
                    ui.showCommand().accept(runtimeCmd() + " logout " + lastRegistry);
                    runtime.registry().logout(lastRegistry).thenAccept(code -> Platform.runLater(() -> {
                        // Exit code 0 means success; only then is the table refreshed, and any
                        // other code is reported in the toast.
                        if (code == 0) {
                            Toast.show("Logged out");
                            ui.refresh().run();
                        } else {
                            Toast.show("Logout failed (exit " + code + ")");
                        }
                    }));
                })),
                refreshAction(ui, "Docker Hub results")
        );
    }

    @Override
    public Optional<DetailsPane<DockerHubSearchRow>> detailsPane() {
        // Each call returns a new wrapper, but every wrapper drives the same shared pane.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(DockerHubSearchRow row) {
                // With no selection, the title falls back to "Docker Hub" and the overview is
                // emptied; the status text is refreshed in both cases.
                detailsPane.setTitleText(row == null ? "Docker Hub" : "Docker Hub — " + row.name());
                detailsPane.showStatus(statusText());
                if (row == null) {
                    detailsPane.showOverview("");
                    return;
                }
                detailsPane.showOverview(buildOverview(row));
            }

            @Override
            public void clear() {
                detailsPane.clear();
                // Status is re-shown after clearing so the pane never sits without registry
                // information.
                detailsPane.showStatus(statusText());
            }
        });
    }

    private Callback<TableColumn<DockerHubSearchRow, Object>, TableCell<DockerHubSearchRow, Object>> actionsCell(ResourceUiContext ui) {
        // The action list is built once per factory and shared by every cell that factory creates.
        List<IconActionSpec<DockerHubSearchRow>> actions = List.of(
                new IconActionSpec<>("fas-download", "Pull", "action-run", this::pull),
                new IconActionSpec<>("fas-tag", "Pull Tag", "action-run", this::pullTag)
        );
        // Each cell gets the UI's command echo and refresh hooks along with the actions.
        return col -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    private void pull(ResourceUiContext ui, DockerHubSearchRow row) {
        // Pulls the bare repository name, so the runtime picks its default tag.
        ConfirmDialog.show("Pull Image", "Pull '" + row.name() + "' from Docker Hub?", ok -> {
            if (!ok) {
                return;
            }
            // The command is echoed and logged before the asynchronous pull starts, so they appear
            // even if the pull fails.
            ui.showCommand().accept(runtimeCmd() + " pull " + row.name());
            detailsPane.log("Pull: " + row.name());
            runtime.registry().pull(row.name()).thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                    Toast.show("Image pulled");
                } else {
                    Toast.show("Pull failed (exit " + code + ")");
                }
            }));
        });
    }


    private void login(ResourceUiContext ui) {
        // The dialog is prefilled with the last registry and username; cancelling it does nothing.
        RegistryLoginDialog.open(lastRegistry, lastUsername).ifPresent(req -> {
            // Registry and username are stored before the login attempt, so a failed login still
            // updates the logout target and the next prefill.
            lastRegistry = req.registry();
            lastUsername = req.username();

            // The echoed command is the one run; the password goes to it on standard input.
            String cmd = runtimeCmd() + " login " + req.registry() + " -u " + req.username() + " --password-stdin";
            ui.showCommand().accept(cmd);
            detailsPane.log("Login: " + req.registry() + " as " + req.username());

            runtime.registry().login(req.registry(), req.username(), req.password()).thenAccept(code -> Platform.runLater(() -> {
                if (code == 0) {
                    Toast.show("Registry login succeeded");
                    ui.refresh().run();
                } else {
                    Toast.show("Login failed (exit " + code + ")");
                }
            }));
        });
    }

    private void pullTag(ResourceUiContext ui, DockerHubSearchRow row) {
        // The tag defaults to "latest". A null result is treated as empty and rejected.
        InputDialog.open("Pull Tagged Image", "Tag for '" + row.name() + "':", "latest", "latest", tag -> {
            String t = tag == null ? "" : tag.trim();
            if (t.isBlank()) {
                Toast.show("Tag cannot be empty");
                return;
            }
            // For example, "nginx" with tag " 1.25 " becomes "nginx:1.25".
            String ref = row.name() + ":" + t;

            ConfirmDialog.show("Pull Tagged Image", "Pull '" + ref + "' from Docker Hub?", ok -> {
                if (!ok) {
                    return;
                }
                ui.showCommand().accept(runtimeCmd() + " pull " + ref);
                detailsPane.log("Pull: " + ref);
                runtime.registry().pull(ref).thenAccept(code -> Platform.runLater(() -> {
                    if (code == 0) {
                        Toast.show("Tagged image pulled");
                    } else {
                        Toast.show("Pull failed (exit " + code + ")");
                    }
                }));
            });
        });
    }

    /**
     * Seven placeholders: five come from the cached status, and the last two show the login target
     * and current search term, which can differ from the status registry.
     */
    private String statusText() {
        return """
                Runtime: %s
                Registry: %s
                Status: %s
                Username: %s
                Version: %s
                Login Target: %s
                Search Term: %s
                """.formatted(
                lastStatus.runtime(), lastStatus.registry(), lastStatus.status(), lastStatus.username(), lastStatus.version(), lastRegistry, lastSearchTerm);
    }

    /**
     * Ten arguments fill the template; the runtime command and repository name are each passed
     * twice, once for the plain pull line and once for the tagged one.
     */
    private String buildOverview(DockerHubSearchRow row) {
        return """
                Repository: %s
                Description: %s
                Stars: %s
                Official: %s
                Automated: %s
                Pull:
                %s pull %s
                
                Pull tagged:
                %s pull %s:<tag>
                """.formatted(
                row.nameProperty().get(),
                row.descriptionProperty().get(),
                row.starsProperty().get(),
                row.officialProperty().get(),
                row.automatedProperty().get(),
                runtimeCmd(), row.nameProperty().get(),
                runtimeCmd(), row.nameProperty().get()
        );
    }
}
