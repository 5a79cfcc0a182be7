/*
 * Reads and writes litigation_stages rows and the per-stage records of other tables, mostly
 * through MiscellaneousDAOImpl's query, first and write helpers. Insert and update of a stage are
 * written in plain JDBC. Both bind the same 21 columns from STAGE_COLUMNS through bindStageFields
 * and then add their own trailing parameters, and insert also reads back the generated key. The
 * batch getters go through queryByStageIds, which splits the ids into IN lists of at most IN_CHUNK
 * and groups the mapped rows by stage_id. Stage listings skip soft-deleted rows, while reads of
 * child records filter only by stage_id.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LitigationStageDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expense;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.example.demo.dao.impl.MiscellaneousDAOImpl.first;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.query;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.write;

/**
 * Litigation stages (degrees) of a lawsuit and the records that carry a stage_id.
 * A stage is live while is_deleted = 0, and active while it is also 'جارية'.
 */
public class LitigationStageDAOImpl implements LitigationStageDAO {

    private static final Logger logger = LoggerFactory.getLogger(LitigationStageDAOImpl.class);

    /** Largest number of ids put into one IN (...) list. */
    private static final int IN_CHUNK = 500;

    /**
     * The left joins keep a judgment even when its lawsuit, or that lawsuit's client row, is
     * missing; client_name is then null. Callers append a WHERE on j.stage_id, and the j. prefix
     * names the judgments column explicitly.
     */
    private static final String JUDGMENT_SELECT = "SELECT j.*, c.name AS client_name FROM judgments j "
            + "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id LEFT JOIN clients c ON l.client_id = c.id";

    /** The stage columns written by both insert and update, bound by bindStageFields. */
    private static final String STAGE_COLUMNS = "stage_type, case_number, case_year, court_name, status, "
            + "case_registration_date, circuit_number, circuit_name, judge_name, case_file_number, office_number, "
            + "classification, authority, authority_name, lawyer_name, automatic_case_number, previous_circuit, "
            + "power_of_attorney_id, client_role, opponent_role, notes";

