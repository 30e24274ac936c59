/*
 * Shows a small borderless, always-on-top splash window while a workspace loads. The constructor
 * builds the whole scene and two looping logo animations. show() displays the window with a short
 * fade-in and starts the loops, and setStatus() changes the caption from any thread. close() fades
 * the window out, stops the loops, closes it and then runs an optional callback. The looping
 * animations are created once and reused by show and close.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.util.AppIconSupport;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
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

public final class WorkspaceLoadingScreen {

	private final Stage stage;
	private final RotateTransition orbitSpin;
	private final SequentialTransition badgePulse;
	/**
	 * Starts with the same text that setStatus falls back to, so the caption reads the same before
	 * any status arrives and after a blank one.
	 */
	private final Label statusLabel = new Label("Loading workspace...");

	public WorkspaceLoadingScreen(Stage owner) {
		stage = new Stage(StageStyle.TRANSPARENT);
		stage.setAlwaysOnTop(true);
		stage.setTitle("JalveZo Studio");
		AppIconSupport.apply(stage);
		// Owner and modality must be set before the stage is first shown. The window is modal to
		// its owner only when that owner already has a scene; otherwise the splash blocks no other
		// window.
		if (owner != null && owner.getScene() != null) {
			stage.initOwner(owner);
			stage.initModality(Modality.WINDOW_MODAL);
		} else {
			stage.initModality(Modality.NONE);
		}

		StackPane logoPane = buildLogo();
		Label title = new Label("JalveZo Studio");
		title.setStyle("-fx-font-size: 11px; -fx-font-weight: 900; -fx-text-fill: #5f7b95; -fx-letter-spacing: 0.8px;");
		Label subtitle = new Label("Preparing your workspace");
		subtitle.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #102940;");
		statusLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #667d93;");
		statusLabel.setWrapText(true);
		statusLabel.setAlignment(Pos.CENTER);

		Region progress = new Region();
		progress.setPrefSize(120, 3);
		progress.setStyle("""
				-fx-background-color: linear-gradient(to right, transparent, rgba(47,103,148,0.85), transparent);
				-fx-background-radius: 999;
				""");

		VBox content = new VBox(14, logoPane, title, subtitle, statusLabel, progress);
		content.setAlignment(Pos.CENTER);
		content.setPadding(new Insets(26, 30, 26, 30));
		content.setBackground(new Background(new BackgroundFill(Color.web("#fbfcfe"), new CornerRadii(26), Insets.EMPTY)));
		content.setEffect(null);
		content.setStyle("""
				-fx-border-color: #d6e1eb;
				-fx-border-width: 1;
				-fx-border-radius: 26;
				-fx-background-radius: 26;
				""");

		StackPane rootPane = new StackPane(content);
		rootPane.setPadding(Insets.EMPTY);
		rootPane.setBackground(Background.EMPTY);
		// Width is capped at 396 and kept at least 320, leaving a 96 px margin on narrower
		// screens: a 1366 px-wide visual area gives 396, and a 400 px one gives max(320, 304) =
		// 320.
		double maxVisualWidth = Math.max(320, Screen.getPrimary().getVisualBounds().getWidth() - 96);
		double sceneWidth = Math.min(396, maxVisualWidth);
		double sceneHeight = 244;
		Scene scene = new Scene(rootPane, sceneWidth, sceneHeight);
		// The transparent scene fill and the empty root background let only the rounded card show,
		// so its 26 px corners are not drawn over a square backdrop.
		scene.setFill(Color.TRANSPARENT);
		stage.setScene(scene);
		stage.centerOnScreen();
		// Pinning the card to the scene size keeps the StackPane root from stretching or shrinking
		// it.
		content.setPrefSize(sceneWidth, sceneHeight);
		content.setMaxSize(sceneWidth, sceneHeight);

		// Index 1 is the orbit layer because buildLogo adds halo first and orbitLayer second;
		// changing that order makes this rotate a different node.
		orbitSpin = new RotateTransition(Duration.seconds(2.8), (javafx.scene.Node) logoPane.getChildren().get(1));
		orbitSpin.setByAngle(360);
		orbitSpin.setCycleCount(RotateTransition.INDEFINITE);

		// Grow and shrink each take 1.1 s, so one pulse lasts 2.2 s and peaks at 4% larger; they
		// scale the whole logo, including the spinning orbit layer.
		ScaleTransition grow = new ScaleTransition(Duration.seconds(1.1), logoPane);
		grow.setFromX(1.0);
		grow.setFromY(1.0);
		grow.setToX(1.04);
		grow.setToY(1.04);
		ScaleTransition shrink = new ScaleTransition(Duration.seconds(1.1), logoPane);
		shrink.setFromX(1.04);
		shrink.setFromY(1.04);
		shrink.setToX(1.0);
		shrink.setToY(1.0);
		badgePulse = new SequentialTransition(grow, shrink);
		badgePulse.setCycleCount(SequentialTransition.INDEFINITE);
	}

	public void setStatus(String status) {
		// Posts the update to the JavaFX thread so background loaders can report progress; null or
		// blank input restores the default caption.
		Platform.runLater(() -> statusLabel.setText(status != null && !status.isBlank() ? status : "Loading workspace..."));
	}

	public void show() {
		stage.show();
		stage.toFront();
		orbitSpin.play();
		badgePulse.play();
		// A new fade is built on each call and starts the root at opacity 0, so the window appears
		// over 180 ms instead of popping in.
		FadeTransition fadeIn = new FadeTransition(Duration.millis(180), stage.getScene().getRoot());
		fadeIn.setFromValue(0);
		fadeIn.setToValue(1);
		fadeIn.play();
	}

	public void close(Runnable afterClose) {
		FadeTransition fadeOut = new FadeTransition(Duration.millis(180), stage.getScene().getRoot());
		fadeOut.setFromValue(1);
		fadeOut.setToValue(0);
		// Cleanup waits for the fade to finish so the window is not removed mid-fade; the callback
		// runs only after the stage is closed, and a null callback is skipped.
		fadeOut.setOnFinished(event -> {
			orbitSpin.stop();
			badgePulse.stop();
			stage.setAlwaysOnTop(false);
			stage.close();
			if (afterClose != null) {
				afterClose.run();
			}
		});
		fadeOut.play();
	}

	/**
	 * Layers are stacked back to front in the order passed to StackPane; the orbit layer must stay
	 * second because the constructor reads it by index.
	 */
	private StackPane buildLogo() {
		Circle halo = new Circle(44, Color.web("rgba(64,145,222,0.15)"));
		Circle orbit = new Circle(32);
		orbit.setFill(Color.TRANSPARENT);
		orbit.setStroke(Color.web("rgba(36,98,156,0.24)"));
		orbit.setStrokeWidth(1.2);
		Circle orbitDotTop = new Circle(3.8, Color.web("#4ea3ec"));
		// The dots are offset from the layer centre so they turn with the ring: the top one sits
		// on the 32 px radius, and the other at (24, 18) is 30 px out.
		orbitDotTop.setTranslateY(-32);
		Circle orbitDotRight = new Circle(3., Color.web("#92c8ff"));
		orbitDotRight.setTranslateX(24);
		orbitDotRight.setTranslateY(18);
		StackPane orbitLayer = new StackPane(orbit, orbitDotTop, orbitDotRight);

		Rectangle shellOuter = new Rectangle(68, 68);
		shellOuter.setArcWidth(22);
		shellOuter.setArcHeight(22);
		shellOuter.setFill(Color.web("#103257"));
		shellOuter.setStroke(Color.web("#d7e4ef"));
		shellOuter.setStrokeWidth(1.1);

		Rectangle shellInner = new Rectangle(52, 52);
		shellInner.setArcWidth(18);
		shellInner.setArcHeight(18);
		shellInner.setFill(Color.web("#2d6794"));

		Rectangle gloss = new Rectangle(52, 17);
		gloss.setArcWidth(18);
		gloss.setArcHeight(18);
		gloss.setFill(Color.web("rgba(255,255,255,0.10)"));
		gloss.setTranslateY(-16);

		SVGPath iLeft = new SVGPath();
		iLeft.setContent("M0 0 H7 V40 H0 Z");
		iLeft.setFill(Color.WHITE);
		iLeft.setScaleX(0.45);
		iLeft.setScaleY(0.45);
		iLeft.setTranslateX(-7.2);
		iLeft.setTranslateY(0.6);

		SVGPath k = new SVGPath();
		k.setContent("M0 0 H6 V40 H0 Z M6 20 L24 0 H32 L15 20 L32 40 H24 L6 20 Z");
		k.setFill(Color.web("#d9ecfc"));
		k.setScaleX(0.42);
		k.setScaleY(0.42);
		k.setTranslateX(3.9);
		k.setTranslateY(0.6);

		Rectangle iRight = new Rectangle(3, 18);
		iRight.setArcWidth(3);
		iRight.setArcHeight(3);
		iRight.setFill(Color.web("#edf6fd"));
		iRight.setTranslateX(-1.5);
		iRight.setTranslateY(0.8);

		Circle iDot = new Circle(1.7, Color.web("#f6fbff"));
		iDot.setTranslateX(8.4);
		iDot.setTranslateY(-9.4);

		StackPane logo = new StackPane(halo, orbitLayer, shellOuter, shellInner, gloss, iLeft, k, iRight, iDot);
		logo.setPrefSize(110, 110);
		return logo;
	}
}
