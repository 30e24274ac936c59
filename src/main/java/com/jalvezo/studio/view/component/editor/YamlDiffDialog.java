/*
 * Shows a modal dialog that compares two YAML strings line by line and asks the user whether to
 * apply the edited one. show gets a flat list of tagged lines from computeDiff and counts
 * additions and deletions from it. It draws each line as a colored Text node inside a scrolling
 * TextFlow, then blocks in showAndWait. The chosen button becomes a Boolean that is passed to the
 * caller's callback, and any outcome other than the apply button gives false.
 */
package com.jalvezo.studio.view.component.editor;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;

public final class YamlDiffDialog {

    private YamlDiffDialog() {
    }

    public static void show(String title, String originalYaml, String modifiedYaml, Consumer<Boolean> onConfirm) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Review YAML Diff — " + title);

        // The owner is set only when the active window exists and already has a scene; otherwise
        // the dialog opens without an owner.
        Window owner = AppDialogSupport.activeWindow();
        if (owner != null && owner.getScene() != null) {
            dialog.initOwner(owner);
        }

        // Build diff lines
        List<DiffLine> diffLines = computeDiff(originalYaml, modifiedYaml);

        // Stats counts
        int additions = 0;
        int deletions = 0;
        // The counts come from the same list that is drawn below, so the stats label always agrees
        // with the colored lines; UNCHANGED entries are counted in neither total.
        for (DiffLine d : diffLines) {
            if (d.type == DiffType.ADDED) {
                additions++;
            } else if (d.type == DiffType.REMOVED) {
                deletions++;
            }
        }

        // Stats label
        Label statsLabel = new Label("+" + additions + " additions   -" + deletions + " deletions");
        statsLabel.getStyleClass().add("yaml-diff-stats");
        statsLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 700;");
        statsLabel.setMinWidth(Region.USE_PREF_SIZE);

        // Diff content flow (rich text)
        TextFlow diffFlow = new TextFlow();
        diffFlow.setPadding(new Insets(12));
        diffFlow.getStyleClass().add("yaml-diff-flow");
        diffFlow.setStyle("-fx-font-family: monospace, 'JetBrains Mono', 'Fira Code', 'DejaVu Sans Mono', Consolas; -fx-font-size: 12px;");

        for (DiffLine line : diffLines) {
            // Each entry gets its own Text node ending in a newline because TextFlow places its
            // children inline; the text already carries its "+ ", "- " or two-space prefix from
            // computeDiff.
            Text textNode = new Text(line.text + "\n");
            switch (line.type) {
                case ADDED:
                    textNode.setFill(Color.web("#22c55e")); // Green
                    textNode.setStyle("-fx-font-weight: bold;");
                    break;
                case REMOVED:
                    textNode.setFill(Color.web("#ef4444")); // Red
                    textNode.setStyle("-fx-font-weight: bold;");
                    break;
                case UNCHANGED:
                default:
                    textNode.setFill(Color.web("#64748b")); // Muted slate
                    break;
            }
            diffFlow.getChildren().add(textNode);
        }

        ScrollPane scroll = new ScrollPane(diffFlow);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("yaml-diff-scroll");
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        scroll.setPrefHeight(380);
        scroll.setMaxHeight(520);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox body = new VBox(10, statsLabel, scroll);
        VBox.setVgrow(body, Priority.ALWAYS);

        VBox content = AppDialogSupport.content(
                Feather.GIT_COMMIT,
                "Review Changes Before Applying",
                "Inspect the differences between the current resource and your edited version.",
                body);

        content.setPrefWidth(ResponsiveSizing.width(760, 520, 760));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(800, 540, 800));
        dialog.getDialogPane().setMinHeight(460);

        ButtonType cancelType = new ButtonType("Keep Editing", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType applyType = new ButtonType("Confirm & Apply", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(cancelType, applyType);

        AppDialogSupport.prepare(dialog, "jalvezo-yaml-diff-dialog");

        // Only the apply button maps to true; the cancel button, or a null result, converts to
        // false.
        dialog.setResultConverter(btn -> btn == applyType);

        // showAndWait blocks until the dialog closes, so onConfirm runs afterwards on the calling
        // thread; an empty result is passed on as false.
        Optional<Boolean> result = dialog.showAndWait();
        if (onConfirm != null) {
            onConfirm.accept(result.orElse(false));
        }
    }

    private enum DiffType {UNCHANGED, ADDED, REMOVED}

    private record DiffLine(DiffType type, String text) {
    }

    private static List<DiffLine> computeDiff(String oldText, String newText) {
        // Splitting on any line break with limit -1 keeps trailing empty strings, so "a\n" gives
        // ["a", ""]; a null text becomes zero lines, and every line of the other side then shows
        // as added or removed.
        String[] oldLines = oldText == null ? new String[0] : oldText.split("\\R", -1);
        String[] newLines = newText == null ? new String[0] : newText.split("\\R", -1);

        List<DiffLine> result = new ArrayList<>();

        // A simple greedy linear diff walking both line arrays in step
        int i = 0;
        int j = 0;

        // These sets only test whether a line occurs anywhere on the other side, ignoring position
        // and duplicates, so this is a greedy walk rather than a longest-common-subsequence diff.
        Set<String> oldSet = new HashSet<>(Arrays.asList(oldLines));
        Set<String> newSet = new HashSet<>(Arrays.asList(newLines));

        // Every branch advances i or j by at least one, so the loop ends after at most
        // oldLines.length + newLines.length steps.
        while (i < oldLines.length || j < newLines.length) {
            // If both have matching lines at current pointers
            if (i < oldLines.length && j < newLines.length && Objects.equals(oldLines[i], newLines[j])) {
                result.add(new DiffLine(DiffType.UNCHANGED, "  " + oldLines[i]));
                i++;
                j++;
                continue;
            }

            // If old line is removed entirely
            if (i < oldLines.length && !newSet.contains(oldLines[i])) {
                result.add(new DiffLine(DiffType.REMOVED, "- " + oldLines[i]));
                i++;
                continue;
            }

            // If new line is added
            if (j < newLines.length && !oldSet.contains(newLines[j])) {
                result.add(new DiffLine(DiffType.ADDED, "+ " + newLines[j]));
                j++;
                continue;
            }

            // Otherwise mark removal and addition at the change boundary
            if (i < oldLines.length) {
                result.add(new DiffLine(DiffType.REMOVED, "- " + oldLines[i]));
                i++;
            } else {
                result.add(new DiffLine(DiffType.ADDED, "+ " + newLines[j]));
                j++;
            }
        }
        return result;
    }
}
