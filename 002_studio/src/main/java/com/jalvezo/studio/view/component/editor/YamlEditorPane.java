/*
 * Text editor panel for YAML, built from an FXML layout with this object as both root and
 * controller. The text last loaded, from a template or through setYamlText, is kept as a baseline:
 * Reset restores it, and updateMeta compares it with the current text to show Modified or Saved
 * next to line and character counts. Apply and Cancel only call the callbacks set by the owner,
 * and Copy puts the text on the system clipboard and reports it with a toast.
 */
package com.jalvezo.studio.view.component.editor;

import com.jalvezo.studio.view.component.dialog.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

public class YamlEditorPane extends BorderPane {

    @FXML private Label   titleLabel;
    @FXML private TextArea editorArea;
    @FXML private Button  applyBtn;
    @FXML private Button  cancelBtn;
    @FXML private Button  resetBtn;
    @FXML private Button  copyBtn;
    @FXML private Button  wrapBtn;
    @FXML private Label   statsLabel;
    @FXML private Label   dirtyLabel;
    @FXML private FontIcon icon;

    private Consumer<String> onApply;
    private Runnable         onCancel;
    private String           defaultTemplatePath;
    /**
     * Baseline text for Reset and the dirty check; it stays null when no template was found, and
     * then Reset does nothing and the state always reads Saved.
     */
    private String           loadedTemplate;
    private boolean          wrapEnabled = true;

    public YamlEditorPane() {
        try {
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/view/component/editor/YamlEditorPane.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            // load() injects the @FXML fields and then calls initialize, so the handlers below are
            // wired before the constructor returns.
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load YamlEditorPane.fxml", e);
        }
    }

    @FXML
    private void initialize() {
        applyBtn.setOnAction(e -> {
            if (onApply != null) {
                onApply.accept(editorArea.getText());
            }
        });

        cancelBtn.setOnAction(e -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });

        resetBtn.setOnAction(e -> {
            if (loadedTemplate != null) {
                editorArea.setText(loadedTemplate);
            }
        });

        copyBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(editorArea.getText());
            Clipboard.getSystemClipboard().setContent(content);
            // The word "copied" makes Toast classify this message as a success notification.
            Toast.show("YAML copied");
        });

        wrapBtn.setOnAction(e -> toggleWrap());

        // Keeps the counts and the dirty state current on every edit; the direct call fills them
        // for the empty editor.
        editorArea.textProperty().addListener((obs, oldVal, newVal) -> updateMeta());
        updateMeta();
    }

    /**
     * Load a YAML template from the classpath folder "/templates/".
     */
    public void loadTemplate(String templateName) {
        // The path is kept in a field but only read here; when the template is missing or fails to
        // load, loadedTemplate keeps its earlier value and the placeholder text is shown.
        this.defaultTemplatePath = "/templates/" + templateName;
        try (InputStream is = getClass().getResourceAsStream(defaultTemplatePath)) {
            if (is != null) {
                // Set before setText so that the change listener already sees text equal to the
                // baseline and shows Saved.
                loadedTemplate = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                editorArea.setText(loadedTemplate);
            } else {
                editorArea.setText("# Template not found: " + templateName);
            }
        } catch (IOException e) {
            editorArea.setText("# Error loading template: " + e.getMessage());
        }
    }

    public void setTitle(String title, String iconLiteral) {
        titleLabel.setText(title);
        if (iconLiteral != null && !iconLiteral.isBlank()) {
            icon.setIconLiteral(iconLiteral);
        } else {
            icon.setIconCode(FontAwesomeSolid.FILE_CODE);
        }
    }

    public void setOnApply(Consumer<String> callback) {
        this.onApply = callback;
    }

    public void setOnCancel(Runnable callback) {
        this.onCancel = callback;
    }

    public void setYamlText(String yaml) {
        loadedTemplate = yaml == null ? "" : yaml;
        editorArea.setText(loadedTemplate);
        // Called directly because the listener fires only when the text changes; loading the same
        // text again changes only the baseline, and the state must still be refreshed.
        updateMeta();
    }

    public String getYamlText() {
        return editorArea.getText();
    }

    private void toggleWrap() {
        wrapEnabled = !wrapEnabled;
        editorArea.setWrapText(wrapEnabled);
        // The button label shows the current mode, not the action that a click will perform.
        wrapBtn.setText(wrapEnabled ? "Wrap" : "No Wrap");
    }

    private void updateMeta() {
        String text = editorArea.getText();
        if (text == null) {
            text = "";
        }
        // The \R pattern matches any line break, and the -1 limit keeps the trailing empty piece,
        // so "a\nb\n" counts 3 lines while the empty string is set to 0 lines.
        int lines = text.isEmpty() ? 0 : text.split("\\R", -1).length;
        int chars = text.length();
        statsLabel.setText(lines + " lines • " + chars + " chars");

        boolean dirty = loadedTemplate != null && !text.equals(loadedTemplate);
        dirtyLabel.setText(dirty ? "Modified" : "Saved");
        // Both state classes are removed first so that only one of them is on the label at any
        // time.
        dirtyLabel.getStyleClass().removeAll("editor-state-dirty", "editor-state-saved");
        dirtyLabel.getStyleClass().add(dirty ? "editor-state-dirty" : "editor-state-saved");
    }
}
