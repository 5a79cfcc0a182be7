/*
 * Moves legacy attachments into the central attachments table. up prepares schema and storage,
 * then reads four sources in order: folder columns, single-file columns, task_attachments rows,
 * and a power-of-attorney name backfill. Every found file goes through registerLegacyFile, which
 * copies it into AppPaths.ATTACHMENTS_DIR under a name derived from type, id and source path, then
 * inserts a row unless one with the same type, id and stored path exists, so reruns add neither
 * copies nor rows. Missing tables, columns or files are skipped; per-file IO errors are logged,
 * while SQL errors abort.
 */
package com.example.demo.utilities.migration;

import com.example.demo.service.AttachmentService;
import com.example.demo.utilities.AppPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy attachment consolidation migration.
 *
 * Brings legacy attachments into the central attachments table by:
 *
 * - adding entity_name and indexes when they are missing;
 * - reading known legacy folder/file fields from parent tables, copying the files
 *   into the central attachments directory and registering records;
 * - importing rows from task_attachments into the central attachments table;
 * - backfilling entity_name for power-of-attorney attachments.
 */
public class V5__UnifyLegacyAttachments implements Migration {

    private static final Logger logger = LoggerFactory.getLogger(V5__UnifyLegacyAttachments.class);

    @Override
    public String getVersion() {
        return "V5";
    }

    @Override
    public String getDescription() {
        return "توحيد المرفقات القديمة داخل جدول attachments المركزي";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // Schema and directory come first: insertIfMissing writes entity_name, and copyLegacyFile
        // stores into ATTACHMENTS_DIR. A directory that cannot be created aborts the migration as
        // an SQLException before any file is touched.
        ensureEntityNameColumn(conn);
        ensureIndexes(conn);
        ensureStorageDirectory();

        // FolderSpec arguments are the table, entity type, SQL name expression, folder column,
        // optional lawsuit and stage columns (null means not read), and the base directory for
        // relative paths.
        migrateFolderAttachments(conn, new FolderSpec("clients", "CLIENT", "name",
                "attachments_folder", null, null, AppPaths.DATA_DIR));
        migrateFolderAttachments(conn, new FolderSpec("companies", "COMPANY", "proposed_name",
                "attachments_folder", null, null, AppPaths.DATA_DIR));
        migrateFolderAttachments(conn, new FolderSpec("litigants", "LITIGANT", "name",
                "attachments_folder", "lawsuit_id", null, AppPaths.DATA_DIR));
        migrateFolderAttachments(conn, new FolderSpec("lawyers", "LAWYER", "name",
                "attachments_folder", null, null, AppPaths.DATA_DIR));
        migrateFolderAttachments(conn, new FolderSpec("execution_procedures", "EXECUTION", "procedure_type",
                "attachments_folder", "lawsuit_id", "stage_id", AppPaths.DATA_DIR));

        // Judgment paths resolve against JUDGMENTS_DIR and power-of-attorney paths against
        // POA_DIR; the other sources use DATA_DIR.
        migrateSingleFileAttachments(conn, new SingleFileSpec("judgments", "JUDGMENT",
                "('حكم ' || COALESCE(case_number,''))", "attachment_path", "lawsuit_id", "stage_id", AppPaths.JUDGMENTS_DIR));
        migrateSingleFileAttachments(conn, new SingleFileSpec("power_of_attorney", "POWER_OF_ATTORNEY",
                "poa_number", "document_path", null, null, AppPaths.POA_DIR));
        // Police reports and investigations keep their lawsuit link in case_id, which the query
        // aliases to lawsuit_id.
        migrateSingleFileAttachments(conn, new SingleFileSpec("police_reports", "POLICE_REPORT",
                "('محضر ' || COALESCE(report_number,''))", "document_path", "case_id", "stage_id", AppPaths.DATA_DIR));
        migrateSingleFileAttachments(conn, new SingleFileSpec("prosecution_investigations", "INVESTIGATION",
                "('تحقيق ' || COALESCE(investigation_date,''))", "document_path", "case_id", "stage_id",
                AppPaths.DATA_DIR));

        migrateTaskAttachments(conn);
        // Rows inserted above always carry a non-blank name because of the fallback in
        // normalizeEntityName, so this backfill only reaches power-of-attorney attachments that
        // were already unnamed.
        backfillPowerOfAttorneyNames(conn);
    }

