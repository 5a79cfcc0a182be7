package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.HijriDatePicker;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML private BorderPane rootPane;
    @FXML private ListView<Client> clientListView;
    @FXML private VBox clientCasesContainer;
    @FXML private VBox clientDetailsPane;
    @FXML private VBox placeholderPane;
    @FXML private TilePane attachmentsContainer;
    @FXML private Label attachmentCountLabel;
    @FXML private Label clientNameDetailsLabel;
    @FXML private Label clientPhoneDetailsLabel;
    @FXML private Label clientAddressDetailsLabel;
    @FXML private Label clientSecondaryPhoneDetailsLabel;
    @FXML private Label clientEmailDetailsLabel;
    @FXML private Label clientTypeDetailsLabel;
    @FXML private Label clientNationalIdDetailsLabel;
    @FXML private Label clientCommercialRegisterDetailsLabel;
    @FXML private Label clientMaritalStatusDetailsLabel;
    @FXML private Label clientSourceDetailsLabel;
    @FXML private Label clientIdIssuingAuthorityDetailsLabel;
    @FXML private Label clientTaxCardDetailsLabel;
    @FXML private Label clientCreatedDateDetailsLabel;
    @FXML private HBox caseNavigationBox;
    @FXML private Label caseCounterLabel;
    @FXML private TextField searchField;
    @FXML private Button prevCaseButton;
    @FXML private Button nextCaseButton;
    @FXML private Button openAttachmentFolderButton;
    @FXML private ProgressIndicator listLoadingIndicator;
    @FXML private HBox filesDisplayBox;
    private final ObservableList<Client> displayedClients = FXCollections.observableArrayList();
    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private List<Lawsuit> selectedClientCases = new ArrayList<>();
    /**
     * -1 means no case is shown; otherwise it is a valid index into selectedClientCases.
     */
    private int currentCaseDisplayIndex = -1;
    private int currentOffset = 0;
    private boolean isLoading = false;
    private boolean hasMoreClients = true;
    private String currentSearchTerm = "";
    private Timeline searchDelayTimeline;
    private Timeline scrollCheckTimeline;
    /**
     * Opens a modal form prefilled from the report; only the save button produces a result, which
     * is then written through the DAO and the case view is refreshed. Errors opening the form and
     * errors saving are reported separately.
     */
    private void editPoliceReport(PoliceReport report) {
        try {
            Dialog<PoliceReport> dialog = new Dialog<>();
            dialog.setTitle("تعديل محضر الشرطة");
            dialog.setHeaderText("تعديل بيانات المحضر رقم: " + getDisplayValue(report.getReportNumber()));

            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.getStylesheets().add(
                    getClass().getResource("/com/example/demo/css/components/dialogs.css").toExternalForm()
            );
            dialogPane.setPrefWidth(600);

            VBox mainLayout = new VBox(15);
            mainLayout.setPadding(new javafx.geometry.Insets(20));
            mainLayout.getStyleClass().add("dialog-content");

            GridPane grid = new GridPane();
            grid.setHgap(15);
            grid.setVgap(10);

            // A 25/75 split keeps labels in a narrow first column and inputs in the wide second
            // one.
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(25);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(75);
            grid.getColumnConstraints().addAll(col1, col2);

            TextField reportNumberField = new TextField(report.getReportNumber());
            HijriDatePicker reportDatePicker = new HijriDatePicker(report.getReportDate());
            TextField policeStationField = new TextField(report.getPoliceStation());
            TextField officerNameField = new TextField(report.getOfficerName());
            HijriDatePicker incidentDatePicker = new HijriDatePicker();
            // The incident value holds a date and time, but the picker takes only the date part,
            // and a missing value leaves the picker empty.
            if (report.getIncidentDateTime() != null) {
                incidentDatePicker.setValue(report.getIncidentDateTime().toLocalDate());
            }
            TextField initialReportNumberField = new TextField(report.getInitialReportNumber());
            TextField dispatchNumberField = new TextField(report.getDispatchNumber());
            TextField administrativeNumberField = new TextField(report.getAdministrativeNumber());
            TextField primaryCaseNumberField = new TextField(report.getPrimaryCaseNumber());
            TextArea incidentDescriptionArea = new TextArea(report.getIncidentDescription());
            incidentDescriptionArea.setPrefRowCount(3);
            incidentDescriptionArea.setWrapText(true);
            TextArea notesArea = new TextArea(report.getNotes());
            notesArea.setPrefRowCount(3);
            notesArea.setWrapText(true);

            grid.add(new Label("رقم المحضر:"), 0, 0);
            grid.add(reportNumberField, 1, 0);
            grid.add(new Label("تاريخ المحضر:"), 0, 1);
            grid.add(reportDatePicker, 1, 1);
            grid.add(new Label("قسم الشرطة:"), 0, 2);
            grid.add(policeStationField, 1, 2);
            grid.add(new Label("اسم الضابط:"), 0, 3);
            grid.add(officerNameField, 1, 3);
            grid.add(new Label("تاريخ الحادث:"), 0, 4);
            grid.add(incidentDatePicker, 1, 4);
            grid.add(new Label("الرقم الأولي:"), 0, 5);
            grid.add(initialReportNumberField, 1, 5);
            grid.add(new Label("رقم الصادر:"), 0, 6);
            grid.add(dispatchNumberField, 1, 6);
            grid.add(new Label("الرقم الإداري:"), 0, 7);
            grid.add(administrativeNumberField, 1, 7);
            grid.add(new Label("رقم القضية الأساسي:"), 0, 8);
            grid.add(primaryCaseNumberField, 1, 8);
            grid.add(new Label("وصف الحادث:"), 0, 9);
            grid.add(incidentDescriptionArea, 1, 9);
            grid.add(new Label("ملاحظات:"), 0, 10);
            grid.add(notesArea, 1, 10);

            mainLayout.getChildren().addAll(grid);
            dialogPane.setContent(mainLayout);

            ButtonType saveButtonType = new ButtonType("حفظ التعديلات", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialogPane.getButtonTypes().addAll(saveButtonType, cancelButtonType);

            dialog.setResultConverter(buttonType -> _lambda$editPoliceReport$107(saveButtonType, report,
                    reportNumberField, reportDatePicker, policeStationField, officerNameField,
                    incidentDatePicker, initialReportNumberField, dispatchNumberField,
                    administrativeNumberField, primaryCaseNumberField, incidentDescriptionArea,
                    notesArea, buttonType));

            // showAndWait blocks until the dialog closes, so the update below runs only after the
            // user chooses.
            Optional<PoliceReport> result = dialog.showAndWait();

            result.ifPresent(updatedReport -> {
                try {
                    legalDAO.updatePoliceReport(updatedReport);
                    // The display is refreshed by the report's case ID so the card shows the saved
                    // values.
                    refreshCaseDisplay(updatedReport.getCaseId());
                    showSuccessAlert("تم التحديث", "تم تحديث محضر الشرطة بنجاح");
                } catch (Exception e) {
                    showErrorAlert("خطأ في التحديث", "فشل تحديث محضر الشرطة: " + e.getMessage());
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة تعديل المحضر: " + e.getMessage());
            e.printStackTrace();
        }
    }
    private void updateCaseNavigation() {
        // Navigation is shown only for two or more cases; with one case the single card needs no
        // stepping. setManaged follows setVisible so the hidden box takes no layout space.
        boolean hasMultipleCases = selectedClientCases.size() > 1;

        caseNavigationBox.setVisible(hasMultipleCases);
        caseNavigationBox.setManaged(hasMultipleCases);

        if (!selectedClientCases.isEmpty()) {
            // The buttons are disabled at the ends of the list: index 0 disables previous and
            // index size-1 disables next, so navigation never leaves the range of
            // selectedClientCases.
            prevCaseButton.setDisable(currentCaseDisplayIndex <= 0);
            nextCaseButton.setDisable(currentCaseDisplayIndex >= selectedClientCases.size() - 1);
            // The counter shows a 1-based position, e.g. index 2 of 5 cases reads "3 / 5".
            caseCounterLabel.setText(String.format("%d / %d",
                    currentCaseDisplayIndex + 1, selectedClientCases.size()));
        } else {
            caseCounterLabel.setText("");
        }
    }
    private String getDisplayValue(String value, String defaultValue) {
        // Values that are null or only whitespace fall back to defaultValue; other values are
        // returned untrimmed.
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }
    /**
     * Shows a window-modal list of files; both double-click and the open button act on the list's
     * selection.
     */
    private void showFilesDialog(List<File> files, String title) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("الملفات المرتبطة - " + title);
        dialog.initModality(Modality.WINDOW_MODAL);
        // The owner is the window of rootPane, so the dialog is modal to that window and needs the
        // scene to be attached already.
        dialog.initOwner(rootPane.getScene().getWindow());

        // Force RTL
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Create content
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        content.setPrefHeight(400);
        content.getStyleClass().add("dialog-content");

        // Add file info
        Label countLabel = new Label("عدد الملفات: " + files.size());
        countLabel.getStyleClass().add("dialog-title");
        content.getChildren().add(countLabel);

        // Add info for power of attorney files
        if (title.contains("توكيل")) {
            Label poaInfo = new Label("ملاحظة: يمكنك فتح ملفات التوكيل بالنقر المزدوج أو استخدام زر الفتح");
            poaInfo.getStyleClass().add("dialog-info");
            content.getChildren().add(poaInfo);
        }

        // Create file list
        ListView<File> fileListView = new ListView<>();
        fileListView.getItems().addAll(files);
        fileListView.setPrefHeight(300);
        fileListView.getStyleClass().add("file-list");

        // Custom cell factory to show file info
        fileListView.setCellFactory(listView -> _lambda$showFilesDialog$109(listView));

        // Double-click to open file
        fileListView.setOnMouseClicked(event -> _lambda$showFilesDialog$110(fileListView, event));

        content.getChildren().add(fileListView);

        // Add buttons
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        Button openButton = new Button("فتح");
        openButton.getStyleClass().add("primary-button");
        openButton.setOnAction(event -> _lambda$showFilesDialog$111(fileListView, event));

        Button closeButton = new Button("إغلاق");
        closeButton.getStyleClass().add("secondary-button");
        closeButton.setOnAction(event -> _lambda$showFilesDialog$112(dialog, event));

        buttonBox.getChildren().addAll(openButton, closeButton);
        content.getChildren().add(buttonBox);

        dialog.getDialogPane().setContent(content);
        // The pane's own CLOSE button type is added so the window's close control can dismiss the
        // dialog, alongside the custom close button.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Show dialog
        dialog.showAndWait();
    }
    /**
     * Returns null when the image cannot be loaded, so callers must handle a missing icon.
     */
    private ImageView createIcon(String path, int size) {
        Image image = loadImageForIcon(path, size);
        if (image != null) {
            ImageView iconView = new ImageView(image);
            // Speed caching renders the icon as a bitmap, avoiding a redraw of the image on each
            // pass.
            iconView.setCache(true);
            iconView.setCacheHint(CacheHint.SPEED);
            return iconView;
        }
        return null;
    }
    private void showLoadingIndicator() {
        // The indicator may be absent from the layout, so both show and hide do nothing in that
        // case.
        if (listLoadingIndicator != null) {
            listLoadingIndicator.setVisible(true);
        }
    }
    private void hideLoadingIndicator() {
        if (listLoadingIndicator != null) {
            listLoadingIndicator.setVisible(false);
        }
    }
    /**
     * Returns the details area to its empty state: selection, cached cases and all labels are
     * reset, the placeholder is shown, and pending timers are stopped.
     */
    private void clearClientDetailsView() {
        logger.info("Clearing client details view.");

        clientListView.getSelectionModel().clearSelection();
        selectedClient = null;
        selectedClientCases.clear();
        // -1 marks "no case shown", matching the invalid-index branch of displayCaseByIndex.
        currentCaseDisplayIndex = -1;

        clientNameDetailsLabel.setText("بيانات الموكل");
        clientPhoneDetailsLabel.setText("");
        clientAddressDetailsLabel.setText("");
        clientSecondaryPhoneDetailsLabel.setText("");
        clientEmailDetailsLabel.setText("");
        clientTypeDetailsLabel.setText("");
        clientNationalIdDetailsLabel.setText("");
        clientCommercialRegisterDetailsLabel.setText("");
        clientMaritalStatusDetailsLabel.setText("");
        clientIdIssuingAuthorityDetailsLabel.setText("");
        clientTaxCardDetailsLabel.setText("");
        // This label and the panes checked below may be absent from the loaded layout, so they are
        // null-checked while the other labels are not.
        if (clientSourceDetailsLabel != null) {
            clientSourceDetailsLabel.setText("");
        }
        clientCreatedDateDetailsLabel.setText("");

        clientCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");

        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);

        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }

        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);

        // Both ID labels are made visible again so a later client starts from the same state
        // whichever type the previous client had.
        clientNationalIdDetailsLabel.setVisible(true);
        clientNationalIdDetailsLabel.setManaged(true);
        clientCommercialRegisterDetailsLabel.setVisible(true);
        clientCommercialRegisterDetailsLabel.setManaged(true);

        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }

        // Stopping the timers keeps a queued search or scroll check from firing against the
        // cleared view.
        cleanupTimelines();
    }
    private void cleanupTimelines() {
        // The timelines are also set to null so later code creates fresh ones instead of reusing
        // stopped ones.
        if (searchDelayTimeline != null) {
            searchDelayTimeline.stop();
            searchDelayTimeline = null;
        }
        if (scrollCheckTimeline != null) {
            scrollCheckTimeline.stop();
            scrollCheckTimeline = null;
        }
    }
    @FXML
    private void filterAndDisplayClients() {
        String searchTerm = searchField.getText() != null ? searchField.getText().trim() : "";

        // The isLoading check runs before the term comparison, so a new term typed during a page
        // load is not recorded yet; the next call after the load finishes sees the change and
        // resets paging.
        if (isLoading) return;
        // A changed term restarts paging from offset 0 and empties the shown list, so results for
        // the old term never mix with the new ones; an unchanged term keeps the offset and
        // reloads.
        if (!searchTerm.equals(currentSearchTerm)) {
            currentOffset = 0;
            currentSearchTerm = searchTerm;
            displayedClients.clear();
            hasMoreClients = true;
        }

        loadClientsPage(searchTerm, true);
    }
    private void displayCaseByIndex(int index) {
        clientCasesContainer.getChildren().clear();
        // An index outside the case list, including the -1 used when nothing is selected, shows a
        // placeholder instead of throwing.
        if (index >= 0 && index < selectedClientCases.size()) {
            Lawsuit currentLawsuit = selectedClientCases.get(index);
            logger.info("Displaying case index " + index + ", Lawsuit ID: " + currentLawsuit.getId());
            clientCasesContainer.getChildren().add(createLawsuitCard(currentLawsuit));
        } else {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            logger.info("displayCaseByIndex: Invalid index " + index);
        }
    }
    private Label createPlaceholderLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("placeholder-label");
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }
    private void loadMoreClients() {
        // Guards against overlapping page loads and against asking for pages past the end once
        // hasMoreClients has been cleared.
        if (isLoading || !hasMoreClients) return;

        logger.debug("Loading more clients. Current offset: {}, Search term: '{}'", currentOffset, currentSearchTerm);
        loadClientsPage(currentSearchTerm, false);
    }
    private void checkScrollPosition() {
        // Each call restarts the 100 ms wait, so a burst of scroll events produces only one
        // position check after the scrolling pauses.
        if (scrollCheckTimeline != null) {
            scrollCheckTimeline.stop();
        }

        scrollCheckTimeline = new Timeline(new KeyFrame(Duration.millis(100),
                event -> _lambda$checkScrollPosition$113(event)));
        scrollCheckTimeline.play();
    }
    /**
     * Load failures are reported to the user and the current scene remains shown.
     */
    private void navigateToMainView() {
        try {
            loadScene("main-view.fxml", "الشاشة الرئيسية");
        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
