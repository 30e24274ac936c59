/*
 * Builds a vertical details panel: a header with optional eyebrow and title labels and a row of
 * tab buttons, above a stacked content area where each registered tab owns one node. Subclasses
 * call registerTab once per tab, then selectTab or activateTab to show one node and hide the rest.
 * A tab may have a loader that runs when the tab is shown. Callers then report completion through
 * finishTabLoad, setTabLoaded or setTabLoading, which hide the spinner on that tab's button.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public abstract class AbstractDetailsPane extends VBox {

    /**
     * Per-tab bookkeeping. The loaded and loading flags together decide whether selectTab may run
     * the loader again.
     */
    private static final class TabState {
        private final Button button;
        private final Node node;
        private final FontIcon loaderIcon;
        private Runnable loader;
        private boolean loaded;
        private boolean loading;

        private TabState(Button button, Node node, FontIcon loaderIcon) {
            this.button = button;
            this.node = node;
            this.loaderIcon = loaderIcon;
        }
    }

    protected final Label eyebrow = new Label("Selected resource");
    protected final Label title = new Label();
    protected final HBox tabBar = new HBox(6);
    protected final StackPane content = new StackPane();
    protected final VBox header = new VBox(6);

    /**
     * Keeps registration order, which is also the order of the buttons in the tab bar.
     */
    private final Map<String, TabState> tabs = new LinkedHashMap<>();
    /**
     * Null until the first selection and again after activateTab clears it. An id that matches no
     * tab can also be stored here.
     */
    private String activeTab;

    protected AbstractDetailsPane() {
        getStyleClass().add("details-pane");
        setSpacing(12);
        setPadding(new Insets(0));
        VBox.setVgrow(this, Priority.ALWAYS);

        eyebrow.getStyleClass().add("details-eyebrow");
        title.getStyleClass().add("details-title");
        // Both labels start hidden and unmanaged, so they take no layout space until a subclass
        // turns them on.
        eyebrow.setVisible(false);
        eyebrow.setManaged(false);
        title.setVisible(false);
        title.setManaged(false);

        header.getStyleClass().add("details-header");
        header.getChildren().addAll(eyebrow, title);

        tabBar.getStyleClass().add("details-tab-bar");
        header.getChildren().add(tabBar);

        content.getStyleClass().add("details-content-shell");
        VBox.setVgrow(content, Priority.ALWAYS);

        getChildren().addAll(header, content);
    }

    /**
     * Adds a button to the tab bar and the node, hidden, to the content stack; the id keys all
     * later calls. Registering an id twice replaces its map entry, but the earlier button and node
     * stay in the bar and the stack.
     */
    protected void registerTab(String id, String label, Ikon icon, Node node) {
        FontIcon mainIcon = new FontIcon(icon);
        mainIcon.setIconSize(13);

        FontIcon loaderIcon = new FontIcon(Feather.LOADER);
        loaderIcon.setIconSize(13);
        loaderIcon.getStyleClass().add("details-tab-loader");
        loaderIcon.setVisible(false);
        loaderIcon.setManaged(false);

        HBox graphic = new HBox(6, mainIcon, loaderIcon);
        // The graphic ignores the mouse, so clicks land on the button and fire its action.
        graphic.setMouseTransparent(true);

        Button btn = new Button(label, graphic);
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        btn.setMinWidth(Double.NEGATIVE_INFINITY);
        btn.getStyleClass().add("details-tab-btn");
        btn.setOnAction(e -> selectTab(id));

        tabs.put(id, new TabState(btn, node, loaderIcon));
        tabBar.getChildren().add(btn);

        node.setVisible(false);
        node.setManaged(false);
        content.getChildren().add(node);
    }

    /**
     * Same as the Ikon overload, but the icon is given as an Ikonli literal string.
     */
    protected void registerTab(String id, String label, String icon, Node node) {
        FontIcon mainIcon = new FontIcon(icon);
        mainIcon.setIconSize(13);

        FontIcon loaderIcon = new FontIcon(Feather.LOADER);
        loaderIcon.setIconSize(13);
        loaderIcon.getStyleClass().add("details-tab-loader");
        loaderIcon.setVisible(false);
        loaderIcon.setManaged(false);

        HBox graphic = new HBox(6, mainIcon, loaderIcon);
        graphic.setMouseTransparent(true);

        Button btn = new Button(label, graphic);
        btn.setCursor(Cursor.HAND);
        btn.setFocusTraversable(false);
        btn.setMinWidth(Double.NEGATIVE_INFINITY);
        btn.getStyleClass().add("details-tab-btn");
        btn.setOnAction(e -> selectTab(id));

        tabs.put(id, new TabState(btn, node, loaderIcon));
        tabBar.getChildren().add(btn);

        node.setVisible(false);
        node.setManaged(false);
        content.getChildren().add(node);
    }

    public void selectTab(String id) {
        // Selecting the active tab again does nothing, so it neither re-runs a loader nor
        // re-applies visibility; activateTab bypasses this check.
        if (id.equals(activeTab)) {
            return;
        }
        activeTab = id;
        tabs.forEach((tabId, tabState) -> tabState.button.pseudoClassStateChanged(
                PseudoClass.getPseudoClass("selected"), tabId.equals(id)));
        // Every node is hidden first, so an unknown id leaves the content area empty while still
        // becoming the active id.
        tabs.values().forEach(tabState -> {
            tabState.node.setVisible(false);
            tabState.node.setManaged(false);
        });

        TabState state = tabs.get(id);
        if (state == null) {
            return;
        }
        state.node.setVisible(true);
        state.node.setManaged(true);

        // The loader runs synchronously, at most once per load cycle. It is skipped while loading
        // or once loaded is set, until setTabLoader or resetTabLoadState clears the flags.
        if (!state.loaded && !state.loading && state.loader != null) {
            state.loading = true;
            state.loaderIcon.setManaged(true);
            state.loaderIcon.setVisible(true);
            state.loader.run();
        }
    }

    public void activateTab(String id) {
        activeTab = null;
        selectTab(id);
    }

    /**
     * Installing a loader resets the tab to not loaded, so the next selection runs it. The loader
     * is not run here, even if the tab is already active.
     */
    public void setTabLoader(String id, Runnable loader) {
        TabState state = tabs.get(id);
        if (state != null) {
            state.loader = loader;
            state.loaded = false;
            state.loading = false;
            state.loaderIcon.setManaged(false);
            state.loaderIcon.setVisible(false);
        }
    }

    /**
     * Passing false only clears the flag and leaves loading and the spinner as they are.
     */
    public void setTabLoaded(String id, boolean loaded) {
        TabState state = tabs.get(id);
        if (state != null) {
            state.loaded = loaded;
            if (loaded) {
                state.loading = false;
                state.loaderIcon.setManaged(false);
                state.loaderIcon.setVisible(false);
            }
        }
    }

    public void finishTabLoad(String id) {
        setTabLoaded(id, true);
    }

    /**
     * Ending a load with false also marks the tab loaded, so selectTab will not run its loader
     * again.
     */
    public void setTabLoading(String id, boolean loading) {
        TabState state = tabs.get(id);
        if (state != null) {
            state.loading = loading;
            state.loaderIcon.setManaged(loading);
            state.loaderIcon.setVisible(loading);
            if (!loading) {
                state.loaded = true;
            }
        }
    }

    public boolean isTabActive(String id) {
        return id != null && id.equals(activeTab);
    }

    /**
     * Loaders stay installed and each tab reloads on its next selection. The active tab reloads
     * only through activateTab, since selectTab ignores the same id.
     */
    public void resetTabLoadState() {
        tabs.values().forEach(state -> {
            state.loaded = false;
            state.loading = false;
            state.loaderIcon.setManaged(false);
            state.loaderIcon.setVisible(false);
        });
    }
}
