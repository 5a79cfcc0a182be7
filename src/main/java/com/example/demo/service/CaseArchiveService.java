/*
 * Moves a lawsuit between the ACTIVE, ARCHIVED and SUSPENDED lifecycle states by updating its
 * lawsuits row and appending a lawsuit_status_history row, both inside one transaction on a single
 * connection. Archive and restore also insert an audit_log row directly on that connection rather
 * than through AuditLogService. A failure in that audit insert is swallowed, so the state change
 * still commits. Any SQLException from the update or the history insert rolls back both and is
 * rethrown to the caller. A blank or null actor is stored as "system".
 */
package com.example.demo.service;

import com.example.demo.model.ArchiveReason;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaseArchiveService {

    private static final Logger logger = LoggerFactory.getLogger(CaseArchiveService.class);

    /**
     * A null reason is stored as FINISHED in the lawsuit row, but the history and audit text fall
     * back to their own fixed wording instead of FINISHED's display name.
     */
    public void archiveLawsuit(int lawsuitId, ArchiveReason reason, String notes, String checklistJson, String actor) throws SQLException {
        String updateSql = "UPDATE lawsuits SET lifecycle_status = 'ARCHIVED', archived_date = date('now','localtime'), archive_reason = ?, archive_notes = ?, closure_checklist_json = ? WHERE id = ?";
        // from_status is fixed at ACTIVE in the SQL; the lawsuit's current status is not read.
        String historySql = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'ARCHIVED', ?, ?, ?)";
        String auditSql = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, 'LAWSUIT_ARCHIVE', 'LAWSUIT', ?, ?)";
        
        // The timestamp is taken once, before the transaction, and used only as the audit row's
        // epoch-millisecond ts.
        long now = System.currentTimeMillis();
        // For example, " admin " is stored as "admin", and "   " is stored as "system".
        String safeActor = (actor != null && !actor.trim().isEmpty()) ? actor.trim() : "system";

        try (Connection conn = DatabaseManager.getConnection()) {
            // Turning off auto-commit makes the statements one unit; without it the update would
            // persist even if the history insert failed.
            conn.setAutoCommit(false);
            try {
                // 1. Update lawsuit
                try (PreparedStatement upStmt = conn.prepareStatement(updateSql)) {
                    upStmt.setString(1, reason != null ? reason.name() : ArchiveReason.FINISHED.name());
                    upStmt.setString(2, notes);
                    upStmt.setString(3, checklistJson);
                    upStmt.setInt(4, lawsuitId);
                    upStmt.executeUpdate();
                }
                // 2. Insert history
                try (PreparedStatement histStmt = conn.prepareStatement(historySql)) {
                    histStmt.setInt(1, lawsuitId);
                    histStmt.setString(2, reason != null ? reason.getDisplayName() : "أرشفة وحفظ");
                    histStmt.setString(3, notes);
                    histStmt.setString(4, safeActor);
                    histStmt.executeUpdate();
                }
                // 3. Audit log
                try (PreparedStatement audStmt = conn.prepareStatement(auditSql)) {
                    audStmt.setLong(1, now);
                    audStmt.setString(2, safeActor);
                    audStmt.setInt(3, lawsuitId);
                    audStmt.setString(4, "أرشفة القضية بسبب: " + (reason != null ? reason.getDisplayName() : "أخرى"));
                    audStmt.executeUpdate();
                } catch (Exception e) {
                    // audit failures are ignored and don't abort the archive
                }
                // The commit happens whether or not the audit insert succeeded, because that
                // insert's catch sits inside this try.
                conn.commit();
                logger.info("تمت أرشفة القضية {} بنجاح بواسطة {}", lawsuitId, safeActor);
            } catch (SQLException ex) {
                // Only SQLException reaches here; the rollback discards both the update and the
                // history row before the original exception is rethrown.
                conn.rollback();
                logger.error("فشلت أرشفة القضية {}: {}", lawsuitId, ex.getMessage(), ex);
                throw ex;
            } finally {
                // Restoring auto-commit before try-with-resources closes the connection means it
                // is not left in manual-commit mode.
                conn.setAutoCommit(true);
            }
        }
    }

    public void restoreLawsuit(int lawsuitId, String restoreReason, String actor) throws SQLException {
        // Clears archived_date but leaves archive_reason, archive_notes and closure_checklist_json
        // as they were.
        String updateSql = "UPDATE lawsuits SET lifecycle_status = 'ACTIVE', archived_date = NULL WHERE id = ?";
        // The transition is recorded as ARCHIVED to ACTIVE without checking the lawsuit's prior
        // status.
        String historySql = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ARCHIVED', 'ACTIVE', ?, ?, ?)";
        String auditSql = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, 'LAWSUIT_RESTORE', 'LAWSUIT', ?, ?)";

        long now = System.currentTimeMillis();
        String safeActor = (actor != null && !actor.trim().isEmpty()) ? actor.trim() : "system";

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement upStmt = conn.prepareStatement(updateSql)) {
                    upStmt.setInt(1, lawsuitId);
                    upStmt.executeUpdate();
                }
                try (PreparedStatement histStmt = conn.prepareStatement(historySql)) {
                    histStmt.setInt(1, lawsuitId);
                    histStmt.setString(2, "استعادة من الأرشيف");
                    histStmt.setString(3, restoreReason);
                    histStmt.setString(4, safeActor);
                    histStmt.executeUpdate();
                }
                try (PreparedStatement audStmt = conn.prepareStatement(auditSql)) {
                    audStmt.setLong(1, now);
                    audStmt.setString(2, safeActor);
                    audStmt.setInt(3, lawsuitId);
                    // A null restoreReason is concatenated here as the text "null", while the
                    // history notes column receives SQL NULL.
                    audStmt.setString(4, "استعادة القضية من الأرشيف: " + restoreReason);
                    audStmt.executeUpdate();
                } catch (Exception e) {
                    // audit failures are ignored and don't abort the restore
                }
                conn.commit();
                logger.info("تمت استعادة القضية {} بنجاح بواسطة {}", lawsuitId, safeActor);
            } catch (SQLException ex) {
                conn.rollback();
                logger.error("فشلت استعادة القضية {}: {}", lawsuitId, ex.getMessage(), ex);
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    public void suspendLawsuit(int lawsuitId, String suspendReason, String actor) throws SQLException {
        // Suspension writes no audit_log row and no log line, unlike archive and restore; only the
        // lawsuit update and the history entry are committed.
        String updateSql = "UPDATE lawsuits SET lifecycle_status = 'SUSPENDED' WHERE id = ?";
        String historySql = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'SUSPENDED', ?, ?, ?)";

        String safeActor = (actor != null && !actor.trim().isEmpty()) ? actor.trim() : "system";

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement upStmt = conn.prepareStatement(updateSql)) {
                    upStmt.setInt(1, lawsuitId);
                    upStmt.executeUpdate();
                }
                try (PreparedStatement histStmt = conn.prepareStatement(historySql)) {
                    histStmt.setInt(1, lawsuitId);
                    histStmt.setString(2, "وقف أو تعليق الدعوى");
                    histStmt.setString(3, suspendReason);
                    histStmt.setString(4, safeActor);
                    histStmt.executeUpdate();
                }
                conn.commit();
            } catch (SQLException ex) {
                // Rethrows after the rollback without logging, which leaves reporting to the
                // caller.
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
}
