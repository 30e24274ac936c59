/*
 * Drives the container table and its details pane: fetch() lists containers, the per-row icon
 * actions and the prune header action run runtime calls, and each call's exit code is reported by
 * a toast, with a table refresh on success. Selecting a row resets the details pane and registers
 * lazy loaders per tab. The inspect, ports, env and mounts tabs share one inspect call whose JSON
 * is cached by container id. Async results are applied on the FX thread only while their row is
 * still the selected one in currentRow. The logs tab can start a three-second polling task on a
 * daemon thread, and a shared token counter makes stale polls drop their output.
 */
package com.jalvezo.studio.view.modules.docker.containers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.core.check.VersionChecker;
import com.jalvezo.studio.docker.modules.containers.DockerContainerRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;
import com.jalvezo.studio.view.modules.docker.common.AbstractDockerModule;
import com.jalvezo.studio.view.modules.docker.common.DockerCellFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;

public final class DockerContainersResourceModule extends AbstractDockerModule<DockerContainerRow> {

	// Captures the host port of the first published mapping, e.g. "0.0.0.0:8080->80/tcp".
	private static final Pattern HOST_PORT_PATTERN = Pattern.compile("(?:^|,\\s*)(?:[^:,\\s]+:)?(\\d+)->");

	/**
	 * A single pane instance reused across selections; row actions such as liveLogs and
	 * copyRunCommand also write to its activity log.
	 */
	private final DockerContainerDetailsPane detailsPane = new DockerContainerDetailsPane();
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * One daemon thread, so at most one log poll runs at a time and a pending poll does not keep
	 * the JVM alive.
	 */
	private final ScheduledExecutorService logPoller = Executors
			.newSingleThreadScheduledExecutor(daemonThreadFactory());
	// Incremented to invalidate log refreshes scheduled for an earlier selection.
	private final AtomicLong logPollToken = new AtomicLong();

	/**
	 * Handle to the active polling task, or null when none runs; only startLogPolling sets it and
	 * stopLogPolling clears it.
	 */
	private volatile ScheduledFuture<?> logPollTask;
	/**
	 * Selected row as seen by async callbacks and the poller thread; null during a selection reset
	 * and after clear(), which makes isCurrentRow false so late results are dropped.
	 */
	private volatile DockerContainerRow currentRow;
	/**
	 * Together with currentInspectJson, caches one inspect result per selection; both are reset on
	 * every selection so the first inspect-backed tab fetches and later ones reuse the JSON.
	 */
	private volatile String currentInspectContainerId;
	private volatile String currentInspectJson;

	public DockerContainersResourceModule(ContainerRuntimeService runtime, Consumer<String> openTerminal) {
		super(runtime, openTerminal);
	}

	@Override
	public String title() {
		return "Containers — Instances";
	}

	@Override
	public CompletableFuture<List<DockerContainerRow>> fetch() {
		return runtime.containers().list();
	}

	@Override
	public RowTextFilter<DockerContainerRow> filter() {
		// A null or blank filter accepts every row; otherwise a row matches when its name, image,
		// state or networks, each lowercased by safeLower, contains the filter text as passed in.
		// Status, ports and age are not searched.
		return (row, filter) -> filter == null || filter.isBlank()
				|| safeLower(row.nameProperty().get()).contains(filter)
				|| safeLower(row.imageProperty().get()).contains(filter)
				|| safeLower(row.stateProperty().get()).contains(filter)
				|| safeLower(row.networksProperty().get()).contains(filter);
	}

