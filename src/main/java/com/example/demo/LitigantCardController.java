/*
 * Fills one card view from a Litigant record. FXML injects the nodes, then initialize wires the
 * edit and delete buttons and fades the card in. setLitigant or setLitigantWithRole stores the
 * record and its index and calls updateDisplay. updateDisplay sets the name and type text, hides
 * each optional row whose value is null or blank through setRowVisibility, and hides a whole
 * section when none of its rows showed. Attachments are counted from the file system at display
 * time, and button clicks pass the stored litigant and index to the handler installed by
 * setActionHandler.
 */
package com.example.demo;

import com.example.demo.model.Litigant;

import java.io.File;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for the litigant card component with dynamic field visibility.
 */
public class LitigantCardController {

    @FXML
    private VBox cardRoot;
    @FXML
    private ImageView avatarImageView;
    @FXML
    private StackPane attachmentsIndicatorStack;
    @FXML
    private Label nameLabel;
    @FXML
    private Label typeLabel;
    @FXML
    private Label roleBadge;

    @FXML
    private VBox contactSection;
    @FXML
    private HBox phoneRow;
    @FXML
    private Label phoneLabel;
    @FXML
    private HBox secondaryPhoneRow;
    @FXML
    private Label secondaryPhoneLabel;
    @FXML
    private HBox emailRow;
    @FXML
    private Label emailLabel;

    @FXML
    private VBox identificationSection;
    @FXML
    private HBox idRow;
    @FXML
    private ImageView idImageView;
    @FXML
    private Label idTypeLabel;
    @FXML
    private Label idLabel;
    @FXML
    private HBox idIssuingAuthorityRow;
    @FXML
    private Label idIssuingAuthorityLabel;
    @FXML
    private HBox maritalStatusRow;
    @FXML
    private Label maritalStatusLabel;

    @FXML
    private VBox addressSection;
    @FXML
    private HBox addressRow;
    @FXML
    private Label addressLabel;

    @FXML
    private HBox attachmentsRow;
    @FXML
    private Label attachmentsLabel;

    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;

    /**
     * The record shown on the card; until a setter runs it is null, so updateDisplay draws nothing
     * and button clicks pass null to the handler.
     */
    private Litigant litigant;
    /**
     * Position passed back to the handler with each edit or delete so the receiver can locate the
     * record; nothing else on the card reads it.
     */
    private int litigantIndex;
    private String litigantRole;
    private LitigantCardActionHandler actionHandler;

    /**
     * Each controller instance loads its own copies of these icons from the classpath when it is
     * created, so every card reads the image resources again.
     */
    private final Image userIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/person.png"));
    private final Image companyIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/building.png"));
    private final Image nationalIdIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/id-card.png"));
    private final Image commercialIdIcon = new Image(
            getClass().getResourceAsStream("/com/example/demo/icons/commercial-id.png"));
    private final Image attachmentIcon = new Image(
            getClass().getResourceAsStream("/com/example/demo/icons/attachment.png"));

    @FXML
    private void initialize() {
        // Add hover effects to action buttons
        setupButtonEffects();

        // A minimum of 0 and a maximum of Double.MAX_VALUE let the parent layout shrink or stretch
        // the card to any width instead of holding it at its preferred width.
        cardRoot.setMinWidth(0);
        cardRoot.setMaxWidth(Double.MAX_VALUE);

        // The handlers read the fields at click time, so a later setLitigant changes what is
        // reported without re-wiring; with no handler set, a click does nothing.
        editButton.setOnAction(e -> {
            if (actionHandler != null) {
                actionHandler.onEdit(litigant, litigantIndex);
            }
        });

        deleteButton.setOnAction(e -> {
            if (actionHandler != null) {
                actionHandler.onDelete(litigant, litigantIndex);
            }
        });

        // Add fade-in animation
        cardRoot.setOpacity(0);
        // Opacity is set to 0 first so the card does not flash at full strength before the 300 ms
        // fade to 1; the fade runs once at FXML load, not on each setLitigant.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), cardRoot);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();
    }

    private void setupButtonEffects() {
        // Add scale effect on hover for buttons
        addHoverEffect(editButton);
        addHoverEffect(deleteButton);
    }

