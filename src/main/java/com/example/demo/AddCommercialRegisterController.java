/*
 * Drives a JavaFX form that records a commercial register, with its tax card and chamber
 * membership, for the client held in the session. It can also edit an existing company record.
 * initialize fills the status choices, wires the buttons, shows the client, sets up step
 * highlighting and expiry listeners, and then checks the session for a company id to edit. Save
 * validates the form, builds a Company from the fields, adds or updates it through the DAO, and
 * copies any chosen files into the company's attachments folder. The chosen files stay in an
 * in-memory list until save. Every successful save, and exit or back, replaces the window's scene
 * with the main view.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Add Commercial Register screen
 */
public class AddCommercialRegisterController {

    private static final Logger logger = LoggerFactory.getLogger(AddCommercialRegisterController.class);

    // Client Information Section
    @FXML private Label clientInfoLabel;
    /**
     * Each client box pairs with the label of the same name. displayClientInfo fills the label and
     * makes the box visible only when the client's value is non-blank.
     */
    @FXML private VBox clientTypeBox;
    @FXML private VBox phoneBox;
    @FXML private VBox secondaryPhoneBox;
    @FXML private VBox emailBox;
    @FXML private VBox nationalIdBox;
    @FXML private VBox commercialRegisterBox;
    @FXML private VBox taxCardBox;
    @FXML private VBox maritalStatusBox;
    @FXML private VBox addressBox;
    @FXML private Label clientTypeLabel;
    @FXML private Label phoneLabel;
    @FXML private Label secondaryPhoneLabel;
    @FXML private Label emailLabel;
    @FXML private Label nationalIdLabel;
    @FXML private Label commercialRegisterLabel;
    @FXML private Label taxCardLabel;
    @FXML private Label maritalStatusLabel;
    @FXML private Label addressLabel;

    // Step Navigation
    @FXML private HBox step1Container;
    /**
     * The four step containers form the progress strip, and highlightStep marks them through the
     * "step-active" style class. Each one matches the form section of the same number below.
     */
    @FXML private HBox step2Container;
    @FXML private HBox step3Container;
    @FXML private HBox step4Container;
    @FXML private VBox section1;
    @FXML private VBox section2;
    @FXML private VBox section3;
    @FXML private VBox section4;

    // Alerts
    @FXML private VBox alertsSection;
    /**
     * Holds the expiry warnings that checkExpiryAlerts writes, one per line. The whole section is
     * hidden and unmanaged whenever there is nothing to warn about.
     */
    @FXML private Label alertsLabel;

    // Commercial Register Information Fields
    @FXML private TextField registerNumberField;
    /**
     * Filled by setupComboBoxes. Edit mode may set it to a stored status that is not one of the
     * listed options.
     */
    @FXML private ComboBox<String> registerStatusCombo;
    @FXML private DatePicker registerIssueDatePicker;
    @FXML private DatePicker registerExpiryDatePicker;
    @FXML private TextField registerIssuerField;
    @FXML private TextField companyNameField;
    @FXML private TextField mainActivityField;
    @FXML private TextField addressField;

    // Tax Information Fields
    @FXML private TextField taxFileNumberField;
    @FXML private TextField taxCardNumberField;
    @FXML private DatePicker taxCardIssueDatePicker;
    @FXML private DatePicker taxCardExpiryDatePicker;
    @FXML private TextField taxOfficeField;

    // Chamber Information Fields
    @FXML private TextField chamberMembershipField;
    @FXML private TextField chamberNameField;
    @FXML private DatePicker chamberExpiryDatePicker;

    // Documents
    @FXML private Button addAttachmentButton;
    /**
     * Rebuilt from attachmentsList on every change. When the list is empty it shows only
     * noAttachmentsLabel.
     */
    @FXML private VBox attachmentsContainer;
    @FXML private Label noAttachmentsLabel;

    // Notes
    @FXML private TextArea notesArea;

    // Navigation
    @FXML private Button exitButton;
    @FXML private Button clearButton;
    @FXML private Button saveButton;

    /**
     * The DAO, the file manager and the session are created or fetched once in initialize, before
     * any handler that uses them can run.
     */
    private LegalDAO legalDAO;
    private FileManager fileManager;
    private SessionManager sessionManager;
    /**
     * Comes either from the session builder or from the company being edited. validateForm refuses
     * to save while it is null, because buildCompanyFromForm reads its id.
     */
    private Client currentClient;
    private Company currentCompany;  // Current company being edited
    /**
     * Set to true only by setCompanyToEdit. handleSave updates rather than adds only when this
     * flag is true and currentCompany is also non-null.
     */
    private boolean isEditMode = false;  // Track if this is edit or create mode

