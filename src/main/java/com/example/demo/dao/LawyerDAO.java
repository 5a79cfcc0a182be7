/*
 * Declares the database contract for lawyer accounts: add, update, delete, and lookup by id or
 * username. It also gives full, active-only, searched and paged lists, a total count, and
 * per-lawyer counts of active cases, all cases and tasks. The rest are a last-login update and a
 * username existence check. Every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Lawyer;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for lawyer accounts.
 */
public interface LawyerDAO {
    int addLawyer(Lawyer lawyer) throws SQLException;
    void updateLawyer(Lawyer lawyer) throws SQLException;
    void deleteLawyer(int id) throws SQLException;
    Lawyer getLawyerById(int id) throws SQLException;
    Lawyer getLawyerByUsername(String username) throws SQLException;
    List<Lawyer> getAllLawyers() throws SQLException;
    List<Lawyer> getActiveLawyers() throws SQLException;
    List<Lawyer> searchLawyers(String term) throws SQLException;
    List<Lawyer> getLawyersPage(int offset, int limit) throws SQLException;
    int getLawyerCount() throws SQLException;
    int getLawyerActiveCasesCount(int lawyerId) throws SQLException;
    int getLawyerTotalCasesCount(int lawyerId) throws SQLException;
    int getLawyerTasksCount(int lawyerId) throws SQLException;
    void updateLawyerLastLogin(int lawyerId) throws SQLException;
    boolean usernameExists(String username) throws SQLException;
}
