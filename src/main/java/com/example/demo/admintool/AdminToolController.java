package com.example.demo.admintool;

import com.example.demo.licensing.LicenseException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the License Generation Admin Tool GUI.
 */
public class AdminToolController {

    private static final Logger logger = LoggerFactory.getLogger(AdminToolController.class);

    @FXML private TextField fingerprintField;
    @FXML private RadioButton temporaryRadio;
    @FXML private RadioButton permanentRadio;
    @FXML private Label expirationDateLabel;
    @FXML private DatePicker expirationDatePicker;
    @FXML private Button generateButton;
    @FXML private TextArea generatedKeyArea;
    @FXML private Label statusLabel;

    private ToggleGroup licenseTypeGroup;

    @FXML
    public void initialize() {
        // The group makes the two radios mutually exclusive. Exactly one stays selected, starting
        // with temporary.
        licenseTypeGroup = new ToggleGroup();
        temporaryRadio.setToggleGroup(licenseTypeGroup);
        permanentRadio.setToggleGroup(licenseTypeGroup);
        temporaryRadio.setSelected(true); // Default to temporary

        // Set default expiration date to one month from now
        expirationDatePicker.setValue(LocalDate.now().plusMonths(1));

        // Bind UI elements to state
        expirationDatePicker.disableProperty().bind(permanentRadio.selectedProperty());
        expirationDateLabel.disableProperty().bind(permanentRadio.selectedProperty()); // Visually disable label too

        statusLabel.setText("");
        generatedKeyArea.clear();
    }

    @FXML
    private void handleGenerateKey() {
        // Status and the previous key are cleared first, so a failed attempt never leaves an older
        // key available to copy.
        clearStatus();
        generatedKeyArea.clear();

        String fingerprint = fingerprintField.getText();
        if (fingerprint == null || fingerprint.trim().isEmpty()) {
            showError("الرجاء إدخال معرف الجهاز الخاص بالمستخدم."); // Please enter the user's computer fingerprint.
            fingerprintField.requestFocus();
            return;
        }
        // The trimmed value is what gets logged and passed to the generator.
        fingerprint = fingerprint.trim(); // Trim whitespace

        boolean isPermanent = permanentRadio.isSelected();
        // Stays null for permanent keys, and the generator receives null.
        LocalDateTime expirationDateTime = null;

        if (!isPermanent) {
            LocalDate selectedDate = expirationDatePicker.getValue();
            if (selectedDate == null) {
                showError("الرجاء تحديد تاريخ انتهاء للترخيص المؤقت."); // Please select an expiration date.
                expirationDatePicker.requestFocus();
                return;
            }
            // Set time to end of day for expiration
            expirationDateTime = LocalDateTime.of(selectedDate, LocalTime.MAX);
            // Only past dates are rejected. Today is accepted for the reason above.
            if (expirationDateTime.isBefore(LocalDateTime.now())) {
                showError("تاريخ الانتهاء المحدد يجب أن يكون في المستقبل."); // Expiration date must be in the future.
                expirationDatePicker.requestFocus();
                return;
            }
        }

        try {
            // Use the static method from LicenseKeyGeneratorAdmin
            logger.info("[ADMIN-TOOL] Generating key with Fingerprint: " + fingerprint + ", Permanent: " + isPermanent + ", Expiration: " + (expirationDateTime != null ? expirationDateTime : "N/A"));
            String generatedKey = LicenseKeyGeneratorAdmin.generateLicenseKey(fingerprint, expirationDateTime, isPermanent);
            generatedKeyArea.setText(generatedKey);
            showSuccess("تم توليد مفتاح الترخيص بنجاح."); // License key generated successfully.
        } catch (LicenseException e) { // Catch specific license errors first
            showError("فشل توليد المفتاح: " + e.getMessage()); // Key generation failed: [details]
            logger.error("License Generation Error: " + e.getMessage()); // Don't print stack trace for expected errors
        } catch (Exception e) { // Catch other unexpected errors
            showError("خطأ غير متوقع أثناء التوليد: " + e.getMessage()); // Unexpected error during generation: [details]
            logger.error("Unexpected error during key generation:");
            e.printStackTrace(); // Print stack trace for unexpected errors
        }
    }

    @FXML
    private void handleCopyKey() {
        String key = generatedKeyArea.getText();
        // Copy works only when a key is present. After a failed generation the area is empty, so
        // copy reports an error.
        if (key != null && !key.isEmpty()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(key);
            clipboard.setContent(content);
            showSuccess("تم نسخ المفتاح إلى الحافظة."); // License key copied to clipboard.
        } else {
            showError("لا يوجد مفتاح لنسخه."); // No key to copy.
        }
    }

    private void clearStatus() {
        statusLabel.setText("");
        // The color is reset because showError and showSuccess leave the label red or green.
        statusLabel.setTextFill(Color.BLACK); // Reset color
    }

    private void showError(String message) {
        statusLabel.setText("خطأ: " + message); // Error: [message]
        statusLabel.setTextFill(Color.RED);
    }

    private void showSuccess(String message) {
        statusLabel.setText(message);
        statusLabel.setTextFill(Color.GREEN);
    }
}
