/*
 * Shows a small dialog where the user turns usage telemetry on or off. It starts from the saved
 * config and stores a change only when the save button is chosen. The current value comes from
 * SetupWizard's config map, with AppConfig as the fallback, and the same SetupWizard instance
 * writes the new value. A button inside opens LegalNoticeDialog above this dialog.
 */
package com.jalvezo.studio.core.setup;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.NoticeDialog;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;

/**
 * Small preferences dialog for telemetry/privacy controls.
 */
public final class PrivacyPreferencesDialog {

    private PrivacyPreferencesDialog() {
    }

    public static void show(Window owner) {
        try {
            SetupWizard setup = new SetupWizard();
            // Only a real Boolean under telemetryEnabled counts; a missing key or a value such as
            // the string "true" falls back to AppConfig.isTelemetryEnabled().
            boolean enabled = setup.loadConfigIfExists().get("telemetryEnabled") instanceof Boolean value
                    ? value
                    : AppConfig.isTelemetryEnabled();

            Dialog<Void> dialog = new Dialog<>();
            if (owner != null) dialog.initOwner(owner);
            dialog.setTitle("Privacy & Telemetry");

            var telemetry = new CheckBox("Enable usage telemetry");
            // Toggling the box stores nothing by itself; its state is read only in the result
            // converter.
            telemetry.setSelected(enabled);
            telemetry.getStyleClass().add("settings-check-box");

            Label summary = new Label("JalveZo Studio synchronizes identity registration with jalvezo-server for admin and support visibility. This setting controls only lightweight usage events. Cluster secrets, manifests, terminal output, and command output bodies are not sent automatically.");
            summary.setWrapText(true);
            summary.getStyleClass().add("setup-wizard-text-body");

            Label policy = new Label("You can disable usage telemetry here at any time and future usage events will stop.");
            policy.setWrapText(true);
            policy.getStyleClass().add("setup-wizard-eyebrow");

            var legal = new Button("Review terms & privacy");
            legal.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
            legal.setCursor(javafx.scene.Cursor.HAND);
            legal.setOnAction(event -> {
                // Uses the window that currently holds the dialog pane when there is one,
                // otherwise the owner passed to show, so the notice opens above this dialog.
                Window currentWin = dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null ? dialog.getDialogPane().getScene().getWindow() : owner;
                LegalNoticeDialog.show(currentWin);
            });

            VBox body = new VBox(12,
                    new Label("Review the privacy notice and choose whether telemetry is enabled for this workstation."),
                    telemetry,
                    summary,
                    policy,
                    legal
            );
            body.setPadding(new Insets(6, 0, 0, 0));

            VBox shell = AppDialogSupport.content(Feather.SHIELD, "Privacy & Telemetry", null, body);
            // The width goes through ResponsiveSizing with 460 as both its first and last number.
            shell.setPrefWidth(com.jalvezo.studio.view.util.ResponsiveSizing.width(460, 320, 460));
            dialog.getDialogPane().setContent(shell);

            var saveType = new ButtonType("Save Preference", ButtonBar.ButtonData.OK_DONE);
            var cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().setAll(saveType, cancelType);
            // The converter runs for either button and for other ways of closing; only the save
            // type writes, and it tags the change with "privacy-dialog".
            dialog.setResultConverter(btn -> {
                if (btn == saveType) {
                    try {
                        setup.updateTelemetryPreference(telemetry.isSelected(), "privacy-dialog");
                    } catch (Exception ex) {
                        // A save failure is logged and reported to the user; the dialog still
                        // closes with a null result.
                        LoggerUtil.error("[Privacy] Failed to save preference", ex);
                        NoticeDialog.error("Privacy & Telemetry", "Your telemetry preference could not be saved. Please try again.");
                    }
                }
                // The dialog's type is Void, so null is the only result; saving happens above as a
                // side effect.
                return null;
            });
            AppDialogSupport.prepare(dialog, "jalvezo-privacy-dialog");
            // Blocks until the dialog closes; a LegalNoticeDialog opened from it blocks as well
            // while it is open.
            dialog.showAndWait();
        } catch (Exception ex) {
            // Any exception from loading the preference or from building or showing the dialog
            // ends up here instead of reaching the caller.
            LoggerUtil.error("[Privacy] Failed to open privacy preferences dialog", ex);
        }
    }
}
