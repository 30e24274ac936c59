/*
 * Shows a modal form for starting a container from a fixed image and, if the user confirms, turns
 * the entered name and port pair into a ContainerRunRequest. The image field is read-only and
 * filled from the caller, while the name and both ports are free text. A binding on the Run button
 * and a second check in the result converter both enforce the port rule. Cancel or closing the
 * window yields an empty Optional.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.container.api.ContainerRunRequest;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public final class ContainerRunDialog {

	private ContainerRunDialog() {
	}

	/**
	 * Blocks in showAndWait until the dialog closes. A null imageReference leaves the image field
	 * empty, and because that field cannot be edited, Run stays disabled for the whole session.
	 */
	public static Optional<ContainerRunRequest> open(final String imageReference) {
		Dialog<ContainerRunRequest> dialog = new Dialog<>();
		dialog.setTitle("Run Image");

		ButtonType runButtonType = new ButtonType("Run", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(runButtonType, ButtonType.CANCEL);
		AppDialogSupport.prepare(dialog, "jalvezo-run-dialog");

		TextField imageField = new TextField(imageReference == null ? "" : imageReference);
		imageField.setEditable(false);
		imageField.getStyleClass().add("jalvezo-dialog-input");

		TextField containerNameField = new TextField();
		containerNameField.setPromptText("Optional container name");
		containerNameField.getStyleClass().add("jalvezo-dialog-input");

		TextField hostPortField = new TextField();
		hostPortField.setPromptText("Optional host port");
		hostPortField.getStyleClass().add("jalvezo-dialog-input");

		TextField containerPortField = new TextField();
		containerPortField.setPromptText("Optional container port");
		containerPortField.getStyleClass().add("jalvezo-dialog-input");

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(12));
		grid.addRow(0, new Label("Image"), imageField);
		grid.addRow(1, new Label("Name"), containerNameField);
		grid.addRow(2, new Label("Host port"), hostPortField);
		grid.addRow(3, new Label("Container port"), containerPortField);

		VBox body = new VBox(10, grid);
		body.getStyleClass().add("jalvezo-dialog-body");

		dialog.getDialogPane().setContent(AppDialogSupport.content(
				"fas-play",
				"Run Image",
				"Start a new container from this image with an optional name and one port mapping.",
				body));

		// Host and container port must be given together or not at all
		Button runButton = (Button) dialog.getDialogPane().lookupButton(runButtonType);
		// Run is disabled when the image text is empty or exactly one port field is blank. Host
		// "8080" with container "" gives true ^ false, so Run stays off; two filled or two blank
		// fields give false.
		runButton.disableProperty().bind(
				imageField.textProperty().isEmpty()
						.or(Bindings.createBooleanBinding(
								() -> hostPortField.getText().isBlank() ^ containerPortField.getText().isBlank(),
								hostPortField.textProperty(),
								containerPortField.textProperty()
						)));

		dialog.setResultConverter(buttonType -> {
			if (buttonType != runButtonType) {
				return null;
			}
			String hostPort = hostPortField.getText() == null ? "" : hostPortField.getText().trim();
			String containerPort = containerPortField.getText() == null ? "" : containerPortField.getText().trim();
			// Repeats the button rule on the trimmed values so a mismatched pair never produces a
			// request. Returning null makes showAndWait report an empty Optional.
			if (hostPort.isBlank() ^ containerPort.isBlank()) {
				return null;
			}
			// Ports are passed on as trimmed text and are not parsed here. A blank name becomes an
			// empty string.
			return new ContainerRunRequest(
					imageField.getText().trim(),
					containerNameField.getText() == null ? "" : containerNameField.getText().trim(),
					hostPort,
					containerPort
			);
		});

		return dialog.showAndWait();
	}
}
