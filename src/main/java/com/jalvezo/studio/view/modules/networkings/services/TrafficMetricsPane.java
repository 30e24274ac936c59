/*
 * Builds a padded vertical panel holding one read-only, wrapping text area that shows a fixed
 * notice that traffic metrics are not configured.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import javafx.geometry.Insets;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TrafficMetricsPane extends VBox {

    private final TextArea infoArea = new TextArea();

    public TrafficMetricsPane() {
        setSpacing(10);
        setPadding(new Insets(12));
        setFillWidth(true);
        getStyleClass().add("details-surface");

        infoArea.setEditable(false);
        infoArea.setWrapText(true);
        infoArea.getStyleClass().add("details-text");
        infoArea.setText("Traffic metrics not configured.\nConnect Prometheus or Metrics Server.");
        // Without this growth priority the VBox would leave the text area at its preferred height
        // instead of filling the panel's spare vertical space.
        VBox.setVgrow(infoArea, Priority.ALWAYS);

        getChildren().add(infoArea);
    }
}
