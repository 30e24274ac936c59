/*
 * Shows a modal dialog for starting a container from a fixed image. It returns an Optional
 * ContainerRunRequest holding an optional name and port mapping. The image reference is shown
 * read-only, and the name and both ports are free text. Two checks enforce the same rule that
 * ports are given both or neither: a binding on the Run button, and the result converter. Cancel,
 * closing the window or a half-filled port pair all produce an empty Optional.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.container.api.ContainerRunRequest;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * This is a static-only holder for the run dialog. Its constructor is private, and open is its
 * only entry point.
 */
public final class ContainerRunDialog {

  private ContainerRunDialog() {}

  /**
   * Blocks until the dialog closes. Whatever imageReference is passed fixes the image for the
   * whole dialog, because the user cannot edit it.
   */
  public static Optional<ContainerRunRequest> open(String imageReference) {
    Dialog<ContainerRunRequest> dialog = new Dialog<>();
    dialog.setTitle("Run Image");
    ButtonType runType = new ButtonType("Run", ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(runType, ButtonType.CANCEL);
    AppDialogSupport.prepare(dialog, "jalvezo-run-dialog");
    dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(520, 360, 520));

    // A null reference becomes an empty field, and the binding below then keeps Run disabled.
    TextField imageField = new TextField(imageReference == null ? "" : imageReference);
    imageField.setEditable(false);
    imageField.getStyleClass().add("jalvezo-dialog-input");

    TextField nameField = new TextField();
    nameField.setPromptText("Optional container name");
    nameField.getStyleClass().add("jalvezo-dialog-input");

    TextField hostPortField = new TextField();
    hostPortField.setPromptText("Optional host port (e.g. 8080)");
    hostPortField.getStyleClass().add("jalvezo-dialog-input");

    TextField containerPortField = new TextField();
    containerPortField.setPromptText("Optional container port (e.g. 80)");
    containerPortField.getStyleClass().add("jalvezo-dialog-input");

    Label imgLbl = new Label("Image");
    imgLbl.getStyleClass().add("setup-wizard-text-title");
    // Every label gets the same 110 pixel minimum, so the column does not collapse even though its
    // own minimum of 115 is set separately.
    imgLbl.setMinWidth(110);
    Label nameLbl = new Label("Container Name");
    nameLbl.getStyleClass().add("setup-wizard-text-title");
    nameLbl.setMinWidth(110);
    Label hostLbl = new Label("Host Port");
    hostLbl.getStyleClass().add("setup-wizard-text-title");
    hostLbl.setMinWidth(110);
    Label contLbl = new Label("Container Port");
    contLbl.getStyleClass().add("setup-wizard-text-title");
    contLbl.setMinWidth(110);

    GridPane grid = new GridPane();
    grid.setHgap(12);
    grid.setVgap(12);
    grid.setPadding(new Insets(12));
    grid.addRow(0, imgLbl, imageField);
    grid.addRow(1, nameLbl, nameField);
    grid.addRow(2, hostLbl, hostPortField);
    grid.addRow(3, contLbl, containerPortField);
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setMinWidth(115);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.ALWAYS);
    grid.getColumnConstraints().addAll(col1, col2);

    VBox body = new VBox(10, grid);
    body.getStyleClass().add("jalvezo-dialog-body");
    dialog.getDialogPane().setContent(AppDialogSupport.content(
        "fas-play",
        "Run Image",
        "Start a new container from this image with an optional name and port mapping.",
        body));

    // Run stays disabled while only one of the two ports is filled in
    Button runButton = (Button) dialog.getDialogPane().lookupButton(runType);
    // Run is disabled when the image is empty or the ports differ in blankness. For example, host
    // "8080" with an empty container port gives false XOR true, which is true, so Run is disabled.
    // Filling both, or clearing both, enables it.
    runButton.disableProperty().bind(
        imageField.textProperty().isEmpty().or(Bindings.createBooleanBinding(
            () -> hostPortField.getText().isBlank() ^ containerPortField.getText().isBlank(),
            hostPortField.textProperty(),
            containerPortField.textProperty())));

    dialog.setResultConverter(button -> {
      if (button != runType) {
        return null;
      }
      // The null guards let the blank checks below work on a string in every case.
      String hostPort = hostPortField.getText() == null ? "" : hostPortField.getText().trim();
      String containerPort = containerPortField.getText() == null ? "" : containerPortField.getText().trim();
      // The port rule is repeated here, and a mismatch returns null, giving an empty Optional
      // rather than a request with only one port.
      if (hostPort.isBlank() ^ containerPort.isBlank()) {
        return null;
      }
      // The name becomes an empty string when left blank, not null. The ports are passed on as
      // trimmed strings, and both may be empty when no mapping was given.
      return new ContainerRunRequest(
          imageField.getText().trim(),
          nameField.getText() == null ? "" : nameField.getText().trim(),
          hostPort,
          containerPort);
    });

    return dialog.showAndWait();
  }
}
