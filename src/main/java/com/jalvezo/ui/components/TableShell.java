/*
 * Wraps an optional header and a table in a border pane whose bottom row is a pager. The pager has
 * a page size choice, previous and next buttons and a page label. The shell holds no paging state
 * itself: callers register handlers and push the page text back through setPageInfo.
 */
package com.jalvezo.ui.components;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class TableShell<T> extends BorderPane {
	private final Label pageInfo = new Label();
	private final Button prevBtn = new Button("Prev");
	private final Button nextBtn = new Button("Next");
	private final ComboBox<Integer> pageSizeBox = new ComboBox<>();
	private final HBox pager = new HBox(8);

	public TableShell(Node header, TableView<T> table) {
		getStyleClass().add("table-shell");
		VBox centerBox = new VBox();
		centerBox.setFillWidth(true);
		centerBox.setMaxHeight(Double.MAX_VALUE);
		if (header != null) {
			centerBox.getChildren().add(header);
		}
		// Without a table, an empty growing region takes its place so the pager stays pinned to
		// the bottom.
		if (table != null) {
			table.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(table, Priority.ALWAYS);
			centerBox.getChildren().add(table);
		} else {
			Region r = new Region();
			r.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(r, Priority.ALWAYS);
			centerBox.getChildren().add(r);
		}
		setCenter(centerBox);

		pageSizeBox.getItems().setAll(5, 10, 20);
		// Selecting 5 here fires no page size handler, because none can be registered before the
		// constructor ends.
		pageSizeBox.getSelectionModel().select(Integer.valueOf(5));
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		pager.getChildren().addAll(new Label("Page size:"), pageSizeBox, new Separator(), prevBtn, nextBtn, pageInfo);
		setBottom(pager);

		setMaxHeight(Double.MAX_VALUE);
	}

	public void setOnPrev(Runnable r) {
		prevBtn.setOnAction(e -> r.run());
	}

	public void setOnNext(Runnable r) {
		nextBtn.setOnAction(e -> r.run());
	}

	public void setOnPageSizeChanged(Consumer<Integer> c) {
		// Unlike the button setters, each call adds another listener and earlier ones keep firing.
		// setPageSize also triggers these listeners when it changes the value.
		pageSizeBox.valueProperty().addListener((o, ov, nv) -> {
			if (nv != null) c.accept(nv);
		});
	}

	public void setPageInfo(String s) {
		pageInfo.setText(s);
	}

	public void setPageSize(int size) {
		pageSizeBox.getSelectionModel().select(Integer.valueOf(size));
	}

	public int getPageSize() {
		return pageSizeBox.getValue();
	}
}
