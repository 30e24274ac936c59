/*
 * Shows short-lived notification windows stacked near the top-right corner of the active
 * application window. show builds each card on the JavaFX thread, picks its icon, title and style
 * from keywords in the message, and opens it as a transparent always-on-top stage owned by that
 * window. The ACTIVE list holds every open toast in arrival order. reposition re-stacks the list
 * whenever a toast opens or closes, and a fade-in, pause and fade-out sequence closes each toast
 * on its own.
 */
package com.jalvezo.studio.view.component.dialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class Toast {

    /**
     * Toasts still on screen, oldest first; a toast's index sets its vertical slot in reposition,
     * so removing one moves the later ones up.
     */
    private static final List<Stage> ACTIVE = new ArrayList<>();

    public static void show(String message) {
        // Deferred to the JavaFX application thread so show may be called from any thread; when no
        // window is active, nothing is shown.
        Platform.runLater(() -> {
            Window owner = AppDialogSupport.activeWindow();
            if (owner == null) {
                return;
            }

            NotificationTone tone = NotificationTone.from(message);

            Label title = new Label(tone.title);
            title.getStyleClass().add("jalvezo-notification-title");

            Label body = new Label(message);
            body.setWrapText(true);
            body.getStyleClass().add("jalvezo-notification-message");

            VBox textBox = new VBox(4, title, body);
            HBox.setHgrow(textBox, Priority.ALWAYS);

            StackPane iconBox = new StackPane(new FontIcon(tone.iconLiteral));
            iconBox.getStyleClass().addAll("jalvezo-notification-icon-box", tone.styleClass);

            HBox notificationCard = new HBox(12, iconBox, textBox);
            notificationCard.setAlignment(Pos.CENTER_LEFT);
            notificationCard.setPadding(new Insets(14));
            notificationCard.getStyleClass().addAll("jalvezo-notification-card", tone.styleClass);

            StackPane root = new StackPane(notificationCard);
            root.setPadding(new Insets(0));
            root.getStyleClass().add("jalvezo-notification-root");

            // Copies the owner's dark theme class, because the toast has its own scene and would
            // not otherwise pick up the dark stylesheet rules.
            if (owner.getScene() != null && owner.getScene().getRoot().getStyleClass().contains("dark")) {
                root.getStyleClass().add("dark");
            }

            Scene scene = new Scene(root);
            // The transparent fill and the TRANSPARENT stage style leave only the styled card
            // visible, with no window background or decorations.
            scene.setFill(Color.TRANSPARENT);
            URL css = Toast.class.getResource("/app.css");
            if (css != null) {
                scene.getStylesheets().add(css.toExternalForm());
            }

            Stage toastStage = new Stage(StageStyle.TRANSPARENT);
            toastStage.initOwner(owner);
            toastStage.setAlwaysOnTop(true);
            toastStage.setResizable(false);
            toastStage.setScene(scene);
            toastStage.show();

            // Added before reposition so the new toast takes the last slot, below any toasts
            // already showing.
            ACTIVE.add(toastStage);
            reposition(owner);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(160), root);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);

            PauseTransition delay = new PauseTransition(Duration.millis(2400));

            FadeTransition fadeOut = new FadeTransition(Duration.millis(220), root);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);

            fadeOut.setOnFinished(event -> {
                toastStage.close();
                ACTIVE.remove(toastStage);
                reposition(owner);
            });

            // Starts fully transparent to match the fade-in start value; the whole sequence lasts
            // 160 + 2400 + 220 = 2780 ms before the stage closes.
            root.setOpacity(0.0);
            new SequentialTransition(fadeIn, delay, fadeOut).play();
        });
    }

    /**
     * Places every active toast against the given owner: its right edge sits 20 px inside the
     * owner's right edge and each slot is 92 px below the previous one. For example, an owner at
     * x=100, y=50 and 1200 px wide gives x = 100 + 1200 - 384 - 20 = 896, and the third toast
     * (i=2) gets y = 50 + 80 + 184 = 314.
     */
    private static void reposition(Window owner) {
        double marginRight = 20;
        double marginTop = 80;
        double toastWidth = 384;
        double x = owner.getX() + owner.getWidth() - toastWidth - marginRight;
        double y = owner.getY() + marginTop;

        for (int i = 0; i < ACTIVE.size(); i++) {
            Stage stage = ACTIVE.get(i);
            stage.setX(x);
            stage.setY(y + (i * 92));
        }
    }

    private enum NotificationTone {
        SUCCESS("fas-check-circle", "jalvezo-notification-success", "System Update"),
        ERROR("fas-exclamation-triangle", "jalvezo-notification-error", "Action Failed"),
        INFO("fas-bell", "jalvezo-notification-info", "JalveZo Studio");

        private final String iconLiteral;
        private final String styleClass;
        private final String title;

        NotificationTone(String iconLiteral, String styleClass, String title) {
            this.iconLiteral = iconLiteral;
            this.styleClass = styleClass;
            this.title = title;
        }

        /**
         * Matches lowercase substrings, and error words are tested first, so "Save failed after
         * file created" is ERROR even though it also contains "created". "Pod restarted" is
         * SUCCESS, and null or unmatched text such as "Connecting" is INFO.
         */
        static NotificationTone from(String message) {
            String lower = message == null ? "" : message.toLowerCase();
            if (lower.contains("failed") || lower.contains("error") || lower.contains("invalid") || lower.contains("cannot") || lower.contains("unavailable")) {
                return ERROR;
            }
            if (lower.contains("deleted") || lower.contains("created") || lower.contains("saved") || lower.contains("applied") || lower.contains("copied")
                    || lower.contains("started") || lower.contains("stopped") || lower.contains("restarted") || lower.contains("scaled")
                    || lower.contains("removed") || lower.contains("pulled") || lower.contains("pruned") || lower.contains("activated")
                    || lower.contains("succeeded") || lower.contains("success")) {
                return SUCCESS;
            }
            return INFO;
        }

        String iconLiteral() {
            return iconLiteral;
        }

        String styleClass() {
            return styleClass;
        }

        String title() {
            return title;
        }
    }
}