	@Override
	public List<ColumnSpec<DockerContainerRow, ?>> columns(ResourceUiContext ctx) {
		return List.of(
				ColumnSpec.text(
						"Name",
						170,
						"-fx-alignment: CENTER;",
						DockerContainerRow::nameProperty),
				ColumnSpec.text(
						"Image",
						220,
						"-fx-alignment: CENTER;",
						DockerContainerRow::imageProperty),
				ColumnSpec.custom(
						"State",
						110,
						"-fx-alignment: CENTER;",
						DockerContainerRow::stateProperty,
						BadgeCellFactories.badge(DockerCellFactories::containerStateTone)),
				ColumnSpec.text(
						"Status",
						220,
						"-fx-alignment: CENTER;",
						DockerContainerRow::statusProperty),
				ColumnSpec.text(
						"Ports",
						170,
						"-fx-alignment: CENTER;",
						DockerContainerRow::portsProperty),
				ColumnSpec.text(
						"Networks",
						150,
						"-fx-alignment: CENTER;",
						DockerContainerRow::networksProperty),
				ColumnSpec.text(
						"Age",
						100,
						"-fx-alignment: CENTER;",
						DockerContainerRow::runningForProperty),
				ColumnSpec.custom(
						"Actions",
						250,
						"-fx-alignment: CENTER;",
						row -> new ReadOnlyObjectWrapper<>(null),
						actionsCell(ctx)));
	}

	@Override
	public List<ActionSpec> headerActions(ResourceUiContext ctx) {
		return List.of(
				ActionSpec.primary(
						"Prune Stopped",
						"fas-broom",
						e -> ConfirmDialog.show(
								"Prune Containers",
								"Remove all stopped containers?",
								ok -> {
									if (!ok) {
										return;
									}
									// The command text is shown before the call is made; the exit
									// code arrives off the FX thread, so the toast and refresh are
									// posted with runLater, and only exit 0 triggers a refresh.
									ctx.showCommand().accept(runtimeCmd() + " container prune -f");
									runtime.containers().pruneStopped().thenAccept(exit -> Platform.runLater(() -> {
										if (exit == 0) {
											Toast.show("Stopped containers pruned");
											ctx.refresh().run();
										} else {
											Toast.show("Prune failed (exit " + exit + ")");
										}
									}));
								})),
				refreshAction(ctx, "containers"));
	}

