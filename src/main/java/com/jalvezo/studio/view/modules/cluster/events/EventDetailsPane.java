/*
 * Shows one selected Kubernetes event across three tabs: a formatted overview with a rule-based
 * hint for warnings, the pretty-printed event JSON with a copy button, and an append-only activity
 * log. showEvent fills the overview and JSON tabs from an EventRow and marks all tabs loaded.
 * clear, or showEvent with null, restores the placeholder text and resets tab load state. The Jump
 * to Resource button forwards the current event to the callback installed by setOnJumpToResource,
 * so the owner must register that callback for the button to do anything.
 */
package com.jalvezo.studio.view.modules.cluster.events;

import com.jalvezo.studio.view.modules.common.AbstractDetailsPane;
import com.jalvezo.studio.view.util.ClipboardSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * EventDetailsPane displays comprehensive Kubernetes event details,
 * providing "what, object, time, count, reason, and message", as well
 * as automatic root-cause diagnosis and remediation hints.
 */
public class EventDetailsPane extends AbstractDetailsPane
{

    /**
     * readonly() builds the three text areas during field initialization, so they exist before the
     * constructor registers them as tab contents.
     */
    private final TextArea overviewArea = readonly();
    private final TextArea rawArea = readonly();
    private final TextArea activityArea = readonly();

    private final Button jumpBtn = new Button("Jump to Resource", new FontIcon(Feather.EXTERNAL_LINK));

    /**
     * Both stay null until set, and the jump button ignores clicks while either is null.
     */
    private Consumer<EventRow> onJumpToResource;
    private EventRow currentEvent;

    public EventDetailsPane()
    {
        // eyebrow and title come from AbstractDetailsPane. They are made visible and managed here
        // so they take layout space even before an event is shown.
        this.eyebrow.setText("Cluster Event");
        this.eyebrow.setVisible(true);
        this.eyebrow.setManaged(true);

        this.title.setText("Select an event");
        this.title.setVisible(true);
        this.title.setManaged(true);

        jumpBtn.getStyleClass().addAll("btn-pill", "details-action-btn", "details-action-btn-primary");
        jumpBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10;");
        jumpBtn.setCursor(Cursor.HAND);
        jumpBtn.setFocusTraversable(false);
        jumpBtn.setOnAction(e ->
        {
            if (onJumpToResource != null && currentEvent != null)
            {
                onJumpToResource.accept(currentEvent);
            }
        });

        var copyRawBtn = new Button("", new FontIcon(Feather.COPY));
        copyRawBtn.getStyleClass().addAll("icon-btn", "resource-inline-icon-btn");
        copyRawBtn.setCursor(Cursor.HAND);
        copyRawBtn.setFocusTraversable(false);
        copyRawBtn.setTooltip(TooltipSupport.create("Copy Raw Event JSON", copyRawBtn));
        copyRawBtn.setOnAction(e -> ClipboardSupport.copy(rawArea.getText(), "Event JSON copied to clipboard."));

        var rawBadge = new Label("Kubernetes Event Metadata");
        rawBadge.getStyleClass().addAll("badge", "badge-pill-outline");
        var rawSpacer = new Region();
        HBox.setHgrow(rawSpacer, Priority.ALWAYS);
        var rawToolbar = new HBox(8, rawBadge, rawSpacer, copyRawBtn);
        rawToolbar.setAlignment(Pos.CENTER_LEFT);
        rawToolbar.getStyleClass().addAll("details-inline-controls", "details-toolbox");
        var rawPane = new VBox(8, rawToolbar, rawArea);
        VBox.setVgrow(rawArea, Priority.ALWAYS);

        // The tab keys "overview", "raw" and "activity" are the names later passed to selectTab,
        // setTabLoaded and activateTab, including by the events module, so renaming one here means
        // changing every caller.
        registerTab("overview", "Overview", "fas-info-circle", overviewArea);
        registerTab("raw", "Event JSON", "fas-file-code", rawPane);
        registerTab("activity", "Activity", "fas-stream", activityArea);

        selectTab("overview");
        // Placeholder text goes in after the tabs exist, so the empty pane explains what a
        // selection will show.
        showEmptyState();
    }

    public void setOnJumpToResource(Consumer<EventRow> callback)
    {
        this.onJumpToResource = callback;
    }

