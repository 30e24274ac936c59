/*
 * Renders a Kubernetes networking topology of ingresses, services, endpoints and pods as a JavaFX
 * page with two switchable views: fixed pipeline columns and a free canvas graph, each in its own
 * zoomable, pannable scroll pane. Both panes sit in one StackPane together with a minimap HUD, an
 * isolation banner and a loading overlay, and an inspector panel sits beside them. The constructor
 * builds these parts in order, then wires listeners: filter text re-renders the topology, Esc
 * clears subgraph isolation, theme style-class changes redraw the dot grids, and attaching or
 * detaching the view starts or stops the traffic animation. Shared state is held in name-keyed row
 * maps, card maps and the activeEdges list, which highlightNodeConnections reads to restyle edges
 * around a selected card.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.common.VirtualLoadingOverlay;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.event.EventTarget;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import com.jalvezo.studio.view.util.TooltipSupport;
import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.text.TextAlignment;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.scene.shape.CubicCurve;
import java.util.stream.Collectors;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import javafx.animation.KeyFrame;
import com.jalvezo.studio.view.component.dialog.PortForwardStartDialog;
import java.io.File;
import javafx.animation.FadeTransition;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javax.imageio.ImageIO;
import javafx.geometry.Bounds;

/**
 * Extends BorderPane: the header goes in the top slot, and the center slot holds an HBox of the
 * banner-plus-stack area and the inspector box.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Chooses which of the two scroll panes is meant to be visible. The mode starts as CANVAS, and
     * the parent listener restarts animation only in that mode.
     *
     * Two rendering modes chosen by the pipeline and canvas toggles; the handlers store the choice
     * here before calling updateViewModeUI.
     * View Mode
     *
     * Tracing always forces CANVAS, because particle positions are read from curves that live
     * on canvasContainer.
     */
    // View components
    // ─ State & Selection Tracking ──────────────────────────────────────
    // View Mode Enum
    private enum ViewMode { PIPELINE, CANVAS }
    /**
     * Values map one to one onto the five health filter buttons; each button's action stores its
     * value in activeHealthFilter.
     */
    // ── Health toggle filters ──────────────────────
    public enum HealthFilter { ALL, HEALTHY, WARNINGS, ERRORS, ORPHANED }
    /**
     * The orderings a column's sort menu can record for its stage.
     * DEFAULT keeps the incoming item order; the other values re-sort a copy of the items in
     * populateColumn.
     */
    private enum StageSort { DEFAULT, NAME_ASC, NAME_DESC, ISSUES_FIRST }
    /**
     * Every sort and grouping action re-reads this text, so a re-render keeps whatever filter is
     * active.
     * Its current text is passed to renderTopology whenever the layout preset changes, so
     * re-rendering keeps the active filter.
     */
    // Header controls
    private final TextField filterField = new TextField();
    /**
     * Starts empty, so no filter applies until text is entered.
     *
     * Lower-cased, trimmed filter text from the last render. It is kept so that state outside
     * renderTopology can see the needle currently applied.
     * Matched with contains against the lower-cased (Locale.ROOT) card name, so it only matches
     * when it is itself lower case; an empty value turns name highlighting off.
     * Only createBaseCard reads this, so changing it affects cards built afterwards, not cards
     * already shown. The card name is lower-cased with Locale.ROOT but the needle is not, so the
     * needle must already be lower case to match. An empty needle turns name highlighting off.
     */
    private String currentFilterNeedle = "";
    /**
     * Stays empty here; it is placed between the LIVE MESH badge and the spacer, so whatever text
     * other code sets appears next to the title.
     */
    private final Label contextNsBadge = new Label();
    private final Button refreshBtn = new Button("Refresh");
    /**
     * The 12 px refresh icon is wrapped in a fixed 16x16 StackPane so the spin animation rotates
     * the box around a stable centre instead of the bare glyph.
     */
    private final FontIcon refreshIcon = FontIcon.of(Feather.REFRESH_CW, 12);
    /**
     * The node that the refresh animation rotates. It is reset to 0 degrees after the animation
     * stops, because stopping a RotateTransition leaves the node at whatever angle it had reached.
     */
    private final StackPane refreshGraphicBox = new StackPane(refreshIcon);
    /**
     * Not final and null until buildHeader creates it; any code that plays or stops the spin must
     * run after the header is built.
     */
    private RotateTransition refreshBtnAnim;
    /**
     * Starts hidden, and because its managed flag is bound to visibility it takes no room in the
     * dock until shown.
     */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    // KPI Chips
    /**
     * The four count labels are fields so their text can be rewritten while the chips built around
     * them in buildHeader stay in place.
     */
    private final Label kpiIngressLabel = new Label("0 Ingresses");
    private final Label kpiServicesLabel = new Label("0 Services");
    private final Label kpiEndpointsLabel = new Label("0 Endpoints");
    private final Label kpiPodsLabel = new Label("0 Pods");

    // Toggles for View mode
    /**
     * Starts in CANVAS, which decides which scroll pane fitToScreen, jumpToStage and
     * autoTidyCanvasLayout work on.
     * Defaults to CANVAS, which is why canvasBtn is the one given the selected style class when
     * the header is built.
     * Decides which ScrollPane and container centerOnContent scrolls, and whether the traffic
     * timeline moves the edges.
     * Selects which pane exportSnapshot captures.
     * Selects which scroll pane and container the minimap draws and navigates; starts in CANVAS.
     * Starts in CANVAS, so simulateHttpRequest only calls switchToCanvasMode after the mode has
     * been changed elsewhere.
     */
    private ViewMode currentMode = ViewMode.CANVAS;
    private final ToggleButton pipelineBtn = new ToggleButton("Pipeline Flow");
    private final ToggleButton canvasBtn = new ToggleButton("Canvas Graph");

    // Pipeline Columns View container
    // Canvas 1: Pipeline Columns Flow mode
    // Default view mode
    // Pipeline Mode elements
    private final Pane pipelineCanvasContainer = new Pane();
    /**
     * Its 2000 x 1100 size matches the preferred size of pipelineCanvasContainer, so the dot grid
     * covers the whole pane at its default size.
     */
    private final Canvas pipelineGridCanvas = new Canvas(2000, 1100);
    /**
     * The scroll pane's content is this Group rather than the pane itself, and the panning code
     * reads its local bounds when it computes how far the view can scroll.
     */
    private final javafx.scene.Group pipelineZoomGroup = new javafx.scene.Group(pipelineCanvasContainer);
    /**
     * Scroll host for pipeline mode; centerOnContent sets its H/V values when this mode is active.
     */
    private final ScrollPane columnScrollPane = new ScrollPane(pipelineZoomGroup);

    // Canvas Nodes View container
    /**
     * selectCanvasCard scans only the direct children of this pane, and only VBox children can be
     * selected.
     */
    // Canvas 2: Interactive Graph Mode
    // Canvas Mode elements (spatial flow relationship graph with edges)
    // Miro Workspace Nodes & Engine
    private final Pane canvasContainer = new Pane();
    /**
     * Starts at 1920x1100, but each non-trivial render resizes it to the computed container size
     * before redrawing the grid.
     * Fixed 1920 by 1100 pixels; clearSubgraphIsolation skips it by identity when it restores the
     * opacity of canvasContainer's children.
     */
    // Absolute positioning container
    private final Canvas gridCanvas = new Canvas(1920, 1100);
    private final javafx.scene.Group canvasZoomGroup = new javafx.scene.Group(canvasContainer);
    /**
     * Scroll host for canvas mode; centerOnContent scrolls it when the mode is CANVAS.
     */
    private final ScrollPane canvasScrollPane = new ScrollPane(canvasZoomGroup);
    private final StackPane centerContentStack = new StackPane();
    /**
     * Shown through showLoadingOverlay with a title and subtitle.
     */
    private final VirtualLoadingOverlay virtualLoadingOverlay = new VirtualLoadingOverlay();
    /**
     * A shared counter that starts at zero.
     *
     * Each refresh takes the next value from this counter as its token. A completion whose token
     * no longer matches belongs to a superseded load and is dropped, so a slow old response cannot
     * overwrite newer data or hide the spinner of a load still in flight.
     */
    private final AtomicLong currentLoadSequence = new AtomicLong(0);

    // Zoom state
    /**
     * Factor between the unscaled container size and the scrolled content size; the minimap
     * divides viewport sizes and offsets by it to get back to container units, so it must stay
     * above zero.
     */
    // Zoom controls
    // Zoom state management
    private double zoomScale = 1.0;
    private final Label zoomLabel = new Label("100%");

    // Columns
    private final VBox ingressCol = createColumn(1, "Ingresses", Feather.LOG_IN, "#0284c7");
    private final VBox servicesCol = createColumn(2, "Services", Feather.SHARE_2, "#3b82f6");
    private final VBox endpointsCol = createColumn(3, "Endpoints", Feather.GIT_BRANCH, "#06b6d4");
    private final VBox podsCol = createColumn(4, "Pods", Feather.BOX, "#10b981");

    // Arrows between columns
    private final Node arrow1 = createArrowSeparator();
    private final Node arrow2 = createArrowSeparator();
    private final Node arrow3 = createArrowSeparator();

    // Right Inspector
    /**
     * The drawer is toggled through visible and managed together, so a hidden drawer also takes no
     * layout space.
     */
    private final VBox inspectorBox = new VBox(12);
    /**
     * Content area of the inspector, cleared and refilled each time showEmptyInspector runs.
     * Root container of the inspector side panel; renderStageInspector clears and refills it on
     * every stage inspection.
     * Cleared and rebuilt from scratch on every render, so it only ever holds nodes for the most
     * recent selection.
     * Trace summary blocks are inserted into this column at index 1, so its first child stays on
     * top.
     */
    // Background grid canvas
    private final VBox inspectorContent = new VBox(10);
    private final ScrollPane inspectorScroll = new ScrollPane(inspectorContent);
    /**
     * open and close keep this toggle's selected state in step with the drawer's visibility.
     */
    private final ToggleButton inspectorToggleBtn = new ToggleButton("Inspector");
    private final Label copyFeedbackLabel = new Label();
    private final Button copyNameBtn = new Button();
    /**
     * Selection state: the name of the selected card and the selected card node in each view, or
     * empty and null when nothing is selected.
     *
     * Empty string rather than null, so the inspector toggle can call isBlank on it without a null
     * check; blank means nothing is selected.
     * Blank means nothing is selected; the copy button does nothing while it is blank, and
     * closeInspector resets it to "".
     * Name of the selected resource, reset to empty when nothing is selected.
     * Holds the current selection label; a stage inspection stores "Stage N" here instead of a
     * resource name.
     * Starts as an empty string. Each render overwrites it with the newly inspected resource name
     * before any child nodes are built.
     */
    private String currentSelectedName = "";
    /**
     * At most one canvas card is selected at a time; it carries the "selected" style class and the
     * enlarged glow until it is replaced or the inspector closes.
     * Canvas card that carries the "selected" style class, kept so the class can be removed when
     * the selection is cleared.
     * The canvas card that carries the "selected" style class, or null; inspectStage strips the
     * class and clears the reference so no card stays highlighted while a stage is shown.
     * The single selected card, shared by all cards. Null means nothing is selected, and then
     * hovering drives connection highlighting.
     */
    private Node selectedCanvasCard = null;
    /**
     * Pipeline cards that highlightPipelineLineage restyles, each matched by the string form of
     * its user data.
     * Cleared at the start of every render, together with the selected card, so no references to
     * cards from a previous render survive.
     * createBaseCard appends every card it builds here, in creation order, whatever the card's
     * kind.
     * Pipeline cards are tracked in this list because, unlike canvas cards, they are not scanned
     * as direct children of a container when focus buttons are restyled.
     * Pipeline cards the minimap draws in PIPELINE mode; entries not currently in a scene are
     * skipped, and each card's user data holds the name matched against the isolation set.
     */
    // Track all pipeline cards for selection and focusing
    // Pipeline Mode Card Registry List (for focus filtering)
    private final List<VBox> allPipelineCards = new ArrayList<>();
    /**
     * closeInspector clears this field and, when it was set, asks highlightPipelineLineage to drop
     * its highlight by passing nulls.
     * Null means nothing is selected and hovering drives the lineage highlight. A single click
     * sets this, and from then on the enter and exit handlers of every card do nothing.
     * Set by selectAndFocusNode in pipeline mode to the last card a search or chip focused.
     */
    private VBox selectedPipelineCard = null;

    // Master-Detail & Health components
    /**
     * Read after a filter button stores a new value, when the handler calls renderTopology with
     * the current search text.
     * Chosen by the toggle buttons and read by every filter stage of renderTopology. ALL turns off
     * all health filtering.
     */
    // Health filter
    private HealthFilter activeHealthFilter = HealthFilter.ALL;
    /**
     * Groups the five health buttons so selecting one clears the others; the active filter itself
     * is tracked separately in activeHealthFilter.
     */
    private final ToggleGroup healthFilterGroup = new ToggleGroup();
    private final ToggleButton filterAllBtn = new ToggleButton("All");
    private final ToggleButton filterHealthyBtn = new ToggleButton("Healthy");
    private final ToggleButton filterWarnBtn = new ToggleButton("Warnings");
    private final ToggleButton filterErrBtn = new ToggleButton("Errors");
    private final ToggleButton filterOrphanBtn = new ToggleButton("Orphaned");
    /**
     * Its children are not added in buildHeader; only its style class and alignment are set there
     * before it is placed in the dock.
     */
    private final HBox healthFilterBox = new HBox(2);

    private boolean showOnlyIssues = false;
    /**
     * The initial text "Issues (0)" matches the starting issuesCount of zero.
     */
    private final ToggleButton issuesFilterBtn = new ToggleButton("Issues (0)");
    private int issuesCount = 0;

    // Lineage Trace components
    /**
     * Banner row made visible and managed by renderStageInspector; its text comes from
     * lineageText.
     * Each render makes this banner both visible and managed, so it shows and takes up layout
     * space whatever state it was in before.
     */
    private final HBox lineageBanner = new HBox(8);
    private final Label lineageText = new Label();

    // Animations
    // Dynamic flow simulator animation
    private Timeline trafficPulseTimeline;

    // Matched Search tracking
    /**
     * One search hit, kept as a kind plus a name so selectAndFocusNode can find the card again by
     * its user data and its "topologyKind" property.
     */
    private record SearchMatch(String kind, String name) {}
    // Search UI
    // Search & filtering nodes
    private final Label searchMatchCount = new Label();
    /**
     * Holds matches in cluster order: ingresses first, then services, endpoints and pods, with
     * list order kept within each kind.
     */
    private final List<SearchMatch> matchedItems = new ArrayList<>();
    /**
     * Stays at -1 while no match is active; otherwise it is a valid index into matchedItems.
     */
    private int currentMatchIndex = -1;
    /**
     * Previous and next buttons step through search matches with offsets -1 and +1; they start
     * hidden and unmanaged so they take no width until shown.
     */
    private final Button searchPrevBtn = new Button();
    private final Button searchNextBtn = new Button();
    /**
     * Starts hidden and unmanaged; showToast is the method called to report messages such as an
     * empty trace.
     */
    private final Label toastLabel = new Label();

    // Stage sorting & grouping
    /**
     * Keyed by the stepNumber given to createColumn; a stage gets an entry only once an item in
     * its sort menu has been picked.
     * Keyed by the stage number that populateColumn derives (1 to 4); a stage with no entry uses
     * DEFAULT.
     */
    private final java.util.Map<Integer, StageSort> columnSorts = new java.util.HashMap<>();
    /**
     * Starts true, and only the stage 4 menu offers a toggle for it.
     * Only takes effect for stage 4 when the items are PodRow instances.
     */
    private boolean groupPodsByOwner = true;
    /**
     * Owner names whose pod groups are collapsed. Because the set outlives the nodes, a rebuilt
     * group reopens in the same state, and groups with the same owner name share one entry.
     */
    private final java.util.Set<String> collapsedPodGroups = new java.util.HashSet<>();

    // Global Graph Layout
    /**
     * Three layout presets offered by layoutMenuBtn; each menu item passes one value to
     * setLayoutPreset.
     * Selects one of three fixed sets of card and lane metrics in renderCanvasTopology; any value
     * other than COMPACT or RADIAL gets the swimlane metrics.
     */
    // --- Layout Presets ---
    private enum GraphLayout { SWIMLANES, COMPACT, RADIAL }
    /**
     * Starts as SWIMLANES, which matches the initial menu button label "Layout: Swimlanes".
     *
     * Read by renderTopology; setLayoutPreset changes it and re-renders.
     */
    private GraphLayout currentGraphLayout = GraphLayout.SWIMLANES;
    /**
     * The initial text names the Swimlanes preset; the menu's items are rebuilt in buildHeader.
     */
    private final MenuButton layoutMenuBtn = new MenuButton("Layout: Swimlanes");

    // Minimap & HUD overlay
    /**
     * Brought to front after the isolation banner so the minimap box stays above it.
     */
    // Minimap HUD panel
    // --- Canvas Interactive HUD Minimap / Spatial Overview ---
    // Floating HUD Minimap Widget Box
    private final VBox minimapHudBox = new VBox(4);
    /**
     * Fixed 170 by 95 drawing surface; every minimap coordinate is scaled to these sizes.
     */
    private final Canvas minimapCanvas = new Canvas(170, 95);
    /**
     * When true, redraws and navigation are ignored, and the canvas is hidden and unmanaged so the
     * HUD shrinks to its header.
     */
    private boolean minimapCollapsed = false;

    // Zen Mode state
    /**
     * Flipped by the zen button; when true the title and count row is hidden and takes no space.
     */
    private boolean isZenMode = false;
    /**
     * Set to the first header row in buildHeader so the zen handler can hide and show it.
     */
    private HBox headerTitleRow;

    // Path Isolation / Subgraph Focus state
    /**
     * While true, highlighting leaves each card's opacity as it is instead of resetting it to 1.0.
     * Persists across renders, so the isolation visuals are reapplied after every rebuild.
     * Together with isolatedResourceName, this lets a double-click on the already isolated card
     * clear isolation instead of isolating it again.
     * The double-click handlers read these two fields: a double-click on a card whose name equals
     * isolatedResourceName while isolation is active clears it, and any other double-click
     * isolates. Only the name is compared, so a card of another kind with the same name also
     * clears.
     * Read while a render builds the focus button and again when that button is clicked. The label
     * can therefore be stale while the action still follows the current isolation state.
     * Focus (subgraph isolation) state
     */
    // --- SUB-GRAPH ISOLATION FIELDS ---
    // --- Subgraph Isolation State ---
    // Focused Subgraph Isolation state tracker
    private boolean isIsolationActive = false;
    /**
     * While isolation is active, highlightNodeConnections leaves card opacities unchanged, so any
     * dimming applied by isolation is kept while edges are restyled.
     *
     * Label of what is isolated; a stage focus stores "Stage N" rather than a single resource
     * name.
     * Compared by name only, so two resources of different kinds with the same name both show as
     * focused while isolation is active.
     * Holds the focused name while isolation is active and is reset to null on exit.
     */
    private String isolatedResourceName = null;
    /**
     * Names of the resources in the current focus; isolateStage clears it first, so each focus
     * replaces the previous one instead of adding to it.
     * Names kept at full colour while isolation is active; every other card on the radar is drawn
     * as a faint slate block.
     * A flat set of names with no kind, so a pod and a service that share a name both count as
     * inside the subgraph.
     */
    private final java.util.Set<String> isolatedSubgraphNames = new java.util.HashSet<>();
    /**
     * Hidden until isolateStage sets its text and makes it visible and managed.
     * Shown and managed only while isolation is active; its text is rewritten on every
     * isolateSubgraph call.
     */
    private final HBox isolationBanner = new HBox(8);
    private final Label isolationBannerText = new Label();

    /**
     * Collaborators injected by the constructor. The two suppliers are read each time the badge
     * updates, so it reflects the current context and namespace rather than the values at
     * construction.
     *
     * Only used here to start the port-forward dialog for Service and Pod resources.
     * Gives access to the kubectl client used for YAML fetches and to the optional apply handler
     * used on save.
     * Used both by the port-forward dialog and directly for rollout restarts and pod deletion.
     * Reached through its client field to run kubectl commands asynchronously; both loaders depend
     * on it being non-null.
     */
    private final KubectlFacade kubectl;
    private final Consumer<String> log;
    /**
     * Read again on every refresh, so a change of context or namespace takes effect on the next
     * load. A null supplier or null value counts as blank.
     * Supplies the active kubectl context name. It may itself be null. The context tag treats a
     * null supplier, a null result or a blank result as "cluster".
     * Supplies the current cluster context for each kubectl call; when it is null, an empty string
     * is passed instead.
     * Read each time an action runs rather than stored, so a context change is picked up without
     * rebuilding the menus; a null supplier becomes an empty context string.
     * Read on every load to pick the kubectl context; when the supplier is null the loaders pass
     * an empty string as the context.
     */
    private final java.util.function.Supplier<String> getContext;
    /**
     * May be null. The empty-state message then falls back to showing "default" as the namespace,
     * and it does the same when the supplier returns null or a blank string.
     * Only read here to build the default snapshot file name; a null supplier or blank value gives
     * "all-namespaces".
     */
    private final java.util.function.Supplier<String> getNamespace;
    /**
     * Receives a table name ("Ingress", "Services", "Endpoints" or "Pods") when a stage's
     * navigation button is pressed.
     * Receives a section name such as "Ingress", "Services", "Endpoints" or "Pods" when an
     * inspector's navigation button is pressed.
     */
    private final Consumer<String> onNavigate;

    /**
     * The most recently loaded lists. They start empty rather than null.
     *
     * Start as empty lists, never null, so the trace handler can call isEmpty on them without a
     * guard.
     * These lists start empty, so the find methods return empty lists until rows are assigned.
     * Resource lists searched by all the find methods; their sizes become the counts on the stage
     * overview cards.
     * The four snapshots below start empty, so a stage inspected before setTestData shows zero
     * counts and empty rosters.
     * Replaced wholesale by refresh() and read by renderTopology. A failed list call leaves an
     * empty list here rather than the previous data.
     * Currently loaded resources
     */
    // Cached cluster resource lists for client-side search
    // Cached lists for mapping
    private List<IngressRow> currentIngresses = new ArrayList<>();
    /**
     * These cached lists are what search scans; a resource missing from them cannot be found, even
     * if its card is drawn.
     * These lists are the lookup source for inspection by kind and name; a card whose row is not
     * in them cannot be inspected.
     * These lists and currentIngresses start empty and are never null here, so exportAsMermaid can
     * iterate them at once; an export before any data arrives holds only the header and class
     * definitions.
     */
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    // Diagram Elements Maps
    /**
     * Keyed by resource name and rebuilt on each render; if two rows share a name, the later one
     * in the input list wins.
     */
    // Cached rows keyed by resource name
    // Row lookups by resource name
    // Resource rows by name
    private final Map<String, IngressRow> ingRowMap = new HashMap<>();
    /**
     * Keyed by resource name. Kind-less isolation checks these maps in the order pod, endpoint,
     * service, ingress, and the first map that contains the name decides the branch. Trace
     * evaluation reads podRowMap to get pod status.
     */
    private final Map<String, ServiceRow> svcRowMap = new HashMap<>();
    /**
     * These caches are looked up only by exact resource name. A missing entry means the
     * kind-specific health strip is left out of the hero card rather than failing.
     */
    private final Map<String, EndpointRow> epRowMap = new HashMap<>();
    /**
     * Pods keyed by pod name, used to look up a pod's owner when starting from a pod name.
     * The minimap colours a canvas card by these maps only when its topologyKind property is
     * missing or unrecognised; the pod map also supplies the status that can turn a pod red.
     */
    private final Map<String, PodRow> podRowMap = new HashMap<>();

    /**
     * LinkedHashMap keeps cards in insertion order, so iterating over them follows the order in
     * which they were added.
     *
     * LinkedHashMap keeps cards in input-list order, so lane frames receive them and edges are
     * walked in the same order the rows arrived; a duplicate name keeps its first slot but holds
     * the later card.
     */
    // Card references per lane
    private final Map<String, VBox> ingressCards = new LinkedHashMap<>();
    /**
     * Insertion order of these maps sets the top-to-bottom order of cards when the canvas is
     * auto-tidied.
     */
    private final Map<String, VBox> serviceCards = new LinkedHashMap<>();
    private final Map<String, VBox> endpointCards = new LinkedHashMap<>();
    private final Map<String, VBox> podCards = new LinkedHashMap<>();

    /**
     * One drawn link between two cards. It keeps its base color so deselection can restore it, and
     * it has an optional flow marker that every user checks for null.
     *
     * Pairs the two cards an edge joins with its curve, marker, and colour, so later code can
     * restyle or animate one path without recomputing relations.
     */
    // ─ Canvas mode edge graph properties ───────────────────────────────
    // Active connections in canvas mode
    private static class TopologyEdge {
        /**
         * Tracing compares source and target by identity to chain hops. Isolation reads their
         * user data as names, so an edge stays lit only when both ends are in the subgraph.
         */
        final VBox source;
        final VBox target;
        final javafx.scene.shape.CubicCurve curve;
        final String baseColor;
        /**
         * May be null; every use checks for null before changing opacity.
         */
        final Node flowMarker;
        /**
         * When true, the animation moves this edge's dashes about twice as fast (4.5 vs 2.2 per
         * tick).
         */
        final boolean hasIssue;

        TopologyEdge(VBox source, VBox target, javafx.scene.shape.CubicCurve curve, String baseColor, Node flowMarker, boolean hasIssue) {
            this.source = source;
            this.target = target;
            this.curve = curve;
            this.baseColor = baseColor;
            this.flowMarker = flowMarker;
            this.hasIssue = hasIssue;
        }
    }

    /**
     * Every edge currently drawn. Both the highlight pass and the animation restart check depend
     * on this list.
     *
     * Read on every animation tick; an empty list makes each tick do nothing.
     * Tracing walks this list on every hop, and isolation uses it to dim or highlight curves.
     */
    // Edges / Connections state
    private final List<TopologyEdge> activeEdges = new ArrayList<>();

    /**
     * A null node restores all edges to base color at alpha 0.6 and width 2 and all cards to full
     * opacity. Otherwise it builds the set of names in the selected card's lineage and highlights
     * the edges within that set while muting the rest.
     */
    private void highlightNodeConnections(VBox selectedNode) {
        if (selectedNode == null) {
            // Restore default state
            for (TopologyEdge edge : activeEdges) {
                edge.curve.setStroke(Color.web(edge.baseColor, 0.6));
                edge.curve.setStrokeWidth(2.0);
                edge.curve.setEffect(null);
                if (edge.flowMarker != null) {
                    edge.flowMarker.setOpacity(1.0);
                }
            }
            // Restore card visibility
            for (VBox c : ingressCards.values()) c.setOpacity(1.0);
            for (VBox c : serviceCards.values()) c.setOpacity(1.0);
            for (VBox c : endpointCards.values()) c.setOpacity(1.0);
            for (VBox c : podCards.values()) c.setOpacity(1.0);
            return;
        }

        // The card's name comes from its user data and its kind from the "topologyKind" property,
        // and either becomes "" when absent. The kind is compared without regard to case.
        String selName = selectedNode.getUserData() != null ? selectedNode.getUserData().toString() : "";
        Object kindObj = selectedNode.getProperties().get("topologyKind");
        String kind = kindObj != null ? kindObj.toString() : "";

        // The selected name is always part of its own lineage, so edges touching it count as
        // connected even when a lineage helper returns nothing.
        java.util.Set<String> lineage = new java.util.HashSet<>();
        lineage.add(selName);

        if ("Ingress".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForIngress(selName));
        } else if ("Service".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForService(selName));
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForEndpoint(selName));
        } else if ("Pod".equalsIgnoreCase(kind)) {
            lineage.addAll(getLineageForPod(selName));
        } else {
            // Infer by checking dictionary maps
            if (epRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForEndpoint(selName));
            } else if (svcRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForService(selName));
            } else if (podRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForPod(selName));
            } else if (ingRowMap.containsKey(selName)) {
                lineage.addAll(getLineageForIngress(selName));
            }
        }

        // Opacities are reset only outside isolation mode. In isolation mode, resetting them here
        // would undo the isolation dimming.
        if (!isIsolationActive) {
            // Re-apply opacity first (if not in isolation mode)
            for (VBox c : ingressCards.values()) c.setOpacity(1.0);
            for (VBox c : serviceCards.values()) c.setOpacity(1.0);
            for (VBox c : endpointCards.values()) c.setOpacity(1.0);
            for (VBox c : podCards.values()) c.setOpacity(1.0);
        }

        // Style edges
        for (TopologyEdge edge : activeEdges) {
            String srcName = edge.source.getUserData() != null ? edge.source.getUserData().toString() : "";
            String tgtName = edge.target.getUserData() != null ? edge.target.getUserData().toString() : "";

            // An edge counts as connected if it touches the selected card directly, or if both of
            // its ends are in the lineage. For example, with lineage {ing-a, svc-a, pod-1}, an
            // edge from svc-a to pod-1 is highlighted even though neither end is the selected
            // card.
            boolean isConnected = edge.source == selectedNode || edge.target == selectedNode ||
                                 (lineage.contains(srcName) && lineage.contains(tgtName));

            if (isConnected) {
                // Highlighted directional path
                edge.curve.setStroke(Color.web("#38bdf8", 0.95)); // sky blue highlight
                edge.curve.setStrokeWidth(3.4);
                edge.curve.setEffect(new DropShadow(10, Color.web("#38bdf8", 0.75)));
                // toFront only reorders a node within its own parent. Calls go curve, then marker,
                // then the two end cards, and the selected card comes last, so highlighted lines
                // draw above muted ones and cards stay above the lines.
                edge.curve.toFront();
                if (edge.flowMarker != null) {
                    edge.flowMarker.toFront();
                    edge.flowMarker.setOpacity(1.0);
                }

                // Ensure both endpoints are brought to front to display cleanly
                edge.source.toFront();
                edge.target.toFront();
            } else {
                // Muted background
                edge.curve.setStroke(Color.web(edge.baseColor, 0.10));
                edge.curve.setStrokeWidth(1.4);
                edge.curve.setEffect(null);
                if (edge.flowMarker != null) {
                    edge.flowMarker.setOpacity(0.18);
                }
            }
        }

        // Bring selected node to front so it overlaps nothing
        selectedNode.toFront();
    }

    /**
     * Build order matters: the minimap and isolation banner are initialized before they are added
     * to the stack, and updateViewModeUI runs only after both scroll panes are in the stack.
     */
    public TopologyResourceView(KubectlFacade kubectl,
                                Consumer<String> log,
                                java.util.function.Supplier<String> getContext,
                                java.util.function.Supplier<String> getNamespace,
                                Consumer<String> onNavigate) {
        super();
        this.kubectl = kubectl;
        this.log = log;
        this.getContext = getContext;
        this.getNamespace = getNamespace;
        this.onNavigate = onNavigate;

        // Adds the page's style classes and padding.
        this.getStyleClass().addAll("resource-page", "topology-resource-view");
        this.setPadding(new Insets(14, 16, 16, 16));

        // Build Headers & Toolbar
        setTop(buildHeader());

        // Setup Pipeline columns container
        initPipelineContainer();

        // Setup Canvas containers
        initCanvasContainer();

        // Setup Minimap HUD, and Isolation Banner
        initMinimapHud();
        initIsolationBanner();

        // Layer them both inside a StackPane so we can toggle visibility
        centerContentStack.getChildren().addAll(columnScrollPane, canvasScrollPane, minimapHudBox, isolationBanner, virtualLoadingOverlay);

        // Set default mode visibility
        updateViewModeUI();

        // Build Inspector Panel
        buildInspector();

        // Build Lineage Focus Banner
        buildLineageBanner();

        // Center container (VBox with banner + stack)
        VBox centerArea = new VBox(6, lineageBanner, centerContentStack);
        VBox.setVgrow(centerContentStack, Priority.ALWAYS);

        // Center content with dynamic Inspector layout
        HBox mainCenter = new HBox(14, centerArea, inspectorBox);
        HBox.setHgrow(centerArea, Priority.ALWAYS);

        setCenter(mainCenter);

        // Add Listeners
        filterField.textProperty().addListener((obs, oldVal, newVal) -> renderTopology(newVal));

        // Global Keyboard Shortcut (ESC to reset Isolation)
        this.addEventHandler(KeyEvent.KEY_PRESSED, ke -> {
            if (ke.getCode() == KeyCode.ESCAPE && isIsolationActive) {
                clearSubgraphIsolation();
                ke.consume();
            }
        });

        // A listener registers a filter and theme listeners each time the view is added to a
        // scene. The root listener covers a root that is replaced later.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, ke -> {
                    if (ke.getCode() == KeyCode.ESCAPE && isIsolationActive) {
                        clearSubgraphIsolation();
                        ke.consume();
                    }
                });
                newScene.rootProperty().addListener((ro, oo, no) -> {
                    if (no != null) {
                        // A change to the root's style classes, such as a theme switch, calls
                        // redrawGrids, because drawGrid picks its dot color from the current
                        // theme.
                        no.getStyleClass().addListener((javafx.collections.ListChangeListener<Object>) c -> redrawGrids());
                    }
                });
                if (newScene.getRoot() != null) {
                    newScene.getRoot().getStyleClass().addListener((javafx.collections.ListChangeListener<Object>) c -> redrawGrids());
                }
            }
        });

        // Stop traffic animations when unmounted, restart when mounted again
        parentProperty().addListener((obs, oldParent, newParent) -> {
            // Detaching stops the traffic animation. Reattaching restarts it only in canvas mode
            // and only when edges exist.
            if (newParent == null) {
                stopTrafficAnimation();
            } else if (currentMode == ViewMode.CANVAS && !activeEdges.isEmpty()) {
                startTrafficAnimation();
            }
        });

        // Initial context NS badge
        updateContextBadge();
    }

    /**
     * Uses each canvas's current size rather than fixed numbers, so a resized canvas is redrawn in
     * full.
     */
    private void redrawGrids() {
        drawGrid(gridCanvas, gridCanvas.getWidth(), gridCanvas.getHeight());
        drawGrid(pipelineGridCanvas, pipelineGridCanvas.getWidth(), pipelineGridCanvas.getHeight());
    }

    /**
     * A null supplier, or one that returns null, is treated as "". For example, an empty namespace
     * and the context "ctx1" give "Namespace: All Namespaces • ctx1", and an empty context drops
     * the bullet suffix.
     */
    private void updateContextBadge() {
        String ctx = getContext != null && getContext.get() != null ? getContext.get() : "";
        String ns = getNamespace != null && getNamespace.get() != null ? getNamespace.get() : "";
        String nsDisplay = ns.isBlank() ? "All Namespaces" : ns;
        String ctxDisplay = ctx.isBlank() ? "" : " • " + ctx;
        contextNsBadge.setText("Namespace: " + nsDisplay + ctxDisplay);
    }

    private void initPipelineContainer() {
        pipelineCanvasContainer.setMinSize(1800, 900);
        pipelineCanvasContainer.setPrefSize(2000, 1100);
        pipelineCanvasContainer.getStyleClass().add("topology-pipeline-canvas");

        // Draw background dot-grid
        drawGrid(pipelineGridCanvas, 2000, 1100);
        // The grid canvas is added before the columns and arrows, so it stays behind them.
        pipelineCanvasContainer.getChildren().add(pipelineGridCanvas);

        // Position columns
        layoutPipelineColumns();

        pipelineCanvasContainer.getChildren().addAll(ingressCol, arrow1, servicesCol, arrow2, endpointsCol, arrow3, podsCol);

        // Embed Pipeline container inside a native ScrollPane with Ctrl+Scroll zoom and drag capabilities
        columnScrollPane.setFitToHeight(false);
        columnScrollPane.setFitToWidth(false);
        columnScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        enableCanvasPanning(columnScrollPane, pipelineCanvasContainer);
        // Ctrl+scroll zooms: a positive deltaY zooms in, and any other value, including zero,
        // zooms out. Without Ctrl the event is not consumed and the pane scrolls normally.
        columnScrollPane.setOnScroll(e -> {
            if (e.isControlDown()) {
                e.consume();
                if (e.getDeltaY() > 0) {
                    zoomIn();
                } else {
                    zoomOut();
                }
            }
        });
    }

    /**
     * With 310-pixel columns, 60-pixel gaps and a start of 40, the columns begin at x = 40, 410,
     * 780 and 1150, and the last ends at 1460, inside the 2000-pixel pane. Arrows are offset by
     * (60 − 28) / 2 = 16, which puts arrow1 at x = 366, and sit 120 below the column top, at y =
     * 144.
     */
    private void layoutPipelineColumns() {
        double colW = 310;
        double gap = 60;
        double c1X = 40;
        double c2X = c1X + colW + gap;
        double c3X = c2X + colW + gap;
        double c4X = c3X + colW + gap;
        double y = 24;

        ingressCol.setLayoutX(c1X);
        ingressCol.setLayoutY(y);

        servicesCol.setLayoutX(c2X);
        servicesCol.setLayoutY(y);

        endpointsCol.setLayoutX(c3X);
        endpointsCol.setLayoutY(y);

        podsCol.setLayoutX(c4X);
        podsCol.setLayoutY(y);

        // Arrow positions centered between columns
        arrow1.setLayoutX(c1X + colW + (gap - 28) / 2.0);
        arrow1.setLayoutY(y + 120);

        arrow2.setLayoutX(c2X + colW + (gap - 28) / 2.0);
        arrow2.setLayoutY(y + 120);

        arrow3.setLayoutX(c3X + colW + (gap - 28) / 2.0);
        arrow3.setLayoutY(y + 120);
    }

    /**
     * Mirrors the pipeline setup with a 1920 x 1100 pane and grid, but adds no children beyond the
     * grid.
     */
    private void initCanvasContainer() {
        canvasContainer.setMinSize(1600, 900);
        canvasContainer.setPrefSize(1920, 1100);
        canvasContainer.getStyleClass().add("topology-canvas-pane");

        // Draw background dot-grid
        drawGrid(gridCanvas, 1920, 1100);
        canvasContainer.getChildren().add(gridCanvas);

        // Embed Canvas container inside a native ScrollPane with Ctrl+Scroll zoom and panning capabilities
        canvasScrollPane.setFitToHeight(false);
        canvasScrollPane.setFitToWidth(false);
        canvasScrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        enableCanvasPanning(canvasScrollPane, canvasContainer);
        canvasScrollPane.setOnScroll(e -> {
            if (e.isControlDown()) {
                e.consume();
                if (e.getDeltaY() > 0) {
                    zoomIn();
                } else {
                    zoomOut();
                }
            }
        });
    }

    /**
     * The pan state lives in one-element arrays because the lambdas can only capture effectively
     * final locals. Each container gets its own arrays, so the two views pan independently.
     */
    private void enableCanvasPanning(ScrollPane scrollPane, Pane container) {
        container.setCursor(javafx.scene.Cursor.OPEN_HAND);
        final double[] dragStart = new double[2];
        final double[] scrollStart = new double[2];
        final boolean[] isPanning = {false};

        container.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Only pan when pressing on the background, stage frames or pipeline columns, not on resource cards.
            boolean isBackground = e.getTarget() == container || e.getTarget() instanceof Canvas || e.getTarget() instanceof Separator;
            if (!isBackground) {
                EventTarget target = e.getTarget();
                if (target instanceof Node n) {
                    if (n.getStyleClass().contains("miro-stage-frame") || n.getStyleClass().contains("topology-pipeline-col")) {
                        isBackground = true;
                    }
                }
            }
            if (isBackground) {
                dragStart[0] = e.getSceneX();
                dragStart[1] = e.getSceneY();
                scrollStart[0] = scrollPane.getHvalue();
                scrollStart[1] = scrollPane.getVvalue();
                isPanning[0] = true;
                container.setCursor(javafx.scene.Cursor.CLOSED_HAND);
                e.consume();
            }
        });

        container.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (isPanning[0]) {
                // Pixel drag is converted to a scroll fraction using the scrollable range, the
                // zoomed content size minus the viewport. For example, content 1920 wide at zoom
                // 1.0 with a 920-pixel viewport gives hRange 1000, so dragging right 100 pixels
                // from hvalue 0.5 sets 0.4 and the content follows the cursor.
                double dx = e.getSceneX() - dragStart[0];
                double dy = e.getSceneY() - dragStart[1];

                javafx.geometry.Bounds viewport = scrollPane.getViewportBounds();
                javafx.geometry.Bounds content = scrollPane.getContent().getBoundsInLocal();

                double hRange = content.getWidth() * zoomScale - viewport.getWidth();
                double vRange = content.getHeight() * zoomScale - viewport.getHeight();

                // An axis whose content fits in the viewport (range ≤ 0) is left alone, which also
                // avoids dividing by zero or a negative number. Results are clamped to 0–1.
                if (hRange > 0) {
                    double newH = scrollStart[0] - (dx / hRange);
                    scrollPane.setHvalue(Math.max(0.0, Math.min(1.0, newH)));
                }
                if (vRange > 0) {
                    double newV = scrollStart[1] - (dy / vRange);
                    scrollPane.setVvalue(Math.max(0.0, Math.min(1.0, newV)));
                }
                e.consume();
            }
        });

        container.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (isPanning[0]) {
                isPanning[0] = false;
                container.setCursor(javafx.scene.Cursor.OPEN_HAND);
                
                // If the user basically did not drag (moved very little), treat it as a click-out and reset focus isolation!
                double dist = Math.hypot(e.getSceneX() - dragStart[0], e.getSceneY() - dragStart[1]);
                if (dist < 4.0 && isIsolationActive) {
                    clearSubgraphIsolation();
                }
                e.consume();
            }
        });
    }

    /**
     * Clears the given area, then fills 1.8-pixel dots every 28 pixels starting at 16. For a width
     * of 1920, x runs from 16 to 1892, giving 68 columns, and for a height of 1100 there are 39
     * rows.
     */
    private void drawGrid(Canvas canvas, double width, double height) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, width, height);
        // Dot color and alpha depend on the theme, which is why theme changes trigger redrawGrids.
        boolean dark = AppDialogSupport.isDarkTheme(this);
        Color dotColor = dark ? Color.rgb(100, 116, 139, 0.22) : Color.rgb(148, 163, 184, 0.28);
        gc.setFill(dotColor);
        for (double x = 16; x < width; x += 28) {
            for (double y = 16; y < height; y += 28) {
                gc.fillOval(x, y, 1.8, 1.8);
            }
        }
    }

    /*
     * Drives the view switching, zoom, stage jumping, health-filter highlighting and animated tidy
     * layout of a topology board that shows ingress, service, endpoint and pod cards in four lanes.
     * Two scroll panes, one for a pipeline column layout and one for a freeform canvas, share the same
     * zoom scale, card maps and edge list, so switching modes keeps the zoom and the cards. Every zoom
     * change goes through applyZoom, which rescales both containers, updates the percentage label and
     * redraws the minimap.
     */

    /**
     * Hides one scroll pane and unmanages it so it stops taking layout space, then shows the
     * other; the contains check keeps a single "selected" class, since style classes are a list
     * that accepts duplicates.
     */
    private void updateViewModeUI() {
        if (currentMode == ViewMode.CANVAS) {
            columnScrollPane.setVisible(false);
            columnScrollPane.setManaged(false);
            canvasScrollPane.setVisible(true);
            canvasScrollPane.setManaged(true);
            if (!canvasBtn.getStyleClass().contains("selected")) canvasBtn.getStyleClass().add("selected");
            pipelineBtn.getStyleClass().remove("selected");
            // Play animating packets
            if (!activeEdges.isEmpty()) {
                // Traffic animation only starts when edges exist; leaving canvas mode always stops
                // it.
                startTrafficAnimation();
            }
        } else {
            canvasScrollPane.setVisible(false);
            canvasScrollPane.setManaged(false);
            columnScrollPane.setVisible(true);
            columnScrollPane.setManaged(true);
            if (!pipelineBtn.getStyleClass().contains("selected")) pipelineBtn.getStyleClass().add("selected");
            canvasBtn.getStyleClass().remove("selected");
            stopTrafficAnimation();
        }
        // Zoom is reapplied and the minimap is brought to the front, so the HUD stays above the
        // scroll pane that has just been made visible.
        applyZoom();
        minimapHudBox.toFront();
        requestMinimapRedraw();
    }

    public void switchToPipelineMode() {
        currentMode = ViewMode.PIPELINE;
        pipelineBtn.setSelected(true);
        updateViewModeUI();
    }

    public void switchToCanvasMode() {
        currentMode = ViewMode.CANVAS;
        canvasBtn.setSelected(true);
        updateViewModeUI();
    }

    /**
     * Steps by 0.15 up to a cap of 2.0, so from 1.9 the scale becomes 2.0 rather than 2.05.
     */
    private void zoomIn() {
        zoomScale = Math.min(2.0, zoomScale + 0.15);
        applyZoom();
    }

    /**
     * Steps down by 0.15 with a floor of 0.4, so from 0.5 the scale becomes 0.4 rather than 0.35.
     */
    private void zoomOut() {
        zoomScale = Math.max(0.4, zoomScale - 0.15);
        applyZoom();
    }

    private void resetZoom() {
        zoomScale = 1.0;
        applyZoom();
    }

    /**
     * Scales a fixed 1580 by 780 board to the visible viewport. For a 1200 by 600 viewport, scaleX
     * is 0.759 and scaleY is 0.769, so the zoom is 0.759, within the 0.45 to 1.15 clamp, and the
     * label shows 76%.
     */
    private void fitToScreen() {
        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double vpH = sp.getViewportBounds().getHeight();
        // A viewport of 100 pixels or less in either direction falls back to 100% zoom instead of
        // computing a tiny scale.
        if (vpW > 100 && vpH > 100) {
            double boardW = 1580;
            double boardH = 780;
            double scaleX = vpW / boardW;
            double scaleY = vpH / boardH;
            zoomScale = Math.max(0.45, Math.min(1.15, Math.min(scaleX, scaleY)));
            applyZoom();
            sp.setHvalue(0);
            sp.setVvalue(0);
        } else {
            resetZoom();
        }
    }

    /**
     * Maps stages 1 to 4 to fixed board x positions; any other number gives 0, which clamps the
     * scroll to the far left.
     */
    private void jumpToStage(int stageNumber) {
        double targetX = switch (stageNumber) {
            case 1 -> 40;
            case 2 -> 420;
            case 3 -> 800;
            case 4 -> 1180;
            default -> 0;
        };
        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double contentW = (currentMode == ViewMode.CANVAS ? canvasContainer.getWidth() : pipelineCanvasContainer.getWidth()) * zoomScale;
        // This is the scrollable width. With content 1580 wide at zoom 1.0 and a 1000-wide
        // viewport it is 580, and stage 2 gives (420 - 40) / 580, about 0.655. When the content
        // fits, nothing scrolls, but the stage is still inspected.
        double maxH = contentW - vpW;
        if (maxH > 0) {
            double hVal = Math.max(0, Math.min(1, (targetX * zoomScale - 40) / maxH));
            sp.setHvalue(hVal);
        }
        inspectStage(stageNumber);
    }

    /**
     * Zoom is reset before the columns are laid out and the topology is rerendered with the
     * current filter text.
     */
    private void resetLayout() {
        resetZoom();
        layoutPipelineColumns();
        renderTopology(filterField.getText());
    }

    /**
     * Clears every button first, so exactly one filter button carries "selected".
     */
    private void updateHealthSwitcherUI() {
        filterAllBtn.getStyleClass().remove("selected");
        filterHealthyBtn.getStyleClass().remove("selected");
        filterWarnBtn.getStyleClass().remove("selected");
        filterErrBtn.getStyleClass().remove("selected");
        filterOrphanBtn.getStyleClass().remove("selected");
        switch (activeHealthFilter) {
            case ALL -> filterAllBtn.getStyleClass().add("selected");
            case HEALTHY -> filterHealthyBtn.getStyleClass().add("selected");
            case WARNINGS -> filterWarnBtn.getStyleClass().add("selected");
            case ERRORS -> filterErrBtn.getStyleClass().add("selected");
            case ORPHANED -> filterOrphanBtn.getStyleClass().add("selected");
        }
    }

    /**
     * Only works in canvas mode; in pipeline mode it shows a message and leaves cards untouched.
     */
    private void autoTidyCanvasLayout() {
        if (currentMode != ViewMode.CANVAS) {
            showToast("Switch to Canvas mode to auto-tidy freeform graph");
            return;
        }
        double frameW = 280, frameGap = 70;
        double lane1X = 50;
        // Lanes start at x 50, 400, 750 and 1100. With a 15 pixel inset, cards land at x 65, 415,
        // 765 and 1115, at y 110, 198, 286 and so on down each lane.
        double lane2X = lane1X + frameW + frameGap;
        double lane3X = lane2X + frameW + frameGap;
        double lane4X = lane3X + frameW + frameGap;
        double cardW = 250, cardStepY = 88;
        double cardInsetX = (frameW - cardW) / 2.0;
        double yStart = 110;
        // One timeline holds a 380 ms key frame for every card, so all cards move from their
        // current positions together with ease-in and ease-out.
        javafx.animation.Timeline tidyTimeline = new javafx.animation.Timeline();
        int i = 0;
        for (Map.Entry<String, VBox> entry : ingressCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane1X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : serviceCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane2X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : endpointCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane3X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        i = 0;
        for (Map.Entry<String, VBox> entry : podCards.entrySet()) {
            VBox card = entry.getValue();
            tidyTimeline.getKeyFrames().addAll(new javafx.animation.KeyFrame(javafx.util.Duration.millis(380),
                    new javafx.animation.KeyValue(card.layoutXProperty(), lane4X + cardInsetX, javafx.animation.Interpolator.EASE_BOTH),
                    new javafx.animation.KeyValue(card.layoutYProperty(), yStart + i * cardStepY, javafx.animation.Interpolator.EASE_BOTH)));
            i++;
        }
        // The minimap is redrawn only after the animation finishes, when the cards are at their
        // final positions.
        tidyTimeline.setOnFinished(e -> {
            showToast("Canvas layout aligned and tidied");
            redrawMinimap();
        });
        tidyTimeline.play();
    }

    /**
     * Both containers get the same scale, so switching modes keeps the zoom level; the label shows
     * the rounded percentage.
     */
    private void applyZoom() {
        canvasContainer.setScaleX(zoomScale);
        canvasContainer.setScaleY(zoomScale);
        pipelineCanvasContainer.setScaleX(zoomScale);
        pipelineCanvasContainer.setScaleY(zoomScale);
        zoomLabel.setText(Math.round(zoomScale * 100) + "%");
        redrawMinimap();
    }

    /*
     * Builds the two-row header that sits on top of the topology board: a title row with badges and
     * four count chips, and a dock row holding search, health filter, view-mode switch, stage jump,
     * layout presets, zoom tools, export, trace, zen, inspector and refresh controls. Most controls
     * are fields, so other methods of the view can change their text, selection or visibility after
     * the header exists. Handlers write the shared state first (activeHealthFilter, currentMode,
     * isZenMode) and only then call the re-render or UI-sync method that reads it. buildHeader must
     * run before anything touches headerTitleRow or refreshBtnAnim, because both are assigned only there.
     */
    /**
     * Header controls are created at construction and styled and wired in buildHeader; the lists
     * currentIngresses and currentServices supply the resource data the trace button reads.
     */

    // =========================================================================
    // Header
    // =========================================================================

    private Node buildHeader() {
        // The header is a VBox with 8 px between the title row and the control dock.
        VBox header = new VBox(8);
        // Only bottom padding, giving 10 px between the header and whatever sits below it in the
        // BorderPane.
        header.setPadding(new Insets(0, 0, 10, 0));

        // ── Row 1: Title & Stats ──
        HBox row1 = new HBox(12);
        row1.setAlignment(Pos.CENTER_LEFT);
        // Kept in a field because the zen button handler needs this row after buildHeader returns.
        headerTitleRow = row1;

        Label title = new Label("Network & Workload Topology");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: 900; -fx-text-fill: -color-text;");

        Label pulseBadge = new Label("● LIVE MESH");
        pulseBadge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.15); -fx-text-fill: #10b981; " +
            "-fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 2 8; -fx-background-radius: 10;");

        contextNsBadge.setStyle("-fx-background-color: rgba(59, 130, 246, 0.12); -fx-text-fill: #3b82f6; " +
            "-fx-font-weight: 700; -fx-font-size: 10.5px; -fx-padding: 3 8; -fx-background-radius: 8;");

        // A growing spacer takes all spare width, pushing the count chips to the right edge while
        // the title and badges stay left.
        Region row1Spacer = new Region();
        HBox.setHgrow(row1Spacer, Priority.ALWAYS);

        // KPI Chips
        HBox kpiStrip = new HBox(8);
        kpiStrip.setAlignment(Pos.CENTER_RIGHT);
        // Each chip pairs a Feather icon and colour with one of the count label fields, so later
        // text updates show inside the chip.
        HBox ingChip = createKpiChip(Feather.LOG_IN, "#0284c7", kpiIngressLabel);
        HBox svcChip = createKpiChip(Feather.SHARE_2, "#3b82f6", kpiServicesLabel);
        HBox epChip = createKpiChip(Feather.GIT_BRANCH, "#06b6d4", kpiEndpointsLabel);
        HBox podChip = createKpiChip(Feather.BOX, "#10b981", kpiPodsLabel);
        kpiStrip.getChildren().addAll(ingChip, svcChip, epChip, podChip);

        row1.getChildren().addAll(title, pulseBadge, contextNsBadge, row1Spacer, kpiStrip);

        // ── Row 2: Floating Controls Dock ──
        HBox row2 = new HBox(10);
        row2.setAlignment(Pos.CENTER_LEFT);
        row2.getStyleClass().add("topology-controls-dock");

        // 1. Search Group
        filterField.setPromptText("Filter resources (Enter ➔ next)...");
        filterField.setPrefWidth(185);
        searchMatchCount.getStyleClass().add("topology-search-match-badge");
        // The match counter and both navigation buttons start invisible and unmanaged, so the
        // search box is only icon, field and clear button until other code reveals them.
        searchMatchCount.setVisible(false);
        searchMatchCount.setManaged(false);
        
        FontIcon upIcon = FontIcon.of(Feather.CHEVRON_UP, 10);
        upIcon.setMouseTransparent(true);
        searchPrevBtn.setGraphic(upIcon);
        searchPrevBtn.getStyleClass().add("topology-search-nav-btn");
        searchPrevBtn.setTooltip(TooltipSupport.create("Previous match (Shift+Enter)", searchPrevBtn));
        searchPrevBtn.setVisible(false);
        searchPrevBtn.setManaged(false);
        // Offset -1 steps back and +1 steps forward through the matches; the same offsets are used
        // by Shift+Enter and Enter in the field.
        searchPrevBtn.setOnAction(e -> navigateSearchMatch(-1));

        FontIcon downIcon = FontIcon.of(Feather.CHEVRON_DOWN, 10);
        downIcon.setMouseTransparent(true);
        searchNextBtn.setGraphic(downIcon);
        searchNextBtn.getStyleClass().add("topology-search-nav-btn");
        searchNextBtn.setTooltip(TooltipSupport.create("Next match (Enter)", searchNextBtn));
        searchNextBtn.setVisible(false);
        searchNextBtn.setManaged(false);
        searchNextBtn.setOnAction(e -> navigateSearchMatch(1));

        HBox searchBox = new HBox(5);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        searchBox.getStyleClass().add("topology-search-box");
        
        FontIcon searchIcon = FontIcon.of(Feather.SEARCH, 12);
        searchIcon.setIconColor(Color.web("#94a3b8"));
        filterField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 4 0; -fx-text-fill: -color-text; -fx-font-size: 11.5px;");
        // Enter and Escape are consumed so the key press stops at the field and does not also
        // reach handlers further up the scene.
        filterField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Shift chooses direction: Shift+Enter passes -1 (previous), plain Enter passes +1
                // (next).
                if (e.isShiftDown()) { navigateSearchMatch(-1); } else { navigateSearchMatch(1); }
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                // Clearing the text fires the text listener below, which hides the clear button
                // and re-runs the match search with the empty text.
                filterField.clear();
                e.consume();
            }
        });

        Button clearSearchBtn = new Button();
        FontIcon clearIcon = FontIcon.of(Feather.X, 11);
        clearIcon.setMouseTransparent(true);
        clearSearchBtn.setGraphic(clearIcon);
        clearSearchBtn.setStyle("-fx-background-color: transparent; -fx-padding: 2; -fx-cursor: hand;");
        clearSearchBtn.setCursor(Cursor.HAND);
        clearSearchBtn.setFocusTraversable(false);
        clearSearchBtn.setMinWidth(Region.USE_PREF_SIZE);
        clearSearchBtn.setTooltip(TooltipSupport.create("Clear search (Esc)", clearSearchBtn));
        // Invisible but still managed, so the button keeps its width and the controls after it do
        // not shift as it appears and disappears.
        clearSearchBtn.setVisible(false);
        clearSearchBtn.setOnAction(e -> filterField.clear());
        // Fires on every edit; the clear button is shown only for non-null text with at least one
        // non-space character, and the match search always gets the new value, even when blank.
        filterField.textProperty().addListener((obs, o, n) -> {
            clearSearchBtn.setVisible(n != null && !n.isBlank());
            updateSearchMatches(n);
        });

        searchBox.getChildren().addAll(searchIcon, filterField, searchMatchCount, searchPrevBtn, searchNextBtn, clearSearchBtn);

        // 2. Health Filter Switcher
        healthFilterBox.getStyleClass().add("topology-mode-switcher"); // Use same pill look
        healthFilterBox.setAlignment(Pos.CENTER_LEFT);
        
        // The All button alone gets the selected style class to match the default ALL filter; the
        // other four start with only the tab class.
        filterAllBtn.getStyleClass().setAll("topology-switcher-tab", "selected");
        filterHealthyBtn.getStyleClass().setAll("topology-switcher-tab");
        filterWarnBtn.getStyleClass().setAll("topology-switcher-tab");
        filterErrBtn.getStyleClass().setAll("topology-switcher-tab");
        filterOrphanBtn.getStyleClass().setAll("topology-switcher-tab");

        // All five buttons share one ToggleGroup, so selecting one deselects the previous one.
        filterAllBtn.setToggleGroup(healthFilterGroup);
        filterHealthyBtn.setToggleGroup(healthFilterGroup);
        filterWarnBtn.setToggleGroup(healthFilterGroup);
        filterErrBtn.setToggleGroup(healthFilterGroup);
        filterOrphanBtn.setToggleGroup(healthFilterGroup);
        // Selects All at start so the toggle state agrees with activeHealthFilter = ALL.
        filterAllBtn.setSelected(true);

        FontIcon allIco = FontIcon.of(Feather.LAYERS, 10); allIco.setMouseTransparent(true);
        filterAllBtn.setGraphic(allIco);
        filterAllBtn.setTooltip(TooltipSupport.create("Show all cluster resources", filterAllBtn));
        
        Circle hDot = new Circle(3.5, Color.web("#10b981")); hDot.setMouseTransparent(true);
        filterHealthyBtn.setGraphic(hDot);
        filterHealthyBtn.setTooltip(TooltipSupport.create("Show healthy & ready resources", filterHealthyBtn));
        
        Circle wDot = new Circle(3.5, Color.web("#f59e0b")); wDot.setMouseTransparent(true);
        filterWarnBtn.setGraphic(wDot);
        filterWarnBtn.setTooltip(TooltipSupport.create("Show resources with restarts or warnings", filterWarnBtn));
        
        Circle eDot = new Circle(3.5, Color.web("#ef4444")); eDot.setMouseTransparent(true);
        filterErrBtn.setGraphic(eDot);
        filterErrBtn.setTooltip(TooltipSupport.create("Show failing or crashing workloads", filterErrBtn));
        
        Circle oDot = new Circle(3.5, Color.web("#94a3b8")); oDot.setMouseTransparent(true);
        filterOrphanBtn.setGraphic(oDot);
        filterOrphanBtn.setTooltip(TooltipSupport.create("Show orphaned services & endpoints with 0 backends", filterOrphanBtn));

        // Each filter handler follows the same order: store the filter, update the switcher
        // visuals, then re-render with the text currently in the search field so search and filter
        // apply together.
        filterAllBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ALL; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterHealthyBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.HEALTHY; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterWarnBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.WARNINGS; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterErrBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ERRORS; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });
        filterOrphanBtn.setOnAction(e -> { activeHealthFilter = HealthFilter.ORPHANED; updateHealthSwitcherUI(); renderTopology(filterField.getText()); });

        Separator sep1 = new Separator(Orientation.VERTICAL);
        sep1.setStyle("-fx-opacity: 0.5; -fx-padding: 2 0;");

        // 3. Canvas / Pipeline Mode Switcher
        pipelineBtn.getStyleClass().setAll("topology-switcher-tab");
        FontIcon pipeIcon = FontIcon.of(Feather.COLUMNS, 11);
        pipeIcon.setMouseTransparent(true);
        pipelineBtn.setGraphic(pipeIcon);
        pipelineBtn.setCursor(Cursor.HAND);
        pipelineBtn.setFocusTraversable(false);
        pipelineBtn.setMinWidth(Region.USE_PREF_SIZE);
        pipelineBtn.setTooltip(TooltipSupport.create("Pipeline Flow: Multi-stage sequential traffic pipeline", pipelineBtn));

        canvasBtn.getStyleClass().setAll("topology-switcher-tab", "selected");
        FontIcon canIcon = FontIcon.of(Feather.SHARE_2, 11);
        canIcon.setMouseTransparent(true);
        canvasBtn.setGraphic(canIcon);
        canvasBtn.setCursor(Cursor.HAND);
        canvasBtn.setFocusTraversable(false);
        canvasBtn.setMinWidth(Region.USE_PREF_SIZE);
        canvasBtn.setTooltip(TooltipSupport.create("Canvas Graph: 2D interactive freeform graph", canvasBtn));

        // Local group: only the two buttons it holds use it, so selecting one mode deselects the
        // other.
        ToggleGroup modeGroup = new ToggleGroup();
        pipelineBtn.setToggleGroup(modeGroup);
        canvasBtn.setToggleGroup(modeGroup);

        // The mode is stored before updateViewModeUI is called.
        pipelineBtn.setOnAction(e -> { currentMode = ViewMode.PIPELINE; updateViewModeUI(); });
        canvasBtn.setOnAction(e -> { currentMode = ViewMode.CANVAS; updateViewModeUI(); });

        HBox modeSwitcher = new HBox(pipelineBtn, canvasBtn);
        modeSwitcher.getStyleClass().add("topology-mode-switcher");
        modeSwitcher.setAlignment(Pos.CENTER_LEFT);

        // 4. Stage Jump Menu
        MenuButton stageJumpMenu = new MenuButton("Jump");
        stageJumpMenu.getStyleClass().setAll("topology-dock-menu", "topology-stage-jump-btn");
        FontIcon jumpIcon = FontIcon.of(Feather.COMPASS, 11);
        jumpIcon.setMouseTransparent(true);
        stageJumpMenu.setGraphic(jumpIcon);
        stageJumpMenu.setTooltip(TooltipSupport.create("Quick Jump to Stage", stageJumpMenu));

        // Menu items pass the stage numbers 1 to 4 to jumpToStage, in the order ingress, services,
        // endpoints, pods.
        MenuItem item1 = new MenuItem("Stage 1: Ingress Gateway", FontIcon.of(Feather.LOG_IN, 11));
        item1.setOnAction(e -> jumpToStage(1));
        MenuItem item2 = new MenuItem("Stage 2: Cluster Services", FontIcon.of(Feather.SHARE_2, 11));
        item2.setOnAction(e -> jumpToStage(2));
        MenuItem item3 = new MenuItem("Stage 3: Network Endpoints", FontIcon.of(Feather.GIT_BRANCH, 11));
        item3.setOnAction(e -> jumpToStage(3));
        MenuItem item4 = new MenuItem("Stage 4: Workload Pods", FontIcon.of(Feather.BOX, 11));
        item4.setOnAction(e -> jumpToStage(4));
        stageJumpMenu.getItems().addAll(item1, item2, item3, item4);

        layoutMenuBtn.getStyleClass().setAll("topology-dock-menu", "topology-layout-btn");
        FontIcon layoutIcon = FontIcon.of(Feather.LAYOUT, 11);
        layoutIcon.setMouseTransparent(true);
        layoutMenuBtn.setGraphic(layoutIcon);
        layoutMenuBtn.setTooltip(TooltipSupport.create("Switch Graph Layout Preset", layoutMenuBtn));
        // layoutMenuBtn is a field, so without this clear each new call to buildHeader would
        // append another set of the three preset items.
        layoutMenuBtn.getItems().clear();
        MenuItem swimItem = new MenuItem("Swimlanes (Standard)", FontIcon.of(Feather.COLUMNS, 11));
        swimItem.setOnAction(e -> setLayoutPreset(GraphLayout.SWIMLANES));
        MenuItem compactItem = new MenuItem("Compact Matrix", FontIcon.of(Feather.GRID, 11));
        compactItem.setOnAction(e -> setLayoutPreset(GraphLayout.COMPACT));
        MenuItem radialItem = new MenuItem("Concentric Hubs", FontIcon.of(Feather.TARGET, 11));
        radialItem.setOnAction(e -> setLayoutPreset(GraphLayout.RADIAL));
        layoutMenuBtn.getItems().addAll(swimItem, compactItem, radialItem);

        Separator sep2 = new Separator(Orientation.VERTICAL);
        sep2.setStyle("-fx-opacity: 0.5; -fx-padding: 2 0;");

        // 5. Zoom Toolbar
        Button zoomOutBtn = new Button();
        FontIcon minusIcon = FontIcon.of(Feather.MINUS, 11);
        minusIcon.setMouseTransparent(true);
        zoomOutBtn.setGraphic(minusIcon);
        zoomOutBtn.getStyleClass().add("topology-zoom-btn");
        zoomOutBtn.setCursor(Cursor.HAND);
        zoomOutBtn.setFocusTraversable(false);
        zoomOutBtn.setMinWidth(Region.USE_PREF_SIZE);
        zoomOutBtn.setTooltip(TooltipSupport.create("Zoom Out", zoomOutBtn));
        // Zoom in and zoom out each call their own method; the zoomLabel between them sits at a 38
        // px minimum width, so its text starts as 100% and its width stays steady while the text
        // changes.
        zoomOutBtn.setOnAction(e -> zoomOut());

        zoomLabel.setMinWidth(38);
        zoomLabel.setAlignment(Pos.CENTER);
        zoomLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: -color-text; -fx-padding: 0 4; -fx-alignment: center;");

        Button zoomInBtn = new Button();
        FontIcon plusIcon = FontIcon.of(Feather.PLUS, 11);
        plusIcon.setMouseTransparent(true);
        zoomInBtn.setGraphic(plusIcon);
        zoomInBtn.getStyleClass().add("topology-zoom-btn");
        zoomInBtn.setCursor(Cursor.HAND);
        zoomInBtn.setFocusTraversable(false);
        zoomInBtn.setMinWidth(Region.USE_PREF_SIZE);
        zoomInBtn.setTooltip(TooltipSupport.create("Zoom In", zoomInBtn));
        zoomInBtn.setOnAction(e -> zoomIn());

        Button resetZoomBtn = new Button();
        FontIcon maxIcon = FontIcon.of(Feather.MAXIMIZE_2, 11);
        maxIcon.setMouseTransparent(true);
        resetZoomBtn.setGraphic(maxIcon);
        resetZoomBtn.getStyleClass().add("topology-zoom-btn");
        resetZoomBtn.setCursor(Cursor.HAND);
        resetZoomBtn.setFocusTraversable(false);
        resetZoomBtn.setMinWidth(Region.USE_PREF_SIZE);
        resetZoomBtn.setTooltip(TooltipSupport.create("Auto-Fit Board to Window", resetZoomBtn));
        // Despite its maximize icon, this button calls fitToScreen, while resetBoardBtn calls
        // resetLayout and tidyBtn calls autoTidyCanvasLayout.
        resetZoomBtn.setOnAction(e -> fitToScreen());

        Button resetBoardBtn = new Button();
        FontIcon resetIcon = FontIcon.of(Feather.ROTATE_CCW, 11);
        resetIcon.setMouseTransparent(true);
        resetBoardBtn.setGraphic(resetIcon);
        resetBoardBtn.getStyleClass().add("topology-zoom-btn");
        resetBoardBtn.setCursor(Cursor.HAND);
        resetBoardBtn.setFocusTraversable(false);
        resetBoardBtn.setMinWidth(Region.USE_PREF_SIZE);
        resetBoardBtn.setTooltip(TooltipSupport.create("Reset Board Layout to Default", resetBoardBtn));
        resetBoardBtn.setOnAction(e -> resetLayout());

        Button tidyBtn = new Button();
        FontIcon tidyIcon = FontIcon.of(Feather.GRID, 11);
        tidyIcon.setMouseTransparent(true);
        tidyBtn.setGraphic(tidyIcon);
        tidyBtn.getStyleClass().add("topology-zoom-btn");
        tidyBtn.setCursor(Cursor.HAND);
        tidyBtn.setFocusTraversable(false);
        tidyBtn.setMinWidth(Region.USE_PREF_SIZE);
        tidyBtn.setTooltip(TooltipSupport.create("Auto-Tidy Canvas Layout: Smoothly align nodes", tidyBtn));
        tidyBtn.setOnAction(e -> autoTidyCanvasLayout());

        HBox zoomToolbar = new HBox(2, zoomOutBtn, zoomLabel, zoomInBtn, resetZoomBtn, tidyBtn, resetBoardBtn);
        zoomToolbar.getStyleClass().add("topology-zoom-toolbar");

        // The hint label carries no action; its tooltip lists the mouse gestures for both modes
        // and for cards.
        Label hintLabel = new Label("✦ Lineage & Flow");
        hintLabel.getStyleClass().add("miro-board-hint");
        TooltipSupport.install(hintLabel, "• In Pipeline Flow: Hover or click any resource to highlight its end-to-end traffic lineage\n• In Canvas Graph: Drag nodes or stages freely, scroll with Ctrl to zoom\n• Click any card to inspect full details, YAML, shell, logs, and events");

        // 6. Right side controls
        Region row2Spacer = new Region();
        // Spare width goes to this spacer, so the inspector toggle, loading spinner and refresh
        // button sit at the right end of the dock.
        HBox.setHgrow(row2Spacer, Priority.ALWAYS);

        // Zen button
        Button zenBtn = new Button();
        FontIcon zenIcon = FontIcon.of(Feather.MAXIMIZE, 11);
        zenIcon.setMouseTransparent(true);
        zenBtn.setGraphic(zenIcon);
        zenBtn.getStyleClass().setAll("topology-dock-btn", "topology-zen-btn");
        zenBtn.setCursor(Cursor.HAND);
        zenBtn.setFocusTraversable(false);
        zenBtn.setMinWidth(Region.USE_PREF_SIZE);
        zenBtn.setTooltip(TooltipSupport.create("Zen Focus Mode: Maximize canvas area (hide top strip)", zenBtn));
        // Each click flips isZenMode and applies it: row one is hidden and unmanaged so the dock
        // moves up, the icon switches between MAXIMIZE and MINIMIZE_2, and the selected style
        // class follows the mode.
        zenBtn.setOnAction(e -> {
            isZenMode = !isZenMode;
            // Visibility and managed change together; hiding alone would leave an empty gap where
            // the row was.
            headerTitleRow.setVisible(!isZenMode);
            headerTitleRow.setManaged(!isZenMode);
            zenBtn.setGraphic(FontIcon.of(isZenMode ? Feather.MINIMIZE_2 : Feather.MAXIMIZE, 11));
            if (isZenMode) {
                // The style class list is a plain list that accepts duplicates, so the class is
                // added only when missing.
                if (!zenBtn.getStyleClass().contains("selected")) {
                    zenBtn.getStyleClass().add("selected");
                }
            } else {
                zenBtn.getStyleClass().remove("selected");
            }
        });

        // Inspector toggle button
        inspectorToggleBtn.getStyleClass().setAll("topology-dock-btn", "topology-inspector-toggle");
        FontIcon inspIcon = FontIcon.of(Feather.SIDEBAR, 11);
        inspIcon.setMouseTransparent(true);
        inspectorToggleBtn.setGraphic(inspIcon);
        inspectorToggleBtn.setCursor(Cursor.HAND);
        inspectorToggleBtn.setFocusTraversable(false);
        inspectorToggleBtn.setMinWidth(Region.USE_PREF_SIZE);
        inspectorToggleBtn.setTooltip(TooltipSupport.create("Toggle Inspector & Details Drawer", inspectorToggleBtn));
        // When switched on, the drawer opens; if no resource is selected (blank name), the empty
        // placeholder is shown so the drawer is not left blank. Switching off closes it.
        inspectorToggleBtn.setOnAction(e -> {
            if (inspectorToggleBtn.isSelected()) {
                openInspector();
                // A selection already in place is left as is; only the no-selection case calls
                // showEmptyInspector.
                if (currentSelectedName.isBlank()) {
                    showEmptyInspector();
                }
            } else {
                closeInspector();
            }
        });

        // Snapshot / Diagram Export menu
        MenuButton snapshotBtn = new MenuButton("Export");
        snapshotBtn.getStyleClass().setAll("topology-dock-menu", "topology-snapshot-btn");
        FontIcon camIcon = FontIcon.of(Feather.CAMERA, 11);
        camIcon.setMouseTransparent(true);
        snapshotBtn.setGraphic(camIcon);
        snapshotBtn.setTooltip(TooltipSupport.create("Export topology map snapshot as image or copy to clipboard", snapshotBtn));

        MenuItem copySnapItem = new MenuItem("Copy Snapshot to Clipboard", FontIcon.of(Feather.COPY, 11));
        copySnapItem.setOnAction(e -> exportSnapshot(false));
        MenuItem saveSnapItem = new MenuItem("Save PNG Image File...", FontIcon.of(Feather.DOWNLOAD, 11));
        saveSnapItem.setOnAction(e -> exportSnapshot(true));
        MenuItem copyMermaidItem = new MenuItem("Copy Mermaid Diagram", FontIcon.of(Feather.CODE, 11));
        copyMermaidItem.setOnAction(e -> exportAsMermaid());
        snapshotBtn.getItems().addAll(copySnapItem, saveSnapItem, copyMermaidItem);

        // Request Simulator Trace button
        Button traceBtn = new Button();
        FontIcon trIcon = FontIcon.of(Feather.PLAY_CIRCLE, 11);
        trIcon.setMouseTransparent(true);
        traceBtn.setGraphic(trIcon);
        traceBtn.getStyleClass().setAll("topology-dock-btn", "topology-trace-btn");
        traceBtn.setCursor(Cursor.HAND);
        traceBtn.setFocusTraversable(false);
        traceBtn.setMinWidth(Region.USE_PREF_SIZE);
        traceBtn.setTooltip(TooltipSupport.create("Simulate end-to-end HTTP request traffic trace", traceBtn));
        // Ingresses are preferred: the trace starts from the first ingress, else from the first
        // service, and with neither a toast is shown instead of calling simulateHttpRequest.
        traceBtn.setOnAction(e -> {
            if (!currentIngresses.isEmpty()) {
                // Ingress rows expose their name through nameProperty, while service rows use
                // name(), so the two branches read the name differently.
                simulateHttpRequest("Ingress", currentIngresses.get(0).nameProperty().get());
            } else if (!currentServices.isEmpty()) {
                simulateHttpRequest("Service", currentServices.get(0).name());
            } else {
                showToast("No active ingress or service to simulate trace");
            }
        });

        // Toast popup label
        toastLabel.getStyleClass().add("topology-toast-label");
        // Hidden and unmanaged, so the toast takes no room in the dock until shown.
        toastLabel.setVisible(false);
        toastLabel.setManaged(false);

        // Refresh button
        refreshIcon.setMouseTransparent(true);
        refreshGraphicBox.setAlignment(Pos.CENTER);
        // Min, pref and max size are all 16x16, so the box can neither grow nor shrink and
        // spinning it never changes the button's layout.
        refreshGraphicBox.setMinSize(16, 16);
        refreshGraphicBox.setPrefSize(16, 16);
        refreshGraphicBox.setMaxSize(16, 16);
        refreshBtn.setGraphic(refreshGraphicBox);
        refreshBtn.setCursor(Cursor.HAND);
        refreshBtn.setFocusTraversable(false);
        refreshBtn.setMinWidth(Region.USE_PREF_SIZE);
        refreshBtn.setTooltip(TooltipSupport.create("Refresh topology data", refreshBtn));
        refreshBtn.getStyleClass().setAll("topology-dock-btn", "topology-refresh-btn");

        // One full turn every 800 ms, repeated until stopped, with a linear interpolator so the
        // speed does not ease at each turn.
        refreshBtnAnim = new RotateTransition(Duration.millis(800), refreshGraphicBox);
        refreshBtnAnim.setByAngle(360);
        // Repeats forever once played; nothing in buildHeader starts it, so it runs only when
        // other code calls play.
        refreshBtnAnim.setCycleCount(Animation.INDEFINITE);
        refreshBtnAnim.setInterpolator(Interpolator.LINEAR);

        // Clicking refresh calls refresh; the spin animation is created here but not started by
        // the click.
        refreshBtn.setOnAction(e -> refresh());

        // Loading indicator
        loadingIndicator.setPrefSize(16, 16);
        loadingIndicator.setMaxSize(16, 16);
        loadingIndicator.getStyleClass().add("topology-micro-spinner");
        loadingIndicator.setStyle("-fx-progress-color: #38bdf8;");
        loadingIndicator.setVisible(false);
        // Binding managed to visible means one setVisible call both shows the spinner and reserves
        // its space; setManaged can no longer be called while the bind holds, because JavaFX
        // rejects setting a bound property.
        loadingIndicator.managedProperty().bind(loadingIndicator.visibleProperty());

        // Add all to row2
        row2.getChildren().addAll(
            searchBox,
            healthFilterBox,
            sep1,
            modeSwitcher,
            stageJumpMenu,
            layoutMenuBtn,
            sep2,
            zoomToolbar,
            traceBtn,
            snapshotBtn,
            zenBtn,
            toastLabel,
            hintLabel,
            row2Spacer,
            inspectorToggleBtn,
            loadingIndicator,
            refreshBtn
        );

        // Row one first so the zen toggle removes only the title and count row, leaving the dock
        // at the top.
        header.getChildren().addAll(row1, row2);
        return header;
    }

    /*
     * Builds a JavaFX board that lays Kubernetes-style ingresses, services and endpoints out as
     * draggable stage columns of cards, with an inspector drawer and a lineage banner beside them.
     * Column header menus write a per-stage sort choice into columnSorts, or toggle groupPodsByOwner,
     * and then re-render with the current filter text, so these choices outlive each rebuild.
     * Selection state is shared by several methods: currentSelectedName, selectedCanvasCard,
     * selectedPipelineCard and the banner's visibility; closeInspector is the one place that resets
     * all of it. The static extractStem and isMatch reduce names to stems and compare them loosely,
     * and the find methods use them to link rows held in the current lists across kinds.
     */
    /**
     * A BorderPane whose fields hold both the controls it builds once and the selection and data state
     * that the builders and lookups share.
     */

    /**
     * Configures and returns the single shared banner, which starts hidden and unmanaged; its
     * clear button runs closeInspector, and that in turn hides the banner again.
     */
    private HBox buildLineageBanner() {
        lineageBanner.setAlignment(Pos.CENTER_LEFT);
        lineageBanner.getStyleClass().add("topology-lineage-banner");
        lineageBanner.setStyle("-fx-background-color: rgba(59, 130, 246, 0.10); -fx-background-radius: 8; -fx-border-color: rgba(59, 130, 246, 0.30); -fx-border-radius: 8; -fx-border-width: 1; -fx-padding: 4 10;");
        lineageBanner.setVisible(false);
        lineageBanner.setManaged(false);

        FontIcon pathIcon = FontIcon.of(Feather.GIT_COMMIT, 12);
        pathIcon.setIconColor(Color.web("#3b82f6"));
        // The icon and label ignore the mouse, so clicks on them fall through to the banner rather
        // than being taken by decoration.
        pathIcon.setMouseTransparent(true);

        lineageText.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");
        lineageText.setMouseTransparent(true);

        // The spacer absorbs the spare width and pushes the clear button to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button clearBtn = new Button();
        FontIcon xIcon = FontIcon.of(Feather.X, 11);
        xIcon.setMouseTransparent(true);
        clearBtn.setGraphic(xIcon);
        clearBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 2;");
        clearBtn.setCursor(Cursor.HAND);
        clearBtn.setTooltip(TooltipSupport.create("Clear active lineage selection", clearBtn));
        clearBtn.setOnAction(e -> closeInspector());

        lineageBanner.getChildren().addAll(pathIcon, lineageText, spacer, clearBtn);
        return lineageBanner;
    }

    /**
     * The label is passed in rather than created here, so the caller keeps a reference and can
     * update its text later. The colour is expected as "#rrggbb": appending "18" turns it into an
     * #rrggbbaa value with alpha 0x18 (24/255, about 9%). For example, "#3b82f6" gives a
     * "#3b82f618" background behind a full-strength icon and text.
     */
    private HBox createKpiChip(Feather icon, String color, Label label) {
        HBox chip = new HBox(6);
        chip.getStyleClass().add("topology-kpi-chip");
        chip.setStyle("-fx-background-color: " + color + "18;");
        
        FontIcon fIcon = FontIcon.of(icon, 12);
        fIcon.setIconColor(Color.web(color));
        
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: " + color + ";");
        
        chip.getChildren().addAll(fIcon, label);
        return chip;
    }

    /**
     * A mutable holder is needed because the press and drag lambdas can only capture effectively
     * final locals, yet they must share the pointer offset between them.
     *
     * Mutable holder for drag offsets, because lambdas can only capture effectively final locals.
     */
    private static class DragPosition {
        double x, y;
    }

    /**
     * Returns a column whose third child is the empty cards container; its width is held between
     * 290 and 340. The side borders use the accent with alpha 0x40 (about 25%), while the top
     * border uses the accent at full strength and 3.5px wide.
     */
    private VBox createColumn(int stepNumber, String headerTitle, Feather icon, String accentColor) {
        VBox col = new VBox(10);
        col.setMinWidth(290);
        col.setPrefWidth(310);
        col.setMaxWidth(340);
        col.getStyleClass().add("topology-pipeline-col");
        col.setStyle("-fx-border-color: " + accentColor + "40; -fx-border-top-color: " + accentColor + "; -fx-border-top-width: 3.5;");

        // Column Header
        FontIcon colIcon = FontIcon.of(icon, 13);
        colIcon.setIconColor(Color.web(accentColor));
        colIcon.setMouseTransparent(true);

        Label stepBadge = new Label("STAGE " + stepNumber);
        stepBadge.getStyleClass().add("miro-step-badge");
        stepBadge.setStyle("-fx-background-color: " + accentColor + "22; -fx-text-fill: " + accentColor + ";");
        stepBadge.setMouseTransparent(true);

        Label title = new Label(headerTitle);
        title.setStyle("-fx-font-weight: 800; -fx-font-size: 13px; -fx-text-fill: -color-text;");
        title.setMouseTransparent(true);

        // The count badge starts at "0".
        Label countBadge = new Label("0");
        countBadge.getStyleClass().add("topology-col-count");
        countBadge.setStyle("-fx-background-color: " + accentColor + "22; -fx-text-fill: " + accentColor + "; -fx-font-weight: 800; -fx-font-size: 10.5px; -fx-padding: 2 8; -fx-background-radius: 10;");
        countBadge.setMouseTransparent(true);

        Region colSpacer = new Region();
        HBox.setHgrow(colSpacer, Priority.ALWAYS);

        MenuButton sortMenuBtn = new MenuButton();
        FontIcon sortIcon = FontIcon.of(Feather.BAR_CHART_2, 11);
        sortIcon.setMouseTransparent(true);
        sortMenuBtn.setGraphic(sortIcon);
        sortMenuBtn.getStyleClass().addAll("topology-stage-sort-btn");
        sortMenuBtn.setTooltip(TooltipSupport.create("Stage Sort & Organization", sortMenuBtn));

        // Each sort item records its choice under this column's stepNumber and then re-renders, so
        // the choice persists in the map even though columns may be rebuilt.
        MenuItem defSort = new MenuItem("Default Order");
        defSort.setOnAction(e -> {
            columnSorts.put(stepNumber, StageSort.DEFAULT);
            renderTopology(filterField.getText());
        });
        MenuItem azSort = new MenuItem("Name A ➔ Z");
        azSort.setOnAction(e -> {
            columnSorts.put(stepNumber, StageSort.NAME_ASC);
            renderTopology(filterField.getText());
        });
        MenuItem zaSort = new MenuItem("Name Z ➔ A");
        zaSort.setOnAction(e -> {
            columnSorts.put(stepNumber, StageSort.NAME_DESC);
            renderTopology(filterField.getText());
        });
        MenuItem issSort = new MenuItem("Health & Issues First");
        issSort.setOnAction(e -> {
            columnSorts.put(stepNumber, StageSort.ISSUES_FIRST);
            renderTopology(filterField.getText());
        });
        sortMenuBtn.getItems().addAll(defSort, azSort, zaSort, issSort);

        // Only stage 4 gets the grouping toggle, and its check state is copied from
        // groupPodsByOwner when the column is built.
        if (stepNumber == 4) {
            CheckMenuItem groupItem = new CheckMenuItem("Group by Controller");
            groupItem.setSelected(groupPodsByOwner);
            groupItem.setOnAction(e -> {
                groupPodsByOwner = groupItem.isSelected();
                renderTopology(filterField.getText());
            });
            sortMenuBtn.getItems().addAll(new SeparatorMenuItem(), groupItem);
        }

        Button inspectStageBtn = new Button();
        inspectStageBtn.getStyleClass().add("topology-stage-inspect-btn");
        inspectStageBtn.setStyle("-fx-background-color: " + accentColor + "18; -fx-text-fill: " + accentColor + ";");
        inspectStageBtn.setCursor(Cursor.HAND);
        inspectStageBtn.setFocusTraversable(false);
        FontIcon infoIco = FontIcon.of(Feather.INFO, 11);
        infoIco.setIconColor(Color.web(accentColor));
        infoIco.setMouseTransparent(true);
        inspectStageBtn.setGraphic(infoIco);
        inspectStageBtn.setTooltip(TooltipSupport.create("Inspect Stage " + stepNumber + " Details & Metrics", inspectStageBtn));
        // The button and the title click both lead to inspectStage for this column's number.
        inspectStageBtn.setOnAction(e -> {
            e.consume();
            inspectStage(stepNumber);
        });

        HBox titleBox = new HBox(6, colIcon, stepBadge, title);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setCursor(Cursor.HAND);
        // Consuming the click stops it from reaching handlers on the column or the board behind
        // it.
        titleBox.setOnMouseClicked(e -> {
            e.consume();
            inspectStage(stepNumber);
        });
        TooltipSupport.install(titleBox, "Click to inspect Stage " + stepNumber + " architecture & metrics");

        FontIcon moveIcon = FontIcon.of(Feather.MOVE, 11);
        moveIcon.setIconColor(Color.web("#94a3b8"));
        moveIcon.setMouseTransparent(true);

        // The header holds the title, then the spacer, then the inspect, sort and count controls,
        // then the move hint; the whole header acts as the drag handle.
        HBox colHeader = new HBox(6, titleBox, colSpacer, inspectStageBtn, sortMenuBtn, countBadge, moveIcon);
        colHeader.setAlignment(Pos.CENTER_LEFT);
        colHeader.getStyleClass().add("topology-pipeline-col-header");
        TooltipSupport.install(colHeader, "Drag to reposition stage column freely on board");

        // Make column draggable via its header
        final DragPosition colDrag = new DragPosition();
        // Records the offset from the pointer's scene position to the column's layout position.
        // For example, a column at x=200 pressed at sceneX=250 gives an offset of -50, so dragging
        // the pointer to 400 places the column at 350. toFront makes the dragged column draw above
        // any columns it overlaps.
        colHeader.setOnMousePressed(e -> {
            colDrag.x = col.getLayoutX() - e.getSceneX();
            colDrag.y = col.getLayoutY() - e.getSceneY();
            col.toFront();
            e.consume();
        });

        colHeader.setOnMouseDragged(e -> {
            double nx = e.getSceneX() + colDrag.x;
            double ny = e.getSceneY() + colDrag.y;
            
            // Keep the column at least 10px from the board's top-left edge
            col.setLayoutX(Math.max(10, nx));
            col.setLayoutY(Math.max(10, ny));
            e.consume();
        });

        // Dynamic Cards Container
        VBox cardsContainer = new VBox(8);
        cardsContainer.getStyleClass().add("topology-cards-container");

        col.getChildren().addAll(colHeader, new Separator(), cardsContainer);
        VBox.setVgrow(cardsContainer, Priority.ALWAYS);
        return col;
    }

    /**
     * A fixed 34x60 decorative connector placed between columns; its parts ignore the mouse.
     */
    private Node createArrowSeparator() {
        VBox sep = new VBox(3);
        sep.setAlignment(Pos.CENTER);
        sep.setPrefSize(34, 60);
        sep.getStyleClass().add("topology-pipeline-connector");
        
        FontIcon arrow = FontIcon.of(Feather.CHEVRONS_RIGHT, 17);
        arrow.setIconColor(Color.web("#38bdf8"));
        arrow.setMouseTransparent(true);
        
        Label flowLabel = new Label("FLOW");
        flowLabel.setStyle("-fx-font-size: 8px; -fx-font-weight: 900; -fx-text-fill: #38bdf8; -fx-letter-spacing: 0.8px;");
        flowLabel.setMouseTransparent(true);
        
        sep.getChildren().addAll(arrow, flowLabel);
        return sep;
    }

    /**
     * A centred placeholder card for a stage with no resources; its icon uses the given colour at
     * 75% opacity.
     */
    private Node createEmptyStageCard(String title, String subtitle, Feather icon, String color) {
        VBox card = new VBox(6);
        card.getStyleClass().add("topology-empty-stage-card");
        card.setAlignment(Pos.CENTER);
        FontIcon fIcon = FontIcon.of(icon, 20);
        fIcon.setIconColor(Color.web(color, 0.75));
        
        Label t = new Label(title);
        t.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text;");
        
        Label sub = new Label(subtitle);
        sub.setWrapText(true);
        sub.setTextAlignment(TextAlignment.CENTER);
        sub.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        
        card.getChildren().addAll(fIcon, t, sub);
        return card;
    }

    /**
     * Sets up the drawer hidden, wires the copy and close buttons, and ends with
     * showEmptyInspector so the drawer has content before the first selection.
     */
    private void buildInspector() {
        inspectorBox.setMinWidth(360);
        inspectorBox.setPrefWidth(380);
        inspectorBox.setMaxWidth(440);
        inspectorBox.getStyleClass().add("topology-inspector-shell");
        inspectorBox.setVisible(false);
        inspectorBox.setManaged(false);

        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        FontIcon slidersIcon = FontIcon.of(Feather.SLIDERS, 13);
        slidersIcon.setIconColor(Color.web("#38bdf8"));
        Label headerTitle = new Label("TOPOLOGY INSPECTOR");
        headerTitle.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 900; -fx-text-fill: -color-text; -fx-letter-spacing: 0.5px;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        copyNameBtn.setGraphic(FontIcon.of(Feather.COPY, 12));
        copyNameBtn.setCursor(Cursor.HAND);
        copyNameBtn.setFocusTraversable(false);
        // A minimum width of USE_PREF_SIZE keeps the icon buttons from being squeezed out when the
        // header is narrow.
        copyNameBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyNameBtn.setTooltip(TooltipSupport.create("Copy Resource Name", copyNameBtn));
        copyNameBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 4;");
        copyNameBtn.setOnAction(e -> {
            // The guard means that with no selection the clipboard is left untouched, rather than
            // being replaced by an empty string.
            if (!currentSelectedName.isBlank()) {
                ClipboardContent content = new ClipboardContent();
                content.putString(currentSelectedName);
                Clipboard.getSystemClipboard().setContent(content);
            }
        });

        Button closeBtn = new Button();
        closeBtn.setGraphic(FontIcon.of(Feather.X, 13));
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setMinWidth(Region.USE_PREF_SIZE);
        closeBtn.setTooltip(TooltipSupport.create("Close Inspector Drawer", closeBtn));
        closeBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 4;");
        closeBtn.setOnAction(e -> closeInspector());
        
        header.getChildren().addAll(slidersIcon, headerTitle, spacer, copyNameBtn, closeBtn);

        // Fitting to width with no horizontal bar makes the content size itself to the drawer's
        // width.
        inspectorScroll.setFitToWidth(true);
        inspectorScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        inspectorScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        inspectorScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        VBox.setVgrow(inspectorScroll, Priority.ALWAYS);

        inspectorBox.getChildren().addAll(header, new Separator(), inspectorScroll);
        showEmptyInspector();
    }

    /**
     * Clears every piece of selection state in one call. The canvas card's glow radius goes back
     * to 8, the same unselected value that selectCanvasCard uses; the pipeline lineage is cleared
     * only when a pipeline card was set; the name is blanked last.
     */
    public void closeInspector() {
        inspectorBox.setVisible(false);
        inspectorBox.setManaged(false);
        inspectorToggleBtn.setSelected(false);
        highlightNodeConnections(null);
        
        if (selectedCanvasCard != null) {
            selectedCanvasCard.getStyleClass().remove("selected");
            if (selectedCanvasCard.getEffect() instanceof DropShadow prevGlow) {
                prevGlow.setRadius(8.0);
            }
            selectedCanvasCard = null;
        }
        
        if (selectedPipelineCard != null) {
            selectedPipelineCard = null;
            highlightPipelineLineage(null, null, null);
        }

        lineageBanner.setVisible(false);
        lineageBanner.setManaged(false);
        currentSelectedName = "";
    }

    /**
     * Shows the drawer without touching the selection; toFront makes it draw above its siblings.
     */
    public void openInspector() {
        inspectorBox.setVisible(true);
        inspectorBox.setManaged(true);
        inspectorToggleBtn.setSelected(true);
        inspectorBox.toFront();
    }

    /**
     * Selects the first VBox child whose user data, as a string, equals the name exactly
     * (case-sensitive). A null kind, or a card with no "topologyKind" property, matches any kind;
     * otherwise the kinds are compared ignoring case. A blank name, or no matching card, leaves
     * the earlier selection in place.
     */
    private void selectCanvasCard(String kind, String name) {
        if (name == null || name.isBlank()) return;
        for (Node n : canvasContainer.getChildren()) {
            if (n instanceof VBox card) {
                if (card.getUserData() != null && name.equals(card.getUserData().toString())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind != null && cardKind != null && !kind.equalsIgnoreCase(cardKind.toString())) {
                        continue;
                    }
                    
                    // Clear old selection
                    if (selectedCanvasCard != null) {
                        selectedCanvasCard.getStyleClass().remove("selected");
                        // The previous card goes back to radius 8, and the new one gets radius 16
                        // in sky blue at 85% opacity, but only when its effect is a DropShadow.
                        if (selectedCanvasCard.getEffect() instanceof DropShadow prevGlow) {
                            prevGlow.setRadius(8.0);
                        }
                    }
                    // Select and highlight
                    selectedCanvasCard = card;
                    card.getStyleClass().add("selected");
                    if (card.getEffect() instanceof DropShadow g) {
                        g.setRadius(16.0);
                        g.setColor(Color.web("#38bdf8", 0.85));
                    }
                    highlightNodeConnections(card);
                    // break means that when names repeat, only the first matching card in child
                    // order is selected.
                    break;
                }
            }
        }
    }

    /**
     * Passing a null kind selects the first card with this name, whatever its kind.
     */
    private void selectCanvasCardByName(String name) {
        selectCanvasCard(null, name);
    }

    /**
     * The cache is emptied as a whole once it holds more than 2048 entries, which bounds its size.
     * Because the size is checked before insertion, it can briefly hold 2049.
     */
    private static final java.util.Map<String, String> STEM_CACHE = new java.util.concurrent.ConcurrentHashMap<>(256);

    /**
     * Removes two trailing hash groups, e.g. "web-7d9f8c6b5-x2k4p" becomes "web".
     */
    private static final java.util.regex.Pattern REPLICA_HASH_PATTERN =
            java.util.regex.Pattern.compile("-[0-9a-f]{5,10}-[0-9a-z]{4,6}$");

    /**
     * Removes one trailing hash of 7 to 10 hex characters, e.g. "api-5f6a7b8c" becomes "api".
     */
    private static final java.util.regex.Pattern SINGLE_HASH_PATTERN =
            java.util.regex.Pattern.compile("-[0-9a-f]{7,10}$");

    /**
     * Removes a trailing number, e.g. "db-0" becomes "db".
     */
    private static final java.util.regex.Pattern ORDINAL_PATTERN =
            java.util.regex.Pattern.compile("-[0-9]+$");

    /**
     * A kind word counts only when it follows a dash, so a bare "svc" with no dash is kept.
     */
    private static final java.util.regex.Pattern SUFFIX_PATTERN =
            java.util.regex.Pattern.compile("-(service|services|svc|endpoints|endpoint|ep|ingress|ing|deployment|deploy|controller|internal|external|headless|clusterip|nodeport|loadbalancer|lb)$");

    private static final java.util.regex.Pattern DELIM_PATTERN =
            java.util.regex.Pattern.compile("[-_.]");

    // Reduces a resource name to its base stem by stripping path prefix, hash, ordinal and kind suffixes
    static String extractStem(String name) {
        // A blank name gives "", which isMatch treats as no match.
        if (name == null || name.isBlank()) return "";
        if (STEM_CACHE.size() > 2048) STEM_CACHE.clear();
        // The cache is keyed by the raw name, so "Web" and "web" get separate entries even though
        // their stems are the same.
        return STEM_CACHE.computeIfAbsent(name, key -> {
            String s = key.toLowerCase().trim();
            // The path prefix goes first, e.g. "default/web-svc" becomes "web-svc".
            if (s.contains("/")) s = s.substring(s.lastIndexOf('/') + 1);
            s = REPLICA_HASH_PATTERN.matcher(s).replaceAll("");
            s = SINGLE_HASH_PATTERN.matcher(s).replaceAll("");
            s = ORDINAL_PATTERN.matcher(s).replaceAll("");
            String prev;
            // Each pass removes only the one suffix at the end, so the loop repeats until nothing
            // changes; for example "web-headless-svc" becomes "web-headless" and then "web".
            do {
                prev = s;
                s = SUFFIX_PATTERN.matcher(s).replaceAll("");
            } while (!s.equals(prev));
            return s;
        });
    }

    /**
     * A symmetric test that tries looser rules in turn: equal after lowercasing and trimming, one
     * being the other plus a dash, equal stems, one stem prefixing the other with a dash, and
     * finally equal first tokens of the stems. For example, "frontend-ingress" and
     * "frontend-service" both reduce to "frontend" and match. "api_gateway" and "api-users" match
     * on the root "api", so any two names that share a root of two or more characters count as
     * related.
     */
    static boolean isMatch(String nameA, String nameB) {
        if (nameA == null || nameB == null) return false;
        String a = nameA.toLowerCase().trim();
        String b = nameB.toLowerCase().trim();
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        if (a.startsWith(b + "-") || b.startsWith(a + "-")) return true;

        String stemA = extractStem(a);
        String stemB = extractStem(b);
        // A name that reduces to nothing, such as "-svc", never matches anything.
        if (stemA.isEmpty() || stemB.isEmpty()) return false;
        if (stemA.equals(stemB)) return true;
        if (stemA.startsWith(stemB + "-") || stemB.startsWith(stemA + "-")) return true;

        String[] partsA = DELIM_PATTERN.split(stemA);
        String[] partsB = DELIM_PATTERN.split(stemB);
        // Splitting a stem that starts with a delimiter yields an empty first token, which fails
        // the length-2 test.
        if (partsA.length > 0 && partsB.length > 0) {
            String rootA = partsA[0];
            String rootB = partsB[0];
            if (rootA.length() >= 2 && rootA.equals(rootB)) return true;
        }
        return false;
    }

    /**
     * The focus button has four styles: blue at rest and red when active, each with a hover
     * variant; only the background and border alpha values differ between them.
     */
    private static final String FOCUS_BTN_DEFAULT_STYLE = 
        "-fx-background-color: rgba(2, 132, 199, 0.12); " +
        "-fx-background-radius: 6; " +
        "-fx-padding: 2 6; " +
        "-fx-cursor: hand; " +
        "-fx-border-color: rgba(2, 132, 199, 0.28); " +
        "-fx-border-radius: 6;";

    private static final String FOCUS_BTN_DEFAULT_HOVER_STYLE = 
        "-fx-background-color: rgba(2, 132, 199, 0.25); " +
        "-fx-background-radius: 6; " +
        "-fx-padding: 2 6; " +
        "-fx-cursor: hand; " +
        "-fx-border-color: rgba(2, 132, 199, 0.55); " +
        "-fx-border-radius: 6;";

    private static final String FOCUS_BTN_ACTIVE_STYLE = 
        "-fx-background-color: rgba(239, 68, 68, 0.22); " +
        "-fx-background-radius: 6; " +
        "-fx-padding: 2 6; " +
        "-fx-cursor: hand; " +
        "-fx-border-color: rgba(239, 68, 68, 0.50); " +
        "-fx-border-radius: 6;";

    private static final String FOCUS_BTN_ACTIVE_HOVER_STYLE = 
        "-fx-background-color: rgba(239, 68, 68, 0.35); " +
        "-fx-background-radius: 6; " +
        "-fx-padding: 2 6; " +
        "-fx-cursor: hand; " +
        "-fx-border-color: rgba(239, 68, 68, 0.70); " +
        "-fx-border-radius: 6;";

    /**
     * Returns every current service whose name matches the ingress name under isMatch; distinct
     * drops rows that are equal. A blank name returns an immutable empty list.
     */
    private List<ServiceRow> findServicesForIngress(String ingName) {
        if (ingName == null || ingName.isBlank()) return List.of();
        return currentServices.stream()
                .filter(s -> isMatch(ingName, s.name()))
                .distinct()
                .toList();
    }

    /**
     * Because isMatch is symmetric, the argument order here does not change the result.
     */
    private List<IngressRow> findIngressesForService(String svcName) {
        if (svcName == null || svcName.isBlank()) return List.of();
        return currentIngresses.stream()
                .filter(i -> isMatch(i.nameProperty().get(), svcName))
                .distinct()
                .toList();
    }

    /**
     * Endpoints named exactly like the service, ignoring case, win outright; the loose isMatch
     * search runs only when there is none. This keeps a same-named Endpoints object from being
     * joined by loosely related ones.
     */
    private List<EndpointRow> findEndpointsForService(String svcName) {
        if (svcName == null || svcName.isBlank()) return List.of();
        List<EndpointRow> exact = currentEndpoints.stream()
                .filter(e -> e.nameProperty().get().equalsIgnoreCase(svcName))
                .toList();
        if (!exact.isEmpty()) return exact;
        return currentEndpoints.stream()
                .filter(e -> isMatch(svcName, e.nameProperty().get()))
                .distinct()
                .toList();
    }

    /*
     * Builds the inspector side of a topology view, linking ingresses, services, endpoints and pods by
     * name and drawing the cards that let a user move between them. The find methods search the
     * current resource lists, trying direct name or owner matches before falling back through the
     * neighbouring stage. The getLineage methods combine those lookups into one set of names that
     * highlightPipelineLineage compares against each pipeline card's user data. showEmptyInspector
     * resets the shared selection state and rebuilds the inspector with one overview card per stage,
     * made by the chip and card builders.
     */
    /**
     * BorderPane whose selection, highlight and lookup state is held in the fields below and shared by
     * every method.
     */

    /**
     * Returns the services behind an endpoint name, or an empty list for a null or blank name.
     */
    private List<ServiceRow> findServicesForEndpoint(String epName) {
        if (epName == null || epName.isBlank()) return List.of();

        // Case-insensitive exact name matches win, so an endpoint "Web" maps only to service "web"
        // even if isMatch would also accept "web-admin".
        List<ServiceRow> exact = currentServices.stream()
                .filter(s -> s.name().equalsIgnoreCase(epName))
                .toList();
        if (!exact.isEmpty()) return exact;

        // With no exact match, any service that isMatch accepts is returned, with the endpoint
        // name as the first argument.
        List<ServiceRow> fuzzy = currentServices.stream()
                .filter(s -> isMatch(epName, s.name()))
                .toList();

        return fuzzy.stream().distinct().toList();
    }

    /**
     * Returns the pods of a service, or an empty list for a null or blank name.
     */
    private List<PodRow> findPodsForService(String svcName) {
        if (svcName == null || svcName.isBlank()) return List.of();

        // Direct name or owner match first
        List<PodRow> matches = currentPods.stream()
                .filter(p -> isMatch(svcName, p.name()) || (p.owner() != null && isMatch(svcName, p.owner())))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through the service's endpoints
        for (EndpointRow ep : findEndpointsForService(svcName)) {
            // Only the first endpoint whose name matches pods by name or owner contributes; later
            // endpoints are not searched.
            List<PodRow> epPods = currentPods.stream()
                    .filter(p -> isMatch(ep.nameProperty().get(), p.name()) ||
                            (p.owner() != null && isMatch(ep.nameProperty().get(), p.owner())))
                    .distinct()
                    .toList();
            if (!epPods.isEmpty()) return epPods;
        }

        return List.of();
    }

    /**
     * Same two-step search as findPodsForService, but the fallback goes through services instead
     * of endpoints.
     */
    private List<PodRow> findPodsForEndpoint(String epName) {
        if (epName == null || epName.isBlank()) return List.of();

        List<PodRow> matches = currentPods.stream()
                .filter(p -> isMatch(epName, p.name()) ||
                        (p.owner() != null && isMatch(epName, p.owner())))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through the services backing this endpoint
        for (ServiceRow s : findServicesForEndpoint(epName)) {
            List<PodRow> sPods = findPodsForService(s.name());
            if (!sPods.isEmpty()) return sPods;
        }

        return List.of();
    }

    /**
     * Finds endpoints for a pod by its name and, when the pod is in podRowMap, by its owner name.
     */
    private List<EndpointRow> findEndpointsForPod(String podName) {
        if (podName == null || podName.isBlank()) return List.of();

        PodRow pod = podRowMap.get(podName);
        // A pod missing from podRowMap has no owner, so only its own name is tried.
        String owner = pod != null ? pod.owner() : null;

        List<EndpointRow> matches = currentEndpoints.stream()
                .filter(e -> isMatch(e.nameProperty().get(), podName) ||
                        (owner != null && isMatch(e.nameProperty().get(), owner)))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise collect the endpoints of the services selecting this pod
        List<ServiceRow> svcs = findServicesForPod(podName);
        // The fallback merges the endpoints of every matching service and removes duplicates,
        // unlike the other fallbacks, which stop at the first non-empty result.
        return svcs.stream()
                .flatMap(s -> findEndpointsForService(s.name()).stream())
                .distinct()
                .toList();
    }

    /**
     * Finds services for a pod, calling isMatch with the service name first and the pod or owner
     * name second.
     */
    private List<ServiceRow> findServicesForPod(String podName) {
        if (podName == null || podName.isBlank()) return List.of();

        PodRow pod = podRowMap.get(podName);
        String owner = pod != null ? pod.owner() : null;

        // Direct name or owner match first
        List<ServiceRow> matches = currentServices.stream()
                .filter(s -> isMatch(s.name(), podName) || (owner != null && isMatch(s.name(), owner)))
                .distinct()
                .toList();
        if (!matches.isEmpty()) return matches;

        // Otherwise resolve through endpoints matching the pod
        for (EndpointRow ep : currentEndpoints) {
            if (isMatch(ep.nameProperty().get(), podName) || (owner != null && isMatch(ep.nameProperty().get(), owner))) {
                List<ServiceRow> epSvcs = findServicesForEndpoint(ep.nameProperty().get());
                if (!epSvcs.isEmpty()) return epSvcs;
            }
        }

        return List.of();
    }




    /**
     * Collects the names of services, endpoints and pods downstream of an ingress; the ingress
     * name itself is not added.
     */
    private Set<String> getLineageForIngress(String ingName) {
        // Names of every kind go into one set, so a service and an endpoint both named "web"
        // become a single entry that highlights every card whose user data is "web".
        Set<String> set = new HashSet<>();
        List<ServiceRow> svcs = findServicesForIngress(ingName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (EndpointRow ep : findEndpointsForService(s.name())) {
                set.add(ep.nameProperty().get());
                for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                    set.add(pod.name());
                }
            }
            // Pods are gathered both through each endpoint and directly from the service, because
            // either lookup can come back empty.
            for (PodRow pod : findPodsForService(s.name())) {
                set.add(pod.name());
            }
        }
        return set;
    }

    /**
     * Collects ingresses upstream and endpoints and pods downstream of a service, leaving out the
     * service's own name.
     */
    private Set<String> getLineageForService(String svcName) {
        Set<String> set = new HashSet<>();
        for (IngressRow ing : findIngressesForService(svcName)) {
            set.add(ing.nameProperty().get());
        }
        for (EndpointRow ep : findEndpointsForService(svcName)) {
            set.add(ep.nameProperty().get());
            for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                set.add(pod.name());
            }
        }
        for (PodRow pod : findPodsForService(svcName)) {
            set.add(pod.name());
        }
        return set;
    }

    /**
     * Collects services and their ingresses upstream of an endpoint, plus its pods.
     */
    private Set<String> getLineageForEndpoint(String epName) {
        Set<String> set = new HashSet<>();
        List<ServiceRow> svcs = findServicesForEndpoint(epName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (IngressRow ing : findIngressesForService(s.name())) {
                set.add(ing.nameProperty().get());
            }
        }
        for (PodRow pod : findPodsForEndpoint(epName)) {
            set.add(pod.name());
        }
        return set;
    }

    /**
     * Collects endpoints, services and ingresses upstream of a pod; the set holds no pod names.
     */
    private Set<String> getLineageForPod(String podName) {
        Set<String> set = new HashSet<>();
        for (EndpointRow ep : findEndpointsForPod(podName)) {
            set.add(ep.nameProperty().get());
        }
        List<ServiceRow> svcs = findServicesForPod(podName);
        for (ServiceRow s : svcs) {
            set.add(s.name());
            for (IngressRow ing : findIngressesForService(s.name())) {
                set.add(ing.nameProperty().get());
            }
            // Endpoints of each service are added too, covering ones that findEndpointsForPod did
            // not match directly.
            for (EndpointRow ep : findEndpointsForService(s.name())) {
                set.add(ep.nameProperty().get());
            }
        }
        return set;
    }




    /**
     * A null activeName clears every highlight; otherwise each card is marked as active, related
     * or plain.
     */
    private void highlightPipelineLineage(String activeName, Set<String> relatedNames, String accentColor) {
        if (activeName == null) {
            // Clear all highlighting
            for (VBox card : allPipelineCards) {
                card.setOpacity(1.0);
                // All three style classes are removed, so no highlight survives from an earlier
                // call.
                card.getStyleClass().removeAll("pipeline-card-active", "pipeline-card-related", "pipeline-card-dimmed");
                card.setEffect(null);
            }
            return;
        }

        for (VBox card : allPipelineCards) {
            // Cards without user data are compared as an empty string, so they are only related
            // when the set contains "".
            String cardName = card.getUserData() != null ? card.getUserData().toString() : "";
            card.getStyleClass().removeAll("pipeline-card-active", "pipeline-card-related", "pipeline-card-dimmed");

            // In isolation mode opacity is left unchanged so it is not reset to 1.0 here.
            if (!isIsolationActive) {
                card.setOpacity(1.0);
            }

            if (activeName.equals(cardName)) {

                card.getStyleClass().add("pipeline-card-active");
                // The active card gets a 10 px shadow in the accent color at half opacity, or in a
                // default blue when no accent is passed.
                card.setEffect(new DropShadow(10, Color.web(accentColor != null ? accentColor : "#3b82f6", 0.5)));
            } else if (relatedNames != null && relatedNames.contains(cardName)) {

                card.getStyleClass().add("pipeline-card-related");
                card.setEffect(new DropShadow(6, Color.web("#38bdf8", 0.35)));
            } else {

                // Cards that are neither active nor related lose any shadow left over from an
                // earlier highlight.
                card.setEffect(null);
            }
        }
    }


    /**
     * Builds a clickable chip for a connected resource, with an optional status badge and a
     * callback run on click.
     */
    private Node createConnectionChip(String name, String kind, Feather icon, String color, String statusBadge, String statusColor, Runnable onClick) {
        HBox card = new HBox(8.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(6.0, 10.0, 6.0, 10.0));
        card.setCursor(Cursor.HAND);
        card.getStyleClass().add("topology-connection-card");

        // The color is joined to two-digit hex alpha suffixes such as "44", so it must be
        // six-digit #rrggbb; "#3b82f6" + "44" gives "#3b82f644", about 27% opacity.
        String baseStyle = "-fx-background-color: -color-panel; -fx-border-color: " + color + "44; -fx-border-left-color: " + color + "; -fx-border-left-width: 3.5; -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 4, 0.1, 0, 1);";
        String hoverStyle = "-fx-background-color: -color-hover-bg; -fx-border-color: " + color + "; -fx-border-left-color: " + color + "; -fx-border-left-width: 3.5; -fx-border-radius: 8; -fx-background-radius: 8; -fx-border-width: 1; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, " + color + "44, 8, 0.2, 0, 2);";
        card.setStyle(baseStyle);

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(22.0, 22.0);
        icoWrap.setMaxSize(22.0, 22.0);

        icoWrap.setStyle("-fx-background-color: " + color + "20; -fx-background-radius: 11;");
        FontIcon ico = FontIcon.of(icon, 11);
        ico.setIconColor(Color.web(color));
        icoWrap.getChildren().add(ico);
        // The icon, text, badge and arrow ignore the mouse, so clicks and hover always reach the
        // card itself.
        icoWrap.setMouseTransparent(true);

        VBox textBox = new VBox(1.0);
        HBox.setHgrow(textBox, Priority.ALWAYS);
        textBox.setMouseTransparent(true);

        Label kindLbl = new Label(kind.toUpperCase());
        kindLbl.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: " + color + "; -fx-letter-spacing: 0.5px;");

        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

        textBox.getChildren().addAll(kindLbl, nameLbl);
        card.getChildren().addAll(icoWrap, textBox);

        if (statusBadge != null && !statusBadge.isBlank()) {
            Label badge = new Label(statusBadge);
            // With no status color the badge uses a default green, which also sets the tints of
            // its background and border.
            String sc = statusColor != null ? statusColor : "#10b981";
            badge.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: " + sc + "; -fx-background-color: " + sc + "18; -fx-padding: 2 6; -fx-background-radius: 4; -fx-border-color: " + sc + "40; -fx-border-radius: 4;");
            badge.setMouseTransparent(true);
            card.getChildren().add(badge);
        }

        Label jumpArrow = new Label("➔");
        jumpArrow.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-font-weight: 800;");
        jumpArrow.setMouseTransparent(true);
        card.getChildren().add(jumpArrow);

        TooltipSupport.install(card, "Jump to connected " + kind + ": " + name);

        card.setOnMouseClicked(e -> {
            // Consuming the click stops it from reaching the parent containers, so selecting a
            // chip does not also trigger their click handlers.
            e.consume();
            if (onClick != null) onClick.run();
        });

        // Hover switches between the two inline style strings built above, so any other inline
        // style set on the card is replaced.
        card.setOnMouseEntered(e -> card.setStyle(hoverStyle));
        card.setOnMouseExited(e -> card.setStyle(baseStyle));

        return card;
    }


    /**
     * Shorthand for a chip with no status badge.
     */
    private Node createConnectionChip(String name, String kind, Feather icon, String color, Runnable onClick) {
        return createConnectionChip(name, kind, icon, color, null, null, onClick);
    }



    /**
     * Clears the selection and the lineage highlight, then fills the inspector with a header and
     * four stage overview cards.
     */
    private void showEmptyInspector() {

        currentSelectedName = "";
        highlightNodeConnections(null);
        // The "selected" class is removed before the reference is dropped; otherwise that card
        // would stay styled as selected.
        if (selectedCanvasCard != null) {
            selectedCanvasCard.getStyleClass().remove("selected");
            selectedCanvasCard = null;
        }
        lineageBanner.setVisible(false);
        // Making the banner unmanaged as well as hidden means it takes no layout space.
        lineageBanner.setManaged(false);

        // Old inspector content is removed first, so calling this twice does not add the cards
        // twice.
        inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(Pos.TOP_LEFT);


        VBox headerCard = new VBox(8.0);
        headerCard.setAlignment(Pos.CENTER);
        headerCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 16 12;");


        StackPane iconCircle = new StackPane();
        iconCircle.setPrefSize(42.0, 42.0);
        iconCircle.setMaxSize(42.0, 42.0);
        iconCircle.setStyle("-fx-background-color: rgba(56, 189, 248, 0.12); -fx-background-radius: 21;");
        FontIcon crosshair = FontIcon.of(Feather.COMPASS, 20);
        crosshair.setIconColor(Color.web("#38bdf8"));
        iconCircle.getChildren().add(crosshair);

        Label emptyTitle = new Label("Topology Inspector");
        emptyTitle.setStyle("-fx-font-weight: 900; -fx-font-size: 13.5px; -fx-text-fill: -color-text;");

        Label emptyDesc = new Label("Select any resource node in the canvas, or explore an entire pipeline stage below:");
        emptyDesc.setWrapText(true);
        emptyDesc.setAlignment(Pos.CENTER);
        emptyDesc.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-text-alignment: center; -fx-line-spacing: 1.5px;");

        headerCard.getChildren().addAll(iconCircle, emptyTitle, emptyDesc);


        Label stagesHeader = new Label("EXPLORE ARCHITECTURE STAGES");
        stagesHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 8 0 2 0;");

        VBox stageList = new VBox(8.0);
        // Counts are the list sizes at the moment this runs; the cards show the same numbers until
        // the inspector is rebuilt.
        stageList.getChildren().addAll(
                createStageOverviewCard(1, "Stage 1: Ingress Gateways", "External traffic & routing", Feather.LOG_IN, "#0284c7", currentIngresses.size(), () -> inspectStage(1)),
                createStageOverviewCard(2, "Stage 2: Cluster Services", "Internal virtual IPs & L4", Feather.SHARE_2, "#3b82f6", currentServices.size(), () -> inspectStage(2)),
                createStageOverviewCard(3, "Stage 3: Network Endpoints", "Pod IP resolution slices", Feather.GIT_BRANCH, "#06b6d4", currentEndpoints.size(), () -> inspectStage(3)),
                createStageOverviewCard(4, "Stage 4: Workload Pods", "Application containers", Feather.BOX, "#10b981", currentPods.size(), () -> inspectStage(4))
        );

        inspectorContent.getChildren().addAll(headerCard, stagesHeader, stageList);
    }


    /**
     * Builds one stage row showing an icon, a title with a node-count pill, a subtitle and a
     * chevron, which runs onInspect when clicked.
     */
    private Node createStageOverviewCard(int stageNumber, String title, String subtitle, Feather icon, String color, int count, Runnable onInspect) {
        HBox card = new HBox(10.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("topology-stage-overview-card");
        // The inline style adds only the colored left border; the rest of the look comes from the
        // style class.
        card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 3.5;");

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(28.0, 28.0);
        icoWrap.setMaxSize(28.0, 28.0);
        icoWrap.setStyle("-fx-background-color: " + color + "20; -fx-background-radius: 6;");
        FontIcon ico = FontIcon.of(icon, 13);
        ico.setIconColor(Color.web(color));
        icoWrap.getChildren().add(ico);

        VBox text = new VBox(2.0);
        text.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox topRow = new HBox(6.0);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label titleLbl = new Label(title);
        titleLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

        // Only a count of exactly 1 is singular: 1 gives "1 node" and 0 gives "0 nodes".
        Label countPill = new Label(count + (count == 1 ? " node" : " nodes"));
        countPill.setStyle("-fx-background-color: " + color + "18; -fx-text-fill: " + color + "; -fx-font-size: 9px; -fx-font-weight: 800; -fx-padding: 1 5; -fx-background-radius: 4;");
        topRow.getChildren().addAll(titleLbl, countPill);

        Label subLbl = new Label(subtitle);
        subLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");

        text.getChildren().addAll(topRow, subLbl);

        FontIcon arrow = FontIcon.of(Feather.CHEVRON_RIGHT, 12);
        arrow.setIconColor(Color.web("#94a3b8"));

        card.getChildren().addAll(icoWrap, text, arrow);
        TooltipSupport.install(card, "Inspect " + title + " (" + count + " nodes)");

        card.setOnMouseClicked(e -> {
            // The click is consumed as in the connection chips, so parent containers do not also
            // handle it.
            e.consume();
            if (onInspect != null) onInspect.run();
        });
        return card;
    }

    /*
     * Builds a JavaFX topology panel that groups namespace resources into four stages (ingresses,
     * services, endpoints and pods) and lets the user inspect or focus a whole stage. Four list
     * snapshots are set by setTestData and read by inspectStage and isolateStage. inspectStage walks
     * one snapshot to count metrics, build the metric tiles and make a clickable roster card per
     * resource, then hands them to renderStageInspector, which rebuilds inspectorContent and shows the
     * lineage banner. The Focus Stage button calls isolateStage, which fills the shared
     * isolatedSubgraphNames set before the visual, banner and minimap updates run.
     */
    /**
     * Topology Resource View:
     * Multi-resource architectural visualization module.
     * Maps dynamic relationships between External Ingress Endpoints, Network Service IPs,
     * Endpoint slices, and backing Container Workload Pods.
     */

    /**
     * Shows the aggregate inspector for stage 1 to 4: it resets highlight and selection, then one
     * switch arm per stage sets the title, colour, icon, subtitle and navigation target, scans
     * that stage's snapshot once to sum metrics, and adds one roster card per resource whose click
     * opens that resource's own inspector.
     */
    private void inspectStage(int stageNumber) {
        openInspector();
        // Called with null before the stage content is built, so no single node's connections stay
        // highlighted while a whole stage is shown.
        highlightNodeConnections(null);
        if (selectedCanvasCard != null) {
            selectedCanvasCard.getStyleClass().remove("selected");
            selectedCanvasCard = null;
        }

        String stageName;
        String kindName;
        String color;
        org.kordamp.ikonli.feather.Feather icon;
        String subtitle;
        String navTarget;
        int nodeCount;
        // Only stages 3 and 4 increment this; ingresses and services always reach the hero badge
        // as healthy.
        int issuesInStage = 0;
        List<javafx.scene.layout.HBox> metricsTiles = new ArrayList<>();
        List<javafx.scene.Node> rosterCards = new ArrayList<>();

        // Any number other than 1 to 4 returns in the default arm before rendering, so
        // openInspector and the highlight reset have already run but the inspector content is left
        // as it was.
        switch (stageNumber) {
            case 1:
                stageName = "Stage 1: Ingress Gateways & Proxies";
                kindName = "Ingress";
                color = "#0284c7";
                icon = org.kordamp.ikonli.feather.Feather.LOG_IN;
                subtitle = "External HTTP/HTTPS traffic ingress, TLS offloading, host/path routing rules.";
                navTarget = "Ingress";
                nodeCount = currentIngresses.size();

                // Hosts are split on commas and trimmed into a set, so "a.com, b.com" on one
                // ingress and "a.com" on another give two unique domains.
                Set<String> uniqueHosts = new HashSet<>();
                int tlsCount = 0;
                Set<String> ingressClasses = new HashSet<>();
                for (IngressRow ing : currentIngresses) {
                    String h = ing.hostsProperty().get();
                    // Null, blank and the "-" placeholder are skipped so they never appear as a
                    // domain.
                    if (h != null && !h.isBlank() && !h.equals("-")) {
                        for (String part : h.split(",")) {
                            uniqueHosts.add(part.trim());
                        }
                    }
                    String t = ing.tlsProperty().get();
                    // An ingress counts as TLS-terminated only when its TLS text is present and is
                    // not "-" or "none" in any case.
                    if (t != null && !t.isBlank() && !t.equals("-") && !t.equalsIgnoreCase("none")) {
                        tlsCount++;
                    }
                    String ic = ing.ingressClassProperty().get();
                    if (ic != null && !ic.isBlank() && !ic.equals("-")) {
                        ingressClasses.add(ic);
                    }
                    // The raw hosts string is the card subtitle; a null or blank value is shown as
                    // a dash by createStageRosterCard.
                    rosterCards.add(createStageRosterCard(
                            ing.nameProperty().get(),
                            "Ingress",
                            color,
                            icon,
                            ing.hostsProperty().get(),
                            "ACTIVE",
                            "#0284c7",
                            () -> inspectIngress(ing)
                    ));
                }

                metricsTiles.add(createPropCard("Active Ingresses", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Unique Domains", uniqueHosts.isEmpty() ? "—" : String.join(", ", uniqueHosts)));
                // Reads as, e.g., "2 of 5" when two of five ingresses have TLS text.
                metricsTiles.add(createPropCard("TLS Terminated", tlsCount + " of " + nodeCount));
                // With no class on any ingress the tile reads "default".
                metricsTiles.add(createPropCard("Ingress Classes", ingressClasses.isEmpty() ? "default" : String.join(", ", ingressClasses)));
                break;

            case 2:
                stageName = "Stage 2: Cluster Services";
                kindName = "Service";
                color = "#3b82f6";
                icon = org.kordamp.ikonli.feather.Feather.SHARE_2;
                subtitle = "Stable internal virtual IPs (ClusterIP/NodePort/LB) and L4 traffic dispatch.";
                navTarget = "Services";
                nodeCount = currentServices.size();

                // Counts services per type; a HashMap gives no fixed iteration order, so the
                // breakdown's order can differ between renders.
                java.util.Map<String, Integer> typeCounts = new java.util.HashMap<>();
                int totalPorts = 0;
                for (ServiceRow s : currentServices) {
                    String t = s.type();
                    typeCounts.put(t, typeCounts.getOrDefault(t, 0) + 1);
                    String p = s.portsProperty().get();
                    if (p != null && !p.isBlank() && !p.equals("-")) {
                        // Each comma-separated entry counts as one port mapping, so
                        // "80/TCP,443/TCP" adds 2; null, blank or "-" adds nothing.
                        totalPorts += p.split(",").length;
                    }
                    rosterCards.add(createStageRosterCard(
                            s.name(),
                            "Service",
                            color,
                            icon,
                            s.type() + " • " + s.clusterIpProperty().get(),
                            s.type().toUpperCase(),
                            "#3b82f6",
                            () -> inspectService(s)
                    ));
                }

                StringBuilder typeBreakdown = new StringBuilder();
                // Builds a string such as "ClusterIP (3), NodePort (1)"; the separator is added
                // only once the builder already holds text.
                typeCounts.forEach((k, v) -> {
                    if (!typeBreakdown.isEmpty()) typeBreakdown.append(", ");
                    typeBreakdown.append(k).append(" (").append(v).append(")");
                });

                metricsTiles.add(createPropCard("Active Services", String.valueOf(nodeCount)));
                // With no services the builder is still empty and the tile shows "None".
                metricsTiles.add(createPropCard("Type Breakdown", typeBreakdown.isEmpty() ? "None" : typeBreakdown.toString()));
                metricsTiles.add(createPropCard("Exposed Ports", totalPorts + " port mappings"));
                metricsTiles.add(createPropCard("L4 Routing", "Virtual IP round-robin dispatch"));
                break;

            case 3:
                stageName = "Stage 3: Network Endpoints";
                kindName = "Endpoint";
                color = "#06b6d4";
                icon = org.kordamp.ikonli.feather.Feather.GIT_BRANCH;
                subtitle = "Dynamic target pod IP and port resolution slices for cluster services.";
                navTarget = "Endpoints";
                nodeCount = currentEndpoints.size();

                int totalReady = 0;
                int totalNotReady = 0;
                for (EndpointRow ep : currentEndpoints) {
                    // Non-numeric ready counts are skipped rather than failing the stage, so a
                    // value of "-" adds 0 to the total.
                    try {
                        totalReady += Integer.parseInt(ep.readyProperty().get());
                    } catch (Exception ignored) {
                    }
                    try {
                        totalNotReady += Integer.parseInt(ep.notReadyProperty().get());
                    } catch (Exception ignored) {
                    }
                    // An endpoint is READY only when its not-ready text is exactly "0"; any other
                    // value, including a blank or non-numeric one, marks it DEGRADED and adds one
                    // issue.
                    String epStatus = "0".equals(ep.notReadyProperty().get()) ? "READY" : "DEGRADED";
                    String statusCol = "READY".equals(epStatus) ? "#10b981" : "#ef4444";
                    if (!"READY".equals(epStatus)) {
                        issuesInStage++;
                    }
                    // The badge shows the raw ready text followed by " READY", in green when
                    // healthy and red when degraded.
                    rosterCards.add(createStageRosterCard(
                            ep.nameProperty().get(),
                            "Endpoint",
                            color,
                            icon,
                            ep.endpointsProperty().get(),
                            ep.readyProperty().get() + " READY",
                            statusCol,
                            () -> inspectEndpoint(ep)
                    ));
                }

                metricsTiles.add(createPropCard("Endpoint Slices", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Ready Addresses", totalReady + " active"));
                metricsTiles.add(createPropCard("Unready Targets", String.valueOf(totalNotReady)));
                // Reports healthy only when the parsed not-ready total is zero; otherwise it shows
                // that total.
                metricsTiles.add(createPropCard("Resolution State", totalNotReady == 0 ? "100% Slices Healthy" : totalNotReady + " Slices Degraded"));
                break;

            case 4:
                stageName = "Stage 4: Workload Pods";
                kindName = "Pod";
                color = "#10b981";
                icon = org.kordamp.ikonli.feather.Feather.BOX;
                subtitle = "Containerized application workload instances, health probes and execution state.";
                navTarget = "Pods";
                nodeCount = currentPods.size();

                int runningCount = 0;
                int totalRestarts = 0;
                Set<String> controllers = new HashSet<>();
                for (PodRow pod : currentPods) {
                    String status = pod.statusProperty().get();
                    // Running and Completed pods both count as running instances; every other
                    // status, matched ignoring case, adds one stage issue.
                    if ("Running".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status)) {
                        runningCount++;
                    } else {
                        issuesInStage++;
                    }
                    try {
                        // Unparseable restart counts add nothing, as with the endpoint totals.
                        totalRestarts += Integer.parseInt(pod.restartsProperty().get());
                    } catch (Exception ignored) {
                    }
                    String ow = pod.owner();
                    // Owner names are gathered into a set, so several pods of one controller
                    // appear once; if none is found the tile reads "None (Bare Pods)".
                    if (ow != null && !ow.isBlank() && !ow.equals("-")) {
                        controllers.add(ow);
                    }
                    // Card colour is green for Running, blue for Completed and red otherwise, and
                    // it is used for both the icon tint and the status badge.
                    String podCol = "Running".equalsIgnoreCase(status) ? "#10b981" : ("Completed".equalsIgnoreCase(status) ? "#3b82f6" : "#ef4444");
                    rosterCards.add(createStageRosterCard(
                            pod.name(),
                            "Pod",
                            podCol,
                            icon,
                            pod.owner() + " • " + pod.readyProperty().get() + " ready",
                            status.toUpperCase(),
                            podCol,
                            () -> inspectPod(pod)
                    ));
                }

                metricsTiles.add(createPropCard("Total Pods", String.valueOf(nodeCount)));
                metricsTiles.add(createPropCard("Running Instances", runningCount + " of " + nodeCount));
                metricsTiles.add(createPropCard("Total Restarts", String.valueOf(totalRestarts)));
                metricsTiles.add(createPropCard("Workload Controllers", controllers.isEmpty() ? "None (Bare Pods)" : String.join(", ", controllers)));
                break;

            default:
                return;
        }

        // Reached only from stages 1 to 4, since the default arm has returned, so every local
        // passed here has been assigned.
        renderStageInspector(stageNumber, stageName, kindName, color, icon, subtitle, navTarget, nodeCount, issuesInStage, metricsTiles, rosterCards);
    }

    /**
     * Replaces the inspector content with a hero card, an operations panel, the metric tiles and
     * the roster, in that order, and rewrites the lineage banner text for the stage.
     */
    private void renderStageInspector(int stageNumber, String stageName, String kindName, String color, org.kordamp.ikonli.feather.Feather icon, String subtitle, String navTarget, int nodeCount, int issuesInStage, List<javafx.scene.layout.HBox> metricsTiles, List<javafx.scene.Node> rosterCards) {
        this.currentSelectedName = "Stage " + stageNumber;
        // Cleared before anything is added so the previous inspection's nodes are dropped rather
        // than stacked under the new ones.
        this.inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(Pos.TOP_LEFT);

        // Example text for three services: "✦ Stage 2 Architecture Inspector: Stage 2: Cluster
        // Services (3 resources)".
        lineageText.setText("✦ Stage " + stageNumber + " Architecture Inspector: " + stageName + " (" + nodeCount + " resources)");
        lineageBanner.setVisible(true);
        lineageBanner.setManaged(true);

        // --- STAGE HERO CARD ---
        VBox heroCard = new VBox(8.0);
        // The stage colour is used only for the 4px left border, which marks the stage on an
        // otherwise neutral card.
        heroCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 12; -fx-effect: dropshadow(gaussian, -color-shadow, 8, 0.08, 0, 2);");

        HBox heroTop = new HBox(8.0);
        heroTop.setAlignment(Pos.CENTER_LEFT);

        HBox stageBadge = new HBox(5.0);
        stageBadge.setAlignment(Pos.CENTER);
        // Appending "20" to a six-digit hex colour forms an eight-digit #RRGGBBAA value, e.g.
        // "#0284c720", a translucent tint with alpha 0x20 (32 of 255).
        stageBadge.setStyle("-fx-background-color: " + color + "20; -fx-padding: 3 8; -fx-background-radius: 6;");
        FontIcon sIcon = FontIcon.of(icon, 12);
        sIcon.setIconColor(javafx.scene.paint.Color.web(color));
        Label stageLabel = new Label("STAGE " + stageNumber + " OF 4");
        stageLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-letter-spacing: 0.5px;");
        stageBadge.getChildren().addAll(sIcon, stageLabel);

        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, javafx.scene.layout.Priority.ALWAYS);

        // Zero issues gives a green "● HEALTHY" badge; three issues gives a red "▲ 3 ISSUES".
        String healthColor = issuesInStage == 0 ? "#10b981" : "#ef4444";
        String healthText = issuesInStage == 0 ? "● HEALTHY" : "▲ " + issuesInStage + " ISSUES";
        HBox healthBadge = new HBox(5.0);
        healthBadge.setAlignment(Pos.CENTER);
        healthBadge.setStyle("-fx-background-color: " + healthColor + "18; -fx-padding: 3 8; -fx-background-radius: 6; -fx-border-color: " + healthColor + "44; -fx-border-radius: 6; -fx-border-width: 1;");
        javafx.scene.shape.Circle healthDot = new javafx.scene.shape.Circle(3.5, javafx.scene.paint.Color.web(healthColor));
        Label healthLbl = new Label(healthText);
        healthLbl.setStyle("-fx-text-fill: " + healthColor + "; -fx-font-weight: 800; -fx-font-size: 9.5px;");
        healthBadge.getChildren().addAll(healthDot, healthLbl);

        heroTop.getChildren().addAll(stageBadge, heroSpacer, healthBadge);

        Label titleLabel = new Label(stageName);
        titleLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 15px; -fx-text-fill: -color-text;");
        titleLabel.setWrapText(true);

        Label subLabel = new Label(subtitle);
        subLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-muted; -fx-line-spacing: 2px;");
        subLabel.setWrapText(true);

        HBox metaRow = new HBox(8.0);
        metaRow.setAlignment(Pos.CENTER_LEFT);

        HBox countTag = new HBox(4.0);
        countTag.setAlignment(Pos.CENTER_LEFT);
        countTag.setStyle("-fx-background-color: " + color + "18; -fx-background-radius: 4; -fx-padding: 2 6;");
        Label countLabel = new Label(nodeCount + " Resources");
        countLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: " + color + "; -fx-font-weight: 800;");
        countTag.getChildren().add(countLabel);

        HBox nsTag = new HBox(4.0);
        nsTag.setAlignment(Pos.CENTER_LEFT);
        nsTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon folderIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.FOLDER, 10);
        folderIco.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        // The supplier can be called up to three times here; any null supplier, null result or
        // blank result falls back to "default".
        String curNs = getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank() ? getNamespace.get() : "default";
        Label nsLabel = new Label("ns: " + curNs);
        nsLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        nsTag.getChildren().addAll(folderIco, nsLabel);

        metaRow.getChildren().addAll(countTag, nsTag);

        heroCard.getChildren().addAll(heroTop, titleLabel, subLabel, metaRow);

        // --- STAGE OPERATIONS PANEL ---
        VBox stageOpsCard = new VBox(8.0);
        stageOpsCard.setStyle("-fx-background-color: rgba(56, 189, 248, 0.06); -fx-background-radius: 10; -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 10 12;");

        HBox spHeader = new HBox(6.0);
        spHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon spIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.ZAP, 12);
        spIco.setIconColor(javafx.scene.paint.Color.web("#38bdf8"));
        Label spTitle = new Label("STAGE OPERATIONS");
        spTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #38bdf8; -fx-letter-spacing: 0.5px;");
        spHeader.getChildren().addAll(spIco, spTitle);

        javafx.scene.layout.FlowPane spButtons = new javafx.scene.layout.FlowPane(6.0, 6.0);
        spButtons.setAlignment(Pos.CENTER_LEFT);

        Button focusStageBtn = new Button("Focus Stage");
        focusStageBtn.getStyleClass().add("topology-action-btn");
        focusStageBtn.setStyle("-fx-background-color: rgba(56, 189, 248, 0.16); -fx-text-fill: #0284c7; -fx-border-color: rgba(56, 189, 248, 0.35);");
        focusStageBtn.setCursor(javafx.scene.Cursor.HAND);
        focusStageBtn.setFocusTraversable(false);
        FontIcon focusIco = FontIcon.of(org.kordamp.ikonli.feather.Feather.CROSSHAIR, 11);
        focusIco.setIconColor(javafx.scene.paint.Color.web("#0284c7"));
        focusStageBtn.setGraphic(focusIco);
        // Focusing reuses the stage number captured by this lambda, so the button stays tied to
        // the stage being shown even after other inspections.
        focusStageBtn.setOnAction(e -> isolateStage(stageNumber));

        Button navBtn = new Button("View " + kindName + "s Table");
        navBtn.getStyleClass().add("topology-action-btn");
        navBtn.setStyle("-fx-background-color: " + color + "; -fx-text-fill: white; -fx-border-color: transparent;");
        navBtn.setCursor(javafx.scene.Cursor.HAND);
        navBtn.setFocusTraversable(false);
        FontIcon navIcon = FontIcon.of(org.kordamp.ikonli.feather.Feather.EXTERNAL_LINK, 11);
        navIcon.setIconColor(javafx.scene.paint.Color.WHITE);
        navBtn.setGraphic(navIcon);
        // Navigation passes the table name chosen in inspectStage, not the kind name shown on the
        // button.
        navBtn.setOnAction(e -> onNavigate.accept(navTarget));

        spButtons.getChildren().addAll(focusStageBtn, navBtn);
        stageOpsCard.getChildren().addAll(spHeader, spButtons);

        // --- STAGE METRICS TILES ---
        Label metricsHeader = new Label("STAGE SPECIFICATIONS & METRICS");
        metricsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox metricsContainer = new VBox(6.0);
        // Tiles keep the order in which inspectStage added them.
        metricsContainer.getChildren().addAll(metricsTiles);

        // --- STAGE RESOURCE ROSTER ---
        Label rosterHeader = new Label("STAGE RESOURCE ROSTER (" + rosterCards.size() + ")");
        rosterHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox rosterContainer = new VBox(6.0);
        rosterContainer.getChildren().addAll(rosterCards);

        // Separators divide the summary, the metrics and the roster; all eight children are added
        // in one call.
        inspectorContent.getChildren().addAll(
                heroCard,
                stageOpsCard,
                new javafx.scene.control.Separator(),
                metricsHeader,
                metricsContainer,
                new javafx.scene.control.Separator(),
                rosterHeader,
                rosterContainer
        );
    }

    /**
     * Creates a compact roster card for stage inspectors with icon, name, subtitle and clickable inspect.
     */
    private javafx.scene.Node createStageRosterCard(String name, String kind, String kindColor, org.kordamp.ikonli.feather.Feather icon, String subtitle, String statusBadge, String statusColor, Runnable onInspect) {
        // Each card is an HBox: tinted icon box, a text column that takes the spare width, and a
        // trailing arrow.
        HBox card = new HBox(8.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("topology-connection-card");

        StackPane icoWrap = new StackPane();
        icoWrap.setPrefSize(24, 24);
        icoWrap.setMaxSize(24, 24);
        // Same hex-alpha suffix as the stage badge, tinting the icon background with the kind
        // colour.
        icoWrap.setStyle("-fx-background-color: " + kindColor + "20; -fx-background-radius: 6;");
        FontIcon ico = FontIcon.of(icon, 12);
        ico.setIconColor(javafx.scene.paint.Color.web(kindColor));
        icoWrap.getChildren().add(ico);

        VBox text = new VBox(2.0);
        text.setAlignment(Pos.CENTER_LEFT);
        // Letting the text column grow pushes the arrow to the right edge of the card.
        HBox.setHgrow(text, javafx.scene.layout.Priority.ALWAYS);

        HBox topRow = new HBox(6.0);
        topRow.setAlignment(Pos.CENTER_LEFT);
        Label nameLbl = new Label(name);
        nameLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

        Label badge = new Label(statusBadge);
        badge.setStyle("-fx-background-color: " + statusColor + "18; -fx-text-fill: " + statusColor + "; -fx-font-size: 9px; -fx-font-weight: 800; -fx-padding: 1 5; -fx-background-radius: 4;");
        topRow.getChildren().addAll(nameLbl, badge);

        // A null or blank subtitle becomes a dash, so cards keep a two-line height.
        Label subLbl = new Label(subtitle != null && !subtitle.isBlank() ? subtitle : "—");
        subLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        text.getChildren().addAll(topRow, subLbl);

        FontIcon jumpArrow = FontIcon.of(org.kordamp.ikonli.feather.Feather.ARROW_RIGHT, 11);
        jumpArrow.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        card.getChildren().addAll(icoWrap, text, jumpArrow);

        // Tooltip reads, e.g., "Inspect Pod: web-1".
        com.jalvezo.studio.view.util.TooltipSupport.install(card, "Inspect " + kind + ": " + name);
        // The click is consumed so parent containers do not also react to it; a null callback
        // makes the card inert but still clickable.
        card.setOnMouseClicked(e -> {
            e.consume();
            if (onInspect != null) onInspect.run();
        });

        return card;
    }

    /**
     * Restricts the graph's isolated subgraph to the resources of the specified stage.
     */
    private void isolateStage(int stageNumber) {
        // Clearing first means switching from stage 2 to stage 4 drops the service names instead
        // of merging both stages.
        this.isolatedSubgraphNames.clear();
        this.isIsolationActive = true;
        // The flag and label are set before the set is filled, so the later calls see isolation as
        // active.
        this.isolatedResourceName = "Stage " + stageNumber;

        // A number outside 1 to 4 adds no names, but isolation is still switched on with an empty
        // set.
        switch (stageNumber) {
            case 1:
                for (IngressRow i : currentIngresses) isolatedSubgraphNames.add(i.nameProperty().get());
                break;
            case 2:
                for (ServiceRow s : currentServices) isolatedSubgraphNames.add(s.name());
                break;
            case 3:
                for (EndpointRow ep : currentEndpoints) isolatedSubgraphNames.add(ep.nameProperty().get());
                break;
            case 4:
                for (PodRow p : currentPods) isolatedSubgraphNames.add(p.name());
                break;
        }

        // Apply graph isolation effects
        applySubgraphIsolationVisuals();

        // Bring the isolated stage into view
        jumpToStage(stageNumber);

        // Show the isolation banner
        isolationBannerText.setText("Focusing Stage " + stageNumber + " (" + isolatedSubgraphNames.size() + " resources)");
        // Visible and managed are both set so the banner is drawn and also takes layout space.
        isolationBanner.setVisible(true);
        isolationBanner.setManaged(true);
        // The banner is raised first and the minimap box second, so the minimap ends up above the
        // banner.
        isolationBanner.toFront();
        minimapHudBox.toFront();

        // Redraw minimap
        redrawMinimap();

        // The toast repeats the stage number, e.g. "Stage 3 isolated in graph".
        showToast("Stage " + stageNumber + " isolated in graph");
    }

    /**
     * Loads four resource lists as the current snapshots and refreshes the view: overlay hidden,
     * context badge updated, topology rendered with an empty argument, then the first service
     * inspected if there is one.
     */
    public void setTestData(List<IngressRow> ingresses, List<ServiceRow> services, List<EndpointRow> endpoints, List<PodRow> pods) {
        // Each list is copied into a new ArrayList, so later adds or removes on the caller's lists
        // do not change these snapshots.
        this.currentIngresses = new ArrayList<>(ingresses);
        this.currentServices = new ArrayList<>(services);
        this.currentEndpoints = new ArrayList<>(endpoints);
        this.currentPods = new ArrayList<>(pods);
        hideLoadingOverlay();
        updateContextBadge();
        renderTopology("");
        // Checks the argument rather than the copy; both hold the same elements at this point, so
        // the result is the same.
        if (!services.isEmpty()) {
            inspectService(services.get(0));
        }
    }

    private void showLoadingOverlay(String title, String subtitle) {
        // Passes the title and subtitle straight through to the overlay field.
        virtualLoadingOverlay.show(title, subtitle);
    }

    /*
     * Shows a Kubernetes traffic topology as four columns of cards: ingresses, services, endpoints and
     * pods, with KPI labels, health-filter toggles with counts, a canvas drawing and a minimap.
     * refresh() runs the four kubectl list calls in parallel for the supplied context and namespace.
     * It stores the results in the current* fields, then hands off to renderTopology on the JavaFX
     * thread. renderTopology applies the text needle and the active health filter to each resource
     * kind, rebuilds the columns and canvas, and reapplies isolation and focus state. A load sequence
     * counter makes sure that only the newest refresh writes results or resets the busy UI.
     */

    private void hideLoadingOverlay() {
        virtualLoadingOverlay.hide();
    }

    public void refresh() {
        updateContextBadge();
        // A context that is null or blank aborts the load before the counter is incremented, but
        // the context badge above has still been updated.
        String ctx = getContext != null && getContext.get() != null ? getContext.get() : "";
        String ns = getNamespace != null && getNamespace.get() != null ? getNamespace.get() : "";
        if (ctx.isBlank()) return;

        // The token is taken before any UI change, so overlapping refreshes both show the busy
        // state and only the last one clears it.
        long loadSeq = currentLoadSequence.incrementAndGet();
        loadingIndicator.setVisible(true);
        if (refreshBtnAnim != null) refreshBtnAnim.play();
        refreshBtn.setStyle("-fx-border-color: #38bdf8; -fx-text-fill: #38bdf8;");

        // A blank namespace is reported as "all namespaces". The same blank value is passed
        // unchanged to each list call.
        showLoadingOverlay("Mapping Mesh Topology", "Discovering Kubernetes ingresses, services, endpoints, and pods in " + (ns.isBlank() ? "all namespaces" : "ns: " + ns) + "...");

        // Each call's failure is turned into an empty list. One failing resource kind then renders
        // as zero items instead of failing allOf and blanking the whole view.
        var ingressFuture = kubectl.ingress.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var servicesFuture = kubectl.services.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var endpointsFuture = kubectl.endpoints.list(ctx, ns).exceptionally(ex -> Collections.emptyList());
        var podsFuture = kubectl.pods.list(ctx, ns).exceptionally(ex -> Collections.emptyList());

        CompletableFuture.allOf(ingressFuture, servicesFuture, endpointsFuture, podsFuture).thenAccept(v -> {
            // This check runs on the completion thread before the fields are assigned. A stale
            // load therefore never touches the current* lists, and it never resets the spinner
            // either.
            if (currentLoadSequence.get() != loadSeq) return;
            currentIngresses = ingressFuture.join();
            currentServices = servicesFuture.join();
            currentEndpoints = endpointsFuture.join();
            currentPods = podsFuture.join();

            // UI controls are only changed on the JavaFX application thread. Rendering uses the
            // filter field text as it is when this runnable executes.
            Platform.runLater(() -> {
                loadingIndicator.setVisible(false);
                if (refreshBtnAnim != null) {
                    refreshBtnAnim.stop();
                    refreshGraphicBox.setRotate(0);
                }
                refreshBtn.setStyle("");
                hideLoadingOverlay();
                renderTopology(filterField.getText());
            });
        }).exceptionally(ex -> {
            if (currentLoadSequence.get() == loadSeq) {
                Platform.runLater(() -> {
                    loadingIndicator.setVisible(false);
                    if (refreshBtnAnim != null) {
                        refreshBtnAnim.stop();
                        refreshGraphicBox.setRotate(0);
                    }
                    refreshBtn.setStyle("");
                    hideLoadingOverlay();
                });
            }
            return null;
        });
    }

    private void renderTopology(String filter) {
        allPipelineCards.clear();
        selectedPipelineCard = null;
        // A null filter becomes an empty needle, which matches everything. For example, "  Web "
        // becomes "web".
        String needle = filter != null ? filter.trim().toLowerCase(Locale.ROOT) : "";

        currentFilterNeedle = needle;

        // Evaluate health counts before structural filters apply for filter button badges
        long healthyPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            String restarts = p.restartsProperty().get();
            // A pod counts as healthy if it is Running and its restarts are null, blank or "0". A
            // Running pod with restarts "3" goes to warnings instead.
            return "Running".equalsIgnoreCase(status) && (restarts == null || "0".equals(restarts) || restarts.isBlank());
        }).count();

        long warnPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            String restarts = p.restartsProperty().get();
            return "Running".equalsIgnoreCase(status) && restarts != null && !"0".equals(restarts) && !restarts.isBlank();
        }).count();

        long errorPodCount = currentPods.stream().filter(p -> {
            String status = p.statusProperty().get();
            // A pod with a null status is counted nowhere. A Completed pod is not an error here,
            // and it is not counted as healthy or warning either.
            return status != null && !"Running".equalsIgnoreCase(status) && !"Completed".equalsIgnoreCase(status);
        }).count();

        long orphanEndpointCount = currentEndpoints.stream().filter(e -> {
            String endpointText = e.endpointsProperty().get();
            String ready = e.readyProperty().get();
            return endpointText == null || endpointText.isBlank() || "0".equals(ready) || "<none>".equals(endpointText);
        }).count();

        filterAllBtn.setText("All (" + (currentIngresses.size() + currentServices.size() + currentEndpoints.size() + currentPods.size()) + ")");
        filterHealthyBtn.setText("Healthy (" + healthyPodCount + ")");
        filterWarnBtn.setText("Warnings (" + warnPodCount + ")");
        filterErrBtn.setText("Errors (" + errorPodCount + ")");
        filterOrphanBtn.setText("Orphaned (" + orphanEndpointCount + ")");

        List<PodRow> pods = currentPods.stream()
                .filter(p -> needle.isEmpty() || (p.name() != null && p.name().toLowerCase().contains(needle)) || (p.statusProperty().get() != null && p.statusProperty().get().toLowerCase().contains(needle)))
                .filter(p -> {
                    String status = p.statusProperty().get();
                    String restarts = p.restartsProperty().get();
                    // For the pod list, Completed counts as running. A Completed pod with no
                    // restarts therefore passes HEALTHY, even though the Healthy badge count
                    // leaves it out.
                    boolean isRunning = "Running".equalsIgnoreCase(status) || "Completed".equalsIgnoreCase(status);
                    boolean hasRestarts = restarts != null && !"0".equals(restarts) && !restarts.isBlank();
                    return switch (activeHealthFilter) {
                        case ALL -> true;
                        case HEALTHY -> isRunning && !hasRestarts;
                        case WARNINGS -> isRunning && hasRestarts;
                        case ERRORS -> !isRunning;
                        // Orphan status is defined only for services and endpoints, so the
                        // ORPHANED filter hides every pod.
                        case ORPHANED -> false;
                    };
                })
                .toList();

        // Holds lower-cased service names that the service and endpoint filters match against. It
        // stays empty under ALL. Under WARNINGS or ERRORS it holds the services backing the pods
        // that passed the filter.
        Set<String> problemServiceNames = new HashSet<>();
        if (activeHealthFilter != HealthFilter.ALL) {
            for (PodRow pod : pods) {
                for (ServiceRow s : findServicesForPod(pod.name())) {
                    if (s.name() != null) problemServiceNames.add(s.name().toLowerCase());
                }
            }
            // Under ORPHANED the pod list is empty, so only the two loops below add names.
            if (activeHealthFilter == HealthFilter.ORPHANED) {
                for (EndpointRow ep : currentEndpoints) {
                    String endpointText = ep.endpointsProperty().get();
                    String ready = ep.readyProperty().get();
                    if (endpointText == null || endpointText.isBlank() || "0".equals(ready) || "<none>".equals(endpointText)) {
                        if (ep.nameProperty().get() != null) problemServiceNames.add(ep.nameProperty().get().toLowerCase());
                    }
                }
                for (ServiceRow s : currentServices) {
                    List<EndpointRow> eps = findEndpointsForService(s.name());
                    // Only the first endpoint record found for the service is examined. A service
                    // with no endpoint record at all is treated as orphaned.
                    if (eps.isEmpty() || eps.get(0).endpointsProperty().get() == null || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get())) {
                        if (s.name() != null) problemServiceNames.add(s.name().toLowerCase());
                    }
                }
            }
        }

        List<ServiceRow> services = currentServices.stream()
                .filter(service -> needle.isEmpty() || (service.name() != null && service.name().toLowerCase().contains(needle)) || (service.portsProperty().get() != null && service.portsProperty().get().toLowerCase().contains(needle)))
                .filter(service -> {
                    // ORPHANED and HEALTHY decide from the service's own backends. The remaining
                    // filters keep a service only if it backs one of the filtered pods.
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    if (activeHealthFilter == HealthFilter.ORPHANED) {
                        List<EndpointRow> backends = findEndpointsForService(service.name());
                        return backends.isEmpty() || backends.get(0).endpointsProperty().get() == null || backends.get(0).endpointsProperty().get().isBlank() || "<none>".equals(backends.get(0).endpointsProperty().get());
                    }
                    if (activeHealthFilter == HealthFilter.HEALTHY) {
                        List<EndpointRow> backends = findEndpointsForService(service.name());
                        boolean noBackends = backends.isEmpty() || backends.get(0).endpointsProperty().get() == null || backends.get(0).endpointsProperty().get().isBlank() || "<none>".equals(backends.get(0).endpointsProperty().get());
                        return !noBackends;
                    }
                    return service.name() != null && problemServiceNames.contains(service.name().toLowerCase());
                })
                .toList();

        List<EndpointRow> endpoints = currentEndpoints.stream()
                .filter(e -> needle.isEmpty() || (e.nameProperty().get() != null && e.nameProperty().get().toLowerCase().contains(needle)) || (e.endpointsProperty().get() != null && e.endpointsProperty().get().toLowerCase().contains(needle)))
                .filter(e -> {
                    String endpointText = e.endpointsProperty().get();
                    String ready = e.readyProperty().get();
                    // Unlike the service check, a ready value of "0" also counts as having no
                    // targets here.
                    boolean noTargets = "0".equals(ready) || endpointText == null || endpointText.isBlank() || "<none>".equals(endpointText);
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    if (activeHealthFilter == HealthFilter.ORPHANED) return noTargets;
                    if (activeHealthFilter == HealthFilter.HEALTHY) return !noTargets;
                    // Endpoints objects share their Service's name, so this keeps the endpoints of
                    // the services collected for the filtered pods.
                    return e.nameProperty().get() != null && problemServiceNames.contains(e.nameProperty().get().toLowerCase());
                })
                .toList();

        List<IngressRow> ingresses = currentIngresses.stream()
                .filter(i -> needle.isEmpty() || i.nameProperty().get().toLowerCase().contains(needle) || i.hostsProperty().get().toLowerCase().contains(needle))
                .filter(i -> {
                    if (activeHealthFilter == HealthFilter.ALL) return true;
                    List<ServiceRow> sList = findServicesForIngress(i.nameProperty().get());
                    // Keeps an ingress if any service it routes to is in the orphan set.
                    if (activeHealthFilter == HealthFilter.ORPHANED) {
                        return sList.stream().anyMatch(s -> problemServiceNames.contains(s.name().toLowerCase()));
                    }
                    // WARNINGS, ERRORS and HEALTHY never hide an ingress.
                    return true;
                })
                .toList();

        kpiIngressLabel.setText(ingresses.size() + " Ingresses");
        kpiServicesLabel.setText(services.size() + " Services");
        kpiEndpointsLabel.setText(endpoints.size() + " Endpoints");
        // This KPI treats only Running as healthy and counts over the filtered pods. For example,
        // two Running pods and one Completed pod give "3 Pods (2/3 Healthy)".
        long healthyPods = pods.stream().filter(p -> p.statusProperty().get().equalsIgnoreCase("Running")).count();
        kpiPodsLabel.setText(pods.size() + " Pods (" + healthyPods + "/" + pods.size() + " Healthy)");

        // Populate each column with its resource cards
        populateColumn(ingressCol, "Ingresses", ingresses.size(), ingresses, this::createIngressCard);
        // Each column receives its filtered list and its count, so the headers match the KPI
        // labels above.
        populateColumn(servicesCol, "Services", services.size(), services, this::createServiceCard);
        populateColumn(endpointsCol, "Endpoints", endpoints.size(), endpoints, this::createEndpointCard);
        populateColumn(podsCol, "Pods", pods.size(), pods, this::createPodCard);

        // Redraw the canvas topology for the filtered resources
        renderCanvasTopology(ingresses, services, endpoints, pods);

        // Re-apply isolation visuals when subgraph isolation is on
        if (isIsolationActive) {
            // Runs after the columns and canvas are redrawn, so the isolation styling applies to
            // what this render just produced.
            applySubgraphIsolationVisuals();
        }

        // Refresh the focus buttons on every card
        updateAllCardFocusButtons();

        // Drawn last, after filtering, population, isolation and focus updates, so the minimap
        // reflects the final state of this render.
        redrawMinimap();
    }

    /*
     * Draws a four-lane network topology (Ingress, Service, Endpoint, Pod) as styled cards on a Pane,
     * with a grid Canvas behind them and coloured cubic-curve edges between them. renderCanvasTopology
     * picks spacing from the current layout mode and sizes the container and grid to the row count. It
     * rebuilds the name-keyed row and card maps, places cards and lane frames, then walks
     * ingress→service→endpoint→pod relations to add edges. Because of that order, the maps must be
     * filled before edges are built. Each edge, with its flow marker and health flag, is kept in
     * activeEdges for the traffic animation that starts at the end of a render.
     */
    /**
     * A BorderPane whose topology content lives in canvasContainer; every render clears and refills
     * that container's children, so nothing added to it outside a render survives the next one.
     */

    /**
     * Rebuilds the whole view from four row lists. Cards are placed one per row in list order, and
     * an edge is drawn only when both ends have a card and the edge key is new.
     */
    private void renderCanvasTopology(List<IngressRow> ingresses, List<ServiceRow> services,
                                      List<EndpointRow> endpoints, List<PodRow> pods) {
        // The animation is stopped before its edges and nodes are discarded, so no timer keeps
        // acting on detached curves or markers.
        stopTrafficAnimation(); // Clean up any running pulse timers
        activeEdges.clear(); // Clear active edges before clearing UI nodes
        canvasContainer.getChildren().clear();

        double frameW;
        double cardW;
        double cardH;
        double stageGap;
        double cardStepY;
        double lane1X;

        // frameW is the lane frame width and cardW the card width inside it; stageGap is the space
        // between lanes, and cardStepY is the vertical pitch from one card to the next.
        if (currentGraphLayout == GraphLayout.COMPACT) {
            frameW = 240;
            cardW = 216;
            cardH = 64;
            stageGap = 24;
            cardStepY = 82;
            lane1X = 24;
        } else if (currentGraphLayout == GraphLayout.RADIAL) {
            frameW = 280;
            cardW = 248;
            cardH = 68;
            stageGap = 50;
            cardStepY = 96;
            lane1X = 36;
        } else {
            // Default Miro Swimlanes
            frameW = 280;
            cardW = 250;
            cardH = 76;
            stageGap = 90;
            cardStepY = 104;
            lane1X = 40;
        }

        // Lanes are laid out left to right with a fixed stride of frameW + stageGap. Swimlanes:
        // 40, 410, 780, 1150, with totalSpan 1510. Compact: 24, 288, 552, 816, totalSpan 1136.
        // Radial: 36, 366, 696, 1026, totalSpan 1386.
        double lane2X = lane1X + frameW + stageGap;
        double lane3X = lane2X + frameW + stageGap;
        double lane4X = lane3X + frameW + stageGap;
        double totalSpan = lane4X + frameW + 80;

        // The tallest lane sets the height, so all four frames share one height.
        int maxRows = Math.max(Math.max(ingresses.size(), services.size()),
                Math.max(endpoints.size(), pods.size()));
        double yStart = 92.0;
        // With swimlanes and 5 rows: 92 + 5*104 + 28 = 640. With 3 rows: 92 + 312 + 28 = 432,
        // which is raised to the 520 floor.
        double frameH = Math.max(520, yStart + maxRows * cardStepY + 28);

        double requiredHeight = frameH + 60; // container bottom padding
        canvasContainer.setPrefHeight(requiredHeight);
        // All three metric sets give a totalSpan below 1920, so the width is 1920 for every layout
        // here.
        double canvasWidth = Math.max(1920, totalSpan);
        canvasContainer.setPrefWidth(canvasWidth);

        // Resize grid canvas and re-draw grid
        gridCanvas.setWidth(canvasWidth);
        gridCanvas.setHeight(requiredHeight);
        drawGrid(gridCanvas, canvasWidth, requiredHeight);
        // Added first, so the grid sits at the bottom of the z-order, under every frame, curve,
        // and card.
        canvasContainer.getChildren().add(gridCanvas);

        // If completely empty across all resources, render a beautiful empty state
        if (ingresses.isEmpty() && services.isEmpty() && endpoints.isEmpty() && pods.isEmpty()) {
            VBox emptyCard = new VBox(12);
            emptyCard.setAlignment(Pos.CENTER);
            emptyCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 12; " +
                            "-fx-border-color: -color-border; -fx-border-radius: 12; -fx-border-width: 1; " +
                            "-fx-padding: 30 40; -fx-effect: dropshadow(gaussian, -color-shadow, 14, 0.15, 0, 4);");
            emptyCard.setPrefWidth(420);
            emptyCard.setLayoutX(360);
            emptyCard.setLayoutY(160);

            FontIcon boxIco = FontIcon.of(Feather.INFO, 28);
            boxIco.setIconColor(Color.web("#38bdf8"));

            Label emptyTitle = new Label("No Topology Resources Discovered");
            emptyTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: 800; -fx-text-fill: -color-text;");

            // get() is called up to three times, so a supplier whose value changes between calls
            // can yield mixed results.
            String curNs = getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank()
                    ? getNamespace.get() : "default";
            Label emptyDesc = new Label("No active Ingresses, Services, Endpoints, or Pods found in namespace [" + curNs + "].");
            emptyDesc.setStyle("-fx-font-size: 11.5px; -fx-text-fill: -color-muted; -fx-text-alignment: center;");
            emptyDesc.setWrapText(true);

            Button emptyRefreshBtn = new Button("Refresh Topology");
            emptyRefreshBtn.getStyleClass().addAll("topology-dock-btn", "topology-action-btn");
            emptyRefreshBtn.setStyle("-fx-background-color: #3b82f6; -fx-text-fill: white; -fx-font-weight: 800; -fx-padding: 6 14; -fx-background-radius: 8;");
            emptyRefreshBtn.setCursor(Cursor.HAND);
            FontIcon refIco = FontIcon.of(Feather.REFRESH_CW, 12);
            refIco.setIconColor(Color.WHITE);
            emptyRefreshBtn.setGraphic(refIco);
            // The button re-triggers a fetch through refresh() rather than re-rendering the
            // current lists, which are all empty here.
            emptyRefreshBtn.setOnAction(e -> refresh());

            emptyCard.getChildren().addAll(boxIco, emptyTitle, emptyDesc, emptyRefreshBtn);
            canvasContainer.getChildren().add(emptyCard);
            return;
        }

        ingressCards.clear();
        serviceCards.clear();
        endpointCards.clear();
        podCards.clear();

        // Centres each card within its lane frame. For swimlanes, (280 - 250) / 2 = 15, so an
        // ingress card sits at x = 55.
        double cardInsetX = (frameW - cardW) / 2.0;

        // These name-keyed maps are filled before any card or edge is built, so lookups from the
        // card loops and edge stages see this render's rows.
        ingRowMap.clear();
        for (IngressRow r : ingresses) ingRowMap.put(r.nameProperty().get(), r);
        svcRowMap.clear();
        for (ServiceRow r : services) svcRowMap.put(r.name(), r);
        epRowMap.clear();
        for (EndpointRow r : endpoints) epRowMap.put(r.nameProperty().get(), r);
        podRowMap.clear();
        for (PodRow r : pods) podRowMap.put(r.name(), r);

        for (int i = 0; i < ingresses.size(); i++) {
            IngressRow row = ingresses.get(i);
            // A blank host list is shown as "*".
            VBox card = createCanvasNode(row.nameProperty().get(), "Ingress",
                    "Host: " + (row.hostsProperty().get().isBlank() ? "*" : row.hostsProperty().get()),
                    "INGRESS",
                    Feather.LOG_IN, "#0284c7", cardW, cardH, () -> inspectIngress(row));
            card.setLayoutX(lane1X + cardInsetX);
            // Row i is placed at yStart + i*cardStepY. With swimlanes, i = 2 gives 92 + 208 = 300;
            // the same row index lines up across all four lanes.
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Ingress", row.nameProperty().get(), row.namespaceProperty().get(), row);
            ingressCards.put(row.nameProperty().get(), card);
        }
        for (int i = 0; i < services.size(); i++) {
            ServiceRow row = services.get(i);
            List<EndpointRow> eps = findEndpointsForService(row.name());
            boolean noBackends = eps.isEmpty() || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get());
            String sub = noBackends ? "⚠ 0 BACKENDS • " + row.portsProperty().get() : row.type() + " • " + row.portsProperty().get();
            String badge = noBackends ? "NO BACKENDS" : "SERVICE";
            String c = noBackends ? "#ef4444" : "#3b82f6";
            VBox card = createCanvasNode(row.name(), "Service", sub, 
                    badge, Feather.SHARE_2, c, cardW, cardH, () -> inspectService(row));
            card.setLayoutX(lane2X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Service", row.name(), row.namespace(), row);
            serviceCards.put(row.name(), card);
        }
        for (int i = 0; i < endpoints.size(); i++) {
            EndpointRow row = endpoints.get(i);
            boolean noTargets = "0".equals(row.readyProperty().get()) || row.endpointsProperty().get().isBlank() || "<none>".equals(row.endpointsProperty().get());
            String sub = noTargets ? "⚠ NO TARGETS • 0 ready" : row.readyProperty().get() + " ready • " + row.endpointsProperty().get();
            String badge = noTargets ? "UNHEALTHY" : "ENDPOINT";
            String c = noTargets ? "#ef4444" : "#06b6d4";
            VBox card = createCanvasNode(row.nameProperty().get(), "Endpoint", sub, 
                    badge, Feather.GIT_BRANCH, c, cardW, cardH, () -> inspectEndpoint(row));
            card.setLayoutX(lane3X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Endpoint", row.nameProperty().get(), row.namespaceProperty().get(), row);
            endpointCards.put(row.nameProperty().get(), card);
        }
        for (int i = 0; i < pods.size(); i++) {
            PodRow row = pods.get(i);
            String status = row.statusProperty().get();
            // Running shows green and Completed shows blue, both case-insensitively; every other
            // status, including unknown ones, shows red.
            String color = status.equalsIgnoreCase("Running") ? "#10b981" : (status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444");
            VBox card = createCanvasNode(row.name(), "Pod", 
                    status + " • " + row.readyProperty().get() + " Ready", 
                    status.toUpperCase(), Feather.BOX, color, cardW, cardH, () -> inspectPod(row));
            card.setLayoutX(lane4X + cardInsetX);
            card.setLayoutY(yStart + i * cardStepY);
            card.setPrefSize(cardW, cardH);
            installCardContextMenu(card, "Pod", row.name(), row.namespace(), row);
            podCards.put(row.name(), card);
        }

        // Each frame receives a snapshot copy of the card list, so changes to the card maps after
        // this line do not reach the frames.
        Node frame1 = createMiroStageFrame(1, "INGRESS GATEWAY", "External Inbound Traffic", Feather.LOG_IN, lane1X, frameW, frameH, "#0284c7", ingresses.size(), new ArrayList<>(ingressCards.values()));
        Node frame2 = createMiroStageFrame(2, "CLUSTER SERVICES", "Virtual IP & Load Balancing", Feather.SHARE_2, lane2X, frameW, frameH, "#3b82f6", services.size(), new ArrayList<>(serviceCards.values()));
        Node frame3 = createMiroStageFrame(3, "NETWORK ENDPOINTS", "Backend IP Resolution", Feather.GIT_BRANCH, lane3X, frameW, frameH, "#06b6d4", endpoints.size(), new ArrayList<>(endpointCards.values()));
        Node frame4 = createMiroStageFrame(4, "WORKLOAD RUNTIME", "Compute Pods & Containers", Feather.BOX, lane4X, frameW, frameH, "#10b981", pods.size(), new ArrayList<>(podCards.values()));

        canvasContainer.getChildren().addAll(frame1, frame2, frame3, frame4);

        List<CubicCurve> curves = new ArrayList<>();
        List<Node> flowMarkers = new ArrayList<>();
        activeEdges.clear();
        // One key set covers all three stages, with keys of the form "source-->target". A name
        // reused across stages, such as a service and an endpoint with the same name, only
        // collides if the full key matches.
        Set<String> drawnEdgeKeys = new HashSet<>();

        // Draw from Ingress to Services
        for (Map.Entry<String, VBox> ingressEntry : ingressCards.entrySet()) {
            String ingName = ingressEntry.getKey();
            VBox ingCard = ingressEntry.getValue();
            List<ServiceRow> svcs = findServicesForIngress(ingName);
            int ingEdgeIdx = 0;
            for (ServiceRow sRow : svcs) {
                VBox svcCard = serviceCards.get(sRow.name());
                if (svcCard != null) {
                    String edgeKey = ingName + "-->" + sRow.name();
                    // A skipped duplicate does not advance ingEdgeIdx, so the fan-out offsets stay
                    // consecutive for the edges that are actually drawn.
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    String portLabel = parsePortLabel(sRow.portsProperty().get());
                    String tooltip = "Ingress Flow: [" + ingName + "] ➔ Service [" + sRow.name() + "]" + (sRow.portsProperty().get().isBlank() ? "" : " (" + sRow.portsProperty().get() + ")");
                    
                    // Evaluate path health
                    List<PodRow> sPods = findPodsForService(sRow.name());
                    // An ingress edge is marked as an issue when the service reaches no pods, or
                    // when any of its pods is not Running.
                    boolean hasIssue = sPods.isEmpty() || sPods.stream().anyMatch(p -> !"Running".equalsIgnoreCase(p.statusProperty().get()));
                    String edgeColor = hasIssue ? "#ef4444" : "#0284c7";

                    // Fans out several edges leaving one card using integer division. Index 0
                    // gives 0, 1 gives +10, 2 gives -10, 3 gives +20, and 4 gives -20, so edges
                    // alternate above and below the first one.
                    double spreadOffset = ingEdgeIdx == 0 ? 0.0 : ((ingEdgeIdx % 2 == 1 ? 1 : -1) * ((ingEdgeIdx + 1) / 2) * 10.0);
                    ingEdgeIdx++;

                    CubicCurve curve = createBezierCurve(ingCard, svcCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, portLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(ingCard, svcCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw from Services to Endpoints
        for (Map.Entry<String, VBox> svcEntry : serviceCards.entrySet()) {
            String svcName = svcEntry.getKey();
            VBox svcCard = svcEntry.getValue();
            List<EndpointRow> eps = findEndpointsForService(svcName);
            int svcEdgeIdx = 0;
            for (EndpointRow epRow : eps) {
                String epName = epRow.nameProperty().get();
                VBox epCard = endpointCards.get(epName);
                if (epCard != null) {
                    String edgeKey = svcName + "-->" + epName;
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    // The service row may be absent from svcRowMap; the port label is then empty
                    // and the edge is still drawn.
                    ServiceRow sRow = svcRowMap.get(svcName);
                    String portLabel = sRow != null ? parsePortLabel(sRow.portsProperty().get()) : "";
                    String epTargets = epRow.endpointsProperty().get();
                    String tooltip = "Service Routing: [" + svcName + "] ➔ Endpoints [" + epName + "]" + (epTargets.isBlank() ? "" : " (" + epTargets + ")");
                    
                    // Compute if there are no registered target IP mappings
                    boolean hasIssue = epTargets.isBlank() || epTargets.equals("<none>");
                    String edgeColor = hasIssue ? "#ef4444" : "#3b82f6";

                    double spreadOffset = svcEdgeIdx == 0 ? 0.0 : ((svcEdgeIdx % 2 == 1 ? 1 : -1) * ((svcEdgeIdx + 1) / 2) * 10.0);
                    svcEdgeIdx++;

                    CubicCurve curve = createBezierCurve(svcCard, epCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, portLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(svcCard, epCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw from Endpoints to Pods
        for (Map.Entry<String, VBox> epEntry : endpointCards.entrySet()) {
            String epName = epEntry.getKey();
            VBox epCard = epEntry.getValue();
            List<PodRow> podsForEp = findPodsForEndpoint(epName);
            int epEdgeIdx = 0;
            for (PodRow pRow : podsForEp) {
                VBox podCard = podCards.get(pRow.name());
                if (podCard != null) {
                    String edgeKey = epName + "-->" + pRow.name();
                    if (!drawnEdgeKeys.add(edgeKey)) {
                        continue;
                    }
                    String podStatus = pRow.statusProperty().get();
                    // Running pods are labelled "TCP" on the edge; other pods show their raw
                    // status as the label.
                    String routeLabel = "Running".equalsIgnoreCase(podStatus) ? "TCP" : podStatus;
                    String tooltip = "Endpoint Target: [" + epName + "] ➔ Pod [" + pRow.name() + "] (" + podStatus + ")";
                    
                    // Compute target pod state
                    boolean hasIssue = !"Running".equalsIgnoreCase(podStatus);
                    String edgeColor = hasIssue ? "#ef4444" : "#06b6d4";

                    // The fan-out index restarts at 0 for each endpoint card, so offsets are
                    // relative to the edges leaving that one card only.
                    double spreadOffset = epEdgeIdx == 0 ? 0.0 : ((epEdgeIdx % 2 == 1 ? 1 : -1) * ((epEdgeIdx + 1) / 2) * 10.0);
                    epEdgeIdx++;

                    CubicCurve curve = createBezierCurve(epCard, podCard, edgeColor, spreadOffset);
                    curves.add(curve);
                    Node marker = createFlowMarker(curve, edgeColor, routeLabel, tooltip, spreadOffset);
                    flowMarkers.add(marker);
                    activeEdges.add(new TopologyEdge(epCard, podCard, curve, edgeColor, marker, hasIssue));
                }
            }
        }

        // Draw lines and markers behind nodes
        canvasContainer.getChildren().addAll(curves);
        canvasContainer.getChildren().addAll(flowMarkers);
        
        // Then place the nodes themselves directly on the canvas layer
        canvasContainer.getChildren().addAll(ingressCards.values());
        canvasContainer.getChildren().addAll(serviceCards.values());
        canvasContainer.getChildren().addAll(endpointCards.values());
        canvasContainer.getChildren().addAll(podCards.values());
        // Animation starts only after activeEdges is fully populated, and the minimap is redrawn
        // last so that it reflects the final set of children.
        startTrafficAnimation();
        redrawMinimap();
    }

    /*
     * Builds the pieces of a draggable topology board: stage frames, resource cards, dashed Bézier
     * connectors with clickable midpoint markers, and the filling of each stage column. Cards and
     * frames are positioned by layoutX/layoutY and moved by mouse drags. Connectors and markers are
     * bound to those layout properties, so they follow any card that moves. Selection, filter
     * highlighting, per-stage sort order, pod grouping and isolation all live in instance fields that
     * every card's handlers read and write. Card handlers hand off to inspectStage,
     * highlightNodeConnections, isolateSubgraph, clearSubgraphIsolation and spawnTraceParticle.
     */

    /**
     * The frame is laid out at the given x, a fixed y of 16 and a fixed size. Dragging its header
     * also shifts every card in stageCards by the same delta, so cards keep their place relative
     * to the frame even though they are moved separately from it.
     */
    private Node createMiroStageFrame(int stepNumber, String title, String subtitle, Feather icon,
                                      double x, double width, double height, String color,
                                      int count, List<VBox> stageCards) {
        VBox frame = new VBox(6);
        frame.setLayoutX(x);
        frame.setLayoutY(16);
        frame.setPrefSize(width, height);
        frame.setMinSize(width, height);
        frame.getStyleClass().add("miro-stage-frame");
        // Appends two hex digits to color as an alpha suffix, so color must be a six-digit
        // "#rrggbb" value; the top border uses the colour without alpha.
        frame.setStyle("-fx-border-color: " + color + "40; -fx-border-top-color: " + color + "; -fx-border-top-width: 3.5;");

        FontIcon fIcon = FontIcon.of(icon, 13);
        fIcon.setIconColor(javafx.scene.paint.Color.web(color));
        fIcon.setMouseTransparent(true);

        Label stepBadge = new Label("STAGE " + stepNumber);
        stepBadge.getStyleClass().add("miro-step-badge");
        stepBadge.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + ";");
        stepBadge.setMouseTransparent(true);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("miro-frame-title");
        titleLabel.setMouseTransparent(true);

        javafx.scene.layout.HBox titleRow = new javafx.scene.layout.HBox(6, stepBadge, titleLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.setMouseTransparent(true);

        Label subLabel = new Label(subtitle);
        subLabel.getStyleClass().add("miro-frame-sub");
        subLabel.setMouseTransparent(true);

        VBox titleBox = new VBox(2, titleRow, subLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.setCursor(Cursor.HAND);
        // Consuming the click keeps it from reaching the board behind the frame; the info button
        // below opens the same inspectStage view.
        titleBox.setOnMouseClicked(e -> {
            e.consume();
            inspectStage(stepNumber);
        });
        TooltipSupport.install(titleBox, "Click to inspect Stage " + stepNumber + " architecture & metrics");
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Button inspectStageBtn = new Button();
        inspectStageBtn.getStyleClass().add("topology-stage-inspect-btn");
        inspectStageBtn.setStyle("-fx-background-color: " + color + "18; -fx-text-fill: " + color + ";");
        inspectStageBtn.setCursor(Cursor.HAND);
        inspectStageBtn.setFocusTraversable(false);
        FontIcon infoIco = FontIcon.of(Feather.INFO, 11);
        infoIco.setIconColor(javafx.scene.paint.Color.web(color));
        infoIco.setMouseTransparent(true);
        inspectStageBtn.setGraphic(infoIco);
        inspectStageBtn.setTooltip(TooltipSupport.create("Inspect Stage " + stepNumber + " Details & Metrics", inspectStageBtn));
        inspectStageBtn.setOnAction(e -> {
            e.consume();
            inspectStage(stepNumber);
        });

        // Singular only for exactly 1: a count of 0 reads "0 Nodes".
        Label countPill = new Label(count + " " + (count == 1 ? "Node" : "Nodes"));
        countPill.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 8;");
        countPill.setMouseTransparent(true);

        FontIcon moveIcon = FontIcon.of(Feather.MOVE, 12);
        moveIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        moveIcon.setMouseTransparent(true);

        javafx.scene.layout.HBox headerRow = new javafx.scene.layout.HBox(8, fIcon, titleBox, inspectStageBtn, countPill, moveIcon);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.getStyleClass().add("miro-frame-header");
        TooltipSupport.install(headerRow, "Drag to move entire stage swimlane across board");

        // Bring the frame and its cards to front when pressed for proper z-index rendering
        DragPosition frameDrag = new DragPosition();
        // Stores the offset from the pointer to the frame origin so the grab point stays under the
        // cursor. Example: frame at x 200, press at scene x 250 gives offset -50; dragging to 300
        // puts the frame at 250. Raising the cards after the frame keeps them drawn above it.
        headerRow.setOnMousePressed(e -> {
            frameDrag.x = frame.getLayoutX() - e.getSceneX();
            frameDrag.y = frame.getLayoutY() - e.getSceneY();
            frame.toFront();
            if (stageCards != null) {
                for (VBox c : stageCards) {
                    c.toFront();
                }
            }
            e.consume();
        });

        headerRow.setOnMouseDragged(e -> {
            double newX = e.getSceneX() + frameDrag.x;
            double newY = e.getSceneY() + frameDrag.y;

            // Constrain boundaries
            newX = Math.max(10, newX);
            // Both axes are clamped to at least 10 so the frame cannot be dragged off the top-left
            // edge.
            newY = Math.max(10, newY);

            // The delta is taken after clamping, so cards move only as far as the frame really
            // moved; at the boundary the delta is 0 and the cards stop too.
            double dx = newX - frame.getLayoutX();
            double dy = newY - frame.getLayoutY();

            frame.setLayoutX(newX);
            frame.setLayoutY(newY);

            if (stageCards != null) {
                for (VBox c : stageCards) {
                    c.setLayoutX(c.getLayoutX() + dx);
                    c.setLayoutY(c.getLayoutY() + dy);
                }
            }
            e.consume();
        });

        Separator sep = new Separator();
        sep.setStyle("-fx-opacity: 0.3;");
        sep.setMouseTransparent(true);

        frame.getChildren().addAll(headerRow, sep);
        return frame;
    }

    /**
     * Returns a card whose user data is its name and whose "topologyKind" property is its kind,
     * which lets other code find cards. A release without a drag selects the card and runs
     * onSelect. A primary double-click toggles subgraph isolation. Hover swaps the shared glow.
     */
    private VBox createCanvasNode(String name, String kind, String subtitle, String badgeText,
                                  Feather icon, String color, double cardW, double cardH, Runnable onSelect) {
        VBox card = new VBox(6);
        card.setUserData(name);
        card.getProperties().put("topologyKind", kind);
        card.getStyleClass().addAll("miro-node-card", "topology-canvas-node");
        card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 10 12;");
        card.setCursor(Cursor.HAND);

        // A card counts as an issue when its colour is the red used here or its badge,
        // upper-cased, contains one of the listed words. Example: badge "CrashLoopBackOff" becomes
        // "CRASHLOOPBACKOFF", which contains "CRASH".
        boolean isIssueNode = color.equalsIgnoreCase("#ef4444") || 
                              badgeText.toUpperCase().contains("FAIL") || 
                              badgeText.toUpperCase().contains("CRASH") || 
                              badgeText.toUpperCase().contains("ERROR") ||
                              badgeText.toUpperCase().contains("PENDING");

        // The same DropShadow instance is reused and changed in place by every handler below, so
        // its radius and colour always show the card's current state.
        javafx.scene.effect.DropShadow glow = new javafx.scene.effect.DropShadow(
                isIssueNode ? 14 : 8, javafx.scene.paint.Color.web(color, isIssueNode ? 0.7 : 0.25));
        card.setEffect(glow);
        if (isIssueNode) {
            // setStyle replaces the whole inline style, so the left border and padding from the
            // first call are repeated here.
            card.setStyle("-fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 10 12; -fx-border-color: #ef4444; -fx-border-width: 1.5; -fx-border-radius: 8;");
        }

        javafx.scene.layout.HBox top = new javafx.scene.layout.HBox(8);
        top.setAlignment(Pos.CENTER_LEFT);

        javafx.scene.layout.StackPane iconCircle = new javafx.scene.layout.StackPane();
        iconCircle.getStyleClass().add("topology-node-icon-circle");
        iconCircle.setStyle("-fx-background-color: " + color + "22;");
        FontIcon fIcon = FontIcon.of(icon, 12);
        fIcon.setIconColor(javafx.scene.paint.Color.web(color));
        fIcon.setMouseTransparent(true);
        iconCircle.getChildren().add(fIcon);

        Label nameLabel = new Label(name);
        nameLabel.setMaxWidth(115);
        // The highlight style is chosen once, when the card is built, so a later change to
        // currentFilterNeedle only shows on newly created cards.
        if (!currentFilterNeedle.isEmpty() && name.toLowerCase(java.util.Locale.ROOT).contains(currentFilterNeedle)) {
            nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 11.5px; -fx-text-fill: #38bdf8; -fx-background-color: rgba(56, 189, 248, 0.22); -fx-background-radius: 4; -fx-padding: 1 4; -fx-text-overrun: ellipsis;");
        } else {
            nameLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        }
        nameLabel.setMouseTransparent(true);

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(spacer, Priority.ALWAYS);
        Label badge = new Label(badgeText);
        badge.getStyleClass().add("topology-node-badge");
        badge.setStyle("-fx-background-color: " + color + "22; -fx-text-fill: " + color + "; -fx-font-weight: 800;");
        badge.setMouseTransparent(true);

        // Option menu trigger button
        Button cardMenuBtn = new Button();
        org.kordamp.ikonli.Ikon dotIcon = org.kordamp.ikonli.feather.Feather.MORE_VERTICAL;
        org.kordamp.ikonli.javafx.FontIcon ddFontIcon = org.kordamp.ikonli.javafx.FontIcon.of(dotIcon, 11);
        ddFontIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        cardMenuBtn.setGraphic(ddFontIcon);
        cardMenuBtn.setStyle("-fx-background-color: transparent; -fx-padding: 1 3; -fx-cursor: hand; -fx-opacity: 0.75;");
        cardMenuBtn.setTooltip(TooltipSupport.create("Actions & Operations", cardMenuBtn));
        cardMenuBtn.setOnAction(e -> {
            e.consume();
            // The menu is read from the card's "cardContextMenu" property when clicked, so it can
            // be attached after the card is built; while it is absent the button does nothing.
            javafx.scene.control.ContextMenu cm = (javafx.scene.control.ContextMenu) card.getProperties().get("cardContextMenu");
            if (cm != null) {
                cm.show(cardMenuBtn, javafx.geometry.Side.BOTTOM, 0, 0);
            }
        });

        // Focus button inside the node card
        Button focusBtn = createCardFocusButton(card, kind, name);

        top.getChildren().addAll(iconCircle, nameLabel, spacer, badge, focusBtn, cardMenuBtn);

        javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(3, javafx.scene.paint.Color.web(color));
        dot.setMouseTransparent(true);

        Label subLabel = new Label(subtitle);
        subLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-text-fill: -color-muted; -fx-text-overrun: ellipsis;");
        subLabel.setMaxWidth(205);
        subLabel.setMouseTransparent(true);

        javafx.scene.layout.HBox bottom = new javafx.scene.layout.HBox(6, dot, subLabel);
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setMouseTransparent(true);

        // Readiness is parsed from the second "•"-separated subtitle segment with "Ready" removed.
        // Example: "Running • 2/3 Ready" gives tokens[1] " 2/3 Ready ", which becomes "2/3". The
        // bar and the dots are placed between the top row and the bottom row.
        if (subtitle != null && subtitle.contains("Ready")) {
            String[] tokens = subtitle.split("•");
            if (tokens.length > 1) {
                String readyToken = tokens[1].replace("Ready", "").trim();
                Node readyBar = createContainerReadinessBar(readyToken, badgeText);
                javafx.scene.layout.HBox containerDots = createContainerDots(readyToken, badgeText);
                card.getChildren().addAll(top, readyBar, containerDots, bottom);
            } else {
                card.getChildren().addAll(top, bottom);
            }
        } else {
            card.getChildren().addAll(top, bottom);
        }

        // Click or Drag behavior
        DragPosition dragPos = new DragPosition();
        // Single-element arrays give the handlers shared, mutable state that lambdas can capture.
        boolean[] isDragging = {false};
        double[] startPos = {0, 0};

        card.setOnMousePressed(e -> {
            dragPos.x = card.getLayoutX() - e.getSceneX();
            dragPos.y = card.getLayoutY() - e.getSceneY();
            startPos[0] = e.getSceneX();
            startPos[1] = e.getSceneY();
            isDragging[0] = false;
            card.toFront();
            e.consume();
        });

        card.setOnMouseDragged(e -> {
            double dx = e.getSceneX() - startPos[0];
            double dy = e.getSceneY() - startPos[1];
            // Movement beyond 4 px marks a drag. Example: dx 3, dy 3 gives a hypot of about 4.24,
            // so it is a drag. Smaller movement still moves the card, but the release still counts
            // as a click.
            if (Math.hypot(dx, dy) > 4) {
                isDragging[0] = true;
                card.setCursor(Cursor.MOVE);
            }
            // Clamped like the stage frames, so a card cannot be dragged past 10 px from the
            // top-left.
            card.setLayoutX(Math.max(10, e.getSceneX() + dragPos.x));
            card.setLayoutY(Math.max(10, e.getSceneY() + dragPos.y));
            e.consume();
        });

        card.setOnMouseReleased(e -> {
            card.setCursor(Cursor.HAND);
            // Selection happens only on a release that was not a drag, so moving a card never
            // changes the selection.
            if (!isDragging[0]) {
                // Toggle selection style & cyan selection glow
                if (selectedCanvasCard != null) {
                    selectedCanvasCard.getStyleClass().remove("selected");
                    if (selectedCanvasCard instanceof VBox prevBox) {
                        if (prevBox.getEffect() instanceof javafx.scene.effect.DropShadow prevGlow) {
                            prevGlow.setRadius(8);
                            prevGlow.setColor(javafx.scene.paint.Color.web(color, 0.25));
                        }
                    }
                }
                selectedCanvasCard = card;
                card.getStyleClass().add("selected");
                
                // Set active cyan glow
                glow.setRadius(16);
                glow.setColor(javafx.scene.paint.Color.web("#38bdf8", 0.85));

                highlightNodeConnections(card);
                onSelect.run();
            }
            // Reset on every release so the next press starts as a click.
            isDragging[0] = false;
            e.consume();
        });

        // Double-click to isolate / spotlight the node subgraph
        card.setOnMouseClicked(e -> {
            // Only a primary-button double-click counts; e.getClickCount() == 2 ignores single
            // clicks and triple clicks.
            if (!isDragging[0] && e.getClickCount() == 2 && e.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                e.consume();
                // Clicking the isolated card again clears isolation; any other card isolates its
                // own subgraph instead.
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph(kind, name);
                }
            }
        });

        // Hover behavior: glow and connection highlighting
        card.setOnMouseEntered(e -> {
            glow.setRadius(16);
            glow.setColor(selectedCanvasCard == card
                    ? javafx.scene.paint.Color.web("#38bdf8", 0.95) 
                    : javafx.scene.paint.Color.web(color, 0.65));
            // Hover highlighting applies only while nothing is selected, so a selection's
            // highlighted connections are not replaced by hover.
            if (selectedCanvasCard == null) {
                highlightNodeConnections(card);
            }
        });

        card.setOnMouseExited(e -> {
            if (selectedCanvasCard == card) {
                // Retain active cyan glow
                glow.setRadius(16);
                glow.setColor(javafx.scene.paint.Color.web("#38bdf8", 0.85));
            } else {
                // Revert to resting glow
                glow.setRadius(isIssueNode ? 12 : 8);
                glow.setColor(javafx.scene.paint.Color.web(color, isIssueNode ? 0.65 : 0.25));
            }
            // After hover ends, the highlight goes back to the selected card's connections, or is
            // cleared when there is no selection.
            if (selectedCanvasCard == null) {
                highlightNodeConnections(null);
            } else {
                if (selectedCanvasCard instanceof VBox selectedBox) {
                    highlightNodeConnections(selectedBox);
                }
            }
        });

        return card;
    }

    /**
     * Straight-spread variant: an offset of 0 gives both control points the same y as their end
     * points.
     */
    private CubicCurve createBezierCurve(VBox source, VBox target, String color) {
        return createBezierCurve(source, target, color, 0);
    }

    /**
     * Starts at the middle of the source's right edge and ends at the middle of the target's left
     * edge. These anchors use prefWidth and prefHeight, so both cards need preferred sizes for
     * them to sit on the card edges. Because all ends are bound, dragging either card reshapes the
     * curve.
     */
    private CubicCurve createBezierCurve(VBox source, VBox target, String color, double spreadOffset) {
        CubicCurve curve = new CubicCurve();
        curve.startXProperty().bind(source.layoutXProperty().add(source.prefWidthProperty()));
        curve.startYProperty().bind(source.layoutYProperty().add(source.prefHeightProperty().divide(2)));
        
        curve.endXProperty().bind(target.layoutXProperty());
        curve.endYProperty().bind(target.layoutYProperty().add(target.prefHeightProperty().divide(2)));
        
        // Control points (X-axis balanced, with vertical spread offset)
        curve.controlX1Property().bind(curve.startXProperty().add(curve.endXProperty()).divide(2));
        curve.controlY1Property().bind(curve.startYProperty().add(spreadOffset));
        
        curve.controlX2Property().bind(curve.startXProperty().add(curve.endXProperty()).divide(2));
        curve.controlY2Property().bind(curve.endYProperty().subtract(spreadOffset));
        
        curve.setFill(null);
        curve.setStroke(javafx.scene.paint.Color.web(color, 0.65));
        curve.setStrokeWidth(2.4);
        curve.getStrokeDashArray().setAll(10d, 6d);
        curve.setMouseTransparent(false);
        curve.setCursor(Cursor.HAND);
        return curve;
    }

    /**
     * Same as the full overload with a spread offset of 0.
     */
    private Node createFlowMarker(CubicCurve curve, String color, String routeLabel, String tooltipText) {
        return createFlowMarker(curve, color, routeLabel, tooltipText, 0);
    }

    /**
     * The marker is bound to the curve's chord midpoint, so it follows when either card moves.
     * Clicking the marker or the curve itself spawns a trace particle along the curve.
     */
    private Node createFlowMarker(CubicCurve curve, String color, String routeLabel, String tooltipText, double spreadOffset) {
        StackPane marker = new StackPane();
        marker.getStyleClass().add("miro-flow-marker");
        marker.setStyle("-fx-border-color: " + color + "55; -fx-background-color: -color-panel; -fx-background-radius: 8; -fx-border-radius: 8; -fx-padding: 2 6; -fx-cursor: hand; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 6, 0.15, 0, 2);");
        
        HBox content = new HBox(4);
        content.setAlignment(Pos.CENTER);
        
        // The port label is added only for non-blank text, so a marker may show only the chevron.
        if (routeLabel != null && !routeLabel.isBlank()) {
            Label portLabel = new Label(routeLabel);
            portLabel.getStyleClass().add("miro-flow-port-label");
            portLabel.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: " + color + ";");
            portLabel.setMouseTransparent(true);
            content.getChildren().add(portLabel);
        }
        
        FontIcon chevron = FontIcon.of(Feather.CHEVRON_RIGHT, 9);
        chevron.setIconColor(javafx.scene.paint.Color.web(color));
        chevron.setMouseTransparent(true);
        content.getChildren().add(chevron);
        
        marker.getChildren().add(content);
        
        // Bind position to the curve's midpoint (with spread offset)
        marker.layoutXProperty().bind(curve.startXProperty().add(curve.endXProperty()).divide(2).subtract(marker.widthProperty().divide(2)));
        marker.layoutYProperty().bind(curve.startYProperty().add(curve.endYProperty()).divide(2).add(12 + (spreadOffset * 0.35)));
        
        // The tooltip goes on both the marker and the curve, so hovering either shows it.
        if (tooltipText != null && !tooltipText.isBlank()) {
            TooltipSupport.install(marker, tooltipText);
            TooltipSupport.install(curve, tooltipText);
        }
        
        marker.setOnMouseClicked(e -> {
            e.consume();
            spawnTraceParticle(curve, color, 420, null);
        });
        
        curve.setOnMouseClicked(e -> {
            e.consume();
            spawnTraceParticle(curve, color, 420, null);
        });

        return marker;
    }

    /**
     * Fills a column for one stage. The column must hold an HBox header at child 0, with a Label
     * styled "topology-col-count", and a VBox card container at child 2; any other layout fails on
     * the casts. count is shown as given, not derived from rawItems.
     */
    @SuppressWarnings("unchecked")
    private <T> void populateColumn(VBox col, String name, int count, List<T> rawItems,
                                     java.util.function.Function<T, Node> cardFactory) {
        // Stage numbers key columnSorts; an unknown name falls back to 1 and so shares the
        // Ingresses sort setting.
        int stageNum = switch (name.toLowerCase()) {
            case "ingresses" -> 1;
            case "services" -> 2;
            case "endpoints" -> 3;
            case "pods" -> 4;
            default -> 1;
        };

        javafx.scene.layout.HBox header = (javafx.scene.layout.HBox) col.getChildren().get(0);
        for (Node n : header.getChildren()) {
            if (n instanceof Label lbl && lbl.getStyleClass().contains("topology-col-count")) {
                lbl.setText(String.valueOf(count));
                break;
            }
        }

        VBox container = (VBox) col.getChildren().get(2);
        // Cleared first, so repeated calls replace the cards instead of adding to them.
        container.getChildren().clear();

        // An empty Ingresses stage gets an explanatory card; any other empty stage gets a plain
        // "None found" label, and no sorting or grouping runs.
        if (rawItems.isEmpty()) {
            if ("Ingresses".equalsIgnoreCase(name)) {
                container.getChildren().add(createEmptyStageCard(
                        "Direct Internal Traffic",
                        "No Ingress routing rules in this namespace. Workloads are reached directly via Services.",
                        Feather.INFO,
                        "#0284c7"));
            } else {
                Label none = new Label("None found");
                none.setStyle("-fx-text-fill: -color-muted; -fx-font-style: italic; -fx-padding: 8;");
                container.getChildren().add(none);
            }
            return;
        }

        // 1. Sort a copy of rawItems
        List<T> items = new ArrayList<>(rawItems);
        StageSort sort = columnSorts.getOrDefault(stageNum, StageSort.DEFAULT);
        if (sort == StageSort.NAME_ASC) {
            items.sort((a, b) -> getItemName(a).compareToIgnoreCase(getItemName(b)));
        } else if (sort == StageSort.NAME_DESC) {
            items.sort((a, b) -> getItemName(b).compareToIgnoreCase(getItemName(a)));
        } else if (sort == StageSort.ISSUES_FIRST) {
            // Issue items map to false, and false sorts first. List.sort is stable, so items
            // within each group keep their incoming order.
            items.sort((a, b) -> Boolean.compare(!isProblematic(a), !isProblematic(b)));
        }

        // 2. Group Pods by owner if enabled
        if (stageNum == 4 && groupPodsByOwner && !items.isEmpty() && items.get(0) instanceof PodRow) {
            List<PodRow> podItems = (List<PodRow>) items;
            // LinkedHashMap keeps groups in first-appearance order, so the chosen sort also orders
            // the groups. Null or blank owners fall under "Standalone Pods". Example: sorted pods
            // a(owner X), b(none), c(X) give X:[a,c] and Standalone Pods:[b].
            Map<String, List<PodRow>> groups = podItems.stream()
                    .collect(Collectors.groupingBy(
                            p -> p.owner() != null && !p.owner().isBlank() ? p.owner() : "Standalone Pods",
                            LinkedHashMap::new,
                            Collectors.toList()
                    ));
            for (Map.Entry<String, List<PodRow>> entry : groups.entrySet()) {
                String owner = entry.getKey();
                List<PodRow> groupPods = entry.getValue();
                Node groupNode = createPodGroupSection(owner, groupPods);
                container.getChildren().add(groupNode);
            }
        } else {
            // 3. Render node cards
            for (T item : items) {
                container.getChildren().add(cardFactory.apply(item));
            }
        }
    }

    /*
     * Builds the clickable cards of a topology pipeline view for ingresses, services, endpoints and
     * pods. Each card starts from one shared base card that has an icon, a name, a kind badge, a focus
     * button and a menu button, and then gets detail labels and warning pills for its kind. Hover
     * handlers call highlightPipelineLineage only while selectedPipelineCard is null, so a single
     * click freezes that highlight on the clicked card and opens the row in the matching inspect
     * method. A primary double-click toggles isolation of the card's resource, using isIsolationActive
     * and isolatedResourceName to choose between isolating and clearing.
     */



    /**
     * Adds a host pill and a TLS line to the base card, with the lineage colour #0284c7 for hover
     * and click.
     */
    private Node createIngressCard(IngressRow row) {
        String name = row.nameProperty().get();
        VBox card = createBaseCard(name, "Ingress", Feather.LOG_IN, "#0284c7");

        
        String host = row.hostsProperty().get();
        HBox hostRow = new HBox(4);
        hostRow.setAlignment(Pos.CENTER_LEFT);
        hostRow.setStyle("-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon globe = FontIcon.of(Feather.GLOBE, 9);
        globe.setIconColor(Color.web("#0284c7"));
        globe.setMouseTransparent(true);
        // A null or blank host shows "*".
        Label hostLabel = new Label(host != null && !host.isBlank() ? host : "*");
        hostLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-text-fill: #0284c7; -fx-text-overrun: ellipsis;");
        hostLabel.setMaxWidth(200);
        hostLabel.setMouseTransparent(true);
        hostRow.getChildren().addAll(globe, hostLabel);

        
        // A blank TLS value shows "None".
        Label tlsLabel = new Label("TLS: " + (row.tlsProperty().get().isBlank() ? "None" : row.tlsProperty().get()));
        tlsLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        tlsLabel.setMouseTransparent(true);

        card.getChildren().addAll(hostRow, tlsLabel);
        // The base card's menu button looks up "cardContextMenu" in the card properties, so it
        // shows a menu only if one is stored under that key.
        installCardContextMenu(card, "Ingress", name, row.namespaceProperty().get(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForIngress(name), "#0284c7");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            // Double-click toggles isolation of this resource's subgraph
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                // Consuming stops the double-click from reaching ancestor handlers. JavaFX has
                // already delivered the first click with count 1, so the card was selected and
                // inspected before this toggle runs.
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Ingress", name);
                }
                return;
            }
            // Setting the selection first stops hover and exit events from clearing the highlight
            // drawn next.
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForIngress(name), "#0284c7");
            inspectIngress(row);
        });
        return card;
    }

    /**
     * Adds type, ports and cluster IP lines, plus a warning pill when the service appears to have
     * no backends.
     */
    private Node createServiceCard(ServiceRow row) {
        String name = row.name();
        VBox card = createBaseCard(name, "Service", Feather.SHARE_2, "#3b82f6");

        
        Label typeLabel = new Label(row.type() + " • " + row.portsProperty().get());
        typeLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-text-overrun: ellipsis;");
        typeLabel.setMaxWidth(230);
        typeLabel.setMouseTransparent(true);

        Label ipLabel = new Label("IP: " + row.clusterIpProperty().get());
        ipLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        ipLabel.setMouseTransparent(true);

        card.getChildren().addAll(typeLabel, ipLabel);

        
        List<EndpointRow> eps = findEndpointsForService(name);
        boolean hasNoBackends = eps.isEmpty() || eps.get(0).endpointsProperty().get().isBlank() || "<none>".equals(eps.get(0).endpointsProperty().get());
        if (hasNoBackends) {
            Label warnPill = new Label("⚠ 0 Backends Ready");
            warnPill.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: #ef4444; -fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
            warnPill.setMouseTransparent(true);
            card.getChildren().add(warnPill);
        }
        installCardContextMenu(card, "Service", name, row.namespace(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForService(name), "#3b82f6");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Service", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForService(name), "#3b82f6");
            inspectService(row);
        });
        return card;
    }

    /**
     * Shows a shortened target list and the ready value, and warns when nothing looks active.
     */
    private Node createEndpointCard(EndpointRow row) {
        String name = row.nameProperty().get();
        VBox card = createBaseCard(name, "Endpoint", Feather.GIT_BRANCH, "#06b6d4");

        
        String targets = row.endpointsProperty().get();
        // Strings longer than 28 characters are cut to 25 plus an ellipsis. For example, a
        // 40-character list shows 26 characters.
        if (targets.length() > 28) targets = targets.substring(0, 25) + "…";
        Label targetLabel = new Label("Targets: " + (targets.isBlank() ? "None" : targets));
        targetLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted;");
        targetLabel.setMouseTransparent(true);

        Label readyLabel = new Label("Ready: " + row.readyProperty().get());
        readyLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #10b981; -fx-font-weight: 700;");
        readyLabel.setMouseTransparent(true);

        card.getChildren().addAll(targetLabel, readyLabel);

        
        if ("0".equals(row.readyProperty().get()) || row.endpointsProperty().get().isBlank() || "<none>".equals(row.endpointsProperty().get())) {
            Label warnPill = new Label("⚠ No Active Targets");
            warnPill.setStyle("-fx-font-size: 9px; -fx-font-weight: 800; -fx-text-fill: #ef4444; -fx-background-color: rgba(239, 68, 68, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
            warnPill.setMouseTransparent(true);
            card.getChildren().add(warnPill);
        }
        installCardContextMenu(card, "Endpoint", name, row.namespaceProperty().get(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForEndpoint(name), "#06b6d4");
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Endpoint", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForEndpoint(name), "#06b6d4");
            inspectEndpoint(row);
        });
        return card;
    }

    /**
     * The pod's status picks one colour, which is used for the accent, the status text and the
     * lineage highlight.
     */
    private Node createPodCard(PodRow row) {
        String name = row.name();
        String status = row.statusProperty().get();
        // Matching ignores case: Running gives green, Completed gives blue, and any other status,
        // including Pending, gives red.
        String color = status.equalsIgnoreCase("Running") ? "#10b981" : status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444";
        VBox card = createBaseCard(name, "Pod", Feather.BOX, color);

        
        Label statusLabel = new Label(status + " • " + row.readyProperty().get() + " ready");
        statusLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: " + color + "; -fx-font-weight: 700;");
        statusLabel.setMouseTransparent(true);
        
        String readyStr = row.readyProperty().get();
        // The readiness bar and the container dots are both built from the same ready string and
        // status.
        Node readyBar = createContainerReadinessBar(readyStr, status);
        HBox containerDots = createContainerDots(readyStr, status);

        Label restartLabel = new Label("Restarts: " + row.restartsProperty().get() + " • Age: " + row.ageProperty().get());
        restartLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
        restartLabel.setMouseTransparent(true);

        card.getChildren().addAll(statusLabel, readyBar, containerDots, restartLabel);

        // Unhealthy or restarted pods get a colored halo
        int restarts = 0;
        // Non-digit characters are removed before parsing. A plain "2" gives 2, and a value with
        // no digits throws, which is caught and leaves 0.
        try { restarts = Integer.parseInt(row.restartsProperty().get().replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
        // A pod that is not Running gets a red halo. A Running pod with at least one restart gets
        // an amber one, and a Running pod with zero restarts gets none.
        if (!"Running".equalsIgnoreCase(status) || restarts > 0) {
            String haloCol = !"Running".equalsIgnoreCase(status) ? "#ef4444" : "#f59e0b";
            DropShadow pDrop = new DropShadow(10, Color.web(haloCol, 0.55));
            card.setEffect(pDrop);
            // The border is appended to the inline style set in createBaseCard, so the left accent
            // border settings are kept.
            card.setStyle(card.getStyle() + "; -fx-border-color: " + haloCol + "; -fx-border-width: 1.5; -fx-border-radius: 6;");
        }
        installCardContextMenu(card, "Pod", name, row.namespace(), row);

        card.setOnMouseEntered(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(name, getLineageForPod(name), color);
        });
        card.setOnMouseExited(e -> {
            if (selectedPipelineCard == null) highlightPipelineLineage(null, null, null);
        });
        card.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                if (isIsolationActive && name.equals(isolatedResourceName)) {
                    clearSubgraphIsolation();
                } else {
                    isolateSubgraph("Pod", name);
                }
                return;
            }
            selectedPipelineCard = card;
            highlightPipelineLineage(name, getLineageForPod(name), color);
            inspectPod(row);
        });
        return card;
    }

    /**
     * Registers the card, tags it, and builds the header row that every kind shares. Callers then
     * add their own detail nodes below this row.
     */
    private VBox createBaseCard(String name, String kind, Feather icon, String accent) {
        VBox card = new VBox(5);
        // The name is stored as user data and the kind under "topologyKind", so code that holds
        // only the node can still tell which resource it shows.
        card.setUserData(name);
        card.getProperties().put("topologyKind", kind);
        allPipelineCards.add(card);
        card.setPadding(new Insets(9, 12, 9, 12)); 
        card.setCursor(Cursor.HAND);
        card.getStyleClass().add("topology-pipeline-card");
        card.setStyle("-fx-border-left-color: " + accent + "; -fx-border-left-width: 3.5;");

        HBox top = new HBox(7);
        top.setAlignment(Pos.CENTER_LEFT);

        StackPane iconBox = new StackPane();
        // Adding "20" to a #rrggbb accent makes an 8-digit hex colour with alpha 0x20 (32/255,
        // about 12.5%), which gives a faint tint. This only works when the accent is in six-digit
        // form.
        iconBox.setStyle("-fx-background-color: " + accent + "20; -fx-background-radius: 6; " +
                "-fx-min-width: 22; -fx-min-height: 22; -fx-max-width: 22; -fx-max-height: 22;");
        FontIcon fIcon = FontIcon.of(icon, 11);
        fIcon.setIconColor(Color.web(accent));
        fIcon.setMouseTransparent(true);
        iconBox.getChildren().add(fIcon);

        Label nameLabel = new Label(name);
        nameLabel.setMaxWidth(140);
        // Highlight names matching the active filter
        if (!currentFilterNeedle.isEmpty() && name.toLowerCase(Locale.ROOT).contains(currentFilterNeedle)) {
            nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 11.5px; -fx-text-fill: #38bdf8; -fx-background-color: rgba(56, 189, 248, 0.22); -fx-background-radius: 4; -fx-padding: 1 4; -fx-text-overrun: ellipsis;");
        } else {
            nameLabel.setStyle("-fx-font-weight: 800; -fx-font-size: 11.5px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        }
        nameLabel.setMouseTransparent(true);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label kindBadge = new Label(kind.toUpperCase());
        kindBadge.setStyle("-fx-background-color: " + accent + "20; -fx-text-fill: " + accent + "; -fx-font-weight: 800; -fx-font-size: 9px; -fx-padding: 2 6; -fx-background-radius: 4;");
        kindBadge.setMouseTransparent(true);

        
        Button cardMenuBtn = new Button();
        FontIcon dotIcon = FontIcon.of(Feather.MORE_VERTICAL, 11);
        dotIcon.setIconColor(Color.web("#94a3b8"));
        cardMenuBtn.setGraphic(dotIcon);
        cardMenuBtn.setStyle("-fx-background-color: transparent; -fx-padding: 1 3; -fx-cursor: hand; -fx-opacity: 0.75;");
        cardMenuBtn.setTooltip(TooltipSupport.create("Resource Operations", cardMenuBtn));
        // Consuming the action keeps the press from reaching the card's own click handling. The
        // menu is fetched when the button is pressed, so a menu stored after this card was built
        // is still found.
        cardMenuBtn.setOnAction(e -> {
            e.consume();
            ContextMenu cm = (ContextMenu) card.getProperties().get("cardContextMenu");
            if (cm != null) cm.show(cardMenuBtn, Side.BOTTOM, 0, 0);
        });

        // The focus button receives the card, its kind and its name.
        Button focusBtn = createCardFocusButton(card, kind, name);
        
        top.getChildren().addAll(iconBox, nameLabel, spacer, kindBadge, focusBtn, cardMenuBtn);
        card.getChildren().add(top);
        // Mouse presses anywhere on the card are consumed so they never reach handlers on ancestor
        // nodes. The card's own click handlers still receive the clicks.
        card.setOnMousePressed(e -> e.consume());
        return card;
    }

    /*
     * Builds the right-hand inspector for one selected cluster resource (Service, Ingress, Pod, or
     * anything else treated as an Endpoint) and updates the routing-lineage banner above it.
     * renderActiveInspector takes what the caller already worked out: name, kind, colours, status,
     * connection chips, property rows and a navigation button. It clears inspectorContent and refills
     * it in a fixed order: hero card, action toolbars, connections, specifications, Pod volumes and
     * recent events. Relationship counts come from the find* lookup methods, and kind-specific health
     * strips come from the cached row maps. Subgraph isolation state is shared between fields and
     * click handlers, so a toggle decides at click time whether to focus or to exit focus.
     */
    /**
     * Interactive cluster resource topology view.
     * Shows Ingress -> Service -> Endpoint -> Pod relationships and an inspector for the selected resource.
     */

    /**
     * Renders the selected resource detail panel with interactive navigation cards and pipeline metrics.
     */
    private void renderActiveInspector(String name, String kind, String namespace, String color, Feather icon, String statusText, String statusColor, List<javafx.scene.Node> connectionChips, List<HBox> propRows, javafx.scene.control.Button navBtn) {
        // The order matters. The inspector is opened, the selection is recorded, and only then are
        // old children removed, so no nodes from the previous resource survive into the new
        // layout.
        openInspector();
        currentSelectedName = name;
        inspectorContent.getChildren().clear();
        inspectorContent.setAlignment(javafx.geometry.Pos.TOP_LEFT);

        // Update dynamic lineage routing count banner
        if (kind.equalsIgnoreCase("Service")) {
            // A Service is counted in both directions. For example, 2 ingresses, 3 endpoints and 5
            // pods produce "2 Ingress ➔ 1 Service ➔ 3 Endpoints ➔ 5 Pods".
            java.util.List<IngressRow> ings = findIngressesForService(name);
            java.util.List<EndpointRow> eps = findEndpointsForService(name);
            java.util.List<PodRow> pds = findPodsForService(name);
            lineageText.setText("✦ Routing Lineage for [" + name + "]: " + ings.size() + " Ingress ➔ 1 Service ➔ " + eps.size() + " Endpoints ➔ " + pds.size() + " Pods");
        } else if (kind.equalsIgnoreCase("Ingress")) {
            java.util.List<ServiceRow> svcs = findServicesForIngress(name);
            // The pod total for an Ingress is summed per backing service. Two services with 2 and
            // 3 pods give 5, however the pod lists overlap.
            int podCount = 0;
            for (ServiceRow s : svcs) {
                podCount += findPodsForService(s.name()).size();
            }
            lineageText.setText("✦ Ingress Route for [" + name + "]: 1 Ingress ➔ " + svcs.size() + " Services ➔ " + podCount + " Pods");
        } else if (kind.equalsIgnoreCase("Pod")) {
            // A Pod is counted upstream only: how many services and endpoints reference this pod
            // name.
            java.util.List<ServiceRow> svcs = findServicesForPod(name);
            java.util.List<EndpointRow> eps = findEndpointsForPod(name);
            lineageText.setText("✦ Workload Lineage for [" + name + "]: Routed by " + svcs.size() + " Service(s) ➔ " + eps.size() + " Endpoint(s)");
        } else {
            // This branch takes every kind other than Service, Ingress or Pod (compared ignoring
            // case), so any other kind gets the endpoint wording and endpoint lookups.
            java.util.List<ServiceRow> svcs = findServicesForEndpoint(name);
            java.util.List<PodRow> pds = findPodsForEndpoint(name);
            lineageText.setText("✦ Endpoint Lineage for [" + name + "]: Linked to " + svcs.size() + " Service(s) ➔ " + pds.size() + " Workload Pod(s)");
        }
        // Setting managed as well as visible is what makes the banner reserve layout space.
        // Visible alone would leave it drawn but not laid out.
        lineageBanner.setVisible(true);
        lineageBanner.setManaged(true);

        // 1. Breadcrumb route header
        javafx.scene.Node breadcrumbs = buildInspectorBreadcrumbs(kind, name);
        // The breadcrumb builder may return null, in which case the inspector starts directly with
        // the hero card.
        if (breadcrumbs != null) {
            inspectorContent.getChildren().add(breadcrumbs);
        }

        // 2. Hero Summary header card
        VBox heroCard = new VBox(8);
        // The caller's colour is spliced straight into the CSS as the accent left border. It must
        // be a CSS colour string that Color.web can also parse, because the same value is parsed a
        // few lines below.
        heroCard.setStyle("-fx-background-color: -color-panel; -fx-background-radius: 10; -fx-border-color: -color-border; -fx-border-radius: 10; -fx-border-width: 1; -fx-border-left-color: " + color + "; -fx-border-left-width: 4; -fx-padding: 12; -fx-effect: dropshadow(gaussian, -color-shadow, 8, 0.08, 0, 2);");

        HBox heroTop = new HBox(8);
        heroTop.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        HBox kindBadge = new HBox(5);
        kindBadge.setAlignment(javafx.geometry.Pos.CENTER);
        // Appending "20" assumes color is a six-digit hex colour, so the two extra digits become
        // an alpha channel. For example, "#38bdf8" becomes "#38bdf820", a faint tint of the accent
        // colour.
        kindBadge.setStyle("-fx-background-color: " + color + "20; -fx-padding: 3 8; -fx-background-radius: 6;");
        FontIcon heroIcon = FontIcon.of(icon, 11);
        heroIcon.setIconColor(Color.web(color));
        Label kindText = new Label(kind.toUpperCase());
        kindText.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-letter-spacing: 0.5px;");
        kindBadge.getChildren().addAll(heroIcon, kindText);

        // The growing spacer pushes the status badge to the right edge of the header row, with the
        // kind badge on the left.
        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, Priority.ALWAYS);

        // A null statusColor falls back to the resource accent colour, and a null statusText falls
        // back to "ACTIVE". The badge therefore always renders.
        String sCol = statusColor != null ? statusColor : color;
        HBox statusBadge = new HBox(5);
        statusBadge.setAlignment(javafx.geometry.Pos.CENTER);
        // The same hex-alpha suffix trick gives a lighter background ("18") and a stronger border
        // ("44") from one status colour.
        statusBadge.setStyle("-fx-background-color: " + sCol + "18; -fx-padding: 3 8; -fx-background-radius: 6; -fx-border-color: " + sCol + "44; -fx-border-radius: 6; -fx-border-width: 1;");
        Circle statusDot = new Circle(3.5, Color.web(sCol));
        Label statusLbl = new Label(statusText != null ? statusText : "ACTIVE");
        statusLbl.setStyle("-fx-text-fill: " + sCol + "; -fx-font-weight: 800; -fx-font-size: 9.5px;");
        statusBadge.getChildren().addAll(statusDot, statusLbl);

        heroTop.getChildren().addAll(kindBadge, heroSpacer, statusBadge);

        HBox nameRow = new HBox(6);
        nameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        Label nameLabel = new Label(name);
        nameLabel.setStyle("-fx-font-weight: 900; -fx-font-size: 15px; -fx-text-fill: -color-text;");
        nameLabel.setWrapText(true);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        Button copyHeroBtn = new Button();
        FontIcon cpHeroIco = FontIcon.of(Feather.COPY, 11);
        cpHeroIco.setIconColor(Color.web("#94a3b8"));
        copyHeroBtn.setGraphic(cpHeroIco);
        copyHeroBtn.setStyle("-fx-background-color: transparent; -fx-padding: 3; -fx-cursor: hand;");
        copyHeroBtn.setCursor(javafx.scene.Cursor.HAND);
        copyHeroBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Copy " + kind + " name", copyHeroBtn));
        // The handler captures this render's name, so it copies the resource shown when the button
        // was built. It replaces the system clipboard contents and confirms with a toast.
        copyHeroBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(name);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            showToast("Copied " + name + " to clipboard");
        });
        nameRow.getChildren().addAll(nameLabel, copyHeroBtn);

        HBox metaRow = new HBox(8);
        metaRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        HBox nsTag = new HBox(4);
        nsTag.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        nsTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon folderIco = FontIcon.of(Feather.FOLDER, 10);
        folderIco.setIconColor(Color.web("#94a3b8"));
        // A null or blank namespace only changes the label to "default". The command buttons below
        // omit the -n flag in that case instead.
        Label nsLabel = new Label("ns: " + (namespace != null && !namespace.isBlank() ? namespace : "default"));
        nsLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        nsTag.getChildren().addAll(folderIco, nsLabel);

        HBox ctxTag = new HBox(4);
        ctxTag.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        ctxTag.setStyle("-fx-background-color: rgba(148, 163, 184, 0.10); -fx-background-radius: 4; -fx-padding: 2 6;");
        FontIcon srvIco = FontIcon.of(Feather.SERVER, 10);
        srvIco.setIconColor(Color.web("#94a3b8"));
        // The supplier is called up to three times here. Any null or blank context is displayed as
        // "cluster".
        String curCtx = (getContext != null && getContext.get() != null && !getContext.get().isBlank()) ? getContext.get() : "cluster";
        Label ctxLabel = new Label(curCtx);
        ctxLabel.setStyle("-fx-font-size: 10.5px; -fx-text-fill: -color-muted; -fx-font-weight: 700;");
        ctxTag.getChildren().addAll(srvIco, ctxLabel);

        metaRow.getChildren().addAll(nsTag, ctxTag);
        heroCard.getChildren().addAll(heroTop, nameRow, metaRow);

        // ── Container Readiness bar for Pods ──
        if ("Pod".equalsIgnoreCase(kind) && podRowMap.containsKey(name)) {
            PodRow pod = podRowMap.get(name);
            String ready = pod.readyProperty().get();
            String st = pod.statusProperty().get();
            VBox readyBox = new VBox(4);
            readyBox.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 6 8;");
            HBox readyHeader = new HBox(6);
            readyHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            Label readyLbl = new Label("CONTAINER READINESS (" + ready + ")");
            readyLbl.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted;");
            Region sp = new Region();
            HBox.setHgrow(sp, Priority.ALWAYS);
            String restarts = pod.restartsProperty().get();
            // The restart badge is added only when the restart count is non-null, non-blank and
            // not exactly "0". A pod with "2" restarts shows "Restarts: 2".
            if (restarts != null && !restarts.equals("0") && !restarts.isBlank()) {
                Label rBadge = new Label("Restarts: " + restarts);
                rBadge.setStyle("-fx-font-size: 8.5px; -fx-font-weight: 800; -fx-text-fill: #f59e0b; -fx-background-color: rgba(245, 158, 11, 0.15); -fx-padding: 1 5; -fx-background-radius: 4;");
                readyHeader.getChildren().addAll(readyLbl, sp, rBadge);
            } else {
                // Without restarts the header still gets the spacer, so the label keeps the same
                // left-aligned layout either way.
                readyHeader.getChildren().addAll(readyLbl, sp);
            }
            javafx.scene.Node rBar = createContainerReadinessBar(ready, st);
            readyBox.getChildren().addAll(readyHeader, rBar);
            heroCard.getChildren().add(readyBox);
        } else if ("Endpoint".equalsIgnoreCase(kind) && epRowMap.containsKey(name)) {
            EndpointRow ep = epRowMap.get(name);
            String r = ep.readyProperty().get();
            String epTgt = ep.endpointsProperty().get();
            boolean noEndpoints = "0".equals(r) || "<none>".equals(epTgt) || epTgt == null || epTgt.isBlank();
            HBox epStatusBox = new HBox(6);
            epStatusBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            epStatusBox.setStyle(noEndpoints
                    ? "-fx-background-color: rgba(239, 68, 68, 0.12); -fx-border-color: rgba(239, 68, 68, 0.3); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;"
                    : "-fx-background-color: rgba(16, 185, 129, 0.10); -fx-border-color: rgba(16, 185, 129, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;");
            FontIcon epIco = FontIcon.of(noEndpoints ? Feather.ALERT_TRIANGLE : Feather.CHECK_CIRCLE, 11);
            epIco.setIconColor(Color.web(noEndpoints ? "#ef4444" : "#10b981"));
            Label epLbl = new Label(noEndpoints ? "Warning: 0 backend pods ready to receive traffic" : r + " backend endpoint target(s) healthy & ready");
            epLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + (noEndpoints ? "#ef4444" : "#10b981") + ";");
            epStatusBox.getChildren().addAll(epIco, epLbl);
            heroCard.getChildren().add(epStatusBox);
        } else if ("Ingress".equalsIgnoreCase(kind) && ingRowMap.containsKey(name)) {
            IngressRow ing = ingRowMap.get(name);
            String tls = ing.tlsProperty().get();
            // A null, blank or "none" (ignoring case) TLS value means plain HTTP. Anything else is
            // shown in the encrypted label verbatim.
            boolean hasTls = tls != null && !tls.isBlank() && !tls.equalsIgnoreCase("none");
            HBox tlsBox = new HBox(6);
            tlsBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            tlsBox.setStyle(hasTls
                    ? "-fx-background-color: rgba(16, 185, 129, 0.10); -fx-border-color: rgba(16, 185, 129, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;"
                    : "-fx-background-color: rgba(148, 163, 184, 0.10); -fx-border-color: rgba(148, 163, 184, 0.25); -fx-border-radius: 6; -fx-background-radius: 6; -fx-padding: 4 8;");
            FontIcon lockIco = FontIcon.of(hasTls ? Feather.LOCK : Feather.UNLOCK, 11);
            lockIco.setIconColor(Color.web(hasTls ? "#10b981" : "#94a3b8"));
            Label tlsLbl = new Label(hasTls ? "TLS Certificate Encrypted (" + tls + ")" : "HTTP Unencrypted Edge Route");
            tlsLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: " + (hasTls ? "#10b981" : "-color-muted") + ";");
            tlsBox.getChildren().addAll(lockIco, tlsLbl);
            heroCard.getChildren().add(tlsBox);
        }

        // 3. Superpowers Toolbar card
        VBox superpowersCard = new VBox(8);
        superpowersCard.setStyle("-fx-background-color: rgba(56, 189, 248, 0.06); -fx-background-radius: 10; -fx-border-color: rgba(56, 189, 248, 0.25); -fx-border-radius: 10; -fx-border-width: 1; -fx-padding: 10 12;");
        HBox spHeader = new HBox(6);
        spHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        FontIcon spIco = FontIcon.of(Feather.ZAP, 12);
        spIco.setIconColor(Color.web("#38bdf8"));
        spIco.setMouseTransparent(true);
        Label spTitle = new Label("TOPOLOGY SUPERPOWERS");
        spTitle.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: #38bdf8; -fx-letter-spacing: 0.5px;");
        spHeader.getChildren().addAll(spIco, spTitle);

        HBox spButtons = new HBox(8);
        spButtons.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // Decided once at render time and used for the button text, style, tooltip and icon. It is
        // true only when isolation is active and is centred on this very name.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        Button isolateBtn = new Button(isThisFocused ? "Exit Focus Mode" : "Focus Subgraph");
        isolateBtn.getStyleClass().add("topology-action-btn");
        isolateBtn.setStyle(isThisFocused
                ? "-fx-background-color: rgba(239, 68, 68, 0.16); -fx-text-fill: #ef4444; -fx-border-color: rgba(239, 68, 68, 0.40);"
                : "-fx-background-color: rgba(2, 132, 199, 0.14); -fx-text-fill: #0284c7; -fx-border-color: rgba(2, 132, 199, 0.35);");
        isolateBtn.setCursor(javafx.scene.Cursor.HAND);
        isolateBtn.setFocusTraversable(false);
        isolateBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create(isThisFocused ? "Exit Focus Mode and restore full graph view (Esc)" : "Isolate and highlight complete upstream and downstream routing path", isolateBtn));
        FontIcon isolateIco = FontIcon.of(isThisFocused ? Feather.EYE_OFF : Feather.EYE, 12);
        isolateIco.setIconColor(Color.web(isThisFocused ? "#ef4444" : "#0284c7"));
        isolateIco.setMouseTransparent(true);
        isolateBtn.setGraphic(isolateIco);
        // The state is rechecked when clicked: clicking the same focused resource clears
        // isolation, and in any other state it isolates this resource's subgraph.
        isolateBtn.setOnAction(e -> {
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        Button simBtn = new Button("Simulate Request");
        simBtn.getStyleClass().add("topology-action-btn");
        simBtn.setStyle("-fx-background-color: rgba(16, 185, 129, 0.14); -fx-text-fill: #059669; -fx-border-color: rgba(16, 185, 129, 0.35);");
        simBtn.setCursor(javafx.scene.Cursor.HAND);
        simBtn.setFocusTraversable(false);
        simBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Inject simulated packet flow across network hops", simBtn));
        FontIcon simIco = FontIcon.of(Feather.PLAY, 12);
        simIco.setIconColor(Color.web("#059669"));
        simIco.setMouseTransparent(true);
        simBtn.setGraphic(simIco);
        // Delegates to the request simulation with this render's kind and name.
        simBtn.setOnAction(e -> simulateHttpRequest(kind, name));

        spButtons.getChildren().addAll(isolateBtn, simBtn);
        superpowersCard.getChildren().addAll(spHeader, spButtons);

        // 4. Actions Toolbar row
        VBox opsSection = new VBox(6);
        Label opsHeader = new Label("CLUSTER OPERATIONS");
        opsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");

        javafx.scene.layout.FlowPane actionsRow = new javafx.scene.layout.FlowPane(6, 6);
        actionsRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The navigation button comes from the caller and keeps the caller's action. This method
        // only restyles it and replaces its tooltip and graphic, filling it with the resource
        // accent colour.
        navBtn.getStyleClass().add("topology-action-btn");
        navBtn.setStyle("-fx-background-color: " + color + "; -fx-text-fill: white; -fx-border-color: transparent;");
        navBtn.setCursor(javafx.scene.Cursor.HAND);
        navBtn.setFocusTraversable(false);
        navBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Navigate to " + kind + " table view", navBtn));
        FontIcon navIcon = FontIcon.of(Feather.EXTERNAL_LINK, 11);
        navIcon.setIconColor(Color.WHITE);
        navIcon.setMouseTransparent(true);
        navBtn.setGraphic(navIcon);

        Button yamlBtn = new Button("Live YAML");
        yamlBtn.getStyleClass().add("topology-action-btn");
        yamlBtn.setCursor(javafx.scene.Cursor.HAND);
        yamlBtn.setFocusTraversable(false);
        yamlBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Inspect and live-edit " + kind + " YAML", yamlBtn));
        FontIcon yamlIco = FontIcon.of(Feather.FILE_TEXT, 11);
        yamlIco.setMouseTransparent(true);
        yamlBtn.setGraphic(yamlIco);
        // The Live YAML dialog receives kind, name and namespace unchanged, including a null or
        // blank namespace.
        yamlBtn.setOnAction(e -> openYamlDialog(kind, name, namespace));

        Button describeBtn = new Button("Describe");
        describeBtn.getStyleClass().add("topology-action-btn");
        describeBtn.setCursor(javafx.scene.Cursor.HAND);
        describeBtn.setFocusTraversable(false);
        describeBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Run live kubectl describe " + kind.toLowerCase(), describeBtn));
        FontIcon descIcon = FontIcon.of(Feather.INFO, 11);
        descIcon.setMouseTransparent(true);
        describeBtn.setGraphic(descIcon);
        describeBtn.setOnAction(e -> {
            // The namespace flag carries its own trailing space and is empty for a null or blank
            // namespace, so kubectl falls back to its current namespace. For example, pod "web-1"
            // in "shop" runs "kubectl describe pod web-1 -n shop ".
            String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
            TerminalDialog.open("Describe " + kind + " - " + name, "kubectl describe " + kind.toLowerCase() + " " + name + " " + nsFlag);
        });

        Button eventsBtn = new Button("Events");
        eventsBtn.getStyleClass().add("topology-action-btn");
        eventsBtn.setCursor(javafx.scene.Cursor.HAND);
        eventsBtn.setFocusTraversable(false);
        eventsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Stream live events for " + name, eventsBtn));
        FontIcon evIcon = FontIcon.of(Feather.ACTIVITY, 11);
        evIcon.setMouseTransparent(true);
        eventsBtn.setGraphic(evIcon);
        eventsBtn.setOnAction(e -> {
            String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
            // Events are filtered by involvedObject.name only, so objects of other kinds with the
            // same name also match. They are sorted oldest first by creation timestamp.
            TerminalDialog.open("Events - " + name, "kubectl get events --field-selector involvedObject.name=" + name + " " + nsFlag + "--sort-by=.metadata.creationTimestamp");
        });

        actionsRow.getChildren().addAll(navBtn, yamlBtn, describeBtn, eventsBtn);

        // Port forwarding is offered only for Service and Pod. The dialog gets an empty context
        // only when the supplier itself is null; otherwise it gets whatever the supplier returns.
        if (kind.equalsIgnoreCase("Service") || kind.equalsIgnoreCase("Pod")) {
            Button portFwdBtn = new Button("Port Forward");
            portFwdBtn.getStyleClass().add("topology-action-btn");
            portFwdBtn.setCursor(javafx.scene.Cursor.HAND);
            portFwdBtn.setFocusTraversable(false);
            portFwdBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Forward traffic to local port", portFwdBtn));
            FontIcon pfIcon = FontIcon.of(Feather.RADIO, 11);
            pfIcon.setMouseTransparent(true);
            portFwdBtn.setGraphic(pfIcon);
            portFwdBtn.setOnAction(e -> com.jalvezo.studio.view.component.dialog.PortForwardStartDialog.open(
                    kubectl, getContext != null ? getContext.get() : "", namespace));
            actionsRow.getChildren().add(portFwdBtn);
        }

        // Logs and exec are Pod-only and use the same namespace-flag rule as Describe and Events.
        if (kind.equalsIgnoreCase("Pod")) {
            Button logsBtn = new Button("Logs");
            logsBtn.getStyleClass().add("topology-action-btn");
            logsBtn.setCursor(javafx.scene.Cursor.HAND);
            logsBtn.setFocusTraversable(false);
            logsBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Stream live pod container logs", logsBtn));
            FontIcon logsIco = FontIcon.of(Feather.ALIGN_LEFT, 11);
            logsIco.setMouseTransparent(true);
            logsBtn.setGraphic(logsIco);
            logsBtn.setOnAction(e -> {
                String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
                // Follows the log stream after printing the last 200 lines, in a terminal dialog
                // titled with the pod name.
                TerminalDialog.open("Pod Logs - " + name, "kubectl logs -f " + name + " " + nsFlag + "--tail=200");
            });
            actionsRow.getChildren().add(logsBtn);

            Button execBtn = new Button("Exec Shell");
            execBtn.getStyleClass().add("topology-action-btn");
            execBtn.setCursor(javafx.scene.Cursor.HAND);
            execBtn.setFocusTraversable(false);
            execBtn.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Connect interactive pod shell", execBtn));
            FontIcon execIcon = FontIcon.of(Feather.TERMINAL, 11);
            execIcon.setMouseTransparent(true);
            execBtn.setGraphic(execIcon);
            execBtn.setOnAction(e -> {
                String nsFlag = namespace != null && !namespace.isBlank() ? "-n " + namespace + " " : "";
                // Opens an interactive sh session. The "--" separates kubectl flags from the
                // command run inside the container.
                TerminalDialog.open("Pod Shell - " + name, "kubectl exec -it " + name + " " + nsFlag + "-- sh");
            });
            actionsRow.getChildren().add(execBtn);
        }

        opsSection.getChildren().addAll(opsHeader, actionsRow);

        // 5. Interactive Connections section
        VBox connectionsSection = new VBox(6);
        // The connections section stays empty when the caller passes null or no chips. The
        // assembly step later checks for emptiness and leaves the section and its separator out.
        if (connectionChips != null && !connectionChips.isEmpty()) {
            Label connHeader = new Label("CONNECTED TOPOLOGY MESH (" + connectionChips.size() + ")");
            connHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
            VBox chipsContainer = new VBox(6);
            chipsContainer.getChildren().addAll(connectionChips);
            connectionsSection.getChildren().addAll(connHeader, chipsContainer);
        }

        // 6. Metadata Configurations Specs
        Label propsHeader = new Label("SPECIFICATIONS & METADATA");
        propsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px; -fx-padding: 4 0 2 0;");
        VBox propsContainer = new VBox(6);
        propsContainer.setPadding(new Insets(2, 0, 4, 0));
        // Unlike connectionChips, propRows must not be null, because addAll would throw. An empty
        // list still shows the header.
        propsContainer.getChildren().addAll(propRows);

        // Assemble master inspector container
        inspectorContent.getChildren().addAll(heroCard, superpowersCard, opsSection, new Separator());
        if (!connectionsSection.getChildren().isEmpty()) {
            inspectorContent.getChildren().addAll(connectionsSection, new Separator());
        }

        // 7. Mounted Volumes & ConfigMaps (Pod Only)
        javafx.scene.layout.VBox volumesSection = new javafx.scene.layout.VBox(6);
        volumesSection.setStyle("-fx-padding: 2 0 6 0;");
        // Volumes are built only for Pods. The loader is given the empty container to fill, and
        // the whole section is attached only in the Pod case below.
        if (kind.equalsIgnoreCase("Pod")) {
            HBox volHeaderBox = new HBox(6);
            volHeaderBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            FontIcon volHeaderIcon = FontIcon.of(Feather.DATABASE, 11);
            volHeaderIcon.setIconColor(Color.web("#a855f7"));
            Label volHeader = new Label("MOUNTED VOLUMES & CONFIGS");
            volHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
            volHeaderBox.getChildren().addAll(volHeaderIcon, volHeader);

            javafx.scene.layout.VBox volContainer = new javafx.scene.layout.VBox(4);
            volumesSection.getChildren().addAll(volHeaderBox, volContainer);
            // The container is already inside volumesSection before loading starts, so rows the
            // loader adds appear in place once the section is attached.
            loadPodVolumesAndConfigs(name, namespace, volContainer);
        }

        // 8. Live Recent Events Timeline
        javafx.scene.layout.VBox eventsSection = new javafx.scene.layout.VBox(6);
        eventsSection.setStyle("-fx-padding: 4 0 8 0;");
        HBox evHeaderBox = new HBox(6);
        evHeaderBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        FontIcon evHeaderIcon = FontIcon.of(Feather.ACTIVITY, 11);
        evHeaderIcon.setIconColor(Color.web("#38bdf8"));
        Label eventsHeader = new Label("RECENT K8S EVENTS");
        eventsHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
        evHeaderBox.getChildren().addAll(evHeaderIcon, eventsHeader);

        javafx.scene.layout.VBox eventsTimeline = new javafx.scene.layout.VBox(5);
        eventsSection.getChildren().addAll(evHeaderBox, eventsTimeline);
        // The events timeline is built and loaded for every kind. Like volumes, it is filled
        // through the container passed in rather than a return value.
        loadRecentEventsTimeline(name, namespace, eventsTimeline);

        // Specifications come after connections, even though they were built earlier, so the
        // connection mesh sits above the metadata rows.
        inspectorContent.getChildren().addAll(propsHeader, propsContainer);
        if (kind.equalsIgnoreCase("Pod")) {
            // Pods get a separator and the volumes section between the specifications and the
            // events. Other kinds go straight from specifications to events.
            inspectorContent.getChildren().addAll(new Separator(), volumesSection);
        }
        // The events section is always last, preceded by its own separator.
        inspectorContent.getChildren().addAll(new Separator(), eventsSection);
    }

    /*
     * Builds a JavaFX topology view of a cluster's ingresses, services, endpoints and pods, drawn
     * either as a column pipeline or as a canvas graph with animated curved edges between cards.
     * Cached resource lists feed a client-side search; its matches are stepped through and focused by
     * scrolling whichever ScrollPane belongs to the current mode. Clicking a card or a connection chip
     * fills an inspector with property tiles and chips for related upstream and downstream resources,
     * and each chip re-enters the inspect methods. Live YAML is fetched through the KubectlFacade
     * client, and edits are applied with the context captured when the dialog opened. Asynchronous
     * kubectl results are handed back to the FX thread with Platform.runLater before any UI is
     * touched.
     */

    // Navigation helper: Open Editable YAML Dialog fetching real content
    private void openYamlDialog(String kind, String name, String namespace) {
        // The context is read once here and captured by the save callback below, so a save applies
        // to the context that was active when the dialog opened.
        String ctx = getContext != null ? getContext.get() : "";
        // A null or blank namespace falls back to "default", so the get is never run without -n.
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";

        // Runs "get <kind in lower case> <name> -n <ns> -o yaml"; for example, kind "Service" and
        // name "web" give "get service web -n default -o yaml".
        kubectl.client.exec(ctx, "get", kind.toLowerCase(), name, "-n", ns, "-o", "yaml")
                .thenAccept(res -> Platform.runLater(() -> {
                    // A null result or empty stdout still opens the editor, with a comment line in
                    // place of YAML rather than an empty buffer.
                    String yaml = (res != null && res.stdout() != null && !res.stdout().isBlank())
                            ? res.stdout()
                            : "# No live YAML returned for " + name;
                    YamlEditorDialog.open(kind + ": " + name, name + ".yaml",
                            updated -> {
                                // Saving does nothing when the facade has no apply handler; the
                                // dialog still closes or behaves as YamlEditorDialog defines.
                                if (kubectl.apply != null) {
                                    kubectl.apply.apply(ctx, updated);
                                }
                            }, yaml);
                }))
                .exceptionally(ex -> {
                    // On failure the dialog opens with a null save callback and shows the error
                    // message as a YAML comment.
                    Platform.runLater(() -> YamlEditorDialog.open(kind + ": " + name, name + ".yaml",
                            null,
                            "# Failed to retrieve live YAML: " + ex.getMessage()));
                    // Returning null completes the chained future normally, so the failure is not
                    // raised again.
                    return null;
                });
    }

    /**
     * Builds the ingress inspector: each matching service gets one chip, followed at once by chips
     * for that service's pods, so pods appear grouped under their service.
     */
    private void inspectIngress(IngressRow row) {
        selectCanvasCard("Ingress", row.nameProperty().get());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Ingress");
        navBtn.setOnAction(e -> onNavigate.accept("Ingress"));

        List<Node> connChips = new ArrayList<>();
        List<ServiceRow> svcs = findServicesForIngress(row.nameProperty().get());
        for (ServiceRow s : svcs) {
            // Upstream: Service
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));

            // Downstream: Pods under this Service
            List<PodRow> pods = findPodsForService(s.name());
            for (PodRow pod : pods) {
                String podStatus = pod.statusProperty().get();
                // Only a "Running" pod (any case) is green; Pending, Failed, Completed and the
                // rest all show red.
                String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
                connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                    inspectPod(pod);
                    selectAndFocusNode("Pod", pod.name());
                }));
            }
        }

        // List.of returns an immutable list; createPropCard turns blank values into an em dash, so
        // every tile has visible text.
        List<HBox> props = List.of(
                createPropCard("Hosts", row.hostsProperty().get()),
                createPropCard("Address", row.addressProperty().get()),
                createPropCard("Class", row.ingressClassProperty().get()),
                createPropCard("TLS", row.tlsProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        // The same sky-blue value is used for the accent and the "ACTIVE" badge, so ingress badges
        // never reflect health.
        renderActiveInspector(row.nameProperty().get(), "Ingress", row.namespaceProperty().get(), "#0284c7", Feather.LOG_IN, "ACTIVE", "#0284c7", connChips, props, navBtn);
    }

    /**
     * Service inspector: upstream ingress chips come first, then endpoint chips, then pod chips,
     * all found by service name.
     */
    private void inspectService(ServiceRow row) {
        selectCanvasCard("Service", row.name());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Service");
        navBtn.setOnAction(e -> onNavigate.accept("Services"));

        List<Node> connChips = new ArrayList<>();
        // Upstream: active ingresses routing traffic to this Service
        List<IngressRow> ings = findIngressesForService(row.name());
        for (IngressRow i : ings) {
            connChips.add(createConnectionChip(i.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                inspectIngress(i);
                selectAndFocusNode("Ingress", i.nameProperty().get());
            }));
        }

        // Downstream: child Endpoints & Pods
        List<EndpointRow> eps = findEndpointsForService(row.name());
        for (EndpointRow ep : eps) {
            String r = ep.readyProperty().get();
            // Only a ready count of exactly "0" turns red; values like "1" or "2/3" count as
            // healthy.
            String sc = "0".equals(r) ? "#ef4444" : "#10b981";
            connChips.add(createConnectionChip(ep.nameProperty().get(), "Endpoint", Feather.GIT_BRANCH, "#06b6d4", r + " Ready", sc, () -> {
                inspectEndpoint(ep);
                selectAndFocusNode("Endpoint", ep.nameProperty().get());
            }));
        }
        List<PodRow> pods = findPodsForService(row.name());
        for (PodRow pod : pods) {
            String podStatus = pod.statusProperty().get();
            String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
            connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                inspectPod(pod);
                selectAndFocusNode("Pod", pod.name());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Type", row.type()),
                createPropCard("Cluster IP", row.clusterIpProperty().get()),
                createPropCard("Ports", row.portsProperty().get()),
                createPropCard("External IP", row.externalIpProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        renderActiveInspector(row.name(), "Service", row.namespace(), "#3b82f6", Feather.SHARE_2, "ROUTING", "#3b82f6", connChips, props, navBtn);
    }

    /**
     * Endpoint inspector: for each owning service it adds that service's ingresses and then the
     * service itself, so the chips read ingress, service, ingress, service and so on, before the
     * pod chips.
     */
    private void inspectEndpoint(EndpointRow row) {
        selectCanvasCard("Endpoint", row.nameProperty().get());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Endpoints");
        navBtn.setOnAction(e -> onNavigate.accept("Endpoints"));

        List<Node> connChips = new ArrayList<>();
        // Upstream: Services -> Ingresses
        List<ServiceRow> svcs = findServicesForEndpoint(row.nameProperty().get());
        for (ServiceRow s : svcs) {
            List<IngressRow> ings = findIngressesForService(s.name());
            for (IngressRow ing : ings) {
                connChips.add(createConnectionChip(ing.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                    inspectIngress(ing);
                    selectAndFocusNode("Ingress", ing.nameProperty().get());
                }));
            }
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));
        }

        // Downstream: Pods
        List<PodRow> pods = findPodsForEndpoint(row.nameProperty().get());
        for (PodRow pod : pods) {
            String podStatus = pod.statusProperty().get();
            String podColor = "Running".equalsIgnoreCase(podStatus) ? "#10b981" : "#ef4444";
            connChips.add(createConnectionChip(pod.name(), "Pod", Feather.BOX, "#10b981", podStatus, podColor, () -> {
                inspectPod(pod);
                selectAndFocusNode("Pod", pod.name());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Endpoints", row.endpointsProperty().get()),
                createPropCard("Ready", row.readyProperty().get()),
                createPropCard("Not Ready", row.notReadyProperty().get()),
                createPropCard("Ports", row.portsProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        // The badge text is the raw ready value plus " READY" (e.g. "2 READY"), but its colour is
        // fixed green whatever the count.
        renderActiveInspector(row.nameProperty().get(), "Endpoint", row.namespaceProperty().get(), "#06b6d4", Feather.GIT_BRANCH, row.readyProperty().get() + " READY", "#10b981", connChips, props, navBtn);
    }

    /**
     * Pod inspector: status picks one colour for the accent and the badge, and upstream chips
     * follow the same ingress-then-service grouping as the endpoint inspector.
     */
    private void inspectPod(PodRow row) {
        selectCanvasCard("Pod", row.name());
        javafx.scene.control.Button navBtn = new javafx.scene.control.Button("View Pods");
        navBtn.setOnAction(e -> onNavigate.accept("Pods"));

        String status = row.statusProperty().get();
        // Three-way mapping: Running gives green, Completed gives blue, and any other status gives
        // red.
        String color = status.equalsIgnoreCase("Running") ? "#10b981" : (status.equalsIgnoreCase("Completed") ? "#3b82f6" : "#ef4444");

        List<Node> connChips = new ArrayList<>();
        // Upstream: Services -> Ingresses
        List<ServiceRow> svcs = findServicesForPod(row.name());
        for (ServiceRow s : svcs) {
            List<IngressRow> ings = findIngressesForService(s.name());
            for (IngressRow ing : ings) {
                connChips.add(createConnectionChip(ing.nameProperty().get(), "Ingress", Feather.LOG_IN, "#0284c7", "Ingress Edge", "#0284c7", () -> {
                    inspectIngress(ing);
                    selectAndFocusNode("Ingress", ing.nameProperty().get());
                }));
            }
            connChips.add(createConnectionChip(s.name(), "Service", Feather.SHARE_2, "#3b82f6", s.type(), "#3b82f6", () -> {
                inspectService(s);
                selectAndFocusNode("Service", s.name());
            }));
        }

        List<EndpointRow> eps = findEndpointsForPod(row.name());
        for (EndpointRow ep : eps) {
            String r = ep.readyProperty().get();
            String sc = "0".equals(r) ? "#ef4444" : "#10b981";
            connChips.add(createConnectionChip(ep.nameProperty().get(), "Endpoint", Feather.GIT_BRANCH, "#06b6d4", r + " Ready", sc, () -> {
                inspectEndpoint(ep);
                selectAndFocusNode("Endpoint", ep.nameProperty().get());
            }));
        }

        List<HBox> props = List.of(
                createPropCard("Status", status),
                createPropCard("Ready", row.readyProperty().get()),
                createPropCard("Restarts", row.restartsProperty().get()),
                createPropCard("Owner", row.ownerProperty().get()),
                createPropCard("Age", row.ageProperty().get())
        );
        renderActiveInspector(row.name(), "Pod", row.namespace(), color, Feather.BOX, status.toUpperCase(), color, connChips, props, navBtn);
    }

    /**
     * Builds one label/value tile; the label is upper-cased and given a fixed minimum width so
     * values line up across tiles.
     */
    private HBox createPropCard(String label, String val) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("topology-spec-tile");

        Label lbl = new Label(label.toUpperCase());
        lbl.setMinWidth(75);
        lbl.setStyle("-fx-font-weight: 800; -fx-font-size: 9.5px; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.4px;");

        // Null or blank values display as an em dash, but only the real value is ever copied.
        String displayVal = (val != null && !val.isBlank()) ? val : "—";
        Label value = new Label(displayVal);
        value.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
        value.setWrapText(true);
        HBox.setHgrow(value, Priority.ALWAYS);

        row.getChildren().addAll(lbl, value);

        // Copy Button
        if (val != null && !val.isBlank() && !val.equals("-") && !val.equals("—")) {
            javafx.scene.control.Button copyBtn = new javafx.scene.control.Button();
            copyBtn.setStyle("-fx-background-color: transparent; -fx-padding: 2; -fx-cursor: hand;");
            copyBtn.setCursor(Cursor.HAND);
            FontIcon copyIco = FontIcon.of(Feather.COPY, 10);
            copyIco.setIconColor(Color.web("#94a3b8"));
            copyBtn.setGraphic(copyIco);
            copyBtn.setTooltip(TooltipSupport.create("Copy " + label, copyBtn));

            // On click the value goes to the system clipboard and the icon turns into a green
            // check for 1.2 s, then returns to the grey copy icon.
            copyBtn.setOnAction(e -> {
                javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
                cc.putString(val);
                javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);

                copyIco.setIconCode(Feather.CHECK);
                copyIco.setIconColor(Color.web("#10b981"));
                javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(Duration.millis(1200));
                pt.setOnFinished(ev -> {
                    copyIco.setIconCode(Feather.COPY);
                    copyIco.setIconColor(Color.web("#94a3b8"));
                });
                pt.play();
            });
            row.getChildren().add(copyBtn);
        }
        return row;
    }

    /**
     * Any running timeline is stopped before the new one starts, so repeated calls never leave two
     * timelines moving the same curves.
     */
    private void startTrafficAnimation() {
        if (trafficPulseTimeline != null) {
            trafficPulseTimeline.stop();
        }
        // Ticks every 75 ms (about 13 per second), moving dashes about 29 px/s on healthy edges
        // and 60 px/s on edges with issues.
        trafficPulseTimeline = new Timeline(new KeyFrame(Duration.millis(75), e -> {
            if (currentMode == ViewMode.CANVAS && !activeEdges.isEmpty()) {
                for (TopologyEdge edge : activeEdges) {
                    double cur = edge.curve.getStrokeDashOffset();
                    double speed = edge.hasIssue ? 4.5 : 2.2;
                    // Java's % keeps the sign of the dividend, so the offset stays in (-32, 0];
                    // for example, -30.8 minus 2.2 is -33.0, which becomes -1.0.
                    edge.curve.setStrokeDashOffset((cur - speed) % 32.0);
                }
            }
        }));
        trafficPulseTimeline.setCycleCount(Timeline.INDEFINITE);
        trafficPulseTimeline.play();
    }

    /**
     * Setting the field to null lets startTrafficAnimation and this method both treat "no
     * timeline" as already stopped.
     */
    private void stopTrafficAnimation() {
        if (trafficPulseTimeline != null) {
            trafficPulseTimeline.stop();
            trafficPulseTimeline = null;
        }
    }

    /**
     * Keeps only the first comma-separated port and shows a mapping with an arrow;
     * "80:30080/TCP,443/TCP" becomes "80➔30080/TCP". Null or blank input gives an empty label.
     */
    private String parsePortLabel(String ports) {
        if (ports == null || ports.isBlank()) {
            return "";
        }
        String[] segments = ports.split(",");
        String first = segments[0].trim();
        if (first.contains(":")) {
            return first.replace(":", "➔");
        }
        return first;
    }

    /**
     * Draws one dot per container from a "ready/total" string; the box is mouse-transparent so
     * clicks reach the card beneath.
     */
    private HBox createContainerDots(String readyStr, String status) {
        HBox box = new HBox(3);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setMouseTransparent(true);

        // Defaults give 0/1 (one non-ready dot) when the string has no slash and the status is not
        // Running, or when parsing fails.
        int ready = 0;
        int total = 1;
        if (readyStr != null && readyStr.contains("/")) {
            try {
                String[] parts = readyStr.trim().split("/");
                ready = Integer.parseInt(parts[0].trim());
                total = Integer.parseInt(parts[1].trim());
            } catch (Exception ignored) {}
        } else if ("Running".equalsIgnoreCase(status)) {
            ready = 1;
            total = 1;
        }

        for (int i = 0; i < total; i++) {
            boolean isReady = i < ready;
            Circle dot = new Circle(3.0);
            // For "2/3" on a Running pod the colours are green, green, amber; the same string on a
            // non-running pod ends with a red dot.
            String dotCol = isReady ? "#10b981" : (status.equalsIgnoreCase("Running") ? "#f59e0b" : "#ef4444");
            dot.setFill(Color.web(dotCol));
            dot.setStroke(Color.web(dotCol, 0.4));
            dot.setStrokeWidth(1.0);
            box.getChildren().add(dot);
        }

        javafx.scene.control.Label cntLabel = new javafx.scene.control.Label(ready + "/" + total + " ready");
        cntLabel.setStyle("-fx-font-size: 9.5px; -fx-text-fill: -color-muted; -fx-padding: 0 0 0 3;");
        box.getChildren().add(cntLabel);

        TooltipSupport.install(box, "Container Pod status: " + ready + " of " + total + " containers ready (" + status + ")");
        return box;
    }

    /**
     * Rebuilds the match list from scratch on every call, so the counter and the index never carry
     * over from an earlier query.
     */
    private void updateSearchMatches(String needle) {
        matchedItems.clear();
        currentMatchIndex = -1;

        // Hiding with both visible and managed set to false also frees the layout space these
        // controls took up.
        if (needle == null || needle.isBlank()) {
            searchMatchCount.setVisible(false);
            searchMatchCount.setManaged(false);
            searchPrevBtn.setVisible(false);
            searchPrevBtn.setManaged(false);
            searchNextBtn.setVisible(false);
            searchNextBtn.setManaged(false);
            return;
        }

        // Matching is a case-insensitive substring test on the name plus one extra field per kind:
        // hosts, ports, endpoint addresses or pod status. For example, "running" matches every
        // Running pod.
        String n = needle.toLowerCase();
        for (IngressRow i : currentIngresses) {
            // The || means a resource is added only once even when both its name and its second
            // field match.
            if (i.nameProperty().get().toLowerCase().contains(n) || i.hostsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Ingress", i.nameProperty().get()));
            }
        }
        for (ServiceRow s : currentServices) {
            if (s.name().toLowerCase().contains(n) || s.portsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Service", s.name()));
            }
        }
        for (EndpointRow e : currentEndpoints) {
            if (e.nameProperty().get().toLowerCase().contains(n) || e.endpointsProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Endpoint", e.nameProperty().get()));
            }
        }
        for (PodRow p : currentPods) {
            if (p.name().toLowerCase().contains(n) || p.statusProperty().get().toLowerCase().contains(n)) {
                matchedItems.add(new SearchMatch("Pod", p.name()));
            }
        }

        if (matchedItems.isEmpty()) {
            searchMatchCount.setText("0 found");
            searchMatchCount.setStyle("-fx-background-color: rgba(239, 68, 68, 0.15); -fx-text-fill: #ef4444; -fx-font-size: 10px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 6;");
            searchMatchCount.setVisible(true);
            searchMatchCount.setManaged(true);
            searchPrevBtn.setVisible(false);
            searchPrevBtn.setManaged(false);
            searchNextBtn.setVisible(false);
            searchNextBtn.setManaged(false);
        } else {
            // The first match is focused straight away, so typing jumps to a result without
            // pressing next.
            currentMatchIndex = 0;
            searchMatchCount.setText((currentMatchIndex + 1) + "/" + matchedItems.size());
            searchMatchCount.setStyle("-fx-background-color: rgba(59, 130, 246, 0.15); -fx-text-fill: #3b82f6; -fx-font-size: 10px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 6;");
            searchMatchCount.setVisible(true);
            searchMatchCount.setManaged(true);
            searchPrevBtn.setVisible(true);
            searchPrevBtn.setManaged(true);
            searchNextBtn.setVisible(true);
            searchNextBtn.setManaged(true);
            SearchMatch first = matchedItems.get(0);
            selectAndFocusNode(first.kind(), first.name());
        }
    }

    /**
     * Steps through matches with wrap-around; for example, with 3 matches at index 0, delta -1
     * goes to 2, and from 2, delta +1 goes to 0.
     */
    private void navigateSearchMatch(int delta) {
        if (matchedItems.isEmpty()) {
            return;
        }
        currentMatchIndex += delta;
        if (currentMatchIndex < 0) {
            currentMatchIndex = matchedItems.size() - 1;
        } else if (currentMatchIndex >= matchedItems.size()) {
            currentMatchIndex = 0;
        }
        searchMatchCount.setText((currentMatchIndex + 1) + "/" + matchedItems.size());
        SearchMatch m = matchedItems.get(currentMatchIndex);
        selectAndFocusNode(m.kind(), m.name());
    }

    /**
     * Opens the inspector and then scrolls to the card with this name; a null kind matches a card
     * of any kind, and the first match in child order wins.
     */
    private void selectAndFocusNode(String kind, String name) {
        if (name == null || name.isBlank()) {
            return;
        }

        // 1. Show the inspector for the matched node
        inspectByKindAndName(kind, name);

        if (currentMode == ViewMode.CANVAS) {
            // 2. Select matching node card in spatial flow column
            selectCanvasCard(kind, name);
            // 3. Scroll the viewport to center the matching node card
            for (Node n : canvasContainer.getChildren()) {
                // Cards are found through their user data (the resource name) plus the
                // "topologyKind" property, compared without regard to case.
                if (n instanceof VBox card && name.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        // Canvas cards are centred using their preferred size, and pipeline cards
                        // below use their rendered width and height.
                        centerOnContent(card.getLayoutX() + card.getPrefWidth() / 2.0, card.getLayoutY() + card.getPrefHeight() / 2.0);
                        break;
                    }
                }
            }
        } else {
            // Pipeline mode: select, center and focus the matching card
            for (VBox card : allPipelineCards) {
                if (name.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        selectedPipelineCard = card;
                        centerOnContent(card.getLayoutX() + card.getWidth() / 2.0, card.getLayoutY() + card.getHeight() / 2.0);
                        card.requestFocus();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passing a null kind makes the lookup match the first card with this name, whatever its kind.
     */
    private void selectAndFocusNode(String name) {
        selectAndFocusNode(null, name);
    }

    /**
     * Turns unscaled content coordinates into ScrollPane values so the point sits in the middle of
     * the viewport. Example: viewport 800, container 2000 at zoom 1.5 gives range 2200; x = 1000
     * gives (1500 - 400) / 2200 = 0.5.
     */
    private void centerOnContent(double contentX, double contentY) {
        javafx.scene.control.ScrollPane sp = currentMode == ViewMode.CANVAS ? canvasScrollPane : columnScrollPane;
        double vpW = sp.getViewportBounds().getWidth();
        double vpH = sp.getViewportBounds().getHeight();

        javafx.scene.layout.Pane container = currentMode == ViewMode.CANVAS ? canvasContainer : pipelineCanvasContainer;
        double totalW = container.getWidth() * zoomScale;
        double totalH = container.getHeight() * zoomScale;

        double hRange = totalW - vpW;
        double vRange = totalH - vpH;

        // When the scaled content fits within the viewport, the range is not positive and that
        // axis is left as it is, which also avoids dividing by zero.
        if (hRange > 0) {
            double targetH = (contentX * zoomScale - vpW / 2.0) / hRange;
            // The value is clamped to 0..1, so cards near the edges scroll only as far as the
            // content goes.
            sp.setHvalue(Math.max(0.0, Math.min(1.0, targetH)));
        }
        if (vRange > 0) {
            double targetV = (contentY * zoomScale - vpH / 2.0) / vRange;
            sp.setVvalue(Math.max(0.0, Math.min(1.0, targetV)));
        }
    }

    /*
     * Hosts a topology view of the loaded Ingress, Service, Endpoint and Pod rows, drawn either on a
     * free canvas pane or a pipeline pane, and handles what the user does with a single card. Card
     * clicks and context menus resolve a card back to its row through the current resource lists. They
     * can toggle focus isolation, which is shared state read by every card's focus button, or run
     * kubectl actions against the context and namespace read from the suppliers at click time.
     * Snapshot export captures whichever pane matches the current mode. Results and failures are
     * reported through one reusable toast label.
     */

    /**
     * Kind is matched case-insensitively against the singular names only. A null kind, an
     * unrecognised kind such as "Endpoints", or a name missing from that kind's list all fall
     * through to the name-only search below.
     */
    private void inspectByKindAndName(String kind, String name) {
        if (kind != null) {
            if ("Ingress".equalsIgnoreCase(kind)) {
                for (IngressRow i : currentIngresses) {
                    // The first row with an equal name wins and returns at once, so the fallback
                    // at the end is skipped.
                    if (i.nameProperty().get().equals(name)) {
                        inspectIngress(i);
                        return;
                    }
                }
            } else if ("Service".equalsIgnoreCase(kind)) {
                for (ServiceRow s : currentServices) {
                    if (s.name().equals(name)) {
                        inspectService(s);
                        return;
                    }
                }
            } else if ("Endpoint".equalsIgnoreCase(kind)) {
                for (EndpointRow e : currentEndpoints) {
                    if (e.nameProperty().get().equals(name)) {
                        inspectEndpoint(e);
                        return;
                    }
                }
            } else if ("Pod".equalsIgnoreCase(kind)) {
                for (PodRow p : currentPods) {
                    if (p.name().equals(name)) {
                        inspectPod(p);
                        return;
                    }
                }
            }
        }
        // Reached only when no kind-specific match returned.
        inspectByName(name);
    }

    /**
     * Searches kinds in a fixed order (ingresses, services, endpoints, pods) and stops at the
     * first name match. A Service and an Endpoint both named "web" therefore always resolve to the
     * Service. With no match anywhere, nothing happens.
     */
    private void inspectByName(String name) {
        for (IngressRow i : currentIngresses) {
            if (i.nameProperty().get().equals(name)) {
                inspectIngress(i);
                return;
            }
        }
        for (ServiceRow s : currentServices) {
            if (s.name().equals(name)) {
                inspectService(s);
                return;
            }
        }
        for (EndpointRow e : currentEndpoints) {
            if (e.nameProperty().get().equals(name)) {
                inspectEndpoint(e);
                return;
            }
        }
        for (PodRow p : currentPods) {
            if (p.name().equals(name)) {
                inspectPod(p);
                return;
            }
        }
    }

    private void exportSnapshot(boolean saveToFile) {
        // Captures the pane for the active mode, so a snapshot taken in pipeline mode never
        // contains the canvas layout.
        Pane targetPane = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;
        try {
            SnapshotParameters params = new SnapshotParameters();
            boolean dark = AppDialogSupport.isDarkTheme(this);
            // The fill paints pixels the pane leaves transparent, matching the current theme so
            // the exported image keeps a solid background.
            params.setFill(dark ? Color.web("#0b0f1c") : Color.web("#f8fafc"));

            // Passing null lets JavaFX allocate an image sized to the pane's bounds.
            WritableImage image = targetPane.snapshot(params, null);

            // false copies the image to the system clipboard; true asks for a file and writes a
            // PNG.
            if (!saveToFile) {
                ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                Clipboard.getSystemClipboard().setContent(content);
                showToast("✦ Topology snapshot copied to clipboard!");
            } else {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Topology Snapshot");
                // getNamespace.get() is called up to three times here. For namespace "shop" the
                // name becomes "k8s-topology-shop-<epoch millis>.png".
                String ns = (getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank())
                        ? getNamespace.get()
                        : "all-namespaces";
                fileChooser.setInitialFileName("k8s-topology-" + ns + "-" + System.currentTimeMillis() + ".png");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Images (*.png)", "*.png"));

                // Without a scene the chooser opens with no owner window.
                Window window = getScene() != null ? getScene().getWindow() : null;
                File file = fileChooser.showSaveDialog(window);
                // A cancelled dialog returns null and the method ends without a toast.
                if (file != null) {
                    // The FX image is converted to a BufferedImage because ImageIO only writes AWT
                    // images.
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                    showToast("✦ Topology snapshot saved to " + file.getName());
                }
            }
        } catch (Exception ex) {
            showToast("⚠️ Failed to export snapshot: " + ex.getMessage());
        }
    }

    /**
     * Resets visibility, layout participation and opacity, because a previous fade leaves the
     * label hidden, unmanaged and at opacity 0. The text stays fully shown for 3.5 s, then fades
     * over 0.5 s, so it disappears 4 s after the call.
     */
    private void showToast(String message) {
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        toastLabel.setManaged(true);
        toastLabel.setOpacity(1.0);
        FadeTransition fade = new FadeTransition(Duration.millis(500),
                toastLabel);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setDelay(Duration.seconds(3.5));
        // Hiding and unmanaging at the end removes the label from layout, not just from sight.
        fade.setOnFinished(e -> {
            toastLabel.setVisible(false);
            toastLabel.setManaged(false);
        });
        fade.play();
    }

    /**
     * Red eye-off styling marks the card that is currently isolated; blue eye styling marks a card
     * that can be isolated. The mouse-exit styles in createCardFocusButton repeat these exact
     * strings, so both places must change together.
     */
    private void applyFocusButtonStyle(Button btn, boolean isFocused) {
        if (isFocused) {
            FontIcon exitIcon = FontIcon.of(Feather.EYE_OFF, 12);
            exitIcon.setIconColor(Color.web("#ef4444"));
            btn.setGraphic(exitIcon);
            btn.setStyle(
                    "-fx-background-color: rgba(239, 68, 68, 0.22); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.50); -fx-border-radius: 6;");
            btn.setTooltip(TooltipSupport.create("Exit Focus Mode (Double-click or click to restore full view)", btn));
        } else {
            FontIcon fIcon = FontIcon.of(Feather.EYE, 12);
            fIcon.setIconColor(Color.web("#0284c7"));
            btn.setGraphic(fIcon);
            btn.setStyle(
                    "-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.28); -fx-border-radius: 6;");
            btn.setTooltip(TooltipSupport.create("Focus Subgraph (Double-click card or click to isolate path)", btn));
        }
    }

    /**
     * Builds a card's focus toggle and registers it on the card under "cardFocusBtn" so later
     * restyling can find it. The name should match the card's userData for
     * updateAllCardFocusButtons to style it correctly.
     */
    private Button createCardFocusButton(VBox card, String kind, String name) {
        Button focusBtn = new Button();
        focusBtn.getStyleClass().add("topology-card-focus-btn");
        // The initial style reflects isolation state at creation time.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        applyFocusButtonStyle(focusBtn, isThisFocused);

        focusBtn.setOnAction(e -> {
            // Consuming stops the action event from bubbling to the card's own handlers.
            e.consume();
            // State is re-read at click time, so the same button clears isolation when its own
            // resource is isolated and otherwise isolates this resource, replacing any other
            // focus.
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        // Hover styles raise the alpha of the base style, for example 0.12 to 0.25 for the
        // background when unfocused, and pick red or blue from live isolation state.
        focusBtn.setOnMouseEntered(e -> {
            boolean focused = isIsolationActive && name.equals(isolatedResourceName);
            focusBtn.setStyle(focused
                    ? "-fx-background-color: rgba(239, 68, 68, 0.35); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.70); -fx-border-radius: 6;"
                    : "-fx-background-color: rgba(2, 132, 199, 0.25); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.55); -fx-border-radius: 6;");
        });
        focusBtn.setOnMouseExited(e -> {
            boolean focused = isIsolationActive && name.equals(isolatedResourceName);
            focusBtn.setStyle(focused
                    ? "-fx-background-color: rgba(239, 68, 68, 0.22); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.50); -fx-border-radius: 6;"
                    : "-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.28); -fx-border-radius: 6;");
        });

        card.getProperties().put("cardFocusBtn", focusBtn);
        return focusBtn;
    }

    /**
     * Restyles every card's focus button after isolation changes. Canvas cards are found as VBox
     * children of canvasContainer and pipeline cards come from allPipelineCards. Cards with no
     * userData or no registered button are skipped, and userData.toString() is taken as the
     * resource name.
     */
    private void updateAllCardFocusButtons() {
        for (Node n : canvasContainer.getChildren()) {
            if (n instanceof VBox card && card.getUserData() != null) {
                String cardName = card.getUserData().toString();
                Button btn = (Button) card.getProperties().get("cardFocusBtn");
                if (btn != null) {
                    boolean isThisFocused = isIsolationActive && cardName.equals(isolatedResourceName);
                    applyFocusButtonStyle(btn, isThisFocused);
                }
            }
        }
        for (VBox card : allPipelineCards) {
            if (card.getUserData() != null) {
                String cardName = card.getUserData().toString();
                Button btn = (Button) card.getProperties().get("cardFocusBtn");
                if (btn != null) {
                    boolean isThisFocused = isIsolationActive && cardName.equals(isolatedResourceName);
                    applyFocusButtonStyle(btn, isThisFocused);
                }
            }
        }
    }

    /**
     * Builds the card's right-click menu once, when it is installed. The common items come first
     * (copy name, focus, simulate request), then kind-specific actions. Kind is matched
     * case-insensitively, and an unrecognised kind gets only the common items.
     */
    private void installCardContextMenu(Node card, String kind, String name, String namespace, Object rowObj) {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("topology-context-menu");

        MenuItem copyNameItem = new MenuItem("Copy Name: " + name, FontIcon.of(Feather.COPY, 12));
        copyNameItem.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(name);
            Clipboard.getSystemClipboard().setContent(cc);
            showToast("Copied: " + name);
        });

        // The isolate item's label and icon are fixed at build time, while its action re-checks
        // live state, so the action stays correct even if the label is stale.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        MenuItem isolateItem = new MenuItem(
                isThisFocused ? "Exit Focus Mode (Esc / Double-click)" : "Focus Subgraph (Isolate Path)",
                FontIcon.of(isThisFocused ? Feather.EYE_OFF : Feather.EYE, 12));
        isolateItem.setOnAction(e -> {
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        MenuItem traceItem = new MenuItem("Simulate HTTP Request ➔", FontIcon.of(Feather.PLAY_CIRCLE, 12));
        traceItem.setOnAction(e -> simulateHttpRequest(kind, name));

        contextMenu.getItems().addAll(copyNameItem, isolateItem, traceItem, new SeparatorMenuItem());

        // The trailing space lets the flag be concatenated directly before later arguments. For
        // pod "api" in namespace "web", the logs command becomes "kubectl logs -f api -n web
        // --tail=200". A blank namespace omits the flag entirely.
        String nsFlag = (namespace != null && !namespace.isBlank()) ? "-n " + namespace + " " : "";

        if ("Pod".equalsIgnoreCase(kind)) {
            MenuItem logsItem = new MenuItem("Quick Logs (tail 200)", FontIcon.of(Feather.ALIGN_LEFT, 12));
            logsItem.setOnAction(e -> TerminalDialog.open("Pod Logs - " + name,
                    "kubectl logs -f " + name + " " + nsFlag + "--tail=200"));

            MenuItem shellItem = new MenuItem("Interactive Shell (sh)", FontIcon.of(Feather.TERMINAL, 12));
            shellItem.setOnAction(e -> TerminalDialog.open("Pod Shell - " + name,
                    "kubectl exec -it " + name + " " + nsFlag + "-- sh"));

            MenuItem pfItem = new MenuItem("Port Forward Pod...", FontIcon.of(Feather.RADIO, 12));
            // Only the context and namespace are passed; the pod name is not.
            pfItem.setOnAction(e -> PortForwardStartDialog.open(kubectl, getContext != null ? getContext.get() : "", namespace));

            MenuItem restartItem = new MenuItem("Rollout Restart Controller", FontIcon.of(Feather.ROTATE_CW, 12));
            restartItem.setOnAction(e -> {
                String ctx = getContext != null ? getContext.get() : "";
                // Prefers the pod's owner field and falls back to the pod name. An owner already
                // shaped as "kind/name" is used unchanged; otherwise "deployment/" is prepended,
                // so owner "api" gives "deployment/api" and "statefulset/db" stays as is.
                String targetOwner = (rowObj instanceof PodRow pr && pr.owner() != null && !pr.owner().isBlank())
                        ? pr.owner() : name;
                String targetType = targetOwner.contains("/") ? targetOwner : "deployment/" + targetOwner;
                // Unlike the terminal commands, a blank namespace here becomes "default" rather
                // than being omitted.
                kubectl.client
                        .exec(ctx, "rollout", "restart", targetType, "-n", (namespace != null && !namespace.isBlank()) ? namespace : "default")
                        .thenRun(() -> Platform.runLater(() -> {
                            showToast("Triggered rollout restart: " + targetType);
                            refresh();
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> showToast("Restart failed: " + ex.getMessage()));
                            return null;
                        });
            });

            MenuItem descItem = new MenuItem("Describe Pod", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Pod - " + name,
                    "kubectl describe pod " + name + " " + nsFlag));

            MenuItem eventsItem = new MenuItem("Stream Events", FontIcon.of(Feather.ACTIVITY, 12));
            eventsItem.setOnAction(e -> TerminalDialog.open("Events - " + name,
                    "kubectl get events --field-selector involvedObject.name=" + name + " " + nsFlag
                            + "--sort-by=.metadata.creationTimestamp"));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Pod", name, namespace));

            MenuItem deleteItem = new MenuItem("Delete Pod...", FontIcon.of(Feather.TRASH_2, 12));
            deleteItem.setStyle("-fx-text-fill: #ef4444;");
            deleteItem.setOnAction(e -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Delete Pod");
                alert.setHeaderText("Delete Pod " + name + "?");
                alert.setContentText(
                        "Are you sure you want to terminate this pod? If controlled by a Deployment or DaemonSet, it will be automatically replaced.");
                AppDialogSupport.prepare(alert, "topology-delete-dialog");
                // The delete is sent only when OK is chosen; closing or cancelling the dialog does
                // nothing. The view refreshes after the delete future completes.
                alert.showAndWait().ifPresent(btn -> {
                    if (btn == ButtonType.OK) {
                        kubectl.pods
                                .delete(getContext != null ? getContext.get() : "", namespace, name, false)
                                .thenRun(() -> Platform.runLater(this::refresh));
                    }
                });
            });

            contextMenu.getItems().addAll(logsItem, shellItem, pfItem, restartItem, descItem, eventsItem, yamlItem,
                    new SeparatorMenuItem(), deleteItem);
        } else if ("Service".equalsIgnoreCase(kind)) {
            // The ClusterIP item is added only when the row object really is a ServiceRow. The IP
            // is read again from the property at click time for both clipboard and toast.
            if (rowObj instanceof ServiceRow sRow) {
                MenuItem copyIpItem = new MenuItem("Copy ClusterIP: " + sRow.clusterIpProperty().get(),
                        FontIcon.of(Feather.HASH, 12));
                copyIpItem.setOnAction(e -> {
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(sRow.clusterIpProperty().get());
                    Clipboard.getSystemClipboard().setContent(cc);
                    showToast("Copied ClusterIP: " + sRow.clusterIpProperty().get());
                });
                contextMenu.getItems().add(copyIpItem);
            }

            MenuItem pfItem = new MenuItem("Port Forward Service...", FontIcon.of(Feather.RADIO, 12));
            pfItem.setOnAction(e -> PortForwardStartDialog.open(kubectl, getContext != null ? getContext.get() : "", namespace));

            MenuItem descItem = new MenuItem("Describe Service", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Service - " + name,
                    "kubectl describe svc " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Service", name, namespace));

            contextMenu.getItems().addAll(pfItem, descItem, yamlItem);
        } else if ("Ingress".equalsIgnoreCase(kind)) {
            if (rowObj instanceof IngressRow iRow) {
                String host = iRow.hostsProperty().get();
                if (host != null && !host.isBlank() && !host.equals("*")) {
                    MenuItem copyHostItem = new MenuItem("Copy Host URL (" + host + ")", FontIcon.of(Feather.GLOBE, 12));
                    copyHostItem.setOnAction(e -> {
                        ClipboardContent cc = new ClipboardContent();
                        cc.putString("http://" + host);
                        Clipboard.getSystemClipboard().setContent(cc);
                        showToast("Copied: http://" + host);
                    });
                    contextMenu.getItems().add(copyHostItem);
                }
            }

            MenuItem descItem = new MenuItem("Describe Ingress", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Ingress - " + name,
                    "kubectl describe ingress " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Ingress", name, namespace));

            contextMenu.getItems().addAll(descItem, yamlItem);
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            MenuItem descItem = new MenuItem("Describe Endpoints", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Endpoints - " + name,
                    "kubectl describe endpoints " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            // The YAML kind is passed as "Endpoints", while the card kind check above uses the
            // singular "Endpoint".
            yamlItem.setOnAction(e -> openYamlDialog("Endpoints", name, namespace));

            contextMenu.getItems().addAll(descItem, yamlItem);
        }

        // Stored on the card so other code can reach the same menu instance.
        card.getProperties().put("cardContextMenu", contextMenu);
        card.setOnContextMenuRequested(e -> {
            // The menu opens at the pointer's screen position, and consuming the event keeps
            // parent containers from showing their own menu.
            contextMenu.show(card, e.getScreenX(), e.getScreenY());
            e.consume();
        });
    }

    /**
     * Returns the display name for any of the four row types and "" for anything else, including
     * null.
     */
    private String getItemName(Object item) {
        if (item instanceof IngressRow i)
            return i.nameProperty().get();
        if (item instanceof ServiceRow s)
            return s.name();
        if (item instanceof EndpointRow e)
            return e.nameProperty().get();
        if (item instanceof PodRow p)
            return p.name();
        return "";
    }

    /**
     * For pods, && binds tighter than ||, so a pod is flagged when its status is neither Running
     * nor Completed, or when it has a non-blank restart count other than "0". Status "Running"
     * with restarts "2" is flagged; "Running" with "0" is not. Endpoints are flagged when they
     * have no addresses or a ready count of "0". Every other kind is never flagged.
     */
    private boolean isProblematic(Object item) {
        if (item instanceof PodRow p) {
            String s = p.statusProperty().get();
            return !s.equalsIgnoreCase("Running") && !s.equalsIgnoreCase("Completed")
                    || !p.restartsProperty().get().equals("0") && !p.restartsProperty().get().isBlank();
        }
        if (item instanceof EndpointRow e) {
            return e.endpointsProperty().get().isBlank() || e.readyProperty().get().equals("0");
        }
        return false;
    }

    /*
     * Builds a view of cluster resources (ingresses, services, endpoints and pods) as cards, shown
     * either in a pipeline of columns or on a free canvas, each inside its own scroll pane. Pod cards
     * are grouped by owner under collapsible headers, and the collapsed state lives in a shared set,
     * so it survives re-rendering. A small radar minimap in a corner HUD draws a scaled block for
     * every card plus the visible viewport. Scroll and viewport changes queue a single deferred
     * redraw, and pressing or dragging on the radar scrolls the active pane to center on that point.
     * The row maps, the isolation set, the current mode and the zoom scale are shared state that the
     * minimap reads when choosing colours and scaling.
     */

    /**
     * Builds one collapsible owner group: a clickable header with a chevron, the owner name and a
     * Running tally, above a box of pod cards. Both the initial state and every click go through
     * collapsedPodGroups, which keeps the icon and the box in step with the set.
     */
    private Node createPodGroupSection(String ownerName, java.util.List<PodRow> groupPods) {
        VBox section = new VBox(4);
        section.getStyleClass().add("topology-pod-group-box");

        HBox groupHeader = new HBox(6);
        groupHeader.setAlignment(Pos.CENTER_LEFT);
        groupHeader.getStyleClass().add("topology-pod-group-header");
        groupHeader.setCursor(Cursor.HAND);

        boolean isCollapsed = collapsedPodGroups.contains(ownerName);

        FontIcon toggleIcon = FontIcon.of(isCollapsed ? Feather.CHEVRON_RIGHT : Feather.CHEVRON_DOWN, 11);
        toggleIcon.setIconColor(Color.web("#94a3b8"));
        // Header children ignore the mouse so that clicks land on the header itself and reach its
        // handler.
        toggleIcon.setMouseTransparent(true);

        FontIcon ownerIcon = FontIcon.of(Feather.LAYERS, 11);
        ownerIcon.setIconColor(Color.web("#10b981"));
        ownerIcon.setMouseTransparent(true);

        Label title = new Label(ownerName);
        title.setMaxWidth(160);
        title.setStyle("-fx-font-weight: 800; -fx-font-size: 11px; -fx-text-fill: -color-text; -fx-text-overrun: ellipsis;");
        title.setMouseTransparent(true);

        javafx.scene.layout.Region headerSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(headerSpacer, javafx.scene.layout.Priority.ALWAYS);

        // Counts pods whose status equals Running, ignoring case. For 3 pods with 2 Running, the
        // pill reads 2/3 Running and turns red. An empty list gives 0/0, which counts as all
        // healthy and stays green.
        long healthyCount = groupPods.stream().filter(p -> p.statusProperty().get().equalsIgnoreCase("Running")).count();
        Label countPill = new Label(healthyCount + "/" + groupPods.size() + " Running");
        String pillCol = healthyCount == groupPods.size() ? "#10b981" : "#ef4444";
        // Appending 18 to the six-digit colour makes an eight-digit hex with an alpha byte, giving
        // a faint tinted background behind text drawn in the full colour.
        countPill.setStyle("-fx-background-color: " + pillCol + "18; -fx-text-fill: " + pillCol + "; -fx-font-weight: 800; -fx-font-size: 9.5px; -fx-padding: 2 6; -fx-background-radius: 6;");
        countPill.setMouseTransparent(true);

        groupHeader.getChildren().addAll(toggleIcon, ownerIcon, title, headerSpacer, countPill);

        VBox cardsBox = new VBox(6);
        cardsBox.setPadding(new Insets(2, 0, 4, 8));
        cardsBox.setVisible(!isCollapsed);
        // Hidden groups are also unmanaged so they take no space in the layout.
        cardsBox.setManaged(!isCollapsed);

        for (PodRow pod : groupPods) {
            cardsBox.getChildren().add(createPodCard(pod));
        }

        groupHeader.setOnMouseClicked(e -> {
            // Reads the shared set rather than the captured isCollapsed, which would go stale
            // after the first click.
            boolean nowCollapsed = !collapsedPodGroups.contains(ownerName);
            if (nowCollapsed) {
                collapsedPodGroups.add(ownerName);
                toggleIcon.setIconCode(Feather.CHEVRON_RIGHT);
                cardsBox.setVisible(false);
                cardsBox.setManaged(false);
            } else {
                collapsedPodGroups.remove(ownerName);
                toggleIcon.setIconCode(Feather.CHEVRON_DOWN);
                cardsBox.setVisible(true);
                cardsBox.setManaged(true);
            }
        });

        section.getChildren().addAll(groupHeader, cardsBox);
        return section;
    }

    // --- Graph Layout Presets Support ---
    private void setLayoutPreset(GraphLayout layout) {
        // Stored before renderTopology runs, because that call reads it; the current filter text
        // is reapplied so switching layout does not clear the filter.
        this.currentGraphLayout = layout;
        renderTopology(filterField.getText());
        showToast("Layout switched to " + layout.name());
    }

    // --- Canvas Interactive HUD Minimap Support ---
    private void initMinimapHud() {
        minimapHudBox.getStyleClass().add("topology-minimap-hud");
        minimapHudBox.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        minimapHudBox.setAlignment(Pos.TOP_RIGHT);
        minimapHudBox.setPadding(new Insets(6, 8, 8, 8));

        HBox header = new HBox(6);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("topology-minimap-header");

        FontIcon radarIcon = FontIcon.of(Feather.COMPASS, 11);
        radarIcon.setIconColor(Color.web("#38bdf8"));
        radarIcon.setMouseTransparent(true);

        Label title = new Label("RADAR");
        title.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 900; -fx-text-fill: -color-muted;");
        title.setMouseTransparent(true);

        javafx.scene.layout.Region sp = new javafx.scene.layout.Region();
        HBox.setHgrow(sp, javafx.scene.layout.Priority.ALWAYS);

        Button toggleBtn = new Button();
        toggleBtn.getStyleClass().add("topology-minimap-toggle-btn");
        FontIcon toggleIcon = FontIcon.of(Feather.MINUS, 10);
        toggleIcon.setMouseTransparent(true);
        toggleBtn.setGraphic(toggleIcon);
        toggleBtn.setCursor(Cursor.HAND);
        toggleBtn.setTooltip(TooltipSupport.create("Collapse/Expand Radar", toggleBtn));
        toggleBtn.setOnAction(e -> {
            minimapCollapsed = !minimapCollapsed;
            minimapCanvas.setVisible(!minimapCollapsed);
            minimapCanvas.setManaged(!minimapCollapsed);
            // Replaces the whole graphic rather than the icon code, so the button shows a maximize
            // icon while collapsed and a minus while open.
            toggleBtn.setGraphic(FontIcon.of(minimapCollapsed ? Feather.MAXIMIZE_2 : Feather.MINUS, 10));
            // Redraws straight away on expand because requestMinimapRedraw skips every request
            // while the radar is collapsed.
            if (!minimapCollapsed) redrawMinimap();
        });

        header.getChildren().addAll(radarIcon, title, sp, toggleBtn);

        minimapCanvas.getStyleClass().add("topology-minimap-canvas");
        minimapCanvas.setCursor(Cursor.CROSSHAIR);
        minimapCanvas.setOnMousePressed(this::handleMinimapNavigation);
        // Press and drag share one handler so that dragging sweeps the viewport continuously.
        minimapCanvas.setOnMouseDragged(this::handleMinimapNavigation);

        minimapHudBox.getChildren().addAll(header, minimapCanvas);

        // These constraints take effect only while the box is a child of a StackPane, pinning it
        // 16 px in from the bottom right.
        javafx.scene.layout.StackPane.setAlignment(minimapHudBox, Pos.BOTTOM_RIGHT);
        javafx.scene.layout.StackPane.setMargin(minimapHudBox, new Insets(0, 16, 16, 0));

        canvasScrollPane.hvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        canvasScrollPane.vvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        // Both panes are watched even though only one is shown; redrawMinimap picks the active one
        // by currentMode.
        columnScrollPane.hvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        columnScrollPane.vvalueProperty().addListener((o, ov, nv) -> requestMinimapRedraw());

        canvasScrollPane.viewportBoundsProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
        columnScrollPane.viewportBoundsProperty().addListener((o, ov, nv) -> requestMinimapRedraw());
    }

    /**
     * Coalesces redraw requests: it stays true from the first request until the deferred redraw
     * starts.
     */
    private boolean minimapRedrawPending = false;

    private void requestMinimapRedraw() {
        // Several scroll events in one pulse yield a single redraw, and a collapsed radar queues
        // nothing.
        if (minimapCollapsed || minimapRedrawPending) return;
        minimapRedrawPending = true;
        Platform.runLater(() -> {
            // Cleared before drawing so that a change arriving during the redraw can queue another
            // one.
            minimapRedrawPending = false;
            redrawMinimap();
        });
    }

    /**
     * Turns a radar press or drag into scroll values that center the viewport on the matching
     * content point. Example: with content 2000 wide, a 500 px viewport and a click at x 85 of
     * 170, the point is 1000, the target left edge 750 and the range 1500, so hvalue becomes 0.5.
     */
    private void handleMinimapNavigation(javafx.scene.input.MouseEvent e) {
        if (minimapCollapsed) return;
        // Consumed so the press or drag does not also reach handlers on ancestor nodes.
        e.consume();

        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        Pane container = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;

        // Prefer the scroll content's bounds; fall back to the container size scaled by zoom.
        Node contentNode = sp.getContent();
        // Uses the scroll content's layout bounds when they are positive. Otherwise it falls back
        // to the container's actual size, then its preferred size, times zoom, and gives up if all
        // of them are zero.
        double contentW = (contentNode != null && contentNode.getLayoutBounds().getWidth() > 0)
                ? contentNode.getLayoutBounds().getWidth()
                : container.getWidth() * zoomScale;
        double contentH = (contentNode != null && contentNode.getLayoutBounds().getHeight() > 0)
                ? contentNode.getLayoutBounds().getHeight()
                : container.getHeight() * zoomScale;
        if (contentW <= 0) contentW = container.getPrefWidth() * zoomScale;
        if (contentH <= 0) contentH = container.getPrefHeight() * zoomScale;
        if (contentW <= 0 || contentH <= 0) return;

        double mw = minimapCanvas.getWidth();
        double mh = minimapCanvas.getHeight();

        // Clamped so that a drag past the radar edge pins the view at the content edge instead of
        // producing values outside 0 to 1.
        double normX = Math.max(0, Math.min(1, e.getX() / mw));
        double normY = Math.max(0, Math.min(1, e.getY() / mh));

        Bounds vp = sp.getViewportBounds();
        double vpW = vp.getWidth();
        double vpH = vp.getHeight();

        // Target center coordinate in content pixel space
        double clickContentX = normX * contentW;
        double clickContentY = normY * contentH;

        // Compute actual scroll offsets that will peg the viewport on that point
        double targetVisibleX = clickContentX - vpW / 2.0;
        double targetVisibleY = clickContentY - vpH / 2.0;

        // ScrollPane values run from 0 to 1 across the content size minus the viewport size, so
        // the target left edge is divided by this range.
        double hRange = contentW - vpW;
        double vRange = contentH - vpH;

        if (hRange > 0) {
            double hVal = Math.max(0, Math.min(1, targetVisibleX / hRange));
            sp.setHvalue(hVal);
        } else {
            // Content no larger than the viewport cannot scroll, so the value is reset to the
            // start.
            sp.setHvalue(0);
        }

        if (vRange > 0) {
            double vVal = Math.max(0, Math.min(1, targetVisibleY / vRange));
            sp.setVvalue(vVal);
        } else {
            sp.setVvalue(0);
        }

        // Redrawn directly so the viewport box follows the cursor; if the value listeners also
        // fire, the pending flag limits them to one extra redraw.
        redrawMinimap();
    }

    /**
     * Repaints the radar: a translucent background, one small block per card scaled from container
     * units to the 170 by 95 canvas, and the visible viewport box.
     */
    private void redrawMinimap() {
        if (minimapCollapsed) return;
        GraphicsContext gc = minimapCanvas.getGraphicsContext2D();
        double mw = minimapCanvas.getWidth();
        double mh = minimapCanvas.getHeight();

        gc.clearRect(0, 0, mw, mh);

        // Draw clean background
        gc.setFill(Color.web("#0f172a", 0.65));
        gc.fillRoundRect(0, 0, mw, mh, 6, 6);

        ScrollPane sp = (currentMode == ViewMode.CANVAS) ? canvasScrollPane : columnScrollPane;
        Pane container = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;

        double cw = container.getWidth();
        double ch = container.getHeight();
        // Falls back to the preferred size before the container is laid out; with neither size
        // set, only the background is drawn.
        if (cw <= 0) cw = container.getPrefWidth();
        if (ch <= 0) ch = container.getPrefHeight();
        if (cw <= 0 || ch <= 0) return;

        // Separate x and y factors stretch the whole container into the radar, so the aspect ratio
        // is not kept.
        double sx = mw / cw;
        double sy = mh / ch;

        if (currentMode == ViewMode.CANVAS) {
            for (Node n : canvasContainer.getChildren()) {
                // Only VBox children that carry user data are drawn; all other children are
                // skipped.
                if (n instanceof VBox card && card.getUserData() != null) {
                    double nx = card.getLayoutX() * sx;
                    double ny = card.getLayoutY() * sy;
                    // Minimum sizes of 3 by 2 keep tiny cards visible after scaling.
                    double nw = Math.max(3, card.getPrefWidth() * sx);
                    double nh = Math.max(2, card.getPrefHeight() * sy);

                    Color c = Color.web("#94a3b8", 0.7);
                    String name = String.valueOf(card.getUserData());
                    Object cardKind = card.getProperties().get("topologyKind");
                    String kStr = cardKind != null ? cardKind.toString() : "";

                    // The topologyKind property decides the colour first, except that a name found
                    // in the pod map is coloured as a pod whatever its kind. A pod with no row
                    // defaults to green, and any status other than Running turns it red.
                    if ("Pod".equalsIgnoreCase(kStr) || podRowMap.containsKey(name)) {
                        PodRow p = podRowMap.get(name);
                        c = (p != null && !"Running".equalsIgnoreCase(p.statusProperty().get())) ? Color.web("#ef4444") : Color.web("#10b981");
                    } else if ("Endpoint".equalsIgnoreCase(kStr)) {
                        c = Color.web("#06b6d4");
                    } else if ("Service".equalsIgnoreCase(kStr)) {
                        c = Color.web("#3b82f6");
                    } else if ("Ingress".equalsIgnoreCase(kStr)) {
                        c = Color.web("#0284c7");
                    } else if (svcRowMap.containsKey(name)) {
                        c = Color.web("#3b82f6");
                    } else if (epRowMap.containsKey(name)) {
                        c = Color.web("#06b6d4");
                    } else if (ingRowMap.containsKey(name)) {
                        c = Color.web("#0284c7");
                    }

                    // Isolation overrides the kind colour for every card outside the set.
                    if (isIsolationActive && !isolatedSubgraphNames.contains(name)) {
                        c = Color.web("#475569", 0.25);
                    }

                    gc.setFill(c);
                    gc.fillRoundRect(nx, ny, nw, nh, 2, 2);
                }
            }
        } else {
            for (VBox card : allPipelineCards) {
                if (card == null || card.getScene() == null) continue;
                // Layout positions are relative to each card's own parent. Going through scene
                // coordinates yields positions in the container's own space, the same space that
                // cw and ch measure.
                Bounds b = card.localToScene(card.getBoundsInLocal());
                if (b == null) continue;
                Bounds cb = pipelineCanvasContainer.sceneToLocal(b);
                if (cb != null) {
                    double nx = cb.getMinX() * sx;
                    double ny = cb.getMinY() * sy;
                    double nw = Math.max(3, cb.getWidth() * sx);
                    double nh = Math.max(2, cb.getHeight() * sy);

                    String cName = String.valueOf(card.getUserData());
                    // All pipeline cards share one sky colour; only isolation changes it.
                    Color c = Color.web("#38bdf8", 0.7); // Sky

                    if (isIsolationActive && !isolatedSubgraphNames.contains(cName)) {
                        c = Color.web("#475569", 0.25);
                    }

                    gc.setFill(c);
                    gc.fillRoundRect(nx, ny, nw, nh, 2, 2);
                }
            }
        }

        // --- Draw the glowing Viewport Rectangle ---
        Bounds vp = sp.getViewportBounds();
        double vpW = vp.getWidth();
        double vpH = vp.getHeight();

        // The scrolled content is taken as the container times zoom, and offsets into it are
        // divided by zoom back to container units before scaling. Example: a container 1000 wide,
        // zoom 2, a 500 viewport and hvalue 0.5 give a range of 1500 and visibleX of 375. With sx
        // at 0.17, the box starts at 63.75 and is 42.5 wide.
        double totalW = cw * zoomScale;
        double totalH = ch * zoomScale;

        double hRange = totalW - vpW;
        double vRange = totalH - vpH;

        double visibleX = hRange > 0 ? (sp.getHvalue() * hRange) / zoomScale : 0;
        double visibleY = vRange > 0 ? (sp.getVvalue() * vRange) / zoomScale : 0;

        double vx = visibleX * sx;
        double vy = visibleY * sy;
        // Capped to the radar size for the case where the viewport is larger than the zoomed
        // content.
        double vw = Math.min(mw, (vpW / zoomScale) * sx);
        double vh = Math.min(mh, (vpH / zoomScale) * sy);

        // Filled faintly and then stroked, so cards under the viewport stay visible through it.
        gc.setFill(Color.web("#38bdf8", 0.16));
        gc.fillRoundRect(vx, vy, vw, vh, 3, 3);

        gc.setStroke(Color.web("#38bdf8", 0.9));
        gc.setLineWidth(1.2);
        gc.strokeRoundRect(vx, vy, vw, vh, 3, 3);
    }

    /*
     * A JavaFX panel that builds the detail widgets for a topology inspector over ingresses, services,
     * endpoints and pods. It draws a clickable breadcrumb chain that walks from one selected resource
     * up to its ingress and down to its pods, using the find helpers to link kinds and the first match
     * at each step. It also draws a pod readiness bar and copies a Mermaid graph built from four
     * cached resource lists to the clipboard. Two loaders run kubectl asynchronously for recent events
     * and mounted volumes, and fill a caller-supplied VBox on the FX thread. The cached lists and the
     * context supplier are the state these members share.
     */
    /**
     * A BorderPane subclass, so the helpers here return Nodes meant to be placed into this pane or its
     * inspector.
     */

    /**
     * Returns an HBox of pills and arrows for one resource: a stage pill, then upstream pills,
     * then the resource as the active pill, then downstream pills. An unknown kind leaves the bar
     * empty.
     */
    private Node buildInspectorBreadcrumbs(String kind, String name) {
        HBox bar = new HBox(4);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("topology-inspector-breadcrumbs");
        bar.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 4 6;");

        // Pills are collected first and added to the bar in one call at the end, so the order of
        // add calls here is the left-to-right order on screen.
        List<Node> items = new ArrayList<>();

        // Kind matching ignores case, so "ingress" and "INGRESS" take this branch too.
        if ("Ingress".equalsIgnoreCase(kind)) {
            // Stage 1: Ingress
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 1", "Stage 1", false, () -> inspectStage(1)));
            items.add(createBreadcrumbArrow());
            
            // Node: Ingress
            items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + name, name, true, () -> selectAndFocusNode("Ingress", name)));
            
            // Stage 2 downstream
            List<ServiceRow> svcs = findServicesForIngress(name);
            // Everything downstream of an ingress is reached through its first service, so with no
            // service the chain stops at the ingress pill.
            if (!svcs.isEmpty()) {
                items.add(createBreadcrumbArrow());
                // Only the first service is shown; the endpoints and pods below are looked up from
                // this service, not from the ingress.
                ServiceRow s0 = svcs.get(0);
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                
                // Stage 3 downstream
                List<EndpointRow> eps = findEndpointsForService(s0.name());
                // Each downstream pill is preceded by its arrow, so an empty lookup adds neither
                // and leaves no dangling arrow.
                if (!eps.isEmpty()) {
                    items.add(createBreadcrumbArrow());
                    items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                }
                
                // Stage 4 downstream
                List<PodRow> pds = findPodsForService(s0.name());
                if (!pds.isEmpty()) {
                    items.add(createBreadcrumbArrow());
                    // The label shows how many pods were found, but the click target and tooltip
                    // use only the first pod; for three pods the pill reads "Pods (3)".
                    items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
                }
            }
        } else if ("Service".equalsIgnoreCase(kind)) {
            // Stage 2
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 2", "Stage 2", false, () -> inspectStage(2)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 1 Ingress
            List<IngressRow> ings = findIngressesForService(name);
            // Upstream pills are each followed by an arrow, the reverse of the downstream pattern,
            // so the arrow always sits between a pill and the one after it.
            if (!ings.isEmpty()) {
                items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Service
            items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + name, name, true, () -> selectAndFocusNode("Service", name)));
            
            // Downstream: Stage 3 & 4
            List<EndpointRow> eps = findEndpointsForService(name);
            if (!eps.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
            }
            
            // Pods are looked up from the service name directly, independent of whether any
            // endpoints were found above.
            List<PodRow> pds = findPodsForService(name);
            if (!pds.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
            }
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            // Stage 3
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 3", "Stage 3", false, () -> inspectStage(3)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 2 Service & Stage 1 Ingress
            List<ServiceRow> svcs = findServicesForEndpoint(name);
            // The ingress is found through the first service of this endpoint, so with no service
            // neither the ingress nor the service pill appears.
            if (!svcs.isEmpty()) {
                ServiceRow s0 = svcs.get(0);
                List<IngressRow> ings = findIngressesForService(s0.name());
                if (!ings.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
                // The service pill and its arrow are added after the optional ingress pill so the
                // chain keeps upstream-to-downstream order.
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Endpoint
            items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + name, name, true, () -> selectAndFocusNode("Endpoint", name)));
            
            // Downstream: Stage 4
            List<PodRow> pds = findPodsForEndpoint(name);
            if (!pds.isEmpty()) {
                items.add(createBreadcrumbArrow());
                items.add(createBreadcrumbPill(Feather.BOX, "Pods (" + pds.size() + ")", pds.get(0).name(), false, () -> selectAndFocusNode("Pod", pds.get(0).name())));
            }
        } else if ("Pod".equalsIgnoreCase(kind)) {
            // Stage 4
            items.add(createBreadcrumbPill(Feather.COLUMNS, "Stage 4", "Stage 4", false, () -> inspectStage(4)));
            items.add(createBreadcrumbArrow());
            
            // Upstream: Stage 3 Endpoint & Stage 2 Service & Stage 1 Ingress
            List<ServiceRow> svcs = findServicesForPod(name);
            // Both lookups run before branching, because the endpoint pill is placed differently
            // depending on whether a service exists.
            List<EndpointRow> eps = findEndpointsForPod(name);
            
            // With a service, the chain is ingress, service, endpoint; without one, the branch
            // below shows just the endpoint before the pod.
            if (!svcs.isEmpty()) {
                ServiceRow s0 = svcs.get(0);
                List<IngressRow> ings = findIngressesForService(s0.name());
                if (!ings.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.LOG_IN, "Ingress: " + ings.get(0).nameProperty().get(), ings.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Ingress", ings.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
                items.add(createBreadcrumbPill(Feather.SHARE_2, "Service: " + s0.name(), s0.name(), false, () -> selectAndFocusNode("Service", s0.name())));
                items.add(createBreadcrumbArrow());
                
                // Endpoints here come from the pod, not from the service, so the endpoint shown
                // need not belong to s0.
                if (!eps.isEmpty()) {
                    items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                    items.add(createBreadcrumbArrow());
                }
            } else if (!eps.isEmpty()) {
                items.add(createBreadcrumbPill(Feather.GIT_BRANCH, "Endpoints: " + eps.get(0).nameProperty().get(), eps.get(0).nameProperty().get(), false, () -> selectAndFocusNode("Endpoint", eps.get(0).nameProperty().get())));
                items.add(createBreadcrumbArrow());
            }
            
            // Node: Pod
            items.add(createBreadcrumbPill(Feather.BOX, "Pod: " + name, name, true, () -> selectAndFocusNode("Pod", name)));
        }

        // The bar is rebuilt from scratch on each call; callers replace the old bar rather than
        // update it.
        bar.getChildren().addAll(items);
        return bar;
    }

    /**
     * The arrow is mouse-transparent so clicks near it fall through to the bar instead of being
     * eaten by the label.
     */
    private Node createBreadcrumbArrow() {
        Label arrow = new Label("➔");
        arrow.setStyle("-fx-font-size: 9px; -fx-text-fill: -color-muted; -fx-opacity: 0.6; -fx-padding: 0 1;");
        arrow.setMouseTransparent(true);
        return arrow;
    }

    /**
     * Builds one clickable pill; active marks the resource being inspected with accent styling,
     * and onClick may be null.
     */
    private Node createBreadcrumbPill(Feather icon, String label, String targetName, boolean active, Runnable onClick) {
        // Truncate long labels
        String displayLabel = label;
        // Labels over 20 characters keep the first 18 plus an ellipsis: "Service: payments-api"
        // (21 chars) becomes "Service: payments-…".
        if (displayLabel.length() > 20) {
            displayLabel = displayLabel.substring(0, 18) + "…";
        }
        
        Button pill = new Button(displayLabel);
        final org.kordamp.ikonli.javafx.FontIcon fIcon = org.kordamp.ikonli.javafx.FontIcon.of(icon, 10);
        // The icon ignores the mouse so a click on the graphic still reaches the button and fires
        // its action.
        fIcon.setMouseTransparent(true);
        pill.setGraphic(fIcon);
        pill.setCursor(javafx.scene.Cursor.HAND);
        pill.getStyleClass().add("topology-breadcrumb-pill");
        if (active) {
            pill.getStyleClass().add("active");
            pill.setStyle("-fx-background-color: -color-accent; -fx-text-fill: white; -fx-font-size: 9.5px; -fx-font-weight: 800; -fx-padding: 2 6; -fx-background-radius: 4;");
            fIcon.setIconColor(javafx.scene.paint.Color.WHITE);
        } else {
            pill.setStyle("-fx-background-color: transparent; -fx-text-fill: -color-text; -fx-font-size: 9.5px; -fx-padding: 2 6; -fx-background-radius: 4;");
            fIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
        }
        // The tooltip uses targetName, not the label, so the full name stays readable even when
        // the label is cut.
        pill.setTooltip(com.jalvezo.studio.view.util.TooltipSupport.create("Jump to " + targetName, pill));
        // A null onClick makes the pill clickable but inert instead of throwing.
        pill.setOnAction(e -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        return pill;
    }

    /**
     * Returns a thin bar whose filled share is ready/total parsed from a "ready/total" string,
     * colored by that share and the pod status.
     */
    private Node createContainerReadinessBar(String readyStr, String status) {
        HBox track = new HBox();
        track.setPrefHeight(3.5);
        track.setMinHeight(3.5);
        track.setMaxHeight(3.5);
        track.setMaxWidth(Double.MAX_VALUE);
        track.getStyleClass().add("topology-pod-ready-bar");
        track.setStyle("-fx-background-color: rgba(148, 163, 184, 0.18); -fx-background-radius: 2;");
        track.setMouseTransparent(true);

        // Defaults to full when readyStr is null, has no slash, or fails to parse, because the
        // catch below keeps this value.
        double fraction = 1.0;
        if (readyStr != null && readyStr.contains("/")) {
            try {
                // For "2/3" the parts are "2" and "3", giving 0.667; a string such as "3/" yields
                // one part and the index error is swallowed, leaving 1.0.
                String[] parts = readyStr.trim().split("/");
                double ready = Double.parseDouble(parts[0]);
                double total = Double.parseDouble(parts[1]);
                // The ratio is clamped to 0..1, and a total of zero counts as empty: "5/4" gives
                // 1.0, "0/0" gives 0.0.
                fraction = total > 0 ? Math.min(1.0, Math.max(0.0, ready / total)) : 0.0;
            } catch (Exception ignored) {}
        }

        Region fill = new Region();
        fill.setPrefHeight(3.5);
        fill.setMinHeight(3.5);
        fill.setMaxHeight(3.5);
        // The fill width is bound to the track width, so it rescales when the track is resized
        // while keeping the same fraction.
        fill.prefWidthProperty().bind(track.widthProperty().multiply(fraction));
        
        String fillColor = "#10b981"; // Green if all ready and Running
        // Green needs both full readiness and a Running status; "2/2" while Pending is amber, and
        // any zero fraction is red whatever the status.
        if (fraction < 1.0 || !"Running".equalsIgnoreCase(status)) {
            fillColor = (fraction == 0.0) ? "#ef4444" : "#f59e0b"; // RED if 0, otherwise Amber
        }
        fill.setStyle("-fx-background-color: " + fillColor + "; -fx-background-radius: 2;");
        track.getChildren().add(fill);

        return track;
    }

    /**
     * Builds a left-to-right Mermaid flowchart from the four cached lists, declaring each node
     * with its class and drawing edges to the next kind, then puts it on the system clipboard.
     */
    private void exportAsMermaid() {
        StringBuilder sb = new StringBuilder();
        sb.append("```mermaid\n");
        sb.append("graph LR\n");
        sb.append("  %% JalveZo Studio Topology Export\n");
        sb.append("  classDef ingress fill:#0284c7,stroke:#38bdf8,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef service fill:#3b82f6,stroke:#60a5fa,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef endpoint fill:#06b6d4,stroke:#22d3ee,stroke-width:2px,color:#fff;\n");
        sb.append("  classDef pod fill:#10b981,stroke:#34d399,stroke-width:2px,color:#fff;\n\n");

        // List Ingresses
        for (IngressRow ing : currentIngresses) {
            // Node ids are the kind prefix plus the name with every character outside letters,
            // digits and underscore replaced, so "web-app.v2" becomes "ing_web_app_v2".
            String id = "ing_" + ing.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(id).append("[\"Ingress: ").append(ing.nameProperty().get()).append("\"]:::ingress\n");
            
            // Edges may point at service ids declared later in the text; Mermaid accepts this, and
            // the same prefix and replacement keep both ends identical.
            for (ServiceRow s : findServicesForIngress(ing.nameProperty().get())) {
                String sid = "svc_" + s.name().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(id).append(" --> ").append(sid).append("\n");
            }
        }
        
        // List Services
        for (ServiceRow svc : currentServices) {
            // Services are declared from currentServices, so a service reached only through an
            // ingress edge but absent from this list appears without a label or class.
            String sid = "svc_" + svc.name().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(sid).append("[\"Service: ").append(svc.name()).append("\"]:::service\n");
            
            for (EndpointRow ep : findEndpointsForService(svc.name())) {
                String eid = "ep_" + ep.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(sid).append(" --> ").append(eid).append("\n");
            }
        }
        
        // List Endpoints
        for (EndpointRow ep : currentEndpoints) {
            // Endpoint edges go straight to pods, so pods are linked through endpoints only, never
            // directly from services.
            String eid = "ep_" + ep.nameProperty().get().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(eid).append("[\"Endpoints: ").append(ep.nameProperty().get()).append("\"]:::endpoint\n");
            
            for (PodRow pod : findPodsForEndpoint(ep.nameProperty().get())) {
                String pid = "pod_" + pod.name().replaceAll("[^a-zA-Z0-9_]", "_");
                sb.append("  ").append(eid).append(" --> ").append(pid).append("\n");
            }
        }
        
        // List Pods
        for (PodRow pod : currentPods) {
            // Every cached pod gets a node with its status in the label, including pods with no
            // incoming edge.
            String pid = "pod_" + pod.name().replaceAll("[^a-zA-Z0-9_]", "_");
            sb.append("  ").append(pid).append("[\"Pod: ").append(pod.name()).append(" (").append(pod.statusProperty().get()).append(")\"]:::pod\n");
        }

        sb.append("```\n");
        
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(sb.toString());
        // The clipboard must be set on the FX thread, which holds here since this runs from UI
        // actions within this view.
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        
        showToast("✦ Copied Mermaid diagram to clipboard!");
    }

    /**
     * Shows a loading label, then asynchronously replaces it with up to three recent events for
     * the named object, or a message when there are none or the call fails.
     */
    private void loadRecentEventsTimeline(String name, String namespace, VBox container) {
        container.getChildren().clear();
        Label loadingLbl = new Label("Streaming recent events...");
        loadingLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
        container.getChildren().add(loadingLbl);
        
        // The context is read once per call, so a later context change does not affect a request
        // already started.
        String ctx = getContext != null ? getContext.get() : "";
        // A null or blank namespace falls back to "default".
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";
        
        // Events are sorted by creation time ascending, so the newest ones are the last lines of
        // the table output.
        kubectl.client.exec(ctx, "get", "events", "--field-selector", "involvedObject.name=" + name, "-n", ns, "--sort-by=.metadata.creationTimestamp")
                .thenAccept(res -> javafx.application.Platform.runLater(() -> {
                    // The callback may finish on a background thread, so all container changes are
                    // posted with runLater; clearing first removes the loading label.
                    container.getChildren().clear();
                    if (res == null || res.stdout() == null || res.stdout().isBlank()) {
                        Label noEvLbl = new Label("No recent warning or lifecycle events.");
                        noEvLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noEvLbl);
                        return;
                    }

                    String[] lines = res.stdout().trim().split("\n");
                    // A single line is only the table header, so it counts as no events.
                    if (lines.length <= 1) {
                        Label noEvLbl = new Label("No recent warning or lifecycle events.");
                        noEvLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noEvLbl);
                        return;
                    }

                    // Show at most the last 3 events, newest first, skipping the header line
                    int startIdx = Math.max(1, lines.length - 3);
                    for (int i = lines.length - 1; i >= startIdx; i--) {
                        String line = lines[i].trim();
                        if (line.isBlank()) continue;

                        // Warning styling is chosen by a case-insensitive substring match anywhere
                        // in the line, so a normal event whose message contains "failed" is also
                        // shown in red.
                        boolean isWarning = line.toLowerCase().contains("warning") || line.toLowerCase().contains("failed") || line.toLowerCase().contains("backoff") || line.toLowerCase().contains("error");
                        String dotCol = isWarning ? "#ef4444" : "#10b981";

                        HBox eventRow = new HBox(6);
                        eventRow.setAlignment(Pos.CENTER_LEFT);
                        eventRow.setStyle("-fx-background-color: rgba(148, 163, 184, 0.08); -fx-background-radius: 6; -fx-padding: 5 8;");

                        Circle dot = new Circle(3.5, javafx.scene.paint.Color.web(dotCol));
                        dot.setMouseTransparent(true);

                        Label evText = new Label(line);
                        evText.setStyle("-fx-font-size: 10px; -fx-text-fill: " + (isWarning ? "#ef4444" : "-color-text") + "; -fx-font-weight: " + (isWarning ? "700" : "500") + ";");
                        evText.setWrapText(true);
                        HBox.setHgrow(evText, Priority.ALWAYS);

                        eventRow.getChildren().addAll(dot, evText);
                        container.getChildren().add(eventRow);
                    }
                }))
                .exceptionally(ex -> {
                    // Errors are also posted to the FX thread and replace the loading label with
                    // the exception message.
                    javafx.application.Platform.runLater(() -> {
                        container.getChildren().clear();
                        Label errLbl = new Label("Events not available: " + ex.getMessage());
                        errLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
                        container.getChildren().add(errLbl);
                    });
                    // Returning null finishes the chain normally so the failure is not rethrown.
                    return null;
                });
    }

    /**
     * Shows a loading label, then asynchronously lists the pod's volumes with the object each one
     * references, skipping the default token mount.
     */
    private void loadPodVolumesAndConfigs(String name, String namespace, VBox container) {
        container.getChildren().clear();
        Label loadingLbl = new Label("Loading mounted volumes...");
        loadingLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
        container.getChildren().add(loadingLbl);
        
        String ctx = getContext != null ? getContext.get() : "";
        String ns = namespace != null && !namespace.isBlank() ? namespace : "default";
        
        // The jsonpath prints one "volume:reference" line per volume, concatenating the configMap,
        // secret and claim names, of which each volume sets at most one.
        kubectl.client.exec(ctx, "get", "pod", name, "-n", ns, "-o", "jsonpath={range .spec.volumes[*]}{.name}{\":\"}{.configMap.name}{.secret.secretName}{.persistentVolumeClaim.claimName}{\"\\n\"}{end}")
                .thenAccept(res -> javafx.application.Platform.runLater(() -> {
                    container.getChildren().clear();
                    if (res == null || res.stdout() == null || res.stdout().isBlank()) {
                        Label noVolLbl = new Label("No external volumes mounted.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noVolLbl);
                        return;
                    }

                    // Output reaching here is non-blank, so at least one line exists; blank lines
                    // are still skipped below.
                    String[] lines = res.stdout().trim().split("\n");
                    int count = 0;
                    for (String line : lines) {
                        line = line.trim();
                        if (line.isBlank()) continue;
                        
                        // "data:my-pvc" gives name "data" and ref "my-pvc"; for "cache:" split
                        // drops the trailing empty part, so ref defaults to "".
                        String[] parts = line.split(":");
                        String volName = parts[0];
                        String ref = parts.length > 1 ? parts[1] : "";
                        // Skipped volumes are not counted, so a pod with only this mount falls
                        // through to the count check below.
                        if (volName.startsWith("kube-api-access")) continue; // Skip default token mounts
                        
                        HBox volRow = new HBox(6);
                        volRow.setAlignment(Pos.CENTER_LEFT);
                        volRow.setStyle("-fx-background-color: rgba(168, 85, 247, 0.08); -fx-background-radius: 6; -fx-padding: 4 8;");
                        
                        org.kordamp.ikonli.javafx.FontIcon icon = org.kordamp.ikonli.javafx.FontIcon.of(Feather.FILE, 10);
                        icon.setIconColor(Color.web("#a855f7"));
                        icon.setMouseTransparent(true);
                        
                        Label nameLbl = new Label(volName + (ref.isBlank() ? "" : " (" + ref + ")"));
                        nameLbl.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
                        nameLbl.setWrapText(true);
                        HBox.setHgrow(nameLbl, Priority.ALWAYS);
                        
                        volRow.getChildren().addAll(icon, nameLbl);
                        container.getChildren().add(volRow);
                        // Counts only rows actually added, which tells the check below whether
                        // every volume was filtered out.
                        count++;
                    }
                    
                    // Differs from the blank-output message above: here volumes exist but all were
                    // skipped.
                    if (count == 0) {
                        Label noVolLbl = new Label("No custom ConfigMaps or Secrets mounted.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted; -fx-font-style: italic;");
                        container.getChildren().add(noVolLbl);
                    }
                }))
                .exceptionally(ex -> {
                    // Failures replace the loading label with a fixed message on the FX thread;
                    // the exception detail is not shown.
                    javafx.application.Platform.runLater(() -> {
                        container.getChildren().clear();
                        Label noVolLbl = new Label("Mounted volumes not available.");
                        noVolLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-muted;");
                        container.getChildren().add(noVolLbl);
                    });
                    return null;
                });
    }

    /*
     * Drives two interactive behaviours of a JavaFX topology view of Kubernetes ingresses, services,
     * endpoints and pods: focus isolation and simulated request tracing. Isolation gathers the names
     * of every resource linked to one chosen resource into isolatedSubgraphNames. It then dims the
     * canvas and pipeline cards and edges outside that set, and the banner's exit button undoes the
     * dimming through clearSubgraphIsolation. Tracing finds the chosen card on the canvas and flies
     * particles along the CubicCurve of each TopologyEdge for up to three hops, starting each hop from
     * the previous particle's finish callback. Every branch that ends produces a fading status badge
     * over its destination card and a summary block in the inspector column. Cards are matched to
     * resources by user data that holds the resource name, so the row maps, card user data and edge
     * endpoints must all use the same names.
     */
    /**
     * Extends BorderPane so the view can be placed directly in a layout; the methods below all share
     * the canvas, edge list and isolation fields declared here.
     */

        /**
         * Must run before the banner is first shown; it builds the children once, and later calls
         * only change the text and visibility.
         */
        private void initIsolationBanner() {
            isolationBanner.setAlignment(Pos.CENTER);
            // Caps the size at the preferred size so a StackPane parent does not stretch the pill
            // across the whole view.
            isolationBanner.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            isolationBanner.getStyleClass().add("topology-isolation-banner");
            isolationBanner.setStyle(
                    "-fx-background-color: -color-panel; -fx-background-radius: 20; -fx-border-color: #38bdf8; " +
                            "-fx-border-radius: 20; -fx-border-width: 1.5; -fx-padding: 6 18; " +
                            "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.35), 16, 0.25, 0, 4);");
            // Hidden and unmanaged together, so the banner takes no layout space until isolation
            // starts.
            isolationBanner.setVisible(false);
            isolationBanner.setManaged(false);

            FontIcon filterIcon = FontIcon.of(Feather.TARGET, 13);
            filterIcon.setIconColor(Color.web("#38bdf8"));
            filterIcon.setMouseTransparent(true); // Let clicks pass through the icon

            isolationBannerText.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: -color-text;");
            isolationBannerText.setMouseTransparent(true);

            Button exitBtn = new Button("Exit Focus ✕ (Esc)");
            exitBtn.getStyleClass().add("topology-isolation-exit-btn");
            exitBtn.setCursor(Cursor.HAND);
            exitBtn.setStyle(
                    "-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-weight: 800; -fx-font-size: 11px; " +
                            "-fx-padding: 3 12; -fx-background-radius: 12; -fx-cursor: hand; " +
                            "-fx-effect: dropshadow(gaussian, rgba(239, 68, 68, 0.4), 6, 0.2, 0, 1);");
            // The button exits through the same method as Esc; it does nothing when isolation is
            // already off.
            exitBtn.setOnAction(e -> clearSubgraphIsolation());
            exitBtn.setTooltip(TooltipSupport.create("Click or press Esc to exit Focus Mode", exitBtn));

            isolationBanner.getChildren().addAll(filterIcon, isolationBannerText, exitBtn);
            // These static constraints take effect only while the banner's parent is a StackPane,
            // where they pin it to the top centre with a 12px gap.
            StackPane.setAlignment(isolationBanner, Pos.TOP_CENTER);
            StackPane.setMargin(isolationBanner, new Insets(12, 0, 0, 0));
        }

        /**
         * Isolate a subgraph for a known resource (by resource kind + name when provided, else by name only)
         */
        private void isolateSubgraph(String kind, String resourceName) {
            // A null or blank name leaves the current isolation state untouched.
            if (resourceName == null || resourceName.isBlank()) return;

            isIsolationActive = true;
            isolatedResourceName = resourceName;
            // Clearing first means a second isolate replaces the previous subgraph rather than
            // merging into it.
            isolatedSubgraphNames.clear();

            // The focused resource itself is always part of the subgraph
            isolatedSubgraphNames.add(resourceName);

            // An explicit kind is matched case-insensitively. A non-null kind outside these four
            // never consults the maps and falls through, leaving only the resource itself in the
            // set.
            if ("Pod".equalsIgnoreCase(kind) || (kind == null && podRowMap.containsKey(resourceName))) {
                // POD isolation: Pod -> Endpoint -> Service -> Ingress
                List<ServiceRow> svcs = findServicesForPod(resourceName);
                for (ServiceRow s : svcs) {
                    isolatedSubgraphNames.add(s.name());
                    for (IngressRow ing : findIngressesForService(s.name())) {
                        isolatedSubgraphNames.add(ing.nameProperty().get());
                    }
                    for (EndpointRow ep : findEndpointsForService(s.name())) {
                        isolatedSubgraphNames.add(ep.nameProperty().get());
                    }
                }
                // This second walk catches services that are only reachable through an endpoint
                // naming the pod.
                List<EndpointRow> eps = findEndpointsForPod(resourceName);
                for (EndpointRow ep : eps) {
                    isolatedSubgraphNames.add(ep.nameProperty().get());
                    for (ServiceRow s : findServicesForEndpoint(ep.nameProperty().get())) {
                        isolatedSubgraphNames.add(s.name());
                        for (IngressRow ing : findIngressesForService(s.name())) {
                            isolatedSubgraphNames.add(ing.nameProperty().get());
                        }
                    }
                }
            } else if ("Endpoint".equalsIgnoreCase(kind) || (kind == null && epRowMap.containsKey(resourceName))) {
                // ENDPOINT isolation: Endpoint -> Service -> Ingress, Endpoint -> Pod
                List<ServiceRow> svcs = findServicesForEndpoint(resourceName);
                for (ServiceRow svc : svcs) {
                    isolatedSubgraphNames.add(svc.name());
                    for (IngressRow ing : findIngressesForService(svc.name())) {
                        isolatedSubgraphNames.add(ing.nameProperty().get());
                    }
                }
                List<PodRow> pods = findPodsForEndpoint(resourceName);
                for (PodRow p : pods) {
                    isolatedSubgraphNames.add(p.name());
                }
            } else if ("Service".equalsIgnoreCase(kind) || (kind == null && svcRowMap.containsKey(resourceName))) {
                // SERVICE isolation: Service -> Ingress, Service -> Endpoint, Service -> Pod
                List<IngressRow> ings = findIngressesForService(resourceName);
                for (IngressRow ing : ings) {
                    isolatedSubgraphNames.add(ing.nameProperty().get());
                }
                List<EndpointRow> eps = findEndpointsForService(resourceName);
                for (EndpointRow ep : eps) {
                    isolatedSubgraphNames.add(ep.nameProperty().get());
                }
                List<PodRow> pods = findPodsForService(resourceName);
                for (PodRow p : pods) {
                    isolatedSubgraphNames.add(p.name());
                }
            } else if ("Ingress".equalsIgnoreCase(kind) || (kind == null && ingRowMap.containsKey(resourceName))) {
                // INGRESS isolation: Ingress -> Service -> Endpoint -> Pod
                List<ServiceRow> svcs = findServicesForIngress(resourceName);
                for (ServiceRow s : svcs) {
                    isolatedSubgraphNames.add(s.name());
                    for (EndpointRow ep : findEndpointsForService(s.name())) {
                        isolatedSubgraphNames.add(ep.nameProperty().get());
                    }
                    for (PodRow p : findPodsForService(s.name())) {
                        isolatedSubgraphNames.add(p.name());
                    }
                }
            }

            // Visuals are applied before the focus call, so the selected card is already at full
            // opacity and accepts clicks when it is focused.
            applySubgraphIsolationVisuals();
            selectAndFocusNode(kind, resourceName);

            // The count includes the focused resource. A pod behind one service with one ingress
            // and one endpoint gives 4, because the endpoint reached by both routes is counted
            // once.
            isolationBannerText.setText("✦ Focused Subgraph: [" + resourceName + "] (" + isolatedSubgraphNames.size() + " linked resources)");
            isolationBanner.setVisible(true);
            isolationBanner.setManaged(true);
            // Both bring-to-front calls follow the visuals pass, which reorders canvas children,
            // and the minimap is raised last so it sits above the banner.
            isolationBanner.toFront();
            minimapHudBox.toFront();
            redrawMinimap();

            // Runs after the set is final, so each card's focus button can reflect the new
            // isolation state.
            updateAllCardFocusButtons();

            showToast("Focused Subgraph for " + resourceName + " (Click 'Exit Focus' or press Esc to exit)");
        }

        /**
         * Convenience method to isolate a subgraph by name alone (no kind)
         */
        private void isolateSubgraph(String resourceName) {
            isolateSubgraph(null, resourceName);
        }

        /**
         * Exit Subgraph Isolation Mode
         */
        private void clearSubgraphIsolation() {
            // The early return makes repeated exits harmless and avoids a second toast.
            if (!isIsolationActive) return;
            isIsolationActive = false;
            isolatedResourceName = null;
            isolatedSubgraphNames.clear();

            isolationBanner.setVisible(false);
            isolationBanner.setManaged(false);

            // Restore all canvas components opacity and interactions
            for (Node n : new ArrayList<>(canvasContainer.getChildren())) {
                if (n instanceof VBox card) {
                    card.setOpacity(1.0);
                    card.setMouseTransparent(false);
                } else if (n instanceof CubicCurve curve) {
                    // Curves return to a fixed opacity of 0.6 and a width of 2.0 rather than to
                    // any per-edge value.
                    curve.setOpacity(0.6);
                    curve.setStrokeWidth(2.0);
                } else if (n != gridCanvas) {
                    // Any other node, such as stage frames or flow markers, goes back to full
                    // opacity; the grid canvas is excluded.
                    n.setOpacity(1.0);
                }
            }

            // Reset pipeline cards opacity
            for (VBox card : allPipelineCards) {
                card.setOpacity(1.0);
                card.setMouseTransparent(false);
            }

            updateAllCardFocusButtons();
            redrawMinimap();
            showToast("Exited Focus Mode");
        }

        /**
         * Apply visual isolation (dim/flatten irrelevant cards and flow lines)
         */
        private void applySubgraphIsolationVisuals() {
            // Only meaningful after isolateSubgraph has filled the set.
            if (!isIsolationActive) return;

            // Nodes are collected here and raised after both loops, so the snapshot iteration
            // above never sees its own reordering.
            List<Node> elevatedNodes = new ArrayList<>();

            for (Node n : new ArrayList<>(canvasContainer.getChildren())) {
                // Cards without user data skip this branch, so a VBox stage frame with a style
                // class but no name is handled by the frame branch.
                if (n instanceof VBox card && card.getUserData() != null) {
                    String cardName = String.valueOf(card.getUserData());
                    if (isolatedSubgraphNames.contains(cardName)) {
                        card.setOpacity(1.0);
                        card.setMouseTransparent(false);
                        elevatedNodes.add(card);
                    } else {
                        card.setOpacity(0.12); // Dim irrelevant components
                        // Dimmed cards become mouse-transparent, so clicks pass through to
                        // whatever lies beneath them.
                        card.setMouseTransparent(true);
                    }
                } else if (n.getStyleClass().contains("miro-stage-frame")) {
                    n.setOpacity(0.4); // Dim stage frames slightly
                }
            }

            // Dim and decouple irrelevant flow arrows
            for (TopologyEdge edge : activeEdges) {
                String srcName = String.valueOf(edge.source.getUserData());
                String tgtName = String.valueOf(edge.target.getUserData());
                // Both ends must be in the set; an edge from a focused service to an unrelated pod
                // stays faded.
                boolean isEdgeInPath = isolatedSubgraphNames.contains(srcName) && isolatedSubgraphNames.contains(tgtName);

                if (isEdgeInPath) {
                    edge.curve.setOpacity(1.0);
                    edge.curve.setStrokeWidth(3.2);
                    // The curve is added before its end cards, so the cards are raised after it
                    // and end up drawn on top of their connecting line.
                    elevatedNodes.add(edge.curve);
                    if (edge.flowMarker != null) {
                        edge.flowMarker.setOpacity(1.0);
                        elevatedNodes.add(edge.flowMarker);
                    }
                    elevatedNodes.add(edge.source);
                    elevatedNodes.add(edge.target);
                } else {
                    edge.curve.setOpacity(0.04); // Fade connections to background effectively
                    if (edge.flowMarker != null) {
                        edge.flowMarker.setOpacity(0.04);
                    }
                }
            }

            for (Node n : elevatedNodes) {
                // Raises only nodes whose parent is the canvas container; null entries and nodes
                // placed elsewhere are skipped.
                if (n != null && n.getParent() == canvasContainer) {
                    n.toFront();
                }
            }

            // Pipeline mode master sync
            for (VBox card : allPipelineCards) {
                // Pipeline cards follow the same 1.0 and 0.12 opacity rule, so both modes agree
                // when the user switches between them.
                String cName = String.valueOf(card.getUserData());
                if (isolatedSubgraphNames.contains(cName)) {
                    card.setOpacity(1.0);
                    card.setMouseTransparent(false);
                } else {
                    card.setOpacity(0.12);
                    card.setMouseTransparent(true);
                }
            }
        }

        /**
         * Simulate an HTTP request flowing through the topology trace visualizer
         */
        private void simulateHttpRequest(String kind, String startResourceName) {
            // A blank start name ends the call before any mode switch or focus change.
            if (startResourceName == null || startResourceName.isBlank()) return;

            // Force Canvas Mode to guarantee coordinate animations render
            if (currentMode != ViewMode.CANVAS) {
                switchToCanvasMode();
            }

            VBox rootCard = null;
            for (Node n : canvasContainer.getChildren()) {
                // Matches a card whose user data equals the name. With a kind, the card's
                // topologyKind property must also match case-insensitively; without a kind, the
                // first card with that name wins.
                if (n instanceof VBox card && startResourceName.equals(card.getUserData())) {
                    Object cardKind = card.getProperties().get("topologyKind");
                    if (kind == null || (cardKind != null && kind.equalsIgnoreCase(cardKind.toString()))) {
                        rootCard = card;
                        break;
                    }
                }
            }

            // Focus is requested even when no card matched, so selection still moves before the
            // not-found toast.
            selectAndFocusNode(kind, startResourceName);

            if (rootCard == null) {
                showToast("Cannot simulate request: card not found for " + startResourceName);
                return;
            }

            // Find outgoing routes from rootCard (Hop 1)
            List<TopologyEdge> hop1Edges = new ArrayList<>();
            // Edges are compared by card identity, not by name.
            for (TopologyEdge edge : activeEdges) {
                if (edge.source == rootCard) {
                    hop1Edges.add(edge);
                }
            }

            // With the fallback, the particle runs from a neighbour into the root. Hop 2 then
            // searches the root's outgoing edges, which are empty by the time this branch runs, so
            // the trace completes at the root after one hop.
            if (hop1Edges.isEmpty()) {
                // No outgoing routes: fall back to the first incoming edge where the root is the target
                for (TopologyEdge edge : activeEdges) {
                    if (edge.target == rootCard) {
                        hop1Edges.add(edge);
                        break;
                    }
                }
            }

            if (hop1Edges.isEmpty()) {
                showToast("No active routing flow edges found for " + startResourceName);
                return;
            }

            showToast("✦ Simulating HTTP Request from [" + startResourceName + "]...");

            // Fly particles for Hop 1
            for (TopologyEdge e1 : hop1Edges) {
                // Hop durations of 450, 380 and 400 ms are passed on as cumulative totals: 450,
                // 830 (450+380) and 1230 (830+400).
                spawnTraceParticle(e1.curve, "#38bdf8", 450, () -> {
                    // Upon arrival at Hop 1 target (e.g. Service or Endpoint), fly to Hop 2
                    List<TopologyEdge> hop2Edges = new ArrayList<>();
                    for (TopologyEdge edge : activeEdges) {
                        // e1.target is read when the particle lands, against the activeEdges list
                        // as it stands then.
                        if (edge.source == e1.target) {
                            hop2Edges.add(edge);
                        }
                    }

                    // An empty hop-2 list ends this branch at the first target.
                    if (hop2Edges.isEmpty()) {
                        // Trace complete at Hop 1 target
                        evaluateAndCompleteTrace(startResourceName, e1.target, 450);
                    } else {
                        // Each edge fans out into its own particle, so a service with two
                        // endpoints produces two badges and two summary blocks.
                        for (TopologyEdge e2 : hop2Edges) {
                            spawnTraceParticle(e2.curve, "#38bdf8", 380, () -> {
                                // Upon arrival at Hop 2 target (e.g. Endpoint or Pod), check for Hop 3
                                List<TopologyEdge> hop3Edges = new ArrayList<>();
                                for (TopologyEdge edge : activeEdges) {
                                    if (edge.source == e2.target) {
                                        hop3Edges.add(edge);
                                    }
                                }

                                if (hop3Edges.isEmpty()) {
                                    // Trace complete at Hop 2 target
                                    evaluateAndCompleteTrace(startResourceName, e2.target, 830);
                                } else {
                                    for (TopologyEdge e3 : hop3Edges) {
                                        // The chain stops at three hops; any edges leaving a hop-3
                                        // target are never followed.
                                        spawnTraceParticle(e3.curve, "#38bdf8", 400, () -> {
                                            // Upon arrival at Hop 3 target (e.g. Pod), complete trace
                                            evaluateAndCompleteTrace(startResourceName, e3.target, 1230);
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        private void simulateHttpRequest(String startResourceName) {
            simulateHttpRequest(null, startResourceName);
        }

        /**
         * Spawn a glowing particle to traverse a Bezier CubicCurve arrow
         */
        private void spawnTraceParticle(CubicCurve curve, String color, double durationMs, Runnable onFinish) {
            // The particle ignores the mouse, so it never blocks clicks on the cards it crosses.
            Circle particle = new Circle(6.5, Color.web(color));
            particle.setEffect(new DropShadow(12, Color.web(color, 0.95)));
            particle.setMouseTransparent(true);
            canvasContainer.getChildren().add(particle);
            particle.toFront();

            // Coordinates of bezier curve
            double sx = curve.getStartX();
            double sy = curve.getStartY();
            // Curve coordinates are copied once here, so a card moved mid-flight does not bend the
            // particle's path.
            double c1x = curve.getControlX1();
            double c1y = curve.getControlY1();
            double c2x = curve.getControlX2();
            double c2y = curve.getControlY2();
            double ex = curve.getEndX();
            double ey = curve.getEndY();

            particle.setCenterX(sx);
            particle.setCenterY(sy);

            // 28 steps along the bezier curve
            Timeline flight = new Timeline();
            // The loop runs from 0 to steps inclusive, making 29 keyframes; at 450 ms each step is
            // about 16.07 ms apart.
            int steps = 28;
            double dt = durationMs / steps;

            for (int i = 0; i <= steps; i++) {
                // t runs from 0 to 1; i = 14 gives t = 0.5.
                final double t = i / (double) steps;
                // CubicBezier formula steps
                double invT = 1.0 - t;
                // These are cubic Bernstein weights that always sum to 1. At t = 0.5 they are
                // 0.125, 0.375, 0.375 and 0.125, putting the point halfway along the curve,
                // weighted toward the control points.
                double b0 = invT * invT * invT;
                double b1 = 3 * invT * invT * t;
                double b2 = 3 * invT * t * t;
                double b3 = t * t * t;

                double x = b0 * sx + b1 * c1x + b2 * c2x + b3 * ex;
                double y = b0 * sy + b1 * c1y + b2 * c2y + b3 * ey;

                // Each keyframe jumps the particle to one precomputed point, and x and y are
                // captured per iteration, so the motion is stepped rather than interpolated.
                flight.getKeyFrames().add(new KeyFrame(Duration.millis(i * dt), ev -> {
                    particle.setCenterX(x);
                    particle.setCenterY(y);
                }));
            }

            flight.setOnFinished(e -> {
                // The particle is removed before onFinish runs, so the next hop's particle never
                // overlaps a leftover one.
                if (particle.getParent() != null) {
                    ((Pane) particle.getParent()).getChildren().remove(particle);
                }
                if (onFinish != null) {
                    onFinish.run();
                }
            });
            flight.play();
        }

        /**
         * Evaluate trace configuration, assign statuses to target node, and create trace summary
         */
        private void evaluateAndCompleteTrace(String rootName, VBox destCard, int flightDurationMs) {
            // A branch that lands on a null card produces no badge and no summary.
            if (destCard == null) return;
            // String.valueOf never returns null, so destName is safe to lowercase and to look up
            // below.
            String destName = String.valueOf(destCard.getUserData());

            // A pod destination is judged by its status; any other card is judged by its name.
            PodRow podRow = podRowMap.get(destName);
            boolean isSuccess = true;
            String statusText = "200 OK";
            String color = "#10b981";

            if (podRow != null) {
                String pStatus = podRow.statusProperty().get();
                // Any status other than Running, compared case-insensitively, fails; a Pending pod
                // yields "502 Bad Gateway (Pending)".
                if (!"Running".equalsIgnoreCase(pStatus)) {
                    isSuccess = false;
                    statusText = "502 Bad Gateway (" + pStatus + ")";
                    color = "#ef4444";
                }
            } else {
                // Not a pod, maybe still check if failing
                if (destName.toLowerCase().contains("fail") || destName.toLowerCase().contains("crash")) {
                    isSuccess = false;
                    statusText = "502 Bad Gateway";
                    color = "#ef4444";
                }
            }

            // Integer division plus a random 0 to 11. At 450 ms the result is 15 plus 0 to 11, so
            // 15 to 26 ms; at 1230 ms it is 41 to 52 ms.
            int calculatedLatency = (flightDurationMs / 30) + (int) (Math.random() * 12);
            showTraceOutcomeBadge(destCard, statusText, color, calculatedLatency);

            // Render Trace Summary Row Block inside Inspector Card Column
            List<String[]> hops = new ArrayList<>();
            // The four hop rows always use the same labels and the first three times; only the
            // root name, destination name, readiness word and last time change.
            hops.add(new String[]{"[1]", "Client ➔ Ingress [" + rootName + "] (TLS Handshake, HTTP/2)", "4.1ms"});
            hops.add(new String[]{"[2]", "Ingress ➔ Cluster Service (Virtual IP Routing)", "6.3ms"});
            hops.add(new String[]{"[3]", "Service ➔ Endpoints Resolution (Target Port)", "1.9ms"});
            // The last hop shows the latency minus 12, so a 15 ms result at 450 ms displays 3ms.
            hops.add(new String[]{"[4]", "Endpoint ➔ Pod Container [" + destName + "] (" + (isSuccess ? "Ready" : "Degraded") + ")", (calculatedLatency - 12) + "ms"});

            // Each completed branch adds its own block; nothing removes earlier ones here.
            renderSimulatedTraceCard(rootName, destName, isSuccess, calculatedLatency, hops);
        }

        private void showTraceOutcomeBadge(VBox targetCard, String statusCode, String color, int latencyMs) {
            if (targetCard == null) return;
            // Latency is shown in whole milliseconds, as computed by the caller.
            Label badge = new Label("✦ " + statusCode + " • " + latencyMs + "ms");
            badge.setStyle(
                    "-fx-background-color: " + color + "; -fx-text-fill: white; -fx-font-weight: 800; " +
                            "-fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 10; " +
                            "-fx-effect: dropshadow(gaussian, " + color + "88, 10, 0.4, 0, 2);");

            // Layout coordinates relative to canvasContainer above target card
            badge.setLayoutX(Math.max(10, targetCard.getLayoutX() + (targetCard.getPrefWidth() / 2) - 40));
            // Both coordinates are clamped to at least 10. A card at x 100 with a preferred width
            // of 200 places the badge at 160; a card at y 20 places it at 10 instead of -4.
            badge.setLayoutY(Math.max(10, targetCard.getLayoutY() - 24));
            canvasContainer.getChildren().add(badge);
            badge.toFront();

            // The badge stays fully visible for 1.2 s, fades over 3.5 s, and is then removed from
            // its parent.
            FadeTransition fade = new FadeTransition(Duration.millis(3500), badge);
            fade.setFromValue(1.0);
            fade.setToValue(0.0);
            fade.setDelay(Duration.millis(1200));
            fade.setOnFinished(e -> {
                if (badge.getParent() != null) {
                    ((Pane) badge.getParent()).getChildren().remove(badge);
                }
            });
            fade.play();
        }

        private void renderSimulatedTraceCard(String rootName, String targetPodName, boolean isSuccess, int totalLatencyMs, List<String[]> hopList) {
            VBox traceBox = new VBox(8);
            traceBox.getStyleClass().add("topology-trace-telemetry-box");

            // Suffixes "12" and "55" turn the six-digit colour into translucent background and
            // border colours.
            String themeCol = isSuccess ? "#10b981" : "#ef4444";
            traceBox.setStyle(
                    "-fx-background-color: " + themeCol + "12; -fx-background-radius: 10; " +
                            "-fx-border-color: " + themeCol + "55; -fx-border-radius: 10; -fx-border-width: 1.5; " +
                            "-fx-padding: 10;");

            // 1. Box Header
            HBox header = new HBox(8);
            header.setAlignment(Pos.CENTER_LEFT);
            FontIcon icon = FontIcon.of(Feather.ACTIVITY, 13);
            icon.setIconColor(Color.web(themeCol));

            Label title = new Label("SIMULATED REQUEST TRACE");
            title.setStyle("-fx-font-weight: 900; -fx-font-size: 11px; -fx-text-fill: " + themeCol + "; -fx-letter-spacing: 0.5px;");

            Region sp = new Region();
            HBox.setHgrow(sp, Priority.ALWAYS);

            // The pill text depends only on isSuccess, so a pod status shown in the badge is not
            // repeated here.
            Label statusPill = new Label(isSuccess ? "200 OK" : "502 BAD GATEWAY");
            statusPill.setStyle("-fx-background-color: " + themeCol + "; -fx-text-fill: white; -fx-font-weight: 900; " +
                    "-fx-font-size: 9.5px; -fx-padding: 2 7; -fx-background-radius: 6;");

            header.getChildren().addAll(icon, title, sp, statusPill);

            // 2. Target Pod Descriptor
            Label summary = new Label("Round-Trip: " + totalLatencyMs + "ms • Route: " + rootName + " ➔ " + (targetPodName.isBlank() ? "None" : targetPodName));
            // The route names the root and destination; a blank destination is shown as "None".
            summary.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: -color-text;");

            // 3. Request Hops List
            VBox hopsBox = new VBox(4);
            hopsBox.setStyle("-fx-padding: 4 0 0 0;");
            // Each hop array must hold exactly three entries: step label, description and time.
            for (String[] hop : hopList) {
                HBox hopRow = new HBox(6);
                hopRow.setAlignment(Pos.CENTER_LEFT);
                Label step = new Label(hop[0]);
                step.setStyle("-fx-font-size: 10px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-min-width: 18;");
                Label desc = new Label(hop[1]);
                desc.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text;");
                HBox.setHgrow(desc, Priority.ALWAYS);
                Label time = new Label(hop[2]);
                time.setStyle("-fx-font-size: 9.5px; -fx-font-family: monospace; -fx-text-fill: " + themeCol + "; -fx-font-weight: 700;");
                hopRow.getChildren().addAll(step, desc, time);
                hopsBox.getChildren().add(hopRow);
            }

            traceBox.getChildren().addAll(header, summary, new Separator(), hopsBox);

            // Insert after the inspector's first child when there is one
            if (inspectorContent.getChildren().size() > 1) {
                // With zero or one child the block is appended; otherwise it goes in right after
                // the first child, so newer traces appear above older ones.
                inspectorContent.getChildren().add(1, traceBox);
            } else {
                inspectorContent.getChildren().add(traceBox);
            }

            // Opens the inspector after the insert, so the new block is already in place when it
            // shows.
            openInspector();
        }
}
