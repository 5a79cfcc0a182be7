/*
 * Backs a dialog that creates a new expense for a lawsuit or company record, or edits an existing
 * one, and can link a court-category expense to the record's trust fund. The caller passes the
 * record through setSummary, which loads the fund, and may call setEditMode and setOnSaveCallback
 * before the user saves. The category combo decides whether the trust checkbox and balance label
 * are shown, through updateTrustFundAvailability, which both the combo listener and loadTrustFund
 * call. handleSave validates the form, writes through the DAO, runs the callback and closes the
 * window; a database error shows an alert and keeps the dialog open.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Expense;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.ExpenseTrustTransaction;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for adding or editing a unified expense record.
 */
public class AddUnifiedExpenseController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private TextField descriptionField;
    @FXML
    private TextField amountField;
    @FXML
    private DatePicker datePicker;
    @FXML
    private ComboBox<String> categoryCombo;
    @FXML
    private CheckBox useTrustFundCheck;
    @FXML
    private Label trustFundInfoLabel;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * The linked record's fund, or null when none exists or its lookup failed; null keeps the
     * trust checkbox disabled and prevents any fund link on save.
     */
    private ExpenseTrustFund availableTrustFund;
    private UnifiedFeeSummary summary;
    private Runnable onSaveCallback;
    /**
     * Null means create mode; when set by setEditMode, handleSave changes and updates this same
     * object instead of building a new one.
     */
    private Expense editingItem;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default date for new expenses; setEditMode replaces it with the stored date.
        datePicker.setValue(LocalDate.now());

        // تحميل فئات المصروفات
        categoryCombo.getItems().addAll("قضائي", "إداري", "آخر");
        // The first category is also the default, and it is the only one for which
        // updateTrustFundAvailability shows the trust controls.
        categoryCombo.setValue("قضائي");

        // التحقق من المدخلات
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Any edit that would leave text other than digits with at most one dot is undone by
            // restoring the previous text: "12.5" and ".5" stay, while "1.2.3" and "-5" revert. A
            // lone "." passes this filter, so validateInputs still has to reject it as unparsable.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldVal);
            }
        });

        // Listen to category change
        categoryCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateTrustFundAvailability());
    }

    /**
     * Set the summary record to which this expense will be linked.
     */
    public void setSummary(UnifiedFeeSummary summary) {
        this.summary = summary;
        recordInfoLabel.setText(String.format("%s: %s - %s",
                summary.getRecordTypeDisplay(),
                summary.getName(),
                summary.getClientName()));

        // Load trust fund for this record
        loadTrustFund();
    }

    /**
     * Load the trust fund for the linked record.
     */
    private void loadTrustFund() {
        try {
            if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                availableTrustFund = legalDAO.getExpenseTrustFundByLawsuitId(summary.getRecordId());
            } else {
                availableTrustFund = legalDAO.getExpenseTrustFundByCompanyId(summary.getRecordId());
            }
        } catch (SQLException e) {
            // A failed lookup is handled like a record with no fund, not reported to the user.
            availableTrustFund = null;
        }
        // Needed because the category listener fires only on change, and the default category was
        // set in initialize before any fund was loaded.
        updateTrustFundAvailability();
    }

    /**
     * Show/hide trust fund option based on selected category.
     */
    private void updateTrustFundAvailability() {
        boolean isCourt = "قضائي".equals(categoryCombo.getValue());

        useTrustFundCheck.setVisible(isCourt);
        // Unmanaged nodes are taken out of the layout, so hiding the trust controls leaves no gap;
        // the label keeps its old text while hidden.
        useTrustFundCheck.setManaged(isCourt);
        trustFundInfoLabel.setVisible(isCourt);
        trustFundInfoLabel.setManaged(isCourt);

        if (isCourt && availableTrustFund != null) {
            trustFundInfoLabel.setText(String.format("رصيد الأمانة المتاح: %.2f",
                    availableTrustFund.getRemainingAmount()));
            // A balance of 0.01 or less counts as empty: 0.005 disables the box, while 0.02
            // enables it. Disabling does not clear a tick that is already set, for example by
            // setEditMode.
            useTrustFundCheck.setDisable(availableTrustFund.getRemainingAmount() <= 0.01);
        } else if (isCourt) {
            trustFundInfoLabel.setText("لا توجد أمانة مسجلة لهذا السجل.");
            useTrustFundCheck.setDisable(true);
        }
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    @FXML
    private void handleSave() {
        if (!validateInputs())
            return;

        try {
            // This parse cannot fail, because validateInputs has already parsed the same trimmed
            // text.
            double amount = Double.parseDouble(amountField.getText().trim());
            LocalDate date = datePicker.getValue();
            String description = descriptionField.getText().trim();

            // In edit mode, type and reference are left as stored; the category is the form's, and
            // the stored fund link is kept unless the user unticks the trust box or leaves the
            // court category.
            if (editingItem != null) {
                // Update existing
                editingItem.setDescription(description);
                editingItem.setAmount(amount);
                editingItem.setExpenseDate(date);
                editingItem.setExpenseCategory(categoryCombo.getValue());
                // Clearing the stored link first makes drawOnFund true only when the expense had
                // no link (fund id zero or less) and is now ticked, court-category and has a fund
                // available.
                if (!editingItem.isCourtExpense() || !useTrustFundCheck.isSelected()) editingItem.setFundId(0);
                boolean drawOnFund = editingItem.getFundId() <= 0 && editingItem.isCourtExpense()
                        && useTrustFundCheck.isSelected() && availableTrustFund != null;
                if (drawOnFund) editingItem.setFundId(availableTrustFund.getFundId());
                legalDAO.updateExpense(editingItem);
                // A newly ticked fund is drawn on as a new expense draws on it, capped at its balance.
                if (drawOnFund) {
                    ExpenseTrustTransaction withdrawal = new ExpenseTrustTransaction();
                    withdrawal.setFundId(availableTrustFund.getFundId());
                    withdrawal.setTransactionType("WITHDRAWAL");
                    // For example, an amount of 500 against a remaining balance of 300 records a
                    // withdrawal of 300; an expense that was already linked before editing records
                    // no withdrawal.
                    withdrawal.setAmount(Math.min(amount, availableTrustFund.getRemainingAmount()));
                    withdrawal.setTransactionDate(date);
                    withdrawal.setNotes(description);
                    legalDAO.addExpenseTrustTransaction(withdrawal);
                }
            } else {
                // Create new
                Expense expense = new Expense();
                expense.setDescription(description);
                expense.setAmount(amount);
                expense.setExpenseDate(date);
                expense.setExpenseCategory(categoryCombo.getValue());

                // setSummary must run before a new expense is saved, because the type and
                // reference id come from the summary.
                if (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT) {
                    expense.setType(Expense.ExpenseType.LAWSUIT);
                    expense.setReferenceId(summary.getRecordId());
                } else {
                    expense.setType(Expense.ExpenseType.COMPANY);
                    expense.setReferenceId(summary.getRecordId());
                }

                // If using trust fund
                if (expense.isCourtExpense() && useTrustFundCheck.isSelected() && availableTrustFund != null) {
                    expense.setFundId(availableTrustFund.getFundId());
                }

                legalDAO.addExpense(expense);
            }

            // The callback runs before the window closes, and only after a successful write; on
            // SQLException neither happens.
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
            showError("خطأ", "يرجى إدخال وصف المصروف");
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

    public void setEditMode(Expense item) {
        this.editingItem = item;
        if (item != null) {
            descriptionField.setText(item.getDescription());
            // BigDecimal keeps large amounts in plain digits. Double.toString would print
            // 12500000.0 as "1.25E7", which the amount listener rejects; this gives "12500000".
            amountField.setText(BigDecimal.valueOf(item.getAmount()).toPlainString());
            datePicker.setValue(item.getExpenseDate());
            // Setting the category fires the combo listener, so the trust controls refresh for the
            // stored category; a null category falls back to the default.
            categoryCombo.setValue(item.getExpenseCategory() != null ? item.getExpenseCategory() : "قضائي");
            // A fund id above zero marks an expense that is already linked, so the box starts
            // ticked and handleSave keeps that link unless it is unticked.
            useTrustFundCheck.setSelected(item.getFundId() > 0);
        }
    }
}
