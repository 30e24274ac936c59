/*
 * Collects a local and a target port and returns them joined as "local:target", or an empty
 * Optional when cancelled. The fields start at 8080 and 80, so confirming right away yields
 * "8080:80". Start is never disabled, and the text is only trimmed, so callers get exactly what
 * was typed.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

public final class PortForwardDialog {

	private PortForwardDialog() {
	}

	public static Optional<String> open() {
		Dialog<String> dialog = new Dialog<>();
		dialog.setTitle("Port Forward");

		var startBtn = new ButtonType("Start", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(startBtn, ButtonType.CANCEL);
		dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(480, 340, 480));
		AppDialogSupport.prepare(dialog, "jalvezo-portforward-dialog");

		TextField localPort = new TextField("8080");
		TextField targetPort = new TextField("80");
		localPort.getStyleClass().add("jalvezo-dialog-input");
		targetPort.getStyleClass().add("jalvezo-dialog-input");

		Label localLbl = new Label("Local Port");
		localLbl.getStyleClass().add("setup-wizard-text-title");
		Label targetLbl = new Label("Target Port");
		targetLbl.getStyleClass().add("setup-wizard-text-title");

		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(12);
		grid.setPadding(new Insets(8, 0, 4, 0));
		grid.addRow(0, localLbl, localPort);
		grid.addRow(1, targetLbl, targetPort);

		ColumnConstraints col1 = new ColumnConstraints();
		// The label column keeps at least 100 pixels, and the field column takes the rest of the
		// width.
		col1.setMinWidth(100);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(col1, col2);

		VBox body = new VBox(10, grid);
		body.getStyleClass().add("jalvezo-dialog-body");
		dialog.getDialogPane().setContent(
				AppDialogSupport.content(Feather.SHARE_2, "Port Forward", "Open a local tunnel to the selected Kubernetes resource.", body));

		dialog.setResultConverter(btn -> {
			if (btn == startBtn) {
				// Each side is trimmed on its own. Example: " 9000 " and "443" give "9000:443",
				// and a cleared local field gives ":443".
				return localPort.getText().trim() + ":" + targetPort.getText().trim();
			}
			return null;
		});

		return dialog.showAndWait();
	}
}
