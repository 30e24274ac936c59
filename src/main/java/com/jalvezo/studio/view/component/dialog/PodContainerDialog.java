/*
 * Asks which container of a pod to target and returns its name, or an empty Optional on cancel.
 * The combo box preselects initialSelection when it is in the list, otherwise the first entry.
 * containers is read directly, so it must not be null. With an empty list nothing is selected and
 * Continue stays disabled, leaving only Cancel.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public final class PodContainerDialog {

	private PodContainerDialog() {
	}

	public static Optional<String> open(String podName, List<String> containers, String initialSelection) {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Choose Container");

		var selectType = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(selectType, ButtonType.CANCEL);

		ComboBox<String> comboBox = new ComboBox<>();
		comboBox.getItems().addAll(containers);
		comboBox.getStyleClass().addAll("jalvezo-dialog-input", "settings-combo-box");
		comboBox.setPrefWidth(ResponsiveSizing.width(320, 240, 320));
		// An initialSelection that is not in the list is ignored rather than shown as a value
		// outside the items.
		if (initialSelection != null && containers.contains(initialSelection)) {
			comboBox.setValue(initialSelection);
		} else if (!containers.isEmpty()) {
			comboBox.setValue(containers.get(0));
		}

		VBox body = new VBox(10, comboBox);
		body.getStyleClass().add("jalvezo-dialog-body");
		VBox content = AppDialogSupport.content(Feather.BOX, "Choose Container",
				"Pod '" + podName + "' has multiple containers. Choose the target container.", body);
		content.setPrefWidth(ResponsiveSizing.width(420, 300, 420));
		dialog.getDialogPane().setContent(content);
		dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(460, 320, 460));
		dialog.getDialogPane().setMinHeight(205);
		AppDialogSupport.prepare(dialog, "jalvezo-pod-container-dialog");

		Button selectButton = (Button) dialog.getDialogPane().lookupButton(selectType);
		// Because Continue needs a selected value, the result converter only returns a name from
		// the list.
		selectButton.disableProperty().bind(comboBox.valueProperty().isNull());
		dialog.setResultConverter(button -> button == selectType ? comboBox.getValue() : null);

		return dialog.showAndWait();
	}
}
