/*
 * JavaFX controller for the step after client registration, where the user records the opposing
 * side's counsel, picks a litigation stage and attaches files. initialize builds a single-thread
 * executor, a DAO and the attachments table, then fills the client labels from ClientDataHolder.
 * The caller should pass the stage through setStageId before setLawsuitId, because setLawsuitId
 * loads the stage list and preselects using the stored stageId. handleSave validates on the UI
 * thread, then runs a Task on the executor that saves the counsel and its attachments. Success, or
 * choosing to skip, clears the held client, shuts the executor down and swaps in the main view.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.ClientDataHolder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Opposing Counsel registration window
 * يتعامل مع تسجيل بيانات ممثل الخصوم بعد تسجيل الموكل
 */
public class AddOpposingCounselController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddOpposingCounselController.class);

    // FXML injected components
    @FXML
    private Label clientNameLabel;
    @FXML
    private Label clientPhoneLabel;

    @FXML
    private TextField counselNameField;
    @FXML
    private TextField counselPhoneField;
    @FXML
    private TextField counselEmailField;
    @FXML
    private TextField counselAddressField;
    @FXML
    private TextField counselFirmField;

    @FXML
    private ComboBox<LitigationStage> stageComboBox;

    @FXML
    private TextField notesField;

    @FXML
    private Button skipBtn;
    @FXML
    private Button saveBtn;

    // Attachments
    @FXML
    private TableView<Attachment> attachmentsTable;
    @FXML
    private TableColumn<Attachment, String> attachNameCol;
    @FXML
    private TableColumn<Attachment, String> attachSizeCol;
    @FXML
    private TableColumn<Attachment, Void> attachActionsCol;
    @FXML
    private Label attachmentsCountLabel;

    // Data holders
    private Client savedClient;
    private List<String> specializations;

    // Thread management
    private ExecutorService executorService;
    /**
     * Zero means no lawsuit was supplied; it is turned into null when attachments are saved and
     * stops loadStages early.
     */
    private int lawsuitId = 0;
    /**
     * Fallback stage when the combo box has no value, and the stage to preselect in loadStages;
     * zero means none.
     */
    private int stageId = 0;
    /**
     * Shared DAO used only by the public saveAttachments; the background save task creates its own
     * instance.
     */
    private LegalDAO legalDAO;

    // Attachments list
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Handed, together with the visible list, to the table setup and later passed as a snapshot
     * copy to the attachment saver, so both lists describe the pending changes until a save clears
     * them.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();

    /**
     * Initialize the controller when FXML is loaded
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("تهيئة صفحة تسجيل ممثل الخصوم");

        // Initialize collections
        specializations = new ArrayList<>();

        // Initialize thread executor
        executorService = Executors.newSingleThreadExecutor();

        // Initialize LegalDAO
        legalDAO = new LegalDAOImpl();

        // Setup attachments table
        AttachmentUIHelper.setupAttachmentsTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachmentsList, deletedAttachments, attachmentsCountLabel);

        // Runs last, after the table exists, because it may open a blocking alert when no client
        // was stored.
        loadClientData();
    }

    /**
     * Handle Add Attachment button
     */
    @FXML
    private void handleAddAttachment() {
        // The dialog owner is taken from the save button's window, so nothing is opened until the
        // button sits in a shown scene.
        if (saveBtn == null || saveBtn.getScene() == null)
            return;
        AttachmentUIHelper.handleAddAttachment((Stage) saveBtn.getScene().getWindow(), attachmentsList,
                attachmentsCountLabel);
    }

    /**
     * Save attachments for opposing counsel
     */
    public void saveAttachments(OpposingCounsel counsel) {
        // A counsel with no positive id has no stored row to link files to, so it returns without
        // saving. Otherwise a blank name falls back to a label ending in "#" plus the id (for id
        // 7, "#7"), and a zero lawsuit or stage id is sent as null.
        if (counsel == null || counsel.getId() <= 0)
            return;

        // Get entity name for logging
        String entityName = counsel.getName() != null && !counsel.getName().trim().isEmpty()
                ? counsel.getName()
                : "ممثل خصوم #" + counsel.getId();

        // Save attachments using the common helper
        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO,
                new ArrayList<>(attachmentsList), new ArrayList<>(deletedAttachments),
                "OPPOSING_COUNSEL", counsel.getId(),
                lawsuitId > 0 ? lawsuitId : null,
                counsel.getStageId() > 0 ? counsel.getStageId() : null,
                entityName);
    }

    /**
     * Get attachments list
     */
    public List<Attachment> getAttachments() {
        // Returns a copy, so callers cannot change what the table shows.
        return new ArrayList<>(attachmentsList);
    }

    /**
     * Get deleted attachments list
     */
    public List<Attachment> getDeletedAttachments() {
        // Returns the live list, so a caller's edits change what the next save removes.
        return deletedAttachments;
    }

    /**
     * Set lawsuit ID and load stages
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        // Stage loading reads stageId, so a stage passed after this call is not preselected.
        loadStages();
    }

    /**
     * Set stage ID from previous controller
     */
    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Load litigation stages for the current lawsuit
     */
    private void loadStages() {
        // Without a positive lawsuit id there is nothing to query, and the combo box keeps
        // whatever items it had.
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            LitigationStageService stageService = new LitigationStageService();
            List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

            if (stageComboBox != null) {
                // Clear existing items
                stageComboBox.getItems().clear();

                // Add stages to combo box
                stageComboBox.getItems().setAll(stages);

                // Select default stage if provided
                if (!stages.isEmpty()) {
                    // For example, with stageId 12 and loaded stages 10 and 12, stage 12 is
                    // selected. If 12 is absent, nothing is selected and the save task falls back
                    // to the stored stageId.
                    if (stageId > 0) {
                        stages.stream()
                                .filter(s -> s.getId() == stageId)
                                .findFirst()
                                .ifPresent(stageComboBox::setValue);
                    } else {
                        // Select first stage if none provided
                        stageComboBox.getSelectionModel().selectFirst();
                    }
                    logger.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
                } else {
                    logger.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
                }
            }
        } catch (Exception e) {
            logger.error("خطأ في تحميل درجات التقاضي", e);
            // The exception text is shown to the user as part of the message.
            showAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    /**
     * Load data from client registration
     */
    private void loadClientData() {
        try {
            // Get saved data from client registration
            savedClient = ClientDataHolder.getSavedClient();

            // The labels are filled only when a client was stored. Otherwise the warning still
            // lets the window open, and validateInput later refuses to save.
            if (savedClient != null) {
                // Update confirmation labels
                clientNameLabel.setText(savedClient.getName());
                clientPhoneLabel.setText(savedClient.getPhone());

                logger.info("تم تحميل بيانات الموكل: {}", savedClient.getName());
            } else {
                logger.warn("لا توجد بيانات موكل محفوظة");
                showAlert("تحذير", "لا توجد بيانات موكل محفوظة. يرجى العودة وتسجيل الموكل أولاً.");
            }

        } catch (Exception e) {
            logger.error("خطأ في تحميل بيانات الموكل", e);
            showAlert("خطأ", "حدث خطأ في تحميل بيانات الموكل");
        }
    }

    /**
     * Handle skip button - go back to main view
     */
    @FXML
    private void handleSkip(ActionEvent event) {
        logger.info("المستخدم اختار تخطي تسجيل ممثل الخصوم");

        // Confirm skip
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد التخطي");
        confirmAlert.setHeaderText("هل تريد تخطي تسجيل ممثل الخصوم؟");
        confirmAlert.setContentText("سيتم الانتهاء من عملية التسجيل والعودة للقائمة الرئيسية");

        // Only OK leaves the window; Cancel or closing the dialog keeps all entered data.
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                navigateToMainView();
            }
        });
    }

    /**
     * Handle save button
     */
    @FXML
    private void handleSave(ActionEvent event) {
        logger.info("بدء عملية حفظ ممثل الخصوم");

        // Checks run on the UI thread before the buttons are disabled, so a rejected form stays
        // editable.
        if (!validateInput()) {
            return;
        }

        // Disable buttons during save
        setButtonsDisabled(true);

        // Create save task
        Task<Void> saveTask = createSaveTask();

        // JavaFX calls Task handlers on the application thread. runLater defers the work once
        // more, and the success alert blocks until it is dismissed, so navigation waits for the
        // user.
        saveTask.setOnSucceeded(e -> {
            Platform.runLater(() -> {
                setButtonsDisabled(false);
                showAlert("نجح", "تم حفظ بيانات ممثل الخصوم بنجاح");
                navigateToMainView();
            });
        });

        // A failure keeps the window, fields and attachments as they were, and the executor still
        // runs, so the user can retry.
        saveTask.setOnFailed(e -> {
            Platform.runLater(() -> {
                setButtonsDisabled(false);
                Throwable exception = saveTask.getException();
                logger.error("فشل في حفظ ممثل الخصوم", exception);
                showAlert("خطأ", "حدث خطأ أثناء حفظ البيانات: " + exception.getMessage());
            });
        });

        // Execute save task
        executorService.submit(saveTask);
    }

    /**
     * Validate input data
     */
    private boolean validateInput() {
        // Check if client data exists
        if (savedClient == null) {
            // Checks run in order (client, name, phone) and stop at the first failure, focusing
            // the offending field. Email, address, firm and notes may be empty.
            showAlert("خطأ", "لا توجد بيانات موكل محفوظة");
            return false;
        }

        // Check required fields
        if (counselNameField.getText().trim().isEmpty()) {
            showAlert("تحذير", "يرجى إدخال اسم ممثل الخصوم");
            counselNameField.requestFocus();
            return false;
        }

        if (counselPhoneField.getText().trim().isEmpty()) {
            showAlert("تحذير", "يرجى إدخال رقم هاتف ممثل الخصوم");
            counselPhoneField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Create background save task
     */
    private Task<Void> createSaveTask() {
        // call() runs on the executor's worker thread, yet it reads the text fields and combo box
        // and has the UI thread clear the observable attachments list, which the table is bound to. Any change here
        // must keep those touches valid off the UI thread or move them out of call().
        return new Task<Void>() {
            // Any exception thrown here moves the task to the failed state and reaches the
            // onFailed handler set in handleSave.
            @Override
            protected Void call() throws Exception {
                // Create OpposingCounsel object
                OpposingCounsel counsel = new OpposingCounsel();
                counsel.setName(counselNameField.getText().trim());
                counsel.setPhone(counselPhoneField.getText().trim());
                counsel.setEmail(counselEmailField.getText().trim());
                counsel.setAddress(counselAddressField.getText().trim());
                counsel.setLawFirm(counselFirmField.getText().trim());
                counsel.setNotes(notesField.getText().trim());

                // Set the stage ID
                if (stageComboBox != null && stageComboBox.getValue() != null) {
                    // الحصول على stage_id من ComboBox
                    counsel.setStageId(stageComboBox.getValue().getId());
                    // Stage precedence is the combo selection, then the stageId from the previous
                    // window, then 0. A 0 is later sent as null for the attachment link.
                    logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
                } else if (stageId > 0) {
                    // استخدام stageId المُمرر من النافذة السابقة
                    counsel.setStageId(stageId);
                    logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
                } else {
                    // إذا لم يكن متاحاً، نستخدم 0
                    counsel.setStageId(0);
                    logger.warn("تم تعيين stage_id = 0");
                }

                // Save to database
                LegalDAO dao = new LegalDAOImpl();
                // Attachments are saved afterwards only when the counsel carries a positive id
                // once this call returns.
                dao.saveOpposingCounsel(counsel);

                // Save attachments if any
                if (counsel.getId() > 0) {
                    // Same naming fallback and null mapping of zero ids as in saveAttachments.
                    String entityName = counsel.getName() != null && !counsel.getName().trim().isEmpty()
                            ? counsel.getName()
                            : "ممثل خصوم #" + counsel.getId();
                    AttachmentUIHelper.saveAttachmentsForEntity(dao,
                            new ArrayList<>(attachmentsList), new ArrayList<>(deletedAttachments),
                            "OPPOSING_COUNSEL", counsel.getId(),
                            lawsuitId > 0 ? lawsuitId : null,
                            counsel.getStageId() > 0 ? counsel.getStageId() : null,
                            entityName);
                    // Clear after saving
                    Platform.runLater(() -> {
                        // Clearing is posted to the UI thread because the table observes this
                        // list. It runs after the task has already saved its snapshot copies.
                        attachmentsList.clear();
                        deletedAttachments.clear();
                    });
                }

                logger.info("تم حفظ ممثل الخصوم بنجاح: {}", counsel.getName());
                return null;
            }
        };
    }

    /**
     * Set buttons disabled state during save
     */
    private void setButtonsDisabled(boolean disabled) {
        // Disabling both buttons blocks a second submit and blocks Skip, which would shut the
        // executor down and replace the scene while the task runs.
        saveBtn.setDisable(disabled);
        skipBtn.setDisable(disabled);
    }

    /**
     * Navigate to main view and clear saved data
     */
    private void navigateToMainView() {
        try {
            // Clear saved client data
            ClientDataHolder.clearSavedClient();

            // Shutdown executor service
            if (executorService != null && !executorService.isShutdown()) {
                // After shutdown no new task is accepted. That is acceptable here because the
                // scene is replaced right after and this controller is not reused.
                executorService.shutdown();
            }

            // Load main view
            FXMLLoader loader = new FXMLLoader(getClass().getResource("hello-view.fxml"));
            // The FXML is resolved relative to this class's package, and an IOException here
            // leaves the current window unchanged.
            Parent root = loader.load();

            // Reuses the current window, so the main view replaces this form instead of opening
            // beside it.
            Stage stage = (Stage) saveBtn.getScene().getWindow();
            Scene scene = new Scene(root);

            stage.setScene(scene);
            stage.setTitle("نظام إدارة القضايا القانونية");

            logger.info("تم الانتقال إلى الواجهة الرئيسية بنجاح");

        } catch (IOException e) {
            logger.error("خطأ في تحميل الواجهة الرئيسية", e);
            showAlert("خطأ", "حدث خطأ في تحميل الواجهة الرئيسية");
        }
    }

    /**
     * Show alert dialog
     */
    private void showAlert(String title, String message) {
        // showAndWait blocks the calling UI code until the user closes the dialog.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and content text visible.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
