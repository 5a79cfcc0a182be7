package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppPaths;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    
    // Form overlay container
    @FXML private StackPane formOverlayContainer;
    @FXML private VBox formContentContainer;
    
    @FXML private VBox poaContainer;
    @FXML private Label poaCountLabel;
    
    @FXML private HBox filesDisplayBox;
    @FXML private Button sessionsFilesButton;
    @FXML private Button executionFilesButton;
    @FXML private Button investigationFilesButton;
    @FXML private Button policeFilesButton;
    @FXML private Button poaFilesButton;

    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    
    private List<Lawsuit> selectedClientCases = new ArrayList<>();
    
    // Executor for background tasks
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    private void updateFileDisplayButtons() {
        // setManaged(false) goes with setVisible(false) so hidden buttons give up their layout
        // space. With no client selected, no background task is started.
        if (selectedClient == null) {
            sessionsFilesButton.setVisible(false);
            sessionsFilesButton.setManaged(false);
            executionFilesButton.setVisible(false);
            executionFilesButton.setManaged(false);
            investigationFilesButton.setVisible(false);
            investigationFilesButton.setManaged(false);
            policeFilesButton.setVisible(false);
            policeFilesButton.setManaged(false);
            poaFilesButton.setVisible(false);
            poaFilesButton.setManaged(false);
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
            return;
        }

        // Check if each type of files exist in a background task
        CompletableFuture.runAsync(() -> {
            try {
                // These five calls run one after another on the same background thread, each
                // walking every case or POA again. A collector that throws stops the rest, and the
                // catch below then hides the whole box.
                boolean hasSessionFiles = !collectSessionsFiles().isEmpty();
                boolean hasExecutionFiles = !collectExecutionFiles().isEmpty();
                boolean hasInvestigationFiles = !collectInvestigationFiles().isEmpty();
                boolean hasPoliceFiles = !collectPoliceFiles().isEmpty();
                boolean hasPoaFiles = !collectPoaFiles().isEmpty();
                
                // The box stays shown while at least one button is shown, so it never appears as
                // an empty strip.
                boolean hasAnyFiles = hasSessionFiles || hasExecutionFiles || hasInvestigationFiles || 
                                    hasPoliceFiles || hasPoaFiles;

                // Every collect method has run before this point, so one runLater applies all
                // button states together on the FX thread. The collectors call the DAO and touch
                // the disk, which is why they run on backgroundExecutor and not on the FX thread.
                Platform.runLater(() -> {
                    sessionsFilesButton.setVisible(hasSessionFiles);
                    sessionsFilesButton.setManaged(hasSessionFiles);
                    executionFilesButton.setVisible(hasExecutionFiles);
                    executionFilesButton.setManaged(hasExecutionFiles);
                    investigationFilesButton.setVisible(hasInvestigationFiles);
                    investigationFilesButton.setManaged(hasInvestigationFiles);
                    policeFilesButton.setVisible(hasPoliceFiles);
                    policeFilesButton.setManaged(hasPoliceFiles);
                    poaFilesButton.setVisible(hasPoaFiles);
                    poaFilesButton.setManaged(hasPoaFiles);
                    filesDisplayBox.setVisible(hasAnyFiles);
                    filesDisplayBox.setManaged(hasAnyFiles);
                    
                    logger.debug("File display buttons updated - Session: {}, Execution: {}, Investigation: {}, Police: {}", 
                        hasSessionFiles, hasExecutionFiles, hasInvestigationFiles, hasPoliceFiles);
                });
                
            } catch (Exception e) {
                logger.error("Error updating file display buttons", e);
                // On failure only the outer box is hidden; the button states set by an earlier run
                // stay as they were.
                Platform.runLater(() -> {
                    filesDisplayBox.setVisible(false);
                    filesDisplayBox.setManaged(false);
                });
            }
        }, backgroundExecutor);
    }

    // Collections methods
    private List<File> collectSessionsFiles() {
        // This list is always returned empty, so hasSessionFiles is always false and the sessions
        // button stays hidden whenever a client is selected.
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    // Sessions are loaded but contribute no files
                    legalDAO.getSessionsByLawsuitId(lawsuit.getId());
                } catch (SQLException e) {
                    logger.error("Error loading sessions for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }
        return files;
    }

    private List<File> collectExecutionFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<ExecutionProcedure> procedures = legalDAO.getExecutionProceduresByLawsuitId(lawsuit.getId());
                    for (ExecutionProcedure procedure : procedures) {
                        // Blank folder paths are skipped, so new File("") is never probed. Only
                        // regular files directly inside the folder are counted; subfolders are not
                        // walked.
                        if (procedure.getAttachmentsFolder() != null && !procedure.getAttachmentsFolder().trim().isEmpty()) {
                            File folder = new File(procedure.getAttachmentsFolder());
                            if (folder.exists() && folder.isDirectory()) {
                                // listFiles returns null when the folder cannot be read, and the
                                // null check below guards against that.
                                File[] folderFiles = folder.listFiles();
                                if (folderFiles != null) {
                                    for (File file : folderFiles) {
                                        if (file.isFile()) {
                                            files.add(file);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading execution procedures for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }
        return files;
    }

    private List<File> collectInvestigationFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuit.getId());
                    for (ProsecutionInvestigation investigation : investigations) {
                        // A document path may name a single file or a folder. A folder adds its
                        // direct regular files, and a missing path adds nothing.
                        if (investigation.getDocumentPath() != null && !investigation.getDocumentPath().trim().isEmpty()) {
                            File file = new File(investigation.getDocumentPath());
                            if (file.exists() && file.isFile()) {
                                files.add(file);
                            } else if (file.exists() && file.isDirectory()) {
                                File[] folderFiles = file.listFiles();
                                if (folderFiles != null) {
                                    for (File f : folderFiles) {
                                        if (f.isFile()) {
                                            files.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading prosecution investigations for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }
        return files;
    }

    private List<File> collectPoliceFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<PoliceReport> reports = legalDAO.getPoliceReportsByCaseId(lawsuit.getId());
                    for (PoliceReport report : reports) {
                        // This follows the same file-or-folder rule as investigations, but reads
                        // getDocumentsPath.
                        if (report.getDocumentsPath() != null && !report.getDocumentsPath().trim().isEmpty()) {
                            File file = new File(report.getDocumentsPath());
                            if (file.exists() && file.isFile()) {
                                files.add(file);
                            } else if (file.exists() && file.isDirectory()) {
                                File[] folderFiles = file.listFiles();
                                if (folderFiles != null) {
                                    for (File f : folderFiles) {
                                        if (f.isFile()) {
                                            files.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading police reports for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }
        return files;
    }

    private List<File> collectPoaFiles() {
        List<File> files = new ArrayList<>();
        // This is keyed on the client, not on selectedClientCases, so it can find files even when
        // the client has no lawsuits.
        if (selectedClient != null) {
            try {
                List<PowerOfAttorney> poas = legalDAO.getPowerOfAttorneysByClientId(selectedClient.getId());
                logger.debug("Found {} POAs for client {}", poas.size(), selectedClient.getId());
                
                for (PowerOfAttorney poa : poas) {
                    if (poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
                        String documentPath = poa.getDocumentPath();
                        File file;
                        
                        // Check if the path is already absolute
                        if (new File(documentPath).isAbsolute()) {
                            file = new File(documentPath);
                            logger.debug("Using absolute path for POA {}: {}", poa.getId(), documentPath);
                        } else {
                            // Only if the path is relative, resolve it against POA_DIR
                            file = AppPaths.POA_DIR.resolve(documentPath).toFile();
                            logger.debug("Resolved relative path for POA {} to: {}", poa.getId(), file.getAbsolutePath());
                        }
                        
                        // Check if file exists and is readable
                        if (file.exists() && file.isFile() && file.canRead()) {
                            files.add(file);
                            logger.debug("Added POA document: {} (Size: {} bytes)", file.getName(), file.length());
                        } else {
                            logger.warn("POA document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {}) - POA ID: {}", 
                                       file.getAbsolutePath(), file.exists(), file.isFile(), file.canRead(), poa.getId());
                        }
                    } else {
                        logger.debug("POA {} has no document path set", poa.getId());
                    }
                }
                
                logger.info("Collected {} accessible POA documents for client {}", files.size(), selectedClient.getId());
            } catch (SQLException e) {
                logger.error("Error loading power of attorneys for client: " + selectedClient.getId(), e);
            }
        }
        return files;
    }

    private void loadAndDisplayClientPowerOfAttorneys() {
        // Both checks return quietly, so calling this before the FXML is injected or before a
        // client is chosen does nothing.
        if (selectedClient == null || poaContainer == null) return;
        
        try {
            List<PowerOfAttorney> powerOfAttorneys = legalDAO.getPowerOfAttorneysByClientId(selectedClient.getId());
            
            // Clear existing content
            poaContainer.getChildren().clear();
            
            // Update count label
            if (poaCountLabel != null) {
                poaCountLabel.setText("(" + powerOfAttorneys.size() + ")");
            }
            
            if (powerOfAttorneys.isEmpty()) {
                // Add a placeholder message
                Label noPoa = new Label("لا توجد توكيلات مسجلة لهذا الموكل");
                noPoa.getStyleClass().add("placeholder-text");
                poaContainer.getChildren().add(noPoa);
            } else {
                // The loop index is passed to the card as its position, and onDelete gets that
                // index back.
                for (int i = 0; i < powerOfAttorneys.size(); i++) {
                    PowerOfAttorney poa = powerOfAttorneys.get(i);
                    
                    try {
                        // Load POA card FXML
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/poa-card.fxml"));
                        // Each card gets its own FXMLLoader, because a loader yields one
                        // controller per load. A card that fails to load is skipped and the loop
                        // goes on.
                        Node poaCard = loader.load();
                        
                        // Get the controller and set up the card
                        PowerOfAttorneyCardController cardController = loader.getController();
                        
                        // Set the power of attorney data
                        String clientName = selectedClient.getName(); // Get actual client name
                        String lawyerName = poa.getLawyerName(); // Get actual lawyer name
                        cardController.setPowerOfAttorney(poa, i, clientName, lawyerName);
                        
                        // Set up callback for card actions
                        cardController.setCallback(new PowerOfAttorneyCardController.CardActionCallback() {
                            @Override
                            public void onEdit(PowerOfAttorney poa, int index) {
                                handleEditPowerOfAttorney(poa);
                            }
                            
                            @Override
                            public void onDelete(int index) {
                                // This uses the poa captured from the loop, not a value passed by
                                // the callback, so delete always acts on the POA this card was
                                // built for.
                                handleDeletePowerOfAttorney(poa, index);
                            }
                            
                            @Override
                            public void onViewDetails(PowerOfAttorney poa) {
                                showPowerOfAttorneyDetails(poa);
                            }
                            
                            @Override
                            public void onViewDocument(PowerOfAttorney poa) {
                                handleViewPowerOfAttorneyDocument(poa);
                            }
                        });
                        
                        // Add the card to the container
                        poaContainer.getChildren().add(poaCard);
                        
                    } catch (IOException e) {
                        logger.error("Error loading POA card", e);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading client power of attorneys", e);
        }
    }

    private void handleViewPowerOfAttorneyDocument(PowerOfAttorney poa) {
        if (poa != null && poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            try {
                String documentPath = poa.getDocumentPath();
                File documentFile;
                
                // This resolves the path the same way collectPoaFiles does, so the files button
                // and the view action agree on which file a POA points to.
                if (new File(documentPath).isAbsolute()) {
                    documentFile = new File(documentPath);
                } else {
                    documentFile = AppPaths.POA_DIR.resolve(documentPath).toFile();
                }
                
                // Unlike collectPoaFiles, there is no isFile check here, so a path that resolves
                // to a readable folder is handed to the desktop opener too.
                if (documentFile.exists() && documentFile.canRead()) {
                    openFileAsync(documentFile);
                } else {
                    showWarningAlert("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
                }
            } catch (Exception ex) {
                logger.error("Error opening POA document", ex);
                showErrorAlert("خطأ", "حدث خطأ أثناء فتح مستند التوكيل: " + ex.getMessage());
            }
        } else {
            showWarningAlert("لا يوجد مستند", "لا يوجد مستند مرفق لهذا التوكيل.");
        }
    }
    
    private void openFileAsync(File file) {
        // The existence check is repeated here because callers may pass any File. Desktop.open can
        // block, so it runs off the FX thread.
        if (Desktop.isDesktopSupported() && file != null && file.exists()) {
            CompletableFuture.runAsync(() -> {
                try {
                    Desktop.getDesktop().open(file);
                } catch (IOException e) {
                    // Alerts from the background task go through runLater because UI dialogs must
                    // be shown on the FX thread.
                    Platform.runLater(() -> showErrorAlert("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
                } catch (UnsupportedOperationException e) {
                    Platform.runLater(() -> showErrorAlert("غير مدعوم", "فتح الملفات غير مدعوم على هذا النظام."));
                } catch (SecurityException e) {
                    Platform.runLater(() -> showErrorAlert("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط الملف."));
                }
            }, backgroundExecutor);
        } else {
            showWarningAlert("خطأ", "لا يمكن فتح الملف أو الملف غير موجود.");
        }
    }
    
    @FXML
    private void handleAddClient() {
        try {
            loadScene("add-client-only.fxml", "إضافة موكل جديد");
        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "حدث خطأ أثناء فتح شاشة إضافة موكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void handleAddPowerOfAttorney() {
        if (selectedClient == null) {
            showWarningAlert("خطأ", "يجب تحديد موكل أولاً");
            return;
        }
        
        try {
            // Load the POA form
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            VBox poaForm = loader.load();
            
            // Set up the form controller
            AddPowerOfAttorneyFormController controller = loader.getController();
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney poa) {
                    // Set the client ID
                    poa.setClientId(selectedClient.getId());
                    
                    // The database insert comes before saveAttachments, so the attachments are
                    // saved only after the POA has been stored, and are not saved if the insert
                    // fails.
                    try {
                        // Save to database
                        legalDAO.addPowerOfAttorney(poa);
                        
                        // Save attachments
                        controller.saveAttachments(poa);
                        
                        // Refresh POA display
                        loadAndDisplayClientPowerOfAttorneys();
                        
                        showSuccessAlert("تم الحفظ", "تم حفظ التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error saving POA", e);
                        showErrorAlert("خطأ", "فشل في حفظ التوكيل: " + e.getMessage());
                    }
                    
                    // The overlay closes whether or not the save succeeded, after any alert has
                    // been shown.
                    hideFormOverlay();
                }
                
                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });
            
            // Show the form in overlay
            showFormInOverlay(poaForm);
            
        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            showErrorAlert("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }
    
    private void showFormInOverlay(VBox form) {
        // Clear and add the new form
        if (formContentContainer != null) {
            // The container holds one form at a time, so any form already shown is replaced.
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(form);
        }
        
        // Clicking the backdrop closes the overlay
        if (formOverlayContainer != null) {
            formOverlayContainer.setOnMouseClicked(event -> {
                // Only a click on the backdrop itself closes the overlay. Clicks inside the form
                // have another target and leave it open.
                if (event.getTarget() == formOverlayContainer) {
                    hideFormOverlay();
                }
            });
        }
        
        // Show the overlay
        showFormOverlay();
    }
}
