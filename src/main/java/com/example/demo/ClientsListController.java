package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.ThemeManager;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم شاشة قائمة الموكلين (Clients List Screen Controller)
 */
public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    // --- الثوابت ---
    private static final String ICON_PATH_PREFIX = "/com/example/demo/icons/";
    private static final String FXML_PATH_PREFIX = "/com/example/demo/";
    private static final String MAIN_VIEW_FXML = "main-view.fxml";
    private static final int ICON_SIZE_SMALL = 16;
    private static final int ICON_SIZE_MEDIUM = 20;
    private static final int ICON_SIZE_LARGE = 32;

    // --- Infinite Scroll Variables ---
    private static final int PAGE_SIZE = 20;
    private static final double SCROLL_THRESHOLD = 0.8;

    // --- FXML Fields ---
    @FXML
    private BorderPane rootPane;
    @FXML
    private StackPane formOverlayContainer;
    @FXML
    private VBox formContentContainer;
    @FXML
    private ListView<Client> clientListView;
    @FXML
    private VBox clientCasesContainer;
    @FXML
    private VBox clientDetailsPane;
    @FXML
    private VBox placeholderPane;
    @FXML
    private TilePane attachmentsContainer;
    @FXML
    private Label attachmentCountLabel;
    @FXML
    private Label clientNameDetailsLabel;
    @FXML
    private StackPane clientDetailsAvatarContainer;
    @FXML
    private ImageView clientDetailsAvatarIcon;
    @FXML
    private Label clientPhoneDetailsLabel;
    @FXML
    private Label clientAddressDetailsLabel;
    @FXML
    private Label clientSecondaryPhoneDetailsLabel;
    @FXML
    private Label clientEmailDetailsLabel;
    @FXML
    private Label clientTypeDetailsLabel;
    @FXML
    private Label clientNationalIdDetailsLabel;
    @FXML
    private Label clientCommercialRegisterDetailsLabel;
    @FXML
    private Label clientMaritalStatusDetailsLabel;
    @FXML
    private Label clientSourceDetailsLabel; // تسمية مصدر الموكل
    @FXML
    private Label clientIdIssuingAuthorityDetailsLabel;
    @FXML
    private Label clientTaxCardDetailsLabel;
    @FXML
    private Label clientCreatedDateDetailsLabel;
    @FXML
    private HBox caseNavigationBox;
    @FXML
    private Label caseCounterLabel;
    @FXML
    private TextField searchField;
    @FXML
    private Button backButton;
    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button whatsappButton;
    @FXML
    private Button documentButton;
    @FXML
    private Button prevCaseButton;
    @FXML
    private Button nextCaseButton;
    @FXML
    private Button addAttachmentButton;
    @FXML
    private Button openAttachmentFolderButton;
    @FXML
    private VBox poaContainer;
    @FXML
    private Label poaCountLabel;
    @FXML
    private ProgressIndicator listLoadingIndicator;
    @FXML
    private VBox companiesContainer;
    @FXML
    private Label companiesCountLabel;
    @FXML
    private Button addCompanyEstablishmentBtn;
    @FXML
    private Button addCommercialRegisterBtn;

    @FXML
    private HBox filesDisplayBox;
    @FXML
    private Button sessionsFilesButton;
    @FXML
    private Button executionFilesButton;
    @FXML
    private Button investigationFilesButton;
    @FXML
    private Button policeFilesButton;
    @FXML
    private Button poaFilesButton;

    // --- State ---
    private final ObservableList<Client> displayedClients = FXCollections.observableArrayList();
    private Client selectedClient;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FileManager fileManager = new FileManager();
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();
    private List<Lawsuit> selectedClientCases = new ArrayList<>();
    private int currentCaseDisplayIndex = -1;
    private int currentOffset = 0;
    private boolean isLoading = false;
    private boolean hasMoreClients = true;
    private String currentSearchTerm = "";

    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    private Timeline searchDelayTimeline;
    private Timeline scrollCheckTimeline;
    private CompletableFuture<Void> currentAttachmentLoadingTask;

    @FXML
    public void initialize() {
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(rootPane.getScene());
        }
        // Handlers and the list view are set up before the first load so the selection listener
        // and cell factory already exist when the data arrives.
        setupEventHandlers();
        configureControls();
        setupClientListView();
        filterAndDisplayClients();
        // This starts with no client shown, so the placeholder is visible in place of empty detail
        // labels.
        clearClientDetailsView();
    }

    private void configureControls() {
        Tooltip.install(backButton, new Tooltip("العودة للشاشة الرئيسية"));
        Tooltip.install(editButton, new Tooltip("تعديل بيانات الموكل"));
        Tooltip.install(deleteButton, new Tooltip("حذف الموكل"));
        Tooltip.install(whatsappButton, new Tooltip("إرسال رسالة واتساب"));
        Tooltip.install(documentButton, new Tooltip("صياغة مستند للموكل"));
        Tooltip.install(addAttachmentButton, new Tooltip("إضافة مرفق"));
        Tooltip.install(openAttachmentFolderButton, new Tooltip("فتح مجلد المرفقات"));
        Tooltip.install(prevCaseButton, new Tooltip("القضية السابقة"));
        Tooltip.install(nextCaseButton, new Tooltip("القضية التالية"));
        // The navigation box and the detail pane are both hidden and unmanaged, so they take no
        // layout space until a client with cases is selected.
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);
        listLoadingIndicator.setVisible(false);
        // The placeholder pane is optional in the FXML, so it is null-checked here and wherever it
        // is toggled.
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);
    }

    private void setupEventHandlers() {
        backButton.setOnAction(event -> _lambda$setupEventHandlers$0(event));
        editButton.setOnAction(event -> _lambda$setupEventHandlers$1(event));
        deleteButton.setOnAction(event -> _lambda$setupEventHandlers$2(event));
        whatsappButton.setOnAction(event -> _lambda$setupEventHandlers$3(event));
        documentButton.setOnAction(event -> _lambda$setupEventHandlers$4(event));
        addAttachmentButton.setOnAction(event -> _lambda$setupEventHandlers$5(event));
        openAttachmentFolderButton.setOnAction(event -> _lambda$setupEventHandlers$6(event));

        searchField.textProperty().addListener((obs, oldVal, newVal) -> _lambda$setupEventHandlers$8(obs, oldVal, newVal));
    }

    private void setupClientListView() {
        clientListView.setItems(displayedClients);
        clientListView.setFocusTraversable(false);

        clientListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldClient, newClient) -> _lambda$setupClientListView$10(obs, oldClient, newClient));

        setupScrollListener();
    }

    private void setupScrollListener() {
        clientListView.setCellFactory(listView -> _lambda$setupScrollListener$13(listView));

        clientListView.addEventFilter(ScrollEvent.SCROLL, event -> _lambda$setupScrollListener$14(event));
    }

    private void loadClientsPage(String searchText, boolean reset) {
        // Only one page load runs at a time; a second request while one is in flight is dropped,
        // not queued, so a caller that changed the search term must reset the offset and retry
        // after the current load finishes.
        if (isLoading) return;
        isLoading = true;
        if (reset) showLoadingIndicator();

        // Paging state (currentOffset, isLoading, hasMoreClients) is read on the background thread
        // but written only on the FX thread inside thenAcceptAsync, so a page query always uses
        // the offset left by the previous completed load.
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Client> clients;
                if (searchText.isEmpty()) {
                    clients = legalDAO.getClientsPage(currentOffset, PAGE_SIZE);
                } else {
                    clients = legalDAO.searchClients(searchText, currentOffset, PAGE_SIZE);
                }

                // Rows with a non-positive id are dropped before display. The offset below
                // advances by the filtered count, so if a page loses rows here the next query
                // starts earlier and may return some clients again.
                clients = clients.stream()
                        .filter(c -> c.getId() > 0)
                        .collect(Collectors.toList());

                return clients;
            } catch (SQLException e) {
                logger.error("خطأ في تحميل الموكلين من قاعدة البيانات", e);
                // Wrapping the SQLException lets it reach the exceptionally handler below, which
                // clears the loading flag and shows an error dialog.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(newClients -> {
            // An offset of zero means this is the first page for the current search, so the list
            // is replaced rather than appended to.
            if (currentOffset == 0) {
                displayedClients.setAll(newClients);
            } else {
                displayedClients.addAll(newClients);
            }

            // A page shorter than PAGE_SIZE means the end was reached. For example, 20 rows leaves
            // more to load, while 13 rows stops further paging. The size is taken after filtering,
            // so a full page with one filtered row also stops paging.
            hasMoreClients = newClients.size() >= PAGE_SIZE;
            // An empty page leaves the offset unchanged, so a later retry asks for the same range
            // again.
            if (newClients.size() > 0) {
                currentOffset += newClients.size();
            }

            // After a full reload, the previously selected client is reselected and scrolled into
            // view. This is deferred with runLater so the ListView sees the new items first.
            if (selectedClient != null && reset) {
                Platform.runLater(() -> {
                    clientListView.getSelectionModel().select(selectedClient);
                    clientListView.scrollTo(selectedClient);
                });
            }

            // The loading flag is cleared on both the success path and the failure path; if either
            // path skipped it, no further pages could ever load.
            isLoading = false;
            if (reset) hideLoadingIndicator();

        }, Platform::runLater).exceptionally(throwable -> {
            // exceptionally may run on a background thread, so the UI state changes and the alert
            // are posted to the FX thread.
            Platform.runLater(() -> {
                isLoading = false;
                if (reset) hideLoadingIndicator();
                showErrorAlert("خطأ في تحميل البيانات", "فشل تحميل قائمة الموكلين: " + throwable.getMessage());
            });
            return null;
        });
    }

    /**
     * Fills the detail pane for one client and starts loading its cases, attachments, powers of
     * attorney and companies. A null client only clears the view; a negative id also warns that
     * this screen is for clients only.
     */
    private void selectAndDisplayClient(Client client) {
        if (client == null) {
            clearClientDetailsView();
            return;
        }

        if (client.getId() < 0) {
            clearClientDetailsView();
            showWarningAlert("تحديد غير صحيح", "هذه الشاشة مخصصة للموكلين فقط.");
            return;
        }

        // The selection is stored before the labels are filled, so the loaders called at the end
        // work on this client.
        selectedClient = client;
        logger.info("Selected Client: " + client.getName() + " (ID: " + client.getId() + ")");

        clientNameDetailsLabel.setText(client.getName());
        clientPhoneDetailsLabel.setText("الهاتف: " + getDisplayValue(client.getPhone(), "غير متوفر"));
        clientAddressDetailsLabel.setText("العنوان: " + getDisplayValue(client.getAddress(), "غير متوفر"));
        clientSecondaryPhoneDetailsLabel.setText("الهاتف الثانوي: " + getDisplayValue(client.getSecondaryPhone(), "غير متوفر"));
        clientEmailDetailsLabel.setText("البريد الإلكتروني: " + getDisplayValue(client.getEmail(), "غير متوفر"));
        clientTypeDetailsLabel.setText("نوع الموكل: " + getDisplayValue(client.getClientType(), "غير محدد"));

        String clientType = client.getClientType();

        if (clientDetailsAvatarContainer != null && clientDetailsAvatarIcon != null) {
            // Both avatar style classes are removed first so switching between a company and a
            // person never leaves both applied.
            clientDetailsAvatarContainer.getStyleClass().removeAll("avatar-company", "avatar-person");
            // The client type is compared to the literal "شركة" (company). Any other value,
            // including null, is shown as a person.
            if ("شركة".equals(clientType)) {
                clientDetailsAvatarIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "company.png", ICON_SIZE_LARGE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-company");
            } else {
                clientDetailsAvatarIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "person.png", ICON_SIZE_LARGE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-person");
            }
        }

        // Companies show a commercial register and a tax card in place of the personal identity
        // fields. Each label is hidden with both setVisible and setManaged so it leaves no gap.
        if ("شركة".equals(clientType)) {
            clientNationalIdDetailsLabel.setVisible(false);
            clientNationalIdDetailsLabel.setManaged(false);
            clientCommercialRegisterDetailsLabel.setText("السجل التجاري: " + getDisplayValue(client.getCommercialRegister(), "غير متوفر"));
            clientCommercialRegisterDetailsLabel.setVisible(true);
            clientCommercialRegisterDetailsLabel.setManaged(true);
            clientMaritalStatusDetailsLabel.setVisible(false);
            clientMaritalStatusDetailsLabel.setManaged(false);
            clientIdIssuingAuthorityDetailsLabel.setVisible(false);
            clientIdIssuingAuthorityDetailsLabel.setManaged(false);
            clientTaxCardDetailsLabel.setText("البطاقة الضريبية: " + getDisplayValue(client.getTaxCard(), "غير متوفر"));
            clientTaxCardDetailsLabel.setVisible(true);
            clientTaxCardDetailsLabel.setManaged(true);
        } else {
            clientCommercialRegisterDetailsLabel.setVisible(false);
            clientCommercialRegisterDetailsLabel.setManaged(false);
            clientNationalIdDetailsLabel.setText("الرقم القومي: " + getDisplayValue(client.getNationalId(), "غير متوفر"));
            clientNationalIdDetailsLabel.setVisible(true);
            clientNationalIdDetailsLabel.setManaged(true);
            clientMaritalStatusDetailsLabel.setText("الحالة الاجتماعية: " + getDisplayValue(client.getMaritalStatus(), "غير متوفر"));
            clientMaritalStatusDetailsLabel.setVisible(true);
            clientMaritalStatusDetailsLabel.setManaged(true);
            clientIdIssuingAuthorityDetailsLabel.setText("جهة إصدار الهوية: " + getDisplayValue(client.getIdIssuingAuthority(), "غير متوفر"));
            clientIdIssuingAuthorityDetailsLabel.setVisible(true);
            clientIdIssuingAuthorityDetailsLabel.setManaged(true);
            // For a person, the tax card line appears only when a non-blank value exists. A
            // company always shows it, with the "غير متوفر" (not available) fallback.
            String taxCard = client.getTaxCard();
            if (taxCard != null && !taxCard.trim().isEmpty()) {
                clientTaxCardDetailsLabel.setText("البطاقة الضريبية: " + taxCard);
                clientTaxCardDetailsLabel.setVisible(true);
                clientTaxCardDetailsLabel.setManaged(true);
            } else {
                clientTaxCardDetailsLabel.setVisible(false);
                clientTaxCardDetailsLabel.setManaged(false);
            }
        }

        if (clientSourceDetailsLabel != null) {
            clientSourceDetailsLabel.setText("مصدر الموكل: " + client.getClientSourceDisplay());
        }

        String creationDateText = "غير متوفر";
        // The created timestamp is reduced to its date before formatting. A null timestamp shows
        // the "غير متوفر" (not available) text.
        if (client.getCreatedDate() != null) {
            creationDateText = DateManager.getInstance().formatDateNumeric(client.getCreatedDate().toLocalDate());
        }
        clientCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + creationDateText);

        if (placeholderPane != null) {
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        clientDetailsPane.setVisible(true);
        clientDetailsPane.setManaged(true);

        // These loaders run only after the pane is visible and selectedClient is set.
        loadAndDisplayClientCases();
        loadAndDisplayAttachments();
        loadAndDisplayClientPowerOfAttorneys();
        loadAndDisplayClientCompanies();
        updateFileDisplayButtons();
    }
}
