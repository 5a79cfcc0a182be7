/*
 * Assembles lawsuit objects from the LegalDAO and turns SQL failures into null, empty or default
 * results instead of exceptions. loadFullLawsuitDetails fills one lawsuit with its parties and
 * direct entities, then loads its litigation stages and passes each one to populateStageEntities,
 * which fills that stage's entities and its power of attorney. getAllLawsuits and the paged query
 * attach only the stage lists. getAllLawsuitsForAlerts runs one batched query per entity type
 * across all stages. The safe and safeStage helpers let each sub-load fail on its own, logging a
 * warning and leaving that field as it was.
 */
package com.example.demo.service;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.ProsecutionInvestigation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة القضايا.
 * DAO يُجلب بشكل ثابت داخل الخدمة (final field).
 * يستدعي دوال جلب درجات التقاضي بعد تحميل القضية.
 * يحقن كائن الوكالة بعد قراءة كل درجة.
 */
public class LawsuitService {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitService.class);

    /**
     * One DAO instance per service object, used by every method here and captured by all lambdas
     * passed to safe and safeStage.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // ─────────────────────────────────────────────────────────────────────────
    // واجهات عامة
    // ─────────────────────────────────────────────────────────────────────────

    public Lawsuit getLawsuitById(int id) {
        // On SQLException the error is logged and null is returned, so a null result can mean a
        // failed query or whatever the DAO returns for an unknown id.
        try {
            return legalDAO.getLawsuitById(id);
        } catch (SQLException e) {
            logger.error("Error getting lawsuit by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * يحمّل القضية + كل درجاتها + كل كيانات كل درجة.
     */
    public Lawsuit loadFullLawsuitDetails(int id) {
        try {
            Lawsuit lawsuit = legalDAO.getLawsuitById(id);
            // Stop before any sub-query when the lawsuit is missing; the caller gets null, the
            // same result as a failure of this first query.
            if (lawsuit == null)
                return null;

            // بيانات القضية الرئيسية
            safe(() -> lawsuit.setClients(legalDAO.getClientsByLawsuitId(id)), "clients");
            // Like the clients load above, each of these runs inside safe, so a failing query only
            // logs a warning and leaves that field unchanged while the remaining loads still run.
            safe(() -> lawsuit.setLitigants(legalDAO.getLitigantsByLawsuitId(id)), "litigants");
            safe(() -> lawsuit.setClientRoles(legalDAO.loadClientRoles(id)), "clientRoles");
            safe(() -> lawsuit.setLitigantRoles(legalDAO.loadLitigantRoles(id)), "litigantRoles");
            // Opposing counsel has its own try instead of safe, so a failure sets the field to
            // null rather than leaving its earlier value.
            try {
                lawsuit.setOpposingCounsel(legalDAO.getOpposingCounselByLawsuitId(id));
            } catch (SQLException e) {
                lawsuit.setOpposingCounsel(null);
            }

            // كيانات القضية المباشرة (ليس عبر درجة)
            safe(() -> lawsuit.setSessions(legalDAO.getSessionsByLawsuitId(id)), "sessions");
            safe(() -> lawsuit.setJudgments(legalDAO.getJudgmentsByLawsuitId(id)), "judgments");
            safe(() -> lawsuit.setAdministrativeTasks(legalDAO.getAdministrativeTasksByLawsuitId(id)), "tasks");
            safe(() -> lawsuit.setExperts(legalDAO.getExpertsByCaseId(id)), "experts");
            safe(() -> lawsuit.setPoliceReports(legalDAO.getPoliceReportsByCaseId(id)), "police");
            safe(() -> lawsuit.setProsecutionInvestigations(legalDAO.getProsecutionInvestigationsByCaseId(id)),
                    "prosecution");
            safe(() -> lawsuit.setExecutionProcedures(legalDAO.getExecutionProceduresByLawsuitId(id)), "execution");

            // تحميل درجات التقاضي وكيانات كل درجة
            List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(id);
            // The stage query above is not wrapped in safe: its failure reaches the outer catch
            // and the whole method returns null, discarding everything loaded so far. A null list
            // is tolerated and replaced by an empty one below, so getStages is never null after a
            // successful load.
            if (stages != null) {
                for (LitigationStage stage : stages) {
                    populateStageEntities(stage);
                }
            }
            lawsuit.setStages(stages != null ? stages : new ArrayList<>());

            logger.debug("تم تحميل القضية {} بكامل بياناتها ({} درجة).",
                    id, lawsuit.getStages() != null ? lawsuit.getStages().size() : 0);
            return lawsuit;
        } catch (SQLException e) {
            logger.error("خطأ في تحميل تفاصيل القضية {}: {}", id, e.getMessage(), e);
            return null;
        }
    }

    /** يحمّل كيانات درجة واحدة ويحقن الوكالة. */
    public void populateStageEntities(LitigationStage stage) {
        // A null stage is ignored. Each entity type is loaded by stage id through safeStage, so
        // one failed query logs a warning naming the stage and leaves that list unchanged while
        // the others still load.
        if (stage == null)
            return;
        int stageId = stage.getId();

        safeStage(() -> stage.setSessions(legalDAO.getSessionsByStageId(stageId)), stageId, "sessions");
        safeStage(() -> stage.setJudgments(legalDAO.getJudgmentsByStageId(stageId)), stageId, "judgments");
        safeStage(() -> stage.setExperts(legalDAO.getExpertsByStageId(stageId)), stageId, "experts");
        safeStage(() -> stage.setAdministrativeTasks(legalDAO.getAdministrativeTasksByStageId(stageId)), stageId,
                "tasks");
        safeStage(() -> stage.setPoliceReports(legalDAO.getPoliceReportsByStageId(stageId)), stageId, "police");
        safeStage(() -> stage.setProsecutionInvestigations(legalDAO.getProsecutionInvestigationsByStageId(stageId)),
                stageId, "prosecution");
        safeStage(() -> stage.setExecutionProcedures(legalDAO.getExecutionProceduresByStageId(stageId)), stageId,
                "execution");

        // حقن كائن الوكالة
        if (stage.getPowerOfAttorneyId() != null && stage.getPowerOfAttorneyId() > 0) {
            // Only a non-null, positive power-of-attorney id triggers the lookup; null, zero or
            // negative ids leave powerOfAttorney untouched. The id is copied into a final local so
            // the lambda captures a fixed value.
            final Integer attorneyId = stage.getPowerOfAttorneyId();
            safeStage(
                    () -> stage.setPowerOfAttorney(legalDAO.getPowerOfAttorneyById(attorneyId)),
                    stageId, "powerOfAttorney");
        }
    }

    public List<Lawsuit> getAllLawsuits() {
        // Stages are attached without their entities. Any SQLException, including one from a
        // single lawsuit's stage query, discards the whole result and returns an empty list. A
        // null stage list from the DAO is stored as is here.
        try {
            List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();
            for (Lawsuit lawsuit : lawsuits) {
                lawsuit.setStages(legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId()));
            }
            return lawsuits;
        } catch (SQLException e) {
            logger.error("Error getting all lawsuits: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Fills sessions, judgments, experts, administrative tasks and prosecution investigations for
     * all stages with one batched query per type keyed by stage id, rather than one query per
     * stage. Police reports and execution procedures are not loaded on this path.
     */
    public List<Lawsuit> getAllLawsuitsForAlerts() {
        try {
            List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();
            List<Integer> stageIds = new ArrayList<>();
            for (Lawsuit lawsuit : lawsuits) {
                List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId());
                lawsuit.setStages(stages != null ? stages : new ArrayList<>());
                for (LitigationStage stage : lawsuit.getStages()) {
                    // Stages with id 0 or below are left out of the batch queries, yet they still
                    // receive empty lists in the assignment loop below.
                    if (stage.getId() > 0)
                        stageIds.add(stage.getId());
                }
            }
            // With no positive stage ids the batch queries are skipped and no stage entity fields
            // are set. For example, stages 4, 7 and 9 across two lawsuits produce one query per
            // type for [4, 7, 9].
            if (!stageIds.isEmpty()) {
                Map<Integer, List<JudicialSession>> sessionsByStage = legalDAO.getSessionsByStageIds(stageIds);
                Map<Integer, List<Judgment>> judgmentsByStage = legalDAO.getJudgmentsByStageIds(stageIds);
                Map<Integer, List<Expert>> expertsByStage = legalDAO.getExpertsByStageIds(stageIds);
                Map<Integer, List<AdministrativeTask>> tasksByStage = legalDAO.getAdministrativeTasksByStageIds(stageIds);
                Map<Integer, List<ProsecutionInvestigation>> prosecutionByStage = legalDAO
                        .getProsecutionInvestigationsByStageIds(stageIds);
                for (Lawsuit lawsuit : lawsuits) {
                    for (LitigationStage stage : lawsuit.getStages()) {
                        // A stage missing from a result map gets a fresh empty list, never null
                        // and never a list shared with another stage.
                        stage.setSessions(sessionsByStage.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setJudgments(judgmentsByStage.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setExperts(expertsByStage.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setAdministrativeTasks(tasksByStage.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setProsecutionInvestigations(
                                prosecutionByStage.getOrDefault(stage.getId(), new ArrayList<>()));
                    }
                }
            }
            return lawsuits;
        } catch (SQLException e) {
            logger.error("Error getting all lawsuits for alerts: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public PaginatedResponse<Lawsuit> getLawsuitsPagedFromApi(int page, int pageSize) {
        try {
            // Pages are 1-based: page 2 with pageSize 10 gives offset 10, that is rows 11 to 20.
            int offset = (page - 1) * pageSize;
            List<Lawsuit> data = legalDAO.getLawsuitsPage(offset, pageSize);
            for (Lawsuit lawsuit : data) {
                lawsuit.setStages(legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId()));
            }
            int total = legalDAO.getTotalLawsuitCount();
            // Example: total 25 with pageSize 10 gives ceil(2.5) = 3. Total 0 gives 0, which is
            // raised to 1 below, so an empty result still reports one page.
            int lastPage = (int) Math.ceil((double) total / pageSize);
            if (lastPage < 1)
                lastPage = 1;
            return new PaginatedResponse<>(data, total, page, lastPage, pageSize);
        } catch (SQLException e) {
            logger.error("Error getting lawsuits page: {}", e.getMessage(), e);
            // On failure the response is an empty first page with total 0, keeping the requested
            // pageSize.
            return new PaginatedResponse<>(new ArrayList<>(), 0, 1, 1, pageSize);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // مساعدات داخلية
    // ─────────────────────────────────────────────────────────────────────────

    @FunctionalInterface
    private interface SqlAction {
        /**
         * Needed because Runnable cannot throw the checked SQLException that the DAO calls throw.
         */
        void run() throws SQLException;
    }

    /**
     * Only SQLException is caught; runtime exceptions from the action reach the caller. Failures
     * are logged at warn level without the stack trace, unlike the error logs in the public
     * methods.
     */
    private void safe(SqlAction action, String entityName) {
        try {
            action.run();
        } catch (SQLException e) {
            logger.warn("تعذّر تحميل {} للقضية: {}", entityName, e.getMessage());
        }
    }

    /**
     * Same as safe, but the warning also carries the stage id, so failures across the stages of
     * one lawsuit can be told apart.
     */
    private void safeStage(SqlAction action, int stageId, String entityName) {
        try {
            action.run();
        } catch (SQLException e) {
            logger.warn("تعذّر تحميل {} للدرجة {}: {}", entityName, stageId, e.getMessage());
        }
    }

    /**
     * Read-only page result whose fields are set once in the constructor; the data list is kept by
     * reference, not copied.
     */
    public static class PaginatedResponse<T> {
        private final List<T> data;
        private final int total, currentPage, lastPage, perPage;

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
}
