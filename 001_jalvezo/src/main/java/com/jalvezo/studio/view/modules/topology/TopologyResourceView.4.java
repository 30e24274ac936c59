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
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.view.util.TooltipSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A BorderPane whose fields hold both the controls it builds once and the selection and data state
 * that the builders and lookups share.
 */
public class TopologyResourceView extends BorderPane {

    /**
     * Every sort and grouping action re-reads this text, so a re-render keeps whatever filter is
     * active.
     */
    private final TextField filterField = new TextField();
    /**
     * selectCanvasCard scans only the direct children of this pane, and only VBox children can be
     * selected.
     */
    private final Pane canvasContainer = new Pane();
    /**
     * The drawer is toggled through visible and managed together, so a hidden drawer also takes no
     * layout space.
     */
    private final VBox inspectorBox = new VBox(12);
    private final ScrollPane inspectorScroll = new ScrollPane(inspectorContent);
    /**
     * open and close keep this toggle's selected state in step with the drawer's visibility.
     */
    private final ToggleButton inspectorToggleBtn = new ToggleButton("Inspector");
    private final Button copyNameBtn = new Button();

    /**
     * Blank means nothing is selected; the copy button does nothing while it is blank, and
     * closeInspector resets it to "".
     */
    private String currentSelectedName = "";
    /**
     * At most one canvas card is selected at a time; it carries the "selected" style class and the
     * enlarged glow until it is replaced or the inspector closes.
     */
    private Node selectedCanvasCard = null;
    /**
     * closeInspector clears this field and, when it was set, asks highlightPipelineLineage to drop
     * its highlight by passing nulls.
     */
    private VBox selectedPipelineCard = null;
    private final HBox lineageBanner = new HBox(8);
    private final Label lineageText = new Label();

    /**
     * The orderings a column's sort menu can record for its stage.
     */
    private enum StageSort {DEFAULT, NAME_ASC, NAME_DESC, ISSUES_FIRST}
    /**
     * Keyed by the stepNumber given to createColumn; a stage gets an entry only once an item in
     * its sort menu has been picked.
     */
    private final Map<Integer, StageSort> columnSorts = new HashMap<>();
    /**
     * Starts true, and only the stage 4 menu offers a toggle for it.
     */
    private boolean groupPodsByOwner = true;

    /**
     * These lists start empty, so the find methods return empty lists until rows are assigned.
     */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();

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
}
