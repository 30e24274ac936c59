/*
 * Shows a caller-supplied heading and subtitle as two stacked labels, tagged with the "title" and
 * "subtitle" style classes, 8 pixels apart.
 */
package com.jalvezo.studio.modules.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class PlaceholderView extends VBox {

    public PlaceholderView(String title, String subtitle) {
        setSpacing(8);
        setPadding(new Insets(12));
        Label heading = new Label(title);
        heading.getStyleClass().add("title");
        Label text = new Label(subtitle);
        text.getStyleClass().add("subtitle");
        getChildren().addAll(heading, text);
    }
}
