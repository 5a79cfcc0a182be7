package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * الإصدار 3: إضافة عمودي task_id و expense_source إلى جدول lawsuit_expenses
 * لربط مصروفات المهام بأستاذ المستحقات المالية.
 *
 * يمكّن هذا الربط من:
 * - معرفة أي مصروف نشأ عن مهمة محددة
 * - الإبقاء على المصروفات اليدوية بدون task_id (NULL)
 */
public class V3__LinkTaskExpensesToLedger implements Migration {

    @Override
    public String getVersion() { return "V3"; }

    @Override
    public String getDescription() {
        return "إضافة عمود task_id لجدول lawsuit_expenses لربط مصروفات المهام بالأستاذ المالي";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // Existing rows get NULL here and 'MANUAL' below from the column defaults, which marks
        // them as expenses not tied to a task.
        addColumnIfNotExists(conn, "lawsuit_expenses", "task_id", "INTEGER DEFAULT NULL");
        addColumnIfNotExists(conn, "lawsuit_expenses", "expense_source", "TEXT DEFAULT 'MANUAL'");
    }

    private void addColumnIfNotExists(Connection conn, String table, String column, String definition)
            throws SQLException {
        boolean exists = false;
        // Reading table_info first lets the migration run again without failing on a duplicate
        // column. If the table is missing, no rows come back and the ALTER throws.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // The name is compared ignoring case, as SQLite treats column names.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
