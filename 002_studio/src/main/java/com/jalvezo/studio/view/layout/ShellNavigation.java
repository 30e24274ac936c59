/*
 * Holds the studio's fixed navigation tree and answers route and label lookups against it for the
 * shell. Two sections, Kubernetes and Containers, each carry a dashboard item and a list of
 * groups. In each group the first item doubles as the group dashboard and the rest are resource
 * pages. A Home item and three bottom actions sit outside the sections and belong to the platform
 * workspace. Lookups walk the same constants in declaration order and return the first match, so
 * an entry's position decides which one wins when text repeats. The tree is built once from
 * List.of constants and is not changed afterwards.
 */
package com.jalvezo.studio.view.layout;

import java.util.List;

import org.kordamp.ikonli.feather.Feather;

public final class ShellNavigation {

    /**
     * Home is not part of SECTIONS, so findItem, routeForLabel and trailOf test it on their own,
     * while groupForRoute and sectionForRoute never return anything for it.
     */
    private static final NavItem HOME = new NavItem("Home", Feather.HOME, "Home", Workspace.PLATFORM);
    /**
     * trailOf and findItem rewrite the bare route "Dashboard" to this item's route before
     * searching.
     */
    private static final NavItem KUBERNETES_DASHBOARD = new NavItem(
            "Kubernetes Dashboard", Feather.ACTIVITY, "KubernetesDashboard", Workspace.KUBERNETES
    );
    private static final NavItem CONTAINERS_DASHBOARD = new NavItem(
            "Containers Dashboard", Feather.ACTIVITY, "ContainersDashboard", Workspace.CONTAINERS
    );

    /**
     * In each NavGroup the first item must be the group's own dashboard, because
     * NavGroup.dashboard() reads index 0 and resourceItems() skips it. Its text equals the group
     * label here, so both label forms resolve to the same route.
     */
    private static final List<NavSection> SECTIONS = List.of(
            new NavSection("Kubernetes", Feather.SERVER, Workspace.KUBERNETES, KUBERNETES_DASHBOARD, List.of(
                    new NavGroup("Runtime & Workloads", Feather.BOX, List.of(
                            new NavItem("Runtime & Workloads", Feather.BOX, "WorkloadsDashboard", Workspace.KUBERNETES),
                            new NavItem("Pods", Feather.BOX, "Pods", Workspace.KUBERNETES),
                            new NavItem("Deployments", Feather.LAYERS, "Deployments", Workspace.KUBERNETES),
                            new NavItem("StatefulSets", Feather.DATABASE, "StatefulSets", Workspace.KUBERNETES),
                            new NavItem("DaemonSets", Feather.REFRESH_CCW, "DaemonSets", Workspace.KUBERNETES))),
                    new NavGroup("Batch & Scheduling", Feather.CALENDAR, List.of(
                            new NavItem("Batch & Scheduling", Feather.CALENDAR, "BatchSchedulingDashboard", Workspace.KUBERNETES),
                            new NavItem("Jobs", Feather.PLAY_CIRCLE, "Jobs", Workspace.KUBERNETES),
                            new NavItem("CronJobs", Feather.CALENDAR, "CronJobs", Workspace.KUBERNETES))),
                    new NavGroup("Traffic & Access", Feather.SHARE_2, List.of(
                            new NavItem("Traffic & Access", Feather.SHARE_2, "TrafficAccessDashboard", Workspace.KUBERNETES),
                            new NavItem("Services", Feather.SHARE_2, "Services", Workspace.KUBERNETES),
                            new NavItem("Port Forwards", Feather.RADIO, "PortForwards", Workspace.KUBERNETES),
                            new NavItem("Ingress", Feather.LOG_IN, "Ingress", Workspace.KUBERNETES),
                            new NavItem("Endpoints", Feather.GIT_BRANCH, "Endpoints", Workspace.KUBERNETES))),
                    new NavGroup("Config & Identity", Feather.LOCK, List.of(
                            new NavItem("Config & Identity", Feather.LOCK, "ConfigIdentityDashboard", Workspace.KUBERNETES),
                            new NavItem("ConfigMaps", Feather.FILE_TEXT, "ConfigMaps", Workspace.KUBERNETES),
                            new NavItem("Secrets", Feather.LOCK, "Secrets", Workspace.KUBERNETES),
                            new NavItem("ServiceAccounts", Feather.USERS, "ServiceAccounts", Workspace.KUBERNETES))),
                    new NavGroup("Cluster Ops", Feather.SERVER, List.of(
                            new NavItem("Cluster Ops", Feather.SERVER, "ClusterOpsDashboard", Workspace.KUBERNETES),
                            new NavItem("Clusters", Feather.GLOBE, "Clusters", Workspace.KUBERNETES),
                            new NavItem("Nodes", Feather.SERVER, "Nodes", Workspace.KUBERNETES),
                            new NavItem("Namespaces", Feather.LAYERS, "Namespaces", Workspace.KUBERNETES),
                            new NavItem("Helm", Feather.PACKAGE, "HelmReleases", Workspace.KUBERNETES))))),
            new NavSection("Containers", Feather.PACKAGE, Workspace.CONTAINERS, CONTAINERS_DASHBOARD, List.of(
                    new NavGroup("Runtime", Feather.BOX, List.of(
                            new NavItem("Runtime", Feather.BOX, "ContainersRuntimeDashboard", Workspace.CONTAINERS),
                            new NavItem("Containers", Feather.BOX, "DockerContainers", Workspace.CONTAINERS),
                            new NavItem("Images", Feather.PACKAGE, "DockerImages", Workspace.CONTAINERS),
                            new NavItem("Volumes", Feather.DATABASE, "DockerVolumes", Workspace.CONTAINERS),
                            new NavItem("Networks", Feather.SHARE_2, "DockerNetworks", Workspace.CONTAINERS))),
                    new NavGroup("Build & Registry", Feather.PLAY_CIRCLE, List.of(
                            new NavItem("Build & Registry", Feather.PLAY_CIRCLE, "ContainersDeliveryDashboard", Workspace.CONTAINERS),
                            new NavItem("Builds", Feather.PLAY_CIRCLE, "DockerBuilds", Workspace.CONTAINERS),
                            new NavItem("Docker Hub", Feather.GLOBE, "DockerHub", Workspace.CONTAINERS))))));

