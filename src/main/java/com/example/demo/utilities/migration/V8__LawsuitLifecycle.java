package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * V8: إضافة منظومة دورة حياة القضية + أرشفة + ملفات تنفيذ ومدفوعاتها
 * + سجل تحولات الحالة + ترقية المراحل بين الدرجات.
 *
 * الأعمدة تُضاف فقط إذا لم تكن موجودة، لذا يمكن تشغيل الترقية بأمان على قاعدة قائمة.
 */
public class V8__LawsuitLifecycle implements Migration {

    @Override public String getVersion() { return "V8"; }
    @Override public String getDescription() {
        return "إضافة منظومة دورة حياة القضية وملفات التنفيذ والأرشفة والترقية بين الدرجات";
    }

    /**
     * Columns come first, tables next and the execution_procedures link last, so execution_files
     * already exists when a column referencing it is added. The NOT NULL lifecycle_status column
     * is accepted by SQLite's ADD COLUMN only because it carries the non-null default 'ACTIVE',
     * which every existing lawsuit row then reads back.
     */
    @Override
    public void up(Connection conn) throws SQLException {

        // ══════════════════════════════════════════════════════════
        // 1. توسيع جدول lawsuits
        // ══════════════════════════════════════════════════════════
        addColumnIfNotExists(conn, "lawsuits", "lifecycle_status", "TEXT NOT NULL DEFAULT 'ACTIVE'");
        addColumnIfNotExists(conn, "lawsuits", "archived_date", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "lawsuits", "archive_reason", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "lawsuits", "archive_notes", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "lawsuits", "closure_checklist_json", "TEXT DEFAULT NULL");

        // ══════════════════════════════════════════════════════════
        // 2. توسيع جدول litigation_stages
        // ══════════════════════════════════════════════════════════
        addColumnIfNotExists(conn, "litigation_stages", "closed_date", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "litigation_stages", "closed_reason", "TEXT DEFAULT NULL");
        // While foreign keys are enforced, SQLite lets ADD COLUMN take a REFERENCES clause only
        // when the default is NULL, so the explicit DEFAULT NULL has to stay. The column points
        // back into litigation_stages itself, from a stage to the stage it was promoted to.
        addColumnIfNotExists(conn, "litigation_stages", "promoted_to_stage_id",
                             "INTEGER REFERENCES litigation_stages(id) DEFAULT NULL");
        addColumnIfNotExists(conn, "litigation_stages", "judgment_served_date", "TEXT DEFAULT NULL");

        // One Statement serves all table and index DDL and is closed by try-with-resources. When
        // SQLite foreign key enforcement is on, deleting a lawsuit cascades to its status history
        // and execution files, and deleting an execution file cascades to its payments; stage_id
        // and judgment_id have no cascade.
        try (Statement stmt = conn.createStatement()) {

            // ══════════════════════════════════════════════════════
            // 3. جدول سجل تحولات الحالة
            // ══════════════════════════════════════════════════════
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS lawsuit_status_history (" +
                "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lawsuit_id    INTEGER NOT NULL REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "from_status   TEXT, " +
                "to_status     TEXT NOT NULL, " +
                "reason        TEXT, " +
                "notes         TEXT, " +
                "actor         TEXT NOT NULL DEFAULT 'system', " +
                "created_at    TEXT DEFAULT (datetime('now','localtime'))" +
                ")"
            );

            // ══════════════════════════════════════════════════════
            // 4. جدول ملفات التنفيذ
            // ══════════════════════════════════════════════════════
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS execution_files (" +
                "id                    INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lawsuit_id            INTEGER NOT NULL REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "stage_id              INTEGER REFERENCES litigation_stages(id), " +
                "judgment_id           INTEGER REFERENCES judgments(id), " +
                "file_number           TEXT NOT NULL, " +
                "execution_court       TEXT, " +
                "obligation_type       TEXT NOT NULL DEFAULT 'MONEY', " +
                "enforceability_basis  TEXT DEFAULT 'FINAL', " +
                "judgment_date         TEXT, " +
                "judgment_served_date  TEXT, " +
                "writ_issued_date      TEXT, " +
                "claimed_amount        REAL DEFAULT 0, " +
                "collected_amount      REAL DEFAULT 0, " +
                "status                TEXT NOT NULL DEFAULT 'UNDER_STUDY', " +
                "closed_date           TEXT, " +
                "close_reason          TEXT, " +
                "notes                 TEXT, " +
                "created_at            TEXT DEFAULT (datetime('now','localtime')), " +
                "updated_at            TEXT" +
                ")"
            );

            // ══════════════════════════════════════════════════════
            // 5. جدول مدفوعات التنفيذ
            // ══════════════════════════════════════════════════════
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS execution_payments (" +
                "id                INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "execution_file_id INTEGER NOT NULL REFERENCES execution_files(id) ON DELETE CASCADE, " +
                "amount            REAL NOT NULL, " +
                "payment_date      TEXT NOT NULL, " +
                "receipt_ref       TEXT, " +
                "notes             TEXT, " +
                "created_at        TEXT DEFAULT (datetime('now','localtime'))" +
                ")"
            );

            // ══════════════════════════════════════════════════════
            // 6. إنشاء الفهارس الأساسية
            // ══════════════════════════════════════════════════════
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_lawsuits_lifecycle " +
                "ON lawsuits(lifecycle_status)");
            // Each index matches a lookup column of the new tables: status history and execution
            // files by lawsuit_id, execution files also by status, and payments by
            // execution_file_id.
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_status_history_lawsuit " +
                "ON lawsuit_status_history(lawsuit_id)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_exec_files_lawsuit " +
                "ON execution_files(lawsuit_id)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_exec_files_status " +
                "ON execution_files(status)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_exec_payments_file " +
                "ON execution_payments(execution_file_id)");

        }

        // ══════════════════════════════════════════════════════
        // 7. ربط execution_procedures بملف التنفيذ
        // ══════════════════════════════════════════════════════
        addColumnIfNotExists(conn, "execution_procedures", "execution_file_id",
                             "INTEGER REFERENCES execution_files(id) DEFAULT NULL");
    }

    /** يضيف عمود فقط إذا غير موجود (استخدام SQLite pragma) */
    private void addColumnIfNotExists(Connection conn, String table, String column,
                                      String definition) throws SQLException {
        boolean exists = false;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Names are compared ignoring case because SQLite column names are
                // case-insensitive. An existing 'Archived_Date' therefore counts as
                // 'archived_date', and no duplicate-column error is raised.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement stmt = conn.createStatement()) {
                // Table, column and definition are joined with single spaces. For example, table
                // lawsuits, column archived_date and definition TEXT DEFAULT NULL give ALTER TABLE
                // lawsuits ADD COLUMN archived_date TEXT DEFAULT NULL.
                stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
