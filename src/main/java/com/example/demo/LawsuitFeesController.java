/*
 * Lists every lawsuit with its fee totals in a JavaFX table and lets the user search, filter, add
 * fees, record payments, and create, open or delete PDF invoices per case. initialize builds the
 * DAO, reads the currency, ensures the invoices folder exists, wires the columns, filters and
 * handlers, and only then loads data. Loading turns each Lawsuit into a LawsuitFeeSummary kept in
 * allLawsuitFees, and applyFilters copies the matching subset into filteredLawsuitFees, which is
 * both the table's item list and the source of the footer totals. Every row action that opens a
 * dialog waits for it to close and then reloads everything. Generate, open and delete all find
 * invoice files by the same filename prefix built from the case number.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.LawsuitInvoiceGenerator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;

public class LawsuitFeesController implements Initializable {

    /**
     * Injected by FXMLLoader from the matching fx:id, so these are null until loading finishes and
     * must not be touched in the constructor.
     */
    @FXML private TableView<LawsuitFeeSummary> feesTable;
    @FXML private TableColumn<LawsuitFeeSummary, String> caseNumberColumn;
    @FXML private TableColumn<LawsuitFeeSummary, String> caseSubjectColumn;
    @FXML private TableColumn<LawsuitFeeSummary, String> clientNameColumn;
    /**
     * The three money columns are filled through PropertyValueFactory, so LawsuitFeeSummary must
     * expose getTotalFees, getPaidFees and getRemainingFees returning values boxable to Double.
     */
    @FXML private TableColumn<LawsuitFeeSummary, Double> totalFeesColumn;
    @FXML private TableColumn<LawsuitFeeSummary, Double> paidFeesColumn;
    @FXML private TableColumn<LawsuitFeeSummary, Double> remainingFeesColumn;
    /**
     * Void because the column carries no value; its cells only draw the per-row action buttons.
     */
    @FXML private TableColumn<LawsuitFeeSummary, Void> actionsColumn;

    @FXML private TextField searchField;
    @FXML private ComboBox<String> filterCombo;
    @FXML private Button clearFiltersBtn;

    @FXML private Button backButton;

    @FXML private Label totalCasesLabel;
    @FXML private Label totalFeesLabel;
    @FXML private Label totalPaidLabel;
    @FXML private Label totalRemainingLabel;

    private LegalDAO legalDAO;
    /**
     * Every summary from the last successful load; it is never shown directly and is the input to
     * each filtering pass.
     */
    private ObservableList<LawsuitFeeSummary> allLawsuitFees;
    /**
     * The list the table displays. The same instance is refilled in place with setAll, so the
     * table binding never has to be rebuilt.
     */
    private ObservableList<LawsuitFeeSummary> filteredLawsuitFees;
    /**
     * Read once in initialize and appended to every formatted amount; a later change to the
     * setting is not picked up by this screen.
     */
    private String currency;
    /**
     * Target folder for new invoices and the folder searched when opening or deleting them.
     */
    private Path invoicesDirectory;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        legalDAO = new LegalDAOImpl();
        allLawsuitFees = FXCollections.observableArrayList();
        filteredLawsuitFees = FXCollections.observableArrayList();
        // The currency must be set before any cell renders, since the currency cells format with
        // it.
        currency = AppSettings.getCurrency();

        setupInvoicesDirectory();
        setupTableColumns();
        setupFilters();
        setupEventHandlers();

        // Runs last because applyFilters reads searchField and filterCombo, and the combo only has
        // a value after setupFilters.
        loadLawsuitFeesData();
    }

    private void setupTableColumns() {
        // Case number column
        caseNumberColumn.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        // createStyledCellFactory attaches the given CSS class to non-empty cells and strips it
        // from recycled empty ones.
        caseNumberColumn.setCellFactory(createStyledCellFactory("col-name-cell"));

        // Case subject column
        caseSubjectColumn.setCellValueFactory(new PropertyValueFactory<>("caseSubject"));
        caseSubjectColumn.setCellFactory(createStyledCellFactory("col-description-cell"));

        // Client name column
        clientNameColumn.setCellValueFactory(new PropertyValueFactory<>("clientName"));
        clientNameColumn.setCellFactory(createStyledCellFactory("col-client-cell"));

        // Total fees column
        totalFeesColumn.setCellValueFactory(new PropertyValueFactory<>("totalFees"));
        totalFeesColumn.setCellFactory(createCurrencyCellFactory("col-fees-cell"));

        // Paid fees column
        paidFeesColumn.setCellValueFactory(new PropertyValueFactory<>("paidFees"));
        paidFeesColumn.setCellFactory(createCurrencyCellFactory("col-paid-cell"));

        // Remaining fees column - with special styling for due amounts
        remainingFeesColumn.setCellValueFactory(new PropertyValueFactory<>("remainingFees"));
        // Remaining amounts get their own cell so the styling can depend on the value itself, not
        // just the column.
        remainingFeesColumn.setCellFactory(col -> new TableCell<LawsuitFeeSummary, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Remove all possible styling classes
                getStyleClass().removeAll("due-positive-cell", "due-zero-cell");

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Uses the default locale's number format, e.g. 1250.5 becomes 1250.50
                    // followed by a space and the currency text.
                    setText(String.format("%.2f %s", item, currency));
                    // Use different styling based on due amount
                    if (item > 0.01) {
                        getStyleClass().add("due-positive-cell");
                    } else {
                        getStyleClass().add("due-zero-cell");
                    }
                }
            }
        });

        setupActionsColumn();
    }

    private void setupActionsColumn() {
        // Each cell object builds its six buttons once, in the initializer block below, and reuses
        // them for whatever row it is showing.
        actionsColumn.setCellFactory(param -> new TableCell<LawsuitFeeSummary, Void>() {
            private final HBox buttonsBox = new HBox(3);
            private final Button addButton = new Button("إضافة");
            private final Button paymentButton = new Button("دفعة");
            private final Button invoiceButton = new Button("فاتورة");
            private final Button detailsButton = new Button("تفاصيل");
            private final Button openInvoiceButton = new Button("فتح");
            private final Button deleteInvoiceButton = new Button("حذف");

            {
                // Add CSS classes for table-specific small button styling
                addButton.getStyleClass().addAll("table-action-btn", "add");
                paymentButton.getStyleClass().addAll("table-action-btn", "payment");
                invoiceButton.getStyleClass().addAll("table-action-btn", "invoice");
                detailsButton.getStyleClass().addAll("table-action-btn", "details");
                openInvoiceButton.getStyleClass().addAll("table-action-btn", "open");
                deleteInvoiceButton.getStyleClass().addAll("table-action-btn", "delete");

                // Setup layout with center alignment
                buttonsBox.setAlignment(javafx.geometry.Pos.CENTER);
                buttonsBox.setSpacing(3);
                // Order in this box is the on-screen order, with details first.
                buttonsBox.getChildren().addAll(detailsButton, addButton, paymentButton, invoiceButton, openInvoiceButton, deleteInvoiceButton);

                // Add CSS class to the cell for additional styling
                getStyleClass().add("table-action-cell");
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Looks the row's summary up by index in the table's items, which is
                    // filteredLawsuitFees. Handlers are reassigned on every update because a
                    // recycled cell may now represent a different lawsuit.
                    LawsuitFeeSummary summary = getTableView().getItems().get(getIndex());

                    detailsButton.setOnAction(e -> viewLawsuitFeeDetails(summary));
                    addButton.setOnAction(e -> addNewFeeItem(summary));
                    paymentButton.setOnAction(e -> recordPayment(summary));
                    invoiceButton.setOnAction(e -> generateInvoice(summary));
                    openInvoiceButton.setOnAction(e -> openInvoice(summary));
                    deleteInvoiceButton.setOnAction(e -> deleteInvoice(summary));
                    setGraphic(buttonsBox);
                }
            }
        });
    }

    /**
     * The combo entries must match the switch labels in applyFilters character for character; the
     * first entry matches no case label and so falls through to the default, showing every case.
     */
    private void setupFilters() {
        // Setup filter combo
        filterCombo.setItems(FXCollections.observableArrayList(
                "جميع القضايا",
                "قضايا بأتعاب مستحقة",
                "قضايا مكتملة الدفع",
                "قضايا بدون أتعاب"
        ));
        // Set before the listeners are attached, so this initial value does not trigger a
        // filtering pass.
        filterCombo.setValue("جميع القضايا");

        // Setup search functionality
        searchField.textProperty().addListener((observable, oldValue, newValue) -> applyFilters());

        // Setup filter functionality
        filterCombo.valueProperty().addListener((observable, oldValue, newValue) -> applyFilters());
    }

    private void setupEventHandlers() {
        // Back either closes this window or swaps the main view into it; see goBack.
        clearFiltersBtn.setOnAction(e -> clearFilters());
        backButton.setOnAction(e -> goBack());

        // Modern table row styling
        setupTableStyling();
    }

    /**
     * Resolves the invoices folder under AppPaths.DATA_DIR; createDirectories also creates any
     * missing parent folders and does nothing if the folder already exists.
     */
    private void setupInvoicesDirectory() {
        try {
            // Invoices are stored under the application data directory
            invoicesDirectory = AppPaths.DATA_DIR.resolve("invoices");

            // Create directory if it doesn't exist
            if (!Files.exists(invoicesDirectory)) {
                Files.createDirectories(invoicesDirectory);
            }
        } catch (Exception e) {
            // The error alert is shown during initialize, before this screen's window appears.
            showErrorAlert("خطأ في إنشاء مجلد الفواتير",
                    "حدث خطأ أثناء إنشاء مجلد الفواتير: " + e.getMessage());
            // Fallback to current directory
            invoicesDirectory = Paths.get(".");
        }
    }

    private void setupTableStyling() {
        // Guards against an FXML without the table, in which case no row factory or double-click
        // is installed.
        if (feesTable == null) {
            return;
        }

        // Clear any parent table styles that might cause conflicts
        feesTable.setStyle("");

        // Row factory for modern row styling
        feesTable.setRowFactory(tv -> {
            TableRow<LawsuitFeeSummary> row = new TableRow<LawsuitFeeSummary>() {
                @Override
                protected void updateItem(LawsuitFeeSummary item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        // Remove conflicting styles and set row height
                        setStyle("");
                        // Only non-empty rows get the sizing: at least 30 pixels tall, preferred
                        // height computed from content (-1), and maximum tied to the preferred
                        // height (negative infinity).
                        setMinHeight(30);
                        setPrefHeight(-1);
                        setMaxHeight(Double.NEGATIVE_INFINITY);
                    }
                }
            };
            // A double click on a filled row opens the same details dialog as the details button;
            // clicks on empty filler rows are ignored.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getClickCount() == 2) {
                    viewLawsuitFeeDetails(row.getItem());
                }
            });
            return row;
        });

        // Remove any effects from table
        feesTable.setEffect(null);
    }

    /**
     * For N lawsuits this makes one getAllLawsuits call plus two queries per lawsuit (fee items
     * and paid amount), 1 + 2N in all.
     */
    private void loadLawsuitFeesData() {
        try {
            // Get all lawsuits with their fee details
            List<LawsuitFeeSummary> summaries = new ArrayList<>();
            List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();

            for (Lawsuit lawsuit : lawsuits) {
                LawsuitFeeSummary summary = createLawsuitFeeSummary(lawsuit);
                summaries.add(summary);
            }

            // Lists are replaced only after every summary has been built, so an SQLException on
            // any lawsuit leaves the previously shown data and totals unchanged.
            allLawsuitFees.setAll(summaries);
            // Reloading reapplies the current search text and filter combo to the fresh rows.
            applyFilters();
            feesTable.setItems(filteredLawsuitFees);

            updateSummaryLabels();

        } catch (SQLException e) {
            showErrorAlert("خطأ في تحميل البيانات",
                    "حدث خطأ أثناء تحميل بيانات أتعاب القضايا: " + e.getMessage());
        }
    }

    /**
     * Copies the display fields and loads fee items and the paid amount; total and remaining fees
     * are not set here and come from LawsuitFeeSummary's own getters.
     */
    private LawsuitFeeSummary createLawsuitFeeSummary(Lawsuit lawsuit) throws SQLException {
        LawsuitFeeSummary summary = new LawsuitFeeSummary();
        summary.setLawsuitId(lawsuit.getId());
        summary.setCaseNumber(lawsuit.getCaseNumber());
        summary.setCaseSubject(lawsuit.getCaseSubject());
        summary.setCaseType(lawsuit.getCaseType());
        summary.setCourtName(lawsuit.getCourtName());

        // Without a client, the name and id stay at the summary's defaults; a null name never
        // matches a search.
        if (lawsuit.getClient() != null) {
            summary.setClientName(lawsuit.getClient().getName());
            summary.setClientId(lawsuit.getClient().getId());
        }

        // Load fee items
        List<LawsuitFeeItem> feeItems = legalDAO.getLawsuitFeeItemsByLawsuitId(lawsuit.getId());
        summary.setFeeItems(feeItems);

        // Get paid amount for this lawsuit
        double paidAmount = legalDAO.getPaidFeesForLawsuit(lawsuit.getId());
        summary.setPaidFees(paidAmount);

        return summary;
    }

    private void applyFilters() {
        // Lowercased and trimmed, so a search for " AB " matches a case number such as "xab1".
        String searchText = searchField.getText().toLowerCase().trim();
        String filterValue = filterCombo.getValue();

        List<LawsuitFeeSummary> filtered = allLawsuitFees.stream()
                .filter(summary -> {
                    // Text filter
                    boolean matchesSearch = searchText.isEmpty() ||
                            (summary.getCaseNumber() != null && summary.getCaseNumber().toLowerCase().contains(searchText)) ||
                            (summary.getCaseSubject() != null && summary.getCaseSubject().toLowerCase().contains(searchText)) ||
                            (summary.getClientName() != null && summary.getClientName().toLowerCase().contains(searchText));

                    // Status filter
                    boolean matchesFilter = true;
                    // A null combo value skips status filtering entirely, so only the text search
                    // applies.
                    if (filterValue != null) {
                        switch (filterValue) {
                            case "قضايا بأتعاب مستحقة":
                                matchesFilter = summary.hasOutstandingFees();
                                break;
                            case "قضايا مكتملة الدفع":
                                // The extra hasNoFees check keeps fee-less cases out of this
                                // option, so they appear only under the no-fees option.
                                matchesFilter = summary.isFullyPaid() && !summary.hasNoFees();
                                break;
                            case "قضايا بدون أتعاب":
                                matchesFilter = summary.hasNoFees();
                                break;
                            default:
                                matchesFilter = true;
                        }
                    }

                    return matchesSearch && matchesFilter;
                })
                .collect(Collectors.toList());

        // Refills the displayed list in place, then the totals are recomputed over just these
        // rows.
        filteredLawsuitFees.setAll(filtered);
        updateSummaryLabels();
    }

    /**
     * Each of these two changes fires its listener, so applyFilters may run twice; a field already
     * at its default fires nothing.
     */
    private void clearFilters() {
        searchField.clear();
        filterCombo.setValue("جميع القضايا");
    }

    /**
     * Totals cover only the visible, filtered rows. With two rows of fees 1000 and 500 and paid
     * 300 and 500, the labels show 1500.00 and 800.00, and remaining is the sum of each row's
     * getRemainingFees.
     */
    private void updateSummaryLabels() {
        int totalCases = filteredLawsuitFees.size();
        double totalFees = filteredLawsuitFees.stream().mapToDouble(LawsuitFeeSummary::getTotalFees).sum();
        double totalPaid = filteredLawsuitFees.stream().mapToDouble(LawsuitFeeSummary::getPaidFees).sum();
        double totalRemaining = filteredLawsuitFees.stream().mapToDouble(LawsuitFeeSummary::getRemainingFees).sum();

        totalCasesLabel.setText(String.valueOf(totalCases));
        totalFeesLabel.setText(String.format("%.2f %s", totalFees, currency));
        totalPaidLabel.setText(String.format("%.2f %s", totalPaid, currency));
        totalRemainingLabel.setText(String.format("%.2f %s", totalRemaining, currency));
    }

    /**
     * Opens the details window application-modal with no owner; showAndWait blocks here until it
     * closes, and the reload then runs whether or not anything changed.
     */
    private void viewLawsuitFeeDetails(LawsuitFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-fee-details.fxml"));
            Parent root = loader.load();

            LawsuitFeeDetailsController controller = loader.getController();
            controller.setLawsuitFeeSummary(summary);

            Stage stage = new Stage();
            stage.setTitle("تفاصيل أتعاب القضية - " + summary.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);

            stage.showAndWait();
            // Refresh data after potential changes
            loadLawsuitFeesData();

        } catch (IOException e) {
            showErrorAlert("خطأ",
                    "حدث خطأ أثناء فتح نافذة تفاصيل الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Passes the lawsuit id, display name and client id so the new fee item can be tied to the
     * case; the reload after closing picks up any saved item.
     */
    private void addNewFeeItem(LawsuitFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-fee.fxml"));
            Parent root = loader.load();

            AddLawsuitFeeController controller = loader.getController();
            controller.setLawsuitInfo(
                summary.getLawsuitId(),
                summary.getCaseDisplayName(),
                summary.getClientId()
            );

            Stage stage = new Stage();
            stage.setTitle("إضافة أتعاب جديدة - " + summary.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);

            stage.showAndWait();
            // Refresh data after potential changes
            loadLawsuitFeesData();

        } catch (IOException e) {
            showErrorAlert("خطأ",
                    "حدث خطأ أثناء فتح نافذة إضافة الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Unlike the other dialogs this one is window-modal and owned by the table's window, so it
     * blocks only that window.
     */
    private void recordPayment(LawsuitFeeSummary summary) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/example/demo/record-lawsuit-payment.fxml"));
            Parent root = loader.load();

            RecordLawsuitPaymentController controller = loader.getController();

            // Load lawsuit fee items and set lawsuit info
            try {
                // Fee items are fetched fresh from the database here, while the remaining amount
                // passed along is the value from the last load.
                List<LawsuitFeeItem> feeItems = legalDAO.getLawsuitFeeItemsByLawsuitId(summary.getLawsuitId());
                controller.setLawsuitInfo(
                    summary.getLawsuitId(),
                    summary.getCaseDisplayName(),
                    summary.getRemainingFees(),
                    feeItems
                );
            } catch (SQLException e) {
                showErrorAlert("خطأ في البيانات",
                    "حدث خطأ أثناء تحميل بيانات الأتعاب: " + e.getMessage());
                // Returning here skips both showing the dialog and the reload.
                return;
            }

            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة - " + summary.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(javafx.stage.Modality.WINDOW_MODAL);
            stage.initOwner(feesTable.getScene().getWindow());

            stage.showAndWait();
            // Refresh data after potential changes
            loadLawsuitFeesData();

        } catch (IOException e) {
            showErrorAlert("خطأ",
                    "حدث خطأ أثناء فتح نافذة تسجيل الدفعة: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fee items are reread from the database rather than taken from the summary, and a case with
     * none gets an alert and no file.
     */
    private void generateInvoice(LawsuitFeeSummary summary) {
        try {
            // Get the fee items for this lawsuit
            List<LawsuitFeeItem> feeItems = legalDAO.getLawsuitFeeItemsByLawsuitId(summary.getLawsuitId());

            if (feeItems == null || feeItems.isEmpty()) {
                showErrorAlert("لا توجد بيانات",
                        "لا توجد بنود أتعاب لهذه القضية لإنشاء فاتورة.");
                return;
            }

            // Generate filename for the lawsuit invoice
            String fileName = String.format("فاتورة-قضية-%s-%s.pdf",
                    summary.getCaseNumber().replace("/", "-"),
                    LocalDate.now().toString());

            Path invoicePath = invoicesDirectory.resolve(fileName);
            File file = invoicePath.toFile();

            // Generate PDF using LawsuitInvoiceGenerator
            LawsuitInvoiceGenerator.generateLawsuitInvoice(file, summary, feeItems);

            showInfoAlert("تم إنشاء الفاتورة",
                    "تم إنشاء فاتورة أتعاب القضية وحفظها تلقائياً في:\n" +
                            file.getAbsolutePath());

        } catch (SQLException e) {
            showErrorAlert("خطأ في قاعدة البيانات",
                    "حدث خطأ أثناء استرجاع بيانات الأتعاب: " + e.getMessage());
        } catch (IOException e) {
            showErrorAlert("خطأ في إنشاء الفاتورة",
                    "حدث خطأ أثناء إنشاء ملف PDF: " + e.getMessage());
        } catch (Exception e) {
            showErrorAlert("خطأ غير متوقع",
                    "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    private void openInvoice(LawsuitFeeSummary summary) {
        try {
            // Desktop support is checked first because Desktop.getDesktop() cannot be used where
            // it is unsupported.
            if (!Desktop.isDesktopSupported()) {
                showErrorAlert("غير مدعوم",
                        "فتح الملفات غير مدعوم على هذا النظام.");
                return;
            }

            // Generate filename pattern to search for
            String fileNamePattern = String.format("فاتورة-قضية-%s-",
                    summary.getCaseNumber().replace("/", "-"));

            // Find invoice files for this lawsuit
            File invoiceFile = null;
            try (java.nio.file.DirectoryStream<java.nio.file.Path> stream =
                 java.nio.file.Files.newDirectoryStream(invoicesDirectory,
                    path -> path.getFileName().toString().startsWith(fileNamePattern) &&
                           path.getFileName().toString().endsWith(".pdf"))) {

                // Find the latest invoice file
                File latestFile = null;
                // Keeps the file with the newest modification time, so after several generations
                // the most recent invoice is opened.
                long latestModified = 0;

                for (java.nio.file.Path path : stream) {
                    File file = path.toFile();
                    if (file.lastModified() > latestModified) {
                        latestModified = file.lastModified();
                        latestFile = file;
                    }
                }
                invoiceFile = latestFile;
            }

            if (invoiceFile != null && invoiceFile.exists()) {
                final File fileToOpen = invoiceFile; // Make it effectively final
                // Open the file asynchronously to prevent UI blocking
                java.util.concurrent.CompletableFuture.runAsync(() -> {
                    try {
                        Desktop.getDesktop().open(fileToOpen);
                    } catch (IOException e) {
                        // The alert is built via Platform.runLater because JavaFX dialogs must be
                        // created on the application thread, not the background thread.
                        Platform.runLater(() -> {
                            showErrorAlert("خطأ في الفتح",
                                    "لا يمكن فتح الفاتورة: " + e.getMessage());
                        });
                    }
                });
            } else {
                // Reached when no file in the folder matches the case prefix.
                showErrorAlert("الملف غير موجود",
                        "لم يتم العثور على فاتورة لهذه القضية.");
            }

        } catch (Exception e) {
            showErrorAlert("خطأ غير متوقع",
                    "حدث خطأ أثناء محاولة فتح الفاتورة: " + e.getMessage());
        }
    }

    /**
     * Unlike openInvoice, this collects every matching invoice of the case, not just the newest,
     * and deletes them all together.
     */
    private void deleteInvoice(LawsuitFeeSummary summary) {
        try {
            // Generate filename pattern to search for
            String fileNamePattern = String.format("فاتورة-قضية-%s-",
                    summary.getCaseNumber().replace("/", "-"));

            // Find invoice files for this lawsuit
            List<File> invoiceFiles = new ArrayList<>();
            try (java.nio.file.DirectoryStream<java.nio.file.Path> stream =
                 java.nio.file.Files.newDirectoryStream(invoicesDirectory,
                    path -> path.getFileName().toString().startsWith(fileNamePattern) &&
                           path.getFileName().toString().endsWith(".pdf"))) {

                for (java.nio.file.Path path : stream) {
                    invoiceFiles.add(path.toFile());
                }
            }

            if (invoiceFiles.isEmpty()) {
                showErrorAlert("الملف غير موجود",
                        "لم يتم العثور على فاتورة لهذه القضية.");
                return;
            }

            // Create file list for confirmation dialog
            StringBuilder fileList = new StringBuilder();
            for (File file : invoiceFiles) {
                fileList.append("\n• ").append(file.getName());
            }

            // Show confirmation dialog
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("تأكيد الحذف");
            confirmAlert.setHeaderText("حذف الفاتورة");
            // The confirmation lists each matched file name on its own bulleted line.
            confirmAlert.setContentText("هل أنت متأكد من حذف الفاتورة التالية لهذه القضية؟" +
                    fileList.toString());

            // Apply RTL support
            confirmAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            Optional<ButtonType> result = confirmAlert.showAndWait();

            // Only an explicit OK proceeds; cancelling or closing the dialog deletes nothing.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                boolean allDeleted = true;
                StringBuilder deleteErrors = new StringBuilder();

                // Delete all invoice files found
                for (File file : invoiceFiles) {
                    try {
                        if (!file.delete()) {
                            allDeleted = false;
                            deleteErrors.append("\n• فشل في حذف: ").append(file.getName());
                        }
                    } catch (SecurityException e) {
                        allDeleted = false;
                        deleteErrors.append("\n• خطأ أمني عند حذف: ").append(file.getName())
                                   .append(" (").append(e.getMessage()).append(")");
                    }
                }

                // Success is reported only when every listed file was deleted.
                if (allDeleted) {
                    showInfoAlert("تم الحذف",
                            "تم حذف الفاتورة بنجاح.");
                } else {
                    showErrorAlert("خطأ في الحذف",
                            "حدثت أخطاء أثناء حذف الفاتورة:" + deleteErrors.toString());
                }
            }

        } catch (Exception e) {
            showErrorAlert("خطأ غير متوقع",
                    "حدث خطأ أثناء محاولة حذف الفاتورة: " + e.getMessage());
        }
    }

    /**
     * The two branches depend on how this screen was opened: in an owned window, or as the scene
     * of the main window.
     */
    private void goBack() {
        try {
            // Opened from the lawsuit details in its own window: back closes that window.
            if (backButton.getScene().getWindow() instanceof Stage owned && owned.getOwner() != null) {
                // An owned Stage means this screen is a secondary window, so back just closes it
                // and the owner stays as it was.
                owned.close();
                return;
            }
            // Otherwise the main view's scene replaces this screen's scene in the same stage.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("الشاشة الرئيسية");
            stage.show();
        } catch (IOException e) {
            showErrorAlert("خطأ",
                    "حدث خطأ أثناء العودة للشاشة الرئيسية: " + e.getMessage());
        }
    }

    private void showErrorAlert(String title, String message) {
        // Both alert helpers block with showAndWait until the user dismisses them and show no
        // header line.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // Helper method for styled text cells
    private <T> javafx.util.Callback<TableColumn<LawsuitFeeSummary, T>, TableCell<LawsuitFeeSummary, T>>
            createStyledCellFactory(String styleClass) {
        // Generic over the column type and renders item.toString(). All known column classes are
        // stripped first because cells are recycled across rows and columns can share classes.
        return col -> new TableCell<LawsuitFeeSummary, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Remove all possible styling classes
                getStyleClass().removeAll("col-name-cell", "col-description-cell", "col-client-cell",
                                        "col-fees-cell", "col-expenses-cell", "col-paid-cell");

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    // Empty or null cells also lose any inline style and get no column class.
                    setStyle("");
                } else {
                    setText(item.toString());
                    // Add only the specific column styling (let CSS handle alignment)
                    getStyleClass().add(styleClass);
                }
            }
        };
    }

    // Helper method for styled currency cells
    private Callback<TableColumn<LawsuitFeeSummary, Double>, TableCell<LawsuitFeeSummary, Double>>
            createCurrencyCellFactory(String styleClass) {
        // Same class handling as the text factory, but amounts are shown to two decimals followed
        // by the currency.
        return col -> new TableCell<LawsuitFeeSummary, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Remove all possible styling classes
                getStyleClass().removeAll("col-name-cell", "col-description-cell", "col-client-cell",
                                        "col-fees-cell", "col-expenses-cell", "col-paid-cell");

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    // Formats like the remaining-fees column, e.g. 300 becomes 300.00 followed by
                    // the currency text.
                    setText(String.format("%.2f %s", item, currency));
                    // Add only the specific column styling (let CSS handle alignment)
                    getStyleClass().add(styleClass);
                }
            }
        };
    }
}
