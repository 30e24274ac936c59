/*
 * Builds and shows a separate resizable window holding a monospace text area that shows the given
 * title as prompt text. Each call to show opens a new, independent stage, and the text area is not
 * connected to any process here.
 */
package com.jalvezo.studio.view.component.terminal;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Opens a terminal-style text area in a separate resizable window.
 */
public class TerminalPopup {

    private String title;

    public TerminalPopup(String title) {
        this.title = title;
    }

    public void show() {
        Stage stage = new Stage();
        TextArea terminal = new TextArea();
        terminal.setPromptText("Run commands for: " + title);
        terminal.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        double width = ResponsiveSizing.width(800.0, 520.0, 800.0);
        double height = ResponsiveSizing.height(400.0, 320.0, 400.0);
        stage.setScene(new Scene(new StackPane(terminal), width, height));
        // The minimum size is capped at the computed starting size so the minimum never exceeds
        // it; a computed width of 480 gives a minimum width of 480 rather than 520.
        stage.setMinWidth(Math.min(520.0, width));
        stage.setMinHeight(Math.min(320.0, height));
        stage.setResizable(true);
        stage.setTitle("Terminal \u2014 " + title);
        stage.show();
    }
}
