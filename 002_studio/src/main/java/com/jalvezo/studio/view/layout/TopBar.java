/*
 * Builds a fixed-height JavaFX header with a left rail of context and namespace selectors, a right
 * rail of icon buttons, and a thin status line along the bottom edge. Callers wire behaviour
 * through setters that store callbacks, and each callback field is kept non-null so button
 * handlers and combo listeners can call it without checks. Programmatic combo updates raise a
 * suppress flag so the value listeners don't send those changes back out. The two loading flags
 * drive the status line: while either is set, a repeating sweep runs, and when neither is set,
 * playRouteLoadWave may run a one-shot delayed wave. The two animations stop each other through
 * shared fields. setNotifications rebuilds the badge and the popup menu from the notification
 * list.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;
import com.jalvezo.studio.view.util.UiPerformanceProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopBar {

	public enum NotificationTone {
		INFO,
		SUCCESS,
		WARNING,
		ERROR
	}

	public record NotificationItem(
			String id,
			String title,
			String detail,
			NotificationTone tone,
			boolean unread,
			Runnable action) {

		/**
		 * Normalises every component so later code needs no null checks. A null or blank id or
		 * title gets a fixed default, and id, title and detail are trimmed. A null detail becomes
		 * an empty string, a null tone becomes INFO and a null action becomes a no-op. For
		 * example, (" ", null, null, null, false, null) gives id "notification", title "Studio
		 * update", detail "" and tone INFO.
		 */
		public NotificationItem(String id, String title, String detail, NotificationTone tone, boolean unread, Runnable action) {
			this.id = id != null && !id.isBlank() ? id.trim() : "notification";
			this.title = title != null && !title.isBlank() ? title.trim() : "Studio update";
			this.detail = detail == null ? "" : detail.trim();
			this.tone = tone == null ? NotificationTone.INFO : tone;
			this.unread = unread;
			this.action = action == null ? () -> {
			} : action;
		}

		/**
		 * Each factory uses its tone name as the id and builds an unread item with a no-op action,
		 * so two items from the same factory have equal ids.
		 */
		public static NotificationItem info(String title, String detail) {
			return new NotificationItem("info", title, detail, NotificationTone.INFO, true, () -> {
			});
		}

		public static NotificationItem success(String title, String detail) {
			return new NotificationItem("success", title, detail, NotificationTone.SUCCESS, true, () -> {
			});
		}

		public static NotificationItem warning(String title, String detail) {
			return new NotificationItem("warning", title, detail, NotificationTone.WARNING, true, () -> {
			});
		}

		public static NotificationItem error(String title, String detail) {
			return new NotificationItem("error", title, detail, NotificationTone.ERROR, true, () -> {
			});
		}
	}

	/**
	 * Pinned at 74 px high, with room for the 70 px content row and the 3 px status line beneath
	 * it.
	 */
	private final VBox root = new VBox();
	private final BorderPane contentRow = new BorderPane();
	private final ComboBox<String> ctx = new ComboBox<>();
	private final ComboBox<String> ns = new ComboBox<>();
	private final HBox controlsRail = new HBox(12);
	private final HBox utilityRail = new HBox(8);
	private final HBox ctxGroup;
	private final HBox nsGroup;
	private final Button clusterAlertBtn = new Button();
	private final StackPane statusLine = new StackPane();
	private final Region statusTrack = new Region();
	private final Region statusFill = new Region();

	private final Button notificationsBtn = new Button();
	private final StackPane notificationsGraphic = new StackPane();
	private final Label notificationsBadge = new Label();
	private final FontIcon themeIcon = FontIcon.of(Feather.MOON);
	private final Button themeBtn = new Button();
	private final Button aiBtn = new Button();
	private final Button terminalBtn = new Button();
	private final Button settingsBtn = new Button();
	private final Button profileBtn = new Button();
	private final ContextMenu notificationsMenu = new ContextMenu();
	private final ContextMenu profileMenu = new ContextMenu();
	/**
	 * Holds the last list given to setNotifications with nulls removed. It is read only while
	 * rebuilding the badge and menu.
	 */
	private final List<NotificationItem> notifications = new ArrayList<>();

	/**
	 * Every callback starts as a no-op, and its setter swaps null back to a no-op, so these fields
	 * are never null.
	 */
	private Consumer<String> onContextChanged = value -> {
	};
	private Consumer<String> onNamespaceChanged = value -> {
	};
	private Runnable onThemeToggle = () -> {
	};
	private Runnable onOpenAssistant = () -> {
	};
	private Runnable onOpenTerminal = () -> {
	};
	private Runnable onOpenSettings = () -> {
	};
	private Runnable onOpenProfile = () -> {
	};
	private Runnable onOpenDiagnostics = () -> {
	};
	private Runnable onExportSupportBundle = () -> {
	};
	private Runnable onOpenClusterStatus = () -> {
	};
	private boolean suppressContextCallback;
	private boolean suppressNamespaceCallback;
	/**
	 * Set by setContextsLoading and setNamespacesLoading. They are read by updateStatusLine, both
	 * sweep methods and the wave's finish handler.
	 */
	private boolean contextsLoading;
	private boolean namespacesLoading;
	/**
	 * The repeating loading sweep, or null when none is running.
	 */
	private TranslateTransition loadingSweep;
	/**
	 * The one-shot route wave. It is set back to null when the wave finishes or is stopped, so a
	 * non-null value means a wave is in progress.
	 */
	private SequentialTransition routeWaveAnimation;

	public TopBar() {
		root.getStyleClass().add("topbar");
		root.setId("topBarNode");
		root.setSpacing(0);
		root.setFillWidth(true);
		// Equal min, pref and max heights stop the parent layout from stretching or shrinking the
		// bar.
		root.setMinHeight(74);
		root.setPrefHeight(74);
		root.setMaxHeight(74);

		contentRow.getStyleClass().add("topbar-content");
		contentRow.setPadding(new Insets(6, 12, 6, 12));
		contentRow.setMinHeight(70);
		contentRow.setPrefHeight(70);
		contentRow.setMaxHeight(70);

		ctx.setPromptText("Context");
		ctx.setPrefWidth(230);
		ctx.getStyleClass().add("topbar-combo");
		configureCombo(ctx);
		// Forwards each value change, including a change to null, unless a programmatic update has
		// raised the suppress flag.
		ctx.valueProperty().addListener((obs, oldValue, newValue) -> {
			if (!suppressContextCallback) {
				onContextChanged.accept(newValue);
			}
		});
		ctxGroup = createSelector("Context", Feather.GLOBE, ctx);

		ns.setPromptText("Namespace");
		ns.setPrefWidth(230);
		ns.getStyleClass().add("topbar-combo");
		configureCombo(ns);
		ns.valueProperty().addListener((obs, oldValue, newValue) -> {
			if (!suppressNamespaceCallback) {
				onNamespaceChanged.accept(newValue);
			}
		});
		nsGroup = createSelector("Namespace", Feather.LAYERS, ns);

		var clusterAlertIcon = FontIcon.of(Feather.ALERT_TRIANGLE);
		clusterAlertIcon.getStyleClass().add("topbar-cluster-alert-icon");
		clusterAlertBtn.getStyleClass().add("topbar-cluster-alert-btn");
		clusterAlertBtn.setGraphic(clusterAlertIcon);
		// The button starts unmanaged and invisible so it takes no space in the rail until
		// setClusterAlert gives it text.
		clusterAlertBtn.setManaged(false);
		clusterAlertBtn.setVisible(false);
		clusterAlertBtn.setFocusTraversable(false);
		clusterAlertBtn.setOnAction(event -> onOpenClusterStatus.run());
		installTooltip(clusterAlertBtn, "Open cluster management");

		controlsRail.getChildren().setAll(ctxGroup, nsGroup, clusterAlertBtn);
		controlsRail.setAlignment(Pos.CENTER_LEFT);
		controlsRail.getStyleClass().add("topbar-controls-rail");
		contentRow.setLeft(controlsRail);

		notificationsMenu.getStyleClass().add("topbar-menu");
		profileMenu.getStyleClass().add("topbar-menu");

		var notificationsIcon = configureActionButton(notificationsBtn, Feather.BELL, "Alerts and recent activity",
				"topbar-tool-btn",
				"topbar-notifications-btn", "topbar-tool-btn-accent");
		notificationsBadge.getStyleClass().add("topbar-notification-badge");
		// The badge stays hidden until setNotifications counts at least one unread item.
		notificationsBadge.setManaged(false);
		notificationsBadge.setVisible(false);
		notificationsGraphic.getChildren().setAll(notificationsIcon, notificationsBadge);
		// The badge sits over the top-right corner of the bell icon inside the shared stack.
		StackPane.setAlignment(notificationsBadge, Pos.TOP_RIGHT);
		// Replaces the bare icon graphic set by configureActionButton with the stack that holds
		// the icon and the badge.
		notificationsBtn.setGraphic(notificationsGraphic);
		// Unlike the other buttons, the bell opens the notifications menu instead of running a
		// callback.
		notificationsBtn.setOnAction(event -> toggleMenu(notificationsMenu, notificationsBtn));
		themeIcon.getStyleClass().add("topbar-tool-icon");
		// Reuses the themeIcon field instead of a fresh icon so setDarkMode can later swap its
		// glyph in place.
		configureActionButton(themeBtn, themeIcon, "Switch theme", "topbar-tool-btn", "topbar-tool-btn-accent",
				"topbar-theme-btn");
		themeBtn.setOnAction(event -> onThemeToggle.run());
		configureActionButton(aiBtn, Feather.ZAP, "Open AI assistant", "topbar-tool-btn", "topbar-tool-btn-accent",
				"topbar-ai-btn");
		aiBtn.setOnAction(event -> onOpenAssistant.run());
		configureActionButton(terminalBtn, Feather.TERMINAL, "Open terminal", "topbar-tool-btn",
				"topbar-tool-btn-neutral",
				"topbar-terminal-btn");
		terminalBtn.setOnAction(event -> onOpenTerminal.run());
		configureActionButton(settingsBtn, Feather.SETTINGS, "Application settings", "topbar-tool-btn",
				"topbar-tool-btn-neutral",
				"topbar-settings-btn");
		settingsBtn.setOnAction(event -> onOpenSettings.run());
		configureActionButton(profileBtn, Feather.USER, "Profile and workspace preferences", "topbar-tool-btn",
				"topbar-tool-btn-profile",
				"topbar-profile-btn");
		profileBtn.setOnAction(event -> onOpenProfile.run());
		utilityRail.getChildren().setAll(notificationsBtn, themeBtn, aiBtn, terminalBtn, settingsBtn, profileBtn);
		utilityRail.setAlignment(Pos.CENTER_RIGHT);
		utilityRail.getStyleClass().add("topbar-utility-rail");
		contentRow.setRight(utilityRail);

		statusTrack.getStyleClass().add("topbar-status-track");
		statusTrack.setMaxWidth(Double.MAX_VALUE);
		statusTrack.setMinHeight(3);
		statusTrack.setPrefHeight(3);
		statusTrack.setMaxHeight(3);
		// The translations add up, so the track and fill are drawn 8 px above the status line's
		// layout position (-3.5 on the line plus -4.5 on each child). This overlaps the bottom of
		// the content row.
		statusTrack.setTranslateY(-4.5);
		statusFill.getStyleClass().add("topbar-status-fill");
		// The fill is unmanaged so the stack ignores it when laying out. It stays fixed at 254 by
		// 3 px and is shown only while a sweep or wave runs.
		statusFill.setManaged(false);
		statusFill.setVisible(false);
		statusFill.setMinWidth(254);
		statusFill.setPrefWidth(254);
		statusFill.setMaxWidth(254);
		statusFill.setMinHeight(3);
		statusFill.setPrefHeight(3);
		statusFill.setMaxHeight(3);
		statusFill.setTranslateY(-4.5);
		statusLine.getChildren().setAll(statusTrack, statusFill);
		statusLine.getStyleClass().add("topbar-status-line");
		statusLine.setMaxWidth(Double.MAX_VALUE);
		statusLine.setTranslateY(-3.5);
		// Top-left alignment makes the fill's translateX count from the line's left edge, which
		// the sweep start and end values depend on.
		StackPane.setAlignment(statusTrack, Pos.TOP_LEFT);
		StackPane.setAlignment(statusFill, Pos.TOP_LEFT);

		root.getChildren().setAll(contentRow, statusLine);
		// Seeds one unread info item, so the badge reads 1 at startup.
		setNotifications(List.of(NotificationItem.info(
				"Workspace ready",
				"Recent cluster and studio activity will appear here.")));
	}

	public Node getNode() {
		return root;
	}

	/**
	 * Re-syncs the popup theme and reapplies the inline style on every click, before deciding to
	 * show or hide. A click while the menu is showing hides it. Otherwise the menu opens below the
	 * button with an 8 px gap.
	 */
	private void toggleMenu(ContextMenu menu, Button button) {
		PopupThemeSupport.syncContextMenu(menu, button);
		menu.setStyle(
				"""
						-fx-background-color: #122338, #122338, #122338;
						-fx-background-insets: 0, 0, 0;
						-fx-background-radius: 12, 12, 12;
						-fx-border-color: #294563;
						-fx-border-width: 1;
						-fx-border-radius: 12;
						-fx-padding: 6;
						""");
		if (menu.isShowing()) {
			menu.hide();
		} else {
			menu.show(button, Side.BOTTOM, 0, 8);
		}
	}

	/**
	 * Creates the icon from the Feather glyph and returns it so the caller can re-parent it, as
	 * the bell does with its badge stack.
	 */
	private FontIcon configureActionButton(Button button, Feather feather, String tooltip, String... styleClasses) {
		var icon = FontIcon.of(feather);
		icon.getStyleClass().add("topbar-tool-icon");
		configureActionButton(button, icon, tooltip, styleClasses);
		return icon;
	}

	/**
	 * Style classes are added, not set, so a button keeps its own classes. Each call to
	 * installTooltip replaces the button's previous tooltip.
	 */
	private void configureActionButton(Button button, FontIcon icon, String tooltip, String... styleClasses) {
		button.getStyleClass().addAll(styleClasses);
		button.setGraphic(icon);
		installTooltip(button, tooltip);
		installButtonMotion(button);
	}

	private void installTooltip(Button button, String text) {
		button.setTooltip(TooltipSupport.create(text, button));
	}

	/**
	 * Pressing shrinks the button to 96% and releasing returns it to 100%, each over 120 ms. Each
	 * event starts a new transition from whatever scale the button currently has.
	 */
	private void installButtonMotion(Button button) {
		button.setOnMousePressed(event -> animateButtonScale(button, 0.96));
		button.setOnMouseReleased(event -> animateButtonScale(button, 1.0));
	}

	private void animateButtonScale(Button button, double scale) {
		var transition = new ScaleTransition(Duration.millis(120), button);
		transition.setToX(scale);
		transition.setToY(scale);
		transition.setInterpolator(Interpolator.EASE_BOTH);
		transition.play();
	}

	/**
	 * Lays out an icon box beside a column holding the caption label above the combo.
	 */
	private HBox createSelector(String labelText, Feather feather, ComboBox<String> combo) {
		var icon = FontIcon.of(feather);
		icon.getStyleClass().add("topbar-filter-icon");
		var iconBox = new StackPane(icon);
		iconBox.getStyleClass().add("topbar-filter-icon-box");

		var label = new Label(labelText);
		label.getStyleClass().add("topbar-filter-label");

		var copy = new VBox(2, label, combo);
		copy.getStyleClass().add("topbar-filter-copy");
		copy.setAlignment(Pos.CENTER_LEFT);

		var selector = new HBox(10, iconBox, copy);
		selector.setAlignment(Pos.CENTER_LEFT);
		selector.getStyleClass().addAll("topbar-filter-group", "topbar-selector");
		return selector;
	}

	/**
	 * Uses separate factories for the popup rows and the button cell. The popup list is restyled
	 * on every opening, deferred with runLater so it runs after the show event has been handled.
	 */
	private void configureCombo(ComboBox<String> box) {
		box.setCellFactory(view -> createPopupComboCell());
		box.setButtonCell(createButtonComboCell());
		box.showingProperty().addListener((obs, wasShowing, isShowing) -> {
			if (isShowing) {
				Platform.runLater(() -> applyPopupListStyle(box));
			}
		});
	}

	private ListCell<String> createButtonComboCell() {
		var cell = new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
			}
		};
		cell.getStyleClass().add("topbar-combo-cell");
		return cell;
	}

	/**
	 * Inline style has to follow the cell's state, so the style is recomputed on every item update
	 * and whenever selection, hover or emptiness changes.
	 */
	private ListCell<String> createPopupComboCell() {
		var cell = new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
				applyPopupCellStyle(this);
			}
		};
		cell.getStyleClass().add("topbar-combo-cell");
		cell.selectedProperty().addListener((obs, oldValue, newValue) -> applyPopupCellStyle(cell));
		cell.hoverProperty().addListener((obs, oldValue, newValue) -> applyPopupCellStyle(cell));
		cell.emptyProperty().addListener((obs, oldValue, newValue) -> applyPopupCellStyle(cell));
		return cell;
	}

	/**
	 * The checks run in priority order: empty, then selected, then hover, then default. A selected
	 * cell under the pointer therefore keeps the selected style.
	 */
	private void applyPopupCellStyle(ListCell<String> cell) {
		if (cell.isEmpty()) {
			cell.setStyle("-fx-background-color: transparent;");
			return;
		}
		if (cell.isSelected()) {
			cell.setStyle("-fx-background-color: #24506e; -fx-text-fill: #eef7ff; -fx-fill: #eef7ff;");
			return;
		}
		if (cell.isHover()) {
			cell.setStyle("-fx-background-color: #17304a; -fx-text-fill: #dce8f7; -fx-fill: #dce8f7;");
			return;
		}
		cell.setStyle("-fx-background-color: #122338; -fx-text-fill: #dce8f7; -fx-fill: #dce8f7;");
	}

	/**
	 * Does nothing unless the skin is a ComboBoxListViewSkin whose popup content is a ListView.
	 * Before the first showing, either check can fail.
	 */
	private void applyPopupListStyle(ComboBox<String> box) {
		if (!(box.getSkin() instanceof ComboBoxListViewSkin<?> skin)) {
			return;
		}
		Node popupContent = skin.getPopupContent();
		if (!(popupContent instanceof ListView<?>)) {
			return;
		}
		PopupThemeSupport.syncPopupNode(popupContent, box);
		if (popupContent.getScene() != null && popupContent.getScene().getRoot() != null) {
			Parent root = popupContent.getScene().getRoot();
			// The contains check stops repeated openings from adding the class again and again.
			if (!root.getStyleClass().contains("topbar-popup-root")) {
				root.getStyleClass().add("topbar-popup-root");
			}
			if (root instanceof Region region) {
				region.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0; -fx-effect: null;");
			}
		}
		popupContent.setStyle("-fx-background-color: transparent;");
		// The pattern check only proves ListView<?>. The cast to String rows matches the
		// ComboBox<String> that owns this popup.
		@SuppressWarnings("unchecked")
		ListView<String> view = (ListView<String>) popupContent;
		if (!view.getStyleClass().contains("topbar-popup-list")) {
			view.getStyleClass().add("topbar-popup-list");
		}
		view.setStyle("-fx-background-color: #122338;-fx-control-inner-background: #122338;-fx-border-color: #203a59;-fx-background-radius: 14;-fx-border-radius: 14;-fx-background-insets: 0;-fx-border-insets: 0;-fx-padding: 10;-fx-effect: dropshadow(gaussian, rgba(8,18,30,0.42), 18, 0.18, 0, 6);");
		// Each lookup returns the first matching node in the list's skin or null, and both this
		// branch and applyPopupRegionStyle skip nulls.
		Node viewport = view.lookup(".viewport");
		if (viewport != null) {
			viewport.setStyle("-fx-background-color: transparent;");
		}
		applyPopupRegionStyle(view.lookup(".virtual-flow"));
		applyPopupRegionStyle(view.lookup(".clipped-container"));
		applyPopupRegionStyle(view.lookup(".sheet"));
		applyPopupRegionStyle(view.lookup(".corner"));
		// This runs last and starts at popupContent, so it overwrites the plain transparent style
		// set on popupContent above. It does the same to the scene root if that root is within the
		// depth limit.
		forceTransparentPopupShell(popupContent);
	}

	private void applyPopupRegionStyle(Node node) {
		if (node == null) {
			return;
		}
		node.setStyle("-fx-background-color: #122338;");
	}

	private void forceTransparentPopupShell(Node node) {
		// Clears the popup chrome on the node and up to nine of its ancestors.
		Node current = node;
		int depth = 0;
		// Depth 0 is the starting node itself. The walk also stops early at the first null parent.
		while (current != null && depth < 10) {
			if (current instanceof Region region) {
				region.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0; -fx-effect: null;");
			}
			current = current.getParent();
			depth++;
		}
	}

	/**
	 * A null consumer resets the callback to a no-op instead of storing null.
	 */
	public void setOnContextChanged(Consumer<String> consumer) {
		this.onContextChanged = consumer != null ? consumer : value -> {
		};
	}

	public void setOnNamespaceChanged(Consumer<String> consumer) {
		this.onNamespaceChanged = consumer != null ? consumer : value -> {
		};
	}

	public void setOnThemeToggle(Runnable runnable) {
		this.onThemeToggle = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenAssistant(Runnable runnable) {
		this.onOpenAssistant = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenTerminal(Runnable runnable) {
		this.onOpenTerminal = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenSettings(Runnable runnable) {
		this.onOpenSettings = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenProfile(Runnable runnable) {
		this.onOpenProfile = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenDiagnostics(Runnable runnable) {
		this.onOpenDiagnostics = runnable != null ? runnable : () -> {
		};
	}

	public void setOnExportSupportBundle(Runnable runnable) {
		this.onExportSupportBundle = runnable != null ? runnable : () -> {
		};
	}

	public void setOnOpenClusterStatus(Runnable runnable) {
		this.onOpenClusterStatus = runnable != null ? runnable : () -> {
		};
	}

	/**
	 * Replaces the items and selects the first entry without calling onContextChanged. The finally
	 * block lowers the flag even if the update throws. An empty list clears the items and selects
	 * nothing.
	 */
	public void setAvailableContexts(List<String> contexts) {
		suppressContextCallback = true;
		try {
			ctx.getItems().setAll(contexts);
			if (!contexts.isEmpty()) {
				ctx.getSelectionModel().select(0);
			}
		} finally {
			suppressContextCallback = false;
		}
	}

	/**
	 * A null or unknown context leaves the current selection unchanged, and no callback fires
	 * either way.
	 */
	public void setSelectedContext(String context) {
		suppressContextCallback = true;
		try {
			if (context != null && ctx.getItems().contains(context)) {
				ctx.getSelectionModel().select(context);
			}
		} finally {
			suppressContextCallback = false;
		}
	}

	/**
	 * Always puts the "All namespaces" entry first and selects it, so right after this call
	 * getSelectedNamespace returns null.
	 */
	public void setAvailableNamespaces(List<String> namespaces) {
		suppressNamespaceCallback = true;
		try {
			ns.getItems().setAll("All namespaces");
			ns.getItems().addAll(namespaces);
			ns.getSelectionModel().select(0);
		} finally {
			suppressNamespaceCallback = false;
		}
	}

	/**
	 * Maps both "no value" and the "All namespaces" entry to null. Any other value, such as
	 * "kube-system", is returned as is.
	 */
	public String getSelectedNamespace() {
		String value = ns.getValue();
		return value == null || value.equals("All namespaces") ? null : value;
	}

	/**
	 * Disables the combo while loading and refreshes the status line, which starts or stops the
	 * sweep.
	 */
	public void setNamespacesLoading(boolean namespacesLoading) {
		this.namespacesLoading = namespacesLoading;
		ns.setDisable(namespacesLoading);
		updateStatusLine();
	}

	public void setContextsLoading(boolean contextsLoading) {
		this.contextsLoading = contextsLoading;
		ctx.setDisable(contextsLoading);
		updateStatusLine();
	}

	public void setWorkspace(String workspace, String subtitle) {
	}

	public void setView(String view, String detail) {
	}

	/**
	 * In dark mode the icon shows a sun, the target theme, and the tooltip names the theme a click
	 * would switch to.
	 */
	public void setDarkMode(boolean dark) {
		themeIcon.setIconCode(dark ? Feather.SUN : Feather.MOON);
		installTooltip(themeBtn, dark ? "Switch to light theme" : "Switch to dark theme");
	}

	public void setNotifications(List<NotificationItem> items) {
		notifications.clear();
		if (items != null) {
			// Nulls are dropped before storing, so later code can call the record accessors
			// directly.
			notifications.addAll(items.stream().filter(Objects::nonNull).toList());
		}
		long count = notifications.stream().filter(NotificationItem::unread).count();
		// Removing both classes first keeps repeated calls from stacking classes or leaving a
		// stale warning look.
		notificationsBtn.getStyleClass().removeAll("topbar-tool-btn-active", "topbar-tool-btn-warning");
		if (count > 0) {
			notificationsBtn.getStyleClass().add("topbar-tool-btn-active");
		}
		// The warning class depends on tone only, so a read ERROR or WARNING item still marks the
		// button.
		if (notifications.stream().anyMatch(item -> item.tone() == NotificationTone.ERROR
				|| item.tone() == NotificationTone.WARNING)) {
			notificationsBtn.getStyleClass().add("topbar-tool-btn-warning");
		}
		// The badge text is capped: 12 unread shows "9+" and 3 shows "3". A count of zero hides
		// the badge and frees its layout space.
		notificationsBadge.setText(count > 9 ? "9+" : Long.toString(count));
		notificationsBadge.setVisible(count > 0);
		notificationsBadge.setManaged(count > 0);

		notificationsMenu.getItems().clear();
		// An empty list gets a header and an info row instead of cards, then returns early.
		if (notifications.isEmpty()) {
			notificationsMenu.getItems().add(createMenuHeader(
					"Notifications",
					"No announcements right now"));
			notificationsMenu.getItems().add(createInfoMenuItem(
					"Admin announcements and release updates will appear here."));
			return;
		}

		notificationsMenu.getItems().add(createMenuHeader(
				"Notifications",
				count > 0 ? count + " unread announcements" : "All announcements have been read"));
		for (NotificationItem item : notifications) {
			notificationsMenu.getItems().add(createNotificationMenuItem(item));
		}
	}

	private CustomMenuItem createMenuHeader(String title, String detail) {
		var titleLabel = new Label(title);
		titleLabel.getStyleClass().add("topbar-menu-header-title");
		var detailLabel = new Label(detail);
		detailLabel.getStyleClass().add("topbar-menu-header-detail");
		var box = new VBox(2, titleLabel, detailLabel);
		box.getStyleClass().add("topbar-menu-header");
		// hideOnClick is false, so clicking the header leaves the menu open.
		var item = new CustomMenuItem(box, false);
		item.getStyleClass().add("topbar-menu-header-item");
		return item;
	}

	private CustomMenuItem createInfoMenuItem(String text) {
		var label = new Label(text);
		label.setWrapText(true);
		label.getStyleClass().add("topbar-menu-empty-label");
		var box = new VBox(label);
		box.getStyleClass().add("topbar-menu-empty");
		var item = new CustomMenuItem(box, false);
		item.getStyleClass().add("topbar-menu-item");
		return item;
	}

	/**
	 * Builds a card with the tone name label (for example "WARNING", with class "tone-warning")
	 * beside the title and detail. A blank detail is replaced by placeholder text, and read items
	 * get the "read" class. Clicking runs the item's action and closes the menu.
	 */
	private CustomMenuItem createNotificationMenuItem(NotificationItem item) {
		var tone = new Label(item.tone().name());
		tone.getStyleClass().addAll("topbar-menu-tone", "tone-" + item.tone().name().toLowerCase());
		var title = new Label(item.title());
		title.getStyleClass().add("topbar-menu-title");
		var detail = new Label(item.detail().isBlank() ? "No additional detail provided." : item.detail());
		detail.setWrapText(true);
		detail.getStyleClass().add("topbar-menu-detail");
		var copy = new VBox(4, title, detail);
		copy.getStyleClass().add("topbar-menu-copy");
		var card = new HBox(10, tone, copy);
		card.setAlignment(Pos.TOP_LEFT);
		card.getStyleClass().addAll("topbar-menu-card", "tone-" + item.tone().name().toLowerCase());
		if (!item.unread()) {
			card.getStyleClass().add("read");
		}
		var menuItem = new CustomMenuItem(card, true);
		menuItem.getStyleClass().add("topbar-menu-item");
		menuItem.setOnAction(event -> item.action().run());
		return menuItem;
	}

	@SuppressWarnings("unused")
	private void refreshProfileMenu() {
		// The menu actions capture the callback fields as they are when this runs, so a later
		// setter call is picked up only after the menu is rebuilt.
		profileMenu.getItems().setAll(
				createMenuHeader("Workspace profile", "Personal workspace actions and preference shortcuts"),
				createProfileMenuAction("Open profile preferences", onOpenProfile),
				createProfileMenuAction("Run diagnostics", onOpenDiagnostics),
				createProfileMenuAction("Export support bundle", onExportSupportBundle),
				new SeparatorMenuItem(),
				createInfoMenuItem("More account and identity controls will be added in a later refinement."));
	}

	private MenuItem createProfileMenuAction(String label, Runnable action) {
		var item = new MenuItem(label);
		item.getStyleClass().add("topbar-profile-menu-item");
		item.setOnAction(event -> action.run());
		return item;
	}

	/**
	 * Hiding the rail also collapses its space and clears the cluster alert. The status line is
	 * made visible whichever way the rail is set.
	 */
	public void setKubernetesControlsVisible(boolean visible) {
		controlsRail.setVisible(visible);
		controlsRail.setManaged(visible);
		if (!visible) {
			setClusterAlert(null);
		}
		statusLine.setVisible(true);
		statusLine.setManaged(true);
	}

	/**
	 * Null or blank text hides the button and frees its space. Any other text is trimmed and
	 * shown.
	 */
	public void setClusterAlert(String text) {
		boolean hasText = text != null && !text.isBlank();
		clusterAlertBtn.setText(hasText ? text.trim() : "");
		clusterAlertBtn.setManaged(hasText);
		clusterAlertBtn.setVisible(hasText);
	}

	public void playRouteLoadWave(Duration sweep, Duration delay) {
		// With reduced motion and nothing loading, this clears the loading look and returns. With
		// reduced motion while loading, it falls through to the loading check below.
		if (UiPerformanceProfile.reduceMotion() && !(contextsLoading || namespacesLoading)) {
			statusLine.getStyleClass().remove("is-loading");
			statusFill.setVisible(false);
			statusFill.setManaged(false);
			return;
		}
		// A null sweep defaults to 4.2 seconds and a null delay to zero.
		final Duration sweepDuration = sweep == null ? Duration.seconds(4.2) : sweep;
		final Duration delayDuration = delay == null ? Duration.ZERO : delay;
		// While loading, the repeating sweep owns the fill, so no wave starts.
		if (contextsLoading || namespacesLoading) {
			return;
		}
		Platform.runLater(() -> {
			// Stops any earlier wave first, so only one wave ever drives the fill.
			stopRouteWave();
			if (!statusLine.getStyleClass().contains("is-loading")) {
				statusLine.getStyleClass().add("is-loading");
			}
			statusFill.setManaged(true);
			statusFill.setVisible(true);
			statusFill.setOpacity(0.98);
			// Falls back from the status line's width to the root's width, then to 1080 when
			// neither has been laid out yet.
			double width = statusLine.getWidth();
			if (width <= 0) {
				width = root.getWidth();
			}
			if (width <= 0) {
				width = 1080;
			}
			// For a width of 1000, fillWidth is 254, so fromX is -264.16 and toX is max(959.36,
			// 840), which is 959.36. The fill starts fully off the left edge.
			double fillWidth = Math.max(statusFill.getPrefWidth(), 254);
			double fromX = -(fillWidth * 1.04);
			double toX = Math.max(width - (fillWidth * 0.16), width * 0.84);

			PauseTransition pause = new PauseTransition(delayDuration);

			// Moves the fill to its start point before the pause, so it waits off-screen instead
			// of at its old position during the delay.
			statusFill.setTranslateX(fromX);
			TranslateTransition sweepTransition = new TranslateTransition(sweepDuration, statusFill);
			sweepTransition.setFromX(fromX);
			sweepTransition.setToX(toX);
			sweepTransition.setInterpolator(Interpolator.LINEAR);

			routeWaveAnimation = new SequentialTransition(pause, sweepTransition);
			// Runs only on natural completion, since stop() does not fire onFinished. If loading
			// began in the meantime, the fill is left to the loading sweep.
			routeWaveAnimation.setOnFinished(event -> {
				routeWaveAnimation = null;
				if (!contextsLoading && !namespacesLoading) {
					statusLine.getStyleClass().remove("is-loading");
					statusFill.setVisible(false);
					statusFill.setManaged(false);
					statusFill.setTranslateX(0);
					statusFill.setOpacity(1.0);
				}
			});
			routeWaveAnimation.playFromStart();
		});
	}

	private void updateStatusLine() {
		boolean loading = contextsLoading || namespacesLoading;
		// Removing the class before adding it back keeps a single copy. Loading stops any route
		// wave so the two animations never share the fill.
		statusLine.getStyleClass().remove("is-loading");
		if (loading) {
			statusLine.getStyleClass().add("is-loading");
		}

		if (loading) {
			stopRouteWave();
		}

		statusFill.setVisible(loading);
		statusFill.setManaged(loading);
		// When loading ends, the sweep is stopped and the fill returns to offset zero while
		// hidden.
		if (!loading) {
			stopLoadingSweep();
			statusFill.setTranslateX(0);
			return;
		}
		// The sweep starts in a later pulse, which gives the status line a chance to get a width.
		Platform.runLater(this::playLoadingSweep);
	}

	private void playLoadingSweep() {
		// With reduced motion, no sweep runs, but the fill stays visible at its current offset
		// while loading.
		if (UiPerformanceProfile.reduceMotion()) {
			stopLoadingSweep();
			return;
		}
		double width = statusLine.getWidth();
		// Does nothing if the line has no width yet or if loading ended before this deferred call
		// ran.
		if (width <= 0 || !(contextsLoading || namespacesLoading)) {
			return;
		}
		stopLoadingSweep();
		// For a width of 1000, the fill moves from -320 to 780 over 1550 ms. Without auto-reverse,
		// each cycle jumps back to the start.
		double start = -(width * 0.32);
		double end = width * 0.78;
		loadingSweep = new TranslateTransition(Duration.millis(1550), statusFill);
		loadingSweep.setFromX(start);
		loadingSweep.setToX(end);
		loadingSweep.setInterpolator(Interpolator.EASE_BOTH);
		// INDEFINITE is the Animation constant reached through ScaleTransition, and it makes the
		// sweep repeat until stopLoadingSweep.
		loadingSweep.setCycleCount(ScaleTransition.INDEFINITE);
		loadingSweep.play();
	}

	/**
	 * Stopping and clearing the field lets later null checks treat the sweep as gone.
	 */
	private void stopLoadingSweep() {
		if (loadingSweep != null) {
			loadingSweep.stop();
			loadingSweep = null;
		}
	}

	/**
	 * Stopping here does not run the wave's finish handler, so callers reset the fill themselves.
	 */
	private void stopRouteWave() {
		if (routeWaveAnimation != null) {
			routeWaveAnimation.stop();
			routeWaveAnimation = null;
		}
	}
}
