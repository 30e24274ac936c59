/*
 * Opens a modal, resizable window that hosts a TerminalPane with the app stylesheet and the
 * current theme. It can seed the pane with a command that runs once the shell is up. Closing the
 * window stops the pane's shell.
 */
package com.jalvezo.studio.view.component.terminal;

import com.jalvezo.studio.view.component.dialog.AppDialogSupport;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class TerminalDialog {

	private TerminalDialog() {
	}

	public static void open(String title, String initialCommand) {
		TerminalPane pane = new TerminalPane();
		pane.setTitle(title, "fas-terminal");
		// A null or blank command is skipped, so the pane never queues an empty run.
		if (initialCommand != null && !initialCommand.isBlank()) {
			pane.setInitialCommand(initialCommand);
		}

		Stage dialog = new Stage(StageStyle.DECORATED);
		dialog.setTitle(title);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setResizable(true);
		dialog.setMinWidth(820);
		dialog.setMinHeight(560);
		dialog.setWidth(1080);
		dialog.setHeight(720);

		// With no active window the dialog is shown unowned but stays application-modal.
		Window owner = AppDialogSupport.activeWindow();
		if (owner != null) {
			dialog.initOwner(owner);
		}

		Scene scene = new Scene(pane);
		var stylesheet = TerminalDialog.class.getResource("/app.css");
		if (stylesheet != null) {
			scene.getStylesheets().add(stylesheet.toExternalForm());
		}
		AppDialogSupport.syncTheme(pane);
		dialog.setScene(scene);
		// Stopping on the close request ends the shell process along with the window.
		dialog.setOnCloseRequest(event -> pane.stop());
		dialog.show();
	}
}
