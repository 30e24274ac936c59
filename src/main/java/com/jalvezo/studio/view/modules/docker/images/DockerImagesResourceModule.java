/*
 * Lists container images as table rows, works out how many containers use each image, and offers
 * per-image and header actions on the images. fetch() combines the runtime's image and container
 * lists and writes a usage label onto each row. Each action first passes a command line to
 * context.showCommand(), then calls the runtime or kubectl asynchronously, and shows the exit code
 * in a Toast on the JavaFX thread. Pull, prune, load, tag and remove then refresh the table; run,
 * push, save and deploy do not. The single detailsPane instance is filled on row selection and
 * loads its inspect, history and used-by tabs through registered loaders. Deploy, save and load
 * also write log lines into that same pane.
 */
package com.jalvezo.studio.view.modules.docker.images;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.container.api.ContainerRunRequest;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.docker.modules.images.DockerImageRow;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.ContainerRunDialog;
import com.jalvezo.studio.view.component.dialog.ImageDeployDialog;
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

import java.io.File;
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
import javafx.stage.FileChooser;
import javafx.util.Callback;

public final class DockerImagesResourceModule extends AbstractDockerModule<DockerImageRow> {

    /**
     * Used only by deployImage, which applies a generated manifest through its apply member.
     */
    private final KubectlFacade kubectl;
    /**
     * May be null; deployImage treats a null supplier and a null or blank context name the same
     * way, by refusing to deploy.
     */
    private final Supplier<String> getContext;
    /**
     * May be null; effectiveNamespace maps null, blank and "All" selections to "default".
     */
    private final Supplier<String> getNamespace;

    /**
     * One pane is shared by every selection. onSelected clears and refills it for each row.
     * deployImage, saveArchive and loadArchive log into it too, so their lines appear under
     * whichever image is currently shown, not necessarily the row acted on.
     */
    private final DockerImageDetailsPane detailsPane = new DockerImageDetailsPane();

    public DockerImagesResourceModule(
            ContainerRuntimeService runtime,
            KubectlFacade kubectl,
            Consumer<String> statusSink,
            Supplier<String> getContext,
            Supplier<String> getNamespace) {

        super(runtime, statusSink);
        this.kubectl = kubectl;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
    }

    @Override
    public String title() {
        return "Containers \u2014 Images";
    }

    @Override
    public CompletableFuture<List<DockerImageRow>> fetch() {

        // thenCombine waits for both lists. If either future fails, the combined future fails and
        // no row gets a usage label. The function mutates the image rows in place and returns the
        // same list.
        return runtime.images().list()
                .thenCombine(
                        runtime.containers().list(),
                        (images, containers) -> {

                            for (DockerImageRow image : images) {

                                // Uses the same usesImage matching as the Used By tab, so the
                                // count and that tab agree for the same container list. Example: 1
                                // gives "1 container"; 0 or 2 gives "0 containers" or "2
                                // containers".
                                int count = countContainersUsing(image, containers);

                                image.setUsedBy(
                                        count + (count == 1 ? " container" : " containers")
                                );
                            }

                            return images;
                        }
                );
    }

    @Override
    public RowTextFilter<DockerImageRow> filter() {

        // A null or blank query keeps every row. Otherwise a row matches when the repository, tag
        // or id, each passed through safeLower, contains the query. The query itself is not
        // transformed here.
        return (image, query) ->

                query == null
                        || query.isBlank()

                        || safeLower(image.repositoryProperty().get())
                        .contains(query)

                        || safeLower(image.tagProperty().get())
                        .contains(query)

                        || safeLower(image.idProperty().get())
                        .contains(query);
    }

