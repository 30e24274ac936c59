/*
 * Sets the application icon from /icons/app.png on a stage and, where the platform allows it, on
 * the AWT taskbar. The image is loaded lazily and cached in a static field once a load succeeds.
 * Any failure leaves the stage without an icon rather than stopping startup.
 */
package com.jalvezo.studio.view.util;

import java.awt.Taskbar;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class AppIconSupport {

    private static final String APP_ICON_PATH = "/icons/app.png";

    /**
     * Cached after the first successful load; a failed load leaves it null, so the next apply call
     * tries again.
     */
    private static Image iconImage;

    private AppIconSupport() {
    }

    public static void apply(Stage stage) {
        if (stage == null) {
            return;
        }
        try {
            if (iconImage == null) {
                iconImage = loadIcon();
            }
            if (iconImage == null) {
                return;
            }
            // setAll replaces any icons already on the stage instead of adding to them.
            stage.getIcons().setAll(iconImage);
            applyTaskbarIcon(iconImage);
        } catch (Exception ignored) {
            // Keep startup resilient when icon assets are unavailable.
        }
    }

    private static Image loadIcon() {
        // Try-with-resources closes the stream after the Image constructor has read it.
        try (InputStream iconStream = AppIconSupport.class.getResourceAsStream(APP_ICON_PATH)) {
            if (iconStream == null) {
                return null;
            }
            return new Image(iconStream);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void applyTaskbarIcon(Image image) {
        try {
            // Catching Throwable instead of Exception also absorbs errors thrown by AWT, not only
            // exceptions.
            if (image == null || !Taskbar.isTaskbarSupported()) {
                return;
            }
            Taskbar taskbar = Taskbar.getTaskbar();
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                // Passing null makes fromFXImage create a new BufferedImage for the AWT API.
                taskbar.setIconImage(SwingFXUtils.fromFXImage(image, null));
            }
        } catch (Throwable ignored) {
            // Taskbar icon support is platform-dependent.
        }
    }
}