    /**
     * Bottom actions are searched after all sections, so a section item with the same text or
     * route would shadow them.
     */
    private static final List<NavItem> BOTTOM_ACTIONS = List.of(
            new NavItem("Audit Log", Feather.FILE_TEXT, "AuditLog", Workspace.PLATFORM),
            new NavItem("AI Assistant", Feather.ZAP, "AIAssistant", Workspace.PLATFORM),
            new NavItem("Terminal", Feather.TERMINAL, "Terminal", Workspace.PLATFORM)
    );

    private ShellNavigation() {}

    public static List<NavSection> sections() {
        return SECTIONS;
    }

    public static List<NavItem> bottomActions() {
        return BOTTOM_ACTIONS;
    }

    public static NavItem home() {
        return HOME;
    }

    /**
     * Unknown routes, null included, fall back to PLATFORM instead of failing: "Pods" gives
     * KUBERNETES, while an unrecognised name gives PLATFORM.
     */
    public static Workspace workspaceOf(String route) {
        NavItem item = findItem(route);
        return item != null ? item.workspace() : Workspace.PLATFORM;
    }

    /**
     * Returns the matched item's display text, or the route itself when nothing matches, so an
     * unknown route is shown by its raw name; for example "DockerImages" becomes "Images".
     */
    public static String titleOf(String route) {
        NavItem item = findItem(route);
        return item != null ? item.text() : route;
    }

