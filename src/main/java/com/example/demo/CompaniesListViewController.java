/*
 * Loads every company record through LegalDAO in a background task and keeps them in memory. It
 * filters them in memory by search text, type and client, then shows one page of 15 rows in the
 * ListView. Data flows from allCompanies to filteredCompanies to displayedCompanies, and
 * currentPage picks which slice is shown. Selecting a row fills the details panel, which looks up
 * the client and partners one at a time on the calling thread. Edit stores the company id in
 * SessionManager and swaps the stage's scene to one of two form views. Delete asks for
 * confirmation, removes the record and reloads the whole list.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.Partner;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for companies list view
 */
public class CompaniesListViewController {

    private static final Logger logger = LoggerFactory.getLogger(CompaniesListViewController.class);
    /**
     * Rows per page, used by both pagination handlers and by updateDisplayedCompanies; for example
     * 31 matching companies give ceil(31/15) = 3 pages, and the last page holds a single row.
     */
    private static final int PAGE_SIZE = 15;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label totalCountLabel;
    @FXML
    private Button backButton;
    @FXML
    private Button clearFiltersButton;

    // Filters
    @FXML
    private TextField searchField;
    @FXML
    private ComboBox<String> typeFilterCombo;
    @FXML
    private ComboBox<Client> clientFilterCombo;

    // List
    @FXML
    private ListView<Company> companiesListView;
    @FXML
    private ProgressIndicator loadingIndicator;
    @FXML
    private Button prevPageButton;
    @FXML
    private Button nextPageButton;
    @FXML
    private Label pageInfoLabel;

    // Details Panel
    @FXML
    private VBox placeholderPane;
    @FXML
    private VBox companyDetailsPane;
    @FXML
    private Label companyNameLabel;
    @FXML
    private Label companyTypeLabel;
    @FXML
    private Label clientNameLabel;

    // Commercial Register
    @FXML
    private Label registerNumberLabel;
    @FXML
    private Label registerStatusLabel;
    @FXML
    private Label registerIssueDateLabel;
    @FXML
    private Label registerExpiryDateLabel;
    @FXML
    private Label registerIssuerLabel;
    @FXML
    private Label mainActivityLabel;
    @FXML
    private Label headquartersLabel;
    @FXML
    private Label capitalLabel;
    @FXML
    private Label legalFormLabel;

    // Tax Info
    @FXML
    private Label taxFileNumberLabel;
    @FXML
    private Label taxCardNumberLabel;
    @FXML
    private Label taxCardIssueDateLabel;
    @FXML
    private Label taxCardExpiryDateLabel;
    @FXML
    private Label taxOfficeLabel;

    // Chamber Info
    @FXML
    private Label chamberMembershipLabel;
    @FXML
    private Label chamberNameLabel;
    @FXML
    private Label chamberExpiryLabel;

    // Notes & Partners
    @FXML
    private Label notesLabel;
    @FXML
    private Label partnersCountLabel;
    @FXML
    private VBox partnersSection;
    @FXML
    private VBox partnersContainer;

    // Action buttons
    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button openFolderButton;

    /**
     * Created in initialize before any other setup step, so it is null until then; every database
     * read and delete in this controller goes through it.
     */
    private LegalDAO legalDAO;
    /**
     * Full result of the last successful load, replaced as a whole by loadCompanies; applyFilters
     * always starts from this list, so filtering never loses records.
     */
    private List<Company> allCompanies = new ArrayList<>();
    /**
     * Either a copy of allCompanies right after a load, or the result of the last applyFilters;
     * its size alone sets the page count.
     */
    private List<Company> filteredCompanies = new ArrayList<>();
    /**
     * Backing list bound to the ListView; it only ever holds the current page's slice, cleared and
     * refilled by updateDisplayedCompanies.
     */
    private ObservableList<Company> displayedCompanies = FXCollections.observableArrayList();

    /**
     * Written only by the selection listener, which skips null, so it keeps the last non-null
     * selection even after the list is cleared or the details panel is hidden.
     */
    private Company selectedCompany;
    /**
     * 1-based page index, set back to 1 after each load and each filter change.
     */
    private int currentPage = 1;

