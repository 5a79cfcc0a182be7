/*
 * Persists lawsuits and reads them back over JDBC, with every public method asking DatabaseManager
 * for its own connection. addLawsuit writes the power of attorney, the lawsuit row and its child
 * records as one unit. That unit runs either inside a transaction the caller already opened on
 * this thread or inside one it opens itself, while updateLawsuit and deleteLawsuit commit on their
 * own connections. addLawsuit and deleteLawsuit also adjust the counters in CounterService. Most
 * list queries join the client columns under client_ aliases and pass each row to
 * mapLawsuitWithClient, which builds the Client and loads the lawsuit's client and litigant roles.
 * Client roles travel as one pipe-joined string per client id, split into three columns by
 * saveClientRoles and joined again by loadClientRoles.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawsuitDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of LawsuitDAO interface.
 */
public class LawsuitDAOImpl implements LawsuitDAO {

    /**
     * One logger is shared by all instances; messages use {} placeholders, so arguments are only
     * formatted when the level is enabled.
     */
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDAOImpl.class);

    /**
     * Stores a new lawsuit and the records hanging off it, and returns the new id, which is also
     * written back with lawsuit.setId. The client must already be saved. The power of attorney is
     * linked or inserted first so its key can go into the lawsuit row, and the children are
     * written after the lawsuit so they can carry its id. Failures are rethrown to the caller.
     */
    @Override
    public int addLawsuit(Lawsuit lawsuit) throws SQLException {
        // Stays -1 unless the lawsuit insert hands back a key; that is the value returned and the
        // id the children below are stamped with.
        int generatedId = -1;
        // The children below are written by their own DAOs, which take their connection from
        // DatabaseManager. Unless the caller (LawsuitBuilder) already has a transaction open on
        // this thread, one is opened here, so they write on this connection and share its commit
        // or rollback instead of waiting on its lock from a second connection.
        boolean ownTransaction = !DatabaseManager.isTransactionActive();
        if (ownTransaction) {
            DatabaseManager.beginTransaction();
        }
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                // With autocommit off, nothing written on this connection is committed statement
                // by statement; it waits for the transaction's commit.
                conn.setAutoCommit(false);
                // Checked before any write, so a missing client or one with id 0 or less stops the
                // call with nothing inserted; the catch below rolls back and rethrows it.
                if (lawsuit.getClient() == null || lawsuit.getClient().getId() <= 0) {
                    throw new SQLException("Cannot add lawsuit with invalid client ID.");
                }

                // poaId stays null unless the power of attorney is a saved one or its row was
                // inserted and a key came back. Otherwise power_of_attorney_id is stored as SQL NULL.
                Integer poaId = null;
                if (lawsuit.getPowerOfAttorney() != null && lawsuit.getPowerOfAttorney().getId() > 0) {
                    // A saved power of attorney (the one chosen on the current stage) is linked, not inserted again
                    poaId = lawsuit.getPowerOfAttorney().getId();
                } else if (lawsuit.getPowerOfAttorney() != null) {
                    // Reached for a power of attorney without a saved id; it is inserted on this
                    // same connection so its row belongs to the same transaction as the lawsuit.
                    PowerOfAttorney poa = lawsuit.getPowerOfAttorney();
                    // The power of attorney is bound to the lawsuit's client, replacing any client
                    // id it carried; this changes the caller's object too.
                    poa.setClientId(lawsuit.getClient().getId());
                    String poaSql = "INSERT INTO power_of_attorney (poa_number, poa_office_number, client_id, lawyer_id, issue_date, expiry_date, poa_type, issuing_authority, status, document_path, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement poaStmt = conn.prepareStatement(poaSql, Statement.RETURN_GENERATED_KEYS)) {
                        // One clock reading feeds both created_date and updated_date, so a new row
                        // starts with equal values, stored as epoch milliseconds.
                        long currentTime = System.currentTimeMillis(); 
                        poaStmt.setString(1, poa.getPoaNumber());
                        poaStmt.setString(2, poa.getPoaOfficeNumber());
                        poaStmt.setInt(3, poa.getClientId());
                        poaStmt.setInt(4, poa.getLawyerId());
                        // Dates go in as their toString text, or SQL NULL when unset.
                        poaStmt.setString(5, poa.getIssueDate() != null ? poa.getIssueDate().toString() : null);
                        poaStmt.setString(6, poa.getExpiryDate() != null ? poa.getExpiryDate().toString() : null);
                        poaStmt.setString(7, poa.getPoaType());
                        poaStmt.setString(8, poa.getIssuingAuthority());
                        poaStmt.setString(9, poa.getStatus());
                        poaStmt.setString(10, poa.getDocumentPath());
                        poaStmt.setLong(11, currentTime);
                        poaStmt.setLong(12, currentTime);
                        int poaAffectedRows = poaStmt.executeUpdate();
                        // If no key comes back, poaId stays null and the lawsuit below is stored
                        // without a power_of_attorney_id.
                        if (poaAffectedRows > 0) {
                            try (ResultSet poaRs = poaStmt.getGeneratedKeys()) {
                                if (poaRs.next()) {
                                    poaId = poaRs.getInt(1);
                                    poa.setId(poaId);
                                    logger.info("PowerOfAttorney ID generated: {}", poaId);
                                }
                            }
                        }
                    }
                }

                // Twenty-eight placeholders are bound in column order below; the generated key is
                // requested so the children and automatic_case_number can use the new id.
                String sql = "INSERT INTO lawsuits(client_id, client_role, litigant_role, court_name, case_type, case_subject, case_number, case_year, power_of_attorney_id, power_of_attorney_number, case_registration_date, circuit_number, circuit_name, judge_name, case_file_number, office_number, classification, litigation_degree, authority, authority_name, lawyer_name, case_code, automatic_case_number, previous_circuit, first_degree_number, appeal_number, cassation_number, responsible_lawyer_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    pstmt.setInt(1, lawsuit.getClient().getId());
                    // client_role and litigant_role are always written as NULL here; per-client
                    // roles live in lawsuit_client_roles, written by saveClientRoles.
                    pstmt.setNull(2, java.sql.Types.VARCHAR); 
                    pstmt.setNull(3, java.sql.Types.VARCHAR); 
                    pstmt.setString(4, lawsuit.getCourtName());
                    pstmt.setString(5, lawsuit.getCaseType());
                    pstmt.setString(6, lawsuit.getCaseSubject());
                    pstmt.setString(7, lawsuit.getCaseNumber());
                    // A null year becomes SQL NULL rather than 0, since setInt cannot take null;
                    // the responsible lawyer id below is handled the same way.
                    if (lawsuit.getCaseYear() != null) {
                        pstmt.setInt(8, lawsuit.getCaseYear());
                    } else {
                        pstmt.setNull(8, java.sql.Types.INTEGER);
                    }
                    // poaId is null when there was no power of attorney or its insert returned no
                    // key.
                    if (poaId != null) {
                        pstmt.setInt(9, poaId);
                    } else {
                        pstmt.setNull(9, java.sql.Types.INTEGER);
                    }
                    // The text number of the power of attorney is stored as given, separately from
                    // the linked id.
                    pstmt.setString(10, lawsuit.getPowerOfAttorneyNumber());
                    pstmt.setString(11, lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : null);
                    pstmt.setString(12, lawsuit.getCircuitNumber());
                    pstmt.setString(13, lawsuit.getCircuitName());
                    pstmt.setString(14, lawsuit.getJudgeName());
                    pstmt.setString(15, lawsuit.getCaseFileNumber());
                    pstmt.setString(16, lawsuit.getOfficeNumber());
                    pstmt.setString(17, lawsuit.getClassification());
                    pstmt.setString(18, lawsuit.getLitigationDegree());
                    pstmt.setString(19, lawsuit.getAuthority());
                    pstmt.setString(20, lawsuit.getAuthorityName());
                    pstmt.setString(21, lawsuit.getLawyerName());
                    pstmt.setString(22, lawsuit.getCaseCode());
                    // Whatever automatic number the caller set is written only briefly; it is
                    // replaced with the new id right after the insert.
                    pstmt.setString(23, lawsuit.getAutomaticCaseNumber());
                    pstmt.setString(24, lawsuit.getPreviousCircuit());
                    pstmt.setString(25, lawsuit.getFirstDegreeNumber());
                    pstmt.setString(26, lawsuit.getAppealNumber());
                    pstmt.setString(27, lawsuit.getCassationNumber());
                    if (lawsuit.getResponsibleLawyerId() != null) {
                        pstmt.setInt(28, lawsuit.getResponsibleLawyerId());
                    } else {
                        pstmt.setNull(28, java.sql.Types.INTEGER);
                    }

                    logger.debug("Executing addLawsuit for client ID {}", lawsuit.getClient().getId()); 
                    int affectedRows = pstmt.executeUpdate();
                    logger.info("Lawsuit add operation affected {} rows.", affectedRows); 

                    // Zero affected rows skips the key read, the automatic number and the counter,
                    // and generatedId stays -1.
                    if (affectedRows > 0) {
                        try (ResultSet rs = pstmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                generatedId = rs.getInt(1);
                                lawsuit.setId(generatedId);
                                logger.info("Lawsuit ID generated: {}", lawsuit.getId()); 
                                
                                // Auto-update automatic_case_number to be the ID
                                String generatedAutoNum = String.valueOf(generatedId);
                                // The in-memory lawsuit gets the same value, so the caller sees it
                                // without rereading. Example: a generated id of 57 gives
                                // automatic_case_number "57".
                                lawsuit.setAutomaticCaseNumber(generatedAutoNum);
                                // A second statement is needed because the id is only known once
                                // the insert has run.
                                String updateAutoNumSql = "UPDATE lawsuits SET automatic_case_number = ? WHERE id = ?";
                                try (PreparedStatement updateStmt = conn.prepareStatement(updateAutoNumSql)) {
                                    updateStmt.setString(1, generatedAutoNum);
                                    updateStmt.setInt(2, generatedId);
                                    updateStmt.executeUpdate();
                                    logger.info("Automatic case number auto-updated to: {}", generatedAutoNum); 
                                }
                            }
                        }
                        // Increment lawsuit counter
                        CounterService.adjustLawsuitCount(1, conn);
                        logger.debug("Lawsuit counter incremented by 1"); 
                    }
                }
                // --- Save PoliceReports if present ---
                if (lawsuit.getPoliceReports() != null && !lawsuit.getPoliceReports().isEmpty()) {
                    // Each child is saved by a fresh DAO instance; null entries in this list and
                    // in the lists below are skipped.
                    for (PoliceReport report : lawsuit.getPoliceReports()) {
                        if (report != null) {
                            // The lawsuit id is set on each report before saving, which also
                            // changes the caller's objects.
                            report.setCaseId(generatedId);
                            new MiscellaneousDAOImpl().addPoliceReport(report);
                            logger.info("Police report saved for lawsuit ID: {}", generatedId); 
                        }
                    }
                }
                // --- Save AdministrativeTasks if present ---
                if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
                    for (AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                        if (task != null) {
                            task.setLawsuitId(generatedId);
                            new TaskDAOImpl().addAdministrativeTask(task);
                            logger.info("Administrative task saved for lawsuit ID: {}", generatedId); 
                        }
                    }
                }
                // --- Save Judicial Sessions if present ---
                if (lawsuit.getSessions() != null && !lawsuit.getSessions().isEmpty()) {
                    for (JudicialSession session : lawsuit.getSessions()) {
                        if (session != null) {
                            // Sessions take the lawsuit id as an argument instead of having it set
                            // on the object.
                            new SessionDAOImpl().addSession(session, generatedId);
                            logger.info("Judicial session saved for lawsuit ID: {}", generatedId);
                        }
                    }
                }
                // --- Save Execution Procedures if present ---
                if (lawsuit.getExecutionProcedures() != null && !lawsuit.getExecutionProcedures().isEmpty()) {
                    for (ExecutionProcedure procedure : lawsuit.getExecutionProcedures()) {
                        if (procedure != null) {
                            procedure.setLawsuitId(generatedId);
                            new MiscellaneousDAOImpl().addExecutionProcedure(procedure);
                            logger.info("Execution procedure saved for lawsuit ID: {}", generatedId);
                        }
                    }
                }
                // Only the code that opened the transaction commits it; when the caller owns it,
                // the work stays pending until the caller commits.
                if (ownTransaction) {
                    DatabaseManager.commitTransaction();
                }

            } catch (SQLException e) {
                // Any SQLException, including the client-id check above, rolls back all work done
                // in the transaction (by the finally below, or by the caller that opened it) and is
                // then rethrown to the caller.
                conn.rollback();
                logger.error("Transaction rolled back for addLawsuit due to error.", e);
                throw e;
            }
        } finally {
            // After the commit above this finds no open transaction and does nothing.
            if (ownTransaction) {
                DatabaseManager.rollbackTransaction();
            }
        }
        return generatedId;
    }

    /**
     * Rewrites every column of an existing lawsuit row by id, after updating or inserting its
     * power of attorney, and commits on its own connection. It does not use DatabaseManager's
     * thread transaction, and it leaves child records, counters and roles untouched.
     */
    @Override
    public void updateLawsuit(Lawsuit lawsuit) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                conn.setAutoCommit(false);
                // Same client check as in addLawsuit; nothing has been written when it throws.
                if (lawsuit.getClient() == null || lawsuit.getClient().getId() <= 0) {
                    throw new SQLException("Cannot update lawsuit with invalid client ID.");
                }
                // A lawsuit with no power of attorney leaves poaId null, so power_of_attorney_id
                // is set to NULL below and any existing link is removed.
                Integer poaId = null;
                if (lawsuit.getPowerOfAttorney() != null) {
                    PowerOfAttorney poa = lawsuit.getPowerOfAttorney();
                    // The lawsuit's client id is copied onto the power of attorney before either
                    // branch runs.
                    poa.setClientId(lawsuit.getClient().getId()); 
                    if (poa.getId() > 0) {
                        // A saved power of attorney is updated through MiscellaneousDAOImpl rather
                        // than with a statement on this connection.
                        new MiscellaneousDAOImpl().updatePowerOfAttorney(poa);
                        poaId = poa.getId();
                    } else {
                        // An unsaved power of attorney is inserted on this connection, so it
                        // commits or rolls back together with the lawsuit update.
                        String poaSql = "INSERT INTO power_of_attorney (poa_number, client_id, lawyer_id, issue_date, expiry_date, poa_type, issuing_authority, status, document_path, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        try (PreparedStatement poaStmt = conn.prepareStatement(poaSql, Statement.RETURN_GENERATED_KEYS)) {
                            long currentTime = System.currentTimeMillis();
                            poaStmt.setString(1, poa.getPoaNumber());
                            poaStmt.setInt(2, poa.getClientId());
                            poaStmt.setInt(3, poa.getLawyerId());
                            poaStmt.setString(4, poa.getIssueDate() != null ? poa.getIssueDate().toString() : null);
                            poaStmt.setString(5, poa.getExpiryDate() != null ? poa.getExpiryDate().toString() : null);
                            poaStmt.setString(6, poa.getPoaType());
                            poaStmt.setString(7, poa.getIssuingAuthority());
                            poaStmt.setString(8, poa.getStatus());
                            poaStmt.setString(9, poa.getDocumentPath());
                            poaStmt.setLong(10, currentTime);
                            poaStmt.setLong(11, currentTime);
                            int poaAffectedRows = poaStmt.executeUpdate();
                            if (poaAffectedRows > 0) {
                                try (ResultSet poaRs = poaStmt.getGeneratedKeys()) {
                                    if (poaRs.next()) {
                                        poaId = poaRs.getInt(1);
                                        poa.setId(poaId); 
                                        logger.info("PowerOfAttorney ID generated: {}", poaId); 
                                    }
                                }
                            }
                        }
                    }
                }
                // All 28 columns are overwritten, so any field left null on the object clears that
                // column; callers must pass a fully loaded lawsuit. Placeholder 29 is the id in
                // the WHERE clause.
                String sql = "UPDATE lawsuits SET client_id = ?, client_role = ?, litigant_role = ?, court_name = ?, case_type = ?, case_subject = ?, case_number = ?, case_year = ?, power_of_attorney_id = ?, power_of_attorney_number = ?, case_registration_date = ?, circuit_number = ?, circuit_name = ?, judge_name = ?, case_file_number = ?, office_number = ?, classification = ?, litigation_degree = ?, authority = ?, authority_name = ?, lawyer_name = ?, case_code = ?, automatic_case_number = ?, previous_circuit = ?, first_degree_number = ?, appeal_number = ?, cassation_number = ?, responsible_lawyer_id = ? WHERE id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, lawsuit.getClient().getId());
                    pstmt.setNull(2, java.sql.Types.VARCHAR); 
                    pstmt.setNull(3, java.sql.Types.VARCHAR); 
                    pstmt.setString(4, lawsuit.getCourtName());
                    pstmt.setString(5, lawsuit.getCaseType());
                    pstmt.setString(6, lawsuit.getCaseSubject());
                    pstmt.setString(7, lawsuit.getCaseNumber());
                    if (lawsuit.getCaseYear() != null) {
                        pstmt.setInt(8, lawsuit.getCaseYear());
                    } else {
                        pstmt.setNull(8, java.sql.Types.INTEGER);
                    }
                    if (poaId != null) {
                        pstmt.setInt(9, poaId);
                    } else {
                        pstmt.setNull(9, java.sql.Types.INTEGER);
                    }
                    pstmt.setString(10, lawsuit.getPowerOfAttorneyNumber());
                    pstmt.setString(11, lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : null);
                    pstmt.setString(12, lawsuit.getCircuitNumber());
                    pstmt.setString(13, lawsuit.getCircuitName());
                    pstmt.setString(14, lawsuit.getJudgeName());
                    pstmt.setString(15, lawsuit.getCaseFileNumber());
                    pstmt.setString(16, lawsuit.getOfficeNumber());
                    pstmt.setString(17, lawsuit.getClassification());
                    pstmt.setString(18, lawsuit.getLitigationDegree());
                    pstmt.setString(19, lawsuit.getAuthority());
                    pstmt.setString(20, lawsuit.getAuthorityName());
                    pstmt.setString(21, lawsuit.getLawyerName());
                    pstmt.setString(22, lawsuit.getCaseCode());
                    // automatic_case_number is taken from the object, so the value addLawsuit set
                    // must still be on it, or the stored number is replaced.
                    pstmt.setString(23, lawsuit.getAutomaticCaseNumber());
                    pstmt.setString(24, lawsuit.getPreviousCircuit());
                    pstmt.setString(25, lawsuit.getFirstDegreeNumber());
                    pstmt.setString(26, lawsuit.getAppealNumber());
                    pstmt.setString(27, lawsuit.getCassationNumber());
                    if (lawsuit.getResponsibleLawyerId() != null) {
                        pstmt.setInt(28, lawsuit.getResponsibleLawyerId());
                    } else {
                        pstmt.setNull(28, java.sql.Types.INTEGER);
                    }
                    pstmt.setInt(29, lawsuit.getId());

                    logger.info("Executing updateLawsuit for ID: {}", lawsuit.getId()); 
                    // The affected-row count is not read, so an id that matches no row updates
                    // nothing and raises no error.
                    pstmt.executeUpdate();
                }
                // Commits the power of attorney insert and the lawsuit update together.
                conn.commit(); 
            } catch (SQLException e) {
                // Any SQLException, including the client check, undoes the work on this connection
                // before being rethrown.
                conn.rollback();
                logger.error("Transaction rolled back for updateLawsuit due to error.", e);
                throw e;
            }
        } 
    }

    /**
     * Deletes one lawsuit and, if a row was removed, lowers the lawsuit counter by one and the
     * session counter by the number of sessions it had, all in one transaction.
     */
    @Override
    public void deleteLawsuit(int id) throws SQLException {
        String deleteLawsuitSql = "DELETE FROM lawsuits WHERE id = ?";
        String countSessionsSql = "SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id = ?";

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); 
            logger.info("Starting transaction for deleteLawsuit for ID: {}", id);

            // Sessions are counted before the delete, in the same transaction, so the number is
            // known regardless of what happens to the session rows afterwards. Example: 3 session
            // rows lead to adjustSessionCount(-3).
            int sessionsCount = 0;
            try (PreparedStatement countStmt = conn.prepareStatement(countSessionsSql)) {
                countStmt.setInt(1, id);
                try (ResultSet rs = countStmt.executeQuery()) {
                    if (rs.next()) {
                        sessionsCount = rs.getInt(1);
                    }
                }
            }

            int affectedRows;
            try (PreparedStatement deleteStmt = conn.prepareStatement(deleteLawsuitSql)) {
                deleteStmt.setInt(1, id);
                logger.info("Executing deleteLawsuit for ID: {}", id); 
                affectedRows = deleteStmt.executeUpdate();
            }

            // If the lawsuit was actually deleted, adjust counters
            if (affectedRows > 0) {
                CounterService.adjustLawsuitCount(-1, conn);
                // A lawsuit with no sessions skips the session counter call.
                if (sessionsCount != 0) {
                    CounterService.adjustSessionCount(-sessionsCount, conn);
                }
                logger.debug("Counters adjusted: lawsuits -1, sessions -{}", sessionsCount); 
            }

            // The delete and the counter changes commit together, so the counters change only if
            // the delete is kept.
            conn.commit(); 
            logger.info("Transaction for deleteLawsuit committed successfully."); 

        } catch (SQLException e) {
            // conn is null only if getConnection itself threw, leaving nothing to roll back. A
            // failed rollback is logged, and the original exception is still thrown.
            if (conn != null) {
                try {
                    logger.error("Rolling back transaction for deleteLawsuit due to error.", e);
                    conn.rollback();
                } catch (SQLException ex) {
                    logger.error("Error during rollback in deleteLawsuit: {}", ex.getMessage(), ex); 
                }
            }
            throw e; 
        } finally {
            if (conn != null) {
                try {
                    // Autocommit is switched back on before the connection goes to
                    // DatabaseManager.closeConnection; a failure here is swallowed so the close
                    // still runs.
                    conn.setAutoCommit(true); 
                } catch (SQLException e) { 
                    
                }
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Loads one lawsuit with its roles and child lists, or returns null when no row has this id.
     */
    @Override
    public Lawsuit getLawsuitById(int id) throws SQLException {
        String sql = "SELECT * FROM lawsuits WHERE id = ?";
        Lawsuit lawsuit = null;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // The child loads below run only when a row was found.
                    lawsuit = EntityMapper.mapLawsuit(rs);

                    // Load client roles for this lawsuit
                    try {
                        // Each child load has its own try, so a failing query is logged as a
                        // warning and that field keeps whatever mapLawsuit gave it, while the
                        // remaining loads still run. The caller gets a partial lawsuit rather than
                        // an exception.
                        Map<Integer, String> clientRoles = loadClientRoles(id);
                        lawsuit.setClientRoles(clientRoles);
                    } catch (SQLException e) {
                        logger.warn("Failed to load client roles for lawsuit {}: {}", id, e.getMessage());
                    }

                    // Load litigant roles for this lawsuit
                    try {
                        Map<Integer, String> litigantRoles = new com.example.demo.dao.impl.LitigantDAOImpl().loadLitigantRoles(id);
                        lawsuit.setLitigantRoles(litigantRoles);
                    } catch (SQLException e) {
                        logger.warn("Failed to load litigant roles for lawsuit {}: {}", id, e.getMessage());
                    }

                    // Load police reports for this lawsuit
                    try {
                        List<PoliceReport> policeReports = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getPoliceReportsByCaseId(id);
                        lawsuit.setPoliceReports(policeReports);
                    } catch (SQLException e) {
                        logger.warn("Failed to load police reports for lawsuit {}: {}", id, e.getMessage());
                    }

                    // Load administrative tasks for this lawsuit
                    try {
                        List<AdministrativeTask> administrativeTasks = new com.example.demo.dao.impl.TaskDAOImpl().getAdministrativeTasksByLawsuitId(id);
                        lawsuit.setAdministrativeTasks(administrativeTasks);
                    } catch (SQLException e) {
                        logger.warn("Failed to load administrative tasks for lawsuit {}: {}", id, e.getMessage());
                    }

                    // Load judicial sessions for this lawsuit
                    try {
                        List<JudicialSession> sessions = new com.example.demo.dao.impl.SessionDAOImpl().getSessionsByLawsuitId(id);
                        lawsuit.setSessions(sessions);
                    } catch (SQLException e) {
                        logger.warn("Failed to load judicial sessions for lawsuit {}: {}", id, e.getMessage());
                    }

                    // Load execution procedures for this lawsuit
                    try {
                        List<ExecutionProcedure> executionProcedures = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getExecutionProceduresByLawsuitId(id);
                        lawsuit.setExecutionProcedures(executionProcedures);
                    } catch (SQLException e) {
                        logger.warn("Failed to load execution procedures for lawsuit {}: {}", id, e.getMessage());
                    }
                }
            }
        } 

        return lawsuit;
    }

    /**
     * Returns every lawsuit with its client columns, roles, opposing counsel and litigants. Each
     * row costs four further DAO calls: client roles and litigant roles inside
     * mapLawsuitWithClient, then the two below. All of them run while this result set stays open.
     */
    @Override
    public List<Lawsuit> getAllLawsuits() throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // The LEFT JOIN keeps lawsuits whose client row is missing; their client_ columns come
        // back NULL. The client_ aliases are the labels mapLawsuitWithClient reads.
        String sql =
            "SELECT l.*, " +
            "c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, " +
            "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source " +
            "FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id"; 

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement(); 
             ResultSet rs = stmt.executeQuery(sql))  
        {
            while (rs.next()) {         
                Lawsuit lawsuit = mapLawsuitWithClient(rs);
                OpposingCounsel opposingCounsel = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getOpposingCounselByLawsuitId(lawsuit.getId());
                lawsuit.setOpposingCounsel(opposingCounsel);
                List<Litigant> litigants = new com.example.demo.dao.impl.LitigantDAOImpl().getLitigantsByLawsuitId(lawsuit.getId());
                lawsuit.setLitigants(litigants);
                lawsuits.add(lawsuit);
            }
        } 
        return lawsuits;
    }

    /**
     * True when at least one lawsuit has this exact case number. COUNT(*) returns one row; the
     * rs.next() test guards the read. A null argument binds SQL NULL, which no equality matches,
     * so the result is false.
     */
    @Override
    public boolean checkCaseNumberExists(String caseNumber) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE case_number = ?";
        boolean exists;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, caseNumber);
            try (ResultSet rs = stmt.executeQuery()) {
                exists = rs.next() && rs.getInt(1) > 0;
            }

        }

        return exists;
    }

    /**
     * Same count test as checkCaseNumberExists, on case_code.
     */
    @Override
    public boolean checkCaseCodeExists(String caseCode) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE case_code = ?";
        boolean exists;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, caseCode);
            try (ResultSet rs = stmt.executeQuery()) { 
                exists = rs.next() && rs.getInt(1) > 0;
            } 

        } 

        return exists;
    }

    /**
     * Same count test on automatic_case_number, which addLawsuit sets to the lawsuit's id as text,
     * for example "57".
     */
    @Override
    public boolean checkAutomaticCaseNumberExists(String automaticCaseNumber) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE automatic_case_number = ?";
        boolean exists;

        try (Connection conn = DatabaseManager.getConnection(); 
             PreparedStatement stmt = conn.prepareStatement(sql)) { 

            stmt.setString(1, automaticCaseNumber);
            try (ResultSet rs = stmt.executeQuery()) { 
                exists = rs.next() && rs.getInt(1) > 0;
            } 

        } 

        return exists;
    }

    /**
     * Lawsuits of one client, with client columns, roles and opposing counsel; unlike
     * getAllLawsuits it does not load litigants.
     */
    @Override
    public List<Lawsuit> getCasesByClientId(int clientId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql =
                "SELECT l.*, " +
                "c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, " +
                 "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source " +
                "FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "WHERE l.client_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuitWithClient(rs);
                    OpposingCounsel opposingCounsel = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getOpposingCounselByLawsuitId(lawsuit.getId());
                    lawsuit.setOpposingCounsel(opposingCounsel);
                    lawsuits.add(lawsuit);
                }
            } 
        } 
        return lawsuits;
    }

    @Override
    public List<Lawsuit> getLawsuitsByClientId(int clientId) throws SQLException {
        // Alias to getCasesByClientId
        return getCasesByClientId(clientId);
    }

    /**
     * Finds lawsuits tied to a power of attorney either directly through power_of_attorney_id or
     * through any of their litigation stages. Opposing counsel and litigants are not loaded.
     */
    @Override
    public List<Lawsuit> getLawsuitsByPoaId(int poaId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql =
            "SELECT l.*, " +
            "c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, " +
             "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source " +
            "FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "WHERE l.power_of_attorney_id = ? OR l.id IN (SELECT lawsuit_id FROM litigation_stages WHERE power_of_attorney_id = ?) " +
            "ORDER BY l.case_year DESC, l.case_number DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The same id fills both placeholders, the direct column and the stage subquery.
            // Because the stage match uses IN, a lawsuit with several matching stages still
            // appears once.
            pstmt.setInt(1, poaId);
            pstmt.setInt(2, poaId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawsuits.add(mapLawsuitWithClient(rs));
                }
            }
        }
        return lawsuits;
    }

    /**
     * Removes all sessions of a lawsuit in a single statement; unlike deleteLawsuit, it does not
     * change the session counter in CounterService.
     */
    @Override
    public void deleteSessionsByLawsuitId(int lawsuitId) throws SQLException {
        String sql = "DELETE FROM judicial_sessions WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, lawsuitId);
            pstmt.executeUpdate();
        } 
    }

    /**
     * Removes the litigant rows whose lawsuit_id matches; this statement touches only the
     * litigants table.
     */
    @Override
    public void deleteLitigantsByLawsuitId(int lawsuitId) throws SQLException {
        String sql = "DELETE FROM litigants WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, lawsuitId);
            pstmt.executeUpdate();
        } 
    }

    /**
     * Deletes every lawsuit of a client in one statement, without counting sessions or adjusting
     * counters, unlike deleteLawsuit.
     */
    @Override
    public void deleteLawsuitsByClientId(int clientId) throws SQLException {
        String sql = "DELETE FROM lawsuits WHERE client_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, clientId);
            pstmt.executeUpdate();
        } 
    }

    /**
     * Counts the rows in lawsuits directly instead of reading the CounterService counter; the 0
     * fallback is reached only if no row comes back.
     */
    @Override
    public int getTotalLawsuitCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement(); 
             ResultSet rs = stmt.executeQuery(sql)) { 
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * One page of lawsuits, newest case year first, with roles, opposing counsel and litigants
     * loaded for each row as in getAllLawsuits.
     */
    @Override
    public List<Lawsuit> getLawsuitsPage(int offset, int limit) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql =
            "SELECT l.*, " +
            "c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, " +
            "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source " +
            "FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
             "ORDER BY l.case_year DESC, l.case_number DESC " +
             "LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) { 
            // LIMIT comes before OFFSET in the SQL, so limit binds first. Example: offset 20 and
            // limit 10 return the 21st to 30th rows in sort order.
            stmt.setInt(1, limit);
            stmt.setInt(2, offset);
             
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuitWithClient(rs);
                    OpposingCounsel opposingCounsel = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getOpposingCounselByLawsuitId(lawsuit.getId());
                    lawsuit.setOpposingCounsel(opposingCounsel);
                    List<Litigant> litigants = new com.example.demo.dao.impl.LitigantDAOImpl().getLitigantsByLawsuitId(lawsuit.getId());
                    lawsuit.setLitigants(litigants);
                    lawsuits.add(lawsuit);
                }
            } 
        } 
        return lawsuits;
    }

    /**
     * Paged search across lawsuit fields, the client name and litigation stages that are not
     * deleted, with each row filled like getLawsuitsPage. getFilteredLawsuitCount counts the same
     * matches for paging.
     */
    @Override
    public List<Lawsuit> searchLawsuits(String searchText, int offset, int limit) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // DISTINCT is needed because the stage join yields one row per stage; the selected lawsuit
        // and client columns are identical across those rows, so a lawsuit with three matching
        // stages shows once. Stages with is_deleted other than 0 are not joined at all.
        String sql = 
            "SELECT DISTINCT l.*, " +
            "c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, " +
            "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source " +
            "FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "LEFT JOIN litigation_stages ls ON l.id = ls.lawsuit_id AND ls.is_deleted = 0 " +
            "WHERE l.case_number LIKE ? OR l.case_code LIKE ? OR CAST(l.case_year AS TEXT) LIKE ? OR " +
            "l.court_name LIKE ? OR l.case_type LIKE ? OR c.name LIKE ? OR " +
            "ls.case_number LIKE ? OR ls.stage_type LIKE ? OR ls.court_name LIKE ? " +
            "ORDER BY l.case_year DESC, l.case_number DESC " +
            "LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) { 
             // The text goes between % wildcards without escaping, so a % or _ in it also acts as
             // a wildcard. Example: "12" matches case number "2012/12" and year 2012. A null text
             // becomes the literal pattern "%null%".
             String searchPattern = "%" + searchText + "%";
             stmt.setString(1, searchPattern);
             stmt.setString(2, searchPattern);
             stmt.setString(3, searchPattern);
             stmt.setString(4, searchPattern);
             stmt.setString(5, searchPattern);
             stmt.setString(6, searchPattern);
             stmt.setString(7, searchPattern); // ls.case_number
             stmt.setString(8, searchPattern); // ls.stage_type
             stmt.setString(9, searchPattern); // ls.court_name
             // LIMIT and OFFSET take the last two positions, after the nine search patterns.
             stmt.setInt(10, limit);
             stmt.setInt(11, offset);
             
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuitWithClient(rs);
                    OpposingCounsel opposingCounsel = new com.example.demo.dao.impl.MiscellaneousDAOImpl().getOpposingCounselByLawsuitId(lawsuit.getId());
                    lawsuit.setOpposingCounsel(opposingCounsel);
                    List<Litigant> litigants = new com.example.demo.dao.impl.LitigantDAOImpl().getLitigantsByLawsuitId(lawsuit.getId());
                    lawsuit.setLitigants(litigants);
                    lawsuits.add(lawsuit);
                }
            } 
        } 
        return lawsuits;
    }

    /**
     * Counts the lawsuits matching the same filter as searchLawsuits, so a change to one WHERE
     * clause must be made in the other for page counts to agree. Null or blank text falls back to
     * the total count.
     */
    @Override
    public int getFilteredLawsuitCount(String searchTerm) throws SQLException {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return getTotalLawsuitCount(); 
        }
        // COUNT(DISTINCT l.id) counts each lawsuit once, however many of its stages match.
        String sql = 
            "SELECT COUNT(DISTINCT l.id) FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "LEFT JOIN litigation_stages ls ON l.id = ls.lawsuit_id AND ls.is_deleted = 0 " +
            "WHERE l.case_number LIKE ? OR l.case_code LIKE ? OR CAST(l.case_year AS TEXT) LIKE ? OR " +
            "l.court_name LIKE ? OR l.case_type LIKE ? OR c.name LIKE ? OR " +
            "ls.case_number LIKE ? OR ls.stage_type LIKE ? OR ls.court_name LIKE ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) { 
             // The blank check trims, but the pattern uses the term untrimmed, so " 12" searches
             // for text with a leading space.
             String searchPattern = "%" + searchTerm + "%";
             stmt.setString(1, searchPattern);
             stmt.setString(2, searchPattern);
             stmt.setString(3, searchPattern);
             stmt.setString(4, searchPattern);
             stmt.setString(5, searchPattern);
             stmt.setString(6, searchPattern);
             stmt.setString(7, searchPattern);
             stmt.setString(8, searchPattern);
             stmt.setString(9, searchPattern);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            } 
        } 
        return 0;
    }

    /**
     * Links two lawsuits without direction; linking a lawsuit to itself is ignored. The pair is
     * stored with the smaller id first, so (7, 3) and (3, 7) both become the row (3, 7).
     */
    @Override
    public void addRelatedLawsuit(int lawsuitId1, int lawsuitId2) throws SQLException {
        if (lawsuitId1 == lawsuitId2) return;
        // INSERT OR IGNORE skips the row instead of failing when a table constraint rejects it,
        // such as a repeated pair if the table holds a unique key on the two ids.
        String sql = "INSERT OR IGNORE INTO related_lawsuits(lawsuit_id_1, lawsuit_id_2, created_date) VALUES(?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, Math.min(lawsuitId1, lawsuitId2));
            pstmt.setInt(2, Math.max(lawsuitId1, lawsuitId2));
            pstmt.setLong(3, System.currentTimeMillis());
            pstmt.executeUpdate();
        } 
    }

    /**
     * Uses the same min/max order as addRelatedLawsuit, so arguments in either order find the
     * stored row; a pair that was never linked deletes nothing.
     */
    @Override
    public void removeRelatedLawsuit(int lawsuitId1, int lawsuitId2) throws SQLException {
        String sql = "DELETE FROM related_lawsuits WHERE lawsuit_id_1 = ? AND lawsuit_id_2 = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, Math.min(lawsuitId1, lawsuitId2));
            pstmt.setInt(2, Math.max(lawsuitId1, lawsuitId2));
            pstmt.executeUpdate();
        } 
    }

    /**
     * Returns the lawsuits linked to the given one from either side. Example: rows (3, 7) and (7,
     * 9) give lawsuits 3 and 9 for id 7. The lawsuit itself also joins to each matching row, so
     * l.id != ? drops it.
     */
    @Override
    public List<Lawsuit> getRelatedLawsuits(int lawsuitId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql = 
            "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "JOIN related_lawsuits r ON (l.id = r.lawsuit_id_1 OR l.id = r.lawsuit_id_2) " +
            "WHERE (r.lawsuit_id_1 = ? OR r.lawsuit_id_2 = ?) AND l.id != ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { 
            pstmt.setInt(1, lawsuitId);
            pstmt.setInt(2, lawsuitId);
            pstmt.setInt(3, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) { 
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuitWithClient(rs);
                    lawsuits.add(lawsuit);
                }
            } 
        } 
        return lawsuits;
    }

    
    /**
     * Lawsuits with at least one litigant whose name contains the trimmed text, each carrying a
     * fuller Client than mapLawsuitWithClient builds. Roles, opposing counsel and litigants are
     * not loaded.
     */
    @Override
    public List<Lawsuit> searchLawsuitsByOpponentName(String opponentName) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        if (opponentName == null || opponentName.trim().isEmpty()) {
            return lawsuits; // Return empty list for null or empty search
        }
        
        // SQL query with JOIN to get full client information
        String sql = "SELECT DISTINCT l.*, " +
                    "c.id as client_id, c.name as client_name, c.phone as client_phone, " +
                    "c.secondary_phone as client_secondary_phone, c.email as client_email, " +
                    "c.client_type as client_type, c.national_id as client_national_id, " +
                    "c.commercial_register as client_commercial_register, " +
                    "c.id_issuing_authority as client_id_issuing_authority, " +
                    "c.marital_status as client_marital_status, c.tax_card as client_tax_card, " +
                    "c.address as client_address, c.created_date as client_created_date, " +
                    "c.attachments_folder as client_attachments_folder, " +
                    "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, " +
                    "c.remaining_fees as client_remaining_fees, " +
                    "c.client_source as client_client_source, c.external_source as client_external_source " +
                    "FROM lawsuits l " +
                    "INNER JOIN clients c ON l.client_id = c.id " +
                    "INNER JOIN litigants lit ON l.id = lit.lawsuit_id " +
                    "WHERE lit.name LIKE ? " +
                    "ORDER BY l.case_year DESC, l.case_number ASC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, "%" + opponentName.trim() + "%");

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Map client first
                    Client client = new Client();
                    // Both l.* and c.id yield a column labelled client_id; the join condition
                    // makes them equal, so either read gives the same id.
                    client.setId(rs.getInt("client_id"));
                    client.setName(rs.getString("client_name"));
                    client.setPhone(rs.getString("client_phone"));
                    client.setSecondaryPhone(rs.getString("client_secondary_phone"));
                    client.setEmail(rs.getString("client_email"));
                    client.setClientType(rs.getString("client_type"));
                    client.setNationalId(rs.getString("client_national_id"));
                    client.setCommercialRegister(rs.getString("client_commercial_register"));
                    client.setIdIssuingAuthority(rs.getString("client_id_issuing_authority"));
                    client.setMaritalStatus(rs.getString("client_marital_status"));
                    client.setTaxCard(rs.getString("client_tax_card"));

                    client.setAddress(rs.getString("client_address"));
                    // getDouble reads a NULL fee as 0.0.
                    client.setTotalFees(rs.getDouble("client_total_fees"));
                    client.setPaidFees(rs.getDouble("client_paid_fees"));
                    client.setRemainingFees(rs.getDouble("client_remaining_fees"));
                    // Optional fields; a missing column is only logged
                    try {
                        client.setClientSource(rs.getString("client_client_source"));
                    } catch (SQLException ignored) {
                         logger.debug("Optional column 'client_client_source' not found in ResultSet: {}", ignored.getMessage());
                    }
                    try {
                        client.setExternalSource(rs.getString("client_external_source"));
                    } catch (SQLException ignored) {
                         logger.debug("Optional column 'client_external_source' not found in ResultSet: {}", ignored.getMessage());
                    }
                    // Handle potential null value before converting timestamp
                    long clientCreatedTimestamp = rs.getLong("client_created_date");
                    // getLong gives 0 for a NULL created date, so only positive epoch milliseconds
                    // are converted, using the system time zone; otherwise the created date stays
                    // unset.
                    if (clientCreatedTimestamp > 0) { // Check if timestamp is valid
                        client.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(clientCreatedTimestamp), ZoneId.systemDefault()));
                    }
                    client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
                    
                    // Create lawsuit and set the client
                    Lawsuit lawsuit = EntityMapper.mapLawsuit(rs);
                    lawsuit.setClient(client);
                    
                    lawsuits.add(lawsuit);
                }
            }
        }
        return lawsuits;
    }

    /**
     * Replaces all client roles of a lawsuit in one transaction: the existing rows are deleted,
     * then one row is inserted for each client with a non-blank role string. A null or empty map,
     * or one holding only blank values, leaves the lawsuit with no client roles.
     */
    @Override
    public void saveClientRoles(int lawsuitId, Map<Integer, String> clientRoles) throws SQLException {
        String deleteSql = "DELETE FROM lawsuit_client_roles WHERE lawsuit_id = ?";
        String insertSql = "INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, appeal_role, cassation_role) VALUES (?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Delete existing roles
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    deleteStmt.setInt(1, lawsuitId);
                    deleteStmt.executeUpdate();
                }

                if (clientRoles != null && !clientRoles.isEmpty()) {
                    // Insert new roles
                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                        for (Map.Entry<Integer, String> entry : clientRoles.entrySet()) {
                            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                                insertStmt.setInt(1, lawsuitId);
                                insertStmt.setInt(2, entry.getKey());

                                String combinedRoles = entry.getValue();
                                // Any role the string does not supply keeps this default text, the
                                // same text loadClientRoles substitutes for NULL.
                                String primaryRole = "غير محدد";
                                String appealRole = "غير محدد";
                                String cassationRole = "غير محدد";

                                if (combinedRoles.contains("|")) {
                                    // The -1 limit keeps empty trailing parts, so "x||" stores
                                    // primary "x" with empty appeal and cassation roles instead of
                                    // the default. "x|y" gives primary x, appeal y and the default
                                    // cassation role; four parts use only the first three.
                                    String[] roles = combinedRoles.split("\\|", -1);
                                    // The wizard's five-part form (dispute|primary|appeal|execution|cassation)
                                    // holds these three roles at 1, 2 and 4.
                                    if (roles.length == 5) roles = new String[] {roles[1], roles[2], roles[4]};
                                    // Example: the five-part "a|b|c|d|e" becomes primary b, appeal
                                    // c, cassation e, while a three-part string from
                                    // loadClientRoles maps straight across.
                                    if (roles.length > 0) primaryRole = roles[0];
                                    if (roles.length > 1) appealRole = roles[1];
                                    if (roles.length > 2) cassationRole = roles[2];
                                } else {
                                    // A value without a pipe is taken whole as the primary role.
                                    primaryRole = combinedRoles;
                                }

                                insertStmt.setString(3, primaryRole);
                                insertStmt.setString(4, appealRole);
                                insertStmt.setString(5, cassationRole);
                                insertStmt.addBatch();
                            }
                        }
                        // All queued inserts are sent in one batch after the loop.
                        insertStmt.executeBatch();
                    }
                }
                conn.commit();
            } catch (SQLException e) {
                // A failed delete or insert is rolled back, so the previous roles survive; the
                // finally block then turns autocommit back on in both outcomes.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Builds a map from client id to "primary|appeal|cassation", with NULL columns replaced by the
     * default text. This is the three-part form that saveClientRoles reads back unchanged. A
     * lawsuit without role rows gives an empty map.
     */
    @Override
    public Map<Integer, String> loadClientRoles(int lawsuitId) throws SQLException {
        Map<Integer, String> clientRoles = new java.util.HashMap<>();
        String sql = "SELECT client_id, primary_role, appeal_role, cassation_role FROM lawsuit_client_roles WHERE lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int clientId = rs.getInt("client_id");
                    String primaryRole = rs.getString("primary_role");
                    String appealRole = rs.getString("appeal_role");
                    String cassationRole = rs.getString("cassation_role");

                    // Combine roles with pipe separator
                    String combinedRoles = String.join("|",
                        primaryRole != null ? primaryRole : "غير محدد",
                        appealRole != null ? appealRole : "غير محدد",
                        cassationRole != null ? cassationRole : "غير محدد"
                    );

                    clientRoles.put(clientId, combinedRoles);
                }
            }
        }
       
        return clientRoles;
    }

    /**
     * Returns each client linked to the lawsuit with only its primary role; appeal and cassation
     * roles are not read. The map is keyed by Client objects, so how entries combine depends on
     * Client's equals and hashCode.
     */
    @Override
    public Map<Client, String> getClientsWithRolesByLawsuitId(int lawsuitId) throws SQLException {
        Map<Client, String> clientsWithRoles = new java.util.HashMap<>();
        // Reads lcr.primary_role from lawsuit_client_roles. saveClientRoles writes primary_role,
        // appeal_role and cassation_role to that same table.
        String sql = "SELECT c.*, lcr.primary_role FROM clients c " +
                    "INNER JOIN lawsuit_client_roles lcr ON c.id = lcr.client_id " +
                    "WHERE lcr.lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Client client = EntityMapper.mapClient(rs);
                    String role = rs.getString("primary_role");
                    clientsWithRoles.put(client, role);
                }
            }
        }
       
        return clientsWithRoles;
    }

    /**
     * Does the same for litigants, read from lawsuit_litigant_roles; in this query the alias l
     * means litigants, not lawsuits.
     */
    @Override
    public Map<Litigant, String> getLitigantsWithRolesByLawsuitId(int lawsuitId) throws SQLException {
        Map<Litigant, String> litigantsWithRoles = new java.util.HashMap<>();
        String sql = "SELECT l.*, llr.primary_role FROM litigants l " +
                    "INNER JOIN lawsuit_litigant_roles llr ON l.id = llr.litigant_id " +
                    "WHERE llr.lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = EntityMapper.mapLitigant(rs);
                    String role = rs.getString("primary_role");
                    litigantsWithRoles.put(litigant, role);
                }
            }
        }
       
        return litigantsWithRoles;
    }

    /**
     * Builds a lawsuit and a partial Client from one joined row. The query must supply the client_
     * aliases read here, because an unknown label makes getString throw. Only the two optional
     * columns below are tolerated when missing.
     */
    private Lawsuit mapLawsuitWithClient(ResultSet rs) throws SQLException {
        // Map Client
        Client client = new Client(); 
        // The client id comes from the lawsuit's own client_id column, so it is set even when the
        // LEFT JOIN found no client row.
        client.setId(rs.getInt("client_id"));
        client.setName(rs.getString("client_name"));
        client.setPhone(rs.getString("client_phone"));
        client.setAddress(rs.getString("client_address"));
        client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
        // Fees from an unmatched LEFT JOIN are NULL and read as 0.0.
        client.setTotalFees(rs.getDouble("client_total_fees"));
        client.setPaidFees(rs.getDouble("client_paid_fees"));
        client.setRemainingFees(rs.getDouble("client_remaining_fees"));
        // Optional fields; a missing column is only logged
        try {
            // A missing label raises SQLException, which is caught and logged at debug, so queries
            // without this column still map.
            client.setClientSource(rs.getString("client_client_source"));
        } catch (SQLException ignored) {

            logger.debug("Optional column 'client_client_source' not found in ResultSet: {}", ignored.getMessage());
        }
        try {
            client.setExternalSource(rs.getString("client_external_source"));
        } catch (SQLException ignored) {
             logger.debug("Optional column 'client_external_source' not found in ResultSet: {}", ignored.getMessage());
        }

        // Map Lawsuit and set the client
        Lawsuit lawsuit = EntityMapper.mapLawsuit(rs);
        lawsuit.setClient(client); 

        // Load client roles for this lawsuit
        try {
            // A failed role lookup is logged and skipped, so it does not fail the whole list. This
            // call asks DatabaseManager for another connection while the caller's result set is
            // still open.
            Map<Integer, String> clientRoles = loadClientRoles(lawsuit.getId());
            lawsuit.setClientRoles(clientRoles);
           
        } catch (SQLException e) {
            logger.warn("Failed to load client roles for lawsuit {}: {}", lawsuit.getId(), e.getMessage());
        }

        // Load litigant roles for this lawsuit
        try {
            // Litigant roles come from LitigantDAOImpl; if the lookup fails, the field is likewise
            // left as mapLawsuit set it.
            Map<Integer, String> litigantRoles = new com.example.demo.dao.impl.LitigantDAOImpl().loadLitigantRoles(lawsuit.getId());
            lawsuit.setLitigantRoles(litigantRoles);
           
        } catch (SQLException e) {
            logger.warn("Failed to load litigant roles for lawsuit {}: {}", lawsuit.getId(), e.getMessage());
        }

        return lawsuit;
    }

}
