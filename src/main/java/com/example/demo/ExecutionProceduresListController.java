/*
 * Drives a right-to-left screen with two tabs: one for execution files, shown as cards, and one
 * for execution procedures, shown as cards or as a table. Each tab's records are loaded through
 * the DAO into a full in-memory list. Whenever the tab, filter key or search text changes,
 * applyFiltersAndSearch narrows that list into a filtered list and updateDisplay rebuilds the
 * visible nodes from it. Lawsuits fetched while loading either tab go into one shared cache, which
 * is read by the case column, the cards and the file search. Adding, editing, closing, deleting or
 * recording a payment writes through the DAO and then reloads the affected tab.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ModalDialogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for viewing and managing execution procedures
 */
public class ExecutionProceduresListController {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionProceduresListController.class);

    @FXML
    private Label headerTitleLabel;
    @FXML
    private Button filesTabButton;
    @FXML
    private Button proceduresTabButton;
    /**
     * Holds the cards for both tabs; updateDisplay and updateCardsView clear it and refill it on
     * every refresh, so nodes placed here from outside do not survive a refresh.
     */
    @FXML private VBox proceduresContainer;
    /**
     * Shows the size of the active tab's filtered list, not of the full list, so the count drops
     * as filters and search narrow it.
     */
    @FXML private Label procedureCountLabel;
    @FXML private Button backButton;
    @FXML private Button addProcedureButton;

    // Search and filter controls
    @FXML private TextField searchField;
    /**
     * The five filter buttons serve both tabs: their texts are rewritten on each tab switch, but
     * each button always sends the same filter key, which the files matcher and the procedures
     * matcher read differently.
     */
    @FXML private Button allButton;
    @FXML private Button executingButton;
    @FXML private Button completedButton;
    @FXML private Button pendingButton;
    @FXML private Button cancelledButton;
    /**
     * setupViewModeToggle only attaches its handler when this button is injected.
     */
    @FXML private Button viewModeToggleButton;

    // Table view components
    @FXML private VBox cardsView;
    @FXML private VBox tableView;
    @FXML private TableView<ExecutionProcedure> proceduresTableView;
    @FXML private TableColumn<ExecutionProcedure, String> procedureIdColumn;
    @FXML private TableColumn<ExecutionProcedure, String> caseNumberColumn;
    @FXML private TableColumn<ExecutionProcedure, String> procedureTypeColumn;
    @FXML private TableColumn<ExecutionProcedure, String> submissionMethodColumn;
    @FXML private TableColumn<ExecutionProcedure, String> requestDateColumn;
    @FXML private TableColumn<ExecutionProcedure, String> decisionDateColumn;
    @FXML private TableColumn<ExecutionProcedure, String> statusColumn;
    @FXML private TableColumn<ExecutionProcedure, String> resultSummaryColumn;
    @FXML private TableColumn<ExecutionProcedure, String> rulingTextColumn;
    @FXML private TableColumn<ExecutionProcedure, String> stageTypeColumn;
    /**
     * Typed Void because it holds no value; each cell finds its procedure from the row index.
     */
    @FXML private TableColumn<ExecutionProcedure, Void> actionsColumn;

    /**
     * One DAO instance per controller; every database read and write on this screen goes through
     * it.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Maps stage id to stage and is filled lazily by getStageDisplayName; the shown code adds
     * entries but never clears them.
     */
    private final Map<Integer, LitigationStage> stageCache = new HashMap<>();

    /**
     * Resolves the stage display name from stageId for the stage column.
     */
    private String getStageDisplayName(int stageId) {
        // An id of zero or below means no stage, so the fixed fallback label is returned without a
        // lookup.
        if (stageId <= 0) return "ابتدائي";
        // computeIfAbsent stores nothing when the mapping function returns null, so a stage whose
        // lookup failed or returned null is not cached and is queried again on the next call.
        LitigationStage stage = stageCache.computeIfAbsent(stageId, id -> {
            try { return legalDAO.getLitigationStageById(id); }
            catch (SQLException e) { return null; }
        });
        // A stage that could not be loaded gets the same fallback label as a missing stage id.
        return stage != null ? stage.getStageTypeName() : "ابتدائي";
    }

    // ===================================================================
    // DATA VARIABLES
    // ===================================================================
    private boolean isFilesTabMode = true;
    /**
     * True only while the procedures tab shows the table; toggleViewMode keeps it false on the
     * files tab.
     */
    private boolean isTableViewMode = false;
    /**
     * Holds one of "all", "executing", "completed", "pending" or "cancelled"; it survives tab
     * switches, so the filter chosen on one tab still applies after switching.
     */
    private String currentFilterType = "all";
    /**
     * Updated on every keystroke by the search field listener; matchers treat null or
     * whitespace-only text as matching everything.
     */
    private String currentSearchTerm = "";

    
    /**
     * Shared by both tabs and keyed by lawsuit id; entries are only added, so a lawsuit keeps the
     * values first fetched for as long as this controller lives.
     */
    private final Map<Integer, Lawsuit> lawsuitCache = new HashMap<>();
    /**
     * The full lists are replaced on each load; the filtered lists are rebuilt from them by
     * applyFiltersAndSearch, which only touches the active tab's pair.
     */
    private List<ExecutionProcedure> allProcedures = new ArrayList<>();
    private List<ExecutionProcedure> filteredProcedures = new ArrayList<>();
    private List<ExecutionFile> allFiles = new ArrayList<>();
    private List<ExecutionFile> filteredFiles = new ArrayList<>();

    // ===================================================================
    // STYLE DEFINITIONS
    // ===================================================================
    private final String activeFilterStyle = "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 16px; -fx-padding: 8 12; -fx-background-radius: 4;";
    /**
     * Filter buttons are highlighted with whole inline style strings; setActiveFilterButton resets
     * all five to the inactive style before marking one active.
     */
    private final String inactiveFilterStyle = "-fx-background-color: #e9ecef; -fx-text-fill: #495057; -fx-font-size: 16px; -fx-padding: 8 12; -fx-background-radius: 4;";

    // ===================================================================
    // INITIALIZATION
    // ===================================================================
    @FXML
    public void initialize() {
        // Cards are added by code into a right-to-left container, so its alignment and orientation
        // are set here rather than per card.
        proceduresContainer.setAlignment(Pos.TOP_RIGHT);
        proceduresContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Handlers and table columns are wired before handleFilesTab runs, because that call
        // starts the first load and refresh, which use these controls.
        setupFilterButtons();
        setupSearchField();
        setupViewModeToggle();
        setupTableView();
        
        // The screen opens on the files tab; this sets the tab texts and starts loading execution
        // files.
        handleFilesTab();
    }

    private void setupFilterButtons() {
        // Each button passes its fixed filter key; filterProcedures stores it and refilters
        // whichever tab is active.
        allButton.setOnAction(e -> filterProcedures("all"));
        executingButton.setOnAction(e -> filterProcedures("executing"));
        completedButton.setOnAction(e -> filterProcedures("completed"));
        pendingButton.setOnAction(e -> filterProcedures("pending"));
        cancelledButton.setOnAction(e -> filterProcedures("cancelled"));

        // Matches the initial value of currentFilterType so the highlight agrees with the filter
        // in effect.
        setActiveFilterButton(allButton);
    }

    private void setupSearchField() {
        // Filtering happens in memory on every text change; no database query is made, so it only
        // searches what the last load brought in.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            currentSearchTerm = newValue;
            applyFiltersAndSearch();
        });
    }

    private void setupViewModeToggle() {
        if (viewModeToggleButton != null) {
            // The handler is attached only when the button exists.
            viewModeToggleButton.setOnAction(e -> toggleViewMode());
        }
    }

    private void setupTableView() {
        // Without an injected table, neither the columns nor the row factory are set up.
        if (proceduresTableView == null) return;

        setupTableColumns();
        
        // Show lawsuit details on row double-click
        proceduresTableView.setRowFactory(tv -> {
            TableRow<ExecutionProcedure> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty filler rows below the last item have no item, so the isEmpty check keeps a
                // double-click there from reaching a null procedure.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    ExecutionProcedure procedure = row.getItem();
                    showLawsuitDetails(procedure.getLawsuitId());
                }
            });
            return row;
        });
    }

    /**
     * Loads execution procedures and populates the UI.
     */
    private void loadProcedures() {
        // The whole load, including the list query and each lawsuit lookup, runs as one task on
        // the FX application thread after current event handling finishes.
        Platform.runLater(() -> {
            try {
                // Replaces the full list outright; the filtered list is refreshed below by
                // applyFiltersAndSearch.
                allProcedures = legalDAO.getAllExecutionProcedures();

                // Load lawsuits for each procedure
                for (ExecutionProcedure proc : allProcedures) {
                    // Each lawsuit is fetched at most once per controller: ids of zero or below
                    // and ids already cached are skipped, so ten procedures sharing three lawsuits
                    // cost at most three lookups.
                    if (proc.getLawsuitId() > 0 && !lawsuitCache.containsKey(proc.getLawsuitId())) {
                        try {
                            Lawsuit lawsuit = legalDAO.getLawsuitById(proc.getLawsuitId());
                            if (lawsuit != null) {
                                lawsuitCache.put(proc.getLawsuitId(), lawsuit);
                            }
                        } catch (SQLException e) {
                            // A failed lookup is only logged; the procedure stays in the list and
                            // shows as unlinked wherever the cache is read.
                            logger.error("Error loading lawsuit " + proc.getLawsuitId() + ": " + e.getMessage());
                        }
                    }
                }

                // applyFiltersAndSearch reads isFilesTabMode when it runs, so it refilters
                // whichever tab is active at that moment.
                applyFiltersAndSearch();

            } catch (SQLException e) {
                // Both the alert and the placeholder are queued with Platform.runLater, so they
                // appear after this task ends.
                showErrorAlert("خطأ في قاعدة البيانات", "فشل تحميل قائمة الإجراءات: " + e.getMessage());
                displayPlaceholder(proceduresContainer, "خطأ في تحميل البيانات.");
            }
        });
    }


    /**
     * Sets up the table view columns
     */
    private void setupTableColumns() {
        // Procedure ID column
        procedureIdColumn.setCellValueFactory(cellData -> {
            // Shows the database id with a hash prefix, for example id 42 becomes "#42".
            String id = "#" + cellData.getValue().getId();
            return new SimpleStringProperty(id);
        });
        // Add specific CSS class for this column
        procedureIdColumn.getStyleClass().add("col-seq");
        // The column gets a style class for its header, and its cells get a matching class through
        // createStyledTableCell.
        procedureIdColumn.setCellFactory(column -> createStyledTableCell("cell-seq"));
        
        // Case number column - populated from lawsuit data
        caseNumberColumn.setCellValueFactory(cellData -> {
            ExecutionProcedure procedure = cellData.getValue();
            // Reads only the cache, so a procedure whose lawsuit was never loaded, or failed to
            // load, shows the unlinked text.
            Lawsuit lawsuit = lawsuitCache.get(procedure.getLawsuitId());
            if (lawsuit != null) {
                String caseDisplay = lawsuit.getCaseNumber();
                // A null or zero year is left off: case "123" with year 2023 shows "123/2023", and
                // with year 0 shows "123".
                if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                    caseDisplay += "/" + lawsuit.getCaseYear();
                }
                return new SimpleStringProperty(caseDisplay);
            }
            return new SimpleStringProperty("غير مرتبط");
        });
        // Add specific CSS class for this column
        caseNumberColumn.getStyleClass().add("col-case-number");
        caseNumberColumn.setCellFactory(column -> createStyledTableCell("cell-case-number"));

        // Procedure type column
        procedureTypeColumn.setCellValueFactory(cellData -> {
            // getOrDefault swaps null, empty or whitespace-only text for the fallback label.
            String type = getOrDefault(cellData.getValue().getProcedureType(), "غير محدد");
            return new SimpleStringProperty(type);
        });
        // Add specific CSS class for this column
        procedureTypeColumn.getStyleClass().add("col-procedure-type");
        procedureTypeColumn.setCellFactory(column -> createStyledTableCell("cell-procedure-type"));

        // Submission method column
        submissionMethodColumn.setCellValueFactory(cellData -> {
            String method = getOrDefault(cellData.getValue().getSubmissionMethod(), "غير محدد");
            return new SimpleStringProperty(method);
        });
        // Add specific CSS class for this column
        submissionMethodColumn.getStyleClass().add("col-submission-method");
        submissionMethodColumn.setCellFactory(column -> createStyledTableCell("cell-submission-method"));

        // Request date column
        requestDateColumn.setCellValueFactory(cellData -> {
            LocalDate date = cellData.getValue().getRequestDate();
            // A missing date shows the fallback label; any other date is formatted by the shared
            // DateManager instance.
            String dateStr = date != null ? DateManager.getInstance().formatDate(date) : "غير محدد";
            return new SimpleStringProperty(dateStr);
        });
        // Add specific CSS class for this column
        requestDateColumn.getStyleClass().add("col-request-date");
        requestDateColumn.setCellFactory(column -> createStyledTableCell("cell-request-date"));

        // Decision date column
        decisionDateColumn.setCellValueFactory(cellData -> {
            LocalDate date = cellData.getValue().getDecisionDate();
            // Follows the same rule as the request date column: a null decision date shows the
            // fallback label.
            String dateStr = date != null ? DateManager.getInstance().formatDate(date) : "غير محدد";
            return new SimpleStringProperty(dateStr);
        });
        // Add specific CSS class for this column
        decisionDateColumn.getStyleClass().add("col-decision-date");
        decisionDateColumn.setCellFactory(column -> createStyledTableCell("cell-decision-date"));

        // Status column
        statusColumn.setCellValueFactory(cellData -> {
            // Shows the raw stored status; matchesFilter compares these same strings exactly
            // against fixed values.
            String status = getOrDefault(cellData.getValue().getStatus(), "غير محدد");
            return new SimpleStringProperty(status);
        });
        // Add specific CSS class for this column
        statusColumn.getStyleClass().add("col-execution-status");
        statusColumn.setCellFactory(column -> createStyledTableCell("cell-execution-status"));

        // Result summary column
        resultSummaryColumn.setCellValueFactory(cellData -> {
            // Null or blank summaries show the fallback label before the length check, so that
            // label is never truncated.
            String result = getOrDefault(cellData.getValue().getResultSummary(), "لا يوجد");
            // Truncate long text
            if (result.length() > 40) {
                // Text longer than 40 characters is cut to 37 and given "...", so it is still 40
                // long: a 50-character summary shows its first 37 characters plus the dots.
                result = result.substring(0, 37) + "...";
            }
            return new SimpleStringProperty(result);
        });
        // Add specific CSS class for this column
        resultSummaryColumn.getStyleClass().add("col-result-summary");
        resultSummaryColumn.setCellFactory(column -> createStyledTableCell("cell-result-summary"));

        // Ruling text column
        rulingTextColumn.setCellValueFactory(cellData -> {
            String ruling = getOrDefault(cellData.getValue().getRulingText(), "لا يوجد");
            // Truncate long text
            if (ruling.length() > 30) {
                // Uses the same rule with a 30-character limit: anything longer keeps 27
                // characters plus "...".
                ruling = ruling.substring(0, 27) + "...";
            }
            return new SimpleStringProperty(ruling);
        });
        // Add specific CSS class for this column
        rulingTextColumn.getStyleClass().add("col-ruling-text");
        rulingTextColumn.setCellFactory(column -> createStyledTableCell("cell-ruling-text"));

        // Stage type column
        if (stageTypeColumn != null) {
            // Built for each cell value, so a stage missing from stageCache may cause a database
            // lookup while the table renders.
            stageTypeColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(getStageDisplayName(cellData.getValue().getStageId())));
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(column -> createStyledTableCell("cell-stage-type"));
        }

        // Create compact styled action buttons with icons
        actionsColumn.setCellFactory(column -> new TableCell<ExecutionProcedure, Void>() {
            // The spacing given here is set again to the same value below.
            private final HBox buttonsBox = new HBox(3);
            private final Button detailsBtn = new Button("");
            private final Button editBtn = new Button("");
            private final Button deleteBtn = new Button("");

            {
                // Apply CSS classes for compact icon-only buttons
                detailsBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                editBtn.getStyleClass().addAll("table-action-button", "table-action-edit");
                deleteBtn.getStyleClass().addAll("table-action-button", "table-action-delete");

                // Set tooltips for better UX
                detailsBtn.setTooltip(new Tooltip("تفاصيل القضية"));
                editBtn.setTooltip(new Tooltip("تعديل الإجراء"));
                deleteBtn.setTooltip(new Tooltip("حذف الإجراء"));

                // Set icon graphics directly on buttons
                detailsBtn.setGraphic(createIcon("lawsuit.png"));
                editBtn.setGraphic(createIcon("edit.png"));
                deleteBtn.setGraphic(createIcon("delete.png"));

                buttonsBox.setAlignment(Pos.CENTER);
                buttonsBox.setSpacing(3);
                buttonsBox.getChildren().addAll(detailsBtn, editBtn, deleteBtn);
            }

            /**
             * Overrides TableCell method and updates the item.
             */
            @Override
            protected void updateItem(Void item, boolean empty) {
                // super.updateItem must run first so the cell's empty and index state is current
                // before it is read below.
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // With a Void item type, the procedure comes from the table's item list at
                    // this cell's index, and the handlers are rebound on every update because the
                    // cell may now stand for another row.
                    ExecutionProcedure procedure = getTableView().getItems().get(getIndex());
                    detailsBtn.setOnAction(e -> showLawsuitDetails(procedure.getLawsuitId()));
                    editBtn.setOnAction(e -> handleEditProcedure(procedure));
                    deleteBtn.setOnAction(e -> handleDeleteProcedure(procedure));
                    
                    // Disable details button if lawsuitId is invalid
                    detailsBtn.setDisable(procedure.getLawsuitId() <= 0);

                    setGraphic(buttonsBox);
                }
            }
        });
    }

    /**
     * Helper method to create ImageView icons with proper loading
     * @param name Icon filename
     * @return ImageView containing the icon, or null if loading fails
     */
    private ImageView createIcon(String name) {
        // try-with-resources closes the resource stream once the Image has read it, whether or not
        // loading succeeds.
        try (InputStream iconStream = getClass()
                .getResourceAsStream("/com/example/demo/icons/" + name)) {
            // getResourceAsStream returns null for a missing resource, which falls through to the
            // null result below.
            if (iconStream != null) {
                // Load an image with specific size
                Image iconImg = new Image(iconStream, 16, 16, true, true);
                ImageView icon = new ImageView(iconImg);
                icon.setFitWidth(16);
                icon.setFitHeight(16);
                return icon;
            }
        } catch (Exception e) {
            // Only the icon name is logged; the exception itself is dropped and the caller gets
            // null.
            logger.error("Failed to load icon: " + name);
        }
        return null;
    }

    /**
     * Creates a styled TableCell with common styling
     */
    private TableCell<ExecutionProcedure, String> createStyledTableCell(String styleClass) {
        // A new cell is made for each call, and it captures the given class name so it can add it
        // and later remove it.
        return new TableCell<ExecutionProcedure, String>() {
            /**
             * Overrides TableCell method and updates the item.
             */
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Clear previous styling
                getStyleClass().removeAll("styled-table-cell", styleClass);

                // A null item is drawn like an empty cell, with no text or classes.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    getStyleClass().addAll("styled-table-cell", styleClass);
                }
            }
        };
    }

    /**
     * Filters procedures based on the selected type.
     * @param filterType Type of filter (all, executing, completed, pending, cancelled)
     */
    private void filterProcedures(String filterType) {
        // Stores the key before anything else because both matchers read currentFilterType during
        // applyFiltersAndSearch.
        currentFilterType = filterType;

        // Update button styles
        switch (filterType) {
            case "all": setActiveFilterButton(allButton); break;
            case "executing": setActiveFilterButton(executingButton); break;
            case "completed": setActiveFilterButton(completedButton); break;
            case "pending": setActiveFilterButton(pendingButton); break;
            case "cancelled": setActiveFilterButton(cancelledButton); break;
        }

        applyFiltersAndSearch();
    }

    /**
     * Sets active button style
     * @param activeButton Currently active button
     */
    private void setActiveFilterButton(Button activeButton) {
        // All five buttons are reset first, so only one highlight remains; passing null leaves
        // none highlighted.
        allButton.setStyle(inactiveFilterStyle);
        executingButton.setStyle(inactiveFilterStyle);
        completedButton.setStyle(inactiveFilterStyle);
        pendingButton.setStyle(inactiveFilterStyle);
        cancelledButton.setStyle(inactiveFilterStyle);

        if (activeButton != null) {
            activeButton.setStyle(activeFilterStyle);
        }
    }

    /**
     * Applies both filter and search to the procedures list
     */
    private void applyFiltersAndSearch() {
        // Only the active tab's filtered list is rebuilt; the other tab's filtered list stays as
        // it was until that tab is activated and refilters.
        if (isFilesTabMode) {
            // Filter Execution Files list
            filteredFiles = allFiles.stream()
                    .filter(this::matchesFileFilter)
                    .filter(this::matchesFileSearch)
                    .collect(java.util.stream.Collectors.toList());
        } else {
            // Filter Execution Procedures list
            filteredProcedures = allProcedures.stream()
                    .filter(this::matchesFilter)
                    .filter(this::matchesSearch)
                    .collect(java.util.stream.Collectors.toList());
        }

        // The display is rebuilt even when the filtered list has not changed.
        updateDisplay();
    }

    /**
     * Filter matcher for execution files based on selected button.
     */
    private boolean matchesFileFilter(ExecutionFile file) {
        // Null entries are dropped from the filtered list, and matchFileSearch is never reached
        // for them.
        if (file == null) return false;
        // A file with no status counts as UNDER_STUDY, the same default the card badge uses, so it
        // appears under the "pending" key.
        com.example.demo.model.ExecutionFileStatus st = file.getStatus() != null
                ? file.getStatus() : com.example.demo.model.ExecutionFileStatus.UNDER_STUDY;
        
        // Key to status: executing is OPEN, completed is CLOSED, pending is UNDER_STUDY or SERVED,
        // cancelled is SUSPENDED; any other status only appears under "all".
        switch (currentFilterType) {
            case "executing":
                return st == com.example.demo.model.ExecutionFileStatus.OPEN;
            case "completed":
                return st == com.example.demo.model.ExecutionFileStatus.CLOSED;
            case "pending":
                return st == com.example.demo.model.ExecutionFileStatus.UNDER_STUDY
                        || st == com.example.demo.model.ExecutionFileStatus.SERVED;
            case "cancelled":
                return st == com.example.demo.model.ExecutionFileStatus.SUSPENDED;
            case "all":
            default:
                return true;
        }
    }

    /**
     * Search matcher for execution files.
     */
    private boolean matchesFileSearch(ExecutionFile file) {
        // trim is used only for the emptiness test; the untrimmed term is what gets matched, so
        // spaces typed around it must also be in the field.
        if (currentSearchTerm == null || currentSearchTerm.trim().isEmpty()) {
            return true;
        }
        // Both sides are lower-cased with the default locale, which makes Latin text
        // case-insensitive and leaves Arabic text as it is.
        String searchLower = currentSearchTerm.toLowerCase();
        
        // Matches by substring against three file fields, each skipped when null.
        if (file.getFileNumber() != null && file.getFileNumber().toLowerCase().contains(searchLower)) return true;
        if (file.getExecutionCourt() != null && file.getExecutionCourt().toLowerCase().contains(searchLower)) return true;
        if (file.getObligationType() != null && file.getObligationType().toLowerCase().contains(searchLower)) return true;
        
        // Lawsuit fields are searched only when the lawsuit is cached, so a file whose lawsuit
        // failed to load can match only on its own fields.
        Lawsuit lawsuit = lawsuitCache.get(file.getLawsuitId());
        if (lawsuit != null) {
            if (lawsuit.getCaseNumber() != null && lawsuit.getCaseNumber().toLowerCase().contains(searchLower)) return true;
            if (lawsuit.getCourtName() != null && lawsuit.getCourtName().toLowerCase().contains(searchLower)) return true;
        }
        return false;
    }

    /**
     * Checks if a procedure matches the current filter
     * @param procedure ExecutionProcedure to check
     * @return true if matches filter
     */
    private boolean matchesFilter(ExecutionProcedure procedure) {
        // Statuses are compared exactly with fixed strings that are the same as the button labels
        // set in handleProceduresTab; a status with extra spaces or another spelling appears only
        // under "all".
        switch (currentFilterType) {
            case "executing":
                return "قيد التنفيذ".equals(procedure.getStatus());
            case "completed":
                return "تم التنفيذ".equals(procedure.getStatus());
            case "pending":
                // A null status fails every key except "all", since equals is called on the fixed
                // string.
                return "معلق".equals(procedure.getStatus());
            case "cancelled":
                return "ملغي".equals(procedure.getStatus());
            case "all":
            default:
                return true;
        }
    }

    /**
     * Checks if a procedure matches the current search term
     * @param procedure ExecutionProcedure to check
     * @return true if matches search
     */
    private boolean matchesSearch(ExecutionProcedure procedure) {
        // A null, empty or whitespace-only term keeps every procedure.
        if (currentSearchTerm == null || currentSearchTerm.trim().isEmpty()) {
            return true;
        }

        // The lower-cased term is matched unchanged, including any spaces around it.
        String searchLower = currentSearchTerm.toLowerCase();

        // Search in various fields
        return (procedure.getProcedureType() != null &&
                procedure.getProcedureType().toLowerCase().contains(searchLower)) ||
                (procedure.getSubmissionMethod() != null &&
                        procedure.getSubmissionMethod().toLowerCase().contains(searchLower)) ||
                (procedure.getStatus() != null &&
                        procedure.getStatus().toLowerCase().contains(searchLower)) ||
                (procedure.getResultSummary() != null &&
                        procedure.getResultSummary().toLowerCase().contains(searchLower)) ||
                (procedure.getRulingText() != null &&
                        procedure.getRulingText().toLowerCase().contains(searchLower));
    }

    /**
     * Updates the display with filtered procedures
     */
    private void updateDisplay() {
        // The files tab has only card output; the view mode is not consulted here.
        if (isFilesTabMode) {
            // The count shown is the number of filtered files.
            procedureCountLabel.setText("إجمالي ملفات التنفيذ: " + filteredFiles.size());
            proceduresContainer.getChildren().clear();

            // An empty filtered list shows a placeholder; the placeholder is added through
            // Platform.runLater, after this refresh returns.
            if (filteredFiles.isEmpty()) {
                displayPlaceholder(proceduresContainer, "لا توجد ملفات تنفيذ تطابق المعايير.");
            } else {
                for (ExecutionFile file : filteredFiles) {
                    proceduresContainer.getChildren().add(createExecutionFileCard(file));
                }
            }
        } else {
            // The count is updated before choosing the view, so it is the same in table and card
            // mode.
            procedureCountLabel.setText("إجمالي الطلبات: " + filteredProcedures.size());

            // Only the visible view is refreshed; the hidden one is brought up to date by
            // toggleViewMode when it is shown.
            if (isTableViewMode) {
                updateTableView();
            } else {
                updateCardsView();
            }
        }
    }

    /**
     * Updates cards view with filtered data
     */
    private void updateCardsView() {
        // Clearing first makes the container hold exactly one card per filtered procedure.
        proceduresContainer.getChildren().clear();

        if (filteredProcedures.isEmpty()) {
            // The placeholder also clears the container and sets its alignment to centre when it
            // runs.
            displayPlaceholder(proceduresContainer, "لا توجد طلبات تطابق المعايير.");
        } else {
            for (ExecutionProcedure proc : filteredProcedures) {
                proceduresContainer.getChildren().add(createProcedureCard(proc));
            }
        }
    }

    /**
     * Handles Execution Files tab activation
     */
    @FXML
    private void handleFilesTab() {
        // The mode flag is set first because updateTabStyles and applyFiltersAndSearch read it.
        isFilesTabMode = true;
        
        // Update styling of tabs
        if (headerTitleLabel != null) headerTitleLabel.setText("قضايا وملفات التنفيذ");
        // updateTabStyles reads the mode flag just set to decide which tab button looks active.
        updateTabStyles();
        
        // Update dynamic texts
        addProcedureButton.setText("إضافة ملف تنفيذ جديد");
        allButton.setText("جميع الملفات");
        executingButton.setText("مفتوح للتنفيذ");
        completedButton.setText("مقفل / محصل");
        pendingButton.setText("قيد الدراسة");
        cancelledButton.setText("موقوف");
        
        // The files tab has no table: a table view left on by the procedures tab goes back to the cards
        if (isTableViewMode) toggleViewMode();
        // Files are reloaded from the database on each activation of this tab, unlike procedures,
        // which are kept.
        loadExecutionFiles();
    }

    /**
     * Handles Quick/General Execution Requests tab activation
     */
    @FXML
    private void handleProceduresTab() {
        // Clearing the flag first makes the later refresh work on procedures rather than files.
        isFilesTabMode = false;
        
        // Update styling of tabs
        if (headerTitleLabel != null) headerTitleLabel.setText("إجراءات وطلبات التنفيذ");
        // updateTabStyles reads the cleared flag and highlights the procedures tab button.
        updateTabStyles();
        
        // Update dynamic texts
        addProcedureButton.setText("إضافة طلب تنفيذ جديد");
        allButton.setText("جميع الطلبات");
        executingButton.setText("قيد التنفيذ");
        completedButton.setText("تم التنفيذ");
        pendingButton.setText("معلق");
        cancelledButton.setText("ملغي");
        
        // Procedures are fetched on the first visit and then reused; an empty list counts as not
        // loaded, so a database with no procedures is queried on every visit to this tab.
        if (allProcedures.isEmpty()) {
            loadProcedures();
        } else {
            // Reuses the cached list but refilters, since the filter key or search text may have
            // changed on the files tab.
            applyFiltersAndSearch();
        }
    }

    /**
     * Both tab buttons are optional; the inline styles use looked-up colour names that the scene's
     * stylesheet must define.
     */
    private void updateTabStyles() {
        if (filesTabButton != null && proceduresTabButton != null) {
            if (isFilesTabMode) {
                filesTabButton.setStyle("-fx-background-color: -primary-color; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6;");
                proceduresTabButton.setStyle("-fx-background-color: transparent; -fx-text-fill: -text-secondary; -fx-padding: 6 14; -fx-background-radius: 6;");
            } else {
                filesTabButton.setStyle("-fx-background-color: transparent; -fx-text-fill: -text-secondary; -fx-padding: 6 14; -fx-background-radius: 6;");
                proceduresTabButton.setStyle("-fx-background-color: -primary-color; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6;");
            }
        }
    }

    /**
     * The supplier runs the query and turns an SQLException into an empty list after logging it,
     * so a failure ends up as the empty-state placeholder rather than an error dialog.
     */
    private void loadExecutionFiles() {
        com.example.demo.utilities.BackgroundTask.of(() -> {
            try {
                return legalDAO.getAllExecutionFiles();
            } catch (SQLException e) {
                logger.error("Error loading execution files", e);
                return new ArrayList<com.example.demo.model.ExecutionFile>();
            }
        }).onSuccess(files -> {
            // Copies the result into a new list before storing it, so the list the task returned
            // is not kept as allFiles.
            allFiles = new ArrayList<>(files);
            // Pre-populate lawsuit cache for display
            for (com.example.demo.model.ExecutionFile f : allFiles) {
                // Lawsuits are fetched one by one for ids above zero that are not yet cached; any
                // exception is swallowed and the card falls back to showing the raw id.
                if (f.getLawsuitId() > 0 && !lawsuitCache.containsKey(f.getLawsuitId())) {
                    try {
                        Lawsuit lawsuit = legalDAO.getLawsuitById(f.getLawsuitId());
                        if (lawsuit != null) lawsuitCache.put(f.getLawsuitId(), lawsuit);
                    } catch (Exception e) { /* silent */ }
                }
            }
            // Runs after the cache is filled so the search and the cards can use the lawsuit data.
            applyFiltersAndSearch();
        })
        .run();
    }

    /**
     * Each card stacks four rows: title and status, linked case and obligation type, amounts with
     * a progress bar, and action buttons.
     */
    private Node createExecutionFileCard(com.example.demo.model.ExecutionFile file) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(16, 20, 16, 20));
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 12px; -fx-background-radius: 12px; -fx-effect: -shadow-sm;");

        HBox topRow = new HBox(12);
        topRow.setAlignment(Pos.CENTER_LEFT);
        // Each row sets its own right-to-left orientation, since the card itself sets none.
        topRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // A blank file number shows a dash.
        Label fileTitle = new Label("🛡️ ملف تنفيذ رقم: " + getOrDefault(file.getFileNumber(), "-"));
        fileTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Label courtLabel = new Label("🏛️ " + getOrDefault(file.getExecutionCourt(), "محكمة التنفيذ"));
        courtLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary; -fx-background-color: -bg-hover; -fx-padding: 3 8; -fx-background-radius: 6;");

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        // The growing spacer pushes the status badge to the far end of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A file with no status is shown as UNDER_STUDY, matching the rule in matchesFileFilter.
        com.example.demo.model.ExecutionFileStatus st = file.getStatus() != null 
                ? file.getStatus() : com.example.demo.model.ExecutionFileStatus.UNDER_STUDY;
        
        Label statusBadge = new Label(st.getDisplayName());
        // The info colours are the default, used for UNDER_STUDY, SERVED and any status not
        // matched below.
        String badgeBg = "-status-info-bg";
        String badgeText = "-status-info-strong";
        
        // OPEN gets success colours, CLOSED gets muted colours, and SUSPENDED gets warning
        // colours.
        if (st == com.example.demo.model.ExecutionFileStatus.OPEN) {
            badgeBg = "-status-success-bg";
            badgeText = "-status-success-strong";
        } else if (st == com.example.demo.model.ExecutionFileStatus.CLOSED) {
            badgeBg = "-bg-hover";
            badgeText = "-text-muted";
        } else if (st == com.example.demo.model.ExecutionFileStatus.SUSPENDED) {
            badgeBg = "-status-warning-bg";
            badgeText = "-status-warning-strong";
        }
        // The two colour names chosen above are put into one inline style.
        statusBadge.setStyle("-fx-background-color: " + badgeBg + "; -fx-text-fill: " + badgeText + "; -fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 12px; -fx-font-weight: bold;");

        topRow.getChildren().addAll(fileTitle, courtLabel, spacer, statusBadge);

        HBox caseRow = new HBox(15);
        caseRow.setAlignment(Pos.CENTER_LEFT);
        caseRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Read from the cache only, so an uncached lawsuit shows the raw id instead of its
        // details.
        Lawsuit lawsuit = lawsuitCache.get(file.getLawsuitId());
        String caseDesc = "القضية المرتبطة: ";
        if (lawsuit != null) {
            // Null pieces become empty text: number "55", year 2022 and court "Cairo" give
            // "55/2022 - Cairo", and a null year gives "55 - Cairo".
            caseDesc += (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "") + (lawsuit.getCaseYear() != null ? "/" + lawsuit.getCaseYear() : "") + " - " + (lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "");
        } else {
            caseDesc += "رقم #" + file.getLawsuitId();
        }
        Label caseLabel = new Label(caseDesc);
        caseLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -primary-color; -fx-font-weight: 600;");

        Label typeLabel = new Label("نوع الالتزام: " + getOrDefault(file.getObligationType(), "-"));
        typeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");
        
        caseRow.getChildren().addAll(caseLabel, typeLabel);

        VBox amountsBox = new VBox(6);
        amountsBox.setStyle("-fx-background-color: -bg-main; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: -border-subtle; -fx-border-width: 1; -fx-border-radius: 8;");
        amountsBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        HBox amountsRow = new HBox(20);
        amountsRow.setAlignment(Pos.CENTER_LEFT);

        // "%,.2f" groups thousands and keeps two decimals using the default locale, so 1234567.5
        // is shown as "1,234,567.50".
        Label claimedLbl = new Label("المطالب به: " + String.format("%,.2f", file.getClaimedAmount()) + " ج.م");
        claimedLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Label collectedLbl = new Label("المحصل: " + String.format("%,.2f", file.getCollectedAmount()) + " ج.م");
        collectedLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -status-success-strong;");

        // The remainder is floored at zero, so an over-collection such as 1200 against 1000
        // claimed shows 0.00 rather than a negative amount.
        double rem = Math.max(0.0, file.getClaimedAmount() - file.getCollectedAmount());
        Label remainingLbl = new Label("المتبقي: " + String.format("%,.2f", rem) + " ج.م");
        remainingLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -status-danger-strong;");

        javafx.scene.layout.Region amtSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(amtSpacer, Priority.ALWAYS);
        
        // Collected percentage
        double pct = file.getClaimedAmount() > 0 ? (file.getCollectedAmount() / file.getClaimedAmount()) : 0.0;
        // The label is capped at 100, so 0.25 shows "25.0%" and 1.2 shows "100.0%".
        Label pctLbl = new Label(String.format("%.1f%%", Math.min(100.0, pct * 100.0)));
        pctLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -primary-color;");

        amountsRow.getChildren().addAll(claimedLbl, collectedLbl, remainingLbl, amtSpacer, pctLbl);

        // Uses the same ratio, capped at 1.0, which is the full bar for a ProgressBar.
        javafx.scene.control.ProgressBar pb = new javafx.scene.control.ProgressBar(Math.min(1.0, pct));
        pb.setMaxWidth(Double.MAX_VALUE);
        pb.setStyle("-fx-accent: -status-success; -fx-pref-height: 8px;");

        amountsBox.getChildren().addAll(amountsRow, pb);

        HBox actionsRow = new HBox(8);
        actionsRow.setAlignment(Pos.CENTER_LEFT);
        actionsRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        actionsRow.setPadding(new Insets(4, 0, 0, 0));

        Button payBtn = new Button("💵 تسجيل دفعة");
        payBtn.setStyle("-fx-background-color: -status-success; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6; -fx-cursor: hand;");
        // A CLOSED file cannot take payments or be closed again; the history and details buttons
        // stay enabled.
        payBtn.setDisable(st == com.example.demo.model.ExecutionFileStatus.CLOSED);
        payBtn.setOnAction(e -> openRecordPaymentDialog(file));

        Button closeBtn = new Button("🔒 إقفال / تسوية");
        closeBtn.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-primary; -fx-padding: 6 14; -fx-background-radius: 6; -fx-cursor: hand;");
        closeBtn.setDisable(st == com.example.demo.model.ExecutionFileStatus.CLOSED);
        closeBtn.setOnAction(e -> closeExecutionFile(file));

        Button historyBtn = new Button("📋 سجل الدفعات");
        historyBtn.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-primary; -fx-padding: 6 14; -fx-background-radius: 6; -fx-cursor: hand;");
        historyBtn.setOnAction(e -> showExecutionPaymentsDialog(file));

        javafx.scene.layout.Region bSpacer = new javafx.scene.layout.Region();
        HBox.setHgrow(bSpacer, Priority.ALWAYS);

        Button detailsBtn = new Button("⚖️ تفاصيل القضية");
        detailsBtn.setStyle("-fx-background-color: -primary-color; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6; -fx-cursor: hand;");
        // A file with no valid lawsuit id makes showLawsuitDetails show an error instead of
        // opening a view.
        detailsBtn.setOnAction(e -> showLawsuitDetails(file.getLawsuitId()));

        actionsRow.getChildren().addAll(payBtn, closeBtn, historyBtn, bSpacer, detailsBtn);

        card.getChildren().addAll(topRow, caseRow, amountsBox, actionsRow);
        return card;
    }

    /**
     * Loads the payment form, passes it the file and a callback that shows a success message and
     * reloads all files, then shows it as a modal.
     */
    private void openRecordPaymentDialog(com.example.demo.model.ExecutionFile file) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                getClass().getResource("/com/example/demo/record-execution-payment-dialog.fxml"));
            Parent root = loader.load();
            com.example.demo.RecordExecutionPaymentDialogController controller = loader.getController();
            
            controller.setup(file, () -> {
                showSuccessAlert("تم بنجاح", "تم تسجيل الدفعة وتحديث رصيد التحصيل.");
                loadExecutionFiles();
            });

            // With no window available the modal is opened without an owner.
            Window owner = proceduresContainer != null && proceduresContainer.getScene() != null
                    ? proceduresContainer.getScene().getWindow() : null;
            // The window title includes the file number so the user can see which file the payment
            // is for.
            ModalDialogHelper.showModal(root, owner, "تسجيل دفعة محصلة - ملف #" + file.getFileNumber(), 480, 520);
        } catch (IOException e) {
            logger.error("Error opening record payment dialog", e);
            showErrorAlert("خطأ", "لا يمكن فتح نافذة تسجيل الدفعة: " + e.getMessage());
        }
    }

    /**
     * Asks for confirmation and, on OK, marks the file CLOSED with today's date, saves it and
     * reloads the list from the database.
     */
    private void closeExecutionFile(com.example.demo.model.ExecutionFile file) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("إقفال ملف التنفيذ");
        confirm.setHeaderText("إقفال الملف رقم: " + file.getFileNumber());
        confirm.setContentText("هل أنت متأكد من إقفال هذا الملف وتسويته؟ لن يمكن تسجيل دفعات إضافية عليه بعد الإقفال.");
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // showAndWait blocks until the dialog closes; Cancel or closing the window leaves the file
        // untouched.
        Optional<ButtonType> res = confirm.showAndWait();
        if (res.isPresent() && res.get() == ButtonType.OK) {
            // The status and date are set on the same object the card was built from, before the
            // update is sent.
            file.setStatus(com.example.demo.model.ExecutionFileStatus.CLOSED);
            file.setClosedDate(LocalDate.now());
            try {
                legalDAO.updateExecutionFile(file);
                showSuccessAlert("تم الإقفال", "تم إقفال ملف التنفيذ بنجاح.");
                // Reloading rebuilds the cards, so the closed file appears with a muted badge and
                // disabled payment and close buttons.
                loadExecutionFiles();
            } catch (SQLException e) {
                showErrorAlert("خطأ", "فشل في إقفال ملف التنفيذ: " + e.getMessage());
            }
        }
    }

    /**
     * Payments are queried at the moment of the click; nothing is cached for later.
     */
    private void showExecutionPaymentsDialog(com.example.demo.model.ExecutionFile file) {
        try {
            List<com.example.demo.model.ExecutionPayment> payments = legalDAO.getExecutionPaymentsByFileId(file.getId());
            // A null or empty result shows an information message and no list.
            if (payments == null || payments.isEmpty()) {
                showSuccessAlert("سجل الدفعات", "لا توجد دفعات مسجلة لهذا الملف حتى الآن.");
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append("سجل الدفعات المحصلة للملف رقم: ").append(file.getFileNumber()).append("\n\n");
            for (com.example.demo.model.ExecutionPayment p : payments) {
                // Each payment becomes one line with its date, or a dash, and its amount in the
                // same number format the card uses.
                sb.append("• تاريخ: ").append(p.getPaymentDate() != null ? p.getPaymentDate().toString() : "-")
                  .append(" | المبلغ: ").append(String.format("%,.2f", p.getAmount())).append(" ج.م");
                // The receipt reference is added only when present and non-empty.
                if (p.getReceiptRef() != null && !p.getReceiptRef().isEmpty()) {
                    sb.append(" (إيصال: ").append(p.getReceiptRef()).append(")");
                }
                sb.append("\n");
            }
            
            Alert info = new Alert(Alert.AlertType.INFORMATION);
            info.setTitle("سجل الدفعات");
            // The header total is the file's stored collected amount, not a sum of the payments
            // listed below it.
            info.setHeaderText("إجمالي المحصل: " + String.format("%,.2f", file.getCollectedAmount()) + " ج.م");
            info.setContentText(sb.toString());
            info.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            info.showAndWait();
        } catch (SQLException e) {
            showErrorAlert("خطأ", "فشل جلب سجل الدفعات: " + e.getMessage());
        }
    }

    /**
     * Opens the dialog to add a new Execution File (with finance and court info).
     */
    private void openAddExecutionFileDialog(Lawsuit lawsuit) {
        // Same pattern as the payment dialog: load the form, call setup with the lawsuit id and a
        // success callback, then show it as a modal.
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                getClass().getResource("/com/example/demo/add-execution-file-dialog.fxml"));
            Parent root = loader.load();
            com.example.demo.AddExecutionFileDialogController controller = loader.getController();
            
            // The callback receives the new file, reports its number and reloads the files tab.
            controller.setup(lawsuit.getId(), null, null, newFile -> {
                showSuccessAlert("تم بنجاح", "تم فتح ملف التنفيذ رقم " + newFile.getFileNumber() + " بنجاح.");
                loadExecutionFiles();
            });

            Window owner = proceduresContainer != null && proceduresContainer.getScene() != null
                    ? proceduresContainer.getScene().getWindow() : null;
            ModalDialogHelper.showModal(root, owner, "فتح ملف تنفيذ جديد - القضية #" + lawsuit.getId(), 620, 650);
        } catch (IOException e) {
            logger.error("Error opening add execution file dialog", e);
            showErrorAlert("خطأ", "لا يمكن فتح نافذة إضافة ملف التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Updates table view with filtered data
     */
    private void updateTableView() {
        // Each refresh wraps a new observable list around the filtered procedures, replacing the
        // table's items entirely.
        if (proceduresTableView != null) {
            proceduresTableView.setItems(FXCollections.observableArrayList(filteredProcedures));
        }
    }

    /**
     * Toggles between card view and table view
     */
    private void toggleViewMode() {
        // The toggle switches both visibility and managed state, so the hidden view takes no
        // layout space. It then refreshes only the view being shown. The files tab has no table,
        // so there it always shows the file cards.
        isTableViewMode = !isTableViewMode && !isFilesTabMode;

        // Both visible and managed are switched so the hidden view neither paints nor takes space
        // in the layout.
        if (isTableViewMode) {
            // Switch to table view
            cardsView.setVisible(false);
            cardsView.setManaged(false);
            tableView.setVisible(true);
            tableView.setManaged(true);
            viewModeToggleButton.setText("عرض بطاقات");
            // Only the table is refreshed here; the count label keeps its value from the last
            // updateDisplay.
            updateTableView();
        } else {
            // Switch to cards view
            tableView.setVisible(false);
            tableView.setManaged(false);
            cardsView.setVisible(true);
            cardsView.setManaged(true);
            viewModeToggleButton.setText("عرض جدول");
            // updateDisplay also covers the files tab, which is where handleFilesTab ends up
            // calling this branch.
            updateDisplay();
        }
    }

    /**
     * Creates a procedure card
     * @param procedure ExecutionProcedure object
     * @return VBox card element
     */
    private Node createProcedureCard(ExecutionProcedure procedure) {
        // Sections are added top to bottom: case header, separator, details grid, optional result
        // summary, optional ruling, optional attachments, and buttons.
        VBox card = new VBox(12);
        card.setStyle(
            "-fx-background-color: -bg-card; " +
                "-fx-background-radius: 8px; " +
                "-fx-border-color: -border-default; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 8px; " +
                "-fx-padding: 15px; " +
                "-fx-effect: -shadow-sm; " +
                "-fx-cursor: hand; " +
                "-fx-min-height: 150px; " +
                "-fx-spacing: 10px;-fx-min-height: 180px;" 
        );
        card.setAlignment(Pos.TOP_RIGHT);
        // The card is laid out left to right but aligned top-right, and each section sets the same
        // pair for itself.
        card.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        card.setMaxWidth(Double.MAX_VALUE);

        // Use the computed size as max height so the card can fully expand
        card.setMaxHeight(Region.USE_COMPUTED_SIZE);

        // A lawsuit not in the cache makes the header show the unlinked label and disables the
        // card's details button.
        Lawsuit lawsuit = lawsuitCache.get(procedure.getLawsuitId());

        // Case info row at TOP
        HBox caseSection = createCaseInfoSection(procedure, lawsuit);
        card.getChildren().add(caseSection);

        // Separator
        card.getChildren().add(new Separator());

        // Procedure details
        VBox procedureDetails = createProcedureDetailsSection(procedure);
        card.getChildren().add(procedureDetails);

        // Additional info (result summary)
        VBox additionalInfo = createAdditionalInfoSection(procedure);
        // createAdditionalInfoSection returns an empty box when there is no summary, so it is
        // added only when it has children.
        if (additionalInfo.getChildren().size() > 0) {
            card.getChildren().add(additionalInfo);
        }

        // Ruling text (if available)
        if (procedure.getRulingText() != null && !procedure.getRulingText().trim().isEmpty()) {
            VBox rulingBox = createRulingBox(procedure.getRulingText());
            card.getChildren().add(rulingBox);
        }

        // Inline Attachments box
        VBox attachmentsBox = createAttachmentsBoxForProcedure(procedure);
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        // Action buttons
        HBox buttonBox = createProcedureButtons(procedure, lawsuit);
        card.getChildren().add(buttonBox);

        // Add hover effects
        addCardHoverEffects(card);

        return card;
    }

    /**
     * Creates a VBox containing the list of files attached to an execution procedure,
     * displayed exactly within the card itself.
     */
    private VBox createAttachmentsBoxForProcedure(ExecutionProcedure procedure) {
        // Uses the same entity key that openEnhancedProcedureDialog uses when saving attachments,
        // so attachments saved from the form are the ones listed here.
        List<Attachment> attachments;
        try {
            attachments = legalDAO.getAttachmentsByEntity("EXECUTION", procedure.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for execution procedure: " + procedure.getId() + " - " + e.getMessage());
            // A failed query is logged and the card is shown without an attachments box.
            return null;
        }

        if (attachments == null || attachments.isEmpty()) {
            return null;
        }

        VBox attachmentsBox = new VBox(6);
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle(
            "-fx-background-color: -bg-main; " +
            "-fx-background-radius: 8px; " +
            "-fx-border-color: -border-default; " +
            "-fx-border-width: 1px; " +
            "-fx-border-radius: 8px; " +
            "-fx-padding: 10px;"
        );

        Label titleLabel = new Label("📎 مرفقات طلب التنفيذ (" + attachments.size() + "):");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        FlowPane filesPane = new FlowPane(8, 8);
        filesPane.setAlignment(Pos.TOP_RIGHT);
        filesPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // One clickable badge is made per attachment, labelled with its file name.
        for (Attachment att : attachments) {
            Button fileBadge = new Button(att.getFileName());
            fileBadge.setStyle(
                "-fx-background-color: #ebf8ff; " +
                "-fx-text-fill: #2b6cb0; " +
                "-fx-background-radius: 4px; " +
                "-fx-cursor: hand; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 4px 10px;"
            );
            // Hover swaps in a whole new inline style and exit restores the original, since inline
            // styles are replaced and not merged.
            fileBadge.setOnMouseEntered(e -> fileBadge.setStyle(
                "-fx-background-color: #bee3f8; " +
                "-fx-text-fill: #2779bd; " +
                "-fx-background-radius: 4px; " +
                "-fx-cursor: hand; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 4px 10px;"
            ));
            fileBadge.setOnMouseExited(e -> fileBadge.setStyle(
                "-fx-background-color: #ebf8ff; " +
                "-fx-text-fill: #2b6cb0; " +
                "-fx-background-radius: 4px; " +
                "-fx-cursor: hand; " +
                "-fx-font-size: 12px; " +
                "-fx-padding: 4px 10px;"
            ));
            fileBadge.setOnAction(event -> {
                // Consumed so the click does not bubble further up the scene.
                event.consume();
                // An in-memory source file is preferred; otherwise a File is built from the stored
                // path.
                File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                // The existence check runs on the click; a missing file gets a warning and no open
                // attempt.
                if (file.exists()) {
                    // The desktop open call is wrapped in a named BackgroundTask runnable, and any
                    // failure is logged and reported through Platform.runLater.
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            java.awt.Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            logger.error("Error opening execution procedure attachment: " + file.getName() + " - " + ex.getMessage());
                            Platform.runLater(() -> ErrorDialog.show(
                                "خطأ في فتح الملف",
                                "تعذّر فتح الملف: " + ex.getMessage()
                            ));
                        }
                    }).named("فتح مرفق إجراء التنفيذ: " + file.getName()).run();
                } else {
                    ErrorDialog.showWarning(
                        "الملف غير موجود",
                        "ملف المرفق غير موجود في المسار المخصص أو تم حذفه."
                    );
                }
            });
            filesPane.getChildren().add(fileBadge);
        }

        attachmentsBox.getChildren().addAll(titleLabel, filesPane);
        
        // Keep clicks inside the attachments box from reaching the card
        attachmentsBox.setOnMouseClicked(event -> event.consume());
        
        return attachmentsBox;
    }

