/*
 * Sizes stages and dialogs to fit the primary screen's visual bounds. Each requested size is first
 * capped at a fraction of the screen and then clamped.
 */
package com.jalvezo.studio.view.util;

import javafx.geometry.Rectangle2D;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class ResponsiveSizing {
	
	private ResponsiveSizing() {
	}
	
	public static Rectangle2D visualBounds() {
		return Screen.getPrimary().getVisualBounds();
	}
	
	public static double width(double preferred, double min, double max) {
		Rectangle2D bounds = visualBounds();
		// Example: on a screen 1000 wide, preferred 1200, min 400 and max 1200 give clamp(940,
		// 400, 960) = 940.
		return clamp(Math.min(preferred, bounds.getWidth() * 0.94),
		             Math.min(min, bounds.getWidth() * 0.86),
		             Math.min(max, bounds.getWidth() * 0.96));
	}
	
	public static double height(double preferred, double min, double max) {
		Rectangle2D bounds = visualBounds();
		return clamp(Math.min(preferred, bounds.getHeight() * 0.90),
		             Math.min(min, bounds.getHeight() * 0.78),
		             Math.min(max, bounds.getHeight() * 0.94));
	}
	
	public static void configureStage(Stage stage, double preferredWidth, double preferredHeight, double minWidth,
	                                  double minHeight) {
		// Passing the preferred size as the max means the stage never opens larger than requested.
		double width = width(preferredWidth, minWidth, preferredWidth);
		double height = height(preferredHeight, minHeight, preferredHeight);
		stage.setResizable(true);
		stage.setWidth(width);
		stage.setHeight(height);
		stage.setMinWidth(Math.min(minWidth, width));
		stage.setMinHeight(Math.min(minHeight, height));
	}
	
	public static void configureDialog(Dialog<?> dialog, double preferredWidth, double minHeight) {
		dialog.setResizable(true);
		DialogPane pane = dialog.getDialogPane();
		double width = width(preferredWidth, 340, preferredWidth);
		pane.setPrefWidth(width);
		// The computed height only feeds the minimum. With minHeight 600 on a screen 800 high,
		// height(600, 160, 600) is 600, so the minimum is 600.
		pane.setMinHeight(Math.min(minHeight, height(minHeight, 160, minHeight)));
	}
	
	public static double clamp(double value, double min, double max) {
		// When min exceeds max, min wins because Math.max is applied last.
		return Math.max(min, Math.min(max, value));
	}
}
