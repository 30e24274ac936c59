package com.jalvezo.studio.view.modules.common;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Core contract for resource modules.
 * Each module provides everything needed to display and interact with a resource type.
 *
 * @param <T> the type of resources this module handles
 */
public interface ResourceModule<T> {

    /**
     * @return the module title (e.g., "Namespaces", "Pods")
     */
    String title();

    /**
     * @return the subtitle describing the current context/scope
     */
    String subtitle();

    /**
     * @return route path for this module, or {@code null} when it has none
     */
    default String route() {
        return null;
    }

    /**
     * Returns an optional context tag to show in the module header (e.g. realm/context).
     * Return null or blank for no tag.
     */
    default String headerContextTag() {
        String subtitle = subtitle();
        if (subtitle == null) {
            return null;
        }

        String normalized = subtitle.trim();
        if (normalized.regionMatches(true, 0, "Context:", 0, "Context:".length())) {
            return normalized;
        }
        return null;
    }

    /**
     * Returns an optional scope tag to show in the module header (e.g. namespace).
     * Return null or blank for no tag.
     */
    default String headerScopeTag() {
        String subtitle = subtitle();
        if (subtitle == null) {
            return null;
        }

        String normalized = subtitle.trim();
        if (normalized.regionMatches(true, 0, "Namespace:", 0, "Namespace:".length())) {
            return normalized;
        }
        return null;
    }

    /**
     * Controls whether the shared "Live" tag is visible for this module.
     */
    default boolean showLiveTag() {
        return true;
    }

    /**
     * Short logical resource name used by module logs.
     */
    default String logResourceName() {
        String title = title();
        if (title == null || title.isBlank()) {
            return "resources";
        }

        int dash = title.lastIndexOf('—');
        if (dash >= 0 && dash + 1 < title.length()) {
            return title.substring(dash + 1).trim();
        }
        return title.trim();
    }

    /**
     * Short scope description used by module logs.
     */
    default String logScopeDescription() {
        String tag = headerContextTag();
        String scope = headerScopeTag();
        if (tag != null && !tag.isBlank() && scope != null && !scope.isBlank()) {
            return tag.trim() + " | " + scope.trim();
        }
        if (tag != null && !tag.isBlank()) {
            return tag.trim();
        }
        if (scope != null && !scope.isBlank()) {
            return scope.trim();
        }
        String subtitle = subtitle();
        return subtitle == null || subtitle.isBlank() ? "" : subtitle.trim();
    }

    /**
     * Fetches the list of resources asynchronously.
     *
     * @return a future that completes with the list of resources
     */
    CompletableFuture<List<T>> fetch();

    /**
     * Indicates whether this module supports server-side paging.
     *
     * @return {@code true} when pagination should be performed server side
     */
    default boolean supportsServerSidePaging() {
        return false;
    }

    /**
     * Fetches a single page from the backend.
     *
     * @param filterText optional free-text filter
     * @param pageIndex zero-based page index
     * @param pageSize page size
     * @return future completing with one page
     */
    default CompletableFuture<PagedResult<T>> fetchPage(String filterText, int pageIndex, int pageSize) {
        return fetch().thenApply(list -> new PagedResult<>(list, list.size()));
    }

    /**
     * @return the row filter for text-based filtering
     */
    RowTextFilter<T> filter();

    /**
     * Returns the column specifications for the ListView.
     *
     * @param ui the UI context for actions
     * @return list of column specs
     */
    List<ColumnSpec<T, ?>> columns(ResourceUiContext ui);

    /**
     * Returns the header action buttons.
     *
     * @param ui the UI context for actions
     * @return list of action specs
     */
    List<ActionSpec> headerActions(ResourceUiContext ui);

    /**
     * @return the optional details pane to show when a resource is selected
     */
    Optional<DetailsPane<T>> detailsPane();
}
