/*
 * Prompts for one line of text and passes it to a callback only when the user confirms; cancelling
 * calls nothing. The short open overload delegates with an empty initial value and an empty
 * prompt. Because showAndWait blocks, onOk runs on the calling thread before open returns.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.Optional;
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

	public static void open(String title, String message, Consumer<String> onOk) {
		open(title, message, "", "", onOk);
	}

	public static void open(String title, String message, String initialValue, String promptText, Consumer<String> onOk) {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle(title);
		var submitType = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
		var cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(submitType, cancelType);

		TextField field = new TextField(initialValue == null ? "" : initialValue);
		field.setPromptText(promptText == null ? "" : promptText);
		field.getStyleClass().add("jalvezo-dialog-input");
		VBox body = new VBox(10, field);
		body.getStyleClass().add("jalvezo-dialog-body");
		VBox content = AppDialogSupport.content("fas-keyboard", title, message, body);
		content.setPrefWidth(ResponsiveSizing.width(420, 300, 420));
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(460, 320, 460));
		dialog.getDialogPane().setMinHeight(205);
		AppDialogSupport.prepare(dialog, "jalvezo-input-dialog");

		Button submitButton = (Button) dialog.getDialogPane().lookupButton(submitType);
		// Continue stays disabled while the field is empty, so onOk never gets an empty string.
		// Text of only spaces still passes, untrimmed.
		submitButton.disableProperty().bind(field.textProperty().isEmpty());

		// Only the Continue button yields text; any other way of closing gives null, and therefore
		// an empty Optional.
		dialog.setResultConverter(button -> button == submitType ? field.getText() : null);
		Optional<String> result = dialog.showAndWait();
		result.ifPresent(onOk);
	}
}
