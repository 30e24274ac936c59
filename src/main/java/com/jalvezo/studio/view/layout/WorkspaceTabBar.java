/*
 * Keeps an ordered list of workspace tabs, each keyed by a route, and redraws a horizontal JavaFX
 * strip from that list after every change. addOrSelectTab, the close methods and the mouse and
 * menu handlers edit the list and activeRoute, then call rebuildTabsUi. rebuildTabsUi buckets tabs
 * by group name and draws either single tabs or one collapsed dropdown tab per group. A static
 * classifier picks each route's group, trying the ShellNavigation sections first and then
 * substrings of the route. Selection reaches the host through the onTabSelect callback, and the
 * plus button through onNewTabClick.
 */
package com.jalvezo.studio.view.layout;

import com.jalvezo.studio.view.util.PopupThemeSupport;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Owns its node tree, the tab list and the selection, and is driven on the JavaFX thread through
 * its handlers and the public mutators; all state sits in instance fields with no locking.
 */
public class WorkspaceTabBar {

    /**
     * name is the key used to bucket tabs and to compare groups, shortLabel is the text shown on
     * collapsed group tabs and menus, and color and iconLiteral are carried along with the group.
     */
    public record TabGroupInfo(String name, String shortLabel, String color, String iconLiteral) {
    }

    /**
     * route is the identity used by every lookup and close operation, so two tabs with the same
     * route cannot both be added through addOrSelectTab.
     */
    public record TabItem(String route, String title, String iconLiteral, TabGroupInfo group) {
    }

    /**
     * Outer row holding the scrolling tab strip, the plus button and a spacer, in that order.
     */
    private final HBox container = new HBox(6);
    private final ScrollPane scrollPane = new ScrollPane();
    /**
     * Holds only nodes rebuilt by rebuildTabsUi, so anything added to it directly is dropped on
     * the next rebuild.
     */
    private final HBox tabsBox = new HBox(4);
    private final Button newTabBtn = new Button();
    
    /**
     * Order in this list is the display order. The bar has no listener on it, so changes made
     * through getTabs appear only after the next call that rebuilds the UI.
     */
    private final ObservableList<TabItem> tabs = FXCollections.observableArrayList();
    
    // Route of the currently selected tab
    private String activeRoute = null;
    
    // Callbacks
    private Consumer<String> onTabSelect = route -> {};
    /**
     * Both callbacks start as no-ops and the setters put a no-op back in place of null, so every
     * call site can invoke them without a null check.
     */
    private Runnable onNewTabClick = () -> {};

    /**
     * Builds the fixed chrome once; the tab nodes themselves are made later by rebuildTabsUi.
     */
    public WorkspaceTabBar() {
        container.getStyleClass().add("workspace-tab-bar");
        container.setAlignment(Pos.CENTER_LEFT);
        container.setPadding(new Insets(2, 10, 0, 10)); // Align tabs near bottom
        // Min, pref and max are all set to the same value, which pins the bar at 36 pixels
        // whatever its parent offers.
        container.setMinHeight(36);
        container.setPrefHeight(36);
        container.setMaxHeight(36);

        // Scrollable tab box
        tabsBox.setAlignment(Pos.BOTTOM_LEFT);
        tabsBox.getStyleClass().add("workspace-tabs-box");
        
        scrollPane.setContent(tabsBox);
        scrollPane.setFitToHeight(true);
        // The vertical bar is suppressed and fitToHeight stretches the box to the viewport, so
        // overflow only scrolls sideways; pannable also lets the strip be dragged.
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setPannable(true);
        scrollPane.getStyleClass().add("workspace-tab-scroll");
        // Letting only the scroll pane grow keeps the plus button right after it at the far right
        // edge.
        HBox.setHgrow(scrollPane, Priority.ALWAYS);

        // "New Tab" button (+)
        newTabBtn.setGraphic(new FontIcon("fas-plus"));
        newTabBtn.getStyleClass().addAll("workspace-tab-new-btn", "icon-btn");
        newTabBtn.setCursor(javafx.scene.Cursor.HAND);
        newTabBtn.setFocusTraversable(false);
        newTabBtn.setTooltip(TooltipSupport.create("Open View / Command Palette (Ctrl+K)", newTabBtn));
        // The lambda reads the field at click time, so a handler set later through
        // setOnNewTabClick still takes effect.
        newTabBtn.setOnAction(e -> onNewTabClick.run());

        // Keeps a minimum 4 pixel gap after the plus button.
        Region rightSpacer = new Region();
        rightSpacer.setMinWidth(4);

        container.getChildren().addAll(scrollPane, newTabBtn, rightSpacer);
    }

