/*
 * Shows a non-modal 800 by 400 window holding a monospace TextArea whose placeholder text and
 * window title include the given title.
 */
package com.jalvezo.studio.view.component.terminal;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class TerminalPopup {

	private String title;

	public TerminalPopup(String title) {
		this.title = title;
	}

	public void show() {
		Stage stage = new Stage();
		TextArea output = new TextArea();
		// Placeholder text appears only while the area is empty.
		output.setPromptText("Run commands for: " + title);
		output.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
		StackPane root = new StackPane(output);
		Scene scene = new Scene(root, 800, 400);
		stage.setScene(scene);
		stage.setTitle("Terminal — " + title);
		stage.show();
	}
}
