/*
 * Renders a table cell as a row of icon buttons, one for each action whose visibility predicate
 * accepts the row's item. On every cell update it looks up the row item by index, filters the
 * action specs and rebuilds the whole graphic. When more than four actions are visible, the first
 * three stay inline and the rest move into a context menu opened by an ellipsis button. Each
 * action receives the row item and a ResourceUiContext built from the show-command consumer and
 * refresh runnable passed to the constructor.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public final class IconActionsCell<T> extends TableCell<T, Object> {
    /**
     * Maximum number of controls in the box, counting the overflow button.
     */
    private static final int INLINE_ACTION_LIMIT = 4;

    private final List<IconActionSpec<T>> actions;
    private final Consumer<String> showCommand;
    private final Runnable refresh;

    /**
     * The list's order decides the order of the buttons and menu items, and it is read again on
     * every update.
     */
    public IconActionsCell(List<IconActionSpec<T>> actions, Consumer<String> showCommand, Runnable refresh) {
        this.actions = actions;
        this.showCommand = showCommand;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells and cells whose index falls outside the table's item list show nothing, so
        // the index lookup below never runs out of range.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        @SuppressWarnings("unchecked")
        T rowItem = (T) getTableView().getItems().get(getIndex());
        // One context is created per update and shared by every button and menu item of this row.
        ResourceUiContext context = new ResourceUiContext(showCommand, refresh);
        // A null visibleWhen predicate means the action is always shown.
        List<IconActionSpec<T>> visibleActions = actions.stream()
                .filter(action -> action.visibleWhen() == null || action.visibleWhen().test(rowItem))
                .toList();

        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 8 0 8;");
        List<IconActionSpec<T>> inlineActions = new ArrayList<>(visibleActions);
        List<IconActionSpec<T>> overflowActions = List.of();
        // Above the limit, the last inline slot is taken by the overflow button.
        if (visibleActions.size() > INLINE_ACTION_LIMIT) {
            // Example: six visible actions put indices 0 to 2 inline and 3 to 5 in the menu,
            // giving four controls in total; exactly four visible actions all stay inline.
            inlineActions = new ArrayList<>(visibleActions.subList(0, INLINE_ACTION_LIMIT - 1));
            overflowActions = new ArrayList<>(visibleActions.subList(INLINE_ACTION_LIMIT - 1, visibleActions.size()));
        }

        for (IconActionSpec<T> actionSpec : inlineActions) {
            FontIcon icon = new FontIcon(actionSpec.iconLiteral());
            icon.setIconSize(16);
            Button button = new Button("", icon);
            button.getStyleClass().add("action-icon-btn");
            if (actionSpec.styleClass() != null && !actionSpec.styleClass().isBlank()) {
                button.getStyleClass().add(actionSpec.styleClass());
            }
            button.setTooltip(TooltipSupport.create(actionSpec.tooltip(), button));
            // A null enabledWhen leaves the button enabled; a failing predicate keeps it visible
            // but disabled.
            button.setDisable(actionSpec.enabledWhen() != null && !actionSpec.enabledWhen().test(rowItem));
            button.setOnAction(event -> actionSpec.action().accept(context, rowItem));
            box.getChildren().add(button);
        }

        if (!overflowActions.isEmpty()) {
            FontIcon overflowIcon = new FontIcon("fas-ellipsis-h");
            overflowIcon.setIconSize(16);
            Button overflowButton = new Button("", overflowIcon);
            overflowButton.getStyleClass().add("action-icon-btn");
            overflowButton.setTooltip(TooltipSupport.create("More actions", overflowButton));

            ContextMenu menu = buildOverflowMenu(overflowActions, rowItem, context);
            // Clicking the button while its menu is open closes the menu instead of showing it
            // again.
            overflowButton.setOnAction(event -> {
                if (menu.isShowing()) {
                    menu.hide();
                    return;
                }
                // The theme is synced just before each show, and the menu opens below the button,
                // 6 pixels down.
                PopupThemeSupport.syncContextMenu(menu, overflowButton);
                menu.show(overflowButton, Side.BOTTOM, 0, 6);
            });
            box.getChildren().add(overflowButton);
        }
        setGraphic(box);
    }

    private ContextMenu buildOverflowMenu(List<IconActionSpec<T>> overflowActions, T rowItem, ResourceUiContext context) {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("topbar-menu");
        menu.setStyle("""
            -fx-background-color: #122338, #122338, #122338;
            -fx-background-insets: 0, 0, 0;
            -fx-background-radius: 12, 12, 12;
            -fx-border-color: #294563;
            -fx-border-width: 1;
            -fx-border-radius: 12;
            -fx-padding: 6;
            """);
        for (IconActionSpec<T> actionSpec : overflowActions) {
            FontIcon icon = new FontIcon(actionSpec.iconLiteral());
            icon.setIconSize(16);
            Button actionButton = new Button("", icon);
            actionButton.getStyleClass().add("action-icon-btn");
            if (actionSpec.styleClass() != null && !actionSpec.styleClass().isBlank()) {
                actionButton.getStyleClass().add(actionSpec.styleClass());
            }
            // The icon button here is only decoration: it ignores the mouse and focus so clicks go
            // to the menu item, and its opacity is pinned at 1.
            actionButton.setMouseTransparent(true);
            actionButton.setFocusTraversable(false);
            actionButton.setStyle("-fx-opacity: 1;");
            // The action's tooltip text doubles as the visible menu label.
            Label label = new Label(actionSpec.tooltip());
            label.setStyle("-fx-text-fill: #edf5ff; -fx-font-weight: 700;");
            HBox content = new HBox(10, actionButton, label);
            content.setAlignment(Pos.CENTER_LEFT);
            content.setStyle("-fx-padding: 2 4 2 2;");
            // Passing true makes the menu hide once the item is clicked.
            MenuItem item = new CustomMenuItem(content, true);
            // Enabling follows the same rule as the inline buttons, so a disabled overflow action
            // still appears in the menu.
            item.setDisable(actionSpec.enabledWhen() != null && !actionSpec.enabledWhen().test(rowItem));
            item.setOnAction(event -> actionSpec.action().accept(context, rowItem));
            menu.getItems().add(item);
        }
        return menu;
    }
}