    /**
     * Each hover event builds a new 100 ms ScaleTransition with only the end value set, so an exit
     * during a grow animates from the current scale back to 1.0 rather than jumping.
     */
    private void addHoverEffect(Button button) {
        button.setOnMouseEntered(e -> {
            ScaleTransition scaleUp = new ScaleTransition(Duration.millis(100), button);
            scaleUp.setToX(1.05);
            scaleUp.setToY(1.05);
            scaleUp.play();
        });

        button.setOnMouseExited(e -> {
            ScaleTransition scaleDown = new ScaleTransition(Duration.millis(100), button);
            scaleDown.setToX(1.0);
            scaleDown.setToY(1.0);
            scaleDown.play();
        });
    }

    /**
     * Leaves litigantRole untouched, so a role stored by an earlier setLitigantWithRole call stays
     * in place.
     */
    public void setLitigant(Litigant litigant, int index) {
        this.litigant = litigant;
        this.litigantIndex = index;
        updateDisplay();
    }

    public void setLitigantWithRole(Litigant litigant, int index, String role) {
        this.litigant = litigant;
        this.litigantIndex = index;
        this.litigantRole = role;
        updateDisplay();
    }

    public void setActionHandler(LitigantCardActionHandler handler) {
        this.actionHandler = handler;
    }

    /**
     * Every pass sets both the text and the visibility of each optional row, so showing a
     * different litigant on the same card hides rows that the previous one had filled.
     */
    private void updateDisplay() {
        if (litigant == null)
            return;

        // Basic info - always visible
        nameLabel.setText(litigant.getName() != null ? litigant.getName() : "غير محدد");
        // A null type shows a fixed default caption here, and updateIdentificationSection still
        // routes it to its else branch.
        typeLabel.setText(litigant.getLitigantType() != null ? litigant.getLitigantType() : "فرد");

        // Role badge
        updateRoleBadge();

        // Contact section - only show if has any contact info
        boolean hasContactInfo = false;
        // The non-short-circuit |= updates all three rows even after one returns true; for
        // example, a phone set with a blank email gives true and shows the section with only the
        // phone row.
        hasContactInfo |= setRowVisibility(phoneRow, phoneLabel, litigant.getPhone());
        hasContactInfo |= setRowVisibility(secondaryPhoneRow, secondaryPhoneLabel, litigant.getSecondaryPhone());
        hasContactInfo |= setRowVisibility(emailRow, emailLabel, litigant.getEmail());
        // setManaged(false) alongside setVisible(false) removes the section from layout, so a
        // hidden section leaves no empty gap.
        contactSection.setVisible(hasContactInfo);
        contactSection.setManaged(hasContactInfo);

        // Identification section - show based on litigant type
        updateIdentificationSection();

        // Address section
        boolean hasAddress = setRowVisibility(addressRow, addressLabel, litigant.getAddress());
        addressSection.setVisible(hasAddress);
        addressSection.setManaged(hasAddress);

        // Attachments - check if folder exists and has files
        updateAttachmentsDisplay();
    }

    private void updateRoleBadge() {
        // Role badge is always hidden in the card
        roleBadge.setVisible(false);
        roleBadge.setManaged(false);
    }

    private void updateIdentificationSection() {
        boolean hasIdInfo = false;
        String idValue;
        String idType;

        // Calling equals on the literal tolerates a null type, which falls to the else branch with
        // the person icon and national ID.
        if ("شركة".equals(litigant.getLitigantType())) {
            // Company - show commercial register
            avatarImageView.setImage(companyIcon);
            idImageView.setImage(commercialIdIcon);
            idValue = litigant.getCommercialRegister();
            idType = "السجل التجاري";

            // Hide marital status for companies
            maritalStatusRow.setVisible(false);
            // The company branch hides marital status without adding to hasIdInfo, so only the
            // register and the issuing authority can make the section appear.
            maritalStatusRow.setManaged(false);
        } else {
            // Individual - show national ID
            avatarImageView.setImage(userIcon);
            idImageView.setImage(nationalIdIcon);
            idValue = litigant.getNationalId();
            idType = "الهوية الوطنية";

            // Show marital status if available
            hasIdInfo |= setRowVisibility(maritalStatusRow, maritalStatusLabel, litigant.getMaritalStatus());
        }

        // The caption is set even when the ID row ends up hidden, so it is already correct if a
        // later redisplay shows the row.
        idTypeLabel.setText(idType);
        hasIdInfo |= setRowVisibility(idRow, idLabel, idValue);
        hasIdInfo |= setRowVisibility(idIssuingAuthorityRow, idIssuingAuthorityLabel, litigant.getIdIssuingAuthority());

        identificationSection.setVisible(hasIdInfo);
        identificationSection.setManaged(hasIdInfo);
    }

