/*
 * Builds and drives a collapsible navigation sidebar: a brand header, a quick filter field, a Home
 * entry, sections of expandable route groups built from ShellNavigation, a tools area and a pinned
 * status dock. Every widget that changes with layout is kept in a field or in the NavButtonHolder,
 * GroupViewHolder and SectionViewHolder lists, so that applyCollapsedState can rebuild the
 * children of each row for the full view or for the 64-pixel icon rail. Clicks select a button and
 * pass its route to the onNavigate consumer, while select() lets outside code mirror the current
 * route back into the sidebar. In rail mode, group headers and Home open a Popup flyout in place
 * of inline items. A single hover tooltip is managed by shared timer fields instead of the
 * standard per-node Tooltip install.
 */
package com.jalvezo.studio.view.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Not thread-safe: all mutable state is read and written on the JavaFX application thread, and
 * only setNavBadge and setClusterStatus hop onto it through Platform.runLater.
 */
public final class SideNav {
  /**
   * Outer pane: the scrolling content goes in its centre and the status dock in its bottom, so the
   * dock stays pinned while the rest scrolls.
   */
  private final BorderPane root = new BorderPane();
  private final VBox content = new VBox(6);
  private final ScrollPane scroll = new ScrollPane();
  /**
   * True while the sidebar is shown as the 64-pixel icon rail; every layout branch in
   * applyCollapsedState keys off this flag.
   */
  private boolean collapsed = false;
  /**
   * Narrower 236-pixel expanded layout with tighter padding and without subtitle, tags, count
   * badges or cluster name; it is set only through setCompactMode.
   */
  private boolean compact = false;
  /**
   * Becomes true on the first toggleCollapse or effective setCollapsed, and from then on
   * setCompactMode stops driving collapsed from the narrow argument.
   */
  private boolean userOverridden = false;

  // ── Header / brand refs ──────────────────────────────────────────────────
  private StackPane brandBadge;
  private VBox   brandCopy;
  private HBox   brandRow;
  private Region headerSpacer;
  private Button collapseToggleBtn;
  private FontIcon collapseToggleIcon;
  private HBox   railToggleRow;

  // ── Brand animation refs ─────────────────────────────────────────────────
  private Label   brandTitlePrimary;
  private Label   brandTitleSecondary;
  private Label   brandSubtitle;
  private Region  brandAccentStrong;
  private Region  brandAccentSoft;
  private Region  brandAccentWave;
  private StackPane brandAccentLine;
  private ParallelTransition brandWaveAnimation;

  // ── Navigation holder records ────────────────────────────────────────────
  private record NavButtonHolder(
      Button button,
      HBox inner,
      StackPane iconPlate,
      FontIcon icon,
      Label label,
      Label badge,
      Region activePip,
      Region spacer,
      String text,
      String route,
      Region railPip
  ) {}

  /**
   * One holder per button made by navButton, including Home and the create-cluster button; badge,
   * pip and selection updates find a button here by linear search.
   */
  private final List<NavButtonHolder> allNavButtons = new ArrayList<>();
  /**
   * Route to button index that select() and flyout rows use; navButton writes it, so a later
   * button with the same route replaces the earlier entry.
   */
  private final Map<String, Button> routeButtons = new HashMap<>();

  // ── Group view holder record ─────────────────────────────────────────────
  private record GroupViewHolder(
      VBox container,
      Button headerBtn,
      HBox headerInner,
      FontIcon chevron,
      StackPane groupIconPlate,
      FontIcon groupIcon,
      Label groupLabel,
      Label countBadge,
      Region spacer,
      VBox itemsBox,
      String dashboardRoute,
      boolean[] expandedRef
  ) {}

  /**
   * Every group view in build order, including the studio tools group; accordion collapse,
   * filtering and rail restyling walk this list.
   */
  private final List<GroupViewHolder> allGroups = new ArrayList<>();
  /**
   * Maps each item route to the group that contains it; empty groups add no key, so lookups made
   * with an empty route always miss.
   */
  private final Map<String, GroupViewHolder> routeToGroup = new HashMap<>();

  // ── Section view holder record ───────────────────────────────────────────
  private record SectionViewHolder(
      VBox sectionContainer,
      HBox sectionHeaderRow,
      FontIcon sectionIcon,
      Label sectionTitle,
      Region sectionSpacer,
      Label sectionTag,
      String title
  ) {}

  /**
   * Section headers restyled by applyCollapsedState; the bottom tools header is kept in separate
   * fields and is not in this list.
   */
  private final List<SectionViewHolder> allSections = new ArrayList<>();
  /**
   * The section whose title is exactly "Kubernetes", hidden and shown by setKubernetesAvailable;
   * it stays null if no section has that title.
   */
  private SectionViewHolder kubernetesSection;
  private Button homeButton;

  // ── Create cluster action button ─────────────────────────────────────────
  private Button createClusterActionButton;
  /**
   * Running pulse of the create-cluster button, kept so that stopCreateClusterCtaAnimation can
   * stop it and reset the scale.
   */
  private SequentialTransition createClusterCtaAnimation;

  /**
   * Starts true, matching the hidden create-cluster button, so the first effective call to
   * setKubernetesAvailable is with false.
   */
  private boolean kubernetesAvailable = true;

  // ── Bottom section refs ──────────────────────────────────────────────────
  private HBox  bottomToolsHead;
  private Label bottomToolsTitle;
  private Label bottomToolsTag;
  private FontIcon bottomToolsIcon;
  private VBox  bottomToolsBox;
  private HBox  bottomDock;
  private HBox  bottomStatusGroup;
  private Region bottomStatusDot;
  private Label bottomStatusLabel;
  private Label bottomClusterLabel;
  private Label bottomDotSep;
  private Region bottomSpacer;
  private Button bottomCollapseBtn;
  private FontIcon bottomCollapseIcon;
  private javafx.scene.control.Tooltip bottomDockTooltip;

  /**
   * The single highlighted button, or null; selectButton and clearButtonSelection are the only
   * writers, and getSelectedRoute derives the route from it.
   */
  private Button selectedButton;
  /**
   * No-op defaults so that click handlers can call the callbacks before any listener is set; the
   * setters turn null back into a no-op.
   */
  private Consumer<String> onNavigate = route -> {};
  private Runnable onCollapseChanged = () -> {};

  private javafx.scene.image.ImageView brandIconView;
private HBox         quickFilterBox;
  private TextField    quickFilterInput;
  private Button       quickFilterClearBtn;

  // ── Snappy tooltip helper ────────────────────────────────────────────────
  public static javafx.scene.control.Tooltip createSnappyTooltip(String title, String badgeOrShortcut) {
    // Builds a tooltip whose content is a graphic row holding the title label and, when the second
    // argument is non-blank, a badge label; the text is cleared so only the graphic shows. The
    // show delay is 180 ms, the hide delay 600 ms and the display time 20 s.
    javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip();
    tooltip.setShowDelay(javafx.util.Duration.millis(180));
    tooltip.setHideDelay(javafx.util.Duration.millis(600));
    tooltip.setShowDuration(javafx.util.Duration.seconds(20));
    tooltip.getStyleClass().add("sidebar-tooltip");

    javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(6);
    box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
    box.setMouseTransparent(true);

    javafx.scene.control.Label titleLbl = new javafx.scene.control.Label(title);
    titleLbl.getStyleClass().add("sidebar-tooltip-title");
    titleLbl.setMouseTransparent(true);
    box.getChildren().add(titleLbl);

    if (badgeOrShortcut != null && !badgeOrShortcut.isBlank()) {
      javafx.scene.control.Label badgeLbl = new javafx.scene.control.Label(badgeOrShortcut);
      badgeLbl.getStyleClass().add("sidebar-tooltip-badge");
      badgeLbl.setMouseTransparent(true);
      box.getChildren().add(badgeLbl);
    }

    tooltip.setGraphic(box);
    tooltip.setText("");
    
    // The skin node exists only once the tooltip is shown, so mouse transparency is set here to
    // keep the popup from taking hover events from the node under it.
    tooltip.setOnShown(e -> {
      if (tooltip.getSkin() != null && tooltip.getSkin().getNode() != null) {
        tooltip.getSkin().getNode().setMouseTransparent(true);
      }
    });

    return tooltip;
  }

  /**
   * Public helper for nodes outside the sidebar: it themes the tooltip against the node and then
   * uses the standard Tooltip.install, unlike the sidebar's own handler-based manager.
   */
  public static void installSnappyTooltip(Node node, String title, String badgeOrShortcut) {
    if (node == null) return;
    var tip = createSnappyTooltip(title, badgeOrShortcut);
    com.jalvezo.studio.view.util.PopupThemeSupport.syncTooltip(tip, node);
    javafx.scene.control.Tooltip.install(node, tip);
  }

  // ── Singleton Active Tooltip Manager ──────────────────────────────────────
  private javafx.scene.control.Tooltip activeSidebarTooltip;
  private javafx.scene.Node activeSidebarNode;
  private javafx.animation.PauseTransition sidebarShowTimer;
  private javafx.animation.PauseTransition sidebarHideTimer;
  private static final String SIDEBAR_TOOLTIP_TITLE_KEY = "sideNav.tooltipTitle";
  private static final String SIDEBAR_TOOLTIP_BADGE_KEY = "sideNav.tooltipBadge";
  /** Last health flag passed to setClusterStatus, read by the dock tooltip. */
  private boolean clusterHealthy = true;

  @SuppressWarnings("unchecked")
  private static java.util.function.Supplier<String> sidebarTooltipSupplier(Node node, String key) {
    return (java.util.function.Supplier<String>) node.getProperties().get(key);
  }

  /**
   * Convenience overload for fixed strings; it wraps them in suppliers so that both overloads
   * share one path.
   */
  private void installSidebarTooltip(Node node, String title, String badgeOrShortcut) {
    installSidebarTooltip(node, () -> title, () -> badgeOrShortcut);
  }

  /**
   * Adds enter, exit and press handlers that share the activeSidebarTooltip, activeSidebarNode and
   * timer fields, so at most one sidebar tooltip is shown at a time. The suppliers are read only
   * when the tooltip is shown, so titles that depend on collapsed state stay current. Repeated
   * calls on a node replace its suppliers and keep one set of handlers.
   */
  private void installSidebarTooltip(Node node, java.util.function.Supplier<String> titleSupplier, java.util.function.Supplier<String> badgeSupplier) {
    if (node == null) return;
    boolean alreadyInstalled = node.getProperties().containsKey(SIDEBAR_TOOLTIP_TITLE_KEY);
    node.getProperties().put(SIDEBAR_TOOLTIP_TITLE_KEY, titleSupplier);
    node.getProperties().put(SIDEBAR_TOOLTIP_BADGE_KEY, badgeSupplier);
    if (alreadyInstalled) return;

    node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_ENTERED, e -> {
      // Immediate swap if another tooltip is already visible
      if (activeSidebarTooltip != null && activeSidebarTooltip.isShowing()) {
        // Entering the node that already owns the visible tooltip changes nothing.
        if (activeSidebarNode == node) {
          return; // Already showing for this node
        }
        // While moving between sidebar items with a tooltip open, the old one is swapped for the
        // new one at once and the show delay is skipped.
        activeSidebarTooltip.hide();
        if (sidebarHideTimer != null) sidebarHideTimer.stop();
        showSidebarTooltip(node, sidebarTooltipSupplier(node, SIDEBAR_TOOLTIP_TITLE_KEY),
            sidebarTooltipSupplier(node, SIDEBAR_TOOLTIP_BADGE_KEY));
      } else {
        // When no tooltip is showing, a new 160 ms timer is started and any earlier one is
        // stopped, so only the most recent entry can show a tooltip.
        if (sidebarHideTimer != null) sidebarHideTimer.stop();
        if (sidebarShowTimer != null) sidebarShowTimer.stop();
        
        // 160ms show delay
        sidebarShowTimer = new javafx.animation.PauseTransition(Duration.millis(160));
        // Shows only if the pointer is still over the node and the node is still in a scene when
        // the delay ends, so brief passes over items show nothing.
        sidebarShowTimer.setOnFinished(ev -> {
          if (node.isHover() && node.getScene() != null) {
            showSidebarTooltip(node, sidebarTooltipSupplier(node, SIDEBAR_TOOLTIP_TITLE_KEY),
                sidebarTooltipSupplier(node, SIDEBAR_TOOLTIP_BADGE_KEY));
          }
        });
        sidebarShowTimer.play();
      }
    });

