package com.example.demo.dao;

/**
 * Facade over the per-area DAOs; LegalDAOImpl forwards each method to one delegate.
 */
public interface LegalDAO extends ClientDAO, LitigantDAO, LawsuitDAO, SessionDAO, FinancialDAO, TaskDAO,
        CompanyDAO, LitigationStageDAO, JudgmentDAO, MiscellaneousDAO, AttachmentDAO, LawyerDAO,
        ExecutionFileDAO, LawsuitStatusHistoryDAO {
}
