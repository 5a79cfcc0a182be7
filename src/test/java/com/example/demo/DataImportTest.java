/*
 * Checks two data-loading paths against the shared test database. SqlImporter.importSqlFile runs a
 * whole SQL file as one unit and returns how many statements it ran, or 0 when it rolled back. The
 * DataImportRunner window has import and delete buttons that add and remove a fixed sample set.
 * Sample rows are counted by their markers before and after each step, so rows that already exist
 * do not disturb the checks.
 */
package com.example.demo;

import com.example.demo.utilities.SqlImporter;
import javafx.scene.Parent;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The smaller programs: the SQL importer and the sample-data import/delete window (DataImportRunner). */
class DataImportTest {

    /**
     * Sample rows are recognised by this client_source value and, for sessions, by this note, so
     * both queries count only sample rows.
     */
    private static final String SAMPLE = "SELECT COUNT(*) FROM clients WHERE client_source = 'بيانات تجريبية'";
    private static final String SAMPLE_SESSIONS = "SELECT COUNT(*) FROM judicial_sessions WHERE notes = 'جلسة تجريبية'";

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    @Test
    void sqlImporterRollsBackTheWholeFileOnABadStatementAndImportsAGoodOne(@TempDir Path dir) throws Exception {
        String name = Probe.uniq("موكل مستورد");
        // Holds a comment line and a statement split across two lines, so importing it counts 2
        // only if comments are skipped and lines are joined up to each semicolon.
        String good = "-- موكلان\nINSERT INTO clients (name, created_date) VALUES ('" + name + "', 0);\n"
                + "INSERT INTO clients (name, created_date)\n  VALUES ('" + name + "', 0);\n";
        Path bad = Files.writeString(dir.resolve("bad.sql"), good + "INSERT INTO no_such_table VALUES (1);\n");
        // The bad third statement makes the whole file return 0 and leaves neither good insert
        // behind.
        assertEquals(0, SqlImporter.importSqlFile(bad.toString()));
        assertEquals(0L, Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name));

        assertEquals(2, SqlImporter.importSqlFile(Files.writeString(dir.resolve("good.sql"), good).toString()));
        assertEquals(2L, Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name));
    }

    @Test
    void sampleDataImportThenDeleteLeavesNoSampleClient() {
        // The standard streams are saved here and restored in finally, so whatever the runner does
        // to them does not outlast this test.
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            // These counts are taken before the import, so the checks below compare by difference:
            // 3 more clients and 4 more sessions.
            long clients = Probe.count(SAMPLE);
            long sessions = Probe.count(SAMPLE_SESSIONS);
            Parent root = FxTestSupport.onFx(() -> {
                Stage stage = new Stage();
                new DataImportRunner().start(stage);
                return stage.getScene().getRoot();
            });
            FxTestSupport.clearDialogs();
            FxTestSupport.onFx(() -> Probe.button(root, "بدء استيراد البيانات").fire());
            TestAccess.waitFor(() -> FxTestSupport.allDialogText().contains("تم استيراد البيانات التجريبية بنجاح"));
            assertEquals(clients + 3, Probe.count(SAMPLE));
            assertEquals(sessions + 4, Probe.count(SAMPLE_SESSIONS));
            // The earliest sample session with role number 12 must be stored as epoch milliseconds
            // of a fixed calendar day at local midnight.
            assertEquals(LocalDate.of(2026, 11, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    Probe.value("SELECT MIN(session_date) FROM judicial_sessions WHERE notes = 'جلسة تجريبية' AND role_number = '12'"));

            FxTestSupport.onFx(() -> Probe.button(root, "حذف البيانات التجريبية").fire());
            TestAccess.waitFor(() -> FxTestSupport.allDialogText().contains("تم حذف البيانات التجريبية بالكامل"));
            // Expects zero, not the earlier count, so sample rows that existed before the import
            // are deleted as well.
            assertEquals(0L, Probe.count(SAMPLE));
            assertEquals(0L, Probe.count(SAMPLE_SESSIONS));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void sqlImporterConvertsTwoAdjacentSessionDates(@TempDir Path dir) throws Exception {
        int lawsuit = Probe.lawsuit(Probe.client(Probe.uniq("موكل جلسات")), Probe.uniq("ق"));
        String note = Probe.uniq("جلسة مستوردة");
        // Two date literals sit side by side in one VALUES list, and both must become epoch
        // milliseconds at local midnight; the check below looks at the second.
        String sql = "INSERT INTO judicial_sessions (lawsuit_id, session_date, next_session_date, notes)\n  VALUES ("
                + lawsuit + ", '2026-11-15', '2026-12-20', '" + note + "');\n";
        assertEquals(1, SqlImporter.importSqlFile(Files.writeString(dir.resolve("sessions.sql"), sql).toString()));
        assertEquals(LocalDate.of(2026, 12, 20).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                Probe.value("SELECT next_session_date FROM judicial_sessions WHERE notes = ?", note));
    }
}
