/*
 * Displays a secret manifest's YAML in four tabs, and turns the Base64 entries of its data: block
 * into cards whose plaintext can be revealed, masked and copied. showYaml is the entry point: it
 * stores the raw text, resets the YAML tab to its encoded view, parses the data block into
 * SecretItem records, and rebuilds the cards under the current filter text. Each card listens to
 * its item's revealed property, so both the per-card eye button and the Reveal All toggle work
 * only by setting that property. The YAML tab switches between the raw text and a copy rewritten
 * by decodeSecretData, and it uses the unmask button's own label as its state. The constructor and
 * clear both go through showEmptyState, which empties the items and restores the placeholder
 * texts.
 */
package com.jalvezo.studio.view.modules.configs.secrets;

import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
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

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Interactive Secrets management panel.
 * Renders secret item cards with keys, values, eye-toggle visibility, plaintext copy, and Base64 copy.
 */
public class SecretDetailsPane extends AbstractDetailsPane {

    /**
     * One parsed data entry. revealed is a per-item observable flag rather than card state, so a
     * card rebuilt after a filter change shows the same reveal state as before, and
     * toggleRevealAll can drive every card without holding references to them.
     */
    public static record SecretItem(String key, String base64Value, String decodedValue, BooleanProperty revealed) {
        /**
         * Convenience form used by the parser; every freshly parsed item starts masked.
         */
        public SecretItem(String key, String base64Value, String decodedValue) {
            this(key, base64Value, decodedValue, new SimpleBooleanProperty(false));
        }
    }

    private final VBox dataCardsContainer = new VBox(10);
    private final ScrollPane dataScrollPane = new ScrollPane(dataCardsContainer);
    private final Label keyCountLabel = new Label("0 keys");
    private final TextField filterField = new TextField();
    private final Button revealAllBtn = new Button("Reveal All");
    private final FontIcon revealAllIcon = new FontIcon(Feather.EYE);
    /**
     * readonly() runs during field initialization, so these areas already exist with their styles
     * and grow settings before the constructor places them in tabs.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea activityArea = readonly();

    /**
     * Entries from the last parsed manifest; filled by parseSecretDataFromYaml, read by
     * renderDataCards and toggleRevealAll, and emptied by showEmptyState.
     */
    private final List<SecretItem> secretItems = new ArrayList<>();
    /**
     * Unmodified manifest text; never null after showYaml. It is the source for both the masked
     * YAML view and the decoded copy, so toggling back restores the exact input.
     */
    private String rawYaml = "";
    /**
     * State of the Reveal All toggle only; individual eye buttons change item flags without
     * touching it, so the next click always flips this value rather than reading the cards.
     */
    private boolean allRevealed = false;

    private final FontIcon unmaskYamlIcon = new FontIcon(Feather.EYE);
    private final Button unmaskYamlBtn = new Button("Unmask Base64", unmaskYamlIcon);
    private final Button copyYamlBtn = new Button("", new FontIcon(Feather.COPY));
    private final Button editYamlBtn = new Button("", new FontIcon(Feather.EDIT_3));

