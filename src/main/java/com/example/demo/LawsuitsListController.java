/*
 * Lists lawsuits in a table fed by a FilteredList over allLawsuits, so filtering never drops
 * loaded data. loadLawsuits fetches in a background task, replaces allLawsuits and reapplies the
 * filter. The filter combines an optional responsible-lawyer restriction with a case-insensitive
 * text search, and refreshes the count label. Double-clicking a row or pressing the open button
 * shows the details screen in a modal window, and closing that window triggers a fresh load. The
 * back button either closes this window or swaps the main view into it.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * قائمة القضايا: عرض كل القضايا مع البحث النصي وفتح تفاصيل القضية.
 */
public class LawsuitsListController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitsListController.class);

    @FXML private VBox rootPane;
    @FXML private TextField searchField;
    @FXML private Label countLabel;
    @FXML private TableView<Lawsuit> lawsuitsTable;
    @FXML private TableColumn<Lawsuit, String> caseCodeColumn;
    @FXML private TableColumn<Lawsuit, String> caseNumberColumn;
    @FXML private TableColumn<Lawsuit, String> clientColumn;
    @FXML private TableColumn<Lawsuit, String> caseTypeColumn;
    @FXML private TableColumn<Lawsuit, String> caseSubjectColumn;
    @FXML private TableColumn<Lawsuit, String> registrationDateColumn;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Holds the full result of the last load. The table shows only filteredLawsuits, which starts
     * with a pass-all predicate.
     */
    private final ObservableList<Lawsuit> allLawsuits = FXCollections.observableArrayList();
    private final FilteredList<Lawsuit> filteredLawsuits = new FilteredList<>(allLawsuits, l -> true);
    /**
     * Null means no lawyer restriction.
     */
    private Integer lawyerId;

    @FXML
    public void initialize() {
        caseCodeColumn.setCellValueFactory(c -> new SimpleStringProperty(nz(c.getValue().getCaseCode())));
        caseNumberColumn.setCellValueFactory(c -> new SimpleStringProperty(caseNumberText(c.getValue())));
        clientColumn.setCellValueFactory(c -> new SimpleStringProperty(clientName(c.getValue())));
        caseTypeColumn.setCellValueFactory(c -> new SimpleStringProperty(nz(c.getValue().getCaseType())));
        caseSubjectColumn.setCellValueFactory(c -> new SimpleStringProperty(nz(c.getValue().getCaseSubject())));
        registrationDateColumn.setCellValueFactory(c -> new SimpleStringProperty(
                DateManager.getInstance().formatDate(c.getValue().getCaseRegistrationDate())));

        lawsuitsTable.setItems(filteredLawsuits);
        lawsuitsTable.setRowFactory(tv -> {
            TableRow<Lawsuit> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Needs a double click on a row that holds a lawsuit; clicks on empty filler rows
                // are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openLawsuitDetailsView(row.getItem());
                }
            });
            return row;
        });

        // The filter is rebuilt on every keystroke.
        searchField.textProperty().addListener((obs, oldV, newV) -> applyFilter());
        loadLawsuits();
    }

    private void loadLawsuits() {
        BackgroundTask
                .<List<Lawsuit>>of(() -> {
                    try {
                        return legalDAO.getAllLawsuits();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .named("تحميل قائمة القضايا")
                .onSuccess(list -> {
                    allLawsuits.setAll(list);
                    // Needed even though the FilteredList tracks allLawsuits, because the count
                    // label is updated only in applyFilter.
                    applyFilter();
                })
                .onError(e -> ErrorDialog.showUnexpected("خطأ في تحميل القضايا", e))
                .run();
    }

    private void applyFilter() {
        // Trimmed and lower-cased once, so "  ABC " becomes "abc".
        String query = searchField.getText() != null ? searchField.getText().trim().toLowerCase() : "";
        // A lawsuit passes when the lawyer check holds and the query is empty or appears anywhere
        // in code, number, client, type, subject and court joined by single spaces. Because of
        // that joining, code "X1" and number "5/2020" give "x1 5/2020 …", which the query "1 5"
        // also matches.
        filteredLawsuits.setPredicate(l -> (lawyerId == null || lawyerId.equals(l.getResponsibleLawyerId())) && (query.isEmpty()
                || (nz(l.getCaseCode()) + " " + caseNumberText(l) + " " + clientName(l) + " "
                + nz(l.getCaseType()) + " " + nz(l.getCaseSubject()) + " " + nz(l.getCourtName()))
                .toLowerCase().contains(query)));
        // Counts only the rows that passed the predicate.
        countLabel.setText("عدد القضايا: " + filteredLawsuits.size());
    }

    /** Shows only the lawsuits whose responsible lawyer this is, as the lawyer's card counts them. */
    public void setLawyerId(int lawyerId) {
        // No call here clears it back to null once it is set.
        this.lawyerId = lawyerId;
        applyFilter();
    }

    @FXML
    private void handleOpenDetails() {
        Lawsuit selected = lawsuitsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            openLawsuitDetailsView(selected);
        }
    }

    private void openLawsuitDetailsView(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();
            // The window is looked up when back is pressed, after the scene below is in place, so
            // the lambda can be created before the stage exists.
            controller.setOnBackCallback(() -> ((Stage) detailsRoot.getScene().getWindow()).close());
            controller.loadLawsuitDetails(lawsuit.getId());

            Stage detailsStage = new Stage();
            // Application-modal and owned by this list's window, so the list is blocked until the
            // details window closes.
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(rootPane.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية رقم: " + caseNumberText(lawsuit));
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            // An edit made there shows in the rows and the search once the window closes
            detailsStage.setOnHidden(e -> loadLawsuits());
            detailsStage.show();
        } catch (Exception e) {
            logger.error("Failed to load lawsuit details view", e);
            ErrorDialog.showUnexpected("تعذر فتح تفاصيل القضية", e);
        }
    }

    /** From the lawyers screen this view is its own window (closed); from the main window it goes back to the main view. */
    @FXML
    private void handleBack() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        if (stage.getOwner() != null) {
            stage.close();
            return;
        }
        showMainView(stage);
    }

    /** Puts the main view into the given window (the back step of the screens opened in the main window). */
    static void showMainView(Stage stage) {
        try {
            Parent root = new FXMLLoader(LawsuitsListController.class.getResource("/com/example/demo/main-view.fxml")).load();
            Scene scene = new Scene(root);
            // A fresh scene is built on each call, so the stylesheet and theme are applied to it
            // before it replaces the window's current scene.
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            WindowManager.setupWindow(stage);
            stage.show();
        } catch (Exception e) {
            logger.error("Error navigating back to main view", e);
            ErrorDialog.showUnexpected(e);
        }
    }

    private static String caseNumberText(Lawsuit l) {
        // "123" with year 2021 gives "123/2021". A null year gives "123", and a null number gives
        // "/2021".
        return nz(l.getCaseNumber()) + (l.getCaseYear() != null ? "/" + l.getCaseYear() : "");
    }

    private static String clientName(Lawsuit l) {
        // Returns an empty string when the lawsuit has no client, so the client column and the
        // search text never see null.
        return l.getClient() != null ? nz(l.getClient().getName()) : "";
    }

    private static String nz(String s) {
        // Turns null into an empty string so that concatenations for cells and search never
        // contain the word null.
        return s != null ? s : "";
    }
}
