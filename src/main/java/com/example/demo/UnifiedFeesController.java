/*
 * Shows a paged, filterable table of fee summaries for two kinds of records, with totals cards
 * above it and per-row buttons that open modal dialogs. Every filter, search, page-size or page
 * change sets currentPage and calls loadData. loadData reads the controls on the JavaFX thread,
 * runs the count and page queries through LegalDAO on a background thread, and passes the result
 * back through Platform.runLater. A generation counter lets only the newest load update the table,
 * the pagination label and the cards. currentPage, pageSize and totalRecords are shared by the
 * loader, the paging buttons and the label, and are changed only on the JavaFX thread.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.UnifiedFeeSummary;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class UnifiedFeesController implements Initializable {

    @FXML private FlowPane summaryCardsPane;
    @FXML private TextField searchField;
    @FXML private ComboBox<String> recordTypeFilter;
    @FXML private ComboBox<String> paymentStatusFilter;
    @FXML private ComboBox<Integer> pageSizeCombo;
    @FXML private Button clearFiltersBtn;

    @FXML private TableView<UnifiedFeeSummary> mainTable;
    @FXML private TableColumn<UnifiedFeeSummary, String> colRecordType;
    @FXML private TableColumn<UnifiedFeeSummary, String> colName;
    @FXML private TableColumn<UnifiedFeeSummary, String> colDescription;
    @FXML private TableColumn<UnifiedFeeSummary, String> colClientName;
    @FXML private TableColumn<UnifiedFeeSummary, String> colClientSource;
    @FXML private TableColumn<UnifiedFeeSummary, String> colTotalFees;
    @FXML private TableColumn<UnifiedFeeSummary, String> colTotalExpenses;
    @FXML private TableColumn<UnifiedFeeSummary, String> colProfit;
    @FXML private TableColumn<UnifiedFeeSummary, String> colTotalPaid;
    @FXML private TableColumn<UnifiedFeeSummary, String> colBalance;
    @FXML private TableColumn<UnifiedFeeSummary, String> colDue;
    @FXML private TableColumn<UnifiedFeeSummary, Void> colActions;

    @FXML private Button prevPageBtn;
    @FXML private Button nextPageBtn;
    @FXML private Label pageInfoLabel;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * One DAO instance is used for every load. Its calls run off the JavaFX thread, inside
     * loadData's background task.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Backing list of the table. It holds only the rows of the current page, and the summary cards
     * are totalled from it, so they reflect this page alone.
     */
    private final ObservableList<UnifiedFeeSummary> tableData = FXCollections.observableArrayList();
    /**
     * Shared by all money columns and the cards. Values get grouping and two decimals, so 1234.5
     * becomes "1,234.50". Separator symbols follow the default locale.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.00");

    /**
     * Zero-based page number. The label shows it plus one, and loadData turns it into an offset.
     */
    private int currentPage = 0;
    /**
     * Must start equal to the value pageSizeCombo is given in setupPagination, or the first load
     * and the combo would disagree.
     */
    private int pageSize = 15;
    /**
     * Count of all rows that match the filters across every page, not only the page shown. It
     * drives the page count and the record-count card.
     */
    private int totalRecords = 0;

    /**
     * Replaced on every keystroke, so at most one pending search task is ever scheduled.
     */
    private Timer searchDebounceTimer;
    /**
     * Incremented by each loadData call. A background result is applied only if its captured value
     * still equals this field, so slower, older queries cannot overwrite newer ones.
     */
    private long loadGeneration = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        setupFilters();
        setupTableColumns();
        setupPagination();
        setupSearchDebounce();
        setupDoubleClickHandler();
        loadData();
    }

    private void setupFilters() {
        recordTypeFilter.setItems(FXCollections.observableArrayList(
                "الكل", "قضايا", "شركات"
        ));
        // The default is set before setOnAction is attached, so selecting it here does not start
        // an extra load ahead of initialize's own loadData.
        recordTypeFilter.setValue("الكل");
        // Changing the filter changes how many rows match, so the page resets to the first before
        // reloading. Otherwise the old page could lie past the new end.
        recordTypeFilter.setOnAction(e -> {
            currentPage = 0;
            loadData();
        });

        paymentStatusFilter.setItems(FXCollections.observableArrayList(
                "الكل", "أتعاب مستحقة", "مكتمل الدفع", "بدون أتعاب"
        ));
        paymentStatusFilter.setValue("الكل");
        // Same reset-then-reload rule as the record type filter.
        paymentStatusFilter.setOnAction(e -> {
            currentPage = 0;
            loadData();
        });
    }

    private void setupPagination() {
        // The value chosen here is used directly as the query limit and in the page arithmetic.
        pageSizeCombo.setItems(FXCollections.observableArrayList(10, 15, 25, 50, 100));
        pageSizeCombo.setValue(15);
        pageSizeCombo.setOnAction(e -> {
            // For example, on page 3 with size 15 (offset 30), switching to 50 goes back to page
            // 0. This keeps the offset aligned to the new size.
            pageSize = pageSizeCombo.getValue();
            currentPage = 0;
            loadData();
        });
    }

    private void setupSearchDebounce() {
        // Debounces typing. Each text change cancels the pending timer and starts a new 400 ms
        // one, so quickly typing three characters triggers a single load, 400 ms after the last
        // key.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (searchDebounceTimer != null) {
                searchDebounceTimer.cancel();
            }
            // A fresh Timer is needed because a cancelled Timer cannot schedule further tasks.
            searchDebounceTimer = new Timer();
            searchDebounceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread. Reading controls and changing
                    // currentPage must happen on the JavaFX thread, hence the hop through
                    // runLater.
                    Platform.runLater(() -> {
                        currentPage = 0;
                        loadData();
                    });
                }
            }, 400); // 400ms debounce
        });
    }

    private void setupDoubleClickHandler() {
        // Custom rows let a double-click open the account statement. The isEmpty check stops
        // clicks on blank filler rows below the data from calling the handler with a null item.
        mainTable.setRowFactory(tv -> {
            TableRow<UnifiedFeeSummary> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    UnifiedFeeSummary rowData = row.getItem();
                    handleViewAccountStatement(rowData);
                }
            });
            return row;
        });
    }

    private void setupTableColumns() {
        mainTable.setItems(tableData);
        // Right-to-left orientation puts the first column on the right. This matches the
        // orientation of the dialogs opened later.
        mainTable.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Record Type (with badge styling)
        colRecordType.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getRecordTypeDisplay()));
        // A new Label is built on each update and becomes the cell's graphic. Clearing its style
        // classes and re-adding "label" leaves exactly one type class on it. Text equal to the
        // literal below gets the lawsuit style, and any other text gets the company style.
        colRecordType.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must drop the previous row's
                // text and graphic.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    Label label = new Label(item);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    label.setPadding(new Insets(4, 10, 4, 10));
                    label.getStyleClass().clear();
                    label.getStyleClass().add("label");
                    if ("قضية".equals(item)) {
                        label.getStyleClass().add("record-type-lawsuit");
                    } else {
                        label.getStyleClass().add("record-type-company");
                    }
                    setGraphic(label);
                    setText(null);
                }
            }
        });

        // Name
        colName.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getName()));
        colName.setCellFactory(createStyledCellFactory("col-name-cell"));

        // Description
        colDescription.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getDescription()));
        colDescription.setCellFactory(createStyledCellFactory("col-description-cell"));

        // Client Name
        colClientName.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getClientName()));
        colClientName.setCellFactory(createStyledCellFactory("col-client-cell"));

        // Client Source (with badge styling)
        colClientSource.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getClientSourceDisplay()));
        // Same badge approach as the record type column. Only an exact match with the literal
        // counts as the office source, and every other value falls to the other style.
        colClientSource.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    Label label = new Label(item);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    label.setPadding(new Insets(4, 8, 4, 8));
                    label.getStyleClass().clear();
                    label.getStyleClass().add("label");
                    boolean isOffice = "موكل مكتب".equals(item);
                    if (isOffice) {
                        label.getStyleClass().add("client-source-office");
                    } else {
                        label.getStyleClass().add("client-source-other");
                    }
                    setGraphic(label);
                    setText(null);
                }
            }
        });

        // Total Fees
        colTotalFees.setCellValueFactory(data ->
                new SimpleStringProperty(numberFormat.format(data.getValue().getTotalFees())));
        colTotalFees.setCellFactory(createStyledCellFactory("col-fees-cell"));

        // Total Expenses
        colTotalExpenses.setCellValueFactory(data ->
                new SimpleStringProperty(numberFormat.format(data.getValue().getTotalExpenses())));
        colTotalExpenses.setCellFactory(createStyledCellFactory("col-expenses-cell"));

        // Profit
        colProfit.setCellValueFactory(data ->
                new SimpleStringProperty(numberFormat.format(data.getValue().getExpectedProfit())));
        // Profit is always styled as positive, whatever its sign. Because cells are recycled,
        // classes that other factories may add are removed first so they do not pile up.
        colProfit.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("col-paid-cell", "col-expenses-cell",
                        "balance-positive-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    getStyleClass().add("balance-positive-cell");
                }
            }
        });

        // Total Paid
        colTotalPaid.setCellValueFactory(data ->
                new SimpleStringProperty(numberFormat.format(data.getValue().getTotalPaid())));
        colTotalPaid.setCellFactory(createStyledCellFactory("col-paid-cell"));

        // Balance
        colBalance.setCellValueFactory(data -> {
            double balance = data.getValue().getBalance();
            return new SimpleStringProperty(balance > 0.01 ? numberFormat.format(balance) : "0.00");
        });
        // The style is chosen from the displayed text, not the number. It relies on the value
        // factory producing exactly "0.00" for every non-positive case.
        colBalance.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Both classes are removed before one is added. A recycled cell moving from a
                // positive row to a zero row would otherwise keep both.
                getStyleClass().removeAll("balance-positive-cell", "balance-zero-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    if (!"0.00".equals(item)) {
                        getStyleClass().add("balance-positive-cell");
                    } else {
                        getStyleClass().add("balance-zero-cell");
                    }
                }
            }
        });

        // Due
        colDue.setCellValueFactory(data -> {
            double due = data.getValue().getDue();
            return new SimpleStringProperty(due > 0.01 ? numberFormat.format(due) : "0.00");
        });
        colDue.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("due-positive-cell", "due-zero-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    if (!"0.00".equals(item)) {
                        getStyleClass().add("due-positive-cell");
                    } else {
                        getStyleClass().add("due-zero-cell");
                    }
                }
            }
        });

        // Setup Actions Column
        setupActionsColumn();
    }

    /**
     * Builds plain text cells that carry one column class. The removeAll list must include every
     * class this factory is ever passed, so a reused cell keeps only its own.
     */
    private Callback<TableColumn<UnifiedFeeSummary, String>, TableCell<UnifiedFeeSummary, String>> createStyledCellFactory(String styleClass) {
        return col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Remove all column-specific style classes first
                getStyleClass().removeAll("col-name-cell", "col-description-cell",
                        "col-client-cell", "col-fees-cell", "col-expenses-cell", "col-paid-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    getStyleClass().add(styleClass);
                }
            }
        };
    }

    private void setupActionsColumn() {
        // Each cell creates its two buttons once and reuses them. The row item is looked up by
        // getIndex() when a button is clicked, so a recycled cell always acts on the row it
        // currently shows.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button agreementBtn = new Button("عقد أتعاب");
            private final Button statementBtn = new Button("كشف حساب");
            private final HBox container = new HBox(5);

            {
                agreementBtn.getStyleClass().add("action-btn-agreement");
                agreementBtn.setTooltip(new Tooltip("إنشاء / تعديل عقد الأتعاب"));

                statementBtn.getStyleClass().add("action-btn-statement");
                statementBtn.setTooltip(new Tooltip("كشف الحساب التفصيلي"));

                container.setAlignment(Pos.CENTER);
                container.getChildren().addAll(agreementBtn, statementBtn);

                agreementBtn.setOnAction(e -> {
                    // The index is read from the table's items, which are tableData, so it refers
                    // to the current page's rows.
                    UnifiedFeeSummary item = getTableView().getItems().get(getIndex());
                    handleFeeAgreement(item);
                });

                statementBtn.setOnAction(e -> {
                    UnifiedFeeSummary item = getTableView().getItems().get(getIndex());
                    handleViewAccountStatement(item);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The column type is Void, so there is no item. The empty flag alone decides
                // whether buttons appear on that row.
                setGraphic(empty ? null : container);
            }
        });
    }

    /**
     * Shows the spinner and disables the table, then queries count and page together in the
     * background. The result applies on the JavaFX thread only if no newer load has started since.
     */
    private void loadData() {
        showLoading(true);

        // All inputs are captured here on the JavaFX thread. The background task then never reads
        // controls or mutable fields other than the DAO and pageSize.
        final String searchText = searchField.getText();
        final String recordType = recordTypeFilter.getValue();
        final String paymentStatus = paymentStatusFilter.getValue();
        // Row offset of the page. For example, page index 2 with size 15 skips 30 rows and asks
        // for rows 31 to 45.
        final int offset = currentPage * pageSize;
        // Pre-increment, so the first load gets generation 1 and each later call a strictly larger
        // number.
        final long generation = ++loadGeneration;

        CompletableFuture.supplyAsync(() -> {
            try {
                int count = legalDAO.getUnifiedFeeSummaryCount(searchText, recordType, paymentStatus);
                List<UnifiedFeeSummary> data = legalDAO.searchUnifiedFeeSummaries(
                        searchText, recordType, paymentStatus, offset, pageSize);
                // The count and the list travel together in a two-slot array: slot 0 is the
                // Integer count, slot 1 is the list. The cast below depends on this order.
                return new Object[]{count, data};
            } catch (SQLException e) {
                e.printStackTrace();
                // On a database error the page shows no rows and a zero count, which the
                // pagination label reports as page 1 of 1.
                return new Object[]{0, Collections.emptyList()};
            }
        }).thenAccept(result -> Platform.runLater(() -> {
            // A newer loadData has started since this one. Its result will arrive later, so this
            // one is dropped, and the spinner stays until the newest load finishes.
            if (generation != loadGeneration) {
                return;
            }
            totalRecords = (int) result[0];
            @SuppressWarnings("unchecked")
            List<UnifiedFeeSummary> data = (List<UnifiedFeeSummary>) result[1];

            // setAll replaces the rows in one change, so the table refreshes once rather than per
            // row.
            tableData.setAll(data);
            updatePaginationInfo();
            // The cards are totalled from tableData, so this must run after setAll, or they would
            // show the previous page's sums.
            updateSummaryCards();
            showLoading(false);
        }));
    }

    private void updatePaginationInfo() {
        // Rounds up so a partial last page counts. For example, 31 records at size 15 gives 3
        // pages, and 0 records gives 0, which is raised to 1 so the label never reads "of 0".
        int totalPages = (int) Math.ceil((double) totalRecords / pageSize);
        if (totalPages == 0) totalPages = 1;

        pageInfoLabel.setText(String.format("صفحة %d من %d (إجمالي: %d)",
                currentPage + 1, totalPages, totalRecords));

        prevPageBtn.setDisable(currentPage == 0);
        // On the last page, for example index 2 of 3 pages, 2 >= 2 disables Next. With zero
        // records, index 0 >= 0 disables it too.
        nextPageBtn.setDisable(currentPage >= totalPages - 1);
    }

    private void updateSummaryCards() {
        summaryCardsPane.getChildren().clear();

        // Calculate totals from current page data
        double totalFees = 0, totalExpenses = 0, totalPaid = 0, totalDue = 0, totalBalance = 0;

        // Money totals cover only the rows on this page, while the record-count card uses
        // totalRecords across all pages.
        for (UnifiedFeeSummary summary : tableData) {
            totalFees += summary.getTotalFees();
            totalExpenses += summary.getTotalExpenses();
            totalPaid += summary.getTotalPaid();
            totalDue += summary.getDue();
            totalBalance += summary.getBalance();
        }

        // Profit is derived rather than summed from rows. For example, fees of 5000 and expenses
        // of 1200 give 3800.
        double totalExpectedProfit = totalFees - totalExpenses;

        summaryCardsPane.getChildren().addAll(
                createSummaryCard("إجمالي الأتعاب", numberFormat.format(totalFees), "summary-blue"),
                createSummaryCard("إجمالي المصروفات", numberFormat.format(totalExpenses), "summary-orange"),
                createSummaryCard("أرباح المكتب المتوقعة", numberFormat.format(totalExpectedProfit), "summary-green"),
                createSummaryCard("إجمالي المدفوع", numberFormat.format(totalPaid), "summary-blue"),
                createSummaryCard("إجمالي المستحق", numberFormat.format(totalDue), "summary-red"),
                createSummaryCard("إجمالي الرصيد", numberFormat.format(totalBalance), "summary-purple"),
                createSummaryCard("عدد السجلات", String.valueOf(totalRecords), "summary-grey")
        );
    }

    private VBox createSummaryCard(String title, String value, String colorClass) {
        VBox card = new VBox(5);
        card.getStyleClass().add("summary-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(10));
        // The minimum width keeps cards from shrinking below readable size when the FlowPane wraps
        // them.
        card.setMinWidth(130);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("summary-card-title");

        Label valueLabel = new Label(value);
        // The shared value class gives the common look, and colorClass picks the colour variant
        // for each card.
        valueLabel.getStyleClass().addAll("summary-card-value", colorClass);

        card.getChildren().addAll(titleLabel, valueLabel);
        return card;
    }

    private void showLoading(boolean show) {
        loadingIndicator.setVisible(show);
        // Disabling the table while loading blocks clicks and double-clicks on rows that are about
        // to be replaced.
        mainTable.setDisable(show);
    }

    @FXML
    private void handleClearFilters() {
        // Clearing the text and resetting the combos can each start their own load, through the
        // debounce timer and onAction. Only the result of the most recently started load is shown.
        searchField.clear();
        recordTypeFilter.setValue("الكل");
        paymentStatusFilter.setValue("الكل");
        currentPage = 0;
        loadData();
    }

    @FXML
    private void handlePrevPage() {
        // The guard mirrors the disabled Prev button, so a stray call on page 0 does nothing.
        if (currentPage > 0) {
            currentPage--;
            loadData();
        }
    }

    @FXML
    private void handleNextPage() {
        // Recomputes the page count from totalRecords, as updatePaginationInfo does, but without
        // raising 0 to 1. With no records the condition is false and nothing loads.
        int totalPages = (int) Math.ceil((double) totalRecords / pageSize);
        if (currentPage < totalPages - 1) {
            currentPage++;
            loadData();
        }
    }

    // ========================
    // ACTION HANDLERS
    // ========================

    private void handleFeeAgreement(UnifiedFeeSummary summary) {
        try {
            // The FXML path is relative to this class's package. The controller is configured
            // after load(), since it exists only once the FXML has been loaded.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("fee-agreement-dialog.fxml"));
            Parent root = loader.load();

            FeeAgreementDialogController controller = loader.getController();
            controller.setSummary(summary);
            // After the dialog saves, the table reloads with the current filters and page, so
            // edited totals show without a manual refresh.
            controller.setOnSaveCallback(this::loadData);

            Stage stage = new Stage();
            stage.setTitle("عقد أتعاب - " + summary.getName());
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            // showAndWait blocks this handler until the modal dialog closes. Any reload from the
            // save callback happens while the dialog is still open.
            stage.showAndWait();

        } catch (IOException e) {
            showError("خطأ في فتح نافذة عقد الأتعاب", e.getMessage());
        }
    }

    private void handleAddFee(UnifiedFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
            Parent root = loader.load();

            AddUnifiedFeeItemController controller = loader.getController();
            controller.setSummary(summary);
            // The same reload-on-save wiring as the fee agreement dialog.
            controller.setOnSaveCallback(this::loadData);

            Stage stage = new Stage();
            stage.setTitle("إضافة بند أتعاب");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException e) {
            showError("خطأ في فتح نافذة إضافة الأتعاب", e.getMessage());
        }
    }

    private void handleAddExpense(UnifiedFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
            Parent root = loader.load();

            AddUnifiedExpenseController controller = loader.getController();
            controller.setSummary(summary);
            // The same reload-on-save wiring. The new expense changes the expense and profit
            // figures shown for the row.
            controller.setOnSaveCallback(this::loadData);

            Stage stage = new Stage();
            stage.setTitle("إضافة مصروف");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException e) {
            showError("خطأ في فتح نافذة إضافة المصروف", e.getMessage());
        }
    }

    private void handleAddPayment(UnifiedFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
            Parent root = loader.load();

            AddUnifiedPaymentController controller = loader.getController();
            controller.setSummary(summary);
            // The same reload-on-save wiring. A new payment changes paid, balance and due for the
            // row.
            controller.setOnSaveCallback(this::loadData);

            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException e) {
            showError("خطأ في فتح نافذة تسجيل الدفعة", e.getMessage());
        }
    }

    private void handleViewAccountStatement(UnifiedFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("account-statement.fxml"));
            Parent root = loader.load();

            AccountStatementController controller = loader.getController();
            // No save callback is set, so closing the statement does not reload the table.
            controller.setSummary(summary);

            Stage stage = new Stage();
            stage.setTitle("كشف حساب - " + summary.getName());
            stage.initModality(Modality.APPLICATION_MODAL);
            // The 1000 by 700 size applies only when the window is un-maximized, since
            // setMaximized below opens it full size.
            Scene scene = new Scene(root, 1000, 700);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.setMaximized(true);
            stage.showAndWait();

        } catch (IOException e) {
            showError("خطأ في فتح كشف الحساب", e.getMessage());
        }
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header leaves only the title and message text in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The alert's dialog pane already sits in a scene at this point, so the theme can be
        // applied before the alert is shown.
        ThemeManager.applyTheme(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyTheme(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    // ========================
    // PUBLIC METHODS
    // ========================

    public void refresh() {
        // Reloads with the current filters, search text and page, without resetting currentPage.
        loadData();
    }
    @FXML
    private void handleBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();
            // Reuses the window this view lives in and swaps its scene for the main view, instead
            // of opening a new window.
            Stage stage = (Stage) mainTable.getScene().getWindow();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            // The theme is applied to the new scene after it is set on the stage.
            ThemeManager.applyTheme(scene);
        } catch (IOException e) {
            showError("خطأ", "تعذر العودة للصفحة الرئيسية");
        }
    }
}