    @Override
    public List<ColumnSpec<DockerImageRow, ?>> columns(ResourceUiContext context) {

        // Column order here is the table's display order. The Actions column has a value factory
        // that always yields null, because its cells draw their buttons from the row rather than
        // from a cell value.
        return List.of(

                ColumnSpec.text(
                        "Repository",
                        220,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::repositoryProperty
                ),

                ColumnSpec.custom(
                        "Tag",
                        120,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::tagProperty,
                        BadgeCellFactories.badge(DockerCellFactories::imageTagTone)
                ),

                ColumnSpec.text(
                        "Image ID",
                        130,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::idProperty
                ),

                ColumnSpec.text(
                        "Size",
                        110,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::sizeProperty
                ),

                ColumnSpec.text(
                        "Created",
                        120,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::createdSinceProperty
                ),

                ColumnSpec.text(
                        "Used By",
                        120,
                        "-fx-alignment: CENTER;",
                        DockerImageRow::usedByProperty
                ),

                ColumnSpec.custom(
                        "Actions",
                        190,
                        "-fx-alignment: CENTER;",
                        r -> new ReadOnlyObjectWrapper<>(null),
                        actionsCell(context)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {

        // Three header buttons are built here plus the shared refresh action; only Load Archive
        // delegates to a method.
        return List.of(

                ActionSpec.primary(
                        "Pull Image",
                        "fas-download",
                        e ->

                                InputDialog.open(
                                        "Pull Image",
                                        "Image reference:",
                                        ref -> {

                                            // Rejects null or blank input before anything is shown
                                            // or run, so no command line is echoed for an empty
                                            // reference.
                                            if (ref == null || ref.isBlank()) {
                                                Toast.show("Image reference cannot be empty");
                                                return;
                                            }

                                            // Surrounding whitespace is removed, so "  nginx:1.25
                                            // " becomes "nginx:1.25" in both the echoed command
                                            // and the pull call.
                                            String reference = ref.trim();
                                            context.showCommand().accept(runtimeCmd() + " pull " + reference);
                                            // Toast and refresh touch JavaFX UI, so they run
                                            // through Platform.runLater. If the pull future
                                            // completes exceptionally, thenAccept is skipped and
                                            // no toast appears.
                                            runtime.images().pull(reference).thenAccept(exit ->
                                                    Platform.runLater(() -> {
                                                        if (exit == 0) {
                                                            Toast.show("Image pulled");
                                                            context.refresh().run();
                                                        } else {
                                                            Toast.show("Pull failed (exit " + exit + ")");
                                                        }
                                                    }));
                                        }
                                )
                ),

                ActionSpec.primary(
                        "Prune Dangling",
                        "fas-broom",
                        e ->

                                ConfirmDialog.show(
                                        "Prune Images",
                                        "Remove dangling images?",
                                        ok -> {

                                            // Cancelling the confirmation ends here, with nothing
                                            // echoed or run.
                                            if (!ok) return;
                                            context.showCommand().accept(runtimeCmd() + " image prune -f");
                                            // A zero exit refreshes the table so removed images
                                            // disappear; a non-zero exit only reports the code.
                                            runtime.images().pruneDangling().thenAccept(exit ->
                                                    Platform.runLater(() -> {
                                                        if (exit == 0) {
                                                            Toast.show("Dangling images pruned");
                                                            context.refresh().run();
                                                        } else {
                                                            Toast.show("Prune failed (exit " + exit + ")");
                                                        }
                                                    }));
                                        }
                                )
                ),

                ActionSpec.primary(
                        "Load Archive",
                        "fas-upload",
                        e -> loadArchive(context)
                ),

                refreshAction(context, "images")
        );
    }

    @Override
    public Optional<DetailsPane<DockerImageRow>> detailsPane() {

        return Optional.of(
                new DetailsPane<>() {

                    @Override
                    public Node node() {
                        return detailsPane;
                    }

                    @Override
                    public void onSelected(DockerImageRow row) {

                        // A null selection leaves the pane's current content unchanged; emptying
                        // it is done through clear().
                        if (row == null)
                            return;

                        // Clears first, then fills the overview and commands tabs right away. The
                        // Inspect, History and Used By tabs get placeholder text plus a loader
                        // that fetches their real content.
                        detailsPane.clear();
                        detailsPane.setImage(row.reference());
                        detailsPane.showOverview(buildOverview(row));
                        detailsPane.showCommands(buildCommands(row));
                        // These three log lines echo the commands behind the Inspect, History and
                        // Used By tabs before any of them is loaded.
                        detailsPane.log(runtimeCmd() + " image inspect " + row.reference());
                        detailsPane.log(runtimeCmd() + " history --no-trunc " + row.reference());
                        detailsPane.log(runtimeCmd() + " ps -a --filter ancestor=" + row.reference());
                        detailsPane.showInspect("Open the Inspect tab to load image details.");
                        detailsPane.showHistory("Open the History tab to load layer history.");
                        detailsPane.showUsedBy("Open the Used By tab to load dependent containers.");
                        detailsPane.resetTabLoadState();
                        // Overview, commands and activity are already filled by the lines above,
                        // so they are marked loaded and have no loader.
                        detailsPane.setTabLoaded("overview", true);
                        detailsPane.setTabLoaded("commands", true);
                        detailsPane.setTabLoaded("activity", true);
                        // Each loader captures this row. It calls finishTabLoad with its own key
                        // on both the success path and the failure path, so the tab does not stay
                        // in a loading state.
                        detailsPane.setTabLoader(
                                "inspect",
                                () -> runtime.images().inspect(row.reference())
                                        .thenAccept(text -> Platform.runLater(() -> {
                                            detailsPane.showInspect(text);
                                            detailsPane.finishTabLoad("inspect");
                                        }))
                                        .exceptionally(e -> {
                                            Platform.runLater(() -> {
                                                detailsPane.showInspect("Failed to load image details.");
                                                detailsPane.finishTabLoad("inspect");
                                            });
                                            return null;
                                        })
                        );
                        detailsPane.setTabLoader(
                                "history",
                                () -> runtime.images().history(row.reference())
                                        .thenAccept(text -> Platform.runLater(() -> {
                                            detailsPane.showHistory(text);
                                            detailsPane.finishTabLoad("history");
                                        }))
                                        .exceptionally(e -> {
                                            Platform.runLater(() -> {
                                                detailsPane.showHistory("Failed to load image history.");
                                                detailsPane.finishTabLoad("history");
                                            });
                                            return null;
                                        })
                        );
                        detailsPane.setTabLoader(
                                "used-by",
                                () -> runtime.containers().list()
                                        .thenAccept(containers -> Platform.runLater(() -> {
                                            detailsPane.showUsedBy(buildUsedBy(row, containers));
                                            detailsPane.finishTabLoad("used-by");
                                        }))
                                        .exceptionally(e -> {
                                            Platform.runLater(() -> {
                                                detailsPane.showUsedBy("Failed to load dependent containers.");
                                                detailsPane.finishTabLoad("used-by");
                                            });
                                            return null;
                                        })
                        );
                    }

                    @Override
                    public void clear() {
                        detailsPane.clear();
                    }
                }
        );
    }

    /**
     * The actions list is built once per call and shared by every cell the returned factory
     * creates. Run, Deploy, Tag, Save Archive and Push share the "action-run" style, and Remove
     * uses "action-delete".
     */
    private Callback<
            TableColumn<DockerImageRow, Object>,
            TableCell<DockerImageRow, Object>> actionsCell(ResourceUiContext context) {

        List<IconActionSpec<DockerImageRow>> actions = List.of(

                new IconActionSpec<>(
                        "fas-play",
                        "Run",
                        "action-run",
                        this::runImage
                ),

                new IconActionSpec<>(
                        "fas-rocket",
                        "Deploy To K8s",
                        "action-run",
                        this::deployImage
                ),

                new IconActionSpec<>(
                        "fas-tag",
                        "Tag",
                        "action-run",
                        this::tagImage
                ),

                new IconActionSpec<>(
                        "fas-download",
                        "Save Archive",
                        "action-run",
                        this::saveArchive
                ),

                new IconActionSpec<>(
                        "fas-upload",
                        "Push",
                        "action-run",
                        this::pushImage
                ),

                new IconActionSpec<>(
                        "fas-trash-alt",
                        "Remove",
                        "action-delete",
                        this::remove
                )
        );

        // Each invocation creates a new cell that gets the same action list plus the context's
        // command sink and refresh callback.
        return c ->
                new IconActionsCell<>(
                        actions,
                        context.showCommand(),
                        context.refresh()
                );
    }

    private void runImage(ResourceUiContext context, DockerImageRow row) {
        // An empty Optional means the dialog was cancelled, and nothing runs. The echoed text
        // comes from buildRunCommand, while the runtime receives the request object itself.
        ContainerRunDialog.open(row.reference()).ifPresent(req -> {
            context.showCommand().accept(buildRunCommand(req));
            runtime.images().run(req).thenAccept(exit -> Platform.runLater(() -> {
                if (exit == 0) {
                    Toast.show("Container started");
                } else {
                    Toast.show("Run failed (exit " + exit + ")");
                }
            }));
        });
    }

    private void tagImage(ResourceUiContext context, DockerImageRow row) {

        InputDialog.open(
                "Tag Image",
                "Target tag or repository:tag",
                row.reference(),
                "example/app:latest",
                target -> {

                    // Maps null to "" so the single blank check covers both a cancelled and an
                    // empty entry. The source row's reference is the dialog's default value.
                    String value = target == null ? "" : target.trim();
                    if (value.isBlank()) {
                        Toast.show("Target tag cannot be empty");
                        return;
                    }

                    context.showCommand().accept(runtimeCmd() + " tag " + row.reference() + " " + value);
                    // A zero exit refreshes the table so the new tag shows as its own row.
                    runtime.images().tag(row.reference(), value).thenAccept(exit -> Platform.runLater(() -> {
                        if (exit == 0) {
                            Toast.show("Image tagged");
                            context.refresh().run();
                        } else {
                            Toast.show("Tag failed (exit " + exit + ")");
                        }
                    }));
                }
        );
    }

    private void deployImage(ResourceUiContext context, DockerImageRow row) {

        // The context is checked before the dialog opens, so a user without a selected context
        // never sees the deploy form.
        String contextName = getContext == null ? null : getContext.get();

        if (contextName == null || contextName.isBlank()) {
            Toast.show("No Kubernetes context selected");
            return;
        }

        // The resolved namespace only pre-fills the dialog. The manifest uses req.namespace(),
        // which the user may have changed.
        String currentNamespace = effectiveNamespace();

        ImageDeployDialog.open(row.reference(), currentNamespace).ifPresent(req -> {

            String manifest = buildDeploymentYaml(req);

            // The echoed command names a placeholder file. The manifest is passed to apply as a
            // string and is never shown.
            context.showCommand().accept(
                    "kubectl apply -f <generated-deployment> --context " + contextName
            );
            detailsPane.log(
                    "Deploy to Kubernetes: "
                            + req.imageReference()
                            + " -> "
                            + req.deploymentName()
                            + " [context: "
                            + contextName
                            + ", namespace: "
                            + req.namespace()
                            + "]"
            );

            // Only the exit code is reported; nothing refreshes, since no image changes.
            kubectl.apply.apply(contextName, manifest, "CREATE")
                    .thenAccept(exit ->
                            Platform.runLater(() -> {

                                if (exit == 0) {
                                    Toast.show("Deployment applied successfully");
                                } else {
                                    Toast.show("Deployment failed (exit " + exit + ")");
                                }
                            })
                    );
        });
    }

    private void pushImage(ResourceUiContext context, DockerImageRow row) {

        ConfirmDialog.show(
                "Push Image",
                "Push image '" + row.reference() + "'?",
                ok -> {

                    // Cancelling ends here. Push does not refresh the table, because the local
                    // image list is unchanged.
                    if (!ok) return;
                    context.showCommand().accept(runtimeCmd() + " push " + row.reference());
                    runtime.images().push(row.reference())
                            .thenAccept(exit ->
                                    Platform.runLater(() -> {

                                        if (exit == 0) {
                                            Toast.show("Image pushed");
                                        } else {
                                            Toast.show("Push failed (exit " + exit + ")");
                                        }
                                    })
                            );
                }
        );
    }

    private void saveArchive(ResourceUiContext context, DockerImageRow row) {

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Image Archive");
        // Suggests a file name derived from the reference, for example "library/nginx:1.25"
        // becomes "library_nginx_1.25.tar".
        chooser.setInitialFileName(sanitizeArchiveName(row.reference()));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Tar Archives", "*.tar"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // showSaveDialog returns null when the user cancels, which ends the action before anything
        // is echoed.
        File file = chooser.showSaveDialog(AppDialogSupport.activeWindow());
        if (file == null) {
            return;
        }

        // The echoed text joins the path without quoting. The runtime call below receives the path
        // as a separate argument.
        String command = runtimeCmd() + " image save -o " + file.getAbsolutePath() + " " + row.reference();
        context.showCommand().accept(command);
        detailsPane.log(command);

        runtime.images().saveArchive(row.reference(), file.getAbsolutePath())
                .thenAccept(exit ->
                        Platform.runLater(() -> {

                            if (exit == 0) {
                                Toast.show("Image archive saved");
                            } else {
                                Toast.show("Save failed (exit " + exit + ")");
                            }
                        })
                );
    }

    /**
     * Picks the file first and confirms second, so the confirmation can name the chosen archive. A
     * successful load refreshes the table so the loaded images appear.
     */
    private void loadArchive(ResourceUiContext context) {

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load Image Archive");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Tar Archives", "*.tar"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // A null result means the chooser was cancelled, and neither the confirmation nor the load
        // runs.
        File file = chooser.showOpenDialog(AppDialogSupport.activeWindow());
        if (file == null) {
            return;
        }

        ConfirmDialog.show(
                "Load Image Archive",
                "Load image archive '" + file.getName() + "'?",
                ok -> {
                    if (!ok) {
                        return;
                    }

                    String command = runtimeCmd() + " image load -i " + file.getAbsolutePath();
                    context.showCommand().accept(command);
                    detailsPane.log(command);

                    runtime.images().loadArchive(file.getAbsolutePath())
                            .thenAccept(exit ->
                                    Platform.runLater(() -> {

                                        if (exit == 0) {
                                            Toast.show("Image archive loaded");
                                            context.refresh().run();
                                        } else {
                                            Toast.show("Load failed (exit " + exit + ")");
                                        }
                                    })
                            );
                }
        );
    }

    private void remove(ResourceUiContext context, DockerImageRow row) {

        ConfirmDialog.show(
                "Remove Image",
                "Remove image '" + row.reference() + "'?",
                ok -> {

                    if (!ok) return;
                    context.showCommand().accept(runtimeCmd() + " image rm " + row.reference());
                    // A zero exit refreshes the table; a non-zero exit, such as for an image still
                    // used by a container, only shows the exit code.
                    runtime.images().remove(row.reference())
                            .thenAccept(exit ->
                                    Platform.runLater(() ->
                                    {

                                        if (exit == 0) {
                                            Toast.show("Image removed");
                                            context.refresh().run();
                                        } else {
                                            Toast.show("Remove failed (exit " + exit + ")");
                                        }
                                    })
                            );
                }
        );
    }

    /**
     * String.formatted renders a null property value as the text "null" rather than failing.
     */
    private String buildOverview(DockerImageRow row) {
        return """
                Repository: %s
                Tag: %s
                Image ID: %s
                Size: %s
                Created: %s
                Used By: %s
                Reference: %s
                """.formatted(
                row.repositoryProperty().get(),
                row.tagProperty().get(),
                row.idProperty().get(),
                row.sizeProperty().get(),
                row.createdSinceProperty().get(),
                row.usedByProperty().get(),
                row.reference()
        );
    }

    private String buildUsedBy(DockerImageRow row, List<DockerContainerRow> containers) {
        // A null container list is treated as empty, which gives the "No containers" message.
        List<DockerContainerRow> matches = containers == null
                ? List.of()
                : containers.stream().filter(container -> usesImage(row, container)).toList();

        if (matches.isEmpty()) {
            return "No containers currently use this image.";
        }

        StringBuilder text = new StringBuilder();
        // Example output: "Containers using nginx:latest:", a blank line, then one indented block
        // per container. A final trim removes the trailing newline.
        text.append("Containers using ").append(row.reference()).append(':').append("\n\n");

        for (DockerContainerRow container : matches) {
            text.append("- Name: ").append(container.name()).append('\n');
            text.append("  ID: ").append(container.id()).append('\n');
            text.append("  Image: ").append(container.image()).append('\n');
            text.append("  State: ").append(container.state()).append('\n');
            text.append('\n');
        }

        // Uses the same singular and plural rule as fetch(), for example "Total: 1 container".
        text.append("Total: ").append(matches.size()).append(matches.size() == 1 ? " container" : " containers");
        return text.toString().trim();
    }

    private int countContainersUsing(DockerImageRow row, List<DockerContainerRow> containers) {
        // Returns 0 for a null or empty list, which fetch() shows as "0 containers".
        if (containers == null || containers.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (DockerContainerRow container : containers) {
            if (usesImage(row, container)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A container matches on any of these: its normalized image equals the row's reference; the
     * row's tag is "latest" and the image equals the bare repository or "repository:latest"; or
     * the image equals the id with "sha256:" removed. Example: row nginx/latest matches container
     * images "nginx" and "nginx:latest". A row nginx/1.25 does not match "nginx".
     */
    private boolean usesImage(DockerImageRow row, DockerContainerRow container) {
        if (row == null || container == null) {
            return false;
        }

        String containerImage = normalizeImageRef(container.image());
        if (containerImage.isBlank()) {
            return false;
        }

        String imageReference = normalizeImageRef(row.reference());
        String repository = "latest".equals(normalizeImageRef(row.tagProperty().get()))
                ? normalizeImageRef(row.repository())
                : "";
        String repositoryWithLatest = repository.isBlank() ? "" : repository + ":latest";
        String imageId = normalizeImageId(row.id());

        return containerImage.equals(imageReference)
                || (!repository.isBlank() && containerImage.equals(repository))
                || (!repositoryWithLatest.isBlank() && containerImage.equals(repositoryWithLatest))
                || (!imageId.isBlank() && containerImage.equals(imageId));
    }

    // Placeholder values map to "", and any "@digest" suffix is dropped.
    private String normalizeImageRef(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim();
        if (normalized.isBlank() || "--".equals(normalized) || "<none>".equals(normalized)) {
            return "";
        }

        // Example: "nginx@sha256:..." becomes "nginx". An id of the form "sha256:abc" contains no
        // '@' and passes through unchanged.
        int digestIndex = normalized.indexOf('@');
        if (digestIndex >= 0) {
            normalized = normalized.substring(0, digestIndex);
        }

        return normalized;
    }

    private String normalizeImageId(String value) {
        String normalized = normalizeImageRef(value);
        // Example: "sha256:abc123" becomes "abc123". Placeholder and null ids become "" first, and
        // usesImage then skips the id comparison.
        if (normalized.startsWith("sha256:")) {
            return normalized.substring("sha256:".length());
        }
        return normalized;
    }

    private String sanitizeArchiveName(String reference) {
        // Null or blank references fall back to "image", giving "image.tar".
        String base = reference == null || reference.isBlank() ? "image" : reference.trim();
        // Slashes, colons and backslashes become underscores, and ".tar" is appended only when
        // missing, so "repo:v1.tar" becomes "repo_v1.tar" and not "repo_v1.tar.tar".
        String sanitized = base.replace('/', '_').replace(':', '_').replace('\\', '_');
        if (!sanitized.endsWith(".tar")) {
            sanitized = sanitized + ".tar";
        }
        return sanitized;
    }

    private String buildCommands(DockerImageRow row) {

        String reference = row.reference();

        // The template has 13 placeholders: six runtimeCmd()/reference pairs, then a final
        // runtimeCmd() for the load line, which names no image. The argument list must keep that
        // order.
        return """
                Inspect:
                %s image inspect %s
                
                History:
                %s history --no-trunc %s
                
                Run:
                %s run -d %s
                
                Tag:
                %s tag %s <target-repository:tag>
                
                Push:
                %s push %s
                
                Save archive:
                %s image save -o <archive.tar> %s
                
                Load archive:
                %s image load -i <archive.tar>
                """.formatted(
                runtimeCmd(),
                reference,
                runtimeCmd(),
                reference,
                runtimeCmd(),
                reference,
                runtimeCmd(),
                reference,
                runtimeCmd(),
                reference,
                runtimeCmd(),
                reference,
                runtimeCmd()
        );
    }

    private String buildRunCommand(ContainerRunRequest req) {
        // Builds display text only. The name flag is added when the name is non-blank, and -p only
        // when both ports are non-blank. Example: name "web", ports 8080 and 80, image "nginx"
        // gives runtimeCmd() + " run -d --name web -p 8080:80 nginx".
        StringBuilder command = new StringBuilder(runtimeCmd()).append(" run -d");
        if (req.containerName() != null && !req.containerName().isBlank()) {
            command.append(" --name ").append(req.containerName());
        }
        if (req.hostPort() != null && !req.hostPort().isBlank() && req.containerPort() != null && !req.containerPort().isBlank()) {
            command.append(" -p ").append(req.hostPort()).append(':').append(req.containerPort());
        }
        command.append(' ').append(req.imageReference());
        return command.toString();
    }

    /**
     * Gives a concrete namespace for the deploy dialog. A null supplier, a null or blank value,
     * and "All namespaces" or "All" in any letter case all become "default"; any other value
     * passes through unchanged.
     */
    private String effectiveNamespace() {
        if (getNamespace == null) {
            return "default";
        }
        String namespace = getNamespace.get();
        if (namespace == null || namespace.isBlank()) {
            return "default";
        }
        if ("All namespaces".equalsIgnoreCase(namespace) || "All".equalsIgnoreCase(namespace)) {
            return "default";
        }
        return namespace;
    }

    private String buildDeploymentYaml(ImageDeployDialog.Request req) {
        // With no container port, both blocks stay empty and the result is a Deployment alone,
        // followed by blank lines.
        String portsBlock = "";
        String serviceBlock = "";
        if (req.containerPort() != null && !req.containerPort().isBlank()) {
            // Ten spaces put "ports:" in the same column as "image:" once the text block's common
            // indentation is stripped, so the ports belong to the container entry.
            portsBlock = "          ports:\n            - containerPort: %s\n".formatted(req.containerPort());
            // The Service is appended after "---" as a second YAML document. It selects pods by
            // the app label set to the deployment name, and uses the container port for both port
            // and targetPort.
            serviceBlock = """
                    ---
                    apiVersion: v1
                    kind: Service
                    metadata:
                      name: %s
                      namespace: %s
                    spec:
                      selector:
                        app: %s
                      ports:
                        - protocol: TCP
                          port: %s
                          targetPort: %s
                      type: ClusterIP
                    """.formatted(req.deploymentName(), req.namespace(), req.deploymentName(), req.containerPort(), req.containerPort());
        }

        // replicas uses %d, so req.replicas() must be an integer type; any other type makes
        // formatted throw IllegalFormatConversionException.
        return """
                apiVersion: apps/v1
                kind: Deployment
                metadata:
                  name: %s
                  namespace: %s
                spec:
                  replicas: %d
                  selector:
                    matchLabels:
                      app: %s
                  template:
                    metadata:
                      labels:
                          app: %s
                    spec:
                      containers:
                        - name: %s
                          image: %s
                %s
                %s
                """.formatted(
                req.deploymentName(),
                req.namespace(),
                req.replicas(),
                req.deploymentName(),
                req.deploymentName(),
                req.deploymentName(),
                req.imageReference(),
                portsBlock,
                serviceBlock
        );
    }
}
