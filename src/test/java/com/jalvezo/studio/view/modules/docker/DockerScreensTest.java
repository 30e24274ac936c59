/*
 * Drives the container routes end to end. Each test creates images, containers, volumes, networks,
 * builds or deployments, either through ContainerRuntimeService or through a header or row action.
 * It then reads the result back through a module's fetch or a view's table. Actions are queued
 * with Platform.runLater, so the test thread can find the dialog by window title, fill its text
 * fields and press a button. press then waits until that window closes. Every wait goes through
 * await, which polls every 200 ms for up to 30 seconds until its probe returns non-null.
 */
package com.jalvezo.studio.view.modules.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.container.api.ContainerRunRequest;
import com.jalvezo.studio.core.setup.AccountFxSupport;
import com.jalvezo.studio.docker.DockerService;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.docker.modules.hub.DockerHubSearchRow;
import com.jalvezo.studio.docker.modules.images.DockerImageRow;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.docker.modules.volumes.DockerVolumeRow;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;
import com.jalvezo.studio.view.component.dialog.ContainerRunDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceListView;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.docker.builds.ContainerBuildsResourceModule;
import com.jalvezo.studio.view.modules.docker.builds.ContainerBuildsResourceView;
import com.jalvezo.studio.view.modules.docker.builds.DockerHubResourceModule;
import com.jalvezo.studio.view.modules.docker.builds.DockerHubResourceView;
import com.jalvezo.studio.view.modules.docker.containers.DockerContainersResourceModule;
import com.jalvezo.studio.view.modules.docker.containers.DockerContainersResourceView;
import com.jalvezo.studio.view.modules.docker.images.DockerImagesResourceModule;
import com.jalvezo.studio.view.modules.docker.images.DockerImagesResourceView;
import com.jalvezo.studio.view.modules.docker.networks.DockerNetworksResourceModule;
import com.jalvezo.studio.view.modules.docker.networks.DockerNetworksResourceView;
import com.jalvezo.studio.view.modules.docker.volumes.DockerVolumesResourceModule;
import com.jalvezo.studio.view.modules.docker.volumes.DockerVolumesResourceView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The container routes as RootShell builds them, on the Docker engine stand-in (DOCKER_HOST) and,
 * for the deploy, the Kubernetes stand-in (KUBECONFIG). Row and header actions run as their
 * buttons run them, and the dialogs they open are answered like a user would.
 */
class DockerScreensTest {

