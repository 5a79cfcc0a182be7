/*
 * Starts the desktop program on JavaFX and keeps it behind login, license and trial checks until
 * the main window opens. start runs on the FX thread: it prepares folders, may initialize the
 * database and show a blocking login or first-setup window, then opens a splash. The splash's
 * background Task checks the license or trial, rechecks folders, initializes the database and
 * starts auto backup, then loadMainApplication fills the primary stage. The worker reaches the UI
 * only through Platform.runLater, and any window it must wait for is paired with a CountDownLatch.
 * performApplicationExit and a JVM shutdown hook stop the shared background services.
 */
package com.example.demo;

import com.example.demo.licensing.LicenseManager;
import com.example.demo.licensing.TrialManager;
import com.example.demo.services.AutoBackupService;
import com.example.demo.services.ExpiryAlertService;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.GlobalExceptionHandler;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Application, so the JavaFX launcher creates one instance and calls start on the FX
 * application thread; the instance fields below are shared by that thread and the worker threads
 * this class starts.
 */
public class HelloApplication extends Application {
    private static final Logger logger = LoggerFactory.getLogger(HelloApplication.class);
    /**
     * Used in the splash, main window and purchase window titles and in the startup log written by
     * printSystemInfo.
     */
    private static final String APP_NAME = "AlMohamy";
    private static final String APP_VERSION = "4.8.8.0";
    /**
     * Opened by the chat button and link in the purchase and trial windows through openURL, which
     * copies it to the clipboard when the desktop browser is not available.
     */
    private static final String WHATSAPP_URL = "https://chat-link.example/200000000000";
    /**
     * Opened by the website button and link the same way as the chat link.
     */
    private static final String WEBSITE_URL = "https://vendor-site.example/";
    // Path to main FXML (relative to resources root)
    private static final String MAIN_VIEW_FXML = "main-view.fxml";
    /**
     * Class.getResource resolves these relative names against the package folder of
     * HelloApplication, so the views sit beside it and the renewal view in a licensing subfolder
     * below it; a missing file gives the loader a null location, which is checked before load.
     */
    private static final String ACTIVATION_VIEW_FXML = "license-activation.fxml";
    private static final String RENEWAL_VIEW_FXML = "licensing/license-renewal.fxml";
    // Path to app icon (relative to resources root)
    private static final String APP_ICON_PATH = "icons/logo1.png";
    // --- Instance Members ---
    private Stage primaryStage;
    /**
     * Assigned on the init worker in step 4 and again by the deferred starter thread;
     * performApplicationExit stops the service only when this is non-null, so an exit before
     * either assignment skips that stop.
     */
    private AutoBackupService autoBackupService; // Reference to the single instance
    // Icon image cached after the first successful load
    private static volatile Image cachedAppIcon;

