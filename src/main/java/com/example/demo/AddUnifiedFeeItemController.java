/*
 * Backs a dialog that creates or edits one fee item for either a lawsuit or a company record.
 * setSummary supplies the record and its client, and setEditMode can supply an existing lawsuit or
 * company item whose values fill the form. handleSave validates the form and refuses records
 * without a client. It then updates the given item in place or builds a new item whose type
 * matches the record, then runs the save callback and closes the window. Database errors appear in
 * an alert and leave the dialog open.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.UnifiedFeeSummary;

import java.math.BigDecimal;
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

/**
 * Controller for adding or editing a unified fee item.
 */
public class AddUnifiedFeeItemController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private TextField descriptionField;
    @FXML
    private TextField amountField;
    @FXML
    private DatePicker datePicker;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private UnifiedFeeSummary summary;
    private Runnable onSaveCallback;
    /**
     * Null in create mode; otherwise a LawsuitFeeItem or CompanyFeeItem, and handleSave picks the
     * update call by its runtime type.
     */
    private Object editingItem;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        datePicker.setValue(LocalDate.now());

        // Any edit that leaves text other than digits with at most one dot is undone by restoring
        // the previous text. "3." is allowed while typing and parses as 3.0, whereas "." passes
        // this filter and then fails parsing in validateInputs.
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldVal);
            }
        });
    }

    /**
     * Set the summary record to which this fee item will be linked.
     */
    public void setSummary(UnifiedFeeSummary summary) {
        this.summary = summary;
        recordInfoLabel.setText(String.format("%s: %s - %s",
                summary.getRecordTypeDisplay(),
                summary.getName(),
                summary.getClientName()));
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    @FXML
    private void handleSave() {
        if (!validateInputs())
            return;

        // Prevent adding fees to records without a valid client
        if (summary.getClientId() <= 0) {
            showError("خطأ", "لا يمكن إضافة أتعاب - هذا السجل غير مرتبط بموكل");
            return;
        }

        try {
            double amount = Double.parseDouble(amountField.getText().trim());
            LocalDate date = datePicker.getValue();
            String description = descriptionField.getText().trim();

            if (editingItem != null) {
                // Update existing
                if (editingItem instanceof LawsuitFeeItem) {
                    LawsuitFeeItem item = (LawsuitFeeItem) editingItem;
                    item.setDescription(description);
                    item.setAmount(amount);
                    item.setItemDate(date);
                    // An edit changes only description, amount and date; record, client and status
                    // keep their stored values.
                    legalDAO.updateLawsuitFeeItem(item);
                } else if (editingItem instanceof CompanyFeeItem) {
                    CompanyFeeItem item = (CompanyFeeItem) editingItem;
                    item.setDescription(description);
                    item.setAmount(amount);
                    item.setItemDate(date);
                    legalDAO.updateCompanyFeeItem(item);
                }
            } else {
                // Create new
                if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                    LawsuitFeeItem item = new LawsuitFeeItem();
                    item.setLawsuitId(summary.getRecordId());
                    item.setClientId(summary.getClientId());
                    item.setDescription(description);
                    item.setAmount(amount);
                    item.setItemDate(date);
                    // Both branches give every new item the same status string, and edits never
                    // change it.
                    item.setStatus("مستحق");
                    legalDAO.addLawsuitFeeItem(item);
                } else {
                    CompanyFeeItem item = new CompanyFeeItem();
                    item.setCompanyId(summary.getRecordId());
                    item.setClientId(summary.getClientId());
                    item.setDescription(description);
                    item.setAmount(amount);
                    item.setItemDate(date);
                    item.setStatus("مستحق");
                    legalDAO.addCompanyFeeItem(item);
                }
            }

            // Reached only when the write did not throw, so the caller refreshes only after a
            // saved change.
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

    private boolean validateInputs() {
        if (descriptionField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال وصف البند");
            return false;
        }
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return false;
        }
        try {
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
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void closeWindow() {
        Stage stage = (Stage) descriptionField.getScene().getWindow();
        stage.close();
    }

    /**
     * A null item keeps create mode and leaves the form as it is. BigDecimal formatting keeps
     * large amounts in plain digits: 12500000.0 becomes "12500000" rather than "1.25E7", which the
     * amount filter would reject.
     */
    public void setEditMode(Object item) {
        this.editingItem = item;
        if (item instanceof LawsuitFeeItem) {
            LawsuitFeeItem lItem = (LawsuitFeeItem) item;
            descriptionField.setText(lItem.getDescription());
            amountField.setText(BigDecimal.valueOf(lItem.getAmount()).toPlainString());
            datePicker.setValue(lItem.getItemDate());
        } else if (item instanceof CompanyFeeItem) {
            CompanyFeeItem cItem = (CompanyFeeItem) item;
            descriptionField.setText(cItem.getDescription());
            amountField.setText(BigDecimal.valueOf(cItem.getAmount()).toPlainString());
            datePicker.setValue(cItem.getItemDate());
        }
    }
}
