/*
 * Drives a JavaFX form for entering or editing a prosecution investigation record. FXML injects
 * the controls, and initialize fills the two string combo boxes, wires validation on focus loss
 * and the button handlers, and sets up the attachments table. A host sets the callback and then
 * calls either setLawsuitId, which loads litigation stages into stageComboBox, or
 * setEditingProsecutionInvestigation, which copies a record into the controls and loads its stages
 * and attachments. On save, validateForm gates handleSave, which writes every control into a new
 * or the edited record and hands it to the callback without persisting it here. Added or removed
 * attachments stay in memory and are read back through getAttachments and getDeletedAttachments.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the prosecution investigation form
 */
public class AddProsecutionInvestigationFormController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddProsecutionInvestigationFormController.class);

    // Form Fields
    @FXML
    private TextField policeReportNumberField;
    @FXML
    private TextField prosecutionLocalNumberField;
    @FXML
    private TextField prosecutionCentralNumberField;
    @FXML
    private HijriDatePicker investigationDatePicker;
    @FXML
    private TextField prosecutorNameField;
    @FXML
    private TextField prosecutionOfficeField;
    @FXML
    private ComboBox<String> investigationTypeCombo;
    @FXML
    private ComboBox<LitigationStage> stageComboBox;
    @FXML
    private TextArea chargesArea;
    @FXML
    private TextArea investigationResultArea;
    @FXML
    private TextArea witnessesArea;
    @FXML
    private TextArea evidenceArea;
    @FXML
    private TextArea defendantStatementArea;
    @FXML
    private TextArea victimStatementArea;
    @FXML
    private HijriDatePicker nextHearingDatePicker;
    @FXML
    private ComboBox<String> investigationStatusCombo;
    @FXML
    private TextArea notesArea;
    @FXML
    private TextField documentPathField;
    @FXML
    private Button browseDocumentButton;

    // Buttons
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    // Form state
    private ProsecutionInvestigationFormCallback callback;
    /**
     * The record being edited. When isEditing is true, handleSave mutates this same instance in
     * place, so the caller sees the changes in its own object.
     */
    private ProsecutionInvestigation editingInvestigation;
    /**
     * Only setEditingProsecutionInvestigation sets this. It decides whether handleSave builds a
     * new record and stamps createdDate and caseId.
     */
    private boolean isEditing = false;
    /**
     * The case whose stages are loaded. The value 0 means none is set, and loadStages refuses any
     * value of 0 or below.
     */
    private int lawsuitId = 0;
    /**
     * The preferred stage. loadStages preselects it only if it is set before the load runs, and
     * handleSave falls back to it when stageComboBox has no value.
     */
    private int stageId = 0;

    // ===== Attachments support =====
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

    /**
     * Backs the attachments table. It holds existing attachments loaded for an edited record as
     * well as ones added during this session.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Passed to AttachmentUIHelper along with attachmentsList. getDeletedAttachments returns this
     * same instance, not a copy.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();
    /**
     * Used here only to read the existing attachments of an edited record.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Callback interface for form communication
    public interface ProsecutionInvestigationFormCallback {
        /**
         * Receives the filled record; this controller does no persistence itself.
         */
        void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation);

        void onFormCancelled();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The combo boxes are filled first, so the default status and today's investigation date
        // are in place. populateFormWithInvestigation overwrites them later when editing.
        setupComboBoxes();
        setupValidation();
        setupEventHandlers();
        // Initialize attachments table
        AttachmentUIHelper.setupAttachmentsTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachmentsList, deletedAttachments, attachmentsCountLabel);
    }

    private void setupComboBoxes() {
        // Investigation types
        investigationTypeCombo.getItems().addAll(
                "تحقيق أولي",
                "تحقيق تكميلي",
                "تحقيق إضافي",
                "إعادة تحقيق",
                "تحقيق استئناف",
                "تحقيق خبرة");

        // Investigation statuses
        investigationStatusCombo.getItems().addAll(
                "قيد التحقيق",
                "تم الحفظ",
                "تم الإحالة للمحاكمة",
                "معلق",
                "تم الإغلاق",
                "في انتظار الاستئناف");

        // Set default values
        investigationStatusCombo.setValue("قيد التحقيق");
        // A new form starts with today's date, which satisfies the required-date check in
        // validateForm. Editing replaces it with the record's date, which may be null.
        investigationDatePicker.setValue(LocalDate.now());
    }

    private void setupValidation() {
        // Add validation listeners
        addValidationListener(policeReportNumberField, "رقم المحضر مطلوب");
        addValidationListener(prosecutorNameField, "اسم وكيل النيابة مطلوب");
        addValidationListener(prosecutionOfficeField, "مكتب النيابة مطلوب");
    }

    private void addValidationListener(TextField field, String errorMessage) {
        // Fires on every focus change but acts only when focus is lost (newVal false). It marks a
        // blank or whitespace-only field and clears the mark and tooltip once the field has text.
        field.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) { // Lost focus
                if (field.getText().trim().isEmpty()) {
                    field.getStyleClass().add("error-field");
                    field.setTooltip(new Tooltip(errorMessage));
                } else {
                    field.getStyleClass().remove("error-field");
                    field.setTooltip(null);
                }
            }
        });
    }

    private void setupEventHandlers() {
        // setOnAction replaces any onAction handler assigned during the FXML load. Because
        // initialize runs after loading, these lambdas are the handlers that run.
        browseDocumentButton.setOnAction(e -> browseForDocument());
        saveButton.setOnAction(e -> handleSave());
        cancelButton.setOnAction(e -> handleCancel());
    }

    @FXML
    private void browseForDocument() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف المستندات");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
                new FileChooser.ExtensionFilter("ملفات PDF", "*.pdf"),
                new FileChooser.ExtensionFilter("ملفات Word", "*.doc", "*.docx"),
                new FileChooser.ExtensionFilter("الصور", "*.png", "*.jpg", "*.jpeg"));

        // The form's window owns the dialog, which blocks input to the form while open. This
        // requires the form to be shown in a Stage.
        Stage stage = (Stage) browseDocumentButton.getScene().getWindow();
        File selectedFile = fileChooser.showOpenDialog(stage);

        // Cancelling the dialog returns null and leaves the current path unchanged.
        if (selectedFile != null) {
            documentPathField.setText(selectedFile.getAbsolutePath());
        }
    }

    @FXML
    private void handleSave() {
        // A failed validation stops here, before the record is touched, so an edited record is not
        // partly overwritten.
        if (!validateForm()) {
            return;
        }

        try {
            // When editing, the caller's instance is updated in place. If an exception occurs
            // midway through the copy below, that instance stays partly updated.
            ProsecutionInvestigation investigation = isEditing ? editingInvestigation : new ProsecutionInvestigation();

            // Set all field values
            investigation.setPoliceReportNumber(getTextSafely(policeReportNumberField));
            investigation.setProsecutionLocalNumber(getTextSafely(prosecutionLocalNumberField));
            investigation.setProsecutionCentralNumber(getTextSafely(prosecutionCentralNumberField));
            investigation.setInvestigationDate(investigationDatePicker.getValue());
            investigation.setProsecutorName(getTextSafely(prosecutorNameField));
            investigation.setProsecutionOffice(getTextSafely(prosecutionOfficeField));
            investigation.setInvestigationType(investigationTypeCombo.getValue());
            investigation.setCharges(getTextSafely(chargesArea));
            investigation.setInvestigationResult(getTextSafely(investigationResultArea));
            investigation.setWitnesses(getTextSafely(witnessesArea));
            investigation.setEvidence(getTextSafely(evidenceArea));
            investigation.setDefendantStatement(getTextSafely(defendantStatementArea));
            investigation.setVictimStatement(getTextSafely(victimStatementArea));
            investigation.setNextHearingDate(nextHearingDatePicker.getValue());
            investigation.setInvestigationStatus(investigationStatusCombo.getValue());
            investigation.setNotes(getTextSafely(notesArea));
            investigation.setDocumentPath(getTextSafely(documentPathField));

            // createdDate and caseId are set only for new records; an edited record keeps its own.
            // With lawsuitId 0, caseId is not set at all.
            if (!isEditing) {
                investigation.setCreatedDate(LocalDateTime.now());
                if (lawsuitId > 0) {
                    investigation.setCaseId(lawsuitId);
                }
            }

            // ضبط stage_id بشكل صحيح
            if (stageComboBox.getValue() != null) {
                // The stage is chosen in priority order: the combo selection, then the stageId
                // field, then 0. For example, a selection with id 7 and stageId 3 saves 7, no
                // selection with stageId 3 saves 3, and neither saves 0.
                investigation.setStageId(stageComboBox.getValue().getId());
                logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
            } else if (stageId > 0) {
                investigation.setStageId(stageId);
                logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
            } else {
                // تعيين قيمة افتراضية عند الحفظ وسيتم تحديثها لاحقاً
                investigation.setStageId(0);
                logger.warn("تم تعيين stage_id = 0 (سيتم تحديثه لاحقاً)");
            }

            // Without a callback, the built record is simply dropped.
            if (callback != null) {
                callback.onProsecutionInvestigationSaved(investigation);
            }

        } catch (Exception e) {
            // A failure while copying fields or inside the callback is logged and shown in an
            // alert. Nothing here closes the form.
            logger.error("Error saving prosecution investigation", e);
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ بيانات التحقيق: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        // Closing the form is left to the callback, and no field state is reset.
        if (callback != null) {
            callback.onFormCancelled();
        }
    }

    private boolean validateForm() {
        boolean isValid = true;
        // Styles from an earlier attempt are removed first, so only the current failures stay
        // marked. Tooltips set by highlightErrorField are not cleared.
        clearErrorStyling();

        // Validate required fields
        if (getTextSafely(policeReportNumberField).isEmpty()) {
            highlightErrorField(policeReportNumberField, "رقم المحضر مطلوب");
            isValid = false;
        }

        if (getTextSafely(prosecutorNameField).isEmpty()) {
            highlightErrorField(prosecutorNameField, "اسم وكيل النيابة مطلوب");
            isValid = false;
        }

        if (getTextSafely(prosecutionOfficeField).isEmpty()) {
            highlightErrorField(prosecutionOfficeField, "مكتب النيابة مطلوب");
            isValid = false;
        }

        // Validate dates
        if (investigationDatePicker.getValue() == null) {
            investigationDatePicker.getStyleClass().add("error-field");
            isValid = false;
        }

        // The date-order check runs only when every other check passed. The next hearing must fall
        // strictly after the investigation date: a hearing on the same day fails, a hearing one
        // day later passes, and an empty hearing date is allowed.
        if (isValid && investigationDatePicker.getValue() != null && nextHearingDatePicker.getValue() != null) {
            if (!nextHearingDatePicker.getValue().isAfter(investigationDatePicker.getValue())) {
                nextHearingDatePicker.getStyleClass().add("error-field");
                showErrorAlert("خطأ في التواريخ", "تاريخ الجلسة القادمة يجب أن يكون بعد تاريخ التحقيق");
                isValid = false;
            }
        }

        // The generic alert appears only when a check failed, the investigation date is set, and
        // the hearing date is empty or later. So it never follows the date-order alert. When the
        // investigation date is missing, or a required field fails while the dates are out of
        // order, no alert appears and only the styling marks the problem.
        if (!isValid && investigationDatePicker.getValue() != null &&
                (nextHearingDatePicker.getValue() == null
                        || nextHearingDatePicker.getValue().isAfter(investigationDatePicker.getValue()))) {
            showErrorAlert("بيانات غير مكتملة", "يرجى ملء جميع الحقول المطلوبة");
        }

        return isValid;
    }

    /**
     * Covers the five controls that validateForm can mark; tooltips are left as they are.
     */
    private void clearErrorStyling() {
        policeReportNumberField.getStyleClass().remove("error-field");
        prosecutorNameField.getStyleClass().remove("error-field");
        prosecutionOfficeField.getStyleClass().remove("error-field");
        investigationDatePicker.getStyleClass().remove("error-field");
        nextHearingDatePicker.getStyleClass().remove("error-field");
    }

    private void highlightErrorField(TextField field, String message) {
        field.getStyleClass().add("error-field");
        field.setTooltip(new Tooltip(message));
    }

    /**
     * Null text counts as empty and surrounding whitespace is dropped. As a result,
     * whitespace-only input fails the required checks and saved values are trimmed.
     */
    private String getTextSafely(TextField field) {
        return field.getText() != null ? field.getText().trim() : "";
    }

    /**
     * Applies the same rule to text areas, so free-text fields are also saved trimmed.
     */
    private String getTextSafely(TextArea area) {
        return area.getText() != null ? area.getText().trim() : "";
    }

    /**
     * showAndWait blocks until the user closes the alert, so validation or loading pauses here.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ===== Public API methods =====

    public void setCallback(ProsecutionInvestigationFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Edit mode is set before populating. Any caseId and stageId on the record replace values
     * given earlier through setLawsuitId or setStageId.
     */
    public void setEditingProsecutionInvestigation(ProsecutionInvestigation investigation) {
        this.editingInvestigation = investigation;
        this.isEditing = true;
        populateFormWithInvestigation(investigation);
    }

    /**
     * Stages load immediately using the current stageId. setStageId must therefore be called
     * before this for its stage to be preselected; otherwise the first stage is selected.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    public void setStageId(int stageId) {
        // Only stores the id and does not reselect in a list already loaded. handleSave still uses
        // it when the combo has no value.
        this.stageId = stageId;
    }

    private void loadStages() {
        // Zero or negative ids skip the service call entirely, leaving the combo as it was.
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            LitigationStageService stageService = new LitigationStageService();
            List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
            stageComboBox.getItems().clear();
            stageComboBox.getItems().setAll(stages);

            // For example, loaded stages 4, 7 and 9 with stageId 7 select stage 7. With stageId 5,
            // none matches and nothing is selected here. With stageId 0, stage 4 is selected.
            if (!stages.isEmpty()) {
                // إذا تم تحديد stageId ابحث عنه وحدده، وإلا عيّن الأول
                if (stageId > 0) {
                    stages.stream()
                            .filter(s -> s.getId() == stageId)
                            .findFirst()
                            .ifPresent(stageComboBox::setValue);
                } else {
                    stageComboBox.getSelectionModel().selectFirst();
                }
                logger.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
            } else {
                logger.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
            }
        } catch (Exception e) {
            // A service failure is logged and reported in an alert, and the form stays usable
            // without stages.
            logger.error("خطأ في تحميل درجات التقاضي", e);
            showErrorAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    /**
     * A null record leaves the controls as they were, although isEditing is already true.
     */
    private void populateFormWithInvestigation(ProsecutionInvestigation investigation) {
        if (investigation == null)
            return;

        // Load the stages of the investigation's case
        if (investigation.getCaseId() > 0) {
            // stageId is taken from the record before loadStages so that its stage is preselected.
            // A record with caseId 0 gets no stage list, and handleSave then falls back to the
            // stageId field or 0.
            lawsuitId = investigation.getCaseId();
            stageId = investigation.getStageId();
            loadStages();
        }

        // A record without an investigation date replaces today's default with an empty value, so
        // saving is rejected until a date is chosen.
        policeReportNumberField.setText(investigation.getPoliceReportNumber());
        prosecutionLocalNumberField.setText(investigation.getProsecutionLocalNumber());
        prosecutionCentralNumberField.setText(investigation.getProsecutionCentralNumber());
        investigationDatePicker.setValue(investigation.getInvestigationDate());
        prosecutorNameField.setText(investigation.getProsecutorName());
        prosecutionOfficeField.setText(investigation.getProsecutionOffice());
        investigationTypeCombo.setValue(investigation.getInvestigationType());
        chargesArea.setText(investigation.getCharges());
        investigationResultArea.setText(investigation.getInvestigationResult());
        witnessesArea.setText(investigation.getWitnesses());
        evidenceArea.setText(investigation.getEvidence());
        defendantStatementArea.setText(investigation.getDefendantStatement());
        victimStatementArea.setText(investigation.getVictimStatement());
        nextHearingDatePicker.setValue(investigation.getNextHearingDate());
        investigationStatusCombo.setValue(investigation.getInvestigationStatus());
        notesArea.setText(investigation.getNotes());
        documentPathField.setText(investigation.getDocumentPath());

        // Load attachments for this investigation
        try {
            // Attachments are looked up by the entity type and the record's id. A failure is only
            // logged, leaving the list unchanged and the form usable.
            List<Attachment> existing = legalDAO.getAttachmentsByEntity("INVESTIGATION", investigation.getId());
            attachmentsList.setAll(existing);
            AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            logger.error("Error loading attachments", e);
        }
    }

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // The owner window comes from the form's scene, so this works only while the form is
        // displayed.
        Stage owner = (Stage) policeReportNumberField.getScene().getWindow();
        AttachmentUIHelper.handleAddAttachment(owner, attachmentsList, attachmentsCountLabel);
    }

    public List<Attachment> getAttachments() {
        // Returns a copy, so the caller can't change the table's list, though the Attachment
        // objects themselves are shared.
        return new ArrayList<>(attachmentsList);
    }

    public List<Attachment> getDeletedAttachments() {
        // Returns the internal list itself, so changes made by either side are visible to the
        // other.
        return deletedAttachments;
    }
}
