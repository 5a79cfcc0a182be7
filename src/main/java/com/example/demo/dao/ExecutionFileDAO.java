/*
 * Declares the database contract for execution files, their payments and their links to execution
 * procedures. Files can be added, changed, removed, fetched by id, counted, or listed by lawsuit,
 * by ExecutionFileStatus or in full. Payments are added, listed and removed per file. Every method
 * declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.model.ExecutionPayment;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for execution files and their payments.
 */
public interface ExecutionFileDAO {
    int addExecutionFile(ExecutionFile file) throws SQLException;
    void updateExecutionFile(ExecutionFile file) throws SQLException;
    void deleteExecutionFile(int id) throws SQLException;
    ExecutionFile getExecutionFileById(int id) throws SQLException;
    List<ExecutionFile> getExecutionFilesByLawsuitId(int lawsuitId) throws SQLException;
    List<ExecutionFile> getAllExecutionFiles() throws SQLException;
    List<ExecutionFile> getExecutionFilesByStatus(ExecutionFileStatus status) throws SQLException;
    int getExecutionFilesCount() throws SQLException;
    int addExecutionPayment(ExecutionPayment payment) throws SQLException;
    List<ExecutionPayment> getExecutionPaymentsByFileId(int executionFileId) throws SQLException;
    void deleteExecutionPayment(int paymentId) throws SQLException;
    void linkProcedureToExecutionFile(int procedureId, int executionFileId) throws SQLException;
    /**
     * Unlinking takes only the procedure id, so a procedure is detached without naming the file it
     * was linked to.
     */
    void unlinkProcedureFromExecutionFile(int procedureId) throws SQLException;
}
