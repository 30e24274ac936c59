/*
 * Gives every application dialog and secondary stage the same chrome: transparent rounded styling,
 * app stylesheets, a light or dark theme copied from the owning window, an icon-and-title header,
 * styled buttons, window dragging and dimming of the windows behind. prepare and prepareStage are
 * the entry points; they hook showing and hiding events so that applyApplicationDimming runs when
 * a modal opens and removeApplicationDimming runs when it closes. The two dimming methods share
 * the static fields below and are synchronized on the class. content builds header layouts that
 * callers place in a pane, and installWindowDrag, isInteractiveControl and isDraggableArea decide
 * when a mouse drag moves the window.
 */
package com.jalvezo.studio.view.component.dialog;

import com.jalvezo.studio.view.component.common.LogoLoadingIndicator;
import com.jalvezo.studio.view.util.ResponsiveSizing;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextInputControl;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shared dialog formatting helper.
 *
 * <p>Keeps application dialogs visually consistent. Dialogs can still add their custom content, charts, tables,
 * forms, and logic normally; this class only standardizes the dialog chrome and application CSS.</p>
 */
public final class AppDialogSupport {

    /**
     * Maps each dimmed background window to the effect its root had before dimming, so it can be
     * put back. A null value means "restore to no effect". Weak keys let closed windows be
     * collected without explicit removal.
     */
    private static final Map<Window, Effect> originalEffects = new WeakHashMap<>();
    /**
     * Modal windows that requested dimming and have not yet released it. It is a weak set, so
     * windows that are discarded drop out on their own.
     */
    private static final Set<Window> activeModalWindows = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Counts dimming requests made with a null window, which have no entry in activeModalWindows.
     */
    private static int activeModalCount = 0;

    /**
     * Only static helpers; never instantiated.
     */
    private AppDialogSupport() {
    }

