/*
 * Runs the wizard step where the user sets the client's role at each court stage and lists the
 * opposing litigants and at most one opposing counsel. initialize loads the client named by
 * StepStatusManager from the database, restores litigants and counsel from the SessionManager's
 * LawsuitBuilder, then draws one card per entry. Each litigant the form returns is written to the
 * database at once, with its roles kept in a map keyed by the litigant object. Continue saves the
 * list again on a background thread, then copies client roles, litigants with roles and the
 * counsel into the session and CommonObjects; skip copies only client roles and counsel.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.jurisdiction.JurisdictionManager;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigantRole;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.StageType;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepStatusManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for adding litigants to lawsuits.
 */
public class AddLitigantsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLitigantsController.class);
    // PERFORMANCE AND RESOURCE MANAGEMENT
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Guard shared by continue, skip and finish: each sets it with compareAndSet before submitting
     * its task and returns at once if it was already set, so a double click starts only one task.
     * The task's success and failure handlers clear it on the FX thread, so it must be reset on
     * both paths or every later click would be ignored.
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
/**
 * Receives one of two emoji from updateClientDisplay, chosen by whether the client type equals the
 * literal compared there.
 */
@FXML private Label clientAvatarIcon;

// Labels actuels pour les données réelles
@FXML private Label clientNameDisplay;
@FXML private Label clientTypeDisplay;
@FXML private Label clientPhoneDisplay;
@FXML private Label clientIdDisplay;
/**
 * Filled together with clientIdDisplay and clientIdTypeDisplay: the icon, the ID value and its
 * type label all switch as a group between the getNationalId and getCommercialRegister branches.
 */
@FXML private Label clientIdIconDisplay;
    @FXML private Label clientIdTypeDisplay;

// Email and address labels
@FXML private Label clientEmailDisplay;
@FXML private Label clientAddressDisplay;

// Email and address rows, hidden when the value is empty
@FXML private HBox clientEmailRow;
/**
 * Hidden rows are also set unmanaged, so they take no space in the layout rather than leaving an
 * empty gap.
 */