    public Node getNode() {
        return container;
    }

    /**
     * Null resets to a no-op rather than being stored.
     */
    public void setOnTabSelect(Consumer<String> onTabSelect) {
        this.onTabSelect = onTabSelect != null ? onTabSelect : route -> {};
    }

    public void setOnNewTabClick(Runnable onNewTabClick) {
        this.onNewTabClick = onNewTabClick != null ? onNewTabClick : () -> {};
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ObservableList<TabItem> getTabs() {
        return tabs;
    }

    /**
     * Null until the first tab is added or selected.
     */
    public String getActiveRoute() {
        return activeRoute;
    }

    /**
     * Appends a new tab for the given route, grouping it correctly with similar route tabs,
     * or selects the existing tab if already open.
     */
    public void addOrSelectTab(String route, String title, String iconLiteral) {
        // Null or blank routes are ignored and leave both the list and the selection unchanged.
        if (route == null || route.isBlank()) return;

        // Check if tab exists already
        TabItem existing = findTab(route);
        // Only a new route gets a TabItem; an open route is just reselected, keeping its first
        // title and icon even if new ones are passed.
        if (existing == null) {
            // Resolve dynamic mapped title and icon, fallback to item metadata
            String fallbackTitle = ("NoClusterConfigured".equals(route)) ? "Welcome" : route;
            // A title that is null, blank or equal to "NoClusterConfigured" is replaced, so that
            // route shows as "Welcome" and any other route shows its own name.
            String tabTitle = (title != null && !title.isBlank() && !"NoClusterConfigured".equals(title)) ? title : fallbackTitle;
            // A missing icon is derived from substrings of the route by resolveDefaultIcon.
            String icon = (iconLiteral != null && !iconLiteral.isBlank()) ? iconLiteral : resolveDefaultIcon(route);
            
            // The group is fixed when the tab is created, and all later bucketing uses it.
            TabGroupInfo groupInfo = resolveGroupInfo(route);
            
            existing = new TabItem(route, tabTitle, icon, groupInfo);
            
            // Smart insertion to cluster items of the same group together
            int insertIndex = -1;
            // Scans from the end to find the last tab of the same group and inserts right after
            // it. With [Pods(Workloads), Services(Traffic)], adding a Workloads route matches at
            // index 0, so insertIndex is 1 and the list becomes [Pods, new, Services].
            for (int i = tabs.size() - 1; i >= 0; i--) {
                if (Objects.equals(tabs.get(i).group().name(), groupInfo.name())) {
                    insertIndex = i + 1;
                    break;
                }
            }
            
            // With no tab of the same group found, insertIndex stays -1 and the tab is appended.
            if (insertIndex >= 0 && insertIndex <= tabs.size()) {
                tabs.add(insertIndex, existing);
            } else {
                tabs.add(existing);
            }
        }
        
        // Sets the selection but does not fire onTabSelect; callers that need navigation trigger
        // it themselves.
        activeRoute = route;
        rebuildTabsUi();
    }

    /**
     * Closes the tab with the specific route.
     */
    public void closeTab(String route) {
        // Unknown routes are ignored.
        TabItem item = findTab(route);
        if (item == null) return;
        
        // The index is read before removal so the neighbour can be chosen at the same position.
        int index = tabs.indexOf(item);
        tabs.remove(item);
        
        if (Objects.equals(activeRoute, route)) {
            // After removal, min(index, size-1) picks the tab that slid into the gap, or the new
            // last tab. Closing the active C in [A,B,C] picks B, while closing the active A picks
            // B at its new index 0.
            if (!tabs.isEmpty()) {
                // Select the closest neighbor
                int nextIndex = Math.min(index, tabs.size() - 1);
                TabItem next = tabs.get(nextIndex);
                activeRoute = next.route();
                onTabSelect.accept(next.route());
            } else {
                // If completely empty, fallback to dashboard
                activeRoute = "Dashboard";
                // With no tabs left, a Dashboard tab is added and selected, and the callback is
                // told of it.
                addOrSelectTab("Dashboard", "Dashboard", "fas-tachometer-alt");
                onTabSelect.accept("Dashboard");
            }
        }
        // Runs even when an inactive tab was closed, so the removed node disappears.
        rebuildTabsUi();
    }

    /**
     * Closes all tabs except the one with the given route.
     */
    public void closeOtherTabs(String keepRoute) {
        // Keeps only tabs whose route equals keepRoute; if keepRoute is not open, the list ends up
        // empty.
        tabs.removeIf(tab -> !Objects.equals(tab.route(), keepRoute));
        // Selection moves to keepRoute without firing onTabSelect.
        activeRoute = keepRoute;
        rebuildTabsUi();
    }

    /**
     * Closes all tabs belonging to the given group, and switches to the first remaining tab
     * if the active tab was among them.
     */
    public void closeGroup(String groupName) {
        // A null group name removes nothing and returns before any redraw.
        if (groupName == null) return;
        tabs.removeIf(tab -> Objects.equals(tab.group().name(), groupName));
        
        // If current active tab was removed, activate another open tab
        if (findTab(activeRoute) == null) {
            // Unlike closeTab, which picks a neighbour, this falls back to the first tab in the
            // list.
            if (!tabs.isEmpty()) {
                activeRoute = tabs.get(0).route();
                onTabSelect.accept(activeRoute);
            } else {
                activeRoute = "Dashboard";
                // Same Dashboard fallback as closeTab when the group held every tab.
                addOrSelectTab("Dashboard", "Dashboard", "fas-tachometer-alt");
                onTabSelect.accept("Dashboard");
            }
        }
        rebuildTabsUi();
    }

    /**
     * Closes all tabs towards the right of the tab with the given route.
     */
    public void closeTabsToRight(String route) {
        // Finds the first tab with this route by position; it stays -1 when the route is not open.
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (Objects.equals(tabs.get(i).route(), route)) {
                index = i;
                break;
            }
        }
        // Nothing happens, not even a redraw, when the route is absent or already last.
        if (index >= 0 && index < tabs.size() - 1) {
            // The tail is copied first because removeAll on the same list would change the sublist
            // view while it is being used.
            List<TabItem> toRemove = new ArrayList<>(tabs.subList(index + 1, tabs.size()));
            tabs.removeAll(toRemove);
            
            // If current selection is removed, switch active tab to route
            if (!tabs.contains(findTab(activeRoute))) {
                // When the active tab was in the removed tail, findTab gave null, which the list
                // does not contain, so the anchor route becomes active and the host is notified.
                activeRoute = route;
                onTabSelect.accept(route);
            }
            rebuildTabsUi();
        }
    }

