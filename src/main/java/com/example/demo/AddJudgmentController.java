/*
 * JavaFX form controller that creates or edits a court judgment for a lawsuit and one of its
 * litigation stages. After FXML loading runs initialize, the caller supplies context through the
 * setters (lawsuit or lawsuit id, stage id or an in-memory stage list, an existing judgment), plus
 * an optional callback and parent list. handleSave validates the dates and stage, fills a Judgment
 * from the controls and then takes one of two paths. With a callback, the judgment and any pending
 * awarded fee go to the callback and nothing is written. Otherwise LegalDAO stores the judgment,
 * its attachments and fee, then the parent list refreshes and the window closes.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddJudgmentController {

    @FXML
    private VBox rootPane;

    // معلومات القضية (read-only)
    @FXML private Label lawsuitInfoLabel;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private TextField authorityNameField;

    // عقدة التقاضي (مطلوبة للحكم)
    @FXML private ComboBox<LitigationStage> stageComboBox;

    // معلومات الحكم
    @FXML private ComboBox<String> typeComboBox;
    @FXML private TextField awardedFeeAmountField;
    @FXML private ComboBox<String> disposalTypeCombo;
    @FXML private HijriDatePicker judgmentDatePicker;
    @FXML private HijriDatePicker receptionDatePicker;
    @FXML private Spinner<Integer> appealDurationSpinner;
    @FXML private HijriDatePicker appealDeadlinePicker;

    // منطوق الحكم
    @FXML private TextArea verdictTextArea;

    // المرفقات
    @FXML private Button browseButton;
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    private Lawsuit lawsuit;
    /**
     * -1 means no lawsuit is known yet; loadStages and handleSave treat any value of zero or below
     * as unset.
     */
    private int lawsuitId = -1;
    /**
     * Zero means no preferred stage, so loadStages selects the first stage; set it before
     * setLawsuit or setLawsuitId for it to take effect.
     */
    private int stageId = 0;
    private JudgmentsListController parentController;
    /**
     * Its presence decides the save path: non-null hands the judgment off, null makes this
     * controller write to the database itself.
     */
    private JudgmentFormCallback callback;
    /**
     * Null for a new judgment; otherwise handleSave writes the form values into this same object,
     * so its holder sees them even if saving later fails.
     */
    private Judgment editingJudgment;
    private LegalDAO legalDAO;
    /**
     * Backing list of the attachments table, shared with AttachmentUIHelper so rows added or
     * removed there are what saveAttachments persists.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Filled by the table helper set up in initialize and returned by reference from
     * getDeletedAttachments, not copied.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();

    public void initialize() {
        legalDAO = new LegalDAOImpl();

        // إعداد ComboBox نوع الحكم
        typeComboBox.getItems().addAll("قطعي", "تمهيدي", "تكميلي", "وقف تعليقي", "تصحيح");
        typeComboBox.setValue("قطعي");

        // إعداد ComboBox نوع التصرف في المستحقات
        disposalTypeCombo.getItems().addAll("تؤول للمكتب", "تخصم من مستحقات الموكل");
        disposalTypeCombo.setValue("تؤول للمكتب");

        // إعداد Spinner مدة الاستئناف
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 365, 30);
        appealDurationSpinner.setValueFactory(valueFactory);

        // مستمعو التغيير لحساب المواعيد
        receptionDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> calculateAppealDeadline());
        appealDurationSpinner.valueProperty().addListener((obs, oldVal, newVal) -> calculateAppealDeadline());

        AttachmentUIHelper.setupAttachmentsTable(
                attachmentsTable,
                attachNameCol,
                attachSizeCol,
                attachActionsCol,
                attachmentsList,
                deletedAttachments,
                attachmentsCountLabel
        );
    }

    /**
     * A null lawsuit changes nothing but the field; otherwise the stages load before the case
     * fields are filled and locked read-only.
     */
    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        
        if (lawsuit != null) {
            this.lawsuitId = lawsuit.getId();
            loadStages();
            
            // ملء معلومات القضية
            lawsuitInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            caseNumberField.setText(lawsuit.getCaseNumber());
            if (lawsuit.getCaseYear() != null) {
                caseYearField.setText(String.valueOf(lawsuit.getCaseYear()));
            }
            if (lawsuit.getAuthorityName() != null) {
                authorityNameField.setText(lawsuit.getAuthorityName());
            }
            
            caseNumberField.setEditable(false);
            caseYearField.setEditable(false);
            authorityNameField.setEditable(false);
        }
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    /**
     * Fills the stage list directly, without the database or lawsuitId; a later loadStages call
     * replaces these items. An empty list with no selection leaves no stage, which handleSave
     * rejects.
     */
    public void setInMemoryStages(List<LitigationStage> stages, LitigationStage selectedStage) {
        stageComboBox.getItems().setAll(stages);
        if (selectedStage != null) {
            stageComboBox.setValue(selectedStage);
        } else if (!stages.isEmpty()) {
            stageComboBox.getSelectionModel().selectFirst();
        }
    }

    /**
     * Only stores the id; it takes effect at the next loadStages call and does not change the
     * current selection.
     */
    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Returns silently without a positive lawsuit id. When stageId matches none of the loaded
     * stages, this method selects nothing.
     */
    private void loadStages() {
        if (lawsuitId <= 0) return;
        LitigationStageService stageService = new LitigationStageService();
        List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
        stageComboBox.getItems().setAll(stages);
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

    public void setCallback(JudgmentFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Overrides lawsuitId and stageId from the judgment and reloads stages so its stage is
     * preselected. Each control is set only for non-null values, so earlier contents stay for null
     * fields.
     */
    public void setEditingJudgment(Judgment judgment) {
        this.editingJudgment = judgment;
        if (judgment != null) {
            this.lawsuitId = judgment.getLawsuitId();
            this.stageId = judgment.getStageId();
            loadStages();
            
            // ملء معلومات القضية
            if (judgment.getCaseNumber() != null) {
                caseNumberField.setText(judgment.getCaseNumber());
            }
            if (judgment.getCaseYear() != null) {
                caseYearField.setText(judgment.getCaseYear());
            }
            if (judgment.getAuthorityName() != null) {
                authorityNameField.setText(judgment.getAuthorityName());
            }
            
            if (judgment.getType() != null) {
                typeComboBox.setValue(judgment.getType());
            }
            if (judgment.getJudgmentDate() != null) {
                judgmentDatePicker.setValue(judgment.getJudgmentDate());
            }
            if (judgment.getReceptionDate() != null) {
                receptionDatePicker.setValue(judgment.getReceptionDate());
            }
            if (judgment.getAppealDuration() != null) {
                appealDurationSpinner.getValueFactory().setValue(judgment.getAppealDuration());
            }
            // Set after the reception date and duration because those setters trigger
            // calculateAppealDeadline; setting the stored deadline last keeps it. For example, a
            // duration of 30 would first produce reception plus 30 days, which the stored value
            // then replaces.
            if (judgment.getAppealDeadline() != null) {
                appealDeadlinePicker.setValue(judgment.getAppealDeadline());
            }
            if (judgment.getVerdictText() != null) {
                verdictTextArea.setText(judgment.getVerdictText());
            }
            // Skipped when the judgment has no positive id.
            loadAttachmentsForJudgment(judgment.getId());
            if (lawsuitInfoLabel != null) {
                lawsuitInfoLabel.setText("تعديل الحكم");
            }
        }
    }

    public void setParentController(JudgmentsListController controller) {
        this.parentController = controller;
    }

    /**
     * Adds the duration in days to the reception date; with reception day D and 30 days the
     * deadline becomes D+30. A missing date, a null duration or zero leaves the current deadline
     * unchanged.
     */
    private void calculateAppealDeadline() {
        LocalDate receptionDate = receptionDatePicker.getValue();
        Integer duration = appealDurationSpinner.getValue();
        
        if (receptionDate != null && duration != null && duration > 0) {
            LocalDate deadline = receptionDate.plusDays(duration);
            appealDeadlinePicker.setValue(deadline);
        }
    }

    @FXML
    private void handleAddAttachment() {
        AttachmentUIHelper.handleAddAttachment(
                (Stage) rootPane.getScene().getWindow(),
                attachmentsList,
                attachmentsCountLabel
        );
    }

    @FXML
    private void handleSave() {
        // Passes when either a lawsuit object or a positive lawsuit id was supplied.
        if (lawsuitId <= 0 && lawsuit == null) {
            showError("خطأ", "لم يتم تحديد القضية");
            return;
        }
        
        if (stageComboBox.getValue() == null) {
            showError("خطأ", "الرجاء اختيار درجة التقاضي");
            return;
        }
        
        if (judgmentDatePicker.getValue() == null) {
            showError("خطأ", "يجب تحديد تاريخ صدور الحكم");
            return;
        }

        // isBefore is strict, so a reception date equal to the judgment date is accepted; the same
        // holds for the deadline check below.
        if (judgmentDatePicker.getValue() != null
                && receptionDatePicker.getValue() != null
                && receptionDatePicker.getValue().isBefore(judgmentDatePicker.getValue())) {
            showError("خطأ", "تاريخ استلام الحكم لا يمكن أن يكون قبل تاريخ صدور الحكم");
            receptionDatePicker.requestFocus();
            return;
        }

        if (receptionDatePicker.getValue() != null
                && appealDeadlinePicker.getValue() != null
                && appealDeadlinePicker.getValue().isBefore(receptionDatePicker.getValue())) {
            showError("خطأ", "تاريخ آخر موعد للاستئناف لا يمكن أن يكون قبل تاريخ استلام الحكم");
            appealDeadlinePicker.requestFocus();
            return;
        }

        try {
            // Editing reuses the given object, so its id is kept and decides update versus insert
            // below.
            Judgment judgment = (editingJudgment != null) ? editingJudgment : new Judgment();
            
            // معلومات القضية
            if (lawsuit != null) {
                judgment.setLawsuitId(lawsuit.getId());
            } else if (lawsuitId > 0) {
                judgment.setLawsuitId(lawsuitId);
            }
            judgment.setStageId(stageComboBox.getValue().getId());
            judgment.setStage(stageComboBox.getValue().getStageTypeName());
            
            judgment.setCaseNumber(caseNumberField.getText());
            judgment.setCaseYear(caseYearField.getText());
            judgment.setAuthorityName(authorityNameField.getText());
            
            // معلومات الحكم
            judgment.setType(typeComboBox.getValue());
            judgment.setJudgmentDate(judgmentDatePicker.getValue());
            judgment.setReceptionDate(receptionDatePicker.getValue());
            judgment.setAppealDuration(appealDurationSpinner.getValue());
            judgment.setAppealDeadline(appealDeadlinePicker.getValue());
            
            // منطوق الحكم
            judgment.setVerdictText(verdictTextArea.getText());
            // The single path field is cleared; files are kept as attachment records through
            // saveAttachments instead.
            judgment.setAttachmentPath(null);
            
            // Blank or unparsable text yields 0, which means no fee is created.
            double awardedAmount = parseAwardedFeeAmount();

            // In callback mode no database write happens here: attachments are not saved, and the
            // fee is attached as pending without lawsuit, stage or judgment ids.
            if (callback != null) {
                if (awardedAmount > 0) {
                    com.example.demo.model.AwardedFee fee = new com.example.demo.model.AwardedFee();
                    fee.setAmount(awardedAmount);
                    fee.setAwardedDate(judgment.getJudgmentDate());
                    fee.setCollectionStatus("مستحقة");
                    fee.setCollectedAmount(0.0);
                    // Any value other than the exact first label, including null, maps to DEDUCT.
                    fee.setDisposalType("تؤول للمكتب".equals(disposalTypeCombo.getValue()) ? "OFFICE" : "DEDUCT");
                    judgment.setPendingAwardedFee(fee);
                }
                callback.onJudgmentSaved(judgment);
            } else {
                // A stored judgment being edited is updated in place; any other is inserted.
                // saveAttachments then relies on judgment.getId() being positive.
                int id;
                if (editingJudgment != null && judgment.getId() > 0) {
                    legalDAO.updateJudgment(judgment);
                    id = judgment.getId();
                } else {
                    id = legalDAO.addJudgment(judgment);
                }
                // A result of zero or below counts as failure and leaves the window open.
                if (id > 0) {
                    saveAttachments(judgment);

                    // If an awarded fee amount was entered, save it as an awarded fee
                    if (awardedAmount > 0) {
                        // The fee is written only after the judgment is saved with a positive id,
                        // so it always carries that id. It is not rolled back if this write fails
                        // after the judgment was saved; the catch below reports the error while
                        // the judgment row remains.
                        saveAwardedFee(judgment.getLawsuitId(), judgment.getStageId(), id,
                                       awardedAmount, judgment.getJudgmentDate());
                    }

                    showInfo("نجاح", "تم إضافة الحكم بنجاح");
                    if (parentController != null) {
                        parentController.refreshList();
                    }
                    closeWindow();
                } else {
                    showError("خطأ", "فشل إضافة الحكم");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("خطأ", "فشل إضافة الحكم: " + e.getMessage());
        }
    }

    /**
     * The legalDAO check guards calls made before initialize has created it.
     */
    private void loadAttachmentsForJudgment(int judgmentId) {
        if (judgmentId <= 0 || legalDAO == null) {
            return;
        }
        try {
            attachmentsList.setAll(legalDAO.getAttachmentsByEntity("JUDGMENT", judgmentId));
            AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            showError("خطأ", "فشل تحميل مرفقات الحكم: " + e.getMessage());
        }
    }

    /**
     * Does nothing for an unsaved judgment. A stage id of zero or below is passed as null, and the
     * "JUDGMENT" type matches the key loadAttachmentsForJudgment reads.
     */
    public void saveAttachments(Judgment judgment) {
        if (judgment == null || judgment.getId() <= 0) {
            return;
        }

        AttachmentUIHelper.saveAttachmentsForEntity(
                legalDAO,
                getAttachments(),
                getDeletedAttachments(),
                "JUDGMENT",
                judgment.getId(),
                judgment.getLawsuitId(),
                judgment.getStageId() > 0 ? judgment.getStageId() : null,
                buildJudgmentEntityName(judgment)
        );
    }

    /**
     * Returns a copy, so changes by the caller do not reach the table.
     */
    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachmentsList);
    }

    public List<Attachment> getDeletedAttachments() {
        return deletedAttachments;
    }

    /**
     * Trims the case number: " 123 " gives "حكم 123"; a null or blank number with id 7 gives "حكم
     * #7".
     */
    private String buildJudgmentEntityName(Judgment judgment) {
        String caseNumber = judgment.getCaseNumber() != null ? judgment.getCaseNumber().trim() : "";
        return caseNumber.isEmpty() ? "حكم #" + judgment.getId() : "حكم " + caseNumber;
    }

    /**
     * With a callback the window is not closed here; closing is left to the callback owner.
     */
    @FXML
    private void handleCancel() {
        if (callback != null) {
            callback.onFormCancelled();
        } else {
            closeWindow();
        }
    }

    private void closeWindow() {
        // Requires rootPane to be attached to a shown window.
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
    }

    /**
     * Right-to-left orientation suits the Arabic messages; showAndWait blocks until the dialog is
     * dismissed.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Double.parseDouble accepts forms like "1e3" (1000), while "1,500" fails and returns 0. A
     * negative number is returned as is but counts as no fee, because callers check for a value
     * above 0.
     */
    private double parseAwardedFeeAmount() {
        String text = awardedFeeAmountField.getText();
        if (text == null || text.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Looks through the lawsuit's fees for one whose judgment id matches and updates the first
     * match. A new fee is added only when none matches, so saving the same judgment again does not
     * duplicate its fee.
     */
    private void saveAwardedFee(int lawsuitId, int stageId, int judgmentId,
                                double amount, java.time.LocalDate awardedDate) throws java.sql.SQLException {
        // Built up front so its disposal mapping can be reused for an existing fee; it is stored
        // only in the no-match case.
        com.example.demo.model.AwardedFee awardedFee = new com.example.demo.model.AwardedFee();
        awardedFee.setLawsuitId(lawsuitId);
        awardedFee.setStageId(stageId);
        awardedFee.setJudgmentId(judgmentId);
        awardedFee.setAmount(amount);
        awardedFee.setAwardedDate(awardedDate);
        awardedFee.setCollectionStatus("مستحقة");
        awardedFee.setCollectedAmount(0.0);
        awardedFee.setDisposalType("تؤول للمكتب".equals(disposalTypeCombo.getValue()) ? "OFFICE" : "DEDUCT");
        // The judgment's existing fee, if any, takes the new amount, date and disposal, keeping
        // what has been collected, rather than a second fee being stored for it.
        for (com.example.demo.model.AwardedFee existing : legalDAO.getAwardedFeesByLawsuitId(lawsuitId)) {
            if (existing.getJudgmentId() == judgmentId) {
                // Collection status and collected amount of the existing fee are left as stored.
                existing.setStageId(stageId);
                existing.setAmount(amount);
                existing.setAwardedDate(awardedDate);
                existing.setDisposalType(awardedFee.getDisposalType());
                legalDAO.updateAwardedFee(existing);
                return;
            }
        }
        legalDAO.addAwardedFee(awardedFee);
    }

    private void showInfo(String title, String message) {
        // Same layout and blocking behaviour as showError, with an information icon.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Lets an embedding screen take over saving and cancelling; onJudgmentSaved receives a
     * judgment that this controller has not written to the database.
     */
    public interface JudgmentFormCallback {
        void onJudgmentSaved(Judgment judgment);
        void onFormCancelled();
    }
}
