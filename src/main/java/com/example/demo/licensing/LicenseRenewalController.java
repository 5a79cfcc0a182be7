/*
 * A JavaFX controller for a license screen that shows the current license state, takes a key to
 * renew or upgrade it, copies the device identifier, deactivates the license, refreshes on demand
 * and closes its window. initialize runs a fixed chain of setup steps, and updateLicenseInfo is
 * the central redraw that fans out to the label, indicator, UI-state and prompt helpers. That
 * redraw runs at startup, every five minutes, after a manual refresh, after a successful key
 * action and after deactivation. Key processing runs on a background thread and hands its result
 * back to the JavaFX application thread through Platform.runLater. The single LicenseManager
 * instance is the shared source of all license state.
 */
package com.example.demo.licensing;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

public class LicenseRenewalController {

    // === FXML Fields ===
    @FXML
    private Label currentLicenseTypeLabel;
    @FXML
    private Label currentExpirationLabel;
    @FXML
    private Label daysRemainingLabel;
    @FXML
    private TextField deviceIdField;
    @FXML
    private TextField licenseKeyField;
    @FXML
    private Label statusLabel;

    // التحكم في العمليات
    @FXML
    private RadioButton renewRadioButton;
    @FXML
    private RadioButton upgradeRadioButton;
    @FXML
    private VBox renewalOptionsBox;
    @FXML
    private Button deactivateButton;
    @FXML
    private Circle statusIndicator;
    @FXML
    private Label licenseStatusBadge;
    @FXML
    private Label licenseIdLabel;
    @FXML
    private Label urgencyIndicator;
    @FXML
    private Label lastUpdateLabel;
    /**
     * This group may be left null when the FXML does not declare one; setupRadioButtonGroups then
     * builds it in code, so later methods can rely on it being present.
     */
    @FXML
    private ToggleGroup licenseActionGroup;

    // === Services & Configuration ===
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Formats the last-refresh label with a 24-hour clock: year/month/day, then a dash, then hours
     * and minutes.
     */
    private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd - HH:mm");
    /**
     * Obtained once when the controller is constructed. Every read, the deactivate-button binding
     * and the background key processing all go through this one reference.
     */
    private final LicenseManager licenseManager = LicenseManager.getInstance();

    // === Auto-refresh ===
    private Timeline refreshTimeline;

    /**
     * 🚀 تهيئة الكونترولر مع واجهة محسنة
     */
    @FXML
    public void initialize() {
        // The order matters. The toggle group must exist before updateLicenseInfo, because
        // updateUIState selects a radio button and updatePromptText reads the group. The device id
        // must be filled before updateLicenseInfo, because generateDisplayLicenseId reads
        // deviceIdField.
        setupRadioButtonGroups();
        setupDeviceId();
        setupBindings();
        setupAutoRefresh();
        // The timeline's first tick comes only after five minutes, so this call fills the screen
        // immediately.
        updateLicenseInfo();
        updateLastRefreshTime();
    }

