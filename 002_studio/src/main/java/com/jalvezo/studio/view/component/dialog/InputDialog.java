/*
 * Shows a single-line text prompt and passes the entered text to a callback instead of returning
 * it. The five-argument open builds the dialog, and the three-argument open delegates to it with
 * empty initial and prompt text. The consumer runs only after Continue is pressed.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public final class InputDialog {

	private InputDialog() {
	}

	public static void open(
			final String title,
			final String message,
			final Consumer<String> consumer
	) {
		open(title, message, "", "", consumer);
	}

	public static void open(
			final String title,
			final String message,
			final String initialText,
			final String promptText,
			final Consumer<String> consumer
	) {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle(title);

		ButtonType okayButton = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(okayButton, cancelButton);

		TextField textField = new TextField(initialText == null ? "" : initialText);
		textField.setPromptText(promptText == null ? "" : promptText);
		textField.getStyleClass().add("jalvezo-dialog-input");

		VBox body = new VBox(10, textField);
		body.getStyleClass().add("jalvezo-dialog-body");

		VBox content = AppDialogSupport.content("fas-keyboard", title, message, body);
		content.setPrefWidth(420);
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(460);
		dialog.getDialogPane().setMinHeight(205);

		AppDialogSupport.prepare(dialog, "jalvezo-input-dialog");

		Button okButton = (Button) dialog.getDialogPane().lookupButton(okayButton);
		// Continue stays disabled while the field is empty. Whitespace alone counts as input and
		// is passed on untrimmed.
		okButton.disableProperty().bind(textField.textProperty().isEmpty());

		dialog.setResultConverter(buttonType -> buttonType == okayButton ? textField.getText() : null);
		// Blocks until the dialog closes. Cancel or closing the window converts to null and gives
		// an empty Optional, so the consumer is not called.
		dialog.showAndWait().ifPresent(consumer);
	}
}
