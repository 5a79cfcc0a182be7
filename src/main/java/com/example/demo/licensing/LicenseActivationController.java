/*
 * Runs the license activation dialog. When it opens, it shows this machine's fingerprint from
 * DeviceFingerprint so the user can copy it. When the user activates, it sends the trimmed key to
 * the LicenseManager singleton and then reads back the current license to show its type and
 * expiry. The status label's text and colour show each step. Errors and confirmations appear as
 * modal right-to-left alerts. The activatedSuccessfully flag is exposed through
 * isActivatedSuccessfully so callers can read the outcome, and setStage only adds a close-request
 * logger.
 */
package com.example.demo.licensing;

import java.time.format.DateTimeFormatter;

import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the License Activation dialog.
 * Handles user input of the activation key and interaction with LicenseManager.
 */
public class LicenseActivationController {

    private static final Logger logger = LoggerFactory.getLogger(LicenseActivationController.class);

    @FXML private TextField licenseKeyField;
    @FXML private TextField deviceIdField; // For displaying the device ID
    @FXML private Label statusLabel;
    @FXML private VBox licenseInfoBox; // Box to show current license details
    @FXML private Label licenseTypeLabel;
    @FXML private Label expirationLabel;

    private Stage stage;
    /**
     * Stays false until a key activates and a license can be read back. A rejected key or a
     * missing license sets it back to false, but an empty-input attempt leaves it unchanged.
     */
    private boolean activatedSuccessfully = false;
    private final DateTimeFormatter displayDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML
    public void initialize() {
        // Generate and display the device ID when the dialog opens
        try {
            String deviceId = DeviceFingerprint.generate();
            deviceIdField.setText(deviceId);
        } catch (DeviceIdentificationException e) {
            // This placeholder starts with the same word that handleCopyDeviceId checks for, so
            // the placeholder can never be copied as if it were a device ID.
            deviceIdField.setText("خطأ في توليد معرف الجهاز");
            showError("خطأ حرج", "لا يمكن توليد معرف الجهاز: " + e.getMessage());
        }
        licenseInfoBox.setVisible(false); // Hide license info initially
        // Binding managed to visible means the hidden box takes no layout space, so the dialog
        // collapses instead of leaving an empty gap.
        licenseInfoBox.managedProperty().bind(licenseInfoBox.visibleProperty());
        statusLabel.setText("الرجاء إدخال مفتاح الترخيص الذي حصلت عليه.");
        statusLabel.setStyle("");
    }

    @FXML
    private void handleCopyDeviceId() {
        String deviceId = deviceIdField.getText();
        // Blocks copying an empty field or the failure placeholder; the prefix test matches the
        // text set when fingerprint generation fails.
        if (deviceId != null && !deviceId.isEmpty() && !deviceId.startsWith("خطأ")) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(deviceId);
            clipboard.setContent(content);
            showInfo("تم النسخ", "تم نسخ معرف الجهاز إلى الحافظة.");
        } else {
            showError("خطأ", "لا يمكن نسخ معرف الجهاز.");
        }
    }

    @FXML
    private void handleActivate() {
        String key = licenseKeyField.getText();
        if (key == null || key.trim().isEmpty()) {
            showError("إدخال مطلوب", "الرجاء إدخال مفتاح الترخيص.");
            statusLabel.setText("مفتاح الترخيص مطلوب.");
            statusLabel.setStyle("-fx-text-fill: red;");
            return;
        }

        statusLabel.setText("جاري التحقق من المفتاح...");
        statusLabel.setStyle("-fx-text-fill: orange;");
        // Hides the details from an earlier success, so a stale type and expiry are not shown
        // while a new key is being checked.
        licenseInfoBox.setVisible(false); // Hide previous info

        // Attempt activation via LicenseManager
        boolean success = LicenseManager.getInstance().activateLicense(key.trim());

        // Success alone is not relied on: the current license is read back and must be non-null
        // before the type and expiry are shown and the flag is set.
        if (success) {
            License activatedLicense = LicenseManager.getInstance().getCurrentLicense();
            if (activatedLicense != null) {
                statusLabel.setText("تم تفعيل الترخيص بنجاح!");
                statusLabel.setStyle("-fx-text-fill: green;");
                showLicenseInfo(activatedLicense);
                activatedSuccessfully = true;
            } else {
                // Activation reported success but no license is available
                statusLabel.setText("خطأ داخلي بعد التفعيل.");
                statusLabel.setStyle("-fx-text-fill: red;");
                activatedSuccessfully = false;
            }
        } else {
            statusLabel.setText("مفتاح الترخيص غير صالح أو لا يتطابق مع هذا الجهاز.");
            statusLabel.setStyle("-fx-text-fill: red;");
            licenseInfoBox.setVisible(false);
            activatedSuccessfully = false;
            // Keep the dialog open for another attempt
        }
    }

    private void showLicenseInfo(License license) {
        if (license == null) {
            licenseInfoBox.setVisible(false);
            return;
        }

        // Permanence comes only from isPermanent, and a permanent license shows no expiry even if
        // a date is stored.
        licenseTypeLabel.setText("نوع الترخيص: " + (license.isPermanent() ? "دائم" : "مؤقت"));
        if (license.isPermanent()) {
            expirationLabel.setText("تاريخ الانتهاء: لا يوجد");
        } else if (license.getExpirationDate() != null) {
            // The yyyy-MM-dd pattern drops the time of day, so an expiry with hours and minutes
            // displays only its year, month and day.
            expirationLabel.setText("تاريخ الانتهاء: " + license.getExpirationDate().format(displayDateFormatter));
        } else {
            expirationLabel.setText("تاريخ الانتهاء: غير صالح"); // Temporary license without an expiration date
        }
        licenseInfoBox.setVisible(true);
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header leaves only the title and the content text, without the default header
        // area.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); // Style for RTL
        // showAndWait blocks until the user closes the alert. So in handleActivate, the status
        // updates that follow showError for an empty key run only after the alert is dismissed.
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); // Style for RTL
        alert.showAndWait();
    }

    // --- Methods to interact with the Stage ---
    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            // Log when the dialog is closed
            stage.setOnCloseRequest((WindowEvent event) -> {
                logger.info("Activation dialog closed.");
            });
        }
    }

    public boolean isActivatedSuccessfully() {
        // Reflects only the latest activation attempt that reached LicenseManager.
        return activatedSuccessfully;
    }
}