	@Override
	public Optional<DetailsPane<DockerContainerRow>> detailsPane() {
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(DockerContainerRow row) {
				// A null selection is ignored, leaving the previous row's content on screen;
				// clearing is handled by clear().
				if (row == null) {
					return;
				}
				// Clearing currentRow before the reset makes any in-flight callback for the
				// previous row fail isCurrentRow while the pane is being rebuilt.
				currentRow = null;
				detailsPane.clear();
				detailsPane.setContainer(row.name());
				detailsPane.showOverview(buildOverview(row));
				detailsPane.showMetrics(initialMetricsText(row));
				detailsPane.showFiles(initialFilesText(row));
				detailsPane.showCommands(buildCommands(row));
				detailsPane.log(runtimeCmd() + " inspect " + row.id());
				detailsPane.log(runtimeCmd() + " logs --tail 200 " + row.id());
				detailsPane.log(runtimeCmd() + " stats --no-stream " + row.id());
				detailsPane.log(runtimeCmd() + " exec " + row.id() + " sh -c \"ls -la /\"");
				// Stopping here also bumps the poll token, so a log refresh already queued for the
				// previous row discards its output.
				stopLogPolling();
				// Set only after the reset so loaders registered below see this row as current.
				currentRow = row;
				currentInspectContainerId = null;
				currentInspectJson = null;
				// Only overview, commands and activity are filled eagerly; the other tabs get
				// placeholder text and a loader that runs when the tab is opened.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("commands", true);
				detailsPane.setTabLoaded("activity", true);
				detailsPane.showInspect("Open the Inspect tab to load raw container details.");
				detailsPane.showPorts("Open the Ports tab to load published port bindings.");
				detailsPane.showEnv("Open the Env tab to load environment variables.");
				detailsPane.showMounts("Open the Mounts tab to load attached mounts.");
				detailsPane.showLogs("Open the Logs tab to load container logs.");
				detailsPane.showMetrics(initialMetricsText(row));
				detailsPane.showFiles(initialFilesText(row));
				// The listener reads currentRow when the options change, not the row captured
				// here, and reloads only while the logs tab is active.
				detailsPane.setLogsOptionsListener(() -> {
					DockerContainerRow current = currentRow;
					if (current != null && detailsPane.isTabActive("logs")) {
						loadLogsTab(current);
					}
				});
				// One loader serves four tabs; after the first fetch the cache check in
				// ensureInspectLoaded lets the others render without another inspect call.
				Runnable inspectLoader = () -> ensureInspectLoaded(row);
				detailsPane.setTabLoader("inspect", inspectLoader);
				detailsPane.setTabLoader("ports", inspectLoader);
				detailsPane.setTabLoader("env", inspectLoader);
				detailsPane.setTabLoader("mounts", inspectLoader);
				detailsPane.setTabLoader("logs", () -> loadLogsTab(row));
				detailsPane.setTabLoader("metrics", () -> loadMetricsTab(row));
				detailsPane.setTabLoader("files", () -> loadFilesTab(row));
			}

			@Override
			public void clear() {
				// Stops polling first, then drops the selection and the inspect cache so no late
				// result can repaint the emptied pane.
				stopLogPolling();
				currentRow = null;
				currentInspectContainerId = null;
				currentInspectJson = null;
				detailsPane.clear();
			}
		});
	}

	private Callback<TableColumn<DockerContainerRow, Object>, TableCell<DockerContainerRow, Object>> actionsCell(ResourceUiContext ctx) {
		// Built once per call and shared by every cell the returned factory creates. Start's
		// predicate is true only when the row is neither running nor paused; Stop and Pause use
		// isRunning, Resume uses isPaused, and the other actions have no predicate.
		List<IconActionSpec<DockerContainerRow>> specs = List.of(
				new IconActionSpec<>("fas-play", "Start", "action-run", this::start, row -> !isRunning(row) && !isPaused(row)),
				new IconActionSpec<>("fas-stop", "Stop", "action-toggle", this::stop, this::isRunning),
				new IconActionSpec<>("fas-pause", "Pause", "action-toggle", this::pause, this::isRunning),
				new IconActionSpec<>("fas-play-circle", "Resume", "action-run", this::resume, this::isPaused),
				new IconActionSpec<>("fas-redo", "Restart", "action-restart", this::restart),
				new IconActionSpec<>("fas-terminal", "Exec Shell", "action-run", this::execShell),
				new IconActionSpec<>("fas-stream", "Live Logs", "action-run", this::liveLogs),
				new IconActionSpec<>("fas-folder-open", "Browse Files", "action-run", this::browseFiles),
				new IconActionSpec<>("fas-external-link-alt", "Open Published Port", "action-run", this::openPublishedPort),
				new IconActionSpec<>("fas-copy", "Copy docker run", "action-run", this::copyRunCommand),
				new IconActionSpec<>("fas-trash-alt", "Remove", "action-delete", this::remove));
		return column -> new IconActionsCell<>(specs, ctx.showCommand(), ctx.refresh());
	}

	private void start(ResourceUiContext ctx, DockerContainerRow row) {
		// The state comparison ignores case, so "Running" is treated as running too.
		if ("running".equalsIgnoreCase(row.state())) {
			Toast.show("Container is already running");
			return;
		}
		ctx.showCommand().accept(runtimeCmd() + " start " + row.id());
		runtime.containers().start(row.id()).thenAccept(exit -> Platform.runLater(
				() -> handleExit(exit, "Container started", "Start failed", ctx)));
	}

	private void stop(ResourceUiContext ctx, DockerContainerRow row) {
		// Only "exited" is rejected up front; any other state, such as "created" or "paused",
		// still reaches the confirmation dialog.
		if ("exited".equalsIgnoreCase(row.state())) {
			Toast.show("Container is already stopped");
			return;
		}
		ConfirmDialog.show("Stop Container", "Stop container '" + row.name() + "'?", ok -> {
			if (!ok) {
				return;
			}
			ctx.showCommand().accept(runtimeCmd() + " stop " + row.id());
			runtime.containers().stop(row.id()).thenAccept(exit -> Platform.runLater(
					() -> handleExit(exit, "Container stopped", "Stop failed", ctx)));
		});
	}

	private void restart(ResourceUiContext ctx, DockerContainerRow row) {
		ConfirmDialog.show("Restart Container", "Restart container '" + row.name() + "'?", ok -> {
			if (!ok) {
				return;
			}
			ctx.showCommand().accept(runtimeCmd() + " restart " + row.id());
			runtime.containers().restart(row.id()).thenAccept(exit -> Platform.runLater(
					() -> handleExit(exit, "Container restarted", "Restart failed", ctx)));
		});
	}

	private void pause(ResourceUiContext ctx, DockerContainerRow row) {
		// Checked in this order so an already paused container gets its own message before the
		// running check.
		if ("paused".equalsIgnoreCase(row.state())) {
			Toast.show("Container is already paused");
			return;
		}
		if (!"running".equalsIgnoreCase(row.state())) {
			Toast.show("Only running containers can be paused");
			return;
		}
		ctx.showCommand().accept(runtimeCmd() + " pause " + row.id());
		runtime.containers().pause(row.id()).thenAccept(exit -> Platform.runLater(
				() -> handleExit(exit, "Container paused", "Pause failed", ctx)));
	}

	private void resume(ResourceUiContext ctx, DockerContainerRow row) {
		if (!"paused".equalsIgnoreCase(row.state())) {
			Toast.show("Container is not paused");
			return;
		}
		ctx.showCommand().accept(runtimeCmd() + " unpause " + row.id());
		runtime.containers().resume(row.id()).thenAccept(exit -> Platform.runLater(
				() -> handleExit(exit, "Container resumed", "Resume failed", ctx)));
	}

	private void remove(ResourceUiContext ctx, DockerContainerRow row) {
		ConfirmDialog.show("Remove Container", "Remove container '" + row.name() + "'?", ok -> {
			if (!ok) {
				return;
			}
			ctx.showCommand().accept(runtimeCmd() + " rm -f " + row.id());
			runtime.containers().remove(row.id()).thenAccept(exit -> Platform.runLater(
					() -> handleExit(exit, "Container removed", "Remove failed", ctx)));
		});
	}

	/**
	 * Opens an interactive terminal instead of going through the runtime service; the shell script
	 * prefers /bin/bash, falls back to /bin/sh, and otherwise only prints a message.
	 */
	private void execShell(ResourceUiContext ctx, DockerContainerRow row) {
		if (!"running".equalsIgnoreCase(row.state())) {
			Toast.show("Container must be running to open a shell");
			return;
		}
		String command = String.format(
				"docker exec -it %s sh -c \"if [ -x /bin/bash ]; then exec /bin/bash; "
						+ "elif [ -x /bin/sh ]; then exec /bin/sh; "
						+ "else echo 'No shell available in this container'; fi\"",
				row.id());
		ctx.showCommand().accept(command);
		TerminalDialog.open("Container Shell: " + row.name(), command);
	}

	private void liveLogs(ResourceUiContext ctx, DockerContainerRow row) {
		// -f keeps following after the last 200 lines, so the terminal stays attached until
		// closed.
		String command = runtimeCmd() + " logs -f --tail 200 " + row.id();
		ctx.showCommand().accept(command);
		detailsPane.log(command);
		TerminalDialog.open("Container Logs: " + row.name(), command);
	}

	private void openPublishedPort(ResourceUiContext ctx, DockerContainerRow row) {
		// Only the first published host port is used, and it is always opened on localhost over
		// http.
		String url = firstPublishedUrl(row);
		if (url == null) {
			Toast.show("No published host port found for this container");
			return;
		}
		ctx.showCommand().accept("Open browser: " + url);
		VersionChecker.openBrowser(url);
		detailsPane.log("Open browser: " + url);
	}

	private void copyRunCommand(ResourceUiContext ctx, DockerContainerRow row) {
		// The command is rebuilt from the row's name, ports and image, so settings such as env or
		// mounts are not part of it.
		String command = buildRunCommand(row);
		ClipboardContent content = new ClipboardContent();
		content.putString(command);
		Clipboard.getSystemClipboard().setContent(content);
		ctx.showCommand().accept(command);
		detailsPane.log("Copied run command: " + command);
		Toast.show("docker run command copied");
	}

	private void browseFiles(ResourceUiContext ctx, DockerContainerRow row) {
		// A stopped container shows its state text and switches to the files tab instead of
		// prompting for a path.
		if (!"running".equalsIgnoreCase(row.state())) {
			Toast.show("Container must be running to inspect files");
			detailsPane.showFiles(initialFilesText(row));
			detailsPane.showFilesTab();
			return;
		}
		InputDialog.open(
				"Browse Container Files",
				"Container path to inspect:",
				"/",
				"/app or /var/log",
				path -> {
					// A null or blank answer falls back to "/"; otherwise surrounding spaces are
					// trimmed, so "  /app " lists "/app".
					String target = (path == null || path.isBlank()) ? "/" : path.trim();
					ctx.showCommand().accept(runtimeCmd() + " exec " + row.id() + " sh -c \"ls -la " + target + "\"");
					detailsPane.log(runtimeCmd() + " exec " + row.id() + " sh -c \"ls -la " + target + "\"");
					runtime.containers().files(row.id(), target).thenAccept(files -> Platform.runLater(() -> {
						detailsPane.showFiles(files);
						detailsPane.showFilesTab();
					}));
				});
	}

	/**
	 * Shared completion handler for the row actions; it must run on the FX thread, and only exit 0
	 * refreshes the table, while other codes are shown in the toast, e.g. "Stop failed (exit 1)".
	 */
	private void handleExit(int exit, String successMessage, String failureMessage, ResourceUiContext ctx) {
		if (exit == 0) {
			Toast.show(successMessage);
			ctx.refresh().run();
		} else {
			Toast.show(failureMessage + " (exit " + exit + ")");
		}
	}

	/**
	 * Uses the raw property values, so a null field is printed as "null" by String.formatted.
	 */
	private String buildOverview(DockerContainerRow row) {
		return """
				Name: %s
				ID: %s
				Image: %s
				State: %s
				Status: %s
				Ports: %s
				Networks: %s
				Running For: %s
				""".formatted(
				row.nameProperty().get(),
				row.idProperty().get(),
				row.imageProperty().get(),
				row.stateProperty().get(),
				row.statusProperty().get(),
				row.portsProperty().get(),
				row.networksProperty().get(),
				row.runningForProperty().get());
	}

	/**
	 * Argument order must match the twelve %s slots: the run command, then five runtime/id pairs,
	 * then the id alone for the exec shell line.
	 */
	private String buildCommands(DockerContainerRow row) {
		return """
				Reuse:
				%s

				Inspect:
				%s inspect %s

				Logs:
				%s logs --tail 200 %s

				Live logs:
				%s logs -f --tail 200 %s

				Metrics:
				%s stats --no-stream %s

				Files:
				%s exec %s sh -c "ls -la /"

				Exec shell:
				docker exec -it %s sh -c "if [ -x /bin/bash ]; then exec /bin/bash; elif [ -x /bin/sh ]; then exec /bin/sh; else echo 'No shell available in this container'; fi"
				"""
				.formatted(
						buildRunCommand(row),
						runtimeCmd(), row.id(),
						runtimeCmd(), row.id(),
						runtimeCmd(), row.id(),
						runtimeCmd(), row.id(),
						runtimeCmd(), row.id(),
						row.id());
	}

	private String buildRunCommand(DockerContainerRow row) {
		List<String> command = new ArrayList<>();
		command.add(runtimeCmd());
		command.add("run -d");
		// "--" is treated as a placeholder for no name, as are null and blank.
		if (row.name() != null && !row.name().isBlank() && !"--".equals(row.name())) {
			command.add("--name " + row.name());
		}
		appendPortMappings(command, row.portsProperty().get());
		command.add(row.imageProperty().get());
		return String.join(" ", command).trim();
	}

	private void appendPortMappings(List<String> command, String ports) {
		if (ports == null || ports.isBlank() || "--".equals(ports)) {
			return;
		}
		String[] entries = ports.split(",");
		for (String raw : entries) {
			String value = raw.trim();
			int arrow = value.indexOf("->");
			if (arrow < 0) {
				continue;
			}
			String hostPart = value.substring(0, arrow).trim();
			String containerPart = value.substring(arrow + 2).trim();
			int colon = hostPart.lastIndexOf(':');
			String hostPort = colon >= 0 ? hostPart.substring(colon + 1).trim() : hostPart;
			// Strips the protocol suffix, so "80/tcp" and "53/udp" become "80" and "53".
			String containerPort = containerPart.replace("/tcp", "").replace("/udp", "").trim();
			if (!hostPort.isBlank() && !containerPort.isBlank()) {
				command.add("-p " + hostPort + ":" + containerPort);
			}
		}
	}

	private String firstPublishedUrl(DockerContainerRow row) {
		String ports = row.portsProperty().get();
		// Empty, null and the "--" placeholder mean no published ports, reported to the caller as
		// null.
		if (ports == null || ports.isBlank() || "--".equals(ports)) {
			return null;
		}
		Matcher matcher = HOST_PORT_PATTERN.matcher(ports);
		if (!matcher.find()) {
			return null;
		}
		return "http://localhost:" + matcher.group(1);
	}

	private String initialFilesText(DockerContainerRow row) {
		// A non-running container gets an explanatory text that includes its state, so no exec
		// call is attempted.
		if (!"running".equalsIgnoreCase(row.state())) {
			return """
					Filesystem inspection requires a running container.

					Current state: %s"""
					.formatted(row.state());
		}
		return "Loading filesystem listing for / ...";
	}

	private String initialMetricsText(DockerContainerRow row) {
		// Same rule as initialFilesText: metrics are only fetched for running containers.
		if (!"running".equalsIgnoreCase(row.state())) {
			return """
					Runtime metrics require a running container.

					Current state: %s"""
					.formatted(row.state());
		}
		return "Loading one-shot container metrics ...";
	}

	/**
	 * Reads NetworkSettings.Ports, an object keyed by container port such as "80/tcp"; each key
	 * lists its host IP and port bindings, and a null or empty binding list is shown as "Host
	 * Bindings: --".
	 */
	private String buildPortsDetails(String inspectJson) {
		JsonNode root = firstInspectNode(inspectJson);
		if (root == null) {
			return "No port details available.";
		}
		JsonNode ports = root.path("NetworkSettings").path("Ports");
		// An object with no fields counts as no ports, just like a missing or non-object node.
		if (!ports.isObject() || !ports.fields().hasNext()) {
			return "No published or exposed ports.";
		}
		StringBuilder details = new StringBuilder();
		ports.fields().forEachRemaining(entry -> {
			details.append("- Container Port: ").append(entry.getKey()).append('\n');
			JsonNode bindings = entry.getValue();
			if (bindings != null && !bindings.isNull() && bindings.isArray() && !bindings.isEmpty()) {
				for (JsonNode binding : bindings) {
					details.append("  Host IP: ").append(stringValue(binding, "HostIp")).append('\n');
					details.append("  Host Port: ").append(stringValue(binding, "HostPort")).append('\n');
				}
				details.append('\n');
			} else {
				details.append("  Host Bindings: --\n\n");
			}
		});
		return details.toString().trim();
	}

	/**
	 * Prints each Config.Env entry on its own line, skipping blank entries; a missing or empty
	 * array gives the fallback text.
	 */
	private String buildEnvDetails(String inspectJson) {
		JsonNode root = firstInspectNode(inspectJson);
		if (root == null) {
			return "No environment details available.";
		}
		JsonNode env = root.path("Config").path("Env");
		if (!env.isArray() || env.isEmpty()) {
			return "No environment variables reported.";
		}
		StringBuilder details = new StringBuilder();
		for (JsonNode item : env) {
			String value = item.asText();
			if (value != null && !value.isBlank()) {
				details.append(value).append('\n');
			}
		}
		return details.toString().trim();
	}

	/**
	 * Lists each mount's type, source, destination, mode and writability; a missing RW field reads
	 * as "No", and the Volume line appears only when Name has a non-blank value.
	 */
	private String buildMountsDetails(String inspectJson) {
		JsonNode root = firstInspectNode(inspectJson);
		if (root == null) {
			return "No mount details available.";
		}
		JsonNode mounts = root.path("Mounts");
		if (!mounts.isArray() || mounts.isEmpty()) {
			return "No mounts attached to this container.";
		}
		StringBuilder details = new StringBuilder();
		for (JsonNode mount : mounts) {
			details.append("- Type: ").append(stringValue(mount, "Type")).append('\n');
			details.append("  Source: ").append(stringValue(mount, "Source")).append('\n');
			details.append("  Destination: ").append(stringValue(mount, "Destination")).append('\n');
			details.append("  Mode: ").append(stringValue(mount, "Mode")).append('\n');
			details.append("  RW: ").append(mount.path("RW").asBoolean(false) ? "Yes" : "No").append('\n');
			String name = stringValue(mount, "Name");
			if (!"--".equals(name)) {
				details.append("  Volume: ").append(name).append('\n');
			}
			details.append('\n');
		}
		return details.toString().trim();
	}

	/**
	 * Inspect output is expected as a JSON array; only its first element is used, and a parse
	 * error, non-array or empty array all return null so callers print their fallback text.
	 */
	private JsonNode firstInspectNode(String inspectJson) {
		try {
			JsonNode root = mapper.readTree(inspectJson);
			if (root == null || !root.isArray() || root.isEmpty()) {
				return null;
			}
			return root.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Missing, JSON null and blank values all become "--", the placeholder buildMountsDetails
	 * checks before printing a volume name.
	 */
	private String stringValue(JsonNode node, String fieldName) {
		JsonNode value = node == null ? null : node.get(fieldName);
		if (value == null || value.isNull()) {
			return "--";
		}
		String text = value.asText();
		return text == null || text.isBlank() ? "--" : text;
	}

	/**
	 * Stops any earlier task first so only one poll runs; the new token is captured by this task,
	 * and the first tick waits three seconds since loadLogsTab has just fetched logs.
	 */
	private void startLogPolling(DockerContainerRow row) {
		stopLogPolling();
		long token = logPollToken.incrementAndGet();
		detailsPane.log("Live log refresh active for " + row.name());
		logPollTask = logPoller.scheduleWithFixedDelay(
				() -> refreshLogs(row, token),
				3,
				3,
				TimeUnit.SECONDS);
	}

	private void stopLogPolling() {
		// Bumping the token before cancelling also invalidates refreshes already posted with
		// runLater; cancel(true) interrupts a tick that is running.
		logPollToken.incrementAndGet();
		ScheduledFuture<?> task = logPollTask;
		if (task != null) {
			task.cancel(true);
			logPollTask = null;
		}
	}

	private void refreshLogs(DockerContainerRow row, long token) {
		// Each tick returns quietly when the token is stale, the logs tab is hidden or live logs
		// are off; the task itself keeps its schedule until stopLogPolling.
		if (row == null || token != logPollToken.get() || !detailsPane.isTabActive("logs") || !detailsPane.liveLogsEnabled()) {
			return;
		}
		runtime.containers().logs(row.id(), detailsPane.tailLines()).thenAccept(logs -> Platform.runLater(() -> {
			// Checked again on the FX thread because a stop or new selection can happen while the
			// logs fetch is in flight.
			if (token == logPollToken.get()) {
				detailsPane.showLogs(logs);
			}
		}));
	}

	private static ThreadFactory daemonThreadFactory() {
		return runnable -> {
			Thread thread = new Thread(runnable, "docker-container-logs-poller");
			thread.setDaemon(true);
			return thread;
		};
	}

	private void ensureInspectLoaded(DockerContainerRow row) {
		if (row == null) {
			return;
		}
		// A cache hit for the same container id applies the stored JSON synchronously without
		// calling the runtime.
		if (row.id().equals(currentInspectContainerId) && currentInspectJson != null) {
			applyInspect(row.id(), currentInspectJson);
			return;
		}
		runtime.containers().inspect(row.id()).thenAccept(inspectJson -> Platform.runLater(() -> {
			if (!isCurrentRow(row)) {
				return;
			}
			currentInspectContainerId = row.id();
			currentInspectJson = inspectJson;
			applyInspect(row.id(), inspectJson);
		})).exceptionally(error -> {
			// On failure all four inspect-backed tabs show the same message and are marked
			// finished, because they share this one loader.
			Platform.runLater(() -> {
				if (!isCurrentRow(row)) {
					return;
				}
				String message = "Failed to load inspect details.";
				detailsPane.showInspect(message);
				detailsPane.showPorts(message);
				detailsPane.showEnv(message);
				detailsPane.showMounts(message);
				detailsPane.finishTabLoad("inspect");
				detailsPane.finishTabLoad("ports");
				detailsPane.finishTabLoad("env");
				detailsPane.finishTabLoad("mounts");
			});
			return null;
		});
	}

	/**
	 * Content is always written, but the tab loads are finished only while containerId still
	 * matches the selected row.
	 */
	private void applyInspect(String containerId, String inspectJson) {
		detailsPane.showInspect(inspectJson);
		detailsPane.showPorts(buildPortsDetails(inspectJson));
		detailsPane.showEnv(buildEnvDetails(inspectJson));
		detailsPane.showMounts(buildMountsDetails(inspectJson));
		if (isCurrentRowId(containerId)) {
			detailsPane.finishTabLoad("inspect");
			detailsPane.finishTabLoad("ports");
			detailsPane.finishTabLoad("env");
			detailsPane.finishTabLoad("mounts");
		}
	}

	private void loadLogsTab(DockerContainerRow row) {
		if (row == null) {
			return;
		}
		// Uses the tail line count from the pane at call time; after a successful load, polling
		// starts only for a running container with live logs on, otherwise any polling is stopped.
		runtime.containers().logs(row.id(), detailsPane.tailLines()).thenAccept(logs -> Platform.runLater(() -> {
			if (!isCurrentRow(row)) {
				return;
			}
			detailsPane.showLogs(logs);
			detailsPane.finishTabLoad("logs");
			if (isRunning(row) && detailsPane.liveLogsEnabled()) {
				startLogPolling(row);
			} else {
				stopLogPolling();
			}
		})).exceptionally(error -> {
			Platform.runLater(() -> {
				if (!isCurrentRow(row)) {
					return;
				}
				detailsPane.showLogs("Failed to load container logs.");
				detailsPane.finishTabLoad("logs");
			});
			return null;
		});
	}

	private void loadMetricsTab(DockerContainerRow row) {
		// A non-running container completes the metrics tab at once with the state text and makes
		// no runtime call.
		if (!isRunning(row)) {
			detailsPane.showMetrics(initialMetricsText(row));
			detailsPane.finishTabLoad("metrics");
			return;
		}
		runtime.containers().metrics(row.id()).thenAccept(metrics -> Platform.runLater(() -> {
			if (!isCurrentRow(row)) {
				return;
			}
			detailsPane.showMetrics(metrics);
			detailsPane.finishTabLoad("metrics");
		})).exceptionally(error -> {
			Platform.runLater(() -> {
				if (!isCurrentRow(row)) {
					return;
				}
				detailsPane.showMetrics("Failed to load metrics.");
				detailsPane.finishTabLoad("metrics");
			});
			return null;
		});
	}

	private void loadFilesTab(DockerContainerRow row) {
		if (!isRunning(row)) {
			detailsPane.showFiles(initialFilesText(row));
			detailsPane.finishTabLoad("files");
			return;
		}
		// Always lists "/"; other paths are only reachable through the Browse Files action.
		runtime.containers().files(row.id(), "/").thenAccept(files -> Platform.runLater(() -> {
			if (!isCurrentRow(row)) {
				return;
			}
			detailsPane.showFiles(files);
			detailsPane.finishTabLoad("files");
		})).exceptionally(error -> {
			Platform.runLater(() -> {
				if (!isCurrentRow(row)) {
					return;
				}
				detailsPane.showFiles("Failed to load container files.");
				detailsPane.finishTabLoad("files");
			});
			return null;
		});
	}

	/**
	 * Compares ids rather than object identity, so a row rebuilt by a table refresh still counts
	 * as current for the same container.
	 */
	private boolean isCurrentRow(DockerContainerRow row) {
		DockerContainerRow current = currentRow;
		return row != null && current != null && row.id().equals(current.id());
	}

	private boolean isCurrentRowId(String containerId) {
		DockerContainerRow current = currentRow;
		return containerId != null && current != null && containerId.equals(current.id());
	}

	/**
	 * Null rows count as not running; the state match ignores case.
	 */
	private boolean isRunning(DockerContainerRow row) {
		return row != null && "running".equalsIgnoreCase(row.state());
	}

	private boolean isPaused(DockerContainerRow row) {
		return row != null && "paused".equalsIgnoreCase(row.state());
	}
}
