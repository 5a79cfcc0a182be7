/*
 * Drives a JavaFX form that enters a new litigant or edits an existing one, together with the
 * litigant's roles and file attachments. initialize joins the two type radios into one group,
 * installs handlers, and shows either the individual or the company fields. setEditingLitigant
 * fills the form from a model object. handleSave checks that a name is present and copies the
 * fields into that same object or into a new one. It then joins the three role fields with pipes
 * and passes the result to the callback, and clearForm resets the fields, the attachment list and
 * the editing state. The callback must be set before save or cancel, or the entered data is simply
 * discarded.
 */
package com.example.demo;

import com.example.demo.model.Litigant;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.PhoneNumberFormatter;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LitigantFormController {
    private static final Logger logger = LoggerFactory.getLogger(LitigantFormController.class);
    
    // البيانات الأساسية للخصم
    @FXML private VBox litigantFormRoot;
    @FXML private Label formTitle;
    
    @FXML private TextField litigantNameField;
    @FXML private TextField litigantPhoneField;
    @FXML private TextField litigantSecondaryPhoneField;
    @FXML private TextField litigantEmailField;
    @FXML private TextField litigantNationalIdField;
    @FXML private TextField litigantCommercialRegisterField;
    @FXML private ComboBox<String> litigantMaritalStatusComboBox;
    @FXML private TextField litigantAddressField;
    
    @FXML private RadioButton litigantTypeIndividualRadio;
    @FXML private RadioButton litigantTypeCompanyRadio;
    
    @FXML private Label litigantIdLabel;
    @FXML private Label commercialRegisterLabel;
    @FXML private Label maritalStatusLabel;
    
    // صفة الخصم في الدعوى
    @FXML private TextField litigantRoleField;
    @FXML private ComboBox<String> litigantRoleComboBox;
    @FXML private TextField litigantAppealRoleField;
    @FXML private TextField litigantCassationRoleField;
    @FXML private Label litigantCassationRoleLabel;
    
    // حقول الأفراد والشركات المنفصلة
    @FXML private GridPane individualFieldsGrid;
    @FXML private GridPane companyFieldsGrid;
    
    @FXML private Label litigantAttachmentsCountLabel;
    
    /**
     * Created in setupToggleGroups so that selecting one type radio deselects the other.
     */
    private ToggleGroup litigantTypeToggleGroup;
    /**
     * Grows across repeated attach actions and is emptied only by clearForm. Save hands the
     * callback a copy, so clearing this list afterwards does not empty the list the parent
     * received.
     */
    private List<File> currentAttachments = new ArrayList<>();
    /**
     * Non-null while editing, so save writes into this object in place; clearForm sets it back to
     * null so the next save creates a fresh Litigant.
     */
    private Litigant editingLitigant = null;
    /**
     * May stay null; save and cancel then only clear the form.
     */
    private LitigantFormCallback callback;
    
    /**
     * Interface for communicating with parent controller
     */
    public interface LitigantFormCallback {
        /**
         * The role argument has the form primary|appeal|cassation, and the attachments list is a
         * new list that the form no longer touches.
         */
        void onLitigantSaved(Litigant litigant, String litigantRole, List<File> attachments);
        void onFormCancelled();
    }
    
    @FXML
    public void initialize() {
        // Must run before the visibility update below, which reads the individual radio; with
        // individual selected by default, the form opens with the company grid hidden.
        setupToggleGroups();
        setupEventHandlers();
        setupLitigantRoleComboBox();
        updateLitigantFieldsBasedOnType();
        updateCassationRoleVisibility();
    }
    
    /**
     * Update cassation role visibility based on app settings
     */
    private void updateCassationRoleVisibility() {
        // setManaged(false) together with setVisible(false) removes the cassation controls from
        // layout, so no empty gap remains.
        boolean shouldShow = AppSettings.shouldShowCassationRole();
        if (litigantCassationRoleField != null) {
            litigantCassationRoleField.setVisible(shouldShow);
            litigantCassationRoleField.setManaged(shouldShow);
        }
        if (litigantCassationRoleLabel != null) {
            litigantCassationRoleLabel.setVisible(shouldShow);
            litigantCassationRoleLabel.setManaged(shouldShow);
        }
        logger.info("Litigant cassation role visibility updated: {}", shouldShow);
    }
    
    /**
     * Update visibility of fields based on litigant type selection
     */
    private void updateLitigantFieldsBasedOnType() {
        boolean isIndividual = litigantTypeIndividualRadio.isSelected();
        
        if (individualFieldsGrid != null) {
            individualFieldsGrid.setVisible(isIndividual);
            individualFieldsGrid.setManaged(isIndividual);
        }
        if (companyFieldsGrid != null) {
            companyFieldsGrid.setVisible(!isIndividual);
            companyFieldsGrid.setManaged(!isIndividual);
        }
        
        // Clear fields that don't apply to the selected type
        if (isIndividual && litigantCommercialRegisterField != null) {
            litigantCommercialRegisterField.clear();
        } else if (!isIndividual) {
            if (litigantNationalIdField != null) {
                litigantNationalIdField.clear();
            }
            if (litigantMaritalStatusComboBox != null) {
                litigantMaritalStatusComboBox.getSelectionModel().clearSelection();
            }
        }
    }
    
    private void setupToggleGroups() {
        litigantTypeToggleGroup = new ToggleGroup();
        if (litigantTypeIndividualRadio != null)
            litigantTypeIndividualRadio.setToggleGroup(litigantTypeToggleGroup);
        if (litigantTypeCompanyRadio != null)
            litigantTypeCompanyRadio.setToggleGroup(litigantTypeToggleGroup);
        // Select individual by default
        litigantTypeIndividualRadio.setSelected(true);
    }
    
    private void setupEventHandlers() {
        // Litigant type selection
        if (litigantTypeIndividualRadio != null) {
            // Both radios run the same pair of updates: the ID label text first, then which grid
            // is shown and which other-type fields are cleared.
            litigantTypeIndividualRadio.setOnAction(e -> {
                updateLitigantIdLabel();
                updateLitigantFieldsBasedOnType();
            });
        }
        if (litigantTypeCompanyRadio != null) {
            litigantTypeCompanyRadio.setOnAction(e -> {
                updateLitigantIdLabel();
                updateLitigantFieldsBasedOnType();
            });
        }
        
        // Litigant role handling
        if (litigantRoleComboBox != null && litigantRoleField != null) {
            // The combo box works as a picker for the free-text role field: a chosen entry is
            // copied into the text field, which the user can still edit.
            litigantRoleComboBox.setOnAction(e -> {
                String selectedRole = litigantRoleComboBox.getValue();
                if (selectedRole != null && !selectedRole.isEmpty()) {
                    litigantRoleField.setText(selectedRole);
                    // Clear the selection after copying
                    javafx.application.Platform.runLater(() -> litigantRoleComboBox.setValue(null));
                }
            });
        }
        
        // Add phone number formatting on focus lost
        setupPhoneNumberFormatting();
    }
    
    private void setupPhoneNumberFormatting() {
        if (litigantPhoneField != null) {
            // Formats the number only when focus leaves the field. Blank input is left untouched,
            // and any other text is replaced by the formatter's result.
            litigantPhoneField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) {
                    String phone = litigantPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        litigantPhoneField.setText(formatted);
                    }
                }
            });
        }
        if (litigantSecondaryPhoneField != null) {
            litigantSecondaryPhoneField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) {
                    String phone = litigantSecondaryPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        litigantSecondaryPhoneField.setText(formatted);
                    }
                }
            });
        }
    }
    
    private void setupLitigantRoleComboBox() {
        if (litigantRoleComboBox != null) {
            litigantRoleComboBox.setPromptText("اختر من القائمة");
        }
    }

    
    private void updateLitigantIdLabel() {
        if (litigantIdLabel != null) {
            boolean isIndividual = litigantTypeIndividualRadio.isSelected();
            // Swaps the label between the individual and company identifier captions to match the
            // selected radio.
            litigantIdLabel.setText(isIndividual ? "رقم الهوية" : "السجل التجاري");
        }
    }
    
    /**
     * Set the callback for communicating with parent controller
     */
    public void setCallback(LitigantFormCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Set the litigant to be edited
     */
    public void setEditingLitigant(Litigant litigant, String role) {
        // Set before populating so that a later save updates this object instead of creating a new
        // one.
        this.editingLitigant = litigant;
        if (formTitle != null) {
            formTitle.setText("تعديل بيانات الخصم");
        }
        populateFormWithLitigantData(litigant, role);
    }
    
    /**
     * Populate form fields with litigant data for editing
     */
    private void populateFormWithLitigantData(Litigant litigant, String role) {
        // Basic info
        litigantNameField.setText(nz(litigant.getName(), ""));
        // nz turns a null or blank model value into an empty string, so setText never receives
        // null.
        litigantPhoneField.setText(nz(litigant.getPhone(), ""));
        if (litigantSecondaryPhoneField != null)
            litigantSecondaryPhoneField.setText(nz(litigant.getSecondaryPhone(), ""));
        if (litigantEmailField != null)
            litigantEmailField.setText(nz(litigant.getEmail(), ""));
        if (litigantAddressField != null)
            litigantAddressField.setText(nz(litigant.getAddress(), ""));
        
        // Litigant type
        if ("فرد".equals(litigant.getLitigantType())) {
            // setSelected here fires no action handler, so the grids and cleared fields are synced
            // by the visibility refresh at the end of this method.
            litigantTypeIndividualRadio.setSelected(true);
            if (litigantNationalIdField != null)
                litigantNationalIdField.setText(nz(litigant.getNationalId(), ""));
            // The model's marital status goes straight into the combo; a null value leaves nothing
            // selected.
            if (litigantMaritalStatusComboBox != null)
                litigantMaritalStatusComboBox.setValue(litigant.getMaritalStatus());
        } else {
            litigantTypeCompanyRadio.setSelected(true);
            if (litigantCommercialRegisterField != null)
                litigantCommercialRegisterField.setText(nz(litigant.getCommercialRegister(), ""));
        }
        
        // Role: the combined "primary|appeal|cassation" form fills the three role fields
        String[] roles = role != null ? role.split("\\|", -1) : new String[0];
        // The -1 limit keeps trailing empty parts, so "A|B|" gives three parts and clears the
        // cassation field to "". A plain "A" fills only the primary field, and a null role fills
        // none.
        if (litigantRoleField != null && roles.length > 0)
            litigantRoleField.setText(roles[0]);
        if (litigantAppealRoleField != null && roles.length > 1)
            litigantAppealRoleField.setText(roles[1]);
        if (litigantCassationRoleField != null && roles.length > 2)
            litigantCassationRoleField.setText(roles[2]);
        
        // Update field visibility based on the loaded type
        updateLitigantFieldsBasedOnType();
    }
    
    @FXML
    private void handleAttachFiles(ActionEvent event) {
        // The all-files filter is added first, so it is the filter the dialog starts with.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر الملفات المرفقة للخصم");
        
        // Set file filters
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
            new FileChooser.ExtensionFilter("ملفات PDF", "*.pdf"),
            new FileChooser.ExtensionFilter("ملفات Word", "*.doc", "*.docx"),
            new FileChooser.ExtensionFilter("ملفات الصور", "*.jpg", "*.jpeg", "*.png")
        );
        
        // Requires the form to be in a shown window, which becomes the owner of the dialog.
        Stage stage = (Stage) litigantFormRoot.getScene().getWindow();
        // Returns null when the dialog is cancelled, which the check below treats as no change.
        List<File> files = fileChooser.showOpenMultipleDialog(stage);
        
        if (files != null && !files.isEmpty()) {
            for (File file : files) {
                // Skips files that do not exist or cannot be read. contains compares File objects
                // by path, so picking the same path again adds it only once.
                if (file.exists() && file.canRead() && !currentAttachments.contains(file)) {
                    currentAttachments.add(file);
                }
            }
            updateAttachmentsCount();
        }
    }
    
    private void updateAttachmentsCount() {
        if (litigantAttachmentsCountLabel != null) {
            int count = currentAttachments.size();
            // For example, three attached files show as "3" followed by the attached-file caption,
            // and zero shows the no-attachments text.
            litigantAttachmentsCountLabel.setText(count == 0 ? "لا توجد مرفقات" : count + " ملف مرفق");
        }
    }
    
    @FXML
    private void handleSave(ActionEvent event) {
        // Only the name is required; every other field may be left empty.
        if (!validateFields()) {
            return;
        }
        
        // While editing, the fields are written onto the object that was passed in, so the parent
        // sees the changes in that same object.
        Litigant litigant = editingLitigant != null ? editingLitigant : new Litigant();
        updateLitigantFromFields(litigant);
        
        // The typed roles go back as "primary|appeal|cassation", the form the role savers split;
        // an empty primary role keeps the default.
        String role = nz(getFieldText(litigantRoleField), "مدعى عليه") + "|"
                + getFieldText(litigantAppealRoleField) + "|" + getFieldText(litigantCassationRoleField);
        
        // Example: with a blank primary role, appeal role B and a blank cassation role, the role
        // string is the default role followed by "|B|". That string splits back into three parts
        // when the litigant is edited again.
        if (callback != null) {
            callback.onLitigantSaved(litigant, role, new ArrayList<>(currentAttachments));
        }
        
        // Runs after the callback, so the parent has already received the litigant and the
        // attachment copy before the fields, the list and editingLitigant are reset.
        clearForm();
    }
    
    @FXML
    private void handleCancel(ActionEvent event) {
        // Edits reach the model only in handleSave, so cancelling leaves an edited litigant
        // exactly as it was.
        if (callback != null) {
            callback.onFormCancelled();
        }
        clearForm();
    }
    
    private boolean validateFields() {
        // Check litigant name
        if (isFieldEmpty(litigantNameField)) {
            showAlert("بيانات ناقصة", "الرجاء إدخال اسم الخصم على الأقل.");
            return false;
        }
        
        return true;
    }
    
    private void updateLitigantFromFields(Litigant litigant) {
        // getFieldText trims the text and returns "" for a missing field, so the model gets empty
        // strings rather than nulls for these values.
        litigant.setName(getFieldText(litigantNameField));
        litigant.setPhone(getFieldText(litigantPhoneField));
        litigant.setSecondaryPhone(getFieldText(litigantSecondaryPhoneField));
        litigant.setEmail(getFieldText(litigantEmailField));
        litigant.setAddress(getFieldText(litigantAddressField));
        
        // Litigant type and specific fields - only save fields that are visible
        boolean isIndividual = litigantTypeIndividualRadio.isSelected();
        litigant.setLitigantType(isIndividual ? "فرد" : "شركة");
        
        // Only the fields of the active type are stored; the other type's fields are set to null.
        // An individual with no marital status selected is stored with "", not null.
        if (isIndividual) {
            litigant.setNationalId(getFieldText(litigantNationalIdField));
            litigant.setMaritalStatus(getComboBoxValue(litigantMaritalStatusComboBox));
            litigant.setCommercialRegister(null); // Clear for individual
        } else {
            litigant.setCommercialRegister(getFieldText(litigantCommercialRegisterField));
            litigant.setNationalId(null); // Clear for company
            litigant.setMaritalStatus(null); // Clear for company
        }
        
        // Set only once, so editing keeps the original creation time.
        if (litigant.getCreatedDate() == null) {
            litigant.setCreatedDate(LocalDateTime.now());
        }
    }
    
    /**
     * Leaves the type radio as it is; the visibility refresh below then clears the other type's
     * fields again for that type.
     */
    public void clearForm() {
        // Clear basic info fields
        if (litigantNameField != null) litigantNameField.clear();
        if (litigantPhoneField != null) litigantPhoneField.clear();
        if (litigantSecondaryPhoneField != null) litigantSecondaryPhoneField.clear();
        if (litigantEmailField != null) litigantEmailField.clear();
        if (litigantNationalIdField != null) litigantNationalIdField.clear();
        if (litigantCommercialRegisterField != null) litigantCommercialRegisterField.clear();
        if (litigantMaritalStatusComboBox != null) litigantMaritalStatusComboBox.getSelectionModel().clearSelection();
        if (litigantAddressField != null) litigantAddressField.clear();
        
        // Clear role fields
        if (litigantRoleField != null) litigantRoleField.clear();
        if (litigantRoleComboBox != null) litigantRoleComboBox.getSelectionModel().clearSelection();
        if (litigantAppealRoleField != null) litigantAppealRoleField.clear();
        if (litigantCassationRoleField != null) litigantCassationRoleField.clear();
        
        // Refresh field visibility for the currently selected type
        updateLitigantFieldsBasedOnType();
        
        // Clear attachments
        currentAttachments.clear();
        updateAttachmentsCount();
        
        // Reset state
        editingLitigant = null;
    }
    
    // Utility methods
    private String nz(String value, String defaultValue) {
        // Returns the original value, not a trimmed one, when it is not blank; "  x " comes back
        // unchanged, while "   " or null gives the default.
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }
    
    private boolean isFieldEmpty(TextField field) {
        // A missing field counts as empty, so a check that relies on it fails instead of passing.
        return field == null || field.getText().trim().isEmpty();
    }
    
    private String getFieldText(TextField field) {
        return field == null ? "" : field.getText().trim();
    }
    
    private String getComboBoxValue(ComboBox<String> comboBox) {
        // Maps a missing combo box or one with no selection to "", never null.
        return (comboBox == null || comboBox.getValue() == null) ? "" : comboBox.getValue();
    }
    
    private void showAlert(String title, String message) {
        // The alert is queued and shown later, so validateFields has already returned false by the
        // time the warning appears.
        javafx.application.Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
}
