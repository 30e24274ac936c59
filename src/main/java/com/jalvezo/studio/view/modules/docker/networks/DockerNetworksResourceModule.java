/*
 * Table module for container networks. It lists networks from the runtime service, filters rows by
 * name, driver or scope, and shows badge columns plus per-row icon actions. Header actions create
 * and prune networks, and row actions connect, disconnect and remove. Each action shows the
 * matching CLI command through the UI context before calling the runtime asynchronously. Results
 * come back on the FX thread via Platform.runLater, where exit code 0 shows a toast and refreshes
 * the table. One shared details pane is refilled on each selection, and its inspect and endpoints
 * tabs load lazily.
 */
package com.jalvezo.studio.view.modules.docker.networks;

import com.jalvezo.studio.container.ContainerRuntimeService;
import com.jalvezo.studio.docker.modules.networks.DockerNetworkRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.InputDialog;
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

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;

public final class DockerNetworksResourceModule extends AbstractDockerModule<DockerNetworkRow> {

	private final DockerNetworkDetailsPane detailsPane = new DockerNetworkDetailsPane();

	private String selectedNetwork;

	public DockerNetworksResourceModule(ContainerRuntimeService runtime, Consumer<String> log) {
		super(runtime, log);
	}

	@Override
	public String title() {
		return "Containers — Networks";
	}

	@Override
	public CompletableFuture<List<DockerNetworkRow>> fetch() {
		return runtime.networks().list();
	}

	@Override
	public RowTextFilter<DockerNetworkRow> filter() {
		// A null or blank term keeps every row. Otherwise a row matches when its lowercased name,
		// driver or scope contains the term, so the term "bri" keeps a row whose driver is
		// "bridge". The term is compared as given, so it must already be lowercase for the match
		// to ignore case.
		return (row, termLower) -> termLower == null || termLower.isBlank()
				|| safeLower(row.nameProperty().get()).contains(termLower)
				|| safeLower(row.driverProperty().get()).contains(termLower)
				|| safeLower(row.scopeProperty().get()).contains(termLower);
	}

	@Override
	public List<ColumnSpec<DockerNetworkRow, ?>> columns(ResourceUiContext ui) {
		return List.of(ColumnSpec.text("Name", 200, "-fx-alignment: CENTER;", DockerNetworkRow::nameProperty),
				ColumnSpec.text("Network ID", 130, "-fx-alignment: CENTER;", DockerNetworkRow::idProperty),
				ColumnSpec.custom("Driver", 120, "-fx-alignment: CENTER;", DockerNetworkRow::driverProperty,
						BadgeCellFactories.badge(DockerCellFactories::driverTone)),
				ColumnSpec.custom("Scope", 110, "-fx-alignment: CENTER;", DockerNetworkRow::scopeProperty,
						BadgeCellFactories.badge(DockerCellFactories::scopeTone)),
				ColumnSpec.custom("IPv6", 90, "-fx-alignment: CENTER;", DockerNetworkRow::ipv6Property,
						BadgeCellFactories.badge(DockerCellFactories::ipv6Tone)),
				ColumnSpec.custom("Actions", 110, "-fx-alignment: CENTER;",
						row -> new javafx.beans.property.ReadOnlyObjectWrapper<>(null), actionsCell(ui)));
	}

