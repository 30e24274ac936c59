/*
 * Hosts a topology view of the loaded Ingress, Service, Endpoint and Pod rows, drawn either on a
 * free canvas pane or a pipeline pane, and handles what the user does with a single card. Card
 * clicks and context menus resolve a card back to its row through the current resource lists. They
 * can toggle focus isolation, which is shared state read by every card's focus button, or run
 * kubectl actions against the context and namespace read from the suppliers at click time.
 * Snapshot export captures whichever pane matches the current mode. Results and failures are
 * reported through one reusable toast label.
 */
package com.jalvezo.studio.view.modules.topology;

import com.jalvezo.studio.kubectl.KubectlFacade;
import com.jalvezo.studio.kubectl.modules.networking.endpoints.EndpointRow;
import com.jalvezo.studio.kubectl.modules.networking.ingress.IngressRow;
import com.jalvezo.studio.kubectl.modules.networking.services.ServiceRow;
import com.jalvezo.studio.kubectl.modules.workloads.pods.PodRow;
import com.jalvezo.studio.view.component.dialog.AppDialogSupport;
import com.jalvezo.studio.view.component.dialog.PortForwardStartDialog;
import com.jalvezo.studio.view.component.terminal.TerminalDialog;
import com.jalvezo.studio.view.util.TooltipSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class TopologyResourceView extends BorderPane {

    /**
     * Used both by the port-forward dialog and directly for rollout restarts and pod deletion.
     */
    private final KubectlFacade kubectl;
    /**
     * Read each time an action runs rather than stored, so a context change is picked up without
     * rebuilding the menus; a null supplier becomes an empty context string.
     */
    private final Supplier<String> getContext;
    /**
     * Only read here to build the default snapshot file name; a null supplier or blank value gives
     * "all-namespaces".
     */
    private final Supplier<String> getNamespace;

    /* View Mode */
    private enum ViewMode {
        PIPELINE, CANVAS
    }

    /**
     * Selects which pane exportSnapshot captures.
     */
    private ViewMode currentMode = ViewMode.CANVAS;

    private final Pane pipelineCanvasContainer = new Pane();
    private final Pane canvasContainer = new Pane();

    /**
     * Pipeline cards are tracked in this list because, unlike canvas cards, they are not scanned
     * as direct children of a container when focus buttons are restyled.
     */
    private final List<VBox> allPipelineCards = new ArrayList<>();

    private final Label toastLabel = new Label();

    /* Focus (subgraph isolation) state */
    private boolean isIsolationActive = false;
    /**
     * Compared by name only, so two resources of different kinds with the same name both show as
     * focused while isolation is active.
     */
    private String isolatedResourceName = null;

    /* Currently loaded resources */
    private List<IngressRow> currentIngresses = new ArrayList<>();
    /**
     * These lists are the lookup source for inspection by kind and name; a card whose row is not
     * in them cannot be inspected.
     */
    private List<ServiceRow> currentServices = new ArrayList<>();
    private List<EndpointRow> currentEndpoints = new ArrayList<>();
    private List<PodRow> currentPods = new ArrayList<>();

    /**
     * Kind is matched case-insensitively against the singular names only. A null kind, an
     * unrecognised kind such as "Endpoints", or a name missing from that kind's list all fall
     * through to the name-only search below.
     */
    private void inspectByKindAndName(String kind, String name) {
        if (kind != null) {
            if ("Ingress".equalsIgnoreCase(kind)) {
                for (IngressRow i : currentIngresses) {
                    // The first row with an equal name wins and returns at once, so the fallback
                    // at the end is skipped.
                    if (i.nameProperty().get().equals(name)) {
                        inspectIngress(i);
                        return;
                    }
                }
            } else if ("Service".equalsIgnoreCase(kind)) {
                for (ServiceRow s : currentServices) {
                    if (s.name().equals(name)) {
                        inspectService(s);
                        return;
                    }
                }
            } else if ("Endpoint".equalsIgnoreCase(kind)) {
                for (EndpointRow e : currentEndpoints) {
                    if (e.nameProperty().get().equals(name)) {
                        inspectEndpoint(e);
                        return;
                    }
                }
            } else if ("Pod".equalsIgnoreCase(kind)) {
                for (PodRow p : currentPods) {
                    if (p.name().equals(name)) {
                        inspectPod(p);
                        return;
                    }
                }
            }
        }
        // Reached only when no kind-specific match returned.
        inspectByName(name);
    }

    /**
     * Searches kinds in a fixed order (ingresses, services, endpoints, pods) and stops at the
     * first name match. A Service and an Endpoint both named "web" therefore always resolve to the
     * Service. With no match anywhere, nothing happens.
     */
    private void inspectByName(String name) {
        for (IngressRow i : currentIngresses) {
            if (i.nameProperty().get().equals(name)) {
                inspectIngress(i);
                return;
            }
        }
        for (ServiceRow s : currentServices) {
            if (s.name().equals(name)) {
                inspectService(s);
                return;
            }
        }
        for (EndpointRow e : currentEndpoints) {
            if (e.nameProperty().get().equals(name)) {
                inspectEndpoint(e);
                return;
            }
        }
        for (PodRow p : currentPods) {
            if (p.name().equals(name)) {
                inspectPod(p);
                return;
            }
        }
    }

    private void exportSnapshot(boolean saveToFile) {
        // Captures the pane for the active mode, so a snapshot taken in pipeline mode never
        // contains the canvas layout.
        Pane targetPane = (currentMode == ViewMode.CANVAS) ? canvasContainer : pipelineCanvasContainer;
        try {
            SnapshotParameters params = new SnapshotParameters();
            boolean dark = AppDialogSupport.isDarkTheme(this);
            // The fill paints pixels the pane leaves transparent, matching the current theme so
            // the exported image keeps a solid background.
            params.setFill(dark ? Color.web("#0b0f1c") : Color.web("#f8fafc"));

            // Passing null lets JavaFX allocate an image sized to the pane's bounds.
            WritableImage image = targetPane.snapshot(params, null);

            // false copies the image to the system clipboard; true asks for a file and writes a
            // PNG.
            if (!saveToFile) {
                ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                Clipboard.getSystemClipboard().setContent(content);
                showToast("✦ Topology snapshot copied to clipboard!");
            } else {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Topology Snapshot");
                // getNamespace.get() is called up to three times here. For namespace "shop" the
                // name becomes "k8s-topology-shop-<epoch millis>.png".
                String ns = (getNamespace != null && getNamespace.get() != null && !getNamespace.get().isBlank())
                        ? getNamespace.get()
                        : "all-namespaces";
                fileChooser.setInitialFileName("k8s-topology-" + ns + "-" + System.currentTimeMillis() + ".png");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Images (*.png)", "*.png"));

                // Without a scene the chooser opens with no owner window.
                Window window = getScene() != null ? getScene().getWindow() : null;
                File file = fileChooser.showSaveDialog(window);
                // A cancelled dialog returns null and the method ends without a toast.
                if (file != null) {
                    // The FX image is converted to a BufferedImage because ImageIO only writes AWT
                    // images.
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                    showToast("✦ Topology snapshot saved to " + file.getName());
                }
            }
        } catch (Exception ex) {
            showToast("⚠️ Failed to export snapshot: " + ex.getMessage());
        }
    }

    /**
     * Resets visibility, layout participation and opacity, because a previous fade leaves the
     * label hidden, unmanaged and at opacity 0. The text stays fully shown for 3.5 s, then fades
     * over 0.5 s, so it disappears 4 s after the call.
     */
    private void showToast(String message) {
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        toastLabel.setManaged(true);
        toastLabel.setOpacity(1.0);
        FadeTransition fade = new FadeTransition(Duration.millis(500),
                toastLabel);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setDelay(Duration.seconds(3.5));
        // Hiding and unmanaging at the end removes the label from layout, not just from sight.
        fade.setOnFinished(e -> {
            toastLabel.setVisible(false);
            toastLabel.setManaged(false);
        });
        fade.play();
    }

    /**
     * Red eye-off styling marks the card that is currently isolated; blue eye styling marks a card
     * that can be isolated. The mouse-exit styles in createCardFocusButton repeat these exact
     * strings, so both places must change together.
     */
    private void applyFocusButtonStyle(Button btn, boolean isFocused) {
        if (isFocused) {
            FontIcon exitIcon = FontIcon.of(Feather.EYE_OFF, 12);
            exitIcon.setIconColor(Color.web("#ef4444"));
            btn.setGraphic(exitIcon);
            btn.setStyle(
                    "-fx-background-color: rgba(239, 68, 68, 0.22); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.50); -fx-border-radius: 6;");
            btn.setTooltip(TooltipSupport.create("Exit Focus Mode (Double-click or click to restore full view)", btn));
        } else {
            FontIcon fIcon = FontIcon.of(Feather.EYE, 12);
            fIcon.setIconColor(Color.web("#0284c7"));
            btn.setGraphic(fIcon);
            btn.setStyle(
                    "-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.28); -fx-border-radius: 6;");
            btn.setTooltip(TooltipSupport.create("Focus Subgraph (Double-click card or click to isolate path)", btn));
        }
    }

    /**
     * Builds a card's focus toggle and registers it on the card under "cardFocusBtn" so later
     * restyling can find it. The name should match the card's userData for
     * updateAllCardFocusButtons to style it correctly.
     */
    private Button createCardFocusButton(VBox card, String kind, String name) {
        Button focusBtn = new Button();
        focusBtn.getStyleClass().add("topology-card-focus-btn");
        // The initial style reflects isolation state at creation time.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        applyFocusButtonStyle(focusBtn, isThisFocused);

        focusBtn.setOnAction(e -> {
            // Consuming stops the action event from bubbling to the card's own handlers.
            e.consume();
            // State is re-read at click time, so the same button clears isolation when its own
            // resource is isolated and otherwise isolates this resource, replacing any other
            // focus.
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        // Hover styles raise the alpha of the base style, for example 0.12 to 0.25 for the
        // background when unfocused, and pick red or blue from live isolation state.
        focusBtn.setOnMouseEntered(e -> {
            boolean focused = isIsolationActive && name.equals(isolatedResourceName);
            focusBtn.setStyle(focused
                    ? "-fx-background-color: rgba(239, 68, 68, 0.35); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.70); -fx-border-radius: 6;"
                    : "-fx-background-color: rgba(2, 132, 199, 0.25); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.55); -fx-border-radius: 6;");
        });
        focusBtn.setOnMouseExited(e -> {
            boolean focused = isIsolationActive && name.equals(isolatedResourceName);
            focusBtn.setStyle(focused
                    ? "-fx-background-color: rgba(239, 68, 68, 0.22); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(239, 68, 68, 0.50); -fx-border-radius: 6;"
                    : "-fx-background-color: rgba(2, 132, 199, 0.12); -fx-background-radius: 6; -fx-padding: 2 6; -fx-cursor: hand; -fx-border-color: rgba(2, 132, 199, 0.28); -fx-border-radius: 6;");
        });

        card.getProperties().put("cardFocusBtn", focusBtn);
        return focusBtn;
    }

    /**
     * Restyles every card's focus button after isolation changes. Canvas cards are found as VBox
     * children of canvasContainer and pipeline cards come from allPipelineCards. Cards with no
     * userData or no registered button are skipped, and userData.toString() is taken as the
     * resource name.
     */
    private void updateAllCardFocusButtons() {
        for (Node n : canvasContainer.getChildren()) {
            if (n instanceof VBox card && card.getUserData() != null) {
                String cardName = card.getUserData().toString();
                Button btn = (Button) card.getProperties().get("cardFocusBtn");
                if (btn != null) {
                    boolean isThisFocused = isIsolationActive && cardName.equals(isolatedResourceName);
                    applyFocusButtonStyle(btn, isThisFocused);
                }
            }
        }
        for (VBox card : allPipelineCards) {
            if (card.getUserData() != null) {
                String cardName = card.getUserData().toString();
                Button btn = (Button) card.getProperties().get("cardFocusBtn");
                if (btn != null) {
                    boolean isThisFocused = isIsolationActive && cardName.equals(isolatedResourceName);
                    applyFocusButtonStyle(btn, isThisFocused);
                }
            }
        }
    }

    /**
     * Builds the card's right-click menu once, when it is installed. The common items come first
     * (copy name, focus, simulate request), then kind-specific actions. Kind is matched
     * case-insensitively, and an unrecognised kind gets only the common items.
     */
    private void installCardContextMenu(Node card, String kind, String name, String namespace, Object rowObj) {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("topology-context-menu");

        MenuItem copyNameItem = new MenuItem("Copy Name: " + name, FontIcon.of(Feather.COPY, 12));
        copyNameItem.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(name);
            Clipboard.getSystemClipboard().setContent(cc);
            showToast("Copied: " + name);
        });

        // The isolate item's label and icon are fixed at build time, while its action re-checks
        // live state, so the action stays correct even if the label is stale.
        boolean isThisFocused = isIsolationActive && name.equals(isolatedResourceName);
        MenuItem isolateItem = new MenuItem(
                isThisFocused ? "Exit Focus Mode (Esc / Double-click)" : "Focus Subgraph (Isolate Path)",
                FontIcon.of(isThisFocused ? Feather.EYE_OFF : Feather.EYE, 12));
        isolateItem.setOnAction(e -> {
            if (isIsolationActive && name.equals(isolatedResourceName)) {
                clearSubgraphIsolation();
            } else {
                isolateSubgraph(kind, name);
            }
        });

        MenuItem traceItem = new MenuItem("Simulate HTTP Request ➔", FontIcon.of(Feather.PLAY_CIRCLE, 12));
        traceItem.setOnAction(e -> simulateHttpRequest(kind, name));

        contextMenu.getItems().addAll(copyNameItem, isolateItem, traceItem, new SeparatorMenuItem());

        // The trailing space lets the flag be concatenated directly before later arguments. For
        // pod "api" in namespace "web", the logs command becomes "kubectl logs -f api -n web
        // --tail=200". A blank namespace omits the flag entirely.
        String nsFlag = (namespace != null && !namespace.isBlank()) ? "-n " + namespace + " " : "";

        if ("Pod".equalsIgnoreCase(kind)) {
            MenuItem logsItem = new MenuItem("Quick Logs (tail 200)", FontIcon.of(Feather.ALIGN_LEFT, 12));
            logsItem.setOnAction(e -> TerminalDialog.open("Pod Logs - " + name,
                    "kubectl logs -f " + name + " " + nsFlag + "--tail=200"));

            MenuItem shellItem = new MenuItem("Interactive Shell (sh)", FontIcon.of(Feather.TERMINAL, 12));
            shellItem.setOnAction(e -> TerminalDialog.open("Pod Shell - " + name,
                    "kubectl exec -it " + name + " " + nsFlag + "-- sh"));

            MenuItem pfItem = new MenuItem("Port Forward Pod...", FontIcon.of(Feather.RADIO, 12));
            // Only the context and namespace are passed; the pod name is not.
            pfItem.setOnAction(e -> PortForwardStartDialog.open(kubectl, getContext != null ? getContext.get() : "", namespace));

            MenuItem restartItem = new MenuItem("Rollout Restart Controller", FontIcon.of(Feather.ROTATE_CW, 12));
            restartItem.setOnAction(e -> {
                String ctx = getContext != null ? getContext.get() : "";
                // Prefers the pod's owner field and falls back to the pod name. An owner already
                // shaped as "kind/name" is used unchanged; otherwise "deployment/" is prepended,
                // so owner "api" gives "deployment/api" and "statefulset/db" stays as is.
                String targetOwner = (rowObj instanceof PodRow pr && pr.owner() != null && !pr.owner().isBlank())
                        ? pr.owner() : name;
                String targetType = targetOwner.contains("/") ? targetOwner : "deployment/" + targetOwner;
                // Unlike the terminal commands, a blank namespace here becomes "default" rather
                // than being omitted.
                kubectl.client
                        .exec(ctx, "rollout", "restart", targetType, "-n", (namespace != null && !namespace.isBlank()) ? namespace : "default")
                        .thenRun(() -> Platform.runLater(() -> {
                            showToast("Triggered rollout restart: " + targetType);
                            refresh();
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> showToast("Restart failed: " + ex.getMessage()));
                            return null;
                        });
            });

            MenuItem descItem = new MenuItem("Describe Pod", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Pod - " + name,
                    "kubectl describe pod " + name + " " + nsFlag));

            MenuItem eventsItem = new MenuItem("Stream Events", FontIcon.of(Feather.ACTIVITY, 12));
            eventsItem.setOnAction(e -> TerminalDialog.open("Events - " + name,
                    "kubectl get events --field-selector involvedObject.name=" + name + " " + nsFlag
                            + "--sort-by=.metadata.creationTimestamp"));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Pod", name, namespace));

            MenuItem deleteItem = new MenuItem("Delete Pod...", FontIcon.of(Feather.TRASH_2, 12));
            deleteItem.setStyle("-fx-text-fill: #ef4444;");
            deleteItem.setOnAction(e -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Delete Pod");
                alert.setHeaderText("Delete Pod " + name + "?");
                alert.setContentText(
                        "Are you sure you want to terminate this pod? If controlled by a Deployment or DaemonSet, it will be automatically replaced.");
                AppDialogSupport.prepare(alert, "topology-delete-dialog");
                // The delete is sent only when OK is chosen; closing or cancelling the dialog does
                // nothing. The view refreshes after the delete future completes.
                alert.showAndWait().ifPresent(btn -> {
                    if (btn == ButtonType.OK) {
                        kubectl.pods
                                .delete(getContext != null ? getContext.get() : "", namespace, name, false)
                                .thenRun(() -> Platform.runLater(this::refresh));
                    }
                });
            });

            contextMenu.getItems().addAll(logsItem, shellItem, pfItem, restartItem, descItem, eventsItem, yamlItem,
                    new SeparatorMenuItem(), deleteItem);
        } else if ("Service".equalsIgnoreCase(kind)) {
            // The ClusterIP item is added only when the row object really is a ServiceRow. The IP
            // is read again from the property at click time for both clipboard and toast.
            if (rowObj instanceof ServiceRow sRow) {
                MenuItem copyIpItem = new MenuItem("Copy ClusterIP: " + sRow.clusterIpProperty().get(),
                        FontIcon.of(Feather.HASH, 12));
                copyIpItem.setOnAction(e -> {
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(sRow.clusterIpProperty().get());
                    Clipboard.getSystemClipboard().setContent(cc);
                    showToast("Copied ClusterIP: " + sRow.clusterIpProperty().get());
                });
                contextMenu.getItems().add(copyIpItem);
            }

            MenuItem pfItem = new MenuItem("Port Forward Service...", FontIcon.of(Feather.RADIO, 12));
            pfItem.setOnAction(e -> PortForwardStartDialog.open(kubectl, getContext != null ? getContext.get() : "", namespace));

            MenuItem descItem = new MenuItem("Describe Service", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Service - " + name,
                    "kubectl describe svc " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Service", name, namespace));

            contextMenu.getItems().addAll(pfItem, descItem, yamlItem);
        } else if ("Ingress".equalsIgnoreCase(kind)) {
            if (rowObj instanceof IngressRow iRow) {
                String host = iRow.hostsProperty().get();
                if (host != null && !host.isBlank() && !host.equals("*")) {
                    MenuItem copyHostItem = new MenuItem("Copy Host URL (" + host + ")", FontIcon.of(Feather.GLOBE, 12));
                    copyHostItem.setOnAction(e -> {
                        ClipboardContent cc = new ClipboardContent();
                        cc.putString("http://" + host);
                        Clipboard.getSystemClipboard().setContent(cc);
                        showToast("Copied: http://" + host);
                    });
                    contextMenu.getItems().add(copyHostItem);
                }
            }

            MenuItem descItem = new MenuItem("Describe Ingress", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Ingress - " + name,
                    "kubectl describe ingress " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            yamlItem.setOnAction(e -> openYamlDialog("Ingress", name, namespace));

            contextMenu.getItems().addAll(descItem, yamlItem);
        } else if ("Endpoint".equalsIgnoreCase(kind)) {
            MenuItem descItem = new MenuItem("Describe Endpoints", FontIcon.of(Feather.INFO, 12));
            descItem.setOnAction(e -> TerminalDialog.open("Describe Endpoints - " + name,
                    "kubectl describe endpoints " + name + " " + nsFlag));

            MenuItem yamlItem = new MenuItem("Live YAML", FontIcon.of(Feather.FILE_TEXT, 12));
            // The YAML kind is passed as "Endpoints", while the card kind check above uses the
            // singular "Endpoint".
            yamlItem.setOnAction(e -> openYamlDialog("Endpoints", name, namespace));

            contextMenu.getItems().addAll(descItem, yamlItem);
        }

        // Stored on the card so other code can reach the same menu instance.
        card.getProperties().put("cardContextMenu", contextMenu);
        card.setOnContextMenuRequested(e -> {
            // The menu opens at the pointer's screen position, and consuming the event keeps
            // parent containers from showing their own menu.
            contextMenu.show(card, e.getScreenX(), e.getScreenY());
            e.consume();
        });
    }

    /**
     * Returns the display name for any of the four row types and "" for anything else, including
     * null.
     */
    private String getItemName(Object item) {
        if (item instanceof IngressRow i)
            return i.nameProperty().get();
        if (item instanceof ServiceRow s)
            return s.name();
        if (item instanceof EndpointRow e)
            return e.nameProperty().get();
        if (item instanceof PodRow p)
            return p.name();
        return "";
    }

    /**
     * For pods, && binds tighter than ||, so a pod is flagged when its status is neither Running
     * nor Completed, or when it has a non-blank restart count other than "0". Status "Running"
     * with restarts "2" is flagged; "Running" with "0" is not. Endpoints are flagged when they
     * have no addresses or a ready count of "0". Every other kind is never flagged.
     */
    private boolean isProblematic(Object item) {
        if (item instanceof PodRow p) {
            String s = p.statusProperty().get();
            return !s.equalsIgnoreCase("Running") && !s.equalsIgnoreCase("Completed")
                    || !p.restartsProperty().get().equals("0") && !p.restartsProperty().get().isBlank();
        }
        if (item instanceof EndpointRow e) {
            return e.endpointsProperty().get().isBlank() || e.readyProperty().get().equals("0");
        }
        return false;
    }

}
