/*
 * Covers two background services against a database that Probe.db prepares once for the class. The
 * backup test makes a client with a saved attachment and a loose file in the client folder. It
 * triggers an immediate backup and waits for the last-error setting to change, then checks the
 * newest zip's database copy and files. Finally it deletes the attachment and restores the zip.
 * The alert test adds expiring records and checks which alerts the expiry service caches, with
 * notifications on and then off.
 */
package com.example.demo.services;

import com.example.demo.Probe;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Company;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.service.AttachmentService;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.BackupService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Background services: the "test backup now" / automatic local zip and its restore, and the expiry alerts. */
class BackgroundServicesTest {

    /**
     * A single DAO is shared by both tests; it holds no per-test setup.
     */
    private static final LegalDAOImpl dao = new LegalDAOImpl();

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    @Test
    void backupNowZipsTheDatabaseAndTheAttachmentsAndRestoreBringsADeletedAttachmentBack(@TempDir Path dir) throws Exception {
        // The nanoTime suffix keeps the client, its folder and the alert descriptions unique, so
        // filters match only this run's records.
        String name = "موكل نسخ " + System.nanoTime();
        int clientId = Probe.client(name);
        Attachment attachment = new Attachment();
        attachment.setFileName("عقد.txt");
        attachment.setSourceFile(Files.writeString(dir.resolve("عقد.txt"), "نص العقد").toFile());
        new AttachmentService(dao).saveAttachmentsForEntity(List.of(attachment), null, "CLIENT", clientId, null, null, name);
        // The path recorded on the attachment after saving, not the temporary source, is what the
        // backup and restore are checked against.
        Path stored = Path.of(attachment.getFilePath());
        // This file is placed in the client folder with no database row, to check that the backup
        // takes the folder contents as they are.
        Files.writeString(Files.createDirectories(AppPaths.CLIENTS_BASE_DIR.resolve(name)).resolve("مذكرة.txt"), "مذكرة");

        // A sentinel error value: the loop below waits up to 30 s for the background backup to
        // overwrite it, since triggerImmediateBackup is not waited on here.
        AppSettings.setLastAutoBackupError("سابق");
        AutoBackupService.getInstance().triggerImmediateBackup();
        for (long end = System.currentTimeMillis() + 30_000; "سابق".equals(AppSettings.getLastAutoBackupError())
                && System.currentTimeMillis() < end; ) Thread.sleep(100);
        // Without Drive authentication the backup still runs locally and records this message as
        // its last error.
        assertEquals("Google Drive غير مصادق عليه. النسخة محلية فقط.", AppSettings.getLastAutoBackupError());
        Path zip;
        try (Stream<Path> backups = Files.list(AppPaths.APP_BASE_DIR.resolve("النسخ الأحتياطية"))) {
            // The zip with the greatest file name is taken as the one just made.
            zip = backups.max(Path::compareTo).orElseThrow();
        }
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Each entry is read fully into memory, keyed by its path inside the zip.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        // The database copy is written out and opened with plain JDBC, so the check reads the
        // backup itself and not the live database.
        Path db = Files.write(dir.resolve("backup.db"), entries.get("database/" + AppPaths.DATABASE_FILE.getFileName()));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT file_path FROM attachments WHERE id = " + attachment.getId())) {
            assertTrue(rs.next());
            assertEquals(stored.toString(), rs.getString(1));
        }
        // The saved attachment may sit under any folder in the zip, so only the file name and its
        // UTF-8 content are matched.
        assertTrue(entries.entrySet().stream().anyMatch(e -> e.getKey().endsWith("/" + stored.getFileName())
                && new String(e.getValue(), StandardCharsets.UTF_8).equals("نص العقد")), entries.keySet().toString());
        assertTrue(entries.containsKey("attachments/" + name + "/مذكرة.txt"), entries.keySet().toString());

        dao.deleteAttachment(attachment.getId());
        Files.delete(stored);
        // The attachment's row and file are both removed first, so this restore is what must bring
        // back the content and the stored path.
        BackupService.restoreBackup(zip.toString());
        assertEquals("نص العقد", Files.readString(stored));
        assertEquals(stored.toString(), dao.getAttachmentById(attachment.getId()).getFilePath());
    }

    @Test
    void expiryAlertsFindAPowerOfAttorneyAndACompanyRegisterExpiringIn10DaysButNotIn60() throws Exception {
        String name = "موكل صلاحية " + System.nanoTime();
        int clientId = Probe.client(name);
        for (int days : new int[] {10, 60}) {
            // The number combines the day count and client id, which is why it appears verbatim in
            // the expected alert text.
            PowerOfAttorney poa = new PowerOfAttorney("ت-" + days + "-" + clientId, clientId, 0, LocalDate.now(), "عام");
            poa.setExpiryDate(LocalDate.now().plusDays(days));
            dao.addPowerOfAttorney(poa);
            Company company = new Company(clientId, "سجل تجاري");
            company.setProposedName(name + " شركة " + days);
            company.setRegisterExpiryDate(LocalDate.now().plusDays(days));
            dao.addCompany(company);
        }
        ExpiryAlertService.getInstance().checkNow();
        List<String> alerts = ExpiryAlertService.getInstance().getCachedAlerts().stream()
                .filter(a -> a.getLawsuitDescription().contains(name))
                .map(a -> a.getAlertType() + " " + a.getLawsuitDescription() + " " + a.getMessage()).toList();
        // Only the 10-day items are expected, a power of attorney first and then the company
        // register; the 60-day pair must not raise alerts.
        assertEquals(List.of(LawsuitAlert.AlertType.POA_EXPIRY + " " + name + " (توكيل #ت-10-" + clientId + ") سينتهي التوكيل خلال 10 يوم",
                LawsuitAlert.AlertType.COMPANY_EXPIRY + " " + name + " شركة 10 السجل التجاري سينتهي خلال 10 يوم"), alerts);

        // Turning notifications off must empty the cache on the next check; the finally block
        // switches them back on for later tests.
        AppSettings.setNotificationsEnabled(false);
        try {
            ExpiryAlertService.getInstance().checkNow();
            assertTrue(ExpiryAlertService.getInstance().getCachedAlerts().isEmpty());
        } finally {
            AppSettings.setNotificationsEnabled(true);
        }
    }
}
