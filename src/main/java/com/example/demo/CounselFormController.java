/*
 * Drives a form that either creates a new opposing counsel or edits an existing one, and reports
 * the result to a parent through CounselFormCallback. setEditingCounsel fills the fields from an
 * existing counsel; without it, save builds a new object. Save copies the trimmed field text onto
 * the counsel, passes it to the callback and resets the form. After that, each save starts a new
 * counsel unless editing is set again.
 */
package com.example.demo;

import com.example.demo.model.OpposingCounsel;
import com.example.demo.utilities.PhoneNumberFormatter;

import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounselFormController {

    private static final Logger logger = LoggerFactory.getLogger(CounselFormController.class);

    // FXML Components
    @FXML private VBox counselFormRoot;
    @FXML private TextField counselNameField;
    @FXML private TextField counselPhoneField;
    @FXML private TextField counselEmailField;
    @FXML private TextField counselFirmField;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Data members
    private OpposingCounsel editingCounsel = null;
    private CounselFormCallback callback;

    // Callback interface for parent communication
    public interface CounselFormCallback {
        void onCounselSaved(OpposingCounsel counsel);
        void onFormCancelled();
    }

    @FXML
    public void initialize() {
        logger.info("CounselFormController initialized");
        setupPhoneNumberFormatting();
    }

    /**
     * Set up phone number formatting with the default country code when the field loses focus
     */
    private void setupPhoneNumberFormatting() {
        // The null checks here and in the other field helpers let the controller work with a
        // layout that omits a field.
        if (counselPhoneField != null) {
            // When the field loses focus, a non-blank phone is rewritten by PhoneNumberFormatter
            // with the default country code; blank text is left alone.
            counselPhoneField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) { // Lost focus
                    String phone = counselPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        counselPhoneField.setText(formatted);
                    }
                }
            });
        }
    }

    public void setCallback(CounselFormCallback callback) {
        this.callback = callback;
    }

    public void setEditingCounsel(OpposingCounsel counsel) {
        this.editingCounsel = counsel;
        // The counsel must be non-null because its getters are read at once; null values become
        // empty field text.
        populateFormWithCounselData(counsel);
    }

    private void populateFormWithCounselData(OpposingCounsel counsel) {
        if (counselNameField != null) counselNameField.setText(nz(counsel.getName(), ""));
        if (counselPhoneField != null) counselPhoneField.setText(nz(counsel.getPhone(), ""));
        if (counselEmailField != null) counselEmailField.setText(nz(counsel.getEmail(), ""));
        if (counselFirmField != null) counselFirmField.setText(nz(counsel.getFirmName(), ""));
    }

    @FXML
    private void handleSave(ActionEvent event) {
        if (!validateFields()) {
            return;
        }

        // When editing, the object passed to setEditingCounsel is changed in place, so the parent
        // sees the new values through any reference it already holds.
        OpposingCounsel counsel = editingCounsel != null ? editingCounsel : new OpposingCounsel();
        updateCounselFromFields(counsel);

        if (callback != null) {
            callback.onCounselSaved(counsel);
        }

        // Clearing also drops editingCounsel, so a second save without calling setEditingCounsel
        // again creates a fresh counsel.
        clearForm();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (callback != null) {
            callback.onFormCancelled();
        }
        clearForm();
    }

    private boolean validateFields() {
        if (isFieldEmpty(counselNameField)) {
            showAlert("بيانات ناقصة", "الرجاء إدخال اسم المحامي على الأقل.");
            return false;
        }
        return true;
    }

    private void updateCounselFromFields(OpposingCounsel counsel) {
        counsel.setName(getFieldText(counselNameField));
        counsel.setPhone(getFieldText(counselPhoneField));
        counsel.setEmail(getFieldText(counselEmailField));
        counsel.setFirmName(getFieldText(counselFirmField));

        // Set timestamp if it's a new counsel
        if (counsel.getCreatedDate() == null) {
            // Only counsels without a creation time get one, so editing keeps the original
            // timestamp.
            counsel.setCreatedDate(LocalDateTime.now());
        }
    }

    public void clearForm() {
        if (counselNameField != null) counselNameField.clear();
        if (counselPhoneField != null) counselPhoneField.clear();
        if (counselEmailField != null) counselEmailField.clear();
        if (counselFirmField != null) counselFirmField.clear();
        editingCounsel = null;
    }

    // Utility methods
    private String nz(String value, String defaultValue) {
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }

    private boolean isFieldEmpty(TextField field) {
        // A missing field counts as empty, so without a name field every save fails validation.
        return field == null || field.getText().trim().isEmpty();
    }

    private String getFieldText(TextField field) {
        // An absent field yields an empty string rather than null.
        return field == null ? "" : field.getText().trim();
    }

    private void showAlert(String title, String message) {
        // The alert is queued with runLater, so validateFields returns false before the alert
        // appears, without waiting for the user to dismiss it.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
}
