/*
 * Drives a JavaFX screen that connects to Google Drive, lists the app's backup files there and
 * lets the user create, restore, download and delete them. Each action handler checks its
 * preconditions on the FX thread, then runs the Drive call in a javafx.concurrent.Task on a new
 * thread. The task's succeeded and failed callbacks then update the labels, spinners and buttons.
 * driveService, appFolderId and backupService are the shared connection state:
 * checkInitialConnection or handleAuthAction must fill them before the list, storage, backup and
 * restore paths can work, and handleClearCredentials resets them. activeOperations and cancelled
 * let the auth and back handlers see work in progress and stop it.
 */
package com.example.demo;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.GoogleDriveBackupService;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.ThemeManager;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveBackupController {

    private static final Logger logger = LoggerFactory.getLogger(GoogleDriveBackupController.class);
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label authStatusLabel;

    @FXML
    private ProgressIndicator authSpinner;

    @FXML
    private Button authButton;

    @FXML
    private VBox backupRestoreContainer;

    @FXML
    private ListView<File> backupListView;

    @FXML
    private Button backupButton;

    @FXML
    private Button restoreButton;

    @FXML
    private Button deleteButton;

    @FXML
    private ProgressIndicator actionSpinner;

    @FXML
    private Label actionStatusLabel;

    @FXML
    private Button backButton;

    @FXML
    private Label storageInfoLabel;

    @FXML
    private ProgressBar storageProgressBar;

    @FXML
    private HBox connectionStatusBox;

    @FXML
    private Label connectionStatusLabel;

    @FXML
    private Button clearCredentialsButton;

    @FXML
    private Button refreshButton;

    @FXML
    private Button downloadButton;

    @FXML
    private Label backupCountLabel;

    @FXML
    private Label lastBackupLabel;

    @FXML
    private Label statusLabel;

    @FXML
    private StackPane emptyStatePane;

    @FXML
    private HBox storageInfoContainer;

    /**
     * Connection state shared by every Drive action. It is written from the background call() of
     * the auth and initial-check tasks, read by the FX-thread handlers, and set back to null when
     * credentials are cleared.
     */
    private GoogleDriveService driveService;
    private String appFolderId;
    private GoogleDriveBackupService backupService;

    /**
     * Counts the download, auth, backup and restore tasks while their call() runs. It is
     * incremented on entry and decremented in finally, so a thrown exception still releases it.
     * The delete, list, storage and clear tasks are not counted.
     */
    private final AtomicInteger activeOperations = new AtomicInteger(0);
    /**
     * Set on the FX thread when an auth attempt starts and reset in that task's succeeded or
     * failed callback. The back handler reads it together with activeOperations.
     */
    private boolean authInProgress = false;
    /**
     * Volatile because cancelAuth and handleBackButton set it on the FX thread while the auth
     * task's call() reads it on its worker thread. It is only checked between auth steps, so a
     * step already running finishes first.
     */
    private volatile boolean cancelled = false;

    @FXML
    public void initialize() {
        // While FXMLLoader is still loading, the root is normally not yet in a scene, so the theme
        // is applied here only when it already is. handleBackButton applies the theme for the
        // screen it loads.
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(rootPane.getScene());
        }

        // setupUI runs first so the backup area starts disabled; checkInitialConnection may
        // re-enable it later from its async callback.
        setupUI();
        setupListView();
        checkInitialConnection();
        // Reads the last automatic backup error from settings and, if there is one, shows it as a
        // modal warning while the screen initializes.
        checkAndDisplayAutoBackupStatus();

        // Initialize status bar
        updateStatusBar("جاهز");
    }

    /**
     * Puts the screen in its not-connected state: backup controls disabled, and spinners, storage
     * bar, connection box and empty-state pane hidden. The null checks cover controls the FXML may
     * not define, while the unchecked fields are required by this code.
     */
    private void setupUI() {
        backupRestoreContainer.setDisable(true);
        authSpinner.setVisible(false);
        actionSpinner.setVisible(false);
        restoreButton.setDisable(true);
        deleteButton.setDisable(true);
        if (downloadButton != null) {
            downloadButton.setDisable(true);
        }
        if (storageProgressBar != null) {
            storageProgressBar.setVisible(false);
        }
        if (connectionStatusBox != null) {
            connectionStatusBox.setVisible(false);
        }

        // Hide empty state initially
        if (emptyStatePane != null) {
            emptyStatePane.setVisible(false);
        }

        // Hide storage info container initially
        if (storageInfoContainer != null) {
            storageInfoContainer.setVisible(false);
        }

        // Initialize last backup label
        if (lastBackupLabel != null) {
            lastBackupLabel.setText("آخر نسخة احتياطية: غير متاح");
        }
    }

    private void setupListView() {
        // Single selection only, so the listener below is the one place that decides which backup
        // restore, delete and download act on.
        backupListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Enables the per-backup buttons exactly when an item is selected; disableAllButtons
        // applies the same rule when it re-enables controls.
        backupListView.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            boolean hasSelection = newSelection != null;
            restoreButton.setDisable(!hasSelection);
            deleteButton.setDisable(!hasSelection);
            if (downloadButton != null) {
                downloadButton.setDisable(!hasSelection);
            }
        });

        // Each row is drawn by BackupListCell with name, creation date and an optional size line.
        backupListView.setCellFactory(listView -> new BackupListCell());
    }

    @FXML
    private void handleRefresh(ActionEvent event) {
        // Both fields are needed because loadBackups lists files inside appFolderId. Refresh then
        // starts the list and storage tasks, which run in parallel.
        if (driveService == null || appFolderId == null) {
            showWarningAlert("تنبيه", "يجب الاتصال بـ Google Drive أولاً");
            return;
        }

        updateStatusBar("جاري التحديث...");
        loadBackups();
        updateStorageInfo();
    }

    @FXML
    private void handleDownload(ActionEvent event) {
        // Downloads the selected backup into a folder the user picks, keeping the Drive file name.
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        if (selectedFile == null) {
            showInfoAlert("تنبيه", "الرجاء تحديد نسخة احتياطية من القائمة أولاً");
            return;
        }

        // Choose download location
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("اختر مجلد الحفظ");
        java.io.File selectedDirectory = directoryChooser.showDialog(rootPane.getScene().getWindow());

        // A cancelled chooser returns null and nothing changes.
        if (selectedDirectory == null) {
            return;
        }

        actionStatusLabel.setText("جاري تحميل النسخة الاحتياطية...");
        actionSpinner.setVisible(true);
        // The buttons stay disabled until the task's succeeded or failed callback re-enables them.
        disableAllButtons(true);
        updateStatusBar("جاري التحميل...");

        // The chosen directory and file are captured as effectively final locals, so changing the
        // selection during the download does not change its target.
        Task<Void> downloadTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Counted so that handleAuthAction refuses to re-authenticate in the middle of a
                // download.
                activeOperations.incrementAndGet();
                try {
                    updateMessage("جاري تحميل الملف من Google Drive...");

                    // Create the download path
                    Path downloadPath = Paths.get(selectedDirectory.getAbsolutePath(),
                            selectedFile.getName());

                    // Download the file
                    try (FileOutputStream fos = new FileOutputStream(downloadPath.toFile())) {
                        // FileOutputStream creates or truncates the target, so an existing file
                        // with the same name is replaced. Try-with-resources closes the stream
                        // whether or not downloadFile throws.
                        driveService.downloadFile(selectedFile.getId(), fos);
                    }

                    updateMessage("تم التحميل بنجاح!");
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                // Task calls succeeded and failed on the JavaFX Application Thread; runLater
                // queues these updates to run after the current callback.
                Platform.runLater(() -> {
                    actionStatusLabel.setText("تم تحميل النسخة الاحتياطية بنجاح");
                    actionSpinner.setVisible(false);
                    disableAllButtons(false);
                    updateStatusBar("تم التحميل بنجاح");

                    showSuccessNotification("تم حفظ النسخة الاحتياطية في: " +
                            selectedDirectory.getAbsolutePath());
                });
            }

            @Override
            protected void failed() {
                // getException holds what call() threw; its message is appended to the error
                // dialog text.
                Throwable exception = getException();
                logger.error("Download failed", exception);
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل تحميل النسخة الاحتياطية");
                    actionSpinner.setVisible(false);
                    disableAllButtons(false);
                    updateStatusBar("فشل التحميل");
                    showErrorAlert("خطأ في التحميل",
                            "فشل تحميل النسخة الاحتياطية:\n" + exception.getMessage());
                });
            }
        };

        // Task publishes updateMessage values to messageProperty on the FX thread, so the action
        // label mirrors each step text of the download.
        downloadTask.messageProperty().addListener((observable, oldMessage, newMessage) ->
                Platform.runLater(() -> actionStatusLabel.setText(newMessage))
        );

        // Each action gets its own new thread and there is no shared executor, so actions started
        // close together run concurrently.
        new Thread(downloadTask).start();
    }

    @FXML
    private void handleClearCredentials(ActionEvent event) {
        // Only an explicit OK proceeds. Closing the dialog yields an empty Optional or another
        // button, and nothing happens.
        Optional<ButtonType> result = showConfirmationAlert(
                "مسح بيانات الاعتماد",
                "هل أنت متأكد من مسح بيانات اعتماد Google Drive المحفوظة؟\n\n" +
                        "سيتطلب منك إعادة المصادقة في المرة القادمة."
        );

        if (result.isPresent() && result.get() == ButtonType.OK) {
            updateStatusBar("جاري مسح بيانات الاعتماد...");

            Task<Void> clearTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    // Removes the stored credentials on a worker thread. The in-memory service
                    // objects are dropped only after this succeeds.
                    GoogleDriveService.clearStoredCredentials();
                    return null;
                }

                @Override
                protected void succeeded() {
                    Platform.runLater(() -> {
                        // Nulling the three connection fields makes handleRefresh and handleBackup
                        // refuse until the user authenticates again.
                        driveService = null;
                        backupService = null;
                        appFolderId = null;
                        authStatusLabel.setText("تم مسح بيانات الاعتماد - يجب المصادقة مجدداً");
                        authButton.setText("الاتصال بـ Google Drive");
                        authButton.setStyle("");
                        backupRestoreContainer.setDisable(true);
                        backupListView.getItems().clear();
                        // A count of 0 also swaps the list for the empty-state pane.
                        updateBackupCount(0);
                        if (lastBackupLabel != null) {
                            lastBackupLabel.setText("آخر نسخة احتياطية: غير متاح");
                        }
                        if (storageInfoContainer != null) {
                            storageInfoContainer.setVisible(false);
                        }
                        updateStatusBar("تم مسح بيانات الاعتماد");

                        showSuccessNotification("تم مسح بيانات الاعتماد بنجاح");
                    });
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        updateStatusBar("فشل مسح بيانات الاعتماد");
                        showErrorAlert("خطأ", "فشل مسح بيانات الاعتماد المحفوظة");
                    });
                }
            };

            new Thread(clearTask).start();
        }
    }

    /**
     * Wraps the update in runLater so it can be called from any thread. With count 0 the
     * empty-state pane replaces the list; otherwise the list is shown. For example, 3 puts 3 into
     * the count text and hides the empty pane.
     */
    private void updateBackupCount(int count) {
        if (backupCountLabel != null) {
            Platform.runLater(() -> {
                backupCountLabel.setText(count + " نسخة احتياطية متاحة");

                // Show/hide empty state based on count
                if (emptyStatePane != null && backupListView != null) {
                    boolean isEmpty = count == 0;
                    emptyStatePane.setVisible(isEmpty);
                    backupListView.setVisible(!isEmpty);
                }
            });
        }
    }

    private void updateLastBackupInfo() {
        // Takes the first item as the newest backup, so it relies on listBackupFiles returning
        // files newest first; an empty list leaves the label unchanged. getCreatedTime is read
        // without a null check, so each listed file needs a creation time.
        if (lastBackupLabel != null && backupListView != null && !backupListView.getItems().isEmpty()) {
            File latestBackup = backupListView.getItems().get(0);
            long createdMillis = latestBackup.getCreatedTime().getValue();
            String formattedDate = formatDate(createdMillis);

            Platform.runLater(() -> lastBackupLabel.setText("آخر نسخة احتياطية: " + formattedDate));
        }
    }

    /**
     * Can be called from any thread because the text is set through runLater. Updates apply in
     * call order, but only after the caller returns.
     */
    private void updateStatusBar(String status) {
        if (statusLabel != null) {
            Platform.runLater(() -> statusLabel.setText(status));
        }
    }

    /**
     * A non-empty stored error from the last automatic backup appears both in the status bar and
     * in a blocking warning when the screen opens. Nothing here clears it, so it shows again on
     * every visit until the setting changes elsewhere.
     */
    private void checkAndDisplayAutoBackupStatus() {
        String lastError = AppSettings.getLastAutoBackupError();
        if (lastError != null && !lastError.isEmpty()) {
            updateStatusBar("خطأ في النسخ التلقائي: " + lastError);

            showWarningAlert(
                    "تنبيه النسخ التلقائي",
                    "حدث خطأ في آخر عملية نسخ تلقائي:\n" + lastError +
                            "\n\nيرجى التحقق من اتصال الإنترنت ومصادقة Google Drive."
            );
        }
    }

    @FXML
    private void handleAuthAction(ActionEvent event) {
        // Re-authentication is refused while any counted task runs, because the auth task replaces
        // the driveService and backupService those tasks use.
        if (activeOperations.get() > 0) {
            showWarningAlert("تحذير", "يرجى الانتظار حتى اكتمال العمليات الجارية");
            return;
        }

        // Check if authentication was previously declined
        if (GoogleDriveService.isAuthDeclined()) {
            Optional<ButtonType> result = showConfirmationAlert(
                    "مصادقة Google Drive",
                    "لقد قمت برفض المصادقة سابقاً. هل تريد المحاولة مرة أخرى؟"
            );

            if (!result.isPresent() || result.get() != ButtonType.OK) {
                return;
            }

            // Reset decline flag
            GoogleDriveService.setAuthDeclined(false);
        }

        // cancelled is reset so that a cancel from an earlier attempt, or from leaving the screen,
        // does not abort this one.
        authInProgress = true;
        cancelled = false;
        authButton.setDisable(true);
        authSpinner.setVisible(true);
        authStatusLabel.setText("جاري المصادقة مع Google Drive...");
        if (connectionStatusBox != null) {
            connectionStatusBox.setVisible(true);
            connectionStatusLabel.setText("جاري الاتصال...");
        }

        // Add cancel button
        addCancelButton();

        updateStatusBar("جاري المصادقة...");

        // Connects in steps and checks cancelled before the first step and after each of the next
        // two. A cancel throws InterruptedException, which failed() reports as a cancellation
        // rather than an error.
        Task<Void> authTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                activeOperations.incrementAndGet();
                try {
                    if (cancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    updateMessage("جاري تهيئة الخدمة...");
                    // The fields are assigned as each step completes. A cancel or failure after
                    // this line therefore leaves driveService holding the new service, while
                    // appFolderId may still hold the previous value.
                    driveService = new GoogleDriveService();

                    if (cancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    updateMessage("جاري البحث عن مجلد التطبيق...");
                    // Looks up the app folder on Drive and creates it when absent; every later
                    // list and backup call uses this id.
                    appFolderId = driveService.findOrCreateAppFolder();

                    backupService = new GoogleDriveBackupService(driveService, appFolderId);

                    if (cancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    updateMessage("تم الاتصال بنجاح!");
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    authInProgress = false;
                    // The email is read on the FX thread. Without an email the label falls back to
                    // a generic Google account text and no success notification is shown.
                    String userEmail = driveService.getUserEmail();
                    String displayText;

                    if (userEmail != null && !userEmail.isEmpty()) {
                        displayText = "متصل بحساب: " + userEmail;
                    } else {
                        displayText = "متصل بحساب: Google";
                    }

                    authStatusLabel.setText(displayText);
                    authButton.setText("إعادة المصادقة");
                    authSpinner.setVisible(false);
                    authButton.setDisable(false);
                    backupRestoreContainer.setDisable(false);
                    if (connectionStatusBox != null) {
                        connectionStatusBox.setVisible(false);
                    }

                    // Remove cancel button
                    removeCancelButton();

                    updateStatusBar("متصل");
                    // Starts the list and storage tasks now that the connection fields are set.
                    loadBackups();
                    updateStorageInfo();

                    if (userEmail != null && !userEmail.isEmpty()) {
                        showSuccessNotification("تم الاتصال بنجاح بحساب: " + userEmail);
                    }
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                logger.error("Authentication failed", exception);
                Platform.runLater(() -> {
                    authInProgress = false;
                    authSpinner.setVisible(false);
                    authButton.setDisable(false);
                    if (connectionStatusBox != null) {
                        connectionStatusBox.setVisible(false);
                    }

                    // Remove cancel button
                    removeCancelButton();

                    // Checks run in order: cancellation, then the exact AUTH_DECLINED message,
                    // then the port-search failure message, then a generic error refined by
                    // substring. For example, a message containing "network" but not "credentials"
                    // gets the network hint.
                    if (exception instanceof InterruptedException) {
                        authStatusLabel.setText("تم إلغاء المصادقة");
                        updateStatusBar("تم الإلغاء");
                    } else if (exception.getMessage() != null &&
                            exception.getMessage().equals("AUTH_DECLINED")) {
                        authStatusLabel.setText("تم رفض المصادقة");
                        updateStatusBar("تم رفض المصادقة");
                        showInfoAlert(
                                "مصادقة Google Drive",
                                "لقد قمت برفض المصادقة. يمكنك المحاولة مرة أخرى لاحقاً."
                        );
                    } else if (exception.getMessage() != null &&
                            exception.getMessage().contains("فشل في العثور على منفذ متاح")) {
                        authStatusLabel.setText("فشل الاتصال");
                        updateStatusBar("فشل الاتصال");
                        showErrorAlert(
                                "خطأ في المصادقة",
                                "فشل في العثور على منفذ متاح للمصادقة.\n\n" +
                                        "يرجى إغلاق التطبيقات التي تستخدم المنافذ 8888-8895 أو إعادة تشغيل التطبيق."
                        );
                    } else {
                        authStatusLabel.setText("فشل الاتصال");
                        updateStatusBar("فشل الاتصال");
                        String errorMessage = "فشل الاتصال بـ Google Drive";
                        // The substring checks are case-sensitive, and "credentials" is tested
                        // before "network".
                        if (exception != null && exception.getMessage() != null) {
                            if (exception.getMessage().contains("credentials")) {
                                errorMessage = "لم يتم العثور على ملف المصادقة credentials.json\n" +
                                        "تأكد من وجود الملف في مجلد resources";
                            } else if (exception.getMessage().contains("network")) {
                                errorMessage = "فشل الاتصال بالإنترنت\n" + "تحقق من اتصالك بالشبكة";
                            }
                        }
                        showErrorAlert("خطأ في المصادقة", errorMessage);
                    }
                });
            }
        };

        // Update UI based on task messages
        authTask.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            // Unlike the other tasks, auth step messages go to the connection status label, and
            // only when that control exists.
            if (connectionStatusLabel != null) {
                Platform.runLater(() -> connectionStatusLabel.setText(newMessage));
            }
        });

        new Thread(authTask).start();
    }

    /**
     * Walks a fixed layout: the VBox at the top of rootPane, its first StackPane child, and that
     * pane's first HBox child. The button is added only if no child already has the id
     * cancelAuthButton, so repeated auth attempts add at most one. If the layout differs, nothing
     * is added and auth proceeds without a cancel control.
     */
    private void addCancelButton() {
        if (rootPane != null && rootPane.getTop() != null && rootPane.getTop() instanceof VBox) {
            VBox topVBox = (VBox) rootPane.getTop();
            // Find the StackPane in topVBox
            for (Node node : topVBox.getChildren()) {
                if (node instanceof StackPane) {
                    StackPane stackPane = (StackPane) node;
                    // Find the HBox inside StackPane
                    for (Node child : stackPane.getChildren()) {
                        if (child instanceof HBox) {
                            HBox topBox = (HBox) child;
                            // Check if cancel button already exists
                            boolean cancelButtonExists = topBox.getChildren().stream()
                                    .anyMatch(n -> n.getId() != null && n.getId().equals("cancelAuthButton"));

                            if (!cancelButtonExists) {
                                Button cancelButton = new Button("إلغاء");
                                cancelButton.setId("cancelAuthButton");
                                cancelButton.setOnAction(e -> cancelAuth());
                                topBox.getChildren().add(cancelButton);
                            }
                            // Stops at the first HBox found, whether or not a button was added.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same path as addCancelButton and removes by id, so it does nothing when the
     * button was never added.
     */
    private void removeCancelButton() {
        if (rootPane != null && rootPane.getTop() != null && rootPane.getTop() instanceof VBox) {
            VBox topVBox = (VBox) rootPane.getTop();
            // Find the StackPane in topVBox
            for (Node node : topVBox.getChildren()) {
                if (node instanceof StackPane) {
                    StackPane stackPane = (StackPane) node;
                    // Find the HBox inside StackPane
                    for (Node child : stackPane.getChildren()) {
                        if (child instanceof HBox) {
                            HBox topBox = (HBox) child;
                            topBox.getChildren().removeIf(n ->
                                    n.getId() != null && n.getId().equals("cancelAuthButton"));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only raises the flag. The auth task notices it at its next checkpoint, so a step already
     * blocked on the network runs to completion first.
     */
    private void cancelAuth() {
        cancelled = true;
        updateStatusBar("جاري إلغاء المصادقة...");
        if (connectionStatusLabel != null) {
            connectionStatusLabel.setText("جاري الإلغاء...");
        }
    }

    @FXML
    private void handleBackButton(ActionEvent event) {
        // Check if there are active operations
        if (activeOperations.get() > 0 || authInProgress) {
            Optional<ButtonType> result = showConfirmationAlert(
                    "تحذير",
                    "هناك عمليات جارية. هل أنت متأكد من الخروج؟"
            );

            if (!result.isPresent() || result.get() != ButtonType.OK) {
                return;
            }

            // Signal ongoing operations to stop
            cancelled = true;
        }

        try {
            // Replaces the root of the current scene instead of opening a new stage, then
            // re-applies the theme to that scene.
            Parent root = FXMLLoader.load(getClass().getResource("/com/example/demo/main-view.fxml"));
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.getScene().setRoot(root);
            ThemeManager.applyTheme(stage.getScene());
        } catch (IOException e) {
            logger.error("Failed to load main view", e);
            showErrorAlert("خطأ", "فشل تحميل الواجهة الرئيسية");
        }
    }

    /**
     * Reuses stored credentials without prompting. On success it fills the connection fields and
     * loads the list; otherwise it labels the screen as not connected.
     */
    private void checkInitialConnection() {
        updateStatusBar("جاري التحقق من الاتصال...");

        if (GoogleDriveService.hasStoredCredentials()) {
            logger.info("Found stored credentials, attempting to use them...");

            Task<Boolean> checkAuthTask = new Task<>() {
                @Override
                protected Boolean call() throws Exception {
                    // Every exception is caught here, so the task normally succeeds with false.
                    // failed() runs only if something escapes this handler, such as
                    // clearStoredCredentials throwing.
                    try {
                        driveService = new GoogleDriveService();
                        boolean authenticated = driveService.isAuthenticated();
                        if (authenticated) {
                            // The folder lookup and backup service are set up only when the stored
                            // credentials authenticate.
                            appFolderId = driveService.findOrCreateAppFolder();
                            backupService = new GoogleDriveBackupService(driveService, appFolderId);
                        }
                        return authenticated;
                    } catch (Exception e) {
                        logger.error("Failed to use stored credentials", e);
                        // If authentication was declined, don't clear credentials
                        if (e.getMessage() != null && e.getMessage().equals("AUTH_DECLINED")) {
                            return false;
                        }
                        // Network and I/O errors keep the stored credentials for the next attempt
                        if (e instanceof IOException) {
                            return false;
                        }
                        // Clear invalid credentials for other errors
                        GoogleDriveService.clearStoredCredentials();
                        return false;
                    }
                }

                @Override
                protected void succeeded() {
                    // getValue returns the Boolean from call(), auto-unboxed for the branch.
                    if (getValue()) {
                        Platform.runLater(() -> {
                            // Here the email comes from settings rather than from driveService,
                            // and it is expected to be non-null; an empty value shows a generic
                            // Google label.
                            String userEmail = AppSettings.getGoogleDriveUserEmail();
                            authStatusLabel.setText("متصل بحساب: " + (userEmail.isEmpty() ? "Google" : userEmail));
                            authButton.setText("إعادة المصادقة");
                            backupRestoreContainer.setDisable(false);
                            updateStatusBar("متصل");
                            loadBackups();
                            updateStorageInfo();
                        });
                    } else {
                        Platform.runLater(() -> {
                            // Separates a remembered decline from credentials that simply failed.
                            if (GoogleDriveService.isAuthDeclined()) {
                                authStatusLabel.setText("تم رفض المصادقة سابقاً");
                            } else {
                                authStatusLabel.setText("غير متصل - يجب إعادة المصادقة");
                            }
                            updateStatusBar("غير متصل");
                        });
                    }
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        authStatusLabel.setText("خطأ في الاتصال");
                        updateStatusBar("خطأ في الاتصال");
                    });
                }
            };

            new Thread(checkAuthTask).start();
        } else {
            logger.info("No stored credentials found");
            authStatusLabel.setText("غير متصل - يجب المصادقة أولاً");
            updateStatusBar("غير متصل");
        }
    }

    /**
     * Lists the files in appFolderId on a worker thread and replaces the list's items.
     * Precondition: driveService and appFolderId are set; handleRefresh checks this, and the auth
     * paths set them before calling.
     */
    private void loadBackups() {
        actionStatusLabel.setText("جاري تحميل قائمة النسخ الاحتياطية...");
        actionSpinner.setVisible(true);
        updateStatusBar("جاري تحميل القائمة...");

        Task<List<File>> loadTask = new Task<>() {
            @Override
            protected List<File> call() throws Exception {
                return driveService.listBackupFiles(appFolderId);
            }

            @Override
            protected void succeeded() {
                List<File> files = getValue();
                Platform.runLater(() -> {
                    // The new items are set first because updateLastBackupInfo reads item 0 right
                    // away, while updateBackupCount toggles the empty state.
                    backupListView.setItems(FXCollections.observableArrayList(files));
                    actionStatusLabel.setText(String.format("تم تحميل %d نسخة احتياطية", files.size()));
                    actionSpinner.setVisible(false);
                    updateBackupCount(files.size());
                    updateLastBackupInfo();
                    updateStatusBar("جاهز");

                    // Show storage info container
                    if (storageInfoContainer != null) {
                        storageInfoContainer.setVisible(true);
                    }
                });
            }

            @Override
            protected void failed() {
                // On failure the list keeps its previous items.
                logger.error("Failed to load backups", getException());
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل تحميل قائمة النسخ الاحتياطية");
                    actionSpinner.setVisible(false);
                    updateStatusBar("خطأ في التحميل");
                    showErrorAlert("خطأ", "فشل تحميل قائمة النسخ الاحتياطية من Google Drive");
                });
            }
        };

        new Thread(loadTask).start();
    }

    @FXML
    private void handleBackup(ActionEvent event) {
        // backupService exists only after a successful connection.
        if (backupService == null) {
            showWarningAlert("تحذير", "خدمة النسخ الاحتياطي غير متاحة");
            return;
        }

        actionStatusLabel.setText("جاري إنشاء نسخة احتياطية شاملة...");
        actionSpinner.setVisible(true);
        disableAllButtons(true);
        updateStatusBar("جاري إنشاء نسخة احتياطية شاملة...");

        // createCompleteBackup reports a message and a percentage. Only the message is forwarded
        // through updateMessage, so progress shows as text.
        Task<Void> backupTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                activeOperations.incrementAndGet();
                try {
                    updateMessage("جاري إنشاء النسخة الاحتياطية الشاملة (البيانات + الملفات)...");
                    backupService.createCompleteBackup((message, percentage) -> {
                        updateMessage(message);
                    });
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    actionStatusLabel.setText("تم إنشاء النسخة الاحتياطية الشاملة بنجاح!");
                    actionSpinner.setVisible(false);
                    disableAllButtons(false);
                    updateStatusBar("تم النسخ الاحتياطي الشامل");

                    // Refresh the backup list
                    loadBackups();
                    // The list and storage info are refreshed so the new backup and the space it
                    // uses appear.
                    updateStorageInfo();

                    showSuccessNotification("تم إنشاء النسخة الاحتياطية الشاملة (البيانات + الملفات) بنجاح");
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                logger.error("Complete backup failed", exception);
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل إنشاء النسخة الاحتياطية الشاملة");
                    actionSpinner.setVisible(false);
                    disableAllButtons(false);
                    updateStatusBar("فشل النسخ الاحتياطي");

                    // analyzeBackupError maps the failure to hint text, which is shown in the
                    // wider detailed dialog.
                    String errorDetails = analyzeBackupError(exception);
                    showDetailedErrorAlert("فشل النسخ الاحتياطي الشامل", errorDetails);
                });
            }
        };

        // Bind progress to action status label
        backupTask.messageProperty().addListener((observable, oldMessage, newMessage) ->
                Platform.runLater(() -> actionStatusLabel.setText(newMessage))
        );

        new Thread(backupTask).start();
    }

    /**
     * Fetches used and total bytes as a two-element array. A null or differently sized result
     * leaves the bar and label unchanged; without a service nothing is fetched.
     */
    private void updateStorageInfo() {
        if (driveService == null) {
            return;
        }

        Task<Long[]> storageTask = new Task<>() {
            @Override
            protected Long[] call() throws Exception {
                return driveService.getStorageInfo();
            }

            @Override
            protected void succeeded() {
                Long[] info = getValue();
                Platform.runLater(() -> {
                    if (info != null && info.length == 2 &&
                            storageProgressBar != null && storageInfoLabel != null) {
                        long used = info[0];
                        long total = info[1];
                        // Fraction for the progress bar: 5 GiB used of 15 GiB gives 0.333. The
                        // division is in double, so a total of 0 yields NaN or Infinity instead of
                        // throwing.
                        double percentage = (double) used / total;

                        storageProgressBar.setVisible(true);
                        storageProgressBar.setProgress(percentage);

                        storageInfoLabel.setText(String.format("%s من %s",
                                formatFileSize(used), formatFileSize(total)));
                    }
                });
            }
        };

        new Thread(storageTask).start();
    }

    /**
     * Even with disable false, restore, delete and download stay disabled unless a backup is
     * selected, matching the list's selection listener. For example, after a backup finishes with
     * nothing selected, only backup, refresh, clear and auth become active.
     */
    private void disableAllButtons(boolean disable) {
        backupButton.setDisable(disable);
        restoreButton.setDisable(disable || backupListView.getSelectionModel().getSelectedItem() == null);
        deleteButton.setDisable(disable || backupListView.getSelectionModel().getSelectedItem() == null);
        if (downloadButton != null) {
            downloadButton.setDisable(disable || backupListView.getSelectionModel().getSelectedItem() == null);
        }
        if (refreshButton != null) {
            refreshButton.setDisable(disable);
        }
        if (clearCredentialsButton != null) {
            clearCredentialsButton.setDisable(disable);
        }
        authButton.setDisable(disable);
    }

    @FXML
    private void handleRestore(ActionEvent event) {
        // Needs a selected file and a connected backup service, then a detailed confirmation
        // naming the file and its creation date before anything is replaced.
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        if (selectedFile == null) {
            showInfoAlert("تنبيه", "الرجاء تحديد نسخة احتياطية من القائمة أولاً");
            return;
        }

        if (backupService == null) {
            showWarningAlert("تحذير", "خدمة النسخ الاحتياطي غير متاحة");
            return;
        }

        // The creation time is formatted in the system time zone through formatDate.
        String message = String.format(
                "هل أنت متأكد من استعادة النسخة الاحتياطية الشاملة؟\n\n" +
                        "اسم الملف: %s\n" +
                        "تاريخ الإنشاء: %s\n\n" +
                        "تحذير: سيتم استبدال جميع البيانات والملفات الحالية",
                selectedFile.getName(),
                formatDate(selectedFile.getCreatedTime().getValue())
        );

        Optional<ButtonType> result = showDetailedConfirmationAlert("تأكيد الاستعادة", message);

        if (result.isPresent() && result.get() == ButtonType.OK) {
            actionStatusLabel.setText("جاري استعادة النسخة الاحتياطية الشاملة...");
            actionSpinner.setVisible(true);
            disableAllButtons(true);
            updateStatusBar("جاري الاستعادة...");

            Task<Void> restoreTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    activeOperations.incrementAndGet();
                    try {
                        updateMessage("جاري استعادة النسخة الاحتياطية الشاملة...");
                        // restoreBackup receives the Drive file id; progress messages are
                        // forwarded to the label the same way as for backup.
                        backupService.restoreBackup(selectedFile.getId(), (message, percentage) -> {
                            updateMessage(message);
                        });
                        return null;
                    } finally {
                        activeOperations.decrementAndGet();
                    }
                }

                @Override
                protected void succeeded() {
                    // Buttons are left disabled on success. showRestartDialog either exits or
                    // keeps them disabled, so no further action runs on the restored data before a
                    // restart.
                    Platform.runLater(() -> {
                        actionSpinner.setVisible(false);
                        updateStatusBar("تمت الاستعادة الشاملة");
                        showRestartDialog();
                    });
                }

                @Override
                protected void failed() {
                    Throwable exception = getException();
                    logger.error("Complete restore failed", exception);
                    Platform.runLater(() -> {
                        actionStatusLabel.setText("فشلت عملية الاستعادة الشاملة");
                        actionSpinner.setVisible(false);
                        disableAllButtons(false);
                        updateStatusBar("فشل الاستعادة");
                        showErrorAlert("خطأ في الاستعادة",
                                "فشلت عملية استعادة النسخة الاحتياطية الشاملة\n" + exception.getMessage());
                    });
                }
            };

            // Bind progress to action status label
            restoreTask.messageProperty().addListener((observable, oldMessage, newMessage) ->
                    Platform.runLater(() -> actionStatusLabel.setText(newMessage))
            );

            new Thread(restoreTask).start();
        }
    }

    @FXML
    private void handleDelete(ActionEvent event) {
        // Deletion is not counted in activeOperations and does not disable buttons, so other
        // actions can run alongside it.
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        // No selection returns silently, whereas restore and download show a hint.
        if (selectedFile == null) {
            return;
        }

        Optional<ButtonType> result = showConfirmationAlert(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف النسخة الاحتياطية '" + selectedFile.getName() + "'؟"
        );

        if (result.isPresent() && result.get() == ButtonType.OK) {
            actionStatusLabel.setText("جاري حذف النسخة الاحتياطية...");
            actionSpinner.setVisible(true);

            Task<Void> deleteTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    driveService.deleteFile(selectedFile.getId());
                    return null;
                }

                @Override
                protected void succeeded() {
                    Platform.runLater(() -> {
                        actionStatusLabel.setText("تم حذف النسخة الاحتياطية");
                        actionSpinner.setVisible(false);
                        // Reloading the list drops the deleted file and refreshes the count and
                        // last-backup label.
                        loadBackups();
                        updateStorageInfo();
                    });
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        actionStatusLabel.setText("فشل حذف النسخة الاحتياطية");
                        actionSpinner.setVisible(false);
                        showErrorAlert("خطأ", "فشل حذف النسخة الاحتياطية");
                    });
                }
            };

            new Thread(deleteTask).start();
        }
    }

    /**
     * Checks that the local database file at AppPaths.DATABASE_FILE exists and is non-empty. It
     * shows an error dialog and returns false when the file is missing, has size 0, or its size
     * cannot be read.
     */
    private boolean validateDatabaseFile() {
        try {
            Path dbPath = AppPaths.DATABASE_FILE;
            if (!Files.exists(dbPath)) {
                showErrorAlert("خطأ", "ملف قاعدة البيانات غير موجود");
                return false;
            }

            if (Files.size(dbPath) == 0) {
                showErrorAlert("خطأ", "ملف قاعدة البيانات فارغ");
                return false;
            }

            return true;
        } catch (IOException e) {
            logger.error("Error validating database file", e);
            showErrorAlert("خطأ", "فشل التحقق من ملف قاعدة البيانات");
            return false;
        }
    }

    /**
     * The first matching keyword group wins; the case-sensitive checks run in the order
     * authentication, connection, storage, permission. For example, "Storage quota exceeded"
     * misses "storage" because of the capital S but matches "quota" and gets the storage hint.
     * Unmatched messages are appended to a generic text, and a null message becomes an empty
     * string.
     */
    private String analyzeBackupError(Throwable exception) {
        if (exception == null) {
            return "حدث خطأ غير معروف";
        }

        String message = exception.getMessage();
        if (message == null) message = "";

        if (message.contains("credentials") || message.contains("authentication")) {
            return "خطأ في المصادقة:\n• تحقق من ملف credentials.json\n• تأكد من تفعيل Google Drive API\n• حاول إعادة المصادقة";
        } else if (message.contains("network") || message.contains("connection")) {
            return "خطأ في الاتصال:\n• تحقق من اتصالك بالإنترنت\n• تأكد من عدم وجود جدار حماية يمنع الاتصال";
        } else if (message.contains("storage") || message.contains("quota")) {
            return "مساحة التخزين ممتلئة:\n• تحقق من المساحة المتاحة في Google Drive\n• احذف بعض النسخ القديمة";
        } else if (message.contains("permission") || message.contains("access")) {
            return "خطأ في الصلاحيات:\n• تحقق من صلاحيات الوصول للملفات\n• أعد المصادقة مع Google Drive";
        } else {
            return "حدث خطأ أثناء إنشاء النسخة الاحتياطية:\n" + message;
        }
    }

    /**
     * "Restart now" calls Platform.exit and then System.exit(0), which ends the process even if
     * worker threads are still running. "Later" leaves every button disabled and updates the
     * status text.
     */
    private void showRestartDialog() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("نجحت الاستعادة");
        alert.setHeaderText("تمت استعادة النسخة الاحتياطية بنجاح");
        alert.setContentText("يجب إعادة تشغيل التطبيق لتطبيق التغييرات.\nهل تريد إعادة التشغيل الآن؟");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType restartNow = new ButtonType("إعادة التشغيل الآن");
        ButtonType restartLater = new ButtonType("لاحقاً", ButtonBar.ButtonData.CANCEL_CLOSE);
        // setAll replaces the default OK button, so the two custom types are the only choices.
        // Because the second is CANCEL_CLOSE, closing the dialog window also counts as "later".
        alert.getButtonTypes().setAll(restartNow, restartLater);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == restartNow) {
            Platform.exit();
            System.exit(0);
        } else {
            actionStatusLabel.setText("تمت الاستعادة - يجب إعادة تشغيل التطبيق");
            disableAllButtons(true);
        }
    }

    // Utility methods
    private void showSuccessNotification(String message) {
        // Success messages go to the action status label rather than to a dialog. After three
        // seconds the timeline clears only the label's inline style and leaves the text in place.
        actionStatusLabel.setText(message);
        // Reset the label style after 3 seconds
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(3), e -> actionStatusLabel.setStyle(""))
        );
        timeline.play();
    }

    /**
     * Converts epoch milliseconds to local wall time in the system default zone; for example, 0 in
     * a UTC zone gives 1970/01/01 00:00:00.
     */
    private String formatDate(long millis) {
        LocalDateTime dateTime = Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        return dateTime.format(formatter);
    }

    /**
     * Picks a 1024-based unit from the base-1024 logarithm. 1536 gives exp 1, unit K and "1.5 KB";
     * 5368709120 gives exp 3 and "5.0 GB". Values below 1024 are returned as a raw count with B.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // exp 1 maps to K, so the six letters cover exponents 1 through 6.
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * The alert helpers block with showAndWait and set right-to-left orientation for the Arabic
     * text. They must run on the FX thread, so task callbacks call them inside runLater.
     */
    private void showErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Same as showErrorAlert, but with a header and a 500-pixel minimum width for multi-line hint
     * text.
     */
    private void showDetailedErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("تفاصيل الخطأ");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setMinWidth(500);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showWarningAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Returns the showAndWait result; callers proceed only when it holds ButtonType.OK.
     */
    private Optional<ButtonType> showConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return alert.showAndWait();
    }

    /**
     * Adds a header and a 450-pixel minimum width for the longer restore confirmation text.
     */
    private Optional<ButtonType> showDetailedConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد العملية");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setMinWidth(450);
        return alert.showAndWait();
    }

    /**
     * Static, so it cannot call the controller's formatFileSize and carries its own copy.
     * updateItem clears text and graphic for empty or null rows, because cells are reused as the
     * list scrolls. For other rows it builds a fresh VBox of name, creation date and, when Drive
     * returned one, size.
     */
    private static class BackupListCell extends ListCell<File> {
        private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

        @Override
        protected void updateItem(File item, boolean empty) {
            super.updateItem(item, empty);

            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                VBox vbox = new VBox(5);

                Label nameLabel = new Label(item.getName());
                nameLabel.getStyleClass().add("task-card-title");

                long createdMillis = item.getCreatedTime().getValue();
                LocalDateTime createdDateTime = Instant.ofEpochMilli(createdMillis)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime();
                Label dateLabel = new Label("التاريخ: " + createdDateTime.format(formatter));
                dateLabel.getStyleClass().add("detail-label");

                // getSize may be null when Drive did not return the size field; the size line is
                // then omitted.
                Long size = item.getSize();
                if (size != null) {
                    Label sizeLabel = new Label("الحجم: " + formatFileSize(size));
                    sizeLabel.getStyleClass().add("detail-label");
                    vbox.getChildren().addAll(nameLabel, dateLabel, sizeLabel);
                } else {
                    vbox.getChildren().addAll(nameLabel, dateLabel);
                }

                setGraphic(vbox);
            }
        }

        /**
         * Same conversion as the controller's formatFileSize; for example, 2048 gives "2.0 KB".
         */
        private String formatFileSize(long bytes) {
            if (bytes < 1024) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "";
            return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
        }
    }
}