    @Override
    public int addLitigationStage(LitigationStage stage) throws SQLException {
        // Column order is the 21 STAGE_COLUMNS, then lawsuit_id (22), lawyer_id (23), the literal
        // 0 for is_deleted, created_date (24) and updated_date (25). The 0 takes no placeholder,
        // so the indices below skip it.
        String sql = "INSERT INTO litigation_stages (" + STAGE_COLUMNS + ", lawsuit_id, lawyer_id, is_deleted, created_date, "
                + "updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)";
        // Stays -1 when the driver returns no generated key; the object then keeps its old id and
        // dates, and -1 is returned.
        int generatedId = -1;
        // One timestamp feeds both created_date and updated_date, in the row and on the object, so
        // a new stage starts with equal values.
        long now = System.currentTimeMillis();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindStageFields(pstmt, stage);
            pstmt.setInt(22, stage.getLawsuitId());
            setNullableId(pstmt, 23, stage.getLawyerId());
            pstmt.setLong(24, now);
            pstmt.setLong(25, now);
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    generatedId = rs.getInt(1);
                    stage.setId(generatedId);
                    stage.setCreatedDate(now);
                    stage.setUpdatedDate(now);
                }
            }
        }
        // With no generated key the log shows -1.
        logger.info("Litigation stage added with ID: {} for lawsuit {}", generatedId, stage.getLawsuitId());
        return generatedId;
    }

    @Override
    public void updateLitigationStage(LitigationStage stage) throws SQLException {
        // lawsuit_id, lawyer_id, is_deleted, created_date and the closing columns keep their stored values.
        String sql = "UPDATE litigation_stages SET " + STAGE_COLUMNS.replace(",", " = ?,") + " = ?, updated_date = ? WHERE id = ?";
        // The SET list is built by replacing each comma in STAGE_COLUMNS: 'stage_type,
        // case_number, ... notes' becomes 'stage_type = ?, case_number = ?, ... notes', and the
        // final ' = ?' is appended. bindStageFields fills parameters 1..21, updated_date goes at
        // 22 and the id at 23.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            bindStageFields(pstmt, stage);
            pstmt.setLong(22, System.currentTimeMillis());
            pstmt.setInt(23, stage.getId());
            // No row count is checked; an id with no row updates nothing and raises no error.
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteLitigationStage(int id) throws SQLException {
        // The stage_id foreign keys cascade, so the stage's sessions, tasks, judgments and other
        // records go with it.
        write("DELETE FROM litigation_stages WHERE id = ?", false, null, 0, id);
        logger.info("Litigation stage deleted: {}", id);
    }

    @Override
    public void softDeleteLitigationStage(int id) throws SQLException {
        // The row and the records carrying its stage_id stay in place. Only the listing by lawsuit
        // and getActiveLitigationStage filter on is_deleted = 0, so getLitigationStageById still
        // returns a soft-deleted stage.
        write("UPDATE litigation_stages SET is_deleted = 1, updated_date = ? WHERE id = ?", false, null, 0,
                System.currentTimeMillis(), id);
    }

    @Override
    public LitigationStage getLitigationStageById(int id) throws SQLException {
        return first(query("SELECT * FROM litigation_stages WHERE id = ?", EntityMapper::mapLitigationStage, id));
    }

    @Override
    public List<LitigationStage> getLitigationStagesByLawsuitId(int lawsuitId) throws SQLException {
        // Ascending id lists live stages in insertion order; soft-deleted ones are left out.
        return query("SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND is_deleted = 0 ORDER BY id",
                EntityMapper::mapLitigationStage, lawsuitId);
    }

    @Override
    public LitigationStage getActiveLitigationStage(int lawsuitId) throws SQLException {
        // With several running stages the most recently created one is returned.
        return first(query("SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND status = 'جارية' AND is_deleted = 0 "
                + "ORDER BY id DESC LIMIT 1", EntityMapper::mapLitigationStage, lawsuitId));
    }

    @Override
    public List<JudicialSession> getSessionsByStageId(int stageId) throws SQLException {
        // Child-record reads do not look at the stage's is_deleted flag, so a soft-deleted stage's
        // sessions are still returned.
        return query("SELECT * FROM judicial_sessions WHERE stage_id = ? ORDER BY session_date",
                EntityMapper::mapJudicialSession, stageId);
    }

    @Override
    public List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM administrative_tasks WHERE stage_id = ? ORDER BY due_date",
                EntityMapper::mapAdministrativeTask, stageId);
    }

    @Override
    public List<Judgment> getJudgmentsByStageId(int stageId) throws SQLException {
        return query(JUDGMENT_SELECT + " WHERE j.stage_id = ? ORDER BY j.judgment_date DESC",
                EntityMapper::mapJudgment, stageId);
    }

    @Override
    public Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws SQLException {
        // The prefix stops at the stage column because queryByStageIds appends ' IN (?, ...) ' and
        // then the ORDER BY. Each stage's list therefore keeps session_date order within its
        // chunk's query.
        return queryByStageIds("SELECT * FROM judicial_sessions WHERE stage_id", "ORDER BY session_date", stageIds,
                EntityMapper::mapJudicialSession);
    }

    @Override
    public Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws SQLException {
        return queryByStageIds(JUDGMENT_SELECT + " WHERE j.stage_id", "ORDER BY j.judgment_date DESC", stageIds,
                EntityMapper::mapJudgment);
    }

    @Override
    public Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws SQLException {
        return queryByStageIds("SELECT * FROM experts WHERE stage_id", "ORDER BY id", stageIds, EntityMapper::mapExpert);
    }

    @Override
    public Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws SQLException {
        return queryByStageIds("SELECT * FROM administrative_tasks WHERE stage_id", "ORDER BY due_date", stageIds,
                EntityMapper::mapAdministrativeTask);
    }

    @Override
    public Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds)
            throws SQLException {
        return queryByStageIds("SELECT * FROM prosecution_investigations WHERE stage_id", "ORDER BY investigation_date",
                stageIds, EntityMapper::mapProsecutionInvestigation);
    }

    @Override
    public List<Expert> getExpertsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM experts WHERE stage_id = ? ORDER BY id", EntityMapper::mapExpert, stageId);
    }

    @Override
    public List<PoliceReport> getPoliceReportsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM police_reports WHERE stage_id = ? ORDER BY report_date",
                EntityMapper::mapPoliceReport, stageId);
    }

    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM prosecution_investigations WHERE stage_id = ? ORDER BY investigation_date",
                EntityMapper::mapProsecutionInvestigation, stageId);
    }

    @Override
    public List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM execution_procedures WHERE stage_id = ? ORDER BY request_date",
                EntityMapper::mapExecutionProcedure, stageId);
    }

    @Override
    public OpposingCounsel getOpposingCounselByStageId(int stageId) throws SQLException {
        // LIMIT 1 with no ORDER BY returns at most one counsel per stage, whichever the database
        // yields first, and null when the stage has none.
        return first(query("SELECT * FROM opposing_counsel WHERE stage_id = ? LIMIT 1",
                EntityMapper::mapOpposingCounsel, stageId));
    }

    @Override
    public List<LawsuitFeeItem> getLawsuitFeeItemsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM lawsuit_fee_items WHERE stage_id = ? ORDER BY item_date DESC",
                EntityMapper::mapLawsuitFeeItem, stageId);
    }

    @Override
    public List<LawsuitPayment> getLawsuitPaymentsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM lawsuit_payments WHERE stage_id = ? ORDER BY payment_date DESC",
                EntityMapper::mapLawsuitPayment, stageId);
    }

    @Override
    public List<Expense> getExpensesByStageId(int stageId) throws SQLException {
        // mapExpense needs the expense type, so a lambda fixes it to LAWSUIT for rows of
        // lawsuit_expenses instead of a plain method reference.
        return query("SELECT * FROM lawsuit_expenses WHERE stage_id = ? ORDER BY expense_date DESC",
                rs -> EntityMapper.mapExpense(rs, Expense.ExpenseType.LAWSUIT), stageId);
    }

    /** Binds the 21 STAGE_COLUMNS to parameters 1..21. */
    private static void bindStageFields(PreparedStatement pstmt, LitigationStage stage) throws SQLException {
        // A missing stage type is stored as 'PRIMARY'; otherwise the enum constant's name is
        // written.
        pstmt.setString(1, stage.getStageType() != null ? stage.getStageType().name() : "PRIMARY");
        pstmt.setString(2, stage.getCaseNumber());
        // caseYear is an Integer, and passing null to setInt would fail on unboxing, so a missing
        // year is bound as an SQL NULL integer.
        if (stage.getCaseYear() != null) {
            pstmt.setInt(3, stage.getCaseYear());
        } else {
            pstmt.setNull(3, Types.INTEGER);
        }
        pstmt.setString(4, stage.getCourtName());
        pstmt.setString(5, stage.getStatus());
        // The registration date is stored as its toString text, or NULL when absent.
        pstmt.setString(6, stage.getCaseRegistrationDate() != null ? stage.getCaseRegistrationDate().toString() : null);
        pstmt.setString(7, stage.getCircuitNumber());
        pstmt.setString(8, stage.getCircuitName());
        pstmt.setString(9, stage.getJudgeName());
        pstmt.setString(10, stage.getCaseFileNumber());
        pstmt.setString(11, stage.getOfficeNumber());
        pstmt.setString(12, stage.getClassification());
        pstmt.setString(13, stage.getAuthority());
        pstmt.setString(14, stage.getAuthorityName());
        pstmt.setString(15, stage.getLawyerName());
        pstmt.setString(16, stage.getAutomaticCaseNumber());
        pstmt.setString(17, stage.getPreviousCircuit());
        setNullableId(pstmt, 18, stage.getPowerOfAttorneyId());
        pstmt.setString(19, stage.getClientRole());
        pstmt.setString(20, stage.getOpponentRole());
        pstmt.setString(21, stage.getNotes());
    }

    /** A missing id or an id of 0 is stored as NULL, so the foreign key is not violated. */
    private static void setNullableId(PreparedStatement pstmt, int index, Integer id) throws SQLException {
        // For example, null, 0 and -4 all bind NULL, while 9 binds 9.
        if (id != null && id > 0) {
            pstmt.setInt(index, id);
        } else {
            pstmt.setNull(index, Types.INTEGER);
        }
    }

    /**
     * Runs "selectUpToStageColumn IN (...) orderBy" over the ids in chunks and groups the rows by
     * stage_id. Stages without rows have no entry; an empty id list gives an empty map.
     */
    private <T> Map<Integer, List<T>> queryByStageIds(String selectUpToStageColumn, String orderBy,
                                                       List<Integer> stageIds, MiscellaneousDAOImpl.RowMapper<T> mapper) throws SQLException {
        Map<Integer, List<T>> result = new HashMap<>();
        // The early return stops an empty list from building 'IN ()', which SQL rejects, and
        // avoids opening a connection.
        if (stageIds.isEmpty()) {
            return result;
        }
        // One connection serves every chunk; each chunk prepares its own statement because its
        // placeholder count can differ.
        try (Connection conn = DatabaseManager.getConnection()) {
            // With 1200 ids the chunks are indices 0..499, 500..999 and 1000..1199. That gives
            // three statements with 500, 500 and 200 placeholders, the last chunk being cut short
            // by Math.min.
            for (int from = 0; from < stageIds.size(); from += IN_CHUNK) {
                // subList is a view over stageIds and is read only while this chunk is bound.
                List<Integer> chunk = stageIds.subList(from, Math.min(from + IN_CHUNK, stageIds.size()));
                String sql = selectUpToStageColumn + " IN (" + String.join(", ", Collections.nCopies(chunk.size(), "?"))
                        + ") " + orderBy;
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    for (int i = 0; i < chunk.size(); i++) {
                        pstmt.setInt(i + 1, chunk.get(i));
                    }
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            // stage_id is read from the same row the mapper then maps, so each
                            // object lands under its own stage. The result is a HashMap, so its
                            // key order does not follow stageIds.
                            result.computeIfAbsent(rs.getInt("stage_id"), k -> new ArrayList<>()).add(mapper.map(rs));
                        }
                    }
                }
            }
        }
        return result;
    }
}
