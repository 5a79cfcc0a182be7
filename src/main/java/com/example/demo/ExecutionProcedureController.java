/*
 * Drives a JavaFX screen for viewing, adding, editing and deleting the execution requests that
 * belong to one lawsuit. At start it reads the lawsuit id from the session, loads that lawsuit and
 * its requests through the DAO into an observable list, and then lets updateUI choose between an
 * empty-state panel, a list of cards and an entry form. Cards are rebuilt from the list, and their
 * edit button loads one request into the form as the selected procedure. Save, update and delete
 * write through the DAO first and only then change the in-memory list. The selectedProcedure field
 * and the isFormVisible flag are the shared state that decides which buttons are enabled and which
 * panels are shown.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionProcedureController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionProcedureController.class);

    // FXML Controls
    @FXML private Label lawsuitInfoLabel;
    /**
     * Both count labels show the same number, the size of proceduresList, and are set together in
     * updateUI.
     */
    @FXML private Label procedureCountLabel;
    @FXML private Label procedureCountFooter;
    /**
     * Gets the add title in showAddProcedureForm; editProcedure then overwrites it with the edit
     * title.
     */
    @FXML private Label formTitleLabel;

    // Buttons
    @FXML private Button addProcedureButton;
    @FXML private Button addProcedureEmptyButton;
    @FXML private Button cancelFormButton;
    @FXML private Button backButton;
    @FXML private Button saveButton;
    /**
     * Update and delete are enabled only after editProcedure selects a procedure; clearForm
     * disables them again.
     */
    @FXML private Button updateButton;
    @FXML private Button deleteButton;
    @FXML private Button clearButton;

    // Form Controls
    @FXML private ComboBox<String> procedureTypeComboBox;
    @FXML private ComboBox<String> submissionMethodComboBox;
    /**
     * The values of these pickers go straight into the model setters, and validateForm compares
     * them with isBefore.
     */
    @FXML private HijriDatePicker requestDatePicker;
    @FXML private HijriDatePicker decisionDatePicker;
    @FXML private ComboBox<String> statusComboBox;
    @FXML private TextArea resultSummaryTextArea;
    @FXML private TextArea rulingTextTextArea;
    /**
     * Holds the absolute path picked in browseAttachmentsFolder, or any text typed in by hand, and
     * is copied as-is into the model.
     */
    @FXML private TextField attachmentsFolderField;
    @FXML private Button browseAttachmentsButton;

    // UI State Areas
    @FXML private VBox emptyProcedureState;
    @FXML private VBox procedureContentArea;
    @FXML private VBox procedureCardsContainer;
    @FXML private VBox procedureFormArea;

    // Data
    private LegalDAOImpl dao;
    /**
     * In-memory mirror of the stored requests for the current lawsuit, filled by
     * loadProceduresForLawsuit and kept in step by save, update and delete once the DAO call
     * succeeds.
     */
    private ObservableList<ExecutionProcedure> proceduresList;
    /**
     * The request being edited or deleted, where null means add mode; updateProcedure finds it in
     * proceduresList with indexOf.
     */
    private ExecutionProcedure selectedProcedure;
    /**
     * Keeps the int default of 0 if the session holds no Integer id, and that value is what
     * saveProcedure stamps on new requests.
     */
    private int currentLawsuitId;
    private Lawsuit currentLawsuit;
    /**
     * Read by updateUI to show either the form or the list and empty-state areas.
     */
    private boolean isFormVisible = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("Initializing ExecutionProcedureController");

        // Any exception in the setup chain is logged and shown in an error dialog instead of
        // propagating out of the FXML load.
        try {
            // Initialize data
            dao = new LegalDAOImpl();
            // Must exist before loadCurrentLawsuit, which clears and fills it, and before
            // updateUI, which reads its size and draws its cards.
            proceduresList = FXCollections.observableArrayList();

            // Setup UI components
            setupComboBoxes();
            setupEventHandlers();

            // Load current lawsuit data
            loadCurrentLawsuit();

            // Update UI state
            updateUI();

            logger.info("ExecutionProcedureController initialized successfully");

        } catch (Exception e) {
            logger.error("Error initializing ExecutionProcedureController: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التهيئة", "حدث خطأ أثناء تهيئة واجهة طلبات التنفيذ: " + e.getMessage());
        }
    }

    private void setupComboBoxes() {
        // Procedure Types
        procedureTypeComboBox.setItems(FXCollections.observableArrayList(
                "طلب تنفيذ حكم",
                "طلب حجز تحفظي",
                "طلب حجز تنفيذي",
                "طلب بيع بالمزاد",
                "طلب منع سفر",
                "طلب حبس احتياطي",
                "طلب إخلاء عقار",
                "طلب استرداد منقولات",
                "طلب تحصيل دين",
                "طلب تنفيذ التزام"
        ));

        //طريقة التقديم
        submissionMethodComboBox.setItems(FXCollections.observableArrayList(
                "تقديم مباشر",
                "بريد مسجل",
                "فاكس",
                "بريد إلكتروني",
                "نظام إلكتروني",
                "عن طريق محامي",
                "تسليم يد بيد"
        ));

        // Case Status Options
        statusComboBox.setItems(FXCollections.observableArrayList(
                "قيد الدراسة",
                "تم القبول",
                "تم الرفض",
                "قيد التنفيذ",
                "تم التنفيذ",
                "معلق",
                "ملغي",
                "مؤجل"
        ));

        // Set default values
        statusComboBox.setValue("قيد الدراسة");
        // These two defaults match what clearForm restores, so a new form and a cleared form start
        // out the same.
        submissionMethodComboBox.setValue("تقديم مباشر");
    }

    /**
     * Sets the panels from the request count and the form flag; with 3 requests and the form
     * hidden, the cards are rebuilt and the content area is shown; with 0 requests the empty state
     * is shown; with the form open only the form area is changed.
     */
    private void updateUI() {
        int procedureCount = proceduresList.size();

        // Update counters
        procedureCountLabel.setText(String.valueOf(procedureCount));
        procedureCountFooter.setText(String.valueOf(procedureCount));

        // Update visibility based on procedure count and form state
        if (procedureCount == 0 && !isFormVisible) {
            // Show empty state
            emptyProcedureState.setVisible(true);
            // A managed value of false keeps the area out of layout, so the visible panel takes
            // the freed space.
            emptyProcedureState.setManaged(true);

            procedureContentArea.setVisible(false);
            procedureContentArea.setManaged(false);
        } else if (!isFormVisible) {
            // Show procedure cards
            emptyProcedureState.setVisible(false);
            emptyProcedureState.setManaged(false);

            procedureContentArea.setVisible(true);
            procedureContentArea.setManaged(true);

            // Cards are rebuilt only on this path, so list changes made while the form is open
            // reach the cards the next time updateUI runs with the form hidden.
            updateProcedureCards();
        }

        // Update form visibility
        procedureFormArea.setVisible(isFormVisible);
        procedureFormArea.setManaged(isFormVisible);

        // With the form hidden, the empty state and the content area are set as opposites from the
        // count; with it open they keep whatever state they had before.
        if (!isFormVisible) {
            // Show appropriate content based on procedure count
            emptyProcedureState.setVisible(procedureCount == 0);
            emptyProcedureState.setManaged(procedureCount == 0);
            procedureContentArea.setVisible(procedureCount > 0);
            procedureContentArea.setManaged(procedureCount > 0);
        }
    }

    /**
     * Each button calls one handler; update and delete start disabled because selectedProcedure
     * starts as null.
     */
    private void setupEventHandlers() {

        // Button actions
        addProcedureButton.setOnAction(event -> showAddProcedureForm());
        addProcedureEmptyButton.setOnAction(event -> showAddProcedureForm());
        cancelFormButton.setOnAction(event -> hideAddProcedureForm());
        saveButton.setOnAction(event -> saveProcedure());
        updateButton.setOnAction(event -> updateProcedure());
        deleteButton.setOnAction(event -> deleteProcedure());
        clearButton.setOnAction(event -> clearForm());
        backButton.setOnAction(event -> goBack());
        browseAttachmentsButton.setOnAction(event -> browseAttachmentsFolder());

        // No procedure selected yet
        updateButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * Needs an Integer under the session key "currentLawsuitId"; if the id is missing or of
     * another type, or no lawsuit has that id, an error alert is shown and the list stays empty;
     * for a valid id such as 42 the label shows the case number and type, and then its requests
     * are loaded.
     */
    private void loadCurrentLawsuit() {
        try {
            // Get current lawsuit from session
            SessionManager sessionManager = SessionManager.getInstance();
            Object lawsuitIdObj = sessionManager.getSessionData("currentLawsuitId");

            // instanceof is also false for null, so an absent key goes to the else branch.
            if (lawsuitIdObj instanceof Integer) {
                currentLawsuitId = (Integer) lawsuitIdObj;
                currentLawsuit = dao.getLawsuitById(currentLawsuitId);

                if (currentLawsuit != null) {
                    lawsuitInfoLabel.setText(String.format("القضية: %s - %s",
                            currentLawsuit.getCaseNumber(), currentLawsuit.getCaseType()));

                    // Load procedures for this lawsuit
                    loadProceduresForLawsuit();
                } else {
                    showErrorAlert("خطأ", "لم يتم العثور على القضية المحددة");
                }
            } else {
                showErrorAlert("خطأ", "لم يتم تحديد قضية للعمل عليها");
            }
        } catch (Exception e) {
            logger.error("Error loading current lawsuit: {}", e.getMessage(), e);
            showErrorAlert("خطأ", "حدث خطأ أثناء تحميل بيانات القضية: " + e.getMessage());
        }
    }

    /**
     * Replaces the contents of the existing list instead of assigning a new one, so updateUI and
     * the card code keep working on the same list object.
     */
    private void loadProceduresForLawsuit() {
        try {
            List<ExecutionProcedure> procedures = dao.getExecutionProceduresByLawsuitId(currentLawsuitId);
            // The list is cleared only after the query returns, so a SQLException leaves the
            // earlier contents in place.
            proceduresList.clear();
            proceduresList.addAll(procedures);

            logger.info("Loaded {} execution procedures for lawsuit ID: {}",
                    procedures.size(), currentLawsuitId);

        } catch (SQLException e) {
            logger.error("Error loading execution procedures: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التحميل", "حدث خطأ أثناء تحميل طلبات التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Validates, builds the model, inserts it and appends it to the list; the form stays open
     * because isFormVisible does not change, and the counters and cards show the new entry the
     * next time updateUI runs, for example when the form is closed.
     */
    private void saveProcedure() {
        try {
            if (!validateForm()) {
                return;
            }

            ExecutionProcedure procedure = createProcedureFromForm();
            // The form has no lawsuit field, so the owner comes from the id loaded out of the
            // session.
            procedure.setLawsuitId(currentLawsuitId);

            int newId = dao.addExecutionProcedure(procedure);
            // The id returned by the DAO is stored on the object so that later update or delete
            // from its card targets the stored row.
            procedure.setId(newId);

            proceduresList.add(procedure);
            // Also clears any selection and disables update and delete.
            clearForm();

            showSuccessAlert("تم الحفظ", "تم حفظ طلب التنفيذ بنجاح");
            logger.info("Execution procedure saved with ID: {}", newId);

        } catch (SQLException e) {
            logger.error("Error saving execution procedure: {}", e.getMessage(), e);
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh object from the form instead of changing the selected one, copies over its id
     * and owner, saves it, and then swaps it into the list in place of the old object.
     */
    private void updateProcedure() {
        if (selectedProcedure == null) {
            showErrorAlert("خطأ", "يرجى اختيار طلب تنفيذ للتعديل");
            return;
        }

        try {
            if (!validateForm()) {
                return;
            }

            ExecutionProcedure updatedProcedure = createProcedureFromForm();
            updatedProcedure.setId(selectedProcedure.getId());
            updatedProcedure.setLawsuitId(currentLawsuitId);

            dao.updateExecutionProcedure(updatedProcedure);

            // Update the list
            int index = proceduresList.indexOf(selectedProcedure);
            if (index >= 0) {
                proceduresList.set(index, updatedProcedure);
            }

            // Resets the selection, so a second update needs a new edit from a card.
            clearForm();
            showSuccessAlert("تم التحديث", "تم تحديث طلب التنفيذ بنجاح");
            logger.info("Execution procedure updated with ID: {}", updatedProcedure.getId());

        } catch (SQLException e) {
            logger.error("Error updating execution procedure: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التحديث", "حدث خطأ أثناء تحديث طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Shared by the form's delete button and each card's delete button; only OK in the
     * confirmation goes on, while any other button or closing the dialog leaves everything
     * unchanged.
     */
    private void deleteProcedure() {
        if (selectedProcedure == null) {
            showErrorAlert("خطأ", "يرجى اختيار طلب تنفيذ للحذف");
            return;
        }

        // Show confirmation dialog
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف طلب التنفيذ");
        confirmAlert.setContentText("هل أنت متأكد من حذف طلب التنفيذ المحدد؟ لا يمكن التراجع عن هذا الإجراء.");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // clearForm() resets the selection, so keep the id for logging
                int deletedId = selectedProcedure.getId();
                // The stored row is deleted first, so the list loses the entry only if the DAO
                // call succeeds.
                dao.deleteExecutionProcedure(deletedId);
                proceduresList.remove(selectedProcedure);
                clearForm();
                // Refreshes the counters and cards; if the form is hidden and this was the last
                // request, the screen switches to the empty state.
                updateUI();

                showSuccessAlert("تم الحذف", "تم حذف طلب التنفيذ بنجاح");
                logger.info("Execution procedure deleted with ID: {}", deletedId);

            } catch (SQLException e) {
                logger.error("Error deleting execution procedure: {}", e.getMessage(), e);
                showErrorAlert("خطأ في الحذف", "حدث خطأ أثناء حذف طلب التنفيذ: " + e.getMessage());
            }
        }
    }

    /**
     * Opens a folder chooser owned by the window that holds this button; cancelling returns null
     * and leaves the field unchanged.
     */
    private void browseAttachmentsFolder() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("اختر مجلد المرفقات");

        Stage stage = (Stage) browseAttachmentsButton.getScene().getWindow();
        File selectedDirectory = directoryChooser.showDialog(stage);

        if (selectedDirectory != null) {
            attachmentsFolderField.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Checks in order and stops at the first failure with one alert; type, request date and status
     * are required, while submission method and decision date are optional.
     */
    private boolean validateForm() {
        if (procedureTypeComboBox.getValue() == null || procedureTypeComboBox.getValue().trim().isEmpty()) {
            showErrorAlert("خطأ في البيانات", "يرجى اختيار نوع طلب التنفيذ");
            return false;
        }

        if (requestDatePicker.getValue() == null) {
            showErrorAlert("خطأ في البيانات", "يرجى تحديد تاريخ تقديم الطلب");
            return false;
        }

        if (statusComboBox.getValue() == null || statusComboBox.getValue().trim().isEmpty()) {
            showErrorAlert("خطأ في البيانات", "يرجى اختيار حالة الطلب");
            return false;
        }

        // Validate requestDate vs decisionDate logic
        if (requestDatePicker.getValue() != null && decisionDatePicker.getValue() != null) {
            // isBefore is strict, so a decision dated the same day as the request passes, while
            // one a day earlier is rejected and gets focus.
            if (decisionDatePicker.getValue().isBefore(requestDatePicker.getValue())) {
                showErrorAlert("خطأ في البيانات", "تاريخ القرار لا يمكن أن يكون قبل تاريخ تقديم الطلب");
                decisionDatePicker.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a model with no id and no lawsuit id, which the callers set; text is copied as-is,
     * so empty fields become empty strings, not null.
     */
    private ExecutionProcedure createProcedureFromForm() {
        ExecutionProcedure procedure = new ExecutionProcedure();

        procedure.setProcedureType(procedureTypeComboBox.getValue());
        procedure.setSubmissionMethod(submissionMethodComboBox.getValue());
        procedure.setRequestDate(requestDatePicker.getValue());
        procedure.setDecisionDate(decisionDatePicker.getValue());
        procedure.setStatus(statusComboBox.getValue());
        procedure.setResultSummary(resultSummaryTextArea.getText());
        procedure.setRulingText(rulingTextTextArea.getText());
        procedure.setAttachmentsFolder(attachmentsFolderField.getText());

        return procedure;
    }

    /**
     * The reverse of createProcedureFromForm, filling each control from the matching model
     * property.
     */
    private void populateFormWithProcedure(ExecutionProcedure procedure) {
        procedureTypeComboBox.setValue(procedure.getProcedureType());
        submissionMethodComboBox.setValue(procedure.getSubmissionMethod());
        requestDatePicker.setValue(procedure.getRequestDate());
        decisionDatePicker.setValue(procedure.getDecisionDate());
        statusComboBox.setValue(procedure.getStatus());
        resultSummaryTextArea.setText(procedure.getResultSummary());
        rulingTextTextArea.setText(procedure.getRulingText());
        attachmentsFolderField.setText(procedure.getAttachmentsFolder());
    }

    /**
     * Resets every control to the defaults from setupComboBoxes and drops the selection, but
     * leaves isFormVisible unchanged, so it neither opens nor closes the form.
     */
    private void clearForm() {
        procedureTypeComboBox.setValue(null);
        submissionMethodComboBox.setValue("تقديم مباشر");
        requestDatePicker.setValue(null);
        decisionDatePicker.setValue(null);
        statusComboBox.setValue("قيد الدراسة");
        resultSummaryTextArea.clear();
        rulingTextTextArea.clear();
        attachmentsFolderField.clear();

        selectedProcedure = null;
        updateButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * The flag is set before updateUI so the form area is shown; clearForm runs first so the form
     * opens empty and in add mode.
     */
    @FXML
    private void showAddProcedureForm() {
        isFormVisible = true;
        formTitleLabel.setText("إضافة طلب تنفيذ جديد");
        clearForm();
        updateUI();
    }

    /**
     * Closing the form lets updateUI rebuild the cards, which picks up any saves or updates made
     * while the form was open.
     */
    @FXML
    private void hideAddProcedureForm() {
        isFormVisible = false;
        clearForm();
        updateUI();
    }

    /**
     * Removes and recreates every card on each call, so a card always matches the current list
     * order and contents.
     */
    private void updateProcedureCards() {
        procedureCardsContainer.getChildren().clear();

        for (ExecutionProcedure procedure : proceduresList) {
            VBox card = createProcedureCard(procedure);
            procedureCardsContainer.getChildren().add(card);
        }
    }

    /**
     * Builds a card with a header of type and status, details shown only when present, and edit
     * and delete buttons tied to this exact procedure object.
     */
    private VBox createProcedureCard(ExecutionProcedure procedure) {
        VBox card = new VBox();
        card.getStyleClass().add("procedure-card");
        card.setSpacing(10.0);

        // Card header
        HBox header = new HBox();
        header.setSpacing(10.0);
        header.getStyleClass().add("card-header");

        Label typeLabel = new Label(procedure.getProcedureType());
        typeLabel.getStyleClass().add("card-title");

        Label statusLabel = new Label(procedure.getStatus());
        statusLabel.getStyleClass().add("status-badge");

        header.getChildren().addAll(typeLabel, statusLabel);

        // Card content
        VBox content = new VBox();
        content.setSpacing(5.0);
        content.getStyleClass().add("card-content");

        if (procedure.getRequestDate() != null) {
            // The date is shown through its toString form, not through the picker's own
            // formatting.
            Label dateLabel = new Label("تاريخ الطلب: " + procedure.getRequestDate().toString());
            dateLabel.getStyleClass().add("card-detail");
            content.getChildren().add(dateLabel);
        }

        // Skips the line for null or empty text, so a request saved with no method shows no label.
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().isEmpty()) {
            Label methodLabel = new Label("طريقة التقديم: " + procedure.getSubmissionMethod());
            methodLabel.getStyleClass().add("card-detail");
            content.getChildren().add(methodLabel);
        }

        // Card actions
        HBox actions = new HBox();
        actions.setSpacing(10.0);
        actions.getStyleClass().add("card-actions");

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        // The lambda captures the object held in proceduresList, which is the same object
        // updateProcedure later finds with indexOf.
        editButton.setOnAction(event -> editProcedure(procedure));

        // This local shadows the deleteButton field within this method, so the form's delete
        // button is not touched here.
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button");
        deleteButton.setOnAction(event -> deleteProcedureFromCard(procedure));

        actions.getChildren().addAll(editButton, deleteButton);

        card.getChildren().addAll(header, content, actions);

        return card;
    }

    private void editProcedure(ExecutionProcedure procedure) {
        // Show the form first, since it clears the fields and the selection
        showAddProcedureForm();

        selectedProcedure = procedure;
        populateFormWithProcedure(procedure);
        formTitleLabel.setText("تعديل طلب التنفيذ");

        // These are enabled after showAddProcedureForm, because its clearForm call disables them.
        updateButton.setDisable(false);
        deleteButton.setDisable(false);
    }

    /**
     * If the confirmation is cancelled, selectedProcedure keeps pointing at this card's procedure.
     */
    private void deleteProcedureFromCard(ExecutionProcedure procedure) {
        selectedProcedure = procedure;
        deleteProcedure();
    }

    /**
     * Going back simply closes the window that holds the back button; no other screen is opened
     * here.
     */
    private void goBack() {
        try {
            // Close current window
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.close();
        } catch (Exception e) {
            logger.error("Error navigating back: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التنقل", "حدث خطأ أثناء العودة للشاشة السابقة");
        }
    }

    // Alert helper methods
    private void showSuccessAlert(String title, String message) {
        // showAndWait blocks until the dialog is closed, so the caller's next steps, such as
        // logging, run only after the user dismisses it.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Like showSuccessAlert but with the error icon; it also blocks until the dialog is closed.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
