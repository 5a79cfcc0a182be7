/*
 * Edits or creates one court session for a lawsuit in a JavaFX form, with its own date and time,
 * stage, type, decisions, next date, notes and attachments. The host calls the setters:
 * setPreselectedStage or setStageId must come before setCaseId, because setCaseId loads the stage
 * list at once and reads those values then. setEditingJudicialSession fills the fields from an
 * existing session and may reload stages from that session's own lawsuit. handleSave checks the
 * input, writes it into a session object and gives it to the callback. The attachment list and the
 * deleted-attachment list are shared with AttachmentUIHelper and read back through the getters.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.time.LocalDate;
import java.time.LocalTime;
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
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddJudicialSessionFormController {

    private static final Logger logger = LoggerFactory.getLogger(AddJudicialSessionFormController.class);

    @FXML private VBox judicialSessionFormRoot;
    @FXML private Label formTitle;
    @FXML private HijriDatePicker sessionDatePicker;
    @FXML private ComboBox<LitigationStage> stageComboBox;
    @FXML private ComboBox<String> sessionTypeCombo;

    @FXML private TextArea decisionArea; // Context: Decision for THIS session
    @FXML private TextArea previousSessionDecisionArea;

    @FXML private HijriDatePicker nextSessionDatePicker;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    @FXML private ComboBox<String> hourComboBox;
    @FXML private ComboBox<String> minuteComboBox;

    /**
     * Null means a new session is being created; when set, handleSave writes into this same object
     * instead of making a new one.
     */
    private com.example.demo.model.JudicialSession editingSession;
    /**
     * Stays null until a case is given, and loadStages does nothing while it is null or not
     * positive.
     */
    private Integer caseId;
     private LawyerSelector attendingLawyerSelector;
    /**
     * Zero or less means no stage was requested, so loadStages selects the first stage.
     */
    private int stageId;
    /**
     * Read only inside loadStages, so it locks the combo box only if set before setCaseId or
     * populateForm triggers the load.
     */
    private boolean stagePreselected = false;
    private JudicialSessionFormCallback callback;

    // Attachments
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;

    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * Filled by the attachment table's actions and handed out by reference in
     * getDeletedAttachments.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();
     private final com.example.demo.dao.LegalDAO legalDAO = new com.example.demo.dao.LegalDAOImpl();

    @FXML
    private void initialize() {
        // Initialize comboboxes data
        sessionTypeCombo.getItems().addAll("نظر دعوى", "نطق بالحكم", "إعلان", "تأجيل", "أخرى");

        // Initialize Time ComboBoxes
        for (int i = 0; i < 24; i++) hourComboBox.getItems().add(String.format("%02d", i));
        // Gives twelve minute choices, 00 to 55, which is why populateForm rounds stored minutes
        // down to a multiple of five.
        for (int i = 0; i < 60; i += 5) minuteComboBox.getItems().add(String.format("%02d", i));

        // Initialize Attachments Table
        com.example.demo.utilities.AttachmentUIHelper.setupAttachmentsTable(
                attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachmentsList, deletedAttachments, attachmentsCountLabel);
    }

    public void setCallback(JudicialSessionFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Fills the form right away, so the FXML fields must already be injected when this is called.
     */
    public void setEditingJudicialSession(com.example.demo.model.JudicialSession session) {
        this.editingSession = session;
        if (session != null) {
            populateForm();
        }
    }

    /**
     * Triggers the stage load immediately, using whatever stageId and stagePreselected hold at
     * this moment.
     */
    public void setCaseId(int caseId) {
        this.caseId = caseId;
        loadStages();
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public void setPreselectedStage(int stageId) {
        this.stageId = stageId;
        this.stagePreselected = true;
    }

    private void loadStages() {
        if (caseId == null || caseId <= 0) return;
        
        LitigationStageService stageService = new LitigationStageService();
        List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(caseId);
        stageComboBox.getItems().setAll(stages);
        
        // Auto-select stage and disable editing
        if (!stages.isEmpty()) {
            // If no stage has this id, the combo box is left without a value, and handleSave will
            // then ask for a stage.
            if (stageId > 0) {
                stages.stream()
                    .filter(s -> s.getId() == stageId)
                    .findFirst()
                    .ifPresent(stageComboBox::setValue);
            } else {
               // If no stageId passed, select the first stage
               stageComboBox.getSelectionModel().selectFirst();
            }
        }
        
        // Locks the box even when the stage list came back empty.
        if (stagePreselected) {
            stageComboBox.setDisable(true);
            stageComboBox.setOpacity(0.7);
        }
    }

    private void populateForm() {
        formTitle.setText("تعديل جلسة قضائية");
        saveButton.setText("تحديث الجلسة");

        // Take IDs from the session when it belongs to a lawsuit
        if (editingSession.getLawsuitId() > 0) {
            // A session with a lawsuit overrides any case and stage set earlier, and the stage
            // list is reloaded to match it.
            caseId = editingSession.getLawsuitId();
            stageId = editingSession.getStageId();
            loadStages();
        }

        sessionDatePicker.setValue(editingSession.getDate());
        if (editingSession.getSessionTime() != null) {
            LocalTime t = editingSession.getSessionTime();
            hourComboBox.setValue(String.format("%02d", t.getHour()));
            
            // Round minute down to a 5-minute step
            int m = t.getMinute();
            // Integer division rounds down, for example 37 / 5 = 7 and 7 * 5 = 35, so 10:37 shows
            // as 10:35.
            int roundedM = (m / 5) * 5;
            minuteComboBox.setValue(String.format("%02d", roundedM));
        }

        // Set session type in combo box
        sessionTypeCombo.setValue(editingSession.getType());
        notesArea.setText(editingSession.getNotes());
        
        // Populate Decision and Previous Session Decision
        decisionArea.setText(editingSession.getDecision());
        previousSessionDecisionArea.setText(editingSession.getPreviousSessionDecision());

        // Populate Next Session Date
        nextSessionDatePicker.setValue(editingSession.getNextSessionDate());

        // Load existing attachments
        try {
            // Attachments are looked up by the entity tag "SESSION" together with this session's
            // id.
            List<Attachment> existing = legalDAO.getAttachmentsByEntity("SESSION", editingSession.getId());
            attachmentsList.setAll(existing);
            com.example.demo.utilities.AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
        } catch (Exception e) {
            // On failure the attachment list keeps its previous contents and the rest of the form
            // stays usable.
            logger.error("Error loading attachments", e);
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        if (sessionDatePicker.getValue() == null) {
            showAlert("خطأ في الإدخال", "تاريخ الجلسة مطلوب.");
            sessionDatePicker.requestFocus();
            return;
        }
        // A stage is required only when the lawsuit has stages to choose from
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showAlert("خطأ في الإدخال", "درجة التقاضي مطلوبة.");
            stageComboBox.requestFocus();
            return;
        }
        // Validation: Next Session Date must be AFTER Session Date
        if (nextSessionDatePicker.getValue() != null && sessionDatePicker.getValue() != null) {
            // isAfter is strict, so a next session on the same day as this session is rejected.
            if (!nextSessionDatePicker.getValue().isAfter(sessionDatePicker.getValue())) {
                showAlert("خطأ في الإدخال", "تاريخ الجلسة القادمة يجب أن يكون بعد تاريخ الجلسة الحالية");
                nextSessionDatePicker.requestFocus();
                return;
            }
        }

        // When editing, the caller's session object is changed in place before the callback is
        // invoked.
        com.example.demo.model.JudicialSession session = editingSession != null ? editingSession : new com.example.demo.model.JudicialSession();
        
        // With no case id, the session keeps whatever lawsuit id it already had.
        if (caseId != null) session.setLawsuitId(caseId);
        if (stageComboBox.getValue() != null) {
            session.setStageId(stageComboBox.getValue().getId());
        } else {
            // No stage selected
            session.setStageId(0); 
        }

        session.setDate(sessionDatePicker.getValue());
        if (hourComboBox.getValue() != null && minuteComboBox.getValue() != null) {
            // If parsing fails, the exception is swallowed and the session keeps its earlier time.
            try {
                int h = Integer.parseInt(hourComboBox.getValue());
                int m = Integer.parseInt(minuteComboBox.getValue());
                session.setSessionTime(LocalTime.of(h, m));
            } catch (Exception e) { /* ignore parse errors */ }
        } else {
            // If either the hour or the minute is missing, any stored time is cleared.
            session.setSessionTime(null);
        }

        // Save session type from combo box
        session.setType(sessionTypeCombo.getValue());
        // Blank or null text is saved as an empty string and never as null.
        session.setNotes(trimOrEmpty(notesArea.getText()));
        
        // Set Decision and Previous Decision
        session.setDecision(trimOrEmpty(decisionArea.getText()));
        session.setPreviousSessionDecision(trimOrEmpty(previousSessionDecisionArea.getText()));

        // Save Next Session Date
        session.setNextSessionDate(nextSessionDatePicker.getValue());

        if (callback != null) {
            // Without a callback, the input is checked and the session is built, but nothing
            // receives it.
            callback.onJudicialSessionSaved(session);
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
        // Needs the form to be shown in a window, because the scene's window becomes the owner of
        // the file dialog.
        Stage owner = (Stage) judicialSessionFormRoot.getScene().getWindow();
        com.example.demo.utilities.AttachmentUIHelper.handleAddAttachment(owner, attachmentsList, attachmentsCountLabel);
    }

    public List<Attachment> getAttachments() {
        // Returns a copy, so changes made by the caller do not reach the table.
        return new ArrayList<>(attachmentsList);
    }

    public List<Attachment> getDeletedAttachments() {
        // Returns the live list, which the attachment table can still change later.
        return deletedAttachments;
    }

    private String trimOrEmpty(String str) {
        // Trims once for the blank check and again for the result; for example, "  x " becomes "x"
        // and "   " becomes "".
        return (str != null && !str.trim().isEmpty()) ? str.trim() : "";
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user closes the dialog, so handleSave returns only after the error has
        // been acknowledged.
        alert.showAndWait();
    }

    /**
     * Implemented by the host: a save hands over the filled-in session, and a cancel only signals
     * that the form is done.
     */
    public interface JudicialSessionFormCallback {
        void onJudicialSessionSaved(com.example.demo.model.JudicialSession session);
        void onFormCancelled();
    }
}
