/*
 * A read-only details window for one judicial session and the lawsuit it belongs to. The caller
 * loads the FXML and then calls loadSessionDetails, which stores the session and, on the FX
 * thread, fetches the lawsuit by the session's lawsuit id. It then fills the labels and text
 * areas, showing a placeholder wherever a value is missing. The edit button opens the session form
 * modally; that form's save callback writes the session and its attachments through the DAO,
 * reloads this view and notifies onEditCallback. Every view access is null-checked, so the FXML
 * may omit any control.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Lawsuit;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class SelectLawsuitDialogController implements Initializable {

    @FXML private TextField searchField;
    @FXML private TableView<Lawsuit> lawsuitsTable;
    @FXML private TableColumn<Lawsuit, String> caseNumberCol;
    @FXML private TableColumn<Lawsuit, Integer> caseYearCol;
    @FXML private TableColumn<Lawsuit, String> courtCol;
    @FXML private TableColumn<Lawsuit, String> clientCol;
    @FXML private Button selectBtn;
    @FXML private Button cancelBtn;

    private LegalDAO legalDAO;
    /**
     * Master copy of every lawsuit from the DAO; the table only ever shows filtered copies built
     * from it, so filtering never loses rows.
     */
    private ObservableList<Lawsuit> allLawsuits;
    private Lawsuit selectedLawsuit;
    /**
     * Id of a lawsuit to hide from the list; the default -1 hides nothing unless a lawsuit
     * actually has id -1.
     */
    private int currentLawsuitIdToExclude = -1;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The list must exist before loadData fills it, and the columns must be set up before rows
        // are shown; loadData already filters once using the empty search field.
        legalDAO = new LegalDAOImpl();
        allLawsuits = FXCollections.observableArrayList();

        setupTableColumns();
        loadData();
        setupSearchFilter();

        // Disable select button initially
        selectBtn.setDisable(true);

        // Enable select button when a lawsuit is selected
        lawsuitsTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    // Keeps the select button disabled whenever no row is selected, so
                    // handleSelect normally reads a non-null item.
                    selectBtn.setDisable(newSelection == null);                }
        );
    }

    /**
     * Meant to be called by the opener after FXML loading, because initialize has already filtered
     * with the default -1; re-filtering applies the exclusion at once.
     */
    public void setExcludedLawsuitId(int excludeId) {
        this.currentLawsuitIdToExclude = excludeId;
        filterTableData(); // Re-filter to exclude the specified lawsuit
    }

    private void setupTableColumns() {
        caseNumberCol.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        caseYearCol.setCellValueFactory(new PropertyValueFactory<>("caseYear"));
        courtCol.setCellValueFactory(new PropertyValueFactory<>("courtName"));
        // The client name sits on a nested object, so it is computed per row instead of by
        // property name; rows with no client or null client show an empty cell.
        clientCol.setCellValueFactory(cellData -> {
            Lawsuit lawsuit = cellData.getValue();
            if (lawsuit != null && lawsuit.getClient() != null) {
                return new SimpleStringProperty(lawsuit.getClient().getName());
            }
            return new SimpleStringProperty("");
        });
    }

    private void loadData() {
        try {
            List<Lawsuit> lawsuits = legalDAO.getAllLawsuits();
            allLawsuits.setAll(lawsuits);
            filterTableData(); // Apply filter and exclusion
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setupSearchFilter() {
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filterTableData();
        });
    }

    private void filterTableData() {
        // Lower-cased and trimmed once so every field comparison is case-insensitive and ignores
        // surrounding spaces; an empty result matches every non-excluded row.
        String searchText = searchField.getText() == null ? "" : searchField.getText().toLowerCase().trim();

        // Filter and exclude the current lawsuit
        List<Lawsuit> filteredList = allLawsuits.stream()
                .filter(lawsuit -> lawsuit.getId() != currentLawsuitIdToExclude)
                .filter(lawsuit -> {
                    if (searchText.isEmpty()) {
                        return true;
                    }
                    boolean matchCaseNumber = lawsuit.getCaseNumber() != null && lawsuit.getCaseNumber().toLowerCase().contains(searchText);
                    // The year is matched as digits, e.g. the search text " 2023 " becomes "2023"
                    // and matches a lawsuit whose case year is 2023; the text "02" would match it
                    // too.
                    boolean matchCaseYear = lawsuit.getCaseYear() != null && String.valueOf(lawsuit.getCaseYear()).contains(searchText);
                    boolean matchCourt = lawsuit.getCourtName() != null && lawsuit.getCourtName().toLowerCase().contains(searchText);
                    boolean matchClient = lawsuit.getClient() != null && lawsuit.getClient().getName() != null && lawsuit.getClient().getName().toLowerCase().contains(searchText);

                    return matchCaseNumber || matchCaseYear || matchCourt || matchClient;
                })
                .collect(Collectors.toList());

        // A fresh list is installed on every filter pass rather than mutating the shown one.
        lawsuitsTable.setItems(FXCollections.observableArrayList(filteredList));
    }

    @FXML
    private void handleSelect(ActionEvent event) {
        selectedLawsuit = lawsuitsTable.getSelectionModel().getSelectedItem();
        closeDialog();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        selectedLawsuit = null; // No selection
        closeDialog();
    }

    private void closeDialog() {
        // Both buttons share one window, so the cancel button is used to find it whichever action
        // triggered the close.
        Stage stage = (Stage) cancelBtn.getScene().getWindow();
        stage.close();
    }

    /**
     * Read by the opener after the window closes; it stays null after cancel or when the window is
     * closed by other means.
     */
    public Lawsuit getSelectedLawsuit() {
        return selectedLawsuit;
    }
}
