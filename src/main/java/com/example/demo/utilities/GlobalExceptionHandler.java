/*
 * Sends uncaught exceptions from any thread to the log and then to an error dialog. install
 * registers handle as the JVM-wide default handler, and later calls are ignored through the
 * installed flag. handle logs first, then shows the dialog directly on the JavaFX thread or queues
 * it with Platform.runLater otherwise. If the toolkit has not started, it only logs.
 */
package com.example.demo.utilities;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlobalExceptionHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Volatile, so the latest write is visible to every thread.
     */
    private static volatile boolean installed = false;

    private GlobalExceptionHandler() {

    }

    public static void install() {
        if (installed) {
            logger.warn("GlobalExceptionHandler سبق تثبيته — تجاهل.");
            return;
        }
        installed = true;

        Thread.UncaughtExceptionHandler handler = GlobalExceptionHandler::handle;
        Thread.setDefaultUncaughtExceptionHandler(handler);

        logger.info("GlobalExceptionHandler مثبّت بنجاح.");
    }

    private static void handle(Thread thread, Throwable throwable) {
        logger.error(
                "استثناء غير معالج في الخيط [{}]: {}",
                thread.getName(),
                throwable.getMessage(),
                throwable
        );

        Runnable showAction = () -> {
            try {
                // Failures while showing the dialog are caught and logged, so the handler itself
                // never throws.
                ErrorDialog.showUnexpected(throwable);
            } catch (Throwable dialogError) {
                logger.error("تعذّر عرض حوار الخطأ نفسه!", dialogError);
            }
        };

        if (Platform.isFxApplicationThread()) {

            showAction.run();
        } else {

            try {
                Platform.runLater(showAction);
            } catch (IllegalStateException notStarted) {

                // Platform.runLater throws IllegalStateException when the JavaFX toolkit is not
                // initialized.
                logger.warn("JavaFX لم يبدأ بعد؛ تم تسجيل الخطأ فقط.");
            }
        }
    }

    /**
     * Logs only; install does not register this method.
     */
    public static void handleQuiet(Thread thread, Throwable throwable) {
        logger.error(
                "استثناء صامت في الخيط [{}]: {}",
                thread.getName(),
                throwable.getMessage(),
                throwable
        );
    }
}