    /**
     * Exact, case-sensitive match on route, first hit wins, null when absent.
     */
    public TabItem findTab(String route) {
        for (TabItem tab : tabs) {
            if (Objects.equals(tab.route(), route)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Throws away every tab node and recreates them from tabs and activeRoute. Handlers capture
     * values like isSelected and displayItem at build time, so every state change must end with
     * this call to keep them current.
     */
    private void rebuildTabsUi() {
        tabsBox.getChildren().clear();

        // Group tabs sequentially
        Map<String, List<TabItem>> grouped = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in order of their first tab, and tabs of one group are
        // gathered into its bucket even when they are not adjacent in the list.
        for (TabItem tab : tabs) {
            grouped.computeIfAbsent(tab.group().name(), k -> new ArrayList<>()).add(tab);
        }

        int groupIndex = 0;
        // Used below to place a divider between groups but not after the last; three groups get
        // two dividers.
        int totalGroups = grouped.size();

        for (Map.Entry<String, List<TabItem>> entry : grouped.entrySet()) {
            List<TabItem> items = entry.getValue();
            if (items.isEmpty()) continue;

            TabGroupInfo groupInfo = items.get(0).group();
            // A group collapses into one dropdown tab only when it has at least two tabs and is
            // not "General"; General tabs and lone tabs are drawn individually.
            boolean isGrouped = !"General".equalsIgnoreCase(groupInfo.name()) && items.size() > 1;

            if (isGrouped) {
                // Build Dropdown Dropdown
                HBox groupTabNode = createGroupDropdownTabNode(groupInfo, items);
                tabsBox.getChildren().add(groupTabNode);
            } else {
                // Output single tabs
                for (TabItem tab : items) {
                    HBox tabNode = createSingleTabNode(tab);
                    tabsBox.getChildren().add(tabNode);
                }
            }

            // Append Visual Separator Divider if this group is not the final one
            if (groupIndex < totalGroups - 1) {
                // Dividers are plain styled regions; their look comes from the stylesheet class.
                Region divider = new Region();
                divider.getStyleClass().add("workspace-group-divider");
                tabsBox.getChildren().add(divider);
            }
            groupIndex++;
        }
    }

    /**
     * Draws a whole group as one tab showing its active member, or its first member when none is
     * active, plus a count badge, chevron and close button.
     */
    private HBox createGroupDropdownTabNode(TabGroupInfo groupInfo, List<TabItem> items) {
        // Evaluate if any tab inside this group is active
        TabItem activeItem = items.stream()
                .filter(t -> Objects.equals(t.route(), activeRoute))
                .findFirst()
                .orElse(null);
        // isSelected and displayItem are frozen into the handlers below; rebuildTabsUi makes fresh
        // ones after each change.
        boolean isSelected = activeItem != null;
        TabItem displayItem = activeItem != null ? activeItem : items.get(0);

        // Carries the same workspace-tab classes as single tabs plus the dropdown class, so shared
        // styling applies to both.
        HBox tabNode = new HBox(5);
        tabNode.setAlignment(Pos.CENTER_LEFT);
        tabNode.getStyleClass().addAll("workspace-tab", "workspace-group-dropdown-tab");
        if (isSelected) tabNode.getStyleClass().add("workspace-tab-selected");
        tabNode.setCursor(javafx.scene.Cursor.HAND);

        // 1. Icon
        FontIcon icon = new FontIcon(displayItem.iconLiteral());
        icon.getStyleClass().add("workspace-tab-icon");
        icon.setMouseTransparent(true);

        // 2. Label
        String titleText = Objects.equals(groupInfo.shortLabel(), displayItem.title()) 
                ? displayItem.title() 
                : groupInfo.shortLabel() + " • " + displayItem.title();
        
        Label titleLabel = new Label(titleText);
        titleLabel.getStyleClass().add("workspace-tab-title");
        // Wider than the single-tab limit of 145; longer titles end with an ellipsis.
        titleLabel.setMaxWidth(155); // To fit chevron, close btn and badge
        titleLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        titleLabel.setMouseTransparent(true);

        // 3. Badge & Chevron
        Label countBadge = new Label(String.valueOf(items.size()));
        countBadge.getStyleClass().add("workspace-group-badge");

        FontIcon chevron = new FontIcon("fas-chevron-down");
        chevron.getStyleClass().add("workspace-group-chevron");

        // 4. Close button
        Button closeBtn = new Button();
        closeBtn.setGraphic(new FontIcon("fas-times"));
        closeBtn.getStyleClass().add("workspace-tab-close-btn");
        closeBtn.setFocusTraversable(false);
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setTooltip(TooltipSupport.create("Close " + displayItem.title() + " (Ctrl+W)", closeBtn));
        // The close button removes only the shown member, not the whole group.
        closeBtn.setOnAction(e -> {
            e.consume();
            closeTab(displayItem.route());
        });
        // Consuming the click on the button keeps it from bubbling to the tab node, whose handler
        // would otherwise select or toggle as well.
        closeBtn.setOnMouseClicked(Event::consume);

        tabNode.getChildren().addAll(icon, titleLabel, countBadge, chevron, closeBtn);

        // Prepare Dropdown dropdown contents
        javafx.scene.control.ContextMenu dropdown = new javafx.scene.control.ContextMenu();
        dropdown.getStyleClass().add("workspace-tab-group-menu");
        // Both menus are handed to PopupThemeSupport along with the tab node they open from.
        com.jalvezo.studio.view.util.PopupThemeSupport.syncContextMenu(dropdown, tabNode);

        // Lists every member with a check mark and an active style on the current one.
        for (TabItem tab : items) {
            boolean isCurrent = Objects.equals(tab.route(), activeRoute);
            MenuItem item = new MenuItem(tab.title() + (isCurrent ? "   ✓" : ""));
            item.setGraphic(new FontIcon(tab.iconLiteral()));
            if (isCurrent) item.getStyleClass().add("dropdown-item-active");
            
            item.setOnAction(e -> {
                // Choosing the already active item does nothing, avoiding a redraw and a repeat
                // callback.
                if (!Objects.equals(activeRoute, tab.route())) {
                    activeRoute = tab.route();
                    rebuildTabsUi();
                    onTabSelect.accept(tab.route());
                }
            });
            dropdown.getItems().add(item);
        }

        // Splits the member list from the close-group action.
        dropdown.getItems().add(new SeparatorMenuItem());

        // Shows the member count as frozen when the node was built.
        MenuItem closeGroupItem = new MenuItem("Close all " + groupInfo.shortLabel() + " tabs (" + items.size() + ")");
        closeGroupItem.setGraphic(new FontIcon("fas-times"));
        closeGroupItem.getStyleClass().add("dropdown-item-danger");
        closeGroupItem.setOnAction(e -> closeGroup(groupInfo.name()));
        dropdown.getItems().add(closeGroupItem);

        // Add Interactions
        tabNode.setOnMouseClicked(event -> {
            // Primary click on an unselected group selects its first member, since displayItem is
            // items[0] whenever no member is active; on a selected group it toggles the member
            // menu.
            if (event.getButton() == MouseButton.PRIMARY) {
                if (!isSelected) {
                    // Switch to first item in group
                    activeRoute = displayItem.route();
                    rebuildTabsUi();
                    onTabSelect.accept(displayItem.route());
                } else {
                    // Pop up same-group selector
                    if (dropdown.isShowing()) {
                        dropdown.hide();
                    } else {
                        dropdown.show(tabNode, javafx.geometry.Side.BOTTOM, 0, 3);
                    }
                }
            } else if (event.getButton() == MouseButton.MIDDLE) {
                // Middle click closes the shown member and is consumed first.
                event.consume();
                closeTab(displayItem.route());
            }
        });

        // Chevron and badge toggle the dropdown
        EventHandler<MouseEvent> openMenuHandler = e -> {
            // Consumed so the tab node's own click handler does not also run and toggle the menu a
            // second time.
            e.consume();
            if (dropdown.isShowing()) {
                dropdown.hide();
            } else {
                dropdown.show(tabNode, javafx.geometry.Side.BOTTOM, 0, 3);
            }
        };
        // The label and icon are mouse-transparent so clicks reach the tab, but chevron and badge
        // must receive clicks to open the menu directly.
        chevron.setMouseTransparent(false);
        chevron.setCursor(javafx.scene.Cursor.HAND);
        chevron.setOnMouseClicked(openMenuHandler);

        countBadge.setMouseTransparent(false);
        countBadge.setCursor(javafx.scene.Cursor.HAND);
        countBadge.setOnMouseClicked(openMenuHandler);

        // Custom Context Menu for group items
        ContextMenu rightClickMenu = new ContextMenu();
        rightClickMenu.getStyleClass().add("workspace-tab-group-menu");
        com.jalvezo.studio.view.util.PopupThemeSupport.syncContextMenu(rightClickMenu, tabNode);
        // Unlike the single-tab menu, this one closes the group instead of offering
        // close-to-the-right.
        MenuItem rcClose = new MenuItem("Close " + displayItem.title());
        rcClose.setGraphic(new FontIcon("fas-times"));
        rcClose.setOnAction(e -> closeTab(displayItem.route()));

        MenuItem rcCloseOthers = new MenuItem("Close Other Tabs");
        rcCloseOthers.setGraphic(new FontIcon("fas-clone"));
        rcCloseOthers.setOnAction(e -> closeOtherTabs(displayItem.route()));

        MenuItem rcCloseGroup = new MenuItem("Close all " + groupInfo.shortLabel() + " tabs");
        rcCloseGroup.setGraphic(new FontIcon("fas-layer-group"));
        rcCloseGroup.setOnAction(e -> closeGroup(groupInfo.name()));

        rightClickMenu.getItems().addAll(rcClose, rcCloseOthers, rcCloseGroup);
        // Shown at the pointer's screen position rather than anchored to the node.
        tabNode.setOnContextMenuRequested(event -> rightClickMenu.show(tabNode, event.getScreenX(), event.getScreenY()));

        // The tooltip text includes the member count at build time.
        TooltipSupport.install(tabNode, groupInfo.shortLabel() + " (" + items.size() + " tabs) • Click to switch");

        return tabNode;
    }

    /**
     * Draws one tab with icon, truncated title and close button, wired for select, middle-click
     * close and a right-click menu.
     */
    private HBox createSingleTabNode(TabItem tab) {
        // Frozen for this build; the next rebuild recomputes it.
        boolean isSelected = Objects.equals(tab.route(), activeRoute);

        HBox tabNode = new HBox(6);
        tabNode.setAlignment(Pos.CENTER_LEFT);
        tabNode.getStyleClass().add("workspace-tab");
        tabNode.setCursor(javafx.scene.Cursor.HAND);
        if (isSelected) {
            tabNode.getStyleClass().add("workspace-tab-selected");
        }

        FontIcon icon = new FontIcon(tab.iconLiteral());
        icon.getStyleClass().add("workspace-tab-icon");
        icon.setMouseTransparent(true);

        Label titleLabel = new Label(tab.title());
        titleLabel.getStyleClass().add("workspace-tab-title");
        // Titles longer than 145 pixels end with an ellipsis.
        titleLabel.setMaxWidth(145);
        titleLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        titleLabel.setMouseTransparent(true);

        Button closeBtn = new Button();
        closeBtn.setGraphic(new FontIcon("fas-times"));
        closeBtn.getStyleClass().add("workspace-tab-close-btn");
        closeBtn.setFocusTraversable(false);
        closeBtn.setCursor(javafx.scene.Cursor.HAND);
        closeBtn.setTooltip(TooltipSupport.create("Close tab (Ctrl+W)", closeBtn));
        closeBtn.setOnAction(e -> {
            e.consume();
            closeTab(tab.route());
        });
        // Stops the button click from reaching the tab node and selecting the tab being closed.
        closeBtn.setOnMouseClicked(Event::consume);

        tabNode.getChildren().addAll(icon, titleLabel, closeBtn);

        // Custom Hover tooltip
        TooltipSupport.install(tabNode, tab.title());

        // Mouse Click and Context Menu interactions
        tabNode.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // Clicking the tab that is already active does nothing, so no redraw and no repeat
                // callback.
                if (!Objects.equals(activeRoute, tab.route())) {
                    activeRoute = tab.route();
                    rebuildTabsUi();
                    onTabSelect.accept(tab.route());
                }
            } else if (event.getButton() == MouseButton.MIDDLE) {
                // Middle click closes this tab, with the same neighbour selection as the close
                // button.
                event.consume();
                closeTab(tab.route());
            }
        });

        // Uses the same style class as the group menus so both look alike.
        ContextMenu cm = new ContextMenu();
        cm.getStyleClass().add("workspace-tab-group-menu");
        com.jalvezo.studio.view.util.PopupThemeSupport.syncContextMenu(cm, tabNode);

        MenuItem closeItem = new MenuItem("Close Tab");
        closeItem.setGraphic(new FontIcon("fas-times"));
        closeItem.setOnAction(e -> closeTab(tab.route()));

        MenuItem closeOthersItem = new MenuItem("Close Other Tabs");
        closeOthersItem.setGraphic(new FontIcon("fas-clone"));
        closeOthersItem.setOnAction(e -> closeOtherTabs(tab.route()));

        MenuItem closeRightItem = new MenuItem("Close Tabs to the Right");
        closeRightItem.setGraphic(new FontIcon("fas-arrow-right"));
        closeRightItem.setOnAction(e -> closeTabsToRight(tab.route()));

        cm.getItems().addAll(closeItem, closeOthersItem, closeRightItem);
        // Opened at the pointer's screen position.
        tabNode.setOnContextMenuRequested(event -> cm.show(tabNode, event.getScreenX(), event.getScreenY()));

        return tabNode;
    }

