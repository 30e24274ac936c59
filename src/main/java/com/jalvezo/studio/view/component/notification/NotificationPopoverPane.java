/*
 * The card that the TopBar's bell opens in a popup: a header with the unread count and a
 * mark-all-read button, a scrolling list of notification cards and a footer that opens the cluster
 * alerts drawer, the background tasks dialog, diagnostics and the terminal, or closes the popup. setNotifications rebuilds the list; each card opens its item on
 * click and carries its own read or unread toggle. Colours are inline, switched by setTheme like
 * the cluster telemetry popover.
 */
package com.jalvezo.studio.view.component.notification;

import com.jalvezo.studio.view.component.dialog.BackgroundTasksDialog;
import com.jalvezo.studio.view.component.dialog.ClusterAlertsDrawer;
import com.jalvezo.studio.view.layout.TopBar.NotificationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

public class NotificationPopoverPane extends VBox {

    private final Label titleLabel = new Label("Notifications");
    private final Label subtitleLabel = new Label();
    private final VBox listBox = new VBox(8);
    private final ScrollPane scrollPane = new ScrollPane(listBox);
    private final Button markAllBtn = new Button("Mark all read");
    private final Button alertsBtn = new Button("Alerts drawer");
    private final Button tasksBtn = new Button("Background tasks");
    private final Button diagnosticsBtn = new Button("Diagnostics");
    private final Button terminalBtn = new Button("Terminal");
    private final Button closeBtn = new Button("Close");

    /**
     * onMarkAllRead and onOpenItem are fixed at construction, while the read and unread callbacks
     * can be swapped later through their setters. None of the four is ever null.
     */
    private final Runnable onMarkAllRead;
    private final Consumer<NotificationItem> onOpenItem;
    private Consumer<String> onMarkRead;
    private Consumer<String> onMarkUnread;

    /**
     * The pane's own copy of the last list passed to setNotifications, with null entries left out;
     * render reads only this copy.
     */
    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * The pane starts dark until setTheme is called.
     */
    private boolean darkMode = true;

