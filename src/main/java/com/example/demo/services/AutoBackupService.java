/*
 * Runs a daily automatic backup on a single-threaded scheduler. startAutoBackupService checks the
 * enabled setting, prepares a Google Drive client when credentials are stored and authenticated,
 * and schedules performBackup at the configured HH:mm time every 24 hours. Each run first writes a
 * local backup through BackupService into a folder under the application base directory. If the
 * Drive client is present and authenticated, the run then builds a complete backup through
 * GoogleDriveBackupService. The outcome is recorded through AppSettings.setLastAutoBackupError:
 * null on Drive success and a message otherwise. stopAutoBackupService shuts the scheduler down,
 * and both start and triggerImmediateBackup replace it with a fresh one once it has terminated.
 */
package com.example.demo.services;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.BackupService;
import com.example.demo.utilities.GoogleDriveBackupService;
import com.example.demo.utilities.GoogleDriveService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة النسخ الاحتياطي التلقائي
 */
public class AutoBackupService {

    private static final Logger logger = LoggerFactory.getLogger(AutoBackupService.class);
    private static AutoBackupService instance;
    private ScheduledExecutorService scheduler;
    /**
     * Set only after scheduling, and used to keep start and stop from acting twice in a row.
     */
    private boolean isRunning = false;
    /**
     * Stays null when Drive is not configured at start, which makes performBackup take the
     * local-only branch.
     */
    private GoogleDriveService driveService;

    private AutoBackupService() {
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public static synchronized AutoBackupService getInstance() {
        if (instance == null) {
            instance = new AutoBackupService();
        }
        return instance;
    }

    public void startAutoBackupService() {
        if (isRunning)
            return;
        if (!AppSettings.isAutoBackupEnabled()) {
            logger.info("[AutoBackup] Automatic backup is disabled in settings");
            return;
        }

        try {
            // After stopAutoBackupService the executor is terminated and cannot accept tasks, so a
            // new one is created before scheduling.
            if (scheduler.isTerminated()) {
                scheduler = Executors.newScheduledThreadPool(1);
            }

            // Initialize Google Drive service if configured
            if (GoogleDriveService.hasStoredCredentials() && AppSettings.isGoogleDriveAuthenticated()) {
                driveService = new GoogleDriveService();
                logger.info("[AutoBackup] Google Drive service initialized for automatic backups");
            } else {
                logger.info("[AutoBackup] Google Drive not configured, will perform local backups only");
            }

            // schedule next run
            scheduleNextBackup();

            isRunning = true;
            logger.info("[AutoBackup] Automatic backup service started successfully");

        } catch (Exception e) {
            logger.error("[AutoBackup] Failed to start automatic backup service", e);
        }
    }

    public void stopAutoBackupService() {
        if (!isRunning)
            return;

        logger.info("[AutoBackup] Stopping automatic backup service...");
        scheduler.shutdown();
        try {
            // Gives a running backup up to 5 seconds to finish before interrupting it with
            // shutdownNow.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        isRunning = false;
        logger.info("[AutoBackup] Automatic backup service stopped.");
    }

    private void scheduleNextBackup() {
        try {
            String backupTimeStr = AppSettings.getAutoBackupTime();
            LocalTime backupTime = LocalTime.parse(backupTimeStr, DateTimeFormatter.ofPattern("HH:mm"));
            LocalTime now = LocalTime.now();

            // Seconds until the next occurrence of the configured time. For 02:00 when it is
            // 22:00, Duration.between is about -72000 seconds, and adding 86400 gives about 14400,
            // which is four hours. A time equal to now also takes the else branch and waits a full
            // day.
            long initialDelay;
            if (backupTime.isAfter(now)) {
                initialDelay = Duration.between(now, backupTime).getSeconds();
            } else {
                initialDelay = Duration.between(now, backupTime).getSeconds() + TimeUnit.DAYS.toSeconds(1);
            }

            logger.info("[AutoBackup] Scheduling next backup in {} seconds (at {})", initialDelay, backupTimeStr);

            // Repeats every 86400 seconds after the first run; the executor has one thread, so two
            // runs never overlap.
            scheduler.scheduleAtFixedRate(
                    this::performBackup,
                    initialDelay,
                    TimeUnit.DAYS.toSeconds(1),
                    TimeUnit.SECONDS);

        } catch (DateTimeParseException e) {
            // A bad time string leaves no task scheduled, and the exception does not reach
            // startAutoBackupService.
            logger.error("[AutoBackup] Invalid backup time format: {}", AppSettings.getAutoBackupTime());
        }
    }

    private void performBackup() {
        try {
            logger.info("[AutoBackup] Starting automatic backup...");

            // Create complete backup using BackupService
            String backupPath = createCompleteBackup();

            logger.info("[AutoBackup] Complete local backup created: {}", backupPath);

            // Upload to Google Drive if configured
            if (driveService != null && driveService.isAuthenticated()) {
                try {
                    String appFolderId = driveService.findOrCreateAppFolder();
                    GoogleDriveBackupService backupService = new GoogleDriveBackupService(driveService, appFolderId);
                    GoogleDriveBackupService.BackupResult result = backupService.createCompleteBackup(
                            (message, percentage) -> logger.info("[AutoBackup] {} ({}%)", message, percentage));
                    logger.info("[AutoBackup] Complete backup uploaded to Google Drive: {} ({} bytes)",
                            result.getFileName(), result.getFileSize());
                    // Null clears any earlier error, marking this run as fully successful.
                    AppSettings.setLastAutoBackupError(null);
                } catch (Exception e) {
                    logger.error("[AutoBackup] Failed to upload complete backup to Google Drive", e);
                    AppSettings.setLastAutoBackupError("فشل الرفع إلى Google Drive: " + e.getMessage());
                }
            } else {
                logger.warn("[AutoBackup] Google Drive not configured, backup is local only.");
                AppSettings.setLastAutoBackupError("Google Drive غير مصادق عليه. النسخة محلية فقط.");
            }

            logger.info("[AutoBackup] Automatic backup completed successfully");

        } catch (Exception e) {
            logger.error("[AutoBackup] Failed to perform automatic backup", e);
            AppSettings.setLastAutoBackupError("فشل النسخ التلقائي: " + e.getMessage());
        }
    }

    private String createCompleteBackup() throws Exception {
        // Create automatic backup directory if it doesn't exist
        Path backupDir = AppPaths.APP_BASE_DIR.resolve("النسخ الأحتياطية");
        // Does nothing when the folder already exists.
        Files.createDirectories(backupDir);

        // Delegate the backup itself to BackupService
        String backupPath = BackupService.createBackupToPath(backupDir);
        logger.info("[AutoBackup] Complete backup created at: {}", backupPath);
        return backupPath;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void triggerImmediateBackup() {
        // Works whether or not the daily schedule is running; the task queues behind any backup
        // already in progress on the single thread.
        if (scheduler.isTerminated()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        scheduler.submit(this::performBackup);
    }
}
