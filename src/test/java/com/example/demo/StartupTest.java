package com.example.demo;

import com.example.demo.licensing.LicenseManager;
import com.example.demo.licensing.TrialManager;
import com.example.demo.utilities.AppPaths;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The README's start: trial, splash steps, database, then the main window with its dashboard. */
class StartupTest {

    @Test
    void startOnFreshHomeRunsTrialSplashAndOpensDashboard() {
        Stage stage = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            new HelloApplication().start(s);
            return s;
        });
        try {
            // the splash's steps end by opening the main window; its dashboard then fills the counts and alerts
            waitFor(() -> stage.isShowing() && stage.getScene().lookup("#clientCountLabel") instanceof Label l
                    && l.getText().matches("[\\d,]+")
                    && !((VBox) stage.getScene().lookup("#upcomingAlertsContainer")).getChildren().isEmpty());
            assertEquals(TrialManager.TrialState.TRIAL_VALID, new TrialManager().checkTrial());
            assertFalse(LicenseManager.getInstance().isLicensed());
            assertTrue(Files.exists(AppPaths.DATABASE_FILE));
            FxTestSupport.onFx(() -> {
                assertFalse(((Label) stage.getScene().lookup("#dateLabel")).getText().isBlank());
                assertFalse(((VBox) stage.getScene().lookup("#upcomingAlertsContainer")).lookupAll(".label").stream()
                        .anyMatch(n -> ((Label) n).getText().contains("خطأ")));
            });
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }
}
