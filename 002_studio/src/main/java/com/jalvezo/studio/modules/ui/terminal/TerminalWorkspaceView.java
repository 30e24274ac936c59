/*
 * Terminal pane subclass whose constructor sets a fixed title and a second title argument.
 */
package com.jalvezo.studio.modules.ui.terminal;

import com.jalvezo.studio.view.component.terminal.TerminalPane;

public final class TerminalWorkspaceView extends TerminalPane {
	public TerminalWorkspaceView() {
		// Set once at construction, so every instance shows the same title.
		setTitle("Platform Terminal", "fas-terminal");
	}
}
