/*
 * Validates a payment entered against an execution file, builds an ExecutionPayment from the form
 * and saves it through LegalDAO as a background task. setup must be called before saving, because
 * handleSave reads the file's id. While the save runs, the save button is disabled and a spinner
 * is shown. On success the owner's callback fires and the dialog closes; an error leaves the
 * dialog open with the form intact.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.HijriDatePicker;

import java.sql.SQLException;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RecordExecutionPaymentDialogController {

    @FXML private Label fileSubtitleLabel;
    @FXML private TextField amountField;
    @FXML private HijriDatePicker paymentDatePicker;
    @FXML private TextField receiptRefField;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;
    @FXML private ProgressIndicator loadingIndicator;

    private ExecutionFile executionFile;
    private PaymentCallback callback;
    private final LegalDAO legalDAO = new LegalDAOImpl();

    @FXML
    public void initialize() {
        // Defaults the payment date to today; handleSave also falls back to today if the picker
        // has been cleared.
        paymentDatePicker.setValue(LocalDate.now());
    }

    public void setup(ExecutionFile executionFile, PaymentCallback callback) {
        this.executionFile = executionFile;
        this.callback = callback;
        if (executionFile != null) {
            String sub = "ملف رقم: " + executionFile.getFileNumber() + " - المحكمة: " + executionFile.getExecutionCourt();
            // The remaining balance appears only when a claimed amount exists, and it prints with
            // two decimals, so 1234.5 shows as 1234.50.
            if (executionFile.getClaimedAmount() > 0) {
                sub += " | المتبقي: " + String.format("%.2f", executionFile.getRemainingAmount()) + " ج.م";
            }
            fileSubtitleLabel.setText(sub);
        }
    }

    @FXML
    private void handleSave() {
        double amount = 0;
        try {
            String text = amountField.getText() != null ? amountField.getText().trim() : "";
            // An empty field throws NumberFormatException here, so blank input gets the
            // invalid-amount warning rather than the must-be-positive one.
            amount = Double.parseDouble(text);
            if (amount <= 0) {
                ErrorDialog.showWarning("قيمة غير مقبولة", "يجب أن تكون قيمة الدفعة أكبر من الصفر.");
                amountField.requestFocus();
                return;
            }
        } catch (NumberFormatException e) {
            ErrorDialog.showWarning("قيمة غير صحيحة", "يرجى إدخال مبلغ صحيح.");
            amountField.requestFocus();
            return;
        }
        
        LocalDate pDate = paymentDatePicker.getValue() != null ? paymentDatePicker.getValue() : LocalDate.now();
        
        ExecutionPayment payment = new ExecutionPayment();
        payment.setExecutionFileId(executionFile.getId());
        payment.setAmount(amount);
        payment.setPaymentDate(pDate);
        payment.setReceiptRef(receiptRefField.getText() != null ? receiptRefField.getText().trim() : "");
        payment.setNotes(notesArea.getText() != null ? notesArea.getText().trim() : "");

        // Disabling the button keeps a second click from starting another insert while the first
        // is still running.
        saveButton.setDisable(true);
        loadingIndicator.setVisible(true);

        BackgroundTask.of(() -> {
            try {
                legalDAO.addExecutionPayment(payment);
                return null;
            } catch (SQLException e) {
                // The checked SQL failure is rethrown unchecked, with the original exception kept
                // as its cause.
                throw new RuntimeException(e);
            }
        })
        .named("تسجيل دفعة تنفيذ")
        .onSuccess(unused -> Platform.runLater(() -> {
            if (callback != null) {
                callback.onPaymentSaved();
            }
            closeDialog();
        }))
        .onError(error -> ErrorDialog.showUnexpected("خطأ أثناء تسجيل الدفعة", error))
        .onFinally(() -> {
            saveButton.setDisable(false);
            loadingIndicator.setVisible(false);
        })
        .run();
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }
    
    private void closeDialog() {
        // The window is found through the save button's scene, so the button must belong to a
        // scene that is showing.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }

    public interface PaymentCallback {
        void onPaymentSaved();
    }
}
