/*
 * Builds three modal confirmation dialogs that block in showAndWait and then hand a Boolean to the
 * caller's callback. Every variant pairs a confirm button with Cancel and wraps its body through
 * AppDialogSupport.content. It sizes the pane through ResponsiveSizing and styles it with
 * AppDialogSupport.prepare before any button lookup. The result converter maps only the confirm
 * ButtonType to true, so Cancel or closing the window yields false. show is the plain form,
 * showGuarded unlocks Confirm only after retyped text, and showActionConfirmation stacks an
 * optional badge, key-value grid and warning band above the buttons.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Reusable confirm dialog with a callback.
 */
public class ConfirmDialog {

  /**
   * A structured key-value specification rows for action details.
   *
   * @param label The parameter label
   * @param value The actual parameter value
   */
  public record ActionDetail(String label, String value) {}

  /**
   * Shows a plain two-button confirmation under the shield icon. Because it relies on showAndWait,
   * it must be called on the JavaFX application thread. The callback runs synchronously on that
   * thread once the dialog closes.
   */
  public static void show(
      String title, String message, java.util.function.Consumer<Boolean> callback) {
    Dialog<Boolean> dialog = new Dialog<>();
    dialog.setTitle(title);

    // YES marks this as the affirmative button. CANCEL_CLOSE lets Escape and the window close
    // control resolve to the Cancel button.
    ButtonType confirmType = new ButtonType("Confirm", ButtonBar.ButtonData.YES);
    ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(confirmType, cancelType);
    // The last argument is null because this variant has no body below the message.
    VBox content = AppDialogSupport.content("fas-shield-alt", title, message, null);
    content.setPrefWidth(ResponsiveSizing.width(400, 300, 400));
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(440, 320, 440));
    dialog.getDialogPane().setMinHeight(170);
    AppDialogSupport.prepare(dialog, "jalvezo-confirm-dialog");