    /**
     * Map Navigation route to tab grouping meta properties.
     * Uses the sections and groups of ShellNavigation first, then falls back to route keywords.
     */
    public static TabGroupInfo resolveGroupInfo(String route) {
        // Null or blank routes fall straight to the General group.
        if (route == null || route.isBlank()) {
            return new TabGroupInfo("General", "General", "#64748b", "fas-layer-group");
        }

        // 1. First attempt to resolve dynamically from ShellNavigation sections
        for (ShellNavigation.NavSection section : ShellNavigation.sections()) {
            // The first group holding an item whose route equals this one, ignoring case, decides
            // the result through its section title and group label.
            for (ShellNavigation.NavGroup group : section.groups()) {
                boolean matches = false;
                for (ShellNavigation.NavItem item : group.items()) {
                    if (item.route().equalsIgnoreCase(route)) {
                        matches = true;
                        break;
                    }
                }
                if (matches) {
                    return mapSectionGroupToTabGroup(section.title(), group.label());
                }
            }
        }

        // 2. Fallback using keyword analysis
        String rLower = route.toLowerCase(Locale.ROOT);
        // Checks run in order and the first substring match wins, so "cronjobs" contains "job" and
        // becomes Batch while "nodeviewer" becomes Cluster. A route matching nothing lands in
        // General.
        if (rLower.contains("pod") || rLower.contains("deploy") || rLower.contains("daemon") || rLower.contains("stateful") || rLower.contains("replicaset") || rLower.contains("workload")) {
            return new TabGroupInfo("Workloads", "Workloads", "#0284c7", "fas-box"); // Blue
        }
        if (rLower.contains("job") || rLower.contains("cron") || rLower.contains("batch") || rLower.contains("schedul")) {
            return new TabGroupInfo("Batch", "Batch", "#0ea5e9", "fas-calendar-alt"); // Sky Blue
        }
        if (rLower.contains("service") || rLower.contains("ingress") || rLower.contains("portforward") || rLower.contains("endpoint") || rLower.contains("topolog") || rLower.contains("traffic") || rLower.contains("network")) {
            return new TabGroupInfo("Traffic", "Traffic", "#06b6d4", "fas-project-diagram"); // Cyan
        }
        if (rLower.contains("pvc") || rLower.contains("storageclass") || rLower.contains("persistentvolume") || rLower.contains("storage")) {
            return new TabGroupInfo("Storage", "Storage", "#8b5cf6", "fas-database"); // Violet
        }
        if (rLower.contains("node") || rLower.contains("namespace") || rLower.contains("cluster") || rLower.contains("helm") || rLower.contains("crd")) {
            return new TabGroupInfo("Cluster", "Cluster Ops", "#10b981", "fas-server"); // Emerald
        }
        if (rLower.contains("container") || rLower.contains("image") || rLower.contains("volume") || rLower.contains("network") || rLower.contains("docker")) {
            return new TabGroupInfo("Containers", "Containers", "#14b8a6", "fas-boxes"); // Teal
        }
        if (rLower.contains("build") || rLower.contains("hub") || rLower.contains("registry")) {
            return new TabGroupInfo("Builds", "Builds", "#38bdf8", "fas-tools"); // Sky Blue
        }

        // General groups never collapse into a dropdown, as rebuildTabsUi checks for this name.
        return new TabGroupInfo("General", "General", "#64748b", "fas-layer-group");
    }

