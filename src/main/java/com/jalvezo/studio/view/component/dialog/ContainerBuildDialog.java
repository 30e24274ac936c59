/*
 * Collects the inputs for a container image build in a modal dialog and returns them as an
 * Optional ContainerBuildRequest. The tag, context and Dockerfile fields can be typed in, or the
 * two path fields filled through native directory and file choosers. The Build button stays
 * disabled until both tag and context hold text. The result converter builds the request only for
 * the Build button, so Cancel or closing the window returns an empty Optional.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.io.File;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * This is a static-only holder for the build dialog. It is never instantiated, and open is its
 * only entry point.
 */
public final class ContainerBuildDialog {

  private ContainerBuildDialog() {}

  /**
   * Blocks until the dialog closes. The returned Optional holds a request only when Build was
   * pressed.
   */
  public static Optional<ContainerBuildRequest> open() {
    Dialog<ContainerBuildRequest> dialog = new Dialog<>();
    dialog.setTitle("Build Image");
    ButtonType buildType = new ButtonType("Build", ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(buildType, ButtonType.CANCEL);
    // The pane's style class is applied before its content exists. Only the content node is set
    // later.
    AppDialogSupport.prepare(dialog, "jalvezo-build-dialog");
    dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(540, 360, 540));

    TextField tagField = new TextField();
    tagField.setPromptText("example/app:latest");
    tagField.getStyleClass().add("jalvezo-dialog-input");

    TextField contextField = new TextField();
    contextField.setPromptText("/path/to/project");
    contextField.getStyleClass().add("jalvezo-dialog-input");

    TextField dockerfileField = new TextField();
    dockerfileField.setPromptText("Optional Dockerfile path");
    dockerfileField.getStyleClass().add("jalvezo-dialog-input");

    CheckBox noCacheBox = new CheckBox("No cache");
    noCacheBox.getStyleClass().add("settings-check-box");

    Button browseContext = new Button("Browse");
    browseContext.setCursor(Cursor.HAND);
    browseContext.setGraphic(FontIcon.of(Feather.FOLDER, 12));
    browseContext.setMinWidth(Region.USE_PREF_SIZE);
    browseContext.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
    // The chooser is owned by the dialog's window, which exists because the button can only be
    // clicked while the dialog is showing. Cancelling the chooser returns null and leaves the
    // field as it was.
    browseContext.setOnAction(event -> {
      DirectoryChooser chooser = new DirectoryChooser();
      chooser.setTitle("Select build context");
      File selected = chooser.showDialog(dialog.getDialogPane().getScene().getWindow());
      if (selected != null) {
        contextField.setText(selected.getAbsolutePath());
      }
    });

    Button browseDockerfile = new Button("Browse");
    browseDockerfile.setCursor(Cursor.HAND);
    browseDockerfile.setGraphic(FontIcon.of(Feather.FOLDER, 12));
    browseDockerfile.setMinWidth(Region.USE_PREF_SIZE);
    browseDockerfile.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
    browseDockerfile.setOnAction(event -> {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("Select Dockerfile");
      // Selecting a Dockerfile never changes the context field. The two paths are passed on
      // independently.
      File selected = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
      if (selected != null) {
        dockerfileField.setText(selected.getAbsolutePath());
      }
    });

    Label tagLbl = new Label("Tag");
    tagLbl.getStyleClass().add("setup-wizard-text-title");
    Label contextLbl = new Label("Context");
    contextLbl.getStyleClass().add("setup-wizard-text-title");
    Label dockerfileLbl = new Label("Dockerfile");
    dockerfileLbl.getStyleClass().add("setup-wizard-text-title");

    GridPane grid = new GridPane();
    grid.setHgap(12);
    grid.setVgap(12);
    grid.setPadding(new Insets(12));
    grid.addRow(0, tagLbl, tagField);
    // The Browse buttons form a third grid column with no constraints, so they keep their
    // preferred width while the field column grows.
    grid.addRow(1, contextLbl, contextField, browseContext);
    grid.addRow(2, dockerfileLbl, dockerfileField, browseDockerfile);
    // The checkbox sits in column 1 of row 3, lining up under the text fields rather than under
    // the labels.
    grid.add(noCacheBox, 1, 3);
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setMinWidth(90);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.ALWAYS);
    grid.getColumnConstraints().addAll(col1, col2);

    VBox body = new VBox(10, grid);
    body.getStyleClass().add("jalvezo-dialog-body");
    dialog.getDialogPane().setContent(AppDialogSupport.content(
        "fas-hammer",
        "Build Image",
        "Create a new container image build from a local workspace.",
        body));

    // The cast assumes the node created for an OK_DONE ButtonType is a Button, as it is for the
    // standard DialogPane.
    Button buildButton = (Button) dialog.getDialogPane().lookupButton(buildType);
    buildButton.disableProperty().bind(
        tagField.textProperty().isEmpty().or(contextField.textProperty().isEmpty()));

    dialog.setResultConverter(button -> {
      if (button != buildType) {
        // A null result makes showAndWait return an empty Optional.
        return null;
      }
      // The tag and context are trimmed. A blank Dockerfile field becomes null instead of an empty
      // string, and the no-cache flag is read at the moment Build is pressed.
      return new ContainerBuildRequest(
          tagField.getText().trim(),
          contextField.getText().trim(),
          dockerfileField.getText().isBlank() ? null : dockerfileField.getText().trim(),
          noCacheBox.isSelected());
    });

    return dialog.showAndWait();
  }
}
