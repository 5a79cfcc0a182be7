/*
 * Drives the first step of a lawsuit-creation wizard. It fills pick lists for case type, year and
 * classification, and loads the client, the litigants and any lawsuit being edited from the
 * session's LawsuitBuilder, or from the CommonObjects statics when no builder exists. initialize
 * wires the form, prefills a case code and attaches focus listeners that query LegalDAO for
 * duplicates. handleNext validates the form, copies it into the Lawsuit and the session builder,
 * then swaps the stage's scene according to the "navigationOrigin" session value, which
 * navigateBack also reads and rewrites. List updates are posted with Platform.runLater, so they
 * land after the calling method returns.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitBasicInfoController {
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitBasicInfoController.class);
    /**
     * Acts only as a picker: its onAction handler copies the choice into customCaseTypeField and
     * then clears itself, so the text field, not this combo box, holds the case type that is
     * validated and saved.
     */
    @FXML
    private ComboBox<String> caseTypeField;
    @FXML
    private TextField customCaseTypeField;
    @FXML
    private TextField caseSubjectField;
    @FXML
    private TextField caseNumberField;
    /**
     * Holds years as strings; parseCaseYear and validateRequiredFields turn the selected value
     * back into an Integer.
     */
    @FXML
    private ComboBox<String> caseYearField;
    
    @FXML
    private ComboBox<String> caseClassificationComboBox;

    @FXML
    private DatePicker caseRegistrationDatePicker;

    /**
     * Prefilled by assignCaseCodeAndNumber with the next unused numeric code, still editable, and
     * checked against LegalDAO both on focus loss and in validateRequiredFields.
     */
    @FXML
    private TextField caseCodeField;

    /**
     * Disabled in initialize, so its text comes only from assignCaseCodeAndNumber or from an
     * edited lawsuit; the placeholder value written there is skipped by both duplicate checks and
     * copied into the lawsuit as is.
     */
    @FXML
    private TextField automaticCaseNumberField;

    // Enhanced Sidebar elements for summary display
    @FXML
    private Label clientNameDisplay;
    @FXML
    private Label clientTypeDisplay;
    @FXML
    private Label clientPhoneDisplay;
    @FXML
    private Label clientIdDisplay;
    @FXML
    private Label clientIdTypeDisplay;
    @FXML
    private Label clientEmailDisplay;
    @FXML
    private Label clientAddressDisplay;
    /**
     * The child row holding the header label is kept across refreshes;
     * updateEnhancedLitigantsDisplay removes and rebuilds everything else in this box.
     */
    @FXML
    private VBox litigantsCardsContainer;
    /**
     * When the client has no email this row is both hidden and unmanaged, so it takes no layout
     * space instead of leaving a blank gap.
     */
    @FXML
    private HBox clientEmailRow;
    @FXML
    private HBox clientAddressRow;

    // Other UI elements
    @FXML
    private Button backButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button nextButton;
    @FXML
    private ProgressBar progressBar;

    // Data holders
    private Client client;
    /**
     * Starts as an empty list; the loaders and setLitigants replace it with a fresh observable
     * copy rather than changing a list handed in by a caller.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Null means a new lawsuit; when set, it is the lawsuit being edited, and its own case code
     * and automatic number are exempt from the duplicate checks.
     */
    private Lawsuit currentLawsuit;
    /**
     * Assigned only in handleNext and restoreFromBuilder; loadDataFromCommonObjects reads the
     * session builder into a local variable and leaves this field untouched.
     */
    private LawsuitBuilder builder;

    /**
     * Order matters: the combo boxes get their defaults before loading and
     * populateFormWithLawsuitData overwrite them, and the sidebar and case-code steps read the
     * client, litigants and currentLawsuit that loading sets.
     */
    @FXML
    public void initialize() {
        setupCaseYearField(); // Initialize case year dropdown
        setupCaseTypeField(); // Initialize dynamic case type field based on selected country
        setupCaseTypeInteraction(); // Setup auto-transfer and manual editing
        setupCaseClassificationField(); // Initialize case classification field
        // Sets client, litigants and currentLawsuit, which the edit branch below and
        // populateSummarySidebar depend on.
        loadDataFromCommonObjects();

        // If we have a lawsuit to edit, populate the form
        if (currentLawsuit != null) {
            populateFormWithLawsuitData();
        }

        populateSummarySidebar();
        // Runs while FXMLLoader is still loading, so shortcuts are installed only if nextButton
        // already belongs to a scene. assignCaseCodeAndNumber after it fills only empty fields, so
        // a code populated for an edited lawsuit survives.
        setupKeyboardShortcuts();

        // Assign case code and number if not already assigned
        assignCaseCodeAndNumber();

        // Check for duplicate codes when the user leaves the fields
        checkForDuplicateCaseCodes();
        
        // Make automatic case number field read-only for manual entry only
        if (automaticCaseNumberField != null) {
            // Disabling both blocks typing and keeps the field from taking focus, so its value can
            // only come from code.
            automaticCaseNumberField.setEditable(false);
            automaticCaseNumberField.setDisable(true);
        }
        
        // Also refresh case types after a short delay as a fallback
        Platform.runLater(() -> {
            // Runs after the first load has been posted; refreshCaseTypeField clears the items
            // before adding, so this second load replaces the list instead of doubling it.
            refreshCaseTypeField();
            logger.info("[AddLawsuit] Delayed refresh completed");
            try {
                // Applying the stylesheet needs a scene; if the view is not attached yet, a
                // listener on sceneProperty applies it once a non-null scene appears.
                if (backButton != null) {
                    javafx.scene.Scene scene = backButton.getScene();
                    if (scene != null) {
                        // Scene exists, apply immediately
                        applyCustomStylesheetsToScene(scene);
                    } else {
                        // defer until scene attached
                        backButton.sceneProperty().addListener((obs, oldScene, newScene) -> {
                            if (newScene != null) {
                                applyCustomStylesheetsToScene(newScene);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                logger.error("Failed to load lists.css at Scene level", ex);
            }
        });
    }
    
    /**
     * Builds a window of 21 years around the current one: for current year Y the items run from
     * Y-10 to Y+10, and Y is preselected, so a new lawsuit passes the year check without any user
     * action.
     */
    private void setupCaseYearField() {
        if (caseYearField != null) {
            int currentYear = java.time.LocalDate.now().getYear();
            javafx.collections.ObservableList<String> years = javafx.collections.FXCollections.observableArrayList();
            
            // Add years from 10 years ago to 10 years in the future
            for (int year = currentYear - 10; year <= currentYear + 10; year++) {
                years.add(String.valueOf(year));
            }
            
            caseYearField.setItems(years);
            
            // Set current year as default
            caseYearField.setValue(String.valueOf(currentYear));
        }
    }

    private void setupCaseTypeField() {
        // Use the helper method to refresh case types
        refreshCaseTypeField();
    }
    
    /**
     * Reload the case types for the selected country
     */
    private void refreshCaseTypeField() {
        // Reads the country and case types on the calling thread, then posts the ComboBox update
        // with Platform.runLater, so the closing log line is written before the items actually
        // change.
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        if (caseTypeField == null) {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
            return;
        }
        
        try {
            // Get the selected country
            String selectedCountry = AppSettings.getSelectedCountry();
            logger.info("[AddLawsuit] Selected country: " + selectedCountry);
            
            // Get combined case types (unified + country-specific)
            List<String> caseTypesForCountry = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
            // The size is read here, so a null list from CaseTypeManager throws at this line and
            // ends in the outer catch with no update posted; the fallback below is therefore
            // reached for an empty list.
            logger.info("[AddLawsuit] Combined case types: " + caseTypesForCountry.size() + " - " + caseTypesForCountry);
            
            // Update UI on JavaFX thread
            Platform.runLater(() -> {
                try {
                    // Clear existing items
                    caseTypeField.getItems().clear();
                    
                    // Items are cleared first, so the repeated calls from initialize,
                    // refreshCaseTypes and the context menu replace the list rather than append to
                    // it.
                    if (caseTypesForCountry != null && !caseTypesForCountry.isEmpty()) {
                        // Add the loaded items (now as simple strings)
                        caseTypeField.getItems().addAll(caseTypesForCountry);
                        logger.info("[AddLawsuit] Successfully loaded " + caseTypesForCountry.size() + " case types into ComboBox");
                        
                        // Update prompt text
                        caseTypeField.setPromptText("اختر نوع الدعوى  ");
                    } else {
                        // Use fallback case types if no case types are loaded
                        List<String> fallbackTypes = Arrays.asList(
                            "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى إدارية", "دعوى أسرة", "دعوى عمالية"
                        );
                        // The built-in list lasts only until the next refresh that gets case
                        // types, which clears and replaces it.
                        caseTypeField.getItems().addAll(fallbackTypes);
                        logger.info("[AddLawsuit] Added fallback case types: " + fallbackTypes);
                        caseTypeField.setPromptText("اختر من الأنواع الأساسية");
                    }
                    
                    logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
                    
                } catch (Exception e) {
                    logger.error("[AddLawsuit] Error updating ComboBox: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
        } catch (Exception e) {
            logger.error("[AddLawsuit] Error in refreshCaseTypeField: " + e.getMessage());
            e.printStackTrace();
        }
        
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }
    
    /**
     * Setup case type interaction between ComboBox and TextField
     */
    private void setupCaseTypeInteraction() {
        // Auto-transfer selected item to input field when user makes a selection
        caseTypeField.setOnAction(e -> {
            // The guard skips any call made while nothing is selected, such as after the
            // clearSelection posted below, so the copied text stays in place.
            String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
            if (selectedType != null && !selectedType.trim().isEmpty()) {
                // Auto-fill the text field with selected value
                customCaseTypeField.setText(selectedType);
                
                // Clear the combo box selection so it stays closed
                // Use Platform.runLater to ensure it happens after the action completes
                Platform.runLater(() -> {
                    // Deferred so the selection is cleared after the current action event
                    // finishes; the same item can then be picked again later to copy it once more.
                    caseTypeField.getSelectionModel().clearSelection();
                });
                
                logger.info("[AddLawsuit] Auto-transferred case type: " + selectedType);
            }
        });
        
        // Add placeholder text for better UX
        customCaseTypeField.setPromptText("أدخل نوع الدعوى");
        caseTypeField.setPromptText("اختر من القائمة");
        
        // Add context menu to refresh case types
        ContextMenu contextMenu = new ContextMenu();
        // Right-clicking the case type box reloads the list through the same refreshCaseTypeField
        // path, picking up the currently selected country.
        MenuItem refreshItem = new MenuItem("تحديث الأنواع");
        refreshItem.setOnAction(e -> {
            logger.info("[AddLawsuit] Manual refresh requested");
            refreshCaseTypeField();
        });
        contextMenu.getItems().add(refreshItem);
        caseTypeField.setContextMenu(contextMenu);
    }
    
    /**
     * Setup case classification field
     */
    private void setupCaseClassificationField() {
        if (caseClassificationComboBox == null) {
            logger.error("[AddLawsuit] ERROR: caseClassificationComboBox is null!");
            return;
        }
        
        try {
            // Get classifications from settings (returns simple strings)
            List<String> classifications = com.example.demo.utilities.AppSettings.getCaseClassifications();
            
            // Concatenating a null list prints "null" without throwing, so here a null result and
            // an empty one both reach the fallback branch in the posted update.
            logger.info("[AddLawsuit] Loading classifications: " + classifications);
            
            Platform.runLater(() -> {
                try {
                    // Clear existing items
                    caseClassificationComboBox.getItems().clear();
                    
                    if (classifications != null && !classifications.isEmpty()) {
                        // Add the loaded items
                        caseClassificationComboBox.getItems().addAll(classifications);
                        logger.info("[AddLawsuit] Successfully loaded " + classifications.size() + " classifications into ComboBox");
                        
                        // Update prompt text
                        caseClassificationComboBox.setPromptText("اختر تصنيف القضية");
                    } else {
                        // Use fallback classifications if no classifications are loaded
                        List<String> fallbackClassifications = Arrays.asList(
                            "قضايا متداولة", "قضايا منتهية", "قضايا حديثة", "قضايا مستعجلة", "قضايا مؤجلة"
                        );
                        caseClassificationComboBox.getItems().addAll(fallbackClassifications);
                        logger.info("[AddLawsuit] Added fallback classifications: " + fallbackClassifications);
                        caseClassificationComboBox.setPromptText("اختر من التصنيفات الأساسية");
                    }
                } catch (Exception e) {
                    logger.error("[AddLawsuit] Error updating classification ComboBox: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
        } catch (Exception e) {
            logger.error("[AddLawsuit] Error in setupCaseClassificationField: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Public entry point to reload the case type list
     */
    public void refreshCaseTypes() {
        // Lets other code trigger the same reload as the context menu; the item update still lands
        // later on the FX thread.
        logger.info("[AddLawsuit] Public refreshCaseTypes() called");
        refreshCaseTypeField();
    }

    private void populateSummarySidebar() {
        // Call both update methods to ensure consistency
        updateClientSidebar();
        // Called from initialize, restoreFromBuilder and resetForm; setClient redraws only the
        // client half, and setLitigants redraws neither.
        updateLitigantsSidebar();
    }

    /**
     * Each label is written only when it was injected. Name and type are copied as returned, so a
     * null name gives a label with no text rather than "-", while phone and ID fall back to "-".
     */
    private void updateClientSidebar() {
        if (clientNameDisplay != null) {
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }

        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }

        if (clientPhoneDisplay != null) {
            if (client != null && client.getPhone() != null) {
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }

        // The national ID wins when both exist; the commercial register shows only when the
        // national ID is null, and the type label beside it changes to match. clientIdTypeDisplay
        // must be injected whenever clientIdDisplay is.
        if (clientIdDisplay != null) {
            if (client != null && client.getNationalId() != null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");
            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }

        // Update conditional email row
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // A blank or whitespace-only email counts as missing and hides the row, unlike phone,
            // which is shown unless null.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }

        // Update conditional address row
        if (clientAddressDisplay != null && clientAddressRow != null) {
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }
    
    private void updateLitigantsSidebar() {
        updateEnhancedLitigantsDisplay();
    }

    private void updateEnhancedLitigantsDisplay() {
        // Returns quietly when the container was not injected. The removeIf below keeps a node
        // only if it is an HBox holding a Label whose text equals the header text, so every card
        // from the previous refresh is dropped.
        if (litigantsCardsContainer == null) return;

        // Remove everything except the header row holding the "الخصوم" label
        litigantsCardsContainer.getChildren().removeIf(node -> 
            !(node instanceof HBox) || 
            !((HBox) node).getChildren().stream()
                .anyMatch(child -> child instanceof Label && 
                    ((Label) child).getText().equals("الخصوم")));

        // With no litigants a single placeholder card follows the header and the loop below adds
        // nothing.
        if (litigants == null || litigants.isEmpty()) {
            addEmptyLitigantsCard();
            return;
        }

        // Add enhanced litigant cards with animation
        for (int i = 0; i < litigants.size(); i++) {
            // Cards are numbered from 1 in list order, so the third litigant gets badge 3.
            Litigant litigant = litigants.get(i);
            VBox litigantCard = createEnhancedLitigantCard(litigant, i + 1);

            // Add fade-in animation
            javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(
                    javafx.util.Duration.millis(300), litigantCard);
            // Each card starts fully transparent and fades to opaque over 300 ms; the fade runs on
            // every refresh for all cards, not only for newly added litigants.
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            litigantsCardsContainer.getChildren().add(litigantCard);
        }
    }

    /**
     * Builds one sidebar card: a header with the name and index badge, then phone and address rows
     * that are left out when their value is null or empty.
     */
    private VBox createEnhancedLitigantCard(Litigant litigant, int index) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");

        // Header with name only and index
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        // Index badge
        Label indexBadge = new Label(String.valueOf(index));
        indexBadge.getStyleClass().add("litigant-index-badge");

        // Litigant name only
        Label nameLabel = new Label(litigant.getName());
        nameLabel.getStyleClass().add("litigant-card-name");

        header.getChildren().addAll(nameLabel, indexBadge);
        card.getChildren().add(header);

        // Litigant details
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createDetailRow("هاتف :", litigant.getPhone(), "📱");
            card.getChildren().add(phoneRow);
        }

        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Long addresses are cut to their first 30 characters plus "...": a 45-character
            // address shows characters 0 to 29 and the ellipsis, while one of exactly 30 is shown
            // whole. The pin emoji is passed as the label and the icon slot is left empty.
            HBox addressRow = createDetailRow("📍", 
                litigant.getAddress().length() > 30 ? 
                litigant.getAddress().substring(0, 30) + "..." : 
                litigant.getAddress(), 
                "");
            card.getChildren().add(addressRow);
        }

        return card;
    }

    /**
     * Lays out one key/value line: valueBox grows to take the spare width while the key label
     * keeps its preferred width, so only the value wraps when space is short.
     */
    private HBox createDetailRow(String label, String value, String icon) {
        HBox row = new HBox(10);
        row.getStyleClass().add("litigant-detail-row");
        row.setAlignment(Pos.CENTER_RIGHT);
        row.setPadding(new Insets(5, 0, 5, 0));
        
        // Fix a left-to-right layout for the row
        row.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Create value label with specific alignment for RTL
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("litigant-detail-value");
        valueLabel.setWrapText(true);
        valueLabel.setAlignment(Pos.CENTER_RIGHT);
        
        // Wrap the value in an HBox to control alignment
        HBox valueBox = new HBox(valueLabel);
        valueBox.getStyleClass().add("litigant-detail-value-box");
        valueBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(valueBox, Priority.ALWAYS);

        // Label for the key
        Label lblLabel = new Label(label);
        lblLabel.getStyleClass().add("litigant-detail-label");
        lblLabel.setMinWidth(Label.USE_PREF_SIZE);

        // Icon label
        Label iconLabel = new Label(icon);
        iconLabel.getStyleClass().add("litigant-detail-icon");
        // A fixed minimum of 25 keeps the icon column the same width across rows, including rows
        // whose icon text is empty.
        iconLabel.setMinWidth(25);
        iconLabel.setAlignment(Pos.CENTER);

        // Order: Value | Label | Icon
        row.getChildren().addAll(valueBox, lblLabel, iconLabel);

        return row;
    }

    /**
     * Appended after the header row; because it is a VBox, the removeIf in
     * updateEnhancedLitigantsDisplay drops it again on the next refresh.
     */
    private void addEmptyLitigantsCard() {
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.getStyleClass().add("litigants-empty-card");

        Label emptyIcon = new Label("👥");
        emptyIcon.getStyleClass().add("litigants-empty-icon");

        Label emptyText = new Label("لا يوجد خصوم");
        emptyText.getStyleClass().add("litigants-empty-text");

        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        litigantsCardsContainer.getChildren().add(emptyCard);
    }

    /**
     * Simpler card variant: a null litigant, or any exception while reading one, yields the
     * placeholder card instead; a blank name shows "-", and the phone line appears only when
     * non-blank.
     */
    private VBox createLitigantCard(Litigant litigant) {
        if (litigant == null) {
            return createPlaceholderCard();
        }
        
        VBox litigantCard = new VBox(8);
        litigantCard.getStyleClass().add("litigant-card");
        
        try {
            // First row: name and label
            String name = litigant.getName();
            Label litigantName = new Label(name != null && !name.trim().isEmpty() ? name : "-");
            litigantName.getStyleClass().add("info-value");
            Label litigantLabel = new Label("الخصم");
            litigantLabel.getStyleClass().add("info-label");
            litigantCard.getChildren().addAll(litigantName, litigantLabel);
            
            // Second row: phone if available
            String phone = litigant.getPhone();
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                litigantCard.getChildren().add(phoneLabel);
            }
            
            return litigantCard;
        } catch (Exception e) {
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderCard();
        }
    }
    
    /**
     * Same two-label layout as createLitigantCard with "-" as the name, but styled with the
     * sidebar info-card class.
     */
    private VBox createPlaceholderCard() {
        VBox placeholderCard = new VBox(8);
        placeholderCard.getStyleClass().add("info-card-sidebar");
        
        Label placeholderName = new Label("-");
        placeholderName.getStyleClass().add("info-value");
        
        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");
        
        placeholderCard.getChildren().addAll(placeholderName, placeholderLabel);
        return placeholderCard;
    }

    /**
     * Also redraws the client half of the sidebar at once; a null client shows "-" placeholders
     * and hides the email and address rows.
     */
    public void setClient(Client client) {
        this.client = client;
        updateClientSidebar();
    }

    /**
     * Copies the given list into a new observable list and treats null as empty; unlike setClient
     * it does not redraw the sidebar, so callers refresh it themselves, as initialize does through
     * populateSummarySidebar.
     */
    public void setLitigants(List<Litigant> litigants) {
        this.litigants = litigants != null ? 
            FXCollections.observableArrayList(litigants) : 
            FXCollections.observableArrayList();
    }

    /**
     * The session builder takes precedence; the CommonObjects statics are read only when no
     * builder exists, and a lawsuit found in either source switches initialize into edit mode.
     */
    private void loadDataFromCommonObjects() {
        try {
            // Get data from session manager
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            
            if (builder != null) {
                this.client = builder.getCurrentClient();
                // FXCollections copies with addAll, so a null litigant list from the builder
                // throws here, and the catch below keeps whatever litigants value was assigned
                // before.
                this.litigants = FXCollections.observableArrayList(builder.getCurrentLitigants());
                this.currentLawsuit = builder.getCurrentLawsuit();
            } else {
                // Fallback to CommonObjects
                this.client = CommonObjects.currentClient;
                this.litigants = CommonObjects.currentLitigantList != null ? 
                    FXCollections.observableArrayList(CommonObjects.currentLitigantList) : 
                    FXCollections.observableArrayList();
                this.currentLawsuit = CommonObjects.currentLawsuit;
            }
            
            // Routes the loaded values through the setters, so the client sidebar is drawn now and
            // the litigants end up in one more fresh copy.
            setClient(client);
            setLitigants(litigants);
        } catch (Exception e) {
            logger.error("Error loading data", e);
            // Because the field starts as an empty list, this only matters if it was set to null
            // earlier; normally the screen continues with the value present before the exception.
            if (litigants == null) {
                litigants = FXCollections.observableArrayList();
            }
        }
    }

    /**
     * Always returns a non-null, trimmed string, so callers can test isBlank without null checks
     * and a missing field reads as empty.
     */
    private String getTextSafely(TextField field) {
        return field != null && field.getText() != null ? field.getText().trim() : "";
    }

    /**
     * Returns null when nothing is selected. A non-numeric value queues an error dialog and
     * rethrows; since the dialog is posted with runLater, the exception reaches the caller before
     * the dialog appears.
     */
    private Integer parseCaseYear() {
        try {
            String yearText = caseYearField.getValue();
            return yearText != null && !yearText.isBlank() ? Integer.parseInt(yearText) : null;
        } catch (NumberFormatException e) {
            showError("خطأ في الإدخال", "سنة الدعوى يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            throw e;
        }
    }

    /**
     * Uses removeAll because highlightErrorField adds the class again on every failed validation;
     * caseCodeField and automaticCaseNumberField are left alone here and lose their marking
     * through their focus listeners.
     */
    private void clearErrorStyling() {
        if (caseNumberField != null) {
            caseNumberField.getStyleClass().removeAll("error-field");
        }
        if (caseYearField != null) {
            caseYearField.getStyleClass().removeAll("error-field");
        }
        if (customCaseTypeField != null) {
            customCaseTypeField.getStyleClass().removeAll("error-field");
        }
    }

    /**
     * Collects one bullet string per problem and marks each offending field; handleNext continues
     * only on an empty result. Each call also creates a LegalDAOImpl and queries the database for
     * both codes.
     */
    private List<String> validateRequiredFields() {
        List<String> errors = new ArrayList<>();
        
        // Required fields: Case Number, Case Year and Case Type
        if (getTextSafely(caseNumberField).isBlank()) {
            errors.add("• رقم الدعوى");
            highlightErrorField(caseNumberField, "يرجى إدخال رقم الدعوى");
        }
        
        // Check case year - must be present and numeric
        if (caseYearField.getValue() == null || caseYearField.getValue().isBlank()) {
            // A missing year and a non-numeric year get different bullets; because a non-numeric
            // value fails here, handleNext's later parseCaseYear calls never reach their exception
            // path.
            errors.add("• سنة الدعوى");
            highlightErrorYearField("يرجى اختيار سنة الدعوى");
        } else {
            try {
                Integer.parseInt(caseYearField.getValue());
            } catch (NumberFormatException e) {
                errors.add("• سنة الدعوى (يجب أن تكون رقماً)");
                highlightErrorYearField("سنة الدعوى يجب أن تكون رقماً صحيحاً");
            }
        }
        
        if (getTextSafely(customCaseTypeField).isBlank()) {
            errors.add("• نوع الدعوى");
            highlightErrorField(customCaseTypeField, "يرجى إدخال نوع الدعوى");
        }
        
        // Check case code and automatic case number for duplicates
        try {
            LegalDAO legalDAO = new LegalDAOImpl();
            
            // Check if case code exists in database
            String caseCode = getTextSafely(caseCodeField);
            String automaticCaseNumber = getTextSafely(automaticCaseNumberField);

            // A code already in the database is accepted only if it equals the edited lawsuit's
            // own code: editing lawsuit "12" and keeping "12" passes, while a new lawsuit typed as
            // "12" when "12" exists is rejected.
            if (caseCode != null && !caseCode.trim().isEmpty() && legalDAO.checkCaseCodeExists(caseCode)) {
                // Only add error if this is a new lawsuit or if the code belongs to a different lawsuit
                boolean isCurrentLawsuitCode = currentLawsuit != null && 
                    currentLawsuit.getCaseCode() != null && 
                    currentLawsuit.getCaseCode().equals(caseCode);
                
                if (!isCurrentLawsuitCode) {
                    errors.add("• رقم الملف مكرر");
                    highlightErrorField(caseCodeField, "رقم الملف هذا مستخدم بالفعل. يرجى استخدام رقم ملف مختلف.");
                }
            }
            
            // Check if automatic case number exists in database (skip if it's "توليد تلقائي")
            if (automaticCaseNumber != null && !automaticCaseNumber.trim().isEmpty() && !automaticCaseNumber.equals("توليد تلقائي") && legalDAO.checkAutomaticCaseNumberExists(automaticCaseNumber)) {
                // Only add error if this is a new lawsuit or if the number belongs to a different lawsuit
                boolean isCurrentLawsuitNumber = currentLawsuit != null && 
                    currentLawsuit.getAutomaticCaseNumber() != null && 
                    currentLawsuit.getAutomaticCaseNumber().equals(automaticCaseNumber);

                // Same rule as for the case code; the placeholder value from
                // assignCaseCodeAndNumber is excluded before any lookup, so new lawsuits never
                // fail on it.
                if (!isCurrentLawsuitNumber) {
                    errors.add("• الرقم الآلي مكرر");
                    highlightErrorField(automaticCaseNumberField, "الرقم الآلي هذا مستخدم بالفعل. يرجى استخدام رقم مختلف.");
                }
            }
            
        } catch (Exception e) {
            logger.error("Error checking for duplicate case codes", e);
            // Any DAO failure becomes a blocking entry, so Next is refused while uniqueness cannot
            // be confirmed.
            errors.add("• خطأ في التحقق من تفرد كود القضية أو الرقم الآلي");
        }
        
        return errors;
    }
    
    /**
     * Marks the year box with the error class and a red tooltip; each call registers another focus
     * listener, and they all clear the marking when the box gains focus.
     */
    private void highlightErrorYearField(String message) {
        caseYearField.getStyleClass().add("error-field");
        
        // Add tooltip to show error message
        Tooltip errorTooltip = new Tooltip(message);
        errorTooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        caseYearField.setTooltip(errorTooltip);
        
        // Remove error styling when user focuses the field
        caseYearField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                caseYearField.getStyleClass().remove("error-field");
                caseYearField.setTooltip(null);
            }
        });
    }

    /**
     * Returns at once for a null field, so optional fields that were not injected are skipped
     * silently.
     */
    private void highlightErrorField(TextField field, String message) {
        if (field == null) return;
        
        field.getStyleClass().add("error-field");
        
        // Add tooltip to show error message
        Tooltip errorTooltip = new Tooltip(message);
        errorTooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        field.setTooltip(errorTooltip);
        
        // Add shake animation
        TranslateTransition shake = new TranslateTransition(Duration.millis(60), field);
        // Each cycle lasts 60 ms and moves 10 px. With 6 cycles and auto-reverse the field goes
        // out and back three times in 360 ms, and because the count is even it ends at its
        // starting offset of 0.
        shake.setFromX(0);
        shake.setByX(10);
        shake.setCycleCount(6);
        shake.setAutoReverse(true);
        shake.play();
        
        // Remove error styling when user focuses the field
        field.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Fires on focus gain, so the style and tooltip vanish when the user returns to the
            // field; remove drops one occurrence of the class.
            if (newValue) {
                field.getStyleClass().remove("error-field");
                field.setTooltip(null);
            }
        });
    }

    /**
     * Passes empty details, so the dialog body holds only the suggested-actions text.
     */
    private void showError(String title, String message) {
        showSaveErrorDialog(title, message, "");
    }
    
    // Styled error dialog for save errors
    private void showSaveErrorDialog(String title, String message, String details) {
        // Posted with runLater, so callers such as handleNext return before the dialog opens;
        // showAndWait blocks only inside the posted task.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(message);
                
                // Combine details into content
                String fullContent = details;
                // A blank line separates non-empty details from the suggestions; with empty
                // details the suggestions start the content directly. For example, details "• A •
                // B" become "• A • B", two newlines, then the suggestion list.
                if (details != null && !details.isEmpty()) {
                    fullContent += "\n\n";
                }
                fullContent += "الإجراءات المقترحة:\n" +
                    "• تحقق من صحة البيانات المدخلة.\n" +
                    "• تأكد من اتصال قاعدة البيانات.\n" +
                    "• إذا استمر الخطأ، تواصل مع الدعم الفني.";
                
                alert.setContentText(fullContent);
                
                // Make dialog larger and more prominent
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);
                
                // Apply styling directly
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #fff5f5; " +
                    "-fx-border-color: #dc3545; " +
                    "-fx-border-width: 3px; " +
                    "-fx-border-radius: 10px; " +
                    "-fx-background-radius: 10px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );
                
                // Style header
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #dc3545; " +
                        "-fx-padding: 10px;"
                    );
                }
                
                // Add prominent error icon using emoji
                Label errorLabel = new Label("❌");
                errorLabel.setStyle(
                    "-fx-font-size: 48px; " +
                    "-fx-text-fill: #dc3545;"
                );
                alert.setGraphic(errorLabel);
                
                // Style OK button
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                // An ERROR alert carries an OK button by default, so the lookup finds it and the
                // cast to Button holds.
                okButton.setText("حسنًا");
                okButton.setStyle(
                    "-fx-background-color: #dc3545; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 10px 20px; " +
                    "-fx-border-radius: 6px; " +
                    "-fx-background-radius: 6px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );
                
                // Set modality to ensure user notices it
                alert.initOwner(backButton.getScene().getWindow());
                // The owner set just above comes from backButton's window; if that lookup throws,
                // for example with no scene, the catch shows a plain alert whose content is only
                // the details text.
                alert.initModality(Modality.APPLICATION_MODAL);
                
                // Show and wait for user to dismiss
                alert.showAndWait();
                
            } catch (Exception e) {
                logger.error("Error showing save error dialog", e);
                // Fallback to simple alert
                Alert fallbackAlert = new Alert(Alert.AlertType.ERROR, details);
                fallbackAlert.setTitle(title);
                fallbackAlert.setHeaderText(message);
                fallbackAlert.showAndWait();
            }
        });
    }
    
    private void setupKeyboardShortcuts() {
        // The scene-level handler replaces any key handler already on that scene. Ctrl+S runs the
        // same path as the Next button, and Escape runs resetForm, which also cancels the session.
        if (nextButton.getScene() != null) {
            nextButton.getScene().setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.S && event.isControlDown()) {
                    handleNext();
                    event.consume();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    resetForm();
                    event.consume();
                }
            });
        }
    }
    
    /**
     * Copies the edited lawsuit into the form. The year is set only when present, so otherwise the
     * current-year default from setupCaseYearField stays; classification likewise changes only
     * when the lawsuit has one.
     */
    private void populateFormWithLawsuitData() {
        if (currentLawsuit == null) {
            return;
        }
        
        // Populate form fields with lawsuit data
        customCaseTypeField.setText(currentLawsuit.getCaseType());
        caseSubjectField.setText(currentLawsuit.getCaseSubject());
        caseNumberField.setText(currentLawsuit.getCaseNumber());
        
        // Set case year
        if (currentLawsuit.getCaseYear() != null) {
            caseYearField.setValue(String.valueOf(currentLawsuit.getCaseYear()));
        }
        
        caseRegistrationDatePicker.setValue(currentLawsuit.getCaseRegistrationDate());
        
        // Set new fields
        if (caseCodeField != null) {
            // A null code leaves this field without text, which assignCaseCodeAndNumber treats as
            // empty and fills with a new code.
            caseCodeField.setText(currentLawsuit.getCaseCode());
        }
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.setText(currentLawsuit.getAutomaticCaseNumber());
        }
        if (caseClassificationComboBox != null && currentLawsuit.getClassification() != null) {
            caseClassificationComboBox.setValue(currentLawsuit.getClassification());
        }
    }
    
    /**
     * Writes every form value into the given lawsuit, trimming text fields; it relies on
     * validateRequiredFields having run first, so the year parses.
     */
    private void updateLawsuitFromForm(Lawsuit lawsuit) {
        lawsuit.setCaseType(getTextSafely(customCaseTypeField));
        lawsuit.setCaseSubject(getTextSafely(caseSubjectField));
        lawsuit.setCaseNumber(getTextSafely(caseNumberField));
        
        // Set case year (auto or manual)
        lawsuit.setCaseYear(parseCaseYear());
        
        // Ensure date is never null - use current date if not set
        java.time.LocalDate registrationDate = caseRegistrationDatePicker.getValue();
        // A blank date picker becomes today's date, and handleNext reads this same stored date
        // back for the builder.
        if (registrationDate == null) {
            registrationDate = java.time.LocalDate.now();
        }
        lawsuit.setCaseRegistrationDate(registrationDate);
        
        // Set new fields
        lawsuit.setCaseCode(getTextSafely(caseCodeField));
        
        // With the field injected, its text is copied verbatim, including the placeholder value;
        // the database scan below runs only when the field is absent.
        if (automaticCaseNumberField != null) {
            // Read from the field since it should already be populated
            lawsuit.setAutomaticCaseNumber(getTextSafely(automaticCaseNumberField));
        } else {
            // Fallback: generate automatic case number only if field doesn't exist
            try {
                LegalDAO legalDAO = new LegalDAOImpl();
                // Starts at the count plus one and skips taken numbers: with 7 lawsuits where "8"
                // exists but "9" does not, the result is "9".
                int nextId = legalDAO.getAllLawsuits().size() + 1;
                
                // Check if this number already exists
                while (legalDAO.checkAutomaticCaseNumberExists(String.valueOf(nextId))) {
                    nextId++;
                }
                
                lawsuit.setAutomaticCaseNumber(String.valueOf(nextId));
            } catch (Exception e) {
                logger.error("Error generating next automatic case number", e);
                // On a database error the placeholder string is stored instead of a number.
                lawsuit.setAutomaticCaseNumber("توليد تلقائي");
            }
        }
        
        // With no selection, classification stays null, which also replaces any classification the
        // lawsuit had before.
        String classification = null;
        if (caseClassificationComboBox != null && caseClassificationComboBox.getValue() != null) {
            // Get the selected value directly as string
            classification = caseClassificationComboBox.getValue();
        }

        lawsuit.setClassification(classification);
    }

    /**
     * Ctrl+S and the Next button both land here; nothing is written to the session or the lawsuit
     * until validation passes.
     */
    @FXML
    private void handleNext() {
        // Clear any previous error styling
        clearErrorStyling();

        // Validate required fields
        List<String> validationErrors = validateRequiredFields();
        if (!validationErrors.isEmpty()) {
            // The bullets are joined with single spaces into one line, which becomes the details
            // part of the dialog.
            String errorDetails = String.join(" ", validationErrors);
            showSaveErrorDialog(
                "بيانات غير مكتملة", 
                "يرجى ملء الحقول الإلزامية التالية:", 
                errorDetails);
            return;
        }
        
        // Get or start session
        SessionManager sessionManager = SessionManager.getInstance();
        // Starts a session only when none is active, so an existing builder and the data it has
        // collected are kept.
        if (!sessionManager.hasActiveSession()) {
            sessionManager.startNewLawsuitSession();
        }
        
        this.builder = sessionManager.getCurrentBuilder();
        // Stops here if even a fresh session yields no builder, leaving the form and
        // currentLawsuit untouched.
        if (this.builder == null) {
            showError("خطأ في النظام", "فشل في بدء جلسة بناء الدعوى.");
            return;
        }
        
        // Use existing lawsuit for editing or create new one
        if (currentLawsuit == null) {
            // A new lawsuit is created on the first Next; later presses reuse the same object and
            // overwrite its fields.
            currentLawsuit = new Lawsuit();
        }
        
        // Update lawsuit object with form values
        updateLawsuitFromForm(currentLawsuit);
        
        // Set data in builder
        builder.setBasicDetails(getTextSafely(customCaseTypeField), getTextSafely(caseSubjectField), "");
        // Parses the year a second time; validation has already proved it numeric, so this cannot
        // throw here.
        builder.setCaseNumber(getTextSafely(caseNumberField), parseCaseYear());
        // Same date as updateLawsuitFromForm put into the lawsuit (today when the picker is empty)
        builder.setCaseRegistrationDate(currentLawsuit.getCaseRegistrationDate());
        
        // Check navigation origin and navigate accordingly (using existing manager)
        Object origin = sessionManager.getSessionData("navigationOrigin");
        // An origin of AddLitigantsController sends the user on to the stages screen; any other
        // value, including null, goes to the litigants screen.
        if ("AddLitigantsController".equals(origin)) {
            // If we came from litigants screen, go on to the stages screen
            navigateToStagesScreen();
        } else {
            // Normal flow: go to litigants screen
            navigateToLitigantsScreen();
        }
    }
    
    /**
     * Records this controller as navigationOrigin before loading the next screen; the new Scene
     * replaces the old one and carries none of its stylesheets.
     */
    private void navigateToLitigantsScreen() {
        try {
            // Set navigation origin for proper back navigation
            SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionData("navigationOrigin", "AddLawsuitBasicInfoController");
            
            // Navigate directly to add-litigants.fxml
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigants.fxml"));
            javafx.scene.Parent root = loader.load();
            
            // AddLitigantsController will get the builder from session manager in initialize
            // No need to manually set it
            
            Stage currentStage = (Stage) nextButton.getScene().getWindow();
            Scene newScene = new Scene(root);
            
            currentStage.setScene(newScene);
            
            currentStage.setTitle("إنشاء دعوى - الخطوة 2: تعيين أدوار الموكل وإضافة الخصوم");
            logger.info("Navigated to AddLitigantsController from AddLawsuitBasicInfoController");
        } catch (IOException e) {
            logger.error("Failed to load add-litigants.fxml", e);
            showError("خطأ في النظام", "تعذر تحميل شاشة الخصوم.");
        }
    }
    
    /**
     * Restore form data from LawsuitBuilder (when returning from next screen)
     */
    public void restoreFromBuilder(LawsuitBuilder builder) {
        // A null builder changes nothing. Otherwise state, form fields, case code and sidebar are
        // refreshed in that order from the builder's data.
        if (builder != null) {
            this.builder = builder;
            this.currentLawsuit = builder.getCurrentLawsuit();
            this.client = builder.getCurrentClient();
            // A null litigant list from the builder throws here, after the lawsuit and client have
            // already been replaced but before any form field changes.
            this.litigants = FXCollections.observableArrayList(builder.getCurrentLitigants());
            
            // Populate form fields
            populateFormWithLawsuitData();
            // The builder's lawsuit has no code yet; refill the fields that populate just emptied
            assignCaseCodeAndNumber();
            populateSummarySidebar();
        }
    }
    
    /**
     * Unlike navigateToLitigantsScreen, hands its state directly to the next controller and leaves
     * navigationOrigin unchanged.
     */
    private void navigateToStagesScreen() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            javafx.scene.Parent root = loader.load();
            
            AddLawsuitStagesController controller = loader.getController();
            // Called after loader.load(), so the stages controller's own initialize has already
            // run when this data arrives.
            controller.setInitializationData(currentLawsuit, client, litigants, builder);
            
            Stage currentStage = (Stage) nextButton.getScene().getWindow();
            Scene newScene = new Scene(root);
            
            currentStage.setScene(newScene);
            
            currentStage.setTitle("إنشاء دعوى - الخطوة 2: درجات التقاضي");
        } catch (IOException e) {
            logger.error("Failed to load add-lawsuit-stages.fxml", e);
            showError("خطأ في النظام", "تعذر تحميل الشاشة التالية.");
        }
    }
    
    /**
     * Also bound to Escape. The session is cancelled first, so data collected by the wizard's
     * later steps is dropped.
     */
    @FXML
    private void resetForm() {
        // Cancel current session
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.cancelCurrentSession();
        
        // Clear form fields
        customCaseTypeField.clear();
        // Only clears the picker; the year, client and litigants keep their values, so the sidebar
        // still shows them after the refresh below.
        caseTypeField.setValue(null);
        caseSubjectField.clear();
        caseNumberField.clear();
        caseRegistrationDatePicker.setValue(null);
        
        if (caseCodeField != null) {
            caseCodeField.clear();
        }
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.clear();
        }
        if (caseClassificationComboBox != null) {
            caseClassificationComboBox.setValue(null);
        }
        
        // Back to new-lawsuit mode; the code fields stay empty because assignCaseCodeAndNumber is
        // not called again here.
        currentLawsuit = null;
        populateSummarySidebar();
    }
    
    /**
     * Chooses the target from navigationOrigin: going back to the add-client or litigants screens
     * keeps the session, while the client list and the default main view both cancel it.
     */
    @FXML
    private void navigateBack() {
        // Check navigation origin to determine where to go back
        SessionManager sessionManager = SessionManager.getInstance();
        Object origin = sessionManager.getSessionData("navigationOrigin");
        
        logger.info("Navigating back from AddLawsuitBasicInfoController, origin: {}", origin);
        
        try {
            String targetFxml = null;
            String windowTitle = null;
            
            if ("AddClientOnlyController".equals(origin)) {
                // Came from add-client-only.fxml
                targetFxml = "/com/example/demo/add-client-only.fxml";
                windowTitle = "إضافة موكل جديد";
                logger.info("Navigating back to AddClientOnlyController");
            } else if ("AddLitigantsController".equals(origin)) {
                // Came from add-litigants.fxml, go back to it
                targetFxml = "/com/example/demo/add-litigants.fxml";
                // The stored origin is rewritten before leaving, so it now names the client list
                // rather than the litigants screen.
                windowTitle = "إضافة الخصوم";
                logger.info("Navigating back to AddLitigantsController");
                
                // Keep the session; mark the client list as the next origin
                sessionManager.setSessionData("navigationOrigin", "ClientListView");
            } else if ("ClientListView".equals(origin)) {
                // Came from client list view (direct "add lawsuit" from client page)
                // Cancel session and go back to client list
                sessionManager.cancelCurrentSession();
                targetFxml = "/com/example/demo/client-listview.fxml";
                windowTitle = "قائمة الموكلين";
                logger.info("Navigating back to ClientListView");
            } else {
                // Normal flow or unknown origin
                // Cancel session and go to main view
                sessionManager.cancelCurrentSession();
                targetFxml = "/com/example/demo/main-view.fxml";
                windowTitle = "الواجهة الرئيسية";
                logger.info("No specific origin found, navigating to main view");
            }
            
            if (targetFxml != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource(targetFxml));
                javafx.scene.Parent root = loader.load();
                
                // Load data from session manager for AddLitigantsController
                if ("AddLitigantsController".equals(origin)) {
                    loader.getController();
                    // The controller will load data from session manager in its initialize method
                    logger.info("Data will be loaded from session by AddLitigantsController");
                }
                
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                Scene scene = new Scene(root);
                
                // Re-apply styling for client-related screens
                if (targetFxml.contains("add-client-only") || targetFxml.contains("add-litigants")) {
                    // BootstrapFX is added only for the two client-related targets; other targets
                    // get a scene with no extra stylesheet from here.
                    scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
                }
                
                currentStage.setScene(scene);
                currentStage.setTitle(windowTitle);
                currentStage.show();
                
                logger.info("Successfully navigated back to: {}", targetFxml);
            }
        } catch (IOException e) {
            // A load failure closes the whole window rather than leaving the user on this form.
            logger.error("Failed to navigate back", e);
            // Fallback: just close the window
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.close();
        }
    }
    
    /**
     * Assign automatic case code and case number based on total lawsuits in database
     */
    private void assignCaseCodeAndNumber() {
        // Fills only empty fields, so codes already shown for an edited lawsuit are kept, although
        // the database is still queried on every call.
        try {
            // Get total number of lawsuits to generate the case code
            LegalDAO legalDAO = new LegalDAOImpl();
            int totalLawsuits = legalDAO.getAllLawsuits().size();
            
            // Generate case code based on total lawsuits + 1
            String caseCode = String.valueOf(totalLawsuits + 1);
            
            // Case code should be unique - check if exists and increment if needed
            while (legalDAO.checkCaseCodeExists(caseCode)) {
                // Counts up from the total plus one until a free code turns up: with 5 lawsuits
                // where "6" and "7" are taken, the loop ends at "8".
                caseCode = String.valueOf(Integer.parseInt(caseCode) + 1);
            }
            
            if (caseCodeField != null && (caseCodeField.getText() == null || caseCodeField.getText().trim().isEmpty())) {
                caseCodeField.setText(caseCode);
            }
            
            if (automaticCaseNumberField != null && (automaticCaseNumberField.getText() == null || automaticCaseNumberField.getText().trim().isEmpty())) {
                // The automatic number is not computed here; the placeholder is written instead,
                // and both duplicate checks exempt it.
                automaticCaseNumberField.setText("توليد تلقائي");
            }
            
            logger.info("Assigned simple case code: {}", caseCode);
        } catch (Exception e) {
            // On failure the code falls back to "1" without any database check, still only for
            // fields that are empty.
            logger.error("Error fetching lawsuits for case code assignment", e);
            // Fallback to simple values
            String caseCode = "1";
            
            if (caseCodeField != null && (caseCodeField.getText() == null || caseCodeField.getText().trim().isEmpty())) {
                caseCodeField.setText(caseCode);
            }
            
            if (automaticCaseNumberField != null && (automaticCaseNumberField.getText() == null || automaticCaseNumberField.getText().trim().isEmpty())) {
                automaticCaseNumberField.setText("توليد تلقائي");
            }
            
            logger.warn("Used fallback values for case code: {}", caseCode);
        }
    }
    
    /**
     * Check for duplicate case codes and numbers when fields lose focus
     */
    private void checkForDuplicateCaseCodes() {
        // Adds focus-loss listeners that apply the same uniqueness rule as validateRequiredFields,
        // so a duplicate is flagged before Next is pressed.
        if (caseCodeField != null) {
            caseCodeField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) { // Field lost focus
                    String caseCode = caseCodeField.getText();
                    // Empty text is ignored, so clearing the field does not trigger a lookup.
                    if (caseCode != null && !caseCode.trim().isEmpty()) {
                        try {
                            LegalDAO legalDAO = new LegalDAOImpl();
                            // Creates a LegalDAOImpl each time the field loses focus; a database
                            // error is only logged and leaves the current marking unchanged.
                            if (legalDAO.checkCaseCodeExists(caseCode)) {
                                // Check if this is the current lawsuit being edited
                                boolean isCurrentLawsuitCode = currentLawsuit != null && 
                                    currentLawsuit.getCaseCode() != null && 
                                    currentLawsuit.getCaseCode().equals(caseCode);
                                    
                                // A duplicate that is not the edited lawsuit's own code marks the
                                // field and opens an error dialog every time focus leaves with
                                // that value.
                                if (!isCurrentLawsuitCode) {
                                    caseCodeField.getStyleClass().add("error-field");
                                    Tooltip errorTooltip = new Tooltip("رقم الملف هذا مستخدم بالفعل. يرجى استخدام رقم ملف مختلف.");
                                    errorTooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
                                    caseCodeField.setTooltip(errorTooltip);
                                    showError("رقم ملف مكرر", "رقم الملف " + caseCode + " مستخدم بالفعل. يرجى استخدام رقم ملف مختلف.");
                                } else {
                                    // It's the same lawsuit being edited, remove any error styling
                                    caseCodeField.getStyleClass().remove("error-field");
                                    caseCodeField.setTooltip(null);
                                }
                            } else {
                                // Remove error styling if valid
                                caseCodeField.getStyleClass().remove("error-field");
                                caseCodeField.setTooltip(null);
                            }
                        } catch (Exception e) {
                            logger.error("Error checking case code existence", e);
                        }
                    }
                }
            });
        }
        
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) { // Field lost focus
                    String automaticCaseNumber = automaticCaseNumberField.getText();
                    // Also skips the placeholder value, matching the exemption in
                    // validateRequiredFields.
                    if (automaticCaseNumber != null && !automaticCaseNumber.trim().isEmpty() && !automaticCaseNumber.equals("توليد تلقائي")) {
                        try {
                            LegalDAO legalDAO = new LegalDAOImpl();
                            if (legalDAO.checkAutomaticCaseNumberExists(automaticCaseNumber)) {
                                // Check if this is the current lawsuit being edited
                                boolean isCurrentLawsuitNumber = currentLawsuit != null && 
                                    currentLawsuit.getAutomaticCaseNumber() != null && 
                                    currentLawsuit.getAutomaticCaseNumber().equals(automaticCaseNumber);
                                    
                                if (!isCurrentLawsuitNumber) {
                                    automaticCaseNumberField.getStyleClass().add("error-field");
                                    Tooltip errorTooltip = new Tooltip("الرقم الآلي هذا مستخدم بالفعل. يرجى استخدام رقم مختلف.");
                                    errorTooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
                                    automaticCaseNumberField.setTooltip(errorTooltip);
                                    showError("رقم آلي مكرر", "الرقم الآلي " + automaticCaseNumber + " مستخدم بالفعل. يرجى استخدام رقم مختلف.");
                                } else {
                                    // It's the same lawsuit being edited, remove any error styling
                                    automaticCaseNumberField.getStyleClass().remove("error-field");
                                    automaticCaseNumberField.setTooltip(null);
                                }
                            } else {
                                // Remove error styling if valid
                                automaticCaseNumberField.getStyleClass().remove("error-field");
                                automaticCaseNumberField.setTooltip(null);
                            }
                        } catch (Exception e) {
                            logger.error("Error checking automatic case number existence", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Apply the shared custom stylesheets (lists.css) at the Scene level so overrides apply.
     */
    private void applyCustomStylesheetsToScene(javafx.scene.Scene scene) {
        // If the resource is missing, getResource returns null, and the resulting exception is
        // logged with the scene left unchanged.
        try {
            String cssPath = getClass().getResource("/com/example/demo/css/components/lists.css").toExternalForm();
            // The contains check keeps repeated calls, such as another scene change seen by the
            // listener in initialize, from adding the stylesheet twice.
            if (!scene.getStylesheets().contains(cssPath)) {
                scene.getStylesheets().add(cssPath);
            }

            // Ensure root carries expected style class
            if (scene.getRoot() != null && !scene.getRoot().getStyleClass().contains("main-border-pane")) {
                // Added once, even when this method runs several times for the same scene.
                scene.getRoot().getStyleClass().add("main-border-pane");
            }
        } catch (Exception ex) {
            logger.error("Failed to apply custom stylesheets to scene", ex);
        }
    }
}
