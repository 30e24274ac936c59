/*
 * Shows Kubernetes namespaces in a table fed by kubectl. fetch lists namespaces for the current
 * context, and filter matches rows on name or status. The columns add per-row icon actions for
 * viewing or editing YAML, cloning and deleting. Header actions open a YAML editor to create or
 * apply manifests, or a cloner dialog. Selecting a row fills one shared details pane whose tabs
 * load lazily, and every kubectl result is passed back through Platform.runLater before it touches
 * the UI.
 */
package com.jalvezo.studio.view.modules.cluster.namespaces;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.cluster.namespaces.NamespaceRow;
import com.jalvezo.studio.view.component.dialog.ConfirmDialog;
import com.jalvezo.studio.view.component.dialog.NamespaceClonerDialog;
import com.jalvezo.studio.view.component.dialog.Toast;
import com.jalvezo.studio.view.component.editor.YamlEditorDialog;
import com.jalvezo.studio.view.modules.common.AbstractClusterModule;
import com.jalvezo.studio.view.modules.common.ActionSpec;
import com.jalvezo.studio.view.modules.common.BadgeCellFactories;
import com.jalvezo.studio.view.modules.common.ColumnSpec;
import com.jalvezo.studio.view.modules.common.DetailsPane;
import com.jalvezo.studio.view.modules.common.IconActionSpec;
import com.jalvezo.studio.view.modules.common.IconActionsCell;
import com.jalvezo.studio.view.modules.common.ResourceUiContext;
import com.jalvezo.studio.view.modules.common.RowTextFilter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Namespaces resource module. Handles namespace listing, details,
 * YAML editing, create/delete, and cloning.
 */
public final class NamespacesResourceModule extends AbstractClusterModule<NamespaceRow> {

	/**
	 * One pane instance is reused for every selection, so stale async callbacks must be filtered
	 * by selectionToken before they write into it.
	 */
	private final NamespaceDetailsPane detailsPane = new NamespaceDetailsPane();
	/**
	 * Bumped on every selection and every clear; each loader callback compares its captured value
	 * with this field inside Platform.runLater.
	 */
	private long selectionToken;

	public NamespacesResourceModule(KubectlFacade kubectl, Consumer<String> log, Supplier<String> getContext, Supplier<String> getNamespace) {
		super(kubectl, log, getContext, getNamespace);
	}

	@Override
	public String title() {
		return "Cluster — Namespaces";
	}

	@Override
	public String subtitle() {
		return "Manage Kubernetes namespaces";
	}

	@Override
	public CompletableFuture<List<NamespaceRow>> fetch() {
		return kubectl.namespaces.list(getContext.get());
	}

	@Override
	public RowTextFilter<NamespaceRow> filter() {
		// The term is not lowercased here, so the caller must pass it lowercased; only row values
		// go through safeLower. A null or blank term matches every row, and "act" matches status
		// "Active".
		return (row, termLower) -> termLower == null || termLower.isBlank() || safeLower(row.nameProperty().get()).contains(termLower) || safeLower(row.statusProperty().get()).contains(termLower);
	}

	@Override
	public List<ColumnSpec<NamespaceRow, ?>> columns(ResourceUiContext ui) {
		return List.of(
				ColumnSpec.text("Name", 240, "-fx-alignment: CENTER;", NamespaceRow::nameProperty),
				ColumnSpec.custom("Status", 120, "-fx-alignment: CENTER;", NamespaceRow::statusProperty, BadgeCellFactories.badge(BadgeCellFactories::namespaceStatusTone)),
				ColumnSpec.text("Age", 90, "-fx-alignment: CENTER;", NamespaceRow::ageProperty),
				ColumnSpec.custom("Actions", 120, "-fx-alignment: CENTER;", row -> new ReadOnlyObjectWrapper<>(null),
						actionsCell(ui)));
	}

