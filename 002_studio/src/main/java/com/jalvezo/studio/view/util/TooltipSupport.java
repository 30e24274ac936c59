/*
 * Builds tooltips with a fixed dark inline style and fixed timing. They can also be tied to an
 * owner node's theme through PopupThemeSupport and installed on that node.
 */
package com.jalvezo.studio.view.util;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

public final class TooltipSupport {

    private TooltipSupport() {
    }

    public static Tooltip create(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.getStyleClass().add("topbar-tooltip");
        tooltip.setStyle(
                """
                -fx-background-color: #122338;
                -fx-text-fill: #edf5ff;
                -fx-font-size: 11.5px;
                -fx-font-weight: 700;
                -fx-padding: 8 12 8 12;
                -fx-background-radius: 0;
                -fx-border-radius: 0;
                -fx-background-insets: 0;
                -fx-border-insets: 0;
                -fx-border-color: #36597f;
                -fx-border-width: 1;
                """);
        // The tooltip appears after 320 ms of hovering, stays up for at most 12 seconds, and hides
        // 180 ms after the pointer leaves.
        tooltip.setShowDelay(Duration.millis(320));
        tooltip.setShowDuration(Duration.seconds(12));
        tooltip.setHideDelay(Duration.millis(180));
        return tooltip;
    }

    public static Tooltip create(String text, Node owner) {
        Tooltip tooltip = create(text);
        PopupThemeSupport.syncTooltip(tooltip, owner);
        return tooltip;
    }

    public static Tooltip install(Node node, String text) {
        // The node acts as the theme owner, so the tooltip follows whatever scene the node is in
        // when it shows.
        Tooltip tooltip = create(text, node);
        Tooltip.install(node, tooltip);
        return tooltip;
    }
}