    /**
     * Compares case-insensitively in this order: section dashboard text, then for each group its
     * dashboard text or label, then the group's items, then bottom actions, then Home. Null or
     * blank input gives null. For example "pods" gives "Pods" and "cluster ops" gives
     * "ClusterOpsDashboard". "containers" gives "DockerContainers", because the section title is
     * never compared.
     */
    public static String routeForLabel(String label) {
        if (label == null || label.isBlank()) {
            return null;
        }

        for (NavSection section : SECTIONS) {
            if (section.dashboard().text().equalsIgnoreCase(label)) {
                return section.dashboard().route();
            }
            for (NavGroup group : section.groups()) {
                if (group.dashboard().text().equalsIgnoreCase(label) || group.label().equalsIgnoreCase(label)) {
                    return group.dashboard().route();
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
        return null;
    }

    /**
     * Builds the breadcrumb for a route: section label, an optional group label, the current label
     * and the route a back action goes to. Group dashboards point back to their section dashboard
     * and resource items to their group dashboard. For example "Jobs" gives Kubernetes / Batch &
     * Scheduling / Jobs with back route "BatchSchedulingDashboard". An unknown route gives null.
     */
    public static Trail trailOf(String route) {
        // The same "Dashboard" alias as in findItem, so titles and trails agree for it.
        String normalized = "Dashboard".equals(route) ? KUBERNETES_DASHBOARD.route() : route;
        if (HOME.route().equals(normalized)) {
            // Home and the bottom actions are top level: their trail repeats their own text as
            // section and current label and points back to themselves.
            return new Trail(HOME.text(), null, HOME.text(), HOME.route());
        }

        for (NavSection section : SECTIONS) {
            if (section.dashboard().route().equals(normalized)) {
                return new Trail(section.title(), null, section.dashboard().text(), section.dashboard().route());
            }
            for (NavGroup group : section.groups()) {
                // Group dashboards are tested before the item loop, so the same item at index 0 of
                // items never produces the three-part trail.
                if (group.dashboard().route().equals(normalized)) {
                    return new Trail(section.title(), null, group.label(), section.dashboard().route());
                }
                for (NavItem item : group.items()) {
                    if (item.route().equals(normalized)) {
                        return new Trail(section.title(), group.label(), item.text(), group.dashboard().route());
                    }
                }
            }
        }

        for (NavItem item : BOTTOM_ACTIONS) {
            if (item.route().equals(normalized)) {
                return new Trail(item.text(), null, item.text(), item.route());
            }
        }
        return null;
    }

    /**
     * Because workspaceOf maps unknown routes to PLATFORM, any unrecognised route counts as a
     * PLATFORM route here.
     */
    public static boolean isWorkspaceRoute(String route, Workspace workspace) {
        return workspaceOf(route) == workspace;
    }

    /**
     * Only group dashboard routes match. Resource routes such as "Pods", and the "Dashboard"
     * alias, give null.
     */
    public static NavGroup groupForRoute(String route) {
        for (NavSection section : SECTIONS) {
            for (NavGroup group : section.groups()) {
                if (group.dashboard().route().equals(route)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Finds the owning section for a section dashboard, group dashboard or resource route, with no
     * "Dashboard" alias; Home and bottom actions give null.
     */
    public static NavSection sectionForRoute(String route) {
        for (NavSection section : SECTIONS) {
            if (section.dashboard().route().equals(route)) {
                return section;
            }
            for (NavGroup group : section.groups()) {
                if (group.dashboard().route().equals(route)) {
                    return section;
                }
                for (NavItem item : group.resourceItems()) {
                    if (item.route().equals(route)) {
                        return section;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Backs workspaceOf and titleOf, and searches in the same order as trailOf so both name the
     * same item for a route.
     */
    private static NavItem findItem(String route) {
        String normalized = "Dashboard".equals(route) ? KUBERNETES_DASHBOARD.route() : route;
        for (NavSection section : SECTIONS) {
            if (section.dashboard().route().equals(normalized)) {
                return section.dashboard();
            }
            for (NavGroup group : section.groups()) {
                if (group.dashboard().route().equals(normalized)) {
                    return group.dashboard();
                }
                for (NavItem item : group.items()) {
                    if (item.route().equals(normalized)) {
                        return item;
                    }
                }
            }
        }
        for (NavItem item : BOTTOM_ACTIONS) {
            if (item.route().equals(normalized)) {
                return item;
            }
        }
        return HOME.route().equals(normalized) ? HOME : null;
    }

    public enum Workspace {
        KUBERNETES,
        CONTAINERS,
        PLATFORM
    }

    public record NavSection(
            String title,
            Feather icon,
            Workspace workspace,
            NavItem dashboard,
            List<NavGroup> groups
    ) {}

    public record NavGroup(
            String label,
            Feather icon,
            List<NavItem> items
    ) {
        /**
         * By the convention above the dashboard is the first item, so a group needs at least one
         * item.
         */
        public NavItem dashboard() {
            return items.get(0);
        }

        /**
         * A view of the items after the dashboard, empty for a one-item group.
         */
        public List<NavItem> resourceItems() {
            return items.subList(1, items.size());
        }
    }

    /**
     * Every lookup compares route with equals, so routes are case-sensitive while routeForLabel
     * ignores case for text.
     */
    public record NavItem(String text, Feather icon, String route, Workspace workspace) {}

    /**
     * groupLabel is null for Home, bottom actions, section dashboards and group dashboards.
     * backRoute points one level up, or at the page itself at the top level.
     */
    public record Trail(String sectionLabel, String groupLabel, String currentLabel, String backRoute) {}
}
