/*
 * Records a billable or non-billable time entry against one fee agreement. initialize sets today's
 * date and limits the duration field to digits. The opener must call setAgreement, and may call
 * setOnSaveCallback, before the user saves. handleSave checks the fields, builds a TimeEntry
 * carrying the agreement's agreement and lawsuit ids, and stores it through the DAO; it then runs
 * the callback and closes, while a database error shows an alert and keeps the dialog open.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.TimeEntry;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class TimeEntryDialogController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private TextField descriptionField;
    @FXML private TextField durationField;
    @FXML private DatePicker datePicker;
    @FXML private CheckBox billableCheck;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    
    /**
     * Set by setAgreement; handleSave refuses to save while it is null.
     */
    private FeeAgreement agreement;
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        datePicker.setValue(LocalDate.now());
        
        // Setup duration numeric filtering
        durationField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any edit that leaves a non-digit is reverted to the previous text: typing "9a" after
            // "9" restores "9", while an empty field is allowed and is caught at save.
            if (!newValue.matches("\\d*")) {
                durationField.setText(oldValue);
            }
        });
    }

    /**
     * The agreement is dereferenced at once, so it must not be null; a null fee type or null notes
     * shows as empty text on either side of the separator.
     */
    public void setAgreement(FeeAgreement agreement) {
        this.agreement = agreement;
        recordInfoLabel.setText("عقد: " + (agreement.getFeeType() != null ? agreement.getFeeType().getDisplayName() : "") + 
                " - " + (agreement.getNotes() != null ? agreement.getNotes() : ""));
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    @FXML
    private void handleSave() {
        if (agreement == null) {
            showError("خطأ", "لم يتم تحديد عقد الأتعاب");
            return;
        }

        // Validation runs in the order agreement, description, duration; each failure shows an
        // error alert and leaves the dialog open.
        if (descriptionField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال وصف العمل");
            return;
        }

        if (durationField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المدة بالدقائق");
            return;
        }

        try {
            TimeEntry entry = new TimeEntry();
            entry.setAgreementId(agreement.getAgreementId());
            entry.setLawsuitId(agreement.getLawsuitId());
            entry.setDescription(descriptionField.getText().trim());
            // The digit filter means only digits reach parseInt here; for example, "90" stores 90
            // minutes.
            entry.setDurationMinutes(Integer.parseInt(durationField.getText().trim()));
            entry.setEntryDate(datePicker.getValue());
            entry.setBillable(billableCheck.isSelected());

            legalDAO.addTimeEntry(entry);

            if (onSaveCallback != null) {
                onSaveCallback.run();
            }

            closeWindow();
        } catch (SQLException e) {
            // On a database error the callback is not run and the window stays open with the
            // entered values.
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        Stage stage = (Stage) descriptionField.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation suits the Arabic messages; showAndWait blocks until the alert
        // is dismissed.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
