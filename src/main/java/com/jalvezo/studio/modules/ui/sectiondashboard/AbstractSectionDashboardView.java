/*
 * Lays out a section dashboard in a scrolling column: a section eyebrow, a title row with a status
 * badge, a subtitle, and a body that subclasses draw in renderBody. Data comes from a
 * GroupDashboardService built for the group. refresh starts its asynchronous load, and a load that
 * is still wanted is shown on the FX thread by render, which sets the subtitle and badge before
 * calling renderBody. Loads run one at a time under refreshLock, and a token plus a queued flag
 * decide whether a finished result is still wanted. content, subtitleLabel and statusBadge are
 * protected so subclasses can reach them.
 */
package com.jalvezo.studio.modules.ui.sectiondashboard;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.modules.ui.groupdashboard.model.GroupDashboardSnapshot;
import com.jalvezo.studio.modules.ui.groupdashboard.service.GroupDashboardService;
import com.jalvezo.studio.view.layout.ShellNavigation;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;

abstract class AbstractSectionDashboardView extends StackPane {

    /**
     * Built once in the constructor; every refresh reuses the same service.
     */
    private final GroupDashboardService service;
    private final Consumer<String> onNavigate;
    protected final ShellNavigation.NavGroup group;
    protected final VBox content = DashboardSupport.scrollContent();
    protected final Label subtitleLabel = new Label();
    protected final Label statusBadge = DashboardSupport.badge("Loading", "neutral");

    /**
     * Guards the three fields below, which are touched both on the caller's thread and in the
     * load's completion callbacks.
     */
    private final Object refreshLock = new Object();
    private boolean refreshInFlight;
    private boolean refreshQueued;
    /**
     * Raised on every refresh call, including calls that only get queued. A load sees it has been
     * superseded when the token it captured no longer matches.
     */
    private long refreshToken;

    protected AbstractSectionDashboardView(
            KubectlFacade kubectl,
            ContainerRuntimeService containerService,
            ShellNavigation.NavSection section,
            ShellNavigation.NavGroup group,
            Supplier<String> contextSupplier,
            Supplier<String> namespaceSupplier,
            Consumer<String> onNavigate,
            String title) {
        this.group = group;
        this.onNavigate = onNavigate;
        this.service = new GroupDashboardService(kubectl, containerService, group, contextSupplier, namespaceSupplier);

        subtitleLabel.getStyleClass().add("group-dashboard-subtitle");
        subtitleLabel.setWrapText(true);
        content.getChildren().addAll(
                DashboardSupport.eyebrow(section.title()),
                header(title));
        getChildren().add(DashboardSupport.scrollable(content));
    }

    private VBox header(String title) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("dashboard-title");

        HBox row = new HBox(12, titleLabel, statusBadge);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        row.getStyleClass().add("group-dashboard-title-row");
        return new VBox(8, row, subtitleLabel);
    }

    /**
     * Loads fresh data. Only one load runs at a time; a refresh requested meanwhile is queued,
     * and results of a superseded load are not rendered.
     */
    public final void refresh() {
        // Local copy of the token this load started with; the field keeps counting past it.
        long refreshToken;
        synchronized (refreshLock) {
            this.refreshToken += 1;
            // A load is already running, so only a follow-up is marked; finishRefresh starts it
            // once that load ends.
            if (refreshInFlight) {
                refreshQueued = true;
                return;
            }
            refreshInFlight = true;
            refreshToken = this.refreshToken;
        }

        service.load()
                .thenAccept(snapshot -> {
                    boolean current;
                    synchronized (refreshLock) {
                        // Example: load A starts with token 1, and refresh is called twice while
                        // it runs, making the token 3 and setting queued. A then finishes with 1
                        // != 3, so it is dropped, and finishRefresh starts a new load with token
                        // 4.
                        current = refreshToken == this.refreshToken && !refreshQueued;
                    }
                    if (current) {
                        Platform.runLater(() -> render(snapshot));
                    }
                    // Runs after rendering is handed to runLater, so the queued load may start
                    // before that render actually runs.
                    finishRefresh();
                })
                .exceptionally(throwable -> {
                    boolean current;
                    synchronized (refreshLock) {
                        current = refreshToken == this.refreshToken && !refreshQueued;
                    }
                    if (current) {
                        Platform.runLater(this::renderLoadError);
                    }
                    finishRefresh();
                    return null;
                });
    }

    /**
     * Clears in-flight and takes the queued flag under the lock, then starts the follow-up outside
     * it. That new refresh raises the token again and runs a fresh load.
     */
    private void finishRefresh() {
        boolean refreshQueued;
        synchronized (refreshLock) {
            refreshInFlight = false;
            refreshQueued = this.refreshQueued;
            this.refreshQueued = false;
        }
        if (refreshQueued) {
            refresh();
        }
    }

    protected Consumer<String> onNavigate() {
        return onNavigate;
    }

    /**
     * Returns the icon of the first resource item in the group whose route equals route, skipping
     * any whose icon is not a Feather. Falls back to fallback when none matches.
     */
    protected Feather iconForRoute(String route, Feather fallback) {
        return group.resourceItems().stream()
                .filter(nav -> nav.route().equals(route))
                .map(ShellNavigation.NavItem::icon)
                .filter(Feather.class::isInstance)
                .map(Feather.class::cast)
                .findFirst()
                .orElse(fallback);
    }

    private void render(GroupDashboardSnapshot snapshot) {
        subtitleLabel.setText(snapshot.subtitle());
        statusBadge.setText(snapshot.statusLabel());
        // All five tone classes are removed first, so only the newly chosen tone class of these
        // stays on the badge.
        statusBadge.getStyleClass().removeAll("tone-good", "tone-warn", "tone-info", "tone-accent", "tone-neutral");
        statusBadge.getStyleClass().add(DashboardSupport.toneClass(snapshot.statusTone()));
        renderBody(snapshot);
    }

    protected abstract void renderBody(GroupDashboardSnapshot snapshot);

    /**
     * Only the header changes; the body keeps whatever the last successful render left. Subclasses
     * may override this.
     */
    protected void renderLoadError() {
        subtitleLabel.setText("Live dashboard data is temporarily unavailable. Open a child view to continue operations.");
        statusBadge.setText("Load issue");
        statusBadge.getStyleClass().removeAll("tone-good", "tone-warn", "tone-info", "tone-accent", "tone-neutral");
        statusBadge.getStyleClass().add("tone-warn");
    }
}