/**
 * Creates the case information section in card header
 */
private HBox createCaseInfoSection(ExecutionProcedure procedure, Lawsuit lawsuit) {
    // Two columns: case details on one side and the procedure id on the other, kept apart by the
    // growing case column.
    HBox caseSection = new HBox(15);
    caseSection.setAlignment(Pos.TOP_RIGHT);
    caseSection.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    caseSection.setMaxWidth(Double.MAX_VALUE);

    VBox caseInfo = new VBox(3);
    caseInfo.setAlignment(Pos.TOP_RIGHT);
    caseInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

    if (lawsuit != null) {
        String caseNum  = getOrDefault(lawsuit.getCaseNumber(), "غير محدد");
        // A null or zero year is dropped, so number "77" with no year shows just "77".
        String caseYr   = lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0
                ? String.valueOf(lawsuit.getCaseYear()) : "";
        String caseDisplay = caseYr.isEmpty() ? caseNum : caseNum + "/" + caseYr;

        Label caseNumberLabel = createStyledLabel(
            "القضية: " + caseDisplay,
            "-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;"
        );
        Label courtLabel = createStyledLabel(
            "المحكمة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"),
            "-fx-font-size: 16px; -fx-text-fill: -text-secondary;"
        );
        // Stage badge
        Label stageBadge = new Label(getStageDisplayName(procedure.getStageId()));
        stageBadge.setStyle(
            "-fx-background-color: -status-info-bg; " +
            "-fx-text-fill: -status-info-strong; " +
            "-fx-font-size: 13px; " +
            "-fx-font-weight: bold; " +
            "-fx-padding: 2 8; " +
            "-fx-background-radius: 10;");
        caseInfo.getChildren().addAll(caseNumberLabel, courtLabel, stageBadge);
    } else {
        // Without a cached lawsuit only the warning label is shown; there is no court line and no
        // stage badge.
        caseInfo.getChildren().add(createStyledLabel(
            "غير مرتبط بقضية",
            "-fx-font-style: italic; -fx-text-fill: -status-danger-strong; -fx-font-weight: bold;"
        ));
    }

    // The procedure id is shown whether or not a lawsuit is linked.
    VBox idInfo = new VBox(3);
    idInfo.setAlignment(Pos.TOP_RIGHT);
    idInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    idInfo.getChildren().add(createStyledLabel(
        "معرف الطلب: #" + procedure.getId(),
        "-fx-font-size: 14px; -fx-text-fill: -text-muted; -fx-font-style: italic;"
    ));

    // Letting the case column grow pushes the id column to the far edge.
    HBox.setHgrow(caseInfo, Priority.ALWAYS);
    caseSection.getChildren().addAll(caseInfo, idInfo);
    return caseSection;
}

