/*
 * Builds a transparent, always-on-top splash window: a rounded dark card holding the logo
 * indicator, title, a pulsing green beacon, an indeterminate progress bar and a hint, all put
 * together in the constructor. show fades the card in and starts the logo. closeLater fades it
 * out, stops the logo, closes the stage and then runs a callback. holdAndClose starts a timer
 * thread and stores the callback so that a click or key press can end the hold early, and the
 * isClosing flag lets only the first of these paths close the window. The close button instead
 * ends the whole application.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.util.AppIconSupport;

import java.net.URL;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Frameless launch screen shown while the application starts.
 *
 * Shows the JalveZo logo with a pulsing status beacon and can be skipped
 * with a click or a key press.
 */
public class LaunchIntroScreen {

    private final Stage stage;
    private final LogoLoadingIndicator logo = new LogoLoadingIndicator(LogoLoadingIndicator.Size.STANDARD);

    /**
     * The pointer's position inside the scene when the press happened. A drag keeps this offset so
     * the window moves with the pointer.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Set once a close has begun, whether by a skip, the hold timer or the close button. It is
     * never reset. Every shown read and write happens on the FX thread.
     */
    private volatile boolean isClosing = false;
    /**
     * Stored by holdAndClose. Until it is set, clicks and key presses do nothing.
     */
    private Runnable heldCallback;

    public LaunchIntroScreen(Stage owner) {
        // A transparent stage lets the rounded card and its shadow draw straight over the desktop
        // with no window frame.
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setTitle("JalveZo Studio");
        AppIconSupport.apply(stage);

        // The window is window-modal only when it gets an owner that has a scene, which blocks
        // input to that owner while the intro shows. Otherwise it stands alone.
        if (owner != null && owner.getScene() != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.NONE);
        }

        // --- 1. Tech Typography & Attributes ---
        Label title = new Label("JalveZo Studio");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #ffffff;");
        Label v2Badge = new Label("v2.0");
        v2Badge.setStyle("-fx-background-color: rgba(56, 189, 248, 0.14);\n" +
                "-fx-border-color: rgba(56, 189, 248, 0.45);\n" +
                "-fx-border-width: 1;\n" +
                "-fx-background-radius: 999;\n" +
                "-fx-border-radius: 999;\n" +
                "-fx-padding: 2 7 2 7;\n" +
                "-fx-font-size: 9.5px;\n" +
                "-fx-font-weight: 900;\n" +
                "-fx-text-fill: #38bdf8;\n");

        HBox titleRow = new HBox(8, title, v2Badge);
        titleRow.setAlignment(Pos.CENTER);

        Label eyebrow = new Label("NEXT-GEN KUBERNETES COCKPIT");
        eyebrow.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 900; -fx-text-fill: #38bdf8; -fx-letter-spacing: 1.2px;");
        VBox brandBox = new VBox(2, titleRow, eyebrow);
        brandBox.setAlignment(Pos.CENTER);

        Circle pulseDot = new Circle(3.0, Color.web("#10b981"));
        Circle pulseRing = new Circle(5.5, Color.TRANSPARENT);
        pulseRing.setStroke(Color.web("#10b981"));
        pulseRing.setStrokeWidth(1.2);

        // The ring grows from 0.7 to 1.9 times its 5.5 radius while it fades from 0.85 to 0.1
        // opacity over the same 1200 ms. Both animations auto-reverse without end, so growth and
        // fade stay in step.
        ScaleTransition ringScale = new ScaleTransition(Duration.millis(1200), pulseRing);
        ringScale.setFromX(0.7);
        ringScale.setFromY(0.7);
        ringScale.setToX(1.9);
        ringScale.setToY(1.9);
        ringScale.setCycleCount(Animation.INDEFINITE);
        ringScale.setAutoReverse(true);
        ringScale.play();

