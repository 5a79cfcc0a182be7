/*
 * A JavaFX form controller that adds or edits one execution record of two kinds: a request or a
 * measure. Two radio buttons decide which sections are shown, through property bindings, and a
 * listener rewrites the labels and titles. The host sets the callback and then either the lawsuit
 * id or the procedure to edit. In edit mode the form is filled and the stored attachments are
 * loaded. Save validates the input, writes the values into an ExecutionProcedure and passes it to
 * the callback, and the attachment lists are read back through the getters.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller لنموذج إضافة وتعديل الإجراءات التنفيذية
 */
public class AddExecutionProcedureFormController {

    private static final Logger logger = LoggerFactory.getLogger(AddExecutionProcedureFormController.class);

    @FXML private Label formTitle;
    @FXML private TextField procedureTypeField;
    @FXML private HijriDatePicker requestDatePicker;
    @FXML private TextField submissionMethodField;
    @FXML private ComboBox<String> statusComboBox;
    @FXML private ComboBox<LitigationStage> stageComboBox;
    @FXML private HijriDatePicker decisionDatePicker;
    @FXML private TextArea resultSummaryArea;
    @FXML private TextArea rulingTextArea;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // أزرار اختيار النوع
    @FXML private RadioButton typeRequestRadio;
    @FXML private RadioButton typeMeasureRadio;

    // الأقسام
    @FXML private TitledPane measureDetailsPane;
    @FXML private TitledPane statusAndDecisionPane;
    @FXML private TitledPane resultsAndRulingPane;

    // تسميات تتغير حسب النوع
    @FXML private Label procedureTypeLabel;
    @FXML private Label requestDateLabel;
    @FXML private Label submissionMethodLabel;
    @FXML private Label rulingTextLabel;

    // حقول الإجراءات فقط
    @FXML private TextField circularNumberField;
    @FXML private TextField executionOfficerField;
    @FXML private TextField gracePeriodDaysField;

    /**
     * Null means add mode. When it is set, save overwrites this same object's fields in place
     * instead of creating a new one, and the listener's titles switch to the edit wording.
     */
    private ExecutionProcedure editingProcedure;
    private ExecutionProcedureFormCallback callback;
    /**
     * Zero means no lawsuit is known. loadStages does nothing while this is not positive.
     */
    private int lawsuitId = 0;
    /**
     * Picks the stage that loadStages preselects, and is the fallback stage in save when the combo
     * has no value.
     */
    private int stageId = 0;

    // ==================== حقول المرفقات ====================
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Shared with AttachmentUIHelper, which fills the table from it and adds rows to it.
     * getAttachments hands out a copy of it.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Handed to the helper together with the table. getDeletedAttachments returns this same list
     * rather than a copy.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * واجهة رد النداء
     */
    public interface ExecutionProcedureFormCallback {
        /**
         * Receives the filled procedure. The controller itself does not store it anywhere.
         */
        void onExecutionProcedureSaved(ExecutionProcedure executionProcedure);
        void onFormCancelled();
    }

