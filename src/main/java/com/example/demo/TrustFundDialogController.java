/*
 * Runs a dialog that records a deposit or refund against the expense trust fund of one lawsuit or
 * company record. The caller must call setSummary after the FXML fields are injected and before
 * the user can save, because it fills the labels and loads the record's fund, which handleSave
 * then depends on. handleSave validates the amount, creates the fund on a first deposit, writes
 * one transaction, runs the optional callback and closes the window. The fundLoadFailed flag keeps
 * a failed lookup distinct from a record that has no fund yet.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.UnifiedFeeSummary;

import java.net.URL;
import java.sql.SQLException;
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

public class TrustFundDialogController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private Label balanceLabel;
    @FXML private ComboBox<String> transactionTypeCombo;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;
    @FXML private TextField notesField;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private UnifiedFeeSummary summary;
    private ExpenseTrustFund fund;
    /**
     * True only after the last lookup threw, which tells a null fund from an error apart from a
     * null fund meaning that no fund exists.
     */
    private boolean fundLoadFailed;
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        datePicker.setValue(LocalDate.now());
        // The first item is the deposit option: handleSave maps it to DEPOSIT and any other choice
        // to REFUND.
        transactionTypeCombo.getItems().addAll("إيداع", "استرداد");
        transactionTypeCombo.setValue("إيداع");

        // Only allow numeric input
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Rejects any edit that is not digits with at most one dot, so minus signs never get
            // in; "12.5" stays, while typing a second dot in "12.5." reverts to the old text.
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

        // Needs summary already set, since loadFund picks the lookup by its record type and id.
        loadFund();
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    private void loadFund() {
        try {
            if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                fund = legalDAO.getExpenseTrustFundByLawsuitId(summary.getRecordId());
            } else {
                fund = legalDAO.getExpenseTrustFundByCompanyId(summary.getRecordId());
            }
        } catch (SQLException e) {
            // A database error while loading leaves the fund unknown. The label shows the error,
            // and saving reloads the fund before anything is written.
            fund = null;
            // Without this flag, a failed lookup would look like "no fund", and a deposit would
            // create a second fund for the same record.
            fundLoadFailed = true;
            balanceLabel.setText(e.getMessage());
            return;
        }
        fundLoadFailed = false;

        if (fund != null) {
            balanceLabel.setText(String.format("الرصيد الحالي: %.2f", fund.getRemainingAmount()));
        } else {
            balanceLabel.setText("لا توجد أمانة مسجلة. سيتم إنشاؤها عند الإيداع الأول.");
        }
    }

    @FXML
    private void handleSave() {
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amountField.getText().trim());
            // The field can still hold "0" or ".", which pass the input filter; zero lands here,
            // while "." fails in parseDouble, and both show the same error.
            if (amount <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            showError("خطأ", "المبلغ غير صالح");
            return;
        }

        try {
            boolean isDeposit = "إيداع".equals(transactionTypeCombo.getValue());

            if (fundLoadFailed) {
                loadFund();
                if (fundLoadFailed) {
                    // loadFund has just put the exception message into the balance label, so it is
                    // reused as the error text.
                    showError("خطأ في الحفظ", balanceLabel.getText());
                    return;
                }
            }

            // Si no hay fondos y es un depósito, crear nuevo fondo
            if (fund == null && isDeposit) {
                ExpenseTrustFund newFund = new ExpenseTrustFund();
                newFund.setRecordType(summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT ? "LAWSUIT" : "COMPANY");
                if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                    newFund.setLawsuitId(summary.getRecordId());
                } else {
                    newFund.setCompanyId(summary.getRecordId());
                }
                newFund.setClientId(summary.getClientId());
                newFund.setInitialAmount(amount);
                // The first deposit seeds both amounts of the new fund and is also written as a
                // DEPOSIT transaction below.
                newFund.setRemainingAmount(amount);
                newFund.setNotes(notesField.getText().trim());
                int fundId = legalDAO.addExpenseTrustFund(newFund);
                newFund.setFundId(fundId);
                // The fund is kept before the transaction insert, so if that insert throws and the
                // user retries, only the transaction is written and no second fund is created.
                fund = newFund;
            } else if (fund == null) {
                showError("خطأ", "لا يوجد رصيد للاسترداد");
                return;
            }

            ExpenseTrustTransaction transaction = new ExpenseTrustTransaction();
            transaction.setFundId(fund.getFundId());
            transaction.setTransactionType(isDeposit ? "DEPOSIT" : "REFUND");
            transaction.setAmount(amount);
            transaction.setTransactionDate(datePicker.getValue());
            transaction.setNotes(notesField.getText().trim());
            
            legalDAO.addExpenseTrustTransaction(transaction);

            // The callback runs only after both writes have succeeded and before the window
            // closes.
            if (onSaveCallback != null) {
                onSaveCallback.run();
            }

            closeWindow();
        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        // The Stage is reached through the scene of the amount field, so this works only while the
        // dialog is shown.
        Stage stage = (Stage) amountField.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        // Right-to-left layout matches the Arabic messages passed in.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