    public void showEvent(EventRow row)
    {
        // The row is stored before the null check so that a null selection also disarms the jump
        // button.
        this.currentEvent = row;
        if (row == null)
        {
            clear();
            return;
        }

        this.eyebrow.setText("Event • " + row.getNamespace());
        this.title.setText(row.getType() + ": " + row.getReason());

        String hint = getRemediationHint(row);

        // Every getter is non-null because EventRow substitutes placeholders, so the format never
        // prints "null" for a field. The last argument adds a Diagnostic Guidance block only when
        // a hint exists; otherwise the message is followed by a single newline.
        String overviewInfo =
            String.format("Type: %s\nReason: %s\nInvolved Object: %s\nNamespace: %s\nCount: %s\nAge: %s\nFirst Seen: %s\nLast Seen: %s\nSource: %s\n\nMessage:\n%s\n%s\n",
                row.getType(),
                row.getReason(),
                row.getObject(),
                row.getNamespace(),
                row.getCount(),
                row.getAge(),
                row.getFirstSeen(),
                row.getLastSeen(),
                row.getSource(),
                row.getMessage(),
                hint.isBlank() ? "" : "\nDiagnostic Guidance:\n" + hint
            );

        overviewArea.setText(overviewInfo);
        rawArea.setText(row.getRawJson());

        // All three tabs are flagged loaded at once, since the content is already in memory and
        // nothing is fetched lazily.
        setTabLoaded("overview", true);
        setTabLoaded("raw", true);
        setTabLoaded("activity", true);
    }

    /**
     * Returns an empty string for non-warning events. For warnings it tests the lowercased reason
     * against substrings in order and returns the first matching hint. For example,
     * "CrashLoopBackOff" yields the logs hint, and an unmatched reason such as "BackOff" falls
     * through to the generic describe hint.
     */
    private String getRemediationHint(EventRow row)
    {
        if (!row.isWarning())
        {
            return "";
        }

        var reasonDown = row.getReason().toLowerCase();
        if (reasonDown.contains("crashloop"))
        {
            return "● Container is failing repeatedly upon launch. Check container exit code and logs with 'kubectl logs " + row.getObject() + " --previous'.";
        }
        else if (reasonDown.contains("imagepull") || reasonDown.contains("errimagepull"))
        {
            return "● Image could not be retrieved. Verify image tag, registry URL, and imagePullSecrets.";
        }
        else if (reasonDown.contains("failedscheduling"))
        {
            return "● No cluster nodes meet pod constraints. Verify node CPU/memory capacity, taints, and affinity rules.";
        }
        else if (reasonDown.contains("unhealthy"))
        {
            return "● Liveness or readiness probe failed. Inspect probe port, HTTP path, and timeout settings in container spec.";
        }
        else if (reasonDown.contains("failedmount"))
        {
            return "● Volume could not be attached or mounted. Verify PVC status, StorageClass provisioner, or ConfigMap/Secret existence.";
        }
        else if (reasonDown.contains("oomkilled"))
        {
            return "● Process terminated due to Out Of Memory. Increase pod memory limits or optimize application heap.";
        }
        else
        {
            return "● Inspect pod status and describe output: 'kubectl describe " + row.getObject() + " -n " + row.getNamespace() + "'.";
        }
    }

    /**
     * Appends a line to the Activity tab and skips null or blank messages. clear() leaves this
     * text in place, so entries accumulate across selections.
     */
    public void log(String msg)
    {
        if (msg == null || msg.isBlank())
        {
            return;
        }
        activityArea.appendText(msg + System.lineSeparator());
    }

    public void clear()
    {
        currentEvent = null;
        eyebrow.setText("Cluster Event");
        title.setText("Select an event");
        overviewArea.clear();
        rawArea.clear();
        showEmptyState();
        // Load flags are reset after the placeholders go in, and the pane returns to the overview
        // tab, so a later showEvent starts from the same state as a fresh pane.
        resetTabLoadState();
        selectTab("overview");
    }

    /**
     * Builds a non-editable, wrapping text area that grows vertically when placed in a VBox, as
     * the raw JSON pane does.
     */
    private TextArea readonly()
    {
        var area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        VBox.setVgrow(area, Priority.ALWAYS);
        area.getStyleClass().add("details-text");
        return area;
    }

    private void showEmptyState()
    {
        overviewArea.setText("No event is selected.\n\nSelect a Kubernetes event from the table to view:\n- Involved object details & namespace\n- Event frequency & timestamps\n- Root cause & diagnostic guidance\n- Full event JSON specification\n");
        rawArea.setText("Select an event to load its JSON metadata.");
    }
}
