/*
 * Builds a vertical details panel: a header with a fixed eyebrow label, a title and a row of tab
 * buttons, above a stack that holds every tab's content node but shows only the selected one.
 * registerTab adds a button and a hidden node, and selectTab swaps their visibility and the
 * "selected" pseudo-class. On a tab's first showing, selectTab runs the loader set through
 * setTabLoader and shows a spinner. Callers report the end of a load through finishTabLoad,
 * setTabLoaded or setTabLoading, which hide the spinner and mark the tab loaded so its loader is
 * not run again. A tab must be registered before any loader or load-state call for its key;
 * otherwise those calls do nothing.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shared details-panel chrome: title label + tab bar + content stack.
 * Subclasses add their own tab content and selection logic.
 */
public abstract class AbstractDetailsPane extends VBox {

    protected final Label eyebrow = new Label("Selected resource");
    protected final Label title = new Label();
    protected final HBox tabBar = new HBox(6);
    protected final StackPane content = new StackPane();
    protected final VBox header = new VBox(6);

    /**
     * Keyed by tab key. Insertion order matches the order of the buttons added to tabBar.
     */
    private final Map<String, TabState> tabs = new LinkedHashMap<>();
    /**
     * Null until the first selection. selectTab compares against it to skip re-selecting the
     * current tab.
     */
    private String activeTab;

    protected AbstractDetailsPane() {
        getStyleClass().add("details-pane");
        setSpacing(12);
        setPadding(new Insets(0));
        // Lets a parent VBox stretch this pane vertically.
        VBox.setVgrow(this, Priority.ALWAYS);
        eyebrow.getStyleClass().add("details-eyebrow");
        title.getStyleClass().add("details-title");
        header.getStyleClass().add("details-header");
        header.getChildren().addAll(eyebrow, title);
        tabBar.getStyleClass().add("details-tab-bar");
        header.getChildren().add(tabBar);
        content.getStyleClass().add("details-content-shell");
        // The content stack takes whatever height the header leaves.
        VBox.setVgrow(content, Priority.ALWAYS);
        getChildren().addAll(header, content);
    }

    protected void registerTab(String key, String label, String iconLiteral, Node node) {
        // The tab button carries two icons: the tab icon and a spinner that stays hidden until a
        // load starts.
        FontIcon icon = new FontIcon(iconLiteral);
        FontIcon loader = new FontIcon("fas-spinner");
        loader.getStyleClass().add("details-tab-loader");
        loader.setVisible(false);
        // Unmanaged as well as invisible, so the hidden spinner reserves no width in the button.
        loader.setManaged(false);
        HBox wrapper = new HBox(6, icon, loader);
        Button button = new Button(label, wrapper);
        button.getStyleClass().add("details-tab-btn");
        button.setOnAction(event -> selectTab(key));
        tabs.put(key, new TabState(button, node, loader));
        tabBar.getChildren().add(button);
        // Each content node starts hidden and unmanaged, so the StackPane lays out only the
        // selected one.
        node.setVisible(false);
        node.setManaged(false);
        content.getChildren().add(node);
    }

    protected void selectTab(String key) {
        // Re-selecting the active tab does nothing, including no loader run. activateTab clears
        // activeTab to force a pass.
        if (key.equals(activeTab)) return;
        activeTab = key;
        // Sets the pseudo-class on the matching button and clears it on every other button.
        tabs.forEach((k, state) -> state.button.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), k.equals(key)));
        tabs.values().forEach(state -> {
            state.node.setVisible(false);
            state.node.setManaged(false);
        });
        TabState active = tabs.get(key);
        // For an unknown key, activeTab is still set and all nodes stay hidden, so nothing is
        // shown.
        if (active == null) return;
        active.node.setVisible(true);
        active.node.setManaged(true);
        // Run the tab's loader lazily the first time it is shown
        if (!active.loaded && !active.loading && active.loader != null) {
            // loading is set before run(). A loader that calls finishTabLoad synchronously then
            // clears the flag and the spinner after they were set, not before.
            active.loading = true;
            active.loaderIcon.setManaged(true);
            active.loaderIcon.setVisible(true);
            active.loader.run();
        }
    }

    public void activateTab(String key) {
        // Clearing activeTab defeats selectTab's early return. The loader still runs only if the
        // tab is not loaded and not loading.
        activeTab = null;
        selectTab(key);
    }

    /**
     * Installing a loader resets the flags, so it runs on the next selection of that tab. It is
     * not run now, even if the tab is active.
     */
    public void setTabLoader(String key, Runnable loader) {
        TabState state = tabs.get(key);
        if (state != null) {
            state.loader = loader;
            state.loaded = false;
            state.loading = false;
            state.loaderIcon.setManaged(false);
            state.loaderIcon.setVisible(false);
        }
    }

    /**
     * Only true clears the loading flag and the spinner. false just marks the tab for reload and
     * leaves any spinner as it is.
     */
    public void setTabLoaded(String key, boolean loaded) {
        TabState state = tabs.get(key);
        if (state != null) {
            state.loaded = loaded;
            if (loaded) {
                state.loading = false;
                state.loaderIcon.setManaged(false);
                state.loaderIcon.setVisible(false);
            }
        }
    }

    public void finishTabLoad(String key) {
        setTabLoaded(key, true);
    }

    /**
     * Passing false both hides the spinner and marks the tab loaded, so it acts like
     * finishTabLoad.
     */
    public void setTabLoading(String key, boolean loading) {
        TabState state = tabs.get(key);
        if (state != null) {
            state.loading = loading;
            state.loaderIcon.setManaged(loading);
            state.loaderIcon.setVisible(loading);
            if (!loading) {
                state.loaded = true;
            }
        }
    }

    public boolean isTabActive(String key) {
        // A null key is never active.
        return key != null && key.equals(activeTab);
    }

    /**
     * Every tab reloads on its next selection. The tab already active is not reloaded until
     * activateTab is called, because selectTab returns early for it.
     */
    public void resetTabLoadState() {
        tabs.values().forEach(state -> {
            state.loaded = false;
            state.loading = false;
            state.loaderIcon.setManaged(false);
            state.loaderIcon.setVisible(false);
        });
    }

    /**
     * Mutable per-tab state: the fixed button, node and spinner, plus the current loader and its
     * load flags.
     */
    private static final class TabState {
        private final Button button;
        private final Node node;
        private final FontIcon loaderIcon;
        private Runnable loader;
        private boolean loaded;
        /**
         * loaded and loading both start false, so a registered tab's first selection runs its
         * loader once one is set.
         */
        private boolean loading;

        private TabState(Button button, Node node, FontIcon loaderIcon) {
            this.button = button;
            this.node = node;
            this.loaderIcon = loaderIcon;
        }
    }
}
