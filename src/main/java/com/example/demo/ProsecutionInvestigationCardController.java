/*
 * Fills one card with a prosecution investigation's fields and passes its three button actions to
 * a callback supplied by the caller. FXML injection and initialize wire the click handlers and
 * hover scaling once. Later, setProsecutionInvestigation stores the record and card index and
 * writes formatted text into the labels, and setCallback supplies the receiver. The handlers read
 * the record, index and callback fields only when clicked, so those two setters can run after
 * loading, in either order. The buttons, the container and most labels are checked for null before
 * use, so a layout may leave them out; playEntranceAnimation is an optional fade-and-grow the
 * owner triggers when the card appears.
 */
package com.example.demo;

import com.example.demo.model.ProsecutionInvestigation;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for the prosecution investigation card component
 */
public class ProsecutionInvestigationCardController implements Initializable {

    @FXML private VBox cardContainer;
    @FXML private Label investigationNumberLabel;
    @FXML private Label prosecutorNameLabel;
    @FXML private Label investigationDateLabel;
    @FXML private Label investigationTypeLabel;
    @FXML private Label investigationStatusLabel;
    @FXML private Label chargesPreviewLabel;
    @FXML private Label nextHearingLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button viewDetailsButton;
    @FXML private HBox statusBadge;
    @FXML private HBox actionButtonsContainer;
    
    /**
     * Set by setProsecutionInvestigation and setCallback after loading; read by the click handlers
     * only when a button is pressed.
     */
    private ProsecutionInvestigation investigation;
    /**
     * Only stored and handed back to onEdit and onDelete so the owner can tell which card was
     * acted on; it is never interpreted here.
     */
    private int cardIndex;
    private CardActionCallback callback;
    
    /**
     * Runs after FXML injection but before any record or callback exists, which is why the
     * handlers defer reading them.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Set up event handlers
        setupEventHandlers();
        
        // Set up hover animations
        setupAnimations();
    }
    
    /**
     * Setup event handlers for card actions
     */
    private void setupEventHandlers() {
        if (editButton != null) {
            // A click before setCallback has been called does nothing.
            editButton.setOnAction(event -> {
                if (callback != null) {
                    callback.onEdit(investigation, cardIndex);
                }
            });
        }
        
        if (deleteButton != null) {
            deleteButton.setOnAction(event -> {
                if (callback != null) {
                    // Delete reports only the index, not the record itself.
                    callback.onDelete(cardIndex);
                }
            });
        }
        
        if (viewDetailsButton != null) {
            viewDetailsButton.setOnAction(event -> {
                if (callback != null) {
                    callback.onViewDetails(investigation);
                }
            });
        }
    }
    
    /**
     * Setup hover animations for the card
     */
    private void setupAnimations() {
        if (cardContainer != null) {
            // Scale animation on hover
            cardContainer.setOnMouseEntered(event -> {
                // Only the target scale is set, so each transition starts from the node's current
                // scale rather than from a fixed value.
                ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), cardContainer);
                scaleUp.setToX(1.02);
                scaleUp.setToY(1.02);
                scaleUp.play();
            });
            
