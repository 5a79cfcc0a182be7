/*
 * Shows one opposing counsel as a card that fades in when loaded; its phone, email and firm rows
 * appear only when that value is present. The owner calls setCounsel with the counsel and its
 * position, and setActionHandler with a listener. The edit and delete buttons pass both values on
 * to that listener.
 */
package com.example.demo;

import com.example.demo.model.OpposingCounsel;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class CounselCardController {

    @FXML private VBox counselCard;
    @FXML private Label counselNameLabel;
    @FXML private HBox counselPhoneRow;
    @FXML private Label counselPhoneLabel;
    @FXML private HBox counselEmailRow;
    @FXML private Label counselEmailLabel;
    @FXML private HBox counselBarRow;
    @FXML private Label counselBarLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;

    private OpposingCounsel counsel;
    private int counselIndex;
    private CounselCardActionHandler actionHandler;

    @FXML
    private void initialize() {
        // Set up action button handlers
        editButton.setOnAction(event -> {
            if (actionHandler != null) {
                // The handler is read at click time, so it may be set after loading; clicks made
                // before it is set do nothing.
                actionHandler.onEdit(counsel, counselIndex);
            }
        });

        deleteButton.setOnAction(event -> {
            if (actionHandler != null) {
                actionHandler.onDelete(counsel, counselIndex);
            }
        });

        // Fade the card in when it is created
        counselCard.setOpacity(0);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(400), counselCard);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    public void setCounsel(OpposingCounsel counsel, int index) {
        this.counsel = counsel;
        this.counselIndex = index;
        updateDisplay();
    }

    public void setActionHandler(CounselCardActionHandler handler) {
        this.actionHandler = handler;
    }

    private void updateDisplay() {
        // Guards against calls made before any counsel is set; the labels then keep their previous
        // text.
        if (counsel == null) return;

        // Set basic information
        counselNameLabel.setText(nz(counsel.getName(), "اسم غير محدد"));

        // Contact details
        setRowVisibility(counselPhoneRow, counselPhoneLabel, counsel.getPhone());
        setRowVisibility(counselEmailRow, counselEmailLabel, counsel.getEmail());
        setRowVisibility(counselBarRow, counselBarLabel, counsel.getFirmName());
    }

    private void setRowVisibility(HBox row, Label valueLabel, String value) {
        boolean hasValue = value != null && !value.trim().isEmpty();
        if (hasValue) {
            valueLabel.setText(value);
        }
        // Clearing managed as well as visible removes the row from layout, so a missing phone
        // leaves no gap. An old label value stays in place but is hidden.
        row.setVisible(hasValue);
        row.setManaged(hasValue);
    }

    private String nz(String value, String defaultValue) {
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }

    // Interface for handling card actions
    public interface CounselCardActionHandler {
        void onEdit(OpposingCounsel counsel, int index);
        void onDelete(OpposingCounsel counsel, int index);
    }
}
