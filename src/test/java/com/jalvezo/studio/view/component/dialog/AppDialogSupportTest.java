/*
 * Checks that the loading dialog calls its cancel callback when the user cancels, by the dialog's
 * button or by Escape, and does not call it when the caller closes the dialog. All three dialogs
 * run in one KubeRouteSupport.onFx call and share one counter, so each assertion checks the
 * running total.
 */
package com.jalvezo.studio.view.component.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvezo.studio.view.modules.common.KubeRouteSupport;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class AppDialogSupportTest {

    @Test
    void loadingDialogCancelsOnlyWhenTheUserCancels() throws Exception {
        KubeRouteSupport.startFx();
        AtomicInteger cancels = new AtomicInteger();
        KubeRouteSupport.onFx(() -> {
            // The caller closes the dialog once the work is done.
            AppDialogSupport.showLoadingDialog("Deploying", null, cancels::incrementAndGet).close();
            // A close by the caller must leave the count at zero.
            assertEquals(0, cancels.get());

            Dialog<Void> byButton = AppDialogSupport.showLoadingDialog("Deploying", null, cancels::incrementAndGet);
            // The first button type on the pane is taken to be the cancel button.
            ButtonType cancel = byButton.getDialogPane().getButtonTypes().get(0);
            ((Button) byButton.getDialogPane().lookupButton(cancel)).fire();
            assertEquals(1, cancels.get());

            Dialog<Void> byEscape = AppDialogSupport.showLoadingDialog("Deploying", null, cancels::incrementAndGet);
            // Escape is delivered as a KEY_PRESSED event fired straight at the dialog pane; the
            // count moves from 1 to 2.
            Event.fireEvent(byEscape.getDialogPane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            assertEquals(2, cancels.get());
            // The block returns null because onFx takes a block that yields a value.
            return null;
        });
    }
}
