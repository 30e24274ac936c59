/*
 * Builds and drives a borderless, always-on-top startup window. It shows a title, a status line, a
 * phase badge, a progress bar, a list of readiness rows and a read-only log, plus a footer button
 * the user presses to continue. The constructor assembles the layout from the build helpers and
 * sizes it to the primary screen; show, close and closeLater fade the root node in and out. Work
 * started with runAsyncTask gets this instance and reports through the public setters, which queue
 * every change with Platform.runLater so nodes are only touched on the JavaFX thread.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.util.AppIconSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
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

public class SplashScreen {

    /**
     * Outcome of one readiness check; each value picks a dot colour, a row background and a row
     * border in the three colour helpers at the end of the class.
     */
    public enum Status {
        RUNNING, SUCCESS, WARNING, ERROR
    }

    private final Stage stage;
    private final Label titleLabel = new Label("JalveZo Studio");
    private final Label statusLabel = new Label("Preparing the local environment...");
    private final Label phaseLabel = new Label("Bootstrap");
    /**
     * A progress of -1 makes the bar indeterminate, so it animates until setProgress or setError
     * gives it a real value.
     */
    private final ProgressBar progressBar = new ProgressBar(-1);
    private final VBox checksBox = new VBox(8);
    private final TextArea logsArea = new TextArea();
    /**
     * Maps each check name to its row; the linked order keeps rows in the order they were first
     * reported. It is only read or written inside runLater blocks, so only the JavaFX thread
     * touches it.
     */
    private final Map<String, HBox> checkRows = new LinkedHashMap<>();
    private final Label footerHintLabel = new Label("Checks are running. Startup will continue when you confirm.");
    private final Button startButton = new Button("Start App");
    /**
     * Cursor position within the scene at mouse press, kept so a drag moves the window without
     * jumping under the pointer.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    /**
     * Owner and modality must be set before the stage is first shown, which is why they are set
     * here. A parent without a scene counts as no parent, and the splash then blocks no other
     * window.
     */
    public SplashScreen(Stage parentStage) {
        this.stage = new Stage(StageStyle.TRANSPARENT);
        this.stage.setAlwaysOnTop(true);
        this.stage.setTitle("JalveZo Studio");
        AppIconSupport.apply(stage);
        if (parentStage != null && parentStage.getScene() != null) {
            this.stage.initOwner(parentStage);
            // WINDOW_MODAL blocks input to the owner window and its ancestors while the splash is
            // open.
            this.stage.initModality(Modality.WINDOW_MODAL);
        } else {
            this.stage.initModality(Modality.NONE);
        }

        VBox card = new VBox(16);
        card.setPadding(new Insets(20));
        card.setFillWidth(true);
        card.setBackground(new Background(new BackgroundFill(Color.web("#fbfcfe"), new CornerRadii(30), Insets.EMPTY)));
        card.setBorder(new Border(new BorderStroke(
                Color.web("#d6e1eb"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(30),
                new BorderWidths(1)
        )));
        card.setEffect(null);

        HBox titleBar = buildTitleBar();
        HBox header = buildHeader();
        VBox body = buildBody();
        HBox footer = buildFooter();

        card.getChildren().addAll(titleBar, header, body, footer);
        VBox.setVgrow(body, Priority.ALWAYS);

        // The stage is TRANSPARENT, the scene fill is transparent and the root has no background,
        // so the desktop shows around the card's rounded corners.
        StackPane root = new StackPane(card);
        root.setPadding(Insets.EMPTY);
        root.setBackground(Background.EMPTY);

        // Width leaves a 98px margin on the visual bounds and height a 124px margin, clamped to
        // 506–756 by 430–526. A 1920 by 1040 area gives 756 by 526; a 560 by 500 area gives 462
        // and 376, raised to the minimums 506 by 430.
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double width = Math.min(756, Math.max(506, bounds.getWidth() - 98));
        double height = Math.min(526, Math.max(430, bounds.getHeight() - 124));
        card.setPrefSize(width, height);
        card.setMaxSize(width, height);

        Scene scene = new Scene(root, width, height);
        scene.setFill(Color.TRANSPARENT);
        this.stage.setScene(scene);
        this.stage.centerOnScreen();
        // Dragging is wired only to the title bar, so presses on the body, log or buttons never
        // move the window.
        enableDrag(titleBar);
    }

    private HBox buildTitleBar() {
        Button close = buildCloseButton();
        // The close button ends the whole application, not just the splash: Platform.exit stops
        // the JavaFX runtime and System.exit(0) also stops any worker threads still running.
        close.setOnAction(e -> {
            Platform.exit();
            System.exit(0);
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox titleBar = new HBox(spacer, close);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(0, 0, 2, 0));
        return titleBar;
    }

    private Button buildCloseButton() {
        Button close = new Button("✕");
        close.setFocusTraversable(false);
        // setStyle replaces the whole inline style, so the hover and exit handlers each repeat
        // every property. The exit style must match this base style, or the button will look
        // different after the first hover.
        close.setStyle("""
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
        close.setOnMouseEntered(e -> close.setStyle("""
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
        close.setOnMouseExited(e -> close.setStyle("""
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
        return close;
    }

    private void enableDrag(HBox titleBar) {
        // Scene coordinates at press time give the offset of the grab point from the window's
        // top-left corner.
        titleBar.setOnMousePressed(e -> {
            dragOffsetX = e.getSceneX();
            dragOffsetY = e.getSceneY();
        });
        // Screen position minus that offset keeps the grabbed point under the cursor. A press at
        // scene (200, 10) followed by a drag to screen (900, 300) places the stage at (700, 290).
        titleBar.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragOffsetX);
            stage.setY(e.getScreenY() - dragOffsetY);
        });
    }

    private HBox buildHeader() {
        StackPane badge = buildHeaderBadge();

        titleLabel.setStyle("-fx-font-size: 32px; -fx-font-weight: 900; -fx-text-fill: #112940;");
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-text-fill: #5f758b;");

        VBox titles = new VBox(6, titleLabel, statusLabel);
        titles.setAlignment(Pos.CENTER_LEFT);

        phaseLabel.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #edf4fb, #e3edf7);
                -fx-border-color: #c8d8e7;
                -fx-border-width: 1;
                -fx-background-radius: 999;
                -fx-border-radius: 999;
                -fx-padding: 7 12 7 12;
                -fx-font-size: 10.5px;
                -fx-font-weight: 900;
                -fx-text-fill: #22486f;
                """);

        Label subtitle = new Label("Checks, fixes, and startup readiness");
        subtitle.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #7690a8;");

        VBox phaseColumn = new VBox(8, phaseLabel, subtitle);
        phaseColumn.setAlignment(Pos.CENTER_RIGHT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(16, badge, titles, spacer, phaseColumn);
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }

    /**
     * Stacks centred shapes into the logo badge. A StackPane paints its children in list order, so
     * later shapes such as the chevron and highlight dot lie on top of the tile layers. Each
     * translate offset is measured from the pane's centre, and the SVG paths are scaled down to
     * fit inside the 38px tile.
     */
    private StackPane buildHeaderBadge() {
        Circle halo = new Circle(24, Color.web("rgba(50,104,158,0.12)"));

        Rectangle tile = new Rectangle(38, 38);
        tile.setArcWidth(15);
        tile.setArcHeight(15);
        tile.setFill(Color.web("#102f4d"));
        tile.setStroke(Color.web("#d8e4ef"));
        tile.setStrokeWidth(1);

        Rectangle innerShell = new Rectangle(29.5, 29.5);
        innerShell.setArcWidth(12);
        innerShell.setArcHeight(12);
        innerShell.setFill(Color.web("#2f6794"));

        Rectangle innerShadow = new Rectangle(29.5, 29.5);
        innerShadow.setArcWidth(12);
        innerShadow.setArcHeight(12);
        innerShadow.setFill(Color.web("rgba(8,22,38,0.12)"));
        innerShadow.setTranslateX(0.3);
        innerShadow.setTranslateY(0.8);

        Rectangle innerHighlight = new Rectangle(29.5, 10.8);
        innerHighlight.setArcWidth(12);
        innerHighlight.setArcHeight(12);
        innerHighlight.setFill(Color.web("rgba(255,255,255,0.10)"));
        innerHighlight.setTranslateY(-9.3);

        Rectangle highlightBar = new Rectangle(16, 2);
        highlightBar.setArcWidth(2);
        highlightBar.setArcHeight(2);
        highlightBar.setFill(Color.web("rgba(255,255,255,0.28)"));
        highlightBar.setTranslateY(-10.8);

        Rectangle innerStroke = new Rectangle(29.5, 29.5);
        innerStroke.setArcWidth(12);
        innerStroke.setArcHeight(12);
        innerStroke.setFill(Color.TRANSPARENT);
        innerStroke.setStroke(Color.web("rgba(255,255,255,0.14)"));
        innerStroke.setStrokeWidth(0.9);

        SVGPath leftBar = new SVGPath();
        leftBar.setContent("M0 0 H7 V40 H0 Z");
        leftBar.setFill(Color.WHITE);
        leftBar.setScaleX(0.58);
        leftBar.setScaleY(0.58);
        leftBar.setTranslateX(-9.8);
        leftBar.setTranslateY(0.7);

        SVGPath chevron = new SVGPath();
        chevron.setContent("M0 0 H6 V40 H0 Z M6 20 L24 0 H32 L15 20 L32 40 H24 L6 20 Z");
        chevron.setFill(Color.web("#d9ecfc"));
        chevron.setScaleX(0.53);
        chevron.setScaleY(0.53);
        chevron.setTranslateX(4.9);
        chevron.setTranslateY(0.7);

        Rectangle softAccent = new Rectangle(3.5, 24);
        softAccent.setArcWidth(3.2);
        softAccent.setArcHeight(3.2);
        softAccent.setFill(Color.web("#edf6fd"));
        softAccent.setTranslateX(-1.9);
        softAccent.setTranslateY(0.9);

        Circle highlight = new Circle(1.35, Color.web("#f6fbff"));
        highlight.setTranslateX(7.2);
        highlight.setTranslateY(-7.2);

        StackPane badge = new StackPane(halo, tile, innerShadow, innerShell, innerHighlight, innerStroke, highlightBar, leftBar, chevron, softAccent, highlight);
        badge.setPrefSize(56, 56);
        return badge;
    }

    private VBox buildBody() {
        // A max width of Double.MAX_VALUE lets the bar stretch across the body instead of keeping
        // its preferred width.
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(7);
        progressBar.setStyle("-fx-accent: #2b92d0;");

        VBox checksPanel = new VBox(10);
        checksPanel.setPadding(new Insets(14));
        // The checks column keeps a fixed preferred width (never under 202px), while the logs
        // panel takes the remaining horizontal space through its Hgrow setting.
        checksPanel.setPrefWidth(214);
        checksPanel.setMinWidth(202);
        checksPanel.setMinHeight(0);
        checksPanel.setBackground(new Background(new BackgroundFill(Color.web("#ffffff"), new CornerRadii(18), Insets.EMPTY)));
        checksPanel.setBorder(new Border(new BorderStroke(
                Color.web("#d9e2ea"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(18),
                new BorderWidths(1)
        )));

        Label checksTitle = new Label("Readiness");
        checksTitle.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label checksHint = new Label("Each runtime dependency updates here while checks are running.");
        checksHint.setWrapText(true);
        checksHint.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #657d93;");

        checksBox.setFillWidth(true);
        checksBox.setSpacing(8);

        ScrollPane checksScroll = new ScrollPane(checksBox);
        // Fitting the content to the viewport width makes long messages wrap inside each row
        // instead of needing a horizontal scroll bar, which is disabled.
        checksScroll.setFitToWidth(true);
        checksScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        checksScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        checksScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(checksScroll, Priority.ALWAYS);
        checksPanel.getChildren().addAll(checksTitle, checksHint, checksScroll);
        VBox.setVgrow(checksPanel, Priority.ALWAYS);

        VBox logsPanel = new VBox(10);
        logsPanel.setPadding(new Insets(14));
        logsPanel.setMinHeight(0);
        logsPanel.setMaxHeight(Double.MAX_VALUE);
        logsPanel.setBackground(new Background(new BackgroundFill(Color.web("#ffffff"), new CornerRadii(18), Insets.EMPTY)));
        logsPanel.setBorder(new Border(new BorderStroke(
                Color.web("#d9e2ea"),
                BorderStrokeStyle.SOLID,
                new CornerRadii(18),
                new BorderWidths(1)
        )));
        HBox.setHgrow(logsPanel, Priority.ALWAYS);
        VBox.setVgrow(logsPanel, Priority.ALWAYS);

        Label logsTitle = new Label("Startup activity");
        logsTitle.setStyle("-fx-font-size: 13.5px; -fx-font-weight: 900; -fx-text-fill: #17324b;");

        Label logsHint = new Label("Live startup stream for checks, auto-fix actions, and environment preparation.");
        logsHint.setWrapText(true);
        logsHint.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        logsArea.setEditable(false);
        logsArea.setWrapText(false);
        // One preferred row and a preferred height of 0 keep the log's content from inflating the
        // panel's preferred height. The area gets its height only from the vertical grow settings,
        // so a long log scrolls instead of pushing the window's layout.
        logsArea.setPrefRowCount(1);
        logsArea.setMinHeight(0);
        logsArea.setPrefHeight(0);
        logsArea.setMaxHeight(Double.MAX_VALUE);
        logsArea.setMinWidth(0);
        logsArea.setMaxWidth(Double.MAX_VALUE);
        logsArea.setStyle("""
                        -fx-control-inner-background: #0d1824;
                        -fx-background-color: #0d1824;
                        -fx-text-fill: #deefff;
                        -fx-highlight-fill: #2d5279;
                        -fx-highlight-text-fill: #f4fbff;
                        -fx-font-family: 'JetBrains Mono', 'Cascadia Code', monospace;
                        -fx-font-size: 11.5px;
                        -fx-background-radius: 14;
                        -fx-border-radius: 14;
                        -fx-border-color: #2a4b6a;
                        -fx-padding: 12;
                """);
        VBox.setVgrow(logsArea, Priority.ALWAYS);
        logsArea.setScrollTop(0);
        logsArea.setScrollLeft(0);
        StackPane logsViewport = new StackPane(logsArea);
        logsViewport.setMinHeight(0);
        logsViewport.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The clip starts as an empty rectangle and is resized on every layout change to the
        // viewport's bounds. This stops the text area from painting outside the panel; before the
        // first layout pass the clip is 0 by 0.
        logsViewport.setClip(new Rectangle());
        logsViewport.layoutBoundsProperty().addListener((obs, old, bounds) -> {
            Rectangle clip = (Rectangle) logsViewport.getClip();
            clip.setWidth(bounds.getWidth());
            clip.setHeight(bounds.getHeight());
        });
        VBox.setVgrow(logsViewport, Priority.ALWAYS);

        logsPanel.getChildren().addAll(logsTitle, logsHint, logsViewport);

        HBox card = new HBox(14, checksPanel, logsPanel);
        card.setAlignment(Pos.TOP_LEFT);
        card.setMinHeight(0);
        HBox.setHgrow(logsPanel, Priority.ALWAYS);

        VBox body = new VBox(10, progressBar, card);
        VBox.setVgrow(card, Priority.ALWAYS);
        return body;
    }

    private HBox buildFooter() {
        footerHintLabel.setWrapText(true);
        footerHintLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        startButton.setDisable(true);
        startButton.setStyle("""
                -fx-background-color: linear-gradient(to bottom, #2e76b8, #245f95);
                -fx-text-fill: white;
                -fx-font-size: 12px;
                -fx-font-weight: 900;
                -fx-background-radius: 14;
                -fx-border-radius: 14;
                -fx-border-color: #1f5689;
                -fx-border-width: 1;
                -fx-padding: 10 18 10 18;
                """);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(14, footerHintLabel, spacer, startButton);
        footer.setAlignment(Pos.CENTER_LEFT);
        return footer;
    }

    /**
     * The stage is shown and brought to the front before the root's opacity animates from 0 to 1
     * over 360 ms.
     */
    public void show() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
        FadeTransition fade = new FadeTransition(Duration.millis(360), stage.getScene().getRoot());
        fade.setFromValue(0.0);
        fade.setToValue(1.0);
        fade.play();
    }

    /**
     * alwaysOnTop is cleared and the stage closed only when the 280 ms fade-out finishes, so the
     * window stays visible and on top while it fades.
     */
    public void close() {
        FadeTransition fade = new FadeTransition(Duration.millis(280), stage.getScene().getRoot());
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setOnFinished(e -> {
            stage.setAlwaysOnTop(false);
            stage.close();
        });
        fade.play();
    }

    /**
     * Same fade-out as close, but the callback runs after the stage has closed, so the next window
     * can appear without overlapping the splash. A null callback is skipped.
     */
    public void closeLater(Runnable onClosed) {
        FadeTransition fade = new FadeTransition(Duration.millis(280), stage.getScene().getRoot());
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setOnFinished(e -> {
            stage.setAlwaysOnTop(false);
            stage.close();
            if (onClosed != null) {
                onClosed.run();
            }
        });
        fade.play();
    }

    /**
     * Safe to call from any thread: the text change is queued onto the JavaFX thread, and null or
     * blank messages show as "-".
     */
    public void setStatus(String message) {
        Platform.runLater(() -> statusLabel.setText(safe(message)));
    }

    /**
     * Each call installs a new click handler in place of the previous one. The handler disables
     * the button before running the action, so further clicks do nothing until a later call
     * enables it again. With enabled false the button stays disabled; with a null action a click
     * only disables it.
     */
    public void setActionState(String buttonText, String hintText, boolean enabled, Runnable action) {
        Platform.runLater(() -> {
            startButton.setText(safe(buttonText));
            footerHintLabel.setText(safe(hintText));
            startButton.setDisable(!enabled);
            startButton.setOnAction(e -> {
                startButton.setDisable(true);
                if (action != null) {
                    action.run();
                }
            });
        });
    }

    public void setHeading(String title, String subtitle) {
        Platform.runLater(() -> titleLabel.setText(safe(subtitle)));
    }

    public void setPhase(String phase) {
        Platform.runLater(() -> phaseLabel.setText(safe(phase)));
    }

    /**
     * Values from 0 to 1 fill the bar proportionally, and a negative value returns it to the
     * indeterminate animation.
     */
    public void setProgress(double value) {
        Platform.runLater(() -> progressBar.setProgress(value));
    }

    /**
     * The first call for a name builds a row and appends it to the list, and later calls with the
     * same name update that row in place. status must be non-null, because a switch on a null enum
     * throws NullPointerException inside the queued task.
     */
    public void updateCheck(String name, String message, Status status) {
        Platform.runLater(() -> {
            HBox row = checkRows.computeIfAbsent(name, key -> {
                Circle dot = new Circle(4.5, Color.web("#8aa6be"));
                Label title = new Label(key);
                title.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");
                Label text = new Label();
                text.setWrapText(true);
                text.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: #667d94;");
                VBox textBox = new VBox(3, title, text);
                HBox item = new HBox(10, dot, textBox);
                item.setAlignment(Pos.TOP_LEFT);
                item.setPadding(new Insets(8, 10, 8, 10));
                item.setBackground(new Background(new BackgroundFill(Color.web("#f4f8fc"), new CornerRadii(14), Insets.EMPTY)));
                item.setBorder(new Border(new BorderStroke(Color.web("#d8e2eb"), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1))));
                // The dot and message label are stored in the row's properties map, so later
                // updates can find them without walking the row's children.
                item.getProperties().put("dot", dot);
                item.getProperties().put("message", text);
                checksBox.getChildren().add(item);
                return item;
            });

            Circle dot = (Circle) row.getProperties().get("dot");
            Label msg = (Label) row.getProperties().get("message");
            msg.setText(safe(message));
            dot.setFill(colorFor(status));

            row.getStyleClass().clear();
            row.setBorder(new Border(new BorderStroke(borderColorFor(status), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1))));
            row.setBackground(new Background(new BackgroundFill(backgroundColorFor(status), new CornerRadii(14), Insets.EMPTY)));

            // Fading from 0.72 back to full opacity makes a short pulse, so the user can see which
            // row just changed.
            FadeTransition fade = new FadeTransition(Duration.millis(180), row);
            fade.setFromValue(0.72);
            fade.setToValue(1.0);
            fade.play();
        });
    }

    public void appendLog(String line) {
        Platform.runLater(() -> {
            // A newline is added only between entries, so the first line has no blank line before
            // it.
            if (!logsArea.getText().isEmpty()) {
                logsArea.appendText("\n");
            }
            logsArea.appendText(safe(line));
            // Moving the caret to the end and setting scrollTop to Double.MAX_VALUE keeps the
            // newest line in view; scrollLeft is reset because wrapping is off.
            logsArea.positionCaret(logsArea.getLength());
            logsArea.setScrollTop(Double.MAX_VALUE);
            logsArea.setScrollLeft(0);

            // Scroll again after the pending layout pass so the view stays at the end.
            Platform.runLater(() -> {
                logsArea.setScrollTop(Double.MAX_VALUE);
                logsArea.setScrollLeft(0);
            });
        });
    }

    /**
     * Replaces the status label's style with a red one that later setStatus calls keep, since they
     * only change the text. It also fills the progress bar, which stops the indeterminate
     * animation.
     */
    public void setError(String message) {
        Platform.runLater(() -> {
            statusLabel.setText(safe(message));
            statusLabel.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 800; -fx-text-fill: #b42318;");
            progressBar.setProgress(1.0);
        });
    }

    /**
     * Starts a new, non-daemon thread on each call, and the task receives this splash. Code on
     * that thread should change the UI only through the public setters, which pass their changes
     * to the JavaFX thread.
     */
    public void runAsyncTask(Consumer<SplashScreen> task) {
        Thread worker = new Thread(() -> task.accept(this), "jalvezo-splash-task");
        worker.start();
    }

    /**
     * Turns null or blank text into "-" and trims anything else, so "  Java found  " is shown as
     * "Java found".
     */
    private String safe(String value) {
        return value == null || value.isBlank() ? "-" : value.trim();
    }

    /**
     * Dot colour per status; the two helpers below give the row background and border in the same
     * colour family.
     */
    private Color colorFor(Status status) {
        return switch (status) {
            case RUNNING -> Color.web("#2b6cb0");
            case SUCCESS -> Color.web("#2f855a");
            case WARNING -> Color.web("#c0841c");
            case ERROR -> Color.web("#c53030");
        };
    }

    private Color backgroundColorFor(Status status) {
        return switch (status) {
            case RUNNING -> Color.web("#f2f8fe");
            case SUCCESS -> Color.web("#f2fbf5");
            case WARNING -> Color.web("#fff9ef");
            case ERROR -> Color.web("#fff5f5");
        };
    }

    private Color borderColorFor(Status status) {
        return switch (status) {
            case RUNNING -> Color.web("#cfe0f4");
            case SUCCESS -> Color.web("#cfe9d8");
            case WARNING -> Color.web("#f0ddb4");
            case ERROR -> Color.web("#f0c3c3");
        };
    }
}
