/*
 * Holds the rows for one list panel and exposes the visible slice through the page list, along
 * with bindable properties for filter text, page size, page label and loading. Without a
 * PagedFetcher, refresh loads everything through the fetcher into all, applyFilter narrows it into
 * filtered, and updatePage copies one slice into page. With a PagedFetcher, each refresh requests
 * only the current page and its total. Filter edits, page size changes and page navigation all
 * lead back into these paths. Overlapping refresh calls are merged under refreshLock, so at most
 * one load runs and only a result that no later call has superseded is applied.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * View-model for a list panel with built-in filtering and pagination.
 * Uses JavaFX properties for data binding.
 *
 * <p>Pages are either cut from the locally filtered list or, when a
 * {@link PagedFetcher} is given, requested from the server one at a time.</p>
 *
 * @param <T> the type of object in the list
 */
public class ResourceListViewModel<T> {

    /**
     * all holds the last full fetch, filtered holds the rows that match the filter, and page holds
     * the slice on screen; in server-side mode only page is filled.
     */
    private final ObservableList<T> all = FXCollections.observableArrayList();
    private final ObservableList<T> filtered = FXCollections.observableArrayList();
    private final ObservableList<T> page = FXCollections.observableArrayList();

    private final StringProperty filterText = new SimpleStringProperty("");
    private final IntegerProperty pageSize = new SimpleIntegerProperty(10);
    private final IntegerProperty pageIndex = new SimpleIntegerProperty(0);
    private final StringProperty pageInfo = new SimpleStringProperty("Page 1");
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    private final RowTextFilter<T> filter;
    private final Supplier<CompletableFuture<List<T>>> fetcher;
    private final PagedFetcher<T> pagedFetcher;
    private final String resourceName;
    private final String route;
    private final Supplier<String> scopeSupplier;

    /**
     * Guards refreshInFlight, refreshQueued and refreshToken, which are read and written both by
     * callers of refresh and by future callbacks on whatever thread completes them.
     */
    private final Object refreshLock = new Object();
    private boolean refreshInFlight;
    private boolean refreshQueued;
    /**
     * Incremented by every refresh call, so a callback whose captured token no longer matches can
     * tell that a newer request was made.
     */
    private long refreshToken;

    public ResourceListViewModel(RowTextFilter<T> filter,
                                 Supplier<CompletableFuture<List<T>>> fetcher,
                                 PagedFetcher<T> pagedFetcher,
                                 String resourceName,
                                 String route,
                                 Supplier<String> scopeSupplier) {
        this.filter = filter;
        this.fetcher = fetcher;
        this.pagedFetcher = pagedFetcher;
        // Blank names, a null route and a null scope supplier fall back to defaults, so
        // describeLoadTarget never sees null; filter and fetcher are stored as given.
        this.resourceName = resourceName == null || resourceName.isBlank() ? "resources" : resourceName;
        this.route = route == null ? "" : route.trim();
        this.scopeSupplier = scopeSupplier == null ? () -> "" : scopeSupplier;

        // Any filter edit jumps back to the first page before reloading or refiltering, because
        // the old index may not exist in the new result.
        filterText.addListener((o, ov, nv) -> {
            pageIndex.set(0);
            if (supportsServerSidePaging()) {
                refresh();
            } else {
                applyFilter();
            }
        });

        pageSize.addListener((o, ov, nv) -> {
            pageIndex.set(0);
            if (supportsServerSidePaging()) {
                refresh();
            } else {
                updatePage();
            }
        });
    }

    /**
     * Refreshes the data from the source.
     * Executes asynchronously and updates the UI on the FX thread.
     */
    public void refresh() {
        final long token;
        synchronized (refreshLock) {
            refreshToken++;
            // While a load is running, a call only marks a follow-up, which finishRefresh starts
            // later; a burst of calls therefore ends in a single extra load that uses the latest
            // filter and page.
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            token = refreshToken;
        }

        setLoading(true);
        runRefresh(token);
    }

