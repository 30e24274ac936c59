/*
 * Shows one StorageClass in a three-tab details pane: overview labels, read-only YAML and
 * read-only describe output. setStorageClass fills every view from a row plus text fetched
 * elsewhere, and showEmptyState resets them to placeholders. currentSc records the row on display
 * for the copy-provisioner and edit actions. Edited YAML is not applied here; it is handed to
 * whatever consumer was registered through setOnApplyYaml.
 */
package com.jalvezo.studio.view.modules.storage.sc;

import com.jalvezo.studio.modules.storage.model.StorageClassRow;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.TooltipSupport;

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

public class StorageClassDetailsPane extends AbstractDetailsPane {

    private final VBox overviewContainer = new VBox(12);
    private final Label provisionerValueLabel = new Label("-");
    /**
     * The initial texts of these labels match the placeholders that showEmptyState restores.
     */
    private final Label reclaimPolicyValueLabel = new Label("Delete");
    private final Label bindingModeValueLabel = new Label("Immediate");
    private final Label expansionValueLabel = new Label("false");
    private final Label defaultBadge = new Label("Default");
    private final Label ageValueLabel = new Label("-");
    /**
     * Called during field initialisation; it uses no other fields, so the object's partial
     * construction does not matter.
     */
    private final TextArea yamlArea = readonly();
    private final TextArea describeArea = readonly();
    private VBox yamlContainer;
    private VBox descContainer;
    /**
     * Null while the pane is empty, which turns the copy-provisioner button into a no-op.
     */
    private StorageClassRow currentSc;
    /**
     * Null until setOnApplyYaml is called; saving from the editor then does nothing.
     */
    private Consumer<String> onApplyYaml;

    /**
     * The tab contents are built before they are registered, and showEmptyState runs last so the
     * title and labels start in their placeholder state.
     */
    public StorageClassDetailsPane() {
        title.setText("StorageClass");
        setupOverviewTab();
        setupYamlTab();
        setupDescribeTab();

        registerTab("overview", "Overview", Feather.INFO, overviewContainer);
        registerTab("yaml", "YAML", Feather.FILE_TEXT, yamlContainer);
        registerTab("describe", "Describe", Feather.ALIGN_LEFT, descContainer);
        activateTab("overview");
        showEmptyState();
    }

