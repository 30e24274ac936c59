/*
 * Makes popup windows (tooltips, context menus and menu button popups) follow the theme of the
 * scene that owns them. Each sync method installs a showing handler, so styling is applied every
 * time the popup opens and its scene exists. The shared syncScene adds the app stylesheets, clears
 * the popup background and copies the owner root's dark classes onto the popup root. The permanent
 * variant forces the dark classes without consulting any owner.
 */
package com.jalvezo.studio.view.util;

import java.net.URL;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

public final class PopupThemeSupport {
	
	/**
	 * Resolved once when the class loads; a missing resource yields null, and that sheet is simply
	 * skipped.
	 */
	private static final String APP_CSS = appCss();
	private static final String THEME_CSS = themeCss();
	private static final String TABLE_STYLES_CSS = tableStylesCss();
	
	private PopupThemeSupport() {
	}
	
	public static void syncTooltip(Tooltip tooltip, Node owner) {
		if (tooltip == null || owner == null) {
			return;
		}
		// setOnShowing replaces any earlier showing handler on this tooltip. The owner's theme is
		// read at show time, so theme changes made after setup are picked up.
		tooltip.setOnShowing(event -> {
			Scene popupScene = tooltip.getScene();
			syncScene(popupScene, owner);
		});
	}
	
	public static void syncContextMenu(ContextMenu menu, Node owner) {
		if (menu == null || owner == null) {
			return;
		}
		menu.setOnShowing(event -> syncScene(menu.getScene(), owner));
	}
	
	/**
	 * Apply the dark navy palette directly to a context menu's popup scene/root.
	 *
	 * Unlike {@link #syncContextMenu(ContextMenu, Node)}, this does not inherit a live theme owner.
	 */
	public static void syncPermanentDarkContextMenu(ContextMenu menu) {
		if (menu == null) {
			return;
		}
		menu.setOnShowing(event -> {
			try {
				Scene popupScene = menu.getScene();
				if (popupScene == null) {
					return;
				}
				popupScene.setFill(Color.TRANSPARENT);
				if (APP_CSS != null && !popupScene.getStylesheets().contains(APP_CSS)) {
					popupScene.getStylesheets().add(APP_CSS);
				}
				if (THEME_CSS != null && !popupScene.getStylesheets().contains(THEME_CSS)) {
					popupScene.getStylesheets().add(THEME_CSS);
				}
				if (TABLE_STYLES_CSS != null && !popupScene.getStylesheets().contains(TABLE_STYLES_CSS)) {
					popupScene.getStylesheets().add(TABLE_STYLES_CSS);
				}
				Parent popupRoot = popupScene.getRoot();
				if (popupRoot != null) {
					if (!popupRoot.getStyleClass().contains("dark")) {
						popupRoot.getStyleClass().add("dark");
					}
					if (!popupRoot.getStyleClass().contains("dark-theme")) {
						popupRoot.getStyleClass().add("dark-theme");
					}
					if (!popupRoot.getStyleClass().contains("sidebar-flyout-menu")) {
						popupRoot.getStyleClass().add("sidebar-flyout-menu");
					}
					// setStyle on a bound style property throws, so the inline background is set
					// only when nothing is bound to it.
					if (!popupRoot.styleProperty().isBound()) {
						popupRoot.setStyle(
								"-fx-control-inner-background: #070d18 !important;\n"
								+ "-fx-background: #070d18 !important;\n");
					}
				}
			}
			catch (Exception ignored) {
				// Styling is best-effort; failures are ignored.
			}
		});
	}
	
	public static void syncMenuButton(MenuButton button) {
		if (button == null) {
			return;
		}
		button.setOnShown(event -> {
			// Restyles the popup window owned by this button once it is open, and uses the
			// button's scene as the theme source.
			for (Window w : Window.getWindows()) {
				if (w instanceof PopupWindow popupWindow) {
					if (popupWindow.getOwnerNode() == button && popupWindow.getScene() != null) {
						syncScene(popupWindow.getScene(), button);
					}
				}
			}
		});
	}
	
	public static void syncPopupNode(Node popupNode, Node owner) {
		if (popupNode == null || owner == null) {
			return;
		}
		syncScene(popupNode.getScene(), owner);
	}
	
	public static boolean isDarkMode(Node owner) {
		if (owner == null || owner.getScene() == null) {
			return false;
		}
		Parent ownerRoot = owner.getScene().getRoot();
		return ownerRoot != null && (ownerRoot.getStyleClass().contains("dark") || ownerRoot.getStyleClass().contains("dark-theme"));
	}
	
	private static void syncScene(Scene popupScene, Node owner) {
		// An owner that is not yet in a scene has no theme to copy, so the popup is left
		// untouched.
		if (popupScene == null || owner.getScene() == null) {
			return;
		}
		popupScene.setFill(Color.TRANSPARENT);
		// Each sheet is added only when absent, so a popup shown many times does not collect
		// duplicate entries.
		if (APP_CSS != null && !popupScene.getStylesheets().contains(APP_CSS)) {
			popupScene.getStylesheets().add(APP_CSS);
		}
		if (THEME_CSS != null && !popupScene.getStylesheets().contains(THEME_CSS)) {
			popupScene.getStylesheets().add(THEME_CSS);
		}
		if (TABLE_STYLES_CSS != null && !popupScene.getStylesheets().contains(TABLE_STYLES_CSS)) {
			popupScene.getStylesheets().add(TABLE_STYLES_CSS);
		}
		
		Parent popupRoot = popupScene.getRoot();
		Parent ownerRoot = owner.getScene().getRoot();
		// This is the same test as isDarkMode, and the two must stay in step.
		boolean dark = ownerRoot != null && (ownerRoot.getStyleClass().contains("dark") || ownerRoot.getStyleClass().contains("dark-theme"));
		
		if (popupRoot != null) {
			// Replaces any inline style on non-context-menu roots so the transparent scene fill
			// shows through. Context-menu roots keep their own inline style.
			if (popupRoot instanceof Region region && !popupRoot.getStyleClass().contains("context-menu")) {
				region.setStyle("-fx-background-color: transparent;\n-fx-background-insets: 0;\n-fx-border-insets: 0;\n");
			}
			if (dark) {
				if (!popupRoot.getStyleClass().contains("dark")) {
					popupRoot.getStyleClass().add("dark");
				}
				if (!popupRoot.getStyleClass().contains("dark-theme")) {
					popupRoot.getStyleClass().add("dark-theme");
				}
			}
			else {
				// Removing the classes in light mode means a popup first shown while dark does not
				// stay dark after the owner switches to light.
				popupRoot.getStyleClass().remove("dark");
				popupRoot.getStyleClass().remove("dark-theme");
			}
		}
	}
	
	private static String appCss() {
		URL resource = PopupThemeSupport.class.getResource("/app.css");
		return resource == null ? null : resource.toExternalForm();
	}
	
	private static String themeCss() {
		URL resource = PopupThemeSupport.class.getResource("/css/theme.css");
		return resource == null ? null : resource.toExternalForm();
	}
	
	private static String tableStylesCss() {
		URL resource = PopupThemeSupport.class.getResource("/css/TableStyles.css");
		return resource == null ? null : resource.toExternalForm();
	}
}