	@Override
	public java.util.List<ActionSpec> headerActions(ResourceUiContext ui) {
		return java.util.List.of(ActionSpec.primary("Create Network", "fas-plus",
				e -> InputDialog.open("Create Network", "Network name:", value -> {
					// The input is trimmed, so a name made only of spaces counts as blank and
					// nothing is sent to the runtime.
					String name = value == null ? "" : value.trim();
					if (name.isBlank()) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Network name cannot be empty");
						return;
					}
					// The command text is shown before the call starts, so it appears even when
					// creation later fails.
					ui.showCommand().accept(runtimeCmd() + " network create " + name);
					// The exit code arrives off the FX thread, and runLater moves the toast and
					// table refresh onto it. Only code 0 triggers the refresh; any other code is
					// reported as it is.
					runtime.networks().create(name).thenAccept(code -> javafx.application.Platform.runLater(() -> {
						if (code == 0) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Network created");
							ui.refresh().run();
						} else {
						com.jalvezo.studio.view.component.dialog.Toast.show("Create failed (exit " + code + ")");
						}
					}));
				})), ActionSpec.primary("Prune Unused", "fas-broom", e -> ConfirmDialog.show("Prune Networks",
						"Remove unused custom networks?",
						ok -> {
							// Cancelling the confirm dialog sends nothing to the runtime and shows
							// no command.
							if (!ok) {
								return;
							}
							ui.showCommand().accept(runtimeCmd() + " network prune -f");
							runtime.networks().pruneUnused()
									.thenAccept(code -> javafx.application.Platform.runLater(() -> {
										if (code == 0) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Unused networks pruned");
					ui.refresh().run();
								} else {
						com.jalvezo.studio.view.component.dialog.Toast.show("Prune failed (exit " + code + ")");
								}
							}));
							})),
				refreshAction(ui, "networks"));
	}

	@Override
	public java.util.Optional<DetailsPane<DockerNetworkRow>> detailsPane() {
		return java.util.Optional.of(new DetailsPane<>() {
			@Override
			public javafx.scene.Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(DockerNetworkRow row) {
				// A null selection leaves the pane showing its previous content; emptying it is
				// left to clear().
				if (row == null) {
					return;
				}
				// Clearing first also resets the activity log, so the log holds only entries for
				// the newly selected network.
				detailsPane.clear();
				detailsPane.setNetwork(row.name());
				selectedNetwork = row.name();
				detailsPane.showOverview(buildOverview(row));
				detailsPane.log(runtimeCmd() + " network inspect " + row.name());
				// These placeholders stay until the tab's loader replaces them the first time that
				// tab is opened.
				detailsPane.showInspect("Open the Inspect tab to load network details.");
				detailsPane.showEndpoints("Open the Endpoints tab to load attached endpoints.");
				// Load state is reset before the flags are set, so state from the previous row
				// does not carry over. Overview and activity are already filled here, so they are
				// marked loaded and given no loader.
				detailsPane.resetTabLoadState();
				detailsPane.setTabLoaded("overview", true);
				detailsPane.setTabLoaded("activity", true);
				// Each loader captures this row's name. On success or failure, while this network is
				// still shown, it writes the area and calls finishTabLoad on the FX thread, so the
				// tab's load is marked finished in both outcomes.
				detailsPane.setTabLoader("inspect", () -> runtime.networks().inspect(row.name())
						.thenAccept(text -> Platform.runLater(() -> {
							if (!isShown(row)) {
								return;
							}
							detailsPane.showInspect(text);
							detailsPane.finishTabLoad("inspect");
						})).exceptionally(ex -> {
							Platform.runLater(() -> {
								if (!isShown(row)) {
									return;
								}
								detailsPane.showInspect("Failed to load network details.");
								detailsPane.finishTabLoad("inspect");
							});
							// Returning null completes the chain normally once the failure text
							// has been queued.
							return null;
						}));
				detailsPane.setTabLoader("endpoints", () -> runtime.networks().endpoints(row.name())
						.thenAccept(text -> Platform.runLater(() -> {
							if (!isShown(row)) {
								return;
							}
							detailsPane.showEndpoints(text);
							detailsPane.finishTabLoad("endpoints");
						})).exceptionally(ex -> {
							Platform.runLater(() -> {
								if (!isShown(row)) {
									return;
								}
								detailsPane.showEndpoints("Failed to load network endpoints.");
								detailsPane.finishTabLoad("endpoints");
							});
							return null;
						}));
			}

			@Override
			public void clear() {
				detailsPane.clear();
			}
		});
	}

	private javafx.util.Callback<javafx.scene.control.TableColumn<DockerNetworkRow, Object>, javafx.scene.control.TableCell<DockerNetworkRow, Object>> actionsCell(
			ResourceUiContext ui) {
		java.util.List<IconActionSpec<DockerNetworkRow>> actions = java.util.List.of(
				new IconActionSpec<>("fas-plug", "Connect Container", "action-run", this::connectContainer),
				new IconActionSpec<>("fas-unlink", "Disconnect Container", "action-delete", this::disconnectContainer),
				new IconActionSpec<>("fas-trash-alt", "Remove", "action-delete", this::remove));
		// The action list is built once and shared by every cell the factory creates. Each cell
		// also gets the command display and refresh hooks from the UI context.
		return c -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
	}

	private void connectContainer(ResourceUiContext ui, DockerNetworkRow row) {
		InputDialog.open("Connect Container",
				"Container name or ID to connect to network '" + row.name() + "':",
				"",
				"example: web or a1b2c3d4",
				value -> {
					// A blank or whitespace-only reference stops here with a toast.
					String containerRef = value == null ? "" : value.trim();
					if (containerRef.isBlank()) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Container reference cannot be empty");
						return;
					}
					// The command is shown in the UI and also appended to the pane's activity log.
					String cmd = runtimeCmd() + " network connect " + row.name() + " " + containerRef;
					ui.showCommand().accept(cmd);
					detailsPane.log(cmd);
					runtime.networks().connect(row.name(), containerRef).thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							com.jalvezo.studio.view.component.dialog.Toast.show("Container connected");
							// On success, the endpoints tab is reloaded for this network before
							// the table itself is refreshed.
							refreshEndpoints(row);
							ui.refresh().run();
						} else {
							com.jalvezo.studio.view.component.dialog.Toast.show("Connect failed (exit " + code + ")");
						}
					}));
				});
	}

	private void disconnectContainer(ResourceUiContext ui, DockerNetworkRow row) {
		InputDialog.open("Disconnect Container",
				"Container name or ID to disconnect from network '" + row.name() + "':",
				"",
				"example: web or a1b2c3d4",
				value -> {
					String containerRef = value == null ? "" : value.trim();
					if (containerRef.isBlank()) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Container reference cannot be empty");
						return;
					}
					// Disconnect asks for confirmation after the reference is entered, unlike
					// connect, so the message can name both the container and the network.
					ConfirmDialog.show("Disconnect Container",
							"Disconnect container '" + containerRef + "' from network '" + row.name() + "'?",
							ok -> {
								if (!ok) {
									return;
								}
								String cmd = runtimeCmd() + " network disconnect " + row.name() + " " + containerRef;
								ui.showCommand().accept(cmd);
								detailsPane.log(cmd);
								runtime.networks().disconnect(row.name(), containerRef)
										.thenAccept(code -> Platform.runLater(() -> {
											if (code == 0) {
												com.jalvezo.studio.view.component.dialog.Toast.show("Container disconnected");
												refreshEndpoints(row);
												ui.refresh().run();
											} else {
												com.jalvezo.studio.view.component.dialog.Toast
														.show("Disconnect failed (exit " + code + ")");
											}
										}));
							});
				});
	}

	private void remove(ResourceUiContext ui, DockerNetworkRow row) {
		ConfirmDialog.show("Remove Network",
				"Remove network '" + row.name() + "'?",
				ok -> {
					if (!ok) {
						return;
					}
					// Removal shows the command in the UI but, unlike connect and disconnect, does
					// not write it to the activity log.
					ui.showCommand().accept(runtimeCmd() + " network rm " + row.name());
					runtime.networks().remove(row.name()).thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
						com.jalvezo.studio.view.component.dialog.Toast.show("Network removed");
							ui.refresh().run();
						} else {
						com.jalvezo.studio.view.component.dialog.Toast.show("Remove failed (exit " + code + ")");
						}
					}));
				});
	}

	/**
	 * Fields are read straight from the row properties, and a null value is formatted as the text
	 * null. For example, a row with no scope gives the line "Scope: null".
	 */
	private String buildOverview(DockerNetworkRow row) {
		return "Name: %s\nNetwork ID: %s\nDriver: %s\nScope: %s\nIPv6: %s\n"
				.formatted(row.nameProperty().get(), row.idProperty().get(), row.driverProperty().get(),
						row.scopeProperty().get(), row.ipv6Property().get());
	}

		private void refreshEndpoints(DockerNetworkRow row) {
			if (row == null || !isShown(row)) {
				return;
			}
			// The placeholder appears at once and is replaced when the endpoints text arrives on
			// the FX thread. No loader state is touched, so the tab's lazy-load flags stay as they
			// were.
			detailsPane.showEndpoints("Loading attached endpoints ...");
			runtime.networks().endpoints(row.name()).thenAccept(text -> Platform.runLater(() -> {
				if (isShown(row)) {
					detailsPane.showEndpoints(text);
				}
			})).exceptionally(ex -> {
				Platform.runLater(() -> {
					if (isShown(row)) {
						detailsPane.showEndpoints("Failed to load network endpoints.");
					}
				});
				return null;
			});
		}

		private boolean isShown(DockerNetworkRow row) {
			return java.util.Objects.equals(row.name(), selectedNetwork);
		}

}
