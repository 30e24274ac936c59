package com.jalvezo.studio.core.setup;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * JavaFX and stand-in helpers for the account, setup and update tests.
 */
public final class AccountFxSupport {

    private AccountFxSupport() {
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    /** The folder where the maker's-server stand-in keeps its files. */
    public static Path serverState() {
        return Path.of(System.getenv().getOrDefault("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "server");
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Waits for a showing window with this title. */
    public static Window window(String title) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Window found = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                    .findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window titled " + title);
    }

    /** Waits until a node of the type that matches shows in the window; call off the FX thread. */
    public static <T extends Node> T find(Window window, Class<T> type, Predicate<T> match) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            T found = onFx(() -> search(window.getScene().getRoot(), type, match));
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing matching in " + window);
    }

    private static <T extends Node> T search(Node node, Class<T> type, Predicate<T> match) {
        if (type.isInstance(node) && match.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                T found = search(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
