/*
 * Table cell that draws a row's workload actions as small icon buttons, moving the surplus into a
 * pop-up menu behind a "more" button once the list exceeds the inline limit. Each update rebuilds
 * the buttons, the menu and a ResourceUiContext from the shared showCommand and refresh. Every
 * button or menu item calls its action with that context and the row found at the cell's index.
 * resolveIcon translates FontAwesome-style names to Feather icons for both the buttons and the
 * menu entries.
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

/**
 * A compact actions cell for workload tables.
 *
 * <p>Renders up to {@link #INLINE_ACTION_LIMIT} actions as icon-only
 * buttons. When more actions exist, the first ones stay inline and a "more"
 * button opens a themed {@link ContextMenu} listing the rest with their icon
 * and label.
 *
 * @param <T> row type for the workload
 */
public final class WorkloadActionsCell<T> extends TableCell<T, Object> {

    /**
     * The limit counts the "more" button, so with overflow one slot goes to it.
     */
    private static final int INLINE_ACTION_LIMIT = 4;

    private final List<WorkloadActionSpec<T>> actions;
    private final Consumer<String> showCommand;
    private final Runnable refresh;

    public WorkloadActionsCell(List<WorkloadActionSpec<T>> actions, Consumer<String> showCommand, Runnable refresh) {
        this.actions = actions;
        this.showCommand = showCommand;
        this.refresh = refresh;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // The cell's item is ignored and the row is looked up by index, so empty cells and indexes
        // outside the items list just clear the graphic.
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            setGraphic(null);
            return;
        }
        T row = getTableView().getItems().get(getIndex());
        // A fresh context is built on each update, wrapping the shared callbacks.
        ResourceUiContext ui = new ResourceUiContext(showCommand, refresh);

        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-padding: 0 4 0 4;");

        // With four or fewer actions, all of them stay inline and there is no overflow.
        List<WorkloadActionSpec<T>> inline = new ArrayList<>(actions);
        List<WorkloadActionSpec<T>> overflow = List.of();
        if (actions.size() > INLINE_ACTION_LIMIT) {
            // Example: 6 actions put indexes 0 to 2 inline and 3 to 5 in the menu, giving 3
            // buttons plus "more", which is 4 controls in total, equal to the limit.
            inline = new ArrayList<>(actions.subList(0, INLINE_ACTION_LIMIT - 1));
            overflow = new ArrayList<>(actions.subList(INLINE_ACTION_LIMIT - 1, actions.size()));
        }

        for (WorkloadActionSpec<T> action : inline) {
            Button button = iconBtn(action.iconLiteral(), action.tooltip());
            // The style class is optional; null or blank values add nothing.
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                button.getStyleClass().add(action.styleClass());
            }
            button.setOnAction(ignored -> action.action().accept(ui, row));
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

            // The menu is built once per update and bound to this row and context.
            ContextMenu popup = buildOverflowMenu(overflow, row, ui);
            more.setOnAction(ignored -> {
                // Clicking "more" while the menu is open closes it instead of opening it again.
                if (popup.isShowing()) {
                    popup.hide();
                } else {
                    // Theme sync runs before every show, and the menu opens below the button with
                    // a 6-pixel gap.
                    PopupThemeSupport.syncContextMenu(popup, more);
                    popup.show(more, Side.BOTTOM, 0, 6);
                }
            });
            box.getChildren().add(more);
        }

        setGraphic(box);
    }

    /**
     * Each menu entry shows the action's icon in the inline button style next to its tooltip text
     * as a label.
     */
    private ContextMenu buildOverflowMenu(List<WorkloadActionSpec<T>> overflow, T row, ResourceUiContext ui) {
        ContextMenu popup = new ContextMenu();
        popup.getStyleClass().add("action-overflow-menu");
        for (WorkloadActionSpec<T> action : overflow) {
            FontIcon icon = resolveIcon(action.iconLiteral());
            icon.setIconSize(14);
            Button iconBadge = new Button("", icon);
            iconBadge.getStyleClass().add("action-icon-btn");
            if (action.styleClass() != null && !action.styleClass().isBlank()) {
                iconBadge.getStyleClass().add(action.styleClass());
            }
            // The badge is purely visual: it is mouse-transparent so clicks reach the menu item,
            // and it cannot take focus.
            iconBadge.setMouseTransparent(true);
            iconBadge.setFocusTraversable(false);
            iconBadge.setStyle("-fx-opacity: 1;");

            Label label = new Label(action.tooltip());
            label.getStyleClass().add("action-overflow-label");

            HBox rowBox = new HBox(10, iconBadge, label);
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.setStyle("-fx-padding: 2 4 2 2;");

            // Passing true makes the menu hide after an item is chosen.
            MenuItem item = new CustomMenuItem(rowBox, true);
            item.setOnAction(ignored -> action.action().accept(ui, row));
            popup.getItems().add(item);
        }
        return popup;
    }

    private Button iconBtn(String iconLiteral, String tooltip) {
        FontIcon icon = resolveIcon(iconLiteral);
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

    /**
     * Maps FontAwesome-style literals to Feather icons; any other literal is
     * passed to {@link FontIcon} directly, falling back to a generic icon.
     */
    public static FontIcon resolveIcon(String literal) {
        // Null or blank literals get the generic "more" icon.
        if (literal == null || literal.isBlank()) {
            return new FontIcon(Feather.MORE_HORIZONTAL);
        }
        // The trimmed literal is matched, and several FontAwesome names share one Feather icon,
        // for example both trash names map to TRASH_2.
        return switch (literal.trim()) {
            case "fas-file-code" -> new FontIcon(Feather.FILE_TEXT);
            case "fas-edit" -> new FontIcon(Feather.EDIT_2);
            case "fas-project-diagram", "fas-server" -> new FontIcon(Feather.SERVER);
            case "fas-redo", "fas-sync-alt" -> new FontIcon(Feather.ROTATE_CW);
            case "fas-trash-alt", "fas-trash" -> new FontIcon(Feather.TRASH_2);
            case "fas-eye" -> new FontIcon(Feather.EYE);
            case "fas-play" -> new FontIcon(Feather.PLAY);
            case "fas-pause" -> new FontIcon(Feather.PAUSE);
            case "fas-ellipsis-h" -> new FontIcon(Feather.MORE_HORIZONTAL);
            case "fas-download" -> new FontIcon(Feather.DOWNLOAD);
            case "fas-upload" -> new FontIcon(Feather.UPLOAD);
            case "fas-ban" -> new FontIcon(Feather.SLASH);
            case "fas-tag" -> new FontIcon(Feather.TAG);
            case "fas-file-alt", "fas-terminal" -> new FontIcon(Feather.TERMINAL);
            case "fas-sliders-h" -> new FontIcon(Feather.SLIDERS);
            case "fas-search" -> new FontIcon(Feather.SEARCH);
            case "fas-info-circle" -> new FontIcon(Feather.INFO);
            case "fas-history" -> new FontIcon(Feather.CLOCK);
            case "fas-stream" -> new FontIcon(Feather.LIST);
            case "fas-folder-open" -> new FontIcon(Feather.FOLDER);
            case "fas-plug" -> new FontIcon(Feather.LINK);
            case "fas-unlink" -> new FontIcon(Feather.LINK_2);
            // Unmatched names pass the untrimmed literal to FontIcon, which throws for unknown
            // literals; any such exception falls back to the ACTIVITY icon.
            default -> {
                // any other ikonli literal
                try {
                    yield new FontIcon(literal);
                } catch (Exception ignored) {
                    yield new FontIcon(Feather.ACTIVITY);
                }
            }
        };
    }
}
