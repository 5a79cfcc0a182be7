/*
 * Fills one expert card's labels from an Expert and passes the card's edit and delete button
 * presses on to a callback. setExpert stores the expert and its list index and redraws at once.
 * The callback is read only when a button is clicked, so it can be set before or after the data. A
 * missing name, specialization, date or status falls back to placeholder text, and the status also
 * picks the label's background color. playEntranceAnimation fades and scales the card container in
 * together.
 */
package com.example.demo;

import com.example.demo.model.Expert;

import java.time.format.DateTimeFormatter;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Expert Card Controller
 * Controller for the fancy expert card FXML component
 */
public class ExpertCardController {

    @FXML
    private VBox cardContainer;

    @FXML
    private Label expertNameLabel;

    @FXML
    private Label specializationLabel;

    @FXML
    private Label appointmentDateLabel;

    @FXML
    private Label reportStatusLabel;

    @FXML
    private Label feesLabel;

    @FXML
    private Button editButton;

    @FXML
    private Button deleteButton;

    /**
     * Stays null until setExpert is called; updateDisplay and the edit handler both read it.
     */
    private Expert expert;
    /**
     * The caller's position for this card, passed back unchanged so the owner can find the item in
     * its own list.
     */
    private int index;
    private CardActionCallback callback;

    /**
     * Callback interface for card actions
     */
    public interface CardActionCallback {
        /**
         * Receives the same expert and index that were last given to setExpert.
         */
        void onEdit(Expert expert, int index);

        /**
         * Only the index is passed, so the owner removes the item by position.
         */
        void onDelete(int index);
    }

    @FXML
    public void initialize() {
        // Initial setup if needed
    }

    /**
     * Set expert data for this card
     */
    public void setExpert(Expert expert, int index) {
        this.expert = expert;
        this.index = index;
        // Redraws immediately, so the labels must already be injected from FXML before setExpert
        // is called.
        updateDisplay();
    }

    /**
     * Set callback for card actions
     */
    public void setCallback(CardActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Update the display with expert data
     */
    private void updateDisplay() {
        // With no expert the labels keep whatever text they already have.
        if (expert == null)
            return;

        expertNameLabel.setText(expert.getName() != null ? expert.getName() : "خبير غير مسمى");
        specializationLabel.setText(expert.getSpecialization() != null ? expert.getSpecialization() : "تخصص غير محدد");

        // Format appointment date
        if (expert.getAppointmentDate() != null) {
            appointmentDateLabel
                    .setText("تاريخ الندب: " + expert.getAppointmentDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        } else {
            appointmentDateLabel.setText("تاريخ الندب: غير محدد");
        }

        // Report status with Color Coding
        reportStatusLabel.setText(expert.getReportStatus() != null ? expert.getReportStatus() : "غير محدد");
        // Grey stays when the status is null or matches none of the cases below.
        String statusColor = "#6c757d"; // Default grey
        if (expert.getReportStatus() != null) {
            // A String switch compares with equals, so the stored status must match a case text
            // exactly, including spaces.
            switch (expert.getReportStatus()) {
                case "تم الإيداع":
                    statusColor = "#28a745"; // Green
                    break;
                case "متأخر":
                    statusColor = "#dc3545"; // Red
                    break;
                case "قيد الإعداد":
                    statusColor = "#17a2b8"; // Blue
                    break;
            }
        }
        // setStyle replaces the whole inline style on each redraw, so the padding and radius are
        // restated every time along with the color.
        reportStatusLabel.setStyle("-fx-background-color: " + statusColor + "; -fx-text-fill: white; -fx-padding: 2 8; -fx-background-radius: 10;");

        // Format fees
        feesLabel.setText(String.format("الأمانة: %.2f / %.2f", expert.getPaidFees(), expert.getEstimatedFees()));
    }

    @FXML
    private void handleEdit() {
        // Clicks before setCallback are ignored; if setExpert was never called, a null expert and
        // index 0 are passed.
        if (callback != null) {
            callback.onEdit(expert, index);
        }
    }

    @FXML
    private void handleDelete() {
        if (callback != null) {
            callback.onDelete(index);
        }
    }

    /**
     * Play entrance animation
     */
    public void playEntranceAnimation() {
        // Fade in animation
        FadeTransition fadeIn = new FadeTransition(Duration.millis(400), cardContainer);
        // Both transitions last 400 ms and are started one after the other, so they run together:
        // the card starts transparent at 95% size and ends opaque at full size.
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        // Scale animation
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(400), cardContainer);
        scaleIn.setFromX(0.95);
        scaleIn.setFromY(0.95);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        // Play animations
        fadeIn.play();
        scaleIn.play();
    }
}
