/*
 * Stores and reads judicial sessions in the judicial_sessions table over JDBC, with each method
 * taking its own connection from DatabaseManager and closing it when done. Inserts and deletes run
 * in a manual transaction and change the session counter through CounterService on the same
 * connection, so the row change and the counter change commit or roll back together. Updates run
 * in auto-commit mode and leave the counter alone. The date filters bind epoch-millisecond bounds
 * taken from the system default time zone, and the paged listings order newest first with id as a
 * tie-breaker. One lookup returns a session's lawsuit with its related records loaded through the
 * other DAO classes.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.SessionDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تنفيذ SessionDAO باستخدام JDBC
 */
public class SessionDAOImpl implements SessionDAO {
    private static final Logger logger = LoggerFactory.getLogger(SessionDAOImpl.class);

    /**
     * Inserts one session row under lawsuitId and increments the session counter in the same
     * transaction. On success the generated key is written back into the session object, so the
     * caller can read the new id. On any SQLException the insert and the counter change are both
     * rolled back and the exception is rethrown.
     */
    @Override
    public void addSession(JudicialSession session, int lawsuitId) throws SQLException {
        String sql = "INSERT INTO judicial_sessions(lawsuit_id, session_date, role_number, decision, " +
                     "executor, session_secretary, judge, next_session_date, previous_session_decision, " +
                     "session_type, notes, stage_id, session_time, attending_lawyer_id) " +
                     "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        // Declared outside the try so that the catch and finally blocks can reach it for rollback
        // and cleanup; it stays null if getConnection throws, which is why both blocks check for
        // null.
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            // Auto-commit is switched off so that the insert and the counter update below form one
            // unit: neither is visible until commit at the end.
            conn.setAutoCommit(false);
            logger.info("Starting transaction for addSession for lawsuit ID: {}", lawsuitId);
            
            // RETURN_GENERATED_KEYS is needed for getGeneratedKeys further down to return the new
            // row's id.
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, lawsuitId);
                EntityMapper.setLocalDateAsEpochMillis(pstmt, 2, session.getDate());
                pstmt.setString(3, session.getRoleNumber());
                pstmt.setString(4, session.getDecision());
                pstmt.setString(5, session.getExecutor());
                pstmt.setString(6, session.getSessionSecretary());
                pstmt.setString(7, session.getJudge());
                EntityMapper.setLocalDateAsEpochMillis(pstmt, 8, session.getNextSessionDate());
                pstmt.setString(9, session.getPreviousSessionDecision());
                pstmt.setString(10, session.getType());
                pstmt.setString(11, session.getNotes());

                // A stage id of zero or below is stored as NULL rather than as a number. For
                // example, stageId 0 becomes NULL and stageId 5 becomes 5.
                if (session.getStageId() > 0) {
                    pstmt.setInt(12, session.getStageId());
                } else {
                    pstmt.setNull(12, java.sql.Types.INTEGER);
                }

                // The session time is stored as the text of its toString form, and a null time
                // becomes a VARCHAR NULL.
                if (session.getSessionTime() != null) {
                    pstmt.setString(13, session.getSessionTime().toString());
                } else {
                    pstmt.setNull(13, java.sql.Types.VARCHAR);
                }

                // attendingLawyerId is an object type, so null is possible and is written as an
                // INTEGER NULL instead of being unboxed.
                if (session.getAttendingLawyerId() != null) {
                    pstmt.setInt(14, session.getAttendingLawyerId());
                } else {
                    pstmt.setNull(14, java.sql.Types.INTEGER);
                }
                
                // If no row is inserted, the key lookup and the counter increment are both
                // skipped, but the empty transaction is still committed.
                int affectedRows = pstmt.executeUpdate();
                
