/*
 * Shows one PersistentVolumeClaim in three tabs: an overview card, a read-only YAML view and a
 * read-only describe view. setPvc fills every label and text area from a PvcRow and the supplied
 * texts, and keeps the row as currentPvc. The resize and copy buttons act on currentPvc. Resize
 * requests and edited YAML are passed out through handlers set by setOnResizeClaim and
 * setOnApplyYaml; with no handler set, those actions do nothing. showEmptyState puts every field
 * back to its placeholder and is also the state the pane starts in.
 */
package com.jalvezo.studio.view.modules.storage.pvc;

import com.jalvezo.studio.modules.storage.model.PvcRow;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Details pane for a PersistentVolumeClaim with overview, YAML and describe tabs, plus resize and YAML edit actions.
 */
public class PvcDetailsPane extends AbstractDetailsPane {

    /**
     * Root of the Overview tab; holds the single hero card built in setupOverviewTab.
     */
    private final VBox overviewContainer = new VBox(12);

    /**
     * The value labels start at "-", which the copy and resize actions treat as "no value".
     */
    private final Label capacityValueLabel = new Label("-");
    /**
     * Its tone class is swapped in setPvc, which removes all four tone classes before adding one.
     */
    private final Label statusBadge = new Label("Pending");

    private final Label volumeValueLabel = new Label("-");
    private final Label accessModeValueLabel = new Label("-");
    private final Label storageClassValueLabel = new Label("-");
    private final Label ageValueLabel = new Label("-");

    /**
     * These areas are built by readonly() in the field initializers, so they exist before the
     * constructor body registers them as tabs.
     */
    private final TextArea yamlArea = readonly();
    private final TextArea describeArea = readonly();
    private VBox yamlContainer;
    private VBox describeContainer;

    /**
     * Last claim given to setPvc, or null after a null row. The resize and copy-volume buttons
     * read it when clicked.
     */
    private PvcRow currentPvc;
    /**
     * Null until setOnResizeClaim is called; resize confirmations are dropped while it is null.
     */
    private BiConsumer<PvcRow, String> onResizeClaim;
    /**
     * Null until setOnApplyYaml is called; YAML saved in the editor is dropped while it is null.
     */
    private Consumer<String> onApplyYaml;

    /**
     * Builds the tabs and starts in the empty state on the overview tab.
     */
    public PvcDetailsPane() {
        title.setText("PersistentVolumeClaim");

        // The setup methods style the shared labels and areas before they are handed to
        // registerTab.
        setupOverviewTab();
        setupYamlTab();
        setupDescribeTab();

        registerTab("overview", "Overview", Feather.INFO, overviewContainer);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlContainer);
        registerTab("describe", "Describe", Feather.ALIGN_LEFT, describeContainer);

