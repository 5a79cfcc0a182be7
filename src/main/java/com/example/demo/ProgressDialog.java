package com.example.demo;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable progress dialog for showing loading/processing status to users
 * Supports JavaFX Task integration with automatic progress updates
 *
 * Features:
 * - Real-time progress bar updates
 * - Status message display
 * - Cancellation support with confirmation
 * - Modal dialog with owner stage
 *
 * Usage:
 * <pre>
 * Task<Void> task = new Task<Void>() { ... };
 * ProgressDialog dialog = new ProgressDialog(ownerStage, "جاري المعالجة...");
 * dialog.showWithTask(task);
 * </pre>
 */
public class ProgressDialog {

    private static final Logger logger = LoggerFactory.getLogger(ProgressDialog.class);

    private final Stage dialogStage;
    private final ProgressBar progressBar;
    private final Label statusLabel;
    private final Button cancelButton;

    /**
     * Volatile because it is set on the FX thread and may be read by other threads through
     * isCancelled.
     */
    private volatile boolean cancelled = false;
    private Task<?> currentTask;

    /**
     * Creates a new progress dialog
     *
     * @param owner Owner stage (parent window)
     * @param title Dialog title
     */
    public ProgressDialog(Stage owner, String title) {
        dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(owner);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setTitle(title);
        dialogStage.setResizable(false);
        // Closing the window is routed through the same confirmation as the cancel button; if the
        // user declines, the dialog stays open.
        dialogStage.setOnCloseRequest(event -> {
            event.consume(); // Prevent auto-close
            handleCancel(); // Handle cancellation instead
        });

        // Create progress bar
        progressBar = new ProgressBar();
        progressBar.setPrefWidth(300);
        progressBar.setProgress(-1); // Indeterminate progress

        // Create status label
        statusLabel = new Label("جاري المعالجة...");
        statusLabel.setWrapText(true);
        statusLabel.setPrefWidth(300);

        // Create cancel button
        cancelButton = new Button("إلغاء");
        cancelButton.setOnAction(e -> handleCancel());

        // Layout
        VBox vbox = new VBox(15);
        vbox.setAlignment(Pos.CENTER);
        vbox.setPadding(new Insets(20));
        vbox.getChildren().addAll(statusLabel, progressBar, cancelButton);

        Scene scene = new Scene(vbox);
        dialogStage.setScene(scene);
        dialogStage.setMinWidth(350);
        dialogStage.setMinHeight(150);
    }

    /**
     * Shows the dialog and runs the given task
     *
     * @param task Task to execute with progress monitoring
     */
    public <T> void showWithTask(Task<T> task) {
        this.currentTask = task;

        // Bind progress to task
        task.progressProperty().addListener((observable, oldValue, newValue) -> {
            // Progress starts at -1, the indeterminate value, and negative updates are ignored, so
            // the bar only leaves indeterminate mode once the task reports real progress.
            Platform.runLater(() -> {
                if (newValue.doubleValue() >= 0) {
                    progressBar.setProgress(newValue.doubleValue());
                }
            });
        });

        // Bind status to task message
        task.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            Platform.runLater(() -> {
                // Null or empty messages are skipped, so the last non-empty status stays visible.
                if (newMessage != null && !newMessage.isEmpty()) {
                    statusLabel.setText(newMessage);
                }
            });
        });

        // Handle task completion
        task.setOnSucceeded(e -> {
            Platform.runLater(() -> {
                // After a user cancel the dialog has already been closed by handleCancel; this
                // flag stops a second close when the task finishes.
                if (!cancelled) {
                    close();
                }
            });
        });

        task.setOnFailed(e -> {
            Platform.runLater(() -> {
                if (!cancelled) {
                    close();
                }
            });
        });

        task.setOnCancelled(e -> {
            Platform.runLater(() -> {
                close();
            });
        });

        // Start task in background thread
        Thread taskThread = new Thread(task, "ProgressTask-Thread");
        // Daemon thread so an unfinished task does not keep the JVM alive after the application
        // exits.
        taskThread.setDaemon(true);
        taskThread.start();

        // Show dialog
        dialogStage.showAndWait();
    }

    /**
     * Sets the progress value
     *
     * @param progress Progress value between 0.0 and 1.0, or -1 for indeterminate
     */
    public void setProgress(double progress) {
        if (Platform.isFxApplicationThread()) {
            progressBar.setProgress(progress);
        } else {
            Platform.runLater(() -> progressBar.setProgress(progress));
        }
    }

    /**
     * Sets the status message
     *
     * @param status Status message to display
     */
    public void setStatus(String status) {
        if (Platform.isFxApplicationThread()) {
            statusLabel.setText(status);
        } else {
            Platform.runLater(() -> statusLabel.setText(status));
        }
    }

    /**
     * Creates a progress callback that updates the dialog
     *
     * @param baseMessage Base message to show (e.g., "جاري الحفظ...")
     * @return Consumer that updates progress bar and status
     */
    public Consumer<Double> createProgressCallback(String baseMessage) {
        return progress -> {
            Platform.runLater(() -> {
                progressBar.setProgress(progress);
                // Truncates toward zero: a progress of 0.999 shows 99%, and a progress of -1 shows
                // -100%.
                int percentage = (int)(progress * 100);
                statusLabel.setText(baseMessage + " (" + percentage + "%)");
            });
        };
    }

    /**
     * Handles cancellation with user confirmation
     */
    private void handleCancel() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الإلغاء");
        confirmAlert.setHeaderText("هل تريد إلغاء العملية الحالية؟");
        confirmAlert.setContentText("قد يؤدي الإلغاء إلى فقدان التقدم المحرز.");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                cancelled = true;
                // Cancellation is skipped when the task has already finished, but the dialog is
                // still closed.
                if (currentTask != null && !currentTask.isDone()) {
                    currentTask.cancel(true);
                    logger.info("Task cancelled by user");
                }
                close();
            }
        });
    }

    /**
     * Closes the dialog
     */
    public void close() {
        if (Platform.isFxApplicationThread()) {
            dialogStage.close();
        } else {
            Platform.runLater(() -> dialogStage.close());
        }
    }

    /**
     * Checks if the operation was cancelled
     *
     * @return true if user cancelled the operation
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
