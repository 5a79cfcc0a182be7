/*
 * Backs a JavaFX form that creates a new AdministrativeTask or edits an existing one, together
 * with its attachments. The caller sets the callback, the client and stage ids, the lawsuit id
 * and, for editing, the task itself. Setting the lawsuit id fills the stage list, so the stage id
 * should be set first. handleSave checks the required fields and copies the inputs into the task.
 * It passes the task to the callback and does not store it itself. The caller reads the kept and
 * removed attachments through the two getters.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.time.LocalDate;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * وحدة تحكم نموذج إضافة/تعديل مهمة إدارية
 * Controller for Add/Edit Administrative Task Form
 */
public class AddAdministrativeTaskFormController {

    @FXML
    private Label formTitle;

    @FXML
    private TextField titleField;

    @FXML
    private ComboBox<String> taskTypeComboBox;

    @FXML
    private ComboBox<LitigationStage> stageComboBox;

    @FXML
    private TextField assignedToField;

    @FXML
    private TextField responsiblePersonField;

    @FXML
    private HijriDatePicker dueDatePicker;

    @FXML
    private HijriDatePicker completionDatePicker;

    @FXML
    private ComboBox<String> categoryComboBox;

    @FXML
    private ComboBox<String> priorityComboBox;

    @FXML
    private ComboBox<String> statusComboBox;

    @FXML
    private TextArea descriptionArea;

    @FXML
    private TextArea notesArea;

    @FXML
    private TextArea actionsArea;

    @FXML
    private TextField expensesField;

    @FXML
    private TextArea expenseNotesArea;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    /**
     * Null means create mode; in edit mode handleSave writes into this same object rather than a
     * copy.
     */
    private AdministrativeTask editingTask = null;
    private AdministrativeTaskFormCallback callback;
    private LawyerSelector assignedLawyerSelector;
    /**
     * Zero means "not linked"; a positive lawsuit id makes the stage selection mandatory on save.
     */
    private int lawsuitId = 0;
    private int clientId = 0;
    private int stageId = 0;

    // === Attachments ===
    @FXML private VBox adminTaskFormRoot;
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Backs the attachments table and is handed to AttachmentUIHelper, which receives it for both
     * setup and adding files.
     */
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Also handed to AttachmentUIHelper; getDeletedAttachments returns this list itself, not a
     * copy.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();
    /**
     * Used only by populateForm, to load the attachments already stored for an edited task.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    @FXML
    private void initialize() {
        // تعبئة القوائم المنسدلة
        taskTypeComboBox.getItems().addAll(
                "مراجعة وثائق",
                "متابعة إجراءات",
                "اجتماع عميل",
                "بحث قانوني",
                "إعداد مذكرة",
                "تحضير جلسة",
                "استشارة قانونية",
                "أخرى"
        );

        categoryComboBox.getItems().addAll(
                "مراجعة وثائق",
                "متابعة إجراءات",
                "اجتماع عميل",
                "بحث قانوني",
                "أخرى"
        );

        priorityComboBox.getItems().addAll("عاجل", "متوسط", "عادي");

        statusComboBox.getItems().addAll(
                "جديد",
                "قيد التنفيذ",
                "مكتمل",
                "ملغي",
                "متأخر"
        );

        // تعيين قيم افتراضية
        priorityComboBox.setValue("عادي");
        // Create-mode defaults; populateForm overwrites them with the edited task's values.
        statusComboBox.setValue("جديد");

        // التحقق من صحة حقل المصاريف
        expensesField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Allows only digits with at most one dot, so "12.5" stays and "12a" or "1.2.3"
            // reverts to the previous text; "" and "." also pass, and handleSave turns them into
            // 0.0.
            if (!newValue.matches("\\d*\\.?\\d*")) {
                expensesField.setText(oldValue);
            }
        });

        // تعيين القيمة الافتراضية للمصاريف
        expensesField.setText("0.0");

        // إعداد جدول المرفقات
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
     * تعيين callback للنموذج
     */
    public void setCallback(AdministrativeTaskFormCallback callback) {
        // With no callback set, save still validates but the built task goes nowhere, and cancel
        // does nothing.
        this.callback = callback;
    }

