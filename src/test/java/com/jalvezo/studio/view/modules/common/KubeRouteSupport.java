/*
 * Shared helpers for route tests that drive JavaFX views against a cluster reached through kubectl
 * context "stub-cluster". startFx must run before anything else, because onFx hands work to the
 * JavaFX thread and then blocks for up to 30 seconds for the result. waitUntil and waitOnFx poll
 * every 100 ms for up to 20 seconds. kubectl runs the CLI with the fixed context and throws on a
 * nonzero exit. rows reads a ResourceListView's private table by reflection and polls until it
 * holds enough items.
 */
package com.jalvezo.studio.view.modules.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What the route tests that run against the Kubernetes API stand-in (KUBECONFIG from stubs/start,
 * context stub-cluster) share: the JavaFX toolkit, kubectl, and the table of a route view.
 */
public final class KubeRouteSupport {

    /**
     * Context passed to every kubectl call made here and returned by context(), so views and CLI
     * calls hit the same cluster.
     */
    public static final String CONTEXT = "stub-cluster";
    /**
     * Log sink for the views that drops every line.
     */
    public static final Consumer<String> LOG = line -> { };

    private KubeRouteSupport() {
    }

    /** A Deployment "web" of nginx:1.25 pods labelled app=web. */
    public static String webDeployment(int replicas) {
        // The text block's common indentation is stripped and %d takes the replica count, so
        // webDeployment(3) yields a manifest with "replicas: 3".
        return """
                apiVersion: apps/v1
                kind: Deployment
                metadata: {name: web, labels: {app: web}}
                spec:
                  replicas: %d
                  selector: {matchLabels: {app: web}}
                  template:
                    metadata: {labels: {app: web}}
                    spec: {containers: [{name: nginx, image: "nginx:1.25"}]}
                """.formatted(replicas);
    }

    public static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, which
        // happens for every test class after the first in the same JVM.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // With implicit exit on, closing the last window would shut the toolkit down, and later
        // runLater work from other tests would never run.
        Platform.setImplicitExit(false);
    }

    public static KubectlFacade facade() {
        return new KubectlFacade(new ShellCommandExecutor());
    }

    public static Supplier<String> context() {
        return () -> CONTEXT;
    }

    /**
     * The future completes with the work's value or its throwable. get rethrows a failure wrapped
     * in ExecutionException and throws TimeoutException after 30 seconds. Calling this from the
     * JavaFX thread would block the thread that has to run the work.
     */
    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs kubectl against the stand-in; a failing command fails the test. */
    public static String kubectl(String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("kubectl", "--context", CONTEXT));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so one read drains both streams and kubectl's error
        // message ends up in the exception text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (stdin != null) {
            process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // stdin is closed even when nothing was written, so a command reading "-f -" sees end of
        // input instead of waiting.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so a full pipe cannot stall the process while this
        // thread waits for it to exit.
        process.getInputStream().transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + text);
        }
        return text;
    }

    /** Creates a fresh namespace and applies the manifest into it. */
    public static void applyInto(String namespace, String yaml) throws Exception {
        // Any namespace left from an earlier run is deleted without waiting for termination. The
        // namespace is then applied from JSON on stdin. A null manifest leaves it empty.
        kubectl(null, "delete", "namespace", namespace, "--ignore-not-found", "--wait=false");
        kubectl("{\"apiVersion\":\"v1\",\"kind\":\"Namespace\",\"metadata\":{\"name\":\"" + namespace + "\"}}",
                "apply", "-f", "-");
        if (yaml != null) {
            kubectl(yaml, "apply", "-n", namespace, "-f", "-");
        }
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once.
     * Otherwise an AssertionError naming `what` is thrown once more than 20 seconds have passed.
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void waitOnFx(String what, Callable<Boolean> condition) throws Exception {
        // BooleanSupplier cannot throw checked exceptions, so an onFx failure or timeout is
        // rethrown unchecked and ends the wait at once instead of being retried.
        waitUntil(what, () -> {
            try {
                return onFx(condition);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits for a showing window with this title. */
    public static Window window(String title) throws Exception {
        // The one-element array lets the lambda hand the matching window back out of the wait.
        Window[] found = new Window[1];
        waitOnFx("window " + title, () -> {
            // Only a Stage that is showing and whose title equals the argument exactly is taken.
            found[0] = Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                    .findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Walks up from the runtime class until a class declares the named field. If none does,
        // type reaches null and the next lookup throws NullPointerException.
        while (java.util.Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Builds a route view on the JavaFX thread, refreshes it as the shell does, and returns its rows. */
    public static <T> List<T> rows(Callable<? extends ResourceListView<T>> create, int atLeast) throws Exception {
        // refresh runs on the JavaFX thread right after the view is created, before any polling
        // starts.
        ResourceListView<T> view = onFx(() -> {
            ResourceListView<T> created = create.call();
            created.refresh();
            return created;
        });
        return rows(view, atLeast);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> rows(ResourceListView<T> view, int atLeast) throws Exception {
        // The lookup goes on ResourceListView itself, since the private "table" field is declared
        // there and not on the subclass being tested.
        var field = ResourceListView.class.getDeclaredField("table");
        field.setAccessible(true);
        TableView<T> table = (TableView<T>) field.get(view);
        // Polls a copy of the items, taken on the JavaFX thread, every 100 ms for up to 20
        // seconds. The last copy is returned even if it has fewer than atLeast rows, so a caller's
        // own lookup fails instead of this method. With atLeast 0 the first copy is returned.
        long end = System.currentTimeMillis() + 20_000;
        List<T> items = List.of();
        while (System.currentTimeMillis() < end) {
            items = onFx(() -> List.copyOf(table.getItems()));
            if (items.size() >= atLeast) {
                break;
            }
            Thread.sleep(100);
        }
        return items;
    }
}
