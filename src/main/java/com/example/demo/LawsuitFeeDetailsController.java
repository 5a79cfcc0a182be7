/*
 * Shows and edits the fee items of one lawsuit in a JavaFX window: header labels with totals, a
 * table of items with edit, delete and status buttons per row, and a PDF invoice export.
 * initialize wires the table and buttons, then the opener must call setLawsuitFeeSummary, which
 * fills the labels and the table from the summary or from the database. Every change goes through
 * LegalDAO and then loadFeeItems, which reloads the items and paid total and refreshes the labels.
 * The table stays bound to the single feeItems list, whose contents are replaced rather than the
 * list itself.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.LawsuitInvoiceGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class LawsuitFeeDetailsController implements Initializable {

    @FXML private Label caseInfoLabel;
    @FXML private Label totalFeesLabel;
    @FXML private Label paidFeesLabel;
    @FXML private Label remainingFeesLabel;
    @FXML private Label itemsCountLabel;
    
    @FXML private TableView<LawsuitFeeItem> feeItemsTable;
    @FXML private TableColumn<LawsuitFeeItem, String> descriptionColumn;
    @FXML private TableColumn<LawsuitFeeItem, Double> amountColumn;
    @FXML private TableColumn<LawsuitFeeItem, String> dateColumn;
    @FXML private TableColumn<LawsuitFeeItem, String> categoryColumn;
    @FXML private TableColumn<LawsuitFeeItem, String> statusColumn;
    @FXML private TableColumn<LawsuitFeeItem, Void> actionsColumn;
    
    @FXML private Button addFeeButton;
    @FXML private Button printInvoiceButton;
    @FXML private Button closeButton;

    /**
     * Created in initialize, so each window has its own DAO instance for all of its reads and
     * writes.
     */
    private LegalDAO legalDAO;
    /**
     * Null until setLawsuitFeeSummary runs; the add, edit, delete and status handlers read its
     * lawsuit id and names, and only printInvoice checks it for null.
     */
    private LawsuitFeeSummary lawsuitFeeSummary;
    /**
     * One list for the window's lifetime; setAll replaces its contents so the table binding made
     * in updateDisplay keeps showing current data.
     */
    private ObservableList<LawsuitFeeItem> feeItems;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.legalDAO = new LegalDAOImpl();
        this.feeItems = FXCollections.observableArrayList();
        
        setupTableColumns();
        setupEventHandlers();
    }

    private void setupTableColumns() {
        // Description column
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        
        // Amount column
        amountColumn.setCellValueFactory(new PropertyValueFactory<>("amount"));
        // Amounts show two decimals followed by the currency from AppSettings, read on every cell
        // update, so 1500.5 becomes "1500.50" followed by the currency.
        amountColumn.setCellFactory(column -> new TableCell<LawsuitFeeItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled while scrolling, so empty or null cells must clear their text
                // or they would keep a previous row's amount.
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(String.format("%.2f %s", item, AppSettings.getCurrency()));
                }
            }
        });
        
        // Date column
        dateColumn.setCellValueFactory(cellData -> {
            // A missing date becomes an empty string, since calling format on a null date would
            // throw; otherwise the date is shown as year/month/day separated by slashes.
            if (cellData.getValue().getItemDate() != null) {
                return new SimpleStringProperty(
                    cellData.getValue().getItemDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
                );
            }
            return new SimpleStringProperty("");
        });
        
        // Category column
        categoryColumn.setCellValueFactory(new PropertyValueFactory<>("category"));
        
        // Status column with styling
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        statusColumn.setCellFactory(column -> new TableCell<LawsuitFeeItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Style classes are removed first because a reused cell could otherwise keep, say,
                // the paid class when it later shows a pending row.
                getStyleClass().removeAll("status-paid", "status-pending", "status-deferred", "status-cancelled");
                
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // Statuses are matched as exact strings; any other value keeps its text but
                    // gets none of the four status classes.
                    switch (item) {
                        case "مدفوع":
                            getStyleClass().add("status-paid");
                            break;
                        case "مستحق":
                            getStyleClass().add("status-pending");
                            break;
                        case "مؤجل":
                            getStyleClass().add("status-deferred");
                            break;
                        case "ملغي":
                            getStyleClass().add("status-cancelled");
                            break;
                        default:
                            setStyle("");
                            break;
                    }
                }
            }
        });
        
        // Actions column
        setupActionsColumn();
    }

    private void setupActionsColumn() {
        // Each cell builds its own three buttons once and reuses them; the handlers look up the
        // row at getIndex() when clicked, so they act on whatever item the cell shows at that
        // moment.
        actionsColumn.setCellFactory(column -> new TableCell<LawsuitFeeItem, Void>() {
            private final Button editButton = new Button("تعديل");
            private final Button deleteButton = new Button("حذف");
            private final Button toggleStatusButton = new Button("تغيير الحالة");
            private final HBox buttonsBox = new HBox(5);

            {
                editButton.getStyleClass().add("action-button");
                deleteButton.getStyleClass().add("action-button-danger");
                toggleStatusButton.getStyleClass().add("action-button-secondary");
                
                editButton.setOnAction(event -> {
                    LawsuitFeeItem item = getTableView().getItems().get(getIndex());
                    editFeeItem(item);
                });
                
                deleteButton.setOnAction(event -> {
                    LawsuitFeeItem item = getTableView().getItems().get(getIndex());
                    deleteFeeItem(item);
                });
                
                toggleStatusButton.setOnAction(event -> {
                    LawsuitFeeItem item = getTableView().getItems().get(getIndex());
                    toggleItemStatus(item);
                });
                
                buttonsBox.getChildren().addAll(editButton, toggleStatusButton, deleteButton);
                buttonsBox.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows get no buttons, so no click can look up an index outside the items
                // list.
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(buttonsBox);
                }
            }
        });
    }

    private void setupEventHandlers() {
        addFeeButton.setOnAction(event -> addNewFeeItem());
        printInvoiceButton.setOnAction(event -> printInvoice());
        closeButton.setOnAction(event -> closeWindow());
    }

    /**
     * Entry point for the opener; call it after the FXML is loaded, because updateDisplay uses the
     * injected labels and the list made in initialize.
     */
    public void setLawsuitFeeSummary(LawsuitFeeSummary summary) {
        this.lawsuitFeeSummary = summary;
        updateDisplay();
    }

    /**
     * Labels first take the summary's own values; when the summary has no item list, loadFeeItems
     * fetches one and rewrites the labels from fresh data.
     */
    private void updateDisplay() {
        if (lawsuitFeeSummary == null) return;
        
        // Update case info
        caseInfoLabel.setText(lawsuitFeeSummary.getCaseDisplayName() + " - " + lawsuitFeeSummary.getClientName());
        
        // Update summary cards
        totalFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getTotalFees(), AppSettings.getCurrency()));
        paidFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getPaidFees(), AppSettings.getCurrency()));
        remainingFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getRemainingFees(), AppSettings.getCurrency()));
        itemsCountLabel.setText(String.valueOf(lawsuitFeeSummary.getItemsCount()));
        
        // Load fee items
        if (lawsuitFeeSummary.getFeeItems() != null) {
            feeItems.setAll(lawsuitFeeSummary.getFeeItems());
        } else {
            loadFeeItems();
        }
        
        feeItemsTable.setItems(feeItems);
    }

    /**
     * Reloads the items by lawsuit id, replaces the table contents, stores them on the summary and
     * refreshes the labels. On SQLException an error alert is shown, and anything set before the
     * failing call stays as it is.
     */
    private void loadFeeItems() {
        try {
            List<LawsuitFeeItem> items = legalDAO.getLawsuitFeeItemsByLawsuitId(lawsuitFeeSummary.getLawsuitId());
            feeItems.setAll(items);
            lawsuitFeeSummary.setFeeItems(items);
            // Paid stays the lawsuit's payments, as the fees list opens this window with, not the
            // items marked paid that setFeeItems counts.
            lawsuitFeeSummary.setPaidFees(legalDAO.getPaidFeesForLawsuit(lawsuitFeeSummary.getLawsuitId()));
            updateSummaryLabels();
        } catch (SQLException e) {
            showErrorAlert("خطأ في تحميل البيانات", "حدث خطأ أثناء تحميل بنود الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Same formatting as updateDisplay, without the case label or the table, so totals refresh
     * after each reload.
     */
    private void updateSummaryLabels() {
        totalFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getTotalFees(), AppSettings.getCurrency()));
        paidFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getPaidFees(), AppSettings.getCurrency()));
        remainingFeesLabel.setText(String.format("%.2f %s", lawsuitFeeSummary.getRemainingFees(), AppSettings.getCurrency()));
        itemsCountLabel.setText(String.valueOf(lawsuitFeeSummary.getItemsCount()));
    }

    /**
     * Opens the add dialog for this lawsuit, passing its id, display name and client id.
     * showAndWait blocks until the dialog closes, and the reload then runs whether the user saved
     * or cancelled. A load failure only shows an alert.
     */
    private void addNewFeeItem() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-fee.fxml"));
            Parent root = loader.load();
            
            AddLawsuitFeeController controller = loader.getController();
            controller.setLawsuitInfo(lawsuitFeeSummary.getLawsuitId(), 
                                    lawsuitFeeSummary.getCaseDisplayName(), 
                                    lawsuitFeeSummary.getClientId());
            
            Stage stage = new Stage();
            stage.setTitle("إضافة أتعاب جديدة");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            
            // Refresh data
            loadFeeItems();
            
        } catch (IOException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الأتعاب: " + e.getMessage());
        }
    }

    /**
     * The dialog receives the same item object the table shows; the reload afterwards replaces it
     * with new objects from the database.
     */
    private void editFeeItem(LawsuitFeeItem item) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-fee.fxml"));
            Parent root = loader.load();
            
            EditLawsuitFeeController controller = loader.getController();
            controller.setFeeItem(item);
            
            Stage stage = new Stage();
            stage.setTitle("تعديل بند الأتعاب");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            
            // Refresh data
            loadFeeItems();
            
        } catch (IOException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة تعديل الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Deletion runs only when the user presses OK; Cancel or closing the dialog leaves the item
     * and table untouched. The confirmation shows the description and the formatted amount so the
     * user can check the row.
     */
    private void deleteFeeItem(LawsuitFeeItem item) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف بند الأتعاب");
        confirmAlert.setContentText("هل أنت متأكد من حذف هذا البند؟\n\n" + 
                                   item.getDescription() + "\n" +
                                   String.format("%.2f %s", item.getAmount(), AppSettings.getCurrency()));
        
        Optional<ButtonType> result = confirmAlert.showAndWait();
        
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // Deletes by item id, then reloads so totals and the item count drop with it.
                legalDAO.deleteLawsuitFeeItem(item.getItemId());
                showInfoAlert("تم الحذف", "تم حذف بند الأتعاب بنجاح.");
                loadFeeItems();
            } catch (SQLException e) {
                showErrorAlert("خطأ في الحذف", "حدث خطأ أثناء حذف بند الأتعاب: " + e.getMessage());
            }
        }
    }

    /**
     * The status is set on the item before the call because updateLawsuitFeeItem takes the whole
     * item; for example a deferred or cancelled item becomes paid, and a paid item becomes due.
     */
    private void toggleItemStatus(LawsuitFeeItem item) {
        // Paid items become due; every other status becomes paid
        String newStatus;
        if ("مدفوع".equals(item.getStatus())) {
            newStatus = "مستحق";
        } else {
            newStatus = "مدفوع";
        }
        
        try {
            item.setStatus(newStatus);
            legalDAO.updateLawsuitFeeItem(item);
            showInfoAlert("تم التحديث", "تم تغيير حالة البند إلى: " + newStatus);
            loadFeeItems();
        } catch (SQLException e) {
            showErrorAlert("خطأ في التحديث", "حدث خطأ أثناء تحديث حالة البند: " + e.getMessage());
        }
    }

    /**
     * Checks that there is a summary and at least one item, asks for a target file, then hands the
     * summary and the table's current items to LawsuitInvoiceGenerator. Failures from the
     * generator or the dialog show an alert instead of propagating.
     */
    private void printInvoice() {
        try {
            if (lawsuitFeeSummary == null) {
                showErrorAlert("خطأ", "لا توجد بيانات قضية لطباعة الفاتورة.");
                return;
            }
            
            if (feeItems.isEmpty()) {
                showErrorAlert("لا توجد بيانات", "لا توجد بنود أتعاب لهذه القضية لإنشاء فاتورة.");
                return;
            }
            
            // Allow user to choose where to save the invoice
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("حفظ فاتورة أتعاب القضية");
            
            // The file name combines the case number with slashes turned into dashes, so "45/7"
            // becomes "45-7" and the name cannot be read as a folder path, followed by today's
            // date in ISO form.
            String fileName = String.format("فاتورة-قضية-%s-%s.pdf", 
                lawsuitFeeSummary.getCaseNumber().replace("/", "-"),
                LocalDate.now().toString());
            fileChooser.setInitialFileName(fileName);
            
            // Add PDF extension filter
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("PDF Files (*.pdf)", "*.pdf")
            );
            
            // The window from closeButton's scene owns the save dialog; a null result means the
            // user cancelled and nothing is written.
            File file = fileChooser.showSaveDialog(closeButton.getScene().getWindow());
            
            if (file != null) {
                // Generate PDF invoice
                LawsuitInvoiceGenerator.generateLawsuitInvoice(file, lawsuitFeeSummary, feeItems);
                
                showInfoAlert("تم إنشاء الفاتورة", 
                    "تم إنشاء فاتورة أتعاب القضية وحفظها بنجاح في:\n" + file.getAbsolutePath());
            }
            
        } catch (IOException e) {
            // IOException gets a PDF-specific message; any other exception falls to the generic
            // handler below.
            showErrorAlert("خطأ في إنشاء الفاتورة", 
                "حدث خطأ أثناء إنشاء ملف PDF: " + e.getMessage());
        } catch (Exception e) {
            showErrorAlert("خطأ غير متوقع", 
                "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    /**
     * The window is found through closeButton's scene, since the controller keeps no reference to
     * its own Stage.
     */
    private void closeWindow() {
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Blocks until dismissed; the null header leaves only the title and message.
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Like showInfoAlert but with the error icon; callers continue only after the user closes it.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
