/*
 * Makes popup windows such as tooltips, context menus and other popup nodes match the look of the
 * window that owns them. Tooltips and menus get a showing handler that runs the shared scene sync
 * every time they open, so the owner's current theme is read at that moment. Popup nodes are
 * synced once, right away. The sync makes the popup scene transparent, adds the application
 * stylesheet at most once, and copies the owner root's "dark" style class onto the popup root.
 */
package com.jalvezo.studio.view.util;

import java.net.URL;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public final class PopupThemeSupport {

    /**
     * Resolved once when the class loads; it is null when /app.css is not on the classpath, and
     * then no stylesheet is added.
     */
    private static final String APP_CSS = appCss();

    private PopupThemeSupport() {
    }

    public static void syncTooltip(Tooltip tooltip, Node owner) {
        if (tooltip == null || owner == null) {
            return;
        }
        // This replaces any onShowing handler the tooltip already had.
        tooltip.setOnShowing(event -> syncScene(tooltip.getScene(), owner));
    }

    public static void syncContextMenu(ContextMenu menu, Node owner) {
        if (menu == null || owner == null) {
            return;
        }
        menu.setOnShowing(event -> syncScene(menu.getScene(), owner));
    }

    public static void syncPopupNode(Node popupNode, Node owner) {
        if (popupNode == null || owner == null) {
            return;
        }
        // Runs only once; if the popup node has no scene yet, nothing is changed.
        syncScene(popupNode.getScene(), owner);
    }

    private static void syncScene(Scene scene, Node owner) {
        if (scene == null || owner.getScene() == null) {
            return;
        }
        scene.setFill(Color.TRANSPARENT);
        // The contains check stops repeated showings from adding the same stylesheet URL again.
        if (APP_CSS != null && !scene.getStylesheets().contains(APP_CSS)) {
            scene.getStylesheets().add(APP_CSS);
        }

        Parent popupRoot = scene.getRoot();
        Parent ownerRoot = owner.getScene().getRoot();
        // A missing owner root counts as the light theme.
        boolean currentThemeDark = ownerRoot != null && ownerRoot.getStyleClass().contains("dark");
        if (popupRoot != null) {
            if (popupRoot instanceof Region region) {
                region.setStyle(
                        """
                        -fx-background-color: transparent;
                        -fx-background-insets: 0;
                        -fx-border-insets: 0;
                        """);
            }
            if (currentThemeDark) {
                if (!popupRoot.getStyleClass().contains("dark")) {
                    popupRoot.getStyleClass().add("dark");
                }
            } else {
                // Removing the class lets a popup that was first shown dark switch back to light
                // after the owner changes theme.
                popupRoot.getStyleClass().remove("dark");
            }
        }
    }

    private static String appCss() {
        URL resource = PopupThemeSupport.class.getResource("/app.css");
        return resource == null ? null : resource.toExternalForm();
    }
}
