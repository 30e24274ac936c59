/*
 * Describes one resource screen: its titles, how rows are loaded and filtered, its columns, its
 * header and row actions, and an optional details pane. The default methods derive log names and
 * header tags from the title and subtitle, so a module only has to supply those strings. Unless a
 * module overrides the paging methods, one page is served by loading everything.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.view.modules.workloads.common.WorkloadActionSpec;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ResourceModule<T> {

    String title();

    String subtitle();

    default String route() {
        return null;
    }

    /**
     * Returns the trimmed subtitle only when it starts with "Context:", in any case; otherwise it
     * returns null.
     */
    default String headerContextTag() {
        String subtitle = subtitle();
        if (subtitle == null) {
            return null;
        }
        String value = subtitle.trim();
        return value.regionMatches(true, 0, "Context:", 0, "Context:".length()) ? value : null;
    }

    /**
     * Works like headerContextTag, but for a subtitle starting with "Namespace:".
     */
    default String headerScopeTag() {
        String subtitle = subtitle();
        if (subtitle == null) {
            return null;
        }
        String value = subtitle.trim();
        return value.regionMatches(true, 0, "Namespace:", 0, "Namespace:".length()) ? value : null;
    }

    default boolean showLiveTag() {
        return true;
    }

    /**
     * Takes the text after the last em dash, so "Workloads — Pods" gives "Pods". A title that ends
     * in the dash is returned whole and trimmed, and a blank title gives "resources".
     */
    default String logResourceName() {
        String value = title();
        if (value == null || value.isBlank()) {
            return "resources";
        }
        int dash = value.lastIndexOf('—');
        if (dash >= 0 && dash + 1 < value.length()) {
            return value.substring(dash + 1).trim();
        }
        return value.trim();
    }

    /**
     * Joins both tags with " | " when both are present. Otherwise it uses whichever tag exists,
     * then the trimmed subtitle, then an empty string.
     */
    default String logScopeDescription() {
        String context = headerContextTag();
        String scope = headerScopeTag();
        if (context != null && !context.isBlank() && scope != null && !scope.isBlank()) {
            return context.trim() + " | " + scope.trim();
        }
        if (context != null && !context.isBlank()) {
            return context.trim();
        }
        if (scope != null && !scope.isBlank()) {
            return scope.trim();
        }
        String subtitle = subtitle();
        if (subtitle == null || subtitle.isBlank()) {
            return "";
        }
        return subtitle.trim();
    }

    CompletableFuture<List<T>> fetch();

    default boolean supportsServerSidePaging() {
        return false;
    }

    /**
     * Ignores the filter, index and size arguments, and returns every fetched row as one page
     * whose total is the row count.
     */
    default CompletableFuture<PagedResult<T>> fetchPage(String filterText, int pageIndex, int pageSize) {
        return fetch().thenApply(rows -> new PagedResult<>(rows, rows.size()));
    }

    RowTextFilter<T> filter();

    List<ColumnSpec<T, ?>> columns(ResourceUiContext ui);

    List<ActionSpec> headerActions(ResourceUiContext ui);

    Optional<DetailsPane<T>> detailsPane();

    default List<WorkloadActionSpec<T>> rowContextMenuActions(T row, ResourceUiContext ui) {
        return List.of();
    }

}
