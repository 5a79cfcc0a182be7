package com.example.demo;

import com.example.demo.services.AutoBackupService;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.DatePickerFactory;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.NotificationService;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the settings management window
 * نافذة إدارة الإعدادات
 */
public class SettingsController {
  private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
  
  // مكونات واجهة إعدادات المكتب
  @FXML private TextField officeNameField;
  @FXML private TextField officeAddressField;
  @FXML private TextField officePhoneField;
  @FXML private TextField pdfMessageField;
  @FXML private CheckBox notificationsEnabledCheckBox;
  @FXML private TextField currencyField;
  @FXML private Button saveButton;
  @FXML private CheckBox autoBackupEnabledCheckBox;
  @FXML private TextField autoBackupTimeField;
  @FXML private CheckBox showCassationRoleCheckBox;
  @FXML private CheckBox loginEnabledCheckBox;
  
  // مكونات إعدادات الدولة
  @FXML private ComboBox<String> countrySelectionComboBox;
  
  // مكونات إعدادات التقويم الهجري
  @FXML private ComboBox<String> calendarTypeComboBox;
  @FXML private ComboBox<String> hijriOffsetComboBox;
  
  // Data for the dialog
  private ObservableList<String> allCaseTypesData;
  private ObservableList<String> caseClassificationsData;
  
  /**
   * Handle save button
   */
  @FXML
  private void handleSave() {
    // Validate inputs
    String officeName = officeNameField.getText().trim();
    if (officeName.isEmpty()) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال اسم المكتب");
      return;
    }
    
