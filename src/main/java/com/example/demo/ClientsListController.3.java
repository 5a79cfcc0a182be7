package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.FileManager;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML
    private BorderPane rootPane;
    @FXML
    private StackPane formOverlayContainer;
    @FXML
    private TilePane attachmentsContainer;
    @FXML
    private Label attachmentCountLabel;

    private Client selectedClient;

    // Services
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FileManager fileManager = new FileManager();
    /**
     * A cached pool creates threads on demand and reuses idle ones; this class never shuts it
     * down.
     */
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    // Async Loading
    private CompletableFuture<Void> currentAttachmentLoadingTask;

    // Pre-calculated card data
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

    // Method to show the form overlay container
    private void showFormOverlay() {
        if (formOverlayContainer != null) {
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);
            formOverlayContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE); // Allow it to expand
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE); // Allow it to expand

            // Opacity is set to zero before the timeline starts so the first frame does not flash
            // the overlay at full opacity.
            formOverlayContainer.setOpacity(0);
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 0)),
                    new KeyFrame(Duration.millis(300), new KeyValue(formOverlayContainer.opacityProperty(), 1)));
            timeline.play();
        }
    }

    private void hideFormOverlay() {
        if (formOverlayContainer != null) {
            // Fade out animation
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 1)),
                    new KeyFrame(Duration.millis(200), new KeyValue(formOverlayContainer.opacityProperty(), 0)));
            // The hide handler runs only once the 200 ms fade has finished, so the overlay stays
            // in place for the whole fade.
            timeline.setOnFinished(e -> _lambda$hideFormOverlay$29(e));
            timeline.play();
        }
    }

    /**
     * Handle editing a power of attorney
     */
    private void handleEditPowerOfAttorney(PowerOfAttorney poaToEdit) {
        try {
            // Load the POA form
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            VBox poaForm = loader.load();

            // Get the controller and set callbacks
            AddPowerOfAttorneyFormController controller = loader.getController();

            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney savedPowerOfAttorney) {
                    // Persists the edited record before hiding the overlay; the overlay is hidden
                    // whether or not the update succeeds.
                    try {
                        legalDAO.updatePowerOfAttorney(savedPowerOfAttorney);
                        loadAndDisplayClientPowerOfAttorneys();
                        showSuccessAlert("تم التحديث", "تم تحديث التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error updating POA", e);
                        showErrorAlert("خطأ", "فشل في تحديث التوكيل: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            // Set existing POA data
            controller.setPowerOfAttorneyForEdit(poaToEdit);

            // Show in overlay
            showFormInOverlay(poaForm);

        } catch (IOException e) {
            logger.error("Error loading POA edit form", e);
            showErrorAlert("خطأ", "فشل في فتح نموذج تعديل التوكيل");
        }
    }

    /**
     * Handle deleting a power of attorney
     */
    private void handleDeletePowerOfAttorney(PowerOfAttorney poaToDelete, int index) {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف التوكيل");
        confirmDialog.setContentText("هل أنت متأكد من حذف التوكيل رقم: " + poaToDelete.getPoaNumber() + "?");
        // Needs rootPane to be attached to a scene shown in a window, otherwise getScene() or
        // getWindow() yields null here.
        confirmDialog.initOwner(rootPane.getScene().getWindow());

        // showAndWait blocks until the user answers; closing the dialog without choosing gives an
        // empty result, and any answer other than OK leaves the record untouched.
        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    // Deletes by id, then reloads the list so the shown rows match the database;
                    // the index argument is not used.
                    legalDAO.deletePowerOfAttorney(poaToDelete.getId());
                    loadAndDisplayClientPowerOfAttorneys();
                    showSuccessAlert("تم الحذف", "تم حذف التوكيل بنجاح");
                } catch (SQLException e) {
                    logger.error("Error deleting POA", e);
                    showErrorAlert("خطأ", "فشل في حذف التوكيل: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Show power of attorney details in a dialog
     */
    private void showPowerOfAttorneyDetails(PowerOfAttorney poa) {
        Dialog<Void> detailsDialog = new Dialog<>();
        detailsDialog.setTitle("تفاصيل التوكيل");
        detailsDialog.setHeaderText("توكيل رقم: " + poa.getPoaNumber());
        detailsDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        detailsDialog.initOwner(rootPane.getScene().getWindow());
        detailsDialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        VBox content = new VBox(15);
        content.setPadding(new javafx.geometry.Insets(20));
        content.setPrefWidth(400);

        // Add POA details
        content.getChildren().addAll(
                createDetailRow("رقم التوكيل:", poa.getPoaNumber()),
                createDetailRow("نوع التوكيل:", poa.getPoaType()),
                createDetailRow("جهة الإصدار:", poa.getIssuingAuthority()),
                createDetailRow("تاريخ الإصدار:", poa.getIssueDate() != null ?
                        DateManager.getInstance().formatDate(poa.getIssueDate()) : "غير محدد"),
                createDetailRow("تاريخ الانتهاء:", poa.getExpiryDate() != null ?
                        DateManager.getInstance().formatDate(poa.getExpiryDate()) : "غير محدد"),
                createDetailRow("الحالة:", poa.getStatus())
        );

        // Add document path if exists
        if (poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            Separator separator = new Separator();
            Button viewDocumentButton = new Button("عرض مستند التوكيل");
            viewDocumentButton.getStyleClass().add("primary-button");
            viewDocumentButton.setOnAction(e -> _lambda$showPowerOfAttorneyDetails$31(poa, e));

            content.getChildren().addAll(separator, viewDocumentButton);
        }

        detailsDialog.getDialogPane().setContent(content);
        detailsDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        detailsDialog.showAndWait();
    }

    private HBox createDetailRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("detail-label");

        // Missing values show the "not specified" text used elsewhere in this class, so a row is
        // never left blank.
        Label valueNode = new Label(value != null ? value : "غير محدد");
        valueNode.getStyleClass().add("detail-value");

        // The value is added before the label; with the right-to-left orientation set on the
        // dialog pane, the label then appears on the right.
        row.getChildren().addAll(valueNode, labelNode);
        return row;
    }

    // Attachment Loading Methods
    private void loadAndDisplayAttachments() {
        attachmentsContainer.getChildren().clear();

        if (selectedClient == null) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // Check if client has attachment folder configured
        if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(
                    createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }

        // Cancel any current loading task
        if (currentAttachmentLoadingTask != null && !currentAttachmentLoadingTask.isDone()) {
            currentAttachmentLoadingTask.cancel(true);
        }

        // Clear container and show loading state
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");

        // Update folder button state
        updateAttachmentFolderButtonState();

        // Already guaranteed non-null by the first check in this method, so this return is never
        // taken.
        if (selectedClient == null) {
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setPrefSize(30, 30);
        attachmentsContainer.getChildren().add(loadingIndicator);

        // Runs on the common ForkJoin pool, not backgroundExecutor, and reads and mutates
        // selectedClient off the FX thread; if the selection changes mid-load, the field read here
        // may be a different client than the one this load started for.
        currentAttachmentLoadingTask = CompletableFuture.supplyAsync(() -> {
            try {
                // This branch is only reached if the folder was emptied after the guard above,
                // since an unset folder already returned early; a generation failure is logged and
                // loading continues with the folder unchanged.
                if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String folderPath = fileManager.generateFolderPath(selectedClient);
                        selectedClient.setAttachmentsFolder(folderPath);
                        logger.debug("Generated attachment folder path for client {}: {}", selectedClient.getId(), folderPath);
                    } catch (Exception folderGenError) {
                        logger.warn("Could not generate folder path for client {}: {}", selectedClient.getId(), folderGenError.getMessage());
                    }
                }
                fileManager.refreshAttachments(selectedClient);
                List<File> attachments = selectedClient.getAttachments();

                // Keep only files that exist and are readable
                if (attachments != null) {
                    // Drops entries that vanished, are directories, or cannot be read, so the
                    // count and cards reflect only openable files; a null list becomes an empty
                    // one below.
                    attachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(file -> file.canRead())
                            .collect(Collectors.toList());
                }

                return attachments != null ? attachments : new ArrayList<>();

            } catch (IOException e) {
                logger.error("Error refreshing attachments for client {}: {}", selectedClient.getId(), e.getMessage());
                throw new RuntimeException("فشل في تحديث المرفقات: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("Unexpected error loading attachments for client {}: {}", selectedClient.getId(), e.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + e.getMessage(), e);
            }
        }).thenAcceptAsync(attachments -> {
            // Runs on the FX thread via Platform::runLater, so touching the container and label
            // here is allowed; it clears the loading indicator first.
            attachmentsContainer.getChildren().clear();
            int attachmentCount = attachments.size();
            attachmentCountLabel.setText("(" + attachmentCount + ")");

            if (attachments.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                loadAttachmentsBatch(attachments);
            }

            // Update folder button state after loading completes
            updateAttachmentFolderButtonState();

        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));

                // Update folder button state even on error
                updateAttachmentFolderButtonState();

                // Log the specific error for debugging
                if (throwable.getCause() != null && throwable.getCause() instanceof IOException) {
                    logger.error("IO Error loading attachments: " + throwable.getCause().getMessage());
                } else {
                    logger.error("Error loading attachments: " + throwable.getMessage());
                }
            });
            return null;
        });
    }

    /**
     * Splits the files into groups of 10 and schedules each group 50 ms after the previous one, so
     * the FX thread builds cards in small bursts instead of one long pause. For 25 files: batches
     * of 10, 10 and 5 at 0, 50 and 100 ms.
     */
    private void loadAttachmentsBatch(List<File> attachments) {
        final int BATCH_SIZE = 10;
        final int DELAY_BETWEEN_BATCHES = 50; // milliseconds

        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, attachments.size());
            // subList returns views of the given list, so that list must not be structurally
            // modified while batches are pending.
            batches.add(attachments.subList(i, endIndex));
        }

        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            final List<File> batch = batches.get(batchIndex);
            // Each batch gets its own one-shot Timeline whose only key frame fires after the
            // batch's delay; batch 0 fires at time zero.
            Timeline batchTimeline = new Timeline(
                    new KeyFrame(Duration.millis(batchIndex * DELAY_BETWEEN_BATCHES), e -> {
                        _lambda$loadAttachmentsBatch$37(batch, e);
                    })
            );
            batchTimeline.play();
        }
    }

    /**
     * Card data is built on backgroundExecutor and the nodes are added on the FX thread; cards are
     * appended, so batches finishing out of order change the display order, and a batch from an
     * earlier load can still land after a newer load has cleared the container.
     */
    private void loadAttachmentBatch(List<File> batch) {
        CompletableFuture.supplyAsync(() -> {
            return batch.stream()
                    .map(this::createAttachmentCardData)
                    .collect(Collectors.toList());
        }, backgroundExecutor).thenAcceptAsync(cardDataList -> {
            for (AttachmentCardData cardData : cardDataList) {
                VBox card = createAttachmentCardFromData(cardData);
                attachmentsContainer.getChildren().add(card);
            }
        }, Platform::runLater);
    }

    private void openLawsuitDetailsView(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();

            controller.setOnBackCallback(() -> {
                Stage detailsWindow = (Stage) detailsRoot.getScene().getWindow();
                detailsWindow.close();
            });

            controller.setOnEditCallback(() -> {
                Stage detailsWindow = (Stage) detailsRoot.getScene().getWindow();
                detailsWindow.close();
                handleEditLawsuit(lawsuit);
            });

            controller.loadLawsuitDetails(lawsuit.getId());

            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(rootPane.getScene().getWindow());
            // The title shows the case as number/year, e.g. case 15 of 2020 appears as "15/2020".
            detailsStage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            detailsStage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    private AttachmentCardData createAttachmentCardData(File file) {
        String fileName = file.getName();
        String iconPath = "/com/example/demo/icons/" + getIconForFileType(fileName);
        String tooltipText = "فتح: " + fileName;

        return new AttachmentCardData(fileName, iconPath, file, tooltipText);
    }

    private String getIconForFileType(String fileName) {
        // Matching is case-insensitive on the last extension only; anything unlisted, including
        // .jpeg, gets the generic attach icon.
        String lowerCaseName = fileName.toLowerCase();
        if (lowerCaseName.endsWith(".pdf")) return "pdf-icon.png";
        if (lowerCaseName.endsWith(".doc") || lowerCaseName.endsWith(".docx")) return "word-icon.png";
        if (lowerCaseName.endsWith(".xls") || lowerCaseName.endsWith(".xlsx")) return "excel-icon.png";
        if (lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }

}
