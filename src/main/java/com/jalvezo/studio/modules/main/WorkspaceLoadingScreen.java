/*
 * Shows a borderless, always-on-top splash window that tracks workspace startup as three numbered
 * stages. It has a stage tracker, a progress bar and a status line with a pulsing dot. The
 * constructor builds the whole scene graph, and show() and close(Runnable) fade the root in and
 * out. Callers on any thread report progress through setPhase or setStatus. Both post their work
 * to the JavaFX thread and restyle the shared pill nodes through updateStagePillStyle. setStatus
 * infers the phase from keywords in the text.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.util.AppIconSupport;

import java.net.URL;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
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
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public final class WorkspaceLoadingScreen {
  private final Stage stage;
  private final LogoLoadingIndicator logo = new LogoLoadingIndicator(LogoLoadingIndicator.Size.STANDARD);
  private final Label statusLabel = new Label("Initializing workspace...");
  /**
   * Starts indeterminate (negative progress) and stays that way until the first setPhase call
   * gives it a fixed fraction.
   */
  private final ProgressBar progressBar = new ProgressBar(-1d);
  private final HBox stage1Pill;
  private final HBox stage2Pill;
  private final HBox stage3Pill;
  private final ScaleTransition pulse;
  private final FadeTransition fade;
  /**
   * Records the last phase applied by setPhase, including values outside 1 to 3.
   */
  private int currentPhase = 1;

  public WorkspaceLoadingScreen(Stage owner) {
    // TRANSPARENT style together with the transparent scene fill and empty root background leaves
    // only the rounded shell and its shadow visible.
    this.stage = new Stage(StageStyle.TRANSPARENT);
    stage.setAlwaysOnTop(true);
    stage.setTitle("JalveZo Studio");
    AppIconSupport.apply(stage);
    // The window is modal to an owner only when that owner already has a scene; otherwise it is
    // shown unowned and non-modal.
    if (owner != null && owner.getScene() != null) {
      stage.initOwner(owner);
      stage.initModality(Modality.WINDOW_MODAL);
    } else {
      stage.initModality(Modality.NONE);
    }

    /* Title Typography */
    Label eyebrow = new Label("WORKSPACE INITIALIZATION");
    eyebrow.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 900; -fx-text-fill: #38bdf8; -fx-letter-spacing: 1.2px;");

    Label title = new Label("Opening JalveZo Studio");
    title.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #ffffff;");
    VBox titleBox = new VBox(3d, eyebrow, title);
    titleBox.setAlignment(Pos.CENTER);

    /* 3-Stage Tracker */
    stage1Pill = createStagePill("1", "Services", true, false);
    stage2Pill = createStagePill("2", "Cluster", false, false);
    stage3Pill = createStagePill("3", "Workspace", false, false);

    Region line1 = createStageLine();
    Region line2 = createStageLine();

    HBox pipelineBox = new HBox(8d, stage1Pill, line1, stage2Pill, line2, stage3Pill);
    pipelineBox.setAlignment(Pos.CENTER);
    pipelineBox.setPadding(new Insets(6d, 0d, 4d, 0d));

    progressBar.setMaxWidth(Double.MAX_VALUE);
    progressBar.setPrefHeight(3.5d);
    progressBar.setStyle("-fx-accent: #0284c7; -fx-control-inner-background: rgba(255, 255, 255, 0.08);");

    // Pulsating status dot beacon
    Circle radarDotCore = new Circle(3.5, Color.web("#10b981"));
    Circle radarDotRing = new Circle(3.5, Color.web("#10b981"));
    radarDotRing.setOpacity(0.65d);

    // The scale and fade share a 1400 ms duration and both repeat indefinitely, so on each cycle
    // the ring grows to 2.3x while fading from 0.7 to 0.
    pulse = new ScaleTransition(Duration.millis(1400), radarDotRing);
    pulse.setFromX(1d);
    pulse.setFromY(1d);
    pulse.setToX(2.3d);
    pulse.setToY(2.3d);
    pulse.setCycleCount(Timeline.INDEFINITE);

    fade = new FadeTransition(Duration.millis(1400), radarDotRing);
    fade.setFromValue(0.7d);
    fade.setToValue(0d);
    fade.setCycleCount(Timeline.INDEFINITE);

    pulse.play();
    fade.play();

    StackPane radarBeacon = new StackPane(radarDotRing, radarDotCore);
    radarBeacon.setMinSize(16d, 16d);
    radarBeacon.setPrefSize(16d, 16d);
    radarBeacon.setMaxSize(16d, 16d);

    statusLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #94a3b8;");
    statusLabel.setWrapText(true);
    statusLabel.setAlignment(Pos.CENTER);

    HBox statusCluster = new HBox(8d, radarBeacon, statusLabel);
    statusCluster.setAlignment(Pos.CENTER);

    VBox shell = new VBox(15d, logo, titleBox, pipelineBox, progressBar, statusCluster);
    shell.setAlignment(Pos.CENTER);
    shell.setPadding(new Insets(26d, 32d, 26d, 32d));
    // The first fill is opaque and the second is inset by 1px and translucent, so a 1px edge of
    // the darker colour shows around the rounded shell.
    shell.setBackground(new Background(
      new BackgroundFill(Color.web("#0b1120"), new CornerRadii(26d), Insets.EMPTY),
      new BackgroundFill(Color.web("rgba(15, 23, 42, 0.85)"), new CornerRadii(26d), new Insets(1d))
    ));
    shell.setBorder(new Border(new BorderStroke(
      Color.web("rgba(56, 189, 248, 0.28)"),
      BorderStrokeStyle.SOLID,
      new CornerRadii(26d),
      new BorderWidths(1d)
    )));

    DropShadow shellShadow = new DropShadow();
    shellShadow.setColor(Color.web("rgba(0, 0, 0, 0.75)"));
    shellShadow.setRadius(26d);
    shellShadow.setOffsetY(8d);
    shell.setEffect(shellShadow);

    StackPane root = new StackPane(shell);
    root.setPadding(new Insets(12d));
    root.setBackground(Background.EMPTY);

    Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
    // Clamps the screen width minus 96 to the range 360 to 460. For example, a 1366-wide visual
    // area gives 1270, which becomes 460, and a 400-wide area gives 304, which becomes 360.
    double shellWidth = Math.min(460d, Math.max(360d, bounds.getWidth() - 96d));
    double shellHeight = 310d;
    shell.setPrefSize(shellWidth, shellHeight);
    shell.setMaxSize(shellWidth, shellHeight);

    // The extra 24 on each axis covers the root's 12px padding on every side, which leaves room
    // for the drop shadow.
    Scene scene = new Scene(root, shellWidth + 24d, shellHeight + 24d);
    scene.setFill(Color.TRANSPARENT);
    // Apply the application stylesheets when they are available
    URL appCss = getClass().getResource("/app.css");
    // A stylesheet that cannot be found on the classpath is skipped rather than failing
    // construction.
    if (appCss != null) {
      scene.getStylesheets().add(appCss.toExternalForm());
    }
    URL themeCss = getClass().getResource("/css/theme.css");
    if (themeCss != null) {
      scene.getStylesheets().add(themeCss.toExternalForm());
    }
    root.getStyleClass().addAll("dark", "dark-theme");
    stage.setScene(scene);
    stage.centerOnScreen();
  }

  private HBox createStagePill(String num, String name, boolean active, boolean completed) {
    final Label numLabel = new Label(completed ? "✔" : num);
    numLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 900;");
    final Label nameLabel = new Label(name);
    nameLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700;");
    HBox pill = new HBox(5d, numLabel, nameLabel);
    pill.setAlignment(Pos.CENTER);
    pill.setPadding(new Insets(4d, 10d, 4d, 10d));

    // The labels and the original number are kept in the pill's property map so that
    // updateStagePillStyle can find them later without extra fields. These keys must stay in step
    // with the lookups there.
    pill.getProperties().put("numLabel", numLabel);
    pill.getProperties().put("nameLabel", nameLabel);
    pill.getProperties().put("num", num);

    updateStagePillStyle(pill, active, completed);
    return pill;
  }

  /**
   * Completed takes precedence over active when both are true. Each branch resets the number text,
   * so a pill can move back from the check mark to its digit.
   */
  private void updateStagePillStyle(HBox pill, boolean active, boolean completed) {
    Label numLabel = (Label) pill.getProperties().get("numLabel");
    Label nameLabel = (Label) pill.getProperties().get("nameLabel");
    String num = (String) pill.getProperties().get("num");

    if (completed) {
      numLabel.setText("✔");
      pill.setStyle(
        "-fx-background-color: rgba(16, 185, 129, 0.16);\n" +
        "-fx-border-color: rgba(16, 185, 129, 0.45);\n" +
        "-fx-border-width: 1;\n" +
        "-fx-background-radius: 999;\n" +
        "-fx-border-radius: 999;\n" +
        "-fx-effect: dropshadow(gaussian, rgba(16, 185, 129, 0.25), 6, 0.2, 0, 1);\n"
      );
      numLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 900; -fx-text-fill: #10b981;");
      nameLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: #10b981;");
    } else if (active) {
      numLabel.setText(num);
      pill.setStyle(
        "-fx-background-color: rgba(56, 189, 248, 0.16);\n" +
        "-fx-border-color: rgba(56, 189, 248, 0.60);\n" +
        "-fx-border-width: 1;\n" +
        "-fx-background-radius: 999;\n" +
        "-fx-border-radius: 999;\n" +
        "-fx-effect: dropshadow(gaussian, rgba(56, 189, 248, 0.35), 8, 0.2, 0, 1);\n"
      );
      numLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 900; -fx-text-fill: #38bdf8;");
      nameLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: #ffffff;");
    } else {
      // Inactive state
      numLabel.setText(num);
      pill.setStyle(
        "-fx-background-color: rgba(15, 28, 48, 0.50);\n" +
        "-fx-border-color: rgba(255, 255, 255, 0.08);\n" +
        "-fx-border-width: 1;\n" +
        "-fx-background-radius: 999;\n" +
        "-fx-border-radius: 999;\n" +
        "-fx-effect: none;\n"
      );
      numLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 900; -fx-text-fill: #64748b;");
      nameLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: #64748b;");
    }
  }

  private Region createStageLine() {
    Region line = new Region();
    line.setPrefSize(18d, 1d);
    line.setMaxSize(18d, 1d);
    line.setStyle("-fx-background-color: rgba(56, 189, 248, 0.25);");
    return line;
  }

  /**
   * Runs on the JavaFX thread through runLater, so it can be called from background threads. Phase
   * 1 gives 0.33 progress, phase 2 gives 0.66, and any value of 3 or more completes the first two
   * pills and fills the bar. A phase below 1 changes no pill and no progress. A null or blank
   * status keeps the current label text.
   */
  public void setPhase(int phase, String status) {
    Platform.runLater(() -> {
      currentPhase = phase;
      if (phase == 1) {
        updateStagePillStyle(stage1Pill, true, false);
        updateStagePillStyle(stage2Pill, false, false);
        updateStagePillStyle(stage3Pill, false, false);
        progressBar.setProgress(0.33d);
      } else if (phase == 2) {
        updateStagePillStyle(stage1Pill, false, true);
        updateStagePillStyle(stage2Pill, true, false);
        updateStagePillStyle(stage3Pill, false, false);
        progressBar.setProgress(0.66d);
      } else if (phase >= 3) {
        updateStagePillStyle(stage1Pill, false, true);
        updateStagePillStyle(stage2Pill, false, true);
        updateStagePillStyle(stage3Pill, true, false);
        progressBar.setProgress(1.0d);
      }
      if (status != null && !status.isBlank()) {
        statusLabel.setText(status.trim());
      }
    });
  }

  public void setStatus(String status) {
    Platform.runLater(() -> {
      // A null or blank status becomes the default text. That text contains "workspace", so it
      // selects phase 3 and fills the progress bar.
      String text = status == null || status.isBlank() ? "Loading workspace..." : status.trim();
      statusLabel.setText(text);
      String lower = text.toLowerCase();
      // The checks run in order, so earlier keywords win. "Opening cluster services" matches
      // "cluster" and gives phase 1, not 3, while "Switching Kubernetes context" matches none of
      // the first group and gives phase 2.
      if (lower.contains("cluster") || lower.contains("runtime") || lower.contains("service")) {
        // This is already on the JavaFX thread, yet setPhase posts another runLater, so the pill
        // and progress changes land in a later pulse than the label change.
        setPhase(1, text);
      } else if (lower.contains("kubernetes") || lower.contains("context")) {
        setPhase(2, text);
      } else if (lower.contains("workspace") || lower.contains("dashboard") || lower.contains("opening")) {
        setPhase(3, text);
      }
    });
  }

  /**
   * The root fades from 0 to 1 over 220 ms after the window is shown. The logo animation is
   * started here and stopped only in close.
   */
  public void show() {
    stage.show();
    stage.toFront();
    logo.play();
    pulse.play();
    fade.play();
    FadeTransition fadeIn = new FadeTransition(Duration.millis(220), stage.getScene().getRoot());
    fadeIn.setFromValue(0d);
    fadeIn.setToValue(1d);
    fadeIn.play();
  }

  /**
   * The window stays open for the whole 240 ms fade-out. The logo is stopped, always-on-top is
   * cleared, and the stage is closed before afterClose runs, so the callback sees the splash
   * already gone. A null callback is allowed.
   */
  public void close(Runnable afterClose) {
    FadeTransition fadeOut = new FadeTransition(Duration.millis(240), stage.getScene().getRoot());
    fadeOut.setFromValue(1d);
    fadeOut.setToValue(0d);
    fadeOut.setOnFinished((ActionEvent event) -> {
      logo.stop();
      pulse.stop();
      fade.stop();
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
}
