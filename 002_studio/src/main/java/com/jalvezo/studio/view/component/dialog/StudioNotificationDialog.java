/*
 * Shows a notification in a modal dialog with a single Close button, giving the title, a meta line
 * built from kind, version and creation time, and the wrapped message body. A null notification
 * shows nothing.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.core.notifications.StudioNotification;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class StudioNotificationDialog {

    private StudioNotificationDialog() {
    }

    /**
     * Blocks until the dialog is closed. The shared dialog preparation is applied after the
     * content and sizes are set.
     */
    public static void show(StudioNotification notification) {
        if (notification == null) {
            return;
        }

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(notification.title());
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.OK_DONE));

        Label meta = new Label(buildMeta(notification));
        meta.getStyleClass().add("jalvezo-notification-dialog-meta");

        Label body = new Label(notification.message());
        body.setWrapText(true);
        body.getStyleClass().add("jalvezo-notification-dialog-body");

        VBox details = new VBox(10, meta, body);
        details.getStyleClass().add("jalvezo-notification-dialog-details");

        VBox content = AppDialogSupport.content("fas-bullhorn", notification.title(), "Announcement from JalveZo Studio", details);
        content.setPrefWidth(460);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setMinHeight(220);
        AppDialogSupport.prepare(dialog, "jalvezo-notification-dialog");
        dialog.showAndWait();
    }

    /**
     * A null, blank or "-" version shows "General", otherwise "Version " plus the value. A null or
     * blank kind shows "Announcement", otherwise the capitalized kind. Example: kind "RELEASE" and
     * version "2.1" give "Release • Version 2.1 • " followed by createdAt.
     */
    private static String buildMeta(StudioNotification notification) {
        String versionLabel = notification.version() == null || notification.version().isBlank() || "-".equals(notification.version())
                ? "General"
                : "Version " + notification.version();
        String kindLabel = notification.kind() == null || notification.kind().isBlank()
                ? "Announcement"
                : capitalize(notification.kind());
        return kindLabel + " • " + versionLabel + " • " + notification.createdAt();
    }

    /**
     * Trims, upper-cases the first character and lower-cases the rest, so " update " becomes
     * "Update"; blank input returns "Announcement".
     */
    private static String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return "Announcement";
        }
        String normalized = value.trim();
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1).toLowerCase();
    }
}
