/*
 * Shows a blocking information message with a single Close button and returns nothing, so callers
 * cannot tell how it was dismissed.
 */
package com.jalvezo.studio.view.component.dialog;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

public final class NoticeDialog {

	private NoticeDialog() {
	}

	public static void show(final String title, final String message) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle(title);
		dialog.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.OK_DONE));
		// Null is passed as the body because the notice carries only the title and message.
		VBox content = AppDialogSupport.content("fas-info-circle", title, message, null);
		content.setPrefWidth(410);
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(450);
		dialog.getDialogPane().setMinHeight(175);
		AppDialogSupport.prepare(dialog, "jalvezo-notice-dialog");
		dialog.showAndWait();
	}
}
