package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    @FXML
    private BorderPane rootPane;
    @FXML
    private Button openAttachmentFolderButton;
    @FXML
    private VBox clientCasesContainer;
private Client selectedClient;
private final LegalDAO legalDAO = new LegalDAOImpl();

// Store loaded cases for navigation
private List<Lawsuit> selectedClientCases = new ArrayList<>();
/**
 * -1 means no case is shown. Otherwise this is an index into selectedClientCases.
 */
private int currentCaseDisplayIndex = -1;
/**
 * A cached pool creates threads on demand. One load can submit twelve fetches per case at once, so
 * the thread count grows with the number of cases.
 */
private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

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

    // Builds an attachment card (file or folder) with an icon loaded in the background
    private VBox createAttachmentCardFromData(AttachmentCardData cardData) {
        VBox tile = new VBox(5);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(5));
        tile.setPrefWidth(90);
        tile.setPrefHeight(90);
        tile.getStyleClass().add("attachment-card");

        ImageView iconView = new ImageView();
        iconView.setFitWidth(32);
        iconView.setFitHeight(32);
        // The icon is loaded off the FX thread, and the ImageView is only updated through
        // Platform::runLater. A null image leaves the view empty.
        CompletableFuture.supplyAsync(() -> loadImageForIcon(cardData.iconPath, 32), backgroundExecutor)
            .thenAcceptAsync(img -> { if (img != null) iconView.setImage(img); }, Platform::runLater);

        Label nameLabel = new Label(cardData.fileName);
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(80);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.getStyleClass().add("attachment-card-name");

        tile.getChildren().addAll(iconView, nameLabel);
        tile.getStyleClass().add("attachment-card");
        tile.setOnMouseEntered(e -> onAttachmentCardMouseEntered(tile, e));
        tile.setOnMouseExited(e -> onAttachmentCardMouseExited(tile, e));
        tile.setOnMouseClicked(e -> onAttachmentCardClicked(cardData, e));
        Tooltip.install(tile, new Tooltip(cardData.tooltipText));
        return tile;
    }

    // Enables the folder button only if the client's attachments folder exists; the check runs in the background
    private void updateAttachmentFolderButtonState() {
        // A blank or whitespace-only folder path counts as absent, so the button is disabled
        // without touching the file system.
        boolean enabled = selectedClient != null && selectedClient.getAttachmentsFolder() != null && !selectedClient.getAttachmentsFolder().trim().isEmpty();
        if (enabled && selectedClient.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                // selectedClient is read again on the background thread. A selection change in
                // between can make this check a different client's folder from the one tested
                // above.
                File folder = new File(selectedClient.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, backgroundExecutor).thenAcceptAsync(exists -> openAttachmentFolderButton.setDisable(!exists), Platform::runLater);
        } else {
            openAttachmentFolderButton.setDisable(true);
        }
    }

    // Loads the selected client's cases and their details in parallel, then shows the first case
    private void loadAndDisplayClientCases() {
        // Clears the previous client's cards first, so a spinner or placeholder is never shown
        // alongside stale content.
        clientCasesContainer.getChildren().clear();
        if (selectedClient == null) {
            // With no client, the state is reset synchronously and no background work is started.
            clientCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد موكل لعرض قضاياه."));
            selectedClientCases.clear();
            currentCaseDisplayIndex = -1;
            updateCaseNavigation();
            return;
        }
        ProgressIndicator caseLoadingIndicator = new ProgressIndicator();
        caseLoadingIndicator.setPrefSize(30, 30);
        clientCasesContainer.getChildren().add(caseLoadingIndicator);
        // The supplier runs on the common pool rather than backgroundExecutor, while the per-case
        // fetches run on backgroundExecutor. This outer task waits on those fetches with join.
        CompletableFuture.supplyAsync(() -> {
            try {
                // selectedClient is read on a background thread. If the selection changes before
                // this line runs, the cases of the newer client are loaded.
                List<Lawsuit> cases = legalDAO.getCasesByClientId(selectedClient.getId());
                List<CompletableFuture<Void>> fetches = new ArrayList<>();
                for (Lawsuit lawsuit : cases) {
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setClients(legalDAO.getClientsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e); lawsuit.setClients(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setLitigants(legalDAO.getLitigantsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e); lawsuit.setLitigants(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setOpposingCounsel(legalDAO.getOpposingCounselByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e); lawsuit.setOpposingCounsel(null); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setSessions(legalDAO.getSessionsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e); lawsuit.setSessions(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setClientRoles(legalDAO.loadClientRoles(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load client roles for lawsuit {}", lawsuit.getId(), e); lawsuit.setClientRoles(new HashMap<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setLitigantRoles(legalDAO.loadLitigantRoles(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load litigant roles for lawsuit {}", lawsuit.getId(), e); lawsuit.setLitigantRoles(new HashMap<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setPoliceReports(legalDAO.getPoliceReportsByCaseId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load police reports for lawsuit {}", lawsuit.getId(), e); lawsuit.setPoliceReports(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setExecutionProcedures(legalDAO.getExecutionProceduresByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load execution procedures for lawsuit {}", lawsuit.getId(), e); lawsuit.setExecutionProcedures(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setAdministrativeTasks(legalDAO.getAdministrativeTasksByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load administrative tasks for lawsuit {}", lawsuit.getId(), e); lawsuit.setAdministrativeTasks(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setExperts(legalDAO.getExpertsByCaseId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load experts for lawsuit {}", lawsuit.getId(), e); lawsuit.setExperts(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setJudgments(legalDAO.getJudgmentsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load judgments for lawsuit {}", lawsuit.getId(), e); lawsuit.setJudgments(new ArrayList<>()); }
                    }, backgroundExecutor));
                    // Stages, each with its own details loaded in turn
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try {
                            List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId());
                            for (LitigationStage stage : stages) {
                                try { stage.setSessions(legalDAO.getSessionsByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load sessions for stage {}", stage.getId()); stage.setSessions(new ArrayList<>()); }
                                try { stage.setJudgments(legalDAO.getJudgmentsByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load judgments for stage {}", stage.getId()); stage.setJudgments(new ArrayList<>()); }
                                try { stage.setExperts(legalDAO.getExpertsByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load experts for stage {}", stage.getId()); stage.setExperts(new ArrayList<>()); }
                                try { stage.setAdministrativeTasks(legalDAO.getAdministrativeTasksByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load tasks for stage {}", stage.getId()); stage.setAdministrativeTasks(new ArrayList<>()); }
                                try { stage.setPoliceReports(legalDAO.getPoliceReportsByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load police reports for stage {}", stage.getId()); stage.setPoliceReports(new ArrayList<>()); }
                                try { stage.setProsecutionInvestigations(legalDAO.getProsecutionInvestigationsByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load investigations for stage {}", stage.getId()); stage.setProsecutionInvestigations(new ArrayList<>()); }
                                try { stage.setExecutionProcedures(legalDAO.getExecutionProceduresByStageId(stage.getId())); } catch (SQLException ex) { logger.warn("Failed to load execution procedures for stage {}", stage.getId()); stage.setExecutionProcedures(new ArrayList<>()); }
                            }
                            lawsuit.setStages(stages);
                        } catch (SQLException e) { logger.error("Failed to load stages for lawsuit {}", lawsuit.getId(), e); lawsuit.setStages(new ArrayList<>()); }
                    }, backgroundExecutor));
                }
                // Blocks the loading thread until every per-case fetch has finished, so the sort
                // and the hand-off to the UI only ever see fully populated lawsuits. Each fetch
                // catches its own SQLException and stores an empty list or null, so one failed
                // detail query never fails the whole load.
                CompletableFuture.allOf(fetches.toArray(new CompletableFuture[0])).join();
                // Sort cases by year desc, then number asc (nulls last)
                cases.sort(Comparator.comparing(Lawsuit::getCaseYear, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber, Comparator.nullsLast(Comparator.naturalOrder())));
                return cases;
            } catch (SQLException e) {
                // Only a failure of getCasesByClientId reaches here. It is wrapped so it travels
                // through the future into exceptionally, which shows the error alert and
                // placeholder on the FX thread.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(cases -> {
            // Removes the loading indicator that was added before the fetch started.
            clientCasesContainer.getChildren().clear();
            // The list is replaced, not copied into. Any earlier reference to selectedClientCases
            // still points to the previous client's list.
            selectedClientCases = cases;
            if (selectedClientCases.isEmpty()) {
                clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
                currentCaseDisplayIndex = -1;
            } else {
                // A non-empty result always starts on the first case after sorting. An empty
                // result keeps the index at -1, which matches the placeholder.
                currentCaseDisplayIndex = 0;
                displayCaseByIndex(currentCaseDisplayIndex);
            }
            updateCaseNavigation();
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                clientCasesContainer.getChildren().clear();
                showErrorAlert("خطأ تحميل القضايا", "فشل تحميل قضايا الموكل: " + throwable.getMessage());
                clientCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                // Clears the current list. On a later load, this is the list that gets replaced on
                // success.
                selectedClientCases.clear();
                currentCaseDisplayIndex = -1;
                updateCaseNavigation();
            });
            return null;
        });
    }

    /**
     * Handle editing a lawsuit
     */
    private void handleEditLawsuit(Lawsuit lawsuitToEdit) {
        // A null lawsuit shows an error instead of opening an empty edit form.
        if (lawsuitToEdit == null) {
            showErrorAlert("خطأ", "لا يمكن تحديد القضية المراد تعديلها.");
            return;
        }
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-form.fxml"));
            Parent editRoot = loader.load();
            
            EditLawsuitController editController = loader.getController();
            editController.setLawsuitForEdit(lawsuitToEdit);
            
            // Set callback to refresh display after successful update
            editController.setCallback(new EditLawsuitController.EditLawsuitCallback() {
                @Override
                public void onLawsuitUpdated(Lawsuit updatedLawsuit) {
                    // The updated case is refetched together with every other case of the client.
                    // The lawsuit id is not used to select it, so the display returns to the first
                    // case.
                    refreshCaseDisplay(updatedLawsuit.getId());
                    showSuccessAlert("تم التحديث", "تم تحديث بيانات القضية بنجاح.");
                    logger.info("Lawsuit updated successfully: ID = {}", updatedLawsuit.getId());
                }
                
                @Override
                public void onEditCancelled() {
                    logger.info("Lawsuit edit cancelled by user");
                }
            });
            
            Stage editStage = new Stage();
            // The modal dialog is owned by this window, so it blocks input to the app until it is
            // closed. rootPane must already be attached to a scene here.
            editStage.initModality(Modality.APPLICATION_MODAL);
            editStage.initOwner(rootPane.getScene().getWindow());
            editStage.setTitle("تعديل القضية #" + lawsuitToEdit.getId());
            editStage.setScene(new Scene(editRoot));
            editStage.setResizable(true);
            editStage.show();
            
            logger.info("Opened edit lawsuit form for lawsuit ID: {}", lawsuitToEdit.getId());
            
        } catch (IOException e) {
            logger.error("Failed to load edit lawsuit form", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح نموذج تعديل القضية: " + e.getMessage());
        }
    }

        /**
     * Refresh display after a case has been updated
     */
    private void refreshCaseDisplay(int lawsuitId) {
        // Reload all client cases
        loadAndDisplayClientCases();
        
        // Update file display buttons
        updateFileDisplayButtons();
    }

}
