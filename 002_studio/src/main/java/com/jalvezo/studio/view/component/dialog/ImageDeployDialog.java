/*
 * Collects the settings for creating a Kubernetes Deployment from a fixed image and returns them
 * as a Request once the user confirms. The deployment name is pre-filled from the image reference
 * by suggestDeploymentName, and the namespace comes from the caller or falls back to "default". A
 * binding keeps Deploy disabled until name and namespace are non-empty, replicas parse as an int,
 * and the port is blank or an int. The result converter then normalises name and namespace through
 * the sanitize helpers before building the Request.
 */
package com.jalvezo.studio.view.component.dialog;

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

public final class ImageDeployDialog {

	private ImageDeployDialog() {
	}

	public static Optional<Request> open(final String imageReference, final String initialNamespace) {
		Dialog<Request> dialog = new Dialog<>();
		dialog.setTitle("Deploy Image");

		ButtonType deployButtonType = new ButtonType("Deploy", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(deployButtonType, ButtonType.CANCEL);
		AppDialogSupport.prepare(dialog, "jalvezo-deploy-dialog");

		TextField imageField = new TextField(imageReference == null ? "" : imageReference);
		imageField.setEditable(false);
		imageField.getStyleClass().add("jalvezo-dialog-input");

		TextField deploymentField = new TextField(suggestDeploymentName(imageReference));
		deploymentField.setPromptText("app-name");
		deploymentField.getStyleClass().add("jalvezo-dialog-input");

		TextField namespaceField = new TextField(initialNamespace == null || initialNamespace.isBlank() ? "default" : initialNamespace);
		namespaceField.setPromptText("default");
		namespaceField.getStyleClass().add("jalvezo-dialog-input");

		TextField replicasField = new TextField("1");
		replicasField.setPromptText("1");
		replicasField.getStyleClass().add("jalvezo-dialog-input");

		TextField containerPortField = new TextField();
		containerPortField.setPromptText("Optional container port");
		containerPortField.getStyleClass().add("jalvezo-dialog-input");

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(12));
		grid.addRow(0, new Label("Image"), imageField);
		grid.addRow(1, new Label("Deployment"), deploymentField);
		grid.addRow(2, new Label("Namespace"), namespaceField);
		grid.addRow(3, new Label("Replicas"), replicasField);
		grid.addRow(4, new Label("Container port"), containerPortField);

		VBox body = new VBox(10, grid);
		body.getStyleClass().add("jalvezo-dialog-body");

		dialog.getDialogPane().setContent(AppDialogSupport.content(
				"fas-rocket",
				"Deploy Image To Kubernetes",
				"Create a Deployment from this image in the active cluster context. If a container port is provided, JalveZo will also create a ClusterIP Service.",
				body));

		Button deployButton = (Button) dialog.getDialogPane().lookupButton(deployButtonType);
		// isEmpty checks the raw text, so a whitespace-only name or namespace still enables the
		// button. The sanitizers later map such values to "app" or "default".
		deployButton.disableProperty().bind(
				deploymentField.textProperty().isEmpty()
						.or(namespaceField.textProperty().isEmpty())
						.or(Bindings.createBooleanBinding(
								() -> !isInteger(replicasField.getText()) || !isOptionalInteger(containerPortField.getText()),
								replicasField.textProperty(),
								containerPortField.textProperty()
						)));

		dialog.setResultConverter(buttonType -> {
			if (buttonType != deployButtonType) {
				return null;
			}
			return new Request(
					sanitizeName(deploymentField.getText()),
					sanitizeNamespace(namespaceField.getText()),
					imageField.getText().trim(),
					Integer.parseInt(replicasField.getText().trim()),
					containerPortField.getText() == null ? "" : containerPortField.getText().trim()
			);
		});

		return dialog.showAndWait();
	}

	/**
	 * True only for non-blank text that Integer.parseInt accepts after trimming. "3 " passes,
	 * while "3.5" and "99999999999" (beyond int range) fail.
	 */
	private static boolean isInteger(final String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	private static boolean isOptionalInteger(final String value) {
		return value == null || value.isBlank() || isInteger(value);
	}

	/**
	 * Takes the segment after the last slash and cuts it at the first colon.
	 * "registry.io/team/my_app:1.2" becomes "my_app:1.2", then "my_app", then "my-app" after
	 * sanitizeName. With a trailing slash, as in "foo/", the whole string is kept and sanitizes to
	 * "foo".
	 */
	private static String suggestDeploymentName(final String imageReference) {
		if (imageReference == null || imageReference.isBlank()) {
			return "app";
		}
		String value = imageReference;
		int slash = value.lastIndexOf('/');
		if (slash >= 0 && slash + 1 < value.length()) {
			value = value.substring(slash + 1);
		}
		int colon = value.indexOf(':');
		if (colon >= 0) {
			value = value.substring(0, colon);
		}
		return sanitizeName(value);
	}

	/**
	 * Lower-cases the text, replaces each character outside a-z, 0-9 and '-' with '-', collapses
	 * runs of dashes, and strips one leading and one trailing dash. " My__App!! " becomes
	 * "my--app--", then "my-app-", then "my-app". An empty result falls back to "app".
	 */
	private static String sanitizeName(final String value) {
		String sanitized = value == null ? "" : value.trim().toLowerCase();
		sanitized = sanitized.replaceAll("[^a-z0-9-]", "-");
		sanitized = sanitized.replaceAll("-{2,}", "-");
		sanitized = sanitized.replaceAll("^-|-$", "");
		return sanitized.isBlank() ? "app" : sanitized;
	}

	/**
	 * Runs the same steps as sanitizeName in one chain, but an empty result falls back to
	 * "default" instead.
	 */
	private static String sanitizeNamespace(final String value) {
		String sanitized = value == null ? "" : value.trim().toLowerCase().replaceAll("[^a-z0-9-]", "-").replaceAll("-{2,}", "-").replaceAll("^-|-$", "");
		return sanitized.isBlank() ? "default" : sanitized;
	}

	/**
	 * containerPort stays as trimmed text and is empty when no port was given.
	 */
	public record Request(
			String deploymentName,
			String namespace,
			String imageReference,
			int replicas,
			String containerPort
	) {
	}
}
