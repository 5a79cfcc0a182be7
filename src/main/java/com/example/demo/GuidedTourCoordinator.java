package com.example.demo;

import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chains the interactive guided tour across the real screens, in the order given by
 * {@link OnboardingTourContent#guidedScreenVisits()}.
 *
 * <p>Each visit is one standalone {@link OnboardingManager} segment that runs only on that
 * screen. When a segment finishes completely, the coordinator moves on to the next screen;
 * otherwise the tour ends and the main screen is shown again.
 */
public final class GuidedTourCoordinator {

    /**
     * Log messages in this class are in Arabic, matching the user-facing text; the bracketed
     * [GUIDED_NAV_ERROR] tag marks failures that ended the tour.
     */
    private static final Logger logger = LoggerFactory.getLogger(GuidedTourCoordinator.class);

    /** Guards against overlapping runs; a new tour is ignored while one is active. */
    private static GuidedTourCoordinator activeCoordinator;

    private final Stage stage;
    private final List<OnboardingTourContent.ScreenTourSpec> visits;
    /**
     * Stays -1 until begin() runs; advanceOrGoHome() adds one to reach the next visit, e.g. index
     * 2 of 3 visits leads home.
     */
    private int visitIndex = -1;
    private ExecutorService loaderExecutor;
    private OnboardingManager segmentManager;
    private boolean returningHome;

    private GuidedTourCoordinator(Stage stage) {
        this.stage = stage;
        this.visits = OnboardingTourContent.guidedScreenVisits();
    }

    /** Whether a guided tour is currently running. */
    public static boolean isActive() {
        return activeCoordinator != null;
    }

    /** Starts the guided tour from the current (main) screen. No-op if one is already running. */
    public static void start(Stage ownerStage) {
        // A second start while a tour runs is dropped rather than queued, so two tours never swap
        // scenes on the same stage.
        if (activeCoordinator != null) {
            logger.info("الزيارات الموجهة تعمل بالفعل — تجاهل الطلب");
            return;
        }
        // The coordinator swaps scenes on this stage, so a stage without a scene cannot host the
        // tour.
        if (ownerStage == null || ownerStage.getScene() == null) {
            logger.warn("لا يمكن بدء الزيارات الموجهة: النافذة/المشهد غير جاهز");
            return;
        }
        activeCoordinator = new GuidedTourCoordinator(ownerStage);
        activeCoordinator.begin();
    }

    private void begin() {
        // A single daemon thread loads the FXML files off the JavaFX thread.
        loaderExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "guided-tour-loader");
            thread.setDaemon(true);
            return thread;
        });
        logger.info("بدء الزيارات الموجهة عبر {} شاشات", visits.size());
        navigateToVisit(0);
    }

    private void navigateToVisit(int index) {
        visitIndex = index;
        // Throws if guidedScreenVisits() returned no visits, because index 0 does not exist then.
        OnboardingTourContent.ScreenTourSpec visit = visits.get(index);
        submitLoad(visit.fxmlFile(), root ->
                Platform.runLater(() -> swapSceneAndRunSegment(root, visit)));
    }

    /** Loads an FXML off the JavaFX thread, then delivers the root for scene use on the FX thread. */
    private void submitLoad(String fxmlFileName, SceneConsumer onLoadedFx) {
        try {
            // Every load, including the final return home, goes through this executor; once
            // shutdownLoader() nulls it, a late call fails here and the catch below absorbs it.
            loaderExecutor.submit(() -> {
                try {
                    String fullPath = "/com/example/demo/" + fxmlFileName;
                    URL resourceUrl = getClass().getResource(fullPath);
                    if (resourceUrl == null) {
                        logger.error("[GUIDED_NAV_ERROR] ملف الشاشة غير موجود: {}", fullPath);
                        Platform.runLater(() -> abort("ملف الشاشة غير موجود: " + fxmlFileName));
                        return;
                    }
                    Parent root = new FXMLLoader(resourceUrl).load();
                    // Runs on the loader thread; each consumer here wraps its scene work in
                    // Platform.runLater so the scene graph is only touched on the JavaFX thread.
                    onLoadedFx.accept(root);
                } catch (IOException e) {
                    logger.error("[GUIDED_NAV_ERROR] فشل تحميل: {}", fxmlFileName, e);
                    Platform.runLater(() -> abort("فشل تحميل الشاشة: " + fxmlFileName));
                }
            });
        } catch (Exception e) {
            // Executor already shut down or unavailable — drop the late request.
            logger.debug("تم تجاهل طلب تحميل متأخر: {}", fxmlFileName);
        }
    }

    /**
     * Rebuilds the scene the same way goHome() does (stylesheet, theme, window setup) so tour
     * screens look like normal navigation.
     */
    private void swapSceneAndRunSegment(Parent root, OnboardingTourContent.ScreenTourSpec visit) {
        try {
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            WindowManager.setupWindow(stage);
            stage.show();

            // Run the segment on a fresh pulse so the new scene is laid out before anchoring.
            Platform.runLater(() -> runSegmentOnScene(scene, visit));
        } catch (Exception e) {
            logger.error("[GUIDED_NAV_ERROR] فشل عرض الشاشة: {}", visit.fxmlFile(), e);
            abort("فشل عرض الشاشة: " + visit.fxmlFile());
        }
    }

    private void runSegmentOnScene(Scene scene, OnboardingTourContent.ScreenTourSpec visit) {
        // A new manager per visit; the previous one was cleared in its own onFinished callback.
        segmentManager = new OnboardingManager(stage);
        // Segments never mark the onboarding as completed on their own.
        segmentManager.setMarkCompletionOnEnd(false);
        // A fully completed segment advances the tour; anything else ends it.
        segmentManager.setOnFinished(completedAll -> {
            // Cleared before advancing so the next visit's manager never sees a stale reference to
            // the finished one.
            segmentManager = null;
            if (completedAll) {
                advanceOrGoHome();
            } else {
                abort("تخطٍ من المستخدم");
            }
        });

        boolean anyTargetResolved = false;
        for (OnboardingTourContent.StepSpec spec : visit.steps()) {
            List<Node> targets = resolveTargets(scene, spec.targetKeys());
            if (targets.isEmpty()) {
                // Skip an unresolvable step rather than crash; the rest of the screen still runs.
                logger.warn("خطوة بلا أهداف قابلة للحل في {}: '{}'", visit.fxmlFile(), spec.title());
                continue;
            }
            // A step whose keys resolve only partly is kept with the nodes that were found.
            segmentManager.addStep(targets, spec.title(), spec.description(),
                    spec.buttonText(), spec.important(), spec.icon());
            anyTargetResolved = true;
        }

        // Reaching abort here also returns to the main screen, so a screen without any resolvable
        // target ends the tour instead of stalling it.
        if (!anyTargetResolved) {
            // Empty segment: nothing would start and onFinished would never fire, so end the tour here.
            abort("لا أهداف صالحة في " + visit.fxmlFile());
            return;
        }
        segmentManager.startInScene(scene);
    }

    /** Resolves an "a+b" key expression to live UI nodes by id, skipping any that are missing. */
    private List<Node> resolveTargets(Scene scene, String keysExpression) {
        List<Node> resolved = new ArrayList<>();
        // Splits on a literal plus sign; "a + b" works because each key is trimmed, while an empty
        // key yields "#" and finds nothing.
        for (String key : keysExpression.split("\\+")) {
            // lookup searches the whole scene graph from the root and returns the first match for
            // that id.
            Node node = scene.getRoot().lookup("#" + key.trim());
            if (node != null) {
                resolved.add(node);
            }
        }
        return resolved;
    }

    private void advanceOrGoHome() {
        int next = visitIndex + 1;
        if (next < visits.size()) {
            navigateToVisit(next);
        } else {
            // Only a run through every visit shows the completion alert; abort() goes home without
            // it.
            goHome(this::showCompletionAlert);
        }
    }

    /** Ends the tour early (user skipped, or a fatal error) and returns to the main screen. */
    private void abort(String reason) {
        logger.info("إنهاء الزيارات الموجهة — {}", reason);
        if (returningHome) {
            // The main screen itself could not be shown; stop instead of reloading it again.
            shutdownLoader();
            finish();
            return;
        }
        goHome(null);
    }

    /** Returns to main-view.fxml, then finishes and (optionally) runs a completion task. */
    private void goHome(Runnable onArrivedFx) {
        returningHome = true;
        submitLoad("main-view.fxml", root ->
                Platform.runLater(() -> {
                    try {
                        Scene homeScene = new Scene(root);
                        homeScene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
                        ThemeManager.applyTheme(homeScene);
                        stage.setScene(homeScene);
                        WindowManager.setupWindow(stage);
                        stage.show();
                        // The loader is stopped only after the home scene is set, because this
                        // same load depended on it.
                        shutdownLoader();
                        // finish() and shutdownLoader() also run on failure so the active-tour
                        // guard is always cleared and a new tour can start.
                        finish();
                        if (onArrivedFx != null) {
                            // Defer so the dialog appears after the new scene is rendered.
                            Platform.runLater(onArrivedFx);
                        }
                    } catch (Exception e) {
                        logger.error("[GUIDED_NAV_ERROR] فشل العودة للشاشة الرئيسية", e);
                        shutdownLoader();
                        finish();
                    }
                }));
    }

    /** Completion message listing the first steps to take in the application. */
    private void showCompletionAlert() {
        Alert done = new Alert(Alert.AlertType.INFORMATION);
        done.setTitle("اكتملت الجولة 🎉");
        done.setHeaderText("أصبحت جاهزاً لاستخدام البرنامج باحتراف");
        done.setContentText(
                "خريطة البداية:\n"
                        + "1. أضف موكلك الأول من زر «إضافة موكل»\n"
                        + "2. أنشئ قضيتك الأولى وسجل جلساتها\n"
                        + "3. اضبط الإعدادات واختر دولتك إن لم تُكمل ذلك\n"
                        + "4. فعّل النسخ الاحتياطي على Google Drive\n\n"
                        + "يمكنك إعادة الجولة كاملة في أي وقت من:\n"
                        + "الإعدادات > بطاقة «الجولة التعريفية»");
        // Blocks the JavaFX thread until the user closes the dialog; it runs after finish(), so
        // the tour already counts as inactive.
        done.showAndWait();
    }

    /** No-op if already shut down. */
    private void shutdownLoader() {
        if (loaderExecutor != null) {
            // shutdownNow interrupts any load still running; the loader thread is a daemon, so it
            // also never keeps the JVM alive.
            loaderExecutor.shutdownNow();
            loaderExecutor = null;
        }
    }

    /** Idempotent terminal cleanup — clears the active-tour guard. */
    private synchronized void finish() {
        // Only the coordinator that owns the guard may clear it, so a repeated call or a stale
        // instance leaves a newer tour untouched.
        if (activeCoordinator == this) {
            activeCoordinator = null;
            logger.info("انتهت الزيارات الموجهة وعاد التطبيق للشاشة الرئيسية");
        }
    }

    /** A scene-consuming FXML continuation that may throw the loader's checked exception. */
    @FunctionalInterface
    private interface SceneConsumer {
        /**
         * Lets the lambda passed to submitLoad throw IOException so it is handled by the same
         * catch as load failures.
         */
        void accept(Parent root) throws IOException;
    }
}
