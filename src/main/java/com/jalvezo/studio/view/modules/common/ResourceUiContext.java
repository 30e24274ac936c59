/*
 * Holds the callbacks a module gets for showing a command, refreshing its data and moving to
 * another route.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.function.Consumer;

public record ResourceUiContext(Consumer<String> showCommand, Runnable refresh, Consumer<String> navigate) {

    /**
     * For callers without navigation, this supplies a navigate callback that does nothing.
     */
    public ResourceUiContext(Consumer<String> showCommand, Runnable refresh) {
        this(showCommand, refresh, route -> {
        });
    }
}
