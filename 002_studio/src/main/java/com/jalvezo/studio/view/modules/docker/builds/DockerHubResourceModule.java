/*
 * Shows Docker Hub search results for the active container runtime. fetch first asks the registry
 * for its login status, stores it and pushes a status text to the details pane, then runs a search
 * with the last stored term. Header actions change that term, log in or out, and refresh; row
 * actions pull an image by name or by a chosen tag. The search term, registry status, login target
 * and username live in volatile fields that statusText reads, so the pane reflects the latest
 * values. Each runtime call reports an exit code, and the resulting toast is raised through
 * Platform.runLater.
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

/**
 * Resource module for Docker Hub: header actions (Search/Login/Logout), table with pull actions, and details pane.
 */
public final class DockerHubResourceModule extends AbstractDockerModule<DockerHubSearchRow> {

    /**
     * One pane instance backs the details adapter and also receives log lines from the search,
     * login and pull actions, so its log survives row selection changes.
     */
    private final DockerHubDetailsPane detailsPane = new DockerHubDetailsPane();

    /**
     * These fields are volatile because fetch's continuation may run off the FX thread while
     * dialogs write them on it. "nginx" is the term used by the first fetch, before any Search
     * action.
     */
    private volatile String lastSearchTerm = "nginx";
    /**
     * Placeholder status until the first fetch completes, so statusText never reads null.
     */
    private volatile RegistryStatusRow lastStatus = new RegistryStatusRow("Docker", "--", "docker.io", "Anonymous", "--");
    /**
     * Logout target and login dialog default; only a confirmed login dialog changes it.
     */
    private volatile String lastRegistry = "docker.io";
    private volatile String lastUsername = "";

    /**
     * Creates a Docker Hub module.
     *
     * @param runtime runtime service
     * @param log     log consumer
     */
    public DockerHubResourceModule(final ContainerRuntimeService runtime, final Consumer<String> log) {
        super(runtime, log);
    }