    private void runRefresh(long token) {
        final long startedAt = System.nanoTime();
        LoggerUtil.info("[Resource] Loading " + describeLoadTarget());

        // Server-side mode sends the current filter, page index and page size. The thread that
        // runs the callback is not known, so list and label updates are posted to the FX thread.
        if (supportsServerSidePaging()) {
            pagedFetcher.fetch(filterText.get(), pageIndex.get(), pageSize.get())
                    .thenAccept(result -> {
                        boolean current;
                        synchronized (refreshLock) {
                            // A result is applied only if no refresh was requested after this one
                            // started; otherwise it is dropped and the queued refresh brings newer
                            // data.
                            current = token == refreshToken && !refreshQueued;
                        }

                        long elapsedMs = elapsedMillis(startedAt);
                        if (current) {
                            Platform.runLater(() -> {
                                page.setAll(result.items());
                                updateServerSidePageInfo(result.total());
                                LoggerUtil.info("[Resource] Loaded " + describeLoadTarget()
                                        + " in " + elapsedMs + " ms → "
                                        + result.items().size() + " item"
                                        + (result.items().size() == 1 ? "" : "s")
                                        + " on page");
                            });
                        } else {
                            LoggerUtil.info("[Resource] Skipped stale " + describeLoadTarget()
                                    + " refresh result after " + elapsedMs + " ms");
                        }

                        // Runs on the callback thread whether or not the result was applied, and
                        // either releases the in-flight flag or starts the queued load.
                        finishRefresh();
                    })
                    .exceptionally(e -> {
                        LoggerUtil.warn("[Resource] Failed to load " + describeLoadTarget()
                                + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                        // A failure is only logged and the page keeps its previous contents;
                        // finishRefresh still runs, so loading is cleared or the queued load goes
                        // ahead.
                        finishRefresh();
                        return null;
                    });
            return;
        }

        fetcher.get()
                .thenAccept(list -> {
                    boolean current;
                    synchronized (refreshLock) {
                        current = token == refreshToken && !refreshQueued;
                    }

                    long elapsedMs = elapsedMillis(startedAt);
                    if (current) {
                        Platform.runLater(() -> {
                            // Replacing all and refiltering on the FX thread keeps the current
                            // filter and page index applied to the new data.
                            all.setAll(list);
                            applyFilter();
                            LoggerUtil.info("[Resource] Loaded " + describeLoadTarget()
                                    + " in " + elapsedMs + " ms → "
                                    + list.size() + " item"
                                    + (list.size() == 1 ? "" : "s"));
                        });
                    } else {
                        LoggerUtil.info("[Resource] Skipped stale " + describeLoadTarget()
                                + " refresh result after " + elapsedMs + " ms");
                    }

                    finishRefresh();
                })
                .exceptionally(e -> {
                    LoggerUtil.warn("[Resource] Failed to load " + describeLoadTarget()
                            + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                    finishRefresh();
                    return null;
                });
    }

    private String describeLoadTarget() {
        StringBuilder description = new StringBuilder(resourceName);
        if (!route.isBlank()) {
            description.append(" [route=").append(route).append(']');
        }

        String scopeDescription = safeScope();
        if (!scopeDescription.isBlank()) {
            description.append(" | ").append(scopeDescription);
        }
        return description.toString();
    }

    /**
     * Swallows any exception from the supplier, because its value only feeds log text and must not
     * break a load.
     */
    private String safeScope() {
        try {
            String scope = scopeSupplier.get();
            return scope == null ? "" : scope.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private long elapsedMillis(long startedAtNs) {
        // The nanosecond difference is truncated to whole milliseconds, so 2_750_000 ns gives 2,
        // and the result is clamped so it is never negative.
        return Math.max(0, (System.nanoTime() - startedAtNs) / 1_000_000L);
    }

    private void finishRefresh() {
        boolean queued;
        synchronized (refreshLock) {
            refreshInFlight = false;
            queued = refreshQueued;
            refreshQueued = false;
        }

        // When a refresh was queued, loading stays true and a new load starts at once with a fresh
        // token; otherwise loading is switched off.
        if (queued) {
            refresh();
        } else {
            setLoading(false);
        }
    }

    /**
     * Called from refresh, possibly on the FX thread, and from future callbacks on other threads,
     * so writes made off the FX thread are posted with runLater.
     */
    private void setLoading(boolean value) {
        if (Platform.isFxApplicationThread()) {
            loading.set(value);
        } else {
            Platform.runLater(() -> loading.set(value));
        }
    }

    private void applyFilter() {
        // The query is lowercased with Locale.ROOT before it reaches the row filter, and a blank
        // query keeps every row.
        String query = filterText.get() == null ? "" : filterText.get().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            filtered.setAll(all);
        } else {
            filtered.setAll(all.stream()
                    .filter(o -> filter.matches(o, query))
                    .toList());
        }
        updatePage();
    }

    /**
     * Cuts out the slice for pageIndex: index 2, size 10 and 25 rows give rows 20 to 24. If the
     * start lies past the end, as with 15 rows, the index resets to 0 and rows 0 to 9 are shown.
     */
    private void updatePage() {
        int from = pageIndex.get() * pageSize.get();
        int to = Math.min(from + pageSize.get(), filtered.size());

        if (from >= filtered.size()) {
            pageIndex.set(0);
            from = 0;
            to = Math.min(pageSize.get(), filtered.size());
        }

        // Use subList for efficient page extraction - no stream allocation
        page.setAll(filtered.subList(from, to));
        updatePageInfo();
    }

    private void updatePageInfo() {
        int total = filtered.size();
        // An empty result still reports one page. 25 rows at size 10 give ceil(2.5) = 3 pages, and
        // the current page number is capped at that count.
        int pages = total == 0 ? 1 : (int) Math.ceil((double) total / pageSize.get());
        int current = Math.min(pageIndex.get() + 1, pages);
        pageInfo.set(String.format("Page %d of %d (%d items)", current, pages, total));
    }

    public void nextPage() {
        if (supportsServerSidePaging()) {
            // In server-side mode there is no upper bound check here; updateServerSidePageInfo
            // pulls an index that is past the last page back and reloads.
            pageIndex.set(pageIndex.get() + 1);
            refresh();
            return;
        }

        // Advances only if the next page would start inside the filtered rows; index 1 with size
        // 10 needs more than 20 rows.
        if ((pageIndex.get() + 1) * pageSize.get() < filtered.size()) {
            pageIndex.set(pageIndex.get() + 1);
            updatePage();
        }
    }

    public void prevPage() {
        if (supportsServerSidePaging()) {
            if (pageIndex.get() > 0) {
                pageIndex.set(pageIndex.get() - 1);
                refresh();
            }
            return;
        }

        if (pageIndex.get() > 0) {
            pageIndex.set(pageIndex.get() - 1);
            updatePage();
        }
    }

    public ObservableList<T> page() {
        return page;
    }

    public StringProperty filterTextProperty() {
        return filterText;
    }

    public IntegerProperty pageSizeProperty() {
        return pageSize;
    }

    public StringProperty pageInfoProperty() {
        return pageInfo;
    }

    public ReadOnlyBooleanProperty loadingProperty() {
        return loading;
    }

    private boolean supportsServerSidePaging() {
        return pagedFetcher != null;
    }

    private void updateServerSidePageInfo(int total) {
        int pages = total == 0 ? 1 : (int) Math.ceil((double) total / pageSize.get());
        // With 25 items at size 10 there are 3 pages, so a pageIndex of 3 or more is set to 2 and
        // another refresh fetches that page instead of leaving an empty one.
        if (pageIndex.get() >= pages) {
            pageIndex.set(Math.max(0, pages - 1));
            refresh();
            return;
        }

        int current = Math.min(pageIndex.get() + 1, pages);
        pageInfo.set(String.format("Page %d of %d (%d items)", current, pages, total));
    }

    /**
     * Supplied by callers that page on the server. Its future must resolve to the items of one
     * page together with the total item count that the page label uses.
     */
    @FunctionalInterface
    public interface PagedFetcher<T> {
        CompletableFuture<PagedResult<T>> fetch(String filterText, int pageIndex, int pageSize);
    }
}
