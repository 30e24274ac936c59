/*
 * Builds a JavaFX details drawer for a Helm chart, with header controls and three tabs: a chart
 * overview, the chart's default values YAML and ready-made CLI commands. The constructor wires up
 * the buttons, registers the tabs with the base pane and starts in an empty state. bindChart
 * stores the chart, the optional installed release, the context and the namespace, then either
 * returns to the empty state or restyles the header and rebuilds every tab. buildOverview and
 * buildGuidance read the stored context and namespace, so bindChart must assign those fields
 * before it calls them. The callbacks set through the setters are read only when a button is
 * clicked, so they can be registered before or after binding.
 */
package com.jalvezo.studio.view.modules.helm;

import com.jalvezo.studio.modules.ui.HelmAppsView;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class HelmChartDetailsPane extends AbstractDetailsPane {

    /**
     * buildOverview and showEmptyState both clear and refill this box; the scroll pane wraps it
     * once and is never rebuilt.
     */
    private final VBox overviewContainer = new VBox(14);
    private final ScrollPane overviewScroll = new ScrollPane(overviewContainer);

    /**
     * Field initializers run before the constructor body, so this area already exists when the
     * constructor places it in the values tab.
     */
    private final TextArea valuesArea = readonly();

    /**
     * buildGuidance fills this box, and showEmptyState leaves it empty.
     */
    private final VBox guidanceContainer = new VBox(14);
    private final ScrollPane guidanceScroll = new ScrollPane(guidanceContainer);

    /**
     * bindChart changes the label to "Upgrade / Diff" when a release exists; showEmptyState
     * disables the button.
     */
    private final Button actionBtn = new Button("Install");
    /**
     * Hidden and unmanaged until bindChart receives a non-null release, so the header HBox leaves
     * no gap for it.
     */
    private final Button releasesBtn = new Button("Releases Explorer");
    private final Button closeBtn = new Button();
    /**
     * Shows either "INSTALLED" or the chart category; showEmptyState blanks its text, graphic and
     * style classes.
     */
    private final Label statusBadge = new Label();

    /**
     * Together with currentRelease, this is read by the click handlers and builders at the moment
     * they run, not when they were created.
     */
    private HelmAppsView.HelmApp currentApp;
    private HelmAppsView.InstalledRelease currentRelease;
    /**
     * Starts at "default", and bindChart replaces a null or blank argument with the same value, so
     * builders never receive an empty context.
     */
    private String currentContext = "default";
    private String currentNamespace = "default";

    /**
     * Each callback may stay null; every handler checks for null before calling it, so a click
     * does nothing until a setter is used.
     */
    private java.util.function.Consumer<HelmAppsView.HelmApp> onAction;
    private java.util.function.Consumer<String> onNavigate;
    private Runnable onClose;

    public HelmChartDetailsPane() {
        // Enable header and titles
        eyebrow.setText("Helm Application Store");
        // Both visibility and managed are set, so the label is drawn and also takes its place in
        // the layout.
        eyebrow.setVisible(true);
        eyebrow.setManaged(true);

        title.setText("Chart details");
        title.setVisible(true);
        title.setManaged(true);

        // Setup Overview tab
        overviewScroll.setFitToWidth(true);
        overviewScroll.getStyleClass().add("details-scroll");
        overviewContainer.setPadding(new Insets(14, 16, 16, 16));

        // Setup Guidance tab
        guidanceScroll.setFitToWidth(true);
        guidanceScroll.getStyleClass().add("details-scroll");
        guidanceContainer.setPadding(new Insets(14, 16, 16, 16));

        // Header status badge / action buttons
        actionBtn.getStyleClass().addAll("details-action-btn-primary", "helm-details-action-btn");
        actionBtn.setGraphic(icon(Feather.DOWNLOAD, "#ffffff", 12));
        actionBtn.setCursor(Cursor.HAND);
        actionBtn.setFocusTraversable(false);
        // Reads currentApp at click time, so the callback always gets the chart bound most
        // recently; with no chart or no callback, the click does nothing.
        actionBtn.setOnAction(e -> {
            if (onAction != null && currentApp != null) {
                onAction.accept(currentApp);
            }
        });

        releasesBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        releasesBtn.setGraphic(icon(Feather.EXTERNAL_LINK, "#0284c7", 12));
        releasesBtn.setCursor(Cursor.HAND);
        releasesBtn.setFocusTraversable(false);
        releasesBtn.setTooltip(TooltipSupport.create("Jump to this release in Helm Releases", releasesBtn));
        // Always sends the fixed key "HelmReleases"; which release to show is not passed along.
        releasesBtn.setOnAction(e -> {
            if (onNavigate != null) {
                onNavigate.accept("HelmReleases");
            }
        });
        releasesBtn.setVisible(false);
        releasesBtn.setManaged(false);

        FontIcon closeIcon = new FontIcon(Feather.X);
        closeIcon.setIconSize(13);
        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn", "helm-drawer-close-btn");
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setTooltip(TooltipSupport.create("Close Drawer (Esc)", closeBtn));
        // Only calls the callback; the pane does not hide or reset itself.
        closeBtn.setOnAction(e -> {
            if (onClose != null) {
                onClose.run();
            }
        });

        // Insert horizontal controls containing action buttons and close btn at the top of the header
        Region headerSpacer = new Region();
        // The spacer grows to fill the free width, which keeps the badge on the left and pushes
        // the three buttons to the right edge.
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox headerControls = new HBox(8, statusBadge, headerSpacer, releasesBtn, actionBtn, closeBtn);
        headerControls.setAlignment(Pos.CENTER_RIGHT);
        headerControls.getStyleClass().add("details-header-controls");
        // Index 0 places the controls row above any children the header already holds.
        header.getChildren().add(0, headerControls);

        // Values YAML tab elements with action buttons
        Button copyValuesBtn = new Button("Copy YAML", icon(Feather.COPY, "#0284c7", 12));
        copyValuesBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        copyValuesBtn.setCursor(Cursor.HAND);
        copyValuesBtn.setFocusTraversable(false);
        copyValuesBtn.setTooltip(TooltipSupport.create("Copy default values YAML to clipboard", copyValuesBtn));
        copyValuesBtn.setOnAction(e -> {
            // Copies whatever the area shows at click time, which is the placeholder comment when
            // no chart is bound.
            ClipboardSupport.copy(valuesArea.getText(), "Values YAML copied to clipboard.");
        });

        Button editValuesBtn = new Button("Open in YAML Editor", icon(Feather.EDIT_3, "#0284c7", 12));
        editValuesBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        editValuesBtn.setCursor(Cursor.HAND);
        editValuesBtn.setFocusTraversable(false);
        editValuesBtn.setTooltip(TooltipSupport.create("Open in full YAML Editor with validation", editValuesBtn));
        // Needs a bound chart for the dialog title and file name; for a chartName of "redis", the
        // suggested file is "redis-values.yaml".
        editValuesBtn.setOnAction(e -> {
            if (currentApp != null) {
                YamlEditorDialog.open(
                        "Helm Chart Values — " + currentApp.name(),
                        currentApp.chartName() + "-values.yaml",
                        yaml -> {},
                        valuesArea.getText()
                );
            }
        });

        Region valuesSpacer = new Region();
        HBox.setHgrow(valuesSpacer, Priority.ALWAYS);
        HBox valuesToolbar = new HBox(8, valuesSpacer, copyValuesBtn, editValuesBtn);
        valuesToolbar.setAlignment(Pos.CENTER_RIGHT);
        valuesToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        VBox valuesPane = new VBox(8, valuesToolbar, valuesArea);
        valuesPane.setPadding(new Insets(12, 16, 16, 16));
        // Lets the text area take all the height left in the tab below the toolbar.
        VBox.setVgrow(valuesArea, Priority.ALWAYS);

        // Register tabs
        registerTab("overview", "Overview", Feather.INFO, overviewScroll);
        registerTab("values", "Values YAML", Feather.FILE_TEXT, valuesPane);
        registerTab("guidance", "CLI & Guidance", Feather.TERMINAL, guidanceScroll);

        selectTab("overview");
        // Runs last, so the action button is disabled and placeholder text is in place before the
        // pane is first shown.
        showEmptyState();
    }

    /**
     * Binding a null app still stores the release, context and namespace, then resets the pane.
     * For example, context "  " and namespace null are both stored as "default".
     */
    public void bindChart(HelmAppsView.HelmApp app, HelmAppsView.InstalledRelease release, String context, String namespace) {
        this.currentApp = app;
        this.currentRelease = release;
        this.currentContext = context != null && !context.isBlank() ? context : "default";
        this.currentNamespace = namespace != null && !namespace.isBlank() ? namespace : "default";

        if (app == null) {
            showEmptyState();
            return;
        }

        // showEmptyState disabled this button, so every successful bind has to enable it again.
        actionBtn.setDisable(false);
        title.setText(app.name() + " (" + app.chart() + ")");
        eyebrow.setText("Helm Application Store • " + app.category());

        // Installed status and navigate button
        boolean installed = release != null;
        releasesBtn.setVisible(installed);
        releasesBtn.setManaged(installed);

        if (installed) {
            statusBadge.setText("INSTALLED");
            statusBadge.setGraphic(icon(Feather.CHECK_CIRCLE, "#10b981", 11));
            // setAll replaces the whole class list rather than adding to it, so switching between
            // installed and uninstalled charts never piles up classes, and it restores the classes
            // that showEmptyState cleared.
            statusBadge.getStyleClass().setAll("helm-store-badge", "helm-badge-installed");
            
            actionBtn.setText("Upgrade / Diff");
            actionBtn.setGraphic(icon(Feather.REFRESH_CW, "#ffffff", 11));
            // Both branches set the same classes; setAll keeps the list from growing with
            // duplicates on repeated binds.
            actionBtn.getStyleClass().setAll("details-action-btn-primary", "helm-details-action-btn");
        } else {
            // Locale.ROOT keeps upper-casing the same on every system locale; in Turkish, for
            // example, "i" would otherwise become a dotted capital I.
            statusBadge.setText(app.category().toUpperCase(java.util.Locale.ROOT));
            statusBadge.setGraphic(icon(Feather.BOX, "#0284c7", 11));
            statusBadge.getStyleClass().setAll("helm-store-badge", "helm-badge-category");
            
            actionBtn.setText("Install");
            actionBtn.setGraphic(icon(Feather.DOWNLOAD, "#ffffff", 11));
            actionBtn.getStyleClass().setAll("details-action-btn-primary", "helm-details-action-btn");
        }

        // Populate panes
        buildOverview(app, release);
        // A null or blank defaultValues becomes a YAML comment naming the chart, so the tab is
        // never blank.
        valuesArea.setText(app.defaultValues() != null && !app.defaultValues().isBlank()
                ? app.defaultValues()
                : "# No default configuration overrides required for " + app.name());

        buildGuidance(app, release);
    }

    private void buildOverview(HelmAppsView.HelmApp app, HelmAppsView.InstalledRelease release) {
        // Clearing first makes each bind replace the cards rather than add to them.
        overviewContainer.getChildren().clear();

        // Description Card
        Label descTitle = new Label("Description");
        descTitle.getStyleClass().add("helm-details-section-title");
        Label descText = new Label(app.desc());
        descText.setWrapText(true);
        descText.getStyleClass().add("helm-details-desc-text");
        VBox descCard = new VBox(8, descTitle, descText);
        descCard.getStyleClass().addAll("helm-details-card", "jalvezo-card");

        // Specs Card
        Label specsTitle = new Label("Chart Specifications");
        specsTitle.getStyleClass().add("helm-details-section-title");

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(10);

        // Post-increment gives the six fixed rows indices 0 to 5; a release adds rows 6, 7 and 8.
        int row = 0;
        addRow(grid, row++, "Full Chart Name", app.chart());
        addRow(grid, row++, "Repository Name", app.repoName());
        addRow(grid, row++, "Repository URL", app.repoUrl());
        addRow(grid, row++, "Category", app.category());
        addRow(grid, row++, "Active Context", currentContext);
        addRow(grid, row++, "Target Namespace", currentNamespace);

        if (release != null) {
            addRow(grid, row++, "Release Name", release.name());
            addRow(grid, row++, "Release Status", release.status());
            addRow(grid, row++, "Deployed Chart", release.chart());
        }

        VBox specsCard = new VBox(8, specsTitle, grid);
        specsCard.getStyleClass().addAll("helm-details-card", "jalvezo-card");

        // Installation Requirements/Hint
        Label reqTitle = new Label("Recommended Architecture");
        reqTitle.getStyleClass().add("helm-details-section-title");
        // A blank hint is replaced by generic text; unlike defaultValues, this value has no null
        // check.
        Label reqText = new Label(app.installHint().isBlank()
                ? "This chart is verified to run out of the box on standard Kubernetes clusters with default values."
                : app.installHint());
        reqText.setWrapText(true);
        reqText.getStyleClass().add("helm-details-desc-text");
        VBox reqCard = new VBox(8, reqTitle, reqText);
        reqCard.getStyleClass().addAll("helm-details-card", "jalvezo-card");

        overviewContainer.getChildren().addAll(descCard, specsCard, reqCard);
    }

    private void buildGuidance(HelmAppsView.HelmApp app, HelmAppsView.InstalledRelease release) {
        // The whole guidance tab is rebuilt on each bind, so the commands always match the current
        // chart and namespace.
        guidanceContainer.getChildren().clear();

        // 1. Pre-configured CLI commands
        Label cliTitle = new Label("Helm CLI Commands");
        cliTitle.getStyleClass().add("helm-details-section-title");

        // Uses the real release name when installed; otherwise a chartName of "redis" gives the
        // placeholder "my-redis".
        String releaseName = release != null ? release.name() : "my-" + app.chartName();
        String repoAddCmd = "helm repo add " + app.repoName() + " " + app.repoUrl();
        String repoUpdateCmd = "helm repo update " + app.repoName();
        // With no release, a chart of "bitnami/redis" and the default namespace, this gives "helm
        // install my-redis bitnami/redis -n default --create-namespace -f values.yaml"; an
        // installed release gets "helm upgrade" without the namespace-creation flag.
        String installCmd = release != null
                ? "helm upgrade " + releaseName + " " + app.chart() + " -n " + currentNamespace + " -f values.yaml"
                : "helm install " + releaseName + " " + app.chart() + " -n " + currentNamespace + " --create-namespace -f values.yaml";

        // The shown text and the copied text are the same string, joined with the platform line
        // separator.
        String allCli = repoAddCmd + System.lineSeparator() + repoUpdateCmd + System.lineSeparator() + installCmd;

        TextArea cliArea = new TextArea(allCli);
        cliArea.setEditable(false);
        cliArea.setWrapText(false);
        // Four rows leave room for the three commands without the area looking cramped.
        cliArea.setPrefRowCount(4);
        cliArea.getStyleClass().addAll("details-text", "helm-cli-snippet");

        Button copyCliBtn = new Button("Copy CLI Commands", icon(Feather.COPY, "#0284c7", 12));
        copyCliBtn.getStyleClass().addAll("toolbar-btn", "ghost");
        // The lambda captures the string built for this bind; the next bind replaces this button
        // along with the commands.
        copyCliBtn.setOnAction(e -> ClipboardSupport.copy(allCli, "CLI commands copied to clipboard."));

        HBox cliBar = new HBox(8, copyCliBtn);
        cliBar.setAlignment(Pos.CENTER_RIGHT);

        VBox cliCard = new VBox(8, cliTitle, cliArea, cliBar);
        cliCard.getStyleClass().addAll("helm-details-card", "jalvezo-card");

        // 2. Steps visual guidance
        Label stepsTitle = new Label("Installation Steps");
        stepsTitle.getStyleClass().add("helm-details-section-title");

        VBox stepsList = new VBox(8);
        stepsList.getChildren().addAll(
            stepItem("1", "Register Chart Repository", "Adds the upstream repository URL to your local Helm repository cache."),
            stepItem("2", "Synchronize Index", "Pulls the latest chart index and version metadata from the repository."),
            stepItem("3", "Deploy to Namespace", "Installs the release in the '" + currentNamespace + "' namespace with configured values.")
        );

        VBox stepsCard = new VBox(8, stepsTitle, stepsList);
        stepsCard.getStyleClass().addAll("helm-details-card", "jalvezo-card");

        guidanceContainer.getChildren().addAll(cliCard, stepsCard);
    }

    /**
     * Builds one numbered row; a fixed 24 by 24 minimum size keeps the number badge from shrinking
     * when the description wraps.
     */
    private Node stepItem(String stepNumber, String stepTitle, String stepDesc) {
        Label num = new Label(stepNumber);
        num.getStyleClass().add("helm-step-number");
        num.setPrefSize(24, 24);
        num.setMinSize(24, 24);
        num.setAlignment(Pos.CENTER);
        
        Label title = new Label(stepTitle);
        title.getStyleClass().add("helm-step-title");

        Label desc = new Label(stepDesc);
        desc.setWrapText(true);
        desc.getStyleClass().add("helm-step-desc");

        VBox text = new VBox(2, title, desc);
        HBox item = new HBox(10, num, text);
        item.setAlignment(Pos.TOP_LEFT);
        return item;
    }

    private void addRow(GridPane grid, int row, String label, String value) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("helm-details-meta-key");
        // The fixed minimum width keeps key labels from being squeezed, so the value column stays
        // aligned.
        lbl.setMinWidth(130);

        // A null or blank value is shown as an em dash, so empty rows still line up in the grid.
        Label val = new Label(value != null && !value.isBlank() ? value : "—");
        val.getStyleClass().add("helm-details-meta-val");
        val.setWrapText(true);

        // addRow puts the key in column 0 and the value in column 1 of the given row.
        grid.addRow(row, lbl, val);
    }

    /**
     * Resets the header, badge and tabs without touching the stored callbacks; bindChart calls it
     * for a null app, and the constructor calls it at startup.
     */
    private void showEmptyState() {
        title.setText("Select a chart");
        eyebrow.setText("Helm Application Store");
        statusBadge.setText("");
        statusBadge.setGraphic(null);
        // Clearing removes every badge class, so the empty badge has no styling; bindChart sets
        // the classes again with setAll.
        statusBadge.getStyleClass().clear();
        actionBtn.setDisable(true);
        releasesBtn.setVisible(false);
        releasesBtn.setManaged(false);

        overviewContainer.getChildren().clear();
        Label emptyLabel = new Label("Click any chart card in the store to view detailed specifications, configuration values, and installation commands.");
        emptyLabel.setWrapText(true);
        emptyLabel.getStyleClass().add("helm-details-empty-text");
        overviewContainer.getChildren().add(emptyLabel);

        valuesArea.setText("# Select a chart to view default values YAML.");
        guidanceContainer.getChildren().clear();
    }

    /**
     * Each setter replaces the earlier callback; passing null turns the related button into a
     * no-op.
     */
    public void setOnAction(java.util.function.Consumer<HelmAppsView.HelmApp> callback) {
        this.onAction = callback;
    }

    public void setOnNavigate(java.util.function.Consumer<String> onNavigate) {
        this.onNavigate = onNavigate;
    }

    public void setOnClose(Runnable callback) {
        this.onClose = callback;
    }

    /**
     * Called from the field initializer; the grow hint only takes effect once the area is placed
     * inside a VBox.
     */
    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(false);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().addAll("details-text", "helm-values-textarea");
        return area;
    }

    /**
     * Color.web parses hex strings such as "#0284c7" and throws IllegalArgumentException for a
     * malformed colour.
     */
    private FontIcon icon(Feather feather, String color, int size) {
        FontIcon icon = new FontIcon(feather);
        icon.setIconColor(Color.web(color));
        icon.setIconSize(size);
        return icon;
    }
}
