/*
 * Starts kubectl port-forward processes in the background and tracks them in one static registry
 * keyed by context, namespace, resource and port spec. start builds an OS-specific shell command,
 * takes the child PID from its output and sends the child's output to a temp log file. listActive
 * then checks that PID and reads the log before returning a snapshot. stop keeps an entry so the
 * same key can restart, delete removes it, and a shutdown hook kills whatever still runs.
 */
package com.jalvezo.studio.kubectl.modules.common;

import com.jalvezo.studio.kubectl.KubectlClient;
import com.jalvezo.studio.service.ProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KubectlPortForwardApi {

    /**
     * The registry is static, so every instance and the shutdown hook share one view; the
     * concurrent map allows adds, removes and iteration from different threads without
     * ConcurrentModificationException.
     */
    private static final Map<String, PortForwardState> REGISTRY = new ConcurrentHashMap<>();

    static {
        // This hook is registered once, at class initialisation, so forwards started by any
        // instance are killed when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(KubectlPortForwardApi::stopAll, "jalvezo-portforward-cleanup"));
    }

    /**
     * Each running entry is killed forcibly, and each entry's errors are swallowed so one failed
     * kill does not stop the rest.
     */
    public static void stopAll() {
        REGISTRY.forEach((key, state) -> {
            try {
                if (state.running) {
                    state.running = false;
                    state.lastOutput = "Stopped on application shutdown.";
                    if (state.process != null) {
                        state.process.destroyForcibly();
                    } else if (state.pid > 0) {
                        killPid(state.pid);
                    }
                }
                deleteLog(state.logFile);
            } catch (Exception ignored) {}
        });
    }

    private static void deleteLog(Path logFile) {
        if (logFile == null) return;
        try {
            Files.deleteIfExists(logFile);
            Files.deleteIfExists(Path.of(logFile + ".err"));
        } catch (IOException ignored) {}
    }

    private final KubectlClient kubectl;

    public KubectlPortForwardApi(KubectlClient kubectl) {
        this.kubectl = kubectl;
    }

    /**
     * For example, ctx "dev", ns "default", resource "svc/web" and ports "8080:80" give
     * "dev|default|svc/web|8080:80".
     */
    private String key(String ctx, String ns, String resource, String ports) {
        return ctx + "|" + ns + "|" + resource + "|" + ports;
    }

    public boolean hasActiveForService(String ctx, String ns, String resource) {
        // The trailing separator makes the match cover whole resource names, so "svc/web" does not
        // match "svc/web2"; running is read as last stored, with no refresh.
        String prefix = ctx + "|" + ns + "|" + resource + "|";
        return REGISTRY.entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith(prefix) && entry.getValue().running);
    }

    public void start(String ctx, String ns, String resource, String ports) {

        if (ctx == null || ctx.isBlank()) throw new IllegalArgumentException("Context must not be null");
        if (ns == null || ns.isBlank()) ns = "default";

        String k = key(ctx, ns, resource, ports);
        PortForwardState existing = REGISTRY.get(k);
        // Starting a key that is already running does nothing, so repeated calls never launch a
        // second kubectl for the same key.
        if (existing != null && existing.running) {
            return;
        }

        // A stopped entry is reset and reused, with a new start time for listActive ordering.
        PortForwardState state = existing != null ? existing.resetForRestart() : new PortForwardState(ctx, ns, resource, ports);
        REGISTRY.put(k, state);

        try {
            Path logFile = Files.createTempFile("jalvezo-port-forward-", isWindows() ? ".log" : ".log");
            state.logFile = logFile;

            if (isWindows()) {
                String psResource = psQuote(resource);
                String psPorts = psQuote(ports);
                String psCtx = psQuote(ctx);
                String psNs = psQuote(ns);
                String logPathArg = windowsPath(logFile.toAbsolutePath().toString());
                // Start-Process -PassThru launches kubectl hidden, sends stdout to the log file and
                // stderr to a file beside it, and prints the new process ID through $p.Id.
                String script =
                        "$p = Start-Process kubectl -ArgumentList @('--context','" + psCtx + "','-n','" + psNs + "',"
                                + "'port-forward','" + psResource + "','" + psPorts + "') "
                                + "-WindowStyle Hidden -RedirectStandardOutput '" + logPathArg + "' "
                                + "-RedirectStandardError '" + logPathArg + ".err' -PassThru; $p.Id";
                String out = ProcessRunner.runShellCapture("powershell -NoProfile -Command " + windowsDoubleQuote(script)).join().trim();
                // The last output line is taken as the PID, so a banner line followed by "4312"
                // yields 4312; non-numeric output throws and is handled by the catch below.
                long pid = Long.parseLong(out.lines().reduce((a, b) -> b).orElse(out).trim());
                state.pid = pid;
                state.running = true;
                state.lastOutput = "Forward active.";
            } else {
                // nohup with a trailing & lets kubectl outlive the capturing shell, and echo $!
                // prints its PID; shellQuote keeps each argument as one word.
                String cmd = "nohup kubectl --context " + shellQuote(ctx)
                        + " -n " + shellQuote(ns)
                        + " port-forward " + shellQuote(resource) + " " + shellQuote(ports)
                        + " > " + shellQuote(logFile.toAbsolutePath().toString()) + " 2>&1 & echo $!";
                String out = ProcessRunner.runShellCapture(cmd).join().trim();
                long pid = Long.parseLong(out.lines().reduce((a, b) -> b).orElse(out).trim());
                state.pid = pid;
                state.running = true;
                state.lastOutput = "Forward active.";
            }
        } catch (Exception ex) {
            state.running = false;
            state.lastOutput = ex.getMessage() == null ? "Failed to start port-forward." : ex.getMessage();
            REGISTRY.put(k, state);
            throw new RuntimeException("Failed to start port-forward", ex);
        }
    }

    /**
     * Each entry is refreshed in place before it is copied, which also updates what
     * hasActiveForService sees; results come newest first without deleted entries.
     */
    public java.util.List<ActivePortForward> listActive() {
        java.util.List<ActivePortForward> snapshot = new java.util.ArrayList<>();
        REGISTRY.forEach((key, state) -> {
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
        snapshot.sort(java.util.Comparator.comparing(ActivePortForward::startedAt).reversed());
        return snapshot.stream().filter(entry -> !entry.deleted()).toList();
    }

    /**
     * The entry stays in the registry, so listActive shows it as stopped and a later start with
     * the same values restarts it; unknown keys are ignored.
     */
    public void stop(String key) {
        PortForwardState state = REGISTRY.get(key);
        if (state == null) return;
        state.running = false;
        state.lastOutput = "Stopped by user.";
        if (state.process != null) {
            state.process.destroy();
        } else if (state.pid > 0) {
            killPid(state.pid);
        }
    }

    /**
     * Unlike stop, this removes the entry, so a later start creates a fresh state with a new start
     * time.
     */
    public void delete(String key) {
        PortForwardState state = REGISTRY.remove(key);
        if (state == null) return;
        state.deleted = true;
        state.running = false;
        if (state.process != null) {
            state.process.destroy();
        } else if (state.pid > 0) {
            killPid(state.pid);
        }
        deleteLog(state.logFile);
    }

    /**
     * ProcessHandle.of is empty for a PID that no longer exists, so that case counts as not
     * running.
     */
    private void refreshState(PortForwardState state) {
        if (state.deleted) return;
        if (state.process != null) {
            state.running = state.process.isAlive();
            return;
        }
        if (state.pid > 0) {
            boolean alive = java.lang.ProcessHandle.of(state.pid).map(java.lang.ProcessHandle::isAlive).orElse(false);
            state.running = alive;
            if (state.logFile != null) {
                try {
                    // The last log line becomes the status text; with an empty log and a dead
                    // process, only a blank or "Forward active." message is replaced, and read
                    // errors keep the old text.
                    java.util.List<String> lines = Files.readAllLines(state.logFile);
                    if (!lines.isEmpty()) {
                        state.lastOutput = lines.get(lines.size() - 1);
                    } else if (!alive && (state.lastOutput == null || state.lastOutput.isBlank() || "Forward active.".equals(state.lastOutput))) {
                        state.lastOutput = "Port-forward process exited.";
                    }
                } catch (IOException ignored) {}
            }
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"', so it's becomes
     * 'it'"'"'s'; null becomes ''.
     */
    private String shellQuote(String value) {
        String safe = value == null ? "" : value;
        return "'" + safe.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Doubles single quotes for a PowerShell single-quoted string, so o'k becomes o''k; the caller
     * adds the surrounding quotes.
     */
    private String psQuote(String value) {
        String safe = value == null ? "" : value;
        return safe.replace("'", "''");
    }

    private String windowsPath(String value) {
        return value.replace("'", "''");
    }

    private String windowsDoubleQuote(String value) {
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }

    /**
     * ProcessHandle is tried first, then an OS command as well: taskkill /T /F ends the whole tree
     * on Windows, kill sends the default signal elsewhere, and neither result is awaited.
     */
    private static void killPid(long pid) {
        if (pid <= 0) return;
        ProcessHandle.of(pid).ifPresent(h -> {
            try { h.destroyForcibly(); } catch (Exception ignored) {}
        });
        if (isWindows()) {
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

    /**
     * "8080:80" gives local 8080 and target 80, and "8080" serves as both; "a:b:c" or an empty
     * spec is returned twice whole, which parsePort turns into -1.
     */
    private String[] parsePorts(String ports) {
        String value = ports == null ? "" : ports.trim();
        String[] parts = value.split(":");
        if (parts.length == 2) return parts;
        return new String[] { value, value };
    }

    private int parsePort(String value) {
        try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return -1; }
    }

    /**
     * active copies the refreshed running flag, and a port of -1 means the spec could not be
     * parsed.
     */
    public record ActivePortForward(String key,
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
                                    boolean deleted) {
    }

    /**
     * Changing fields are volatile so that writes from start, stop, refreshState or the shutdown
     * hook thread are visible to the other threads.
     */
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
}
