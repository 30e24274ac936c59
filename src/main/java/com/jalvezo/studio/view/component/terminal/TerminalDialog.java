/*
 * Opens a TerminalPane in its own decorated window owned by the active application window. Each
 * method sets the pane's title, preset and initial command, builds a stage and scene, and adds the
 * app stylesheets. It copies dark-theme style classes onto the scene root and shows the window.
 * The pane is stopped when the window is closed or hidden. The theme is synced once before show so
 * the dark check can read it, and again after show.
 */
package com.jalvezo.studio.view.component.terminal;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;

/**
 * Helper for opening a terminal view in its own window.
 *
 * <p>Usage:
 * <pre>
 *   TerminalDialog.open("Exec: my-pod", "kubectl exec -n default -it my-pod -- /bin/sh");
 * </pre>
 */
public final class TerminalDialog {

    private TerminalDialog() {
    }

    /**
     * Open a new terminal window with the given title and initial command.
     *
     * @param title          window / pane title
     * @param initialCommand command to pre-fill; null leaves blank
     */
    public static void open(String title, String initialCommand) {
        // A null preset makes the three-argument open detect container context from the title and
        // command.
        open(title, initialCommand, null);
    }

    /**
     * Open a new terminal window.
     *
     * @param title          window / pane title
     * @param initialCommand command to pre-fill; null or blank leaves blank
     * @param presetMode     terminal preset; null falls back to container-context detection
     */
    public static void open(String title, String initialCommand, TerminalPane.PresetMode presetMode) {
        TerminalPane terminal = new TerminalPane();
        terminal.setTitle(title, Feather.TERMINAL);
        // An explicit preset wins. Otherwise CONTAINER_EXEC is chosen only when the title and
        // command look like a container context. If neither applies, no preset is set and the pane
        // keeps its own default.
        if (presetMode != null) {
            terminal.setPresetMode(presetMode);
        } else if (TerminalPane.isContainerContext(title, initialCommand)) {
            terminal.setPresetMode(TerminalPane.PresetMode.CONTAINER_EXEC);
        }
        // A blank command is treated like null and nothing is pre-filled.
        if (initialCommand != null && !initialCommand.isBlank()) {
            terminal.setInitialCommand(initialCommand);
        }

        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(title);
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        ResponsiveSizing.configureStage(stage, 1080.0, 720.0, 720.0, 480.0);

        Scene scene = new Scene(terminal);
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");

        // Must run before the dark check below, because that check reads the style classes on the
        // terminal after this sync.
        AppDialogSupport.syncTheme(terminal);
        
        // Carry the dark theme over to the new scene root
        boolean isDark = terminal.getStyleClass().contains("dark") 
                      || terminal.getStyleClass().contains("dark-theme");
        
        if (isDark) {
            // The scene root is the terminal itself. Each class is added only if absent, so
            // repeated syncs never create duplicate entries.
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

        stage.setScene(scene);
        // On a user close, the close request fires and then hidden fires, so stop can be called
        // twice for one window.
        stage.setOnCloseRequest(e -> terminal.stop());

        // Also stop the terminal when the window hides, covering programmatic close().
        stage.setOnHidden(e -> terminal.stop());

        stage.show();
        // Re-sync after show() so the stage's actual theme is applied to the terminal.
        terminal.syncTheme();
    }

    /**
     * Open a container exec terminal, with a container selector when the pod
     * has more than one container.
     *
     * @param context      kubectl context
     * @param namespace    pod namespace
     * @param podName      pod name
     * @param initialContainer initial container; shown in the window title when not null
     * @param containers   list of containers available in the pod
     * @param kubectl      kubectl facade used to build exec commands
     */
    public static void openForPod(String context, String namespace, String podName,
                                  String initialContainer, List<String> containers,
                                  KubectlFacade kubectl) {
        // Unlike open, the preset is always CONTAINER_EXEC here and is never detected.
        TerminalPane terminal = new TerminalPane();

        terminal.setTitle("Exec: " + podName, Feather.TERMINAL);
        terminal.setPresetMode(TerminalPane.PresetMode.CONTAINER_EXEC);

        // initialContainer may be null and is passed to buildExecCommand as given.
        String initialCmd = kubectl.pods.buildExecCommand(context, namespace, podName, initialContainer);
        terminal.setInitialCommand(initialCmd);

        // The selector appears only for two or more containers. Choosing one rebuilds the exec
        // command with the same context, namespace and pod, then restarts the pane with it.
        if (containers != null && containers.size() > 1) {
            terminal.setContainers(containers, initialContainer, newContainer -> {
                String newCmd = kubectl.pods.buildExecCommand(context, namespace, podName, newContainer);
                terminal.restartWithCommand("Switching to container: " + newContainer, newCmd);
            });
        }

        Stage stage = new Stage(StageStyle.DECORATED);
        // For pod "web" and container "app" the title is "Exec: web (app)". A null container gives
        // "Exec: web".
        stage.setTitle("Exec: " + podName + (initialContainer != null ? " (" + initialContainer + ")" : ""));
        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        ResponsiveSizing.configureStage(stage, 1080.0, 720.0, 720.0, 480.0);

        Scene scene = new Scene(terminal);
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");

        AppDialogSupport.syncTheme(terminal);

        boolean isDark = terminal.getStyleClass().contains("dark")
                      || terminal.getStyleClass().contains("dark-theme");
        if (isDark) {
            if (!scene.getRoot().getStyleClass().contains("root"))      scene.getRoot().getStyleClass().add("root");
            if (!scene.getRoot().getStyleClass().contains("dark"))      scene.getRoot().getStyleClass().add("dark");
            if (!scene.getRoot().getStyleClass().contains("dark-theme")) scene.getRoot().getStyleClass().add("dark-theme");
        }

        stage.setScene(scene);
        stage.setOnCloseRequest(e -> terminal.stop());
        stage.setOnHidden(e -> terminal.stop());
        stage.show();
        // Second sync after show, matching open, so the shown stage's theme reaches the terminal.
        terminal.syncTheme();
    }

    /**
     * The path is a classpath resource. A resource that is not found is skipped silently. A sheet
     * whose external URL is already on the scene is not added again.
     */
    private static void addStylesheet(Scene scene, String path) {
        URL resource = TerminalDialog.class.getResource(path);
        if (resource != null && !scene.getStylesheets().contains(resource.toExternalForm())) {
            scene.getStylesheets().add(resource.toExternalForm());
        }
    }
}
