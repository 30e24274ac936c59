/*
 * Shows one audit entry in a read-only pane with three tabs: a field summary, the recorded command
 * and a pretty-printed JSON dump. show fills all three from an AuditLogRow and clear empties them.
 * Both end on the Overview tab, so each new selection opens there.
 */
package com.jalvezo.studio.view.modules.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.core.audit.AuditLogEntry;
import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class AuditLogDetailsPane extends AbstractDetailsPane {

    /**
     * Built in field initializers, so the areas exist before the constructor registers them as tab
     * contents.
     */
    private final TextArea overviewArea = readOnlyArea();
    private final TextArea commandArea = readOnlyArea();
    private final TextArea rawArea = readOnlyArea();
    private final ObjectMapper mapper = new ObjectMapper();

    public AuditLogDetailsPane() {
        eyebrow.setText("Audit entry");
        title.setText("Select an audit event");
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("command", "Command", "fas-terminal", commandArea);
        registerTab("raw", "Raw", "fas-file-code", rawArea);
        selectTab("overview");
    }

    /**
     * The title reuses the row's combined resource text, while the Time line shows the entry's raw
     * occurredAt string, not the row's locally formatted time.
     */
    public void show(AuditLogRow row) {
        AuditLogEntry entry = row.entry();
        title.setText(row.resourceProperty().get());
        overviewArea.setText("""
                Time: %s
                Action: %s
                Domain: %s
                Status: %s
                Resource Type: %s
                Resource Name: %s
                Namespace: %s
                Environment: %s

                Summary:
                %s
                """.formatted(
                value(entry.occurredAt()),
                value(entry.action()),
                value(entry.domain()),
                value(entry.status()),
                value(entry.resourceType()),
                value(entry.resourceName()),
                value(entry.namespace()),
                value(entry.environment()),
                value(entry.summary())
        ));
        commandArea.setText(value(entry.command()));
        rawArea.setText(pretty(entry));
        selectTab("overview");
    }

    public void clear() {
        title.setText("Select an audit event");
        overviewArea.clear();
        commandArea.clear();
        rawArea.clear();
        selectTab("overview");
    }

    private TextArea readOnlyArea() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    /**
     * Any serialization failure falls back to the entry's toString, so a mapper error still leaves
     * text in the Raw tab.
     */
    private String pretty(AuditLogEntry entry) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(entry);
        } catch (Exception _) {
            return entry.toString();
        }
    }

    /**
     * Null or blank fields render as "-" so every overview line shows a value.
     */
    private String value(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
