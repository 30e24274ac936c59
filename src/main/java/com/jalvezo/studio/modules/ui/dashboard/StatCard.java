/*
 * Dashboard tile showing a title and a value: its layout is inflated from an FXML resource into
 * this VBox, and the two setters only write text into the injected labels.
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

    public StatCard() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/modules/dashboard/StatCard.fxml"));
        // With this object as both root and controller, the FXML must use an fx:root element and
        // fx:id names matching the label fields; otherwise the fields stay null and the setters
        // throw.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load StatCard.fxml", e);
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setValue(String value) {
        valueLabel.setText(value);
    }
}