    /**
     * One runtime, backed by shell commands, shared by every test and helper here.
     */
    private static final ContainerRuntimeService RUNTIME = new DockerService(new ShellCommandExecutor());
    /**
     * UI context passed to header and row actions; both of its callbacks do nothing.
     */
    private static final ResourceUiContext UI = new ResourceUiContext(command -> { }, () -> { });
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own six
     * hex characters. These keep object names from colliding with other tests and runs.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 6);

    @BeforeAll
    static void startFx() {
        // The toolkit must be running before any dialog is opened or any onFx call is made.
        AccountFxSupport.startFx();
    }

    @Test
    void everyContainerRouteListsTheEngineState(@TempDir Path context) throws Exception {
        String name = "route-" + suffix;
        // pulled asserts a zero exit code, and run's future must also yield 0.
        pulled(imagesModule(), "nginx:latest");
        assertEquals(0, RUNTIME.images().run(new ContainerRunRequest("nginx:latest", name, "", "")).join());
        assertEquals(0, RUNTIME.volumes().create("route-" + suffix).join());
        Files.writeString(context.resolve("Dockerfile"), "FROM nginx:latest\n");
        // The build's result is not checked here; the builds listing below shows whether it
        // produced a row.
        RUNTIME.builds().build(new ContainerBuildRequest("route-" + suffix, context.toString(), null, false)).join();
        // The finally block removes the container, volume and built image even when a listing
        // assertion fails; nginx:latest stays pulled.
        try {
            assertListed(new DockerContainersResourceView(RUNTIME, s -> { }), name);
            // Listing images needs neither a kubectl facade nor context or namespace values, so
            // null and null-returning suppliers are passed.
            assertListed(new DockerImagesResourceView(RUNTIME, null, s -> { }, () -> null, () -> null), "nginx");
            assertListed(new ContainerBuildsResourceView(RUNTIME, s -> { }), "route-" + suffix);
            assertListed(new DockerVolumesResourceView(RUNTIME, s -> { }), "route-" + suffix);
            // The listing must include "bridge", a network the test expects the engine to have
            // without creating it.
            assertListed(new DockerNetworksResourceView(RUNTIME, s -> { }), "bridge");
            assertListed(new DockerHubResourceView(RUNTIME, s -> { }), "nginx");
        } finally {
            RUNTIME.containers().remove(name).join();
            RUNTIME.volumes().remove("route-" + suffix).join();
            RUNTIME.images().remove("route-" + suffix).join();
        }
    }

    @Test
    void pullsAnImageShowsItsHistoryAndRemovesIt() throws Exception {
        DockerImagesResourceModule images = imagesModule();
        String reference = "pulled-" + suffix + ":1.0";
        header(images, "Pull Image");
        // The predicate accepts any field, so the first TextField in the dialog takes the
        // reference.
        fill("Pull Image", f -> true, reference);
        press("Pull Image", "Continue");
        // find returns null until fetch lists the pulled reference, which keeps await polling.
        DockerImageRow row = await(() -> find(images, r -> r.reference().equals(reference)));
        // A freshly pulled image with no containers is expected to show "0 containers".
        assertEquals("0 containers", row.usedBy());

        assertTrue(tab(images, row, "history").contains("pulled " + reference));
        assertTrue(tab(images, row, "inspect").contains("\"RepoTags\""));

        act(images, "remove", row);
        press("Remove Image", "Confirm");
        // Absence is mapped to true and presence to null, so await keeps polling until the image
        // is gone.
        await(() -> find(images, r -> r.reference().equals(reference)) == null ? true : null);
    }

    @Test
    void runsAContainerFromAnImageAndRefusesAnEmptyImage() throws Exception {
        // The dialog is opened with an empty image on the JavaFX thread. Its Run button must then
        // be disabled, and Cancel closes it.
        Platform.runLater(() -> ContainerRunDialog.open(""));
        Button refused = button("Run Image", "Run");
        assertTrue(AccountFxSupport.onFx(refused::isDisabled));
        press("Run Image", "Cancel");

        DockerImageRow image = pulled(imagesModule(), "runnable-" + suffix + ":2");
        act(imagesModule(), "runImage", image);
        // The host port comes from the suffix hash. Its low 13 bits (0 to 8191) are added to
        // 20000, so a masked value of 100 gives port 20100, and different runs tend to use
        // different ports.
        fill("Run Image", f -> "Optional host port (e.g. 8080)".equals(f.getPromptText()), String.valueOf(20000 + (suffix.hashCode() & 0x1fff)));
        Button run = button("Run Image", "Run");
        // With only a host port filled in, Run must stay disabled; the container port is filled
        // next.
        assertTrue(AccountFxSupport.onFx(run::isDisabled));
        fill("Run Image", f -> "Optional container port (e.g. 80)".equals(f.getPromptText()), "80");
        fill("Run Image", f -> "Optional container name".equals(f.getPromptText()), "run-" + suffix);
        press("Run Image", "Run");

        DockerContainerRow row = await(() -> find(new DockerContainersResourceModule(RUNTIME, s -> { }),
                r -> r.name().equals("run-" + suffix) && r.state().equals("running")));
        // The container port 80 must appear as the target of a published mapping.
        assertTrue(row.portsProperty().get().endsWith("->80/tcp"));
        assertEquals("1 container", find(imagesModule(), r -> r.reference().equals(image.reference())).usedBy());
        // A container of the repository's latest tag does not use its other tags.
        DockerImageRow latest = pulled(imagesModule(), "runnable-" + suffix + ":latest");
        assertEquals(0, RUNTIME.images().run(new ContainerRunRequest(latest.reference(), "latest-" + suffix, "", "")).join());
        assertEquals("1 container", find(imagesModule(), r -> r.reference().equals(image.reference())).usedBy());
        // Containers are removed before their images, and the first run container is looked up by
        // id from its row.
        RUNTIME.containers().remove("latest-" + suffix).join();
        RUNTIME.images().remove(latest.reference()).join();
        RUNTIME.containers().remove(row.id()).join();
        RUNTIME.images().remove(image.reference()).join();
    }

    @Test
    void stopsStartsPausesAndRemovesAContainerAndShowsItsLogsAndPorts() throws Exception {
        String name = "life-" + suffix;
        DockerImageRow image = pulled(imagesModule(), "lifecycle-" + suffix + ":1");
        assertEquals(0, RUNTIME.images().run(new ContainerRunRequest(
                image.reference(), name, "", "")).join());
        DockerContainersResourceModule containers = new DockerContainersResourceModule(RUNTIME, s -> { });
        // The container is awaited until its state reads "running" before any tab is read.
        DockerContainerRow row = await(() -> find(containers, r -> r.name().equals(name) && r.state().equals("running")));
        String logs = tab(containers, row, "logs");
        assertTrue(logs.contains("started " + image.reference()), logs);
        assertTrue(tab(containers, row, "inspect").contains("\"Name\" : \"/" + name + "\""));
        // The ports tab must show exactly this text for a container run with these request values.
        assertEquals("No published or exposed ports.", tab(containers, row, "ports"));
        assertTrue(tab(containers, row, "metrics").contains("CPU: 0.00%"));

        // Stop opens a confirmation dialog; press confirms it and waits for the dialog to close
        // before the state is polled.
        act(containers, "stop", row);
        press("Stop Container", "Confirm");
        DockerContainerRow stopped = await(() -> find(containers, r -> r.name().equals(name) && r.state().equals("exited")));
        // Start opens no dialog, so only the state change is awaited.
        act(containers, "start", stopped);
        DockerContainerRow started = await(() -> find(containers, r -> r.name().equals(name) && r.state().equals("running")));
        // Pause is triggered through the icon button rendered in the Actions column rather than
        // through the module method.
        rowButton(new DockerContainersResourceView(RUNTIME, s -> { }), name, "Pause");
        DockerContainerRow paused = await(() -> find(containers, r -> r.name().equals(name) && r.state().equals("paused")));
        act(containers, "resume", paused);
        await(() -> find(containers, r -> r.name().equals(name) && r.state().equals("running")));
        // act selects the method by the row's runtime class. The "started" row still names the
        // same container even after pause and resume.
        act(containers, "remove", started);
        press("Remove Container", "Confirm");
        await(() -> find(containers, r -> r.name().equals(name)) == null ? true : null);
        RUNTIME.images().remove(image.reference()).join();
    }

    @Test
    void deploysAnImageToTheCluster() throws Exception {
        // The helper runs kubectl without a --context flag, so the context is whatever the current
        // kubeconfig selects.
        String context = kubectl("config", "current-context").trim();
        // The namespace supplier returns "All namespaces", and the test expects the deployment and
        // service in "default".
        DockerImagesResourceModule images = new DockerImagesResourceModule(RUNTIME, new KubectlFacade(new ShellCommandExecutor()),
                s -> { }, () -> context, () -> "All namespaces");
        DockerImageRow image = pulled(images, "team/deploy_" + suffix + ":3");
        act(images, "deployImage", image);
        // The dialog is expected to prefill the app name from "team/deploy_<suffix>:3" as
        // "deploy-<suffix>". The repository path and tag are dropped, and the underscore becomes a
        // hyphen.
        TextField name = AccountFxSupport.find(AccountFxSupport.window("Deploy Image"), TextField.class,
                f -> "app-name".equals(f.getPromptText()));
        assertEquals("deploy-" + suffix, AccountFxSupport.onFx(name::getText));
        fill("Deploy Image", f -> "Optional container port".equals(f.getPromptText()), "8080");
        press("Deploy Image", "Deploy");
        String deployment = "deploy-" + suffix;
        try {
            // Until the deployment exists, the local kubectl discards stderr and prints nothing.
            // emptyToNull turns that into null, so await keeps polling.
            assertEquals(image.reference(), await(() -> emptyToNull(kubectl("get", "deployment", deployment, "-n", "default",
                    "-o", "jsonpath={.spec.template.spec.containers[0].image}"))));
            // The service port must match the container port typed into the dialog.
            assertEquals("8080", kubectl("get", "service", deployment, "-n", "default", "-o", "jsonpath={.spec.ports[0].port}"));
        } finally {
            // The deployment, the service and the pulled image are removed even when an assertion
            // fails.
            kubectl("delete", "deployment,service", deployment, "-n", "default");
            RUNTIME.images().remove(image.reference()).join();
        }
    }

    @Test
    void buildsAnImageFromADockerfile(@TempDir Path context) throws Exception {
        // The image is built from scratch and holds only the five-byte app.txt, which is why its
        // size is expected as "5B" below.
        Files.writeString(context.resolve("Dockerfile"), "FROM scratch\nCOPY app.txt /app/\nCMD [\"/app/run\"]\n");
        Files.writeString(context.resolve("app.txt"), "hello");
        ContainerBuildsResourceModule builds = new ContainerBuildsResourceModule(RUNTIME, s -> { });
        String tag = "built-" + suffix + ":1";
        header(builds, "New Build");
        fill("Build Image", f -> "example/app:latest".equals(f.getPromptText()), tag);
        fill("Build Image", f -> "/path/to/project".equals(f.getPromptText()), context.toString());
        press("Build Image", "Build");
        // Polls until the build leaves "Running", then requires "Succeeded" instead of waiting on
        // that status directly, so a failed build ends the wait.
        ContainerBuildRow row = await(() -> find(builds, r -> r.tag().equals(tag) && !"Running".equals(r.statusProperty().get())));
        assertEquals("Succeeded", row.statusProperty().get());
        assertTrue(tab(builds, row, "logs").contains("Successfully tagged " + tag));
        // Looked up without await because a finished build is expected to have tagged the image
        // already.
        DockerImageRow image = find(imagesModule(), r -> r.reference().equals(tag));
        assertEquals("5B", image.sizeProperty().get());
        assertTrue(tab(imagesModule(), image, "history").contains("COPY app.txt /app/"));
        RUNTIME.images().remove(tag).join();
    }

    @Test
    void createsInspectsAndRemovesAVolumeAndANetwork() throws Exception {
        DockerVolumesResourceModule volumes = new DockerVolumesResourceModule(RUNTIME, s -> { });
        header(volumes, "Create Volume");
        // The first TextField in the dialog takes the volume name.
        fill("Create Volume", f -> true, "vol-" + suffix);
        press("Create Volume", "Continue");
        DockerVolumeRow volume = await(() -> find(volumes, r -> r.name().equals("vol-" + suffix)));
        assertTrue(tab(volumes, volume, "inspect").contains("\"Mountpoint\""));
        // A new volume has no containers, so the attached tab must show this exact message.
        assertEquals("No containers currently mount this volume.", tab(volumes, volume, "attached"));
        act(volumes, "remove", volume);
        press("Remove Volume", "Confirm");
        await(() -> find(volumes, r -> r.name().equals("vol-" + suffix)) == null ? true : null);

        DockerNetworksResourceModule networks = new DockerNetworksResourceModule(RUNTIME, s -> { });
        header(networks, "Create Network");
        fill("Create Network", f -> true, "net-" + suffix);
        press("Create Network", "Continue");
        DockerNetworkRow network = await(() -> find(networks, r -> r.name().equals("net-" + suffix)));
        // A network created with only a name is expected to use the bridge driver.
        assertEquals("bridge", network.driverProperty().get());
        assertTrue(tab(networks, network, "inspect").contains("\"Subnet\""));
        act(networks, "remove", network);
        press("Remove Network", "Confirm");
        await(() -> find(networks, r -> r.name().equals("net-" + suffix)) == null ? true : null);
    }

    @Test
    void logsInToTheRegistryAndSearchesTheHub() throws Exception {
        // An image named like the search term is pulled and removed again before the search is
        // run.
        RUNTIME.images().remove(pulled(imagesModule(), "hubsearch-" + suffix + ":1").reference()).join();
        DockerHubResourceModule hub = new DockerHubResourceModule(RUNTIME, s -> { });
        header(hub, "Search");
        fill("Docker Hub Search", f -> true, "hubsearch-" + suffix);
        press("Docker Hub Search", "Continue");
        DockerHubSearchRow found = await(() -> find(hub, r -> r.name().equals("hubsearch-" + suffix)));
        assertEquals("Yes", found.officialProperty().get());

        String user = "user-" + suffix;
        header(hub, "Login");
        // The Login button is taken before filling, so its disabled state can be checked with only
        // a username entered.
        Button login = button("Registry Login", "Login");
        fill("Registry Login", f -> "Username".equals(f.getPromptText()), user);
        assertTrue(AccountFxSupport.onFx(login::isDisabled));
        fill("Registry Login", f -> f instanceof PasswordField, "secret");
        press("Registry Login", "Login");
        // The registry config is read from DOCKER_CONFIG when that variable is set, else from
        // ~/.docker. The credential is expected there as Base64 of "user:secret".
        Path config = Path.of(System.getenv().getOrDefault("DOCKER_CONFIG", System.getProperty("user.home") + "/.docker"),
                "config.json");
        String auth = java.util.Base64.getEncoder().encodeToString((user + ":secret").getBytes());
        // Polls until the file exists and contains the encoded credential.
        await(() -> Files.exists(config) && Files.readString(config).contains(auth) ? true : null);
    }

    // ---- helpers ------------------------------------------------------------------------

    /** Shows the route's view as RootShell does and waits for a row that names the text. */
    private static void assertListed(ResourceListView<?> view, String text) throws Exception {
        // The view is placed in a scene and styled before refresh. Its table is then found by the
        // .table-view style class.
        TableView<?> table = AccountFxSupport.onFx(() -> {
            new Scene(view, 1200, 700).getRoot().applyCss();
            view.refresh();
            return (TableView<?>) view.lookup(".table-view");
        });
        // A row matches when any public no-argument method whose name ends in "Property" returns a
        // value whose string form starts with text. "nginx" therefore matches "nginx:latest". A
        // method that fails to invoke counts as no match.
        await(() -> AccountFxSupport.onFx(() -> table.getItems().stream().anyMatch(row -> Stream.of(row.getClass().getMethods())
                .filter(m -> m.getName().endsWith("Property") && m.getParameterCount() == 0)
                .anyMatch(m -> {
                    try {
                        return String.valueOf(((javafx.beans.value.ObservableValue<?>) m.invoke(row)).getValue()).startsWith(text);
                    } catch (ReflectiveOperationException e) {
                        return false;
                    }
                })) ? true : null));
    }

    /** Shows the route's view and fires the icon button that the Actions column draws for the named container. */
    private static void rowButton(ResourceListView<DockerContainerRow> view, String name, String tooltip) throws Exception {
        AccountFxSupport.onFx(() -> {
            // The scene gives the view a size so its table can lay out cells when refresh loads
            // the rows.
            new Scene(view, 1600, 1000);
            view.refresh();
            return null;
        });
        Button button = await(() -> AccountFxSupport.onFx(() -> {
            // Cells, and the icon buttons inside them, only exist after CSS and layout, so both
            // are redone on every poll.
            view.applyCss();
            view.layout();
            // A button qualifies when its grandparent is a TableCell whose row item is the
            // container with this name and its tooltip text equals the requested action, for
            // example "Pause".
            return view.lookupAll(".action-icon-btn").stream()
                    .filter(b -> b.getParent() != null && b.getParent().getParent() instanceof TableCell<?, ?> cell
                            && cell.getTableRow().getItem() instanceof DockerContainerRow row && row.name().equals(name))
                    .map(Button.class::cast)
                    .filter(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()))
                    .findFirst().orElse(null);
        }));
        // The fire is queued and not awaited; the caller waits on the resulting container state.
        Platform.runLater(button::fire);
    }

    private static DockerImagesResourceModule imagesModule() {
        // No kubectl facade and null-returning suppliers, which is enough for listing, details,
        // run and remove. The deploy test builds its own module.
        return new DockerImagesResourceModule(RUNTIME, null, s -> { }, () -> null, () -> null);
    }

    private static DockerImageRow pulled(DockerImagesResourceModule images, String reference) throws Exception {
        // The pull must exit with 0. The row is looked up once, so it is null if fetch does not
        // list it yet.
        assertEquals(0, RUNTIME.images().pull(reference).join());
        return find(images, r -> r.reference().equals(reference));
    }

    private static <T> T find(ResourceModule<T> module, Predicate<T> match) {
        // fetch is joined on the calling thread. null means no match, which await treats as "not
        // yet".
        return module.fetch().join().stream().filter(match).findFirst().orElse(null);
    }

    /** Opens the row's details, shows the tab and returns its text once its loader is done. */
    private static <T> String tab(ResourceModule<T> module, T row, String tab) throws Exception {
        // The pane node is taken before the selection is applied, and is then polled for the tab's
        // text.
        AbstractDetailsPane pane = (AbstractDetailsPane) module.detailsPane().orElseThrow().node();
        AccountFxSupport.onFx(() -> {
            module.detailsPane().orElseThrow().onSelected(row);
            pane.activateTab(tab);
            return null;
        });
        return await(() -> {
            String text = AccountFxSupport.onFx(() -> shown(pane));
            // Blank text, or placeholder text starting with "Open the " or "Loading ", yields null
            // so await keeps polling. Loaded text is returned stripped.
            return text.isBlank() || text.startsWith("Open the ") || text.startsWith("Loading ") ? null : text.strip();
        });
    }

    private static String shown(Node node) {
        // Hidden nodes contribute nothing, so only what is visible is collected.
        if (!node.isVisible()) {
            return "";
        }
        if (node instanceof TextArea area) {
            return area.getText();
        }
        if (node instanceof ScrollPane scroll) {
            return shown(scroll.getContent());
        }
        // An exact class match: a subclass of Text is not read and, having no children, adds
        // nothing.
        if (node.getClass() == Text.class) {
            return ((Text) node).getText();
        }
        StringBuilder all = new StringBuilder();
        if (node instanceof Parent parent) {
            // Children's text is concatenated in order with no separator.
            parent.getChildrenUnmodifiable().forEach(child -> all.append(shown(child)));
        }
        return all.toString();
    }

    private static void header(ResourceModule<?> module, String text) {
        // The header action is found by its button text, and orElseThrow fails if none matches.
        // The handler runs on the JavaFX thread with a null event and is not awaited, so the
        // dialog it opens can be found afterwards.
        ActionSpec action = module.headerActions(UI).stream().filter(a -> a.text().equals(text)).findFirst().orElseThrow();
        Platform.runLater(() -> action.onClick().handle(null));
    }

    /** Runs a row action as its button does; a dialog it opens is answered from the test thread. */
    private static void act(Object module, String action, Object row) throws Exception {
        // getDeclaredMethod searches only the module's own class, with parameters
        // ResourceUiContext and the row's exact runtime class. The call is queued, so a dialog it
        // opens does not block the test thread. A reflection failure is thrown on the JavaFX
        // thread, not in the test.
        Method method = module.getClass().getDeclaredMethod(action, ResourceUiContext.class, row.getClass());
        method.setAccessible(true);
        Platform.runLater(() -> {
            try {
                method.invoke(module, UI, row);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void fill(String window, Predicate<TextField> field, String text) throws Exception {
        // Waits for the window with this title, then takes the first TextField that matches the
        // predicate.
        TextField found = AccountFxSupport.find(AccountFxSupport.window(window), TextField.class, field);
        AccountFxSupport.onFx(() -> {
            found.setText(text);
            return null;
        });
    }

    private static Button button(String window, String text) throws Exception {
        return AccountFxSupport.find(AccountFxSupport.window(window), Button.class, b -> text.equals(b.getText()));
    }

    private static void press(String window, String text) throws Exception {
        // The window is captured before the fire, so the close check tracks this dialog and not
        // one opened afterwards.
        Window shown = AccountFxSupport.window(window);
        Button found = button(window, text);
        Platform.runLater(found::fire);
        await(() -> AccountFxSupport.onFx(() -> shown.isShowing() ? null : true));
    }

    private static <T> T await(Callable<T> probe) throws Exception {
        // A null probe result means "not yet". Any exception thrown by the probe ends the wait at
        // once.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Timed out waiting");
    }

    private static String emptyToNull(String text) {
        // null and blank text both become null, the value await treats as "not yet".
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Unlike KubeRouteSupport.kubectl, this runs without --context, discards stderr and ignores
     * the exit code. A failed command therefore returns whatever it printed to stdout, often
     * nothing. Output is decoded with the platform's default charset.
     */
    private static String kubectl(String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("kubectl"));
        command.addAll(java.util.List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
