/*
 * Builds and drives a borderless, always-on-top startup window that shows environment readiness
 * checks, a phase badge, a progress bar and a rolling log while the application gets ready to
 * start. The constructor builds the whole scene once. The public setters (setStatus, setPhase,
 * setProgress, updateCheck, appendLog, setError, setActionState) can be called from any thread,
 * because each one posts its work to the JavaFX Application Thread with Platform.runLater.
 * runAsyncTask runs caller work on a new thread and passes it this instance, so that work can
 * report back through those setters. setActionState decides whether to launch automatically after
 * a delay, using a Timeline kept in autoAdvanceTimeline. Every later action update, setError, the
 * close button and both close paths cancel that timeline. show fades the root in, and close or
 * closeLater fade it out before the stage closes.
 */
package com.jalvezo.studio.modules.main;

import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.util.AppIconSupport;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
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
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Owns one Stage for its whole life. Every control is created when the object is constructed, and
 * after that the public methods only change it on the FX thread.
 */
public class SplashScreen {

    private final Stage stage;
    /**
     * Started in show and stopped in close and closeLater, so its animation runs only while the
     * splash is visible.
     */
    private final LogoLoadingIndicator logoIndicator = new LogoLoadingIndicator(LogoLoadingIndicator.Size.STANDARD);

    private final Label titleLabel = new Label("JalveZo Studio");
    private final Label statusLabel = new Label("Preparing the local environment...");
    private final Label phaseLabel = new Label("Bootstrap");
    /**
     * The first updateCheck replaces this starting text with the "passed / total READY" count.
     */
    private final Label passCountBadge = new Label("0 CHECKS");
    /**
     * Stays indeterminate until setProgress passes a value, or until setError forces it to a full
     * 1.0.
     */
    private final ProgressBar progressBar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
    private final GridPane checksGrid = new GridPane();
    private final TextArea logsArea = new TextArea();
    /**
     * Keyed by tool name, so repeated updateCheck calls for the same tool reuse one row. Insertion
     * order decides each row's grid cell, and the ready count is computed over these values.
     */
    private final Map<String, HBox> checkRows = new LinkedHashMap<>();

    private final Label footerHintLabel = new Label("Checks are running. Startup will continue automatically when ready.");
    private final Button startButton = new Button("Start App");
    /**
     * Not null from the moment a success state schedules an automatic launch until stopAutoAdvance
     * clears it. Holding one field means at most one pending launch is tracked at a time.
     */
    private Timeline autoAdvanceTimeline;

    /**
     * Where the mouse press landed inside the scene. Subtracting it from the screen position while
     * dragging keeps that same point of the window under the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    /**
     * A TRANSPARENT stage has no system title bar. The custom title bar built below is therefore
     * the only way to move the window and the only built-in way to close it.
     */
    public SplashScreen(Stage owner) {
        this.stage = new Stage(StageStyle.TRANSPARENT);
        this.stage.setAlwaysOnTop(true);
        this.stage.setTitle("JalveZo Studio");
        AppIconSupport.apply(this.stage);

        // Owner and modality are set here, before the caller can call show, as JavaFX requires.
        // With an owner that already has a scene, the splash blocks input to that window only;
        // with a null or sceneless owner it stands alone.
        if (owner != null && owner.getScene() != null) {
            this.stage.initOwner(owner);
            this.stage.initModality(Modality.WINDOW_MODAL);
        } else {
            this.stage.initModality(Modality.NONE);
        }

        VBox shell = new VBox(14);
        shell.setPadding(new Insets(20));
        shell.setFillWidth(true);
        // The first fill covers the whole rounded shell and the second is inset by 1 px on top of
        // it. Together with the 1 px border stroke this gives a thin rim around the panel.
        shell.setBackground(new Background(
                new BackgroundFill(Color.web("#0b1120"), new CornerRadii(24), Insets.EMPTY),
                new BackgroundFill(Color.web("rgba(15, 23, 42, 0.88)"), new CornerRadii(24), new Insets(1))));
        shell.setBorder(new Border(
                new BorderStroke(Color.web("rgba(56, 189, 248, 0.24)"), BorderStrokeStyle.SOLID, new CornerRadii(24), new BorderWidths(1))));
        DropShadow shellShadow = new DropShadow();
        shellShadow.setColor(Color.web("rgba(0, 0, 0, 0.75)"));
        shellShadow.setRadius(28);
        shellShadow.setOffsetY(8);
        shell.setEffect(shellShadow);

        // Each builder configures the shared label and control fields in place. buildFooter also
        // starts the start button disabled, so nothing can be launched before setActionState
        // enables it.
        HBox titleBar = buildTitleBar();
        HBox header = buildHeader();
        VBox body = buildBody();
        HBox footer = buildFooter();

        shell.getChildren().addAll(titleBar, header, body, footer);
        // Extra vertical space goes to the body, and inside it to the logs card, rather than to
        // the title bar, header or footer.
        VBox.setVgrow(body, Priority.ALWAYS);

        // The 12 px transparent padding around the shell leaves room for its drop shadow. The
        // scene size below adds 24 px, which is 12 px on each side, for this margin.
        StackPane root = new StackPane(shell);
        root.setPadding(new Insets(12));
        root.setBackground(Background.EMPTY);

        // The shell size is kept between 600 and 820 px wide and between 500 and 600 px tall,
        // based on the primary screen. For a 1920x1040 visual area it gives min(820, 1824) = 820
        // by min(600, 932) = 600. For 1280x660 it gives 820 by max(500, 552) = 552. For a 640 px
        // wide area it gives max(600, 544) = 600 wide, even though that is wider than the area.
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double shellWidth = Math.min(820, Math.max(600, bounds.getWidth() - 96));
        double shellHeight = Math.min(600, Math.max(500, bounds.getHeight() - 108));
        shell.setPrefSize(shellWidth, shellHeight);
        shell.setMaxSize(shellWidth, shellHeight);

        // The transparent fill, together with the transparent stage style, lets the rounded
        // corners and the shadow show over the desktop.
        Scene scene = new Scene(root, shellWidth + 24, shellHeight + 24);
        scene.setFill(Color.TRANSPARENT);
        // Each stylesheet is optional: a resource that is not on the classpath is skipped with no
        // error. theme.css is added after app.css, so it wins when rules tie.
        URL appCss = getClass().getResource("/app.css");
        if (appCss != null) {
            scene.getStylesheets().add(appCss.toExternalForm());
        }
        URL themeCss = getClass().getResource("/css/theme.css");
        if (themeCss != null) {
            scene.getStylesheets().add(themeCss.toExternalForm());
        }
        // Apply design theme tokens to splash shell.
        root.getStyleClass().addAll("dark", "dark-theme");
        // A font family set inline on the root is inherited by every descendant that does not set
        // its own.
        root.setStyle("-fx-font-family: \"Inter\";");

        this.stage.setScene(scene);
        this.stage.centerOnScreen();
        // Only the title bar answers to dragging, so presses on the checks grid, the logs or the
        // buttons never move the window.
        enableDrag(titleBar);
    }

