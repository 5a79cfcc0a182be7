/*
 * Lists prosecution investigations loaded through LegalDAO, either as cards or as a table, with
 * status filter buttons and a free-text search. It also opens dialogs to view, add, edit or delete
 * an investigation, or to open the lawsuit it is linked to. initialize wires the controls, then
 * loadInvestigations fills allInvestigations and pre-fills lawsuitCache. Every filter change,
 * search keystroke or reload then runs through applyFiltersAndSearch into filteredInvestigations
 * and on to updateDisplay, which redraws whichever view isTableViewMode selects. The card
 * builders, table cell factories and details dialog all read lawsuit and stage data from
 * lawsuitCache and stageCache. Add and edit go through a separate form whose save callback writes
 * to the DAO, stores attachments and reloads the list.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvestigationSessionsListController {

    private static final Logger logger = LoggerFactory.getLogger(InvestigationSessionsListController.class);

    @FXML
    private VBox investigationsContainer;

    @FXML
    private Label investigationCountLabel;

    @FXML
    private Button backButton;

    @FXML
    private Button addInvestigationButton;

    @FXML
    private TextField searchField;
    
    // أزرار الفلاتر
    @FXML
    private Button allButton;
    @FXML
    private Button completedButton;
    @FXML
    private Button ongoingButton;
    @FXML
    private Button archivedButton;
    
    // عناصر العرض البديل
    @FXML
    private Button viewModeToggleButton;
    /**
     * The two view containers for card mode and table mode; toggleViewMode flips their visible and
     * managed flags as a pair so exactly one of them takes layout space.
     */
    @FXML
    private VBox cardsView;
    @FXML
    private VBox tableView;
    @FXML
    private TableView<ProsecutionInvestigation> investigationsTableView;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> investigationIdColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> caseNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> localNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> centralNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> investigationDateColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> prosecutorColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> officeColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> chargesColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> resultColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> statusColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> nextHearingColumn;

    @FXML
    private TableColumn<ProsecutionInvestigation, String> stageTypeColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, Void> actionsColumn;

    /**
     * One DAO instance serves every query and write in this controller, including the calls made
     * from cell factories, card builders and dialog callbacks.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    // Cached stage lookup: maps stageId → LitigationStage
    private final Map<Integer, LitigationStage> stageCache = new HashMap<>();

    /**
     * Turns a stage id into its type name for the table column and the card badge. Ids of zero or
     * below never reach the DAO and get the default label. Other ids are looked up once and kept
     * in stageCache. computeIfAbsent stores nothing when the lambda returns null, so an id whose
     * lookup threw SQLException or found no stage falls back to the default label and is queried
     * again on its next use.
     */
    private String getStageDisplayName(int stageId) {
        if (stageId <= 0) return "ابتدائي";
        LitigationStage stage = stageCache.computeIfAbsent(stageId, id -> {
            try { return legalDAO.getLitigationStageById(id); }
            catch (SQLException e) { return null; }
        });
        return stage != null ? stage.getStageTypeName() : "ابتدائي";
    }
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // متغيرات العرض والتصفية والبحث
    private boolean isTableViewMode = false;
    /**
     * Holds one of the keys all, completed, ongoing or archived. filterInvestigations sets it and
     * matchesFilter reads it, treating any other value like all.
     */
    private String currentFilterType = "all";
    /**
     * Latest text of the search box, stored untrimmed; matchesSearch trims it only to decide
     * whether it is blank.
     */
    private String currentSearchTerm = "";

    // Cache لمعلومات القضايا لتجنب استدعاءات متكررة
    private final Map<Integer, Lawsuit> lawsuitCache = new HashMap<>();

    // قوائم البيانات المُصفاة
    private List<ProsecutionInvestigation> allInvestigations = new ArrayList<>();
    /**
     * Output of the most recent applyFiltersAndSearch, replaced by a new list each time; both
     * views render from it and handleEditInvestigation looks up the edit index in it.
     */
    private List<ProsecutionInvestigation> filteredInvestigations = new ArrayList<>();

    // تنسيق أزرار الفلاتر
    private final String activeFilterStyle = "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 5 10; -fx-background-radius: 4;";
    /**
     * Both filter styles are complete inline style strings, so setActiveFilterButton replaces a
     * button's whole style rather than adding to it.
     */
    private final String inactiveFilterStyle = "-fx-background-color: #e9ecef; -fx-text-fill: #495057; -fx-font-size: 13px; -fx-padding: 5 10; -fx-background-radius: 4;";

    // ثوابت التنسيق
    private static final String STAGE_BADGE_STYLE = "-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; -fx-font-size: 13px; -fx-font-weight: bold; -fx-padding: 2 8; -fx-background-radius: 10;";
    /**
     * These styles refer to named values such as -bg-card and -border-default, which JavaFX
     * resolves from the stylesheets applied to the scene; the card and details builders below
     * reuse these constants.
     */
    private static final String CARD_STYLE = "-fx-background-color: -bg-card; -fx-background-radius: 8px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 15px; -fx-effect: -shadow-sm; -fx-cursor: hand; -fx-min-height: 150px; -fx-spacing: 10px;";
    private static final String DETAILS_CARD_STYLE = "-fx-background-color: -bg-card; -fx-background-radius: 6px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 6px; -fx-padding: 15px; -fx-effect: -shadow-sm;";
    private static final String SECTION_TITLE_STYLE = "-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary;";
    private static final String DETAIL_LABEL_STYLE = "-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;";
    private static final String DETAIL_VALUE_STYLE = "-fx-font-size: 17px; -fx-text-fill: -text-primary;";

    @FXML
    public void initialize() {
        if (investigationsContainer != null) {
            investigationsContainer.setFillWidth(true);
            investigationsContainer.setSpacing(20.0);
            // -1 is the value of Region.USE_COMPUTED_SIZE, so the preferred width follows the
            // content while the unbounded maximum width lets the container stretch to its parent.
            investigationsContainer.setPrefWidth(-1);
            investigationsContainer.setMaxWidth(Double.MAX_VALUE);
            investigationsContainer.setMinHeight(Region.USE_PREF_SIZE);
        }

        // Right-to-left orientation and top-right alignment suit the Arabic text; cards added
        // later override the orientation with their own, and their inner sections set theirs
        // again.
        investigationsContainer.setAlignment(Pos.TOP_RIGHT);
        investigationsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        setupFilterButtons();
        setupSearchField();
        setupViewModeToggle();
        setupTableView();

        loadInvestigations();
    }

    /**
     * Each button passes a fixed key that filterInvestigations stores and matchesFilter
     * interprets; the all button starts highlighted to match the initial value of
     * currentFilterType.
     */
    private void setupFilterButtons() {
        allButton.setOnAction(e -> filterInvestigations("all"));
        completedButton.setOnAction(e -> filterInvestigations("completed"));
        ongoingButton.setOnAction(e -> filterInvestigations("ongoing"));
        archivedButton.setOnAction(e -> filterInvestigations("archived"));

        // Set initial active state
        setActiveFilterButton(allButton);
    }

    /**
     * Every text change reruns both filters over the whole in-memory list and rebuilds the current
     * view; searching never queries the database.
     */
    private void setupSearchField() {
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            currentSearchTerm = newValue;
            applyFiltersAndSearch();
        });
    }

    /**
     * The toggle button is optional in the FXML; when it is absent no handler is attached and the
     * screen stays in card mode.
     */
    private void setupViewModeToggle() {
        if (viewModeToggleButton != null) {
            viewModeToggleButton.setOnAction(e -> toggleViewMode());
        }
    }
    
    /**
     * When the FXML has no table, the method returns before any columns, row behaviour or effects
     * are set up.
     */
    private void setupTableView() {
        if (investigationsTableView == null) return;
        
        // Set up table columns
        setupTableColumns();
        
        // Add row factory for improved row height and spacing
        investigationsTableView.setRowFactory(tv -> {
            // Rows are reused as the table scrolls, so updateItem runs again for each item a row
            // shows; only non-empty rows get the transparent background and the 30px minimum
            // height.
            TableRow<ProsecutionInvestigation> row = new TableRow<ProsecutionInvestigation>() {
                @Override
                protected void updateItem(ProsecutionInvestigation item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        setStyle("-fx-background-color: transparent;");
                        setMinHeight(30);
                        setPrefHeight(Region.USE_COMPUTED_SIZE);
                        setMaxHeight(Region.USE_PREF_SIZE);
                    }
                }
            };
            
            // A double click also delivers a first event with click count 1, so a single click
            // waits out the double-click time and a second click cancels it.
            PauseTransition singleClick = new PauseTransition(Duration.millis(500));
            // Each row owns its own timer, so a second click cancels only the pending single click
            // of that same row.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    ProsecutionInvestigation investigation = row.getItem();
                    if (investigation != null) {
                        // Example of a double click: the count-1 event starts the 500 ms timer,
                        // and the count-2 event that follows inside that time stops the timer and
                        // opens the investigation details dialog instead of the lawsuit view.
                        // Clicks counted 3 or more fall through both branches and do nothing.
                        if (event.getClickCount() == 1) {
                            // A case id of zero or below is rejected inside showLawsuitDetails
                            // with an error alert. Run after the animation pulse, where
                            // showAndWait is not allowed.
                            singleClick.setOnFinished(e -> Platform.runLater(() -> showLawsuitDetails(investigation.getCaseId())));
                            singleClick.playFromStart();
                        } else if (event.getClickCount() == 2) {
                            singleClick.stop();
                            openInvestigationDetailsDialog(investigation);
                        }
                    }
                }
            });
            
            return row;
        });
        
        // Add subtle shadow to the table
        investigationsTableView.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.1), 10, 0, 0, 2));
    }
    
    /**
     * Queues the load with Platform.runLater, so the DAO calls still run on the FX thread, just
     * after the current event finishes, and the screen waits while each query runs. Lawsuits are
     * fetched one query per distinct positive case id not yet cached, so the first load costs the
     * most queries and later reloads cost fewer.
     */
    private void loadInvestigations() {
        Platform.runLater(() -> {
            try {
                allInvestigations = legalDAO.getAllProsecutionInvestigations();
                
                // Pre-load lawsuit information for better performance
                for (ProsecutionInvestigation inv : allInvestigations) {
                    // lawsuitCache is never cleared, so a case id already cached is not queried
                    // again on later reloads.
                    if (inv.getCaseId() > 0 && !lawsuitCache.containsKey(inv.getCaseId())) {
                        try {
                            Lawsuit lawsuit = legalDAO.getLawsuitById(inv.getCaseId());
                            if (lawsuit != null) {
                                lawsuitCache.put(inv.getCaseId(), lawsuit);
                            }
                        } catch (SQLException e) {
                            logger.error("Error loading lawsuit " + inv.getCaseId() + ": " + e.getMessage());
                        }
                    }
                }
                
                applyFiltersAndSearch();
                
            } catch (SQLException e) {
                showErrorAlert("خطأ في قاعدة البيانات", "فشل تحميل قائمة التحقيقات: " + e.getMessage());
                displayPlaceholder(investigationsContainer, "خطأ في تحميل البيانات.");
            }
        });
    }

    /**
     * Each column derives its text from the row's investigation into a new SimpleStringProperty
     * that is not bound to the investigation, so the table changes only when updateTableView
     * supplies a new item list. The actions column is set up last.
     */
    private void setupTableColumns() {
        // Column: Investigation ID
        investigationIdColumn.setCellValueFactory(cellData -> {
            String investigationId = "#" + cellData.getValue().getId(); // عرض المعرف الفعلي مع إشارة #
            return new javafx.beans.property.SimpleStringProperty(investigationId);
        });
        investigationIdColumn.getStyleClass().add("col-seq");
        investigationIdColumn.setCellFactory(column -> createStyledTableCell("cell-seq"));
        
        // Column: Case Number
        caseNumberColumn.setCellValueFactory(cellData -> {
            ProsecutionInvestigation investigation = cellData.getValue();
            // Reads only the cache filled by loadInvestigations, so an investigation whose lawsuit
            // was not cached shows the not-linked text even when it has a case id. Example: case
            // number 123 with year 7 renders as 123/7, and a null or zero year renders as just
            // 123.
            Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());
            if (lawsuit != null) {
                String caseDisplay = lawsuit.getCaseNumber();
                if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                    caseDisplay += "/" + lawsuit.getCaseYear();
                }
                return new javafx.beans.property.SimpleStringProperty(caseDisplay);
            }
            return new javafx.beans.property.SimpleStringProperty("غير مرتبط");
        });
        caseNumberColumn.getStyleClass().add("col-case-number");
        caseNumberColumn.setCellFactory(column -> createStyledTableCell("cell-case-number"));
        
        // Column: Local Number
        localNumberColumn.setCellValueFactory(cellData -> {
            // getOrDefault treats null, empty and whitespace-only text alike, so every one of
            // these shows the default text.
            String localNum = getOrDefault(cellData.getValue().getProsecutionLocalNumber(), "غير محدد");
            return new javafx.beans.property.SimpleStringProperty(localNum);
        });
        localNumberColumn.getStyleClass().add("col-local-number");
        localNumberColumn.setCellFactory(column -> createStyledTableCell("cell-local-number"));
        
        // Column: Central Number
        centralNumberColumn.setCellValueFactory(cellData -> {
            String centralNum = getOrDefault(cellData.getValue().getProsecutionCentralNumber(), "غير محدد");
            return new javafx.beans.property.SimpleStringProperty(centralNum);
        });
        centralNumberColumn.getStyleClass().add("col-central-number");
        centralNumberColumn.setCellFactory(column -> createStyledTableCell("cell-central-number"));
        
        // Column: Investigation Date
        investigationDateColumn.setCellValueFactory(cellData -> {
            LocalDate date = cellData.getValue().getInvestigationDate();
            String dateStr = date != null ? DateManager.getInstance().formatDate(date) : "غير محدد";
            return new javafx.beans.property.SimpleStringProperty(dateStr);
        });
        investigationDateColumn.getStyleClass().add("col-investigation-date");
        investigationDateColumn.setCellFactory(column -> createStyledTableCell("cell-investigation-date"));
        
        // Column: Prosecutor
        prosecutorColumn.setCellValueFactory(cellData -> {
            String prosecutor = getOrDefault(cellData.getValue().getProsecutorName(), "غير محدد");
            return new javafx.beans.property.SimpleStringProperty(prosecutor);
        });
        prosecutorColumn.getStyleClass().add("col-prosecutor");
        prosecutorColumn.setCellFactory(column -> createStyledTableCell("cell-prosecutor"));
        
        // Column: Office
        officeColumn.setCellValueFactory(cellData -> {
            String office = getOrDefault(cellData.getValue().getProsecutionOffice(), "غير محدد");
            return new javafx.beans.property.SimpleStringProperty(office);
        });
        officeColumn.getStyleClass().add("col-prosecution-office");
        officeColumn.setCellFactory(column -> createStyledTableCell("cell-prosecution-office"));
        
        // Column: Charges
        chargesColumn.setCellValueFactory(cellData -> {
            String charges = getOrDefault(cellData.getValue().getCharges(), "لا توجد");
            // Charges longer than 30 characters are cut to their first 27 plus three dots, so the
            // cell never exceeds 30 characters; a 45-character text becomes 27 characters followed
            // by the dots.
            if (charges.length() > 30) {
                charges = charges.substring(0, 27) + "...";
            }
            return new javafx.beans.property.SimpleStringProperty(charges);
        });
        chargesColumn.getStyleClass().add("col-charges");
        chargesColumn.setCellFactory(column -> createStyledTableCell("cell-charges"));
        
        // Column: Investigation Result
        resultColumn.setCellValueFactory(cellData -> {
            String result = getOrDefault(cellData.getValue().getInvestigationResult(), "لا يوجد");
            // The same truncation with a 40-character limit: a 100-character result becomes its
            // first 37 characters plus three dots.
            if (result.length() > 40) {
                result = result.substring(0, 37) + "...";
            }
            return new javafx.beans.property.SimpleStringProperty(result);
        });
        resultColumn.getStyleClass().add("col-investigation-result");
        resultColumn.setCellFactory(column -> createStyledTableCell("cell-investigation-result"));
        
        // Column: Status
        statusColumn.setCellValueFactory(cellData -> {
            String status = getOrDefault(cellData.getValue().getInvestigationStatus(), "غير محدد");
            return new javafx.beans.property.SimpleStringProperty(status);
        });
        statusColumn.getStyleClass().add("col-investigation-status");
        statusColumn.setCellFactory(column -> createStyledTableCell("cell-investigation-status"));
        
        // Column: Next Hearing
        nextHearingColumn.setCellValueFactory(cellData -> {
            LocalDate nextDate = cellData.getValue().getNextHearingDate();
            String nextDateStr = nextDate != null ? DateManager.getInstance().formatDate(nextDate) : "غير محددة";
            return new javafx.beans.property.SimpleStringProperty(nextDateStr);
        });
        nextHearingColumn.getStyleClass().add("col-next-hearing");
        nextHearingColumn.setCellFactory(column -> createStyledTableCell("cell-next-hearing"));

        // Column: Stage Type
        if (stageTypeColumn != null) {
            // The stage column is optional in the FXML; when present, each cell value goes through
            // getStageDisplayName, which queries the DAO the first time a given stage id is seen.
            stageTypeColumn.setCellValueFactory(cellData ->
                new javafx.beans.property.SimpleStringProperty(
                    getStageDisplayName(cellData.getValue().getStageId())));
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(column -> createStyledTableCell("cell-stage-type"));
        }

        // Column: Actions
        setupActionsColumn();
    }

    /**
     * Creates a styled table cell without inline styles - uses CSS classes instead
     */
    private TableCell<ProsecutionInvestigation, String> createStyledTableCell(String styleClass) {
        // Cells are reused for different rows, so the classes are first removed and then re-added
        // only for a non-empty item. Without the removal, a cell that becomes empty would keep the
        // previous row's styling, and repeated updates would stack duplicate class entries in the
        // list.
        return new TableCell<ProsecutionInvestigation, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Remove the style classes added on a previous update
                getStyleClass().removeAll("styled-table-cell", styleClass);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    // Add specific style classes for this cell
                    getStyleClass().addAll("styled-table-cell", styleClass);
                }
            }
        };
    }
    
    private void setupActionsColumn() {
        // Each cell creates its four icon buttons once, in the instance initialiser, and reuses
        // them; updateItem only rebinds their handlers to the investigation of the row the cell
        // currently shows.
        actionsColumn.setCellFactory(param -> new TableCell<ProsecutionInvestigation, Void>() {
            private final HBox buttonsBox = new HBox(3);
            private final Button caseDetailsBtn = new Button(""); // No text
            private final Button investigationDetailsBtn = new Button(""); // No text
            private final Button editBtn = new Button(""); // No text
            private final Button deleteBtn = new Button(""); // No text

            {
                // Apply CSS classes for styling
                caseDetailsBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                investigationDetailsBtn.getStyleClass().addAll("table-action-button", "button-secondary");
                editBtn.getStyleClass().addAll("table-action-button", "table-action-edit");
                deleteBtn.getStyleClass().addAll("table-action-button", "table-action-delete");
                
                // Add tooltips for better UX
                caseDetailsBtn.setTooltip(new javafx.scene.control.Tooltip("تفاصيل القضية"));
                investigationDetailsBtn.setTooltip(new javafx.scene.control.Tooltip("تفاصيل التحقيق"));
                editBtn.setTooltip(new javafx.scene.control.Tooltip("تعديل التحقيق"));
                deleteBtn.setTooltip(new javafx.scene.control.Tooltip("حذف التحقيق"));

                // Use icons
                caseDetailsBtn.setGraphic(createIcon("lawsuit.png"));
                investigationDetailsBtn.setGraphic(createIcon("view.png"));
                editBtn.setGraphic(createIcon("edit.png"));
                deleteBtn.setGraphic(createIcon("delete.png"));
                buttonsBox.setAlignment(Pos.CENTER); // Center buttons
                buttonsBox.setSpacing(3);
                buttonsBox.getChildren().addAll(caseDetailsBtn, investigationDetailsBtn, editBtn, deleteBtn);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Get the investigation from the current row
                    ProsecutionInvestigation investigation = getTableView().getItems().get(getIndex());
                    
                    // Set button actions
                    caseDetailsBtn.setOnAction(e -> showLawsuitDetails(investigation.getCaseId()));
                    investigationDetailsBtn.setOnAction(e -> openInvestigationDetailsDialog(investigation));
                    editBtn.setOnAction(e -> handleEditInvestigation(investigation));
                    deleteBtn.setOnAction(e -> handleDeleteInvestigation(investigation));
                    
                    // Enable/disable case details button based on case availability
                    caseDetailsBtn.setDisable(investigation.getCaseId() <= 0);
                    
                    setGraphic(buttonsBox);
                }
            }
        });
    }
    
    /**
     * Loads a 16x16 image from the classpath icons folder, and the try-with-resources closes the
     * stream once the Image has read it. A missing resource or any load failure returns null,
     * which setGraphic accepts as no graphic, leaving the text-less button blank.
     */
    private javafx.scene.image.ImageView createIcon(String name) {
        try (var stream = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
            if (stream != null) {
                javafx.scene.image.Image icon = new javafx.scene.image.Image(stream, 16, 16, true, true);
                javafx.scene.image.ImageView imageView = new javafx.scene.image.ImageView(icon);
                imageView.setFitWidth(16);
                imageView.setFitHeight(16);
                return imageView;
            }
        } catch (Exception e) {
            logger.error("Failed to load icon: " + name);
        }
        return null;
    }

    // تطبيق الفلتر المحدد
    private void filterInvestigations(String filterType) {
        currentFilterType = filterType;
        
        // Update button active states
        switch (filterType) {
            case "all":
                setActiveFilterButton(allButton);
                break;
            case "completed":
                setActiveFilterButton(completedButton);
                break;
            case "ongoing":
                setActiveFilterButton(ongoingButton);
                break;
            case "archived":
                setActiveFilterButton(archivedButton);
                break;
        }
        
        applyFiltersAndSearch();
    }
    
     
    /**
     * All four buttons are reset first so that exactly one appears active; passing null leaves
     * them all inactive.
     */
    private void setActiveFilterButton(Button activeButton) {
        // Reset all buttons to inactive state
        allButton.setStyle(inactiveFilterStyle);
        completedButton.setStyle(inactiveFilterStyle);
        ongoingButton.setStyle(inactiveFilterStyle);
        archivedButton.setStyle(inactiveFilterStyle);
        
        // Set the active button
        if (activeButton != null) {
            activeButton.setStyle(activeFilterStyle);
        }
    }

    // تطبيق الفلاتر والبحث
    private void applyFiltersAndSearch() {
        // Both predicates must pass. The source list is never modified, so clearing the search or
        // choosing all restores every loaded investigation without a reload. Example: with the
        // ongoing filter and the search 12, an investigation is kept only if its status is one of
        // the ongoing values and one of its text fields contains 12.
        filteredInvestigations = allInvestigations.stream()
                .filter(this::matchesFilter)
                .filter(this::matchesSearch)
                .collect(Collectors.toList());

        updateDisplay();
    }

    // فحص مطابقة الفلتر
    private boolean matchesFilter(ProsecutionInvestigation investigation) {
        // Statuses are compared by exact string equality, so stored values with extra spaces or
        // different wording match no filter except "all". The completed and archived filters
        // each accept two different status strings.
        switch (currentFilterType) {
            case "completed":
                return "تم الإغلاق".equals(investigation.getInvestigationStatus()) ||
                        "تم الإحالة للمحاكمة".equals(investigation.getInvestigationStatus());
            case "ongoing":
                return "جاري".equals(investigation.getInvestigationStatus()) || "قيد التحقيق".equals(investigation.getInvestigationStatus());
            case "archived":
                return "تم الحفظ".equals(investigation.getInvestigationStatus()) ||
                        "محفوظ".equals(investigation.getInvestigationStatus());
            case "all":
            default:
                return true;
        }
    }

    // فحص مطابقة البحث
    private boolean matchesSearch(ProsecutionInvestigation investigation) {
        // A null or blank term keeps every investigation.
        if (currentSearchTerm == null || currentSearchTerm.trim().isEmpty()) {
            return true;
        }

        // Lower-cases the untrimmed term and each field with the default locale, and matches when
        // any of the six text fields contains the term. Leading or trailing spaces in the term
        // must therefore also appear in the field. Lawsuit number, status, stage and dates are not
        // searched.
        String searchLower = currentSearchTerm.toLowerCase();

        return (investigation.getProsecutionLocalNumber() != null &&
                investigation.getProsecutionLocalNumber().toLowerCase().contains(searchLower)) ||
                (investigation.getProsecutionCentralNumber() != null &&
                        investigation.getProsecutionCentralNumber().toLowerCase().contains(searchLower)) ||
                (investigation.getProsecutorName() != null &&
                        investigation.getProsecutorName().toLowerCase().contains(searchLower)) ||
                (investigation.getProsecutionOffice() != null &&
                        investigation.getProsecutionOffice().toLowerCase().contains(searchLower)) ||
                (investigation.getCharges() != null &&
                        investigation.getCharges().toLowerCase().contains(searchLower)) ||
                (investigation.getInvestigationResult() != null &&
                        investigation.getInvestigationResult().toLowerCase().contains(searchLower));
    }

    // تحديث العرض
    private void updateDisplay() {
        // The count is the size of the filtered list, not of all loaded investigations, in both
        // view modes.
        investigationCountLabel.setText("إجمالي التحقيقات: " + filteredInvestigations.size());
        
        // Only the visible view is rebuilt; toggleViewMode brings the other view up to date when
        // the user switches to it.
        if (isTableViewMode) {
            updateTableView();
        } else {
            updateCardsView();
        }
    }
    
    /**
     * Rebuilds every card from scratch. Each card queries its attachments through the DAO, so one
     * redraw costs one query per investigation shown.
     */
    private void updateCardsView() {
        investigationsContainer.getChildren().clear();

        if (filteredInvestigations.isEmpty()) {
            displayPlaceholder(investigationsContainer, "لا توجد تحقيقات تطابق المعايير.");
        } else {
            for (ProsecutionInvestigation inv : filteredInvestigations) {
                Node cardNode = createInvestigationCard(inv);
                investigationsContainer.getChildren().add(cardNode);
            }
        }
    }
    
    private void updateTableView() {
        if (investigationsTableView != null) {
            // Wraps a fresh copy of the filtered list, so the table does not see later
            // reassignments of filteredInvestigations until this is called again.
            investigationsTableView.setItems(FXCollections.observableArrayList(filteredInvestigations));
        }
    }
    
    /**
     * Flips the mode and changes visible and managed together, so the hidden view takes no layout
     * space. The newly shown view is refreshed from filteredInvestigations because updateDisplay
     * rebuilt only the view that was active at the time.
     */
    private void toggleViewMode() {
        isTableViewMode = !isTableViewMode;
        
        if (isTableViewMode) {
            // Switch to table view
            cardsView.setVisible(false);
            cardsView.setManaged(false);
            tableView.setVisible(true);
            tableView.setManaged(true);
            viewModeToggleButton.setText("عرض بطاقات");
            updateTableView();
        } else {
            // Switch to cards view
            tableView.setVisible(false);
            tableView.setManaged(false);
            cardsView.setVisible(true);
            cardsView.setManaged(true);
            viewModeToggleButton.setText("عرض جدول");
            updateCardsView();
        }
    }

    // بناء بطاقة التحقيق
    private Node createInvestigationCard(ProsecutionInvestigation investigation) {
        // Builds the card from top to bottom: case header, separator, detail grid, optional
        // charges and next hearing, optional result, optional attachments, then action buttons.
        // Example: an investigation with no charges, no next hearing, no result and no attachments
        // gets only the header, separator, grid and buttons.
        VBox card = new VBox(12);
        // Appends a 180px minimum height after the 150px one already in CARD_STYLE, and the later
        // declaration in the inline style is the one applied.
        card.setStyle(CARD_STYLE + "-fx-min-height: 180px;");
        card.setAlignment(Pos.TOP_RIGHT);
        card.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setPrefWidth(Region.USE_COMPUTED_SIZE);
        card.setMaxHeight(Region.USE_COMPUTED_SIZE);
        card.setMinHeight(Region.USE_PREF_SIZE);
        card.setFillWidth(true);
        VBox.setMargin(card, new Insets(5, 0, 15, 0));
        // NEVER keeps each card at its own preferred height instead of sharing any spare vertical
        // space in the container.
        VBox.setVgrow(card, Priority.NEVER);

        // Card content structure using helper methods
        Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());

        HBox caseSection = createCaseInfoSection(investigation, lawsuit);
        card.getChildren().add(caseSection);

        card.getChildren().add(new Separator());

        VBox investigationDetails = createInvestigationDetailsSection(investigation);
        card.getChildren().add(investigationDetails);

        VBox additionalInfo = createAdditionalInfoSection(investigation);
        if (additionalInfo.getChildren().size() > 0) {
            card.getChildren().add(additionalInfo);
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            VBox resultBox = createResultBox(investigation.getInvestigationResult());
            card.getChildren().add(resultBox);
        }

        // Display investigation attachments
        VBox attachmentsBox = createAttachmentsBoxForInvestigation(investigation);
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        // أزرار الإجراءات
        HBox buttonBox = createInvestigationButtons(investigation, lawsuit);
        card.getChildren().add(buttonBox);

        // تأثيرات التحويم
        addCardHoverEffects(card);

        // جعل البطاقة قابلة للنقر
        card.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {
                showLawsuitDetails(investigation.getCaseId());
            }
        });

        return card;
    }

    /**
     * Builds the investigation attachments box with clickable file names, or null if there are none.
     */
    private VBox createAttachmentsBoxForInvestigation(ProsecutionInvestigation investigation) {
        List<Attachment> attachments;
        try {
            // Attachments are looked up under the INVESTIGATION entity type, the same string the
            // save callback passes when storing them, so the two must stay identical.
            attachments = legalDAO.getAttachmentsByEntity("INVESTIGATION", investigation.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for investigation: " + investigation.getId() + " - " + e.getMessage());
            // A failed query only logs, and the card is built without an attachments box.
            return null;
        }

        if (attachments == null || attachments.isEmpty()) return null;

        VBox attachmentsBox = new VBox(6);
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle(
            "-fx-background-color: -bg-main; -fx-background-radius: 8px; " +
            "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; " +
            "-fx-padding: 10px;"
        );

        Label titleLabel = new Label("📎 مرفقات التحقيق (" + attachments.size() + "):");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        FlowPane filesPane = new FlowPane(8, 8);
        filesPane.setAlignment(Pos.TOP_RIGHT);
        filesPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        for (Attachment att : attachments) {
            // Each badge shows the attachment's file name. The hover handlers swap between two
            // complete inline styles, the second matching the initial one, so a change in look
            // must be made in all three strings.
            Button fileBadge = new Button(att.getFileName());
            fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");

            fileBadge.setOnMouseEntered(event -> fileBadge.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            fileBadge.setOnMouseExited(event -> fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));

            fileBadge.setOnAction(event -> {
                event.consume();
                // Uses getSourceFile when it is set, otherwise a File built from getFilePath, and
                // checks that the file exists before handing it to the desktop.
                File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                if (file.exists()) {
                    // The error dialog is posted through Platform.runLater so it is created on the
                    // FX thread whichever thread runs the task.
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            java.awt.Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            logger.error("Error opening investigation attachment: " + file.getName() + " - " + ex.getMessage());
                            Platform.runLater(() -> ErrorDialog.show("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage()));
                        }
                    }).named("فتح مرفق التحقيق: " + file.getName()).run();
                } else {
                    // A missing file only raises a warning; the attachment record is left
                    // unchanged.
                    ErrorDialog.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                }
            });

            filesPane.getChildren().add(fileBadge);
        }

        attachmentsBox.getChildren().addAll(titleLabel, filesPane);
        // Consuming clicks here stops them from reaching the card, whose click handler would
        // otherwise open the lawsuit view.
        attachmentsBox.setOnMouseClicked(event -> event.consume());

        return attachmentsBox;
    }

    // Layout helper methods
    private HBox createCaseInfoSection(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // Header row with the case details on one side and the investigation id on the other;
        // caseInfo is given ALWAYS horizontal growth so it takes the spare width and pushes the id
        // to the far edge.
        HBox caseSection = new HBox(15);
        caseSection.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        caseSection.setMaxWidth(Double.MAX_VALUE);
        VBox caseInfo = new VBox(3);
        caseInfo.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        caseSection.setAlignment(Pos.CENTER_RIGHT);

        if (lawsuit != null) {
            String caseNum = getOrDefault(lawsuit.getCaseNumber(), "غير محدد");
            // A null or zero year is dropped, so number 55 with year 0 shows as 55 rather than
            // 55/0.
            String caseYr = lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0 ?
                    String.valueOf(lawsuit.getCaseYear()) : "";
            String caseDisplay = caseYr.isEmpty() ? caseNum : caseNum + "/" + caseYr;

            Label caseNumberLabel = createStyledLabel("القضية: " + caseDisplay,
                    "-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

            Label courtLabel = createStyledLabel("المحكمة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"),
                    "-fx-font-size: 16px; -fx-text-fill: -text-secondary;");

            // The stage badge appears only for linked investigations; an unlinked one shows the
            // not-linked label alone.
            Label stageBadge = new Label(getStageDisplayName(investigation.getStageId()));
            stageBadge.setStyle(STAGE_BADGE_STYLE);

            caseInfo.getChildren().addAll(caseNumberLabel, courtLabel, stageBadge);
        } else {
            Label errorLabel = createStyledLabel("غير مرتبط بقضية",
                    "-fx-font-style: italic; -fx-text-fill: -status-danger-strong; -fx-font-weight: bold; -fx-font-size: 16px;");
            caseInfo.getChildren().add(errorLabel);
        }

        VBox idInfo = new VBox(3);
        idInfo.setAlignment(Pos.TOP_RIGHT);
        idInfo.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Label idLabel = createStyledLabel("معرف التحقيق: #" + investigation.getId(),
                "-fx-font-size: 14px; -fx-text-fill: -text-muted; -fx-font-style: italic;");

        idInfo.getChildren().add(idLabel);

        HBox.setHgrow(caseInfo, Priority.ALWAYS);
        caseSection.getChildren().addAll(caseInfo, idInfo);
        return caseSection;
    }

    private VBox createInvestigationDetailsSection(ProsecutionInvestigation investigation) {
        // Lays out two columns and three rows. row is incremented only in the second call of each
        // pair, so each pair shares a row: local and central number on row 0, date and status on
        // row 1, prosecutor and office on row 2.
        VBox details = new VBox(8);
        details.setAlignment(Pos.TOP_RIGHT);
        details.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        details.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        grid.setAlignment(Pos.TOP_RIGHT);

        int row = 0;
        addDetailToGrid(grid, "الرقم المحلي:", getOrDefault(investigation.getProsecutionLocalNumber(), "غير محدد"), 0, row);
        addDetailToGrid(grid, "رقم الحصر:", getOrDefault(investigation.getProsecutionCentralNumber(), "غير محدد"), 1, row++);

        String dateText = investigation.getInvestigationDate() != null ?
                DateManager.getInstance().formatDate(investigation.getInvestigationDate()) : "غير محدد";
        addDetailToGrid(grid, "تاريخ التحقيق:", dateText, 0, row);
        addDetailToGrid(grid, "الحالة:", getOrDefault(investigation.getInvestigationStatus(), "غير محدد"), 1, row++);

        addDetailToGrid(grid, "وكيل النيابة:", getOrDefault(investigation.getProsecutorName(), "غير محدد"), 0, row);
        addDetailToGrid(grid, "مكتب النيابة:", getOrDefault(investigation.getProsecutionOffice(), "غير محدد"), 1, row++);

        details.getChildren().add(grid);
        return details;
    }

    private VBox createAdditionalInfoSection(ProsecutionInvestigation investigation) {
        // Returns an empty box when there are no charges and no next hearing, and
        // createInvestigationCard then leaves the box out.
        VBox additionalInfo = new VBox(8);
        additionalInfo.setMaxWidth(Double.MAX_VALUE);
        additionalInfo.setAlignment(Pos.TOP_RIGHT);
        additionalInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            VBox chargesBox = createInfoBox("التهم الموجهة:", investigation.getCharges(), "-status-warning-bg", "-status-warning-strong");
            chargesBox.setMaxWidth(Double.MAX_VALUE);
            chargesBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            chargesBox.setAlignment(Pos.TOP_RIGHT);
            additionalInfo.getChildren().add(chargesBox);
        }

        if (investigation.getNextHearingDate() != null) {
            String nextHearingText = DateManager.getInstance().formatDate(investigation.getNextHearingDate());
            Label nextHearingLabel = createStyledLabel("الجلسة القادمة: " + nextHearingText,
                    "-fx-font-size: 17px; -fx-text-fill: #e67e22; -fx-font-weight: bold;");
            additionalInfo.getChildren().add(nextHearingLabel);
        }

        return additionalInfo;
    }

    private VBox createResultBox(String result) {
        // Both labels wrap and align to the right, so a long result makes the card taller rather
        // than being cut off.
        VBox resultBox = new VBox(6);
        resultBox.setAlignment(Pos.TOP_RIGHT);
        resultBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        resultBox.setMaxWidth(Double.MAX_VALUE);
        resultBox.setStyle("-fx-background-color: -status-success-bg; -fx-background-radius: 6px; -fx-border-color: -status-success-strong; -fx-border-width: 1px; -fx-border-radius: 6px; -fx-padding: 10px;");

        Label titleLabel = new Label("نتيجة التحقيق:");
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: -status-success-strong;");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setWrapText(true);
        titleLabel.setAlignment(Pos.CENTER_RIGHT);
        titleLabel.setTextAlignment(TextAlignment.RIGHT);

        Label contentLabel = new Label(result);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setMaxWidth(Double.MAX_VALUE);
        contentLabel.setWrapText(true);
        contentLabel.setAlignment(Pos.CENTER_RIGHT);
        contentLabel.setTextAlignment(TextAlignment.RIGHT);

        resultBox.getChildren().addAll(titleLabel, contentLabel);
        return resultBox;
    }

    private VBox createInfoBox(String title, String content, String bgColor, String borderColor) {
        // bgColor and borderColor are placed straight into the style, so they may be literal
        // colours or looked-up names; borderColor also colours the title text.
        VBox infoBox = new VBox(6);
        infoBox.setAlignment(Pos.TOP_RIGHT);
        infoBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        infoBox.setMaxWidth(Double.MAX_VALUE);
        infoBox.setStyle("-fx-background-color: " + bgColor + "; -fx-background-radius: 6px; " +
                "-fx-border-color: " + borderColor + "; -fx-border-width: 1px; " +
                "-fx-border-radius: 6px; -fx-padding: 10px;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + borderColor + ";");
        titleLabel.setAlignment(Pos.CENTER_RIGHT);
        titleLabel.setTextAlignment(TextAlignment.RIGHT);

        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setAlignment(Pos.CENTER_RIGHT);
        contentLabel.setTextAlignment(TextAlignment.RIGHT);

        infoBox.getChildren().addAll(titleLabel, contentLabel);
        return infoBox;
    }

    // أزرار إجراءات البطاقة
    private HBox createInvestigationButtons(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // Offers the same four actions as a table row. Case details is disabled when the lawsuit
        // is not cached, whereas the table tests only whether the case id is positive.
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        buttonBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Button caseDetailsButton = new Button("تفاصيل القضية");
        caseDetailsButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");

        Button investigationDetailsButton = new Button("تفاصيل التحقيق");
        investigationDetailsButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");

        Button editButton = new Button("تعديل");
        editButton.setStyle("-fx-background-color: #2ecc71; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");

        Button deleteButton = new Button("حذف");
        deleteButton.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");

        // Wire up button actions
        caseDetailsButton.setOnAction(e -> showLawsuitDetails(investigation.getCaseId()));
        investigationDetailsButton.setOnAction(e -> openInvestigationDetailsDialog(investigation));
        editButton.setOnAction(e -> handleEditInvestigation(investigation));
        deleteButton.setOnAction(e -> handleDeleteInvestigation(investigation));

        caseDetailsButton.setDisable(lawsuit == null);
        buttonBox.getChildren().addAll(caseDetailsButton, investigationDetailsButton, editButton, deleteButton);

        return buttonBox;
    }

    // تأثيرات عند التحويم
    private void addCardHoverEffects(VBox card) {
        // Captures the style at the moment hover is installed, so this must be called after the
        // card's style is final; mouse exit restores exactly that string.
        String originalStyle = card.getStyle();
        card.setOnMouseEntered(event -> {
            card.setStyle(originalStyle + " -fx-background-color: -bg-hover; -fx-effect: -shadow-md;");
        });
        card.setOnMouseExited(event -> {
            card.setStyle(originalStyle);
        });
    }

    // Helper methods
    private void addDetailToGrid(GridPane grid, String labelText, String valueText, int col, int row) {
        // Each detail cell is capped at 200px with the value capped at 120px and wrapping, so long
        // values wrap inside the grid cell instead of widening the column.
        HBox detailBox = new HBox(8);
        detailBox.setAlignment(Pos.CENTER_RIGHT);
        detailBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        detailBox.setMaxWidth(200);

        Label label = new Label(labelText);
        label.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setMinWidth(80);

        // getOrDefault runs again here, so a caller's own default text passes through unchanged,
        // while a null or blank value becomes the generic missing text.
        Label value = new Label(getOrDefault(valueText, "غير محدد"));
        value.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true;");
        value.setWrapText(true);
        value.setMaxWidth(120);
        value.setAlignment(Pos.CENTER_RIGHT);
        value.setTextAlignment(TextAlignment.RIGHT);
        HBox.setHgrow(value, Priority.ALWAYS);

        detailBox.getChildren().addAll(label, value);
        grid.add(detailBox, col, row);
    }

    // Event Handlers
    @FXML
    private void handleAddInvestigation(ActionEvent event) {
        // The lawsuit picker comes first, and cancelling or closing it yields an empty Optional,
        // so no form opens. A new investigation passes null and index -1, which the save callback
        // reads as an add.
        selectLawsuitDialog().ifPresent(lawsuit -> {
            openEnhancedInvestigationDialog(lawsuit, null, -1);
        });
    }

    /**
     * Reads the lawsuit fresh from the DAO rather than from the cache. The index is the
     * investigation's position in filteredInvestigations, found by matching ids, and the save
     * callback uses it only to choose between update and add; it stays -1 when the current filter
     * no longer contains the investigation.
     */
    private void handleEditInvestigation(ProsecutionInvestigation investigation) {
        try {
            Lawsuit lawsuit = legalDAO.getLawsuitById(investigation.getCaseId());
            if (lawsuit != null) {
                int editIndex = -1;
                for (int i = 0; i < filteredInvestigations.size(); i++) {
                    if (filteredInvestigations.get(i).getId() == investigation.getId()) {
                        editIndex = i;
                        break;
                    }
                }
                openEnhancedInvestigationDialog(lawsuit, investigation, editIndex);
            } else {
                // Editing needs a lawsuit because the form is opened with that lawsuit's id.
                showErrorAlert("خطأ", "لا يمكن تعديل تحقيق غير مرتبط بقضية.");
            }
        } catch (SQLException e) {
            showErrorAlert("خطأ", "فشل في جلب بيانات القضية للتحقيق: " + e.getMessage());
        }
    }

    /**
     * Deletes only after the user presses OK; any other button, or closing the alert, keeps the
     * investigation. After a successful delete the whole list is reloaded from the database.
     */
    private void handleDeleteInvestigation(ProsecutionInvestigation investigation) {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف التحقيق رقم: " + investigation.getProsecutionLocalNumber());
        confirmDialog.setContentText("هل أنت متأكد من رغبتك في حذف هذا التحقيق؟ لا يمكن التراجع عن هذا الإجراء.");
        confirmDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    legalDAO.deleteProsecutionInvestigation(investigation.getId());
                    showSuccessAlert("نجاح", "تم حذف التحقيق بنجاح.");
                    loadInvestigations(); // Refresh the list
                } catch (SQLException e) {
                    showErrorAlert("خطأ في قاعدة البيانات", "فشل حذف التحقيق: " + e.getMessage());
                }
            }
        });
    }

    // Opens the add/edit investigation form
    private void openEnhancedInvestigationDialog(Lawsuit lawsuit, ProsecutionInvestigation existingInvestigation, int editIndex) {
        // Loads the form FXML fresh on each call and hands it the lawsuit id and, when editing,
        // the existing investigation. It then shows the form modally and blocks in showAndWait
        // until the form stage closes.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            Parent formRoot = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());

            if (existingInvestigation != null) {
                controller.setEditingProsecutionInvestigation(existingInvestigation);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            
            // Use the add button's window as owner when available
            if (addInvestigationButton != null && addInvestigationButton.getScene() != null) {
                // The owner is set only when the add button has a scene; the stage is
                // APPLICATION_MODAL either way.
                formStage.initOwner(addInvestigationButton.getScene().getWindow());
            }

            formStage.setTitle(existingInvestigation == null ? "إضافة تحقيق نيابة جديد" : "تعديل تحقيق النيابة");
            formStage.setScene(new Scene(formRoot));
            formStage.getScene().getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/investigations.css").toExternalForm());

            // The save is done by this callback: the form hands back an investigation, and this
            // controller chooses between update and add and then stores the attachments.
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    try {
                        // An update needs both an edit index of 0 or more and a non-null existing
                        // investigation; in every other case the investigation is added.
                        if (editIndex >= 0 && existingInvestigation != null) {
                            legalDAO.updateProsecutionInvestigation(investigation);
                            showSuccessAlert("نجاح", "تم تحديث بيانات التحقيق بنجاح.");
                        } else {
                            legalDAO.addProsecutionInvestigation(investigation);
                            showSuccessAlert("نجاح", "تمت إضافة التحقيق الجديد بنجاح.");
                        }
                        // Attachments are stored after the investigation write and keyed by
                        // investigation.getId(); a stage id of zero or below is passed as null.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                                "INVESTIGATION", investigation.getId(), investigation.getCaseId(), investigation.getStageId() > 0 ? investigation.getStageId() : null);
                        loadInvestigations();
                        // The form closes only after a successful save; after a failure it stays
                        // open with the user's input.
                        formStage.close();
                    } catch (SQLException e) {
                        logger.error("Failed to save prosecution investigation", e);
                        // The failure message picks its add or update wording from editIndex
                        // alone.
                        showErrorAlert("خطأ في قاعدة البيانات", (editIndex >= 0 ? "فشل تحديث التحقيق: " : "فشل إضافة التحقيق: ") + e.getMessage());
                    }
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });
            formStage.showAndWait();
        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج تحقيق النيابة.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة: " + e.getMessage());
        }
    }

    /**
     * Single entry point for opening a lawsuit from table rows, cards and the details dialog. It
     * rejects case ids of zero or below with an alert, and turns any exception raised while
     * building the view into an error alert.
     */
    private void showLawsuitDetails(int lawsuitId) {
        if (lawsuitId <= 0) {
            showErrorAlert("خطأ", "التحقيق غير مرتبط بقضية لعرض تفاصيلها.");
            return;
        }

        try {
            openLawsuitDetailsView(lawsuitId);
        } catch (Exception e) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Creates a new details view on each call. The back callback finds the window through
     * detailsRoot's scene at click time, because the stage does not exist yet when the callback is
     * registered.
     */
    private void openLawsuitDetailsView(int lawsuitId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();
            controller.setOnBackCallback(() -> {
                Stage detailsStage = (Stage) detailsRoot.getScene().getWindow();
                detailsStage.close();
            });

            controller.loadLawsuitDetails(lawsuitId);

            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(investigationsContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية");
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            // show rather than showAndWait, so this method returns at once while the maximized
            // modal window stays open.
            detailsStage.show();

        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Builds a window-modal lawsuit picker with a search box, a paged list and a load-more button,
     * and returns the chosen lawsuit, or an empty Optional on cancel or close.
     */
    private Optional<Lawsuit> selectLawsuitDialog() {
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار القضية");
        dialog.setHeaderText("الرجاء تحديد القضية لربط التحقيق بها.");
        dialog.initModality(Modality.WINDOW_MODAL);
        // The add button's window owns the dialog, so the dialog stays above this screen.
        dialog.initOwner(addInvestigationButton.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);

        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);

        // Search field
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");

        // ListView for lawsuits
        ListView<Lawsuit> lawsuitListView = new ListView<>();
        lawsuitListView.setPrefHeight(300);
        lawsuitListView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(lawsuitListView, Priority.ALWAYS);

        // Pagination variables
        final int LAWSUIT_PAGE_SIZE = 50;
        int[] currentLawsuitPage = {0};
        boolean[] hasMoreLawsuits = {true};
        String[] currentLawsuitSearch = {""};
        List<Lawsuit> allLoadedLawsuits = new ArrayList<>();

        // Custom cell factory
        lawsuitListView.setCellFactory(param -> new ListCell<Lawsuit>() {
            private final VBox graphicBox = new VBox(4);
            private final Label caseIdentifierLabel = new Label();
            private final Label clientLabel = new Label();
            private final Label courtLabel = new Label();

            {
                caseIdentifierLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #2c3e50;");
                clientLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #34495e;");
                courtLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
                graphicBox.getChildren().addAll(caseIdentifierLabel, clientLabel, courtLabel);
                graphicBox.setPadding(new Insets(5, 10, 5, 10));
            }

            @Override
            protected void updateItem(Lawsuit item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A null year shows as dashes; case 88 with no year reads 88 / ----.
                    String caseYear = item.getCaseYear() != null ? String.valueOf(item.getCaseYear()) : null;
                    caseIdentifierLabel.setText("القضية: " + item.getCaseNumber() + " / " + getOrDefault(caseYear, "----"));

                    String clientName = "الموكل: جاري التحميل...";
                    // When no client is found, or the first client has no name, the cell shows the
                    // unspecified-client text.
                    Client client = fetchClientForLawsuit(item.getId());
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = "الموكل: " + client.getName();
                    } else {
                        clientName = "الموكل: غير محدد";
                    }
                    clientLabel.setText(clientName);
                    courtLabel.setText("المحكمة أو النيابة: " + getOrDefault(item.getCourtName(), "غير محددة"));
                    setGraphic(graphicBox);
                }
            }
        });

        // Load lawsuits function
        Runnable loadLawsuits = () -> {
            // Loads page currentLawsuitPage of LAWSUIT_PAGE_SIZE rows, using the plain page query
            // when no search term is set and the search query otherwise, and appends the rows to
            // the list; page 2, for example, starts at offset 100. A short or empty page sets
            // hasMoreLawsuits to false, while a full last page leaves it true until the next load
            // returns nothing.
            try {
                int offset = currentLawsuitPage[0] * LAWSUIT_PAGE_SIZE;
                List<Lawsuit> newLawsuits;

                if (currentLawsuitSearch[0].isEmpty()) {
                    // Load all with pagination
                    newLawsuits = legalDAO.getLawsuitsPage(offset, LAWSUIT_PAGE_SIZE);
                } else {
                    // Load with search
                    newLawsuits = legalDAO.searchLawsuits(currentLawsuitSearch[0], offset, LAWSUIT_PAGE_SIZE);
                }

                if (newLawsuits != null && !newLawsuits.isEmpty()) {
                    allLoadedLawsuits.addAll(newLawsuits);
                    lawsuitListView.getItems().addAll(newLawsuits);

                    // If fewer than page size loaded, we've reached the end
                    if (newLawsuits.size() < LAWSUIT_PAGE_SIZE) {
                        hasMoreLawsuits[0] = false;
                    }
                } else {
                    hasMoreLawsuits[0] = false;
                }
            } catch (SQLException e) {
                // The alert is queued on the FX thread, and the list keeps the pages already
                // loaded.
                Platform.runLater(() -> showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage()));
            }
        };

        // Initial load
        loadLawsuits.run();

        // Scroll listener for auto-loading
        lawsuitListView.setOnScroll(event -> {
            // On a downward scroll, the next page loads once the list holds at least (page + 1) ×
            // 50 − 10 items. Example: on page 0 the threshold is 40, so a downward scroll with 50
            // items loaded fetches page 1. The list then holds 100 items, which meets page 1's
            // threshold of 90, so each later downward scroll event loads another page while
            // hasMoreLawsuits stays true.
            if (event.getDeltaY() < 0) { // Scrolling down
                double scrollPosition = lawsuitListView.getItems().size() > 0 ?
                        (double) (lawsuitListView.getItems().size() - 5) / lawsuitListView.getItems().size() : 0;

                if (hasMoreLawsuits[0] && lawsuitListView.getItems().size() > 0) {
                    int lastVisibleIndex = lawsuitListView.getItems().size() - 1;
                    if (lastVisibleIndex > 0 && lawsuitListView.getItems().size() >= (currentLawsuitPage[0] + 1) * LAWSUIT_PAGE_SIZE - 10) {
                        currentLawsuitPage[0]++;
                        loadLawsuits.run();
                    }
                }
            }
        });

        // Search listener - on action (Enter key)
        searchField.setOnAction(e -> {
            // Enter starts a new search: the term is trimmed, the page goes back to 0, more rows
            // are assumed, and both lists are cleared before the first page of results loads. An
            // empty term returns to plain paging.
            String searchTerm = searchField.getText().trim();
            currentLawsuitSearch[0] = searchTerm;
            currentLawsuitPage[0] = 0;
            hasMoreLawsuits[0] = true;
            allLoadedLawsuits.clear();
            lawsuitListView.getItems().clear();
            loadLawsuits.run();
        });

        // Info label
        Label infoLabel = new Label("اضغط مرتين على القضية لاختيارها، أو اختر واضغط 'اختيار'");
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");

        // Load more button
        Button loadMoreButton = new Button("تحميل المزيد");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Advances the page only while more rows are expected, so clicks after the end send no
        // query.
        loadMoreButton.setOnAction(e -> {
            if (hasMoreLawsuits[0]) {
                currentLawsuitPage[0]++;
                loadLawsuits.run();
            }
        });
        loadMoreButton.visibleProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> hasMoreLawsuits[0], new javafx.beans.Observable[0]));

        content.getChildren().addAll(
                new Label("ابحث عن القضية:"),
                searchField,
                new Label("القضايا المتاحة:"),
                lawsuitListView,
                loadMoreButton,
                infoLabel
        );
        dialog.getDialogPane().setContent(content);

        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // Select stays disabled until a list item is selected, so the converter below returns a
        // non-null lawsuit for the select button.
        selectButton.disableProperty().bind(Bindings.isNull(lawsuitListView.getSelectionModel().selectedItemProperty()));

        // A double click on a selected item sets the result directly and closes the dialog,
        // without going through the result converter.
        lawsuitListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && lawsuitListView.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });

        // Cancel or closing the window returns null, which showAndWait turns into an empty
        // Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButtonType) {
                return lawsuitListView.getSelectionModel().getSelectedItem();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Returns the first client the DAO lists for the lawsuit, or null when there is none or when
     * the query fails; a failure is only logged.
     */
    private Client fetchClientForLawsuit(int lawsuitId) {
        try {
            List<Client> clients = legalDAO.getClientsByLawsuitId(lawsuitId);
            return (clients != null && !clients.isEmpty()) ? clients.get(0) : null;
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + lawsuitId + ": " + e.getMessage());
            return null;
        }
    }

    // Utility methods
    private Label createStyledLabel(String text, String style) {
        // Sets wrapping plus right alignment and right-to-left orientation, so Arabic header and
        // hearing labels wrap from the right edge.
        Label label = new Label(text);
        label.setStyle(style);
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setWrapText(true);
        label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return label;
    }

    private String getOrDefault(String value, String defaultValue) {
        // Returns the value untrimmed; only the check trims. Example: null and a spaces-only
        // string both give the default, while a value with surrounding spaces is returned with its
        // spaces.
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }

    private void displayPlaceholder(Pane container, String text) {
        // Deferred with Platform.runLater, so it runs after the current handler and after any work
        // queued before it; a VBox container is also switched to centre alignment for the message.
        Platform.runLater(() -> {
            container.getChildren().clear();
            Label placeholder = new Label(text);
            placeholder.setStyle("-fx-font-size: 14px; -fx-text-fill: #6c757d; -fx-padding: 20px;");
            placeholder.setTextAlignment(TextAlignment.CENTER);
            placeholder.setMaxWidth(Double.MAX_VALUE);

            if (container instanceof VBox) {
                ((VBox) container).setAlignment(Pos.CENTER);
            }
            container.getChildren().add(placeholder);
        });
    }

    private void showSuccessAlert(String title, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, content);
    }

    private void showErrorAlert(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, content);
    }

    /**
     * Every alert is posted with Platform.runLater, so callers return before the alert appears,
     * and showAndWait does not run inside the animation or layout pass that made the call. For
     * example, the save callback closes its form before its success alert is shown.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            alert.showAndWait();
        });
    }

    // نافذة تفاصيل التحقيق
    private void openInvestigationDetailsDialog(ProsecutionInvestigation investigation) {
        // Builds the details content and shows it in a modal dialog that blocks in showAndWait, so
        // the info log line is written only after the dialog closes. Buttons in the dialog open
        // further windows above it and leave it open.
        if (investigation == null) {
            showErrorAlert("خطأ", "لا يمكن عرض تفاصيل تحقيق غير محدد.");
            return;
        }

        try {
            // إنشاء Dialog لعرض التفاصيل
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("تفاصيل التحقيق رقم: " + investigation.getProsecutionLocalNumber());
            dialog.setHeaderText("معلومات شاملة عن التحقيق");
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(investigationsContainer.getScene().getWindow());

            dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            dialog.getDialogPane().setMinWidth(800);
            dialog.getDialogPane().setMinHeight(600);
            dialog.getDialogPane().setPrefWidth(1000);
            dialog.getDialogPane().setPrefHeight(700);

            // إضافة زر الإغلاق
            ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.OK_DONE);
            // With exactly one button in the dialog, JavaFX also lets the window's close control
            // dismiss it.
            dialog.getDialogPane().getButtonTypes().add(closeButtonType);

            // إنشاء محتوى التفاصيل
            VBox content = createInvestigationDetailsContent(investigation);

            // إضافة scroll pane للمحتوى
            ScrollPane scrollPane = new ScrollPane(content);
            // Fitting to width makes the wrapping labels reflow to the dialog's width, leaving
            // only vertical scrolling for long content.
            scrollPane.setFitToWidth(true);
            scrollPane.setStyle("-fx-background-color: transparent;");
            dialog.getDialogPane().setContent(scrollPane);

            dialog.showAndWait();
            logger.info("Investigation details dialog opened for investigation ID: " + investigation.getId());

        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged, shown as an alert and
            // printed.
            logger.error("Error opening investigation details dialog: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "فشل في فتح نافذة تفاصيل التحقيق: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // إنشاء محتوى تفاصيل التحقيق
    private VBox createInvestigationDetailsContent(ProsecutionInvestigation investigation) {
        // Stacks the sections in order: the linked case (only when its lawsuit is cached), the
        // investigation data, charges and result (only when either is non-blank), then the action
        // buttons.
        VBox mainContainer = new VBox(20);
        mainContainer.setAlignment(Pos.TOP_RIGHT);
        mainContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        mainContainer.setPadding(new Insets(20));
        mainContainer.setStyle("-fx-background-color: #f8f9fa;");

        // عنوان رئيسي
        Label titleLabel = new Label("تفاصيل التحقيق رقم: " + investigation.getProsecutionLocalNumber());
        titleLabel.setStyle("-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-padding: 0 0 20 0;");
        mainContainer.getChildren().add(titleLabel);

        // الحصول على معلومات القضية
        Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());

        // قسم معلومات القضية
        if (lawsuit != null) {
            VBox caseInfoCard = createDetailCard("معلومات القضية المرتبطة", createCaseDetailsGrid(lawsuit));
            mainContainer.getChildren().add(caseInfoCard);
        }

        // قسم معلومات التحقيق
        VBox investigationInfoCard = createDetailCard("معلومات التحقيق", createInvestigationDetailsGrid(investigation));
        mainContainer.getChildren().add(investigationInfoCard);

        // قسم التهم والنتائج (إن وجدت)
        if ((investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) ||
                (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty())) {
            VBox chargesResultCard = createDetailCard("التهم ونتائج التحقيق", createChargesAndResultsGrid(investigation));
            mainContainer.getChildren().add(chargesResultCard);
        }

        // أزرار الإجراءات
        HBox actionsBox = createDetailsActionButtons(investigation, lawsuit);
        mainContainer.getChildren().add(actionsBox);

        return mainContainer;
    }

    // إنشاء بطاقة التفاصيل
    private VBox createDetailCard(String title, Node content) {
        // Places any node under a section title with the shared details card style; every section
        // of the details dialog is built through it.
        VBox card = new VBox(15);
        card.setStyle(DETAILS_CARD_STYLE);
        card.setAlignment(Pos.TOP_RIGHT);
        card.setMaxWidth(Double.MAX_VALUE);

        Label titleLabel = new Label(title);
        titleLabel.setStyle(SECTION_TITLE_STYLE);

        card.getChildren().addAll(titleLabel, content);
        return card;
    }

    // شبكة تفاصيل القضية
    private GridPane createCaseDetailsGrid(Lawsuit lawsuit) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int row = 0;
        // Label and value take columns 0 and 1 of each row; example: number 12 with year 3 prints
        // 12/3.
        addDetailRow(grid, "رقم القضية:", lawsuit.getCaseNumber() + "/" + (lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : ""), 0, row++);
        addDetailRow(grid, "المحكمة:", getOrDefault(lawsuit.getCourtName(), "غير محددة"), 0, row++);
        addDetailRow(grid, "نوع الدعوى:", getOrDefault(lawsuit.getCaseType(), "غير محدد"), 0, row++);

        return grid;
    }

    // شبكة تفاصيل التحقيق
    private GridPane createInvestigationDetailsGrid(ProsecutionInvestigation investigation) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int row = 0;
        // Uses the six-argument form with the label in column 0 and the value in column 1. Java
        // evaluates arguments left to right, so the label row and the value row both receive the
        // current row before row++ advances it.
        addDetailRow(grid, "معرف التحقيق:", "#" + investigation.getId(), 0, row, 1, row++);
        addDetailRow(grid, "الرقم المحلي:", getOrDefault(investigation.getProsecutionLocalNumber(), "غير محدد"), 0, row, 1, row++);
        addDetailRow(grid, "رقم الحصر:", getOrDefault(investigation.getProsecutionCentralNumber(), "غير محدد"), 0, row, 1, row++);

        String dateText = investigation.getInvestigationDate() != null ?
                DateManager.getInstance().formatDate(investigation.getInvestigationDate()) : "غير محدد";
        addDetailRow(grid, "تاريخ التحقيق:", dateText, 0, row, 1, row++);

        addDetailRow(grid, "وكيل النيابة:", getOrDefault(investigation.getProsecutorName(), "غير محدد"), 0, row, 1, row++);
        addDetailRow(grid, "مكتب النيابة:", getOrDefault(investigation.getProsecutionOffice(), "غير محدد"), 0, row, 1, row++);
        addDetailRow(grid, "حالة التحقيق:", getOrDefault(investigation.getInvestigationStatus(), "غير محدد"), 0, row, 1, row++);

        // The next-hearing row is added only when a date is set, so this grid ends with seven or
        // eight rows.
        if (investigation.getNextHearingDate() != null) {
            String nextHearingText = DateManager.getInstance().formatDate(investigation.getNextHearingDate());
            addDetailRow(grid, "الجلسة القادمة:", nextHearingText, 0, row, 1, row++);
        }

        return grid;
    }

    // شبكة التهم والنتائج
    private GridPane createChargesAndResultsGrid(ProsecutionInvestigation investigation) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int row = 0;

        // Each section present takes two rows: a label above a read-only, wrapping text area that
        // spans both columns. Without charges, the result section moves up to rows 0 and 1.
        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            Label chargesLabel = new Label("التهم الموجهة:");
            chargesLabel.setStyle(DETAIL_LABEL_STYLE);

            TextArea chargesArea = new TextArea(investigation.getCharges());
            chargesArea.setEditable(false);
            chargesArea.setWrapText(true);
            chargesArea.setPrefRowCount(3);
            chargesArea.setStyle("-fx-font-size: 14px; -fx-background-color: #fff3e0; -fx-border-color: #ff9800;");

            grid.add(chargesLabel, 0, row);
            grid.add(chargesArea, 0, row + 1);
            GridPane.setColumnSpan(chargesArea, 2);
            row += 2;
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            Label resultLabel = new Label("نتيجة التحقيق:");
            resultLabel.setStyle(DETAIL_LABEL_STYLE);

            TextArea resultArea = new TextArea(investigation.getInvestigationResult());
            resultArea.setEditable(false);
            resultArea.setWrapText(true);
            resultArea.setPrefRowCount(4);
            resultArea.setStyle("-fx-font-size: 14px; -fx-background-color: #e8f5e8; -fx-border-color: #4caf50;");

            grid.add(resultLabel, 0, row);
            grid.add(resultArea, 0, row + 1);
            GridPane.setColumnSpan(resultArea, 2);
            row += 2;
        }

        return grid;
    }

    // أزرار الإجراءات في نافذة التفاصيل
    private HBox createDetailsActionButtons(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // Offers case details, edit and delete without closing the details dialog; a delete
        // reloads the list underneath while this dialog stays open.
        HBox buttonBox = new HBox(15);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(20, 0, 0, 0));
        buttonBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Button editButton = new Button("تعديل التحقيق");
        editButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        editButton.setOnAction(e -> {
            handleEditInvestigation(investigation);
        });

        Button caseDetailsButton = new Button("تفاصيل القضية");
        caseDetailsButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        caseDetailsButton.setOnAction(e -> {
            showLawsuitDetails(investigation.getCaseId());
        });
        // Disabled when the lawsuit is not cached, the same test the card buttons use.
        caseDetailsButton.setDisable(lawsuit == null);

        Button deleteButton = new Button("حذف التحقيق");
        deleteButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        deleteButton.setOnAction(e -> {
            handleDeleteInvestigation(investigation);
        });

        buttonBox.getChildren().addAll(caseDetailsButton, editButton, deleteButton);
        return buttonBox;
    }

    // Helper methods للصفوف في الشبكة
    private void addDetailRow(GridPane grid, String labelText, String valueText, int labelCol, int labelRow, int valueCol, int valueRow) {
        // Values wrap at 300px, and null or blank values show the generic missing text.
        Label label = new Label(labelText);
        label.setStyle(DETAIL_LABEL_STYLE);

        Label value = new Label(getOrDefault(valueText, "غير محدد"));
        value.setStyle(DETAIL_VALUE_STYLE);
        value.setWrapText(true);
        value.setMaxWidth(300);

        grid.add(label, labelCol, labelRow);
        grid.add(value, valueCol, valueRow);
    }

    private void addDetailRow(GridPane grid, String labelText, String valueText, int col, int row) {
        // Places the value in the column directly after the label, on the same row.
        addDetailRow(grid, labelText, valueText, col, row, col + 1, row);
    }

    /**
     * Replaces the current window's scene with a freshly loaded main view; nothing from this
     * screen's state is passed to the new view.
     */
    @FXML
    private void handleBackButton(ActionEvent event) {
        try {
            // requireNonNull turns a missing FXML resource into a NullPointerException at this
            // point, and only IOException from loading is caught below.
            Parent root = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("/com/example/demo/main-view.fxml")));
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("الواجهة الرئيسية");
        } catch (IOException e) {
            e.printStackTrace();
            showErrorAlert("خطأ فادح", "لا يمكن تحميل الواجهة الرئيسية.");
        }
    }
}
