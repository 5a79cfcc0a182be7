package com.example.demo;

/**
 * Entry point that is not a javafx.application.Application subclass;
 * it delegates to HelloApplication.main().
 */
public class Launcher {
    /**
     * Launching through a plain class lets the app start from a classpath jar without the JavaFX
     * launcher check.
     */
    public static void main(String[] args) {
        HelloApplication.main(args);
    }
}