    private void updateAttachmentsDisplay() {
        String attachmentsFolder = litigant.getAttachmentsFolder();
        boolean hasAttachments = false;
        int fileCount = 0;

        // Check if attachments folder exists and has files
        if (attachmentsFolder != null && !attachmentsFolder.trim().isEmpty()) {
            File folder = new File(attachmentsFolder);
            // The check runs on every display; a path that does not exist or names a regular file
            // counts as no attachments.
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                // listFiles returns null on an I/O error, which counts as zero; subdirectories are
                // counted too, so two files plus one subfolder shows 3.
                fileCount = (files != null) ? files.length : 0;
                hasAttachments = fileCount > 0;
            }
        }

        if (hasAttachments) {
            attachmentsLabel.setText(fileCount + " ملف");
            attachmentsRow.setVisible(true);
            attachmentsRow.setManaged(true);

            // Add styling based on file count
            attachmentsLabel.getStyleClass().removeAll("attachments-few", "attachments-many");
            // The old count classes are removed first so a redisplay leaves exactly one: 1 to 3
            // entries get attachments-few, and 4 or more get attachments-many.
            if (fileCount <= 3) {
                attachmentsLabel.getStyleClass().add("attachments-few");
            } else {
                attachmentsLabel.getStyleClass().add("attachments-many");
            }
        } else {
            attachmentsRow.setVisible(false);
            attachmentsRow.setManaged(false);
        }

        // Update attachments indicator icon
        updateAttachmentsIndicator(hasAttachments, fileCount);
    }

    private void updateAttachmentsIndicator(boolean hasAttachments, int fileCount) {
        // The null check lets the card work when no node is injected for this field.
        if (attachmentsIndicatorStack != null) {
            if (hasAttachments) {
                // Show indicator for litigants with attachments
                attachmentsIndicatorStack.setVisible(true);
                attachmentsIndicatorStack.setManaged(true);
                attachmentsIndicatorStack.getStyleClass().add("has-attachments");
                attachmentsIndicatorStack.getStyleClass().remove("no-attachments");

                // Add hover effect
                attachmentsIndicatorStack.setOnMouseEntered(e -> {
                    // Unlike the buttons, the indicator jumps straight to 1.1 without a
                    // transition, and each redisplay with attachments replaces the earlier
                    // handlers.
                    attachmentsIndicatorStack.setScaleX(1.1);
                    attachmentsIndicatorStack.setScaleY(1.1);
                });

                attachmentsIndicatorStack.setOnMouseExited(e -> {
                    attachmentsIndicatorStack.setScaleX(1.0);
                    attachmentsIndicatorStack.setScaleY(1.0);
                });
            } else {
                // Hide indicator for litigants without attachments
                attachmentsIndicatorStack.setVisible(false);
                attachmentsIndicatorStack.setManaged(false);
                attachmentsIndicatorStack.getStyleClass().remove("has-attachments");
                attachmentsIndicatorStack.getStyleClass().add("no-attachments");
            }
        }
    }

    /**
     * Returns whether the row was shown, where blank means null or whitespace only; for example, a
     * value of spaces hides the row, returns false, and leaves the label's old text in place,
     * because the text is only set when the row is shown.
     */
    private boolean setRowVisibility(HBox row, Label valueLabel, String value) {
        if (value != null && !value.trim().isEmpty()) {
            valueLabel.setText(value);
            row.setVisible(true);
            row.setManaged(true);
            return true;
        } else {
            row.setVisible(false);
            row.setManaged(false);
            return false;
        }
    }

    /**
     * Interface for handling card actions (edit/delete)
     */
    public interface LitigantCardActionHandler {
        /**
         * Receives the litigant and index held at click time; if no setter has run, these are null
         * and 0.
         */
        void onEdit(Litigant litigant, int index);

        void onDelete(Litigant litigant, int index);
    }
}
