/*
 * Shows a fixed, read-only terms and privacy notice in a window-modal stage tied to the given
 * owner. The content is a column of labels and three titled blocks built by buildSection. It sits
 * in a rounded card inside a vertical-only scroll pane, and the window is sized from the primary
 * screen. The method returns as soon as the stage is displayed rather than waiting for it to
 * close.
 */
package com.jalvezo.studio.core.setup;

import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class LegalNoticeDialog {

    private LegalNoticeDialog() {
    }

    public static void show(Stage owner) {
        Stage dialog = new Stage();
        // A null owner is accepted; the stage is then created without one.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle("Terms & Privacy");
        dialog.setResizable(false);

        Label introLabel = new Label("Review the workstation terms and privacy posture before completing setup.");
        introLabel.setWrapText(true);
        introLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #5d7185;");

        VBox termsSection = buildSection(
                "Terms of use",
                "JalveZo Studio is intended for authorized engineering and platform workstations. "
                        + "You are responsible for the cluster, container, and terminal actions taken through the application."
        );

        VBox privacySection = buildSection(
                "Privacy summary",
                "Telemetry is optional. If enabled, the app sends identity registration and lightweight usage metadata to jalvezo-server. "
                        + "Secrets, manifests, terminal output, and command output bodies are not sent automatically."
        );

        VBox optOutSection = buildSection(
                "Opt-out path",
                "Telemetry can be disabled later from Profile -> Privacy & Telemetry. Disabling it stops future usage events for this workstation."
        );

        Label versionLabel = new Label("Policy version: 2026-04");
        versionLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #7e5a12;");

        Button closeButton = new Button("Close");
        // As the default button it also fires on Enter, so Enter and Escape both close the window.
        closeButton.setDefaultButton(true);
        closeButton.setStyle(
                "-fx-background-color: linear-gradient(to bottom, #1e4f80, #173e66);\n"
                        + "-fx-text-fill: white;\n"
                        + "-fx-font-size: 12px;\n"
                        + "-fx-font-weight: 800;\n"
                        + "-fx-background-radius: 12;\n"
                        + "-fx-padding: 10 16 10 16;\n"
        );
        closeButton.setOnAction(event -> dialog.close());

        VBox content = new VBox(12, introLabel, termsSection, privacySection, optOutSection, versionLabel, closeButton);
        content.setPadding(new Insets(8));
        content.setFillWidth(true);

        Label titleLabel = new Label("Terms & Privacy");
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: 900; -fx-text-fill: #10263b;");
        Label subtitleLabel = new Label("Read the legal and privacy posture before finishing workspace setup.");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: #61788d;");

        VBox card = new VBox(10, titleLabel, subtitleLabel, content);
        card.setPadding(new Insets(22));
        card.setBackground(new Background(new BackgroundFill(Color.web("#f8fbfe"), new CornerRadii(20), Insets.EMPTY)));
        card.setBorder(new Border(new BorderStroke(Color.web("#d3dee9"), BorderStrokeStyle.SOLID, new CornerRadii(20), new BorderWidths(1))));

        ScrollPane scroll = new ScrollPane(card);
        // Fitting the card to the viewport width, with no horizontal bar, lets the wrapped labels
        // reflow so only vertical scrolling is ever needed.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color: transparent; -fx-background-insets: 0;");

        StackPane root = new StackPane(scroll);
        root.setPadding(new Insets(16));
        root.setBackground(new Background(new BackgroundFill(Color.web("#ecf3f9"), CornerRadii.EMPTY, Insets.EMPTY)));

        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Each side is the screen's visual size minus a margin, clamped to a range. A 1366 by 768
        // work area gives 1246, capped at 620 wide, and 628, capped at 560 high. A 500-pixel-wide
        // area gives 380, which is raised to the 460 minimum.
        double width = Math.min(620, Math.max(460, visualBounds.getWidth() - 120));
        double height = Math.min(560, Math.max(420, visualBounds.getHeight() - 140));
        Scene scene = new Scene(root, width, height);
        // app.css must be at the classpath root; otherwise getResource returns null and
        // toExternalForm throws before the window opens.
        scene.getStylesheets().add(
                LegalNoticeDialog.class.getResource("/app.css").toExternalForm()
        );
        // Only Escape is handled; every other key reaches the empty default branch.
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ESCAPE -> dialog.close();
                default -> {
                }
            }
        });
        dialog.setScene(scene);
        dialog.centerOnScreen();
        // show rather than showAndWait, so the caller keeps running while the notice is open.
        dialog.show();
    }

    /**
     * Builds a titled block: a bold heading above a wrapping body label, 4 pixels apart, so long
     * paragraphs break at the dialog width.
     */
    private static VBox buildSection(String title, String text) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #17324b;");
        Label textLabel = new Label(text);
        textLabel.setWrapText(true);
        textLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        return new VBox(4, titleLabel, textLabel);
    }
}
