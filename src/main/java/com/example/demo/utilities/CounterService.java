/*
 * Keeps eight record counts in one SQLite row of app_counters, so they can be read without
 * counting each table. ensureInitialized creates the table and the row with id 1 when either is
 * missing, and every public path calls it first. getCounters reads the row. recalculateAllCounts
 * overwrites all counts from COUNT(*) queries in one transaction. The adjust methods change one
 * column by a delta: either on a connection the caller supplies and commits, or on a fresh
 * connection they commit themselves.
 */
package com.example.demo.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CounterService: maintains global counts for clients, lawsuits, sessions and related records.
 * Persists data in a dedicated table named app_counters (singleton row id=1).
 */
public class CounterService {
    private static final Logger logger = LoggerFactory.getLogger(CounterService.class);
    public static final int SINGLETON_ID = 1;

    /**
     * An immutable snapshot of the eight counter columns, in the same order as the SELECT in
     * getCounters and the constructor parameters.
     */
    public static class Counters {
        public final int clientCount;
        public final int lawsuitCount;
        public final int sessionCount;
        public final int executionProcedureCount;
        public final int policeReportCount;
        public final int expertCount;
        public final int administrativeTaskCount;
        public final int prosecutionInvestigationCount;

        public Counters(int clientCount, int lawsuitCount, int sessionCount,
                        int executionProcedureCount, int policeReportCount, int expertCount,
                        int administrativeTaskCount, int prosecutionInvestigationCount) {
            this.clientCount = clientCount;
            this.lawsuitCount = lawsuitCount;
            this.sessionCount = sessionCount;
            this.executionProcedureCount = executionProcedureCount;
            this.policeReportCount = policeReportCount;
            this.expertCount = expertCount;
            this.administrativeTaskCount = administrativeTaskCount;
            this.prosecutionInvestigationCount = prosecutionInvestigationCount;
        }

        // Helper method to get combined count for sessions and procedures
        public int getTotalSessionsAndProcedures() {
            // Leaves out clientCount and lawsuitCount. For example, sessions 3, execution
            // procedures 2 and 1 of each of the other four kinds give 3 + 2 + 4 = 9.
            return sessionCount + executionProcedureCount + policeReportCount + expertCount + administrativeTaskCount + prosecutionInvestigationCount;
        }
    }

    /**
     * Safe to run on every call: the table is created only if absent, and CHECK(id=1) allows no
     * row other than id 1. The row is inserted with all counts 0 only when it does not exist yet.
     * updated_at is Unix seconds times 1000, so it is in milliseconds but only to whole-second
     * precision.
     */
    public static void ensureInitialized(Connection conn) throws SQLException {
        // Create table if not exists
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS app_counters (" +
                "id INTEGER PRIMARY KEY CHECK(id=1)," +
                "client_count INTEGER NOT NULL DEFAULT 0," +
                "lawsuit_count INTEGER NOT NULL DEFAULT 0," +
                "session_count INTEGER NOT NULL DEFAULT 0," +
                "execution_procedure_count INTEGER NOT NULL DEFAULT 0," +
                "police_report_count INTEGER NOT NULL DEFAULT 0," +
                "expert_count INTEGER NOT NULL DEFAULT 0," +
                "administrative_task_count INTEGER NOT NULL DEFAULT 0," +
                "prosecution_investigation_count INTEGER NOT NULL DEFAULT 0," +
                "updated_at INTEGER" +
                ")"
            );
        }