@FXML private HBox clientAddressRow;

    // Champs restants
    @FXML private Label clientNameLabel;
    /**
     * These labels are filled by updateClientInfoDisplay with "-" for missing values, separately
     * from the Display labels above, which updateClientDisplay fills.
     */
    @FXML private Label clientTypeLabel;
    @FXML private Label clientPhoneLabel;
    @FXML private Label clientAddressLabel;
    /**
     * Holds the client's primary-stage role; filled with a default in setupClientRoleFields,
     * changed only through the menu button, and read as plain text by getClientRolesFromFields.
     */
    @FXML private TextField clientRoleField;
    @FXML private Button clientRoleMenuButton;
    @FXML private TextField clientAppealRoleField;
    @FXML private Button clientAppealRoleMenuButton;
    @FXML private TextField clientCassationRoleField;
    @FXML private Button clientCassationRoleMenuButton;
    /**
     * Shown or hidden by updateCassationRoleVisibility from AppSettings; the cassation field
     * inside is still read into the client roles when the container is hidden.
     */
    @FXML private VBox clientCassationRoleContainer;

    // NAVIGATION AND ACTION BUTTONS
    @FXML private Button backButton;
    /**
     * backButton is also the node each navigation method and the scene setup in initialize use to
     * reach the current Scene and Stage, so it must be in the displayed scene before those run.
     */
    @FXML private Button continueButton;
    @FXML private Button skipButton;

    // Empty state and content areas
    @FXML private VBox emptyLitigantState;
    /**
     * Exactly one of these two areas is visible at a time; showEmptyLitigantState and
     * showLitigantContent change both only when both fields were injected.
     */
    @FXML private VBox litigantContentArea;

    // Overlay components for forms
    @FXML private StackPane formOverlayContainer;
    /**
     * Holds a single form at a time: showFormInOverlay clears it before adding, and
     * hideFormOverlay clears it after the fade-out ends.
     */
    @FXML private VBox formContentContainer;
    /**
     * Replaced on each showAddLitigantForm call; the card edit handler reads it right after that
     * call, so it always refers to the form just loaded.
     */
    private LitigantFormController litigantFormController;
    /**
     * Replaced on each showAddCounselForm call, and used the same way by the counsel card's edit
     * handler.
     */
    private CounselFormController counselFormController;

    // Cards container
    @FXML private VBox litigantCardsContainer;

    // Footer counters
    @FXML private Label litigantCountFooter;
    /**
     * Shows "1" or "0", because at most one counsel is held.
     */
    @FXML private Label counselCountFooter;


    /**
     * Used on the FX thread by handleLitigantSaved and loadClientDataFromCommon, and on the
     * executor thread by the save task.
     */
    @FXML	private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Creates each saved litigant's attachments folder and copies files into it.
     */
    private final FileManager fileManager = new FileManager();
    /**
     * Litigants shown as cards, in display order; a card's index is its position here, and
     * removeLitigant deletes by that index.
     */
    private final ObservableList<Litigant> litigantList = FXCollections.observableArrayList();
    // Roles of the litigants added in this screen
    private final Map<Litigant, LitigantRole> tempLitigantRoles = new HashMap<>();

    /**
     * The single opposing counsel, or null for none; hasOpposingCounsel is set alongside it at
     * every change so the add button's bindings follow it.
     */
    private OpposingCounsel currentOpposingCounsel;


    private List<File> currentLitigantAttachments = new ArrayList<>();

    /**
     * Set to null when the client loads; while it is null, getLitigantRole never queries the
     * database and passDataToCommonObjects builds a Lawsuit without an ID.
     */
    private Integer currentLawsuitId = null;
    // PERSISTENCE ENTITIES
    private Client currentClient = null;

    // Add opposing counsel button
    @FXML private Button addOpposingCounselButton;

    // Controls the add opposing counsel button visibility
    private final BooleanProperty hasOpposingCounsel = new SimpleBooleanProperty(false);

    // INITIALIZATION
    @FXML
    public void initialize() {
        // The setup is queued with runLater because during initialize the loaded nodes are usually
        // not yet attached to a Scene, and the stylesheet step needs backButton's scene.
        logger.info("Initializing AddLitigantsController");

        Platform.runLater(() -> {
            try {
                // Load CSS styles for the whole scene & root
                javafx.scene.Scene scene = backButton.getScene();
                // When there is no scene yet, styling is skipped silently while the data steps
                // below still run.
                if (scene != null) {
                    scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
                    try {
                        // getResource returns null for a missing file, and the call on it then
                        // throws; the inner catch logs it so the remaining setup still runs.
                        String cssPath = getClass().getResource("/com/example/demo/css/add-client.css").toExternalForm();
                        // The contains check stops the stylesheet being added twice; the
                        // BootstrapFX sheet above is added without such a check.
                        if (!scene.getStylesheets().contains(cssPath)) {
                            scene.getStylesheets().add(cssPath);
                        }
                    } catch (Exception ex) {
                        logger.error("Failed to load add-client.css at Scene level", ex);
                    }
                    if (scene.getRoot() != null) {
                        scene.getRoot().getStyleClass().add("main-border-pane");
                    }
                }

                // Order matters: currentClient and the restored litigants and counsel must be
                // loaded before the role fields, client labels and cards read them.
                loadClientDataFromCommon();
                setupInitialVisibility();

                setupCardContainers();

                // Setup client role fields
                setupClientRoleFields();
                // Update cassation role visibility based on settings
                updateCassationRoleVisibility();

                // Update client info display
                updateClientInfoDisplay();

                // Bind add opposing counsel button visibility
                addOpposingCounselButton.visibleProperty().bind(hasOpposingCounsel.not());
                // Both visible and managed follow the inverse of hasOpposingCounsel, so the add
                // button vanishes and frees its space once a counsel exists. Because they are
                // bound, a direct setVisible or setManaged call on this button would throw.
                addOpposingCounselButton.managedProperty().bind(hasOpposingCounsel.not());

                // Initialize displays and states
                updateDisplays();

                logger.info("AddLitigantsController initialized successfully");
            } catch (Exception e) {
                // An exception in any step skips every later step, leaving the screen partly set
                // up; it is only logged.
                logger.error("Error during initialization", e);
            }
        });
    }

    /**
     * Handles showing the add litigant form overlay
     */
    @FXML
    private void showAddLitigantForm() {
        // A new loader each time gives a fresh form and controller, so nothing from an earlier use
        // of the form carries over.
        try {
            // Load litigant form FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox litigantForm = loader.load();

            // Get controller and set callback
            litigantFormController = loader.getController();
            // Both outcomes close the overlay; on save the litigant is stored and listed first,
            // then the overlay fades out.
            litigantFormController.setCallback(new LitigantFormController.LitigantFormCallback() {
                @Override
                public void onLitigantSaved(Litigant litigant, String role, List<File> attachments) {
                    handleLitigantSaved(litigant, role, attachments);
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            // Show in overlay
            showFormInOverlay(litigantForm);

        } catch (IOException e) {
            logger.error("Error loading litigant form", e);
            // Only IOException from loading the FXML is caught here; the user sees an alert and
            // the overlay stays closed.
            showAlert("خطأ", "حدث خطأ في تحميل نموذج الخصم");
        }
    }

    /**
     * Handles showing the add counsel form overlay
     */
    @FXML
    private void showAddCounselForm() {
        try {
            // Load counsel form FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-counsel-form.fxml"));
            VBox counselForm = loader.load();

            // Get controller and set callback
            counselFormController = loader.getController();
            counselFormController.setCallback(new CounselFormController.CounselFormCallback() {
                @Override
                public void onCounselSaved(OpposingCounsel counsel) {
                    handleCounselSaved(counsel);
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            // Show in overlay
            showFormInOverlay(counselForm);

        } catch (IOException e) {
            logger.error("Error loading counsel form", e);
            showAlert("خطأ", "حدث خطأ في تحميل نموذج المحامي");
        }
    }

    /**
     * Handles litigant saved callback from form
     */
    private void handleLitigantSaved(Litigant litigant, String role, List<File> attachments) {
        // Runs on the FX thread, so the database write and folder creation happen before the UI
        // refreshes. If saveLitigantWithAttachments throws, the litigant is neither listed nor
        // given a role, and an alert is shown.
        try {
            // Save to database
            saveLitigantWithAttachments(litigant, attachments);

            // Add to list; an edited litigant is the same object, already listed, and stays once
            if (!litigantList.contains(litigant)) litigantList.add(litigant);

            // Store role information
            if (role != null && !role.trim().isEmpty()) {
                // Parsing example: "A|B" gives primary A, appeal B, cassation the placeholder; "A"
                // alone gives primary A. A null or blank role stores nothing, so an edited
                // litigant keeps any role entry it already had.
                String primaryRole = "غير محدد";
                String appealRole = "غير محدد";
                String cassationRole = "غير محدد";

                // Handle safe parsing
                if (role.contains("|")) {
                    // split drops trailing empty parts, so "A||" yields one element and appeal and
                    // cassation stay at the placeholder; "|B" yields an empty primary role and
                    // appeal B.
                    String[] roles = role.split("\\|");
                    if (roles.length > 0) primaryRole = roles[0];
                    if (roles.length > 1) appealRole = roles[1];
                    if (roles.length > 2) cassationRole = roles[2];
                } else {
                    primaryRole = role;
                }

                // Store in temp structure
                LitigantRole litigantRole = new LitigantRole(primaryRole, appealRole, cassationRole);
                // HashMap lookups use Litigant's equals and hashCode, so later reads find this
                // entry through the same object or one equal to it; an edit replaces the earlier
                // entry.
                tempLitigantRoles.put(litigant, litigantRole);
            }

            // Update UI
            updateDisplays();

        } catch (Exception e) {
            logger.error("Error saving litigant", e);
            showAlert("خطأ", "حدث خطأ أثناء حفظ بيانات الخصم");
        }
    }

    /**
     * Handles counsel saved callback from form and refreshes the counsel card display
     */
    private void handleCounselSaved(OpposingCounsel counsel) {
        // Replaces any previous counsel; setting the flag hides the add button through its
        // bindings before the cards are redrawn.
        this.currentOpposingCounsel = counsel;
        this.hasOpposingCounsel.set(true);
        updateDisplays();
    }


    /**
     * Updates all displays - counters and states (Card-based system)
     */
    private void updateDisplays() {
        // Run on the JavaFX thread
        Platform.runLater(() -> {
            // Update client display
            updateClientDisplay();

            // Update cards view
            try {
                // An IOException while building cards is rethrown inside the runLater task, so the
                // footer counters and the visibility switch after it do not run for that refresh.
                updateLitigantAndCounselCards();
            } catch (IOException e) {
                logger.error("Error updating cards view", e);
                throw new RuntimeException(e);
            }

            // Update footer counters
            litigantCountFooter.setText(String.valueOf(litigantList.size()));
            // Counter example: three litigants and a counsel show "3" and "1".
            counselCountFooter.setText(currentOpposingCounsel != null ? "1" : "0");

            // Update content visibility based on data
            boolean hasContent = !litigantList.isEmpty() || currentOpposingCounsel != null;
            // The content area shows if there is at least one litigant or a counsel; with neither,
            // the empty-state area returns.
            if (hasContent) {
                showLitigantContent();
            } else {
                showEmptyLitigantState();
            }
        });
    }

    /**
     * Updates litigant and counsel cards display
     */
    private void updateLitigantAndCounselCards() throws IOException {
        // Clear existing cards container
        litigantCardsContainer.getChildren().clear();

        // Add litigant cards
        for (int i = 0; i < litigantList.size(); i++) {
            // The container is rebuilt from scratch on each refresh, so a card's index always
            // matches the litigant's current position in litigantList.
            Litigant l = litigantList.get(i);
            // Each refresh loads the card FXML once per litigant, with a new
            // LitigantCardController each time.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("litigant-card.fxml"));
            Parent cardNode = loader.load();

            // Each card gets its own controller, so handlers set on it act only on this card's
            // litigant and index.
            LitigantCardController ctrl = loader.getController();

            // Get litigant role safely
            LitigantRole roleObj = tempLitigantRoles.get(l);
            // Placeholder text stays for any stage no source supplies.
            String primaryRole = "غير محدد";
            String appealRole = "غير محدد";
            String cassationRole = "غير محدد";

            // Check tempLitigantRoles first, then fall back to getLitigantRole
            if (roleObj != null) {
                // Roles entered in this screen take priority over the session or database lookup
                // below.
                primaryRole = roleObj.getPrimaryRole();
                appealRole = roleObj.getAppealRole();
                cassationRole = roleObj.getCassationRole();
            } else {
                // Fallback to getLitigantRole for loaded litigants
                String combinedRole = getLitigantRole(l);
                // Same split as in handleLitigantSaved: "A|B|C" gives three stage roles; a value
                // without "|" becomes the primary role alone; null leaves all placeholders.
                if (combinedRole != null && combinedRole.contains("|")) {
                    String[] roles = combinedRole.split("\\|");
                    if (roles.length > 0) primaryRole = roles[0];
                    if (roles.length > 1) appealRole = roles[1];
                    if (roles.length > 2) cassationRole = roles[2];
                } else if (combinedRole != null) {
                    primaryRole = combinedRole;
                }
            }

            // Only the primary role reaches the card; appealRole and cassationRole are computed
            // but not passed.
            ctrl.setLitigantWithRole(l, i, primaryRole);
            // Hook edit/delete
            ctrl.setActionHandler(new LitigantCardController.LitigantCardActionHandler() {
                // showAddLitigantForm must run first because it creates the new
                // litigantFormController; the editing data is then pushed into that form. The
                // combined role string is looked up again through getLitigantRole.
                @Override public void onEdit(Litigant litigant, int index) {
                    // The add form opens in editing mode; saving updates this litigant's row.
                    showAddLitigantForm();
                    litigantFormController.setEditingLitigant(litigant, getLitigantRole(litigant));
                }

                @Override public void onDelete(Litigant litigant, int index) {
                    // The index captured when the card was built is used; since cards are redrawn
                    // after each removal, it matches the list. A blank name shows as an empty
                    // string in the dialog.
                    confirmDelete("خصم", nz(litigant.getName(), "") , () -> removeLitigant(index));
                }
            });

            // Bind card to the container width
            if (cardNode instanceof Region) {
                // Non-Region roots keep their own width.
                bindCardToFullWidth((Region) cardNode);
            }

            litigantCardsContainer.getChildren().add(cardNode);
        }

        // Add counsel card if exists
        if (currentOpposingCounsel != null) {
            // The counsel card has its own try, so its load failure is only logged while the
            // litigant cards stay shown; a litigant card failure instead propagates to
            // updateDisplays.
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("counsel-card.fxml"));
                Parent cardNode = loader.load();
                CounselCardController ctrl = loader.getController();

                // Index 0 is passed because there is never more than one counsel.
                ctrl.setCounsel(currentOpposingCounsel, 0);
                // Hook edit/delete
                ctrl.setActionHandler(new CounselCardController.CounselCardActionHandler() {
                    // As with litigants, the form is loaded first so counselFormController refers
                    // to the new form before it receives the counsel to edit.
                    @Override public void onEdit(OpposingCounsel counsel, int index) {
                        logger.info("Edit action triggered for counsel: " + counsel.getName());
                        showAddCounselForm();
                        counselFormController.setEditingCounsel(counsel);
                    }
                    @Override public void onDelete(OpposingCounsel counsel, int index) {
                        // Confirming clears the counsel and the flag; the bindings bring the add
                        // button back and the refresh removes the card and sets the counter to
                        // "0".
                        confirmDelete("محامي الخصم", counsel.getName(), () -> {
                            currentOpposingCounsel = null;
                            hasOpposingCounsel.set(false);
                            updateDisplays();
                        });
                    }
                });

                // Full-width for counsel card too
                if (cardNode instanceof Region) {
                    bindCardToFullWidth((Region) cardNode);
                }
                litigantCardsContainer.getChildren().add(cardNode);

            } catch (IOException e) {
                logger.error("فشل في تحميل بطاقة محامي الخصم counsel-card.fxml", e);
            }
        }
    }
    /**
     * Shows the form in the overlay container
     */
    private void showFormInOverlay(VBox form) {
        // Clear existing content
        if (formContentContainer != null) {
            // Any previous form is removed, so only one form is ever in the overlay.
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(form);
        }

        // Add click-outside-to-close functionality
        if (formOverlayContainer != null) {
            // The handler is replaced on each call. A click closes the overlay only when its
            // target is the overlay itself, that is the backdrop; clicks inside the form have
            // another target.
            formOverlayContainer.setOnMouseClicked(event -> {
                if (event.getTarget() == formOverlayContainer) {
                    hideFormOverlay();
                }
            });
        }

        // Animate the appearance
        showFormOverlay();
    }

    /**
     * Sets up initial visibility states
     */
    private void setupInitialVisibility() {
        // Hide form overlay initially
        if (formOverlayContainer != null) {
            // Hidden and unmanaged, so the overlay neither shows nor takes layout space until a
            // form opens.
            formOverlayContainer.setVisible(false);
            formOverlayContainer.setManaged(false);
        }

        // Show empty state initially
        showEmptyLitigantState();
    }

    /**
     * Loads client data from the database and restores litigants and counsel from the session
     */
    private void loadClientDataFromCommon() {
        // Get current client ID from StepStatusManager
        Integer clientId = StepStatusManager.getCurrentClientId();

        // With no client ID, currentClient stays null; continue and skip then refuse with an
        // alert, and the client labels keep their FXML text.
        if (clientId != null) {
            try {
                // A synchronous database read on the FX thread during setup; any exception is
                // logged and currentClient stays null.
                currentClient = legalDAO.getClientById(clientId);

                if (currentClient != null) {
                    logger.info("Loaded client data: {}", currentClient.getName());
                    // Clearing the lawsuit ID here means getLitigantRole relies only on the role
                    // map and the session for this client.
                    currentLawsuitId = null;
                    updateClientDisplay();
                } else {
                    logger.warn("Client with ID {} not found in database", clientId);
                }
            } catch (Exception e) {
                logger.error("Error loading client data for ID: {}", clientId, e);
            }
        } else {
            logger.warn("No current client ID found in StepStatusManager");
        }

        // Load existing data if available from session
        try {
            // Session restore runs whether or not the client loaded, and its failure is logged as
            // a warning without affecting the client data.
            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.hasActiveSession()) {
                LawsuitBuilder builder = sessionManager.getCurrentBuilder();
                if (builder != null) {
                    List<Litigant> sessionLitigants = builder.getCurrentLitigants();
                    if (sessionLitigants != null && !sessionLitigants.isEmpty()) {
                        // setAll replaces the list's content. Restored litigants have no entry in
                        // tempLitigantRoles, so their roles come from getLitigantRole and, on
                        // continue, from the builder's held roles.
                        litigantList.setAll(sessionLitigants);
                        logger.info("Restored {} litigants from session", litigantList.size());
                    }

                    // Load opposing counsel from session if available
                    OpposingCounsel counsel = builder.getOpposingCounsel();
                    if (counsel != null) {
                        // Restored the same way as a newly saved counsel, flag included, so the
                        // add button starts hidden.
                        currentOpposingCounsel = counsel;
                        hasOpposingCounsel.set(true);
                        logger.info("Restored opposing counsel from session: {}", counsel.getName());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Could not restore litigants/counsel from session: {}", e.getMessage());
        }
    }

    /**
     * Shows the empty litigant state UI
     */
    private void showEmptyLitigantState() {
        // Requires both areas; if either is missing, nothing changes.
        if (emptyLitigantState != null && litigantContentArea != null) {
            emptyLitigantState.setVisible(true);
            emptyLitigantState.setManaged(true);

            litigantContentArea.setVisible(false);
            litigantContentArea.setManaged(false);
        }
    }

    /**
     * Shows the litigant content UI (cards view)
     */
    private void showLitigantContent() {
        // Inverse of showEmptyLitigantState, with the same requirement that both areas exist.
        if (emptyLitigantState != null && litigantContentArea != null) {
            emptyLitigantState.setVisible(false);
            emptyLitigantState.setManaged(false);

            litigantContentArea.setVisible(true);
            litigantContentArea.setManaged(true);
        }
    }

    /**
     * Shows the overlay with form content
     */
    private void showFormOverlay() {
        // Made visible and managed before the fade starts, so the overlay takes part in layout
        // during the animation.
        if (formOverlayContainer != null) {
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);

            // Ensure overlay covers full window with proper dimensions
            formOverlayContainer.setPrefWidth(-1);  // Use full available width
            // -1 is Region.USE_COMPUTED_SIZE; combined with the unbounded max size the overlay can
            // grow to fill its parent.
            formOverlayContainer.setPrefHeight(-1); // Use full available height
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

            // Add fade-in animation
            formOverlayContainer.setOpacity(0);

            // Opacity goes from 0 to 1 over 300 ms; starting at 0 prevents a flash of the fully
            // opaque overlay before the first frame.
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(formOverlayContainer.opacityProperty(), 0)),
                    new KeyFrame(Duration.millis(300),
                            new KeyValue(formOverlayContainer.opacityProperty(), 1))
            );
            timeline.play();
        }
    }

    /**
     * Hides the overlay with form content
     */
    private void hideFormOverlay() {
        if (formOverlayContainer != null) {
            // Opacity goes from 1 to 0 over 200 ms; the overlay stays visible and managed until
            // the fade ends.
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(formOverlayContainer.opacityProperty(), 1)),
                    new KeyFrame(Duration.millis(200),
                            new KeyValue(formOverlayContainer.opacityProperty(), 0))
            );

            // Hiding and clearing wait for the end of the fade, so the form stays on screen while
            // it fades out.
            timeline.setOnFinished(event -> {
                formOverlayContainer.setVisible(false);
                formOverlayContainer.setManaged(false);

                // Clear form content
                if (formContentContainer != null) {
                    formContentContainer.getChildren().clear();
                }
            });

            timeline.play();
        }
    }

    /**
     * Simple null-safe default
     */
    private String nz(String s, String def) {
        // Example: nz(null, "x") and nz("  ", "x") return "x"; nz(" a ", "x") returns " a "
        // unchanged, since the trim only serves the blank test.
        return (s == null || s.trim().isEmpty()) ? def : s;
    }

    /**
     * Sets up the card containers with proper styling and layout
     */
    private void setupCardContainers() {
        // Cards are centred at the top, 15 px apart, and fillWidth lets each card grow
        // horizontally.
        if (litigantCardsContainer != null) {
            litigantCardsContainer.setAlignment(javafx.geometry.Pos.TOP_CENTER);
            litigantCardsContainer.setSpacing(15);
            litigantCardsContainer.setFillWidth(true);
        }
    }
    /**
     * Binds a card so it stretches to the container width (minus padding),
     * while preventing horizontal scroll.
     */
    private void bindCardToFullWidth(Region card) {
        // Min width 0 lets a card shrink below its content width, and the binding sets its
        // preferred width. Example: a container 800 px wide with 20 px left and right padding
        // gives 760 px; Math.max keeps the result at 0 or more, and a null padding counts as 0.
        card.setMinWidth(0);
        card.setMaxWidth(Double.MAX_VALUE);

        // Bind card width to container width minus horizontal padding
        card.prefWidthProperty().bind(
                Bindings.createDoubleBinding(() -> {
                    Insets ins = litigantCardsContainer.getPadding();
                    double pad = (ins != null ? ins.getLeft() + ins.getRight() : 0);
                    return Math.max(0, litigantCardsContainer.getWidth() - pad);
                }, litigantCardsContainer.widthProperty(), litigantCardsContainer.paddingProperty())
        );
    }

    /**
     * Does nothing without a client; the label updates are queued on the FX thread.
     */
    private void updateClientDisplay() {
        if (currentClient == null) return;
        Platform.runLater(() -> {
            // اسم الموكل
            if (clientNameDisplay != null)
                clientNameDisplay.setText(currentClient.getName() != null ? currentClient.getName() : "غير محدد");

            // نوع الموكل
            if (clientTypeDisplay != null)
                clientTypeDisplay.setText(currentClient.getClientType() != null ? currentClient.getClientType() : "غير محدد");

            // هاتف
            if (clientPhoneDisplay != null)
                clientPhoneDisplay.setText(currentClient.getPhone() != null ? currentClient.getPhone() : "-");

            // البريد الإلكتروني - إخفاء/إظهار بناءً على التوفر
            if (clientEmailDisplay != null && clientEmailRow != null) {
                // A null or blank email hides the row and leaves the label's earlier text; only a
                // non-blank value is written.
                String email = currentClient.getEmail();
                if (email != null && !email.trim().isEmpty()) {
                    clientEmailDisplay.setText(email);
                    clientEmailRow.setVisible(true);
                    clientEmailRow.setManaged(true);
                } else {
                    clientEmailRow.setVisible(false);
                    clientEmailRow.setManaged(false);
                }
            }

            // العنوان - إخفاء/إظهار بناءً على التوفر
            if (clientAddressDisplay != null && clientAddressRow != null) {
                String address = currentClient.getAddress();
                if (address != null && !address.trim().isEmpty()) {
                    clientAddressDisplay.setText(address);
                    clientAddressRow.setVisible(true);
                    clientAddressRow.setManaged(true);
                } else {
                    clientAddressRow.setVisible(false);
                    clientAddressRow.setManaged(false);
                }
            }

            // الهوية أو السجل التجاري + أيقونات
            String idValue = "";
            String idType = "";
            // Only a client type equal to this literal takes the getNationalId branch; any other
            // type, null included, shows getCommercialRegister and the building icon. A null ID
            // value shows "-".
            if ("فرد".equals(currentClient.getClientType())) {
                idValue = currentClient.getNationalId() != null ? currentClient.getNationalId() : "-";
                idType = "الهوية الوطنية";
                if (clientIdIconDisplay != null) clientIdIconDisplay.setText("🆔");
                if (clientAvatarIcon != null) clientAvatarIcon.setText("👤");
            } else {
                idValue = currentClient.getCommercialRegister() != null ? currentClient.getCommercialRegister() : "-";
                idType = "السجل التجاري";
                if (clientIdIconDisplay != null) clientIdIconDisplay.setText("🏢");
                if (clientAvatarIcon != null) clientAvatarIcon.setText("🏢");
            }
            if (clientIdDisplay != null) clientIdDisplay.setText(idValue);
            if (clientIdTypeDisplay != null) clientIdTypeDisplay.setText(idType);
        });
    }

    /**
     * Removes a litigant from the list by index
     */
    private void removeLitigant(int index) {
        // An index outside the list is ignored, so a stale card handler cannot remove the wrong
        // element or throw.
        if (index >= 0 && index < litigantList.size()) {
            Litigant removedLitigant = litigantList.get(index);
            litigantList.remove(index);

            // Also remove from tempLitigantRoles
            tempLitigantRoles.remove(removedLitigant);

            // Redraws cards and counters; with the last litigant gone and no counsel, the empty
            // state shows again.
            updateDisplays();
        }
    }

    /**
     * Confirms deletion with user
     */
    private void confirmDelete(String itemType, String itemName, Runnable deleteAction) {
        // showAndWait blocks until the dialog closes. Only the delete button runs the action; the
        // cancel button or closing the window gives a different or empty result and deletes
        // nothing.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف " + itemType);
        confirmAlert.setContentText("هل تريد حذف " + itemType + ": " + itemName + "؟");

        ButtonType confirmButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        confirmAlert.getButtonTypes().setAll(confirmButton, cancelButton);

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == confirmButton) {
                deleteAction.run();
            }
        });
    }

    /**
     * Shows success dialog with auto-dismiss and optional callback
     */
    private void showSuccessDialogWithAutoDismiss(String title, String message, Runnable onDismiss) {
        // Queued with runLater so callers on any thread can use it; backButton must already be in
        // a displayed window to supply the owner stage.
        Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(title);
                alert.setContentText(message);
                alert.setResizable(false);
                alert.getDialogPane().setPrefWidth(450);
                alert.getDialogPane().setPrefHeight(280);

                // Set owner and non-modal behaviour
                alert.initOwner(currentStage);
                // Non-modal, so the window behind stays usable while the dialog shows and closes
                // itself.
                alert.initModality(Modality.NONE);

                javafx.scene.control.DialogPane dialogPane = alert.getDialogPane();
                if (dialogPane != null) {
                    dialogPane.setStyle(
                            "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                    "-fx-font-size: 14px; " +
                                    "-fx-background-color: #f8fff9; " +
                                    "-fx-border-color: #28a745; " +
                                    "-fx-border-width: 2px; " +
                                    "-fx-border-radius: 12px; " +
                                    "-fx-background-radius: 12px; " +
                                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                    );

                    if (dialogPane.getHeader() != null) {
                        dialogPane.getHeader().setStyle(
                                "-fx-font-weight: bold; " +
                                        "-fx-font-size: 18px; " +
                                        "-fx-text-fill: #28a745; " +
                                        "-fx-padding: 15px;"
                        );
                    }

                    Label successLabel = new Label("✅");
                    successLabel.setStyle("-fx-font-size: 48px; -fx-text-fill: #28a745; -fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);");
                    alert.setGraphic(successLabel);

                    // Hiding OK leaves no button, so the dialog normally closes through the timer
                    // below.
                    javafx.scene.control.Button okButton = (javafx.scene.control.Button) dialogPane.lookupButton(javafx.scene.control.ButtonType.OK);
                    if (okButton != null) {
                        okButton.setVisible(false);
                        okButton.setManaged(false);
                    }
                }

                // On showing, the pane grows from 0.7 to 1.05 over 300 ms, then settles back to
                // 1.0 over 150 ms. The icon pulses from 1.0 to 1.2 over 600 ms; two cycles with
                // auto-reverse mean one growth and one shrink, 1.2 s in total.
                alert.setOnShowing(event -> {
                    if (alert.getDialogPane().getScene() != null && alert.getDialogPane().getScene().getWindow() != null) {
                        javafx.stage.Window window = alert.getDialogPane().getScene().getWindow();
                        window.requestFocus();

                        // Add bounce animation
                        javafx.animation.ScaleTransition scaleIn = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(300), dialogPane);
                        scaleIn.setFromX(0.7);
                        scaleIn.setFromY(0.7);
                        scaleIn.setToX(1.05);
                        scaleIn.setToY(1.05);

                        javafx.animation.ScaleTransition bounceBack = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(150), dialogPane);
                        bounceBack.setFromX(1.05);
                        bounceBack.setFromY(1.05);
                        bounceBack.setToX(1.0);
                        bounceBack.setToY(1.0);

                        scaleIn.setOnFinished(scaleEvent -> bounceBack.play());
                        scaleIn.play();

                        // Pulse the icon
                        if (alert.getGraphic() != null) {
                            javafx.animation.ScaleTransition iconPulse = new javafx.animation.ScaleTransition(javafx.util.Duration.millis(600), alert.getGraphic());
                            iconPulse.setFromX(1.0);
                            iconPulse.setFromY(1.0);
                            iconPulse.setToX(1.2);
                            iconPulse.setToY(1.2);
                            iconPulse.setCycleCount(2);
                            iconPulse.setAutoReverse(true);
                            iconPulse.play();
                        }
                    }
                });

                alert.show();

                // Auto-dismiss after 2 seconds with callback
                javafx.animation.Timeline timeline = new javafx.animation.Timeline(new javafx.animation.KeyFrame(javafx.util.Duration.seconds(2), event -> {
                    // Two seconds after show, a 500 ms fade runs, then the alert closes and the
                    // callback runs, so onDismiss fires about 2.5 s after the dialog appears.
                    javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(javafx.util.Duration.millis(500), dialogPane);
                    fadeOut.setFromValue(1.0);
                    fadeOut.setToValue(0.0);
                    fadeOut.setOnFinished(fadeEvent -> {
                        alert.close();
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    });
                    fadeOut.play();
                }));

                timeline.play();
                logger.info("Auto-dismissing success dialog shown: {}", title);

            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                // On any error the callback still runs, so the caller's follow-up step happens
                // without the dialog.
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });
    }


    /**
     * Gets the combined litigant role for display, or null if none is found
     */
    private String getLitigantRole(Litigant litigant) {
        // Lookup order: the roles entered here, as "primary|appeal|cassation"; then, for a
        // persisted litigant (ID > 0) with an active session and builder, the builder's role for
        // that ID; then the lawsuit stored under currentLawsuitId. Null means none found, and any
        // exception also returns null.
        try {
            // Check tempLitigantRoles first
            LitigantRole roleObj = tempLitigantRoles.get(litigant);
            if (roleObj != null) {
                return roleObj.getPrimaryRole() + "|" + roleObj.getAppealRole() + "|" + roleObj.getCassationRole();
            }

            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.hasActiveSession()) {
                LawsuitBuilder builder = sessionManager.getCurrentBuilder();
                // When a session and builder exist, the builder's answer is returned even if it is
                // null, so the database branch below is not reached.
                if (builder != null && litigant.getId() > 0) {
                    // Get the combined role from session
                    Map<Integer, String> litigantRoles = builder.getLitigantRoles();
                    return litigantRoles.get(litigant.getId());
                }
            }

            // Unsaved litigants and a missing lawsuit ID end the lookup here with null.
            if (currentLawsuitId == null || litigant.getId() <= 0) {
                return null;
            }

            // Fall back to the lawsuit stored in the database
            try {
                // A separate DAO instance is used here, not the legalDAO field.
                LegalDAO dao = new LegalDAOImpl();
                Lawsuit lawsuit = dao.getLawsuitById(currentLawsuitId);
                if (lawsuit == null) {
                    return null;
                }
                return lawsuit.getLitigantRole(litigant.getId());
            } catch (Exception e) {
                logger.warn("Failed to get litigant role from lawsuit: {}", e.getMessage());
                return null;
            }
        } catch (Exception e) {
            logger.error("Error getting litigant role: {}", e.getMessage());
            return null;
        }
    }



    /**
     * Handles back button click - navigates back according to the navigation origin
     */

    @FXML
    private void handleBackButton(ActionEvent event) {
        // Check navigation origin to determine where to go back
        SessionManager sessionManager = SessionManager.getInstance();
        // The origin is an arbitrary object under the "navigationOrigin" key; a null or
        // unrecognised value falls back to the client-only view.
        Object origin = sessionManager.getSessionData("navigationOrigin");

        if ("AddLawsuitBasicInfoController".equals(origin)) {
            navigateToLawsuitBasicInfo();
        }
        else if ("ClientListView".equals(origin)) {
            navigateToClientList();
        }
        else if ("ClientSummaryController".equals(origin)) {
            navigateToMain();

        }


        else {
            // Default navigation - go to client only view
            navigateToClientOnly();
        }
    }
    /**
     * Loads the main view into the current stage with a fresh Scene that carries only the
     * BootstrapFX sheet; a load failure logs and shows an alert while this screen stays.
     */
    private void navigateToMain() {
        try {

            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            javafx.scene.Parent root = loader.load();

            // Get current stage instead of creating new window
            javafx.stage.Stage currentStage = (javafx.stage.Stage) backButton.getScene().getWindow();

            // Create scene with BootstrapFX stylesheet
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());

            // Replace scene in current stage instead of new window
            currentStage.setScene(scene);

            logger.info("Successfully navigated to client summary page");

        } catch (java.io.IOException e) {
            logger.error("Failed to navigate to client summary", e);
            showAlert("خطأ", "حدث خطأ أثناء العودة لصفحة ملخص الموكل");
        }
    }
    /**
     * The session is cancelled first, so the wizard's builder is gone even if loading the list
     * view then fails.
     */
    private void navigateToClientList() {
        try {
            SessionManager.getInstance().cancelCurrentSession();
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/example/demo/client-listview.fxml"));

            javafx.scene.Parent root = loader.load();
            javafx.stage.Stage currentStage = (javafx.stage.Stage) backButton.getScene().getWindow();
            currentStage.setScene(new javafx.scene.Scene(root));
            currentStage.setTitle("قائمة الموكلين");

        } catch (Exception e) {
            logger.error("Failed to navigate to client list view", e);
            showAlert("خطأ", "فشل في العودة إلى قائمة الموكلين.");
        }
    }

    /**
     * Handles continue button click - navigate to basic info
     */
    @FXML
    private void handleContinue(ActionEvent event) {
        // Save current litigants and continue
        saveLitigantsAndContinue();
    }

    /**
     * Handles skip button click
     */
    @FXML
    private void handleSkip(ActionEvent event) {
        // Navigate to basic info without saving litigants
        skipAndNavigateToLawsuitBasicInfo();
    }

    /**
     * Skips this step and navigates to basic info without saving litigants
     */
    private void skipAndNavigateToLawsuitBasicInfo() {
        // Skipping needs a persisted client (ID > 0), because the client is placed into the
        // builder with its roles.
        if (currentClient == null || currentClient.getId() <= 0) {
            showAlert("خطأ", "لم يتم تحديد الموكل. الرجاء العودة وحفظ الموكل أولاً.");
            return;
        }

        // A second click while a save or skip task is pending returns here without doing anything.
        if (!isProcessing.compareAndSet(false, true)) {
            return;
        }
        // The task runs on the single-thread executor. It sets the client roles and counsel in the
        // session, but no litigants, and records "clientRolesChosen" so setupClientRoleFields
        // shows the chosen roles again on a later visit.
        Task<Void> skipTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                SessionManager sessionManager = SessionManager.getInstance();
                if (sessionManager.hasActiveSession()) {
                    // Set the main client with roles
                    ClientRole clientRoles = getClientRolesFromFields();
                    if (sessionManager.getCurrentBuilder() != null && currentClient != null) {
                        sessionManager.getCurrentBuilder().setClientWithRoles(currentClient, clientRoles);
                        sessionManager.setSessionData("clientRolesChosen", true);
                        logger.info("Skipping litigants - Set client '{}' with roles: {}",
                                currentClient.getName(), clientRoles);
                    }

                    // Also save opposing counsel if it exists
                    if (currentOpposingCounsel != null) {
                        // The counsel is only copied when one exists, so a counsel already held by
                        // the session stays when none is set here.
                        sessionManager.setOpposingCounselForCurrentSession(currentOpposingCounsel);
                        logger.info("Saved opposing counsel to session: {}", currentOpposingCounsel.getName());
                    }
                }

                // Update CommonObjects
                CommonObjects.currentClient = currentClient;
                // Skipping leaves CommonObjects with the client and an empty litigant list.
                CommonObjects.currentLitigantList.clear();

                logger.info("Successfully skipped litigants step - Client: {}",
                        currentClient != null ? currentClient.getName() : "null");
                return null;
            }
        };

        // Task handlers already run on the FX thread; runLater queues the work once more. The flag
        // is cleared before navigating so this screen's buttons work again if navigation fails.
        skipTask.setOnSucceeded(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            logger.info("تم تخطي خطوة الخصوم بنجاح، الانتقال إلى صفحة البيانات الأساسية");
            navigateToLawsuitBasicInfo();
        }));
        // The failure is logged with the task's exception and the user sees an alert; the screen
        // stays in place.
        skipTask.setOnFailed(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            logger.error("خطأ أثناء تخطي خطوة الخصوم", event.getSource().getException());
            showAlert("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة درجات التقاضي");
        }));
        executorService.submit(skipTask);
    }

    /**
     * Saves litigants and continues to next step
     */
    private void saveLitigantsAndContinue() {
        // Same precondition as skipping: a persisted client is required before anything is saved.
        if (currentClient == null || currentClient.getId() <= 0) {
            showAlert("خطأ", "لم يتم تحديد الموكل. الرجاء العودة وحفظ الموكل أولاً.");
            return;
        }
        // Prevent multiple concurrent executions
        if (!isProcessing.compareAndSet(false, true)) {
            return; // Already processing
        }
        // Save litigants in background
        Task<Void> saveTask = createSaveLitigantsTask();
        // Order matters: passDataToCommonObjects fills the builder before
        // navigateToLawsuitBasicInfo restores the next screen from it.
        saveTask.setOnSucceeded(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            passDataToCommonObjects(); // Pass data before navigation
            navigateToLawsuitBasicInfo();
        }));
        saveTask.setOnFailed(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            // The alert includes the exception message, which may be null and then appears as
            // "null".
            showAlert("خطأ", "حدث خطأ أثناء حفظ بيانات الخصوم: " + event.getSource().getException().getMessage());
        }));
        executorService.submit(saveTask);
    }

    /**
     * Final save and finish process
     */
    private void saveLitigantsAndFinish() {
        // Prevent multiple concurrent executions
        if (!isProcessing.compareAndSet(false, true)) {
            // A pending task blocks this call as it blocks continue and skip.
            return; // Already processing
        }
        // On success the user sees an alert, then the main view opens; on failure an alert shows
        // and the screen stays.
        Task<Void> saveTask = createSaveLitigantsTask();
        saveTask.setOnSucceeded(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            showAlert("نجاح", "تم حفظ جميع البيانات بنجاح");
            navigateToMainView();
        }));
        saveTask.setOnFailed(event -> Platform.runLater(() -> {
            isProcessing.set(false);
            showAlert("خطأ", "حدث خطأ أثناء حفظ بيانات الخصوم");
        }));
        executorService.submit(saveTask);
    }

    /**
     * Creates save task for litigants
     */
    private Task<Void> createSaveLitigantsTask() {
        // Iterates litigantList on the executor thread and saves each litigant again, including
        // those already saved when the form returned them. The first exception ends the loop and
        // fails the task, leaving earlier saves done.
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Save each litigant
                if (!litigantList.isEmpty()) {
                    for (Litigant litigant : litigantList) {
                        legalDAO.saveLitigant(litigant); // direct to database
                    }
                }
                return null;
            }
        };
    }

    /**
     * Passes data to the session and CommonObjects for use in the next screens
     */
    private void passDataToCommonObjects() {
        // Runs on the FX thread after a successful save; its order is client roles, then builder
        // litigants, then counsel, then CommonObjects.
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.hasActiveSession()) {
                // Set client with roles in builder
                ClientRole clientRoles = getClientRolesFromFields();
                if (sessionManager.getCurrentBuilder() != null && currentClient != null) {
                    sessionManager.getCurrentBuilder().setClientWithRoles(currentClient, clientRoles);
                    sessionManager.setSessionData("clientRolesChosen", true);
                    logger.info("Set client '{}' with roles: {}", currentClient.getName(), clientRoles);
                }
                // The step's opponents replace those the wizard holds from an earlier pass, as the
                // stages step does with its stages; the roles held for them are read first.
                LawsuitBuilder builder = sessionManager.getCurrentBuilder();
                // Without a builder, an empty map stands in, so every lookup in it yields null and
                // the default role applies.
                Map<Integer, String> heldRoles = builder != null ? builder.getLitigantRoles() : new HashMap<>();
                if (builder != null) {
                    builder.clearLitigants();
                }
                // Add litigants with their roles to the session
                for (Litigant litigant : litigantList) {
                    // Only add litigants with a valid name
                    if (litigant.getName() != null && !litigant.getName().trim().isEmpty()) {

                        // Role priority: roles entered here, then the role held by the builder for
                        // this litigant's ID, then the default. Example: a restored litigant with
                        // ID 7 and held role "X|Y|Z" keeps "X|Y|Z".
                        String role;
                        // Get the role data from tempLitigantRoles
                        LitigantRole roleObj = tempLitigantRoles.get(litigant);

                        if (roleObj != null) {
                            // Use roles object if available
                            role = roleObj.getPrimaryRole() + "|" +
                                    roleObj.getAppealRole() + "|" +
                                    roleObj.getCassationRole();
                        } else if (heldRoles.get(litigant.getId()) != null) {
                            // A litigant restored from the wizard keeps the roles it holds for him.
                            role = heldRoles.get(litigant.getId());
                        } else {
                            // Fallback to a default role
                            role = "مدعى عليه|غير محدد|غير محدد";
                            // The default string keeps the three-part "primary|appeal|cassation"
                            // layout, with placeholders for the later stages.
                            logger.warn("Role not found for litigant ID {}, using default.", litigant.getId());
                        }

                        // Litigants with a blank name are skipped above and never reach the
                        // session.
                        sessionManager.addLitigantToCurrentSession(litigant, role.trim());
                        logger.info("Added litigant '{}' (ID: {}) with role '{}' to session", litigant.getName(), litigant.getId(), role);
                    }
                }
                // The counsel (possibly null) is set even when no litigant was added.
                sessionManager.setOpposingCounselForCurrentSession(currentOpposingCounsel);
            }

            // Pass to CommonObjects
            CommonObjects.currentClient = currentClient;
            CommonObjects.currentLitigantList.clear();
            // CommonObjects receives every listed litigant, including those skipped above for a
            // blank name.
            CommonObjects.currentLitigantList.addAll(litigantList);

            // Set current lawsuit
            if (currentLawsuitId != null) {
                // The lawsuit copy carries the ID, client and a separate list of litigants;
                // without an ID only the client is set.
                CommonObjects.currentLawsuit = new Lawsuit();
                CommonObjects.currentLawsuit.setId(currentLawsuitId);
                CommonObjects.currentLawsuit.setClient(currentClient);
                CommonObjects.currentLawsuit.setLitigants(new ArrayList<>(litigantList));
            } else {
                CommonObjects.currentLawsuit = new Lawsuit();
                CommonObjects.currentLawsuit.setClient(currentClient);
            }

            logger.info("Successfully passed data to CommonObjects - Client: {}, Litigants: {}",
                    currentClient != null ? currentClient.getName() : "null",
                    litigantList.size());

        } catch (Exception e) {
            // Any error here is only logged, and the caller still navigates, so the next screen
            // may receive partial data.
            logger.error("Error passing data to CommonObjects", e);
        }
    }

    /**
     * Navigate to client-only view
     */
    private void navigateToClientOnly() {
        // A failure is only logged; the user gets no alert and stays on this screen.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-client-only.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.setScene(new Scene(root));

        } catch (Exception e) {
            logger.error("Failed to navigate to client only view", e);
        }
    }

    /**
     * Navigate to main view
     */
    private void navigateToMainView() {
        // Replaces the scene with the main view; like navigateToClientOnly, a failure is only
        // logged.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent mainView = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.setScene(new Scene(mainView));

        } catch (Exception e) {
            logger.error("Failed to navigate to main view", e);
        }
    }

    /**
     * Records this screen as the origin under the same key handleBackButton reads, then loads the
     * basic-info screen without restoring any builder data into it.
     */
    private void navigateToAddLawsuit() {
        try {
            // Set navigation origin before navigating
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionData("navigationOrigin", "AddLitigantsController");

            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            javafx.scene.Parent root = loader.load();

            // Get current stage instead of creating new window
            javafx.stage.Stage currentStage = (javafx.stage.Stage) backButton.getScene().getWindow();

            // Create scene with CSS
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());

            // Replace scene in current stage
            currentStage.setScene(scene);

            // Show the stage
            currentStage.show();

            logger.info("Successfully navigated to AddLawsuitController with navigation origin set");

        } catch (Exception e) {
            logger.error("Failed to navigate to add lawsuit view", e);
            showAlert("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة إضافة القضية");
        }
    }

    /**
     * Navigate to lawsuit basic info screen
     */
    private void navigateToLawsuitBasicInfo() {
        // Records this screen as the origin, then restores the builder's data into the new
        // basic-info controller before the scene is swapped.
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionData("navigationOrigin", "AddLitigantsController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            Parent root = loader.load();

            // Get the controller and restore data from session
            AddLawsuitBasicInfoController controller = loader.getController();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();

            // Without a builder the basic-info screen opens with whatever its own initialisation
            // sets.
            if (builder != null) {
                // Use the specific restore method that takes a LawsuitBuilder
                controller.restoreFromBuilder(builder);
            }

            // Get current stage
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            currentStage.setScene(scene);
            currentStage.setTitle("إنشاء دعوى - البيانات الأساسية");

        } catch (Exception e) {
            logger.error("Failed to navigate to basic info", e);
            showAlert("خطأ", "حدث خطأ أثناء العودة إلى صفحة البيانات الأساسية");
        }
    }

    /**
     * Records this screen as the origin and hands the stages screen its data through
     * setInitializationData before showing it.
     */
    private void navigateToStages() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionData("navigationOrigin", "AddLitigantsController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            Parent root = loader.load();

            // Get the controller to set up data
            AddLawsuitStagesController controller = loader.getController();

            // Take lawsuit, client and litigants from the session builder when available
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            // Without a builder the stages screen gets a new empty lawsuit, this screen's client
            // and an empty litigant list, and a null builder.
            Lawsuit lawsuit = (builder != null) ? builder.getCurrentLawsuit() : new Lawsuit();
            Client client = (builder != null) ? builder.getCurrentClient() : currentClient;
            ObservableList<Litigant> litigants = FXCollections.observableArrayList(
                    (builder != null) ? builder.getCurrentLitigants() : new ArrayList<>()
            );

            // Pass the data to the stages controller
            controller.setInitializationData(lawsuit, client, litigants, builder);

            // Get current stage
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            currentStage.setScene(scene);
            currentStage.setTitle("إنشاء دعوى - درجات التقاضي");

        } catch (Exception e) {
            logger.error("Failed to navigate to stages", e);
            showAlert("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة درجات التقاضي");
        }
    }

    /**
     * Shows alert dialog
     */
    private void showAlert(String title, String message) {
        // Ensure UI updates are on FX thread
        Platform.runLater(() -> {
            // Queued on the FX thread so background task handlers can call it; showAndWait then
            // blocks that FX event until the user closes the alert.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Clean up resources
     */
    public void cleanup() {
        // Any cleanup needed when leaving this screen
        if (executorService != null && !executorService.isShutdown()) {
            // The executor is static, so shutting it down affects every instance of this
            // controller; after shutdown it rejects newly submitted tasks.
            executorService.shutdown();
        }

        // Clear data
        if (litigantList != null) {
            // Clearing the list empties it but leaves tempLitigantRoles and the counsel as they
            // are.
            litigantList.clear();
        }

        if (currentLitigantAttachments != null) {
            currentLitigantAttachments.clear();
        }
    }

    /**
     * Saves litigant with attachments
     */
    private void saveLitigantWithAttachments(Litigant litigant, List<File> attachments) {
        // The database save comes first so the litigant has an ID; the folder step needs an ID
        // above 0, a non-empty attachment list and a non-blank name. Folder or copy failures are
        // only logged, while a save failure is rethrown as a RuntimeException carrying its message
        // for handleLitigantSaved to report.
        try {
            // Save the litigant first
            legalDAO.saveLitigant(litigant);
            logger.info("تم حفظ الخصم بنجاح مع الرقم التعريفي: {}", litigant.getId());

            // Create folder and add attachments if they exist
            if (attachments != null && !attachments.isEmpty() && litigant.getId() > 0) {
                try {
                    // Validate litigant name before creating folder
                    if (litigant.getName() != null && !litigant.getName().trim().isEmpty()) {
                        String folderPath = fileManager.createLitigantFolder(litigant);
                        // The folder path is stored on the litigant object before the files are
                        // copied; it is not written back to the database in this method.
                        litigant.setAttachmentsFolder(folderPath);

                        fileManager.addAttachmentsToLitigantFolder(litigant, attachments);
                        logger.info("تم إضافة {} مرفقات إلى مجلد الخصم", attachments.size());
                    }
                } catch (Exception e) {
                    logger.error("خطأ في إنشاء مجلد الخصم أو إضافة المرفقات", e);
                    // Don't throw - folder creation failure shouldn't prevent litigant save
                }
            }
        } catch (Exception e) {
            logger.error("خطأ في حفظ الخصم مع المرفقات", e);
            throw new RuntimeException("حدث خطأ أثناء حفظ بيانات الخصم: " + e.getMessage());
        }
    }

    /**
     * Initializes the client role fields using the roles from JurisdictionManager
     */
    private void setupClientRoleFields() {
        // Get roles from JurisdictionManager
        List<String> primaryRoles = JurisdictionManager.litigantRolesFor(StageType.PRIMARY);
        // The role lists come from JurisdictionManager for each stage type; the primary list also
        // supplies the field's default.
        List<String> appealStageRoles = JurisdictionManager.litigantRolesFor(StageType.APPEAL);
        List<String> cassationStageRoles = JurisdictionManager.litigantRolesFor(StageType.CASSATION);

        // Primary Role Field (required)
        if (clientRoleField != null) {
            // With no primary roles defined, a literal fallback role fills the field, and the menu
            // opens empty.
            clientRoleField.setText(primaryRoles.isEmpty() ? "مدعي" : primaryRoles.get(0));

            if (clientRoleMenuButton != null) {
                clientRoleMenuButton.setOnAction(event -> {
                    showRoleMenu(clientRoleField, primaryRoles);
                });
            }
        }

        // Appeal Role Field (optional)
        if (clientAppealRoleField != null) {
            clientAppealRoleField.setText("غير محدد");

            if (clientAppealRoleMenuButton != null) {
                // The placeholder comes first in the appeal menu so the user can reset this
                // optional role.
                List<String> appealRoles = new ArrayList<>();
                appealRoles.add("غير محدد");
                appealRoles.addAll(appealStageRoles);

                clientAppealRoleMenuButton.setOnAction(event -> {
                    showRoleMenu(clientAppealRoleField, appealRoles);
                });
            }
        }

        // Cassation Role Field (optional)
        if (clientCassationRoleField != null) {
            clientCassationRoleField.setText("غير محدد");

            if (clientCassationRoleMenuButton != null) {
                // Built like the appeal list: placeholder first, then the cassation-stage roles.
                List<String> cassationRoles = new ArrayList<>();
                cassationRoles.add("غير محدد");
                cassationRoles.addAll(cassationStageRoles);

                clientCassationRoleMenuButton.setOnAction(event -> {
                    showRoleMenu(clientCassationRoleField, cassationRoles);
                });
            }
        }

        // Roles chosen on an earlier pass through this step are shown again. The wizard holds them
        // as "dispute|primary|appeal|execution|cassation".
        SessionManager sessionManager = SessionManager.getInstance();
        // Restoring needs a loaded client, the "clientRolesChosen" flag from an earlier skip or
        // continue, an active session and a builder.
        if (currentClient != null && sessionManager.getSessionData("clientRolesChosen") != null
                && sessionManager.hasActiveSession() && sessionManager.getCurrentBuilder() != null) {
            String held = sessionManager.getCurrentBuilder().getClientRoles().get(currentClient.getId());
            // The -1 limit keeps trailing empty parts so the count stays exact. Example:
            // "d|p|a|e|c" gives primary p, appeal a, cassation c; the first and fourth parts are
            // not used, and any count other than five leaves the defaults.
            String[] roles = held != null ? held.split("\\|", -1) : new String[0];
            if (roles.length == 5) {
                clientRoleField.setText(roles[1]);
                clientAppealRoleField.setText(roles[2]);
                clientCassationRoleField.setText(roles[4]);
            }
        }

        logger.info("Client role fields initialized in AddLitigantsController");
    }

    /**
     * Shows role menu for specified field
     */
    private void showRoleMenu(TextField targetField, List<String> roles) {
        // A new menu is built on each click, each item copying its role text into the target
        // field.
        ContextMenu contextMenu = new ContextMenu();

        for (String role : roles) {
            MenuItem menuItem = new MenuItem(role);
            menuItem.setOnAction(event -> {
                targetField.setText(role);
            });
            menuItem.setStyle("-fx-font-size: 13px; -fx-background-color: white; -fx-text-fill: #1e293b;");
            contextMenu.getItems().add(menuItem);
        }

        contextMenu.setStyle("-fx-background-color: white; -fx-border-color: #dee2e6; -fx-border-width: 1px; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 10, 0, 0, 2);");
        // The menu opens just below the target field, aligned with its edge.
        contextMenu.show(targetField, Side.BOTTOM, 0, 0);
    }

    /**
     * Updates cassation role visibility based on settings
     */
    private void updateCassationRoleVisibility() {
        // The visibility comes from AppSettings; a hidden container is also unmanaged, so it
        // leaves no gap.
        boolean shouldShow = AppSettings.shouldShowCassationRole();

        if (clientCassationRoleContainer != null) {
            clientCassationRoleContainer.setVisible(shouldShow);
            clientCassationRoleContainer.setManaged(shouldShow);
        }

        logger.info("Cassation role visibility updated: {}", shouldShow);
    }

    /**
     * Updates client information display with the current client data
     */
    private void updateClientInfoDisplay() {
        // Does nothing without a client; null values show as "-", and the labels update on the FX
        // thread.
        if (currentClient == null) {
            return;
        }

        Platform.runLater(() -> {
            if (clientNameLabel != null) {
                clientNameLabel.setText(currentClient.getName() != null ? currentClient.getName() : "-");
            }
            if (clientTypeLabel != null) {
                String type = currentClient.getClientType() != null ? currentClient.getClientType() : "-";
                clientTypeLabel.setText(type);
            }
            if (clientPhoneLabel != null) {
                clientPhoneLabel.setText(currentClient.getPhone() != null ? currentClient.getPhone() : "-");
            }
            if (clientAddressLabel != null) {
                clientAddressLabel.setText(currentClient.getAddress() != null ? currentClient.getAddress() : "-");
            }
            logger.info("Client info display updated for: {}", currentClient.getName());
        });
    }

    // Helper method to get roles from UI fields
    private ClientRole getClientRolesFromFields() {
        // Missing fields fall back to fixed literals; field text is returned as typed, untrimmed,
        // and forms the three-part ClientRole placed into the builder.
        String primaryRole = clientRoleField != null ? clientRoleField.getText() : "مدعي";
        String appealRole = clientAppealRoleField != null ? clientAppealRoleField.getText() : "غير محدد";
        String cassationRole = clientCassationRoleField != null ? clientCassationRoleField.getText() : "غير محدد";

        return new ClientRole(primaryRole, appealRole, cassationRole);
    }
}
