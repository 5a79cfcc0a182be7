/*
 * Records a fee payment for a lawsuit. The owner passes the case id, its display name and the
 * amount still owed; the user enters an amount and notes, and the payment is written straight
 * through LegalDAO before the window closes. Input is filtered while typing, then checked against
 * the owed amount, and all problems are reported together in one alert. The database call runs
 * inside the button handler, so the window waits on it.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.utilities.AppSettings;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RecordLawsuitPaymentController implements Initializable {

    @FXML private Label caseInfoLabel;
    @FXML private Label remainingAmountLabel;
    @FXML private TextField paymentAmountField;
    @FXML private TextArea notesArea;
    @FXML private Button recordButton;
    @FXML private Button cancelButton;

    private LegalDAO legalDAO;
    private int lawsuitId;
    private String caseDisplayName;
    /**
     * Upper limit for a payment. It stays 0 until setLawsuitInfo is called, and until then every
     * positive amount fails validation.
     */
    private double remainingFees;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        legalDAO = new LegalDAOImpl();
        
        recordButton.setOnAction(event -> recordPayment());
        cancelButton.setOnAction(event -> closeWindow());
        
        // Restrict numeric input for paymentAmountField: allow only digits and single decimal point
        paymentAmountField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any edit that breaks the pattern is reverted to the previous text: 12.5 is kept,
            // while typing a second dot or a letter is undone. A lone dot or empty text still
            // passes and is caught later by validateInput.
            if (!newValue.matches("\\d*\\.?\\d*")) {
                paymentAmountField.setText(oldValue);
            }
        });
    }

    /**
     * Must be called after loading and before the user records a payment, because validation and
     * the insert both read these fields.
     */
    public void setLawsuitInfo(int lawsuitId, String caseDisplayName, double remainingFees, List<LawsuitFeeItem> feeItems) {
        this.lawsuitId = lawsuitId;
        this.caseDisplayName = caseDisplayName;
        this.remainingFees = remainingFees;
        updateDisplay();
    }

    private void updateDisplay() {
        caseInfoLabel.setText("تسجيل دفعة للقضية: " + caseDisplayName);
        // The currency text is joined onto the format pattern before formatting, and the owed
        // amount prints with two decimals.
        remainingAmountLabel.setText(String.format(AppSettings.getCurrency() + "المبلغ المستحق: %.2f  ", remainingFees));
    }

    private void recordPayment() {
        if (!validateInput()) {
            return;
        }

        try {
            // Parsed again here. validateInput has already rejected text that is not a number, so
            // the NumberFormatException branch below only acts as a fallback.
            double paymentAmount = Double.parseDouble(paymentAmountField.getText().trim());
            String notes = notesArea.getText().trim();

            // Record the payment in database
            legalDAO.recordLawsuitPayment(lawsuitId, paymentAmount, notes);

            // showAndWait blocks until the user dismisses the success alert, and only then does
            // the window close.
            showSuccessAlert("تم بنجاح", "تم تسجيل الدفعة بنجاح");
            closeWindow();

        } catch (NumberFormatException e) {
            showErrorAlert("خطأ في المبلغ", "يرجى إدخال مبلغ صحيح.");
        } catch (Exception e) {
            // Database and other failures keep the window open and show the exception's message.
            showErrorAlert("خطأ", "حدث خطأ أثناء تسجيل الدفعة: " + e.getMessage());
        }
    }

    private boolean validateInput() {
        // Messages accumulate so the user sees every problem in a single alert.
        StringBuilder errors = new StringBuilder();

        // Validate payment amount
        if (paymentAmountField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال مبلغ الدفعة\n");
        } else {
            try {
                double amount = Double.parseDouble(paymentAmountField.getText().trim());
                if (amount <= 0) {
                    errors.append("- يجب أن يكون مبلغ الدفعة أكبر من صفر\n");
                }
                // Equality is allowed: with 100 owed, 100 passes and 100.01 is rejected. A zero or
                // negative amount fails only the first check.
                if (amount > remainingFees) {
                    errors.append("- مبلغ الدفعة أكبر من المبلغ المستحق\n");
                }
            } catch (NumberFormatException e) {
                errors.append("- يرجى إدخال مبلغ صحيح\n");
            }
        }

        if (errors.length() > 0) {
            showErrorAlert("بيانات غير مكتملة", "يرجى تصحيح الأخطاء التالية:\n\n" + errors.toString());
            return false;
        }

        return true;
    }

    private void closeWindow() {
        // Closes whichever window holds the cancel button; it is also used after a successful
        // record.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    private void showSuccessAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and content text in the alert.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
