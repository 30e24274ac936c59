/*
 * Starts the application by passing the command-line arguments unchanged to MainApp.main.
 */
package com.jalvezo.studio.modules.main;

/**
 * Application entry point that delegates to {@link MainApp}.
 */
public class Launcher {
    public static void main(String[] args) {
        MainApp.main(args);
    }
}
