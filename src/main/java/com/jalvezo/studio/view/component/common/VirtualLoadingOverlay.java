/*
 * Provides a busy overlay: a full-size backdrop plus a centred card holding a
 * LogoLoadingIndicator, title, subtitle, progress bar and optional cancel button. It starts
 * hidden, unmanaged and transparent, and is driven in one of two ways. The first is manual,
 * through show and hide, which move their work onto the JavaFX thread. The second is bind, which
 * ties visibility and layout to a boolean observable. show and hide drop any such binding first,
 * so the mode used last wins, and a visibility listener keeps the indicator animating only while
 * the overlay is shown.
 */
package com.jalvezo.studio.view.component.common;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class VirtualLoadingOverlay extends StackPane {
    private final LogoLoadingIndicator logoLoadingIndicator;
    private final Label titleLabel = new Label("Processing...");
    private final Label subtitleLabel = new Label("Please wait while the operation completes...");
    private final ProgressBar progressBar = new ProgressBar();
    private final Button cancelBtn = new Button("Cancel");
    private final VBox card = new VBox(12);
    private final Region backdrop = new Region();
    /**
     * Replaced on every show call; a null value means the cancel button stays hidden.
     */
    private Runnable onCancelAction;
    private ObservableBooleanValue boundLoadingProperty;
    private ChangeListener<Boolean> boundLoadingListener;

    private void detachLoadingListener() {
        if (boundLoadingProperty != null && boundLoadingListener != null) {
            boundLoadingProperty.removeListener(boundLoadingListener);
        }
        boundLoadingProperty = null;
        boundLoadingListener = null;
    }

    public VirtualLoadingOverlay() {
        this(LogoLoadingIndicator.Size.STANDARD);
    }

    public VirtualLoadingOverlay(LogoLoadingIndicator.Size size) {
        setAlignment(Pos.CENTER);
        getStyleClass().add("virtual-loading-overlay");

        backdrop.getStyleClass().add("virtual-loading-backdrop");
        backdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Clicks on the backdrop are consumed here, so they do not bubble on to the overlay's
        // parents.
        backdrop.setOnMouseClicked(e -> e.consume());

        card.setAlignment(Pos.CENTER);
        card.getStyleClass().add("virtual-loading-card");
        card.setMaxWidth(360);
        // Capping height at the preferred size keeps the StackPane from stretching the card to
        // fill the overlay; width is capped at 360.
        card.setMaxHeight(Region.USE_PREF_SIZE);
        card.setPadding(new Insets(20, 26, 20, 26));

        this.logoLoadingIndicator = new LogoLoadingIndicator(size != null ? size : LogoLoadingIndicator.Size.STANDARD);

        titleLabel.getStyleClass().add("virtual-loading-title");
        titleLabel.setAlignment(Pos.CENTER);
        titleLabel.setWrapText(true);

        subtitleLabel.getStyleClass().add("virtual-loading-subtitle");
        subtitleLabel.setAlignment(Pos.CENTER);
        subtitleLabel.setWrapText(true);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(4);
        // A value of -1 makes the bar indeterminate, so it animates until setProgress supplies a
        // real fraction.
        progressBar.setProgress(-1.0);
        progressBar.getStyleClass().add("virtual-loading-bar");

        cancelBtn.getStyleClass().add("virtual-loading-cancel-btn");
        cancelBtn.setCursor(javafx.scene.Cursor.HAND);
        cancelBtn.setFocusTraversable(false);
        // Invisible and unmanaged, the button takes no space in the card until show receives a
        // callback.
        cancelBtn.setVisible(false);
        cancelBtn.setManaged(false);

        // The callback runs before hide, both on the FX thread because this is a button action.
        cancelBtn.setOnAction(e -> {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
            hide();
        });

        card.getChildren().addAll(logoLoadingIndicator, titleLabel, subtitleLabel, progressBar, cancelBtn);
        getChildren().addAll(backdrop, card);

        // This is the initial hidden state; the zero opacity is lifted to 1 by show or by bind.
        setVisible(false);
        setManaged(false);
        setOpacity(0);

        // Fires for both manual and bound visibility changes; the indicator's running flag makes
        // the extra play calls from show and bind harmless.
        visibleProperty().addListener((obs, oldVal, isVisible) -> {
            if (Boolean.TRUE.equals(isVisible)) {
                logoLoadingIndicator.play();
            } else {
                logoLoadingIndicator.stop();
            }
        });
    }

    /**
     * Manually shows the loading overlay. Thread-safe.
     */
    public void show(String title, String subtitle) {
        show(title, subtitle, null);
    }

    /**
     * Manually shows the loading overlay with a cancellation callback. Thread-safe.
     */
    public void show(String title, String subtitle, Runnable onCancel) {
        Runnable task = () -> {
            // Setting a bound property throws, so any binding made by bind is removed first,
            // switching the overlay to manual mode.
            if (visibleProperty().isBound()) {
                visibleProperty().unbind();
            }
            if (managedProperty().isBound()) {
                managedProperty().unbind();
            }
            detachLoadingListener();
            // A null title or subtitle keeps whatever text was shown before.
            if (title != null) {
                this.titleLabel.setText(title);
            }
            if (subtitle != null) {
                this.subtitleLabel.setText(subtitle);
            }

            // A null onCancel also clears any callback from an earlier show and hides the button
            // again.
            this.onCancelAction = onCancel;
            boolean hasCancel = onCancel != null;
            cancelBtn.setVisible(hasCancel);
            cancelBtn.setManaged(hasCancel);

            setVisible(true);
            setManaged(true);
            setOpacity(1.0);
            // toFront moves the overlay to the end of its parent's children, so it draws above
            // siblings added after it.
            toFront();
            logoLoadingIndicator.play();
        };

        // On the FX thread the work runs at once; from any other thread it is queued, so the
        // overlay appears some time after this method returns.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Manually hides the loading overlay. Thread-safe.
     */
    public void hide() {
        Runnable task = () -> {
            if (visibleProperty().isBound()) {
                visibleProperty().unbind();
            }
            if (managedProperty().isBound()) {
                managedProperty().unbind();
            }
            detachLoadingListener();
            setVisible(false);
            setManaged(false);
            setOpacity(0.0);
            logoLoadingIndicator.stop();
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    public void bind(ObservableBooleanValue loadingProperty, String title, String subtitle) {
        // The fixed strings are wrapped as suppliers; a null string yields null, which setTitle
        // and setSubtitle ignore, keeping the current text.
        bind(loadingProperty, () -> title, () -> subtitle);
    }

    public void bind(ObservableBooleanValue loadingProperty, Supplier<String> titleSupplier, Supplier<String> subtitleSupplier) {
        // A null property leaves the overlay exactly as it was.
        if (loadingProperty == null) {
            return;
        }

        // Binding managed as well means a hidden overlay takes no layout space; while bound, only
        // show and hide (which unbind) can change these.
        visibleProperty().bind(loadingProperty);
        managedProperty().bind(loadingProperty);
        // The constructor left opacity at 0 and the binding does not touch it, so it is raised
        // here.
        setOpacity(1.0);

        // Suppliers are called on every change to true, so the text can reflect state at that
        // moment; a null supplier yields the default wording.
        detachLoadingListener();
        boundLoadingListener = (obs, oldVal, isLoading) -> {
            if (Boolean.TRUE.equals(isLoading)) {
                String t = titleSupplier != null ? titleSupplier.get() : "Loading...";
                String s = subtitleSupplier != null ? subtitleSupplier.get() : "Fetching data from Kubernetes API...";
                setTitle(t);
                setSubtitle(s);
                toFront();
                logoLoadingIndicator.play();
            } else {
                logoLoadingIndicator.stop();
            }
        };
        boundLoadingProperty = loadingProperty;
        loadingProperty.addListener(boundLoadingListener);

        // The listener sees only later changes, so the current value is applied once here.
        if (loadingProperty.get()) {
            String t = titleSupplier != null ? titleSupplier.get() : "Loading...";
            String s = subtitleSupplier != null ? subtitleSupplier.get() : "Fetching data from Kubernetes API...";
            setTitle(t);
            setSubtitle(s);
            toFront();
            logoLoadingIndicator.play();
        } else {
            logoLoadingIndicator.stop();
        }
    }

    public void setTitle(String title) {
        if (title == null) return;
        if (Platform.isFxApplicationThread()) {
            titleLabel.setText(title);
        } else {
            Platform.runLater(() -> titleLabel.setText(title));
        }
    }

    public void setSubtitle(String subtitle) {
        if (subtitle == null) return;
        if (Platform.isFxApplicationThread()) {
            subtitleLabel.setText(subtitle);
        } else {
            Platform.runLater(() -> subtitleLabel.setText(subtitle));
        }
    }

    /**
     * This always posts through runLater, even on the FX thread, so the value lands on a later
     * pulse; a negative value makes the bar indeterminate again.
     */
    public void setProgress(double progress) {
        Platform.runLater(() -> progressBar.setProgress(progress));
    }

    public LogoLoadingIndicator getLogoLoadingIndicator() {
        return logoLoadingIndicator;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Label getSubtitleLabel() {
        return subtitleLabel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Creates a STANDARD overlay and appends it as the parent's last child so it covers the
     * existing ones; a null parent returns a detached overlay.
     */
    public static VirtualLoadingOverlay attachTo(StackPane parent) {
        VirtualLoadingOverlay overlay = new VirtualLoadingOverlay();
        if (parent != null) {
            parent.getChildren().add(overlay);
        }
        return overlay;
    }
}
