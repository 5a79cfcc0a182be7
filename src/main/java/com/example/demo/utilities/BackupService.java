package com.example.demo.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for creating and restoring application backups.
 * Backups are stored in ZIP format containing the SQLite database file and the attachments folder.
 */
public class BackupService {

    private static final Logger logger = LoggerFactory.getLogger(BackupService.class);
    /**
     * Backups land here unless a caller passes another directory to createBackupToPath; the folder
     * name is used exactly as written.
     */
    private static final Path BACKUP_DIR = AppPaths.APP_BASE_DIR.resolve("النسخ الأحتياطية"); // Default backup directory
    private static final Path DB_FILE_PATH = AppPaths.DATABASE_FILE;
    private static final Path ATTACHMENTS_BASE_PATH = AppPaths.CLIENTS_BASE_DIR;
    /**
     * Second-resolution stamp, e.g. 2024-03-05 14:07:09 gives "backup_20240305_140709.zip"; two
     * backups in the same second share a name.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Entry prefixes in the zip; restoreBackup resolves the same strings against the temp
     * directory, so changing either breaks restoring older backups.
     */
    private static final String DB_ENTRY_PREFIX = "database/";
    private static final String ATTACHMENTS_ENTRY_PREFIX = "attachments/";
    /** Entry prefix for AppPaths.ATTACHMENTS_DIR, where service/AttachmentService stores attachments since V5. */
    private static final String UNIFIED_ATTACHMENTS_ENTRY_PREFIX = "unified_attachments/";

    /**
     * Creates a zip backup of the database and attachments directories.
     * Ensures the backup directory exists.
     *
     * @param backupDirectory The directory where the backup should be saved.
     * @return The path to the created zip file.
     * @throws IOException If any file I/O error occurs during backup.
     * @throws SQLException If there's an error accessing the database.
     */
    public static String createBackupToPath(Path backupDirectory) throws IOException, SQLException {
        Files.createDirectories(backupDirectory); // Ensure it exists
        String timestamp = LocalDateTime.now().format(DATE_FORMAT);
        String backupName = "backup_" + timestamp + ".zip";
        Path backupZipPath = backupDirectory.resolve(backupName);

        logger.info("[Backup] Creating backup: " + backupZipPath);

        // Closing the stream on leaving this block writes the zip's central directory; a file left
        // open is unreadable.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(backupZipPath)))) {

            // 1. Add Database File
            if (Files.exists(DB_FILE_PATH)) {
                // In WAL mode recent commits sit in the -wal file until a checkpoint writes them
                // into the database file that is zipped here.
                try (Connection conn = DatabaseManager.getConnection(); Statement stmt = conn.createStatement()) {
                    stmt.execute("PRAGMA wal_checkpoint(FULL)");
                }
                // The entry keeps the live database's file name, and restore looks for exactly
                // that name under database/.
                String dbEntryName = DB_ENTRY_PREFIX + DB_FILE_PATH.getFileName().toString();
                logger.info("[Backup] Adding database: " + dbEntryName);
                addToZip(zos, DB_FILE_PATH, dbEntryName);
            } else {
                logger.error("[Backup] Warning: Database file not found at " + DB_FILE_PATH + ". Skipping database backup.");
            }

            // 2. Add Attachments Directory
            if (Files.exists(ATTACHMENTS_BASE_PATH) && Files.isDirectory(ATTACHMENTS_BASE_PATH)) {
                logger.info("[Backup] Adding attachments from: " + ATTACHMENTS_BASE_PATH);
                try (Stream<Path> paths = Files.walk(ATTACHMENTS_BASE_PATH)) {
                    // Files.walk yields a directory before its contents, so each folder entry
                    // precedes the files inside it.
                    paths
                        // Filter out the base directory itself to avoid adding an empty entry
                        .filter(path -> !path.equals(ATTACHMENTS_BASE_PATH))
                        .forEach(path -> {
                            try {
                                // Calculate the relative path within the attachments folder
                                Path relativePath = ATTACHMENTS_BASE_PATH.relativize(path);
                                // Construct the entry name in the zip file
                                String entryPath = ATTACHMENTS_ENTRY_PREFIX + relativePath.toString().replace(File.separatorChar, '/');

                                if (Files.isDirectory(path)) {
                                    // Add directory entry (ensure it ends with /)
                                    if (!entryPath.endsWith("/")) {
                                        entryPath += "/";
                                    }
                                    ZipEntry dirEntry = new ZipEntry(entryPath);
                                    zos.putNextEntry(dirEntry);
                                    zos.closeEntry(); // Close directory entry immediately
                                } else {
                                    // Add file entry
                                    addToZip(zos, path, entryPath);
                                }
                            } catch (IOException e) {
                                // Wrap IOException in UncheckedIOException to be caught by the outer block
                                logger.error("[Backup] Error adding path " + path + " to zip: " + e.getMessage());
                                // A lambda cannot throw a checked exception; the first failure
                                // aborts the whole walk.
                                throw new UncheckedIOException(e); // Stop walking on error
                            }
                        });
                }
            } else {
                logger.info("[Backup] Attachments directory not found or not a directory: " + ATTACHMENTS_BASE_PATH + ". Skipping attachments backup.");
            }
            if (Files.isDirectory(AppPaths.ATTACHMENTS_DIR)) {
                try (Stream<Path> paths = Files.walk(AppPaths.ATTACHMENTS_DIR)) {
                    for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                        addToZip(zos, path, UNIFIED_ATTACHMENTS_ENTRY_PREFIX + AppPaths.ATTACHMENTS_DIR.relativize(path));
                    }
                }
            }

