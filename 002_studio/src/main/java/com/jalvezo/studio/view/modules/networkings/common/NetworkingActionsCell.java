/*
 * Table cell that renders a row's actions as icon buttons and moves extra actions into a "More
 * actions" popup menu. On each update it finds the row object in the table by index. It then
 * builds a ResourceUiContext from the command and refresh callbacks given at construction.
 * Clicking a button or menu entry hands that context and the row to the action's callback. The
 * action list is fixed per cell instance, while the buttons and menu are rebuilt on every update.
 */
package com.jalvezo.studio.view.modules.networkings.common;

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

public final class NetworkingActionsCell<T> extends TableCell<T, Object> {

  /**
   * The most controls shown inline; any action list longer than this triggers the overflow menu.
   */
  private static final int INLINE_ACTION_LIMIT = 4;

  private final List<NetworkingActionSpec<T>> actions;
  private final Consumer<String> showCommand;
  private final Runnable refresh;

  public NetworkingActionsCell(List<NetworkingActionSpec<T>> actions, Consumer<String> showCommand, Runnable refresh) {
    this.actions = actions;
    this.showCommand = showCommand;
    this.refresh = refresh;
  }

  @Override
  protected void updateItem(Object item, boolean empty) {
    super.updateItem(item, empty);
    // Cells are reused, so an empty cell or an index outside the current item list must clear its
    // graphic.
    if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
      setGraphic(null);
      return;
    }
    // The row comes from the table's items rather than the cell item, because the column value is
    // only typed as Object.
    @SuppressWarnings("unchecked")
    T row = (T) getTableView().getItems().get(getIndex());
    ResourceUiContext ctx = new ResourceUiContext(showCommand, refresh);
    HBox box = new HBox(10);
    box.setAlignment(Pos.CENTER);
    box.setStyle("-fx-padding: 0 8 0 8;");

    // Above the limit, one inline slot is given up for the overflow menu button.
    List<NetworkingActionSpec<T>> inline = new ArrayList<>(actions);
    List<NetworkingActionSpec<T>> overflow = List.of();
    // With 6 actions, inlineCount is 3, so the first 3 stay inline and the other 3 go to the menu,
    // giving 4 controls in total. With exactly 4 actions, all 4 stay inline and no menu is built.
    if (actions.size() > INLINE_ACTION_LIMIT) {
      int inlineCount = INLINE_ACTION_LIMIT - 1;
      inline = new ArrayList<>(actions.subList(0, inlineCount));
      overflow = new ArrayList<>(actions.subList(inlineCount, actions.size()));
    }
    for (NetworkingActionSpec<T> action : inline) {
      Button btn = iconBtn(action.iconLiteral(), action.tooltip());
      // The style class is optional, and null or blank values are skipped.
      if (action.styleClass() != null && !action.styleClass().isBlank()) {
        btn.getStyleClass().add(action.styleClass());
      }
      btn.setOnAction(evt -> action.action().accept(ctx, row));
      box.getChildren().add(btn);
    }
    if (!overflow.isEmpty()) {
      FontIcon icon = new FontIcon("fas-ellipsis-h");
      icon.setIconSize(16);
      Button btn = new Button("", icon);
      btn.getStyleClass().add("action-icon-btn");
      btn.setTooltip(TooltipSupport.create("More actions", btn));
      // The menu is built once per update and captured by the handler, so clicking the button
      // toggles it open and closed. Before showing, its theme is synced to the button, and it
      // opens 6 px below the button.
      ContextMenu menu = buildOverflowMenu(overflow, row, ctx);
      btn.setOnAction(evt -> {
        if (menu.isShowing()) {
          menu.hide();
        } else {
          PopupThemeSupport.syncContextMenu(menu, btn);
          menu.show(btn, Side.BOTTOM, 0, 6);
        }
      });
      box.getChildren().add(btn);
    }
    setGraphic(box);
  }

  /**
   * Each entry shows the action's icon next to its tooltip text. The icon button is
   * mouse-transparent and not focusable, so clicks reach the menu item, and it is forced to full
   * opacity. CustomMenuItem with hideOnClick true closes the menu after a choice.
   */
  private ContextMenu buildOverflowMenu(List<NetworkingActionSpec<T>> actions, T row, ResourceUiContext ctx) {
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
    for (NetworkingActionSpec<T> action : actions) {
      FontIcon icon = new FontIcon(action.iconLiteral());
      icon.setIconSize(16);
      Button iconButton = new Button("", icon);
      iconButton.getStyleClass().add("action-icon-btn");
      if (action.styleClass() != null && !action.styleClass().isBlank()) {
        iconButton.getStyleClass().add(action.styleClass());
      }
      iconButton.setMouseTransparent(true);
      iconButton.setFocusTraversable(false);
      iconButton.setStyle("-fx-opacity: 1;");

      Label label = new Label(action.tooltip());
      label.setStyle("-fx-text-fill: #edf5ff; -fx-font-weight: 700;");

      HBox box = new HBox(10, iconButton, label);
      box.setAlignment(Pos.CENTER_LEFT);
      box.setStyle("-fx-padding: 2 4 2 2;");

      MenuItem item = new CustomMenuItem(box, true);
      item.setOnAction(evt -> action.action().accept(ctx, row));
      menu.getItems().add(item);
    }
    return menu;
  }

  /**
   * Builds an inline button with a 16 px icon, the common action style and a tooltip.
   */
  private Button iconBtn(String literal, String tooltip) {
    FontIcon icon = new FontIcon(literal);
    icon.setIconSize(16);
    Button button = new Button("", icon);
    button.getStyleClass().add("action-icon-btn");
    button.setTooltip(TooltipSupport.create(tooltip, button));
    return button;
  }
}
