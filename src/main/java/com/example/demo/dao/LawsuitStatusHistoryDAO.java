/*
 * Declares how LawsuitStatusHistory entries are added and read back as a list for one lawsuit id,
 * throwing SQLException on failure.
 */
package com.example.demo.dao;

import com.example.demo.model.LawsuitStatusHistory;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for the lawsuit status history.
 */
public interface LawsuitStatusHistoryDAO {
    void addHistory(LawsuitStatusHistory history) throws SQLException;
    List<LawsuitStatusHistory> getHistoryByLawsuitId(int lawsuitId) throws SQLException;
}
