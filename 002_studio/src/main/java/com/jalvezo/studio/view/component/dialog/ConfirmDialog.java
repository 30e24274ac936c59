/*
 * Shows a blocking confirm/cancel dialog and passes the user's choice to a callback. It must run
 * on the JavaFX thread because showAndWait blocks there.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

public class ConfirmDialog {

    public static void show(String title, String message, Consumer<Boolean> onResult) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle(title);

        ButtonType confirmButton = new ButtonType("Confirm", ButtonBar.ButtonData.YES);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmButton, cancelButton);

        VBox content = AppDialogSupport.content("fas-shield-alt", title, message, null);
        content.setPrefWidth(400);
        dialog.getDialogPane().setContent(content);
        // These sizes are set before prepare, which then keeps them instead of its 460 and 180
        // defaults.
        dialog.getDialogPane().setPrefWidth(440);
        dialog.getDialogPane().setMinHeight(170);
        AppDialogSupport.prepare(dialog, "jalvezo-confirm-dialog");

        // Any button other than Confirm, including Cancel or closing the window, maps to false.
        dialog.setResultConverter(button -> button == confirmButton);

        Optional<Boolean> result = dialog.showAndWait();
        // The callback runs only when a result is present, and Boolean.TRUE.equals turns a null
        // value into false.
        result.ifPresent(val -> onResult.accept(Boolean.TRUE.equals(val)));
    }
}
