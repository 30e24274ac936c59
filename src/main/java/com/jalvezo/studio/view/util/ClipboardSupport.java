/*
 * Puts plain text on the system clipboard and can show a toast afterwards. The copy runs directly
 * when already on the JavaFX application thread, and is posted to that thread otherwise.
 */
package com.jalvezo.studio.view.util;

import com.jalvezo.studio.view.component.dialog.Toast;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public final class ClipboardSupport {
	
	private ClipboardSupport() {
	}
	
	public static void copy(String text) {
		// A null text is ignored and nothing is copied.
		if (text == null) {
			return;
		}
		Runnable copyAction = () -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(text);
			Clipboard.getSystemClipboard().setContent(content);
		};
		try {
			if (Platform.isFxApplicationThread()) {
				copyAction.run();
			}
			else {
				// A queued copy runs later, so the clipboard may still hold its old content when
				// this method returns.
				Platform.runLater(copyAction);
			}
		}
		catch (IllegalStateException unavailableJfxRuntime) {
			// JavaFX toolkit not available; copy is best-effort.
		}
	}
	
	public static void copy(String text, String toastMessage) {
		copy(text);
		// A null or blank message skips the toast, but the copy still happens.
		if (toastMessage != null && !toastMessage.isBlank()) {
			try {
				Toast.show(toastMessage);
			}
			catch (IllegalStateException unavailableJfxRuntime) {
				// Toast could not be shown; copy remains best-effort.
			}
		}
	}
	
}
