/*
 * Loads an FXML file with the given view object serving as both its root and its controller, and
 * rethrows IO failures as unchecked exceptions.
 */
package com.jalvezo.studio.view.util;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

public final class FxLoader {

    private FxLoader() {
    }

    public static void load(Object view, String fxmlPath) {
        try {
            // The path resolves against the view's own class, so a leading slash starts at the
            // classpath root.
            FXMLLoader loader = new FXMLLoader(view.getClass().getResource(fxmlPath));
            loader.setRoot(view);
            loader.setController(view);
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load FXML: " + fxmlPath, e);
        }
    }
}
