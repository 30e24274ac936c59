/*
 * Builds tooltips with a fixed look and timing. It can also tie their popup theme to an owner node
 * through PopupThemeSupport before installing them on that node.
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
		// Inline style outranks stylesheet rules, so these colours hold even after the popup theme
		// sheets are added.
		tooltip.setStyle(
			"-fx-background-color: #122338;\n" +
			"-fx-text-fill: #edf5ff;\n" +
			"-fx-font-size: 11.5px;\n" +
			"-fx-font-weight: 700;\n" +
			"-fx-padding: 8 12 8 12;\n" +
			"-fx-background-radius: 0;\n" +
			"-fx-border-radius: 0;\n" +
			"-fx-background-insets: 0;\n" +
			"-fx-border-insets: 0;\n" +
			"-fx-border-color: #36597f;\n" +
			"-fx-border-width: 1;\n"
		);
		tooltip.setShowDelay(Duration.millis(320));
		tooltip.setShowDuration(Duration.seconds(15));
		tooltip.setHideDelay(Duration.millis(250));
		// Prevent the tooltip window from stealing mouse events
		tooltip.setOnShown(e -> {
			// The skin may not exist yet, so it and its node are checked before the node is made
			// mouse transparent.
			if (tooltip.getSkin() != null && tooltip.getSkin().getNode() != null) {
				tooltip.getSkin().getNode().setMouseTransparent(true);
			}
		});
		return tooltip;
	}
	
	public static Tooltip create(String text, Node owner) {
		Tooltip tooltip = create(text);
		PopupThemeSupport.syncTooltip(tooltip, owner);
		return tooltip;
	}
	
	public static Tooltip install(Node node, String text) {
		// The tooltip is themed from the same node it is installed on.
		Tooltip tooltip = create(text, node);
		Tooltip.install(node, tooltip);
		return tooltip;
	}
}
