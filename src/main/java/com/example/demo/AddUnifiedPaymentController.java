/*
 * Backs a JavaFX dialog that records a payment against a lawsuit or company fee record, deposits
 * money into that record's expense trust fund, or edits an existing payment. The caller loads the
 * view, then calls setSummary and optionally setEditMode and setOnSaveCallback. handleSave
 * validates the inputs and branches on edit versus add, then on the purpose choice, and writes
 * through LegalDAO. On success it runs the callback and closes the stage. The summary, the item
 * being edited and the callback are the state that these steps share.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.UnifiedFeeSummary;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AddUnifiedPaymentController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private Label remainingLabel;
    @FXML
    private TextField amountField;
    @FXML
    private DatePicker datePicker;
    @FXML
    private TextField notesField;
    @FXML
    private ComboBox<String> purposeCombo;
    /**
     * Each dialog instance builds its own DAO, and every database write made by this controller
     * goes through it.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Displays amounts with grouping and two decimals, for example 1234.5 becomes "1,234.50".
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.00");

    /**
     * Add mode and trust deposits read the record type, id and client id from this, so setSummary
     * must run before a save.
     */
    private UnifiedFeeSummary summary;
    /**
     * May stay null; handleSave checks it before running it.
     */
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        datePicker.setValue(LocalDate.now());
        purposeCombo.getItems().addAll("دفعة عادية", "إيداع أمانة مصروفات");
        // The regular payment option is preselected, so add mode creates a payment unless the user
        // switches to the second, trust deposit option.
        purposeCombo.setValue("دفعة عادية");

        // Allow only numeric input
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Accepts digits with at most one dot, including empty text: "12.5" stays, while
            // "12.5.1" or "-3" reverts to the previous text. A lone "." passes this filter but
            // fails parsing in validateInputs.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldVal);
            }
        });
    }

    public void setSummary(UnifiedFeeSummary summary) {
        this.summary = summary;
        recordInfoLabel.setText(String.format("%s: %s - %s",
                summary.getRecordTypeDisplay(),
                summary.getName(),
                summary.getClientName()));
        double remaining = summary.getDue();
        remainingLabel.setText(numberFormat.format(remaining));
        // Set styles based on remaining
        if (remaining > 0) {
            remainingLabel.getStyleClass().removeAll("due-zero-label");
            if (!remainingLabel.getStyleClass().contains("due-positive-label")) {
                remainingLabel.getStyleClass().add("due-positive-label");
            }
        } else {
            remainingLabel.getStyleClass().removeAll("due-positive-label");
            if (!remainingLabel.getStyleClass().contains("due-zero-label")) {
                remainingLabel.getStyleClass().add("due-zero-label");
            }
        }
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    @FXML
    private void handleSave() {
        // validateInputs has already shown its own alert, and returning here leaves the dialog
        // open for correction.
        if (!validateInputs())
            return;
        try {
            double amount = Double.parseDouble(amountField.getText().trim());
            LocalDate date = datePicker.getValue();
            String notes = notesField.getText().trim();

            // Edit mode wins over the purpose choice, which setEditMode disables. An item of
            // neither payment type writes nothing, but the callback still runs and the window
            // still closes.
            if (editingItem != null) {
                // Update mode
                if (editingItem instanceof LawsuitPayment) {
                    LawsuitPayment lp = (LawsuitPayment) editingItem;
                    lp.setAmount(amount);
                    lp.setPaymentDate(date);
                    // An empty notes field is replaced by a fixed default note rather than stored
                    // empty.
                    lp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    legalDAO.updateLawsuitPayment(lp);
                } else if (editingItem instanceof CompanyPayment) {
                    CompanyPayment cp = (CompanyPayment) editingItem;
                    cp.setAmount(amount);
                    cp.setPaymentDate(date);
                    cp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    legalDAO.updateCompanyPayment(cp);
                }
            } else {
                // Add mode
                boolean isTrustDeposit = "إيداع أمانة مصروفات".equals(purposeCombo.getValue());

                // The purpose is matched by exact string against the second combo entry. In the
                // payment branch, any record type other than LAWSUIT is written as a company
                // payment.
                if (isTrustDeposit) {
                    // Handle expense trust fund deposit
                    depositToTrustFund(amount, date, notes);
                } else {
                    // Regular payment
                    if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                        LawsuitPayment payment = new LawsuitPayment();
                        payment.setLawsuitId(summary.getRecordId());
                        payment.setAmount(amount);
                        payment.setPaymentDate(date);
                        payment.setNotes(notes.isEmpty() ? "دفعة" : notes);
                        legalDAO.addLawsuitPayment(payment);
                    } else {
                        CompanyPayment payment = new CompanyPayment();
                        payment.setCompanyId(summary.getRecordId());
                        payment.setAmount(amount);
                        payment.setPaymentDate(date);
                        payment.setNotes(notes.isEmpty() ? "دفعة" : notes);
                        legalDAO.addCompanyPayment(payment);
                    }
                }
            }

            // Runs only after every write has succeeded and before the window closes, so the
            // caller can refresh its view.
            if (onSaveCallback != null) {
                onSaveCallback.run();
            }

            closeWindow();
        } catch (SQLException e) {
            // On a database error the alert shows the exception message, the callback is skipped
            // and the dialog stays open, so the user can retry.
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private boolean validateInputs() {
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return false;
        }

        try {
            // Parsing here catches text that passes the keystroke filter but is not a number, such
            // as ".". handleSave later re-parses the same trimmed text.
            double amount = Double.parseDouble(amountField.getText().trim());
            if (amount <= 0) {
                showError("خطأ", "يجب أن يكون المبلغ أكبر من صفر");
                return false;
            }
        } catch (NumberFormatException e) {
            showError("خطأ", "المبلغ غير صالح");
            return false;
        }

        if (datePicker.getValue() == null) {
            showError("خطأ", "يرجى اختيار التاريخ");
            return false;
        }

        return true;
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Lays the dialog out right to left to match the Arabic messages.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void closeWindow() {
        // Takes the stage from the amount field's scene, so the controller must be shown in a
        // Stage when this runs.
        Stage stage = (Stage) amountField.getScene().getWindow();
        stage.close();
    }

    /**
     * Gets or creates the fund for the record, then always adds a DEPOSIT transaction. A first
     * deposit of 500 creates a fund with initial and remaining amounts of 500, plus a 500
     * transaction. A later deposit of 200 to the existing fund only adds a 200 transaction, and
     * the fund fields are left unchanged here.
     */
    private void depositToTrustFund(double amount, LocalDate date, String notes) throws SQLException {
        ExpenseTrustFund fund;

        if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
            // Check if fund exists for this lawsuit
            fund = legalDAO.getExpenseTrustFundByLawsuitId(summary.getRecordId());
            if (fund == null) {
                // Create new fund
                fund = new ExpenseTrustFund();
                fund.setRecordType("LAWSUIT");
                fund.setLawsuitId(summary.getRecordId());
                fund.setClientId(summary.getClientId());
                fund.setInitialAmount(amount);
                fund.setRemainingAmount(amount);
                fund.setNotes(notes.isEmpty() ? "أمانة مصروفات قضائية" : notes);
                // The DAO returns the new fund's id, which is stored so that the transaction below
                // can reference it.
                int fundId = legalDAO.addExpenseTrustFund(fund);
                fund.setFundId(fundId);
            }
        } else {
            // Check if fund exists for this company
            fund = legalDAO.getExpenseTrustFundByCompanyId(summary.getRecordId());
            if (fund == null) {
                // Create new fund
                fund = new ExpenseTrustFund();
                fund.setRecordType("COMPANY");
                fund.setCompanyId(summary.getRecordId());
                fund.setClientId(summary.getClientId());
                fund.setInitialAmount(amount);
                fund.setRemainingAmount(amount);
                fund.setNotes(notes.isEmpty() ? "أمانة مصروفات شركة" : notes);
                int fundId = legalDAO.addExpenseTrustFund(fund);
                fund.setFundId(fundId);
            }
        }

        // Create deposit transaction
        ExpenseTrustTransaction transaction = new ExpenseTrustTransaction();
        // The id comes either from the stored fund found by lookup or from the insert above.
        transaction.setFundId(fund.getFundId());
        transaction.setTransactionType("DEPOSIT");
        transaction.setAmount(amount);
        transaction.setTransactionDate(date);
        transaction.setNotes(notes.isEmpty() ? "إيداع أمانة" : notes);
        legalDAO.addExpenseTrustTransaction(transaction);
    }

    /**
     * A null value means add mode. Only LawsuitPayment and CompanyPayment items are loaded into
     * the form or updated.
     */
    private Object editingItem;

    // Loads an existing payment for editing
    public void setEditMode(Object item) {
        this.editingItem = item;
        // Passing null re-enables the purpose choice and leaves the fields untouched.
        purposeCombo.setDisable(item != null);
        if (item instanceof LawsuitPayment) {
            LawsuitPayment lItem = (LawsuitPayment) item;
            // toPlainString avoids scientific notation that the numeric filter would reject. For
            // example, 1.0E7 becomes "10000000", and 1500.0 stays "1500.0".
            amountField.setText(BigDecimal.valueOf(lItem.getAmount()).toPlainString());
            datePicker.setValue(lItem.getPaymentDate());
            notesField.setText(lItem.getNotes());
        } else if (item instanceof CompanyPayment) {
            CompanyPayment cItem = (CompanyPayment) item;
            amountField.setText(BigDecimal.valueOf(cItem.getAmount()).toPlainString());
            datePicker.setValue(cItem.getPaymentDate());
            notesField.setText(cItem.getNotes());
        }
    }
}
