/*
 * Builds and drives the fixed-height JavaFX header strip of a Kubernetes desktop studio. The left
 * rail holds the sidebar toggle and a breadcrumb capsule with the context and namespace selectors,
 * the environment risk badge, the cluster scope badge, the latency pill and the alert button. The
 * center holds the search launcher, and the right holds the CPU/MEM telemetry capsule and an icon
 * action dock. Data comes in through public setters that restyle nodes, and user actions go out
 * through Runnable and Consumer callbacks that default to no-ops. A width listener re-runs
 * applyResponsiveLayout, which decides which nodes take space and which fall back to the overflow
 * menu. Some setters move their work onto the JavaFX thread with Platform.runLater, while the rest
 * change nodes directly and so must be called on that thread.
 */
package com.jalvezo.studio.view.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeBrands;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modern cockpit-style topbar with integrated filter popovers for context/namespace.
 *
 * <p>Right side behavior:
 * <ul>
 *   <li>NORMAL: Compact icon-only action dock with a centered universal Spotlight search launcher.</li>
 *   <li>COMPACT/NARROW: collapses lower-priority tools into a minimal overflow menu.</li>
 * </ul>
 * </p>
 */
public class TopBar {


    // ── Notification Model ─────────────────────────────────

    public enum NotificationTone {
        /**
         * Tone affects styling in three places: ERROR or WARNING anywhere in the list adds the
         * warning class to the bell, ERROR counts as critical for the pulse, and
         * createNotificationMenuItem maps each tone to its own icon and colors.
         */
        INFO, SUCCESS, WARNING, ERROR
    }