    public SecretDetailsPane() {
        title.setText("Secret");

        // Configure Data Cards list
        dataCardsContainer.setPadding(new Insets(12));
        dataCardsContainer.getStyleClass().add("secret-data-container");

        dataScrollPane.setFitToWidth(true);
        dataScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dataScrollPane.getStyleClass().addAll("details-scroll", "edge-to-edge");
        VBox.setVgrow(dataScrollPane, Priority.ALWAYS);

        keyCountLabel.getStyleClass().addAll("badge-status", "badge-neutral");

        filterField.setPromptText("Filter secret keys...");
        filterField.getStyleClass().add("search-input");
        filterField.setPrefWidth(180);
        // Every keystroke re-renders all cards from secretItems; the reveal state survives because
        // it lives in each item, not in the discarded card nodes.
        filterField.textProperty().addListener((obs, old, query) -> applyFilter(query));

        revealAllIcon.setIconSize(13);
        revealAllBtn.setGraphic(revealAllIcon);
        revealAllBtn.getStyleClass().addAll("resource-header-action", "secondary-btn");
        revealAllBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
        revealAllBtn.setCursor(Cursor.HAND);
        revealAllBtn.setFocusTraversable(false);
        revealAllBtn.setMinWidth(Region.USE_PREF_SIZE);
        revealAllBtn.setTooltip(TooltipSupport.create("Toggle reveal/mask for all values", revealAllBtn));
        revealAllBtn.setOnAction(e -> toggleRevealAll());

        Region dataSpacer = new Region();
        HBox.setHgrow(dataSpacer, Priority.ALWAYS);
        HBox dataToolbar = new HBox(8, keyCountLabel, dataSpacer, filterField, revealAllBtn);
        dataToolbar.setAlignment(Pos.CENTER_LEFT);
        dataToolbar.setPadding(new Insets(8, 12, 4, 12));
        dataToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        VBox dataTabPane = new VBox(6, dataToolbar, dataScrollPane);
        VBox.setVgrow(dataTabPane, Priority.ALWAYS);

        // Configure YAML tab spoiler toolbar
        unmaskYamlIcon.setIconSize(13);
        unmaskYamlBtn.getStyleClass().addAll("resource-header-action", "secondary-btn");
        unmaskYamlBtn.setStyle("-fx-font-size: 11px; -fx-padding: 3 10;");
        unmaskYamlBtn.setCursor(Cursor.HAND);
        unmaskYamlBtn.setFocusTraversable(false);
        unmaskYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        unmaskYamlBtn.setTooltip(TooltipSupport.create("Decode and unmask Base64 values in YAML", unmaskYamlBtn));
        unmaskYamlBtn.setOnAction(e -> toggleYamlUnmask());

        copyYamlBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyYamlBtn.setCursor(Cursor.HAND);
        copyYamlBtn.setFocusTraversable(false);
        copyYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyYamlBtn.setTooltip(TooltipSupport.create("Copy YAML to clipboard", copyYamlBtn));
        // Copies whatever the area currently shows, so after unmasking the clipboard receives the
        // decoded text, not the Base64 manifest.
        copyYamlBtn.setOnAction(e -> ClipboardSupport.copy(yamlArea.getText(), "YAML copied to clipboard."));

        editYamlBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        editYamlBtn.setCursor(Cursor.HAND);
        editYamlBtn.setFocusTraversable(false);
        editYamlBtn.setMinWidth(Region.USE_PREF_SIZE);
        editYamlBtn.setTooltip(TooltipSupport.create("Open in YAML Editor", editYamlBtn));
        editYamlBtn.setOnAction(e -> {
            // The editor is seeded with the area's current text, which is the decoded view if it
            // has been unmasked.
            YamlEditorDialog.open("Secret Manifest", "secret.yaml", yaml -> {}, yamlArea.getText());
        });

        Region yamlSpacer = new Region();
        HBox.setHgrow(yamlSpacer, Priority.ALWAYS);
        HBox yamlToolbar = new HBox(8, yamlSpacer, unmaskYamlBtn, copyYamlBtn, editYamlBtn);
        yamlToolbar.setAlignment(Pos.CENTER_RIGHT);
        yamlToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        VBox yamlPane = new VBox(8, yamlToolbar, yamlArea);
        // Already set inside readonly(); repeated here for the VBox that actually hosts the YAML
        // area.
        VBox.setVgrow(yamlArea, Priority.ALWAYS);

        registerTab("data", "Data Keys", Feather.KEY, dataTabPane);
        registerTab("overview", "Overview", Feather.INFO, overviewArea);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlPane);
        registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);

        // The data tab is selected before showEmptyState fills it, so the first visible view is
        // the empty placeholder card.
        selectTab("data");
        showEmptyState();
    }

    public void setSecret(String name) {
        title.setText("Secret: " + name);
    }

    public void showOverview(String txt) {
        overviewArea.setText(txt == null ? "" : txt);
    }

    /**
     * Null is stored as an empty string. The unmask button is reset here because toggleYamlUnmask
     * reads its label as state; without the reset, a new manifest could start under a stale "Mask
     * Base64" label.
     */
    public void showYaml(String txt) {
        this.rawYaml = txt == null ? "" : txt;
        yamlArea.setText(rawYaml);
        unmaskYamlBtn.setText("Unmask Base64");
        unmaskYamlIcon.setIconCode(Feather.EYE);

        // Parsing must run before rendering, since renderDataCards reads secretItems; the current
        // filter text is reapplied so the filter the user typed still holds after a reload.
        parseSecretDataFromYaml(rawYaml);
        renderDataCards(filterField.getText());
    }

    // ── YAML Data Parser ─────────────────────────────────────────────────────

    private void parseSecretDataFromYaml(String yaml) {
        // Cleared first so a blank manifest leaves no entries from the previous secret.
        secretItems.clear();
        if (yaml == null || yaml.isBlank()) {
            keyCountLabel.setText("0 keys");
            return;
        }

        // Parse the indented items of the YAML data section:
        // data:
        //   key: value
        Pattern dataPattern = Pattern.compile("^\\s*([a-zA-Z0-9_.-]+):\\s*([A-Za-z0-9+/=]+)\\s*$");

        // \R splits on any line break, and the -1 limit keeps trailing empty strings instead of
        // dropping them.
        String[] lines = yaml.split("\\R", -1);
        boolean inData = false;

        for (String line : lines) {
            String trimmed = line.trim();
            // The line is trimmed before the comparison, so an indented "data:" also opens a
            // block; "data: {}" or "data: x" does not.
            if (trimmed.equals("data:")) {
                inData = true;
                continue;
            }

            if (inData) {
                // A non-empty line without indentation ends the data block
                if (!line.startsWith(" ") && !line.startsWith("\t") && !trimmed.isEmpty()) {
                    inData = false;
                    continue;
                }

                Matcher m = dataPattern.matcher(line);
                if (m.matches()) {
                    String key = m.group(1);
                    String b64 = m.group(2);
                    String decoded = decodeBase64(b64);
                    secretItems.add(new SecretItem(key, b64, decoded));
                }
            }
        }

        // Counts every parsed entry, not only those that pass the filter: one entry gives "1 key",
        // three give "3 keys".
        keyCountLabel.setText(secretItems.size() + (secretItems.size() == 1 ? " key" : " keys"));
    }

    /**
     * Base64.getDecoder() throws IllegalArgumentException on malformed input, such as a bad
     * padding length, and only then is the fallback text returned. Bytes that are not valid UTF-8
     * are converted with replacement characters instead of throwing.
     */
    private String decodeBase64(String b64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(b64);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<binary / non-utf8 data>";
        }
    }

    // ── UI Cards Rendering ────────────────────────────────────────────────────

    private void renderDataCards(String filter) {
        // Cards are rebuilt from scratch on every call, both from showYaml and from each filter
        // change.
        dataCardsContainer.getChildren().clear();

        // The placeholder appears only when nothing was parsed. If entries exist but the filter
        // excludes all of them, the container is left empty.
        if (secretItems.isEmpty()) {
            VBox empty = new VBox(8);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(30));
            Label l = new Label("No secret data entries found in manifest.");
            l.getStyleClass().add("details-empty-state-label");
            empty.getChildren().add(l);
            dataCardsContainer.getChildren().add(empty);
            return;
        }

        // A case-insensitive substring match on the key only: the filter "PASS" keeps
        // "db.password". A null or whitespace-only filter shows every card.
        String lowerFilter = filter == null ? "" : filter.trim().toLowerCase();

        for (SecretItem item : secretItems) {
            if (!lowerFilter.isEmpty() && !item.key().toLowerCase().contains(lowerFilter)) {
                continue;
            }
            dataCardsContainer.getChildren().add(createSecretCard(item));
        }
    }

    private Node createSecretCard(SecretItem item) {
        VBox card = new VBox(6);
        card.setPadding(new Insets(10, 14, 10, 14));
        card.getStyleClass().add("secret-item-card");

        // Header: [Key icon] Key [Size] [Spacer] [Eye] [Copy Value] [Copy Base64]
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        FontIcon keyIcon = new FontIcon(Feather.KEY);
        keyIcon.setIconSize(13);
        keyIcon.getStyleClass().add("secret-key-icon");

        Label keyLabel = new Label(item.key());
        keyLabel.getStyleClass().add("secret-key-title");

        // Size is the UTF-8 byte length of the decoded text, so a value "héllo" shows "6 B"
        // because é takes two bytes.
        int bytesLen = item.decodedValue().getBytes(StandardCharsets.UTF_8).length;
        Label bytesBadge = new Label(bytesLen + " B");
        bytesBadge.getStyleClass().addAll("badge-status", "badge-neutral");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Toolbar buttons
        Button eyeBtn = new Button();
        FontIcon eyeIcon = new FontIcon(item.revealed().get() ? Feather.EYE_OFF : Feather.EYE);
        eyeIcon.setIconSize(13);
        eyeBtn.setGraphic(eyeIcon);
        eyeBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        eyeBtn.setCursor(Cursor.HAND);
        eyeBtn.setFocusTraversable(false);
        eyeBtn.setMinWidth(Region.USE_PREF_SIZE);
        eyeBtn.setTooltip(TooltipSupport.create("Reveal / Mask this value", eyeBtn));

        Button copyDecodedBtn = new Button();
        FontIcon copyDecodedIcon = new FontIcon(Feather.COPY);
        copyDecodedIcon.setIconSize(13);
        copyDecodedBtn.setGraphic(copyDecodedIcon);
        copyDecodedBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyDecodedBtn.setCursor(Cursor.HAND);
        copyDecodedBtn.setFocusTraversable(false);
        copyDecodedBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyDecodedBtn.setTooltip(TooltipSupport.create("Copy Decoded Plaintext", copyDecodedBtn));
        // Copies the plaintext even while the card is masked; masking affects only the label.
        copyDecodedBtn.setOnAction(e -> ClipboardSupport.copy(item.decodedValue(), "Decoded value for '" + item.key() + "' copied."));

        Button copyB64Btn = new Button();
        FontIcon copyB64Icon = new FontIcon(Feather.SHIELD); // Shield icon for the Base64-encoded value
        copyB64Icon.setIconSize(13);
        copyB64Btn.setGraphic(copyB64Icon);
        copyB64Btn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyB64Btn.setCursor(Cursor.HAND);
        copyB64Btn.setFocusTraversable(false);
        copyB64Btn.setMinWidth(Region.USE_PREF_SIZE);
        copyB64Btn.setTooltip(TooltipSupport.create("Copy Base64 Encoded Value", copyB64Btn));
        copyB64Btn.setOnAction(e -> ClipboardSupport.copy(item.base64Value(), "Base64 value for '" + item.key() + "' copied."));

        header.getChildren().addAll(keyIcon, keyLabel, bytesBadge, spacer, eyeBtn, copyDecodedBtn, copyB64Btn);

        // Value Text
        Label valueLabel = new Label();
        valueLabel.getStyleClass().add("secret-value-text");
        valueLabel.setWrapText(true);

        // Update label content on reveal toggle
        Runnable updateValueText = () -> {
            valueLabel.getStyleClass().removeAll("revealed", "masked");
            if (item.revealed().get()) {
                valueLabel.setText(item.decodedValue());
                valueLabel.getStyleClass().add("revealed");
                eyeIcon.setIconCode(Feather.EYE_OFF);
            } else {
                // A fixed mask of constant length, so a masked card gives no hint of the value's
                // length.
                valueLabel.setText("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
                valueLabel.getStyleClass().add("masked");
                eyeIcon.setIconCode(Feather.EYE);
            }
        };

        // Add listener to reveal state changes
        ChangeListener<Boolean> revealListener = (obs, oldVal, newVal) -> updateValueText.run();
        card.getProperties().put(ChangeListener.class, revealListener);
        item.revealed().addListener(new WeakChangeListener<>(revealListener));

        // Toggle reveal on eye button click
        eyeBtn.setOnAction(e -> item.revealed().set(!item.revealed().get()));

        // Initialize state
        updateValueText.run();

        card.getChildren().addAll(header, valueLabel);
        return card;
    }

    // ── Interactive Buttons ──────────────────────────────────────────────────

    private void toggleRevealAll() {
        allRevealed = !allRevealed;
        revealAllBtn.setText(allRevealed ? "Mask All" : "Reveal All");
        revealAllIcon.setIconCode(allRevealed ? Feather.EYE_OFF : Feather.EYE);

        // Items hidden by the filter are set too, so they appear in the new state once the filter
        // is cleared.
        for (SecretItem item : secretItems) {
            item.revealed().set(allRevealed);
        }
        Toast.show(allRevealed ? "Revealed all secret values" : "Masked all secret values");
    }

    private void toggleYamlUnmask() {
        // The button label doubles as the mode flag: "Mask Base64" means the decoded view is on
        // screen, and any other label means the raw view is.
        if ("Mask Base64".equals(unmaskYamlBtn.getText())) {
            yamlArea.setText(rawYaml);
            unmaskYamlBtn.setText("Unmask Base64");
            unmaskYamlIcon.setIconCode(Feather.EYE);
            Toast.show("Masked secret values");
        } else {
            String decodedYaml = decodeSecretData(rawYaml);
            yamlArea.setText(decodedYaml);
            unmaskYamlBtn.setText("Mask Base64");
            unmaskYamlIcon.setIconCode(Feather.EYE_OFF);
            Toast.show("Decoded Base64 secret values");
        }
    }

    private String decodeSecretData(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String[] lines = yaml.split("\\R", -1);
        boolean inData = false;
        // Unlike the card parser, this pattern needs at least one whitespace character of
        // indentation and at least one after the colon, and it captures the indent so the
        // rewritten line keeps its position under data:.
        Pattern dataKeyVal = Pattern.compile("^(\\s+)([a-zA-Z0-9_.-]+):\\s+([A-Za-z0-9+/=]+)\\s*$");

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals("data:")) {
                inData = true;
                // Every emitted line, including this one, ends with System.lineSeparator(), so the
                // output ends with a separator even when the input did not, and CRLF input is
                // normalized to the platform separator.
                sb.append(line).append(System.lineSeparator());
                continue;
            }

            if (inData) {
                // Same block-end rule as the card parser: an unindented non-empty line leaves the
                // data section and is copied unchanged.
                if (!line.startsWith(" ") && !line.startsWith("\t") && !trimmed.isEmpty()) {
                    inData = false;
                    sb.append(line).append(System.lineSeparator());
                    continue;
                }

                Matcher m = dataKeyVal.matcher(line);
                if (m.matches()) {
                    String indent = m.group(1);
                    String key = m.group(2);
                    String b64 = m.group(3);
                    try {
                        byte[] decoded = Base64.getDecoder().decode(b64);
                        String str = new String(decoded, StandardCharsets.UTF_8);
                        // Backslashes, double quotes and newlines in the plaintext are escaped, so
                        // each value stays a single double-quoted YAML line; for example, a decoded
                        // a"b becomes key: "a\"b" # (decoded).
                        sb.append(indent).append(key).append(": \"").append(str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\" # (decoded)").append(System.lineSeparator());
                    } catch (Exception e) {
                        // Malformed Base64 leaves the original encoded line in place rather than
                        // dropping it.
                        sb.append(line).append(System.lineSeparator());
                    }
                } else {
                    sb.append(line).append(System.lineSeparator());
                }
            } else {
                sb.append(line).append(System.lineSeparator());
            }
        }

        return sb.toString();
    }

    private void applyFilter(String query) {
        // A separate hook for the filter listener; it simply re-renders with the query.
        renderDataCards(query);
    }

    public void log(String msg) {
        // Null or blank messages are ignored, so the activity log never gets empty lines from
        // callers.
        if (msg == null || msg.isBlank()) return;
        activityArea.appendText(msg + System.lineSeparator());
    }

    /**
     * Resets the title, contents and tab state, then returns to the data tab; the filter text and
     * the Reveal All toggle are not touched here.
     */
    public void clear() {
        title.setText("Secret");
        showEmptyState();
        resetTabLoadState();
        selectTab("data");
    }

    /**
     * Shared factory for the three read-only text tabs: wrapped, non-editable, and set to grow
     * vertically inside a VBox parent.
     */
    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    private void showEmptyState() {
        // Items are cleared before rendering, so renderDataCards shows its "no entries"
        // placeholder whatever filter is active.
        secretItems.clear();
        renderDataCards(null);
        keyCountLabel.setText("0 keys");
        rawYaml = "";
        unmaskYamlBtn.setText("Unmask Base64");
        unmaskYamlIcon.setIconCode(Feather.EYE);
        overviewArea.setText("""
                No Secret is selected.

                Choose a Secret row to inspect:
                - secret keys and decoded values
                - secret type and metadata
                - manifest YAML
                - recent secret-management activity
                """);
        yamlArea.setText("Select a Secret to load its manifest YAML.");
        activityArea.setText("Secret commands and activity will appear here after selection.");
    }
}
