/*
 * Opens a blocking dialog where the user turns usage telemetry on or off. The checkbox starts from
 * the stored config when that holds a Boolean, and from AppConfig otherwise. Saving goes through
 * the same SetupWizard instance that loaded the config, and a second button opens
 * LegalNoticeDialog over the same stage.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import java.util.Map;

public final class PrivacyPreferencesDialog {

    private PrivacyPreferencesDialog() {
    }

    public static void show(Stage stage) {
        try {
            SetupWizard wizard = new SetupWizard();
            Map<String, Object> config = wizard.loadConfigIfExists();
            // Only a real Boolean is used: a stored string such as "true", or a missing key, falls
            // back to AppConfig.isTelemetryEnabled().
            boolean telemetryEnabled = config.get("telemetryEnabled") instanceof Boolean value
                    ? value : AppConfig.isTelemetryEnabled();

            Dialog<Void> dialog = new Dialog<>();
            dialog.initOwner(stage);
            dialog.setTitle("Privacy & Telemetry");

            CheckBox telemetryCheckBox = new CheckBox("Enable usage telemetry");
            telemetryCheckBox.setSelected(telemetryEnabled);
            telemetryCheckBox.setStyle("-fx-font-size: 12px; -fx-font-weight: 700;");

            Label telemetryNote = new Label(
                    "If enabled, JalveZo Studio sends one registration event and lightweight usage events to jalvezo-server. "
                            + "Cluster secrets, manifests, terminal output, and command output bodies are not sent automatically."
            );
            telemetryNote.setWrapText(true);
            telemetryNote.setStyle("-fx-font-size: 12px; -fx-text-fill: #5d7185;");

            Label optOutNote = new Label(
                    "This is the supported opt-out path. You can disable telemetry here at any time and future usage events will stop."
            );
            optOutNote.setWrapText(true);
            optOutNote.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #7e5a12;");

            Button reviewButton = new Button("Review terms & privacy");
            reviewButton.getStyleClass().add("dialog-secondary-btn");
            // The notice is owned by the main stage, not by this dialog.
            reviewButton.setOnAction(event -> LegalNoticeDialog.show(stage));

            Button saveButton = new Button("Save preference");
            saveButton.getStyleClass().add("dialog-primary-btn");
            // On success the dialog closes; on any exception it stays open and the note label
            // shows the error text, so the user can try again.
            saveButton.setOnAction(event -> {
                try {
                    wizard.updateTelemetryPreference(telemetryCheckBox.isSelected(), "privacy-dialog");
                    dialog.close();
                } catch (Exception e) {
                    telemetryNote.setText("Failed to save preference: " + e.getMessage());
                }
            });

            VBox content = new VBox(
                    12,
                    new Label("Review the privacy notice and choose whether telemetry is enabled for this workstation."),
                    telemetryCheckBox,
                    telemetryNote,
                    optOutNote,
                    reviewButton,
                    saveButton
            );
            content.setPadding(new Insets(6, 0, 0, 0));

            VBox dialogContent = AppDialogSupport.content("fas-user-shield", "Privacy & Telemetry", null, content);
            dialogContent.setPrefWidth(460);
            dialog.getDialogPane().setContent(dialogContent);
            // Clearing the standard button types leaves the custom Save button as the way to apply
            // the choice.
            dialog.getDialogPane().getButtonTypes().clear();
            AppDialogSupport.prepare(dialog, "jalvezo-privacy-dialog");
            // Blocks until the dialog closes.
            dialog.showAndWait();
        } catch (Exception e) {
            // An exception while loading the config or building and showing the dialog is logged
            // here and never rethrown.
            LoggerUtil.error("[Privacy] Failed to open privacy preferences dialog", e);
        }
    }
}
