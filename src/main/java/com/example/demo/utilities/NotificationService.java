/*
 * Keeps a JavaFX main window reachable through a system-tray icon: it hides the stage into the
 * tray, brings it back, and shows balloon messages through that icon. One shared instance is
 * created lazily by getInstance, and initialize must run first with the stage, because every tray
 * method checks that tray and trayIcon were built. Restore requests from a double-click or the
 * menu go through restoreApplicationAsync, which runs the restore on the FX thread under time
 * limits and falls back to forceRestoreApplication when that fails. Each message path and the
 * icon's presence depend on AppSettings.areNotificationsEnabled, while isMinimizedToTray records
 * whether the icon is currently added.
 */
package com.example.demo.utilities;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

    /**
     * Created on first use by getInstance; the synchronized method keeps two first-time callers
     * from building two instances.
     */
    private static NotificationService instance;
    private SystemTray tray;
    private TrayIcon trayIcon;
    private Stage primaryStage;
    /**
     * True only between a successful tray.add and the matching removal; it stops a second add in
     * minimizeToTray and a removal of an icon that was never added.
     */
    private boolean isMinimizedToTray = false;
    /**
     * Lets only one restore run at a time: restoreApplicationAsync sets it with compareAndSet and
     * clears it in a finally block.
     */
    private final AtomicBoolean isRestoring = new AtomicBoolean(false);

    private NotificationService() {}

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * The stage is stored even when the tray is unsupported; tray and trayIcon then stay null, so
     * minimizing, notifications and visibility updates only log and return.
     */
    public void initialize(Stage stage) {
        this.primaryStage = stage;

        if (!SystemTray.isSupported()) {
            logger.warn("System Tray غير مدعوم في هذا النظام، سيتم تعطيل الميزة.");
            return;
        }

        try {
            tray = SystemTray.getSystemTray();
            Image image = loadTrayIcon();
            PopupMenu popup = createTrayMenu();

            // The icon is built here but not put into the tray; only minimizeToTray or
            // updateTrayIconVisibility adds it.
            trayIcon = new TrayIcon(image, "المحامي - نظام إدارة القضايا القانونية", popup);
            trayIcon.setImageAutoSize(true);

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double-click restores; a single click is ignored here.
                    if (e.getClickCount() == 2) {
                        logger.debug("تم النقر المزدوج على أيقونة Tray، بدء عملية الاستعادة.");
                        restoreApplicationAsync();
                    }
                }
            });
            logger.info("تم تهيئة System Tray بنجاح.");
            // Right after construction isMinimizedToTray is false, so this call adds or removes
            // nothing under either setting.
            updateTrayIconVisibility();

        } catch (Exception e) {
            logger.error("خطأ فادح في تهيئة System Tray.", e);
        }
    }

    /**
     * Reads the bundled PNG into bytes and lets the AWT toolkit decode it. A missing resource or a
     * read error falls through to an image made from an empty byte array, so the TrayIcon
     * constructor still gets a non-null Image.
     */
    private Image loadTrayIcon() {
        try (InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/logo1.png")) {
            if (iconStream != null) {
                logger.debug("تم العثور على أيقونة التطبيق في الموارد.");
                return Toolkit.getDefaultToolkit().createImage(iconStream.readAllBytes());
            } else {
                logger.warn("لم يتم العثور على أيقونة التطبيق في المسار المحدد.");
            }
        } catch (Exception e) {
            logger.error("فشل تحميل أيقونة التطبيق من الموارد.", e);
        }
        return Toolkit.getDefaultToolkit().createImage(new byte[0]);
    }

    private PopupMenu createTrayMenu() {
        PopupMenu popup = new PopupMenu();

        MenuItem openItem = new MenuItem("فتح التطبيق");
        openItem.addActionListener(e -> {
            logger.info("تم اختيار 'فتح التطبيق' من قائمة Tray.");
            restoreApplicationAsync();
        });
        popup.add(openItem);

        popup.addSeparator();

        MenuItem sessionsItem = new MenuItem("التحقق من الجلسات القادمة");
        sessionsItem.addActionListener(e -> checkUpcomingSessions());
        popup.add(sessionsItem);

        MenuItem testNotificationItem = new MenuItem("إشعار تجريبي");
        testNotificationItem.addActionListener(e -> showTestNotification());
        popup.add(testNotificationItem);

        popup.addSeparator();

        MenuItem exitItem = new MenuItem("الخروج من التطبيق");
        exitItem.addActionListener(e -> exitApplication());
        popup.add(exitItem);

        logger.debug("تم إنشاء قائمة السياق لـ Tray بنجاح.");
        return popup;
    }

    public void minimizeToTray() {
        if (tray == null || trayIcon == null) {
            logger.warn("لا يمكن التصغير إلى System Tray - النظام غير مهيأ.");
            return;
        }

        // With notifications disabled there is no tray entry to restore the window from, so the
        // application exits instead of staying hidden.
        if (!AppSettings.areNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة - سيتم إغلاق التطبيق بدلاً من التصغير إلى System Tray.");
            if (primaryStage != null && primaryStage.isShowing()) {
                primaryStage.hide();
                logger.debug("تم إخفاء النافذة الرئيسية (الإشعارات معطلة).");
            }
            exitApplication();
            return;
        }

        try {
            // Adding only when the flag is false keeps a second minimize from re-adding an icon
            // already in the tray, which SystemTray.add rejects with IllegalArgumentException.
            if (!isMinimizedToTray) {
                tray.add(trayIcon);
                isMinimizedToTray = true;
                logger.info("تم تصغير التطبيق إلى System Tray.");
            }

            if (primaryStage != null && primaryStage.isShowing()) {
                primaryStage.hide();
                logger.debug("تم إخفاء النافذة الرئيسية.");
            }

            // Posted after the hide, so the balloon appears once the icon is in the tray and the
            // window is gone.
            Platform.runLater(() -> {
                if (trayIcon != null) {
                    trayIcon.displayMessage("المحامي",
                            "تم تصغير التطبيق إلى شريط النظام.\nانقر مرتين لاستعادة التطبيق.",
                            TrayIcon.MessageType.INFO);
                }
            });

        } catch (AWTException e) {
            logger.error("فشل في إضافة الأيقونة إلى System Tray.", e);
        }
    }

    /**
     * Returns at once while the restore runs on a common-pool thread. A request that arrives
     * during a running restore is dropped, not queued, and the flag is cleared even if
     * restoreApplication throws.
     */
    public void restoreApplicationAsync() {
        if (!isRestoring.compareAndSet(false, true)) {
            logger.warn("عملية استعادة أخرى قيد التنفيذ، تم تجاهل الطلب الحالي.");
            return;
        }

        logger.info("بدء عملية استعادة التطبيق غير المتزامنة...");
        CompletableFuture.runAsync(() -> {
            try {
                restoreApplication();
            } finally {
                isRestoring.set(false);
                logger.debug("تم الانتهاء من محاولة الاستعادة، وتحرير القفل.");
            }
        });
    }

    private void restoreApplication() {
        logger.debug("محاولة إعادة فتح التطبيق من System Tray.");

        try {
            // With implicit exit on, hiding the last window would shut the FX runtime down;
            // switching it off keeps the runtime alive so there is something to restore.
            if (Platform.isImplicitExit()) {
                logger.debug("تعطيل الخروج التلقائي من JavaFX للحفاظ على التطبيق.");
                Platform.setImplicitExit(false);
            }

            // Run the restore on the FX thread and wait up to 3 seconds for it to signal completion
            CompletableFuture<Boolean> restoreTask = CompletableFuture.supplyAsync(() -> {
                AtomicBoolean success = new AtomicBoolean(false);
                final Object lock = new Object();

                // performRestore changes the Stage, which must happen on the FX application
                // thread.
                Platform.runLater(() -> {
                    synchronized (lock) {
                        try {
                            logger.debug("تنفيذ Platform.runLater للاستعادة.");
                            success.set(performRestore());
                        } catch (Exception ex) {
                            logger.error("خطأ غير متوقع داخل Platform.runLater.", ex);
                        } finally {
                            // Notifying in finally wakes the waiting thread even when
                            // performRestore throws; success then stays false.
                            lock.notify();
                        }
                    }
                });

                synchronized (lock) {
                    try {
                        // If the FX thread has not signalled within 3000 ms the wait ends and
                        // success is read as false, which sends the caller to the fallback.
                        lock.wait(3000);
                    } catch (InterruptedException e) {
                        logger.warn("تمت مقاطعة انتظار Platform.runLater.");
                        Thread.currentThread().interrupt();
                    }
                }
                return success.get();
            });

            // The 5-second limit covers the inner 3-second wait plus scheduling; a timeout throws
            // TimeoutException, which the catch below also turns into forceRestoreApplication.
            Boolean success = restoreTask.get(5, TimeUnit.SECONDS);
            if (success) {
                logger.info("✅ تم استعادة التطبيق بنجاح!");
            } else {
                logger.warn("الطريقة العادية للاستعادة فشلت أو انتهى وقتها، سيتم تجربة الطريقة البديلة.");
                forceRestoreApplication();
            }

        } catch (Exception e) {
            logger.error("خطأ فادح في عملية الاستعادة الرئيسية، سيتم تجربة الطريقة البديلة.", e);
            forceRestoreApplication();
        }
    }

    /**
     * Success means the stage ends up showing and not iconified. Only then is the tray icon
     * removed, so a failed attempt leaves the icon as a way back.
     */
    private boolean performRestore() {
        logger.debug("بدء performRestore().");
        if (primaryStage == null) {
            logger.error("لا يمكن الاستعادة، النافذة الرئيسية (primaryStage) هي null.");
            return false;
        }

        logger.debug("حالة النافذة قبل الاستعادة - isShowing: {}, isIconified: {}", primaryStage.isShowing(), primaryStage.isIconified());

        if (primaryStage.isIconified()) {
            primaryStage.setIconified(false);
            logger.debug("تم إلغاء تصغير النافذة (de-iconified).");
        }
        primaryStage.show();
        primaryStage.toFront();
        primaryStage.requestFocus();

        boolean success = primaryStage.isShowing() && !primaryStage.isIconified();
        logger.debug("حالة النافذة بعد الاستعادة - isShowing: {}, isIconified: {}", primaryStage.isShowing(), primaryStage.isIconified());

        if (success) {
            removeTrayIcon();
        }
        return success;
    }

    /**
     * On the FX thread, walks every open JavaFX window and, for each Stage, un-iconifies it, shows
     * it and brings it to the front. The tray icon is removed only when at least one Stage was
     * found.
     */
    public void forceRestoreApplication() {
        logger.info("استخدام الطريقة البديلة (force) لاستعادة التطبيق.");
        CompletableFuture.runAsync(() -> {
            Platform.runLater(() -> {
                try {
                    boolean foundWindow = false;
                    for (Window window : Window.getWindows()) {
                        if (window instanceof Stage stage) {
                            logger.debug("فحص نافذة: '{}'", stage.getTitle() != null ? stage.getTitle() : "بدون عنوان");
                            if (!stage.isShowing() || stage.isIconified()) {
                                if (stage.isIconified()) stage.setIconified(false);
                                stage.show();
                            }
                            stage.toFront();
                            stage.requestFocus();
                            // The first stage visited while primaryStage is null or hidden becomes
                            // the new primaryStage; it has just been shown, so later stages in the
                            // loop do not replace it.
                            if (primaryStage == null || !primaryStage.isShowing()) {
                                primaryStage = stage;
                                logger.debug("تم تحديث مرجع النافذة الرئيسية إلى النافذة المستعادة.");
                            }
                            foundWindow = true;
                        }
                    }

                    if (foundWindow) {
                        removeTrayIcon();
                        logger.info("✅ تم استعادة التطبيق بنجاح باستخدام الطريقة البديلة!");
                    } else {
                        logger.error("⚠️ لم يتم العثور على أي نوافذ قابلة للاستعادة.");
                    }
                } catch (Exception e) {
                    logger.error("خطأ في الطريقة البديلة لاستعادة التطبيق.", e);
                }
            });
        });
    }

    /**
     * All three checks must hold, so calling this again after a removal, or before initialize,
     * changes nothing.
     */
    public void removeTrayIcon() {
        if (tray != null && trayIcon != null && isMinimizedToTray) {
            tray.remove(trayIcon);
            isMinimizedToTray = false;
            logger.info("تم إزالة أيقونة التطبيق من System Tray.");
        }
    }

    /**
     * The setting is checked before the icon; the balloon is posted through Platform.runLater, so
     * the info log records the message before it is actually displayed.
     */
    public void showNotification(String title, String message, TrayIcon.MessageType messageType) {
        if (!AppSettings.areNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل الإشعار: '{}'", title);
            return;
        }

        if (trayIcon != null) {
            Platform.runLater(() -> {
                trayIcon.displayMessage(title, message, messageType);
            });
            logger.info("تم إرسال إشعار: '{}' - '{}'", title, message);
        } else {
            logger.warn("لا يمكن إرسال الإشعار - TrayIcon غير مهيأ.");
        }
    }

    /**
     * The date pattern gives year-month-day with 24-hour time, so five past two in the afternoon
     * prints as 14:05. A null courtName is replaced with fallback text, but a null sessionDate
     * would throw NullPointerException in format before anything is sent.
     */
    public void showSessionNotification(String sessionTitle, LocalDateTime sessionDate, String courtName) {
        if (!AppSettings.areNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل إشعار الجلسة: '{}'", sessionTitle);
            return;
        }
        String title = "جلسة قادمة";
        String message = String.format("لديك جلسة: %s\nالتاريخ: %s\nالمحكمة: %s",
                sessionTitle,
                sessionDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                courtName != null ? courtName : "غير محدد");

        showNotification(title, message, TrayIcon.MessageType.WARNING);
    }

    private void showTestNotification() {
        logger.debug("إظهار إشعار تجريبي.");
        // One hour ahead, so the sample reads like an upcoming session.
        LocalDateTime testDate = LocalDateTime.now().plusHours(1);
        showSessionNotification("قضية تجريبية - جلسة استئناف", testDate,
                "محكمة القاهرة الابتدائية");
    }


    private void checkUpcomingSessions() {
        logger.info("التحقق من الجلسات القادمة (وظيفة تجريبية).");

        if (!AppSettings.areNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل فحص الجلسات القادمة.");
            return;
        }

        // The count in this message is fixed text; no session data is read here.
        showNotification("الجلسات القادمة",
                "لديك 2 جلسة قادمة خلال الأسبوع القادم.\nانقر مرتين لفتح التطبيق ومراجعة التفاصيل.",
                TrayIcon.MessageType.INFO);
    }

    /**
     * The icon leaves the tray first, so no stale entry remains. System.exit in finally ends the
     * JVM even if Platform.exit throws and whatever other threads are still running.
     */
    private void exitApplication() {
        logger.info("بدء عملية الخروج الكامل من التطبيق.");
        removeTrayIcon();
        Platform.runLater(() -> {
            try {
                Platform.exit();
            } finally {
                System.exit(0);
            }
        });
    }

    public boolean isTraySupported() {
        return SystemTray.isSupported();
    }

    public boolean isMinimizedToTray() {
        return isMinimizedToTray;
    }

    public void setPrimaryStage(Stage stage) {
        this.primaryStage = stage;
        logger.debug("تم تحديث مرجع النافذة الرئيسية: {}", stage != null ? stage.getTitle() : "null");
    }

    public boolean isRestoring() {
        return isRestoring.get();
    }

    /**
     * Brings the icon in line with the current setting. When notifications are on and the window
     * is flagged as minimized, the icon is re-added if the tray no longer lists it. When they are
     * off, the icon is removed and a hidden stage is shown again, because without the icon it
     * could not be restored. When not minimized, neither branch does anything.
     */
    public void updateTrayIconVisibility() {
        if (tray == null || trayIcon == null) {
            logger.debug("System Tray غير مهيأ - تم تجاهل تحديث رؤية الأيقونة.");
            return;
        }

        boolean notificationsEnabled = AppSettings.areNotificationsEnabled();

        if (notificationsEnabled) {
            if (isMinimizedToTray) {
                try {
                    boolean iconExists = false;
                    // Searches by identity in getTrayIcons, so an icon still present is not added
                    // again, which would raise IllegalArgumentException.
                    for (TrayIcon icon : tray.getTrayIcons()) {
                        if (icon == trayIcon) {
                            iconExists = true;
                            break;
                        }
                    }
                    if (!iconExists) {
                        tray.add(trayIcon);
                        logger.info("تم إظهار أيقونة System Tray (الإشعارات مفعلة).");
                    }
                } catch (AWTException e) {
                    logger.error("فشل في إضافة أيقونة System Tray.", e);
                }
            }
        } else {
            if (isMinimizedToTray) {
                tray.remove(trayIcon);
                isMinimizedToTray = false;
                logger.info("تم إخفاء أيقونة System Tray (الإشعارات معطلة).");
                if (primaryStage != null && !primaryStage.isShowing()) {
                    Platform.runLater(() -> {
                        primaryStage.show();
                        primaryStage.toFront();
                        logger.info("تم إظهار النافذة الرئيسية (تم إزالة أيقونة System Tray).");
                    });
                }
            }
        }
    }
}
