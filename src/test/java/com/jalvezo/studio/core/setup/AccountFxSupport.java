package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;

/**
 * What the account, setup and update tests share: the JavaFX toolkit and the stand-ins' state.
 */
public final class AccountFxSupport {

    private AccountFxSupport() {
    }

    public static void startFx() {
        KubeRouteSupport.startFx();
    }

    /** The folder where the maker's-server stand-in keeps its files. */
    public static Path serverState() {
        return Path.of(System.getenv().getOrDefault("JALVEZO_STUBS_STATE", "/tmp/jalvezo-stubs"), "server");
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        return KubeRouteSupport.onFx(work);
    }

    /** Waits for a showing window with this title. */
    public static Window window(String title) throws Exception {
        return KubeRouteSupport.window(title);
    }

    /** Waits until a node of the type that matches shows in the window; call off the FX thread. */
    public static <T extends Node> T find(Window window, Class<T> type, Predicate<T> match) throws Exception {
        Object[] found = new Object[1];
        KubeRouteSupport.waitOnFx("a matching " + type.getSimpleName() + " in " + window,
                () -> (found[0] = search(window.getScene().getRoot(), type, match)) != null);
        return type.cast(found[0]);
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
