/*
 * Declares the data-access contract for judgments: adding, updating, deleting and fetching one
 * judgment by id, listing by lawsuit, and listing all, paged, searched or filtered. Every method
 * passes SQLException on to its caller.
 */
package com.example.demo.dao;

import com.example.demo.model.Judgment;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data access for judgments.
 */
public interface JudgmentDAO {
    int addJudgment(Judgment judgment) throws SQLException;
    void updateJudgment(Judgment judgment) throws SQLException;
    void deleteJudgment(int id) throws SQLException;
    Judgment getJudgmentById(int id) throws SQLException;
    List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException;
    List<Judgment> getAllJudgments() throws SQLException;
    int getTotalJudgmentCount() throws SQLException;
    List<Judgment> getJudgmentsPage(int offset, int limit) throws SQLException;
    List<Judgment> searchJudgments(String searchText, int offset, int limit) throws SQLException;
    /**
     * Takes the same filter arguments as getJudgmentsFiltered, without the paging. A caller that
     * passes identical values gets the total that matches the filtered pages.
     */
    int getFilteredJudgmentCount(String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) throws SQLException;
    List<Judgment> getJudgmentsFiltered(int offset, int limit, String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) throws SQLException;
}