    String officeAddress = officeAddressField.getText().trim();
    if (officeAddress.isEmpty()) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال عنوان المكتب");
      return;
    }
    
    String officePhone = officePhoneField.getText().trim();
    if (officePhone.isEmpty()) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رقم هاتف المكتب");
      return;
    }
    
    String pdfMessage = pdfMessageField.getText().trim();
    if (pdfMessage.isEmpty()) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رسالة الفاتورة");
      return;
    }
    
    String currency = currencyField.getText().trim();
    if (currency.isEmpty()) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال العملة");
      return;
    }
    
    // Validate auto backup time format
    String autoBackupTime = autoBackupTimeField.getText().trim();
    // The time is parsed only to validate it; the stored value is the trimmed text as typed. An
    // empty field skips the check, and the previous saved time is kept.
    if (autoBackupEnabledCheckBox.isSelected() && !autoBackupTime.isEmpty()) {
      try {
        // The pattern "HH:mm" needs two-digit 24-hour fields, so "9:30" and "24:00" are rejected
        // while "09:30" passes.
        LocalTime.parse(autoBackupTime, DateTimeFormatter.ofPattern("HH:mm"));
      } catch (DateTimeParseException e) {
        showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال وقت النسخ الاحتياطي بصيغة صحيحة (HH:MM)");
        return;
      }
    }
    
    // Check Google Drive authentication if auto backup is enabled
    if (autoBackupEnabledCheckBox.isSelected() && !ensureGoogleDriveAuthenticated()) {
      return; // Don't save if authentication failed
    }
    
    // Validate Hijri date settings
    if (calendarTypeComboBox != null && calendarTypeComboBox.getSelectionModel().getSelectedIndex() < 0) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار نوع التقويم (ميلادي أو هجري)");
      return;
    }
    
    if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() < 0) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار قيمة تصحيح التاريخ الهجري");
      return;
    }
    
    // Validate hijri offset range
    if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
      // Index 0..4 maps to offsets -2..+2, so index 0 gives -2 and index 4 gives +2. The range
      // check below can only fail if the combo box holds more than five entries.
      int selectedOffset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2; // -2, -1, 0, +1, +2
      if (selectedOffset < -2 || selectedOffset > 2) {
        showAlert(Alert.AlertType.ERROR, "خطأ", "قيمة تصحيح التاريخ الهجري يجب أن تكون بين -2 و +2");
        return;
      }
    }
    
    // Save all settings
    AppSettings.setOfficeName(officeName);
    AppSettings.setOfficeAddress(officeAddress);
    AppSettings.setOfficePhone(officePhone);
    AppSettings.setPdfMessage(pdfMessage);
    AppSettings.setNotificationsEnabled(notificationsEnabledCheckBox.isSelected());
    AppSettings.setCurrency(currency);
    AppSettings.setAutoBackupEnabled(autoBackupEnabledCheckBox.isSelected());
    
    // Save auto backup time if provided
    if (!autoBackupTime.isEmpty()) {
      AppSettings.setAutoBackupTime(autoBackupTime);
    }
    
    // Save cassation role display settings
    if (showCassationRoleCheckBox != null) {
      AppSettings.setShowCassationRole(showCassationRoleCheckBox.isSelected());
    }
    
    // Save login settings
    if (loginEnabledCheckBox != null) {
      AppSettings.setLoginEnabled(loginEnabledCheckBox.isSelected());
    }
    
    // Save Hijri date settings
    if (calendarTypeComboBox != null && calendarTypeComboBox.getSelectionModel().getSelectedIndex() >= 0) {
      // Index 0 is Gregorian and index 1 is Hijri; any other index is stored as non-Hijri.
      boolean isHijriMode = calendarTypeComboBox.getSelectionModel().getSelectedIndex() == 1; // 0 = ميلادي, 1 = هجري
      AppSettings.setHijriMode(isHijriMode);
    }
    
    if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
      int offset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2; // -2, -1, 0, +1, +2
      AppSettings.setHijriOffset(offset);
    }
    
    // Refresh DateManager and DatePickerFactory to apply changes immediately
    DateManager.getInstance().refresh();
    DatePickerFactory.notifySettingsChanged();
    
    // Save country selection setting
    if (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null) {
      AppSettings.setSelectedCountry(countrySelectionComboBox.getValue());
      logger.info("Saved selected country: " + countrySelectionComboBox.getValue());
    }
    
    // Save custom case types
    if (allCaseTypesData != null) {
      // Only the custom types are stored, not the full list shown in the dialog.
      List<String> customTypes = extractCustomTypesFromFullList();
      AppSettings.setCustomCaseTypes(customTypes);
    }
    
    // Save case classifications
    if (caseClassificationsData != null) {
      // A copy is stored rather than the live observable list, so later edits in the dialog do not
      // reach the saved settings.
      List<String> classifications = new ArrayList<>(caseClassificationsData);
      AppSettings.setCaseClassifications(classifications);
    }
    
    // Update tray icon visibility without restart
    try {
      NotificationService.getInstance().updateTrayIconVisibility();
    } catch (Exception e) {
      logger.error("Error updating tray icon visibility: " + e.getMessage());
    }
    
    // Update auto backup service without restart
    try {
      AutoBackupService autoBackupService = AutoBackupService.getInstance();
      // Stopping first and then starting only when enabled ensures that a changed backup time
      // takes effect. It also means disabling backup leaves no service running.
      autoBackupService.stopAutoBackupService();
      // This reads the value just saved rather than the checkbox, so the service follows what was
      // actually stored.
      if (AppSettings.isAutoBackupEnabled()) {
        autoBackupService.startAutoBackupService();
      }
    } catch (Exception e) {
      logger.error("Error updating auto backup service: " + e.getMessage());
    }
    
    String notificationStatus = notificationsEnabledCheckBox.isSelected() ? "مفعلة" : "معطلة";
    String autoBackupStatus = autoBackupEnabledCheckBox.isSelected() ? "مفعل" : "معطل";
    
    // If the combo box exists but nothing is selected, this yields null and the summary shows
    // "null".
    String selectedCountry = countrySelectionComboBox != null ? 
        countrySelectionComboBox.getValue() : "غير محدد";
    
    int classificationsCount = caseClassificationsData != null ? caseClassificationsData.size() : 0;
    
    String googleDriveStatus = "غير متصل";
    if (AppSettings.isGoogleDriveAuthenticated()) {
      googleDriveStatus = "متصل بـ: " + AppSettings.getGoogleDriveUserEmail();
    }
    
    String cassationRoleStatus;
    boolean isCassationCountry = AppSettings.isCassationCountry();
    // A missing checkbox counts as unselected.
    boolean cassationCheckboxSelected = showCassationRoleCheckBox != null && showCassationRoleCheckBox.isSelected();
    
    // The role is shown by default only in cassation countries
    if (isCassationCountry) {
      cassationRoleStatus = cassationCheckboxSelected ? 
          "مفعل (افتراضي للدولة)" : "معطل (تم تعطيله يدوياً)";
    } else {
      cassationRoleStatus = cassationCheckboxSelected ? 
          "مفعل (تم تفعيله يدوياً)" : "معطل (افتراضي للدولة)";
    }
    
    // Hijri date status
    String calendarTypeStatus = AppSettings.isHijriMode() ? "هجري" : "ميلادي";
    // The summary reads back from AppSettings rather than the controls, so it reflects what was
    // stored. For example, an offset of 1 shows "+1 يوم" and -2 shows "-2 يوم".
    int hijriOffset = AppSettings.getHijriOffset();
    String offsetStatus = hijriOffset == 0 ? "بدون تصحيح" : 
        (hijriOffset > 0 ? "+" + hijriOffset : String.valueOf(hijriOffset)) + " يوم";
    
    // extractCustomTypesFromFullList is called here even when allCaseTypesData is null, whereas
    // the save step above guards that case.
    showAlert(Alert.AlertType.INFORMATION, "تم الحفظ", 
        "تم حفظ الإعدادات بنجاح.\n" +
        "الدولة المختارة: " + selectedCountry + "\n" +
        "نوع التقويم: " + calendarTypeStatus + "\n" +
        "تصحيح التاريخ الهجري: " + offsetStatus + "\n" +
        "حالة الإشعارات: " + notificationStatus + "\n" +
        "حالة النسخ الاحتياطي التلقائي: " + autoBackupStatus + "\n" +
        "حالة Google Drive: " + googleDriveStatus + "\n" +
        "إظهار دور التمييز: " + cassationRoleStatus + "\n" +
        "عدد أنواع الدعاوى المخصصة: " + extractCustomTypesFromFullList().size() + "\n" +
        "عدد تصنيفات القضايا: " + classificationsCount);
    
    // Close dialog
    closeDialog();
  }
  
  /**
   * Handle cancel button
   */
  @FXML
  private void handleCancel() {
    closeDialog();
  }
  
  /**
   * Handle reset button
   */
  @FXML
  private void handleReset() {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("تأكيد");
    alert.setHeaderText("استعادة الإعدادات الافتراضية");
    alert.setContentText("هل أنت متأكد من استعادة الإعدادات الافتراضية؟");
    
    // Everything below runs only on OK; closing or cancelling the dialog changes nothing.
    alert.showAndWait().ifPresent(response -> {
      if (response == ButtonType.OK) {
        AppSettings.resetToDefaults();
        
        // Update UI fields
        officeNameField.setText(AppSettings.getOfficeName());
        officeAddressField.setText(AppSettings.getOfficeAddress());
        officePhoneField.setText(AppSettings.getOfficePhone());
        pdfMessageField.setText(AppSettings.getPdfMessage());
        notificationsEnabledCheckBox.setSelected(AppSettings.areNotificationsEnabled());
        currencyField.setText(AppSettings.getCurrency());
        autoBackupEnabledCheckBox.setSelected(AppSettings.isAutoBackupEnabled());
        autoBackupTimeField.setText(AppSettings.getAutoBackupTime());
        // Reset cassation role preference to default (user's manual preference is cleared)
        // جعله فقط الإعداد الافتراضي للدولة
        AppSettings.clearCassationRolePreference();
        
        // Update checkbox state for cassation
        if (showCassationRoleCheckBox != null) {
          showCassationRoleCheckBox.setSelected(AppSettings.shouldShowCassationRole());
          updateCassationRoleCheckBoxLabel();
        }
        
        // Reset login (default false => disabled)
        if (loginEnabledCheckBox != null) {
          // The checkbox is set directly to false rather than read from AppSettings.
          loginEnabledCheckBox.setSelected(false);
        }
        
        // Reset Hijri date settings
        if (calendarTypeComboBox != null) {
          calendarTypeComboBox.getSelectionModel().select(0); // Gregorian
        }
        if (hijriOffsetComboBox != null) {
          // Index 2 is the middle of the five entries, which is offset 0.
          hijriOffsetComboBox.getSelectionModel().select(2); // 0 offset (middle of -2 to +2)
        }
        // The preview is updated after both combo boxes are set, so it shows the reset calendar
        // and offset.
        updateDatePreview();
        
        // Refresh DateManager and DatePickerFactory to apply changes immediately
        DateManager.getInstance().refresh();
        DatePickerFactory.notifySettingsChanged();
        
        // Refresh case types and their statistics
        refreshAllCaseTypes();
        updateCaseTypeStatistics();
        
        // Reset logos to defaults
        LogoManager.resetAllLogos();
        refreshLogoPreviews();
        
        // Reset country selection and currency to the default country
        if (countrySelectionComboBox != null) {
          // The default country and its currency are written here, on top of resetToDefaults. Both
          // the field and the stored currency are set, so a later save keeps them in step. This
          // happens only when the country combo box is present.
          countrySelectionComboBox.setValue("مصر"); // Set to default country
          currencyField.setText("ج.م");
          AppSettings.setCurrency("ج.م");
          countrySelectionComboBox.setDisable(false); // Re-enable after reset
        }
        
        // Update tray icon visibility without restart
        try {
          NotificationService.getInstance().updateTrayIconVisibility();
        } catch (Exception e) {
          logger.error("Error updating tray icon visibility after reset: " + e.getMessage());
        }
        
        // Restart auto backup service with default settings
        try {
          AutoBackupService autoBackupService = AutoBackupService.getInstance();
          autoBackupService.stopAutoBackupService();
          // As after saving, the service is always stopped and is restarted only if the default
          // settings enable backup.
          if (AppSettings.isAutoBackupEnabled()) {
            autoBackupService.startAutoBackupService();
          }
        } catch (Exception e) {
          logger.error("Error restarting auto backup service after reset: " + e.getMessage());
        }
        
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم استعادة الإعدادات الافتراضية");
      }
    });
  }

  
  /**
   * Close the dialog
   */
  private void closeDialog() {
    // Any control would give the same window; the save button is used because it is injected with
    // the rest of the layout.
    Stage stage = (Stage) saveButton.getScene().getWindow();
    stage.close();
  }
  
  /**
   * Show alert
   */
  private void showAlert(Alert.AlertType type, String title, String content) {
    Alert alert = new Alert(type);
    alert.setTitle(title);
    // A null header leaves only the title and content in the alert.
    alert.setHeaderText(null);
    alert.setContentText(content);
    alert.showAndWait();
  }
  
  @FXML
  private void handleTestBackup() {
    try {
      AutoBackupService autoBackupService = 
        AutoBackupService.getInstance();
      // This starts a backup on demand, independent of the schedule and of whether auto backup is
      // enabled. The message reports only that the backup started, not that it finished.
      autoBackupService.triggerImmediateBackup();
      
      showAlert(Alert.AlertType.INFORMATION, "نسخ احتياطي", 
        "تم بدء عملية النسخ الاحتياطي. تحقق من سجل الأحداث لمزيد من التفاصيل.");
    } catch (Exception e) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في بدء النسخ الاحتياطي: " + e.getMessage());
    }
  }
}
