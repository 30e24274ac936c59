/*
 * Shows a modal account dialog that reads the stored operator identity, shows it in a profile card
 * or an edit form, and lists workspace, server and diagnostic details under two tabs. All view
 * state lives in two fields, isEditing and currentTab; any change to them is followed by
 * renderView, which clears the container and rebuilds every card from freshly loaded config.
 * Saving validates the email and role, writes them through the setup wizard, starts a server
 * registration and then re-renders. Network work (reachability probe, sync) runs off the FX thread
 * and posts its UI updates back with Platform.runLater.
 */
package com.jalvezo.studio.view.component.dialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;

/**
 * Tabbed dialog to manage the operator identity,
 * showing the active Kubernetes cluster context and workstation properties.
 */
public final class UserProfileDialog {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    /**
     * Roles offered in the edit form's combo box; List.of makes it immutable, and a stored role
     * not in this list is shown in the combo as "Developer".
     */
    public static final List<String> DEFAULT_ROLES = List.of(
            "Developer", "DevOps Engineer", "Tester / QA Engineer",
            "SRE", "Platform Engineer", "Cloud Engineer",
            "Security Engineer", "Data Engineer", "Architect",
            "Team Lead", "Engineering Manager", "Other"
    );

    /**
     * The two tabs under the profile card; declaration order is the order the buttons appear in
     * the tab bar.
     */
    public enum TabView {
        WORKSPACE("☸ Workspace & Cluster"),
        SYSTEM_DIAGNOSTICS("⚙ System & Support");

        /**
         * Button text for the tab, including its leading symbol.
         */
        private final String label;