    @FXML
    private void initialize() {
        // Putting both radios in one group makes them exclusive, so only one set of sections can
        // be bound visible at a time.
        ToggleGroup typeGroup = new ToggleGroup();
        typeRequestRadio.setToggleGroup(typeGroup);
        typeMeasureRadio.setToggleGroup(typeGroup);

        // Managed is bound along with visible so that hidden panes also give up their layout
        // space. If neither radio is selected, the measure pane and the request-only sections are
        // all hidden.
        measureDetailsPane.visibleProperty().bind(typeMeasureRadio.selectedProperty());
        measureDetailsPane.managedProperty().bind(typeMeasureRadio.selectedProperty());
        statusAndDecisionPane.visibleProperty().bind(typeRequestRadio.selectedProperty());
        statusAndDecisionPane.managedProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextArea.visibleProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextArea.managedProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextLabel.visibleProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextLabel.managedProperty().bind(typeRequestRadio.selectedProperty());

        // The listener reads editingProcedure when it fires, so the edit wording appears only if
        // the toggle changes after the procedure is set, as happens in populateForm.
        typeGroup.selectedToggleProperty().addListener((obs, oldT, newT) -> {
            if (typeRequestRadio.isSelected()) {
                formTitle.setText(editingProcedure != null ? "تعديل طلب تنفيذ" : "إضافة طلب تنفيذ");
                saveButton.setText(editingProcedure != null ? "تحديث الطلب" : "حفظ الطلب");
                procedureTypeLabel.setText("نوع الطلب");
                procedureTypeField.setPromptText("مثال: حجز أموال, تنفيذ حكم");
                requestDateLabel.setText("تاريخ الطلب:");
                submissionMethodLabel.setText("طريقة التقديم:");
            } else {
                formTitle.setText(editingProcedure != null ? "تعديل إجراء تنفيذي" : "إضافة إجراء تنفيذي");
                saveButton.setText(editingProcedure != null ? "تحديث الإجراء" : "حفظ الإجراء");
                procedureTypeLabel.setText("نوع الإجراء");
                procedureTypeField.setPromptText("مثال: إعلان السند, حجز تحفظي");
                requestDateLabel.setText("تاريخ التنفيذ:");
                submissionMethodLabel.setText("طريقة التنفيذ:");
            }
        });

        // The first option is the default. The status is saved only for requests, because measures
        // get a fixed status in handleSave.
        statusComboBox.getItems().addAll("قيد الدراسة", "تم التقديم", "قيد التنفيذ", "تم التنفيذ", "مرفوض", "معلق");
        statusComboBox.setValue("قيد الدراسة");
        AttachmentUIHelper.setupAttachmentsTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, attachmentsList, deletedAttachments, attachmentsCountLabel);
    }

    public void setCallback(ExecutionProcedureFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Passing null only clears edit mode. A procedure supplies its own lawsuit and stage ids
     * before the stages reload, so its stored stage gets preselected.
     */
    public void setEditingExecutionProcedure(ExecutionProcedure procedure) {
        this.editingProcedure = procedure;
        if (procedure != null) {
            this.lawsuitId = procedure.getLawsuitId();
            this.stageId = procedure.getStageId();
            // إعادة تحميل الدرجات للقضية الصحيحة
            loadStages();
            populateForm();
        }
    }

    /**
     * The stages reload at once using the current stageId. Calling setStageId afterwards does not
     * change the combo's selection, so the stage id has to be set first for it to be preselected.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }


    /**
     * Replaces the combo items with the lawsuit's stages. If stageId matches none of them, nothing
     * is selected. For example, with stageId 7 and stages 3 and 5 the combo stays empty, and save
     * then falls back to 7.
     */
    private void loadStages() {
        // تحقق من وجود lawsuitId صالح
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            LitigationStageService stageService = new LitigationStageService();
            List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

            if (stageComboBox != null) {
                stageComboBox.getItems().clear();
                stageComboBox.getItems().setAll(stages);

                if (!stages.isEmpty()) {
                    // إذا كان هناك stageId محدد، اختره، وإلا اختر الأول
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
            }
        } catch (Exception e) {
            logger.error("خطأ في تحميل درجات التقاضي", e);
            // A load failure is both logged and shown as an error dialog. The combo keeps whatever
            // items it had before.
            showAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    private void populateForm() {
        // The comparison ignores case and is null-safe. Any value other than REQUEST, including
        // null, opens the record as a measure.
        boolean isRequest = "REQUEST".equalsIgnoreCase(editingProcedure.getExecutionType());
        if (isRequest) {
            // Selecting the radio fires the listener, which already uses the edit wording. The
            // explicit texts below set the same values again.
            typeRequestRadio.setSelected(true);
            formTitle.setText("تعديل طلب تنفيذ");
            saveButton.setText("تحديث الطلب");
        } else {
            typeMeasureRadio.setSelected(true);
            formTitle.setText("تعديل إجراء تنفيذي");
            saveButton.setText("تحديث الإجراء");
        }

        procedureTypeField.setText(editingProcedure.getProcedureType());
        requestDatePicker.setValue(editingProcedure.getRequestDate());
        submissionMethodField.setText(editingProcedure.getSubmissionMethod());
        statusComboBox.setValue(editingProcedure.getStatus());
        decisionDatePicker.setValue(editingProcedure.getDecisionDate());
        resultSummaryArea.setText(editingProcedure.getResultSummary());
        rulingTextArea.setText(editingProcedure.getRulingText());
        circularNumberField.setText(editingProcedure.getCircularNumber());
        executionOfficerField.setText(editingProcedure.getExecutionOfficer());
        // Shown even for requests, where save always stores 15.
        gracePeriodDaysField.setText(String.valueOf(editingProcedure.getGracePeriodDays()));

        // ========== تحميل المرفقات الموجودة ==========
        try {
            // Attachments are looked up by the entity kind EXECUTION and the procedure id. A
            // failure is only logged, and the table keeps its current rows.
            List<Attachment> existing = legalDAO.getAttachmentsByEntity(
                    "EXECUTION",
                    editingProcedure.getId()
            );
            attachmentsList.setAll(existing);
            AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            logger.error("Error loading attachments", e);
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        // تحقق من الحقول الإلزامية
        if (procedureTypeField.getText() == null || procedureTypeField.getText().trim().isEmpty()) {
            String label = typeRequestRadio.isSelected() ? "نوع الطلب" : "نوع الإجراء";
            showAlert("خطأ في الإدخال", label + " هو حقل إلزامي.");
            procedureTypeField.requestFocus();
            return;
        }

        // تحقق من التواريخ لطلبات التنفيذ
        if (typeRequestRadio.isSelected()) {
            // Checked only when both dates are present and only for requests. For example, a
            // request dated on the 10th with a decision on the 5th is refused.
            if (requestDatePicker.getValue() != null && decisionDatePicker.getValue() != null) {
                if (decisionDatePicker.getValue().isBefore(requestDatePicker.getValue())) {
                    showAlert("خطأ في الإدخال", "تاريخ القرار لا يمكن أن يكون قبل تاريخ الطلب.");
                    decisionDatePicker.requestFocus();
                    return;
                }
            }
        }

        ExecutionProcedure procedure = editingProcedure != null ? editingProcedure : new ExecutionProcedure();

        procedure.setExecutionType(typeRequestRadio.isSelected() ? "REQUEST" : "MEASURE");
        procedure.setProcedureType(trimOrNull(procedureTypeField.getText()));
        procedure.setRequestDate(requestDatePicker.getValue());
        procedure.setSubmissionMethod(trimOrNull(submissionMethodField.getText()));
        procedure.setResultSummary(trimOrNull(resultSummaryArea.getText()));

        // Request branch: the measure-only fields are cleared and the grace period is fixed at 15,
        // so a record switched from measure to request loses its measure data.
        if (typeRequestRadio.isSelected()) {
            procedure.setStatus(statusComboBox.getValue());
            procedure.setDecisionDate(decisionDatePicker.getValue());
            procedure.setRulingText(trimOrNull(rulingTextArea.getText()));
            procedure.setCircularNumber(null);
            procedure.setExecutionOfficer(null);
            procedure.setGracePeriodDays(15);
        } else {
            // Measures always get this fixed status, with no decision date and no ruling text.
            procedure.setStatus("نشط");
            procedure.setDecisionDate(null);
            procedure.setRulingText(null);
            procedure.setCircularNumber(trimOrNull(circularNumberField.getText()));
            procedure.setExecutionOfficer(trimOrNull(executionOfficerField.getText()));
            // A blank field keeps 15, and text that is not a number, such as "abc", is logged and
            // also keeps 15. Any parsed integer, including a negative one, is stored as is.
            int grace = 15;
            if (gracePeriodDaysField.getText() != null && !gracePeriodDaysField.getText().trim().isEmpty()) {
                try { grace = Integer.parseInt(gracePeriodDaysField.getText().trim()); }
                catch (NumberFormatException e) { logger.warn("فشل في تحويل مهلة الوفاء لرقم: {}", gracePeriodDaysField.getText()); }
            }
            procedure.setGracePeriodDays(grace);
        }

        // إذا كان editingProcedure موجوداً، لا نغير lawsuitId
        if (editingProcedure == null && lawsuitId > 0) {
            procedure.setLawsuitId(lawsuitId);
        }

        // معالجة الدرجات
        if (stageComboBox != null && stageComboBox.getValue() != null) {
            procedure.setStageId(stageComboBox.getValue().getId());
            logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
        } else if (stageId > 0) {
            procedure.setStageId(stageId);
            logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
        } else {
            procedure.setStageId(0);
            logger.warn("تم تعيين stage_id = 0");
        }

        // Without a callback, save validates and fills the object, but nothing else happens.
        if (callback != null) callback.onExecutionProcedureSaved(procedure);
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (callback != null) callback.onFormCancelled();
    }

    // ==================== معالجات المرفقات ====================
    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // The owner window comes from the field's scene, so the form must already be showing in a
        // Stage.
        Stage owner = (Stage) procedureTypeField.getScene().getWindow();
        AttachmentUIHelper.handleAddAttachment(owner, attachmentsList, attachmentsCountLabel);
    }

    public List<Attachment> getAttachments() {
        // A copy, so changes the caller makes do not touch the table's rows.
        return new ArrayList<>(attachmentsList);
    }
    public List<Attachment> getDeletedAttachments() {
        return deletedAttachments;
    }

    private String trimOrNull(String text) {
        // Turns "  x " into "x" and turns null or whitespace-only text into null, so blank inputs
        // are stored as null.
        return (text == null || text.trim().isEmpty()) ? null : text.trim();
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Modal: it blocks until the user closes the dialog, so the save handler returns only
        // after that.
        alert.showAndWait();
    }
}
