/*
 * Opens a non-modal window that shows a snapshot of log text in a read-only monospace area. The
 * window also has a live line filter, a copy-all button and close controls. openFromFlow flattens
 * a TextFlow into one string and passes it to open, which builds the stage, its controls and its
 * scene, then shows it. The text is captured once in rawLogs, and the filter always rebuilds the
 * view from that copy. Each call creates its own independent stage.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class DetachedLogsWindow {

    private DetachedLogsWindow() {}

    /**
     * Only Text children contribute, and they are joined with no separator, so line breaks come
     * only from the texts themselves. A null flow opens an empty window.
     */
    public static void openFromFlow(String windowTitle, String headerTitle, TextFlow flow) {
        StringBuilder sb = new StringBuilder();
        if (flow != null) {
            for (Node n : flow.getChildren()) {
                if (n instanceof Text t) {
                    sb.append(t.getText());
                }
            }
        }
        open(windowTitle, headerTitle, sb.toString());
    }

    public static void open(String windowTitle, String headerTitle, String initialLogs) {
        // Null becomes empty so the filter can always split it, and the final local lets the
        // listener lambda capture it.
        final String rawLogs = initialLogs != null ? initialLogs : "";

        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(windowTitle != null ? windowTitle : "Live Logs");
        stage.initModality(Modality.NONE);
        ResponsiveSizing.configureStage(stage, 980, 680, 640, 420);

        // An owner is attached only when an active window exists, and initOwner has to run before
        // the stage is shown.
        var owner = AppDialogSupport.activeWindow();
        if (owner != null) {
            stage.initOwner(owner);
        }

        TextArea logArea = new TextArea(rawLogs);
        logArea.setEditable(false);
        logArea.setWrapText(true);
        logArea.getStyleClass().add("details-text");
        logArea.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        // Placing the caret at the end scrolls the area to the newest lines.
        logArea.positionCaret(logArea.getText().length());
        VBox.setVgrow(logArea, Priority.ALWAYS);

        Label titleLabel = new Label(headerTitle != null ? headerTitle : windowTitle);
        titleLabel.getStyleClass().add("setup-wizard-text-title");
        titleLabel.setStyle("-fx-font-weight: 700; -fx-font-size: 13px;");

        TextField filterInput = new TextField();
        filterInput.setPromptText("Filter log lines...");
        filterInput.getStyleClass().add("search-input");
        filterInput.setPrefWidth(220.0);
        // Case-insensitive line filter over the original log text
        filterInput.textProperty().addListener((obs, oldVal, newVal) -> {
            // A blank or whitespace-only query restores the full text rather than matching on
            // spaces.
            if (newVal == null || newVal.isBlank()) {
                logArea.setText(rawLogs);
            } else {
                String query = newVal.toLowerCase(java.util.Locale.ROOT);
                StringBuilder matched = new StringBuilder();
                // \R splits on any line break, including \r\n. Matches are rejoined with the
                // platform separator, so "Error at x\nok" filtered by "ERR" becomes "Error at x"
                // plus one separator.
                for (String line : rawLogs.split("\\R")) {
                    if (line.toLowerCase(java.util.Locale.ROOT).contains(query)) {
                        matched.append(line).append(System.lineSeparator());
                    }
                }
                logArea.setText(matched.toString());
            }
            // Each rebuild replaces the text, so the caret is moved back to the end.
            logArea.positionCaret(logArea.getText().length());
        });

        FontIcon copyIcon = new FontIcon(Feather.COPY);
        copyIcon.setIconSize(13);
        copyIcon.setMouseTransparent(true);
        Button copyBtn = new Button("Copy All", copyIcon);
        copyBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        copyBtn.setCursor(Cursor.HAND);
        // Because the buttons cannot take focus, tabbing moves only between the filter and the log
        // area.
        copyBtn.setFocusTraversable(false);
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        // This copies what is currently displayed, which is only the matching lines while a filter
        // is active.
        copyBtn.setOnAction(e -> ClipboardSupport.copy(logArea.getText(), "Detached logs copied!"));

        Button closeBtn = new Button("Close");
        closeBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setMinWidth(Region.USE_PREF_SIZE);
        closeBtn.setOnAction(e -> stage.close());

        // The spacer grows to push the filter and buttons to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox topBar = new HBox(10, titleLabel, spacer, filterInput, copyBtn, closeBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(10, 14, 10, 14));
        topBar.getStyleClass().add("details-header");

        VBox root = new VBox(8, topBar, logArea);
        root.setPadding(new Insets(10));
        root.getStyleClass().add("details-pane");
        AppDialogSupport.syncTheme(root);

        javafx.scene.Scene scene = new javafx.scene.Scene(root);
        // Escape closes the window whenever its key event reaches the scene handler.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
        // Stylesheets that are not found on the classpath are skipped instead of failing.
        for (String path : List.of("/app.css", "/css/theme.css", "/css/TableStyles.css")) {
            var res = DetachedLogsWindow.class.getResource(path);
            if (res != null) {
                scene.getStylesheets().add(res.toExternalForm());
            }
        }
        stage.setScene(scene);
        stage.show();
    }
}