    /** {@inheritDoc} */
    @Override
    public String title() {
        return "Containers — Docker Hub";
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<List<DockerHubSearchRow>> fetch() {
        // Status is fetched before the search, and the search reads lastSearchTerm only once the
        // status arrives. If the status call fails, the search is skipped and the returned future
        // completes exceptionally.
        return runtime.registry().status()
                .thenCompose(status -> {
                    this.lastStatus = status;
                    // showStatus touches JavaFX nodes, so it is queued onto the FX thread rather
                    // than run on the thread completing the status future.
                    Platform.runLater(() -> detailsPane.showStatus(statusText()));
                    return runtime.registry().search(lastSearchTerm);
                });
    }

    /** {@inheritDoc} */
    @Override
    public RowTextFilter<DockerHubSearchRow> filter() {
        // Name and description are lower-cased but the query is not, so a match needs an already
        // lower-case query: "ngi" matches "Nginx", "Ngi" does not.
        return (row, query) ->
                query == null || query.isBlank()
                        || safeLower(row.nameProperty().get()).contains(query)
                        || safeLower(row.descriptionProperty().get()).contains(query);
    }

    /** {@inheritDoc} */
    @Override
    public List<ColumnSpec<DockerHubSearchRow, ?>> columns(final ResourceUiContext context) {
        // The Actions column carries a null value; its cells draw buttons from the row itself, not
        // from a cell value.
        return List.of(
                ColumnSpec.text("Repository", 220, "-fx-alignment: CENTER;", DockerHubSearchRow::nameProperty),
                ColumnSpec.text("Description", 320, "-fx-alignment: CENTER;", DockerHubSearchRow::descriptionProperty),
                ColumnSpec.text("Stars", 90, "-fx-alignment: CENTER;", DockerHubSearchRow::starsProperty),
                ColumnSpec.custom("Official", 90, "-fx-alignment: CENTER;", DockerHubSearchRow::officialProperty,
                        BadgeCellFactories.badge(s -> BadgeCellFactories.yesNoTone(s, true))),
                ColumnSpec.custom("Automated", 100, "-fx-alignment: CENTER;", DockerHubSearchRow::automatedProperty,
                        BadgeCellFactories.badge(s -> BadgeCellFactories.yesNoTone(s, true))),
                ColumnSpec.custom("Actions", 90, "-fx-alignment: CENTER;",
                        row -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(context))
        );
    }

    /** {@inheritDoc} */
    @Override
    public List<ActionSpec> headerActions(final ResourceUiContext context) {
        return List.of(
                ActionSpec.primary("Search", "fas-search", e -> InputDialog.open("Docker Hub Search", "Repository or keyword:", term -> {
                    // Null or blank input is rejected with a toast and leaves the previous term in
                    // place.
                    if (term == null || term.isBlank()) {
                        Toast.show("Search term cannot be empty");
                        return;
                    }
                    // The trimmed term is stored before refresh runs, so the reload's fetch
                    // searches with it; showCommand only displays the command text.
                    lastSearchTerm = term.trim();
                    detailsPane.log("Search: " + lastSearchTerm);
                    context.showCommand().accept(runtimeCmd() + " search " + lastSearchTerm);
                    context.refresh().run();
                })),
                ActionSpec.primary("Login", "fas-sign-in-alt", e -> login(context)),
                ActionSpec.primary("Logout", "fas-sign-out-alt", e -> {
                    // Logs out of lastRegistry, which stays "docker.io" until a login names
                    // another registry.
                    ConfirmDialog.show("Logout", "Logout from '" + lastRegistry + "'?", ok -> {
                        if (!ok) {
                            return;
                        }
                        context.showCommand().accept(runtimeCmd() + " logout " + lastRegistry);
                        runtime.registry().logout(lastRegistry).thenAccept(code -> Platform.runLater(() -> {
                            // Exit code 0 means success; the refresh that follows re-reads the
                            // registry status shown in the pane.
                            if (code == 0) {
                                Toast.show("Logged out");
                                context.refresh().run();
                            } else {
                                Toast.show("Logout failed (exit " + code + ")");
                            }
                        }));
                    });
                }),
                refreshAction(context, "Docker Hub results")
        );
    }

    /** {@inheritDoc} */
    @Override
    public Optional<DetailsPane<DockerHubSearchRow>> detailsPane() {
        // A new adapter is built on each call, but every adapter wraps the same pane node.
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(final DockerHubSearchRow row) {
                // A null selection resets the title and empties the overview, while the status
                // text stays visible.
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
                // Clearing wipes the pane, then status is redrawn so it stays on screen.
                detailsPane.clear();
                detailsPane.showStatus(statusText());
            }
        });
    }

    /**
     * The action list is built once per column factory and shared by every cell that factory
     * creates.
     */
    private Callback<TableColumn<DockerHubSearchRow, Object>, TableCell<DockerHubSearchRow, Object>> actionsCell(final ResourceUiContext context) {
        final List<IconActionSpec<DockerHubSearchRow>> actions = List.of(
                new IconActionSpec<>("fas-download", "Pull", "action-run", this::pull),
                new IconActionSpec<>("fas-tag", "Pull Tag", "action-run", this::pullTag)
        );
        return col -> new IconActionsCell<>(actions, context.showCommand(), context.refresh());
    }

    private void pull(final ResourceUiContext context, final DockerHubSearchRow row) {
        // Pull asks for confirmation first and does not refresh afterwards, since pulling does not
        // change the search results.
        ConfirmDialog.show("Pull Image", "Pull '" + row.name() + "' from Docker Hub?", ok -> {
            if (!ok) {
                return;
            }
            context.showCommand().accept(runtimeCmd() + " pull " + row.name());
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

    private void login(final ResourceUiContext context) {
        // The dialog is prefilled with the last registry and username; an empty result, as on
        // cancel, does nothing.
        RegistryLoginDialog.open(lastRegistry, lastUsername)
                .ifPresent(req -> {
                    // Registry and username are stored before the login result is known, so even a
                    // failed login moves the Logout target and the status text.
                    lastRegistry = req.registry();
                    lastUsername = req.username();
                    // The displayed command leaves out the password, which goes to the runtime
                    // call as a separate argument.
                    final String cmd = runtimeCmd() + " login " + req.registry() + " -u " + req.username() + " --password-stdin";
                    context.showCommand().accept(cmd);
                    detailsPane.log("Login: " + req.registry() + " as " + req.username());
                    runtime.registry()
                            .login(req.registry(), req.username(), req.password())
                            .thenAccept(code -> Platform.runLater(() -> {
                                if (code == 0) {
                                    Toast.show("Registry login succeeded");
                                    context.refresh().run();
                                } else {
                                    Toast.show("Login failed (exit " + code + ")");
                                }
                            }));
                });
    }

    private void pullTag(final ResourceUiContext context, final DockerHubSearchRow row) {
        // The tag field starts at "latest".
        InputDialog.open("Pull Tagged Image", "Tag for '" + row.name() + "':", "latest", "latest", tag -> {
            // A null tag is treated as empty and rejected together with blank input.
            final String t = tag == null ? "" : tag.trim();
            if (t.isBlank()) {
                Toast.show("Tag cannot be empty");
                return;
            }
            // Name and tag are joined with a colon, e.g. row "nginx" with tag "alpine" gives
            // "nginx:alpine".
            final String ref = row.name() + ":" + t;
            ConfirmDialog.show("Pull Tagged Image", "Pull '" + ref + "' from Docker Hub?", ok -> {
                if (!ok) {
                    return;
                }
                context.showCommand().accept(runtimeCmd() + " pull " + ref);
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
     * The text block ends with a newline; the last two lines show the login target and search term
     * from this module's own fields, not from the runtime.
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
                lastStatus.runtime(),
                lastStatus.registry(),
                lastStatus.status(),
                lastStatus.username(),
                lastStatus.version(),
                lastRegistry,
                lastSearchTerm
        );
    }

    private String buildOverview(final DockerHubSearchRow row) {
        // The pull lines join runtimeCmd() and the repository name; with runtime id "docker" and
        // row "nginx" they read "docker pull nginx" and "docker pull nginx:<tag>".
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
