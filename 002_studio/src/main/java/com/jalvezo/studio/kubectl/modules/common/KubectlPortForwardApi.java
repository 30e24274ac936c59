/*
 * Starts kubectl port-forward processes in the background and tracks them in a static registry
 * shared by all instances. On Unix the process is detached through nohup, and on Windows through a
 * hidden PowerShell Start-Process. Each forward is keyed by context, namespace, resource and port
 * spec. start adds or revives an entry, listActive refreshes liveness and the last log line before
 * taking a snapshot, stop kills the process but keeps the entry, and delete removes the entry and
 * its log files. Liveness is read back from the captured PID and from the log file the process
 * writes to.
 */
package com.jalvezo.studio.kubectl.modules.common;

import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KubectlPortForwardApi {

    /**
     * Entries survive stop, so a later start with the same key can reuse them; only delete removes
     * them.
     */
    private static final Map<String, PortForwardState> REGISTRY = new ConcurrentHashMap<>();

    private final KubectlClient kubectl;

    public KubectlPortForwardApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /* ================= KEY ================= */

    private String key(String ctx, String ns, String resource, String ports) {
        // The pipe-joined key, e.g. "dev|default|svc/web|8080:80", is what hasActiveForService
        // matches by prefix and what stop and delete take.
        return ctx + "|" + ns + "|" + resource + "|" + ports;
    }

    public boolean hasActiveForService(String ctx, String ns, String resource) {
        // The trailing pipe keeps "svc/web" from matching a resource such as "svc/web2", while any
        // port spec under the same resource counts.
        String prefix = ctx + "|" + ns + "|" + resource + "|";
        return REGISTRY.entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith(prefix) && entry.getValue().running);
    }

    /* ================= START ================= */

    public void start(
            String ctx,
            String ns,
            String resource,
            String ports
    ) {

        if (ctx == null || ctx.isBlank()) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (ns == null || ns.isBlank()) {
            // The blank value is replaced before the key is built, so the key always contains
            // "default" rather than an empty namespace.
            ns = "default";
        }

        String k = key(ctx, ns, resource, ports);

        /* ---- IDEMPOTENCY CHECK ---- */
        PortForwardState existing = REGISTRY.get(k);
        // A running entry makes a repeated start a no-op; a stopped or failed entry is reset in
        // place and relaunched, so the same object stays in the registry.
        if (existing != null && existing.running) {
            return; // already forwarding
        }

        PortForwardState state =
                existing != null
                        ? existing.resetForRestart()
                        : new PortForwardState(ctx, ns, resource, ports);

        // Registered before launching so the entry exists even if the launch throws; the catch
        // block then records the error on it.
        REGISTRY.put(k, state);

        try {
            Path logFile = Files.createTempFile("jalvezo-port-forward-", isWindows() ? ".log" : ".log");
            state.logFile = logFile;

            if (isWindows()) {
                String escapedLogFile = windowsPath(logFile.toAbsolutePath().toString());
                // Start-Process with -PassThru returns the process object, so $p.Id prints its
                // PID; stderr goes to a sibling .err file, which deleteLog also removes.
                String command = "$p = Start-Process kubectl -ArgumentList @('--context','" + psQuote(ctx)
                        + "','-n','" + psQuote(ns) + "','port-forward','" + psQuote(resource)
                        + "','" + psQuote(ports) + "') -WindowStyle Hidden"
                        + " -RedirectStandardOutput '" + escapedLogFile + "'"
                        + " -RedirectStandardError '" + escapedLogFile + ".err'"
                        + " -PassThru; $p.Id";
                String pidText = ProcessRunner.runShellCapture("powershell -NoProfile -Command " + windowsDoubleQuote(command)).join().trim();
                // Only the last output line is read as the PID, so lines printed before it are
                // ignored; e.g. "warning\n4211" gives 4211, while a non-numeric last line throws
                // into the catch.
                long pid = Long.parseLong(pidText.lines().reduce((first, second) -> second).orElse(pidText).trim());
                state.pid = pid;
                state.running = true;
                state.lastOutput = "Forward active.";
            } else {
                // The trailing & detaches kubectl, its stdout and stderr both go to the log file,
                // and echo $! prints that background job's PID for the parsing below.
                String command = "nohup kubectl --context " + shellQuote(ctx) + " -n " + shellQuote(ns)
                        + " port-forward " + shellQuote(resource) + " " + shellQuote(ports)
                        + " > " + shellQuote(logFile.toAbsolutePath().toString()) + " 2>&1 & echo $!";
                String pidText = ProcessRunner.runShellCapture(command).join().trim();
                long pid = Long.parseLong(pidText.lines().reduce((first, second) -> second).orElse(pidText).trim());
                state.pid = pid;
                state.running = true;
                state.lastOutput = "Forward active.";
            }

        } catch (Exception ex) {
            state.running = false;
            // The failed entry stays registered with running false, so listActive shows this
            // message and a later start with the same key resets it.
            state.lastOutput = ex.getMessage() == null ? "Failed to start port-forward." : ex.getMessage();
            REGISTRY.put(k, state);
            throw new RuntimeException("Failed to start port-forward", ex);
        }
    }

    /* ================= LIST ================= */

    public record ActivePortForward(
            String key,
            String context,
            String namespace,
            String resource,
            String ports,
            int localPort,
            int targetPort,
            Instant startedAt,
            long pid,
            String lastOutput,
            boolean active,
            boolean deleted
    ) {
    }

    public java.util.List<ActivePortForward> listActive() {
        var snapshot = new java.util.ArrayList<ActivePortForward>();
        REGISTRY.forEach((key, state) -> {
            // Each entry is refreshed just before it is copied, so the snapshot reflects current
            // process liveness and log output.
            refreshState(state);
            snapshot.add(new ActivePortForward(
                    key,
                    state.context,
                    state.namespace,
                    state.resource,
                    state.ports,
                    localPort(state.ports),
                    targetPort(state.ports),
                    state.startedAt,
                    state.pid,
                    state.lastOutput == null ? "" : state.lastOutput,
                    state.running,
                    state.deleted
            ));
        });
        // Newest first by start time; entries flagged as deleted are dropped after sorting.
        snapshot.sort(Comparator.comparing(ActivePortForward::startedAt).reversed());
        return snapshot.stream().filter(entry -> !entry.deleted()).toList();
    }

    /* ================= STOP ================= */

    public void stop(String key) {
        PortForwardState state = REGISTRY.get(key);
        if (state == null) {
            return;
        }
        // The entry stays registered, so listActive reports it as inactive with this message.
        state.running = false;
        state.lastOutput = "Stopped by user.";

        if (state.process != null) {
            state.process.destroy();
        } else if (state.pid > 0) {
            killPid(state.pid);
        }
    }

    public void delete(String key) {
        // Removing the entry first means listActive no longer sees it while its process is killed
        // and its logs are deleted.
        PortForwardState state = REGISTRY.remove(key);
        if (state == null) {
            return;
        }
        state.deleted = true;
        state.running = false;
        if (state.process != null) {
            state.process.destroy();
        } else if (state.pid > 0) {
            killPid(state.pid);
        }
        deleteLog(state.logFile);
    }

    private static void deleteLog(Path logFile) {
        if (logFile == null) {
            return;
        }
        try {
            Files.deleteIfExists(logFile);
            Files.deleteIfExists(Path.of(logFile + ".err"));
        } catch (IOException ignored) {
        }
    }

    private void refreshState(PortForwardState state) {
        if (state.deleted) {
            return;
        }
        if (state.process != null) {
            state.running = state.process.isAlive();
            return;
        }
        if (state.pid > 0) {
            boolean alive = ProcessHandle.of(state.pid).map(ProcessHandle::isAlive).orElse(false);
            state.running = alive;
            if (state.logFile != null) {
                try {
                    List<String> lines = Files.readAllLines(state.logFile);
                    if (!lines.isEmpty()) {
                        // The log's last line becomes the status text. If the log is empty after
                        // exit, the launch placeholder is replaced by an exit message, while an
                        // earlier error text is kept.
                        state.lastOutput = lines.get(lines.size() - 1);
                    } else if (!alive && (state.lastOutput == null || state.lastOutput.isBlank() || "Forward active.".equals(state.lastOutput))) {
                        state.lastOutput = "Port-forward process exited.";
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /* ================= INTERNAL ================= */

    private static final class PortForwardState {
        private final String context;
        private final String namespace;
        private final String resource;
        private final String ports;
        private volatile Instant startedAt = Instant.now();
        private volatile Process process;
        private volatile Path logFile;
        private volatile long pid = -1;
        private volatile boolean running;
        private volatile String lastOutput = "";
        private volatile boolean deleted;

        private PortForwardState(String context, String namespace, String resource, String ports) {
            this.context = context;
            this.namespace = namespace;
            this.resource = resource;
            this.ports = ports;
        }

        /**
         * Clears every runtime field and deletes the previous log, so a restart starts like a
         * fresh entry but keeps its context, namespace, resource and ports.
         */
        private PortForwardState resetForRestart() {
            this.process = null;
            deleteLog(this.logFile);
            this.logFile = null;
            this.pid = -1;
            this.running = false;
            this.lastOutput = "";
            this.deleted = false;
            this.startedAt = Instant.now();
            return this;
        }
    }

    private boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private String shellQuote(String value) {
        String safe = value == null ? "" : value;
        // Wraps the value in single quotes and turns each embedded quote into close-quote,
        // double-quoted quote, reopen; e.g. O'x becomes 'O'"'"'x'.
        return "'" + safe.replace("'", "'\"'\"'") + "'";
    }

    private String psQuote(String value) {
        String safe = value == null ? "" : value;
        // Doubles single quotes, the escape inside a PowerShell single-quoted string; the caller
        // adds the surrounding quotes.
        return safe.replace("'", "''");
    }

    private String windowsPath(String value) {
        return value.replace("'", "''");
    }

    private String windowsDoubleQuote(String value) {
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }

    private void killPid(long pid) {
        if (pid <= 0) return;
        if (isWindows()) {
            // /T also ends child processes and /F forces termination; the returned future is not
            // awaited.
            ProcessRunner.runShellCapture("taskkill /PID " + pid + " /T /F");
        } else {
            ProcessRunner.runShellCapture("kill " + pid);
        }
    }

    private int localPort(String ports) {
        String[] parts = parsePorts(ports);
        return parsePort(parts[0]);
    }

    private int targetPort(String ports) {
        String[] parts = parsePorts(ports);
        return parsePort(parts[1]);
    }

    private String[] parsePorts(String ports) {
        String value = ports == null ? "" : ports.trim();
        String[] parts = value.split(":");
        if (parts.length == 2) {
            return parts;
        }
        // Anything other than exactly one colon uses the whole value for both sides: "8080:80"
        // gives 8080 and 80, "8080" gives 8080 twice, and "1:2:3" gives -1 twice once parsed.
        return new String[]{value, value};
    }

    private int parsePort(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            // Unparsable input yields -1 instead of throwing, so listActive can still build a row.
            return -1;
        }
    }
}