    /**
     * Immutable notification entry. The compact constructor below normalises every field, so the
     * popover and menu code can read text, tone and callbacks without null checks.
     */
    public record NotificationItem(
            String id,
            String title,
            String detail,
            NotificationTone tone,
            boolean unread,
            String kind,
            String version,
            String createdAt,
            java.util.function.Consumer<String> onMarkRead,
            java.util.function.Consumer<String> onMarkUnread,
            Runnable action
    ) {

        /**
         * Normalisation runs before the fields are assigned. For example, (null, "  ", null, null,
         * ...) becomes id "notification", title "Studio update", detail "", tone INFO and kind
         * "announcement", with version and createdAt set to "-". Non-null strings are trimmed.
         */
        public NotificationItem {
            id = id == null || id.isBlank() ? "notification" : id.trim();
            title = title == null || title.isBlank() ? "Studio update" : title.trim();
            detail = detail == null ? "" : detail.trim();
            tone = tone == null ? NotificationTone.INFO : tone;
            kind = kind == null || kind.isBlank() ? "announcement" : kind.trim();
            // Unlike id, title and kind, a blank version or createdAt is kept as an empty string.
            // Only null is replaced by "-".
            version = version == null ? "-" : version.trim();
            createdAt = createdAt == null ? "-" : createdAt.trim();
            // Missing callbacks become empty lambdas, so item.action().run() and the mark-read and
            // mark-unread consumers can always be invoked directly.
            onMarkRead = onMarkRead != null ? onMarkRead : idParam -> {
            };
            onMarkUnread = onMarkUnread != null ? onMarkUnread : idParam -> {
            };
            action = action == null ? () -> {
            } : action;
        }

        /**
         * Constructor without onMarkUnread.
         */
        public NotificationItem(String id, String title, String detail, NotificationTone tone, boolean unread, String kind, String version, String createdAt, java.util.function.Consumer<String> onMarkRead, Runnable action) {
            // Passes null for onMarkUnread, which the canonical constructor turns into a no-op.
            this(id, title, detail, tone, unread, kind, version, createdAt, onMarkRead, null, action);
        }

        /**
         * Constructor taking a category and timestamp (without version and callbacks).
         */
        public NotificationItem(String id, String category, String title, String detail, String timestamp, NotificationTone tone, boolean unread, Runnable action) {
            // The parameter order differs from the canonical one: category (second argument)
            // becomes kind and timestamp becomes createdAt, version is fixed to "-", and both read
            // callbacks are empty. All the text parameters are Strings, so swapped arguments still
            // compile.
            this(id, title, detail, tone, unread, category, "-", timestamp, null, null, action);
        }

        /**
         * Minimal constructor.
         */
        public NotificationItem(String id, String title, String detail, NotificationTone tone, boolean unread, Runnable action) {
            // Uses kind "announcement" and "-" for version and createdAt, with no read callbacks,
            // so only the action does anything.
            this(id, title, detail, tone, unread, "announcement", "-", "-", null, null, action);
        }

        // Aliases for kind and createdAt
        public String category() {
            return kind != null ? kind : "SYSTEM";
        }

        public String timestamp() {
            // createdAt is already non-null after normalisation, so this returns the stored value
            // or "-" when none was given.
            return createdAt != null ? createdAt : "Just now";
        }

        public static NotificationItem info(String title, String detail) {
            // Each factory uses a fixed id equal to the tone name, marks the item unread (so it
            // counts toward the badge) and attaches an empty action.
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

    // ── Root & Main Layout Wrappers ────────────────────────
    private final VBox root = new VBox();
    /**
     * BorderPane with the controls rail on the left, the search container in the center and the
     * telemetry capsule plus action dock on the right. Its width listener feeds
     * applyResponsiveLayout.
     */
    private final BorderPane contentRow = new BorderPane();

    // ── Cockpit Selectors (Pills) ──────────────────────────
    private final CockpitSelector contextSelector;
    /**
     * Both selectors are final and are created first in the constructor, because later setup steps
     * such as updateEnvironmentBadge and updateClusterHealthStyles read contextSelector.
     */
    private final CockpitSelector namespaceSelector;
    private final Button sidebarToggleBtn = new Button();
    private final FontIcon sidebarToggleIcon = FontIcon.of(Feather.SIDEBAR);
    /**
     * Every callback field starts as an empty lambda and every setter replaces null with one, so
     * button handlers can call run() or accept() without a null check.
     */
    private Runnable onToggleSidebar = () -> { };
    // ── Breadcrumb Rail & Unified Capsule ────────────────────
    private final HBox controlsRail = new HBox(12);
    /**
     * Holds, in order: context pill, environment badge, divider, namespace pill, divider, cluster
     * scope badge, latency pill and alert button. applyResponsiveLayout hides members of it by
     * width.
     */
    private final HBox breadcrumbCapsule = new HBox(4);
    // ── Environment Risk & Latency Enhancements ──────────────
    public enum EnvironmentRisk {
        /**
         * Each constant carries the badge label, text color, background, border and tooltip that
         * updateEnvironmentBadge applies verbatim. The lowercased label also forms the style
         * class, for example "env-prod".
         */
        PROD("PROD", "#ef4444", "rgba(239, 68, 68, 0.18)", "rgba(239, 68, 68, 0.50)",
                "⚠️ Production Cluster: Mutation operations directly impact live services."),
        STAG("STAG", "#818cf8", "rgba(129, 140, 248, 0.18)", "rgba(129, 140, 248, 0.40)",
                "Staging / Pre-Production Cluster."),
        DEV("DEV", "#10b981", "rgba(16, 185, 129, 0.16)", "rgba(16, 185, 129, 0.40)",
                "Development / Local Cluster.");

        /**
         * Used both as visible text ("● PROD") and, lowercased, as the suffix of the env-* style
         * class, so changing it changes the CSS hook as well.
         */
        public final String label;
        public final String color;
        public final String bg;
        public final String border;
        public final String tooltip;

        EnvironmentRisk(String label, String color, String bg, String border, String tooltip) {
            this.label = label;
            this.color = color;
            this.bg = bg;
            this.border = border;
            this.tooltip = tooltip;
        }
    }

    /**
     * The initial text is replaced during construction. contextSelector has no value yet, so
     * detectEnvironmentRisk(null) yields DEV and the badge shows "● DEV".
     */
    private final Label envRiskBadge = new Label("● PROD");
    private final HBox latencyPill = new HBox(3);
    private final FontIcon latencyDot = FontIcon.of(FontAwesomeSolid.CIRCLE, 5);
    private final Label latencyLabel = new Label("24ms");
    /**
     * Holds the last value passed to setLatency. The label itself is updated separately on the FX
     * thread.
     */
    private long currentLatencyMs = 24;

    private final HBox pinnedNamespacesBar = new HBox(4);
    /**
     * Mutable copy of the pinned namespaces, seeded with two entries. setPinnedNamespaces replaces
     * its contents and rebuildPinnedNamespacesUI creates one pill button per entry.
     */
    private final List<String> pinnedNamespaces = new ArrayList<>(List.of("default", "kube-system"));

    private final Region breadcrumbDivider1 = new Region();
    private final Region breadcrumbDivider2 = new Region();
    private final Region breadcrumbDivider3 = new Region();

    // ── Cluster Telemetry Capsule (CPU / MEM) ───────────────────
    private final HBox clusterTelemetryCapsule = new HBox(6);
    private final HBox cpuMetricPill = new HBox(4);
    private final javafx.scene.layout.StackPane cpuIconBox = new javafx.scene.layout.StackPane();
    private final FontIcon cpuIcon = FontIcon.of(Feather.CPU);
    private final Label cpuTagLabel = new Label("CPU");
    private final Label cpuValueLabel = new Label("28%");
    /**
     * Micro gauge: a fixed 20 px track with a fill stacked on top. The fill's preferred width is
     * the percentage of 20 px that setTelemetry computes.
     */
    private final javafx.scene.layout.StackPane cpuMicroBar = new javafx.scene.layout.StackPane();
    private final Region cpuBarTrack = new Region();
    private final Region cpuBarFill = new Region();

    private final Region telemetryPillDivider = new Region();

    private final HBox memMetricPill = new HBox(4);
    private final javafx.scene.layout.StackPane memIconBox = new javafx.scene.layout.StackPane();
    private final FontIcon memIcon = FontIcon.of(FontAwesomeSolid.MEMORY);
    private final Label memTagLabel = new Label("MEM");
    private final Label memValueLabel = new Label("42%");
    private final javafx.scene.layout.StackPane memMicroBar = new javafx.scene.layout.StackPane();
    private final Region memBarTrack = new Region();
    private final Region memBarFill = new Region();

    // ── Right Side Utility Buttons ─────────────────────────
    private final HBox utilityRail = new HBox(8);
    private final Region actionDockDivider = new Region();
    private final HBox ctxGroup, nsGroup;

    /**
     * Hidden and unmanaged until setClusterAlert receives non-blank text, so it takes no room in
     * the capsule while empty.
     */
    private final Button clusterAlertBtn = new Button();
    private final HBox clusterHealthBadge = new HBox(6);
    private final javafx.scene.layout.StackPane clusterIconBox = new javafx.scene.layout.StackPane();
    private final FontIcon clusterHealthIcon = FontIcon.of(FontAwesomeSolid.CHECK_CIRCLE);
    private final Label clusterPrefixLabel = new Label("Cluster:");
    private final Label clusterHealthLabel = new Label("Connecting…");
    private final FontIcon clusterChevronIcon = FontIcon.of(FontAwesomeSolid.CHEVRON_RIGHT);
    /**
     * Last connection state reported through setClusterHealth. It starts true so latency and
     * telemetry may show before the first report, and it is read by applyResponsiveLayout,
     * setLatency and updateClusterHealthStyles.
     */
    private boolean lastClusterConnected = true;
    /**
     * Last status or version text. The initial "Connecting…" makes resolveClusterScope return the
     * connecting scope on the first style pass.
     */
    private String lastClusterVersionOrText = "Connecting…";
    /**
     * Width rules from the last applyResponsiveLayout pass for the latency pill and the telemetry
     * capsule. Both start true so the nodes may show before the first layout pass.
     */
    private boolean latencyWidthAllowed = true;
    private boolean telemetryWidthAllowed = true;

    /**
     * 2 px strip under the content row. The track spans the full width, while the fixed-width fill
     * is slid along it with translateX by both the loading sweep and the route wave.
     */
    private final javafx.scene.layout.StackPane statusLine = new javafx.scene.layout.StackPane();
    private final Region statusTrack = new Region();
    private final Region statusFill = new Region();

    private final Button notificationsBtn = new Button();
    private final javafx.scene.layout.StackPane notificationsGraphic = new javafx.scene.layout.StackPane();
    private final Label notificationsBadge = new Label();

    private final FontIcon themeIcon = FontIcon.of(FontAwesomeSolid.MOON);
    private final Button themeBtn = new Button();
    private final Button aiBtn = new Button();
    private final Button terminalBtn = new Button();
    private final Button settingsBtn = new Button();
    private final Button profileBtn = new Button();
    private final Button moreBtn = new Button();

    /**
     * The two Popups are positioned in screen coordinates by their toggle methods, and the three
     * ContextMenus share the "topbar-menu" class. Opening one popover first hides the others.
     */
    private final Popup notificationsPopup = new Popup();
    private final Popup telemetryPopup = new Popup();
    private final ContextMenu notificationsMenu = new ContextMenu();
    private final ContextMenu profileMenu = new ContextMenu();
    private final ContextMenu moreMenu = new ContextMenu();
    /**
     * Replaced wholesale by setNotifications, which drops null entries. The badge count and the
     * popover contents are both derived from it.
     */
    private final List<NotificationItem> notifications = new ArrayList<>();
    private com.jalvezo.studio.view.component.notification.NotificationPopoverPane notificationPopoverPane;
    private com.jalvezo.studio.view.component.metrics.ClusterTelemetryPopoverPane telemetryPopoverPane;

    /**
     * The popover's read and unread lambdas read these fields at call time, so a later setter
     * takes effect even before it is pushed to the pane.
     */
    private java.util.function.Consumer<String> onMarkNotificationRead = id -> {
    };
    private java.util.function.Consumer<String> onMarkNotificationUnread = id -> {
    };

    // ── Command Palette / Search Center Components ─────────
    private final javafx.scene.layout.StackPane searchCenterContainer = new javafx.scene.layout.StackPane();
    private final HBox searchLauncherBox = new HBox(8);
    private final Label searchPlaceholder = new Label("Search pods, resources, actions...");
    /**
     * The constructor replaces this text with "Ctrl K".
     */
    private final Label searchShortcutBadge = new Label("Ctrl+K");

    private final Button searchQuickBtn = new Button();

    // ── Enterprise utility right section dock ────────────────
    private final HBox rightSection = new HBox(10);

    private Consumer<String> onContextChanged = s -> {
    };
    private Consumer<String> onNamespaceChanged = s -> {
    };
    private Runnable onOpenCommandPalette = () -> {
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
    private Runnable onOpenContextSwitcher = () -> {
    };
    private Runnable onMarkAllNotificationsRead = () -> {
    };

    /**
     * Set to true around programmatic selector changes. The selection callbacks and the
     * pinned-pill handler check these flags before forwarding to onContextChanged or
     * onNamespaceChanged. They are reset in finally blocks so an exception cannot leave the
     * callbacks muted.
     */
    private boolean suppressContextCallback;
    private boolean suppressNamespaceCallback;
    /**
     * If either flag is true, the status line stays in loading mode and playRouteLoadWave returns
     * without starting a wave.
     */
    private boolean contextsLoading;
    private boolean namespacesLoading;
    /**
     * Starts true, matching the initial "dark" class, so the constructor's setDarkMode(true) sees
     * no change and does not play the theme animation.
     */
    private boolean darkMode = true;

    /**
     * Running animations are kept so they can be stopped before a new one starts. Each field is
     * null while its animation is idle.
     */
    private TranslateTransition loadingSweep;
    private SequentialTransition routeWaveAnimation;

    /**
     * Assembly order matters. The selectors come first because the badge and health helpers read
     * contextSelector, and the popover panes are built before the final setNotifications and
     * setDarkMode calls push data and theme into them.
     */
    public TopBar() {
        // Starts in the dark class. setDarkMode later swaps "dark" and "light", and
        // applyResponsiveLayout adds one width class.
        root.getStyleClass().addAll("topbar", "dark");
        root.setId("topBarNode");
        root.setSpacing(0);
        root.setFillWidth(true);
        root.setPadding(Insets.EMPTY);
        // Root height is pinned at 50 px: the 48 px content row plus the 2 px status line.
        root.setMinHeight(50);
        root.setPrefHeight(50);
        root.setMaxHeight(50);

        contentRow.getStyleClass().add("topbar-content");
        contentRow.setPadding(new Insets(0, 16, 0, 16));
        contentRow.setMinHeight(48);
        contentRow.setPrefHeight(48);
        contentRow.setMaxHeight(48);

        // CREATE COCKPIT CONTEXT SELECTOR
        contextSelector = new CockpitSelector("Context", FontAwesomeSolid.SERVER, "Context");
        // Runs on user picks only (selectItem). It forwards the new context unless suppressed,
        // then always refreshes the risk badge and cluster scope, which depend on the context
        // name.
        contextSelector.setOnSelectionChanged(nv -> {
            if (!suppressContextCallback) {
                onContextChanged.accept(nv);
            }
            updateEnvironmentBadge(nv);
            updateClusterHealthStyles();
        });
        // selectItem and setValue both fire the value listener, so the badge and scope stay in
        // sync even when the outward callback is suppressed during programmatic changes.
        contextSelector.setOnValueChanged(nv -> {
            updateEnvironmentBadge(nv);
            updateClusterHealthStyles();
        });
        // Adds a footer row to the context popup. The footer's click handler hides the popup
        // before running this action.
        contextSelector.setFooterAction("Manage Clusters & Contexts...", FontAwesomeSolid.SLIDERS_H, () -> {
            if (onOpenContextSwitcher != null) {
                onOpenContextSwitcher.run();
            }
        });
        ctxGroup = contextSelector.getNode();

        // CREATE COCKPIT NAMESPACE SELECTOR
        namespaceSelector = new CockpitSelector("Namespace", FontAwesomeSolid.LAYER_GROUP, "Namespace");
        // After forwarding, the pinned pills are rebuilt so the "active" class follows the new
        // namespace.
        namespaceSelector.setOnSelectionChanged(nv -> {
            if (!suppressNamespaceCallback) {
                onNamespaceChanged.accept(nv);
            }
            rebuildPinnedNamespacesUI();
        });
        nsGroup = namespaceSelector.getNode();

        // CLUSTER ALERT PILL WARNING ACCENTS
        FontIcon clusterAlertIcon = FontIcon.of(FontAwesomeSolid.EXCLAMATION_TRIANGLE);
        clusterAlertIcon.getStyleClass().add("topbar-cluster-alert-icon");
        clusterAlertIcon.setMouseTransparent(true);
        clusterAlertBtn.getStyleClass().add("topbar-cluster-alert-btn");
        clusterAlertBtn.setGraphic(clusterAlertIcon);
        // Unmanaged and invisible so the capsule reserves no width for it until setClusterAlert
        // shows it.
        clusterAlertBtn.setManaged(false);
        clusterAlertBtn.setVisible(false);
        clusterAlertBtn.setFocusTraversable(false);
        clusterAlertBtn.setCursor(javafx.scene.Cursor.HAND);
        clusterAlertBtn.setOnAction(e -> onOpenClusterStatus.run());
        installTooltip(clusterAlertBtn, "Open cluster management");

        // 2. Breadcrumb Rail & Unified Capsule
        // UNIFORM LOGO-MATCHING ENVIRONMENT PLATE
        clusterIconBox.setMinSize(20, 20);
        clusterIconBox.setPrefSize(20, 20);
        clusterIconBox.setMaxSize(20, 20);
        clusterIconBox.setAlignment(javafx.geometry.Pos.CENTER);
        clusterIconBox.setSnapToPixel(true);
        clusterIconBox.setMouseTransparent(true);
        // Holds the health icon. updateClusterHealthStyles later swaps its glyph and plate colors
        // for each scope.
        clusterIconBox.getChildren().setAll(clusterHealthIcon);

        clusterHealthLabel.getStyleClass().add("topbar-cluster-scope-label");
        clusterHealthLabel.setMouseTransparent(true);

        clusterHealthBadge.getChildren().setAll(clusterIconBox, clusterHealthLabel);
        clusterHealthBadge.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        clusterHealthBadge.setSpacing(6);
        clusterHealthBadge.setMinHeight(26);
        clusterHealthBadge.setPrefHeight(26);
        clusterHealthBadge.setMaxHeight(26);
        clusterHealthBadge.setPadding(new Insets(2, 10, 2, 3));
        clusterHealthBadge.getStyleClass().addAll("topbar-cluster-badge");
        clusterHealthBadge.setCursor(javafx.scene.Cursor.HAND);
        clusterHealthBadge.setOnMouseClicked(e -> {
            if (onOpenClusterStatus != null) {
                onOpenClusterStatus.run();
            }
        });

        // The first pass uses the initial "Connecting…" text, so the badge starts with the
        // connecting icon and label.
        updateClusterHealthStyles();

        breadcrumbCapsule.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        breadcrumbCapsule.getStyleClass().add("topbar-breadcrumb-capsule");
        breadcrumbCapsule.setMinHeight(32);
        breadcrumbCapsule.setPrefHeight(32);
        breadcrumbCapsule.setMaxHeight(32);

        breadcrumbDivider1.getStyleClass().add("topbar-breadcrumb-divider");
        breadcrumbDivider1.setMouseTransparent(true);
        breadcrumbDivider1.setMinSize(1, 14);
        breadcrumbDivider1.setPrefSize(1, 14);
        breadcrumbDivider1.setMaxSize(1, 14);

        breadcrumbDivider2.getStyleClass().add("topbar-breadcrumb-divider");
        breadcrumbDivider2.setMouseTransparent(true);
        breadcrumbDivider2.setMinSize(1, 14);
        breadcrumbDivider2.setPrefSize(1, 14);
        breadcrumbDivider2.setMaxSize(1, 14);

        breadcrumbDivider3.getStyleClass().add("topbar-breadcrumb-divider");
        breadcrumbDivider3.setMouseTransparent(true);
        breadcrumbDivider3.setMinSize(1, 14);
        breadcrumbDivider3.setPrefSize(1, 14);
        breadcrumbDivider3.setMaxSize(1, 14);

        // 3. Cluster Telemetry Capsule (CPU / MEM)
        cpuIcon.setIconCode(Feather.CPU);
        cpuIcon.setIconSize(12);
        cpuIcon.setIconColor(javafx.scene.paint.Color.web("#38bdf8"));
        cpuIcon.setMouseTransparent(true);

        // This starting style is overwritten by setTelemetry (threshold tint) and by
        // updateClusterHealthStyles (reset to default).
        cpuValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #e2e8f0;");
        cpuValueLabel.setMouseTransparent(true);

        cpuBarTrack.setPrefSize(20, 3);
        cpuBarTrack.setMinSize(20, 3);
        cpuBarTrack.setMaxSize(20, 3);
        cpuBarTrack.setStyle("-fx-background-color: rgba(255, 255, 255, 0.16); -fx-background-radius: 999;");

        // The minimum of 2 px keeps a visible sliver at 0%. The maximum of 20 px equals the track,
        // so the fill never overflows it.
        cpuBarFill.setPrefSize(6, 3);
        cpuBarFill.setMinSize(2, 3);
        cpuBarFill.setMaxSize(20, 3);
        cpuBarFill.setStyle("-fx-background-color: #38bdf8; -fx-background-radius: 999;");

        // CENTER_LEFT pins the fill to the track's left edge, so a narrower fill reads as a lower
        // percentage instead of a centered bar.
        javafx.scene.layout.StackPane.setAlignment(cpuBarFill, javafx.geometry.Pos.CENTER_LEFT);
        cpuMicroBar.getChildren().setAll(cpuBarTrack, cpuBarFill);
        cpuMicroBar.setMinSize(20, 3);
        cpuMicroBar.setPrefSize(20, 3);
        cpuMicroBar.setMaxSize(20, 3);
        cpuMicroBar.setMouseTransparent(true);

        cpuMetricPill.getChildren().setAll(cpuIcon, cpuValueLabel, cpuMicroBar);
        cpuMetricPill.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        cpuMetricPill.setSpacing(4);
        cpuMetricPill.setMouseTransparent(true);

        telemetryPillDivider.setMinSize(1, 10);
        telemetryPillDivider.setPrefSize(1, 10);
        telemetryPillDivider.setMaxSize(1, 10);
        telemetryPillDivider.setStyle("-fx-background-color: rgba(255, 255, 255, 0.15);");
        telemetryPillDivider.setMouseTransparent(true);

        memIcon.setIconCode(FontAwesomeSolid.MEMORY);
        memIcon.setIconSize(11);
        memIcon.setIconColor(javafx.scene.paint.Color.web("#10b981"));
        memIcon.setMouseTransparent(true);

        memValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #e2e8f0;");
        memValueLabel.setMouseTransparent(true);

        memBarTrack.setPrefSize(20, 3);
        memBarTrack.setMinSize(20, 3);
        memBarTrack.setMaxSize(20, 3);
        memBarTrack.setStyle("-fx-background-color: rgba(255, 255, 255, 0.16); -fx-background-radius: 999;");

        memBarFill.setPrefSize(9, 3);
        memBarFill.setMinSize(2, 3);
        memBarFill.setMaxSize(20, 3);
        memBarFill.setStyle("-fx-background-color: #10b981; -fx-background-radius: 999;");

        javafx.scene.layout.StackPane.setAlignment(memBarFill, javafx.geometry.Pos.CENTER_LEFT);
        memMicroBar.getChildren().setAll(memBarTrack, memBarFill);
        memMicroBar.setMinSize(20, 3);
        memMicroBar.setPrefSize(20, 3);
        memMicroBar.setMaxSize(20, 3);
        memMicroBar.setMouseTransparent(true);

        memMetricPill.getChildren().setAll(memIcon, memValueLabel, memMicroBar);
        memMetricPill.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        memMetricPill.setSpacing(4);
        memMetricPill.setMouseTransparent(true);

        clusterTelemetryCapsule.getChildren().setAll(cpuMetricPill, telemetryPillDivider, memMetricPill);
        clusterTelemetryCapsule.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        clusterTelemetryCapsule.setSpacing(7);
        clusterTelemetryCapsule.setMinHeight(26);
        clusterTelemetryCapsule.setPrefHeight(26);
        clusterTelemetryCapsule.setMaxHeight(26);
        clusterTelemetryCapsule.setPadding(new Insets(2, 9, 2, 9));
        clusterTelemetryCapsule.getStyleClass().add("topbar-telemetry-capsule");
        clusterTelemetryCapsule.setCursor(javafx.scene.Cursor.HAND);

        // The popover gets three actions: open cluster status, open diagnostics, and close. The
        // close action hides the popup directly.
        telemetryPopoverPane = new com.jalvezo.studio.view.component.metrics.ClusterTelemetryPopoverPane(
                () -> {
                    if (onOpenClusterStatus != null) {
                        onOpenClusterStatus.run();
                    }
                },
                () -> {
                    if (onOpenDiagnostics != null) {
                        onOpenDiagnostics.run();
                    }
                },
                () -> telemetryPopup.hide()
        );

        // Auto-hide closes the popup on a click outside it, and Escape closes it too.
        // toggleTelemetryPopup only handles the button-driven open and close.
        telemetryPopup.setAutoHide(true);
        telemetryPopup.setHideOnEscape(true);
        telemetryPopup.getContent().setAll(telemetryPopoverPane);

        clusterTelemetryCapsule.setOnMouseClicked(e -> toggleTelemetryPopup());
        // Static text until setTelemetry or setClusterMetrics installs a tooltip built from the
        // live values.
        installTooltip(clusterTelemetryCapsule, "Live Cluster Resource Telemetry • CPU: 28% • Memory: 42% — Click to view resource gauges");

        // 4. Add Environment Risk Badge & Latency
        envRiskBadge.getStyleClass().add("topbar-env-risk-badge");
        envRiskBadge.setMouseTransparent(false);
        envRiskBadge.setCursor(javafx.scene.Cursor.HAND);
        // The context has no value yet, so this resolves to DEV (see detectEnvironmentRisk).
        updateEnvironmentBadge(contextSelector.getValue());

        latencyDot.setIconColor(javafx.scene.paint.Color.web("#10b981"));
        latencyDot.setMouseTransparent(true);
        latencyLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #10b981;");
        latencyLabel.setMouseTransparent(true);
        // The pill shows the initial "24ms". setLatency recolors both the dot and the label by
        // threshold.
        latencyPill.getChildren().setAll(latencyDot, latencyLabel);
        latencyPill.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        latencyPill.setSpacing(3);
        latencyPill.setPadding(new Insets(1, 5, 1, 3));
        latencyPill.getStyleClass().add("topbar-latency-pill");
        latencyPill.setCursor(javafx.scene.Cursor.HAND);
        installTooltip(latencyPill, "API Server Latency: 24ms • Heartbeat: Active");

        // 5. Pinned Namespaces Bar
        pinnedNamespacesBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        pinnedNamespacesBar.setSpacing(4);
        pinnedNamespacesBar.getStyleClass().add("topbar-pinned-ns-bar");
        // Builds the pills once from the seeded list. getSelectedNamespace is null at this point,
        // so no pill is marked active.
        rebuildPinnedNamespacesUI();

        // 2. Breadcrumb Rail & Unified Capsule
        breadcrumbCapsule.getChildren().setAll(
                ctxGroup, envRiskBadge, breadcrumbDivider1, nsGroup, breadcrumbDivider2, clusterHealthBadge, latencyPill, clusterAlertBtn
        );

        // The sidebar button gets a 14 px icon inside a fixed 30×30 square, kept apart from the 16
        // px action dock icons.
        sidebarToggleIcon.setIconCode(Feather.SIDEBAR);
        sidebarToggleIcon.setIconSize(14);
        sidebarToggleIcon.setMouseTransparent(true);

        sidebarToggleBtn.setGraphic(sidebarToggleIcon);
        sidebarToggleBtn.setMinSize(30, 30);
        sidebarToggleBtn.setPrefSize(30, 30);
        sidebarToggleBtn.setMaxSize(30, 30);
        sidebarToggleBtn.getStyleClass().addAll("topbar-sidebar-toggle-btn", "icon-btn");
        sidebarToggleBtn.setFocusTraversable(false);
        sidebarToggleBtn.setCursor(javafx.scene.Cursor.HAND);
        // Reads the onToggleSidebar field at click time, so a handler installed after construction
        // is honored.
        sidebarToggleBtn.setOnAction(e -> onToggleSidebar.run());
        // The hover scale to 1.04 is set instantly, not animated, and is undone on exit.
        sidebarToggleBtn.setOnMouseEntered(e -> {
            sidebarToggleBtn.setScaleX(1.04);
            sidebarToggleBtn.setScaleY(1.04);
        });
        sidebarToggleBtn.setOnMouseExited(e -> {
            sidebarToggleBtn.setScaleX(1.0);
            sidebarToggleBtn.setScaleY(1.0);
        });
        // setSidebarCollapsed later replaces this tooltip with text that matches the collapsed or
        // expanded state.
        installTooltip(sidebarToggleBtn, "Toggle Navigation Sidebar (Ctrl+B)");

        controlsRail.getChildren().setAll(sidebarToggleBtn, breadcrumbCapsule);
        controlsRail.setSpacing(8);
        controlsRail.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        controlsRail.getStyleClass().add("topbar-controls-rail");
        // A min width of 0 lets the BorderPane squeeze the left rail instead of letting it push
        // the right section off-screen.
        controlsRail.setMinWidth(0);
        contentRow.setLeft(controlsRail);
        BorderPane.setAlignment(controlsRail, javafx.geometry.Pos.CENTER_LEFT);
        BorderPane.setMargin(controlsRail, new Insets(0, 8, 0, 0));

        // 3. UNIVERSAL SPOTLIGHT SEARCH LAUNCHER (Center)
        FontIcon searchIcon = FontIcon.of(FontAwesomeSolid.SEARCH);
        searchIcon.getStyleClass().add("topbar-search-icon");
        searchIcon.setIconSize(13);
        searchIcon.setMouseTransparent(true);

        javafx.scene.layout.StackPane searchIconBadge = new javafx.scene.layout.StackPane(searchIcon);
        searchIconBadge.getStyleClass().add("topbar-search-icon-badge");
        searchIconBadge.setMinSize(22, 22);
        searchIconBadge.setPrefSize(22, 22);
        searchIconBadge.setMaxSize(22, 22);
        searchIconBadge.setAlignment(javafx.geometry.Pos.CENTER);
        searchIconBadge.setMouseTransparent(true);

        // applyResponsiveLayout later shortens this text to suit the launcher width.
        searchPlaceholder.setText("Search pods, resources, actions (> commands, @ views)...");
        searchPlaceholder.getStyleClass().add("topbar-search-placeholder");
        searchPlaceholder.setMouseTransparent(true);
        searchPlaceholder.setMinWidth(0);

        Region searchSpacer = new Region();
        // The growing spacer pushes the shortcut badge to the launcher's right edge whatever the
        // placeholder length.
        HBox.setHgrow(searchSpacer, Priority.ALWAYS);
        searchSpacer.setMouseTransparent(true);

        searchShortcutBadge.setText("Ctrl K");
        searchShortcutBadge.getStyleClass().add("topbar-search-shortcut-badge");
        searchShortcutBadge.setMouseTransparent(true);
        // USE_PREF_SIZE keeps the badge from being truncated when the launcher shrinks. The
        // placeholder, with min width 0, absorbs the loss instead.
        searchShortcutBadge.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        searchLauncherBox.getChildren().setAll(searchIconBadge, searchPlaceholder, searchSpacer, searchShortcutBadge);
        searchLauncherBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        searchLauncherBox.getStyleClass().add("topbar-search-launcher");
        searchLauncherBox.setCursor(javafx.scene.Cursor.HAND);
        searchLauncherBox.setMinHeight(32);
        searchLauncherBox.setPrefHeight(32);
        searchLauncherBox.setMaxHeight(32);
        // Min 0, pref 290, max 380 at construction. applyResponsiveLayout resets the preferred
        // width to 260 or 160 depending on mode.
        searchLauncherBox.setMinWidth(0);
        searchLauncherBox.setPrefWidth(290);
        searchLauncherBox.setMaxWidth(380);
        searchLauncherBox.setPadding(new Insets(2, 8, 2, 5));
        // A click anywhere on the launcher opens the palette. It is a styled HBox, not a text
        // field, so typing happens in the palette.
        searchLauncherBox.setOnMouseClicked(e -> {
            if (onOpenCommandPalette != null) {
                onOpenCommandPalette.run();
            }
        });
        installTooltip(searchLauncherBox, "Universal Spotlight Search (Ctrl+K) • Type > for commands, @ for views, # for cluster/ns, ! for actions");

        // Wrapping the launcher in its own container lets applyResponsiveLayout detach the whole
        // center with setCenter(null) and reattach it later.
        searchCenterContainer.getChildren().setAll(searchLauncherBox);
        searchCenterContainer.setAlignment(javafx.geometry.Pos.CENTER);
        contentRow.setCenter(searchCenterContainer);

        notificationsMenu.getStyleClass().add("topbar-menu");
        profileMenu.getStyleClass().add("topbar-menu");
        moreMenu.getStyleClass().add("topbar-menu");

        // Instantiate custom notification popover pane
        notificationPopoverPane = new com.jalvezo.studio.view.component.notification.NotificationPopoverPane(
                () -> {
                    // Every popover action that leads elsewhere hides the popup first, then runs
                    // the outward callback, so the popup never stays over the opened view.
                    notificationsPopup.hide();
                    if (onMarkAllNotificationsRead != null) {
                        onMarkAllNotificationsRead.run();
                    }
                },
                item -> {
                    notificationsPopup.hide();
                    // action() is never null because the record constructor substitutes a no-op.
                    item.action().run();
                },
                id -> onMarkNotificationRead.accept(id),
                id -> onMarkNotificationUnread.accept(id),
                () -> {
                    notificationsPopup.hide();
                    if (onOpenDiagnostics != null) {
                        onOpenDiagnostics.run();
                    }
                },
                () -> {
                    notificationsPopup.hide();
                    if (onOpenTerminal != null) {
                        onOpenTerminal.run();
                    }
                },
                () -> notificationsPopup.hide()
        );

        notificationsPopup.setAutoHide(true);
        notificationsPopup.setHideOnEscape(true);
        notificationsPopup.getContent().setAll(notificationPopoverPane);

        // The bell icon is returned so it can be stacked with the unread badge. The stack then
        // replaces the button's graphic.
        FontIcon bellIcon = configureActionButton(
                notificationsBtn,
                FontAwesomeSolid.BELL,
                "Alerts and recent activity",
                "topbar-tool-btn", "topbar-notifications-btn", "topbar-tool-btn-accent"
        );
        notificationsBadge.getStyleClass().add("topbar-notification-badge");
        // Hidden until setNotifications finds at least one unread item.
        notificationsBadge.setManaged(false);
        notificationsBadge.setVisible(false);
        notificationsGraphic.getChildren().setAll(bellIcon, notificationsBadge);
        // TOP_RIGHT overlays the count on the bell's corner inside the stack.
        javafx.scene.layout.StackPane.setAlignment(notificationsBadge, Pos.TOP_RIGHT);
        notificationsBtn.setGraphic(notificationsGraphic);
        notificationsBtn.setOnAction(e -> toggleNotificationsPopup());

        // The theme icon is a field, so setDarkMode can swap its glyph and animate it. This call
        // sets 17 px, configureActionButton resets it to 16, and setDarkMode puts it back to 17.
        themeIcon.setIconSize(17);
        themeIcon.getStyleClass().add("topbar-tool-icon");
        configureActionButton(
                themeBtn,
                themeIcon,
                "Switch theme",
                "topbar-tool-btn", "topbar-tool-btn-accent", "topbar-theme-btn"
        );
        themeBtn.setOnAction(e -> onThemeToggle.run());

        configureActionButton(
                aiBtn,
                FontAwesomeSolid.ROBOT,
                "Open AI assistant",
                "topbar-tool-btn", "topbar-tool-btn-accent", "topbar-ai-btn"
        );
        aiBtn.setOnAction(e -> onOpenAssistant.run());

        configureActionButton(
                terminalBtn,
                FontAwesomeSolid.TERMINAL,
                "Open terminal",
                "topbar-tool-btn", "topbar-tool-btn-neutral", "topbar-terminal-btn"
        );
        terminalBtn.setOnAction(e -> onOpenTerminal.run());

        configureActionButton(
                settingsBtn,
                FontAwesomeSolid.COG,
                "Application settings",
                "topbar-tool-btn", "topbar-tool-btn-neutral", "topbar-settings-btn"
        );
        settingsBtn.setOnAction(e -> onOpenSettings.run());

        configureActionButton(
                profileBtn,
                FontAwesomeSolid.USER_CIRCLE,
                "Account & Identity",
                "topbar-tool-btn", "topbar-tool-btn-profile", "topbar-profile-btn"
        );
        profileBtn.setOnAction(e -> onOpenProfile.run());

        configureActionButton(
                moreBtn,
                FontAwesomeSolid.ELLIPSIS_H,
                "More tools and options",
                "topbar-tool-btn", "topbar-tool-btn-neutral", "topbar-more-btn"
        );
        // The menu is rebuilt on each click, so it reflects which dock buttons
        // applyResponsiveLayout has hidden at that moment.
        moreBtn.setOnAction(e -> {
            rebuildMoreMenu();
            toggleMenu(moreMenu, moreBtn);
        });

        configureActionButton(
                searchQuickBtn,
                FontAwesomeSolid.SEARCH,
                "Search cluster resources (Ctrl+K)",
                "topbar-tool-btn", "topbar-search-quick-btn"
        );
        searchQuickBtn.setOnAction(e -> {
            if (onOpenCommandPalette != null) {
                onOpenCommandPalette.run();
            }
        });
        // Starts hidden. Only the responsive pass decides whether it replaces the launcher.
        setManagedVisible(searchQuickBtn, false);

        actionDockDivider.getStyleClass().add("topbar-action-dock-divider");
        actionDockDivider.setMinSize(1, 16);
        actionDockDivider.setPrefSize(1, 16);
        actionDockDivider.setMaxSize(1, 16);

        // Dock order: quick search, notifications, theme, AI, terminal, divider, settings,
        // profile, overflow. The divider splits primary tools from settings and profile.
        utilityRail.getChildren().setAll(searchQuickBtn, notificationsBtn, themeBtn, aiBtn, terminalBtn,
                actionDockDivider, settingsBtn, profileBtn, moreBtn);
        utilityRail.setAlignment(Pos.CENTER_RIGHT);
        utilityRail.getStyleClass().addAll("topbar-utility-rail", "topbar-action-dock");
        // USE_PREF_SIZE stops the rail from shrinking below its content. Narrower widths hide
        // buttons instead of compressing them.
        utilityRail.setMinWidth(Region.USE_PREF_SIZE);

        rightSection.getChildren().setAll(clusterTelemetryCapsule, utilityRail);
        rightSection.setAlignment(Pos.CENTER_RIGHT);
        rightSection.setSpacing(10);
        rightSection.setMinWidth(Region.USE_PREF_SIZE);
        contentRow.setRight(rightSection);
        
        // Widths of zero or less, seen before the first layout, are ignored so the bar is not
        // forced into ultra-narrow mode on startup.
        contentRow.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW != null && newW.doubleValue() > 0) {
                applyResponsiveLayout(newW.doubleValue());
            }
        });

        statusTrack.getStyleClass().add("topbar-status-track");
        statusTrack.setMaxWidth(Double.MAX_VALUE);
        statusTrack.setMinHeight(2);
        statusTrack.setPrefHeight(2);
        statusTrack.setMaxHeight(2);
        statusTrack.setTranslateY(0);
        statusFill.getStyleClass().add("topbar-status-fill");
        // Unmanaged, so the StackPane does not size or position it. Its place along the strip
        // comes only from translateX.
        statusFill.setManaged(false);
        statusFill.setVisible(false);
        // Fixed 254 px fill width. playRouteLoadWave uses this width to compute its start and end
        // offsets.
        statusFill.setMinWidth(254);
        statusFill.setPrefWidth(254);
        statusFill.setMaxWidth(254);
        statusFill.setMinHeight(2);
        statusFill.setPrefHeight(2);
        statusFill.setMaxHeight(2);
        statusFill.setTranslateY(0);
        statusLine.getChildren().setAll(statusTrack, statusFill);
        statusLine.getStyleClass().add("topbar-status-line");
        statusLine.setMaxWidth(Double.MAX_VALUE);
        statusLine.setMinHeight(2);
        statusLine.setPrefHeight(2);
        statusLine.setMaxHeight(2);
        statusLine.setTranslateY(0);
        // TOP_LEFT gives translateX a known origin at the strip's left edge for both track and
        // fill.
        javafx.scene.layout.StackPane.setAlignment(statusTrack, Pos.TOP_LEFT);
        javafx.scene.layout.StackPane.setAlignment(statusFill, Pos.TOP_LEFT);

        root.getChildren().setAll(contentRow, statusLine);

        // Seeds one unread info item, so the badge starts at "1".
        setNotifications(List.of(
                NotificationItem.info("Workspace ready", "Recent cluster and studio activity will appear here.")
        ));
        // Pushes the theme into both selectors and both popover panes. No animation plays because
        // darkMode is already true.
        setDarkMode(true);
    }