        FadeTransition ringFade = new FadeTransition(Duration.millis(1200), pulseRing);
        ringFade.setFromValue(0.85);
        ringFade.setToValue(0.1);
        ringFade.setCycleCount(Animation.INDEFINITE);
        ringFade.setAutoReverse(true);
        ringFade.play();
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            ringScale.stop();
            ringFade.stop();
        });

        StackPane pulseBeacon = new StackPane(pulseRing, pulseDot);
        pulseBeacon.setPrefSize(14, 14);
        pulseBeacon.setMinSize(14, 14);
        pulseBeacon.setMaxSize(14, 14);

        Label status = new Label("Starting the local control plane...");
        status.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #94a3b8;");

        HBox statusCluster = new HBox(7, pulseBeacon, status);
        statusCluster.setAlignment(Pos.CENTER);

        // A value of -1 makes the bar indeterminate, so it animates without any progress value.
        ProgressBar progressBar = new ProgressBar(-1);
        progressBar.setMaxWidth(180);
        progressBar.setPrefHeight(3);
        progressBar.setStyle("-fx-accent: #0284c7; -fx-control-inner-background: rgba(255, 255, 255, 0.08);");

        Label skipHint = new Label("Click anywhere to continue →");
        skipHint.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 600; -fx-text-fill: rgba(148, 163, 184, 0.45);");

        // --- 2. Title Bar ---
        HBox titleBar = buildTitleBar();

        VBox shell = new VBox(11, titleBar, logo, brandBox, statusCluster, progressBar, skipHint);
        shell.setAlignment(Pos.CENTER);
        shell.setPadding(new Insets(16, 24, 16, 24));
        shell.setCursor(Cursor.HAND);
        // The two fills draw a one-pixel rim: the outer dark fill shows only in the 1 px inset
        // left around the translucent inner fill.
        shell.setBackground(new Background(
            new BackgroundFill(Color.web("#0b1120"), new CornerRadii(22), Insets.EMPTY),
            new BackgroundFill(Color.web("rgba(15, 23, 42, 0.88)"), new CornerRadii(22), new Insets(1))));
        shell.setBorder(new Border(new BorderStroke(
            Color.web("rgba(56, 189, 248, 0.28)"), BorderStrokeStyle.SOLID, new CornerRadii(22), new BorderWidths(1))));
        DropShadow shellShadow = new DropShadow();
        shellShadow.setColor(Color.web("rgba(0, 0, 0, 0.75)"));
        shellShadow.setRadius(24);
        shellShadow.setOffsetY(8);
        shell.setEffect(shellShadow);

        // Clicking the card skips the wait, but only after holdAndClose has stored a callback.
        shell.setOnMouseClicked(event -> triggerSkip());

        StackPane root = new StackPane(shell);
        root.setPadding(new Insets(12));
        root.setBackground(Background.EMPTY);

        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Caps the card at 460 px but keeps it 48 px narrower than the screen's usable width, so a
        // 440 px wide visual area gives a 392 px card.
        double shellWidth = Math.min(460, bounds.getWidth() - 48);
        double shellHeight = 280;
        shell.setPrefSize(shellWidth, shellHeight);
        shell.setMaxSize(shellWidth, shellHeight);

        // Adds 24 to each dimension for the root's 12 px padding on both sides, which leaves room
        // for the drop shadow. A 460×280 card needs a 484×304 scene.
        Scene scene = new Scene(root, shellWidth + 24, shellHeight + 24);
        scene.setFill(Color.TRANSPARENT);

        // Both stylesheets are optional, and a missing resource is skipped rather than stopping
        // startup.
        URL appCss = getClass().getResource("/app.css");
        if (appCss != null) {
            scene.getStylesheets().add(appCss.toExternalForm());
        }
        URL themeCss = getClass().getResource("/css/theme.css");
        if (themeCss != null) {
            scene.getStylesheets().add(themeCss.toExternalForm());
        }
        root.getStyleClass().addAll("dark", "dark-theme");

        // Any key skips, on the same condition as a click.
        scene.setOnKeyPressed(event -> triggerSkip());

        stage.setScene(scene);
        stage.centerOnScreen();

        // Only the title bar starts a drag; the spacer to the left of the close button is the part
        // that can be grabbed.
        enableDrag(titleBar);
    }

    /**
     * Sends the click and key handlers through the isClosing flag, so a second skip, or a skip
     * after the timer has fired, is ignored.
     */
    private void triggerSkip() {
        if (!isClosing && heldCallback != null) {
            isClosing = true;
            closeLater(heldCallback);
        }
    }

    private HBox buildTitleBar() {
        Button close = buildCloseButton();
        // Unlike the skip paths, this ends the whole JVM: Platform.exit stops the FX toolkit and
        // System.exit(0) follows, so the held callback never runs.
        close.setOnAction(e -> {
            isClosing = true;
            logo.stop();
            Platform.exit();
            System.exit(0);
        });

        // A growing spacer that pushes the close button to the right edge.
        Region dragArea = new Region();
        HBox.setHgrow(dragArea, Priority.ALWAYS);

        HBox titleBar = new HBox(dragArea, close);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(0, 0, 4, 0));
        return titleBar;
    }

    private Button buildCloseButton() {
        Button close = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 11);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        close.setGraphic(closeIcon);
        // Kept out of focus traversal, so a key press meant to skip the intro can't activate the
        // button.
        close.setFocusTraversable(false);
        
        close.setStyle("-fx-background-color: rgba(15, 28, 48, 0.80);\n" +
                "-fx-border-color: rgba(255, 255, 255, 0.12);\n" +
                "-fx-border-width: 1;\n" +
                "-fx-background-radius: 999;\n" +
                "-fx-border-radius: 999;\n" +
                "-fx-padding: 5 7;\n" +
                "-fx-cursor: hand;\n");

        // Hover swaps the whole inline style for a red version and turns the icon white, and exit
        // restores both. The two style strings must stay the same apart from their colors.
        close.setOnMouseEntered(event -> {
            close.setStyle("-fx-background-color: #ef4444;\n" +
                    "-fx-border-color: #dc2626;\n" +
                    "-fx-border-width: 1;\n" +
                    "-fx-background-radius: 999;\n" +
                    "-fx-border-radius: 999;\n" +
                    "-fx-padding: 5 7;\n" +
                    "-fx-cursor: hand;\n");
            closeIcon.setIconColor(Color.WHITE);
        });
        close.setOnMouseExited(event -> {
            close.setStyle("-fx-background-color: rgba(15, 28, 48, 0.80);\n" +
                    "-fx-border-color: rgba(255, 255, 255, 0.12);\n" +
                    "-fx-border-width: 1;\n" +
                    "-fx-background-radius: 999;\n" +
                    "-fx-border-radius: 999;\n" +
                    "-fx-padding: 5 7;\n" +
                    "-fx-cursor: hand;\n");
            closeIcon.setIconColor(Color.web("#94a3b8"));
        });

        return close;
    }

    private void enableDrag(HBox titleBar) {
        // Drag math: with a press at scene x 40 and the pointer later at screen x 500, the window
        // goes to x 460, so the pressed point stays under the pointer.
        titleBar.setOnMousePressed(event -> {
            dragOffsetX = event.getSceneX();
            dragOffsetY = event.getSceneY();
        });
        titleBar.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - dragOffsetX);
            stage.setY(event.getScreenY() - dragOffsetY);
        });
    }

    /**
     * Brings the window to the front and gives it focus so key presses reach the scene's skip
     * handler, then fades the root in over 360 ms.
     */
    public void show() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
        logo.play();

        FadeTransition fadeIn = new FadeTransition(Duration.millis(360), stage.getScene().getRoot());
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    /**
     * The logo stops and always-on-top is turned off only when the 240 ms fade ends. The stage
     * then closes before afterClose runs. This method neither checks nor sets isClosing, so
     * callers that need to close only once set the flag first, as triggerSkip and the hold timer
     * do.
     */
    public void closeLater(Runnable afterClose) {
        FadeTransition fadeOut = new FadeTransition(Duration.millis(240), stage.getScene().getRoot());
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(event -> {
            logo.stop();
            stage.setAlwaysOnTop(false);
            stage.close();
            if (afterClose != null) {
                afterClose.run();
            }
        });
        fadeOut.play();
    }
    
    public Stage getStage() {
        return stage;
    }
    
    /**
     * Fades out with no callback afterwards.
     */
    public void close() {
        closeLater(null);
    }

    /**
     * Keeps the intro visible for {@code millis} milliseconds or until the user
     * clicks or presses a key, whichever comes first, then fades out and runs
     * {@code afterClose}.
     */
    public void holdAndClose(long millis, Runnable afterClose) {
        // Storing the callback first is what turns on the click and key skip.
        this.heldCallback = afterClose;
        // A separate thread does the sleeping so the FX thread stays free to animate. The close is
        // posted back with Platform.runLater because the stage and its animations must be used on
        // the FX thread.
        Thread holdThread = new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
                // An interrupt cuts the wait short: the interrupt flag is restored and the close
                // is posted right away.
                Thread.currentThread().interrupt();
            }
            // No-op if the intro is already closing (flag guards it)
            Platform.runLater(() -> {
                if (!isClosing) {
                    isClosing = true;
                    closeLater(afterClose);
                }
            });
        }, "jalvezo-intro-hold");
        holdThread.start();
    }
}