    /**
     * Classifies by lower-cased section title and group label; null inputs become empty strings
     * and so match nothing.
     */
    private static TabGroupInfo mapSectionGroupToTabGroup(String sectionTitle, String groupLabel) {
        String gl = groupLabel != null ? groupLabel.toLowerCase(Locale.ROOT) : "";
        String st = sectionTitle != null ? sectionTitle.toLowerCase(Locale.ROOT) : "";

        // The section test comes before any label test, so a container section whose label
        // contains "build" or "registry" becomes Builds and every other label in it becomes
        // Containers.
        if (st.contains("container")) {
            if (gl.contains("build") || gl.contains("registry")) {
                return new TabGroupInfo("Builds", "Builds", "#38bdf8", "fas-industry");
            }
            return new TabGroupInfo("Containers", "Containers", "#14b8a6", "fas-boxes");
        }

        // Label checks run in order and the first hit decides; a label containing both "config"
        // and "storage" ends up in Config.
        if (gl.contains("workload") || gl.contains("runtime")) {
            return new TabGroupInfo("Workloads", "Workloads", "#0284c7", "fas-box");
        }
        if (gl.contains("batch") || gl.contains("schedul")) {
            return new TabGroupInfo("Batch", "Batch", "#0ea5e9", "fas-calendar-alt");
        }
        if (gl.contains("traffic") || gl.contains("access")) {
            return new TabGroupInfo("Traffic", "Traffic", "#06b6d4", "fas-project-diagram");
        }
        if (gl.contains("config") || gl.contains("identity")) {
            return new TabGroupInfo("Config", "Config", "#f59e0b", "fas-key");
        }
        if (gl.contains("storage") || gl.contains("volume")) {
            return new TabGroupInfo("Storage", "Storage", "#8b5cf6", "fas-database");
        }
        if (gl.contains("cluster") || gl.contains("ops")) {
            return new TabGroupInfo("Cluster", "Cluster Ops", "#10b981", "fas-server");
        }

        // Labels matching no keyword give General, even though the route was found in the
        // navigation.
        return new TabGroupInfo("General", "General", "#64748b", "fas-layer-group");
    }

