package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.FileManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    // UI Components from FXML
    @FXML
    private BorderPane rootPane;
    @FXML
    private TilePane attachmentsContainer;
    @FXML
    private VBox companiesContainer;
    @FXML
    private Label companiesCountLabel;

    // State and Core Components
    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FileManager fileManager = new FileManager();
    /**
     * The cached pool creates threads on demand. This controller never shuts it down.
     */
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    /**
     * Handles the action of adding new attachments to the selected client's folder
     * asynchronously.
     */
    @FXML
    private void handleAddAttachment() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة مرفق.");
            return;
        }

        // Step 1: Perform background tasks (folder creation) without any UI interaction
        CompletableFuture.supplyAsync(() -> {
            try {
                // A blank or whitespace-only folder path counts as unset. A new path is generated
                // and saved to the database before the folder is created, so the stored path and
                // the folder on disk agree.
                if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
                    String folderPath = fileManager.generateFolderPath(selectedClient);
                    selectedClient.setAttachmentsFolder(folderPath);
                    legalDAO.updateClient(selectedClient);
                }
                fileManager.createClientFolder(selectedClient);
                return true;
            } catch (IOException | SecurityException e) {
                // Checked exceptions are wrapped so the future completes exceptionally. Both
                // wrapped cases go to the exceptionally handler below, skipping the file chooser.
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + e.getMessage(), e);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, backgroundExecutor).thenAcceptAsync(success -> {
            // Step 2: Show the FileChooser dialog on the UI thread
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("اختر ملفًا أو أكثر لإضافته كمرفق");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );

            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

            // A cancelled dialog returns null, so null and an empty list both mean nothing is
            // copied.
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                // Step 3: If user selected files, call the async file processing method
                addAttachmentsAsync(selectedFiles);
            }
        }, Platform::runLater).exceptionally(throwable -> {
            // Handle errors from the background task in step 1
            Platform.runLater(() -> showErrorAlert("خطأ في المجلد", throwable.getMessage()));
            return null;
        });
    }

    /**
     * Helper method to perform the actual, asynchronous copying of files and provide UI feedback.
     * @param selectedFiles The list of files chosen by the user.
     */
    private void addAttachmentsAsync(List<File> selectedFiles) {
        // Build the success message before the copy starts
        final String successMessage = "تمت إضافة " + selectedFiles.size() + " ملف(ات) بنجاح للموكل.";

        // Create ProgressBar and Label for feedback
        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(200.0);
        Label progressLabel = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5.0, progressLabel, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10.0));
        // Inserted at index 0 so the progress box shows before the existing attachment tiles. The
        // success and failure stages both remove it, so it never outlives one add operation.
        attachmentsContainer.getChildren().add(0, progressBox); // Add feedback element temporarily

        // Runs on the background executor, so the per-file loop only queues label updates through
        // Platform.runLater; they run after the loop ends and may all show before the copy
        // finishes. The computed fraction is never applied to the progress bar, which stays at 0.
        CompletableFuture.supplyAsync(() -> {
            try {
                int totalFiles = selectedFiles.size();
                // Notify the UI of each file before copying
                for (int i = 0; i < selectedFiles.size(); i++) {
                    File file = selectedFiles.get(i);

                    // Update the progress label (requires passing the index 'i' to lambda)
                    final int currentIndex = i;
                    Platform.runLater(() -> {
                        double progress = (double) currentIndex / totalFiles;
                        progressLabel.setText(String.format("جاري نسخ الملف %d من %d", currentIndex + 1, totalFiles));
                    });
                }

                // Copy all selected files
                fileManager.addAttachments(selectedClient, selectedFiles);

                // The returned count is always the size of the chosen list, not a count of files
                // actually copied.
                return selectedFiles.size();
            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, backgroundExecutor).thenAcceptAsync(addedCount -> {
            // Remove progress elements and show success on JavaFX thread
            attachmentsContainer.getChildren().remove(progressBox);
            showSuccessAlert("نجاح", successMessage);
            loadAndDisplayAttachments();
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                // Ensure UI is cleaned up and error is displayed
                attachmentsContainer.getChildren().remove(progressBox);
                logger.error("Error during addAttachments: " + throwable.getMessage()); // Log the error
                showErrorAlert("خطأ في الإضافة", throwable.getMessage());
                loadAndDisplayAttachments();
            });
            return null;
        });
    }

    @FXML
    private void handleOpenAttachmentFolder() {
        if (selectedClient == null || selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().isEmpty()) {
            showWarningAlert("لم يتم تحديد موكل/مجلد", "الرجاء تحديد موكل له مجلد مرفقات محدد.");
            return;
        }

        File folder = new File(selectedClient.getAttachmentsFolder());

        // A path that exists but is a regular file is handled like a missing folder, and
        // Files.createDirectories will then fail with an IOException.
        if (folder.exists() && folder.isDirectory()) {
            openFile(folder);
        } else {
            // Folder does not exist, offer to create it
            Optional<ButtonType> result = showConfirmationAlert(
                    "المجلد غير موجود",
                    " مجلد المرفقات المحدد غير موجود: " + folder.getPath() + " هل ترغب في إنشائه الآن؟"
            );

            // Closing the dialog without a choice gives an empty Optional and is treated as a
            // refusal.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // User confirmed, create the folder and then open it
                try {
                    Files.createDirectories(folder.toPath());
                    showSuccessAlert("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");

                    // Update the button state and open the newly created folder
                    updateAttachmentFolderButtonState();
                    openFile(folder);

                } catch (IOException e) {
                    showErrorAlert("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage());
                }
            }
        }
    }

    private void openFile(File file) {
        // Does nothing if the platform has no Desktop support or the file is null, without telling
        // the user.
        if (Desktop.isDesktopSupported() && file != null) {
            // Open through a BackgroundTask, reporting failures on the JavaFX thread
            BackgroundTask.ofRunnable(() -> {
                try {
                    Desktop.getDesktop().open(file);
                } catch (IOException e) {
                    // Must show error alert on the JavaFX thread
                    Platform.runLater(() -> showErrorAlert("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
                }
            }).run();
        }
    }

    // =================================================================================
    // Client Companies Logic
    // =================================================================================

    /**
     * Loads and displays companies belonging to the selected client.
     */
    private void loadAndDisplayClientCompanies() {
        // companiesContainer may be null when the loaded FXML does not inject it. In that case,
        // and when no client is selected, the list is left as it is.
        if (selectedClient == null || companiesContainer == null) {
            return;
        }

        try {
            // Load companies for this client
            List<Company> companies = legalDAO.getCompaniesByClientId(selectedClient.getId());

            // Clear existing content
            companiesContainer.getChildren().clear();

            // Update count label
            if (companiesCountLabel != null) {
                companiesCountLabel.setText("(" + companies.size() + ")");
            }

            if (companies.isEmpty()) {
                // Show empty state
                Label noCompanies = new Label("لا توجد شركات أو سجلات تجارية مسجلة لهذا الموكل");
                noCompanies.getStyleClass().add("placeholder-text");
                companiesContainer.getChildren().add(noCompanies);
            } else {
                // Display each company
                for (Company company : companies) {
                    Node companyCard = createCompanyCard(company);
                    companiesContainer.getChildren().add(companyCard);
                }
            }

            logger.info("Loaded {} companies for client {}", companies.size(), selectedClient.getId());

        } catch (SQLException e) {
            logger.error("Error loading client companies", e);
            companiesContainer.getChildren().clear();
            Label errorLabel = new Label("خطأ في تحميل الشركات");
            errorLabel.getStyleClass().add("error-text");
            companiesContainer.getChildren().add(errorLabel);
        }
    }

    /**
     * Creates a card display for a company.
     *
     * @param company the company to display
     * @return a Node representing the company card
     */
    private Node createCompanyCard(Company company) {
        VBox card = new VBox(8.0);
        card.setPadding(new Insets(12.0));
        card.getStyleClass().add("company-card");

        // Company type badge
        HBox header = new HBox(10.0);
        header.setAlignment(Pos.CENTER_LEFT);

        String typeIcon = company.isEstablishment() ? "🏢" : "📋";
        Label typeLabel = new Label(typeIcon + " " + company.getCompanyType());
        typeLabel.getStyleClass().add("company-type-label");

        // Add styling based on type
        if (company.isEstablishment()) {
            typeLabel.setStyle("-fx-text-fill: -status-success-strong; -fx-font-weight: bold;");
        } else {
            typeLabel.setStyle("-fx-text-fill: -status-info-strong; -fx-font-weight: bold;");
        }

        HBox.setHgrow(typeLabel, Priority.ALWAYS);

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(event -> _lambda$createCompanyCard$128(company, (ActionEvent) (Object) event));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(event -> _lambda$createCompanyCard$129(company, (ActionEvent) (Object) event));

        Button viewButton = new Button("عرض");
        viewButton.getStyleClass().add("view-button-small");
        viewButton.setOnAction(event -> _lambda$createCompanyCard$130(company, (ActionEvent) (Object) event));

        header.getChildren().addAll(typeLabel,viewButton, editButton, deleteButton);

        // Company name
        Label nameLabel = new Label(company.getDisplayName());
        nameLabel.getStyleClass().add("company-name-label");
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // Details grid
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15.0);
        detailsGrid.setVgap(5.0);

        // Rows are numbered in order only for the fields shown, so missing fields leave no empty
        // grid rows.
        int rowIndex = 0;

        if (company.isEstablishment()) {
            if (company.getLegalForm() != null && !company.getLegalForm().isEmpty()) {
                addGridRow(detailsGrid, rowIndex++, "الشكل القانوني:", company.getLegalForm());
            }
            // Capital is shown only when positive, so zero or negative capital leaves out the
            // whole row, currency included.
            if (company.getCapital() > 0) {
                addGridRow(detailsGrid, rowIndex++, "رأس المال:",
                        String.format("%.2f %s", company.getCapital(), company.getCurrency()));
            }
            if (company.getManagerName() != null && !company.getManagerName().isEmpty()) {
                addGridRow(detailsGrid, rowIndex++, "المدير:", company.getManagerName());
            }
        } else {
            // Commercial register details
            if (company.getCommercialRegisterNumber() != null && !company.getCommercialRegisterNumber().isEmpty()) {
                addGridRow(detailsGrid, rowIndex++, "رقم السجل:", company.getCommercialRegisterNumber());
            }
            if (company.getRegisterExpiryDate() != null) {
                String expiryStyle = getExpiryDateStyle(company.getRegisterExpiryDate());
                Label expiryLabel = new Label(company.getRegisterExpiryDate().toString());
                expiryLabel.setStyle(expiryStyle);
                addGridRowWithNode(detailsGrid, rowIndex++, "تاريخ الانتهاء:", expiryLabel);
            }
            if (company.getTaxCardNumber() != null && !company.getTaxCardNumber().isEmpty()) {
                addGridRow(detailsGrid, rowIndex++, "رقم البطاقة الضريبية:", company.getTaxCardNumber());
            }
        }

        card.getChildren().addAll(header, nameLabel, new Separator(), detailsGrid);

        return card;
    }

    /**
     * Gets CSS style for expiry date based on how soon it expires.
     */
    private String getExpiryDateStyle(LocalDate expiryDate) {
        // LocalDate.isBefore is strict. A date equal to today is not expired, and a date exactly
        // 30 days ahead already counts as valid. For example, with today 1 June, 30 June is a
        // warning and 1 July is valid.
        LocalDate today = LocalDate.now();
        if (expiryDate.isBefore(today)) {
            return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;"; // Expired
        } else if (expiryDate.isBefore(today.plusDays(30))) {
            return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;"; // Expiring within 30 days
        } else {
            return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;"; // Valid
        }
    }

    /**
     * Handles the "Add Company ... Establishment" button click in the Client List
     * screen.
     * Redirects to the AddCompanyEstablishmentController form.
     */
    @FXML
    private void handleAddCompanyEstablishment() {
        if (selectedClient == null) {
            showWarningAlert("خطأ", "يجب تحديد موكل أولاً");
            return;
        }

        try {
            Stage stage;
            // Set the client in the builder
            com.example.demo.utilities.SessionManager sessionManager = com.example.demo.utilities.SessionManager
                    .getInstance();
            com.example.demo.utilities.LawsuitBuilder builder = sessionManager.getCurrentBuilder();

            // A lawsuit session is started when none exists, so the builder is non-null before the
            // client is set on it.
            if (builder == null) {
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }
            builder.setClient(selectedClient);

            // Track navigation origin
            sessionManager.setSessionData("navigationOrigin", "ClientsListController");

            // Navigate to add-company-establishment.fxml
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-company-establishment.fxml"));
            javafx.scene.Parent root = loader.load();

            // Get current stage from the root pane's scene window
            stage = (Stage) rootPane.getScene().getWindow();
            Scene scene = new Scene(root);
            stage.setScene(scene);

            logger.info("Navigated to AddCompanyEstablishmentController for client: {}", selectedClient.getId());

        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showErrorAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة: " + e.getMessage());
        }
    }
}
