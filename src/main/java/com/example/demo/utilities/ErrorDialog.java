/*
 * Shows error, information, warning and confirmation alerts with right-to-left layout, and logs
 * unexpected errors before showing them. The three void shortcuts go through showAlert, which
 * moves itself onto the JavaFX thread when needed. showConfirm builds its alert directly, so it
 * must be called on that thread.
 */
package com.example.demo.utilities;

import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Optional;

/**
 * Static helpers that show right-to-left alerts. The void methods may be called from any thread.
 */
public final class ErrorDialog {

    private static final Logger logger = LoggerFactory.getLogger(ErrorDialog.class);

    private ErrorDialog() {
    }

    public static void show(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message);
    }

    public static void showInfo(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message);
    }

    public static void showWarning(String title, String message) {
        showAlert(Alert.AlertType.WARNING, title, message);
    }

    /** Asks for confirmation on the FX thread; true when the user chose OK. */
    public static boolean showConfirm(String title, String message) {
        // There is no thread switch here, because the caller needs the answer back; calling this
        // off the FX thread is not supported by showAndWait.
        Alert alert = createAlert(Alert.AlertType.CONFIRMATION, title, message);
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog or pressing Cancel both give false; only OK gives true.
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    public static void showUnexpected(Throwable error) {
        showUnexpected("حدث خطأ غير متوقع", error);
    }

    public static void showUnexpected(String context, Throwable error) {
        // SLF4J takes a trailing Throwable after the placeholder arguments as the exception, so
        // the stack trace is logged as well as the context.
        logger.error("{}", context, error);
        // The error message is preferred, then the simple class name; a NullPointerException with
        // no message shows as "NullPointerException", and a null error shows the context alone.
        String details = error == null ? "" : (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
        show("خطأ", details.isEmpty() ? context : context + "\n\n" + details);
    }

    private static void showAlert(Alert.AlertType type, String title, String message) {
        if (!Platform.isFxApplicationThread()) {
            // Re-posts the same call onto the FX thread and returns at once, so a background
            // caller never waits for the user.
            Platform.runLater(() -> showAlert(type, title, message));
            return;
        }
        createAlert(type, title, message).showAndWait();
    }

    private static Alert createAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header hides the header area, so only the title and the message text show.
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation is set on the dialog pane, so buttons and text follow Arabic
        // order.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return alert;
    }
}
