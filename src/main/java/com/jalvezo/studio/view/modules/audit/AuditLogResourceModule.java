/*
 * Presents audit log records as a read-only table module. fetch reads every record and fetchPage
 * asks the shared AuditLogService for one page; both convert records through AuditLogRow.from and
 * return futures that are already complete, so the service call runs on the caller's thread. The
 * row filter, the tone functions behind the badge columns and shortDomain all accept null cell
 * values. One details pane instance is built with the module and reused for every selection.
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

/**
 * Resource module entry for the in-app audit log of serious operations.
 */
public final class AuditLogResourceModule implements ResourceModule<AuditLogRow> {

    /**
     * Obtained once when the module is built; both fetch and fetchPage read through this same
     * reference.
     */
    private final AuditLogService auditLogService = AuditLogService.getInstance();
    /**
     * Every DetailsPane wrapper returned by detailsPane() shows, updates and clears this one node.
     */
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
     * The list is built before completedFuture is called, so an exception from readAll or
     * AuditLogRow.from is thrown from fetch itself rather than carried inside the returned future.
     */
    @Override
    public CompletableFuture<java.util.List<AuditLogRow>> fetch() {
        return CompletableFuture.completedFuture(
                auditLogService.readAll()
                        .stream()
                        .map(AuditLogRow::from)
                        .toList()
        );
    }

    @Override
    public boolean supportsServerSidePaging() {
        return true;
    }

    /**
     * Filter text and page coordinates go to readPage unchanged. The total is copied as the
     * service reports it, so it does not depend on how many rows this page holds.
     */
    @Override
    public CompletableFuture<PagedResult<AuditLogRow>> fetchPage(String filterText, int pageIndex, int pageSize) {
        var result = auditLogService.readPage(filterText, pageIndex, pageSize);
        return CompletableFuture.completedFuture(new PagedResult<>(
                result.items().stream().map(AuditLogRow::from).toList(),
                result.total()
        ));
    }

    /**
     * A null or blank term matches every row. Otherwise a row matches when any of its eight text
     * fields contains the term. Only the field values are lower-cased, so the term must already be
     * lower case: "delete" matches an action of "DELETE", but "Delete" does not.
     */
    @Override
    public RowTextFilter<AuditLogRow> filter() {
        return (row, termLower) -> termLower == null || termLower.isBlank()
                || contains(row.timeProperty().get(), termLower)
                || contains(row.actionProperty().get(), termLower)
                || contains(row.domainProperty().get(), termLower)
                || contains(row.resourceProperty().get(), termLower)
                || contains(row.namespaceProperty().get(), termLower)
                || contains(row.environmentProperty().get(), termLower)
                || contains(row.statusProperty().get(), termLower)
                || contains(row.summaryProperty().get(), termLower);
    }

    @Override
    public java.util.List<ColumnSpec<AuditLogRow, ?>> columns(ResourceUiContext ui) {
        // The Domain column does not bind to the row's own domain property. It wraps the
        // shortDomain label in a new read-only property for each row, so the cell shows e.g.
        // "K8s".
        return List.of(
                ColumnSpec.text("Time", 170, "-fx-alignment: CENTER;", AuditLogRow::timeProperty),
                ColumnSpec.custom("Action", 95, "-fx-alignment: CENTER;",
                        AuditLogRow::actionProperty,
                        BadgeCellFactories.badge(this::actionTone)),
                ColumnSpec.custom(
                        "Domain",
                        110,
                        "-fx-alignment: CENTER;",
                        row -> new ReadOnlyStringWrapper(shortDomain(row.domainProperty().get())),
                        BadgeCellFactories.badge(this::domainTone)),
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

    /**
     * Returns an empty immutable list, so no header buttons are offered for this module.
     */
    @Override
    public java.util.List<ActionSpec> headerActions(ResourceUiContext ui) {
        return List.of();
    }

    @Override
    public Optional<DetailsPane<AuditLogRow>> detailsPane() {
        return Optional.of(new DetailsPane<>() {
            @Override
            public Node node() {
                return detailsPane;
            }

            @Override
            public void onSelected(AuditLogRow row) {
                // A null selection leaves the last shown entry on screen; only clear() empties the
                // pane.
                if (row == null) {
                    return;
                }
                detailsPane.show(row);
            }

            @Override
            public void clear() {
                detailsPane.clear();
            }
        });
    }

    /**
     * Null field values never match. Each value is lower-cased with the default locale before the
     * substring search.
     */
    private boolean contains(String value, String termLower) {
        return value != null && value.toLowerCase().contains(termLower);
    }

    /**
     * Trimmed and upper-cased before matching, so " delete " maps to "danger"; null and unknown
     * actions fall back to "neutral".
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
     * Matched after trimming and lower-casing; only the two listed domains get a tone, Kubernetes
     * also under the "K8s" label that the Domain column shows, and everything else is "neutral".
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
     * Same normalisation as actionTone: "success" in any case is "good", "FAILED" is "danger", and
     * anything else, including null, is "neutral".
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
     * Null or blank becomes "-". "kubernetes" in any case becomes "K8s", and "containers" in any
     * case is normalised to "Containers". Any other value passes through unchanged.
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
