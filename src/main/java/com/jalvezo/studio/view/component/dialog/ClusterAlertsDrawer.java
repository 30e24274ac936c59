/*
 * Shows Kubernetes-style cluster alerts as a searchable list of cards, either in its own window or
 * as a view embedded elsewhere. show creates and themes a decorated stage and hands its close
 * method to createDrawerView, which builds the header, the filter bar and a scrolling card list.
 * One shared Runnable rebuilds every card from the alert list each time the search text changes,
 * using createAlertCard for each match. Each card can copy its details to the clipboard or run the
 * close callback and then open a terminal with an exec command for that resource.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class ClusterAlertsDrawer {

    /**
     * Only static methods are exposed, so no instances are created.
     */
    private ClusterAlertsDrawer() {
    }

    /**
     * Data model representing a cluster CrashLoopBackOff, OOMKilled, or warning
     * alert.
     */
    public record ClusterAlert(String id, String reason, String resourceKind, String resourceName,
                                String namespace, String message, String count, String age, String severity) {
    }

    /**
     * Open and display the ClusterAlertsDrawer as a separate window.
     */
    public static void show(List<ClusterAlert> alerts) {
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle("Cluster Warning & CrashLoop Alerts");

        // The active window becomes the owner passed to prepareStage, so the dialog is attached to
        // whatever window currently has focus.
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        ResponsiveSizing.configureStage(stage, 920, 680, 640, 480);

        // Passing stage::close as the callback lets both the Close button and every card's Open
        // Shell button dismiss this window.
        BorderPane root = createDrawerView(alerts, stage::close);
        Scene scene = new Scene(root);
        
        // Register styles
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");

        // Theme syncing runs after the view is built so the style classes it applies reach the
        // finished root.
        AppDialogSupport.syncTheme(root);

        // The scene was built around this same BorderPane, so these checks mainly add the "root"
        // class beside the dark classes when syncTheme has marked it dark; each add is guarded to
        // avoid duplicate entries.
        if (root.getStyleClass().contains("dark") || root.getStyleClass().contains("dark-theme")) {
            if (!scene.getRoot().getStyleClass().contains("root")) scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("dark")) scene.getRoot().getStyleClass().add("dark");
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) scene.getRoot().getStyleClass().add("dark-theme");
        }

        stage.setScene(scene);
        stage.show();
    }

    /**
     * Builds the view without creating a stage, so a caller can embed it; onClose may be null,
     * which leaves the Close button inert and makes Open Shell only open the terminal.
     */
    public static BorderPane createDrawerView(List<ClusterAlert> alerts, Runnable onClose) {
        BorderPane root = new BorderPane();
        root.getStyleClass().add("cluster-alerts-drawer");

        // --- Header ---
        FontIcon alertIcon = new FontIcon(Feather.ALERT_TRIANGLE);
        alertIcon.setIconSize(18);
        alertIcon.setIconColor(Color.web("#f59e0b")); // Amber
        alertIcon.getStyleClass().add("alert-drawer-header-icon");

        Label titleLabel = new Label("Cluster Warning & CrashLoop Alerts");
        titleLabel.getStyleClass().add("alert-drawer-title");

        // A null or empty list falls back to the four built-in samples, so the badge then reads "4
        // active warnings"; the badge counts the whole list and is not updated by filtering.
        List<ClusterAlert> alertList = (alerts != null && !alerts.isEmpty()) ? alerts : sampleAlerts();

        Label countBadge = new Label(alertList.size() + " active warnings");
        countBadge.setMinWidth(Region.USE_PREF_SIZE);
        countBadge.getStyleClass().addAll("badge-status", "badge-warn");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("Close");
        FontIcon closeIcon = FontIcon.of(Feather.X, 12);
        closeIcon.setIconColor(Color.web("#94a3b8"));
        closeBtn.setGraphic(closeIcon);
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setFocusTraversable(false);
        closeBtn.setMinWidth(Region.USE_PREF_SIZE);
        closeBtn.getStyleClass().addAll("secondary-btn");
        closeBtn.setOnMouseEntered(e -> closeIcon.setIconColor(Color.web("#ef4444")));
        closeBtn.setOnMouseExited(e -> closeIcon.setIconColor(Color.web("#94a3b8")));
        if (onClose != null) {
            closeBtn.setOnAction(e -> onClose.run());
        }

        // The growing spacer pushes the Close button to the right edge while the icon, title and
        // badge stay packed on the left.
        HBox header = new HBox(10, alertIcon, titleLabel, countBadge, spacer, closeBtn);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(14, 18, 12, 18));
        header.getStyleClass().add("alert-drawer-header");
        root.setTop(header);

        // --- Center Filter & Cards ---
        HBox filterBar = new HBox(8);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        filterBar.setPadding(new Insets(8, 18, 8, 18));
        filterBar.getStyleClass().add("alert-drawer-filterbar");

        Label filterLabel = new Label("Filter:");
        filterLabel.getStyleClass().add("alert-drawer-filter-label");

        TextField searchInput = new TextField();
        searchInput.setPromptText("Search pods or messages...");
        searchInput.getStyleClass().add("search-input");
        searchInput.setPrefWidth(220);
        filterBar.getChildren().addAll(filterLabel, searchInput);

        VBox cardsBox = new VBox(10);
        cardsBox.setPadding(new Insets(14, 18, 18, 18));
        cardsBox.getStyleClass().add("alert-drawer-cards");

        // Fitting to width keeps each card as wide as the viewport so message labels wrap instead
        // of needing a horizontal scroll bar.
        ScrollPane scrollPane = new ScrollPane(cardsBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().addAll("details-scroll", "edge-to-edge");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Clears and rebuilds all cards on each run instead of hiding nodes, so the visible set
        // always matches the current query exactly.
        Runnable populateCards = () -> {
            cardsBox.getChildren().clear();
            // The query is lowercased and trimmed; typing "  OOM " gives "oom", which matches the
            // OOMKilled reason of the second sample and the message of the first, so two cards
            // remain.
            String query = searchInput.getText() != null ? searchInput.getText().toLowerCase().trim() : "";

            for (ClusterAlert alert : alertList) {
                if (!query.isEmpty()) {
                    // Matching is a case-insensitive substring test over name, reason, message and
                    // namespace; these four fields are lowercased directly, so they must be
                    // non-null once a query is entered.
                    boolean match = alert.resourceName().toLowerCase().contains(query)
                            || alert.reason().toLowerCase().contains(query)
                            || alert.message().toLowerCase().contains(query)
                            || alert.namespace().toLowerCase().contains(query);
                    if (!match) continue;
                }
                cardsBox.getChildren().add(createAlertCard(alert, onClose));
            }

            // Because the list is never empty, this placeholder appears only when the query
            // excludes every alert.
            if (cardsBox.getChildren().isEmpty()) {
                VBox empty = new VBox(8);
                empty.setAlignment(Pos.CENTER);
                empty.setPadding(new Insets(40));
                Label emptyLbl = new Label("No warnings matching current filter.");
                emptyLbl.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 13px;");
                empty.getChildren().add(emptyLbl);
                cardsBox.getChildren().add(empty);
            }
        };

        // The listener fires only on changes, so the explicit run on the next line is needed to
        // draw the initial cards.
        searchInput.textProperty().addListener((obs, old, val) -> populateCards.run());
        populateCards.run();

        VBox centerBox = new VBox(filterBar, scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        root.setCenter(centerBox);

        return root;
    }

    /**
     * onClose is carried into each card so the shell action can close the surrounding window
     * before the terminal opens.
     */
    private static Node createAlertCard(ClusterAlert alert, Runnable onClose) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12, 14, 12, 14));
        card.getStyleClass().add("alert-card");

        // Top: Reason, kind/name, age
        HBox top = new HBox(8);
        top.setAlignment(Pos.CENTER_LEFT);

        Label reasonBadge = new Label(alert.reason());
        reasonBadge.setMinWidth(Region.USE_PREF_SIZE);
        
        String reason = alert.reason();
        // Reason matching ignores case; CrashLoopBackOff and OOMKilled get the badge-bad style and
        // every other reason gets badge-warn.
        if ("CrashLoopBackOff".equalsIgnoreCase(reason) || "OOMKilled".equalsIgnoreCase(reason)) {
            reasonBadge.getStyleClass().addAll("badge-status", "badge-bad");
        } else {
            reasonBadge.getStyleClass().addAll("badge-status", "badge-warn");
        }

        Label targetLabel = new Label(alert.resourceKind() + "/" + alert.resourceName() + " (" + alert.namespace() + ")");
        targetLabel.getStyleClass().add("alert-card-target");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Age and count are joined as given, so the first sample shows "1m ago • 14x occurrences".
        Label ageLabel = new Label(alert.age() + " • " + alert.count() + " occurrences");
        ageLabel.getStyleClass().add("alert-card-age");

        top.getChildren().addAll(reasonBadge, targetLabel, spacer, ageLabel);

        // Message
        Label msgLabel = new Label(alert.message());
        msgLabel.setWrapText(true);
        msgLabel.getStyleClass().add("alert-card-message");

        // Action Buttons
        HBox actions = new HBox(8);
        actions.setAlignment(Pos.CENTER_LEFT);

        Button execBtn = new Button("Open Shell");
        FontIcon termIcon = new FontIcon(Feather.TERMINAL);
        termIcon.setIconSize(12);
        termIcon.setIconColor(Color.web("#38bdf8"));
        execBtn.setGraphic(termIcon);
        execBtn.setCursor(Cursor.HAND);
        execBtn.setFocusTraversable(false);
        execBtn.setMinWidth(Region.USE_PREF_SIZE);
        execBtn.getStyleClass().addAll("btn-pill", "details-action-btn");
        // The callback runs before the terminal opens so the new terminal is not left behind this
        // window; the command always targets resourceName whatever resourceKind says, for example
        // "kubectl exec -it redis-cache-7649b-2km9x -n cache -- sh".
        execBtn.setOnAction(e -> {
            if (onClose != null) onClose.run();
            TerminalDialog.open("Exec: " + alert.resourceName(), "kubectl exec -it " + alert.resourceName() + " -n " + alert.namespace() + " -- sh");
        });

        Button copyBtn = new Button("Copy Details");
        FontIcon copyIcon = new FontIcon(Feather.COPY);
        copyIcon.setIconSize(12);
        copyIcon.setIconColor(Color.web("#94a3b8"));
        copyBtn.setGraphic(copyIcon);
        copyBtn.setCursor(Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyBtn.getStyleClass().addAll("btn-pill", "details-action-btn");
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            // Produces three lines, for example "[OOMKilled] pod/analytics-aggregator-8f7c-9v8pl
            // (analytics)", then the message, then "Age: 4m ago (Count: 3x)".
            cc.putString(
                    String.format("[%s] %s/%s (%s)\n%s\nAge: %s (Count: %s)",
                            alert.reason(), alert.resourceKind(), alert.resourceName(), alert.namespace(),
                            alert.message(), alert.age(), alert.count())
            );
            Clipboard.getSystemClipboard().setContent(cc);
            // A toast confirms the copy, since the clipboard change is otherwise invisible.
            Toast.show("Alert details copied.");
        });

        actions.getChildren().addAll(execBtn, copyBtn);

        card.getChildren().addAll(top, msgLabel, actions);
        return card;
    }

    /**
     * The samples are an immutable list from List.of, used only when no alerts are supplied.
     */
    private static List<ClusterAlert> sampleAlerts() {
        return List.of(
                new ClusterAlert("1", "CrashLoopBackOff", "pod", "payment-service-6d8b9-x4q2m", "production",
                        "Back-off restarting failed container payment-worker: exit code 137 (OOMKilled: limit 512Mi exceeded).",
                        "14x", "1m ago", "ERROR"),
                new ClusterAlert("2", "OOMKilled", "pod", "analytics-aggregator-8f7c-9v8pl", "analytics",
                        "Container 'spark-driver' in pod exceeded memory request and was killed by cgroup manager.",
                        "3x", "4m ago", "ERROR"),
                new ClusterAlert("3", "ImagePullBackOff", "pod", "redis-cache-7649b-2km9x", "cache",
                        "Failed to pull image 'redis:7.4.1-distroless': manifest unknown or registry rate limit reached.",
                        "8x", "9m ago", "WARNING"),
                new ClusterAlert("4", "FailedScheduling", "pod", "ai-inference-model-9c7d-5j1lp", "ml-workloads",
                        "0/8 nodes are available: 3 Insufficient nvidia.com/gpu, 5 node(s) had untolerated taint.",
                        "6x", "15m ago", "WARNING")
        );
    }

    /**
     * Stylesheets missing from the classpath are silently skipped, and a URL already on the scene
     * is not added twice.
     */
    private static void addStylesheet(Scene scene, String path) {
        URL resource = ClusterAlertsDrawer.class.getResource(path);
        if (resource != null && !scene.getStylesheets().contains(resource.toExternalForm())) {
            scene.getStylesheets().add(resource.toExternalForm());
        }
    }
}
