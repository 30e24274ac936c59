/*
 * Renders a row's networking actions as icon buttons, moving surplus actions into a "more" popup
 * menu. Each update rebuilds the whole graphic from the row at the cell's index and binds every
 * action to that row and to a context made from the shared showCommand and refresh callbacks.
 * Inline buttons and popup rows both run the same action callback with the context and the row.
 */
package com.jalvezo.studio.view.modules.networkings.common;

import com.jalvezo.studio.view.modules.common.ResourceUiContext;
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
import javafx.scene.layout.Region;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public final class NetworkingActionsCell<T> extends TableCell<T, Object> {

    /**
     * The cap counts the "more" button. With more than four actions, three stay inline and the
     * rest overflow, so at most four controls ever show.
     */
    private static final int INLINE_ACTION_LIMIT = 4;

    private final List<NetworkingActionSpec<T>> actions;
    private final Consumer<String> showCommand;
    private final Runnable refresh;

    public NetworkingActionsCell(
            List<NetworkingActionSpec<T>> actions,
            Consumer<String> showCommand,
            Runnable refresh) {
        this.actions = actions;
        this.showCommand = showCommand;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells can point past the end of the list after it shrinks, so out-of-range
        // indexes clear the graphic instead of throwing.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }

        // The row comes from the table's items by index, because the cell's own Object item is not
        // used to identify the row.
        T row = getTableView().getItems().get(getIndex());
        ResourceUiContext ui = new ResourceUiContext(showCommand, refresh);
        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 4 0 4;");

        // With four actions or fewer, all of them stay inline. For example, six actions give
        // subList(0,3) inline and subList(3,6) in overflow, which is three each.
        List<NetworkingActionSpec<T>> inline = new ArrayList<>(actions);
        List<NetworkingActionSpec<T>> overflow = List.of();
        if (actions.size() > INLINE_ACTION_LIMIT) {
            inline = new ArrayList<>(actions.subList(0, INLINE_ACTION_LIMIT - 1));
            overflow = new ArrayList<>(actions.subList(INLINE_ACTION_LIMIT - 1, actions.size()));
        }

        for (NetworkingActionSpec<T> action : inline) {
            Button button = iconBtn(action.iconLiteral(), action.tooltip());
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                button.getStyleClass().add(action.styleClass());
            }
            // The lambda captures this update's row, so a click acts on the row shown when the
            // graphic was built.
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
            more.setMinWidth(Region.USE_PREF_SIZE);
            more.setTooltip(TooltipSupport.create("More actions", more));

            // The popup is built once per update and reused, so clicking "more" toggles it open
            // and shut instead of stacking menus.
            ContextMenu popup = buildOverflowMenu(overflow, row, ui);
            more.setOnAction(event -> {
                if (popup.isShowing()) {
                    popup.hide();
                } else {
                    // The theme is copied from the button before each show, so the popup matches
                    // the current styling.
                    PopupThemeSupport.syncContextMenu(popup, more);
                    popup.show(more, Side.BOTTOM, 0, 6);
                }
            });
            box.getChildren().add(more);
        }

        setGraphic(box);
    }

    /**
     * Each entry pairs a badge styled like the inline buttons with the tooltip text as a label.
     * The badge ignores the mouse so clicks reach the menu item, and opacity is forced to 1.
     */
    private ContextMenu buildOverflowMenu(List<NetworkingActionSpec<T>> overflow, T row, ResourceUiContext ui) {
        ContextMenu popup = new ContextMenu();
        popup.getStyleClass().add("action-overflow-menu");

        for (NetworkingActionSpec<T> action : overflow) {
            FontIcon icon = WorkloadActionsCell.resolveIcon(action.iconLiteral());
            icon.setIconSize(14);

            Button iconBadge = new Button("", icon);
            iconBadge.getStyleClass().add("action-icon-btn");
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                iconBadge.getStyleClass().add(action.styleClass());
            }
            iconBadge.setMouseTransparent(true);
            iconBadge.setFocusTraversable(false);
            iconBadge.setStyle("-fx-opacity: 1;");

            Label label = new Label(action.tooltip());
            label.getStyleClass().add("action-overflow-label");

            HBox rowBox = new HBox(10, iconBadge, label);
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.setStyle("-fx-padding: 2 4 2 2;");

            // The true argument hides the menu when the item is clicked.
            MenuItem menuItem = new CustomMenuItem(rowBox, true);
            menuItem.setOnAction(event -> action.action().accept(ui, row));
            popup.getItems().add(menuItem);
        }
        return popup;
    }

    /**
     * Inline buttons do not take focus and are kept from shrinking below their preferred width, so
     * the icons are not clipped in narrow columns.
     */
    private Button iconBtn(String iconLiteral, String tooltip) {
        FontIcon icon = WorkloadActionsCell.resolveIcon(iconLiteral);
        icon.setIconSize(13);
        icon.setMouseTransparent(true);
        Button button = new Button("", icon);
        button.getStyleClass().add("action-icon-btn");
        button.setCursor(Cursor.HAND);
        button.setFocusTraversable(false);
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setTooltip(TooltipSupport.create(tooltip, button));
        return button;
    }
}