        // Ensure singleton row exists
        String upsert = "INSERT INTO app_counters (id, client_count, lawsuit_count, session_count, execution_procedure_count, police_report_count, expert_count, administrative_task_count, prosecution_investigation_count, updated_at) " +
                "SELECT 1, 0, 0, 0, 0, 0, 0, 0, 0, CAST(strftime('%s','now')*1000 AS INTEGER) " +
                "WHERE NOT EXISTS (SELECT 1 FROM app_counters WHERE id = 1)";
        // Runs on the caller's connection, so whether this insert commits depends on that
        // connection's auto-commit state.
        try (PreparedStatement ps = conn.prepareStatement(upsert)) {
            ps.executeUpdate();
        }
    }

    /**
     * Opens and closes its own connection and makes sure the row exists before reading it.
     */
    public static Counters getCounters() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            ensureInitialized(conn);
            String sql = "SELECT client_count, lawsuit_count, session_count, execution_procedure_count, police_report_count, expert_count, administrative_task_count, prosecution_investigation_count FROM app_counters WHERE id = 1";
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Counters(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8));
                }
            }
        }
        // Reached only when the SELECT returns no row; all counts are then reported as 0.
        return new Counters(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Rebuilds every counter from the actual row counts of the eight source tables. Either all
     * eight values are written and committed, or any SQLException rolls back and is rethrown.
     */
    public static void recalculateAllCounts() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            // Auto-commit is turned off before ensureInitialized, so a table or row created here
            // commits or rolls back together with the update.
            conn.setAutoCommit(false);
            try {
                ensureInitialized(conn);

                // The counts are read inside the same transaction that writes them. A table with
                // no rows gives 0.
                int clients = queryCount(conn, "SELECT COUNT(*) FROM clients");
                int lawsuits = queryCount(conn, "SELECT COUNT(*) FROM lawsuits");
                int sessions = queryCount(conn, "SELECT COUNT(*) FROM judicial_sessions");
                int executionProcedures = queryCount(conn, "SELECT COUNT(*) FROM execution_procedures");
                int policeReports = queryCount(conn, "SELECT COUNT(*) FROM police_reports");
                int experts = queryCount(conn, "SELECT COUNT(*) FROM experts");
                int administrativeTasks = queryCount(conn, "SELECT COUNT(*) FROM administrative_tasks");
                int prosecutionInvestigations = queryCount(conn, "SELECT COUNT(*) FROM prosecution_investigations");

                String upd = "UPDATE app_counters SET client_count = ?, lawsuit_count = ?, session_count = ?, execution_procedure_count = ?, police_report_count = ?, expert_count = ?, administrative_task_count = ?, prosecution_investigation_count = ?, updated_at = CAST(strftime('%s','now')*1000 AS INTEGER) WHERE id = 1";
                try (PreparedStatement ps = conn.prepareStatement(upd)) {
                    ps.setInt(1, clients);
                    ps.setInt(2, lawsuits);
                    ps.setInt(3, sessions);
                    ps.setInt(4, executionProcedures);
                    ps.setInt(5, policeReports);
                    ps.setInt(6, experts);
                    ps.setInt(7, administrativeTasks);
                    ps.setInt(8, prosecutionInvestigations);
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Runs on both success and failure, so the connection is back in auto-commit mode
                // before it is closed.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Returns the first column of the first result row, or 0 if the query returns no rows.
     */
    private static int queryCount(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * With a non-null connection, the change joins the caller's transaction and is not committed
     * here. With null, adjust opens, commits and closes a connection of its own.
     */
    public static void adjustClientCount(int delta, Connection externalConn) throws SQLException {
        adjust("client_count", delta, externalConn);
    }

    public static void adjustLawsuitCount(int delta, Connection externalConn) throws SQLException {
        adjust("lawsuit_count", delta, externalConn);
    }

    public static void adjustSessionCount(int delta, Connection externalConn) throws SQLException {
        adjust("session_count", delta, externalConn);
    }

    public static void adjustExecutionProcedureCount(int delta, Connection externalConn) throws SQLException {
        adjust("execution_procedure_count", delta, externalConn);
    }

    public static void adjustPoliceReportCount(int delta, Connection externalConn) throws SQLException {
        adjust("police_report_count", delta, externalConn);
    }

    public static void adjustExpertCount(int delta, Connection externalConn) throws SQLException {
        adjust("expert_count", delta, externalConn);
    }

    public static void adjustAdministrativeTaskCount(int delta, Connection externalConn) throws SQLException {
        adjust("administrative_task_count", delta, externalConn);
    }

    public static void adjustProsecutionInvestigationCount(int delta, Connection externalConn) throws SQLException {
        adjust("prosecution_investigation_count", delta, externalConn);
    }

    /**
     * These one-argument forms pass null, so each change is committed on its own connection.
     */
    public static void adjustClientCount(int delta) throws SQLException { adjustClientCount(delta, null); }
    public static void adjustLawsuitCount(int delta) throws SQLException { adjustLawsuitCount(delta, null); }
    public static void adjustSessionCount(int delta) throws SQLException { adjustSessionCount(delta, null); }
    public static void adjustExecutionProcedureCount(int delta) throws SQLException { adjustExecutionProcedureCount(delta, null); }
    public static void adjustPoliceReportCount(int delta) throws SQLException { adjustPoliceReportCount(delta, null); }
    public static void adjustExpertCount(int delta) throws SQLException { adjustExpertCount(delta, null); }
    public static void adjustAdministrativeTaskCount(int delta) throws SQLException { adjustAdministrativeTaskCount(delta, null); }
    public static void adjustProsecutionInvestigationCount(int delta) throws SQLException { adjustProsecutionInvestigationCount(delta, null); }

    /**
     * Shared by all sixteen adjust methods. The column argument is always one of the fixed names
     * those methods pass in.
     */
    private static void adjust(String column, int delta, Connection externalConn) throws SQLException {
        // A zero delta would change nothing, so no connection is opened and updated_at is not
        // touched.
        if (delta == 0) return;
        // The caller owns this connection: nothing here commits, rolls back or closes it.
        if (externalConn != null) {
            ensureInitialized(externalConn);
            applyDelta(externalConn, column, delta);
            return;
        }
        try (Connection conn = DatabaseManager.getConnection()) {
            // This runs before auto-commit is disabled, so creating the table or row commits on
            // its own, even if the later delta is rolled back.
            ensureInitialized(conn);
            conn.setAutoCommit(false);
            try {
                applyDelta(conn, column, delta);
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    private static void applyDelta(Connection conn, String column, int delta) throws SQLException {
        // The column name is placed into the SQL text, because identifiers cannot be bound as
        // parameters, and the delta is bound. MAX keeps the count from going below zero. For
        // example, a count of 2 with a delta of -5 stores 0, not -3.
        String sql = "UPDATE app_counters SET " + column + " = MAX(" + column + " + ?, 0), updated_at = CAST(strftime('%s','now')*1000 AS INTEGER) WHERE id = 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, delta);
            int updated = ps.executeUpdate();
            // No row matched id 1. The row is created again and the update is tried once more; the
            // second update's row count is not checked.
            if (updated == 0) {
                // If singleton row missing for some reason, create and retry once
                ensureInitialized(conn);
                try (PreparedStatement ps2 = conn.prepareStatement(sql)) {
                    ps2.setInt(1, delta);
                    ps2.executeUpdate();
                }
            }
        }
    }
}