    public NotificationPopoverPane(Runnable onMarkAllRead,
                                   Consumer<NotificationItem> onOpenItem,
                                   Consumer<String> onMarkRead,
                                   Consumer<String> onMarkUnread,
                                   Runnable onOpenDiagnostics,
                                   Runnable onOpenTerminal,
                                   Runnable onClose) {
        // Missing callbacks become no-ops so handlers can call them unchecked. The diagnostics,
        // terminal and close runnables stay nullable and always go through run instead.
        this.onMarkAllRead = onMarkAllRead != null ? onMarkAllRead : () -> {};
        this.onOpenItem = onOpenItem != null ? onOpenItem : item -> {};
        setOnMarkRead(onMarkRead);
        setOnMarkUnread(onMarkUnread);

        setSpacing(10);
        setPrefWidth(420);
        setMaxWidth(440);
        setPadding(new Insets(14, 16, 14, 16));
        getStyleClass().add("notification-popover");

        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 800;");
        subtitleLabel.setStyle("-fx-font-size: 11px;");
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox header = new HBox(8, new VBox(2, titleLabel, subtitleLabel), headerSpacer, markAllBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The list scrolls inside the card instead of growing the popup: about 360 px of viewport,
        // capped at 420.
        scrollPane.setPrefViewportHeight(360);
        scrollPane.setMaxHeight(420);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        FlowPane footer = new FlowPane(8, 8, alertsBtn, tasksBtn, diagnosticsBtn, terminalBtn, closeBtn);

        // None of the header or footer buttons take part in focus traversal.
        for (Button button : List.of(markAllBtn, alertsBtn, tasksBtn, diagnosticsBtn, terminalBtn, closeBtn)) {
            button.setCursor(Cursor.HAND);
            button.setFocusTraversable(false);
        }
        // Only the callback runs here. The subtitle and list change when the owner calls
        // setNotifications again with updated items.
        markAllBtn.setOnAction(e -> this.onMarkAllRead.run());
        // Both close the popup first, so the window they open is not covered by it.
        alertsBtn.setOnAction(e -> {
            run(onClose);
            ClusterAlertsDrawer.show(null);
        });
        tasksBtn.setOnAction(e -> {
            run(onClose);
            BackgroundTasksDialog.show(onOpenDiagnostics, onOpenTerminal);
        });
        // Unlike the two buttons above, these leave the popup open.
        diagnosticsBtn.setOnAction(e -> run(onOpenDiagnostics));
        terminalBtn.setOnAction(e -> run(onOpenTerminal));
        closeBtn.setOnAction(e -> run(onClose));

        getChildren().setAll(header, scrollPane, footer);
        // Rendered once here so the empty message and "Nothing new" show before any notifications
        // are supplied.
        render();
    }

    /**
     * Card handlers read this field on each click, so a replacement callback also applies to cards
     * that are already built.
     */
    public void setOnMarkRead(Consumer<String> onMarkRead) {
        this.onMarkRead = onMarkRead != null ? onMarkRead : id -> {};
    }

    public void setOnMarkUnread(Consumer<String> onMarkUnread) {
        this.onMarkUnread = onMarkUnread != null ? onMarkUnread : id -> {};
    }

    /**
     * Colours are inline styles fixed when nodes are built, so a theme change rebuilds the card
     * frame and every notification card.
     */
    public void setTheme(boolean dark) {
        this.darkMode = dark;
        render();
    }

    /** Replaces the shown items; must be called on the FX thread. */
    public void setNotifications(List<NotificationItem> notifications) {
        items.clear();
        if (notifications != null) {
            notifications.stream().filter(item -> item != null).forEach(items::add);
        }
        render();
    }

    private void render() {
        boolean dark = darkMode;
        setStyle("-fx-background-color: " + (dark ? "#0c1a2e" : "#ffffff") + ";"
                + "-fx-border-color: " + (dark ? "rgba(255, 255, 255, 0.12)" : "rgba(0, 0, 0, 0.12)") + ";"
                + "-fx-border-width: 1; -fx-background-radius: 12; -fx-border-radius: 12;"
                + "-fx-effect: dropshadow(gaussian, " + (dark ? "rgba(0, 0, 0, 0.65)" : "rgba(15, 23, 42, 0.15)") + ", 20, 0.25, 0, 8);");
        titleLabel.setTextFill(Color.web(dark ? "#f1f5f9" : "#0f172a"));
        subtitleLabel.setTextFill(Color.web(dark ? "#94a3b8" : "#64748b"));

        // Example: with 5 items and 2 unread, the subtitle reads "2 unread of 5" and mark-all is
        // enabled. With 5 read items it reads "All caught up" and the button is disabled; with
        // none it reads "Nothing new".
        long unread = items.stream().filter(NotificationItem::unread).count();
        subtitleLabel.setText(unread > 0
                ? unread + " unread of " + items.size()
                : items.isEmpty() ? "Nothing new" : "All caught up");
        markAllBtn.setDisable(unread == 0);

        // Every render discards all cards and recreates them from items.
        listBox.getChildren().clear();
        if (items.isEmpty()) {
            Label empty = new Label("No notifications yet. Alerts, updates and announcements appear here.");
            empty.setWrapText(true);
            empty.setTextFill(Color.web(dark ? "#94a3b8" : "#64748b"));
            empty.setPadding(new Insets(18, 4, 18, 4));
            listBox.getChildren().add(empty);
            return;
        }
        for (NotificationItem item : items) {
            listBox.getChildren().add(createCard(item, dark));
        }
    }

    private HBox createCard(NotificationItem item, boolean dark) {
        Ikon iconCode;
        String toneColor;
        // Tone picks the icon and colour together. Any tone other than ERROR, WARNING or SUCCESS
        // gets the info style.
        switch (item.tone()) {
            case ERROR -> {
                iconCode = FontAwesomeSolid.EXCLAMATION_CIRCLE;
                toneColor = "#f87171";
            }
            case WARNING -> {
                iconCode = FontAwesomeSolid.EXCLAMATION_TRIANGLE;
                toneColor = "#fbbf24";
            }
            case SUCCESS -> {
                iconCode = FontAwesomeSolid.CHECK_CIRCLE;
                toneColor = "#34d399";
            }
            default -> {
                iconCode = FontAwesomeSolid.INFO_CIRCLE;
                toneColor = "#38bdf8";
            }
        }
        FontIcon toneIcon = FontIcon.of(iconCode, 14, Color.web(toneColor));

        // The category is upper-cased and coloured by tone, like the icon.
        Label category = new Label(item.category().toUpperCase());
        category.setStyle("-fx-font-size: 9px; -fx-font-weight: 800;");
        category.setTextFill(Color.web(toneColor));
        Label time = new Label(NotificationTimeUtils.formatRelative(item.createdAt()));
        time.setStyle("-fx-font-size: 10px;");
        time.setTextFill(Color.web(dark ? "#94a3b8" : "#64748b"));
        Region metaSpacer = new Region();
        HBox.setHgrow(metaSpacer, Priority.ALWAYS);
        HBox meta = new HBox(6, category, metaSpacer, time);
        meta.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label(item.title());
        // Unread titles are bolder, with weight 800 against 600.
        title.setStyle("-fx-font-size: 12px; -fx-font-weight: " + (item.unread() ? "800" : "600") + ";");
        title.setTextFill(Color.web(dark ? "#f1f5f9" : "#0f172a"));
        title.setWrapText(true);
        // A blank detail is replaced by a placeholder sentence.
        Label detail = new Label(item.detail().isBlank() ? "No additional details provided." : item.detail());
        detail.setStyle("-fx-font-size: 11px;");
        detail.setTextFill(Color.web(dark ? "#cbd5e1" : "#334155"));
        detail.setWrapText(true);

        // The label shows the state at build time. On click the handler checks item.unread() again
        // and passes the item id to the matching callback.
        Button toggleRead = new Button(item.unread() ? "Mark read" : "Mark unread");
        toggleRead.setCursor(Cursor.HAND);
        toggleRead.setFocusTraversable(false);
        toggleRead.setStyle("-fx-font-size: 10px;");
        toggleRead.setOnAction(e -> {
            e.consume();
            if (item.unread()) {
                onMarkRead.accept(item.id());
            } else {
                onMarkUnread.accept(item.id());
            }
        });

        VBox copy = new VBox(3, meta, title, detail, toggleRead);
        HBox.setHgrow(copy, Priority.ALWAYS);
        HBox card = new HBox(10, toneIcon, copy);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(10, 12, 10, 12));
        card.setCursor(Cursor.HAND);
        // Read cards are dimmed to 75 percent, and only unread cards get the tone colour as their
        // border.
        card.setOpacity(item.unread() ? 1.0 : 0.75);
        card.setStyle("-fx-background-color: " + (dark ? "rgba(255, 255, 255, 0.04)" : "rgba(15, 23, 42, 0.03)") + ";"
                + "-fx-border-color: " + (item.unread() ? toneColor : (dark ? "rgba(255, 255, 255, 0.08)" : "rgba(0, 0, 0, 0.08)")) + ";"
                + "-fx-border-width: 1; -fx-background-radius: 8; -fx-border-radius: 8;");
        // A click on the card hands the whole item to onOpenItem.
        card.setOnMouseClicked(e -> onOpenItem.accept(item));
        return card;
    }

    /**
     * Null-safe runner for the optional actions passed to the constructor.
     */
    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
