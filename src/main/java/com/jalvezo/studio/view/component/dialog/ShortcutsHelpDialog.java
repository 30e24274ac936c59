/*
 * Shows a read-only reference of keyboard shortcuts and slash commands in a modal dialog whose
 * only button is Close. The shortcut list is fixed in the code as three groups. Each group becomes
 * a card with an icon header and one row per item, pairing a styled key badge with its
 * description. The cards are stacked in a scroll pane and wrapped by AppDialogSupport.content.
 * show blocks until the dialog is closed and returns nothing.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class ShortcutsHelpDialog {

    private ShortcutsHelpDialog() {}

    /**
     * Plain value holders for the reference table: an item pairs key text with what it does, and a
     * group adds a title and an icon.
     */
    public record ShortcutItem(String keys, String description) {}
    public record ShortcutGroup(String title, Feather icon, List<ShortcutItem> items) {}

    public static void show() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Keyboard Shortcuts");
        // JavaFX only lets a dialog close through its window controls or Esc when it has a
        // cancel-type button, and CANCEL_CLOSE on Close provides that.
        ButtonType closeType = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(closeType);

        VBox groupsContainer = new VBox(14);
        // List.of gives an immutable list whose order sets the order in which groups and rows are
        // displayed.
        List<ShortcutGroup> groups = List.of(
                new ShortcutGroup("Navigation & Focus", Feather.COMPASS, List.of(
                        new ShortcutItem("Ctrl+K / Cmd+K", "Open Spotlight Command Palette"),
                        new ShortcutItem("Ctrl+F  or  /", "Focus Search Filter field"),
                        new ShortcutItem("J / K  or  ↓ / ↑", "Select next / previous resource row"),
                        new ShortcutItem("Enter", "Inspect details of focused row"),
                        new ShortcutItem("Esc", "Clear search / close drawer or dialog")
                )),
                new ShortcutGroup("Resource Quick Actions", Feather.ZAP, List.of(
                        new ShortcutItem("Y", "Jump directly to YAML manifest tab"),
                        new ShortcutItem("L", "Jump directly to Live Logs tab"),
                        new ShortcutItem("D", "Describe resource events and conditions"),
                        new ShortcutItem("E", "Launch Container Exec shell terminal"),
                        new ShortcutItem("R", "Trigger AI remediation audit")
                )),
                new ShortcutGroup("Editor & System Commands", Feather.TERMINAL, List.of(
                        new ShortcutItem("F5 / Ctrl+R", "Force cluster resource synchronization"),
                        new ShortcutItem("Ctrl+Shift+F", "Auto-format YAML (2 spaces, trim whitespace)"),
                        new ShortcutItem("/theme", "Toggle Obsidian Dark / Slate Light"),
                        new ShortcutItem("/doctor", "Run Cluster Doctor diagnostic audit"),
                        new ShortcutItem("/finops", "Open FinOps & Rightsizing optimizer")
                ))
        );

        // Builds one card per group: the header goes in first, then a box holding that group's
        // rows, so every title sits above its items.
        for (ShortcutGroup grp : groups) {
            VBox grpBox = new VBox(8);
            grpBox.getStyleClass().add("setup-wizard-card");
            grpBox.setPadding(new Insets(12, 14, 12, 14));

            HBox grpHeader = new HBox(8);
            grpHeader.setAlignment(Pos.CENTER_LEFT);
            FontIcon grpIcon = new FontIcon(grp.icon);
            grpIcon.setIconSize(14);
            // Only the group icons get this fixed color; all other styling comes from style
            // classes.
            grpIcon.setIconColor(Color.web("#38bdf8"));
            Label grpTitle = new Label(grp.title);
            grpTitle.getStyleClass().add("setup-wizard-mini-card-title");
            grpHeader.getChildren().addAll(grpIcon, grpTitle);
            grpBox.getChildren().add(grpHeader);

            VBox itemsBox = new VBox(6);
            for (ShortcutItem item : grp.items) {
                HBox row = new HBox(12);
                row.setAlignment(Pos.CENTER_LEFT);

                // Inline styles give each key badge a monospace font and a minimum width of 130,
                // so the descriptions line up in one column.
                Label keycap = new Label(item.keys);
                keycap.getStyleClass().add("kbd-badge");
                keycap.setStyle("""
                        -fx-font-family: monospace;
                        -fx-font-weight: 700;
                        -fx-font-size: 11px;
                        -fx-padding: 3 8 3 8;
                        -fx-background-color: rgba(148, 163, 184, 0.12);
                        -fx-border-color: rgba(148, 163, 184, 0.28);
                        -fx-border-radius: 6;
                        -fx-background-radius: 6;
                        -fx-border-width: 1;
                        -fx-min-width: 130;
                        """);

                Label desc = new Label(item.description);
                desc.getStyleClass().add("setup-wizard-mini-card-desc");

                Region sp = new Region();
                HBox.setHgrow(sp, Priority.ALWAYS);
                row.getChildren().addAll(keycap, desc);
                itemsBox.getChildren().add(row);
            }
            grpBox.getChildren().add(itemsBox);
            groupsContainer.getChildren().add(grpBox);
        }

        // Fitting to width with no horizontal bar keeps the cards full width. The height prefers
        // 380 and stops at 460, beyond which the list scrolls.
        ScrollPane scroll = new ScrollPane(groupsContainer);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        scroll.setPrefHeight(380);
        scroll.setMaxHeight(460);

        VBox content = AppDialogSupport.content(
                "fas-keyboard",
                "Productivity Shortcuts & Hotkeys",
                "Quick reference cheat sheet for keyboard-driven cluster operations",
                scroll
        );
        // The content's preferred width is 40 less than the pane's, leaving room for the pane's
        // own padding.
        content.setPrefWidth(ResponsiveSizing.width(620, 400, 620));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(660, 420, 660));
        dialog.getDialogPane().setMinHeight(420);
        // Styling is applied after the content and sizes are in place, just before the blocking
        // showAndWait.
        AppDialogSupport.prepare(dialog, "shortcuts-help-dialog");

        dialog.showAndWait();
    }
}