    /**
     * Blocks the FX thread in nested event loops while the login or setup window is open, through
     * showAndWait. When it returns, the splash is showing, the background Task is running and the
     * primary stage is still hidden until loadMainApplication fills it.
     */
    @Override
    public void start(Stage stage) {
        // Alerts use this stage as owner only while it is showing, which it is not during startup,
        // so startup dialogs open without an owner.
        this.primaryStage = stage;
        logger.info("=== [AlMohamy v{}] Application Starting ===", APP_VERSION);
        // Logged before the theme or any window exists, so the environment is on record even when
        // a later step fails.
        printSystemInfo();

        // Apply the theme before any Scene (splash, login, dashboard) is created
        ThemeManager.initialize();

        // Keep JavaFX running when the window is hidden to the system tray;
        // only explicit performApplicationExit() calls shut down JavaFX.
        javafx.application.Platform.setImplicitExit(false);
        logger.info("[APP-START] JavaFX implicit exit disabled for System Tray support");

        // === LOGIN GATE: Gets skipped if loginEnabled=false in settings ===
        boolean loginEnabled = AppSettings.isLoginEnabled();

        // Every failure path here exits with status 1; System.exit follows Platform.exit so the
        // JVM ends even when non-daemon threads remain, and the return is only reached if exit
        // does not end the process.
        try {
            // Folders are always prepared here. The database is initialized here only when
            // the login gate needs it; otherwise DB init runs behind the splash.
            AppPaths.ensureAppFoldersExist();
            logger.info("[APP-START] Application folders verified.");
            if (loginEnabled) {
                // No splash exists yet, so the hook passed to initializeDatabase does nothing; the
                // schema must be ready here because showLoginOrSetup queries for registered
                // lawyers.
                if (!initializeDatabase(() -> { })) {
                    Platform.exit();
                    System.exit(1);
                    return;
                }
                logger.info("[APP-START] Database initialized for auth check.");
            } else {
                logger.info("[APP-START] Login disabled — DB init deferred behind splash for fast first paint.");
            }
        } catch (Exception e) {
            logger.error("[APP-START] Error initializing startup prerequisites: {}", e.getMessage(), e);
            showError("خطأ في بدء التشغيل", "فشل في تجهيز ملفات التطبيق:\n" + e.getMessage());
            Platform.exit();
            System.exit(1);
            return;
        }

        if (loginEnabled) {
            logger.info("[APP-START] Login is enabled in settings. Showing login screen.");
            // A false result covers a closed login window, a failed setup and an exception while
            // checking for lawyers; each of these ends the program with status 0.
            if (!showLoginOrSetup()) {
                logger.info("[APP-START] Authentication cancelled. Exiting.");
                Platform.exit();
                System.exit(0);
                return;
            }
            // Reached only after showLoginOrSetup returned true, so a lawyer has just logged in or
            // been registered.
            logger.info("[APP-START] Authenticated as: " + AuthService.getCurrentLawyer().getName());
        } else {
            logger.info("[APP-START] Login is disabled. Starting directly.");
        }

        // Proceed with main splash/init flow (splash will finish AND at the end of background thread, it calls loadMainApplication).
        showSplashScreen(stage);
        // --- Add shutdown hook for cleanup ---
        // Ensures services like AutoBackup are stopped cleanly if the app is terminated unexpectedly

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook is registered only after the splash has started, so exits during login or
            // setup do not run it; the System.exit calls later in this class do run it, and it
            // stops auto backup, the expiry alerts scheduler and the BackgroundTask pool.
            logger.info("Stopping Auto Backup Service...");
            AutoBackupService.getInstance().stopAutoBackupService();
            // Stop persistent scheduler + any running AlertsScanTask
            ExpiryAlertService.getInstance().stop();
            // Stop the BackgroundTask scheduler pool
            BackgroundTask.shutdown();

        }));
    }
    /**
     * Shows first-setup or login screen based on whether lawyers exist in DB.
     * @return true if authenticated successfully, false if cancelled/failed
     */
    private boolean showLoginOrSetup() {
        // The lawyer check needs the initialized database, which start guarantees before calling
        // this.
        try {
            // Has any lawyer been registered on this machine?
            boolean hasLawyer = AuthService.hasAnyLawyer();
            logger.info("[AUTH] Lawyers in DB: " + (hasLawyer ? "yes" : "no"));

            if (!hasLawyer) {
                // No lawyers → show first-time setup window
                return showFirstSetupScreen();
            } else {
                // Lawyers exist → show login window
                return showLoginScreen();
            }
        } catch (Exception e) {
            // Only the message is logged here, not the stack trace; the false return makes start
            // exit with status 0 just as a cancelled login does.
            logger.error("[AUTH] Error checking lawyer status: " + e.getMessage());
            // On error, deny access
            return false;
        }
    }
    /**
     * Shows first-time setup screen.
     * @return true if a lawyer was registered successfully
     */
    private boolean showFirstSetupScreen() {
        // Blocks the calling FX thread in showAndWait until the controller closes setupStage,
        // since every user close request on this window is consumed below.
        try {
            FXMLLoader loader = new FXMLLoader(
                HelloApplication.class.getResource("first-setup.fxml"));
            Parent root = loader.load();

            // Fixed 750 by 750 and not resizable; right-to-left orientation mirrors the layout for
            // Arabic text, and the theme is applied per scene so this window matches the rest.
            Scene scene = new Scene(root, 750, 750);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);

            Stage setupStage = new Stage();
            setupStage.setTitle("التسجيل الأول - AlMohamy");
            setupStage.setScene(scene);
            setupStage.setResizable(false);
            setAppIcon(setupStage);
            setupStage.centerOnScreen();
            setupStage.setOnCloseRequest(event -> {
                // Prevent closing without completing setup
                event.consume();
                logger.info("[AUTH] First setup window close prevented.");
            });

            // The controller exists only after load, because FXMLLoader creates it while loading;
            // it gets the stage so it can close the window itself on success.
            FirstSetupController controller = loader.getController();
            controller.setStage(setupStage);

            setupStage.showAndWait();

            // Read after the window has closed; a load or show exception returns false instead,
            // which start treats as a cancel.
            return controller.isSetupSuccessful();

        } catch (Exception e) {
            logger.error("[AUTH] Error showing first setup: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            return false;
        }
    }
    /**
     * Shows login screen.
     * @return true if login successful
     */
    private boolean showLoginScreen() {
        try {
            FXMLLoader loader = new FXMLLoader(
                HelloApplication.class.getResource("login.fxml"));
            Parent root = loader.load();

            // No explicit size, so the scene takes the preferred size of the FXML root.
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);

            Stage loginStage = new Stage();
            loginStage.setTitle("تسجيل الدخول - AlMohamy");
            loginStage.setScene(scene);
            loginStage.setResizable(false);
            setAppIcon(loginStage);
            loginStage.centerOnScreen();

            LoginController controller = loader.getController();
            controller.setStage(loginStage);

            // Unlike the setup window, this one may be closed by the user; showAndWait then
            // returns and the controller's flag decides, so closing without logging in reads as
            // false.
            loginStage.showAndWait();

            return controller.isLoginSuccessful();

        } catch (Exception e) {
            logger.error("[AUTH] Error showing login: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            return false;
        }
    }
    /**
     * Loads and shows the splash screen, then initiates background tasks.
     */
    private void showSplashScreen(Stage primaryStage) {
        // Owned by the hidden primary stage and kept on top; this method returns right after the
        // worker starts, so the FX thread stays free to repaint the splash during initialization.
        try {
            Stage splashStage = new Stage();
            splashStage.initOwner(primaryStage);
            splashStage.setResizable(false);
            splashStage.setAlwaysOnTop(true);
            FXMLLoader splashLoader = new FXMLLoader(HelloApplication.class.getResource("splash-screen.fxml"));
            Scene splashScene = new Scene(splashLoader.load());
            // A missing stylesheet makes getResource return null and the following call throw,
            // which lands in the catch below.
            splashScene.getStylesheets().add(HelloApplication.class.getResource("css/pages/splash.css").toExternalForm());

            ThemeManager.applyTheme(splashScene);

            splashStage.setScene(splashScene);
            splashStage.setTitle(APP_NAME);
            setAppIcon(splashStage);
            splashStage.centerOnScreen();

            SplashController splashController = splashLoader.getController();
            splashController.setSplashStage(splashStage);

            // One count; the worker counts it down on full success or on an unexpected exception,
            // while the early stops for license, folders or database leave it at one.
            CountDownLatch initializationComplete = new CountDownLatch(1);
            splashController.setInitializationLatch(initializationComplete);

            splashStage.show();
            logger.info("[APP-START] Splash screen displayed");

            startBackgroundInitialization(primaryStage, splashController, initializationComplete);

        } catch (Exception e) {
            // Any failure while building the splash goes straight to the main window, without
            // running startBackgroundInitialization.
            logger.error("[APP-START] Error showing splash screen: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            // Fallback: try to load main app directly
            loadMainApplication(primaryStage);
        }
    }
    /**
     * Initializes the database (the login gate and the splash's step 3). A failure is logged and, after
     * beforeError has run, shown as «خطأ في قاعدة البيانات».
     * @return false when the program cannot continue without its database
     */
    private boolean initializeDatabase(Runnable beforeError) {
        // Called on the FX thread from start and on AppInitThread from step 3; showError moves the
        // dialog to the FX thread in both cases. Example: a database file that the pool cannot
        // open fails DatabaseManager's static initializer, the JVM wraps that in
        // ExceptionInInitializerError, and the cause's message is the one logged and shown.
        try {
            DatabaseManager.initializeDatabaseSchema(); // Critical - throws Exception
            return true;
        } catch (Exception | ExceptionInInitializerError e) {
            // A file that is not a database fails the pool's set-up in DatabaseManager's static block (an Error)
            Throwable cause = e instanceof ExceptionInInitializerError ? e.getCause() : e;
            logger.error("[APP-START] Critical error initializing database: " + cause.getMessage());
            logger.error("[APP] Stack trace:", e);
            // From the worker, beforeError's runLater is posted before showError's, and JavaFX
            // runs posted runnables in the order they are posted, so the splash closes and
            // implicit exit is enabled before the error dialog opens.
            beforeError.run();
            showError("خطأ في قاعدة البيانات", "فشل في تهيئة قاعدة البيانات:\n" + cause.getMessage());
            return false;
        }
    }
    /**
     * ✅ Enhanced background initialization with separate error handling for each step
     */
    private void startBackgroundInitialization(Stage primaryStage, SplashController splashController, CountDownLatch latch) {
        // call runs on AppInitThread, while succeeded and failed are invoked on the FX thread;
        // call catches every Exception, so failed is reached only when an Error escapes it.
        Task<Void> initTask = new Task<>() {
            // Volatile because it is written on AppInitThread and read by succeeded on the FX
            // thread; true makes succeeded skip the main window.
            private volatile boolean stopped; // a critical step failed and its error was shown

            @Override
            protected Void call() throws Exception {
                try {
                    // Determine if this is first run
                    boolean firstRun = com.example.demo.utilities.AppSettings.isFirstLaunch();
                    // Appended only to the first status line, so the first-launch note shows
                    // during the license step.
                    String firstRunHint = firstRun ? " (أول تشغيل قد يستغرق لحظات — نجهّز كل شيء لأجلك ✨)" : "";

                    // Step 1: License Check (thread-safe)
                    Platform.runLater(() -> {
                        // Progress moves a quarter per step: 0.25, 0.5 and 0.75 as steps one to
                        // three begin, and 1.0 when all four are done.
                        splashController.updateStatus("الخطوة 1/4: التحقق من الترخيص..." + firstRunHint);
                        splashController.updateProgress(0.25); // 1/4 (25%)
                    });

                    // Runs on this worker thread and may block it while the activation and
                    // purchase windows are open, when the trial has expired or was tampered with.
                    LicenseCheckResult licenseResult = checkLicenseThreadSafe(splashController);
                    // showExitDialog ends the process with status 1, so an invalid result stops
                    // startup here.
                    if (!licenseResult.isValid()) {
                        Platform.runLater(() -> {
                            splashController.forceClose();
                            showExitDialog(licenseResult.getReason());
                        });
                        return null;
                    }

                    logger.info("[APP-START] License check passed. Proceeding with startup.");

                    // Step 2: Create Application Folder Structure
                    Platform.runLater(() -> {
                        splashController.updateStatus("الخطوة 2/4: تهيئة موارد النظام...");
                        splashController.updateProgress(0.5); // 2/4 (50%)
                    });

                    // ✅ CRITICAL: This must succeed for app to work
                    try {
                        // Repeats the check already made in start; here an IOException closes the
                        // splash, shows the error and exits with status 1 from the FX thread, and
                        // stopped keeps succeeded from opening the main window in the meantime.
                        AppPaths.ensureAppFoldersExist(); // Critical - throws IOException
                    } catch (IOException e) {
                        logger.error("[APP-START] Critical error creating application folders: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                        Platform.runLater(() -> {
                            splashController.forceClose();
                            showError("خطأ في إنشاء المجلدات", "فشل في إنشاء مجلدات التطبيق الضرورية:\n" + e.getMessage());
                            Platform.exit();
                            System.exit(1);
                        });
                        stopped = true;
                        return null; // Cannot continue without folders
                    }

                    // Step 3: Initialize Database Components
                    Platform.runLater(() -> {
                        splashController.updateStatus("الخطوة 3/4: تهيئة قاعدة البيانات...");
                        splashController.updateProgress(0.75); // 3/4 (75%)
                    });

                    // ✅ CRITICAL: Database initialization must succeed for app to work
                    if (!initializeDatabase(() -> Platform.runLater(() -> {
                        splashController.forceClose();
                        Platform.setImplicitExit(true); // exit once the error dialog is closed
                    }))) {
                        stopped = true;
                        return null; // Cannot continue without database
                    }

                    // Integrity check runs on its own thread so it doesn't hold up startup;
                    // if it finds issues, it shows an alert with the recommended action.
                    new Thread(() -> {
                        // Runs on its own non-daemon thread named DB-IntegrityCheck, alongside
                        // step 4 and the main window; a false result posts a warning that advises
                        // restoring a backup, while an exception is only logged.
                        try {
                            if (!com.example.demo.utilities.DatabaseManager.performIntegrityCheck()) {
                                Platform.runLater(() -> showError("تحذير: سلامة قاعدة البيانات",
                                    "كشف الفحص مشكلة محتملة في ملف قاعدة البيانات.\n\n" +
                                    "يُنصح بإغلاق البرنامج فوراً واستعادة أحدث نسخة احتياطية سليمة\n" +
                                    "من شاشة النسخ الاحتياطي أو مجلد النسخ المحلي."));
                            }
                        } catch (Exception e) {
                            logger.warn("[APP-START] Database integrity check exception: " + e.getMessage());
                        }
                    }, "DB-IntegrityCheck").start();

                    // ✅ Step 4: Initialize Auto Backup Service (Non-critical, continue even if fails)
                    try {
                        // The reference is stored before the enabled check, so
                        // performApplicationExit can stop the service even when auto backup is
                        // switched off; any failure in this step is logged and startup continues.
                        autoBackupService = AutoBackupService.getInstance();
                        if (AppSettings.isAutoBackupEnabled()) {
                            autoBackupService.startAutoBackupService();
                            logger.info("[APP-START] AutoBackupService started");
                        } else {
                            logger.info("[APP-START] AutoBackupService is disabled in settings");
                        }
                    } catch (Exception e) {
                        logger.error("[APP-START] Error initializing AutoBackupService: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                        // Continue anyway - backup service is not critical
                    }

                    // Final step: Done
                    Platform.runLater(() -> {
                        splashController.updateStatus("الخطوة 4/4: تجهيز مساحة عملك... تم بنجاح! 🎉");
                        splashController.updateProgress(1.0); // 4/4 (100%)
                    });

                    // Signal completion
                    latch.countDown();

                } catch (Exception e) {
                    // ✅ Catch any unexpected errors
                    logger.error("[APP-START] Unexpected error during background initialization: " + e.getMessage());
                    // Unexpected exceptions close the splash, show an error and count the latch
                    // down; call then returns normally with stopped unset, so succeeded still runs
                    // and opens the main window after the error.
                    logger.error("[APP] Stack trace:", e);
                    Platform.runLater(() -> {
                        splashController.forceClose();
                        showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء بدء تشغيل التطبيق:\n" + e.getMessage());
                    });
                    latch.countDown();
                }

                return null;
            }

            @Override
            protected void succeeded() {
                // Checked first so the early stops of steps 2 and 3, whose errors are already on
                // screen, do not open the main window.
                if (stopped) {
                    return; // initialization stopped early; its error has already been shown
                }
                // Posted with runLater although succeeded already runs on the FX thread, so
                // runnables queued earlier, such as the final status update, run first; errors
                // while loading are only logged.
                Platform.runLater(() -> {
                    try {
                        splashController.forceClose();
                        loadMainApplication(primaryStage);
                    } catch (Exception e) {
                        logger.error("[APP-START] Error loading main application: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                    }
                });
            }
            //✅ Handle task failures that weren't caught
            @Override
            protected void failed() {
                // Reached only when an Error escapes call; the splash is closed and the main
                // window is still attempted, with load errors logged.
                Platform.runLater(() -> {
                    try {
                        splashController.forceClose();
                        // Even if background task failed, try to load main app
                        loadMainApplication(primaryStage);
                    } catch (Exception e) {
                        logger.error("[APP-START] Error loading main application: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                    }
                });
            }
        };

        // Start background task
        Thread initThread = new Thread(initTask, "AppInitThread");
        // Task implements Runnable, so this plain non-daemon thread runs call, and the Task then
        // schedules succeeded or failed on the FX thread.
        initThread.start();
    }
    /**
     * ✅ Enhanced loadMainApplication with better error handling
     */
    private void loadMainApplication(Stage stage) {
        // Runs on the FX thread, from succeeded, from failed or from the splash fallback, and
        // fills the primary stage handed down from start.
        try {
            logger.info("[APP-START] Loading main application window...");

            FXMLLoader fxmlLoader = new FXMLLoader(HelloApplication.class.getResource(MAIN_VIEW_FXML));
            // FXMLLoader's location is null when getResource finds nothing; turning that into an
            // IOException routes it to the catch below, which shows the error and exits with
            // status 1.
            if (fxmlLoader.getLocation() == null) {
                throw new IOException("Cannot find main view FXML: " + MAIN_VIEW_FXML);
            }

            Scene scene = new Scene(fxmlLoader.load());
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            // Apply user's theme preference
            ThemeManager.applyTheme(scene);
            stage.setTitle(APP_NAME + " - " + APP_VERSION);
            setAppIcon(stage);
            stage.setScene(scene);

            // Window setup is delegated to WindowManager
            WindowManager.setupWindow(stage);
            // NotificationService gets the stage only after it is shown, and the close handler
            // below asks the same service whether a tray is available.
            stage.show();
            com.example.demo.utilities.NotificationService.getInstance().initialize(stage);
            // Closing the main window hides it to the system tray where there is one, and exits otherwise.
            stage.setOnCloseRequest(event -> {
                // With tray support the close is consumed, settings are saved and the window is
                // hidden to the tray; since implicit exit is off, hiding the last window does not
                // end JavaFX. Without tray support the close runs the full exit path.
                if (com.example.demo.utilities.NotificationService.getInstance().isTraySupported()) {
                    event.consume();
                    saveSettingsBeforeMinimize();
                    com.example.demo.utilities.NotificationService.getInstance().minimizeToTray();
                } else {
                    performApplicationExit();
                }
            });

            logger.info("[APP-START] Main window displayed successfully");

            // ✅ Start heavy background services AFTER UI is visible — won't block first paint
            Thread deferredServices = new Thread(() -> {
                // Runs on a daemon thread, so it never keeps the JVM alive; each service start has
                // its own try, so a failed auto backup start still lets the expiry alerts
                // scheduler start.
                try {
                    if (AppSettings.isAutoBackupEnabled()) {
                        autoBackupService = AutoBackupService.getInstance();
                        autoBackupService.startAutoBackupService();
                        logger.info("[APP-START] AutoBackupService started (deferred).");
                    }
                } catch (Exception e) {
                    logger.warn("[APP-START] Deferred AutoBackup start failed: {}", e.getMessage());
                }
                try {
                    ExpiryAlertService.getInstance().start();
                    logger.info("[APP-START] ExpiryAlertService started (deferred).");
                } catch (Exception e) {
                    logger.warn("[APP-START] Deferred ExpiryAlert start failed: {}", e.getMessage());
                }
            }, "DeferredServicesStarter");
            deferredServices.setDaemon(true);
            deferredServices.start();

            logger.info("=== [AlMohamy] Application Startup Complete ===");

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions go back to the caller, where
            // succeeded and failed log them.
            logger.error("[APP-START] Critical error loading main view: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء بدء تشغيل التطبيق:\n" + e.getMessage());
            Platform.exit();
            System.exit(1);
        }
    }
    /**
     * Save settings before minimizing to system tray
     */
    private void saveSettingsBeforeMinimize() {
        // Failures are logged and swallowed, so hiding to the tray goes ahead even when the save
        // fails.
        try {
            AppSettings.saveSettings();
            logger.info("[APP-CLOSE] Settings saved before minimizing to tray");
        } catch (Exception ex) {
            logger.error("[APP-CLOSE] Error saving settings before minimize: " + ex.getMessage());
            logger.error("[APP] Stack trace:", ex);
        }
    }
    /**
     * ✅ Saves settings and stops background services before terminating
     */
    private void performApplicationExit() {
        // Each step has its own try so one failure does not skip the rest; the order is settings,
        // auto backup, expiry alerts, the BackgroundTask pool and then JavaFX. Callable from any
        // thread, since the JavaFX exit is posted with runLater.
        logger.info("[APP-EXIT] Starting graceful application shutdown");

        // Save all settings
        try {
            AppSettings.saveSettings();
            logger.info("[APP-EXIT] Settings saved successfully");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error saving settings: " + e.getMessage());
        }

        // Stop auto backup service
        try {
            if (autoBackupService != null) {
                autoBackupService.stopAutoBackupService();
                logger.info("[APP-EXIT] AutoBackupService stopped");
            }
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping AutoBackupService: " + e.getMessage());
        }

        // Stop persistent expiry alerts scheduler
        try {
            ExpiryAlertService.getInstance().stop();
            logger.info("[APP-EXIT] ExpiryAlertService stopped");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping ExpiryAlertService: " + e.getMessage());
        }

        // Stop BackgroundTask scheduler pool
        try {
            BackgroundTask.shutdown();
            logger.info("[APP-EXIT] BackgroundTask pool stopped");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping BackgroundTask pool: " + e.getMessage());
        }

        // Exit application
        javafx.application.Platform.runLater(() -> {
            // The finally makes System.exit run even if Platform.exit throws; System.exit also
            // starts the shutdown hook, which calls the same stop methods again.
            try {
                javafx.application.Platform.exit();
            } finally {
                // Force JVM exit in case any non-daemon thread is still alive
                logger.info("[APP-EXIT] Application shutdown complete");
                System.exit(0);
            }
        });

        // Safety net: if Platform.runLater blocks for any reason, force exit after 3s
        new Thread(() -> {
            // Waits three seconds on a separate thread and then ends the JVM if the posted exit
            // has not done so; an interrupt ends this thread without exiting.
            try { Thread.sleep(3000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            logger.error("[APP-EXIT] Force exit after timeout");
            System.exit(0);
        }, "ExitTimeout").start();
    }
    /**
     * ✅ Thread-safe license check that can be called from background threads
     */
    private LicenseCheckResult checkLicenseThreadSafe(SplashController splashController) {
        // Runs on AppInitThread; each UI change goes through Platform.runLater, and the expired
        // and tamper branches block this thread until their windows close. A full license returns
        // before any trial check.
        logger.info("=== [APP] Starting Thread-Safe License Check Process ===");
        LicenseManager licenseManager = LicenseManager.getInstance();

        // 1. Check for a valid full license
        if (licenseManager.isLicensed()) {
            logger.info("[LICENSE-CHECK] Full license is active.");
            return LicenseCheckResult.valid();
        }

        // 2. If no full license, check for trial
        logger.info("[TRIAL-CHECK] No valid license found. Checking for trial status.");
        // A new TrialManager per check; checkTrial decides which branch below runs.
        TrialManager trialManager = new TrialManager();
        TrialManager.TrialState trialState = trialManager.checkTrial();

        switch (trialState) {
            case TRIAL_VALID: {
                long daysLeft = trialManager.getDaysRemaining();
                // The detailed time holds days, hours and minutes at indexes 0, 1 and 2. Example:
                // {1, 3, 0} picks the singular day word, the plural hour word for 3 and the plural
                // minute word for 0, because only exactly 1 selects the singular.
                long[] timeDetails = trialManager.getDetailedTimeRemaining();
                logger.info("[TRIAL-CHECK] Trial is valid. Days remaining: " + daysLeft);

                String timeMessage;
                // Test mode shows the remaining seconds instead of the day, hour and minute
                // breakdown.
                if (TrialManager.isTestMode()) {
                    long secondsLeft = trialManager.getSecondsRemaining();
                    timeMessage = "⚠️ وضع الاختبار - النسخة التجريبية سارية (" + secondsLeft + " ثانية متبقية)";
                } else {
                    timeMessage = "النسخة التجريبية سارية (" + timeDetails[0] + (timeDetails[0] == 1 ? " يوم" : " أيام") + " و " + timeDetails[1] + (timeDetails[1] == 1 ? " ساعة" : " ساعات") + " و " + timeDetails[2] + (timeDetails[2] == 1 ? " دقيقة" : " دقائق") + " متبقية)";
                }

                Platform.runLater(() -> splashController.updateStatus(timeMessage));

                // Show warning dialog only if 2 days or less OR in test mode
                if (daysLeft <= 2 || TrialManager.isTestMode()) {
                    Platform.runLater(() -> {
                        new Thread(() -> {
                            try {
                                Thread.sleep(1500); // Wait for splash to fully load
                                showTrialRemainingDialog(daysLeft);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }).start();
                    });
                }
                return LicenseCheckResult.valid();
            }

            // Closes the splash, then blocks on the activation window; if no license results, the
            // purchase window is shown and also waited for before the invalid result goes back to
            // call.
            case TRIAL_EXPIRED: {
                logger.info("[TRIAL-CHECK] Trial has expired.");
                Platform.runLater(() -> {
                    splashController.updateStatus("انتهت النسخة التجريبية.");
                    splashController.forceClose();
                });
                LicenseCheckResult trialActivationResult = showActivationScreenDirectly(splashController, "انتهت صلاحية النسخة التجريبية. الرجاء تفعيل البرنامج للمتابعة.");
                if (!trialActivationResult.isValid()) {
                    showPurchaseEncouragementDialog("انتهت النسخة التجريبية");
                    return LicenseCheckResult.invalid("انتهت صلاحية النسخة التجريبية. لم يتم تفعيل البرنامج.");
                }
                return trialActivationResult;
            }

            // Same flow as the expired trial, with its own status line, purchase title and reason.
            case TAMPER_DETECTED: {
                logger.error("[TRIAL-CHECK] Trial tampering detected.");
                Platform.runLater(() -> {
                    splashController.updateStatus("تم اكتشاف تلاعب في النسخة التجريبية.");
                    splashController.forceClose();
                });
                LicenseCheckResult tamperResult = showActivationScreenDirectly(splashController, "تم اكتشاف تلاعب في النسخة التجريبية. الرجاء تفعيل البرنامج للمتابعة.");
                if (!tamperResult.isValid()) {
                    showPurchaseEncouragementDialog("مطلوب تفعيل البرنامج");
                    return LicenseCheckResult.invalid("تم اكتشاف تلاعب في النسخة التجريبية. لم يتم تفعيل البرنامج.");
                }
                return tamperResult;
            }

            // A failed time check still returns valid, with only a warning on the splash status
            // line.
            case CONNECTION_ERROR:
                logger.error("[TRIAL-CHECK] Could not connect to time server to verify trial.");
                Platform.runLater(() -> {
                    splashController.updateStatus("تحذير: لا يمكن التحقق من الوقت. استخدام وقت النظام المحلي.");
                });
                return LicenseCheckResult.valid();

            case NO_TRIAL_STARTED: {
                logger.info("[TRIAL-CHECK] No trial has been started. Attempting to start one.");
                Platform.runLater(() -> splashController.updateStatus("بدء النسخة التجريبية لأول مرة..."));
                // On success the status line and a welcome dialog one second later follow, as in
                // the valid branch; on failure a warning alert is posted and the result is still
                // valid.
                boolean trialStarted = trialManager.startTrial();
                if (trialStarted) {
                    logger.info("[TRIAL-CHECK] 7-day trial started successfully.");
                    long days = trialManager.getDaysRemaining();
                    long[] newTimeDetails = trialManager.getDetailedTimeRemaining();
                    String newTimeMessage = "النسخة التجريبية سارية (" + newTimeDetails[0] + (newTimeDetails[0] == 1 ? " يوم" : " أيام") + " و " + newTimeDetails[1] + (newTimeDetails[1] == 1 ? " ساعة" : " ساعات") + " و " + newTimeDetails[2] + (newTimeDetails[2] == 1 ? " دقيقة" : " دقائق") + " متبقية)";
                    Platform.runLater(() -> splashController.updateStatus(newTimeMessage));

                    // Show welcome message after a short delay
                    Platform.runLater(() -> {
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000); // Small delay
                                showTrialRemainingDialog(days);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }).start();
                    });
                    return LicenseCheckResult.valid();
                } else {
                    logger.error("[TRIAL-CHECK] Failed to start trial, likely due to no internet connection.");
                    Platform.runLater(() -> {
                        splashController.updateStatus("تحذير: لا يمكن بدء النسخة التجريبية. استخدام وقت النظام المحلي.");
                        Alert warning = new Alert(Alert.AlertType.WARNING);
                        warning.setTitle("تحذير الاتصال");
                        warning.setHeaderText("لا يمكن الاتصال بخوادم الوقت");
                        warning.setContentText("فشل في بدء النسخة التجريبية بسبب عدم القدرة على الاتصال بخوادم الوقت. سيتم استخدام وقت النظام المحلي.");
                        warning.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                        warning.showAndWait();
                    });
                    return LicenseCheckResult.valid();
                }
            }

            // Reached for any TrialState not listed above; call then ends the process through
            // showExitDialog with this reason.
            default:
                return LicenseCheckResult.invalid("حالة ترخيص غير معروفة.");
        }
    }
    /**
     * Informs the user, then opens the license management dialog.
     * The result is read from LicenseManager.
     */
    private LicenseCheckResult promptForActivation(String reason) {
        // Posts a warning and then the license window to the FX thread and waits at most 30
        // seconds; the answer comes from LicenseManager, so a window still open at the timeout
        // counts as not licensed unless activation already happened. On the FX thread the latch
        // could only time out, since the posted work cannot run while it waits.
        CountDownLatch dialogLatch = new CountDownLatch(1);
        // A one-element array lets the lambda store a value; the returned result is decided by
        // LicenseManager instead.
        final boolean[] activationResult = {false};

        Platform.runLater(() -> {
            try {
                Alert infoAlert = new Alert(Alert.AlertType.WARNING);
                infoAlert.setTitle("التفعيل مطلوب");
                infoAlert.setHeaderText(reason);
                infoAlert.setContentText("سيتم الآن عرض نافذة التفعيل.");
                infoAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                infoAlert.showAndWait();

                activationResult[0] = showLicenseManagementDialogAndWait("تفعيل البرنامج");
            } catch (Exception e) {
                logger.error("[LICENSE-UI-ERROR] Error showing activation dialog: " + e.getMessage());
                activationResult[0] = false;
            } finally {
                dialogLatch.countDown();
            }
        });

        try {
            dialogLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LicenseCheckResult.invalid("تمت مقاطعة عملية التفعيل.");
        }

        if (LicenseManager.getInstance().isLicensed()) {
            return LicenseCheckResult.valid();
        } else {
            return LicenseCheckResult.invalid("لم يتم تفعيل البرنامج.");
        }
    }
    /**
     * ✅ Shows activation screen directly - modal for activation purposes
     */
    private LicenseCheckResult showActivationScreenDirectly(SplashController splashController, String reason) {
        // Must be called off the FX thread: it posts the window and waits on the latch with no
        // timeout, which would block the FX thread for good if called there. The splash is closed
        // again here, which covers callers that did not close it.
        CountDownLatch dialogLatch = new CountDownLatch(1);
        final boolean[] activationResult = {false};

        Platform.runLater(() -> {
            try {
                // Close splash screen first
                if (splashController != null) {
                    splashController.forceClose();
                }

                logger.info("[ACTIVATION] Opening direct activation screen: " + reason);

                FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(ACTIVATION_VIEW_FXML));
                // On a missing FXML the latch is counted down here and again in finally; counting
                // down a latch already at zero has no effect.
                if (loader.getLocation() == null) {
                    logger.error("[ACTIVATION-ERROR] Cannot find activation FXML: " + ACTIVATION_VIEW_FXML);
                    showError("خطأ فادح", "لا يمكن العثور على ملف واجهة التفعيل (" + ACTIVATION_VIEW_FXML + ").");
                    activationResult[0] = false;
                    dialogLatch.countDown();
                    return;
                }

                Scene scene = new Scene(loader.load());
                Stage activationStage = new Stage();

                // ✅ Make it modal - blocks interaction
                activationStage.initModality(Modality.APPLICATION_MODAL);
                activationStage.setTitle("تفعيل البرنامج - AlMohamy");
                activationStage.setResizable(true);
                activationStage.setMinWidth(500);
                activationStage.setMinHeight(580);
                activationStage.setWidth(540);
                activationStage.setHeight(620);
                // Kept on top and brought to front because the splash was just closed and the
                // primary stage is not yet showing.
                activationStage.setAlwaysOnTop(true);
                setAppIcon(activationStage);

                scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                ThemeManager.applyTheme(scene);
                activationStage.setScene(scene);
                activationStage.centerOnScreen();
                activationStage.toFront();

                logger.info("[ACTIVATION] Showing activation dialog (modal)...");
                // showAndWait runs a nested event loop on the FX thread, so finally, and with it
                // the waiting worker, are released only after the window closes.
                activationStage.showAndWait();
                logger.info("[ACTIVATION] Activation dialog closed.");

                // Check if license was activated
                activationResult[0] = LicenseManager.getInstance().isLicensed();

            } catch (IOException e) {
                logger.error("[ACTIVATION-ERROR] Failed to load activation interface: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);
                showError("خطأ في تحميل واجهة التفعيل", "حدث خطأ أثناء محاولة فتح نافذة التفعيل:\n" + e.getMessage());
                activationResult[0] = false;
            } catch (Exception e) {
                logger.error("[ACTIVATION-ERROR] Unexpected error showing activation dialog: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);
                showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء فتح نافذة التفعيل:\n" + e.getMessage());
                activationResult[0] = false;
            } finally {
                dialogLatch.countDown();
            }
        });

        // Wait for activation dialog to complete
        try {
            dialogLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LicenseCheckResult.invalid("تمت مقاطعة عملية التفعيل.");
        }

        // The license state is read after the wait, so a key activated inside the window counts no
        // matter which path set the array.
        if (LicenseManager.getInstance().isLicensed()) {
            logger.info("[ACTIVATION] License activation successful!");
            return LicenseCheckResult.valid();
        } else {
            logger.info("[ACTIVATION] License activation failed or cancelled.");
            return LicenseCheckResult.invalid("لم يتم تفعيل البرنامج.");
        }
    }
    /**
     * ✅ Shows the license management dialog and waits until it is closed
     */
    private boolean showLicenseManagementDialogAndWait(String title) {
        // Uses showAndWait, so it must run on the FX thread; true only means the window was shown
        // and closed, not that a license was activated, so callers read LicenseManager afterwards.
        try {
            FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(RENEWAL_VIEW_FXML));
            if (loader.getLocation() == null) {
                showError("خطأ فادح", "لا يمكن العثور على ملف واجهة إدارة الترخيص (" + RENEWAL_VIEW_FXML + ").");
                return false;
            }

            Scene scene = new Scene(loader.load());
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(title);
            stage.setResizable(true);
            // Opens at 580 by 720 and can shrink no further than 520 by 680.
            stage.setMinWidth(520);
            stage.setMinHeight(680);
            stage.setWidth(580);
            stage.setHeight(720);
            setAppIcon(stage);

            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.centerOnScreen();

            logger.info("[DIALOG] Showing License Management Dialog (modal)...");
            stage.showAndWait();
            logger.info("[DIALOG] License Management Dialog closed.");

            return true;
        } catch (IOException e) {
            logger.error("[DIALOG-ERROR] Failed to load license management interface: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            showError("خطأ في تحميل واجهة الترخيص", "حدث خطأ أثناء محاولة فتح نافذة إدارة الترخيص:\n" + e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error("[DIALOG-ERROR] Unexpected error showing license management dialog: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء فتح نافذة إدارة الترخيص:\n" + e.getMessage());
            return false;
        }
    }
    /**
     * Helper method to print system + Java information to the log as soon as the app starts
     */
    private void printSystemInfo() {
        // Each %s pairs with one argument, 22 in all, with nl after each value so every field
        // starts a new log line; the second argument of getProperty supplies N/A when a property
        // is absent.
        String nl = System.lineSeparator(); // Line break suitable for the operating system
        String info = String.format(
                "--- System Information ---%s" +
                        " App Name: %s%s" +
                        " App Version: %s%s" +
                        " Java Version: %s (Vendor: %s)%s" +
                        " Java Home: %s%s" +
                        " JavaFX Version: %s%s" +
                        " OS: %s (%s) Version: %s%s" +
                        " User Dir: %s%s" +
                        " User Home: %s%s" +
                        " System Tray Supported: %s%s" +
                        "--------------------------",
                nl, APP_NAME, nl, APP_VERSION, nl,
                System.getProperty("java.version", "N/A"), System.getProperty("java.vendor", "N/A"), nl,
                System.getProperty("java.home", "N/A"), nl,
                System.getProperty("javafx.version", "N/A (non-modular?)"), nl, // May be inaccurate in some environments
                System.getProperty("os.name", "N/A"), System.getProperty("os.arch", "N/A"), System.getProperty("os.version", "N/A"), nl,
                System.getProperty("user.dir", "N/A"), nl,
                System.getProperty("user.home", "N/A"), nl,
                SystemTray.isSupported(), nl
        );
        logger.info(info); // Log the entire information with general info level
    }
    /**
     * Helper method to set the JavaFX application icon with custom logo support
     */
    private void setAppIcon(Stage stage) {
        // ✅ Fast path: cached app icon image (Vertical logo OR default brand) — no IO after first hit.
        if (cachedAppIcon != null && !cachedAppIcon.isError()) {
            // The cached image is shared by every stage; once one load succeeds, later calls reuse
            // it, so a logo changed while the program runs is not picked up here.
            stage.getIcons().clear();
            stage.getIcons().add(cachedAppIcon);
            return;
        }

        // ✅ First-time path: try custom vertical logo if available
        if (AppSettings.hasCustomVerticalLogo()) {
            try {
                // A missing file or an image with an error falls through to the bundled icon; read
                // errors are logged and also fall through.
                String path = AppSettings.getLogoVerticalPath();
                File f = new File(path);
                if (f.exists()) {
                    // Image decodes the stream in its constructor, so try-with-resources can close
                    // the file right after.
                    try (FileInputStream fis = new FileInputStream(f)) {
                        Image customIcon = new Image(fis);
                        if (!customIcon.isError()) {
                            cachedAppIcon = customIcon;
                            stage.getIcons().clear();
                            stage.getIcons().add(customIcon);
                            logger.info("[UI] Application icon set successfully from custom vertical logo: " + path);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("[UI-WARN] Failed to load custom vertical logo for app icon: " + ex.getMessage());
            }
        }

        // ✅ Default fallback path: build & cache the brand icon so future calls hit the fast path
        try (InputStream iconStream = HelloApplication.class.getResourceAsStream(APP_ICON_PATH)) {
            // A null stream means the resource is absent; the stage then keeps whatever icons it
            // already had.
            if (iconStream != null) {
                Image appIcon = new Image(iconStream);
                if (!appIcon.isError()) {
                    cachedAppIcon = appIcon;
                    stage.getIcons().clear();
                    stage.getIcons().add(appIcon);
                    logger.info("[UI] Application icon set successfully from: " + APP_ICON_PATH);
                } else {
                    logger.error("[UI-WARN] Error loading application icon image data.");
                }
            } else {
                logger.error("[UI-WARN] Application icon resource not found at: " + APP_ICON_PATH);
            }
        } catch (Exception e) {
            logger.error("[UI-WARN] Could not load application icon: " + e.getMessage());
        }
    }
    /**
     * ✅ Shows exit dialog and closes the application
     */
    private void showExitDialog(String reason) {
        // Show the dialog on the JavaFX thread
        Platform.runLater(() -> {
            // The posted runnable shows a non-modal error and calls System.exit(1) right after
            // show, without waiting for the user.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في الترخيص");
            alert.setHeaderText("فشل التحقق من الترخيص - لا يمكن تشغيل التطبيق");
            alert.setContentText(reason + "\n\nسيتم إغلاق التطبيق.");
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            if (primaryStage != null && primaryStage.isShowing()) {
                alert.initOwner(primaryStage);
            }

            alert.initModality(Modality.NONE);

            // Show the dialog non-blocking
            alert.show();

            // Log the reason for exiting
            logger.info("[APP-EXIT] Exiting due to license error: " + reason);

            System.exit(1);
        });

        // Exit after a short delay
        try {
            // The calling thread waits two seconds, then ends JavaFX and the JVM with status 1; an
            // interrupt only cuts the wait short.
            Thread.sleep(2000); // 2 seconds delay
        } catch (InterruptedException e) {
            // If interrupted, exit anyway
        }
        Platform.exit();
        System.exit(1); // Exit with status code 1
    }
    /**
     * ✅ A separate utility function to show a dialog if the license expires later
     */
    private void showLicenseExpiredDialog() {
        // Posts a non-modal error and returns at once; this method itself opens no license window.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("انتهاء الترخيص");
            alert.setHeaderText("انتهت صلاحية الترخيص الحالي");
            alert.setContentText("لقد انتهت صلاحية ترخيصك.\nسيتم الآن عرض نافذة لإدخال مفتاح ترخيص جديد أو مجدد.");
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            if (primaryStage != null && primaryStage.isShowing()) {
                alert.initOwner(primaryStage);
            }
            alert.initModality(Modality.NONE); // Modeless
            alert.show(); // Show non-blocking
        });
    }
    /**
     * ✅ Shows a dialog when the license doesn't match the current device
     */
    private void showLicenseMismatchDialog() {
        // Same pattern as the expired-license alert: posted to the FX thread, owned by the primary
        // stage only while it is showing, and non-blocking.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في الترخيص");
            alert.setHeaderText("الترخيص غير مطابق للجهاز الحالي");
            alert.setContentText("الترخيص الموجود تم إصداره لجهاز مختلف.\nسيتم الآن عرض نافذة لإدخال مفتاح ترخيص جديد خاص بهذا الجهاز.");
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            if (primaryStage != null && primaryStage.isShowing()) {
                alert.initOwner(primaryStage);
            }
            alert.initModality(Modality.NONE); // Non-blocking
            alert.show(); // Show non-blocking
        });
    }
    /**
     * ✅ Shows a dialog when connection to time servers fails
     */
    private void showConnectionErrorDialog() {
        // Builds the alert on the calling thread without runLater, so it must be called on the FX
        // thread; resizable so the long list of causes fits.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("خطأ في الاتصال بخوادم الوقت");
        alert.setHeaderText("فشل الاتصال بخوادم التحقق من الوقت");

        String errorMessage = "لم يتمكن التطبيق من الاتصال بخوادم الوقت التالية:\n\n" +
                "• pool.ntp.org\n" +
                "• time.google.com\n" +
                "• time.windows.com\n\n" +
                "الأسباب المحتملة:\n" +
                "• عدم وجود اتصال بالإنترنت\n" +
                "• حظر الجدار الناري للاتصالات الخارجية\n" +
                "• مشاكل في إعدادات الشبكة\n" +
                "• مشاكل مؤقتة في خوادم الوقت\n\n" +
                "يرجى التحقق من اتصالك بالإنترنت والمحاولة مرة أخرى.\n\n" +
                "ملاحظة: سيتم استخدام وقت النظام المحلي كحل بديل.";

        alert.setContentText(errorMessage);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.setResizable(true);

        if (primaryStage != null && primaryStage.isShowing()) {
            alert.initOwner(primaryStage);
        }

        alert.initModality(Modality.NONE); // Non-blocking
        alert.show();
    }
    /**
     * ✅ Shows a dialog when trial tampering is detected
     */
    private void showTamperDetectedDialog() {
        // Like the connection alert, it is built on the calling thread and must run on the FX
        // thread; show returns at once.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("اكتشاف تلاعب في النسخة التجريبية");
        alert.setHeaderText("تم اكتشاف تلاعب في النسخة التجريبية");

        String errorMessage = "تم اكتشاف محاولة لتلاعب في بيانات النسخة التجريبية:\n\n" +
                "• تغيير توقيت النظام\n" +
                "• تغيير إعدادات البرنامج\n" +
                "• نقل البرنامج إلى جهاز آخر\n\n" +
                "للحماية من هذا النوع من التلاعب، يجب تفعيل البرنامج برخصة صالحة.";

        alert.setContentText(errorMessage);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.setResizable(true);

        if (primaryStage != null && primaryStage.isShowing()) {
            alert.initOwner(primaryStage);
        }

        alert.initModality(Modality.NONE); // Non-blocking
        alert.show();
    }
    /**
     * ✅ Shows a styled "Purchase or Activate" dialog when trial expires or tampered.
     * Offers purchase links, an activation button and an exit button, in Arabic RTL.
     * Blocks the calling thread until the dialog is closed.
     */
    private void showPurchaseEncouragementDialog(String reason) {
        // Must be called off the FX thread: it waits without a timeout for a window built on the
        // FX thread, which closes through the close button, the activate button or the window
        // frame.
        CountDownLatch dialogLatch = new CountDownLatch(1);

        Platform.runLater(() -> {
            try {
                Stage purchaseStage = new Stage();
                // Application-modal and on top so it stays in front after the splash has closed;
                // owned by the primary stage only when that is showing, which during startup it is
                // not.
                purchaseStage.initModality(Modality.APPLICATION_MODAL);
                purchaseStage.setAlwaysOnTop(true);

                if (primaryStage != null && primaryStage.isShowing()) {
                    purchaseStage.initOwner(primaryStage);
                }

                purchaseStage.setTitle("احصل على النسخة الكاملة - " + APP_NAME);
                setAppIcon(purchaseStage);

                // ── Root Layout ──
                VBox root = new VBox(0);
                root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                root.setStyle("-fx-background-color: linear-gradient(to bottom, #0f172a, #1e293b);");

                // ── Header Section ──
                VBox header = new VBox(8);
                header.setAlignment(Pos.CENTER);
                header.setStyle("-fx-padding: 30 40 20 40; -fx-background-color: linear-gradient(to bottom, #1e3a5f, #0f172a);");

                Label iconLabel = new Label("🏛");
                iconLabel.setStyle("-fx-font-size: 42px;");

                Label titleLabel = new Label(APP_NAME);
                titleLabel.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: #f8fafc;");

                Label reasonLabel = new Label("📌 " + reason);
                reasonLabel.setWrapText(true);
                reasonLabel.setMaxWidth(Double.MAX_VALUE);
                reasonLabel.setAlignment(Pos.CENTER);
                reasonLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #fbbf24; " +
                        "-fx-background-color: rgba(251, 191, 36, 0.1); -fx-padding: 10 16; " +
                        "-fx-background-radius: 8; -fx-border-color: rgba(251, 191, 36, 0.3); " +
                        "-fx-border-radius: 8; -fx-border-width: 1;");

                header.getChildren().addAll(iconLabel, titleLabel, reasonLabel);

                // ── Body Content ──
                VBox body = new VBox(20);
                body.setStyle("-fx-padding: 24 40;");

                // Thank you message
                Label thankLabel = new Label(
                        "نشكرك على تجربة برنامج المحامي!\n" +
                        "للاستمرار في استخدام البرنامج والاستفادة من جميع المميزات،\n" +
                        "يمكنك الحصول على النسخة الكاملة الآن."
                );
                thankLabel.setWrapText(true);
                thankLabel.setMaxWidth(Double.MAX_VALUE);
                thankLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #cbd5e1; -fx-line-spacing: 4;");

                // Features list
                VBox featuresBox = new VBox(10);
                featuresBox.setStyle("-fx-background-color: rgba(37, 99, 235, 0.08); -fx-padding: 16; " +
                        "-fx-background-radius: 12; -fx-border-color: rgba(37, 99, 235, 0.2); " +
                        "-fx-border-radius: 12; -fx-border-width: 1;");

                Label featuresTitle = new Label("✨ مميزات النسخة الكاملة");
                featuresTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #60a5fa;");

                String[] features = {
                    "استخدام غير محدود بدون قيود زمنية",
                    "جميع التحديثات المستقبلية مجاناً",
                    "دعم فني متميز",
                    "نسخ احتياطي تلقائي على Google Drive",
                    "تقارير متقدمة وإحصائيات شاملة"
                };

                VBox featuresList = new VBox(6);
                for (String feature : features) {
                    Label item = new Label("  ✅  " + feature);
                    item.setStyle("-fx-font-size: 13px; -fx-text-fill: #e2e8f0;");
                    featuresList.getChildren().add(item);
                }
                featuresBox.getChildren().addAll(featuresTitle, featuresList);

                // Purchase buttons section
                VBox purchaseBox = new VBox(12);
                purchaseBox.setStyle("-fx-padding: 0;");

                Label purchaseTitle = new Label("🛒 طرق الحصول على الترخيص");
                purchaseTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #4ade80;");

                // WhatsApp button
                Button whatsappBtn = new Button("📱  تواصل معنا عبر الواتساب");
                whatsappBtn.setMaxWidth(Double.MAX_VALUE);
                whatsappBtn.setStyle(
                        "-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: white; " +
                        "-fx-background-color: #25D366; -fx-padding: 14 24; " +
                        "-fx-background-radius: 10; -fx-cursor: hand; " +
                        "-fx-effect: dropshadow(gaussian, rgba(37,211,102,0.3), 10, 0.3, 0, 3);"
                );
                // Hover swaps one colour for another inside the inline style string: entering
                // replaces the base colour with the darker one and leaving reverses it, so both
                // colours must appear exactly as written in the style.
                whatsappBtn.setOnMouseEntered(e -> whatsappBtn.setStyle(
                        whatsappBtn.getStyle().replace("#25D366", "#1ebe5a")));
                whatsappBtn.setOnMouseExited(e -> whatsappBtn.setStyle(
                        whatsappBtn.getStyle().replace("#1ebe5a", "#25D366")));
                whatsappBtn.setOnAction(e -> openURL(WHATSAPP_URL));

                // Website button
                Button websiteBtn = new Button("🌐  زيارة الموقع الإلكتروني");
                websiteBtn.setMaxWidth(Double.MAX_VALUE);
                websiteBtn.setStyle(
                        "-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: white; " +
                        "-fx-background-color: #2563eb; -fx-padding: 14 24; " +
                        "-fx-background-radius: 10; -fx-cursor: hand; " +
                        "-fx-effect: dropshadow(gaussian, rgba(37,99,235,0.3), 10, 0.3, 0, 3);"
                );
                websiteBtn.setOnMouseEntered(e -> websiteBtn.setStyle(
                        websiteBtn.getStyle().replace("#2563eb", "#1d4ed8")));
                websiteBtn.setOnMouseExited(e -> websiteBtn.setStyle(
                        websiteBtn.getStyle().replace("#1d4ed8", "#2563eb")));
                websiteBtn.setOnAction(e -> openURL(WEBSITE_URL));

                purchaseBox.getChildren().addAll(purchaseTitle, whatsappBtn, websiteBtn);

                // Activation section
                VBox activationBox = new VBox(10);
                activationBox.setStyle("-fx-background-color: rgba(251, 191, 36, 0.06); -fx-padding: 16; " +
                        "-fx-background-radius: 12; -fx-border-color: rgba(251, 191, 36, 0.15); " +
                        "-fx-border-radius: 12; -fx-border-width: 1;");

                Label activationTitle = new Label("🔑 لديك مفتاح ترخيص؟");
                activationTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #fbbf24;");

                Button activateBtn = new Button("إدخال مفتاح الترخيص والتفعيل");
                activateBtn.setMaxWidth(Double.MAX_VALUE);
                activateBtn.setStyle(
                        "-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #1e293b; " +
                        "-fx-background-color: linear-gradient(to left, #fbbf24, #f59e0b); " +
                        "-fx-padding: 12 24; -fx-background-radius: 10; -fx-cursor: hand;"
                );
                // Closing first lets showAndWait return and the finally release the latch;
                // showActivationDialog posts its work with runLater, so the license window opens
                // after that.
                activateBtn.setOnAction(e -> {
                    purchaseStage.close();
                    showActivationDialog();
                });

                activationBox.getChildren().addAll(activationTitle, activateBtn);

                body.getChildren().addAll(thankLabel, featuresBox, purchaseBox, activationBox);

                // Scroll pane for body
                ScrollPane scrollPane = new ScrollPane(body);
                // Fit to width with no horizontal bar, so long text wraps and only the body
                // scrolls, while header and footer stay fixed; the Vgrow setting gives the scroll
                // pane the spare height.
                scrollPane.setFitToWidth(true);
                scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
                VBox.setVgrow(scrollPane, Priority.ALWAYS);

                // ── Footer ──
                HBox footer = new HBox(12);
                footer.setAlignment(Pos.CENTER);
                footer.setStyle("-fx-padding: 16 40; -fx-background-color: rgba(0,0,0,0.2); " +
                        "-fx-border-color: rgba(255,255,255,0.05) transparent transparent transparent; " +
                        "-fx-border-width: 1;");

                Button closeBtn = new Button("إغلاق التطبيق");
                closeBtn.setStyle(
                        "-fx-font-size: 13px; -fx-text-fill: #94a3b8; " +
                        "-fx-background-color: transparent; -fx-padding: 10 24; " +
                        "-fx-border-color: #475569; -fx-border-radius: 8; " +
                        "-fx-background-radius: 8; -fx-border-width: 1; -fx-cursor: hand;"
                );
                // Runs the full exit path, which stops the services and ends the JVM with status
                // 0.
                closeBtn.setOnAction(e -> {
                    purchaseStage.close();
                    performApplicationExit();
                });

                footer.getChildren().add(closeBtn);

                root.getChildren().addAll(header, scrollPane, footer);

                // ── Scene ──
                Scene scene = new Scene(root, 480, 640);
                // The scene starts at 480 by 640 and the stage can shrink to the 380 by 500
                // minimum set below.
                scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                purchaseStage.setScene(scene);
                purchaseStage.setMinWidth(380);
                purchaseStage.setMinHeight(500);
                purchaseStage.setResizable(true);
                purchaseStage.centerOnScreen();
                purchaseStage.toFront();
                // Nests an event loop on the FX thread; finally counts the latch down whether the
                // window closed normally or building it threw.
                purchaseStage.showAndWait();

            } catch (Exception e) {
                logger.error("[PURCHASE-DIALOG] Error: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);
            } finally {
                dialogLatch.countDown();
            }
        });

        try {
            // An interrupt ends the wait early and restores the flag; the caller then returns its
            // invalid result as on the normal path.
            dialogLatch.await(); // Wait for dialog to close
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    /**
     * ✅ Shows remaining trial time dialog - days, hours and minutes (seconds in test mode)
     */
    private void showTrialRemainingDialog(long daysRemaining) {
        // All work is posted, so any thread may call this; the time shown is read from a new
        // TrialManager when the runnable runs.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (TrialManager.isTestMode()) {
                alert.setTitle("⚠️ وضع الاختبار - النسخة التجريبية");
                alert.setHeaderText("⚠️ وضع الاختبار مفعّل");
            } else {
                alert.setTitle("النسخة التجريبية - AlMohamy");
                alert.setHeaderText("مرحباً بك في النسخة التجريبية");
            }

            VBox content = new VBox(10);
            content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            // Get detailed time remaining
            TrialManager trialManager = new TrialManager();
            long[] timeDetails = trialManager.getDetailedTimeRemaining();
            long totalMinutes = trialManager.getMinutesRemaining();

            // Show appropriate time format based on remaining time
            Label timeLabel = new Label();

            // In normal mode -1 in the days slot marks a failed calculation and is checked before
            // the minutes; zero or fewer minutes reads as expired. Example: {6, 23, 59} with
            // minutes above zero shows six days, twenty-three hours and fifty-nine minutes, each
            // with the plural word.
            if (TrialManager.isTestMode()) {
                // Test mode: show in seconds
                long secondsLeft = trialManager.getSecondsRemaining();
                if (secondsLeft <= 0) {
                    timeLabel.setText("انتهت النسخة التجريبية");
                } else {
                    timeLabel.setText("المدة المتبقية: " + secondsLeft + " ثانية\n(وضع الاختبار - دقيقتين بدلاً من 7 أيام)");
                }
                timeLabel.setStyle("-fx-text-fill: #ff6600;");
            } else {
                // Normal mode
                if (timeDetails[0] == -1) {
                    timeLabel.setText("خطأ في حساب الوقت المتبقي");
                } else if (totalMinutes <= 0) {
                    timeLabel.setText("انتهت النسخة التجريبية");
                } else {
                    StringBuilder timeText = new StringBuilder("المدة المتبقية للنسخة التجريبية:\n");
                    timeText.append(timeDetails[0]).append(timeDetails[0] == 1 ? " يوم" : " أيام");
                    timeText.append(" و ");
                    timeText.append(timeDetails[1]).append(timeDetails[1] == 1 ? " ساعة" : " ساعات");
                    timeText.append(" و ");
                    timeText.append(timeDetails[2]).append(timeDetails[2] == 1 ? " دقيقة" : " دقائق");
                    timeLabel.setText(timeText.toString());
                }
            }

            timeLabel.setFont(Font.font("System", FontWeight.BOLD, 14));

            // Add reset button for test mode
            Button resetButton = null;
            if (TrialManager.isTestMode()) {
                resetButton = new Button("🔄 إعادة تعيين التجربة (للاختبار)");
                resetButton.setFont(Font.font("System", 11));
                resetButton.setStyle("-fx-background-color: #ff9800; -fx-text-fill: white; -fx-padding: 5px 10px;");
                // Test mode only: resets the trial, closes this alert and then blocks on an alert
                // asking for a restart.
                resetButton.setOnAction(e -> {
                    trialManager.resetTrial();
                    alert.close();
                    Alert restartAlert = new Alert(Alert.AlertType.INFORMATION);
                    restartAlert.setTitle("إعادة التعيين");
                    restartAlert.setHeaderText("تم إعادة تعيين النسخة التجريبية");
                    restartAlert.setContentText("يرجى إعادة تشغيل التطبيق لبدء تجربة جديدة.");
                    restartAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    restartAlert.showAndWait();
                });
            }

            Label purchaseLabel = new Label("للحصول على النسخة الكاملة، يمكنك الشراء من خلال:");
            purchaseLabel.setFont(Font.font("System", 12));

            Hyperlink whatsappLink = new Hyperlink("التواصل via الواتساب");
            whatsappLink.setFont(Font.font("System", 12));
            whatsappLink.setOnAction(e -> openURL(WHATSAPP_URL));

            Hyperlink websiteLink = new Hyperlink("الموقع الإلكتروني: vendor-site.example");
            websiteLink.setFont(Font.font("System", 12));
            websiteLink.setOnAction(e -> openURL(WEBSITE_URL));

            Label featuresLabel = new Label("النسخة الكاملة تتضمن جميع الميزات بدون قيود زمنية");
            featuresLabel.setFont(Font.font("System", 11));
            featuresLabel.setStyle("-fx-text-fill: #666666;");

            Button activationButton = new Button("لديك مفتاح ترخيص؟ اضغط هنا للتفعيل");
            activationButton.setFont(Font.font("System", FontWeight.BOLD, 12));
            activationButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-padding: 10px 20px; -fx-background-radius: 5px;");
            // Closes the alert first, then posts the activation flow, which reports success only
            // if a license appears during that window.
            activationButton.setOnAction(e -> {
                alert.close();
                // Show activation dialog here
                showActivationDialog();
            });

            content.getChildren().add(timeLabel);

            if (resetButton != null) {
                content.getChildren().add(resetButton);
            }

            content.getChildren().addAll(purchaseLabel, whatsappLink, websiteLink, featuresLabel, activationButton);

            alert.getDialogPane().setContent(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            alert.setResizable(true);
            // Non-modal and shown with show, so the rest of the program stays usable while it is
            // open.
            alert.initModality(Modality.NONE);

            if (primaryStage != null && primaryStage.isShowing()) {
                alert.initOwner(primaryStage);
            }

            // Show the alert
            alert.show();
        });
    }

    /**
     * ✅ Periodic check for trial status; exits the application shortly after the trial expires
     */
    private void scheduleTrialStatusCheck() {
        // A daemon thread named TrialCheckThread checks once an hour, the first time after a full
        // hour's sleep; on the first TRIAL_EXPIRED it posts an alert, starts a thread that runs
        // performApplicationExit five seconds later, and leaves the loop. Other states keep it
        // looping, and an interrupt ends it.
        Thread trialCheckThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Check every hour
                    Thread.sleep(3600000); // 1 hour

                    TrialManager trialManager = new TrialManager();
                    TrialManager.TrialState trialState = trialManager.checkTrial();

                    if (trialState == TrialManager.TrialState.TRIAL_EXPIRED) {
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("انتهت النسخة التجريبية");
                            alert.setHeaderText("انتهت صلاحية النسخة التجريبية");
                            alert.setContentText("لقد انتهت صلاحية النسخة التجريبية الخاصة بك. الرجاء تفعيل البرنامج للمتابعة.");
                            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                            if (primaryStage != null && primaryStage.isShowing()) {
                                alert.initOwner(primaryStage);
                            }

                            alert.initModality(Modality.NONE);
                            alert.show();

                            // Schedule exit after 5 seconds
                            new Thread(() -> {
                                try {
                                    Thread.sleep(5000);
                                    performApplicationExit();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            }).start();
                        });
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("[TRIAL-CHECK] Error in periodic trial check: " + e.getMessage());
            }
        }, "TrialCheckThread");

        trialCheckThread.setDaemon(true);
        trialCheckThread.start();
    }
    /**
     * ✅ Helper method to open URLs in the default browser
     */
    private void openURL(String url) {
        // Uses the desktop browser when Desktop and its BROWSE action are both supported;
        // otherwise it copies the URL to the system clipboard, which JavaFX allows only on the FX
        // thread, where the button and link handlers that call this run.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                logger.info("[URL-OPEN] Opened URL: " + url);
            } else {
                logger.error("[URL-OPEN] Desktop browsing not supported");

                // Copy the URL to the clipboard and tell the user
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(url);
                clipboard.setContent(content);

                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("تم نسخ الرابط");
                    alert.setHeaderText("تم نسخ الرابط إلى الحافظة");
                    alert.setContentText("الرابط: " + url + "\n\nيمكنك لصقه في المتصفح.");
                    alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                    if (primaryStage != null && primaryStage.isShowing()) {
                        alert.initOwner(primaryStage);
                    }

                    alert.showAndWait();
                });
            }
        } catch (Exception e) {
            logger.error("[URL-OPEN] Error opening URL: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
        }
    }
    /**
     * ✅ Shows activation dialog and handles result appropriately
     */
    private void showActivationDialog() {
        // Everything runs in one posted runnable, so the nested showAndWait calls are on the FX
        // thread; the caller gets control back at once.
        Platform.runLater(() -> {
            try {
                // Check current license status before showing dialog
                boolean wasLicensedBefore = LicenseManager.getInstance().isLicensed();

                boolean dialogResult = showLicenseManagementDialogAndWait("تفعيل البرنامج");

                // Re-check license after dialog closes
                boolean isLicensedNow = LicenseManager.getInstance().isLicensed();
                // Example: a user licensed before the window opened gives true, true, true, so
                // success is false and the third, generic reason is shown; a fresh activation
                // gives true, true, false and the success alert.
                boolean actualActivationSuccess = dialogResult && isLicensedNow && !wasLicensedBefore;

                // The dialog result only says the dialog was shown, so the actual license status is checked.
                // Only show success if:
                // 1. Dialog completed successfully
                // 2. User is now licensed (after checking license status)
                // 3. User wasn't already licensed before (means they activated during this session)

                logger.info("[ACTIVATION-DEBUG] Dialog result: " + dialogResult +
                        ", Was licensed before: " + wasLicensedBefore +
                        ", Is licensed now: " + isLicensedNow +
                        ", Actual success: " + actualActivationSuccess);

                if (actualActivationSuccess) {
                    // License was successfully activated during this session
                    Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
                    successAlert.setTitle("تم التفعيل بنجاح");
                    successAlert.setHeaderText("تم تفعيل البرنامج بنجاح!");
                    successAlert.setContentText("يمكنك الآن الاستمتاع بجميع ميزات النسخة الكاملة بدون قيود.");
                    successAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                    if (primaryStage != null && primaryStage.isShowing()) {
                        successAlert.initOwner(primaryStage);
                    }

                    successAlert.showAndWait();
                    logger.info("[ACTIVATION] License activated successfully during trial period");

                } else {
                    // User cancelled or didn't activate (even though they might have opened the dialog)
                    String failureReason;

                    if (!dialogResult) {
                        failureReason = "تم إلغاء عملية التفعيل أو إغلاق النافذة بدون إدخال مفتاح ترخيص.";
                    } else if (!isLicensedNow) {
                        failureReason = "مفتاح الترخيص المدخل غير صحيح أو منتهي الصلاحية.";
                    } else {
                        failureReason = "حدث خطأ غير متوقع أثناء التفعيل.";
                    }

                    Alert failureAlert = new Alert(Alert.AlertType.WARNING);
                    failureAlert.setTitle("لم يتم التفعيل");
                    failureAlert.setHeaderText("لم يتم تفعيل البرنامج");
                    failureAlert.setContentText(failureReason +
                            "\n\nيمكنك المحاولة مرة أخرى أو التواصل معنا للحصول على المساعدة.");
                    failureAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                    if (primaryStage != null && primaryStage.isShowing()) {
                        failureAlert.initOwner(primaryStage);
                    }

                    failureAlert.showAndWait();
                    logger.info("[ACTIVATION-FAILED] Reason: " + failureReason);
                }

            } catch (Exception e) {
                logger.error("[ACTIVATION-ERROR] Error showing activation dialog: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);

                // Show error message to user
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                errorAlert.setTitle("خطأ في التفعيل");
                errorAlert.setHeaderText("حدث خطأ أثناء محاولة التفعيل");
                errorAlert.setContentText("يرجى المحاولة مرة أخرى أو التواصل مع الدعم الفني.");
                errorAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                if (primaryStage != null && primaryStage.isShowing()) {
                    errorAlert.initOwner(primaryStage);
                }

                errorAlert.showAndWait();
            }
        });
    }
    /**
     * ✅ Helper method to display messages to the user via JavaFX dialogs.
     * Ensures execution on the JavaFX Application Thread.
     * @param title The title of the alert window.
     * @param message The content of the error message.
     */
    private void showError(String title, String message) {
        // Ensure execution on JavaFX Application Thread
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> this.showErrorDialogInternal(title, message));
        } else {
            this.showErrorDialogInternal(title, message);
        }
    }
    /**
     * Private helper method that actually creates and shows the Alert.
     * Should only be called from the JavaFX Application Thread.
     */
    private void showErrorDialogInternal(String title, String message) {
        // A read-only wrapping TextArea replaces the plain content so long messages, such as
        // exception text, can be scrolled and selected.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null); // No header

        // Use TextArea for potentially long error messages
        TextArea textArea = new TextArea(message);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);

        alert.getDialogPane().setContent(textArea);
        alert.setResizable(true);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); // Ensure RTL support

        // Set owner if stage is available and visible
        if (primaryStage != null && primaryStage.isShowing()) {
            alert.initOwner(primaryStage);
        }
        alert.showAndWait();
    }
    // Standard main method
    public static void main(String[] args) {
        // Install the global uncaught-exception handler first
        GlobalExceptionHandler.install();
        // Force English digits in number formatting done without explicit locale
        Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);
        // The handler and the format locale are set before launch, so they cover the FX thread and
        // every thread started later; only the FORMAT category changes, so other locale-dependent
        // behavior keeps the system default.
        logger.info("Launching AlMohamy...");
        launch(args);
    }

    // Helper class to hold license check results
    private static class LicenseCheckResult {
        /**
         * Immutable result passed from checkLicenseThreadSafe to the Task; valid results carry an
         * English reason, invalid ones carry the reason that showExitDialog displays.
         */
        private final boolean valid;
        private final String reason;
        /**
         * null for plain valid results, 0 for invalid ones, and a day count only through
         * validWithWarning.
         */
        private final Long daysRemaining; // Optional, in case license is valid but expiring soon

        private LicenseCheckResult(boolean valid, String reason, Long daysRemaining) {
            this.valid = valid; this.reason = reason; this.daysRemaining = daysRemaining;
        }

        public boolean isValid() { return valid; }
        public String getReason() { return reason; }
        public Long getDaysRemaining() { return daysRemaining; }

        public static LicenseCheckResult valid() {
            return new LicenseCheckResult(true, "License is valid.", null);
        }

        // Optional variant for when license is valid but expires soon
        public static LicenseCheckResult validWithWarning(long daysLeft) {
            return new LicenseCheckResult(true, "License valid but expires soon.", daysLeft);
        }

        public static LicenseCheckResult invalid(String reason) {
            // A null reason becomes a generic text, so showExitDialog never prints null.
            return new LicenseCheckResult(false, reason != null ? reason : "سبب غير محدد.", 0L);
        }
    }
}
