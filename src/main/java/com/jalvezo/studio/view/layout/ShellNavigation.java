/*
 * Holds the application's fixed navigation tree as constant immutable records. Sections hold
 * groups, groups hold items, and every item carries a route string and a workspace. Home and the
 * Studio Tools items sit outside the sections and are checked separately. All lookups scan the
 * tree in declaration order and return the first match, so earlier entries shadow later ones with
 * the same route or label. The aliases "Dashboard", "KubernetesDashboard" and
 * "ContainersDashboard" are treated as Home by findItem and trailOf.
 */
package com.jalvezo.studio.view.layout;

import java.util.List;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeBrands;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;

public final class ShellNavigation {

private ShellNavigation() {
}

public enum Workspace {
KUBERNETES,
CONTAINERS,
PLATFORM
}

/**
 * route is the key every lookup matches with String.equals, so it is case-sensitive; text is the
 * label shown and matched case-insensitively by routeForLabel.
 */
public record NavItem(String text, Ikon icon, String route, Workspace workspace) {}

public record NavGroup(String label, Ikon icon, List<NavItem> items) {
/**
 * The first item stands in as the group's landing entry; an empty group yields null.
 */
public NavItem dashboard() {
return items.isEmpty() ? null : items.get(0);
}

/**
 * Returns all items, the first one included.
 */
public List<NavItem> resourceItems() {
return items;
}
}

/**
 * dashboard is not scanned by the route lookups; the Kubernetes section uses HOME and the
 * Containers section repeats an item that also appears in its first group.
 */
public record NavSection(String title, Ikon icon, Workspace workspace, NavItem dashboard, List<NavGroup> groups) {}

public record Trail(String sectionLabel, String groupLabel, String currentLabel, String backRoute) {}

private static final NavItem HOME = new NavItem("Home", Feather.HOME, "Home", Workspace.PLATFORM);

private static final NavGroup KUBERNETES_CLUSTER_GROUP = new NavGroup("Cluster Infrastructure", FontAwesomeSolid.SERVER, List.of(
new NavItem("Topology", FontAwesomeSolid.PROJECT_DIAGRAM, "Topology", Workspace.KUBERNETES),
new NavItem("Clusters", FontAwesomeSolid.GLOBE, "Clusters", Workspace.KUBERNETES)
));

private static final NavGroup STUDIO_TOOLS_GROUP = new NavGroup("Studio Tools", FontAwesomeSolid.TOOLS, List.of(
new NavItem("Audit Log", FontAwesomeSolid.CLIPBOARD_LIST, "AuditLog", Workspace.PLATFORM),
new NavItem("AI Assistant", FontAwesomeSolid.ROBOT, "AIAssistant", Workspace.PLATFORM),
new NavItem("Terminal", FontAwesomeSolid.TERMINAL, "Terminal", Workspace.PLATFORM)
));

private static final List<NavSection> SECTIONS = List.of(
new NavSection("Kubernetes", Feather.COMPASS, Workspace.KUBERNETES,
HOME,
List.of(
KUBERNETES_CLUSTER_GROUP,
new NavGroup("Runtime & Workloads", FontAwesomeSolid.CUBES, List.of(
new NavItem("Pods", FontAwesomeSolid.CUBE, "Pods", Workspace.KUBERNETES),
new NavItem("Deployments", FontAwesomeSolid.LAYER_GROUP, "Deployments", Workspace.KUBERNETES),
new NavItem("StatefulSets", FontAwesomeSolid.DATABASE, "StatefulSets", Workspace.KUBERNETES),
new NavItem("DaemonSets", FontAwesomeSolid.SYNC_ALT, "DaemonSets", Workspace.KUBERNETES)
)),
new NavGroup("Batch & Scheduling", FontAwesomeSolid.CLOCK, List.of(
new NavItem("Jobs", FontAwesomeSolid.PLAY_CIRCLE, "Jobs", Workspace.KUBERNETES),
new NavItem("CronJobs", FontAwesomeSolid.CALENDAR_ALT, "CronJobs", Workspace.KUBERNETES)
)),
new NavGroup("Traffic & Access", FontAwesomeSolid.NETWORK_WIRED, List.of(
new NavItem("Services", FontAwesomeSolid.SHARE_ALT, "Services", Workspace.KUBERNETES),
new NavItem("Port Forwards", FontAwesomeSolid.EXCHANGE_ALT, "PortForwards", Workspace.KUBERNETES),
new NavItem("Ingress", FontAwesomeSolid.ETHERNET, "Ingress", Workspace.KUBERNETES),
new NavItem("Endpoints", FontAwesomeSolid.CROSSHAIRS, "Endpoints", Workspace.KUBERNETES)
)),
new NavGroup("Config & Identity", FontAwesomeSolid.SHIELD_ALT, List.of(
new NavItem("ConfigMaps", FontAwesomeSolid.FILE_CODE, "ConfigMaps", Workspace.KUBERNETES),
new NavItem("Secrets", FontAwesomeSolid.KEY, "Secrets", Workspace.KUBERNETES),
new NavItem("ServiceAccounts", FontAwesomeSolid.USER_SHIELD, "ServiceAccounts", Workspace.KUBERNETES)
)),
new NavGroup("Storage & Volumes", FontAwesomeSolid.HDD, List.of(
new NavItem("PersistentVolumeClaims", FontAwesomeSolid.DATABASE, "PersistentVolumeClaims", Workspace.KUBERNETES),
new NavItem("StorageClasses", FontAwesomeSolid.SLIDERS_H, "StorageClasses", Workspace.KUBERNETES)
)),
new NavGroup("Cluster Ops", FontAwesomeSolid.MICROCHIP, List.of(
new NavItem("Events", FontAwesomeSolid.BELL, "Events", Workspace.KUBERNETES),
new NavItem("Nodes", FontAwesomeSolid.SERVER, "Nodes", Workspace.KUBERNETES),
new NavItem("Namespaces", FontAwesomeSolid.FOLDER, "Namespaces", Workspace.KUBERNETES),
new NavItem("Helm Releases", FontAwesomeSolid.PARACHUTE_BOX, "HelmReleases", Workspace.KUBERNETES),
new NavItem("Helm Store & Repos", FontAwesomeSolid.STORE, "HelmStore", Workspace.KUBERNETES),
new NavItem("CRDs & Operators", FontAwesomeSolid.CODE, "CRDs", Workspace.KUBERNETES)
))
)
),
new NavSection("Containers", FontAwesomeBrands.DOCKER, Workspace.CONTAINERS,
new NavItem("Containers", FontAwesomeSolid.BOXES, "DockerContainers", Workspace.CONTAINERS),
List.of(
new NavGroup("Runtime Fleet", FontAwesomeBrands.DOCKER, List.of(
new NavItem("Containers", FontAwesomeSolid.BOXES, "DockerContainers", Workspace.CONTAINERS),
new NavItem("Images", FontAwesomeSolid.TAGS, "DockerImages", Workspace.CONTAINERS),
new NavItem("Volumes", FontAwesomeSolid.HDD, "DockerVolumes", Workspace.CONTAINERS),
new NavItem("Networks", FontAwesomeSolid.NETWORK_WIRED, "DockerNetworks", Workspace.CONTAINERS)
)),
new NavGroup("Build & Registry", FontAwesomeSolid.INDUSTRY, List.of(
new NavItem("Builds", FontAwesomeSolid.HAMMER, "DockerBuilds", Workspace.CONTAINERS),
new NavItem("Docker Hub", FontAwesomeSolid.CLOUD, "DockerHub", Workspace.CONTAINERS)
))
)
)
);

/**
 * The same list object as the Studio Tools group's items, so bottom actions and that group never
 * diverge.
 */
private static final List<NavItem> BOTTOM_ACTIONS = STUDIO_TOOLS_GROUP.items();

public static List<NavSection> sections() {
return SECTIONS;
}

public static List<NavItem> bottomActions() {
return BOTTOM_ACTIONS;
}

public static NavGroup studioToolsGroup() {
return STUDIO_TOOLS_GROUP;
}

public static NavItem home() {
return HOME;
}

public static Workspace workspaceOf(String route) {
NavItem item = findItem(route);
// Unknown or null routes fall back to PLATFORM, and so does Home because HOME is tagged PLATFORM.
return item != null ? item.workspace() : Workspace.PLATFORM;
}

public static String titleOf(String route) {
NavItem item = findItem(route);
// Unknown routes return the route string itself as the title, so callers always get some text for
// a known-looking route.
return item != null ? item.text() : route;
}

/**
 * Turns a free-text label into a route. Helm aliases are checked first, then each section's
 * dashboard text, group labels and item texts, then bottom actions and Home. The first
 * case-insensitive match wins.
 */
public static String routeForLabel(String label) {
if (label == null || label.isBlank()) return null;

// Explicitly catch Helm Releases
if ("Helm".equalsIgnoreCase(label) || "Helm Releases".equalsIgnoreCase(label)) {
return "HelmReleases";
}

// Explicitly catch Helm Repositories / Helm Store
if ("Helm Store".equalsIgnoreCase(label) ||
    "Helm Store & Repos".equalsIgnoreCase(label) ||
    "HelmRepositories".equalsIgnoreCase(label) ||
    "HelmRepos".equalsIgnoreCase(label) ||
    "HelmApps".equalsIgnoreCase(label) ||
    "Helm Apps".equalsIgnoreCase(label)) {
return "HelmStore";
}

for (NavSection section : SECTIONS) {
    // "Home" matches the Kubernetes dashboard here and yields "Home"; "Containers" matches the
    // Containers dashboard and yields "DockerContainers".
    if (section.dashboard() != null && section.dashboard().text().equalsIgnoreCase(label)) {
        return section.dashboard().route();
    }
    for (NavGroup group : section.groups()) {
        if (group.label().equalsIgnoreCase(label)) {
            // A group label maps to its first item, e.g. "Traffic & Access" gives "Services".
            return group.items().isEmpty() ? null : group.items().get(0).route();
        }
        for (NavItem item : group.items()) {
            if (item.text().equalsIgnoreCase(label)) {
                return item.route();
            }
        }
    }
}
for (NavItem item : BOTTOM_ACTIONS) {
    if (item.text().equalsIgnoreCase(label)) {
        return item.route();
    }
}
if (HOME.text().equalsIgnoreCase(label)) {
    return HOME.route();
}
// Null, blank and unmatched labels all return null, so callers must handle a missing route.
return null;
}

public static Trail trailOf(String route) {
// Dashboard aliases are rewritten before the lookup so they produce the Home breadcrumb.
if ("Dashboard".equals(route) || "KubernetesDashboard".equals(route) || "ContainersDashboard".equals(route)) route = "Home";
if (HOME.route().equals(route)) {
return new Trail("JalveZo", null, "Home Dashboard", HOME.route());
}

for (NavSection section : SECTIONS) {
for (NavGroup group : section.groups()) {
for (NavItem item : group.items()) {
if (item.route().equals(route)) {
return new Trail(section.title(), group.label(), item.text(), item.route());
}
}
}
}

for (NavItem item : BOTTOM_ACTIONS) {
if (item.route().equals(route)) {
// Bottom actions have no section or group, so their own text fills both the section and current
// labels.
return new Trail(item.text(), null, item.text(), item.route());
}
}

// Unknown routes give no trail.
return null;
}

public static boolean isWorkspaceRoute(String route, ShellNavigation.Workspace workspace) {
return workspaceOf(route) == workspace;
}

public static NavGroup groupForRoute(String route) {
// Only group items are scanned, so Home, dashboard aliases and bottom-action routes return null
// here and in sectionForRoute.
for (NavSection section : SECTIONS) {
for (NavGroup group : section.groups()) {
for (NavItem item : group.items()) {
if (item.route().equals(route)) {
return group;
}
}
}
}
return null;
}

public static NavSection sectionForRoute(String route) {
for (NavSection section : SECTIONS) {
for (NavGroup group : section.groups()) {
for (NavItem item : group.items()) {
if (item.route().equals(route)) {
return section;
}
}
}
}
return null;
}

private static NavItem findItem(String route) {
// Null is not an error here: every equals check fails and the method returns null.
if ("Dashboard".equals(route) || "KubernetesDashboard".equals(route) || "ContainersDashboard".equals(route) || HOME.route().equals(route)) return HOME;
for (NavSection section : SECTIONS) {
for (NavGroup group : section.groups()) {
for (NavItem item : group.items()) {
if (item.route().equals(route)) {
return item;
}
}
}
}
for (NavItem item : BOTTOM_ACTIONS) {
if (item.route().equals(route)) {
return item;
}
}
return null;
}
}
