/*
 * Drives one card that shows a police report summary and forwards view, edit and delete actions to
 * a CardActionCallback supplied by the owner. The owner calls setPoliceReport with the report and
 * its index, then setCallback. The card never changes data itself; it reports the index back so
 * the owner can act on its own list. Hovering scales the card and adds a shadow through inline
 * style. Delete asks for confirmation and fades the card out before notifying the owner, and
 * playEntranceAnimation fades the card in while growing it.
 */
package com.example.demo;

import com.example.demo.model.PoliceReport;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class PoliceReportCardController {

    @FXML private Label reportNumberLabel; // Report number
    @FXML private Label policeStationLabel; // Police station
    @FXML private Label reportDateLabel; // Report date
    @FXML private Label officerNameLabel; // Officer name
    @FXML private Label descriptionPreviewLabel; // Description preview
    @FXML private Button viewDetailsButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    /**
     * Root node targeted by every animation and by the hover style changes.
     */
    @FXML private VBox cardContainer; // Main card container

    private PoliceReport policeReport;
    /**
     * Position supplied by the owner and echoed back unchanged in onEdit and onDelete; the card
     * does not check it.
     */
    private int index;
    /**
     * Null until setCallback is called; until then, edit and view do nothing and delete only shows
     * its dialog.
     */
    private CardActionCallback callback;

    @FXML
    public void initialize() {
        // Setup hover animations if needed
        if (cardContainer != null) {
            // Each node is null-checked, so the card still loads when the FXML omits one of them.
            setupCardAnimations();
        }

        // Set up button event handlers
        if (viewDetailsButton != null) {
            // Wiring the handlers here makes the buttons work even when the FXML declares no
            // onAction for them.
            viewDetailsButton.setOnAction(e -> handleViewDetails());
        }
        if (editButton != null) {
            editButton.setOnAction(e -> handleEdit());
        }
        if (deleteButton != null) {
            deleteButton.setOnAction(e -> handleDelete());
        }
    }

    /**
     * Replaces the shown report and redraws at once; a null report leaves the labels as they were.
     */
    public void setPoliceReport(PoliceReport policeReport, int index) {
        this.policeReport = policeReport;
        this.index = index;
        updateDisplay();
    }

    public void setCallback(CardActionCallback callback) {
        this.callback = callback;
    }

    private void updateDisplay() {
        if (policeReport == null) return;

        // Update labels with report data
        reportNumberLabel.setText("محضر #" + (policeReport.getReportNumber() != null ? policeReport.getReportNumber() : "-"));
        // Each missing field shows a dash instead of the text "null".
        policeStationLabel.setText(policeReport.getPoliceStation() != null ? policeReport.getPoliceStation() : "-");
        reportDateLabel.setText(policeReport.getReportDate() != null ?
                policeReport.getReportDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-");
        officerNameLabel.setText(policeReport.getOfficerName() != null ? policeReport.getOfficerName() : "-");

        // Handle incident description preview
        String description = policeReport.getIncidentDescription();

        // Longer previews are cut: a 50-character description becomes its first 35 characters plus
        // three dots, 38 in total, while one of exactly 35 characters stays whole.
        if (description != null && description.length() > 35) {
            description = description.substring(0, 35) + "...";
        } else if (description == null || description.isEmpty()) {
            // Null and empty descriptions both get the fixed placeholder text.
            description = "لا يوجد وصف";
        }
        descriptionPreviewLabel.setText(description);
    }

    private void setupCardAnimations() {
        // Handle mouse hover effects
        cardContainer.setOnMouseEntered(e -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.02);
            scale.setToY(1.02);
            scale.play();

            // Add shadow effect
            String currentStyle = cardContainer.getStyle();
            // The shadow is appended to the card's existing inline style, so other inline rules
            // are kept.
            cardContainer.setStyle(currentStyle + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);");
        });

        cardContainer.setOnMouseExited(e -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.0);
            scale.setToY(1.0);
            scale.play();

            // Remove shadow effect
            String currentStyle = cardContainer.getStyle();
            // The pattern must match the appended shadow text character for character; changing
            // one string without the other leaves the shadow after the mouse leaves. replaceAll
            // also strips any repeated copies.
            currentStyle = currentStyle.replaceAll("-fx-effect: dropshadow\\(gaussian, rgba\\(0,0,0,0\\.15\\), 12, 0, 0, 4\\);", "");
            cardContainer.setStyle(currentStyle);
        });
    }

    @FXML
    private void handleEdit() {
        if (callback != null) {
            callback.onEdit(policeReport, index);
        }
    }

    @FXML
    private void handleDelete() {
        // Create confirmation dialog
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف محضر الشرطة");
        alert.setContentText("هل أنت متأكد من حذف محضر الشرطة رقم: " +
                policeReport.getReportNumber() + "؟\n\nهذا الإجراء لا يمكن التراجع عنه.");

        // Style the alert
        alert.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; " +
                        "-fx-font-size: 14px; " +
                        "-fx-background-color: #fff3cd; " +
                        "-fx-border-color: #ffeaa7; " +
                        "-fx-border-radius: 8px;"
        );

        // Customize buttons
        ButtonType deleteBtn = new ButtonType("حذف");
        ButtonType cancelBtn = new ButtonType("إلغاء");
        // These custom types replace the default buttons, and the result below is compared to
        // deleteBtn by identity.
        alert.getButtonTypes().setAll(deleteBtn, cancelBtn);

        Optional<ButtonType> result = alert.showAndWait();

        // Closing the dialog or choosing cancel does nothing; without a callback, the confirmation
        // still shows but the card stays.
        if (result.isPresent() && result.get() == deleteBtn && callback != null) {
            // Animate card removal
            FadeTransition fadeOut = new FadeTransition(Duration.millis(300), cardContainer);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);
            // onDelete fires only after the 300 ms fade ends, so the owner removes a card that is
            // already invisible.
            fadeOut.setOnFinished(e -> callback.onDelete(index));
            fadeOut.play();
        }
    }

    @FXML
    private void handleViewDetails() {
        if (callback != null) {
            callback.onViewDetails(policeReport);
        }
    }

    // Animation for card appearance
    public void playEntranceAnimation() {
        if (cardContainer == null) return;

        // Both 400 ms transitions start together and run in parallel, so the card fades in while
        // growing from 80% to full size.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(400), cardContainer);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(400), cardContainer);
        scaleIn.setFromX(0.8);
        scaleIn.setFromY(0.8);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        fadeIn.play();
        scaleIn.play();
    }

    // Callback interface for card actions
    public interface CardActionCallback {
        /**
         * Implemented by the card's owner; the button handlers call these, passing the report and
         * the index given to setPoliceReport.
         */
        void onEdit(PoliceReport report, int index);
        void onDelete(int index);
        void onViewDetails(PoliceReport report);
    }
}
