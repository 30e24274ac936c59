/*
 * Keeps the rows of one resource table and turns them into a filtered, paged list that the view
 * binds to. If a paged fetcher is given, every change to the filter text, the page size or the
 * page asks that fetcher for a single page and shows it with the total it reports. Otherwise the
 * list supplier loads every row into all, and text filtering, status filtering and slicing happen
 * locally, from all into filtered into page. refresh allows one load at a time, merges calls made
 * during a load into a single rerun, and drops results from loads that a newer call has replaced.
 * Rows are written to the lists on the FX thread.
 */
package com.jalvezo.studio.view.modules.common;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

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

public class ResourceListViewModel<T> {

    @FunctionalInterface
    public interface PagedFetcher<T> {
        /**
         * Receives the current filter text, the zero-based page index and the page size, and
         * completes with that page's items and the total count across all pages.
         */
        CompletableFuture<PagedResult<T>> fetch(String filterText, int pageIndex, int pageSize);
    }

    /**
     * Filled only by the non-paged load path, so it stays empty when a paged fetcher is used.
     */
    private final ObservableList<T> all = FXCollections.observableArrayList();
    /**
     * Rows of all that pass both the text filter and the status filter, in the same order; slices
     * of it feed page.
     */
    private final ObservableList<T> filtered = FXCollections.observableArrayList();
    /**
     * The list the table shows; its contents are replaced in place, either with a slice of
     * filtered or with the items of a fetched page.
     */
    private final ObservableList<T> page = FXCollections.observableArrayList();

    private final StringProperty filterText = new SimpleStringProperty("");
    /**
     * "ALL" turns status filtering off; any other value is upper-cased and checked through
     * matchesStatus.
     */
    private final StringProperty statusFilter = new SimpleStringProperty("ALL");
    private final IntegerProperty pageSize = new SimpleIntegerProperty(10);
    /**
     * Zero-based; pageInfo shows it plus one.
     */
    private final IntegerProperty pageIndex = new SimpleIntegerProperty(0);
    private final StringProperty pageInfo = new SimpleStringProperty("Page 1");
    /**
     * Starts true, so the view shows loading before the first refresh has finished.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(true);
    private final RowTextFilter<T> filter;
    private final java.util.function.Supplier<CompletableFuture<List<T>>> fetcher;
    private final PagedFetcher<T> pagedFetcher;
    private final String resourceName;
    private final String route;
    private final java.util.function.Supplier<String> scopeSupplier;
    /**
     * Guards the three fields below. refreshToken goes up on every refresh call, so a finished
     * fetch whose token no longer matches belongs to a call that has since been replaced.
     */
    private final Object refreshLock = new Object();
    private boolean refreshInFlight;
    private boolean refreshQueued;
    private long refreshToken;

    public ResourceListViewModel(RowTextFilter<T> filter,
                                 java.util.function.Supplier<CompletableFuture<List<T>>> fetcher,
                                 PagedFetcher<T> pagedFetcher,
                                 String resourceName,
                                 String route,
                                 java.util.function.Supplier<String> scopeSupplier) {
        this.filter = filter;
        this.fetcher = fetcher;
        this.pagedFetcher = pagedFetcher;
        // These defaults exist only for the log text built in describeLoadTarget.
        this.resourceName = (resourceName == null || resourceName.isBlank()) ? "resources" : resourceName;
        this.route = route == null ? "" : route.trim();
        this.scopeSupplier = scopeSupplier == null ? () -> "" : scopeSupplier;

        // A new filter text always returns to the first page; in paged mode the fetcher does the
        // filtering, so the page is fetched again instead of being filtered locally.
        filterText.addListener((obs, o, n) -> {
            pageIndex.set(0);
            if (supportsServerSidePaging()) {
                refresh();
            } else {
                applyFilter();
            }
        });
        statusFilter.addListener((obs, o, n) -> {
            pageIndex.set(0);
            if (supportsServerSidePaging()) {
                refresh();
            } else {
                applyFilter();
            }
        });
        // A new page size changes which rows fall on each page, so the index is reset to the first
        // page before the page is rebuilt or fetched again.
        pageSize.addListener((obs, o, n) -> {
            pageIndex.set(0);
            if (supportsServerSidePaging()) {
                refresh();
            } else {
                updatePage();
            }
        });
    }