            logger.info("[Backup] Backup creation finished successfully.");

        } catch (UncheckedIOException e) {
            logger.error("[Backup] Backup failed due to an I/O error during zip creation.");
            // getCause of UncheckedIOException is always an IOException, so the method's throws
            // clause still holds.
            throw e.getCause(); // Re-throw the original IOException
        } catch (IOException e) {
            logger.error("[Backup] Backup failed: " + e.getMessage());
            // Attempt to delete the potentially corrupted zip file
            Files.deleteIfExists(backupZipPath);
            throw e; // Re-throw the exception
        }
        return backupZipPath.toString();
    }

    /**
     * Restores the database and attachments from a zip backup file, performing a merge.
     * Existing data is preserved, and only missing data from the backup is added.
     *
     * @param backupZipPathString Path to the backup zip file.
     * @throws IOException If any file I/O error occurs during restore.
     * @throws SQLException If any database error occurs during merge.
     */
    public static void restoreBackup(String backupZipPathString) throws IOException, SQLException {
        Path backupZipPath = Paths.get(backupZipPathString);

        // Checked before the temp directory exists, so a bad path leaves nothing to clean up.
        if (!Files.exists(backupZipPath) || !Files.isRegularFile(backupZipPath)) {
            throw new FileNotFoundException("Backup file not found or is not a valid file: " + backupZipPathString);
        }

        // --- Prepare temporary directory for extraction ---
        Path tempRestoreDir = Files.createTempDirectory("legal_restore_");
        logger.info("[Restore] Created temporary directory: " + tempRestoreDir);
        // Matches the "database/<db file name>" entry written by createBackupToPath; a backup from
        // a differently named database is reported as having no database.
        Path tempDbPath = tempRestoreDir.resolve(DB_ENTRY_PREFIX).resolve(DB_FILE_PATH.getFileName());
        Path tempAttachmentsPath = tempRestoreDir.resolve(ATTACHMENTS_ENTRY_PREFIX);

        try {
            // --- Extract the backup file to the temporary directory ---
            logger.info("[Restore] Extracting backup file: " + backupZipPath);
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(backupZipPath)))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Normalizing before the prefix check turns "../" segments into their real
                    // target, so an entry such as "../x" fails startsWith and stops the restore.
                    Path filePath = tempRestoreDir.resolve(entry.getName().replace('/', File.separatorChar)).normalize();
                    if (!filePath.startsWith(tempRestoreDir.normalize())) {
                        throw new IOException("Backup entry is outside the extraction directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(filePath);
                    } else {
                        // Ensure parent directories exist
                        Files.createDirectories(filePath.getParent());
                        try (OutputStream fos = new BufferedOutputStream(Files.newOutputStream(filePath))) {
                            byte[] buffer = new byte[4096];
                            int length;
                            // read returns -1 at the end of the current entry, not the whole
                            // archive.
                            while ((length = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
            logger.info("[Restore] Extraction complete.");

            // --- Merge Database ---
            if (Files.exists(tempDbPath)) {
                logger.info("[Restore] Merging database from: " + tempDbPath);
                mergeDatabase(tempDbPath);
            } else {
                logger.info("[Restore] No database file found in backup. Skipping database merge.");
            }

            // --- Merge Attachments ---
            if (Files.exists(tempAttachmentsPath) && Files.isDirectory(tempAttachmentsPath)) {
                logger.info("[Restore] Merging attachments from: " + tempAttachmentsPath);
                mergeAttachments(tempAttachmentsPath, ATTACHMENTS_BASE_PATH);
            } else {
                logger.info("[Restore] No attachments directory found in backup. Skipping attachments merge.");
            }
            if (Files.isDirectory(tempRestoreDir.resolve(UNIFIED_ATTACHMENTS_ENTRY_PREFIX))) {
                mergeAttachments(tempRestoreDir.resolve(UNIFIED_ATTACHMENTS_ENTRY_PREFIX), AppPaths.ATTACHMENTS_DIR);
            }

            logger.info("[Restore] Restore process completed successfully.");

        } catch (IOException | SQLException e) {
            logger.error("[Restore] Restore failed: " + e.getMessage());
            e.printStackTrace();
            throw e; // Re-throw
        } finally {
            // --- Clean up temporary directory ---
            logger.info("[Restore] Cleaning up temporary directory: " + tempRestoreDir);
            try {
                // Custom recursive delete helper
                FileUtils.deleteDirectory(tempRestoreDir);
            } catch (IOException e) {
                logger.error("[Restore] Warning: Failed to delete temporary directory " + tempRestoreDir + ": " + e.getMessage());
                // Non-fatal error, but log it.
            }
        }
    }

    /** Merges data from an extracted backup database into the live database. */
    private static void mergeDatabase(Path backupDbPath) throws SQLException {
        String backupDbUrl = "jdbc:sqlite:" + backupDbPath.toString();
        Connection mainConn = null;
        Connection backupConn = null;

        try {
            mainConn = DatabaseManager.getConnection();
            // All tables merge in one transaction: one failed insert rolls back every table.
            mainConn.setAutoCommit(false); // Start transaction

            backupConn = DriverManager.getConnection(backupDbUrl);

            // Every table of the backup, parents before the tables that point at them (e.g. clients
            // and lawsuits before lawsuit_client_roles), each by its own primary key.
            for (Map.Entry<String, String> table : tablesParentsFirst(backupConn).entrySet()) {
                logger.info("[RestoreDB] Merging '" + table.getKey() + "' table...");
                mergeTable(mainConn, backupConn, table.getKey(), table.getValue());
            }

            mainConn.commit(); // Commit changes
            logger.info("[RestoreDB] Database merge committed successfully.");

        } catch (SQLException e) {
            logger.error("[RestoreDB] Database merge failed: " + e.getMessage());
            if (mainConn != null) {
                try {
                    logger.error("[RestoreDB] Rolling back changes...");
                    mainConn.rollback();
                } catch (SQLException ex) {
                    logger.error("[RestoreDB] Error during rollback: " + ex.getMessage());
                }
            }
            throw e; // Re-throw the original exception
        } finally {
            // Closing happens after commit or rollback, so no half-done transaction is left open.
            DatabaseManager.closeConnection(mainConn);
            if (backupConn != null) try {
                backupConn.close();
            } catch (SQLException e) { /* ignore */ }
            // The temp db file itself is removed by deleteDirectory in restoreBackup
        }
    }

    /**
     * The backup's tables, each with its primary key (its columns joined by "," when it has several),
     * parents first: a table's depth is one more than the deepest table its foreign keys point at.
     */
    private static Map<String, String> tablesParentsFirst(Connection backupConn) throws SQLException {
        String sql = "WITH RECURSIVE t(name) AS (SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'), "
                + "fk(child, parent) AS (SELECT t.name, f.\"table\" FROM t, pragma_foreign_key_list(t.name) f WHERE f.\"table\" <> t.name), "
                + "depth(name, d) AS (SELECT name, 0 FROM t UNION SELECT fk.child, depth.d + 1 FROM depth JOIN fk ON fk.parent = depth.name WHERE depth.d < 100) "
                + "SELECT name, (SELECT group_concat(name) FROM (SELECT name FROM pragma_table_info(depth.name) WHERE pk > 0 ORDER BY pk)) "
                + "FROM depth GROUP BY name ORDER BY max(d), name";
        Map<String, String> tables = new LinkedHashMap<>();
        try (Statement stmt = backupConn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) tables.put(rs.getString(1), rs.getString(2));
        }
        return tables;
    }

    /** Merges a single table from backup DB to main DB. */
    private static void mergeTable(Connection mainConn, Connection backupConn, String tableName, String primaryKeyColumn) throws SQLException {
        // Table and key names are put straight into SQL: only the names of the backup's own schema
        // (tablesParentsFirst) should reach here.
        if (primaryKeyColumn == null) {
            logger.error("[RestoreDB] Warning: Skipping table '" + tableName + "' because it declares no primary key.");
            return;
        }
        String selectSql = "SELECT * FROM " + tableName;
        try (Statement backupStmt = backupConn.createStatement();
             ResultSet backupRs = backupStmt.executeQuery(selectSql)) {

            int insertCount = 0;
            int skipCount = 0;
            // A key of several columns (e.g. related_lawsuits) is matched on all of them
            String[] keyColumns = primaryKeyColumn.split(",");

            while (backupRs.next()) {
                Map<String, Object> backupData = getRowData(backupRs);
                Object pkValue = keyColumns.length == 1 ? backupData.get(primaryKeyColumn) : Arrays.stream(keyColumns).map(backupData::get).toList();

                // A row with a NULL key cannot be matched against the live database, so it is
                // counted as skipped rather than inserted.
                if (pkValue == null) {
                    logger.error("[RestoreDB] Warning: Skipping row in table '" + tableName + "' with NULL primary key.");
                    skipCount++;
                    continue;
                }

                // Check if row with this primary key exists in the main DB
                if (!existsInMain(mainConn, tableName, primaryKeyColumn, pkValue)) {
                    // Row doesn't exist, insert it
                    try {
                        insertRow(mainConn, tableName, backupData);
                        insertCount++;
                    } catch (SQLException insertEx) {
                        logger.error("[RestoreDB] Failed to insert row into " + tableName + " with " + primaryKeyColumn + "=" + pkValue + ": " + insertEx.getMessage());
                        // Rethrowing lets mergeDatabase roll back the whole merge instead of
                        // leaving some rows inserted.
                        throw insertEx; // Stop the whole process on insert error
                    }
                } else {
                    // Row exists, skip it
                    skipCount++;
                }
            }
            logger.info("[RestoreDB] Merged table '" + tableName + "'. Inserted: " + insertCount + ", Skipped: " + skipCount);
        }
    }

    /** Retrieves data for the current row in a ResultSet. */
    private static Map<String, Object> getRowData(ResultSet rs) throws SQLException {
        // Keys are column names, so the same name appearing twice keeps only the last value.
        Map<String, Object> rowData = new HashMap<>();
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            String columnName = metaData.getColumnName(i);
            Object value = rs.getObject(i);
            rowData.put(columnName, value);
        }
        return rowData;
    }

    /** Checks if a row with the given primary key exists in the main database. */
    private static boolean existsInMain(Connection mainConn, String tableName, String primaryKeyColumn, Object primaryKeyValue) throws SQLException {
        String sql = "SELECT 1 FROM " + tableName + " WHERE (" + primaryKeyColumn + ") = (" + "?,".repeat(primaryKeyColumn.split(",").length - 1) + "?)";
        try (PreparedStatement pstmt = mainConn.prepareStatement(sql)) {

            // Determine SQL type for PreparedStatement based on Java type
            if (primaryKeyValue instanceof Integer) {
                pstmt.setInt(1, (Integer) primaryKeyValue);
            } else if (primaryKeyValue instanceof Long) {
                pstmt.setLong(1, (Long) primaryKeyValue);
            } else if (primaryKeyValue instanceof String) {
                pstmt.setString(1, (String) primaryKeyValue);
            } else if (primaryKeyValue instanceof List<?> values) {
                for (int i = 0; i < values.size(); i++) pstmt.setObject(i + 1, values.get(i));
            } else {
                pstmt.setObject(1, primaryKeyValue); // General fallback
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next(); // Returns true if at least one row exists
            }
        }
    }

    /** Inserts a row into the main database using data from the backup. */
    private static void insertRow(Connection mainConn, String tableName, Map<String, Object> rowData) throws SQLException {
        if (rowData.isEmpty()) {
            return;
        }

        StringBuilder columns = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        boolean first = true;
        // keySet and values of the same unmodified HashMap iterate in matching order, which keeps
        // each column paired with its placeholder.
        for (String column : rowData.keySet()) {
            if (!first) {
                columns.append(", ");
                placeholders.append(", ");
            }
            // Quote column names just in case they are reserved words
            columns.append("\"").append(column).append("\"");
            placeholders.append("?");
            first = false;
        }

        String sql = "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + placeholders + ")";

        try (PreparedStatement pstmt = mainConn.prepareStatement(sql)) {
            int index = 1;
            for (Object value : rowData.values()) {
                // Let PreparedStatement handle the type mapping based on the Java object type
                pstmt.setObject(index++, value);
            }
            pstmt.executeUpdate();
        }
    }

    /** Merges attachments from the backup directory into the live attachments directory. */
    private static void mergeAttachments(Path extractedBackupAttachmentsPath, Path targetAttachmentsBase) throws IOException {
        // Ensure the target base directory exists
        Files.createDirectories(targetAttachmentsBase);

        Files.walkFileTree(extractedBackupAttachmentsPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Calculate corresponding target directory path
                Path relativePath = extractedBackupAttachmentsPath.relativize(dir);
                // Resolving by string moves the relative path onto the target's filesystem.
                Path targetDir = targetAttachmentsBase.resolve(relativePath.toString());
                Files.createDirectories(targetDir); // Ensure target subdirectories exist
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relativePath = extractedBackupAttachmentsPath.relativize(file);
                Path potentialDestPath = targetAttachmentsBase.resolve(relativePath.toString());
                Path finalDestPath = potentialDestPath;
                int counter = 1;

                // Handle potential name conflicts
                while (Files.exists(finalDestPath)) {
                    String originalName = potentialDestPath.getFileName().toString();
                    String baseName = originalName;
                    String extension = "";
                    int dotIndex = originalName.lastIndexOf('.');
                    // A leading dot (".env") or trailing dot counts as no extension, so the suffix
                    // goes at the end.
                    if (dotIndex > 0 && dotIndex < originalName.length() - 1) {
                        baseName = originalName.substring(0, dotIndex);
                        extension = originalName.substring(dotIndex);
                    }
                    // Generate new name like "filename_restore_1.ext"
                    String newName = baseName + "_restore_" + counter + extension;
                    finalDestPath = potentialDestPath.resolveSibling(newName);
                    counter++;
                    // At most 100 candidate names are tried before the restore fails.
                    if (counter > 100) {
                        throw new IOException("Failed to generate unique name for restoring file: " + potentialDestPath);
                    }
                }

                // Copy the file
                try {
                    Files.copy(file, finalDestPath);
                    if (!finalDestPath.equals(potentialDestPath)) {
                        logger.info("[RestoreAtt] Copied and renamed duplicate: " + relativePath + " -> " + finalDestPath.getFileName());
                    }
                } catch (IOException e) {
                    // Log the error and continue with other files
                    logger.error("[RestoreAtt] Failed to copy attachment '" + relativePath + "': " + e.getMessage());
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                logger.error("[RestoreAtt] Failed to access path during merge: " + file + " - " + exc.getMessage());
                return FileVisitResult.CONTINUE; // Continue walking
            }
        });

        logger.info("[RestoreAtt] Attachment merge process completed.");
    }


    /**
     * Helper method to add a file or directory to the zip output stream.
     * Handles setting the correct entry name within the zip.
     */
    private static void addToZip(ZipOutputStream zos, Path sourcePath, String entryPath) throws IOException {
        // Use '/' explicitly for zip entries, regardless of OS
        entryPath = entryPath.replace(File.separatorChar, '/');

        if (Files.isDirectory(sourcePath)) {
            // Handle directories: Ensure entry name ends with '/'
            if (!entryPath.endsWith("/")) {
                entryPath += "/";
            }
            ZipEntry dirEntry = new ZipEntry(entryPath);
            zos.putNextEntry(dirEntry);
            zos.closeEntry();
        } else if (Files.isRegularFile(sourcePath)) {
            ZipEntry fileEntry = new ZipEntry(entryPath);
            zos.putNextEntry(fileEntry);
            // Use try-with-resources for the input stream
            try (InputStream fis = new BufferedInputStream(Files.newInputStream(sourcePath))) {
                byte[] buffer = new byte[4096]; // Use a buffer
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
            }
            zos.closeEntry();
        } else {
            // Symbolic links or other file types are skipped
            logger.error("[Zip] Skipping unsupported file type or non-existent path: " + sourcePath);
        }
    }

    // Helper class for recursive directory deletion
    public static class FileUtils {
        /**
         * Reverse path order puts children before their parents, so each directory is empty when
         * it is deleted.
         */
        public static void deleteDirectory(Path directory) throws IOException {
            if (Files.exists(directory)) {
                // Walk the directory tree in reverse order (files before directories)
                try (Stream<Path> walk = Files.walk(directory)) {
                    walk.sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    Files.delete(path);
                                } catch (IOException e) {
                                    // Log the failure and stop deleting
                                    logger.error("Failed to delete path: " + path + " - " + e.getMessage());
                                    // The first failure stops the deletion and surfaces as the
                                    // IOException.
                                    throw new UncheckedIOException(e);
                                }
                            });
                } catch (UncheckedIOException e) {
                    // Re-throw the original IOException
                    throw e.getCause();
                }
            }
        }
    }
}
