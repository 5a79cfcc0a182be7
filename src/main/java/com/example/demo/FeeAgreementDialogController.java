/*
 * Drives the dialog that creates a fee agreement for one lawsuit or company record. initialize
 * fills the type and status lists, shows only the inputs that the chosen fee type uses, and blocks
 * non-numeric typing. setSummary must be called with the record before saving or opening time
 * entry. Saving runs buildAgreement, then FeeComplianceService validation, then the DAO save, then
 * the save callback, then closes the window. Any failure shows a right-to-left error alert and
 * leaves the dialog open. handleTimeEntry looks up the record's saved agreements and opens the
 * time entry dialog for an hourly one.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ContingentFeeDetails;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeAgreementType;
import com.example.demo.model.FixedFeeDetails;
import com.example.demo.model.HourlyFeeDetails;
import com.example.demo.model.RetainerFeeDetails;
import com.example.demo.model.SuccessFeeDetails;
import com.example.demo.model.UnifiedFeeSummary;
import com.example.demo.service.FeeComplianceService;
import com.example.demo.utilities.ModalDialogHelper;
import com.example.demo.utilities.ValidationResult;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FeeAgreementDialogController
 * Controller for the fee agreement dialog FXML
 */
public class FeeAgreementDialogController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private ComboBox<String> feeTypeCombo;
    @FXML
    private ComboBox<String> statusCombo;

    @FXML
    private Label amountLabel;
    @FXML
    private TextField amountField;
    @FXML
    private Label percentageLabel;
    @FXML
    private TextField percentageField;
    @FXML
    private Label rateLabel;
    @FXML
    private TextField rateField;
    @FXML
    private Label capLabel;
    @FXML
    private TextField capField;
    @FXML
    private Label includedHoursLabel;
    @FXML
    private TextField includedHoursField;
    @FXML
    private Label overageRateLabel;
    @FXML
    private TextField overageRateField;
    @FXML
    private Label conditionLabel;
    @FXML
    private TextField conditionField;

    @FXML
    private TextField notesField;

    /**
     * Each dialog instance creates its own DAO and compliance service.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FeeComplianceService complianceService = new FeeComplianceService();
    /**
     * Null until setSummary; handleSave and handleTimeEntry check for that, but buildAgreement
     * relies on handleSave having checked first.
     */
    private UnifiedFeeSummary summary;
    /**
     * Optional; when null a successful save just closes the window.
     */
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize fee type combo
        feeTypeCombo.getItems().addAll(
            FeeAgreementType.FIXED.getDisplayName(),
            FeeAgreementType.SUCCESS_PERCENTAGE.getDisplayName(),
            FeeAgreementType.CONTINGENT_FIXED.getDisplayName(),
            FeeAgreementType.HOURLY.getDisplayName(),
            FeeAgreementType.RETAINER.getDisplayName()
        );
        // Fixed is preselected, so the amount row is the one shown on open.
        feeTypeCombo.setValue(FeeAgreementType.FIXED.getDisplayName());

        // Initialize status combo
        statusCombo.getItems().addAll("مسودة", "سارية", "منتهية", "ملغاة");
        // New agreements default to the in-force status.
        statusCombo.setValue("سارية");

        // Add listener for fee type change
        feeTypeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // The default type was set before this listener existed, so the explicit visibility
            // call after it is still needed for the first layout.
            updateFieldVisibility();
        });

        // Initial visibility
        updateFieldVisibility();

        // Add numeric validation to all number fields
        amountField.textProperty().addListener(createNumericListener(amountField));
        percentageField.textProperty().addListener(createNumericListener(percentageField));
        rateField.textProperty().addListener(createNumericListener(rateField));
        capField.textProperty().addListener(createNumericListener(capField));
        includedHoursField.textProperty().addListener(createNumericListener(includedHoursField));
        overageRateField.textProperty().addListener(createNumericListener(overageRateField));
    }

    /**
     * Rejects an edit by putting back the previous text. The pattern allows digits with at most
     * one dot, including empty text. For example, 12.5 is kept, typing a second dot reverts to
     * 12.5, and a minus sign is refused, so negatives cannot be entered. A lone dot passes here
     * and becomes 0.0 in parseDouble.
     */
    private ChangeListener<String> createNumericListener(TextField field) {
        return (obs, oldVal, newVal) -> {
            if (!newVal.matches("\\d*\\.?\\d*")) {
                field.setText(oldVal);
            }
        };
    }

    /**
     * Set the unified fee summary (case or company)
     */
    public void setSummary(UnifiedFeeSummary summary) {
        // The argument is dereferenced right away, so it must not be null.
        this.summary = summary;
        // Shows the record type, record name and client name, for example "type: name - client".
        recordInfoLabel.setText(String.format("%s: %s - %s", 
            summary.getRecordTypeDisplay(), 
            summary.getName(), 
            summary.getClientName()));
    }

    /**
     * Set callback for when agreement is saved
     */
    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    /**
     * Update field visibility based on fee type selection
     */
    private void updateFieldVisibility() {
        // Each flag compares against a display name; a null selection makes every flag false and
        // hides all type-specific rows.
        String selectedType = feeTypeCombo.getValue();
        
        boolean isFixed = FeeAgreementType.FIXED.getDisplayName().equals(selectedType);
        boolean isSuccess = FeeAgreementType.SUCCESS_PERCENTAGE.getDisplayName().equals(selectedType);
        boolean isContingent = FeeAgreementType.CONTINGENT_FIXED.getDisplayName().equals(selectedType);
        boolean isHourly = FeeAgreementType.HOURLY.getDisplayName().equals(selectedType);
        boolean isRetainer = FeeAgreementType.RETAINER.getDisplayName().equals(selectedType);

        // Amount (Fixed, Contingent, Retainer)
        amountLabel.setVisible(isFixed || isContingent || isRetainer);
        amountField.setVisible(isFixed || isContingent || isRetainer);
        // setManaged(false) makes the parent layout skip the node, so hidden rows leave no empty
        // gap.
        amountLabel.setManaged(isFixed || isContingent || isRetainer);
        amountField.setManaged(isFixed || isContingent || isRetainer);
        
        // The amount row is shared: for a retainer it holds the periodic subscription value, and
        // buildAgreement reads it as such.
        if (isRetainer) {
            amountLabel.setText("قيمة الاشتراك:");
        } else {
            amountLabel.setText(isHourly ? "الرسم الأساسي:" : "المبلغ:");
        }

        // Percentage (Success)
        percentageLabel.setVisible(isSuccess);
        percentageField.setVisible(isSuccess);
        percentageLabel.setManaged(isSuccess);
        percentageField.setManaged(isSuccess);

        // Rate (Hourly, Retainer Overage)
        rateLabel.setVisible(isHourly || isRetainer);
        rateField.setVisible(isHourly || isRetainer);
        rateLabel.setManaged(isHourly || isRetainer);
        rateField.setManaged(isHourly || isRetainer);
        // One rate field serves two meanings: the hourly rate for hourly agreements and the
        // overage rate for retainers, and buildAgreement reads it by the selected type.
        rateLabel.setText(isRetainer ? "سعر الساعة الزائدة:" : "سعر الساعة:");

        // Cap (Hourly)
        capLabel.setVisible(isHourly);
        capField.setVisible(isHourly);
        capLabel.setManaged(isHourly);
        capField.setManaged(isHourly);

        // Retainer Specific
        includedHoursLabel.setVisible(isRetainer);
        includedHoursField.setVisible(isRetainer);
        includedHoursLabel.setManaged(isRetainer);
        includedHoursField.setManaged(isRetainer);

        // Overage (Retainer reuses rateField, with its label changed)
        overageRateLabel.setVisible(false); // Hidden since rateField carries the overage rate
        // Stays hidden for every type, and buildAgreement never reads this field.
        overageRateField.setVisible(false);
        overageRateLabel.setManaged(false);
        overageRateField.setManaged(false);

        // Condition (Contingent)
        conditionLabel.setVisible(isContingent);
        conditionField.setVisible(isContingent);
        conditionLabel.setManaged(isContingent);
        conditionField.setManaged(isContingent);
    }

    @FXML
    private void handleSave() {
        // A client id of zero or less counts as no client, so nothing is built or saved.
        if (summary == null || summary.getClientId() <= 0) {
            showError("خطأ", "لا يمكن إنشاء عقد بدون موكل");
            return;
        }

        FeeAgreement agreement = buildAgreement();
        // buildAgreement returns null only after it has already shown its own error.
        if (agreement == null) return;

        // VALIDATION
        ValidationResult result = complianceService.validate(agreement);
        // On a compliance failure the dialog stays open with its inputs intact, so the user can
        // correct them.
        if (!result.isValid()) {
            showError("تعارض مع قواعد الامتثال", result.getErrorMessage());
            return; // Stop saving!
        }

        try {
            // Save the agreement
            legalDAO.saveFeeAgreement(agreement);

            // Runs only after the DAO call returned without an exception, and before the window
            // closes, so the owner can refresh first.
            if (onSaveCallback != null) {
                onSaveCallback.run();
            }

            closeWindow();

        } catch (SQLException e) {
            // Only SQLException is caught here, and the dialog stays open so the save can be
            // retried.
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    private FeeAgreement buildAgreement() {
        FeeAgreement agreement = new FeeAgreement();
        // Every record type other than LAWSUIT is stored as COMPANY, and only the matching id
        // below is set.
        agreement.setRecordType(summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT ? "LAWSUIT" : "COMPANY");
        if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
            agreement.setLawsuitId(summary.getRecordId());
        } else {
            agreement.setCompanyId(summary.getRecordId());
        }
        agreement.setClientId(summary.getClientId());
        agreement.setStatus(statusCombo.getValue());
        agreement.setNotes(notesField.getText().trim());

        // Only the detail object for the selected type is filled; text left in hidden fields from
        // another type is ignored.
        String feeType = feeTypeCombo.getValue();

        if (FeeAgreementType.FIXED.getDisplayName().equals(feeType)) {
            agreement.setFeeType(FeeAgreementType.FIXED);
            FixedFeeDetails details = new FixedFeeDetails();
            // Blank or unparsable amounts become 0.0 through parseDouble, so validation sees zero
            // rather than an error.
            details.setTotalAmount(parseDouble(amountField.getText()));
            agreement.setFixedDetails(details);

        } else if (FeeAgreementType.SUCCESS_PERCENTAGE.getDisplayName().equals(feeType)) {
            agreement.setFeeType(FeeAgreementType.SUCCESS_PERCENTAGE);
            SuccessFeeDetails details = new SuccessFeeDetails();
            details.setSuccessPercentage(parseDouble(percentageField.getText()));
            // The trigger is fixed to COLLECTION; no input in this dialog changes it.
            details.setTriggerEvent("COLLECTION");
            agreement.setSuccessDetails(details);

        } else if (FeeAgreementType.CONTINGENT_FIXED.getDisplayName().equals(feeType)) {
            agreement.setFeeType(FeeAgreementType.CONTINGENT_FIXED);
            ContingentFeeDetails details = new ContingentFeeDetails();
            details.setContingentAmount(parseDouble(amountField.getText()));
            details.setSuccessCondition(conditionField.getText().trim());
            agreement.setContingentDetails(details);

        } else if (FeeAgreementType.HOURLY.getDisplayName().equals(feeType)) {
            agreement.setFeeType(FeeAgreementType.HOURLY);
            HourlyFeeDetails details = new HourlyFeeDetails();
            details.setHourlyRate(parseDouble(rateField.getText()));
            // A blank cap is stored as 0.0.
            details.setCostCap(parseDouble(capField.getText()));
            agreement.setHourlyDetails(details);
            
        } else if (FeeAgreementType.RETAINER.getDisplayName().equals(feeType)) {
            agreement.setFeeType(FeeAgreementType.RETAINER);
            RetainerFeeDetails details = new RetainerFeeDetails();
            details.setPeriodicRate(parseDouble(amountField.getText())); // Use main amount field
            double includedHours = parseDouble(includedHoursField.getText());
            // Rejects fractional hours, for example 10.5 floors to 10 and fails, while 8 passes; a
            // blank field parses to 0 and passes.
            if (includedHours != Math.floor(includedHours)) {
                showError("خطأ", "عدد الساعات المشمولة يجب أن يكون رقماً صحيحاً");
                return null;
            }
            // The value was just checked to be whole, so the int cast drops no fraction.
            details.setIncludedHours((int) includedHours);
            details.setOverageHourlyRate(parseDouble(rateField.getText())); // Use rate field
            details.setBillingCycle("MONTHLY"); // Default billing cycle
            agreement.setRetainerDetails(details);
        }

        return agreement;
    }

    /**
     * Trims, then parses; any exception, including from null or a lone dot, yields 0.0.
     */
    private double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    /**
     * Opens the time entry dialog for the newest saved hourly agreement of this record.
     */
    @FXML
    private void handleTimeEntry() {
        // Without a record there is nothing to look up, so the click does nothing.
        if (summary == null) {
            return;
        }
        try {
            // Loads the agreements for the record type the summary reports.
            List<FeeAgreement> agreements = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT
                    ? legalDAO.getFeeAgreementsByLawsuitId(summary.getRecordId())
                    : legalDAO.getFeeAgreementsByCompanyId(summary.getRecordId());
            // Takes the first hourly agreement in the order the DAO returns them; other fee types
            // are skipped.
            FeeAgreement hourly = agreements.stream()
                    .filter(a -> a.getFeeType() == FeeAgreementType.HOURLY)
                    .findFirst().orElse(null);
            if (hourly == null) {
                showError("خطأ", "لا يوجد عقد أتعاب بالساعة محفوظ لهذا السجل");
                return;
            }
            // The FXML path is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("time-entry-dialog.fxml"));
            Parent root = loader.load();
            TimeEntryDialogController controller = loader.getController();
            controller.setAgreement(hourly);
            ModalDialogHelper.showModalAndWait(root, null, "تسجيل ساعات العمل", 460, 400);
        } catch (SQLException | IOException e) {
            showError("خطأ في فتح نافذة تسجيل الوقت", e.getMessage());
        }
    }

    private void closeWindow() {
        // Takes the window from the combo's scene, which assumes the dialog was shown in a Stage.
        Stage stage = (Stage) feeTypeCombo.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation matches the Arabic message text; showAndWait then blocks until
        // the alert is dismissed.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
