/*
 * Schema migration V9 that only adds indexes, on judicial sessions, calendar events, powers of
 * attorney, company expiry dates, lawsuits, administrative tasks and client names. Each is created
 * with CREATE INDEX IF NOT EXISTS, so a rerun creates nothing new. It adds no tables or columns,
 * so every indexed table and column must already exist or that statement fails with SQLException.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * V9: فهارس لمسارات الإقلاع الساخنة (جلسات/تقويم/توكيلات/شركات/قضايا/مهام/عملاء).
 * idempotent عبر CREATE INDEX IF NOT EXISTS.
 * لا تعديل على قاعدة البيانات الحالية سوى إضافة فهارس.
 */
public class V9__StartupIndexes implements Migration {

    @Override public String getVersion() { return "V9"; }
    @Override public String getDescription() {
        return "فهارس مسارات الإقلاع الساخنة (جلسات/تقويم/توكيلات/شركات/قضايا/مهام)";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // All fourteen statements share one Statement closed by try-with-resources. An exception
        // on any index stops the ones after it, while those already created stay unless the caller
        // rolls back.
        try (Statement stmt = conn.createStatement()) {
            // 1) الجلسات
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_sessions_lawsuit_next " +
                "ON judicial_sessions(lawsuit_id, next_session_date)");
            // The composite index above leads with lawsuit_id, so it cannot serve queries that
            // filter or sort on next_session_date alone; this second index covers those.
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_sessions_date " +
                "ON judicial_sessions(next_session_date)");

            // 2) تقويم المواعيد
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_calendar_date_notify " +
                "ON calendar_events(event_date, notification_enabled)");

            // 3) التوكيلات
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_poa_expiry " +
                "ON power_of_attorney(expiry_date)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_poa_client " +
                "ON power_of_attorney(client_id)");

            // 4) الشركات: تواريخ الانتهاء
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_companies_register_expiry " +
                "ON companies(register_expiry_date)");
            // Each expiry date gets its own index because SQLite can use a single-column index for
            // a range on any one of them. A single composite index would help only a query on its
            // leading column.
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_companies_tax_expiry " +
                "ON companies(tax_card_expiry_date)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_companies_chamber_expiry " +
                "ON companies(chamber_expiry_date)");

            // 5) القضايا: الفرز/البحث
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_lawsuits_case_code " +
                "ON lawsuits(case_code)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_lawsuits_case_number " +
                "ON lawsuits(case_number)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_lawsuits_client " +
                "ON lawsuits(client_id)");
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_lawsuits_court " +
                "ON lawsuits(court_name)");

            // 6) المهام حسب الاستحقاق والحالة
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_tasks_due_status " +
                "ON administrative_tasks(due_date, status)");

            // 7) البحث بأسماء العملاء
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_clients_name " +
                "ON clients(name)");
        }
    }
}