            cardContainer.setOnMouseExited(event -> {
                ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), cardContainer);
                scaleDown.setToX(1.0);
                scaleDown.setToY(1.0);
                scaleDown.play();
            });
        }
    }
    
    /**
     * Set the prosecution investigation data and card index
     * @param investigation The investigation data
     * @param index The card index for actions
     */
    public void setProsecutionInvestigation(ProsecutionInvestigation investigation, int index) {
        this.investigation = investigation;
        this.cardIndex = index;
        // Repopulating on every call lets the same card be reused for a different record.
        populateCard();
    }
    
    /**
     * Populate the card with investigation data
     */
    private void populateCard() {
        // A null record leaves every label with whatever text it already had.
        if (investigation == null) return;
        
        // Investigation number
        // Use Police Report Number if available, otherwise use Prosecution Local Number, otherwise show "Undefined"
        String investigationNumber = investigation.getPoliceReportNumber();
        // Whitespace-only values count as missing: a police report number of spaces falls through
        // to the local number, and if that is blank too the placeholder text is shown.
        if (investigationNumber == null || investigationNumber.trim().isEmpty()) {
            investigationNumber = investigation.getProsecutionLocalNumber();
        }
        if (investigationNumber == null || investigationNumber.trim().isEmpty()) {
            investigationNumber = "غير محدد";
        }
        investigationNumberLabel.setText("محضر/تحقيق رقم: " + investigationNumber);
        
        // Prosecutor name
        if (prosecutorNameLabel != null) {
            String prosecutorName = investigation.getProsecutorName();
            prosecutorNameLabel.setText(prosecutorName != null ? prosecutorName : "غير محدد");
        }
        
        // Investigation date
        if (investigationDateLabel != null) {
            if (investigation.getInvestigationDate() != null) {
                // The dd/MM/yyyy pattern zero-pads the day and month, so the seventh day of the
                // third month shows as 07/03 followed by the four-digit year.
                investigationDateLabel.setText(investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            } else {
                investigationDateLabel.setText("غير محدد");
            }
        }
        
        // Investigation type
        if (investigationTypeLabel != null) {
            String type = investigation.getInvestigationType();
            investigationTypeLabel.setText(type != null ? type : "غير محدد");
        }
        
        // Investigation status with styling
        if (investigationStatusLabel != null) {
            String status = investigation.getInvestigationStatus();
            investigationStatusLabel.setText(status != null ? status : "غير محدد");
            
            // Apply status-specific styling
            investigationStatusLabel.getStyleClass().removeAll("status-in-progress", "status-completed", "status-pending", "status-referred", "status-closed", "status-filed");
            // A null status gets no class at all, while any non-null value outside the five cases
            // falls to default and is styled as in progress.
            if (status != null) {
                switch (status) {
                    case "قيد التحقيق":
                        investigationStatusLabel.getStyleClass().add("status-in-progress");
                        break;
                    case "تم الإحالة للمحاكمة":
                        investigationStatusLabel.getStyleClass().add("status-referred");
                        break;
                    case "تم الحفظ":
                        investigationStatusLabel.getStyleClass().add("status-filed");
                        break;
                    case "معلق":
                        investigationStatusLabel.getStyleClass().add("status-pending");
                        break;
                    case "تم الإغلاق":
                        investigationStatusLabel.getStyleClass().add("status-closed");
                        break;
                    default:
                        investigationStatusLabel.getStyleClass().add("status-in-progress");
                }
            }
        }
        
        // Charges preview (truncated)
        if (chargesPreviewLabel != null) {
            String charges = investigation.getCharges();
            if (charges != null && !charges.trim().isEmpty()) {
                // The cut uses the untrimmed text: 60 characters become the first 50 plus three
                // dots, 53 in all, while text of exactly 50 characters stays unchanged.
                String preview = charges.length() > 50 ? charges.substring(0, 50) + "..." : charges;
                chargesPreviewLabel.setText(preview);
                chargesPreviewLabel.setVisible(true);
            } else {
                // Hidden rather than emptied, so a later record can show it again. It still takes
                // layout space, because its managed flag is not changed.
                chargesPreviewLabel.setVisible(false);
            }
        }
        
        // Next hearing date
        if (nextHearingLabel != null) {
            if (investigation.getNextHearingDate() != null) {
                nextHearingLabel.setText("الجلسة القادمة: " + investigation.getNextHearingDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                nextHearingLabel.setVisible(true);
            } else {
                nextHearingLabel.setVisible(false);
            }
        }
    }
    
    /**
     * Set the callback for handling card actions
     * @param callback The callback interface
     */
    public void setCallback(CardActionCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Play entrance animation for the card
     */
    public void playEntranceAnimation() {
        if (cardContainer != null) {
            // Fade in animation
            cardContainer.setOpacity(0.0);
            // Setting the start values before playing keeps the card from showing at full opacity
            // and size before the first animation frame.
            cardContainer.setScaleX(0.8);
            cardContainer.setScaleY(0.8);
            
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), cardContainer);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            
            ScaleTransition scaleUp = new ScaleTransition(Duration.millis(300), cardContainer);
            scaleUp.setFromX(0.8);
            scaleUp.setFromY(0.8);
            scaleUp.setToX(1.0);
            scaleUp.setToY(1.0);
            
            // The two transitions are played separately on the same node with equal 300 ms
            // durations, so they run side by side and end together.
            fadeIn.play();
            scaleUp.play();
        }
    }
    
    /**
     * Callback interface for card actions
     */
    public interface CardActionCallback {
        /**
         * Implemented by the card's owner; index is the value that was passed to
         * setProsecutionInvestigation.
         */
        void onEdit(ProsecutionInvestigation investigation, int index);
        void onDelete(int index);
        void onViewDetails(ProsecutionInvestigation investigation);
    }
}
