/*
 * Opens a YamlEditorPane in its own decorated window and blocks the caller until the user applies
 * or cancels. Both open overloads build the pane, give it a baseline text, and wire its apply and
 * cancel callbacks to close the stage. They share buildStage for the owner, the sizing, the
 * stylesheets and the dark-theme classes. On apply, the caller's consumer runs before the window
 * closes.
 */
package com.jalvezo.studio.view.component.editor;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;

public final class YamlEditorDialog {

    private YamlEditorDialog() {
    }

    /**
     * template is a resource file name, so the baseline that the pane uses for its diff and its
     * Modified flag is the loaded file content.
     */
    public static void open(String title, String template, Consumer<String> onApply) {
        YamlEditorPane editor = new YamlEditorPane();
        editor.setTitle(title, Feather.CODE);
        editor.loadTemplate(template);

        Stage stage = buildStage(title, editor);

        // The stage has to exist before the callbacks are set, because both lambdas close it.
        editor.setOnApply(yaml -> {
            if (onApply != null) onApply.accept(yaml);
            stage.close();
        });
        editor.setOnCancel(stage::close);

        stage.showAndWait();
    }

    /**
     * fileName is not read here; initialYaml becomes both the editor text and the baseline through
     * setYamlText, with null turned into empty text.
     */
    public static void open(String title, String fileName, Consumer<String> onApply, String initialYaml) {
        YamlEditorPane editor = new YamlEditorPane();
        editor.setTitle(title, Feather.CODE);
        editor.setYamlText(initialYaml);

        Stage stage = buildStage(title, editor);

        editor.setOnApply(yaml -> {
            if (onApply != null) onApply.accept(yaml);
            stage.close();
        });
        editor.setOnCancel(stage::close);

        stage.showAndWait();
    }

    private static Stage buildStage(String title, YamlEditorPane editor) {
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(title);

        Window owner = AppDialogSupport.activeWindow();
        AppDialogSupport.prepareStage(stage, owner);
        ResponsiveSizing.configureStage(stage, 980, 700, 680, 480);

        Scene scene = new Scene(editor);
        // Load standard styles first
        addStylesheet(scene, "/app.css");
        addStylesheet(scene, "/css/TableStyles.css");
        addStylesheet(scene, "/css/theme.css");
        addStylesheet(scene, "/css/editor.css");

        // Add current editor theme classes to the scene so dark / light modes match
        AppDialogSupport.syncTheme(editor);
        if (editor.getStyleClass().contains("dark") || editor.getStyleClass().contains("dark-theme")) {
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
        return stage;
    }

    private static void addStylesheet(Scene scene, String path) {
        URL resource = YamlEditorDialog.class.getResource(path);
        // The external form is checked before adding, so a path is never added twice.
        if (resource != null && !scene.getStylesheets().contains(resource.toExternalForm())) {
            scene.getStylesheets().add(resource.toExternalForm());
        }
    }
}
