/*
 * Lists the awarded fees of one lawsuit and lets the user collect a fee or switch where its money
 * goes. setLawsuit sets the case, shows its number and subject and loads the fees into the
 * observable list behind the table. handleCollect marks the selected fee fully collected and, in
 * the same transaction, adds a lawsuit fee line, positive for office fees and negative for fees
 * deducted from the client. handleToggleDisposal flips the selected fee between "OFFICE" and
 * "DEDUCT" and saves it. After each change the list is reloaded from the DAO, and only a
 * successful collection runs the save callback.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AwardedFee;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.utilities.DatabaseManager;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class AwardedFeeDialogController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private TableView<AwardedFee> awardedFeesTable;
    @FXML private TableColumn<AwardedFee, String> amountColumn;
    @FXML private TableColumn<AwardedFee, String> dateColumn;
    @FXML private TableColumn<AwardedFee, String> statusColumn;
    @FXML private TableColumn<AwardedFee, String> disposalColumn;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final ObservableList<AwardedFee> awardedFees = FXCollections.observableArrayList();

    private Lawsuit lawsuit;
    private Runnable onSaveCallback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The table is bound to awardedFees once, so later setAll calls refresh it without
        // rebinding.
        awardedFeesTable.setItems(awardedFees);
        // Amounts use two decimals, so 1500 shows as "1500.00", with the default locale's decimal
        // separator.
        amountColumn.setCellValueFactory(cellData -> new SimpleStringProperty(String.format("%.2f", cellData.getValue().getAmount())));
        dateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAwardedDate() != null ? cellData.getValue().getAwardedDate().toString() : "-"));
        statusColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCollectionStatus()));
        // Only the exact value "OFFICE" shows the office label; any other value, null included,
        // shows the client-deduction label.
        disposalColumn.setCellValueFactory(cellData -> new SimpleStringProperty("OFFICE".equals(cellData.getValue().getDisposalType()) ? "تؤول للمكتب" : "تخصم من مستحقات الموكل"));
    }

    /**
     * Must run after initialize; the lawsuit must be non-null, and a null number or subject prints
     * as "null" in the label.
     */
    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        recordInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + " - " + lawsuit.getCaseSubject());
        loadAwardedFees();
    }

    public void setOnSaveCallback(Runnable callback) {
        this.onSaveCallback = callback;
    }

    private void loadAwardedFees() {
        try {
            // setAll replaces the whole list with the DAO result, so the table always mirrors the
            // database after a save.
            awardedFees.setAll(legalDAO.getAwardedFeesByLawsuitId(lawsuit.getId()));
        } catch (SQLException e) {
            showError("خطأ في التحميل", e.getMessage());
        }
    }

    @FXML
    private void handleCollect() {
        AwardedFee selected = awardedFeesTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError("خطأ", "يرجى اختيار بند أتعاب محكوم بها");
            return;
        }

        // A fee already fully collected is refused, so the same amount cannot produce a second fee
        // line.
        if (selected.isFullyCollected()) {
            showError("خطأ", "تم تحصيل هذا البند بالفعل");
            return;
        }

        try {
            // Read before setCollectedAmount overwrites the collected value, so the fee line
            // carries only the part still owed: if this returns 600, an office fee adds +600 and a
            // deducted fee adds −600.
            double remaining = selected.getRemainingAmount();
            selected.setCollectedAmount(selected.getAmount());
            selected.setCollectionStatus("محصلة");
            // The fee row and its fee line are written in one transaction, so a failed insert
            // leaves the fee uncollected and it can be collected again.
            DatabaseManager.beginTransaction();
            legalDAO.updateAwardedFee(selected);

            if ("OFFICE".equals(selected.getDisposalType())) {
                LawsuitFeeItem item = new LawsuitFeeItem();
                item.setLawsuitId(lawsuit.getId());
                item.setClientId(lawsuit.getClientId());
                item.setDescription("أتعاب محكوم بها محصلة");
                item.setAmount(remaining);
                item.setItemDate(LocalDate.now());
                item.setCategory("أتعاب محكوم بها");
                item.setStatus("مستحق");
                item.setFeeLineType("AWARDED_FEE");
                legalDAO.addLawsuitFeeItem(item);
            } else {
                LawsuitFeeItem item = new LawsuitFeeItem();
                item.setLawsuitId(lawsuit.getId());
                item.setClientId(lawsuit.getClientId());
                item.setDescription("خصم أتعاب محكوم بها من مستحقات الموكل");
                item.setAmount(-remaining);
                item.setItemDate(LocalDate.now());
                item.setCategory("أتعاب محكوم بها");
                item.setStatus("مستحق");
                item.setFeeLineType("AWARDED_FEE_DEDUCT");
                legalDAO.addLawsuitFeeItem(item);
            }
            DatabaseManager.commitTransaction();

            loadAwardedFees();
            // Runs only after the commit and reload, so the opener refreshes only when the
            // collection was saved.
            if (onSaveCallback != null) onSaveCallback.run();
        } catch (SQLException e) {
            DatabaseManager.rollbackTransaction();
            // The reload drops the in-memory fee that was marked collected above.
            loadAwardedFees();
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleToggleDisposal() {
        AwardedFee selected = awardedFeesTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError("خطأ", "يرجى اختيار بند");
            return;
        }
        // Anything other than "OFFICE", null included, becomes "OFFICE", and "OFFICE" becomes
        // "DEDUCT"; this changes only fees not yet collected, since collected ones already have
        // their fee line.
        selected.setDisposalType("OFFICE".equals(selected.getDisposalType()) ? "DEDUCT" : "OFFICE");
        try {
            legalDAO.updateAwardedFee(selected);
            loadAwardedFees();
        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleClose() {
        closeWindow();
    }

    private void closeWindow() {
        Stage stage = (Stage) awardedFeesTable.getScene().getWindow();
        // The stage comes from the table's scene, so this assumes the dialog is still showing.
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation lays the Arabic messages out correctly; the header is null so
        // only the content text shows.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
