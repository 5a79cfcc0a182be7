/*
 * Polls the calendar database every 15 minutes for events that need a reminder and shows them as a
 * system tray message. Each check first tests the notifications setting, then confirms at file
 * level that the database and data directory exist, then queries the DAO. It drops events whose
 * ids this instance has already announced. The remaining events are marked as announced and handed
 * to the JavaFX Application Thread, where deliverGentleNotification builds one message for the
 * whole batch and passes it to the utilities NotificationService. The getters for pending,
 * overdue, today and upcoming events run the same database check and fall back to 0 or an empty
 * list on any failure.
 */
package com.example.demo.services;

import com.example.demo.dao.CalendarDAO;
import com.example.demo.dao.CalendarDAOImpl;
import com.example.demo.model.CalendarEvent;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;

import java.awt.TrayIcon;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);
    private static NotificationService instance;
    private final CalendarDAO calendarDAO;
    /**
     * Final and created once, so unlike the backup service this executor is never replaced after
     * stopNotificationService.
     */
    private final ScheduledExecutorService scheduler;
    private boolean isRunning = false;
    /**
     * Ids are only ever added, so once an event is announced it is filtered out of later checks
     * even if the DAO keeps returning it. The set is synchronized because both the scheduler
     * thread and callers of checkNotificationsNow touch it.
     */
    private final Set<Integer> notifiedEventIds = Collections.synchronizedSet(new HashSet<>());

    private NotificationService() {
        this.calendarDAO = new CalendarDAOImpl();
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    public void startNotificationService() {
        if (isRunning)
            return;

        logger.info("[NotificationService] Starting notification service...");

        // Check for notifications every 15 minutes, first check after 1 minute
        scheduler.scheduleAtFixedRate(this::checkForNotifications, 1, 15, TimeUnit.MINUTES);

        isRunning = true;
        logger.info("[NotificationService] Notification service started successfully.");
    }

    public void stopNotificationService() {
        if (!isRunning)
            return;

        logger.info("[NotificationService] Stopping notification service...");
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds for a running check before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        isRunning = false;
        logger.info("[NotificationService] Notification service stopped.");
    }

    private void checkForNotifications() {
        try {
            // Check if notifications are enabled using AppSettings
            if (!AppSettings.areNotificationsEnabled()) {
                logger.debug("[NotificationService] Notifications are disabled in settings.");
                return;
            }

            // Check if database is accessible
            if (!isDatabaseAccessible()) {
                logger.debug("[NotificationService] Database is not accessible, skipping notification check");
                return;
            }

            // Get events that need notification
            List<CalendarEvent> eventsNeedingNotification = calendarDAO.getEventsNeedingNotification();

            // A null or empty result ends the check without touching the announced set.
            if (eventsNeedingNotification == null || eventsNeedingNotification.isEmpty())
                return;

            // Filter out events already notified this session
            List<CalendarEvent> newEvents = eventsNeedingNotification.stream()
                        .filter(e -> !notifiedEventIds.contains(e.getId()))
                        .collect(Collectors.toList());

            // Nothing new since the last check, so no reminder is repeated.
            if (newEvents.isEmpty())
                return;

            // Ids are marked before delivery, so an event whose tray message fails is not retried
            // on the next check.
            for (CalendarEvent e : newEvents) {
                notifiedEventIds.add(e.getId());
            }

            // Use JavaFX Platform.runLater to ensure UI operations are on the JavaFX
            // Application Thread
            Platform.runLater(() -> deliverGentleNotification(newEvents));

        } catch (Exception e) {
            // Catching here keeps the exception from escaping the scheduled task, which would stop
            // all later runs; only the message is logged, not the stack trace.
            logger.error("[NotificationService] Error checking for notifications: " + e.getMessage());
        }
    }

    /**
     * Sends a gentle, non-intrusive system notification only.
     * No dialogs, no forced navigation.
     */
    private void deliverGentleNotification(List<CalendarEvent> events) {
        if (events.isEmpty())
            return;

        String title = "المحامي - تنبيه مواعيد";
        String message;
        // For one event the message holds its title, followed by the date in parentheses when a
        // date is set. Three events instead give a single summary with the count 3 rather than
        // listing them.
        if (events.size() == 1) {
            CalendarEvent ev = events.get(0);
            message = "موعد قادم: " + ev.getTitle();
            if (ev.getEventDate() != null) {
                message += " (بتاريخ " + ev.getEventDate() + ")";
            }
        } else {
            message = "لديك " + events.size() + " مواعيد قادمة في التقويم تحتاج لمتابعتك.";
        }

        try {
            // Fully qualified because this class shares its simple name with the utilities tray
            // helper; a failure there is logged as a warning and the events stay marked.
            com.example.demo.utilities.NotificationService.getInstance()
                    .showNotification(title, message, TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.warn("[NotificationService] Failed to send tray notification: {}", e.getMessage());
        }
    }

    /**
     * Check if database file and directory are accessible
     */
    private boolean isDatabaseAccessible() {
        // Checks run in order: file exists, file readable, data directory exists. The first
        // failure logs an error and returns false, so while the file is missing the error repeats
        // on every 15-minute check.
        try {
            // Check if database file exists and is readable
            if (!Files.exists(AppPaths.DATABASE_FILE)) {
                logger.error("[NotificationService] Database file does not exist: " + AppPaths.DATABASE_FILE);
                return false;
            }

            if (!Files.isReadable(AppPaths.DATABASE_FILE)) {
                logger.error("[NotificationService] Database file is not readable: " + AppPaths.DATABASE_FILE);
                return false;
            }

            // Check if data directory exists
            if (!Files.exists(AppPaths.DATA_DIR)) {
                logger.error("[NotificationService] Data directory does not exist: " + AppPaths.DATA_DIR);
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("[NotificationService] Error checking database accessibility: " + e.getMessage());
            return false;
        }
    }

    private void openCalendarView() {
        try {
            logger.info("[NotificationService] Opening calendar view...");
        } catch (Exception e) {
            logger.error("[NotificationService] Error opening calendar view: " + e.getMessage());
        }
    }

    private void snoozeNotifications(List<CalendarEvent> events, int minutes) {
        logger.info("[NotificationService] Snoozing " + events.size() + " notifications for " + minutes
                + " minutes");
    }

    /**
     * Runs the check on the caller's thread; the tray message still goes through
     * Platform.runLater.
     */
    public void checkNotificationsNow() {
        checkForNotifications();
    }

    public int getPendingNotificationsCount() {
        try {
            if (!isDatabaseAccessible()) {
                return 0;
            }
            // Counts every event the DAO returns, including ones already announced; a null list
            // throws, is caught, and gives 0.
            List<CalendarEvent> eventsNeedingNotification = calendarDAO.getEventsNeedingNotification();
            return eventsNeedingNotification.size();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting pending notifications count: " + e.getMessage());
            return 0;
        }
    }

    public List<CalendarEvent> getOverdueEvents() {
        try {
            if (!isDatabaseAccessible()) {
                // List.of() is immutable, so callers cannot add to the fallback result.
                return List.of();
            }
            return calendarDAO.getOverdueEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting overdue events: " + e.getMessage());
            return List.of();
        }
    }

    public List<CalendarEvent> getTodayEvents() {
        try {
            if (!isDatabaseAccessible()) {
                return List.of();
            }
            return calendarDAO.getTodayEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting today events: " + e.getMessage());
            return List.of();
        }
    }

    public List<CalendarEvent> getUpcomingEvents() {
        try {
            if (!isDatabaseAccessible()) {
                return List.of();
            }
            return calendarDAO.getUpcomingEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting upcoming events: " + e.getMessage());
            return List.of();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