/**
 * Creates procedure details section — fields arranged row by row
 */
private VBox createProcedureDetailsSection(ExecutionProcedure procedure) {
    VBox details = new VBox(8);
    details.setAlignment(Pos.TOP_RIGHT);
    details.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    details.setMaxWidth(Double.MAX_VALUE);

    GridPane grid = new GridPane();
    grid.setHgap(15);
    grid.setVgap(8);
    grid.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    grid.setAlignment(Pos.TOP_RIGHT);
    grid.setMaxWidth(Double.MAX_VALUE);

    // The row counter is post-incremented on each second call, so each pair of fields shares a row
    // and the next pair starts one row down.
    int row = 0;
    // Row 0: Procedure Type | Submission Method
    // Row 1: Request Date | Status
    // Row 2: Decision Date
    addDetailToGrid(grid, "نوع الإجراء:",      getOrDefault(procedure.getProcedureType(), "غير محدد"), 0, row);
    // row++ passes 0 here and leaves the counter at 1 for the next pair.
    addDetailToGrid(grid, "طريقة التقديم:",    getOrDefault(procedure.getSubmissionMethod(), "غير محدد"), 1, row++);
    String requestDateText = procedure.getRequestDate() != null
            ? DateManager.getInstance().formatDate(procedure.getRequestDate()) : "غير محدد";
    addDetailToGrid(grid, "تاريخ الطلب:",     requestDateText, 0, row);
    addDetailToGrid(grid, "الحالة:",           getOrDefault(procedure.getStatus(), "غير محدد"), 1, row++);
    // With no decision date the third row is left out, rather than filled with the fallback label.
    if (procedure.getDecisionDate() != null) {
        addDetailToGrid(grid, "تاريخ القرار:",
                DateManager.getInstance().formatDate(procedure.getDecisionDate()), 0, row);
    }

    details.getChildren().add(grid);
    return details;
}

