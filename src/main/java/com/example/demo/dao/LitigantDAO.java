/*
 * Declares the database contract for litigants and the role text each holds in a lawsuit, keyed by
 * litigant id. Besides add, update, save, delete and listings, it maps a litigant to its lawsuits
 * and writes or reads a lawsuit's role map. Every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data access for litigants and their roles in lawsuits.
 */
public interface LitigantDAO {
    void addLitigant(Litigant litigant) throws SQLException;
    void updateLitigant(Litigant litigant) throws SQLException;
    void saveLitigant(Litigant litigant) throws SQLException;
    void deleteLitigant(int id) throws SQLException;
    List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException;
    List<Litigant> getAllLitigants() throws SQLException;
    /**
     * The three-argument overload pages the search results by offset and limit; the one-argument
     * form takes no paging.
     */
    List<Litigant> searchLitigants(String searchTerm, int offset, int limit) throws SQLException;
    List<Litigant> searchLitigants(String searchTerm) throws SQLException;
    List<Litigant> getLitigantsPage(int offset, int limit) throws SQLException;
    List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException;
    void saveLitigantRoles(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException;
    Map<Integer, String> loadLitigantRoles(int lawsuitId) throws SQLException;
    void updateLitigantsWithLawsuitId(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException;
}
