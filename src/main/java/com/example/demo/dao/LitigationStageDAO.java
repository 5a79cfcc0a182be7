/*
 * Declares the database contract for the litigation stages of a lawsuit. It also reads the records
 * that hang off one stage: sessions, administrative tasks, judgments, experts, police reports,
 * prosecution investigations, execution procedures, opposing counsel, fee items, payments and
 * expenses. Stages have both a hard and a soft delete. For five record kinds there are batch forms
 * that take many stage ids and return lists grouped by stage id, loading several stages' records
 * in one call rather than one call per stage.
 */
package com.example.demo.dao;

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

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Data access for litigation stages (degrees) and the records attached to one stage.
 */
public interface LitigationStageDAO {
    int addLitigationStage(LitigationStage stage) throws SQLException;
    void updateLitigationStage(LitigationStage stage) throws SQLException;
    void deleteLitigationStage(int id) throws SQLException;
    /**
     * In LitigationStageDAOImpl this only flags the row. Listings by lawsuit and the active-stage
     * lookup then skip it, while lookup by id still returns it.
     */
    void softDeleteLitigationStage(int id) throws SQLException;
    LitigationStage getLitigationStageById(int id) throws SQLException;
    List<LitigationStage> getLitigationStagesByLawsuitId(int lawsuitId) throws SQLException;
    LitigationStage getActiveLitigationStage(int lawsuitId) throws SQLException;
    List<JudicialSession> getSessionsByStageId(int stageId) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws SQLException;
    List<Judgment> getJudgmentsByStageId(int stageId) throws SQLException;
    /**
     * In LitigationStageDAOImpl a stage with no rows gets no key in the returned map, so callers
     * must treat a missing key as an empty list.
     */
    Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds) throws SQLException;
    List<Expert> getExpertsByStageId(int stageId) throws SQLException;
    List<PoliceReport> getPoliceReportsByStageId(int stageId) throws SQLException;
    List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws SQLException;
    List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws SQLException;
    OpposingCounsel getOpposingCounselByStageId(int stageId) throws SQLException;
    List<LawsuitFeeItem> getLawsuitFeeItemsByStageId(int stageId) throws SQLException;
    List<LawsuitPayment> getLawsuitPaymentsByStageId(int stageId) throws SQLException;
    List<Expense> getExpensesByStageId(int stageId) throws SQLException;
}
