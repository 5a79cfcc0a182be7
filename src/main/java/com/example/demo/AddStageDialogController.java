/*
 * Runs a two-step dialog for creating or editing a litigation stage. Step 1 shows five stage
 * cards; picking one stores a stage type key in selectedStageType, highlights the card and
 * switches to step 2. Step 2 is a form with court, case, date, role and power-of-attorney fields.
 * Setters called after FXML loading supply lawsuitId and clientId, which decide whether the combo
 * box is filled from the database and whether a new stage is inserted or only kept in memory.
 * setStageForEdit switches to edit mode and queues the form filling on the FX thread. handleSave
 * updates the edited stage or builds a new one, notifies the callbacks, offers template tasks for
 * new stages and hides the window.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.jurisdiction.JurisdictionManager;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.StageType;
import com.example.demo.utilities.HijriDatePicker;

import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for AddStageDialog dialog
 * Handles stage type selection and stage data entry
 */
public class AddStageDialogController {

    private static final Logger logger = LoggerFactory.getLogger(AddStageDialogController.class);

    // --- Dual-step container references ---
    @FXML private VBox step1Container;  // "What stage?" — cards
    @FXML private VBox step2Container;  // "Stage details" — form
    /**
     * Optional in the FXML: showStep1 and showStep2 check it for null before setting the step
     * text.
     */
    @FXML private Label stepIndicatorLabel;
    /**
     * Also optional; its background colour is the only progress cue that differs between the two
     * steps, grey on step 1 and blue on step 2.
     */
    @FXML private StackPane step2ProgressPill;

    // --- Card selection ---
    @FXML private VBox disputeCard;
    /**
     * highlightCard lists these cards in the order dispute, primary, appeal, execution, objection,
     * and that position picks the row of CARD_DEFAULTS, so the two orders must stay in step.
     */
    @FXML private VBox primaryCard;
    @FXML private VBox appealCard;
    @FXML private VBox executionCard;
    @FXML private VBox objectionCard;
    /**
     * Receives the icon-and-name text and the card colour from applySelection, or from the
     * edit-mode block in setStageForEdit.
     */
    @FXML private Label selectedStageLabel;

    // --- Stage form fields ---
    @FXML private TextField courtNameField;
    @FXML private TextField caseNumberField;
    /**
     * Free text that handleSave parses with Integer.parseInt after trimming; a blank field leaves
     * the stage's year unset, and non-numeric text aborts the save with an error alert.
     */
    @FXML private TextField caseYearField;
    /**
     * A value is mandatory only on the create path of handleSave; the edit path copies whatever
     * the picker holds, null included.
     */
    @FXML private HijriDatePicker registrationDatePicker;
    @FXML private TextField circuitNameField;

    // --- Roles ---
    @FXML private TextField clientRoleField;
    /**
     * Its action handler is (re)assigned by setupRoleMenus each time step 2 is shown, not in
     * initialize.
     */
    @FXML private Button    clientRoleMenuButton;
    @FXML private TextField opponentRoleField;
    @FXML private Button    opponentRoleMenuButton;

    /**
     * After loadPowerOfAttorneys runs, the first item is a synthetic entry with id 0 meaning no
     * power of attorney; handleSave turns that choice into a null link on the stage.
     */
    @FXML private ComboBox<PowerOfAttorney> powerOfAttorneyComboBox;
    @FXML private Button addPoaButton;

    // --- Actions ---
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    /**
     * Receives onStageSaved after a successful save and onFormCancelled from handleCancel; may
     * stay null, every call site checks it.
     */
    private StageDialogCallback callback;
    /**
     * Runs after callback on each successful save, in both create and edit mode.
     */
    private Runnable onSaveCallback;
    /**
     * Zero means wizard mode: a created stage is not inserted and its tasks are kept on the stage
     * object instead of being created in the database.
     */
    private int lawsuitId;
    /**
     * Derived from the lawsuit in setLawsuitId or setStageForEdit, or set directly with
     * setClientId; a value of zero or less blocks loading and adding powers of attorney.
     */
    private int clientId;
    /**
     * Null until a card is chosen, which makes handleSave refuse to save. The card handlers store
     * a fixed type key here, while setStageForEdit stores the stage type's display name;
     * handleSave turns either back into a StageType with fromDisplayName.
     */
    private String selectedStageType;
    /**
     * Set only by setStageForEdit and never reset, so one controller instance handles a single
     * edit or a single create.
     */
    private boolean isEditMode = false;
    /**
     * The caller's stage object; the edit path of handleSave writes the form values straight into
     * it before updating the database.
     */
    private LitigationStage editingStage;
    /**
     * Used for lawsuit lookups and power-of-attorney work; the save paths create their own
     * LegalDAOImpl instead.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    // Role suggestions come from the jurisdiction's primary-stage litigant roles
    // clientRoles  = primary court roles
    // opponentRoles = same roles with each pair swapped

    private List<String> clientRoleSuggestions() {
        // Returns the list from JurisdictionManager as is; opponentRoleSuggestions copies it
        // before reordering, so this list is never modified here.
        return JurisdictionManager.litigantRolesFor(StageType.PRIMARY);
    }

    private List<String> opponentRoleSuggestions() {
        // The copy keeps the JurisdictionManager list untouched by the swaps below.
        List<String> roles = new java.util.ArrayList<>(clientRoleSuggestions());
        // Swap each adjacent pair so every client role maps to its opposing role
        for (int i = 0; i + 1 < roles.size(); i += 2) {
            // Swaps positions 0 and 1, then 2 and 3, and so on. Example: [A, B, C, D, E] becomes
            // [B, A, D, C, E]; with an odd count the last role keeps its place.
            java.util.Collections.swap(roles, i, i + 1);
        }
        return roles;
    }

    @FXML
    private void initialize() {
        // Start on step 1
        showStep1();
        setupPowerOfAttorneyComboBox();
    }

    /** Show Step 1: Stage selection cards */
    private void showStep1() {
        // Setting both visible and managed stops a hidden container from still taking layout
        // space. Hiding the save button keeps it out of reach until a stage type has been chosen.
        step1Container.setVisible(true);
        step1Container.setManaged(true);
        step2Container.setVisible(false);
        step2Container.setManaged(false);
        saveButton.setVisible(false);
        saveButton.setManaged(false);

        // The escaped literal is the step-1 caption; its text is not built from any field.
        if (stepIndicatorLabel != null)
            stepIndicatorLabel.setText("\u0627\u0644\u062e\u0637\u0648\u0629 \u0661 \u0645\u0646 \u0662 \u2014 \u0627\u062e\u062a\u0631 \u0646\u0648\u0639 \u0627\u0644\u062f\u0631\u062c\u0629");
        // Grey marks the second step as not reached yet; showStep2 sets the same pill to blue.
        if (step2ProgressPill != null)
            step2ProgressPill.setStyle("-fx-background-color: #d2d9e8; -fx-background-radius: 3;");
    }