    // List to store selected attachments
    private List<File> attachmentsList = new ArrayList<>();

    /**
     * The order of the steps matters. The expiry listeners are attached before checkForEditMode,
     * so the dates filled in for an edit also produce their expiry alerts. Filling those fields is
     * itself queued with Platform.runLater, so it runs after this method returns.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddCommercialRegisterController");

        // Initialize DAOs
        legalDAO = new LegalDAOImpl();
        fileManager = new FileManager();
        sessionManager = SessionManager.getInstance();

        // Setup UI
        setupComboBoxes();
        setupEventHandlers();

        // Load client from session using Builder Pattern
        loadClientFromSession();

        // Setup step navigation
        setupStepNavigation();

        // Setup expiry date listeners for alerts
        setupExpiryDateListeners();

        // Check for company to edit (auto edit mode)
        checkForEditMode();
    }

    /**
     * Check if we should load a company for editing
     */
    private void checkForEditMode() {
        // The session entry "editCompanyId" is how another screen asks for edit mode. When it is
        // absent, the form stays in create mode.
        Object editCompanyIdObj = sessionManager.getSessionData("editCompanyId");
        if (editCompanyIdObj != null) {
            try {
                // A value that is not an Integer throws ClassCastException, which the catch below
                // logs. In that case the form stays in create mode.
                int editCompanyId = (Integer) editCompanyIdObj;
                logger.info("Edit mode detected for company ID: {}", editCompanyId);

                // Load company from database
                Company company = legalDAO.getCompanyById(editCompanyId);
                // A missing company is only logged. In that case isEditMode stays false, so a
                // later save adds a new record.
                if (company != null) {
                    setCompanyToEdit(company);
                } else {
                    logger.warn("Company not found for edit: ID={}", editCompanyId);
                }

                // Clear session data
                sessionManager.removeSessionData("editCompanyId");

            } catch (Exception e) {
                logger.error("Error loading company for edit", e);
            }
        }
    }

    /**
     * Offers five register status values, and the first one is preselected as the default.
     * clearAllFields restores that same default.
     */
    private void setupComboBoxes() {
        // Register Status
        registerStatusCombo.getItems().addAll(
            "ساري",
            "منتهي",
            "موقوف",
            "ملغي",
            "قيد التجديد"
        );
        registerStatusCombo.setValue("ساري");
    }

    /**
     * setOnAction keeps a single handler per button, so the last assignment for a button is the
     * one it runs.
     */
    private void setupEventHandlers() {
        // Attachment button
        addAttachmentButton.setOnAction(e -> handleAddAttachment());

        // Navigation buttons
        exitButton.setOnAction(e -> handleBack());
        clearButton.setOnAction(e -> handleClear());
        saveButton.setOnAction(e -> handleSave());
        exitButton.setOnAction(e -> handleExit());
    }

    /**
     * Load client from the session's current builder
     */
    private void loadClientFromSession() {
        // The client is read from the session's current builder. Both a missing session and a
        // missing builder end in the same "not specified" display.
        if (sessionManager.hasActiveSession() && sessionManager.getCurrentBuilder() != null) {
            // BUILDER PATTERN: Get client from builder (member field)
            currentClient = sessionManager.getCurrentBuilder().getCurrentClient();

            if (currentClient != null) {
                displayClientInfo(currentClient);
                logger.info("Loaded client from session: {}", currentClient.getName());
            } else {
                displayNoClientInfo();
                logger.warn("Current client is null");
            }
        } else {
            displayNoClientInfo();
            logger.warn("No active session or builder found");
        }
    }

