/*
 * Drives the first-run form that creates the initial user account. initialize fills the country
 * list and shows a currency and default tax-rate preview that follows the selection. handleSave
 * validates the fields top to bottom and stops at the first failure, showing a message in
 * errorLabel. It then stores the country and its currency symbol in AppSettings and registers an
 * ADMIN Lawyer through AuthService in a BackgroundTask. The opener passes its Stage through
 * setStage and, once the window closes, reads isSetupSuccessful.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.jurisdiction.JurisdictionDefaultsFactory;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.CurrencyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the First Setup Wizard.
 * It collects the first lawyer's information and creates it with ADMIN role.
 */
public class FirstSetupController {

    private static final Logger logger = LoggerFactory.getLogger(FirstSetupController.class);

    @FXML
    private ScrollPane setupRoot;
    @FXML
    private TextField nameField;
    @FXML
    private TextField barNumberField;
    @FXML
    private TextField phoneField;
    @FXML
    private TextField secondaryPhoneField;
    @FXML
    private TextField specializationField;
    @FXML
    private TextField officeNameField;
    @FXML
    private TextField emailField;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private PasswordField confirmPasswordField;
    @FXML
    private Button saveButton;
    @FXML
    private Label errorLabel;
    @FXML
    private ComboBox<String> countryComboBox;
    @FXML
    private Label currencyPreviewLabel;

    private Stage stage;
    /**
     * Set to true only in the background task's success callback. It stays false if the window is
     * closed early or registration fails.
     */
    private boolean setupSuccessful = false;

    @FXML
    public void initialize() {
        // Hide error label initially
        hideError();
        setupCountrySelection();

        // Focus on name field
        Platform.runLater(() -> nameField.requestFocus());
    }

    private void setupCountrySelection() {
        // When the FXML provides no country box, neither the list nor the preview is set up.
        if (countryComboBox == null) return;

        // Copied into a new list so that sorting does not alter the collection CaseTypeManager
        // returns.
        List<String> countries = new ArrayList<>(CaseTypeManager.getSupportedCountries());
        Collections.sort(countries);
        countryComboBox.setItems(FXCollections.observableArrayList(countries));

        String saved = AppSettings.getSelectedCountry();
        // A stored country that is not in the supported list is replaced by a fixed default name
        // before being selected.
        if (!countries.contains(saved)) {
            saved = "مصر";
        }
        countryComboBox.setValue(saved);

        // Called once directly because the listener added next reacts only to later changes of the
        // value.
        updateCurrencyPreview();
        countryComboBox.valueProperty().addListener((obs, oldVal, newVal) -> updateCurrencyPreview());
    }

