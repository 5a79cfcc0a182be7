/*
 * Drives a JavaFX form for adding or editing an expert appointed in a lawsuit, together with the
 * expert's attachments. The opener passes in a lawsuit through setLawsuitId, or an existing expert
 * through setEditingExpert. Either call loads that lawsuit's stages into the combo box, so a stage
 * id meant for preselection must be set before setLawsuitId. handleSave checks the input, copies
 * the fields into the edited or a new Expert, and hands it to the callback without writing it
 * anywhere itself. Callers read the attachment changes through getAttachments and
 * getDeletedAttachments.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Expert;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.HijriDatePicker;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class AddExpertFormController {

    @FXML private Label formTitle;

    @FXML private ComboBox<LitigationStage> stageComboBox;
    @FXML private TextField nameField;
    @FXML private TextField specializationField;
    @FXML private TextField phoneNumberField;
    @FXML private TextField addressField;
    @FXML private TextField appointmentDecisionNumberField;
    @FXML private HijriDatePicker appointmentDatePicker;
    @FXML private TextField issuingAuthorityField;
    @FXML private HijriDatePicker reportDueDateField;
    @FXML private ComboBox<String> reportStatusComboBox;
    @FXML private TextField estimatedFeesField;
    @FXML private TextField paidFeesField;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;

    /**
     * When null the form is in add mode; when set, handleSave writes the field values into this
     * same object instead of creating a new one.
     */
    private Expert editingExpert;
    /**
     * Without a callback, Save only runs validation and Cancel does nothing.
     */
    private ExpertFormCallback callback;

    // Context for the lawsuit/stage
    private int stageId = 0;
    /**
     * Zero means no lawsuit, and loadStages then leaves the stage list empty; a stageId of zero
     * means the first loaded stage is selected.
     */
    private int lawsuitId = 0;

    // Attachments Context
    @FXML private TableView<com.example.demo.model.Attachment> attachmentsTable;
    @FXML private TableColumn<com.example.demo.model.Attachment, String> attachNameCol;
    @FXML private TableColumn<com.example.demo.model.Attachment, String> attachSizeCol;
    @FXML private TableColumn<com.example.demo.model.Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;
    /**
     * Both lists are handed to AttachmentUIHelper in initialize and are shared with it from then
     * on.
     */
    private final javafx.collections.ObservableList<com.example.demo.model.Attachment> attachmentsList = javafx.collections.FXCollections.observableArrayList();
    private final java.util.List<com.example.demo.model.Attachment> deletedAttachments = new java.util.ArrayList<>();
    /**
     * Used here only to read an edited expert's existing attachments.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Callback interface
    public interface ExpertFormCallback {
        void onExpertSaved(Expert expert);
        void onFormCancelled();
    }

    @FXML
    private void initialize() {
        // Initialize report status dropdown
        reportStatusComboBox.getItems().addAll(
            "قيد الإعداد",
            "تم الإيداع",
            "متأخر"
        );
        // Default for a new expert; populateForm overwrites it with the stored status when
        // editing.
        reportStatusComboBox.setValue("قيد الإعداد");

        // Initialize Attachments Table
        com.example.demo.utilities.AttachmentUIHelper.setupAttachmentsTable(
                attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, 
                attachmentsList, deletedAttachments, attachmentsCountLabel
        );
    }

    public void setCallback(ExpertFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads stages immediately, so preselection only uses a stageId that was set before this call.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    private void loadStages() {
        // Without a lawsuit there is nothing to query, and the combo box keeps whatever items it
        // already had.
        if (lawsuitId <= 0) return;
        
        LitigationStageService stageService = new LitigationStageService();
        List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
        
            stageComboBox.getItems().setAll(stages);
        
        // Example: with stageId 7 and stages with ids 5 and 7, stage 7 is selected. With stageId 9
        // nothing matches and the box stays unselected, so handleSave refuses to save until a
        // stage is picked.
        if (!stages.isEmpty()) {
            if (stageId > 0) {
                stages.stream()
                    .filter(s -> s.getId() == stageId)
                    .findFirst()
                    .ifPresent(stageComboBox::setValue);
            } else {
                stageComboBox.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * A null expert leaves the form in add mode. Otherwise the expert's own case and stage ids
     * replace any context set earlier, before the stages load.
     */
    public void setEditingExpert(Expert expert) {
        this.editingExpert = expert;
        if (expert != null) {
            this.lawsuitId = expert.getCaseId();
            this.stageId = expert.getStageId();
            loadStages();
            populateForm();
        }
    }

    private void populateForm() {
        formTitle.setText("تعديل بيانات الخبير");
        saveButton.setText("تحديث البيانات");

        nameField.setText(editingExpert.getName());
        specializationField.setText(editingExpert.getSpecialization());
        phoneNumberField.setText(editingExpert.getPhoneNumber());
        addressField.setText(editingExpert.getAddress());
        appointmentDecisionNumberField.setText(editingExpert.getAppointmentDecisionNumber());
        appointmentDatePicker.setValue(editingExpert.getAppointmentDate());
        issuingAuthorityField.setText(editingExpert.getIssuingAuthority());
        reportDueDateField.setValue(editingExpert.getReportDueDate());
        reportStatusComboBox.setValue(editingExpert.getReportStatus());
        // Fees appear as String.valueOf output, such as 1500.0 shown as "1500.0", which handleSave
        // parses back unchanged.
        estimatedFeesField.setText(String.valueOf(editingExpert.getEstimatedFees()));
        paidFeesField.setText(String.valueOf(editingExpert.getPaidFees()));
        notesArea.setText(editingExpert.getNotes());
        
        // Load attachments
        try {
            // Attachments are looked up by the entity type "EXPERT" and the expert's id. On any
            // failure the stack trace is printed and the list keeps its current content.
            java.util.List<com.example.demo.model.Attachment> existing = legalDAO.getAttachmentsByEntity("EXPERT", editingExpert.getId());
            attachmentsList.setAll(existing);
            com.example.demo.utilities.AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void handleSave() {
        // Validate required fields
        if (nameField.getText() == null || nameField.getText().trim().isEmpty()) {
            showAlert("خطأ في الإدخال", "اسم الخبير هو حقل إلزامي.");
            nameField.requestFocus();
            return;
        }

        // A stage is required only when the lawsuit has stages. With none, the expert is saved
        // with stage id 0.
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showAlert("خطأ في الإدخال", "يجب اختيار درجة التقاضي.");
            stageComboBox.requestFocus();
            return;
        }

        // Validate report due date is after appointment date
        if (reportDueDateField.getValue() != null && 
            appointmentDatePicker.getValue() != null &&
            !reportDueDateField.getValue().isAfter(appointmentDatePicker.getValue())) {
            // isAfter also rejects equal dates, so a due date on the appointment day fails. If
            // either date is empty, the check is skipped.
            showAlert("خطأ في الإدخال", "أجل إيداع التقرير يجب أن يكون بعد تاريخ قرار الندب");
            reportDueDateField.requestFocus();
            return;
        }

        // Parse fees; an empty field counts as zero, any other unreadable value is rejected
        double estimatedFees;
        try {
            // parseDouble trims surrounding whitespace, so " 12.5 " gives 12.5. An empty or blank
            // field throws and falls through to 0.0, while text such as "abc" is rejected below.
            estimatedFees = Double.parseDouble(estimatedFeesField.getText());
        } catch (NumberFormatException e) {
            if (!estimatedFeesField.getText().trim().isEmpty()) {
                showAlert("خطأ في الإدخال", "قيمة الأتعاب المقدرة غير صحيحة.");
                estimatedFeesField.requestFocus();
                return;
            }
            estimatedFees = 0.0;
        }

        double paidFees;
        try {
            paidFees = Double.parseDouble(paidFeesField.getText());
        } catch (NumberFormatException e) {
            if (!paidFeesField.getText().trim().isEmpty()) {
                showAlert("خطأ في الإدخال", "قيمة الأتعاب المدفوعة غير صحيحة.");
                paidFeesField.requestFocus();
                return;
            }
            paidFees = 0.0;
        }

        // Create or update expert object
        Expert expert;
        if (editingExpert != null) {
            // Editing changes the caller's Expert in place, keeping its id and any values this
            // form does not show.
            expert = editingExpert;
        } else {
            expert = new Expert();
        }

        // Set fields
        if (stageComboBox.getValue() != null) {
            expert.setStageId(stageComboBox.getValue().getId());
        } else {
            // Zero marks "no stage", matching the case where the lawsuit has no stages.
            expert.setStageId(0);
        }
        // For edits, lawsuitId came from the expert in setEditingExpert, so the case id is written
        // back unchanged unless setLawsuitId was called afterwards.
        expert.setCaseId(lawsuitId);
        expert.setName(nameField.getText());
        expert.setSpecialization(specializationField.getText());
        expert.setPhoneNumber(phoneNumberField.getText());
        expert.setAddress(addressField.getText());
        expert.setAppointmentDecisionNumber(appointmentDecisionNumberField.getText());
        expert.setAppointmentDate(appointmentDatePicker.getValue());
        expert.setIssuingAuthority(issuingAuthorityField.getText());
        expert.setReportDueDate(reportDueDateField.getValue());
        expert.setReportStatus(reportStatusComboBox.getValue());
        expert.setNotes(notesArea.getText());
        
        // Set fees
        expert.setEstimatedFees(estimatedFees);
        expert.setPaidFees(paidFees);

        // Pass the expert back via callback
        if (callback != null) {
            // The form does not close or reset itself here. The callback decides what happens
            // next.
            callback.onExpertSaved(expert);
        }
    }

    @FXML
    private void handleCancel() {
        if (callback != null) {
            // Cancelling leaves any attachment additions or removals in the lists; callers that
            // skip the getters ignore them.
            callback.onFormCancelled();
        }
    }

    // ==========================================
    // Attachments Handlers
    // ==========================================
    @FXML
    private void handleAddAttachment(javafx.event.ActionEvent event) {
        // Needs the form to be attached to a shown window so the file dialog has an owner.
        javafx.stage.Stage owner = (javafx.stage.Stage) nameField.getScene().getWindow();
        com.example.demo.utilities.AttachmentUIHelper.handleAddAttachment(owner, attachmentsList, attachmentsCountLabel);
    }

    public java.util.List<com.example.demo.model.Attachment> getAttachments() {
        // Returns a snapshot, so callers cannot change the table's rows through it.
        return new java.util.ArrayList<>(attachmentsList);
    }

    public java.util.List<com.example.demo.model.Attachment> getDeletedAttachments() {
        // Unlike getAttachments, this returns the live list itself rather than a copy.
        return deletedAttachments;
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header leaves only the title and message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
