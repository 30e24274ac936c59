/*
 * Tabbed host for several terminal panes: a scrollable strip of tab nodes on top and a stack of
 * panes in the centre, kept in step through the shared sessions list and the activeSession
 * pointer. createNewSession builds a pane and its tab, registers both and selects it.
 * selectSession marks one tab active and shows only its pane, and closeSession stops a pane and
 * removes it from both places. closeSession never leaves the workspace empty, because closing the
 * last tab opens a fresh default shell, while closeAllSessions clears everything. Root changes on
 * the hosting scene are pushed to every pane as a theme sync.
 */
package com.jalvezo.studio.modules.ui.terminal;

import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.terminal.TerminalPane;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.javafx.FontIcon;

public final class TerminalWorkspaceView extends BorderPane {

    private final HBox tabsContainer;
    private final ScrollPane tabsScrollPane;
    private final StackPane contentStack;

    /**
     * Insertion order matches the tab strip order; closeSession relies on it to pick the most
     * recently created remaining tab.
     */
    private final List<TerminalSessionTab> sessions = new ArrayList<>();
    /**
     * Set only by selectSession, which the constructor already reaches through createNewSession,
     * so it is non-null once construction finishes.
     */
    private TerminalSessionTab activeSession;
    /**
     * Numbers untitled sessions and only ever increases, so numbers are not reused: with the
     * counter at 3, the next untitled tab is 'Terminal 3' even if 'Terminal 2' was closed.
     */
    private int sessionCounter = 1;
    private final ChangeListener<Parent> rootListener = (robs, oldRoot, newRoot) -> syncAllThemes();

    public TerminalWorkspaceView() {
        getStyleClass().add("terminal-workspace-root");

        // Top tab bar setup
        tabsContainer = new HBox(6);
        tabsContainer.setAlignment(Pos.CENTER_LEFT);
        tabsContainer.getStyleClass().add("terminal-tab-strip");

        tabsScrollPane = new ScrollPane(tabsContainer);
        tabsScrollPane.setFitToHeight(true);
        // The vertical bar is disabled and fitToHeight is set so the strip keeps a single row
        // height and scrolls only sideways when the tabs overflow.
        tabsScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabsScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        tabsScrollPane.getStyleClass().addAll("terminal-tabs-scroll", "edge-to-edge");

        // Add tab button
        Button newTabBtn = new Button();
        FontIcon plusIcon = new FontIcon("fth-plus");
        // A mouse-transparent icon lets clicks on the glyph reach the button itself.
        plusIcon.setMouseTransparent(true);
        newTabBtn.setGraphic(plusIcon);
        newTabBtn.getStyleClass().add("terminal-tab-add-btn");
        newTabBtn.setCursor(Cursor.HAND);
        newTabBtn.setFocusTraversable(false);
        TooltipSupport.install(newTabBtn, "Open new terminal session");
        // A null title and mode make createNewSession pick a numbered title and the
        // HOST_DIAGNOSTICS preset.
        newTabBtn.setOnAction(e -> createNewSession(null, null));

        // Top bar layout
        HBox topBar = new HBox(8, tabsScrollPane, newTabBtn);
        // The tab strip takes all spare width, so the add button stays pinned at the right end.
        HBox.setHgrow(tabsScrollPane, Priority.ALWAYS);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(8, 14, 4, 14));
        topBar.getStyleClass().add("terminal-workspace-topbar");

        setTop(topBar);

        contentStack = new StackPane();
        setCenter(contentStack);

        // Create initial session
        createNewSession("Platform Shell", TerminalPane.PresetMode.HOST_DIAGNOSTICS);