    private void migrateFolderAttachments(Connection conn, FolderSpec spec) throws SQLException {
        // Without the table or its folder column there is nothing to read, so this spec is
        // skipped.
        if (!tableExists(conn, spec.tableName()) || !columnExists(conn, spec.tableName(), spec.folderColumn())) {
            return;
        }

        // Optional link columns are selected only when present; when absent, nullableInt returns
        // null without touching the result set.
        boolean hasLawsuit = spec.lawsuitColumn() != null && columnExists(conn, spec.tableName(), spec.lawsuitColumn());
        boolean hasStage = spec.stageColumn() != null && columnExists(conn, spec.tableName(), spec.stageColumn());

        // For litigants this builds: SELECT id, name AS entity_name, attachments_folder,
        // lawsuit_id AS lawsuit_id FROM litigants WHERE attachments_folder IS NOT NULL AND
        // TRIM(attachments_folder) <> ''.
        String sql = "SELECT id, " + spec.nameExpression() + " AS entity_name, " + spec.folderColumn()
                + (hasLawsuit ? ", " + spec.lawsuitColumn() + " AS lawsuit_id" : "")
                + (hasStage ? ", " + spec.stageColumn() + " AS stage_id" : "")
                + " FROM " + spec.tableName()
                + " WHERE " + spec.folderColumn() + " IS NOT NULL AND TRIM(" + spec.folderColumn() + ") <> ''";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int entityId = rs.getInt("id");
                String folderValue = rs.getString(spec.folderColumn());
                Path folder = resolvePath(folderValue, spec.baseDir());
                // Rows whose folder does not resolve or is not a directory are skipped without
                // logging.
                if (folder == null || !Files.isDirectory(folder)) {
                    continue;
                }

                Integer lawsuitId = nullableInt(rs, "lawsuit_id", hasLawsuit);
                Integer stageId = nullableInt(rs, "stage_id", hasStage);
                // A blank name falls back to a label such as 'CLIENT #7', so every registered row
                // has a name.
                String entityName = normalizeEntityName(rs.getString("entity_name"), spec.entityType(), entityId);

                // Files.list is not recursive, so only regular files directly inside the folder
                // are registered and subfolders are ignored.
                for (Path file : listRegularFiles(folder)) {
                    registerLegacyFile(conn, spec.entityType(), entityId, entityName, lawsuitId, stageId, file);
                }
            }
        }
    }

    private void migrateSingleFileAttachments(Connection conn, SingleFileSpec spec) throws SQLException {
        if (!tableExists(conn, spec.tableName()) || !columnExists(conn, spec.tableName(), spec.pathColumn())) {
            return;
        }

        boolean hasLawsuit = spec.lawsuitColumn() != null && columnExists(conn, spec.tableName(), spec.lawsuitColumn());
        boolean hasStage = spec.stageColumn() != null && columnExists(conn, spec.tableName(), spec.stageColumn());

        String sql = "SELECT id, " + spec.nameExpression() + " AS entity_name, " + spec.pathColumn()
                + (hasLawsuit ? ", " + spec.lawsuitColumn() + " AS lawsuit_id" : "")
                + (hasStage ? ", " + spec.stageColumn() + " AS stage_id" : "")
                + " FROM " + spec.tableName()
                + " WHERE " + spec.pathColumn() + " IS NOT NULL AND TRIM(" + spec.pathColumn() + ") <> ''";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int entityId = rs.getInt("id");
                Path file = resolvePath(rs.getString(spec.pathColumn()), spec.baseDir());
                // Unlike the folder case, the path must point at an existing regular file.
                if (file == null || !Files.isRegularFile(file)) {
                    continue;
                }

                Integer lawsuitId = nullableInt(rs, "lawsuit_id", hasLawsuit);
                Integer stageId = nullableInt(rs, "stage_id", hasStage);
                String entityName = normalizeEntityName(rs.getString("entity_name"), spec.entityType(), entityId);
                registerLegacyFile(conn, spec.entityType(), entityId, entityName, lawsuitId, stageId, file);
            }
        }
    }

    private void migrateTaskAttachments(Connection conn) throws SQLException {
        if (!tableExists(conn, "task_attachments")) {
            return;
        }

        // The LEFT JOIN keeps attachments whose task row is gone: entity_name then comes back null
        // and falls back to 'TASK #id', and the lawsuit and stage links become null.
        String sql = """
                SELECT ta.task_id AS entity_id,
                       ta.file_name,
                       ta.file_path,
                       ta.file_size,
                       ta.upload_date,
                       at.title AS entity_name,
                       at.lawsuit_id,
                       at.stage_id
                FROM task_attachments ta
                LEFT JOIN administrative_tasks at ON at.id = ta.task_id
                WHERE ta.file_path IS NOT NULL AND TRIM(ta.file_path) <> ''
                """;

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int taskId = rs.getInt("entity_id");
                // Relative task file paths resolve against DATA_DIR.
                Path file = resolvePath(rs.getString("file_path"), AppPaths.DATA_DIR);
                if (file == null || !Files.isRegularFile(file)) {
                    continue;
                }

                String entityName = normalizeEntityName(rs.getString("entity_name"), "TASK", taskId);
                // Availability is passed as true because the query always selects these columns.
                Integer lawsuitId = nullableInt(rs, "lawsuit_id", true);
                Integer stageId = nullableInt(rs, "stage_id", true);
                registerLegacyFile(conn, "TASK", taskId, entityName, lawsuitId, stageId, file);
            }
        }
    }

    private void registerLegacyFile(Connection conn,
                                    String entityType,
                                    int entityId,
                                    String entityName,
                                    Integer lawsuitId,
                                    Integer stageId,
                                    Path sourceFile) throws SQLException {
        try {
            // copyLegacyFile returns null when the source is not a regular file, and then nothing
            // is inserted.
            Path storedFile = copyLegacyFile(sourceFile, entityType, entityId);
            if (storedFile == null) {
                return;
            }

            // The row keeps the source file's own name while file_path points at the copy;
            // getFileName is null only for a path with no name elements, hence the 'attachment'
            // default.
            String fileName = sourceFile.getFileName() != null ? sourceFile.getFileName().toString() : "attachment";
            long fileSize = java.nio.file.Files.size(storedFile);
            // Size is read from the copy, the upload date from the source's last-modified time.
            long uploadDate = java.nio.file.Files.getLastModifiedTime(sourceFile).toMillis();
            insertIfMissing(conn, fileName, storedFile.toAbsolutePath().toString(), fileSize, uploadDate,
                    entityType, entityId, entityName, lawsuitId, stageId);
        } catch (IOException e) {
            logger.warn("Skipping legacy attachment {} for {}#{}: {}", sourceFile, entityType, entityId, e.getMessage());
        }
    }

    private Path copyLegacyFile(Path sourceFile, String entityType, int entityId) throws IOException {
        if (!java.nio.file.Files.isRegularFile(sourceFile)) {
            return null;
        }

        Files.createDirectories(AppPaths.ATTACHMENTS_DIR);

        // Hashing the normalized absolute source path makes the target name deterministic, so the
        // same source always maps to the same copy. For entity 7 the name has the form
        // LEGACY_<type>_7_<hex>_<name>, where type and name are the forms returned by
        // sanitizeFileName.
        String absoluteSource = sourceFile.toAbsolutePath().normalize().toString();
        // toUnsignedString with radix 16 renders even a negative hashCode as at most eight hex
        // digits, with no minus sign in the file name.
        String hash = Integer.toUnsignedString(absoluteSource.hashCode(), 16);
        String originalName = sourceFile.getFileName() != null ? sourceFile.getFileName().toString() : "attachment";
        String cleanName = AttachmentService.sanitizeFileName(originalName);
        String fileName = "LEGACY_" + AttachmentService.sanitizeFileName(entityType) + "_"
                + entityId + "_" + hash + "_" + cleanName;
        Path target = AppPaths.ATTACHMENTS_DIR.resolve(fileName);

        // An existing copy is reused, not overwritten; without this check Files.copy with no
        // options would throw FileAlreadyExistsException on a rerun.
        if (!Files.exists(target)) {
            Files.copy(sourceFile, target);
        }
        return target;
    }

    private void insertIfMissing(Connection conn,
                                 String fileName,
                                 String filePath,
                                 long fileSize,
                                 long uploadDate,
                                 String entityType,
                                 int entityId,
                                 String entityName,
                                 Integer lawsuitId,
                                 Integer stageId) throws SQLException {
        // INSERT ... SELECT with WHERE NOT EXISTS checks for a duplicate and inserts in one
        // statement; the key is entity type, entity id and the stored absolute path.
        String sql = """
                INSERT INTO attachments
                    (file_name, file_path, file_size, upload_date, entity_type, entity_id, entity_name, lawsuit_id, stage_id)
                SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?
                WHERE NOT EXISTS (
                    SELECT 1 FROM attachments
                    WHERE entity_type = ? AND entity_id = ? AND file_path = ?
                )
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, fileName);
            ps.setString(2, filePath);
            ps.setLong(3, fileSize);
            // A non-positive modification time is replaced with the current time.
            ps.setLong(4, uploadDate > 0 ? uploadDate : System.currentTimeMillis());
            ps.setString(5, entityType);
            ps.setInt(6, entityId);
            ps.setString(7, entityName);
            // Null, zero or negative link ids are stored as SQL NULL.
            setNullableInt(ps, 8, lawsuitId);
            setNullableInt(ps, 9, stageId);
            // Parameters 10 to 12 repeat type, id and path for the NOT EXISTS check.
            ps.setString(10, entityType);
            ps.setInt(11, entityId);
            ps.setString(12, filePath);
            ps.executeUpdate();
        }
    }

    private void backfillPowerOfAttorneyNames(Connection conn) throws SQLException {
        if (!tableExists(conn, "power_of_attorney")) {
            return;
        }

        // The EXISTS clause limits the update to attachments whose power of attorney has a
        // non-blank poa_number, so the subquery never writes NULL or an empty value; the number is
        // copied without trimming.
        String sql = """
                UPDATE attachments
                SET entity_name = (
                    SELECT poa_number
                    FROM power_of_attorney
                    WHERE power_of_attorney.id = attachments.entity_id
                )
                WHERE entity_type = 'POWER_OF_ATTORNEY'
                  AND (entity_name IS NULL OR TRIM(entity_name) = '')
                  AND EXISTS (
                    SELECT 1
                    FROM power_of_attorney
                    WHERE power_of_attorney.id = attachments.entity_id
                      AND poa_number IS NOT NULL
                      AND TRIM(poa_number) <> ''
                  )
                """;
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    private void ensureEntityNameColumn(Connection conn) throws SQLException {
        if (!columnExists(conn, "attachments", "entity_name")) {
            try (Statement stmt = conn.createStatement()) {
                // Guarded by columnExists so it does not fail when V4 has already added the
                // column.
                stmt.executeUpdate("ALTER TABLE attachments ADD COLUMN entity_name TEXT");
            }
        }
    }

    private void ensureIndexes(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets these statements run on every execution without error.
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_attachments_entity ON attachments(entity_type, entity_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_attachments_lawsuit ON attachments(lawsuit_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_attachments_stage ON attachments(stage_id)");
        }
    }

    private void ensureStorageDirectory() throws SQLException {
        try {
            Files.createDirectories(AppPaths.ATTACHMENTS_DIR);
        } catch (IOException e) {
            throw new SQLException("Cannot create attachments directory: " + AppPaths.ATTACHMENTS_DIR, e);
        }
    }

    /**
     * Null or blank input gives null. The stored value is trimmed, absolute paths are only
     * normalized, and relative ones resolve against baseDir, so ' docs/a.pdf ' with base DATA_DIR
     * becomes DATA_DIR/docs/a.pdf.
     */
    private Path resolvePath(String rawPath, Path baseDir) {
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }
        Path path = Path.of(rawPath.trim());
        if (path.isAbsolute()) {
            return path.normalize();
        }
        return baseDir.resolve(path).normalize();
    }

    /**
     * A listing failure is logged and yields an empty list, so that folder contributes nothing and
     * the migration goes on.
     */
    private List<Path> listRegularFiles(Path folder) {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(folder)) {
            stream.filter(java.nio.file.Files::isRegularFile).forEach(files::add);
        } catch (IOException e) {
            logger.warn("Cannot list legacy attachment folder {}: {}", folder, e.getMessage());
        }
        return files;
    }

    /**
     * Returns the trimmed value, or 'TYPE #id' for null, blank or any casing of 'null': ' Main
     * Office ' becomes 'Main Office', while 'NULL' for CLIENT 5 becomes 'CLIENT #5'.
     */
    private String normalizeEntityName(String value, String entityType, int entityId) {
        if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
            return value.trim();
        }
        return entityType + " #" + entityId;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells the cases apart; zero and negative ids are
     * also treated as no link.
     */
    private Integer nullableInt(ResultSet rs, String column, boolean available) throws SQLException {
        if (!available) {
            return null;
        }
        int value = rs.getInt(column);
        return rs.wasNull() || value <= 0 ? null : value;
    }

    private void setNullableInt(PreparedStatement ps, int index, Integer value) throws SQLException {
        if (value == null || value <= 0) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    /**
     * Matches the table name exactly against the entries of sqlite_master whose type is 'table'.
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (rs.next()) {
                if (columnName.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A FolderSpec column names a directory whose regular files are all attached to the row, while
     * a SingleFileSpec column names one file; both carry the SQL name expression and the base
     * directory for relative paths.
     */
    private record FolderSpec(String tableName, String entityType, String nameExpression,
                              String folderColumn, String lawsuitColumn, String stageColumn, Path baseDir) {}

    private record SingleFileSpec(String tableName, String entityType, String nameExpression,
                                  String pathColumn, String lawsuitColumn, String stageColumn, Path baseDir) {}
}
