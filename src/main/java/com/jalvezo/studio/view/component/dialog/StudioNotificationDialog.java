/*
 * Builds and shows a modal dialog for one StudioNotification. The dialog holds a ribbon of chips
 * (kind, optional version, read state, creation date), a wrapping message card and a
 * copy-to-clipboard action, all placed under a header from AppDialogSupport. show is the only
 * entry point. resolveIcon and capitalize derive the kind icon and chip text. The lower-cased kind
 * string drives the kind chip's CSS class and the header subtitle. The call blocks until the
 * dialog is closed.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.core.notifications.StudioNotification;
import com.jalvezo.studio.view.component.notification.NotificationTimeUtils;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shared dialog viewer for studio announcements (notifications).
 */
public final class StudioNotificationDialog {

    private StudioNotificationDialog() {
    }

    /**
     * Builds the whole node tree fresh on every call and then blocks in showAndWait, so it has to
     * run on the JavaFX application thread. A null notification shows nothing.
     */
    public static void show(StudioNotification notification) {
        if (notification == null) {
            return;
        }
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(notification.title());

        ButtonType okBtn = new ButtonType("Got it", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().add(okBtn);

        // 1. Icon for the notification kind
        Feather iconCode = resolveIcon(notification.kind());
        // This is the lower-cased kind, or empty when kind is null, so the "kind-" style class and
        // the subtitle checks below never see a null. A null kind yields the bare class "kind-".
        String kindKey = notification.kind() == null ? "" : notification.kind().toLowerCase();

        // 2. Chips row (kind, version, status, date)
        HBox chipsRow = new HBox(8);
        chipsRow.setAlignment(Pos.CENTER_LEFT);
        chipsRow.getStyleClass().add("notif-dialog-ribbon");

        // Chip 1: Kind
        FontIcon kindIcon = FontIcon.of(iconCode, 11);
        // capitalize trims the kind and falls back to "Announcement", and the result is
        // upper-cased here. So " release " shows as "RELEASE", and a missing kind shows as
        // "ANNOUNCEMENT".
        javafx.scene.control.Label kindText = new javafx.scene.control.Label(capitalize(notification.kind()).toUpperCase());
        HBox kindChip = new HBox(5, kindIcon, kindText);
        kindChip.setAlignment(Pos.CENTER);
        kindChip.getStyleClass().addAll("notif-dialog-chip", "kind-" + kindKey);
        chipsRow.getChildren().add(kindChip);

        // Chip 2: Version (if present)
        if (notification.version() != null && !notification.version().isBlank() && !"-".equals(notification.version())) {
            // The chip is left out for a null, blank or "-" version. Otherwise "v" is prefixed
            // only when missing, so "2.1" and "v2.1" both show as "v2.1".
            FontIcon tagIcon = FontIcon.of(Feather.TAG, 11);
            String v = notification.version().startsWith("v") ? notification.version() : "v" + notification.version();
            javafx.scene.control.Label versionText = new javafx.scene.control.Label(v);
            HBox versionChip = new HBox(5, tagIcon, versionText);
            versionChip.setAlignment(Pos.CENTER);
            versionChip.getStyleClass().addAll("notif-dialog-chip", "version");
            chipsRow.getChildren().add(versionChip);
        }

        // Chip 3: Status (Read / New)
        javafx.scene.control.Label statusChip = new javafx.scene.control.Label(notification.read() ? "READ" : "NEW");
        // The read flag picks both the chip text and its style class, "status-read" or
        // "status-new".
        statusChip.getStyleClass().addAll("notif-dialog-chip", notification.read() ? "status-read" : "status-new");
        chipsRow.getChildren().add(statusChip);

        // Push Date to right side
        Region spacer = new Region();
        // This empty region grows to take all spare width, which pushes the date box added after
        // it against the ribbon's right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        chipsRow.getChildren().add(spacer);

        // Chip 4: Date label (full format)
        FontIcon calIcon = FontIcon.of(Feather.CALENDAR, 11);
        String formattedDate = NotificationTimeUtils.formatFull(notification.createdAt());
        javafx.scene.control.Label dateLabel = new javafx.scene.control.Label(formattedDate);
        dateLabel.getStyleClass().add("notif-dialog-date");
        HBox dateBox = new HBox(5, calIcon, dateLabel);
        dateBox.setAlignment(Pos.CENTER_RIGHT);
        chipsRow.getChildren().add(dateBox);

        // 3. Message body card
        javafx.scene.control.Label body = new javafx.scene.control.Label(notification.message());
        body.setWrapText(true);
        body.getStyleClass().add("jalvezo-notification-dialog-body");

        VBox bodyCard = new VBox(body);
        bodyCard.getStyleClass().add("notif-dialog-reading-card");

        // 4. Action Footer row
        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);
        
        Button copyBtn = new Button("Copy announcement");
        FontIcon copyIcon = FontIcon.of(Feather.COPY, 12);
        copyBtn.setGraphic(copyIcon);
        copyBtn.getStyleClass().add("notif-dialog-copy-btn");
        copyBtn.setCursor(Cursor.HAND);
        
        // Copies the title, a blank line and the message as one plain string, then shows "Copied!"
        // with a check icon. Each click starts its own two-second pause, which restores the
        // original text and icon.
        copyBtn.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(notification.title() + "\n\n" + notification.message());
            clipboard.setContent(content);
            
            copyBtn.setText("Copied!");
            copyBtn.setGraphic(FontIcon.of(Feather.CHECK, 12));
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2));
            pause.setOnFinished(ev -> {
                copyBtn.setText("Copy announcement");
                copyBtn.setGraphic(FontIcon.of(Feather.COPY, 12));
            });
            pause.play();
        });
        
        actionRow.getChildren().add(copyBtn);

        // Root dialog wrapper layout
        VBox details = new VBox(14, chipsRow, bodyCard, actionRow);
        details.getStyleClass().add("jalvezo-notification-dialog-details");

        // 5. Header subtitle depends on the notification kind
        String subtitle = "JalveZo Studio Announcement";
        // Matches substrings of the lower-cased kind, checking "release" before "warning", so a
        // kind like "release-warning" gets the release subtitle. Any other kind keeps the default.
        if (kindKey.contains("release")) {
            subtitle = "Official Release Announcement";
        } else if (kindKey.contains("warning")) {
            subtitle = "Important System Notice";
        }

        // The header reuses the kind chip's icon, and dialog::close is the close callback passed
        // to AppDialogSupport.
        VBox content = AppDialogSupport.content(iconCode, notification.title(), subtitle, details, dialog::close);
        
        content.setPrefWidth(ResponsiveSizing.width(540, 380, 540));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(560, 400, 560));
        dialog.getDialogPane().setMinHeight(260);
        
        AppDialogSupport.prepare(dialog, "jalvezo-notification-dialog");
        AppDialogSupport.styleButtons(dialog.getDialogPane());
        dialog.showAndWait();
    }

    /**
     * Checks substrings in a fixed order (release, update, warning, error), and the first match
     * wins: "update-error" gives REFRESH_CW. Null or unmatched kinds get BELL.
     */
    private static Feather resolveIcon(String kind) {
        if (kind == null) {
            return Feather.BELL;
        }
        String k = kind.toLowerCase();
        if (k.contains("release")) return Feather.CHECK_CIRCLE;
        if (k.contains("update")) return Feather.REFRESH_CW;
        if (k.contains("warning")) return Feather.ALERT_TRIANGLE;
        if (k.contains("error")) return Feather.ALERT_OCTAGON;
        return Feather.BELL;
    }

    /**
     * After trimming, only the first character is upper-cased and the rest lower-cased, so
     * "rELEASE" becomes "Release".
     */
    private static String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return "Announcement";
        }
        var trimmed = value.trim();
        return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1).toLowerCase();
    }

}