    /**
     * Year/month/day with slashes and zero-padded month and day; shared by the details panel and
     * the list cells so dates look the same in both.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @FXML
    public void initialize() {
        logger.info("Initializing CompaniesListViewController");
        legalDAO = new LegalDAOImpl();

        setupComboBoxes();
        setupListView();
        setupEventHandlers();
        loadCompanies();
    }

    private void setupComboBoxes() {
        // The first entry means "no type filter" and is compared literally in applyFilters and
        // clearFilters; the other entries only match companies whose getCompanyType() returns
        // exactly the same text.
        typeFilterCombo.getItems().addAll("الكل", "تأسيس شركة", "سجل تجاري");
        typeFilterCombo.setValue("الكل");

        // Load clients for filter
        try {
            // Runs on the calling thread during initialize; if it throws, nothing is added, not
            // even the null entry, and no cell factories are set, so the client combo stays empty.
            List<Client> clients = legalDAO.getAllClients();
            // A null value means no client filter, both here and in applyFilters, and clearFilters
            // goes back to it by setting null.
            clientFilterCombo.getItems().add(null); // For "All" option
            clientFilterCombo.getItems().addAll(clients);
            clientFilterCombo.setPromptText("جميع الموكلين");
            // The popup cells and the button cell below use the same rule, so the null entry shows
            // the same label in the open list and in the closed combo.
            clientFilterCombo.setCellFactory(lv -> new ListCell<Client>() {
                @Override
                protected void updateItem(Client item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item == null ? "جميع الموكلين" : item.getName());
                }
            });
            clientFilterCombo.setButtonCell(new ListCell<Client>() {
                @Override
                protected void updateItem(Client item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item == null ? "جميع الموكلين" : item.getName());
                }
            });
        } catch (SQLException e) {
            logger.error("Error loading clients for filter", e);
        }
    }

    private void setupListView() {
        companiesListView.setItems(displayedCompanies);
        companiesListView.setCellFactory(lv -> new CompanyListCell());

        companiesListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    // Null selections are ignored, so the details panel keeps showing the previous
                    // company until updateDisplayedCompanies hides it for an empty result.
                    if (newSelection != null) {
                        selectedCompany = newSelection;
                        showCompanyDetails(newSelection);
                    }
                });
    }

    private void setupEventHandlers() {
        backButton.setOnAction(e -> handleBack());
        clearFiltersButton.setOnAction(e -> clearFilters());
        // The lambdas read selectedCompany when clicked, not when registered, so they act on the
        // company selected at that moment; edit and delete return at once when it is still null.
        editButton.setOnAction(e -> editCompany(selectedCompany));
        deleteButton.setOnAction(e -> deleteCompany(selectedCompany));
        openFolderButton.setOnAction(e -> openAttachmentsFolder());

        // Filter events
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilters());
        // A ComboBox fires its action on value changes made in code too, so clearFilters can run
        // applyFilters more than once; each run gives the same result.
        typeFilterCombo.setOnAction(e -> applyFilters());
        clientFilterCombo.setOnAction(e -> applyFilters());

        // Pagination
        prevPageButton.setOnAction(e -> {
            if (currentPage > 1) {
                currentPage--;
                updateDisplayedCompanies();
            }
        });

        nextPageButton.setOnAction(e -> {
            // Same ceiling formula as updateDisplayedCompanies: 30 items give 2 pages and 31 give
            // 3, so the button does nothing on the last page.
            int totalPages = (int) Math.ceil((double) filteredCompanies.size() / PAGE_SIZE);
            if (currentPage < totalPages) {
                currentPage++;
                updateDisplayedCompanies();
            }
        });
    }

    private void loadCompanies() {
        // Runs the DAO query through BackgroundTask and shows the spinner until either callback
        // hides it again.
        loadingIndicator.setVisible(true);

        BackgroundTask.of(() -> {
            try {
                return legalDAO.getAllCompanies();
            } catch (SQLException e) {
                // The supplier cannot throw the checked SQLException, so it is wrapped to leave
                // the lambda as an unchecked failure for the task's error handling.
                throw new RuntimeException(e);
            }
        })
                .named("تحميل الشركات")
                .onSuccess(companies -> {
                    allCompanies = companies;
                    // A separate copy of the full list; current search and combo values are not
                    // reapplied here, so after a reload all companies are listed until a filter
                    // changes.
                    filteredCompanies = new ArrayList<>(allCompanies);
                    totalCountLabel.setText("إجمالي: " + allCompanies.size());
                    currentPage = 1;
                    updateDisplayedCompanies();
                    loadingIndicator.setVisible(false);
                    logger.info("Loaded {} companies", allCompanies.size());
                })
                .onError(error -> {
                    loadingIndicator.setVisible(false);
                    showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل البيانات");
                    logger.error("Error loading companies", error);
                })
                .run();
    }

    private void applyFilters() {
        // Trimmed and lower-cased once; the company fields are lower-cased but not trimmed, so the
        // match is a case-insensitive substring test.
        String searchText = searchField.getText().toLowerCase().trim();
        String typeFilter = typeFilterCombo.getValue();
        Client clientFilter = clientFilterCombo.getValue();

        // The three filters are ANDed and each applies only when set; for example the text "abc"
        // keeps a company named "ABC Trading" or one whose register number contains "abc".
        filteredCompanies = allCompanies.stream()
                .filter(company -> {
                    // Search filter
                    if (!searchText.isEmpty()) {
                        // Null name or register number becomes an empty string, which can never
                        // contain a non-empty search text, so such fields simply fail that half of
                        // the test.
                        String name = company.getProposedName() != null ? company.getProposedName().toLowerCase() : "";
                        String regNum = company.getCommercialRegisterNumber() != null
                                ? company.getCommercialRegisterNumber().toLowerCase()
                                : "";
                        if (!name.contains(searchText) && !regNum.contains(searchText)) {
                            return false;
                        }
                    }

                    // Type filter
                    if (typeFilter != null && !"الكل".equals(typeFilter)) {
                        // Exact, case-sensitive match against the combo text; a company with a
                        // null type is dropped whenever a specific type is chosen.
                        if (!typeFilter.equals(company.getCompanyType())) {
                            return false;
                        }
                    }

                    // Client filter
                    if (clientFilter != null && company.getClientId() != clientFilter.getId()) {
                        return false;
                    }

                    return true;
                })
                .collect(Collectors.toList());

        // Back to the first page, because the old page number may be beyond the new page count.
        currentPage = 1;
        updateDisplayedCompanies();
    }

    private void clearFilters() {
        // Clearing the text fires the search listener, and the two setters below fire the combo
        // actions; the explicit call at the end makes sure filtering runs even when nothing
        // changed.
        searchField.clear();
        typeFilterCombo.setValue("الكل");
        clientFilterCombo.setValue(null);
        applyFilters();
    }

    private void updateDisplayedCompanies() {
        // Cleared first so the previous page's rows never mix with the new slice.
        displayedCompanies.clear();

        // With no matches the label reads page 0 of 0, both buttons are disabled and the details
        // panel goes back to the placeholder.
        if (filteredCompanies.isEmpty()) {
            pageInfoLabel.setText("صفحة 0 من 0");
            prevPageButton.setDisable(true);
            nextPageButton.setDisable(true);
            hideCompanyDetails();
            return;
        }

        int totalPages = (int) Math.ceil((double) filteredCompanies.size() / PAGE_SIZE);
        // Worked case: 40 companies on page 3 give start 30 and end min(45, 40) = 40, so 10 rows
        // are shown and Next is disabled because 3 >= 3 pages.
        int start = (currentPage - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, filteredCompanies.size());

        for (int i = start; i < end; i++) {
            displayedCompanies.add(filteredCompanies.get(i));
        }

        pageInfoLabel.setText("صفحة " + currentPage + " من " + totalPages);
        prevPageButton.setDisable(currentPage <= 1);
        nextPageButton.setDisable(currentPage >= totalPages);
    }

    private void showCompanyDetails(Company company) {
        // Both visible and managed are switched, so the hidden pane takes no layout space.
        placeholderPane.setVisible(false);
        placeholderPane.setManaged(false);
        companyDetailsPane.setVisible(true);
        companyDetailsPane.setManaged(true);

        companyNameLabel.setText(company.getDisplayName());
        companyTypeLabel.setText(company.getCompanyType());
        // Same green and blue colours as the list cell's type badge, chosen the same way by
        // isEstablishment.
        companyTypeLabel.setStyle(company.isEstablishment()
                ? "-fx-background-color: #e8f5e9; -fx-text-fill: #28a745; -fx-padding: 3 10; -fx-background-radius: 5;"
                : "-fx-background-color: #e3f2fd; -fx-text-fill: #17a2b8; -fx-padding: 3 10; -fx-background-radius: 5;");

        // Client name
        try {
            // Looked up by id on the calling thread each time a row is selected; a missing client
            // or a SQLException both show the "not set" text.
            Client client = legalDAO.getClientById(company.getClientId());
            clientNameLabel.setText("الموكل: " + (client != null ? client.getName() : "غير محدد"));
        } catch (SQLException e) {
            clientNameLabel.setText("الموكل: غير محدد");
        }

        // Register info
        registerNumberLabel.setText("رقم السجل: " + formatValue(company.getCommercialRegisterNumber()));
        registerStatusLabel.setText("الحالة: " + formatValue(company.getRegisterStatus()));
        registerIssueDateLabel.setText("تاريخ الإصدار: " + formatDate(company.getRegisterIssueDate()));
        registerExpiryDateLabel.setText("تاريخ الانتهاء: " + formatDate(company.getRegisterExpiryDate()));
        registerIssuerLabel.setText("جهة الإصدار: " + formatValue(company.getRegisterIssuer()));
        mainActivityLabel.setText("النشاط الرئيسي: " + formatValue(company.getMainActivity()));
        headquartersLabel.setText("المقر: " + formatValue(company.getHeadquarters()));
        // Capital is shown with its currency only when greater than zero; zero or a negative value
        // shows a dash.
        capitalLabel.setText("رأس المال: "
                + (company.getCapital() > 0
                        ? company.getCapital() + " " + formatValue(company.getCurrency())
                        : "-"));
        legalFormLabel.setText("الشكل القانوني: " + formatValue(company.getLegalForm()));

        // Tax info
        taxFileNumberLabel.setText("رقم الملف الضريبي: " + formatValue(company.getTaxFileNumber()));
        taxCardNumberLabel.setText("رقم البطاقة الضريبية: " + formatValue(company.getTaxCardNumber()));
        taxCardIssueDateLabel.setText("تاريخ الإصدار: " + formatDate(company.getTaxCardIssueDate()));
        taxCardExpiryDateLabel.setText("تاريخ الانتهاء: " + formatDate(company.getTaxCardExpiryDate()));
        taxOfficeLabel.setText("المأمورية: " + formatValue(company.getTaxOffice()));

        // Chamber info
        chamberMembershipLabel.setText("رقم العضوية: " + formatValue(company.getChamberMembershipNumber()));
        chamberNameLabel.setText("اسم الغرفة: " + formatValue(company.getChamberName()));
        chamberExpiryLabel.setText("تاريخ الانتهاء: " + formatDate(company.getChamberExpiryDate()));

        // Notes
        notesLabel.setText(company.getNotes() != null && !company.getNotes().isEmpty()
                ? company.getNotes()
                : "لا توجد ملاحظات");

        // Partners section (only for establishments)
        if (company.isEstablishment()) {
            loadPartners(company);
            partnersSection.setVisible(true);
            partnersSection.setManaged(true);
        } else {
            partnersSection.setVisible(false);
            partnersSection.setManaged(false);
        }
    }

    private void loadPartners(Company company) {
        // Old cards are removed first, so moving between companies never stacks partner cards.
        partnersContainer.getChildren().clear();

        try {
            List<Partner> partners = legalDAO.getPartnersByCompanyId(company.getId());
            // The count is only updated on success; on SQLException the container stays empty and
            // the label keeps the previous company's count.
            partnersCountLabel.setText("(" + partners.size() + ")");

            if (partners.isEmpty()) {
                Label noPartners = new Label("لا يوجد شركاء مسجلين");
                noPartners.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 14px;");
                partnersContainer.getChildren().add(noPartners);
            } else {
                for (Partner partner : partners) {
                    HBox partnerCard = createPartnerCard(partner);
                    partnersContainer.getChildren().add(partnerCard);
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading partners", e);
        }
    }

    private HBox createPartnerCard(Partner partner) {
        // The share label is added before the info box, and the info box is right-aligned and
        // grows to take the rest of the row.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(10));
        card.setStyle(
                "-fx-background-color: #f8f9fa; -fx-background-radius: 8; -fx-border-color: #e9ecef; -fx-border-radius: 8;");

        // Partner info
        VBox info = new VBox(3);
        info.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(info, Priority.ALWAYS);

        Label nameLabel = new Label(partner.getName());
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // A null partner type falls back to a default role label.
        Label roleLabel = new Label(partner.getPartnerType() != null ? partner.getPartnerType() : "شريك");
        roleLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        info.getChildren().addAll(nameLabel, roleLabel);

        // Percentage display
        Label shareLabel = new Label(partner.getSharePercentage() + "%");
        shareLabel.setStyle(
                "-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #28a745; " +
                        "-fx-background-color: #e8f5e9; -fx-padding: 5 12; -fx-background-radius: 5;");

        card.getChildren().addAll(shareLabel, info);
        return card;
    }

    private void hideCompanyDetails() {
        // Only swaps the panes back; labels keep their old text and selectedCompany is not
        // cleared.
        placeholderPane.setVisible(true);
        placeholderPane.setManaged(true);
        companyDetailsPane.setVisible(false);
        companyDetailsPane.setManaged(false);
    }

    private String formatValue(String value) {
        // Null or empty text becomes a dash, but whitespace-only text is kept as it is.
        return (value != null && !value.isEmpty()) ? value : "-";
    }

    private String formatDate(LocalDate date) {
        // Null dates become a dash; other dates use the shared year/month/day pattern.
        return date != null ? date.format(dateFormatter) : "-";
    }

    private void editCompany(Company company) {
        if (company == null)
            return;

        try {
            logger.info("editCompany called for company ID: {}", company.getId());

            // Load full company data
            Company fullCompany = legalDAO.getCompanyById(company.getId());
            if (fullCompany == null) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "لم يتم العثور على بيانات السجل");
                return;
            }

            // Initialize SessionManager with company data for editing
            SessionManager sessionManager = SessionManager.getInstance();
            // An existing LawsuitBuilder in the session is reused, and a new session is started
            // only when none exists, so the builder is non-null below.
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            if (builder == null) {
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }

            // Set client from company
            try {
                // A failed client lookup is only logged, and navigation still goes ahead without a
                // client on the builder.
                Client client = legalDAO.getClientById(fullCompany.getClientId());
                if (client != null) {
                    builder.setClient(client);
                }
            } catch (SQLException e) {
                logger.warn("Could not load client for company", e);
            }

            // Store company ID for editing
            sessionManager.setSessionData("editCompanyId", fullCompany.getId());

            // Navigate to appropriate edit view
            String fxmlPath;
            // Establishments open the establishment form and all other types open the
            // commercial-register form.
            if (fullCompany.isEstablishment()) {
                fxmlPath = "add-company-establishment.fxml";
            } else {
                fxmlPath = "add-commercial-register.fxml";
            }

            Stage stage = (Stage) rootPane.getScene().getWindow();
            // The path is resolved relative to this class's package; a load failure raises
            // IOException, which gives the navigation error alert.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            // Replaces the whole scene on the same window, so this controller and its in-memory
            // lists are dropped.
            stage.setScene(scene);
            stage.show();

            logger.info("Navigated to edit company: {}", company.getId());

        } catch (SQLException e) {
            logger.error("Error loading company data", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل البيانات");
        } catch (IOException e) {
            logger.error("Error navigating to edit view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في التنقل");
        }
    }

    private void deleteCompany(Company company) {
        if (company == null)
            return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("هل تريد حذف هذا السجل؟");
        confirm.setContentText(company.getDisplayName());

        // Only the OK button deletes; cancelling or closing the dialog leaves the record
        // unchanged.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    legalDAO.deleteCompany(company.getId());
                    // Reloads every company from the database, which resets filtering and paging
                    // to page 1.
                    loadCompanies(); // Refresh
                    // Hides the details right away, because the deleted company may still be the
                    // one shown.
                    hideCompanyDetails();
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف السجل بنجاح");
                } catch (SQLException e) {
                    logger.error("Error deleting company", e);
                    showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء الحذف");
                }
            }
        });
    }

    private void openAttachmentsFolder() {
        // Three outcomes: no folder path gives an info alert, a path that does not exist gives a
        // warning, and an existing folder is handed to the desktop's default handler.
        if (selectedCompany != null && selectedCompany.getAttachmentsFolder() != null) {
            try {
                File folder = new File(selectedCompany.getAttachmentsFolder());
                if (folder.exists()) {
                    Desktop.getDesktop().open(folder);
                } else {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "مجلد المرفقات غير موجود");
                }
            } catch (IOException e) {
                logger.error("Error opening attachments folder", e);
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح مجلد المرفقات");
            }
        } else {
            showAlert(Alert.AlertType.INFORMATION, "تنبيه", "لا يوجد مجلد مرفقات لهذا السجل");
        }
    }

    private void handleBack() {
        try {
            // Swaps the current window's scene to the main view; if loading fails the error is
            // only logged and the user stays on this screen.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            logger.error("Error navigating back", e);
        }
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        // Modal alert that blocks until closed; the null header leaves only the title and the
        // message.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Custom ListCell for displaying company cards
     */
    private class CompanyListCell extends ListCell<Company> {
        /**
         * Cell nodes are built once in the constructor and reused; updateItem only changes their
         * text and styles as the ListView recycles cells.
         */
        private HBox container;
        private VBox infoBox;
        private Label nameLabel;
        private Label typeLabel;
        private Label detailLabel;