    /**
     * Each call raises the token, even while a load is running, but then only marks a rerun as
     * queued. Example: call A starts with token 1, and calls B and C bring the token to 3 and set
     * queued. When A completes, 1 is not 3, so its result is skipped, and finishRefresh starts a
     * single new load with token 4.
     */
    public void refresh() {
        long token;
        synchronized (refreshLock) {
            refreshToken++;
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

    /**
     * The filter text, page index and page size are read when the fetch starts, so callers must
     * set pageIndex before they call refresh.
     */
    private void runRefresh(long token) {
        long startedAt = System.nanoTime();
        LoggerUtil.info("[Resource] Loading " + describeLoadTarget());
        if (supportsServerSidePaging()) {
            pagedFetcher.fetch(filterText.get(), pageIndex.get(), pageSize.get())
                    .thenAccept(result -> {
                        boolean apply;
                        synchronized (refreshLock) {
                            // The result is applied only if no newer call has raised the token and
                            // no rerun is waiting. In both cases finishRefresh runs, so the
                            // in-flight flag is always released.
                            apply = token == refreshToken && !refreshQueued;
                        }
                        long elapsedMs = elapsedMillis(startedAt);
                        if (apply) {
                            // The future can complete on any thread, so the observable lists are
                            // changed only inside runLater.
                            Platform.runLater(() -> {
                                page.setAll(result.items());
                                updateServerSidePageInfo(result.total());
                                LoggerUtil.info("[Resource] Loaded " + describeLoadTarget()
                                        + " in " + elapsedMs + " ms → " + result.items().size() + " item"
                                        + (result.items().size() == 1 ? "" : "s") + " on page");
                            });
                        } else {
                            LoggerUtil.info("[Resource] Skipped stale " + describeLoadTarget() + " refresh result after " + elapsedMs + " ms");
                        }
                        finishRefresh();
                    })
                    .exceptionally(error -> {
                        LoggerUtil.warn("[Resource] Failed to load " + describeLoadTarget() + ": "
                                + (error.getMessage() == null ? error.toString() : error.getMessage()));
                        finishRefresh();
                        return null;
                    });
            return;
        }
        // Without a paged fetcher, the whole list replaces all. applyFilter then rebuilds filtered
        // and the page slice using the current filters and page index.
        fetcher.get().thenAccept(rows -> {
            boolean apply;
            synchronized (refreshLock) {
                apply = token == refreshToken && !refreshQueued;
            }
            long elapsedMs = elapsedMillis(startedAt);
            if (apply) {
                Platform.runLater(() -> {
                    all.setAll(rows);
                    applyFilter();
                    LoggerUtil.info("[Resource] Loaded " + describeLoadTarget()
                            + " in " + elapsedMs + " ms → " + rows.size() + " item" + (rows.size() == 1 ? "" : "s"));
                });
            } else {
                LoggerUtil.info("[Resource] Skipped stale " + describeLoadTarget() + " refresh result after " + elapsedMs + " ms");
            }
            finishRefresh();
        }).exceptionally(error -> {
            LoggerUtil.warn("[Resource] Failed to load " + describeLoadTarget() + ": "
                    + (error.getMessage() == null ? error.toString() : error.getMessage()));
            finishRefresh();
            return null;
        });
    }

    /**
     * Example: resource name "pods", route "/pods" and scope "Namespace: x" give "pods
     * [route=/pods] | Namespace: x". An empty route or scope leaves out its part.
     */
    private String describeLoadTarget() {
        StringBuilder sb = new StringBuilder(resourceName);
        if (!route.isBlank()) {
            sb.append(" [route=").append(route).append(']');
        }
        String scope = safeScope();
        if (!scope.isBlank()) {
            sb.append(" | ").append(scope);
        }
        return sb.toString();
    }

    /**
     * A supplier that throws or returns null gives an empty scope, so building a log message never
     * fails.
     */
    private String safeScope() {
        try {
            String value = scopeSupplier.get();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private long elapsedMillis(long startedAt) {
        // Clamped at zero, so the logged duration is never negative.
        return Math.max(0, (System.nanoTime() - startedAt) / 1_000_000L);
    }

    /**
     * The flag and the queued mark are cleared together under the lock. When a rerun was queued,
     * loading stays true across the chained load instead of flickering off.
     */
    private void finishRefresh() {
        boolean rerun;
        synchronized (refreshLock) {
            refreshInFlight = false;
            rerun = refreshQueued;
            refreshQueued = false;
        }
        if (rerun) {
            refresh();
        } else {
            setLoading(false);
        }
    }

    /**
     * Fetch callbacks reach this method off the FX thread, so the property is then set through
     * runLater.
     */
    private void setLoading(boolean value) {
        if (Platform.isFxApplicationThread()) {
            loading.set(value);
        } else {
            Platform.runLater(() -> loading.set(value));
        }
    }

    /**
     * The term is lower-cased before it is passed to filter.matches, and the status is upper-cased
     * for matchesStatus. With no term and status "ALL", filtered is a plain copy of all. It always
     * ends by rebuilding the page.
     */
    private void applyFilter() {
        String term = filterText.get() == null ? "" : filterText.get().toLowerCase(Locale.ROOT);
        String status = statusFilter.get() == null ? "ALL" : statusFilter.get().toUpperCase(Locale.ROOT);
        boolean filterStatus = !status.equals("ALL");

        if (term.isBlank() && !filterStatus) {
            filtered.setAll(all);
        } else {
            filtered.setAll(all.stream()
                    .filter(r -> {
                        boolean termMatch = term.isBlank() || filter.matches(r, term);
                        if (!termMatch) return false;
                        if (!filterStatus) return true;
                        return matchesStatus(r, status);
                    })
                    .toList());
        }
        updatePage();
    }

    /**
     * targetStatus must already be upper case; both callers make it so. A row with no readable
     * status never matches.
     */
    private boolean matchesStatus(T row, String targetStatus) {
        if (row == null) return false;

        // Extract status from row multiple POJO listing formats
        String rowStatus = extractStatus(row);
        if (rowStatus == null || rowStatus.isBlank()) return false;

        String s = rowStatus.toUpperCase(Locale.ROOT);
        return switch (targetStatus) {
            // Groups many raw states into three buckets by substring. For example,
            // "CrashLoopBackOff" counts as FAILED, "ContainerCreating" as PENDING, and "Up 3
            // hours" as RUNNING through the "UP" prefix. Any other target falls back to a plain
            // substring test.
            case "RUNNING" -> s.contains("RUNNING") || s.contains("READY") || s.contains("ACTIVE") || s.contains("BOUND") || s.contains("AVAILABLE") || s.contains("COMPLETED") || s.startsWith("UP") || s.contains(" UP");
            case "PENDING" -> s.contains("PENDING") || s.contains("STARTING") || s.contains("CONTAINERCREATING") || s.contains("PROGRESSING") || s.contains("WAITING") || s.contains("PAUSED") || s.contains("RESTARTING");
            case "FAILED" -> s.contains("FAIL") || s.contains("ERROR") || s.contains("CRASH") || s.contains("BACKOFF") || s.contains("UNKNOWN") || s.contains("TERMINATED") || s.contains("EVICTED") || s.contains("EXITED");
            default -> s.contains(targetStatus);
        };
    }

    /**
     * Uses reflection to try public no-argument methods in a fixed order: status, statusProperty,
     * stateProperty, state, readyProperty, ready, phase. The first non-blank value wins. A ready
     * value counts only if it parses as a ratio. A missing method or a failed call is swallowed,
     * and the next method is tried.
     */
    private String extractStatus(T row) {
        try {
            Method m = row.getClass().getMethod("status");
            Object res = m.invoke(row);
            if (res != null && !res.toString().isBlank()) return res.toString();
        } catch (Exception ignored) {}

        try {
            Method m = row.getClass().getMethod("statusProperty");
            Object prop = m.invoke(row);
            if (prop instanceof javafx.beans.value.ObservableValue<?> ov) {
                if (ov.getValue() != null && !ov.getValue().toString().isBlank()) return ov.getValue().toString();
            }
        } catch (Exception ignored) {}

        try {
            Method m = row.getClass().getMethod("stateProperty");
            Object prop = m.invoke(row);
            if (prop instanceof javafx.beans.value.ObservableValue<?> ov) {
                if (ov.getValue() != null && !ov.getValue().toString().isBlank()) return ov.getValue().toString();
            }
        } catch (Exception ignored) {}

        try {
            Method m = row.getClass().getMethod("state");
            Object res = m.invoke(row);
            if (res != null && !res.toString().isBlank()) return res.toString();
        } catch (Exception ignored) {}

        try {
            Method m = row.getClass().getMethod("readyProperty");
            Object prop = m.invoke(row);
            if (prop instanceof javafx.beans.value.ObservableValue<?> ov) {
                if (ov.getValue() != null) {
                    String ratioStatus = parseReadyRatio(ov.getValue().toString().trim());
                    if (ratioStatus != null) return ratioStatus;
                }
            }
        } catch (Exception ignored) {}

        try {
            Method m = row.getClass().getMethod("ready");
            Object res = m.invoke(row);
            if (res != null) {
                String ratioStatus = parseReadyRatio(res.toString().trim());
                if (ratioStatus != null) return ratioStatus;
            }
        } catch (Exception ignored) {}

        // phase is the last thing tried, so its result is returned even when blank, as an empty
        // string.
        try {
            Method m = row.getClass().getMethod("phase");
            Object res = m.invoke(row);
            return (res != null && !res.toString().isBlank()) ? res.toString() : "";
        } catch (Exception ignored) {}

        return "";
    }

    /**
     * Turns an "n/d" value with text on both sides of the slash into a status: "3/3" gives
     * RUNNING, "1/3" gives PENDING, "0/3" gives FAILED and "0/0" gives STOPPED. Text with no
     * slash, or parts that are not numbers, returns null so that probing goes on.
     */
    private String parseReadyRatio(String readyStr) {
        if (readyStr == null || readyStr.isBlank()) return null;
        int slash = readyStr.indexOf('/');
        if (slash > 0 && slash < readyStr.length() - 1) {
            try {
                int n = Integer.parseInt(readyStr.substring(0, slash).trim());
                int d = Integer.parseInt(readyStr.substring(slash + 1).trim());
                if (d == 0) return "STOPPED";
                if (n >= d) return "RUNNING";
                if (n == 0) return "FAILED";
                return "PENDING";
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    /**
     * An index past the end returns to the first page. For example, page 3 with size 10 and 25
     * rows starts at 30, which is not below 25, so rows 0 to 9 are shown. With no rows, the page
     * becomes empty at index 0.
     */
    private void updatePage() {
        int from = pageIndex.get() * pageSize.get();
        int to = Math.min(from + pageSize.get(), filtered.size());
        if (from >= filtered.size()) {
            pageIndex.set(0);
            from = 0;
            to = Math.min(pageSize.get(), filtered.size());
        }
        page.setAll(filtered.subList(from, to));
        updatePageInfo();
    }

    private void updatePageInfo() {
        int total = filtered.size();
        // For example, 25 items with page size 10 give 3 pages and "Page 1 of 3 (25 items)". No
        // items still reports one page.
        int totalPages = total == 0 ? 1 : (int) Math.ceil((double) total / pageSize.get());
        int current = Math.min(pageIndex.get() + 1, totalPages);
        pageInfo.set(String.format("Page %d of %d (%d items)", current, totalPages, total));
    }

    /**
     * In paged mode the index goes up with no upper bound check; it is pulled back only when
     * updateServerSidePageInfo sees the total. Locally the index moves only if the next page
     * starts inside filtered: index 1, size 10 and 25 rows give 20, which is below 25, so it moves
     * to 2.
     */
    public void nextPage() {
        if (supportsServerSidePaging()) {
            pageIndex.set(pageIndex.get() + 1);
            refresh();
            return;
        }
        if ((pageIndex.get() + 1) * pageSize.get() < filtered.size()) {
            pageIndex.set(pageIndex.get() + 1);
            updatePage();
        }
    }

    /**
     * Never goes below page 0; at the first page, nothing is fetched or rebuilt.
     */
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

    public ObservableList<T> allItems() {
        return all;
    }

    /**
     * Counts over all, ignoring the text filter, so in paged mode the count is taken from an empty
     * list. A null target or "ALL" returns the full size.
     */
    public int countByStatus(String targetStatus) {
        if (targetStatus == null || "ALL".equalsIgnoreCase(targetStatus)) {
            return all.size();
        }
        String statusUpper = targetStatus.toUpperCase(Locale.ROOT);
        return (int) all.stream().filter(r -> matchesStatus(r, statusUpper)).count();
    }

    public StringProperty filterTextProperty() {
        return filterText;
    }

    public StringProperty statusFilterProperty() {
        return statusFilter;
    }

    public IntegerProperty pageSizeProperty() {
        return pageSize;
    }

    public StringProperty pageInfoProperty() {
        return pageInfo;
    }

    /**
     * Exposed read-only; only setLoading changes it.
     */
    public ReadOnlyBooleanProperty loadingProperty() {
        return loading;
    }

    /**
     * Fixed at construction, so an instance stays in one mode for its whole life.
     */
    private boolean supportsServerSidePaging() {
        return pagedFetcher != null;
    }

    /**
     * Pulls a page index that ran past the end back to the last page. For example, index 5 with 23
     * items and size 10 becomes index 2, shown as "Page 3 of 3 (23 items)". A fetch of that page
     * is then started.
     */
    private void updateServerSidePageInfo(int total) {
        int totalPages = total == 0 ? 1 : (int) Math.ceil((double) total / pageSize.get());
        if (pageIndex.get() >= totalPages) {
            pageIndex.set(Math.max(0, totalPages - 1));
            refresh();
        }
        int current = Math.min(pageIndex.get() + 1, totalPages);
        pageInfo.set(String.format("Page %d of %d (%d items)", current, totalPages, total));
    }
}
