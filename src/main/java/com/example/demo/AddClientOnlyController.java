/*
 * Runs a JavaFX form that enters or edits a law-office client, collects powers of attorney and
 * file attachments for that client, saves them, and then moves the window to another screen. FXML
 * injects the controls, and initialize wires toggle groups, handlers, validation hints and
 * stylesheets on the JavaFX thread. Saving first checks the required fields, then runs
 * createSaveTask on a single background worker that inserts or updates the client through
 * LegalDAO, stores the pending powers of attorney and files, and starts a lawsuit session. The
 * success and failure handlers come back to the JavaFX thread to show a navigation dialog or an
 * error dialog. Shared fields (existingClient, savedClient, the two power-of-attorney lists and
 * isProcessing) decide between insert and update and block overlapping actions. Picking an
 * existing client from a paged search dialog either loads it into the form for update or prepares
 * a session and leaves for another screen.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.LawsuitValidator;
import com.example.demo.utilities.PhoneNumberFormatter;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepStatusManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for handling client data entry with BootstrapFX Right-to-Left styling.
 * Features: Power of Attorney management, step navigation,
 * existing client selection, and file attachments.
 */
public class AddClientOnlyController {

    private static final Logger logger = LoggerFactory.getLogger(AddClientOnlyController.class);

    // ===== PERFORMANCE OPTIMIZATIONS =====

