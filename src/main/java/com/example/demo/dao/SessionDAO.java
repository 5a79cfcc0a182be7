/*
 * Declares storage operations for judicial sessions, each attached to a lawsuit. Besides create,
 * update, delete and lookups, it offers paged listings driven by offset and limit, including
 * today, tomorrow, yesterday and upcoming variants. It also has total and filtered counts that
 * callers can pair with those pages to size a pager.
 */
package com.example.demo.dao;

import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public interface SessionDAO {
    /**
     * The lawsuit id is passed separately rather than read from the session, and the call returns
     * no id.
     */
    void addSession(JudicialSession session, int lawsuitId) throws SQLException;
    void updateSession(JudicialSession session) throws SQLException;
    void deleteSession(int id) throws SQLException;
    JudicialSession getSessionById(int id) throws SQLException;
    List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException;
    List<JudicialSession> getAllSessions() throws SQLException;
    List<JudicialSession> getSessionsByDateRange(LocalDate startDate, LocalDate endDate) throws SQLException;
    Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException;
    int getTotalSessionCount() throws SQLException;
    /**
     * With offset as rows skipped and limit as page size, the third page of ten is offset 20,
     * limit 10.
     */
    List<JudicialSession> getSessionsPage(int offset, int limit) throws SQLException;
    List<JudicialSession> searchSessions(String keyword, int offset, int limit) throws SQLException;
    List<JudicialSession> getTodaySessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getTomorrowSessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getYesterdaySessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getUpcomingSessions(int offset, int limit) throws SQLException;
    /**
     * Takes a filter name and search term instead of offset and limit; the filterType values it
     * accepts are set by the implementation.
     */
    int getFilteredSessionCount(String filterType, String searchTerm) throws SQLException;
}