        TabView(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Created per dialog instance; used both to load the stored config on every render and to save
     * an edited identity.
     */
    private final com.jalvezo.studio.core.setup.SetupWizard setupWizard;
    /**
     * Used by the Sync Now button and by Save & Sync to send the identity to the server.
     */
    private final com.jalvezo.studio.core.server.JalvezoServerClient serverClient;
    /**
     * Optional callback run after a successful save, before the view is rebuilt; null is allowed
     * and skipped.
     */
    private final Runnable onProfileChanged;
    private final javafx.stage.Stage owner;
    /**
     * Normalised in the constructor, so it is never null; an empty value means no cluster context
     * is active.
     */
    private final String currentContext;
    private final String currentNamespace;

    /**
     * Assigned in open(); until then themeColor treats the theme as light.
     */
    private Dialog<Void> dialog;
    /**
     * Root node that renderView empties and refills; it sits inside the scroll pane for the
     * dialog's whole life.
     */
    private javafx.scene.layout.VBox mainContainer;
    /**
     * When true the top card is the edit form instead of the profile card; set by Edit Profile,
     * cleared by Cancel or a successful save.
     */
    private boolean isEditing = false;
    /**
     * Selected tab; kept across re-renders so editing or saving does not jump back to the first
     * tab.
     */
    private TabView currentTab = TabView.WORKSPACE;

    /**
     * Nulls are normalised here so later code can call isBlank without checks: a null context
     * becomes "" and a null or blank namespace becomes "default".
     */
    private UserProfileDialog(javafx.stage.Stage owner, String currentContext, String currentNamespace, Runnable onProfileChanged) {
        this.setupWizard = new com.jalvezo.studio.core.setup.SetupWizard();
        this.serverClient = new com.jalvezo.studio.core.server.JalvezoServerClient();
        this.owner = owner;
        this.currentContext = currentContext != null ? currentContext : "";
        this.currentNamespace = (currentNamespace != null && !currentNamespace.isBlank()) ? currentNamespace : "default";
        this.onProfileChanged = onProfileChanged;
    }

    /**
     * Convenience entry for callers with no cluster context; it shows "No Cluster Context Active"
     * and namespace "default".
     */
    public static void show(javafx.stage.Stage owner, Runnable onProfileChanged) {
        show(owner, "", "default", onProfileChanged);
    }

    /**
     * Builds a fresh instance per call and opens it; because open ends in showAndWait, this
     * returns only after the dialog is closed.
     */
    public static void show(javafx.stage.Stage owner, String currentContext, String currentNamespace, Runnable onProfileChanged) {
        new UserProfileDialog(owner, currentContext, currentNamespace, onProfileChanged).open();
    }

    /**
     * Order matters here: the dialog and its pane are created and prepared before renderView, so
     * themeColor can already inspect the pane when the first cards are built.
     */
    private void open() {
        dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Account & Workstation Identity");
        
        // The only button type, so the dialog closes only through it or the window's close
        // control; the dialog result is Void and is not read.
        ButtonType closeType = new ButtonType("Close", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(closeType);

        // Preferred size comes from the shared sizing helper with the given base, lower and upper
        // figures; the fixed minimums below are kept in step with the stage minimums set on show.
        double prefW = com.jalvezo.studio.view.util.ResponsiveSizing.width(780, 560, 840);
        double prefH = com.jalvezo.studio.view.util.ResponsiveSizing.height(540, 440, 620);
        javafx.scene.control.DialogPane pane = dialog.getDialogPane();
        pane.setPrefSize(prefW, prefH);
        pane.setMinWidth(540);
        pane.setMinHeight(440);

        // Applies the shared dialog setup under the given style id before content is built.
        com.jalvezo.studio.view.component.dialog.AppDialogSupport.prepare(dialog, "jalvezo-user-profile-dialog");
        // Sets the preferred size again after prepare, so these values are the ones in effect
        // whatever prepare applied.
        pane.setPrefSize(prefW, prefH);

        mainContainer = new javafx.scene.layout.VBox(12);
        mainContainer.setPadding(new javafx.geometry.Insets(2, 2, 8, 2));

        // Builds the first view into mainContainer before it is wrapped, so the scroll pane starts
        // with content.
        renderView();

        // Horizontal scrolling is disabled and content fits the width, so long labels wrap
        // (several use setWrapText) instead of widening the dialog.
        javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(mainContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        
        // Wraps the scroll pane with the shared header (icon, title, subtitle), which stays fixed
        // while the cards scroll.
        dialog.getDialogPane().setContent(com.jalvezo.studio.view.component.dialog.AppDialogSupport.content(
                "fth-user",
                "Account & Workstation Identity",
                "Operator profile, active Kubernetes cluster context, and workstation configuration.",
                scrollPane));

        // The window only exists once the dialog is shown, so the stage minimums are set here; the
        // pattern check skips non-Stage windows.
        dialog.setOnShown(e -> {
            javafx.stage.Window w = dialog.getDialogPane().getScene().getWindow();
            if (w instanceof javafx.stage.Stage s) {
                s.setMinWidth(540);
                s.setMinHeight(440);
            }
        });

        // Blocks the caller while the dialog is open; all button handlers below run during this
        // call.
        dialog.showAndWait();
    }

    /**
     * Picks one of two style values by the current theme; before the dialog exists it always
     * returns the light value.
     */
    private String themeColor(String darkVal, String lightVal) {
        boolean dark = dialog != null && com.jalvezo.studio.view.component.dialog.AppDialogSupport.isDarkTheme(dialog.getDialogPane());
        return dark ? darkVal : lightVal;
    }

    /**
     * Rebuilds the whole view: profile or edit card, then the tab bar, then the selected tab.
     * Config is reread each time, so a save is reflected at once, but anything typed in the edit
     * form and not saved is replaced by the stored values.
     */
    private void renderView() {
        mainContainer.getChildren().clear();

        // Never null: on any load failure this is an empty map and every field below takes its
        // fallback.
        Map<String, Object> config = loadConfig();
        String email = stringValue(config.get("userEmail"), "operator@workstation.local");
        String role = stringValue(config.get("userRole"), "Developer");
        String userId = stringValue(config.get("userId"), "unassigned");
        String installId = stringValue(config.get("installId"), "local-install");
        // Falls back to an empty string, not null, because later code calls capturedAt.isBlank()
        // without a null check.
        String capturedAt = stringValue(config.get("identityCapturedAt"), "");

        // Only the top card depends on isEditing; the tab bar and tab content are shown in both
        // modes.
        if (isEditing) {
            mainContainer.getChildren().add(buildEditCard(email, role));
        } else {
            mainContainer.getChildren().add(buildHeroProfileCard(email, role, capturedAt, userId, installId));
        }

        HBox tabBar = buildSegmentedTabBar();
        mainContainer.getChildren().add(tabBar);

        // Any value other than WORKSPACE shows the diagnostics tab.
        if (currentTab == TabView.WORKSPACE) {
            mainContainer.getChildren().add(buildWorkspaceTab(email, role, userId, installId, capturedAt));
        } else {
            mainContainer.getChildren().add(buildSystemDiagnosticsTab(email, role, userId, installId, capturedAt));
        }
    }

    /**
     * Builds one button per TabView; the selected one gets the "active" style class, and clicking
     * switches currentTab and rebuilds the view.
     */
    private HBox buildSegmentedTabBar() {
        HBox bar = new HBox(6);
        bar.getStyleClass().add("dialog-tab-bar");
        bar.setAlignment(Pos.CENTER_LEFT);

        for (TabView tab : TabView.values()) {
            Button tabBtn = new Button(tab.getLabel());
            tabBtn.getStyleClass().add("dialog-tab-btn");
            tabBtn.setCursor(javafx.scene.Cursor.HAND);
            tabBtn.setFocusTraversable(false);
            // Negative infinity is the value of Region.USE_PREF_SIZE, so each button's minimum
            // equals its preferred width and its label is not cut off when space is short.
            tabBtn.setMinWidth(Double.NEGATIVE_INFINITY);

            if (tab == currentTab) {
                tabBtn.getStyleClass().add("active");
            }

            // Clicking the tab already shown does nothing, which avoids a needless rebuild and
            // another reachability probe.
            tabBtn.setOnAction(e -> {
                if (currentTab != tab) {
                    currentTab = tab;
                    renderView();
                }
            });

            bar.getChildren().add(tabBtn);
        }

        return bar;
    }

    /**
     * Read-only profile card: avatar with initials, email, role, status and edition badges, and
     * Edit and Privacy buttons on the right.
     */
    private javafx.scene.layout.VBox buildHeroProfileCard(String email, String role, String capturedAt, String userId, String installId) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10);
        card.getStyleClass().add("setup-wizard-card");
        card.setPadding(new javafx.geometry.Insets(14, 16, 14, 16));

        HBox topRow = new HBox(14);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // Avatar Initials Container
        javafx.scene.layout.StackPane avatarContainer = new javafx.scene.layout.StackPane();
        // The 50 px box is slightly larger than the 48 px circle, leaving room for the status dot
        // to sit over the circle's lower right edge.
        avatarContainer.setMinSize(50, 50);
        avatarContainer.setMaxSize(50, 50);
        
        javafx.scene.layout.StackPane avatarCircle = new javafx.scene.layout.StackPane();
        avatarCircle.setStyle("-fx-background-color: linear-gradient(to bottom right, #0284c7, #6366f1); -fx-background-radius: 999; -fx-min-width: 48px; -fx-min-height: 48px; -fx-max-width: 48px; -fx-max-height: 48px; -fx-alignment: center; -fx-effect: dropshadow(gaussian, rgba(2, 132, 199, 0.35), 6, 0, 0, 2);");
        
        // Two letters taken from the email's local part; see deriveInitials for the cases.
        String initials = deriveInitials(email);
        javafx.scene.control.Label initialsLabel = new javafx.scene.control.Label(initials);
        initialsLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: 800; -fx-text-fill: #ffffff;");
        avatarCircle.getChildren().add(initialsLabel);

        // Active indicator dot (bottom right of avatar)
        javafx.scene.layout.StackPane statusDot = new javafx.scene.layout.StackPane();
        statusDot.setMinSize(12, 12);
        statusDot.setMaxSize(12, 12);
        statusDot.setStyle("-fx-background-color: #22c55e; -fx-background-radius: 999; -fx-border-color: #ffffff; -fx-border-width: 2; -fx-border-radius: 999;");
        // Places the dot in the container's lower right corner; it is added after the circle so it
        // draws on top.
        javafx.scene.layout.StackPane.setAlignment(statusDot, Pos.BOTTOM_RIGHT);
        
        avatarContainer.getChildren().addAll(avatarCircle, statusDot);

        // Operator details container
        javafx.scene.layout.VBox userDetails = new javafx.scene.layout.VBox(4);
        // The details column takes all spare width, which pushes the action buttons to the right
        // edge.
        HBox.setHgrow(userDetails, javafx.scene.layout.Priority.ALWAYS);
        
        javafx.scene.control.Label emailLabel = new javafx.scene.control.Label(email);
        emailLabel.setWrapText(true);
        emailLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: 800; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        
        // Row for role badge, status and edition tags
        javafx.scene.layout.FlowPane badgeRow = new javafx.scene.layout.FlowPane(javafx.geometry.Orientation.HORIZONTAL, 6, 4);
        badgeRow.setAlignment(Pos.CENTER_LEFT);
        
        // Icon chosen by keyword match on the role text, so custom roles still get an icon.
        org.kordamp.ikonli.javafx.FontIcon roleIcon = org.kordamp.ikonli.javafx.FontIcon.of(resolveRoleFeather(role));
        roleIcon.setIconSize(12);
        roleIcon.setIconColor(javafx.scene.paint.Color.web(themeColor("#38bdf8", "#0284c7")));
        
        javafx.scene.control.Label roleBadge = new javafx.scene.control.Label(role, roleIcon);
        roleBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-padding: 2 8; -fx-background-radius: 10; -fx-background-color: " + themeColor("rgba(56, 189, 248, 0.16)", "rgba(2, 132, 199, 0.14)") + "; -fx-text-fill: " + themeColor("#38bdf8", "#0284c7") + "; -fx-border-color: " + themeColor("rgba(56, 189, 248, 0.35)", "rgba(2, 132, 199, 0.35)") + "; -fx-border-radius: 10; -fx-graphic-text-gap: 5;");
        
        javafx.scene.control.Label statusPill = new javafx.scene.control.Label("● Active Workstation");
        statusPill.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-padding: 2 8; -fx-background-radius: 10; -fx-background-color: rgba(34, 197, 94, 0.12); -fx-text-fill: " + themeColor("#4ade80", "#16a34a") + "; -fx-border-color: rgba(34, 197, 94, 0.3); -fx-border-radius: 10;");

        // The version is read from AppConfig each time the card is built.
        javafx.scene.control.Label tierBadge = new javafx.scene.control.Label("Community Edition (" + com.jalvezo.studio.config.AppConfig.getVersion() + ")");
        tierBadge.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-padding: 2 8; -fx-background-radius: 10; -fx-background-color: " + themeColor("rgba(148, 163, 184, 0.16)", "rgba(100, 116, 139, 0.12)") + "; -fx-text-fill: " + themeColor("#b3c1ee", "#64748b") + "; -fx-border-color: " + themeColor("rgba(148, 163, 184, 0.3)", "rgba(100, 116, 139, 0.25)") + "; -fx-border-radius: 10;");
        
        badgeRow.getChildren().addAll(roleBadge, statusPill, tierBadge);
        
        userDetails.getChildren().addAll(emailLabel, badgeRow);

        // Quick profile action buttons on the right
        HBox rightActions = new HBox(8);
        rightActions.setAlignment(Pos.CENTER_RIGHT);

        Button editBtn = new Button("Edit Profile", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.EDIT_2));
        editBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        editBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        editBtn.setCursor(javafx.scene.Cursor.HAND);
        // Switches the top card to the edit form; the current tab stays selected.
        editBtn.setOnAction(e -> {
            isEditing = true;
            renderView();
        });

        Button privacyBtn = new Button("Privacy", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.SHIELD));
        privacyBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        privacyBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        privacyBtn.setCursor(javafx.scene.Cursor.HAND);
        privacyBtn.setOnAction(e -> {
            // Uses the dialog's own window as owner so the privacy dialog opens above this one;
            // falls back to the owner stage if the scene is not attached yet.
            javafx.stage.Window currentWin = (dialog != null && dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null) ? 
                    dialog.getDialogPane().getScene().getWindow() : owner;
            com.jalvezo.studio.core.setup.PrivacyPreferencesDialog.show(currentWin);
        });

