/*
 * Turns one DaemonSet item from kubectl JSON output into the text values that a DaemonSetRow
 * displays. Status counters are rendered as plain integers.
 */
package com.jalvezo.studio.kubectl.modules.workloads.daemonsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.workloads.common.WorkloadJsonSupport;

final class DaemonSetParser {

    private DaemonSetParser() {
    }

    /**
     * path never returns null, so a missing status or counter falls through to asInt(0). For
     * example, an item without status.desiredNumberScheduled yields "0".
     */
    static String desired(JsonNode item) {
        return Integer.toString(item.path("status").path("desiredNumberScheduled").asInt(0));
    }

    static String current(JsonNode item) {
        return Integer.toString(item.path("status").path("currentNumberScheduled").asInt(0));
    }

    static String ready(JsonNode item) {
        return Integer.toString(item.path("status").path("numberReady").asInt(0));
    }

    static String upToDate(JsonNode item) {
        return Integer.toString(item.path("status").path("updatedNumberScheduled").asInt(0));
    }

    static String available(JsonNode item) {
        return Integer.toString(item.path("status").path("numberAvailable").asInt(0));
    }

    /**
     * Reads the container list under the pod template and leaves choosing and formatting the image
     * to the shared helper.
     */
    static String image(JsonNode item) {
        return WorkloadJsonSupport.firstContainerImage(item.path("spec")
                .path("template")
                .path("spec")
                .path("containers"));
    }

    static String age(JsonNode item) {
        return WorkloadJsonSupport.age(item);
    }
}