    private void setupOverviewTab() {
        overviewContainer.setPadding(new Insets(12));
        overviewContainer.getStyleClass().add("sc-overview-root");

        VBox heroCard = new VBox(10);
        heroCard.getStyleClass().add("storage-hero-card");

        HBox topRow = new HBox(10);
        topRow.setAlignment(Pos.CENTER_LEFT);

        Label provTitle = new Label("Provisioner:");
        provTitle.getStyleClass().add("storage-hero-title");
        provisionerValueLabel.getStyleClass().add("storage-hero-value");
        
        defaultBadge.getStyleClass().addAll("badge-status", "badge-good");
        // Hidden and unmanaged together, so the absent badge leaves no gap in the row.
        defaultBadge.setVisible(false);
        defaultBadge.setManaged(false);

        Region spacer = new Region();
        // Lets the spacer absorb the free width, pushing the copy button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button copyProvBtn = new Button("Copy Provisioner", new FontIcon(Feather.COPY));
        copyProvBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyProvBtn.setCursor(Cursor.HAND);
        copyProvBtn.setFocusTraversable(false);
        copyProvBtn.setTooltip(TooltipSupport.create("Copy provisioner plugin name", copyProvBtn));
        copyProvBtn.setOnAction(e -> {
            // Copies the row's provisioner value, not the label text.
            if (currentSc != null) {
                ClipboardContent cc = new ClipboardContent();
                cc.putString(currentSc.getProvisioner());
                Clipboard.getSystemClipboard().setContent(cc);
                Toast.show("Provisioner copied to clipboard.");
            }
        });

        topRow.getChildren().addAll(provTitle, provisionerValueLabel, defaultBadge, spacer, copyProvBtn);
        heroCard.getChildren().add(topRow);

        // Column 0 holds field names and column 1 their values, one row per field.
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(8);

        reclaimPolicyValueLabel.getStyleClass().add("storage-field-value");
        bindingModeValueLabel.getStyleClass().add("storage-field-value");
        expansionValueLabel.getStyleClass().add("storage-field-value");
        ageValueLabel.getStyleClass().add("storage-field-value");

        grid.add(createFieldLabel("Reclaim Policy:"), 0, 0);
        grid.add(reclaimPolicyValueLabel, 1, 0);
        grid.add(createFieldLabel("Volume Binding Mode:"), 0, 1);
        grid.add(bindingModeValueLabel, 1, 1);
        grid.add(createFieldLabel("Allow Expansion:"), 0, 2);
        grid.add(expansionValueLabel, 1, 2);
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
        // Keeps the icon button from shrinking below its preferred width when space is tight.
        copyBtn.setMinWidth(Region.USE_PREF_SIZE);
        copyBtn.setTooltip(TooltipSupport.create("Copy YAML", copyBtn));
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            // Copies whatever text is on display, which is empty when no class is shown.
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
            // Falls back to a generic title when no class is on display.
            String title = currentSc != null ? currentSc.getName() : "storageclass";
            YamlEditorDialog.open("Edit StorageClass — " + title, "storageclass.yaml",
                    yaml -> {
                        // The edited text is forwarded only when a consumer has been registered.
                        if (onApplyYaml != null) {
                            onApplyYaml.accept(yaml);
                        }
                    },
                    yamlArea.getText());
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

        descContainer = new VBox(8, toolbar, describeArea);
        VBox.setVgrow(describeArea, Priority.ALWAYS);
    }

    /**
     * currentSc is assigned before the null check, so passing null both clears the pane and
     * disables the row-based actions. Label values are copied directly from the row getters, and a
     * null yaml or describe becomes empty text.
     */
    public void setStorageClass(StorageClassRow row, String yaml, String describe) {
        currentSc = row;
        if (row == null) {
            showEmptyState();
            return;
        }

        title.setText("StorageClass: " + row.getName());
        provisionerValueLabel.setText(row.getProvisioner());
        reclaimPolicyValueLabel.setText(row.getReclaimPolicy());
        bindingModeValueLabel.setText(row.getVolumeBindingMode());
        expansionValueLabel.setText(row.getAllowVolumeExpansion());
        ageValueLabel.setText(row.getAge());

        boolean isDef = row.isDefaultClass();
        // The badge is shown only for the default class, and its managed flag is toggled with
        // visibility so it takes space only when shown.
        defaultBadge.setVisible(isDef);
        defaultBadge.setManaged(isDef);

        yamlArea.setText(yaml != null ? yaml : "");
        describeArea.setText(describe != null ? describe : "");
    }

    /**
     * Restores the same placeholders as the field initialisers. It leaves currentSc untouched;
     * setStorageClass(null, ...) is what clears it.
     */
    public void showEmptyState() {
        title.setText("StorageClass");
        provisionerValueLabel.setText("-");
        reclaimPolicyValueLabel.setText("Delete");
        bindingModeValueLabel.setText("Immediate");
        expansionValueLabel.setText("false");
        defaultBadge.setVisible(false);
        defaultBadge.setManaged(false);
        ageValueLabel.setText("-");
        yamlArea.clear();
        describeArea.clear();
    }

    /**
     * Builds a non-editable, wrapping text area that grows vertically when placed in a VBox.
     */
    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    /**
     * Field-name label with the shared storage-field-label style.
     */
    private Label createFieldLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("storage-field-label");
        return lbl;
    }

    /**
     * Replaces any previous consumer; it is read each time the editor is saved.
     */
    public void setOnApplyYaml(Consumer<String> onApplyYaml) {
        this.onApplyYaml = onApplyYaml;
    }
}
