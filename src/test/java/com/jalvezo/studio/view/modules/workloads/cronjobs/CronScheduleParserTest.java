/*
 * Checks the wording that CronScheduleParser.describe gives for common five-field expressions,
 * shorthands and expressions it cannot describe.
 */
package com.jalvezo.studio.view.modules.workloads.cronjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CronScheduleParserTest {

    @Test
    void describesTheSchedulesTheCronJobsScreenShows() {
        assertEquals("Every 15 minutes", CronScheduleParser.describe("*/15 * * * *"));
        assertEquals("Every 6 hours", CronScheduleParser.describe("0 */6 * * *"));
        assertEquals("Every hour at minute 30", CronScheduleParser.describe("30 * * * *"));
        assertEquals("Daily at 09:30", CronScheduleParser.describe("30 9 * * *"));
        assertEquals("At 09:00, Monday through Friday", CronScheduleParser.describe("0 9 * * 1-5"));
        assertEquals("At 03:00, on day 15 of every month", CronScheduleParser.describe("0 3 15 * *"));
    }

    @Test
    void shorthandsMidnightAndUnmatchedExpressions() {
        // Surrounding spaces and upper case are ignored, and @daily reads the same as its expanded
        // form.
        assertEquals("Every day at midnight (00:00)", CronScheduleParser.describe(" @DAILY "));
        assertEquals("Every day at midnight (00:00)", CronScheduleParser.describe("0 0 * * *"));
        // Day of week 7 is read as Sunday.
        assertEquals("At 08:00, only on Sunday", CronScheduleParser.describe("0 8 * * 7"));
        assertEquals("At 08:00, on days (1,3)", CronScheduleParser.describe("0 8 * * 1,3"));
        // Six fields fall outside the five-field patterns and get the "Custom schedule" text. A
        // five-field expression with no pattern gets "Runs according to cron", and a blank one
        // gets "No schedule defined".
        assertEquals("Custom schedule (0 0 0 * * *)", CronScheduleParser.describe("0 0 0 * * *"));
        assertEquals("Runs according to cron (0 0 1 1 *)", CronScheduleParser.describe("0 0 1 1 *"));
        assertEquals("No schedule defined", CronScheduleParser.describe("  "));
    }
}