    /**
     * مجموعة الأزرار الإذاعية للخيارات
     */
    private void setupRadioButtonGroups() {
        // إذا لم يتم تعريف ToggleGroup في FXML، ننشئه برمجياً
        if (licenseActionGroup == null) {
            // Runs only when the FXML supplied no group. Putting both buttons in one group makes
            // selecting one deselect the other.
            licenseActionGroup = new ToggleGroup();
            renewRadioButton.setToggleGroup(licenseActionGroup);
            upgradeRadioButton.setToggleGroup(licenseActionGroup);
        }

        // تحديث النص التوضيحي عند تغيير الخيار
        licenseActionGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // The listener fires on any selection change, including the programmatic setSelected
            // calls in updateUIState, so the prompt text follows both user and code changes.
            updatePromptText();
            updateActionButtonText();
        });
    }

    /**
     * إعداد معرف الجهاز
     */
    private void setupDeviceId() {
        try {
            // On success the field holds the generated id, which the display license id and the
            // copy handler both read later.
            String deviceId = DeviceFingerprint.generate();
            deviceIdField.setText(deviceId);
        } catch (DeviceIdentificationException e) {
            // This error text starts with the same word that handleCopyDeviceId checks for, so
            // that handler refuses to copy it.
            deviceIdField.setText("خطأ في توليد معرف الجهاز");
            // During initialize the field is usually not yet in a scene, so showAlertInternal
            // shows this alert without an owner window.
            showAlert(Alert.AlertType.ERROR, "خطأ حرج",
                    "لا يمكن توليد معرف الجهاز: " + e.getMessage());
        }
    }

    /**
     * إعداد عناصر التحكم المرتبطة
     */
    private void setupBindings() {
        // The visibility binding depends only on currentLicenseProperty. It is recomputed when
        // that property changes, and at that moment it also consults isLicensed.
        deactivateButton.visibleProperty().bind(
                Bindings.createBooleanBinding(() -> licenseManager.currentLicenseProperty().get() != null && licenseManager.isLicensed()
                        , licenseManager.currentLicenseProperty()));

        // Binding managed to visible makes the hidden button take no layout space instead of
        // leaving a gap.
        deactivateButton.managedProperty().bind(deactivateButton.visibleProperty());
    }

    /**
     * 🔄 إعداد التحديث التلقائي
     */
    private void setupAutoRefresh() {
        // KeyFrame handlers run on the JavaFX application thread, so the updates may touch
        // controls directly.
        refreshTimeline = new Timeline(new KeyFrame(Duration.minutes(5), e -> {
            updateLicenseInfo();
            updateLastRefreshTime();
        }));
        // INDEFINITE repeats the five-minute cycle until stop is called.
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();
    }

    /**
     * 📊 تحديث معلومات الترخيص المحسن
     */
    private void updateLicenseInfo() {
        // The license and its validity are read once and passed to all three helpers, so they all
        // render the same snapshot even if the manager changes meanwhile.
        License currentLicense = licenseManager.getCurrentLicense();
        boolean licenseActiveAndValid = licenseManager.isLicensed();

        updateBasicLicenseInfo(currentLicense, licenseActiveAndValid);
        updateStatusIndicators(currentLicense, licenseActiveAndValid);
        updateUIState(currentLicense, licenseActiveAndValid);
        // Called explicitly because setSelected in updateUIState fires the listener only when the
        // selection actually changes; if renew was already selected, no event fires.
        updatePromptText();
    }

    /**
     * تحديث المعلومات الأساسية للترخيص
     */
    private void updateBasicLicenseInfo(License currentLicense, boolean isValid) {
        // Both checks are required: a non-null license that the manager does not consider licensed
        // is shown as not activated.
        if (isValid && currentLicense != null) {
            currentLicenseTypeLabel.setText(
                    currentLicense.isPermanent() ? "ترخيص دائم" : "ترخيص مؤقت"
            );

            // معرف الترخيص
            String licenseId = generateDisplayLicenseId(currentLicense);
            // The displayed id is built from the device field and the current year, not from data
            // stored in the license.
            licenseIdLabel.setText(licenseId);

            if (currentLicense.isPermanent()) {
                currentExpirationLabel.setText("لا ينتهي");
                daysRemainingLabel.setText("غير محدود");
                urgencyIndicator.setText("✅");
                urgencyIndicator.setStyle("-fx-text-fill: #10b981;");
            } else {
                // A temporary license with no expiration date shows the invalid text rather than
                // throwing on format.
                currentExpirationLabel.setText(
                        currentLicense.getExpirationDate() != null ?
                                currentLicense.getExpirationDate().format(dateFormatter) : "غير صالح"
                );

                long daysRemaining = currentLicense.getDaysUntilExpiration();
                daysRemainingLabel.setText(daysRemaining + " يوم");
                // The colour tiers are the same as the status badge: above 30 days green, 8 to 30
                // amber, 7 or fewer red.
                updateUrgencyIndicator(daysRemaining);
            }
        } else {
            // Every label is reset so values from an earlier valid license do not linger after
            // deactivation or expiry.
            currentLicenseTypeLabel.setText("غير مفعل");
            currentExpirationLabel.setText("-");
            daysRemainingLabel.setText("-");
            licenseIdLabel.setText("-");
            urgencyIndicator.setText("❌");
            urgencyIndicator.setStyle("-fx-text-fill: #ef4444;");
        }
    }

    /**
     * تحديث مؤشرات الحالة المرئية
     */
    private void updateStatusIndicators(License currentLicense, boolean isValid) {
        if (isValid && currentLicense != null) {
            if (currentLicense.isPermanent()) {
                // ترخيص دائم - أخضر مطلق
                statusIndicator.setStyle("-fx-fill: #10b981;");
                licenseStatusBadge.setText("دائم");
                licenseStatusBadge.setStyle(
                        "-fx-background-color: #dcfce7; -fx-text-fill: #166534; " +
                                "-fx-padding: 6 12; -fx-background-radius: 20; " +
                                "-fx-font-weight: 600; -fx-font-size: 12px;"
                );
            } else {
                // The three tiers are tested in order. For example, 31 days gives active and
                // green, 30 gives warning and amber, and 7, 0 or a negative count gives critical
                // and red.
                long daysRemaining = currentLicense.getDaysUntilExpiration();
                if (daysRemaining > 30) {
                    // أخضر - آمن
                    statusIndicator.setStyle("-fx-fill: #10b981;");
                    licenseStatusBadge.setText("نشط");
                    licenseStatusBadge.setStyle(
                            "-fx-background-color: #dcfce7; -fx-text-fill: #166534; " +
                                    "-fx-padding: 6 12; -fx-background-radius: 20; " +
                                    "-fx-font-weight: 600; -fx-font-size: 12px;"
                    );
                } else if (daysRemaining > 7) {
                    // برتقالي - تحذير
                    statusIndicator.setStyle("-fx-fill: #f59e0b;");
                    licenseStatusBadge.setText("تحذير");
                    licenseStatusBadge.setStyle(
                            "-fx-background-color: #fef3c7; -fx-text-fill: #92400e; " +
                                    "-fx-padding: 6 12; -fx-background-radius: 20; " +
                                    "-fx-font-weight: 600; -fx-font-size: 12px;"
                    );
                } else {
                    // أحمر - حرج
                    statusIndicator.setStyle("-fx-fill: #ef4444;");
                    licenseStatusBadge.setText("حرج");
                    licenseStatusBadge.setStyle(
                            "-fx-background-color: #fee2e2; -fx-text-fill: #991b1b; " +
                                    "-fx-padding: 6 12; -fx-background-radius: 20; " +
                                    "-fx-font-weight: 600; -fx-font-size: 12px;"
                    );
                }
            }
        } else {
            // غير مفعل - رمادي
            statusIndicator.setStyle("-fx-fill: #6b7280;");
            licenseStatusBadge.setText("غير مفعل");
            licenseStatusBadge.setStyle(
                    "-fx-background-color: #f3f4f6; -fx-text-fill: #374151; " +
                            "-fx-padding: 6 12; -fx-background-radius: 20; " +
                            "-fx-font-weight: 600; -fx-font-size: 12px;"
            );
        }
    }

    /**
     * 🎛️ تحديث حالة واجهة المستخدم
     */
    private void updateUIState(License currentLicense, boolean isValid) {
        // Three states are checked in order: a valid permanent license, a valid temporary license,
        // then no valid license.
        if (isValid && currentLicense != null && currentLicense.isPermanent()) {
            // ترخيص دائم مفعل
            renewalOptionsBox.setDisable(true);
            statusLabel.setText("لديك ترخيص دائم مفعل - لا حاجة للتجديد");
            statusLabel.setStyle(
                    "-fx-text-fill: #10b981; " +
                            "-fx-background-color: #dcfce7; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );
            licenseKeyField.clear();
        } else if (isValid && currentLicense != null) {
            // ترخيص مؤقت مفعل
            renewalOptionsBox.setDisable(false);
            // Selecting renew may fire the toggle listener, which redraws the prompt text.
            renewRadioButton.setSelected(true); // افتراضي: التجديد
            statusLabel.setText("يمكنك تجديد الترخيص المؤقت أو ترقيته إلى دائم");
            statusLabel.setStyle(
                    "-fx-text-fill: #64748b; " +
                            "-fx-background-color: #f1f5f9; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );
        } else {
            // لا يوجد ترخيص - مفتوح للإدخال الكامل
            renewalOptionsBox.setDisable(false);
            // The no-license case also defaults to renew, which processLicenseKey handles with
            // activateLicense.
            renewRadioButton.setSelected(true); // افتراضي: تفعيل جديد
            statusLabel.setText("الرجاء إدخال مفتاح ترخيص صالح لتفعيل البرنامج");
            statusLabel.setStyle(
                    "-fx-text-fill: #ef4444; " +
                            "-fx-background-color: #fee2e2; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );
        }
    }

    /**
     * تحديث مؤشر الإلحاح
     */
    private void updateUrgencyIndicator(long daysRemaining) {
        // These thresholds match updateStatusIndicators, so the icon, the day-count colour and the
        // badge always agree for the same day count.
        if (daysRemaining > 30) {
            urgencyIndicator.setText("✅");
            urgencyIndicator.setStyle("-fx-text-fill: #10b981;");
            daysRemainingLabel.setStyle(
                    "-fx-font-weight: 700; -fx-text-fill: #10b981; -fx-font-size: 18px;");
        } else if (daysRemaining > 7) {
            urgencyIndicator.setText("⚠");
            urgencyIndicator.setStyle("-fx-text-fill: #f59e0b;");
            daysRemainingLabel.setStyle(
                    "-fx-font-weight: 700; -fx-text-fill: #f59e0b; -fx-font-size: 18px;");
        } else {
            urgencyIndicator.setText("🚨");
            urgencyIndicator.setStyle("-fx-text-fill: #ef4444;");
            daysRemainingLabel.setStyle(
                    "-fx-font-weight: 700; -fx-text-fill: #ef4444; -fx-font-size: 18px;");
        }
    }

    /**
     * تحديث النص التوضيحي حسب الخيار المختار
     */
    private void updatePromptText() {
        // Null when no toggle is selected, which falls through to the last prompt.
        Toggle selectedToggle = licenseActionGroup.getSelectedToggle();

        // The manager is queried directly rather than through the caller's snapshot. A permanent
        // license overrides whatever action is selected.
        boolean isPermanentActive = licenseManager.isPermanentLicense();

        if (isPermanentActive) {
            licenseKeyField.setPromptText("الترخيص الدائم مفعل - لا حاجة لمفتاح جديد");
        } else if (selectedToggle == renewRadioButton) {
            licenseKeyField.setPromptText("أدخل مفتاح التجديد المؤقت الذي حصلت عليه من المسؤول");
        } else if (selectedToggle == upgradeRadioButton) {
            licenseKeyField.setPromptText("أدخل مفتاح الترخيص الدائم للترقية (مدى الحياة)");
        } else {
            licenseKeyField.setPromptText("اختر نوع الإجراء أولاً ثم أدخل المفتاح المناسب");
        }
    }

    /**
     * مكان محجوز لتحديث نص الزر حسب الخيار المختار؛ فارغ حالياً
     */
    private void updateActionButtonText() {
    }

    /**
     * توليد معرف ترخيص للعرض
     */
    private String generateDisplayLicenseId(License license) {
        String deviceId = deviceIdField.getText();
        // An id is built only when the field holds more than 8 characters; null, empty or short
        // text gives the fallback.
        if (deviceId != null && deviceId.length() > 8) {
            String prefix = license.isPermanent() ? "PERM" : "TEMP";
            String year = String.valueOf(LocalDate.now().getYear());
            // Takes the first six characters, uppercased. For example, the device id abcdef123456
            // with a permanent license gives PERM-<current year>-ABCDEF.
            String deviceHash = deviceId.substring(0, 6).toUpperCase();

            return String.format("%s-%s-%s", prefix, year, deviceHash);
        }
        return "LIC-UNKNOWN";
    }

    /**
     * تحديث وقت آخر تحديث
     */
    private void updateLastRefreshTime() {
        // Guarded because this label is optional in the FXML.
        if (lastUpdateLabel != null) {
            String timestamp = timestampFormatter.format(LocalDateTime.now());
            lastUpdateLabel.setText("آخر تحديث: " + timestamp);
        }
    }

    // === 🎯 الأحداث المحسنة ===

    /**
     * 📋 نسخ معرف الجهاز إلى الحافظة
     */
    @FXML
    private void handleCopyDeviceId() {
        String deviceId = deviceIdField.getText();
        // Rejects null, empty, or the error text that setupDeviceId writes when fingerprinting
        // fails.
        if (deviceId != null && !deviceId.isEmpty() && !deviceId.startsWith("خطأ")) {
            ClipboardContent content = new ClipboardContent();
            content.putString(deviceId);
            Clipboard.getSystemClipboard().setContent(content);

            // رسالة مؤقتة
            String originalText = deviceIdField.getPromptText();
            deviceIdField.setPromptText("✅ تم النسخ!");

            // A one-shot timeline: after two seconds its handler runs once on the FX thread and
            // puts back the saved prompt.
            Timeline resetPrompt = new Timeline(new KeyFrame(Duration.seconds(2),
                    e -> deviceIdField.setPromptText(originalText)));
            resetPrompt.play();

            showAlert(Alert.AlertType.INFORMATION, "تم النسخ",
                    "تم نسخ معرف الجهاز إلى الحافظة.\n" +
                            "يمكنك الآن إرساله للمسؤول للحصول على مفتاح الترخيص.");
        } else {
            showAlert(Alert.AlertType.ERROR, "خطأ في النسخ",
                    "لا يمكن نسخ معرف الجهاز - تأكد من صحة المعرف.");
        }
    }

    /**
     * 🔄 معالج العملية الرئيسي المطور
     */
    @FXML
    private void handleLicenseAction() {
        String licenseKey = licenseKeyField.getText();

        // A null or whitespace-only key stops here, before any call to the manager.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "مفتاح مطلوب",
                    "الرجاء إدخال مفتاح الترخيص قبل المتابعة.");
            statusLabel.setText("⚠ مفتاح الترخيص مطلوب");
            statusLabel.setStyle(
                    "-fx-text-fill: #ef4444; " +
                            "-fx-background-color: #fee2e2; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );
            return;
        }

        // The trimmed key is what the manager receives, so surrounding spaces pasted with a key do
        // not affect validation.
        String finalLicenseKey = licenseKey.trim();

        // تحديد نوع العملية بدقة
        Toggle selectedAction = licenseActionGroup.getSelectedToggle();

        // Nothing is sent without a selected action, because processLicenseKey picks its branch by
        // comparing this toggle with the two radio buttons.
        if (selectedAction == null) {
            showAlert(Alert.AlertType.ERROR, "اختيار مطلوب",
                    "الرجاء اختيار نوع الإجراء (تجديد أو ترقية) أولاً.");
            return;
        }

        // تحديث حالة التحميل
        statusLabel.setText("🔄 جاري التحقق من صحة المفتاح...");
        statusLabel.setStyle(
                "-fx-text-fill: #f59e0b; " +
                        "-fx-background-color: #fef3c7; " +
                        "-fx-padding: 12px 16px; " +
                        "-fx-background-radius: 8px;"
        );

        // تنفيذ العملية في خيط منفصل
        CompletableFuture.runAsync(() -> {
            processLicenseKey(finalLicenseKey, selectedAction);
        });
    }

    /**
     * معالجة مفتاح الترخيص حسب النوع المختار
     */
    private void processLicenseKey(String licenseKey, Toggle selectedAction) {
        boolean success = false;
        String message = "";
        String style = "";

        try {
            // Toggles are compared by identity with the injected radio buttons.
            if (selectedAction == renewRadioButton) {
                // 🔄 تجديد الترخيص المؤقت
                success = licenseManager.activateLicense(licenseKey);

                // After a successful activation, the renew path checks the resulting license, so a
                // permanent key entered under renew is reported as permanent rather than
                // temporary.
                if (success) {
                    License resultingLicense = licenseManager.getCurrentLicense();
                    if (resultingLicense != null && !resultingLicense.isPermanent()) {
                        message = "✅ تم تفعيل/تجديد الترخيص المؤقت بنجاح";
                        style = "-fx-text-fill: #166534; -fx-background-color: #dcfce7; " +
                                "-fx-padding: 12px 16px; -fx-background-radius: 8px;";
                    } else if (resultingLicense != null && resultingLicense.isPermanent()) {
                        message = "🎉 تم تفعيل ترخيص دائم بنجاح! (مدى الحياة)";
                        style = "-fx-text-fill: #166534; -fx-background-color: #dcfce7; " +
                                "-fx-padding: 12px 16px; -fx-background-radius: 8px;";
                    }
                } else {
                    message = "❌ فشل التفعيل - المفتاح غير صالح أو لا يطابق هذا الجهاز";
                    style = "-fx-text-fill: #991b1b; -fx-background-color: #fee2e2; " +
                            "-fx-padding: 12px 16px; -fx-background-radius: 8px;";
                }

            } else if (selectedAction == upgradeRadioButton) {
                // ⬆ ترقية إلى ترخيص دائم
                License current = licenseManager.getCurrentLicense();

                // upgradeToPermanent is used only when a valid temporary license exists. Otherwise
                // the key goes to activateLicense as a fresh activation.
                if (current != null && !current.isPermanent() && licenseManager.isLicensed()) {
                    // ترقية من مؤقت إلى دائم
                    success = licenseManager.upgradeToPermanent(licenseKey);
                    message = success ?
                            "🎉 تمت الترقية إلى ترخيص دائم بنجاح!" :
                            "❌ فشلت الترقية - تأكد من صحة مفتاح الترخيص الدائم";
                } else {
                    // تفعيل جديد (abnormal case: محاولة ترقية بدون ترخيص مؤقت مفعل)
                    success = licenseManager.activateLicense(licenseKey);
                    // Success here means only that activation worked. A non-permanent key still
                    // counts as success, so the warning message below is shown with the success
                    // style and in the success alert.
                    if (success) {
                        License resultingLicense = licenseManager.getCurrentLicense();
                        message = resultingLicense != null && resultingLicense.isPermanent() ?
                                "🎉 تم تفعيل ترخيص دائم بنجاح!" :
                                "⚠ تم التفعيل لكن المفتاح ليس دائماً - استخدم خيار التجديد";
                    } else {
                        message = "❌ فشل تفعيل الترخيص الدائم - تحقق من صحة المفتاح";
                    }
                }

                // One style covers both upgrade sub-branches and is chosen only by the success
                // flag.
                style = success ?
                        "-fx-text-fill: #166534; -fx-background-color: #dcfce7; " +
                                "-fx-padding: 12px 16px; -fx-background-radius: 8px;" :
                        "-fx-text-fill: #991b1b; -fx-background-color: #fee2e2; " +
                                "-fx-padding: 12px 16px; -fx-background-radius: 8px;";
            }

        } catch (Exception e) {
            // Any exception from the manager becomes a failure message here instead of being lost
            // on the background thread.
            message = "💥 حدث خطأ غير متوقع: " + e.getMessage();
            style = "-fx-text-fill: #991b1b; -fx-background-color: #fee2e2; " +
                    "-fx-padding: 12px 16px; -fx-background-radius: 8px;";
        }

        // نسخ القيم للاستخدام في Platform.runLater
        final boolean finalSuccess = success;
        final String finalMessage = message;
        final String finalStyle = style;

        // تحديث واجهة المستخدم في الخيط الرئيسي
        javafx.application.Platform.runLater(() -> {
            statusLabel.setText(finalMessage);
            statusLabel.setStyle(finalStyle);

            if (finalSuccess) {
                // On success the key is cleared and updateLicenseInfo re-reads the manager. That
                // redraw may change the options box, the selection and the prompt.
                licenseKeyField.clear();
                updateLicenseInfo();
                showAlert(Alert.AlertType.INFORMATION, "نجح التفعيل", finalMessage);
            } else {
                showAlert(Alert.AlertType.ERROR, "فشل التفعيل", finalMessage);
            }

            // The refresh time is updated on both success and failure.
            updateLastRefreshTime();
        });
    }

    /**
     * 🗑️ إلغاء تفعيل الترخيص
     */
    @FXML
    private void handleDeactivate() {
        // Built here rather than through showAlert because this dialog must return the user's
        // choice.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد إلغاء التفعيل");
        confirmAlert.setHeaderText("تأكيد إلغاء تفعيل الترخيص");
        confirmAlert.setContentText(
                "هل أنت متأكد من رغبتك في إلغاء تفعيل الترخيص الحالي؟\n\n" +
                        "سيؤدي هذا إلى:\n" +
                        "• إزالة الترخيص من هذا الجهاز\n" +
                        "• الحاجة لإعادة التفعيل لاحقاً\n" +
                        "• توقف عمل البرنامج"
        );

        // تطبيق RTL على التنبيه
        confirmAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // Blocks until the dialog closes. Cancelling or closing the window yields something other
        // than OK, and then nothing changes.
        Optional<ButtonType> result = confirmAlert.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            statusLabel.setText("🔄 جاري إلغاء التفعيل...");
            statusLabel.setStyle(
                    "-fx-text-fill: #f59e0b; " +
                            "-fx-background-color: #fef3c7; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );

            // Unlike key processing, deactivation runs synchronously on the FX thread, and its
            // boolean result picks the branch.
            if (licenseManager.deactivateLicense()) {
                showAlert(Alert.AlertType.INFORMATION, "تم بنجاح",
                        "تم إلغاء تفعيل الترخيص بنجاح.\n" +
                                "يمكنك إعادة التفعيل في أي وقت بمفتاح صالح.");

                statusLabel.setText("✅ تم إلغاء تفعيل الترخيص");
                statusLabel.setStyle(
                        "-fx-text-fill: #64748b; " +
                                "-fx-background-color: #f1f5f9; " +
                                "-fx-padding: 12px 16px; " +
                                "-fx-background-radius: 8px;"
                );

                // The redraw resets the labels to the not-activated state. The deactivate button
                // updates through its binding if currentLicenseProperty changes.
                updateLicenseInfo();
            } else {
                statusLabel.setText("❌ فشل إلغاء التفعيل - تحقق من أذونات النظام");
                statusLabel.setStyle(
                        "-fx-text-fill: #991b1b; " +
                                "-fx-background-color: #fee2e2; " +
                                "-fx-padding: 12px 16px; " +
                                "-fx-background-radius: 8px;"
                );

                showAlert(Alert.AlertType.ERROR, "خطأ في إلغاء التفعيل",
                        "حدث خطأ أثناء إلغاء تفعيل الترخيص.\n" +
                                "قد تكون المشكلة في أذونات الملفات أو النظام.");
            }
        }
    }

    /**
     * 🔄 تحديث يدوي للبيانات
     */
    @FXML
    private void handleRefresh() {
        statusLabel.setText("🔄 جاري تحديث بيانات الترخيص...");
        statusLabel.setStyle(
                "-fx-text-fill: #f59e0b; " +
                        "-fx-background-color: #fef3c7; " +
                        "-fx-padding: 12px 16px; " +
                        "-fx-background-radius: 8px;"
        );

        // تحديث بعد تأخير بسيط
        Timeline refreshDelay = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            // Runs once after a 500 ms delay on the FX thread. updateLicenseInfo writes its own
            // status text through updateUIState, and the lines below then overwrite it.
            updateLicenseInfo();
            updateLastRefreshTime();

            statusLabel.setText("✅ تم تحديث البيانات بنجاح");
            statusLabel.setStyle(
                    "-fx-text-fill: #166534; " +
                            "-fx-background-color: #dcfce7; " +
                            "-fx-padding: 12px 16px; " +
                            "-fx-background-radius: 8px;"
            );
        }));
        // A one-shot timeline. The handler shows the success text whatever license state
        // updateLicenseInfo found.
        refreshDelay.play();
    }

    /**
     * ❌ إغلاق النافذة
     */
    @FXML
    private void handleClose() {
        // إيقاف التحديث التلقائي
        if (refreshTimeline != null) {
            // Stopped first so the five-minute timeline does not keep firing after the window is
            // gone.
            refreshTimeline.stop();
        }

        // إغلاق النافذة
        Stage stage = (Stage) deviceIdField.getScene().getWindow();
        // The window is reached through deviceIdField, so that field must be in a shown scene when
        // this handler runs.
        if (stage != null) {
            stage.close();
        }
    }

    // === 🛠️ Utility Methods ===

    /**
     * عرض تنبيه محسن مع دعم RTL
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        // التحقق من أننا في خيط JavaFX الرئيسي
        if (!javafx.application.Platform.isFxApplicationThread()) {
            // Alerts must be created and shown on the FX thread, so calls from other threads are
            // re-posted there. Calls already on that thread show the alert immediately and block
            // until it closes.
            javafx.application.Platform.runLater(() -> showAlertInternal(type, title, content));
        } else {
            showAlertInternal(type, title, content);
        }
    }

    /**
     * الطريقة الداخلية لعرض التنبيه
     */
    private void showAlertInternal(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // With a null header, the dialog shows only the title and the content text.
        alert.setHeaderText(null);
        alert.setContentText(content);

        // تطبيق RTL
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // تحسين الخط للنصوص العربية
        alert.getDialogPane().setStyle(
                "-fx-font-size: 14px; " +
                        "-fx-font-family: 'Segoe UI', Arial, sans-serif;"
        );

        // تعيين المالك بطريقة آمنة
        if (deviceIdField != null && deviceIdField.getScene() != null) {
            // Attaching the alert to this window makes it belong to the license screen. This step
            // is skipped when the field has no scene yet, for example during initialize.
            Stage stage = (Stage) deviceIdField.getScene().getWindow();
            if (stage != null) {
                alert.initOwner(stage);
            }
        }

        // عرض التنبيه
        alert.showAndWait();
    }

    /**
     * 🧹 تنظيف الموارد عند إغلاق الكونترولر
     */
    public void cleanup() {
        if (refreshTimeline != null) {
            // Stops the auto-refresh without closing the window; it does the same timeline stop as
            // handleClose.
            refreshTimeline.stop();
        }
    }
}