    private static String toRgba(String hexColor, double alpha) {
        if (hexColor == null || !hexColor.startsWith("#") || hexColor.length() < 7) {
            return String.format(Locale.ROOT, "rgba(2, 132, 199, %.2f)", alpha);
        }
        try {
            int r = Integer.parseInt(hexColor.substring(1, 3), 16);
            int g = Integer.parseInt(hexColor.substring(3, 5), 16);
            int b = Integer.parseInt(hexColor.substring(5, 7), 16);
            return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.2f)", r, g, b, alpha);
        } catch (NumberFormatException e) {
            return String.format(Locale.ROOT, "rgba(2, 132, 199, %.2f)", alpha);
        }
    }

    /**
     * Picks an icon from the first substring that the lower-cased route contains, or the
     * layer-group icon when none match.
     */
    private String resolveDefaultIcon(String route) {
        if (route == null) return "fas-layer-group";
        String lower = route.toLowerCase(Locale.ROOT);
        if (lower.contains("pod")) return "fas-cube";
        if (lower.contains("deploy")) return "fas-layer-group";
        if (lower.contains("daemon")) return "fas-sync-alt";
        if (lower.contains("stateful")) return "fas-database";
        if (lower.contains("job")) return "fas-play-circle";
        if (lower.contains("cron")) return "fas-calendar-alt";
        if (lower.contains("service")) return "fas-share-alt";
        if (lower.contains("ingress")) return "fas-ethernet";
        if (lower.contains("portforward")) return "fas-exchange-alt";
        if (lower.contains("endpoint")) return "fas-crosshairs";
        if (lower.contains("topology")) return "fas-project-diagram";
        if (lower.contains("config")) return "fas-file-code";
        if (lower.contains("secret")) return "fas-key";
        if (lower.contains("account")) return "fas-user-shield";
        if (lower.contains("node")) return "fas-server";
        if (lower.contains("event")) return "fas-bell";
        if (lower.contains("cluster")) return "fas-globe";
        if (lower.contains("namespace")) return "fas-folder";
        // Checked before "helm" because "helmstore" also contains "helm" and would otherwise get
        // the parachute icon.
        if (lower.contains("helmstore")) return "fas-store";
        if (lower.contains("helm")) return "fas-parachute-box";
        if (lower.contains("crd")) return "fas-code";
        if (lower.contains("container")) return "fas-boxes";
        if (lower.contains("image")) return "fas-tags";
        if (lower.contains("volume")) return "fas-hdd";
        if (lower.contains("network")) return "fas-network-wired";
        if (lower.contains("build")) return "fas-hammer";
        if (lower.contains("hub")) return "fas-cloud";
        if (lower.contains("terminal")) return "fas-terminal";
        // The short "ai" test sits near the end, so routes already matched by earlier substrings
        // keep those icons.
        if (lower.contains("assistant") || lower.contains("ai")) return "fas-robot";
        if (lower.contains("audit")) return "fas-clipboard-list";
        if (lower.contains("home")) return "fas-home";
        if (lower.contains("dashboard")) return "fas-tachometer-alt";
        // Also the result for routes with no known keyword.
        return "fas-layer-group";
    }
}