    public Node getNode() {
        return root;
    }

    // ── POPUP MENUS HELPER ──────────────────────────────────
    private void toggleMenu(ContextMenu menu, Button anchor) {
        // Hides the anchor's tooltip so it does not overlap the menu that is about to open.
        if (anchor.getTooltip() != null) {
            anchor.getTooltip().hide();
        }
        
        // Sync popup menu style container
        com.jalvezo.studio.view.util.PopupThemeSupport.syncContextMenu(menu, anchor);

        // Inline style is reapplied on every toggle, so the menu matches the current darkMode even
        // if the theme changed while it was closed.
        if (darkMode) {
            menu.setStyle(
                    "-fx-background-color: #122338;\n" +
                    "-fx-background-insets: 0;\n" +
                    "-fx-background-radius: 12;\n" +
                    "-fx-border-color: #203a59;\n" +
                    "-fx-border-width: 1;\n" +
                    "-fx-border-radius: 12;\n" +
                    "-fx-padding: 6;\n" +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.65), 18, 0.25, 0, 6);\n"
            );
        } else {
            menu.setStyle(
                    "-fx-background-color: #ffffff;\n" +
                    "-fx-background-insets: 0;\n" +
                    "-fx-background-radius: 12;\n" +
                    "-fx-border-color: #cbd5e1;\n" +
                    "-fx-border-width: 1;\n" +
                    "-fx-border-radius: 12;\n" +
                    "-fx-padding: 6;\n" +
                    "-fx-effect: dropshadow(gaussian, rgba(15, 23, 42, 0.12), 16, 0.1, 0, 6);\n"
            );
        }

        // Toggles the menu. When opening, it appears below the anchor with an 8 px vertical gap.
        if (menu.isShowing()) {
            menu.hide();
        } else {
            menu.show(anchor, javafx.geometry.Side.BOTTOM, 0, 8);
        }
    }

    // ── Custom Popover Support Methods ───────────────

    private void toggleNotificationsPopup() {
        // A second click on the bell only closes the popover. The open path below also closes the
        // profile and overflow menus.
        if (notificationsPopup.isShowing()) {
            notificationsPopup.hide();
            return;
        }
        // Hide other menus
        if (profileMenu.isShowing()) {
            profileMenu.hide();
        }
        if (moreMenu.isShowing()) {
            moreMenu.hide();
        }

        // Ensure theme is synchronized
        javafx.scene.Scene scene = root.getScene();
        if (scene != null) {
            // The popover is dark if the scene root carries "dark" or the darkMode field is true.
            // Light is used only when both agree on light.
            boolean dark = scene.getRoot().getStyleClass().contains("dark") || darkMode;
            notificationPopoverPane.setTheme(dark);

            // When the popup has a scene, its fill is made transparent and the owner scene's
            // stylesheets are copied over, skipping ones already present, so repeated opens do not
            // add duplicates.
            javafx.scene.Scene popupScene = notificationsPopup.getScene();
            if (popupScene != null) {
                popupScene.setFill(javafx.scene.paint.Color.TRANSPARENT);
                for (String sheet : scene.getStylesheets()) {
                    if (!popupScene.getStylesheets().contains(sheet)) {
                        popupScene.getStylesheets().add(sheet);
                    }
                }
            }
        }

        // Calculate anchor bounds on screen
        javafx.geometry.Bounds bounds = notificationsBtn.localToScreen(notificationsBtn.getBoundsInLocal());
        // localToScreen returns null when the button is not in a showing window, and then nothing
        // is shown. The popover is right-aligned to the bell: a bell edge at x=1200 gives x=770,
        // and an edge at x=300 gives -130, which is clamped to 10.
        if (bounds != null) {
            double popoverWidth = 430;
            double x = bounds.getMaxX() - popoverWidth;
            if (x < 10) x = 10;
            double y = bounds.getMaxY() + 8;

            notificationsPopup.show(notificationsBtn.getScene().getWindow(), x, y);
        }
    }

    /**
     * Same open and close pattern as the notifications popover, with a 350 px assumed width
     * anchored to the telemetry capsule. It also closes the notifications popup, which the
     * notifications toggle does not do for this one.
     */
    public void toggleTelemetryPopup() {
        if (telemetryPopup.isShowing()) {
            telemetryPopup.hide();
            return;
        }
        // Hide other menus/popups
        if (notificationsPopup.isShowing()) {
            notificationsPopup.hide();
        }
        if (profileMenu.isShowing()) {
            profileMenu.hide();
        }
        if (moreMenu.isShowing()) {
            moreMenu.hide();
        }

        // Identify active scene theme and sync
        javafx.scene.Scene scene = root.getScene();
        if (scene != null) {
            boolean dark = scene.getRoot().getStyleClass().contains("dark") || darkMode;
            if (telemetryPopoverPane != null) {
                telemetryPopoverPane.setTheme(dark);
            }

            javafx.scene.Scene popupScene = telemetryPopup.getScene();
            if (popupScene != null) {
                popupScene.setFill(javafx.scene.paint.Color.TRANSPARENT);
                for (String sheet : scene.getStylesheets()) {
                    if (!popupScene.getStylesheets().contains(sheet)) {
                        popupScene.getStylesheets().add(sheet);
                    }
                }
            }
        }

        // Calculate anchor bounds on screen
        javafx.geometry.Bounds bounds = clusterTelemetryCapsule.localToScreen(clusterTelemetryCapsule.getBoundsInLocal());
        if (bounds != null) {
            double popoverWidth = 350;
            double x = bounds.getMaxX() - popoverWidth;
            if (x < 10) x = 10;
            double y = bounds.getMaxY() + 8;

            telemetryPopup.show(clusterTelemetryCapsule.getScene().getWindow(), x, y);
        }
    }

    /**
     * Creates a 16 px icon and delegates to the shared setup. The icon is returned for callers
     * that need to wrap it, such as the bell.
     */
    private FontIcon configureActionButton(Button button, Ikon iconCode, String tooltipText, String... styleClasses) {
        FontIcon icon = FontIcon.of(iconCode);
        icon.setIconSize(16);
        icon.getStyleClass().add("topbar-tool-icon");
        configureActionButton(button, icon, tooltipText, styleClasses);
        return icon;
    }

    /**
     * Shared dock-button setup: a mouse-transparent icon, no focus traversal, a hand cursor, the
     * given style classes, a tooltip and press/release scaling.
     */
    private void configureActionButton(Button button, FontIcon icon, String tooltipText, String... styleClasses) {
        icon.setIconSize(16);
        icon.setMouseTransparent(true);
        button.setFocusTraversable(false);
        button.setCursor(javafx.scene.Cursor.HAND);
        button.getStyleClass().addAll(styleClasses);
        button.setGraphic(icon);
        installTooltip(button, tooltipText);
        installButtonMotion(button);
    }

    /**
     * Buttons get their tooltip through setTooltip, so later calls such as setDarkMode replace it.
     * Other nodes go through Tooltip.install.
     */
    private void installTooltip(Node node, String text) {
        if (node instanceof Button button) {
            button.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create(text, button));
        } else {
            javafx.scene.control.Tooltip.install(node, com.jalvezo.studio.view.util.TooltipSupport.create(text, node));
        }
    }

    /**
     * Press shrinks the button to 96% and release restores it, each through a short eased
     * transition.
     */
    private void installButtonMotion(Button button) {
        button.setOnMousePressed(e -> animateButtonScale(button, 0.96));
        button.setOnMouseReleased(e -> animateButtonScale(button, 1.0));
    }

    /**
     * A new 120 ms transition is created for each event and animates toward the target from the
     * current scale, so a quick press and release ends at 1.0.
     */
    private void animateButtonScale(Button button, double target) {
        javafx.animation.ScaleTransition transition =
                new javafx.animation.ScaleTransition(javafx.util.Duration.millis(120), button);
        transition.setToX(target);
        transition.setToY(target);
        transition.setInterpolator(javafx.animation.Interpolator.EASE_BOTH);
        transition.play();
    }

    /**
     * Dynamic responsive layout scaling based on current container width:
     * 1. Ultra-wide (>= 1340px)
     * 2. Wide (>= 1160px)
     * 3. Medium (>= 920px)
     * 4. Compact (>= 700px)
     * 5. Narrow (< 700px)
     * 6. Ultra-narrow (< 520px)
     *
     * @param availableWidth current width of TopBar container
     */
    public void applyResponsiveLayout(double availableWidth) {
        // Step 1: Render strict mode classes
        boolean ultraWide = availableWidth >= 1340;
        // Width bands are exclusive except ultra-narrow, which is a subset of narrow. For example,
        // 1000 is medium only, 600 is narrow only, and 480 is both narrow and ultra-narrow.
        boolean wide = availableWidth >= 1160 && availableWidth < 1340;
        boolean medium = availableWidth >= 920 && availableWidth < 1160;
        boolean compact = availableWidth >= 700 && availableWidth < 920;
        boolean narrow = availableWidth < 700;
        boolean ultraNarrow = availableWidth < 520;

        root.getStyleClass().removeAll(
                "topbar-wide", "topbar-medium", "topbar-compact", "topbar-narrow", "topbar-ultra-narrow"
        );
        // Ultra-wide adds no mode class, so styles for that width come from the base "topbar"
        // rules alone.
        if (ultraNarrow) {
            root.getStyleClass().add("topbar-ultra-narrow");
        } else if (narrow) {
            root.getStyleClass().add("topbar-narrow");
        } else if (compact) {
            root.getStyleClass().add("topbar-compact");
        } else if (medium) {
            root.getStyleClass().add("topbar-medium");
        } else if (wide) {
            root.getStyleClass().add("topbar-wide");
        }

        // Step 2: Adjust paddings
        contentRow.setPadding(new Insets(0, narrow ? 6 : (compact ? 10 : 14), 0, narrow ? 6 : (compact ? 10 : 14)));

        // Step 3: Scale Selector Visibility & Dimensions
        boolean showPrefix = ultraWide || wide || medium;
        // The content row's side padding above is 6 px narrow, 10 px compact and 14 px otherwise.
        // The selector prefixes show only from medium up, and the value width steps down
        // 150/110/95/80/65 from wide to ultra-narrow.
        if (contextSelector != null) {
            contextSelector.setPrefixVisible(showPrefix);
            double valWidth = ultraNarrow ? 65 : (narrow ? 80 : (compact ? 95 : (medium ? 110 : 150)));
            contextSelector.setValueMaxWidth(valWidth);
        }
        if (namespaceSelector != null) {
            namespaceSelector.setPrefixVisible(showPrefix);
            double valWidth = ultraNarrow ? 65 : (narrow ? 80 : (compact ? 95 : (medium ? 110 : 150)));
            namespaceSelector.setValueMaxWidth(valWidth);
        }

        // Step 4: Scale breadcrumb elements
        setManagedVisible(breadcrumbDivider1, ultraWide || wide || medium);
        // The risk badge disappears below 700 px, leaving the color cue only in the context pill's
        // icon.
        setManagedVisible(envRiskBadge, !narrow && !ultraNarrow);
        if (clusterHealthBadge != null) {
            setManagedVisible(clusterHealthBadge, !ultraNarrow);
            if (clusterHealthLabel != null) {
                // From compact down, the scope label is hidden and the badge keeps only its icon,
                // with tighter padding.
                setManagedVisible(clusterHealthLabel, !compact && !narrow && !ultraNarrow);
            }
            clusterHealthBadge.setPadding(compact || narrow ? new Insets(2, 5, 2, 4) : new Insets(2, 9, 2, 4));
        }
        // Depends on the badge visibility set just above, so this line must run after that call.
        setManagedVisible(breadcrumbDivider2, clusterHealthBadge != null && clusterHealthBadge.isVisible() && !ultraNarrow);
        // Latency shows only in wide and ultra-wide, and only while the last health report said
        // connected.
        latencyWidthAllowed = ultraWide || wide;
        setManagedVisible(latencyPill, latencyWidthAllowed && lastClusterConnected);
        setManagedVisible(pinnedNamespacesBar, false);

        // Step 5: Scale Telemetry Capsule visibility
        telemetryWidthAllowed = ultraWide || wide || medium;
        boolean showTelemetry = telemetryWidthAllowed && lastClusterConnected;
        // Telemetry takes space from medium up and only while connected. updateClusterHealthStyles
        // reuses the width rule stored by this pass.
        setManagedVisible(clusterTelemetryCapsule, showTelemetry);

        // Step 6: Scale search bar
        if (ultraWide) {
            // Ultra-wide uses a 260 px launcher with a medium-length placeholder, and wide uses
            // 160 px with "Search...". Below that, the center is detached and the quick button
            // takes over except in ultra-narrow mode.
            setManagedVisible(searchLauncherBox, true);
            searchPlaceholder.setText("Search resources, actions...");
            searchLauncherBox.setPrefWidth(260);
            setManagedVisible(searchQuickBtn, false);
            setManagedVisible(searchCenterContainer, true);
            contentRow.setCenter(searchCenterContainer);
        } else if (wide) {
            setManagedVisible(searchLauncherBox, true);
            searchPlaceholder.setText("Search...");
            searchLauncherBox.setPrefWidth(160);
            setManagedVisible(searchQuickBtn, false);
            setManagedVisible(searchCenterContainer, true);
            contentRow.setCenter(searchCenterContainer);
        } else {
            setManagedVisible(searchLauncherBox, false);
            setManagedVisible(searchQuickBtn, !ultraNarrow);
            setManagedVisible(searchCenterContainer, false);
            contentRow.setCenter(null);
        }

        // Step 7: Scale Action Buttons visibility
        setManagedVisible(notificationsBtn, true);
        setManagedVisible(themeBtn, true);
        // Dock thinning: notifications and theme always show, terminal from medium, AI from wide,
        // settings and profile only at ultra-wide.
        setManagedVisible(terminalBtn, ultraWide || wide || medium);
        setManagedVisible(aiBtn, ultraWide || wide);
        setManagedVisible(settingsBtn, ultraWide);
        setManagedVisible(profileBtn, ultraWide);

        // Divider separates the primary tools from settings/profile when both groups are shown
        boolean showDockDivider = (notificationsBtn.isVisible() || themeBtn.isVisible() || aiBtn.isVisible() || terminalBtn.isVisible())
                && (settingsBtn.isVisible() || profileBtn.isVisible());
        // The divider shows only when some primary tool and some settings or profile button are
        // both visible, which in practice means ultra-wide.
        setManagedVisible(actionDockDivider, showDockDivider);

        // && binds tighter than ||, so the search clause counts only when both the launcher and
        // the quick button are hidden. At 1400 px everything is visible and the overflow button
        // hides. At 1200 px settings is hidden, so the overflow button appears.
        boolean hasHiddenTools = !profileBtn.isVisible() || !settingsBtn.isVisible() ||
                                !aiBtn.isVisible() || !terminalBtn.isVisible() ||
                                !searchLauncherBox.isVisible() && !searchQuickBtn.isVisible();
        setManagedVisible(moreBtn, hasHiddenTools);
    }

    /**
     * Maps the flags to fixed widths and runs the normal responsive pass. narrow gives 520, which
     * is narrow but not ultra-narrow because that test is < 520. compact gives 700, the lowest
     * compact width.
     */
    public void setCompactMode(boolean compact, boolean narrow) {
        // Simulate a container width from the compact/narrow flags
        double simulatedWidth = narrow ? 520 : (compact ? 700 : 1340);
        applyResponsiveLayout(simulatedWidth);
    }

    // ── PUBLIC DELEGATES & CALLBACK SETTERS ───────────────
    public void setOnOpenCommandPalette(Runnable handler) {
        this.onOpenCommandPalette = handler != null ? handler : () -> {
        };
    }

    public void setOnMarkAllNotificationsRead(Runnable handler) {
        this.onMarkAllNotificationsRead = handler != null ? handler : () -> {
        };
    }

    /**
     * Stores the consumer and also pushes it to the popover pane, so the pane's own reference
     * matches the field.
     */
    public void setOnMarkNotificationRead(java.util.function.Consumer<String> cb) {
        this.onMarkNotificationRead = cb != null ? cb : id -> {
        };
        if (notificationPopoverPane != null) {
            notificationPopoverPane.setOnMarkRead(onMarkNotificationRead);
        }
    }

    public void setOnMarkNotificationUnread(java.util.function.Consumer<String> cb) {
        this.onMarkNotificationUnread = cb != null ? cb : id -> {
        };
        if (notificationPopoverPane != null) {
            notificationPopoverPane.setOnMarkUnread(onMarkNotificationUnread);
        }
    }

    /**
     * Case-insensitive substring checks, with PROD tested before STAG and DEV as the fallback. For
     * example, "cluster-live-eu" gives PROD, "team-qa" gives STAG, and "kind-local" or a null or
     * blank name gives DEV.
     */
    public static EnvironmentRisk detectEnvironmentRisk(String contextName) {
        if (contextName == null || contextName.isBlank()) {
            return EnvironmentRisk.DEV;
        }
        String lower = contextName.toLowerCase();
        if (lower.contains("prod") || lower.contains("prd") || lower.contains("live") || lower.contains("production")) {
            return EnvironmentRisk.PROD;
        }
        if (lower.contains("stag") || lower.contains("staging") || lower.contains("uat") ||
            lower.contains("preprod") || lower.contains("qa")) {
            return EnvironmentRisk.STAG;
        }
        return EnvironmentRisk.DEV;
    }

    private void updateEnvironmentBadge(String contextName) {
        // Applies the enum's colors as inline style and swaps the env-* class, removing all three
        // first so only one remains.
        EnvironmentRisk risk = detectEnvironmentRisk(contextName);
        envRiskBadge.setText("● " + risk.label);
        envRiskBadge.setStyle(String.format(
                "-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: %s; -fx-background-color: %s; " +
                "-fx-border-color: %s; -fx-border-width: 1; -fx-border-radius: 999; -fx-background-radius: 999; " +
                "-fx-padding: 1 6 1 6; -fx-font-smoothing-type: lcd;",
                risk.color, risk.bg, risk.border
        ));
        // The tooltip is reinstalled on each change so it describes the current risk level.
        installTooltip(envRiskBadge, risk.tooltip);
        envRiskBadge.getStyleClass().removeAll("env-prod", "env-stag", "env-dev");
        envRiskBadge.getStyleClass().add("env-" + risk.label.toLowerCase());
    }

    /**
     * The value is stored at once, and the UI update is queued on the FX thread, so this may be
     * called from a background thread.
     */
    public void setLatency(long latencyMs) {
        this.currentLatencyMs = latencyMs;
        Platform.runLater(() -> {
            // A value of zero or less, or a disconnected cluster, hides the pill. Otherwise 24 ms
            // gets the low color, 180 ms the middle color and 400 ms the high color.
            if (latencyMs > 0 && lastClusterConnected) {
                latencyPill.setVisible(latencyWidthAllowed);
                latencyPill.setManaged(latencyWidthAllowed);
                latencyLabel.setText(latencyMs + "ms");
                String color = latencyMs < 100 ? "#10b981" : (latencyMs < 250 ? "#fbbf24" : "#f87171");
                latencyDot.setIconColor(javafx.scene.paint.Color.web(color));
                latencyLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + color + ";");
                installTooltip(latencyPill, "API Server Latency: " + latencyMs + "ms • Heartbeat: Active");
            } else {
                latencyPill.setVisible(false);
                latencyPill.setManaged(false);
            }
        });
    }

    /**
     * Copies the given list, so later changes to the caller's list have no effect. Null clears all
     * pins. The pill rebuild is queued on the FX thread.
     */
    public void setPinnedNamespaces(java.util.List<String> list) {
        this.pinnedNamespaces.clear();
        if (list != null) {
            this.pinnedNamespaces.addAll(list);
        }
        Platform.runLater(this::rebuildPinnedNamespacesUI);
    }

    /**
     * Rebuilds every pill from the list. The active class is set by comparing with
     * getSelectedNamespace, which is null for "All namespaces", so no pill is active in that case.
     */
    public void rebuildPinnedNamespacesUI() {
        pinnedNamespacesBar.getChildren().clear();
        String current = getSelectedNamespace();
        for (String ns : pinnedNamespaces) {
            Button pill = new Button(ns);
            pill.getStyleClass().add("topbar-pinned-ns-pill");
            if (Objects.equals(ns, current)) {
                pill.getStyleClass().add("active");
            }
            pill.setCursor(javafx.scene.Cursor.HAND);
            pill.setFocusTraversable(false);
            // setSelectedNamespace resets the suppress flag in its finally block before this check
            // runs, so a pill click always reaches onNamespaceChanged.
            pill.setOnAction(e -> {
                setSelectedNamespace(ns);
                if (!suppressNamespaceCallback) {
                    onNamespaceChanged.accept(ns);
                }
                rebuildPinnedNamespacesUI();
            });
            installTooltip(pill, "Quick-switch to namespace: " + ns);
            pinnedNamespacesBar.getChildren().add(pill);
        }
    }

    /**
     * Values are clamped to 0–100 and rounded before display, and the whole update runs on the FX
     * thread.
     */
    public void setTelemetry(double cpuPercent, double ramPercent, String tooltipText) {
        Platform.runLater(() -> {
            int cpuInt = (int) Math.round(Math.max(0, Math.min(100, cpuPercent)));
            int memInt = (int) Math.round(Math.max(0, Math.min(100, ramPercent)));

            cpuValueLabel.setText(cpuInt + "%");
            memValueLabel.setText(memInt + "%");

            // Update gauge fills (track width is 20.0px)
            double cpuFillWidth = Math.max(2.0, Math.min(20.0, 20.0 * (cpuInt / 100.0)));
            // The fill is the percentage of 20 px, at least 2 px. For example, 83.6% rounds to 84
            // and gives 16.8 px, 0.4% rounds to 0 and is held at 2 px, and 130% clamps to 100 and
            // gives the full 20 px.
            double memFillWidth = Math.max(2.0, Math.min(20.0, 20.0 * (memInt / 100.0)));
            cpuBarFill.setPrefWidth(cpuFillWidth);
            memBarFill.setPrefWidth(memFillWidth);

            // Below 70 uses the default color, 70–84 the elevated color and 85 or more the high
            // color. The value text takes the tint only from 70 up and stays neutral otherwise.
            String cpuColor = cpuInt >= 85 ? "#f87171" : (cpuInt >= 70 ? "#fbbf24" : "#38bdf8");
            String memColor = memInt >= 85 ? "#f87171" : (memInt >= 70 ? "#fbbf24" : "#10b981");

            cpuIcon.setIconColor(javafx.scene.paint.Color.web(cpuColor));
            cpuValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (cpuInt >= 70 ? cpuColor : "#e2e8f0") + ";");
            cpuBarFill.setStyle("-fx-background-color: " + cpuColor + "; -fx-background-radius: 999;");

            memIcon.setIconColor(javafx.scene.paint.Color.web(memColor));
            memValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + (memInt >= 70 ? memColor : "#e2e8f0") + ";");
            memBarFill.setStyle("-fx-background-color: " + memColor + "; -fx-background-radius: 999;");

            // Combine tooltip summary containing gauges
            String healthHint = cpuInt < 85 && memInt < 85 
                    ? (cpuInt < 70 && memInt < 70 ? "✓ Healthy Resource Allocation" : "⚡ Elevated Cluster Load") 
                    : "⚠️ Cluster High Resource Pressure";
            
            // A non-blank tooltipText replaces the generated summary. The summary says healthy
            // when both values are below 70, high pressure when either reaches 85, and elevated
            // otherwise. For example, CPU 84 and MEM 40 give the elevated hint.
            String text = (tooltipText != null && !tooltipText.isBlank())
                    ? tooltipText
                    : String.format(Locale.ROOT, "Live Cluster Resource Telemetry\nCPU: %d%% • Memory: %d%%\n%s — Click to inspect gauges",
                        cpuInt, memInt, healthHint);
            installTooltip(clusterTelemetryCapsule, text);

            // The popover receives the raw, unclamped arguments, not the rounded values shown in
            // the capsule.
            if (telemetryPopoverPane != null) {
                telemetryPopoverPane.setMetrics(cpuPercent, ramPercent);
            }
        });
    }

    /**
     * Adds one entry per hidden tool, based on isVisible at click time. It depends on
     * applyResponsiveLayout having run first and mirrors its search rule: the palette entry
     * appears only when both search controls are hidden.
     */
    private void rebuildMoreMenu() {
        moreMenu.getItems().clear();
        if (searchQuickBtn != null && !searchQuickBtn.isVisible() && !searchLauncherBox.isVisible()) {
            MenuItem item = new MenuItem("Search / Command Palette", FontIcon.of(FontAwesomeSolid.SEARCH));
            item.setOnAction(e -> onOpenCommandPalette.run());
            moreMenu.getItems().add(item);
        }
        if (aiBtn != null && !aiBtn.isVisible()) {
            MenuItem item = new MenuItem("AI Assistant", FontIcon.of(FontAwesomeSolid.ROBOT));
            item.setOnAction(e -> onOpenAssistant.run());
            moreMenu.getItems().add(item);
        }
        if (terminalBtn != null && !terminalBtn.isVisible()) {
            MenuItem item = new MenuItem("Terminal", FontIcon.of(FontAwesomeSolid.TERMINAL));
            item.setOnAction(e -> onOpenTerminal.run());
            moreMenu.getItems().add(item);
        }
        if (settingsBtn != null && !settingsBtn.isVisible()) {
            MenuItem item = new MenuItem("Settings", FontIcon.of(FontAwesomeSolid.COG));
            item.setOnAction(e -> onOpenSettings.run());
            moreMenu.getItems().add(item);
        }
        if (profileBtn != null && !profileBtn.isVisible()) {
            MenuItem item = new MenuItem("Profile & Preferences", FontIcon.of(FontAwesomeSolid.USER_CIRCLE));
            item.setOnAction(e -> onOpenProfile.run());
            moreMenu.getItems().add(item);
        }
    }

    /**
     * Toggles managed and visible together, so a hidden node also gives up its layout space. Null
     * nodes are ignored.
     */
    private void setManagedVisible(Node node, boolean visible) {
        if (node == null) {
            return;
        }
        node.setManaged(visible);
        node.setVisible(visible);
    }

    public void setOnToggleSidebar(Runnable cb) {
        this.onToggleSidebar = cb != null ? cb : () -> {
        };
    }

    /**
     * Adds or removes the "sidebar-is-collapsed" class without duplicates and sets a tooltip that
     * describes what a click will do next.
     */
    public void setSidebarCollapsed(boolean collapsed) {
        if (sidebarToggleBtn != null) {
            if (collapsed) {
                if (!sidebarToggleBtn.getStyleClass().contains("sidebar-is-collapsed")) {
                    sidebarToggleBtn.getStyleClass().add("sidebar-is-collapsed");
                }
                installTooltip(sidebarToggleBtn, "Expand navigation sidebar (Ctrl+B)");
            } else {
                sidebarToggleBtn.getStyleClass().remove("sidebar-is-collapsed");
                installTooltip(sidebarToggleBtn, "Collapse sidebar to rail (Ctrl+B)");
            }
        }
    }

    /**
     * Exposes the popover so callers can feed it data directly. It is non-null after construction.
     */
    public com.jalvezo.studio.view.component.metrics.ClusterTelemetryPopoverPane getTelemetryPopoverPane() {
        return telemetryPopoverPane;
    }

    /**
     * Compact pill selector with a filterable popup list, used for the context and namespace.
     */
    public static class CockpitSelector {
        /**
         * The title drives the prompt, empty-state text and header. Compared case-insensitively,
         * it also decides whether the selector uses namespace or context colors and icons.
         */
        private final String title;
        private final Ikon iconCode;
        private final boolean isNamespace;
        private final boolean isContext;
        private final HBox pillNode = new HBox(6);
        private final FontIcon icon;
        private final javafx.scene.layout.StackPane iconBox;
        private final Label prefixLabel;
        private final Label valueLabel;
        private final FontIcon chevronIcon;

        private final Popup popup = new Popup();
        private final javafx.scene.layout.StackPane popupContainer = new javafx.scene.layout.StackPane();
        private final Region shadowBackdrop = new Region(); // Solid layer behind the card container (z-index 0 base)
        private final VBox popupRoot = new VBox(6);
        private final HBox searchBox = new HBox(8);
        private final FontIcon searchIcon = FontIcon.of(FontAwesomeSolid.SEARCH);
        private final TextField searchField = new TextField();
        private final Label escBadge = new Label("ESC");
        
        private final Label catTitle = new Label();
        private final Label countLabel = new Label();
        
        private final VBox itemsContainer = new VBox(3);
        private final ScrollPane scrollPane = new ScrollPane(itemsContainer);
        
        private final VBox emptyBox = new VBox(6);
        private final FontIcon emptyIcon = FontIcon.of(FontAwesomeSolid.SEARCH);
        private final Label emptyText = new Label();
        
        private final VBox footerBox = new VBox();
        private String footerLabelText;
        private Ikon footerIconCode;
        private Runnable footerActionRunnable;

        private final List<String> allItems = new ArrayList<>();
        /**
         * Immutable list from Stream.toList. It shares its index space with rowNodes and
         * highlightedIndex, so all three must be rebuilt together.
         */
        private List<String> currentFiltered = new ArrayList<>();
        private final List<HBox> rowNodes = new ArrayList<>();
        /**
         * Index into currentFiltered of the keyboard or hover highlight, or -1 when the filter
         * matches nothing.
         */
        private int highlightedIndex = -1;
        /**
         * The current value, which may be absent from allItems when set through setValue. It is
         * restored to the pill label when loading ends.
         */
        private String selectedValue = null;

        /**
         * The selection listener fires only on user picks (selectItem). The value listener below
         * also fires for setValue, and it stays null until set, so both are null-checked before
         * use.
         */
        private java.util.function.Consumer<String> selectionChangedListener = s -> {
        };
        /**
         * The selector keeps its own darkMode, which the owner pushes through setDarkMode.
         */
        private boolean darkMode = true;
        /**
         * While true, togglePopup does nothing, so the list cannot open with stale items.
         */
        private boolean loading = false;
        private java.util.function.Consumer<String> valueChangedListener;

        // Modern distinct color resolution based on keywords
        private record ItemIconSpec(
                Ikon icon,
                String darkIconColor,
                String darkPlateBg,
                String darkPlateBorder,
                String lightIconColor,
                String lightPlateBg,
                String lightPlateBorder
        ) {}

        /**
         * Rules are tested in order and the first match wins. "monitoring-system" gets the COG
         * spec because the system rule comes first, "auth-gateway" gets the network spec before
         * the security rule, and "test-cloud" gets the dev spec before the cloud rule. Null
         * becomes "" and falls through to the default.
         */
        private ItemIconSpec resolveItemIcon(String item) {
            String lower = item == null ? "" : item.trim().toLowerCase();
            if (isNamespace) {
                // Namespace colors
                if (lower.startsWith("kube-") || lower.contains("system")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.COG, "#94a3b8", "#1e293b", "#334155",
                            "#475569", "#f1f5f9", "#cbd5e1"
                    );
                }
                if (lower.contains("monitor") || lower.contains("prom") || lower.contains("grafana") || lower.contains("alert")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.CHART_LINE, "#f43f5e", "#310d18", "#881337",
                            "#e11d48", "#ffe4e6", "#fecdd3"
                    );
                }
                if (lower.contains("ingress") || lower.contains("traefik") || lower.contains("istio") || 
                    lower.contains("network") || lower.contains("gateway") || lower.contains("envoy")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.NETWORK_WIRED, "#06b6d4", "#082933", "#155e75",
                            "#0891b2", "#cffafe", "#a5f3fc"
                    );
                }
                if (lower.contains("sec") || lower.contains("cert") || lower.contains("vault") || 
                    lower.contains("auth") || lower.contains("key")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.SHIELD_ALT, "#818cf8", "#1e1b4b", "#3730a3",
                            "#4f46e5", "#e0e7ff", "#c7d2fe"
                    );
                }
                if (lower.contains("storage") || lower.contains("database") || lower.contains("db") || 
                    lower.contains("volume")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.BOXES, "#818cf8", "#171a47", "#3730a3",
                            "#4f46e5", "#e0e7ff", "#c7d2fe"
                    );
                }
                // Default namespace
                return new ItemIconSpec(
                        FontAwesomeSolid.LAYER_GROUP, "#06b6d4", "#082933", "#155e75",
                        "#0891b2", "#cffafe", "#a5f3fc"
                );
            } else {
                // Context colors
                if (lower.contains("prod")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.SERVER, "#38bdf8", "#082845", "#0369a1",
                            "#0284c7", "#e0f2fe", "#bae6fd"
                    );
                }
                if (lower.contains("stage")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.SERVER, "#818cf8", "#171a47", "#3730a3",
                            "#4f46e5", "#e0e7ff", "#c7d2fe"
                    );
                }
                if (lower.contains("dev") || lower.contains("local") || lower.contains("minikube") || 
                    lower.contains("kind") || lower.contains("test")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.SERVER, "#14b8a6", "#042f2e", "#0f766e",
                            "#0d9488", "#ccfbf1", "#99f6e4"
                    );
                }
                if (lower.contains("monitor") || lower.contains("observ")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.CHART_LINE, "#f43f5e", "#310d18", "#881337",
                            "#e11d48", "#ffe4e6", "#fecdd3"
                    );
                }
                if (lower.contains("cloud") || lower.contains("aws") || lower.contains("gcp") || lower.contains("azure")) {
                    return new ItemIconSpec(
                            FontAwesomeSolid.GLOBE, "#38bdf8", "#0e223b", "#1e4068",
                            "#0284c7", "#f0f9ff", "#bae6fd"
                    );
                }
                // Default context
                return new ItemIconSpec(
                        FontAwesomeSolid.SERVER, "#38bdf8", "#0e223b", "#1e4068",
                        "#0284c7", "#f0f9ff", "#bae6fd"
                );
            }
        }

        /**
         * Builds the pill, then the popup, then applies theme styles. updateThemeStyles styles
         * popup nodes, so setupPopup must run first.
         */
        public CockpitSelector(String title, Ikon iconCode, String placeholder) {
            this.title = title;
            this.iconCode = iconCode;
            // Only the exact titles "namespace" and "context", in any case, select the specialised
            // colors and header. Any other title uses the context color path.
            this.isNamespace = title != null && title.equalsIgnoreCase("namespace");
            this.isContext = title != null && title.equalsIgnoreCase("context");

            // Pill Icon
            icon = FontIcon.of(iconCode);
            icon.setIconSize(11);
            icon.getStyleClass().add("topbar-filter-icon");
            iconBox = new javafx.scene.layout.StackPane(icon);
            iconBox.getStyleClass().add("topbar-filter-icon-box");
            iconBox.setMouseTransparent(true);
            iconBox.setMinSize(20, 20);
            iconBox.setPrefSize(20, 20);
            iconBox.setMaxSize(20, 20);
            iconBox.setAlignment(javafx.geometry.Pos.CENTER);
            iconBox.setSnapToPixel(true);

            // Pill Prefix
            prefixLabel = new Label(title + ":");
            prefixLabel.getStyleClass().addAll("topbar-filter-label", "topbar-selector-prefix");
            prefixLabel.setMouseTransparent(true);

            // Pill Value Label
            valueLabel = new Label(placeholder);
            valueLabel.getStyleClass().add("topbar-selector-value");
            valueLabel.setMouseTransparent(true);

            // Chevron
            chevronIcon = FontIcon.of(FontAwesomeSolid.CHEVRON_DOWN);
            chevronIcon.setIconSize(9);
            chevronIcon.getStyleClass().add("topbar-selector-chevron");
            chevronIcon.setMouseTransparent(true);

            // Pill Layout
            pillNode.getChildren().setAll(iconBox, prefixLabel, valueLabel, chevronIcon);
            pillNode.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            pillNode.getStyleClass().addAll("topbar-cockpit-pill", "topbar-selector", "topbar-filter-group", 
                    isNamespace ? "namespace-pill" : "context-pill");
            pillNode.setCursor(javafx.scene.Cursor.HAND);
            // A click anywhere on the pill toggles the popup. The children are mouse-transparent,
            // so the click always reaches the pill.
            pillNode.setOnMouseClicked(e -> togglePopup());

            setupPopup();
            updateThemeStyles();
        }

        public VBox getPopupRoot() {
            return popupRoot;
        }

        public javafx.scene.layout.StackPane getPopupContainer() {
            return popupContainer;
        }

        private void setupPopup() {
            // Auto-hide closes the popup on an outside click. onHidden then restores the chevron
            // and removes the open class.
            popup.setAutoHide(true);
            popup.setHideOnEscape(true);

            // 1. Configure wrapper root container
            popupContainer.setPadding(new Insets(8));
            popupContainer.setStyle("-fx-background-color: transparent;");
            popupContainer.setSnapToPixel(true);

            // 2. Configure solid shadow backdrop (z-index 0)
            shadowBackdrop.setMouseTransparent(true);

            // 3. Configure fully opaque inner card (z-index 1)
            popupRoot.getStyleClass().addAll("topbar-selector-popup", "dark");
            popupRoot.setMinWidth(320);
            popupRoot.setPrefWidth(340);
            popupRoot.setMaxWidth(380);
            popupRoot.setSnapToPixel(true);

            // Search textbox & box setup
            searchIcon.setIconSize(13);
            searchIcon.setMouseTransparent(true);

            searchField.setPromptText("Filter " + title.toLowerCase() + "s...");
            searchField.getStyleClass().add("topbar-selector-search-field");
            HBox.setHgrow(searchField, Priority.ALWAYS);
            // Each keystroke rebuilds the rows from allItems, which also resets the highlight to
            // the selected value or the first match.
            searchField.textProperty().addListener((obs, oldVal, newVal) -> rebuildItems(newVal));

            searchField.focusedProperty().addListener((obs, oldVal, isFocused) -> updateSearchBoxStyle(isFocused));

            // The arrow keys move the highlight, Enter picks it and Escape closes the popup. Each
            // handled key is consumed so the text field does not also act on it.
            searchField.setOnKeyPressed(e -> {
                if (e.getCode() == javafx.scene.input.KeyCode.DOWN) {
                    if (!currentFiltered.isEmpty()) {
                        // Clamped at the last row. After a rebuild the highlight is already 0 or
                        // more, so the first DOWN moves to the next row.
                        highlightedIndex = Math.min(currentFiltered.size() - 1, highlightedIndex + 1);
                        refreshAllRowStyles();
                        scrollToHighlighted();
                    }
                    e.consume();
                } else if (e.getCode() == javafx.scene.input.KeyCode.UP) {
                    if (!currentFiltered.isEmpty()) {
                        highlightedIndex = Math.max(0, highlightedIndex - 1);
                        refreshAllRowStyles();
                        scrollToHighlighted();
                    }
                    e.consume();
                } else if (e.getCode() == javafx.scene.input.KeyCode.ENTER) {
                    // Enter picks the highlighted match. After typing a filter, the highlight sits
                    // on the first match, unless the selected value is among the matches, in which
                    // case it sits there.
                    if (highlightedIndex >= 0 && highlightedIndex < currentFiltered.size()) {
                        selectItem(currentFiltered.get(highlightedIndex));
                    }
                    e.consume();
                } else if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                    popup.hide();
                    e.consume();
                }
            });

            escBadge.getStyleClass().add("topbar-selector-esc-badge");
            escBadge.setMouseTransparent(true);

            searchBox.getChildren().setAll(searchIcon, searchField, escBadge);
            searchBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            searchBox.getStyleClass().add("topbar-selector-search-box");
            searchBox.setSnapToPixel(true);

            // Category Header setup
            String catText = title.equalsIgnoreCase("context") ? "CONTEXTS" : 
                             title.equalsIgnoreCase("namespace") ? "NAMESPACES" : title.toUpperCase();
            // Fixed headers for the two known titles, otherwise the title in upper case.
            catTitle.setText(catText);
            catTitle.getStyleClass().add("topbar-selector-cat-title");

            Region headerSpacer = new Region();
            HBox.setHgrow(headerSpacer, Priority.ALWAYS);

            countLabel.getStyleClass().add("topbar-selector-count-badge");
            HBox headerBox = new HBox(6, catTitle, headerSpacer, countLabel);
            headerBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            headerBox.setPadding(new Insets(3, 4, 1, 4));
            headerBox.getStyleClass().add("topbar-selector-header-box");

            // Scroll pane configuration
            scrollPane.setFitToWidth(true);
            scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // Caps the list at 260 px, and the vertical bar appears as needed. There is no
            // horizontal scrolling, and rows fit the width.
            scrollPane.setMaxHeight(260);
            scrollPane.getStyleClass().add("topbar-selector-scroll");
            scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-color: transparent; -fx-padding: 0;");
            scrollPane.setSnapToPixel(true);

            itemsContainer.getStyleClass().add("topbar-selector-items-container");
            itemsContainer.setStyle("-fx-background-color: transparent;");
            itemsContainer.setSnapToPixel(true);

            // Empty state
            emptyIcon.setIconSize(16);
            emptyText.setText("No matching " + title.toLowerCase() + "s");
            emptyBox.setAlignment(javafx.geometry.Pos.CENTER);
            emptyBox.setPadding(new Insets(20, 12, 20, 12));
            emptyBox.getChildren().setAll(emptyIcon, emptyText);
            // The empty state starts hidden. rebuildItems swaps it with the scroll pane whenever
            // the filter has no matches.
            emptyBox.setVisible(false);
            emptyBox.setManaged(false);

            footerBox.getStyleClass().add("topbar-selector-footer-box");
            footerBox.setVisible(false);
            footerBox.setManaged(false);
            footerBox.setSnapToPixel(true);

            // Fixed card order: search, header, list, empty state, footer. The hidden members are
            // unmanaged, so they add no gaps.
            popupRoot.getChildren().setAll(searchBox, headerBox, scrollPane, emptyBox, footerBox);

            // Stack the solid backdrop shadow layer beneath the inner card
            popupContainer.getChildren().setAll(shadowBackdrop, popupRoot);
            popup.getContent().setAll(popupContainer);

            // Each opening resets the filter and rebuilds with an empty query, even if the text
            // was already empty. Focus is requested later through runLater because the field
            // cannot take focus before the window is showing.
            popup.setOnShowing(e -> {
                if (!pillNode.getStyleClass().contains("is-open")) {
                    pillNode.getStyleClass().add("is-open");
                }
                String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");
                chevronIcon.setRotate(180);
                chevronIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));

                searchField.clear();
                rebuildItems("");
                updateSearchBoxStyle(true); // Focus border
                javafx.application.Platform.runLater(() -> {
                    searchField.requestFocus();
                    scrollToHighlighted();
                });
            });
            // Restores the closed look. Rotation goes back to 0 while the chevron keeps the accent
            // color.
            popup.setOnHidden(e -> {
                pillNode.getStyleClass().remove("is-open");
                String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");
                chevronIcon.setRotate(0);
                chevronIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
            });
        }

        /**
         * Rebuilds every row from scratch. rowNodes and currentFiltered are refilled in the same
         * order so refreshAllRowStyles can pair them by index.
         */
        private void rebuildItems(String filter) {
            itemsContainer.getChildren().clear();
            rowNodes.clear();

            String query = filter == null ? "" : filter.trim().toLowerCase();
            currentFiltered = allItems.stream()
                    .filter(it -> query.isEmpty() || it.toLowerCase().contains(query))
                    .toList();

            // Shows "12 total" when nothing is filtered out and "3 of 12" otherwise. An empty list
            // reads "0 total".
            countLabel.setText(currentFiltered.size() + (currentFiltered.size() == allItems.size() ? " total" : " of " + allItems.size()));

            boolean hasMatches = !currentFiltered.isEmpty();
            emptyBox.setVisible(!hasMatches);
            emptyBox.setManaged(!hasMatches);
            scrollPane.setVisible(hasMatches);
            scrollPane.setManaged(hasMatches);

            // Select or default highlighted index
            if (selectedValue != null && currentFiltered.contains(selectedValue)) {
                // The highlight starts on the selected value if it survives the filter, else on
                // the first match, else -1.
                highlightedIndex = currentFiltered.indexOf(selectedValue);
            } else if (!currentFiltered.isEmpty()) {
                highlightedIndex = 0;
            } else {
                highlightedIndex = -1;
            }

            String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");

            // index is copied into a final local so the hover lambda captures this row's position.
            for (int i = 0; i < currentFiltered.size(); i++) {
                final int index = i;
                String item = currentFiltered.get(i);
                boolean isSelected = Objects.equals(item, selectedValue);

                // Resolve vibrant background and colors based on item keyword
                ItemIconSpec spec = resolveItemIcon(item);

                HBox row = new HBox(10);
                row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                row.getStyleClass().add("topbar-selector-row");
                row.setCursor(javafx.scene.Cursor.HAND);
                // The item text is stored as user data on the row. The style refresh reads items
                // from currentFiltered, not from here.
                row.setUserData(item);
                row.setSnapToPixel(true);

                // Icon plate
                javafx.scene.layout.StackPane iconPlate = new javafx.scene.layout.StackPane();
                iconPlate.setMinSize(26, 26);
                iconPlate.setPrefSize(26, 26);
                iconPlate.setMaxSize(26, 26);
                iconPlate.setAlignment(javafx.geometry.Pos.CENTER);
                iconPlate.setSnapToPixel(true);

                FontIcon rowIcon = FontIcon.of(spec.icon());
                rowIcon.setIconSize(13);
                iconPlate.getChildren().add(rowIcon);

                Label nameLabel = new Label(item);
                nameLabel.getStyleClass().add("topbar-selector-row-name");
                nameLabel.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(nameLabel, Priority.ALWAYS);

                row.getChildren().addAll(iconPlate, nameLabel);

                // Highlight checkmark if selected
                if (isSelected) {
                    // Only the selected row gets a trailing check icon. refreshAllRowStyles reads
                    // only children 0 and 1, so the check does not disturb it.
                    FontIcon checkIcon = FontIcon.of(FontAwesomeSolid.CHECK);
                    checkIcon.setIconSize(12);
                    checkIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
                    row.getChildren().add(checkIcon);
                }

                // Inline backgrounds/borders for dynamic plates & accent outlines.
                applyRowStyle(row, iconPlate, rowIcon, nameLabel, spec, isSelected, index == highlightedIndex);

                // Hover moves the shared highlight to this row and restyles all rows, so only one
                // row looks highlighted across mouse and keyboard.
                row.setOnMouseEntered(e -> {
                    highlightedIndex = index;
                    refreshAllRowStyles();
                });
                // A click selects directly. selectItem hides the popup and notifies both
                // listeners.
                row.setOnMouseClicked(e -> selectItem(item));

                rowNodes.add(row);
                itemsContainer.getChildren().add(row);
            }
        }

        /**
         * Precedence is selected, then highlighted, then plain. A selected row keeps its accent
         * look even under the highlight, and the plain row keeps a transparent 1.5 px border so
         * the row height does not jump.
         */
        private void applyRowStyle(HBox row, javafx.scene.layout.StackPane iconPlate, FontIcon icon, Label label,
                                   ItemIconSpec spec, boolean isSelected, boolean isHighlighted) {
            String fontFamily = "'Inter', 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif";
            String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");

            if (isSelected) {
                String activeBg = isNamespace ? (darkMode ? "#0c2531" : "#ecfeff") : (darkMode ? "#132b47" : "#e0f2fe");
                String activeBorder = accentColor;
                row.setStyle("-fx-background-color: " + activeBg + "; -fx-border-color: " + activeBorder + "; -fx-border-width: 1.5; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 6 10;");

                // Active icon plate
                String plateBg = isNamespace ? (darkMode ? "#0891b2" : "#06b6d4") : "#0284c7";
                String plateBorder = isNamespace ? (darkMode ? "#22d3ee" : "#0e7490") : (darkMode ? "#38bdf8" : "#0369a1");
                iconPlate.setStyle("-fx-background-color: " + plateBg + "; -fx-border-color: " + plateBorder + "; -fx-border-width: 1; -fx-border-radius: 6; -fx-background-radius: 6;");
                icon.setIconColor(javafx.scene.paint.Color.web("#ffffff"));

                // Active text
                String textFill = darkMode ? "#ffffff" : accentColor;
                label.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd; -fx-text-fill: " + textFill + ";");
            } else if (isHighlighted) {
                String hoverBg = isNamespace ? (darkMode ? "#08202d" : "#f0fdfa") : (darkMode ? "#0f243c" : "#f0f9ff");
                String hoverBorder = isNamespace ? (darkMode ? "#0e7490" : "#a5f3fc") : (darkMode ? "#255382" : "#93c5fd");
                row.setStyle("-fx-background-color: " + hoverBg + "; -fx-border-color: " + hoverBorder + "; -fx-border-width: 1.5; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 6 10;");

                String plateBg = darkMode ? spec.darkPlateBg() : spec.lightPlateBg();
                String plateBorder = darkMode ? spec.darkIconColor() : spec.lightIconColor(); // use icon color as border for glowing plates
                String iconColor = darkMode ? spec.darkIconColor() : spec.lightIconColor();
                iconPlate.setStyle("-fx-background-color: " + plateBg + "; -fx-border-color: " + plateBorder + "; -fx-border-width: 1; -fx-border-radius: 6; -fx-background-radius: 6;");
                icon.setIconColor(javafx.scene.paint.Color.web(iconColor));

                String textFill = darkMode ? "#ffffff" : "#0f172a";
                label.setStyle("-fx-font-size: 13px; -fx-font-weight: 600; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd; -fx-text-fill: " + textFill + ";");
            } else {
                row.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-border-width: 1.5; -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 6 10;");
                String plateBg = darkMode ? spec.darkPlateBg() : spec.lightPlateBg();
                String plateBorder = darkMode ? spec.darkPlateBorder() : spec.lightPlateBorder();
                String iconColor = darkMode ? spec.darkIconColor() : spec.lightIconColor();
                iconPlate.setStyle("-fx-background-color: " + plateBg + "; -fx-border-color: " + plateBorder + "; -fx-border-width: 1; -fx-border-radius: 6; -fx-background-radius: 6;");
                icon.setIconColor(javafx.scene.paint.Color.web(iconColor));

                String textFill = darkMode ? "#ffffff" : "#0f172a";
                label.setStyle("-fx-font-size: 13px; -fx-font-weight: 600; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd; -fx-text-fill: " + textFill + ";");
            }
        }

        /**
         * Restyles rows in place without rebuilding. It relies on child 0 being the icon plate
         * (holding the icon) and child 1 being the label, so changing the row layout in
         * rebuildItems would break these casts.
         */
        private void refreshAllRowStyles() {
            for (int i = 0; i < rowNodes.size(); i++) {
                // Guards against rowNodes and currentFiltered drifting apart in length.
                if (i >= currentFiltered.size()) continue;
                HBox row = rowNodes.get(i);
                String item = currentFiltered.get(i);
                boolean isSelected = Objects.equals(item, selectedValue);
                ItemIconSpec spec = resolveItemIcon(item);

                javafx.scene.layout.StackPane iconPlate = (javafx.scene.layout.StackPane) row.getChildren().get(0);
                FontIcon icon = (FontIcon) iconPlate.getChildren().get(0);
                Label label = (Label) row.getChildren().get(1);

                applyRowStyle(row, iconPlate, icon, label, spec, isSelected, i == highlightedIndex);
            }
        }

        /**
         * Maps the index linearly onto the scroll range, assuming rows of equal height. Index 5 of
         * 11 rows gives 0.5. With one row nothing scrolls.
         */
        private void scrollToHighlighted() {
            if (highlightedIndex >= 0 && highlightedIndex < rowNodes.size()) {
                if (rowNodes.size() > 1) {
                    double vval = (double) highlightedIndex / (rowNodes.size() - 1);
                    scrollPane.setVvalue(vval);
                }
            }
        }

        /**
         * Order matters: the label updates first, then the popup hides, then the value listener
         * runs, then the selection listener. The owner's handlers therefore see the popup already
         * closed.
         */
        private void selectItem(String item) {
            this.selectedValue = item;
            this.valueLabel.setText(item != null ? item : "");
            this.popup.hide();
            if (valueChangedListener != null) {
                valueChangedListener.accept(item);
            }
            if (selectionChangedListener != null) {
                selectionChangedListener.accept(item);
            }
        }

        /**
         * Opening is blocked while loading or disabled. Closing also goes through this guard.
         */
        public void togglePopup() {
            if (loading || pillNode.isDisabled()) return;
            if (popup.isShowing()) {
                popup.hide();
            } else {
                showPopup();
            }
        }

        public void showPopup() {
            if (pillNode.getScene() == null || pillNode.getScene().getWindow() == null) return;

            javafx.scene.Scene ownerScene = pillNode.getScene();
            // Converts a point 4 px below the pill to screen space. A pill at (400, 20) that is 30
            // px high yields (400, 54), and the target becomes (392, 50). With the container's 8
            // px padding, the card starts at x=400, aligned with the pill, and at y=58, 8 px below
            // it.
            Point2D screenPos = pillNode.localToScreen(0, pillNode.getHeight() + 4);
            if (screenPos != null) {
                double targetX = Math.round(screenPos.getX() - 8); // Offset left by popupContainer padding to align exactly
                double targetY = Math.round(screenPos.getY() - 4); // Shift up 4px to counteract top padding gap
                // Requires a scene and window, checked at the top. Without them the method returns
                // silently.
                popup.show(pillNode.getScene().getWindow(), targetX, targetY);
                javafx.scene.Scene popupScene = popup.getScene();
                if (popupScene != null) {
                    popupScene.setFill(javafx.scene.paint.Color.TRANSPARENT);
                    for (String sheet : ownerScene.getStylesheets()) {
                        if (!popupScene.getStylesheets().contains(sheet)) {
                            popupScene.getStylesheets().add(sheet);
                        }
                    }
                    com.jalvezo.studio.view.util.PopupThemeSupport.syncPopupNode(popupRoot, pillNode);
                }
            }
        }

        /**
         * Stores the footer parts and rebuilds at once. A null label or action hides the footer.
         */
        public void setFooterAction(String label, Ikon icon, Runnable action) {
            this.footerLabelText = label;
            this.footerIconCode = icon;
            this.footerActionRunnable = action;
            rebuildFooter();
        }

        /**
         * Recreates all footer nodes on every call. updateThemeStyles calls it as well, so the
         * footer colors follow theme changes.
         */
        private void rebuildFooter() {
            footerBox.getChildren().clear();
            if (footerLabelText == null || footerActionRunnable == null) {
                footerBox.setVisible(false);
                footerBox.setManaged(false);
                return;
            }

            String fontFamily = "'Inter', 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif";
            String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");

            Region separator = new Region();
            separator.getStyleClass().add("topbar-selector-footer-sep");
            separator.setStyle("-fx-background-color: " + (darkMode ? "#1e3a5f" : "#e2e8f0") + "; -fx-min-height: 1; -fx-pref-height: 1; -fx-max-height: 1;");

            HBox actionBtn = new HBox(8);
            actionBtn.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            actionBtn.getStyleClass().add("topbar-selector-footer-btn");
            actionBtn.setCursor(javafx.scene.Cursor.HAND);
            actionBtn.setStyle("-fx-background-color: transparent; -fx-background-radius: 6; -fx-padding: 7 8;");

            if (footerIconCode != null) {
                FontIcon actionIcon = FontIcon.of(footerIconCode);
                actionIcon.setIconSize(13);
                actionIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
                actionBtn.getChildren().add(actionIcon);
            }

            Label actionLabel = new Label(footerLabelText);
            actionLabel.getStyleClass().add("topbar-selector-footer-label");
            actionLabel.setMaxWidth(Double.MAX_VALUE);
            actionLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd;-fx-text-fill: " + (darkMode ? "#ffffff" : "#0f172a") + ";");
            HBox.setHgrow(actionLabel, Priority.ALWAYS);
            actionBtn.getChildren().add(actionLabel);

            FontIcon chevronRight = FontIcon.of(FontAwesomeSolid.CHEVRON_RIGHT);
            chevronRight.setIconSize(11);
            chevronRight.setIconColor(javafx.scene.paint.Color.web(accentColor));
            actionBtn.getChildren().add(chevronRight);

            // The hover style is set inline and captures the colors at build time. That is why
            // theme changes rebuild the footer instead of restyling it.
            actionBtn.setOnMouseEntered(e -> {
                actionBtn.setStyle("-fx-background-color: " + (darkMode ? "#0f243c" : "#f0f9ff") + "; -fx-background-radius: 6; -fx-padding: 7 8;");
                actionLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd;-fx-text-fill: " + accentColor + ";");
                chevronRight.setIconColor(javafx.scene.paint.Color.web(accentColor));
            });
            actionBtn.setOnMouseExited(e -> {
                actionBtn.setStyle("-fx-background-color: transparent; -fx-background-radius: 6; -fx-padding: 7 8;");
                actionLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-font-family: " + fontFamily + "; -fx-font-smoothing-type: lcd;-fx-text-fill: " + (darkMode ? "#ffffff" : "#0f172a") + ";");
                chevronRight.setIconColor(javafx.scene.paint.Color.web(accentColor));
            });
            // Hides the popup before running the action, so anything the action opens is not
            // covered by the popup.
            actionBtn.setOnMouseClicked(e -> {
                popup.hide();
                if (footerActionRunnable != null) {
                    footerActionRunnable.run();
                }
            });

            VBox box = new VBox(5, separator, actionBtn);
            footerBox.getChildren().setAll(box);
            footerBox.setVisible(true);
            footerBox.setManaged(true);
        }

        /**
         * Copies the list, with null meaning empty. Rows are rebuilt at once only while the popup
         * is open; otherwise the next opening rebuilds them.
         */
        public void setItems(List<String> items) {
            allItems.clear();
            if (items != null) {
                allItems.addAll(items);
            }
            if (popup.isShowing()) {
                rebuildItems(searchField.getText());
            }
        }

        /**
         * Returns an unmodifiable snapshot, so callers cannot change the selector's list through
         * it.
         */
        public List<String> getItems() {
            return List.copyOf(allItems);
        }

        public void setOnValueChanged(java.util.function.Consumer<String> listener) {
            this.valueChangedListener = listener != null ? listener : s -> {
            };
        }

        /**
         * Does not check that the value is in the list and fires only the value listener, never
         * the selection listener, so programmatic changes do not reach the owner's selection
         * callback.
         */
        public void setValue(String value) {
            this.selectedValue = value;
            this.valueLabel.setText(value != null ? value : "");
            if (popup.isShowing()) {
                rebuildItems(searchField.getText());
            }
            if (valueChangedListener != null) {
                valueChangedListener.accept(value);
            }
        }

        public String getValue() {
            return selectedValue;
        }

        public void setOnSelectionChanged(java.util.function.Consumer<String> listener) {
            this.selectionChangedListener = listener != null ? listener : s -> {
            };
        }

        public HBox getNode() {
            return pillNode;
        }

        public void setPrefixVisible(boolean visible) {
            this.prefixLabel.setVisible(visible);
            this.prefixLabel.setManaged(visible);
        }

        public void setValueMaxWidth(double maxWidth) {
            this.valueLabel.setMaxWidth(maxWidth);
        }

        public void setDisable(boolean disable) {
            this.pillNode.setDisable(disable);
        }

        /**
         * While loading, the label shows "Loading…" and the pill dims to 65%. Afterwards the label
         * shows the selected value or an empty string, not the original placeholder.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
            if (loading) {
                valueLabel.setText("Loading…");
                pillNode.setOpacity(0.65);
            } else {
                valueLabel.setText(selectedValue != null ? selectedValue : "");
                pillNode.setOpacity(1.0);
            }
        }

        public void setDarkMode(boolean dark) {
            this.darkMode = dark;
            updateThemeStyles();
        }

        /**
         * Recomputes every inline color for the current theme, rebuilds the footer, and rebuilds
         * rows if the popup is open, so an open list also switches theme.
         */
        private void updateThemeStyles() {
            String bg = darkMode ? "#071526" : "#ffffff";
            String border = darkMode ? "#1e3a5f" : "#cbd5e1";
            String shadowColor = darkMode ? "rgba(0, 0, 0, 0.45)" : "rgba(15, 23, 42, 0.08)";
            String fontFamily = "'Inter', 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif";

            // Backdrop and card styles
            shadowBackdrop.setStyle("-fx-background-color: " + bg + ";-fx-background-radius: 12;-fx-effect: dropshadow(gaussian, " + shadowColor + ", 16, 0.15, 0, 4);");
            popupRoot.setStyle("-fx-background-color: " + bg + ";-fx-border-color: " + border + ";-fx-border-width: 1.5;-fx-background-radius: 12;-fx-border-radius: 12;-fx-padding: 8;-fx-font-smoothing-type: lcd;");

            popupRoot.getStyleClass().removeAll("dark", "light");
            popupRoot.getStyleClass().add(darkMode ? "dark" : "light");

            String searchTextColor = darkMode ? "#ffffff" : "#0f172a";
            String searchPromptColor = darkMode ? "#64748b" : "#94a3b8";

            updateSearchBoxStyle(searchField.isFocused());
            searchField.setStyle("-fx-background-color: transparent;-fx-border-color: transparent;-fx-text-fill: " + searchTextColor + ";-fx-prompt-text-fill: " + searchPromptColor + ";-fx-font-size: 13px;-fx-font-weight: 500;-fx-font-smoothing-type: lcd;-fx-font-family: " + fontFamily + ";");

            String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");
            escBadge.setStyle("-fx-background-color: " + (darkMode ? "#0f2238" : "#f1f5f9") + ";-fx-border-color: " + (darkMode ? "#1e3f66" : "#e2e8f0") + ";-fx-border-width: 1;-fx-text-fill: " + (darkMode ? "#94a3b8" : "#64748b") + ";-fx-font-size: 9px;-fx-font-weight: 700;-fx-font-smoothing-type: lcd;-fx-background-radius: 4;-fx-border-radius: 4;-fx-padding: 1 5;-fx-font-family: " + fontFamily + ";");

            catTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: " + accentColor + "; -fx-font-smoothing-type: lcd;-fx-font-family: " + fontFamily + ";");

            String badgeBg = isNamespace ? (darkMode ? "#082933" : "#ecfeff") : (darkMode ? "#0f2238" : "#f0f9ff");
            String badgeBorder = isNamespace ? (darkMode ? "#155e75" : "#a5f3fc") : (darkMode ? "#1e3f66" : "#bae6fd");
            countLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: " + accentColor + "; -fx-background-color: " + badgeBg + "; -fx-border-color: " + badgeBorder + "; -fx-border-width: 1; -fx-border-radius: 999; -fx-background-radius: 999; -fx-padding: 1 7; -fx-font-smoothing-type: lcd;-fx-font-family: " + fontFamily + ";");

            emptyIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
            emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: " + (darkMode ? "#94a3b8" : "#64748b") + "; -fx-font-weight: 500; -fx-font-smoothing-type: lcd; -fx-font-family: " + fontFamily + ";");

            rebuildFooter();
            if (popup.isShowing()) {
                rebuildItems(searchField.getText());
            }
            updatePillThemeStyles();
        }

        /**
         * The border takes the accent color only while focused. The search icon always uses the
         * accent.
         */
        private void updateSearchBoxStyle(boolean isFocused) {
            String searchBg = darkMode ? "#0b1a2d" : "#f8fafc";
            String accentColor = isNamespace ? (darkMode ? "#06b6d4" : "#0891b2") : (darkMode ? "#38bdf8" : "#0284c7");
            String searchBorder = isFocused ? accentColor : (darkMode ? "#1e3a5f" : "#cbd5e1");
            searchBox.setStyle("-fx-background-color: " + searchBg + ";-fx-border-color: " + searchBorder + ";-fx-border-width: 1.5;-fx-border-radius: 8;-fx-background-radius: 8;-fx-padding: 6 10;-fx-alignment: CENTER_LEFT;");
            searchIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
        }

        /**
         * These colors do not depend on darkMode, so the pill looks the same in both themes. Only
         * the popup card switches.
         */
        private void updatePillThemeStyles() {
            String accentColor = isNamespace ? "#06b6d4" : "#38bdf8";
            String prefixColor = isNamespace ? "#67e8f9" : "#93c5fd";
            String valueColor = "#ffffff"; // consistent white text on solid gradient pill
            String plateBg = isNamespace ? "linear-gradient(to bottom, #0891b2, #0e7490)" : "linear-gradient(to bottom, #0284c7, #0369a1)";
            String plateBorder = isNamespace ? "rgba(165, 243, 252, 0.45)" : "rgba(186, 230, 253, 0.45)";

            iconBox.setStyle("-fx-background-color: " + plateBg + ";-fx-border-color: " + plateBorder + ";-fx-border-width: 1;-fx-border-radius: 5;-fx-background-radius: 5;");
            iconBox.setMinSize(20, 20);
            iconBox.setPrefSize(20, 20);
            iconBox.setMaxSize(20, 20);
            iconBox.setAlignment(Pos.CENTER);

            prefixLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + prefixColor + ";");
            valueLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 800; -fx-font-smoothing-type: lcd; -fx-text-fill: " + valueColor + ";");
            chevronIcon.setIconColor(javafx.scene.paint.Color.web(accentColor));
            icon.setIconColor(javafx.scene.paint.Color.web("#ffffff"));
            icon.setIconSize(11);
        }
    }

    /**
     * The setters below all replace null with an empty lambda. Each handler reads its field at
     * event time, so a handler set after construction is honored.
     */
    public void setOnContextChanged(Consumer<String> cb) {
        this.onContextChanged = cb != null ? cb : s -> {
        };
    }

    public void setOnNamespaceChanged(Consumer<String> cb) {
        this.onNamespaceChanged = cb != null ? cb : s -> {
        };
    }

    public void setOnThemeToggle(Runnable cb) {
        this.onThemeToggle = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenAssistant(Runnable cb) {
        this.onOpenAssistant = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenTerminal(Runnable cb) {
        this.onOpenTerminal = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenSettings(Runnable cb) {
        this.onOpenSettings = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenProfile(Runnable cb) {
        this.onOpenProfile = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenDiagnostics(Runnable cb) {
        this.onOpenDiagnostics = cb != null ? cb : () -> {
        };
    }

    public void setOnExportSupportBundle(Runnable cb) {
        this.onExportSupportBundle = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenClusterStatus(Runnable cb) {
        this.onOpenClusterStatus = cb != null ? cb : () -> {
        };
    }

    public void setOnOpenContextSwitcher(Runnable cb) {
        this.onOpenContextSwitcher = cb != null ? cb : () -> {
        };
    }

    /**
     * Replaces the items and selects the first context without notifying onContextChanged. A null
     * or empty list leaves the previous value in place while the items are cleared.
     */
    public void setAvailableContexts(List<String> contexts) {
        suppressContextCallback = true;
        try {
            contextSelector.setItems(contexts);
            if (contexts != null && !contexts.isEmpty()) {
                contextSelector.setValue(contexts.get(0));
            }
        } finally {
            suppressContextCallback = false;
        }
        // Runs after the try so the badge and scope reflect the final value even when no value was
        // set.
        updateEnvironmentBadge(contextSelector.getValue());
        updateClusterHealthStyles();
    }

    /**
     * Null is ignored, keeping the current value. Any other string is set without checking it
     * against the items list.
     */
    public void setSelectedContext(String context) {
        suppressContextCallback = true;
        try {
            if (context != null) {
                contextSelector.setValue(context);
            }
        } finally {
            suppressContextCallback = false;
        }
        updateEnvironmentBadge(contextSelector.getValue());
        updateClusterHealthStyles();
    }

    /**
     * Always prepends "All namespaces" and resets the selection to it. For example, ["default",
     * "dev"] becomes ["All namespaces", "default", "dev"], and getSelectedNamespace then returns
     * null.
     */
    public void setAvailableNamespaces(List<String> namespaces) {
        suppressNamespaceCallback = true;
        try {
            List<String> list = new ArrayList<>();
            list.add("All namespaces");
            if (namespaces != null) {
                list.addAll(namespaces);
            }
            namespaceSelector.setItems(list);
            namespaceSelector.setValue("All namespaces");
        } finally {
            suppressNamespaceCallback = false;
        }
        rebuildPinnedNamespacesUI();
    }

    /**
     * Maps the "All namespaces" entry, and the case of no value, to null, so callers treat null as
     * no namespace filter.
     */
    public String getSelectedNamespace() {
        String value = namespaceSelector.getValue();
        return value != null && !value.equals("All namespaces") ? value : null;
    }

    /**
     * Null and "All namespaces" both select the catch-all entry. Other names are set even if they
     * are not in the items list.
     */
    public void setSelectedNamespace(String namespace) {
        suppressNamespaceCallback = true;
        try {
            if (namespace == null || "All namespaces".equals(namespace)) {
                namespaceSelector.setValue("All namespaces");
            } else {
                namespaceSelector.setValue(namespace);
            }
        } finally {
            suppressNamespaceCallback = false;
        }
        rebuildPinnedNamespacesUI();
    }

    /**
     * Both getters return copies from the selector, so callers cannot change its lists through
     * them.
     */
    public List<String> getAvailableContexts() {
        return contextSelector.getItems();
    }

    public List<String> getAvailableNamespaces() {
        return namespaceSelector.getItems();
    }

    /**
     * Each loading setter updates its flag and pill, then recomputes the shared status line, which
     * stays in loading mode while either flag is set.
     */
    public void setNamespacesLoading(boolean loading) {
        this.namespacesLoading = loading;
        namespaceSelector.setLoading(loading);
        updateStatusLine();
    }

    public void setContextsLoading(boolean loading) {
        this.contextsLoading = loading;
        contextSelector.setLoading(loading);
        updateStatusLine();
    }

    public CockpitSelector getContextSelector() {
        return contextSelector;
    }

    public CockpitSelector getNamespaceSelector() {
        return namespaceSelector;
    }

    public void setWorkspace(String title, String subtitle) {
        // Intentionally a no-op
    }

    public void setView(String title, String subtitle) {
        // Intentionally a no-op
    }

    public void setDarkMode(boolean dark) {
        // The change is detected before assignment, so the animation plays only on a real toggle
        // and not on the constructor's initial call.
        final boolean changed = this.darkMode != dark;
        this.darkMode = dark;

        root.getStyleClass().removeAll("dark", "light");
        root.getStyleClass().add(dark ? "dark" : "light");

        // Shows a sun while dark and a moon while light. The size is set again because
        // configureActionButton reset it to 16.
        themeIcon.setIconCode(dark ? FontAwesomeSolid.SUN : FontAwesomeSolid.MOON);
        themeIcon.setIconSize(17);
        themeBtn.getStyleClass().removeAll("is-dark", "is-light");
        themeBtn.getStyleClass().add(dark ? "is-dark" : "is-light");
        installTooltip(themeBtn, dark ? "Switch to light theme" : "Switch to dark theme");

        // Pushes the theme to every child that keeps its own copy, then refreshes the cluster
        // styles.
        if (contextSelector != null) {
            contextSelector.setDarkMode(dark);
        }
        if (namespaceSelector != null) {
            namespaceSelector.setDarkMode(dark);
        }
        if (notificationPopoverPane != null) {
            notificationPopoverPane.setTheme(dark);
        }
        if (telemetryPopoverPane != null) {
            telemetryPopoverPane.setTheme(dark);
        }

        updateClusterHealthStyles();

        // The animation runs only when the theme changed and the button sits in a showing window.
        if (changed && themeBtn.getScene() != null && themeBtn.getScene().getWindow() != null && themeBtn.getScene().getWindow().isShowing()) {
            animateThemeToggle();
        }
    }

    /**
     * Rotation and scale run in parallel. The scale's two auto-reversed 175 ms cycles add up to
     * the rotation's 350 ms, so the icon returns to full size just as it finishes turning.
     */
    private void animateThemeToggle() {
        javafx.animation.RotateTransition rotate = new javafx.animation.RotateTransition(javafx.util.Duration.millis(350), themeIcon);
        rotate.setFromAngle(0);
        rotate.setToAngle(360);
        rotate.setInterpolator(javafx.animation.Interpolator.EASE_OUT);

        javafx.animation.ScaleTransition scale = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(175), themeIcon);
        scale.setFromX(1.0);
        scale.setFromY(1.0);
        scale.setToX(0.75);
        scale.setToY(0.75);
        scale.setAutoReverse(true);
        scale.setCycleCount(2);
        scale.setInterpolator(javafx.animation.Interpolator.EASE_BOTH);

        rotate.play();
        scale.play();
    }

    /**
     * Replaces the list and recomputes the badge and bell styles. It changes nodes directly, so it
     * must be called on the FX thread.
     */
    public void setNotifications(List<NotificationItem> messages) {
        notifications.clear();
        if (messages != null) {
            notifications.addAll(messages.stream().filter(Objects::nonNull).toList());
        }

        // Only unread items count toward the badge.
        long unreadCount = notifications.stream().filter(NotificationItem::unread).count();
        // Critical means an ERROR tone or a kind of "incident" or "critical", ignoring case. kind
        // is never null after record normalisation.
        boolean hasCritical = notifications.stream().anyMatch(n -> n.tone() == NotificationTone.ERROR || n.kind().equalsIgnoreCase("incident") || n.kind().equalsIgnoreCase("critical"));

        notificationsBtn.getStyleClass().removeAll("topbar-tool-btn-active", "topbar-tool-btn-warning", "topbar-pulse-alert");
        if (unreadCount > 0) {
            notificationsBtn.getStyleClass().add("topbar-tool-btn-active");
        }
        // Unlike the count, the warning style also considers read items.
        if (notifications.stream().anyMatch(item -> item.tone() == NotificationTone.ERROR || item.tone() == NotificationTone.WARNING)) {
            notificationsBtn.getStyleClass().add("topbar-tool-btn-warning");
        }
        // The pulse needs a critical item plus at least one unread item, which does not have to be
        // the critical one.
        if (hasCritical && unreadCount > 0) {
            notificationsBtn.getStyleClass().add("topbar-pulse-alert");
            if (!notificationsBadge.getStyleClass().contains("pulse")) {
                notificationsBadge.getStyleClass().add("pulse");
            }
        } else {
            notificationsBadge.getStyleClass().remove("pulse");
        }

        // The count is capped for display: 12 unread shows "9+" and 3 shows "3". Zero hides the
        // badge and frees its space.
        notificationsBadge.setText(unreadCount > 9 ? "9+" : Long.toString(unreadCount));
        notificationsBadge.setVisible(unreadCount > 0);
        notificationsBadge.setManaged(unreadCount > 0);

        if (notificationPopoverPane != null) {
            notificationPopoverPane.setNotifications(notifications);
        }
    }

    /**
     * The subtitle pluralises by count: 1 gives "1 active event requiring review", 3 gives "3
     * active events…", and 0 gives the all-reviewed text.
     */
    private CustomMenuItem createOperationalMenuHeader(long unreadCount, Runnable onMarkAllRead) {
        FontIcon headerIcon = FontIcon.of(FontAwesomeSolid.CHART_LINE);
        headerIcon.setIconSize(14);
        headerIcon.getStyleClass().add("topbar-operational-header-icon");

        Label titleLabel = new Label("Operational Events & Alerts");
        titleLabel.getStyleClass().add("topbar-menu-header-title");
        titleLabel.setMinWidth(Region.USE_PREF_SIZE);

        HBox titleBox = new HBox(7, headerIcon, titleLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        String subtitleText = unreadCount > 0
                ? unreadCount + " active event" + (unreadCount > 1 ? "s" : "") + " requiring review"
                : "All cluster alerts & events reviewed";
        Label detailLabel = new Label(subtitleText);
        detailLabel.getStyleClass().add("topbar-menu-header-detail");
        detailLabel.setMinWidth(Region.USE_PREF_SIZE);

        VBox textBox = new VBox(2, titleBox, detailLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Add Alerts Drawer panel opener button
        Button alertsDrawerBtn = new Button("Alerts Drawer");
        FontIcon drawerIcon = FontIcon.of(FontAwesomeSolid.EXTERNAL_LINK_ALT);
        drawerIcon.setIconSize(11);
        drawerIcon.setMouseTransparent(true);
        alertsDrawerBtn.setGraphic(drawerIcon);
        alertsDrawerBtn.setCursor(javafx.scene.Cursor.HAND);
        alertsDrawerBtn.setFocusTraversable(false);
        alertsDrawerBtn.getStyleClass().add("topbar-menu-mark-read-btn");
        // Hides the notifications menu before opening the drawer, so the two do not stack.
        alertsDrawerBtn.setOnAction(e -> {
            notificationsMenu.hide();
            com.jalvezo.studio.view.component.dialog.ClusterAlertsDrawer.show(null);
        });

        Button markAllBtn = new Button("Mark all read");
        FontIcon checkIcon = FontIcon.of(FontAwesomeSolid.CHECK_DOUBLE);
        checkIcon.setIconSize(11);
        checkIcon.setMouseTransparent(true);
        markAllBtn.setGraphic(checkIcon);
        markAllBtn.setCursor(javafx.scene.Cursor.HAND);
        markAllBtn.setFocusTraversable(false);
        markAllBtn.getStyleClass().add("topbar-menu-mark-read-btn");
        markAllBtn.setOnAction(e -> onMarkAllRead.run());

        HBox header = new HBox(8, textBox, spacer, alertsDrawerBtn, markAllBtn);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("topbar-operational-header");
        header.setMinWidth(440);
        header.setPrefWidth(440);

        // Passing false stops a click inside the header from auto-closing the menu, so its buttons
        // handle clicks themselves.
        CustomMenuItem item = new CustomMenuItem(header, false);
        item.getStyleClass().add("topbar-menu-header-item");
        return item;
    }

    /**
     * Builds a plain header with title, detail and an alerts-drawer button, sized 440 px like the
     * operational header.
     */
    private CustomMenuItem createMenuHeader(String title, String detail) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("topbar-menu-header-title");

        Label detailLabel = new Label(detail);
        detailLabel.getStyleClass().add("topbar-menu-header-detail");

        VBox box = new VBox(2, titleLabel, detailLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Alerts Drawer open-trigger button
        Button alertsDrawerBtn = new Button("Alerts Drawer");
        FontIcon drawerIcon = FontIcon.of(FontAwesomeSolid.EXTERNAL_LINK_ALT);
        drawerIcon.setIconSize(11);
        drawerIcon.setMouseTransparent(true);
        alertsDrawerBtn.setGraphic(drawerIcon);
        alertsDrawerBtn.setCursor(javafx.scene.Cursor.HAND);
        alertsDrawerBtn.setFocusTraversable(false);
        alertsDrawerBtn.getStyleClass().add("topbar-menu-mark-read-btn");
        alertsDrawerBtn.setOnAction(e -> {
            notificationsMenu.hide();
            com.jalvezo.studio.view.component.dialog.ClusterAlertsDrawer.show(null);
        });

        HBox header = new HBox(8, box, spacer, alertsDrawerBtn);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("topbar-menu-header");
        header.setMinWidth(440);
        header.setPrefWidth(440);

        CustomMenuItem item = new CustomMenuItem(header, false);
        item.getStyleClass().add("topbar-menu-header-item");
        return item;
    }

    /**
     * The label wraps, and the item does not close the menu on click, so it acts as static text.
     */
    private CustomMenuItem createInfoMenuItem(String message) {
        Label label = new Label(message);
        label.setWrapText(true);
        label.getStyleClass().add("topbar-menu-empty-label");

        VBox box = new VBox(label);
        box.getStyleClass().add("topbar-menu-empty");

        CustomMenuItem item = new CustomMenuItem(box, false);
        item.getStyleClass().add("topbar-menu-item");
        return item;
    }

    /**
     * Maps each tone to an icon and a color set. The switch covers all four constants, with a bell
     * as the fallback.
     */
    private CustomMenuItem createNotificationMenuItem(NotificationItem notification) {
        Ikon toneIconCode;
        String toneColor;
        String toneBg;
        String toneBorder;
        switch (notification.tone()) {
            case ERROR -> {
                toneIconCode = FontAwesomeSolid.EXCLAMATION_CIRCLE;
                toneColor = "#f87171";
                toneBg = "rgba(239, 68, 68, 0.16)";
                toneBorder = "rgba(239, 68, 68, 0.40)";
            }
            case WARNING -> {
                toneIconCode = FontAwesomeSolid.EXCLAMATION_TRIANGLE;
                toneColor = "#fbbf24";
                toneBg = "rgba(245, 158, 11, 0.16)";
                toneBorder = "rgba(245, 158, 11, 0.40)";
            }
            case SUCCESS -> {
                toneIconCode = FontAwesomeSolid.CHECK_CIRCLE;
                toneColor = "#34d399";
                toneBg = "rgba(16, 185, 129, 0.16)";
                toneBorder = "rgba(16, 185, 129, 0.40)";
            }
            case INFO -> {
                toneIconCode = FontAwesomeSolid.INFO_CIRCLE;
                toneColor = "#38bdf8";
                toneBg = "rgba(56, 189, 248, 0.16)";
                toneBorder = "rgba(56, 189, 248, 0.40)";
            }
            default -> {
                toneIconCode = FontAwesomeSolid.BELL;
                toneColor = "#94a3b8";
                toneBg = "rgba(148, 163, 184, 0.16)";
                toneBorder = "rgba(148, 163, 184, 0.40)";
            }
        }

        FontIcon toneIcon = FontIcon.of(toneIconCode);
        toneIcon.setIconSize(13);
        toneIcon.setIconColor(javafx.scene.paint.Color.web(toneColor));

        StackPane toneMedallion = new StackPane(toneIcon);
        toneMedallion.setMinSize(28, 28);
        toneMedallion.setPrefSize(28, 28);
        toneMedallion.setMaxSize(28, 28);
        toneMedallion.setAlignment(Pos.CENTER);
        toneMedallion.setStyle("-fx-background-color: " + toneBg + "; -fx-border-color: " + toneBorder + "; -fx-border-width: 1; -fx-background-radius: 8; -fx-border-radius: 8;");

        // Level-1: Notification Category (e.g., SYSTEM, HEALTH, USER)
        Label categoryBadge = new Label(notification.category().toUpperCase());
        // Adds a tone-based class (for example "cat-error") next to the category text for CSS.
        categoryBadge.getStyleClass().addAll("topbar-menu-card-category", "cat-" + notification.tone().name().toLowerCase());

        // Level-2: Timestamp & Unread Status
        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);

        Label timeLabel = new Label(notification.timestamp());
        timeLabel.getStyleClass().add("topbar-menu-card-time");

        HBox topMeta = new HBox(6, categoryBadge, topSpacer, timeLabel);
        topMeta.setAlignment(Pos.CENTER_LEFT);

        // Only unread items get the small dot at the end of the meta row. Read items instead get
        // the "read" class on the card below.
        if (notification.unread()) {
            Region unreadDot = new Region();
            unreadDot.setMinSize(6, 6);
            unreadDot.setPrefSize(6, 6);
            unreadDot.setMaxSize(6, 6);
            unreadDot.setStyle("-fx-background-color: #38bdf8; -fx-background-radius: 999; -fx-effect: dropshadow(gaussian, rgba(56, 189, 248, 0.7), 4, 0.3, 0, 0);");
            topMeta.getChildren().add(unreadDot);
        }

        // Level-3: Title
        Label title = new Label(notification.title());
        title.getStyleClass().add("topbar-menu-title");

        // Level-4: Description/Detail
        Label detail = new Label(notification.detail().isBlank() ? "No additional details provided." : notification.detail());
        // Blank detail is replaced with a fixed message, so the card keeps its height.
        detail.setWrapText(true);
        detail.getStyleClass().add("topbar-menu-detail");

        // Level-5: Helper call-to-action text
        Label actionHint = new Label("Inspect details →");
        actionHint.getStyleClass().add("topbar-menu-action-hint");

        VBox copy = new VBox(3, topMeta, title, detail, actionHint);
        copy.getStyleClass().add("topbar-menu-copy");
        HBox.setHgrow(copy, Priority.ALWAYS);

        HBox content = new HBox(10, toneMedallion, copy);
        content.setAlignment(Pos.TOP_LEFT);
        content.getStyleClass().addAll("topbar-menu-card", "tone-" + notification.tone().name().toLowerCase());
        if (!notification.unread()) {
            content.getStyleClass().add("read");
        }
        content.setMinWidth(410);
        content.setPrefWidth(410);
        content.setCursor(javafx.scene.Cursor.HAND);

        // Passing true closes the menu on click. The handler also hides it explicitly before
        // running the item's action.
        CustomMenuItem item = new CustomMenuItem(content, true);
        item.getStyleClass().add("topbar-menu-item");
        item.setOnAction(e -> {
            notificationsMenu.hide();
            notification.action().run();
        });
        return item;
    }

    /**
     * Rebuilds the profile menu with header, actions, separator and info line in a fixed order.
     * Each action is bound to the current callback field.
     */
    private void refreshProfileMenu() {
        profileMenu.getItems().setAll(
                createMenuHeader("Workspace profile", "Personal workspace actions and preference shortcuts"),
                createProfileMenuAction("Open profile preferences", onOpenProfile),
                createProfileMenuAction("Run diagnostics", onOpenDiagnostics),
                createProfileMenuAction("Export support bundle", onExportSupportBundle),
                new SeparatorMenuItem(),
                createInfoMenuItem("More account and identity controls will be added in a later refinement.")
        );
    }

    /**
     * Captures the Runnable it is given, so a later setter call is seen only when the menu is
     * rebuilt.
     */
    private MenuItem createProfileMenuAction(String title, Runnable action) {
        MenuItem item = new MenuItem(title);
        item.getStyleClass().add("topbar-profile-menu-item");
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Builds the profile tooltip on the FX thread. A null or blank role becomes "Operator", the
     * context is appended only when present, and a generic text is used when no email is given.
     */
    public void setUserProfile(String email, String role, String context) {
        Platform.runLater(() -> {
            String roleText = role != null && !role.isBlank() ? role : "Operator";
            String tooltipText = email != null && !email.isBlank()
                    ? "Account & Identity: " + email + " (" + roleText + ")" + (context != null && !context.isBlank() ? " • " + context : "")
                    : "Account & Workstation Identity";
            profileBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create(tooltipText, profileBtn));
        });
    }

    /**
     * Hiding the Kubernetes controls also clears any cluster alert. The status line stays visible
     * either way.
     */
    public void setKubernetesControlsVisible(boolean visible) {
        controlsRail.setVisible(visible);
        controlsRail.setManaged(visible);
        if (!visible) {
            setClusterAlert(null);
            clusterHealthBadge.setVisible(false);
            clusterHealthBadge.setManaged(false);
        } else {
            clusterHealthBadge.setVisible(true);
            clusterHealthBadge.setManaged(true);
        }
        statusLine.setVisible(true);
        statusLine.setManaged(true);
    }

    /**
     * Display model for the cluster badge: label, icon, icon and text colors, badge and hover
     * colors, and icon plate colors.
     */
    public record ClusterScope(String displayName, Ikon icon, String iconColor, String textColor, String badgeBg, String badgeBorder, String badgeHoverBg, String badgeHoverBorder, String plateBg, String plateBorder) {}

    /**
     * Caches the state, then restyles on the FX thread, so health reports may come from background
     * threads.
     */
    public void setClusterHealth(boolean connected, String versionOrText) {
        this.lastClusterConnected = connected;
        this.lastClusterVersionOrText = versionOrText;
        Platform.runLater(this::updateClusterHealthStyles);
    }

    /**
     * Connecting is tested before disconnected. So "Connecting…" wins even when connected is
     * false, and any text containing "connecting" shows the connecting scope.
     */
    private ClusterScope resolveClusterScope(boolean connected, String versionOrText, String contextName) {
        boolean isConnecting = versionOrText != null && versionOrText.toLowerCase().contains("connecting");
        boolean isDisconnected = !connected || (versionOrText != null && (
                versionOrText.toLowerCase().contains("disconnected") || 
                versionOrText.toLowerCase().contains("no cluster") || 
                versionOrText.toLowerCase().contains("cluster down")
        ));

        if (isConnecting) {
            return new ClusterScope(
                    "Connecting…",
                    FontAwesomeSolid.SYNC_ALT,
                    "#cbd5e1",
                    "#cbd5e1",
                    "rgba(255, 255, 255, 0.05)",
                    "rgba(255, 255, 255, 0.12)",
                    "rgba(255, 255, 255, 0.09)",
                    "rgba(255, 255, 255, 0.22)",
                    "rgba(255, 255, 255, 0.08)",
                    "rgba(255, 255, 255, 0.14)"
            );
        }

        if (isDisconnected) {
            return new ClusterScope(
                    "Disconnected",
                    FontAwesomeSolid.EXCLAMATION_TRIANGLE,
                    "#fca5a5",
                    "#fca5a5",
                    "rgba(239, 68, 68, 0.14)",
                    "rgba(239, 68, 68, 0.38)",
                    "rgba(239, 68, 68, 0.22)",
                    "rgba(239, 68, 68, 0.55)",
                    "rgba(239, 68, 68, 0.25)",
                    "rgba(239, 68, 68, 0.50)"
            );
        }

        String ctx = contextName != null ? contextName.trim().toLowerCase() : "";
        String extra = versionOrText != null ? versionOrText.trim().toLowerCase() : "";
        // Context and status text are joined, so a keyword in either counts. For example,
        // "my-local-cluster" plus "connected" matches "local" and shows "Local", while "team-east"
        // plus "connected" falls through to "Remote".
        String combined = ctx + " " + extra;

        String displayName;
        Ikon icon;

        if (combined.contains("minikube")) {
            displayName = "Local • MiniKube";
            icon = FontAwesomeSolid.CUBE;
        } else if (combined.contains("kind") || combined.startsWith("kind-")) {
            displayName = "Local • Kind";
            icon = FontAwesomeSolid.BOXES;
        } else if (combined.contains("k3d") || combined.contains("k3s")) {
            displayName = "Local • K3d";
            icon = FontAwesomeSolid.CUBES;
        } else if (combined.contains("docker-desktop") || combined.contains("docker-for-desktop")) {
            displayName = "Local • Docker";
            icon = FontAwesomeBrands.DOCKER;
        } else if (combined.contains("colima")) {
            displayName = "Local • Colima";
            icon = FontAwesomeSolid.LAPTOP;
        } else if (combined.contains("microk8s")) {
            displayName = "Local • MicroK8s";
            icon = FontAwesomeSolid.LAPTOP;
        } else if (combined.contains("local") || combined.contains("127.0.0.1") || combined.contains("localhost") || combined.contains("dev-k8s-local")) {
            displayName = "Local";
            icon = FontAwesomeSolid.LAPTOP;
        } else {
            displayName = "Remote";
            icon = FontAwesomeSolid.GLOBE;
        }

        // All connected scopes share the same neutral colors. Only the label and icon tell local
        // from remote.
        return new ClusterScope(
                displayName,
                icon,
                "#ffffff",
                "#e2e8f0",
                "rgba(255, 255, 255, 0.05)",
                "rgba(255, 255, 255, 0.12)",
                "rgba(255, 255, 255, 0.09)",
                "rgba(255, 255, 255, 0.22)",
                "rgba(255, 255, 255, 0.08)",
                "rgba(255, 255, 255, 0.14)"
        );
    }

    /**
     * Rebuilds the badge from the cached health and the current context. Both health updates and
     * context changes call it, and so does setDarkMode.
     */
    private void updateClusterHealthStyles() {
        boolean connected = lastClusterConnected;
        String versionOrText = lastClusterVersionOrText;

        String activeCtx = contextSelector != null ? contextSelector.getValue() : null;
        ClusterScope scope = resolveClusterScope(connected, versionOrText, activeCtx);

        // Update label text & icon
        clusterHealthLabel.setText(scope.displayName());
        clusterHealthIcon.setIconCode(scope.icon());
        clusterHealthIcon.setIconSize(11);
        clusterHealthIcon.setIconColor(javafx.scene.paint.Color.web(scope.iconColor()));
        // The plate colors come from the scope, so they change when the connection state changes.
        clusterIconBox.setStyle("-fx-background-color: " + scope.plateBg() + ";" +
                "-fx-border-color: " + scope.plateBorder() + ";" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 5;" +
                "-fx-background-radius: 5;");

        // Style Micro Label
        clusterHealthLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; " +
                "-fx-font-smoothing-type: lcd; -fx-text-fill: " + scope.textColor() + ";");

        // Update Pill CSS Styles
        String baseStyle = "-fx-background-color: " + scope.badgeBg() + ";" +
                "-fx-border-color: " + scope.badgeBorder() + ";" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 999;" +
                "-fx-background-radius: 999;" +
                "-fx-padding: 2 10 2 3;";

        String hoverStyle = "-fx-background-color: " + scope.badgeHoverBg() + ";" +
                "-fx-border-color: " + scope.badgeHoverBorder() + ";" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 999;" +
                "-fx-background-radius: 999;" +
                "-fx-padding: 2 10 2 3;" +
                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 6, 0.2, 0, 2);";

        clusterHealthBadge.setStyle(baseStyle);

        // The hover handlers are reinstalled on every call. They capture the style strings built
        // in this pass, so the hover look matches the current scope.
        clusterHealthBadge.setOnMouseEntered(e -> {
            clusterHealthBadge.setStyle(hoverStyle);
            clusterHealthLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #ffffff;");
        });

        clusterHealthBadge.setOnMouseExited(e -> {
            clusterHealthBadge.setStyle(baseStyle);
            clusterHealthLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: " + scope.textColor() + ";");
        });

        // A version is shown in the tooltip only for text other than blank, "connected",
        // "disconnected" or "no cluster", ignoring case. For example, "connected" yields no
        // parenthesised part.
        boolean hasVersion = versionOrText != null && !versionOrText.isBlank()
                && !versionOrText.equalsIgnoreCase("connected")
                && !versionOrText.equalsIgnoreCase("disconnected")
                && !versionOrText.equalsIgnoreCase("no cluster");

        String tooltipText = connected
                ? "Active Cluster: " + scope.displayName() + (hasVersion ? " (" + versionOrText.trim() + ")" : "") + " — Click to open Cluster Management"
                : "Cluster disconnected or unreachable — Click to open Cluster Management";

        // Update CPU / MEM capsule styles
        cpuIcon.setIconColor(javafx.scene.paint.Color.web("#38bdf8"));
        // Resets the CPU/MEM tints to the defaults, overwriting any threshold colors from
        // setTelemetry until the next setTelemetry call.
        memIcon.setIconColor(javafx.scene.paint.Color.web("#10b981"));

        cpuValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #e2e8f0;");
        memValueLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-font-smoothing-type: lcd; -fx-text-fill: #e2e8f0;");

        telemetryPillDivider.setStyle("-fx-background-color: rgba(255, 255, 255, 0.15);");

        String baseTeleStyle = "-fx-background-color: rgba(255, 255, 255, 0.05); " +
                "-fx-border-color: rgba(255, 255, 255, 0.12); " +
                "-fx-border-width: 1; " +
                "-fx-background-radius: 999; " +
                "-fx-border-radius: 999;";

        String hoverTeleStyle = "-fx-background-color: rgba(255, 255, 255, 0.09); " +
                "-fx-border-color: rgba(56, 189, 248, 0.35); " +
                "-fx-border-width: 1; " +
                "-fx-background-radius: 999; " +
                "-fx-border-radius: 999;";

        clusterTelemetryCapsule.setStyle(baseTeleStyle);
        clusterTelemetryCapsule.setOnMouseEntered(e -> clusterTelemetryCapsule.setStyle(hoverTeleStyle));
        clusterTelemetryCapsule.setOnMouseExited(e -> clusterTelemetryCapsule.setStyle(baseTeleStyle));

        // Telemetry is only visible while connected
        boolean showTelemetry = connected && telemetryWidthAllowed;
        // Shows the capsule on connected passes only where the last responsive pass allowed it
        // by width.
        clusterTelemetryCapsule.setVisible(showTelemetry);
        clusterTelemetryCapsule.setManaged(showTelemetry);

        // Feeds the scope label and raw status text to the popover, so it matches the badge.
        if (telemetryPopoverPane != null) {
            telemetryPopoverPane.setClusterInfo(scope.displayName(), versionOrText);
        }

        // Installed last, after the tooltip text was built from the same scope as the badge.
        installTooltip(clusterHealthBadge, tooltipText);
    }

    /**
     * Rounds but does not clamp, and leaves the bars and colors unchanged. For example, 99.5 shows
     * "100%" and 150 shows "150%".
     */
    public void setClusterMetrics(double cpuPercent, double memPercent) {
        Platform.runLater(() -> {
            int cpuInt = (int) Math.round(cpuPercent);
            int memInt = (int) Math.round(memPercent);
            cpuValueLabel.setText(cpuInt + "%");
            memValueLabel.setText(memInt + "%");
            if (telemetryPopoverPane != null) {
                telemetryPopoverPane.setMetrics(cpuPercent, memPercent);
            }
            installTooltip(clusterTelemetryCapsule, "Live Cluster Resource Telemetry • CPU: " + cpuInt + "% • Memory: " + memInt + "% — Click to view resource gauges");
        });
    }

    /**
     * Null keeps the previous text. The tooltip is built from the label contents after the update,
     * so it shows both current values.
     */
    public void setClusterMetrics(String cpuText, String memText) {
        Platform.runLater(() -> {
            if (cpuText != null) {
                cpuValueLabel.setText(cpuText);
            }
            if (memText != null) {
                memValueLabel.setText(memText);
            }
            installTooltip(clusterTelemetryCapsule, "Live Cluster Resource Telemetry • CPU: " + cpuValueLabel.getText() + " • Memory: " + memValueLabel.getText() + " — Click to view resource gauges");
        });
    }

    /**
     * Queued on the FX thread. A later updateClusterHealthStyles or applyResponsiveLayout can
     * override this visibility.
     */
    public void setClusterMetricsVisible(boolean visible) {
        Platform.runLater(() -> {
            clusterTelemetryCapsule.setVisible(visible);
            clusterTelemetryCapsule.setManaged(visible);
        });
    }

    /**
     * Blank or null text hides the button and frees its space. Otherwise the trimmed text becomes
     * the button label.
     */
    public void setClusterAlert(String text) {
        boolean visible = text != null && !text.isBlank();
        clusterAlertBtn.setText(visible ? text.trim() : "");
        clusterAlertBtn.setManaged(visible);
        clusterAlertBtn.setVisible(visible);
    }

    /**
     * With reduced motion no animation starts, and the loading look is cleared at once unless
     * contexts or namespaces are still loading.
     */
    public void playRouteLoadWave(Duration duration, Duration leadIn) {
        if (com.jalvezo.studio.view.util.UiPerformanceProfile.reduceMotion() && !(contextsLoading || namespacesLoading)) {
            statusLine.getStyleClass().remove("is-loading");
            statusFill.setVisible(false);
            statusFill.setManaged(false);
            return;
        }
        // Null arguments fall back to a 4.2 s sweep with no delay.
        Duration waveDuration = duration == null ? Duration.seconds(4.2) : duration;
        Duration startDelay = leadIn == null ? Duration.ZERO : leadIn;
        // A running loading sweep takes priority, so no wave starts while contexts or namespaces
        // are loading.
        if (contextsLoading || namespacesLoading) {
            return;
        }
        Platform.runLater(() -> {
            stopRouteWave();
            if (!statusLine.getStyleClass().contains("is-loading")) {
                statusLine.getStyleClass().add("is-loading");
            }
            statusFill.setManaged(true);
            statusFill.setVisible(true);
            statusFill.setOpacity(0.98);

            // Falls back to the root width, then to 1080, when the strip has not been laid out
            // yet.
            double trackWidth = statusLine.getWidth() > 0 ? statusLine.getWidth() : root.getWidth();
            if (trackWidth <= 0) {
                trackWidth = 1080;
            }
            // The wave starts just left of the strip and ends near its right edge. For the 254 px
            // fill, start is -264.16. A 1200 px track gives an end of max(1159.36, 1008) =
            // 1159.36, and a 200 px track gives max(159.36, 168) = 168.
            double waveWidth = Math.max(statusFill.getPrefWidth(), 254);
            double start = -(waveWidth * 1.04);
            double end = Math.max(trackWidth - (waveWidth * 0.16), trackWidth * 0.84);

            PauseTransition pause = new PauseTransition(startDelay);

            statusFill.setTranslateX(start);
            TranslateTransition sweep = new TranslateTransition(waveDuration, statusFill);
            sweep.setFromX(start);
            sweep.setToX(end);
            sweep.setInterpolator(Interpolator.LINEAR);

            routeWaveAnimation = new SequentialTransition(pause, sweep);
            // If loading began during the wave, the fill is left visible for the loading sweep.
            // Otherwise the fill is hidden and its offset and opacity are reset.
            routeWaveAnimation.setOnFinished(event -> {
                routeWaveAnimation = null;
                if (contextsLoading || namespacesLoading) {
                    return;
                }
                statusLine.getStyleClass().remove("is-loading");
                statusFill.setVisible(false);
                statusFill.setManaged(false);
                statusFill.setTranslateX(0);
                statusFill.setOpacity(1.0);
            });
            routeWaveAnimation.playFromStart();
        });
    }

    /**
     * Loading mode stops any route wave so the two animations never drive the fill together.
     */
    private void updateStatusLine() {
        boolean loading = contextsLoading || namespacesLoading;
        statusLine.getStyleClass().remove("is-loading");
        if (loading) {
            statusLine.getStyleClass().add("is-loading");
        }
        if (loading) {
            stopRouteWave();
        }
        statusFill.setVisible(loading);
        statusFill.setManaged(loading);
        // When loading ends, the sweep stops and the fill returns to the left edge while hidden.
        if (!loading) {
            stopLoadingSweep();
            statusFill.setTranslateX(0);
            return;
        }
        // Deferred with runLater so the strip has a width by the time playLoadingSweep reads it.
        Platform.runLater(this::playLoadingSweep);
    }

    /**
     * Returns without animating under reduced motion or before layout, when the width is 0. The
     * fill is then shown but stays still. It also returns when loading ended before this deferred
     * call ran.
     */
    private void playLoadingSweep() {
        if (com.jalvezo.studio.view.util.UiPerformanceProfile.reduceMotion()) {
            stopLoadingSweep();
            return;
        }
        double trackWidth = statusLine.getWidth();
        if (trackWidth <= 0 || !(contextsLoading || namespacesLoading)) {
            return;
        }
        stopLoadingSweep();

        // The sweep covers about a third of the track on each side. A 1000 px track runs from -320
        // to 780 and repeats every 1550 ms until stopped.
        double start = -(trackWidth * 0.32);
        double end = trackWidth * 0.78;
        loadingSweep = new TranslateTransition(Duration.millis(1550), statusFill);
        loadingSweep.setFromX(start);
        loadingSweep.setToX(end);
        loadingSweep.setInterpolator(Interpolator.EASE_BOTH);
        loadingSweep.setCycleCount(TranslateTransition.INDEFINITE);
        loadingSweep.play();
    }

    /**
     * Stops and forgets the sweep. The fill's offset is left where it was, so callers reset
     * translateX themselves.
     */
    private void stopLoadingSweep() {
        if (loadingSweep != null) {
            loadingSweep.stop();
            loadingSweep = null;
        }
    }

    /**
     * Stopping skips the wave's onFinished cleanup, so the caller must restore the fill state
     * itself.
     */
    private void stopRouteWave() {
        if (routeWaveAnimation != null) {
            routeWaveAnimation.stop();
            routeWaveAnimation = null;
        }
    }

}