	@Override
	public List<ActionSpec> headerActions(ResourceUiContext ui) {
		// Resolved once when the header actions are built, not on each click. A null supplier, a
		// null or blank value, or "All" in any case gives "default", while "team-a" stays
		// "team-a".
		String activeNs = (getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank() && !"All".equalsIgnoreCase(getNamespace.get())) ? getNamespace.get() : "default";
		return List.of(
				ActionSpec.primary("Create", "fas-plus", event ->
						YamlEditorDialog.open("Create Namespace", "namespace-template.yaml", yaml -> {
							// The shown command is display text only; the apply call receives the
							// edited YAML itself with action "CREATE".
							ui.showCommand().accept("kubectl apply -f namespace-template.yaml");
							applyYaml(yaml, ui, "CREATE");
						})
				),
				ActionSpec.primary("Apply YAML", "fas-upload", event ->
						YamlEditorDialog.open("Apply YAML", "resource.yaml", yaml -> {
							ui.showCommand().accept("kubectl apply -f resource.yaml");
							applyYaml(yaml, ui, "UPDATE");
						})
				),
				ActionSpec.primary("Clone / Time-Machine", "fas-history", event ->
						NamespaceClonerDialog.show(kubectl, getContext.get(), activeNs, ui.refresh()::run)
				)
		);
	}