    private void updateCurrencyPreview() {
        if (currencyPreviewLabel == null) return;
        String country = countryComboBox.getValue();
        if (country == null) {
            currencyPreviewLabel.setText("");
            return;
        }

        try {
            var ci = CurrencyManager.getCurrencyInfo(country);
            // The VAT rate is held as a fraction and scaled to a percentage here, so 0.5 becomes
            // 50.0.
            double percent = JurisdictionDefaultsFactory.get(country).getVatRateDefault() * 100.0;
            // A whole percentage prints without decimals: 50.0 gives "50". Otherwise the double's
            // text is kept: 12.5 gives "12.5".
            String pctStr = (percent == Math.floor(percent))
                    ? String.valueOf((long) percent)
                    : String.valueOf(percent);
            currencyPreviewLabel.setText(String.format(
                    "العملة: %s (%s) • نسبة الضريبة الافتراضية: %s%%",
                    ci.getFullName(), ci.getSymbol(), pctStr));
        } catch (Exception e) {
            // Any lookup failure only blanks the preview, so a country without currency data still
            // lets setup continue.
            logger.warn("تعذر عرض معاينة العملة للدولة {}", country, e);
            currencyPreviewLabel.setText("");
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Returns whether the setup was completed successfully.
     */
    public boolean isSetupSuccessful() {
        return setupSuccessful;
    }

    @FXML
    private void handleSave() {
        // Clears the message left by the previous attempt before validating again.
        hideError();

        // Validate name
        String name = nameField.getText() != null ? nameField.getText().trim() : "";
        // The name was trimmed first, so input made only of spaces counts as empty.
        if (name.isEmpty()) {
            showError("الرجاء إدخال الاسم الكامل");
            nameField.requestFocus();
            return;
        }

        // Validate username
        String username = usernameField.getText() != null ? usernameField.getText().trim() : "";
        // The username is trimmed before both checks, so " ab " counts as two characters and fails
        // the minimum of three below.
        if (username.isEmpty()) {
            showError("الرجاء إدخال اسم المستخدم");
            usernameField.requestFocus();
            return;
        }

        // Validate username length
        if (username.length() < 3) {
            showError("اسم المستخدم يجب أن يكون 3 أحرف على الأقل");
            usernameField.requestFocus();
            return;
        }

        // Validate passwords
        String password = passwordField.getText();
        // The password is not trimmed: spaces count toward the six-character minimum and must
        // match the confirmation exactly.
        if (password == null || password.isEmpty()) {
            showError("الرجاء إدخال كلمة المرور");
            passwordField.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showError("كلمة المرور يجب أن تكون 6 أحرف على الأقل");
            passwordField.requestFocus();
            return;
        }

        String confirmPassword = confirmPasswordField.getText();
        // Calling equals on the password, which is known to be non-null here, means a null
        // confirmation counts as a mismatch.
        if (!password.equals(confirmPassword)) {
            showError("كلمتا المرور غير متطابقتين");
            confirmPasswordField.requestFocus();
            return;
        }

        // Check if username already exists
        try {
            // If this lookup throws, the error is only logged and saving continues without a
            // uniqueness result.
            if (LawyerDAOImpl.getInstance().usernameExists(username)) {
                showError("اسم المستخدم موجود بالفعل، اختر اسماً آخر");
                usernameField.requestFocus();
                return;
            }
        } catch (Exception e) {
            logger.error("Error checking username", e);
        }

        // Disable button during save
        saveButton.setDisable(true);
        // The button stays disabled and relabelled while the task runs. Only the error callback
        // restores it, because success closes the window.
        saveButton.setText("جاري التسجيل...");

        // Persist the selected country as the app default first
        String selectedCountry = (countryComboBox != null && countryComboBox.getValue() != null)
                ? countryComboBox.getValue()
                : AppSettings.getSelectedCountry();
        // The country is stored before registration starts, so it stays saved even if registration
        // later fails.
        AppSettings.setSelectedCountry(selectedCountry);
        // Also keep currency aligned with selected country
        var ci = CurrencyManager.getCurrencyInfo(selectedCountry);
        // Stores the symbol of the chosen country's currency as the app currency, matching the
        // preview shown earlier.
        AppSettings.setCurrency(ci.getSymbol());

        // Create lawyer with collected information
        Lawyer lawyer = new Lawyer();
        lawyer.setName(name);
        lawyer.setBarAssociationNumber(safeTrim(barNumberField.getText()));
        lawyer.setPhone(safeTrim(phoneField.getText()));
        lawyer.setSecondaryPhone(safeTrim(secondaryPhoneField.getText()));
        lawyer.setSpecialization(safeTrim(specializationField.getText()));
        lawyer.setOfficeName(safeTrim(officeNameField.getText()));
        lawyer.setEmail(safeTrim(emailField.getText()));
        lawyer.setUsername(username);
        lawyer.setRole("ADMIN"); // First user is always ADMIN
        lawyer.setActive(true);

        // Register the lawyer in the background
        BackgroundTask.ofRunnable(
                () -> AuthService.registerFirstLawyer(lawyer, password))
                .named("تسجيل أول محامٍ")
                .onSuccess(v -> {
                    setupSuccessful = true;
                    logger.info("First lawyer setup completed: {}", lawyer.getName());
                    // When setStage was never called, the window stays open even though setup
                    // succeeded.
                    if (stage != null) stage.close();
                })
                .onError(e -> {
                    logger.error("Error during first lawyer setup", e);
                    saveButton.setDisable(false);
                    // Re-enables the button so the user can correct the data and retry without
                    // reopening the window.
                    saveButton.setText("تسجيل ودخول");
                    showError("حدث خطأ أثناء التسجيل: " + e.getMessage());
                })
                .run();
    }

    private String safeTrim(String value) {
        // Null fields become an empty string, so optional lawyer details are stored as "" rather
        // than null.
        return value != null ? value.trim() : "";
    }

    private void showError(String message) {
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setVisible(true);
            // managed is switched together with visible so that the hidden label takes no layout
            // space and the form does not keep an empty gap.
            errorLabel.setManaged(true);
        }
    }

    private void hideError() {
        if (errorLabel != null) {
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        }
    }
}
