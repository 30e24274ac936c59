/*
 * Opens the YAML editor pane in a modal, resizable window and waits until the user applies or
 * cancels. Both open overloads wire Apply to pass the edited text to the caller's callback and
 * then close the window, while Cancel only closes it. They differ only in how the first text is
 * loaded: from a named template or from given content. buildStage holds the window setup they
 * share.
 */
package com.jalvezo.studio.view.component.editor;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;

import java.net.URL;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class YamlEditorDialog {

    private YamlEditorDialog() {
    }

    /**
     * Blocks in showAndWait until the window closes, so it must run on the JavaFX application
     * thread; a null onSave still lets Apply close the window.
     */
    public static void open(String title, String templateName, Consumer<String> onSave) {
        YamlEditorPane editor = new YamlEditorPane();
        editor.setTitle(title, "fas-file-code");
        editor.loadTemplate(templateName);

        Stage stage = buildStage(title, editor);
        editor.setOnApply(content -> {
            if (onSave != null) {
                onSave.accept(content);
            }
            stage.close();
        });
        editor.setOnCancel(stage::close);
        stage.showAndWait();
    }

    /**
     * Overload: preload the editor with existing content; the template name is not used.
     */
    public static void open(String title, String templateName, Consumer<String> onSave, String initialContent) {
        YamlEditorPane editor = new YamlEditorPane();
        editor.setTitle(title, "fas-file-code");
        // Through setYamlText the given content, with null treated as empty, becomes the baseline
        // for Reset and for the Modified/Saved state.
        editor.setYamlText(initialContent);

        Stage stage = buildStage(title, editor);
        editor.setOnApply(content -> {
            if (onSave != null) {
                onSave.accept(content);
            }
            stage.close();
        });
        editor.setOnCancel(stage::close);
        stage.showAndWait();
    }

    private static Stage buildStage(String title, YamlEditorPane editor) {
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle(title);
        // APPLICATION_MODAL blocks input to all other application windows while the editor is
        // open; the window has an owner only when an active window exists.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setMinWidth(760);
        stage.setMinHeight(560);
        stage.setWidth(980);
        stage.setHeight(700);
        stage.setResizable(true);

        Window owner = AppDialogSupport.activeWindow();
        if (owner != null) {
            stage.initOwner(owner);
        }

        Scene scene = new Scene(editor);
        URL css = YamlEditorDialog.class.getResource("/app.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }
        AppDialogSupport.syncTheme(editor);
        stage.setScene(scene);
        return stage;
    }
}