    /**
     * Display client information, showing only fields that have a value
     */
    private void displayClientInfo(Client client) {
        // Name
        String clientName = client.getName();
        // A name that is blank or null falls back to the "not specified" text. All the other
        // fields below are shown only when they have a value. This method never hides a box: a
        // field with a blank value keeps whatever visibility it already had.
        if (clientName != null && !clientName.trim().isEmpty()) {
            clientInfoLabel.setText(clientName);
        } else {
            clientInfoLabel.setText("غير محدد");
        }

        // Client Type
        String clientType = client.getClientType();
        if (clientType != null && !clientType.trim().isEmpty()) {
            clientTypeLabel.setText(clientType);
            showField(clientTypeBox);
        }

        // Phone
        String phone = client.getPhone();
        if (phone != null && !phone.trim().isEmpty()) {
            phoneLabel.setText(phone);
            showField(phoneBox);
        }

        // Secondary Phone
        String secondaryPhone = client.getSecondaryPhone();
        if (secondaryPhone != null && !secondaryPhone.trim().isEmpty()) {
            secondaryPhoneLabel.setText(secondaryPhone);
            showField(secondaryPhoneBox);
        }

        // Email
        String email = client.getEmail();
        if (email != null && !email.trim().isEmpty()) {
            emailLabel.setText(email);
            showField(emailBox);
        }

        // National ID
        String nationalId = client.getNationalId();
        if (nationalId != null && !nationalId.trim().isEmpty()) {
            nationalIdLabel.setText(nationalId);
            showField(nationalIdBox);
        }

        // Commercial Register
        String commercialRegister = client.getCommercialRegister();
        if (commercialRegister != null && !commercialRegister.trim().isEmpty()) {
            commercialRegisterLabel.setText(commercialRegister);
            showField(commercialRegisterBox);
        }

        // Tax Card
        String taxCard = client.getTaxCard();
        if (taxCard != null && !taxCard.trim().isEmpty()) {
            taxCardLabel.setText(taxCard);
            showField(taxCardBox);
        }
        // Marital Status
        String maritalStatus = client.getMaritalStatus();
        if (maritalStatus != null && !maritalStatus.trim().isEmpty()) {
            maritalStatusLabel.setText(maritalStatus);
            showField(maritalStatusBox);
        }

        // Address
        String address = client.getAddress();
        if (address != null && !address.trim().isEmpty()) {
            addressLabel.setText(address);
            showField(addressBox);
        }
    }

    /**
     * Used when there is no client. It sets the placeholder name and collapses every detail box,
     * so no stale or empty rows remain.
     */
    private void displayNoClientInfo() {
        clientInfoLabel.setText("غير محدد");
        hideAllClientFields();
    }

    /**
     * Setting managed to true as well as visible makes the box take up layout space again. The
     * null check lets the method work when a box is absent from the loaded FXML.
     */
    private void showField(VBox fieldBox) {
        if (fieldBox != null) {
            fieldBox.setVisible(true);
            fieldBox.setManaged(true);
        }
    }

    /**
     * Collapses every client detail box through hideField, so none of them keeps layout space.
     */
    private void hideAllClientFields() {
        hideField(clientTypeBox);
        hideField(phoneBox);
        hideField(secondaryPhoneBox);
        hideField(emailBox);
        hideField(nationalIdBox);
        hideField(commercialRegisterBox);
        hideField(taxCardBox);
        hideField(maritalStatusBox);
        hideField(addressBox);
    }

    /**
     * Setting managed to false removes the box from layout, so the hidden box leaves no empty gap
     * in the VBox.
     */
    private void hideField(VBox fieldBox) {
        if (fieldBox != null) {
            fieldBox.setVisible(false);
            fieldBox.setManaged(false);
        }
    }

    /**
     * Set company for editing and switch to edit mode
     */
    public void setCompanyToEdit(Company company) {
        // Public, so a caller can open the form on a given company directly, not only through the
        // session id.
        logger.info("setCompanyToEdit called with company ID: {}", company != null ? company.getId() : "null");

        this.currentCompany = company;
        // The flag is set even for a null company. handleSave then still adds a new record,
        // because it also requires currentCompany to be non-null.
        this.isEditMode = true;

        // Populate fields with the company's data
        if (company != null) {
            loadCompanyDataIfEditMode();
        }
    }

    /**
     * Load company data if in edit mode
     */
    private void loadCompanyDataIfEditMode() {
        // Repeats the non-null and edit-mode checks so that it is safe to call from anywhere. It
        // passes currentCompany on to the populate step.
        if (currentCompany != null && isEditMode) {
            logger.info("Loading company data for edit mode: ID={}", currentCompany.getId());
            populateFieldsWithCompanyData(currentCompany);
        }
    }

