/*
 * Shows a borderless, always-on-top intro card while the application starts, with a logo, title,
 * feature chips and a looping sweep bar. The constructor builds the whole node tree and three
 * looping animations once. show() displays the stage and starts them. closeLater() or
 * holdAndClose() fade the card out, stop the loops, close the stage and then run a caller's
 * callback. orbitLayer is assigned inside buildLogo and must exist before the constructor builds
 * the rotation that targets it, while introMotion is shared by the close button, show and the
 * close path.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.util.AppIconSupport;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class LaunchIntroScreen {

    private final Stage stage;
    /**
     * Groups the orbit, pulse and sweep loops so that one play or stop call controls all three. It
     * is assigned last in the constructor, but the close button's handler only reads it when
     * clicked, after construction has finished.
     */
    private final ParallelTransition introMotion;
    /**
     * Set as a side effect of buildLogo rather than here, so it cannot be final. It must be
     * non-null before the RotateTransition is created, or the rotation would have no node to turn.
     */
    private StackPane orbitLayer;
    /**
     * Scene coordinates of the last press on the title bar, so the same point of the card stays
     * under the cursor while dragging.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public LaunchIntroScreen(final Stage owner) {
        // TRANSPARENT removes the platform window decorations; with the transparent scene fill set
        // later, only the rounded card is painted.
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setTitle("JalveZo Studio");
        AppIconSupport.apply(stage);

        // An owner is attached only when it already has a scene, and modality has to be chosen
        // before the stage is first shown. WINDOW_MODAL blocks input to that owner while the intro
        // is open; without a usable owner the intro blocks nothing.
        if (owner != null && owner.getScene() != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.NONE);
        }

        // buildLogo also assigns orbitLayer, which the rotation below depends on.
        StackPane logoStack = buildLogo();
        Region loadingSweep = buildSweep();

        Label kicker = new Label("Cloud Operations Workbench");
        kicker.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #6f869d; -fx-letter-spacing: 0.8px;");

        Label title = new Label("JalveZo Studio");
        title.setStyle("-fx-font-size: 44px; -fx-font-weight: 900; -fx-text-fill: #0f2740;");

        Label badge = new Label("BETA");
        badge.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #eef4ff, #dfeafe);
                -fx-border-color: #c8daf8;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-padding: 5 10 5 10;
                -fx-font-size: 10px;
                -fx-font-weight: 900;
                -fx-text-fill: #25579d;
                -fx-letter-spacing: 1px;
                """);

        HBox titleRow = new HBox(10, title, badge);
        titleRow.setAlignment(Pos.CENTER);

        Label description = new Label("Operate clusters, containers, diagnostics, and dashboards from one focused operational workspace.");
        description.setWrapText(true);
        description.setMaxWidth(560);
        description.setAlignment(Pos.CENTER);
        description.setStyle("-fx-font-size: 15px; -fx-font-weight: 700; -fx-text-fill: #61788f;");

        HBox chips = new HBox(10,
                createChip("Kubernetes"),
                createChip("Docker"),
                createChip("Diagnostics"),
                createChip("Dashboards"));
        chips.setAlignment(Pos.CENTER);

        Label footer = new Label("Starting the local control plane");
        footer.setStyle("-fx-font-size: 11px; -fx-font-weight: 900; -fx-text-fill: #2f5f93;");

        Region leftLine = line(
                "to right",
                "transparent, rgba(44,118,188,0.0), rgba(44,118,188,0.44)");

        Region rightLine = line(
                "to right",
                "rgba(44,118,188,0.44), rgba(44,118,188,0.0), transparent");

        HBox footerRow = new HBox(16, leftLine, footer, rightLine);
        footerRow.setAlignment(Pos.CENTER);

        HBox titleBar = buildTitleBar();

        // The title bar comes first so the close button sits at the top edge of the card.
        VBox content = new VBox(18, titleBar, logoStack, kicker, titleRow, description, chips, loadingSweep, footerRow);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(34, 42, 34, 42));
        // Two fills are layered: an opaque base, then a faint tint inset by one pixel on top of
        // it, both with the same 30-pixel corner radius as the border.
        content.setBackground(new Background(
                new BackgroundFill(Color.web("#fbfcfe"), new CornerRadii(30), Insets.EMPTY),
                new BackgroundFill(Color.web("rgba(56,107,168,0.03)"), new CornerRadii(30), new Insets(1))));
        content.setBorder(new Border(new BorderStroke(
                Color.web("#d4e1ed"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(30),
                new BorderWidths(1))));
        content.setEffect(null);

        StackPane root = new StackPane(content);
        root.setPadding(Insets.EMPTY);
        root.setBackground(Background.EMPTY);

        // Fit the card to the primary screen, within fixed minimum and maximum sizes
        var bounds = Screen.getPrimary().getVisualBounds();
        // Each side is the screen size minus a margin, clamped between a minimum and a maximum.
        // For a 1366×768 visual area, 1278 clamps to 796 and 668 clamps to 460. For 560×400, 472
        // rises to 516 and 300 rises to 340, so the minimum wins even on a smaller screen.
        double sceneWidth = Math.min(796, Math.max(516, bounds.getWidth() - 88));
        double sceneHeight = Math.min(460, Math.max(340, bounds.getHeight() - 100));
        content.setPrefSize(sceneWidth, sceneHeight);
        content.setMaxSize(sceneWidth, sceneHeight);

        // The scene is exactly the card's size and the root has no padding, so the card fills the
        // whole window.
        Scene scene = new Scene(root, sceneWidth, sceneHeight);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.centerOnScreen();
        // Only the title bar row moves the window; drags on the rest of the card do nothing.
        enableDrag(titleBar);

        // Only the ring and its two accents turn, one full turn every ten seconds, while the plate
        // and mark stay still.
        RotateTransition orbit = new RotateTransition(Duration.seconds(10), orbitLayer);
        orbit.setByAngle(360);
        orbit.setCycleCount(Animation.INDEFINITE);

        // Two 1.8-second halves grow to 1.045 and shrink back to 1.0, giving a 3.6-second pulse
        // that ends where it starts, so each repeat has no jump.
        ScaleTransition pulseIn = new ScaleTransition(Duration.seconds(1.8), logoStack);
        pulseIn.setFromX(1.0);
        pulseIn.setFromY(1.0);
        pulseIn.setToX(1.045);
        pulseIn.setToY(1.045);

        ScaleTransition pulseOut = new ScaleTransition(Duration.seconds(1.8), logoStack);
        pulseOut.setFromX(1.045);
        pulseOut.setFromY(1.045);
        pulseOut.setToX(1.0);
        pulseOut.setToY(1.0);

        SequentialTransition glow = new SequentialTransition(pulseIn, pulseOut);
        glow.setCycleCount(Animation.INDEFINITE);

        // Each cycle slides the bar from -200 to 200 and restarts at -200. Translation does not
        // change layout, so at the ends the bar is drawn outside its slot.
        TranslateTransition sweep = new TranslateTransition(Duration.seconds(1.9), loadingSweep);
        sweep.setFromX(-200);
        sweep.setToX(200);
        sweep.setCycleCount(Animation.INDEFINITE);

        // Every child loops indefinitely, so the group never finishes by itself and has to be
        // stopped explicitly. Nothing plays until show() is called.
        introMotion = new ParallelTransition(orbit, glow, sweep);
    }

    private HBox buildTitleBar() {
        Button closeButton = buildCloseButton();
        // The button ends the whole application, not just the intro. System.exit terminates the
        // JVM after Platform.exit, whatever else is still running.
        closeButton.setOnAction(event -> {
            introMotion.stop();
            Platform.exit();
            System.exit(0);
        });

        Region spacer = new Region();
        // The growing spacer pushes the close button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox titleBar = new HBox(spacer, closeButton);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(0, 0, 4, 0));
        return titleBar;
    }

    private Button buildCloseButton() {
        Button button = new Button("✕");
        // This keeps keyboard focus traversal from landing on the button.
        button.setFocusTraversable(false);
        button.setStyle("""
                -fx-background-color: rgba(255,255,255,0.66);
                -fx-border-color: #d6e1eb;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-text-fill: #6d8197;
                -fx-font-size: 11px;
                -fx-font-weight: 900;
                -fx-padding: 6 10 6 10;
                """);
        // setStyle replaces the whole inline style, so the hover and exit handlers each carry a
        // full copy. The exit string has to match the base style above, or leaving the button
        // would change its look.
        button.setOnMouseEntered(event -> button.setStyle("""
                -fx-background-color: #fff1f1;
                -fx-border-color: #efc0c0;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-text-fill: #b83c3c;
                -fx-font-size: 11px;
                -fx-font-weight: 900;
                -fx-padding: 6 10 6 10;
                """));
        button.setOnMouseExited(event -> button.setStyle("""
                -fx-background-color: rgba(255,255,255,0.66);
                -fx-border-color: #d6e1eb;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-text-fill: #6d8197;
                -fx-font-size: 11px;
                -fx-font-weight: 900;
                -fx-padding: 6 10 6 10;
                """));
        return button;
    }

    private void enableDrag(final HBox dragRegion) {
        // For example, a press at scene point (300, 20) followed by a drag to screen point (900,
        // 400) moves the stage to (600, 380).
        dragRegion.setOnMousePressed(event -> {
            dragOffsetX = event.getSceneX();
            dragOffsetY = event.getSceneY();
        });
        dragRegion.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - dragOffsetX);
            stage.setY(event.getScreenY() - dragOffsetY);
        });
    }

    private StackPane buildLogo() {
        // StackPane paints children back to front in the order given below, so this 64-radius halo
        // sits behind everything else.
        Circle glow = new Circle(64, Color.web("rgba(64,145,222,0.16)"));

        Circle orbitRing = new Circle(48);
        orbitRing.setFill(Color.TRANSPARENT);
        orbitRing.setStroke(Color.web("rgba(36,98,156,0.30)"));
        orbitRing.setStrokeWidth(1.2);

        Circle orbitAccentA = new Circle(4.5, Color.web("#4ea3ec"));
        // Accent A sits on top of the 48-radius ring. Accent B's offset (36, 30) is about 46.9
        // from the centre, which puts it just inside the ring.
        orbitAccentA.setTranslateY(-48);

        Circle orbitAccentB = new Circle(3.5, Color.web("#92c8ff"));
        orbitAccentB.setTranslateX(36);
        orbitAccentB.setTranslateY(30);

        // Only these three nodes rotate, because the RotateTransition targets this pane.
        orbitLayer = new StackPane(orbitRing, orbitAccentA, orbitAccentB);

        Rectangle plate = new Rectangle(94, 94);
        plate.setArcWidth(28);
        plate.setArcHeight(28);
        plate.setFill(Color.web("#103257"));
        plate.setStroke(Color.web("#d7e4ef"));
        plate.setStrokeWidth(1.2);

        Rectangle tile = new Rectangle(72, 72);
        tile.setArcWidth(24);
        tile.setArcHeight(24);
        tile.setFill(Color.web("#2d6794"));

        Rectangle tileShadow = new Rectangle(72, 72);
        tileShadow.setArcWidth(24);
        tileShadow.setArcHeight(24);
        tileShadow.setFill(Color.web("rgba(7,20,34,0.12)"));
        tileShadow.setTranslateX(0.7);
        tileShadow.setTranslateY(1.1);

        Rectangle tileInnerGlow = new Rectangle(72, 72);
        tileInnerGlow.setArcWidth(24);
        tileInnerGlow.setArcHeight(24);
        tileInnerGlow.setFill(Color.TRANSPARENT);
        tileInnerGlow.setStroke(Color.web("rgba(255,255,255,0.14)"));
        tileInnerGlow.setStrokeWidth(1.0);

        Rectangle tileHighlight = new Rectangle(72, 24);
        tileHighlight.setArcWidth(24);
        tileHighlight.setArcHeight(24);
        tileHighlight.setFill(Color.web("rgba(255,255,255,0.10)"));
        tileHighlight.setTranslateY(-22);

        SVGPath leftArm = new SVGPath();
        leftArm.setContent("M0 0 H7 V40 H0 Z");
        leftArm.setFill(Color.WHITE);
        // The 7×40 path drawn at 0.58 scale covers about 4×23 pixels; the scale is applied about
        // the node's centre.
        leftArm.setScaleX(0.58);
        leftArm.setScaleY(0.58);
        leftArm.setTranslateX(-9.8);
        leftArm.setTranslateY(0.8);

        SVGPath rightArm = new SVGPath();
        rightArm.setContent("M0 0 H6 V40 H0 Z M6 20 L24 0 H32 L15 20 L32 40 H24 L6 20 Z");
        rightArm.setFill(Color.web("#d9ecfc"));
        rightArm.setScaleX(0.53);
        rightArm.setScaleY(0.53);
        rightArm.setTranslateX(4.9);
        rightArm.setTranslateY(0.8);

        Rectangle pulse = new Rectangle(3.5, 24);
        pulse.setArcWidth(3.2);
        pulse.setArcHeight(3.2);
        pulse.setFill(Color.web("#edf6fd"));
        pulse.setTranslateX(-1.9);
        pulse.setTranslateY(0.9);

        Circle pulseDot = new Circle(2.2, Color.web("#f6fbff"));
        pulseDot.setTranslateX(10.8);
        pulseDot.setTranslateY(-11.7);

        // Listing order is painting order: the glow and orbit are at the back, the plate and tile
        // layers are in the middle, and the mark and pulse are on top.
        StackPane logoStack = new StackPane(
                glow,
                orbitLayer,
                plate,
                tileShadow,
                tile,
                tileHighlight,
                tileInnerGlow,
                leftArm,
                rightArm,
                pulse,
                pulseDot);
        // 138 pixels leaves room for the 128-pixel glow diameter.
        logoStack.setPrefSize(138, 138);
        return logoStack;
    }

    private Region buildSweep() {
        Region sweep = new Region();
        sweep.setPrefSize(132, 4);
        sweep.setStyle("""
                -fx-background-color: linear-gradient(to right, transparent, rgba(74,156,233,0.0), rgba(74,156,233,0.95), rgba(74,156,233,0.0), transparent);
                -fx-background-radius: 999;
                """);
        return sweep;
    }

    private Region line(final String direction, final String colorStops) {
        Region line = new Region();
        line.setPrefSize(108, 2);
        HBox.setHgrow(line, Priority.NEVER);
        // Both arguments are spliced verbatim into a CSS linear-gradient, so callers must pass a
        // valid gradient direction and comma-separated stops.
        line.setStyle("-fx-background-color: linear-gradient(" + direction + ", " + colorStops + ");");
        return line;
    }

    private Label createChip(final String text) {
        Label chip = new Label(text);
        chip.setStyle("""
                -fx-background-color: rgba(255,255,255,0.78);
                -fx-border-color: #d3e0eb;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-padding: 7 12 7 12;
                -fx-font-size: 11px;
                -fx-font-weight: 800;
                -fx-text-fill: #274a6d;
                """);
        return chip;
    }

    public void show() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
        introMotion.play();

        // The fade targets the root node rather than the stage, so the card appears over the
        // transparent window.
        FadeTransition reveal = new FadeTransition(Duration.millis(360), stage.getScene().getRoot());
        reveal.setFromValue(0.0);
        reveal.setToValue(1.0);
        reveal.play();
    }

    public void closeLater(final Runnable onFinished) {
        // The stage is closed and the callback run only after the 240 ms fade completes. A null
        // callback is skipped.
        FadeTransition fadeOut = new FadeTransition(Duration.millis(240), stage.getScene().getRoot());
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(event -> {
            introMotion.stop();
            stage.setAlwaysOnTop(false);
            stage.close();
            if (onFinished != null) {
                onFinished.run();
            }
        });
        fadeOut.play();
    }

    public void holdAndClose(final long durationMillis, final Runnable onFinished) {
        // Wait off the FX thread, then fade out on it
        new Thread(() -> {
            try {
                Thread.sleep(durationMillis);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            // Stage and node changes belong on the JavaFX application thread, so the fade-out is
            // queued there rather than run from this worker.
            Platform.runLater(() -> closeLater(onFinished));
        }, "jalvezo-intro-hold").start();
    }
}
