package com.example.demo;

import com.example.demo.licensing.DeviceFingerprint;
import com.example.demo.licensing.License;
import com.example.demo.licensing.LicenseManager;
import com.example.demo.licensing.TrialManager;
import com.example.demo.service.AuditLogService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LogoManager;
import java.io.File;
import java.io.IOException;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    // FXML - Logo Settings
    @FXML private Button uploadHorizontalLogoButton;

    // FXML - License & Device ID Settings
    @FXML private Label settingsLicenseStatusBadge;
    @FXML private Label settingsLicenseRemainingLabel;
    @FXML private TextField settingsDeviceIdField;
    @FXML private TextField settingsLicenseKeyField;
    @FXML private Button settingsActivateLicenseButton;
    @FXML private Label settingsActivationStatusLabel;

    // Snapshot of license state collected off the FX thread.
    private static class LicenseStatusInfo {
        /**
         * This default matches the placeholder shown by setupLicenseSection. Both fingerprint
         * error texts begin with "خطأ", which is the prefix handleCopySettingsDeviceId checks
         * before copying; keep that prefix if the wording changes.
         */
        String deviceId = "جارٍ توليد معرف الجهاز...";
        License license;
        boolean isLicensed;
        TrialManager.TrialState trialState = TrialManager.TrialState.NO_TRIAL_STARTED;
        long[] timeDetails;   // [daysRemaining, hoursRemaining], valid only when TRIAL_VALID
        long secondsLeft;     // valid only when TRIAL_VALID
        boolean testMode;     // valid only when TRIAL_VALID
    }

    // ========== Logo Settings ==========

    @FXML
    private void handleUploadHorizontalLogo() {
        uploadLogo(true);
    }

    @FXML
    private void handleUploadVerticalLogo() {
        uploadLogo(false);
    }

    /**
     * Shared by both upload handlers. The flag picks the dialog title and which LogoManager save
     * method receives the file. On IOException the previews are not refreshed and an error alert
     * is shown.
     */
    private void uploadLogo(boolean isHorizontal) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(isHorizontal ? "اختر الشعار الأفقي" : "اختر الشعار العمودي");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("صور الشعارات", "*.png", "*.jpg", "*.jpeg", "*.svg"),
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

        // A cancelled dialog returns null, and then nothing is saved or shown.
        File selectedFile = fileChooser.showOpenDialog(uploadHorizontalLogoButton.getScene().getWindow());
        if (selectedFile != null) {
            try {
                if (isHorizontal) {
                    LogoManager.saveHorizontalLogo(selectedFile);
                } else {
                    LogoManager.saveVerticalLogo(selectedFile);
                }
                refreshLogoPreviews();
                showAlert(Alert.AlertType.INFORMATION, "تم", "تم رفع الشعار بنجاح");
            } catch (IOException e) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في حفظ الشعار: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleResetHorizontalLogo() {
        LogoManager.resetHorizontalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار الأفقي والعودة للافتراضي");
    }

    @FXML
    private void handleResetVerticalLogo() {
        LogoManager.resetVerticalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار العمودي والعودة للافتراضي");
    }

    // ========== License & Device ID ==========

    /**
     * Kick off the license section: show placeholder text, then refresh off the FX thread.
     */
    private void setupLicenseSection() {
        // FXML fields may be absent from the loaded layout, hence the null checks before use.
        if (settingsDeviceIdField != null) {
            settingsDeviceIdField.setText("جارٍ توليد معرف الجهاز...");
        }
        setLicenseBadgeState("جارٍ فحص الترخيص...", "license-badge-warn");
        refreshLicenseStatus();
    }

    /**
     * Collects the license snapshot in a background task and applies it
     * to the labels afterwards.
     */
    private void refreshLicenseStatus() {
        // On failure the device field, badge and remaining label each get an error text instead of
        // staying on the placeholders.
        BackgroundTask.of(this::collectLicenseStatus)
                .named("فحص الترخيص وتوليد معرف الجهاز")
                .onSuccess(this::renderLicenseStatus)
                .onError(e -> {
                    logger.error("Error collecting license status: " + e.getMessage());
                    if (settingsDeviceIdField != null) {
                        settingsDeviceIdField.setText("خطأ في توليد معرف الجهاز");
                    }
                    setLicenseBadgeState("تعذر فحص الترخيص", "license-badge-error");
                    if (settingsLicenseRemainingLabel != null) {
                        settingsLicenseRemainingLabel.setText("يرجى إعادة فتح النافذة للمحاولة مرة أخرى");
                    }
                })
                .run();
    }

    /** Compute the device fingerprint and license state. Must NOT touch the UI. */
    private LicenseStatusInfo collectLicenseStatus() {
        LicenseStatusInfo info = new LicenseStatusInfo();

        // A fingerprint failure is contained here, so the license and trial checks still run and
        // the snapshot is still rendered.
        try {
            info.deviceId = DeviceFingerprint.generate();
        } catch (Exception e) {
            info.deviceId = "خطأ في توليد معرف الجهاز";
            logger.error("Error generating device fingerprint: " + e.getMessage());
        }

        LicenseManager licenseManager = LicenseManager.getInstance();
        info.license = licenseManager.getCurrentLicense();
        info.isLicensed = licenseManager.isLicensed();

        // The trial is consulted only when no license is active. For a licensed device trialState
        // keeps its NO_TRIAL_STARTED default and the time fields stay unset.
        if (!info.isLicensed) {
            TrialManager trialManager = new TrialManager();
            info.trialState = trialManager.checkTrial();

            // timeDetails stays null unless the state is TRIAL_VALID. renderLicenseStatus reads
            // its two entries only in that same case.
            if (info.trialState == TrialManager.TrialState.TRIAL_VALID) {
                info.timeDetails = trialManager.getDetailedTimeRemaining();
                info.secondsLeft = trialManager.getSecondsRemaining();
                info.testMode = TrialManager.isTestMode();
            }
        }
        return info;
    }

    /** Apply a collected snapshot to the labels. */
    private void renderLicenseStatus(LicenseStatusInfo info) {
        if (settingsDeviceIdField != null) {
            settingsDeviceIdField.setText(info.deviceId);
        }

        // ===== Check if already licensed (permanent or timed) =====
        if (info.isLicensed && info.license != null) {
            if (info.license.isPermanent()) {
                // Permanent (lifetime) license is active
                setLicenseBadgeState("ترخيص دائم مفعّل", "license-badge-ok");
                settingsLicenseRemainingLabel.setText("مدى الحياة — لا حاجة لمفتاح جديد");
            } else {
                // Timed license is active
                long daysRemaining = info.license.getDaysUntilExpiration();
                setLicenseBadgeState("ترخيص مؤقت مفعّل", "license-badge-ok");
                settingsLicenseRemainingLabel.setText("متبقي: " + daysRemaining + " يوم");
            }

            // Disable activation controls when a permanent license is active
            if (settingsLicenseKeyField != null && info.license.isPermanent()) {
                settingsLicenseKeyField.setDisable(true);
                settingsLicenseKeyField.setPromptText("الترخيص الدائم مفعّل — لا حاجة لمفتاح جديد");
            }
            if (settingsActivateLicenseButton != null && info.license.isPermanent()) {
                settingsActivateLicenseButton.setDisable(true);
            }
            return;
        }

        // ===== Not licensed - check trial state =====
        switch (info.trialState) {
            case TRIAL_VALID:
                // Trial is active - show remaining time
                if (info.testMode) {
                    setLicenseBadgeState("نسخة تجريبية (وضع اختبار)", "license-badge-warn");
                    // In test mode the remaining time is shown in seconds rather than days and
                    // hours.
                    settingsLicenseRemainingLabel.setText("متبقي: " + info.secondsLeft + " ثانية");
                } else {
                    setLicenseBadgeState("نسخة تجريبية", "license-badge-warn");
                    // For example, timeDetails {2, 5} renders "متبقي: 2 يوم و 5 ساعة".
                    settingsLicenseRemainingLabel.setText("متبقي: " + info.timeDetails[0] + " يوم و " + info.timeDetails[1] + " ساعة");
                }
                break;

            case TRIAL_EXPIRED:
                setLicenseBadgeState("انتهت النسخة التجريبية", "license-badge-error");
                settingsLicenseRemainingLabel.setText("يرجى تفعيل مفتاح الترخيص للمتابعة");
                break;

            case TAMPER_DETECTED:
                setLicenseBadgeState("تم اكتشاف تلاعب", "license-badge-error");
                settingsLicenseRemainingLabel.setText("يرجى تفعيل مفتاح الترخيص");
                break;

            case NO_TRIAL_STARTED:
            default:
                setLicenseBadgeState("غير مفعّل", "license-badge-warn");
                settingsLicenseRemainingLabel.setText("أدخل مفتاح الترخيص للتفعيل");
                break;
        }
    }

    /** Updates the badge text and swaps its state CSS class (ok / warn / error). */
    private void setLicenseBadgeState(String text, String stateClass) {
        if (settingsLicenseStatusBadge == null) {
            return;
        }
        settingsLicenseStatusBadge.setText(text);
        // The prefix match also removes the base "license-badge" class, so it is re-added below
        // with the new state. The badge therefore always ends with exactly the base class plus one
        // state, e.g. ["license-badge", "license-badge-ok"], never a leftover warn or error.
        settingsLicenseStatusBadge.getStyleClass().removeIf(c -> c.startsWith("license-badge"));
        settingsLicenseStatusBadge.getStyleClass().addAll("license-badge", stateClass);
    }

    /** Updates the activation feedback label and swaps its state CSS class. */
    private void setActivationStatus(String text, String stateClass) {
        if (settingsActivationStatusLabel == null) {
            return;
        }
        settingsActivationStatusLabel.setText(text);
        // Only classes starting with "settings-activation-" are removed, so any other style
        // classes on the label survive. Each call leaves exactly one activation state class.
        settingsActivationStatusLabel.getStyleClass().removeIf(c -> c.startsWith("settings-activation-"));
        settingsActivationStatusLabel.getStyleClass().add(stateClass);
    }

    /**
     * Updates the license status display by querying LicenseManager.
     * Should be called after activating a license.
     */
    private void updateLicenseStatusDisplay() {
        refreshLicenseStatus();
    }

    /**
     * Copies the device ID to the system clipboard and shows a confirmation alert.
     */
    @FXML
    private void handleCopySettingsDeviceId() {
        if (settingsDeviceIdField != null) {
            String deviceId = settingsDeviceIdField.getText();
            // Rejects an empty field and any text starting with the error prefix, so error
            // messages are never copied as an ID.
            if (deviceId != null && !deviceId.isEmpty() && !deviceId.startsWith("خطأ")) {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(deviceId);
                clipboard.setContent(content);
                showAlert(Alert.AlertType.INFORMATION, "تم النسخ",
                        "تم نسخ معرف الجهاز إلى الحافظة.\nأرسله للمسؤول للحصول على مفتاح الترخيص.");
            } else {
                showAlert(Alert.AlertType.ERROR, "خطأ", "لا يمكن نسخ معرف الجهاز.");
            }
        }
    }

    /**
     * Activates a license key entered in the settings tab.
     */
    @FXML
    private void handleActivateFromSettings() {
        if (settingsLicenseKeyField == null) return;

        String licenseKey = settingsLicenseKeyField.getText();
        // Whitespace-only input counts as empty. The key is trimmed once more before activation.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "مفتاح مطلوب", "الرجاء إدخال مفتاح الترخيص.");
            setActivationStatus("مفتاح الترخيص مطلوب", "settings-activation-error");
            return;
        }

        // Sets the waiting state before the activateLicense call, which then overwrites it with
        // success or error.
        setActivationStatus("جاري التحقق من المفتاح...", "settings-activation-wait");

        boolean success = LicenseManager.getInstance().activateLicense(licenseKey.trim());

        if (success) {
            License activatedLicense = LicenseManager.getInstance().getCurrentLicense();
            // A null current license after a successful activation is reported as the timed type
            // ("مؤقت").
            String licenseType = activatedLicense != null && activatedLicense.isPermanent() ? "دائم" : "مؤقت";

            setActivationStatus("تم التفعيل بنجاح! نوع الترخيص: " + licenseType,
                    "settings-activation-success");
            // The field is cleared only on success, so an invalid key stays visible for
            // correction.
            settingsLicenseKeyField.clear();

            // Refresh license status display
            updateLicenseStatusDisplay();

            logger.info("License activated successfully from settings. Type: " + licenseType);
            // The audit entry records only the license type, not the key.
            AuditLogService.getInstance().record(
                    "LICENSE_ACTIVATE", "LICENSE", null,
                    "تفعيل ترخيص من الإعدادات | النوع=" + licenseType);

            showAlert(Alert.AlertType.INFORMATION, "تم التفعيل بنجاح",
                    "تم تفعيل الترخيص بنجاح!\nنوع الترخيص: " + licenseType +
                    "\n\nشكراً لشرائك البرنامج.");
        } else {
            setActivationStatus("المفتاح غير صالح أو لا يتطابق مع هذا الجهاز",
                    "settings-activation-error");
            logger.info("License activation failed from settings.");

            showAlert(Alert.AlertType.ERROR, "فشل التفعيل",
                    "مفتاح الترخيص غير صالح أو لا يتطابق مع هذا الجهاز.\n\n" +
                    "تأكد من:\n" +
                    "• صحة المفتاح المُدخل\n" +
                    "• أن المفتاح مُخصص لهذا الجهاز\n" +
                    "• أن المفتاح لم تنتهِ صلاحيته");
        }
    }

}
