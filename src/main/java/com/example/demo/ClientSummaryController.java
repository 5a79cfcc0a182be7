/*
 * Drives the client summary screen: it shows the client taken from the lawsuit session or from
 * CommonObjects, lists that client's companies loaded through LegalDAO, and swaps the stage's
 * scene to other screens. Setup is deferred with Platform.runLater inside initialize and runs in a
 * fixed order: load the client, wire the buttons, bind the companies table, then fetch the
 * companies. Loading the companies depends on currentClient having been set first. The table and
 * the delete handler share one observable list. Every navigation handler replaces the current
 * stage's scene with a freshly loaded FXML view and adds the BootstrapFX stylesheet again.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the client summary screen
 * Shows client information and allows adding related records
 */
public class ClientSummaryController {

    private static final Logger logger = LoggerFactory.getLogger(ClientSummaryController.class);

    @FXML private Button backButton;
    @FXML private Button addLawsuitButton;
    @FXML private Button addCommercialRegisterButton;
    @FXML private Button addCompanyEstablishmentButton;
    @FXML private Button exitButton;

    @FXML private Label clientNameDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private Label clientAddressDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientMaritalStatusDisplay;
    @FXML private Label clientSecondaryPhoneDisplay;

    // Companies display
    @FXML private VBox companiesContainer;
    @FXML private Label noCompaniesLabel;
    @FXML private TableView<Company> companiesTable;
    @FXML private TableColumn<Company, String> companyTypeColumn;
    @FXML private TableColumn<Company, String> companyNameColumn;
    @FXML private TableColumn<Company, String> companyStatusColumn;
    @FXML private TableColumn<Company, Void> companyActionsColumn;

    /**
     * Resolved once in loadClientData; when it stays null, loadCompanies returns early and the
     * table stays empty.
     */
    private Client currentClient;
    private LegalDAO legalDAO;
    /**
     * Created in initialize and handed to companiesTable in setupCompaniesTable. loadCompanies and
     * handleDeleteCompany then change this list and the table follows, so the list is never
     * replaced by another instance.
     */
    private ObservableList<Company> companiesList;

    @FXML
    public void initialize() {
        logger.info("Initializing ClientSummaryController");

        legalDAO = new LegalDAOImpl();
        companiesList = FXCollections.observableArrayList();

        // Exceptions inside this block are only logged, so a failure in any step silently skips
        // the steps after it.
        Platform.runLater(() -> {
            try {
                Scene scene = backButton.getScene();
                // The scene can still be null here, and then the styling is skipped while the data
                // loading still runs.
                if (scene != null) {
                    scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
                    if (scene.getRoot() != null) {
                        scene.getRoot().getStyleClass().add("main-border-pane");
                    }
                }

                // Must come first: loadCompanies uses currentClient, and it stays null until this
                // call resolves it.
                loadClientData();
                setupEventHandlers();
                setupCompaniesTable();
                loadCompanies();

                logger.info("ClientSummaryController initialized successfully");
            } catch (Exception e) {
                logger.error("Error during initialization", e);
            }
        });
    }

    /**
     * Looks for the client in two places, in priority order. The active session's LawsuitBuilder
     * comes first, and CommonObjects.currentClient is the fallback. For example, with an active
     * session whose builder holds client A while CommonObjects holds client B, the screen shows A.
     * Only when there is no session, no builder or no client on the builder is B used.
     */
    private void loadClientData() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();

            if (sessionManager.hasActiveSession()) {
                LawsuitBuilder builder = sessionManager.getCurrentBuilder();
                if (builder != null) {
                    currentClient = builder.getCurrentClient();
                }
            }

            if (currentClient == null) {
                currentClient = CommonObjects.currentClient;
            }

