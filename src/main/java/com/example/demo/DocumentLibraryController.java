/*
 * Drives a JavaFX screen for drafting legal documents in an HTMLEditor. Documents start from
 * built-in or database-stored custom templates, use ${tag} placeholders, are merged with a chosen
 * client, lawsuit and litigation stage, saved as drafts, and exported to PDF or Word. initialize
 * wires the sidebar tables, lists and listeners, then defers database loading, keyboard shortcuts
 * and a 30-second autosave to the FX queue. The client, lawsuit and stage combos cascade into each
 * other, guarded by a shared flag so values set in code do not set off each other's handlers.
 * currentDocumentId and lastSavedHtml hold the active draft's identity and saved baseline; saving,
 * loading, deleting and autosave all read or reset them. Persistence, merging and file generation
 * go through static LegalDocumentGenerator calls and the LegalDAO.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.LegalDocumentGenerator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentLibraryController {

    private static final Logger logger = LoggerFactory.getLogger(DocumentLibraryController.class);

    // FXML Controls - Main Layout & Header
    @FXML private BorderPane mainBorderPane;
    @FXML private Button backButton;
    @FXML private Button newDocButton;
    @FXML private TextField searchField;

    // FXML Controls - Left Sidebar
    @FXML private TabPane sidebarTabPane;
    /**
     * Each row is a raw map from LegalDocumentGenerator.getSavedDocuments, read by key: id, title,
     * html_content, client_id, lawsuit_id, stage_id, client_name, case_number and created_date.
     */
    @FXML private TableView<Map<String, Object>> documentsTable;
    @FXML private TableColumn<Map<String, Object>, String> docTitleColumn;
    @FXML private TableColumn<Map<String, Object>, String> docDateColumn;
    @FXML private Button deleteDocButton;
    /**
     * The list shows filteredTemplatesList, so getItems returns only the entries that pass the
     * current template search.
     */
    @FXML private ListView<TemplateItem> templatesListView;
    @FXML private CheckBox editTemplateModeCheckbox;
    @FXML private Button saveCustomTemplateButton;
    @FXML private Button saveNewCustomTemplateButton;
    @FXML private TableView<PlaceholderItem> placeholdersTable;
    @FXML private TableColumn<PlaceholderItem, String> placeholderTagColumn;
    @FXML private TableColumn<PlaceholderItem, String> placeholderDescColumn;
    @FXML private Button insertPlaceholderButton;
    @FXML private TextField placeholderSearchField;

    // FXML Controls - Metadata Form
    @FXML private TextField documentTitleField;
    @FXML private ComboBox<Client> clientComboBox;
    @FXML private ComboBox<Lawsuit> lawsuitComboBox;
    @FXML private ComboBox<LitigationStage> stageComboBox;
    @FXML private Button mergeDataButton;

    // FXML Controls - Editor
    @FXML private HTMLEditor htmlEditor;
    @FXML private Button saveDraftButton;
    @FXML private Button exportDocxButton;
    @FXML private Button exportPdfButton;
    @FXML private Label editorStatusLabel;
    
    // FXML Controls - Status Bar
    @FXML private Label statusBarText;
    
    // Layout containers used by the maximize toggle
    @FXML private SplitPane mainSplitPane;
    @FXML private VBox leftSidebar;
    @FXML private GridPane metadataGrid;
    @FXML private HBox mergeBar;
    @FXML private Button maximizeButton;
    @FXML private VBox topHeaderContainer;
    @FXML private HBox bottomStatusBar;
    @FXML private Button maximizeEditorBtn;
    /**
     * Shows client name and case number joined into one cell, built in setupDocumentsTable rather
     * than read from a single map key.
     */
    @FXML private TableColumn<Map<String, Object>, String> docLinkColumn;
    
    // Extended Features Controls
    @FXML private TextField templateSearchField;
    @FXML private MenuButton quickInsertMenuButton;
    @FXML private Button previewDocButton;

    /**
     * Created in initialize; used to load clients, lawsuits and stages, and passed into
     * buildPlaceholderMap for merging.
     */
    private LegalDAO legalDAO;

    // Data Lists
    private ObservableList<Map<String, Object>> savedDocumentsList = FXCollections.observableArrayList();
    private FilteredList<Map<String, Object>> filteredDocumentsList;
    
    private ObservableList<Client> allClientsList = FXCollections.observableArrayList();
    private ObservableList<Lawsuit> allLawsuitsList = FXCollections.observableArrayList();
    
    // Template dual model object list (custom and pre-defined)
    private ObservableList<TemplateItem> allTemplatesList = FXCollections.observableArrayList();
    private javafx.collections.transformation.FilteredList<TemplateItem> filteredTemplatesList;

    /**
     * A value of -1, or any value of zero or less, means the editor holds a document never saved.
     * A positive value is the draft id that handleSaveDraft and runAutosave update in place.
     */
    private int currentDocumentId = -1; // Tracking active draft ID
    /**
     * True while code is changing combo values. ComboBox onAction also fires for programmatic
     * setValue calls, so the selection handlers return at once while this is set.
     */
    private boolean isUpdatingCombos = false; // Prevent infinite loops in combo box selection updates
    private boolean isMaximized = false; // Editor maximize toggle

    /**
     * Baseline HTML from the last load or save. runAutosave writes only when the editor's text
     * differs from it exactly.
     */
    private String lastSavedHtml = ""; // To track autosaves
    /**
     * Created in setupAutosave and fires runAutosave every 30 seconds for as long as it plays.
     */
    private javafx.animation.Timeline autosaveTimeline;

    /**
     * Wrapper model class for rendering user-friendly placeholders in table.
     */
    public static class PlaceholderItem {
        private final String tag;
        private final String description;

        public PlaceholderItem(String tag, String description) {
            this.tag = tag;
            this.description = description;
        }

        public String getTag() {
            return tag;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Wrapper model for rendering template selection entries (defaults + custom).
     */
    public static class TemplateItem {
        private final String name;
        private final String templateKey;
        private final boolean isCustom;
        private final LegalDocumentGenerator.DocumentTemplate predefinedEnum;

        public TemplateItem(String name, String templateKey, boolean isCustom, LegalDocumentGenerator.DocumentTemplate predefinedEnum) {
            this.name = name;
            this.templateKey = templateKey;
            this.isCustom = isCustom;
            this.predefinedEnum = predefinedEnum;
        }

        public String getName() {
            return name;
        }

        public String getTemplateKey() {
            return templateKey;
        }

        public boolean isCustom() {
            return isCustom;
        }

        public LegalDocumentGenerator.DocumentTemplate getPredefinedEnum() {
            return predefinedEnum;
        }

        @Override
        public String toString() {
            return name + (isCustom ? " (مخصص)" : "");
        }
    }

    /**
     * The order matters: converters and table setup need the injected controls, and the filtered
     * lists must exist before the search listeners replace their predicates.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing DocumentLibraryController...");

        // Setup DAO
        legalDAO = new LegalDAOImpl();

        // 1. Setup Converters for Combos
        setupConverters();

        // 2. Setup Placeholders Table
        setupPlaceholdersTable();

        // 3. Setup Templates List
        setupTemplatesList();

        // 4. Setup Saved Documents Table
        setupDocumentsTable();

        // 5. Load Data from Database
        loadInitialData();

        // 6. Set up Event Listeners
        clientComboBox.setOnAction(e -> handleClientSelectionChange());
        lawsuitComboBox.setOnAction(e -> handleLawsuitSelectionChange());

        // Listen for Template Selections
        templatesListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                loadTemplateItem(newVal);
            }
        });

        // Listen for Template Edit Checkbox
        editTemplateModeCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                saveCustomTemplateButton.setVisible(true);
                saveCustomTemplateButton.setManaged(true);
                if (saveNewCustomTemplateButton != null) {
                    saveNewCustomTemplateButton.setVisible(false);
                    saveNewCustomTemplateButton.setManaged(false);
                }
                saveDraftButton.setDisable(true);
                mergeDataButton.setDisable(true);
                clientComboBox.setDisable(true);
                lawsuitComboBox.setDisable(true);
                stageComboBox.setDisable(true);
                editorStatusLabel.setText("وضع تعديل القالب الأساسي مفعل. حفظ التغييرات سيؤثر على هذا القالب مستقبلاً.");
            } else {
                saveCustomTemplateButton.setVisible(false);
                saveCustomTemplateButton.setManaged(false);
                if (saveNewCustomTemplateButton != null) {
                    saveNewCustomTemplateButton.setVisible(true);
                    saveNewCustomTemplateButton.setManaged(true);
                }
                saveDraftButton.setDisable(false);
                mergeDataButton.setDisable(false);
                clientComboBox.setDisable(false);
                lawsuitComboBox.setDisable(false);
                stageComboBox.setDisable(false);
                editorStatusLabel.setText("وضع الصياغة والدمج مفعل.");
            }
        });

        // Add search listener for saved documents list
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (filteredDocumentsList != null) {
                filteredDocumentsList.setPredicate(doc -> {
                    if (newVal == null || newVal.trim().isEmpty()) {
                        return true;
                    }
                    String query = newVal.toLowerCase().trim();
                    String lowerTitle = doc.get("title") != null ? ((String) doc.get("title")).toLowerCase() : "";
                    String lowerClient = doc.get("client_name") != null ? ((String) doc.get("client_name")).toLowerCase() : "";
                    String lowerCaseNum = doc.get("case_number") != null ? ((String) doc.get("case_number")).toLowerCase() : "";
                    return lowerTitle.contains(query) || lowerClient.contains(query) || lowerCaseNum.contains(query);
                });
            }
        });

        // Add search listener for template list
        if (templateSearchField != null) {
            templateSearchField.textProperty().addListener((obs, oldVal, newVal) -> {
                if (filteredTemplatesList != null) {
                    filteredTemplatesList.setPredicate(item -> {
                        if (newVal == null || newVal.trim().isEmpty()) {
                            return true;
                        }
                        String query = newVal.toLowerCase().trim();
                        return item.getName().toLowerCase().contains(query);
                    });
                }
            });
        }

        // 7. Initialize Quick Insert Menu
        setupQuickInsertMenu();

        // Set status text
        editorStatusLabel.setText("اختر قالباً جاهزاً للبدء أو اكتب مستنداً جديداً.");
        
        // Setup keyboard shortcuts and autosave after scene is attached
        javafx.application.Platform.runLater(() -> {
            setupKeyboardShortcuts();
            setupAutosave();
        });
    }

    /**
     * Configure visual representation formats of custom models.
     */
    private void setupConverters() {
        // Client Combo converter
        clientComboBox.setConverter(new StringConverter<Client>() {
            @Override
            public String toString(Client client) {
                return client == null ? "" : client.getName();
            }
            @Override
            public Client fromString(String string) { return null; }
        });

        // Lawsuit Combo converter
        lawsuitComboBox.setConverter(new StringConverter<Lawsuit>() {
            @Override
            public String toString(Lawsuit lawsuit) {
                if (lawsuit == null) return "";
                // The subject is appended only when present. For example, case number 123 with
                // subject Rent shows "123 - Rent", and with no subject it shows "123".
                String subj = lawsuit.getCaseSubject() != null ? " - " + lawsuit.getCaseSubject() : "";
                return lawsuit.getCaseNumber() + subj;
            }
            @Override
            public Lawsuit fromString(String string) { return null; }
        });

        // Stage Combo converter
        stageComboBox.setConverter(new StringConverter<LitigationStage>() {
            @Override
            public String toString(LitigationStage stage) {
                // A stage with no stage type falls back to a fixed generic label instead of a
                // blank entry.
                return stage == null ? "" : (stage.getStageType() != null ? stage.getStageType().getDisplayName() : "درجة تقاضي");
            }
            @Override
            public LitigationStage fromString(String string) { return null; }
        });
    }

    /**
     * Configure placeholder table cells with visual design and double-click behavior.
     */
    private void setupPlaceholdersTable() {
        // Shows the tag wrapped as ${tag}, the same form that insertion puts into the editor and
        // that merging replaces.
        placeholderTagColumn.setCellValueFactory(data -> new SimpleStringProperty("${" + data.getValue().getTag() + "}"));
        placeholderDescColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getDescription()));

        // Custom cell factory for placeholder tag badge styling
        placeholderTagColumn.setCellFactory(column -> new TableCell<PlaceholderItem, String>() {
            private final Label label = new Label();
            {
                label.getStyleClass().add("placeholder-tag");
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    label.setText(item);
                    setGraphic(label);
                }
            }
        });

        // Populate placeholder table data
        allPlaceholdersList.clear();
        LegalDocumentGenerator.getPlaceholderDescriptions().forEach((tag, desc) -> {
            allPlaceholdersList.add(new PlaceholderItem(tag, desc));
        });
        
        // Setup FilteredList
        filteredPlaceholdersList = new FilteredList<>(allPlaceholdersList, p -> true);
        placeholdersTable.setItems(filteredPlaceholdersList);

        // Double click to insert placeholder into editor
        placeholdersTable.setRowFactory(tv -> {
            TableRow<PlaceholderItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    PlaceholderItem item = row.getItem();
                    insertTextIntoEditor("${" + item.getTag() + "}");
                }
            });
            return row;
        });

        // Add search listener for placeholders table
        if (placeholderSearchField != null) {
            // The search matches the bare tag or the description, lowercased. For example, the
            // query "name" matches a tag containing Name, because the tag is lowercased first.
            placeholderSearchField.textProperty().addListener((obs, oldVal, newVal) -> {
                filteredPlaceholdersList.setPredicate(item -> {
                    if (newVal == null || newVal.trim().isEmpty()) {
                        return true;
                    }
                    String query = newVal.toLowerCase().trim();
                    String tag = item.getTag().toLowerCase();
                    String desc = item.getDescription().toLowerCase();
                    return tag.contains(query) || desc.contains(query);
                });
            });
        }
    }
    
    /**
     * Declared here but initialized at construction, before initialize runs, so
     * setupPlaceholdersTable can fill and wrap them.
     */
    private FilteredList<PlaceholderItem> filteredPlaceholdersList;
    private ObservableList<PlaceholderItem> allPlaceholdersList = FXCollections.observableArrayList();

    /**
     * Load pre-defined templates and custom-saved templates from database.
     */
    private List<TemplateItem> loadTemplatesFromDb() {
        List<TemplateItem> list = new ArrayList<>();
        // Static defaults
        for (LegalDocumentGenerator.DocumentTemplate dt : LegalDocumentGenerator.DocumentTemplate.values()) {
            list.add(new TemplateItem(dt.getDisplayName(), dt.getTemplateId(), false, dt));
        }
        // Custom ones in DB
        String query = "SELECT name, template_key FROM document_templates WHERE is_custom = 1 ORDER BY name ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(query);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                list.add(new TemplateItem(rs.getString("name"), rs.getString("template_key"), true, null));
            }
        } catch (Exception e) {
            logger.error("Error loading custom templates from database", e);
        }
        return list;
    }

    /**
     * Safe to call repeatedly: the backing list is refilled in place, so the filtered list and its
     * current search predicate carry over to the reloaded items.
     */
    private void setupTemplatesList() {
        allTemplatesList.setAll(loadTemplatesFromDb());
        
        // The filtered wrapper is created and bound to the ListView only on the first call; later
        // reloads flow through it.
        if (filteredTemplatesList == null) {
            filteredTemplatesList = new javafx.collections.transformation.FilteredList<>(allTemplatesList, p -> true);
            templatesListView.setItems(filteredTemplatesList);
        }

        // Set custom cell factory for nice RTL styling with hybrid badges
        templatesListView.setCellFactory(listView -> new ListCell<TemplateItem>() {
            @Override
            protected void updateItem(TemplateItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (item.isCustom()) {
                        // Custom template styling: "Name" left/right, badge
                        Label badge = new Label("مخصص");
                        badge.setStyle("-fx-background-color: -primary-light; -fx-text-fill: -primary-dark; " +
                                "-fx-font-size: 10px; -fx-padding: 2px 6px; -fx-background-radius: 4px; -fx-font-weight: bold;");
                        
                        HBox hbox = new HBox(10);
                        hbox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
                        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
                        
                        Label nameLabel = new Label(item.getName());
                        nameLabel.setStyle("-fx-text-fill: -text-primary;");
                        
                        hbox.getChildren().addAll(nameLabel, spacer, badge);
                        setGraphic(hbox);
                        setText(null);
                    } else {
                        Label nameLabel = new Label(item.getName());
                        nameLabel.setStyle("-fx-text-fill: -text-primary;");
                        setGraphic(nameLabel);
                        setText(null);
                    }
                }
            }
        });
    }

    /**
     * Sets up title, link and date columns over the raw document maps, wraps the list for
     * searching, and loads a draft when a row is selected.
     */
    private void setupDocumentsTable() {
        // Map values for columns
        docTitleColumn.setCellValueFactory(data -> new SimpleStringProperty((String) data.getValue().get("title")));

        // Custom cell value factory displaying associated client - lawsuit details
        docLinkColumn.setCellValueFactory(data -> {
            String clientName = (String) data.getValue().get("client_name");
            String caseNumber = (String) data.getValue().get("case_number");
            
            String display = "";
            if (clientName != null && !clientName.isEmpty()) {
                display = clientName;
            }
            if (caseNumber != null && !caseNumber.isEmpty()) {
                if (!display.isEmpty()) {
                    display += " - قضية " + caseNumber;
                } else {
                    display = "قضية " + caseNumber;
                }
            }
            if (display.isEmpty()) {
                display = "غير مرتبط";
            }
            return new SimpleStringProperty(display);
        });

        // Custom cell factory for badge styling
        docLinkColumn.setCellFactory(column -> new TableCell<Map<String, Object>, String>() {
            private final Label label = new Label();
            {
                label.getStyleClass().add("doc-link-cell-text");
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    label.setText(item);
                    // Compares against the same fallback text produced by the value factory above;
                    // if one of them changes, the other must change too, or unlinked rows lose
                    // their muted style.
                    if (item.equals("غير مرتبط")) {
                        label.setStyle("-fx-background-color: transparent; -fx-text-fill: -text-muted; -fx-border-width: 0;");
                    } else {
                        label.setStyle("");
                    }
                    setGraphic(label);
                }
            }
        });

        // created_date must be a Long holding epoch milliseconds. It is shown on a 12-hour clock,
        // so 14:05 appears as 02:05 with the PM marker; a missing value shows "-".
        docDateColumn.setCellValueFactory(data -> {
            Long timestamp = (Long) data.getValue().get("created_date");
            if (timestamp != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
                return new SimpleStringProperty(sdf.format(new Date(timestamp)));
            }
            return new SimpleStringProperty("-");
        });

        // Wrap list in filtered list
        filteredDocumentsList = new FilteredList<>(savedDocumentsList, p -> true);
        documentsTable.setItems(filteredDocumentsList);

        // Load document for drafting when selected
        documentsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                loadSavedDocument(newVal);
            }
        });
    }

    /**
     * The work is queued on the FX thread, so the combos and documents table are still empty when
     * initialize returns. A SQLException stops the rest of the block and is reported in an alert.
     */
    private void loadInitialData() {
        javafx.application.Platform.runLater(() -> {
            try {
                // Load Clients
                List<Client> clients = legalDAO.getAllClients();
                allClientsList.setAll(clients);
                clientComboBox.setItems(allClientsList);

                // Load all Lawsuits
                List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();
                allLawsuitsList.setAll(lawsuits);
                lawsuitComboBox.setItems(allLawsuitsList);

                // Populate saved documents
                refreshDocumentsTable();

            } catch (SQLException e) {
                logger.error("Failed to load initial data in Document Library", e);
                showNotification("خطأ", "فشل في تحميل بيانات الموكلين والقضايا: " + e.getMessage(), Alert.AlertType.ERROR);
            }
        });
    }

    /**
     * Re-reads every saved draft and replaces the backing list, so the current search filter is
     * applied again to the new rows.
     */
    private void refreshDocumentsTable() {
        List<Map<String, Object>> docs = LegalDocumentGenerator.getSavedDocuments();
        savedDocumentsList.setAll(docs);
    }

    /**
     * Update subsequent combo lists when a Client is chosen.
     */
    private void handleClientSelectionChange() {
        if (isUpdatingCombos) return;
        isUpdatingCombos = true;

        Client selectedClient = clientComboBox.getValue();
        if (selectedClient != null) {
            // Filter lawsuits belonging to this client
            ObservableList<Lawsuit> filteredLawsuits = FXCollections.observableArrayList();
            for (Lawsuit l : allLawsuitsList) {
                // A lawsuit belongs to a client when its client id equals the client's id.
                if (l.getClientId() == selectedClient.getId()) {
                    filteredLawsuits.add(l);
                }
            }
            lawsuitComboBox.setItems(filteredLawsuits);

            // Reset stages
            stageComboBox.setItems(FXCollections.observableArrayList());
        } else {
            lawsuitComboBox.setItems(allLawsuitsList);
            stageComboBox.setItems(FXCollections.observableArrayList());
        }

        isUpdatingCombos = false;
    }

    /**
     * Automatically load available judicial stages and associated Client when a Lawsuit is selected.
     */
    private void handleLawsuitSelectionChange() {
        if (isUpdatingCombos) return;
        isUpdatingCombos = true;

        Lawsuit selectedLawsuit = lawsuitComboBox.getValue();
        if (selectedLawsuit != null) {
            // 1. Auto-select its Client
            for (Client c : allClientsList) {
                if (c.getId() == selectedLawsuit.getClientId()) {
                    // This setValue fires the client combo's onAction, but the guard makes
                    // handleClientSelectionChange return, so the lawsuit list is not narrowed at
                    // this point.
                    clientComboBox.setValue(c);
                    break;
                }
            }

            // 2. Fetch its stages
            try {
                List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(selectedLawsuit.getId());
                stageComboBox.setItems(FXCollections.observableArrayList(stages));
                // Auto-select the first stage
                if (!stages.isEmpty()) {
                    stageComboBox.setValue(stages.get(0));
                }
            } catch (SQLException e) {
                logger.error("Error loading stages for lawsuit: " + selectedLawsuit.getId(), e);
            }
        }
        isUpdatingCombos = false;
    }

    /**
     * Populate the editor, deferred by two runs on the FX thread.
     */
    private void setEditorHtmlSafely(String html) {
        String safeHtml = html != null ? html : "";
        javafx.application.Platform.runLater(() -> {
            javafx.application.Platform.runLater(() -> {
                htmlEditor.setHtmlText(safeHtml);
            });
        });
    }

    /**
     * Load pre-defined or custom template HTML into the editor.
     */
    private void loadTemplateItem(TemplateItem item) {
        currentDocumentId = -1; // Mark as new unsaved draft
        documentsTable.getSelectionModel().clearSelection();

        String title = item.getName();
        documentTitleField.setText(title);

        // Check if there is a custom designer modified template
        String customHtml = LegalDocumentGenerator.getCustomTemplateHTML(item.getTemplateKey());
        String htmlToLoad;
        if (customHtml != null && !customHtml.trim().isEmpty()) {
            htmlToLoad = customHtml;
            editorStatusLabel.setText("تم تحميل القالب المخصص: " + title);
        } else if (item.getPredefinedEnum() != null) {
            // Load default template layout with raw placeholders
            Map<String, String> emptyPlaceholders = new HashMap<>();
            LegalDocumentGenerator.getPlaceholderDescriptions().keySet().forEach(k -> {
                emptyPlaceholders.put(k, "${" + k + "}");
            });
            htmlToLoad = LegalDocumentGenerator.getTemplateHTML(item.getPredefinedEnum(), emptyPlaceholders);
            editorStatusLabel.setText("تم تحميل القالب الافتراضي للمستند: " + title);
        } else {
            htmlToLoad = "";
            editorStatusLabel.setText("تم تحميل القالب: " + title);
        }

        setEditorHtmlSafely(htmlToLoad);
        // The baseline is the string handed to the editor, so autosave will not fire just because
        // a template was opened.
        lastSavedHtml = htmlToLoad;
    }

    /**
     * Load an existing draft from saved list.
     */
    public void loadSavedDocument(Map<String, Object> doc) {
        currentDocumentId = (int) doc.get("id");
        String title = (String) doc.get("title");
        String html = (String) doc.get("html_content");

        documentTitleField.setText(title);
        setEditorHtmlSafely(html);
        lastSavedHtml = html != null ? html : "";

        // Restore combos and bindings
        isUpdatingCombos = true;
        Integer clientId = (Integer) doc.get("client_id");
        Integer lawsuitId = (Integer) doc.get("lawsuit_id");
        Integer stageId = (Integer) doc.get("stage_id");

        if (clientId != null) {
            // Matches against the cached lists from loadInitialData; the combo is set only when a
            // cached entry has the stored id.
            for (Client c : allClientsList) {
                if (c.getId() == clientId) {
                    clientComboBox.setValue(c);
                    break;
                }
            }
        } else {
            clientComboBox.setValue(null);
        }

        if (lawsuitId != null) {
            for (Lawsuit l : allLawsuitsList) {
                if (l.getId() == lawsuitId) {
                    lawsuitComboBox.setValue(l);
                    break;
                }
            }
        } else {
            lawsuitComboBox.setValue(null);
        }

        // A stage is restored only when both stage and lawsuit ids are stored. Stages are fetched
        // fresh for that lawsuit, and the matching id is selected.
        if (stageId != null && lawsuitId != null) {
            try {
                List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(lawsuitId);
                stageComboBox.setItems(FXCollections.observableArrayList(stages));
                for (LitigationStage s : stages) {
                    if (s.getId() == stageId) {
                        stageComboBox.setValue(s);
                        break;
                    }
                }
            } catch (SQLException e) {
                logger.error("Error loading stages on document reload", e);
            }
        } else {
            stageComboBox.setItems(FXCollections.observableArrayList());
            stageComboBox.setValue(null);
        }
        isUpdatingCombos = false;

        editorStatusLabel.setText("تم تحميل المسودة: " + title);
        lastSavedHtml = html; // update tracked html
    }

    /**
     * Inject custom text or placeholder at the current caret position inside the HTMLEditor.
     */
    private void insertTextIntoEditor(String text) {
        WebView webView = (WebView) htmlEditor.lookup("WebView");
        if (webView != null) {
            // Inject using JavaScript execution
            // Escape single quotes for the JS string literal
            String escapedText = text.replace("'", "\\'");
            // Script to insert at caret
            String script = "var sel = window.getSelection();" +
                            "if (sel.rangeCount > 0) {" +
                            "    var range = sel.getRangeAt(0);" +
                            "    range.deleteContents();" +
                            "    var node = document.createTextNode('" + escapedText + "');" +
                            "    range.insertNode(node);" +
                            "    range.setStartAfter(node);" +
                            "    range.collapse(true);" +
                            "    sel.removeAllRanges();" +
                            "    sel.addRange(range);" +
                            "} else {" +
                            "    document.body.innerHTML += '" + escapedText + "';" +
                            "}";
            try {
                webView.getEngine().executeScript(script);
            } catch (Exception e) {
                logger.error("Error inserting placeholder in HTMLEditor via javascript", e);
                // Fallback: append at end of text area
                htmlEditor.setHtmlText(htmlEditor.getHtmlText() + text);
            }
        } else {
            // Fallback: append at end
            htmlEditor.setHtmlText(htmlEditor.getHtmlText() + text);
        }
    }

    @FXML
    private void handleNewDocument(ActionEvent event) {
        currentDocumentId = -1;
        documentTitleField.setText("");
        // Clearing a selected client fires its onAction without the guard, which resets the
        // lawsuit list to all lawsuits and empties the stages. Clearing the lawsuit then does
        // nothing more.
        clientComboBox.setValue(null);
        lawsuitComboBox.setValue(null);
        stageComboBox.setValue(null);
        documentsTable.getSelectionModel().clearSelection();
        templatesListView.getSelectionModel().clearSelection();

        // The blank document is right-to-left with one empty paragraph, and it also becomes the
        // autosave baseline. Autosave stays off until a first manual save, because the id is -1.
        String blankHtml = "<!DOCTYPE html><html dir='rtl' lang='ar'><head><meta charset='UTF-8'></head><body><p><br></p></body></html>";
        setEditorHtmlSafely(blankHtml);
        lastSavedHtml = blankHtml;

        editorStatusLabel.setText("تم إنشاء مستند فارغ جديد.");
    }

    @FXML
    private void handleInsertPlaceholder(ActionEvent event) {
        // Inserts the selected placeholder's ${tag} form at the caret, or warns if no row is
        // selected.
        PlaceholderItem selected = placeholdersTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            insertTextIntoEditor("${" + selected.getTag() + "}");
        } else {
            showNotification("تنبيه", "الرجاء اختيار متغير من الجدول أولاً.", Alert.AlertType.WARNING);
        }
    }

    @FXML
    private void handleMergeData(ActionEvent event) {
        Client client = clientComboBox.getValue();
        Lawsuit lawsuit = lawsuitComboBox.getValue();
        LitigationStage stage = stageComboBox.getValue();

        if (client == null && lawsuit == null) {
            showNotification("تنبيه", "الرجاء اختيار موكل أو قضية لدمج بياناتهما في المستند.", Alert.AlertType.WARNING);
            return;
        }

        // Render progress
        editorStatusLabel.setText("جاري معالجة ودمج المتغيرات...");

        // 1. Read active HTML source
        String currentHtml = htmlEditor.getHtmlText();

        // 2. Compile map and replace
        Map<String, String> placeholders = LegalDocumentGenerator.buildPlaceholderMap(lawsuit, client, stage, legalDAO);
        String mergedHtml = LegalDocumentGenerator.replacePlaceholders(currentHtml, placeholders);

        // 3. Inject back
        setEditorHtmlSafely(mergedHtml);
        editorStatusLabel.setText("تم دمج البيانات بنجاح!");
    }

    @FXML
    private void handleSaveCustomTemplate(ActionEvent event) {
        TemplateItem selected = templatesListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showNotification("تنبيه", "الرجاء تحديد نوع قالب لتحديثه.", Alert.AlertType.WARNING);
            return;
        }

        String html = htmlEditor.getHtmlText();
        // For a built-in entry this stores HTML under its template id, which loadTemplateItem
        // later prefers over the built-in layout.
        LegalDocumentGenerator.saveCustomTemplate(selected.getName(), selected.getTemplateKey(), html);
        showNotification("نجاح", "تم حفظ التغييرات كقالب مخصص بنجاح.", Alert.AlertType.INFORMATION);
        editorStatusLabel.setText("تم حفظ التعديلات على القالب: " + selected.getName());
        setupTemplatesList(); // reload menu items
    }

    @FXML
    private void handleSaveNewCustomTemplate(ActionEvent event) {
        String html = htmlEditor.getHtmlText();
        if (html == null || html.trim().isEmpty()) {
            showNotification("تنبيه", "لا يمكن حفظ قالب مخصص فارغ.", Alert.AlertType.WARNING);
            return;
        }
        
        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("حفظ كقالب جديد مخصص");
        dialog.setHeaderText("إنشاء قالب جديد مخصص بناءً على النص الحالي للاستخدام مستقبلاً");
        dialog.setContentText("أدخل اسم القالب الجديد:");
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent() && !result.get().trim().isEmpty()) {
            String name = result.get().trim();
            // The key is "custom_" plus the first 8 characters of a random UUID, which are all hex
            // digits, for example custom_3f2a9c1d.
            String key = "custom_" + java.util.UUID.randomUUID().toString().substring(0, 8);
            LegalDocumentGenerator.saveCustomTemplate(name, key, html);
            showNotification("نجاح", "تم حفظ القالب الجديد بنجاح في المكتبة.", Alert.AlertType.INFORMATION);
            editorStatusLabel.setText("تم حفظ قالب مخصص جديد: " + name);
            setupTemplatesList();
            
            // Select the newly saved template in the list
            for (TemplateItem item : templatesListView.getItems()) {
                if (item.getTemplateKey().equals(key)) {
                    templatesListView.getSelectionModel().select(item);
                    break;
                }
            }
        }
    }

    @FXML
    private void handleSaveDraft(ActionEvent event) {
        String title = documentTitleField.getText();
        if (title == null || title.trim().isEmpty()) {
            showNotification("تنبيه", "الرجاء إدخال عنوان للمستند لحفظه.", Alert.AlertType.WARNING);
            return;
        }

        String html = htmlEditor.getHtmlText();
        Client client = clientComboBox.getValue();
        Lawsuit lawsuit = lawsuitComboBox.getValue();
        LitigationStage stage = stageComboBox.getValue();

        Integer clientId = client != null ? client.getId() : null;
        Integer lawsuitId = lawsuit != null ? lawsuit.getId() : null;
        Integer stageId = stage != null ? stage.getId() : null;

        // A positive id updates the existing draft; otherwise a new row is inserted.
        if (currentDocumentId > 0) {
            // Update existing draft
            LegalDocumentGenerator.updateDocumentDraft(currentDocumentId, title, html, lawsuitId, clientId, stageId);
            showNotification("نجاح", "تم تحديث المسودة بنجاح.", Alert.AlertType.INFORMATION);
            editorStatusLabel.setText("تم تحديث المسودة بنجاح.");
            lastSavedHtml = html; // update tracked saved HTML
        } else {
            // Save completely new draft
            String defaultPath = title.replaceAll("[\\\\/:*?\"<>|\\s]", "_") + ".html";
            int newId = LegalDocumentGenerator.saveDocumentDraft(title, defaultPath, html, lawsuitId, clientId, stageId);
            // A non-positive id means the insert failed; currentDocumentId is then left as it was
            // and an error is shown.
            if (newId > 0) {
                currentDocumentId = newId;
                showNotification("نجاح", "تم حفظ المستند كمسودة بنجاح.", Alert.AlertType.INFORMATION);
                editorStatusLabel.setText("تم حفظ المستند كمسودة جديدة.");
                lastSavedHtml = html; // update tracked saved HTML
            } else {
                showNotification("خطأ", "فشل حفظ المستند بقاعدة البيانات.", Alert.AlertType.ERROR);
            }
        }
        // Runs on every path, including a failed insert, so the table always reflects the database
        // after a save attempt.
        refreshDocumentsTable();
    }

    @FXML
    private void handleDeleteDocument(ActionEvent event) {
        Map<String, Object> selected = documentsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showNotification("تنبيه", "الرجاء تحديد مستند من الجدول لحذفه.", Alert.AlertType.WARNING);
            return;
        }

        // The id must be stored as a non-null Integer, since the cast unboxes it.
        int id = (int) selected.get("id");
        String title = (String) selected.get("title");

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف مستند: " + title);
        confirm.setContentText("هل أنت متأكد من رغبتك في حذف هذا المستند نهائياً؟");

        Optional<ButtonType> result = confirm.showAndWait();
        // Only the OK button deletes; closing the dialog or choosing Cancel leaves the draft in
        // place.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            LegalDocumentGenerator.deleteDocumentDraft(id);
            showNotification("نجاح", "تم حذف المستند بنجاح.", Alert.AlertType.INFORMATION);
            // Resetting sets currentDocumentId to -1, so autosave cannot write back to the removed
            // row.
            handleNewDocument(null); // reset editor
            refreshDocumentsTable();
        }
    }

    @FXML
    private void handleExportPDF(ActionEvent event) {
        String title = documentTitleField.getText();
        if (title == null || title.trim().isEmpty()) {
            title = "مستند_قانوني";
        }

        String html = htmlEditor.getHtmlText();
        Client client = clientComboBox.getValue();
        Lawsuit lawsuit = lawsuitComboBox.getValue();
        LitigationStage stage = stageComboBox.getValue();

        final String finalTitle = title;
        final String finalHtml;

        // Merging happens only when a client or lawsuit is chosen; otherwise placeholders are
        // exported as written.
        if (client != null || lawsuit != null) {
            Map<String, String> placeholders = LegalDocumentGenerator.buildPlaceholderMap(lawsuit, client, stage, legalDAO);
            finalHtml = LegalDocumentGenerator.replacePlaceholders(html, placeholders);
        } else {
            finalHtml = html;
        }

        editorStatusLabel.setText("جاري صياغة وتوليد ملف PDF...");

        // Generation runs through BackgroundTask. Checked exceptions are wrapped in
        // RuntimeException because the supplier cannot throw them.
        BackgroundTask.of(() -> {
            try {
                return LegalDocumentGenerator.generatePDF(finalHtml, finalTitle);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .named("توليد PDF من المستند")
        .onSuccess(pdfFile -> {
            editorStatusLabel.setText("تم توليد ملف PDF بنجاح.");
            showSuccessAndOpen(pdfFile);
        })
        .onError(e -> {
            logger.error("Error generating PDF in Document Library", e);
            // Unwraps the cause so the alert shows the generator's own message and not the
            // wrapper's.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            showNotification("خطأ", "فشل في تصدير ملف PDF: " + cause.getMessage(), Alert.AlertType.ERROR);
            editorStatusLabel.setText("فشل توليد ملف PDF.");
        })
        .run();
    }

    @FXML
    private void handleExportWord(ActionEvent event) {
        String title = documentTitleField.getText();
        if (title == null || title.trim().isEmpty()) {
            title = "مستند_قانوني";
        }

        String html = htmlEditor.getHtmlText();
        Client client = clientComboBox.getValue();
        Lawsuit lawsuit = lawsuitComboBox.getValue();
        LitigationStage stage = stageComboBox.getValue();

        final String finalTitle = title;
        final String finalHtml;

        if (client != null || lawsuit != null) {
            Map<String, String> placeholders = LegalDocumentGenerator.buildPlaceholderMap(lawsuit, client, stage, legalDAO);
            finalHtml = LegalDocumentGenerator.replacePlaceholders(html, placeholders);
        } else {
            finalHtml = html;
        }

        editorStatusLabel.setText("جاري تصدير الملف كـ Word...");

        BackgroundTask.of(() -> {
            try {
                return LegalDocumentGenerator.saveAsDocx(finalHtml, finalTitle);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .named("تصدير المستند كـ Word")
        .onSuccess(docxFile -> {
            editorStatusLabel.setText("تم تصدير ملف Word بنجاح.");
            showSuccessAndOpen(docxFile);
        })
        .onError(e -> {
            logger.error("Error generating Word document in Document Library", e);
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            showNotification("خطأ", "فشل في تصدير ملف Word: " + cause.getMessage(), Alert.AlertType.ERROR);
            editorStatusLabel.setText("فشل تصدير ملف Word.");
        })
        .run();
    }

    /**
     * Show a success alert offering to open the exported file or its folder.
     */
    private void showSuccessAndOpen(File exportedFile) {
        Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
        successAlert.setTitle("تم التصدير بنجاح");
        successAlert.setHeaderText("تم حفظ الملف بنجاح!");
        successAlert.setContentText("الملف: " + exportedFile.getName() + "\nالمسار: " + exportedFile.getAbsolutePath());

        ButtonType openFileBtn = new ButtonType("📂 فتح الملف");
        ButtonType openFolderBtn = new ButtonType("📁 فتح المجلد");
        // CANCEL_CLOSE ties this button to closing the dialog, so dismissing the window acts like
        // choosing it, and nothing is opened.
        ButtonType closeBtn = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);

        successAlert.getButtonTypes().setAll(openFileBtn, openFolderBtn, closeBtn);

        Optional<ButtonType> result = successAlert.showAndWait();
        if (result.isPresent()) {
            try {
                if (result.get() == openFileBtn) {
                    Desktop.getDesktop().open(exportedFile);
                } else if (result.get() == openFolderBtn) {
                    Desktop.getDesktop().open(exportedFile.getParentFile());
                }
            } catch (IOException e) {
                logger.error("Failed to open file or folder", e);
                showNotification("خطأ", "فشل في فتح الملف أو المجلد: " + e.getMessage(), Alert.AlertType.ERROR);
            }
        }
    }

    @FXML
    private void handleBack() {
        try {
            URL fxmlUrl = getClass().getResource("main-view.fxml");
            if (fxmlUrl == null) {
                throw new IOException("Could not find FXML resource: main-view.fxml");
            }
            FXMLLoader fxmlLoader = new FXMLLoader(fxmlUrl);
            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);
            Stage stage = (Stage) mainBorderPane.getScene().getWindow();
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            logger.error("Error going back to main view", e);
            showNotification("خطأ في التنقل", "حدث خطأ أثناء العودة للشاشة الرئيسية: " + e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * Maximize/Restore toggle to auto-remove/restore sidebars to maximize editors.
     */
    @FXML
    private void handleToggleMaximize() {
        isMaximized = !isMaximized;
        if (isMaximized) {
            // Remove sidebar from the split pane
            mainSplitPane.getItems().remove(leftSidebar);
            // Clean up view layouts in main container
            metadataGrid.setVisible(false);
            metadataGrid.setManaged(false);
            mergeBar.setVisible(false);
            mergeBar.setManaged(false);
            
            // Collapse header & status bars
            if (topHeaderContainer != null) {
                topHeaderContainer.setVisible(false);
                topHeaderContainer.setManaged(false);
            }
            if (bottomStatusBar != null) {
                bottomStatusBar.setVisible(false);
                bottomStatusBar.setManaged(false);
            }
            
            if (maximizeEditorBtn != null) {
                maximizeEditorBtn.setText("🔍 استعادة الوضع العادي");
            }
            
            maximizeButton.setText("🔍 استعادة التقسيم");
            editorStatusLabel.setText("تم توسيع منطقة المحرر لملء كامل الشاشة (وضع الاحترافية).");
        } else {
            // Restore sidebar at index 0
            if (!mainSplitPane.getItems().contains(leftSidebar)) {
                mainSplitPane.getItems().add(0, leftSidebar);
            }
            // Restore dashboard header layouts
            metadataGrid.setVisible(true);
            metadataGrid.setManaged(true);
            mergeBar.setVisible(true);
            mergeBar.setManaged(true);
            
            // Restore top bar and footer
            if (topHeaderContainer != null) {
                topHeaderContainer.setVisible(true);
                topHeaderContainer.setManaged(true);
            }
            if (bottomStatusBar != null) {
                bottomStatusBar.setVisible(true);
                bottomStatusBar.setManaged(true);
            }
            
            if (maximizeEditorBtn != null) {
                maximizeEditorBtn.setText("🖥️ ملء الشاشة");
            }
            
            maximizeButton.setText("🖥️ توسيع المحرر");
            
            // Deferred until after this event, when the sidebar is back in the split pane. A
            // position of 0.30 gives the sidebar about 30% of the width.
            javafx.application.Platform.runLater(() -> {
                mainSplitPane.setDividerPositions(0.30);
            });
            editorStatusLabel.setText("تم استعادة التقسيم الافتراضي.");
        }
    }

    /**
     * Setup global keyboard shortcuts for high-efficiency workflow.
     */
    private void setupKeyboardShortcuts() {
        if (mainBorderPane == null || mainBorderPane.getScene() == null) return;
        
        // An event filter on the scene sees key presses before the focused control does, including
        // the editor, and consume stops them going further.
        mainBorderPane.getScene().addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.isControlDown()) {
                switch (event.getCode()) {
                    case S: // Ctrl + S: Save Draft
                        // Save and merge are skipped in template edit mode, matching their
                        // disabled buttons, but the key is still consumed.
                        if (!editTemplateModeCheckbox.isSelected()) handleSaveDraft(null);
                        event.consume();
                        break;
                    case M: // Ctrl + M: Toggle Maximize
                        handleToggleMaximize();
                        event.consume();
                        break;
                    case D: // Ctrl + D: Merge Variables
                        if (!editTemplateModeCheckbox.isSelected()) handleMergeData(null);
                        event.consume();
                        break;
                    case P: // Ctrl + P: Export PDF
                        handleExportPDF(null);
                        event.consume();
                        break;
                    case W: // Ctrl + W: Export Word
                        handleExportWord(null);
                        event.consume();
                        break;
                    case N: // Ctrl + N: New Document
                        handleNewDocument(null);
                        event.consume();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Setup auto-save every 30 seconds.
     */
    private void setupAutosave() {
        autosaveTimeline = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(30), e -> runAutosave())
        );
        autosaveTimeline.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        autosaveTimeline.play();
    }

    private void runAutosave() {
        // Autosave only updates an existing draft. A new document must be saved once by hand to
        // get a positive id.
        if (currentDocumentId <= 0) {
            return; // Cannot auto-save an unsaved draft that hasn't been saved at least once
        }
        
        String currentHtml = htmlEditor.getHtmlText();
        // Writes only when the editor text is non-blank and not exactly equal to lastSavedHtml, so
        // an idle editor causes no database writes.
        if (currentHtml != null && !currentHtml.equals(lastSavedHtml) && !currentHtml.trim().isEmpty()) {
            String title = documentTitleField.getText();
            if (title == null || title.trim().isEmpty()) {
                // A blank title is replaced by a fixed default so the update still has a title.
                title = "مسودة تلقائية";
            }
            
            // Arguments follow the same order as in handleSaveDraft: lawsuit, client, then stage
            // id, each null when its combo is empty.
            LegalDocumentGenerator.updateDocumentDraft(currentDocumentId, title, currentHtml,
                    lawsuitComboBox.getValue() != null ? lawsuitComboBox.getValue().getId() : null,
                    clientComboBox.getValue() != null ? clientComboBox.getValue().getId() : null,
                    stageComboBox.getValue() != null ? stageComboBox.getValue().getId() : null);
            lastSavedHtml = currentHtml;
            
            // Update status
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
            editorStatusLabel.setText("💾 تم الحفظ تلقائياً الساعة " + sdf.format(new Date()));
        }
    }

    /**
     * Shows a modal alert with no header and blocks until the user closes it.
     */
    private void showNotification(String title, String content, Alert.AlertType alertType) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Build the categorized quick insert menu for smart variables injection.
     */
    private void setupQuickInsertMenu() {
        if (quickInsertMenuButton == null) return;
        quickInsertMenuButton.getItems().clear();

        Menu clientSubMenu = new Menu("👤 بيانات الموكل");
        Menu lawsuitSubMenu = new Menu("⚖️ بيانات القضية والخصوم");
        Menu stageSubMenu = new Menu("🏛️ بيانات درجة التقاضي");
        Menu officeSubMenu = new Menu("📅 التواريخ والمكتب");

        Map<String, String> placeholders = LegalDocumentGenerator.getPlaceholderDescriptions();
        placeholders.forEach((tag, desc) -> {
            MenuItem item = new MenuItem(desc + " (" + tag + ")");
            item.setOnAction(e -> insertTextIntoEditor("${" + tag + "}"));
            
            // The first matching branch wins: tags starting with client, then case or opponent
            // tags and the named court, judge and circuit tags, then stage tags. All remaining
            // tags go to the last menu.
            if (tag.startsWith("client") || tag.equals("clientRole")) {
                clientSubMenu.getItems().add(item);
            } else if (tag.startsWith("case") || tag.startsWith("opponent") || tag.equals("courtName") || tag.equals("judgeName") || tag.equals("circuitName")) {
                lawsuitSubMenu.getItems().add(item);
            } else if (tag.startsWith("stage")) {
                stageSubMenu.getItems().add(item);
            } else {
                officeSubMenu.getItems().add(item);
            }
        });

        quickInsertMenuButton.getItems().addAll(clientSubMenu, lawsuitSubMenu, stageSubMenu, officeSubMenu);
    }

    @FXML
    private void handlePreviewDocument(ActionEvent event) {
        String html = htmlEditor.getHtmlText();
        Client client = clientComboBox.getValue();
        Lawsuit lawsuit = lawsuitComboBox.getValue();
        LitigationStage stage = stageComboBox.getValue();

        String mergedHtml;
        if (client != null || lawsuit != null) {
            Map<String, String> placeholders = LegalDocumentGenerator.buildPlaceholderMap(lawsuit, client, stage, legalDAO);
            mergedHtml = LegalDocumentGenerator.replacePlaceholders(html, placeholders);
        } else {
            mergedHtml = html;
        }

        String title = documentTitleField.getText();
        if (title == null || title.trim().isEmpty()) {
            title = "معاينة مستند";
        }

        // The owner is taken from the main pane's scene, so this handler requires the view to be
        // shown in a window.
        javafx.stage.Stage owner = (javafx.stage.Stage) mainBorderPane.getScene().getWindow();
        DocumentGeneratorDialogController.showPreviewDialog(owner, mergedHtml, title);
    }
}
