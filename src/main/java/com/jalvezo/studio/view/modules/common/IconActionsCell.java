/*
 * Draws a row's action buttons in a table cell from a list of icon action specs. On each update it
 * filters the specs by their visibility test against the row and shows up to four buttons inline.
 * The rest move behind a more button whose context menu lists them with labels. Every button and
 * menu item passes the same ResourceUiContext, built from the cell's showCommand and refresh,
 * together with the row to the action's handler.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionsCell;
import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class IconActionsCell<T> extends TableCell<T, Object> {

    /**
     * Maximum number of buttons in the cell, the more button included.
     */
    private static final int INLINE_ACTION_LIMIT = 4;

    private final List<IconActionSpec<T>> actions;
    private final Consumer<String> showCommand;
    private final Runnable refresh;

    public IconActionsCell(List<IconActionSpec<T>> actions, Consumer<String> showCommand, Runnable refresh) {
        this.actions = actions;
        this.showCommand = showCommand;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // The row comes from the table's items by index rather than from item, so an out-of-range
        // index clears the graphic instead of failing.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        T row = getTableView().getItems().get(getIndex());
        // A fresh context, box and popup are built on each update, so handlers always close over
        // the current row.
        ResourceUiContext ui = new ResourceUiContext(showCommand, refresh);
        List<IconActionSpec<T>> visibleActions = actions.stream()
            .filter(action -> action.visibleWhen() == null || action.visibleWhen().test(row))
            .toList();

        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 4 0 4;");

        List<IconActionSpec<T>> inline = new ArrayList<>(visibleActions);
        List<IconActionSpec<T>> overflow = List.of();
        // When more than four actions are visible, three stay inline and the rest overflow,
        // keeping the total at four buttons. Six visible actions give three inline buttons plus a
        // more button holding three. Exactly four actions all stay inline with no more button.
        if (visibleActions.size() > INLINE_ACTION_LIMIT) {
            inline = new ArrayList<>(visibleActions.subList(0, INLINE_ACTION_LIMIT - 1));
            overflow = new ArrayList<>(visibleActions.subList(INLINE_ACTION_LIMIT - 1, visibleActions.size()));
        }

        for (IconActionSpec<T> action : inline) {
            FontIcon icon = WorkloadActionsCell.resolveIcon(action.iconLiteral());
            icon.setIconSize(13);
            icon.setMouseTransparent(true);

            Button button = new Button("", icon);
            button.getStyleClass().add("action-icon-btn");
            button.setCursor(Cursor.HAND);
            button.setFocusTraversable(false);
            button.setMinWidth(Double.NEGATIVE_INFINITY);
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                button.getStyleClass().add(action.styleClass());
            }
            button.setTooltip(TooltipSupport.create(action.tooltip(), button));
            // The button is disabled only when an enabledWhen test exists and fails for this row;
            // without a test it is enabled.
            button.setDisable(action.enabledWhen() != null && !action.enabledWhen().test(row));
            button.setOnAction(event -> action.action().accept(ui, row));
            box.getChildren().add(button);
        }

        if (!overflow.isEmpty()) {
            FontIcon moreIcon = new FontIcon(Feather.MORE_HORIZONTAL);
            moreIcon.setIconSize(13);
            moreIcon.setMouseTransparent(true);
            Button more = new Button("", moreIcon);
            more.getStyleClass().add("action-icon-btn");
            more.setCursor(Cursor.HAND);
            more.setFocusTraversable(false);
            more.setMinWidth(Double.NEGATIVE_INFINITY);
            more.setTooltip(TooltipSupport.create("More actions", more));

            ContextMenu popup = buildOverflowMenu(overflow, row, ui);
            // Clicking more toggles the menu. Before showing it, the menu's theme is synced with
            // the button, and it opens below the button with a 6 px gap.
            more.setOnAction(event -> {
                if (popup.isShowing()) {
                    popup.hide();
                }
                else {
                    PopupThemeSupport.syncContextMenu(popup, more);
                    popup.show(more, Side.BOTTOM, 0, 6);
                }
            });
            box.getChildren().add(more);
        }

        setGraphic(box);
    }

    /**
     * Builds one menu entry per overflow action, laid out as an icon badge plus the tooltip text.
     * It reuses the inline rules for style class and enabled state.
     */
    private ContextMenu buildOverflowMenu(List<IconActionSpec<T>> overflow, T row, ResourceUiContext ui) {
        ContextMenu popup = new ContextMenu();
        popup.getStyleClass().add("action-overflow-menu");

        for (IconActionSpec<T> action : overflow) {
            FontIcon icon = WorkloadActionsCell.resolveIcon(action.iconLiteral());
            icon.setIconSize(14);

            Button iconBadge = new Button("", icon);
            iconBadge.getStyleClass().add("action-icon-btn");
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                iconBadge.getStyleClass().add(action.styleClass());
            }
            // The badge is for display only; it ignores the mouse so clicks go to the menu item.
            iconBadge.setMouseTransparent(true);
            iconBadge.setFocusTraversable(false);
            iconBadge.setStyle("-fx-opacity: 1;");

            Label label = new Label(action.tooltip());
            label.getStyleClass().add("action-overflow-label");

            HBox rowBox = new HBox(10, iconBadge, label);
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.setStyle("-fx-padding: 2 4 2 2;");

            // Passing true makes the menu hide when the item is clicked.
            MenuItem menuItem = new CustomMenuItem(rowBox, true);
            menuItem.setDisable(action.enabledWhen() != null && !action.enabledWhen().test(row));
            menuItem.setOnAction(event -> action.action().accept(ui, row));
            popup.getItems().add(menuItem);
        }
        return popup;
    }
}
