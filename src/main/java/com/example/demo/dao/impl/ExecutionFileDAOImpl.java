/*
 * Reads and writes execution files and their payments with JDBC, and fills each file with its
 * lawsuit case number, lawsuit subject and client name through a shared joined query. Each public
 * method gets its own connection from DatabaseManager and closes it when done. Adding or deleting
 * a payment runs as one transaction: the payment row changes, then the private helper recomputes
 * the owning file's collected_amount from the sum of its payments on that same connection. Dates
 * are written as the text of their toString, and updated_at is set by the database's
 * datetime('now','localtime') rather than from Java.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.ExecutionFileDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionFileDAOImpl implements ExecutionFileDAO {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionFileDAOImpl.class);

    /**
     * Left joins keep files whose lawsuit or client row is missing in the results, with null
     * names. The aliases are read by name in the getters below. The trailing space lets callers
     * append WHERE or ORDER BY straight onto it.
     */
    private static final String BASE_SELECT =
            "SELECT ef.*, l.case_number as lawsuit_case_number, l.case_subject as lawsuit_subject, " +
            "c.name as client_name " +
            "FROM execution_files ef " +
            "LEFT JOIN lawsuits l ON ef.lawsuit_id = l.id " +
            "LEFT JOIN clients c ON l.client_id = c.id ";

    @Override
    public int addExecutionFile(ExecutionFile file) throws SQLException {
        // Inserts every column except id and created-style fields, and reports the new id both as
        // the return value and on the passed object. It returns -1 when no row was inserted or no
        // generated key came back.
        String sql = "INSERT INTO execution_files (lawsuit_id, stage_id, judgment_id, file_number, execution_court, " +
                "obligation_type, enforceability_basis, judgment_date, judgment_served_date, writ_issued_date, " +
                "claimed_amount, collected_amount, status, closed_date, close_reason, notes, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, datetime('now','localtime'))";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setInt(1, file.getLawsuitId());
            // The optional stage and judgment ids are bound with setNull so a missing link is
            // stored as SQL NULL. Passing a null Integer to setInt would fail on unboxing.
            if (file.getStageId() != null) {
                pstmt.setInt(2, file.getStageId());
            } else {
                pstmt.setNull(2, Types.INTEGER);
            }
            if (file.getJudgmentId() != null) {
                pstmt.setInt(3, file.getJudgmentId());
            } else {
                pstmt.setNull(3, Types.INTEGER);
            }
            pstmt.setString(4, file.getFileNumber());
            pstmt.setString(5, file.getExecutionCourt());
            // On insert, a null obligation type becomes MONEY, a null enforceability basis becomes
            // FINAL, and a null status becomes UNDER_STUDY. The update method keeps only the
            // status default.
            pstmt.setString(6, file.getObligationType() != null ? file.getObligationType() : "MONEY");
            pstmt.setString(7, file.getEnforceabilityBasis() != null ? file.getEnforceabilityBasis() : "FINAL");
            // A null date is stored as NULL. Otherwise the column holds its toString text, which
            // is what the payment ordering and the mapper later read back.
            pstmt.setString(8, file.getJudgmentDate() != null ? file.getJudgmentDate().toString() : null);
            pstmt.setString(9, file.getJudgmentServedDate() != null ? file.getJudgmentServedDate().toString() : null);
            pstmt.setString(10, file.getWritIssuedDate() != null ? file.getWritIssuedDate().toString() : null);
            pstmt.setDouble(11, file.getClaimedAmount());
            pstmt.setDouble(12, file.getCollectedAmount());
            pstmt.setString(13, file.getStatus() != null ? file.getStatus().name() : ExecutionFileStatus.UNDER_STUDY.name());
            pstmt.setString(14, file.getClosedDate() != null ? file.getClosedDate().toString() : null);
            pstmt.setString(15, file.getCloseReason());
            pstmt.setString(16, file.getNotes());

            int affected = pstmt.executeUpdate();
            if (affected > 0) {
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int genId = rs.getInt(1);
                        file.setId(genId);
                        return genId;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void updateExecutionFile(ExecutionFile file) throws SQLException {
        // Writes only the editable fields. lawsuit_id, stage_id, judgment_id and collected_amount
        // are left as stored. Unlike the insert, a null obligation type or basis is written as
        // NULL here instead of being defaulted. The affected count is not checked, so an unknown
        // id changes nothing and raises no error.
        String sql = "UPDATE execution_files SET file_number = ?, execution_court = ?, obligation_type = ?, " +
                "enforceability_basis = ?, judgment_date = ?, judgment_served_date = ?, writ_issued_date = ?, " +
                "claimed_amount = ?, status = ?, closed_date = ?, close_reason = ?, notes = ?, " +
                "updated_at = datetime('now','localtime') WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, file.getFileNumber());
            pstmt.setString(2, file.getExecutionCourt());
            pstmt.setString(3, file.getObligationType());
            pstmt.setString(4, file.getEnforceabilityBasis());
            pstmt.setString(5, file.getJudgmentDate() != null ? file.getJudgmentDate().toString() : null);
            pstmt.setString(6, file.getJudgmentServedDate() != null ? file.getJudgmentServedDate().toString() : null);
            pstmt.setString(7, file.getWritIssuedDate() != null ? file.getWritIssuedDate().toString() : null);
            pstmt.setDouble(8, file.getClaimedAmount());
            // collected_amount is maintained from the payment rows, so it is not in the SET list.
            pstmt.setString(9, file.getStatus() != null ? file.getStatus().name() : ExecutionFileStatus.UNDER_STUDY.name());
            pstmt.setString(10, file.getClosedDate() != null ? file.getClosedDate().toString() : null);
            pstmt.setString(11, file.getCloseReason());
            pstmt.setString(12, file.getNotes());
            // The id must already be set, for example by addExecutionFile, or the WHERE clause
            // matches no row.
            pstmt.setInt(13, file.getId());

            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteExecutionFile(int id) throws SQLException {
        // Removes only the execution_files row. An id with no row deletes nothing and raises no
        // error.
        String sql = "DELETE FROM execution_files WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        }
    }

    @Override
    public ExecutionFile getExecutionFileById(int id) throws SQLException {
        // Returns null when no file has this id. Otherwise it also loads the file's payments.
        String sql = BASE_SELECT + "WHERE ef.id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    ExecutionFile file = EntityMapper.mapExecutionFile(rs);
                    file.setLawsuitCaseNumber(rs.getString("lawsuit_case_number"));
                    file.setLawsuitSubject(rs.getString("lawsuit_subject"));
                    file.setClientName(rs.getString("client_name"));
                    // The payments are fetched through a second connection, opened while this one
                    // and its result set are still open.
                    file.setPayments(getExecutionPaymentsByFileId(file.getId()));
                    return file;
                }
            }
        }
        return null;
    }

    @Override
    public List<ExecutionFile> getExecutionFilesByLawsuitId(int lawsuitId) throws SQLException {
        List<ExecutionFile> list = new ArrayList<>();
        // The list getters, unlike getExecutionFileById, leave payments unloaded. Newest ids come
        // first.
        String sql = BASE_SELECT + "WHERE ef.lawsuit_id = ? ORDER BY ef.id DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    ExecutionFile file = EntityMapper.mapExecutionFile(rs);
                    file.setLawsuitCaseNumber(rs.getString("lawsuit_case_number"));
                    file.setLawsuitSubject(rs.getString("lawsuit_subject"));
                    file.setClientName(rs.getString("client_name"));
                    list.add(file);
                }
            }
        }
        return list;
    }

    @Override
    public List<ExecutionFile> getAllExecutionFiles() throws SQLException {
        List<ExecutionFile> list = new ArrayList<>();
        String sql = BASE_SELECT + "ORDER BY ef.id DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                ExecutionFile file = EntityMapper.mapExecutionFile(rs);
                file.setLawsuitCaseNumber(rs.getString("lawsuit_case_number"));
                file.setLawsuitSubject(rs.getString("lawsuit_subject"));
                file.setClientName(rs.getString("client_name"));
                list.add(file);
            }
        }
        return list;
    }

    @Override
    public List<ExecutionFile> getExecutionFilesByStatus(ExecutionFileStatus status) throws SQLException {
        // A null status means no filter, so the call gives the same result as
        // getAllExecutionFiles.
        if (status == null) return getAllExecutionFiles();
        List<ExecutionFile> list = new ArrayList<>();
        String sql = BASE_SELECT + "WHERE ef.status = ? ORDER BY ef.id DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, status.name());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    ExecutionFile file = EntityMapper.mapExecutionFile(rs);
                    file.setLawsuitCaseNumber(rs.getString("lawsuit_case_number"));
                    file.setLawsuitSubject(rs.getString("lawsuit_subject"));
                    file.setClientName(rs.getString("client_name"));
                    list.add(file);
                }
            }
        }
        return list;
    }

    @Override
    public int getExecutionFilesCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM execution_files";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        // Returns 0 only if COUNT returns no row at all.
        return 0;
    }

    @Override
    public int addExecutionPayment(ExecutionPayment payment) throws SQLException {
        String insertSql = "INSERT INTO execution_payments (execution_file_id, amount, payment_date, receipt_ref, notes) VALUES (?, ?, ?, ?, ?)";
        
        try (Connection conn = DatabaseManager.getConnection()) {
            // Auto-commit is turned off so the inserted payment and the recomputed
            // collected_amount are committed together or rolled back together.
            conn.setAutoCommit(false);
            try {
                int generatedId = -1;
                try (PreparedStatement pstmt = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                    pstmt.setInt(1, payment.getExecutionFileId());
                    pstmt.setDouble(2, payment.getAmount());
                    pstmt.setString(3, payment.getPaymentDate() != null ? payment.getPaymentDate().toString() : null);
                    pstmt.setString(4, payment.getReceiptRef());
                    pstmt.setString(5, payment.getNotes());
                    
                    int affected = pstmt.executeUpdate();
                    if (affected > 0) {
                        try (ResultSet rs = pstmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                generatedId = rs.getInt(1);
                                payment.setId(generatedId);
                            }
                        }
                    }
                }
                
                // This runs on the same uncommitted connection, so the new row is counted in the
                // sum. For example, with existing payments of 100 and 250, adding 50 sets
                // collected_amount to 400.
                updateCollectedAmountInternal(conn, payment.getExecutionFileId());
                conn.commit();
                // If no generated key came back, -1 is returned even though the transaction was
                // committed.
                return generatedId;
            } catch (SQLException e) {
                // Any SQLException from the insert or the recompute undoes both before it is
                // rethrown.
                conn.rollback();
                throw e;
            } finally {
                // Auto-commit is restored after a commit or a rollback, before try-with-resources
                // closes the connection.
                conn.setAutoCommit(true);
            }
        }
    }

    @Override
    public List<ExecutionPayment> getExecutionPaymentsByFileId(int executionFileId) throws SQLException {
        List<ExecutionPayment> list = new ArrayList<>();
        // Latest payment_date comes first, and payments on the same date are ordered with the
        // higher id first. Dates are compared as stored text.
        String sql = "SELECT * FROM execution_payments WHERE execution_file_id = ? ORDER BY payment_date DESC, id DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, executionFileId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(EntityMapper.mapExecutionPayment(rs));
                }
            }
        }
        return list;
    }

    @Override
    public void deleteExecutionPayment(int paymentId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // The owning file id has to be read before the delete, because it is needed
                // afterward to recompute that file's total. It stays -1 when no payment has this
                // id.
                int fileId = -1;
                String selectSql = "SELECT execution_file_id FROM execution_payments WHERE id = ?";
                try (PreparedStatement selStmt = conn.prepareStatement(selectSql)) {
                    selStmt.setInt(1, paymentId);
                    try (ResultSet rs = selStmt.executeQuery()) {
                        if (rs.next()) {
                            fileId = rs.getInt("execution_file_id");
                        }
                    }
                }
                
                // For an unknown payment id, nothing is deleted or recomputed, and the empty
                // transaction still commits.
                if (fileId != -1) {
                    String deleteSql = "DELETE FROM execution_payments WHERE id = ?";
                    try (PreparedStatement delStmt = conn.prepareStatement(deleteSql)) {
                        delStmt.setInt(1, paymentId);
                        delStmt.executeUpdate();
                    }
                    updateCollectedAmountInternal(conn, fileId);
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    // Recomputes the file's collected amount from its payments, within the caller's transaction.
    private void updateCollectedAmountInternal(Connection conn, int fileId) throws SQLException {
        // COALESCE turns the NULL sum of a file with no payments into 0. Deleting its last payment
        // therefore resets collected_amount to 0 instead of NULL.
        String sumSql = "SELECT COALESCE(SUM(amount), 0) FROM execution_payments WHERE execution_file_id = ?";
        double total = 0.0;
        // The caller's connection must be used rather than a new one, so the sum includes the
        // insert or delete that is not yet committed.
        try (PreparedStatement sumStmt = conn.prepareStatement(sumSql)) {
            sumStmt.setInt(1, fileId);
            try (ResultSet rs = sumStmt.executeQuery()) {
                if (rs.next()) {
                    total = rs.getDouble(1);
                }
            }
        }
        
        // Overwrites collected_amount with the fresh total and touches updated_at. A file id with
        // no row updates nothing.
        String updateSql = "UPDATE execution_files SET collected_amount = ?, updated_at = datetime('now','localtime') WHERE id = ?";
        try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
            updateStmt.setDouble(1, total);
            updateStmt.setInt(2, fileId);
            updateStmt.executeUpdate();
        }
    }

    @Override
    public void linkProcedureToExecutionFile(int procedureId, int executionFileId) throws SQLException {
        // Points one procedure row at an execution file. A procedure id with no row is left
        // unchanged without error.
        String sql = "UPDATE execution_procedures SET execution_file_id = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, executionFileId);
            pstmt.setInt(2, procedureId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public void unlinkProcedureFromExecutionFile(int procedureId) throws SQLException {
        // Clears the procedure's link by setting execution_file_id to NULL. It does not check
        // which file the procedure was linked to.
        String sql = "UPDATE execution_procedures SET execution_file_id = NULL WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, procedureId);
            pstmt.executeUpdate();
        }
    }
}
