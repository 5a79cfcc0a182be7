/*
 * Drives the settings window: on load it fills the office, backup, country, calendar, theme, logo,
 * license and shortcut controls from AppSettings and the other managers, and then reacts to button
 * and field events. Case types and classifications are kept in two observable lists bound to list
 * views. Classification edits are written back to AppSettings at once, while custom case types are
 * written only by handleSave, which removes the country's defaults from the full list before
 * storing it. Court, role and VAT edits go straight to the customization service and are redrawn
 * from the country's effective profile. License status and runtime inspection run through
 * BackgroundTask, and shortcut creation runs on a daemon thread whose result is posted back with
 * Platform.runLater.
 */
package com.example.demo;
import com.example.demo.licensing.DeviceFingerprint;
import com.example.demo.licensing.License;
import com.example.demo.licensing.LicenseManager;
import com.example.demo.licensing.TrialManager;
import com.example.demo.model.StageType;
import com.example.demo.service.AuditLogService;
import com.example.demo.services.AutoBackupService;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.DatePickerFactory;
import com.example.demo.utilities.DesktopShortcutManager;
import com.example.demo.utilities.DistributionRuntimeInfo;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.NotificationService;
import com.example.demo.utilities.ThemeManager;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
    @FXML private Button cancelButton;
    @FXML private Button resetButton;
    @FXML private Button bundledJavaInfoButton;
    @FXML private CheckBox autoBackupEnabledCheckBox;
    @FXML private TextField autoBackupTimeField;
    @FXML private CheckBox showCassationRoleCheckBox;
    @FXML private CheckBox loginEnabledCheckBox;
    @FXML private Button manageLawyersButton;

    // Custom Case Types Management UI
    @FXML ListView<String> allCaseTypesListView;
    
    // FXML Components
    @FXML private TextField newCaseTypeField;
    @FXML private TextField editCaseTypeField;
    @FXML private Button addCaseTypeButton;
    @FXML private Button editCaseTypeButton;
    @FXML private Button removeCaseTypeButton;
    @FXML private Button clearAllCaseTypesButton;
    @FXML private Button resetToDefaultsButton;
  
  // مكونات إعدادات الدولة
  @FXML private ComboBox<String> countrySelectionComboBox;
    
    // شريط الإحصائيات
    @FXML
    private Label caseTypesCountLabel;
    @FXML private Label defaultTypesCountLabel;
    @FXML private Label customTypesCountLabel;

    // Jurisdiction-data customization
    @FXML private Label jurisdictionInfoLabel;
    @FXML private ListView<String> jurisdictionCourtsListView;
    @FXML private TextField newCourtField;
    /**
     * The items are the display names of the three stages in the order PRIMARY, APPEAL, CASSATION,
     * and selectedRoleStage maps the selected index back to a stage using that order.
     */
    @FXML private ComboBox<String> roleStageComboBox;
    @FXML private ListView<String> jurisdictionRolesListView;
    @FXML private TextField newRoleField;

    // Financial Settings UI
    @FXML private TextField vatRateField;
    @FXML private Label vatDefaultLabel;

    // Onboarding Tour
    @FXML private Button replayOnboardingButton;

    /**
     * Supplied by the window that opens this controller. When it is set, handleReplayOnboarding
     * closes settings and runs it at once; when it is null, the tour is deferred to the next
     * launch through the first-launch flag.
     */
    private Runnable onReplayTourRequested;

    /**
     * Set callback for when a replay of the onboarding tour is requested.
     */
    public void setOnReplayTourRequested(Runnable callback) {
        this.onReplayTourRequested = callback;
    }

    // ── Case Classification Management ──────────────────────────────────────

    @FXML ListView<String> caseClassificationsListView;
    @FXML private TextField newClassificationField;
    @FXML private TextField editClassificationField;
    @FXML private Button addClassificationButton;
    @FXML private Button editClassificationButton;
    @FXML private Button removeClassificationButton;
    @FXML private Button clearAllClassificationsButton;
    @FXML private Button resetClassificationsButton;
    @FXML private Label classificationsCountLabel;

    // Theme Selection UI
    @FXML private ToggleButton themeToggle;
    @FXML private Label themeStatusLabel;
  
  // مكونات إعدادات التقويم الهجري
  @FXML private ComboBox<String> calendarTypeComboBox;
    /**
     * Holds five items from -2 to +2; the selected index minus 2 is the Hijri day offset, so index
     * 2 is no correction.
     */
    @FXML private ComboBox<String> hijriOffsetComboBox;
    @FXML private Label datePreviewLabel;
    @FXML private Label hijriOffsetExplanationLabel;

    // Logo Management UI
    @FXML private ImageView horizontalLogoPreview;
    @FXML private ImageView verticalLogoPreview;

    // FXML - Logo Settings
    @FXML private Button uploadHorizontalLogoButton;
    @FXML private Button uploadVerticalLogoButton;
    @FXML private Button resetHorizontalLogoButton;
    @FXML private Button resetVerticalLogoButton;
    @FXML private Label horizontalLogoStatusLabel;
    @FXML private Label verticalLogoStatusLabel;

    // License FXML fields (injected automatically from FXML)
    @FXML private Label settingsLicenseStatusBadge;
    @FXML private Label settingsLicenseRemainingLabel;
    @FXML private TextField settingsDeviceIdField;
    @FXML private TextField settingsLicenseKeyField;
    @FXML private Button settingsActivateLicenseButton;
    @FXML private Label settingsActivationStatusLabel;

    // Desktop Shortcut FXML fields
    @FXML private Button createDesktopShortcutBtn;
    @FXML private Label desktopShortcutStatusLabel;

    // Data model for case types
    private ObservableList<String> allCaseTypesData;
    /**
     * Mirrors the list view selection through handleCaseTypeSelection. Null means nothing is
     * selected, which disables edit and remove in updateButtonStates and makes the edit and remove
     * handlers return early.
     */
    private String selectedCaseTypeForEdit = null;

    // Data model for case classifications
    private ObservableList<String> caseClassificationsData;
    /**
     * Plays the same role as selectedCaseTypeForEdit, but for classifications; any non-null value
     * enables both edit and remove.
     */
    private String selectedClassificationForEdit = null;

    /**
     * Apply current theme to this scene after UI rebuild
     */
    private void applyThemeToCurrentScene() {
        // Controls may not be attached to a scene yet while initialize runs, so the call is
        // skipped when there is no scene instead of failing.
        if (saveButton != null && saveButton.getScene() != null) {
            ThemeManager.applyTheme(saveButton.getScene());
        }
    }

    /**
     * Runs once after FXML injection. setupCustomCaseTypes must come before
     * setupJurisdictionCustomization because it fills the country combo box, and the jurisdiction
     * section reads that box through currentSelectedCountry. The auto-backup listener is attached
     * last, so ticking the box from the saved setting above does not start the Google Drive check.
     */
    @FXML
    public void initialize() {
        // Initialize theme manager
        ThemeManager.initialize();

        // Initialize custom case types management
        setupCustomCaseTypes();

        // Initialize jurisdiction customization
        setupJurisdictionCustomization();

        // Initialize case classifications management
        setupCaseClassifications();

        // Initialize theme selection
        setupThemeSelection();

        // Initialize calendar settings
        setupCalendarSettings();

        // Initialize logo management
        setupLogoManagement();

        // Initialize license section
        setupLicenseSection();

        // Initialize desktop shortcut section
        setupDesktopShortcutSection();

        // Load saved settings on startup to populate the fields
        officeNameField.setText(AppSettings.getOfficeName());
        officeAddressField.setText(AppSettings.getOfficeAddress());
        officePhoneField.setText(AppSettings.getOfficePhone());
        pdfMessageField.setText(AppSettings.getPdfMessage());
        notificationsEnabledCheckBox.setSelected(AppSettings.areNotificationsEnabled());
        autoBackupEnabledCheckBox.setSelected(AppSettings.isAutoBackupEnabled());
        autoBackupTimeField.setText(AppSettings.getAutoBackupTime());
        if (showCassationRoleCheckBox != null) {
            showCassationRoleCheckBox.setSelected(AppSettings.shouldShowCassationRole());
            updateCassationRoleCheckBoxLabel();
        }

        // Add listener for country selection change
        if (countrySelectionComboBox != null) {
            // Fires on every value change, including setValue calls from handleReset.
            // updateCassationRoleCheckBoxLabel takes its decision from
            // AppSettings.isCassationCountry, not from the new value passed in here.
            countrySelectionComboBox.valueProperty().addListener(
                (obs, oldVal, newVal) -> updateCassationRoleCheckBoxLabel());
        }

        if (loginEnabledCheckBox != null) {
            loginEnabledCheckBox.setSelected(AppSettings.isLoginEnabled());
        }
        String savedCurrency = AppSettings.getCurrency();
        if (savedCurrency == null || savedCurrency.isEmpty()) {
            AppSettings.setCurrency(savedCurrency);
        }
        currencyField.setText(savedCurrency);

        // Apply current theme to this scene
        applyThemeToCurrentScene();

        // Listen for changes of the auto-backup checkbox
        autoBackupEnabledCheckBox.selectedProperty().addListener(
            (obs, oldVal, newVal) -> handleAutoBackupToggle(newVal));
    }

    /**
     * Receives the new checkbox state from the listener. Only a change to selected starts the
     * Google Drive check. A failed check sets the box back to false, which re-enters here with
     * false and does nothing.
     */
    private void handleAutoBackupToggle(Boolean enabled) {
        if (enabled) {
            ensureGoogleDriveAuthenticated();
        }
    }


    /**
     * Verifies that Google Drive is authenticated before allowing auto-backup to be enabled.
     * If not authenticated, offers to open the Google Drive authentication view.
     * 
     * @return true if authenticated (or user successfully authenticates), false otherwise
     */
    private boolean ensureGoogleDriveAuthenticated() {
        // Has three outcomes. Stored credentials that AppSettings reports as authenticated pass at
        // once, and stored credentials failing that test show an error. Without credentials, the
        // user is asked whether to open the authentication window, and both conditions are checked
        // again after it closes. Every failing path unticks the auto-backup box before returning
        // false, so the box and the saved setting cannot disagree.
        if (GoogleDriveService.hasStoredCredentials()) {
            // Check that the stored token is still valid
            if (AppSettings.isGoogleDriveAuthenticated()) {
                return true;
            } else {
                // Token exists but is expired or invalid
                showAlert(Alert.AlertType.ERROR, "مصادقة منتهية الصلاحية",
                    "بيانات الاعتماد المحفوظة منتهية الصلاحية أو غير صالحة.\n\n" +
                    "يرجى إعادة المصادقة مع Google Drive أولاً.");
                autoBackupEnabledCheckBox.setSelected(false);
                return false;
            }
        } else {
            // Not authenticated, offer to go to authentication screen
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("مصادقة Google Drive مطلوبة");
            alert.setHeaderText("يجب المصادقة مع Google Drive أولاً");
            alert.setContentText("لتفعيل النسخ الاحتياطي التلقائي، يجب عليك المصادقة مع Google Drive أولاً.\n\n" +
                "هل تريد الانتقال إلى صفحة مصادقة Google Drive الآن؟");

            ButtonType goToAuth = new ButtonType("الانتقال إلى المصادقة");
            ButtonType cancel = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

            // setAll replaces the alert's default buttons, so the result can be compared with
            // goToAuth by identity.
            alert.getButtonTypes().setAll(goToAuth, cancel);

            Optional<ButtonType> result = alert.showAndWait();

            if (result.isPresent() && result.get() == goToAuth) {
                // Navigate to Google Drive backup view
                try {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/google-drive-backup-view.fxml"));
                    // The leading slash makes this a classpath-root resource path rather than one
                    // relative to this class.
                    Parent root = loader.load();

                    // Open in a new window
                    Stage authStage = new Stage();
                    authStage.setTitle("مصادقة Google Drive");
                    authStage.setScene(new Scene(root));
                    // Owned by the settings window. showAndWait blocks this method until the user
                    // closes the authentication window, so the credential check that follows sees
                    // whatever that window stored.
                    authStage.initOwner(saveButton.getScene().getWindow());
                    authStage.showAndWait();

                    // Check if authentication succeeded
                    // Must verify both credentials exist AND are valid
                    if (GoogleDriveService.hasStoredCredentials() && AppSettings.isGoogleDriveAuthenticated()) {
                        return true; // Authentication succeeded
                    } else {
                        showAlert(Alert.AlertType.ERROR, "فشلت المصادقة", "لم تتم المصادقة بنجاح. لا يمكن تفعيل النسخ الاحتياطي التلقائي بدون مصادقة صالحة.");
                        autoBackupEnabledCheckBox.setSelected(false);
                        return false;
                    }
                } catch (IOException e) {
                    logger.error("فشل فتح صفحة مصادقة Google Drive", e);
                    showAlert(Alert.AlertType.ERROR, "خطأ", "فشل فتح صفحة المصادقة: " + e.getMessage());
                    autoBackupEnabledCheckBox.setSelected(false);
                    return false;
                }
            } else {
                // User cancelled
                autoBackupEnabledCheckBox.setSelected(false);
                return false;
            }
        }
    }

    /**
     * Navigates back to the main view.
     * This method closes the settings dialog and returns to the main window.
     */
    @FXML
    private void navigateToMainView() {
        // handleReplayOnboarding calls this before running the replay callback, so the callback
        // runs after the settings stage has been closed, or after a failed close has been ignored.
        try {
            // Close the settings dialog
            closeDialog();
        } catch (Exception e) {
            // Failures while closing are ignored
        }
    }

    /**
     * Updates the cassation role checkbox label based on selected country.
     */
    private void updateCassationRoleCheckBoxLabel() {
        // Adds a default-for-this-country note to the text when AppSettings.isCassationCountry is
        // true; the checked state of the box is left untouched.
        if (showCassationRoleCheckBox == null) return;

        boolean isCassationCountry = AppSettings.isCassationCountry();
        
        if (isCassationCountry) {
            showCassationRoleCheckBox.setText("إظهار دور التمييز (افتراضي لهذه الدولة)");
        } else {
            showCassationRoleCheckBox.setText("إظهار دور التمييز");
        }
    }

    // ==================== CUSTOM CASE TYPES MANAGEMENT ====================

    /**
     * Initialize the custom case types management UI
     */
    private void setupCustomCaseTypes() {
        // The backing list must exist before setupCountrySelection and refreshAllCaseTypes run,
        // because refreshAllCaseTypes returns early on a null list.
        allCaseTypesData = FXCollections.observableArrayList();

        // Initialize country selection combo box
        setupCountrySelection();

        // Load case types
        refreshAllCaseTypes();

        // The list view is bound to the same observable instance that refreshAllCaseTypes just
        // filled. Later clear and addAll calls on it show up in the view without rebinding.
        if (allCaseTypesListView != null) {
            allCaseTypesListView.setItems(allCaseTypesData);

            // Handle selection in ListView
            allCaseTypesListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> handleCaseTypeSelection(newSelection)
            );
        }

        // Wire up button actions
        if (addCaseTypeButton != null) {
            // The five buttons are wired behind a single null check on addCaseTypeButton.
            addCaseTypeButton.setOnAction(e -> handleAddCaseType());
            editCaseTypeButton.setOnAction(e -> handleEditCaseType());
            removeCaseTypeButton.setOnAction(e -> handleRemoveCaseType());
            clearAllCaseTypesButton.setOnAction(e -> handleClearAllCustomTypes());
            resetToDefaultsButton.setOnAction(e -> handleResetToDefaults());
        }

        if (newCaseTypeField != null) {
            // Pressing Enter in either text field runs the same handler as its button.
            newCaseTypeField.setOnAction(e -> handleAddCaseType());
        }

        if (editCaseTypeField != null) {
            editCaseTypeField.setOnAction(e -> handleEditCaseType());
        }

        // Runs after the list is filled, so the counts match the initial data. With no selection
        // yet, edit and remove start disabled.
        updateCaseTypeStatistics();
        updateButtonStates();
    }
  
  /**
   * Handle save button
   */
  @FXML
  private void handleSave() {
    // Validate inputs
    String officeName = officeNameField.getText().trim();
    // Validation stops at the first empty required field, in the order name, address, phone,
    // invoice message and currency, each with its own error. No AppSettings setter below runs
    // until every check in this method has passed.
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
    // The time is checked only when auto-backup is on and a time was typed. The HH:mm pattern
    // needs two-digit hours and minutes, so 07:30 passes while 7:30 or 12:5 throw
    // DateTimeParseException and stop the save.
    if (autoBackupEnabledCheckBox.isSelected() && !autoBackupTime.isEmpty()) {
      try {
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
      // Index 0..4 maps to offset -2..+2 by subtracting 2, matching the five items added in
      // setupCalendarSettings; for example, index 3 gives +1 and index 0 gives -2.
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
      // Stores only the entries missing from the current country's default list, so defaults are
      // never copied into the custom list. The country used is the combo's value, which was saved
      // just above.
      List<String> customTypes = extractCustomTypesFromFullList();
      AppSettings.setCustomCaseTypes(customTypes);
    }
    
    // Save case classifications
    if (caseClassificationsData != null) {
      // Stores a new ArrayList rather than the observable list that backs the list view.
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
      // Stops first and starts again only if the feature is enabled, so a new backup time takes
      // effect and switching the feature off leaves the service stopped.
      AutoBackupService autoBackupService = AutoBackupService.getInstance();
      autoBackupService.stopAutoBackupService();
      if (AppSettings.isAutoBackupEnabled()) {
        autoBackupService.startAutoBackupService();
      }
    } catch (Exception e) {
      logger.error("Error updating auto backup service: " + e.getMessage());
    }
    
    String notificationStatus = notificationsEnabledCheckBox.isSelected() ? "مفعلة" : "معطلة";
    String autoBackupStatus = autoBackupEnabledCheckBox.isSelected() ? "مفعل" : "معطل";
    
    // Without a country combo box, the summary shows a not-set text.
    String selectedCountry = countrySelectionComboBox != null ? 
        countrySelectionComboBox.getValue() : "غير محدد";
    
    int classificationsCount = caseClassificationsData != null ? caseClassificationsData.size() : 0;
    
    String googleDriveStatus = "غير متصل";
    if (AppSettings.isGoogleDriveAuthenticated()) {
      googleDriveStatus = "متصل بـ: " + AppSettings.getGoogleDriveUserEmail();
    }
    
    // Has four outcomes. In a cassation country, ticked is reported as the country default and
    // unticked as a manual disable. Elsewhere, ticked is a manual enable and unticked is the
    // default.
    String cassationRoleStatus;
    boolean isCassationCountry = AppSettings.isCassationCountry();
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
    int hijriOffset = AppSettings.getHijriOffset();
    // Only the non-zero branch gets the day suffix. Zero gives the no-correction text, +1 gives
    // "+1" with the suffix, and -2 keeps its sign through String.valueOf.
    String offsetStatus = hijriOffset == 0 ? "بدون تصحيح" : 
        (hijriOffset > 0 ? "+" + hijriOffset : String.valueOf(hijriOffset)) + " يوم";
    
    // The custom-type count is recomputed from the in-memory list here. closeDialog runs only
    // after this modal alert is dismissed.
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
    // Closes without writing anything from this form. Case type edits made since opening are lost
    // with the window, while classification, court, role and VAT edits were already stored by
    // their own handlers.
    closeDialog();
  }
  
  /**
   * Handle reset button
   */
  @FXML
  private void handleReset() {
    // Only an OK answer resets. AppSettings.resetToDefaults runs first and the office fields are
    // reloaded from it, so the form shows the defaults AppSettings defines. The steps after that
    // reset the cassation preference, login box, calendar combos, case types, logos, country and
    // currency, and then restart the tray icon and backup service.
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("تأكيد");
    alert.setHeaderText("استعادة الإعدادات الافتراضية");
    alert.setContentText("هل أنت متأكد من استعادة الإعدادات الافتراضية؟");
    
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
          // Read back after clearCassationRolePreference, so the box shows the country default
          // instead of the old manual choice.
          showCassationRoleCheckBox.setSelected(AppSettings.shouldShowCassationRole());
          updateCassationRoleCheckBoxLabel();
        }
        
        // Reset login (default false => disabled)
        if (loginEnabledCheckBox != null) {
          loginEnabledCheckBox.setSelected(false);
        }
        
        // Reset Hijri date settings
        if (calendarTypeComboBox != null) {
          calendarTypeComboBox.getSelectionModel().select(0); // Gregorian
        }
        if (hijriOffsetComboBox != null) {
          hijriOffsetComboBox.getSelectionModel().select(2); // 0 offset (middle of -2 to +2)
        }
        // Called explicitly because the combo listeners fire only when the value actually changes.
        // If the calendar was already Gregorian with zero offset, no listener would redraw the
        // preview.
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
          // ComboBox fires its action when its value changes, so a change here runs
          // onCountrySelectionChanged, which reloads case types, statistics, buttons and the
          // jurisdiction section for the default country. The currency is written to AppSettings
          // directly, so it holds even if the window is then cancelled.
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
          // Restarted after resetToDefaults, so the service follows the default enabled state and
          // time.
          AutoBackupService autoBackupService = AutoBackupService.getInstance();
          autoBackupService.stopAutoBackupService();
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
    // Finds the window through saveButton, so saveButton must be attached to a shown scene. Save,
    // cancel and navigateToMainView all close the window through this method.
    Stage stage = (Stage) saveButton.getScene().getWindow();
    stage.close();
  }
  
  /**
   * Show alert
   */
  private void showAlert(Alert.AlertType type, String title, String content) {
    // Blocks until dismissed; handleSave relies on that so the window closes only after the user
    // has read the summary.
    Alert alert = new Alert(type);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setContentText(content);
    alert.showAndWait();
  }
  
  @FXML
  private void handleTestBackup() {
    // The alert confirms only that a backup was triggered; the message points the user to the
    // event log for the outcome.
    try {
      AutoBackupService autoBackupService = 
        AutoBackupService.getInstance();
      autoBackupService.triggerImmediateBackup();
      
      showAlert(Alert.AlertType.INFORMATION, "نسخ احتياطي", 
        "تم بدء عملية النسخ الاحتياطي. تحقق من سجل الأحداث لمزيد من التفاصيل.");
    } catch (Exception e) {
      showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في بدء النسخ الاحتياطي: " + e.getMessage());
    }
  }
    /**
     * تحديد الدولة بناءً على رمز العملة المحفوظ
     */
    private String getCountryForCurrency(String currencyCode) {
        // Looks up a three-letter currency code and returns an Arabic country name, ignoring case:
        // "sar" is uppercased to SAR before matching. Null input and unknown codes both give null.
        // A code shared by several countries, such as EUR, maps to a single entry.
        if (currencyCode == null) return null;

        switch (currencyCode.toUpperCase()) {
            // الوطن العربي
            case "EGP": return "مصر";
            case "SAR": return "السعودية";
            case "AED": return "الإمارات";
            case "KWD": return "الكويت";
            case "QAR": return "قطر";
            case "BHD": return "البحرين";
            case "OMR": return "عمان";
            case "JOD": return "الأردن";
            case "LBP": return "لبنان";
            case "SYP": return "سوريا";
            case "IQD": return "العراق";
            case "YER": return "اليمن";
            case "LYD": return "ليبيا";
            case "TND": return "تونس";
            case "DZD": return "الجزائر";
            case "MAD": return "المغرب";
            case "SDG": return "السودان";
            case "SOS": return "الصومال";
            case "DJF": return "جيبوتي";
            case "MRU": return "موريتانيا";
            case "KMF": return "جزر القمر";

            // العالم
            case "USD": return "الولايات المتحدة";
            case "GBP": return "المملكة المتحدة";
            case "EUR": return "ألمانيا";
            case "CAD": return "كندا";
            case "AUD": return "أستراليا";
            case "JPY": return "اليابان";
            case "CNY": return "الصين";
            case "INR": return "الهند";
            case "RUB": return "روسيا";
            case "BRL": return "البرازيل";
            case "TRY": return "تركيا";
            case "IRR": return "إيران";
            case "PKR": return "باكستان";
            case "BDT": return "بنغلاديش";
            case "IDR": return "إندونيسيا";
            case "MYR": return "ماليزيا";
            case "THB": return "تايلاند";
            case "SGD": return "سنغافورة";
            case "PHP": return "الفلبين";
            case "VND": return "فيتنام";
            case "KRW": return "كوريا الجنوبية";
            case "ZAR": return "جنوب أفريقيا";
            case "NGN": return "نيجيريا";
            case "KES": return "كينيا";
            case "ETB": return "إثيوبيا";
            case "GHS": return "غانا";

            default: return null;
        }
    }
    
    /**
     * Lists the supported countries in String order, using a sorted copy so CaseTypeManager's
     * collection is not reordered. A saved country missing from that list falls back to the
     * default country and resets the currency to its symbol, both on screen and in AppSettings.
     */
    private void setupCountrySelection() {
        if (countrySelectionComboBox != null) {
            List<String> countries = new ArrayList<>(CaseTypeManager.getSupportedCountries());
            Collections.sort(countries);
            countrySelectionComboBox.getItems().addAll(countries);
            
            // The action handler is attached only after the value below is set, so this first
            // selection does not trigger onCountrySelectionChanged. setupCustomCaseTypes loads the
            // first case type list itself.
            String savedCountry = AppSettings.getSelectedCountry();
            logger.info("Loading saved country: " + savedCountry);
            
            // إذا لم تكن الدولة موجودة، استخدم مصر كافتراضي
            if (countries.contains(savedCountry)) {
                countrySelectionComboBox.setValue(savedCountry);
            } else {
                countrySelectionComboBox.setValue("مصر");
                logger.info("Country not found, using default: مصر");
                // تعيين العملة الافتراضية إذا لم تكن الدولة صحيحة
                currencyField.setText("ج.م");
                AppSettings.setCurrency("ج.م");
            }
            
            // تأكد من تفعيل المكون
            countrySelectionComboBox.setDisable(false);
            
            // استمع لتغيير الدولة
            countrySelectionComboBox.setOnAction(this::onCountrySelectionChanged);
        }
    }

    /**
     * Runs when the combo's value changes, whether the user picked a country or setValue was
     * called. The case type list is rebuilt first because the statistics and button states read
     * it, and the jurisdiction section is redrawn last. Custom case types added for the previous
     * country but not yet saved are replaced by the new country's list.
     */
    private void onCountrySelectionChanged(ActionEvent event) {
        refreshAllCaseTypes();
        updateCaseTypeStatistics();
        updateButtonStates();
        refreshJurisdictionSection();
    }

    /**
     * Receives every selection change, including those caused by the add, edit and remove
     * handlers; a null selection empties the edit field.
     */
    private void handleCaseTypeSelection(String selection) {
        selectedCaseTypeForEdit = selection;
        if (editCaseTypeField != null) {
            editCaseTypeField.setText(selection != null ? selection : "");
        }
        updateButtonStates();
    }
    
    /**
     * Uses the country in the combo box, or the saved country when the box is absent. clear
     * followed by addAll keeps the instance the list view is bound to.
     */
    private void refreshAllCaseTypes() {
        if (allCaseTypesData == null) return;
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        final List<String> allTypes = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
        
        // مسح وإعادة التحميل
        allCaseTypesData.clear();
        allCaseTypesData.addAll(allTypes);
        
        logger.info("Refreshed case types for country: " + selectedCountry + ", total types: " + allTypes.size());
    }
    
    /**
     * استخراج الأنواع المخصصة بناءً على الأنواع الكاملة والأنواع الافتراضية
     */
    private List<String> extractCustomTypesFromFullList() {
        // Filters the list against the defaults in list order: with defaults [A, B] and a list [A,
        // B, C, D], the result is [C, D]. Matching is exact, through contains. Before setup has
        // created the backing list, it returns an empty list.
        if (allCaseTypesData == null) return new ArrayList<>();
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        final List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        final List<String> customTypes = new ArrayList<>();
        
        // استخراج الأنواع التي ليست في القائمة الافتراضية
        for (String type : allCaseTypesData) {
            if (!defaultTypes.contains(type)) {
                customTypes.add(type);
            }
        }
        
        return customTypes;
    }
    
    /**
     * تحديث إحصائيات أنواع القضايا
     */
    private void updateCaseTypeStatistics() {
        // The total and custom counts come from the in-memory list, and the default count comes
        // from CaseTypeManager; for example, 10 defaults plus 3 added types show 13, 10 and 3.
        if (allCaseTypesData == null) return;
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        final List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        final List<String> customTypes = extractCustomTypesFromFullList();
        
        // تحديث إحصائية أنواع القضايا الإجمالية
        if (caseTypesCountLabel != null) {
            caseTypesCountLabel.setText("إجمالي الأنواع: " + allCaseTypesData.size());
        }
        
        // تحديث إحصائية الأنواع الافتراضية
        if (defaultTypesCountLabel != null) {
            defaultTypesCountLabel.setText("الأنواع الافتراضية: " + defaultTypes.size());
        }
        
        // تحديث إحصائية الأنواع المخصصة
        if (customTypesCountLabel != null) {
            customTypesCountLabel.setText("الأنواع المخصصة: " + customTypes.size());
        }
    }
    
    /**
     * تحديث حالة الأزرار حسب الاختيار الحالي
     */
    private void updateButtonStates() {
        // Edit is enabled for any selection, but handleEditCaseType still refuses default types
        // with a warning. Remove is enabled only when the selection is not a default of the
        // current country.
        final boolean hasSelection = selectedCaseTypeForEdit != null;
        final boolean isCustomType = hasSelection && 
            !CaseTypeManager.isDefaultCaseType(
                countrySelectionComboBox != null ? 
                    countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry(),
                selectedCaseTypeForEdit);
        
        if (editCaseTypeButton != null) {
            editCaseTypeButton.setDisable(!hasSelection);
        }
        if (removeCaseTypeButton != null) {
            removeCaseTypeButton.setDisable(!isCustomType); // يمكن حذف الأنواع المخصصة فقط
        }
    }
    
    // معالجات الأحداث
    private void handleAddCaseType() {
        // Duplicates are found ignoring case, so "Civil" is rejected when "civil" exists. After
        // adding, Collections.sort puts the list in String natural order. Selecting the new entry
        // goes through handleCaseTypeSelection, which also fills the edit field. Nothing is stored
        // here; the entry reaches AppSettings only through handleSave.
        if (newCaseTypeField == null || allCaseTypesData == null) return;
        
        String newType = newCaseTypeField.getText().trim();
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى");
            newCaseTypeField.requestFocus();
            return;
        }
        
        // التحقق من عدم وجود النوع مسبقاً
        boolean exists = allCaseTypesData.stream()
            .anyMatch(existingType -> existingType.equalsIgnoreCase(newType));
            
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى موجود بالفعل");
            newCaseTypeField.selectAll();
            newCaseTypeField.requestFocus();
            return;
        }
        
        allCaseTypesData.add(newType);
        Collections.sort(allCaseTypesData);
        
        newCaseTypeField.clear();
        newCaseTypeField.requestFocus();
        
        // تحديد النوع الجديد في القائمة
        allCaseTypesListView.getSelectionModel().select(newType);
        allCaseTypesListView.scrollTo(newType);
        
        // تحديث الإحصائيات وأزرار التحكم
        updateCaseTypeStatistics();
        updateButtonStates();
        
        logger.info("Added custom case type: " + newType);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة نوع الدعوى بنجاح");
    }
    
    /**
     * The unchanged check is exact, while the duplicate check ignores case and skips the item
     * being edited. Renaming "abc" to "ABC" therefore passes both checks and is allowed. Default
     * types are refused here even though the edit button is enabled for them.
     */
    private void handleEditCaseType() {
        if (editCaseTypeField == null || allCaseTypesData == null || selectedCaseTypeForEdit == null) return;
        
        String newType = editCaseTypeField.getText().trim();
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى الجديد");
            editCaseTypeField.requestFocus();
            return;
        }
        
        if (newType.equals(selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير نوع الدعوى");
            return;
        }
        
        // التحقق من عدم وجود النوع الجديد مسبقاً
        boolean exists = allCaseTypesData.stream()
            .anyMatch(existingType -> existingType.equalsIgnoreCase(newType) && 
                     !existingType.equals(selectedCaseTypeForEdit));
        
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى الجديد موجود بالفعل");
            editCaseTypeField.selectAll();
            editCaseTypeField.requestFocus();
            return;
        }
        
        // التحقق من أن النوع المحدد مخصص
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        if (CaseTypeManager.isDefaultCaseType(selectedCountry, selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن تعديل الأنواع الافتراضية. يمكنك إضافة نوع جديد بدلاً من ذلك.");
            return;
        }
        
        // العثور على الفهرس وتحديث النوع
        final int index = allCaseTypesData.indexOf(selectedCaseTypeForEdit);
        if (index >= 0) {
            final String oldType = selectedCaseTypeForEdit;
            allCaseTypesData.set(index, newType);
            Collections.sort(allCaseTypesData); // إعادة الترتيب
            
            // تحديث الاختيار
            allCaseTypesListView.getSelectionModel().select(newType);
            allCaseTypesListView.scrollTo(newType);
            selectedCaseTypeForEdit = newType;
            
            // تحديث الإحصائيات وأزرار التحكم
            updateCaseTypeStatistics();
            updateButtonStates();
            
            logger.info("Edited case type: " + oldType + " -> " + newType);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل نوع الدعوى بنجاح");
        }
    }
    
    /**
     * Removes non-default types only, after confirmation; the removal stays in memory until
     * handleSave.
     */
    private void handleRemoveCaseType() {
        if (allCaseTypesListView == null || allCaseTypesData == null || selectedCaseTypeForEdit == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار نوع الدعوى المراد حذفه");
            return;
        }
        
        // التحقق من أن النوع المحدد مخصص
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        if (CaseTypeManager.isDefaultCaseType(selectedCountry, selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الأنواع الافتراضية. يمكن حذف الأنواع المخصصة فقط.");
            return;
        }
        
        // تأكيد الحذف
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف نوع الدعوى المخصص");
        confirmAlert.setContentText("هل أنت متأكد من حذف نوع الدعوى: \"" + selectedCaseTypeForEdit + "\"؟\n\nملاحظة: سيتم حذف هذا النوع من جميع القوائم في التطبيق.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                final String removedType = selectedCaseTypeForEdit;
                // The index is taken before removal so the selection can stay at the same
                // position. Removing index 4 of five items leaves four, and min(4, 3) selects the
                // new last item at index 3; removing index 1 selects the item that moved into
                // position 1. Removing the only item clears selectedCaseTypeForEdit instead.
                final int removedIndex = allCaseTypesData.indexOf(selectedCaseTypeForEdit);
                allCaseTypesData.remove(selectedCaseTypeForEdit);
                
                // تحديد العنصر التالي
                if (!allCaseTypesData.isEmpty()) {
                    int newIndex = Math.min(removedIndex, allCaseTypesData.size() - 1);
                    allCaseTypesListView.getSelectionModel().select(newIndex);
                } else {
                    selectedCaseTypeForEdit = null;
                }
                
                // تحديث الإحصائيات وأزرار التحكم
                updateCaseTypeStatistics();
                updateButtonStates();
                
                logger.info("Removed custom case type: " + removedType);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف نوع الدعوى بنجاح");
            }
        });
    }
    
    /**
     * Replaces the whole list with the country defaults in the order CaseTypeManager returns them,
     * and does not re-sort. When there are no custom types, the user is told so and no
     * confirmation appears.
     */
    private void handleClearAllCustomTypes() {
        List<String> customTypes = extractCustomTypesFromFullList();
        
        if (customTypes.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد أنواع مخصصة لحذفها");
            return;
        }
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع الأنواع المخصصة");
        confirmAlert.setContentText(
            "هل أنت متأكد من حذف جميع أنواع الدعاوى المخصصة؟\n" +
            "عددها: " + customTypes.size() + " نوع\n\n" +
            "ستبقى الأنواع الافتراضية للدولة المختارة فقط."
        );
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String selectedCountry = countrySelectionComboBox != null ? 
                    countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
                List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
                
                allCaseTypesData.clear();
                allCaseTypesData.addAll(defaultTypes);
                
                selectedCaseTypeForEdit = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                
                updateCaseTypeStatistics();
                updateButtonStates();
                logger.info("Cleared all custom case types, kept " + defaultTypes.size() + " defaults");
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع الأنواع المخصصة بنجاح");
            }
        });
    }
    
    /**
     * Ends with the same list as clearing custom types, but without the empty check, and it also
     * empties the add field. The country is read before the dialog, so the defaults restored are
     * those of the country named in the message.
     */
    private void handleResetToDefaults() {
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة الأنواع الافتراضية");
        confirmAlert.setContentText(
            "هل أنت متأكد من استعادة الأنواع الافتراضية لدولة: " + selectedCountry + "؟\n\n" +
            "سيتم حذف جميع الأنواع المخصصة واستعادة الأنواع الافتراضية فقط."
        );
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
                
                allCaseTypesData.clear();
                allCaseTypesData.addAll(defaultTypes);
                
                selectedCaseTypeForEdit = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                if (newCaseTypeField != null) {
                    newCaseTypeField.clear();
                }
                
                updateCaseTypeStatistics();
                updateButtonStates();
                logger.info("Reset to default case types for " + selectedCountry + ", total: " + defaultTypes.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة الأنواع الافتراضية بنجاح");
            }
        });
    }
    
    // ==================== Jurisdiction data customization ====================

    private void setupJurisdictionCustomization() {
        // A change of stage re-filters the roles list to that stage, and Enter in either field
        // adds a court or a role. The first fill at the end needs the country combo box filled by
        // setupCustomCaseTypes.
        if (roleStageComboBox != null) {
            roleStageComboBox.valueProperty().addListener((obs, oldVal, newVal) -> refreshJurisdictionRoles());
        }
        if (newCourtField != null) {
            newCourtField.setOnAction(e -> handleAddCourt());
        }
        if (newRoleField != null) {
            newRoleField.setOnAction(e -> handleAddRole());
        }
        refreshJurisdictionSection();
    }

    /**
     * Prefers the combo's value and falls back to the saved country when the box is missing or has
     * no value. The case type helpers only check whether the box is missing.
     */
    private String currentSelectedCountry() {
        return (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null)
                ? countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
    }

    /** يُعيد تعبئة مكوّنات قسم النظام القضائي من الملف الشخصي الفعّال للدولة الحالية. */
    private void refreshJurisdictionSection() {
        // Rebuilds every jurisdiction widget from one effective profile, built from the country
        // and the user customization service, so added or removed courts and roles appear after
        // each call.
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        country, com.example.demo.jurisdiction.UserCustomizationService.getInstance());

        if (jurisdictionInfoLabel != null) {
            jurisdictionInfoLabel.setText("الدولة الحالية: " + country);
        }
        if (jurisdictionCourtsListView != null) {
            // Sorted on a copy, so the profile's own list keeps its order.
            List<String> courts = new ArrayList<>(profile.getCourtLevels());
            java.util.Collections.sort(courts);
            jurisdictionCourtsListView.getItems().setAll(courts);
        }
        if (roleStageComboBox != null) {
            // The three display names are set in stage order, which selectedRoleStage depends on.
            // The previous choice is kept by display name when the new country still offers it;
            // otherwise the first stage is selected.
            String previousStage = roleStageComboBox.getValue();
            roleStageComboBox.getItems().setAll(
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.PRIMARY),
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.APPEAL),
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.CASSATION));
            if (previousStage != null && roleStageComboBox.getItems().contains(previousStage)) {
                roleStageComboBox.setValue(previousStage);
            } else {
                roleStageComboBox.getSelectionModel().selectFirst();
            }
        }
        // Called explicitly as well, because the stage value may stay the same and then the value
        // listener would not fire.
        refreshJurisdictionRoles();
        refreshVatFields();
        logger.debug("تحديث قسم النظام القضائي للدولة {}", country);
    }

    /** تحويل اختيار مرحلة التقاضي في القائمة إلى StageType. */
    private StageType selectedRoleStage() {
        // Index 1 is APPEAL and index 2 is CASSATION. No selection (-1), index 0 or a missing
        // combo box all give PRIMARY.
        if (roleStageComboBox == null) {
            return StageType.PRIMARY;
        }
        switch (roleStageComboBox.getSelectionModel().getSelectedIndex()) {
            case 1: return StageType.APPEAL;
            case 2: return StageType.CASSATION;
            default: return StageType.PRIMARY;
        }
    }

    private void refreshJurisdictionRoles() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) {
            return;
        }
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        currentSelectedCountry(), com.example.demo.jurisdiction.UserCustomizationService.getInstance());
        // A stage with no entry in the map gives an empty list. The copy is sorted so the
        // profile's list is not reordered.
        List<String> roles = profile.getLitigantRoles().getOrDefault(selectedRoleStage(), new ArrayList<>());
        List<String> sortedRoles = new ArrayList<>(roles);
        java.util.Collections.sort(sortedRoles);
        jurisdictionRolesListView.getItems().setAll(sortedRoles);
    }

    /**
     * The label shows the official default from JurisdictionDefaultsFactory, while the field shows
     * the effective profile rate, which includes any user override. Both rates are held as
     * fractions and multiplied by 100 for display.
     */
    private void refreshVatFields() {
        if (vatRateField == null || vatDefaultLabel == null) {
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        country, com.example.demo.jurisdiction.UserCustomizationService.getInstance());
        double officialDefault = com.example.demo.jurisdiction.JurisdictionDefaultsFactory.get(country)
                .getVatRateDefault();

        // %.0f rounds half up, so if both rates were 0.125 the label would read 13% while
        // formatVatPercent puts 12.5 in the field.
        vatDefaultLabel.setText(String.format("الافتراضي الرسمي: %.0f%%", officialDefault * 100));
        vatRateField.setText(formatVatPercent(profile.getVatRateDefault() * 100));
    }

    /** يُعرض العدد بلا كسور عندما يكون صحيحاً، وإلا كما هو. */
    private String formatVatPercent(double percent) {
        // Whole numbers lose their .0, so 15.0 becomes "15", while 12.5 stays "12.5". Infinity is
        // excluded because floor(Infinity) equals Infinity, and NaN fails the equality test; both
        // fall through to String.valueOf.
        if (percent == Math.floor(percent) && !Double.isInfinite(percent)) {
            return String.valueOf((long) percent);
        }
        return String.valueOf(percent);
    }

    @FXML
    private void handleAddCourt() {
        if (newCourtField == null) {
            return;
        }
        // Duplicates are checked against the displayed list with exact, case-sensitive contains.
        // The court is then sent to the customization service at once, without waiting for Save.
        // The section is redrawn before the new court is selected, so it is found in the fresh
        // list.
        String court = newCourtField.getText().trim();
        if (court.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم المحكمة");
            newCourtField.requestFocus();
            return;
        }
        if (jurisdictionCourtsListView != null && jurisdictionCourtsListView.getItems().contains(court)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "هذه المحكمة موجودة بالفعل");
            newCourtField.selectAll();
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().addCourtLevel(country, court);
        newCourtField.clear();
        newCourtField.requestFocus();
        refreshJurisdictionSection();
        if (jurisdictionCourtsListView != null) {
            jurisdictionCourtsListView.getSelectionModel().select(court);
            jurisdictionCourtsListView.scrollTo(court);
        }
        logger.info("إضافة محكمة «{}» للدولة {} من الإعدادات", court, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة المحكمة بنجاح");
    }

    @FXML
    private void handleRemoveCourt() {
        if (jurisdictionCourtsListView == null) {
            return;
        }
        // Passes the selected court to the customization service as it is, then redraws the
        // section so the list shows what the profile now holds.
        String selectedCourt = jurisdictionCourtsListView.getSelectionModel().getSelectedItem();
        if (selectedCourt == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار المحكمة المراد حذفها");
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().removeCourtLevel(country, selectedCourt);
        refreshJurisdictionSection();
        logger.info("حذف محكمة «{}» من الدولة {} من الإعدادات", selectedCourt, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف المحكمة بنجاح");
    }

    @FXML
    private void handleAddRole() {
        if (newRoleField == null || roleStageComboBox == null) {
            return;
        }
        String role = newRoleField.getText().trim();
        if (role.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال الصفة الجديدة");
            newRoleField.requestFocus();
            return;
        }
        // The role is added to the stage currently chosen in the combo box. After
        // refreshJurisdictionRoles rebuilds the list, the new role is selected and scrolled into
        // view.
        StageType stage = selectedRoleStage();
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().addRole(country, stage, role);
        newRoleField.clear();
        newRoleField.requestFocus();
        refreshJurisdictionRoles();
        jurisdictionRolesListView.getSelectionModel().select(role);
        jurisdictionRolesListView.scrollTo(role);
        logger.info("إضافة صفة «{}» لدرجة {} للدولة {} من الإعدادات", role, stage, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة الصفة بنجاح");
    }

    @FXML
    private void handleRemoveRole() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) {
            return;
        }
        String selectedRole = jurisdictionRolesListView.getSelectionModel().getSelectedItem();
        if (selectedRole == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار الصفة المراد حذفها");
            return;
        }
        StageType stage = selectedRoleStage();
        String country = currentSelectedCountry();
        // getRoles returns only what the user added for this country and stage, so membership in
        // it decides whether the selected role may be removed.
        com.example.demo.jurisdiction.UserCustomizationService service =
                com.example.demo.jurisdiction.UserCustomizationService.getInstance();
        // لا يُسمح بحذف صفة افتراضية للدولة — فقط صفات المُستخدم المُضافة سابقاً
        if (!service.getRoles(country, stage).contains(selectedRole)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الصفات الافتراضية للدولة — يمكنك حذف الصفات المضافة فقط.");
            return;
        }
        service.removeRole(country, stage, selectedRole);
        refreshJurisdictionRoles();
        logger.info("حذف صفة «{}» من درجة {} للدولة {} من الإعدادات", selectedRole, stage, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف الصفة بنجاح");
    }

    @FXML
    private void handleSaveVat() {
        if (vatRateField == null) {
            return;
        }
        // The text is a percentage: it must parse as a double and lie between 0 and 100 inclusive.
        // It is stored as a fraction, so "15" is saved as 0.15. refreshVatFields then redraws both
        // the label and the field from the profile.
        String text = vatRateField.getText().trim();
        double ratePercent;
        try {
            ratePercent = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نسبة صحيحة (مثال: 15)");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        if (ratePercent < 0 || ratePercent > 100) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يجب أن تكون النسبة بين 0 و 100");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance()
                .setVatRate(country, ratePercent / 100.0);
        refreshVatFields();
        logger.info("حفظ نسبة VAT {}% للدولة {} من الإعدادات", ratePercent, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حفظ نسبة الضريبة بنجاح");
    }

    // ── VAT Management ───────────────────────────────────────────────────

    /**
     * Restore the official default VAT rate for the currently selected region
     * by clearing the user override.
     */
    @FXML
    private void handleRestoreVat() {
        // After the override is cleared, refreshVatFields reloads the field from the effective
        // profile, so it shows whatever rate the profile now reports.
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().clearVatRate(country);
        refreshVatFields();
        logger.info("استعادة VAT الافتراضي للدولة {} من الإعدادات", country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة النسبة الافتراضية الرسمية");
    }

    // ── Jurisdiction Reset ────────────────────────────────────────────────

    /**
     * Reset the official jurisdiction configuration (courts, case types, VAT)
     * to its defaults for the currently selected region.
     */
    @FXML
    private void handleResetJurisdiction() {
        // After resetCountry, the case type list is reloaded first, because the reset covers case
        // types as the message states. The statistics, buttons and jurisdiction widgets are then
        // redrawn from the reset profile.
        String country = currentSelectedCountry();

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الإعدادات الرسمية");
        confirmAlert.setHeaderText("استعادة إعدادات الدولة الرسمية بالكامل");
        confirmAlert.setContentText("هل أنت متأكد من استعادة الإعدادات الرسمية لدولة: " + country + "؟\n\n" +
                "سيتم حذف جميع التخصيصات: أنواع القضايا والمحاكم وصفات الأطراف ونسبة الضريبة.\n" +
                "ملاحظة: القضايا والبيانات المسجلة لن تتأثر إطلاقاً.");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Reset the official jurisdiction configuration for the selected region
                com.example.demo.jurisdiction.UserCustomizationService.getInstance().resetCountry(country);

                refreshAllCaseTypes();

                // Update UI to reflect the reset
                updateCaseTypeStatistics();
                updateButtonStates();
                refreshJurisdictionSection();

                logger.info("استعادة الإعدادات الرسمية الكاملة للدولة {} من الإعدادات", country);
                showAlert(Alert.AlertType.INFORMATION, "نجح",
                        "تمت استعادة الإعدادات الرسمية بنجاح");
            }
        });
    }

    // ── Settings Bundle Export / Import ───────────────────────────────────

    /**
     * Export the current settings as a single portable ZIP bundle the user can
     * move to another device.
     */
    @FXML
    private void handleExportSettings() {
        // The suggested file name includes today's ISO date from LocalDate.now, and cancelling the
        // chooser returns null and ends the method. The chooser is owned by the settings window
        // when saveButton is present. Any exception from the chooser or the export is logged and
        // reported in one alert.
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("تصدير حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            chooser.setInitialFileName("almohamy-settings-" + java.time.LocalDate.now() + ".zip");

            java.io.File target = chooser.showSaveDialog(
                    saveButton != null ? saveButton.getScene().getWindow() : null);
            if (target == null) {
                return;
            }

            com.example.demo.utilities.SettingsBundleManager.exportCurrentSettings(target);
            logger.info("تصدير حزمة الإعدادات إلى {}", target.getAbsolutePath());
            showAlert(Alert.AlertType.INFORMATION, "نجح التصدير",
                    "تم حفظ حزمة الإعدادات في:\n" + target.getAbsolutePath());
        } catch (Exception e) {
            logger.error("فشل تصدير حزمة الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل تصدير الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Import a settings bundle and overwrite the live settings files. Requires an
     * app restart to take effect (warn the user up front).
     */
    @FXML
    private void handleImportSettings() {
        // Works in two steps: pick a file, then confirm. Only OK runs importIntoLiveLocations,
        // which returns the number of files it replaced. Import errors are handled inside the
        // dialog callback, while failures before that fall to the outer catch. The running app is
        // not reloaded here, so the user is told to restart.
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("استيراد حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));

            java.io.File source = chooser.showOpenDialog(
                    saveButton != null ? saveButton.getScene().getWindow() : null);
            if (source == null) {
                return;
            }

            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("استيراد الإعدادات");
            confirmAlert.setHeaderText("استبدال الإعدادات الحالية");
            confirmAlert.setContentText(
                    "سيتم استبدال إعدادات التطبيق وتخصيصات النظام القضائي بمحتوى الحزمة.\n" +
                    "تتطلب التغييرات إعادة تشغيل البرنامج. هل تريد المتابعة؟");

            confirmAlert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    try {
                        int count = com.example.demo.utilities.SettingsBundleManager
                                .importIntoLiveLocations(source);
                        logger.info("استيراد حزمة الإعدادات: {} ملفاً من {}", count, source.getName());
                        showAlert(Alert.AlertType.INFORMATION, "تم الاستيراد",
                                "تم استبدال " + count + " ملف إعدادات.\n" +
                                "أعد تشغيل البرنامج لتطبيق الإعدادات المستوردة.");
                    } catch (Exception e) {
                        logger.error("فشل استيراد حزمة الإعدادات", e);
                        showAlert(Alert.AlertType.ERROR, "خطأ",
                                "فشل استيراد الحزمة: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("خطأ في نافذة استيراد الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح الحزمة: " + e.getMessage());
        }
    }

    /**
     * Replay the onboarding tour.
     * <p>If a replay callback is set, brings up the main application window and replays
     * the onboarding tour immediately; otherwise sets the first-launch flag so the tour
     * starts on the next launch.</p>
     */
    @FXML
    private void handleReplayOnboarding() {
        // On OK with a callback set, settings is closed through navigateToMainView before the
        // callback runs. On OK without a callback, the first-launch flag is set so the tour starts
        // at the next start-up. Cancel does nothing.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("إعادة الجولة التعريفية");
        confirmAlert.setHeaderText("إعادة تشغيل الجولة التعريفية");
        confirmAlert.setContentText("ستُغلق نافذة الإعدادات وتبدأ الجولة التعريفية فوراً.\nهل تريد المتابعة؟");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                if (onReplayTourRequested != null) {
                    logger.info("إعادة تشغيل الجولة التعريفية فوراً من الإعدادات");
                    
                    // Navigate to the main application window and start onboarding
                    navigateToMainView();
                    onReplayTourRequested.run();
                } else {
                    // Fallback when no replay callback is set
                    AppSettings.setFirstLaunch(true);
                    logger.info("تم تفعيل إعادة الجولة التعريفية — ستبدأ في التشغيل القادم");
                    showAlert(Alert.AlertType.INFORMATION, "تم",
                            "ستبدأ الجولة التعريفية تلقائياً عند إعادة تشغيل البرنامج");
                }
            }
        });
    }

    // ── Case Classification Management Methods ─────────────────────────────────────


    /**
     * Setup the case classifications ListView with initial data and event handlers
     */
    private void setupCaseClassifications() {
        // Initialize the observable list with data from AppSettings
        caseClassificationsData = FXCollections.observableArrayList();
        // The list is seeded from AppSettings once. After that, this list is the source, and every
        // handler writes it back through saveClassificationsToSettings.
        List<String> savedClassifications = AppSettings.getCaseClassifications();
        caseClassificationsData.addAll(savedClassifications);
        
        // Set the data source for the ListView if it exists in the FXML
        if (caseClassificationsListView != null) {
            caseClassificationsListView.setItems(caseClassificationsData);
            
            // Add selection listener to enable/disable buttons based on selection
            caseClassificationsListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> handleClassificationSelection(newSelection)
            );
        }
        
        // Setup buttons if they exist in the FXML
        if (addClassificationButton != null) {
            // As with case types, the five buttons share the single null check on
            // addClassificationButton.
            addClassificationButton.setOnAction(e -> handleAddClassification());
            editClassificationButton.setOnAction(e -> handleEditClassification());
            removeClassificationButton.setOnAction(e -> handleRemoveClassification());
            clearAllClassificationsButton.setOnAction(e -> handleClearAllClassifications());
            resetClassificationsButton.setOnAction(e -> handleResetClassifications());
        }
        
        // Setup text field enter key handling if it exists in the FXML
        if (newClassificationField != null) {
            newClassificationField.setOnAction(e -> handleAddClassification());
        }
        
        if (editClassificationField != null) {
            editClassificationField.setOnAction(e -> handleEditClassification());
        }
        
        // Initial UI state update
        updateClassificationStatistics();
        updateClassificationButtonStates();
    }

    /**
     * Mirrors handleCaseTypeSelection for classifications: it stores the selection, copies it into
     * the edit field (empty on null) and updates the buttons.
     */
    private void handleClassificationSelection(String selection) {
        selectedClassificationForEdit = selection;
        if (editClassificationField != null) {
            editClassificationField.setText(selection != null ? selection : "");
        }
        updateClassificationButtonStates();
    }

    /**
     * Update the classification statistics label
     */
    private void updateClassificationStatistics() {
        if (classificationsCountLabel != null && caseClassificationsData != null) {
            classificationsCountLabel.setText("عدد التصنيفات: " + caseClassificationsData.size());
        }
    }

    /**
     * Save the current list of classifications to AppSettings
     */
    private void saveClassificationsToSettings() {
        // Writes a new ArrayList of the current items and logs the full contents.
        if (caseClassificationsData != null) {
            List<String> classifications = new ArrayList<>(caseClassificationsData);
            AppSettings.setCaseClassifications(classifications);
            logger.info("Saved " + classifications.size() + " classifications to settings: " + classifications);
        }
    }

    /**
     * Update button states based on selection state
     */
    private void updateClassificationButtonStates() {
        // Classifications have no protected defaults, so any selection enables both edit and
        // remove.
        boolean hasSelection = selectedClassificationForEdit != null;
        
        if (editClassificationButton != null) {
            editClassificationButton.setDisable(!hasSelection);
        }
        
        if (removeClassificationButton != null) {
            removeClassificationButton.setDisable(!hasSelection);
        }
    }

    /**
     * Handle add classification button click
     */
    private void handleAddClassification() {
        // Follows the same rules as handleAddCaseType: the text is trimmed, must be non-empty and
        // unique ignoring case, and the list is sorted in String order. The result is saved to
        // AppSettings immediately instead of waiting for Save.
        if (newClassificationField == null || caseClassificationsData == null) return;
        
        String newClassification = newClassificationField.getText().trim();
        
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف");
            newClassificationField.requestFocus();
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean exists = caseClassificationsData.stream()
            .anyMatch(existing -> existing.equalsIgnoreCase(newClassification));
        
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف موجود بالفعل");
            newClassificationField.selectAll();
            newClassificationField.requestFocus();
            return;
        }
        
        // Add the new classification in alphabetical order
        caseClassificationsData.add(newClassification);
        Collections.sort(caseClassificationsData);
        
        // Clear the text field and give focus back
        newClassificationField.clear();
        newClassificationField.requestFocus();
        
        // Select the newly added item
        caseClassificationsListView.getSelectionModel().select(newClassification);
        caseClassificationsListView.scrollTo(newClassification);
        
        // Save to settings immediately
        saveClassificationsToSettings();
        
        // Update UI
        updateClassificationStatistics();
        updateClassificationButtonStates();
        
        logger.info("Added and saved classification: " + newClassification);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة التصنيف وحفظه بنجاح");
    }

    /**
     * Uses the same rename rules as case types, so changing only the letter case of the selected
     * classification is allowed. The edit is saved at once.
     */
    private void handleEditClassification() {
        if (editClassificationField == null || caseClassificationsData == null || selectedClassificationForEdit == null) {
            return;
        }

        String newClassification = editClassificationField.getText().trim();

        // التحقق من أن الحقل ليس فارغاً
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف الجديد");
            editClassificationField.requestFocus();
            return;
        }

        // التحقق من أن الاسم الجديد مختلف عن القديم
        if (newClassification.equals(selectedClassificationForEdit)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير التصنيف");
            return;
        }

        // التحقق من أن التصنيف الجديد غير موجود بالفعل
        boolean exists = caseClassificationsData.stream()
                .anyMatch(existing ->
                        existing.equalsIgnoreCase(newClassification) &&
                                !existing.equals(selectedClassificationForEdit));

        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف الجديد موجود بالفعل");
            editClassificationField.selectAll();
            editClassificationField.requestFocus();
            return;
        }

        // تنفيذ التعديل
        int index = caseClassificationsData.indexOf(selectedClassificationForEdit);
        if (index >= 0) {
            String oldClassification = selectedClassificationForEdit;
            caseClassificationsData.set(index, newClassification);

            // إعادة الترتيب الأبجدي
            Collections.sort(caseClassificationsData);

            // تحديد العنصر الجديد في القائمة
            caseClassificationsListView.getSelectionModel().select(newClassification);
            caseClassificationsListView.scrollTo(newClassification);

            // تحديث المتغير المحفوظ
            selectedClassificationForEdit = newClassification;

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Edited and saved classification: " + oldClassification + " -> " + newClassification);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل التصنيف وحفظه بنجاح");
        }
    }

    private void handleRemoveClassification() {
        if (caseClassificationsListView == null || caseClassificationsData == null || selectedClassificationForEdit == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار التصنيف المراد حذفه");
            return;
        }

        // نافذة تأكيد الحذف
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف التصنيف");
        confirmAlert.setContentText("هل أنت متأكد من حذف التصنيف: \"" + selectedClassificationForEdit + "\"؟");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            String removedClassification = selectedClassificationForEdit;
            // Uses the same selection rule as case type removal: with three items, removing index
            // 2 selects min(2, 1) = 1, the new last item.
            int removedIndex = caseClassificationsData.indexOf(selectedClassificationForEdit);

            // تنفيذ الحذف
            caseClassificationsData.remove(selectedClassificationForEdit);

            // تحديد العنصر التالي إذا كان متاحاً
            if (!caseClassificationsData.isEmpty()) {
                // اختيار العنصر في نفس الموقع أو الأخير
                int newIndex = Math.min(removedIndex, caseClassificationsData.size() - 1);
                caseClassificationsListView.getSelectionModel().select(newIndex);
            } else {
                // لا توجد عناصر، إعادة تعيين المتغير
                selectedClassificationForEdit = null;
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Removed and saved classification: " + removedClassification);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف التصنيف وحفظه بنجاح");
        }
    }

    private void handleClearAllClassifications() {
        if (caseClassificationsData == null || caseClassificationsData.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد تصنيفات لحذفها");
            return;
        }

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع التصنيفات");
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع التصنيفات؟\nعددها: " + caseClassificationsData.size() + " تصنيف");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Clearing stores an empty list in AppSettings; the built-in names can be brought back
            // with handleResetClassifications.
            caseClassificationsData.clear();
            selectedClassificationForEdit = null;

            // تحديث حقل التعديل
            if (editClassificationField != null) {
                editClassificationField.clear();
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Cleared all classifications and saved");
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع التصنيفات وحفظها بنجاح");
        }
    }

    private void handleResetClassifications() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة التصنيفات الافتراضية");
        confirmAlert.setContentText("هل أنت متأكد من استعادة التصنيفات الافتراضية؟\n\n" +
                "سيتم حذف جميع التصنيفات الحالية واستعادة التصنيفات الافتراضية.");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // التصنيفات الافتراضية
            String defaultClassifications =
                    "قضايا متداولة,قضايا منتهية,قضايا حديثة,قضايا مستعجلة,قضايا مؤجلة";

            // Splits the five comma-separated built-in names into a mutable list. They replace the
            // current list in that order, without sorting.
            List<String> defaults = new ArrayList<>(Arrays.asList(defaultClassifications.split(",")));
            caseClassificationsData.clear();
            caseClassificationsData.addAll(defaults);
            selectedClassificationForEdit = null;

            // تنظيف حقول الإدخال
            if (editClassificationField != null) {
                editClassificationField.clear();
            }
            if (newClassificationField != null) {
                newClassificationField.clear();
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Reset to default classifications and saved, total: " + defaults.size());
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة التصنيفات الافتراضية وحفظها بنجاح");
        }
    }

    /**
     * Initialises the toggle from ThemeManager; each click switches the theme at once, without
     * waiting for Save.
     */
    private void setupThemeSelection() {
        if (themeToggle != null) {
            // الحصول على حالة السمة الحالية
            boolean isDark = ThemeManager.isDarkTheme();

            // تحديث ToggleButton
            themeToggle.setSelected(isDark);
            updateThemeStatusLabel(isDark);

            // إضافة مستمع التغيير
            themeToggle.setOnAction(e -> handleThemeToggle());
        }
    }

    private void handleThemeToggle() {
        boolean isDark = themeToggle.isSelected();
        ThemeManager.setTheme(isDark ? ThemeManager.ThemeType.DARK : ThemeManager.ThemeType.LIGHT);
        updateThemeStatusLabel(isDark);
    }

    private void updateThemeStatusLabel(boolean isDark) {
        if (themeStatusLabel != null) {
            ThemeManager.ThemeType themeType = isDark ? ThemeManager.ThemeType.DARK : ThemeManager.ThemeType.LIGHT;
            String themeName = ThemeManager.getThemeDisplayName(themeType);
            themeStatusLabel.setText("  •  " + themeName);
        }
    }

    /**
     * Item positions carry meaning. Calendar index 0 is Gregorian and 1 is Hijri, and the offset
     * index is offset + 2, so a saved offset of -1 selects index 1. handleSave, handleReset and
     * updateDatePreview decode the same positions.
     */
    private void setupCalendarSettings() {
        if (calendarTypeComboBox != null) {
            calendarTypeComboBox.getItems().addAll("ميلادي", "هجري");

            // تحديد الوضع الحالي
            boolean isHijriMode = AppSettings.isHijriMode();
            if (isHijriMode) {
                calendarTypeComboBox.getSelectionModel().select(1); // هجري
            } else {
                calendarTypeComboBox.getSelectionModel().select(0); // ميلادي
            }

            // إضافة معالج التغيير
            calendarTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) ->
                    updateDatePreview());
        }

        if (hijriOffsetComboBox != null) {
            hijriOffsetComboBox.getItems().addAll(
                    "-2 (يومان قبل)",
                    "-1 (يوم قبل)",
                    "0 (بدون تصحيح)",
                    "+1 (يوم بعد)",
                    "+2 (يومان بعد)"
            );

            // تحديد القيمة الحالية
            int currentOffset = AppSettings.getHijriOffset();
            hijriOffsetComboBox.getSelectionModel().select(currentOffset + 2); // تحويل من range -2..+2 إلى 0..4

            // إضافة معالج التغيير
            hijriOffsetComboBox.valueProperty().addListener((obs, oldVal, newVal) ->
                    updateDatePreview());
        }

        // The listeners above are attached after the initial selections, so this explicit call
        // draws the first preview.
        updateDatePreview();
    }

    /**
     * Follows the combos' current selections, not the saved settings, so the preview changes
     * before Save is pressed.
     */
    private void updateDatePreview() {
        if (datePreviewLabel == null) return;

        boolean isHijriMode = calendarTypeComboBox != null &&
                calendarTypeComboBox.getSelectionModel().getSelectedIndex() == 1;

        int offset = 0;
        if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
            offset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
        }

        LocalDate today = LocalDate.now();

        // حساب التاريخ الهجري مع التصحيح
        HijrahDate hijriDate = HijrahDate.from(today);
        // The offset is added in days to the Hijri date, so +1 on the last day of a Hijri month
        // rolls over to the first day of the next month. The Gregorian date stays today's.
        if (offset != 0) {
            hijriDate = hijriDate.plus(offset, ChronoUnit.DAYS);
        }

        // تنسيق التواريخ
        String[] hijriMonths = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
        String[] gregMonths = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

        // Month values run from 1 to 12, hence the -1 when indexing the name arrays.
        int hijriDay = hijriDate.get(java.time.temporal.ChronoField.DAY_OF_MONTH);
        int hijriMonth = hijriDate.get(java.time.temporal.ChronoField.MONTH_OF_YEAR);
        int hijriYear = hijriDate.get(java.time.temporal.ChronoField.YEAR);
        String hijriStr = String.format("%d %s %d هـ", hijriDay, hijriMonths[hijriMonth - 1], hijriYear);

        int gregDay = today.getDayOfMonth();
        int gregMonth = today.getMonthValue();
        int gregYear = today.getYear();
        String gregStr = String.format("%d %s %d", gregDay, gregMonths[gregMonth - 1], gregYear);

        // The chosen calendar's date is shown first, with the other calendar's equivalent in
        // brackets.
        if (isHijriMode) {
            datePreviewLabel.setText("اليوم: " + hijriStr + "\n(الموافق: " + gregStr + ")");
        } else {
            datePreviewLabel.setText("اليوم: " + gregStr + "\n(الموافق: " + hijriStr + ")");
        }
    }

    /**
     * The FXML path has no leading slash, so getResource resolves it next to this class. The
     * window is right-to-left, themed, owned by the settings window through resetButton and
     * maximized. It is opened with show and no modality, so settings stays usable while it is
     * open.
     */
    @FXML
    private void handleManageLawyers() {
        try {
            // 1. تحميل ملف الواجهة FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyers-listview.fxml"));
            Parent root = loader.load();

            // 2. إنشاء مشهد جديد (Scene)
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            // 3. تطبيق السمة الحالية
            ThemeManager.applyTheme(scene);

            // 4. فتح نافذة جديدة (Stage)
            Stage stage = new Stage();
            stage.setTitle("إدارة المحامين");
            stage.setScene(scene);

            // 5. تحديد أن هذه النافذة "تابعة" للنافذة الحالية
            stage.initOwner(resetButton.getScene().getWindow());

            // 6. جعل النافذة تأخذ الشاشة بالكامل
            stage.setMaximized(true);

            // 7. عرض النافذة
            stage.show();

        } catch (IOException e) {
            // The two-argument overload shows an ERROR alert.
            showAlert("خطأ", "فشل في فتح صفحة المحامين: " + e.getMessage());
        }
    }

    /**
     * Error alert variant that also sets right-to-left orientation and applies the current theme
     * to the dialog pane; the three-argument showAlert does neither.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(alert.getDialogPane().getScene());

        alert.showAndWait();
    }

    /**
     * تحديث معاينات الشعارات وحالة الأزرار
     */
    private void refreshLogoPreviews() {
        // تحديث معاينة الشعار الأفقي
        if (horizontalLogoPreview != null) {
            // A null byte array leaves the current image in place rather than clearing it. The
            // status texts and reset buttons follow AppSettings' custom-logo flags, so a reset
            // button is enabled only while a custom logo is stored.
            byte[] data = LogoManager.getHorizontalLogoBytes();
            if (data != null) {
                Image image = new Image(new ByteArrayInputStream(data));
                horizontalLogoPreview.setImage(image);
            }

            if (horizontalLogoStatusLabel != null) {
                boolean isCustom = AppSettings.hasCustomHorizontalLogo();
                horizontalLogoStatusLabel.setText(isCustom ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        // تحديث معاينة الشعار العمودي
        if (verticalLogoPreview != null) {
            byte[] data = LogoManager.getVerticalLogoBytes();
            if (data != null) {
                Image image = new Image(new ByteArrayInputStream(data));
                verticalLogoPreview.setImage(image);
            }

            if (verticalLogoStatusLabel != null) {
                boolean isCustom = AppSettings.hasCustomVerticalLogo();
                verticalLogoStatusLabel.setText(isCustom ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        // تحديث حالة أزرار الاستعادة
        if (resetHorizontalLogoButton != null) {
            resetHorizontalLogoButton.setDisable(!AppSettings.hasCustomHorizontalLogo());
        }
        if (resetVerticalLogoButton != null) {
            resetVerticalLogoButton.setDisable(!AppSettings.hasCustomVerticalLogo());
        }
    }

    /**
     * إعداد معاينات شعارات التطبيق
     */
    private void setupLogoManagement() {
        // تحميل معاينات الشعارات
        refreshLogoPreviews();
    }

    // Snapshot of license state collected off the FX thread.
    private static class LicenseStatusInfo {
        /**
         * Starts as the same placeholder the field shows during setup, and is replaced by the
         * generated ID or an error text.
         */
        String deviceId = "جارٍ توليد معرف الجهاز...";
        /**
         * Read only together with isLicensed; renderLicenseStatus treats licensed with a null
         * license as unlicensed.
         */
        License license;
        boolean isLicensed;
        /**
         * Keeps its NO_TRIAL_STARTED default when the app is licensed, because the trial is
         * checked only for unlicensed installs.
         */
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
     * Both uploads anchor the chooser on the horizontal upload button's window, which is the
     * settings window. The all-files filter lets any file through to LogoManager's save method. An
     * IOException is reported, and the previews are then not refreshed.
     */
    private void uploadLogo(boolean isHorizontal) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(isHorizontal ? "اختر الشعار الأفقي" : "اختر الشعار العمودي");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("صور الشعارات", "*.png", "*.jpg", "*.jpeg", "*.svg"),
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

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

    /**
     * Removes the stored horizontal logo and then refreshes, so the preview, status text and reset
     * button show the default state.
     */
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
        // Shows placeholders before the background check starts, so the section does not look
        // empty while the fingerprint is being computed.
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
        // collectLicenseStatus is the task body and renderLicenseStatus receives its snapshot. On
        // error, the device field and badge show failure text and the user is asked to reopen the
        // window. It runs again after activation and after the license window closes.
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

        try {
            // A fingerprint failure is recorded in the snapshot and logged, but the license and
            // trial checks still run.
            info.deviceId = DeviceFingerprint.generate();
        } catch (Exception e) {
            info.deviceId = "خطأ في توليد معرف الجهاز";
            logger.error("Error generating device fingerprint: " + e.getMessage());
        }

        LicenseManager licenseManager = LicenseManager.getInstance();
        info.license = licenseManager.getCurrentLicense();
        info.isLicensed = licenseManager.isLicensed();

        // The trial is checked only when no license is active. The timing fields are filled only
        // for TRIAL_VALID, and renderLicenseStatus reads them only in that case.
        if (!info.isLicensed) {
            TrialManager trialManager = new TrialManager();
            info.trialState = trialManager.checkTrial();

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
        // A license flag together with a license object takes priority; otherwise the trial state
        // decides. When the app reports licensed but returns no license object, the trial state
        // keeps its NO_TRIAL_STARTED default, so the not-activated badge is shown.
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
            // In test mode the remaining time is shown as raw seconds. Otherwise timeDetails gives
            // days then hours, so [3, 5] is shown as 3 days and 5 hours.
            case TRIAL_VALID:
                // Trial is active - show remaining time
                if (info.testMode) {
                    setLicenseBadgeState("نسخة تجريبية (وضع اختبار)", "license-badge-warn");
                    settingsLicenseRemainingLabel.setText("متبقي: " + info.secondsLeft + " ثانية");
                } else {
                    setLicenseBadgeState("نسخة تجريبية", "license-badge-warn");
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
        // removeIf drops the base class and any earlier state class, since all share the
        // license-badge prefix. It then adds the base plus the new state, so at most one state
        // class is set at a time.
        if (settingsLicenseStatusBadge == null) {
            return;
        }
        settingsLicenseStatusBadge.setText(text);
        settingsLicenseStatusBadge.getStyleClass().removeIf(c -> c.startsWith("license-badge"));
        settingsLicenseStatusBadge.getStyleClass().addAll("license-badge", stateClass);
    }

    /** Updates the activation feedback label and swaps its state CSS class. */
    private void setActivationStatus(String text, String stateClass) {
        // Performs the same swap for the activation label using the settings-activation- prefix;
        // there is no base class to add back.
        if (settingsActivationStatusLabel == null) {
            return;
        }
        settingsActivationStatusLabel.setText(text);
        settingsActivationStatusLabel.getStyleClass().removeIf(c -> c.startsWith("settings-activation-"));
        settingsActivationStatusLabel.getStyleClass().add(stateClass);
    }

    /**
     * Updates the license status display by querying LicenseManager.
     * Should be called after activating a license.
     */
    private void updateLicenseStatusDisplay() {
        // Delegates to refreshLicenseStatus, so the display changes when the background check
        // finishes, not when this method returns.
        refreshLicenseStatus();
    }

    /**
     * Copies the device ID to the system clipboard and shows a confirmation alert.
     */
    @FXML
    private void handleCopySettingsDeviceId() {
        if (settingsDeviceIdField != null) {
            String deviceId = settingsDeviceIdField.getText();
            // Refuses empty text and text starting with the error prefix that collectLicenseStatus
            // and the error handler write into the field.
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
        // The key is trimmed for the empty check and again for activation, so spaces around it do
        // not matter.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "مفتاح مطلوب", "الرجاء إدخال مفتاح الترخيص.");
            setActivationStatus("مفتاح الترخيص مطلوب", "settings-activation-error");
            return;
        }

        setActivationStatus("جاري التحقق من المفتاح...", "settings-activation-wait");

        // activateLicense runs on the calling thread, so this handler waits for its result before
        // updating anything below.
        boolean success = LicenseManager.getInstance().activateLicense(licenseKey.trim());

        if (success) {
            // Falls back to the timed wording when no license object is returned.
            License activatedLicense = LicenseManager.getInstance().getCurrentLicense();
            String licenseType = activatedLicense != null && activatedLicense.isPermanent() ? "دائم" : "مؤقت";

            setActivationStatus("تم التفعيل بنجاح! نوع الترخيص: " + licenseType,
                    "settings-activation-success");
            settingsLicenseKeyField.clear();

            // Refresh license status display
            updateLicenseStatusDisplay();

            logger.info("License activated successfully from settings. Type: " + licenseType);
            // Each successful activation is written to the audit log with its license type.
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

    @FXML
    private void handleOpenLicenseManagement() {
        try {
            // Opens the renewal window as application-modal and owned by settings. showAndWait
            // blocks here, so the status refresh starts only after the window closes and can pick
            // up any key activated there.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/licensing/license-renewal.fxml"));
            Parent root = loader.load();

            Stage licenseStage = new Stage();
            licenseStage.setTitle("إدارة الترخيص - AlMohamy");
            licenseStage.setResizable(true);
            licenseStage.setMinWidth(520); // تحديد الحد الأدنى للعرض
            licenseStage.setMinHeight(680); // تحديد الحد الأدنى للارتفاع
            licenseStage.setWidth(580); // العرض الافتراضي
            licenseStage.setHeight(720); // الارتفاع الافتراضي
            
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            // تطبيق الثيم الحالي
            ThemeManager.applyTheme(scene);

            licenseStage.setScene(scene);

            // جعل النافذة modal
            licenseStage.initModality(Modality.APPLICATION_MODAL);
            licenseStage.initOwner(saveButton.getScene().getWindow());
            licenseStage.centerOnScreen();

            licenseStage.showAndWait();

            // تحديث حالة الترخيص بعد إغلاق النافذة
            updateLicenseStatusDisplay();

        } catch (IOException e) {
            logger.error("Error opening license management: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة إدارة الترخيص: " + e.getMessage());
        }
    }

    /**
     * فتح رابط شراء واتساب
     */
    @FXML
    private void handleWhatsAppPurchase() {
        String whatsappUrl = "https://chat.example/10000000000";
        openExternalURL(whatsappUrl);
    }

    /**
     * فتح موقع الشراء
     */
    @FXML
    private void handleWebsitePurchase() {
        String websiteUrl = "https://shop.example/";
        openExternalURL(websiteUrl);
    }

    /**
     * فتح رابط خارجي في المتصفح
     */
    private void openExternalURL(String url) {
        // Hands the address to the AWT Desktop browser when that is supported; otherwise it passes
        // the address to the Windows command shell's start command. A failure on either path is
        // logged and shown with the address.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", url});
            }
        } catch (Exception e) {
            logger.error("Error opening URL: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح الرابط: " + url);
        }
    }

    /**
     * عرض معلومات النظام - معلومات Java وبيئة التشغيل
     */
    @FXML
    private void handleShowSystemInfo() {
        // ── معلومات Java ──
        String javaVersion    = System.getProperty("java.version",     "غير معروف");
        // Each property falls back to an unknown marker when it is absent. The working directory
        // is the base for every folder checked below: jre, lib, conf and the jre inside the target
        // build folder.
        String javaVendor     = System.getProperty("java.vendor",      "غير معروف");
        String javaHome       = System.getProperty("java.home",        "غير معروف");
        String javafxVersion  = System.getProperty("javafx.version",   "غير معروف");
        String osName         = System.getProperty("os.name",          "غير معروف");
        String osArch         = System.getProperty("os.arch",          "غير معروف");
        String osVersion      = System.getProperty("os.version",       "غير معروف");
        String userDir        = System.getProperty("user.dir",         "غير معروف");

        // ── فحص JRE المدمج ──
        Path   appDir          = Paths.get(userDir);
        Path   bundledJrePath  = appDir.resolve("jre");
        // The bundled check needs a jre folder under the working directory and java.home lying
        // inside that directory. The two are compared case-insensitively, with backslashes turned
        // into slashes; for example, C:\App and C:\App\jre become c:/app and c:/app/jre, so the
        // check passes. hasTargetJre only checks that the target path exists.
        Path   targetJrePath   = appDir.resolve("target").resolve("AlMohamy").resolve("jre");
        
        // هل نحن داخل JRE المدمج الرسمي؟
        boolean isBundledJre = Files.isDirectory(bundledJrePath) && 
                               javaHome.replace("\\", "/").toLowerCase().contains(appDir.toString().replace("\\", "/").toLowerCase());
                               
        // هل يتوفر JRE مدمج في وضع التطوير (IDE)؟
        boolean hasTargetJre   = Files.isDirectory(targetJrePath);

        // ── بناء النص ──
        StringBuilder sb = new StringBuilder();
        // Builds the report as one text block with box-drawing separators; it is shown read-only
        // in a monospaced text area.
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("   حول البرنامج - AlMohamy Pro\n");
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        sb.append("📋 معلومات التطبيق:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  الاسم: ").append("AlMohamy").append("\n");
        sb.append("  الإصدار: ").append("4.8.8.0").append("\n");
        sb.append("  الحقوق: Sample Works Ltd\n\n");

        sb.append("☕ بيئة Java:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  إصدار Java: ").append(javaVersion).append("\n");
        sb.append("  الموزع: ").append(javaVendor).append("\n");
        sb.append("  مسار Java Home: ").append(javaHome).append("\n");
        
        // عرض حالة JRE المدمج بذكاء بناءً على حالة التطبيق
        if (isBundledJre) {
            // Picks one of three descriptions: running on the bundled runtime, running elsewhere
            // while a target build has a runtime, or neither.
            sb.append("  نوع JRE: ✅ JRE مدمج (Bundled OpenJDK JRE)\n");
            sb.append("  الحالة: 🚀 مستقل تماماً عن جافا النظام (يعمل على أجهزة العملاء بدون تثبيت جافا)\n");
        } else if (hasTargetJre) {
            sb.append("  نوع JRE: \u2139 وضع التطوير (IDE Developer Mode)\n");
            sb.append("  الحالة: \u2699 الجافا الحالية هي جافا المطور (IDE).\n");
            sb.append("  ✅ تم التحقق من JRE المدمج المولد بنجاح في: target/AlMohamy/jre\n");
            sb.append("  🚀 عند تسليم مجلد target/AlMohamy للعملاء، يعمل البرنامج عبر jre/bin/javaw.exe (الموقّع من Oracle) مع AlMohamy.jar — بدون جافا النظام ودون تحذيرات الحماية من Windows.\n");
        } else {
            sb.append("  نوع JRE: \u26a0 JRE النظام (قم بتشغيل mvn clean package لإنشاء JRE المدمج)\n");
        }
        
        sb.append("  إصدار JavaFX: ").append(javafxVersion).append("\n\n");

        sb.append("💻 نظام التشغيل:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("  النظام: ").append(osName).append(" (").append(osArch).append(")\n");
        sb.append("  إصدار النظام: ").append(osVersion).append("\n");
        sb.append("  مجلد العمل: ").append(userDir).append("\n\n");

        // ── قائمة المكتبات ──
        sb.append("📦 مكتبات Java (lib/):\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        Path libDir = appDir.resolve("lib");
        // With a lib folder, jar files are listed in path order with their size in whole
        // kilobytes. Integer division turns a 900-byte file into 0, and zero sizes are not
        // printed. Without a lib folder, the class path entries are listed instead.
        if (Files.isDirectory(libDir)) {
            try {
                List<Path> jarFiles = Files.list(libDir)
                        .filter(p -> p.toString().endsWith(".jar"))
                        .sorted()
                        .collect(Collectors.toList());
                
                sb.append("  عدد المكتبات: ").append(jarFiles.size()).append("\n");

                for (Path jar : jarFiles) {
                    // عرض حجم الملف
                    long sizeKB = 0;
                    try { sizeKB = Files.size(jar) / 1024; } catch (Exception ignored) {}
                    sb.append("  • ").append(jar.getFileName().toString());
                    if (sizeKB > 0) sb.append(" (").append(String.format("%,d", sizeKB)).append(" KB)");
                    sb.append("\n");
                }
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة المكتبات: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 مجلد lib/ غير موجود (وضع التطوير)\n");
            // محاولة جلب المكتبات من classpath
            String classpath = System.getProperty("java.class.path", "");
            if (!classpath.isEmpty()) {
                // Splits on the platform path separator, ';' on Windows and ':' elsewhere, and
                // prints each entry's file name.
                String[] entries = classpath.split(File.pathSeparator);
                sb.append("  عدد عناصر Classpath: ").append(entries.length).append("\n");
                for (String entry : entries) {
                    Path p = Paths.get(entry);
                    sb.append("  • ").append(p.getFileName().toString()).append("\n");
                }
            }
        }
        sb.append("\n");

        // ── ملفات الإعداد conf/ ──
        sb.append("🔐 ملفات التكوين (conf/):\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        Path confDir = appDir.resolve("conf");
        // Lists every entry in conf using the same whole-kilobyte size rule as the libraries.
        if (Files.isDirectory(confDir)) {
            try {
                Files.list(confDir)
                     .sorted()
                     .forEach(f -> {
                         long fileSizeKB = 0;
                         try { fileSizeKB = Files.size(f) / 1024; } catch (Exception ignored) {}
                         sb.append("  • ").append(f.getFileName().toString());
                         if (fileSizeKB > 0) sb.append(" (").append(String.format("%,d", fileSizeKB)).append(" KB)");
                         sb.append("\n");
                     });
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة التكوين: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 مجلد conf/ غير موجود\n");
        }
        sb.append("\n");

        // ── محتويات JRE المدمج ──
        sb.append("🔧 محتويات JRE المدمج:\n");
        sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        // Lists the bundled runtime's top-level entries, each marked as folder or file, then
        // prints its release file line by line when present. A failed read of that file is skipped
        // without a message.
        if (Files.isDirectory(bundledJrePath)) {
            try {
                Files.list(bundledJrePath)
                        .sorted()
                        .forEach(f -> {
                            String type = Files.isDirectory(f) ? "📁" : "📄";
                            sb.append("  ").append(type).append(" ").append(f.getFileName().toString()).append("\n");
                        });
                // عرض ملف release إن وُجد
                Path releaseFile = bundledJrePath.resolve("release");
                if (Files.exists(releaseFile)) {
                    sb.append("\n  محتوى ملف release:\n");
                    try {
                        Files.readAllLines(releaseFile).forEach(line ->
                            sb.append("    ").append(line).append("\n")
                        );
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                sb.append("  ❌ خطأ في قراءة JRE: ").append(e.getMessage()).append("\n");
            }
        } else {
            sb.append("  \u26a0 JRE مدمج غير موجود (يستخدم JRE النظام)\n");
        }

        // ── عرض في الـ Dialog ──
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("حول البرنامج - AlMohamy v4.8.8.0");
        dialog.setHeaderText("معلومات النظام ومصادر Java");

        TextArea textArea = new TextArea(sb.toString());
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefSize(700, 550);
        textArea.setStyle("-fx-font-family: 'Courier New', 'Consolas', monospace; -fx-font-size: 13px;");

        // زر نسخ وأزرار النافذة
        ButtonType copyButtonType  = new ButtonType("📋 نسخ", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق",   ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        Button copyBtn = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        // The event filter consumes the action, which keeps the dialog open after copying; the
        // button text changes to confirm the copy.
        copyBtn.addEventFilter(ActionEvent.ACTION, event -> {
            copySystemInfoToClipboard(sb, copyBtn, event);
        });

        dialog.getDialogPane().setContent(textArea);
        dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.setResizable(true);
        // تطبيق الثيم الحالي
        if (saveButton != null && saveButton.getScene() != null) {
            // Theming is skipped when the settings controls have no scene.
            ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        }
        dialog.showAndWait();
    }

    /**
     * Copies the finished report text, the same content the text area shows.
     */
    private void copySystemInfoToClipboard(StringBuilder sb, Button copyBtn, ActionEvent event) {
        event.consume();
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        Clipboard.getSystemClipboard().setContent(content);
        copyBtn.setText("تم النسخ");
    }

    /**
     * فحص البيئة المضمّنة في ملف التطبيق الحالي.
     */
    @FXML
    private void handleShowBundledJavaInfo() {
        // Saves the button's text before disabling it and showing a checking text. Both the
        // success and error handlers restore it, so clicks are blocked only while an inspection is
        // running.
        String originalButtonText = bundledJavaInfoButton == null ? null : bundledJavaInfoButton.getText();
        if (bundledJavaInfoButton != null) {
            bundledJavaInfoButton.setDisable(true);
            bundledJavaInfoButton.setText("جارٍ التحقق...");
        }

        BackgroundTask.of(DistributionRuntimeInfo::inspectCurrentDistribution)
                .named("فحص بيئة Java المضمّنة")
                .onSuccess(runtimeInfo -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalButtonText);
                    }
                    showBundledJavaInfoDialog(runtimeInfo);
                })
                .onError(error -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalButtonText);
                    }
                    ErrorDialog.showUnexpected(error);
                })
                .run();
    }
    private void showBundledJavaInfoDialog(DistributionRuntimeInfo.Snapshot runtimeInfo) {
        // ready() chooses both the status text and the CSS class that colours it. The report is
        // formatted once and reused by the copy button, which consumes its action so the dialog
        // stays open.
        String report = formatDistributionRuntimeReport(runtimeInfo);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("بيئة Java المضمّنة");
        dialog.setHeaderText("مصدر Java والمكتبات التي تعتمد عليها النسخة");
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("runtime-info-dialog");

        Label statusLabel = new Label(runtimeInfo.ready()
                ? "✓ النسخة المكتملة متاحة داخل مجلد AlMohamy"
                : "! بعض ملفات النسخة الموزعة غير موجودة");
        statusLabel.getStyleClass().addAll(
                "runtime-info-status",
                runtimeInfo.ready() ? "runtime-info-status-ready" : "runtime-info-status-missing");
        statusLabel.setWrapText(true);

        Label explanationLabel = new Label("لا يحتاج جهاز المستخدم إلى ملفات Java المصدرية (.java). التشغيل يعتمد على JRE المضمّن وملفات JAR الموجودة داخل مجلد AlMohamy.");
        explanationLabel.getStyleClass().add("runtime-info-explanation");
        explanationLabel.setWrapText(true);

        TextArea reportArea = new TextArea(report);
        reportArea.setEditable(false);
        reportArea.setWrapText(false);
        reportArea.setPrefColumnCount(84);
        reportArea.setPrefRowCount(24);
        reportArea.getStyleClass().add("runtime-info-text");

        VBox content = new VBox(12, statusLabel, explanationLabel, reportArea);
        content.getStyleClass().add("runtime-info-content");
        // Lets the report area take the extra height when the dialog is resized.
        VBox.setVgrow(reportArea, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        ButtonType copyButtonType = new ButtonType("نسخ التفاصيل", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        Button copyButton = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        // Consuming the action keeps the dialog open after copying.
        copyButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(report);
            Clipboard.getSystemClipboard().setContent(clipboardContent);
            copyButton.setText("تم النسخ");
        });

        dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(dialog.getDialogPane().getScene());
        dialog.showAndWait();
    }

    private String formatDistributionRuntimeReport(DistributionRuntimeInfo.Snapshot runtimeInfo) {
        // The launcher and application jar are checked on disk while the report is formatted, so
        // they are marked present or missing from the file system at that moment.
        StringBuilder report = new StringBuilder();
        report.append("بيئة Java والمكتبات المضمّنة في AlMohamy\n");
        report.append("================================================\n\n");
        report.append("حالة الحزمة: ")
                .append(runtimeInfo.ready() ? "مكتملة وجاهزة للتشغيل" : "تحتاج إلى إعادة بناء عبر mvn clean package")
                .append("\n");
        report.append("مجلد AlMohamy: ").append(runtimeInfo.distributionRoot()).append("\n");
        report.append("مجلد التشغيل الحالي: ").append(runtimeInfo.workingDirectory()).append("\n\n");

        report.append("مصدر Java المستخدم عند التشغيل\n");
        report.append("------------------------------------------------\n");
        report.append("JRE المضمّن: ").append(runtimeInfo.runtimeDirectory()).append("\n");
        report.append("مشغّل Java بدون نافذة: ").append(runtimeInfo.runtimeLauncher())
                .append(Files.isRegularFile(runtimeInfo.runtimeLauncher()) ? " (موجود)" : " (غير موجود)").append("\n");
        report.append("Java النشط الآن: ").append(runtimeInfo.activeJavaVersion())
                .append(" — ").append(runtimeInfo.activeJavaVendor()).append("\n");
        report.append("Java المضمّن: ").append(runtimeInfo.bundledJavaVersion())
                .append(" — ").append(runtimeInfo.bundledJavaVendor()).append("\n");
        report.append("هل التشغيل الحالي يستخدم JRE المضمّن؟ ")
                .append(runtimeInfo.bundledRuntimeActive() ? "نعم" : "لا، هذا وضع التطوير أو تشغيل خارجي")
                .append("\n\n");

        report.append("ملف التطبيق\n");
        report.append("------------------------------------------------\n");
        report.append(runtimeInfo.applicationJar()).append(" — ")
                .append(Files.isRegularFile(runtimeInfo.applicationJar()) ? "موجود" : "غير موجود").append("\n\n");

        appendFileList(report, "المكتبات التابعة (lib)", runtimeInfo.librariesDirectory(), runtimeInfo.libraries());
        report.append("\n");
        appendFileList(report, "ملفات التكوين والترخيص (conf)", runtimeInfo.configurationDirectory(), runtimeInfo.configurationFiles());
        return report.toString();
    }

    private void appendFileList(StringBuilder report, String title, Path directory,
                                List<DistributionRuntimeInfo.FileEntry> files) {
        // Writes a section title, the directory and the file count, then one bullet per file with
        // its size from formatFileSize.
        report.append(title).append("\n");
        report.append("------------------------------------------------\n");
        report.append("المسار: ").append(directory).append("\n");
        report.append("العدد: ").append(files.size()).append("\n");
        for (DistributionRuntimeInfo.FileEntry file : files) {
            report.append("• ").append(file.name()).append(" (")
                    .append(formatFileSize(file.sizeBytes()))
                    .append(")\n");
        }
    }

    private String formatFileSize(long bytes) {
        // Uses binary units with one decimal in Locale.ROOT, so the separator is always a dot: 512
        // gives 512 B, 1536 gives 1.5 KB and 3145728 gives 3.0 MB.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    // ════════════════════════════════════════════════════════════
    //  DESKTOP SHORTCUT
    // ════════════════════════════════════════════════════════════

    private void setupDesktopShortcutSection() {
        // Checks synchronously when the window opens whether a shortcut already exists; the label
        // colours are set as inline styles rather than style classes.
        if (desktopShortcutStatusLabel == null) return;
        boolean present = DesktopShortcutManager.isShortcutPresent();
        if (present) {
            desktopShortcutStatusLabel.setText("أيقونة البرنامج موجودة على سطح المكتب ✓");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a;");
        } else {
            desktopShortcutStatusLabel.setText("لم يتم العثور على اختصار لسطح المكتب بعد");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #64748b;");
        }
    }

    @FXML
    private void handleCreateDesktopShortcut() {
        // The button is disabled while the shortcut is created on a separate thread, which keeps
        // the window responsive. The result is posted back with Platform.runLater, which
        // re-enables the button and shows either success or a hint to retry with administrator
        // rights.
        if (createDesktopShortcutBtn != null) createDesktopShortcutBtn.setDisable(true);
        if (desktopShortcutStatusLabel != null) {
            desktopShortcutStatusLabel.setText("جارٍ إنشاء الأيقونة...");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #0284c7;");
        }
        Thread shortcutThread = new Thread(() -> {
            boolean success = DesktopShortcutManager.createDesktopShortcut();
            Platform.runLater(() -> {
                if (createDesktopShortcutBtn != null) createDesktopShortcutBtn.setDisable(false);
                if (desktopShortcutStatusLabel != null) {
                    if (success) {
                        desktopShortcutStatusLabel.setText("تم إنشاء أيقونة سطح المكتب بنجاح ✅");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                    } else {
                        desktopShortcutStatusLabel.setText("تعذر إنشاء الأيقونة تلقائياً، يرجى المحاولة كمسؤول ⚠️");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #dc2626;");
                    }
                }
            });
        }, "Settings-CreateDesktopShortcut-Thread");
        // As a daemon thread, it does not keep the JVM alive if the app exits while the shortcut
        // is still being created.
        shortcutThread.setDaemon(true);
        shortcutThread.start();
    }
}