    // Leaving a node cancels its pending show; the hide is delayed only when this node owns the
    // active tooltip.
    node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED, e -> {
      if (sidebarShowTimer != null) sidebarShowTimer.stop();
      if (activeSidebarTooltip != null && activeSidebarNode == node) {
        if (sidebarHideTimer != null) sidebarHideTimer.stop();
        // A 150 ms grace period before hiding; the finish handler checks again that this node
        // still owns the tooltip, so a tooltip that was swapped to another node in the meantime
        // stays up.
        sidebarHideTimer = new javafx.animation.PauseTransition(Duration.millis(150));
        sidebarHideTimer.setOnFinished(ev -> {
          if (activeSidebarTooltip != null && activeSidebarNode == node) {
            activeSidebarTooltip.hide();
            activeSidebarTooltip = null;
            activeSidebarNode = null;
          }
        });
        sidebarHideTimer.play();
      }
    });

    // Any press cancels both timers and drops the active tooltip, so a click never leaves a
    // tooltip over the view it opens.
    node.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
      if (sidebarShowTimer != null) sidebarShowTimer.stop();
      if (sidebarHideTimer != null) sidebarHideTimer.stop();
      if (activeSidebarTooltip != null) {
        activeSidebarTooltip.hide();
        activeSidebarTooltip = null;
        activeSidebarNode = null;
      }
    });
  }

  /**
   * Places a fresh tooltip to the right of the sidebar at the height of the node. It does nothing
   * when the node is not in a window or not on screen, or when the title supplier yields null or a
   * blank string, which lets a supplier hide a tooltip by returning null.
   */
  private void showSidebarTooltip(Node node, java.util.function.Supplier<String> titleSupplier, java.util.function.Supplier<String> badgeSupplier) {
    if (node == null || node.getScene() == null || node.getScene().getWindow() == null) {
      return;
    }

    // localToScreen returns null while the node has no window, so this check also guards unshown
    // nodes.
    javafx.geometry.Bounds nodeBounds = node.localToScreen(node.getBoundsInLocal());
    if (nodeBounds == null) return;

    String title = titleSupplier != null ? titleSupplier.get() : "";
    String badge = badgeSupplier != null ? badgeSupplier.get() : null;
    
    if (title == null || title.isBlank()) return;

    if (activeSidebarTooltip != null) {
      activeSidebarTooltip.hide();
    }

    // A new tooltip is built on every show, so changed supplier values are picked up and no stale
    // graphic is reused.
    javafx.scene.control.Tooltip tooltip = createSnappyTooltip(title, badge);
    com.jalvezo.studio.view.util.PopupThemeSupport.syncTooltip(tooltip, node);

    // Place the tooltip just right of the sidebar edge (root), falling back to the node's edge
    javafx.geometry.Bounds rootBounds = root.localToScreen(root.getBoundsInLocal());
    // With the sidebar laid out, the x position is 10 pixels past its right edge, so tooltips for
    // every row line up; for example, a root ending at screen x 64 gives an x of 74.
    double anchorX = (rootBounds != null && rootBounds.getWidth() > 0) ? rootBounds.getMaxX() + 10 : nodeBounds.getMaxX() + 10;
    // Centres a 28-pixel-high box on the node and keeps it at least 10 pixels from the top; a node
    // at y 200 with height 38 gives 200 + (38 - 28) / 2 = 205.
    double anchorY = Math.max(10.0, nodeBounds.getMinY() + (nodeBounds.getHeight() - 28) / 2.0);

    // These two fields record ownership, which the exit timer and the swap logic compare against.
    tooltip.show(node, anchorX, anchorY);
    activeSidebarTooltip = tooltip;
    activeSidebarNode = node;
  }

  /**
   * The build order is fixed: each build method fills the fields that applyCollapsedState reads,
   * so that call must come last. With collapsed and compact both false at this point, the sidebar
   * starts at the full 276-pixel width.
   */
  public SideNav() {
    root.getStyleClass().add("sidebar");
    root.setId("sidebarNode");
    root.setPrefWidth(276);

    content.getStyleClass().add("sidebar-content");
    content.setPadding(new Insets(8, 10, 14, 10));

    // The children stack top to bottom as header, filter, Home, route sections and tools;
    // buildSections and buildBottomActions also fill the group, button and route maps.
    content.getChildren().addAll(
        buildHeader(),
        buildQuickFilterBox(),
        buildHomeEntry(),
        buildSections(),
        buildBottomActions()
    );

    // The horizontal scrollbar is turned off and the content is fitted to the width, so long
    // labels are clipped or ellipsised instead of widening the fixed-width sidebar.
    scroll.setContent(content);
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scroll.getStyleClass().add("sidebar-scroll");
    scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
    content.setStyle("-fx-background-color: transparent;");

    root.setCenter(scroll);
    // The dock is placed outside the scroll pane, so it stays visible at the bottom however long
    // the section list grows.
    root.setBottom(buildBottomSystemDock());

    // Hide any active sidebar tooltip when the scene changes
    root.sceneProperty().addListener((obs, oldScene, newScene) -> {
      // A tooltip showing when the sidebar moves to another scene would be left over the old
      // window, so it is hidden and forgotten.
      if (activeSidebarTooltip != null) {
        activeSidebarTooltip.hide();
        activeSidebarTooltip = null;
        activeSidebarNode = null;
      }
    });

    // The first layout pass; it also sizes the brand badge to 40 pixels and the collapse button to
    // 28 pixels.
    applyCollapsedState();
  }

  public Node getNode() {
    return root;
  }

  /**
   * Called by the hosting layout as the window is resized. The compact flag is always applied; the
   * narrow argument sets collapsed only until the user has toggled the sidebar. The layout is
   * rebuilt only when something changes: for example, with no override, collapsed false and narrow
   * true, collapseChanged is true and the width drops to 64.
   */
  public void setCompactMode(boolean compact, boolean narrow) {
    boolean compactChanged = this.compact != compact;
    boolean collapseChanged = !userOverridden && collapsed != narrow;
    if (compactChanged || collapseChanged) {
      this.compact = compact;
      if (!userOverridden) {
        this.collapsed = narrow;
      }
      applyCollapsedState();
    }
  }

  private long lastToggleTime = 0;
  private Popup activeFlyout;
  private Button activeFlyoutAnchor;

  /**
   * Handler for the toggle buttons, the brand badge and the dock. Calls less than 250 ms after the
   * last accepted one are ignored, so a double-click or two handlers firing on one gesture flip
   * the state only once. Every accepted call marks the state as user-chosen and notifies
   * onCollapseChanged.
   */
  public void toggleCollapse() {
    long now = System.currentTimeMillis();
    if (now - lastToggleTime < 250) {
      return;
    }
    lastToggleTime = now;

    userOverridden = true;
    collapsed = !collapsed;
    applyCollapsedState();
    if (onCollapseChanged != null) {
      onCollapseChanged.run();
    }
  }

  /**
   * Programmatic setter: it counts as a user override and fires the callback only when the value
   * changes, and unlike toggleCollapse it has no debounce.
   */
  public void setCollapsed(boolean collapsed) {
    if (this.collapsed != collapsed) {
      userOverridden = true;
      this.collapsed = collapsed;
      applyCollapsedState();
      if (onCollapseChanged != null) {
        onCollapseChanged.run();
      }
    }
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  /**
   * Rebuilds the whole sidebar for the current collapsed and compact flags. Row children are
   * replaced and not just hidden, because in rail mode each row must hold only its centred icon
   * plate. Null checks on the header and tools fields allow a call before those parts are built.
   * It can run many times, and it ends by refreshing the group highlight.
   */
  private void applyCollapsedState() {
    // Make sure any active collapsed flyout popups are closed when we expand or collapse the sidebar
    if (activeFlyout != null) {
      // An open flyout is anchored to rail geometry that no longer applies after a resize, so it
      // is closed and its references are dropped; errors from hide are ignored.
      try {
        if (activeFlyout.isShowing()) {
          activeFlyout.hide();
        }
      } catch (Exception ignored) {}
      activeFlyout = null;
      activeFlyoutAnchor = null;
    }

    // Fixed min, pref and max widths: 64 for the rail, 236 when compact and 276 otherwise, so the
    // parent layout cannot stretch or squeeze the sidebar.
    double width = collapsed ? 64 : (compact ? 236 : 276);
    root.setMinWidth(width);
    root.setPrefWidth(width);
    root.setMaxWidth(width);

    if (collapsed) {
      if (!root.getStyleClass().contains("sidebar-collapsed")) {
        root.getStyleClass().add("sidebar-collapsed");
      }
      content.setAlignment(Pos.TOP_CENTER);
      content.setPadding(new Insets(8, 0, 12, 0));
      content.setSpacing(8);
    } else {
      root.getStyleClass().remove("sidebar-collapsed");
      content.setAlignment(Pos.TOP_LEFT);
      content.setPadding(new Insets(10, compact ? 8 : 10, 14, compact ? 8 : 10));
      content.setSpacing(compact ? 4 : 6);
    }

    // Update brand panels
    if (brandCopy          != null) { brandCopy.setManaged(!collapsed);           brandCopy.setVisible(!collapsed); }
    if (brandSubtitle      != null) { brandSubtitle.setManaged(!collapsed && !compact); brandSubtitle.setVisible(!collapsed && !compact); }
    if (brandAccentLine    != null) { brandAccentLine.setManaged(!collapsed);     brandAccentLine.setVisible(!collapsed); }
    if (quickFilterBox     != null) { quickFilterBox.setManaged(!collapsed);      quickFilterBox.setVisible(!collapsed); }

    // Update collapse toggle buttons
    if (collapseToggleIcon  != null) {
      collapseToggleIcon.setIconCode(collapsed ? FontAwesomeSolid.CHEVRON_RIGHT : FontAwesomeSolid.CHEVRON_LEFT);
      collapseToggleIcon.setIconSize(collapsed ? 14 : 12);
    }
    if (brandBadge != null) {
      installSidebarTooltip(brandBadge,
          () -> collapsed ? "JalveZo Studio Navigation" : "JalveZo Studio",
          () -> collapsed ? "Click to expand (Ctrl+B)" : "Double-click to collapse");
    }
    if (collapseToggleBtn != null) {
      installSidebarTooltip(collapseToggleBtn,
          () -> collapsed ? "Expand navigation sidebar" : "Collapse sidebar to rail",
          () -> "Ctrl+B");
      if (collapsed) {
        collapseToggleBtn.setMinSize(38, 38);
        collapseToggleBtn.setPrefSize(38, 38);
        collapseToggleBtn.setMaxSize(38, 38);
      } else {
        collapseToggleBtn.setMinSize(28, 28);
        collapseToggleBtn.setPrefSize(28, 28);
        collapseToggleBtn.setMaxSize(28, 28);
      }
    }
    if (brandBadge != null) {
      double size = collapsed ? 38.0 : 40.0;
      brandBadge.setMinSize(size, size);
      brandBadge.setPrefSize(size, size);
      brandBadge.setMaxSize(size, size);
      if (brandIconView != null) {
        brandIconView.setFitWidth(size);
        brandIconView.setFitHeight(size);
      }
    }

    // Restructure brand row children
    if (brandRow != null && headerSpacer != null && collapseToggleBtn != null && railToggleRow != null && brandBadge != null) {
      // JavaFX allows a node in only one parent, so the collapse button moves between brandRow and
      // railToggleRow by setAll; the setAll on the other branch takes it back, and the order
      // badge, copy, spacer, button is restored.
      if (collapsed) {
        // Rail view: just the badge centered
        brandRow.getChildren().setAll(brandBadge);
        brandRow.setAlignment(Pos.CENTER);
        
        // Rail view: toggle button centered in its own row
        railToggleRow.getChildren().setAll(collapseToggleBtn);
        railToggleRow.setAlignment(Pos.CENTER);
        railToggleRow.setVisible(true);
        railToggleRow.setManaged(true);
      } else {
        // Empty and hide the rail toggle row
        railToggleRow.getChildren().clear();
        // Hiding alone would leave the row's padding in the layout, so it is also unmanaged.
        railToggleRow.setVisible(false);
        railToggleRow.setManaged(false);
        
        brandRow.getChildren().setAll(brandBadge, brandCopy, headerSpacer, collapseToggleBtn);
        brandRow.setAlignment(Pos.CENTER_LEFT);
      }
    }

    // Nav buttons
    for (NavButtonHolder h : allNavButtons) {
      h.label().setVisible(!collapsed);
      h.label().setManaged(!collapsed);
      // Whether a badge exists is read from its text, which setNavBadge sets to an empty string
      // for a count of zero, so a mode switch shows either the text badge or the rail dot but not
      // both.
      boolean hasBadge = h.badge().getText() != null && !h.badge().getText().isEmpty();
      h.badge().setVisible(!collapsed && hasBadge);
      h.badge().setManaged(!collapsed && hasBadge);

      h.railPip().setVisible(collapsed && hasBadge);
      h.railPip().setManaged(collapsed && hasBadge);

      h.spacer().setVisible(!collapsed);
      h.spacer().setManaged(!collapsed);

      // The active pip is kept but made transparent in rail mode, so the selected button's
      // highlight depends on its "selected" style class alone.
      boolean isSel = h.button() == selectedButton;
      h.activePip().setOpacity((!collapsed && isSel) ? 1.0 : 0.0);
      h.activePip().setVisible(!collapsed);
      h.activePip().setManaged(!collapsed);
      
      // Rail buttons are fixed 38-pixel squares with no padding; expanded buttons have a fixed
      // height of 30 and a computed width of -1 that the max of Double.MAX_VALUE lets grow to the
      // full row.
      if (collapsed) {
        h.inner().getChildren().setAll(h.iconPlate());
        h.inner().setAlignment(Pos.CENTER);
        h.inner().setMouseTransparent(true);
        h.button().setAlignment(Pos.CENTER);
        h.button().setCursor(javafx.scene.Cursor.HAND);
        h.button().setFocusTraversable(false);
        h.button().setPadding(new Insets(0));
        h.button().setMinSize(38, 38);
        h.button().setPrefSize(38, 38);
        h.button().setMaxSize(38, 38);
      } else {
        h.inner().getChildren().setAll(h.activePip(), h.iconPlate(), h.label(), h.spacer(), h.badge());
        h.inner().setAlignment(Pos.CENTER_LEFT);
        h.inner().setMouseTransparent(true);
        h.button().setAlignment(Pos.CENTER_LEFT);
        h.button().setCursor(javafx.scene.Cursor.HAND);
        h.button().setFocusTraversable(false);
        h.button().setPadding(new Insets(5, 9, 5, 9));
        h.button().setMinSize(-1, 30);
        h.button().setPrefSize(-1, 30);
        h.button().setMaxSize(Double.MAX_VALUE, 30);
      }
    }

    // Group views
    for (GroupViewHolder g : allGroups) {
      g.chevron().setVisible(!collapsed);
      g.chevron().setManaged(!collapsed);
      g.groupLabel().setVisible(!collapsed);
      g.groupLabel().setManaged(!collapsed);
      g.spacer().setVisible(!collapsed);
      g.spacer().setManaged(!collapsed);
      g.countBadge().setVisible(!collapsed && !compact);
      g.countBadge().setManaged(!collapsed && !compact);

      // Rail group headers show only the icon plate; clicking them opens a flyout, handled in
      // buildGroupView.
      if (collapsed) {
        // Rail mode: show only group icon plate centered
        g.headerInner().getChildren().setAll(g.groupIconPlate());
        g.headerInner().setAlignment(Pos.CENTER);
        g.headerInner().setMouseTransparent(true);
        g.headerBtn().setAlignment(Pos.CENTER);
        g.headerBtn().setCursor(javafx.scene.Cursor.HAND);
        g.headerBtn().setFocusTraversable(false);
        g.headerBtn().setPadding(new Insets(0));
        g.headerBtn().setMinSize(38, 38);
        g.headerBtn().setPrefSize(38, 38);
        g.headerBtn().setMaxSize(38, 38);
        g.container().setAlignment(Pos.TOP_CENTER);
        
        // In rail mode, sub-items are hidden (use nested flyout on click instead)
        g.itemsBox().setVisible(false);
        // Items are always hidden in rail mode, but expandedRef is left as it is, so expanding the
        // sidebar again brings back each group's last open state in the other branch.
        g.itemsBox().setManaged(false);
        g.itemsBox().getStyleClass().remove("sidebar-group-tree-guide");
      } else {
        g.headerInner().getChildren().setAll(g.chevron(), g.groupIconPlate(), g.groupLabel(), g.spacer(), g.countBadge());
        g.headerInner().setAlignment(Pos.CENTER_LEFT);
        g.headerInner().setMouseTransparent(true);
        g.headerBtn().setAlignment(Pos.CENTER_LEFT);
        g.headerBtn().setCursor(javafx.scene.Cursor.HAND);
        g.headerBtn().setFocusTraversable(false);
        g.headerBtn().setPadding(new Insets(5, 8, 5, 8));
        g.headerBtn().setMinSize(-1, 30);
        g.headerBtn().setPrefSize(-1, 30);
        g.headerBtn().setMaxSize(Double.MAX_VALUE, 30);
        g.container().setAlignment(Pos.TOP_LEFT);
        
        // Restore group expansion state
        boolean wasExp = g.expandedRef()[0];
        // The tree-guide style class is removed in rail mode and added back here, with a check so
        // that repeated calls do not add it twice.
        g.itemsBox().setVisible(wasExp);
        g.itemsBox().setManaged(wasExp);
        g.itemsBox().setPadding(new Insets(2, 0, 4, 12));
        if (!g.itemsBox().getStyleClass().contains("sidebar-group-tree-guide")) {
          g.itemsBox().getStyleClass().add("sidebar-group-tree-guide");
        }
      }
    }

    // Section containers
    for (SectionViewHolder s : allSections) {
      s.sectionTitle().setVisible(!collapsed);
      s.sectionTitle().setManaged(!collapsed);
      s.sectionSpacer().setVisible(!collapsed);
      s.sectionSpacer().setManaged(!collapsed);
      s.sectionTag().setVisible(!collapsed && !compact);
      s.sectionTag().setManaged(!collapsed && !compact);
      s.sectionIcon().setVisible(!collapsed);
      s.sectionIcon().setManaged(!collapsed);
      
      // The header row is centred in both modes; in rail mode its content shrinks to nothing since
      // icon, title, spacer and tag are all hidden.
      s.sectionContainer().setAlignment(collapsed ? Pos.TOP_CENTER : Pos.TOP_LEFT);
      s.sectionHeaderRow().setAlignment(Pos.CENTER);
      s.sectionHeaderRow().setPadding(new Insets(collapsed ? 4 : 6, 2, collapsed ? 4 : 2, collapsed ? 0 : 4));
    }

    // Bottom Actions & System Dock
    if (bottomToolsTitle != null) {
      bottomToolsTitle.setVisible(!collapsed);
      bottomToolsTitle.setManaged(!collapsed);
    }
    if (bottomToolsTag != null) {
      bottomToolsTag.setVisible(!collapsed && !compact);
      bottomToolsTag.setManaged(!collapsed && !compact);
    }
    if (bottomToolsIcon != null) {
      bottomToolsIcon.setVisible(!collapsed);
      bottomToolsIcon.setManaged(!collapsed);
    }
    if (bottomToolsBox != null) {
      bottomToolsBox.setAlignment(collapsed ? Pos.TOP_CENTER : Pos.TOP_LEFT);
    }
    if (bottomToolsHead != null) {
      bottomToolsHead.setAlignment(Pos.CENTER);
      bottomToolsHead.setPadding(new Insets(collapsed ? 4 : 6, 2, collapsed ? 4 : 2, collapsed ? 0 : 4));
    }
    if (bottomDock != null) {
      // In rail mode the dock turns into a single medallion: the collapse button with the status
      // dot pinned to its top-right corner, and a new StackPane is made on each pass.
      if (collapsed) {
        bottomStatusLabel.setVisible(false);
        bottomStatusLabel.setManaged(false);
        bottomDotSep.setVisible(false);
        bottomDotSep.setManaged(false);
        bottomClusterLabel.setVisible(false);
        bottomClusterLabel.setManaged(false);
        bottomSpacer.setVisible(false);
        bottomSpacer.setManaged(false);
        
        bottomCollapseIcon.setIconCode(FontAwesomeSolid.CHEVRON_RIGHT);
        bottomCollapseIcon.setIconSize(14);
        bottomCollapseBtn.setMinSize(38, 38);
        bottomCollapseBtn.setPrefSize(38, 38);
        bottomCollapseBtn.setMaxSize(38, 38);
        installSidebarTooltip(bottomCollapseBtn, () -> "Expand navigation sidebar", () -> "Ctrl+B");
        
        // Adding the button and dot to this StackPane takes them out of the status group and the
        // dock, which is why the expanded branch rebuilds the status group's children.
        StackPane bottomMedallion = new StackPane(bottomCollapseBtn, bottomStatusDot);
        javafx.scene.layout.StackPane.setAlignment(bottomStatusDot, Pos.TOP_RIGHT);
        javafx.scene.layout.StackPane.setMargin(bottomStatusDot, new Insets(4.0, 4.0, 0.0, 0.0));
        
        bottomDock.getChildren().setAll(bottomMedallion);
        bottomDock.setAlignment(Pos.CENTER);
        bottomDock.setPadding(new Insets(4.0, 0.0, 6.0, 0.0));
      } else {
        // The status dot may still sit in the rail medallion, so all four status children are set
        // back in order before the dock is refilled.
        bottomStatusGroup.getChildren().setAll(bottomStatusDot, bottomStatusLabel, bottomDotSep, bottomClusterLabel);
        bottomStatusLabel.setVisible(true);
        bottomStatusLabel.setManaged(true);
        bottomDotSep.setVisible(true);
        bottomDotSep.setManaged(true);
        bottomClusterLabel.setVisible(!compact);
        bottomClusterLabel.setManaged(!compact);
        bottomSpacer.setVisible(true);
        bottomSpacer.setManaged(true);
        
        bottomCollapseIcon.setIconCode(FontAwesomeSolid.CHEVRON_LEFT);
        bottomCollapseIcon.setIconSize(12);
        bottomCollapseBtn.setMinSize(26, 26);
        bottomCollapseBtn.setPrefSize(26, 26);
        bottomCollapseBtn.setMaxSize(26, 26);
        installSidebarTooltip(bottomCollapseBtn, () -> "Collapse sidebar to rail", () -> "Ctrl+B");
        
        bottomDock.getChildren().setAll(bottomStatusGroup, bottomSpacer, bottomCollapseBtn);
        bottomDock.setAlignment(Pos.CENTER_LEFT);
        bottomDock.setPadding(new Insets(0, 10, 0, 12));
      }
    }

    // Called last so that the group-has-selected class reflects the selection after the rebuild.
    updateGroupSelectionHighlight();
  }

  public void setOnCollapseChanged(Runnable callback) {
    this.onCollapseChanged = callback != null ? callback : () -> {};
  }

  public void setOnNavigate(Consumer<String> handler) {
    this.onNavigate = handler != null ? handler : route -> {};
  }

  /**
   * Hides the Kubernetes section and shows the create-cluster button when no cluster is available,
   * and reverses this when one is. Repeated calls with the same value return early, so the pulse
   * animation is not restarted. When unavailable, the selection is cleared, since the selected
   * route may lie in the hidden section.
   */
  public void setKubernetesAvailable(boolean available) {
    if (this.kubernetesAvailable == available) {
      return;
    }
    this.kubernetesAvailable = available;
    if (kubernetesSection != null) {
      kubernetesSection.sectionContainer().setVisible(available);
      kubernetesSection.sectionContainer().setManaged(available);
    }
    if (createClusterActionButton != null) {
      createClusterActionButton.setManaged(!available);
      createClusterActionButton.setVisible(!available);
      // The button is made visible before the pulse starts, because playCreateClusterCtaAnimation
      // returns early for an invisible button.
      if (available) {
        stopCreateClusterCtaAnimation();
      } else {
        playCreateClusterCtaAnimation();
      }
    }
    if (!available) {
      clearButtonSelection();
    }
  }

  /**
   * Mirrors an outside route change into the sidebar without firing onNavigate. "Home" and
   * "NoClusterConfigured" are special cases; the latter selects the create button only while it is
   * visible. An unknown route clears the selection. For a grouped route in the expanded view, it
   * opens that group and closes all others.
   */
  public void select(String route) {
    if ("Home".equals(route)) {
      if (homeButton != null) { selectButton(homeButton); }
      else { clearButtonSelection(); }
      return;
    }
    if ("NoClusterConfigured".equals(route)) {
      Button createBtn = routeButtons.get(route);
      if (createBtn != null && createBtn.isVisible()) {
        selectButton(createBtn);
      } else {
        clearButtonSelection();
      }
      return;
    }
    Button b = routeButtons.get(route);
    if (b != null) {
      selectButton(b);

      // Group accordion behavior: collapse all others and auto-expand the selected item's category
      GroupViewHolder group = routeToGroup.get(route);
      // Only routes inside a group have an entry; Home and the create-cluster button have none.
      if (group != null) {
        // setGroupExpanded is called directly, not through the header's action, so the header
        // click's toggling logic never runs and the group ends up expanded whatever its current
        // state.
        if (!collapsed) {
          // Expand selected group programmatically (avoiding any recursive action triggers)
          setGroupExpanded(group, true);

          // Collapse all other open groups
          for (GroupViewHolder other : allGroups) {
            // Only groups whose flag is set are touched, so unchanged groups are not restyled.
            if (other != group && other.expandedRef()[0]) {
              setGroupExpanded(other, false);
            }
          }
        } else {
          // Pre-expand selected category structurally in case user expands rail later
          setGroupExpanded(group, true);
          // In rail mode only the flag and chevron are set and the items stay hidden;
          // applyCollapsedState shows them when the sidebar is expanded.
          group.itemsBox().setVisible(false);
          group.itemsBox().setManaged(false);
          for (GroupViewHolder other : allGroups) {
            if (other != group && other.expandedRef()[0]) {
              setGroupExpanded(other, false);
            }
          }
        }
      }
    } else {
      clearButtonSelection();
    }
  }

  /**
   * Sets a group's expanded flag and chevron even in rail mode, but makes the items visible only
   * when expanded and not collapsed. If both the flag and the visibility already match the target,
   * it returns after updating the chevron, so repeated calls are cheap. Opacity is reset to 1 each
   * time the visibility changes.
   */
  private void setGroupExpanded(GroupViewHolder holder, boolean expand) {
    if (holder == null) {
      return;
    }
    boolean wasExpanded = holder.expandedRef()[0];
    // Example: expand true while collapsed gives targetVisible false, so the flag is stored and
    // the items stay hidden until the sidebar expands.
    boolean targetVisible = expand && !collapsed;
    boolean wasVisible = holder.itemsBox().isVisible();
    holder.expandedRef()[0] = expand;
    holder.chevron().setIconLiteral(expand ? "fas-chevron-down" : "fas-chevron-right");

    if (wasExpanded == expand && wasVisible == targetVisible) {
      return;
    }

    holder.itemsBox().setVisible(targetVisible);
    holder.itemsBox().setManaged(targetVisible);
    holder.itemsBox().setOpacity(1.0);
  }

  /**
   * Default sweep with an 800 ms total; the accent slide itself runs for 0.44 of that, so 352 ms.
   */
  public void playBrandLoadWave() {
    playBrandLoadWave(Duration.millis(800));
  }

  /**
   * Slides the highlight region across the brand accent line once and then resets it. With reduced
   * motion it only calls resetBrandWaveState, leaving the wave hidden. A null duration means 4.2
   * seconds. A sweep already running is stopped before the new one starts, so clicks during a
   * sweep restart it.
   */
  public void playBrandLoadWave(Duration duration) {
    if (com.jalvezo.studio.view.util.UiPerformanceProfile.reduceMotion()) {
      resetBrandWaveState();
      return;
    }

    Duration waveDuration = duration == null ? Duration.seconds(4.2) : duration;
    if (brandAccentLine == null || brandAccentWave == null) {
      return;
    }

    if (brandWaveAnimation != null) {
      brandWaveAnimation.stop();
    }

    // The fallbacks 94 and 162 apply only if the accent regions were never built; as built, the
    // strong part's pref width is 50 and the soft part's is -1, the computed-size marker, so their
    // sum here is 49.
    double strongWidth = brandAccentStrong != null ? brandAccentStrong.getPrefWidth() : 94;
    double softWidth   = brandAccentSoft   != null ? brandAccentSoft.getPrefWidth()   : 162;
    // The line's laid-out width is used when larger than that sum; before the first layout its
    // width is 0, so the sum is used.
    double lineWidth   = Math.max(brandAccentLine.getWidth(), strongWidth + softWidth);
    // The wave's pref width is 120, so the 168 floor always wins; the sweep then starts one wave
    // width, 168 pixels, left of the line's origin.
    double waveWidth   = Math.max(brandAccentWave.getPrefWidth(), 168);

    brandAccentWave.setVisible(true);
    brandAccentWave.setOpacity(0.96);
    brandAccentWave.setTranslateX(-waveWidth);

    TranslateTransition accentSweep = new TranslateTransition(waveDuration.multiply(0.44), brandAccentWave);
    accentSweep.setFromX(-waveWidth);
    accentSweep.setToX(lineWidth - waveWidth * 0.10);
    accentSweep.setInterpolator(Interpolator.EASE_BOTH);

    brandWaveAnimation = new ParallelTransition(accentSweep);
    // The reset on finish hides the wave again and clears the animation field, so the next call
    // starts from a clean state.
    brandWaveAnimation.setOnFinished(event -> resetBrandWaveState());
    brandWaveAnimation.playFromStart();
  }

  // ── buildHeader ─────────────────────────────────────────────────────────

  private Node buildHeader() {
    // ── Brand badge ────────────────────────────────────────────────────
    brandBadge = buildBrandMark();
    // The badge changes its behaviour with collapse state: in the rail one click expands, while
    // expanded a double-click collapses and a single click plays the accent sweep.
    brandBadge.getStyleClass().add("sidebar-brand-badge");
    brandBadge.setCursor(javafx.scene.Cursor.HAND);
    installSidebarTooltip(brandBadge,
        () -> collapsed ? "JalveZo Studio Navigation" : "JalveZo Studio",
        () -> collapsed ? "Click to expand (Ctrl+B)" : "Double-click to collapse");
    brandBadge.setOnMouseClicked(event -> {
      if (collapsed) {
        toggleCollapse();
      } else if (event.getClickCount() == 2) {
        toggleCollapse();
      } else {
        playBrandLoadWave();
      }
    });

    // ── Title ──────────────────────────────────────────────────────────
    brandTitlePrimary = new Label("JalveZo");
    brandTitlePrimary.getStyleClass().addAll(
        "sidebar-title",
        "sidebar-brand-title",
        "sidebar-brand-title-primary"
    );
    // USE_PREF_SIZE as min width keeps the labels from being ellipsised when the header is narrow;
    // the spacer shrinks first.
    brandTitlePrimary.setMinWidth(Region.USE_PREF_SIZE);

    brandTitleSecondary = new Label("Studio");
    brandTitleSecondary.getStyleClass().addAll(
        "sidebar-brand-title",
        "sidebar-brand-title-secondary"
    );
    brandTitleSecondary.setMinWidth(Region.USE_PREF_SIZE);

    Label betaBadge = new Label("BETA");
    betaBadge.getStyleClass().add("sidebar-beta-badge");
    betaBadge.setMinWidth(Region.USE_PREF_SIZE);

    HBox wordmark = new HBox(5, brandTitlePrimary, brandTitleSecondary, betaBadge);
    wordmark.setAlignment(Pos.CENTER_LEFT);
    wordmark.setMinWidth(Region.USE_PREF_SIZE);
    wordmark.getStyleClass().add("sidebar-brand-wordmark");

    brandSubtitle = new Label("Cloud Operations Platform");
    brandSubtitle.getStyleClass().add("sidebar-brand-subtitle");

    // ── Accent line ────────────────────────────────────────────────────
    brandAccentStrong = new Region();
    brandAccentStrong.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-strong");
    // The strong part of the accent track is fixed at 50 by 2 pixels, and the soft part grows to
    // fill the rest of the line.
    brandAccentStrong.setMinWidth(50);
    brandAccentStrong.setPrefWidth(50);
    brandAccentStrong.setMaxWidth(50);
    brandAccentStrong.setMinHeight(2);
    brandAccentStrong.setPrefHeight(2);
    brandAccentStrong.setMaxHeight(2);

    brandAccentSoft = new Region();
    brandAccentSoft.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-soft");
    brandAccentSoft.setMinWidth(40);
    // -1 is Region.USE_COMPUTED_SIZE, so the soft segment's width comes from HBox growth with a
    // 40-pixel floor.
    brandAccentSoft.setPrefWidth(-1);
    brandAccentSoft.setMaxWidth(Double.MAX_VALUE);
    brandAccentSoft.setMinHeight(2);
    brandAccentSoft.setPrefHeight(2);
    brandAccentSoft.setMaxHeight(2);
    HBox.setHgrow(brandAccentSoft, Priority.ALWAYS);

    HBox accentTrack = new HBox(0, brandAccentStrong, brandAccentSoft);
    accentTrack.setAlignment(Pos.TOP_LEFT);
    accentTrack.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(accentTrack, Priority.ALWAYS);
    accentTrack.getStyleClass().add("sidebar-brand-accent-track");

    brandAccentWave = new Region();
    brandAccentWave.getStyleClass().addAll("sidebar-brand-accent", "sidebar-brand-accent-wave");
    // The wave is unmanaged, so its translation and visibility never change the StackPane's
    // layout; it is laid over the track and clipped only by the parent's bounds.
    brandAccentWave.setManaged(false);
    brandAccentWave.setVisible(false);
    brandAccentWave.setMinWidth(120);
    brandAccentWave.setPrefWidth(120);
    brandAccentWave.setMaxWidth(120);
    brandAccentWave.setMinHeight(2);
    brandAccentWave.setPrefHeight(2);
    brandAccentWave.setMaxHeight(2);

    // Track and wave are stacked at TOP_LEFT, so a translateX of 0 on the wave lines up with the
    // start of the track.
    brandAccentLine = new StackPane(accentTrack, brandAccentWave);
    brandAccentLine.setAlignment(Pos.TOP_LEFT);
    brandAccentLine.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(brandAccentLine, Priority.ALWAYS);
    brandAccentLine.getStyleClass().add("sidebar-brand-accent-line");
    brandAccentLine.setTranslateY(0);
    StackPane.setAlignment(accentTrack, Pos.TOP_LEFT);
    StackPane.setAlignment(brandAccentWave, Pos.TOP_LEFT);

    // ── Brand copy box ─────────────────────────────────────────────────
    brandCopy = new VBox(1, wordmark, brandSubtitle);
    brandCopy.getStyleClass().add("sidebar-brand-copy");
    brandCopy.setMinWidth(Region.USE_PREF_SIZE);

    // ── Header spacer + collapse toggle ───────────────────────────────
    headerSpacer = new Region();
    // The spacer takes the free space in the brand row, pushing the collapse button to the right
    // edge; its 4-pixel min keeps a gap.
    headerSpacer.setMinWidth(4);
    HBox.setHgrow(headerSpacer, Priority.ALWAYS);

    collapseToggleBtn = new Button();
    // collapsed is always false during construction, so the left chevron is chosen here;
    // applyCollapsedState later swaps the icon and sets its size to 12 or 14.
    collapseToggleIcon = FontIcon.of(
        collapsed ? FontAwesomeSolid.CHEVRON_RIGHT : FontAwesomeSolid.CHEVRON_LEFT
    );
    collapseToggleIcon.setIconSize(13);
    collapseToggleIcon.setMouseTransparent(true);
    collapseToggleBtn.setGraphic(collapseToggleIcon);
    collapseToggleBtn.setMinSize(28, 28);
    collapseToggleBtn.setPrefSize(28, 28);
    collapseToggleBtn.setMaxSize(28, 28);
    collapseToggleBtn.getStyleClass().addAll("sidebar-collapse-btn", "icon-btn");
    installSidebarTooltip(collapseToggleBtn,
        () -> collapsed ? "Expand navigation sidebar" : "Collapse sidebar to rail",
        () -> "Ctrl+B");
    collapseToggleBtn.setFocusTraversable(false);
    collapseToggleBtn.setCursor(javafx.scene.Cursor.HAND);
    // Goes through toggleCollapse, so it shares the 250 ms debounce with the badge and the dock.
    collapseToggleBtn.setOnAction(e -> toggleCollapse());

    collapseToggleBtn.setOnMouseEntered(e -> {
      collapseToggleBtn.setScaleX(1.04);
      collapseToggleBtn.setScaleY(1.04);
    });
    collapseToggleBtn.setOnMouseExited(e -> {
      collapseToggleBtn.setScaleX(1.0);
      collapseToggleBtn.setScaleY(1.0);
    });

    // ── Brand row: [badge | copy | spacer | collapse-btn] ─────────────
    // (rail mode keeps only the badge here; the collapse button moves to railToggleRow)
    brandRow = new HBox(8, brandBadge, brandCopy, headerSpacer, collapseToggleBtn);
    // The row is fixed at 40 pixels high, matching the largest badge size, so the header does not
    // jump when the badge switches between 38 and 40.
    brandRow.setAlignment(Pos.CENTER_LEFT);
    brandRow.setMinHeight(40);
    brandRow.setPrefHeight(40);
    brandRow.setMaxHeight(40);
    brandRow.getStyleClass().add("sidebar-brand-row");

    // ── Rail toggle row (collapsed-mode only) ─────────────────────────
    railToggleRow = new HBox();
    // Exists empty and unmanaged until rail mode, when the collapse button is moved into it below
    // the badge.
    railToggleRow.setAlignment(Pos.CENTER);
    railToggleRow.setPadding(new Insets(4, 0, 0, 0));
    railToggleRow.setVisible(false);
    railToggleRow.setManaged(false);

    // ── Accent line wrap ───────────────────────────────────────────────
    HBox accentWrap = new HBox(brandAccentLine);
    accentWrap.setAlignment(Pos.TOP_CENTER);
    accentWrap.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(brandAccentLine, Priority.ALWAYS);
    accentWrap.getStyleClass().add("sidebar-brand-accent-wrap");

    // ── Brand shell ────────────────────────────────────────────────────
    BorderPane brandShell = new BorderPane();
    // The accent line sits in the bottom slot of the brand shell, under the brand row;
    // applyCollapsedState hides the line in rail mode.
    brandShell.setCenter(brandRow);
    brandShell.setBottom(accentWrap);
    BorderPane.setAlignment(brandRow, Pos.CENTER);
    BorderPane.setAlignment(accentWrap, Pos.TOP_CENTER);
    brandShell.getStyleClass().add("sidebar-brand-shell");

    // The rail toggle row comes after the shell, so in rail mode the toggle button is drawn below
    // the badge.
    VBox header = new VBox(3, brandShell, railToggleRow);
    header.setAlignment(Pos.CENTER_LEFT);
    header.getStyleClass().add("sidebar-header");
    return header;
  }

  // ── Brand badge mark (PNG logo + hover) ──────────────────────────────

  private StackPane buildBrandMark() {
    // Returns a badge StackPane holding the logo image with a hover glow, or a filled rounded
    // square when the logo resource is missing or cannot be read. The initial 32-pixel size is
    // replaced with 38 or 40 pixels by applyCollapsedState.
    StackPane badge = new StackPane();
    badge.getStyleClass().add("sidebar-brand-mark");
    badge.setMinSize(32, 32);
    badge.setPrefSize(32, 32);
    badge.setMaxSize(32, 32);
    badge.setAlignment(Pos.CENTER);

    // try-with-resources closes the stream once the Image constructor has read it; any exception
    // falls through to the fallback shape.
    try (var stream = getClass().getResourceAsStream("/icons/app.png")) {
      if (stream != null) {
        // Loads at 128 by 128, keeping the aspect ratio and smoothing, so the scaled view stays
        // sharp at the 38 to 44 pixel fit sizes.
        Image iconImg = new Image(stream, 128, 128, true, true);
        brandIconView = new javafx.scene.image.ImageView(iconImg);
        
        // These 44-pixel fit values last only until applyCollapsedState sets the fit to the badge
        // size.
        brandIconView.setFitWidth(44);
        brandIconView.setFitHeight(44);
        brandIconView.setPreserveRatio(true);
        brandIconView.setSmooth(true);

        // Blue glow behind the icon, intensified on hover
        javafx.scene.effect.DropShadow glow = new javafx.scene.effect.DropShadow();
        glow.setBlurType(javafx.scene.effect.BlurType.GAUSSIAN);
        glow.setColor(javafx.scene.paint.Color.web("rgba(56, 189, 248, 0.40)"));
        glow.setRadius(10.0);
        glow.setSpread(0.12);
        glow.setOffsetY(2.0);
        // One DropShadow instance is shared by both hover handlers, which change its colour,
        // radius and spread in place instead of swapping effects.
        brandIconView.setEffect(glow);

        // Hover also scales the whole badge by 6 percent; the exit handler puts every value back
        // to its starting state.
        badge.setOnMouseEntered(e -> {
          glow.setColor(javafx.scene.paint.Color.web("rgba(56, 189, 248, 0.85)"));
          glow.setRadius(14.0);
          glow.setSpread(0.24);
          badge.setScaleX(1.06);
          badge.setScaleY(1.06);
        });
        badge.setOnMouseExited(e -> {
          glow.setColor(javafx.scene.paint.Color.web("rgba(56, 189, 248, 0.40)"));
          glow.setRadius(10.0);
          glow.setSpread(0.12);
          badge.setScaleX(1.0);
          badge.setScaleY(1.0);
        });

        badge.getChildren().add(brandIconView);
        return badge;
      }
    } catch (Exception ignored) {}

    // The fallback shape is 30 pixels inside the badge, a little smaller than the badge itself.
    Rectangle fallback = new Rectangle(30, 30);
    fallback.setArcWidth(8);
    fallback.setArcHeight(8);
    fallback.setFill(Color.web("#0ea5e9")); // Set to active cyan
    badge.getChildren().add(fallback);
    return badge;
  }

  /**
   * Returns a fade from one opacity to another and back, as auto-reverse with two cycles; the
   * whole fade takes twice the given duration.
   */
  private FadeTransition createBrandPulse(Node node, Duration duration, double from, double to) {
    FadeTransition transition = new FadeTransition(duration, node);
    transition.setFromValue(from);
    transition.setToValue(to);
    transition.setAutoReverse(true);
    transition.setCycleCount(2);
    transition.setInterpolator(Interpolator.EASE_BOTH);
    return transition;
  }

  private SequentialTransition createDelayedBrandPulse(Node node,
                                                       Duration delay,
                                                       Duration duration,
                                                       double from,
                                                       double to) {
    // With no node, only the pause is returned, so anything chaining on this sequence keeps its
    // timing.
    if (node == null) {
      return new SequentialTransition(new PauseTransition(delay));
    }
    return new SequentialTransition(
        new PauseTransition(delay),
        createBrandPulse(node, duration, from, to)
    );
  }

  // ── Brand reset ───────────────────────────────────────────────────────

  private void resetBrandWaveState() {
    // Puts the accent wave back into its hidden, unmanaged, untranslated state and sets the title
    // and subtitle opacity to 1. It is used both at the end of a sweep and in place of one under
    // reduced motion.
    if (brandAccentWave != null) {
      brandAccentWave.setTranslateX(0);
      brandAccentWave.setVisible(false);
      brandAccentWave.setManaged(false);
      brandAccentWave.setOpacity(1.0);
    }
    resetBrandOpacity(brandTitlePrimary);
    resetBrandOpacity(brandTitleSecondary);
    resetBrandOpacity(brandSubtitle);
    brandWaveAnimation = null;
  }

  private void resetBrandOpacity(Node node) {
    if (node == null) { return; }
    node.setOpacity(1.0);
  }

  // ── Quick filter box ──────────────────────────────────────────────────

  private Node buildQuickFilterBox() {
    // The filter row is fixed at 28 pixels high and hidden in rail mode by applyCollapsedState, as
    // there is no room to type in the rail.
    quickFilterBox = new HBox(6);
    quickFilterBox.setAlignment(Pos.CENTER_LEFT);
    quickFilterBox.getStyleClass().add("sidebar-quick-filter-box");
    quickFilterBox.setMinHeight(28);
    quickFilterBox.setPrefHeight(28);
    quickFilterBox.setMaxHeight(28);
    quickFilterBox.setPadding(new Insets(2, 6, 2, 8));

    FontIcon searchIcon = FontIcon.of(Feather.SEARCH, 11);
    searchIcon.setIconColor(Color.web("#64748b"));
    searchIcon.setMouseTransparent(true);

    // Text changes run the filter on every keystroke; there is no separate submit step.
    quickFilterInput = new TextField();
    quickFilterInput.setPromptText("Filter views & resources...");
    quickFilterInput.getStyleClass().add("sidebar-quick-filter-input");
    HBox.setHgrow(quickFilterInput, Priority.ALWAYS);

    FontIcon clearIcon = FontIcon.of(Feather.X, 10);
    quickFilterClearBtn = new Button();
    quickFilterClearBtn.setGraphic(clearIcon);
    quickFilterClearBtn.getStyleClass().add("sidebar-quick-filter-clear-btn");
    // The clear button shows only while the text is non-blank; the text listener keeps it in step.
    quickFilterClearBtn.setVisible(false);
    quickFilterClearBtn.setManaged(false);
    quickFilterClearBtn.setCursor(javafx.scene.Cursor.HAND);
    // clear() already fires the text listener, which filters with an empty string; the explicit
    // call after it runs the same reset.
    quickFilterClearBtn.setOnAction(e -> {
      quickFilterInput.clear();
      applyNavigationFilter("");
    });

    quickFilterInput.textProperty().addListener((obs, oldVal, newVal) -> {
      boolean hasText = newVal != null && !newVal.isBlank();
      quickFilterClearBtn.setVisible(hasText);
      quickFilterClearBtn.setManaged(hasText);
      // The text is trimmed here, and applyNavigationFilter trims and lower-cases it again, so
      // leading or trailing spaces never stop a match.
      applyNavigationFilter(newVal != null ? newVal.trim() : "");
    });

    // Escape resets the filter and is consumed, so it does not reach handlers further up the
    // scene.
    quickFilterInput.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.ESCAPE) {
        quickFilterInput.clear();
        applyNavigationFilter("");
        event.consume();
      }
    });

    quickFilterBox.getChildren().addAll(searchIcon, quickFilterInput, quickFilterClearBtn);
    return quickFilterBox;
  }

  /**
   * Filters the grouped routes and the Home button by a case-insensitive substring. While
   * filtering, an item button shows when its text or route contains the query; a group shows when
   * its label or any item matches, and groups with a matching item are opened without changing
   * expandedRef. An empty or null query shows every button again and restores each group's saved
   * open state. The create-cluster button and section headers are not filtered.
   */
  public void applyNavigationFilter(String query) {
    // Example: "  Net " becomes "net"; Locale.ROOT keeps lower-casing the same whatever the
    // default locale.
    String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
    boolean isFiltering = !q.isEmpty();

    for (GroupViewHolder g : allGroups) {
      // Computed before the child loop; a group whose label matches stays visible even if no item
      // in it matches, but its items are still hidden.
      boolean groupMatches = g.groupLabel().getText().toLowerCase(Locale.ROOT).contains(q);
      boolean anyChildMatches = false;

      for (Node child : g.itemsBox().getChildren()) {
        if (child instanceof Button) {
          Button btn = (Button) child;
          // Item buttons carry their route in user data, set by both navButton and nav.
          String route = (String) btn.getUserData();
          // find holder to get text
          NavButtonHolder holder = null;
          // Linear search for the holder to get the display text, so each filter pass costs
          // buttons times holders.
          for (NavButtonHolder h : allNavButtons) {
            if (h.button() == btn) { holder = h; break; }
          }
          String title = holder != null ? holder.text() : "";
          // With no query every button matches, which is how clearing the filter brings back
          // buttons hidden by an earlier pass.
          boolean match = !isFiltering || title.toLowerCase(Locale.ROOT).contains(q) || 
                          (route != null && route.toLowerCase(Locale.ROOT).contains(q));
          btn.setVisible(match);
          btn.setManaged(match);
          // anyChildMatches counts only while filtering, so clearing the query never opens groups.
          if (match && isFiltering) {
            anyChildMatches = true;
          }
        }
      }

      if (isFiltering) {
        boolean showGroup = groupMatches || anyChildMatches;
        g.container().setVisible(showGroup);
        g.container().setManaged(showGroup);
        // Expand matching groups automatically while filtering
        if (anyChildMatches) {
          // Opening for a match changes only visibility and chevron, never expandedRef, so
          // clearing the filter returns each group to its earlier state.
          g.itemsBox().setVisible(true);
          g.itemsBox().setManaged(true);
          g.chevron().setIconCode(FontAwesomeSolid.CHEVRON_DOWN);
        }
      } else {
        // Clear filter: show everything and restore expanded states
        g.container().setVisible(true);
        g.container().setManaged(true);
        // Restores from the saved flag, so a group opened only because of a filter match closes
        // again.
        boolean wasExp = g.expandedRef()[0];
        g.itemsBox().setVisible(wasExp);
        g.itemsBox().setManaged(wasExp);
        g.chevron().setIconCode(wasExp ? FontAwesomeSolid.CHEVRON_DOWN : FontAwesomeSolid.CHEVRON_RIGHT);
      }
    }

    // Handle Home dashboard
    if (homeButton != null) {
      // The containment test is reversed: the query must be a substring of "home" or "overview",
      // so "ho" or "view" keeps Home visible but "homes" hides it.
      boolean homeMatch = !isFiltering || "home".contains(q) || "overview".contains(q);
      homeButton.setVisible(homeMatch);
      homeButton.setManaged(homeMatch);
    }
  }

  // ── Home entry ───────────────────────────────────────────────────────

  private Node buildHomeEntry() {
    // The Home button is made by navButton, so it sits in routeButtons under "Home" and in
    // allNavButtons like any other route.
    homeButton = navButton("Home", Feather.HOME, "Home");
    homeButton.getStyleClass().addAll("nav-home-btn", "nav-dashboard-btn");
    // Selecting and navigating happen in both modes; in rail mode the flyout of home and workspace
    // shortcuts also opens.
    homeButton.setOnAction(e -> {
      selectButton(homeButton);
      onNavigate.accept("Home");
      if (collapsed) {
        showHomeFlyout(homeButton);
      }
    });
    VBox box = new VBox(homeButton);
    box.setAlignment(Pos.TOP_CENTER);
    box.getStyleClass().add("sidebar-home-entry");
    return box;
  }

  private void showHomeFlyout(Button anchor) {
    // The home flyout offers four fixed shortcuts; its badge shows their count, "4".
    List<ShellNavigation.NavItem> homeItems = List.of(
        new ShellNavigation.NavItem("Home Dashboard", Feather.HOME, "Home", ShellNavigation.Workspace.PLATFORM),
        new ShellNavigation.NavItem("Topology", FontAwesomeSolid.PROJECT_DIAGRAM, "Topology", ShellNavigation.Workspace.KUBERNETES),
        new ShellNavigation.NavItem("Clusters", FontAwesomeSolid.GLOBE, "Clusters", ShellNavigation.Workspace.KUBERNETES),
        new ShellNavigation.NavItem("Docker Containers", FontAwesomeSolid.BOXES, "DockerContainers", ShellNavigation.Workspace.CONTAINERS)
    );
    showNavigationFlyout("Home & Workspaces", Feather.HOME, String.valueOf(homeItems.size()), homeItems, anchor);
  }

  // ── Sections ────────────────────────────────────────────────────────

  private Node buildSections() {
    VBox container = new VBox(8);
    container.getStyleClass().add("sidebar-sections-container");

    // One section container per ShellNavigation section, in the order sections() returns them.
    for (ShellNavigation.NavSection spec : ShellNavigation.sections()) {
      VBox sectionBox = buildSectionBox(spec);
      container.getChildren().add(sectionBox);
    }
    return container;
  }

  /**
   * Builds a section: a header row of icon, upper-cased title, spacer and workspace tag, followed
   * by one view per group. A click on the header opens or closes all its groups together, and this
   * can leave several groups open at once, unlike a header-button click. The section whose title
   * is "Kubernetes" is remembered for setKubernetesAvailable.
   */
  private VBox buildSectionBox(ShellNavigation.NavSection spec) {
    VBox sectionBox = new VBox(3);
    sectionBox.getStyleClass().add("sidebar-section-container");

    FontIcon sectionIcon = FontIcon.of(spec.icon());
    sectionIcon.getStyleClass().add("sidebar-section-icon");
    sectionIcon.setMouseTransparent(true);

    // toUpperCase with no locale uses the default locale; the raw title is kept in the holder and
    // used for the Kubernetes match.
    Label sectionTitle = new Label(spec.title().toUpperCase());
    sectionTitle.getStyleClass().add("sidebar-section-title");
    sectionTitle.setMouseTransparent(true);

    Region sectionSpacer = new Region();
    sectionSpacer.setMouseTransparent(true);
    HBox.setHgrow(sectionSpacer, Priority.ALWAYS);

    // The tag text comes from the section's workspace through sectionTag, for example "Docker" for
    // CONTAINERS.
    Label sectionTag = new Label(sectionTag(spec));
    sectionTag.getStyleClass().addAll("sidebar-section-tag", "sidebar-meta-tag");
    sectionTag.setMouseTransparent(true);

    HBox sectionHeaderRow = new HBox(8, sectionIcon, sectionTitle, sectionSpacer, sectionTag);
    sectionHeaderRow.setAlignment(Pos.CENTER_LEFT);
    sectionHeaderRow.getStyleClass().add("sidebar-section-header-row");
    sectionHeaderRow.setPadding(new Insets(6, 4, 3, 4));
    sectionHeaderRow.setCursor(javafx.scene.Cursor.HAND);
    installSidebarTooltip(sectionHeaderRow, spec.title(), "Click to toggle all");
    sectionHeaderRow.setOnMouseClicked(e -> {
      // Find if any groups in this section are expanded
      boolean anyExpanded = false;
      // Groups are looked up by their first item's route because routeToGroup is keyed by item
      // routes; empty groups get an empty route and are never found.
      for (ShellNavigation.NavGroup grp : spec.groups()) {
        String route = grp.items().isEmpty() ? "" : grp.items().get(0).route();
        GroupViewHolder gHolder = routeToGroup.get(route);
        if (gHolder != null && gHolder.expandedRef()[0]) {
          anyExpanded = true;
          break;
        }
      }
      // Toggle target state: if any expanded, collapse all. If none expanded, expand all.
      boolean targetState = !anyExpanded;
      for (ShellNavigation.NavGroup grp : spec.groups()) {
        String route = grp.items().isEmpty() ? "" : grp.items().get(0).route();
        GroupViewHolder gHolder = routeToGroup.get(route);
        if (gHolder != null) {
          setGroupExpanded(gHolder, targetState);
        }
      }
    });

    SectionViewHolder sectionHolder = new SectionViewHolder(
        sectionBox, sectionHeaderRow, sectionIcon, sectionTitle, sectionSpacer, sectionTag, spec.title()
    );
    allSections.add(sectionHolder);

    // An exact, case-sensitive title match decides which section setKubernetesAvailable hides.
    if ("Kubernetes".equals(spec.title())) {
      this.kubernetesSection = sectionHolder;
    }

    sectionBox.getChildren().add(sectionHeaderRow);

    // buildGroupView fills allGroups and routeToGroup, so the header handler above can resolve the
    // groups only once this loop has run.
    for (ShellNavigation.NavGroup group : spec.groups()) {
      VBox groupBox = buildGroupView(group);
      sectionBox.getChildren().add(groupBox);
    }
    return sectionBox;
  }

  /**
   * Builds one collapsible group: a header button showing chevron, icon plate, label and item
   * count, above a box of item buttons that starts hidden. The one-element array expandedRef is
   * the group's mutable open flag, shared by the record and the click handler because record
   * fields cannot be reassigned. In the expanded view, opening a group closes every other open
   * group; in rail mode a click opens a flyout instead.
   */
  private VBox buildGroupView(ShellNavigation.NavGroup group) {
    VBox container = new VBox(2);
    container.getStyleClass().add("sidebar-group-container");

    boolean[] expandedRef = {false};
    FontIcon chevron = new FontIcon("fas-chevron-right");
    chevron.getStyleClass().add("sidebar-group-chevron");

    // Category icon next to the label
    FontIcon groupIcon = FontIcon.of(group.icon());
    groupIcon.getStyleClass().add("sidebar-group-icon");
    StackPane groupIconPlate = new StackPane(groupIcon);
    groupIconPlate.getStyleClass().add("sidebar-group-icon-plate");
    groupIconPlate.setMinSize(26, 26);
    groupIconPlate.setPrefSize(26, 26);
    groupIconPlate.setMaxSize(26, 26);
    groupIconPlate.setAlignment(Pos.CENTER);

    Label groupLabel = new Label(group.label());
    groupLabel.getStyleClass().add("sidebar-group-label");

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    // The count badge is fixed at build time from the spec's item count and does not change when
    // filtering hides items.
    Label countBadge = new Label(String.valueOf(group.items().size()));
    countBadge.getStyleClass().add("sidebar-group-count");

    HBox headerInner = new HBox(7, chevron, groupIconPlate, groupLabel, spacer, countBadge);
    headerInner.setAlignment(Pos.CENTER_LEFT);
    // The graphic is mouse-transparent so presses reach the Button and fire its action, not the
    // inner HBox.
    headerInner.setMouseTransparent(true);

    Button headerBtn = new Button();
    headerBtn.setGraphic(headerInner);
    headerBtn.setMaxWidth(Double.MAX_VALUE);
    headerBtn.getStyleClass().addAll("sidebar-group-btn", "clean-btn");
    headerBtn.setFocusTraversable(false);
    headerBtn.setCursor(javafx.scene.Cursor.HAND);
    // The tooltip text here is fixed, although in rail mode a click opens a flyout.
    installSidebarTooltip(headerBtn, group.label(), "Click to toggle services");

    VBox itemsBox = new VBox(2);
    itemsBox.getStyleClass().addAll("sidebar-group-items", "sidebar-group-tree-guide");
    itemsBox.setPadding(new Insets(2, 0, 4, 12));
    // Groups start closed; select() or a header click opens them.
    itemsBox.setVisible(false);
    itemsBox.setManaged(false);

    // Each item goes through nav() and so through navButton, which registers it in routeButtons
    // and allNavButtons.
    for (ShellNavigation.NavItem item : group.items()) {
      Button itemBtn = nav(item);
      itemsBox.getChildren().add(itemBtn);
    }

    // The first item's route is stored as dashboardRoute, or an empty string for a group with no
    // items.
    String defaultRoute = group.items().isEmpty() ? "" : group.items().get(0).route();
    GroupViewHolder holder = new GroupViewHolder(container, headerBtn, headerInner, chevron,
        groupIconPlate, groupIcon,
        groupLabel, countBadge, spacer, itemsBox, defaultRoute, expandedRef);
    allGroups.add(holder);

    headerBtn.setOnAction(e -> {
      // In rail mode the header opens the flyout and leaves expandedRef as it is.
      if (collapsed) {
        showGroupFlyout(group, headerBtn);
        return;
      }
      // Toggle state directly (avoiding recursive invocation loops)
      boolean nextExpanded = !expandedRef[0];
      // setGroupExpanded is called directly, not the header's own action, so the toggle cannot
      // recurse.
      setGroupExpanded(holder, nextExpanded);

      // Collapse others if we just expanded this one
      if (nextExpanded) {
        // Accordion rule: this covers all groups in every section, including the studio tools
        // group, not only those in this section.
        for (GroupViewHolder other : allGroups) {
          if (other != holder && other.expandedRef()[0]) {
            setGroupExpanded(other, false);
          }
        }
      }
    });

    container.getChildren().addAll(headerBtn, itemsBox);
    // Filled after the holder exists; a route shared with an earlier group makes the map point to
    // this later group.
    for (ShellNavigation.NavItem item : group.items()) {
      routeToGroup.put(item.route(), holder);
    }
    return container;
  }