        rightActions.getChildren().addAll(editBtn, privacyBtn);

        topRow.getChildren().addAll(avatarContainer, userDetails, rightActions);
        card.getChildren().add(topRow);

        return card;
    }

    /**
     * Workspace tab: cluster context card above the server and SSO card.
     */
    private javafx.scene.layout.VBox buildWorkspaceTab(String email, String role, String userId, String installId, String capturedAt) {
        javafx.scene.layout.VBox tabContent = new javafx.scene.layout.VBox(12);

        // 1. Kubernetes Context card
        javafx.scene.layout.VBox clusterCard = buildClusterContextCard(email, role, userId, installId, capturedAt);
        
        // 2. Jalvezo Server & Cloud Connectivity Card
        javafx.scene.layout.VBox serverCard = buildServerAndCloudCard(userId, installId, email, role);

        tabContent.getChildren().addAll(clusterCard, serverCard);
        return tabContent;
    }

    /**
     * Shows the context and namespace passed in at open time; they are not reread from kubeconfig
     * while the dialog is open.
     */
    private javafx.scene.layout.VBox buildClusterContextCard(String email, String role, String userId, String installId, String capturedAt) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10);
        card.getStyleClass().add("setup-wizard-card");
        card.setPadding(new javafx.geometry.Insets(14, 16, 14, 16));

        javafx.scene.control.Label title = new javafx.scene.control.Label("ACTIVE KUBERNETES CONTEXT");
        title.getStyleClass().add("setup-wizard-text-title");

        HBox contentRow = new HBox(14);
        contentRow.setAlignment(Pos.CENTER_LEFT);

        javafx.scene.layout.VBox contextDetails = new javafx.scene.layout.VBox(5);
        HBox.setHgrow(contextDetails, javafx.scene.layout.Priority.ALWAYS);

        // Blank counts as no context; the constructor has already turned null into "".
        boolean hasContext = currentContext != null && !currentContext.isBlank();
        String displayContext = hasContext ? currentContext : "No Cluster Context Active";
        
        // Cluster line
        HBox ctxLine = new HBox(8);
        ctxLine.setAlignment(Pos.CENTER_LEFT);
        
        org.kordamp.ikonli.javafx.FontIcon ctxIcon = org.kordamp.ikonli.javafx.FontIcon.of(
                hasContext ? org.kordamp.ikonli.feather.Feather.BOX : org.kordamp.ikonli.feather.Feather.ALERT_CIRCLE);
        ctxIcon.setIconSize(13);
        // The warning colour is fixed for both themes; only the active-context colour follows the
        // theme.
        ctxIcon.setIconColor(javafx.scene.paint.Color.web(hasContext ? themeColor("#38bdf8", "#0284c7") : "#eab308"));
        
        javafx.scene.control.Label ctxTitle = new javafx.scene.control.Label("Context: ");
        ctxTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        
        javafx.scene.control.Label ctxValue = new javafx.scene.control.Label(displayContext);
        ctxValue.setWrapText(true);
        ctxValue.setMaxWidth(Double.MAX_VALUE);
        ctxValue.setStyle("-fx-font-family: monospace; -fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: " + (hasContext ? themeColor("#38bdf8", "#0284c7") : themeColor("#94a3b8", "#64748b")) + ";");
        
        ctxLine.getChildren().addAll(ctxIcon, ctxTitle, ctxValue);

        // Namespace line
        HBox nsLine = new HBox(8);
        nsLine.setAlignment(Pos.CENTER_LEFT);
        // The config path in this label is fixed text, not read from the environment.
        javafx.scene.control.Label nsLabel = new javafx.scene.control.Label("Namespace: " + currentNamespace + "  •  Config: ~/.kube/config");
        nsLabel.setWrapText(true);
        nsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
        nsLine.getChildren().add(nsLabel);

        contextDetails.getChildren().addAll(ctxLine, nsLine);

        // Quick copy actions
        Button copySummaryBtn = new Button("Copy Summary", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CLIPBOARD));
        copySummaryBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        copySummaryBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        copySummaryBtn.setCursor(javafx.scene.Cursor.HAND);
        // Builds the summary when clicked, so host, server URL and telemetry flag are current at
        // copy time; the identity values are those from the last render.
        copySummaryBtn.setOnAction(e -> {
            String summary = buildDiagnosticSummary(email, role, userId, installId, currentContext, currentNamespace, capturedAt);
            javafx.scene.input.ClipboardContent clipboardContent = new javafx.scene.input.ClipboardContent();
            clipboardContent.putString(summary);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(clipboardContent);
            Toast.show("Diagnostic identity summary copied to clipboard.");
        });

        contentRow.getChildren().addAll(contextDetails, copySummaryBtn);

        card.getChildren().addAll(title, contentRow);
        return card;
    }

    /**
     * Server row with a live reachability badge and a Sync button, and an SSO row whose text and
     * button reflect the stored SSO session.
     */
    private javafx.scene.layout.VBox buildServerAndCloudCard(String userId, String installId, String email, String role) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10);
        card.getStyleClass().add("setup-wizard-card");
        card.setPadding(new javafx.geometry.Insets(14, 16, 14, 16));

        javafx.scene.control.Label title = new javafx.scene.control.Label("JALVEZO SERVER & CLOUD CONNECTIVITY");
        title.getStyleClass().add("setup-wizard-text-title");

        // Server Row
        HBox serverRow = new HBox(12);
        serverRow.setAlignment(Pos.CENTER_LEFT);
        
        javafx.scene.layout.VBox serverInfo = new javafx.scene.layout.VBox(3);
        HBox serverHeader = new HBox(8);
        serverHeader.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.control.Label serverLabel = new javafx.scene.control.Label("Server Endpoint");
        serverLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        
        // Neutral placeholder shown until the async probe below replaces text and style on the FX
        // thread.
        javafx.scene.control.Label reachabilityBadge = new javafx.scene.control.Label("Checking reachability...");
        reachabilityBadge.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-padding: 1 6; -fx-background-radius: 8; -fx-background-color: rgba(100, 116, 139, 0.12); -fx-text-fill: #64748b;");
        
        serverHeader.getChildren().addAll(serverLabel, reachabilityBadge);
        
        // Read once per render; the same URL is shown, probed at once by checkServerReachability
        // and probed again after each successful sync.
        String serverUrl = com.jalvezo.studio.config.AppConfig.getServerBaseUrl();
        javafx.scene.control.Label serverVal = new javafx.scene.control.Label(serverUrl);
        serverVal.setWrapText(true);
        serverVal.setMaxWidth(Double.MAX_VALUE);
        serverVal.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
        serverInfo.getChildren().addAll(serverHeader, serverVal);
        HBox.setHgrow(serverInfo, javafx.scene.layout.Priority.ALWAYS);

        // Run async reachability check
        checkServerReachability(serverUrl, reachabilityBadge);

        Button syncBtn = new Button("Sync Now", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.REFRESH_CW));
        syncBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        syncBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        syncBtn.setCursor(javafx.scene.Cursor.HAND);
        // Registers the identity from the last render with the server and restores the button when
        // the future completes or fails.
        syncBtn.setOnAction(e -> {
            // Disabling prevents a second request while one is in flight; both completion paths
            // below re-enable it.
            syncBtn.setDisable(true);
            syncBtn.setText("Syncing...");
            
            String version = com.jalvezo.studio.config.AppConfig.getVersion();
            // Completion callbacks may run on a non-FX thread, hence each UI update below is
            // posted with Platform.runLater.
            serverClient.registerUserAsync(userId, installId, email, role, version)
                    .thenRun(() -> javafx.application.Platform.runLater(() -> {
                        syncBtn.setDisable(false);
                        syncBtn.setText("Sync Now");
                        Toast.show("Profile synchronized with JalveZo Server.");
                        // refresh reachability
                        checkServerReachability(serverUrl, reachabilityBadge);
                    }))
                    .exceptionally(err -> {
                        // Runs if registration fails or if the thenRun step throws; the badge is
                        // set straight to the local-mode style without a fresh probe.
                        javafx.application.Platform.runLater(() -> {
                            syncBtn.setDisable(false);
                            syncBtn.setText("Sync Now");
                            Toast.show("Server sync note: " + err.getMessage());
                            reachabilityBadge.setText("○ Standalone Local Mode");
                            reachabilityBadge.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-padding: 1 6; -fx-background-radius: 8; -fx-background-color: rgba(234, 179, 8, 0.12); -fx-text-fill: " + themeColor("#fbbf24", "#ca8a04") + ";");
                        });
                        // exceptionally must return a value for the Void future; null completes it
                        // normally.
                        return null;
                    });
        });

        serverRow.getChildren().addAll(serverInfo, syncBtn);

        // Cloud Services & Authentik SSO Connect Row
        HBox cloudRow = new HBox(12);
        cloudRow.setAlignment(Pos.CENTER_LEFT);
        // Panel look for the SSO row; colours differ per theme.
        cloudRow.setStyle("-fx-padding: 8 10; -fx-background-color: " + themeColor("rgba(255, 255, 255, 0.04)", "rgba(148, 163, 184, 0.08)") + "; -fx-background-radius: 8; -fx-border-color: " + themeColor("rgba(255, 255, 255, 0.08)", "rgba(148, 163, 184, 0.15)") + "; -fx-border-radius: 8;");

        javafx.scene.layout.StackPane cloudIcon = new javafx.scene.layout.StackPane(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CLOUD));
        cloudIcon.setStyle("-fx-min-width: 24px; -fx-min-height: 24px; -fx-background-color: " + themeColor("rgba(56, 189, 248, 0.15)", "rgba(2, 132, 199, 0.1)") + "; -fx-background-radius: 6; -fx-alignment: center;");

        javafx.scene.layout.VBox cloudText = new javafx.scene.layout.VBox(2);
        HBox.setHgrow(cloudText, javafx.scene.layout.Priority.ALWAYS);
        
        // A new service instance per render; the session is read through loadSession each time
        // rather than cached here.
        com.jalvezo.studio.ai.AuthentikPkceAuthService ssoService = new com.jalvezo.studio.ai.AuthentikPkceAuthService();

        HBox cloudHeader = new HBox(6);
        cloudHeader.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.control.Label cloudTitle = new javafx.scene.control.Label("Authentik Enterprise SSO");
        cloudTitle.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        javafx.scene.control.Label ssoBadge = new javafx.scene.control.Label();
        cloudHeader.getChildren().addAll(cloudTitle, ssoBadge);

        javafx.scene.control.Label cloudDesc = new javafx.scene.control.Label();
        cloudDesc.setWrapText(true);
        cloudDesc.setMaxWidth(Double.MAX_VALUE);
        cloudDesc.setStyle("-fx-font-size: 10.5px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
        cloudText.getChildren().addAll(cloudHeader, cloudDesc);

        Button cloudBtn = new Button();
        cloudBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary");
        cloudBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        cloudBtn.setCursor(javafx.scene.Cursor.HAND);

        // Sets badge, description and button from the stored session; a session counts as signed
        // in only when its access token is non-null and non-blank.
        Runnable refreshSsoUi = () -> {
            com.jalvezo.studio.ai.AuthentikPkceAuthService.SsoSession session = ssoService.loadSession();
            if (session != null && session.accessToken() != null && !session.accessToken().isBlank()) {
                // Display name prefers a non-blank email, then a non-blank name, then a generic
                // label.
                String who = session.email() != null && !session.email().isBlank()
                        ? session.email()
                        : session.name() != null && !session.name().isBlank()
                        ? session.name()
                        : "Authenticated User";
                ssoBadge.setText("Signed In");
                ssoBadge.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 700; -fx-padding: 1 6; -fx-background-radius: 6; -fx-background-color: " + themeColor("rgba(16, 185, 129, 0.18)", "rgba(16, 185, 129, 0.14)") + "; -fx-text-fill: " + themeColor("#34d399", "#059669") + ";");
                cloudDesc.setText("Authenticated as " + who + " via sso.example (OAuth2 PKCE). Ikuby AI gateway requests use your SSO token.");
                cloudBtn.setText("Sign out SSO");
                cloudBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.LOG_OUT));
            } else {
                ssoBadge.setText("PKCE OIDC");
                ssoBadge.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 700; -fx-padding: 1 6; -fx-background-radius: 6; -fx-background-color: " + themeColor("rgba(56, 189, 248, 0.16)", "rgba(2, 132, 199, 0.12)") + "; -fx-text-fill: " + themeColor("#38bdf8", "#0284c7") + ";");
                cloudDesc.setText("Sign in with JalveZo Authentik SSO (OAuth2 PKCE) to access the Ikuby AI gateway without storing static API keys.");
                cloudBtn.setText("Sign in with JalveZo SSO");
                cloudBtn.setGraphic(org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.LOG_IN));
            }
        };
        // Applies the initial state once; the same runnable is reused after sign-out and handed to
        // the sign-in dialog.
        refreshSsoUi.run();

        // The button toggles: with a stored token it signs out and refreshes in place; otherwise
        // it opens the sign-in dialog.
        cloudBtn.setOnAction(e -> {
            com.jalvezo.studio.ai.AuthentikPkceAuthService.SsoSession existing = ssoService.loadSession();
            if (existing != null && existing.accessToken() != null && !existing.accessToken().isBlank()) {
                ssoService.signOut();
                refreshSsoUi.run();
                return;
            }
            // Null owner if the button is not in a scene; the SSO dialog is then shown without an
            // owner.
            javafx.stage.Window ownerWindow = cloudBtn.getScene() != null ? cloudBtn.getScene().getWindow() : null;
            com.jalvezo.studio.view.component.dialog.JalvezoSsoAuthDialog.showAndWait(ownerWindow, refreshSsoUi);
        });

        cloudRow.getChildren().addAll(cloudIcon, cloudText, cloudBtn);

        card.getChildren().addAll(title, serverRow, cloudRow);
        return card;
    }

    /**
     * Diagnostics tab: identifiers and runtime details above the support tools.
     */
    private javafx.scene.layout.VBox buildSystemDiagnosticsTab(String email, String role, String userId, String installId, String capturedAt) {
        javafx.scene.layout.VBox tabContent = new javafx.scene.layout.VBox(12);

        // 1. System technical details card
        javafx.scene.layout.VBox idCard = buildSystemIdentifiersCard(userId, installId, capturedAt);

        // 2. Support actions + Diagnostics
        javafx.scene.layout.VBox supportCard = buildSupportToolsCard(email, role, userId, installId, capturedAt);

        tabContent.getChildren().addAll(idCard, supportCard);
        return tabContent;
    }

    /**
     * Rows for user ID and install ID with copy buttons, host and runtime details, and
     * registration time.
     */
    private javafx.scene.layout.VBox buildSystemIdentifiersCard(String userId, String installId, String capturedAt) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10);
        card.getStyleClass().add("setup-wizard-card");
        card.setPadding(new javafx.geometry.Insets(14, 16, 14, 16));

        javafx.scene.control.Label title = new javafx.scene.control.Label("TECHNICAL IDENTIFIERS & RUNTIME");
        title.getStyleClass().add("setup-wizard-text-title");

        // Identifier Row 1: User ID
        HBox userRow = buildCopyRow("User ID", userId, "User ID copied to clipboard");
        
        // Identifier Row 2: Install ID
        HBox installRow = buildCopyRow("Install ID", installId, "Installation ID copied to clipboard");

        // Identifier Row 3: Workstation Host & JVM
        HBox hostRow = new HBox(8);
        hostRow.setAlignment(Pos.CENTER_LEFT);
        org.kordamp.ikonli.javafx.FontIcon monitorIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.MONITOR);
        monitorIcon.setIconSize(12);
        monitorIcon.setIconColor(javafx.scene.paint.Color.web(themeColor("#38bdf8", "#0284c7")));
        
        javafx.scene.layout.VBox hostText = new javafx.scene.layout.VBox(2);
        HBox.setHgrow(hostText, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.control.Label hostTitle = new javafx.scene.control.Label("Host & Runtime");
        hostTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        javafx.scene.control.Label hostVal = new javafx.scene.control.Label(resolveHostInfo());
        hostVal.setWrapText(true);
        hostVal.setStyle("-fx-font-size: 11px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
        hostText.getChildren().addAll(hostTitle, hostVal);
        hostRow.getChildren().addAll(monitorIcon, hostText);

        // Identifier Row 4: Captured timestamp
        HBox dateRow = new HBox(8);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        org.kordamp.ikonli.javafx.FontIcon clockIcon = org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CLOCK);
        clockIcon.setIconSize(12);
        clockIcon.setIconColor(javafx.scene.paint.Color.web(themeColor("#94a3b8", "#64748b")));
        
        javafx.scene.layout.VBox dateText = new javafx.scene.layout.VBox(2);
        HBox.setHgrow(dateText, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.control.Label dateTitle = new javafx.scene.control.Label("Registration Status");
        dateTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        // A blank timestamp reads "Local workstation"; otherwise the stored value is reformatted
        // for display.
        String dateVal = capturedAt.isBlank() ? "Local workstation" : formatTimestamp(capturedAt);
        javafx.scene.control.Label dateValLabel = new javafx.scene.control.Label(dateVal);
        dateValLabel.setWrapText(true);
        dateValLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
        dateText.getChildren().addAll(dateTitle, dateValLabel);
        dateRow.getChildren().addAll(clockIcon, dateText);

        card.getChildren().addAll(title, userRow, installRow, hostRow, dateRow);
        return card;
    }

    /**
     * Three support buttons: copy the diagnostic summary, copy the logs path, export a bundle.
     */
    private javafx.scene.layout.VBox buildSupportToolsCard(String email, String role, String userId, String installId, String capturedAt) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(10);
        card.getStyleClass().add("setup-wizard-info-card");
        card.setPadding(new javafx.geometry.Insets(12, 14, 12, 14));

        javafx.scene.control.Label supportTitle = new javafx.scene.control.Label("DIAGNOSTICS & SUPPORT TOOLS");
        supportTitle.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");

        javafx.scene.control.Label supportDesc = new javafx.scene.control.Label("Generate an encrypted diagnostic bundle including local runtime specs to share with JalveZo support.");
        supportDesc.setWrapText(true);
        supportDesc.setStyle("-fx-font-size: 11px; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");

        HBox btnRow = new HBox(8);
        btnRow.setAlignment(Pos.CENTER_RIGHT);

        Button copyAllBtn = new Button("Copy Summary", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CLIPBOARD));
        copyAllBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        copyAllBtn.setStyle("-fx-padding: 4 9; -fx-font-size: 11px;");
        copyAllBtn.setCursor(javafx.scene.Cursor.HAND);
        copyAllBtn.setOnAction(e -> {
            String summary = buildDiagnosticSummary(email, role, userId, installId, currentContext, currentNamespace, capturedAt);
            javafx.scene.input.ClipboardContent clipboardContent = new javafx.scene.input.ClipboardContent();
            clipboardContent.putString(summary);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(clipboardContent);
            Toast.show("Diagnostic identity summary copied to clipboard.");
        });

        Button logDirBtn = new Button("Logs Folder", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.FOLDER));
        logDirBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        logDirBtn.setStyle("-fx-padding: 4 9; -fx-font-size: 11px;");
        logDirBtn.setCursor(javafx.scene.Cursor.HAND);
        logDirBtn.setOnAction(e -> {
            // The path is built from user.home and copied as text; the folder is not opened or
            // checked for existence.
            String logsPath = System.getProperty("user.home") + "/.jalvezo-studio/logs";
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(logsPath);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            Toast.show("Logs path copied: " + logsPath);
        });

        Button bundleBtn = new Button("Export Bundle", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.ARCHIVE));
        bundleBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        bundleBtn.setStyle("-fx-padding: 4 9; -fx-font-size: 11px;");
        bundleBtn.setCursor(javafx.scene.Cursor.HAND);
        // Runs synchronously on the FX thread; any exception is shown in a notice with its message
        // rather than thrown.
        bundleBtn.setOnAction(e -> {
            try {
                java.nio.file.Path bundle = com.jalvezo.studio.core.logging.SupportBundleService.exportBundle();
                NoticeDialog.show("Support Bundle Exported", "Diagnostic bundle generated successfully:\n\n" + bundle.toAbsolutePath());
            } catch (Exception ex) {
                NoticeDialog.show("Export Failed", "Unable to generate bundle: " + ex.getMessage());
            }
        });

        btnRow.getChildren().addAll(copyAllBtn, logDirBtn, bundleBtn);
        card.getChildren().addAll(supportTitle, supportDesc, btnRow);
        return card;
    }

    /**
     * Edit form prefilled with the stored email and role; Save validates, persists, starts a
     * re-registration and returns to the profile card.
     */
    private javafx.scene.layout.VBox buildEditCard(String currentEmail, String currentRole) {
        javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(14);
        card.getStyleClass().add("setup-wizard-card");
        card.setPadding(new javafx.geometry.Insets(16));

        javafx.scene.control.Label editTitle = new javafx.scene.control.Label("Update Operator Profile");
        editTitle.getStyleClass().add("setup-wizard-text-title");

        javafx.scene.control.Label editDesc = new javafx.scene.control.Label("Changes will update your local workstation profile and re-synchronize with JalveZo Server.");
        editDesc.setWrapText(true);
        editDesc.getStyleClass().add("setup-wizard-text-body");

        javafx.scene.control.TextField emailField = new javafx.scene.control.TextField(currentEmail);
        emailField.setPromptText("name@company.com");
        emailField.getStyleClass().add("jalvezo-dialog-input");

        javafx.scene.control.ComboBox<String> roleCombo = new javafx.scene.control.ComboBox<>();
        roleCombo.getItems().setAll(DEFAULT_ROLES);
        // A stored role outside DEFAULT_ROLES would not be selectable, so "Developer" is
        // preselected instead.
        roleCombo.getSelectionModel().select(DEFAULT_ROLES.contains(currentRole) ? currentRole : "Developer");
        roleCombo.setMaxWidth(Double.MAX_VALUE);
        roleCombo.getStyleClass().addAll("jalvezo-dialog-input", "settings-combo-box");

        javafx.scene.control.Label errorLabel = new javafx.scene.control.Label();
        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 800; -fx-text-fill: #ef4444;");
        // Hidden and unmanaged, so it takes no layout space until a validation or save error sets
        // both flags to true.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        HBox actions = new HBox(10);
        actions.setAlignment(Pos.CENTER_RIGHT);

        Button cancelBtn = new Button("Cancel");
        cancelBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        cancelBtn.setCursor(javafx.scene.Cursor.HAND);
        // Discards the form; renderView reloads the stored values, so nothing typed is kept.
        cancelBtn.setOnAction(e -> {
            isEditing = false;
            renderView();
        });

        Button saveBtn = new Button("Save & Sync", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.CHECK));
        saveBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-primary");
        saveBtn.setCursor(javafx.scene.Cursor.HAND);
        saveBtn.setOnAction(e -> {
            String newEmail = emailField.getText() == null ? "" : emailField.getText().trim();
            String newRole = roleCombo.getValue();

            // Email is checked first; with both fields invalid only the email message is shown.
            if (!EMAIL_PATTERN.matcher(newEmail).matches()) {
                errorLabel.setText("Please enter a valid work email.");
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
                return;
            }

            // Guards against an empty selection in the combo.
            if (newRole == null || newRole.isBlank()) {
                errorLabel.setText("Please select a role.");
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
                return;
            }

            try {
                // Save updated identity to the local setup config
                Map<String, Object> updated = setupWizard.saveUserIdentity(newEmail, newRole);
                // IDs come from the map returned by the save, so the registration below uses the
                // stored values; missing ones become "".
                String userId = stringValue(updated.get("userId"), "");
                String installId = stringValue(updated.get("installId"), "");

                // Re-register on Jalvezo Server
                String version = com.jalvezo.studio.config.AppConfig.getVersion();
                // The returned future is not awaited; its outcome is reported by a toast when it
                // completes.
                serverClient.registerUserAsync(userId, installId, newEmail, newRole, version)
                        .thenRun(() -> javafx.application.Platform.runLater(() -> Toast.show("Operator profile synchronized with JalveZo Server.")))
                        .exceptionally(err -> {
                            javafx.application.Platform.runLater(() -> Toast.show("Profile saved locally; server sync note: " + err.getMessage()));
                            return null;
                        });

                isEditing = false;
                Toast.show("Operator profile updated.");
                
                // Runs while the edit state is already cleared, but before the rebuild.
                if (onProfileChanged != null) {
                    onProfileChanged.run();
                }
                // Rebuilds from the reloaded config, showing the saved email and role in the
                // profile card.
                renderView();
            } catch (Exception ex) {
                // On a failed save the form stays open with the typed values and the error message
                // is shown under the fields.
                com.jalvezo.studio.core.logging.LoggerUtil.error("Failed to save updated identity", ex);
                errorLabel.setText("Failed to save: " + ex.getMessage());
                errorLabel.setManaged(true);
                errorLabel.setVisible(true);
            }
        });

        actions.getChildren().addAll(cancelBtn, saveBtn);

        // Row arrangement
        javafx.scene.control.Label emailLbl = new javafx.scene.control.Label("Work Email");
        emailLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        javafx.scene.layout.VBox emailBox = new javafx.scene.layout.VBox(6, emailLbl, emailField);

        javafx.scene.control.Label roleLbl = new javafx.scene.control.Label("Role / Position");
        roleLbl.setStyle("-fx-font-size: 11.5px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        javafx.scene.layout.VBox roleBox = new javafx.scene.layout.VBox(6, roleLbl, roleCombo);

        card.getChildren().addAll(editTitle, editDesc, emailBox, roleBox, errorLabel, actions);
        return card;
    }

    /**
     * Probes the URL on a background thread and writes the result into the given badge on the FX
     * thread.
     */
    private void checkServerReachability(String serverUrl, javafx.scene.control.Label badge) {
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            boolean reachable = false;
            try {
                // A new client per probe, with a 1800 ms connect timeout and the same limit on the
                // request.
                java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                        .connectTimeout(java.time.Duration.ofMillis(1800))
                        .build();
                java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(serverUrl))
                        .timeout(java.time.Duration.ofMillis(1800))
                        .GET()
                        .build();
                java.net.http.HttpResponse<Void> resp = client.send(req, java.net.http.HttpResponse.BodyHandlers.discarding());
                // Any HTTP response counts as reachable, including error statuses such as 404 or
                // 500; only a failure to get a response counts as offline.
                reachable = resp.statusCode() > 0;
            } catch (Exception ignored) {
                reachable = false;
            }
            
            // The result is copied into an effectively final local so the runLater lambda can
            // capture it; a malformed URL, timeout or refused connection all reach here as false.
            final boolean ok = reachable;
            // Label updates must happen on the FX thread; the badge may belong to a view already
            // replaced by a re-render.
            javafx.application.Platform.runLater(() -> {
                if (ok) {
                    badge.setText("● Reachable & Online");
                    badge.setStyle("-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 1 6; -fx-background-radius: 8; -fx-background-color: rgba(34, 197, 94, 0.15); -fx-text-fill: " + themeColor("#4ade80", "#16a34a") + ";");
                } else {
                    badge.setText("○ Standalone Local Mode");
                    badge.setStyle("-fx-font-size: 10px; -fx-font-weight: 600; -fx-padding: 1 6; -fx-background-radius: 8; -fx-background-color: " + themeColor("rgba(148, 163, 184, 0.18)", "rgba(148, 163, 184, 0.15)") + "; -fx-text-fill: " + themeColor("#94a3b8", "#64748b") + ";");
                }
            });
        });
    }

    /**
     * Label and value with a copy button; the value is shown in a monospace font and wraps.
     */
    private HBox buildCopyRow(String label, String value, String toastMsg) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        
        javafx.scene.layout.VBox textBox = new javafx.scene.layout.VBox(2);
        javafx.scene.control.Label titleLabel = new javafx.scene.control.Label(label);
        titleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: " + themeColor("#e8edff", "#101828") + ";");
        
        javafx.scene.control.Label valueLabel = new javafx.scene.control.Label(value);
        valueLabel.setWrapText(true);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        valueLabel.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-text-fill: " + themeColor("#38bdf8", "#0284c7") + ";");
        textBox.getChildren().addAll(titleLabel, valueLabel);
        HBox.setHgrow(textBox, javafx.scene.layout.Priority.ALWAYS);

        Button copyBtn = new Button("Copy", org.kordamp.ikonli.javafx.FontIcon.of(org.kordamp.ikonli.feather.Feather.COPY));
        copyBtn.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        copyBtn.setStyle("-fx-padding: 3 8; -fx-font-size: 11px;");
        copyBtn.setCursor(javafx.scene.Cursor.HAND);
        // Copies the value captured when the row was built, not anything read at click time.
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(value);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            Toast.show(toastMsg);
        });

        row.getChildren().addAll(textBox, copyBtn);
        return row;
    }

    /**
     * Returns a mutable copy of the stored config, or an empty map on any failure; a null result
     * also ends in the catch, since copying null throws inside the try.
     */
    private Map<String, Object> loadConfig() {
        try {
            return new LinkedHashMap<>(setupWizard.loadConfigIfExists());
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Only non-blank strings are used; null, blank or non-string values such as a number 42 yield
     * the fallback.
     */
    private String stringValue(Object value, String fallback) {
        return value instanceof String s && !s.isBlank() ? s : fallback;
    }

    static String deriveInitials(String email) {
        if (email == null || email.isBlank()) return "IK";
        // Local part is everything before the first at-sign; with no at-sign the whole input is
        // used.
        String namePart = email.split("@")[0];
        String[] segments = namePart.split("[._-]");
        // Two initials only when the first two segments split on dot, underscore or hyphen are
        // both non-blank; "first_last" gives "FL", while ".ab" falls through to the next rule and
        // gives ".A".
        if (segments.length >= 2 && !segments[0].isBlank() && !segments[1].isBlank()) {
            return (segments[0].substring(0, 1) + segments[1].substring(0, 1)).toUpperCase(java.util.Locale.ROOT);
        }
        // A single-segment name uses its first two characters, uppercased with the root locale so
        // results do not depend on the default locale.
        if (namePart.length() >= 2) {
            return namePart.substring(0, 2).toUpperCase(java.util.Locale.ROOT);
        }
        return namePart.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Builds a Markdown summary for support: identity, IDs, version, host, cluster context, server
     * URL and telemetry flag. capturedAt must not be null, because isBlank is called on it.
     */
    static String buildDiagnosticSummary(String email, String role, String userId, String installId, String context, String namespace, String capturedAt) {
        String hostInfo = resolveHostInfo();
        // Null or blank context is reported as standalone; namespace falls back to "default" as in
        // the constructor.
        String contextStr = (context == null || context.isBlank()) ? "None (Standalone / Unconnected)" : context;
        String namespaceStr = (namespace == null || namespace.isBlank()) ? "default" : namespace;
        String serverUrl = com.jalvezo.studio.config.AppConfig.getServerBaseUrl();
        boolean telemetry = com.jalvezo.studio.config.AppConfig.isTelemetryEnabled();
        String version = com.jalvezo.studio.config.AppConfig.getVersion();

        // Each value is on its own bullet line; IDs, context and namespace are wrapped in
        // backticks so they render as code.
        return "### JalveZo Studio Operator Identity Diagnostic\n" +
               "- **Operator Email:** " + email + "\n" +
               "- **Engineering Role:** " + role + "\n" +
               "- **User ID:** `" + userId + "`\n" +
               "- **Installation ID:** `" + installId + "`\n" +
               "- **Studio Version:** " + version + "\n" +
               "- **Workstation Host:** " + hostInfo + "\n" +
               "- **Active K8s Context:** `" + contextStr + "`\n" +
               "- **Active Namespace:** `" + namespaceStr + "`\n" +
               "- **JalveZo Server:** " + serverUrl + "\n" +
               "- **Telemetry Enabled:** " + telemetry + "\n" +
               "- **Profile Registered:** " + (capturedAt.isBlank() ? "Local workstation" : capturedAt) + "\n";
    }

    /**
     * Host name, OS and JVM version joined with bullet separators, for example "host • Linux
     * (amd64) • Java 17".
     */
    static String resolveHostInfo() {
        String host = "localhost";
        try {
            host = java.net.InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Environment variables are tried only when the local host lookup throws; HOSTNAME
            // first, then COMPUTERNAME, and "localhost" if both are missing or blank.
            String envHost = System.getenv("HOSTNAME");
            if (envHost == null || envHost.isBlank()) {
                envHost = System.getenv("COMPUTERNAME");
            }
            if (envHost != null && !envHost.isBlank()) {
                host = envHost;
            }
        }
        // The second arguments are used only when a property is absent.
        String osName = System.getProperty("os.name", "Linux");
        String osArch = System.getProperty("os.arch", "amd64");
        String javaVer = "Java " + System.getProperty("java.version", "17");
        return host + " • " + osName + " (" + osArch + ") • " + javaVer;
    }

    static String resolveRoleIcon(String role) {
        if (role == null) return "fas-user";
        String r = role.toLowerCase(java.util.Locale.ROOT);
        if (r.contains("developer")) return "fas-code";
        if (r.contains("devops")) return "fas-server";
        if (r.contains("tester") || r.contains("qa")) return "fas-vial";
        if (r.contains("sre")) return "fas-heartbeat";
        if (r.contains("platform")) return "fas-layer-group";
        if (r.contains("cloud")) return "fas-cloud";
        if (r.contains("security")) return "fas-shield-alt";
        if (r.contains("data")) return "fas-database";
        if (r.contains("architect")) return "fas-cubes";
        if (r.contains("lead")) return "fas-user-tie";
        if (r.contains("manager")) return "fas-briefcase";
        return "fas-user-circle";
    }

    /**
     * Maps a role to a Feather icon by lowercase substring match; the first match wins, so "Team
     * Lead" gives USER_CHECK and a role containing both "developer" and "lead" gives CODE. Null or
     * unmatched roles give USER.
     */
    static org.kordamp.ikonli.feather.Feather resolveRoleFeather(String role) {
        if (role == null) return org.kordamp.ikonli.feather.Feather.USER;
        String r = role.toLowerCase(java.util.Locale.ROOT);
        if (r.contains("developer")) return org.kordamp.ikonli.feather.Feather.CODE;
        if (r.contains("devops")) return org.kordamp.ikonli.feather.Feather.SERVER;
        if (r.contains("tester") || r.contains("qa")) return org.kordamp.ikonli.feather.Feather.CHECK_CIRCLE;
        if (r.contains("sre")) return org.kordamp.ikonli.feather.Feather.ACTIVITY;
        if (r.contains("platform")) return org.kordamp.ikonli.feather.Feather.LAYERS;
        if (r.contains("cloud")) return org.kordamp.ikonli.feather.Feather.CLOUD;
        if (r.contains("security")) return org.kordamp.ikonli.feather.Feather.SHIELD;
        if (r.contains("data")) return org.kordamp.ikonli.feather.Feather.DATABASE;
        if (r.contains("architect")) return org.kordamp.ikonli.feather.Feather.BOX;
        if (r.contains("lead")) return org.kordamp.ikonli.feather.Feather.USER_CHECK;
        if (r.contains("manager")) return org.kordamp.ikonli.feather.Feather.BRIEFCASE;
        return org.kordamp.ikonli.feather.Feather.USER;
    }

    /**
     * Display form of the stored timestamp: the "T" becomes a space and everything from the first
     * dot to the end becomes " UTC", so "10:15:30.5Z" turns into "10:15:30 UTC".
     */
    private String formatTimestamp(String isoString) {
        try {
            // A value without a dot gets only the "T" replacement and no zone suffix.
            return isoString.replace("T", " ").replaceAll("\\..*$", " UTC");
        } catch (Exception e) {
            return isoString;
        }
    }
}
