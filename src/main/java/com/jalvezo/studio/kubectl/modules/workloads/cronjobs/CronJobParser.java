/*
 * Pure functions that turn one CronJob JSON item into the display strings stored in CronJobRow.
 * Each reads one spec or status field and supplies its own default for absent data. Time values
 * are formatted by WorkloadJsonSupport.
 */
package com.jalvezo.studio.kubectl.modules.workloads.cronjobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvezo.studio.kubectl.modules.workloads.common.WorkloadJsonSupport;

final class CronJobParser {

  private CronJobParser() {
  }

  static String schedule(JsonNode item) {
    return WorkloadJsonSupport.stringOrDash(item.path("spec").path("schedule"));
  }

  /**
   * An absent or non-boolean suspend field counts as false and shows "No".
   */
  static String suspend(JsonNode item) {
    boolean suspended = item.path("spec").path("suspend").asBoolean(false);
    return suspended ? "Yes" : "No";
  }

  /**
   * Counts the entries in status.active, so a missing list shows "0".
   */
  static String active(JsonNode item) {
    JsonNode active = item.path("status").path("active");
    int count = active.isArray() ? active.size() : 0;
    return Integer.toString(count);
  }

  /**
   * A job that has never run shows "Never". A timestamp that is present but cannot be parsed still
   * falls through to relativeAge and shows "--".
   */
  static String lastSchedule(JsonNode item) {
    String lastSchedule = item.path("status").path("lastScheduleTime").asText(null);
    if (lastSchedule == null || lastSchedule.isBlank()) {
      return "Never";
    }
    return WorkloadJsonSupport.relativeAge(lastSchedule);
  }

  static String age(JsonNode item) {
    return WorkloadJsonSupport.age(item);
  }
}