                if (affectedRows > 0) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        // If the driver returns no key row, the session keeps whatever id it
                        // already had.
                        if (rs.next()) {
                            session.setId(rs.getInt(1));
                        }
                    }
                    // The same connection is passed so that the counter increment joins this
                    // transaction and is undone together with the insert on rollback.
                    CounterService.adjustSessionCount(1, conn);
                    logger.debug("Session counter incremented by 1");
                }
            }
            
            // Commit is reached only if every statement above succeeded; any SQLException jumps to
            // the catch block instead.
            conn.commit();
            logger.info("Successfully saved judicial session for lawsuit ID: {}", lawsuitId);
            
        } catch (SQLException e) {
            // Rollback discards both the insert and the counter change, after which the original
            // exception is rethrown to the caller.
            if (conn != null) {
                logger.error("Rolling back transaction for addSession due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                // Auto-commit is turned back on before closeConnection so the connection leaves
                // this method in its default mode, whether the method committed or rolled back.
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Overwrites every editable column of the row whose id matches session.getId(). This runs in
     * auto-commit mode with no counter change, because the number of rows stays the same. The
     * affected-row count is not checked, so an id with no matching row updates nothing and still
     * logs success.
     */
    @Override
    public void updateSession(JudicialSession session) throws SQLException {
        String sql = "UPDATE judicial_sessions SET session_date = ?, role_number = ?, decision = ?, " +
                     "executor = ?, session_secretary = ?, judge = ?, next_session_date = ?, " +
                     "previous_session_decision = ?, session_type = ?, notes = ?, stage_id = ?, " +
                     "session_time = ?, attending_lawyer_id = ? " +
                     "WHERE id = ?";
        
        // Try-with-resources closes the statement and then the connection, in reverse order, on
        // both normal and exceptional exit.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            EntityMapper.setLocalDateAsEpochMillis(pstmt, 1, session.getDate());
            pstmt.setString(2, session.getRoleNumber());
            pstmt.setString(3, session.getDecision());
            pstmt.setString(4, session.getExecutor());
            pstmt.setString(5, session.getSessionSecretary());
            pstmt.setString(6, session.getJudge());
            EntityMapper.setLocalDateAsEpochMillis(pstmt, 7, session.getNextSessionDate());
            pstmt.setString(8, session.getPreviousSessionDecision());
            pstmt.setString(9, session.getType());
            pstmt.setString(10, session.getNotes());
            
            // The NULL rules here match addSession: a stage id of zero or below, a null time and a
            // null lawyer id are each stored as NULL.
            if (session.getStageId() > 0) {
                pstmt.setInt(11, session.getStageId());
            } else {
                pstmt.setNull(11, java.sql.Types.INTEGER);
            }

            if (session.getSessionTime() != null) {
                pstmt.setString(12, session.getSessionTime().toString());
            } else {
                pstmt.setNull(12, java.sql.Types.VARCHAR);
            }

            if (session.getAttendingLawyerId() != null) {
                pstmt.setInt(13, session.getAttendingLawyerId());
            } else {
                pstmt.setNull(13, java.sql.Types.INTEGER);
            }
            
            // The id is the fourteenth placeholder because it belongs to the WHERE clause that
            // follows the thirteen SET columns.
            pstmt.setInt(14, session.getId());
            
            pstmt.executeUpdate();
            logger.info("Successfully updated judicial session with ID: {}", session.getId());
        }
    }

    /**
     * Deletes one session row by id and decrements the session counter in the same transaction. An
     * unknown id deletes nothing, leaves the counter unchanged and still commits. On SQLException
     * both steps are rolled back and the exception is rethrown.
     */
    @Override
    public void deleteSession(int id) throws SQLException {
        String sql = "DELETE FROM judicial_sessions WHERE id = ?";
        
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            // Manual commit ties the delete and the counter decrement together, so they succeed or
            // fail as one.
            conn.setAutoCommit(false);
            logger.info("Starting transaction for deleteSession for ID: {}", id);
            
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, id);
                int affectedRows = pstmt.executeUpdate();
                
                // The counter drops only when a row was actually removed. Deleting the same id
                // twice therefore decrements it once.
                if (affectedRows > 0) {
                    CounterService.adjustSessionCount(-1, conn);
                    logger.debug("Session counter decremented by 1");
                }
            }
            
            conn.commit();
            logger.info("Transaction for deleteSession committed successfully.");
            
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for deleteSession due to error.", e);
                conn.rollback();
            }
            // After rollback the exception is passed on unchanged, so callers see the database
            // error.
            throw e;
        } finally {
            if (conn != null) {
                // Auto-commit is restored before the connection is closed, as in addSession.
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Returns the mapped session for the given id, or null when no row matches.
     */
    @Override
    public JudicialSession getSessionById(int id) throws SQLException {
        String sql = "SELECT * FROM judicial_sessions WHERE id = ?";
        JudicialSession session = null;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, id);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                // Since id is the key being matched, at most the first row is read; with no row,
                // session stays null.
                if (rs.next()) {
                    session = EntityMapper.mapJudicialSession(rs);
                }
            }
        }
        
        return session;
    }

    /**
     * Returns every session of one lawsuit, or an empty list if it has none. The query has no
     * ORDER BY, so the row order is whatever the database returns.
     */
    @Override
    public List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        String sql = "SELECT * FROM judicial_sessions WHERE lawsuit_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, lawsuitId);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sessions.add(EntityMapper.mapJudicialSession(rs));
                }
            }
        }
        
        return sessions;
    }

    /**
     * Loads the whole table into memory, newest session_date first; the paged methods below are
     * the bounded alternative.
     */
    @Override
    public List<JudicialSession> getAllSessions() throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        String sql = "SELECT * FROM judicial_sessions ORDER BY session_date DESC";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            
            while (rs.next()) {
                sessions.add(EntityMapper.mapJudicialSession(rs));
            }
        }
        
        return sessions;
    }

    /**
     * Returns the sessions whose date falls on any day from startDate to endDate, both days
     * included, newest first. Both arguments must be non-null, because atStartOfDay is called on
     * them.
     */
    @Override
    public List<JudicialSession> getSessionsByDateRange(LocalDate startDate, LocalDate endDate) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        String sql = "SELECT * FROM judicial_sessions WHERE session_date BETWEEN ? AND ? ORDER BY session_date DESC";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            // The lower bound is local midnight at the start of startDate, expressed in epoch
            // milliseconds in the system default zone.
            pstmt.setLong(1, startDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            // The upper bound is one millisecond before the midnight after endDate, so the
            // inclusive BETWEEN covers all of endDate. For a one-day range where the start and end
            // are the same day D, the bounds are midnight of D and midnight of D+1 minus 1 ms.
            pstmt.setLong(2, endDate.atStartOfDay(ZoneId.systemDefault()).plusDays(1).toInstant().toEpochMilli() - 1);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sessions.add(EntityMapper.mapJudicialSession(rs));
                }
            }
        }
        
        return sessions;
    }

    /**
     * Finds the lawsuit that owns a session and fills in its related records. It returns null if
     * the session does not exist or if no lawsuit row matches its lawsuit_id, because the JOIN is
     * an inner join.
     */
    @Override
    public Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException {
        // Selecting l.* keeps only lawsuit columns in the row, so mapLawsuit does not see the
        // session's own columns.
        String sql = "SELECT l.* FROM lawsuits l JOIN judicial_sessions js ON l.id = js.lawsuit_id WHERE js.id = ?";
        Lawsuit lawsuit = null;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, sessionId);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // The related loads below run while this result set and its connection are
                    // still open. Any part that fails leaves that field as mapLawsuit set it, and
                    // the lawsuit is still returned.
                    lawsuit = EntityMapper.mapLawsuit(rs);
                    
                    // Load all related data; each part that fails is logged and skipped
                    int lawsuitId = lawsuit.getId();
                    
                    // Load clients
                    try {
                        List<Client> clients = 
                            new ClientDAOImpl().getClientsByLawsuitId(lawsuitId);
                        lawsuit.setClients(clients);
                    } catch (SQLException e) {
                        logger.warn("Failed to load clients for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load litigants
                    try {
                        List<Litigant> litigants = 
                            new LitigantDAOImpl().getLitigantsByLawsuitId(lawsuitId);
                        lawsuit.setLitigants(litigants);
                    } catch (SQLException e) {
                        logger.warn("Failed to load litigants for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load client roles
                    try {
                        Map<Integer, String> clientRoles = 
                            new LawsuitDAOImpl().loadClientRoles(lawsuitId);
                        lawsuit.setClientRoles(clientRoles);
                    } catch (SQLException e) {
                        logger.warn("Failed to load client roles for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load litigant roles
                    try {
                        Map<Integer, String> litigantRoles = 
                            new LitigantDAOImpl().loadLitigantRoles(lawsuitId);
                        lawsuit.setLitigantRoles(litigantRoles);
                    } catch (SQLException e) {
                        logger.warn("Failed to load litigant roles for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load police reports
                    try {
                        List<PoliceReport> policeReports = 
                            new MiscellaneousDAOImpl().getPoliceReportsByCaseId(lawsuitId);
                        lawsuit.setPoliceReports(policeReports);
                    } catch (SQLException e) {
                        logger.warn("Failed to load police reports for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load administrative tasks
                    try {
                        List<AdministrativeTask> administrativeTasks = 
                            new TaskDAOImpl().getAdministrativeTasksByLawsuitId(lawsuitId);
                        lawsuit.setAdministrativeTasks(administrativeTasks);
                    } catch (SQLException e) {
                        logger.warn("Failed to load administrative tasks for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load judicial sessions
                    try {
                        // This call opens a second connection from DatabaseManager while the outer
                        // one is still held.
                        List<JudicialSession> sessions = getSessionsByLawsuitId(lawsuitId);
                        lawsuit.setSessions(sessions);
                    } catch (SQLException e) {
                        logger.warn("Failed to load judicial sessions for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                    
                    // Load execution procedures
                    try {
                        List<ExecutionProcedure> executionProcedures = 
                            new MiscellaneousDAOImpl().getExecutionProceduresByLawsuitId(lawsuitId);
                        lawsuit.setExecutionProcedures(executionProcedures);
                    } catch (SQLException e) {
                        logger.warn("Failed to load execution procedures for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                }
            }
        }
        
        // The result is null when no row matched, and otherwise the lawsuit with every related
        // part that loaded.
        return lawsuit;
    }
    
    /**
     * حساب إجمالي عدد الجلسات
     * @return إجمالي عدد الجلسات في النظام
     */
    @Override
    public int getTotalSessionCount() throws SQLException {
        // COUNT(*) always yields one row, so the fallback of 0 below is reached only if the driver
        // returns no row.
        String sql = "SELECT COUNT(*) FROM judicial_sessions";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {
                
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            return 0;
        }
    }
    
    /**
     * Get sessions page for pagination
     * @param offset Starting position (0-based)
     * @param limit Maximum number of sessions to return
     * @return List of sessions for the requested page
     */
    @Override
    public List<JudicialSession> getSessionsPage(int offset, int limit) throws SQLException {
        // Returns one page of sessions, newest first. For example, offset 20 with limit 10 gives
        // result rows 21 to 30. The LEFT JOIN keeps sessions that have no matching lawsuit.
        List<JudicialSession> sessions = new ArrayList<>();
        // Adding js.id DESC breaks ties between sessions on the same date, so page boundaries stay
        // stable when the same query is repeated.
        String sql = "SELECT js.*, l.case_number, l.court_name FROM judicial_sessions js " +
                    "LEFT JOIN lawsuits l ON js.lawsuit_id = l.id " +
                    "ORDER BY js.session_date DESC, js.id DESC " +
                    "LIMIT ? OFFSET ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            // The LIMIT placeholder comes before OFFSET in the SQL, so limit is bound first even
            // though offset is the first parameter.
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        return sessions;
    }
    
    /**
     * بحث في الجلسات مع دعم الصفحات
     * @param searchText نص البحث (يُبحث في رقم الدعوى، رقم الدور، الحكم، المحكمة)
     * @param offset بداية الصفحة (0-based)
     * @param limit عدد النتائج في الصفحة
     * @return قائمة بالجلسات المطابقة لمعايير البحث
     */
    @Override
    public List<JudicialSession> searchSessions(String searchText, int offset, int limit) throws SQLException {
        // The search is case-insensitive across session, lawsuit and stage fields, with the same
        // newest-first paging as getSessionsPage.
        List<JudicialSession> sessions = new ArrayList<>();
        
        // A null, empty or whitespace-only search text falls back to the unfiltered page, so the
        // caller gets all sessions instead of none.
        if (searchText == null || searchText.trim().isEmpty()) {
            return getSessionsPage(offset, limit); // إرجاع جميع الجلسات إذا لم يكن هناك نص بحث
        }
        
        // The text is trimmed, lowercased and wrapped in % so that it matches as a substring. For
        // example, "  Abc " becomes "%abc%", which matches a role number containing "ABC".
        String likePattern = "%" + searchText.trim().toLowerCase() + "%";
        // Each column is lowercased before LIKE to match the lowercased pattern. The LEFT JOINs
        // keep sessions without a lawsuit or a stage, whose joined columns are NULL and so never
        // match.
        String sql = """
            SELECT js.* FROM judicial_sessions js 
            LEFT JOIN lawsuits l ON js.lawsuit_id = l.id 
            LEFT JOIN litigation_stages ls ON js.stage_id = ls.id
            WHERE (LOWER(js.role_number) LIKE ? 
               OR LOWER(js.decision) LIKE ?
               OR LOWER(l.case_number) LIKE ? 
               OR LOWER(l.court_name) LIKE ?
               OR LOWER(ls.case_number) LIKE ? 
               OR LOWER(ls.stage_type) LIKE ? 
               OR LOWER(ls.court_name) LIKE ?)
            ORDER BY js.session_date DESC, js.id DESC
            LIMIT ? OFFSET ?
            """;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            // تعيين معاملات البحث
            pstmt.setString(1, likePattern); // role_number
            pstmt.setString(2, likePattern); // decision
            pstmt.setString(3, likePattern); // l.case_number
            pstmt.setString(4, likePattern); // l.court_name
            pstmt.setString(5, likePattern); // ls.case_number
            pstmt.setString(6, likePattern); // ls.stage_type
            pstmt.setString(7, likePattern); // ls.court_name
            // The two paging placeholders follow the seven search placeholders, limit before
            // offset.
            pstmt.setInt(8, limit);
            pstmt.setInt(9, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        return sessions;
    }
    
    /**
     * Get today's sessions for pagination
     * @param offset Starting position (0-based)
     * @param limit Maximum number of sessions to return
     * @return List of sessions for today
     */
    @Override
    public List<JudicialSession> getTodaySessions(int offset, int limit) throws SQLException {
        // Returns the sessions dated today in the system default zone, newest first.
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Calculate start and end of today in epoch milliseconds
        LocalDate today = LocalDate.now();
        // Today runs from local midnight inclusive to the next local midnight exclusive.
        long startOfDayMillis = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Taking the next day's atStartOfDay instead of adding 86,400,000 ms keeps the bound right
        // on days that are 23 or 25 hours long because of a daylight-saving change.
        long endOfDayMillis = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        // The half-open range >= start and < end includes a session stored at exactly midnight
        // today and excludes one at midnight tomorrow.
        String sql = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? " +
                    "ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, startOfDayMillis);
            pstmt.setLong(2, endOfDayMillis);
            pstmt.setInt(3, limit);
            pstmt.setInt(4, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        
        return sessions;
    }
    
    /**
     * Get tomorrow's sessions for pagination
     * @param offset Starting position (0-based)
     * @param limit Maximum number of sessions to return
     * @return List of sessions for tomorrow
     */
    @Override
    public List<JudicialSession> getTomorrowSessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Calculate start and end of tomorrow in epoch milliseconds
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Tomorrow's window runs from the midnight after today to the midnight after that, built
        // the same way as in getTodaySessions.
        long startOfDayMillis = tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endOfDayMillis = tomorrow.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        String sql = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? " +
                    "ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, startOfDayMillis);
            pstmt.setLong(2, endOfDayMillis);
            pstmt.setInt(3, limit);
            pstmt.setInt(4, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        
        return sessions;
    }
    
    /**
     * Get yesterday's sessions for pagination
     * @param offset Starting position (0-based)
     * @param limit Maximum number of sessions to return
     * @return List of sessions for yesterday
     */
    @Override
    public List<JudicialSession> getYesterdaySessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Calculate start and end of yesterday in epoch milliseconds
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Yesterday's end bound is the start of today, so the windows for yesterday and today meet
        // without overlapping.
        long startOfDayMillis = yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endOfDayMillis = yesterday.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        String sql = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? " +
                    "ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, startOfDayMillis);
            pstmt.setLong(2, endOfDayMillis);
            pstmt.setInt(3, limit);
            pstmt.setInt(4, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        
        return sessions;
    }
    
    /**
     * Get upcoming sessions (future dates) for pagination
     * @param offset Starting position (0-based)
     * @param limit Maximum number of sessions to return
     * @return List of upcoming sessions
     */
    @Override
    public List<JudicialSession> getUpcomingSessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Calculate start of tomorrow in epoch milliseconds
        LocalDate today = LocalDate.now();
        // Upcoming begins at the start of tomorrow, so sessions later today are excluded. This is
        // the same instant used as the bound for "upcoming" in getFilteredSessionCount.
        long startOfTomorrowMillis = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        // Newest first here means the session furthest in the future comes first on page one.
        String sql = "SELECT * FROM judicial_sessions WHERE session_date >= ? " +
                    "ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, startOfTomorrowMillis);
            pstmt.setInt(2, limit);
            pstmt.setInt(3, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JudicialSession session = EntityMapper.mapJudicialSession(rs);
                    sessions.add(session);
                }
            }
        }
        
        return sessions;
    }
    
    /**
     * Get filtered sessions count for pagination
     * @param filterType Type of filter ("today", "tomorrow", "yesterday", "upcoming", "search", "all")
     * @param searchTerm Search term if filterType is "search", null otherwise
     * @return Total count of filtered sessions
     */
    @Override
    public int getFilteredSessionCount(String filterType, String searchTerm) throws SQLException {
        // Counts the rows that the matching listing method would page through, so a caller can
        // work out the number of pages. For example, 45 rows at 10 per page gives 5 pages.
        String sql;
        List<Object> params = new ArrayList<>();
        
        // These bounds are computed for every filter, but only "today" and "upcoming" use them.
        long todayEpochStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long todayEpochEnd = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        // filterType must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (filterType) {
            case "today":
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(todayEpochStart);
                params.add(todayEpochEnd);
                break;
            case "tomorrow":
                long tomorrowEpochStart = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long tomorrowEpochEnd = LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(tomorrowEpochStart);
                params.add(tomorrowEpochEnd);
                break;
            case "yesterday":
                long yesterdayEpochStart = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long yesterdayEpochEnd = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(yesterdayEpochStart);
                params.add(yesterdayEpochEnd);
                break;
            case "upcoming":
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ?";
                // Tomorrow's midnight doubles as today's end, which gives the same lower bound as
                // getUpcomingSessions.
                params.add(todayEpochEnd); // Upcoming starts from tomorrow
                break;
            case "search":
                if (searchTerm != null && !searchTerm.trim().isEmpty()) {
                    // Unlike searchSessions, these columns and the pattern are not lowercased, so
                    // whether the count ignores case depends on how the database's LIKE compares
                    // text.
                    sql = """
                        SELECT COUNT(*) FROM judicial_sessions js 
                        LEFT JOIN lawsuits l ON js.lawsuit_id = l.id 
                        LEFT JOIN litigation_stages ls ON js.stage_id = ls.id
                        WHERE (js.role_number LIKE ? 
                           OR js.decision LIKE ?
                           OR l.case_number LIKE ? 
                           OR l.court_name LIKE ?
                           OR ls.case_number LIKE ? 
                           OR ls.stage_type LIKE ? 
                           OR ls.court_name LIKE ?)
                        """;
                    // The pattern is trimmed and wrapped in % but keeps its case. For example, "
                    // Abc" becomes "%Abc%".
                    String likePattern = "%" + searchTerm.trim() + "%";
                    params.add(likePattern);
                    params.add(likePattern);
                    params.add(likePattern);
                    params.add(likePattern);
                    params.add(likePattern);
                    params.add(likePattern);
                    params.add(likePattern);
                } else {
                    // An empty search term counts everything, which matches searchSessions falling
                    // back to the unfiltered page.
                    return getTotalSessionCount();
                }
                break;
            case "all":
            default:
                // Any unrecognised filter name is counted as "all" instead of raising an error.
                return getTotalSessionCount();
        }

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // setObject binds each Long or String with its own type, so one loop serves every
            // filter; JDBC indexes start at 1, hence i + 1.
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            return 0;
        }
    }
}
