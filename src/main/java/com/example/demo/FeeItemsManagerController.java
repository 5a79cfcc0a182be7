/*
 * Backs a JavaFX window that lists one client's fee items in a table and lets the user add, edit
 * and delete them. setClient must be called after initialize has bound the table. It stores the
 * client and calls updateUI, which reloads the rows from LegalDAO into the list shown by the table
 * and re-reads the client to refresh the totals label. Add and edit both go through
 * showFeeItemDialog. Each successful save or delete ends in updateUI, so the table and the summary
 * are reloaded from the database.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.FeeItem;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class FeeItemsManagerController {

    @FXML private Label clientNameLabel;
    @FXML private Label feesSummaryLabel;
    @FXML private TableView<FeeItem> feeItemsTable;
    @FXML private TableColumn<FeeItem, String> descriptionCol;
    @FXML private TableColumn<FeeItem, Double> amountCol;
    @FXML private TableColumn<FeeItem, String> dateCol;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button closeButton;

    /**
     * Set by setClient and replaced in updateFeesSummary by a fresh copy read from the database.
     * Every DAO call here uses its id, so the handlers expect setClient to have been called first.
     */
    private Client currentClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * The table is given this list once, in initialize. Later reloads replace its contents with
     * setAll rather than swapping in a new list, so the table keeps showing it.
     */
    private final ObservableList<FeeItem> feeItemsData = FXCollections.observableArrayList();

    private final java.time.format.DateTimeFormatter dateFormatter =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @FXML
    public void initialize() {
        // Bind columns
        descriptionCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        // PropertyValueFactory finds the named property or getter on FeeItem by reflection at
        // runtime. If that getter is renamed, the cells go blank instead of the code failing to
        // compile.
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));
        // Show the item date as formatted text, or empty when missing
        dateCol.setCellValueFactory(cellData -> {
            LocalDate date = cellData.getValue().getItemDate();
            return new SimpleStringProperty(date != null ? date.format(dateFormatter) : "");
        });

        // Set up listener for table selection to update button states
        feeItemsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            // A null newSelection means no row is selected, which disables both buttons. Edit and
            // delete are therefore only clickable while a row is chosen.
            boolean isItemSelected = newSelection != null;
            editButton.setDisable(!isItemSelected);
            deleteButton.setDisable(!isItemSelected);
        });

        feeItemsTable.setItems(feeItemsData);
    }

    /**
     * Sets the client for which fee items are being managed and updates the UI.
     * @param client The client whose fee items will be managed.
     */
    public void setClient(Client client) {
        this.currentClient = client;
        updateUI();
    }

    private void updateUI() {
        // Returns without touching the labels or the table when no client has been set, for
        // example after setClient(null).
        if (currentClient == null) return;

        clientNameLabel.setText("إدارة بنود الأتعاب للعميل: " + currentClient.getName());

        loadFeeItems();
        updateFeesSummary(); // This method will refresh the client object
    }

    private void loadFeeItems() {
        try {
            List<FeeItem> items = legalDAO.getFeeItemsByClientId(currentClient.getId());
            // Replaces all rows in one change. If the query throws, the rows from the previous
            // load stay on screen and only an error alert is shown.
            feeItemsData.setAll(items);
        } catch (SQLException e) {
            showError("خطأ في تحميل بنود الأتعاب", "حدث خطأ أثناء جلب البيانات من قاعدة البيانات: " + e.getMessage());
        }
    }

    private void updateFeesSummary() {
        // Refresh client data from the database to get the latest fee summary
        try {
            Client updatedClient = legalDAO.getClientById(currentClient.getId());
            // If the client can no longer be found, the label keeps its previous text and
            // currentClient is not replaced.
            if (updatedClient != null) {
                this.currentClient = updatedClient; // Update local client object
                // Each amount is shown with two decimals. For example, totals of 1500, 500 and
                // 1000 appear as 1500.00, 500.00 and 1000.00. The totals come from the client
                // record rather than being summed from the table rows.
                String summary = String.format("الإجمالي: %.2f | المدفوع: %.2f | المتبقي: %.2f",
                        currentClient.getTotalFees(),
                        currentClient.getPaidFees(),
                        currentClient.getRemainingFees());
                feesSummaryLabel.setText(summary);
            }
        } catch (SQLException e) {
            feesSummaryLabel.setText("لا يمكن تحميل الملخص المالي.");
        }
    }


    @FXML
    private void handleAddButton() {
        // Passing null tells showFeeItemDialog that a new item is being created rather than an
        // existing one edited.
        showFeeItemDialog(null);
    }

    @FXML
    private void handleEditButton() {
        FeeItem selectedItem = feeItemsTable.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            showFeeItemDialog(selectedItem);
        }
    }

    private void showFeeItemDialog(FeeItem feeItem) {
        // The dialog receives null in add mode and the selected row's object in edit mode.
        FeeItemDialog dialog = new FeeItemDialog(feeItem);

        // Apply theme before showing the dialog
        ThemeManager.applyTheme(dialog.getDialogPane().getScene());

        // If we are adding a new item, we need to set the client ID
        if (feeItem == null) {
            // Set the client ID for the new item once the dialog window is shown
            dialog.getDialogPane().getScene().getWindow().setOnShown(e ->
                    dialog.currentFeeItem.setClientId(currentClient.getId())
            );
        }

        // Blocks until the dialog closes. An empty result, for example after cancelling, saves
        // nothing and skips the refresh.
        Optional<FeeItem> result = dialog.showAndWait();

        result.ifPresent(updatedItem -> {
            try {
                // The choice between insert and update rests on the returned item's id, not on
                // whether feeItem was null. An id of 0 inserts, while any other id, say 17,
                // updates that row.
                if (updatedItem.getItemId() == 0) { // It's a new item
                    legalDAO.addFeeItem(updatedItem);
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تمت إضافة البند بنجاح.");
                } else { // It's an existing item
                    legalDAO.updateFeeItem(updatedItem);
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم تعديل البند بنجاح.");
                }
                // Runs only after the DAO call returned without an exception, so a failed save
                // leaves the table and summary as they were.
                updateUI(); // Refresh table and summary
            } catch (SQLException e) {
                showError("خطأ في قاعدة البيانات", "فشلت عملية الحفظ: " + e.getMessage());
            }
        });
    }

    @FXML
    private void handleDeleteButton() {
        FeeItem selectedItem = feeItemsTable.getSelectionModel().getSelectedItem();
        // Kept even though the delete button is disabled without a selection, so the handler stays
        // valid however it is invoked.
        if (selectedItem == null) {
            showAlert(Alert.AlertType.WARNING, "لم يتم تحديد بند", "الرجاء تحديد البند الذي تود حذفه من الجدول.");
            return;
        }

        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.setTitle("تأكيد الحذف");
        confirmation.setHeaderText("هل أنت متأكد من حذف البند التالي؟");
        confirmation.setContentText("الوصف: " + selectedItem.getDescription() + "\nالمبلغ: " + selectedItem.getAmount());

        Optional<ButtonType> result = confirmation.showAndWait();
        // Deletes only when OK was pressed. Closing the dialog or pressing another button leaves
        // the item in place.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteFeeItem(selectedItem.getItemId());
                showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف البند بنجاح.");
                updateUI(); // Refresh table and summary
            } catch (SQLException e) {
                showError("خطأ في الحذف", "حدث خطأ أثناء حذف البند: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleCloseButton() {
        // Find the stage and close it
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, content);
    }

    private void showAlert(Alert.AlertType alertType, String title, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        // A null header leaves only the title and content text in the alert.
        alert.setHeaderText(null);
        alert.setContentText(content);
        // Apply RTL layout
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Modal: the caller continues only after the user dismisses the alert.
        alert.showAndWait();
    }
}
