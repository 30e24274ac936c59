/*
 * Lays out key/value label pairs in a two-column grid, one pair per row, and tracks the next free
 * row itself.
 */
package com.jalvezo.studio.modules.ui.dashboard;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class KeyValueGrid extends GridPane {

    private int row = 0;

    public void add(String key, String value) {
        Label k = new Label(key + ":");
        k.getStyleClass().add("kv-key");
        Label v = new Label(value);
        v.getStyleClass().add("kv-value");
        // The key goes in column 0 with a colon added, and row advances only after the value is
        // placed, so the third add fills row 2.
        add(k, 0, row);
        add(v, 1, row++);
    }

    public void clearAll() {
        getChildren().clear();
        row = 0;
    }
}
