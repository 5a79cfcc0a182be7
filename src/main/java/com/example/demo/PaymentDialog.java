/*
 * Collects an amount, a payment date and optional notes for one client and returns them as a
 * Payment when saved. The constructor builds the form and keeps the save button disabled until the
 * amount text looks like a decimal number. A result converter then copies the fields into a
 * Payment created up front with the client id already set. Cancel, or an amount that fails to
 * parse, yields a null result.
 */
package com.example.demo;

import com.example.demo.model.Payment;
import com.example.demo.utilities.DatePickerFactory;
import com.example.demo.utilities.HijriDatePicker;

import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * A custom dialog window for adding a new payment.
 * It includes fields for payment amount, date, and notes.
 */
public class PaymentDialog extends Dialog<Payment> {

    private final TextField amountField;
    private final HijriDatePicker datePicker;
    private final TextArea notesField;
    /**
     * Created once per dialog and filled only when save is pressed, so the caller receives this
     * same instance back.
     */
    private final Payment currentPayment;

    /**
     * Constructor for the PaymentDialog.
     * It initializes the UI components and assigns the client id
     * to the payment being created.
     */
    public PaymentDialog(int clientId) {
        this.amountField = new TextField();
        // The date picker starts on today's date.
        this.datePicker = DatePickerFactory.createDatePicker(LocalDate.now());
        this.notesField = new TextArea();
        this.currentPayment = new Payment();
        currentPayment.setClientId(clientId);

        // --- Dialog Setup ---
        setTitle("إضافة دفعة جديدة");
        setHeaderText("أدخل تفاصيل الدفعة.");
        getDialogPane().getStylesheets().add(
            getClass().getResource("/com/example/demo/css/components/buttons.css")
            .toExternalForm()
        );
        getDialogPane().getStyleClass().add("dialog-pane");

        // --- Layout and Components ---
        GridPane grid = createGrid();

        amountField.setPromptText("مثال: 1000.0");
        notesField.setPromptText("ملاحظات (اختياري)");

        grid.add(new Label("المبلغ:"), 0, 0);
        grid.add(amountField, 1, 0);
        grid.add(new Label("تاريخ الدفع:"), 0, 1);
        grid.add(datePicker, 1, 1);
        grid.add(new Label("ملاحظات:"), 0, 2);
        grid.add(notesField, 1, 2);

        // --- Buttons ---
        ButtonType saveButtonType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);
        getDialogPane().setContent(grid);

        Node saveButton = getDialogPane().lookupButton(saveButtonType);
        saveButton.setDisable(true);
        // The allowed text is digits, optionally followed by one dot and more digits. "12.5" and
        // "12." enable save, while "1,000" or "-5" keep it disabled. The pattern also accepts ".",
        // which parsing rejects in the converter below.
        amountField.textProperty().addListener((obs, oldV, newV) -> 
            saveButton.setDisable(newV.trim().isEmpty() || !newV.matches("\\d*(\\.\\d*)?"))
        );

        // The converter runs when the dialog closes. The client id was already set in the
        // constructor, so only the amount, date and notes are copied here.
        setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                try {
                    currentPayment.setAmount(Double.parseDouble(amountField.getText()));
                    currentPayment.setPaymentDate(datePicker.getValue());
                    currentPayment.setNotes(notesField.getText());
                    return currentPayment;
                } catch (NumberFormatException e) {
                    // Input such as "." passes the field check but is not a number
                    return null;
                }
            }
            return null;
        });
    }

    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));
        // With right-to-left orientation, the labels in column 0 appear on the right and the input
        // fields to their left.
        grid.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        return grid;
    }
}
