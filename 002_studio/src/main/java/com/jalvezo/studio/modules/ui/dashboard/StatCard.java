/*
 * Loads an FXML layout with this VBox as both root and controller, so the two labels are injected
 * before the constructor returns. setTitle and setValue only replace their text.
 */
package com.jalvezo.studio.modules.ui.dashboard;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class StatCard extends VBox {

    @FXML
    private Label titleLabel;

    @FXML
    private Label valueLabel;

    /**
     * Loading has to happen here, before any setter runs, because the labels stay null until the
     * loader injects them. An IOException is rethrown as an unchecked exception.
     */
    public StatCard() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/modules/dashboard/StatCard.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load StatCard.fxml", e);
        }
    }

    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    public void setValue(String value) {
        this.valueLabel.setText(value);
    }
}
