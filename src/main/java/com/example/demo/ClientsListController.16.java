package com.example.demo;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.HijriDatePicker;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    @FXML
    private StackPane formOverlayContainer;
    @FXML
    private VBox formContentContainer;
    private final ObservableList<Client> displayedClients = FXCollections.observableArrayList();
    private boolean isLoading = false;
    private boolean hasMoreClients = true;
    private Timeline searchDelayTimeline;

    private static void closeFilesDialog(Dialog dialog, ActionEvent e) {
        dialog.close();

    }

    private void openSelectedFileFromDialog(ListView fileListView, ActionEvent e) {
        File selectedFile = (File) fileListView.getSelectionModel().getSelectedItem();
        // Opening needs a selected file; otherwise the user is warned.
        if (selectedFile != null) {
            openFileAsync(selectedFile);
        } else {
            showWarningAlert("لم يتم تحديد ملف", "الرجاء تحديد ملف لفتحه.");
        }

    }

    private void openFileOnDoubleClick(ListView fileListView, MouseEvent event) {
        // Any mouse button's double click opens the selected file. A double click with no
        // selection does nothing.
        if (event.getClickCount() == 2) {
            File selectedFile = (File) fileListView.getSelectionModel().getSelectedItem();
            if (selectedFile != null) {
                openFileAsync(selectedFile);
            }
        }

    }

    private ListCell<File> createFileCell(ListView fileListView) {
        return new ListCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                // Clear both text and graphic so a reused cell shows nothing for an empty row.
                if (empty || file == null) {
                    setText((String) null);
                    setGraphic((Node) null);
                } else {
                    HBox box = new HBox(10.0);
                    box.setAlignment(Pos.CENTER_LEFT);
                    ImageView icon = new ImageView();
                    icon.setFitWidth(16.0);
                    icon.setFitHeight(16.0);
                    // The icon file is chosen from the file name. If the image can't be loaded,
                    // the icon stays blank, but the name and path are still shown.
                    String iconName = ClientsListController.this.getIconForFileType(file.getName());
                    Image iconImage = ClientsListController.this.loadImageForIcon("/com/example/demo/icons/" + iconName, 16);
                    if (iconImage != null) {
                        icon.setImage(iconImage);
                    }

                    VBox fileInfo = new VBox(2.0);
                    Label nameLabel = new Label(file.getName());
                    nameLabel.getStyleClass().add("file-name");
                    // getParent is null for a bare file name, giving an empty path label.
                    Label pathLabel = new Label(file.getParent());
                    pathLabel.getStyleClass().add("file-path");
                    fileInfo.getChildren().addAll(nameLabel, pathLabel);
                    box.getChildren().addAll(icon, fileInfo);
                    this.setGraphic(box);
                }
            }
        };
    }

    private static PoliceReport buildUpdatedPoliceReport(ButtonType saveButtonType, PoliceReport report, TextField reportNumberField, HijriDatePicker reportDatePicker, TextField policeStationField, TextField officerNameField, HijriDatePicker incidentDatePicker, TextField initialReportNumberField, TextField dispatchNumberField, TextField administrativeNumberField, TextField primaryCaseNumberField, TextArea incidentDescriptionArea, TextArea notesArea, ButtonType buttonType) {
        if (buttonType == saveButtonType) {
            PoliceReport updatedReport = new PoliceReport();
            // Id and case id come from the original report so the result refers to the same
            // record. Every other field is read from the form into a new object, and the original
            // report is not changed here.
            updatedReport.setId(report.getId());
            updatedReport.setCaseId(report.getCaseId());
            updatedReport.setReportNumber(reportNumberField.getText());
            updatedReport.setReportDate((LocalDate) reportDatePicker.getValue());
            updatedReport.setPoliceStation(policeStationField.getText());
            updatedReport.setOfficerName(officerNameField.getText());
            // With no incident date picked, the incident date-time is not set on the new report.
            if (incidentDatePicker.getValue() != null) {
                // Keep the original time of day when only the date was edited
                LocalDateTime incidentDateTime = LocalDateTime.of((LocalDate) incidentDatePicker.getValue(), report.getIncidentDateTime() != null ? report.getIncidentDateTime().toLocalTime() : LocalTime.NOON);
                updatedReport.setIncidentDateTime(incidentDateTime);
            }

            updatedReport.setInitialReportNumber(initialReportNumberField.getText());
            updatedReport.setDispatchNumber(dispatchNumberField.getText());
            updatedReport.setAdministrativeNumber(administrativeNumberField.getText());
            updatedReport.setPrimaryCaseNumber(primaryCaseNumberField.getText());
            updatedReport.setIncidentDescription(incidentDescriptionArea.getText());
            updatedReport.setNotes(notesArea.getText());
            return updatedReport;
        } else {
            // Any button other than save, including cancel, gives null.
            return null;
        }
    }

    private void editSessionFromCard(JudicialSession session, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleEditSession(session, parentLawsuit);
    }

    private void addAdministrativeTaskFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddAdministrativeTaskForm(lawsuit);
    }

    private void addExecutionProcedureFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddExecutionProcedureForm(lawsuit);
    }

    private void editPoliceReportFromCard(PoliceReport report, ActionEvent e) {
        this.editPoliceReport(report);
    }

    private void addPoliceReportFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddPoliceReportForm(lawsuit);
    }

    private void deleteInvestigationFromCard(ProsecutionInvestigation investigation, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleDeleteProsecutionInvestigation(investigation, parentLawsuit);
    }

    private void editInvestigationFromCard(ProsecutionInvestigation investigation, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleEditProsecutionInvestigation(investigation, parentLawsuit);
    }

    private void addInvestigationFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddProsecutionInvestigation(lawsuit);
    }

    private void addSessionFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddSessionInternal(lawsuit);
    }

    private static void toggleCollapsibleSection(VBox contentContainer, Label expandIcon, MouseEvent e) {
        // Visibility and managed flags are flipped together so hidden content also gives up its
        // layout space. The arrow shows the new state: ▼ expanded, ▶ collapsed.
        boolean isVisible = contentContainer.isVisible();
        contentContainer.setVisible(!isVisible);
        contentContainer.setManaged(!isVisible);
        expandIcon.setText(isVisible ? "▶" : "▼");
    }

    private void addLitigantFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddLitigantForm(lawsuit);
    }

    private void deleteJudgmentFromCard(Judgment judgment, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleDeleteJudgment(judgment, parentLawsuit);
    }

    private void viewJudgmentFromCard(Judgment judgment, ActionEvent e) {
        this.handleViewJudgmentDocument(judgment);
    }

    private void addJudgmentFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddJudgment(lawsuit);
    }

    private void deleteExpertFromCard(Expert expert, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleDeleteExpert(expert, parentLawsuit);
    }

    private void editExpertFromCard(Expert expert, Lawsuit parentLawsuit, ActionEvent e) {
        this.handleEditExpert(expert, parentLawsuit);
    }

    private void addExpertFromButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddExpert(lawsuit);
    }

    private void addJudgmentFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddJudgment(lawsuit);
    }

    private void addExpertFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddExpert(lawsuit);
    }

    private void addAdministrativeTaskFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddAdministrativeTaskForm(lawsuit);
    }

    private void addExecutionProcedureFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddExecutionProcedureForm(lawsuit);
    }

    private void addPoliceReportFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.openAddPoliceReportForm(lawsuit);
    }

    private void addInvestigationFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddProsecutionInvestigation(lawsuit);
    }

    private void addSessionFromStageButton(Lawsuit lawsuit, ActionEvent e) {
        this.handleAddSessionInternal(lawsuit);
    }

    private void openLawsuitFromCard(Lawsuit lawsuit, ActionEvent e) {
        this.openLawsuitDetailsView(lawsuit);
    }

    private void editLawsuitFromCard(Lawsuit lawsuit, ActionEvent e) {
        this.handleEditLawsuit(lawsuit);
    }

    private void openAttachmentOnDoubleClick(AttachmentCardData cardData, MouseEvent event) {
        // Only a primary-button double click opens the attachment.
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            this.openFileAsync(cardData.file);
        }

    }

    /**
     * Hover style is added on enter and removed on exit, so the tile returns to its plain style
     * once the pointer leaves.
     */
    private static void removeAttachmentHover(VBox tile, MouseEvent e) {
        tile.getStyleClass().remove("attachment-card-hover");
    }

    private static void addAttachmentHover(VBox tile, MouseEvent e) {
        tile.getStyleClass().add("attachment-card-hover");
    }

    private void loadAttachmentBatchFromButton(List batch, ActionEvent e) {
        this.loadAttachmentBatch(batch);
    }

    private void showPowerOfAttorneyFile(PowerOfAttorney poa, ActionEvent e) {
        try {
            String documentPath = poa.getDocumentPath();
            File documentFile;
            // Relative paths are stored relative to the power-of-attorney directory
            if ((new File(documentPath)).isAbsolute()) {
                documentFile = new File(documentPath);
            } else {
                documentFile = AppPaths.POA_DIR.resolve(documentPath).toFile();
            }

            // A missing or unreadable file gets a warning instead of an attempt to open it.
            if (documentFile.exists() && documentFile.canRead()) {
                this.openFileAsync(documentFile);
            } else {
                this.showWarningAlert("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
            }
        } catch (Exception ex) {
            logger.error("Error opening POA document", ex);
            this.showErrorAlert("خطأ", "حدث خطأ أثناء فتح مستند التوكيل");
        }

    }

    private void clearFormOverlay(ActionEvent e) {
        formOverlayContainer.setVisible(false);
        formOverlayContainer.setManaged(false);
        // Clearing the content drops the previous form's nodes. The null check covers a container
        // that was not injected.
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
        }

    }

    private void closeOverlayOnBackgroundClick(MouseEvent event) {
        // Only a click on the overlay background itself closes the form. Clicks inside the form
        // have a child as their target and are ignored.
        if (event.getTarget() == this.formOverlayContainer) {
            this.hideFormOverlay();
        }

    }

    private void onClientListScroll(ScrollEvent event) {
        // Skip the position check while a page is loading or after the last page.
        if (!this.isLoading && this.hasMoreClients) {
            this.checkScrollPosition();
        }

    }

    private ListCell<Client> createClientCell(ListView param) {
        // The listener goes on the cell's item property, so the page check runs whenever a cell is
        // given a client, including when a reused cell is given a new one.
        ClientListCell cell = new ClientListCell();
        cell.itemProperty().addListener((obs, oldItem, newItem) -> {
            this.onClientItemChanged(obs, (Client) oldItem, (Client) newItem);
        });
        return cell;
    }

    private void onClientItemChanged(ObservableValue obs, Client oldItem, Client newItem) {
        // Load the next page once a cell near the end of the list is shown
        if (newItem != null && !this.isLoading && this.hasMoreClients) {
            int index = this.displayedClients.indexOf(newItem);
            // Prefetch threshold: with 40 loaded clients, showing any client at index 35 or later
            // requests the next page. indexOf returns -1 for an item not in displayedClients, so
            // such an item never triggers a load.
            if (index >= this.displayedClients.size() - 5) {
                // The load is deferred so the list is not changed while the cell is still being
                // updated.
                Platform.runLater(() -> {
                    this.loadMoreClients();
                });
            }
        }

    }

    private void onClientSelectionChanged(ObservableValue obs, Client oldClient, Client newClient) {
        // Deferred so displaying the client happens after the selection change has finished.
        // newClient can be null when the selection is cleared.
        Platform.runLater(() -> {
            this.selectAndDisplayClient(newClient);
        });
    }

    private void onSearchTextChanged(ObservableValue obs, String oldVal, String newVal) {
        // Debounce: filter only after typing pauses
        if (this.searchDelayTimeline != null) {
            this.searchDelayTimeline.stop();
        }

        // Each keystroke stops the pending timeline and starts a new one, so filtering runs once,
        // 500 ms after the last change. A single key frame with no KeyValues fires once and only
        // runs the handler.
        this.searchDelayTimeline = new Timeline(new KeyFrame[]{new KeyFrame(Duration.millis(500.0), (e) -> {
            this.onSearchDelayElapsed((ActionEvent) (Object) e);
        }, new KeyValue[0])});
        this.searchDelayTimeline.play();
    }

    private void onSearchDelayElapsed(ActionEvent e) {
        this.filterAndDisplayClients();
    }

    private void openAttachmentFolderFromButton(ActionEvent e) {
        this.handleOpenAttachmentFolder();
    }

    private void addAttachmentFromButton(ActionEvent e) {
        this.handleAddAttachment();
    }

    private void craftDocumentFromButton(ActionEvent e) {
        this.handleCraftDocument();
    }

    private void openWhatsAppFromButton(ActionEvent e) {
        this.handleOpenWhatsApp();
    }

    private void deleteClientFromButton(ActionEvent e) {
        this.handleDeleteClient();
    }

    private void updateClientFromButton(ActionEvent e) {
        this.handleUpdateClient();
    }

    private void navigateToMainFromButton(ActionEvent e) {
        this.navigateToMainView();
    }


    /**
     * Holds the values for one attachment tile. The fields are final and set only by the
     * constructor.
     */
    private static class AttachmentCardData {
        final String fileName;
        final String iconPath;
        final File file;
        final String tooltipText;

        AttachmentCardData(String fileName, String iconPath, File file, String tooltipText) {
            this.fileName = fileName;
            this.iconPath = iconPath;
            this.file = file;
            this.tooltipText = tooltipText;
        }
    }

    /**
     * List cell whose card nodes are built once in the constructor and refilled in updateItem for
     * each client it shows.
     */
    private class ClientListCell extends ListCell<Client> {
        private final HBox card;
        private final StackPane avatarContainer;
        private final ImageView avatarIcon;
        private final VBox textContainer;
        private final Label nameLabel;
        private final HBox phoneBox;
        private final ImageView phoneIcon;
        private final Label phoneLabel;
        private final Label typeBadge;

        public ClientListCell() {
            this.card = new HBox(12.0);
            this.avatarContainer = new StackPane();
            this.avatarIcon = new ImageView();
            this.textContainer = new VBox(4.0);
            this.nameLabel = new Label();
            this.phoneBox = new HBox(6.0);
            this.phoneIcon = new ImageView();
            this.phoneLabel = new Label();
            this.typeBadge = new Label();
            this.card.getStyleClass().add("client-list-card");
            this.card.setAlignment(Pos.CENTER_LEFT);
            this.avatarContainer.getStyleClass().add("client-list-avatar-container");
            this.avatarIcon.setFitWidth(24.0);
            this.avatarIcon.setFitHeight(24.0);
            this.avatarContainer.getChildren().add(this.avatarIcon);
            this.nameLabel.getStyleClass().add("client-list-name");
            this.phoneIcon.setFitWidth(12.0);
            this.phoneIcon.setFitHeight(12.0);
            this.phoneLabel.getStyleClass().add("client-list-phone");
            this.phoneBox.setAlignment(Pos.CENTER_LEFT);
            this.phoneBox.getChildren().addAll(this.phoneIcon, this.phoneLabel);
            this.textContainer.getChildren().addAll(this.nameLabel, this.phoneBox);
            HBox.setHgrow(this.textContainer, Priority.ALWAYS);
            this.typeBadge.getStyleClass().add("client-list-badge");
            this.card.getChildren().addAll(this.avatarContainer, this.textContainer, this.typeBadge);
        }

        @Override
        protected void updateItem(Client client, boolean empty) {
            super.updateItem(client, empty);
            // An empty or reused cell drops its graphic so it does not keep showing an earlier
            // client.
            if (empty || client == null) {
                this.setGraphic((Node) null);
            } else {
                this.nameLabel.setText(client.getName());
                String phoneStr = client.getPhone();
                this.phoneLabel.setText(ClientsListController.this.getDisplayValue(phoneStr, "لا يوجد هاتف"));
                this.phoneIcon.setImage(ClientsListController.this.loadImageForIcon("/com/example/demo/icons/phone.png", 12));
                String clientType = client.getClientType();
                this.typeBadge.setText(ClientsListController.this.getDisplayValue(clientType, "غير محدد"));
                // Cells are reused for different clients, so both badge classes are removed before
                // the matching one is added.
                this.typeBadge.getStyleClass().removeAll("company-badge", "person-badge");
                // Only the exact type "شركة" gets the company look. Any other value, including
                // null, gets the person look.
                if ("شركة".equals(clientType)) {
                    this.avatarIcon.setImage(ClientsListController.this.loadImageForIcon("/com/example/demo/icons/company.png", 24));
                    // Remove the opposite avatar class left from the cell's previous client.
                    this.avatarContainer.getStyleClass().removeAll("avatar-person");
                    this.avatarContainer.getStyleClass().add("avatar-company");
                    this.typeBadge.getStyleClass().add("company-badge");
                } else {
                    this.avatarIcon.setImage(ClientsListController.this.loadImageForIcon("/com/example/demo/icons/person.png", 24));
                    this.avatarContainer.getStyleClass().removeAll("avatar-company");
                    this.avatarContainer.getStyleClass().add("avatar-person");
                    this.typeBadge.getStyleClass().add("person-badge");
                }

                this.setGraphic(this.card);
            }

        }
    }
}
