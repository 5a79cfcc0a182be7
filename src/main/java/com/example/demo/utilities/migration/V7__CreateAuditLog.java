/*
 * Schema migration V7 that creates the audit_log table and then indexes its ts column in
 * descending order. Each row records an action with a required integer timestamp ts, an actor that
 * defaults to 'system', and optional entity_type, entity_id and details. Both statements use IF
 * NOT EXISTS, so running up again on a database that already has them changes nothing.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * V7: إنشاء جدول audit_log لتسجيل العمليات الحساسة.
 */
public class V7__CreateAuditLog implements Migration {

    @Override public String getVersion() { return "V7"; }
    @Override public String getDescription() {
        return "إنشاء جدول audit_log لتسجيل العمليات الحساسة";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS audit_log (" +
                "id           INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ts           INTEGER NOT NULL, " +
                "actor        TEXT NOT NULL DEFAULT 'system', " +
                "action       TEXT NOT NULL, " +
                "entity_type  TEXT, " +
                "entity_id    INTEGER, " +
                "details      TEXT" +
                ")"
            );
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_audit_log_ts ON audit_log(ts DESC)"
            );
        }
    }
}