    // Static executor for background tasks - more efficient than creating new threads
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        // The executor has one thread, so save tasks and icon loads run one at a time in the order
        // they were submitted. Marking it daemon lets the JVM exit while a task is still queued or
        // running.
        Thread t = new Thread(r, "AddClientOnly-Worker");
        t.setDaemon(true); // Allow JVM to exit even if thread is running
        return t;
    });

    // Thread safety - using AtomicBoolean for better performance
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);

    // Cache for frequently used resources - reduces disk I/O
    private static final Map<String, Image> imageCache = new HashMap<>(8);

    // ===== FXML COMPONENTS =====

    //steps
    @FXML
    private HBox step1Container;
    @FXML
    private HBox step2Container;

    @FXML
    private Button selectExistingClientButton;
    @FXML
    private ProgressBar progressBar; // Represents step completion progress
    @FXML
    private Button backButton;

    // Basic Information Fields
    @FXML
    private TextField clientNameField;
    @FXML
    private TextField clientPhoneField;
    @FXML
    private TextField clientSecondaryPhoneField;
    @FXML
    private TextField clientEmailField;
    @FXML
    private TextField clientAddressField;

    // Client Type Toggle Buttons
    @FXML
    private TextField clientNationalIdField; // Only for individual clients
    @FXML
    private TextField clientCommercialRegisterField; // Only for companies
    @FXML
    private RadioButton clientTypeIndividualRadio;
    @FXML
    private RadioButton clientTypeCompanyRadio;
    /**
     * The three toggle groups are built in code by setupToggleGroups rather than injected, so they
     * stay null until initialize's deferred block has run.
     */
    private ToggleGroup clientTypeToggleGroup;

    // Marital Status Toggle Group (Only for individuals)
    @FXML
    private RadioButton clientStatusSingleRadio;
    @FXML
    private RadioButton clientStatusMarriedRadio;
    @FXML
    private RadioButton clientStatusDivorcedRadio;
    @FXML
    private RadioButton clientStatusWidowedRadio;
    private ToggleGroup clientStatusToggleGroup;

    // Client Source Toggle Group
    @FXML
    private RadioButton clientSourceOfficeRadio;
    @FXML
    private RadioButton clientSourceExternalRadio;
    private ToggleGroup clientSourceToggleGroup;
    @FXML
    private VBox externalSourceContainer;
    @FXML
    private TextField externalSourceField;

    // Containers for conditional visibility
    @FXML
    private VBox nationalIdContainer;      // Container for National ID field
    @FXML
    private VBox commercialRegisterContainer; // Container for Commercial Register field
    @FXML
    private Label nationalIdLabel;         // Label for National ID field
    @FXML
    private Label commercialRegisterLabel; // Label for Commercial Register field
    @FXML
    private Label maritalStatusLabel;         // Label for marital status group
    @FXML
    private VBox maritalStatusContainer;

    // Additional Fields
    @FXML
    private TextArea notesField;

    // Attachment Fields
    @FXML
    private Button attachFileButton;
    @FXML
    private Label fileCounterLabel;
    @FXML
    private Button saveClientButton;
    @FXML
    private Button cancelButton;

    // Power of Attorney Management
    @FXML
    private Button addPoaButton;
    @FXML
    private VBox poaContainer;
    @FXML
    private VBox poaSectionContainer;
    @FXML
    private ScrollPane poaScrollPane;
    /**
     * Powers of attorney added in this form before the client exists; createSaveTask stamps each
     * with the new client id, saves it, and keeps only the ones whose insert failed, so a retry
     * resubmits just those.
     */
    private List<PowerOfAttorney> temporaryPowerOfAttorneys = new ArrayList<>();


    // ===== APPLICATION STATE =====
    private List<File> attachedFiles = new ArrayList<>();
    /**
     * One DAO instance serves the background save task and the JavaFX-thread dialog queries.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FileManager fileManager = new FileManager();
    /**
     * Set by the background save task and reset to null when the save throws; handleStepClick and
     * loadClientPowerOfAttorneys read it to tell whether a client has been saved in this form.
     */
    private Client savedClient;

    // Power of Attorney Management state
    private List<PowerOfAttorney> clientPowerOfAttorneys = new ArrayList<>();

    // Existing client state
    private Client existingClient = null;

    // Step navigation state
    private final Map<Integer, Boolean> stepCompletionStatus = new HashMap<>();
    private int currentStep = 1;
    /**
     * Index i holds the container for step i + 1, which is how updateStepsVisual matches
     * containers to keys in stepCompletionStatus.
     */
    private final List<HBox> stepContainers = new ArrayList<>();

    // Modern dialog pagination
    private static final int PAGE_SIZE = 20;
    /**
     * Row offset of the current page in the selection dialog; it moves in steps of PAGE_SIZE and
     * resets to 0 on every search change.
     */
    private int currentClientOffset = 0;
    /**
     * Re-entry guard for loadClientsPageForDialog, cleared in its finally block.
     */
    private boolean isLoadingClients = false;
    /**
     * Set after each page load from whether that page came back full; loadNextClientPage refuses
     * to advance while it is false.
     */
    private boolean hasMoreClients = true;
    /**
     * Lower-cased, trimmed search text; an empty value makes the dialog use the unfiltered page
     * query instead of the search query.
     */
    private String currentClientSearchTerm = "";
    /**
     * Backing list of the selection dialog's ListView; page loads replace or extend it in place,
     * so the view refreshes without being rebuilt.
     */
    private final ObservableList<Client> displayedClientsList = FXCollections.observableArrayList();


    // Button text constants
    private static final String LOADING_TEXT = "جاري الحفظ...";
    /**
     * setLoadingState swaps the save button between these two captions while a save task is
     * running.
     */
    private static final String DEFAULT_TEXT = "حفظ بيانات الموكل";

    @FXML
    private VBox poaSummaryContainer;    // حاوية ملخصات الوكالات
    @FXML
    private Label poaCountLabel;         // تسمية عدد الوكالات
    @FXML
    private VBox emptyPoaMessage;        // رسالة فارغة للوكالات

    /**
     * FXMLLoader calls this after injecting the fields. The real setup is queued with
     * Platform.runLater so it runs after loading finishes, when the nodes are more likely to be
     * attached to a scene.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddClientOnlyController with optimized performance and Bootstrap styling");

        // Set performance optimizations first
        setPerformanceOptimizations();

        // Use Platform.runLater for UI initialization to ensure it runs on JavaFX thread
        Platform.runLater(() -> {
            // Order matters here: setupToggleGroups selects the default radios before any listener
            // exists, so setupInitialStates must run afterwards to apply the individual-client
            // layout by hand, and setupStepNavigation must fill stepContainers before anything
            // animates a step.
            try {
                // Apply Bootstrap styling first
                applyBootstrapStyling();

                // Initialize in optimized order
                setupToggleGroups();
                setupEventHandlers();
                // The listeners installed in setupToggleGroups did not fire for the default
                // selection, so this call sets the initial visibility of the ID and marital-status
                // sections.
                setupInitialStates();
                setupStepNavigation();

                // Load non-critical resources asynchronously
                loadCriticalIconsAsync();

                // Setup lightweight validation
                setupLightweightValidation();

                // Enhance all form fields with Bootstrap classes
                enhanceInputFieldStyling();

                // Show POA section initially
                showPoaSectionInitially();

                logger.info("AddClientOnlyController initialized successfully with Bootstrap styling");
            } catch (Exception e) {
                logger.error("Error during initialization", e);
            }
        });
    }

// ===== POA MANAGEMENT METHODS =====

    private void showPoaSectionInitially() {
        // Show POA section from the start
        if (poaSectionContainer != null) {
            // Visibility and managed are switched together so the section both shows and takes
            // layout space.
            poaSectionContainer.setVisible(true);
            poaSectionContainer.setManaged(true);
        }

        if (addPoaButton != null) {
            addPoaButton.setVisible(true);
            addPoaButton.setDisable(false);
        }

        // Initialize empty POA display
        refreshPoaDisplay();
    }

    /**
     * Opens the power-of-attorney form as an application-modal window owned by this form's window.
     * The new record is only held in memory; it reaches the database when the client is saved.
     */
    private void handleAddPowerOfAttorney(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent poaForm = loader.load();

            AddPowerOfAttorneyFormController controller = loader.getController();

            // Create modal stage
            Stage poaStage = new Stage();
            poaStage.setTitle("إضافة توكيل جديد");
            poaStage.setScene(new Scene(poaForm));
            poaStage.setResizable(false);
            // Owner and modality must be set before the stage is first shown; the owner is taken
            // from addPoaButton's window, so the button has to be in a scene by then.
            poaStage.initOwner(addPoaButton.getScene().getWindow());
            poaStage.initModality(Modality.APPLICATION_MODAL);

            // Set up callback
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney poa) {
                    // The callback runs on the JavaFX thread while showAndWait is blocking, so the
                    // list and the summary display are updated before this method returns.
                    temporaryPowerOfAttorneys.add(poa);
                    refreshPoaDisplay();
                    showSuccessAlert("تم الإضافة", "تم إضافة التوكيل. سيتم حفظه مع بيانات الموكل.");
                    poaStage.close();
                }

                @Override
                public void onFormCancelled() {
                    poaStage.close();
                }
            });

            // Blocks this handler until the callback or the user closes the stage.
            poaStage.showAndWait();

        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            showLightAlert("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }

    /**
     * Create save client task
     */
    private Task<Void> createSaveTask() {
        // The task runs on the single worker thread. It validates and normalises the client,
        // inserts or updates it, saves the pending powers of attorney, switches the session to the
        // client and copies attachments. Any exception clears savedClient and reaches the onFailed
        // handler through the task's exception.
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The UI fields are read inside call(), which runs on the worker thread.
                try {
                    // Create and validate client
                    savedClient = createClientFromFields();

                    // Validation
                    if (savedClient.getName() == null || savedClient.getName().trim().isEmpty()) {
                        throw new IllegalArgumentException("اسم الموكل مطلوب");
                    }

                    // Phone is checked only when present; a valid number is stored in
                    // LawsuitValidator.cleanPhoneNumber's form, so the DAO receives the cleaned
                    // value rather than the formatted display text.
                    if (savedClient.getPhone() != null && !savedClient.getPhone().trim().isEmpty()) {
                        if (!LawsuitValidator.isValidPhoneNumber(savedClient.getPhone())) {
                            throw new IllegalArgumentException("رقم الهاتف غير صحيح");
                        }
                        savedClient.setPhone(LawsuitValidator.cleanPhoneNumber(savedClient.getPhone()));
                    }

                    // Email is only validated, not rewritten; a blank email stays null because
                    // getFieldText already mapped it to null.
                    if (savedClient.getEmail() != null && !savedClient.getEmail().trim().isEmpty()) {
                        if (!LawsuitValidator.isValidEmail(savedClient.getEmail())) {
                            throw new IllegalArgumentException("البريد الإلكتروني غير صحيح");
                        }
                    }

                    // Name and address are normalised after validation so the validation messages
                    // refer to what the user typed.
                    savedClient.setName(LawsuitValidator.cleanText(savedClient.getName()));
                    if (savedClient.getAddress() != null) {
                        savedClient.setAddress(LawsuitValidator.cleanText(savedClient.getAddress()));
                    }

                    logger.info("=== بدء عملية حفظ العميل ===");
                    logger.info("اسم العميل: {}", savedClient.getName());
                    logger.info("هاتف العميل: {}", savedClient.getPhone());
                    logger.info("عنوان العميل: {}", savedClient.getAddress());

                    // Save or update client
                    int clientId;
                    // An existing client with a positive id is updated in place and keeps its id.
                    // Otherwise a new row is inserted and the id comes from the DAO's return
                    // value. For example, after choosing client 42 via the update action, the save
                    // updates row 42 instead of inserting a copy.
                    if (existingClient != null && existingClient.getId() > 0) {
                        // UPDATE existing client
                        savedClient.setId(existingClient.getId());
                        legalDAO.updateClient(savedClient);
                        clientId = savedClient.getId();
                        logger.info("✅ تم تحديث بيانات العميل - ID: {}", clientId);
                    } else {
                        // INSERT new client
                        clientId = legalDAO.addClient(savedClient);
                        logger.info("نتيجة عملية الحفظ - Client ID: {}", clientId);

                        // A non-positive id from addClient is treated as failure and turned into
                        // SQLException, so handleSaveError can classify it along with other
                        // database errors.
                        if (clientId <= 0) {
                            logger.error("فشل في الحصول على Client ID صحيح: {}", clientId);
                            throw new SQLException("فشل في حفظ بيانات الموكل - لم يتم إنشاء ID صحيح");
                        }

                        savedClient.setId(clientId);
                        logger.info("✅ تم حفظ العميل بنجاح - ID: {}", clientId);
                    }

                    // Save temporary POAs associated with this client
                    List<PowerOfAttorney> failedPoas = new ArrayList<>();
                    SQLException poaError = null;
                    // Each pending power of attorney is saved on its own. One failure does not
                    // stop the loop; the failing record is collected and the last SQLException is
                    // kept to rethrow after the loop.
                    for (PowerOfAttorney poa : temporaryPowerOfAttorneys) {
                        // The client id is stamped before the insert, so even a failed record
                        // carries the id it was meant for when it is kept for a retry.
                        poa.setClientId(clientId);
                        try {
                            legalDAO.addPowerOfAttorney(poa);
                            clientPowerOfAttorneys.add(poa);
                            // Save attachments for this POA if any
                            if (!poa.getPendingAttachments().isEmpty() || !poa.getPendingDeletedAttachments().isEmpty()) {
                                // Attachment changes are saved under the power of attorney's id as
                                // read after addPowerOfAttorney; the label joins a fixed prefix
                                // with the record number, or an empty string when the number is
                                // null.
                                AttachmentUIHelper.saveAttachmentsForEntity(
                                        legalDAO,
                                        poa.getPendingAttachments(),
                                        poa.getPendingDeletedAttachments(),
                                        "POWER_OF_ATTORNEY",
                                        poa.getId(),
                                        null,
                                        null,
                                        "توكيل " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "")
                                );
                            }
                            logger.info("Saved POA {} for client {}", poa.getPoaNumber(), clientId);
                        } catch (SQLException e) {
                            logger.error("Error saving POA", e);
                            // The record stays pending; a successful record is added to
                            // clientPowerOfAttorneys instead, so the two lists never both hold the
                            // same record after the loop.
                            failedPoas.add(poa);
                            poaError = e;
                        }
                    }

// Keep only the POAs that were not saved
                    temporaryPowerOfAttorneys.clear();
                    // Example: with three pending records where the second insert throws, the list
                    // afterwards holds only the second one, and the other two are in
                    // clientPowerOfAttorneys.
                    temporaryPowerOfAttorneys.addAll(failedPoas);
                    if (poaError != null) {
                        // Before rethrowing, the client just written is recorded as the existing
                        // client, so pressing save again updates that row and retries only the
                        // failed records instead of inserting the client a second time.
                        existingClient = savedClient;
                        throw poaError;
                    }
                    // Session management based on client type
                    SessionManager sessionManager = SessionManager.getInstance();

                    // Both branches start a fresh lawsuit session and attach the saved client to
                    // its builder; they differ only in the log line.
                    if (existingClient != null && existingClient.getId() > 0) {
                        // EXISTING CLIENT: Start new session and associate with existing client
                        sessionManager.startNewLawsuitSession();
                        if (sessionManager.getCurrentBuilder() != null) {
                            sessionManager.getCurrentBuilder().setClient(savedClient);
                        }
                        logger.info("Started session with existing client: {} (ID: {})",
                                savedClient.getName(), savedClient.getId());
                    } else {
                        // NEW CLIENT: Start fresh session
                        sessionManager.startNewLawsuitSession();
                        if (sessionManager.getCurrentBuilder() != null) {
                            sessionManager.getCurrentBuilder().setClient(savedClient);
                        }
                        logger.info("Started new session with new client: {} (ID: {})",
                                savedClient.getName(), savedClient.getId());
                    }

                    // Set current client in session
                    StepStatusManager.setCurrentClientId(savedClient.getId());
                    // These static holders make the saved client visible to the screens that the
                    // success dialog can navigate to.
                    CommonObjects.currentClient = savedClient;

                    logger.info("Client saved successfully with ID: {} and {} POAs",
                            savedClient.getId(), clientPowerOfAttorneys.size());

                    // Handle file attachments
                    if (!attachedFiles.isEmpty() && savedClient != null) {
                        // Attachment problems are logged and swallowed, so the client and its
                        // powers of attorney count as saved even if copying the files fails.
                        try {
                            if (savedClient.getName() != null && savedClient.getId() > 0) {
                                // The folder path is stored on the client and written with
                                // updateClient before the folder is created and files are copied,
                                // so the record points to the folder even if the copy fails
                                // partway.
                                String clientFolderPath = fileManager.generateFolderPath(savedClient);
                                savedClient.setAttachmentsFolder(clientFolderPath);

                                legalDAO.updateClient(savedClient);
                                fileManager.createClientFolder(savedClient);
                                fileManager.addAttachments(savedClient, attachedFiles);

                                logger.info("Client folder created at: {}", clientFolderPath);
                            } else {
                                logger.warn("Cannot create client folder: Client ID or name is null");
                            }
                        } catch (Exception e) {
                            logger.error("Error creating client folder or adding attachments", e);
                        }
                    }

                    return null;

                } catch (Exception e) {
                    logger.error("Error saving client data", e);
                    // Clearing savedClient on failure keeps handleStepClick from opening later
                    // steps after a failed save.
                    savedClient = null;
                    throw e;
                }
            }
        };
    }


    /**
     * Rebuilds the power-of-attorney summary from scratch: pending records first, then saved ones,
     * numbered from 1 across both lists, then refreshes the count label and, when there is at
     * least one record, the step-2 indicator.
     */
    private void refreshPoaDisplay() {
        if (poaSummaryContainer == null) {
            logger.warn("Cannot refresh POA display: summary container is null.");
            return;
        }

        // مسح الحاوية
        poaSummaryContainer.getChildren().clear();

        // جمع جميع التوكيلات (مؤقتة + محفوظة)
        List<PowerOfAttorney> allPoas = new ArrayList<>();
        // Pending records come first, so index i in the combined list equals index i in
        // temporaryPowerOfAttorneys for every pending record, which is the index editTemporaryPoa
        // expects.
        allPoas.addAll(temporaryPowerOfAttorneys);
        allPoas.addAll(clientPowerOfAttorneys);

        if (allPoas.isEmpty()) {
            // إظهار رسالة فارغة
            if (emptyPoaMessage != null) {
                // The FXML-defined empty-message node is moved into the cleared container rather
                // than recreated, so it appears only while both lists are empty.
                poaSummaryContainer.getChildren().add(emptyPoaMessage);
            }
        } else {
            // إضافة ملخص لكل وكالة
            for (int i = 0; i < allPoas.size(); i++) {
                PowerOfAttorney poa = allPoas.get(i);
                // Numbers are positions in the combined list: with two pending and one saved
                // record, the cards read #1, #2 and #3, the saved one last.
                VBox poaSummaryCard = createPoaSummaryCard(poa, i + 1);
                poaSummaryContainer.getChildren().add(poaSummaryCard);
            }
        }

        // تحديث العدادات
        updatePoaCounter(allPoas.size());

        // تحديث شريط الحالة البصري
        if (!allPoas.isEmpty()) {
            // Skipped when there are no records, so removing every record does not reverse a step
            // already marked complete.
            updateStepperForPOAs(allPoas.size());
        }
    }

    /**
     * Builds one clickable card with a numbered badge, the type (or a default word when null), and
     * the record number and issue date with fallbacks for null values.
     */
    private VBox createPoaSummaryCard(PowerOfAttorney poa, int number) {
        VBox card = new VBox(5);
        card.getStyleClass().addAll("poa-summary-card", "p-2", "mb-2");
        // Clears any inline style so the card's look comes only from its style classes.
        card.setStyle("");

        // رقم التسلسلي مع حالة نجاح مصغرة
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label numberLabel = new Label("#" + number);
        numberLabel.getStyleClass().addAll("badge", "bg-success", "text-white");
        // The inline style references the looked-up colour -status-success, which resolves only if
        // a stylesheet on the scene defines it.
        numberLabel.setStyle("-fx-background-color: -status-success; -fx-text-fill: white; -fx-padding: 2px 6px; -fx-background-radius: 3px;");

        Label typeLabel = new Label(poa.getPoaType() != null ? poa.getPoaType() : "توكيل");
        typeLabel.getStyleClass().add("fw-bold");
        typeLabel.setStyle("-fx-font-size: 13px;");

        header.getChildren().addAll(numberLabel, typeLabel);

        // تفاصيل مصغرة
        Label poaNumberLabel = new Label("رقم: " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "غير محدد"));
        poaNumberLabel.getStyleClass().add("text-muted");
        poaNumberLabel.setStyle("-fx-font-size: 12px;");

        Label dateLabel = new Label("التاريخ: " + (poa.getIssueDate() != null ? poa.getIssueDate() : "غير محدد"));
        dateLabel.getStyleClass().add("text-muted");
        dateLabel.setStyle("-fx-font-size: 12px;");

        card.getChildren().addAll(header, poaNumberLabel, dateLabel);

        // عرض التفاصيل عند النقر
        card.setOnMouseClicked(e -> showPoaDetails(poa));
        // Clicking anywhere on the card opens the details alert for that record.
        card.setCursor(Cursor.HAND); // إضافة مؤشر اليد

        return card;
    }

    /**
     * Arabic counted nouns use different forms for zero, one, two, three to ten, and more than
     * ten, hence the five branches; for example 3 gives the number plus a plural noun, and 11
     * gives the number plus a singular noun.
     */
    private void updatePoaCounter(int count) {
        if (poaCountLabel != null) {
            String text;
            if (count == 0) {
                text = "لا توجد توكيلات";
            } else if (count == 1) {
                text = "توكيل واحد";
            } else if (count == 2) {
                text = "توكيلان";
            } else if (count <= 10) {
                text = count + " توكيلات";
            } else {
                text = count + " توكيل";
            }
            poaCountLabel.setText(text);
        }
    }

    /**
     * Marks step 2 complete the first time any power of attorney is shown. Later calls return
     * without work because the step-2 flag is already true. The work is queued with runLater so it
     * can be called from any thread.
     */
    private void updateStepperForPOAs(int poaCount) {
        Platform.runLater(() -> {
            // تحديث شريط الحالة للخطوة الثانية
            if (step2Container != null && poaCount > 0) {
                // إذا لم تكن الخطوة الثانية مكتملة من قبل
                if (!stepCompletionStatus.getOrDefault(2, false)) {
                    // The caption follows the same five-way Arabic number rule as
                    // updatePoaCounter; a count of zero never gets here because the enclosing
                    // check requires poaCount > 0.
                    String text;
                    if (poaCount == 1) {
                        text = "تم إضافة توكيل واحد";
                    } else if (poaCount == 2) {
                        text = "تم إضافة توكيلان";
                    } else if (poaCount <= 10) {
                        text = "تم إضافة " + poaCount + " توكيلات";
                    } else {
                        text = "تم إضافة " + poaCount + " توكيل";
                    }

                    // استخدام الرسوم المتحركة الموجودة
                    animateStepCompletion(step2Container, text);

                    // تحديث حالة الإكمال
                    stepCompletionStatus.put(2, true);

                    // تحديث شريط التقدم العام
                    updateProgressIndicators();
                }
            }
        });
    }

    /**
     * Progress is the number of true entries divided by ten, the number of step keys seeded in
     * setupStepNavigation. For example, steps 1 and 2 complete gives 2 / 10.0 = 0.2.
     */
    private void updateProgressIndicators() {
        // حساب التقدم الإجمالي
        int completedSteps = 0;
        for (Boolean completed : stepCompletionStatus.values()) {
            if (completed) completedSteps++;
        }

        // تحديث شريط التقدم (إذا كان موجوداً)
        double progress = completedSteps / 10.0; // 10 خطوات إجمالية
        // progressBar is optional in the FXML, so the value is only applied when it was injected.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Reports the pending and saved counts to the log only; it changes no label.
     */
    private void updatePoaCounterLabel() {
        int tempCount = temporaryPowerOfAttorneys.size();
        int savedCount = clientPowerOfAttorneys.size();

        logger.info("POAs: {} temporary, {} saved", tempCount, savedCount);
    }

    /**
     * Opens the same form pre-filled with a pending record and, on save, replaces the entry at
     * index in temporaryPowerOfAttorneys; index is a position in that list, which matches the
     * combined display for pending records.
     */
    private void editTemporaryPoa(PowerOfAttorney poa, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent poaForm = loader.load();

            AddPowerOfAttorneyFormController controller = loader.getController();
            // The record must be set for editing before the callback is installed and before the
            // stage is shown.
            controller.setPowerOfAttorneyForEdit(poa);

            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney editedPoa) {
                    // Replace the POA at the same index
                    if (index < temporaryPowerOfAttorneys.size()) {
                        // The bounds check guards against the list having shrunk between opening
                        // the form and saving it, for example through clearFields.
                        temporaryPowerOfAttorneys.set(index, editedPoa);
                        refreshPoaDisplay();
                        showSuccessAlert("تم التعديل", "تم تعديل التوكيل بنجاح");
                    }
                }

                @Override
                public void onFormCancelled() {
                    // No action needed
                }
            });

            Stage poaStage = new Stage();
            poaStage.setTitle("تعديل التوكيل");
            poaStage.setScene(new Scene(poaForm));
            poaStage.setResizable(false);
            poaStage.initOwner(addPoaButton.getScene().getWindow());
            // This stage gets an owner but no modality, unlike the add form; showAndWait still
            // blocks this handler until the window closes.
            poaStage.showAndWait();

        } catch (IOException e) {
            logger.error("Error loading POA form for editing", e);
            showLightAlert("خطأ", "فشل في فتح نموذج التعديل");
        }
    }

    // Simple alert for showing POA details
    private void showPoaDetails(PowerOfAttorney poa) {
        // String.format fills the text block with the record number, date, type and issuing
        // authority in that order; a null value prints as the word null.
        String details = String.format("""
            رقم التوكيل: %s
            تاريخ التوكيل: %s
            نوع التوكيل: %s
            الصلاحيات: %s""",
                poa.getPoaNumber(),
                poa.getIssueDate(),
                poa.getPoaType(),
                poa.getIssuingAuthority());

        showLightAlert("تفاصيل التوكيل", details);
    }

