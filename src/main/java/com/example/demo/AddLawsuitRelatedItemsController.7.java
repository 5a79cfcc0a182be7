package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم شاشة إضافة البيانات المرتبطة بالدعوى
 * مسؤول عن: إضافة الجلسات، المهام الإدارية، تقارير الشرطة
 */
public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    // Enhanced Lists
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    private ObservableList<Judgment> judgments = FXCollections.observableArrayList();

    @FXML
    private Button backButton;
    @FXML
    private Button saveButton;

    private Lawsuit currentLawsuit;
    private Client client;
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private LawsuitBuilder builder;
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Navigate back to the previous screen.
     */
    private void navigateToPreviousScreen() {
        try {
            // Find the root view of the app, main-view.fxml
            java.net.URL mainViewUrl = getClass().getResource("main-view.fxml");
            // getResource looks up the name relative to this class's package. A missing file is
            // only logged and the user stays on this screen.
            if (mainViewUrl != null) {
                Parent mainView = FXMLLoader.load(mainViewUrl);
                Scene scene = new Scene(mainView);

                // Get the current stage and set the new scene
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                currentStage.setScene(scene);
            } else {
                logger.error("Could not find main-view.fxml to navigate back.");
            }
        } catch (IOException e) {
            logger.error("IOException while navigating to previous screen.", e);
        }
    }

    // Loads all related data of a lawsuit from the database
    private void loadRelatedDataFromDatabase(int lawsuitId) {
        try {
            List<JudicialSession> loadedSessions = legalDAO.getSessionsByLawsuitId(lawsuitId);
            // A null list from the DAO leaves the current list as it is rather than clearing it.
            // An empty list does clear it.
            if (loadedSessions != null) {
                judicialSessions.setAll(loadedSessions);
            }
            List<PoliceReport> loadedReports = legalDAO.getPoliceReportsByCaseId(lawsuitId);
            if (loadedReports != null) {
                policeReports.setAll(loadedReports);
            }
            List<ExecutionProcedure> loadedProcedures = legalDAO.getExecutionProceduresByLawsuitId(lawsuitId);
            if (loadedProcedures != null) {
                executionProcedures.setAll(loadedProcedures);
            }
            List<AdministrativeTask> loadedTasks = legalDAO.getAdministrativeTasksByLawsuitId(lawsuitId);
            if (loadedTasks != null) {
                administrativeTasks.setAll(loadedTasks);
            }
            List<ProsecutionInvestigation> loadedInvestigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuitId);
            if (loadedInvestigations != null) {
                prosecutionInvestigations.setAll(loadedInvestigations);
            }
            List<Expert> loadedExperts = legalDAO.getExpertsByCaseId(lawsuitId);
            if (loadedExperts != null) {
                experts.setAll(loadedExperts);
            }
            List<Judgment> loadedJudgments = legalDAO.getJudgmentsByLawsuitId(lawsuitId);
            if (loadedJudgments != null) {
                judgments.setAll(loadedJudgments);
            }

        } catch (SQLException e) {
            logger.error("Failed to load related data for lawsuit ID: {}", lawsuitId, e);
        }
    }



    // === ملخص جانبي محسن ===

    private void populateSummarySidebar() {
        updateClientSidebar();
        updateLitigantsSidebar();
    }

    // === معالجات الأحداث ===

    @FXML
    private void handleSave() {
        // إظهار مؤشر التحميل
        showSaveProgress(true);
        if (saveButton != null) {
            saveButton.setDisable(true);
        }

        // The save runs off the UI thread so the window stays responsive. The button stays
        // disabled until onSuccess or onError enables it again, which blocks a second save from
        // starting while one is running.
        BackgroundTask.ofRunnable(() -> {
                    try {
                        performSaveOperation();
                    } catch (Exception e) {
                        // The Runnable cannot throw checked exceptions, so any failure is wrapped
                        // here and unwrapped again in onError.
                        throw new RuntimeException(e);
                    }
                }).named("حفظ بيانات الدعوى")
                .onSuccess(v -> {
                    showSaveProgress(false);
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }
                    showSaveSuccessDialog("نجح الحفظ", "تم حفظ بيانات الدعوى بنجاح.");
                })
                .onError(e -> {
                    showSaveProgress(false);
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }
                    // BackgroundTask gets the wrapped RuntimeException from the worker lambda, so
                    // the cause is unwrapped. That way an SQLException from the DAO still gets the
                    // database error title.
                    Throwable exception = e.getCause() != null ? e.getCause() : e;
                    String errorTitle = (exception instanceof SQLException) ? "خطأ في قاعدة البيانات" : "خطأ في النظام";
                    showSaveErrorDialog(errorTitle, "فشل حفظ الدعوى", exception.getMessage());
                    logger.error("Failed to save lawsuit related items", exception);
                })
                .run();
    }

    /**
     * Performs the actual save operation in a background thread.
     * Saves the case through the session's builder, then the related data
     * (sessions, reports, etc.) with their attachments.
     */
    private void performSaveOperation() throws Exception {
        // Get the builder from the session manager, which holds all the case data
        SessionManager sessionManager = SessionManager.getInstance();
        // This local builder hides the field of the same name. The save always uses the session's
        // current builder, not the one passed in through navigation.
        LawsuitBuilder builder = sessionManager.getCurrentBuilder();

        if (builder == null) {
            throw new IllegalStateException("No active session found. Cannot save.");
        }

        // Make sure the lawsuit object is built from the builder
        if (currentLawsuit == null) {
            currentLawsuit = builder.build();
        }

        // saveToDatabase runs before any related item is written, so each list below gets a real
        // lawsuit id to link to. If it throws, nothing below runs and the session builder stays in
        // place.
        int lawsuitId = builder.saveToDatabase();
        currentLawsuit.setId(lawsuitId);

        // Get the ID of the first stage for saving related data later.
        int firstStageId = 0;
        // The first stage in the builder's list is the fallback stage for related items that have
        // none. Its id is read after saveToDatabase, so it is only above zero if the save gave the
        // stages their ids.
        if (builder.getLitigationStages() != null && !builder.getLitigationStages().isEmpty()) {
            firstStageId = builder.getLitigationStages().get(0).getId();
        }

       // Each item is saved in its own try block, so one SQLException is only logged and the rest
       // still go through. The run as a whole still counts as a success, and the dialog will show
       // success even if single items failed.
       saveRelatedLists(lawsuitId, firstStageId);

        // Update the global reference to the newly saved lawsuit
        CommonObjects.currentLawsuit = currentLawsuit;

        // Clear the session manager's builder after a successful save
        sessionManager.cancelCurrentSession();
    }

    // --- الدوال المساعدة الجديدة في الخلفية ---

    /**
     * Saves all lists of related data (sessions, reports, etc.) to the database.
     * This method also handles saving the associated file attachments.
     *
     * @param lawsuitId   The ID of the newly saved lawsuit.
     * @param firstStageId The ID of the first litigation stage.
     */
    private void saveRelatedLists(int lawsuitId, int firstStageId) {
        // Save each list individually with proper error handling

        if (judicialSessions != null && !judicialSessions.isEmpty()) {
            for (JudicialSession session : judicialSessions) {
                try {
                    // Ensure the session is linked to the correct stage if it's not already
                    if (session.getStageId() <= 0 && firstStageId > 0) {
                        session.setStageId(firstStageId);
                    }
                    // Sessions have no update branch here; every session goes through addSession
                    // whether or not it already has an id. The attachment call below reads
                    // session.getId() after this call.
                    legalDAO.addSession(session, lawsuitId);

                    // Handle file attachments for the session
                    if (!session.getPendingAttachments().isEmpty() || !session.getPendingDeletedAttachments().isEmpty()) {
                        // The entity id passed here is read after the add or update, so an item
                        // that is new only has an id to link its attachments to once the DAO call
                        // has run.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, session.getPendingAttachments(), session.getPendingDeletedAttachments(), "SESSION", session.getId(), lawsuitId, session.getStageId());
                        // The pending lists are cleared only after the helper returns. If it
                        // throws an SQLException, the lists keep their entries.
                        session.getPendingAttachments().clear();
                        session.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} judicial sessions for lawsuit ID: {}", judicialSessions.size(), lawsuitId);
        }

        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    report.setCaseId(lawsuitId);
                    if (report.getStageId() <= 0 && firstStageId > 0) {
                        report.setStageId(firstStageId);
                    }
                    // Save or update report to get its ID
                    if (report.getId() > 0) {
                        legalDAO.updatePoliceReport(report);
                    } else {
                        legalDAO.addPoliceReport(report);
                    }

                    // Handle file attachments for the police report
                    if (!report.getPendingAttachments().isEmpty() || !report.getPendingDeletedAttachments().isEmpty()) {
                        // Unlike the other types, police reports also pass their report number to
                        // the attachment helper.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, report.getPendingAttachments(), report.getPendingDeletedAttachments(), "POLICE_REPORT", report.getId(), lawsuitId, report.getStageId(), report.getReportNumber());
                        report.getPendingAttachments().clear();
                        report.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }

        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (ExecutionProcedure proc : executionProcedures) {
                try {
                    proc.setLawsuitId(lawsuitId);
                    if (proc.getStageId() <= 0 && firstStageId > 0) {
                        proc.setStageId(firstStageId);
                    }
                    // Save or update the procedure
                    if (proc.getId() > 0) {
                        legalDAO.updateExecutionProcedure(proc);
                    } else {
                        legalDAO.addExecutionProcedure(proc);
                    }

                    // Handle file attachments for the execution procedure
                    if (!proc.getPendingAttachments().isEmpty() || !proc.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, proc.getPendingAttachments(), proc.getPendingDeletedAttachments(), "EXECUTION", proc.getId(), lawsuitId, proc.getStageId());
                        proc.getPendingAttachments().clear();
                        proc.getPendingDeletedAttachments().clear();
                    }

                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }

        if (administrativeTasks != null && !administrativeTasks.isEmpty()) {
            for (AdministrativeTask task : administrativeTasks) {
                try {
                    task.setLawsuitId(lawsuitId);
                    if (task.getStageId() <= 0 && firstStageId > 0) {
                        task.setStageId(firstStageId);
                    }
                    // A client id of 0 is taken as unset and filled from the screen's client. A
                    // task keeps 0 if no client was set.
                    if(task.getClientId() == 0 && client != null){
                        task.setClientId(client.getId());
                    }
                    // Save or update task
                    if (task.getId() > 0) {
                        legalDAO.updateAdministrativeTask(task);
                    } else {
                        legalDAO.addAdministrativeTask(task);
                    }

                    // Handle file attachments for the administrative task
                    if (!task.getPendingAttachments().isEmpty() || !task.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, task.getPendingAttachments(), task.getPendingDeletedAttachments(), "TASK", task.getId(), lawsuitId, task.getStageId());
                        task.getPendingAttachments().clear();
                        task.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", administrativeTasks.size(), lawsuitId);
        }

        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    investigation.setCaseId(lawsuitId);
                    if (investigation.getStageId() <= 0 && firstStageId > 0) {
                        investigation.setStageId(firstStageId);
                    }
                    // Save or update investigation
                    if (investigation.getId() > 0) {
                        legalDAO.updateProsecutionInvestigation(investigation);
                    } else {
                        legalDAO.addProsecutionInvestigation(investigation);
                    }

                    // Handle file attachments for the prosecution investigation
                    if (!investigation.getPendingAttachments().isEmpty() || !investigation.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, investigation.getPendingAttachments(), investigation.getPendingDeletedAttachments(), "INVESTIGATION", investigation.getId(), lawsuitId, investigation.getStageId());
                        investigation.getPendingAttachments().clear();
                        investigation.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}", prosecutionInvestigations.size(), lawsuitId);
        }

        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    expert.setCaseId(lawsuitId);
                    if (expert.getStageId() <= 0 && firstStageId > 0) {
                        expert.setStageId(firstStageId);
                    }
                    // Save or update expert
                    if (expert.getId() > 0) {
                        legalDAO.updateExpert(expert);
                    } else {
                        legalDAO.addExpert(expert);
                    }

                    // Handle file attachments for the expert
                    if (!expert.getPendingAttachments().isEmpty() || !expert.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, expert.getPendingAttachments(), expert.getPendingDeletedAttachments(), "EXPERT", expert.getId(), lawsuitId, expert.getStageId());
                        expert.getPendingAttachments().clear();
                        expert.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }

        if (judgments != null && !judgments.isEmpty()) {
            for (Judgment judgment : judgments) {
                try {
                    judgment.setLawsuitId(lawsuitId);
                    if (judgment.getStageId() <= 0 && firstStageId > 0) {
                        judgment.setStageId(firstStageId);
                    }
                    // Save or update judgment
                    if (judgment.getId() > 0) {
                        legalDAO.updateJudgment(judgment);
                    } else {
                        legalDAO.addJudgment(judgment);
                    }

                    // Handle file attachments for the judgment
                    if (!judgment.getPendingAttachments().isEmpty() || !judgment.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, judgment.getPendingAttachments(), judgment.getPendingDeletedAttachments(), "JUDGMENT", judgment.getId(), lawsuitId, judgment.getStageId());
                        judgment.getPendingAttachments().clear();
                        judgment.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save judgment for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} judgments for lawsuit ID: {}", judgments.size(), lawsuitId);
        }
    }


    @FXML
    private void resetForm() {
        // Cancel the current session instead of resetting working data
        SessionManager sessionManager = SessionManager.getInstance();
        // The session is cancelled before the lists are cleared. After this, a save has no builder
        // and fails with IllegalStateException until a new session starts.
        sessionManager.cancelCurrentSession();

        judicialSessions.clear();
        executionProcedures.clear();
        policeReports.clear();
        administrativeTasks.clear();
        prosecutionInvestigations.clear();
        experts.clear();
        judgments.clear();

        // The screen shows copies of the lists, so each one must be redrawn after clearing.
        updateEnhancedSessionsDisplay();
        updateEnhancedExecutionProceduresDisplay();
        updateEnhancedPoliceReportsDisplay();
        updateEnhancedAdminTasksDisplay();
        updateEnhancedProsecutionInvestigationsDisplay();
        updateEnhancedExpertsDisplay();
        updateEnhancedJudgmentsDisplay();
    }

    /**
     * Handles navigation back to the stages screen.
     */
    @FXML
    private void navigateBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            Parent root = loader.load();

            // Get the controller of the previous screen to pass data back
            AddLawsuitStagesController controller = loader.getController();
            // The same lawsuit, client, litigants and builder are passed back so the stages screen
            // can pick up from the same state. Nothing is saved on the way back.
            controller.setInitializationData(currentLawsuit, client, litigants, builder);

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene newScene = new Scene(root);
            currentStage.setScene(newScene);
            currentStage.setTitle("إنشاء دعوى - الخطوة 2: درجات التقاضي");

        } catch (IOException e) {
            logger.error("Failed to load add-lawsuit-basic-info.fxml", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في النظام");
            alert.setContentText("تعذر العودة إلى الشاشة السابقة.");
            alert.showAndWait();
        }
    }


    // === الدوال المساعدة ===

    /**
     * Shows or hides the save progress indicator.
     * @param show True to show the indicator, false to hide.
     */
    private void showSaveProgress(boolean show) {
        if (saveButton != null) {
            // The label switches between the saving text and the normal save text. Both handleSave
            // callbacks call this with false, so the label is restored on success and on failure.
            saveButton.setText(show ? "جاري الحفظ..." : "حفظ القضية");
        }
    }
}
