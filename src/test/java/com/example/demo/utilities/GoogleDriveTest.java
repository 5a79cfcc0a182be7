/*
 * Runs the program's Drive sign-in, backup, restore and automatic-backup code, its backup screen
 * and its icon generator against DriveStandIn, which is started once for the class on a free port
 * and stopped after all tests. Every test shares that one server and its folder, so backups and
 * tokens left by one test are seen by the next. Checks therefore compare with a count read first,
 * or look only at the newest entries. Sign-ins are counted from the server's request log, and
 * tests that need a fresh sign-in clear the stored credentials first.
 */
package com.example.demo.utilities;

import com.example.demo.FxTestSupport;
import com.example.demo.GoogleDriveBackupController;
import com.example.demo.Probe;
import com.example.demo.admintool.IconGenerator;
import com.example.demo.services.AutoBackupService;
import com.example.demo.utilities.GoogleDriveBackupService.BackupResult;
import com.example.demo.utilities.GoogleDriveBackupService.ProgressListener;
import com.google.api.services.drive.model.File;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.example.demo.TestAccess.field;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Drive backup and the icon generator against stubs/drive/DriveStandIn, run here as a child process.
 * Only this class may touch the Drive classes: GoogleDriveService reads lawfirm.google.url once, when
 * it is first loaded, so the property is set in this class's static initializer.
 */
class GoogleDriveTest {

    /**
     * Chosen by binding port 0 and closing that socket at once, so the child server can bind the
     * same number afterwards.
     */
    private static final int PORT;
    private static final ProgressListener NONE = (message, percentage) -> { };
    /**
     * Static, so one folder serves the whole class: DriveStandIn keeps its files, its tokens and
     * the log read by signIns there.
     */
    @TempDir
    static Path standInDir;
    private static Process standIn;

