/*
 * Fills one card from a PowerOfAttorney plus client and lawyer names, colours it by status, lists
 * related lawsuits as clickable chips, and forwards clicks to a CardActionCallback. The FXML
 * loader injects the nodes and calls initialize, which wires the buttons and hover scaling. The
 * caller then sets the callback and calls setPowerOfAttorney, and may then call
 * setRelatedLawsuits. Handlers read powerOfAttorney, cardIndex and callback only when clicked, so
 * a click before the callback is set does nothing.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for individual power of attorney card component
 */
public class PowerOfAttorneyCardController implements Initializable {

    /**
     * Injected by FXML; only statusAccentBar, lawsuitsContainer and lawsuitsCountLabel are
     * null-checked, so the FXML must define all the others.
     */
    @FXML private HBox cardContainer;
    @FXML private VBox statusAccentBar;
    @FXML private Label poaNumberLabel;
    @FXML private Hyperlink clientNameLink;
    @FXML private Label lawyerNameLabel;
    @FXML private Label poaTypeLabel;
    @FXML private Label issuingAuthorityLabel;
    @FXML private Label statusLabel;
    @FXML private Label issueDateLabel;
    @FXML private Label expiryDateLabel;
    @FXML private Label poaIdLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button viewDocumentButton;
    @FXML private FlowPane lawsuitsContainer;
    @FXML private Label lawsuitsCountLabel;

    /**
     * Set by setPowerOfAttorney and passed to every callback; cardIndex is the caller-supplied
     * position sent back with edit and delete.
     */
    private PowerOfAttorney powerOfAttorney;
    private int cardIndex;
    /**
     * May stay null; every handler checks it before calling.
     */
    private CardActionCallback callback;

    // Date formatter
    private static final DateTimeFormatter DATE_FORMATTER =
        DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Callback interface for card actions
     */
    public interface CardActionCallback {
        /**
         * Implementers must provide these four; the two default methods below do nothing unless
         * overridden.
         */
        void onEdit(PowerOfAttorney poa, int index);
        void onDelete(int index);
        void onViewDetails(PowerOfAttorney poa);
        void onViewDocument(PowerOfAttorney poa);
        /** Open a lawsuit's details */
        default void onOpenLawsuit(int lawsuitId) { /* no-op by default */ }
        /** Open a client's details by id */
        default void onOpenClient(int clientId) { /* no-op by default */ }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both steps need only the injected nodes, not card data, so they can run before
        // setPowerOfAttorney.
        setupEventHandlers();
        setupAnimations();
    }

    /**
     * Setup event handlers for card buttons
     */
    private void setupEventHandlers() {
        // setOnAction here replaces any onAction the FXML gave these buttons, so the @FXML handle
        // methods are not reached through these buttons.
        editButton.setOnAction(e -> {
            if (callback != null) {
                callback.onEdit(powerOfAttorney, cardIndex);
            }
        });

        deleteButton.setOnAction(e -> {
            if (callback != null) {
                callback.onDelete(cardIndex);
            }
        });

        viewDocumentButton.setOnAction(e -> {
            if (callback != null) {
                callback.onViewDocument(powerOfAttorney);
            }
        });
    }

    /**
     * Setup hover animations
     */
    private void setupAnimations() {
        // Grows to 1.02 on enter and returns to 1.0 on exit.
        cardContainer.setOnMouseEntered(e -> scale(1.02));
        cardContainer.setOnMouseExited(e -> scale(1.0));
    }

    private void scale(double factor) {
        // Each call starts a new 200 ms transition from the node's current scale, so an exit
        // during a grow shrinks back from wherever the grow had reached.
        ScaleTransition st = new ScaleTransition(Duration.millis(200), cardContainer);
        st.setToX(factor);
        st.setToY(factor);
        st.play();
    }

