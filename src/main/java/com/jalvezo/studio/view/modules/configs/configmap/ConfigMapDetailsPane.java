/*
 * Shows one Kubernetes ConfigMap in a tabbed JavaFX pane with Data Keys, Overview, YAML and
 * Activity tabs. showYaml is the main entry point: it fills the YAML tab, parses the manifest's
 * data and binaryData entries into ConfigMapItem records held in configItems, and then draws one
 * card per entry. The filter field redraws cards from that same list without parsing again. Each
 * card can copy or export its value, and Export All writes every entry into one text file. The
 * constructor and clear both end in showEmptyState, which puts placeholder text in the tabs and
 * the empty-data card in the Data tab.
 */
package com.jalvezo.studio.view.modules.configs.configmap;

import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class ConfigMapDetailsPane extends AbstractDetailsPane {

    /**
     * One parsed entry: format comes from detectFormat, and byteSize is the UTF-8 length of value,
     * not its character count.
     */
    public record ConfigMapItem(String key, String value, String format, int byteSize) {}

    private final VBox dataCardsContainer = new VBox(10);
    private final ScrollPane dataScrollPane = new ScrollPane(dataCardsContainer);
    private final Label keyCountLabel = new Label("0 keys");
    private final TextField filterField = new TextField();

    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    /**
     * Rebuilt on every showYaml call, in manifest order. Duplicate keys are not merged; each
     * occurrence becomes its own entry and its own card.
     */
    private final List<ConfigMapItem> configItems = new ArrayList<>();
    private String rawYaml = "";

    private final Button copyYamlBtn = new Button("", new FontIcon(Feather.COPY));
    private final Button editYamlBtn = new Button("", new FontIcon(Feather.EDIT_3));

    public ConfigMapDetailsPane() {
        title.setText("ConfigMap");

        // Data Tab Container
        dataCardsContainer.setPadding(new Insets(12));
        dataCardsContainer.getStyleClass().add("configmap-data-container");
        
        dataScrollPane.setFitToWidth(true);
        dataScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dataScrollPane.getStyleClass().addAll("details-scroll", "edge-to-edge");
        VBox.setVgrow(dataScrollPane, Priority.ALWAYS);

        keyCountLabel.getStyleClass().addAll("badge-status", "badge-neutral");
        
        filterField.setPromptText("Filter config keys...");
        filterField.getStyleClass().add("search-input");
        filterField.setPrefWidth(200);
        // Only redraws the cards from the items already parsed, so typing in the filter never
        // parses the YAML again.
        filterField.textProperty().addListener((obs, old, query) -> renderDataCards(query));

        Region dataSpacer = new Region();
        HBox.setHgrow(dataSpacer, Priority.ALWAYS);
        
        Button exportAllBtn = new Button("Export All", new FontIcon(Feather.ARCHIVE));
        exportAllBtn.getStyleClass().addAll("resource-header-action", "secondary-btn");
        exportAllBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
        exportAllBtn.setCursor(Cursor.HAND);
        exportAllBtn.setFocusTraversable(false);
        exportAllBtn.setMinWidth(Region.USE_PREF_SIZE);
        exportAllBtn.setTooltip(TooltipSupport.create("Export all config entries to file", exportAllBtn));
        exportAllBtn.setOnAction(e -> exportAllKeys());
        
        HBox dataToolbar = new HBox(8, keyCountLabel, dataSpacer, filterField, exportAllBtn);
        dataToolbar.setAlignment(Pos.CENTER_LEFT);
        dataToolbar.setPadding(new Insets(8, 12, 4, 12));
        dataToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        
        VBox dataTabPane = new VBox(6, dataToolbar, dataScrollPane);
        VBox.setVgrow(dataTabPane, Priority.ALWAYS);

        // YAML Tab
        copyYamlBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyYamlBtn.setCursor(Cursor.HAND);
        copyYamlBtn.setFocusTraversable(false);
        copyYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyYamlBtn.setTooltip(TooltipSupport.create("Copy YAML to clipboard", copyYamlBtn));
        // Copies whatever the YAML area shows, which is the placeholder sentence when no manifest
        // has been loaded.
        copyYamlBtn.setOnAction(e -> ClipboardSupport.copy(yamlArea.getText(), "YAML copied to clipboard."));

        editYamlBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        editYamlBtn.setCursor(Cursor.HAND);
        editYamlBtn.setFocusTraversable(false);
        editYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        editYamlBtn.setTooltip(TooltipSupport.create("Open in YAML Editor", editYamlBtn));
        editYamlBtn.setOnAction(e -> YamlEditorDialog.open(
                "ConfigMap Manifest",
                "configmap.yaml",
                yaml -> {},
                yamlArea.getText()
        ));
        
        Region yamlSpacer = new Region();
        HBox.setHgrow(yamlSpacer, Priority.ALWAYS);
        HBox yamlToolbar = new HBox(8, yamlSpacer, copyYamlBtn, editYamlBtn);
        yamlToolbar.setAlignment(Pos.CENTER_RIGHT);
        yamlToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        
        VBox yamlPane = new VBox(8, yamlToolbar, yamlArea);
        VBox.setVgrow(yamlArea, Priority.ALWAYS);

        registerTab("data", "Data Keys", Feather.FILE_TEXT, dataTabPane);
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("yaml", "YAML", Feather.CODE, yamlPane);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
        // Called after all four registerTab calls so that the "data" tab already exists when it is
        // selected.
        selectTab("data");

        // configItems is still empty at this point, so the Data tab shows the "no entries" card
        // and not a blank area.
        showEmptyState();
    }

    public void setConfigMap(String name) { title.setText("ConfigMap: " + name); }

    public void showOverview(String txt) { overviewArea.setText(txt == null ? "" : txt); }

    /**
     * A null manifest is treated as empty text. Parsing must run before renderDataCards, because
     * rendering only reads configItems. The current filter text is reapplied to the new entries.
     */
    public void showYaml(String txt) {
        rawYaml = txt == null ? "" : txt;
        yamlArea.setText(rawYaml);
        parseConfigMapDataFromYaml(rawYaml);
        renderDataCards(filterField.getText());
    }

    /**
     * Returns a read-only view of the live list, so entries replaced by a later showYaml call show
     * through it.
     */
    public List<ConfigMapItem> getConfigItems() { return Collections.unmodifiableList(configItems); }

    /**
     * Parses the 'data' and 'binaryData' sections of the Kubernetes ConfigMap manifest.
     * Simple, dependency-free indentation parser.
     */
    private void parseConfigMapDataFromYaml(String yaml) {
        // Clearing first means a blank manifest leaves no entries from the previous ConfigMap
        // behind.
        configItems.clear();
        if (yaml == null || yaml.isBlank()) {
            keyCountLabel.setText("0 keys");
            return;
        }

        // \R matches any line-break style, and the -1 limit keeps trailing empty lines instead of
        // dropping them.
        String[] lines = yaml.split("\\R", -1);
        boolean inData = false;
        int dataIndent = -1;
        
        String currentKey = null;
        StringBuilder currentValue = new StringBuilder();
        int currentKeyIndent = -1;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();

            // Headers are matched on trimmed text, so a "data:" or "binaryData:" line at any
            // indent outside the current section's body starts a section. Any pending key is
            // flushed first, so the last data entry is kept when binaryData follows it directly.
            if ((trimmed.equals("data:") || trimmed.equals("binaryData:"))
                    && !(inData && countLeadingSpaces(line) > dataIndent)) {
                if (currentKey != null) {
                    addParsedItem(currentKey, currentValue.toString());
                    currentKey = null;
                    currentValue.setLength(0);
                }
                inData = true;
                // The header's indent marks the section edge: when "data:" is at column 0, the
                // next non-blank line at column 0 (for example "metadata:") ends the section.
                dataIndent = countLeadingSpaces(line);
                continue;
            }

            if (inData) {
                int indent = countLeadingSpaces(line);
                // Blank lines never end the section. They fall through to the value branch below.
                if (!trimmed.isEmpty() && indent <= dataIndent) {
                    // Out of config data section
                    if (currentKey != null) {
                        addParsedItem(currentKey, currentValue.toString());
                        currentKey = null;
                        currentValue.setLength(0);
                    }
                    inData = false;
                    continue;
                }

                // Group 2 is a key made of letters, digits, '_', '.' and '-'. Group 3 is
                // everything after the colon.
                Pattern keyPattern = Pattern.compile("^(\\s*)([a-zA-Z0-9_.-]+):\\s*(.*)$");
                Matcher matcher = keyPattern.matcher(line);

                // A line that matches is a new key only when it is the first key, or when it is
                // not indented deeper than the current key. For a key at column 2, the line "
                // server: x" at column 4 is treated as part of the key's block value, not as a new
                // key.
                if (matcher.matches() && (currentKeyIndent == -1 || indent <= currentKeyIndent)) {
                    // Before parsing new key, flush the previous key buffer
                    if (currentKey != null) {
                        addParsedItem(currentKey, currentValue.toString());
                        currentKey = null;
                        currentValue.setLength(0);
                    }

                    currentKeyIndent = indent;
                    currentKey = matcher.group(2);
                    // Trimmed so that "key:   value" and "key: value" give the same remainder.
                    String remainder = matcher.group(3).trim();

                    // Block indicators such as "|", "|-" or ">" leave the value empty for now, and
                    // the deeper lines that follow fill it in. Lines of literal and folded blocks
                    // are both joined with newlines.
                    if (remainder.startsWith("|") || remainder.startsWith(">")) {
                        // Multi-line block scalar follows
                    } else if (!remainder.isEmpty()) {
                        // Single line scalar value (strip quotes)
                        if ((remainder.startsWith("\"") && remainder.endsWith("\"")) || 
                            (remainder.startsWith("'") && remainder.endsWith("'"))) {
                            // Quotes are removed only when the same quote character is at both
                            // ends. Escape sequences inside the quotes are kept exactly as
                            // written.
                            remainder = remainder.substring(1, remainder.length() - 1);
                        }
                        currentValue.append(remainder);
                    }
                } else if (currentKey != null) {
                    // Accumulating multi-line string content
                    if (currentValue.length() > 0) {
                        // A newline goes only between collected lines, so a block value never
                        // starts with an empty line. A blank line inside the section still adds an
                        // empty line to the current value.
                        currentValue.append("\n");
                    }
                    // Strip base indentation level
                    int stripIndent = currentKeyIndent + 2; // usually 2 spaces under the key
                    if (line.length() >= stripIndent) {
                        currentValue.append(line.substring(stripIndent));
                    } else {
                        // Lines shorter than the strip width are mostly blank lines, and their
                        // trimmed text is appended.
                        currentValue.append(trimmed);
                    }
                }
            }
        }

        // Final buffer flush
        if (currentKey != null) {
            // Needed when the manifest ends while still inside a data section, because no later
            // line triggers the flush.
            addParsedItem(currentKey, currentValue.toString());
        }

        // 1 entry gives "1 key", while 0 or 2 entries give "0 keys" or "2 keys".
        keyCountLabel.setText(configItems.size() + (configItems.size() == 1 ? " key" : " keys"));
    }

    /**
     * Tabs and spaces each count as one column, so indent comparisons treat a tab as a single
     * space.
     */
    private int countLeadingSpaces(String s) {
        int count = 0;
        while (count < s.length() && (s.charAt(count) == ' ' || s.charAt(count) == '\t')) count++;
        return count;
    }

    private void addParsedItem(String key, String value) {
        String format = detectFormat(key, value);
        // Counts encoded bytes, so "é" counts as 2 bytes even though it is 1 character.
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        configItems.add(new ConfigMapItem(key, value, format, bytes));
    }

    /**
     * The key's extension is checked first and wins over the content, so "app.json" holding plain
     * text is still JSON. A key with no known extension whose trimmed value is wrapped in {} or []
     * is JSON, and anything else is TEXT. key must not be null; value may be null.
     */
    public static String detectFormat(String key, String value) {
        String lowerKey = key.toLowerCase();
        
        if (lowerKey.endsWith(".yaml") || lowerKey.endsWith(".yml")) return "YAML";
        if (lowerKey.endsWith(".json")) return "JSON";
        if (lowerKey.endsWith(".properties")) return "PROPERTIES";
        if (lowerKey.endsWith(".conf") || lowerKey.endsWith(".cfg")) return "CONF";
        if (lowerKey.endsWith(".env")) return "ENV";
        if (lowerKey.endsWith(".xml")) return "XML";
        if (lowerKey.endsWith(".sh") || lowerKey.endsWith(".bash")) return "SHELL";

        // Detection by content
        String trimmed = value != null ? value.trim() : "";
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) return "JSON";
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) return "JSON";

        if (lowerKey.endsWith(".txt")) return "TEXT";

        return "TEXT";
    }

    /**
     * Rebuilds the whole container on each call. The filter is trimmed, case-insensitive, and
     * matched only as a substring of the key, never of the value.
     */
    private void renderDataCards(String filter) {
        dataCardsContainer.getChildren().clear();
        
        // This placeholder is for a manifest with no entries, which is a different case from
        // entries that all fail the filter.
        if (configItems.isEmpty()) {
            VBox empty = new VBox(8);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(30));
            Label l = new Label("No config data entries found in manifest.");
            l.getStyleClass().add("details-empty-state-label");
            empty.getChildren().add(l);
            dataCardsContainer.getChildren().add(empty);
            return;
        }

        String lowerFilter = filter == null ? "" : filter.trim().toLowerCase();
        
        for (ConfigMapItem item : configItems) {
            if (!lowerFilter.isEmpty() && !item.key().toLowerCase().contains(lowerFilter)) {
                continue;
            }
            dataCardsContainer.getChildren().add(createConfigCard(item));
        }

        // configItems is not empty here, so an empty container means the filter excluded every
        // entry.
        if (dataCardsContainer.getChildren().isEmpty()) {
            VBox empty = new VBox(8);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(30));
            // Shows the filter exactly as typed, without trimming.
            Label l = new Label("No keys match the filter: \"" + filter + "\"");
            l.getStyleClass().add("details-empty-state-label");
            empty.getChildren().add(l);
            dataCardsContainer.getChildren().add(empty);
        }
    }

    private Node createConfigCard(ConfigMapItem item) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10, 14, 12, 14));
        card.getStyleClass().add("configmap-item-card");

        HBox topBar = new HBox(8);
        topBar.setAlignment(Pos.CENTER_LEFT);

        FontIcon fileIcon = new FontIcon(Feather.FILE_TEXT);
        fileIcon.setIconSize(14);
        fileIcon.getStyleClass().add("icon-primary");

        Label keyLabel = new Label(item.key());
        keyLabel.getStyleClass().add("configmap-key-title");

        Label formatBadge = new Label(item.format());
        formatBadge.getStyleClass().add("configmap-format-badge");

        Label sizeLabel = new Label(formatSize(item.byteSize()));
        sizeLabel.getStyleClass().add("details-meta-muted");
        sizeLabel.setStyle("-fx-font-size: 11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button copyBtn = new Button("", new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyBtn.setCursor(Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyBtn.setTooltip(TooltipSupport.create("Copy content to clipboard", copyBtn));
        copyBtn.setOnAction(e -> ClipboardSupport.copy(item.value(), "Copied " + item.key() + " to clipboard."));

        Button exportBtn = new Button("", new FontIcon(Feather.DOWNLOAD));
        exportBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        exportBtn.setCursor(Cursor.HAND);
        exportBtn.setFocusTraversable(false);
        exportBtn.setMinWidth(Region.USE_PREF_SIZE);
        exportBtn.setTooltip(TooltipSupport.create("Export file to disk", exportBtn));
        exportBtn.setOnAction(e -> exportKeyToFile(item));

        topBar.getChildren().addAll(fileIcon, keyLabel, formatBadge, sizeLabel, spacer, copyBtn, exportBtn);

        TextArea previewArea = new TextArea(item.value());
        previewArea.setEditable(false);
        previewArea.setWrapText(false);
        previewArea.getStyleClass().add("configmap-preview-area");
        
        // An empty value still counts as 1 line, because split with -1 returns one empty string.
        int lineCount = item.value().split("\\R", -1).length;
        // The height is 18 px per line plus 16, clamped between 70 and 220. For example, 3 lines
        // give exactly 70, 1 line rises to 70, and 20 lines (376) are capped at 220.
        double prefHeight = Math.min(220.0, Math.max(70.0, (lineCount * 18.0) + 16.0));
        previewArea.setPrefHeight(prefHeight);

        card.getChildren().addAll(topBar, previewArea);
        return card;
    }

    private void exportKeyToFile(ConfigMapItem item) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Config File");
        chooser.setInitialFileName(item.key());
        
        // When the pane is not in a scene, the dialog opens without an owner window. A cancelled
        // dialog returns null, and then nothing is written.
        File target = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
        if (target != null) {
            try {
                // Replaces any existing file at the target. I/O errors are shown in a toast and
                // not passed up to the caller.
                Files.writeString(target.toPath(), item.value(), StandardCharsets.UTF_8);
                Toast.show("Exported " + item.key() + " to " + target.getName());
            } catch (Exception ex) {
                Toast.show("Failed to export: " + ex.getMessage());
            }
        }
    }

    private void exportAllKeys() {
        // Returns before any dialog opens, so an empty ConfigMap never produces a file.
        if (configItems.isEmpty()) {
            Toast.show("No config keys to export.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export All Config Files (Select Directory or Zip)");
        chooser.setInitialFileName("configmap-export.txt");
        
        File target = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
        if (target != null) {
            try {
                StringBuilder sb = new StringBuilder();
                for (ConfigMapItem item : configItems) {
                    // Each entry is written as a "=== FILE: key ===" line, then its value, then a
                    // blank line. For example, key a.conf with value x gives "=== FILE: a.conf
                    // ===\nx\n\n".
                    sb.append("=== FILE: ").append(item.key()).append(" ===\n");
                    sb.append(item.value()).append("\n\n");
                }
                Files.writeString(target.toPath(), sb.toString(), StandardCharsets.UTF_8);
                Toast.show("Exported all " + configItems.size() + " files to " + target.getName());
            } catch (Exception ex) {
                Toast.show("Failed to export: " + ex.getMessage());
            }
        }
    }

    private String formatSize(int bytes) {
        if (bytes < 1024) return bytes + " B";
        // Locale.ROOT keeps '.' as the decimal separator in any locale. For example, 1536 bytes
        // gives "1.5 KB" and 1023 bytes gives "1023 B".
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Null or blank messages are dropped. Each message is appended with the platform line
     * separator, so entries build up until showEmptyState replaces the text.
     */
    public void log(String msg) {
        if (msg == null || msg.isBlank()) {
            return;
        }
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Resets the title, entries, key count, placeholder texts and tab load state, then returns to
     * the Data tab. The filter field keeps its text.
     */
    public void clear() {
        title.setText("ConfigMap");
        configItems.clear();
        dataCardsContainer.getChildren().clear();
        keyCountLabel.setText("0 keys");
        showEmptyState();
        resetTabLoadState();
        selectTab("data");
    }

    /**
     * Called from field initializers, which run before the constructor body. This is why the three
     * areas already exist when registerTab receives them.
     */
    private TextArea readonly() { 
        TextArea a = new TextArea(); 
        a.setEditable(false); 
        a.setWrapText(true); 
        VBox.setVgrow(a, Priority.ALWAYS); 
        a.getStyleClass().add("details-text");
        return a; 
    }

    /**
     * Both callers leave configItems empty, so renderDataCards(null) always shows the "no entries"
     * card here.
     */
    private void showEmptyState() {
        overviewArea.setText("""
                No ConfigMap is selected.
                
                Choose a ConfigMap row to inspect:
                - keys and metadata
                - manifest YAML
                - recent configuration activity
                """);
        yamlArea.setText("Select a ConfigMap to load its manifest YAML.");
        activityArea.setText("ConfigMap commands and activity will appear here after selection.");
        renderDataCards(null);
    }
}