            if (currentClient != null) {
                logger.info("Loaded client data: {}", currentClient.getName());
                updateClientDisplay();
            } else {
                logger.warn("No client data found to display");
                // Shown only when both sources yield null. The user sees an error alert, and the
                // rest of initialization still runs with a null client.
                showAlert("خطأ", "لم يتم العثور على بيانات الموكل");
            }

        } catch (Exception e) {
            logger.error("Error loading client data", e);
            showAlert("خطأ", "حدث خطأ أثناء تحميل بيانات الموكل");
        }
    }

    /**
     * Fills every label, falling back to a fixed placeholder text for each null field. The update
     * is posted with runLater, so the labels change after this method returns.
     */
    private void updateClientDisplay() {
        if (currentClient == null) return;

        Platform.runLater(() -> {
            clientNameDisplay.setText(currentClient.getName() != null ? currentClient.getName() : "غير محدد");
            clientPhoneDisplay.setText(currentClient.getPhone() != null ? currentClient.getPhone() : "غير محدد");
            clientTypeDisplay.setText(currentClient.getClientType() != null ? currentClient.getClientType() : "غير محدد");

            // The client type picks which identifier is shown. A type equal to this literal shows
            // the national ID under its matching caption. Any other value, including null, shows
            // the commercial register number.
            if ("فرد".equals(currentClient.getClientType())) {
                clientIdTypeDisplay.setText("رقم الهوية");
                clientIdDisplay.setText(currentClient.getNationalId() != null ? currentClient.getNationalId() : "غير محدد");
            } else {
                clientIdTypeDisplay.setText("السجل التجاري");
                clientIdDisplay.setText(currentClient.getCommercialRegister() != null ? currentClient.getCommercialRegister() : "غير محدد");
            }

            clientAddressDisplay.setText(currentClient.getAddress() != null ? currentClient.getAddress() : "غير محدد");
            clientEmailDisplay.setText(currentClient.getEmail() != null ? currentClient.getEmail() : "غير محدد");
            clientMaritalStatusDisplay.setText(currentClient.getMaritalStatus() != null ? currentClient.getMaritalStatus() : "غير محدد");
            clientSecondaryPhoneDisplay.setText(currentClient.getSecondaryPhone() != null ? currentClient.getSecondaryPhone() : "غير محدد");
        });
    }

    /**
     * Each button gets exactly one handler. Calling this again replaces the handlers rather than
     * adding more.
     */
    private void setupEventHandlers() {
        backButton.setOnAction(e -> handleBackButton());
        addLawsuitButton.setOnAction(e -> handleAddLawsuit());
        addCommercialRegisterButton.setOnAction(e -> handleAddCommercialRegister());
        addCompanyEstablishmentButton.setOnAction(e -> handleAddCompanyEstablishment());
        exitButton.setOnAction(e -> handleExit());
    }

    // ========================================================================
    // COMPANIES TABLE
    // ========================================================================

    private void setupCompaniesTable() {
        // Returns early when the FXML lacks the table. All the column setup and the list binding
        // are skipped in that case.
        if (companiesTable == null) return;

        companyTypeColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getCompanyType()));

        companyNameColumn.setCellValueFactory(cellData -> {
            Company company = cellData.getValue();
            String displayName = company.getDisplayName();
            return new SimpleStringProperty(displayName);
        });

        companyStatusColumn.setCellValueFactory(cellData -> {
            Company company = cellData.getValue();
            String status = company.getRegisterStatus();
            // A company with no register status is shown with a fixed default status text instead
            // of an empty cell.
            return new SimpleStringProperty(status != null ? status : "نشط");
        });

        // JavaFX reuses cells across rows, so each cell builds its three buttons once. Each click
        // looks up the row's current item through getIndex, which keeps it correct after scrolling
        // or after a row is removed.
        companyActionsColumn.setCellFactory(column -> new TableCell<Company, Void>() {
            private final Button viewBtn = new Button("عرض");
            private final Button editBtn = new Button("تعديل");
            private final Button deleteBtn = new Button("حذف");
            private final HBox buttonsBox = new HBox(5, viewBtn, editBtn, deleteBtn);

            {
                buttonsBox.setAlignment(Pos.CENTER);
                viewBtn.getStyleClass().add("btn-info-small");
                editBtn.getStyleClass().add("btn-warning-small");
                deleteBtn.getStyleClass().add("btn-danger-small");

                viewBtn.setOnAction(e -> {
                    Company company = getTableView().getItems().get(getIndex());
                    handleViewCompany(company);
                });

                editBtn.setOnAction(e -> {
                    Company company = getTableView().getItems().get(getIndex());
                    handleEditCompany(company);
                });

                deleteBtn.setOnAction(e -> {
                    Company company = getTableView().getItems().get(getIndex());
                    handleDeleteCompany(company);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows, for example the filler rows below the last company, get no graphic.
                // Without this, action buttons would show on rows that have no item, and clicking
                // them would index past the list.
                setGraphic(empty ? null : buttonsBox);
            }
        });

        companiesTable.setItems(companiesList);
    }

    /**
     * Replaces the list contents with the DAO result for the client's id. On SQLException the
     * error is only logged, and the list keeps whatever it held before.
     */
    private void loadCompanies() {
        if (currentClient == null || legalDAO == null) return;

        try {
            List<Company> companies = legalDAO.getCompaniesByClientId(currentClient.getId());
            companiesList.clear();
            companiesList.addAll(companies);

            // Shows exactly one of the empty-state label and the table. With zero companies only
            // the label is visible, and with one or more only the table is.
            Platform.runLater(() -> {
                if (companies.isEmpty()) {
                    noCompaniesLabel.setVisible(true);
                    companiesTable.setVisible(false);
                } else {
                    noCompaniesLabel.setVisible(false);
                    companiesTable.setVisible(true);
                }
            });

            logger.info("Loaded {} companies for client {}", companies.size(), currentClient.getId());
        } catch (SQLException e) {
            logger.error("Error loading companies", e);
        }
    }

    /**
     * Builds a multi-line text whose fields depend on the kind of file. Establishments show the
     * proposed name, legal form, capital with currency, activity and manager. Other records show
     * the register number, issue and expiry dates and the tax card number. Null text fields appear
     * as "-".
     */
    private void handleViewCompany(Company company) {
        StringBuilder info = new StringBuilder();
        info.append("نوع الملف: ").append(company.getCompanyType()).append("\n");

        if (company.isEstablishment()) {
            info.append("اسم الشركة: ").append(company.getProposedName() != null ? company.getProposedName() : "-").append("\n");
            info.append("الشكل القانوني: ").append(company.getLegalForm() != null ? company.getLegalForm() : "-").append("\n");
            info.append("رأس المال: ").append(company.getCapital()).append(" ").append(company.getCurrency()).append("\n");
            info.append("النشاط الرئيسي: ").append(company.getMainActivity() != null ? company.getMainActivity() : "-").append("\n");
            info.append("اسم المدير: ").append(company.getManagerName() != null ? company.getManagerName() : "-").append("\n");
        } else {
            info.append("رقم السجل: ").append(company.getCommercialRegisterNumber() != null ? company.getCommercialRegisterNumber() : "-").append("\n");
            info.append("تاريخ الإصدار: ").append(company.getRegisterIssueDate() != null ? company.getRegisterIssueDate().toString() : "-").append("\n");
            info.append("تاريخ الانتهاء: ").append(company.getRegisterExpiryDate() != null ? company.getRegisterExpiryDate().toString() : "-").append("\n");
            info.append("رقم البطاقة الضريبية: ").append(company.getTaxCardNumber() != null ? company.getTaxCardNumber() : "-").append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل الشركة");
        alert.setHeaderText(company.getDisplayName());
        alert.setContentText(info.toString());
        alert.showAndWait();
    }

    /**
     * Prepares the session before switching screens. It ensures a LawsuitBuilder exists, places
     * the current client on it, and stores the company id under "editCompanyId". Only then does it
     * load the form that matches the record kind.
     */
    private void handleEditCompany(Company company) {
        // Navigate to edit the company
        try {
            SessionManager sessionManager = SessionManager.getInstance();

            // Make sure a session builder exists and holds the current client
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            if (builder == null) {
                // Starts a new session only when none has a builder yet, so an existing builder
                // and its data are reused.
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }
            if (currentClient != null) {
                builder.setClient(currentClient);
            }

            // Stored before loader.load(), because FXMLLoader runs the target controller's
            // initialize during load. The id is therefore already in the session by then.
            sessionManager.setSessionData("editCompanyId", company.getId());

            String fxmlPath;
            // Establishments open the establishment form, and every other record opens the
            // commercial register form.
            if (company.isEstablishment()) {
                fxmlPath = "/com/example/demo/add-company-establishment.fxml";
            } else {
                fxmlPath = "/com/example/demo/add-commercial-register.fxml";
            }

            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();

            Stage currentStage = (Stage) companiesTable.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated to edit company: {}", company.getId());

        } catch (IOException e) {
            logger.error("Failed to navigate to edit company", e);
            showAlert("خطأ", "حدث خطأ أثناء فتح صفحة التعديل");
        }
    }

    /**
     * Only an explicit OK deletes the record. Cancel or closing the dialog leaves the record
     * untouched. The confirmation text warns that the linked partners are removed as well.
     */
    private void handleDeleteCompany(Company company) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف " + company.getDisplayName());
        confirmAlert.setContentText("هل أنت متأكد من حذف هذه الشركة/السجل التجاري؟ سيتم حذف جميع الشركاء المرتبطين أيضاً.");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // The row is removed from the list only after the DAO call returns. A failed
                // delete leaves the table unchanged and shows an error instead.
                legalDAO.deleteCompany(company.getId());
                companiesList.remove(company);

                // Only the switch to the empty state is handled here. A non-empty list keeps the
                // table visible as it was.
                if (companiesList.isEmpty()) {
                    noCompaniesLabel.setVisible(true);
                    companiesTable.setVisible(false);
                }

                showAlert("نجاح", "تم حذف الشركة بنجاح");
                logger.info("Deleted company: {}", company.getId());
            } catch (SQLException e) {
                logger.error("Error deleting company", e);
                showAlert("خطأ", "حدث خطأ أثناء حذف الشركة");
            }
        }
    }

    // ========================================================================
    // NAVIGATION HANDLERS
    // ========================================================================

    private void handleBackButton() {
        // Returns to the client entry screen. Unlike the add handlers, it sets no
        // navigationOrigin.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-client-only.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated back to AddClientOnlyController");

        } catch (IOException e) {
            logger.error("Failed to navigate back", e);
            showAlert("خطأ", "حدث خطأ أثناء العودة");
        }
    }

    private void handleAddLawsuit() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // Written before the next view is loaded, because that view's controller initializes
            // inside loader.load(). The origin is then already in the session at that time.
            sessionManager.setSessionData("navigationOrigin", "ClientSummaryController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigants.fxml"));
            Parent root = loader.load();

            // Any of the buttons on this screen would give the same stage. The handler's own
            // button is used to reach the window.
            Stage currentStage = (Stage) addLawsuitButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated to AddLitigantsController");

        } catch (IOException e) {
            logger.error("Failed to navigate to add litigants", e);
            showAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة إضافة الخصوم");
        }
    }

    private void handleAddCommercialRegister() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // Same origin marker as the lawsuit path, set before loading so the commercial
            // register form can see it.
            sessionManager.setSessionData("navigationOrigin", "ClientSummaryController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) addCommercialRegisterButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated to AddCommercialRegisterController");

        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري");
        }
    }

    private void handleAddCompanyEstablishment() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // Same origin marker, set before the establishment form is loaded.
            sessionManager.setSessionData("navigationOrigin", "ClientSummaryController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-company-establishment.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) addCompanyEstablishmentButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated to AddCompanyEstablishmentController");

        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showAlert("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة");
        }
    }

    /**
     * Leaves the client context for the main view. No session data is changed here.
     */
    private void handleExit() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) exitButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(scene);

            logger.info("Navigated to main view");

        } catch (IOException e) {
            logger.error("Failed to navigate to main view", e);
            showAlert("خطأ", "حدث خطأ أثناء العودة للصفحة الرئيسية");
        }
    }

    /**
     * Posts the dialog to the FX thread, so callers on any thread return at once instead of
     * blocking on showAndWait. As a result, the dialog appears after the caller's remaining code
     * has run.
     */
    private void showAlert(String title, String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.showAndWait();
            }
        });
    }
}