	@Override
	public Optional<DetailsPane<NamespaceRow>> detailsPane() {
		return Optional.of(new DetailsPane<>() {
			@Override
			public Node node() {
				return detailsPane;
			}

			@Override
			public void onSelected(NamespaceRow row) {
				if (row == null) {
					return;
				}
				// Captured per selection: selecting A takes token 5 and then B takes 6, so A's
				// late results see 5 != 6 and are dropped.
				long token = ++selectionToken;
				String context = getContext.get();
				String namespace = row.name();

				// The log lines record the commands for display; the real calls go through
				// kubectl.namespaces in the loaders below.
				detailsPane.clear();
				detailsPane.setNamespace(namespace);
				detailsPane.log("kubectl describe namespace " + namespace);
				detailsPane.log("kubectl get all -n " + namespace);
				detailsPane.log("kubectl top pods -n " + namespace);
				detailsPane.log("kubectl get namespace " + namespace + " -o yaml");
				detailsPane.showOverview("Loading namespace details...");
				detailsPane.showUsage("Open the Usage tab to load namespace resource usage.");
				detailsPane.showYaml("Open the YAML tab to load namespace manifest.");
				// Load state is reset before the new loaders are registered, so tabs loaded for
				// the previous row count as unloaded.
				detailsPane.resetTabLoadState();
				// Each loader is a supplier the pane runs on demand, and context and namespace
				// were captured above, so a later context change does not redirect it.
				detailsPane.setTabLoader("overview", () -> kubectl.namespaces.describe(context, namespace)
						.thenAccept(text -> Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							detailsPane.showOverview(text);
							detailsPane.finishTabLoad("overview");
						}))
						.exceptionally(ex -> {
							Platform.runLater(() -> {
								if (token != selectionToken) {
									return;
								}
								detailsPane.showOverview("Failed to load namespace details.");
								detailsPane.finishTabLoad("overview");
							});
							return null;
						}));
				detailsPane.setTabLoader("usage", () -> kubectl.namespaces.usage(context, namespace)
						.thenAccept(text -> Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							detailsPane.showUsage(text);
							detailsPane.finishTabLoad("usage");
						}))
						.exceptionally(ex -> {
							Platform.runLater(() -> {
								if (token != selectionToken) {
									return;
								}
								detailsPane.showUsage("Failed to load namespace usage.");
								detailsPane.finishTabLoad("usage");
							});
							return null;
						}));
				detailsPane.setTabLoader("yaml", () -> kubectl.namespaces.yaml(context, namespace)
						.thenAccept(text -> Platform.runLater(() -> {
							if (token != selectionToken) {
								return;
							}
							detailsPane.showYaml(text);
							detailsPane.finishTabLoad("yaml");
						}))
						.exceptionally(ex -> {
							Platform.runLater(() -> {
								if (token != selectionToken) {
									return;
								}
								detailsPane.showYaml("Failed to load namespace YAML.");
								detailsPane.finishTabLoad("yaml");
							});
							return null;
						}));
				// Activity has no loader, so it is marked loaded up front.
				detailsPane.setTabLoaded("activity", true);
				// Activated only after all loaders are registered, so the overview loader exists
				// when the tab is opened.
				detailsPane.activateTab("overview");
			}

			@Override
			public void clear() {
				// Bumping the token makes every pending callback from the last selection drop its
				// result.
				selectionToken++;
				detailsPane.clear();
			}
		});
	}

	private Callback<TableColumn<NamespaceRow, Object>, TableCell<NamespaceRow, Object>> actionsCell(ResourceUiContext ui) {
		List<IconActionSpec<NamespaceRow>> actions = List.of(
				new IconActionSpec<>("fas-file-code", "View YAML", "action-view", this::openYamlEditor),
				new IconActionSpec<>("fas-copy", "Clone Namespace", "action-clone",
						(uiCtx, row) -> NamespaceClonerDialog.show(
								kubectl, getContext.get(), row.name(), uiCtx.refresh()::run)),
				new IconActionSpec<>("fas-trash-alt", "Delete", "action-delete", this::delete)
		);

		// The same actions list is shared by every cell this factory creates.
		return column -> new IconActionsCell<>(actions, ui.showCommand(), ui.refresh());
	}

	/**
	 * Defaults to "UPDATE"; the row YAML editor saves through this overload.
	 */
	private void applyYaml(String yaml, ResourceUiContext ui) {
		applyYaml(yaml, ui, "UPDATE");
	}

	private void applyYaml(String yaml, ResourceUiContext ui, String action) {
		// Blank input is rejected before kubectl runs, so no empty apply reaches the cluster.
		if (yaml == null || yaml.isBlank()) {
			Toast.show("YAML content cannot be empty!");
			return;
		}
		kubectl.apply.apply(getContext.get(), yaml, action)
				.thenAccept(code -> Platform.runLater(() -> {
					// Exit code 0 counts as success, and only then is the table refreshed; a
					// non-zero code is shown in the toast.
					if (code == 0) {
						Toast.show("YAML applied successfully!");
						ui.refresh().run();
					} else {
						Toast.show("Failed to apply YAML (exit " + code + ")");
					}
				}))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to apply YAML."));
					return null;
				});
	}

	private void openYamlEditor(ResourceUiContext ui, NamespaceRow row) {
		String context = getContext.get();
		// The shown command is display text; the fetch below uses kubectl.namespaces.yaml with the
		// same context.
		ui.showCommand().accept("kubectl get namespace " + row.name() + " -o yaml --context " + context);
		kubectl.namespaces.yaml(context, row.name())
				.thenAccept(yaml -> Platform.runLater(() -> YamlEditorDialog.open("Edit Namespace", row.name() + ".yaml", updated -> applyYaml(updated, ui), yaml)))
				.exceptionally(ex -> {
					Platform.runLater(() -> Toast.show("Failed to load namespace YAML."));
					return null;
				});
	}

	private void delete(ResourceUiContext ui, NamespaceRow row) {
		// System namespaces are refused before any confirmation dialog opens.
		if (isSystemNamespace(row.name())) {
			Toast.show("System namespaces cannot be deleted.");
			return;
		}
		ConfirmDialog.show("Delete Namespace", "Delete namespace '" + row.name() + "'?", ok -> {
			if (!ok) return;
			// The context is read again after confirmation, so it reflects any switch made while
			// the dialog was open.
			String context = getContext.get();
			ui.showCommand().accept("kubectl delete namespace " + row.name() + " --context " + context);
			kubectl.namespaces.delete(context, row.name())
					.thenAccept(code -> Platform.runLater(() -> {
						if (code == 0) {
							// On success only a refresh follows, with no toast; failures show the
							// exit code.
							ui.refresh().run();
						} else {
							Toast.show("Delete failed (exit " + code + ")");
						}
					}))
					.exceptionally(ex -> {
						Platform.runLater(() -> Toast.show("Delete failed."));
						return null;
					});
		});
	}

	private boolean isSystemNamespace(String namespace) {
		// An exact, case-sensitive match against four fixed names, so "Default" does not match.
		return "default".equals(namespace) || "kube-system".equals(namespace) || "kube-public".equals(namespace) || "kube-node-lease".equals(namespace);
	}
}
