/*
 * Builds and runs a modal JavaFX dialog that collects kubectl drain flags for one node and returns
 * them through a callback. Three check boxes and a grace-period field all feed one preview lambda,
 * which rebuilds the command text whenever any of them changes. That same preview text later
 * becomes the command line of the result. The dialog blocks in showAndWait, and the callback fires
 * only when the Drain button closed it.
 */
package com.jalvezo.studio.view.modules.cluster.nodes;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal configuration dialog for a node drain, showing the drain flags and a preview
 * of the equivalent kubectl command.
 */
public final class NodeDrainDialog {

    /**
     * Private constructor, because the class only holds the static show method and its result
     * record.
     */
    private NodeDrainDialog() { }

    /**
     * Snapshot of the confirmed choices. gracePeriodSeconds is the parsed field value, while
     * commandLine is copied verbatim from the preview label, so it reflects the raw field text
     * rather than the parsed number.
     */
    public record DrainOptions(
            boolean ignoreDaemonSets,
            boolean deleteEmptyDirData,
            boolean force,
            int gracePeriodSeconds,
            String commandLine) {
    }

    /**
     * Constructs and shows the Node Drain configuration dialog; the chosen options are passed
     * to {@code onConfirmed} when the user confirms.
     */
    public static void show(String nodeName, String context, Consumer<DrainOptions> onConfirmed) {
        // The Boolean result says whether the drain button ended the dialog, rather than Cancel or
        // closing the window; see the result converter further down.
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Drain Node — " + nodeName);

        // The OK_DONE and CANCEL_CLOSE roles let the button bar place and key-bind the buttons.
        // The result converter tests drainType by identity.
        ButtonType drainType = new ButtonType("Drain Node", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(drainType, cancelType);
        
        // Warning alert block
        HBox warningBox = new HBox(10);
        warningBox.setAlignment(Pos.CENTER_LEFT);
        warningBox.setPadding(new Insets(10));
        warningBox.getStyleClass().addAll("storage-hero-card", "node-drain-warning");
        
        FontIcon alertIcon = new FontIcon(Feather.ALERT_TRIANGLE);
        alertIcon.setIconSize(20);
        alertIcon.setIconColor(Color.web("#ef4444"));
        
        Label warningLabel = new Label("Draining will cordon the node and safely evict running workloads. Evicted pods will be rescheduled on other available nodes.");
        warningLabel.setWrapText(true);
        warningLabel.getStyleClass().add("setup-wizard-text-body");
        warningBox.getChildren().addAll(alertIcon, warningLabel);

        // Options selection block
        CheckBox ignoreDaemonSets = new CheckBox("Ignore DaemonSets (--ignore-daemonsets)");
        // Ignore DaemonSets and Delete EmptyDir start checked and force starts unchecked, so the
        // first preview already carries --ignore-daemonsets and --delete-emptydir-data.
        ignoreDaemonSets.setSelected(true);
        ignoreDaemonSets.getStyleClass().add("settings-check-box");

        CheckBox deleteEmptyDir = new CheckBox("Delete EmptyDir Data (--delete-emptydir-data)");
        deleteEmptyDir.setSelected(true);
        deleteEmptyDir.getStyleClass().add("settings-check-box");

        CheckBox force = new CheckBox("Force eviction of standalone pods (--force)");
        force.setSelected(false);
        force.getStyleClass().add("settings-check-box");

        // This is free text, not a numeric control, so any string can be typed; it is parsed into
        // a number only on confirmation.
        TextField gracePeriod = new TextField("30");
        gracePeriod.setPrefWidth(80);
        gracePeriod.getStyleClass().add("jalvezo-dialog-input");

        HBox graceRow = new HBox(8);
        graceRow.setAlignment(Pos.CENTER_LEFT);
        Label graceLabel = new Label("Grace period (seconds):");
        graceLabel.getStyleClass().add("setup-wizard-text-body");
        graceRow.getChildren().addAll(graceLabel, gracePeriod);

        VBox optionsCard = new VBox(10);
        optionsCard.getStyleClass().add("storage-hero-card");
        Label optionsTitle = new Label("SAFETY CONTROLS & FLAGS");
        optionsTitle.getStyleClass().add("storage-hero-title");
        optionsCard.getChildren().addAll(optionsTitle, ignoreDaemonSets, deleteEmptyDir, force, graceRow);

        // Command preview card
        VBox cmdCard = new VBox(6);
        cmdCard.getStyleClass().add("storage-hero-card");
        Label cmdTitle = new Label("COMMAND PREVIEW");
        cmdTitle.getStyleClass().add("storage-hero-title");
        Label cmdPreview = new Label();
        cmdPreview.setWrapText(true);
        cmdPreview.getStyleClass().add("node-drain-cmd-preview");
        cmdCard.getChildren().addAll(cmdTitle, cmdPreview);

        // Rebuilds the command preview from the current options
        Runnable updateCommand = () -> {
            // Flags are appended in a fixed order, whichever box changed. With node n1, the
            // defaults and no context, the text reads kubectl drain n1 --ignore-daemonsets
            // --delete-emptydir-data --grace-period=30.
            StringBuilder sb = new StringBuilder("kubectl drain ").append(nodeName);
            if (ignoreDaemonSets.isSelected()) sb.append(" --ignore-daemonsets");
            if (deleteEmptyDir.isSelected())    sb.append(" --delete-emptydir-data");
            if (force.isSelected())             sb.append(" --force");
            // The trimmed field text is inserted as typed, and a blank field drops the
            // --grace-period flag entirely.
            String gp = gracePeriod.getText().trim();
            if (!gp.isBlank())                  sb.append(" --grace-period=").append(gp);
            // A null or blank context leaves the --context flag out of the preview.
            if (context != null && !context.isBlank()) {
                sb.append(" --context ").append(context);
            }
            cmdPreview.setText(sb.toString());
        };

        // Each listener reruns the whole rebuild, so the preview always matches the current state
        // of every control.
        ignoreDaemonSets.selectedProperty().addListener((o, ov, nv) -> updateCommand.run());
        deleteEmptyDir.selectedProperty().addListener((o, ov, nv) -> updateCommand.run());
        force.selectedProperty().addListener((o, ov, nv) -> updateCommand.run());
        gracePeriod.textProperty().addListener((o, ov, nv) -> updateCommand.run());
        // One explicit run fills the preview before any change event fires; without it the label
        // would start empty.
        updateCommand.run();

        VBox formBody = new VBox(14, warningBox, optionsCard, cmdCard);
        formBody.setPrefWidth(ResponsiveSizing.width(520, 360, 520));
        VBox content = AppDialogSupport.content(
                Feather.LOG_OUT, "Drain Node " + nodeName, null, formBody);
        content.setPrefWidth(ResponsiveSizing.width(540, 380, 540));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(560, 400, 560));
        dialog.getDialogPane().setMinHeight(420);
        AppDialogSupport.prepare(dialog, "jalvezo-confirm-dialog");

        // Only the drain button maps to true; Cancel or any other way of closing yields false.
        dialog.setResultConverter(btn -> btn == drainType);
        // showAndWait blocks until the dialog closes. A missing or false result skips the
        // callback, and so does a null onConfirmed.
        dialog.showAndWait().ifPresent(confirmed -> {
            if (confirmed && onConfirmed != null) {
                // This is the fallback when the field holds no valid integer. A blank or
                // non-numeric entry such as abc leaves 30 here, while the preview text passed
                // alongside keeps whatever was typed.
                int gpSeconds = 30;
                try {
                    gpSeconds = Integer.parseInt(gracePeriod.getText().trim());
                } catch (Exception e) { }
                onConfirmed.accept(new DrainOptions(
                        ignoreDaemonSets.isSelected(),
                        deleteEmptyDir.isSelected(),
                        force.isSelected(),
                        gpSeconds,
                        cmdPreview.getText()
                ));
            }
        });
    }
}
