/*
 * Drives a JavaFX screen that lists administrative tasks loaded through the DAO, narrows them with
 * a filter button and free-text search, and shows them either as stacked cards or as a table, plus
 * a side pane with one task's full details. Every change of data, filter or search goes through
 * applyFiltersAndSearch, which rebuilds filteredTasks from allTasks and redraws the view chosen by
 * isTableViewMode. Adding a task chains a lawsuit picker, an optional client picker and a modal
 * task form; saves and deletes write through the DAO and reload the whole list. Most UI updates
 * are posted with Platform.runLater.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrativeTasksListController {
    
    private static final Logger logger = LoggerFactory.getLogger(AdministrativeTasksListController.class);

    @FXML
    private VBox tasksContainer;
    
    @FXML
    private Label taskCountLabel;
    
    @FXML
    private Button backButton;
    
    @FXML
    private Button addTaskButton;
    
    @FXML
    private TextField searchField;
    
    @FXML
    private ScrollPane tasksScrollPane;
    
    @FXML
    private ScrollPane detailsScrollPane;
    
    @FXML
    private VBox detailsContainer;
    
    // Filter buttons
    @FXML
    private Button allButton;
    
    @FXML
    private Button pendingButton;
    
    @FXML
    private Button completedButton;
    
    @FXML
    private Button overdueButton;
    
    @FXML
    private Button highPriorityButton;

    @FXML
    private Button viewModeToggleButton;
    
    // Card View Components
    @FXML
    private HBox cardsView;
    
    // Table View Components  
    @FXML
    private VBox tableView;
    
    @FXML
    private TableView<AdministrativeTask> tasksTableView;
    
    @FXML
    private TableColumn<AdministrativeTask, String> taskIdColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> titleColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> taskTypeColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> categoryColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> statusColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> priorityColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> assignedToColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> dueDateColumn;
    
    @FXML
    private TableColumn<AdministrativeTask, String> expensesColumn;

    @FXML
    private TableColumn<AdministrativeTask, String> stageTypeColumn;

    @FXML
    private TableColumn<AdministrativeTask, Void> actionsColumn;

    /**
     * Single DAO instance shared by every load, save, delete, attachment query and lookup in this
     * controller. Its calls run on whichever thread calls the surrounding method, and for event
     * handlers and runLater blocks that is the FX application thread.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Cache: stageId -> LitigationStage for resolving stage names efficiently
    private final java.util.Map<Integer, LitigationStage> stageCache = new java.util.HashMap<>();

    /**
     * Resolves the label shown for a stage id. Ids of zero or below skip the lookup and return the
     * fixed fallback label. Otherwise stageCache is consulted, and on a miss the DAO is queried
     * once. If the query throws SQLException or returns null, computeIfAbsent stores nothing, so
     * the same id is queried again on the next call and the fallback is returned meanwhile. The
     * cache lives as long as the controller and loadTasks does not clear it, so a renamed stage
     * keeps its cached name here.
     */
    private String getStageDisplayName(int stageId) {
        if (stageId <= 0) return "ابتدائي";
        LitigationStage stage = stageCache.computeIfAbsent(stageId, id -> {
            try { return legalDAO.getLitigationStageById(id); } catch (SQLException e) { return null; }
        });
        return stage != null ? stage.getStageTypeName() : "ابتدائي";
    }

    /**
     * Inline style for the stage badge on a card. The -primary-light and -primary-color names are
     * looked-up colors resolved from the stylesheets applied to the scene.
     */
    private static final String STAGE_BADGE_STYLE =
        "-fx-background-color: -primary-light; -fx-text-fill: -primary-color; -fx-font-size: 12px; "
        + "-fx-font-weight: bold; -fx-padding: 2 8; -fx-background-radius: 10;";
    
    // View mode state
    private boolean isTableViewMode = false;
    
    // Filter and search state
    private String currentFilterType = "all";
    /**
     * Latest text of searchField, stored untrimmed; matchesSearch trims and lowercases it on each
     * use. Together with currentFilterType, which holds one of the keys all, pending, completed,
     * overdue or high_priority, it fully determines filteredTasks.
     */
    private String currentSearchTerm = "";
    /**
     * Every task from the last successful DAO load. loadTasks replaces the list as a whole and
     * never edits it in place, and applyFiltersAndSearch turns a null value into an empty list.
     */
    private List<AdministrativeTask> allTasks = new ArrayList<>();
    /**
     * Subset of allTasks that passed the current filter and search, in the same order, recreated
     * as a new list on every applyFiltersAndSearch. Both views render from it, the count label
     * compares its size with allTasks, and handleEditTask looks up a task's position in it.
     */
    private List<AdministrativeTask> filteredTasks = new ArrayList<>();
    /**
     * Inline styles swapped by setActiveFilterButton; after each call with a non-null button,
     * exactly one filter button carries the active style.
     */
    private final String activeFilterStyle = "-fx-background-color: -status-info; -fx-text-fill: -text-on-primary; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 4;";
    private final String inactiveFilterStyle = "-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 4;";

    /**
     * Called by the FXML loader once the fields are injected. The handlers and table columns are
     * installed before loadTasks runs. loadTasks only posts its work with Platform.runLater, so
     * the DAO load and first render happen after this method returns, while the details
     * placeholder is set immediately.
     */
    @FXML
    public void initialize() {
        // Right-to-left orientation mirrors each container's layout, and children that inherit it
        // also lay out from the right edge.
        tasksContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        detailsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        setupFilterButtons();
        setupSearchField();
        setupViewModeToggle();
        setupTableView();
        loadTasks();
        displayPlaceholder(detailsContainer, "اختر مهمة لعرض تفاصيلها.");
    }
    /**
     * Each filter button maps to one filter key; filterTasks stores the key, restyles the buttons
     * and recomputes filteredTasks. The all button is marked active here to match the initial
     * value of currentFilterType.
     */
    private void setupFilterButtons() {
        allButton.setOnAction(e -> filterTasks("all"));
        pendingButton.setOnAction(e -> filterTasks("pending"));
        completedButton.setOnAction(e -> filterTasks("completed"));
        overdueButton.setOnAction(e -> filterTasks("overdue"));
        highPriorityButton.setOnAction(e -> filterTasks("high_priority"));
        setActiveFilterButton(allButton);
    }

    private void setupSearchField() {
        if (searchField != null) {
            // Fires on every text change, including each keystroke and any programmatic setText.
            // It refilters the in-memory allTasks without querying the database.
            searchField.textProperty().addListener((observable, oldValue, newValue) -> {
                currentSearchTerm = newValue;
                applyFiltersAndSearch();
            });
        }
    }

    private void setupViewModeToggle() {
        if (viewModeToggleButton != null) {
            viewModeToggleButton.setOnAction(e -> toggleViewMode());
        }
    }

    /**
     * Returns early when no TableView was injected, in which case no column or row factories are
     * installed.
     */
    private void setupTableView() {
        if (tasksTableView == null) return;
        
        setupTableColumns();
        
        // Row factory for double-click handling
        tasksTableView.setRowFactory(tv -> {
            TableRow<AdministrativeTask> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double-click on a row that holds an item opens the details pane. Single
                // clicks just select, and the empty filler rows below the data are ignored because
                // isEmpty is true for them.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    AdministrativeTask task = row.getItem();
                    if (task != null) {
                        showTaskDetails(task);
                    }
                }
            });
            return row;
        });
    }

    /**
     * Each column pairs a value factory, which derives the display text from the task, with a cell
     * factory that applies CSS classes. The value factories substitute fallback text for blank
     * fields, so cells normally receive non-null strings. The CSS class names are not derived from
     * the task fields they style, so renaming one also requires changing the stylesheet selector
     * that matches it.
     */
    private void setupTableColumns() {
        // Task ID column - uses the .col-seq CSS class
        taskIdColumn.setCellValueFactory(cellData -> {
            // The id column holds text, so sorting it in the table compares strings: "#10" sorts
            // before "#9" because '1' comes before '9'.
            String id = "#" + cellData.getValue().getId();
            return new SimpleStringProperty(id);
        });
        taskIdColumn.getStyleClass().add("col-seq");
        taskIdColumn.setCellFactory(column -> createStyledTableCell("cell-seq"));
        
        // Title column - uses the .col-parent-case CSS class
        titleColumn.setCellValueFactory(cellData -> {
            String title = getOrDefault(cellData.getValue().getTitle(), "غير محدد");
            // Titles longer than 30 characters are cut to 27 characters plus three dots, which
            // keeps the cell text at 30 characters; a 45-character title shows its first 27
            // characters followed by "...". The value comes from getOrDefault, so a blank title
            // shows the fallback text instead.
            if (title.length() > 30) {
                title = title.substring(0, 27) + "...";
            }
            return new SimpleStringProperty(title);
        });
        titleColumn.getStyleClass().add("col-parent-case");
        titleColumn.setCellFactory(column -> createStyledTableCell("cell-parent-case"));
        
        // Task Type column - uses the .col-session-type CSS class
        taskTypeColumn.setCellValueFactory(cellData -> {
            String type = getOrDefault(cellData.getValue().getTaskType(), "غير محدد");
            return new SimpleStringProperty(type);
        });
        taskTypeColumn.getStyleClass().add("col-session-type");
        taskTypeColumn.setCellFactory(column -> createStyledTableCell("cell-session-type"));
        
        // Category column - uses the .col-court CSS class
        categoryColumn.setCellValueFactory(cellData -> {
            String category = getOrDefault(cellData.getValue().getTaskCategory(), "غير محددة");
            return new SimpleStringProperty(category);
        });
        categoryColumn.getStyleClass().add("col-court");
        categoryColumn.setCellFactory(column -> createStyledTableCell("cell-court"));
        
        // Status column - uses the .col-decision CSS class
        statusColumn.setCellValueFactory(cellData -> {
            String status = getOrDefault(cellData.getValue().getActualStatus(), "غير محددة");
            return new SimpleStringProperty(status);
        });
        statusColumn.getStyleClass().add("col-decision");
        statusColumn.setCellFactory(column -> createStyledTableCell("cell-decision"));
        
        // Priority column - uses the .col-next-session CSS class
        priorityColumn.setCellValueFactory(cellData -> {
            String priority = getOrDefault(cellData.getValue().getPriority(), "عادي");
            return new SimpleStringProperty(priority);
        });
        priorityColumn.getStyleClass().add("col-next-session");
        priorityColumn.setCellFactory(column -> createPriorityTableCell());
        
        // Assigned To column - uses the .col-prev-decision CSS class
        assignedToColumn.setCellValueFactory(cellData -> {
            String assignedTo = getOrDefault(cellData.getValue().getAssignedTo(), "غير محدد");
            return new SimpleStringProperty(assignedTo);
        });
        assignedToColumn.getStyleClass().add("col-prev-decision");
        assignedToColumn.setCellFactory(column -> createStyledTableCell("cell-prev-decision"));
        
        // Due Date column - uses the .col-session-date CSS class
        dueDateColumn.setCellValueFactory(cellData -> {
            LocalDate dueDate = cellData.getValue().getDueDate();
            String dateStr = dueDate != null ? DateManager.getInstance().formatDate(dueDate) : "غير محدد";
            return new SimpleStringProperty(dateStr);
        });
        dueDateColumn.getStyleClass().add("col-session-date");
        dueDateColumn.setCellFactory(column -> createStyledTableCell("cell-session-date"));
        
        // Expenses column - uses the .col-next-session CSS class
        expensesColumn.setCellValueFactory(cellData -> {
            double expenses = cellData.getValue().getExpenses();
            // Zero or negative expenses show the fallback text. Positive amounts use two decimals
            // in the default locale, so 1500.5 becomes 1500.50 where that locale uses a period.
            String expensesStr = expenses > 0 ? String.format("%.2f", expenses) : "لا يوجد";
            return new SimpleStringProperty(expensesStr);
        });
        expensesColumn.getStyleClass().add("col-next-session");
        expensesColumn.setCellFactory(column -> createStyledTableCell("cell-next-session"));

        // Stage Type column
        if (stageTypeColumn != null) {
            // The value factory runs whenever a cell needs its value, and each call goes through
            // getStageDisplayName. As a result, only the first successful lookup of a given stage
            // id reaches the DAO, and tasks with a stage id of zero or below never query.
            stageTypeColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(getStageDisplayName(cellData.getValue().getStageId())));
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(column -> createStyledTableCell("cell-stage-type"));
        }
        
        // Actions column
        actionsColumn.setCellFactory(param -> new TableCell<AdministrativeTask, Void>() {
            // One button box per cell instance. The instance initializer below styles and fills it
            // once, and updateItem only rebinds the handlers, because TableView reuses cells for
            // different rows as the user scrolls.
            private final HBox buttonsBox = new HBox(3.0);
            private final Button detailsBtn = new Button("");
            private final Button editBtn = new Button("");
            private final Button deleteBtn = new Button("");
            
            {
                detailsBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                editBtn.getStyleClass().addAll("table-action-button", "table-action-edit");
                deleteBtn.getStyleClass().addAll("table-action-button", "table-action-delete");
                
                // Set tooltips
                detailsBtn.setTooltip(new Tooltip("تفاصيل المهمة"));
                editBtn.setTooltip(new Tooltip("تعديل المهمة"));
                deleteBtn.setTooltip(new Tooltip("حذف المهمة"));
                
                // Set icons
                detailsBtn.setGraphic(createIcon("view.png"));
                editBtn.setGraphic(createIcon("edit.png"));
                deleteBtn.setGraphic(createIcon("delete.png"));
                
                buttonsBox.setAlignment(javafx.geometry.Pos.CENTER);
                buttonsBox.setSpacing(3.0);
                buttonsBox.getChildren().addAll(detailsBtn, editBtn, deleteBtn);
            }
            
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The row's task is read by index from the table's current items. The three
                // handlers are replaced on every update, so a reused cell never acts on the task
                // of the row it showed before. Empty cells drop the graphic, so no buttons appear
                // below the last row.
                if (empty) {
                    setGraphic(null);
                } else {
                    AdministrativeTask task = getTableView().getItems().get(getIndex());
                    detailsBtn.setOnAction(e -> showTaskDetails(task));
                    editBtn.setOnAction(e -> handleEditTask(task));
                    deleteBtn.setOnAction(e -> handleDeleteTask(task));
                    setGraphic(buttonsBox);
                }
            }
        });
    }

    /**
     * Builds a text cell that carries the generic styled-table-cell class plus one column-specific
     * class, but only while it shows a value. The classes are removed first on every update
     * because cells are reused. Without that removal, a cell that moved to an empty row would keep
     * its styling, and repeated updates would add duplicate entries to the style-class list.
     */
    private TableCell<AdministrativeTask, String> createStyledTableCell(String styleClass) {
        return new TableCell<AdministrativeTask, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("styled-table-cell", styleClass);
                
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
     * Works like createStyledTableCell, except that the extra class depends on the priority text.
     * Arabic values are matched exactly and English ones case-insensitively. Anything
     * unrecognised, including the column's own fallback text for a blank priority, gets
     * cell-priority-low. All three priority classes are stripped first so a reused cell cannot end
     * up with two of them.
     */
    private TableCell<AdministrativeTask, String> createPriorityTableCell() {
        return new TableCell<AdministrativeTask, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("styled-table-cell", "cell-priority-high", "cell-priority-medium", "cell-priority-low");
                
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    getStyleClass().add("styled-table-cell");
                    
                    // Add priority-specific styling
                    if ("عاجل".equals(item) || "عالي".equals(item) || "High".equalsIgnoreCase(item) || "Urgent".equalsIgnoreCase(item)) {
                        getStyleClass().add("cell-priority-high");
                    } else if ("متوسط".equals(item) || "Medium".equalsIgnoreCase(item)) {
                        getStyleClass().add("cell-priority-medium");
                    } else {
                        getStyleClass().add("cell-priority-low");
                    }
                }
            }
        };
    }

    /**
     * Loads a 16x16 icon from the classpath icons folder, scaling it with the aspect ratio
     * preserved and smoothing on. A missing resource, or any exception while decoding or closing
     * the stream, yields null. Callers pass the result to setGraphic, and null leaves the button
     * with no graphic; the action buttons have empty text, so they then show nothing but their
     * tooltip.
     */
    private ImageView createIcon(String name) {
        // The stream-based Image constructor reads the image synchronously, so the stream is no
        // longer needed by the time try-with-resources closes it.
        try (java.io.InputStream stream = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
            if (stream != null) {
                Image image = new Image(stream, 16, 16, true, true);
                ImageView imageView = new ImageView(image);
                imageView.setFitWidth(16);
                imageView.setFitHeight(16);
                return imageView;
            }
        } catch (Exception e) {
            logger.error("Failed to load icon: " + name);
        }
        return null;
    }

    /**
     * Stores the filter key before recomputing, because applyFiltersAndSearch reads
     * currentFilterType through matchesFilter. An unknown key leaves the button styles unchanged
     * and, through the default branch of matchesFilter, lets every task pass.
     */
    private void filterTasks(String filterType) {
        currentFilterType = filterType;
        
        // Update button styles
        switch (filterType) {
            case "all":
                setActiveFilterButton(allButton);
                break;
            case "pending":
                setActiveFilterButton(pendingButton);
                break;
            case "completed":
                setActiveFilterButton(completedButton);
                break;
            case "overdue":
                setActiveFilterButton(overdueButton);
                break;
            case "high_priority":
                setActiveFilterButton(highPriorityButton);
                break;
        }
        
        applyFiltersAndSearch();
    }

    /**
     * The position found here serves only to tell the save callback that this is an edit. It is
     * searched by id in filteredTasks, so for a task not currently in that list editIndex stays -1
     * and the callback takes the add branch. The task's own lawsuit and client ids are passed so
     * the form opens linked to the same records.
     */
    private void handleEditTask(AdministrativeTask task) {
        // Find the index of the task in the filtered list
        int editIndex = -1;
        for (int i = 0; i < filteredTasks.size(); i++) {
            if (filteredTasks.get(i).getId() == task.getId()) {
                editIndex = i;
                break;
            }
        }
        
        openEnhancedTaskDialog(task, editIndex, task.getLawsuitId(), task.getClientId());
    }
    
    /**
     * Loads the task form from FXML, configures its controller and shows it in an
     * application-modal window; showAndWait blocks this call until the window closes. Persistence
     * happens in the callback below, which performs the DAO write, the attachment sync and the
     * list reload. Passing null for existingTask with editIndex -1 opens the form in add mode.
     */
    private void openEnhancedTaskDialog(AdministrativeTask existingTask, int editIndex, int lawsuitId, int clientId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent formRoot = loader.load();
            
            AddAdministrativeTaskFormController controller = loader.getController();
            
            // Configure the controller
            if (lawsuitId > 0) {
                // A lawsuit id of zero or below means the task is not linked to a lawsuit, so the
                // setter is not called.
                controller.setLawsuitId(lawsuitId);
            }
            
            // Always set client ID
            controller.setClientId(clientId);
            
            if (existingTask != null) {
                controller.setEditingAdministrativeTask(existingTask);
            }
            
            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            // The owner is set only when addTaskButton is attached to a scene; otherwise the modal
            // window opens without an owner.
            if (addTaskButton != null && addTaskButton.getScene() != null) {
                formStage.initOwner(addTaskButton.getScene().getWindow());
            }
            formStage.setTitle(existingTask == null ? "إضافة مهمة إدارية جديدة" : "تعديل المهمة الإدارية");
            
            formStage.setScene(new Scene(formRoot));
            // The tasks stylesheet is added to the form's own scene, because a new Scene does not
            // inherit stylesheets from the window that opened it. If the resource is missing,
            // getResource returns null and this line throws NullPointerException, which the
            // IOException handler below does not catch.
            formStage.getScene().getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/tasks.css").toExternalForm());
            
            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask task) {
                    try {
                        // Update runs only when both an edit index of zero or more and an existing
                        // task are present; any other combination inserts the task as new. The
                        // success alert is modal, so the attachment save, reload and window close
                        // wait until the user dismisses it.
                        if (editIndex >= 0 && existingTask != null) {
                            // Update existing task
                            legalDAO.updateAdministrativeTask(task);
                            showSuccessAlert("نجاح", "تم تحديث بيانات المهمة بنجاح.");
                        } else {
                            // Add new task
                            legalDAO.addAdministrativeTask(task);
                            showSuccessAlert("نجاح", "تمت إضافة المهمة الجديدة بنجاح.");
                        }

                        // Attachment changes collected by the form, both added and deleted, are
                        // applied after the task row is written and are keyed by entity type TASK
                        // and the task id. Lawsuit and stage ids of zero or below are passed as
                        // null, so the attachments are not tied to a lawsuit or stage.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO,
                                controller.getAttachments(), controller.getDeletedAttachments(),
                                "TASK", task.getId(),
                                task.getLawsuitId() > 0 ? task.getLawsuitId() : null,
                                task.getStageId() > 0 ? task.getStageId() : null);

                        // Reloads from the database instead of patching allTasks, so the list
                        // reflects what the DAO stored. The reload is posted to the FX queue and
                        // runs after this callback returns.
                        loadTasks();
                    } catch (SQLException e) {
                        logger.error("Failed to save administrative task", e);
                        showErrorAlert("خطأ في قاعدة البيانات", 
                            (editIndex >= 0 ? "فشل تحديث المهمة: " : "فشل إضافة المهمة: ") + e.getMessage());
                    }
                    // Closing sits outside the try, so the form window closes on failure as well
                    // as on success; after a failed save, the form contents are gone once the
                    // error alert is dismissed.
                    formStage.close();
                }
                
                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });
            
            // Blocks until the callback or the user closes the window; JavaFX keeps processing
            // events in a nested loop meanwhile.
            formStage.showAndWait();
            
        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج المهمة الإدارية.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }

    /**
     * Builds a right-to-left confirmation alert headed by the task title. If the delete fails, the
     * error is logged and shown but the list is not reloaded, so the views still show the task.
     */
    private void handleDeleteTask(AdministrativeTask task) {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف المهمة: " + task.getTitle());
        confirmDialog.setContentText("هل أنت متأكد من رغبتك في حذف هذه المهمة؟");
        confirmDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        // Only OK deletes the task; the list is then reloaded from the database.
        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    legalDAO.deleteAdministrativeTask(task.getId());
                    showSuccessAlert("نجاح", "تم حذف المهمة بنجاح.");
                    loadTasks();
                } catch (SQLException e) {
                    logger.error("Failed to delete administrative task", e);
                    showErrorAlert("خطأ في قاعدة البيانات", "فشل حذف المهمة: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces allTasks with a fresh DAO result and refilters, all inside Platform.runLater. The
     * work therefore runs on the FX thread, and when called from initialize or a callback it runs
     * after the caller returns. On SQLException, allTasks keeps its old value, the error alert
     * blocks, and the card container is replaced with an error placeholder; filteredTasks and the
     * table are left as they were.
     */
    private void loadTasks() {
        Platform.runLater(() -> {
            try {
                allTasks = legalDAO.getAllAdministrativeTasks();
                applyFiltersAndSearch();
            } catch (SQLException e) {
                showErrorAlert("خطأ في قاعدة البيانات", "فشل تحميل قائمة المهام: " + e.getMessage());
                displayPlaceholder(tasksContainer, "خطأ في تحميل البيانات.");
            }
        });
    }

    /**
     * Assembles one card from its sections in a fixed top-to-bottom order: info, details,
     * additional info, actions and notes, then attachments when any exist, then buttons. A section
     * may be an empty VBox when the task has no data for it, and it is still added. Building a
     * card queries the DAO for attachments and possibly a stage name, so rendering n cards costs
     * at least n attachment queries.
     */
    private Node createTaskCard(AdministrativeTask task) {
        VBox card = new VBox(15);
        card.setPadding(new Insets(20));
        card.setMaxWidth(Double.MAX_VALUE);
        
        // Card styling
        card.setStyle("-fx-background-color: -bg-card; " +
                     "-fx-border-color: -border-default; " +
                     "-fx-border-width: 1px; " +
                     "-fx-border-radius: 12px; " +
                     "-fx-background-radius: 12px; " +
                     "-fx-effect: -shadow-sm;");

        // Create sections
        VBox taskInfoSection = createTaskInfoSection(task);
        VBox taskDetailsSection = createTaskDetailsSection(task);
        VBox additionalInfoSection = createAdditionalInfoSection(task);
        VBox actionsNotesSection = createActionsNotesSection(task);
        VBox attachmentsBox = createAttachmentsBoxForTask(task);
        HBox buttonsSection = createTaskButtonsSection(task);

        // Add hover effects
        addCardHoverEffects(card);

        card.getChildren().addAll(taskInfoSection, taskDetailsSection, additionalInfoSection, actionsNotesSection);
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        card.getChildren().add(buttonsSection);

        return card;
    }

    /**
     * Returns null, meaning no attachments box, both when the task has no attachments and when
     * loading them fails. The failure is only logged and is not reported to the user.
     */
    private VBox createAttachmentsBoxForTask(AdministrativeTask task) {
        List<Attachment> attachments;
        try {
            attachments = legalDAO.getAttachmentsByEntity("TASK", task.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for task: " + task.getId() + " - " + e.getMessage());
            return null;
        }
        if (attachments == null || attachments.isEmpty()) return null;

        VBox attachmentsBox = new VBox(6);
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; " +
                               "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; " +
                               "-fx-padding: 10px;");

        Label titleLabel = new Label("📎 مرفقات المهمة (" + attachments.size() + "):");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        FlowPane filesPane = new FlowPane(8, 8);
        filesPane.setAlignment(Pos.TOP_RIGHT);
        filesPane.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        for (Attachment att : attachments) {
            // One button per attachment, labelled with its file name. The hover handlers swap
            // between two complete inline styles that differ only in their colors, so any change
            // to padding, radius or font must be made in all three strings.
            Button fileBadge = new Button(att.getFileName());
            fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                              "-fx-background-radius: 4px; -fx-cursor: hand; " +
                              "-fx-font-size: 12px; -fx-padding: 4px 10px;");
            fileBadge.setOnMouseEntered(e ->
                fileBadge.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; " +
                                  "-fx-background-radius: 4px; -fx-cursor: hand; " +
                                  "-fx-font-size: 12px; -fx-padding: 4px 10px;"));
            fileBadge.setOnMouseExited(e ->
                fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                                  "-fx-background-radius: 4px; -fx-cursor: hand; " +
                                  "-fx-font-size: 12px; -fx-padding: 4px 10px;"));
            fileBadge.setOnAction(e -> {
                e.consume();
                // Prefers the in-memory source file when the attachment has one, otherwise builds
                // a File from the stored path. The existence check runs on the FX thread before
                // anything is opened, and a missing file only shows a warning.
                File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                if (file.exists()) {
                    // Opening is handed to the system's default application through Desktop.open,
                    // wrapped in a BackgroundTask named after the file. Any failure is logged and
                    // reported through ErrorDialog inside Platform.runLater, so the dialog is
                    // created on the FX thread whichever thread runs the wrapped code.
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            logger.error("Error opening task attachment: " + file.getName() + " - " + ex.getMessage());
                            Platform.runLater(() -> ErrorDialog.show("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage()));
                        }
                    }).named("فتح مرفق المهمة: " + file.getName()).run();
                } else {
                    ErrorDialog.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                }
            });
            filesPane.getChildren().add(fileBadge);
        }

        attachmentsBox.getChildren().addAll(titleLabel, filesPane);
        // Consumes clicks on the box so they do not bubble up to the card or any other ancestor;
        // the badge handler also consumes its own action event.
        attachmentsBox.setOnMouseClicked(e -> e.consume());
        return attachmentsBox;
    }

    /**
     * Top section of a card: a wrapped title, a row of badges, and a row holding priority and
     * status. The type, category and stage badges are added only when present, while the id badge
     * is always there. The status and priority colors come from the task and are spliced into
     * inline styles, so they must be valid CSS color values or looked-up color names.
     */
    private VBox createTaskInfoSection(AdministrativeTask task) {
        VBox section = new VBox(10);
        
        // Task title and basic info
        Label title = new Label("📋 " + getOrDefault(task.getTitle(), "مهمة بدون عنوان"));
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
        title.setWrapText(true);
        
        // Task ID and type
        HBox idTypeRow = new HBox(15);
        idTypeRow.setAlignment(Pos.CENTER_RIGHT);
        
        Label idLabel = new Label("#" + task.getId());
        idLabel.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; " +
                        "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px; -fx-font-weight: bold;");
        
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label typeLabel = new Label(task.getTaskType());
            typeLabel.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; " +
                             "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px;");
            idTypeRow.getChildren().add(typeLabel);
        }
        
        // Add category if available
        if (task.getTaskCategory() != null && !task.getTaskCategory().trim().isEmpty()) {
            Label categoryLabel = new Label(task.getTaskCategory());
            categoryLabel.setStyle("-fx-background-color: #9b59b6; -fx-text-fill: white; " +
                                 "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px;");
            idTypeRow.getChildren().add(categoryLabel);
        }

        // This row inherits right-to-left orientation from tasksContainer, so children added first
        // appear rightmost: type, category, id, then stage, reading from right to left.
        idTypeRow.getChildren().add(idLabel);

        // Add stage badge if linked to a stage
        if (task.getStageId() > 0) {
            Label stageBadge = new Label(getStageDisplayName(task.getStageId()));
            stageBadge.setStyle(STAGE_BADGE_STYLE);
            idTypeRow.getChildren().add(stageBadge);
        }

        // Status and priority badges
        HBox statusPriorityRow = new HBox(10);
        statusPriorityRow.setAlignment(Pos.CENTER_RIGHT);
        
        Label statusLabel = new Label(getOrDefault(task.getActualStatus(), "غير محددة"));
        String statusColor = task.getStatusColor();
        statusLabel.setStyle("-fx-background-color: " + statusColor + "; " +
                           "-fx-text-fill: -text-on-primary; -fx-padding: 6 12; -fx-background-radius: 12; " +
                           "-fx-font-size: 13px; -fx-font-weight: bold;");
        
        Label priorityLabel = new Label(getOrDefault(task.getPriority(), "عادي"));
        String priorityColor = task.getPriorityColor();
        priorityLabel.setStyle("-fx-background-color: " + priorityColor + "; " +
                             "-fx-text-fill: -text-on-primary; -fx-padding: 6 12; -fx-background-radius: 12; " +
                             "-fx-font-size: 13px; -fx-font-weight: bold;");
        
        // Priority is added before status, so under the inherited right-to-left orientation the
        // priority badge appears on the right.
        statusPriorityRow.getChildren().addAll(priorityLabel, statusLabel);
        
        section.getChildren().addAll(title, idTypeRow, statusPriorityRow);
        return section;
    }

    /**
     * The description box and the assignment lines are included only for non-blank values. If both
     * people fields are blank, the responsibility box is not added at all, and the returned
     * section may be empty.
     */
    private VBox createTaskDetailsSection(AdministrativeTask task) {
        VBox section = new VBox(8);
        
        // Description
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            VBox descriptionBox = createInfoBox("الوصف", task.getDescription(), "-bg-elevated", "-text-secondary");
            section.getChildren().add(descriptionBox);
        }
        
        // Assigned to and responsible person
        VBox responsibilityInfo = new VBox(5);
        
        if (task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) {
            Label assignedLabel = new Label("👤 مكلف إلى: " + task.getAssignedTo());
            assignedLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary; -fx-font-weight: bold;");
            responsibilityInfo.getChildren().add(assignedLabel);
        }
        
        if (task.getResponsiblePerson() != null && !task.getResponsiblePerson().trim().isEmpty()) {
            Label responsibleLabel = new Label("👨‍💼 الشخص المسؤول: " + task.getResponsiblePerson());
            responsibleLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary;");
            responsibilityInfo.getChildren().add(responsibleLabel);
        }
        
        if (!responsibilityInfo.getChildren().isEmpty()) {
            section.getChildren().add(responsibilityInfo);
        }
        
        return section;
    }

    private VBox createAdditionalInfoSection(AdministrativeTask task) {
        VBox section = new VBox(8);
        
        // Due date with highlighting
        VBox datesInfo = new VBox(5);
        
        if (task.getDueDate() != null) {
            String dueDateText = "📅 تاريخ الاستحقاق: " + DateManager.getInstance().formatDate(task.getDueDate());
            Label dueDateLabel = new Label(dueDateText);
            
            // The due-date color follows the same precedence as the notice at the end of this
            // method: overdue first, then due today, then the success color for everything else.
            String dueDateColor;
            if (task.isOverdue()) {
                dueDateColor = "-status-danger"; // Red for overdue
            } else if (task.isDueToday()) {
                dueDateColor = "-status-warning"; // Orange for due today
            } else {
                dueDateColor = "-status-success"; // Green for future
            }
            
            dueDateLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: " + dueDateColor + "; -fx-font-weight: bold;");
            datesInfo.getChildren().add(dueDateLabel);
        }
        
        if (task.getCompletionDate() != null) {
            Label completionLabel = new Label("✅ تاريخ الإنجاز: " + 
                DateManager.getInstance().formatDate(task.getCompletionDate()));
            completionLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -status-success;");
            datesInfo.getChildren().add(completionLabel);
        }
        
        if (!datesInfo.getChildren().isEmpty()) {
            section.getChildren().add(datesInfo);
        }
        
        // Expenses information
        if (task.getExpenses() > 0) {
            // Shown only for positive expenses. The amount has two decimals with the currency
            // suffix appended, and non-blank expense notes follow on a new line inside the same
            // box; for example, 250 with note X gives the amount "250.00" plus the suffix, then X
            // on the next line.
            VBox expensesBox = createInfoBox("المصاريف", 
                String.format("%.2f جنيه", task.getExpenses()) + 
                (task.getExpenseNotes() != null && !task.getExpenseNotes().trim().isEmpty() ? 
                 "\n" + task.getExpenseNotes() : ""), 
                "-status-warning-bg", "-status-warning-strong");
            section.getChildren().add(expensesBox);
        }
        
        // Status warnings
        if (task.isOverdue()) {
            // At most one notice is added. Overdue takes precedence over due today, matching the
            // due-date color above.
            Label warningLabel = new Label("⚠️ مهمة متأخرة!");
            warningLabel.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                                "-fx-padding: 8 12; -fx-background-radius: 8; -fx-font-size: 13px; -fx-font-weight: bold; " +
                                "-fx-border-color: -status-danger; -fx-border-width: 1;");
            section.getChildren().add(warningLabel);
        } else if (task.isDueToday()) {
            Label todayLabel = new Label("📅 مستحقة اليوم");
            todayLabel.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                              "-fx-padding: 8 12; -fx-background-radius: 8; -fx-font-size: 13px; -fx-font-weight: bold; " +
                              "-fx-border-color: -status-warning; -fx-border-width: 1;");
            section.getChildren().add(todayLabel);
        }
        
        return section;
    }

    /**
     * Adds an info box for actions taken and one for notes, each only when its text is non-blank;
     * the section is returned even when it is empty.
     */
    private VBox createActionsNotesSection(AdministrativeTask task) {
        VBox section = new VBox(8);
        
        // Actions taken
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            VBox actionsBox = createInfoBox("الإجراءات المتخذة", task.getActions(), 
                "-status-success-bg", "-status-success-strong");
            section.getChildren().add(actionsBox);
        }
        
        // Notes
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            VBox notesBox = createInfoBox("الملاحظات", task.getNotes(), 
                "-status-info-bg", "-status-info-strong");
            section.getChildren().add(notesBox);
        }
        
        return section;
    }

    /**
     * The edit and details buttons always appear; the lawsuit button appears only for tasks linked
     * to a lawsuit id above zero. Children are added in the order lawsuit, edit, details, and the
     * inherited right-to-left orientation lays them out from the right.
     */
    private HBox createTaskButtonsSection(AdministrativeTask task) {
        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button detailsButton = new Button("عرض التفاصيل الكاملة");
        detailsButton.setStyle("-fx-background-color: -status-info; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                              "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
        detailsButton.setOnAction(e -> showTaskDetails(task));
        
        // Lawsuit details button if task is linked to a lawsuit
        if (task.getLawsuitId() > 0) {
            Button lawsuitButton = new Button("تفاصيل القضية #" + task.getLawsuitId());
            lawsuitButton.setStyle("-fx-background-color: -status-success; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                                  "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
            lawsuitButton.setOnAction(e -> {
                showLawsuitDetails(task.getLawsuitId());
            });
            buttonsBox.getChildren().add(lawsuitButton);
        }
        
        Button editButton = new Button("تعديل");
        editButton.setStyle("-fx-background-color: -status-warning; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                           "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
        editButton.setOnAction(e -> handleEditTask(task));
        
        buttonsBox.getChildren().addAll(editButton, detailsButton);
        return buttonsBox;
    }

    /**
     * Title and content share textColor, which is also used as the content border color, while
     * bgColor fills only the content label. Both values are inserted as raw CSS.
     */
    private VBox createInfoBox(String title, String content, String bgColor, String textColor) {
        VBox box = new VBox(5);
        
        Label titleLabel = new Label(title + ":");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";");
        
        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        contentLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: " + textColor + "; " +
                            "-fx-padding: 8 12; -fx-background-color: " + bgColor + "; " +
                            "-fx-border-color: " + textColor + "; -fx-border-width: 1; " +
                            "-fx-border-radius: 6; -fx-background-radius: 6;");
        
        box.getChildren().addAll(titleLabel, contentLabel);
        return box;
    }

    /**
     * Hover state is kept only in the card's inline style string. Entering appends a cursor and a
     * medium shadow; leaving strips the cursor text and rewrites the medium shadow to the small
     * one. Tracing from a base style S: entering gives S + " -fx-cursor: hand; -fx-effect:
     * -shadow-md;", exiting gives S + " -fx-effect: -shadow-sm;", and each further hover pair
     * appends one more such declaration.
     */
    private void addCardHoverEffects(VBox card) {
        card.setOnMouseEntered(e -> {
            card.setStyle(card.getStyle() + 
                " -fx-cursor: hand; " +
                "-fx-effect: -shadow-md;"); // Using CSS variable for shadow
        });
        
        card.setOnMouseExited(e -> {
            // Remove hover styles
            String style = card.getStyle();
            style = style.replace(" -fx-cursor: hand;", "");
            // replaceAll takes a regular expression, but every character in this pattern is
            // literal (a hyphen outside brackets included), so it behaves like replace.
            style = style.replaceAll(" -fx-effect: -shadow-md;", " -fx-effect: -shadow-sm;"); // Using CSS variable for shadow
            card.setStyle(style);
        });
    }

    /**
     * Opens the lawsuit details screen in its own application-modal, maximised window owned by the
     * tasks window. The controller is recognised by its simple class name and configured by
     * reflection, which looks up the public methods setOnBackCallback(Runnable) and
     * loadLawsuitDetails(int). A missing back-callback method is only logged, while a failure to
     * load the details aborts before any window is shown. If the controller has another class
     * name, the window opens without either call.
     */
    private void showLawsuitDetails(int lawsuitId) {
        try {
            // Load the lawsuit details view FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();
            
            // Try to get the controller and configure it if it's LawsuitDetailsController
            Object controllerObj = loader.getController();
            if (controllerObj.getClass().getSimpleName().equals("LawsuitDetailsController")) {
                // Use reflection to call configuration methods
                try {
                    Class<?> controllerClass = controllerObj.getClass();
                    
                    // Try to set callbacks if methods exist
                    try {
                        java.lang.reflect.Method setOnBackCallback = controllerClass.getMethod("setOnBackCallback", Runnable.class);
                        // The back callback closes the details window. The
                        // window is looked up only when the callback fires, because the scene does
                        // not exist yet at this point.
                        setOnBackCallback.invoke(controllerObj, (Runnable) () -> {
                            // Close the details window
                            Stage stage = (Stage) detailsRoot.getScene().getWindow();
                            stage.close();
                        });
                    } catch (Exception e) {
                        logger.info("setOnBackCallback method not found or failed: " + e.getMessage());
                    }
                    
                    // Try to load lawsuit details
                    try {
                        java.lang.reflect.Method loadLawsuitDetails = controllerClass.getMethod("loadLawsuitDetails", int.class);
                        loadLawsuitDetails.invoke(controllerObj, lawsuitId);
                    } catch (Exception e) {
                        logger.error("Failed to load lawsuit details: " + e.getMessage());
                        showErrorAlert("خطأ في تحميل البيانات", "فشل في تحميل تفاصيل القضية: " + e.getMessage());
                        // Returning here skips creating the window, so the user sees only the
                        // error alert.
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Error setting up LawsuitDetailsController: " + e.getMessage());
                }
            }
            
            // Create and show a new window for the details
            Stage detailsStage = new Stage();
            // initModality and initOwner must be called before the stage is shown, and initOwner
            // needs tasksContainer to be attached to a scene.
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(tasksContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية #" + lawsuitId);
            detailsStage.setScene(new Scene(detailsRoot));
            // show does not block, unlike the showAndWait used for the task form, so this method
            // returns while the lawsuit window is still open; application modality still blocks
            // input to the application's other windows.
            detailsStage.setMaximized(true);
            detailsStage.show();
            
        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    
    /**
     * Shows a dialog to select an existing lawsuit or allow creating task without lawsuit
     */
    private Optional<Lawsuit> showLawsuitSelectionDialog() {
        // The dialog returns the chosen lawsuit, or an empty Optional when the user skips or
        // closes it, and handleAddTask treats that as a request to pick a client instead. Lawsuits
        // are loaded in pages of 50, either from the full list or from a search, and pages are
        // appended as the user scrolls down or presses the load-more button.
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار القضية (اختياري)");
        dialog.setHeaderText("يمكنك اختيار قضية لربط المهمة بها، أو تخطي هذه الخطوة");
        
        dialog.initModality(Modality.WINDOW_MODAL);
        if (addTaskButton != null && addTaskButton.getScene() != null) {
            dialog.initOwner(addTaskButton.getScene().getWindow());
        }
        
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);
        
        // ButtonData decides placement and behaviour: OK_DONE marks the default button, and the
        // CANCEL_CLOSE button lets the window's close control map to skip, so closing the dialog
        // also produces an empty result.
        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        ButtonType skipButtonType = new ButtonType("تخطي", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, skipButtonType);
        
        // Create content
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);
        
        // Search field
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");
        
        // Lawsuit list view
        ListView<Lawsuit> lawsuitListView = new ListView<>();
        lawsuitListView.setPrefHeight(300);
        lawsuitListView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(lawsuitListView, Priority.ALWAYS);
        
        // Pagination
        final int LAWSUIT_PAGE_SIZE = 50;
        // Paging state lives in one-element arrays so the lambdas below can update it, since
        // locals captured by lambdas must be effectively final. The page index, the more-available
        // flag and the active search term are shared by the loader, the scroll handler, the search
        // field and the load-more button.
        final int[] currentLawsuitPage = {0};
        final boolean[] hasMoreLawsuits = {true};
        final String[] currentLawsuitSearch = {""};
        final List<Lawsuit> allLoadedLawsuits = new ArrayList<>();
        
        // Custom cell factory
        lawsuitListView.setCellFactory(param -> new ListCell<Lawsuit>() {
            // Each cell builds its three labels once and reuses them; updateItem only changes
            // their text and reattaches the box.
            private final VBox graphicBox = new VBox(4);
            private final Label caseIdentifierLabel = new Label();
            private final Label clientLabel = new Label();
            private final Label courtLabel = new Label();

            {
                caseIdentifierLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: -text-primary;");
                clientLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary;");
                courtLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");
                graphicBox.getChildren().addAll(caseIdentifierLabel, clientLabel, courtLabel);
                graphicBox.setPadding(new Insets(5, 10, 5, 10));
            }

            @Override
            protected void updateItem(Lawsuit lawsuit, boolean empty) {
                super.updateItem(lawsuit, empty);
                if (empty || lawsuit == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    caseIdentifierLabel.setText("القضية: " + lawsuit.getCaseNumber() + " / " + 
                        getOrDefault(String.valueOf(lawsuit.getCaseYear()), "----"));
                    
                    String clientName = "الموكل: جاري التحميل...";
                    // The client name comes from a DAO query made inside updateItem. That method
                    // runs on the FX thread every time the cell is refreshed, including while
                    // scrolling, so every visible lawsuit can trigger a query. The initial loading
                    // text is always replaced before display: by the first client's name if it is
                    // non-empty, otherwise by the not-specified text.
                    Client client = fetchClientForLawsuit(lawsuit.getId());
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = "الموكل: " + client.getName();
                    } else {
                        clientName = "الموكل: غير محدد";
                    }
                    clientLabel.setText(clientName);
                    courtLabel.setText("المحكمة أو النيابة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"));
                    setGraphic(graphicBox);
                }
            }
        });
        
        // Load lawsuits function
        Runnable loadLawsuits = () -> {
            // Loads one page at offset page × 50, using the plain page query or the search query
            // depending on whether a search term is active. A short page of fewer than 50 rows, or
            // an empty or null result, marks the end, so no further page is requested. Example:
            // page 2 gives offset 100, and if 37 rows come back they are appended and
            // hasMoreLawsuits becomes false.
            try {
                int offset = currentLawsuitPage[0] * LAWSUIT_PAGE_SIZE;
                List<Lawsuit> newLawsuits;
                
                if (currentLawsuitSearch[0].isEmpty()) {
                    newLawsuits = legalDAO.getLawsuitsPage(offset, LAWSUIT_PAGE_SIZE);
                } else {
                    newLawsuits = legalDAO.searchLawsuits(currentLawsuitSearch[0], offset, LAWSUIT_PAGE_SIZE);
                }
                
                if (newLawsuits != null && !newLawsuits.isEmpty()) {
                    allLoadedLawsuits.addAll(newLawsuits);
                    lawsuitListView.getItems().addAll(newLawsuits);
                    
                    if (newLawsuits.size() < LAWSUIT_PAGE_SIZE) {
                        hasMoreLawsuits[0] = false;
                    }
                } else {
                    hasMoreLawsuits[0] = false;
                }
            } catch (SQLException e) {
                // The loader runs on the calling thread, which is the FX thread in every caller
                // here, so runLater only defers the error alert until after the current event. A
                // failed page leaves hasMoreLawsuits unchanged.
                Platform.runLater(() -> {
                    showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage());
                });
            }
        };
        
        // Initial load
        loadLawsuits.run();
        
        // Scroll loading
        lawsuitListView.setOnScroll(event -> {
            // Scrolling down (negative deltaY) requests the next page while more exist and the
            // list holds at least the loaded pages' capacity minus ten. Example: on page 0 with 50
            // items, 50 ≥ 1×50−10 = 40, so page 1 loads; then 100 ≥ 2×50−10 = 90 triggers page 2.
            // lastVisibleIndex is the last item's index, not the last visible row, so the check
            // needs only two or more items, not a given scroll position.
            if (event.getDeltaY() < 0 && hasMoreLawsuits[0] && lawsuitListView.getItems().size() > 0) {
                int lastVisibleIndex = lawsuitListView.getItems().size() - 1;
                if (lastVisibleIndex > 0 && lawsuitListView.getItems().size() >= (currentLawsuitPage[0] + 1) * LAWSUIT_PAGE_SIZE - 10) {
                    currentLawsuitPage[0]++;
                    loadLawsuits.run();
                }
            }
        });
        
        // Search functionality
        searchField.setOnAction(event -> {
            // Pressing Enter resets paging and clears the list before loading page 0 for the new
            // term; an empty term returns to the unfiltered list.
            String searchTerm = searchField.getText().trim();
            currentLawsuitSearch[0] = searchTerm;
            currentLawsuitPage[0] = 0;
            hasMoreLawsuits[0] = true;
            allLoadedLawsuits.clear();
            lawsuitListView.getItems().clear();
            loadLawsuits.run();
        });
        
        // Info label
        Label infoLabel = new Label("اضغط مرتين على القضية لاختيارها، أو اختر واضغط 'اختيار'، أو اضغط 'تخطي' لإنشاء مهمة بدون قضية");
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");
        infoLabel.setWrapText(true);
        
        // Load more button
        Button loadMoreButton = new Button("تحميل المزيد");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Uses the same state as scrolling, so a click advances the page only while more lawsuits
        // are expected.
        loadMoreButton.setOnAction(event -> {
            if (hasMoreLawsuits[0]) {
                currentLawsuitPage[0]++;
                loadLawsuits.run();
            }
        });
        
        loadMoreButton.visibleProperty().bind(Bindings.createBooleanBinding(
            () -> hasMoreLawsuits[0]
        ));
        
        content.getChildren().addAll(
            new Label("ابحث عن القضية:"),
            searchField,
            new Label("القضايا المتاحة:"),
            lawsuitListView,
            loadMoreButton,
            infoLabel
        );
        
        dialog.getDialogPane().setContent(content);
        
        // Enable/disable buttons determined by selection
        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // The select button is enabled only while a lawsuit is selected; the binding follows the
        // list's selection model.
        selectButton.disableProperty().bind(Bindings.isNull(lawsuitListView.getSelectionModel().selectedItemProperty()));
        
        // Double-click to select
        lawsuitListView.setOnMouseClicked(event -> {
            // A double-click with a lawsuit selected sets the result directly and closes the
            // dialog, bypassing the result converter; with no selection, a double-click does
            // nothing.
            if (event.getClickCount() == 2) {
                Lawsuit selectedLawsuit = lawsuitListView.getSelectionModel().getSelectedItem();
                if (selectedLawsuit != null) {
                    dialog.setResult(selectedLawsuit);
                    dialog.close();
                }
            }
        });
        
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButtonType) {
                return lawsuitListView.getSelectionModel().getSelectedItem();
            }
            // A null from the converter becomes an empty Optional from showAndWait, which covers
            // both skip and closing the window.
            return null; // Skip button or cancel
        });
        
        return dialog.showAndWait();
    }
    
    /**
     * Shows a dialog to select a client
     */
    private Optional<Integer> showClientSelectionDialog() {
        // Returns the chosen client's id, or empty when the dialog is cancelled or closed, in
        // which case handleAddTask creates nothing. The full client list is loaded once up front
        // and reloaded on every change of the search text, and filtering is done in memory.
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle("اختيار العميل");
        dialog.setHeaderText("يرجى اختيار العميل المرتبط بالمهمة");
        
        dialog.initModality(Modality.WINDOW_MODAL);
        if (addTaskButton != null && addTaskButton.getScene() != null) {
            dialog.initOwner(addTaskButton.getScene().getWindow());
        }
        
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setPrefHeight(400);
        
        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, cancelButtonType);
        
        // Create content
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);
        
        // Search
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن عميل (الاسم، رقم الهاتف، البريد الإلكتروني)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");
        
        // Client list
        ListView<Client> clientListView = new ListView<>();
        clientListView.setPrefHeight(250);
        clientListView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(clientListView, Priority.ALWAYS);
        
        // Custom cell factory
        clientListView.setCellFactory(param -> new ListCell<Client>() {
            @Override
            protected void updateItem(Client client, boolean empty) {
                super.updateItem(client, empty);
                if (empty || client == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    VBox clientBox = new VBox(4);
                    
                    Label nameLabel = new Label(client.getName());
                    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
                    
                    Label phoneLabel = new Label("📞 " + (client.getPhone() != null ? client.getPhone() : "لا يوجد"));
                    phoneLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
                    
                    clientBox.getChildren().addAll(nameLabel, phoneLabel);
                    setGraphic(clientBox);
                }
            }
        });
        
        // Load clients
        try {
            List<Client> allClients = legalDAO.getAllClients();
            clientListView.getItems().setAll(allClients);
        } catch (SQLException e) {
            logger.error("Failed to load clients", e);
            showErrorAlert("خطأ", "فشل تحميل قائمة العملاء: " + e.getMessage());
        }
        
        // Search functionality
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                // Each keystroke re-reads all clients from the DAO before filtering. The term is
                // lowercased and trimmed; names and emails are lowercased before comparing, while
                // phones are compared as stored. A search error is only logged and leaves the
                // previous list on screen.
                List<Client> allClients = legalDAO.getAllClients();
                if (newValue == null || newValue.trim().isEmpty()) {
                    clientListView.getItems().setAll(allClients);
                } else {
                    String searchTerm = newValue.toLowerCase().trim();
                    List<Client> filtered = allClients.stream()
                        .filter(c -> c.getName().toLowerCase().contains(searchTerm) ||
                                   (c.getPhone() != null && c.getPhone().contains(searchTerm)) ||
                                   (c.getEmail() != null && c.getEmail().toLowerCase().contains(searchTerm)))
                        .collect(java.util.stream.Collectors.toList());
                    clientListView.getItems().setAll(filtered);
                }
            } catch (SQLException e) {
                logger.error("Failed to search clients", e);
            }
        });
        
        content.getChildren().addAll(searchField, clientListView);
        dialog.getDialogPane().setContent(content);
        
        // Enable/disable buttons
        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // The select button starts disabled because nothing is selected when the dialog opens; the
        // listener below enables it whenever a client is selected.
        selectButton.setDisable(true);
        
        clientListView.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            selectButton.setDisable(newSelection == null);
        });
        
        // Maps the select button to the selected client's id; any other button yields null and
        // hence an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButtonType) {
                Client selected = clientListView.getSelectionModel().getSelectedItem();
                return selected != null ? selected.getId() : null;
            }
            return null;
        });
        
        return dialog.showAndWait();
    }
    
    /**
     * Returns the first client the DAO lists for a lawsuit, or null when there is none or the
     * query fails. Errors are logged and never shown to the user. Which client counts as first
     * depends on the order the DAO returns.
     */
    private Client fetchClientForLawsuit(int lawsuitId) {
        try {
            List<Client> clients = legalDAO.getClientsByLawsuitId(lawsuitId);
            if (clients != null && !clients.isEmpty()) {
                return clients.get(0); // Return first client
            }
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + lawsuitId + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Rebuilds the side pane from scratch for one task: a header, then sections in a fixed order,
     * each row built by createDetailRow with fallback text for blank values. Unlike the cards,
     * every field appears here, including empty ones. At most one due-date notice is appended,
     * chosen by precedence: overdue, then due today, then due this week. The pane keeps showing
     * this task until another is selected; reloading the list neither refreshes nor clears it.
     */
    private void showTaskDetails(AdministrativeTask task) {
        detailsContainer.getChildren().clear();
        
        // Create header
        Label headerLabel = new Label("تفاصيل المهمة الإدارية");
        headerLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: -text-primary; -fx-padding: 0 0 15 0;");
        detailsContainer.getChildren().add(headerLabel);
        
        // Task details section
        VBox basicInfoSection = createDetailSection("المعلومات الأساسية");
        basicInfoSection.getChildren().addAll(
            createDetailRow("عنوان المهمة:", getOrDefault(task.getTitle(), "غير محدد"), "-text-primary"),
            createDetailRow("نوع المهمة:", getOrDefault(task.getTaskType(), "غير محدد"), "-text-secondary"),
            createDetailRow("فئة المهمة:", getOrDefault(task.getTaskCategory(), "غير محددة"), "-text-secondary"),
            createDetailRow("الوصف:", getOrDefault(task.getDescription(), "لا يوجد وصف"), "-text-secondary")
        );
        detailsContainer.getChildren().add(basicInfoSection);
        
        // Status & Priority section
        VBox statusSection = createDetailSection("الحالة والأولوية");
        // The status and priority rows take their text color from the task, so the color values
        // used for the card badges also apply to text here.
        Label statusLabel = createDetailRow("الحالة:", getOrDefault(task.getActualStatus(), "غير محددة"), task.getStatusColor());
        Label priorityLabel = createDetailRow("الأولوية:", getOrDefault(task.getPriority(), "عادي"), task.getPriorityColor());
        statusSection.getChildren().addAll(statusLabel, priorityLabel);
        detailsContainer.getChildren().add(statusSection);
        
        // Responsibility & Assignment section
        VBox responsibilitySection = createDetailSection("المسؤولية والتكليف");
        responsibilitySection.getChildren().addAll(
            createDetailRow("مكلف إلى:", getOrDefault(task.getAssignedTo(), "غير محدد"), "-text-primary"),
            createDetailRow("الشخص المسؤول:", getOrDefault(task.getResponsiblePerson(), "غير محدد"), "-text-primary")
        );
        detailsContainer.getChildren().add(responsibilitySection);
        
        // Dates section
        VBox datesSection = createDetailSection("التواريخ المهمة");
        // The due date turns to the danger color only when the task is overdue. Due and completion
        // dates are formatted as dates only, while the created and updated timestamps go through
        // formatDateTime to include the time.
        datesSection.getChildren().addAll(
            createDetailRow("تاريخ الاستحقاق:", 
                task.getDueDate() != null ? DateManager.getInstance().formatDate(task.getDueDate()) : "غير محدد", 
                task.isOverdue() ? "-status-danger" : "-text-primary"),
            createDetailRow("تاريخ الإنجاز:", 
                task.getCompletionDate() != null ? DateManager.getInstance().formatDate(task.getCompletionDate()) : "لم يكتمل بعد", 
                "-text-primary"),
            createDetailRow("تاريخ الإنشاء:", 
                task.getCreatedDate() != null ? formatDateTime(task.getCreatedDate()) : "غير محدد", 
                "-text-muted"),
            createDetailRow("تاريخ آخر تحديث:", 
                task.getUpdatedDate() != null ? formatDateTime(task.getUpdatedDate()) : "غير محدد", 
                "-text-muted")
        );
        detailsContainer.getChildren().add(datesSection);
        
        // Financial section
        VBox financialSection = createDetailSection("المعلومات المالية");
        financialSection.getChildren().addAll(
            createDetailRow("المصاريف:", 
                task.getExpenses() > 0 ? String.format("%.2f جنيه", task.getExpenses()) : "لا توجد مصاريف", 
                task.getExpenses() > 0 ? "-status-warning" : "-status-success"),
            createDetailRow("ملاحظات المصاريف:", getOrDefault(task.getExpenseNotes(), "لا توجد ملاحظات"), "-text-secondary")
        );
        detailsContainer.getChildren().add(financialSection);
        
        // Actions and Notes section
        VBox actionsSection = createDetailSection("الإجراءات والملاحظات");
        actionsSection.getChildren().addAll(
            createDetailTextArea("الإجراءات المتخذة:", getOrDefault(task.getActions(), "لا توجد إجراءات مسجلة")),
            createDetailTextArea("الملاحظات:", getOrDefault(task.getNotes(), "لا توجد ملاحظات"))
        );
        detailsContainer.getChildren().add(actionsSection);
        
        // Linking information
        VBox linkingSection = createDetailSection("معلومات الربط");
        // The client id is printed as its raw number even when it is zero, whereas a lawsuit id of
        // zero or below is replaced by the not-linked text.
        linkingSection.getChildren().addAll(
            createDetailRow("معرف العميل:", String.valueOf(task.getClientId()), "-status-info"),
            createDetailRow("معرف القضية:", 
                task.getLawsuitId() > 0 ? String.valueOf(task.getLawsuitId()) : "غير مرتبطة بقضية", 
                "-status-info")
        );
        detailsContainer.getChildren().add(linkingSection);
        
        // Add status warnings if any
        if (task.isOverdue()) {
            Label overdueWarning = new Label("⚠️ هذه المهمة متأخرة!");
            overdueWarning.setStyle("-fx-background-color: #ffebee; -fx-text-fill: #c62828; " +
                                   "-fx-padding: 10; -fx-border-color: #ef5350; -fx-border-width: 1; " +
                                   "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(overdueWarning);
        } else if (task.isDueToday()) {
            Label todayWarning = new Label("📅 هذه المهمة مستحقة اليوم!");
            todayWarning.setStyle("-fx-background-color: #fff3e0; -fx-text-fill: #ef6c00; " +
                                 "-fx-padding: 10; -fx-border-color: #ff9800; -fx-border-width: 1; " +
                                 "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(todayWarning);
        } else if (task.isDueThisWeek()) {
            Label weekWarning = new Label("📋 هذه المهمة مستحقة هذا الأسبوع");
            weekWarning.setStyle("-fx-background-color: #e8f5e8; -fx-text-fill: #2e7d32; " +
                               "-fx-padding: 10; -fx-border-color: #4caf50; -fx-border-width: 1; " +
                               "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(weekWarning);
        }
    }
 // --- Navigation Methods ---
    
    @FXML
    private void handleBackButton(ActionEvent event) {
        // Replaces the current scene on the same window rather than opening a new one, so this
        // screen and its controller state are discarded.
        loadMainView();
    }

    /**
     * Starts the two-step add flow. Choosing a lawsuit links the new task to it and to the
     * lawsuit's client; skipping leads to a client picker, and the task is then created with
     * lawsuit id 0. Cancelling the client picker ends the flow with nothing created. Both paths
     * pass editIndex -1 and no existing task, so the form saves through the add branch.
     */
    @FXML
    private void handleAddTask(ActionEvent event) {
        // First, ask user if they want to link to a lawsuit
        Optional<Lawsuit> selectedLawsuit = showLawsuitSelectionDialog();
        
        if (selectedLawsuit.isPresent()) {
            Lawsuit lawsuit = selectedLawsuit.get();
            openEnhancedTaskDialog(null, -1, lawsuit.getId(), lawsuit.getClientId());
        } else {
            // User chose to skip lawsuit selection - ask for client
            Optional<Integer> selectedClientId = showClientSelectionDialog();
            if (selectedClientId.isPresent()) {
                openEnhancedTaskDialog(null, -1, 0, selectedClientId.get());
            }
        }
    }

    // --- Utility Methods ---
    
    private String getOrDefault(String value, String defaultValue) {
        // Blank means null, empty or only whitespace. A non-blank value is returned untrimmed, so
        // surrounding spaces stay in the displayed text.
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }

    /**
     * Clears the container before adding the single placeholder label. For a VBox it also sets
     * center alignment, which persists and applies to the cards later added to tasksContainer.
     */
    private void displayPlaceholder(javafx.scene.layout.Pane container, String text) {
        container.getChildren().clear();
        Label placeholder = new Label(text);
        placeholder.setStyle("-fx-font-size: 14px; -fx-text-fill: #6c757d;");
        container.getChildren().add(placeholder);
        
        if (container instanceof VBox) {
            ((VBox) container).setAlignment(Pos.CENTER);
        }
    }

    /**
     * Each alert helper uses showAndWait and so blocks its caller until dismissed; in the save and
     * delete paths, this delays the reload until the user closes the alert.
     */
    private void showErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Uses the same INFORMATION alert type as showInfoAlert; only the call sites distinguish
     * success messages.
     */
    private void showSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
    /**
     * Loads the main view without keeping a controller reference. A load failure is only printed
     * to standard error, and the current screen stays.
     */
    private void loadMainView() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/com/example/demo/main-view.fxml"));
            // The window is found through backButton, which must be attached to a scene when this
            // runs.
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Section container whose first child is a title label with a bottom border; callers append
     * their rows after it.
     */
    private VBox createDetailSection(String sectionTitle) {
        VBox section = new VBox(8);
        section.setStyle("-fx-padding: 15 0 10 0;");
        
        Label titleLabel = new Label(sectionTitle);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary; " +
                          "-fx-padding: 0 0 8 0; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");
        
        section.getChildren().add(titleLabel);
        return section;
    }

    /**
     * Builds "label value" as one label. For a label ending in a colon, the text is rebuilt from
     * the label without its colon plus ": " and the value, which yields the same string: "A:" and
     * "b" give "A: b" either way. The visible effect of that branch is the appended normal font
     * weight, while a label without a trailing colon keeps the inherited weight.
     */
    private Label createDetailRow(String label, String value, String color) {
        Label row = new Label(label + " " + value);
        row.setStyle("-fx-font-size: 14px; -fx-padding: 5 0; -fx-text-fill: " + color + ";");
        
        // Labels ending with a colon are rendered as "label: value" in normal weight
        if (label.endsWith(":")) {
            row.setStyle(row.getStyle() + " -fx-font-weight: normal;");
            String styledText = label.substring(0, label.length() - 1);
            row.setText(styledText + ": " + value);
        }
        
        return row;
    }

    /**
     * Multi-line field display: a bold title over a wrapped, bordered label, used for actions and
     * notes, whose text may run long.
     */
    private VBox createDetailTextArea(String label, String content) {
        VBox container = new VBox(5);
        
        Label titleLabel = new Label(label);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");
        
        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        contentLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary; " +
                            "-fx-padding: 8; -fx-background-color: -bg-elevated; " +
                            "-fx-border-color: -border-default; -fx-border-width: 1; " +
                            "-fx-border-radius: 4; -fx-background-radius: 4;");
        
        container.getChildren().addAll(titleLabel, contentLabel);
        return container;
    }
    
    /**
     * Null-tolerant wrapper around DateManager's date-time formatting that returns the fallback
     * text for null.
     */
    private String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) return "غير محدد";
        return DateManager.getInstance().formatDateTime(dateTime);
    }
    /**
     * Rebuilds every card from filteredTasks on the FX thread. Cards are discarded and recreated
     * on each call, so per-card state such as hover styling is lost, and each call repeats the
     * attachment queries for every task shown.
     */
    private void updateCardsView() {
        Platform.runLater(() -> {
            tasksContainer.getChildren().clear();
            
            if (filteredTasks.isEmpty()) {
                displayPlaceholder(tasksContainer, "لا توجد مهام تطابق المعايير المحددة.");
            } else {
                for (AdministrativeTask task : filteredTasks) {
                    Node taskCard = createTaskCard(task);
                    tasksContainer.getChildren().add(taskCard);
                }
            }
        });
    }

    private void updateTableView() {
        Platform.runLater(() -> {
            if (tasksTableView != null) {
                // The table receives a new observable copy of filteredTasks, so later changes to
                // filteredTasks reach the table only when this runs again.
                tasksTableView.setItems(FXCollections.observableArrayList(filteredTasks));
            }
        });
    }

    /**
     * Updates the count text, then refreshes the view for the current mode. Example: with 12 tasks
     * in total and 5 passing, the label shows the total followed by the displayed count 5 in
     * parentheses; when all 12 pass, only the total is shown. The view refresh posts another
     * runLater, so it runs in a later pass than the count update. Only the active view is
     * refreshed, which is why toggleViewMode rebuilds the other view when switching.
     */
    private void updateDisplay() {
        Platform.runLater(() -> {
            // Update count
            int totalTasks = allTasks.size();
            int displayedTasks = filteredTasks.size();
            String countText = "إجمالي المهام: " + totalTasks;
            if (displayedTasks != totalTasks) {
                countText += " (المعروضة: " + displayedTasks + ")";
            }
            taskCountLabel.setText(countText);
            
            // Update view based on mode
            if (isTableViewMode) {
                updateTableView();
            } else {
                updateCardsView();
            }
        });
    }

    /**
     * Flips the mode flag at once, then swaps visibility on the FX queue. setManaged(false) takes
     * the hidden view out of layout so it occupies no space, whereas visibility alone would leave
     * a gap. The newly shown view is rebuilt from filteredTasks because updateDisplay refreshed
     * only the view that was active at the time.
     */
    private void toggleViewMode() {
        isTableViewMode = !isTableViewMode;
        
        Platform.runLater(() -> {
            if (isTableViewMode) {
                // Switch to table view
                cardsView.setVisible(false);
                cardsView.setManaged(false);
                tableView.setVisible(true);
                tableView.setManaged(true);
                viewModeToggleButton.setText("عرض بطاقات");
                updateTableView();
            } else {
                // Switch to card view
                tableView.setVisible(false);
                tableView.setManaged(false);
                cardsView.setVisible(true);
                cardsView.setManaged(true);
                viewModeToggleButton.setText("عرض جدول");
                updateCardsView();
            }
        });
    }

    /**
     * Filters compare the actual status or the priority against fixed value sets using exact,
     * case-sensitive equality, so a status with extra spaces or a different spelling matches no
     * filter except all. The high-priority set here differs from the set that
     * createPriorityTableCell colors as high: only one value appears in both.
     */
    private boolean matchesFilter(AdministrativeTask task) {
        switch (currentFilterType) {
            case "pending":
                return "قيد الإنجاز".equals(task.getActualStatus()) || 
                       "جارية".equals(task.getActualStatus()) || 
                       "معلقة".equals(task.getActualStatus()) || "قيد التنفيذ".equals(task.getActualStatus());
            case "completed":
                return "مكتملة".equals(task.getActualStatus()) || 
                       "منجزة".equals(task.getActualStatus()) || "مكتمل".equals(task.getActualStatus());
            case "overdue":
                return task.isOverdue();
            case "high_priority":
                return "عالية".equals(task.getPriority()) || 
                       "عاجلة".equals(task.getPriority()) ||
                       "مهمة".equals(task.getPriority()) || "عاجل".equals(task.getPriority());
            case "all":
            default:
                return true;
        }
    }

    /**
     * Case-insensitive substring search over ten text fields; a task matches if any one of them
     * contains the trimmed, lowercased term. A null or blank term matches every task, and dates,
     * ids and expenses are never searched.
     */
    private boolean matchesSearch(AdministrativeTask task, String searchTerm) {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return true;
        }
        
        String search = searchTerm.toLowerCase().trim();
        return (task.getTitle() != null && task.getTitle().toLowerCase().contains(search)) ||
               (task.getTaskType() != null && task.getTaskType().toLowerCase().contains(search)) ||
               (task.getTaskCategory() != null && task.getTaskCategory().toLowerCase().contains(search)) ||
               (task.getActualStatus() != null && task.getActualStatus().toLowerCase().contains(search)) ||
               (task.getPriority() != null && task.getPriority().toLowerCase().contains(search)) ||
               (task.getAssignedTo() != null && task.getAssignedTo().toLowerCase().contains(search)) ||
               (task.getResponsiblePerson() != null && task.getResponsiblePerson().toLowerCase().contains(search)) ||
               (task.getDescription() != null && task.getDescription().toLowerCase().contains(search)) ||
               (task.getActions() != null && task.getActions().toLowerCase().contains(search)) ||
               (task.getNotes() != null && task.getNotes().toLowerCase().contains(search));
    }

    /**
     * Combines both criteria with AND: a task must pass the active filter and contain the search
     * term. Example: with the overdue filter and the term "court", only overdue tasks whose text
     * fields contain "court" remain. The result replaces filteredTasks before updateDisplay posts
     * the redraw.
     */
    private void applyFiltersAndSearch() {
        if (allTasks == null) {
            allTasks = new ArrayList<>();
        }

        filteredTasks = allTasks.stream()
            .filter(this::matchesFilter)
            .filter(task -> matchesSearch(task, currentSearchTerm))
            .collect(java.util.stream.Collectors.toList());
            
        updateDisplay();
    }

    /**
     * Resets every filter button to the inactive style, then marks the given one active. Null
     * buttons are skipped, so a null argument leaves all of them inactive.
     */
    private void setActiveFilterButton(Button activeButton) {
        // Reset all buttons to inactive style
        if (allButton != null) allButton.setStyle(inactiveFilterStyle);
        if (pendingButton != null) pendingButton.setStyle(inactiveFilterStyle);
        if (completedButton != null) completedButton.setStyle(inactiveFilterStyle);
        if (overdueButton != null) overdueButton.setStyle(inactiveFilterStyle);
        if (highPriorityButton != null) highPriorityButton.setStyle(inactiveFilterStyle);
        
        // Set the active button
        if (activeButton != null) {
            activeButton.setStyle(activeFilterStyle);
        }
    }
}
