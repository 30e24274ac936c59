/*
 * Turns one job item of parsed JSON into table text: succeeded over desired completions, a status
 * word, the first pod container's image and an age, the last two computed by WorkloadJsonSupport.
 */
package com.jalvezo.studio.kubectl.modules.workloads.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.workloads.common.WorkloadJsonSupport;

final class JobParser {

    private JobParser() {
    }

    static String completions(JsonNode item) {
        int desired = item.path("spec").path("completions").asInt(1);
        int succeeded = item.path("status").path("succeeded").asInt(0);
        return succeeded + "/" + desired;
    }

    static String status(JsonNode item) {
        if (item.path("spec").path("suspend").asBoolean(false)) {
            return "Suspended";
        }
        if (item.path("status").path("active").asInt(0) > 0) {
            return "Running";
        }
        // Missing completions counts as 1. The checks run in order, so 2 succeeded of 3 with 1
        // failed gives Failed, while 2 of 3 with none failed reaches the later Complete.
        if (item.path("status").path("succeeded").asInt(0) >= item.path("spec").path("completions").asInt(1)) {
            return "Complete";
        }
        if (item.path("status").path("failed").asInt(0) > 0) {
            return "Failed";
        }
        if (item.path("status").path("succeeded").asInt(0) > 0) {
            return "Complete";
        }
        return "Pending";
    }

    static String image(JsonNode item) {
        return WorkloadJsonSupport.firstContainerImage(item.path("spec").path("template").path("spec").path("containers"));
    }

    static String age(JsonNode item) {
        return WorkloadJsonSupport.age(item);
    }
}