    /**
     * Populate form fields with existing company data
     */
    private void populateFieldsWithCompanyData(Company company) {
        // The work is deferred to the FX thread's next pulse, so the fields are written after
        // initialize and the FXML injection have finished. Any exception inside, including a null
        // company, is caught there and shown as an error alert rather than thrown to the caller.
        logger.info("populateFieldsWithCompanyData called for company ID: {}", company != null ? company.getId() : "null");

        // Use Platform.runLater to ensure UI is ready
        javafx.application.Platform.runLater(() -> {
            // Each field is written only when the stored value is non-null, so absent values keep
            // the form's defaults. Setting the expiry pickers fires the listeners, which refreshes
            // the alerts section.
            try {
                // Commercial Register Number
                if (company.getCommercialRegisterNumber() != null) {
                    // The register number is one of the fields that hasUnsavedData checks. Loading
                    // a company that has one therefore makes exit ask for confirmation.
                    registerNumberField.setText(company.getCommercialRegisterNumber());
                }

                // Register Status
                if (company.getRegisterStatus() != null) {
                    registerStatusCombo.setValue(company.getRegisterStatus());
                }

                // Register Issue Date
                if (company.getRegisterIssueDate() != null) {
                    registerIssueDatePicker.setValue(company.getRegisterIssueDate());
                }

                // Register Expiry Date
                if (company.getRegisterExpiryDate() != null) {
                    registerExpiryDatePicker.setValue(company.getRegisterExpiryDate());
                }

                // Register Issuer
                if (company.getRegisterIssuer() != null) {
                    registerIssuerField.setText(company.getRegisterIssuer());
                }

                // Company Name
                if (company.getProposedName() != null) {
                    companyNameField.setText(company.getProposedName());
                }

                // Main Activity
                if (company.getMainActivity() != null) {
                    mainActivityField.setText(company.getMainActivity());
                }

                // Address
                if (company.getHeadquarters() != null) {
                    addressField.setText(company.getHeadquarters());
                }

                // Tax File Number
                if (company.getTaxFileNumber() != null) {
                    taxFileNumberField.setText(company.getTaxFileNumber());
                }

                // Tax Card Number
                if (company.getTaxCardNumber() != null) {
                    taxCardNumberField.setText(company.getTaxCardNumber());
                }

                // Tax Card Issue Date
                if (company.getTaxCardIssueDate() != null) {
                    taxCardIssueDatePicker.setValue(company.getTaxCardIssueDate());
                }

                // Tax Card Expiry Date
                if (company.getTaxCardExpiryDate() != null) {
                    taxCardExpiryDatePicker.setValue(company.getTaxCardExpiryDate());
                }

                // Tax Office
                if (company.getTaxOffice() != null) {
                    taxOfficeField.setText(company.getTaxOffice());
                }

                // Chamber Information
                if (company.getChamberMembershipNumber() != null) {
                    chamberMembershipField.setText(company.getChamberMembershipNumber());
                }

                if (company.getChamberName() != null) {
                    chamberNameField.setText(company.getChamberName());
                }

                if (company.getChamberExpiryDate() != null) {
                    chamberExpiryDatePicker.setValue(company.getChamberExpiryDate());
                }

                // Notes
                if (company.getNotes() != null) {
                    notesArea.setText(company.getNotes());
                }

                // Load client information if available
                if (company.getClient() != null) {
                    // A client object carried on the company replaces the session client. When the
                    // company holds only a positive client id, the session client is displayed
                    // again instead.
                    currentClient = company.getClient();
                    displayClientInfo(currentClient);
                } else if (company.getClientId() > 0) {
                    // Try to load client from session if company has client ID
                    loadClientFromSession();
                }

                // Update save button text
                if (saveButton != null) {
                    // The button label changes to the update wording, matching the update branch
                    // in handleSave.
                    saveButton.setText("تحديث السجل التجاري");
                }

                logger.info("Successfully populated fields with company data");

            } catch (Exception e) {
                logger.error("Error populating fields with company data", e);
                showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل بيانات السجل التجاري");
            }
        });
    }

    /**
     * Hovering over a section marks its step as active. Nothing clears the mark on mouse exit, so
     * the last section entered stays highlighted.
     */
    private void setupStepNavigation() {
        // Highlight the matching step when the mouse enters a section
        section1.setOnMouseEntered(e -> highlightStep(1));
        section2.setOnMouseEntered(e -> highlightStep(2));
        section3.setOnMouseEntered(e -> highlightStep(3));
        section4.setOnMouseEntered(e -> highlightStep(4));
    }

