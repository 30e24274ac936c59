/*
 * Shows the blocking forced-update prompt: the running and the latest version, the server's message
 * and release notes, and the installer resolved for this platform. Install runs
 * UpdateInstaller.installAsync with its progress in the dialog and closes the dialog once the
 * installer is launched; a failure stays in the dialog so the user can retry or open the download
 * page. Quit closes the dialog; the caller decides what happens next.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.model.VersionManifest;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.ikonli.feather.Feather;

public final class UpdateDialog {

    private UpdateDialog() {
    }

    /**
     * Blocks until the dialog closes; must be called on the FX thread.
     */
    public static void showForcedUpdate(Stage owner, VersionManifest manifest) {
        Dialog<Void> dialog = new Dialog<>();
        // Sets an owner only when the stage has a scene; a null owner or one without a scene
        // leaves the dialog unowned.
        if (owner != null && owner.getScene() != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Update required");

        String latest = VersionChecker.latestVersionForCurrentPlatform(manifest);
        // A null latest version is shown as "unknown" rather than failing.
        Label versions = new Label("Installed: " + AppConfig.getVersion() + "    Latest: " + (latest != null ? latest : "unknown"));
        versions.getStyleClass().add("setup-wizard-text-title");

        VBox body = new VBox(10, versions);
        // Message and notes are each optional and both need manifest.update to be non-null; a
        // blank message or empty notes list adds nothing.
        if (manifest.update != null && manifest.update.message != null && !manifest.update.message.isBlank()) {
            body.getChildren().add(wrapped(manifest.update.message));
        }
        if (manifest.update != null && manifest.update.notes != null && !manifest.update.notes.isEmpty()) {
            // Notes are joined one per line with bullets, so ["Fix A", "Fix B"] becomes "• Fix
            // A\n• Fix B".
            body.getChildren().add(wrapped("• " + String.join("\n• ", manifest.update.notes)));
        }
        UpdateInstaller.ResolvedAsset asset = UpdateInstaller.resolveAsset(manifest);
        // A null asset is stated here and also disables the install button further down.
        body.getChildren().add(wrapped(asset != null ? "Installer: " + asset.describe() : "No installer is published for this platform."));

        ProgressBar progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);
        // The bar stays hidden until an install starts; the status label starts empty and later
        // receives progress and failure messages.
        progress.setVisible(false);
        Label status = wrapped("");
        body.getChildren().addAll(progress, status);

        VBox content = AppDialogSupport.content(Feather.DOWNLOAD_CLOUD, "Update required",
                "This version of " + AppConfig.getAppName() + " must be updated before it can start.", body);
        content.setPrefWidth(ResponsiveSizing.width(500, 360, 500));
        dialog.getDialogPane().setContent(content);

        ButtonType quitType = new ButtonType("Quit", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType pageType = new ButtonType("Download page", ButtonBar.ButtonData.OTHER);
        ButtonType installType = new ButtonType("Install update", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(quitType, pageType, installType);
        AppDialogSupport.prepare(dialog, "jalvezo-update-dialog");
        AppDialogSupport.styleButtons(dialog.getDialogPane());

        Button pageBtn = (Button) dialog.getDialogPane().lookupButton(pageType);
        // Consuming the action in an event filter keeps the dialog open, since the button's
        // default handling would otherwise close it.
        pageBtn.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            // Prefers the release page and falls back to the download URL; with no update section
            // the browser call gets null.
            VersionChecker.openBrowser(manifest.update != null && manifest.update.releasePage != null
                    ? manifest.update.releasePage
                    : manifest.update != null ? manifest.update.downloadUrl : null);
        });

        Button installBtn = (Button) dialog.getDialogPane().lookupButton(installType);
        // Install starts disabled when no asset was resolved for this platform.
        installBtn.setDisable(asset == null);
        installBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // The dialog stays open while the installer downloads; it closes once it is launched.
            event.consume();
            // Disabling before the async start stops repeated clicks from launching a second
            // install; the button is re-enabled only on failure.
            installBtn.setDisable(true);
            progress.setVisible(true);
            // Each progress report is wrapped in Platform.runLater so the label and bar are
            // updated on the FX thread, whichever thread reports it.
            UpdateInstaller.installAsync(manifest, (message, value) -> Platform.runLater(() -> {
                status.setText(message);
                progress.setProgress(value);
            })).whenComplete((ignored, err) -> Platform.runLater(() -> {
                if (err == null) {
                    dialog.close();
                    return;
                }
                // Unwraps one level so a wrapped failure shows the underlying message when there
                // is one.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                status.setText("Update failed: " + cause.getMessage());
                installBtn.setDisable(false);
            }));
        });

        // Returns only after the dialog closes, through Quit or a successful install.
        dialog.showAndWait();
    }

    /**
     * Builds a wrapping, body-styled label used for the message, notes, installer line and status
     * text.
     */
    private static Label wrapped(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("setup-wizard-text-body");
        return label;
    }
}
