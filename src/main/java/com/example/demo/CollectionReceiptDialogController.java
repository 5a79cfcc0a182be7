/*
 * Records a collection payment against one lawsuit from a dialog form. The caller must pass the
 * lawsuit through setLawsuit and may register a callback. handleSave checks the amount and stores
 * a CollectionReceipt through the DAO. It then hands the same receipt to
 * LawsuitFinancialStateMachine, which returns any fee it created. On success the callback runs and
 * the window closes; a failure shows a right-to-left alert and leaves the dialog open.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.LawsuitFinancialStateMachine;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CollectionReceiptDialogController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;
    @FXML private TextField notesField;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private Lawsuit lawsuit;
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Defaults the receipt date to today, so a receipt saved without touching the picker still
        // carries a date.
        datePicker.setValue(LocalDate.now());

        // Add numeric validation
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Any edit that would leave more than digits with at most one dot is undone by
            // restoring the previous text: a second dot typed into 12.5 is removed, while an empty
            // field or a lone dot still passes here.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldVal);
            }
        });
    }

    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        // Needs a non-null lawsuit and the injected label, so it must be called after the FXML is
        // loaded.
        recordInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + " - " + lawsuit.getCaseSubject());
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    @FXML
    private void handleSave() {
        if (lawsuit == null) {
            showError("خطأ", "لم يتم تحديد القضية");
            return;
        }

        // Validate amount
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ المحصل");
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amountField.getText().trim());
            if (amount <= 0) {
                // A zero amount such as 0 or 0.0 goes into the same catch as unparsable text like
                // a lone dot, so both give one invalid-amount message.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            showError("خطأ", "المبلغ غير صالح");
            return;
        }

        try {
            // Create collection receipt
            CollectionReceipt receipt = new CollectionReceipt();
            receipt.setLawsuitId(lawsuit.getId());
            receipt.setAmount(amount);
            receipt.setReceiptDate(datePicker.getValue());
            receipt.setNotes(notesField.getText().trim());

            // Save to database
            legalDAO.addCollectionReceipt(receipt);

            // Process state machine for success-based fee
            LawsuitFinancialStateMachine stateMachine = new LawsuitFinancialStateMachine();
            // Runs only after the receipt is stored, and receives that receipt. A returned amount
            // above 0.01 is reported as a created success fee, so a residue below one cent is not
            // shown.
            double triggeredFees = stateMachine.processCollectionReceipt(lawsuit.getId(), receipt);

            if (triggeredFees > 0.01) {
                showInfo("تم التحصيل",
                        String.format("تم إنشاء بند أتعاب نجاح بقيمة %.2f", triggeredFees));
            }

            // Call save callback
            if (onSaveCallback != null) {
                // Runs before the window closes, and only when both database steps returned
                // without an SQLException.
                onSaveCallback.run();
            }

            // Close dialog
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
        // Reaches the dialog's own window through a field in its scene, which assumes the form is
        // shown in a Stage.
        Stage stage = (Stage) amountField.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation matches the Arabic message text shown in these alerts.
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
