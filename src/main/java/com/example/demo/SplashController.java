/*
 * Controls the splash window. Once FXML injects the nodes, it sets the initial text, opacity and
 * progress, and loads the logo bytes on a background thread. Public update methods queue label and
 * progress-bar changes on the JavaFX thread. Both close paths close the splash stage and count
 * down the latch a caller supplied. The fade exit does this after a 400 ms fade. forceClose does
 * it at once.
 */
package com.example.demo;

import com.example.demo.utilities.LogoManager;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(SplashController.class);

    @FXML
    private StackPane splashRoot;
    @FXML
    private ImageView logoImage;

    @FXML
    private ImageView logoShadowImage;
    @FXML
    private Label appSubtitleLabel;
    @FXML
    private Label versionLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label statusLabel;

    private Stage splashStage;
    /**
     * Counted down by whichever close path runs, so that a thread waiting on it resumes only after
     * the splash stage has closed.
     */
    private CountDownLatch initializationComplete;

    // Animations
    private Timeline breathingAnimation;
    private Timeline progressPulseAnimation;

    /**
     * Call this before any close path runs; if the stage is still null, closing skips the stage
     * and only counts down the latch.
     */
    public void setSplashStage(Stage stage) {
        this.splashStage = stage;
    }

    /**
     * If no latch is set, the close paths count nothing down and a waiting thread is not released
     * by this controller.
     */
    public void setInitializationLatch(CountDownLatch latch) {
        this.initializationComplete = latch;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("بدء تهيئة شاشة البداية...");

        // تعيين الحالة الأولية
        setupInitialState();
        versionLabel.setText("4.8.8.0");
    }

    private void setupInitialState() {
        // Logo visibility
        logoImage.setOpacity(1.0);
        if (logoShadowImage != null) {
            logoShadowImage.setOpacity(0.3); // ظل ثابت خفيف
        }
        loadLogo();

        // Other elements visibility
        appSubtitleLabel.setOpacity(1.0);
        versionLabel.setOpacity(1.0);
        progressBar.setOpacity(1.0);
        // Progress runs from 0 to 1, so 0.15 shows the bar about 15 percent full instead of in the
        // indeterminate state.
        progressBar.setProgress(0.15); // شريط تقدم أولي

        // Status label
        statusLabel.setOpacity(1.0);
        statusLabel.setText("أهلاً بك 👋 جاري تجهيز مساحة عملك...");
    }
    private void loadLogo() {
        // تحميل اللوجو في ثيـرد خلفي لتجنب تجميد واجهة شاشة البداية
        Thread logoThread = new Thread(() -> {
            try {
                // Fetching and decoding the bytes stay on this worker thread. If the bytes are
                // null or the image fails to decode, the ImageViews keep whatever image FXML gave
                // them.
                byte[] logoBytes = LogoManager.getVerticalLogoBytes();
                if (logoBytes != null) {
                    Image img = new Image(new ByteArrayInputStream(logoBytes));
                    if (!img.isError()) {
                        // Scene graph nodes may only be changed on the JavaFX application thread,
                        // so the decoded image is handed over with runLater.
                        javafx.application.Platform.runLater(() -> {
                            logoImage.setImage(img);
                            if (logoShadowImage != null) logoShadowImage.setImage(img);
                        });
                    }
                }
            } catch (Exception e) {
                // A failure is only logged, and the splash goes on without the loaded logo.
                logger.warn("Failed to load logo on splash screen: {}", e.getMessage());
            }
        }, "SplashLogoLoader");
        // As a daemon, a slow or stuck logo load cannot keep the JVM running after the application
        // exits.
        logoThread.setDaemon(true);
        logoThread.start();
    }

    private void updateStatusWithAnimation(String newStatus) {
        // تحديث النص مباشرة
        statusLabel.setText(newStatus);
    }

    private void updateProgressWithAnimation(double newProgress) {
        // تحديث شريط التقدم مباشرة
        progressBar.setProgress(newProgress);
    }



    /**
     * أنميشن خروج مبسط.
     * يختفي بتلاشي تدريجي بسيط.
     */
    private void startSimpleExitAnimation() {
        logger.info("بدء الرسوم المتحركة المبسطة للخروج.");

        // إيقاف الرسوم المتحركة الأخرى
        if (breathingAnimation != null) {
            breathingAnimation.stop();
        }
        if (progressPulseAnimation != null) {
            progressPulseAnimation.stop();
        }

        // أنميشن التلاشي البسيط
        FadeTransition exitFade = new FadeTransition(Duration.millis(400), splashRoot);
        // Fades splashRoot, and with it every child node, from fully opaque to transparent over
        // 400 ms.
        exitFade.setFromValue(1.0);
        exitFade.setToValue(0.0);

        // The stage closes and the latch is released only once the fade ends, so the waiting
        // thread does not go on while the splash is still visible.
        exitFade.setOnFinished(e -> {
            if (splashStage != null) {
                logger.debug("إغلاق stage شاشة البداية.");
                splashStage.close();
            }
            if (initializationComplete != null) {
                logger.debug("إرسال إشارة اكتمال التهيئة.");
                initializationComplete.countDown();
            }
        });

        exitFade.play();
    }

    /**
     * دالة إغلاق الطوارئ.
     */
    public void forceClose() {
        // Skips the fade. The close and the countdown are queued with runLater, so the stage is
        // closed on the JavaFX thread whichever thread calls this.
        logger.warn("تم استدعاء الإغلاق القسري لشاشة البداية.");
        // إيقاف كل الأنيميشن
        if (breathingAnimation != null) { breathingAnimation.stop(); }
        if (progressPulseAnimation != null) { progressPulseAnimation.stop(); }

        // الإغلاق الفوري على UI Thread
        javafx.application.Platform.runLater(() -> {
            if (splashStage != null) {
                splashStage.close();
            }
            if (initializationComplete != null) {
                initializationComplete.countDown();
            }
        });
    }

    // ====================================================================
    // Public Utility Methods
    // ====================================================================

    public void updateStatus(String status) {
        // Callable from any thread: the label change is queued on the JavaFX thread, and changes
        // apply in the order they were queued.
        Platform.runLater(() -> updateStatusWithAnimation(status));
    }

    public void updateProgress(double progress) {
        Platform.runLater(() -> updateProgressWithAnimation(progress));
    }

    /**
     * Each timeline is checked for null, so pausing or resuming does nothing for an animation that
     * was never created.
     */
    public void pauseAnimations() {
        if (breathingAnimation != null) breathingAnimation.pause();
        if (progressPulseAnimation != null) progressPulseAnimation.pause();
    }

    public void resumeAnimations() {
        if (breathingAnimation != null) breathingAnimation.play();
        if (progressPulseAnimation != null) progressPulseAnimation.play();
    }

    public void setCustomLoadingMessage(String message, double progress) {
        // Message and progress are applied in one queued task, so both change together in the same
        // pulse.
        Platform.runLater(() -> {
            updateStatusWithAnimation(message);
            updateProgressWithAnimation(progress);
        });
    }
}
