/*
 * Decides whether motion should be reduced. It returns true when the primary screen is small, or
 * when the JVM has few processors or little heap.
 */
package com.jalvezo.studio.view.util;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public final class UiPerformanceProfile {

    private UiPerformanceProfile() {
    }

    public static boolean reduceMotion() {
        return lowDisplaySpace() || lowRuntimeCapacity();
    }

    private static boolean lowDisplaySpace() {
        // Off the FX thread the screen is not checked and counts as large.
        if (!Platform.isFxApplicationThread()) {
            return false;
        }
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // For example, a 1366x768 visual area fails the 820 height limit.
        return bounds.getWidth() < 1360 || bounds.getHeight() < 820;
    }

    private static boolean lowRuntimeCapacity() {
        int processors = Runtime.getRuntime().availableProcessors();
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        return processors <= 4 || maxMemoryMb <= 2048L;
    }
}
