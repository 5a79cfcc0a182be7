package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.ValidationResult;
import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {

    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    private Lawsuit currentLawsuit;
    private Client client;
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    // FXML Fields
    @FXML private TextField courtNameField;
    @FXML private ComboBox<String> caseTypeField;
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private HijriDatePicker caseRegistrationDatePicker;
    @FXML private TextField circuitNumberField;
    @FXML private TextField circuitNameField;
    @FXML private TextField judgeNameField;
    @FXML private TextField caseFileNumberField;

    @FXML private ImageView sessionToggleIcon;
    @FXML private Button saveButton;

    private List<PoliceReport> currentPoliceReport;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private javafx.scene.image.Image expandIcon;
    private javafx.scene.image.Image collapseIcon;

    /**
     * عرض إشعار مؤقت قصير المفعول
     * Display temporary notification for short duration
     */
    private void showTemporaryNotification(String message, String color) {
        javafx.scene.control.Label notification = new javafx.scene.control.Label(message);
        notification.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;",
                color));

        // إضافة الإشعار لأعلى الشاشة
        // Add notification to top of screen
        if (saveButton.getScene() != null) {
            // The scene root must be a StackPane; any other root type makes this cast throw
            // ClassCastException, and the notification is never shown.
            javafx.scene.layout.StackPane root = (javafx.scene.layout.StackPane) saveButton.getScene().getRoot();
            // The label starts 50 pixels above its place, matching the slide-in start value, so it
            // does not flash at its final position before the animation begins.
            notification.setTranslateY(-50);
            root.getChildren().add(notification);

            // تحريك الإشعار لأسفل
            // Move notification down
            javafx.animation.TranslateTransition slideIn = new javafx.animation.TranslateTransition(javafx.util.Duration.millis(300), notification);
            slideIn.setFromY(-50);
            slideIn.setToY(20);

            // انتظار ثانيتين ثم إخفاء الإشعار
            // Wait 2 seconds then hide notification
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2));

            // Fade the notification out; it is removed when the sequence finishes
            javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(javafx.util.Duration.millis(300), notification);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);

            // Create sequential transition
            javafx.animation.SequentialTransition sequence = new javafx.animation.SequentialTransition(
                    slideIn, pause, fadeOut
            );

            // Removing the label once the sequence ends keeps repeated notifications from piling
            // up as hidden children of the root.
            sequence.setOnFinished(e -> {
                root.getChildren().remove(notification);
            });

            sequence.play();
        }
    }

    private void loadToggleIcons() {
        try {
            // A missing resource yields a null stream rather than an exception, so each icon is
            // simply left null.
            java.io.InputStream expandStream = getClass().getResourceAsStream("/com/example/demo/icons/expand.png");
            if (expandStream != null) {
                expandIcon = new javafx.scene.image.Image(expandStream);
            } else {
                expandIcon = null;
            }

            // Load collapse icon safely
            java.io.InputStream collapseStream = getClass().getResourceAsStream("/com/example/demo/icons/collapse.png");
            if (collapseStream != null) {
                collapseIcon = new javafx.scene.image.Image(collapseStream);
            } else {
                collapseIcon = null;
            }

            // Only set icon if expandIcon loaded successfully
            if (expandIcon != null) {
                // If the expand icon is missing, the ImageView keeps whatever image it already
                // had.
                sessionToggleIcon.setImage(expandIcon);
            }
            // If files don't exist, icons remain null

        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            logger.error("Error loading toggle icons: " + e.getMessage());
            // Reset icons to null
            expandIcon = null;
            collapseIcon = null;
        }
    }


    public void setClient(Client client) {
        this.client = client;
        // Update sidebar when client is set
        updateClientSidebar();
    }

    public void setLitigants(List<Litigant> litigants) {
        // Wrap as ObservableList; null becomes an empty list
        this.litigants = litigants != null ? FXCollections.observableArrayList(litigants) : FXCollections.observableArrayList();
    }

    /**
     * Setup case type field with available types based on country
     * Populates the ComboBox with predefined case types from CaseTypeManager
     */
    private void setupCaseTypeField() {
        // Load case types based on selected country
        refreshCaseTypeField();
    }

    /**
     * Refresh case type field with available types
     * Updates the ComboBox with types from CaseTypeManager (default + custom for the selected country)
     */
    private void refreshCaseTypeField() {
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        
        // The value used as the country comes from AppSettings.getCurrency().
        String selectedCountry = com.example.demo.utilities.AppSettings.getCurrency();
        logger.info("[AddLawsuit] Selected country: " + selectedCountry);
        
        // Get custom case types directly from AppSettings for debugging
        java.util.List<String> customTypes = com.example.demo.utilities.AppSettings.getCustomCaseTypes();
        logger.info("[AddLawsuit] Custom case types from AppSettings: " + customTypes.size() + " - " + customTypes);
        
        // Get default case types for comparison
        java.util.List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        logger.info("[AddLawsuit] Default case types: " + defaultTypes.size() + " - " + defaultTypes);
        
        // Get combined list
        java.util.List<String> caseTypesForCountry = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
        logger.info("[AddLawsuit] Combined case types: " + caseTypesForCountry.size() + " - " + caseTypesForCountry);

        if (caseTypeField != null) {
            // When the list is empty, the combo keeps whatever items it already held, and only an
            // error is logged.
            if (caseTypesForCountry != null && !caseTypesForCountry.isEmpty()) {
                // Clear existing items and add new ones
                caseTypeField.getItems().clear();
                caseTypeField.getItems().addAll(caseTypesForCountry);

                logger.info("[AddLawsuit] Successfully loaded " + caseTypesForCountry.size() + " case types into ComboBox");
                logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
            } else {
                logger.error("[AddLawsuit] No case types found for country: " + selectedCountry);
            }
        } else {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
        }
        
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }

    /**
     * Setup case type interaction handlers
     * Configures event handlers for combo box selection, prompt texts, and context menu
     */
    private void setupCaseTypeInteraction() {
        // Copy the selected type into the custom field
        caseTypeField.setOnAction(event -> {
            // A null value, for example after the selection is cleared, leaves the custom field's
            // text unchanged.
            String selectedType = caseTypeField.getValue();
            if (selectedType != null) {
                // The custom field, not the combo, is what gets saved, so a picked type can still
                // be edited by hand.
                customCaseTypeField.setText(selectedType);
            }
        });

        // Prompt texts for the custom field and the combo
        customCaseTypeField.setPromptText("أدخل نوع الدعوى");
        caseTypeField.setPromptText("اختر من القائمة");

        // Add context menu to reload the case types
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();
        javafx.scene.control.MenuItem refreshItem = new javafx.scene.control.MenuItem("تحديث الأنواع");
        // Lets the user reload the list after custom types change, without reopening the form.
        refreshItem.setOnAction(event -> refreshCaseTypeField());
        contextMenu.getItems().add(refreshItem);

        caseTypeField.setContextMenu(contextMenu);
    }

    @FXML
    private void handleSave() {
        // Clear any previous error styling
        clearErrorStyling();

        // Validate required fields with comprehensive error checking
        List<String> validationErrors = validateRequiredFields();

        // Returning before the button is disabled means no callback is needed to re-enable it.
        if (!validationErrors.isEmpty()) {
            String errorDetails = String.join("\n", validationErrors);
            showSaveErrorDialog("بيانات غير مكتملة",
                    "يرجى ملء الحقول الإلزامية التالية:",
                    errorDetails);
            return;
        }

        // Show progress indicator for save operation
        showSaveProgress(true);

        // Disable save button to prevent double-clicking
        if (saveButton != null) {
            // The button stays disabled until either the success or the error callback turns it
            // back on.
            saveButton.setDisable(true);
        }

        // Use BackgroundTask for database operations
        BackgroundTask.ofRunnable(() -> {
                    try {
                        // Checked exceptions are wrapped in RuntimeException so they fit the
                        // Runnable, and onError unwraps them again.
                        performSaveOperation();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .named("حفظ بيانات الدعوى")
                .onSuccess(success -> {
                    // Hide progress indicator
                    showSaveProgress(false);

                    // Re-enable save button
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }

                    // Show success notification
                    showSaveSuccessDialog("نجح الحفظ", "تم حفظ بيانات الدعوى بنجاح.");
                })
                .onError(throwable -> {
                    // Hide progress indicator
                    showSaveProgress(false);

                    // Re-enable save button
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }

                    // Unwrap the wrapping exception to get the original cause
                    Throwable actualError = throwable.getCause() != null ? throwable.getCause() : throwable;

                    // Show error notification with specific details
                    String errorTitle = actualError instanceof SQLException ? "خطأ في قاعدة البيانات" : "خطأ في النظام";
                    showSaveErrorDialog(errorTitle, "فشل حفظ الدعوى", actualError.getMessage());

                    logger.error("Failed to save lawsuit", actualError);
                })
                .run();
    }

    /**
     * Runs on the background thread started by handleSave, so any UI work here must go through
     * Platform.runLater.
     */
    private void performSaveOperation() throws Exception {
        // Use SessionManager for proper session handling
        SessionManager sessionManager = SessionManager.getInstance();
        LawsuitBuilder builder = sessionManager.getCurrentBuilder();

        // If no active session, start a new one
        if (builder == null) {
            sessionManager.startNewLawsuitSession();
            builder = sessionManager.getCurrentBuilder();

            // Add client if available
            if (client != null) {
                builder.setClient(client);
            }

            // Add litigants
            if (litigants != null) {
                for (Litigant litigant : litigants) {
                    // Each litigant is added with an empty string as its second argument.
                    builder.addLitigant(litigant, "");
                }
            }
        }

        // Ensure current lawsuit is initialized for both new and existing lawsuits
        if (currentLawsuit == null) {
            currentLawsuit = new Lawsuit();
        }

        // Sync current lawsuit fields before building
        updateLawsuitFromForm(currentLawsuit);

        // Set basic case details
        String selectedCaseType = getTextSafely(customCaseTypeField);
        builder.setBasicDetails(
                selectedCaseType,
                getTextSafely(caseSubjectField),
                getTextSafely(courtNameField)
        );

        // Set case number and year
        builder.setCaseNumber(
                getTextSafely(caseNumberField),
                parseCaseYear()
        );

        // Set case registration date using LocalDate directly
        builder.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());

        // Set circuit details
        builder.setCircuitDetails(
                getTextSafely(circuitNumberField),
                getTextSafely(circuitNameField),
                getTextSafely(judgeNameField)
        );

        // Validate before building
        ValidationResult validation = builder.validate();
        if (!validation.isValid()) {
            // The error dialog is posted to the FX thread because this method runs off it, and the
            // exception that follows sends control to the onError handler, which re-enables the
            // save button.
            Platform.runLater(() -> {
                showError("خطأ في البيانات", "يرجى تصحيح الأخطاء التالية:\n" +
                        String.join("\n", validation.getErrors()));
            });
            throw new IllegalArgumentException("Validation failed: " + String.join(", ", validation.getErrors()));
        }

        // Save to database
        int lawsuitId = builder.saveToDatabase();
        // The id returned by saveToDatabase is written onto the builder's lawsuit, and every
        // related record below is linked to that id.
        currentLawsuit = builder.getCurrentLawsuit();
        currentLawsuit.setId(lawsuitId);

        // Save all related lists to database
        saveRelatedLists(lawsuitId);

        // Update common objects for consistency
        CommonObjects.currentLawsuit = currentLawsuit;

        // Log success
        logger.info("Lawsuit saved successfully with ID: " + currentLawsuit.getId());

        // Clear the session after successful save
        sessionManager.cancelCurrentSession();
    }

    /**
     * Save all related lists (sessions, police reports, execution procedures, tasks, investigations, experts) to database
     */
    private void saveRelatedLists(int lawsuitId) {
        // Save judicial sessions
        if (judicialSessions != null && !judicialSessions.isEmpty()) {
            for (JudicialSession session : judicialSessions) {
                try {
                    // Save session to database
                    this.legalDAO.addSession(session, lawsuitId);

                    // Save pending attachments for this session
                    if (!session.getPendingAttachments().isEmpty() || !session.getPendingDeletedAttachments().isEmpty()) {
                        // The pending attachment lists are cleared only if this call returns
                        // without throwing. If an SQLException occurs, they are kept for another
                        // attempt.
                        AttachmentUIHelper.saveAttachmentsForEntity(
                                this.legalDAO,
                                session.getPendingAttachments(),
                                session.getPendingDeletedAttachments(),
                                "SESSION",
                                session.getId(),
                                (Integer) lawsuitId,
                                (Integer) session.getStageId()
                        );

                        // Clear pending lists after successful save
                        session.getPendingAttachments().clear();
                        session.getPendingDeletedAttachments().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);
                }
            }
            // The count logged is the list size, so it includes items whose save failed.
            logger.info("Saved {} judicial sessions for lawsuit ID: {}", judicialSessions.size(), lawsuitId);
        }

        // Save police reports
        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    report.setCaseId(lawsuitId);
                    // An id greater than zero marks a record that already exists, so it is
                    // updated. Zero or a negative id means a new row is inserted.
                    if (report.getId() > 0) {
                        this.legalDAO.updatePoliceReport(report);
                    } else {
                        this.legalDAO.addPoliceReport(report);
                    }

                    // Save pending attachments for this police report
                    if (!report.getPendingAttachments().isEmpty() || !report.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(
                                this.legalDAO,
                                report.getPendingAttachments(),
                                report.getPendingDeletedAttachments(),
                                "POLICE_REPORT",
                                report.getId(),
                                (Integer) lawsuitId,
                                (Integer) report.getStageId(),
                                report.getReportNumber()
                        );

                        // Clear pending lists after successful save
                        report.getPendingAttachments().clear();
                        report.getPendingDeletedAttachments().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }

        // Save execution procedures
        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (ExecutionProcedure procedure : executionProcedures) {
                try {
                    procedure.setLawsuitId(lawsuitId);
                    if (procedure.getId() > 0) {
                        this.legalDAO.updateExecutionProcedure(procedure);
                    } else {
                        this.legalDAO.addExecutionProcedure(procedure);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }
        // Save administrative tasks
        if (administrativeTasks != null && !administrativeTasks.isEmpty()) {
            for (AdministrativeTask task : administrativeTasks) {
                try {
                    task.setLawsuitId(lawsuitId);
                    // The client id is filled in only when the task has none (0) and a client is
                    // set. An id the task already has is never overwritten.
                    if (task.getClientId() == 0 && null != client) {
                        task.setClientId(client.getId());
                    }
                    if (task.getId() > 0) {
                        this.legalDAO.updateAdministrativeTask(task);
                    } else {
                        this.legalDAO.addAdministrativeTask(task);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", administrativeTasks.size(), lawsuitId);
        }

        // Save prosecution investigations
        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    investigation.setCaseId(lawsuitId);
                    if (investigation.getId() > 0) {
                        this.legalDAO.updateProsecutionInvestigation(investigation);
                    } else {
                        this.legalDAO.addProsecutionInvestigation(investigation);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}",
                prosecutionInvestigations.size(), lawsuitId);
        }

        // Save experts
        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    expert.setCaseId(lawsuitId);
                    if (expert.getId() > 0) {
                        legalDAO.updateExpert(expert);
                    } else {
                        legalDAO.addExpert(expert);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                }
            }
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }
    }

    private void populateFormWithLawsuitData() {
        // With no lawsuit set, the form is left untouched.
        if (currentLawsuit == null) return;

        // Populate basic details
        courtNameField.setText(currentLawsuit.getCourtName());
        customCaseTypeField.setText(currentLawsuit.getCaseType());
        caseSubjectField.setText(currentLawsuit.getCaseSubject());

        // Populate case number and year
        caseNumberField.setText(currentLawsuit.getCaseNumber());
        // A null year leaves the year field as it was rather than writing "null".
        if (currentLawsuit.getCaseYear() != null) {
            caseYearField.setText(String.valueOf(currentLawsuit.getCaseYear()));
        }

        // Populate registration date
        caseRegistrationDatePicker.setValue(currentLawsuit.getCaseRegistrationDate());
        // Populate circuit details
        circuitNumberField.setText(currentLawsuit.getCircuitNumber());
        circuitNameField.setText(currentLawsuit.getCircuitName());
        judgeNameField.setText(currentLawsuit.getJudgeName());
        caseFileNumberField.setText(currentLawsuit.getCaseFileNumber());
        // Load related data for existing lawsuit
        if (currentLawsuit.getId() > 0) {
            // Load police report
            try {
               // Reports are loaded into currentPoliceReport, not into the policeReports list that
               // saveRelatedLists writes. If this fails, the field keeps its previous value.
               this.currentPoliceReport = this.legalDAO.getPoliceReportsByCaseId(currentLawsuit.getId());
            } catch (SQLException e) {
                logger.error("Failed to load police report for lawsuit {}", currentLawsuit.getId(), e);
            }
            // Load prosecution investigations
            try {
                java.util.List<ProsecutionInvestigation> loadedInvestigations =
                    legalDAO.getProsecutionInvestigationsByCaseId(currentLawsuit.getId());
                // A null result keeps the current list contents, and setAll replaces them rather
                // than appending.
                if (loadedInvestigations != null) {
                    prosecutionInvestigations.setAll(loadedInvestigations);
                }
            } catch (SQLException e) {
                logger.error("Failed to load prosecution investigations for lawsuit {}",
                    currentLawsuit.getId(), e);
            }

            // Load experts
            try {
                java.util.List<Expert> loadedExperts =
                    legalDAO.getExpertsByCaseId(currentLawsuit.getId());
                if (loadedExperts != null) {
                    experts.setAll(loadedExperts);
                }
            } catch (SQLException e) {
                logger.error("Failed to load experts for lawsuit {}", currentLawsuit.getId(), e);
            }
        }

        // Set client if available
        setClient(currentLawsuit.getClient());

        // Set litigants if available
        setLitigants(CommonObjects.currentLitigantList);
    }

    private void updateLawsuitFromForm(Lawsuit lawsuit) {
        lawsuit.setCourtName(getTextSafely(courtNameField));
        lawsuit.setCaseType(getTextSafely(customCaseTypeField));
        lawsuit.setCaseSubject(getTextSafely(caseSubjectField));

        // Case number and year
        lawsuit.setCaseNumber(getTextSafely(caseNumberField));
        // parseCaseYear is the same parser used when filling the builder, so the lawsuit and the
        // builder get the same year.
        lawsuit.setCaseYear(parseCaseYear());

        // Set registration date directly as LocalDate
        lawsuit.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
        lawsuit.setCircuitNumber(getTextSafely(circuitNumberField));
        lawsuit.setCircuitName(getTextSafely(circuitNameField));
        lawsuit.setJudgeName(getTextSafely(judgeNameField));
        lawsuit.setCaseFileNumber(getTextSafely(caseFileNumberField));
    }

    @FXML
    private void openExecutionProcedureDialog() {
        // Uses null and -1 as the arguments to the two-argument overload.
        openExecutionProcedureDialog(null, -1);
    }

}