        // Listen to parent scene theme changes
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Each time the view joins a scene, a listener is added to that scene's root property
            // (and removed from the scene it leaves) and themes are synced at once; replacing the
            // root later resyncs every pane.
            if (oldScene != null) {
                oldScene.rootProperty().removeListener(rootListener);
            }
            if (newScene != null) {
                newScene.rootProperty().addListener(rootListener);
                syncAllThemes();
            }
        });
    }

    /**
     * Creates a new terminal session tab.
     */
    public TerminalSessionTab createNewSession(String title, TerminalPane.PresetMode mode) {
        // A null or blank title falls back to 'Terminal N', and only then does the counter
        // advance: with the counter at 2, an untitled call yields 'Terminal 2' and leaves the
        // counter at 3.
        String sessionTitle = (title != null && !title.isBlank()) ? title : "Terminal " + sessionCounter++;

        TerminalPane pane = new TerminalPane();
        pane.setTitle(sessionTitle, "fth-terminal");
        // A null mode defaults to HOST_DIAGNOSTICS, the same preset used for the initial shell.
        if (mode != null) {
            pane.setPresetMode(mode);
        } else {
            pane.setPresetMode(TerminalPane.PresetMode.HOST_DIAGNOSTICS);
        }

        // A random UUID gives each tab an id that is independent of its editable title.
        TerminalSessionTab tab = new TerminalSessionTab(UUID.randomUUID().toString(), sessionTitle, pane);
        sessions.add(tab);

        tabsContainer.getChildren().add(tab.tabNode);

        // Selection is also what attaches the pane to contentStack, so the new pane is not
        // displayed until this call.
        selectSession(tab);
        return tab;
    }

    /**
     * Switches active views.
     */
    public void selectSession(TerminalSessionTab tab) {
        // Tabs that were already closed, or were never created here, are ignored, so a stale
        // reference cannot bring a removed pane back.
        if (tab == null || !sessions.contains(tab)) {
            return;
        }

        activeSession = tab;

        for (TerminalSessionTab s : sessions) {
            if (s == tab) {
                // The guard keeps the 'active' style class from being added twice when the same
                // tab is reselected.
                if (!s.tabNode.getStyleClass().contains("active")) {
                    s.tabNode.getStyleClass().add("active");
                }
                s.pane.setVisible(true);
                // Hidden panes are also unmanaged, so they take no part in the StackPane's layout
                // and sizing.
                s.pane.setManaged(true);
            } else {
                s.tabNode.getStyleClass().remove("active");
                s.pane.setVisible(false);
                s.pane.setManaged(false);
            }
        }

        // Panes are added on first selection and kept in the stack afterwards; toFront then places
        // the chosen pane on top.
        if (!contentStack.getChildren().contains(tab.pane)) {
            contentStack.getChildren().add(tab.pane);
        }
        tab.pane.toFront();
        // The current theme is re-applied each time a pane is shown.
        tab.pane.syncTheme();
    }

    /**
     * Closes terminal session.
     */
    public void closeSession(TerminalSessionTab tab) {
        if (tab == null) {
            return;
        }

        // The pane's session is stopped before the tab is removed from the list, the strip and the
        // stack.
        tab.pane.stop();

        sessions.remove(tab);
        tabsContainer.getChildren().remove(tab.tabNode);
        contentStack.getChildren().remove(tab.pane);

        // Closing the last tab opens a new 'Platform Shell'. Otherwise, if the closed tab was
        // active, selection moves to the last tab in the list, and closing an inactive tab leaves
        // the selection unchanged.
        if (sessions.isEmpty()) {
            createNewSession("Platform Shell", TerminalPane.PresetMode.HOST_DIAGNOSTICS);
        } else if (activeSession == tab) {
            selectSession(sessions.get(sessions.size() - 1));
        }
    }

    public void syncAllThemes() {
        for (TerminalSessionTab s : sessions) {
            s.pane.syncTheme();
        }
    }

    /**
     * Delegates with the fixed title 'Run Command', which is used only if a new session has to be
     * opened.
     */
    public void executeCommand(String command) {
        executeCommand("Run Command", command);
    }

    public void executeCommand(String title, String command) {
        if (command == null || command.isBlank()) {
            return;
        }
        // The command goes to whichever tab is active. A new session is opened only when there is
        // none, and in that case the command is handed over as its initial command instead of
        // being sent.
        TerminalSessionTab active = getActiveSession();
        if (active != null && active.getPane() != null) {
            active.getPane().sendCommand(command);
        } else {
            TerminalSessionTab session = createNewSession(title != null ? title : "Terminal " + sessionCounter++, TerminalPane.PresetMode.HOST_DIAGNOSTICS);
            session.getPane().setInitialCommand(command);
        }
    }

    public List<TerminalSessionTab> getSessions() {
        // Returns the internal list itself, not a copy; changes made through it do not update the
        // tab strip or the panes.
        return sessions;
    }

    public TerminalSessionTab getActiveSession() {
        return activeSession;
    }

    public void closeAllSessions() {
        // Iterates over a snapshot taken before the list is cleared below. Unlike closeSession,
        // this leaves the workspace with no tabs and opens no replacement.
        for (TerminalSessionTab tab : new ArrayList<>(sessions)) {
            if (tab != null && tab.getPane() != null) {
                tab.getPane().stop();
            }
        }
        sessions.clear();
        activeSession = null;
        tabsContainer.getChildren().clear();
        contentStack.getChildren().clear();
    }

    /**
     * Represents a single terminal tab.
     */
    public final class TerminalSessionTab {
        /**
         * Assigned a random UUID by createNewSession and never changed, unlike the title.
         */
        private final String id;
        /**
         * The label is bound to this observable title, so a rename updates the strip without
         * rebuilding the node.
         */
        private final StringProperty titleProp;
        private final TerminalPane pane;
        private final HBox tabNode;

        /**
         * Builds the tab node from an icon, the bound label and a close button, then wires clicks:
         * a single click selects the tab and a double click opens a rename dialog.
         */
        public TerminalSessionTab(String id, String initialTitle, TerminalPane pane) {
            this.id = id;
            this.titleProp = new SimpleStringProperty(initialTitle);
            this.pane = pane;

            Label titleLabel = new Label();
            titleLabel.textProperty().bind(titleProp);
            titleLabel.getStyleClass().add("terminal-tab-label");

            FontIcon termIcon = new FontIcon("fth-terminal");
            termIcon.setIconSize(13);
            termIcon.getStyleClass().add("terminal-tab-icon");

            Button closeBtn = new Button();
            FontIcon closeIcon = new FontIcon("fth-x");
            closeIcon.setMouseTransparent(true);
            closeBtn.setGraphic(closeIcon);
            closeBtn.getStyleClass().add("terminal-tab-close-btn");
            closeBtn.setCursor(Cursor.HAND);
            closeBtn.setFocusTraversable(false);
            TooltipSupport.install(closeBtn, "Close session");
            closeBtn.setOnAction(e -> {
                e.consume();
                closeSession(this);
            });

            tabNode = new HBox(6, termIcon, titleLabel, closeBtn);
            tabNode.setAlignment(Pos.CENTER_LEFT);
            tabNode.getStyleClass().add("terminal-tab-item");
            tabNode.setCursor(Cursor.HAND);

            tabNode.setOnMouseClicked(e -> {
                // A double click first fires an event with click count 1, so the tab is already
                // selected when the rename dialog opens.
                if (e.getClickCount() == 2) {
                    InputDialog.open(
                        "Rename Session",
                        "Enter new name for terminal tab:",
                        titleProp.get(),
                        "Session Name",
                        newName -> {
                            if (newName != null && !newName.isBlank()) {
                                // The trimmed name updates both the tab label, through the bound
                                // property, and the pane's own title; blank input leaves the name
                                // unchanged.
                                titleProp.set(newName.trim());
                                pane.setTitle(newName.trim(), "fth-terminal");
                            }
                        }
                    );
                } else {
                    selectSession(this);
                }
            });
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return titleProp.get();
        }

        public TerminalPane getPane() {
            return pane;
        }

        public Node getTabNode() {
            return tabNode;
        }
    }
}