    /**
     * Set callback for card actions
     */
    public void setCallback(CardActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Set power of attorney data and populate the card
     */
    public void setPowerOfAttorney(PowerOfAttorney poa, int index, String clientName, String lawyerName) {
        // Stores the data before populating, because populateCard and later clicks read these
        // fields.
        this.powerOfAttorney = poa;
        this.cardIndex = index;
        populateCard(clientName, lawyerName);
    }

    /**
     * Populate card with power of attorney data
     */
    private void populateCard(String clientName, String lawyerName) {
        // With a null PoA the labels keep whatever text they had.
        if (powerOfAttorney == null) return;

        // Basic information
        poaNumberLabel.setText("توكيل رقم: " +
            (powerOfAttorney.getPoaNumber() != null ? powerOfAttorney.getPoaNumber() : "غير محدد"));
        poaIdLabel.setText("التوكيل #" + powerOfAttorney.getId());
        poaTypeLabel.setText(powerOfAttorney.getPoaType() != null ?
            powerOfAttorney.getPoaType() : "غير محدد");

        // Client and lawyer names
        clientNameLink.setText(clientName != null ? clientName : "موكل غير محدد");
        // Only null falls back to a placeholder; an empty name is shown as an empty link.
        lawyerNameLabel.setText(lawyerName != null ? lawyerName : "محامي غير محدد");

        // Authority
        issuingAuthorityLabel.setText(powerOfAttorney.getIssuingAuthority() != null ?
            powerOfAttorney.getIssuingAuthority() : "غير محدد");

        // Dates
        if (powerOfAttorney.getIssueDate() != null) {
            // The pattern pads day and month to two digits, so day 5 of month 3 prints as "05/03/"
            // followed by the four-digit year.
            issueDateLabel.setText("تاريخ الإصدار: " + powerOfAttorney.getIssueDate().format(DATE_FORMATTER));
        } else {
            issueDateLabel.setText("تاريخ الإصدار: -");
        }
        if (powerOfAttorney.getExpiryDate() != null) {
            // Unlike the issue date, the expiry label gets no prefix text.
            expiryDateLabel.setText(powerOfAttorney.getExpiryDate().format(DATE_FORMATTER));
        } else {
            expiryDateLabel.setText("-");
        }

        // Status
        updateStatus();

        // Document button: only show if a document path exists
        updateDocumentButtonVisibility();
    }

    /**
     * Render the list of related lawsuits inside the card. Each lawsuit becomes a
     * clickable chip that opens the lawsuit details via the supplied callback.
     */
    public void setRelatedLawsuits(List<Lawsuit> lawsuits) {
        // Without the container nothing changes, not even the count label.
        if (lawsuitsContainer == null) return;
        lawsuitsContainer.getChildren().clear();
        // A null list is treated like an empty one and shows count 0.
        int count = lawsuits == null ? 0 : lawsuits.size();
        if (lawsuitsCountLabel != null) {
            lawsuitsCountLabel.setText(String.valueOf(count));
        }
        if (count == 0) {
            Label empty = new Label("لا توجد قضايا مرتبطة");
            empty.getStyleClass().add("poa-card-lawsuits-empty");
            lawsuitsContainer.getChildren().add(empty);
            return;
        }
        for (Lawsuit lawsuit : lawsuits) {
            Button chip = new Button();
            chip.getStyleClass().add("poa-card-lawsuit-chip");
            // Right-to-left layout for the Arabic chip text
            chip.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            // Turns off mnemonic parsing so underscores in case text are shown as typed.
            chip.setMnemonicParsing(false);
            String caseNumber = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "";
            // Absent parts drop out together with their separators: number "12", year "7" and
            // court "X" give "⚖️ 12/7 · X".
            String caseYear = lawsuit.getCaseYear() != null ? "/" + lawsuit.getCaseYear() : "";
            String court = lawsuit.getCourtName() != null ? " · " + lawsuit.getCourtName() : "";
            String subject = (lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().trim().isEmpty())
                ? " · " + truncate(lawsuit.getCaseSubject(), 25) : "";
            chip.setText("⚖️ " + caseNumber + caseYear + court + subject);
            // Copies the id into a local so the click lambda captures a fixed value.
            int lawsuitId = lawsuit.getId();
            chip.setOnAction(e -> {
                if (callback != null) callback.onOpenLawsuit(lawsuitId);
            });
            lawsuitsContainer.getChildren().add(chip);
        }
    }

    /**
     * Text within max is returned unchanged; longer text keeps max-1 characters plus "…", so a
     * 30-character subject with max 25 becomes 24 characters and the ellipsis; max must be at
     * least 1 or substring throws.
     */
    private String truncate(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /**
     * Click handler for the client name hyperlink — opens the client's details.
     */
    @FXML
    private void handleOpenClient() {
        // Only positive client ids are forwarded; 0 or negative ids are ignored.
        if (callback != null && powerOfAttorney != null && powerOfAttorney.getClientId() > 0) {
            callback.onOpenClient(powerOfAttorney.getClientId());
        }
    }

    /**
     * Show the view-document button only when the PoA has a document attached.
     */
    private void updateDocumentButtonVisibility() {
        // A path that is only whitespace counts as no document.
        boolean hasDocument = powerOfAttorney != null
                && powerOfAttorney.getDocumentPath() != null
                && !powerOfAttorney.getDocumentPath().trim().isEmpty();
        viewDocumentButton.setVisible(hasDocument);
        // Unmanaged as well as hidden, so the layout leaves no gap where the button would be.
        viewDocumentButton.setManaged(hasDocument);
    }

    /**
     * Update status display and styling with clear emoji icons
     */
    private void updateStatus() {
        String statusText;
        String statusClass;
        String accentClass;

        // isValid is checked first; a PoA that is neither valid nor expired is shown as revoked.
        if (powerOfAttorney.isValid()) {
            statusText = "🟢 سارية";
            statusClass = "poa-card-status-active";
            accentClass = "poa-card-accent-active";
        } else if (powerOfAttorney.isExpired()) {
            statusText = "🟡 منتهية";
            statusClass = "poa-card-status-expired";
            accentClass = "poa-card-accent-expired";
        } else {
            statusText = "🔴 ملغاة";
            statusClass = "poa-card-status-revoked";
            accentClass = "poa-card-accent-revoked";
        }

        // Update status pill
        statusLabel.setText(statusText);
        // Removes all three status classes first so that repopulating the card never leaves two
        // status styles on the label.
        statusLabel.getStyleClass().removeAll("poa-card-status-active",
                                              "poa-card-status-expired",
                                              "poa-card-status-revoked");
        statusLabel.getStyleClass().add(statusClass);

        // Update accent bar
        if (statusAccentBar != null) {
            // The accent bar is optional in the FXML and is restyled the same way as the label.
            statusAccentBar.getStyleClass().removeAll("poa-card-accent-active",
                                                      "poa-card-accent-expired",
                                                      "poa-card-accent-revoked");
            statusAccentBar.getStyleClass().add(accentClass);
        }
    }

    /**
     * Play entrance animation when card is first shown
     */
    public void playEntranceAnimation() {
        // The transitions set only end values, so the start state must be applied here first.
        cardContainer.setOpacity(0);
        cardContainer.setScaleX(0.8);
        cardContainer.setScaleY(0.8);

        javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(Duration.millis(300), cardContainer);
        fadeIn.setToValue(1.0);

        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(300), cardContainer);
        scaleUp.setToX(1.0);
        scaleUp.setToY(1.0);

        // Both 300 ms transitions run at the same time, fading in and growing to full size
        // together.
        fadeIn.play();
        scaleUp.play();
    }

    @FXML
    private void handleViewDetails() {
        // Passes powerOfAttorney as it is, which is null if setPowerOfAttorney was never called.
        if (callback != null) {
            callback.onViewDetails(powerOfAttorney);
        }
    }

    /**
     * Handle edit button click (called from FXML if needed)
     */
    @FXML
    private void handleEdit() {
        // Same effect as the edit button's handler, for FXML elements that name this method.
        if (callback != null) {
            callback.onEdit(powerOfAttorney, cardIndex);
        }
    }

    /**
     * Handle delete button click (called from FXML if needed)
     */
    @FXML
    private void handleDelete() {
        // Sends only the stored index; the callback works out which item to remove.
        if (callback != null) {
            callback.onDelete(cardIndex);
        }
    }

    /**
     * Handle view document button click (called from FXML if needed)
     */
    @FXML
    private void handleViewDocument() {
        // Unlike the button handler, this path runs even when the document button is hidden.
        if (callback != null) {
            callback.onViewDocument(powerOfAttorney);
        }
    }
}
