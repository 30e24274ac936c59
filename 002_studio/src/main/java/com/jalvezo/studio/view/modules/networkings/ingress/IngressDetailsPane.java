/*
 * Shows one ingress in four read-only text tabs: overview, YAML, rules and activity. The owning
 * module sets the title, feeds in kubectl describe and YAML text, and appends command lines to the
 * activity tab. The rules tab can be filled from the describe text, so one describe call serves
 * both tabs. clear puts back the placeholder texts and returns to the overview tab, ready for the
 * next selection.
 */
package com.jalvezo.studio.view.modules.networkings.ingress;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;

import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IngressDetailsPane extends AbstractDetailsPane {

    /**
     * Field initializers run before the constructor body, so all four areas exist by the time
     * registerTab uses them.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea yamlArea = readonly();
    private final TextArea rulesArea = readonly();
    private final TextArea activityArea = readonly();

    public IngressDetailsPane() {
        title.setText("Ingress");

        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("yaml", "YAML", "fas-file-code", yamlArea);
        registerTab("rules", "Rules", "fas-project-diagram", rulesArea);
        registerTab("activity", "Activity", "fas-stream", activityArea);

        showEmptyState();
        selectTab("overview");
    }

    public void setIngress(String ingressName, String namespace) {
        title.setText("Ingress: " + ingressName + "  (" + namespace + ")");
    }

    public void showOverview(String describeOutput) {
        overviewArea.setText(describeOutput == null ? "" : describeOutput);
        // Showing the overview also rewrites the rules area from the same text, replacing whatever
        // the rules tab held.
        extractRules(describeOutput);
    }

    public void showYaml(String yamlOutput) {
        yamlArea.setText(yamlOutput == null ? "" : yamlOutput);
    }

    public void showRules(String rulesText) {
        rulesArea.setText(rulesText == null ? "" : rulesText);
    }

    public void showRulesFromDescribe(String describeOutput) {
        extractRules(describeOutput);
    }

    public void log(String line) {
        // Null or blank lines are dropped, so the log never gets empty entries.
        if (line == null || line.isBlank()) {
            return;
        }
        activityArea.appendText(line + System.lineSeparator());
    }

    public void clear() {
        title.setText("Ingress");
        resetTabLoadState();
        // The placeholders are restored after the load state is reset, so the tabs show guidance
        // text again rather than the previous ingress.
        showEmptyState();
        selectTab("overview");
    }

    private void showEmptyState() {
        overviewArea.setText("""
                Select an ingress to inspect its hosts, paths, and backends.

                Use this pane to review:
                - ingress overview
                - YAML definition
                - parsed rules
                - activity and commands
                """);

        yamlArea.setText("Select an ingress and open YAML to review or copy its manifest.\n");
        rulesArea.setText("Select an ingress and open Rules to inspect the resolved host and path mappings.\n");
        activityArea.setText("Commands and actions for the selected ingress will appear here.\n");
    }

    private TextArea readonly() {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("details-text");
        // ALWAYS lets the area take all spare height when it sits in a VBox.
        VBox.setVgrow(area, Priority.ALWAYS);
        return area;
    }

    /**
     * Finds the first "rules:" in a lowercased copy and shows the original text from that point
     * on. For example, "Name: web\nRules:\n  Host ..." yields "Rules:\n  Host ..." with its case
     * kept, together with every section that follows. Null or blank input empties the area.
     */
    private void extractRules(String describeOutput) {
        if (describeOutput == null || describeOutput.isBlank()) {
            rulesArea.setText("");
            return;
        }

        String lower = describeOutput.toLowerCase();
        int index = lower.indexOf("rules:");
        if (index >= 0) {
            rulesArea.setText(describeOutput.substring(index));
        } else {
            rulesArea.setText("No rules section found.");
        }
    }
}
