/*
 * Plugs Kubernetes events into the shared resource-list framework. fetch asks EventsService for
 * rows in the current context and namespace, filter and columns define search and table layout,
 * and detailsPane exposes a single EventDetailsPane that follows table selection. A warningsOnly
 * flag, toggled from a header action, narrows fetched rows to warnings. jumpToResource turns an
 * event's involved object into a module name passed to onNavigate, from both the details pane
 * button and the row action.
 */
package com.jalvezo.studio.view.modules.cluster.events;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.BaseResourceModule;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cluster Events resource module.
 * Supports warning filter toggles and cross-resource direct navigation onNavigate binding.
 */
public final class EventsResourceModule extends BaseResourceModule<EventRow>
{

    private final EventsService eventsService;
    private final java.util.function.Consumer<String> log;
    private final Consumer<String> onNavigate;
    /**
     * One details pane instance is shared by every adapter that detailsPane() returns and by the
     * row actions.
     */
    private final EventDetailsPane detailsPane = new EventDetailsPane();

    /**
     * fetch reads this flag on each call, so a change takes effect only at the next refresh.
     */
    private boolean warningsOnly = false;
    private ResourceUiContext currentUiContext;

    public EventsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace, Consumer<String> onNavigate)
    {
        // This constructor creates its own EventsService; the other overload lets the caller
        // supply one.
        this(kubectl, log, getContext, getNamespace, onNavigate, new EventsService());
    }

    public EventsResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace, Consumer<String> onNavigate, EventsService eventsService)
    {
        super(kubectl, getContext, getNamespace);
        this.log = log;
        this.onNavigate = onNavigate;
        this.eventsService = eventsService;
        // Wires the details pane button to the same navigation the row action uses.
        this.detailsPane.setOnJumpToResource(this::jumpToResource);
    }

    @Override
    public String title()
    {
        return "Cluster — Events";
    }

    @Override
    public String subtitle()
    {
        return namespaceSubtitle();
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext ui)
    {
        // The label and icon reflect the flag as it stands when the header is built, showing
        // "Warnings Only" while all events are listed. The handler flips the flag, then runs the
        // context's refresh so fetch is called again with the new value.
        this.currentUiContext = ui;
        return List.of(
            ActionSpec.secondary(warningsOnly ? "Show All Events" : "Warnings Only",
                warningsOnly ? "fas-list" : "fas-exclamation-triangle",
                e ->
                {
                    warningsOnly = !warningsOnly;
                    ui.refresh().run();
                }
            )
        );
    }

    @Override
    public CompletableFuture<List<EventRow>> fetch()
    {
        // Context and namespace are read from the suppliers on every call, so a namespace switch
        // applies to the next fetch without rebuilding the module.
        var ns = getNamespace.get();
        return eventsService.listEvents(getContext.get(), ns)
            .thenApply(rows ->
            {
                // Warning filtering happens on the client after kubectl returns, inside the
                // future's continuation, so the service always lists every event type.
                if (warningsOnly)
                {
                    return rows.stream().filter(EventRow::isWarning).toList();
                }
                return rows;
            });
    }

    @Override
    public RowTextFilter<EventRow> filter()
    {
        // Matches when the term is null or blank; otherwise the term must appear in reason,
        // object, message, namespace or type lowercased with Locale.ROOT. The term itself is
        // compared as given, so it must already be lowercase. EventRow placeholders keep these
        // toLowerCase calls from meeting null.
        return (row, termLower) -> termLower == null || termLower.isBlank() ||
            row.getReason().toLowerCase(Locale.ROOT).contains(termLower) ||
            row.getObject().toLowerCase(Locale.ROOT).contains(termLower) ||
            row.getMessage().toLowerCase(Locale.ROOT).contains(termLower) ||
            row.getNamespace().toLowerCase(Locale.ROOT).contains(termLower) ||
            row.getType().toLowerCase(Locale.ROOT).contains(termLower);
    }

    @Override
    public List<ColumnSpec<EventRow, ?>> columns(ResourceUiContext ui)
    {
        this.currentUiContext = ui;
        // Column widths and alignment styles are fixed here. The Actions column always holds a
        // null value and draws its buttons from the row in actionsCell.
        return List.of(
            ColumnSpec.custom("Type", 100, "-fx-alignment: CENTER;",
                EventRow::typeProperty,
                BadgeCellFactories.badge(this::typeTone)
            ),
            ColumnSpec.text("Reason", 140, "-fx-alignment: CENTER_LEFT;", EventRow::reasonProperty),
            ColumnSpec.text("Object", 200, "-fx-alignment: CENTER_LEFT;", EventRow::objectProperty),
            ColumnSpec.text("Namespace", 110, "-fx-alignment: CENTER;", EventRow::namespaceProperty),
            ColumnSpec.text("Count", 65, "-fx-alignment: CENTER;", EventRow::countProperty),
            ColumnSpec.text("Age", 75, "-fx-alignment: CENTER;", EventRow::ageProperty),
            ColumnSpec.text("Message", 300, "-fx-alignment: CENTER_LEFT;", EventRow::messageProperty),
            ColumnSpec.custom(
                "Actions",
                100,
                "-fx-alignment: CENTER;",
                row -> new ReadOnlyObjectWrapper<>(null),
                actionsCell(ui)
            )
        );
    }

    /**
     * Maps the type to a badge tone, ignoring case: warning gives "bad", normal gives "good", and
     * anything else or null gives "neutral".
     */
    private String typeTone(String type)
    {
        if (type == null)
        {
            return "neutral";
        }
        if ("warning".equalsIgnoreCase(type))
        {
            return "bad";
        }
        if ("normal".equalsIgnoreCase(type))
        {
            return "good";
        }
        return "neutral";
    }

    /**
     * Every cell shares one immutable list of both row actions. The JSON action shows that row in
     * the details pane and switches to its "raw" tab, even when the row is not the table
     * selection.
     */
    private Callback<TableColumn<EventRow, Object>, TableCell<EventRow, Object>> actionsCell(ResourceUiContext ui)
    {
        List<IconActionSpec<EventRow>> actions = List.of(
            new IconActionSpec<>("fas-external-link-alt", "Jump to Resource", "action-view", (ctx, row) -> jumpToResource(row)),
            new IconActionSpec<>("fas-file-code", "Event JSON", "action-run", (ctx, row) ->
            {
                detailsPane.showEvent(row);
                detailsPane.activateTab("raw");
            })
        );
        return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
    }

    /**
     * Navigates only by the lowercased prefix of the involved object; the name after the slash is
     * not passed on. For example, "Deployment/api" becomes "deployment/api" and sends
     * "Deployments". A bare name, an unmatched prefix or a null callback does nothing.
     */
    private void jumpToResource(EventRow row)
    {
        if (row == null || onNavigate == null)
        {
            return;
        }

        var obj = row.getObject().toLowerCase();
        if (obj.startsWith("pod/"))
        {
            onNavigate.accept("Pods");
        }
        else if (obj.startsWith("deployment/"))
        {
            onNavigate.accept("Deployments");
        }
        else if (obj.startsWith("statefulset/"))
        {
            onNavigate.accept("StatefulSets");
        }
        else if (obj.startsWith("daemonset/"))
        {
            onNavigate.accept("DaemonSets");
        }
        else if (obj.startsWith("job/"))
        {
            onNavigate.accept("Jobs");
        }
        else if (obj.startsWith("cronjob/"))
        {
            onNavigate.accept("CronJobs");
        }
        else if (obj.startsWith("node/"))
        {
            onNavigate.accept("Nodes");
        }
        else if (obj.startsWith("service/") || obj.startsWith("svc/"))
        {
            onNavigate.accept("Services");
        }
        else if (obj.startsWith("ingress/") || obj.startsWith("ing/"))
        {
            onNavigate.accept("Ingress");
        }
        else if (obj.startsWith("configmap/") || obj.startsWith("cm/"))
        {
            onNavigate.accept("ConfigMaps");
        }
        else if (obj.startsWith("secret/"))
        {
            onNavigate.accept("Secrets");
        }
        else if (obj.startsWith("namespace/") || obj.startsWith("ns/"))
        {
            onNavigate.accept("Namespaces");
        }
        else if (obj.startsWith("persistentvolumeclaim/") || obj.startsWith("pvc/"))
        {
            onNavigate.accept("PersistentVolumeClaims");
        }
    }

    @Override
    public Optional<DetailsPane<EventRow>> detailsPane()
    {
        // Each call wraps the same pane in a new adapter. A null selection clears the pane, and
        // any other row is shown.
        return Optional.of(new DetailsPane<>()
        {
            @Override
            public Node node()
            {
                return detailsPane;
            }

            @Override
            public void onSelected(EventRow row)
            {
                if (row == null)
                {
                    detailsPane.clear();
                    return;
                }
                detailsPane.showEvent(row);
            }

            @Override
            public void clear()
            {
                detailsPane.clear();
            }
        });
    }

    public boolean isWarningsOnly()
    {
        return warningsOnly;
    }

    /**
     * Only updates the flag; callers must refresh for the table to change.
     */
    public void setWarningsOnly(boolean enabled)
    {
        this.warningsOnly = enabled;
    }
}
