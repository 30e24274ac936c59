/*
 * Opens a separate window that lists the pods matching a Service's label selector. An anonymous
 * ResourceModule fetches pods by that selector and takes its filter, columns and details pane from
 * a PodsResourceModule bound to the same context and namespace. Its header has only a Refresh
 * action. The module is shown in a ResourceListView on a new Stage, styled like the open windows,
 * and the first fetch runs when the stage is shown.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceListView;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceModule;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Service-specific pods jump view.
 */
public final class PodsJumpView {
    /**
     * Only the static open method is used, so the class is never instantiated.
     */
    private PodsJumpView() {
    }

    /**
     * Opens a standalone view listing pods matching the service selector.
     */
    public static void open(KubectlFacade kubectl, Consumer<String> log, String context, String ns, String selector) {
        // This module is used only for its filter, columns and details pane, and its suppliers
        // always return the context and namespace given at open time.
        PodsResourceModule podsModule = new PodsResourceModule(kubectl, log, () -> context, () -> ns);

        ResourceModule<PodRow> module = new ResourceModule<>() {
            @Override
            public String title() {
                return "Networking — Related Pods";
            }

            @Override
            public String subtitle() {
                return "Namespace: " + ns + " | Selector: " + selector;
            }

            @Override
            public CompletableFuture<List<PodRow>> fetch() {
                // Each refresh runs the selector query again, both the initial load on show and
                // the Refresh button.
                return kubectl.pods.listBySelector(context, ns, selector);
            }

            @Override
            public RowTextFilter<PodRow> filter() {
                return podsModule.filter();
            }

            @Override
            public List<ColumnSpec<PodRow, ?>> columns(ResourceUiContext ctx) {
                return podsModule.columns(ctx);
            }

            @Override
            public List<ActionSpec> headerActions(ResourceUiContext ctx) {
                return List.of(ActionSpec.primary("Refresh", "fas-sync-alt", e -> ctx.refresh().run()));
            }

            @Override
            public Optional<DetailsPane<PodRow>> detailsPane() {
                return podsModule.detailsPane();
            }
        };

        ResourceListView<PodRow> view = new ResourceListView<>(module);
        Stage stage = new Stage();
        stage.setTitle("Pods (" + selector + ")");
        Scene scene = new Scene(view, 980, 680);
        applyTheme(scene);
        stage.setScene(scene);
        // The first fetch waits until the window is visible.
        stage.setOnShown(e -> view.refresh());
        stage.show();
    }

    private static void applyTheme(Scene scene) {
        // Without the stylesheet resource, the scene keeps the default styling.
        var url = PodsJumpView.class.getResource("/app.css");
        if (url != null) {
            scene.getStylesheets().add(url.toExternalForm());
        }
        // Any showing window whose scene root has the "dark" class makes this window dark too, and
        // windows without a scene are skipped.
        boolean parentDark = javafx.stage.Window.getWindows().stream()
                .filter(javafx.stage.Window::isShowing)
                .map(w -> w.getScene())
                .filter(java.util.Objects::nonNull)
                .anyMatch(s -> s.getRoot().getStyleClass().contains("dark"));
        // Checking first keeps the "dark" class from being added twice.
        if (parentDark && !scene.getRoot().getStyleClass().contains("dark")) {
            scene.getRoot().getStyleClass().add("dark");
        }
    }
}