    /** Show Step 2: Stage form */
    private void showStep2() {
        step1Container.setVisible(false);
        step1Container.setManaged(false);
        step2Container.setVisible(true);
        step2Container.setManaged(true);
        saveButton.setVisible(true);
        saveButton.setManaged(true);

        if (stepIndicatorLabel != null)
            stepIndicatorLabel.setText("\u0627\u0644\u062e\u0637\u0648\u0629 \u0662 \u0645\u0646 \u0662 \u2014 \u0623\u062f\u062e\u0644 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062f\u0631\u062c\u0629");
        if (step2ProgressPill != null)
            step2ProgressPill.setStyle("-fx-background-color: #2a5298; -fx-background-radius: 3;");

        // Overwrites both role fields with the defaults for selectedStageType each time step 2 is
        // shown, so roles typed before going back and picking a card again are replaced.
        updateDefaultRoles();
        // setOnAction replaces any earlier handler, so showing step 2 repeatedly does not stack
        // duplicate menus.
        setupRoleMenus();
    }

    @FXML
    private void handleBackToStep1() {
        // Changes only which container is visible; selectedStageType and the form values are kept,
        // and the next card click overwrites the type and the role fields.
        showStep1();
    }

    // ---- Card selection handlers ----

    @FXML
    private void selectDisputeStage() {
        // The first argument is the type key stored in selectedStageType; it must match a case
        // label in updateDefaultRoles, or the roles fall back to the default pair.
        applySelection("\u0646\u0632\u0627\u0639", "\ud83d\udcc4 \u0627\u0644\u0646\u0632\u0627\u0639", "#6A1B9A", disputeCard);
    }

    @FXML
    private void selectPrimaryStage() {
        // The label text joins a fixed icon with the jurisdiction's display name for the stage
        // type, so it follows JurisdictionManager while the stored key stays fixed.
        applySelection("\u0627\u0628\u062a\u062f\u0627\u0626\u064a", "\u2696\ufe0f " + JurisdictionManager.stageDisplayName(StageType.PRIMARY), "#1a3c6e", primaryCard);
    }

    @FXML
    private void selectAppealStage() {
        applySelection("\u0627\u0633\u062a\u0626\u0646\u0627\u0641", "\ud83d\udccb " + JurisdictionManager.stageDisplayName(StageType.APPEAL), "#2E7D32", appealCard);
    }

    @FXML
    private void selectExecutionStage() {
        applySelection("\u062a\u0646\u0641\u064a\u0630", "\ud83d\udd28 " + JurisdictionManager.stageDisplayName(StageType.EXECUTION), "#E65100", executionCard);
    }

    @FXML
    private void selectObjectionStage() {
        // Label uses the CASSATION display name; the type key is the objection key
        applySelection("\u0637\u0639\u0646", "\ud83c\udfdb\ufe0f " + JurisdictionManager.stageDisplayName(StageType.CASSATION), "#b91c1c", objectionCard);
    }