// ===== CLEAR FIELDS METHOD =====

    private void clearFields(ActionEvent event) {
        // Refused while a save is running, because the worker thread is still reading these fields
        // and lists.
        if (isProcessing.get()) {
            showLightAlert("تحذير", "لا يمكن مسح الحقول أثناء المعالجة");
            return;
        }

        // Resets text and toggles, then attachments and pending powers of attorney; saved records
        // in clientPowerOfAttorneys stay and keep showing after refreshPoaDisplay.
        clearClientFields();
        attachedFiles.clear();
        updateFileCounterLabel();

        // Clear temporary POAs
        temporaryPowerOfAttorneys.clear();
        refreshPoaDisplay();

        if (notesField != null) notesField.clear();

        // Reset existing client state
        existingClient = null;
        // Dropping existingClient means the next save inserts a new client instead of updating the
        // one that was loaded.
        setFieldsEditable(true);

        logger.info("All fields cleared including temporary POAs");
    }

    // ===== ENHANCED INPUT STYLING KEEPING ORIGINAL UI INTACT =====

    /**
     * Applies BootstrapFX Right-to-Left styling to this controller's scene
     */
    private void applyBootstrapStyling() {
        // The stylesheets go on the scene, not on a node, so the method needs backButton's scene.
        // If the scene is not attached yet, a listener applies them once it is.
        try {
            // Wait for scene to be available
            if (backButton != null) {
                Scene scene = backButton.getScene();
                if (scene != null) {
                    applyBootstrapStylingToScene(scene);
                } else {
                    // If scene is not available yet, wait for it
                    backButton.sceneProperty().addListener((observable, oldScene, newScene) -> {
                        // The listener stays installed, so every scene the button is later placed
                        // in also gets the stylesheets; the contains checks keep a repeat from
                        // adding duplicates.
                        if (newScene != null) {
                            applyBootstrapStylingToScene(newScene);
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error("Error applying Bootstrap styling: {}", e.getMessage(), e);
        }
    }

    /**
     * Add the BootstrapFX and custom RTL stylesheets to the scene
     */
    private void applyBootstrapStylingToScene(Scene scene) {
        // Adds the BootstrapFX stylesheet and an optional RTL stylesheet to the scene, skipping
        // either one already present, and logs the list before and after.
        try {
            logger.info("=== BootstrapFX Application Status ===");
            logger.info("Scene found: {}", (scene != null));

            // Log current stylesheets
            logger.info("Current stylesheets before Bootstrap: {}", scene.getStylesheets().size());
            for (int i = 0; i < scene.getStylesheets().size(); i++) {
                logger.info("Existing stylesheet {}: {}", i, scene.getStylesheets().get(i));
            }

            // Add BootstrapFX stylesheet for RTL support
            String bootstrapStylesheet = BootstrapFX.bootstrapFXStylesheet();
            logger.info("BootstrapFX stylesheet URL: {}", bootstrapStylesheet);

            // Stylesheet URLs are compared as strings, so a repeated call for the same scene adds
            // nothing.
            if (!scene.getStylesheets().contains(bootstrapStylesheet)) {
                scene.getStylesheets().add(bootstrapStylesheet);
                logger.info("BootstrapFX stylesheet added successfully");
            }

            // Add custom RTL enhancements
            try {
                // getResource returns null when the file is absent, so toExternalForm throws; the
                // catch below turns that into a warning and keeps the BootstrapFX sheet.
                String customStylesheet = getClass().getResource("/com/example/demo/styles/bootstrap-rtl-enhancements.css").toExternalForm();
                if (!scene.getStylesheets().contains(customStylesheet)) {
                    scene.getStylesheets().add(customStylesheet);
                    logger.info("Custom RTL enhancements stylesheet added: {}", customStylesheet);
                }
            } catch (Exception customEx) {
                logger.warn("Custom RTL stylesheet not found (this is optional): {}", customEx.getMessage());
            }

            logger.info("Total stylesheets after Bootstrap: {}", scene.getStylesheets().size());
            for (int i = 0; i < scene.getStylesheets().size(); i++) {
                logger.info("Final stylesheet {}: {}", i, scene.getStylesheets().get(i));
            }

            logger.info("=== BootstrapFX Application Complete ===");

        } catch (Exception e) {
            logger.error("Error applying Bootstrap styling to scene: {}", e.getMessage(), e);
        }
    }

    /**
     * Enhance input field styling while preserving original UI layout
     */
    private void enhanceInputFieldStyling() {
        // Enhance Text Fields - Keep original structure, just enhance styling
        enhanceTextField(clientNameField);
        // Each helper ignores null fields, so controls missing from the FXML are skipped rather
        // than failing initialisation.
        enhanceTextField(clientPhoneField);
        enhanceTextField(clientSecondaryPhoneField);
        enhanceTextField(clientEmailField);
        enhanceTextField(clientAddressField);
        enhanceTextField(clientNationalIdField);
        enhanceTextField(clientCommercialRegisterField);
        // notesField is a TextArea, so this call resolves to the TextArea overload below.
        enhanceTextField(notesField);


        // Enhance Radio Buttons
        enhanceRadioButton(clientTypeIndividualRadio);
        enhanceRadioButton(clientTypeCompanyRadio);
        enhanceRadioButton(clientStatusSingleRadio);
        enhanceRadioButton(clientStatusMarriedRadio);
        enhanceRadioButton(clientStatusDivorcedRadio);
        enhanceRadioButton(clientStatusWidowedRadio);

        // Enhance Buttons - Keep original button logic, enhance styling
        enhanceButton(saveClientButton, "btn-primary");
        // The second argument is the Bootstrap variant class for each button; the helper adds it
        // next to the shared btn, btn-lg and enhanced-btn classes.
        enhanceButton(cancelButton, "btn-outline-secondary");
        enhanceButton(attachFileButton, "btn-warning");
        enhanceButton(backButton, "btn-outline-secondary");
    }

    /**
     * Enhance TextField styling
     */
    private void enhanceTextField(TextField field) {
        // Swaps the modern-text-field class for Bootstrap form classes; the contains check makes
        // repeated calls add nothing.
        if (field != null) {
            // Remove old classes and add new Bootstrap classes
            field.getStyleClass().removeAll("modern-text-field");

            // The check is on form-control alone, so a field that already has it from FXML does
            // not get the size or enhanced classes either.
            if (!field.getStyleClass().contains("form-control")) {
                field.getStyleClass().addAll("form-control", "form-control-lg", "enhanced-form-field");
            }
        }
    }

    /**
     * Enhance TextArea styling
     */
    private void enhanceTextField(TextArea field) {
        // Same swap as the TextField overload, applied to a TextArea.
        if (field != null) {
            // Remove old classes and add new Bootstrap classes
            field.getStyleClass().removeAll("modern-text-field");

            if (!field.getStyleClass().contains("form-control")) {
                field.getStyleClass().addAll("form-control", "form-control-lg", "enhanced-form-field");
            }
        }
    }

    /**
     * Enhance ComboBox styling
     */
    private void enhanceComboBox(ComboBox<String> comboBox) {
        // Same pattern for a combo box: it removes modern-combo and adds form-select classes
        // unless form-select is already present.
        if (comboBox != null) {
            // Remove old classes and add new Bootstrap classes
            comboBox.getStyleClass().removeAll("modern-combo");

            if (!comboBox.getStyleClass().contains("form-select")) {
                comboBox.getStyleClass().addAll("form-control", "form-select", "enhanced-form-field");
            }
        }
    }

    /**
     * Enhance RadioButton styling
     */
    private void enhanceRadioButton(RadioButton radio) {
        // Two separate contains checks, so each Bootstrap class is added at most once, however
        // many times this runs.
        if (radio != null) {
            // Remove old classes and add new Bootstrap classes
            radio.getStyleClass().removeAll("modern-radio");

            // Keep the original input styling but add form-check-input class
            if (!radio.getStyleClass().contains("form-check-input")) {
                radio.getStyleClass().add("form-check-input");
            }

            // Add enhanced styling
            if (!radio.getStyleClass().contains("enhanced-radio")) {
                radio.getStyleClass().add("enhanced-radio");
            }
        }
    }

    /**
     * Enhance Button styling while keeping original positioning
     */
    private void enhanceButton(Button button, String bootstrapClass) {
        // Removes the older button style classes, then adds btn, the given variant, btn-lg and
        // enhanced-btn unless btn is already present.
        if (button != null) {
            // Remove old classes and add new Bootstrap classes
            button.getStyleClass().removeAll("modern-back-button", "primary-button", "secondary-button", "attachment-button");

            if (!button.getStyleClass().contains("btn")) {
                button.getStyleClass().addAll("btn", bootstrapClass, "btn-lg", "enhanced-btn");
            }
        }
    }

    // ===== PERFORMANCE AND FUNCTIONALITY METHODS =====

    private void setPerformanceOptimizations() {
        // These are Prism and JavaFX system properties that select software rendering and turn off
        // LCD text, vsync and full-speed animation; the graphics pipeline reads them when it
        // starts, not on later changes.
        System.setProperty("prism.order", "sw"); // Use software rendering
        System.setProperty("prism.text", "t2k");
        System.setProperty("prism.lcdtext", "false"); // Disable LCD text

        // JavaFX specific performance settings
        System.setProperty("javafx.animation.fullspeed", "false");
        System.setProperty("prism.vsync", "false"); // Disable VSync

        // Memory settings
        System.setProperty("prism.maxTextureSize", "1024");
        System.setProperty("prism.threadcheck", "false");
        System.setProperty("prism.useDirectArena", "false");
    }

    /**
     * Creates the three radio groups, selects the defaults and installs listeners. The defaults
     * are set before the listeners, so the listeners do not fire for them.
     */
    private void setupToggleGroups() {
        // Setup Client Type Toggle Group
        clientTypeToggleGroup = new ToggleGroup();
        if (clientTypeIndividualRadio != null && clientTypeCompanyRadio != null) {
            clientTypeIndividualRadio.setToggleGroup(clientTypeToggleGroup);
            clientTypeCompanyRadio.setToggleGroup(clientTypeToggleGroup);
            // Individual is the default type; the matching field layout comes from
            // setupInitialStates, not from the listener.
            clientTypeIndividualRadio.setSelected(true);

            // Add listener to update field visibility when selection changes
            clientTypeToggleGroup.selectedToggleProperty().addListener((observable, oldVal, newVal) -> {
                // Deselecting through selectToggle(null) delivers a null value, which is ignored
                // so the current field layout stays.
                if (newVal != null) {
                    if (newVal == clientTypeIndividualRadio) {
                        updateClientFieldsBasedOnType("فرد");
                    } else if (newVal == clientTypeCompanyRadio) {
                        updateClientFieldsBasedOnType("شركة");
                    }
                }
            });
        }

        // Setup Marital Status Toggle Group
        clientStatusToggleGroup = new ToggleGroup();
        // Only the single radio is null-checked; the other three are assumed to be injected
        // whenever it is.
        if (clientStatusSingleRadio != null) {
            clientStatusSingleRadio.setToggleGroup(clientStatusToggleGroup);
            clientStatusMarriedRadio.setToggleGroup(clientStatusToggleGroup);
            clientStatusDivorcedRadio.setToggleGroup(clientStatusToggleGroup);
            clientStatusWidowedRadio.setToggleGroup(clientStatusToggleGroup);
            // No pre-selection
        }

        // Setup Client Source Toggle Group
        clientSourceToggleGroup = new ToggleGroup();
        if (clientSourceOfficeRadio != null && clientSourceExternalRadio != null) {
            clientSourceOfficeRadio.setToggleGroup(clientSourceToggleGroup);
            clientSourceExternalRadio.setToggleGroup(clientSourceToggleGroup);
            // Office is the default source, so the external-source field starts hidden only if the
            // FXML already hides it, because the listener is added after this selection.
            clientSourceOfficeRadio.setSelected(true); // Default selection

            // Add listener to handle external source field visibility
            clientSourceToggleGroup.selectedToggleProperty().addListener((observable, oldVal, newVal) -> {
                if (newVal != null) {
                    // Switching back to office clears the external text, so createClientFromFields
                    // cannot pick up a stale value later.
                    boolean isExternal = (newVal == clientSourceExternalRadio);
                    setFieldVisibility(externalSourceContainer, isExternal);
                    if (!isExternal && externalSourceField != null) {
                        externalSourceField.clear();
                    }
                }
            });
        }
    }

    /**
     * Wires every action through method references; any button missing from the FXML is skipped.
     */
    private void setupEventHandlers() {
        if (backButton != null) backButton.setOnAction(this::handleBackButton);
        if (saveClientButton != null)
            saveClientButton.setOnAction(this::handleSaveClient);
        if (cancelButton != null) cancelButton.setOnAction(this::clearFields);
        // Add POA button event handler
        if (addPoaButton != null) {
            addPoaButton.setOnAction(this::handleAddPowerOfAttorney);
        }
        if (attachFileButton != null) attachFileButton.setOnAction(this::handleAttachFiles);

        if (selectExistingClientButton != null)
            selectExistingClientButton.setOnAction(this::handleSelectExistingClient);

        // Add phone number formatters
        setupPhoneNumberFormatting();
    }

    /**
     * Setup phone number formatting with focus listeners
     */
    private void setupPhoneNumberFormatting() {
        // Main phone field formatter
        if (clientPhoneField != null) {
            // Formats on focus loss rather than on each keystroke, so the caret is not disturbed
            // while typing; blank input is left alone.
            clientPhoneField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
                if (!isNowFocused) { // Format when losing focus
                    String phone = clientPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        // The field text is replaced with PhoneNumberFormatter's output;
                        // createSaveTask later validates and cleans whatever that text contains.
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        clientPhoneField.setText(formatted);
                    }
                }
            });
        }

        // Secondary phone field formatter
        if (clientSecondaryPhoneField != null) {
            // Same focus-loss formatting for the secondary number.
            clientSecondaryPhoneField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
                if (!isNowFocused) { // Format when losing focus
                    String phone = clientSecondaryPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formatted = PhoneNumberFormatter.formatWithDefaultCountry(phone);
                        clientSecondaryPhoneField.setText(formatted);
                    }
                }
            });
        }
    }

    /**
     * Applies the individual-client layout and the initial attachment count text, because the
     * default selections were made before their listeners existed.
     */
    private void setupInitialStates() {
        // Set initial field visibility based on default selection
        updateClientFieldsBasedOnType("فرد");
        updateFileCounterLabel();
    }

    /**
     * Fills the step-container list, seeds completion flags for steps 1 to 10, installs click
     * handlers and applies completed-step classes.
     */
    private void setupStepNavigation() {
        // Initialize step containers list
        stepContainers.addAll(Arrays.asList(step1Container, step2Container));

        // savedClient is normally still null at this point, so this log line only appears if a
        // client was set before initialisation.
        if (savedClient != null) {
            logger.info("Initialized controller for client ID: {}", savedClient.getId());
        }

        // Initialize step completion status
        for (int i = 1; i <= 10; i++) {
            // Ten keys are seeded even though only two containers exist; updateProgressIndicators
            // divides by ten to match.
            stepCompletionStatus.put(i, false);
        }

        // Setup step click handlers
        setupStepClickHandlers();

        // Update initial visual state
        updateStepsVisual();
    }

    /**
     * Each container maps to a step number and a step-type key that navigateToStep switches on.
     */
    private void setupStepClickHandlers() {
        if (step1Container != null) {
            step1Container.setOnMouseClicked(e -> handleStepClick(1, "client-data"));
        }
        if (step2Container != null) {
            step2Container.setOnMouseClicked(e -> handleStepClick(2, "power-of-attorney"));

        }

    }

    /**
     * Refuses navigation while a save is running and requires a saved client for any step after
     * the first.
     */
    private void handleStepClick(int stepNumber, String stepType) {
        if (isProcessing.get()) {
            showLightAlert("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        // For later steps, check if client data is saved first
        if (stepNumber > 1 && savedClient == null) {
            // savedClient is non-null only after a successful save in this form, so choosing a
            // client through the dialog's update action alone does not unlock these steps.
            showLightAlert("تنبيه", "يجب حفظ بيانات الموكل أولاً قبل الانتقال للخطوات التالية");
            return;
        }

        // Navigate to appropriate step
        navigateToStep(stepNumber, stepType);
    }

    /**
     * Loads the screen for a step type and puts it on the current stage; the client-data step
     * returns at once because it is this screen.
     */
    private void navigateToStep(int stepNumber, String stepType) {
        try {
            String fxmlPath = null;

            switch (stepType) {
                // Returning here skips the rest of the method, including any alert.
                case "client-data":
                    // Already on this step
                    return;

                // Both step types fall through to the same police-report screen.
                case "opposing-counsel":
                case "police-report":
                    fxmlPath = "/com/example/demo/add-police-report.fxml";
                    if (fxmlPath != null) {
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
                        Parent root = loader.load();

                        // The new scene replaces this one on the same window, so this controller
                        // is no longer shown afterwards.
                        Stage currentStage = (Stage) backButton.getScene().getWindow();
                        Scene scene = new Scene(root);
                        currentStage.setScene(scene);

                        logger.info("Navigated to step {} - {}", stepNumber, stepType);
                    }
                    break;

                // Any step type without a case shows an unknown-step alert and does not navigate.
                default:
                    showLightAlert("خطأ", "خطوة غير معروفة");
                    break;
            }

        } catch (IOException e) {
            logger.error("Failed to navigate to step {} - {}", stepNumber, stepType, e);
            showLightAlert("خطأ", "حدث خطأ أثناء الانتقال للخطوة المطلوبة");
        }
    }

    /**
     * Records a step as done and re-applies the completed classes; the step-2 text animation is
     * driven separately by updateStepperForPOAs.
     */
    public void markStepCompleted(int stepNumber) {
        stepCompletionStatus.put(stepNumber, true);
        updateStepsVisual();
    }

    /**
     * Only adds the completed look; containers for unfinished steps keep whatever classes they
     * already have.
     */
    private void updateStepsVisual() {
        for (int i = 0; i < stepContainers.size(); i++) {
            int stepNumber = i + 1;
            Node stepContainer = stepContainers.get(i);

            if (stepContainer != null) {
                boolean isCompleted = stepCompletionStatus.getOrDefault(stepNumber, false);

                // Mark completed steps; other steps keep their current classes
                if (isCompleted) {
                    // The pending and active classes are removed so they cannot compete with
                    // step-completed in the stylesheet.
                    stepContainer.getStyleClass().removeAll("step-pending", "step-active");
                    if (!stepContainer.getStyleClass().contains("step-completed")) {
                        stepContainer.getStyleClass().add("step-completed");
                    }
                }
            }
        }
    }

    /**
     * Load critical icons asynchronously to prevent UI blocking
     */
    private void loadCriticalIconsAsync() {
        // Loads the back-arrow image on the worker thread and sets it as the button graphic on the
        // JavaFX thread. If a save is queued first, the icon waits until the save finishes.
        executorService.submit(() -> {
            try {
                // Load back icon in background
                Image backIcon = loadImageFromCache("/com/example/demo/icons/back-arrow.png");

                // Update UI on JavaFX thread
                Platform.runLater(() -> {
                    // A null image from the cache, for a missing resource, leaves the button
                    // without a graphic.
                    if (backButton != null && backIcon != null) {
                        ImageView imageView = new ImageView(backIcon);
                        imageView.setFitHeight(18);
                        imageView.setFitWidth(18);
                        // Smoothing and caching are turned off for this small icon, which matches
                        // the rendering settings in setPerformanceOptimizations.
                        imageView.setSmooth(false); // Disable smoothing
                        imageView.setCache(false);
                        backButton.setGraphic(imageView);
                    }
                });

            } catch (Exception e) {
                logger.warn("Could not load back icon: " + e.getMessage());
            }
        });
    }

    /**
     * Setup lightweight validation without complex visual feedback
     */
    private void setupLightweightValidation() {
        // Simple focus-based validation - less resource intensive
        if (clientNameField != null) {
            // Marks the name field invalid only when it loses focus while blank; gaining focus, or
            // leaving with text, marks it valid. These classes are visual only; the save is gated
            // by performQuickValidation.
            clientNameField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // newVal is the new focus state, so !newVal means focus was just lost.
                if (!newVal && clientNameField.getText().trim().isEmpty()) {
                    clientNameField.getStyleClass().removeAll("is-valid");
                    if (!clientNameField.getStyleClass().contains("is-invalid")) {
                        clientNameField.getStyleClass().add("is-invalid");
                    }
                } else {
                    clientNameField.getStyleClass().removeAll("is-invalid");
                    if (!clientNameField.getStyleClass().contains("is-valid")) {
                        clientNameField.getStyleClass().add("is-valid");
                    }
                }
            });
        }

        if (clientPhoneField != null) {
            // Same focus-loss rule for the phone field; it checks presence only, not format.
            clientPhoneField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal && clientPhoneField.getText().trim().isEmpty()) {
                    clientPhoneField.getStyleClass().removeAll("is-valid");
                    if (!clientPhoneField.getStyleClass().contains("is-invalid")) {
                        clientPhoneField.getStyleClass().add("is-invalid");
                    }
                } else {
                    clientPhoneField.getStyleClass().removeAll("is-invalid");
                    if (!clientPhoneField.getStyleClass().contains("is-valid")) {
                        clientPhoneField.getStyleClass().add("is-valid");
                    }
                }
            });
        }

        // Add address validation
        if (clientAddressField != null) {
            // Same rule for the address, which performQuickValidation also requires.
            clientAddressField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal && clientAddressField.getText().trim().isEmpty()) {
                    clientAddressField.getStyleClass().removeAll("is-valid");
                    if (!clientAddressField.getStyleClass().contains("is-invalid")) {
                        clientAddressField.getStyleClass().add("is-invalid");
                    }
                } else {
                    clientAddressField.getStyleClass().removeAll("is-invalid");
                    if (!clientAddressField.getStyleClass().contains("is-valid")) {
                        clientAddressField.getStyleClass().add("is-valid");
                    }
                }
            });
        }
    }

    // ===== BUSINESS LOGIC METHODS =====

    private void updateClientFieldsBasedOnType(String clientType) {
        // The individual type shows the national ID and marital status sections; the company type
        // shows the commercial register section. The hidden section's values are cleared so
        // createClientFromFields does not save data the user can no longer see.
        boolean isIndividual = "فرد".equals(clientType);

        // Show/hide National ID field along with its container
        setFieldVisibility(nationalIdContainer, isIndividual);

        // Show/hide Commercial Register field along with its container
        setFieldVisibility(commercialRegisterContainer, !isIndividual);

        // Show/hide Marital Status group along with its container
        setFieldVisibility(maritalStatusContainer, isIndividual);

        // Clear hidden field values to avoid confusion
        if (isIndividual) {
            // If individual, clear commercial register field
            if (clientCommercialRegisterField != null) {
                // Clearing happens on every type change, so switching from company to individual
                // and back loses the typed register number.
                clientCommercialRegisterField.clear();
            }
        } else {
            // If company, clear national ID field and deselect marital status
            if (clientNationalIdField != null) {
                clientNationalIdField.clear();
            }
            // Clear marital status selection for companies
            if (clientStatusToggleGroup != null) {
                // selectToggle(null) leaves no radio selected, so createClientFromFields records a
                // null marital status for companies.
                clientStatusToggleGroup.selectToggle(null);
            }
        }
    }

    /**
     * Visibility and managed are changed together; a hidden but still managed node would keep its
     * empty space in the layout.
     */
    private void setFieldVisibility(Node container, boolean visible) {
        if (container != null) {
            container.setVisible(visible);
            container.setManaged(visible);
        }
    }

    /**
     * Returns to the client list when the session says this screen was opened from there,
     * otherwise to the main view; blocked while a save runs.
     */
    private void handleBackButton(ActionEvent event) {
        if (isProcessing.get()) {
            showLightAlert("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        // Check if we came from ClientListView
        SessionManager sessionManager = SessionManager.getInstance();
        // The origin is read from shared session data, which other screens set before opening this
        // one.
        Object origin = sessionManager.getSessionData("navigationOrigin");

        // The constant goes first, so a missing origin (null) falls through to the main view
        // without an exception.
        if ("ClientListView".equals(origin)) {
            // Navigate back to client list
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/client-listview.fxml"));
                Parent clientListView = loader.load();
                Scene scene = new Scene(clientListView);

                Stage currentStage = (Stage) backButton.getScene().getWindow();
                currentStage.setScene(scene);
                currentStage.setTitle("قائمة الموكلين");
            } catch (Exception e) {
                logger.error("Failed to navigate to client list view", e);
                showLightAlert("خطأ", "حدث خطأ أثناء العودة إلى قائمة الموكلين");
            }
        } else {
            // Default behavior - go to main view
            navigateToMainView();
        }
    }

    /**
     * compareAndSet lets only one save start; a second click while the flag is true shows a
     * warning. Every exit path clears the flag, either here or in the task's handlers.
     */
    private void handleSaveClient(ActionEvent event) {
        // الحماية من النقرات المتكررة
        if (!isProcessing.compareAndSet(false, true)) {
            showLightAlert("تحذير", "العملية قيد التنفيذ، يرجى الانتظار");
            return;
        }

        try {
            // Required-field checks run on the JavaFX thread before any background work, and
            // failure releases the flag at once.
            if (!performQuickValidation()) {
                isProcessing.set(false);
                return;
            }

            // Disables the save button and changes its caption until a handler below restores it.
            setLoadingState(true); // يغيّر النص إلى "جاري الحفظ..."

            Task<Void> saveTask = createSaveTask();

            // Task handlers already run on the JavaFX thread; runLater queues the work after the
            // current event. The button and flag are restored before the navigation dialog opens.
            saveTask.setOnSucceeded(e -> Platform.runLater(() -> {
                setLoadingState(false); // يعيد النص الأصلي
                isProcessing.set(false);
                // Marking step 1 complete here, instead of inside the task, keeps the style-class
                // change on the JavaFX thread.
                markStepCompleted(1);
                showSuccessDialogWithNavigation("حفظ البيانات", "تم حفظ البيانات");
            }));

            // The task's exception is passed to handleSaveError, which picks the dialog title from
            // its type and cause.
            saveTask.setOnFailed(e -> Platform.runLater(() -> {
                setLoadingState(false); // يعيد النص الأصلي
                isProcessing.set(false);
                Throwable exception = saveTask.getException();
                logger.error("Save task failed", exception);
                handleSaveError(exception);
            }));

            // Queued on the single worker, so it waits behind any icon load already submitted.
            executorService.submit(saveTask);

        } catch (Exception e) {
            // Reached only if building or submitting the task throws; the task itself reports
            // errors through setOnFailed.
            isProcessing.set(false);
            setLoadingState(false); // يعيد النص الأصلي
            logger.error("Error in handleSaveClient", e);
            showLightAlert("خطأ", "حدث خطأ غير متوقع");
        }
    }

    /**
     * Lets the user pick several files and adds the new ones to the list, which is copied into the
     * client's folder only when the client is saved.
     */
    private void handleAttachFiles(ActionEvent event) {
        if (isProcessing.get()) {
            showLightAlert("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("اختر المرفقات");

            // Clear any existing filters and use all files consistently
            fileChooser.getExtensionFilters().clear();
            // A single catch-all filter, so the chooser offers every file type.
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
            );

            Stage stage = (Stage) attachFileButton.getScene().getWindow();
            // The chooser returns null when the user cancels, which the check below treats like an
            // empty selection.
            List<File> files = fileChooser.showOpenMultipleDialog(stage);

            if (files != null && !files.isEmpty()) {
                int addedCount = 0;
                int duplicateCount = 0;

                for (File file : files) {
                    // Check if file is not already attached
                    if (!attachedFiles.contains(file)) {
                        // File equality compares abstract paths, so choosing the same path twice
                        // counts as a duplicate. Example: selecting three files of which one is
                        // already attached adds two and reports one ignored.
                        attachedFiles.add(file);
                        addedCount++;
                        logger.info("File attached: {} (Size: {} bytes)", file.getName(), file.length());
                    } else {
                        duplicateCount++;
                    }
                }

                updateFileCounterLabel();

                // Show accurate feedback message
                if (addedCount > 0) {
                    // The message appears only when at least one file was added; the ignored count
                    // is appended only when non-zero.
                    String message = String.format("تم إضافة %d ملف(ات)", addedCount);
                    if (duplicateCount > 0) {
                        message += String.format(" (تم تجاهل %d ملف مكرر)", duplicateCount);
                    }

                    logger.info("Files attached: {}, Total: {}", addedCount, attachedFiles.size());
                    showLightAlert("إضافة ملفات", message);
                } else if (duplicateCount > 0) {
                    showLightAlert("تنبيه", "جميع الملفات المحددة موجودة مسبقاً");
                }
            }

        } catch (Exception e) {
            logger.error("Error attaching files", e);
            showLightAlert("خطأ", "حدث خطأ أثناء إرفاق الملفات: " + e.getMessage());
        }
    }

    /**
     * Builds a search-and-page dialog over displayedClientsList, waits for the user to pick a
     * client, and passes the pick to handleClientSelected. Search, paging and list state live in
     * instance fields, so they carry over between openings of the dialog.
     */
    private void showClientSelectionDialog() {
        try {
            // Create the modern dialog
            Dialog<Client> dialog = new Dialog<>();
            dialog.setTitle("اختر موكل موجود");
            dialog.setHeaderText("اختر موكل من القائمة لإضافة قضية جديدة");

            // Create the main content
            VBox content = new VBox(15);
            content.setPadding(new Insets(20));
            content.setPrefWidth(500);


            // Search controls
            TextField searchField = new TextField();
            searchField.setPromptText("البحث عن موكل...");
            searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");

            // Client list view
            ListView<Client> clientListView = new ListView<>();
            // The dialog shows the shared field list, so every page load below updates this view
            // directly.
            clientListView.setItems(displayedClientsList);
            clientListView.setPrefHeight(300);
            clientListView.setStyle("-fx-font-size: 14px;");

            // Custom cell factory for better display
            clientListView.setCellFactory(listView -> new ListCell<Client>() {
                @Override
                protected void updateItem(Client client, boolean empty) {
                    // super.updateItem must run first so the cell's empty and item state are set
                    // before the graphic is replaced.
                    super.updateItem(client, empty);
                    // Recycled cells can become empty, so text and graphic are cleared to avoid
                    // showing an earlier client.
                    if (empty || client == null) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        HBox cellContent = new HBox(10);
                        cellContent.setAlignment(Pos.CENTER_LEFT);
                        cellContent.setPadding(new Insets(5));

                        // Client info
                        VBox clientInfo = new VBox(2);
                        Label nameLabel = new Label(client.getName());
                        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
                        Label phoneLabel = new Label(client.getPhone());
                        phoneLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
                        clientInfo.getChildren().addAll(nameLabel, phoneLabel);

                        cellContent.getChildren().addAll(clientInfo);
                        setGraphic(cellContent);
                    }
                }
            });

            // Pagination controls
            HBox paginationBox = new HBox(10);
            paginationBox.setAlignment(Pos.CENTER);

            Button prevButton = new Button("السابق");
            prevButton.setStyle("-fx-font-size: 12px;");
            // Previous and next change currentClientOffset and reload; the label showing the page
            // number is updated by search changes and the first load.
            prevButton.setOnAction(e -> loadPreviousClientPage());

            Button nextButton = new Button("التالي");
            nextButton.setStyle("-fx-font-size: 12px;");
            nextButton.setOnAction(e -> loadNextClientPage());

            Label pageLabel = new Label();
            pageLabel.setStyle("-fx-font-size: 12px;");

            paginationBox.getChildren().addAll(prevButton, pageLabel, nextButton);

            // Search functionality
            searchField.textProperty().addListener((observable, oldText, newText) -> {
                if (newText != null && !newText.trim().isEmpty()) {
                    // Each keystroke starts a new search: the term is lower-cased and trimmed, and
                    // blank input returns to the unfiltered page query.
                    currentClientSearchTerm = newText.toLowerCase().trim();
                } else {
                    currentClientSearchTerm = "";
                }
                // Offset, list and more-flag are reset before loading, so the first page of the
                // new search replaces the old results instead of being appended.
                currentClientOffset = 0;
                displayedClientsList.clear();
                hasMoreClients = true;
                loadClientsPageForDialog();
                updatePageLabel(pageLabel);
            });

            // Add components to content
            content.getChildren().addAll(
                    new Label("البحث عن موكل:"),
                    searchField,
                    new Separator(),
                    clientListView,
                    paginationBox
            );

            // Set dialog content
            dialog.getDialogPane().setContent(content);

            // Add buttons
            ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

            // Enable/disable select button based on selection
            Button selectButton = (Button) dialog.getDialogPane().lookupButton(selectButtonType);
            // The select button stays disabled until a list row is selected, so the converter
            // below cannot return null for it.
            selectButton.setDisable(true);

            clientListView.getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldClient, newClient) -> {
                        selectButton.setDisable(newClient == null);
                    }
            );

            // Convert result
            dialog.setResultConverter(dialogButton -> {
                // Only the select button yields a client; cancel or closing the window yields
                // null, which showAndWait returns as an empty Optional.
                if (dialogButton == selectButtonType) {
                    return clientListView.getSelectionModel().getSelectedItem();
                }
                return null;
            });

            // Load initial data
            loadClientsPageForDialog();
            // The first page is loaded before the dialog opens, using whatever offset and search
            // term remain from the last opening.
            updatePageLabel(pageLabel);

            // Show dialog and handle result
            Optional<Client> result = dialog.showAndWait();

            // handleClientSelected runs only after the dialog has closed, so the info dialog never
            // stacks on top of this one.
            result.ifPresent(this::handleClientSelected);

        } catch (Exception e) {
            logger.error("Error showing client selection dialog", e);
            showLightAlert("خطأ", "حدث خطأ أثناء فتح نافذة اختيار الموكل");
        }
    }

    /**
     * Fetches one page of PAGE_SIZE clients, from the search query when a term is set, runs on the
     * calling thread, drops entries without a positive id, then replaces or extends the dialog
     * list.
     */
    private void loadClientsPageForDialog() {
        // Skips the request if a load is already running, so a re-entrant call cannot issue a
        // second query.
        if (isLoadingClients) return;

        isLoadingClients = true;

        try {
            List<Client> clients;

            // The blank term selects the plain page query; any other term uses the search query
            // with the same offset and page size.
            if (currentClientSearchTerm.isEmpty()) {
                clients = legalDAO.getClientsPage(currentClientOffset, PAGE_SIZE);
            } else {
                clients = legalDAO.searchClients(currentClientSearchTerm, currentClientOffset, PAGE_SIZE);
            }

            // Filter out invalid clients
            clients = clients.stream()
                    .filter(client -> client.getId() > 0)
                    .collect(Collectors.toList());

            // Offset 0 replaces the list, while a later offset appends, so moving forward adds
            // rows under the earlier ones. For example, loading offset 20 after offset 0 shows up
            // to 40 rows.
            if (currentClientOffset == 0) {
                displayedClientsList.setAll(clients);
            } else {
                displayedClientsList.addAll(clients);
            }

            // A full page means more may follow. Example: 20 rows at offset 0 keeps paging open,
            // while 7 rows at offset 20 stops it.
            hasMoreClients = clients.size() >= PAGE_SIZE;

        } catch (SQLException e) {
            logger.error("Error loading clients for dialog", e);
            showLightAlert("خطأ", "فشل في تحميل قائمة الموكلين");
        } finally {
            // The guard is cleared in finally, so an error in one load does not block later ones.
            isLoadingClients = false;
        }
    }

    /**
     * Moves forward one page only when the last load came back full.
     */
    private void loadNextClientPage() {
        if (!hasMoreClients) return;
        currentClientOffset += PAGE_SIZE;
        loadClientsPageForDialog();
    }

    /**
     * Steps back one page, clamped at 0. Returning to offset 0 takes the replace branch of the
     * loader, which resets the list to the first page.
     */
    private void loadPreviousClientPage() {
        if (currentClientOffset <= 0) return;
        currentClientOffset = Math.max(0, currentClientOffset - PAGE_SIZE);
        loadClientsPageForDialog();
    }

    /**
     * Page number is offset divided by page size plus one; offset 40 with PAGE_SIZE 20 shows page
     * 3.
     */
    private void updatePageLabel(Label pageLabel) {
        int pageNumber = (currentClientOffset / PAGE_SIZE) + 1;
        pageLabel.setText("الصفحة " + pageNumber);
    }

    /**
     * A null client, from a cancelled dialog, is ignored.
     */
    private void handleClientSelected(Client client) {
        if (client == null) return;

        // Show client info dialog
        showClientInfoDialog(client);
    }

    /**
     * Shows the chosen client's details with four action buttons. The chosen action either loads
     * the client into this form for updating or prepares a session and moves to another screen.
     */
    private void showClientInfoDialog(Client client) {
        try {
            Stage currentStage = (Stage) backButton.getScene().getWindow();

            // Create dialog
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle("بيانات الموكل");
            dialog.setHeaderText(null); // Remove default header
            // Owned by this form's window and application-modal, so the form cannot be used until
            // a choice is made.
            dialog.initOwner(currentStage);
            dialog.initModality(Modality.APPLICATION_MODAL);

            // Main content container
            VBox content = new VBox(20);
            content.setAlignment(Pos.CENTER);
            content.setPadding(new Insets(30));
            content.setStyle("-fx-background-color: -bg-main;");

            // Client icon
            Label clientIcon = new Label("👤");
            clientIcon.setStyle("-fx-font-size: 48px;");

            // Client name header
            Label clientNameLabel = new Label(client.getName() != null ? client.getName() : "غير محدد");
            clientNameLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

            // Client type badge
            Label clientTypeLabel = new Label(client.getClientType() != null ? client.getClientType() : "فرد");
            clientTypeLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-on-primary; -fx-background-color: -primary-color; -fx-padding: 4px 14px; -fx-background-radius: 12px;");

            // Information grid with icons
            GridPane dataGrid = new GridPane();
            dataGrid.setHgap(20);
            dataGrid.setVgap(12);
            dataGrid.setPadding(new Insets(20));
            dataGrid.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-radius: 10px; -fx-background-radius: 10px;");
            dataGrid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            // row increases only when a line is added, so the optional rows pack without gaps.
            int row = 0;
            // Phone and address rows are always shown, with addInfoRow's fallback text when they
            // are empty; the other rows appear only when they have a value.
            addInfoRow(dataGrid, "📱 الهاتف:", client.getPhone(), row++);
            if (client.getSecondaryPhone() != null && !client.getSecondaryPhone().isEmpty()) {
                addInfoRow(dataGrid, "📞 هاتف ثانوي:", client.getSecondaryPhone(), row++);
            }
            addInfoRow(dataGrid, "📍 العنوان:", client.getAddress(), row++);
            if (client.getEmail() != null && !client.getEmail().isEmpty()) {
                addInfoRow(dataGrid, "✉️ البريد:", client.getEmail(), row++);
            }
            if (client.getNationalId() != null && !client.getNationalId().isEmpty()) {
                addInfoRow(dataGrid, "🪪 رقم الهوية:", client.getNationalId(), row++);
            }
            if (client.getCommercialRegister() != null && !client.getCommercialRegister().isEmpty()) {
                addInfoRow(dataGrid, "📋 السجل التجاري:", client.getCommercialRegister(), row++);
            }
            if (client.getMaritalStatus() != null && !client.getMaritalStatus().isEmpty()) {
                addInfoRow(dataGrid, "💍 الحالة الاجتماعية:", client.getMaritalStatus(), row++);
            }

            // Question text
            Label questionLabel = new Label("ماذا تريد أن تفعل؟");
            questionLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #495057; -fx-font-weight: bold;");

            // Create two rows of buttons
            // First row: Update and Lawsuit
            HBox buttonsRow1 = new HBox(12);
            buttonsRow1.setAlignment(Pos.CENTER);

            Button updateButton = new Button("تحديث بيانات الموكل");
            updateButton.setStyle("-fx-background-color: #ffc107; -fx-text-fill: #212529; -fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; -fx-background-radius: 8px; -fx-cursor: hand;");
            updateButton.setGraphic(createButtonIcon("@icons/edit.png"));
            // Each custom button sets a string result and closes the dialog; the switch below acts
            // on that string.
            updateButton.setOnAction(e -> {
                dialog.setResult("update");
                dialog.close();
            });

            Button lawsuitButton = new Button("إضافة قضية");
            lawsuitButton.setStyle("-fx-background-color: #0d6efd; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; -fx-background-radius: 8px; -fx-cursor: hand;");
            lawsuitButton.setGraphic(createButtonIcon("@icons/action.png"));
            lawsuitButton.setOnAction(e -> {
                dialog.setResult("lawsuit");
                dialog.close();
            });

            buttonsRow1.getChildren().addAll(updateButton, lawsuitButton);

            // Second row: Commercial and Company
            HBox buttonsRow2 = new HBox(12);
            buttonsRow2.setAlignment(Pos.CENTER);

            Button commercialButton = new Button("إضافة سجل تجاري");
            commercialButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; -fx-background-radius: 8px; -fx-cursor: hand;");
            commercialButton.setGraphic(createButtonIcon("@icons/commercial.png"));
            commercialButton.setOnAction(e -> {
                dialog.setResult("commercial");
                dialog.close();
            });

            Button companyButton = new Button("إضافة تأسيس شركة");
            companyButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; -fx-background-radius: 8px; -fx-cursor: hand;");
            companyButton.setGraphic(createButtonIcon("@icons/company-establishment.png"));
            companyButton.setOnAction(e -> {
                dialog.setResult("company");
                dialog.close();
            });

            buttonsRow2.getChildren().addAll(commercialButton, companyButton);

            // Add all to content
            content.getChildren().addAll(
                    clientIcon,
                    clientNameLabel,
                    clientTypeLabel,
                    new Separator(),
                    dataGrid,
                    new Separator(),
                    questionLabel,
                    buttonsRow1,
                    buttonsRow2
            );

            // Set dialog content
            DialogPane dialogPane = dialog.getDialogPane();
            // Default button types are removed below, so the custom buttons in the content are the
            // only way to choose an action.
            dialogPane.setContent(content);
            dialogPane.setPrefWidth(580);
            dialogPane.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #1a237e; -fx-border-width: 2px; -fx-border-radius: 12px; -fx-background-radius: 12px;");

            // Remove default buttons (we're using custom buttons in content)
            dialogPane.getButtonTypes().clear();

            // Show dialog and handle result
            dialog.showAndWait().ifPresent(result -> {
                // Each case except update starts a session for the client before leaving, so the
                // next screen finds it in SessionManager and CommonObjects.
                switch (result) {
                    case "lawsuit":
                        // Go to add litigants
                        prepareClientSession(client);
                        navigateToAddLitigantsWithStage();
                        break;
                    // Sets existingClient so the next save updates this client's row, fills the
                    // form and loads its saved powers of attorney without leaving the screen.
                    case "update":
                        // Set the selected client as existing client for editing
                        existingClient = client;
                        // Fill fields with selected client data
                        fillFieldsWithClientData(client);
                        // Enable fields for editing
                        setFieldsEditable(true);
                        // Load POAs for this client
                        loadClientPowerOfAttorneysForSelectedClient(client);
                        logger.info("Client data loaded for editing: {} (ID: {})", client.getName(), client.getId());
                        // Stay on the same page - don't navigate
                        break;
                    // Same session preparation as the lawsuit action, followed by navigation to
                    // the commercial register screen.
                    case "commercial":
                        // Navigate to commercial register
                        prepareClientSession(client);
                        navigateToCommercialRegister();
                        break;
                    case "company":
                        // Navigate to company establishment
                        prepareClientSession(client);
                        navigateToCompanyEstablishment();
                        break;
                }
            });

        } catch (Exception e) {
            logger.error("Error showing client info dialog", e);
            showLightAlert("خطأ", "حدث خطأ أثناء عرض بيانات الموكل");
        }
    }

    /**
     * Adds a label and value pair to the given grid row, with the value in column 1; a null or
     * empty value shows a fallback word.
     */
    private void addInfoRow(GridPane grid, String label, String value, int row) {
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");

        Label valueNode = new Label(value != null && !value.isEmpty() ? value : "غير محدد");
        valueNode.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary;");

        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }

    /**
     * Copies a client into the form. The type radio is set before the ID fields, because changing
     * the type fires the listener that clears the fields of the other type; filling the IDs
     * afterwards keeps the loaded values.
     */
    private void fillFieldsWithClientData(Client client) {
        // Fill in all form fields with the selected client's data
        clientNameField.setText(client.getName());
        // Setting null text on a TextField gives an empty field, so missing optional values show
        // as blank.
        clientPhoneField.setText(client.getPhone());
        clientAddressField.setText(client.getAddress());
        clientSecondaryPhoneField.setText(client.getSecondaryPhone());
        clientEmailField.setText(client.getEmail());

        // Set client type
        if ("فرد".equals(client.getClientType())) {
            // An unrecognised type string leaves the current type selection unchanged.
            clientTypeIndividualRadio.setSelected(true);
        } else if ("شركة".equals(client.getClientType())) {
            clientTypeCompanyRadio.setSelected(true);
        }

        // Set marital status if applicable
        if (clientStatusToggleGroup != null) {
            // An unrecognised or null marital status leaves whatever radio was selected before;
            // for companies the type change above has already cleared it.
            if ("أعزب".equals(client.getMaritalStatus())) {
                clientStatusSingleRadio.setSelected(true);
            } else if ("متزوج".equals(client.getMaritalStatus())) {
                clientStatusMarriedRadio.setSelected(true);
            } else if ("مطلق".equals(client.getMaritalStatus())) {
                clientStatusDivorcedRadio.setSelected(true);
            } else if ("أرمل".equals(client.getMaritalStatus())) {
                clientStatusWidowedRadio.setSelected(true);
            }
        }

        // Fill other fields
        clientNationalIdField.setText(client.getNationalId());
        // Both ID fields are filled regardless of type; the type-change listener ran earlier, so
        // it does not clear these values.
        clientCommercialRegisterField.setText(client.getCommercialRegister());

        // Set client source
        if (clientSourceOfficeRadio != null && clientSourceExternalRadio != null) {
            // Visibility is set directly here, since the source listener only fires when the
            // selection actually changes.
            if ("مصدر خارجي".equals(client.getClientSource())) {
                clientSourceExternalRadio.setSelected(true);
                setFieldVisibility(externalSourceContainer, true);
                if (externalSourceField != null) {
                    externalSourceField.setText(client.getExternalSource());
                }
            } else {
                clientSourceOfficeRadio.setSelected(true);
                setFieldVisibility(externalSourceContainer, false);
            }
        }
    }

    /**
     * Starts a new lawsuit session, puts the client on the session builder if one exists, and
     * publishes the client id and object to the static holders read by later steps.
     */
    private void prepareClientSession(Client client) {
        // Start a new session with the existing client
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.startNewLawsuitSession();

        if (sessionManager.getCurrentBuilder() != null) {
            sessionManager.getCurrentBuilder().setClient(client);
        }

        // Set as current client for step navigation
        StepStatusManager.setCurrentClientId(client.getId());
        CommonObjects.currentClient = client;

        logger.info("Session prepared for client: {} (ID: {})", client.getName(), client.getId());
    }

    /**
     * Replaces the saved list with the selected client's records and redraws; pending records are
     * kept. On a database error the old list stays and the error is only logged.
     */
    private void loadClientPowerOfAttorneysForSelectedClient(Client client) {
        try {
            // Load POAs for the selected client
            clientPowerOfAttorneys = legalDAO.getPowerOfAttorneysByClientId(client.getId());
            refreshPoaDisplay();
        } catch (SQLException e) {
            logger.error("Error loading client POAs", e);
        }
    }

    /**
     * Always queued with runLater, so it works from any thread and never blocks the caller; the
     * alert itself waits for the user once it is shown.
     */
    private void showLightAlert(String title, String message) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Apply lighter styling
                DialogPane dialogPane = alert.getDialogPane();
                // Removes any drop shadow effect from the alert's root when its scene exists.
                if (dialogPane != null && dialogPane.getScene() != null) {
                    dialogPane.getScene().getRoot().setStyle("-fx-effect: none;");
                }

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Shows the alert and blocks directly, without runLater, so it must be called on the JavaFX
     * thread, as the form callbacks are.
     */
    private void showSuccessAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // Make fields editable/read-only
    private void setFieldsEditable(boolean editable) {
        // Text fields are toggled through setEditable, so they stay focusable and selectable while
        // read-only.
        if (clientNameField != null) clientNameField.setEditable(editable);
        if (clientPhoneField != null) clientPhoneField.setEditable(editable);
        if (clientAddressField != null) clientAddressField.setEditable(editable);
        if (clientSecondaryPhoneField != null) clientSecondaryPhoneField.setEditable(editable);
        if (clientEmailField != null) clientEmailField.setEditable(editable);
        if (clientNationalIdField != null) clientNationalIdField.setEditable(editable);
        if (clientCommercialRegisterField != null) clientCommercialRegisterField.setEditable(editable);

        // For radio buttons, we need to disable them instead
        if (clientTypeIndividualRadio != null) clientTypeIndividualRadio.setDisable(!editable);
        // RadioButton has no editable property, so the radios are disabled instead.
        if (clientTypeCompanyRadio != null) clientTypeCompanyRadio.setDisable(!editable);
        if (clientStatusSingleRadio != null) clientStatusSingleRadio.setDisable(!editable);
        if (clientStatusMarriedRadio != null) clientStatusMarriedRadio.setDisable(!editable);
        if (clientStatusDivorcedRadio != null) clientStatusDivorcedRadio.setDisable(!editable);
        if (clientStatusWidowedRadio != null) clientStatusWidowedRadio.setDisable(!editable);
        if (clientSourceOfficeRadio != null) clientSourceOfficeRadio.setDisable(!editable);
        if (clientSourceExternalRadio != null) clientSourceExternalRadio.setDisable(!editable);
        if (externalSourceField != null) externalSourceField.setEditable(editable);
    }

    /**
     * Opens the existing-client picker.
     */
    private void handleSelectExistingClient(ActionEvent event) {
        showClientSelectionDialog();
    }

