package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PoliceReport;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم واجهة إضافة وتعديل المحاضر في جزء البيانات فقط.
 * يوفر وظائف إدارة المحاضر مع التحقق من صحة البيانات.
 * يوفر نظام مرفقات متكامل للمحاضر.
 * <p>
 * Controller for adding and editing police reports in the data section.
 * Provides police report management functionality with data validation.
 * Provides a full attachment management system for reports.
 */
public class AddPoliceReportFormController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(AddPoliceReportFormController.class);

    // Root container
    @FXML private VBox policeReportFormRoot;

    // Header
    @FXML private Label formTitle;

    // Basic fields
    @FXML private TextField reportNumberField;
    @FXML private ComboBox<LitigationStage> stageComboBox;
    @FXML private HijriDatePicker reportDatePicker;
    @FXML private TextField policeStationField;
    @FXML private TextField officerNameField;


    // Incident fields
    @FXML private HijriDatePicker incidentDatePicker;
    @FXML private TextField incidentTimeField;
    @FXML private TextArea incidentDescriptionArea;

    // الارقام المرجعية
    @FXML private TextField initialReportNumberField;
    @FXML private TextField dispatchNumberField;
    @FXML private TextField administrativeNumberField;
    @FXML private TextField primaryCaseNumberField;


    // Notes
    @FXML private TextArea notesArea;

    // Attachments UI
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    // Buttons
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Data fields
    private PoliceReport editingReport;
    private Integer caseId;
    private int stageId = 0;
    private PoliceReportFormCallback callback;
    private LegalDAO legalDAO;

    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    private final List<Attachment> deletedAttachments = new ArrayList<>();

    /**
     * طريقة الاستدعاء التهيئة للواجهة.
     * <p>
     * Interface initialization method.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // A new DAO per form instance. Attachment load and save both depend on it being created
        // here before any setter is called.
        legalDAO = new LegalDAOImpl();
        
        // Attachments table setup
        AttachmentUIHelper.setupAttachmentsTable(
            attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
            attachmentsList, deletedAttachments, attachmentsCountLabel
        );
        
    }
    /**
     * تعيين واجهة الاستدعاء الراجعة.
     *
     * @param callback واجهة الاستدعاء
     *                 Set callback interface
     */
    public void setCallback(PoliceReportFormCallback callback) {
        this.callback = callback;
    }

    /**
     * تعيين محضر الشرطة للتحرير.
     *
     * @param policeReport محضر الشرطة المراد تحريره
     *                Police report to be edited
     */
    public void setEditingPoliceReport(PoliceReport policeReport) {
        this.editingReport = policeReport;
        // A null report leaves the form in add mode without loading stages. setCaseId must then be
        // called for the stage combo to fill.
        if (policeReport != null) {
            this.caseId = policeReport.getCaseId();
            this.stageId = policeReport.getStageId();
            loadStages();
            populateForm();
        }
    }

    /**
     * تعيين معرّف القضية.
     *
     * @param caseId معرّف القضية
     *          Case ID
     */
    public void setCaseId(int caseId) {
        // Stages load immediately, so setStageId should be called before this method if a specific
        // stage is to be preselected; otherwise the first stage is chosen.
        this.caseId = caseId;
        loadStages();
    }

    /**
     * تعيين معرّف المرحلة.
     *
     * @param stageId معرّف المرحلة
     *            Stage ID
     */
    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * تحميل مراحل التقاضي.
     * Load litigation stages
     */
    private void loadStages() {
        // A null or non-positive case id leaves the combo untouched, so it keeps whatever items it
        // had before.
        if (caseId == null || caseId <= 0) return;
        
        LitigationStageService stageService = new LitigationStageService();
        List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(caseId);
        stageComboBox.getItems().setAll(stages);
        
        // تحديد المرحلة الحالية
        if (!stages.isEmpty()) {
            // If stageId does not match any loaded stage, nothing is selected. handleSave will
            // then refuse to save until the user picks one.
            if (stageId > 0) {
                stages.stream()
                      .filter(s -> s.getId() == stageId)
                      .findFirst()
                      .ifPresent(stageComboBox::setValue);
            } else {
                // اختيار المرحلة الأولى تلقائياً
                stageComboBox.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * ملء النموذج ببيانات محضر الشرطة الموجود.
     * Populate the form with existing police report data
     */
    private void populateForm() {
        formTitle.setText("تعديل محضر شرطة");
        saveButton.setText("تحديث المحضر");

        // Basic fields
        reportNumberField.setText(editingReport.getReportNumber());
        reportDatePicker.setValue(editingReport.getReportDate());
        policeStationField.setText(editingReport.getPoliceStation());
        officerNameField.setText(editingReport.getOfficerName());


        // Incident fields
        if (editingReport.getIncidentDateTime() != null) {
            LocalDate date = editingReport.getIncidentDateTime().toLocalDate();
            LocalTime time = editingReport.getIncidentDateTime().toLocalTime();
            
            incidentDatePicker.setValue(date);
            // LocalTime.toString drops zero seconds, giving values like 09:05. That text parses
            // back through LocalTime.parse on save.
            incidentTimeField.setText(time.toString());
        }
        
        incidentDescriptionArea.setText(editingReport.getIncidentDescription());


        // الارقام المرجعية
        initialReportNumberField.setText(editingReport.getInitialReportNumber());
        dispatchNumberField.setText(editingReport.getDispatchNumber());
        administrativeNumberField.setText(editingReport.getAdministrativeNumber());
        primaryCaseNumberField.setText(editingReport.getPrimaryCaseNumber());

        // Notes
        notesArea.setText(editingReport.getNotes());

        // Load attachments for this police report
        if (editingReport.getId() > 0) {
            loadAttachmentsForPoliceReport(editingReport.getId());
        }
    }

    // ==================== ATTACHMENT HANDLING METHODS ====================

    /**
     * معالج إضافة مرفق جديد.
     * Handle adding new attachment
     */
    @FXML
    private void handleAddAttachment() {
        Stage window = (Stage) policeReportFormRoot.getScene().getWindow();
        // Uses the form root's window as the owner of the file chooser; this assumes the form is
        // already shown in a Stage.
        AttachmentUIHelper.handleAddAttachment(window, attachmentsList, attachmentsCountLabel);
    }

    /**
     * تحميل مرفقات المحضر.
     * Load attachments for police report
     */
    private void loadAttachmentsForPoliceReport(int reportId) {
        // Load failures are only logged. The table then keeps its previous contents and the form
        // remains usable.
        if (reportId > 0 && legalDAO != null) {
            try {
                List<Attachment> loaded = legalDAO.getAttachmentsByEntity("POLICE_REPORT", reportId);
                attachmentsList.setAll(loaded);
                AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
            } catch (Exception e) {
                logger.error("فشل تحميل مرفقات المحضر: " + e.getMessage());
            }
        }
    }

    /**
     * حفظ مرفقات المحضر.
     * Save attachments for the report
     */
    public void saveAttachments(PoliceReport savedReport) {
        // Attachments can only be stored against a report that already has a positive id. The
        // caller must therefore invoke this after the report itself has been saved.
        if (savedReport == null || savedReport.getId() <= 0) return;
        
        // استخدام معلومات المحضر للحصول على اسم مفيد
        String reportInfo = savedReport.getReportNumber() != null && !savedReport.getReportNumber().trim().isEmpty() 
            ? "محضر " + savedReport.getReportNumber() 
            : "محضر #" + savedReport.getId();
        
        AttachmentUIHelper.saveAttachmentsForEntity(
            legalDAO,
            getAttachments(),
            getDeletedAttachments(),
            "POLICE_REPORT",
            savedReport.getId(),
            savedReport.getCaseId(), // معرف القضية
            savedReport.getStageId() > 0 ? savedReport.getStageId() : null, // معرف المرحلة
            reportInfo // معلومات المحضر
        );
    }

    /**
     * الحصول على قائمة المرفقات.
     * Get attachments list
     */
    public List<Attachment> getAttachments() {
        // A snapshot copy, so callers iterating it are not affected by later edits in the table.
        return new ArrayList<>(attachmentsList);
    }

    /**
     * الحصول على قائمة المرفقات المحذوفة.
     * Get deleted attachments list
     */
    public List<Attachment> getDeletedAttachments() {
        // Returns the live list, not a copy. It is the same list the attachments table helper
        // fills when the user removes rows, so clearing it affects the form's pending deletions.
        return deletedAttachments;
    }

    // ==================== SAVE/CANCEL HANDLERS ====================

    /**
     * معالج حفظ محضر الشرطة.
     *
     * @param event حدث الإجراء
     *              Action event
     */
    @FXML
    private void handleSave(ActionEvent event) {
        if (isFieldEmpty(reportNumberField, "رقم المحضر مطلوب.")) return;
        // A stage is required only when the case actually has stages loaded. With an empty list,
        // saving proceeds with stageId 0 or the preset stageId.
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showAlert("خطأ في الإدخال", "درجة التقاضي مطلوبة.");
            stageComboBox.requestFocus();
            return;
        }

        // فحص التواريخ قبل الحفظ - تاريخ تقديم المحضر يجب أن يكون بعد تاريخ وقوع الحادث

        if (incidentDatePicker.getValue() != null &&
                reportDatePicker.getValue() != null &&
                reportDatePicker.getValue().isBefore(incidentDatePicker.getValue())) {

            showAlert("خطأ في الإدخال",
                    "تاريخ تقديم المحضر لا يمكن أن يكون قبل تاريخ وقوع الحادث.");


            reportDatePicker.requestFocus();
            return;
        }

        // When editing, the same PoliceReport instance passed to setEditingPoliceReport is mutated
        // in place. The caller's object therefore reflects the new values even before the callback
        // persists anything.
        PoliceReport report = editingReport != null ? editingReport : new PoliceReport();
        
        // Set stage ID from combo box selection
        if (stageComboBox.getValue() != null) {
            // A cleared or empty stage combo writes 0 here. The block further down then restores
            // the stageId given through setStageId or taken from the edited report, so a valid
            // stage is not lost just because no stage list loaded.
            report.setStageId(stageComboBox.getValue().getId());
        } else {
            report.setStageId(0);
        }
        
        // Basic information
        report.setReportNumber(trimOrEmpty(reportNumberField.getText()));
        report.setReportDate(reportDatePicker.getValue());
        report.setPoliceStation(trimOrEmpty(policeStationField.getText()));
        report.setOfficerName(trimOrEmpty(officerNameField.getText()));
        

        // Incident information
        report.setIncidentDescription(trimOrEmpty(incidentDescriptionArea.getText()));


        // Notes
        report.setNotes(trimOrEmpty(notesArea.getText()));

        // Incident date and time
        LocalDateTime incidentDateTime = parseIncidentDateTime();
        report.setIncidentDateTime(incidentDateTime);
        
        // الأرقام المرجعية
        report.setInitialReportNumber(trimOrEmpty(initialReportNumberField.getText()));
        report.setDispatchNumber(trimOrEmpty(dispatchNumberField.getText()));
        report.setAdministrativeNumber(trimOrEmpty(administrativeNumberField.getText()));
        report.setPrimaryCaseNumber(trimOrEmpty(primaryCaseNumberField.getText()));

        // ضمان تعيين caseId للمحاضر الجديدة
        if (report.getCaseId() == 0 && caseId != null) {
            report.setCaseId(caseId);
        }

        // ضمان تعيين stageId للمحاضر الجديدة
        if (report.getStageId() == 0 && stageId > 0) {
            report.setStageId(stageId);
        }

        // Without a callback, the validated and filled report is discarded silently. Persisting
        // and then calling saveAttachments is left to the callback's owner.
        if (callback != null) {
            callback.onPoliceReportSaved(report);
        }
    }

    /**
     * تحليل تاريخ ووقت الحادث.
     *
     * @return كائن LocalDateTime أو null
     */
    private LocalDateTime parseIncidentDateTime() {
        LocalDate incidentDate = incidentDatePicker.getValue();
        if (incidentDate == null) {
            return null;
        }

        // An incident date with a blank time field yields midnight of that date. Text that
        // LocalTime.parse rejects (ISO form such as 14:30 or 14:30:15) is logged and also falls
        // back to midnight, so a mistyped time never blocks saving. With no incident date at all,
        // the result is null and any typed time is ignored.
        String timeText = incidentTimeField.getText().trim();
        if (timeText == null || timeText.isEmpty()) {
            return incidentDate.atStartOfDay(); // 00:00
        }

        try {
            // تحويل النص الزمني إلى LocalTime
            LocalTime time = LocalTime.parse(timeText);
            // دمج التاريخ مع الوقت
            return LocalDateTime.of(incidentDate, time);
        } catch (DateTimeParseException e) {
            logger.error("تنسيق الوقت غير صحيح: " + timeText + " - سيتم استخدام منتصف الليل.");

            // في حالة الخطأ، استخدم بداية اليوم
            return incidentDate.atStartOfDay();
        }
    }


    /**
     * معالج إلغاء النموذج.
     *
     * @param event حدث الإجراء
     *              Action event
     */
    @FXML
    private void handleCancel(ActionEvent event) {
        if (callback != null) {
            callback.onFormCancelled();
        }
    }

    // ==================== UTILITY METHODS ====================

    private boolean isFieldEmpty(TextField field, String errorMsg) {
        // A null or whitespace-only field counts as empty. The user is alerted and focus moves to
        // the field so it can be corrected.
        if (field.getText() == null || field.getText().trim().isEmpty()) {
            logger.error(errorMsg);
            showAlert("خطأ في الإدخال", errorMsg);
            field.requestFocus();
            return true;
        }
        return false;
    }

    private String trimOrEmpty(String str) {
        // Never returns null, so optional fields are stored as "" rather than null.
        return (str == null || str.trim().isEmpty()) ? "" : str.trim();
    }

    private void showAlert(String title, String message) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header leaves only the message text in the dialog. showAndWait blocks the save
        // handler until the user dismisses it.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ==================== CALLBACK INTERFACE ====================

    /**
     * واجهة الاستدعاء الراجعة لنموذج محاضر الشرطة.
     * <p>
     * Callback interface for police report form.
     */
    public interface PoliceReportFormCallback {
        void onPoliceReportSaved(PoliceReport policeReport);
        void onFormCancelled();
    }
}
