/*
 * Converts one StatefulSet item from kubectl JSON into the display strings that a StatefulSetRow
 * holds.
 */
package com.jalvezo.studio.kubectl.modules.workloads.statefulsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.workloads.common.WorkloadJsonSupport;

final class StatefulSetParser {

    private StatefulSetParser() {
    }

    /**
     * Combines the ready and desired replica counts into one text. With readyReplicas 2 and
     * spec.replicas 3 this gives "2/3". A missing field counts as 0, so an item with no status
     * shows "0/3".
     */
    static String ready(JsonNode item) {
        return item.path("status").path("readyReplicas").asInt(0)
                + "/"
                + item.path("spec").path("replicas").asInt(0);
    }

    static String replicas(JsonNode item) {
        return Integer.toString(item.path("spec").path("replicas").asInt(0));
    }

    static String service(JsonNode item) {
        return WorkloadJsonSupport.stringOrDash(item.path("spec").path("serviceName"));
    }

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
