/*
 * Shows a centered notice for a section that is not yet available: a clock icon, a fixed eyebrow
 * line, the caller's title, and fixed explanatory text, stacked 22 pixels apart inside 56 pixels
 * of padding.
 */
package com.jalvezo.studio.modules.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class ComingSoonView extends VBox {

    public ComingSoonView(String title) {
        setAlignment(Pos.CENTER);
        setSpacing(22);
        setPadding(new Insets(56));
        getStyleClass().add("coming-soon-root");

        FontIcon icon = FontIcon.of(Feather.CLOCK);
        icon.getStyleClass().add("coming-soon-icon");

        Label eyebrowLabel = new Label("IN ACTIVE DEVELOPMENT");
        eyebrowLabel.getStyleClass().add("coming-soon-eyebrow");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("coming-soon-title");

        Label subtitleLabel = new Label("A focused experience, built with intent.");
        subtitleLabel.getStyleClass().add("coming-soon-subtitle");

        // In this text block the trailing backslash joins the first two lines into one sentence
        // with no newline, the blank line becomes a paragraph break, and the shared indentation is
        // stripped.
        Label bodyLabel = new Label("""
                This section is currently under development and is being designed to meet the same standards \
                of clarity, performance, and reliability as the rest of JalveZo Studio.

                We are prioritizing correctness, usability, and seamless integration over early release."""
        );
        bodyLabel.getStyleClass().add("coming-soon-body");
        bodyLabel.setWrapText(true);
        // Only the body wraps, and the 520-pixel cap keeps its lines short even on a wide window.
        bodyLabel.setMaxWidth(520);

        Label footnoteLabel = new Label("This feature will appear once it is complete, stable, and ready for daily use.");
        footnoteLabel.getStyleClass().add("coming-soon-footnote");

        getChildren().addAll(icon, eyebrowLabel, titleLabel, subtitleLabel, bodyLabel, footnoteLabel);
    }
}
