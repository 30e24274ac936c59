/*
 * Shows a label, a filter field that takes the spare width and a refresh button in one row. Text
 * changes and clicks are forwarded to handlers the caller supplies.
 */
package com.jalvezo.ui.components;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ToolbarSearchRefresh extends HBox {
	private final TextField search = new TextField();
	private final Button refresh = new Button("Refresh");
	private final Label leftLabel = new Label();

	public ToolbarSearchRefresh() {
		getStyleClass().add("toolbar");
		setSpacing(8);
		leftLabel.getStyleClass().add("toolbar-left");
		search.setPromptText("Filter...");
		HBox.setHgrow(search, Priority.ALWAYS);
		getChildren().addAll(leftLabel, search, refresh);
	}

	public void setOnRefresh(Runnable r) {
		refresh.setOnAction(e -> r.run());
	}

	public void setOnSearch(Consumer<String> c) {
		// Fires on every text change, whether typed or set in code, and each call adds a listener
		// without removing earlier ones.
		search.textProperty().addListener((o, ov, nv) -> c.accept(nv));
	}

	public void setLeftLabel(String s) {
		leftLabel.setText(s);
	}

	public Node getSearchNode() {
		return search;
	}
}
