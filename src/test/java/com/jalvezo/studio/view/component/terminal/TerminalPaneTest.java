/*
 * Drives a live shell through the terminal pane's web view by firing key events on the FX thread
 * and reading the terminal buffer back with a script call. The pane is shown in its own stage, and
 * the test waits for the status tag to read "Live" before typing. It types a line and drops it
 * with Ctrl+C, types another with a stray character that Backspace removes, presses Enter, then
 * waits for the echo output and checks the dropped line never ran.
 */
package com.jalvezo.studio.view.component.terminal;

import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.onFx;
import static com.jalvezo.studio.view.modules.common.KubeRouteSupport.waitOnFx;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class TerminalPaneTest {

    @Test
    void typedKeysReachTheShellAndItsOutputComesBack() throws Exception {
        KubeRouteSupport.startFx();
        // Creates the user.home directory if it is absent, before the pane is built.
        Files.createDirectories(Path.of(System.getProperty("user.home")));
        TerminalPane pane = onFx(() -> {
            TerminalPane p = new TerminalPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(p, 900, 500));
            stage.show();
            return p;
        });
        WebView web = onFx(() -> (WebView) pane.lookup(".web-view"));
        // Keys are sent only once the status tag reads "Live", so they reach a running shell.
        waitOnFx("a live shell", () -> "Live".equals(((Label) pane.lookup(".terminal-status-tag")).getText()));

        // Ctrl+C drops the half-typed line; Backspace takes back the stray "p".
        type(web, "echo oops");
        key(web, KeyCode.C, "c", true);
        // The empty quotes make the typed text differ from "hello", while the shell prints
        // "hello"; so "\nhello" in the buffer can come only from the output line.
        type(web, "echo hel''lop");
        key(web, KeyCode.BACK_SPACE, "\b", false);
        key(web, KeyCode.ENTER, "\r", false);

        // The dropped command would have printed "oops" on a line of its own, so "\noops" must not
        // appear.
        waitOnFx("the echo", () -> buffer(web).contains("\nhello"));
        assertFalse(onFx(() -> buffer(web)).contains("\noops"));
        // Stopping the pane and hiding its window ends the shell so it does not outlive the test.
        onFx(() -> { pane.stop(); pane.getScene().getWindow().hide(); return null; });
    }

    private static void type(WebView web, String text) throws Exception {
        for (char c : text.toCharArray()) {
            // getKeyCode looks a key up by its name: 'e' becomes "E" and maps to KeyCode.E, while
            // ' ' or '\'' has no key of that name and falls back to UNDEFINED.
            KeyCode code = KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c)));
            key(web, code == null ? KeyCode.UNDEFINED : code, String.valueOf(c), false);
        }
    }

    /** Presses, types and releases one key on the web view, as the keyboard would. */
    private static void key(WebView web, KeyCode code, String text, boolean ctrl) throws Exception {
        // With Ctrl held, the typed character is the ASCII control code: KeyCode.C has code 67,
        // and 67 − 64 gives 3, the byte a terminal sends for Ctrl+C.
        String typed = ctrl ? String.valueOf((char) (code.getCode() - 64)) : text;
        onFx(() -> {
            for (var type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED)) {
                boolean isTyped = type == KeyEvent.KEY_TYPED;
                // As JavaFX reports real keys, KEY_TYPED carries the character with an UNDEFINED
                // code, while pressed and released carry CHAR_UNDEFINED, the key text and the key
                // code.
                web.fireEvent(new KeyEvent(type, isTyped ? typed : KeyEvent.CHAR_UNDEFINED, isTyped ? "" : text,
                        isTyped ? KeyCode.UNDEFINED : code, false, ctrl, false, false));
            }
            return null;
        });
    }

    private static String buffer(WebView web) {
        // copyTermBuffer is a function in the web view's page; String.valueOf turns whatever it
        // returns into text for the contains checks.
        return String.valueOf(web.getEngine().executeScript("copyTermBuffer()"));
    }
}
