/*
 * Edits one LawsuitFeeItem in its own window and writes the change through LegalDAO. initialize
 * fills the category and status lists, installs numeric filters on the amount and VAT fields and
 * binds the two buttons; the caller then passes the item to setFeeItem, which fills the form.
 * Saving validates the input, copies the values into the same item, converts the VAT percentage to
 * a fraction, updates the database, records an audit entry and closes the window. setFeeItem must
 * run before saving, since saveFeeItem uses the item without a null check.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.service.AuditLogService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class EditLawsuitFeeController implements Initializable {

    @FXML private Label titleLabel;
    @FXML private TextField descriptionField;
    @FXML private TextField amountField;
    @FXML private TextField vatRateField;
    @FXML private ComboBox<String> categoryCombo;
    @FXML private ComboBox<String> statusCombo;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    private LegalDAO legalDAO;
    /**
     * The item being edited; it is changed in place, so the caller's reference sees the new
     * values.
     */
    private LawsuitFeeItem feeItem;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        legalDAO = new LegalDAOImpl();

        setupComboBoxes();
        setupValidation();
        setupEventHandlers();
    }

    private void setupComboBoxes() {
        // Fixed category list; a stored category outside it is still shown by populateFields
        // through setValue.
        categoryCombo.setItems(FXCollections.observableArrayList(
                "أتعاب استشارة",
                "أتعاب ترافع",
                "أتعاب صياغة",
                "أتعاب تحكيم",
                "أتعاب تنفيذ",
                "رسوم قضائية",
                "مصاريف إدارية",
                "أخرى"
        ));

        statusCombo.setItems(FXCollections.observableArrayList(
                "مستحق", "مدفوع", "مؤجل", "ملغي"
        ));
    }

    private void setupValidation() {
        // Amount field - numbers only
        amountField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Allows digits with at most one dot, including "", "." and "5."; any other edit
            // reverts to the previous text, e.g. typing "12a" leaves "12". A minus sign can never
            // be typed.
            if (!newValue.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldValue);
            }
        });

        // VAT Rate field - numbers only
        if (vatRateField != null) {
            // Same filter for the VAT field, which is optional in the FXML.
            vatRateField.textProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue.matches("\\d*\\.?\\d*")) {
                    vatRateField.setText(oldValue);
                }
            });
        }
    }

    private void setupEventHandlers() {
        saveButton.setOnAction(event -> saveFeeItem());
        cancelButton.setOnAction(event -> closeWindow());
    }

    /**
     * Call after loading the FXML; the fields must exist when populateFields runs.
     */
    public void setFeeItem(LawsuitFeeItem feeItem) {
        this.feeItem = feeItem;
        populateFields();
    }

    private void populateFields() {
        if (feeItem != null) {
            titleLabel.setText("تعديل بند الأتعاب - " + feeItem.getDescription());
            descriptionField.setText(feeItem.getDescription());
            // toPlainString avoids scientific notation, e.g. an amount of 1.0E7 is shown as
            // "10000000" rather than "1.0E7".
            amountField.setText(BigDecimal.valueOf(feeItem.getAmount()).toPlainString());
            categoryCombo.setValue(feeItem.getCategory());
            statusCombo.setValue(feeItem.getStatus());
            notesArea.setText(feeItem.getNotes() != null ? feeItem.getNotes() : "");

            // Populate VAT rate field (stored as 0.15 = displayed as 15)
            if (vatRateField != null) {
                Double vatRate = feeItem.getVatRate();
                if (vatRate != null && vatRate > 0) {
                    // Convert from 0.15 to 15 for display
                    double percent = vatRate * 100;
                    // Whole percentages drop the decimal part: 0.25 becomes 25, while 0.125
                    // becomes 12.5.
                    vatRateField.setText(percent == Math.floor(percent) ? String.valueOf((long)percent) : String.valueOf(percent));
                } else {
                    vatRateField.clear();
                }
            }
        }
    }

    private void saveFeeItem() {
        // Invalid input shows its own alert and leaves the item unchanged.
        if (!validateInput()) {
            return;
        }

        try {
            // Update fee item
            feeItem.setDescription(descriptionField.getText().trim());
            feeItem.setAmount(Double.parseDouble(amountField.getText().trim()));
            feeItem.setCategory(categoryCombo.getValue());
            feeItem.setStatus(statusCombo.getValue());
            feeItem.setNotes(notesArea.getText().trim());

            // Parse VAT rate (entered as 15 = 15%)
            if (vatRateField != null) {
                String vatText = vatRateField.getText().trim();
                // An empty VAT field stores null, meaning no VAT rate.
                if (vatText.isEmpty()) {
                    feeItem.setVatRate(null);
                } else {
                    // Entered as a percentage and stored as a fraction, e.g. 15 becomes 0.15. A
                    // value above 100 shows an error and returns before the database update, and
                    // the window stays open.
                    double vatPercent = Double.parseDouble(vatText);
                    if (vatPercent < 0 || vatPercent > 100) {
                        showErrorAlert("خطأ في الضريبة", "يجب أن تكون نسبة الضريبة بين 0 و 100.");
                        return;
                    }
                    // Convert from 15 to 0.15 for storage
                    feeItem.setVatRate(vatPercent / 100.0);
                }
            }

            legalDAO.updateLawsuitFeeItem(feeItem);

            // The VAT part appears only when a rate is set, rounded to a whole percentage, e.g.
            // 0.15 is logged as 15%.
            AuditLogService.getInstance().record("FEE_ITEM_UPDATE", "LAWSUIT_FEE_ITEM", Integer.valueOf(feeItem.getItemId()),
                    "تعديل بند أتعاب: " + feeItem.getDescription() +
                    " | المبلغ=" + feeItem.getAmount() +
                    (feeItem.getVatRate() != null ? " | VAT=" + Math.round(feeItem.getVatRate() * 100) + "%" : ""));

            showSuccessAlert("تم التحديث بنجاح", "تم تحديث بند الأتعاب بنجاح.");
            // Runs only after the update succeeded and the success alert has been dismissed.
            closeWindow();

        } catch (SQLException e) {
            // On a database error the window stays open, so the user can retry.
            showErrorAlert("خطأ في التحديث", "حدث خطأ أثناء تحديث بند الأتعاب: " + e.getMessage());
        } catch (NumberFormatException e) {
            // Any failed number parse lands here, e.g. a VAT field holding only "." after the
            // amount has already passed validation.
            showErrorAlert("خطأ في المبلغ", "يرجى إدخال مبلغ صحيح.");
        }
    }

    private boolean validateInput() {
        // Collects every problem first, so the user sees all of them in one alert.
        StringBuilder errors = new StringBuilder();

        if (descriptionField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال وصف البند\n");
        }

        if (amountField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال مبلغ البند\n");
        } else {
            try {
                double amount = Double.parseDouble(amountField.getText().trim());
                // Zero is rejected as well as negatives.
                if (amount <= 0) {
                    errors.append("- يجب أن يكون مبلغ البند أكبر من صفر\n");
                }
            } catch (NumberFormatException e) {
                errors.append("- يرجى إدخال مبلغ صحيح\n");
            }
        }

        if (categoryCombo.getValue() == null || categoryCombo.getValue().trim().isEmpty()) {
            errors.append("- يرجى اختيار فئة البند\n");
        }

        if (statusCombo.getValue() == null || statusCombo.getValue().trim().isEmpty()) {
            errors.append("- يرجى اختيار حالة البند\n");
        }

        if (errors.length() > 0) {
            showErrorAlert("بيانات غير مكتملة", "يرجى تصحيح الأخطاء التالية:\n\n" + errors.toString());
            return false;
        }

        return true;
    }

    private void closeWindow() {
        // Both buttons are in the same window, so the cancel button's scene serves the save path
        // too.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    private void showSuccessAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the alert is dismissed, so the window closes only afterwards.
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
