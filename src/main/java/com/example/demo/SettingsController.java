package com.example.demo;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.ThemeManager;
import java.io.IOException;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    // UI elements defined in FXML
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
    @FXML private TextField newCaseTypeField;
    @FXML private TextField editCaseTypeField;
    @FXML private Button addCaseTypeButton;
    @FXML private Button editCaseTypeButton;
    @FXML private Button removeCaseTypeButton;
    @FXML private Button clearAllCaseTypesButton;
    @FXML private Button resetToDefaultsButton;
    @FXML private ComboBox<String> countrySelectionComboBox;
    @FXML private Label caseTypesCountLabel;
    @FXML private Label defaultTypesCountLabel;
    @FXML private Label customTypesCountLabel;

    // Jurisdiction Customization UI
    @FXML private Label jurisdictionInfoLabel;
    @FXML private ListView<String> jurisdictionCourtsListView;
    @FXML private TextField newCourtField;
    @FXML private ComboBox<String> roleStageComboBox;
    @FXML private ListView<String> jurisdictionRolesListView;
    @FXML private TextField newRoleField;

    // Financial Settings UI
    @FXML private TextField vatRateField;
    @FXML private Label vatDefaultLabel;

    // Onboarding Tour
    @FXML private Button replayOnboardingButton;

    /**
     * May be null if no callback was set.
     */
    private Runnable onReplayTourRequested;

    /**
     * Set callback for when a replay of the onboarding tour is requested.
     */
    public void setOnReplayTourRequested(Runnable callback) {
        this.onReplayTourRequested = callback;
    }

    // Case Classifications Management UI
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

    // Calendar Settings
    @FXML private ComboBox<String> calendarTypeComboBox;
    @FXML private ComboBox<String> hijriOffsetComboBox;
    @FXML private Label datePreviewLabel;
    @FXML private Label hijriOffsetExplanationLabel;

    // Logo Management UI
    @FXML private ImageView horizontalLogoPreview;
    @FXML private ImageView verticalLogoPreview;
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
     * Holds the case type chosen for editing; null means nothing is selected.
     */
    private String selectedCaseTypeForEdit = null;

    // Data model for case classifications
    private ObservableList<String> caseClassificationsData;
    /**
     * Holds the classification chosen for editing; null means nothing is selected.
     */
    private String selectedClassificationForEdit = null;

    /**
     * Apply current theme to this scene after UI rebuild
     */
    private void applyThemeToCurrentScene() {
        // Returns without doing anything while the controller is not yet attached to a scene, as
        // is the case during initialize(), so calling it there may have no effect.
        if (saveButton != null && saveButton.getScene() != null) {
            ThemeManager.applyTheme(saveButton.getScene());
        }
    }

    /**
     * The setup helpers run before the saved settings are copied into the fields, so the stored
     * values end up as the fields' final contents.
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
        // This checkbox, loginEnabledCheckBox and countrySelectionComboBox are null-checked and
        // may be absent from the layout; the other fields used here are not checked.
        if (showCassationRoleCheckBox != null) {
            showCassationRoleCheckBox.setSelected(AppSettings.shouldShowCassationRole());
            // Needs the checkbox to exist, so it is called only inside this null check; the method
            // checks for null again itself.
            updateCassationRoleCheckBoxLabel();
        }

        // Add listener for country selection change
        if (countrySelectionComboBox != null) {
            // Registered after setupCustomCaseTypes has already filled the country list, so
            // filling it earlier does not fire this listener.
            countrySelectionComboBox.valueProperty().addListener(
                (obs, oldVal, newVal) -> _lambda$initialize$0(obs, oldVal, newVal));
        }

        if (loginEnabledCheckBox != null) {
            loginEnabledCheckBox.setSelected(AppSettings.isLoginEnabled());
        }
        // Only a null or empty currency is written back, and it is written back unchanged, so the
        // field and the stored value stay as they were read.
        String savedCurrency = AppSettings.getCurrency();
        if (savedCurrency == null || savedCurrency.isEmpty()) {
            AppSettings.setCurrency(savedCurrency);
        }
        currencyField.setText(savedCurrency);

        // Apply current theme to this scene
        applyThemeToCurrentScene();

        // Listen for changes of the auto-backup checkbox
        autoBackupEnabledCheckBox.selectedProperty().addListener(
            (obs, oldVal, newVal) -> _lambda$initialize$1(obs, oldVal, newVal));
    }


    /**
     * Verifies that Google Drive is authenticated before allowing auto-backup to be enabled.
     * If not authenticated, offers to open the Google Drive authentication view.
     * 
     * @return true if authenticated (or user successfully authenticates), false otherwise
     */
    private boolean ensureGoogleDriveAuthenticated() {
        // Stored credentials alone are not enough; the token must also be valid, so both checks
        // have to pass before auto-backup may be enabled.
        if (GoogleDriveService.hasStoredCredentials()) {
            // Check that the stored token is still valid
            if (AppSettings.isGoogleDriveAuthenticated()) {
                return true;
            } else {
                // Token exists but is expired or invalid
                showAlert(Alert.AlertType.ERROR, "مصادقة منتهية الصلاحية",
                    "بيانات الاعتماد المحفوظة منتهية الصلاحية أو غير صالحة.\n\n" +
                    "يرجى إعادة المصادقة مع Google Drive أولاً.");
                // Every path that returns false unticks the checkbox first, so the box never stays
                // ticked without a valid Google Drive authentication.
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

            alert.getButtonTypes().setAll(goToAuth, cancel);

            // showAndWait blocks until the dialog closes; closing it without a button leaves the
            // result empty, which counts as a cancel.
            Optional<ButtonType> result = alert.showAndWait();

            // ButtonType is compared by identity, so this matches only the goToAuth instance
            // created above.
            if (result.isPresent() && result.get() == goToAuth) {
                // Navigate to Google Drive backup view
                try {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/google-drive-backup-view.fxml"));
                    Parent root = loader.load();

                    // Open in a new window
                    Stage authStage = new Stage();
                    authStage.setTitle("مصادقة Google Drive");
                    authStage.setScene(new Scene(root));
                    // Owning the auth window with the settings window keeps it in front of it;
                    // this needs saveButton to already be attached to a scene.
                    authStage.initOwner(saveButton.getScene().getWindow());
                    // Blocks until the user closes the auth window, so the credential check below
                    // sees whatever that window stored.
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
                    // A missing or broken FXML resource lands here; the checkbox is unticked as on
                    // every other failed path.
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
        // Any exception thrown while closing the dialog is swallowed, so this method never throws.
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
        // Returns without changing anything when the layout has no cassation checkbox.
        if (showCassationRoleCheckBox == null) return;

        boolean isCassationCountry = AppSettings.isCassationCountry();
        
        // The label only notes that showing the role is the default for the selected country; it
        // does not change whether the box is ticked.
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
        // A fresh list is created here and bound to the ListView below, so later refreshes change
        // the list the view already shows.
        allCaseTypesData = FXCollections.observableArrayList();

        // Initialize country selection combo box
        setupCountrySelection();

        // Load case types
        refreshAllCaseTypes();

        if (allCaseTypesListView != null) {
            allCaseTypesListView.setItems(allCaseTypesData);

            // Handle selection in ListView
            allCaseTypesListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> _lambda$setupCustomCaseTypes$2(obs, oldSelection, newSelection)
            );
        }

        // Wire up button actions
        if (addCaseTypeButton != null) {
            addCaseTypeButton.setOnAction(e -> _lambda$setupCustomCaseTypes$3(e));
            editCaseTypeButton.setOnAction(e -> _lambda$setupCustomCaseTypes$4(e));
            removeCaseTypeButton.setOnAction(e -> _lambda$setupCustomCaseTypes$5(e));
            clearAllCaseTypesButton.setOnAction(e -> _lambda$setupCustomCaseTypes$6(e));
            resetToDefaultsButton.setOnAction(e -> _lambda$setupCustomCaseTypes$7(e));
        }

        if (newCaseTypeField != null) {
            // Pressing Enter in the text fields runs the field's handler, just as clicking its
            // button would.
            newCaseTypeField.setOnAction(e -> _lambda$setupCustomCaseTypes$8(e));
        }

        if (editCaseTypeField != null) {
            editCaseTypeField.setOnAction(e -> _lambda$setupCustomCaseTypes$9(e));
        }

        // Counts and button enabled states are computed once the list holds its first contents.
        updateCaseTypeStatistics();
        updateButtonStates();
    }

}
