/*
 * Shows a dialog that edits a given FeeItem, or creates a new one when passed null, and returns it
 * as the dialog result. It lays out a right-to-left grid with description, amount and a Hijri date
 * picker, defaulting the date to today for new items. Amount input is filtered to digits and dots.
 * Save is enabled only while both text fields are non-blank. On save the values are written into
 * the passed item itself or into the fresh one, so an edited item is changed in place. Cancel or
 * an unparsable amount yields a null result.
 */
package com.example.demo;

import com.example.demo.model.FeeItem;
import com.example.demo.utilities.DatePickerFactory;
import com.example.demo.utilities.HijriDatePicker;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class FeeItemDialog extends Dialog<FeeItem> {

    private final TextField descriptionField = new TextField();
    private final TextField amountField = new TextField();
    private final HijriDatePicker datePicker = DatePickerFactory.createDatePicker(); // Hijri Calendar

    /**
     * The object the dialog writes into and returns on save; for an edit it is the caller's own
     * instance.
     */
    final FeeItem currentFeeItem;

    public FeeItemDialog(FeeItem feeItem) {
        this.currentFeeItem = feeItem == null ? new FeeItem() : feeItem;

        setTitle(feeItem == null ? "إضافة بند أتعاب جديد" : "تعديل بند أتعاب");
        setHeaderText(feeItem == null ? "أدخل تفاصيل البند الجديد." : "قم بتعديل تفاصيل البند الحالي.");

        // Set up the dialog layout
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // --- Validation: Amount Field (Numeric Only) ---
        amountField.setPromptText("مثال: 500.0");
        amountField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Accepts text such as 12, 12. or .5. Otherwise it strips every character that is not
            // a digit or a dot, so 1a2 becomes 12, while every dot is kept.
            if (!newValue.matches("\\d*(\\.\\d*)?")) {
                amountField.setText(newValue.replaceAll("[^\\d.]", ""));
            }
        });
        // -----------------------------------------------

        // Populate fields if editing an existing item
        if (feeItem != null) {
            descriptionField.setText(currentFeeItem.getDescription());
            // toPlainString avoids exponent notation, for example 10000000.0 shows as 10000000
            // instead of 1.0E7, whose E the amount filter would strip.
            amountField.setText(BigDecimal.valueOf(currentFeeItem.getAmount()).toPlainString());
            datePicker.setValue(currentFeeItem.getItemDate());
        } else {
            datePicker.setValue(LocalDate.now());
        }

        // Add fields to the grid
        grid.add(new Label("الوصف:"), 0, 0);
        grid.add(descriptionField, 1, 0);
        grid.add(new Label("المبلغ:"), 0, 1);
        grid.add(amountField, 1, 1);
        grid.add(new Label("التاريخ:"), 0, 2);
        grid.add(datePicker, 1, 2);

        // Set the content and buttons
        ButtonType saveButtonType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(
                saveButtonType,
                ButtonType.CANCEL
        );
        getDialogPane().setContent(grid);

        // --- Validation logic ---
        Node saveButton = getDialogPane().lookupButton(saveButtonType);
        // A new item starts with empty fields, so save begins disabled.
        saveButton.setDisable(true); // Disable save button initially

        descriptionField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each listener rechecks both fields, so save turns on only when both hold non-blank
            // text.
            saveButton.setDisable(newValue.trim().isEmpty() || amountField.getText().trim().isEmpty());
        });
        amountField.textProperty().addListener((observable, oldValue, newValue) -> {
            saveButton.setDisable(newValue.trim().isEmpty() || descriptionField.getText().trim().isEmpty());
        });
        // The fields of an existing item were filled before these listeners were attached, so no
        // change event fired; save is enabled here directly.
        if (feeItem != null) { saveButton.setDisable(false); }

        // --- Convert the result ---
        setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                try {
                    currentFeeItem.setDescription(descriptionField.getText());
                    // Blank text cannot reach this point through the save button, but a lone dot
                    // passes the filter and throws here.
                    currentFeeItem.setAmount(Double.parseDouble(amountField.getText()));
                    currentFeeItem.setItemDate(datePicker.getValue());
                    return currentFeeItem;
                } catch (NumberFormatException e) {
                    // Unparsable amount, e.g. a lone "."
                    return null;
                }
            }
            // Cancel returns null and leaves the item unchanged, because the fields are written
            // only on save.
            return null;
        });
    }
}
