/*
 * Runs a JavaFX form that creates or edits a power of attorney record, with a lawyer picker, two
 * Hijri date pickers, a status list, one copied document file and a table of attachments.
 * initialize wires the controls; callers then register a callback and may use setPresetClient or
 * setPowerOfAttorneyForEdit, which switches to edit mode and loads stored attachments through
 * LegalDAO. On save, handleSave validates the fields, copies any newly chosen document into
 * AppPaths.POA_DIR under a generated name, fills the PowerOfAttorney with the form values and
 * attachment lists, and hands it to the callback. handleSave itself writes attachments only when
 * an existing record with a positive id is edited, and cancelling asks for confirmation when
 * hasUnsavedChanges reports edits.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Lawyer;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPowerOfAttorneyFormController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddPowerOfAttorneyFormController.class);

    // FXML Components
    @FXML private TextField poaNumberField;
    @FXML private TextField poaOfficeNumberField;
    @FXML private HBox lawyerSelectorContainer;
    @FXML private HijriDatePicker issueDatePicker;
    @FXML private HijriDatePicker expiryDatePicker;
    @FXML private TextField poaTypeField;
    @FXML private TextField issuingAuthorityField;
    @FXML private ComboBox<String> statusCombo;
    @FXML private TextField documentPathField;
    @FXML private Button browseDocumentButton;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Attachments
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    // State
    private PowerOfAttorneyFormCallback callback;
    /**
     * Set only by setPowerOfAttorneyForEdit; handleSave updates this object in place rather than
     * replacing it, so the callback receives the same instance the caller passed in.
     */
    private PowerOfAttorney editingPoa;
    /**
     * Selects between the new-record and edit paths in handleSave and hasUnsavedChanges.
     */
    private boolean isEditing = false;
    /**
     * A value of 0 means no preset client; handleSave copies the id onto the record only when it
     * is positive.
     */
    private int presetClientId = 0;
    private String presetClientName = null;
    private final FileManager fileManager = new FileManager();
    /**
     * Stays null until the user picks a file in browseForDocument; while null,
     * saveDocumentToPoaFolder copies nothing and keeps whatever text the path field holds.
     */
    private File selectedDocumentFile;
    private LawyerSelector poaLawyerSelector;
    /**
     * Created in initialize; loadAttachmentsForPOA checks it for null, and saveAttachments passes
     * it on to the attachment helper.
     */
    private LegalDAO legalDAO;

    // Attachments tracking
    private final ObservableList<Attachment> attachmentsList = FXCollections.observableArrayList();
    /**
     * This list and attachmentsList are both handed to AttachmentUIHelper during setup, so the
     * helper and this controller work on the same instances for the life of the form.
     */
    private final List<Attachment> deletedAttachments = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The selector is built before validation and handlers are set up, because validateForm,
        // clearErrorStyling and hasUnsavedChanges all read it; its node joins the layout only when
        // the container was injected.
        poaLawyerSelector = new LawyerSelector(false, true);
        poaLawyerSelector.getNode().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);  // RTL layout
        if (lawyerSelectorContainer != null) {
            lawyerSelectorContainer.getChildren().add(poaLawyerSelector.getNode());
        }

        setupComboBoxes();
        setupValidation();
        setupEventHandlers();
        // Defaults the issue date to today; setPowerOfAttorneyForEdit later overwrites it with the
        // stored date, which may be null.
        issueDatePicker.setValue(java.time.LocalDate.now());

        // Initialize LegalDAO for attachments
        legalDAO = new LegalDAOImpl();

        // Setup attachments table
        AttachmentUIHelper.setupAttachmentsTable(attachmentsTable, attachNameCol, attachSizeCol,
                attachActionsCol, attachmentsList, deletedAttachments, attachmentsCountLabel);

        applyBootstrapStyling();
    }

    // Attachment handling
    @FXML
    private void handleAddAttachment() {
        // A window is needed to own the file dialog, so while the form is not yet in a scene the
        // click does nothing.
        if (saveButton != null && saveButton.getScene() != null) {
            Stage stage = (Stage) saveButton.getScene().getWindow();
            AttachmentUIHelper.handleAddAttachment(stage, attachmentsList, attachmentsCountLabel);
        }
    }

    private void loadAttachmentsForPOA(int poaId) {
        // Ids of 0 or below mean the record was never stored, so nothing is fetched; a lookup
        // failure is logged and leaves the current list as it was.
        if (poaId > 0 && legalDAO != null) {
            try {
                List<Attachment> attachments = legalDAO.getAttachmentsByEntity("POWER_OF_ATTORNEY", poaId);
                // setAll replaces the table contents, so attachments added before this call are
                // dropped from the list.
                attachmentsList.setAll(attachments);
                AttachmentUIHelper.updateCountLabel(attachmentsList, attachmentsCountLabel);
            } catch (Exception e) {
                logger.error("Failed to load attachments for POA {}", poaId, e);
            }
        }
    }

    /**
     * Saves all pending attachments to the database for the specified POA.
     * This should be called after the POA has been saved and has an ID.
     *
     * @param poa The PowerOfAttorney that has been saved
     */
    public void saveAttachments(PowerOfAttorney poa) {
        // Does nothing for a null record or one without a positive id, since the attachments must
        // point at a stored entity.
        if (poa != null && poa.getId() > 0) {
            // The label is built from the POA number when it has non-blank text, otherwise from
            // the id; e.g. id 42 with a blank number gives "توكيل #42".
            String entityName = poa.getPoaNumber() != null && !poa.getPoaNumber().trim().isEmpty()
                    ? "توكيل " + poa.getPoaNumber()
                    : "توكيل #" + poa.getId();
            // The client id goes in as null rather than 0 when the record has none, and the case
            // id is always null.
            AttachmentUIHelper.saveAttachmentsForEntity(
                    legalDAO,
                    getAttachments(),
                    getDeletedAttachments(),
                    "POWER_OF_ATTORNEY",
                    poa.getId(),
                    poa.getClientId() > 0 ? poa.getClientId() : null,
                    null,  // caseId - POA is not case-specific
                    entityName
            );
        }
    }

    /**
     * Gets the list of pending attachments for saving after POA is created.
     */
    public List<Attachment> getAttachments() {
        // Returns a copy, so later table edits do not change a list that handleSave already placed
        // on a record.
        return new ArrayList<>(attachmentsList);
    }

    /**
     * Gets the list of deleted attachments to process.
     */
    public List<Attachment> getDeletedAttachments() {
        // Returned as the live list rather than a copy, so handleSave stores the very list the
        // attachments helper was given.
        return deletedAttachments;
    }

    /**
     * Apply Bootstrap styling classes to form components
     */
    private void applyBootstrapStyling() {
        // Apply Bootstrap form-control classes to input fields
        if (poaNumberField != null) {
            poaNumberField.getStyleClass().addAll("form-control", "form-control-lg");
        }
        if (poaOfficeNumberField != null) {
            poaOfficeNumberField.getStyleClass().addAll("form-control", "form-control-lg");
        }
        if (poaTypeField != null) {
            poaTypeField.getStyleClass().addAll("form-control", "form-control-lg");
        }
        if (issuingAuthorityField != null) {
            issuingAuthorityField.getStyleClass().addAll("form-control", "form-control-lg");
        }
        if (documentPathField != null) {
            documentPathField.getStyleClass().addAll("form-control", "form-control-lg");
        }
        if (statusCombo != null) {
            statusCombo.getStyleClass().addAll("form-control", "form-select", "form-select-lg");
        }

        // Apply Bootstrap button classes
        if (saveButton != null) {
            saveButton.getStyleClass().addAll("btn", "btn-primary", "btn-lg");
        }
        if (cancelButton != null) {
            cancelButton.getStyleClass().addAll("btn", "btn-secondary", "btn-lg");
        }
        if (browseDocumentButton != null) {
            browseDocumentButton.getStyleClass().addAll("btn", "btn-outline-primary");
        }
    }

    private void setupComboBoxes() {
        // Setup status combo box
        statusCombo.getItems().addAll("ساري", "منتهي", "ملغي", "معلق");
        // The first of the four statuses is the default for a new record; populateForm replaces it
        // only when the stored status is not null.
        statusCombo.setValue("ساري");
    }

    private void setupValidation() {
        // Setup real-time validation for required fields
        addValidationListener(poaNumberField, "رقم التوكيل مطلوب");
        addValidationListener(issuingAuthorityField, "جهة الإصدار مطلوبة");
        addValidationListener(poaTypeField, "نوع التوكيل مطلوب");
    }

    private void addValidationListener(TextField field, String errorMessage) {
        // Only the change to unfocused (newVal false) is checked, so an empty field is not marked
        // while the user is still in it.
        field.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) { // Lost focus
                if (field.getText().trim().isEmpty()) {
                    field.getStyleClass().add("is-invalid");
                    field.getStyleClass().remove("is-valid");

                    // Set error tooltip
                    Tooltip tooltip = new Tooltip(errorMessage);
                    field.setTooltip(tooltip);
                } else {
                    field.getStyleClass().remove("is-invalid");
                    field.getStyleClass().add("is-valid");
                    field.setTooltip(null);
                }
            }
        });
    }

    private void setupEventHandlers() {
        // Browse document button
        browseDocumentButton.setOnAction(e -> browseForDocument());

        // Save button
        saveButton.setOnAction(e -> handleSave());

        // Cancel button
        cancelButton.setOnAction(e -> handleCancel());

        // Date validation - ensure expiry date is not before issue date
        expiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            // An expiry date earlier than the issue date shows an error and clears the expiry
            // date; e.g. issue 10 March with expiry 1 March is rejected, while an equal date
            // passes because isBefore is strict. Clearing the value fires this listener again with
            // null, which the null check ignores.
            if (newVal != null && issueDatePicker.getValue() != null) {
                if (newVal.isBefore(issueDatePicker.getValue())) {
                    showErrorAlert("تاريخ غير صحيح", "تاريخ الانتهاء يجب أن يكون بعد تاريخ الإصدار");
                    expiryDatePicker.setValue(null);
                }
            }
        });
    }

    public void setPowerOfAttorneyForEdit(PowerOfAttorney poa) {
        // Must be called after initialize, since it uses saveButton, the date pickers and the
        // lawyer selector.
        if (poa == null) {
            logger.warn("Attempted to edit null PowerOfAttorney");
            return;
        }

        this.editingPoa = poa;
        this.isEditing = true;

        // Update window title if available
        Platform.runLater(() -> {
            // Deferred with runLater because the form may not be in a window yet when this is
            // called; if the scene is still missing, the exception is caught and only logged at
            // debug level.
            try {
                Stage stage = (Stage) saveButton.getScene().getWindow();
                if (stage != null) {
                    stage.setTitle("تعديل التوكيل - " + poa.getPoaNumber());
                }
            } catch (Exception e) {
                logger.debug("Could not update window title: {}", e.getMessage());
            }
        });

        // Update button text
        saveButton.setText("حفظ التعديلات");

        // Populate form
        populateForm(poa);

        // Load attachments for this POA
        if (poa.getId() > 0) {
            loadAttachmentsForPOA(poa.getId());
        }

        logger.info("Form set to edit mode for POA: {}", poa.getPoaNumber());
    }

    @FXML
    private void browseForDocument() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف التوكيل");

        // Allow all file types
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

        // Set initial directory to POA folder if available
        try {
            // POA_DIR is the starting folder when it exists; a path in the field whose parent
            // folder exists overrides it below.
            if (Files.exists(AppPaths.POA_DIR)) {
                fileChooser.setInitialDirectory(AppPaths.POA_DIR.toFile());
            }
        } catch (Exception e) {
            logger.debug("Could not set initial directory to POA folder: {}", e.getMessage());
        }

        // Set initial directory from existing path if available
        if (!getTextSafely(documentPathField).isEmpty()) {
            File currentFile = new File(documentPathField.getText());
            // A bare file name, as saveDocumentToPoaFolder stores it, has no parent, so in that
            // case POA_DIR stays the starting folder.
            if (currentFile.getParentFile() != null && currentFile.getParentFile().exists()) {
                fileChooser.setInitialDirectory(currentFile.getParentFile());
            }
        }

        Stage stage = (Stage) browseDocumentButton.getScene().getWindow();
        File selectedFile = fileChooser.showOpenDialog(stage);

        if (selectedFile != null) {
            // Only the name is shown in the field while the full File is kept for the copy at save
            // time; cancelling the dialog leaves the earlier choice unchanged.
            selectedDocumentFile = selectedFile;
            documentPathField.setText(selectedFile.getName());
            logger.info("Document selected: {}", selectedFile.getAbsolutePath());
        }
    }

    @FXML
    private void handleSave() {
        // validateForm has already marked the fields and shown an alert, so this returns without
        // further messages.
        if (!validateForm()) {
            return;
        }

        try {
            // In edit mode the original object is modified, so fields set before an exception
            // below stay changed on it.
            PowerOfAttorney poa = isEditing ? editingPoa : new PowerOfAttorney();

            // Set POA data
            poa.setPoaNumber(getTextSafely(poaNumberField));
            poa.setPoaOfficeNumber(getTextSafely(poaOfficeNumberField));

            // If we have a preset client, ensure it's set
            if (presetClientId > 0) {
                // Without a preset, the client id already on the record is kept, which for a new
                // record is whatever PowerOfAttorney starts with.
                poa.setClientId(presetClientId);
            }

            // Get selected lawyer
            Lawyer selectedLawyer = poaLawyerSelector.getSelectedLawyer();
            if (selectedLawyer != null) {
                poa.setLawyerId(selectedLawyer.getId());
                poa.setLawyerName(selectedLawyer.getName());
            } else {
                poa.setLawyerId(0);
                poa.setLawyerName("");
            }

            poa.setIssueDate(issueDatePicker.getValue());
            poa.setExpiryDate(expiryDatePicker.getValue());
            poa.setPoaType(getTextSafely(poaTypeField));
            poa.setIssuingAuthority(getTextSafely(issuingAuthorityField));
            poa.setStatus(statusCombo.getValue());

            // Handle document file saving to POA folder
            String documentPath = saveDocumentToPoaFolder(poa);
            // The stored path is either the generated file name of the new copy or the unchanged
            // text of the path field.
            poa.setDocumentPath(documentPath);

            // Validate dates
            if (poa.getExpiryDate() != null && poa.getIssueDate() != null) {
                // Same rule as the expiry listener, checked again here because the issue date has
                // no listener and can be moved past an already chosen expiry date.
                if (poa.getExpiryDate().isBefore(poa.getIssueDate())) {
                    showErrorAlert("خطأ في التواريخ", "تاريخ الانتهاء لا يمكن أن يكون قبل تاريخ الإصدار");
                    return;
                }
            }

            // Attach pending attachments for saving after POA is created
            poa.setPendingAttachments(getAttachments());
            // A new record has no id yet, so its attachments cannot be written here; both lists
            // travel on the record to the callback instead.
            poa.setPendingDeletedAttachments(getDeletedAttachments());

            // Save the POA
            if (callback != null) {
                // With no callback set, the record is handed nowhere, yet the rest of the method
                // still runs.
                callback.onPowerOfAttorneySaved(poa);
                logger.info("POA saved successfully: {}", poa.getPoaNumber());
            }

            // Save attachments if editing existing POA
            if (isEditing && poa.getId() > 0) {
                // Runs after the callback using the existing id, so for an edit the attachment
                // lists are both carried on the record and written here.
                saveAttachments(poa);
            }

            // Close the form
            closeForm();

        } catch (Exception e) {
            // Also catches the IOException from the document copy, whose message already carries
            // the Arabic prefix added in saveDocumentToPoaFolder.
            logger.error("Error saving Power of Attorney", e);
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ بيانات التوكيل: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        // Check if there are unsaved changes
        if (hasUnsavedChanges()) {
            // Only a response whose button data is YES cancels the form; any other result,
            // including no result, leaves it open.
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("تأكيد الإلغاء");
            confirmAlert.setHeaderText("هناك تغييرات غير محفوظة");
            confirmAlert.setContentText("هل أنت متأكد من إلغاء التغييرات؟");

            ButtonType yesButton = new ButtonType("نعم، إلغاء", ButtonBar.ButtonData.YES);
            ButtonType noButton = new ButtonType("لا، البقاء", ButtonBar.ButtonData.NO);
            confirmAlert.getButtonTypes().setAll(yesButton, noButton);

            confirmAlert.showAndWait().ifPresent(response -> {
                if (response.getButtonData() == ButtonBar.ButtonData.YES) {
                    if (callback != null) {
                        callback.onFormCancelled();
                    }
                    closeForm();
                }
            });
        } else {
            if (callback != null) {
                callback.onFormCancelled();
            }
            closeForm();
        }
    }

    private boolean validateForm() {
        // Every check runs instead of stopping at the first failure, so all missing fields are
        // marked in one pass.
        boolean isValid = true;
        // Marks from an earlier attempt are removed first, so fields fixed since then no longer
        // show as invalid.
        clearErrorStyling(); // Clear previous error styling

        // Validate required fields
        if (getTextSafely(poaNumberField).isEmpty()) {
            // highlightErrorField also requests focus, so with several empty text fields focus
            // ends on the last one checked; e.g. an empty number and an empty issuing authority
            // leave focus on the authority field.
            highlightErrorField(poaNumberField, "رقم التوكيل مطلوب");
            isValid = false;
        }

        if (getTextSafely(poaTypeField).isEmpty()) {
            highlightErrorField(poaTypeField, "نوع التوكيل مطلوب");
            isValid = false;
        }

        // The date picker only gets the style class, with no tooltip or focus change.
        if (issueDatePicker.getValue() == null) {
            issueDatePicker.getStyleClass().add("is-invalid");
            isValid = false;
        }

        if (getTextSafely(issuingAuthorityField).isEmpty()) {
            highlightErrorField(issuingAuthorityField, "جهة الإصدار مطلوبة");
            isValid = false;
        }

        // Validate lawyer selection
        if (poaLawyerSelector.getSelectedLawyer() == null) {
            poaLawyerSelector.getComboBox().getStyleClass().add("is-invalid");
            isValid = false;
        }

        // One alert covers all failures, shown after every field has been marked.
        if (!isValid) {
            showErrorAlert("بيانات غير مكتملة", "يرجى ملء جميع الحقول المطلوبة (*)");
        }

        return isValid;
    }

    private void clearErrorStyling() {
        // removeAll drops every copy of each class, so duplicates left by repeated failed saves
        // are cleared as well.
        poaNumberField.getStyleClass().removeAll("is-invalid", "error-field");
        poaTypeField.getStyleClass().removeAll("is-invalid", "error-field");
        issuingAuthorityField.getStyleClass().removeAll("is-invalid", "error-field");
        poaLawyerSelector.getComboBox().getStyleClass().removeAll("is-invalid", "error-field");
        issueDatePicker.getStyleClass().removeAll("is-invalid", "error-field");
        statusCombo.getStyleClass().removeAll("is-invalid", "error-field");
    }

    private void highlightErrorField(TextField field, String message) {
        // The tooltip set here stays after the field is filled until the focus listener from
        // addValidationListener sees text on a later focus loss.
        field.getStyleClass().add("is-invalid");

        // Set error tooltip
        Tooltip tooltip = new Tooltip(message);
        field.setTooltip(tooltip);

        // Focus on the field
        field.requestFocus();
    }

    private String getTextSafely(TextField field) {
        // Null text becomes empty and whitespace is trimmed, so a field holding only spaces counts
        // as empty wherever this is used.
        return field.getText() != null ? field.getText().trim() : "";
    }

    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        // Center the alert on the form
        try {
            // Owning the alert by the form window keeps it over the form; with no window yet, the
            // alert is shown without an owner.
            if (saveButton != null && saveButton.getScene() != null && saveButton.getScene().getWindow() != null) {
                alert.initOwner(saveButton.getScene().getWindow());
            }
        } catch (Exception e) {
            logger.debug("Could not set alert owner: {}", e.getMessage());
        }

        // showAndWait blocks until dismissed, so callers such as the expiry listener continue only
        // after the user closes it.
        alert.showAndWait();
    }

    /**
     * Sets the callback for form events
     */
    public void setCallback(PowerOfAttorneyFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the preset client information
     */
    public void setPresetClient(int clientId, String clientName) {
        // The id is used by handleSave; the window title changes only for a non-blank name,
        // deferred with runLater since the form may not be shown yet.
        this.presetClientId = clientId;
        this.presetClientName = clientName;

        // Update window title if available
        if (clientName != null && !clientName.trim().isEmpty()) {
            Platform.runLater(() -> {
                try {
                    if (saveButton != null && saveButton.getScene() != null) {
                        Stage stage = (Stage) saveButton.getScene().getWindow();
                        if (stage != null) {
                            stage.setTitle("إضافة توكيل للموكل: " + clientName);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Could not update window title: {}", e.getMessage());
                }
            });
        }
    }

    /**
     * Gets the preset client ID
     */
    public int getPresetClientId() {
        return presetClientId;
    }

    /**
     * Populates form with existing POA data
     */
    private void populateForm(PowerOfAttorney poa) {
        if (poa == null) {
            return;
        }

        poaNumberField.setText(poa.getPoaNumber() != null ? poa.getPoaNumber() : "");
        poaOfficeNumberField.setText(poa.getPoaOfficeNumber() != null ? poa.getPoaOfficeNumber() : "");
        poaTypeField.setText(poa.getPoaType() != null ? poa.getPoaType() : "");
        issuingAuthorityField.setText(poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "");
        documentPathField.setText(poa.getDocumentPath() != null ? poa.getDocumentPath() : "");

        // Set dates
        issueDatePicker.setValue(poa.getIssueDate());
        expiryDatePicker.setValue(poa.getExpiryDate());

        // Set status
        if (poa.getStatus() != null) {
            statusCombo.setValue(poa.getStatus());
        }

        // Select lawyer if available
        if (poa.getLawyerId() > 0) {
            poaLawyerSelector.selectLawyerById(poa.getLawyerId());
        }

        logger.info("Form populated with POA data: {}", poa.getPoaNumber());
    }

    /**
     * Checks if there are unsaved changes in the form
     */
    private boolean hasUnsavedChanges() {
        // A selector returning null counts as lawyer id 0, the same id handleSave stores when no
        // lawyer is chosen.
        int currentLawyerId = poaLawyerSelector.getSelectedLawyerId() != null ? poaLawyerSelector.getSelectedLawyerId() : 0;

        // For a new record any non-empty text field or a chosen lawyer counts as a change, while
        // dates and status are not compared, so the default issue date alone never triggers the
        // prompt. For an edit, text fields are compared with null stored values treated as empty,
        // the issue date uses Objects.equals so null matches null, and the expiry date counts only
        // when the picker holds a value that differs from the stored one.
        if (!isEditing) {
            // For new POA, check if any field has content
            return !getTextSafely(poaNumberField).isEmpty() ||
                    !getTextSafely(poaOfficeNumberField).isEmpty() ||
                    !getTextSafely(poaTypeField).isEmpty() ||
                    !getTextSafely(issuingAuthorityField).isEmpty() ||
                    !getTextSafely(documentPathField).isEmpty() ||
                    currentLawyerId != 0;
        } else {
            // For editing, compare with original data
            return !getTextSafely(poaNumberField).equals(editingPoa.getPoaNumber() != null ? editingPoa.getPoaNumber() : "") ||
                    !getTextSafely(poaOfficeNumberField).equals(editingPoa.getPoaOfficeNumber() != null ? editingPoa.getPoaOfficeNumber() : "") ||
                    !getTextSafely(poaTypeField).equals(editingPoa.getPoaType() != null ? editingPoa.getPoaType() : "") ||
                    !getTextSafely(issuingAuthorityField).equals(editingPoa.getIssuingAuthority() != null ? editingPoa.getIssuingAuthority() : "") ||
                    !getTextSafely(documentPathField).equals(editingPoa.getDocumentPath() != null ? editingPoa.getDocumentPath() : "") ||
                    currentLawyerId != editingPoa.getLawyerId() ||
                    !Objects.equals(issueDatePicker.getValue(), editingPoa.getIssueDate()) ||
                    (expiryDatePicker.getValue() != null && !expiryDatePicker.getValue().equals(editingPoa.getExpiryDate()));
        }
    }

    /**
     * Closes the form
     */
    private void closeForm() {
        // The actual UI removal is done by the owner of the callback
        logger.info("POA form close requested - callback will handle UI update");
    }

    /**
     * Saves document file to POA folder and returns its file name
     */
    private String saveDocumentToPoaFolder(PowerOfAttorney poa) throws IOException {
        // Without a new selection no copy is made and the field text comes back as is, which for
        // an edited record is the name stored earlier.
        if (selectedDocumentFile == null) {
            return getTextSafely(documentPathField); // Return existing path
        }

        // createDirectories does not fail when the folder already exists, so it can run on every
        // save with a new file.
        try {
            // Ensure POA folder exists
            Files.createDirectories(AppPaths.POA_DIR);

            // Generate unique filename
            String originalName = selectedDocumentFile.getName();
            String baseName = originalName;
            String extension = "";

            int dotIndex = originalName.lastIndexOf('.');
            // The extension is split off only when the dot is neither first nor last; e.g.
            // "scan.pdf" gives "scan" and ".pdf", while ".profile" or "scan." keep the whole name
            // as base with no extension.
            if (dotIndex > 0 && dotIndex < originalName.length() - 1) {
                baseName = originalName.substring(0, dotIndex);
                extension = originalName.substring(dotIndex);
            }

            // Create filename with POA number, or a timestamp if there is none
            String poaNumber = getTextSafely(poaNumberField);
            String fileName;
            // With POA number "12/3" and file "my scan.pdf" the generated name is
            // "POA_12_3_my_scan.pdf".
            if (!poaNumber.isEmpty()) {
                fileName = String.format("POA_%s_%s%s",
                        sanitizeFileName(poaNumber),
                        sanitizeFileName(baseName),
                        extension);
            } else {
                fileName = String.format("POA_%s_%s%s",
                        DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDate.now()),
                        sanitizeFileName(baseName),
                        extension);
            }

            Path targetPath = AppPaths.POA_DIR.resolve(fileName);

            // Handle duplicate filenames
            int counter = 1;
            Path finalPath = targetPath;
            // Each retry adds the counter to the first generated name, not to the previous try; if
            // "POA_12_3_scan.pdf" and "POA_12_3_scan_1.pdf" exist, the loop settles on
            // "POA_12_3_scan_2.pdf".
            while (Files.exists(finalPath)) {
                String nameWithoutExt = fileName;
                String ext = "";
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot > 0) {
                    nameWithoutExt = fileName.substring(0, lastDot);
                    ext = fileName.substring(lastDot);
                }
                finalPath = AppPaths.POA_DIR.resolve(nameWithoutExt + "_" + counter + ext);
                counter++;
            }

            // Copy file
            Files.copy(selectedDocumentFile.toPath(), finalPath, StandardCopyOption.REPLACE_EXISTING);

            logger.info("POA document saved to: {}", finalPath);
            // Only the file name is returned, so the stored value has to be resolved against
            // POA_DIR to find the copy.
            return finalPath.getFileName().toString();

        } catch (IOException e) {
            logger.error("Error saving POA document to folder", e);
            // Rewraps with an Arabic message prefix and keeps the cause; handleSave shows this
            // message in its error alert.
            throw new IOException("فشل في حفظ مستند التوكيل: " + e.getMessage(), e);
        }
    }

    /**
     * Sanitizes filename for filesystem compatibility
     */
    private String sanitizeFileName(String fileName) {
        // Null becomes "unknown". Invalid characters and whitespace runs become underscores and
        // runs of underscores then collapse, so "x  / y" turns into "x___y" and finally "x_y".
        if (fileName == null) return "unknown";

        // Replace invalid characters with underscores
        return fileName.replaceAll("[<>:\"/\\\\|?*]", "_")
                .replaceAll("\\s+", "_")
                .replaceAll("_+", "_")
                .trim();
    }

    /**
     * Callback interface for form events
     */
    public interface PowerOfAttorneyFormCallback {
        /**
         * Receives the filled record with its pending and deleted attachment lists; this form does
         * not persist the record itself.
         */
        void onPowerOfAttorneySaved(PowerOfAttorney poa);
        /**
         * Called by handleCancel before closeForm, either directly when nothing changed or after
         * the user confirms discarding changes.
         */
        void onFormCancelled();
    }
}