    /**
     * removeAll strips every copy of the class before one is added, so repeated hovers never stack
     * duplicates. A step number outside 1 to 4 leaves no step highlighted.
     */
    private void highlightStep(int stepNumber) {
        // Remove active class from all steps
        step1Container.getStyleClass().removeAll("step-active");
        step2Container.getStyleClass().removeAll("step-active");
        step3Container.getStyleClass().removeAll("step-active");
        step4Container.getStyleClass().removeAll("step-active");

        // Add active class to current step
        switch (stepNumber) {
            // Only the container whose number matches stepNumber gets the class. The removal above
            // has already cleared the other three.
            case 1: step1Container.getStyleClass().add("step-active"); break;
            case 2: step2Container.getStyleClass().add("step-active"); break;
            case 3: step3Container.getStyleClass().add("step-active"); break;
            case 4: step4Container.getStyleClass().add("step-active"); break;
        }
    }

    /**
     * All three pickers call the same check. Each change rebuilds the complete alert list rather
     * than updating one line.
     */
    private void setupExpiryDateListeners() {
        // Listen to expiry date changes for alerts
        registerExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> checkExpiryAlerts());
        taxCardExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> checkExpiryAlerts());
        chamberExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> checkExpiryAlerts());
    }

    /**
     * The alert list is recomputed from all three expiry dates against today's date. A null date
     * produces no alert.
     */
    private void checkExpiryAlerts() {
        List<String> alerts = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // The warning window is inclusive. An expiry 30 days ahead warns, 31 days ahead does not,
        // and an expiry today gives 0 and warns with "0 days".
        int warningDays = 30; // Warn if expiring within 30 days

        // Check register expiry
        if (registerExpiryDatePicker.getValue() != null) {
            // Days are counted from today to the expiry date. An expiry 10 days ahead gives 10 and
            // a warning. An expiry 5 days ago gives -5, and the message shows the absolute value,
            // 5.
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, registerExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ السجل التجاري منتهي منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warningDays) {
                alerts.add("⚠️ السجل التجاري سينتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Check tax card expiry
        if (taxCardExpiryDatePicker.getValue() != null) {
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, taxCardExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ البطاقة الضريبية منتهية منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warningDays) {
                alerts.add("⚠️ البطاقة الضريبية ستنتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Check chamber expiry
        if (chamberExpiryDatePicker.getValue() != null) {
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, chamberExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ عضوية الغرفة التجارية منتهية منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warningDays) {
                alerts.add("⚠️ عضوية الغرفة التجارية ستنتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Update alerts display
        if (alerts.isEmpty()) {
            // With no alerts, the section collapses completely. That happens when every date is
            // empty or more than 30 days away.
            alertsSection.setVisible(false);
            alertsSection.setManaged(false);
        } else {
            alertsSection.setVisible(true);
            alertsSection.setManaged(true);
            alertsLabel.setText(String.join("\n", alerts));
        }
    }

    // Event Handlers

    private void handleAddAttachment() {
        // The picker allows several files at once. The "all files" filter comes first, so it is
        // the filter offered by default.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملفاً للإرفاق");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
            new FileChooser.ExtensionFilter("PDF", "*.pdf"),
            new FileChooser.ExtensionFilter("صور", "*.png", "*.jpg", "*.jpeg")
        );

        // The owner window is taken from the button's scene, so the dialog is modal to this form.
        Stage stage = (Stage) addAttachmentButton.getScene().getWindow();
        // A cancelled dialog returns null, which the check below treats the same as an empty
        // selection.
        List<File> files = fileChooser.showOpenMultipleDialog(stage);

        if (files != null && !files.isEmpty()) {
            // New files are added after the existing ones. The same file chosen twice is stored
            // twice, and the list only lives in memory until save copies it.
            attachmentsList.addAll(files);
            updateAttachmentsDisplay();
        }
    }

    private void updateAttachmentsDisplay() {
        // The container is cleared and rebuilt from scratch each time, so the cards always match
        // the current contents and order of attachmentsList.
        attachmentsContainer.getChildren().clear();

        // The placeholder label is put back into the cleared container and shown, so an empty list
        // still shows a message.
        if (attachmentsList.isEmpty()) {
            noAttachmentsLabel.setVisible(true);
            attachmentsContainer.getChildren().add(noAttachmentsLabel);
            return;
        }

        noAttachmentsLabel.setVisible(false);

        // Display each attachment
        for (int i = 0; i < attachmentsList.size(); i++) {
            // Each card receives its current position, which its remove button later uses.
            File file = attachmentsList.get(i);
            HBox fileCard = createAttachmentCard(file, i);
            attachmentsContainer.getChildren().add(fileCard);
        }
    }

    /**
     * Builds one row for a file, with a red remove button placed before the file name. The name
     * label grows to fill the remaining width.
     */
    private HBox createAttachmentCard(File file, int index) {
        HBox card = new HBox(10);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(8));
        card.setStyle("-fx-background-color: #e3f2fd; -fx-background-radius: 5;");

        Label fileLabel = new Label("📄 " + file.getName());
        fileLabel.setStyle("-fx-font-size: 13px;");
        HBox.setHgrow(fileLabel, javafx.scene.layout.Priority.ALWAYS);

        Button removeBtn = new Button("×");
        removeBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 2 8; -fx-background-radius: 3;");
        removeBtn.setOnAction(e -> {
            // Removal is by the captured index. Every add or remove rebuilds all the cards, so
            // that index always matches the file's current position. For example, removing item 0
            // of three rebuilds the other two with indexes 0 and 1.
            attachmentsList.remove(index);
            updateAttachmentsDisplay();
        });

        card.getChildren().addAll(removeBtn, fileLabel);

        return card;
    }

    /**
     * Replaces the window's scene with a fresh main view loaded next to this class. It does not
     * check for unsaved data first.
     */
    private void handleBack() {
        try {
            javafx.stage.Stage stage = (javafx.stage.Stage) exitButton.getScene().getWindow();
            // The resource path is relative to this class's package. An FXML that is missing or
            // broken is reported through the IOException catch below.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            javafx.scene.Parent root = loader.load();
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            logger.error("Error navigating back", e);
            showAlert(javafx.scene.control.Alert.AlertType.ERROR, "خطأ", "حدث خطأ في التنقل");
        }
    }

    /**
     * Asks for confirmation only when hasUnsavedData finds something. Otherwise it goes straight
     * to the main view.
     */
    private void handleExit() {
        try {
            // Check if there's unsaved data
            if (hasUnsavedData()) {
                javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.CONFIRMATION);
                confirm.setTitle("تأكيد الخروج");
                confirm.setHeaderText("هل تريد الخروج؟");
                confirm.setContentText("قد تفقد البيانات غير المحفوظة");

                // Custom yes and no buttons replace the default OK and Cancel, so only yesButton
                // counts as consent.
                ButtonType yesButton = new ButtonType("نعم، خروج", ButtonBar.ButtonData.YES);
                ButtonType noButton = new ButtonType("إلغاء", ButtonBar.ButtonData.NO);
                confirm.getButtonTypes().setAll(yesButton, noButton);

                Optional<ButtonType> result = confirm.showAndWait();
                // Closing the dialog without choosing gives an empty result. That case, like
                // choosing "cancel", keeps the user on the form.
                if (result.isEmpty() || result.get() != yesButton) {
                    return;
                }
            }

            // Get current stage and load main view
            javafx.stage.Stage stage = (javafx.stage.Stage) exitButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            javafx.scene.Parent root = loader.load();
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            stage.setScene(scene);
            stage.show();

            logger.info("Navigated to main view");

        } catch (IOException e) {
            logger.error("Error navigating to main view", e);
            showAlert(javafx.scene.control.Alert.AlertType.ERROR, "خطأ", "حدث خطأ في الانتقال إلى الصفحة الرئيسية");
        }
    }

    /**
     * Only the register number, the company name, the tax file and tax card numbers, the chamber
     * membership and the attachments count. Dates, the status, the notes and the other text fields
     * are ignored.
     */
    private boolean hasUnsavedData() {
        return (registerNumberField.getText() != null && !registerNumberField.getText().trim().isEmpty())
                || (companyNameField.getText() != null && !companyNameField.getText().trim().isEmpty())
                || (taxFileNumberField.getText() != null && !taxFileNumberField.getText().trim().isEmpty())
                || (taxCardNumberField.getText() != null && !taxCardNumberField.getText().trim().isEmpty())
                || (chamberMembershipField.getText() != null && !chamberMembershipField.getText().trim().isEmpty())
                || !attachmentsList.isEmpty();
    }

    /**
     * Uses a standard confirmation alert, whose default buttons are OK and Cancel. Only OK clears
     * the form.
     */
    private void handleClear() {
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد");
        confirm.setHeaderText("هل تريد مسح جميع الحقول؟");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            clearAllFields();
        }
    }

    /**
     * Resets every input to its initial state and empties the attachment list. It leaves
     * currentClient, currentCompany and the edit mode unchanged, so a save after clearing still
     * updates the company being edited.
     */
    private void clearAllFields() {
        registerNumberField.clear();
        // The status goes back to the default rather than to null, so the combo never ends up
        // blank.
        registerStatusCombo.setValue("ساري");
        registerIssueDatePicker.setValue(null);
        registerExpiryDatePicker.setValue(null);
        registerIssuerField.clear();
        companyNameField.clear();
        mainActivityField.clear();
        addressField.clear();
        taxFileNumberField.clear();
        taxCardNumberField.clear();
        taxCardIssueDatePicker.setValue(null);
        taxCardExpiryDatePicker.setValue(null);
        taxOfficeField.clear();
        chamberMembershipField.clear();
        chamberNameField.clear();
        chamberExpiryDatePicker.setValue(null);
        attachmentsList.clear();
        updateAttachmentsDisplay();
        notesArea.clear();

        // Clear alerts
        alertsSection.setVisible(false);
        // Setting the three expiry pickers to null has already refired checkExpiryAlerts. Hiding
        // the section here as well makes sure it ends up hidden.
        alertsSection.setManaged(false);
    }

    /**
     * Any SQLException or other exception from the DAO or the file manager is shown in an alert,
     * and the user stays on the form. The success message and the navigation happen only when
     * every step completes.
     */
    private void handleSave() {
        // Validate required fields
        if (!validateForm()) {
            // When validation fails, validateForm has already shown a warning and moved focus to
            // the offending field.
            return;
        }

        // Save order for a new record: addCompany, then folder creation, then copying the files,
        // then a second updateCompany to store the folder path.
        try {
            // Create Company object
            Company company = buildCompanyFromForm();

            // Edit mode needs both the flag and a loaded company. Without both, the form is saved
            // as a new record.
            if (isEditMode && currentCompany != null) {
                // Update existing company
                company.setId(currentCompany.getId());
                // The form has no field for the folder or the id, so both are copied from the
                // loaded company. Without this, the update would lose the existing attachments
                // folder.
                company.setAttachmentsFolder(currentCompany.getAttachmentsFolder());
                // The first update stores the form fields. The second update below runs only when
                // there are files and may record a newly created folder.
                legalDAO.updateCompany(company);

                // Handle attachments for existing company
                if (!attachmentsList.isEmpty()) {
                    // A folder is created only when the company has none yet. Otherwise new files
                    // go into the existing folder.
                    String folderPath = company.getAttachmentsFolder();
                    if (folderPath == null || folderPath.isEmpty()) {
                        folderPath = fileManager.createCompanyFolder(company);
                        company.setAttachmentsFolder(folderPath);
                    }

                    fileManager.addAttachmentsToCompanyFolder(company, attachmentsList);
                    legalDAO.updateCompany(company);
                }

                logger.info("Commercial register updated successfully: ID={}", company.getId());
            } else {
                // Add new company
                int companyId = legalDAO.addCompany(company);

                // Create folder and copy attachments if any
                if (!attachmentsList.isEmpty() && companyId > 0) {
                    // The folder is only created when addCompany returned a positive id, as the
                    // condition above requires.
                    String folderPath = fileManager.createCompanyFolder(company);
                    company.setAttachmentsFolder(folderPath);
                    fileManager.addAttachmentsToCompanyFolder(company, attachmentsList);

                    // Update company with folder path
                    legalDAO.updateCompany(company);
                }

                logger.info("Commercial register saved successfully with ID: {}", companyId);
            }

            // Show success message
            showSuccessAndNavigate();

        } catch (SQLException e) {
            logger.error("Error saving commercial register", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء حفظ السجل التجاري: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error saving commercial register", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    /**
     * The checks run in order, and the first failure shows a warning and stops. The register
     * number and the register expiry date are required, and the client must be set.
     */
    private boolean validateForm() {
        // Check required fields
        if (registerNumberField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال رقم السجل التجاري");
            registerNumberField.requestFocus();
            return false;
        }

        // A null register expiry is rejected here. The pair check below therefore only ever has
        // the issue date as its optional side.
        if (registerExpiryDatePicker.getValue() == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال تاريخ انتهاء السجل");
            registerExpiryDatePicker.requestFocus();
            return false;
        }

        // Check date logic
        if (registerIssueDatePicker.getValue() != null && registerExpiryDatePicker.getValue() != null) {
            // Equal issue and expiry dates pass, because isBefore is strict. Only an expiry
            // strictly before issue is rejected.
            if (registerExpiryDatePicker.getValue().isBefore(registerIssueDatePicker.getValue())) {
                showAlert(Alert.AlertType.WARNING, "تنبيه", "تاريخ انتهاء السجل التجاري لا يمكن أن يكون قبل تاريخ الإصدار");
                registerExpiryDatePicker.requestFocus();
                return false;
            }
        }

        // The tax card dates are compared only when both are set. Either one may be left empty.
        if (taxCardIssueDatePicker.getValue() != null && taxCardExpiryDatePicker.getValue() != null) {
            if (taxCardExpiryDatePicker.getValue().isBefore(taxCardIssueDatePicker.getValue())) {
                showAlert(Alert.AlertType.WARNING, "تنبيه", "تاريخ انتهاء البطاقة الضريبية لا يمكن أن يكون قبل تاريخ الإصدار");
                taxCardExpiryDatePicker.requestFocus();
                return false;
            }
        }

        // Checked last, so the field warnings appear first. buildCompanyFromForm depends on this
        // check because it reads currentClient's id.
        if (currentClient == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "لم يتم تحديد الموكل");
            return false;
        }

        return true;
    }

    /**
     * Builds a new Company from the form each time. Its id and attachments folder are left unset
     * for handleSave to fill in edit mode.
     */
    private Company buildCompanyFromForm() {
        // Blank text fields are stored as empty strings after trim, not as null. Empty date
        // pickers are stored as null.
        Company company = new Company();

        // Set client ID
        company.setClientId(currentClient.getId());

        // Set company type
        company.setCompanyType("سجل تجاري");

        // Set company basic information
        company.setProposedName(companyNameField.getText().trim());
        // The company name field maps to the proposed name and the address field maps to the
        // headquarters, matching how populateFieldsWithCompanyData reads them back.
        company.setMainActivity(mainActivityField.getText().trim());
        company.setHeadquarters(addressField.getText().trim());

        // Set commercial register information
        company.setCommercialRegisterNumber(registerNumberField.getText().trim());
        // The status is stored exactly as the combo shows it, including any value loaded from a
        // stored record.
        company.setRegisterStatus(registerStatusCombo.getValue());
        company.setRegisterIssueDate(registerIssueDatePicker.getValue());
        company.setRegisterExpiryDate(registerExpiryDatePicker.getValue());
        company.setRegisterIssuer(registerIssuerField.getText().trim());

        // Set tax information
        company.setTaxFileNumber(taxFileNumberField.getText().trim());
        // The tax dates are stored as chosen. validateForm has already rejected an expiry before
        // issue when both are set.
        company.setTaxCardNumber(taxCardNumberField.getText().trim());
        company.setTaxCardIssueDate(taxCardIssueDatePicker.getValue());
        company.setTaxCardExpiryDate(taxCardExpiryDatePicker.getValue());
        company.setTaxOffice(taxOfficeField.getText().trim());

        // Set chamber information
        company.setChamberMembershipNumber(chamberMembershipField.getText().trim());
        // The chamber expiry date is never validated against another date. Only its expiry alert
        // applies.
        company.setChamberName(chamberNameField.getText().trim());
        company.setChamberExpiryDate(chamberExpiryDatePicker.getValue());

        // Set notes
        company.setNotes(notesArea.getText().trim());

        return company;
    }

    /**
     * showAndWait blocks until the user dismisses the message. Only then does the window switch to
     * the main view.
     */
    private void showSuccessAndNavigate() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("نجاح");
        // The header wording follows isEditMode, even when the save actually took the add path
        // because no company was loaded.
        alert.setHeaderText(isEditMode ? "تم تعديل السجل التجاري بنجاح" : "تم إضافة السجل التجاري بنجاح");
        alert.setContentText("سيتم الانتقال إلى الصفحة الرئيسية");
        alert.showAndWait();

        // Navigate to main view
        navigateToMainView();
    }

    /**
     * Used after a successful save. It replaces the scene of the window that owns the save button.
     */
    private void navigateToMainView() {
        try {
            // Any control on this form would give the same window. The save button is used here
            // because it is the one that triggered the action.
            Stage stage = (Stage) saveButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            javafx.scene.Parent root = loader.load();

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            stage.setScene(scene);
            stage.show();

            logger.info("Navigated to main view after save");
        } catch (IOException e) {
            logger.error("Error navigating to main view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في الانتقال إلى الصفحة الرئيسية");
        }
    }

    /**
     * Shared by every warning and error in the form. A null header leaves only the title and the
     * message, and the call blocks until the alert is closed.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
