package com.jalvezo.studio.view.modules.common;

import java.util.function.Consumer;

/**
 * Minimal UI context passed to {@link ResourceModule#columns(ResourceUiContext)}
 * and {@link ResourceModule#headerActions(ResourceUiContext)}.
 *
 * <p>It allows modules to:</p>
 * <ul>
 *   <li>Open the CMD bar with prefilled text (e.g., {@code ":pods"}).</li>
 *   <li>Schedule a table refresh.</li>
 * </ul>
 *
 * @param showCommand function that activates the CMD bar with a default command.
 * @param refresh     runnable that triggers a list refresh.
 */
public record ResourceUiContext(
        Consumer<String> showCommand,
        Runnable refresh
)
{

}