    // The comparison is by identity with this call's own confirmType instance. Cancel maps to
    // false, not null, so the Optional below is present and the callback still receives false.
    dialog.setResultConverter(button -> button == confirmType);
    // Boolean.TRUE.equals treats a null result the same as false.
    dialog.showAndWait().ifPresent(result -> callback.accept(Boolean.TRUE.equals(result)));
  }

  /**
   * Displays a safe-by-default confirmation modal for high-stakes/destructive operations.
   * <p>Users are required to type the expected confirmation string into a text field
   * to unlock the "Confirm" action.</p>
   *
   * @param title The title of the dialog window
   * @param message The detailed description or impact of the destructive action
   * @param requiredConfirmationText The identifier text string that must be re-typed to enable confirmation
   * @param callback Callback notifying whether the operation was explicitly confirmed
   */
  public static void showGuarded(
      String title, String message, String requiredConfirmationText,
      java.util.function.Consumer<Boolean> callback) {
    Dialog<Boolean> dialog = new Dialog<>();
    dialog.setTitle(title);

    ButtonType confirmType = new ButtonType("Confirm", ButtonBar.ButtonData.YES);
    ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(confirmType, cancelType);

    // Instructions and text input field
    javafx.scene.control.Label promptLabel = new javafx.scene.control.Label(
        "To confirm this destructive action, please type \"" + requiredConfirmationText + "\":");
    // -fx-text-base-color follows the active theme, so the prompt stays readable on light and dark
    // panes.
    promptLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -fx-text-base-color; -fx-font-weight: 600;");

    TextField inputField = new TextField();
    // The placeholder repeats the required text, so the user sees exactly what to type while the
    // field is empty.
    inputField.setPromptText(requiredConfirmationText);
    inputField.getStyleClass().add("jalvezo-dialog-input");
    inputField.setStyle("-fx-font-family: monospace; -fx-font-size: 13px; -fx-padding: 7 10;");

    VBox extraContent = new VBox(8, promptLabel, inputField);
    extraContent.setStyle("-fx-padding: 8 0 0 0;");

    // The warning icon replaces the shield, and the prompt and input sit below the message as
    // extra content.
    VBox content = AppDialogSupport.content("fas-exclamation-triangle", title, message, extraContent);
    content.setPrefWidth(ResponsiveSizing.width(440, 320, 440));
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(480, 340, 480));
    dialog.getDialogPane().setMinHeight(220);
    AppDialogSupport.prepare(dialog, "jalvezo-confirm-dialog");

    // Disable confirm button by default
    Node confirmBtn = dialog.getDialogPane().lookupButton(confirmType);
    // lookupButton returns the node created for confirmType once the button types are on the pane.
    // The disable gating and the Enter handler are installed only inside this check.
    if (confirmBtn != null) {
      // The button starts disabled because the field starts empty and the listener has not fired
      // yet.
      confirmBtn.setDisable(true);
      confirmBtn.setStyle("-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-weight: 700;");
      
      // Add matching listener to toggle disable state
      inputField.textProperty().addListener((obs, oldVal, newVal) -> {
        // The input is trimmed and compared ignoring case. For example, with required text
        // "prod-db", typing " PROD-DB " matches and enables Confirm, while "prod-d" keeps it
        // disabled.
        boolean matches = requiredConfirmationText.equalsIgnoreCase(newVal != null ? newVal.trim() : "");
        confirmBtn.setDisable(!matches);
      });
      
      // Support keyboard enter action
      inputField.setOnAction(e -> {
        // Pressing Enter in the field confirms only when the listener has already enabled the
        // button, so Enter with wrong text does nothing.
        if (!confirmBtn.isDisabled()) {
          // Setting the result directly stores true without passing through the result converter.
          // close then ends showAndWait with Optional true.
          dialog.setResult(true);
          dialog.close();
        }
      });
    }

    // Request focus automatically
    Platform.runLater(inputField::requestFocus);

    // This converter handles only clicks on the buttons. The Enter path above has already set its
    // own result.
    dialog.setResultConverter(button -> button == confirmType);
    dialog.showAndWait().ifPresent(result -> callback.accept(Boolean.TRUE.equals(result)));
  }

  /**
   * Displays an action confirmation dialog.
   * This dialog presents action verification specs, context metadata, and a warning notice
   * to prevent accidental execution.
   *
   * @param title Title of the dialog window
   * @param actionBadge Action name badge (e.g. "DESTRUCTIVE DELETE", "IMPACT UPDATE RUN")
   * @param summary Primary description statement describing the parameters
   * @param details Key-value metadata specification list of the action parameters
   * @param warningNotice Optional warning notice
   * @param confirmButtonText Label for the execution button (e.g. "Execute Shell", "Pull & Switch")
   * @param isDestructive True to use red warning styling and icons, false for blue styling
   * @param callback Callback invoked with TRUE if confirmed
   */
  public static void showActionConfirmation(
      String title,
      String actionBadge,
      String summary,
      List<ActionDetail> details,
      String warningNotice,
      String confirmButtonText,
      boolean isDestructive,
      java.util.function.Consumer<Boolean> callback) {

    Dialog<Boolean> dialog = new Dialog<>();
    // The fallback applies only to the window title. The raw title, possibly null, is still passed
    // to the content header below.
    dialog.setTitle(title != null ? title : "Confirm Action");

    // A null or blank button text falls back to "Confirm & Execute". ButtonData.YES keeps this
    // button as the affirmative one whatever its label.
    ButtonType confirmType = new ButtonType(confirmButtonText != null && !confirmButtonText.isBlank() ? confirmButtonText : "Confirm & Execute", ButtonBar.ButtonData.YES);
    ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(confirmType, cancelType);

    // Build body container
    VBox body = new VBox(12);
    // The badge, grid and warning are appended in that order, and each is skipped when its input
    // is null, blank or empty. The body can therefore be an empty VBox.
    body.setPadding(new Insets(4, 0, 0, 0));

    // 1. Action Badge
    if (actionBadge != null && !actionBadge.isBlank()) {
      HBox badgeRow = new HBox(8);
      badgeRow.setAlignment(Pos.CENTER_LEFT);
      // The badge always shows upper case, so "destructive delete" renders as "DESTRUCTIVE
      // DELETE".
      javafx.scene.control.Label badge = new javafx.scene.control.Label(actionBadge.toUpperCase());
      // Red tints mark destructive actions and blue tints the rest. The same flag picks the
      // warning colours, icon, style class and button colours further down.
      String badgeBg = isDestructive ? "rgba(239, 68, 68, 0.15)" : "rgba(2, 132, 199, 0.15)";
      String badgeFg = isDestructive ? "#ef4444" : "#0284c7";
      badge.setStyle("-fx-background-color: " + badgeBg + "; -fx-text-fill: " + badgeFg + "; -fx-font-weight: 800; -fx-font-size: 10px; -fx-padding: 3 8; -fx-background-radius: 6; -fx-letter-spacing: 0.5px;");
      badgeRow.getChildren().add(badge);
      body.getChildren().add(badgeRow);
    }

    // 2. Details Specification Grid
    if (details != null && !details.isEmpty()) {
      VBox specCard = new VBox(8);
      specCard.setStyle("-fx-background-color: rgba(15, 23, 42, 0.04); -fx-border-color: -color-border; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
      
      javafx.scene.control.Label specTitle = new javafx.scene.control.Label("ACTION VERIFICATION SPECIFICATION");
      specTitle.setStyle("-fx-font-size: 9.5px; -fx-font-weight: 800; -fx-text-fill: -color-muted; -fx-letter-spacing: 0.5px;");
      specCard.getChildren().add(specTitle);

      GridPane grid = new GridPane();
      grid.setHgap(12);
      grid.setVgap(6);
      
      ColumnConstraints labelCol = new ColumnConstraints();
      // The label column is at least 120 and prefers 140 pixels. The value column takes the
      // remaining width.
      labelCol.setMinWidth(120);
      labelCol.setPrefWidth(140);
      ColumnConstraints valueCol = new ColumnConstraints();
      valueCol.setHgrow(Priority.ALWAYS);
      grid.getColumnConstraints().addAll(labelCol, valueCol);

      int rowIdx = 0;
      // Each detail becomes one grid row in list order. Duplicate labels are not merged, so each
      // gets its own row.
      for (ActionDetail d : details) {
        javafx.scene.control.Label lbl = new javafx.scene.control.Label(d.label());
        lbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: -color-muted;");
        javafx.scene.control.Label val = new javafx.scene.control.Label(d.value());
        val.setStyle("-fx-font-size: 11.5px; -fx-font-family: 'JetBrains Mono', 'Fira Code', monospace; -fx-font-weight: 700; -fx-text-fill: -color-text;");
        // Wrapping lets long values, such as paths or commands, grow downward inside the growing
        // value column instead of widening the dialog.
        val.setWrapText(true);
        grid.add(lbl, 0, rowIdx);
        grid.add(val, 1, rowIdx);
        rowIdx++;
      }
      specCard.getChildren().add(grid);
      body.getChildren().add(specCard);
    }

    // 3. Warning Notice
    if (warningNotice != null && !warningNotice.isBlank()) {
      HBox warnBox = new HBox(10);
      warnBox.setAlignment(Pos.CENTER_LEFT);
      // The border colour is reused for the icon colour, so the stripe and the icon always match.
      String warnBorder = isDestructive ? "#ef4444" : "#f59e0b";
      String warnBg = isDestructive ? "rgba(239, 68, 68, 0.08)" : "rgba(245, 158, 11, 0.08)";
      // The border widths 0 0 0 3 draw only a left stripe, and the background radius rounds only
      // the right corners.
      warnBox.setStyle("-fx-background-color: " + warnBg + "; -fx-border-color: " + warnBorder + "; -fx-border-width: 0 0 0 3; -fx-padding: 8 12; -fx-background-radius: 0 6 6 0;");
      
      org.kordamp.ikonli.javafx.FontIcon alertIcon = org.kordamp.ikonli.javafx.FontIcon.of(
          isDestructive ? org.kordamp.ikonli.feather.Feather.ALERT_OCTAGON : org.kordamp.ikonli.feather.Feather.ALERT_TRIANGLE, 16);
      alertIcon.setIconColor(javafx.scene.paint.Color.web(warnBorder));
      // Mouse transparency lets clicks on the icon fall through to the warning box behind it.
      alertIcon.setMouseTransparent(true);

      javafx.scene.control.Label warnLbl = new javafx.scene.control.Label(warningNotice);
      warnLbl.setWrapText(true);
      warnLbl.setStyle("-fx-font-size: 11px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
      // Letting the label grow fills the row beside the fixed 16 pixel icon, and it wraps there.
      HBox.setHgrow(warnLbl, Priority.ALWAYS);

      warnBox.getChildren().addAll(alertIcon, warnLbl);
      body.getChildren().add(warnBox);
    }

    // Inflate dialog body with summary
    String iconLiteral = isDestructive ? "fas-radiation" : "fas-shield-alt";
    // This overload also receives dialog::close, so the content can close the dialog itself.
    // Closing without a button result leaves the Optional empty, and then the callback does not
    // run.
    VBox content = AppDialogSupport.content(iconLiteral, title, summary, body, dialog::close);
    content.setPrefWidth(ResponsiveSizing.width(520, 380, 560));
    
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(540, 400, 580));
    dialog.getDialogPane().setMinHeight(260);
    // The danger style class is used only for destructive actions. All other cases share the class
    // used by the other confirm dialogs.
    AppDialogSupport.prepare(dialog, isDestructive ? "jalvezo-danger-dialog" : "jalvezo-confirm-dialog");

    // Target confirm execute button
    Node confirmBtn = dialog.getDialogPane().lookupButton(confirmType);
    if (confirmBtn instanceof Button btn) {
      // setAll replaces every existing style class on the button, not just adds to them.
      btn.getStyleClass().setAll("jalvezo-dialog-btn", isDestructive ? "jalvezo-dialog-btn-danger" : "jalvezo-dialog-btn-primary");
      if (isDestructive) {
        btn.setStyle("-fx-background-color: #ef4444; -fx-border-color: #dc2626; -fx-text-fill: white; -fx-font-weight: 800;");
      } else {
        btn.setStyle("-fx-background-color: #0284c7; -fx-border-color: #0369a1; -fx-text-fill: white; -fx-font-weight: 800;");
      }
    }

    // The same classes and inline style are applied again once the dialog is on screen. Any change
    // made between the first pass and display is overwritten.
    dialog.setOnShown(e -> {
      Node cb = dialog.getDialogPane().lookupButton(confirmType);
      if (cb instanceof Button btn) {
        btn.getStyleClass().setAll("jalvezo-dialog-btn", isDestructive ? "jalvezo-dialog-btn-danger" : "jalvezo-dialog-btn-primary");
        if (isDestructive) {
          btn.setStyle("-fx-background-color: #ef4444; -fx-border-color: #dc2626; -fx-text-fill: white; -fx-font-weight: 800;");
        } else {
          btn.setStyle("-fx-background-color: #0284c7; -fx-border-color: #0369a1; -fx-text-fill: white; -fx-font-weight: 800;");
        }
      }
    });

    dialog.setResultConverter(button -> button == confirmType);
    // Boolean.TRUE.equals means only an explicit confirm passes true to the callback.
    dialog.showAndWait().ifPresent(res -> callback.accept(Boolean.TRUE.equals(res)));
  }
}