    private void applySelection(String typeKey, String displayText, String labelColor, VBox selectedCard) {
        // The type has to be stored before showStep2 runs, because updateDefaultRoles reads it to
        // choose the role pair.
        selectedStageType = typeKey;
        if (selectedStageLabel != null) {
            selectedStageLabel.setText(displayText);
            // The card colour is appended to the style string, so labelColor must be a valid CSS
            // colour value.
            selectedStageLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + labelColor + ";");
        }
        highlightCard(selectedCard);
        showStep2();
    }

    // Per-card [background, border] colours, in card order
    private static final String[][] CARD_DEFAULTS = {
        {"#f5e6ff", "#9C27B0"}, // disputeCard
        {"#e8f0fb", "#2a5298"}, // primaryCard
        {"#e8f5e9", "#388e3c"}, // appealCard
        {"#fff3e0", "#f57c00"}, // executionCard
        {"#fef2f2", "#b91c1c"}  // objectionCard
    };
    private final VBox[] cardOrder = new VBox[5];

    /** Highlight the selected card, restore others */
    private void highlightCard(VBox chosen) {
        // A card missing from the FXML is skipped, but i still advances, so each remaining card
        // keeps its own CARD_DEFAULTS row. Cards are compared by reference with chosen.
        VBox[] all = {disputeCard, primaryCard, appealCard, executionCard, objectionCard};
        for (int i = 0; i < all.length; i++) {
            if (all[i] == null) continue;
            String bg     = CARD_DEFAULTS[i][0];
            String border = CARD_DEFAULTS[i][1];
            boolean active = all[i] == chosen;
            String base = "-fx-background-color: " + bg + "; -fx-background-radius: 14; " +
                          "-fx-border-color: " + border + "; -fx-border-radius: 14; " +
                          "-fx-padding: 22 16; -fx-cursor: hand; ";
            // The full style string is rebuilt and replaced on every call, so the previous
            // highlight vanishes without being tracked. The chosen card gets a 3px border, a drop
            // shadow and a 1.04 scale; the others get a 2px border at 0.85 opacity.
            if (active) {
                base += "-fx-border-width: 3; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 14, 0, 0, 4); " +
                        "-fx-scale-x: 1.04; -fx-scale-y: 1.04;";
            } else {
                base += "-fx-border-width: 2; -fx-opacity: 0.85;";
            }
            all[i].setStyle(base);
        }
    }

    /**
     * Returns without touching the fields when no type is chosen yet or a role field is missing
     * from the FXML.
     */
    private void updateDefaultRoles() {
        if (selectedStageType == null || clientRoleField == null || opponentRoleField == null) return;

        switch (selectedStageType) {
            // The dispute and primary keys share one role pair.
            case "\u0646\u0632\u0627\u0639":
            case "\u0627\u0628\u062a\u062f\u0627\u0626\u064a":
                clientRoleField.setText("\u0645\u062f\u0639\u064a");
                opponentRoleField.setText("\u0645\u062f\u0639\u0649 \u0639\u0644\u064a\u0647");
                break;
            case "\u0627\u0633\u062a\u0626\u0646\u0627\u0641":
                clientRoleField.setText("\u0645\u0633\u062a\u0623\u0646\u0641");
                opponentRoleField.setText("\u0645\u0633\u062a\u0623\u0646\u0641 \u0636\u062f\u0647");
                break;
            case "\u062a\u0646\u0641\u064a\u0630":
                clientRoleField.setText("\u0645\u0646\u0641\u0630");
                opponentRoleField.setText("\u0645\u0646\u0641\u0630 \u0639\u0644\u064a\u0647");
                break;
            case "\u0637\u0639\u0646":
                clientRoleField.setText("\u0637\u0627\u0639\u0646");
                opponentRoleField.setText("\u0645\u0637\u0639\u0648\u0646 \u0636\u062f\u0647");
                break;
            // Any value not listed above gets the same pair as the dispute and primary case.
            default:
                clientRoleField.setText("\u0645\u062f\u0639\u064a");
                opponentRoleField.setText("\u0645\u062f\u0639\u0649 \u0639\u0644\u064a\u0647");
                break;
        }
    }

    private void setupRoleMenus() {
        if (clientRoleMenuButton != null) {
            // The suggestions are fetched on each click, not once, so the menu reflects
            // JurisdictionManager at the time of the click.
            clientRoleMenuButton.setOnAction(e -> showRoleMenu(clientRoleField, clientRoleSuggestions()));
        }
        if (opponentRoleMenuButton != null) {
            opponentRoleMenuButton.setOnAction(e -> showRoleMenu(opponentRoleField, opponentRoleSuggestions()));
        }
    }

    /**
     * Builds a new ContextMenu on every call. Each item writes its role into targetField and does
     * nothing else, so the user can still edit the text afterwards. An empty list shows an empty
     * menu.
     */
    private void showRoleMenu(TextField targetField, java.util.List<String> roles) {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.setStyle(
            "-fx-background-color: white; " +
            "-fx-border-color: #d2d9e8; " +
            "-fx-border-width: 1px; " +
            "-fx-background-radius: 10; " +
            "-fx-border-radius: 10; " +
            "-fx-effect: dropshadow(gaussian, rgba(26,60,110,0.18), 12, 0, 0, 3);"
        );

        for (String role : roles) {
            MenuItem item = new MenuItem(role);
            item.setStyle("-fx-font-size: 13px; -fx-padding: 8 14; -fx-background-color: white; -fx-text-fill: #1e2a3a;");
            // The loop variable is a fresh effectively-final value each iteration, so every item's
            // handler writes its own role.
            item.setOnAction(e -> targetField.setText(role));
            contextMenu.getItems().add(item);
        }
        // Anchored below the target field with no offset.
        contextMenu.show(targetField, javafx.geometry.Side.BOTTOM, 0, 0);
    }

    /**
     * Set callback for form completion
     */
    public void setCallback(StageDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Set callback to be executed after successful save
     */
    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    /**
     * Set lawsuit ID
     */
    public void setLawsuitId(int lawsuitId) {
        // Stores the id, then for a positive id loads the lawsuit to learn its client and fill the
        // power-of-attorney combo box. Zero or a negative id keeps wizard mode and loads nothing.
        // A SQLException is only logged, and clientId keeps its previous value.
        this.lawsuitId = lawsuitId;
        if (lawsuitId > 0) {
            try {
                com.example.demo.model.Lawsuit lawsuit = legalDAO.getLawsuitById(lawsuitId);
                if (lawsuit != null) {
                    this.clientId = lawsuit.getClientId();
                    loadPowerOfAttorneys();
                }
            } catch (SQLException e) {
                logger.error("Failed to load client ID from lawsuit: {}", lawsuitId, e);
            }
        }
    }

    /**
     * Set client ID and load Powers of Attorney
     */
    public void setClientId(int clientId) {
        // A positive id reloads the combo box, which clears any earlier selection back to the
        // no-PoA entry.
        this.clientId = clientId;
        if (clientId > 0) {
            loadPowerOfAttorneys();
        }
    }

    /**
     * Set stage for editing (opens the dialog in edit mode)
     */
    public void setStageForEdit(LitigationStage stage) {
        // A null stage is ignored and the dialog stays in create mode.
        if (stage == null) return;
        
        this.isEditMode = true;
        this.editingStage = stage;
        // The stage's own lawsuit id replaces any id set earlier, so calling setLawsuitId before
        // this has no lasting effect on lawsuitId.
        this.lawsuitId = stage.getLawsuitId();
        
        if (this.lawsuitId > 0) {
            try {
                // Same lookup as setLawsuitId, but the combo box is filled later, inside the
                // runLater block, once clientId is known.
                com.example.demo.model.Lawsuit lawsuit = legalDAO.getLawsuitById(this.lawsuitId);
                if (lawsuit != null) {
                    this.clientId = lawsuit.getClientId();
                }
            } catch (SQLException e) {
                logger.error("Failed to fetch lawsuit for stage editing", e);
            }
        }
        
        // Populate UI fields
        Platform.runLater(() -> {
            // 1. Set Stage Type Selection
            String displayName = stage.getStageType() != null ? stage.getStageType().getDisplayName() : "\u0627\u0628\u062a\u062f\u0627\u0626\u064a";
            // This block runs later on the FX application thread, after this method has returned.
            // A setClientRole call made right after setStageForEdit is therefore overwritten by
            // the stage's roles set below.
            this.selectedStageType = displayName;
            VBox targetCard = null;
            String iconLabel = "";
            // These defaults stay in place when the stage type is null or none of the five below:
            // no card is highlighted and the label gets empty text in the primary colour.
            String color = "#1a3c6e";
            
            // Each branch mirrors one card handler's icon, colour and card, so the edit view
            // matches what a fresh selection would show.
            if (stage.getStageType() == StageType.DISPUTE) {
                targetCard = disputeCard;
                iconLabel = "\ud83d\udcc4 \u0627\u0644\u0646\u0632\u0627\u0639";
                color = "#6A1B9A";
            } else if (stage.getStageType() == StageType.PRIMARY) {
                targetCard = primaryCard;
                iconLabel = "\u2696\ufe0f " + JurisdictionManager.stageDisplayName(StageType.PRIMARY);
                color = "#1a3c6e";
            } else if (stage.getStageType() == StageType.APPEAL) {
                targetCard = appealCard;
                iconLabel = "\ud83d\udccb " + JurisdictionManager.stageDisplayName(StageType.APPEAL);
                color = "#2E7D32";
            } else if (stage.getStageType() == StageType.EXECUTION) {
                targetCard = executionCard;
                iconLabel = "\ud83d\udd28 " + JurisdictionManager.stageDisplayName(StageType.EXECUTION);
                color = "#E65100";
            } else if (stage.getStageType() == StageType.CASSATION) {
                // CASSATION maps to the objection card, as in selectObjectionStage.
                targetCard = objectionCard;
                iconLabel = "\ud83c\udfdb\ufe0f " + JurisdictionManager.stageDisplayName(StageType.CASSATION);
                color = "#b91c1c";
            }
            
            if (targetCard != null) {
                highlightCard(targetCard);
            }
            if (selectedStageLabel != null) {
                selectedStageLabel.setText(iconLabel);
                selectedStageLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
            }
            
            // 2. Populate Step 2 Fields
            if (courtNameField != null) courtNameField.setText(stage.getCourtName() != null ? stage.getCourtName() : "");
            if (caseNumberField != null) caseNumberField.setText(stage.getCaseNumber() != null ? stage.getCaseNumber() : "");
            // The year is written only when present; otherwise the field keeps its FXML text.
            if (caseYearField != null && stage.getCaseYear() != null) caseYearField.setText(String.valueOf(stage.getCaseYear()));
            if (registrationDatePicker != null && stage.getCaseRegistrationDate() != null) {
                registrationDatePicker.setValue(stage.getCaseRegistrationDate());
            }
            if (circuitNameField != null) circuitNameField.setText(stage.getCircuitName() != null ? stage.getCircuitName() : "");
            
            // 3. Setup Combobox selection
            loadPowerOfAttorneys(); // ensure it's loaded for current client
            
            // 4. Move to Step 2 directly
            showStep2();
            // The stage's own roles are filled after showStep2, which puts the stage type's
            // default roles in the fields.
            if (clientRoleField != null) clientRoleField.setText(stage.getClientRole() != null ? stage.getClientRole() : "");
            // A null role becomes an empty string, and handleSave then substitutes its default
            // role for the blank field.
            if (opponentRoleField != null) opponentRoleField.setText(stage.getOpponentRole() != null ? stage.getOpponentRole() : "");
            
            // 5. Update Save button text
            if (saveButton != null) {
                // Only the button text changes between modes; the same handleSave handles both,
                // branching on isEditMode.
                saveButton.setText("\u062d\u0641\u0638 \u0627\u0644\u062a\u0639\u062f\u064a\u0644\u0627\u062a");
            }
        });
    }

    /**
     * Set client role (from case-level)
     */
    public void setClientRole(String role) {
        // A null role is ignored. Choosing a card afterwards runs updateDefaultRoles, which
        // overwrites this value.
        if (clientRoleField != null && role != null) {
            clientRoleField.setText(role);
        }
    }

    /**
     * Get the selected client role from the form
     */
    public String getClientRole() {
        // Returns the raw field text, possibly blank; only handleSave substitutes a default for a
        // blank role.
        return clientRoleField != null ? clientRoleField.getText() : null;
    }

    /**
     * Get the selected opponent role from the form
     */
    public String getOpponentRole() {
        return opponentRoleField != null ? opponentRoleField.getText() : null;
    }

    /**
     * Handle save button click
     */
    @FXML
    private void handleSave() {
        // Reached when no card was chosen; in edit mode the runLater block has already set the
        // type.
        if (selectedStageType == null) {
            showAlert("\u062e\u0637\u0623", "\u064a\u062c\u0628 \u0627\u062e\u062a\u064a\u0627\u0631 \u062f\u0631\u062c\u0629 \u0627\u0644\u062a\u0642\u0627\u0636\u064a \u0623\u0648\u0644\u0627\u064b.");
            return;
        }

        // --- EDIT MODE ---
        if (isEditMode && editingStage != null) {
            // selectedStageType may be a card key or a display name, depending on how it was set;
            // both are passed to fromDisplayName.
            editingStage.setStageType(StageType.fromDisplayName(selectedStageType));
            editingStage.setCourtName(courtNameField != null ? courtNameField.getText() : "");
            editingStage.setCaseNumber(caseNumberField != null ? caseNumberField.getText() : "");
            
            try {
                // A blank year leaves editingStage's existing year as it was instead of clearing
                // it.
                if (caseYearField != null && caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                    editingStage.setCaseYear(Integer.parseInt(caseYearField.getText().trim()));
                }
            } catch (NumberFormatException e) {
                showAlert("\u062e\u0637\u0623", "\u0633\u0646\u0629 \u0627\u0644\u062f\u0639\u0648\u0649 \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0631\u0642\u0645\u0627\u064b \u0635\u062d\u064a\u062d\u0627\u064b.");
                return;
            }
            
            // Copies the picker value as is, null included; the mandatory-date check further down
            // belongs only to the create path.
            if (registrationDatePicker != null) {
                editingStage.setCaseRegistrationDate(registrationDatePicker.getValue());
            }
            if (circuitNameField != null) {
                editingStage.setCircuitName(circuitNameField.getText());
            }
            
            // isBlank also treats whitespace-only text as empty. For example, "  " is replaced by
            // the default client role.
            String cRole = (clientRoleField != null && !clientRoleField.getText().isBlank())
                    ? clientRoleField.getText() : "\u0645\u062f\u0639\u064a";
            String oRole = (opponentRoleField != null && !opponentRoleField.getText().isBlank())
                    ? opponentRoleField.getText() : "\u0645\u062f\u0639\u0649 \u0639\u0644\u064a\u0647";
            editingStage.setClientRole(cRole);
            editingStage.setOpponentRole(oRole);
            
            // If the combo box has no value, the stage's existing power-of-attorney link is left
            // unchanged. The id-0 entry clears both the id and the object.
            if (powerOfAttorneyComboBox != null && powerOfAttorneyComboBox.getValue() != null) {
                com.example.demo.model.PowerOfAttorney selectedPoa = powerOfAttorneyComboBox.getValue();
                if (selectedPoa.getId() > 0) {
                    editingStage.setPowerOfAttorneyId(selectedPoa.getId());
                    editingStage.setPowerOfAttorney(selectedPoa);
                } else {
                    editingStage.setPowerOfAttorneyId(null);
                    editingStage.setPowerOfAttorney(null);
                }
            }
            
            try {
                // A stage with id 0 or less was never inserted, as with a wizard stage, so only
                // the callbacks learn of the change.
                if (editingStage.getId() > 0) {
                    com.example.demo.dao.LegalDAO dao = new com.example.demo.dao.LegalDAOImpl();
                    dao.updateLitigationStage(editingStage);
                }
                // Edit mode runs callback, then onSaveCallback, then hides the window; it never
                // offers template tasks.
                if (callback != null) callback.onStageSaved(editingStage);
                if (onSaveCallback != null) onSaveCallback.run();
                if (saveButton != null && saveButton.getScene() != null) {
                    saveButton.getScene().getWindow().hide();
                }
            } catch (SQLException e) {
                logger.error("Failed to update litigation stage", e);
                showAlert("\u062e\u0637\u0623 \u0641\u064a \u0642\u0627\u0639\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a",
                         "\u0641\u0634\u0644 \u062a\u062d\u062f\u064a\u062b \u062f\u0631\u062c\u0629 \u0627\u0644\u062a\u0642\u0627\u0636\u064a:\n" + e.getMessage());
            }
            return;
        }

        // --- CREATE MODE ---
        // Validate registration date (MANDATORY)
        if (registrationDatePicker != null && registrationDatePicker.getValue() == null) {
            // The check applies only when the picker exists in the FXML.
            showAlert("\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u0625\u062f\u062e\u0627\u0644", "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062f \u062a\u0627\u0631\u064a\u062e \u0642\u064a\u062f \u0627\u0644\u062f\u0631\u062c\u0629 \u0627\u0644\u0642\u0636\u0627\u0626\u064a\u0629");
            registrationDatePicker.requestFocus();
            return;
        }

        // Create new stage
        LitigationStage stage = new LitigationStage();
        // May be zero, the wizard case, in which the stage is never inserted and keeps its default
        // id.
        stage.setLawsuitId(lawsuitId);
        stage.setStageType(StageType.fromDisplayName(selectedStageType));
        stage.setCourtName(courtNameField != null ? courtNameField.getText() : "");
        stage.setCaseNumber(caseNumberField != null ? caseNumberField.getText() : "");
        
        // Parse Case Year
        try {
            if (caseYearField != null && caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                stage.setCaseYear(Integer.parseInt(caseYearField.getText().trim()));
            }
        } catch (NumberFormatException e) {
            showAlert("\u062e\u0637\u0623", "\u0633\u0646\u0629 \u0627\u0644\u062f\u0639\u0648\u0649 \u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0631\u0642\u0645\u0627\u064b \u0635\u062d\u064a\u062d\u0627\u064b.");
            return;
        }

        if (registrationDatePicker != null) {
            stage.setCaseRegistrationDate(registrationDatePicker.getValue());
        }
        if (circuitNameField != null) {
            stage.setCircuitName(circuitNameField.getText());
        }

        // New stages always start with the ongoing status
        stage.setStatus("\u062c\u0627\u0631\u064a\u0629");

        // Read roles directly from the form fields
        String clientRole = (clientRoleField != null && !clientRoleField.getText().isBlank())
                ? clientRoleField.getText() : "\u0645\u062f\u0639\u064a";
        String opponentRole = (opponentRoleField != null && !opponentRoleField.getText().isBlank())
                ? opponentRoleField.getText() : "\u0645\u062f\u0639\u0649 \u0639\u0644\u064a\u0647";
        stage.setClientRole(clientRole);
        stage.setOpponentRole(opponentRole);

        // With no combo value, the stage's power-of-attorney fields keep the LitigationStage
        // defaults.
        if (powerOfAttorneyComboBox != null && powerOfAttorneyComboBox.getValue() != null) {
            com.example.demo.model.PowerOfAttorney selectedPoa = powerOfAttorneyComboBox.getValue();
            if (selectedPoa.getId() > 0) {
                stage.setPowerOfAttorneyId(selectedPoa.getId());
                stage.setPowerOfAttorney(selectedPoa);
            } else {
                // Explicitly set null for "No power of attorney" choice
                stage.setPowerOfAttorneyId(null);
                stage.setPowerOfAttorney(null);
            }
        }

        logger.info("Saving stage: type={}, clientRole={}, opponentRole={}", selectedStageType, clientRole, opponentRole);

        try {
            // Only a positive lawsuit id leads to a database insert; the id returned by
            // addLitigationStage is written back so the suggested tasks can link to the new stage.
            if (this.lawsuitId > 0) {
                // Save to database only if we have a valid lawsuit ID
                LegalDAO dao = new LegalDAOImpl();
                int stageId = dao.addLitigationStage(stage);
                stage.setId(stageId);
                logger.info("Stage created ID={} | clientRole={} | opponentRole={}",
                        stageId, clientRole, opponentRole);
            } else {
                // Wizard mode: just keep the stage object in memory
                logger.info("In-memory stage created for Wizard: type={}, clientRole={}, opponentRole={}",
                        selectedStageType, clientRole, opponentRole);
            }

            // Callback
            if (callback != null) {
                // Both callbacks run before the task dialog opens, so the caller already has the
                // stage while that modal dialog is showing.
                callback.onStageSaved(stage);
            }

            // Run onSave callback
            if (onSaveCallback != null) {
                onSaveCallback.run();
            }

            // Suggest standard tasks for this stage type
            if (stage.getStageType() != null) {
                // Blocks on its own modal dialogs, so this window hides only after the task
                // suggestions have been answered.
                suggestStandardTasks(stage);
            }

            // Close dialog
            if (saveButton != null && saveButton.getScene() != null) {
                saveButton.getScene().getWindow().hide();
            }

        } catch (SQLException e) {
            // Reached when addLitigationStage fails; no callback runs and the dialog stays open.
            logger.error("Failed to save litigation stage", e);
            showAlert("\u062e\u0637\u0623 \u0641\u064a \u0642\u0627\u0639\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a",
                     "\u0641\u0634\u0644 \u062d\u0641\u0638 \u062f\u0631\u062c\u0629 \u0627\u0644\u062a\u0642\u0627\u0636\u064a:\n" + e.getMessage());
        }
    }

    /**
     * Suggest standard administrative tasks for the given stage type.
     * Shows a dialog with checkboxes; user selects which tasks to create.
     */
    private void suggestStandardTasks(LitigationStage stage) {
        // The ids are read after saving: a lawsuit id of zero selects the in-memory path below,
        // and a stage id from the insert links the created tasks.
        com.example.demo.model.StageType stageType = stage.getStageType();
        int savedLawsuitId = stage.getLawsuitId();
        int savedStageId = stage.getId();

        com.example.demo.services.TaskTemplateService service =
            new com.example.demo.services.TaskTemplateService();
        java.util.List<com.example.demo.model.AdministrativeTask> suggested =
            service.getSuggestedTasks(stageType, savedLawsuitId, savedStageId);

        // An empty suggestion list skips the dialog entirely.
        if (suggested.isEmpty()) return;

        // Build checklist dialog
        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog =
            new javafx.scene.control.Dialog<>();
        dialog.setTitle("\u0645\u0647\u0627\u0645 \u0642\u064a\u0627\u0633\u064a\u0629 \u0645\u0642\u062a\u0631\u062d\u0629");
        // stageType is non-null because handleSave calls this only after checking getStageType.
        dialog.setHeaderText("\u062a\u0645 \u0625\u0646\u0634\u0627\u0621 \u062f\u0631\u062c\u0629 \u00ab" + stageType.getDisplayName() + "\u00bb \u0628\u0646\u062c\u0627\u062d.\n\u0647\u0644 \u062a\u0631\u064a\u062f \u0625\u0636\u0627\u0641\u0629 \u0627\u0644\u0645\u0647\u0627\u0645 \u0627\u0644\u0642\u064a\u0627\u0633\u064a\u0629 \u0627\u0644\u062a\u0627\u0644\u064a\u0629\u061f");

        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(12);
        content.setPadding(new Insets(16));
        // Right-to-left orientation is set on the content; the info alerts below set it on their
        // dialog panes.
        content.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // Parallel to suggested: checkBoxes.get(i) belongs to suggested.get(i), and the selection
        // loop below depends on that order.
        java.util.List<javafx.scene.control.CheckBox> checkBoxes = new java.util.ArrayList<>();
        for (com.example.demo.model.AdministrativeTask task : suggested) {
            // Each task: a checkbox + a muted description line below it
            javafx.scene.layout.VBox taskRow = new javafx.scene.layout.VBox(6);
            // -bg-card and -border-default are looked-up colours; they resolve only if the scene's
            // stylesheet defines them, which is why ThemeManager.applyTheme is called on this
            // dialog's scene.
            taskRow.setStyle("-fx-background-color: -bg-card; -fx-padding: 10 14; " +
                    "-fx-background-radius: 8; -fx-border-color: -border-default; " +
                    "-fx-border-width: 1px; -fx-border-radius: 8;");

            // A task whose priority equals the escaped literal gets the same word appended in
            // parentheses to its title; a null priority adds nothing.
            javafx.scene.control.CheckBox cb = new javafx.scene.control.CheckBox(
                    task.getTitle() + (task.getPriority() != null && task.getPriority().equals("\u0639\u0627\u062c\u0644") ? " (\u0639\u0627\u062c\u0644)" : ""));
            // Every suggestion starts checked, so accepting without changes creates them all.
            cb.setSelected(true);
            cb.setWrapText(true);          // let the text wrap vertically
            cb.setMaxWidth(Double.MAX_VALUE);
            cb.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -text-primary; " +
                    "-fx-graphic-text-gap: 8px;");

            // A null or empty description leaves the row with just the checkbox.
            if (task.getDescription() != null && !task.getDescription().isEmpty()) {
                javafx.scene.control.Label desc = new javafx.scene.control.Label(task.getDescription());
                desc.setWrapText(true);
                desc.setMaxWidth(Double.MAX_VALUE);
                desc.setStyle("-fx-font-size: 11px; -fx-text-fill: -text-muted; -fx-padding: 0 22 0 0;");
                taskRow.getChildren().addAll(cb, desc);
            } else {
                taskRow.getChildren().add(cb);
            }

            checkBoxes.add(cb);
            content.getChildren().add(taskRow);
        }

        dialog.getDialogPane().setContent(content);
        // The built-in YES and NO types are kept for the result check, while their buttons get new
        // text.
        dialog.getDialogPane().getButtonTypes().addAll(
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.YES)
                .setStyle("-fx-font-weight: bold;");
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.YES))
                .setText("\u2713 \u0625\u0636\u0627\u0641\u0629 \u0627\u0644\u0645\u062d\u062f\u062f");
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.NO))
                .setText("\u062a\u062e\u0637\u064a");

        com.example.demo.utilities.ThemeManager.applyTheme(dialog.getDialogPane().getScene());

        java.util.Optional<javafx.scene.control.ButtonType> result = dialog.showAndWait();
        // Any result other than YES, including closing the window, creates nothing.
        if (result.isPresent() && result.get() == javafx.scene.control.ButtonType.YES) {
            // Collect selected tasks
            java.util.List<com.example.demo.model.AdministrativeTask> selected = new java.util.ArrayList<>();
            for (int i = 0; i < suggested.size(); i++) {
                if (checkBoxes.get(i).isSelected()) {
                    selected.add(suggested.get(i));
                }
            }
            if (!selected.isEmpty()) {
                // Zero marks wizard mode: the selected tasks are appended to the stage's own task
                // list and the message says they will be saved with the case.
                if (savedLawsuitId == 0) {
                    // Wizard-mode: Cache these tasks inside the stage object itself
                    stage.getAdministrativeTasks().addAll(selected);
                    Alert info = new Alert(Alert.AlertType.INFORMATION);
                    info.setTitle("\u062a\u0645");
                    info.setHeaderText(null);
                    info.setContentText("\u062a\u0645\u062a \u0625\u0636\u0627\u0641\u0629 " + selected.size() + " \u0645\u0647\u0645\u0629 \u0642\u064a\u0627\u0633\u064a\u0629 \u0644\u062f\u0631\u062c\u0629 \u0627\u0644\u062a\u0642\u0627\u0636\u064a \u0645\u0624\u0642\u062a\u0627\u064b (\u0633\u064a\u062a\u0645 \u062d\u0641\u0638\u0647\u0627 \u0645\u0639 \u0627\u0644\u0642\u0636\u064a\u0629).");
                    info.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                    com.example.demo.utilities.ThemeManager.applyTheme(info.getDialogPane().getScene());
                    info.showAndWait();
                } else {
                    // Normal database-mode
                    int created = service.createTasks(selected);
                    Alert info = new Alert(Alert.AlertType.INFORMATION);
                    info.setTitle("\u062a\u0645");
                    info.setHeaderText(null);
                    info.setContentText("\u062a\u0645 \u0625\u0646\u0634\u0627\u0621 " + created + " \u0645\u0647\u0645\u0629 \u0628\u0646\u062c\u0627\u062d.");
                    info.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                    com.example.demo.utilities.ThemeManager.applyTheme(info.getDialogPane().getScene());
                    info.showAndWait();
                }
            }
        }
    }

    /**
     * Handle cancel button click
     */
    @FXML
    private void handleCancel() {
        // Only the callback is told; nothing is saved, and onSaveCallback does not run.
        if (callback != null) {
            callback.onFormCancelled();
        }

        if (saveButton != null && saveButton.getScene() != null) {
            saveButton.getScene().getWindow().hide();
        }
    }

    /**
     * Dialog callback interface
     */
    public interface StageDialogCallback {
        /**
         * Called when stage is saved
         */
        void onStageSaved(LitigationStage stage);

        /**
         * Called when form is cancelled
         */
        void onFormCancelled();
    }

    /**
     * Setup ComboBox to properly display formatted Power of Attorney string
     */
    private void setupPowerOfAttorneyComboBox() {
        // The converter only controls how items appear; selection still uses the PowerOfAttorney
        // objects themselves.
        if (powerOfAttorneyComboBox == null) return;
        
        powerOfAttorneyComboBox.setConverter(new javafx.util.StringConverter<PowerOfAttorney>() {
            @Override
            public String toString(PowerOfAttorney poa) {
                // A null value or id 0 always shows this label, so the number set on the synthetic
                // entry in loadPowerOfAttorneys is never displayed.
                if (poa == null || poa.getId() == 0) {
                    return "\u0628\u062f\u0648\u0646 \u062a\u0648\u0643\u064a\u0644 \u0645\u0631\u062a\u0628\u0637";
                }
                String poaNum = poa.getPoaNumber() != null ? poa.getPoaNumber() : "";
                String poaType = poa.getPoaType() != null ? poa.getPoaType() : "";
                String lawyer = poa.getLawyerName() != null ? poa.getLawyerName() : "";
                
                StringBuilder sb = new StringBuilder();
                // Example: number "12", type "T", lawyer "L" gives the prefix followed by "12 (T)
                // - L". An empty type or lawyer drops its part, and a null number leaves just the
                // prefix.
                sb.append("\u062a\u0648\u0643\u064a\u0644 \u0631\u0642\u0645 ").append(poaNum);
                if (!poaType.isEmpty()) {
                    sb.append(" (").append(poaType).append(")");
                }
                if (!lawyer.isEmpty()) {
                    sb.append(" - ").append(lawyer);
                }
                return sb.toString();
            }

            @Override
            public PowerOfAttorney fromString(String string) {
                // Only toString is used for display; converting text back always yields null.
                return null; // Not needed for combo box selection
            }
        });
    }

    /**
     * Load Powers of Attorney for the selected client
     */
    private void loadPowerOfAttorneys() {
        // Without a positive client id the combo box keeps whatever items it already has.
        if (powerOfAttorneyComboBox == null || clientId <= 0) return;
        
        try {
            // The query runs before clear(), so a SQLException leaves the existing items and
            // selection untouched.
            List<com.example.demo.model.PowerOfAttorney> poas = legalDAO.getPowerOfAttorneysByClientId(clientId);
            powerOfAttorneyComboBox.getItems().clear();
            
            // Add a "no POA" option
            com.example.demo.model.PowerOfAttorney noPoa = new com.example.demo.model.PowerOfAttorney();
            // Id 0 is the marker that handleSave and the converter treat as no power of attorney.
            noPoa.setId(0);
            noPoa.setPoaNumber("\u0628\u062f\u0648\u0646 \u062a\u0648\u0643\u064a\u0644");
            powerOfAttorneyComboBox.getItems().add(noPoa);
            
            if (poas != null) {
                powerOfAttorneyComboBox.getItems().addAll(poas);
            }
            
            // Select "no POA" by default
            powerOfAttorneyComboBox.setValue(noPoa);

            // Select existing POA if in edit mode
            if (isEditMode && editingStage != null && editingStage.getPowerOfAttorneyId() != null) {
                // Each reload resets the selection to the no-PoA entry, then picks the item whose
                // id equals the edited stage's link; if none matches, the no-PoA entry stays
                // selected.
                int poaId = editingStage.getPowerOfAttorneyId();
                for (com.example.demo.model.PowerOfAttorney poa : powerOfAttorneyComboBox.getItems()) {
                    if (poa.getId() == poaId) {
                        powerOfAttorneyComboBox.setValue(poa);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A failure is only logged; no alert is shown.
            logger.error("Failed to load Power of Attorneys for client ID: {}", clientId, e);
        }
    }

    /**
     * Handle Add New Power of Attorney button click
     */
    @FXML
    private void handleAddNewPoa() {
        // Without a client the new power of attorney could not be linked, so the form is not
        // opened.
        if (clientId <= 0) {
            showAlert("\u062e\u0637\u0623", "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0643\u0644 \u0623\u0648\u0644\u0627\u064b \u0623\u0648 \u062a\u0639\u064a\u064a\u0646 \u0645\u0639\u0631\u0641 \u0645\u0648\u0643\u0644 \u0635\u062d\u064a\u062d \u0644\u0625\u0636\u0627\u0641\u0629 \u062a\u0648\u0643\u064a\u0644.");
            return;
        }

        try {
            // The resource path is absolute on the classpath; a missing or broken file ends in the
            // IOException handler below.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent poaForm = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();

            // Open in a separate stage
            Stage poaStage = new Stage();
            poaStage.setTitle("\u0625\u0636\u0627\u0641\u0629 \u062a\u0648\u0643\u064a\u0644 \u062c\u062f\u064a\u062f");
            poaStage.setScene(new Scene(poaForm));
            poaStage.setResizable(false);
            
            // Owner is the current window, for modality
            poaStage.initOwner(addPoaButton.getScene().getWindow());
            // Application-modal with this dialog's window as owner, so the user finishes the new
            // form before returning here.
            poaStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            
            // Set callback to catch the new POA
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(com.example.demo.model.PowerOfAttorney poa) {
                    // Set expected client for the POA to match the case
                    poa.setClientId(clientId);
                    
                    // Runs in order: insert the power of attorney, save its attachments for the
                    // inserted record, reload the combo box, then reselect.
                    try {
                        // Save to DB immediately
                        legalDAO.addPowerOfAttorney(poa);
                        
                        // Upload and link attachments now
                        controller.saveAttachments(poa);
                        
                        // Reload the combo box so it includes the new POA
                        loadPowerOfAttorneys();
                        
                        // Select the newly added POA in the ComboBox
                        for (com.example.demo.model.PowerOfAttorney item : powerOfAttorneyComboBox.getItems()) {
                            // The reload resets the selection to the no-PoA entry, so the new item
                            // is found by comparing its id against the reloaded list.
                            if (item.getId() == poa.getId()) {
                                powerOfAttorneyComboBox.setValue(item);
                                break;
                            }
                        }
                        
                        logger.info("Successfully saved and selected new POA: {}", poa.getPoaNumber());
                    } catch (SQLException e) {
                        // On failure the alert shows, then the form window still closes below and
                        // the combo box keeps its previous contents.
                        logger.error("Failed to save new POA", e);
                        showAlert("\u062e\u0637\u0623", "\u0641\u0634\u0644 \u0641\u064a \u062d\u0641\u0638 \u0627\u0644\u062a\u0648\u0643\u064a\u0644 \u0641\u064a \u0642\u0627\u0639\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a: " + e.getMessage());
                    }
                    // Closes the form after a save attempt, successful or not.
                    poaStage.close();
                }

                @Override
                public void onFormCancelled() {
                    poaStage.close();
                }
            });
            
            // Blocks until the form window closes, after the callback has already updated the
            // combo box.
            poaStage.showAndWait();
        } catch (java.io.IOException e) {
            // Only loading the form is caught here; database failures are handled inside the
            // callback.
            logger.error("Failed to load add-poa-form.fxml", e);
            showAlert("\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u0646\u0638\u0627\u0645", "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0641\u062a\u062d \u0646\u0645\u0648\u0630\u062c \u0627\u0644\u062a\u0648\u0643\u064a\u0644: " + e.getMessage());
        }
    }

    /**
     * Show alert dialog
     */
    private void showAlert(String title, String message) {
        // Always an ERROR alert, used for input validation messages as well as database failures;
        // showAndWait blocks until the user closes it.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
