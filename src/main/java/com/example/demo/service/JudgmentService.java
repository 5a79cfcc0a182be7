/*
 * Wraps the judgment operations of LegalDAO so that callers never see SQLException. Each method
 * logs the failure and returns a fallback: -1 for an insert, false for update or delete, null for
 * a single lookup, an empty list for queries and 0 for counts. Paging methods take a 1-based page
 * number and turn it into a row offset before calling the DAO. getPageFiltered runs the filtered
 * row query and the matching count with the same filters, then packs both into a PaginatedResponse
 * together with the derived last page.
 */
package com.example.demo.service;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Judgment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JudgmentService - Business logic for judgments
 */
public class JudgmentService {
    private static final Logger logger = LoggerFactory.getLogger(JudgmentService.class);
    /**
     * One DAO instance, built in the constructor, serves every call.
     */
    private final LegalDAO legalDAO;

    public JudgmentService() {
        // The concrete LegalDAOImpl is created here, so this class offers no way to supply a
        // different DAO.
        this.legalDAO = new LegalDAOImpl();
    }

    public int addJudgment(Judgment judgment) {
        try {
            // The DAO's return value passes straight through; -1 is this method's own failure
            // marker, so callers must check for it before using the result as an id.
            return legalDAO.addJudgment(judgment);
        } catch (SQLException e) {
            logger.error("Error adding judgment: {}", e.getMessage(), e);
            return -1;
        }
    }

    public boolean updateJudgment(Judgment judgment) {
        try {
            legalDAO.updateJudgment(judgment);
            // True only means the DAO call raised no SQLException; this method itself does not
            // check that a judgment with that id existed.
            return true;
        } catch (SQLException e) {
            logger.error("Error updating judgment: {}", e.getMessage(), e);
            return false;
        }
    }

    public boolean deleteJudgment(int id) {
        try {
            legalDAO.deleteJudgment(id);
            return true;
        } catch (SQLException e) {
            logger.error("Error deleting judgment: {}", e.getMessage(), e);
            return false;
        }
    }

    public Judgment getJudgmentById(int id) {
        try {
            return legalDAO.getJudgmentById(id);
        } catch (SQLException e) {
            logger.error("Error getting judgment by ID: {}", e.getMessage(), e);
            // Callers get null on a database error, so they must check for it before using the
            // judgment.
            return null;
        }
    }

    public List<Judgment> getJudgmentsByLawsuit(int lawsuitId) {
        try {
            return legalDAO.getJudgmentsByLawsuitId(lawsuitId);
        } catch (SQLException e) {
            logger.error("Error getting judgments by lawsuit ID: {}", e.getMessage(), e);
            // On failure the empty list looks the same as a lawsuit that has no judgments.
            return new ArrayList<>();
        }
    }

    public List<Judgment> getAllJudgments() {
        try {
            return legalDAO.getAllJudgments();
        } catch (SQLException e) {
            logger.error("Error getting all judgments: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public int getTotalCount() {
        try {
            return legalDAO.getTotalJudgmentCount();
        } catch (SQLException e) {
            logger.error("Error getting total judgment count: {}", e.getMessage(), e);
            // A count of 0 is also what a failed query returns.
            return 0;
        }
    }

    public List<Judgment> getJudgmentsPage(int page, int pageSize) {
        try {
            // Pages are 1-based: page 3 with pageSize 20 gives offset 40, so the DAO is asked for
            // rows 41 to 60.
            int offset = (page - 1) * pageSize;
            return legalDAO.getJudgmentsPage(offset, pageSize);
        } catch (SQLException e) {
            logger.error("Error getting judgments page: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public List<Judgment> searchJudgments(String searchText, int page, int pageSize) {
        try {
            int offset = (page - 1) * pageSize;
            return legalDAO.searchJudgments(searchText, offset, pageSize);
        } catch (SQLException e) {
            logger.error("Error searching judgments: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public int getFilteredCount(String filterType, String searchTerm) {
        try {
            // Only the filter type and search term are passed on; stage, authority and the
            // advanced filters go to the DAO as null.
            return legalDAO.getFilteredJudgmentCount(filterType, null, null, searchTerm, null);
        } catch (SQLException e) {
            logger.error("Error getting filtered judgment count: {}", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Holds one page of results plus the paging figures a caller needs to draw page controls;
     * every field is set once in the constructor.
     */
    public static class PaginatedResponse<T> {
        private final List<T> data;
        private final int total;
        private final int currentPage;
        private final int lastPage;
        private final int perPage;

        public PaginatedResponse(List<T> data, int total, int currentPage, int lastPage, int perPage) {
            this.data = data;
            this.total = total;
            this.currentPage = currentPage;
            this.lastPage = lastPage;
            this.perPage = perPage;
        }

        public List<T> getData() {
            return data;
        }

        public int getTotal() {
            return total;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int getLastPage() {
            return lastPage;
        }

        public int getPerPage() {
            return perPage;
        }
    }

    /**
     * Type, stage and authority come from their own parameters; the advanced filter map adds the
     * date bounds under judgmentDateFrom, judgmentDateTo, appealDeadlineFrom and appealDeadlineTo.
     */
    public PaginatedResponse<Judgment> getPageFiltered(int page, int pageSize, String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) {
        try {
            int offset = (page - 1) * pageSize;
            
            // The row query and the count below take the same filter arguments, so total describes
            // the filtered set rather than all judgments.
            List<Judgment> data = legalDAO.getJudgmentsFiltered(offset, pageSize, filterType, stage, authority, searchTerm, advancedFilters);
            int total = legalDAO.getFilteredJudgmentCount(filterType, stage, authority, searchTerm, advancedFilters);
            
            // Example: 45 matches at 20 per page gives ceil(2.25) = 3; no matches gives 0, which
            // the next line raises to 1 so there is always at least one page.
            int lastPage = (int) Math.ceil((double) total / pageSize);
            if (lastPage < 1) lastPage = 1;
            
            return new PaginatedResponse<>(data, total, page, lastPage, pageSize);
        } catch (SQLException e) {
            logger.error("Error getting filtered judgments page: {}", e.getMessage(), e);
            // A failure yields an empty page 1 of 1 that keeps the requested page size.
            return new PaginatedResponse<>(new ArrayList<>(), 0, 1, 1, pageSize);
        }
    }
}
