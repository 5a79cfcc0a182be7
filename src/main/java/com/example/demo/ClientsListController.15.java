package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX controller for the clients list. It lets the user start a commercial register entry for
 * the selected client, and view, edit or delete that client's companies. It also builds the
 * attachment badges for an entity. All handlers here run on the FX thread, because they create and
 * show dialogs directly.
 */
public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML private BorderPane rootPane;
    private final ObservableList<Client> displayedClients = FXCollections.observableArrayList();
    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private boolean isLoading = false;
    private boolean hasMoreClients = true;

    @FXML
    private void handleAddCommercialRegister() {
        // Both the commercial register flow and the edit flow attach selectedClient to the lawsuit
        // builder. Returning here keeps a null client out of the builder. The user sees a warning
        // and stays on the list.
        if (selectedClient == null) {
            showWarningAlert("\u062e\u0637\u0623",
                    "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0643\u0644 \u0623\u0648\u0644\u0627\u064b");
            return;
        }
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            // Reuse the lawsuit session if one is open, so data already gathered in the builder is
            // kept. Only when none exists is a fresh session started, and its builder is fetched
            // again because the local variable still holds null.
            if (builder == null) {
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }
            builder.setClient(selectedClient);
            // The session data is written before the next view loads. The loaded controller can
            // then read the client and the origin from the session when it initializes, and it
            // knows to return to this list.
            sessionManager.setSessionData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();
            // The window is kept and only its scene is replaced, so this screen goes away without
            // opening a new stage. rootPane must already be attached to a shown scene at this
            // point.
            Stage currentStage = (Stage) rootPane.getScene().getWindow();
            Scene scene = new Scene(root);
            currentStage.setScene(scene);
            logger.info("Navigated to AddCommercialRegisterController for client: {}", selectedClient.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showErrorAlert("\u062e\u0637\u0623",
                    "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u0627\u0646\u062a\u0642\u0627\u0644 \u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u062a\u062c\u0627\u0631\u064a: "
                    + e.getMessage());
        }
    }

    /**
     * Shows a read-only summary of one company. Establishments show founding, manager and address
     * data. Every other company shows register, tax and chamber data. Text fields fall back to "-"
     * through getDisplayValue, and dates are null-checked inline. Capital and paid capital are
     * appended as they stand, so a null shows up as the text "null".
     */
    private void handleViewCompany(Company company) {
        StringBuilder info = new StringBuilder();
        info.append("\u0646\u0648\u0639 \u0627\u0644\u0645\u0644\u0641: ").append(company.getCompanyType())
                .append("\n\n");
        if (company.isEstablishment()) {
            info.append("=== \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062a\u0623\u0633\u064a\u0633 ===\n");
            info.append("\u0627\u0633\u0645 \u0627\u0644\u0634\u0631\u0643\u0629: ")
                    .append(getDisplayValue(company.getProposedName(), "-")).append("\n");
            info.append("\u0627\u0644\u0634\u0643\u0644 \u0627\u0644\u0642\u0627\u0646\u0648\u0646\u064a: ")
                    .append(getDisplayValue(company.getLegalForm(), "-")).append("\n");
            info.append("\u0631\u0623\u0633 \u0627\u0644\u0645\u0627\u0644: ").append(company.getCapital()).append(" ")
                    .append(company.getCurrency()).append("\n");
            info.append("\u0631\u0623\u0633 \u0627\u0644\u0645\u0627\u0644 \u0627\u0644\u0645\u062f\u0641\u0648\u0639: ")
                    .append(company.getPaidCapital()).append(" ").append(company.getCurrency()).append("\n");
            info.append("\u0627\u0644\u0646\u0634\u0627\u0637 \u0627\u0644\u0631\u0626\u064a\u0633\u064a: ")
                    .append(getDisplayValue(company.getMainActivity(), "-")).append("\n");
            info.append("\u0627\u0644\u063a\u0631\u0636: ").append(getDisplayValue(company.getPurpose(), "-"))
                    .append("\n\n");
            info.append("=== \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062f\u064a\u0631 ===\n");
            info.append("\u0627\u0633\u0645 \u0627\u0644\u0645\u062f\u064a\u0631: ")
                    .append(getDisplayValue(company.getManagerName(), "-")).append("\n");
            info.append("\u0627\u0644\u0635\u0641\u0629: ").append(getDisplayValue(company.getManagerTitle(), "-"))
                    .append("\n");
            info.append("\u0631\u0642\u0645 \u0627\u0644\u0647\u0648\u064a\u0629: ")
                    .append(getDisplayValue(company.getManagerNationalId(), "-")).append("\n");
            info.append("\u0627\u0644\u0647\u0627\u062a\u0641: ")
                    .append(getDisplayValue(company.getManagerPhone(), "-")).append("\n");
            info.append("\u0627\u0644\u0628\u0631\u064a\u062f: ")
                    .append(getDisplayValue(company.getManagerEmail(), "-")).append("\n\n");
            info.append("=== \u0627\u0644\u0639\u0646\u0648\u0627\u0646 ===\n");
            info.append("\u0627\u0644\u0645\u0642\u0631: ").append(getDisplayValue(company.getHeadquarters(), "-"))
                    .append("\n");
            info.append("\u0627\u0644\u0645\u062d\u0627\u0641\u0638\u0629: ")
                    .append(getDisplayValue(company.getGovernorate(), "-")).append("\n");
            info.append("\u0627\u0644\u0645\u062f\u064a\u0646\u0629: ").append(getDisplayValue(company.getCity(), "-"))
                    .append("\n");
        } else {
            info.append("=== \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u062a\u062c\u0627\u0631\u064a ===\n");
            info.append("\u0631\u0642\u0645 \u0627\u0644\u0633\u062c\u0644: ")
                    .append(getDisplayValue(company.getCommercialRegisterNumber(), "-")).append("\n");
            info.append("\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0625\u0635\u062f\u0627\u0631: ")
                    .append(company.getRegisterIssueDate() != null ? company.getRegisterIssueDate().toString() : "-")
                    .append("\n");
            info.append("\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621: ")
                    .append(company.getRegisterExpiryDate() != null ? company.getRegisterExpiryDate().toString() : "-")
                    .append("\n");
            info.append("\u062c\u0647\u0629 \u0627\u0644\u0625\u0635\u062f\u0627\u0631: ")
                    .append(getDisplayValue(company.getRegisterIssuer(), "-")).append("\n");
            info.append("\u0627\u0644\u062d\u0627\u0644\u0629: ")
                    .append(getDisplayValue(company.getRegisterStatus(), "-")).append("\n\n");
            info.append("=== \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0636\u0631\u064a\u0628\u064a\u0629 ===\n");
            info.append("\u0631\u0642\u0645 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0636\u0631\u064a\u0628\u064a: ")
                    .append(getDisplayValue(company.getTaxFileNumber(), "-")).append("\n");
            info.append("\u0631\u0642\u0645 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0636\u0631\u064a\u0628\u064a\u0629: ")
                    .append(getDisplayValue(company.getTaxCardNumber(), "-")).append("\n");
            info.append("\u062a\u0627\u0631\u064a\u062e \u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629: ")
                    .append(company.getTaxCardIssueDate() != null ? company.getTaxCardIssueDate().toString() : "-")
                    .append("\n");
            info.append("\u062a\u0627\u0631\u064a\u062e \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0628\u0637\u0627\u0642\u0629: ")
                    .append(company.getTaxCardExpiryDate() != null ? company.getTaxCardExpiryDate().toString() : "-")
                    .append("\n");
            info.append("\u0627\u0644\u0645\u0623\u0645\u0648\u0631\u064a\u0629: ")
                    .append(getDisplayValue(company.getTaxOffice(), "-")).append("\n\n");
            info.append("=== \u0627\u0644\u063a\u0631\u0641\u0629 \u0627\u0644\u062a\u062c\u0627\u0631\u064a\u0629 ===\n");
            info.append("\u0631\u0642\u0645 \u0627\u0644\u0639\u0636\u0648\u064a\u0629: ")
                    .append(getDisplayValue(company.getChamberMembershipNumber(), "-")).append("\n");
            info.append("\u062a\u0627\u0631\u064a\u062e \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0639\u0636\u0648\u064a\u0629: ")
                    .append(company.getChamberExpiryDate() != null ? company.getChamberExpiryDate().toString() : "-")
                    .append("\n");
            info.append("\u0627\u0633\u0645 \u0627\u0644\u063a\u0631\u0641\u0629: ")
                    .append(getDisplayValue(company.getChamberName(), "-")).append("\n");
        }
        // The details text is passed both as content text and to the text area below. setContent
        // replaces the content text, so only the text area is displayed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0634\u0631\u0643\u0629");
        alert.setHeaderText(company.getDisplayName());
        alert.setContentText(info.toString());
        // Right-to-left orientation matches the Arabic labels. It is set on both the dialog pane
        // and the text area.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setPrefWidth(500.0);
        // Show the details in a read-only text area so long content stays scrollable
        TextArea textArea = new TextArea(info.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setContent(textArea);
        alert.showAndWait();
    }

    /**
     * Opens the company in the same form that created it: the establishment form or the commercial
     * register form. The "editCompanyId" session key tells that form to load the existing record
     * instead of starting an empty one. The builder's client is set from selectedClient, not taken
     * from the company.
     */
    private void handleEditCompany(Company company) {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            if (builder == null) {
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }
            builder.setClient(selectedClient);
            sessionManager.setSessionData("editCompanyId", company.getId());
            sessionManager.setSessionData("navigationOrigin", "ClientsListController");
            String fxmlPath;
            if (company.isEstablishment()) {
                fxmlPath = "/com/example/demo/add-company-establishment.fxml";
            } else {
                fxmlPath = "/com/example/demo/add-commercial-register.fxml";
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();
            Stage currentStage = (Stage) rootPane.getScene().getWindow();
            Scene scene = new Scene(root);
            currentStage.setScene(scene);
            logger.info("Navigated to edit company: {}", company.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to edit company", e);
            showErrorAlert("\u062e\u0637\u0623",
                    "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u0641\u062a\u062d \u0635\u0641\u062d\u0629 \u0627\u0644\u062a\u0639\u062f\u064a\u0644: "
                    + e.getMessage());
        }
    }

    /**
     * The confirmation text warns that the linked partners are removed together with the company.
     * No other delete is issued here, so that removal is left to deleteCompany.
     */
    private void handleDeleteCompany(Company company) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062d\u0630\u0641");
        confirmAlert.setHeaderText("\u062d\u0630\u0641 " + company.getDisplayName());
        confirmAlert.setContentText("\u0647\u0644 \u0623\u0646\u062a \u0645\u062a\u0623\u0643\u062f \u0645\u0646 \u062d\u0630\u0641 \u0647\u0630\u0647 \u0627\u0644\u0634\u0631\u0643\u0629/\u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u062a\u062c\u0627\u0631\u064a\u061f\n\u0633\u064a\u062a\u0645 \u062d\u0630\u0641 \u062c\u0645\u064a\u0639 \u0627\u0644\u0634\u0631\u0643\u0627\u0621 \u0627\u0644\u0645\u0631\u062a\u0628\u0637\u064a\u0646 \u0623\u064a\u0636\u0627\u064b.");
        confirmAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            // The dialog is window-modal over this screen only when rootPane is attached to a
            // shown window. If it is not attached, the dialog keeps its default modality and has
            // no owner.
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                confirmAlert.initOwner(rootPane.getScene().getWindow());
                confirmAlert.initModality(Modality.WINDOW_MODAL);
            }
        } catch (Exception e) {
            confirmAlert.initModality(Modality.APPLICATION_MODAL);
        }
        Optional<ButtonType> result = confirmAlert.showAndWait();
        // Closing the dialog or pressing Cancel gives an empty result or a different button, so
        // nothing is deleted.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteCompany(company.getId());
                // The list is reloaded before the success message, so the deleted company is
                // already gone when the user reads it. A SQLException from either the delete or
                // the reload shows the same error dialog.
                loadAndDisplayClientCompanies();
                showSuccessAlert("\u0646\u062c\u0627\u062d",
                        "\u062a\u0645 \u062d\u0630\u0641 \u0627\u0644\u0634\u0631\u0643\u0629 \u0628\u0646\u062c\u0627\u062d");
                logger.info("Deleted company: {}", company.getId());
            } catch (SQLException e) {
                logger.error("Error deleting company", e);
                showErrorAlert("\u062e\u0637\u0623",
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u062d\u0630\u0641 \u0627\u0644\u0634\u0631\u0643\u0629: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Returns null in two cases: when the attachments cannot be loaded, and when there are none.
     * Callers must check for null before adding the box to a layout. A load failure is logged only
     * and never shown to the user.
     */
    private VBox createAttachmentsBoxForEntity(String entityType, int entityId) {
        List<Attachment> attachments;
        try {
            attachments = legalDAO.getAttachmentsByEntity(entityType, entityId);
        } catch (SQLException e) {
            logger.error("Failed to load attachments for " + entityType + " ID " + entityId + ": " + e.getMessage());
            return null;
        }
        if (attachments != null && !attachments.isEmpty()) {
            VBox attachmentsBox = new VBox(6.0);
            attachmentsBox.setAlignment(Pos.TOP_RIGHT);
            attachmentsBox.setMaxWidth(Double.MAX_VALUE);
            attachmentsBox.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 8px;");
            Label titleLabel = new Label("\ud83d\udcce \u0627\u0644\u0645\u0631\u0641\u0642\u0627\u062a ("
                    + attachments.size() + "):");
            titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");
            FlowPane filesPane = new FlowPane(8.0, 8.0);
            filesPane.setAlignment(Pos.TOP_RIGHT);
            filesPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // Each badge's handlers capture their own attachment. A click always opens the file
            // that belongs to that badge.
            for (Attachment att : attachments) {
                Button fileBadge = new Button(att.getFileName());
                fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
                fileBadge.setOnMouseEntered(e -> fileBadge.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
                fileBadge.setOnMouseExited(e -> fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
                fileBadge.setOnAction(event -> {
                    // The event is consumed so the button press does not also trigger handlers on
                    // the enclosing nodes.
                    event.consume();
                    // A source file set on the attachment wins over the stored path. The existence
                    // check runs on the FX thread before any background work starts.
                    File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                    if (file.exists()) {
                        // Open the file off the UI thread; report failures back on the FX thread
                        BackgroundTask.ofRunnable(() -> {
                            try {
                                // Desktop.open can block while the OS launches the handler
                                // application, which is why it runs in the background task. Errors
                                // are logged and then shown through Platform.runLater, because
                                // dialogs must be created on the FX thread.
                                Desktop.getDesktop().open(file);
                            } catch (Exception ex) {
                                logger.error("Error opening attachment: " + file.getName() + " - " + ex.getMessage());
                                Platform.runLater(() -> ErrorDialog.show("\u062e\u0637\u0623 \u0641\u064a \u0641\u062a\u062d \u0627\u0644\u0645\u0644\u0641",
                                        "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0645\u0644\u0641: "
                                        + ex.getMessage()));
                            }
                        }).named("\u0641\u062a\u062d \u0627\u0644\u0645\u0631\u0641\u0642: " + file.getName()).run();
                    } else {
                        ErrorDialog.showWarning("\u0627\u0644\u0645\u0644\u0641 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f",
                                "\u0645\u0644\u0641 \u0627\u0644\u0645\u0631\u0641\u0642 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f \u0641\u064a \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u062e\u0635\u0635 \u0623\u0648 \u062a\u0645 \u062d\u0630\u0641\u0647.");
                    }
                });
                filesPane.getChildren().add(fileBadge);
            }
            attachmentsBox.getChildren().addAll(titleLabel, filesPane);
            // Keep clicks inside the attachments box from reaching the enclosing card
            attachmentsBox.setOnMouseClicked(event -> event.consume());
            // The box gets one title label and one badge per attachment. For example, 3
            // attachments give a title ending in "(3):" and 3 buttons laid out right to left.
            return attachmentsBox;
        }
        return null;
    }
}
