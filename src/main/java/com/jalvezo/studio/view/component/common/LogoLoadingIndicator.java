/*
 * Builds a fixed-size animated busy indicator from stacked layers. At the back is a faint halo,
 * then a dashed outer ring that spins counterclockwise, then an orbit layer whose two glowing dots
 * spin clockwise, and on top a central logo (or a blue circle if the image cannot be read) that
 * pulses in scale. The three looping animations are created once in the constructor and are
 * started or stopped only together, through play and stop. Those two methods share the running
 * flag, so repeated calls have no extra effect. The pane starts itself when it enters a scene and
 * stops when it leaves, so callers rarely need explicit calls.
 */
package com.jalvezo.studio.view.component.common;

import java.io.InputStream;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.geometry.Pos;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class LogoLoadingIndicator extends StackPane {
    /**
     * Each preset fixes every dimension in pixels. boxSize is the square the pane is locked to,
     * and the circles fit only while their radii stay under half of it; for example, STANDARD's
     * halo is 34 + 3 = 37 against 78 / 2 = 39.
     */
    public enum Size {
        COMPACT(44, 24, 18, 16, 2.4, 1.8, 8),
        STANDARD(78, 44, 34, 28, 3.8, 2.8, 14),
        LARGE(104, 60, 46, 38, 5.0, 3.6, 18);

        public final double boxSize;
        public final double logoSize;
        public final double outerRadius;
        public final double orbitRadius;
        public final double satARadius;
        public final double satBRadius;
        public final double glowRadius;

        Size(double boxSize, double logoSize, double outerRadius, double orbitRadius, double satARadius, double satBRadius, double glowRadius) {
            this.boxSize = boxSize;
            this.logoSize = logoSize;
            this.outerRadius = outerRadius;
            this.orbitRadius = orbitRadius;
            this.satARadius = satARadius;
            this.satBRadius = satBRadius;
            this.glowRadius = glowRadius;
        }
    }

    private final Size indicatorSize;
    private final RotateTransition outerRingAnim;
    private final RotateTransition orbitAnim;
    private final SequentialTransition breatheAnim;
    /**
     * Checked by play and stop so each acts only on a real state change, letting the scene
     * listener and outside callers both call them without restarting animations mid-cycle.
     */
    private boolean running = false;

    public LogoLoadingIndicator() {
        this(Size.STANDARD);
    }

    public LogoLoadingIndicator(Size size) {
        // A null size falls back to STANDARD, so every later dimension lookup has a value.
        this.indicatorSize = size != null ? size : Size.STANDARD;

        setAlignment(Pos.CENTER);
        // Setting pref, min and max to the same value locks the pane to a square that parent
        // layouts can neither stretch nor shrink.
        setPrefSize(indicatorSize.boxSize, indicatorSize.boxSize);
        setMinSize(indicatorSize.boxSize, indicatorSize.boxSize);
        setMaxSize(indicatorSize.boxSize, indicatorSize.boxSize);
        getStyleClass().add("logo-loading-indicator");

        // The halo sits 3 px outside the outer ring and never moves.
        Circle ambientHalo = new Circle(indicatorSize.outerRadius + 3.0, Color.TRANSPARENT);
        ambientHalo.getStyleClass().add("virtual-loading-halo");
        ambientHalo.setStroke(Color.web("rgba(56, 189, 248, 0.25)"));
        ambientHalo.setStrokeWidth(1.2);

        Circle outerRing = new Circle(indicatorSize.outerRadius, Color.TRANSPARENT);
        outerRing.getStyleClass().add("virtual-loading-ring-outer");
        outerRing.setStroke(Color.web("rgba(56, 189, 248, 0.55)"));
        outerRing.setStrokeWidth(1.8);
        // The stroke alternates 14 px on, 9 off, 6 on, 9 off, repeating every 38 px of
        // circumference, which makes the rotation visible.
        outerRing.getStrokeDashArray().addAll(14.0, 9.0, 6.0, 9.0);
        outerRingAnim = new RotateTransition(Duration.seconds(4.0), outerRing);
        // A negative angle turns the ring counterclockwise, one full turn every 4 s, opposite to
        // the orbit layer.
        outerRingAnim.setByAngle(-360.0);
        outerRingAnim.setInterpolator(Interpolator.LINEAR);
        outerRingAnim.setCycleCount(Animation.INDEFINITE);

        Circle orbitTrack = new Circle(indicatorSize.orbitRadius, Color.TRANSPARENT);
        orbitTrack.getStyleClass().add("virtual-loading-ring-inner");
        orbitTrack.setStroke(Color.web("rgba(56, 189, 248, 0.30)"));
        orbitTrack.setStrokeWidth(1.0);

        Circle satelliteA = new Circle(indicatorSize.satARadius, Color.web("#38bdf8"));
        satelliteA.getStyleClass().add("virtual-loading-dot-primary");
        DropShadow glowA = new DropShadow(8, Color.web("rgba(56, 189, 248, 0.75)"));
        glowA.setSpread(0.2);
        satelliteA.setEffect(glowA);
        // The StackPane centres each dot, so a translate of minus orbitRadius on Y puts satellite
        // A at the top of the track.
        satelliteA.setTranslateY(-indicatorSize.orbitRadius);

        Circle satelliteB = new Circle(indicatorSize.satBRadius, Color.web("#10b981"));
        satelliteB.getStyleClass().add("virtual-loading-dot-secondary");
        DropShadow glowB = new DropShadow(7, Color.web("rgba(16, 185, 129, 0.70)"));
        glowB.setSpread(0.2);
        satelliteB.setEffect(glowB);
        // 0.86 and 0.50 approximate cos 30° and sin 30°, placing B on the track 30° below the
        // right horizontal; for STANDARD that is (24.08, 14) from the centre at radius 28.
        satelliteB.setTranslateX(indicatorSize.orbitRadius * 0.86);
        satelliteB.setTranslateY(indicatorSize.orbitRadius * 0.50);

        // Rotating the whole layer carries both dots round the centre, so they need no animations
        // of their own; it makes one clockwise turn every 2.4 s.
        StackPane orbitLayer = new StackPane(orbitTrack, satelliteA, satelliteB);
        orbitLayer.setPrefSize(indicatorSize.boxSize * 0.85, indicatorSize.boxSize * 0.85);
        orbitLayer.setAlignment(Pos.CENTER);
        orbitAnim = new RotateTransition(Duration.seconds(2.4), orbitLayer);
        orbitAnim.setByAngle(360.0);
        orbitAnim.setInterpolator(Interpolator.LINEAR);
        orbitAnim.setCycleCount(Animation.INDEFINITE);

        ImageView logoView = null;
        // Any missing resource or exception while loading leaves logoView null, which selects the
        // fallback circle below; the stream is closed either way.
        try (InputStream stream = this.getClass().getResourceAsStream("/icons/app.png")) {
            if (stream != null) {
                // The image is decoded at up to 128×128, keeping its ratio and smoothing, then
                // scaled down to logoSize by the fit settings.
                Image iconImg = new Image(stream, 128, 128, true, true);
                logoView = new ImageView(iconImg);
                logoView.setFitWidth(indicatorSize.logoSize);
                logoView.setFitHeight(indicatorSize.logoSize);
                logoView.setPreserveRatio(true);
                logoView.setSmooth(true);
            }
        } catch (Exception ignored) {}

        javafx.scene.Node logoNode;
        if (logoView != null) {
            logoNode = logoView;
        } else {
            // Visual fallback when logo resource is missing.
            Circle fallback = new Circle(indicatorSize.logoSize * 0.42, Color.web("#2563eb"));
            // The fallback radius is 0.42 of logoSize, so for STANDARD it is 18.48 px, a 37 px
            // disc inside the 44 px logo slot.
            logoNode = fallback;
        }

        DropShadow logoGlow = new DropShadow();
        logoGlow.setColor(Color.web("rgba(56, 189, 248, 0.45)"));
        logoGlow.setRadius(indicatorSize.glowRadius);
        logoGlow.setSpread(0.12);
        // The glow goes on whichever node was chosen, so the image and the fallback look alike.
        logoNode.setEffect(logoGlow);

        ScaleTransition breatheUp = new ScaleTransition(Duration.seconds(1.1), logoNode);
        breatheUp.setFromX(1.0);
        breatheUp.setFromY(1.0);
        breatheUp.setToX(1.08);
        breatheUp.setToY(1.08);
        breatheUp.setInterpolator(Interpolator.EASE_BOTH);

        ScaleTransition breatheDown = new ScaleTransition(Duration.seconds(1.1), logoNode);
        breatheDown.setFromX(1.08);
        breatheDown.setFromY(1.08);
        breatheDown.setToX(1.0);
        breatheDown.setToY(1.0);
        breatheDown.setInterpolator(Interpolator.EASE_BOTH);

        // Up then down take 1.1 s each, giving a 2.2 s pulse from 1.0 to 1.08 and back; each end
        // value matches the next start, so the loop has no jump.
        breatheAnim = new SequentialTransition(breatheUp, breatheDown);
        breatheAnim.setCycleCount(Animation.INDEFINITE);

        // Child order is drawing order: the halo is at the back and the logo is drawn last, on
        // top.
        getChildren().addAll(ambientHalo, outerRing, orbitLayer, logoNode);

        // Ties the animations to scene membership, so they do not keep running while the node is
        // detached.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                play();
            } else {
                stop();
            }
        });
    }

    public void play() {
        if (!running) {
            outerRingAnim.playFromStart();
            orbitAnim.playFromStart();
            breatheAnim.playFromStart();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            outerRingAnim.stop();
            orbitAnim.stop();
            breatheAnim.stop();
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
