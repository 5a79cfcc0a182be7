package com.example.demo.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * أداة لتنفيذ مهام في الخلفية وتحديث الواجهة بأمان بعدها.
 *
 * يعمل الكود الخلفي خارج خيط JavaFX وأي تحديث للواجهة يُجدوَل تلقائياً عبر
 * Platform.runLater، وتُوحَّد معالجة الخطأ عبر ErrorDialog.
 *
 * يستخدم مجموعة خيوط ثابتة مشتركة بحجم محدود لتجنّب إهدار الخيوط
 * مع الحفاظ على التوازي.
 */
public final class BackgroundTask<T> {

    private static final Logger logger = LoggerFactory.getLogger(BackgroundTask.class);

    /** خيوط daemon لا تمنع إيقاف التطبيق. */
    private static final ExecutorService SHARED_POOL;
    static {
        int cores = Runtime.getRuntime().availableProcessors();
        // Pool size is the core count clamped to 2..8, e.g. 4 cores gives 4, 1 core gives 2, 16
        // cores gives 8.
        int poolSize = Math.max(2, Math.min(cores, 8));
        SHARED_POOL = Executors.newFixedThreadPool(poolSize, r -> {
            Thread t = new Thread(r, "bg-task-pool");
            // Daemon threads let the JVM exit even if shutdown() is never called, abandoning any
            // unfinished work.
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(GlobalExceptionHandler::handleQuiet);
            return t;
        });
        logger.info("BackgroundTask pool بدأ ({} خيوط).", poolSize);
    }

    private final Supplier<T>    work;
    private Consumer<T>          onSuccess;
    private Consumer<Throwable>  onError;
    private Runnable             onFinally;
    private Node                 loadingOverlay;
    private String               taskName;

    private BackgroundTask(Supplier<T> work) {
        this.work    = work;
        this.taskName = "unnamed";
    }

    /** ينشئ مهمة ترجع نتيجة. */
    public static <T> BackgroundTask<T> of(Supplier<T> work) {
        return new BackgroundTask<>(work);
    }

    /** ينشئ مهمة بلا نتيجة (void). */
    public static BackgroundTask<Void> ofRunnable(Runnable work) {
        return new BackgroundTask<>(() -> { work.run(); return null; });
    }

    /** يُضمّن اسماً للمهمة في رسائل الـ logger. */
    public BackgroundTask<T> named(String name) {
        this.taskName = name;
        return this;
    }

    /**
     * يُنفَّذ على خيط JavaFX بعد نجاح المهمة.
     * يصل له الناتج (من نوع T أو null لـ ofRunnable).
     */
    public BackgroundTask<T> onSuccess(Consumer<T> callback) {
        this.onSuccess = callback;
        return this;
    }

    /** يُنفَّذ على خيط JavaFX عند حدوث خطأ. */
    public BackgroundTask<T> onError(Consumer<Throwable> callback) {
        this.onError = callback;
        return this;
    }

    /** يُنفَّذ دائماً (نجاح أو فشل) على خيط JavaFX، مثل finally. */
    public BackgroundTask<T> onFinally(Runnable callback) {
        this.onFinally = callback;
        return this;
    }

    /**
     * يُظهر طبقة التحميل قبل بدء المهمة ويُخفيها بعد انتهائها (نجاح أو فشل).
     * يتعامل مع setVisible/setManaged تلقائياً.
     */
    public BackgroundTask<T> showLoadingOn(Node overlay) {
        this.loadingOverlay = overlay;
        return this;
    }

    /**
     * يُشغّل المهمة في الخلفية ويُعيد التحكم فوراً (لا يحجب خيط JavaFX).
     */
    public void run() {
        // أظهر شريط التحميل قبل أي شيء
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(true);
            loadingOverlay.setManaged(true);
        }

        logger.debug("[BG-Task] بدء: {}", taskName);

        SHARED_POOL.submit(() -> {
            T result = null;
            Throwable error = null;

            try {
                result = work.get();
            } catch (Throwable t) {
                error = t;
            }

            final T          finalResult = result;
            final Throwable  finalError  = error;

            // All callbacks and overlay changes happen on the JavaFX thread; callbacks are read
            // here, so setters called after run() but before this point still take effect.
            Platform.runLater(() -> {
                try {
                    if (finalError != null) {
                        logger.error("[BG-Task] فشل: {} — {}", taskName, finalError.getMessage(), finalError);
                        if (onError != null) {
                            onError.accept(finalError);
                        } else {
                            ErrorDialog.showUnexpected(finalError);
                        }
                    } else {
                        logger.debug("[BG-Task] نجح: {}", taskName);
                        if (onSuccess != null) {
                            onSuccess.accept(finalResult);
                        }
                    }
                } finally {
                    // أخفِ شريط التحميل دائماً
                    if (loadingOverlay != null) {
                        loadingOverlay.setVisible(false);
                        loadingOverlay.setManaged(false);
                    }
                    if (onFinally != null) {
                        onFinally.run();
                    }
                }
            });
        });
    }

    /**
     * يُنفَّذ المهمة في نفس الخيط الحالي.
     * يرمي الاستثناء مباشرة عند الفشل.
     */
    public T runSync() throws Exception {
        logger.debug("[BG-Task] بدء (متزامن): {}", taskName);
        try {
            T result = work.get();
            // Callbacks are posted asynchronously, so they run after runSync has already returned
            // or thrown; the overlay and onFinally are not used in this path.
            if (onSuccess != null) Platform.runLater(() -> onSuccess.accept(result));
            return result;
        } catch (Throwable t) {
            logger.error("[BG-Task] فشل (متزامن): {} — {}", taskName, t.getMessage(), t);
            if (onError != null) Platform.runLater(() -> onError.accept(t));
            // Rethrowing a Throwable from a method declaring Exception compiles because t is
            // effectively final and work.get() throws only unchecked types.
            throw t;
        }
    }

    /** يُوقف الـ pool بأمان عند إغلاق التطبيق. */
    public static void shutdown() {
        logger.info("إيقاف BackgroundTask pool...");
        SHARED_POOL.shutdown();
        try {
            // Queued tasks get up to 5 seconds to finish; after that running tasks are interrupted
            // and queued ones dropped.
            if (!SHARED_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                SHARED_POOL.shutdownNow();
            }
        } catch (InterruptedException e) {
            SHARED_POOL.shutdownNow();
            // Restores the interrupt flag so the caller can still see that its thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