// ────────────────────────────────────────────────────────────────────────

  private long lastFlyoutCloseTime = 0;
  /**
   * Anchor and time of the last flyout hide, used by showNavigationFlyout to tell a click that
   * closed a flyout from one that should open it.
   */
  private Button lastClosedAnchor = null;

  /**
   * Public hook for closing any open rail flyout; exceptions from hide are ignored and the
   * references are cleared either way.
   */
  public void hideActiveFlyout() {
    if (activeFlyout != null) {
      try {
        if (activeFlyout.isShowing()) {
          activeFlyout.hide();
        }
      } catch (Exception ignored) {}
      activeFlyout = null;
      activeFlyoutAnchor = null;
    }
  }

  /**
   * Returns "Home" for the Home button, the string user data of any other selected button, or an
   * empty string with nothing selected.
   */
  public String getSelectedRoute() {
    if (selectedButton == homeButton) {
      return "Home";
    }
    if (selectedButton != null && selectedButton.getUserData() instanceof String route) {
      return route;
    }
    return "";
  }

  /**
   * Group flyout: the title is the group's label and the badge its item count.
   */
  private void showGroupFlyout(ShellNavigation.NavGroup group, Button anchor) {
    showNavigationFlyout(group.label(), group.icon(), String.valueOf(group.items().size()), group.items(), anchor);
  }

  /**
   * Shows a Popup card beside the rail listing the given items, with the current route marked
   * active. Clicking the same anchor again closes it: autoHide hides the popup on the press and
   * records the anchor, and the button's action then arrives within 300 ms and returns. The card
   * is placed by estimate first and then nudged after showing, so that its left edge sits on the
   * rail's right edge.
   */
  private void showNavigationFlyout(String title, Ikon icon, String subtitle, List<ShellNavigation.NavItem> items, Button anchor) {
    long now = System.currentTimeMillis();
    // The mark is cleared when it is used, so a third click on the same anchor opens the flyout
    // again.
    if (lastClosedAnchor == anchor && now - lastFlyoutCloseTime < 300) {
      lastClosedAnchor = null;
      return;
    }

    // Covers a flyout still showing when autoHide did not run: the same anchor closes it, a
    // different anchor replaces it.
    if (activeFlyout != null && activeFlyout.isShowing()) {
      boolean wasSameAnchor = (activeFlyoutAnchor == anchor);
      try {
        activeFlyout.hide();
      } catch (Exception ignored) {}
      activeFlyout = null;
      activeFlyoutAnchor = null;
      if (wasSameAnchor) {
        return;
      }
    }

    // Hide any active sidebar tooltip to avoid overlap when flyout opens
    if (activeSidebarTooltip != null) {
      // The hover tooltip would overlap the new card, so it is hidden and its ownership dropped.
      activeSidebarTooltip.hide();
      activeSidebarTooltip = null;
      activeSidebarNode = null;
    }

    Popup flyout = new Popup();
    // Autohide closes the card on outside clicks, and setConsumeAutoHidingEvents(false) lets that
    // click still reach what it landed on, such as another rail button.
    flyout.setAutoHide(true);
    flyout.setHideOnEscape(true);
    flyout.setConsumeAutoHidingEvents(false);
    activeFlyout = flyout;
    activeFlyoutAnchor = anchor;

    // The hiding handler records the anchor and the time before the hidden handler clears
    // activeFlyoutAnchor; this order makes the 300 ms check above work.
    flyout.setOnHiding(e -> {
      lastFlyoutCloseTime = System.currentTimeMillis();
      lastClosedAnchor = activeFlyoutAnchor;
    });
    // Clears the fields only if they still refer to this popup, so a newer flyout opened meanwhile
    // is not forgotten.
    flyout.setOnHidden(e -> {
      if (activeFlyout == flyout) {
        activeFlyout = null;
        activeFlyoutAnchor = null;
      }
    });

    // 1. Chevron indicator
    FontIcon chevron = FontIcon.of(Feather.CHEVRON_DOWN, 10, Color.web("#38bdf8"));
    chevron.getStyleClass().add("sidebar-group-chevron");
    chevron.setMouseTransparent(true);

    // 2. Custom icon + plate
    FontIcon headerIcon = FontIcon.of(icon, 13, Color.web("#38bdf8"));
    headerIcon.getStyleClass().add("sidebar-group-icon");
    headerIcon.setMouseTransparent(true);
    StackPane headerIconPlate = new StackPane(headerIcon);
    headerIconPlate.getStyleClass().add("sidebar-group-icon-plate");
    headerIconPlate.setMinSize(26, 26);
    headerIconPlate.setPrefSize(26, 26);
    headerIconPlate.setMaxSize(26, 26);
    headerIconPlate.setAlignment(Pos.CENTER);
    headerIconPlate.setStyle(
        "-fx-background-color: linear-gradient(to bottom, #0e1a2b, #07101c); " +
        "-fx-border-color: rgba(56, 189, 248, 0.25); " +
        "-fx-border-width: 1px; " +
        "-fx-border-radius: 6px; " +
        "-fx-background-radius: 6px;"
    );
    headerIconPlate.setMouseTransparent(true);

    // 3. Group label
    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("sidebar-group-label");
    titleLabel.setStyle("-fx-text-fill: #f8fafc; -fx-font-size: 12px; -fx-font-weight: 700;");
    titleLabel.setMouseTransparent(true);

    // 4. Spacer
    Region headSpacer = new Region();
    HBox.setHgrow(headSpacer, Priority.ALWAYS);
    headSpacer.setMouseTransparent(true);

    // 5. Count badge
    Label badgeLabel = new Label(subtitle);
    badgeLabel.getStyleClass().add("sidebar-group-count");
    badgeLabel.setStyle(
        "-fx-background-color: rgba(56, 189, 248, 0.14); " +
        "-fx-text-fill: #38bdf8; " +
        "-fx-border-color: rgba(56, 189, 248, 0.30); " +
        "-fx-border-radius: 999; " +
        "-fx-background-radius: 999; " +
        "-fx-padding: 1px 7px; " +
        "-fx-font-size: 9.5px; " +
        "-fx-font-weight: 700;"
    );
    badgeLabel.setMinWidth(Region.USE_PREF_SIZE);
    badgeLabel.setMouseTransparent(true);

    HBox headerBox = new HBox(8, chevron, headerIconPlate, titleLabel, headSpacer, badgeLabel);
    headerBox.setAlignment(Pos.CENTER_LEFT);
    headerBox.getStyleClass().add("sidebar-flyout-header-box");
    headerBox.setStyle(
        "-fx-background-color: rgba(56, 189, 248, 0.06); " +
        "-fx-border-color: rgba(56, 189, 248, 0.16); " +
        "-fx-border-width: 1px; " +
        "-fx-border-radius: 8px; " +
        "-fx-background-radius: 8px; " +
        "-fx-padding: 6px 10px;"
    );
    headerBox.setMaxWidth(Double.MAX_VALUE);

    Region dividerLine = new Region();
    dividerLine.getStyleClass().add("sidebar-flyout-divider");
    dividerLine.setMinHeight(1);
    dividerLine.setPrefHeight(1);
    dividerLine.setMaxHeight(1);
    dividerLine.setStyle(
        "-fx-background-color: linear-gradient(to right, rgba(56, 189, 248, 0.35) 0%, rgba(56, 189, 248, 0.08) 80%, transparent 100%); " +
        "-fx-min-height: 1px; " +
        "-fx-pref-height: 1px; " +
        "-fx-max-height: 1px;"
    );

    VBox itemsBox = new VBox(2);
    itemsBox.getStyleClass().add("sidebar-flyout-items-box");

    // Active state is read once when the card opens; the rows do not update if the route changes
    // while it is open.
    String currentActiveRoute = getSelectedRoute();
    for (ShellNavigation.NavItem item : items) {
      // Compared with equals, so a null route would throw here; routes come from ShellNavigation
      // or the fixed Home list.
      boolean isItemActive = item.route().equals(currentActiveRoute);

      // ── Active state indicators ──────────────────────────────────────────
      Region activePip = new Region();
      activePip.getStyleClass().add("nav-active-pip");
      activePip.setMinSize(3, 14);
      activePip.setPrefSize(3, 14);
      activePip.setMaxSize(3, 14);
      // The pip is always in the row, transparent unless active, so active and inactive rows line
      // up.
      activePip.setOpacity(isItemActive ? 1.0 : 0.0);
      activePip.setStyle(
          "-fx-background-color: #38bdf8; " +
          "-fx-background-radius: 999; " +
          "-fx-effect: dropshadow(gaussian, rgba(56, 189, 248, 0.75), 4, 0.35, 0, 0);"
      );
      activePip.setMouseTransparent(true);

      // ── Icon & Plate ─────────────────────────────────────────────────────
      FontIcon itemIcon = FontIcon.of(item.icon(), 13, isItemActive ? Color.web("#38bdf8") : Color.web("#7dd3fc"));
      itemIcon.getStyleClass().add("nav-vector-icon");
      itemIcon.setMouseTransparent(true);

      StackPane itemIconPlate = new StackPane(itemIcon);
      itemIconPlate.getStyleClass().add("nav-icon-plate");
      itemIconPlate.setMinSize(26, 26);
      itemIconPlate.setPrefSize(26, 26);
      itemIconPlate.setMaxSize(26, 26);
      itemIconPlate.setAlignment(Pos.CENTER);
      if (isItemActive) {
        itemIconPlate.setStyle(
            "-fx-background-color: rgba(56, 189, 248, 0.16); " +
            "-fx-border-color: rgba(56, 189, 248, 0.35); " +
            "-fx-border-width: 1px; " +
            "-fx-border-radius: 6px; " +
            "-fx-background-radius: 6px;"
        );
      } else {
        itemIconPlate.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #0c1726, #060e18); " +
            "-fx-border-color: rgba(56, 189, 248, 0.20); " +
            "-fx-border-width: 1px; " +
            "-fx-border-radius: 6px; " +
            "-fx-background-radius: 6px;"
        );
      }
      itemIconPlate.setMouseTransparent(true);

      // ── Label ───────────────────────────────────────────────────────────
      Label itemLabel = new Label(item.text());
      itemLabel.getStyleClass().add("nav-text");
      if (isItemActive) {
        itemLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-font-weight: 700;");
      } else {
        itemLabel.setStyle("-fx-text-fill: #cbd5e1; -fx-font-size: 12px; -fx-font-weight: 500;");
      }
      itemLabel.setMouseTransparent(true);

      Region itemSpacer = new Region();
      HBox.setHgrow(itemSpacer, Priority.ALWAYS);
      itemSpacer.setMouseTransparent(true);

      // ── Trailing indicator ───────────────────────────────────────────────
      Node trailingNode;
      // The active row gets an "Active" tag; other rows get an empty Region so that every row has
      // five children.
      if (isItemActive) {
        Label activeLabel = new Label("Active");
        activeLabel.getStyleClass().addAll("sidebar-meta-tag", "sidebar-flyout-active-tag");
        activeLabel.setStyle(
            "-fx-background-color: rgba(56, 189, 248, 0.16); " +
            "-fx-text-fill: #38bdf8; " +
            "-fx-border-color: rgba(56, 189, 248, 0.35); " +
            "-fx-border-radius: 999; " +
            "-fx-background-radius: 999; " +
            "-fx-padding: 1px 6px; " +
            "-fx-font-size: 8.5px; " +
            "-fx-font-weight: 700;"
        );
        activeLabel.setMinWidth(Region.USE_PREF_SIZE);
        activeLabel.setMouseTransparent(true);
        trailingNode = activeLabel;
      } else {
        Region emptySpacer = new Region();
        emptySpacer.setMouseTransparent(true);
        trailingNode = emptySpacer;
      }

      HBox rowBox = new HBox(8, activePip, itemIconPlate, itemLabel, itemSpacer, trailingNode);
      rowBox.setAlignment(Pos.CENTER_LEFT);
      rowBox.getStyleClass().addAll("nav-btn", "sidebar-flyout-row");
      if (isItemActive) {
        rowBox.getStyleClass().add("selected");
        rowBox.setStyle(
            "-fx-background-color: rgba(56, 189, 248, 0.12); " +
            "-fx-border-color: rgba(56, 189, 248, 0.28); " +
            "-fx-border-width: 1px; " +
            "-fx-border-radius: 7px; " +
            "-fx-background-radius: 7px; " +
            "-fx-padding: 5px 8px 5px 6px;"
        );
      } else {
        rowBox.setStyle(
            "-fx-background-color: transparent; " +
            "-fx-border-color: transparent; " +
            "-fx-border-width: 1px; " +
            "-fx-border-radius: 7px; " +
            "-fx-background-radius: 7px; " +
            "-fx-padding: 5px 8px 5px 6px;"
        );
      }
      rowBox.setMaxWidth(Double.MAX_VALUE);
      rowBox.setMinHeight(34);
      rowBox.setPrefHeight(34);
      rowBox.setMaxHeight(34);
      rowBox.setCursor(javafx.scene.Cursor.HAND);

      // Hover styling is attached only to inactive rows, so hovering the active row keeps its
      // selected look.
      if (!isItemActive) {
        rowBox.setOnMouseEntered(ev -> {
          rowBox.setStyle(
              "-fx-background-color: rgba(255, 255, 255, 0.07); " +
              "-fx-border-color: rgba(56, 189, 248, 0.20); " +
              "-fx-border-width: 1px; " +
              "-fx-border-radius: 7px; " +
              "-fx-background-radius: 7px; " +
              "-fx-padding: 5px 8px 5px 6px;"
          );
          itemLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-font-weight: 600;");
          itemIconPlate.setStyle(
              "-fx-background-color: linear-gradient(to bottom, #13273f, #091728); " +
              "-fx-border-color: #38bdf8; " +
              "-fx-border-width: 1px; " +
              "-fx-border-radius: 6px; " +
              "-fx-background-radius: 6px;"
          );
          itemIcon.setIconColor(Color.WHITE);
        });
        rowBox.setOnMouseExited(ev -> {
          rowBox.setStyle(
              "-fx-background-color: transparent; " +
              "-fx-border-color: transparent; " +
              "-fx-border-width: 1px; " +
              "-fx-border-radius: 7px; " +
              "-fx-background-radius: 7px; " +
              "-fx-padding: 5px 8px 5px 6px;"
          );
          itemLabel.setStyle("-fx-text-fill: #cbd5e1; -fx-font-size: 12px; -fx-font-weight: 500;");
          itemIconPlate.setStyle(
              "-fx-background-color: linear-gradient(to bottom, #0c1726, #060e18); " +
              "-fx-border-color: rgba(56, 189, 248, 0.20); " +
              "-fx-border-width: 1px; " +
              "-fx-border-radius: 6px; " +
              "-fx-background-radius: 6px;"
          );
          itemIcon.setIconColor(Color.web("#7dd3fc"));
        });
      }

      // Flyout rows have no button of their own: the route's button in the sidebar is selected, or
      // Home for "Home", then onNavigate is notified and the flyout closed.
      Runnable action = () -> {
        Button btn = routeButtons.get(item.route());
        if (btn != null) {
          selectButton(btn);
        } else if ("Home".equals(item.route()) && homeButton != null) {
          selectButton(homeButton);
        }
        // Navigation is reported even if no sidebar button matches the route, so flyout-only
        // routes still reach the listener.
        onNavigate.accept(item.route());
        try {
          flyout.hide();
        } catch (Exception ignored) {}
      };

      rowBox.setOnMouseClicked(ev -> action.run());
      itemsBox.getChildren().add(rowBox);
    }

    // The card has square left corners and rounded right corners, so it reads as an extension of
    // the rail edge.
    VBox flyoutCard = new VBox(6, headerBox, dividerLine, itemsBox);
    flyoutCard.getStyleClass().addAll("sidebar-flyout-card", "dark", "dark-theme");
    flyoutCard.setStyle(
        "-fx-background-color: linear-gradient(to bottom, #070d18 0%, #060b14 60%, #040810 100%);\n" +
        "-fx-background-radius: 0 10px 10px 0;\n" +
        "-fx-border-color: rgba(56, 189, 248, 0.32);\n" +
        "-fx-border-width: 1px;\n" +
        "-fx-border-radius: 0 10px 10px 0;\n" +
        "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.85), 18, 0.35, 8, 4);\n" +
        "-fx-padding: 8px;\n"
    );
    flyoutCard.setMinWidth(250);
    flyoutCard.setPrefWidth(260);

    // A Popup has its own scene, so the anchor scene's style sheets are copied to the card here
    // and to the popup scene once shown, letting the style classes resolve.
    javafx.scene.Scene anchorScene = anchor.getScene();
    if (anchorScene != null) {
      flyoutCard.getStylesheets().setAll(anchorScene.getStylesheets());
    }

    flyout.getContent().setAll(flyoutCard);

    // Without screen bounds for the anchor or a window for its scene the flyout is not shown,
    // though it stays recorded as activeFlyout.
    javafx.geometry.Bounds rootBounds = root.localToScreen(root.getBoundsInLocal());
    javafx.geometry.Bounds anchorBounds = anchor.localToScreen(anchor.getBoundsInLocal());
    if (anchorBounds != null && anchorScene != null && anchorScene.getWindow() != null) {
      // The root's right edge is used only when its width is between 0 and 100, which holds in
      // rail mode at 64; otherwise the anchor's right edge plus 13 is used.
      double railRight = (rootBounds != null && rootBounds.getWidth() > 0 && rootBounds.getWidth() <= 100)
          ? rootBounds.getMaxX()
          : anchorBounds.getMaxX() + 13;

      // One pixel left of the rail edge so the card's border overlaps the rail border; 4 pixels
      // above the anchor so the header lines up with it.
      double targetX = railRight - 1;
      double targetY = anchorBounds.getMinY() - 4;

      // Only the primary screen's visual bounds are checked, even if the window is on another
      // screen.
      javafx.stage.Screen screen = javafx.stage.Screen.getPrimary();
      if (screen != null) {
        javafx.geometry.Rectangle2D visualBounds = screen.getVisualBounds();
        // Estimated height is a 50-pixel header plus 38 pixels per row; for the four home items
        // that is 50 + 4 × 38 = 202.
        double estimatedHeight = 50 + (items.size() * 38);
        // If the estimate would run past the bottom, the card moves up to end 8 pixels above it,
        // never above 8 pixels from the top; the next check enforces the top margin in every case.
        if (targetY + estimatedHeight > visualBounds.getMaxY()) {
          targetY = Math.max(visualBounds.getMinY() + 8, visualBounds.getMaxY() - estimatedHeight - 8);
        }
        if (targetY < visualBounds.getMinY() + 8) {
          targetY = visualBounds.getMinY() + 8;
        }
      }

      final double finalTargetX = targetX;
      final double finalTargetY = targetY;

      // The real position is known only after showing, so correction is done in the shown handler.
      flyout.setOnShown(e -> {
        try {
          if (flyout.getScene() != null) {
            // A transparent scene fill keeps the card's rounded corners and drop shadow from
            // showing a solid rectangle behind them.
            flyout.getScene().setFill(javafx.scene.paint.Color.TRANSPARENT);
            if (anchorScene != null) {
              for (String sheet : anchorScene.getStylesheets()) {
                if (!flyout.getScene().getStylesheets().contains(sheet)) {
                  flyout.getScene().getStylesheets().add(sheet);
                }
              }
            }
          }

          // Deferred once more so that the card has been laid out before its screen position is
          // measured.
          javafx.application.Platform.runLater(() -> {
            try {
              javafx.geometry.Point2D cardPos = flyoutCard.localToScreen(0, 0);
              if (cardPos != null) {
                // Example: shown at x = targetX - 10 with no offset, the card starts at targetX -
                // 10, so deltaX is -10 and the popup moves 10 pixels right.
                double deltaX = cardPos.getX() - finalTargetX;
                double deltaY = cardPos.getY() - finalTargetY;

                // Gaps under half a pixel are ignored, so there is no pointless move and no
                // jitter.
                if (Math.abs(deltaX) > 0.5) {
                  flyout.setX(flyout.getX() - deltaX);
                }
                if (Math.abs(deltaY) > 0.5) {
                  flyout.setY(flyout.getY() - deltaY);
                }
              }
            } catch (Exception ignored) {}
          });
        } catch (Exception ignored) {}
      });

      // The show position starts 10 pixels left of the target; the shown handler then moves the
      // card by however far it actually landed from the target.
      double x = targetX - 10;
      double y = targetY;
      try {
        flyout.show(anchorScene.getWindow(), x, y);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Wraps navButton and sets the route as user data again, which navButton has already done.
   */
  private Button nav(ShellNavigation.NavItem item) {
    Button b = navButton(item.text(), item.icon(), item.route());
    b.setUserData(item.route());
    return b;
  }

  // ── navButton ────────────────────────────────────────────────────────

  private Button navButton(String text, org.kordamp.ikonli.Ikon icon, String route) {
    // ── Active left pip ──────────────────────────────────────────────
    Region activePip = new Region();
    // Each nav button is built as pip, icon plate with the rail notification dot, label, spacer
    // and badge in one mouse-transparent HBox used as the button graphic. The button is registered
    // in routeButtons and allNavButtons, so it takes part in selection, badges, filtering and rail
    // layout. Routes ending in "Dashboard" get an extra style class and the tooltip tag
    // "Dashboard"; all others get "Service".
    activePip.getStyleClass().add("nav-active-pip");
    activePip.setMinSize(3, 14);
    activePip.setPrefSize(3, 14);
    activePip.setMaxSize(3, 14);
    activePip.setOpacity(0.0);
    activePip.setManaged(true);
    activePip.setVisible(true);

    // ── Icon ─────────────────────────────────────────────────────────
    FontIcon fi = FontIcon.of(icon);
    fi.getStyleClass().add("nav-vector-icon");

    // ── Rail notification pip (top-right of icon plate) ───────────────
    Region railPip = new Region();
    railPip.getStyleClass().add("nav-rail-pip");
    railPip.setMinSize(6, 6);
    railPip.setPrefSize(6, 6);
    railPip.setMaxSize(6, 6);
    railPip.setVisible(false);
    railPip.setManaged(false);
    railPip.setMouseTransparent(true);
    // The rail dot sits in the icon plate's top-right corner so that it stays visible when the
    // rail shows only the plate.
    javafx.scene.layout.StackPane.setAlignment(railPip, javafx.geometry.Pos.TOP_RIGHT);

    StackPane iconPlate = new StackPane(fi, railPip);
    iconPlate.getStyleClass().add("nav-icon-plate");
    iconPlate.setMinSize(26, 26);
    iconPlate.setPrefSize(26, 26);
    iconPlate.setMaxSize(26, 26);
    iconPlate.setAlignment(Pos.CENTER);

    // ── Label ─────────────────────────────────────────────────────────
    Label label = new Label(text);
    label.getStyleClass().add("nav-text");

    // ── Spacer ────────────────────────────────────────────────────────
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    // ── Badge ─────────────────────────────────────────────────────────
    Label badge = new Label();
    badge.getStyleClass().add("sidebar-nav-badge");
    // Badges start hidden and empty; setNavBadge gives them text, and applyCollapsedState shows
    // them only when text is present.
    badge.setManaged(false);
    badge.setVisible(false);

    // ── Inner HBox: [pip | icon | label | spacer | badge] ──────────────
    HBox inner = new HBox(6, activePip, iconPlate, label, spacer, badge);
    inner.setAlignment(Pos.CENTER_LEFT);
    inner.setMouseTransparent(true);

    // ── Button ───────────────────────────────────────────────────────
    Button btn = new Button();
    btn.setGraphic(inner);
    btn.setMaxWidth(Double.MAX_VALUE);
    btn.getStyleClass().add("nav-btn");
    if (route.endsWith("Dashboard")) {
      btn.getStyleClass().add("nav-dashboard-btn");
    }
    btn.setUserData(route);
    btn.setFocusTraversable(false);
    btn.setCursor(javafx.scene.Cursor.HAND);
    installSidebarTooltip(btn, text, route.endsWith("Dashboard") ? "Dashboard" : "Service");
    // A click both highlights and navigates; select() from outside only highlights.
    btn.setOnAction(e -> {
      selectButton(btn);
      onNavigate.accept(route);
    });

    // A later button with the same route replaces this one in the map but stays in allNavButtons.
    routeButtons.put(route, btn);
    allNavButtons.add(new NavButtonHolder(btn, inner, iconPlate, fi, label, badge, activePip, spacer, text, route, railPip));
    return btn;
  }

  /**
   * Sets the count on the badge of the first button whose route matches and styles it as an alert
   * or neutral. Can be called from any thread since the update runs through Platform.runLater. A
   * count of zero or less clears the text, which applyCollapsedState then reads as no badge. Which
   * of text badge and rail dot shows depends on collapsed at the time of the update.
   */
  public void setNavBadge(String route, int count, boolean isAlert) {
    javafx.application.Platform.runLater(() -> {
      for (NavButtonHolder h : allNavButtons) {
        if (!h.route().equals(route)) {
          continue;
        }
        if (count <= 0) {
          h.badge().setText("");
          h.badge().setVisible(false);
          h.badge().setManaged(false);
          h.railPip().setVisible(false);
          h.railPip().setManaged(false);
        } else {
          String countStr = String.valueOf(count);
          h.badge().setText(countStr);
          // Both variant classes are removed before one is added, so changing between alert and
          // neutral never leaves both on the badge.
          h.badge().getStyleClass().removeAll("sidebar-nav-badge-alert", "sidebar-nav-badge-neutral");
          
          String dotStyle;
          if (isAlert) {
            h.badge().getStyleClass().add("sidebar-nav-badge-alert");
            dotStyle = "-fx-background-color: #ef4444; -fx-background-radius: 999; " +
                "-fx-effect: dropshadow(gaussian, rgba(239, 68, 68, 0.8), 6, 0.4, 0, 0);";
          } else {
            h.badge().getStyleClass().add("sidebar-nav-badge-neutral");
            dotStyle = "-fx-background-color: #38bdf8; -fx-background-radius: 999; " +
                "-fx-effect: dropshadow(gaussian, rgba(56, 189, 248, 0.8), 6, 0.4, 0, 0);";
          }
          
          // Update horizontal text badge
          h.badge().setVisible(!collapsed);
          h.badge().setManaged(!collapsed);
          
          // Update dot indicator for rail mode
          h.railPip().setStyle(dotStyle);
          h.railPip().setVisible(collapsed);
          h.railPip().setManaged(collapsed);
        }
        break;
      }
    });
  }

// ── Bottom Actions ───────────────────────────────────────────────────

  private Node buildBottomActions() {
    // Builds the tools area: divider, a header that toggles the studio tools group, the
    // create-cluster button, which stays hidden until setKubernetesAvailable(false), and the
    // studio tools group view. The header toggle looks up the group by its first item's route and
    // does nothing if that group has no items.
    Region divider = new Region();
    divider.getStyleClass().add("sidebar-divider");

    bottomToolsTitle = new Label("STUDIO TOOLS");
    bottomToolsTitle.getStyleClass().add("sidebar-section-title");
    bottomToolsTitle.setMouseTransparent(true);

    bottomToolsTag = new Label("Tools");
    bottomToolsTag.getStyleClass().addAll("sidebar-platform-tag", "sidebar-meta-tag");
    bottomToolsTag.setMouseTransparent(true);

    Region bottomToolsSpacer = new Region();
    bottomToolsSpacer.setMouseTransparent(true);
    HBox.setHgrow(bottomToolsSpacer, Priority.ALWAYS);

    bottomToolsIcon = FontIcon.of(FontAwesomeSolid.TOOLS);
    bottomToolsIcon.getStyleClass().add("sidebar-section-icon");
    bottomToolsIcon.setMouseTransparent(true);

    bottomToolsHead = new HBox(8, bottomToolsIcon, bottomToolsTitle, bottomToolsSpacer, bottomToolsTag);
    bottomToolsHead.setAlignment(Pos.CENTER_LEFT);
    bottomToolsHead.getStyleClass().add("sidebar-platform-row");
    bottomToolsHead.setPadding(new Insets(6, 4, 3, 4));
    bottomToolsHead.setCursor(javafx.scene.Cursor.HAND);
    installSidebarTooltip(bottomToolsHead, "Studio Tools", "Click to toggle");
    bottomToolsHead.setOnMouseClicked(e -> {
      if (!ShellNavigation.studioToolsGroup().items().isEmpty()) {
        String route = ShellNavigation.studioToolsGroup().items().get(0).route();
        GroupViewHolder gHolder = routeToGroup.get(route);
        if (gHolder != null) {
          // This toggle does not close other groups, unlike a click on the group's own header
          // button.
          setGroupExpanded(gHolder, !gHolder.expandedRef()[0]);
        }
      }
    });

    bottomToolsBox = new VBox(3, divider, bottomToolsHead);
    bottomToolsBox.getStyleClass().add("sidebar-bottom-actions");

    // Create Cluster CTA Button
    createClusterActionButton = navButton("Create Kubernetes Cluster", FontAwesomeSolid.PLUS_CIRCLE, "NoClusterConfigured");
    // The create-cluster button is made by navButton with route "NoClusterConfigured", the route
    // select() handles as a special case.
    createClusterActionButton.getStyleClass().addAll("nav-dashboard-btn", "nav-create-cluster-btn");
    createClusterActionButton.setManaged(false);
    createClusterActionButton.setVisible(false);
    bottomToolsBox.getChildren().add(createClusterActionButton);

    // Built through buildGroupView, so the tools group joins allGroups and the accordion rule like
    // any section group.
    VBox studioToolsGroup = buildGroupView(ShellNavigation.studioToolsGroup());
    bottomToolsBox.getChildren().add(studioToolsGroup);

    bottomToolsBox.setPadding(new Insets(6, 0, 0, 0));
    return bottomToolsBox;
  }

  /**
   * Tag text by workspace: "K8s" for KUBERNETES, "Docker" for CONTAINERS, "Tools" for any other.
   */
  private String sectionTag(ShellNavigation.NavSection spec) {
    if (spec.workspace() == ShellNavigation.Workspace.KUBERNETES) { return "K8s"; }
    if (spec.workspace() == ShellNavigation.Workspace.CONTAINERS) { return "Docker"; }
    return "Tools";
  }

  // ── selectButton ─────────────────────────────────────────────────────

  private void selectButton(Button btn) {
    // Selecting the already selected button does nothing. Otherwise the highlight and pip move
    // from the old button to the new one, and the group header highlight is recomputed. Opacity is
    // reset to 1 in case filtering or an animation changed it.
    if (selectedButton == btn) { return; }
    if (selectedButton != null) {
      selectedButton.getStyleClass().remove("selected");
      setButtonActivePip(selectedButton, false);
    }
    this.selectedButton = btn;
    if (btn != null) {
      btn.getStyleClass().add("selected");
      setButtonActivePip(btn, true);
      btn.setOpacity(1.0);
    }
    updateGroupSelectionHighlight();
  }

  /**
   * Clears the highlight and pip of the selected button if there is one; the group highlight is
   * recomputed in any case.
   */
  private void clearButtonSelection() {
    if (selectedButton != null) {
      selectedButton.getStyleClass().remove("selected");
      setButtonActivePip(selectedButton, false);
      this.selectedButton = null;
    }
    updateGroupSelectionHighlight();
  }

  /**
   * Removes the group-has-selected class from every header and then adds it only to the group
   * holding the selected button's route; Home and the create-cluster button have no group.
   */
  private void updateGroupSelectionHighlight() {
    for (GroupViewHolder g : allGroups) {
      g.headerBtn().getStyleClass().remove("group-has-selected");
    }
    if (selectedButton != null) {
      String route = (String) selectedButton.getUserData();
      if (route != null) {
        GroupViewHolder group = routeToGroup.get(route);
        if (group != null) {
          if (!group.headerBtn().getStyleClass().contains("group-has-selected")) {
            group.headerBtn().getStyleClass().add("group-has-selected");
          }
        }
      }
    }
  }

  /**
   * Finds the button's holder by linear search and shows the pip only for an active button in the
   * expanded view, so rail mode always leaves it transparent.
   */
  private void setButtonActivePip(Button btn, boolean active) {
    for (NavButtonHolder h : allNavButtons) {
      if (h.button() != btn) { continue; }
      if (h.activePip() != null) {
        h.activePip().setOpacity((active && !collapsed) ? 1.0 : 0.0);
      }
      break;
    }
  }

  // ── buildBottomSystemDock ─────────────────────────────────────────────

  private Node buildBottomSystemDock() {
    // Builds the pinned dock: a status group of dot, label, separator and cluster name, a spacer
    // and a collapse button. In rail mode, clicking anywhere on the dock expands the sidebar. The
    // dock's tooltip title is null when expanded, so showSidebarTooltip shows nothing there.
    bottomDock = new HBox(8);
    bottomDock.setAlignment(Pos.CENTER_LEFT);
    bottomDock.getStyleClass().add("sidebar-bottom-dock");
    bottomDock.setMinHeight(38);
    bottomDock.setPrefHeight(38);
    bottomDock.setMaxHeight(38);
    bottomDock.setPadding(new Insets(0, 10, 0, 12));
    bottomDock.setCursor(javafx.scene.Cursor.HAND);
    bottomDock.setOnMouseClicked(e -> {
      if (collapsed) {
        toggleCollapse();
      }
    });
    installSidebarTooltip(bottomDock,
        () -> collapsed ? (clusterHealthy ? "Live API: Connected" : "Live API: Disconnected") : null,
        () -> "Click to expand (Ctrl+B)");

    // ── Status indicator group ──────────────────────────────────────
    bottomStatusDot = new Region();
    bottomStatusDot.setMinSize(7, 7);
    bottomStatusDot.setPrefSize(7, 7);
    bottomStatusDot.setMaxSize(7, 7);
    bottomStatusDot.getStyleClass().add("sidebar-bottom-status-dot");
    bottomStatusDot.setStyle("-fx-background-color: #22c55e; -fx-background-radius: 999; " +
        "-fx-effect: dropshadow(gaussian, rgba(34, 197, 94, 0.6), 6, 0.4, 0, 0);");
    bottomStatusDot.setMouseTransparent(true);

    bottomStatusLabel = new Label("Live API");
    bottomStatusLabel.getStyleClass().add("sidebar-bottom-status-text");
    bottomStatusLabel.setMouseTransparent(true);

    bottomDotSep = new Label("•");
    bottomDotSep.getStyleClass().add("sidebar-bottom-separator");
    bottomDotSep.setMouseTransparent(true);

    bottomClusterLabel = new Label("k3d-cluster-cx");
    bottomClusterLabel.getStyleClass().add("sidebar-bottom-cluster-text");
    bottomClusterLabel.setMouseTransparent(true);
    // Long cluster names are cut at 115 pixels with an ellipsis so that the collapse button stays
    // in the dock.
    bottomClusterLabel.setMaxWidth(115);
    bottomClusterLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);

    bottomStatusGroup = new HBox(6, bottomStatusDot, bottomStatusLabel, bottomDotSep, bottomClusterLabel);
    bottomStatusGroup.setAlignment(Pos.CENTER_LEFT);
    bottomStatusGroup.getStyleClass().add("sidebar-bottom-status-group");
    bottomStatusGroup.setCursor(javafx.scene.Cursor.HAND);
    installSidebarTooltip(bottomStatusGroup, "Kubernetes Live API", "Connected");

    // ── Spacer ─────────────────────────────────────────────────────
    bottomSpacer = new Region();
    bottomSpacer.setMouseTransparent(true);
    HBox.setHgrow(bottomSpacer, Priority.ALWAYS);

    // ── Collapse button ──────────────────────────────────────────────
    bottomCollapseBtn = new Button();
    bottomCollapseIcon = FontIcon.of(
        collapsed ? FontAwesomeSolid.CHEVRON_RIGHT : FontAwesomeSolid.CHEVRON_LEFT
    );
    bottomCollapseIcon.setIconSize(13);
    bottomCollapseIcon.setMouseTransparent(true);
    bottomCollapseBtn.setGraphic(bottomCollapseIcon);
    bottomCollapseBtn.setMinSize(26, 26);
    bottomCollapseBtn.setPrefSize(26, 26);
    bottomCollapseBtn.setMaxSize(26, 26);
    bottomCollapseBtn.getStyleClass().addAll("sidebar-bottom-collapse-btn", "icon-btn");
    installSidebarTooltip(bottomCollapseBtn,
        () -> collapsed ? "Expand navigation sidebar" : "Collapse sidebar to rail",
        () -> "Ctrl+B");
    bottomCollapseBtn.setFocusTraversable(false);
    bottomCollapseBtn.setCursor(javafx.scene.Cursor.HAND);
    bottomCollapseBtn.setOnAction(e -> toggleCollapse());
    // Consuming the click keeps it from reaching the dock's own click handler, so one press goes
    // through toggleCollapse once, via the action.
    bottomCollapseBtn.setOnMouseClicked(javafx.event.Event::consume);

    bottomCollapseBtn.setOnMouseEntered(e -> {
      bottomCollapseBtn.setScaleX(1.04);
      bottomCollapseBtn.setScaleY(1.04);
    });
    bottomCollapseBtn.setOnMouseExited(e -> {
      bottomCollapseBtn.setScaleX(1.0);
      bottomCollapseBtn.setScaleY(1.0);
    });

    bottomDock.getChildren().addAll(bottomStatusGroup, bottomSpacer, bottomCollapseBtn);
    return bottomDock;
  }

  /**
   * Updates the dock from any thread through Platform.runLater. A null or blank cluster name
   * leaves the label and tooltip as they are; a blank status text keeps the old label text. The
   * health flag always sets the colour of the label and the dot.
   */
  public void setClusterStatus(String clusterName, boolean healthy, String statusText) {
    javafx.application.Platform.runLater(() -> {
      clusterHealthy = healthy;
      if (bottomClusterLabel != null && clusterName != null && !clusterName.isBlank()) {
        bottomClusterLabel.setText(clusterName);
        // The status group's tooltip text is replaced here on each call with a name.
        installSidebarTooltip(bottomStatusGroup,
            "Cluster Context: " + clusterName,
            healthy ? "Connected" : "Disconnected");
      }
      if (bottomStatusLabel != null) {
        if (statusText != null && !statusText.isBlank()) {
          bottomStatusLabel.setText(statusText);
        }
        bottomStatusLabel.setStyle(healthy
            ? "-fx-text-fill: #4ade80;"
            : "-fx-text-fill: #f87171;");
      }
      if (bottomStatusDot != null) {
        String dotStyle = healthy
            ? "-fx-background-color: #22c55e; -fx-background-radius: 999; " +
                "-fx-effect: dropshadow(gaussian, rgba(34, 197, 94, 0.6), 6, 0.4, 0, 0);"
            : "-fx-background-color: #ef4444; -fx-background-radius: 999; " +
                "-fx-effect: dropshadow(gaussian, rgba(239, 68, 68, 0.6), 6, 0.4, 0, 0);";
        bottomStatusDot.setStyle(dotStyle);
      }
    });
  }

  /**
   * Starts an endless pulse on the create-cluster button: grow to 1.025 in 900 ms, shrink back in
   * 900 ms, then rest 500 ms, a 2.3-second cycle. Does nothing with reduced motion or when the
   * button is hidden, and stops any earlier pulse first, so two never run together.
   */
  private void playCreateClusterCtaAnimation() {
    if (com.jalvezo.studio.view.util.UiPerformanceProfile.reduceMotion()) { return; }
    if (createClusterActionButton == null || !createClusterActionButton.isVisible()) { return; }
    stopCreateClusterCtaAnimation();

    ScaleTransition up = new ScaleTransition(Duration.millis(900), createClusterActionButton);
    up.setFromX(1.0); up.setFromY(1.0); up.setToX(1.025); up.setToY(1.025);
    up.setInterpolator(Interpolator.EASE_BOTH);

    ScaleTransition down = new ScaleTransition(Duration.millis(900), createClusterActionButton);
    down.setFromX(1.025); down.setFromY(1.025); down.setToX(1.0); down.setToY(1.0);
    down.setInterpolator(Interpolator.EASE_BOTH);

    PauseTransition pause = new PauseTransition(Duration.millis(500));
    createClusterCtaAnimation = new SequentialTransition(up, down, pause);
    createClusterCtaAnimation.setCycleCount(Animation.INDEFINITE);
    createClusterCtaAnimation.play();
  }

  /**
   * Stops the pulse and resets the scale to 1, since stopping a ScaleTransition leaves the node at
   * whatever scale it had reached.
   */
  private void stopCreateClusterCtaAnimation() {
    if (createClusterCtaAnimation != null) {
      createClusterCtaAnimation.stop();
      createClusterCtaAnimation = null;
    }
    if (createClusterActionButton != null) {
      createClusterActionButton.setScaleX(1.0);
      createClusterActionButton.setScaleY(1.0);
    }
  }
}
