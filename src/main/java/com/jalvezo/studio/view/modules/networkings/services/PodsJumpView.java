/*
 * Opens a separate decorated window that lists only the pods matching a label selector in one
 * context and namespace. A throwaway module borrows filtering, columns and the details pane from a
 * regular pods module built for the same fixed context and namespace. It replaces the fetch with a
 * selector query and drops the header actions. The window is sized responsively and styled with
 * the application stylesheet plus the dark classes copied from open windows. Its list is filled
 * only once the window is shown.
 */
package com.jalvezo.studio.view.modules.networkings.services;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.ResourceListView;
import com.jalvezo.studio.view.modules.common.ResourceModule;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.workloads.pods.PodsResourceModule;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class PodsJumpView {

    /**
     * Static entry point only; the class is never instantiated.
     */
    private PodsJumpView() {
    }

    /**
     * Jump to a scoped pods view using a label selector.
     */
    public static void open(
            KubectlFacade kubectl,
            Consumer<String> log,
            String context,
            String namespace,
            String selector
    ) {
        // These suppliers always return the fixed arguments. The delegate's columns, filter and
        // details pane therefore stay bound to this context and namespace even if the main window
        // switches later.
        PodsResourceModule delegate = new PodsResourceModule(
                kubectl,
                log,
                () -> context,
                () -> namespace
        );

        ResourceModule<PodRow> module = new ResourceModule<>() {
            @Override
            public String title() {
                return "Networking — Related Pods";
            }

            @Override
            public String subtitle() {
                return "Namespace: " + namespace + " | Selector: " + selector;
            }

            @Override
            public CompletableFuture<List<PodRow>> fetch() {
                // Only pods matching the selector are requested; the delegate's own fetch is never
                // called.
                return kubectl.pods.listBySelector(context, namespace, selector);
            }

            @Override
            public RowTextFilter<PodRow> filter() {
                return delegate.filter();
            }

            @Override
            public List<ColumnSpec<PodRow, ?>> columns(ResourceUiContext ui) {
                return delegate.columns(ui);
            }

            @Override
            public List<ActionSpec> headerActions(ResourceUiContext ui) {
                // No header actions are offered in this scoped view.
                return List.of();
            }

            @Override
            public Optional<DetailsPane<PodRow>> detailsPane() {
                return delegate.detailsPane();
            }
        };

        ResourceListView<PodRow> view = new ResourceListView<>(module);

        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle("Pods (" + selector + ")");
        // Hands the new stage and the currently active window to the shared dialog helper before
        // sizing it.
        AppDialogSupport.prepareStage(stage, AppDialogSupport.activeWindow());
        ResponsiveSizing.configureStage(stage, 980, 680, 640, 440);

        Scene scene = new Scene(view);
        applyTheme(scene);
        stage.setScene(scene);
        // Refreshing from onShown defers the fetch until the window exists, so results land in a
        // visible table.
        stage.setOnShown(e -> view.refresh());
        stage.show();
    }

    private static void applyTheme(Scene scene) {
        // A missing stylesheet resource is tolerated; the scene is then shown without it.
        URL css = PodsJumpView.class.getResource("/app.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }

        // Follow the dark theme if any visible window already uses it
        boolean dark = Window.getWindows().stream()
                .filter(Window::isShowing)
                .map(Window::getScene)
                .filter(Objects::nonNull)
                .anyMatch(existing -> existing.getRoot().getStyleClass().contains("dark"));

        // Each class is added only when absent, so the root's style list never gets duplicates.
        // When no showing window is dark, nothing is added.
        if (dark) {
            if (!scene.getRoot().getStyleClass().contains("root")) {
                scene.getRoot().getStyleClass().add("root");
            }
            if (!scene.getRoot().getStyleClass().contains("dark")) {
                scene.getRoot().getStyleClass().add("dark");
            }
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) {
                scene.getRoot().getStyleClass().add("dark-theme");
            }
        }
    }
}
