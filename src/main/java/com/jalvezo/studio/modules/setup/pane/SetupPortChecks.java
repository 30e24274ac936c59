/*
 * Shows a live, debounced "is this port free" status under a port spinner. Per-label state
 * (debounce timer, request counter, last port and last enabled flag) lives in the label's
 * properties map, so the label must come from portStatusLabel before it is passed to the other
 * methods, which cast those entries. A change flows from a spinner listener to
 * triggerPortValidation, then after the debounce to updatePortStatusAsync on the FX thread. From
 * there the bind test runs on a background thread, and applyPortStatusResult shows the result only
 * if no newer request has started.
 */
package com.jalvezo.studio.modules.setup.pane;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.util.Duration;

final class SetupPortChecks {

    /**
     * A single daemon thread runs the bind tests one at a time, in submission order, and does not
     * keep the JVM alive.
     */
    private static final ExecutorService PORT_CHECK_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "setup-port-check");
        thread.setDaemon(true);
        return thread;
    });

    private SetupPortChecks() {
    }

    static Label portStatusLabel() {
        Label label = new Label();
        label.setWrapText(true);
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        // One timer per label is reused, so restarting it drops any check still waiting.
        label.getProperties()
            .put("debounce", new PauseTransition(Duration.millis(380)));
        label.getProperties()
            .put("seq", new AtomicInteger());
        // The starting state is null and false, so a first trigger with no port while disabled
        // counts as a repeat and leaves the label blank.
        label.getProperties()
            .put("lastPort", null);
        label.getProperties()
            .put("lastEnabled", Boolean.FALSE);
        return label;
    }

    /**
     * Editor text fires on every keystroke and may parse to null, while the value fires on commit.
     * When both report the same port, the repeat check drops the second. The enabled flag is only
     * sampled when one of these fires.
     */
    static void attachPortValidation(Spinner<Integer> spinner, Label label, BooleanSupplier enabledSupplier) {
        spinner.valueProperty()
            .addListener((_, _, v) -> triggerPortValidation(label, v, enabledSupplier.getAsBoolean()));
        spinner.getEditor()
            .textProperty()
            .addListener((_, _, v) -> triggerPortValidation(label, parsePort(v), enabledSupplier.getAsBoolean()));
    }

    static void triggerPortValidation(Label label, Integer port, boolean enabled) {
        Integer lastPort = (Integer) label.getProperties()
            .get("lastPort");
        boolean lastEnabled = Boolean.TRUE.equals(label.getProperties()
            .get("lastEnabled"));
        // An unchanged port and flag skip everything, e.g. typing "8080" and then committing 8080
        // starts only one check.
        if ((port == null ? lastPort == null : port.equals(lastPort)) && enabled == lastEnabled) {
            return;
        }
        label.getProperties()
            .put("lastPort", port);
        label.getProperties()
            .put("lastEnabled", enabled);

        PauseTransition debounce = (PauseTransition) label.getProperties()
            .get("debounce");
        AtomicInteger seq = (AtomicInteger) label.getProperties()
            .get("seq");
        // Each request gets a ticket so stale async results can be discarded.
        final int ticket = seq.incrementAndGet();

        // Replacing the handler and restarting means only the last change within 380 ms runs, e.g.
        // changes at 0 ms and 200 ms give one check at 580 ms for the later port.
        debounce.setOnFinished(ev -> updatePortStatusAsync(label, port, enabled, ticket));
        debounce.playFromStart();
    }

    /**
     * This runs on the FX thread from the transition; the disabled and no-port cases finish here
     * without background work.
     */
    private static void updatePortStatusAsync(Label label, Integer port, boolean enabled, int ticket) {
        if (!enabled) {
            label.setText("Disabled");
            label.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
            return;
        }
        if (port == null || port <= 0) {
            label.setText("Not exposed");
            label.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
            return;
        }
        if (port > 65535) {
            label.setText("Port " + port + " is out of range");
            label.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
            return;
        }
        label.setText("Checking port " + port + "...");
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        // The bind test runs off the FX thread, and runLater brings the result back before the
        // label is touched.
        CompletableFuture.supplyAsync(() -> isPortAvailable(port), PORT_CHECK_EXECUTOR)
            .thenAccept(available -> Platform.runLater(() -> applyPortStatusResult(label, port, available, ticket)));
    }

    private static void applyPortStatusResult(Label label, int port, boolean available, int ticket) {
        AtomicInteger seq = (AtomicInteger) label.getProperties()
            .get("seq");
        // A newer trigger has raised seq since this request began, so this result is stale and is
        // dropped.
        if (seq.get() != ticket) {
            return;
        }
        if (available) {
            label.setText("Port " + port + " is available");
            label.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #2f855a;");
        } else {
            label.setText("Port " + port + " is unavailable (in use or not permitted)");
            label.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
        }
    }

    private static boolean isPortAvailable(int port) {
        // The port counts as free if a listening socket can bind to it right now;
        // try-with-resources closes it at once.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Blank or non-numeric text gives null, which shows as "Not exposed" when enabled; surrounding
     * spaces are trimmed, e.g. " 8080 " gives 8080.
     */
    private static Integer parsePort(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
