/*
 * Gives every application dialog the same window behaviour, look and layout. prepare sets
 * modality, decoration, size floors and stylesheets, copies the dark theme from the window
 * currently in use, and styles the buttons on a later pulse. content builds the icon, title and
 * message header over an optional body node. The button and theme helpers are public so dialogs
 * can re-run them after changing buttons or when the theme changes.
 */
package com.jalvezo.studio.view.component.dialog;

import java.net.URL;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;

public final class AppDialogSupport {

    private AppDialogSupport() {}

    /**
     * The default 460 width and 180 minimum height apply only when the caller has not set a
     * positive value first. JavaFX leaves unset sizes negative, so callers that want their own
     * sizes must set them before calling this. The buttons are styled on a later pulse, so button
     * types added after this returns are still picked up.
     */
    public static void prepare(Dialog<?> dialog, String extraStyleClass) {
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.DECORATED);
        dialog.setResizable(false);
        dialog.setHeaderText(null);

        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("jalvezo-dialog-pane");
        if (extraStyleClass != null && !extraStyleClass.isBlank()) {
            pane.getStyleClass().add(extraStyleClass);
        }
        if (pane.getPrefWidth() <= 0) {
            pane.setPrefWidth(460);
        }
        if (pane.getMinHeight() <= 0) {
            pane.setMinHeight(180);
        }

        addStylesheet(pane, "/app.css");
        addStylesheet(pane, "/css/editor.css");
        syncTheme(pane);
        Platform.runLater(() -> styleButtons(pane));
    }

    /**
     * A null title shows "Dialog", and a null or blank message omits its label. The body, when
     * given, grows vertically to fill extra height under the header.
     */
    public static VBox content(String iconLiteral, String title, String message, Node body) {
        VBox root = new VBox(18);
        root.getStyleClass().add("jalvezo-dialog-content");
        root.setPadding(new Insets(0));

        HBox header = new HBox(12);
        header.getStyleClass().add("jalvezo-dialog-header");
        header.setAlignment(Pos.TOP_LEFT);

        StackPane iconWrap = new StackPane(new FontIcon(iconLiteral));
        iconWrap.getStyleClass().add("jalvezo-dialog-icon-wrap");

        VBox titleBox = new VBox(4);
        titleBox.getStyleClass().add("jalvezo-dialog-text-box");

        Label titleLabel = new Label(title == null ? "Dialog" : title);
        titleLabel.getStyleClass().add("jalvezo-dialog-title");
        titleBox.getChildren().add(titleLabel);

        if (message != null && !message.isBlank()) {
            Label messageLabel = new Label(message);
            messageLabel.setWrapText(true);
            messageLabel.getStyleClass().add("jalvezo-dialog-message");
            titleBox.getChildren().add(messageLabel);
        }

        header.getChildren().addAll(iconWrap, titleBox);
        if (body != null) {
            VBox.setVgrow(body, Priority.ALWAYS);
            root.getChildren().addAll(header, body);
        } else {
            root.getChildren().add(header);
        }
        return root;
    }

    public static void styleButtons(DialogPane pane) {
        for (ButtonType type : pane.getButtonTypes()) {
            // lookupButton can return null or a node that is not a Button, and those types are
            // skipped.
            if (!(pane.lookupButton(type) instanceof Button button)) {
                continue;
            }
            button.getStyleClass().add("jalvezo-dialog-btn");
            ButtonBar.ButtonData data = type.getButtonData();
            // Only confirming types, OK_DONE or YES, get the primary style; cancel and every other
            // type get the secondary one.
            if (data == ButtonBar.ButtonData.OK_DONE || data == ButtonBar.ButtonData.YES) {
                button.getStyleClass().add("jalvezo-dialog-btn-primary");
            } else {
                button.getStyleClass().add("jalvezo-dialog-btn-secondary");
            }
        }
    }

    /**
     * Mirrors the "dark" style class from the root of the active window onto the node, adding it
     * once or removing it. With no showing window or no root the node keeps its current classes.
     */
    public static void syncTheme(Node node) {
        Window active = activeWindow();
        if (active == null || active.getScene() == null || active.getScene().getRoot() == null) {
            return;
        }
        if (active.getScene().getRoot().getStyleClass().contains("dark")) {
            if (!node.getStyleClass().contains("dark")) {
                node.getStyleClass().add("dark");
            }
        } else {
            node.getStyleClass().remove("dark");
        }
    }

    /**
     * Prefers the first showing, focused window that has a scene. Otherwise it takes the last
     * showing window with a scene in Window.getWindows order, and returns null if there is none.
     */
    public static Window activeWindow() {
        return Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(window -> window.isFocused() && window.getScene() != null)
                .findFirst()
                .orElseGet(() -> Window.getWindows().stream()
                        .filter(Window::isShowing)
                        .filter(window -> window.getScene() != null)
                        .reduce((left, right) -> right)
                        .orElse(null));
    }

    private static void addStylesheet(DialogPane pane, String path) {
        URL url = AppDialogSupport.class.getResource(path);
        // A missing resource is skipped silently, and the contains check stops a stylesheet being
        // added twice when prepare runs again on the same pane.
        if (url != null && !pane.getStylesheets().contains(url.toExternalForm())) {
            pane.getStylesheets().add(url.toExternalForm());
        }
    }
}
