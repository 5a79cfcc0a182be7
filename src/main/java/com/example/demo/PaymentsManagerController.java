/*
 * Shows and edits the payments of one client in a JavaFX window. initialize binds the table
 * columns and ties the delete button to the table selection. setClient must then be called before
 * any handler runs, because every handler reads currentClient. Each successful add or delete is
 * followed by refreshClientData, which reloads the client and its payments from LegalDAO, so the
 * fee summary and the table reflect the database rather than local edits. DAO errors are shown as
 * alert dialogs instead of being rethrown.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Payment;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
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

public class PaymentsManagerController {

    @FXML private Label clientNameLabel;
    @FXML private Label summaryLabel;
    @FXML private TableView<Payment> paymentsTable;
    @FXML private TableColumn<Payment, Double> amountCol;
    @FXML private TableColumn<Payment, String> dateCol;
    @FXML private TableColumn<Payment, String> notesCol;
    @FXML private Button deleteButton;

    private Client currentClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Backing list bound to paymentsTable in initialize; replacing its contents updates the table
     * rows without rebinding.
     */
    private final ObservableList<Payment> paymentsData = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        // ربط الأعمدة
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));
        // PropertyValueFactory looks up the named property on Payment through its property method
        // or getter, so renaming those accessors leaves the column empty without an error.
        notesCol.setCellValueFactory(new PropertyValueFactory<>("notes"));

        // تنسيق عرض التاريخ
        dateCol.setCellValueFactory(cellData -> {
            // Turns the date into year-month-day text, so the column shows and sorts a string, and
            // that string order still matches date order.
            return new SimpleStringProperty(
                    cellData.getValue().getPaymentDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            );
        });

        // ربط البيانات
        paymentsTable.setItems(paymentsData);

        // تفعيل/إلغاء تفعيل زر الحذف بناءً على الاختيار
        paymentsTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    // Disabled whenever nothing is selected; handleDeletePayment also returns
                    // early on a null selection.
                    deleteButton.setDisable(newSelection == null);
                });
    }

    /**
     * Entry point after the FXML is loaded: stores the client and triggers the first load; calling
     * any handler before this leaves currentClient null.
     */
    public void setClient(Client client) {
        this.currentClient = client;
        updateUI();
    }

    private void updateUI() {
        clientNameLabel.setText("إدارة الدفعات للعميل: " + currentClient.getName());
        refreshClientData();
    }

    private void refreshClientData() {
        try {
            // تحديث بيانات العميل (الأتعاب)
            this.currentClient = legalDAO.getClientById(this.currentClient.getId());
            // If the lookup returns null, the summary and the table keep their previous contents.
            if (this.currentClient != null) {
                // تحديث ملخص الدفعات
                String summary = String.format("الإجمالي: %.2f | المدفوع: %.2f | المتبقي: %.2f",
                        currentClient.getTotalFees(),
                        currentClient.getPaidFees(),
                        currentClient.getRemainingFees());
                summaryLabel.setText(summary);

                // تحديث جدول الدفعات
                List<Payment> payments = legalDAO.getPaymentsByClientId(currentClient.getId());
                // setAll replaces the whole list in one change, so no rows from a previous load
                // remain.
                paymentsData.setAll(payments);
            }
        } catch (SQLException e) {
            showError("خطأ في تحديث البيانات", e.getMessage());
        }
    }

    @FXML
    private void handleAddPayment() {
        // فتح المحاورة مباشرة
        PaymentDialog paymentDialog = new PaymentDialog(currentClient.getId());

        // تطبيق الثيم الحالي على الدايلوج
        ThemeManager.applyTheme(paymentDialog.getDialogPane().getScene());

        // Blocks until the dialog closes; an empty Optional, as when the dialog is cancelled,
        // skips saving entirely.
        Optional<Payment> result = paymentDialog.showAndWait();

        result.ifPresent(payment -> {
            try {
                legalDAO.addPayment(payment);
                showAlert(Alert.AlertType.INFORMATION, "نجاح", "تمت إضافة الدفعة بنجاح.");
                // إعادة تحميل البيانات لعرض التغييرات (المبلغ المدفوع والباقي)
                refreshClientData();
            } catch (SQLException e) {
                showError("خطأ في الحفظ", e.getMessage());
            }
        });
    }

    @FXML
    private void handleDeletePayment() {
        Payment selectedPayment = paymentsTable.getSelectionModel().getSelectedItem();
        if (selectedPayment == null) return;

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION, "هل أنت متأكد من حذف هذه الدفعة؟", ButtonType.YES, ButtonType.NO);
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    // Deletion goes by payment id; the selected row object is used only to read
                    // that id.
                    legalDAO.deletePayment(selectedPayment.getPaymentId());
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف الدفعة بنجاح.");
                    // إعادة تحميل البيانات لعرض التغييرات
                    refreshClientData();
                } catch (SQLException e) {
                    showError("خطأ في الحذف", e.getMessage());
                }
            }
        });
    }

    @FXML
    private void handleClose() {
        // Any node of this window would do; deleteButton is used only to reach the Stage that
        // holds it.
        Stage stage = (Stage) deleteButton.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, content);
    }

    private void showAlert(Alert.AlertType alertType, String title, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        // A null header text removes the header area, leaving only the title and the content.
        alert.setHeaderText(null);
        alert.setContentText(content);
        // جعل تنسيق الاتجاه من اليمين إلى اليسار (RTL) للرسائل العربية
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