/**
 * Creates additional info — the result summary only.
 */
private VBox createAdditionalInfoSection(ExecutionProcedure procedure) {
    // Returns an empty box when there is no summary; the caller checks its child count before
    // adding it.
    VBox additionalInfo = new VBox(8);
    additionalInfo.setAlignment(Pos.TOP_RIGHT);
    additionalInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    additionalInfo.setMaxWidth(Double.MAX_VALUE);

    // Only show result summary here — submission method already in details grid
    if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
        // The success colours are passed as background and border; createInfoBox also uses the
        // border colour for the title text.
        VBox resultBox = createInfoBox("ملخص النتيجة:", procedure.getResultSummary(), "-status-success-bg", "-status-success-strong");
        resultBox.setAlignment(Pos.TOP_RIGHT); resultBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT); resultBox.setMaxWidth(Double.MAX_VALUE);
        additionalInfo.getChildren().add(resultBox);
    }


    return additionalInfo;
}

    /**
     * Creates the ruling text box
     * @param ruling Ruling text
     * @return VBox element
     */
    private VBox createRulingBox(String ruling) {
        // Fixed warning colours mark the ruling apart from the green result summary box.
        VBox rulingBox = new VBox(6);
        rulingBox.setAlignment(Pos.TOP_RIGHT);
        rulingBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        rulingBox.setMaxWidth(Double.MAX_VALUE);
        rulingBox.setStyle(
            "-fx-background-color: -status-warning-bg; " +
                "-fx-background-radius: 6px; " +
                "-fx-border-color: -status-warning-strong; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 6px; " +
                "-fx-padding: 10px;"
        );

        Label titleLabel = new Label("نص الحكم/القرار:");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: -status-warning-strong;");
        titleLabel.setAlignment(Pos.CENTER_RIGHT);
        titleLabel.setTextAlignment(TextAlignment.RIGHT);

        Label contentLabel = new Label(ruling);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setMaxWidth(Double.MAX_VALUE);
        // Wrapping is set both in the inline style and through setWrapText; with maxWidth
        // unbounded the label wraps at the width the box gives it.
        contentLabel.setWrapText(true);
        contentLabel.setAlignment(Pos.CENTER_RIGHT);
        contentLabel.setTextAlignment(TextAlignment.RIGHT);

        rulingBox.getChildren().addAll(titleLabel, contentLabel);
        return rulingBox;
    }

    /**
     * Creates a generic info box
     * @param title Box title
     * @param content Box content
     * @param bgColor Background color
     * @param borderColor Border color
     * @return VBox element
     */
    private VBox createInfoBox(String title, String content, String bgColor, String borderColor) {
        // Used by the result summary section; the bgColor and borderColor arguments are looked-up
        // colour names inserted into the inline style.
        VBox infoBox = new VBox(6);
        infoBox.setAlignment(Pos.TOP_RIGHT);
        infoBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        infoBox.setMaxWidth(Double.MAX_VALUE);
        infoBox.setStyle(
            "-fx-background-color: " + bgColor + "; " +
                "-fx-background-radius: 6px; " +
                "-fx-border-color: " + borderColor + "; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 6px; " +
                "-fx-padding: 10px;"
        );

        Label titleLabel = new Label(title);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        // The title uses the border colour, so box and heading share one accent.
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + borderColor + ";");
        titleLabel.setAlignment(Pos.CENTER_RIGHT);
        titleLabel.setTextAlignment(TextAlignment.RIGHT);

        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setMaxWidth(Double.MAX_VALUE);
        contentLabel.setWrapText(true);
        contentLabel.setAlignment(Pos.CENTER_RIGHT);
        contentLabel.setTextAlignment(TextAlignment.RIGHT);

        infoBox.getChildren().addAll(titleLabel, contentLabel);
        return infoBox;
    }

    /**
     * Creates action buttons for procedure card
     * @param procedure ExecutionProcedure object
     * @param lawsuit Associated lawsuit
     * @return HBox containing buttons
     */
    private HBox createProcedureButtons(ExecutionProcedure procedure, Lawsuit lawsuit) {
        // The card's button row follows the same handlers as the table's action column.
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        buttonBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        // Details button
        Button detailsButton = new Button("عرض التفاصيل");
        detailsButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        detailsButton.setOnAction(e -> showLawsuitDetails(procedure.getLawsuitId()));
        // Disabled when the lawsuit is missing from the cache; the table's details button instead
        // checks whether the lawsuit id is zero or below.
        detailsButton.setDisable(lawsuit == null);

        // Edit button
        Button editButton = new Button("تعديل");
        editButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        editButton.setOnAction(e -> handleEditProcedure(procedure));

        // Delete button
        Button deleteButton = new Button("حذف");
        deleteButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        deleteButton.setOnAction(e -> handleDeleteProcedure(procedure));

        buttonBox.getChildren().addAll(detailsButton, editButton, deleteButton);
        return buttonBox;
    }

    /**
     * Adds hover effects to procedure cards
     * @param card Card element
     */
    private void addCardHoverEffects(VBox card) {
        // The style is captured once, so a later setStyle on the card would be lost after the
        // first hover ends.
        String originalStyle = card.getStyle();

        card.setOnMouseEntered(e -> {
            // The extra declarations come after the base ones in the same inline string, so their
            // background and effect take effect while hovering.
            card.setStyle(originalStyle + " -fx-background-color: -bg-hover; -fx-effect: -shadow-md;");
        });

        card.setOnMouseExited(e -> {
            card.setStyle(originalStyle);
        });
    }

    /**
     * Adds a label/value pair to the grid at the given cell
     * @param grid Target grid
     * @param labelText Field label
     * @param valueText Field value
     * @param col Grid column
     * @param row Grid row
     */
    private void addDetailToGrid(GridPane grid, String labelText, String valueText, int col,int row) {
        // Each field is a right-to-left label and value pair capped at 200 wide, with the value
        // capped at 120 and wrapped.
        HBox detailBox = new HBox(8);
        detailBox.setAlignment(Pos.CENTER_RIGHT);
        detailBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        detailBox.setMaxWidth(200);

        Label label = new Label(labelText);
        label.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setMinWidth(80);

        // The value goes through getOrDefault again, so a blank value passed in shows the fallback
        // label.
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

    // ===================================================================
    // EVENT HANDLERS
    // ===================================================================

    /**
     * Handles adding a new procedure.
     * @param event Button click event
     */
    @FXML
    private void handleAddProcedure(ActionEvent event) {
        // Both tabs first ask for a lawsuit; cancelling the picker yields an empty Optional and
        // nothing opens.
        if (isFilesTabMode) {
            selectLawsuitDialog().ifPresent(lawsuit -> openAddExecutionFileDialog(lawsuit));
        } else {
            // -1 together with a null procedure tells the form callback to add rather than update.
            selectLawsuitDialog().ifPresent(lawsuit -> openEnhancedProcedureDialog(lawsuit, null, -1));
        }
    }

    /**
     * Handles editing an existing procedure
     * @param procedure ExecutionProcedure to edit
     */
    private void handleEditProcedure(ExecutionProcedure procedure) {
        try {
            // The lawsuit is fetched fresh from the database, not from the cache, so editing works
            // even when the cache missed it.
            Lawsuit lawsuit = legalDAO.getLawsuitById(procedure.getLawsuitId());
            if (lawsuit == null) {
                showErrorAlert("خطأ", "لا يمكن تعديل إجراء غير مرتبط بقضية.");
                return;
            }

            // Find the index in filtered procedures for consistent callback behavior
            int editIndex = -1;
            for (int i = 0; i < filteredProcedures.size(); i++) {
                if (filteredProcedures.get(i).getId() == procedure.getId()) {
                    editIndex = i;
                    break;
                }
            }

            openEnhancedProcedureDialog(lawsuit, procedure, editIndex);
        } catch (SQLException e) {
            showErrorAlert("خطأ", "فشل جلب بيانات القضية: " + e.getMessage());
        }
    }

    /**
     * Handles deleting a procedure
     * @param procedure ExecutionProcedure to delete
     */
    private void handleDeleteProcedure(ExecutionProcedure procedure) {
        // The header shows the procedure type as stored, with no fallback for null.
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف الإجراء: " + procedure.getProcedureType());
        confirmDialog.setContentText("هل أنت متأكد من رغبتك في حذف هذا الإجراء؟");
        confirmDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Only OK deletes; Cancel or closing the dialog gives another response or none, and
        // nothing happens.
        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    legalDAO.deleteExecutionProcedure(procedure.getId());
                    showSuccessAlert("نجاح", "تم حذف الإجراء بنجاح.");
                    // Reloads all procedures from the database so that both views and the count
                    // reflect the deletion.
                    loadProcedures();
                } catch (SQLException e) {
                    showErrorAlert("خطأ", "فشل حذف الإجراء: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Opens the form dialog for adding or editing a procedure
     * @param lawsuit Associated lawsuit
     * @param existingProcedure Existing procedure (null for new)
     * @param editIndex Index in the filtered list when editing, -1 when adding
     */
    private void openEnhancedProcedureDialog(Lawsuit lawsuit, ExecutionProcedure existingProcedure, int editIndex) {
        try {
            // The form's controller is configured with the lawsuit id and, when editing, the
            // existing procedure before the stage is shown.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent formRoot = loader.load();

            com.example.demo.AddExecutionProcedureFormController controller = loader.getController();

            // Set the lawsuit ID and existing procedure (if editing)
            controller.setLawsuitId(lawsuit.getId());
            if (existingProcedure != null) {
                controller.setEditingExecutionProcedure(existingProcedure);
            }

            Stage formStage = new Stage();
            // Application-modal, so the rest of the application does not take input until the form
            // closes.
            formStage.initModality(Modality.APPLICATION_MODAL);
            // The owner is set only when the add button is in a scene.
            if (addProcedureButton != null && addProcedureButton.getScene() != null) {
                formStage.initOwner(addProcedureButton.getScene().getWindow());
            }
            formStage.setTitle(existingProcedure == null ? "إضافة طلب تنفيذ جديد" : "تعديل طلب التنفيذ");

            // Use responsive dialog configuration (800x650)
            WindowManager.setupResponsiveDialog(formStage, formRoot, 800.0, 650.0);

            formStage.getScene().getStylesheets().add(
                    getClass().getResource("/com/example/demo/css/domain/execution.css").toExternalForm()
            );

            controller.setCallback(new com.example.demo.AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    try {
                        // Updates only when an index of zero or above and an existing procedure
                        // were both supplied; any other combination inserts a new record.
                        if (editIndex >= 0 && existingProcedure != null) {
                            legalDAO.updateExecutionProcedure(procedure);
                            showSuccessAlert("نجاح", "تم تحديث بيانات الإجراء بنجاح.");
                        } else {
                            legalDAO.addExecutionProcedure(procedure);
                            showSuccessAlert("نجاح", "تمت إضافة الإجراء الجديد بنجاح.");
                        }
                        // Attachments are saved after the procedure, keyed by the procedure's id
                        // at that point and the same entity key read by the cards; a stage id of
                        // zero or below is passed as null.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                                "EXECUTION", procedure.getId(), procedure.getLawsuitId(), procedure.getStageId() > 0 ? procedure.getStageId() : null);
                        // Reloading queues a fresh load through Platform.runLater, which replaces
                        // the cached list.
                        loadProcedures();
                    } catch (SQLException e) {
                        logger.error("Failed to save execution procedure", e);
                        // The message depends on editIndex alone, so it can describe an update
                        // even though an insert was attempted.
                        showErrorAlert("خطأ في قاعدة البيانات", (editIndex >= 0 ? "فشل تحديث الإجراء: " : "فشل إضافة الإجراء: ") + e.getMessage());
                    }
                    // The form closes after both success and a database failure, so a failed save
                    // must be redone from scratch.
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    // Cancelling only closes the form; nothing is saved.
                    formStage.close();
                }
            });

            // Blocks until the form stage closes.
            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج إجراء التنفيذ.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إجراء التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Shows lawsuit details by opening the lawsuit-details-view
     * @param lawsuitId ID of the lawsuit to show details for
     */
    private void showLawsuitDetails(int lawsuitId) {
        // Ids of zero or below mean no linked lawsuit, so an error is shown instead of opening a
        // view.
        if (lawsuitId <= 0) {
            showErrorAlert("خطأ", "هذا الإجراء غير مرتبط بقضية.");
            return;
        }

        try {
            // Open the lawsuit details view
            openLawsuitDetailsView(lawsuitId);
        } catch (Exception e) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Opens the lawsuit details view for the given lawsuit ID
     * @param lawsuitId ID of the lawsuit
     */
    private void openLawsuitDetailsView(int lawsuitId) {
        try {
            // Load lawsuit details view
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            // Get the controller and set the lawsuit ID
            LawsuitDetailsController controller = loader.getController();
            // The back callback closes the modal details window that holds this view.
            controller.setOnBackCallback(() -> {
                // Close this dialog and return
                Stage detailsStage = (Stage) detailsRoot.getScene().getWindow();
                detailsStage.close();
            });

            // Load lawsuit data
            controller.loadLawsuitDetails(lawsuitId);

            // Create and show new stage
            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            // Requires proceduresContainer to be in a scene, since its window becomes the owner.
            detailsStage.initOwner(proceduresContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية");
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            // show does not wait, so this method returns while the maximized details window stays
            // open.
            detailsStage.show();

        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Shows a dialog for selecting a lawsuit, loading lawsuits page by page
     * @return Optional containing the selected Lawsuit
     */
    private Optional<Lawsuit> selectLawsuitDialog() {
        // Builds a modal picker that pages lawsuits from the database in blocks of 50, with
        // server-side search on Enter, and returns the chosen lawsuit or an empty Optional.
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار القضية");
        dialog.setHeaderText("الرجاء تحديد القضية لربط الإجراء بها.");
        // Window-modal against the add button's window, so that window must be showing.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(addProcedureButton.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);

        // The custom button uses OK_DONE data, and the result converter matches it by identity.
        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);

        // Search field; searches the database on Enter
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");

        // Lawsuit list view
        ListView<Lawsuit> lawsuitListView = new ListView<>();
        lawsuitListView.setPrefHeight(300);
        lawsuitListView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(lawsuitListView, Priority.ALWAYS);

        // Pagination state
        final int LAWSUIT_PAGE_SIZE = 50;
        // One-element arrays let the lambdas below update paging state, since captured locals must
        // be effectively final.
        final int[] currentLawsuitPage = { 0 };
        final boolean[] hasMoreLawsuits = { true };
        final String[] currentLawsuitSearch = { "" };
        // Kept in step with the list view's items: both are appended together and cleared together
        // on a new search.
        final List<Lawsuit> allLoadedLawsuits = new ArrayList<>();

        // Set up a custom cell factory for a better display of lawsuit data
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

            /**
             * Overrides ListCell method and updates the item.
             */
            @Override
            protected void updateItem(Lawsuit lawsuit, boolean empty) {
                super.updateItem(lawsuit, empty);
                if (empty || lawsuit == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Main case identifier
                    caseIdentifierLabel.setText(
                            "القضية: " + lawsuit.getCaseNumber() +
                                    " / " + getOrDefault(lawsuit.getCaseYear() != null
                                            ? String.valueOf(lawsuit.getCaseYear()) : null, "----"));

                    // Client of the lawsuit
                    String clientName = "الموكل: جاري التحميل...";
                    // The client is looked up on each cell update, synchronously, so the
                    // placeholder text set just above is overwritten before it is drawn.
                    Client client = fetchClientForLawsuit(lawsuit.getId());
                    // Only the first client returned is shown; none, or a blank name, shows the
                    // fallback text.
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = "الموكل: " + client.getName();
                    } else {
                        clientName = "الموكل: غير محدد";
                    }
                    clientLabel.setText(clientName);

                    // Court info
                    courtLabel.setText("المحكمة أو النيابة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"));

                    setGraphic(graphicBox);
                }
            }
        });

        // Load lawsuits action using Pagination
        Runnable loadLawsuits = () -> {
            try {
                // The offset is page times page size: page 0 starts at 0 and page 2 starts at 100.
                int offset = currentLawsuitPage[0] * LAWSUIT_PAGE_SIZE;
                java.util.List<Lawsuit> newLawsuits;

                // An empty search term pages through all lawsuits; otherwise the term is passed to
                // the DAO search with the same offset and limit.
                if (currentLawsuitSearch[0].isEmpty()) {
                    newLawsuits = legalDAO.getLawsuitsPage(offset, LAWSUIT_PAGE_SIZE);
                } else {
                    newLawsuits = legalDAO.searchLawsuits(currentLawsuitSearch[0], offset, LAWSUIT_PAGE_SIZE);
                }

                if (newLawsuits != null && !newLawsuits.isEmpty()) {
                    allLoadedLawsuits.addAll(newLawsuits);
                    lawsuitListView.getItems().addAll(newLawsuits);

                    // A short page, such as 30 rows when 50 were asked for, marks the end so no
                    // more pages are requested.
                    if (newLawsuits.size() < LAWSUIT_PAGE_SIZE) {
                        hasMoreLawsuits[0] = false;
                    }
                } else {
                    // A null or empty page also marks the end.
                    hasMoreLawsuits[0] = false;
                }

            } catch (SQLException e) {
                // The error alert is queued with Platform.runLater; the list keeps whatever was
                // already loaded.
                Platform.runLater(() -> showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage()));
            }
        };

        // Initial load
        loadLawsuits.run();

        // Infinite scroll: load more when near bottom
        lawsuitListView.setOnScroll(event -> {
            // Only downward scroll events can trigger a load.
            if (event.getDeltaY() < 0) {
                double scrollPosition = lawsuitListView.getItems().size() > 0
                        ? (double) (lawsuitListView.getItems().size() - 5) / lawsuitListView.getItems().size()
                        : 0;

                if (hasMoreLawsuits[0] && lawsuitListView.getItems().size() > 0) {
                    int lastVisibleIndex = lawsuitListView.getItems().size() - 1;
                    // Loads the next page once the item count reaches ten short of the pages
                    // loaded so far: with page 0 and 50 items, 50 is at least 40, so page 1 is
                    // fetched.
                    if (lastVisibleIndex > 0 &&
                            lawsuitListView.getItems().size() >= ((currentLawsuitPage[0] + 1) * LAWSUIT_PAGE_SIZE) - 10) {
                        currentLawsuitPage[0]++;
                        loadLawsuits.run();
                    }
                }
            }
        });

        // Search functionality
        searchField.setOnAction(e -> {
            // Enter starts a new search: paging resets to page 0, both lists are cleared, and the
            // first page of matches is loaded.
            String searchTerm = searchField.getText().trim();
            currentLawsuitSearch[0] = searchTerm;
            currentLawsuitPage[0] = 0;
            hasMoreLawsuits[0] = true;
            allLoadedLawsuits.clear();
            lawsuitListView.getItems().clear();
            loadLawsuits.run();
        });

        // Information label
        Label infoLabel = new Label("اضغط مرتين على القضية لاختيارها، أو اختر واضغط 'اختيار'");
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");

        // Load more button
        Button loadMoreButton = new Button("تحميل المزيد");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Fetches the next page on demand while the end has not been reached.
        loadMoreButton.setOnAction(e -> {
            if (hasMoreLawsuits[0]) {
                currentLawsuitPage[0]++;
                loadLawsuits.run();
            }
        });
        loadMoreButton.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> hasMoreLawsuits[0],
                new Observable[0]));

        // Add components to the content
        content.getChildren().addAll(
                new Label("ابحث عن القضية:"),
                searchField,
                new Label("القضايا المتاحة:"),
                lawsuitListView,
                loadMoreButton,
                infoLabel);

        dialog.getDialogPane().setContent(content);

        // Enable/disable the select button
        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // The select button stays disabled until a lawsuit is selected in the list.
        selectButton.disableProperty().bind(Bindings.isNull(lawsuitListView.getSelectionModel().selectedItemProperty()));

        // Double-click to select
        lawsuitListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && lawsuitListView.getSelectionModel().getSelectedItem() != null) {
                // A double-click sets the result directly and closes, bypassing the result
                // converter.
                dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            // Any button other than select gives null, which showAndWait turns into an empty
            // Optional.
            if (dialogButton == selectButtonType) {
                return lawsuitListView.getSelectionModel().getSelectedItem();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Helper method to fetch Client synchronously for a given lawsuit.
     */
    private Client fetchClientForLawsuit(int lawsuitId) {
        // Returns the first client linked to the lawsuit, or null when there is none or the query
        // fails.
        try {
            List<Client> clients = legalDAO.getClientsByLawsuitId(lawsuitId);
            return (clients != null && !clients.isEmpty()) ? clients.get(0) : null;
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + lawsuitId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates a styled label with specified styling
     * @param text Label text
     * @param style CSS style string
     * @return Label element
     */
    private Label createStyledLabel(String text, String style) {
        Label label = new Label(text);
        label.setStyle(style);
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTextAlignment(TextAlignment.RIGHT);
        return label;
    }

    /**
     * Utility method to get default value if string is null or empty
     * @param value Input value
     * @param defaultValue Default value if input is null or empty
     * @return Original value or default
     */
    private String getOrDefault(String value, String defaultValue) {
        // Whitespace-only text counts as empty, but non-blank text is returned untrimmed: "  "
        // gives the default and " a " gives " a ".
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }

    /**
     * Displays a placeholder message in the container
     * @param container Pane to display message in
     * @param text Message text
     */
    private void displayPlaceholder(Pane container, String text) {
        // The placeholder is added later through Platform.runLater, and it clears the container
        // again at that point.
        Platform.runLater(() -> {
            container.getChildren().clear();
            Label placeholder = new Label(text);
            placeholder.setStyle("-fx-font-size: 14px; -fx-text-fill: #6c757d; -fx-padding: 20px;");
            placeholder.setTextAlignment(TextAlignment.CENTER);
            // A VBox container is re-aligned to the centre for the placeholder.
            if (container instanceof VBox) {
                ((VBox) container).setAlignment(Pos.CENTER);
            }
            container.getChildren().add(placeholder);
        });
    }

    /**
     * Shows an information alert.
     * @param title Dialog title
     * @param content Dialog content
     */
    private void showSuccessAlert(String title, String content) {
        // Information alerts go through the same queued showAlert path as errors.
        showAlert(Alert.AlertType.INFORMATION, title, content);
    }

    /**
     * Shows an error alert.
     * @param title Dialog title
     * @param content Dialog content
     */
    private void showErrorAlert(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, content);
    }

    /**
     * Shows a generic alert.
     * @param type Alert type
     * @param title Dialog title
     * @param content Dialog content
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        // The alert is queued with Platform.runLater, so the caller carries on, for example
        // starting a reload, before the alert appears.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            // The header is cleared so only the title and the content text are shown.
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            alert.showAndWait();
        });
    }

    /**
     * Closes current view and returns to main view
     * @param event Button click event
     */
    @FXML
    private void handleBackButton(ActionEvent event) {
        try {
            // Replaces the scene of the current stage with the main view instead of opening a new
            // window; a missing resource makes requireNonNull throw.
            Parent root = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("/com/example/demo/main-view.fxml")));
            // The stage is taken from the back button's window, so the button must be in a showing
            // scene.
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("الواجهة الرئيسية");
        } catch (IOException e) {
            e.printStackTrace();
            showErrorAlert("خطأ فادح", "لا يمكن تحميل الواجهة الرئيسية.");
        }
    }
}