        // Overview is activated first, then the empty state sets the title and placeholders shown
        // at startup.
        activateTab("overview");
        showEmptyState();
    }

    private void setupOverviewTab() {
        overviewContainer.setPadding(new Insets(12));
        overviewContainer.getStyleClass().add("pvc-overview-root");

        VBox heroCard = new VBox(10);
        heroCard.getStyleClass().add("storage-hero-card");

        HBox topRow = new HBox(10);
        topRow.setAlignment(Pos.CENTER_LEFT);
        Label capTitle = new Label("Requested Capacity:");
        capTitle.getStyleClass().add("storage-hero-title");
        capacityValueLabel.getStyleClass().add("storage-hero-value");
        statusBadge.getStyleClass().addAll("badge-status", "badge-neutral");

        // The growing spacer pushes the resize and copy buttons to the right end of the row.
        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);

        Button resizeBtn = new Button("Resize Claim", new FontIcon(Feather.MAXIMIZE_2));
        resizeBtn.getStyleClass().addAll("btn", "btn-sm", "btn-primary");
        resizeBtn.setCursor(Cursor.HAND);
        resizeBtn.setFocusTraversable(false);
        resizeBtn.setMinWidth(Region.USE_PREF_SIZE);
        resizeBtn.setTooltip(TooltipSupport.create("Expand PVC capacity via kubectl patch", resizeBtn));
        resizeBtn.setOnAction(e -> handleResizePrompt());

        Button copyPvBtn = new Button("Copy Volume", new FontIcon(Feather.COPY));
        copyPvBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyPvBtn.setCursor(Cursor.HAND);
        copyPvBtn.setFocusTraversable(false);
        copyPvBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyPvBtn.setTooltip(TooltipSupport.create("Copy bound PV volume name to clipboard", copyPvBtn));
        copyPvBtn.setOnAction(e -> {
            // Nothing is copied when no claim is shown or the volume is still the "-" placeholder,
            // for example for a claim with no bound volume.
            if (currentPvc != null && !"-".equals(currentPvc.getVolume())) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString(currentPvc.getVolume());
                Clipboard.getSystemClipboard().setContent(cc);
                Toast.show("Volume name copied: " + currentPvc.getVolume());
            }
        });

        topRow.getChildren().addAll(capTitle, capacityValueLabel, statusBadge, spacer1, resizeBtn, copyPvBtn);
        heroCard.getChildren().add(topRow);

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(8);

        volumeValueLabel.getStyleClass().add("storage-field-value");
        accessModeValueLabel.getStyleClass().add("storage-field-value");
        storageClassValueLabel.getStyleClass().add("storage-field-value");
        ageValueLabel.getStyleClass().add("storage-field-value");

        // Labels go in column 0 and values in column 1, one field per row from 0 to 3.
        grid.add(createFieldLabel("Bound Volume:"), 0, 0);
        grid.add(volumeValueLabel, 1, 0);

        grid.add(createFieldLabel("Access Modes:"), 0, 1);
        grid.add(accessModeValueLabel, 1, 1);

        grid.add(createFieldLabel("StorageClass:"), 0, 2);
        grid.add(storageClassValueLabel, 1, 2);

        grid.add(createFieldLabel("Age:"), 0, 3);
        grid.add(ageValueLabel, 1, 3);

        heroCard.getChildren().add(grid);
        overviewContainer.getChildren().add(heroCard);
    }

    private void setupYamlTab() {
        Button copyBtn = new Button("", new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyBtn.setCursor(Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyBtn.setTooltip(TooltipSupport.create("Copy YAML", copyBtn));
        // Copies whatever the area holds, including empty text in the empty state.
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(yamlArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("YAML copied to clipboard.");
        });

        Button editBtn = new Button("", new FontIcon(Feather.EDIT_3));
        editBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        editBtn.setCursor(Cursor.HAND);
        editBtn.setFocusTraversable(false);
        editBtn.setMinWidth(Region.USE_PREF_SIZE);
        editBtn.setTooltip(TooltipSupport.create("Edit in YAML Editor", editBtn));
        editBtn.setOnAction(e -> {
            // The dialog title falls back to "pvc" when no claim is shown.
            String title = currentPvc != null ? currentPvc.getName() : "pvc";
            // The editor opens with the current YAML text. Text saved from it goes to onApplyYaml,
            // and nothing here refreshes yamlArea.
            YamlEditorDialog.open("Edit PVC — " + title, "pvc.yaml", yaml -> {
                if (onApplyYaml != null) {
                    onApplyYaml.accept(yaml);
                }
            }, yamlArea.getText());
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(8, spacer, copyBtn, editBtn);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        yamlContainer = new VBox(8, toolbar, yamlArea);
        VBox.setVgrow(yamlArea, Priority.ALWAYS);
    }

    private void setupDescribeTab() {
        Button copyBtn = new Button("", new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyBtn.setCursor(Cursor.HAND);
        copyBtn.setFocusTraversable(false);
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyBtn.setTooltip(TooltipSupport.create("Copy Describe output", copyBtn));
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(describeArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            Toast.show("Describe output copied.");
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(8, spacer, copyBtn);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");

        describeContainer = new VBox(8, toolbar, describeArea);
        VBox.setVgrow(describeArea, Priority.ALWAYS);
    }

    /**
     * Shows the given claim, or the empty state when {@code row} is null.
     *
     * @param row claim to display
     * @param yaml YAML text of the claim
     * @param describe describe output of the claim
     */
    public void setPvc(PvcRow row, String yaml, String describe) {
        // The row is stored before the null check, so a null row also clears currentPvc and turns
        // the resize and copy actions into no-ops.
        this.currentPvc = row;
        if (row == null) {
            showEmptyState();
            return;
        }

        title.setText("PVC: " + row.getName());
        capacityValueLabel.setText(row.getCapacity());
        volumeValueLabel.setText(row.getVolume());
        accessModeValueLabel.setText(row.getAccessModes());
        storageClassValueLabel.setText(row.getStorageClass());
        ageValueLabel.setText(row.getAge());

        statusBadge.getStyleClass().removeAll("badge-good", "badge-warn", "badge-bad", "badge-neutral");
        String phase = row.getStatus();
        statusBadge.setText(phase);
        // Phase matching ignores case: "bound" gets badge-good and "PENDING" gets badge-warn. Any
        // other phase, such as "Lost", gets badge-bad. A null phase also gets badge-bad, because
        // equalsIgnoreCase(null) is false.
        if ("Bound".equalsIgnoreCase(phase)) {
            statusBadge.getStyleClass().add("badge-good");
        } else if ("Pending".equalsIgnoreCase(phase)) {
            statusBadge.getStyleClass().add("badge-warn");
        } else {
            statusBadge.getStyleClass().add("badge-bad");
        }

        // A null text is shown as an empty area instead of the previous claim's text.
        yamlArea.setText(yaml != null ? yaml : "");
        describeArea.setText(describe != null ? describe : "");
    }

    private void handleResizePrompt() {
        if (currentPvc == null) {
            return;
        }
        String curCap = currentPvc.getCapacity();
        // The input starts at the current capacity, such as "5Gi". It starts at "10Gi" when the
        // capacity is null or the "-" placeholder.
        InputDialog.open("Resize PersistentVolumeClaim", "Expand storage capacity for '" + currentPvc.getName() + "':",
                (curCap == null || "-".equals(curCap)) ? "10Gi" : curCap, "New capacity (e.g. 20Gi)", newCap -> {
                    // Null or blank input is ignored. Other input is trimmed, so " 20Gi " is sent
                    // as "20Gi", together with currentPvc as it is when the dialog is confirmed.
                    if (newCap != null && !newCap.isBlank() && onResizeClaim != null) {
                        onResizeClaim.accept(currentPvc, newCap.trim());
                    }
                });
    }

    /**
     * Resets all fields and text areas to their empty placeholders.
     */
    public void showEmptyState() {
        // Texts and the badge tone change here; setPvc clears currentPvc itself before calling this method.
        title.setText("PersistentVolumeClaim");
        capacityValueLabel.setText("-");
        volumeValueLabel.setText("-");
        accessModeValueLabel.setText("-");
        storageClassValueLabel.setText("-");
        ageValueLabel.setText("-");
        statusBadge.setText("None");
        statusBadge.getStyleClass().removeAll("badge-good", "badge-warn", "badge-bad", "badge-neutral");
        statusBadge.getStyleClass().add("badge-neutral");
        yamlArea.clear();
        describeArea.clear();
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        // Non-editable with wrapping, and set to grow vertically so the area fills any VBox it is
        // placed in.
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    /**
     * Sets the handler called with the current claim and the requested new capacity.
     *
     * @param onResizeClaim handler for resize requests
     */
    public void setOnResizeClaim(BiConsumer<PvcRow, String> onResizeClaim) {
        // Called from the resize dialog with the current claim and the trimmed new capacity.
        // Passing null turns resizing off.
        this.onResizeClaim = onResizeClaim;
    }

    /**
     * Sets the handler called with YAML saved from the editor.
     *
     * @param onApplyYaml handler applying edited YAML
     */
    public void setOnApplyYaml(Consumer<String> onApplyYaml) {
        // Called with the full editor text when the YAML editor is saved. Passing null turns
        // applying off.
        this.onApplyYaml = onApplyYaml;
    }

}