        public CompanyListCell() {
            container = new HBox(12);
            container.setAlignment(Pos.CENTER_LEFT);
            container.setPadding(new Insets(12, 15, 12, 15));
            container.getStyleClass().add("list-cell-container");

            infoBox = new VBox(4);
            infoBox.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(infoBox, Priority.ALWAYS);

            nameLabel = new Label();
            nameLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

            typeLabel = new Label();
            typeLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3;");

            detailLabel = new Label();
            detailLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

            HBox topRow = new HBox(10);
            topRow.setAlignment(Pos.CENTER_RIGHT);
            // The type badge is added before the name in the right-aligned top row.
            topRow.getChildren().addAll(typeLabel, nameLabel);

            infoBox.getChildren().addAll(topRow, detailLabel);
            container.getChildren().add(infoBox);
        }

        @Override
        protected void updateItem(Company company, boolean empty) {
            super.updateItem(company, empty);

            // Empty or recycled cells must drop their graphic, or a reused cell would keep showing
            // a company that is no longer in the page.
            if (empty || company == null) {
                setGraphic(null);
                setText(null);
            } else {
                nameLabel.setText(company.getDisplayName());
                typeLabel.setText(company.getCompanyType());

                // setStyle replaces the whole inline style, so the base font and padding are
                // repeated along with each colour.
                if (company.isEstablishment()) {
                    typeLabel.setStyle(
                            "-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; " +
                                    "-fx-background-color: #e8f5e9; -fx-text-fill: #28a745;");
                } else {
                    typeLabel.setStyle(
                            "-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; " +
                                    "-fx-background-color: #e3f2fd; -fx-text-fill: #17a2b8;");
                }

                StringBuilder detail = new StringBuilder();
                // The detail line joins register number and expiry date with a separator only when
                // both exist; with neither, the label is blank.
                if (company.getCommercialRegisterNumber() != null
                        && !company.getCommercialRegisterNumber().isEmpty()) {
                    detail.append("السجل: ").append(company.getCommercialRegisterNumber());
                }
                if (company.getRegisterExpiryDate() != null) {
                    if (detail.length() > 0)
                        detail.append(" | ");
                    detail.append("ينتهي: ").append(company.getRegisterExpiryDate().format(dateFormatter));
                }
                detailLabel.setText(detail.toString());

                setGraphic(container);
                setText(null);
            }
        }
    }
}
