/*
 * Plugs the audit log into the generic resource table by supplying header texts, the data source,
 * the column layout with badge tones, a text filter and a details pane. Rows come from the
 * AuditLogService singleton and are wrapped as AuditLogRow. Because server-side paging is enabled,
 * search and paging can go to the service through fetchPage. One AuditLogDetailsPane is created
 * per module and reused for every selection.
 */
package com.jalvezo.studio.view.modules.audit;

import com.jalvezo.studio.core.audit.AuditLogService;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.PagedResult;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;

public final class AuditLogResourceModule implements ResourceModule<AuditLogRow> {

    /**
     * Both fetch and fetchPage read from this shared service instance.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();
    private final AuditLogDetailsPane detailsPane = new AuditLogDetailsPane();

    @Override
    public String title() {
        return "Studio Tools — Audit Log";
    }

    @Override
    public String subtitle() {
        return "Track serious delete operations across the studio";
    }

    @Override
    public String route() {
        return "AuditLog";
    }

    @Override
    public String headerContextTag() {
        return "Context: All";
    }

    @Override
    public String headerScopeTag() {
        return "Namespace: All";
    }

    @Override
    public boolean showLiveTag() {
        return false;
    }

    /**
     * Reads every entry synchronously on the calling thread and wraps the list in an already
     * completed future, so this method adds no asynchrony.
     */
    @Override
    public CompletableFuture<List<AuditLogRow>> fetch() {
        return CompletableFuture.completedFuture(
                auditLogService.readAll().stream()
                        .map(AuditLogRow::from)
                        .toList()
        );
    }

    @Override
    public boolean supportsServerSidePaging() {
        return true;
    }

    /**
     * Search, page and page size go to the service as given. The service's total is passed through
     * unchanged next to the mapped page items.
     */
    @Override
    public CompletableFuture<PagedResult<AuditLogRow>> fetchPage(String search, int page, int pageSize) {
        AuditLogService.PagedAuditResult result = auditLogService.readPage(search, page, pageSize);
        return CompletableFuture.completedFuture(new PagedResult<>(
                result.items().stream().map(AuditLogRow::from).toList(),
                result.total()
        ));
    }

    /**
     * A null or blank search matches every row. Otherwise a row matches when any of its eight
     * display strings, lowercased, contains the search text as passed. Time is therefore matched
     * in its formatted local form.
     */
    @Override
    public RowTextFilter<AuditLogRow> filter() {
        return (row, search) -> search == null || search.isBlank()
                || contains(row.timeProperty().get(), search)
                || contains(row.actionProperty().get(), search)
                || contains(row.domainProperty().get(), search)
                || contains(row.resourceProperty().get(), search)
                || contains(row.namespaceProperty().get(), search)
                || contains(row.environmentProperty().get(), search)
                || contains(row.statusProperty().get(), search)
                || contains(row.summaryProperty().get(), search);
    }

    /**
     * The Domain column wraps a value computed from shortDomain when the cell value is requested,
     * instead of exposing the row's property, so that column is not bound to later changes of the
     * property.
     */
    @Override
    public List<ColumnSpec<AuditLogRow, ?>> columns(ResourceUiContext context) {
        return List.of(
                ColumnSpec.text("Time", 170, "-fx-alignment: CENTER;", AuditLogRow::timeProperty),
                ColumnSpec.custom(
                        "Action",
                        95,
                        "-fx-alignment: CENTER;",
                        AuditLogRow::actionProperty,
                        BadgeCellFactories.badge(this::actionTone)
                ),
                ColumnSpec.custom(
                        "Domain",
                        110,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyStringWrapper(shortDomain(row.domainProperty().get())),
                        BadgeCellFactories.badge(this::domainTone)
                ),
                ColumnSpec.text("Resource", 280, "-fx-alignment: CENTER;", AuditLogRow::resourceProperty),
                ColumnSpec.text("Namespace", 120, "-fx-alignment: CENTER;", AuditLogRow::namespaceProperty),
                ColumnSpec.text("Environment", 180, "-fx-alignment: CENTER;", AuditLogRow::environmentProperty),
                ColumnSpec.custom(
                        "Status",
                        100,
                        "-fx-alignment: CENTER;",
                        AuditLogRow::statusProperty,
                        BadgeCellFactories.badge(this::statusTone)
                )
        );
    }

    @Override
    public List<ActionSpec> headerActions(ResourceUiContext context) {
        // Refresh only runs the context's refresh callback; the module keeps no cached rows of its
        // own.
        return List.of(ActionSpec.primary("Refresh", "fas-sync-alt", event -> context.refresh().run()));
    }

    /**
     * Each call builds a new wrapper, but every wrapper shares the single detailsPane node.
     */
    @Override
    public Optional<DetailsPane<AuditLogRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(AuditLogRow selected) {
                // A null selection is ignored, so the last entry stays on screen until clear is
                // called.
                if (selected == null) {
                    return;
                }
                detailsPane.show(selected);
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    /**
     * Null values never match, and only the row value is lowercased.
     */
    private boolean contains(String value, String search) {
        return value != null && value.toLowerCase().contains(search);
    }

    /**
     * Tones are chosen after trimming and upper-casing, so " delete " maps to "danger". Null and
     * any unlisted action give "neutral".
     */
    private String actionTone(String value) {
        if (value == null) {
            return "neutral";
        }
        return switch (value.trim().toUpperCase()) {
            case "CREATE" -> "good";
            case "UPDATE", "APPLY" -> "accent";
            case "DELETE" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * Accepts both "kubernetes" and "k8s", so the full domain name and the "K8s" short form
     * produced by shortDomain get the same "accent" tone.
     */
    private String domainTone(String value) {
        if (value == null) {
            return "neutral";
        }
        return switch (value.trim().toLowerCase()) {
            case "kubernetes", "k8s" -> "accent";
            case "containers" -> "warn";
            default -> "neutral";
        };
    }

    /**
     * SUCCESS and FAILED are recognised in any case and with surrounding spaces; every other
     * status stays neutral.
     */
    private String statusTone(String value) {
        if (value == null) {
            return "neutral";
        }
        return switch (value.trim().toUpperCase()) {
            case "SUCCESS" -> "good";
            case "FAILED" -> "danger";
            default -> "neutral";
        };
    }

    /**
     * Only the Kubernetes domain is shortened, so "kubernetes" becomes "K8s". "containers" in any
     * case is normalised to "Containers", and other values pass through unchanged.
     */
    private String shortDomain(String value) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        if ("Kubernetes".equalsIgnoreCase(value)) {
            return "K8s";
        }
        if ("Containers".equalsIgnoreCase(value)) {
            return "Containers";
        }
        return value;
    }
}