    /**
     * إعداد النموذج للتعديل
     */
    public void setEditingAdministrativeTask(AdministrativeTask task) {
        this.editingTask = task;
        if (task != null) {
            // Passing null keeps the form in create mode with its defaults.
            populateForm();
        }
    }

    /**
     * تعيين معرف الدعوى
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        // Stages load immediately, so a stage id set after this call is not preselected until the
        // next load.
        loadStages();
    }

    /**
     * تعيين معرف العميل
     */
    public void setClientId(int clientId) {
        // Applied only when a new task is saved; edited tasks keep their own client id.
        this.clientId = clientId;
    }

    /**
     * تعيين معرف المرحلة
     */
    public void setStageId(int stageId) {
        // Only stored; it takes effect at the next loadStages call.
        this.stageId = stageId;
    }

    /**
     * تحميل المراحل المتاحة
     */
    private void loadStages() {
        // Without a lawsuit the stage list is left untouched and save does not require a stage.
        if (lawsuitId <= 0) return;

        LitigationStageService stageService = new LitigationStageService();
        List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

        // إضافة المراحل إلى ComboBox
        stageComboBox.getItems().setAll(stages);

        // اختيار أول مرحلة (أو المرحلة المحددة) بشكل افتراضي
        if (!stages.isEmpty()) {
            // If no loaded stage has this id, nothing is selected, and saving with a lawsuit then
            // stops at the stage-required alert.
            if (stageId > 0) {
                // البحث عن المرحلة المحددة وتحديدها
                stages.stream()
                        .filter(s -> s.getId() == stageId)
                        .findFirst()
                        .ifPresent(stageComboBox::setValue);
            } else {
                // تحديد أول مرحلة
                stageComboBox.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * تعبئة النموذج بالبيانات الموجودة
     */
    private void populateForm() {
        formTitle.setText("تعديل مهمة إدارية");
        saveButton.setText("تحديث المهمة");

        // تعيين معرف الدعوى والمرحلة من المهمة
        if (editingTask.getLawsuitId() > 0) {
            // The task's own lawsuit and stage replace any ids set earlier, and the stage list is
            // reloaded with the task's stage preselected.
            this.lawsuitId = editingTask.getLawsuitId();
            this.stageId = editingTask.getStageId();
            loadStages();
        }

        titleField.setText(editingTask.getTitle());
        taskTypeComboBox.setValue(editingTask.getTaskType());
        assignedToField.setText(editingTask.getAssignedTo());
        responsiblePersonField.setText(editingTask.getResponsiblePerson());
        dueDatePicker.setValue(editingTask.getDueDate());
        completionDatePicker.setValue(editingTask.getCompletionDate());
        categoryComboBox.setValue(editingTask.getTaskCategory());
        priorityComboBox.setValue(editingTask.getPriority());
        statusComboBox.setValue(editingTask.getStatus());
        descriptionArea.setText(editingTask.getDescription());
        notesArea.setText(editingTask.getNotes());
        actionsArea.setText(editingTask.getActions());

        // تعبئة حقول المصاريف
        expensesField.setText(String.valueOf(editingTask.getExpenses()));
        expenseNotesArea.setText(editingTask.getExpenseNotes());

        // Load existing attachments (TASK entity type)
        try {
            // Attachments are stored under entity type "TASK" and the task id; on failure the
            // error is only printed and the list keeps its contents.
            List<Attachment> existing = legalDAO.getAttachmentsByEntity("TASK", editingTask.getId());
            attachmentsList.setAll(existing);
            AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        // العنوان وتاريخ الاستحقاق مطلوبان
        if (titleField.getText() == null || titleField.getText().trim().isEmpty()) {
            showAlert("خطأ في الإدخال", "عنوان المهمة هو حقل إلزامي.");
            titleField.requestFocus();
            return;
        }

        if (dueDatePicker.getValue() == null) {
            // The due date is required because it is used to show the task in the appointments
            // report.
            showAlert("خطأ في الإدخال", "تاريخ الاستحقاق هو حقل إلزامي.\n\nملاحظة: يتم استخدام تاريخ الاستحقاق لعرض المهمة في تقرير المواعيد.");
            dueDatePicker.requestFocus();
            return;
        }

        // التحقق من تحديد المرحلة عند ارتباط المهمة بقضية
        if (lawsuitId > 0 && stageComboBox.getValue() == null) {
            showAlert("خطأ في الإدخال", "درجة التقاضي مطلوبة للمهام المرتبطة بالقضايا.");
            stageComboBox.requestFocus();
            return;
        }

        // إنشاء كائن مهمة إدارية جديد أو تحديث الحالي
        AdministrativeTask task = editingTask != null ? editingTask : new AdministrativeTask();

        // تعيين البيانات
        task.setTitle(trimOrNull(titleField.getText()));
        task.setTaskType(taskTypeComboBox.getValue());
        task.setAssignedTo(trimOrNull(assignedToField.getText()));
        task.setResponsiblePerson(trimOrNull(responsiblePersonField.getText()));
        task.setDueDate(dueDatePicker.getValue());
        task.setCompletionDate(completionDatePicker.getValue());
        task.setTaskCategory(categoryComboBox.getValue());
        task.setPriority(priorityComboBox.getValue());
        task.setStatus(statusComboBox.getValue());
        task.setDescription(trimOrNull(descriptionArea.getText()));
        task.setNotes(trimOrNull(notesArea.getText()));
        task.setActions(trimOrNull(actionsArea.getText()));

        // استخراج قيمة المصاريف
        try {
            // An empty field or a lone "." throws here and is stored as 0.0.
            double expenses = Double.parseDouble(expensesField.getText().trim());
            task.setExpenses(expenses);
        } catch (NumberFormatException e) {
            task.setExpenses(0.0);
        }

        task.setExpenseNotes(trimOrNull(expenseNotesArea.getText()));

        // تعيين معرف الدعوى والعميل والمرحلة إذا كانت المهمة جديدة
        if (editingTask == null) {
            if (lawsuitId > 0) {
                task.setLawsuitId(lawsuitId);
                // استخدام stageId من المرحلة المحددة في ComboBox
                task.setStageId(stageComboBox.getValue().getId());
            }
            if (clientId > 0) {
                task.setClientId(clientId);
            }
        } else {
            // إذا كانت المهمة موجودة، تحديث stageId إذا تم تغييره
            if (lawsuitId > 0) {
                task.setStageId(stageComboBox.getValue().getId());
            }
        }

        // استدعاء الcallback
        if (callback != null) {
            // Persisting and closing the window are left to the callback; this controller does
            // neither.
            callback.onAdministrativeTaskSaved(task);
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (callback != null) {
            callback.onFormCancelled();
        }
    }

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // The form must already be shown, since the owner window is taken from the title field's
        // scene.
        Stage owner = (Stage) titleField.getScene().getWindow();
        AttachmentUIHelper.handleAddAttachment(owner, attachmentsList, attachmentsCountLabel);
    }

    public List<Attachment> getAttachments() {
        // A copy, so later edits to the table do not change the returned list.
        return new ArrayList<>(attachmentsList);
    }

    public List<Attachment> getDeletedAttachments() {
        return deletedAttachments;
    }

    private String trimOrNull(String str) {
        // Blank or whitespace-only input becomes null; other text is returned trimmed, e.g. "  a "
        // gives "a".
        return (str == null || str.trim().isEmpty()) ? null : str.trim();
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user closes the dialog, so the focus request after it runs once the
        // alert is gone.
        alert.showAndWait();
    }

    /**
     * واجهة العودة من النموذج
     */
    public interface AdministrativeTaskFormCallback {
        /**
         * Receives the filled task, the edited instance itself or a new one, only after validation
         * passes.
         */
        void onAdministrativeTaskSaved(AdministrativeTask task);
        /**
         * Called only from the cancel button; the form does no cleanup of its own.
         */
        void onFormCancelled();
    }
}
