/*
 * Shows a modal form for creating a Kubernetes Deployment from a given image and returns the
 * entered settings as a Request, or an empty Optional when cancelled. open builds the fields,
 * prefilling a name derived from the image reference and a namespace from the hint, and binds the
 * Deploy button's disabled state to checks on the text fields. On confirm, the result converter
 * runs the name and namespace through the same sanitizer used for the suggested name and parses
 * the replica count. The call blocks in showAndWait until the dialog closes.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ImageDeployDialog {

	/**
	 * Values arrive already normalized: deploymentName and namespace are sanitized, replicas is
	 * the parsed integer, and containerPort is a trimmed string that is empty when no port was
	 * entered.
	 */
	public record Request(String deploymentName, String namespace, String imageReference, int replicas,
			String containerPort) {
	}

	private ImageDeployDialog() {
	}

	public static Optional<Request> open(String imageReference, String namespaceHint) {
		Dialog<Request> dialog = new Dialog<>();
		dialog.setTitle("Deploy Image");

		final ButtonType deployType = new ButtonType("Deploy", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(deployType, ButtonType.CANCEL);
		AppDialogSupport.prepare(dialog, "jalvezo-deploy-dialog");
		dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(560, 360, 560));

		TextField imageField = new TextField(imageReference == null ? "" : imageReference);
		// The image is read-only, so the Request always carries the caller's reference (trimmed,
		// or empty when it was null).
		imageField.setEditable(false);
		imageField.getStyleClass().add("jalvezo-dialog-input");

		TextField nameField = new TextField(suggestDeploymentName(imageReference));
		nameField.setPromptText("app-name");
		nameField.getStyleClass().add("jalvezo-dialog-input");

		TextField namespaceField = new TextField(
				namespaceHint == null || namespaceHint.isBlank() ? "default" : namespaceHint);
		namespaceField.setPromptText("default");
		namespaceField.getStyleClass().add("jalvezo-dialog-input");

		TextField replicasField = new TextField("1");
		replicasField.setPromptText("1");
		replicasField.getStyleClass().add("jalvezo-dialog-input");

		TextField portField = new TextField();
		portField.setPromptText("Optional container port");
		portField.getStyleClass().add("jalvezo-dialog-input");

		Label imgLbl = new Label("Image");
		imgLbl.getStyleClass().add("setup-wizard-text-title");
		Label nameLbl = new Label("Deployment");
		nameLbl.getStyleClass().add("setup-wizard-text-title");
		Label nsLbl = new Label("Namespace");
		nsLbl.getStyleClass().add("setup-wizard-text-title");
		Label repLbl = new Label("Replicas");
		repLbl.getStyleClass().add("setup-wizard-text-title");
		Label portLbl = new Label("Container port");
		portLbl.getStyleClass().add("setup-wizard-text-title");

		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(12);
		grid.setPadding(new Insets(12));
		grid.addRow(0, imgLbl, imageField);
		grid.addRow(1, nameLbl, nameField);
		grid.addRow(2, nsLbl, namespaceField);
		grid.addRow(3, repLbl, replicasField);
		grid.addRow(4, portLbl, portField);

		ColumnConstraints col1 = new ColumnConstraints();
		col1.setMinWidth(115);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(col1, col2);

		VBox body = new VBox(10, grid);
		body.getStyleClass().add("jalvezo-dialog-body");
		dialog.getDialogPane()
				.setContent(AppDialogSupport.content("fas-rocket", "Deploy Image To Kubernetes",
						"Create a Deployment from this image in the active cluster context. If a container port is provided, JalveZo will also create a ClusterIP Service.",
						body));

		Button deployButton = (Button) dialog.getDialogPane().lookupButton(deployType);
		// Deploy stays disabled while the name or namespace is empty, the replicas text is not an
		// integer, or the port text is non-blank and not an integer. This is what keeps
		// Integer.parseInt in the result converter from throwing. A name of only spaces passes
		// this check and becomes "app" after sanitizing.
		deployButton.disableProperty().bind(nameField.textProperty().isEmpty().or(namespaceField.textProperty().isEmpty())
				.or(Bindings.createBooleanBinding(
						() -> !isInteger(replicasField.getText()) || !isOptionalInteger(portField.getText()),
						replicasField.textProperty(), portField.textProperty())));

		dialog.setResultConverter(button -> {
			// Cancel or closing the window returns null, which showAndWait turns into an empty
			// Optional.
			if (button != deployType) {
				return null;
			}
			// Replicas is trimmed before parsing because isInteger also trimmed it when enabling
			// the button.
			return new Request(sanitizeName(nameField.getText()), sanitizeNamespace(namespaceField.getText()),
					imageField.getText().trim(), Integer.parseInt(replicasField.getText().trim()),
					portField.getText() == null ? "" : portField.getText().trim());
		});

		return dialog.showAndWait();
	}

	/**
	 * Trims and tries Integer.parseInt, so null, blank, non-numeric or out-of-int-range text
	 * returns false.
	 */
	private static boolean isInteger(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}

	/**
	 * Blank means no port was given, which is allowed; otherwise the same integer rule as replicas
	 * applies.
	 */
	private static boolean isOptionalInteger(String value) {
		return value == null || value.isBlank() || isInteger(value);
	}

	/**
	 * Keeps the text after the last slash and before the first colon, then sanitizes it. Example:
	 * "repo/team/Web_App:v2" becomes "Web_App:v2", then "Web_App", then "web-app". A trailing
	 * slash, as in "repo/", keeps the whole string, which sanitizes to "repo". A null or blank
	 * reference gives "app".
	 */
	private static String suggestDeploymentName(String imageReference) {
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
	 * Lowercases, turns every character outside a-z, 0-9 and hyphen into a hyphen, collapses
	 * hyphen runs, then drops one leading and one trailing hyphen. Stripping one is enough because
	 * runs were already collapsed. Example: "  My App!! " becomes "my app!!", then "my-app--",
	 * then "my-app-", then "my-app". An empty result becomes "app".
	 */
	private static String sanitizeName(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase();
		normalized = normalized.replaceAll("[^a-z0-9-]", "-");
		normalized = normalized.replaceAll("-{2,}", "-");
		normalized = normalized.replaceAll("^-|-$", "");
		return normalized.isBlank() ? "app" : normalized;
	}

	/**
	 * Namespaces get the same lowercase, hyphen-only normalization as deployment names.
	 */
	private static String sanitizeNamespace(String value) {
		if (value == null || !value.toLowerCase().matches("(?s).*[a-z0-9].*")) {
			return "default";
		}
		return sanitizeName(value);
	}
}
