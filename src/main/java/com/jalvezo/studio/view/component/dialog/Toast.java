/*
 * Shows short-lived floating notification cards over the active application window. Every show
 * overload funnels into show(title, msg, tone). That method moves to the JavaFX thread, infers a
 * tone from the message text when none is given and infers a title when none is given. It then
 * builds a transparent, always-on-top Stage holding an icon, the title, the message and a close
 * button. Visible toasts are kept in ACTIVE in display order, and reposition stacks them below the
 * owner's top-right corner whenever one opens or closes. Each toast fades in, holds and fades out
 * on its own, and pauses while hovered.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class Toast {
    
    /**
     * Toasts on screen, oldest first; a toast's index here sets its vertical slot in reposition.
     * The list is only touched inside runLater and JavaFX event handlers, so all access happens on
     * the application thread.
     */
    private static final List<Stage> ACTIVE = new ArrayList<>();

    /**
     * Each tone bundles an icon, a CSS class added to both the icon box and the card, a fallback
     * title and a web color string applied to the icon.
     */
    public enum NotificationTone {
        SUCCESS(Feather.CHECK_CIRCLE, "jalvezo-notification-success", "Success", "#10b981"),
        ERROR(Feather.ALERT_OCTAGON, "jalvezo-notification-error", "Action Failed", "#ef4444"),
        WARNING(Feather.ALERT_TRIANGLE, "jalvezo-notification-warning", "Attention Required", "#f59e0b"),
        INFO(Feather.INFO, "jalvezo-notification-info", "JalveZo Studio", "#0284c7");

        private final Feather icon;
        private final String styleClass;
        private final String defaultTitle;
        private final String toneColor;

        NotificationTone(Feather icon, String styleClass, String defaultTitle, String toneColor) {
            this.icon = icon;
            this.styleClass = styleClass;
            this.defaultTitle = defaultTitle;
            this.toneColor = toneColor;
        }

        public Feather icon() { return icon; }
        public String styleClass() { return styleClass; }
        public String defaultTitle() { return defaultTitle; }
        public String toneColor() { return toneColor; }

        /**
         * Classifies by case-insensitive substring. Error words are checked before warning words,
         * and warning words before success words, so the first matching group wins. For example,
         * "Pod deleted but restart failed" is ERROR and "Config saved, key missing" is WARNING. A
         * null or unmatched message is INFO.
         */
        public static NotificationTone from(String message) {
            String value = message == null ? "" : message.toLowerCase(Locale.ROOT);
            if (value.contains("failed") || value.contains("error") || value.contains("invalid") 
                || value.contains("cannot") || value.contains("unavailable") || value.contains("denied")
                || value.contains("exception") || value.contains("crash") || value.contains("refused")) {
                return ERROR;
            }
            if (value.contains("warn") || value.contains("incomplete") || value.contains("caution") 
                || value.contains("missing") || value.contains("deprecated") || value.contains("timeout")) {
                return WARNING;
            }
            if (value.contains("deleted") || value.contains("created") || value.contains("saved") 
                || value.contains("applied") || value.contains("copied") || value.contains("started") 
                || value.contains("stopped") || value.contains("restarted") || value.contains("scaled") 
                || value.contains("removed") || value.contains("pulled") || value.contains("pruned") 
                || value.contains("activated") || value.contains("succeeded") || value.contains("success") 
                || value.contains("synced") || value.contains("added") || value.contains("switched") 
                || value.contains("exported") || value.contains("active")) {
                return SUCCESS;
            }
            return INFO;
        }

        /**
         * A non-blank caller title is returned unchanged. Otherwise the tone picks a case, and
         * words in the message pick a more specific title within it, with the first match winning.
         * Under SUCCESS, "Manifest applied and pod restarted" gives "Changes Saved", because that
         * check comes before "restarted".
         */
        public static String inferTitle(String title, String message, NotificationTone tone) {
            if (title != null && !title.isBlank()) {
                return title;
            }
            String value = message == null ? "" : message.toLowerCase(Locale.ROOT);
            switch (tone) {
                case SUCCESS:
                    if (value.contains("deleted") || value.contains("removed")) return "Resource Deleted";
                    if (value.contains("created")) return "Resource Created";
                    if (value.contains("applied") || value.contains("saved") || value.contains("updated")) return "Changes Saved";
                    if (value.contains("restarted")) return "Workload Restarted";
                    if (value.contains("scaled")) return "Workload Scaled";
                    if (value.contains("exported") || value.contains("export")) return "Export Succeeded";
                    if (value.contains("copied")) return "Copied to Clipboard";
                    if (value.contains("switched") || value.contains("activated")) return "Context Switched";
                    if (value.contains("auto-refresh")) return "Auto-Refresh";
                    return "Operation Completed";
                case ERROR:
                    if (value.contains("failed")) return "Operation Failed";
                    if (value.contains("cannot") || value.contains("unable")) return "Action Blocked";
                    return "Action Error";
                case WARNING:
                    return "Notice";
                case INFO:
                default:
                    return "JalveZo Studio";
            }
        }
    }

    /**
     * The overloads without a tone let from infer it from the message. The named overloads fix the
     * tone, and the one-argument forms leave the title to inferTitle.
     */
    public static void show(String msg) {
        show(null, msg, null);
    }

    public static void show(String title, String msg) {
        show(title, msg, null);
    }

    public static void success(String msg) {
        show(null, msg, NotificationTone.SUCCESS);
    }

    public static void success(String title, String msg) {
        show(title, msg, NotificationTone.SUCCESS);
    }

    public static void error(String msg) {
        show(null, msg, NotificationTone.ERROR);
    }

    public static void error(String title, String msg) {
        show(title, msg, NotificationTone.ERROR);
    }

    public static void warning(String msg) {
        show(null, msg, NotificationTone.WARNING);
    }

    public static void warning(String title, String msg) {
        show(title, msg, NotificationTone.WARNING);
    }

    public static void info(String msg) {
        show(null, msg, NotificationTone.INFO);
    }

    public static void info(String title, String msg) {
        show(title, msg, NotificationTone.INFO);
    }

    /**
     * Returns at once, since all work is queued with Platform.runLater, so this can be called from
     * any thread. If the JavaFX toolkit is not running, runLater throws IllegalStateException,
     * which is swallowed, and nothing is shown.
     */
    public static void show(String title, String msg, NotificationTone explicitTone) {
        try {
            Platform.runLater(() -> {
                var owner = AppDialogSupport.activeWindow();
                // With no active window there is nothing to own or place the toast against, so it
                // is dropped.
                if (owner == null) {
                    return;
                }

                NotificationTone tone = explicitTone != null ? explicitTone : NotificationTone.from(msg);
                String displayTitle = NotificationTone.inferTitle(title, msg, tone);

                // Build the toast card text layout
                VBox textBox = new VBox(2);
                textBox.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(textBox, Priority.ALWAYS);

                javafx.scene.control.Label titleLabel = new javafx.scene.control.Label(displayTitle);
                titleLabel.getStyleClass().add("jalvezo-notification-title");

                // A null message shows as empty text, matching how from and inferTitle treat null.
                javafx.scene.control.Label messageLabel = new javafx.scene.control.Label(msg != null ? msg : "");
                messageLabel.setWrapText(true);
                messageLabel.getStyleClass().add("jalvezo-notification-message");

                textBox.getChildren().addAll(titleLabel, messageLabel);

                // Colored icon container, styled per tone
                FontIcon toneIcon = FontIcon.of(tone.icon(), 16);
                toneIcon.setIconColor(javafx.scene.paint.Color.web(tone.toneColor()));
                StackPane iconBox = new StackPane(toneIcon);
                iconBox.getStyleClass().addAll("jalvezo-notification-icon-box", tone.styleClass());

                // Build standalone transparent floating Stage
                Stage toast = new Stage(StageStyle.TRANSPARENT);
                
                // Close button
                Button closeBtn = new Button();
                FontIcon closeIcon = FontIcon.of(Feather.X, 11);
                closeIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
                closeBtn.setGraphic(closeIcon);
                closeBtn.getStyleClass().add("jalvezo-notification-close-btn");
                closeBtn.setCursor(javafx.scene.Cursor.HAND);
                // Kept out of focus traversal so the toast does not pull keyboard focus from the
                // owner window.
                closeBtn.setFocusTraversable(false);

                // Assemble the card horizontally
                HBox card = new HBox(10, iconBox, textBox, closeBtn);
                card.setAlignment(Pos.CENTER_LEFT);
                card.setPadding(new Insets(10, 12, 10, 12));
                card.getStyleClass().addAll("jalvezo-notification-card", tone.styleClass());

                // Wrap the card in a root pane
                StackPane root = new StackPane(card);
                root.setPadding(Insets.EMPTY);
                root.getStyleClass().add("jalvezo-notification-root");
                AppDialogSupport.syncTheme(root);

                var scene = new Scene(root);
                // The transparent fill, together with StageStyle.TRANSPARENT, leaves only the
                // styled card visible, with no window frame.
                scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
                
                // Load the app stylesheets that are present
                String[] cssPaths = {
                    "/app.css",
                    "/css/TableStyles.css",
                    "/css/ActionIcons.css"
                };
                for (String path : cssPaths) {
                    // Each stylesheet is looked up on the classpath and skipped when absent, so
                    // the toast uses whatever subset exists.
                    java.net.URL cssUrl = Toast.class.getResource(path);
                    if (cssUrl != null) {
                        scene.getStylesheets().add(cssUrl.toExternalForm());
                    }
                }

                toast.initOwner(owner);
                toast.setAlwaysOnTop(true);
                toast.setResizable(false);
                toast.setScene(scene);

                // Fires on every hide, including the close calls in the fade handlers. remove
                // returns true only for the first removal, so this branch restacks once per toast.
                toast.setOnHidden(event -> {
                    if (ACTIVE.remove(toast)) {
                        reposition(owner);
                    }
                });

                // Added last, so the new toast takes the lowest slot. reposition then moves it and
                // all older toasts into place.
                toast.show();
                ACTIVE.add(toast);
                reposition(owner);

                // Animations: fade in, hold, fade out
                FadeTransition fadeIn = new FadeTransition(Duration.millis(160), root);
                fadeIn.setFromValue(0);
                fadeIn.setToValue(1);

                // Without hovering or an early close, a toast lives about 2.96 s in total: 160 ms
                // fade-in, 2600 ms hold and 200 ms fade-out.
                PauseTransition hold = new PauseTransition(Duration.millis(2600));
                FadeTransition fadeOut = new FadeTransition(Duration.millis(200), root);
                fadeOut.setFromValue(1);
                fadeOut.setToValue(0);
                // Closing the stage also runs the onHidden handler. The later remove and
                // reposition then find the toast already gone, and the remaining toasts close the
                // gap.
                fadeOut.setOnFinished(event -> {
                    toast.close();
                    ACTIVE.remove(toast);
                    reposition(owner);
                });

                var sequence = new javafx.animation.SequentialTransition(fadeIn, hold, fadeOut);

                // Close button stops the sequence and fades out quickly
                closeBtn.setOnAction(e -> {
                    sequence.stop();
                    FadeTransition quickFade = new FadeTransition(Duration.millis(100), root);
                    quickFade.setToValue(0);
                    quickFade.setOnFinished(ev -> {
                        toast.close();
                        ACTIVE.remove(toast);
                        reposition(owner);
                    });
                    quickFade.play();
                });

                // Pause the sequence while the mouse is over the card
                card.setOnMouseEntered(e -> {
                    // Pausing only a running sequence, and resuming only a paused one, means a
                    // sequence stopped by the close button is never restarted by hovering.
                    if (sequence.getStatus() == javafx.animation.Animation.Status.RUNNING) {
                        sequence.pause();
                    }
                });
                card.setOnMouseExited(e -> {
                    if (sequence.getStatus() == javafx.animation.Animation.Status.PAUSED) {
                        sequence.play();
                    }
                });

                // Starts invisible so the first frame matches the fade-in's starting value.
                root.setOpacity(0);
                sequence.play();
            });
        } catch (IllegalStateException ignored) {
        }
    }

    private static void reposition(javafx.stage.Window owner) {
        // Skips restacking when the owner is null, hidden or not yet sized. Each toast goes 380 px
        // left of the owner's right edge and 75 px below its top, plus 74 px per slot. For
        // example, an owner at x=100, y=50 with width 1200 puts toasts at x=920 and y=125, 199,
        // 273.
        if (owner == null || !owner.isShowing() || owner.getWidth() <= 0) {
            return;
        }
        double x = owner.getX() + owner.getWidth() - 380;
        double y = owner.getY() + 75;
        for (int i = 0; i < ACTIVE.size(); i++) {
            var stage = ACTIVE.get(i);
            if (stage != null && stage.isShowing()) {
                stage.setX(x);
                stage.setY(y + (i * 74));
            }
        }
    }
}
