/*
 * Ensures attachments has an entity_name column, then fills it for existing attachments whose name
 * is null or empty, taking the name from the parent row each attachment points to. up adds the
 * column first, because every later query filters on and writes entity_name. It then calls
 * backfillEntityType once per entity type, fourteen in all, each with its parent table and a SQL
 * expression that builds a display name. Missing parent tables and types with nothing pending are
 * skipped, so a rerun only touches rows that are still unnamed.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * يضيف عمود entity_name إلى جدول attachments إن كان مفقوداً، ويعبّئه
 * للمرفقات الموجودة اعتماداً على أسماء الكيانات في الجداول الأب.
 */
public class V4__BackfillLegacyAttachments implements Migration {

    private static final Logger logger = LoggerFactory.getLogger(V4__BackfillLegacyAttachments.class);

    @Override
    public String getVersion() {
        return "V4";
    }

    @Override
    public String getDescription() {
        return "إضافة عمود entity_name وتعبئة بيانات الكيانات القديمة في جدول المرفقات";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // إضافة عمود entity_name إن لم يكن موجوداً
        if (!columnExists(conn, "attachments", "entity_name")) {
            // The column must exist before the backfill, since every count, fetch and update below
            // reads or writes entity_name.
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("ALTER TABLE attachments ADD COLUMN entity_name TEXT");
                logger.info("تمت إضافة عمود entity_name إلى جدول attachments");
            }
        }

        // Each nameExpr is spliced into a SELECT, so it may be any SQL expression over the parent
        // row. COALESCE keeps a null case number from nulling the whole concatenation: court_name
        // 'Court A' with case_number NULL yields 'Court A ', trimmed to 'Court A' before storage,
        // while a null court_name still yields NULL and the row stays unnamed.
        backfillEntityType(conn, "LAWSUIT", "lawsuits", "(court_name || ' ' || COALESCE(case_number,''))");
        backfillEntityType(conn, "CLIENT", "clients", "name");
        backfillEntityType(conn, "TASK", "administrative_tasks", "title");
        backfillEntityType(conn, "EXPERT", "experts", "name");
        // session_date is cast to TEXT before it is joined to the prefix.
        backfillEntityType(conn, "SESSION", "judicial_sessions", "('جلسة ' || COALESCE(CAST(session_date AS TEXT),''))");
        backfillEntityType(conn, "INVESTIGATION", "prosecution_investigations", "('تحقيق ' || COALESCE(investigation_date,''))");
        backfillEntityType(conn, "EXECUTION", "execution_procedures", "procedure_type");
        backfillEntityType(conn, "JUDGMENT", "judgments", "('حكم ' || COALESCE(case_number,''))");
        backfillEntityType(conn, "POLICE_REPORT", "police_reports", "('محضر ' || COALESCE(report_number,''))");
        backfillEntityType(conn, "COMPANY", "companies", "proposed_name");
        backfillEntityType(conn, "LITIGANT", "litigants", "name");
        backfillEntityType(conn, "OPPOSING_COUNSEL", "opposing_counsel", "name");
        backfillEntityType(conn, "POWER_OF_ATTORNEY", "power_of_attorney", "poa_number");
        backfillEntityType(conn, "LAWYER", "lawyers", "name");
    }

    /**
     * يُعبّئ entity_name للمرفقات من نوع معين اعتماداً على الجدول الأب.
     */
    private void backfillEntityType(Connection conn,
                                    String entityType,
                                    String targetTable,
                                    String nameExpr) throws SQLException {
        // A missing parent table is skipped with a debug log instead of failing, so databases
        // without that table still migrate.
        if (!tableExists(conn, targetTable)) {
            logger.debug("الجدول {} غير موجود — تخطّي تعبئة entity_name لـ {}", targetTable, entityType);
            return;
        }

        // عدد الصفوف التي تحتاج تعبئة
        String countSql = "SELECT COUNT(*) FROM attachments "
                + "WHERE entity_type = '" + entityType + "' AND (entity_name IS NULL OR entity_name = '')";
        // pending stays 0 when the count returns no row; it is used only to skip the type early
        // and for the log line.
        int pending = 0;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(countSql)) {
            if (rs.next()) pending = rs.getInt(1);
        }
        if (pending == 0) {
            logger.debug("لا توجد صفوف تحتاج تعبئة لـ {}", entityType);
            return;
        }

        logger.info("تعبئة {} صف من نوع {}...", pending, entityType);

        // نقرأ المرفقات ذات entity_name الفارغ واحداً واحداً لربطها بالاسم المناسب
        String nameLookupSql = "SELECT " + nameExpr + " FROM " + targetTable + " WHERE id = ?";
        String fetchSql = "SELECT id, entity_id FROM attachments "
                + "WHERE entity_type = '" + entityType + "' AND (entity_name IS NULL OR entity_name = '')";

        try (Statement fetchStmt = conn.createStatement();
             ResultSet rows = fetchStmt.executeQuery(fetchSql)) {
            // The lookup binds only the entity id, while the table and name expression are fixed
            // strings from up. Both statements are prepared once, reused for every attachment of
            // this type, and closed in the finally block after the loop.
            PreparedStatement nameStmt = conn.prepareStatement(nameLookupSql);
            PreparedStatement updateStmt = conn.prepareStatement(
                    "UPDATE attachments SET entity_name = ? WHERE id = ?");
            try {
                while (rows.next()) {
                    int attachmentId = rows.getInt("id");
                    int entityId = rows.getInt("entity_id");
                    String name = null;
                    // A failed name lookup leaves name null, so this attachment is skipped and the
                    // loop continues; a failing UPDATE is not caught and stops the migration.
                    try {
                        nameStmt.setInt(1, entityId);
                        try (ResultSet nameRs = nameStmt.executeQuery()) {
                            if (nameRs.next()) {
                                name = nameRs.getString(1);
                            }
                        }
                    } catch (SQLException e) {
                        // نتجاوز الصف بهدوء عند فشل جلب الاسم
                        logger.debug("تعذّر جلب اسم الكيان {} للصف {}: {}", entityId, attachmentId, e.getMessage());
                    }
                    // Null, blank and the literal text "null" are not written, so such rows keep
                    // an empty name and are picked up again on the next run; the stored value is
                    // trimmed.
                    if (name != null && !name.trim().isEmpty() && !name.trim().equals("null")) {
                        updateStmt.setString(1, name.trim());
                        updateStmt.setInt(2, attachmentId);
                        updateStmt.executeUpdate();
                    }
                }
            } finally {
                nameStmt.close();
                updateStmt.close();
            }
        }
    }

    /**
     * Looks the column up through JDBC metadata with both names upper-cased, and returns true when
     * at least one matching column row comes back.
     */
    private boolean columnExists(Connection conn, String table, String column) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
            return rs.next();
        }
    }

    /**
     * Same metadata approach for tables: true when getTables returns any row for the upper-cased
     * name.
     */
    private boolean tableExists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        }
    }
}