    static {
        try (ServerSocket free = new ServerSocket(0)) {
            PORT = free.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("lawfirm.google.url", "http://127.0.0.1:" + PORT);
    }

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // Path.of("") is the current directory, so the relative source path must resolve from
        // where the tests run; the launcher compiles and runs that one source file with the port
        // and folder as arguments.
        standIn = java(Path.of(""), standInDir.resolve("log.txt"), "stubs/drive/DriveStandIn.java", "" + PORT, standInDir.toString());
        // Tries to connect every 100 ms, the sleep being the loop's update step, for up to 60
        // seconds, and fails at once if the child has exited; the first accepted connection
        // returns.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException notYet) {
                assertTrue(standIn.isAlive() && System.currentTimeMillis() < end, "stand-in did not start");
            }
        }
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        standIn.destroy();
        // Waiting until the process is gone lets the retry test start a new server on the same
        // port right after.
        standIn.waitFor();
    }

    /** Runs the current java with the arguments in the folder, its output appended to the log. */
    private static Process java(Path dir, Path log, String... args) throws IOException {
        // The running JVM's own executable, or "java" from the path when the platform cannot tell.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
        command.addAll(List.of(args));
        // Appended, not replaced, so a restarted server adds to the same log and earlier sign-ins
        // stay counted.
        return new ProcessBuilder(command).directory(dir.toAbsolutePath().toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
    }

    private static long signIns() throws IOException {
        // DriveStandIn prints each request as method and URI, so this counts sign-in page visits
        // since the class started.
        return Files.readAllLines(standInDir.resolve("log.txt")).stream().filter(l -> l.startsWith("GET /o/oauth2/auth")).count();
    }

    private static GoogleDriveBackupService connect() throws Exception {
        GoogleDriveService drive = new GoogleDriveService();
        return new GoogleDriveBackupService(drive, drive.findOrCreateAppFolder());
    }

    private static byte[] localZip(BackupResult r) throws IOException {
        // The tests expect createCompleteBackup to leave the zip here, under the same name it has
        // on Drive.
        return Files.readAllBytes(AppPaths.APP_BASE_DIR.resolve("النسخ الأحتياطية").resolve(r.getFileName()));
    }

    @Test
    void connectSignsInThroughTheLocalCallbackThenReusesTheStoredSignIn() throws Exception {
        GoogleDriveService.clearStoredCredentials();
        long before = signIns();
        GoogleDriveService drive = new GoogleDriveService();
        assertEquals(before + 1, signIns());
        assertTrue(GoogleDriveService.hasStoredCredentials());
        assertTrue(drive.isAuthenticated());
        assertEquals(System.getProperty("user.name") + "@localhost", drive.getUserEmail());
        String folder = drive.findOrCreateAppFolder();

        // A second service finds the same folder from the stored sign-in, without a new sign-in
        // page visit.
        assertEquals(folder, new GoogleDriveService().findOrCreateAppFolder());
        assertEquals(before + 1, signIns());
    }

    @Test
    void declinedSignInIsRecordedAndStoresNothing() throws Exception {
        GoogleDriveService.clearStoredCredentials();
        // While this file exists, DriveStandIn answers sign-in with access_denied. It is removed
        // in finally so later sign-ins succeed, and the successful one below clears the declined
        // mark.
        Path decline = Files.createFile(standInDir.resolve("decline"));
        try {
            assertEquals("AUTH_DECLINED", assertThrows(IOException.class, GoogleDriveService::new).getMessage());
            assertTrue(GoogleDriveService.isAuthDeclined());
            assertFalse(GoogleDriveService.hasStoredCredentials());
        } finally {
            Files.delete(decline);
        }
        new GoogleDriveService();
        assertFalse(GoogleDriveService.isAuthDeclined());
    }

    @Test
    void backUpNowUploadsTheLocalZip() throws Exception {
        BackupResult r = connect().createCompleteBackup(NONE);
        // DriveStandIn keeps each upload as files/<id>, so the bytes compare directly.
        assertArrayEquals(localZip(r), Files.readAllBytes(standInDir.resolve("files").resolve(r.getFileId())));
        assertEquals(localZip(r).length, r.getFileSize());
    }

    @Test
    void listShowsTheNewestFirstAndStorageCountsTheBackups() throws Exception {
        GoogleDriveBackupService drive = connect();
        String older = drive.createCompleteBackup(NONE).getFileId();
        String newer = drive.createCompleteBackup(NONE).getFileId();
        List<File> list = drive.listBackups();
        // Earlier tests leave backups behind, so only the first two entries are checked: the two
        // just made, newest first.
        assertEquals(List.of(newer, older), list.subList(0, 2).stream().map(File::getId).toList());
        long[] storage = drive.getStorageInfo();
        // storage[0] must equal the total size of the listed backups, and storage[1], which
        // DriveStandIn computes as usage plus free disk space, must exceed it.
        assertEquals(list.stream().mapToLong(File::getSize).sum(), storage[0]);
        assertTrue(storage[1] > storage[0]);
    }

    @Test
    void downloadWritesTheBackupAsUploaded(@TempDir Path dir) throws Exception {
        GoogleDriveBackupService drive = connect();
        BackupResult r = drive.createCompleteBackup(NONE);
        Path to = dir.resolve("download.zip");
        drive.downloadBackup(r.getFileId(), to.toFile());
        assertArrayEquals(localZip(r), Files.readAllBytes(to));
    }

    @Test
    void restoreFromDriveMergesBackRowsAndAttachments() throws Exception {
        // nanoTime keeps the name unique across runs on the shared database and client folders.
        String name = "موكل استعادة " + System.nanoTime();
        int id = Probe.client(name);
        Path attachment = Files.createDirectories(AppPaths.CLIENTS_BASE_DIR.resolve(name)).resolve("عقد.txt");
        Files.writeString(attachment, "نص العقد");
        // The int returned by exec serves as the new row's id for the rows that refer to it.
        int lawsuit = Probe.exec("INSERT INTO lawsuits (client_id, case_number) VALUES (?, ?)", id, name);
        int stage = Probe.exec("INSERT INTO litigation_stages (lawsuit_id, stage_type) VALUES (?, 'APPEAL')", lawsuit);
        int document = Probe.exec("INSERT INTO legal_documents (title, file_path, lawsuit_id, client_id, stage_id) VALUES ('مذكرة', '', ?, ?, ?)",
                lawsuit, id, stage);
        int related = Probe.exec("INSERT INTO lawsuits (client_id, case_number) VALUES (?, ?)", id, name + " 2");
        Probe.exec("INSERT INTO related_lawsuits (lawsuit_id_1, lawsuit_id_2) VALUES (?, ?)", lawsuit, related);
        GoogleDriveBackupService drive = connect();
        String fileId = drive.createCompleteBackup(NONE).getFileId();
        // Removed only after the backup, so restore has to bring back the document, the client
        // with its dependents, and the attachment.
        Probe.exec("DELETE FROM legal_documents WHERE id = ?", document);
        Probe.exec("DELETE FROM clients WHERE id = ?", id); // its lawsuit and stage go with it
        Files.delete(attachment);

        drive.restoreBackup(fileId, NONE);
        // Looked up by the ids saved before deletion, so restore must reinsert rows under their
        // old ids.
        assertEquals(name, Probe.value("SELECT name FROM clients WHERE id = ?", id));
        // every table comes back, parents first: the client, its lawsuit, the stage, the document on that stage
        assertEquals("مذكرة", Probe.value("SELECT d.title FROM legal_documents d JOIN litigation_stages s ON s.id = d.stage_id "
                + "JOIN lawsuits l ON l.id = s.lawsuit_id WHERE d.id = ? AND l.client_id = ?", document, id));
        assertEquals(1L, Probe.count("SELECT COUNT(*) FROM related_lawsuits WHERE lawsuit_id_1 = ? AND lawsuit_id_2 = ?", lawsuit, related));
        assertEquals("نص العقد", Files.readString(attachment));
    }

    @Test
    void deleteRemovesTheBackupFromDrive() throws Exception {
        GoogleDriveBackupService drive = connect();
        String id = drive.createCompleteBackup(NONE).getFileId();
        drive.deleteBackup(id);
        assertTrue(drive.listBackups().stream().noneMatch(f -> f.getId().equals(id)));
        assertFalse(Files.exists(standInDir.resolve("files").resolve(id)));
    }

    @Test
    void clearCredentialsForgetsTheSignIn() throws Exception {
        new GoogleDriveService();
        assertTrue(GoogleDriveService.hasStoredCredentials());
        GoogleDriveService.clearStoredCredentials();
        assertFalse(GoogleDriveService.hasStoredCredentials());
        // Clearing also resets the connection flag and e-mail kept in AppSettings.
        assertFalse(AppSettings.isGoogleDriveAuthenticated());
        assertEquals("", AppSettings.getGoogleDriveUserEmail());
        long before = signIns();
        new GoogleDriveService();
        assertEquals(before + 1, signIns());
    }

    @Test
    void automaticBackupUploadsWhenConnected() throws Exception {
        GoogleDriveBackupService drive = connect();
        int before = drive.listBackups().size();
        // A marker value: the wait below ends once the automatic backup overwrites it, and an
        // empty string then means success.
        AppSettings.setLastAutoBackupError("سابق");
        AppSettings.setAutoBackupEnabled(true);
        AutoBackupService auto = AutoBackupService.getInstance();
        auto.stopAutoBackupService();
        try {
            auto.startAutoBackupService();
            auto.triggerImmediateBackup();
            for (long end = System.currentTimeMillis() + 30_000; AppSettings.getLastAutoBackupError().equals("سابق")
                    && System.currentTimeMillis() < end; ) Thread.sleep(100);
            assertEquals("", AppSettings.getLastAutoBackupError());
            assertEquals(before + 1, drive.listBackups().size());
        } finally {
            auto.stopAutoBackupService();
            AppSettings.setAutoBackupEnabled(false);
        }
    }

    @Test
    void uploadIsRetriedAfterAFailureAndGivesUpAfterThreeAttempts() throws Exception {
        GoogleDriveBackupService drive = connect();
        // The app folder is already known from connect; with the server down, every upload attempt
        // fails.
        stopStandIn();
        try {
            List<Integer> steps = new ArrayList<>();
            Exception e = assertThrows(Exception.class, () -> drive.createCompleteBackup((m, p) -> steps.add(p)));
            assertTrue(e.getMessage().contains("بعد 3 محاولات"), e.getMessage());
            // After the first 70 step, progress must run exactly 80, 90, 100, even though the
            // backup fails.
            assertEquals(List.of(80, 90, 100), steps.subList(steps.indexOf(70) + 1, steps.size()));

            // Restarts the server from inside the backup when progress reaches 90, so this backup
            // can only succeed on an attempt made after that point.
            BackupResult r = drive.createCompleteBackup((m, p) -> {
                if (p == 90) try { startStandIn(); } catch (Exception x) { throw new RuntimeException(x); }
            });
            assertTrue(drive.listBackups().stream().anyMatch(f -> f.getId().equals(r.getFileId())));
        } finally {
            // Brings the server back if a failure above left it down, for the tests that follow.
            if (!standIn.isAlive()) startStandIn();
        }
    }

    @Test
    void backupScreenConnectsWithTheStoredSignInAndListsTheBackups() throws Exception {
        connect().createCompleteBackup(NONE);
        AppSettings.setLastAutoBackupError(null);
        GoogleDriveBackupController c = FxTestSupport.load("/com/example/demo/google-drive-backup-view.fxml");
        ListView<?> list = field(c, "backupListView");
        Label storage = field(c, "storageInfoLabel");
        // The screen loads its data by itself; this checks on the FX thread, for up to 30 seconds,
        // until the list and the storage label are both filled.
        for (long end = System.currentTimeMillis() + 30_000; FxTestSupport.onFx(() -> list.getItems().isEmpty()
                || storage.getText().isEmpty()) && System.currentTimeMillis() < end; ) FxTestSupport.settle(100);
        FxTestSupport.onFx(() -> {
            assertFalse(list.getItems().isEmpty() || storage.getText().isEmpty());
            assertFalse(((VBox) field(c, "backupRestoreContainer")).isDisabled());
            assertTrue(((Label) field(c, "authStatusLabel")).getText().contains("@localhost"));
        });
    }

    @Test
    void iconGeneratorWritesItsPngsFromTheIconServer(@TempDir Path dir) throws Exception {
        String classPath = System.getProperty("java.class.path");
        // JavaFX jars on this class path, found by "openjfx" in their paths, become the child's
        // module path.
        String javaFx = Arrays.stream(classPath.split(java.io.File.pathSeparator))
                .filter(p -> p.contains("openjfx")).collect(Collectors.joining(java.io.File.pathSeparator));
        // Run in the temporary folder, so the relative resources path the generator writes to
        // lands there, not in the project.
        Process generator = java(dir, dir.resolve("log.txt"), "--module-path", javaFx, "--add-modules", "javafx.controls",
                "-Dlawfirm.icons.url=http://127.0.0.1:" + PORT, "-cp", classPath, IconGenerator.class.getName());
        assertTrue(generator.waitFor(120, TimeUnit.SECONDS));
        java.io.File[] pngs = dir.resolve("src/main/resources/com/example/demo/icons").toFile().listFiles();
        // Sixty-one icons are expected. lawsuit.png must be 48 pixels wide and not transparent at
        // its centre, the top byte of an ARGB pixel being its alpha.
        assertEquals(61, pngs.length);
        BufferedImage lawsuit = ImageIO.read(dir.resolve("src/main/resources/com/example/demo/icons/lawsuit.png").toFile());
        assertEquals(48, lawsuit.getWidth());
        assertNotEquals(0, lawsuit.getRGB(24, 24) >>> 24);
    }

    @Test
    void declinedSignInOpensTheSignInPageOnce() throws Exception {
        GoogleDriveService.clearStoredCredentials();
        Path decline = Files.createFile(standInDir.resolve("decline"));
        try {
            long before = signIns();
            assertEquals("AUTH_DECLINED", assertThrows(IOException.class, GoogleDriveService::new).getMessage());
            // The sign-in page is opened once, not retried after the refusal.
            assertEquals(before + 1, signIns());
        } finally {
            Files.delete(decline);
        }
    }

    @Test
    void signInMovesToTheNextPortWhenTheFirstIsBusy() throws Exception {
        GoogleDriveService.clearStoredCredentials();
        ServerSocket busy = null;
        try {
            // Holds port 8888 during the sign-in, which must still end with stored credentials.
            busy = new ServerSocket(8888);
        } catch (java.net.BindException takenAlready) {
            // another program holds it: busy all the same
        }
        try {
            new GoogleDriveService();
        } finally {
            if (busy != null) busy.close();
        }
        assertTrue(GoogleDriveService.hasStoredCredentials());
    }
}
