/*
 * Thin wrapper over the LegalDAO for creating, updating, deleting and looking up litigation
 * stages. Each method makes one independent DAO call and turns any SQLException into a logged
 * error plus a sentinel result. Callers must check for -1 from add, false from update and both
 * deletes, null from single-stage lookups and an empty list from the per-lawsuit query.
 */
package com.example.demo.service;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LitigationStage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة درجات التقاضي.
 * DAO يُجلب بشكل ثابت داخل الخدمة.
 */
public class LitigationStageService {
    private static final Logger logger = LoggerFactory.getLogger(LitigationStageService.class);
    /**
     * Each service instance creates its own DAO; this instance is separate from the one in
     * LawsuitService.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    public int addLitigationStage(LitigationStage stage) {
        try {
            // On success the DAO's value is returned unchanged; -1 marks a failed insert.
            return legalDAO.addLitigationStage(stage);
        } catch (SQLException e) {
            logger.error("Error adding litigation stage: {}", e.getMessage(), e);
            return -1;
        }
    }

    public boolean updateLitigationStage(LitigationStage stage) {
        try {
            // True means only that no SQLException was thrown, whatever the DAO changed.
            legalDAO.updateLitigationStage(stage);
            return true;
        } catch (SQLException e) {
            logger.error("Error updating litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    public boolean deleteLitigationStage(int id) {
        try {
            // The hard and soft delete call different DAO methods but report failure the same way,
            // as false.
            legalDAO.deleteLitigationStage(id);
            return true;
        } catch (SQLException e) {
            logger.error("Error deleting litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    public boolean softDeleteLitigationStage(int id) {
        try {
            legalDAO.softDeleteLitigationStage(id);
            return true;
        } catch (SQLException e) {
            logger.error("Error soft deleting litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    public LitigationStage getLitigationStageById(int id) {
        try {
            // Null covers both a failed query and whatever the DAO returns for an unknown id.
            return legalDAO.getLitigationStageById(id);
        } catch (SQLException e) {
            logger.error("Error getting litigation stage by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    public List<LitigationStage> getLitigationStagesByLawsuitId(int lawsuitId) {
        try {
            // On failure an empty list is returned, the same result as a lawsuit with no stages,
            // so the error shows only in the log.
            return legalDAO.getLitigationStagesByLawsuitId(lawsuitId);
        } catch (SQLException e) {
            logger.error("Error getting litigation stages for lawsuit {}: {}", lawsuitId, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public LitigationStage getActiveLitigationStage(int lawsuitId) {
        try {
            // The DAO decides which stage counts as active; on failure null is returned.
            return legalDAO.getActiveLitigationStage(lawsuitId);
        } catch (SQLException e) {
            logger.error("Error getting active litigation stage for lawsuit {}: {}", lawsuitId, e.getMessage(), e);
            return null;
        }
    }
}
