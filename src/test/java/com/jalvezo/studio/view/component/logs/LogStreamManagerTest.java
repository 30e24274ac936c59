/*
 * Checks that lines queued while the stream is paused are added before any line a listener appends
 * as the status returns to STREAMING, so getAllLines keeps the order one, two, three.
 */
package com.jalvezo.studio.view.component.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogStreamManagerTest {

    @Test
    void resumeKeepsQueuedLinesAheadOfLinesThatArriveAsTheStreamGoesLive() {
        LogStreamManager manager = new LogStreamManager();
        manager.startStreaming();
        manager.append("one");
        manager.pause();
        manager.append("two");
        // A producer appends the moment the stream turns live again.
        manager.statusProperty().addListener((obs, ov, nv) -> {
            if (nv == LogStreamManager.StreamStatus.STREAMING) {
                manager.append("three");
            }
        });
        manager.resume();
        assertEquals(List.of("one", "two", "three"), manager.getAllLines());
    }
}
