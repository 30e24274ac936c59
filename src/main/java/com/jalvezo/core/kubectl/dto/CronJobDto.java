/*
 * Immutable row for one cron job, with schedule, suspend, active and last-schedule kept as text.
 */
package com.jalvezo.core.kubectl.dto;

public record CronJobDto(
        String namespace,
        String name,
        String schedule,
        String suspend,
        String active,
        String lastSchedule
) {}