    /**
     * The growing Region pushes the close button to the right edge and doubles as the empty area
     * the user grabs to drag the window.
     */
    private HBox buildTitleBar() {
        Button close = buildCloseButton();
        // Any pending automatic launch is cancelled first. Platform.exit and System.exit(0) then
        // end the whole process, not just the splash window.
        close.setOnAction(event -> {
            stopAutoAdvance();
            Platform.exit();
            System.exit(0);
        });

        Region dragArea = new Region();
        HBox.setHgrow(dragArea, Priority.ALWAYS);
        HBox bar = new HBox(dragArea, close);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 0, 2, 0));
        return bar;
    }

    /**
     * setStyle replaces the entire inline style, so the hover and exit handlers repeat every
     * property and change only the colours. Each one also recolours the icon to match.
     */
    private Button buildCloseButton() {
        Button close = new Button();
        FontIcon closeIcon = FontIcon.of(Feather.X, 11);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        close.setGraphic(closeIcon);
        close.setFocusTraversable(false);
        close.setStyle("-fx-background-color: rgba(15, 28, 48, 0.80);\n"
                + "-fx-border-color: rgba(255, 255, 255, 0.12);\n"
                + "-fx-border-width: 1;\n"
                + "-fx-background-radius: 999;\n"
                + "-fx-border-radius: 999;\n"
                + "-fx-padding: 5 7;\n"
                + "-fx-cursor: hand;\n");
        close.setOnMouseEntered(event -> {
            close.setStyle("-fx-background-color: #ef4444;\n"
                    + "-fx-border-color: #dc2626;\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 5 7;\n"
                    + "-fx-cursor: hand;\n");
            closeIcon.setIconColor(Color.WHITE);
        });
        close.setOnMouseExited(event -> {
            close.setStyle("-fx-background-color: rgba(15, 28, 48, 0.80);\n"
                    + "-fx-border-color: rgba(255, 255, 255, 0.12);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 5 7;\n"
                    + "-fx-cursor: hand;\n");
            closeIcon.setIconColor(Color.web("#94a3b8"));
        });
        return close;
    }

    /**
     * Example: a press at scene point (300, 10), followed by a drag with the cursor at screen
     * (900, 210), moves the stage to x = 600, y = 200.
     */
    private void enableDrag(HBox titleBar) {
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
     * Styles the shared title, status, badge and phase labels, then lays them out as logo, text
     * column, spacer and badges. The labels stay fields so the setters can change their text
     * later.
     */
    private HBox buildHeader() {
        titleLabel.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 20px; -fx-font-weight: 700; -fx-text-fill: #f8fafc;");
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-font-family: \"Inter\"; -fx-font-size: 12.5px; -fx-font-weight: 400; -fx-text-fill: #94a3b8;");
        
        VBox copy = new VBox(4, titleLabel, statusLabel);
        copy.setAlignment(Pos.CENTER_LEFT);

        passCountBadge.setStyle("-fx-font-family: \"Inter\";\n"
                + "-fx-background-color: rgba(16, 185, 129, 0.14);\n"
                + "-fx-border-color: rgba(16, 185, 129, 0.35);\n"
                + "-fx-border-width: 1;\n"
                + "-fx-background-radius: 999;\n"
                + "-fx-border-radius: 999;\n"
                + "-fx-padding: 4 11 4 11;\n"
                + "-fx-font-size: 10.5px;\n"
                + "-fx-font-weight: 700;\n"
                + "-fx-text-fill: #34d399;\n");

        phaseLabel.setStyle("-fx-font-family: \"Inter\";\n"
                + "-fx-background-color: rgba(56, 189, 248, 0.12);\n"
                + "-fx-border-color: rgba(56, 189, 248, 0.35);\n"
                + "-fx-border-width: 1;\n"
                + "-fx-background-radius: 999;\n"
                + "-fx-border-radius: 999;\n"
                + "-fx-padding: 4 11 4 11;\n"
                + "-fx-font-size: 10.5px;\n"
                + "-fx-font-weight: 700;\n"
                + "-fx-text-fill: #38bdf8;\n"
                + "-fx-letter-spacing: 0.5px;\n");

        HBox badgeRow = new HBox(8, passCountBadge, phaseLabel);
        badgeRow.setAlignment(Pos.CENTER_RIGHT);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The growing spacer between the text column and badgeRow pins the badges to the right
        // edge.
        HBox header = new HBox(16, logoIndicator, copy, spacer, badgeRow);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(2, 0, 4, 0));
        return header;
    }

    /**
     * Stacks the progress bar, the checks card and the logs card. The checks grid and the log area
     * stay fields so updateCheck and appendLog can fill them later.
     */
    private VBox buildBody() {
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(4);
        progressBar.setStyle("-fx-accent: #38bdf8; -fx-control-inner-background: rgba(255, 255, 255, 0.08); -fx-background-radius: 4;");

        // Wrapper around checks (styled minimal board)
        VBox checksCard = new VBox(12);
        checksCard.setPadding(new Insets(16, 18, 16, 18));
        checksCard.setBackground(new Background(new BackgroundFill(Color.web("rgba(15, 23, 42, 0.65)"), new CornerRadii(14), Insets.EMPTY)));
        checksCard.setBorder(new Border(new BorderStroke(Color.web("rgba(255, 255, 255, 0.08)"), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1))));

        HBox checksHeader = new HBox(8);
        checksHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon matrixIcon = FontIcon.of(Feather.CHECK_CIRCLE, 13);
        matrixIcon.setIconColor(Color.web("#38bdf8"));
        Label matrixTitle = new Label("ENVIRONMENT READINESS");
        matrixTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #cbd5e1; -fx-letter-spacing: 0.6px;");
        Region checksSpacer = new Region();
        HBox.setHgrow(checksSpacer, Priority.ALWAYS);
        Label checksHint = new Label("Live dependency check");
        checksHint.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 600; -fx-text-fill: #64748b;");
        checksHeader.getChildren().addAll(matrixIcon, matrixTitle, checksSpacer, checksHint);

        // Two-column auto-tiling grid
        checksGrid.setHgap(12);
        checksGrid.setVgap(10);
        checksGrid.setAlignment(Pos.TOP_CENTER);
        // Two equal columns at 50 % each; updateCheck places each new row in column idx % 2 of
        // grid row idx / 2.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setHgrow(Priority.ALWAYS);
        checksGrid.getColumnConstraints().addAll(col1, col2);

        // fitToWidth makes the grid follow the viewport width, so the 50 % columns never overflow
        // sideways. Rows are 48 px tall at their preferred height with a 10 px gap, so four grid
        // rows (eight checks) already take about 222 px. Beyond that the vertical scroll bar
        // appears instead of the card growing.
        ScrollPane checksScroll = new ScrollPane(checksGrid);
        checksScroll.setFitToWidth(true);
        checksScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        checksScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        checksScroll.setPrefHeight(220);
        checksScroll.setMaxHeight(245);
        checksScroll.getStyleClass().add("setup-wizard-scroll");
        checksScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");

        checksCard.getChildren().addAll(checksHeader, checksScroll);

        // Logs Console as a Card
        VBox logsCard = new VBox(10);
        logsCard.setPadding(new Insets(12, 16, 14, 16));
        logsCard.setBackground(new Background(new BackgroundFill(Color.web("rgba(6, 11, 22, 0.85)"), new CornerRadii(14), Insets.EMPTY)));
        logsCard.setBorder(new Border(new BorderStroke(Color.web("rgba(255, 255, 255, 0.07)"), BorderStrokeStyle.SOLID, new CornerRadii(14), new BorderWidths(1))));
        // This card absorbs the body's leftover height, so the log area, not the checks board,
        // grows when the window is taller.
        VBox.setVgrow(logsCard, Priority.ALWAYS);

        // TERMINAL HEADER BAR
        HBox terminalTop = new HBox(8);
        terminalTop.setAlignment(Pos.CENTER_LEFT);
        FontIcon termIcon = FontIcon.of(Feather.TERMINAL, 12);
        termIcon.setIconColor(Color.web("#64748b"));
        Label termTitle = new Label("STARTUP DIAGNOSTICS");
        termTitle.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 800; -fx-text-fill: #64748b; -fx-letter-spacing: 0.6px;");
        
        Region termSpacer = new Region();
        HBox.setHgrow(termSpacer, Priority.ALWAYS);
        
        Circle pulseDot = new Circle(3.5, Color.web("#38bdf8"));
        Label livePill = new Label("LIVE", pulseDot);
        livePill.setContentDisplay(ContentDisplay.LEFT);
        livePill.setGraphicTextGap(5);
        livePill.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: #38bdf8;");
        
        terminalTop.getChildren().addAll(termIcon, termTitle, termSpacer, livePill);

        // Read-only, so only appendLog writes to it. Without wrapping, long lines scroll sideways,
        // but appendLog scrolls back to the left edge after every line.
        logsArea.setEditable(false);
        logsArea.setWrapText(false);
        // The 86 px minimum keeps a few lines visible when space is tight. The unbounded maximum
        // and Vgrow let it fill whatever the logs card gives it.
        logsArea.setPrefRowCount(4);
        logsArea.setMinHeight(86);
        logsArea.setPrefHeight(112);
        logsArea.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(logsArea, Priority.ALWAYS);
        logsArea.setStyle("        -fx-control-inner-background: #040812;\n" +
                "        -fx-background-color: #040812;\n" +
                "        -fx-text-fill: #94a3b8;\n" +
                "        -fx-highlight-fill: #0284c7;\n" +
                "        -fx-highlight-text-fill: #ffffff;\n" +
                "        -fx-font-family: 'JetBrains Mono', 'Cascadia Code', 'Consolas', monospace;\n" +
                "        -fx-font-size: 11px;\n" +
                "        -fx-background-radius: 8;\n" +
                "        -fx-border-radius: 8;\n" +
                "        -fx-border-color: rgba(255, 255, 255, 0.05);\n" +
                "        -fx-padding: 8;\n");

        logsCard.getChildren().addAll(terminalTop, logsArea);

        // Section layout clean structure
        VBox section = new VBox(16, progressBar, checksCard, logsCard);
        VBox.setVgrow(section, Priority.ALWAYS);
        return section;
    }

    /**
     * Hint text on the left and start button on the right; applyStartButtonStyle(false) leaves the
     * button disabled until setActionState says otherwise.
     */
    private HBox buildFooter() {
        footerHintLabel.setWrapText(true);
        footerHintLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 600; -fx-text-fill: #94a3b8;");
        applyStartButtonStyle(false);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox footer = new HBox(14, footerHintLabel, spacer, startButton);
        footer.setAlignment(Pos.CENTER_LEFT);
        return footer;
    }

    /**
     * Sets both the disabled flag and the look, but never the onAction handler; setActionState
     * installs that separately. The enabled look comes with hover handlers that swap between two
     * full inline styles.
     */
    private void applyStartButtonStyle(boolean enabled) {
        startButton.setDisable(!enabled);
        if (enabled) {
            startButton.setStyle("-fx-background-color: linear-gradient(to right, #0284c7, #2563eb);\n"
                    + "-fx-text-fill: white;\n"
                    + "-fx-font-size: 12.5px;\n"
                    + "-fx-font-weight: 800;\n"
                    + "-fx-background-radius: 12;\n"
                    + "-fx-border-radius: 12;\n"
                    + "-fx-border-color: rgba(56, 189, 248, 0.40);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-padding: 9 20 9 20;\n"
                    + "-fx-cursor: hand;\n"
                    + "-fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.35), 8, 0.2, 0, 2);\n");
            startButton.setOnMouseEntered(e -> {
                startButton.setStyle("-fx-background-color: linear-gradient(to right, #0369a1, #1d4ed8);\n"
                        + "-fx-text-fill: white;\n"
                        + "-fx-font-size: 12.5px;\n"
                        + "-fx-font-weight: 800;\n"
                        + "-fx-background-radius: 12;\n"
                        + "-fx-border-radius: 12;\n"
                        + "-fx-border-color: #38bdf8;\n"
                        + "-fx-border-width: 1;\n"
                        + "-fx-padding: 9 20 9 20;\n"
                        + "-fx-cursor: hand;\n"
                        + "-fx-effect: dropshadow(gaussian, rgba(56, 189, 248, 0.50), 12, 0.3, 0, 2);\n");
            });
            startButton.setOnMouseExited(e -> {
                startButton.setStyle("-fx-background-color: linear-gradient(to right, #0284c7, #2563eb);\n"
                        + "-fx-text-fill: white;\n"
                        + "-fx-font-size: 12.5px;\n"
                        + "-fx-font-weight: 800;\n"
                        + "-fx-background-radius: 12;\n"
                        + "-fx-border-radius: 12;\n"
                        + "-fx-border-color: rgba(56, 189, 248, 0.40);\n"
                        + "-fx-border-width: 1;\n"
                        + "-fx-padding: 9 20 9 20;\n"
                        + "-fx-cursor: hand;\n"
                        + "-fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.35), 8, 0.2, 0, 2);\n");
            });
        } else {
            startButton.setStyle("-fx-background-color: rgba(18, 35, 59, 0.50);\n"
                    + "-fx-text-fill: #64748b;\n"
                    + "-fx-font-size: 12.5px;\n"
                    + "-fx-font-weight: 800;\n"
                    + "-fx-background-radius: 12;\n"
                    + "-fx-border-radius: 12;\n"
                    + "-fx-border-color: rgba(255, 255, 255, 0.08);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-padding: 9 20 9 20;\n"
                    + "-fx-effect: none;\n");
            // Removing the hover handlers matters: otherwise a mouse exit left over from the
            // enabled state would put the enabled look back on a disabled button.
            startButton.setOnMouseEntered(null);
            startButton.setOnMouseExited(null);
        }
    }

    /**
     * Stage.show must run on the FX thread, so callers on other threads need to post this call
     * there. The root fades from transparent to opaque over 360 ms while the logo animation
     * starts.
     */
    public void show() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
        logoIndicator.play();
        FadeTransition fadeIn = new FadeTransition(Duration.millis(360), stage.getScene().getRoot());
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    /**
     * Cancelling the pending launch first means an auto-launch timeline cannot fire after the
     * splash starts closing. The stage closes only when the 280 ms fade ends, and it is taken off
     * always-on-top before closing.
     */
    public void close() {
        stopAutoAdvance();
        logoIndicator.stop();
        FadeTransition fadeOut = new FadeTransition(Duration.millis(280), stage.getScene().getRoot());
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> {
            stage.setAlwaysOnTop(false);
            stage.close();
        });
        fadeOut.play();
    }

    /**
     * Works like close, but runs afterClose, if it is not null, only after the fade has finished
     * and the stage is closed. Work that must not overlap the splash window can therefore be
     * chained here.
     */
    public void closeLater(Runnable afterClose) {
        stopAutoAdvance();
        logoIndicator.stop();
        FadeTransition fadeOut = new FadeTransition(Duration.millis(280), stage.getScene().getRoot());
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> {
            stage.setAlwaysOnTop(false);
            stage.close();
            if (afterClose != null) {
                afterClose.run();
            }
        });
        fadeOut.play();
    }

    /**
     * Safe to call any number of times: after stopping, the field is set to null, so later calls
     * do nothing until setActionState schedules a new launch.
     */
    private void stopAutoAdvance() {
        if (autoAdvanceTimeline != null) {
            autoAdvanceTimeline.stop();
            autoAdvanceTimeline = null;
        }
    }

    /**
     * A null or blank text shows as "-", and other text is trimmed (see safe).
     */
    public void setStatus(String text) {
        Platform.runLater(() -> statusLabel.setText(safe(text)));
    }

    /**
     * Both the decision and every UI change run on the FX thread. A state counts as success when
     * enabled is true and buttonText, lowercased, contains neither "anyway" nor "failed". ("Start
     * App", hint, true) therefore shows fixed launch text, ignores hint and launches after 1200
     * ms. ("Continue Anyway", hint, true) shows the given text and hint and waits for a click. Any
     * call with enabled false shows the text and hint on a disabled button.
     */
    public void setActionState(String buttonText, String hint, boolean enabled, Runnable action) {
        Platform.runLater(() -> {
            // Cancels any earlier scheduled launch, so a stale timeline from a previous call
            // cannot run its action alongside this one.
            stopAutoAdvance();
            boolean isSuccessState = enabled && !buttonText.toLowerCase().contains("anyway") && !buttonText.toLowerCase().contains("failed");
            if (isSuccessState) {
                // Success state: launch automatically after a short delay
                startButton.setText("Launch Now →");
                footerHintLabel.setText("All dependencies verified. Auto-launching in 1s...");
                applyStartButtonStyle(true);

                // Fires once after 1200 ms. It disables the button before running action, so a
                // late click cannot run the same action a second time.
                autoAdvanceTimeline = new Timeline(new KeyFrame(Duration.millis(1200), ev -> {
                    applyStartButtonStyle(false);
                    if (action != null) {
                        action.run();
                    }
                }));
                autoAdvanceTimeline.play();

                // A click before the timeline fires stops it first, so action runs exactly once
                // whichever path wins.
                startButton.setOnAction(event -> {
                    stopAutoAdvance();
                    applyStartButtonStyle(false);
                    if (action != null) {
                        action.run();
                    }
                });
            } else {
                startButton.setText(safe(buttonText));
                footerHintLabel.setText(safe(hint));
                applyStartButtonStyle(enabled);
                // Same one-shot handler. When enabled is false it is still installed, but the
                // disabled button cannot fire it until a later call enables the button.
                startButton.setOnAction(event -> {
                    stopAutoAdvance();
                    applyStartButtonStyle(false);
                    if (action != null) {
                        action.run();
                    }
                });
            }
        });
    }

    /**
     * Sets the title label on the FX thread; a null or blank title shows as "-".
     */
    public void setHeading(String eyebrow, String title) {
        Platform.runLater(() -> {
            titleLabel.setText(safe(title));
        });
    }

    public void setPhase(String text) {
        Platform.runLater(() -> phaseLabel.setText(safe(text)));
    }

    /**
     * The value goes straight to the bar. By ProgressBar's rules a negative value returns it to
     * indeterminate, and 1.0 shows it full.
     */
    public void setProgress(double value) {
        Platform.runLater(() -> progressBar.setProgress(value));
    }

    /**
     * States of one readiness check. New rows start with the RUNNING badge, and only SUCCESS rows
     * count toward the ready total in the header badge.
     */
    public enum Status {
        RUNNING,
        SUCCESS,
        WARNING,
        ERROR
    }

    /**
     * The name is lowercased with Locale.ROOT, so the match ignores letter case and does not
     * depend on the default locale. The first matching substring wins: "Docker Desktop" gets the
     * package icon, "kind-cluster" gets layers, and "docker network" gets the package icon because
     * docker is tested before network. Names that match nothing get the check-circle icon.
     */
    private FontIcon toolIconFor(String tool) {
        String t = tool.toLowerCase(Locale.ROOT);
        if (t.contains("docker")) return FontIcon.of(Feather.PACKAGE, 13);
        if (t.contains("kubectl")) return FontIcon.of(Feather.TERMINAL, 13);
        if (t.contains("helm")) return FontIcon.of(Feather.ANCHOR, 13);
        if (t.contains("k3d") || t.contains("kind") || t.contains("minikube") || t.contains("microk8s")) return FontIcon.of(Feather.LAYERS, 13);
        if (t.contains("network")) return FontIcon.of(Feather.WIFI, 13);
        if (t.contains("wsl")) return FontIcon.of(Feather.CPU, 13);
        if (t.contains("system")) return FontIcon.of(Feather.HARD_DRIVE, 13);
        return FontIcon.of(Feather.CHECK_CIRCLE, 13);
    }

    /**
     * The first call for a tool builds its row; every call then applies message and state to that
     * row. A null state throws inside the queued task, because the switch expressions below cannot
     * take null.
     */
    public void updateCheck(String tool, String message, Status state) {
        Platform.runLater(() -> {
            // The mapping function runs before the map stores the new entry, so checkRows.size()
            // inside it is the count of rows that already exist. The first tool gets idx 0 at
            // (column 0, row 0), the second idx 1 at (1, 0), and the third idx 2 at (0, 1).
            HBox row = checkRows.computeIfAbsent(tool, ignored -> {
                FontIcon icon = toolIconFor(tool);
                icon.setIconColor(Color.web("#38bdf8"));

                // Compact Icon Wrapper
                StackPane iconWrap = new StackPane(icon);
                iconWrap.setMinSize(26, 26);
                iconWrap.setPrefSize(26, 26);
                iconWrap.setMaxSize(26, 26);
                iconWrap.setBackground(new Background(new BackgroundFill(Color.web("rgba(56, 189, 248, 0.12)"), new CornerRadii(8), Insets.EMPTY)));
                iconWrap.setBorder(new Border(new BorderStroke(Color.web("rgba(56, 189, 248, 0.25)"), BorderStrokeStyle.SOLID, new CornerRadii(8), new BorderWidths(1))));

                // Name and Note
                Label toolLabel = new Label(tool);
                toolLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #f8fafc;");

                Label messageLabel = new Label();
                messageLabel.setWrapText(true);
                messageLabel.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 500; -fx-text-fill: #94a3b8;");

                VBox copy = new VBox(2, toolLabel, messageLabel);
                HBox.setHgrow(copy, Priority.ALWAYS);

                // Compact Status Badge
                Label statusBadge = new Label("● CHECKING");
                statusBadge.setStyle(statusBadgeStyle(Status.RUNNING));

                HBox container = new HBox(10, iconWrap, copy, statusBadge);
                container.setAlignment(Pos.CENTER_LEFT);
                container.setPadding(new Insets(8, 12, 8, 12));
                container.setPrefHeight(48);
                container.setMaxWidth(Double.MAX_VALUE);
                container.setBackground(new Background(new BackgroundFill(Color.web("rgba(15, 23, 42, 0.55)"), new CornerRadii(10), Insets.EMPTY)));
                container.setBorder(new Border(new BorderStroke(Color.web("rgba(255, 255, 255, 0.08)"), BorderStrokeStyle.SOLID, new CornerRadii(10), new BorderWidths(1))));
                // The row's child controls are kept in its properties map so later updates can
                // find them without a separate field per tool.
                container.getProperties().put("icon", icon);
                container.getProperties().put("iconWrap", iconWrap);
                container.getProperties().put("badge", statusBadge);
                container.getProperties().put("message", messageLabel);
                // Stored here and overwritten again below; the ready count reads this property
                // from every row.
                container.getProperties().put("state", state);

                // Place the new row in the next free grid cell
                int idx = checkRows.size();
                checksGrid.add(container, idx % 2, idx / 2);
                GridPane.setHgrow(container, Priority.ALWAYS);
                GridPane.setFillWidth(container, true);
                return container;
            });

            Label badge = (Label) row.getProperties().get("badge");
            Label messageLabel = (Label) row.getProperties().get("message");
            FontIcon icon = (FontIcon) row.getProperties().get("icon");
            StackPane iconWrap = (StackPane) row.getProperties().get("iconWrap");

            // The message is replaced on every call, not appended, and null or blank shows as "-".
            messageLabel.setText(safe(message));
            row.getProperties().put("state", state);
            badge.setText(statusBadgeText(state));
            badge.setStyle(statusBadgeStyle(state));

            // Update icon box styling based on scan state
            if (state == Status.SUCCESS) {
                // Only SUCCESS, WARNING and ERROR recolour the icon box. A row that goes back to
                // RUNNING keeps whatever icon colours it had before.
                icon.setIconColor(Color.web("#10b981"));
                iconWrap.setBackground(new Background(new BackgroundFill(Color.web("rgba(16, 185, 129, 0.12)"), new CornerRadii(8), Insets.EMPTY)));
                iconWrap.setBorder(new Border(new BorderStroke(Color.web("rgba(16, 185, 129, 0.30)"), BorderStrokeStyle.SOLID, new CornerRadii(8), new BorderWidths(1))));
            } else if (state == Status.WARNING) {
                icon.setIconColor(Color.web("#f59e0b"));
                iconWrap.setBackground(new Background(new BackgroundFill(Color.web("rgba(245, 158, 11, 0.12)"), new CornerRadii(8), Insets.EMPTY)));
                iconWrap.setBorder(new Border(new BorderStroke(Color.web("rgba(245, 158, 11, 0.30)"), BorderStrokeStyle.SOLID, new CornerRadii(8), new BorderWidths(1))));
            } else if (state == Status.ERROR) {
                icon.setIconColor(Color.web("#ef4444"));
                iconWrap.setBackground(new Background(new BackgroundFill(Color.web("rgba(239, 68, 68, 0.12)"), new CornerRadii(8), Insets.EMPTY)));
                iconWrap.setBorder(new Border(new BorderStroke(Color.web("rgba(239, 68, 68, 0.30)"), BorderStrokeStyle.SOLID, new CornerRadii(8), new BorderWidths(1))));
            }

            // The row border and background, unlike the icon box, are set for all four states,
            // including RUNNING.
            row.setBorder(new Border(new BorderStroke(borderColorFor(state), BorderStrokeStyle.SOLID, new CornerRadii(10), new BorderWidths(1))));
            row.setBackground(new Background(new BackgroundFill(backgroundColorFor(state), new CornerRadii(10), Insets.EMPTY)));

            // Refresh top badge with the number of passed checks
            long passed = checkRows.values().stream()
                    .filter(r -> r.getProperties().get("state") == Status.SUCCESS)
                    .count();
            // Recounted across all rows on every update. With three rows in SUCCESS, SUCCESS and
            // WARNING the badge reads "2 / 3 READY", because WARNING does not count as ready.
            passCountBadge.setText(passed + " / " + checkRows.size() + " READY");

            // A short 160 ms fade from 0.75 to full opacity makes the changed row flicker, drawing
            // the eye to it.
            FadeTransition fade = new FadeTransition(Duration.millis(160), row);
            fade.setFromValue(0.75);
            fade.setToValue(1.0);
            fade.play();
        });
    }

    /**
     * As a switch expression over the enum with no default, this must cover every constant, so a
     * new Status constant will not compile until a case is added here.
     */
    private String statusBadgeText(Status state) {
        return switch (state) {
            case SUCCESS -> "● PASS";
            case RUNNING -> "● CHECKING";
            case WARNING -> "● WARN";
            case ERROR -> "● FAIL";
        };
    }

    /**
     * The four styles share padding, radius, size and weight and differ only in colour. Each is a
     * complete inline style because setStyle replaces the previous one.
     */
    private String statusBadgeStyle(Status state) {
        return switch (state) {
            case SUCCESS -> "-fx-background-color: rgba(16, 185, 129, 0.16);\n"
                    + "-fx-border-color: rgba(16, 185, 129, 0.45);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 2 7 2 7;\n"
                    + "-fx-font-size: 9.5px;\n"
                    + "-fx-font-weight: 900;\n"
                    + "-fx-text-fill: #10b981;\n";
            case RUNNING -> "-fx-background-color: rgba(56, 189, 248, 0.14);\n"
                    + "-fx-border-color: rgba(56, 189, 248, 0.40);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 2 7 2 7;\n"
                    + "-fx-font-size: 9.5px;\n"
                    + "-fx-font-weight: 900;\n"
                    + "-fx-text-fill: #38bdf8;\n";
            case WARNING -> "-fx-background-color: rgba(245, 158, 11, 0.14);\n"
                    + "-fx-border-color: rgba(245, 158, 11, 0.45);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 2 7 2 7;\n"
                    + "-fx-font-size: 9.5px;\n"
                    + "-fx-font-weight: 900;\n"
                    + "-fx-text-fill: #f59e0b;\n";
            case ERROR -> "-fx-background-color: rgba(239, 68, 68, 0.14);\n"
                    + "-fx-border-color: rgba(239, 68, 68, 0.45);\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-background-radius: 999;\n"
                    + "-fx-border-radius: 999;\n"
                    + "-fx-padding: 2 7 2 7;\n"
                    + "-fx-font-size: 9.5px;\n"
                    + "-fx-font-weight: 900;\n"
                    + "-fx-text-fill: #ef4444;\n";
        };
    }

    /**
     * A newline is added only between lines, so the log never starts with a blank line. The scroll
     * is set once now and again in a second runLater queued behind this one, so it is applied
     * again after the text area has handled the appended text.
     */
    public void appendLog(String line) {
        Platform.runLater(() -> {
            if (!logsArea.getText().isEmpty()) {
                logsArea.appendText("\n");
            }
            logsArea.appendText(safe(line));
            
            // Moving the caret to the end, together with scrollTop set to the maximum, keeps the
            // newest line in view.
            logsArea.positionCaret(logsArea.getLength());
            logsArea.setScrollTop(Double.MAX_VALUE);
            logsArea.setScrollLeft(0);
            
            Platform.runLater(() -> {
                logsArea.setScrollTop(Double.MAX_VALUE);
                logsArea.setScrollLeft(0);
            });
        });
    }

    /**
     * Cancels any pending automatic launch and turns the status line into error styling. That
     * style stays, because setStatus changes only the text. The progress bar is set to full so it
     * stops its indeterminate animation.
     */
    public void setError(String message) {
        Platform.runLater(() -> {
            stopAutoAdvance();
            statusLabel.setText(safe(message));
            statusLabel.setStyle("-fx-font-size: 12.5px; -fx-font-weight: 800; -fx-text-fill: #ef4444;");
            progressBar.setProgress(1.0);
        });
    }

    /**
     * Starts a new thread on every call. The task should change the window only through the public
     * setters, which hand their work to the FX thread. An exception from the task ends only that
     * thread.
     */
    public void runAsyncTask(Consumer<SplashScreen> task) {
        new Thread(() -> task.accept(this), "jalvezo-splash-task").start();
    }

    /**
     * Turns null, "" and "   " into "-", and trims anything else, so "  ok  " becomes "ok".
     */
    private String safe(String value) {
        return value == null || value.isBlank() ? "-" : value.trim();
    }

    /**
     * Light tints for a row's background; border colours use the same hues at a higher opacity.
     */
    private Color backgroundColorFor(Status state) {
        return switch (state) {
            case SUCCESS -> Color.web("rgba(16, 185, 129, 0.12)");
            case WARNING -> Color.web("rgba(245, 158, 11, 0.12)");
            case ERROR -> Color.web("rgba(239, 68, 68, 0.12)");
            case RUNNING -> Color.web("rgba(56, 189, 248, 0.10)");
        };
    }

    /**
     * The row border colour for each state, applied by updateCheck together with the background
     * from backgroundColorFor.
     */
    private Color borderColorFor(Status state) {
        return switch (state) {
            case SUCCESS -> Color.web("rgba(16, 185, 129, 0.35)");
            case WARNING -> Color.web("rgba(245, 158, 11, 0.35)");
            case ERROR -> Color.web("rgba(239, 68, 68, 0.35)");
            case RUNNING -> Color.web("rgba(56, 189, 248, 0.30)");
        };
    }

    /**
     * Returns the same Stage for the object's whole life, for callers that need to own or position
     * other windows relative to the splash.
     */
    public Stage getStage() {
        return stage;
    }
}
