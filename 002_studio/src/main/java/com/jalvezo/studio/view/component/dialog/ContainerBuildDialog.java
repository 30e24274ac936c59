/*
 * Shows a modal form that collects an image tag, a build context directory, an optional Dockerfile
 * path and a no-cache flag. It returns them as a ContainerBuildRequest when Build is pressed. The
 * browse buttons fill the text fields from native choosers. Build stays disabled until both tag
 * and context are non-empty, and the result converter trims the text into the request.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;

import java.io.File;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public final class ContainerBuildDialog {

    private ContainerBuildDialog() {}

    public static Optional<ContainerBuildRequest> open() {
        Dialog<ContainerBuildRequest> dialog = new Dialog<>();
        dialog.setTitle("Build Image");

        ButtonType buildButton = new ButtonType("Build", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(buildButton, ButtonType.CANCEL);
        // prepare runs here, before the content is set, and its deferred button styling still
        // reaches the Build and Cancel buttons added just above.
        AppDialogSupport.prepare(dialog, "jalvezo-build-dialog");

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

        Button contextBrowse = new Button("Browse");
        contextBrowse.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        contextBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Select build context");
            // The dialog's own window owns the chooser, so it opens on top of the modal dialog.
            // The scene exists because this handler can only fire while the dialog is showing.
            File selected = chooser.showDialog(dialog.getDialogPane().getScene().getWindow());
            if (selected != null) {
                contextField.setText(selected.getAbsolutePath());
            }
        });

        Button dockerfileBrowse = new Button("Browse");
        dockerfileBrowse.getStyleClass().addAll("jalvezo-dialog-btn", "jalvezo-dialog-btn-secondary");
        dockerfileBrowse.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Dockerfile");
            File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                dockerfileField.setText(file.getAbsolutePath());
            }
        });

        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(10);
        form.setPadding(new Insets(12));
        form.addRow(0, new Label("Tag"), tagField);
        form.addRow(1, new Label("Context"), contextField, contextBrowse);
        form.addRow(2, new Label("Dockerfile"), dockerfileField, dockerfileBrowse);
        // Column 1 places the checkbox under the input fields instead of under the labels.
        form.add(noCacheBox, 1, 3);

        VBox body = new VBox(10, form);
        body.getStyleClass().add("jalvezo-dialog-body");
        dialog.getDialogPane().setContent(AppDialogSupport.content(
                "fas-hammer",
                "Build Image",
                "Create a new container image build from a local workspace.",
                body
        ));

        Button buildNode = (Button) dialog.getDialogPane().lookupButton(buildButton);
        // The binding re-evaluates on every keystroke. It tests raw emptiness, so the button
        // enables as soon as either field gets any character.
        buildNode.disableProperty().bind(tagField.textProperty().isEmpty().or(contextField.textProperty().isEmpty()));

        // Cancel, or closing the window, returns null, which makes showAndWait return an empty
        // Optional. A blank Dockerfile field becomes null in the request, while the other fields
        // are trimmed.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != buildButton) {
                return null;
            }
            return new ContainerBuildRequest(
                    tagField.getText().trim(),
                    contextField.getText().trim(),
                    dockerfileField.getText().isBlank() ? null : dockerfileField.getText().trim(),
                    noCacheBox.isSelected()
            );
        });

        return dialog.showAndWait();
    }
}
