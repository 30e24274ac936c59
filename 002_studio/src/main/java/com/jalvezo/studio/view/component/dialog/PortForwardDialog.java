/*
 * Asks for a local and a target port and returns them joined as one "local:target" string; the
 * defaults give "8080:80". Cancel or closing the window yields an empty Optional.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public final class PortForwardDialog {

    private PortForwardDialog() {
    }

    public static Optional<String> open() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Port Forward");

        ButtonType startButton = new ButtonType("Start", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(startButton, ButtonType.CANCEL);
        AppDialogSupport.prepare(dialog, "jalvezo-portforward-dialog");

        // The defaults are real field text, not prompts, so they are used unless the user changes
        // them.
        TextField localPortField = new TextField("8080");
        TextField targetPortField = new TextField("80");
        localPortField.getStyleClass().add("jalvezo-dialog-input");
        targetPortField.getStyleClass().add("jalvezo-dialog-input");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(4, 0, 0, 0));
        grid.addRow(0, new Label("Local Port:"), localPortField);
        grid.addRow(1, new Label("Target Port:"), targetPortField);

        VBox body = new VBox(10, grid);
        body.getStyleClass().add("jalvezo-dialog-body");
        dialog.getDialogPane().setContent(AppDialogSupport.content("fas-random", "Port Forward",
                "Open a local tunnel to the selected Kubernetes resource.", body));

        // Start has no binding, so the text is not checked before joining. Both fields are trimmed
        // and joined as typed: a blank local field yields ":80", and non-numeric text is returned
        // unparsed.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == startButton) {
                return localPortField.getText().trim() + ":" + targetPortField.getText().trim();
            }
            return null;
        });

        return dialog.showAndWait();
    }
}
