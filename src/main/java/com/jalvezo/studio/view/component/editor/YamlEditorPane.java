/*
 * A YAML text editor control whose layout comes from an FXML file, loaded with this pane as both
 * root and controller. It keeps a baseline text, set by loadTemplate or setYamlText. Every text
 * change recomputes line and character counts, a Modified or Saved flag against that baseline, and
 * a light syntax check. Apply either passes the text straight to onApply or, when it differs from
 * a non-blank baseline, first routes it through YamlDiffDialog for confirmation. The host sets the
 * onApply and onCancel callbacks.
 */
package com.jalvezo.studio.view.component.editor;

import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class YamlEditorPane extends BorderPane {

    @FXML
    private Label titleLabel;
    @FXML
    private TextArea editorArea;
    @FXML
    private Button applyBtn;
    @FXML
    private Button cancelBtn;
    @FXML
    private Button resetBtn;
    @FXML
    private Button copyBtn;
    @FXML
    private Button wrapBtn;
    @FXML
    private Button validateBtn;
    @FXML
    private Button formatBtn;
    @FXML
    private Label validationStatusLabel;
    @FXML
    private Label statsLabel;
    @FXML
    private Label dirtyLabel;
    @FXML
    private FontIcon icon;

    private Consumer<String> onApply;
    private Runnable onCancel;

    private String defaultTemplatePath;
    /**
     * The baseline text; while it is null the pane never shows Modified, reset does nothing, and
     * apply skips the diff dialog.
     */
    private String loadedTemplate;

    /**
     * Tracks the wrap state that toggleWrap flips and shows on the wrap button; it starts as true.
     */
    private boolean wrapEnabled = true;

    public YamlEditorPane() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/component/editor/YamlEditorPane.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load YamlEditorPane.fxml", e);
        }
    }

    @FXML
    private void initialize() {
        applyBtn.setOnAction(e -> {
            String currentText = editorArea.getText();
            // Both sides are trimmed, so edits that only change leading or trailing whitespace
            // skip the diff. Example: baseline "a: 1\n" and text "a: 1" go straight to onApply, as
            // does any text when the baseline is null or blank.
            if (loadedTemplate != null && !loadedTemplate.isBlank() && !loadedTemplate.trim().equals(currentText.trim())) {
                // currentText is captured before the dialog opens; onApply runs only if the user
                // confirms, and "Keep Editing" leaves this pane open with its text intact.
                com.jalvezo.studio.view.component.editor.YamlDiffDialog.show(titleLabel.getText(), loadedTemplate, currentText, confirmed -> {
                    if (confirmed && onApply != null) {
                        onApply.accept(currentText);
                    }
                });
            } else if (onApply != null) {
                onApply.accept(currentText);
            }
        });
        cancelBtn.setOnAction(e -> {
            if (onCancel != null) onCancel.run();
        });
        resetBtn.setOnAction(e -> {
            // Restoring the baseline fires the text listener, which sets the flag back to Saved.
            if (loadedTemplate != null) {
                editorArea.setText(loadedTemplate);
            }
        });
        copyBtn.setOnAction(e -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(editorArea.getText());
            Clipboard.getSystemClipboard().setContent(c);
            Toast.show("YAML copied");
        });

        // These buttons are null-checked, so initialization still succeeds if the FXML does not
        // define them.
        if (validateBtn != null) {
            validateBtn.setOnAction(e -> runValidation(true));
            validateBtn.setTooltip(TooltipSupport.create("Validate YAML syntax", validateBtn));
            validateBtn.setCursor(Cursor.HAND);
            validateBtn.setFocusTraversable(false);
            validateBtn.setMinWidth(Region.USE_PREF_SIZE);
        }

        if (formatBtn != null) {
            formatBtn.setOnAction(e -> formatYaml());
            formatBtn.setTooltip(TooltipSupport.create("Format YAML (Ctrl+Shift+F / 2 Spaces, Clean Tabs)", formatBtn));
            formatBtn.setCursor(Cursor.HAND);
            formatBtn.setFocusTraversable(false);
            formatBtn.setMinWidth(Region.USE_PREF_SIZE);
        }

        if (copyBtn != null) {
            copyBtn.setTooltip(TooltipSupport.create("Copy YAML to clipboard", copyBtn));
            copyBtn.setCursor(Cursor.HAND);
            copyBtn.setFocusTraversable(false);
            copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        }

        if (wrapBtn != null) {
            wrapBtn.setOnAction(e -> toggleWrap());
            wrapBtn.setTooltip(TooltipSupport.create("Toggle text wrapping", wrapBtn));
            wrapBtn.setCursor(Cursor.HAND);
            wrapBtn.setFocusTraversable(false);
            wrapBtn.setMinWidth(Region.USE_PREF_SIZE);
        }

        if (applyBtn != null) {
            applyBtn.setCursor(Cursor.HAND);
            applyBtn.setFocusTraversable(false);
            applyBtn.setMinWidth(Region.USE_PREF_SIZE);
        }
        if (resetBtn != null) {
            resetBtn.setCursor(Cursor.HAND);
            resetBtn.setFocusTraversable(false);
            resetBtn.setMinWidth(Region.USE_PREF_SIZE);
        }
        if (cancelBtn != null) {
            cancelBtn.setCursor(Cursor.HAND);
            cancelBtn.setFocusTraversable(false);
            cancelBtn.setMinWidth(Region.USE_PREF_SIZE);
        }

        editorArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // isShortcutDown matches the platform shortcut key; the event is consumed so the
            // TextArea does not also handle the key press.
            if (event.isShortcutDown() && event.isShiftDown() && event.getCode() == KeyCode.F) {
                formatYaml();
                event.consume();
            }
        });

        // The listener also fires for programmatic setText calls from reset, format and load, so
        // the stats, the dirty flag and validation stay current.
        editorArea.textProperty().addListener((obs, oldv, newv) -> updateMeta());

        // Runs once for the initial text; with no baseline yet, the flag shows Saved.
        updateMeta();
    }

    public void formatYaml() {
        String text = editorArea.getText();
        if (text == null || text.isBlank()) {
            Toast.show("Nothing to format");
            return;
        }
        // Limit -1 keeps trailing empty lines, so the join below keeps the line count and turns
        // any line break, including \r\n, into \n.
        String[] lines = text.split("\\R", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // 1. Sanitize tab characters to 2 spaces
            String sanitized = line.replace("\t", "  ");
            // 2. Trim trailing whitespaces
            sanitized = sanitized.stripTrailing();
            sb.append(sanitized);
            if (i < lines.length - 1) {
                sb.append("\n");
            }
        }

        String formatted = sb.toString();
        // 3. Ensure only one trailing newline at the end if text is non-empty
        formatted = formatted.stripTrailing();
        if (!formatted.isEmpty()) {
            formatted = formatted + "\n";
        }

        if (!formatted.equals(text)) {
            // The caret keeps its character offset, clamped because the formatted text can be
            // shorter; it may land on a different logical spot.
            int caret = Math.min(editorArea.getCaretPosition(), formatted.length());
            editorArea.setText(formatted);
            editorArea.positionCaret(caret);
            Toast.show("YAML formatted (tabs sanitized, whitespace trimmed)");
        } else {
            Toast.show("YAML is already well-formatted");
        }
        // The text listener has already validated when the text changed; this call also covers the
        // unchanged case.
        runValidation(false);
    }


    /**
     * On success the file content becomes the baseline. When the resource is missing or fails to
     * read, only a comment line is shown and loadedTemplate keeps its old value, so the
     * placeholder is never treated as the baseline.
     */
    public void loadTemplate(String templateFileName) {
        defaultTemplatePath = "/templates/" + templateFileName;
        try (InputStream in = getClass().getResourceAsStream(defaultTemplatePath)) {
            if (in != null) {
                loadedTemplate = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                editorArea.setText(loadedTemplate);
            } else {
                editorArea.setText("# Template not found: " + templateFileName);
            }
        } catch (IOException e) {
            editorArea.setText("# Error loading template: " + e.getMessage());
        }
    }

    public void setTitle(String title, Ikon iconCode) {
        titleLabel.setText(title);
        if (iconCode != null) {
            icon.setIconCode(iconCode);
        } else {
            icon.setIconCode(Feather.FILE_TEXT);
        }
    }

    /**
     * An unrecognized literal makes setIconLiteral throw, and the catch then falls back to
     * FILE_TEXT.
     */
    public void setTitle(String title, String iconLiteral) {
        titleLabel.setText(title);
        if (iconLiteral != null && !iconLiteral.isBlank()) {
            try {
                icon.setIconLiteral(iconLiteral);
            } catch (Exception ex) {
                icon.setIconCode(Feather.FILE_TEXT);
            }
        } else {
            icon.setIconCode(Feather.FILE_TEXT);
        }
    }

    public void setOnApply(Consumer<String> action) {
        this.onApply = action;
    }

    public void setOnCancel(Runnable action) {
        this.onCancel = action;
    }

    public void setYamlText(String yaml) {
        // A null input becomes an empty baseline, so dirty tracking is active, but the blank
        // baseline still makes apply skip the diff dialog.
        this.loadedTemplate = yaml == null ? "" : yaml;
        editorArea.setText(this.loadedTemplate);
        updateMeta();
    }

    public String getYamlText() {
        return editorArea.getText();
    }

    private void toggleWrap() {
        wrapEnabled = !wrapEnabled;
        editorArea.setWrapText(wrapEnabled);
        wrapBtn.setText(wrapEnabled ? "Wrap" : "No Wrap");
    }

    private void updateMeta() {
        String value = editorArea.getText();
        if (value == null) value = "";

        // Empty text counts as 0 lines; otherwise each line break adds one, so "a\n" counts as 2
        // lines.
        int lines = value.isEmpty() ? 0 : value.split("\\R", -1).length;
        int chars = value.length();

        statsLabel.setText(lines + " lines • " + chars + " chars");

        // This is an exact comparison, unlike apply's trimmed one, so adding a trailing space
        // shows Modified yet applies without a diff.
        boolean dirty = loadedTemplate != null && !value.equals(loadedTemplate);
        dirtyLabel.setText(dirty ? "Modified" : "Saved");
        // Both state classes are removed before one is added, so exactly one of them is ever
        // present.
        dirtyLabel.getStyleClass().removeAll("editor-state-dirty", "editor-state-saved");
        dirtyLabel.getStyleClass().add(dirty ? "editor-state-dirty" : "editor-state-saved");

        runValidation(false);
    }

    public record ValidationResult(boolean valid, String message) {
    }

    public ValidationResult validateYaml() {
        return validateYaml(editorArea.getText());
    }

    /**
     * This is a line scan, not a parser. The text fails when it is blank, when any line has a tab
     * (reported with a 1-based line number), or when no non-comment line contains a colon.
     * Example: "# a: b" fails, while "a: [" passes.
     */
    public static ValidationResult validateYaml(String text) {
        if (text == null || text.isBlank()) {
            return new ValidationResult(false, "YAML cannot be empty");
        }

        // Without limit -1, trailing empty lines are dropped; tabs are checked on every line,
        // comments included.
        String[] lines = text.split("\\R");
        boolean hasColon = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains("\t")) {
                return new ValidationResult(false, "Tab character found on line " + (i + 1) + " (use spaces)");
            }
            String trimmed = line.trim();
            if (!trimmed.startsWith("#") && !trimmed.isEmpty()) {
                if (trimmed.contains(":")) {
                    hasColon = true;
                }
            }
        }

        if (!hasColon) {
            return new ValidationResult(false, "Missing ':' key-value mapping");
        }

        return new ValidationResult(true, "Valid YAML syntax");
    }

    private void runValidation(boolean showToast) {
        if (validationStatusLabel == null) return;
        String text = editorArea.getText();
        // Blank text hides the label and removes it from layout instead of showing validateYaml's
        // "cannot be empty" message.
        if (text == null || text.isBlank()) {
            validationStatusLabel.setText("");
            validationStatusLabel.setVisible(false);
            validationStatusLabel.setManaged(false);
            return;
        }

        ValidationResult res = validateYaml(text);
        validationStatusLabel.setVisible(true);
        validationStatusLabel.setManaged(true);
        validationStatusLabel.getStyleClass().removeAll("tag-valid", "tag-invalid");

        if (res.valid()) {
            validationStatusLabel.setText("Valid YAML ✓");
            validationStatusLabel.getStyleClass().add("tag-valid");
            if (showToast) Toast.show("YAML syntax is valid");
        } else {
            validationStatusLabel.setText(res.message());
            validationStatusLabel.getStyleClass().add("tag-invalid");
            if (showToast) Toast.show(res.message());
        }
    }

}
