/*
 * Shows whether a TCP port typed into a spinner is free, with a debounced check that runs in the
 * background. Per-label state (a debounce timer, a sequence counter, and the last port and enabled
 * flag seen) lives in the label's properties map, so portStatusLabel must create the label before
 * the other methods use it. Edits go through triggerPortValidation, which skips repeats and
 * restarts the 380 ms timer. When the timer fires, updatePortStatusAsync handles trivial cases on
 * the spot or binds the port on a worker thread. The result returns on the FX thread, where
 * results from superseded checks are dropped.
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
     * A single daemon thread runs the bind attempts one at a time and does not keep the JVM alive
     * on exit.
     */
    private static final ExecutorService PORT_CHECK_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "setup-port-check");
        thread.setDaemon(true);
        return thread;
    });

    private SetupPortChecks() {
    }

    static Label portStatusLabel() {
        Label status = new Label();
        status.setWrapText(true);
        status.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        status.getProperties().put("debounce", new PauseTransition(Duration.millis(380)));
        status.getProperties().put("seq", new AtomicInteger());
        status.getProperties().put("lastPort", null);
        status.getProperties().put("lastEnabled", Boolean.FALSE);
        return status;
    }

    static void attachPortValidation(Spinner<Integer> spinner, Label status, BooleanSupplier enabledSupplier) {
        spinner.valueProperty().addListener((obs, old, value) -> triggerPortValidation(status, value, enabledSupplier.getAsBoolean()));
        // The value and editor-text listeners can both report the same number, for example 8080
        // when typing and then when committing. The last-seen check in triggerPortValidation
        // collapses such repeats.
        spinner.getEditor().textProperty().addListener((obs, old, value) -> triggerPortValidation(status, parsePort(value), enabledSupplier.getAsBoolean()));
    }

    static void triggerPortValidation(Label status, Integer port, boolean enabled) {
        Integer lastPort = (Integer) status.getProperties().get("lastPort");
        boolean lastEnabled = Boolean.TRUE.equals(status.getProperties().get("lastEnabled"));
        // A call is skipped only when both the port (null counts as equal to null) and the enabled
        // flag match the previous call. Toggling enabled with the same port still starts a new
        // check.
        if ((port == null ? lastPort == null : port.equals(lastPort)) && enabled == lastEnabled) {
            return;
        }
        status.getProperties().put("lastPort", port);
        status.getProperties().put("lastEnabled", enabled);
        PauseTransition debounce = (PauseTransition) status.getProperties().get("debounce");
        // The sequence number is taken when the input changes, not when the timer fires, so any
        // later edit makes a check already in flight stale.
        int seq = ((AtomicInteger) status.getProperties().get("seq")).incrementAndGet();
        debounce.setOnFinished(event -> updatePortStatusAsync(status, port, enabled, seq));
        debounce.playFromStart();
    }

    private static void updatePortStatusAsync(Label status, Integer port, boolean enabled, int seq) {
        // The order of tests sets priority: disabled wins over everything, then a missing or
        // non-positive port, then a port above 65535. Only a port from 1 to 65535 starts a real
        // check.
        if (!enabled) {
            status.setText("Disabled");
            status.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
            return;
        }
        if (port == null || port <= 0) {
            status.setText("Not exposed");
            status.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
            return;
        }
        if (port > 65535) {
            status.setText("Port " + port + " is not a valid port number");
            status.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
            return;
        }
        status.setText("Checking port " + port + "...");
        status.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #61788d;");
        CompletableFuture
                .supplyAsync(() -> isPortAvailable(port), PORT_CHECK_EXECUTOR)
                .thenAccept(available -> Platform.runLater(() -> applyPortStatusResult(status, port, available, seq)));
    }

    private static void applyPortStatusResult(Label status, int port, boolean available, int seq) {
        // Drop results of checks that a newer one has superseded.
        if (((AtomicInteger) status.getProperties().get("seq")).get() != seq) {
            return;
        }
        if (available) {
            status.setText("Port " + port + " is available");
            status.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #2f855a;");
        } else {
            status.setText("Port " + port + " is unavailable (in use or not permitted)");
            status.setStyle("-fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #c53030;");
        }
    }

    private static boolean isPortAvailable(int port) {
        // The port counts as free only if a server socket can bind to it. Any exception, such as
        // the port being in use or lacking permission, gives false, and try-with-resources
        // releases the port right away.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Integer parsePort(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Blank text, text that is not a number, or numbers too large for an int all give
            // null, which is shown as "Not exposed". "99999" parses and is then reported as an
            // invalid port.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
