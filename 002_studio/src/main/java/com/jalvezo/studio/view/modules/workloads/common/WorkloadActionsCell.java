/*
 * Table cell that draws a row's workload actions as icon buttons. On each update it rebuilds a box
 * holding up to four inline buttons; with more than four actions, the first three stay inline and
 * an ellipsis button toggles a context menu with the rest. Every action receives a
 * ResourceUiContext built from the cell's command echo and refresh, plus the row object taken from
 * the table's items by index. The value passed in as the cell item is not used.
 */
package com.jalvezo.studio.view.modules.workloads.common;

import com.jalvezo.studio.view.modules.common.ResourceUiContext;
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

public final class WorkloadActionsCell<T> extends TableCell<T, Object> {

    /**
     * This counts inline slots, including the more button when there is overflow.
     */
    private static final int INLINE_ACTION_LIMIT = 4;

    private final List<WorkloadActionSpec<T>> actions;
    private final Consumer<String> showCommand;
    private final Runnable refresh;

    public WorkloadActionsCell(List<WorkloadActionSpec<T>> actions,
                               Consumer<String> showCommand,
                               Runnable refresh) {
        this.actions = actions;
        this.showCommand = showCommand;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object value, boolean empty) {
        super.updateItem(value, empty);
        // Cells whose index falls outside the table's items, such as empty filler rows or rows
        // after the list shrinks, show nothing.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        // The row is looked up by index because the column's value does not carry it.
        T item = getTableView().getItems().get(getIndex());
        ResourceUiContext context = new ResourceUiContext(showCommand, refresh);

        HBox actionBox = new HBox(10);
        actionBox.setAlignment(Pos.CENTER);
        actionBox.setStyle("-fx-padding: 0 8 0 8;");

        // Above the limit, the last inline slot becomes a "more" button holding the rest
        List<WorkloadActionSpec<T>> inlineActions = new ArrayList<>(actions);
        List<WorkloadActionSpec<T>> overflowActions = List.of();
        // With 6 actions, indices 0 to 2 are inline and 3 to 5 go to the menu, so three buttons
        // plus the more button fill four slots. With exactly 4 actions, all stay inline and there
        // is no menu.
        if (actions.size() > INLINE_ACTION_LIMIT) {
            inlineActions = new ArrayList<>(actions.subList(0, INLINE_ACTION_LIMIT - 1));
            overflowActions = new ArrayList<>(actions.subList(INLINE_ACTION_LIMIT - 1, actions.size()));
        }

        inlineActions.forEach(spec -> {
            Button button = iconBtn(spec.iconLiteral(), spec.tooltip());
            if (spec.styleClass() != null && !spec.styleClass().isBlank()) {
                button.getStyleClass().add(spec.styleClass());
            }
            // The handler captures the item from this update; because the box is rebuilt on every
            // updateItem, a reused cell never runs an action on a stale row.
            button.setOnAction(event -> spec.action().accept(context, item));
            actionBox.getChildren().add(button);
        });

        if (!overflowActions.isEmpty()) {
            FontIcon moreIcon = new FontIcon("fas-ellipsis-h");
            moreIcon.setIconSize(16);
            Button moreButton = new Button("", moreIcon);
            moreButton.getStyleClass().add("action-icon-btn");
            moreButton.setTooltip(TooltipSupport.create("More actions", moreButton));

            // The menu is built once per update and captures the same item and context as the
            // inline buttons.
            ContextMenu overflowMenu = buildOverflowMenu(overflowActions, item, context);
            moreButton.setOnAction(event -> {
                // Pressing the more button again while the menu is open closes it instead of
                // opening it a second time.
                if (overflowMenu.isShowing()) {
                    overflowMenu.hide();
                } else {
                    // The menu is themed against the button each time, just before it is shown,
                    // and then placed 6 pixels below the button.
                    PopupThemeSupport.syncContextMenu(overflowMenu, moreButton);
                    overflowMenu.show(moreButton, Side.BOTTOM, 0, 6);
                }
            });
            actionBox.getChildren().add(moreButton);
        }

        setGraphic(actionBox);
    }

    private ContextMenu buildOverflowMenu(List<WorkloadActionSpec<T>> overflowActions,
                                          T item,
                                          ResourceUiContext context) {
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

        for (WorkloadActionSpec<T> spec : overflowActions) {
            FontIcon icon = new FontIcon(spec.iconLiteral());
            icon.setIconSize(16);
            Button button = new Button("", icon);
            button.getStyleClass().add("action-icon-btn");
            if (spec.styleClass() != null && !spec.styleClass().isBlank()) {
                button.getStyleClass().add(spec.styleClass());
            }
            // The icon in a menu row is decoration only: it ignores mouse and focus so clicks
            // reach the menu item, and its opacity stays at full.
            button.setMouseTransparent(true);
            button.setFocusTraversable(false);
            button.setStyle("-fx-opacity: 1;");

            Label label = new Label(spec.tooltip());
            label.setStyle("-fx-text-fill: #edf5ff; -fx-font-weight: 700;");

            HBox content = new HBox(10, button, label);
            content.setAlignment(Pos.CENTER_LEFT);
            content.setStyle("-fx-padding: 2 4 2 2;");

            // The true flag makes the menu hide when this entry is clicked.
            MenuItem menuItem = new CustomMenuItem(content, true);
            menuItem.setOnAction(event -> spec.action().accept(context, item));
            menu.getItems().add(menuItem);
        }
        return menu;
    }

    /**
     * Inline buttons get a tooltip from the spec, and the caller adds any extra style class
     * afterwards.
     */
    private Button iconBtn(String iconLiteral, String tooltip) {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.setIconSize(16);
        Button button = new Button("", icon);
        button.getStyleClass().add("action-icon-btn");
        button.setTooltip(TooltipSupport.create(tooltip, button));
        return button;
    }
}