    public static void prepare(Dialog<?> dialog, String styleClass) {
        // Set dialog to transparent to display rounded corners and drop shadows
        try {
            // Any failure here is swallowed, so the rest of the setup still runs when the style
            // cannot be applied.
            dialog.initStyle(StageStyle.TRANSPARENT);
        } catch (Exception ignored) {
        }

        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(true);
        dialog.setHeaderText(null);

        // An owner given by the caller is kept. Otherwise the main application window found by
        // activeWindow becomes the owner, which also lets syncTheme read its theme.
        if (dialog.getOwner() == null) {
            Window active = activeWindow();
            if (active != null) {
                dialog.initOwner(active);
            }
        }

        // Runs before the window appears: the transparent fill lets the pane's rounded corners and
        // shadow show, and Escape closes the dialog even when no cancel button exists.
        dialog.setOnShowing(e -> {
            try {
                if (dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null) {
                    Scene sc = dialog.getDialogPane().getScene();
                    // Transparent scene fill for drop shadows and rounded corners
                    sc.setFill(Color.TRANSPARENT);

                    // Set up ESC key to close dialog
                    sc.setOnKeyPressed(keyEvent -> {
                        if (keyEvent.getCode() == KeyCode.ESCAPE) {
                            dialog.close();
                        }
                    });

                    // Center the dialog stage
                    Window w = sc.getWindow();
                    if (w != null) {
                        w.centerOnScreen();
                        // The pane gets drag filters bound to this window; repeated calls only
                        // update the stored window.
                        installWindowDrag(dialog.getDialogPane(), w);
                    }
                }
            } catch (Exception ignored) {
            }
        });

        // Centering is repeated after the shown event via runLater, once the dialog has laid out
        // at its final size, so a pane that grew during showing is still centered.
        dialog.setOnShown(e -> {
            try {
                if (dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null) {
                    Window w = dialog.getDialogPane().getScene().getWindow();
                    if (w != null) {
                        Platform.runLater(w::centerOnScreen);
                        installWindowDrag(dialog.getDialogPane(), w);
                    }
                }
            } catch (Exception ignored) {
            }
        });

        // The showing property drives dimming for both show() and showAndWait(), and it fires
        // again on close to undo it.
        dialog.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (Boolean.TRUE.equals(isShowing)) {
                // Dialogs without any buttons get a Close button so they can be dismissed.
                if (dialog.getDialogPane().getButtonTypes().isEmpty()) {
                    dialog.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE));
                    styleButtons(dialog.getDialogPane());
                }
                // Deferred so the dialog's window exists and is showing when the background
                // windows are dimmed. A null window is still passed and then counted in
                // activeModalCount.
                Platform.runLater(() -> {
                    Window dialogWindow = null;
                    try {
                        if (dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null) {
                            dialogWindow = dialog.getDialogPane().getScene().getWindow();
                        }
                    } catch (Exception ignored) {
                    }
                    applyApplicationDimming(dialogWindow);
                });
            } else {
                // The window is read now, while the scene is still attached, and handed to the
                // deferred call through the effectively final targetWin.
                Window dialogWindow = null;
                try {
                    if (dialog.getDialogPane() != null && dialog.getDialogPane().getScene() != null) {
                        dialogWindow = dialog.getDialogPane().getScene().getWindow();
                    }
                } catch (Exception ignored) {
                }
                Window targetWin = dialogWindow;
                Platform.runLater(() -> removeApplicationDimming(targetWin));
            }
        });

        DialogPane pane = dialog.getDialogPane();
        // The base class hooks the shared dialog CSS and marks the window as a dialog for
        // isDialogWindow and activeWindow.
        pane.getStyleClass().add("jalvezo-dialog-pane");
        if (styleClass != null && !styleClass.isBlank()) {
            pane.getStyleClass().add(styleClass);
        }

        // Falls back to 460 wide and 180 high when the pane has no preferred width or minimum
        // height. The four-argument overload sets those values first so they are used here
        // instead.
        ResponsiveSizing.configureDialog(
                dialog,
                pane.getPrefWidth() > 0 ? pane.getPrefWidth() : 460,
                pane.getMinHeight() > 0 ? pane.getMinHeight() : 180
        );

        // Stylesheets load from the classpath root. A path that is not found is skipped, and a
        // path already added is not added twice.
        addStylesheet(pane, "/app.css");
        addStylesheet(pane, "/css/TableStyles.css");
        addStylesheet(pane, "/css/theme.css");
        addStylesheet(pane, "/css/editor.css");

        syncTheme(pane);
        // Deferred because buttons for the pane's button types may not be looked up yet at this
        // point.
        Platform.runLater(() -> styleButtons(pane));
    }

    /**
     * Sizes are run through ResponsiveSizing with floors of 340 and 160 and stored on the pane.
     * Zero or negative values leave the pane untouched, so the defaults of 460 and 180 apply.
     */
    public static void prepare(Dialog<?> dialog, String styleClass, double prefWidth, double minHeight) {
        if (prefWidth > 0) {
            dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(prefWidth, 340, prefWidth));
        }

        if (minHeight > 0) {
            dialog.getDialogPane().setMinHeight(ResponsiveSizing.height(minHeight, 160, minHeight));
        }

        prepare(dialog, styleClass);
    }

    /**
     * Instantly displays a themed transparent loading dialog with an animated loading indicator.
     *
     * @param title   The dialog title
     * @param message Optional loading description
     * @return The shown dialog, allowing control if needed.
     */
    public static Dialog<Void> showLoadingDialog(String title, String message) {
        return showLoadingDialog(title, message, null);
    }

    /**
     * Instantly displays a themed transparent loading dialog with an animated loading indicator.
     *
     * @param title    The dialog title
     * @param message  Optional loading description
     * @param onCancel Optional callback to trigger cancellation of background tasks
     * @return The shown dialog, allowing control if needed.
     */
    public static Dialog<Void> showLoadingDialog(String title, String message, Runnable onCancel) {
        // Shown without blocking; the caller keeps the returned dialog and closes it when work
        // finishes.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title != null ? title : "Please Wait");

        LogoLoadingIndicator logoLoading = new LogoLoadingIndicator(LogoLoadingIndicator.Size.STANDARD);

        Label messageLabel = new Label(message != null ? message : "Processing request...");
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("jalvezo-dialog-message");

        VBox body = new VBox(14, logoLoading, messageLabel);
        body.setAlignment(Pos.CENTER);
        body.setPadding(new javafx.geometry.Insets(16, 20, 16, 20));

        // The header's close button closes the dialog and then calls onCancel. The icon literal
        // falls back to the info icon if it cannot be resolved.
        VBox content = content(
                "fas-circle-notch",
                title != null ? title : "Loading",
                null, // Message already in body
                body,
                () -> {
                    dialog.close();
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
        );
        content.setPrefWidth(ResponsiveSizing.width(440, 320, 480));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(ResponsiveSizing.width(460, 340, 500));

        // Add a cancel button at the bottom. It and the Escape key call onCancel, like the header
        // button; a close made by the caller does not.
        ButtonType cancelType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(cancelType);
        if (onCancel != null) {
            dialog.getDialogPane().lookupButton(cancelType).addEventHandler(ActionEvent.ACTION, e -> onCancel.run());
            dialog.getDialogPane().getScene().addEventHandler(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    onCancel.run();
                }
            });
        }

        // Clear the pane's background, border and effect inline
        dialog.getDialogPane().setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-effect: null;");

        // Stops the indicator's animation on every hide, whether it came from the Cancel button,
        // Escape, the header button or a programmatic close.
        dialog.setOnHidden(e -> logoLoading.stop());
        // prepare runs last so it sees the Cancel button and the widths set above.
        prepare(dialog, "jalvezo-loading-dialog");
        dialog.show();
        return dialog;
    }

    /**
     * Configures standard properties for secondary Stage-based dialog windows. Handles modality, owner inheritance,
     * resizing, window dragging, and application dimming.
     *
     * @param stage The stage to configure
     * @param owner The owner window of the stage
     */
    public static void prepareStage(Stage stage, Window owner) {
        // An explicit owner wins. Otherwise the main window is used, as in prepare. initOwner and
        // initModality must run before the stage is first shown.
        if (owner != null) {
            stage.initOwner(owner);
        } else {
            Window active = activeWindow();
            if (active != null) {
                stage.initOwner(active);
            }
        }

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);

        // Apply root style classes & custom theming if Scene is already set
        if (stage.getScene() != null && stage.getScene().getRoot() != null) {
            applyDialogRootClasses(stage.getScene().getRoot());
            installWindowDrag(stage.getScene().getRoot(), stage);
        }

        // Apply the same setup to any scene set later
        stage.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null && newScene.getRoot() != null) {
                applyDialogRootClasses(newScene.getRoot());
                installWindowDrag(newScene.getRoot(), stage);
            }
        });

        // Dim background windows when the stage is showing
        stage.setOnShowing(e -> {
            applyApplicationDimming(stage);
            if (stage.getScene() != null && stage.getScene().getRoot() != null) {
                installWindowDrag(stage.getScene().getRoot(), stage);
            }
        });

        stage.setOnShown(e -> {
            // Deferred so centering uses the stage's size after its first layout.
            Platform.runLater(stage::centerOnScreen);
            if (stage.getScene() != null && stage.getScene().getRoot() != null) {
                installWindowDrag(stage.getScene().getRoot(), stage);
            }
        });

        // Remove dimming when stage is hidden
        stage.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (Boolean.TRUE.equals(isShowing)) {
                Platform.runLater(() -> applyApplicationDimming(stage));
            } else {
                // Unlike the dialog path, this runs immediately, because the stage reference is
                // already known.
                removeApplicationDimming(stage);
            }
        });
    }

    /**
     * Adds the dialog base class only once and copies the owner's theme classes onto the root.
     */
    private static void applyDialogRootClasses(Parent root) {
        if (!root.getStyleClass().contains("jalvezo-dialog-pane")) {
            root.getStyleClass().add("jalvezo-dialog-pane");
        }
        syncTheme(root);
    }

    /**
     * Dims all active background windows to make the active modal foreground dialog/stage stand out.
     *
     * @param dialogWindow The active dialog window/stage
     */
    public static synchronized void applyApplicationDimming(Window dialogWindow) {
        // A known window goes into the set. A null one only raises the counter, since there is
        // nothing to store.
        if (dialogWindow != null) {
            activeModalWindows.add(dialogWindow);
        } else {
            activeModalCount++;
        }

        try {
            for (Window window : Window.getWindows()) {
                // Skips the requesting window, hidden windows and windows without a scene.
                if (window == dialogWindow || !window.isShowing() || window.getScene() == null) {
                    continue;
                }

                Parent root = window.getScene().getRoot();
                // Other dialogs stay undimmed, so with nested modals only the real application
                // windows darken.
                if (root == null || isDialogWindow(window)) {
                    continue;
                }

                // Store original effect
                if (!originalEffects.containsKey(window)) {
                    Effect current = root.getEffect();
                    // Don't store our own dimming effects twice
                    if (!(current instanceof ColorAdjust)) {
                        originalEffects.put(window, current);
                    } else {
                        originalEffects.put(window, null);
                    }
                }

                // Apply dimming effect to background windows
                ColorAdjust dim = new ColorAdjust();
                dim.setBrightness(-0.18);
                dim.setContrast(0.04);
                dim.setSaturation(-0.06);
                GaussianBlur blur = new GaussianBlur(3.0);
                dim.setInput(blur);
                root.setEffect(dim);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the dimming effect from all background windows when the dialog window closes.
     *
     * @param dialogWindow The dialog window/stage
     */
    public static synchronized void removeApplicationDimming(Window dialogWindow) {
        if (dialogWindow != null) {
            // The counter is lowered on every call, so releases for known windows also use up a
            // pending null request.
            activeModalWindows.remove(dialogWindow);
        }
        if (activeModalCount > 0) {
            activeModalCount--;
        }

        // Clean up inactive/closed windows from our tracking set to prevent memory leaks
        activeModalWindows.removeIf(w -> w == null || !w.isShowing());

        // Check if there are any other active modal dialogs still showing
        boolean anyModalShowing = false;
        try {
            // Looks for any other dialog still showing, not counting the one that is closing.
            anyModalShowing = Window.getWindows().stream()
                    .anyMatch(w -> w != dialogWindow && w.isShowing() && isDialogWindow(w));
        } catch (Exception ignored) {
        }

        // Clear all effects only when:
        // 1. No tracked modal windows remain, OR
        // 2. No other dialogs are showing
        boolean shouldClear = activeModalWindows.isEmpty() || !anyModalShowing;

        if (shouldClear) {
            // Clearing resets all tracking, so the next modal starts from a clean state.
            activeModalWindows.clear();
            activeModalCount = 0;

            try {
                // Restore original effects for all tracked windows
                for (Map.Entry<Window, Effect> entry : originalEffects.entrySet()) {
                    Window w = entry.getKey();
                    if (w != null && w.getScene() != null && w.getScene().getRoot() != null) {
                        // Puts back the saved effect, which may be null, on every window that was
                        // dimmed.
                        w.getScene().getRoot().setEffect(entry.getValue());
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs in finally, so a failed restore cannot leave old entries that would stop
                // the next dim from saving effects.
                originalEffects.clear();
            }
        }
    }

    /**
     * Helper to check if a Window is a dialog window.
     */
    public static boolean isDialogWindow(Window window) {
        if (window == null) return false;
        // Any modal stage counts as a dialog, including stages set up by prepareStage.
        if (window instanceof Stage) {
            Stage stage = (Stage) window;
            if (stage.getModality() != Modality.NONE) {
                return true;
            }
        }
        if (window.getScene() != null && window.getScene().getRoot() != null) {
            Parent root = window.getScene().getRoot();
            if (root instanceof DialogPane) {
                return true;
            }
            // Non-modal windows count as dialogs only when their root carries one of these style
            // classes.
            List<String> classes = root.getStyleClass();
            return classes.contains("jalvezo-dialog-pane") ||
                    classes.contains("action-execution-dialog") ||
                    classes.contains("cluster-doctor-dialog") ||
                    classes.contains("finops-optimizer-dialog") ||
                    classes.contains("chaos-monkey-dialog") ||
                    classes.contains("namespace-cloner-dialog") ||
                    classes.contains("diagnostics-dialog") ||
                    classes.contains("cluster-alerts-drawer") ||
                    classes.contains("yaml-editor-dialog") ||
                    classes.contains("terminal-dialog");
        }
        return false;
    }

    /**
     * Without a close callback, the header has no close button.
     */
    public static VBox content(Ikon iconCode, String title, String message, Node body) {
        return content(iconCode, title, message, body, null);
    }

    public static VBox content(Ikon iconCode, String title, String message, Node body, Runnable onClose) {
        // A null icon falls back to the info icon. Both paths use size 18.
        FontIcon icon = iconCode != null
                ? FontIcon.of(iconCode, 18)
                : FontIcon.of(Feather.INFO, 18);
        return buildContent(icon, title, message, body, onClose);
    }

    public static VBox content(String iconLiteral, String title, String message, Node body) {
        return content(iconLiteral, title, message, body, null);
    }

    public static VBox content(String iconLiteral, String title, String message, Node body, Runnable onClose) {
        FontIcon icon;
        try {
            // Blank literals, and literals FontIcon cannot resolve, fall back to the 18-pixel info
            // icon. A resolved literal keeps FontIcon's own size.
            icon = iconLiteral == null || iconLiteral.isBlank()
                    ? FontIcon.of(Feather.INFO, 18)
                    : new FontIcon(iconLiteral);
        } catch (Exception ex) {
            icon = FontIcon.of(Feather.INFO, 18);
        }
        return buildContent(icon, title, message, body, onClose);
    }

    /**
     * Returns a vertical layout: a header row with the icon, title, optional message and optional
     * close button, then the body below it.
     */
    private static VBox buildContent(FontIcon icon, String title, String message, Node body, Runnable onClose) {
        VBox root = new VBox(18);
        root.getStyleClass().add("jalvezo-dialog-content");
        root.setPadding(new javafx.geometry.Insets(0));

        HBox header = new HBox(12);
        header.getStyleClass().add("jalvezo-dialog-header");
        header.setAlignment(Pos.CENTER_LEFT);
        // The move cursor marks the header as the drag handle.
        header.setStyle("-fx-cursor: move;");
        // No window is passed, so when the mouse is pressed the drag code uses whatever window the
        // node's scene is in at that moment.
        installWindowDrag(header, null);
        installWindowDrag(root, null);

        StackPane iconWrap = new StackPane(icon);
        iconWrap.getStyleClass().add("jalvezo-dialog-icon-wrap");

        VBox textBox = new VBox(4);
        textBox.getStyleClass().add("jalvezo-dialog-text-box");
        // The text column takes the spare width, which pushes the close button to the right edge.
        HBox.setHgrow(textBox, Priority.ALWAYS);

        // A null title shows as "Dialog". A blank message adds no message label, so the header
        // keeps only the title line.
        Label titleLabel = new Label(title == null ? "Dialog" : title);
        titleLabel.setWrapText(true);
        titleLabel.getStyleClass().add("jalvezo-dialog-title");

        textBox.getChildren().add(titleLabel);
        if (message != null && !message.isBlank()) {
            Label messageLabel = new Label(message);
            messageLabel.setWrapText(true);
            messageLabel.getStyleClass().add("jalvezo-dialog-message");
            textBox.getChildren().add(messageLabel);
        }

        header.getChildren().addAll(iconWrap, textBox);

        if (onClose != null) {
            Button closeBtn = new Button();
            FontIcon closeIcon = FontIcon.of(Feather.X, 12);
            closeIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8"));
            closeBtn.setGraphic(closeIcon);
            closeBtn.getStyleClass().add("jalvezo-dialog-close-btn");
            closeBtn.setCursor(Cursor.HAND);
            // Not focus-traversable, so Tab and Enter keyboard handling never lands on this
            // button.
            closeBtn.setFocusTraversable(false);
            closeBtn.setOnAction(e -> onClose.run());
            // Only the icon color changes on hover, and leaving the button restores the original
            // color.
            closeBtn.setOnMouseEntered(e -> closeIcon.setIconColor(javafx.scene.paint.Color.web("#ef4444")));
            closeBtn.setOnMouseExited(e -> closeIcon.setIconColor(javafx.scene.paint.Color.web("#94a3b8")));
            header.getChildren().add(closeBtn);
        }

        if (body != null) {
            // The body takes all extra height when the dialog is resized.
            VBox.setVgrow(body, Priority.ALWAYS);
            root.getChildren().addAll(header, body);
        } else {
            root.getChildren().add(header);
        }
        return root;
    }

    public static void styleButtons(DialogPane pane) {
        List<ButtonType> buttonTypes = pane.getButtonTypes();
        for (ButtonType type : buttonTypes) {
            // lookupButton returns the node built for a type. Nodes that are not Buttons are left
            // alone.
            Node node = pane.lookupButton(type);
            if (node instanceof Button) {
                Button button = (Button) node;
                button.getStyleClass().add("jalvezo-dialog-btn");
                button.setCursor(Cursor.HAND);
                button.setFocusTraversable(false);
                // The button cannot shrink below its preferred width, so its label is not cut off
                // in narrow dialogs.
                button.setMinWidth(Region.USE_PREF_SIZE);

                ButtonBar.ButtonData buttonData = type.getButtonData();
                // Affirmative buttons get the primary look, or the danger look when the pane has
                // the danger class. All other buttons get the secondary look. Classes are appended
                // without checking, so each call adds them again.
                if (buttonData == ButtonBar.ButtonData.OK_DONE || buttonData == ButtonBar.ButtonData.YES) {
                    if (pane.getStyleClass().contains("jalvezo-danger-dialog")) {
                        button.getStyleClass().add("jalvezo-dialog-btn-danger");
                    } else {
                        button.getStyleClass().add("jalvezo-dialog-btn-primary");
                    }
                } else {
                    button.getStyleClass().add("jalvezo-dialog-btn-secondary");
                }
            }
        }
    }

    public static void installWindowDrag(Node root, Window window) {
        if (root == null) return;

        // The window is stored in the node's properties, not in the lambdas, so a later call can
        // point existing filters at a different window.
        if (window != null) {
            root.getProperties().put("jalvezo.drag.window", window);
        }

        // The installed flag keeps repeated calls from stacking duplicate filters on the same
        // node.
        if (Boolean.TRUE.equals(root.getProperties().get("jalvezo.drag.installed"))) {
            return;
        }
        root.getProperties().put("jalvezo.drag.installed", Boolean.TRUE);

        // Single-element arrays hold state that the lambdas can change. Each node gets its own
        // offset and dragging flag.
        final double[] dragDelta = new double[2];
        final boolean[] isDragging = new boolean[1];

        // Event filters run before child handlers but do not consume events, so controls under the
        // cursor still receive the clicks.
        root.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Reset on every press, so a press that does not qualify never continues an earlier
            // drag.
            isDragging[0] = false;
            if (!event.isPrimaryButtonDown()) return;

            Object target = event.getTarget();
            if (isInteractiveControl(target)) return;

            // If no window was stored, the node's current scene window is used, and nothing
            // happens when neither exists.
            Window target_win = (Window) root.getProperties().get("jalvezo.drag.window");
            if (target_win == null && root.getScene() != null) {
                target_win = root.getScene().getWindow();
            }
            if (target_win == null) return;

            if (isDraggableArea(event, root)) {
                isDragging[0] = true;
                // Stores the offset from the cursor to the window corner. Example: window at x
                // 100, press at screen x 150 gives -50, and dragging to 200 moves the window to
                // 150.
                dragDelta[0] = target_win.getX() - event.getScreenX();
                dragDelta[1] = target_win.getY() - event.getScreenY();
            }
        });

        root.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (isDragging[0] && event.isPrimaryButtonDown()) {
                Object target = event.getTarget();
                // Checked again on each drag event, which stops the drag if the pointer is over a
                // control.
                if (isInteractiveControl(target)) return;

                Window target_win = (Window) root.getProperties().get("jalvezo.drag.window");
                if (target_win == null && root.getScene() != null) {
                    target_win = root.getScene().getWindow();
                }

                if (target_win != null) {
                    target_win.setX(event.getScreenX() + dragDelta[0]);
                    target_win.setY(event.getScreenY() + dragDelta[1]);
                }
            }
        });

        // Release ends the drag, so moving without the primary button held never moves the window.
        root.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> isDragging[0] = false);
    }

    public static boolean isInteractiveControl(Object target) {
        if (target == null) return false;
        // The target itself is checked first. WebView is matched by class-name substring, so any
        // class whose name contains that text counts.
        if (target instanceof ButtonBase ||
                target instanceof TextInputControl ||
                target instanceof ScrollBar ||
                target instanceof javafx.scene.control.Slider ||
                target instanceof javafx.scene.control.ChoiceBox ||
                target instanceof javafx.scene.control.ComboBoxBase ||
                target.getClass().getName().contains("WebView")) {
            return true;
        }
        if (target instanceof Node) {
            Node node = (Node) target;
            // Walks up to the scene root, so a press on a label or graphic inside a button still
            // counts as a press on the button.
            while (node != null) {
                if (node instanceof ButtonBase ||
                        node instanceof TextInputControl ||
                        node instanceof ScrollBar ||
                        node instanceof javafx.scene.control.Slider ||
                        node instanceof javafx.scene.control.ChoiceBox ||
                        node instanceof javafx.scene.control.ComboBoxBase ||
                        node.getClass().getName().contains("WebView")) {
                    return true;
                }
                List<String> classes = node.getStyleClass();
                // Nodes with these button style classes count even if they are not ButtonBase
                // instances.
                if (classes.contains("dialog-action-btn") ||
                        classes.contains("jalvezo-dialog-btn") ||
                        classes.contains("jalvezo-dialog-close-btn")) {
                    return true;
                }
                node = node.getParent();
            }
        }
        return false;
    }

    public static boolean isDraggableArea(MouseEvent event, Node root) {
        // Event coordinates are relative to the node the filter is on, so the top 64 pixels of
        // that node always start a drag.
        if (event.getY() <= 64) return true;
        Object target = event.getTarget();
        if (target instanceof Node) {
            Node node = (Node) target;
            // The walk up stops at root, so only header-style ancestors inside the dragged node
            // count.
            while (node != null && node != root) {
                List<String> classes = node.getStyleClass();
                if (classes.contains("jalvezo-dialog-header") ||
                        classes.contains("dialog-header") ||
                        classes.contains("custom-title-bar")) {
                    return true;
                }
                if (root instanceof BorderPane) {
                    BorderPane bp = (BorderPane) root;
                    // For a BorderPane root, anything inside its top region counts as a title bar.
                    if (bp.getTop() == node) {
                        return true;
                    }
                }
                node = node.getParent();
            }
        }
        // Small roots, at most 400 pixels tall, can be dragged from anywhere that is not a
        // control. Example: a 300-pixel-tall root drags from its middle.
        if (root.getBoundsInLocal() != null && root.getBoundsInLocal().getHeight() <= 400) {
            return true;
        }
        return false;
    }

    public static void syncTheme(Node node) {
        // The owner of the node's own stage is preferred, and activeWindow is the fallback. If
        // neither exists, the classes are left unchanged.
        Window owner = null;
        if (node != null && node.getScene() != null && node.getScene().getWindow() != null) {
            Window w = node.getScene().getWindow();
            if (w instanceof Stage && ((Stage) w).getOwner() != null) {
                owner = ((Stage) w).getOwner();
            }
        }
        if (owner == null) {
            owner = activeWindow();
        }
        if (owner != null && owner.getScene() != null && owner.getScene().getRoot() != null) {
            Parent ownerRoot = owner.getScene().getRoot();
            // Either dark class on the owner's root counts as dark.
            boolean dark = ownerRoot.getStyleClass().contains("dark") || ownerRoot.getStyleClass().contains("dark-theme");
            if (dark) {
                // The root class is added only in dark mode, and its presence is checked first so
                // it is not added twice.
                if (!node.getStyleClass().contains("root")) {
                    node.getStyleClass().add("root");
                }
                if (!node.getStyleClass().contains("dark")) {
                    node.getStyleClass().add("dark");
                }
                if (!node.getStyleClass().contains("dark-theme")) {
                    node.getStyleClass().add("dark-theme");
                }
                // The classes are switched in both directions, so calling this again after the
                // owner changes theme updates the node.
                node.getStyleClass().remove("light");
            } else {
                node.getStyleClass().remove("dark");
                node.getStyleClass().remove("dark-theme");
                if (!node.getStyleClass().contains("light")) {
                    node.getStyleClass().add("light");
                }
            }
        }
    }

    public static boolean isDarkTheme(Node node) {
        // The node's own classes win. Without them, the active window decides, and when no window
        // is found dark is assumed.
        if (node != null && (node.getStyleClass().contains("dark") || node.getStyleClass().contains("dark-theme"))) {
            return true;
        }
        Window owner = activeWindow();
        if (owner != null && owner.getScene() != null && owner.getScene().getRoot() != null) {
            Parent ownerRoot = owner.getScene().getRoot();
            return ownerRoot.getStyleClass().contains("dark") || ownerRoot.getStyleClass().contains("dark-theme");
        }
        return true;
    }

    public static Window activeWindow() {
        // Picks the first showing window in Window.getWindows order whose title contains "JalveZo",
        // or whose root is neither a DialogPane nor marked with the dialog base class.
        Window main = Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(w -> {
                    if (w instanceof Stage && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().contains("JalveZo")) {
                        return true;
                    }
                    return w.getScene() != null && w.getScene().getRoot() != null &&
                            !(w.getScene().getRoot() instanceof DialogPane) &&
                            !w.getScene().getRoot().getStyleClass().contains("jalvezo-dialog-pane");
                })
                .findFirst()
                .orElse(null);
        if (main != null) return main;
        // Fallback: the last showing window whose root is not a DialogPane, which includes stages
        // marked with the dialog base class.
        return Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(w -> w.getScene() != null && !(w.getScene().getRoot() instanceof DialogPane))
                .reduce((first, second) -> second) // last showing window
                .orElse(null);
    }

    private static void addStylesheet(DialogPane pane, String path) {
        // The comparison uses the external URL form, the same string that is stored in the
        // stylesheet list.
        URL resource = AppDialogSupport.class.getResource(path);
        if (resource != null && !pane.getStylesheets().contains(resource.toExternalForm())) {
            pane.getStylesheets().add(resource.toExternalForm());
        }
    }
}
