package com.example.demo;

import com.example.demo.licensing.LicenseManager;
import com.example.demo.licensing.TrialManager;
import com.example.demo.utilities.AppPaths;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The README's start: trial, splash steps, database, then the main window with its dashboard. */
class StartupTest {

    @Test
    void startOnFreshHomeRunsTrialSplashAndOpensDashboard() {
        // A Stage has to be constructed on the FX application thread, so the stage is created and
        // started there, as the JavaFX launcher does.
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
            // After a fresh start the trial is running and no licence is held.
            assertEquals(TrialManager.TrialState.TRIAL_VALID, new TrialManager().checkTrial());
            assertFalse(LicenseManager.getInstance().isLicensed());
            // Startup created the database file.
            assertTrue(Files.exists(AppPaths.DATABASE_FILE));
            FxTestSupport.onFx(() -> {
                assertFalse(((Label) stage.getScene().lookup("#dateLabel")).getText().isBlank());
                // No alert in the dashboard reports an error text.
                assertFalse(((VBox) stage.getScene().lookup("#upcomingAlertsContainer")).lookupAll(".label").stream()
                        .anyMatch(n -> ((Label) n).getText().contains("خطأ")));
            });
        } finally {
            // Close even when waiting timed out, so the window does not stay open for later tests.
            FxTestSupport.onFx(stage::close);
        }
    }

    @ParameterizedTest(name = "loginEnabled={0}")
    @ValueSource(booleans = {false, true})
    void startOnFileThatIsNoDatabaseShowsTheDatabaseError(boolean loginEnabled, @TempDir Path home) throws Exception {
        // a JVM of its own: DatabaseManager sets its pool up once per JVM, on AppPaths' database file under the home;
        // with login on the database is set up before the login screen, with it off behind the splash
        Files.createDirectories(home.resolve(".lawfirm"));
        Files.writeString(home.resolve(".lawfirm/settings.properties"), "loginEnabled=" + loginEnabled);
        // Move the live database path under the temporary home. Relativizing against the current
        // home and resolving under the new one turns <user.home>/a/b.db into <home>/a/b.db, the
        // file the child JVM opens.
        Path db = home.resolve(Path.of(System.getProperty("user.home")).relativize(AppPaths.DATABASE_FILE));
        Files.createDirectories(db.getParent());
        // 20 KiB of seeded random bytes carry no SQLite header, so opening fails with
        // SQLITE_NOTADB, and the bytes are the same on every run.
        byte[] junk = new byte[20 * 1024];
        new Random(21).nextBytes(junk);
        Files.write(db, junk);
        Path log = home.resolve("log.txt");
        // The child uses this test's java command and class path with its own user.home, writing
        // output and errors into one log file.
        Process program = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            String error = "Critical error initializing database: Failed to initialize pool: [SQLITE_NOTADB]";
            // Poll up to 60 s for the database error.
            long end = System.currentTimeMillis() + 60_000;
            // ISO-8859-1 maps every byte to a character, so the log can be read while the child is
            // still writing, whatever encoding its output uses.
            while (!Files.readString(log, StandardCharsets.ISO_8859_1).contains(error) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(Files.readString(log, StandardCharsets.ISO_8859_1).contains(error), "no database error logged");
            // nor is the main window loaded: with login off, the splash task must stop at the error
            Thread.sleep(3000);
            assertFalse(Files.readString(log, StandardCharsets.ISO_8859_1).contains("Loading main application window"),
                    "main window loaded without a database");
        } finally {
            // The child is killed in every case, because it may still be showing a window.
            program.destroyForcibly();
        }
    }
}