// ===== UTILITY METHODS =====

    private String formatFileSize(long sizeInBytes) {
        // Uses binary units with two decimals. Examples: 512 gives 512 B, 1536 gives 1.50 KB, and
        // 5,242,880 gives 5.00 MB. The integer limits stay within int range, the largest being
        // 1,073,741,824.
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        } else if (sizeInBytes < 1024 * 1024) {
            return String.format("%.2f KB", sizeInBytes / 1024.0);
        } else if (sizeInBytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", sizeInBytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", sizeInBytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Resets each field that is present, restores office as the source with its external field
     * hidden, and returns the type to individual with no marital status.
     */
    private void clearClientFields() {
        if (clientNameField != null) clientNameField.clear();
        if (clientPhoneField != null) clientPhoneField.clear();
        if (clientSecondaryPhoneField != null) clientSecondaryPhoneField.clear();
        if (clientEmailField != null) clientEmailField.clear();
        if (clientAddressField != null) clientAddressField.clear();
        if (clientNationalIdField != null) clientNationalIdField.clear();
        if (clientCommercialRegisterField != null) clientCommercialRegisterField.clear();
        if (externalSourceField != null) externalSourceField.clear();

        // Hiding the external container here covers the case where office was already selected,
        // when the listener would not fire.
        if (clientSourceOfficeRadio != null) clientSourceOfficeRadio.setSelected(true);
        setFieldVisibility(externalSourceContainer, false);

        // If company was selected, this change fires the type listener, which restores the
        // individual layout.
        if (clientTypeIndividualRadio != null) clientTypeIndividualRadio.setSelected(true);
        if (clientStatusToggleGroup != null) clientStatusToggleGroup.selectToggle(null); // Clear marital status selection
    }

    /**
     * Disabling the button while loading is a second guard against double saves, besides
     * isProcessing.
     */
    private void setLoadingState(boolean loading) {
        if (saveClientButton != null) {
            saveClientButton.setDisable(loading);
            saveClientButton.setText(loading ? LOADING_TEXT : DEFAULT_TEXT);
        }
    }

    /**
     * Chooses a title, message and details text from the exception and shows the error dialog. SQL
     * and IO errors are recognised by the exception's cause, and validation errors by the
     * exception's own type.
     */
    private void handleSaveError(Throwable exception) {
        String title = "فشل في حفظ بيانات الموكل";
        String message = "حدث خطأ أثناء حفظ بيانات الموكل";
        String details = "";

        // Only the cause is inspected for SQL and IO errors, so an exception of either type that
        // has no cause falls to the last branch with its own message.
        if (exception.getCause() instanceof SQLException) {
            title = "خطأ في قاعدة البيانات";
            message = "فشل في حفظ بيانات الموكل في قاعدة البيانات";
            details = "تفاصيل الخطأ: " + exception.getCause().getMessage();
        } else if (exception.getCause() instanceof IOException) {
            title = "خطأ في الملفات";
            message = "فشل في حفظ مرفقات الموكل";
            details = "تفاصيل الخطأ: " + exception.getCause().getMessage();
        } else if (exception instanceof IllegalArgumentException) {
            // Validation errors from createSaveTask carry their message text, which becomes the
            // header; for example an invalid email shows that validator message.
            title = "بيانات غير صحيحة";
            message = exception.getMessage();
            details = "يرجى التحقق من البيانات المدخلة وإعادة المحاولة";
        } else {
            details = "تفاصيل الخطأ: " + exception.getMessage();
        }

        showSaveErrorDialog(title, message, details);
    }

    /**
     * Shows the number of attached files with their total size in the Arabic count form, and a
     * tooltip listing each file, cleared when the list is empty.
     */
    private void updateFileCounterLabel() {
        if (fileCounterLabel != null) {
            int count = attachedFiles.size();
            String text;

            if (count == 0) {
                text = "لا توجد ملفات مرفقة";
            } else {
                // Calculate total size of attached files
                long totalSize = attachedFiles.stream().mapToLong(File::length).sum();

                // Same five-way count wording as the power-of-attorney labels. Example: three
                // files totalling 2,048 bytes give the count, a plural noun and 2.00 KB.
                if (count == 1) {
                    text = String.format("ملف واحد مرفق (%s)", formatFileSize(totalSize));
                } else if (count == 2) {
                    text = String.format("ملفان مرفقان (%s)", formatFileSize(totalSize));
                } else if (count <= 10) {
                    text = String.format("%d ملفات مرفقة (%s)", count, formatFileSize(totalSize));
                } else {
                    text = String.format("%d ملف مرفق (%s)", count, formatFileSize(totalSize));
                }
            }

            fileCounterLabel.setText(text);

            // Add tooltip with file names
            if (count > 0) {
                // File.length returns 0 for a file that no longer exists, so such a file shows as
                // 0 B instead of causing an error.
                StringBuilder tooltip = new StringBuilder("الملفات المرفقة:\n");
                for (File file : attachedFiles) {
                    tooltip.append("• ").append(file.getName())
                            .append(" (").append(formatFileSize(file.length())).append(")\n");
                }
                fileCounterLabel.setTooltip(new Tooltip(tooltip.toString()));
            } else {
                fileCounterLabel.setTooltip(null);
            }
        }
    }

    /**
     * A missing field counts as empty, so a required control absent from the FXML fails
     * validation.
     */
    private boolean isFieldEmpty(TextField field) {
        return field == null || field.getText().trim().isEmpty();
    }

    /**
     * Returns trimmed text, or null for a missing, null or blank field, so optional columns
     * receive null rather than empty strings.
     */
    private String getFieldText(TextField field) {
        if (field == null) return null;
        String text = field.getText();
        if (text == null) return null;
        text = text.trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Returns the text of the selected radio in a group, or null when nothing is selected or the
     * selected toggle is not a RadioButton.
     */
    private String getSelectedToggleText(ToggleGroup group) {
        if (group != null && group.getSelectedToggle() != null) {
            if (group.getSelectedToggle() instanceof RadioButton) {
                return ((RadioButton) group.getSelectedToggle()).getText();
            }
            if (group.getSelectedToggle() instanceof RadioButton) {
                return ((RadioButton) group.getSelectedToggle()).getText();
            }
        }
        return null;
    }

    // ===== OPTIMIZED UTILITY METHODS =====

    /**
     * Load image from cache or resources with proper error handling
     */
    private Image loadImageFromCache(String path) {
        // Caches images by resource path in a static map. When the loader returns null for a
        // missing or unreadable resource, computeIfAbsent stores nothing, so the next call tries
        // again.
        return imageCache.computeIfAbsent(path, key -> {
                    try (InputStream imageStream = getClass().getResourceAsStream(key)) {
                        if (imageStream != null) {
                            // The image is decoded at 18 by 18 while keeping its aspect ratio,
                            // with smoothing off, to match the back-button graphic size.
                            return new Image(imageStream, 18, 18, true, false);
                        } else {
                            logger.warn("Image not found: " + key);
                            // Returning null leaves no entry in the map, so the caller must handle
                            // a null image.
                            return null;
                        }
                    } catch (Exception e) {
                        logger.error("Failed to load image: " + key, e);
                        return null;
                    }
                }
        );
    }

    /**
     * Show a styled error dialog for save failures
     */
    private void showSaveErrorDialog(String title, String message, String details) {
        // Builds an error alert on the JavaFX thread: the message as header, then the details and
        // a fixed list of suggested actions, styled with a red border and an optional custom icon.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(message);

                // Details followed by suggested actions
                String fullContent = details;
                // The blank-line separator is added only when there are details, so an empty
                // details string does not leave two leading blank lines.
                if (!details.isEmpty()) {
                    fullContent += "\n\n";
                }
                fullContent += "الإجراءات المقترحة:\n" +
                        "• تحقق من صحة البيانات المدخلة\n" +
                        "• تأكد من اتصال قاعدة البيانات\n" +
                        "• حاول مرة أخرى بعد بضع ثوان\n" +
                        "• إذا استمر الخطأ، تواصل مع الدعم الفني";

                alert.setContentText(fullContent);
                alert.setResizable(true);

                // Set larger dialog size for better visibility
                alert.getDialogPane().setPrefWidth(550);
                // The alert is resizable and given a preferred size so long database messages
                // remain readable.
                alert.getDialogPane().setPrefHeight(350);

                // Apply styling to make it look like a Bootstrap 5 error alert
                DialogPane dialogPane = alert.getDialogPane();
                if (dialogPane != null) {
                    // Error styling with light red background
                    dialogPane.setStyle(
                            "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                    "-fx-font-size: 14px; " +
                                    "-fx-background-color: #fff5f5; " + // Light red background
                                    "-fx-border-color: #dc3545; " +   // Bootstrap danger red
                                    "-fx-border-width: 3px; " +
                                    "-fx-border-radius: 10px; " +
                                    "-fx-background-radius: 10px; " +
                                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                    );

                    // Style the header with Bootstrap 5 red color
                    if (dialogPane.getHeader() != null) {
                        // getHeader is non-null only when a custom header node is set, so with
                        // plain header text this styling is skipped.
                        dialogPane.getHeader().setStyle(
                                "-fx-font-weight: bold; " +
                                        "-fx-font-size: 18px; " +
                                        "-fx-text-fill: #dc3545; " +
                                        "-fx-padding: 10px;"
                        );
                    }

                    // Style the content area
                    dialogPane.setContentText(fullContent);
                    if (dialogPane.getContent() != null) {
                        dialogPane.getContent().setStyle(
                                "-fx-font-size: 13px; " +
                                        "-fx-text-fill: #495057; " + // Bootstrap 5 secondary text
                                        "-fx-padding: 15px;"
                        );
                    }

                    // Add error icon if available
                    try {
                        // A custom icon is used when the resource exists; otherwise the alert
                        // keeps its default error graphic.
                        InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/error-icon.png");
                        if (iconStream != null) {
                            Image errorIcon = new Image(iconStream);
                            ImageView iconView = new ImageView(errorIcon);
                            iconView.setFitWidth(64);
                            iconView.setFitHeight(64);
                            alert.setGraphic(iconView);
                        } else {
                            // If no custom icon, create a styled text icon
                            Label errorLabel = new Label("⚠");
                            errorLabel.setStyle(
                                    "-fx-font-size: 48px; " +
                                            "-fx-text-fill: #dc3545; " +
                                            "-fx-font-weight: bold;"
                            );
                            // The label is not attached, so the default error icon stays
                        }
                    } catch (Exception e) {
                        logger.error("Error setting error icon", e);
                        // Default error icon will be used
                    }
                }

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Show dialog with navigation options after successful client save
     */
    private void showSuccessDialogWithNavigation(String title, String message) {
        // Shows a choice of what to open next after a successful save and switches the stage to
        // that screen. Any result without its own case, including the save-only button, goes to
        // the main view.
        Platform.runLater(() -> {
            try {
                // The owner comes from backButton's window, so this must run while the form is
                // still in its scene.
                Stage currentStage = (Stage) backButton.getScene().getWindow();

                // Create custom dialog
                Dialog<String> dialog = new Dialog<>();
                dialog.setTitle("تم حفظ الموكل بنجاح");
                dialog.setHeaderText("اختر نوع الملف");
                dialog.initOwner(currentStage);
                dialog.initModality(Modality.APPLICATION_MODAL);

                // Create main content container with proper styling
                VBox content = new VBox(20);
                content.setAlignment(Pos.CENTER);
                content.setPadding(new Insets(30));
                content.setStyle("-fx-background-color: -bg-card;");

                // Success icon and message
                Label successIcon = new Label("✅");
                successIcon.setStyle("-fx-font-size: 48px; -fx-text-fill: -status-success;");

                Label successMessage = new Label("تم تسجيل الموكل بنجاح!");
                successMessage.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: -status-success;");

                // Navigation buttons
                Label selectLabel = new Label("اختر نوع الملف للمتابعة:");
                selectLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary;");

                // Main navigation buttons section
                HBox buttonsBox = new HBox(15);
                buttonsBox.setAlignment(Pos.CENTER);
                buttonsBox.setPadding(new Insets(20, 0, 0, 0));

                // Litigation button (Primary Action)
                Button lawsuitButton = new Button("ملف قضية");
                // These buttons use the app's own button classes rather than Bootstrap ones.
                lawsuitButton.getStyleClass().addAll("button", "primary-button");
                lawsuitButton.setGraphic(createButtonIcon("@icons/action.png"));
                lawsuitButton.setOnAction(e -> {
                    dialog.setResult("lawsuit");
                    dialog.close();
                });

                // Company button
                Button companyButton = new Button("تأسيس شركة");
                companyButton.getStyleClass().addAll("button", "secondary-button");
                companyButton.setGraphic(createButtonIcon("@icons/company-establishment.png"));
                companyButton.setOnAction(e -> {
                    dialog.setResult("company");
                    dialog.close();
                });

                // Commercial button
                Button commercialButton = new Button("سجل تجاري");
                commercialButton.getStyleClass().addAll("button", "secondary-button");
                commercialButton.setGraphic(createButtonIcon("@icons/commercial.png"));
                commercialButton.setOnAction(e -> {
                    dialog.setResult("commercial");
                    dialog.close();
                });

                buttonsBox.getChildren().addAll(lawsuitButton, companyButton, commercialButton);

                // Single "Save and Exit" button at the bottom
                HBox saveOnlyBox = new HBox();
                saveOnlyBox.setAlignment(Pos.CENTER);
                saveOnlyBox.setPadding(new Insets(10, 0, 0, 0));

                Button saveOnlyButton = new Button("حفظ بيانات الموكل فقط والخروج");
                saveOnlyButton.getStyleClass().addAll("button", "button-success");
                saveOnlyButton.setGraphic(createButtonIcon("@icons/save.png"));
                saveOnlyButton.setOnAction(e -> {
                    dialog.setResult("save-only");
                    dialog.close();
                });

                saveOnlyBox.getChildren().add(saveOnlyButton);

                // Add all components to content
                content.getChildren().addAll(
                        successIcon,
                        successMessage,
                        selectLabel,
                        buttonsBox,
                        saveOnlyBox
                );

                // Set dialog content
                DialogPane dialogPane = dialog.getDialogPane();
                dialogPane.setContent(content);
                dialogPane.setPrefWidth(550);
                dialogPane.setPrefHeight(380);

                // Apply styling
                dialogPane.setStyle("-fx-background-color: -bg-card; -fx-border-color: -status-success; -fx-border-width: 2px; -fx-border-radius: 12px; -fx-background-radius: 12px;");

                // Remove default buttons
                dialogPane.getButtonTypes().clear();

                // Show dialog and handle result
                dialog.showAndWait().ifPresent(result -> {
                    // The session was already set up by createSaveTask, so these cases navigate
                    // without calling prepareClientSession.
                    switch (result) {
                        case "lawsuit":
                            navigateToAddLitigantsWithStage();
                            break;
                        case "company":
                            navigateToCompanyEstablishment();
                            break;
                        case "commercial":
                            navigateToCommercialRegister();
                            break;
                        case "save-only":
                            // Navigate back to main menu
                            navigateToMainView();
                            break;
                        // The dialog has no standard buttons, so any other result string ends at
                        // the main view.
                        default:
                            navigateToMainView();
                            break;
                    }
                });

            } catch (Exception e) {
                logger.error("Error showing file type selection dialog", e);
            }
        });
    }

    /**
     * Create button icon helper method
     */
    private ImageView createButtonIcon(String iconPath) {
        // Turns an @-prefixed path into an absolute resource path under the demo package and loads
        // a 20 by 20 icon. Any load failure returns null, so the button shows its text without a
        // graphic.
        try {
            ImageView icon = new ImageView();
            icon.setFitHeight(20);
            icon.setFitWidth(20);

            // Convert @ path to actual resource path
            String actualPath = iconPath.replace("@", "/com/example/demo/");
            // Example: @icons/save.png becomes /com/example/demo/icons/save.png; replace swaps
            // every @ in the string, not just the leading one.
            icon.setImage(new Image(getClass().getResourceAsStream(actualPath)));
            return icon;
        } catch (Exception e) {
            logger.warn("Could not load icon: " + iconPath);
            return null;
        }
    }

    /**
     * Navigate to company establishment page
     */
    private void navigateToCompanyEstablishment() {
        // Loads the company-establishment screen into a new scene on the current stage, adding the
        // BootstrapFX stylesheet because a new scene starts without stylesheets.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-company-establishment.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);

            // Apply BootstrapFX styling
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

            // Replacing the scene drops this form; the new screen reads the client from the
            // session and static holders set earlier.
            currentStage.setScene(scene);

            logger.info("Successfully navigated to company establishment page");

        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showLightAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة");
        }
    }

    /**
     * Navigate to commercial register page
     */
    private void navigateToCommercialRegister() {
        // Same scene swap as the company screen, for the commercial register screen.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);

            // Apply BootstrapFX styling
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

            currentStage.setScene(scene);

            logger.info("Successfully navigated to commercial register page");

        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showLightAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري");
        }
    }

    /**
     * Shows the power-of-attorney container and add button, then loads saved records for the
     * client saved in this form; the load does nothing until a client has been saved.
     */
    private void showPoaSection() {
        // إظهار قسم التوكيلات
        if (poaContainer != null) {
            poaContainer.setVisible(true);
            poaContainer.setManaged(true);
        }

        if (addPoaButton != null) {
            addPoaButton.setVisible(true);
            addPoaButton.setDisable(false);
        }

        // تحميل التوكيلات (ستكون فارغة حتى حفظ العميل)
        loadClientPowerOfAttorneys();
    }

    /**
     * Gives each step container a hover scale to 1.05 with a white glow, reversed on exit; the two
     * transitions are built once per container and reused on every hover.
     */
    private void setupAdvancedHoverEffects() {
        // تأثيرات hover متقدمة للخطوات
        for (Node stepContainer : stepContainers) {

            // تأثير التحجيم
            ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), stepContainer);
            // setToX and setToY give absolute targets, so a hover that starts mid-animation still
            // ends exactly at 1.05 or 1.0.
            scaleUp.setToX(1.05);
            scaleUp.setToY(1.05);

            ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), stepContainer);
            scaleDown.setToX(1.0);
            scaleDown.setToY(1.0);

            // A new DropShadow is created on each entry and removed on exit, so no effect stays on
            // the node.
            stepContainer.setOnMouseEntered(e -> {
                scaleUp.play();

                // إضافة ظل متوهج
                DropShadow glow = new DropShadow();
                glow.setColor(Color.rgb(255, 255, 255, 0.6));
                glow.setRadius(20);
                stepContainer.setEffect(glow);
            });

            stepContainer.setOnMouseExited(e -> {
                scaleDown.play();
                stepContainer.setEffect(null);
            });
        }
    }

    /**
     * Animates the bar to newProgress with an eased 500 ms timeline and also runs a second
     * timeline that steps the value one percent every 10 ms.
     */
    private void updateProgressWithAnimation(double newProgress) {
        if (progressBar != null) {
            // رسم متحرك لشريط التقدم
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(progressBar.progressProperty(), progressBar.getProgress())),
                    new KeyFrame(Duration.millis(500),
                            new KeyValue(progressBar.progressProperty(), newProgress, Interpolator.EASE_BOTH))
            );

            timeline.play();

            // تحديث التقدم خطوة بخطوة بالنسبة المئوية
            int startPercent = (int) (progressBar.getProgress() * 100);
            int endPercent = (int) (newProgress * 100);
            Timeline textTimeline = new Timeline();
            // Example: going from 0.2 to 0.5 builds frames for 20 to 50 percent, 31 frames at 0 to
            // 300 ms, each setting the progress directly.
            for (int i = startPercent; i <= endPercent; i++) {
                int percent = i;
                KeyFrame frame = new KeyFrame(Duration.millis((i - startPercent) * 10),
                        e -> progressBar.setProgress(percent / 100.0));
                textTimeline.getKeyFrames().add(frame);
            }
            textTimeline.play();
        }
    }

    /**
     * Reads saved records for savedClient from the database into clientPowerOfAttorneys and
     * redraws the summary.
     */
    private void loadClientPowerOfAttorneys() {
        // Returns at once until a save in this form has produced savedClient.
        if (savedClient == null) return;

        try {
            // 1. جلب الوكالات من قاعدة البيانات
            clientPowerOfAttorneys = legalDAO.getPowerOfAttorneysByClientId(savedClient.getId());

            // 2. تحديث الواجهة (الدالة الموحدة ستقوم بكل شيء)
            refreshPoaDisplay();

        } catch (SQLException e) {
            logger.error("Error loading client POAs", e);
        }
    }

    /**
     * Marks a step container complete, with a pulse, a green glow and a fade-out/fade-in of its
     * description text. Without a .step-description child, only the style classes change.
     */
    private void animateStepCompletion(Node stepContainer, String newDescription) {
        // lookup searches the container and its descendants for the first node with that style
        // class; the cast assumes that node is a Label.
        Label descriptionLabel = (Label) stepContainer.lookup(".step-description");
        if (descriptionLabel == null) {
            // If no description label found, just update styling without animation
            stepContainer.getStyleClass().removeAll("step-pending", "step-active");
            stepContainer.getStyleClass().add("step-completed");
            return;
        }

        // Simplified animation for better performance
        ScaleTransition pulse = new ScaleTransition(Duration.millis(200), stepContainer);
        // setByX and setByY add 0.05 to the current scale; with two auto-reversed cycles the node
        // grows to 1.05 and returns over 400 ms.
        pulse.setByX(0.05); // Reduced scale for better performance
        pulse.setByY(0.05);
        // Two cycles with auto-reverse make one out-and-back pulse.
        pulse.setCycleCount(2); // Reduced cycles
        pulse.setAutoReverse(true);
        pulse.setInterpolator(Interpolator.EASE_OUT);

        // Simplified glow effect
        DropShadow glow = new DropShadow();
        glow.setColor(Color.rgb(40, 167, 69, 0.8));
        glow.setRadius(0);
        stepContainer.setEffect(glow);

        // The glow radius goes from 0 to 25 by 400 ms and back to 0 by 800 ms, which is the
        // longest part of the parallel animation.
        Timeline glowAnimation = new Timeline(
                new KeyFrame(Duration.millis(400), new KeyValue(glow.radiusProperty(), 25)),
                new KeyFrame(Duration.millis(800), new KeyValue(glow.radiusProperty(), 0))
        );

        // The effect is removed when the glow ends so the container does not keep an invisible
        // DropShadow.
        glowAnimation.setOnFinished(e -> stepContainer.setEffect(null));

        // Simplified text transition
        FadeTransition fadeOutText = new FadeTransition(Duration.millis(250), descriptionLabel);
        fadeOutText.setFromValue(1.0);
        fadeOutText.setToValue(0.0);

        // The text and classes change while the label is fully transparent, between fade out and
        // fade in, so the switch is not visible.
        fadeOutText.setOnFinished(e -> {
            descriptionLabel.setText(newDescription);

            // Batch class updates
            stepContainer.getStyleClass().removeAll("step-pending", "step-active");
            stepContainer.getStyleClass().add("step-completed");
        });

        FadeTransition fadeInText = new FadeTransition(Duration.millis(250), descriptionLabel);
        fadeInText.setFromValue(0.0);
        fadeInText.setToValue(1.0);

        SequentialTransition textAnimation = new SequentialTransition(fadeOutText, fadeInText);

        // Execute animations efficiently
        ParallelTransition allAnimations = new ParallelTransition(pulse, glowAnimation, textAnimation);
        // The pulse, glow and text sequence run together; the whole animation lasts 800 ms, set by
        // the glow timeline.
        allAnimations.play();
    }

    /**
     * Builds a new Client from the form without touching the database: required fields are trimmed
     * directly, optional ones go through getFieldText, and type, marital status and source come
     * from the radios. It runs on the worker thread inside createSaveTask.
     */
    private Client createClientFromFields() {
        Client client = new Client();
        // The id is carried over only for an existing client with a positive id, which is what
        // makes createSaveTask update instead of insert.
        if (existingClient != null && existingClient.getId() > 0) {
            client.setId(existingClient.getId());
        }
        // Basic information
        client.setName(clientNameField.getText().trim());
        // getText().trim() is used directly, on the assumption that performQuickValidation already
        // confirmed these three fields exist and are not blank.
        client.setPhone(clientPhoneField.getText().trim());
        client.setAddress(clientAddressField.getText().trim());

        // Optional fields
        client.setSecondaryPhone(getFieldText(clientSecondaryPhoneField));
        client.setEmail(getFieldText(clientEmailField));
        // Individual is the default; only a selected company radio changes the type.
        String clientType = "فرد";
        if (clientTypeCompanyRadio.isSelected()) {
            clientType = "شركة";
        }
        client.setClientType(clientType);

        // ID fields based on client type
        client.setNationalId(getFieldText(clientNationalIdField));
        // Both IDs are read regardless of type; the type listener has already cleared the one for
        // the other type, so it comes back as null.
        client.setCommercialRegister(getFieldText(clientCommercialRegisterField));

        // Marital status based on client type
        String maritalStatus = null;
        // No selected radio leaves maritalStatus null; each branch also checks for null so a
        // missing radio cannot throw.
        if (clientStatusSingleRadio != null && clientStatusSingleRadio.isSelected()) {
            maritalStatus = "أعزب";
        } else if (clientStatusMarriedRadio != null && clientStatusMarriedRadio.isSelected()) {
            maritalStatus = "متزوج";
        } else if (clientStatusDivorcedRadio != null && clientStatusDivorcedRadio.isSelected()) {
            maritalStatus = "مطلق";
        } else if (clientStatusWidowedRadio != null && clientStatusWidowedRadio.isSelected()) {
            maritalStatus = "أرمل";
        }
        // Companies will have null marital status
        client.setMaritalStatus(maritalStatus);

        // Client source
        String clientSource = "موكل مكتب";
        // Office is the default source unless the external radio exists and is selected.
        if (clientSourceExternalRadio != null && clientSourceExternalRadio.isSelected()) {
            clientSource = "مصدر خارجي";
        }
        client.setClientSource(clientSource);
        // The external source text is stored only for the external choice, so an office client
        // always gets null here.
        client.setExternalSource("مصدر خارجي".equals(clientSource) && externalSourceField != null ?
                externalSourceField.getText().trim() : null);

        // Set creation date
        client.setCreatedDate(LocalDateTime.now());

        // The creation time is taken at save time, including for updates, so an update also sends
        // a new creation date to the DAO.
        return client;
    }
    /**
     * Navigate to the main view
     */
    private void navigateToMainView() {
        // Loads the main view into a new scene on the current stage; unlike the other navigations,
        // no BootstrapFX stylesheet is added to this scene.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent mainView = loader.load();
            Scene scene = new Scene(mainView);
            // The stage is taken from backButton, so the form must still be attached to its
            // window.
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.setScene(scene);
        } catch (Exception e) {
            logger.error("Failed to navigate to main view", e);
            showLightAlert("خطأ", "حدث خطأ أثناء التنقل");
        }
    }

    /**
     * Quick validation with defensive checks - only checks essential fields quickly
     */
    private boolean performQuickValidation() {
        // Quick essential field checks only
        if (isFieldEmpty(clientNameField)) {
            // Checks name, phone and address in that order and stops at the first missing one,
            // showing its message and moving focus to it.
            showLightAlert("بيانات ناقصة", "الرجاء إدخال اسم الموكل");
            // requestFocus runs at once while the alert is queued with runLater, so focus moves
            // before the alert appears.
            clientNameField.requestFocus();
            return false;
        }

        if (isFieldEmpty(clientPhoneField)) {
            showLightAlert("بيانات ناقصة", "الرجاء إدخال رقم هاتف الموكل");
            clientPhoneField.requestFocus();
            return false;
        }

        if (isFieldEmpty(clientAddressField)) {
            showLightAlert("بيانات ناقصة", "الرجاء إدخال عنوان الموكل");
            clientAddressField.requestFocus();
            return false;
        }

        // Only presence is checked here; phone and email formats are checked later in
        // createSaveTask.
        return true;
    }


    /**
     * Stage-based navigation to add litigants with navigation origin tracking
     */
    private void navigateToAddLitigantsWithStage() {
        // Records this screen as the navigation origin, then loads the litigants screen into a new
        // styled scene on the current stage.
        try {
            // Set the navigation origin to track where we came from
            SessionManager sessionManager = SessionManager.getInstance();
            // The origin is written before loading, so the new screen's controller can read it
            // during its own initialisation.
            sessionManager.setSessionData("navigationOrigin", "AddClientOnlyController");

            Stage stage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigants.fxml"));
            Parent root = loader.load();

            // Create new scene and set it
            Scene scene = new Scene(root);

            // Apply BootstrapFX styling
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

            // After this call the form is no longer shown, while its controller's state stays in
            // memory only as long as something else references it.
            stage.setScene(scene);

            logger.info("Successfully navigated to add litigants page with navigation origin set");
        } catch (IOException e) {
            logger.error("Failed to navigate to add litigants", e);
            showLightAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة الخصوم");
        }
    }
}
