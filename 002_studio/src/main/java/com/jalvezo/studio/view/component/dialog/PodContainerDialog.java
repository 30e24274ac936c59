/*
 * Lets the user pick one of a pod's containers from a combo box and returns the chosen name, or an
 * empty Optional on Cancel. The initial selection is set before the Continue button is bound. The
 * binding keeps Continue disabled while nothing is selected.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

public final class PodContainerDialog {

	private PodContainerDialog() {
	}

	public static Optional<String> open(final String podName, final List<String> containers, final String preferredContainer) {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Choose Container");

		ButtonType okButton = new ButtonType("Continue", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

		ComboBox<String> containerBox = new ComboBox<>();
		containerBox.getItems().addAll(containers);
		containerBox.getStyleClass().add("jalvezo-dialog-input");
		containerBox.setPrefWidth(320);
		// Preselects preferredContainer only if it is in the list, otherwise the first entry. For
		// [app, sidecar], "sidecar" stays "sidecar", while "x" or null gives "app". An empty list
		// leaves the value null, so Continue can never be enabled.
		if (preferredContainer != null && containers.contains(preferredContainer)) {
			containerBox.setValue(preferredContainer);
		} else if (!containers.isEmpty()) {
			containerBox.setValue(containers.get(0));
		}

		VBox body = new VBox(10, containerBox);
		body.getStyleClass().add("jalvezo-dialog-body");
		VBox content = AppDialogSupport.content("fas-cubes", "Choose Container",
				"Pod '" + podName + "' has multiple containers. Choose the target container.", body);
		content.setPrefWidth(420);
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(460);
		dialog.getDialogPane().setMinHeight(205);
		AppDialogSupport.prepare(dialog, "jalvezo-pod-container-dialog");

		Button okay = (Button) dialog.getDialogPane().lookupButton(okButton);
		okay.disableProperty().bind(containerBox.valueProperty().isNull());
		dialog.setResultConverter(buttonType -> buttonType == okButton ? containerBox.getValue() : null);
		return dialog.showAndWait();
	}
}
