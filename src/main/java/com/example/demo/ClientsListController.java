/*
 * Runs the clients screen: a paged, searchable client list and, for the selected client, a details
 * pane with fields, lawsuits, attachments, powers of attorney and companies. Debounced search text
 * goes through filterAndDisplayClients to loadClientsPage, which fetches PAGE_SIZE rows from
 * LegalDAO off the FX thread and replaces or extends displayedClients, while scrolling and cell
 * updates request further pages through loadMoreClients. Selecting a client calls
 * selectAndDisplayClient, which fills the labels and starts the case, attachment,
 * power-of-attorney and company loaders; the case and attachment loaders compare generation
 * counters so an overtaken load's result is dropped. Add, edit and delete actions open forms in a
 * shared overlay or modal window, write through LegalDAO, then reload the cases.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Company;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.CountryPhoneCodeMapper;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepStatusManager;
import com.example.demo.utilities.ThemeManager;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم شاشة قائمة الموكلين (Clients List Screen Controller)
 */
public class ClientsListController {

    /**
     * Shared by every method here, including callbacks running on backgroundExecutor and the
     * common pool, so log lines from one selection can interleave with those of the next.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    // --- الثوابت ---
    private static final String ICON_PATH_PREFIX = "/com/example/demo/icons/";
    private static final String FXML_PATH_PREFIX = "/com/example/demo/";
    private static final String MAIN_VIEW_FXML = "main-view.fxml";
    /**
     * Pixel sizes handed to loadImageForIcon, which scales the image to a square of that size and
     * also puts the size into its cache key, so the same icon path at 16 and at 32 is cached as
     * two separate images.
     */
    private static final int ICON_SIZE_SMALL = 16;
    private static final int ICON_SIZE_MEDIUM = 20;
    private static final int ICON_SIZE_LARGE = 32;

    // --- Infinite Scroll Variables ---
    private static final int PAGE_SIZE = 20;
    /**
     * PAGE_SIZE is the row count asked of the DAO per page, and SCROLL_THRESHOLD is the fraction
     * of loaded rows the last visible row must reach before onScrollCheckElapsed asks for the next
     * page: with 40 clients loaded the last visible index must be at least 32.
     */
    private static final double SCROLL_THRESHOLD = 0.8;

    // UI Components from FXML
    @FXML
    private BorderPane rootPane;
    
    // Form overlay container
    @FXML private StackPane formOverlayContainer;
    /**
     * Single slot for the form currently shown in the overlay; showFormInOverlay clears it before
     * adding, and clearFormOverlay empties it after the fade-out, so at most one form node lives
     * here at a time.
     */
    @FXML
    private VBox formContentContainer;
    /**
     * Its items are the displayedClients list itself, so adding to or replacing that list updates
     * the view; selection changes drive selectAndDisplayClient.
     */
    @FXML
    private ListView<Client> clientListView;
    @FXML
    private VBox clientCasesContainer;
    /**
     * The details pane and placeholderPane are shown as opposites: selectAndDisplayClient hides
     * the placeholder and shows this pane, clearClientDetailsView does the reverse.
     */
    @FXML
    private VBox clientDetailsPane;
    @FXML
    private VBox placeholderPane;
    /**
     * Receives the attachment cards, a loading indicator, placeholder labels and the copy-progress
     * box; loadAndDisplayAttachments clears it at the start of every load.
     */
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
    /**
     * Hidden until loadAndDisplayClientCases finishes; updateCaseNavigation shows it only when the
     * client has more than one case.
     */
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
    /**
     * Shown only for reset loads of the client list, not for the appended pages that infinite
     * scrolling fetches.
     */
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

    /**
     * Row of buttons for file groups; updateFileDisplayButtons shows each button only when its
     * collector finds files and hides the whole row when none do.
     */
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

    // State and Core Components
    private Client selectedClient;
    /**
     * All database access goes through this one DAO instance; some calls run on the FX thread
     * (powers of attorney, companies, judgments per stage, attachments per entity) and others
     * inside background futures, so it is shared across threads.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Reads and creates the client's attachment folder and copies files into it; used from both
     * background tasks and the add-attachment flow.
     */
    private final FileManager fileManager = new FileManager();
    /**
     * Values are weak references, so an icon no longer referenced by any ImageView can be
     * collected and is reloaded on the next request; the concurrent map allows icon loads from
     * backgroundExecutor and the FX thread at once.
     */
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();

    /** قائمة بقضايا الموكل المختار حالياً. */
    private List<Lawsuit> selectedClientCases = new ArrayList<>();
    /**
     * Position in selectedClientCases of the case card on screen; -1 means no case is shown, which
     * happens when no client is selected, the client has no cases, or loading failed.
     */
    private int currentCaseDisplayIndex = -1;
    /**
     * Number of client rows already taken from the DAO for the current search term; passed as the
     * offset of the next page and advanced by the size of each non-empty page.
     */
    private int currentOffset = 0;
    /**
     * Set while a page request is in flight; loadClientsPage returns at once while it is true, and
     * filterAndDisplayClients records a pending search instead.
     */
    private boolean isLoading = false;
    /**
     * Marks that filterAndDisplayClients was called while a page was loading; the page's success
     * or failure callback clears it and runs the search again.
     */
    private boolean searchPending = false;
    /**
     * False once a page comes back with fewer than PAGE_SIZE rows; loadMoreClients, the scroll
     * filter and the cell listener stop asking for pages until a new search term resets it.
     */
    private boolean hasMoreClients = true;
    /**
     * Trimmed search term of the pages now in displayedClients; filterAndDisplayClients compares
     * new text against it to decide whether paging restarts from offset zero.
     */
    private String currentSearchTerm = "";
/**
 * Cached pool that creates threads on demand and reuses idle ones; it runs file checks, icon
 * loads, the per-lawsuit detail fetches, attachment copying and client deletion, while several
 * other supplyAsync calls here use the common pool instead.
 */
private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    /**
     * Debounce timer for the search field: each keystroke stops the previous timer and starts a
     * new 500 ms one, so only the last pause triggers a search.
     */
    private Timeline searchDelayTimeline;
    /**
     * Debounce timer for scroll events: each scroll restarts a 100 ms wait before the visible
     * range is checked.
     */
    private Timeline scrollCheckTimeline;

    // Async Loading
    private CompletableFuture<Void> currentAttachmentLoadingTask;
    /**
     * Bumped by every loadAndDisplayAttachments call; async callbacks and batch timelines capture
     * the value at start and do nothing if it has moved on, so cards for a previously selected
     * client are never added.
     */
    private int attachmentLoadGeneration = 0;
    /**
     * Same scheme for cases: loadAndDisplayClientCases increments it and its callbacks return
     * early when a newer case load has started.
     */
    private int caseLoadGeneration = 0;

    @FXML
    public void initialize() {
        // The root is often not yet in a scene while FXMLLoader runs initialize, in which case no
        // theme is applied here.
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(rootPane.getScene());
        }
        setupEventHandlers();
        configureControls();
        setupClientListView();
        // On first entry the search text is empty and equals currentSearchTerm, so no reset
        // happens; offset is still zero, so the first page replaces the list contents.
        filterAndDisplayClients();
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
        // Case navigation stays hidden until a client with several cases has been loaded.
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        // Enabled later by updateAttachmentFolderButtonState, and only once the selected client's
        // folder is found on disk.
        openAttachmentFolderButton.setDisable(true);
        listLoadingIndicator.setVisible(false);
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);
    }

    /**
     * Toolbar buttons are wired in code rather than FXML; each lambda goes through a small
     * ...FromButton method that drops the event and calls the matching handle method.
     */
    private void setupEventHandlers() {
        backButton.setOnAction(event -> navigateToMainFromButton(event));
        editButton.setOnAction(event -> updateClientFromButton(event));
        deleteButton.setOnAction(event -> deleteClientFromButton(event));
        whatsappButton.setOnAction(event -> openWhatsAppFromButton(event));
        documentButton.setOnAction(event -> craftDocumentFromButton(event));
        addAttachmentButton.setOnAction(event -> addAttachmentFromButton(event));
        openAttachmentFolderButton.setOnAction(event -> openAttachmentFolderFromButton(event));

        // Every text change only restarts the debounce timer; the actual search runs from
        // onSearchDelayElapsed.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> onSearchTextChanged(obs, oldVal, newVal));
    }

    /**
     * Binds the list to displayedClients and attaches the selection listener before any page is
     * loaded, so the first page appears through the binding.
     */
    private void setupClientListView() {
        clientListView.setItems(displayedClients);
        // Keeps keyboard focus from landing on the list when tabbing through the screen.
        clientListView.setFocusTraversable(false);

        // The listener defers to onClientSelectionChanged, which posts selectAndDisplayClient with
        // runLater instead of running it inside the selection change.
        clientListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldClient, newClient) -> onClientSelectionChanged(obs, oldClient, newClient));

        // Installs both the custom cell factory and the scroll filter; the cells take part in
        // paging through their item listeners.
        setupScrollListener();
    }

    private void setupScrollListener() {
        // Each ClientListCell gets an item listener that requests the next page when a cell shows
        // one of the last five clients.
        clientListView.setCellFactory(listView -> createClientCell(listView));

        // An event filter sees scroll events before the list consumes them, so wheel scrolling can
        // trigger the position check even while the list scrolls itself.
        clientListView.addEventFilter(ScrollEvent.SCROLL, event -> onClientListScroll(event));
    }

    /**
     * Fetches one page of clients from the current offset, either unfiltered or matching
     * searchText, on the common pool, then merges it into displayedClients on the FX thread. reset
     * controls only the loading indicator and re-selection of selectedClient; whether the page
     * replaces or extends the list depends on currentOffset. Calls made while another page loads
     * are ignored here.
     */
    private void loadClientsPage(String searchText, boolean reset) {
        // A second call during a load is dropped, not queued; filterAndDisplayClients queues
        // through searchPending and loadMoreClients simply retries on the next scroll.
        if (isLoading) return;
        isLoading = true;
        // Appended pages load without the list indicator so scrolling is not interrupted visually.
        if (reset) showLoadingIndicator();

        // No executor is passed, so the query runs on the common fork-join pool rather than
        // backgroundExecutor.
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Client> clients;
                // An empty term (filterAndDisplayClients trims it first) uses the plain paging
                // query; any other text goes to searchClients with the same offset and page size.
                if (searchText.isEmpty()) {
                    clients = legalDAO.getClientsPage(currentOffset, PAGE_SIZE);
                } else {
                    clients = legalDAO.searchClients(searchText, currentOffset, PAGE_SIZE);
                }

                // Rows with id zero or below are removed before display; selectAndDisplayClient
                // also rejects negative ids with a warning.
                clients = clients.stream()
                        .filter(c -> c.getId() > 0)
                        .collect(Collectors.toList());

                return clients;
            } catch (SQLException e) {
                logger.error("خطأ في تحميل الموكلين من قاعدة البيانات", e);
                // Rethrowing unchecked makes the future complete exceptionally, which routes
                // control to the exceptionally branch below where the flags are reset.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(newClients -> {
            // Offset zero means this is the first page for the term, so it replaces the list;
            // later pages are appended. After a first page of 20, currentOffset is 20 and the next
            // page is added after those rows.
            if (currentOffset == 0) {
                displayedClients.setAll(newClients);
            } else {
                displayedClients.addAll(newClients);
            }

            // A full page suggests more rows may exist: 20 rows keeps paging on, 7 rows turns it
            // off until the term changes.
            hasMoreClients = newClients.size() >= PAGE_SIZE;
            // An empty page leaves the offset unchanged.
            if (newClients.size() > 0) {
                currentOffset += newClients.size();
            }

            // After a reset load the previously selected client is selected again and scrolled
            // into view; posting it with runLater lets the list process the new items first.
            if (selectedClient != null && reset) {
                Platform.runLater(() -> {
                    clientListView.getSelectionModel().select(selectedClient);
                    clientListView.scrollTo(selectedClient);
                });
            }

            // isLoading is cleared before a pending search is replayed, otherwise
            // filterAndDisplayClients would see a load in progress and just set searchPending
            // again.
            isLoading = false;
            if (reset) hideLoadingIndicator();
            // Replays a search that arrived while this page was loading, so text typed during the
            // load still takes effect.
            if (searchPending) {
                searchPending = false;
                filterAndDisplayClients();
            }

        }, Platform::runLater).exceptionally(throwable -> {
            // exceptionally can run on a pool thread, so all UI and flag changes are posted to the
            // FX thread. The cleanup mirrors the success path so a failed query does not leave
            // isLoading stuck at true, which would block every later page.
            Platform.runLater(() -> {
                isLoading = false;
                if (reset) hideLoadingIndicator();
                if (searchPending) {
                    searchPending = false;
                    filterAndDisplayClients();
                }
                showErrorAlert("خطأ في تحميل البيانات", "فشل تحميل قائمة الموكلين: " + throwable.getMessage());
            });
            // Returning null completes the chain normally; the failure has already been reported
            // to the user.
            return null;
        });
    }

    /**
     * Shows one client: validates it, stores it in selectedClient, fills the detail labels with
     * company or person fields, swaps the placeholder for the details pane, then starts the
     * section loaders, which read selectedClient and so depend on it being set first.
     */
    private void selectAndDisplayClient(Client client) {
        // A null arrives when the selection is cleared; clearClientDetailsView clears the
        // selection itself, which fires the listener once more with null and lands here again,
        // stopping there because an empty selection does not change.
        if (client == null) {
            clearClientDetailsView();
            return;
        }

        // Negative ids are rejected with a warning; loadClientsPage already filters out ids below
        // one, so this guards clients that reach here by other paths.
        if (client.getId() < 0) {
            clearClientDetailsView();
            showWarningAlert("تحديد غير صحيح", "هذه الشاشة مخصصة للموكلين فقط.");
            return;
        }

        // Must precede the loaders below, which read selectedClient when they start and, for the
        // background ones, when they run.
        selectedClient = client;
        logger.info("Selected Client: " + client.getName() + " (ID: " + client.getId() + ")");

        clientNameDetailsLabel.setText(client.getName());
        clientPhoneDetailsLabel.setText("الهاتف: " + getDisplayValue(client.getPhone(), "غير متوفر"));
        clientAddressDetailsLabel.setText("العنوان: " + getDisplayValue(client.getAddress(), "غير متوفر"));
        clientSecondaryPhoneDetailsLabel.setText("الهاتف الثانوي: " + getDisplayValue(client.getSecondaryPhone(), "غير متوفر"));
        clientEmailDetailsLabel.setText("البريد الإلكتروني: " + getDisplayValue(client.getEmail(), "غير متوفر"));
        clientTypeDetailsLabel.setText("نوع الموكل: " + getDisplayValue(client.getClientType(), "غير محدد"));

        // The type string decides both the avatar icon and which identity fields are shown; only
        // the exact company value switches to the company layout, anything else including null
        // uses the person layout.
        String clientType = client.getClientType();

        // Both avatar nodes are optional in the FXML; when either is missing the avatar is left
        // alone.
        if (clientDetailsAvatarContainer != null && clientDetailsAvatarIcon != null) {
            // The container is reused across selections, so both style classes are removed before
            // one is added; otherwise a switch from a company to a person would leave both classes
            // applied.
            clientDetailsAvatarContainer.getStyleClass().removeAll("avatar-company", "avatar-person");
            if ("شركة".equals(clientType)) {
                clientDetailsAvatarIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "company.png", ICON_SIZE_LARGE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-company");
            } else {
                clientDetailsAvatarIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "person.png", ICON_SIZE_LARGE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-person");
            }
        }

        // Company layout: national id, marital status and issuing authority are hidden and taken
        // out of layout, while commercial register and tax card are shown with a placeholder when
        // empty.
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

        // getClientSourceDisplay supplies its own text, so no placeholder is applied here.
        if (clientSourceDetailsLabel != null) {
            clientSourceDetailsLabel.setText("مصدر الموكل: " + client.getClientSourceDisplay());
        }

        // The created value carries a time; only its date part is formatted through DateManager,
        // and a null falls back to the not-available text.
        String creationDateText = "غير متوفر";
        if (client.getCreatedDate() != null) {
            creationDateText = DateManager.getInstance().formatDateNumeric(client.getCreatedDate().toLocalDate());
        }
        clientCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + creationDateText);

        // The placeholder pane is optional in the FXML, hence the null check.
        if (placeholderPane != null) {
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        clientDetailsPane.setVisible(true);
        clientDetailsPane.setManaged(true);

        // A fresh empty list is assigned before the async case load so the file collectors started
        // by updateFileDisplayButtons below never walk the previous client's cases.
        selectedClientCases = new ArrayList<>();
        // Cases and attachments load asynchronously, powers of attorney and companies load
        // synchronously on the FX thread, and the file buttons are computed now with the empty
        // case list and again when the cases arrive.
        loadAndDisplayClientCases();
        loadAndDisplayAttachments();
        loadAndDisplayClientPowerOfAttorneys();
        loadAndDisplayClientCompanies();
        updateFileDisplayButtons();
    }

    /**
     * Decides which file-group buttons to show. With no client it hides everything synchronously;
     * otherwise it runs the collectors on backgroundExecutor, where they query the DAO and the
     * file system, and applies the visibility on the FX thread.
     */
    private void updateFileDisplayButtons() {
        // Each button and the box are also taken out of layout (setManaged false) so hidden
        // buttons leave no gap.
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
            // The collectors read selectedClient and selectedClientCases at the moment they run,
            // so a result reflects whichever client and case list are current on the pool thread.
            try {
                boolean hasSessionFiles = !collectSessionsFiles().isEmpty();
                boolean hasExecutionFiles = !collectExecutionFiles().isEmpty();
                boolean hasInvestigationFiles = !collectInvestigationFiles().isEmpty();
                boolean hasPoliceFiles = !collectPoliceFiles().isEmpty();
                boolean hasPoaFiles = !collectPoaFiles().isEmpty();
                
                // The surrounding box is shown when at least one group has files.
                boolean hasAnyFiles = hasSessionFiles || hasExecutionFiles || hasInvestigationFiles || 
                                    hasPoliceFiles || hasPoaFiles;

                // Visibility changes are node changes and must happen on the FX thread.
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
                // Any failure hides the whole box rather than leaving a partly updated row.
                logger.error("Error updating file display buttons", e);
                Platform.runLater(() -> {
                    filesDisplayBox.setVisible(false);
                    filesDisplayBox.setManaged(false);
                });
            }
        }, backgroundExecutor);
    }

    // Collections methods
    private List<File> collectSessionsFiles() {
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

    /**
     * Gathers the plain files directly inside each execution procedure's attachments folder across
     * the selected client's cases. Subfolders are not descended into, blank or missing folders are
     * skipped, and an SQL failure for one lawsuit is logged and the loop moves to the next
     * lawsuit.
     */
    private List<File> collectExecutionFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<ExecutionProcedure> procedures = legalDAO.getExecutionProceduresByLawsuitId(lawsuit.getId());
                    for (ExecutionProcedure procedure : procedures) {
                        // A blank path is treated like no folder; new File on an empty string
                        // would otherwise point at the working directory.
                        if (procedure.getAttachmentsFolder() != null && !procedure.getAttachmentsFolder().trim().isEmpty()) {
                            File folder = new File(procedure.getAttachmentsFolder());
                            if (folder.exists() && folder.isDirectory()) {
                                // listFiles returns null when the directory cannot be read, which
                                // the next check absorbs.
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

    /**
     * Investigations store a documentPath that may be a single file or a folder; a file is added
     * as is, a folder contributes its top-level files, and anything missing is skipped.
     */
    private List<File> collectInvestigationFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuit.getId());
                    for (ProsecutionInvestigation investigation : investigations) {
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

    /**
     * Same rule as collectInvestigationFiles, applied to each police report's documentsPath across
     * the client's cases.
     */
    private List<File> collectPoliceFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClientCases != null) {
            for (Lawsuit lawsuit : selectedClientCases) {
                try {
                    List<PoliceReport> reports = legalDAO.getPoliceReportsByCaseId(lawsuit.getId());
                    for (PoliceReport report : reports) {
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

    /**
     * Gathers the client's power-of-attorney documents. Absolute stored paths are used as they
     * are; relative ones are resolved under AppPaths.POA_DIR, so "a/b.pdf" becomes
     * POA_DIR/a/b.pdf. Only existing, readable regular files are returned; the others are logged
     * with their exists, isFile and canRead flags.
     */
    private List<File> collectPoaFiles() {
        List<File> files = new ArrayList<>();
        if (selectedClient != null) {
            try {
                List<PowerOfAttorney> poas = legalDAO.getPowerOfAttorneysByClientId(selectedClient.getId());
                // Logged at debug before filtering, so the POA count can differ from the
                // collected-file count logged at the end.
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
                            // The file size is read here only for the debug log.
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

    /**
     * Rebuilds the powers-of-attorney section synchronously on the calling thread: one DAO query,
     * then one FXML card per record. Each card is wired with callbacks that route edit, delete,
     * details and document actions back into this controller.
     */
    private void loadAndDisplayClientPowerOfAttorneys() {
        // The container is optional in the FXML; without it the section is skipped entirely.
        if (selectedClient == null || poaContainer == null) return;
        
        try {
            // The query runs before the container is cleared, so on an SQL failure the previous
            // cards stay on screen and only a log entry is written.
            List<PowerOfAttorney> powerOfAttorneys = legalDAO.getPowerOfAttorneysByClientId(selectedClient.getId());
            
            // Clear existing content
            poaContainer.getChildren().clear();
            
            // Update count label
            if (poaCountLabel != null) {
                // The count reflects all records, including those whose card later fails to load.
                poaCountLabel.setText("(" + powerOfAttorneys.size() + ")");
            }
            
            // An empty list shows a single placeholder label instead of cards.
            if (powerOfAttorneys.isEmpty()) {
                // Add a placeholder message
                Label noPoa = new Label("لا توجد توكيلات مسجلة لهذا الموكل");
                noPoa.getStyleClass().add("placeholder-text");
                poaContainer.getChildren().add(noPoa);
            } else {
                // The index i is handed to the card so its callbacks can echo it back; the records
                // keep the DAO's order.
                for (int i = 0; i < powerOfAttorneys.size(); i++) {
                    PowerOfAttorney poa = powerOfAttorneys.get(i);
                    
                    try {
                        // Load POA card FXML
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/poa-card.fxml"));
                        // Loading a fresh FXML per record gives each card its own controller
                        // instance.
                        Node poaCard = loader.load();
                        
                        // Get the controller and set up the card
                        PowerOfAttorneyCardController cardController = loader.getController();
                        
                        // Set the power of attorney data
                        String clientName = selectedClient.getName(); // Get actual client name
                        String lawyerName = poa.getLawyerName(); // Get actual lawyer name
                        // The client name comes from the selected client rather than from the
                        // record, so every card shows the same client name.
                        cardController.setPowerOfAttorney(poa, i, clientName, lawyerName);
                        
                        // Set up callback for card actions
                        cardController.setCallback(new PowerOfAttorneyCardController.CardActionCallback() {
                            @Override
                            public void onEdit(PowerOfAttorney poa, int index) {
                                // Edit reopens the add form in edit mode inside the overlay.
                                handleEditPowerOfAttorney(poa);
                            }
                            
                            @Override
                            public void onDelete(int index) {
                                // The record captured for this card is passed to the delete
                                // handler, together with the index the card reports.
                                handleDeletePowerOfAttorney(poa, index);
                            }
                            
                            @Override
                            public void onViewDetails(PowerOfAttorney poa) {
                                // The static details dialog is reused here with this screen's
                                // window as owner; showPowerOfAttorneyFile ignores its event
                                // argument, so null is passed.
                                showPowerOfAttorneyDetails(poa, rootPane.getScene().getWindow(), p -> showPowerOfAttorneyFile(p, null));
                            }
                            
                            @Override
                            public void onViewDocument(PowerOfAttorney poa) {
                                // Opens the stored document with the same path resolution as
                                // collectPoaFiles.
                                handleViewPowerOfAttorneyDocument(poa);
                            }
                        });
                        
                        // Add the card to the container
                        poaContainer.getChildren().add(poaCard);
                        
                    } catch (IOException e) {
                        // A card that fails to load is logged and skipped; the loop continues with
                        // the remaining records.
                        logger.error("Error loading POA card", e);
                    }
                }
            }
        } catch (SQLException e) {
            // Covers the initial query; the count label and container are left as they were before
            // this call.
            logger.error("Error loading client power of attorneys", e);
        }
    }

    /**
     * Opens a power of attorney's document in the system viewer. A null or blank path gives a "no
     * document" warning; otherwise the path is resolved like collectPoaFiles (absolute as is,
     * relative under POA_DIR) and opened if it exists and is readable.
     */
    private void handleViewPowerOfAttorneyDocument(PowerOfAttorney poa) {
        if (poa != null && poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            try {
                String documentPath = poa.getDocumentPath();
                File documentFile;
                
                if (new File(documentPath).isAbsolute()) {
                    documentFile = new File(documentPath);
                } else {
                    documentFile = AppPaths.POA_DIR.resolve(documentPath).toFile();
                }
                
                if (documentFile.exists() && documentFile.canRead()) {
                    // Opening is handed to openFileAsync so the FX thread does not wait on the
                    // desktop handler.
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
    
    /**
     * Opens a file with the platform's default application on backgroundExecutor. Failures from
     * Desktop.open are reported through alerts posted back to the FX thread; when the desktop API
     * is unavailable or the file is missing, a warning is shown immediately.
     */
    private void openFileAsync(File file) {
        // The null check precedes file.exists, so a null file falls through to the warning.
        if (Desktop.isDesktopSupported() && file != null && file.exists()) {
            CompletableFuture.runAsync(() -> {
                try {
                    Desktop.getDesktop().open(file);
                } catch (IOException e) {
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
    
    /**
     * Replaces this screen's scene with the add-client view on the same stage; this controller's
     * state is not carried over.
     */
    @FXML
    private void handleAddClient() {
        try {
            loadScene("add-client-only.fxml", "إضافة موكل جديد");
        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "حدث خطأ أثناء فتح شاشة إضافة موكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the add-POA form in the overlay. Saving sets the client id, inserts the record, saves
     * the form's attachments, reloads the POA cards and closes the overlay; an SQL failure skips
     * the attachment save and reload but still closes the overlay.
     */
    @FXML
    private void handleAddPowerOfAttorney() {
        // The form's save path reads selectedClient for the client id, so a client is required
        // before opening it.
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
            // The callback reads selectedClient when the form is saved, not when it opens, so the
            // client current at save time receives the record.
            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney poa) {
                    // Set the client ID
                    poa.setClientId(selectedClient.getId());
                    
                    // Attachments are saved after the insert; an exception from addPowerOfAttorney
                    // jumps to the catch before saveAttachments runs.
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
                    
                    // Runs after both the success and the failure branch, so the overlay closes
                    // either way.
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
    
    /**
     * Puts one form into the overlay and shows it. Clicking the dimmed backdrop closes the
     * overlay, but only when the click's target is the overlay container itself; clicks on the
     * form's own nodes have other targets and are ignored.
     */
    private void showFormInOverlay(VBox form) {
        // Clear and add the new form
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(form);
        }
        
        // Clicking the backdrop closes the overlay
        if (formOverlayContainer != null) {
            formOverlayContainer.setOnMouseClicked(event -> {
                // Comparing the target rather than the source is what separates backdrop clicks
                // from clicks that bubble up from the form.
                if (event.getTarget() == formOverlayContainer) {
                    hideFormOverlay();
                }
            });
        }
        
        // Show the overlay
        showFormOverlay();
    }


    /**
     * Immutable description of one attachment card, built on backgroundExecutor so only node
     * creation remains for the FX thread; createAttachmentCardFromData turns it into a tile.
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

    // Method to show the form overlay container
    private void showFormOverlay() {
        // Makes the overlay visible and fades it in over 300 ms; the optional container is
        // null-checked.
        if (formOverlayContainer != null) {
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);
            // Computed preferred size with unbounded maximum lets the overlay stretch over the
            // whole area of its parent.
            formOverlayContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE); // Allow it to expand
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE); // Allow it to expand

            // Opacity is set to zero before the timeline starts so the overlay does not flash at
            // full opacity for a frame.
            formOverlayContainer.setOpacity(0);
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 0)),
                    new KeyFrame(Duration.millis(300), new KeyValue(formOverlayContainer.opacityProperty(), 1)));
            timeline.play();
        }
    }

    /**
     * Fades the overlay out over 200 ms and only then hides it and empties the form slot in
     * clearFormOverlay; until the fade finishes the overlay remains visible and receives clicks.
     */
    private void hideFormOverlay() {
        if (formOverlayContainer != null) {
            // Fade out animation
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 1)),
                    new KeyFrame(Duration.millis(200), new KeyValue(formOverlayContainer.opacityProperty(), 0)));
            // Hiding is deferred to the end of the animation; doing it before would cut the fade
            // short.
            timeline.setOnFinished(e -> clearFormOverlay(e));
            timeline.play();
        }
    }

    /**
     * Handle editing a power of attorney
     */
    private void handleEditPowerOfAttorney(PowerOfAttorney poaToEdit) {
        // The edit flow reuses the add-POA form: the callback is set first, then the record is
        // loaded into the form, then the form is shown in the overlay. Saving calls
        // updatePowerOfAttorney with the form's object and reloads the cards.
        try {
            // Load the POA form
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            VBox poaForm = loader.load();

            // Get the controller and set callbacks
            AddPowerOfAttorneyFormController controller = loader.getController();

            controller.setCallback(new AddPowerOfAttorneyFormController.PowerOfAttorneyFormCallback() {
                @Override
                public void onPowerOfAttorneySaved(PowerOfAttorney savedPowerOfAttorney) {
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
        // Asks for confirmation in a dialog owned by this window and deletes only on OK; closing
        // the dialog or pressing cancel leaves the record.
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف التوكيل");
        confirmDialog.setContentText("هل أنت متأكد من حذف التوكيل رقم: " + poaToDelete.getPoaNumber() + "?");
        confirmDialog.initOwner(rootPane.getScene().getWindow());

        // showAndWait blocks this handler until the dialog closes, so the reload below happens in
        // the same call.
        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    // The record is deleted by id, then the cards are rebuilt from the database so
                    // the remaining indexes are recomputed.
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
     * Show power of attorney details in a dialog; the Clients screen and the POA list both open it,
     * each with its own owner window and document opener.
     */
    static void showPowerOfAttorneyDetails(PowerOfAttorney poa, javafx.stage.Window owner, java.util.function.Consumer<PowerOfAttorney> onViewDocument) {
        // Builds a window-modal dialog showing six label-value rows for the record; dates go
        // through DateManager.formatDate and null dates show the not-specified text.
        Dialog<Void> detailsDialog = new Dialog<>();
        detailsDialog.setTitle("تفاصيل التوكيل");
        detailsDialog.setHeaderText("توكيل رقم: " + poa.getPoaNumber());
        // Window-modal blocks input only to the owner window passed by the caller, not to other
        // windows of the application.
        detailsDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        detailsDialog.initOwner(owner);
        // Right-to-left orientation applies to the whole dialog pane, including the rows and the
        // document button.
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
            // The document button appears only when a non-blank path is stored; what it opens is
            // decided by the caller's onViewDocument consumer.
            Separator separator = new Separator();
            Button viewDocumentButton = new Button("عرض مستند التوكيل");
            viewDocumentButton.getStyleClass().add("primary-button");
            viewDocumentButton.setOnAction(e -> onViewDocument.accept(poa));

            content.getChildren().addAll(separator, viewDocumentButton);
        }

        detailsDialog.getDialogPane().setContent(content);
        detailsDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // showAndWait returns when the dialog closes; the Void result is ignored.
        detailsDialog.showAndWait();
    }

    /**
     * Static so the static details dialog can use it. A null value shows the not-specified text;
     * an empty string is shown as it is.
     */
    private static HBox createDetailRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("detail-label");

        Label valueNode = new Label(value != null ? value : "غير محدد");
        valueNode.getStyleClass().add("detail-value");

        row.getChildren().addAll(valueNode, labelNode);
        return row;
    }

    // Attachment Loading Methods
    private void loadAndDisplayAttachments() {
        // Incrementing first invalidates every callback and batch timeline of the previous load,
        // even when this call returns early below.
        attachmentLoadGeneration++;
        // Cleared synchronously so cards of the previous client disappear at once, before anything
        // is loaded.
        attachmentsContainer.getChildren().clear();

        if (selectedClient == null) {
            // With no client the count resets and a prompt to choose a client is shown.
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // Check if client has attachment folder configured
        if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
            // A client without a configured folder gets a prompt to add an attachment first; the
            // folder is created by handleAddAttachment.
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(
                    createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }

        // Cancel any current loading task
        if (currentAttachmentLoadingTask != null && !currentAttachmentLoadingTask.isDone()) {
            // cancel on a CompletableFuture does not interrupt the running supplier; it only
            // completes the future exceptionally. The generation check in the callbacks is what
            // actually discards a stale result.
            currentAttachmentLoadingTask.cancel(true);
        }

        // Clear container and show loading state
        attachmentsContainer.getChildren().clear();
        // The count shows zero while loading so it never displays the previous client's number.
        attachmentCountLabel.setText("(0)");

        // Update folder button state
        updateAttachmentFolderButtonState();

        if (selectedClient == null) {
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // A spinner stands in the container until the callback clears it.
        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setPrefSize(30, 30);
        attachmentsContainer.getChildren().add(loadingIndicator);
        // The value this load will compare against; a later call changes the field and makes this
        // load's callbacks return early.
        final int generation = attachmentLoadGeneration;

        // Runs on the common pool because no executor is passed; it reads selectedClient while
        // running, so it sees whichever client is selected at that moment.
        currentAttachmentLoadingTask = CompletableFuture.supplyAsync(() -> {
            try {
                if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String folderPath = fileManager.generateFolderPath(selectedClient);
                        selectedClient.setAttachmentsFolder(folderPath);
                        logger.debug("Generated attachment folder path for client {}: {}", selectedClient.getId(), folderPath);
                    } catch (Exception folderGenError) {
                        logger.warn("Could not generate folder path for client {}: {}", selectedClient.getId(), folderGenError.getMessage());
                    }
                }
                // refreshAttachments rereads the client's folder into the client object, and the
                // list is then read back from that object.
                fileManager.refreshAttachments(selectedClient);
                // May be null, which is turned into an empty list below.
                List<File> attachments = selectedClient.getAttachments();

                // Keep only files that exist and are readable
                if (attachments != null) {
                    // Keeps only existing, readable regular files, so folders and entries deleted
                    // since the refresh are not shown.
                    attachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(file -> file.canRead())
                            .collect(Collectors.toList());
                }

                // An explicitly typed empty list keeps the callback free of null checks.
                return attachments != null ? attachments : new ArrayList<File>();

            } catch (IOException e) {
                logger.error("Error refreshing attachments for client {}: {}", selectedClient.getId(), e.getMessage());
                // Wrapped with the cause attached so the exceptionally handler can tell IO
                // failures from other errors.
                throw new RuntimeException("فشل في تحديث المرفقات: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("Unexpected error loading attachments for client {}: {}", selectedClient.getId(), e.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + e.getMessage(), e);
            }
        }).thenAcceptAsync(attachments -> {
            // A newer load has started, so this result belongs to an earlier client or request and
            // is dropped.
            if (generation != attachmentLoadGeneration) return;
            attachmentsContainer.getChildren().clear();
            // The count is taken from the filtered list, so it matches the number of cards that
            // will be added.
            int attachmentCount = attachments.size();
            attachmentCountLabel.setText("(" + attachmentCount + ")");

            // An empty folder gets a placeholder; otherwise the cards are added in timed batches
            // instead of all at once.
            if (attachments.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                // Batches are scheduled rather than added here so a large folder does not build
                // all its cards in one FX pulse.
                loadAttachmentsBatch(attachments);
            }

            // Update folder button state after loading completes
            updateAttachmentFolderButtonState();

        }, Platform::runLater).exceptionally(throwable -> {
            // Cleanup for any failure in the load; posted with runLater because exceptionally may
            // run on a pool thread.
            Platform.runLater(() -> {
                // Errors from an overtaken load are ignored so they cannot overwrite the newer
                // load's display.
                if (generation != attachmentLoadGeneration) return;
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));

                // Update folder button state even on error
                updateAttachmentFolderButtonState();

                // Log the specific error for debugging
                if (throwable.getCause() != null && throwable.getCause() instanceof IOException) {
                    // The IO branch logs the underlying IOException message, unwrapping the
                    // RuntimeException added in the supplier.
                    logger.error("IO Error loading attachments: " + throwable.getCause().getMessage());
                } else {
                    logger.error("Error loading attachments: " + throwable.getMessage());
                }
            });
            return null;
        });
    }

    /**
     * Splits the list into batches of 10 and starts one Timeline per batch, delayed by 50 ms times
     * its index, so 25 files become batches of 10, 10 and 5 started at 0, 50 and 100 ms. Each
     * batch's cards are built through loadAttachmentBatch.
     */
    private void loadAttachmentsBatch(List<File> attachments) {
        final int BATCH_SIZE = 10;
        final int DELAY_BETWEEN_BATCHES = 50; // milliseconds
        // Captured when the batches are scheduled; a batch whose timer fires after a newer load
        // has started does nothing.
        final int generation = attachmentLoadGeneration;

        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, attachments.size());
            // subList returns views over the caller's list, so that list must not be changed while
            // batches are pending.
            batches.add(attachments.subList(i, endIndex));
        }

        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            final List<File> batch = batches.get(batchIndex);
            Timeline batchTimeline = new Timeline(
                    new KeyFrame(Duration.millis(batchIndex * DELAY_BETWEEN_BATCHES), e -> {
                        // The generation is checked again when the timer fires because the delay
                        // can outlast the selection.
                        if (generation == attachmentLoadGeneration) {
                            loadAttachmentBatchFromButton(batch, e);
                        }
                    })
            );
            batchTimeline.play();
        }
    }

    /**
     * Card data is built on backgroundExecutor and the nodes are added on the FX thread; cards are
     * appended, so batches finishing out of order change the display order; a batch from an
     * earlier load is dropped once a newer load has started.
     */
    private void loadAttachmentBatch(List<File> batch) {
        // Captures the generation at batch start so a batch whose card data finishes after a newer
        // load began adds nothing.
        final int generation = attachmentLoadGeneration;
        CompletableFuture.supplyAsync(() -> {
            return batch.stream()
                    .map(this::createAttachmentCardData)
                    .collect(Collectors.toList());
        }, backgroundExecutor).thenAcceptAsync(cardDataList -> {
            if (generation != attachmentLoadGeneration) return;
            for (AttachmentCardData cardData : cardDataList) {
                VBox card = createAttachmentCardFromData(cardData);
                attachmentsContainer.getChildren().add(card);
            }
        }, Platform::runLater);
    }

    /**
     * Opens the full lawsuit details view in a maximized, application-modal window owned by this
     * screen. The back callback closes that window; the edit callback closes it and then opens the
     * edit form for the same lawsuit.
     */
    private void openLawsuitDetailsView(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();

            controller.setOnBackCallback(() -> {
                // The window is looked up when the callback runs, after the scene has been
                // attached below.
                Stage detailsWindow = (Stage) detailsRoot.getScene().getWindow();
                detailsWindow.close();
            });

            controller.setOnEditCallback(() -> {
                Stage detailsWindow = (Stage) detailsRoot.getScene().getWindow();
                detailsWindow.close();
                handleEditLawsuit(lawsuit);
            });

            // Details are requested before the window is shown, by lawsuit id rather than from the
            // object in hand.
            controller.loadLawsuitDetails(lawsuit.getId());

            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            // An application-modal window blocks input to every other window until it is closed.
            detailsStage.initOwner(rootPane.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            detailsStage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Builds no nodes, so it can run on backgroundExecutor: the name, icon path and tooltip are
     * derived from the file alone.
     */
    private AttachmentCardData createAttachmentCardData(File file) {
        String fileName = file.getName();
        String iconPath = ICON_PATH_PREFIX + getIconForFileType(fileName);
        String tooltipText = "فتح: " + fileName;

        return new AttachmentCardData(fileName, iconPath, file, tooltipText);
    }

    /**
     * Picks an icon by case-insensitive extension: "Report.PDF" maps to pdf-icon.png and
     * "scan.JPG" to image-icon.png, while ".jpeg", ".gif" or no extension fall through to
     * attach.png.
     */
    private String getIconForFileType(String fileName) {
        String lowerCaseName = fileName.toLowerCase();
        if (lowerCaseName.endsWith(".pdf")) return "pdf-icon.png";
        if (lowerCaseName.endsWith(".doc") || lowerCaseName.endsWith(".docx")) return "word-icon.png";
        if (lowerCaseName.endsWith(".xls") || lowerCaseName.endsWith(".xlsx")) return "excel-icon.png";
        if (lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }

    // Builds an attachment card (file or folder) with an icon loaded in the background
    private VBox createAttachmentCardFromData(AttachmentCardData cardData) {
        // Fixed 90 by 90 tiles keep the TilePane grid uniform regardless of file name length.
        VBox tile = new VBox(5);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(5));
        tile.setPrefWidth(90);
        tile.setPrefHeight(90);
        tile.getStyleClass().add("attachment-card");

        ImageView iconView = new ImageView();
        iconView.setFitWidth(32);
        iconView.setFitHeight(32);
        // The icon starts empty and is filled when the load finishes; a null image, as when the
        // resource is missing, leaves it empty.
        CompletableFuture.supplyAsync(() -> loadImageForIcon(cardData.iconPath, ICON_SIZE_LARGE), backgroundExecutor)
            .thenAcceptAsync(img -> { if (img != null) iconView.setImage(img); }, Platform::runLater);

        Label nameLabel = new Label(cardData.fileName);
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(80);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.getStyleClass().add("attachment-card-name");

        tile.getChildren().addAll(iconView, nameLabel);
        tile.getStyleClass().add("attachment-card");
        // Hover adds and removes a style class rather than an inline style, so the theme's CSS
        // decides the hover look.
        tile.setOnMouseEntered(e -> addAttachmentHover(tile, e));
        tile.setOnMouseExited(e -> removeAttachmentHover(tile, e));
        // The click handler opens the file only on a primary-button double click; single clicks do
        // nothing.
        tile.setOnMouseClicked(e -> openAttachmentOnDoubleClick(cardData, e));
        Tooltip.install(tile, new Tooltip(cardData.tooltipText));
        return tile;
    }

    // Enables the folder button only if the client's attachments folder exists; the check runs in the background
    private void updateAttachmentFolderButtonState() {
        // The button starts enabled only for a client with a non-blank folder path; the existence
        // check then runs on backgroundExecutor and sets the final state on the FX thread.
        boolean enabled = selectedClient != null && selectedClient.getAttachmentsFolder() != null && !selectedClient.getAttachmentsFolder().trim().isEmpty();
        if (enabled && selectedClient.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                // selectedClient is read when the task runs, so the check follows whichever client
                // is selected at that moment.
                File folder = new File(selectedClient.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, backgroundExecutor).thenAcceptAsync(exists -> openAttachmentFolderButton.setDisable(!exists), Platform::runLater);
        } else {
            // Without a client or folder path the button is disabled synchronously.
            openAttachmentFolderButton.setDisable(true);
        }
    }

    // Loads the selected client's cases and their details in parallel, then shows the first case
    private void loadAndDisplayClientCases() {
        // Pre-increment makes this load's generation the newest; callbacks from older loads see a
        // mismatch and return.
        final int generation = ++caseLoadGeneration;
        // The previous client's card is removed at once, before the query runs.
        clientCasesContainer.getChildren().clear();
        // With no client the case state is reset to empty and -1 and the navigation is hidden,
        // synchronously.
        if (selectedClient == null) {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد موكل لعرض قضاياه."));
            selectedClientCases = new ArrayList<>();
            currentCaseDisplayIndex = -1;
            updateCaseNavigation();
            return;
        }
        ProgressIndicator caseLoadingIndicator = new ProgressIndicator();
        caseLoadingIndicator.setPrefSize(30, 30);
        clientCasesContainer.getChildren().add(caseLoadingIndicator);
        // The outer task runs on the common pool, queries the lawsuits, then fans out one fetch
        // per related collection on backgroundExecutor and blocks until they all finish.
        CompletableFuture.supplyAsync(() -> {
            try {
                // The client id is read from selectedClient when the task runs on the pool thread.
                List<Lawsuit> cases = legalDAO.getCasesByClientId(selectedClient.getId());
                // Twelve fetches per lawsuit are queued: five lawsuits mean sixty tasks, for which
                // the cached pool creates threads as needed.
                List<CompletableFuture<Void>> fetches = new ArrayList<>();
                for (Lawsuit lawsuit : cases) {
                    fetches.add(CompletableFuture.runAsync(() -> {
                        // Each fetch catches its own SQL error and stores an empty collection, so
                        // one failed query leaves that section empty and the card still renders.
                        try { lawsuit.setClients(legalDAO.getClientsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e); lawsuit.setClients(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setLitigants(legalDAO.getLitigantsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e); lawsuit.setLitigants(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        // A failed counsel lookup stores null, which createLawsuitCard treats as
                        // no opposing counsel and so omits the counsel section.
                        try { lawsuit.setOpposingCounsel(legalDAO.getOpposingCounselByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e); lawsuit.setOpposingCounsel(null); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        try { lawsuit.setSessions(legalDAO.getSessionsByLawsuitId(lawsuit.getId())); } catch (SQLException e) { logger.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e); lawsuit.setSessions(new ArrayList<>()); }
                    }, backgroundExecutor));
                    fetches.add(CompletableFuture.runAsync(() -> {
                        // Role lookups fall back to empty maps on failure.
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
                        // Stages are loaded in one task, and each stage's seven detail lists are
                        // then fetched one after another inside it; each failed list becomes empty
                        // with a warning while the remaining lists still load.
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
                            // The stages are attached to the lawsuit only after all their details
                            // are filled.
                            lawsuit.setStages(stages);
                        } catch (SQLException e) { logger.error("Failed to load stages for lawsuit {}", lawsuit.getId(), e); lawsuit.setStages(new ArrayList<>()); }
                    }, backgroundExecutor));
                }
                // join waits for every fetch; the fetches catch their own SQL errors, so the wait
                // is for completion of the related data.
                CompletableFuture.allOf(fetches.toArray(new CompletableFuture[0])).join();
                // Sort cases by year desc, then number asc (nulls last)
                cases.sort(Comparator.comparing(Lawsuit::getCaseYear, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber, Comparator.nullsLast(Comparator.naturalOrder())));
                // Case numbers compare as strings, so numbers "12" and "7" from the same year sort
                // with "12" first; a case with no year goes after all years.
                return cases;
            } catch (SQLException e) {
                // The lawsuit query's SQL error is rethrown unchecked so the exceptionally branch
                // shows the failure.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(cases -> {
            // A newer case load has started, so this result is discarded without touching the
            // screen.
            if (generation != caseLoadGeneration) return;
            clientCasesContainer.getChildren().clear();
            // The sorted list becomes the navigation source; index 0 is the newest year.
            selectedClientCases = cases;
            if (selectedClientCases.isEmpty()) {
                clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
                currentCaseDisplayIndex = -1;
            } else {
                // The first case is shown and navigation starts at it.
                currentCaseDisplayIndex = 0;
                displayCaseByIndex(currentCaseDisplayIndex);
            }
            updateCaseNavigation();
            // Recomputed now that the case list is filled, since the earlier call in
            // selectAndDisplayClient ran with an empty list.
            updateFileDisplayButtons();
        }, Platform::runLater).exceptionally(throwable -> {
            // Failure path on the FX thread, also guarded by the generation so an old failure
            // cannot clear a newer load's cards.
            Platform.runLater(() -> {
                if (generation != caseLoadGeneration) return;
                clientCasesContainer.getChildren().clear();
                showErrorAlert("خطأ تحميل القضايا", "فشل تحميل قضايا الموكل: " + throwable.getMessage());
                clientCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                // Replaces the current list with an empty one, so a collector still walking the
                // old list is not changed under it.
                selectedClientCases = new ArrayList<>();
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
        // Opens the lawsuit edit form in its own application-modal window. On a successful update
        // the callback reloads the selected client's cases; a cancel only logs.
        if (lawsuitToEdit == null) {
            showErrorAlert("خطأ", "لا يمكن تحديد القضية المراد تعديلها.");
            return;
        }
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-form.fxml"));
            Parent editRoot = loader.load();
            
            EditLawsuitController editController = loader.getController();
            // The form receives the lawsuit object as it is held in selectedClientCases.
            editController.setLawsuitForEdit(lawsuitToEdit);
            
            // Set callback to refresh display after successful update
            editController.setCallback(new EditLawsuitController.EditLawsuitCallback() {
                @Override
                public void onLawsuitUpdated(Lawsuit updatedLawsuit) {
                    // refreshCaseDisplay reloads every case of the selected client, so the display
                    // returns to the first case after an edit.
                    refreshCaseDisplay(updatedLawsuit.getId());
                    showSuccessAlert("تم التحديث", "تم تحديث بيانات القضية بنجاح.");
                    logger.info("Lawsuit updated successfully: ID = {}", updatedLawsuit.getId());
                }
                
                @Override
                public void onEditCancelled() {
                    logger.info("Lawsuit edit cancelled by user");
                }
            });
            
            // show returns at once; the refresh happens later through the callback.
            Stage editStage = new Stage();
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


    /**
     * Builds the card for one lawsuit: a header with numbers, type and action buttons, a parties
     * grid, a four-column details grid, then a tab per litigation stage, and an opposing-counsel
     * section when one exists.
     */
    private Node createLawsuitCard(Lawsuit lawsuit) {
        VBox card = new VBox(20);
        card.getStyleClass().add("enhanced-case-card");

        // Header Section
        VBox headerSection = new VBox(12);
        headerSection.getStyleClass().add("case-header-section");

        HBox mainHeaderBox = new HBox(15);
        mainHeaderBox.setAlignment(Pos.CENTER_LEFT);

        VBox caseInfoBox = new VBox(5);
        String caseNumberStr = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        // A missing year is printed as 0, so the title reads "…/ 0" rather than leaving the slot
        // empty.
        int caseYearInt = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;
        Label caseNumberLabel = new Label(String.format("القضية رقم: %s / %d", caseNumberStr, caseYearInt));
        caseNumberLabel.getStyleClass().add("case-number-title");

        String caseTypeStr = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label caseTypeLabel = new Label("نوع القضية: " + caseTypeStr);
        caseTypeLabel.getStyleClass().add("case-type-subtitle");

        // إضافة معلومات إضافية
        HBox caseCodesBox = new HBox(10);
        caseCodesBox.setAlignment(Pos.CENTER_RIGHT);

        // File code and automatic number labels are added only when present, so the row may be
        // empty.
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label caseCodeLabel = new Label("رقم الملف: " + lawsuit.getCaseCode());
            caseCodeLabel.getStyleClass().add("case-code-label");
            caseCodesBox.getChildren().add(caseCodeLabel);
        }

        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label autoNumberLabel = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            autoNumberLabel.getStyleClass().add("auto-number-label");
            caseCodesBox.getChildren().add(autoNumberLabel);
        }

        caseInfoBox.getChildren().addAll(caseNumberLabel, caseTypeLabel, caseCodesBox);
        // The info column takes the spare width, pushing the action buttons to the row's end.
        HBox.setHgrow(caseInfoBox, Priority.ALWAYS);

        // Actions
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER_RIGHT);

        // createIcon returns null when the icon resource is missing, which leaves an icon-only
        // button with no graphic.
        Button editLawsuitButton = new Button("", createIcon(ICON_PATH_PREFIX + "edit.png", ICON_SIZE_MEDIUM));
        editLawsuitButton.getStyleClass().add("case-action-button");
        Tooltip.install(editLawsuitButton, new Tooltip("تعديل بيانات القضية"));
        editLawsuitButton.setOnAction(event -> editLawsuitFromCard(lawsuit, event));

        Button viewDetailsButton = new Button("", createIcon(ICON_PATH_PREFIX + "view.png", ICON_SIZE_MEDIUM));
        viewDetailsButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewDetailsButton, new Tooltip("عرض التفاصيل الكاملة"));
        viewDetailsButton.setOnAction(event -> openLawsuitFromCard(lawsuit, event));

        actionsBox.getChildren().addAll(editLawsuitButton, viewDetailsButton);
        mainHeaderBox.getChildren().addAll(caseInfoBox, actionsBox);

        // إضافة معلومات حالة القضية
        HBox statusBox = new HBox(20);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.getStyleClass().add("case-status-box");

        // The registration date uses LocalDate.toString here, while the details grid formats the
        // same date through DateManager.
        if (lawsuit.getCaseRegistrationDate() != null) {
            Label registrationDateLabel = new Label("تاريخ القيد: " + lawsuit.getCaseRegistrationDate().toString());
            registrationDateLabel.getStyleClass().add("case-date-info");
            statusBox.getChildren().add(registrationDateLabel);
        }

        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuitLabel = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuitLabel.getStyleClass().add("case-circuit-info");
            statusBox.getChildren().add(circuitLabel);
        }

        headerSection.getChildren().addAll(mainHeaderBox, new Separator(), statusBox);

        // Parties Section
        VBox partiesSection = new VBox(15);
        partiesSection.getStyleClass().add("parties-section");

        Label partiesSectionTitle = new Label("أطراف القضية");
        partiesSectionTitle.getStyleClass().add("section-title");

        // Two columns of 50 percent each; clients go in column 0 and litigants in column 1 of row
        // 0.
        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");
        ColumnConstraints col1 = new ColumnConstraints(); col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints(); col2.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(col1, col2);

        // The last argument tells the container which party type it holds; only the litigant side
        // gets an add button.
        VBox clientsContainer = createEnhancedPartiesContainer("الموكلون", lawsuit.getClients(), lawsuit, true);
        GridPane.setColumnIndex(clientsContainer, 0);
        GridPane.setRowIndex(clientsContainer, 0);

        VBox litigantsContainer = createEnhancedPartiesContainer("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsContainer, 1);
        GridPane.setRowIndex(litigantsContainer, 0);

        partiesGrid.getChildren().addAll(clientsContainer, litigantsContainer);
        partiesSection.getChildren().addAll(partiesSectionTitle, partiesGrid);

        // Case Details Section
        VBox detailsSection = new VBox(15);
        detailsSection.getStyleClass().add("case-details-section");

        Label detailsSectionTitle = new Label("تفاصيل القضية");
        detailsSectionTitle.getStyleClass().add("section-title");

        // The style class is added on top of the grid's own enhanced-details-grid class.
        GridPane detailsGrid = createEnhancedLawsuitDetailsGrid(lawsuit);
        detailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");

        detailsSection.getChildren().addAll(detailsSectionTitle, detailsGrid);

        // Related Info
        VBox relatedInfoSection = new VBox(15);
        relatedInfoSection.getStyleClass().add("related-info-section");

        // إنشاء TabPane للمراحل
        TabPane stagesTabPane = createStagesTabPane(lawsuit);
        // Stage tabs come first in the related-info section; the counsel box, when present,
        // follows.
        relatedInfoSection.getChildren().add(stagesTabPane);

        // قسم محامي الخصوم خارج TabPane
        if (lawsuit.getOpposingCounsel() != null) {
            // Only added when the counsel lookup returned a record; a failed lookup stored null.
            VBox counselBox = createCollapsibleSection("محامي الخصوم", createCounselBox(lawsuit.getOpposingCounsel()));
            relatedInfoSection.getChildren().add(counselBox);
        }

        card.getChildren().addAll(headerSection, partiesSection, detailsSection, relatedInfoSection);
        return card;
    }

    /**
     * إنشاء TabPane منظم للمراحل مع كل التفاصيل المرتبطة بكل مرحلة
     */
    private TabPane createStagesTabPane(Lawsuit lawsuit) {
        // One tab per litigation stage, none closable; a lawsuit with no stages gets a single
        // placeholder tab instead.
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("stages-tab-pane");

        List<LitigationStage> stages = lawsuit.getStages();
        // Null and empty stage lists both lead to the placeholder tab.
        if (stages == null || stages.isEmpty()) {
            // إذا لم توجد مراحل، أنشئ تاب بديل
            Tab mainTab = new Tab("لا توجد درجات تقاضي");
            VBox placeholder = new VBox(20);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.setPadding(new Insets(40));

            Label placeholderLabel = new Label("لم يتم إضافة أي درجة تقاضي لهذه القضية بعد.");
            placeholderLabel.getStyleClass().add("placeholder-text");
            placeholder.getChildren().add(placeholderLabel);

            mainTab.setContent(placeholder);
            tabPane.getTabs().add(mainTab);
        } else {
            // إنشاء تاب لكل مرحلة
            for (LitigationStage stage : stages) {
                // The title is the stage type name, followed by its case number in parentheses
                // when one is set, e.g. the type name plus " (123)".
                String tabTitle = stage.getStageTypeName();
                if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
                    tabTitle += " (" + stage.getCaseNumber() + ")";
                }

                Tab stageTab = new Tab(tabTitle);
                // Width fitting with the horizontal bar disabled makes the stage content wrap to
                // the tab width and scroll only vertically.
                ScrollPane scrollPane = new ScrollPane();
                scrollPane.setFitToWidth(true);
                scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                scrollPane.getStyleClass().add("stage-scroll-pane");

                VBox stageContent = new VBox(15);
                stageContent.setPadding(new Insets(20));
                stageContent.getStyleClass().add("stage-content");

                // معلومات أساسية عن المرحلة
                VBox stageInfoBox = createStageInfoBox(stage);
                // The info box is followed by seven collapsible sections in a fixed order:
                // sessions, investigations, reports, execution, tasks, experts, judgments.
                stageContent.getChildren().add(stageInfoBox);

                // الجلسات (collapsible)
                VBox sessionsBox = createCollapsibleSection("الجلسات", createSessionsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(sessionsBox);

                // تحقيقات النيابة (collapsible)
                VBox investigationsBox = createCollapsibleSection("التحقيقات", createProsecutionInvestigationsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(investigationsBox);

                // محاضر الشرطة (collapsible)
                VBox reportsBox = createCollapsibleSection("المحاضر", createPoliceReportsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(reportsBox);

                // إجراءات التنفيذ (collapsible)
                VBox executionBox = createCollapsibleSection("إجراءات التنفيذ", createExecutionProceduresBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(executionBox);

                // المهام الإدارية (collapsible)
                VBox tasksBox = createCollapsibleSection("المهام الإدارية", createAdministrativeTasksBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(tasksBox);

                // الخبراء (collapsible)
                VBox expertsBox = createCollapsibleSection("الخبراء", createExpertsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(expertsBox);

                // الأحكام (collapsible)
                VBox judgmentsBox = createCollapsibleSection("الأحكام", createJudgmentsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(judgmentsBox);

                scrollPane.setContent(stageContent);
                stageTab.setContent(scrollPane);
                tabPane.getTabs().add(stageTab);
            }
        }

        return tabPane;
    }

    /**
     * إنشاء صندوق معلومات أساسية عن المرحلة
     */
    private VBox createStageInfoBox(LitigationStage stage) {
        // Summary box for a stage: a header with a status badge, then a grid with only the fields
        // that have values.
        VBox infoBox = new VBox(12);
        infoBox.getStyleClass().add("stage-info-box");
        // Inline style using theme variables, so the colors follow the active theme's CSS lookups.
        infoBox.setStyle("-fx-background-color: linear-gradient(to bottom, -bg-card, -bg-hover);" +
                        "-fx-padding: 15;" +
                        "-fx-border-radius: 10;" +
                        "-fx-background-radius: 10;" +
                        "-fx-border-color: -border-default;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: -shadow-sm;");

        // عنوان المرحلة
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label("معلومات الدرجة الأساسية");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The badge shows the stage status or the not-specified text, with the same success colors
        // whatever the status.
        Label statusBadge = new Label(stage.getStatus() != null && !stage.getStatus().trim().isEmpty() ?
                                    stage.getStatus() : "غير محدد");
        statusBadge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                           "-fx-padding: 5 12; -fx-background-radius: 15; -fx-font-size: 12px; -fx-font-weight: bold;");

        header.getChildren().addAll(titleLabel, spacer, statusBadge);

        // معلومات المرحلة
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(12);
        grid.setPadding(new Insets(10, 0, 0, 0));

        // The row counter advances only for fields that are present, so the grid has no gaps:
        // without a case number and a court, the circuit lands in row 0.
        int row = 0;
        if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
            // The year is appended only when set, e.g. "123 / 2" style output becomes just "123"
            // with no year.
            addGridRow(grid, row++, "رقم القضية", stage.getCaseNumber() +
                      (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""));
        }
        if (stage.getCourtName() != null && !stage.getCourtName().trim().isEmpty()) {
            addGridRow(grid, row++, "المحكمة", stage.getCourtName());
        }
        if (stage.getCircuitName() != null && !stage.getCircuitName().trim().isEmpty()) {
            addGridRow(grid, row++, "الدائرة", stage.getCircuitName());
        }
        if (stage.getJudgeName() != null && !stage.getJudgeName().trim().isEmpty()) {
            addGridRow(grid, row++, "القاضي", stage.getJudgeName());
        }
        if (stage.getClientRole() != null && !stage.getClientRole().trim().isEmpty()) {
            addGridRow(grid, row++, "صفة الموكل", stage.getClientRole());
        }
        if (stage.getOpponentRole() != null && !stage.getOpponentRole().trim().isEmpty()) {
            addGridRow(grid, row++, "صفة الخصم", stage.getOpponentRole());
        }

        infoBox.getChildren().addAll(header, new Separator(), grid);
        return infoBox;
    }

    /**
     * Sessions section for one stage, filled from stage.getSessions as loaded with the cases,
     * sorted newest first with undated sessions last.
     */
    private VBox createSessionsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox sessionsContainer = new VBox(10);
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الجلسات القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addSessionButton = new Button("إضافة جلسة");
        addSessionButton.getStyleClass().add("success-button-small");
        // The add button attaches the new session to the lawsuit; the stage is not passed to the
        // form.
        addSessionButton.setOnAction(event -> addSessionFromStageButton(lawsuit, event));
        sessionsHeader.getChildren().addAll(title, addSessionButton);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = stage.getSessions();
        if (sessions == null || sessions.isEmpty()) {
            sessionsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه المرحلة."));
        } else {
            // Sorting happens on a stream copy, so the stage's own list order is not changed.
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> sessionsContainer.getChildren().add(createSessionCard(session, lawsuit)));
        }

        return sessionsContainer;

    }

    /**
     * Investigations section for one stage, from the list loaded with the stage, newest
     * investigation date first with undated ones last.
     */
    private VBox createProsecutionInvestigationsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("جلسات التحقيق");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addInvestigationButton = new Button("إضافة تحقيق");
        addInvestigationButton.getStyleClass().add("success-button-small");
        addInvestigationButton.setOnAction(event -> addInvestigationFromStageButton(lawsuit, event));
        investigationsHeader.getChildren().addAll(title, addInvestigationButton);
        investigationsContainer.getChildren().add(investigationsHeader);

        List<ProsecutionInvestigation> investigations = stage.getProsecutionInvestigations();
        if (investigations == null || investigations.isEmpty()) {
            investigationsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه المرحلة."));
        } else {
            investigations.stream()
                    .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(inv -> investigationsContainer.getChildren().add(createInvestigationCard(inv, lawsuit)));
        }

        return investigationsContainer;
    }

    /**
     * Police reports section for one stage, newest report date first with undated reports last;
     * the add button opens the lawsuit-level report form.
     */
    private VBox createPoliceReportsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox reportsContainer = new VBox(10); reportsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox reportsHeader = new HBox(10); reportsHeader.setAlignment(Pos.CENTER_LEFT); reportsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("المحاضر"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addReportButton = new Button("إضافة محضر"); addReportButton.getStyleClass().add("success-button-small");
        addReportButton.setOnAction(e -> addPoliceReportFromStageButton(lawsuit, e));

        reportsHeader.getChildren().addAll(title, addReportButton);
        reportsContainer.getChildren().add(reportsHeader);

        List<PoliceReport> reports = stage.getPoliceReports();
        if (reports == null || reports.isEmpty()) {
            reportsContainer.getChildren().add(createPlaceholderLabel("لا توجد محاضر مسجلة لهذه المرحلة."));
        } else {
            reports.stream().sorted(Comparator.comparing(PoliceReport::getReportDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(report -> reportsContainer.getChildren().add(createPoliceReportCard(report)));
        }
        return reportsContainer;
    }

    /**
     * Execution procedures section for one stage, newest request date first, undated last.
     */
    private VBox createExecutionProceduresBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox proceduresContainer = new VBox(10); proceduresContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox proceduresHeader = new HBox(10); proceduresHeader.setAlignment(Pos.CENTER_LEFT); proceduresHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("إجراءات التنفيذ"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addProcedureButton = new Button("إضافة إجراء"); addProcedureButton.getStyleClass().add("success-button-small");
        addProcedureButton.setOnAction(e -> addExecutionProcedureFromStageButton(lawsuit, e));

        proceduresHeader.getChildren().addAll(title, addProcedureButton);
        proceduresContainer.getChildren().add(proceduresHeader);

        List<ExecutionProcedure> procedures = stage.getExecutionProcedures();
        if (procedures == null || procedures.isEmpty()) {
            proceduresContainer.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه المرحلة."));
        } else {
            procedures.stream().sorted(Comparator.comparing(ExecutionProcedure::getRequestDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(procedure -> proceduresContainer.getChildren().add(createProcedureCard(procedure)));
        }
        return proceduresContainer;
    }

    /**
     * Administrative tasks section for one stage; unlike the other sections it sorts by due date
     * ascending, so the earliest due task comes first and tasks without a due date come last.
     */
    private VBox createAdministrativeTasksBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox tasksContainer = new VBox(10); tasksContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox tasksHeader = new HBox(10); tasksHeader.setAlignment(Pos.CENTER_LEFT); tasksHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("المهام الإدارية"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addTaskButton = new Button("إضافة مهمة"); addTaskButton.getStyleClass().add("success-button-small");
        addTaskButton.setOnAction(e -> addAdministrativeTaskFromStageButton(lawsuit, e));

        tasksHeader.getChildren().addAll(title, addTaskButton);
        tasksContainer.getChildren().add(tasksHeader);

        List<AdministrativeTask> tasks = stage.getAdministrativeTasks();
        if (tasks == null || tasks.isEmpty()) {
            tasksContainer.getChildren().add(createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه المرحلة."));
        } else {
            tasks.stream().sorted(Comparator.comparing(AdministrativeTask::getDueDate, Comparator.nullsLast(Comparator.naturalOrder())))
                    .forEach(task -> tasksContainer.getChildren().add(createAdminTaskCard(task)));
        }
        return tasksContainer;
    }

    /**
     * Experts section for one stage, kept in the order the DAO returned.
     */
    private VBox createExpertsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة خبير");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> addExpertFromStageButton(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Expert> experts = stage.getExperts();
        if (experts == null || experts.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا يوجد خبراء منتدبون لهذه المرحلة."));
        } else {
            experts.forEach(expert -> container.getChildren().add(createExpertCard(expert, lawsuit)));
        }
        return container;
    }

    /**
     * Judgments section for one stage. Unlike the other sections it queries getJudgmentsByStageId
     * on the calling thread each time the card is built, rather than reading the list stored on
     * the stage during case loading.
     */
    private VBox createJudgmentsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox judgmentsContainer = new VBox(10); judgmentsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox judgmentsHeader = new HBox(10); judgmentsHeader.setAlignment(Pos.CENTER_LEFT); judgmentsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الأحكام القضائية"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addJudgmentButton = new Button("إضافة حكم"); addJudgmentButton.getStyleClass().add("success-button-small");
        addJudgmentButton.setOnAction(e -> addJudgmentFromStageButton(lawsuit, e));

        judgmentsHeader.getChildren().addAll(title, addJudgmentButton);
        judgmentsContainer.getChildren().add(judgmentsHeader);

        try {
            List<Judgment> judgments = legalDAO.getJudgmentsByStageId(stage.getId());
            if (judgments == null || judgments.isEmpty()) {
                judgmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه المرحلة."));
            } else {
                judgments.stream().sorted(Comparator.comparing(Judgment::getJudgmentDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(judgment -> judgmentsContainer.getChildren().add(createJudgmentCard(judgment, lawsuit)));
            }
        } catch (SQLException e) {
            // A failed query shows an error placeholder under the header; the add button stays
            // usable.
            logger.error("خطأ في جلب الأحكام للمرحلة {}: {}", stage.getId(), e.getMessage());
            judgmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل الأحكام."));
        }
        return judgmentsContainer;
    }

    private VBox createExpertsBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة خبير");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> addExpertFromButton(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Expert> experts = lawsuit.getExperts();
        if (experts == null || experts.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية."));
        } else {
            experts.forEach(expert -> container.getChildren().add(createExpertCard(expert, lawsuit)));
        }
        return container;
    }

    /**
     * Card for one expert with edit and delete buttons, five detail rows and, when the expert has
     * stored attachments, an attachments box.
     */
    private Node createExpertCard(Expert expert, Lawsuit parentLawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(getDisplayValue(expert.getName(), "خبير غير مسمى"));
        nameLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> editExpertFromCard(expert, parentLawsuit, e));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> deleteExpertFromCard(expert, parentLawsuit, e));

        header.getChildren().addAll(nameLabel, editButton, deleteButton);

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15); detailsGrid.setVgap(5);
        int rowIndex = 0;
        addGridRow(detailsGrid, rowIndex++, "التخصص:", getDisplayValue(expert.getSpecialization(), "-"));
        addGridRow(detailsGrid, rowIndex++, "رقم الهاتف:", getDisplayValue(expert.getPhoneNumber(), "-"));
        addGridRow(detailsGrid, rowIndex++, "تاريخ الندب:", expert.getAppointmentDate() != null ? DateManager.getInstance().formatDate(expert.getAppointmentDate()) : "-");
        addGridRow(detailsGrid, rowIndex++, "حالة التقرير:", getDisplayValue(expert.getReportStatus(), "-"));
        // Fees render as paid over estimated with two decimals, e.g. 150 paid of 500 estimated
        // gives "150.00 / 500.00".
        addGridRow(detailsGrid, rowIndex++, "الأمانة:", String.format("%.2f / %.2f", expert.getPaidFees(), expert.getEstimatedFees()));

        card.getChildren().addAll(header, new Separator(), detailsGrid);

        // One DAO query per card on the FX thread; null means no attachments or a failed query,
        // and nothing is added.
        VBox attachmentsBox = createAttachmentsBoxForEntity("EXPERT", expert.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    private VBox createJudgmentsBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الأحكام القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة حكم");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> addJudgmentFromButton(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Judgment> judgments = lawsuit.getJudgments();
        if (judgments == null || judgments.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه القضية."));
        } else {
            judgments.forEach(judgment -> container.getChildren().add(createJudgmentCard(judgment, lawsuit)));
        }
        return container;
    }

	/**
	 * Card for one judgment: its background comes from the type, the header carries view and
	 * delete buttons, the grid shows stage, date, authority, an optional colored appeal deadline
	 * and a verdict preview, then attachments.
	 */
	private Node createJudgmentCard(Judgment judgment, Lawsuit parentLawsuit) {
		VBox card = new VBox(8);
		card.setPadding(new Insets(12));
		card.getStyleClass().add("session-card");

		// Judgment type-based background color
		String bgColor = getJudgmentTypeColor(judgment.getType());
		// Appends to any inline style already present rather than replacing it.
		card.setStyle(card.getStyle() + "-fx-background-color: " + bgColor + ";");

		// Header with judgment type
		HBox header = new HBox(10);
		header.setAlignment(Pos.CENTER_LEFT);

		String typeStr = judgment.getType() != null ? judgment.getType() : "حكم";
		Label typeLabel = new Label(typeStr);
		typeLabel.getStyleClass().add("session-card-title");
		HBox.setHgrow(typeLabel, Priority.ALWAYS);

		// The judgment's document is saved in the unified attachments; its first one is the document.
		judgment.setAttachmentPath(com.example.demo.utilities.AttachmentUIHelper.firstAttachmentPath(legalDAO, "JUDGMENT", judgment.getId(), judgment.getAttachmentPath()));
		// View Document button
		Button viewDocButton = new Button("عرض المستند");
		// The attachment path set just above decides whether the view button is shown.
		viewDocButton.getStyleClass().add("view-button-small");
		// The button is hidden and unmanaged when no document path exists, so it leaves no gap in
		// the header.
		viewDocButton.setVisible(judgment.getAttachmentPath() != null && !judgment.getAttachmentPath().trim().isEmpty());
		viewDocButton.setManaged(viewDocButton.isVisible());
		viewDocButton.setOnAction(e -> handleViewJudgmentDocument(judgment));
		Tooltip.install(viewDocButton, new Tooltip("فتح مستند الحكم"));

		// Delete button
		Button deleteButton = new Button("حذف");
		deleteButton.getStyleClass().add("delete-button-small");
		// Deleting reloads all of the client's cases through refreshCaseDisplay.
		deleteButton.setOnAction(e -> handleDeleteJudgment(judgment, parentLawsuit));

		header.getChildren().addAll(typeLabel, viewDocButton, deleteButton);

		// Details grid
		GridPane detailsGrid = new GridPane();
		detailsGrid.setHgap(15);
		detailsGrid.setVgap(5);

		int rowIndex = 0;
		addGridRow(detailsGrid, rowIndex++, "المرحلة:", getDisplayValue(judgment.getStage(), "-"));

		// Judgment date
		addGridRow(detailsGrid, rowIndex++, "تاريخ الحكم:",
				judgment.getJudgmentDate() != null ? DateManager.getInstance().formatDate(judgment.getJudgmentDate()) : "-");

		// Authority
		addGridRow(detailsGrid, rowIndex++, "الجهة:",
				getDisplayValue(judgment.getAuthorityName(), "-"));

		// Appeal deadline
		if (judgment.getAppealDeadline() != null) {
			// The color depends on how close the deadline is, see getAppealDeadlineStyle.
			String deadlineStyle = getAppealDeadlineStyle(judgment.getAppealDeadline());
			Label deadlineLabel = new Label(DateManager.getInstance().formatDate(judgment.getAppealDeadline()));
			deadlineLabel.setStyle(deadlineStyle);
			addGridRowWithNode(detailsGrid, rowIndex++, "آخر موعد للاعتراض:", deadlineLabel);
		}

		// Verdict preview (first 100 characters)
		if (judgment.getVerdictText() != null && !judgment.getVerdictText().trim().isEmpty()) {
			// Verdicts longer than 100 characters are cut to their first 100 with "..." appended,
			// so a 250-character verdict shows 100 characters plus the ellipsis.
			String verdictPreview = judgment.getVerdictText().length() > 100 ?
					judgment.getVerdictText().substring(0, 100) + "..." : judgment.getVerdictText();
			addGridRow(detailsGrid, rowIndex++, "منطوق الحكم:", verdictPreview);
		}

		card.getChildren().addAll(header, new Separator(), detailsGrid);

		// Add attachments section for the judgment
		VBox attachmentsBox = createAttachmentsBoxForEntity("JUDGMENT", judgment.getId());
		if (attachmentsBox != null) {
			card.getChildren().add(attachmentsBox);
		}

		return card;
	}

	/**
	 * Maps a judgment type string to a background color variable; null and unlisted types use the
	 * plain card background.
	 */
	private String getJudgmentTypeColor(String type) {
		if (type == null) return "-bg-card";

		return switch (type) {
			case "قطعي" -> "-status-success-bg";
			case "تمهيدي" -> "-status-warning-bg";
			case "تكميلي" -> "-status-info-bg";
			case "وقف تعليقي" -> "-status-danger-bg";
			case "تصحيح" -> "-bg-hover";
			default -> "-bg-card";
		};
	}

	/**
	 * Deadline color relative to today: a date already passed is danger, today up to six days
	 * ahead is warning, and seven or more days ahead is success, because isBefore(today + 7) is
	 * false on the seventh day.
	 */
	private String getAppealDeadlineStyle(LocalDate deadline) {
		LocalDate today = LocalDate.now();
		if (deadline.isBefore(today)) {
			return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;";
		} else if (deadline.isBefore(today.plusDays(7))) {
			return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;";
		} else {
			return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";
		}
	}

	/**
	 * Like addGridRow, but takes a ready node so the caller can style the value, as the deadline
	 * and expiry labels do.
	 */
	private void addGridRowWithNode(GridPane grid, int row, String label, Node valueNode) {
		Label labelNode = new Label(label);
		labelNode.getStyleClass().add("detail-label");
		grid.add(labelNode, 0, row);
		grid.add(valueNode, 1, row);
	}

	/**
	 * Opens the add-judgment window and blocks until it closes, then reloads the cases whether a
	 * judgment was saved or the window was cancelled.
	 */
	private void handleAddJudgment(Lawsuit lawsuit) {
		try {
			// A path without a leading slash is resolved relative to this class's package, which
			// is where the other forms are loaded from.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
			Parent root = loader.load();

			AddJudgmentController controller = loader.getController();
			controller.setLawsuit(lawsuit);

			Stage stage = new Stage();
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("إضافة حكم جديد - " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
			stage.setScene(new Scene(root));

			// showAndWait is what lets the refresh below wait for the window to close.
			stage.showAndWait();
			refreshCaseDisplay(lawsuit.getId());

		} catch (IOException e) {
			logger.error("Error opening add judgment form", e);
			showErrorAlert("خطأ", "فشل فتح نافذة إضافة الحكم: " + e.getMessage());
		}
	}

	/**
	 * Confirms with an RTL dialog, then deletes by id and reloads the cases; an SQL failure shows
	 * an error and leaves the display unchanged.
	 */
	private void handleDeleteJudgment(Judgment judgment, Lawsuit parentLawsuit) {
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle("تأكيد الحذف");
		confirm.setHeaderText("هل أنت متأكد من حذف هذا الحكم؟");
		confirm.setContentText("نوع الحكم: " + judgment.getType());
		confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		confirm.showAndWait().ifPresent(response -> {
			if (response == ButtonType.OK) {
				try {
					legalDAO.deleteJudgment(judgment.getId());
					showSuccessAlert("نجاح", "تم حذف الحكم بنجاح");
					refreshCaseDisplay(parentLawsuit.getId());
				} catch (SQLException e) {
					logger.error("Error deleting judgment", e);
					showErrorAlert("خطأ", "فشل حذف الحكم: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Opens a judgment's stored document; relative paths resolve under AppPaths.JUDGMENTS_DIR
	 * while absolute ones are used as they are. A missing or unreadable file is logged and
	 * reported with its resolved path.
	 */
	private void handleViewJudgmentDocument(Judgment judgment) {
		if (judgment == null || judgment.getAttachmentPath() == null || judgment.getAttachmentPath().trim().isEmpty()) {
			showWarningAlert("لا يوجد مستند", "لا يوجد مستند مرفق لهذا الحكم.");
			return;
		}
		try {
			String documentPath = judgment.getAttachmentPath();
			File documentFile;

			if (new File(documentPath).isAbsolute()) {
				documentFile = new File(documentPath);
				logger.debug("Using absolute path for judgment document: {}", documentPath);
			} else {
				documentFile = AppPaths.JUDGMENTS_DIR.resolve(documentPath).toFile();
				logger.debug("Resolved relative path for judgment {} to: {}", judgment.getId(), documentFile.getAbsolutePath());
			}

			if (documentFile.exists() && documentFile.canRead()) {
				logger.info("Opening judgment document: {} (Size: {} bytes)", documentFile.getName(), documentFile.length());
				openFileAsync(documentFile);
			} else {
				logger.warn("Judgment document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {})",
						documentFile.getAbsolutePath(), documentFile.exists(), documentFile.isFile(), documentFile.canRead());
				// The full resolved path is shown so the user can see where the file was expected.
				showWarningAlert("ملف غير موجود", "لا يمكن العثور على مستند الحكم في المسار المحدد:\n" + documentFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			logger.error("Error opening judgment document for judgment ID: {}", judgment.getId(), ex);
			showErrorAlert("خطأ", "حدث خطأ أثناء فتح مستند الحكم: " + ex.getMessage());
		}
	}

	private void refreshCurrentClientCases() {
		if (selectedClient != null) {
			loadClientCases(selectedClient);
		}
	}

	private void loadClientCases(Client client) {
		if (client == null || clientCasesContainer == null) return;
		clientCasesContainer.getChildren().clear();
		ProgressIndicator caseLoadingIndicator = new ProgressIndicator();
		caseLoadingIndicator.setPrefSize(30, 30);
		clientCasesContainer.getChildren().add(caseLoadingIndicator);

		CompletableFuture.supplyAsync(() -> {
			try {
				List<Lawsuit> cases = legalDAO.getCasesByClientId(client.getId());
				for (Lawsuit lawsuit : cases) {
					try {
						lawsuit.setJudgments(legalDAO.getJudgmentsByLawsuitId(lawsuit.getId()));
					} catch (SQLException e) {
						lawsuit.setJudgments(new ArrayList<>());
					}
				}
				return cases;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}).thenAcceptAsync(cases -> {
			clientCasesContainer.getChildren().clear();
			selectedClientCases = cases;
			if (selectedClientCases.isEmpty()) {
				clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
				currentCaseDisplayIndex = -1;
			} else {
				currentCaseDisplayIndex = 0;
				displayCaseByIndex(currentCaseDisplayIndex);
			}
			updateCaseNavigation();
		}, Platform::runLater);
	}


	/**
	 * Column of party cards for either clients or litigants; the boolean selects the heading
	 * behavior and the empty-state wording.
	 */
	private VBox createEnhancedPartiesContainer(String title, List<?> parties, Lawsuit lawsuit, boolean isClients) {
		VBox container = new VBox(12);
		container.getStyleClass().add("enhanced-parties-container");

		// Header with title and add button
		HBox headerBox = new HBox(10);
		headerBox.setAlignment(Pos.CENTER_LEFT);

		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("parties-container-title");
		HBox.setHgrow(titleLabel, Priority.ALWAYS);

		// Only the litigant column gets an add button; clients are attached through other screens.
		if (!isClients) { // Only show add button for litigants
			Button addButton = new Button("+ إضافة");
			addButton.getStyleClass().add("add-party-button");
			addButton.setOnAction(e -> addLitigantFromButton(lawsuit, e));
			headerBox.getChildren().addAll(titleLabel, addButton);
		} else {
			headerBox.getChildren().add(titleLabel);
		}

		container.getChildren().add(headerBox);

		// Parties list with enhanced cards
		if (parties != null && !parties.isEmpty()) {
			VBox partiesList = new VBox(8);
			partiesList.getStyleClass().add("parties-list");

			// The list is typed loosely, and each element is handed to createEnhancedPartyCard,
			// which decides by its runtime class.
			for (Object party : parties) {
				VBox partyCard = createEnhancedPartyCard(party, lawsuit, isClients);
				partiesList.getChildren().add(partyCard);
			}

			container.getChildren().add(partiesList);
		} else {
			Label emptyLabel = new Label("لا يوجد " + (isClients ? "موكلون" : "خصوم") + " مسجلون");
			emptyLabel.getStyleClass().add("empty-parties-label");
			container.getChildren().add(emptyLabel);
		}

		return container;
	}

	/**
	 * Card with a party's name and, when present, phone. The party must match the flag, a Client
	 * for clients or a Litigant for litigants; any other combination leaves the name empty, which
	 * getDisplayValue turns into the not-available text.
	 */
	private VBox createEnhancedPartyCard(Object party, Lawsuit lawsuit, boolean isClient) {
		VBox card = new VBox(8);
		card.getStyleClass().add("enhanced-party-card");

		String name = "";
		String phone = "";
		String primaryRole = "";
		String appealRole = "";
		String cassationRole = "";

		// Role lookups use the role maps loaded with the case, keyed by the party's id.
		if (isClient && party instanceof Client) {
			Client client = (Client) party;
			name = client.getName();
			phone = client.getPhone();
			primaryRole = lawsuit.getClientPrimaryRole(client.getId());
			appealRole = lawsuit.getClientAppealRole(client.getId());
			cassationRole = lawsuit.getClientCassationRole(client.getId());
		} else if (!isClient && party instanceof Litigant) {
			Litigant litigant = (Litigant) party;
			name = litigant.getName();
			phone = litigant.getPhone();
			primaryRole = lawsuit.getLitigantPrimaryRole(litigant.getId());
			appealRole = lawsuit.getLitigantAppealRole(litigant.getId());
			cassationRole = lawsuit.getLitigantCassationRole(litigant.getId());
		}

		// Name header
		HBox headerBox = new HBox(8);
		headerBox.setAlignment(Pos.CENTER_LEFT);

		// An empty or null name shows the not-available text.
		Label nameLabel = new Label(getDisplayValue(name));
		nameLabel.getStyleClass().add("party-name");
		HBox.setHgrow(nameLabel, Priority.ALWAYS);

		headerBox.getChildren().add(nameLabel);

		// Contact info
		if (phone != null && !phone.trim().isEmpty()) {
			// The phone row is added only when a non-blank number exists; otherwise the card holds
			// just the name.
			Label phoneLabel = new Label("📞 " + phone);
			phoneLabel.getStyleClass().add("party-contact");
			card.getChildren().addAll(headerBox, phoneLabel);
		} else {
			card.getChildren().add(headerBox);
		}

		return card;
	}

	/**
	 * Four 25 percent columns: row 0 holds case number, year, file code and automatic number; row
	 * 1 type, subject, classification and registration date; a power-of-attorney row is added only
	 * when the lawsuit has one.
	 */
	private GridPane createEnhancedLawsuitDetailsGrid(Lawsuit lawsuit) {
		GridPane grid = new GridPane();
		grid.setHgap(20);
		grid.setVgap(12);
		grid.getStyleClass().add("enhanced-details-grid");

		// Four equal-width columns
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setPercentWidth(25);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setPercentWidth(25);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setPercentWidth(25);
		ColumnConstraints col4 = new ColumnConstraints();
		col4.setPercentWidth(25);
		grid.getColumnConstraints().addAll(col1, col2, col3, col4);

		int row = 0;

		// First row - Essential case info
		addDetailItem(grid, "رقم القضية:", getDisplayValue(lawsuit.getCaseNumber()), 0, row);
		// A null year shows the not-specified text rather than 0 as in the card title.
		addDetailItem(grid, "سنة القضية:", lawsuit.getCaseYear() != null ? lawsuit.getCaseYear().toString() : "غير محدد", 1, row);
		addDetailItem(grid, "رقم الملف:", getDisplayValue(lawsuit.getCaseCode()), 2, row);
		addDetailItem(grid, "الرقم الآلي:", getDisplayValue(lawsuit.getAutomaticCaseNumber()), 3, row);
		row++;

		// Second row - Case classification
		addDetailItem(grid, "نوع الدعوى:", getDisplayValue(lawsuit.getCaseType()), 0, row);
		addDetailItem(grid, "موضوع الدعوى:", getDisplayValue(lawsuit.getCaseSubject()), 1, row);
		addDetailItem(grid, "تصنيف القضية:", getDisplayValue(lawsuit.getClassification()), 2, row);
		addDetailItem(grid, "تاريخ القيد:",
				lawsuit.getCaseRegistrationDate() != null ?
						DateManager.getInstance().formatDate(lawsuit.getCaseRegistrationDate()) : "غير محدد", 3, row);
		row++;

		// Third row - Additional info
		if (lawsuit.getPowerOfAttorneyNumber() != null && !lawsuit.getPowerOfAttorneyNumber().trim().isEmpty()) {
			// The number is placed in column 0 of its own row, leaving the other three columns
			// empty.
			addDetailItem(grid, "رقم التوكيل:", getDisplayValue(lawsuit.getPowerOfAttorneyNumber()), 0, row);
			row++;
		}

		return grid;
	}
    
    /**
     * Helper method to add a detail item to a GridPane
     */
    private void addDetailItem(GridPane grid, String label, String value, int col, int row) {
        // Stacks a label above its value in one cell; the caller chooses the column and row.
        VBox itemBox = new VBox(3);
        itemBox.getStyleClass().add("detail-item-box");
        
        Label labelComponent = new Label(label);
        labelComponent.getStyleClass().add("detail-label");
        
        Label valueComponent = new Label(value);
        valueComponent.getStyleClass().add("detail-value");
        
        itemBox.getChildren().addAll(labelComponent, valueComponent);
        grid.add(itemBox, col, row);
    }
    
    /**
     * Creates a collapsible section with a title and content
     */
    private VBox createCollapsibleSection(String title, VBox content) {
        // Wraps content in a section that starts expanded with a down-arrow; clicking the header
        // toggles the content's visibility and layout through toggleCollapsibleSection.
        VBox section = new VBox(10);
        section.getStyleClass().add("collapsible-section");
        
        // Header - clickable to expand/collapse
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.getStyleClass().add("collapsible-header");
        
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("collapsible-title");
        
        Label expandIcon = new Label("▼");
        expandIcon.getStyleClass().add("expand-icon");
        
        headerBox.getChildren().addAll(expandIcon, titleLabel);
        
        // Content container
        VBox contentContainer = new VBox();
        contentContainer.getStyleClass().add("collapsible-content");
        contentContainer.getChildren().add(content);
        
        // Toggle visibility on click
        headerBox.setOnMouseClicked(e -> toggleCollapsibleSection(contentContainer, expandIcon, e));
        
        // The wrapper container, not the content itself, is what gets hidden, so the content's own
        // visibility settings are untouched.
        section.getChildren().addAll(headerBox, contentContainer);
        return section;
    }
    
    /**
     * Helper method to get display value, returning "غير متوفر" if null or empty
     */
    private String getDisplayValue(String value) {
        // Unlike the two-argument overload, blank text made of spaces is not trimmed: "  " is
        // returned as it is, while null and "" become the not-available text.
        return (value != null && !value.isEmpty()) ? value : "غير متوفر";
    }
    
    /**
     * Helper method to add a label-value pair to a GridPane
     */
    private void addGridRow(GridPane grid, int rowIndex, String labelText, String valueText) {
        // Label in column 0 and value in column 1; blank or null values print "-". Placing two
        // calls with the same row index would stack nodes in the same cells.
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        
        Label value = new Label((valueText != null && !valueText.trim().isEmpty()) ? valueText : "-");
        value.getStyleClass().add("grid-value");
        value.setWrapText(true);
        
        grid.add(label, 0, rowIndex);
        grid.add(value, 1, rowIndex);
    }
    
    /**
     * Creates and populates the VBox for judicial sessions of a lawsuit
     */
    private VBox createSessionsBox(Lawsuit lawsuit) {
        VBox sessionsContainer = new VBox(10);
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");
        
        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("الجلسات القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addSessionButton = new Button("إضافة جلسة");
        addSessionButton.getStyleClass().add("success-button-small");
        addSessionButton.setOnAction(e -> addSessionFromButton(lawsuit, e));

        sessionsHeader.getChildren().addAll(title, addSessionButton);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = lawsuit.getSessions();
        if (sessions == null || sessions.isEmpty()) {
            sessionsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه القضية."));
        } else {
            // Sort sessions by date, newest first
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> {
                        sessionsContainer.getChildren().add(createSessionCard(session, lawsuit));
                    });
        }
        return sessionsContainer;
    }
    
    private VBox createProsecutionInvestigationsBox(Lawsuit lawsuit) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");
        
        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("جلسات التحقيق");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addInvestigationButton = new Button("إضافة تحقيق");
        addInvestigationButton.getStyleClass().add("success-button-small");
        addInvestigationButton.setOnAction(e -> addInvestigationFromButton(lawsuit, e));

        investigationsHeader.getChildren().addAll(title, addInvestigationButton);
        investigationsContainer.getChildren().add(investigationsHeader);

        // Load investigations from database
        try {
            List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuit.getId());
            if (investigations == null || investigations.isEmpty()) {
                investigationsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه القضية."));
            } else {
                // Sort investigations by date, newest first
                investigations.stream()
                        .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(investigation -> {
                            investigationsContainer.getChildren().add(createInvestigationCard(investigation, lawsuit));
                        });
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب جلسات التحقيق للقضية {}: {}", lawsuit.getId(), e.getMessage());
            investigationsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل جلسات التحقيق."));
        }

        return investigationsContainer;
    }

    /**
     * Create a card for a prosecution investigation with edit and delete buttons
     */
    private Node createInvestigationCard(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        // Card for one investigation: a header with its local number, date and edit/delete
        // buttons, then only the detail fields that are non-empty, then attachments.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // Header with investigation details and action buttons
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        
        Label investigationLabel = new Label("تحقيق رقم: " + (investigation.getProsecutionLocalNumber() != null ? investigation.getProsecutionLocalNumber() : "غير محدد"));
        investigationLabel.getStyleClass().add("session-card-title");
        
        Label dateLabel = new Label(investigation.getInvestigationDate() != null ? DateManager.getInstance().formatDate(investigation.getInvestigationDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");
        
        // Spacer separating the title from the date and buttons
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Edit button
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> editInvestigationFromCard(investigation, parentLawsuit, e));
        
        // Delete button
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> deleteInvestigationFromCard(investigation, parentLawsuit, e));
        
        // The spacer between title and date grows, pushing the date and buttons to the row's end.
        header.getChildren().addAll(investigationLabel, spacer, dateLabel, editButton, deleteButton);

        // Investigation details
        VBox details = new VBox(5);
        details.setPadding(new Insets(8, 0, 0, 0));

        // These checks use isEmpty without trim, so a field of spaces still produces a row.
        if (investigation.getProsecutorName() != null && !investigation.getProsecutorName().isEmpty()) {
            Label prosecutorLabel = new Label("وكيل النيابة: " + investigation.getProsecutorName());
            prosecutorLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(prosecutorLabel);
        }

        if (investigation.getProsecutionOffice() != null && !investigation.getProsecutionOffice().isEmpty()) {
            Label officeLabel = new Label("مكتب النيابة: " + investigation.getProsecutionOffice());
            officeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(officeLabel);
        }

        if (investigation.getInvestigationType() != null && !investigation.getInvestigationType().isEmpty()) {
            Label typeLabel = new Label("نوع التحقيق: " + investigation.getInvestigationType());
            typeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(typeLabel);
        }

        if (investigation.getCharges() != null && !investigation.getCharges().isEmpty()) {
            Label chargesLabel = new Label("التهم: " + investigation.getCharges());
            chargesLabel.getStyleClass().add("session-card-detail");
            // Charges can be long, so this label wraps.
            chargesLabel.setWrapText(true);
            details.getChildren().add(chargesLabel);
        }

        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            Label statusLabel = new Label("الحالة: " + investigation.getInvestigationStatus());
            statusLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(statusLabel);
        }

        card.getChildren().addAll(header, details);
        
        // Add attachments for this investigation
        VBox attachmentsBox = createAttachmentsBoxForEntity("INVESTIGATION", investigation.getId());
        // Added only when the investigation has stored attachments.
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }
    
    private VBox createPoliceReportsBox(Lawsuit lawsuit) {
        VBox policeReportsContainer = new VBox(10);
        policeReportsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox policeReportsHeader = new HBox(10);
        policeReportsHeader.setAlignment(Pos.CENTER_LEFT);
        policeReportsHeader.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("محاضر الشرطة");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addButton = new Button("إضافة محضر");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> addPoliceReportFromButton(lawsuit, e));

        policeReportsHeader.getChildren().addAll(title, addButton);
        policeReportsContainer.getChildren().add(policeReportsHeader);

        List<PoliceReport> reports = lawsuit.getPoliceReports();
        if (reports == null || reports.isEmpty()) {
            policeReportsContainer.getChildren().add(createPlaceholderLabel("لا توجد محاضر شرطة مسجلة لهذه القضية."));
        } else {
            reports.forEach(report -> {
                policeReportsContainer.getChildren().add(createPoliceReportCard(report));
            });
        }

        return policeReportsContainer;
    }

    /**
     * Card for one police report: edit button and title, a grid with date, station and officer
     * always shown, the numbering fields and incident time only when present, the description
     * always shown, notes when present, then attachments.
     */
    private Node createPoliceReportCard(PoliceReport report) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10));
        card.getStyleClass().add("session-card");

        // Create header with edit button and title
        HBox headerBox = new HBox(10);
        // Aligned right with the edit button added before the title.
        headerBox.setAlignment(Pos.CENTER_RIGHT);

        Label titleLabel = new Label("محضر رقم: " + getDisplayValue(report.getReportNumber()));
        titleLabel.getStyleClass().add("session-card-title");

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات المحضر"));
        // Editing uses the in-code dialog editPoliceReport, not an overlay form.
        editButton.setOnAction(e -> editPoliceReportFromCard(report, e));

        headerBox.getChildren().addAll(editButton, titleLabel);

        // Create grid for report details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(10);
        detailsGrid.setVgap(5);

        // Only present optional fields consume a row, so the description follows directly after
        // the last present field.
        int row = 0;

        // Report Date
        addGridRow(detailsGrid, row++, "تاريخ المحضر:",
                report.getReportDate() != null ? DateManager.getInstance().formatDate(report.getReportDate()) : "-");

        // Police Station
        addGridRow(detailsGrid, row++, "قسم الشرطة:", getDisplayValue(report.getPoliceStation()));

        // Officer Name
        addGridRow(detailsGrid, row++, "اسم الضابط:", getDisplayValue(report.getOfficerName()));

        // Initial Report Number
        if (report.getInitialReportNumber() != null && !report.getInitialReportNumber().isEmpty()) {
            // The value is already known non-empty here, so getDisplayValue passes it through
            // unchanged.
            addGridRow(detailsGrid, row++, "الرقم الأولي للمحضر:", getDisplayValue(report.getInitialReportNumber()));
        }

        // Dispatch Number
        if (report.getDispatchNumber() != null && !report.getDispatchNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "رقم الصادر:", getDisplayValue(report.getDispatchNumber()));
        }

        // Administrative Number
        if (report.getAdministrativeNumber() != null && !report.getAdministrativeNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "الرقم الإداري:", getDisplayValue(report.getAdministrativeNumber()));
        }

        // Primary Case Number
        if (report.getPrimaryCaseNumber() != null && !report.getPrimaryCaseNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "الرقم الأساسي للقضية:", getDisplayValue(report.getPrimaryCaseNumber()));
        }

        // Incident Date/Time
        if (report.getIncidentDateTime() != null) {
            // Incident date and time use DateManager's date-time format.
            addGridRow(detailsGrid, row++, "تاريخ ووقت الحادث:",
                DateManager.getInstance().formatDateTime(report.getIncidentDateTime()));
        }

        // Incident Description
        addGridRow(detailsGrid, row++, "وصف الحادث:", getDisplayValue(report.getIncidentDescription()));

        // Notes
        if (report.getNotes() != null && !report.getNotes().isEmpty()) {
            addGridRow(detailsGrid, row++, "ملاحظات:", getDisplayValue(report.getNotes()));
        }

        // Add components to card
        card.getChildren().addAll(
            headerBox,
            new Separator(Orientation.HORIZONTAL),
            detailsGrid
        );

        // Add attachments for this police report
        VBox attachmentsBox = createAttachmentsBoxForEntity("POLICE_REPORT", report.getId());
        // Reports with stored attachments get a clickable attachments box at the bottom.
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }
    
    private VBox createExecutionProceduresBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addButton = new Button("إضافة إجراء");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> addExecutionProcedureFromButton(lawsuit, e));

        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<ExecutionProcedure> procedures = lawsuit.getExecutionProcedures();
        if (procedures == null || procedures.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة"));
        } else {
            procedures.forEach(procedure -> {
                container.getChildren().add(createProcedureCard(procedure));
            });
        }

        return container;
    }


    /**
     * يعرض بيانات الإجراء التنفيذي المسجل مع قسم المرفقات الخاص به.
     */
    private Node createProcedureCard(ExecutionProcedure procedure) {
        // Card for one execution procedure: type and request number with a colored status badge,
        // then a grid with dates, submission method, result summary and ruling text when present,
        // then attachments.
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        card.getStyleClass().add("enhanced-procedure-card");
        card.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: -shadow-sm;");

        // Header with procedure type and status
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox typeBox = new VBox(3);
        Label typeLabel = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "غير محدد");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

        // The "request number" shown is the record's database id.
        Label idLabel = new Label("طلب رقم: " + procedure.getId());
        idLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");

        typeBox.getChildren().addAll(typeLabel, idLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label statusBadge = new Label(procedure.getStatus() != null ? procedure.getStatus() : "غير محدد");
        // The badge background comes from getStatusColor and its text is white regardless of
        // theme.
        String statusColor = getStatusColor(procedure.getStatus());
        statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));

        header.getChildren().addAll(typeBox, spacer, statusBadge);

        // Details with grid layout
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));

        // Request and decision dates share row 0 in columns 0 and 1; the row advances if either
        // exists. With only a decision date, row 0 has an empty first column and the method goes
        // to row 1.
        int row = 0;

        // First row: Request Date and Decision Date
        if (procedure.getRequestDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الطلب:", DateManager.getInstance().formatDate(procedure.getRequestDate()), 0, row);
        }
        if (procedure.getDecisionDate() != null) {
            addDetailItem(detailsGrid, "تاريخ القرار:", DateManager.getInstance().formatDate(procedure.getDecisionDate()), 1, row);
        }
        if (procedure.getRequestDate() != null || procedure.getDecisionDate() != null) {
            row++;
        }

        // Next row: Submission Method
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailItem(detailsGrid, "طريقة التقديم:", procedure.getSubmissionMethod(), 0, row);
            row++;
        }

        // Result Summary (spanning two columns)
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            VBox resultBox = new VBox(5);
            Label resultLabel = new Label("ملخص النتيجة:");
            resultLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");

            Label resultText = new Label(procedure.getResultSummary());
            resultText.setWrapText(true);
            resultText.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary; -fx-background-color: -bg-hover; -fx-padding: 8; -fx-background-radius: 5; -fx-border-color: -border-default; -fx-border-width: 1;");

            resultBox.getChildren().addAll(resultLabel, resultText);
            // Summary and ruling boxes span both columns so long text wraps across the full width.
            GridPane.setColumnSpan(resultBox, 2);
            GridPane.setRowIndex(resultBox, row);
            detailsGrid.getChildren().add(resultBox);
            row++;
        }

        // Ruling Text (spanning two columns)
        if (procedure.getRulingText() != null && !procedure.getRulingText().trim().isEmpty()) {
            VBox rulingBox = new VBox(5);
            Label rulingLabel = new Label("نص الحكم/القرار:");
            rulingLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");

            Label rulingText = new Label(procedure.getRulingText());
            rulingText.setWrapText(true);
            rulingText.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-background-color: -status-warning-bg; -fx-padding: 8; -fx-background-radius: 5; -fx-border-color: -status-warning-strong; -fx-border-width: 1;");

            rulingBox.getChildren().addAll(rulingLabel, rulingText);
            GridPane.setColumnSpan(rulingBox, 2);
            GridPane.setRowIndex(rulingBox, row);
            // The ruling box is the last row, so the counter is not advanced after it.
            detailsGrid.getChildren().add(rulingBox);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // Add attachments section for procedure
        VBox attachmentsBox = createAttachmentsBoxForEntity("EXECUTION", procedure.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    /**
     * Helper method to get status color
     */
    private String getStatusColor(String status) {
        // Maps a procedure status to a badge color variable: "تم التنفيذ" gives the strong success
        // color, while null or an unlisted status gives the muted text color.
        if (status == null) return "-text-muted";
        switch (status) {
            case "قيد التنفيذ": return "-primary-color";
            case "تم التنفيذ": return "-status-success-strong";
            case "معلق": return "-status-warning-strong";
            case "ملغي": return "-status-danger-strong";
            default: return "-text-muted";
        }
    }

    /**
     * يبني قسم المهام الإدارية مع زر الإضافة.
     */
    private VBox createAdministrativeTasksBox(Lawsuit lawsuit) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));
        box.getStyleClass().add("details-group-box");

        // Header with title and add button
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label("المهام الإدارية");
        titleLabel.getStyleClass().add("details-section-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Button addButton = new Button("إضافة مهمة");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(event -> addAdministrativeTaskFromButton(lawsuit, event));

        header.getChildren().addAll(titleLabel, addButton);

        // Tasks container
        VBox tasksContainer = new VBox(8);
        if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
            for (AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                tasksContainer.getChildren().add(createAdminTaskCard(task));
            }
        } else {
            Label noTasksLabel = new Label("لا توجد مهام إدارية لهذه القضية");
            noTasksLabel.getStyleClass().add("placeholder-text");
            tasksContainer.getChildren().add(noTasksLabel);
        }

        box.getChildren().addAll(header, tasksContainer);
        return box;
    }

    /**
     * يعرض بيانات المهمة الإدارية مع قسم المرفقات.
     */
    private Node createAdminTaskCard(AdministrativeTask task) {
        // Card for one administrative task: title and number with status and priority badges
        // colored by the task model, a grid of paired fields, expenses above zero, spanning
        // description, actions and notes, then attachments.
        VBox taskCard = new VBox(12);
        taskCard.setPadding(new Insets(15));
        taskCard.getStyleClass().add("enhanced-task-card");
        taskCard.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: -shadow-sm;");

        // Header with title and status badges
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox titleBox = new VBox(3);
        Label taskTitle = new Label(task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان");
        taskTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

        Label taskId = new Label("مهمة رقم: " + task.getId());
        taskId.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");

        titleBox.getChildren().addAll(taskTitle, taskId);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox badgesBox = new HBox(8);
        badgesBox.setAlignment(Pos.CENTER_RIGHT);

        // Status badge
        Label statusBadge = new Label(task.getStatus() != null ? task.getStatus() : "غير محدد");
        // The colors come from the model; when it returns null the badge uses the muted color.
        String statusColor = task.getStatusColor() != null ? task.getStatusColor() : "-text-muted";
        statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));

        // Priority badge
        Label priorityBadge = new Label(task.getPriority() != null ? task.getPriority() : "عادية");
        String priorityColor = task.getPriorityColor() != null ? task.getPriorityColor() : "-text-muted";
        priorityBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", priorityColor));

        badgesBox.getChildren().addAll(statusBadge, priorityBadge);

        header.getChildren().addAll(titleBox, spacer, badgesBox);

        // Details with grid layout
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));

        // Paired fields share a row and advance it when either side exists, the same pattern as
        // the procedure card.
        int row = 0;

        // Task Type and Category
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            addDetailItem(detailsGrid, "النوع:", task.getTaskType(), 0, row);
        }
        if (task.getTaskCategory() != null && !task.getTaskCategory().trim().isEmpty()) {
            addDetailItem(detailsGrid, "الفئة:", task.getTaskCategory(), 1, row);
        }
        if ((task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) ||
                (task.getTaskCategory() != null && !task.getTaskCategory().trim().isEmpty())) {
            row++;
        }

        // Assigned To and Responsible Person
        if (task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) {
            addDetailItem(detailsGrid, "مكلف إلى:", task.getAssignedTo(), 0, row);
        }
        if (task.getResponsiblePerson() != null && !task.getResponsiblePerson().trim().isEmpty()) {
            addDetailItem(detailsGrid, "المسؤول:", task.getResponsiblePerson(), 1, row);
        }
        if ((task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) ||
                (task.getResponsiblePerson() != null && !task.getResponsiblePerson().trim().isEmpty())) {
            row++;
        }

        // Due Date and Completion Date
        if (task.getDueDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الاستحقاق:", DateManager.getInstance().formatDate(task.getDueDate()), 0, row);
        }
        if (task.getCompletionDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الإنجاز:", DateManager.getInstance().formatDate(task.getCompletionDate()), 1, row);
        }
        if (task.getDueDate() != null || task.getCompletionDate() != null) {
            row++;
        }

        // Expenses
        if (task.getExpenses() > 0) {
            // Expenses print with two decimals and only when positive, so zero expenses leave no
            // row.
            addDetailItem(detailsGrid, "المصاريف:", String.format("%.2f", task.getExpenses()), 0, row);
            row++;
        }

        // Description (spanning two columns)
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            VBox descBox = new VBox(5);
            Label descLabel = new Label("الوصف:");
            descLabel.getStyleClass().add("detail-label");
            Label descText = new Label(task.getDescription());
            descText.getStyleClass().add("detail-value");
            descText.setWrapText(true);
            descBox.getChildren().addAll(descLabel, descText);
            // Long text fields span both columns so they wrap across the card.
            GridPane.setColumnSpan(descBox, 2);
            GridPane.setRowIndex(descBox, row);
            detailsGrid.getChildren().add(descBox);
            row++;
        }

        // Actions taken (spanning two columns)
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            VBox actionsBox = new VBox(5);
            Label actionsLabel = new Label("الإجراءات المتخذة:");
            actionsLabel.getStyleClass().add("detail-label");
            Label actionsText = new Label(task.getActions());
            actionsText.getStyleClass().add("detail-value");
            actionsText.setWrapText(true);
            actionsBox.getChildren().addAll(actionsLabel, actionsText);
            GridPane.setColumnSpan(actionsBox, 2);
            GridPane.setRowIndex(actionsBox, row);
            detailsGrid.getChildren().add(actionsBox);
            row++;
        }

        // Notes (spanning two columns)
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            VBox notesBox = new VBox(5);
            Label notesLabel = new Label("الملاحظات:");
            notesLabel.getStyleClass().add("detail-label");
            Label notesText = new Label(task.getNotes());
            notesText.getStyleClass().add("detail-value");
            notesText.setWrapText(true);
            notesBox.getChildren().addAll(notesLabel, notesText);
            GridPane.setColumnSpan(notesBox, 2);
            GridPane.setRowIndex(notesBox, row);
            detailsGrid.getChildren().add(notesBox);
        }

        taskCard.getChildren().addAll(header, separator, detailsGrid);

        // Add attachments section for task
        VBox attachmentsBox = createAttachmentsBoxForEntity("TASK", task.getId());
        if (attachmentsBox != null) {
            taskCard.getChildren().add(attachmentsBox);
        }

        return taskCard;
    }

    /**
     * يبني بطاقة الجلسة مع زر لتعديل بياناتها.
     */
    private Node createSessionCard(JudicialSession session, Lawsuit parentLawsuit) {
        // Card for one session: date with an edit icon, a grid of non-empty details, the decision
        // and previous decision always shown with placeholders, then attachments.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        String dateStr = session.getDate() != null ? DateManager.getInstance().formatDate(session.getDate()) : "غير محدد";
        Label dateLabel = new Label("تاريخ الجلسة: " + dateStr);
        dateLabel.getStyleClass().add("session-card-date");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        // A missing icon resource yields a button without a graphic.
        Button editSessionButton = new Button("", createIcon(ICON_PATH_PREFIX + "edit.png", ICON_SIZE_SMALL));
        editSessionButton.getStyleClass().add("transparent-icon-button");
        Tooltip.install(editSessionButton, new Tooltip("تعديل بيانات الجلسة"));
        editSessionButton.setOnAction(e -> editSessionFromCard(session, parentLawsuit, e));
        headerBox.getChildren().addAll(dateLabel, editSessionButton);

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);
        int rowIndex = 0;

        // The string overload skips blank values, so those rows stay empty while the index still
        // advances.
        addDetailToSessionGrid(detailsGrid, rowIndex++, "نوع الجلسة:", session.getType());
        addDetailToSessionGrid(detailsGrid, rowIndex++, "القاضي:", session.getJudge());
        addDetailToSessionGrid(detailsGrid, rowIndex++, "سكرتير الجلسة:", session.getSessionSecretary());

        // Always added, with a placeholder when no decision is recorded.
        Label decisionLabel = new Label(getDisplayValue(session.getDecision(), "لا يوجد قرار مسجل بعد."));
        decisionLabel.setWrapText(true);
        decisionLabel.getStyleClass().add("grid-value");
        addDetailToSessionGrid(detailsGrid, rowIndex++, "القرار:", decisionLabel);

        // null is passed when no next date exists, which the string overload skips.
        String nextDateStr = session.getNextSessionDate() != null ? DateManager.getInstance().formatDate(session.getNextSessionDate()) : null;
        addDetailToSessionGrid(detailsGrid, rowIndex++, "تاريخ الجلسة القادمة:", nextDateStr);

        // The single-argument getDisplayValue is used here, so a missing previous decision shows
        // the not-available text.
        Label prevDecisionLabel = new Label(getDisplayValue(session.getPreviousSessionDecision()));
        prevDecisionLabel.setWrapText(true);
        prevDecisionLabel.getStyleClass().add("grid-value");
        addDetailToSessionGrid(detailsGrid, rowIndex++, "قرار الجلسة السابقة:", prevDecisionLabel);

        addDetailToSessionGrid(detailsGrid, rowIndex++, "ملاحظات:", session.getNotes());

        card.getChildren().addAll(headerBox, new Separator(Orientation.HORIZONTAL), detailsGrid);

// Add attachments section for session
        VBox attachmentsBox = createAttachmentsBoxForEntity("SESSION", session.getId());
        // Added when the session has stored attachments.
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }
    //</editor-fold>

    private VBox createCounselBox(OpposingCounsel counsel) {
        // Box with the opposing counsel's five fields; missing values show placeholders.
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));
        container.getStyleClass().add("details-group-box");
        container.setStyle("-fx-border-color: -border-default; -fx-border-width: 1 0 0 0; -fx-padding-top: 15;");

        // Title
        Label title = new Label("محامي الخصم");
        title.getStyleClass().add("details-section-title");

        // Grid for details
        GridPane counselGrid = new GridPane();
        counselGrid.setHgap(15);
        counselGrid.setVgap(8);
        counselGrid.setPadding(new Insets(5, 0, 0, 0));

        int rowIndex = 0;
        addGridRow(counselGrid, rowIndex++, "الاسم:", getDisplayValue(counsel.getName(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "الهاتف:", getDisplayValue(counsel.getPhone(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "البريد الإلكتروني:", getDisplayValue(counsel.getEmail(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "اسم المكتب:", getDisplayValue(counsel.getFirmName(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "التخصص:", getDisplayValue(counsel.getSpecialization(), "غير محدد"));

        // Column 0 never shrinks below its labels' width, and column 1 takes the rest of the
        // width.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(Region.USE_PREF_SIZE);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);

        counselGrid.getColumnConstraints().addAll(col1, col2);

        container.getChildren().addAll(title, counselGrid);
        return container;
    }

    /**
     * Adds a label-value row unless the value is null or blank, in which case nothing is added to
     * the grid.
     */
    private void addDetailToSessionGrid(GridPane grid, int rowIndex, String labelText, String valueText) {
        if (valueText == null || valueText.trim().isEmpty()) {
            return;
        }
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        Label value = new Label(valueText);
        value.getStyleClass().add("grid-value");
        value.setWrapText(true);
        grid.add(label, 0, rowIndex);
        grid.add(value, 1, rowIndex);
    }

    /**
     * Node version; skips only a null node, so an empty label still produces a row.
     */
    private void addDetailToSessionGrid(GridPane grid, int rowIndex, String labelText, Node valueNode) {
        if (valueNode == null) return;
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        grid.add(label, 0, rowIndex);
        grid.add(valueNode, 1, rowIndex);
    }





                        // Event: Add Prosecution Investigation
    private void handleAddProsecutionInvestigation(Lawsuit lawsuit) {
        // Opens the add-investigation form in the overlay. The lawsuit id is set before the
        // callback; on save the record is inserted, a success alert shown, cases reloaded and the
        // overlay closed, and an SQL failure shows an error and still closes the overlay.
        try {
            // Load the form FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            // Get controller instance
            AddProsecutionInvestigationFormController controller = loader.getController();
            // The form receives the lawsuit id; the stage is not passed.
            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    try {
                        // Save to DB
                        legalDAO.addProsecutionInvestigation(investigation);
                        showSuccessAlert("تم الحفظ", "تم حفظ تحقيق النيابة بنجاح.");

                        // Refresh case details
                        refreshCaseDisplay(lawsuit.getId());

                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل حفظ تحقيق النيابة: " + e.getMessage());
                    }
                    // Closes the overlay after both success and failure.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة إضافة تحقيق النيابة: {}", e.getMessage());
            showErrorAlert("خطأ", "فشل في فتح نافذة إضافة تحقيق النيابة: " + e.getMessage());
        }
    }

    /**
     * Opens the expert form in edit mode in the overlay; saving sends the form's object to
     * updateExpert and reloads the cases.
     */
    private void handleEditExpert(Expert expert, Lawsuit parentLawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox expertForm = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(parentLawsuit.getId());
            // Puts the form in edit mode with the existing expert's values.
            controller.setEditingExpert(expert); // Pass the expert to be edited
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert updatedExpert) {
                    try {
                        legalDAO.updateExpert(updatedExpert);
                        showSuccessAlert("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        refreshCaseDisplay(parentLawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل تحديث بيانات الخبير: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });
            showFormInOverlay(expertForm);
        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + e.getMessage());
        }
    }


    /**
     * Opens the expert form for a new expert on this lawsuit; saving sets the case id, inserts the
     * record and reloads the cases.
     */
    private void handleAddExpert(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox expertForm = loader.load();
            AddExpertFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert expert) {
                    try {
                        // Ensure the case ID is set
                        expert.setCaseId(lawsuit.getId());
                        // The case id is set on the expert right before the insert, whatever the
                        // form filled in.
                        legalDAO.addExpert(expert);
                        showSuccessAlert("نجاح", "تم إضافة الخبير بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Failed to save expert", e);
                        showErrorAlert("خطأ قاعدة البيانات", "فشل في إضافة الخبير: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });
            showFormInOverlay(expertForm);
        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + e.getMessage());
        }
    }

    /**
     * Confirms through showConfirmationAlert and deletes by id only when OK is chosen; the cases
     * are then reloaded.
     */
    private void handleDeleteExpert(Expert expert, Lawsuit parentLawsuit) {
        Optional<ButtonType> result = showConfirmationAlert("تأكيد الحذف", "هل أنت متأكد من حذف الخبير: " + expert.getName() + "؟");
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteExpert(expert.getId());
                showSuccessAlert("تم الحذف", "تم حذف الخبير بنجاح.");
                refreshCaseDisplay(parentLawsuit.getId()); // Refresh the details panel
            } catch (SQLException e) {
                showErrorAlert("خطأ في الحذف", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }





    /**
     * Opens the litigant form in the overlay. Saving inserts the litigant for this lawsuit and,
     * once it has an id, stores its role as a one-entry map from id to role; the attachments list
     * from the form is not used here.
     */
    private void openAddLitigantForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox litigantForm = loader.load();

            LitigantFormController controller = loader.getController();

            controller.setCallback(new LitigantFormController.LitigantFormCallback() {
                @Override
                public void onLitigantSaved(Litigant litigant, String role, List<File> attachments) {
                    try {
                        // saveLitigant must leave a positive id on the object for the role link;
                        // otherwise the role is not saved and an error is shown.
                        litigant.setLawsuitId(lawsuit.getId());
                        legalDAO.saveLitigant(litigant);
                        // With id 42 and a role string, the map passed to saveLitigantRoles holds
                        // the single entry 42 → role.
                        if (litigant.getId() > 0) {
                            Map<Integer, String> newLitigantRole = new HashMap<>();
                            newLitigantRole.put(litigant.getId(), role);
                            legalDAO.saveLitigantRoles(lawsuit.getId(), newLitigantRole);
                            showSuccessAlert("نجاح", "تمت إضافة الخصم وربطه بالقضية بنجاح.");
                            refreshCaseDisplay(lawsuit.getId());
                        } else {
                            showErrorAlert("خطأ", "فشل حفظ الخصم قبل ربطه بالقضية، لم يتم الحصول على ID.");
                        }
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل إضافة الخصم أو ربطه بالقضية: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(litigantForm);

        } catch (Exception e) {
            logger.error("Failed to load litigant form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخصم: " + e.getMessage());
        }
    }



    /**
     * Opens the administrative task form in the overlay; saving links the task to the lawsuit and,
     * when a client is selected, to that client, then inserts it and reloads the cases.
     */
    private void openAddAdministrativeTaskForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            VBox adminTaskForm = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask task) {
                    try {
                        // تأكيد ربط المهمة بالقضية والموكل
                        task.setLawsuitId(lawsuit.getId());
                        // The client link is added only when a client is selected at save time.
                        if (selectedClient != null) {
                            task.setClientId(selectedClient.getId()); // تأكيد الربط مع الموكل
                        }

                        legalDAO.addAdministrativeTask(task);
                        showSuccessAlert("نجاح", "تم حفظ المهمة الإدارية بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل حفظ المهمة الإدارية: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(adminTaskForm);

        } catch (IOException e) {
            logger.error("Failed to load administrative task form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }






    @FXML
    private void handleShowSessionsFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("sessions", "ملفات الجلسات القضائية");
    }

    @FXML
    private void handleShowExecutionFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("execution", "ملفات طلبات التنفيذ");
    }

    @FXML
    private void handleShowInvestigationFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("investigation", "ملفات تحقيقات النيابة");
    }

    @FXML
    private void handleShowPoliceFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("police", "ملفات محاضر الشرطة");
    }

    @FXML
    private void handleShowPoaFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }

        logger.info("Displaying POA files for client: {} (ID: {})",
                selectedClient.getName(), selectedClient.getId());
        // Logged so the client whose POA files were listed appears in the log.
        showFilesForType("poa", "ملفات التوكيلات الرسمية");
    }

    /**
     * يتعامل مع زر "إضافة دعوى جديدة". يحفظ معلومات الموكل المختار في الجلسة
     * ويفتح نموذج تعيين الأدوار لبدء الدعوى.
     */
    @FXML
    private void handleAddNewLawsuit(ActionEvent event) {
        // Starts a new lawsuit for the selected client: stores the client and default roles in the
        // session, records where the navigation came from, sets the client in StepStatusManager
        // and CommonObjects, then replaces the scene with the role-assignment view.
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة دعوى جديدة له.");
            return;
        }

        try {
            // 1. حفظ معلومات الموكل المختار في الجلسة الحالية للاستخدام في الشاشات اللاحقة
            SessionManager sessionManager = SessionManager.getInstance();

            // The three role strings are passed to the session as the client's starting roles.
            ClientRole clientRoles = new ClientRole("مدعي", "مستأنف", "طاعن");

          sessionManager.startSessionWithClient(selectedClient, clientRoles);
          // Later screens read this key to know they were opened from the client list.
          sessionManager.setSessionData("navigationOrigin", "ClientListView"); // <-- حفظ أصل التنقل

            // تعيين الموكل الحالي في StepStatusManager
            StepStatusManager.setCurrentClientId(selectedClient.getId());
            // A static field, so other screens read the same client without it being passed to
            // them.
            CommonObjects.currentClient = selectedClient;

            // 2. فتح شاشة تعيين أدوار الموكل
            loadScene(
                    "add-litigants.fxml",
                    "تعيين أدوار الموكل وإضافة الخصوم: " + selectedClient.getName()
            );

        } catch (IOException e) {
            showErrorAlert("خطأ في التنقل", "لا يمكن فتح شاشة تعيين أدوار الموكل: " + e.getMessage());
            e.printStackTrace();
        }
    }


    @FXML
    private void showPreviousCase() {
        // Stops at the first case; the button is also disabled there by updateCaseNavigation.
        if (currentCaseDisplayIndex > 0) {
            currentCaseDisplayIndex--;
            displayCaseByIndex(currentCaseDisplayIndex);
            updateCaseNavigation();
        }
    }

    @FXML
    private void showNextCase() {
        // Stops at the last case: with 3 cases the index cannot go past 2.
        if (currentCaseDisplayIndex < selectedClientCases.size() - 1) {
            currentCaseDisplayIndex++;
            displayCaseByIndex(currentCaseDisplayIndex);
            updateCaseNavigation();
        }
    }

    /**
     * جمع وعرض الملفات حسب النوع
     */
    private void showFilesForType(String fileType, String title) {
        // Runs the collector for the given key on the calling thread, then shows the files in a
        // dialog; an unknown key keeps the empty list and leads to the no-files warning.
        try {
            List<File> files = new ArrayList<>();

            switch (fileType) {
                case "sessions":
                    files = collectSessionsFiles();
                    break;
                case "execution":
                    files = collectExecutionFiles();
                    break;
                case "investigation":
                    files = collectInvestigationFiles();
                    break;
                case "police":
                    files = collectPoliceFiles();
                    break;
                case "poa":
                    files = collectPoaFiles();
                    break;
            }

            if (files.isEmpty()) {
                String emptyMessage;
                // The empty-state message is chosen by checking the title for the POA word, so the
                // POA group gets a hint about adding one.
                if (title.contains("توكيل")) {
                    emptyMessage = "لا توجد ملفات توكيل لهذا الموكل. يمكنك إضافة توكيل جديد من قسم التوكيلات.";
                } else {
                    emptyMessage = "لا توجد ملفات من نوع " + title + " لهذا الموكل.";
                }
                showWarningAlert("لا توجد ملفات", emptyMessage);
                return;
            }

            // The dialog receives the full collected list, including duplicates if two records
            // point at the same file.
            showFilesDialog(files, title);

        } catch (Exception e) {
            logger.error("Error showing files for type: " + fileType, e);
            showErrorAlert("خطأ", "حدث خطأ أثناء عرض الملفات: " + e.getMessage());
        }
    }

    /**
     * يفتح نموذج إضافة إجراء تنفيذي كـ overlay.
     * @param lawsuit الدعوى التي سيرتبط بها إجراء التنفيذ.
     */
    private void openAddExecutionProcedureForm(Lawsuit lawsuit) {
        // Opens the execution procedure form in the overlay; saving sets the lawsuit id, inserts
        // the procedure and reloads the cases.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            VBox executionForm = loader.load();

            AddExecutionProcedureFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    try {
                        // The lawsuit id is set on the procedure before the insert.
                        procedure.setLawsuitId(lawsuit.getId());
                        legalDAO.addExecutionProcedure(procedure);
                        showSuccessAlert("نجاح", "تم حفظ طلب التنفيذ بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل حفظ طلب التنفيذ: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(executionForm);

        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * يفتح نموذج إضافة جلسة قضائية جديدة، مرتبطاً بدعوى محددة.
     */
    private void handleAddSessionInternal(Lawsuit targetLawsuit) {
        // New sessions start with an empty Optional, which tells openSessionForm to set the case
        // id instead of loading a session.
        if (targetLawsuit == null)
            return;
        openSessionForm(targetLawsuit, Optional.empty());
    }

    /**
     * Editing needs both the session and its lawsuit; either being null returns without opening
     * anything.
     */
    private void handleEditSession(JudicialSession sessionToEdit, Lawsuit parentLawsuit) {
        if (sessionToEdit == null || parentLawsuit == null)
            return;
        openSessionForm(parentLawsuit, Optional.of(sessionToEdit));
    }

    /**
     * Opens the session form in the overlay in add or edit mode. On save, a positive id means an
     * update and anything else an insert, then the form's added and deleted attachments are saved
     * for the session and the cases reloaded.
     */
    private void openSessionForm(Lawsuit lawsuit, Optional<JudicialSession> sessionToEdit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox sessionForm = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            if (sessionToEdit.isPresent()) {
                controller.setEditingJudicialSession(sessionToEdit.get());
            } else {
                controller.setCaseId(lawsuit.getId());
            }

            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession session) {
                    try {
                        // The mode is decided from the saved object's id, so a session loaded for
                        // editing keeps its positive id and goes to updateSession.
                        boolean editing = session.getId() > 0; // A simple check for editing
                        if (editing) {
                            legalDAO.updateSession(session);
                        } else {
                            legalDAO.addSession(session, lawsuit.getId());
                        }
                        // A stage id is passed only when it is positive; otherwise null, so a
                        // session without a stage gets no stage link in its attachments.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                                "SESSION", session.getId(), lawsuit.getId(), session.getStageId() > 0 ? session.getStageId() : null);
                        showSuccessAlert("نجاح", editing ? "تم تحديث بيانات الجلسة بنجاح." : "تمت إضافة الجلسة الجديدة بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل حفظ بيانات الجلسة: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(sessionForm);

        } catch (IOException e) {
            logger.error("Failed to load judicial session form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية: " + e.getMessage());
        }
    }

    /**
     * يفتح نافذة تعديل تحقيق نيابة موجود
     * @param investigation التحقيق المراد تعديله
     * @param parentLawsuit الدعوى الأم
     */
    private void handleEditProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        // Opens the investigation form in edit mode in the overlay; saving updates the record and
        // reloads the cases.
        try {
            // 1. 📂 تحميل واجهة المستخدم من ملف FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            // 2. 🎮 الحصول على التحكم بالنموذج
            AddProsecutionInvestigationFormController controller = loader.getController();

            // 3. 📝 وضع الكائن الحالي في وضعية التعديل
            controller.setEditingProsecutionInvestigation(investigation);

            // 4. 🔄 ربط النموذج بمنطق حفظ البيانات
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation updatedInvestigation) {
                    try {
                        // 🔑 منطق الحفظ/التحديث
                        legalDAO.updateProsecutionInvestigation(updatedInvestigation);
                        showSuccessAlert("تم التحديث", "تم تحديث تحقيق النيابة بنجاح.");

                        refreshCaseDisplay(parentLawsuit.getId());

                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل تحديث تحقيق النيابة: " + e.getMessage());
                    }
                    hideFormOverlay(); // إغلاق نافذة الـ overlay
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            // 5. 🚀 إظهار النموذج
            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة تعديل تحقيق النيابة: {}", e.getMessage());
            showErrorAlert("خطأ", "فشل في فتح نافذة تعديل تحقيق النيابة: " + e.getMessage());
        }
    }


    /**
     * يحذف جلسة تحقيق نيابة محددة بعد تأكيد المستخدم.
     * @param investigation التحقيق الذي سيحذف.
     * @param parentLawsuit الدعوى الأم لإعادة تحميل البيانات بعد الحذف.
     */
    private void handleDeleteProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        // Confirms with the investigation's local number in the message, deletes by id on OK and
        // reloads the cases.
        Optional<ButtonType> result = showConfirmationAlert(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف جلسة التحقيق رقم: " + investigation.getProsecutionLocalNumber() + "؟");

        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteProsecutionInvestigation(investigation.getId());
                showSuccessAlert("تم الحذف", "تم حذف جلسة التحقيق بنجاح.");
                refreshCaseDisplay(parentLawsuit.getId());
            } catch (SQLException e) {
                logger.error("خطأ في حذف جلسة التحقيق {}: {}", investigation.getId(), e.getMessage());
                showErrorAlert("خطأ في الحذف", "فشل في حذف جلسة التحقيق: " + e.getMessage());
            }
        }
    }



    /**
     * يفتح نموذج إضافة محضر شرطة جديد، مرتبطاً بدعوى محددة.
     * @param lawsuit الدعوى التي سيرتبط بها المحضر.
     */
    private void openAddPoliceReportForm(Lawsuit lawsuit) {
        // Opens the police report form in the overlay; saving inserts the report and then stores
        // the form's attachments for it before reloading the cases.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox policeReportForm = loader.load();

            AddPoliceReportFormController controller = loader.getController();
            controller.setCaseId(lawsuit.getId());

            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport report) {
                    try {
                        // The insert precedes saveAttachments; an SQL error from the insert skips
                        // the attachment save.
                        legalDAO.addPoliceReport(report);
                        controller.saveAttachments(report);
                        showSuccessAlert("نجاح", "تمت إضافة محضر الشرطة بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل في إضافة محضر الشرطة: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(policeReportForm);

        } catch (IOException e) {
            logger.error("Failed to load police report form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة: " + e.getMessage());
        }
    }
    /**
     * Builds a police-report edit dialog in code: a two-column grid of fields prefilled from the
     * report. On save buildUpdatedPoliceReport creates a new report object, which is written with
     * updatePoliceReport before the cases are reloaded; cancel returns null and nothing is
     * written.
     */
    private void editPoliceReport(PoliceReport report) {
        try {
            Dialog<PoliceReport> dialog = new Dialog<>();
            dialog.setTitle("تعديل محضر الشرطة");
            dialog.setHeaderText("تعديل بيانات المحضر رقم: " + getDisplayValue(report.getReportNumber()));

            DialogPane dialogPane = dialog.getDialogPane();
            // If the stylesheet resource is missing, getResource returns null and the resulting
            // exception is caught below and shown as an error alert.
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

            // Labels take a quarter of the width and fields the rest.
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(25);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(75);
            grid.getColumnConstraints().addAll(col1, col2);

            TextField reportNumberField = new TextField(report.getReportNumber());
            HijriDatePicker reportDatePicker = new HijriDatePicker(report.getReportDate());
            TextField policeStationField = new TextField(report.getPoliceStation());
            TextField officerNameField = new TextField(report.getOfficerName());
            // The picker holds only a date; the time of day is restored from the original report
            // when the result is built.
            HijriDatePicker incidentDatePicker = new HijriDatePicker();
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

            // The converter compares the pressed button with the save button type; anything else,
            // including closing the window, gives null.
            dialog.setResultConverter(buttonType -> buildUpdatedPoliceReport(saveButtonType, report,
                    reportNumberField, reportDatePicker, policeStationField, officerNameField,
                    incidentDatePicker, initialReportNumberField, dispatchNumberField,
                    administrativeNumberField, primaryCaseNumberField, incidentDescriptionArea,
                    notesArea, buttonType));

            // An empty Optional, as after cancel, skips the update entirely.
            Optional<PoliceReport> result = dialog.showAndWait();

            result.ifPresent(updatedReport -> {
                try {
                    legalDAO.updatePoliceReport(updatedReport);
                    // The report's case id decides which reload runs, though refreshCaseDisplay
                    // reloads the selected client's cases.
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
    /**
     * Shows the navigation row only for two or more cases. With 3 cases and index 0, previous is
     * disabled, next is enabled and the counter reads "1 / 3".
     */
    private void updateCaseNavigation() {
        boolean hasMultipleCases = selectedClientCases.size() > 1;

        caseNavigationBox.setVisible(hasMultipleCases);
        caseNavigationBox.setManaged(hasMultipleCases);

        if (!selectedClientCases.isEmpty()) {
            prevCaseButton.setDisable(currentCaseDisplayIndex <= 0);
            nextCaseButton.setDisable(currentCaseDisplayIndex >= selectedClientCases.size() - 1);
            caseCounterLabel.setText(String.format("%d / %d",
                    currentCaseDisplayIndex + 1, selectedClientCases.size()));
        } else {
            // With no cases only the counter is cleared; the row is already hidden by the size
            // check above.
            caseCounterLabel.setText("");
        }
    }
    /**
     * Returns the default for null, empty or whitespace-only text; non-blank text is returned
     * untrimmed.
     */
    private String getDisplayValue(String value, String defaultValue) {
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }
    /**
     * Window-modal dialog listing files with an icon, name and parent folder per row. Files open
     * through openFileAsync on double click or through the open button; the custom close button
     * and the standard close button both dismiss it.
     */
    private void showFilesDialog(List<File> files, String title) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("الملفات المرتبطة - " + title);
        dialog.initModality(Modality.WINDOW_MODAL);
        // Owned by this screen's window, so only that window is blocked while it is open.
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
            // The note is added only for the POA group, detected by the title text.
            Label poaInfo = new Label("ملاحظة: يمكنك فتح ملفات التوكيل بالنقر المزدوج أو استخدام زر الفتح");
            poaInfo.getStyleClass().add("dialog-info");
            content.getChildren().add(poaInfo);
        }

        // Create file list
        ListView<File> fileListView = new ListView<>();
        // The dialog shows the list it was given; it does not rescan the disk while open.
        fileListView.getItems().addAll(files);
        fileListView.setPrefHeight(300);
        fileListView.getStyleClass().add("file-list");

        // Custom cell factory to show file info
        fileListView.setCellFactory(listView -> createFileCell(listView));

        // Double-click to open file
        fileListView.setOnMouseClicked(event -> openFileOnDoubleClick(fileListView, event));

        content.getChildren().add(fileListView);

        // Add buttons
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        Button openButton = new Button("فتح");
        openButton.getStyleClass().add("primary-button");
        openButton.setOnAction(event -> openSelectedFileFromDialog(fileListView, event));

        Button closeButton = new Button("إغلاق");
        closeButton.getStyleClass().add("secondary-button");
        closeButton.setOnAction(event -> closeFilesDialog(dialog, event));

        buttonBox.getChildren().addAll(openButton, closeButton);
        content.getChildren().add(buttonBox);

        dialog.getDialogPane().setContent(content);
        // The standard close button gives the dialog a button type, which lets the window's close
        // control dismiss it.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Show dialog
        dialog.showAndWait();
    }
    /**
     * Wraps a cached icon in an ImageView with speed caching, or returns null when the resource is
     * missing, which callers pass straight into a Button's graphic.
     */
    private ImageView createIcon(String path, int size) {
        Image image = loadImageForIcon(path, size);
        if (image != null) {
            ImageView iconView = new ImageView(image);
            iconView.setCache(true);
            iconView.setCacheHint(CacheHint.SPEED);
            return iconView;
        }
        return null;
    }
    /**
     * Both indicator helpers tolerate the indicator being absent from the FXML.
     */
    private void showLoadingIndicator() {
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
     * Resets the details side to its empty state: clears the selection and case state, blanks
     * every label, empties the case and attachment containers, swaps in the placeholder, hides
     * navigation and the file-group row, and stops both debounce timers.
     */
    private void clearClientDetailsView() {
        logger.info("Clearing client details view.");

        // Fires the selection listener with null, which posts a second clear that ends at once
        // because the selection is already empty.
        clientListView.getSelectionModel().clearSelection();
        selectedClient = null;
        selectedClientCases = new ArrayList<>();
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

        // Both identity labels are made visible again so the next selectAndDisplayClient starts
        // from a known layout before hiding the ones its client type does not use.
        clientNationalIdDetailsLabel.setVisible(true);
        clientNationalIdDetailsLabel.setManaged(true);
        clientCommercialRegisterDetailsLabel.setVisible(true);
        clientCommercialRegisterDetailsLabel.setManaged(true);

        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }

        // Also stops a pending search debounce, so text typed just before the clear does not run
        // its search.
        cleanupTimelines();
    }
    /**
     * Stops and drops both timers; a later keystroke or scroll creates a fresh one.
     */
    private void cleanupTimelines() {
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
        // The term is trimmed, so "  ali " and "ali" count as the same search.
        String searchTerm = searchField.getText() != null ? searchField.getText().trim() : "";

        // A call during a page load is queued and run again once that load finishes, so a term
        // typed meanwhile still resets paging.
        if (isLoading) {
            searchPending = true;
            return;
        }
        // A changed term restarts paging: after searching "a", typing "ab" resets the offset to 0,
        // empties the list and turns paging back on before the first page of the new term is
        // requested.
        if (!searchTerm.equals(currentSearchTerm)) {
            currentOffset = 0;
            currentSearchTerm = searchTerm;
            displayedClients.clear();
            hasMoreClients = true;
        }

        // A reset load: the indicator is shown and the current selection is reselected when the
        // page arrives.
        loadClientsPage(searchTerm, true);
    }
    /**
     * Replaces the case area with the card for the case at index, or with a placeholder when the
     * index is outside the list, such as -1.
     */
    private void displayCaseByIndex(int index) {
        clientCasesContainer.getChildren().clear();
        if (index >= 0 && index < selectedClientCases.size()) {
            Lawsuit currentLawsuit = selectedClientCases.get(index);
            logger.info("Displaying case index " + index + ", Lawsuit ID: " + currentLawsuit.getId());
            clientCasesContainer.getChildren().add(createLawsuitCard(currentLawsuit));
        } else {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            logger.info("displayCaseByIndex: Invalid index " + index);
        }
    }
    /**
     * Centered, wrapping label that grows to the container's width, used for empty and error
     * states across the screen.
     */
    private Label createPlaceholderLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("placeholder-label");
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }
    /**
     * Requests the next page for the current term unless a page is loading or the last page was
     * short.
     */
    private void loadMoreClients() {
        if (isLoading || !hasMoreClients) return;

        logger.debug("Loading more clients. Current offset: {}, Search term: '{}'", currentOffset, currentSearchTerm);
        loadClientsPage(currentSearchTerm, false);
    }
    /**
     * Restarts a 100 ms timer on every scroll event so the position is checked once scrolling
     * pauses.
     */
    private void checkScrollPosition() {
        if (scrollCheckTimeline != null) {
            scrollCheckTimeline.stop();
        }

        scrollCheckTimeline = new Timeline(new KeyFrame(Duration.millis(100),
                event -> onScrollCheckElapsed(event)));
        scrollCheckTimeline.play();
    }

    /**
     * With 40 clients loaded the last visible index must reach 32; with none loaded the fallback
     * index is -1, which never reaches 0, so no page is requested.
     */
    private void onScrollCheckElapsed(ActionEvent event) {
        if (getLastVisibleIndex() >= displayedClients.size() * SCROLL_THRESHOLD) {
            loadMoreClients();
        }
    }
    /**
     * Replaces the scene with the main view; a load failure shows an error and the stack trace.
     */
    private void navigateToMainView() {
        try {
            loadScene("main-view.fxml", "الشاشة الرئيسية");
        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Loads the named FXML from the application's resource folder and replaces the current stage's
     * scene with it, giving the stage the new title.
     */
    private void loadScene(String fxmlFileName, String stageTitle) throws IOException {
        String resourcePath = "/com/example/demo/" + fxmlFileName;
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resourcePath));
        Parent root = loader.load();
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.setScene(new Scene(root));
        stage.setTitle(stageTitle);
        stage.show();
    }

    /**
     * Shows a blocking alert with RTL layout, owned by this screen's window when one is available
     * and application-modal otherwise.
     */
    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Ensure alert is modal to the main window for better usability
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                // Fallback to application modality if owner cannot be determined
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            // In case of any issue getting the window, set a safe modality
            logger.error("Could not set owner/modality for alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        alert.showAndWait();
    }

    /**
     * These three wrappers fix the alert type and header text, leaving title and content to the
     * caller.
     */
    private void showErrorAlert(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, "خطأ", content);
    }
    private void showWarningAlert(String title, String content) {
        showAlert(Alert.AlertType.WARNING, title, "تنبيه", content);
    }
    private void showSuccessAlert(String title, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, "نجاح", content);
    }

    /**
     * Returns a scaled icon image, reusing a cached one when its weak reference still holds. The
     * key combines path and size, e.g. ".../edit.png@20"; a missing resource is logged and yields
     * null, which callers treat as no icon.
     */
    private Image loadImageForIcon(String path, int size) {
        String cacheKey = path + "@" + size;
        WeakReference<Image> cachedRef = imageCache.get(cacheKey);
        if (cachedRef != null) {
            Image cached = cachedRef.get();
            if (cached != null) {
                return cached;
            }
        }
        try (InputStream stream = getClass().getResourceAsStream(path)) {
            if (stream == null) {
                logger.error("Icon not found: " + path);
                return null;
            }
            // The image is decoded from the stream at the requested square size, keeping the
            // aspect ratio and using smooth scaling.
            Image image = new Image(stream, size, size, true, true);
            // Stored as a weak reference, so the cache alone does not keep the image in memory.
            this.imageCache.put(cacheKey, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    private int getFirstVisibleIndex() {
        try {
            javafx.scene.Node virtualFlow = clientListView.lookup(".virtual-flow");
            if (virtualFlow == null) return 0;

            var method = virtualFlow.getClass().getMethod("getFirstVisibleCell");
            method.setAccessible(true);
            Object cell = method.invoke(virtualFlow);

            if (cell == null) return 0;

            var indexMethod = cell.getClass().getMethod("getIndex");
            indexMethod.setAccessible(true);
            return (int) indexMethod.invoke(cell);

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the index of the last visible cell by calling the list skin's virtual flow through
     * reflection. If the flow or cell is unavailable or any step throws, it falls back to the
     * smaller of the last item index and 20, so 10 clients give 9 and 50 clients give 20.
     */
    private int getLastVisibleIndex() {
        try {
            var virtualFlow = clientListView.lookup(".virtual-flow");
            if (virtualFlow != null) {
                var method = virtualFlow.getClass().getMethod("getLastVisibleCell");
                method.setAccessible(true);
                Object cell = method.invoke(virtualFlow);

                if (cell != null) {
                    var indexMethod = cell.getClass().getMethod("getIndex");
                    indexMethod.setAccessible(true);
                    return (int)indexMethod.invoke(cell);
                }
            }
        } catch (Exception e) {
            // Do nothing, fallback
        }
        return Math.min(displayedClients.size() - 1, 20);
    }


    /**
     * Opens the client edit form in the overlay. On save the client is updated in the database,
     * the form's attachments are saved, then on the FX thread the overlay closes, the list reloads
     * and is refreshed, and the updated client is selected and scrolled to.
     */
    @FXML
    private void handleUpdateClient() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لتعديل بياناته.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-client-form.fxml"));
            Parent editViewRoot = loader.load();
            EditClientController controller = loader.getController();

            // The form receives the selected client object itself.
            controller.setClientToEdit(selectedClient);

            controller.setCallback(new EditClientController.ClientEditCallback() {
                @Override
                public void onClientSaved(Client updatedClient) {
                    try {
                        legalDAO.updateClient(updatedClient);
                        controller.saveAttachments(updatedClient);
                        // The UI steps are posted with runLater so they run on the FX thread
                        // whichever thread calls the callback.
                        Platform.runLater(() -> {
                            showSuccessAlert("تم التحديث", "تم تحديث بيانات الموكل بنجاح.");
                            hideFormOverlay();
                            // The form edited the listed client in place, so refresh() redraws
                            // its row with the new values.
                            filterAndDisplayClients(); // نعيد تحميل القائمة
                            // refresh redraws visible cells even though the list holds the same
                            // object.
                            clientListView.refresh();
                            // Selecting the updated object triggers selectAndDisplayClient again,
                            // so the details pane is rebuilt.
                            clientListView.getSelectionModel().select(updatedClient);
                            clientListView.scrollTo(updatedClient);
                        });
                    } catch (SQLException e) {
                        Platform.runLater(() -> showErrorAlert("خطأ في التحديث", "فشل حفظ التعديلات: " + e.getMessage()));
                    }
                }

                @Override
                public void onCancel() {
                    Platform.runLater(() -> hideFormOverlay());
                }
            });
            // The edit form's root must be a VBox for this cast to succeed.
            showFormInOverlay((VBox) editViewRoot);

        } catch (IOException e) {
            logger.error("Failed to load the edit client view.", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تعديل الموكل: " + e.getMessage());
        }
    }

    private void navigateToClientListView(Stage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/clients-listview.fxml"));
            Parent clientListRoot = loader.load();
            stage.setScene(new Scene(clientListRoot));
            stage.setTitle("قائمة الموكلين");
        } catch (IOException e) {
            logger.error("Failed to navigate back to client list view.", e);
            showErrorAlert("خطأ في التنقل", "فشل في العودة إلى قائمة الموكلين.");
        }
    }


    /**
     * Deletes the selected client after confirmation. The delete runs on backgroundExecutor and,
     * on success, the FX thread clears the details view and removes the client from the list; on
     * failure an error is shown.
     */
    @FXML
    private void handleDeleteClient() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل الذي ترغب في حذفه.");
            return;
        }
        String msg = String.format(
                "هل أنت متأكد أنك تريد حذف الموكل '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.",
                selectedClient.getName()
        );
        Optional<ButtonType> result = showConfirmationAlert("تأكيد الحذف", msg);

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Captured so the background task and the removal use this client even if the
            // selection changes meanwhile.
            final Client clientToRemove = selectedClient;
            CompletableFuture.runAsync(() -> {
                try {
                    legalDAO.deleteClient(clientToRemove.getId());
                    Platform.runLater(() -> {
                        // The details are cleared before the row is removed, so the selection
                        // listener does not redisplay the deleted client.
                        clearClientDetailsView();
                        displayedClients.remove(clientToRemove);
                        showSuccessAlert("تم الحذف", "تم حذف الموكل بنجاح.");
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> showErrorAlert("فشل الحذف", "حدث خطأ أثناء حذف الموكل: " + e.getMessage()));
                }
            }, backgroundExecutor);
        }
    }

    /**
     * Same owner and modality rules as showAlert, but returns the chosen button so the caller can
     * test for OK.
     */
    private Optional<ButtonType> showConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Ensure alert is modal to the main window for better usability
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                // Fallback to application modality if owner cannot be determined
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            // In case of any issue getting the window, set a safe modality
            logger.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        return alert.showAndWait();
    }

    /**
     * Opens the document generator for the selected client with the first case in the sorted list,
     * the newest year, or with null when no cases are loaded.
     */
    @FXML
    private void handleCraftDocument() {
        if (selectedClient == null) {
            showWarningAlert("تحذير", "لم يتم تحديد موكل. الرجاء اختيار موكل أولاً لصياغة مستند.");
            return;
        }
        Lawsuit lawsuit = null;
        if (selectedClientCases != null && !selectedClientCases.isEmpty()) {
            // selectedClientCases may still be the empty list if the case load has not finished
            // yet.
            lawsuit = selectedClientCases.get(0);
        }
        DocumentGeneratorDialogController.showDialog(
                (Stage) clientDetailsPane.getScene().getWindow(),
                lawsuit,
                selectedClient,
                null
        );
    }

    /**
     * Builds an international number from the client's phone and opens a WhatsApp chat link in the
     * browser. Formatting strips everything except digits and "+", drops a leading "00" or "+",
     * swaps a leading "0" for the settings' country code, and prefixes the code to 9–11 digit
     * numbers that lack it.
     */
    @FXML
    private void handleOpenWhatsApp() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        String phoneNumber = selectedClient.getPhone();
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            // Country code comes from the app settings
            String selectedCountry = AppSettings.getSelectedCountry();
            String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);

            // "+44 (20) 123-456" becomes "+4420123456", and the plus sign is then dropped by the
            // branch below.
            String formattedNumber = phoneNumber.replaceAll("[^\\d+]", "");
            if (formattedNumber.startsWith("00")) {
                formattedNumber = formattedNumber.substring(2);
            } else if (formattedNumber.startsWith("+")) {
                formattedNumber = formattedNumber.substring(1);
            } else if (formattedNumber.startsWith("0")) {
                formattedNumber = countryCode + formattedNumber.substring(1);
            } else if (!formattedNumber.startsWith(countryCode)) {
                // Numbers of other lengths only get a warning; formatting continues and the length
                // check below decides whether the link opens.
                if (formattedNumber.length() >= 9 && formattedNumber.length() <= 11) {
                    formattedNumber = countryCode + formattedNumber;
                } else {
                    showWarningAlert("تنسيق رقم الهاتف؟", "تنسيق رقم الهاتف غير مؤكد (" + phoneNumber + "). حاول استخدام التنسيق الدولي مثل +" + countryCode + "xxxxxxxxx.");
                }
            }

            // Only results of 10 to 15 digits are sent; a 9-digit local number prefixed with a
            // 2-digit code becomes 11 digits and passes.
            if (formattedNumber.length() >= 10 && formattedNumber.length() <= 15) {
                String message = "";
                try {
                    // The message is empty, so the encoded text parameter is empty too.
                    String encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.toString());
                    String whatsappUrl = "https://wa.me/" + formattedNumber + "?text=" + encodedMessage;
                    logger.info("Opening WhatsApp URL: " + whatsappUrl + " (Country: " + selectedCountry + ", Code: " + countryCode + ")");
                    // Called directly on the FX thread, unlike file opening which goes through a
                    // background task.
                    Desktop.getDesktop().browse(new URI(whatsappUrl));
                } catch (IOException | URISyntaxException e) {
                    showErrorAlert("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
                } catch (UnsupportedOperationException e) {
                    showErrorAlert("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
                } catch (SecurityException e) {
                    showErrorAlert("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
                }
            } else {
                showWarningAlert("رقم هاتف غير صالح", "رقم الهاتف (" + phoneNumber + ") يبدو غير صالح بعد التنسيق: " + formattedNumber);
            }
        } else {
            showWarningAlert("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الموكل.");
        }
    }

    /**
     * Handles the action of adding new attachments to the selected client's folder
     * asynchronously.
     */
    @FXML
    private void handleAddAttachment() {
        // Adds files to the selected client's attachment folder in three steps: the folder is
        // prepared on backgroundExecutor, the file chooser opens on the FX thread, and the chosen
        // files are copied by addAttachmentsAsync.
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة مرفق.");
            return;
        }

        // Step 1: Perform background tasks (folder creation) without any UI interaction
        CompletableFuture.supplyAsync(() -> {
            try {
                // A client with no folder path gets one generated and saved to the database before
                // the folder is created.
                if (selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().trim().isEmpty()) {
                    String folderPath = fileManager.generateFolderPath(selectedClient);
                    selectedClient.setAttachmentsFolder(folderPath);
                    legalDAO.updateClient(selectedClient);
                }
                // Creates the folder on disk; a failure here stops the flow before the chooser
                // opens and is shown as a folder error.
                fileManager.createClientFolder(selectedClient);
                return true;
            } catch (IOException | SecurityException e) {
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + e.getMessage(), e);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, backgroundExecutor).thenAcceptAsync(success -> {
            // Step 2: Show the FileChooser dialog on the UI thread
            FileChooser fileChooser = new FileChooser();
            // Several extension filters are offered; the chooser allows selecting more than one
            // file.
            fileChooser.setTitle("اختر ملفًا أو أكثر لإضافته كمرفق");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );

            // Returns null when the user cancels, which simply ends the flow.
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                // Step 3: If user selected files, call the async file processing method
                addAttachmentsAsync(selectedFiles);
            }
        }, Platform::runLater).exceptionally(throwable -> {
            // Handle errors from the background task in step 1
            Platform.runLater(() -> showErrorAlert("خطأ في المجلد", throwable.getMessage()));
            // Errors from the folder step arrive wrapped in the future's exception, and its
            // message is what the alert shows.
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
        // A progress box is inserted at index 0 of the attachments container for the duration of
        // the copy and removed in both the success and failure handlers.
        progressBar.setPrefWidth(200.0);
        Label progressLabel = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5.0, progressLabel, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10.0));
        attachmentsContainer.getChildren().add(0, progressBox); // Add feedback element temporarily

        // The copy runs on backgroundExecutor; fileManager.addAttachments copies the whole list in
        // one call after the label updates are posted.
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

                // The count of selected files is returned, not a count confirmed by the copy.
                return selectedFiles.size();
            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, backgroundExecutor).thenAcceptAsync(addedCount -> {
            // Remove progress elements and show success on JavaFX thread
            attachmentsContainer.getChildren().remove(progressBox);
            // The success message was built before copying, so it states the number of files
            // selected.
            showSuccessAlert("نجاح", successMessage);
            // Reloading rebuilds the attachment cards from the folder, which also removes any
            // leftover nodes.
            loadAndDisplayAttachments();
        }, Platform::runLater).exceptionally(throwable -> {
            // On failure the progress box is removed, the error is logged and shown, and the cards
            // are reloaded so files copied before the failure appear.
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

    /**
     * Opens the client's attachment folder in the system file manager. When the folder is missing
     * the user is asked whether to create it; on OK it is created with its parents, the folder
     * button is re-evaluated and the new folder is opened.
     */
    @FXML
    private void handleOpenAttachmentFolder() {
        if (selectedClient == null || selectedClient.getAttachmentsFolder() == null || selectedClient.getAttachmentsFolder().isEmpty()) {
            showWarningAlert("لم يتم تحديد موكل/مجلد", "الرجاء تحديد موكل له مجلد مرفقات محدد.");
            return;
        }

        File folder = new File(selectedClient.getAttachmentsFolder());

        if (folder.exists() && folder.isDirectory()) {
            openFile(folder);
        } else {
            // Folder does not exist, offer to create it
            Optional<ButtonType> result = showConfirmationAlert(
                    "المجلد غير موجود",
                    " مجلد المرفقات المحدد غير موجود: " + folder.getPath() + " هل ترغب في إنشائه الآن؟"
            );

            if (result.isPresent() && result.get() == ButtonType.OK) {
                // User confirmed, create the folder and then open it
                try {
                    // createDirectories also creates missing parent folders and does not fail if
                    // the folder already exists.
                    Files.createDirectories(folder.toPath());
                    showSuccessAlert("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");

                    // Update the button state and open the newly created folder
                    updateAttachmentFolderButtonState();
                    // Opened right after creation, while the button state update is still running
                    // in the background.
                    openFile(folder);

                } catch (IOException e) {
                    showErrorAlert("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Hands Desktop.open to a BackgroundTask; an IOException is reported through an alert posted
     * to the FX thread, and nothing happens when the desktop API is unsupported or the file is
     * null.
     */
    private void openFile(File file) {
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
        // Rebuilds the companies section synchronously on the calling thread from one DAO query;
        // the section is skipped when no client is selected or the container is absent from the
        // FXML.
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
                // The count shows all companies returned, of both kinds.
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
            // On an SQL failure the container is cleared and replaced by an error label, while the
            // count label keeps its previous value.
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
        // Card for one company record. Establishments show legal form, positive capital with
        // currency, and manager; commercial registers show register number, expiry date colored by
        // closeness, and tax card number; each field only when present.
        VBox card = new VBox(8.0);
        card.setPadding(new Insets(12.0));
        card.getStyleClass().add("company-card");

        // Company type badge
        HBox header = new HBox(10.0);
        header.setAlignment(Pos.CENTER_LEFT);

        // The establishment flag chooses both the icon and the label color.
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
        // Edit, delete and view act on the company object captured by this card.
        editButton.setOnAction(event -> handleEditCompany(company));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(event -> handleDeleteCompany(company));

        Button viewButton = new Button("عرض");
        viewButton.getStyleClass().add("view-button-small");
        viewButton.setOnAction(event -> handleViewCompany(company));

        header.getChildren().addAll(typeLabel,viewButton, editButton, deleteButton);

        // Company name
        Label nameLabel = new Label(company.getDisplayName());
        nameLabel.getStyleClass().add("company-name-label");
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // Details grid
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15.0);
        detailsGrid.setVgap(5.0);

        int rowIndex = 0;

        if (company.isEstablishment()) {
            if (company.getLegalForm() != null && !company.getLegalForm().isEmpty()) {
                addGridRow(detailsGrid, rowIndex++, "الشكل القانوني:", company.getLegalForm());
            }
            // Capital of zero or less is not shown.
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
                // The expiry label is colored by getExpiryDateStyle and shows the date in ISO form
                // via toString.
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
        // Expiry color relative to today: a date already passed is danger, today up to 29 days
        // ahead is warning, and 30 or more days ahead is valid.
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
        // Moves to the company establishment form for the selected client: the session's lawsuit
        // builder is reused or started, given the client, tagged with the navigation origin, and
        // then this screen's scene is replaced.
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

            // A new lawsuit session is started when none is active, so the builder below is never
            // taken from a null reference.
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

    @FXML
    private void handleAddCommercialRegister() {
        // Same flow as handleAddCompanyEstablishment, targeting the commercial register form
        // instead.
        if (selectedClient == null) {
            showWarningAlert("\u062e\u0637\u0623",
                    "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0643\u0644 \u0623\u0648\u0644\u0627\u064b");
            return;
        }
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();
            if (builder == null) {
                sessionManager.startNewLawsuitSession();
                builder = sessionManager.getCurrentBuilder();
            }
            builder.setClient(selectedClient);
            sessionManager.setSessionData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();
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
     * Builds a plain-text summary of the company, choosing establishment or commercial register
     * fields by type, and shows it in an information alert; missing values print "-".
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
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0634\u0631\u0643\u0629");
        alert.setHeaderText(company.getDisplayName());
        alert.setContentText(info.toString());
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setPrefWidth(500.0);
        // Show the details in a read-only text area so long content stays scrollable
        TextArea textArea = new TextArea(info.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The text area replaces the alert's default content, so the content text set above is not
        // what is displayed; the read-only area scrolls when the summary is long.
        alert.getDialogPane().setContent(textArea);
        alert.showAndWait();
    }

    /**
     * Moves to the establishment or commercial register form in edit mode: the builder gets the
     * selected client and the session stores the company id under "editCompanyId" for the target
     * form to read.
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
            // The form is chosen by the establishment flag, the same flag that chose the card's
            // layout.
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
     * Confirms deletion, deletes the company by id on OK, then rebuilds the companies section and
     * shows a success alert.
     */
    private void handleDeleteCompany(Company company) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062d\u0630\u0641");
        confirmAlert.setHeaderText("\u062d\u0630\u0641 " + company.getDisplayName());
        confirmAlert.setContentText("\u0647\u0644 \u0623\u0646\u062a \u0645\u062a\u0623\u0643\u062f \u0645\u0646 \u062d\u0630\u0641 \u0647\u0630\u0647 \u0627\u0644\u0634\u0631\u0643\u0629/\u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u062a\u062c\u0627\u0631\u064a\u061f\n\u0633\u064a\u062a\u0645 \u062d\u0630\u0641 \u062c\u0645\u064a\u0639 \u0627\u0644\u0634\u0631\u0643\u0627\u0621 \u0627\u0644\u0645\u0631\u062a\u0628\u0637\u064a\u0646 \u0623\u064a\u0636\u0627\u064b.");
        confirmAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            // Without an owner window the alert keeps its default modality; the catch covers
            // failures while setting the owner.
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                confirmAlert.initOwner(rootPane.getScene().getWindow());
                confirmAlert.initModality(Modality.WINDOW_MODAL);
            }
        } catch (Exception e) {
            confirmAlert.initModality(Modality.APPLICATION_MODAL);
        }
        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteCompany(company.getId());
                // Reloaded from the database so the count label and cards reflect the deletion.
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
     * Builds a box of clickable file badges for one entity's stored attachments. Returns null when
     * the query fails or the entity has none, which is why callers add the box only when it is
     * non-null.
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
            for (Attachment att : attachments) {
                Button fileBadge = new Button(att.getFileName());
                // Colors are fixed hex values rather than theme variables, so the badges look the
                // same in every theme.
                fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
                fileBadge.setOnMouseEntered(e -> fileBadge.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
                fileBadge.setOnMouseExited(e -> fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
                // The action event is consumed so it does not reach enclosing handlers.
                fileBadge.setOnAction(event -> {
                    event.consume();
                    // The attachment's source file is preferred; otherwise the stored path is
                    // used.
                    File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                    if (file.exists()) {
                        // Open the file off the UI thread; report failures back on the FX thread
                        BackgroundTask.ofRunnable(() -> {
                            try {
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
            return attachmentsBox;
        }
        return null;
    }

    /**
     * Static because it needs only the dialog; the event is ignored.
     */
    private static void closeFilesDialog(Dialog dialog, ActionEvent e) {
        dialog.close();

    }

    /**
     * Opens the selected row's file; with no selection a warning asks the user to pick one.
     */
    private void openSelectedFileFromDialog(ListView fileListView, ActionEvent e) {
        File selectedFile = (File) fileListView.getSelectionModel().getSelectedItem();
        if (selectedFile != null) {
            openFileAsync(selectedFile);
        } else {
            showWarningAlert("لم يتم تحديد ملف", "الرجاء تحديد ملف لفتحه.");
        }

    }

    /**
     * Acts on a double click of any mouse button, using whatever row is selected at that moment.
     */
    private void openFileOnDoubleClick(ListView fileListView, MouseEvent event) {
        if (event.getClickCount() == 2) {
            File selectedFile = (File) fileListView.getSelectionModel().getSelectedItem();
            if (selectedFile != null) {
                openFileAsync(selectedFile);
            }
        }

    }

    /**
     * Cell for the files dialog: an icon chosen by extension, the file name and its parent folder.
     * Empty cells clear text and graphic so a reused cell does not keep a previous file.
     */
    private ListCell<File> createFileCell(ListView fileListView) {
        return new ListCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                if (empty || file == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    HBox box = new HBox(10.0);
                    box.setAlignment(Pos.CENTER_LEFT);
                    ImageView icon = new ImageView();
                    icon.setFitWidth(16.0);
                    icon.setFitHeight(16.0);
                    String iconName = ClientsListController.this.getIconForFileType(file.getName());
                    // Goes through the shared icon cache, so rows with the same extension reuse
                    // one image.
                    Image iconImage = ClientsListController.this.loadImageForIcon(ICON_PATH_PREFIX + iconName, ICON_SIZE_SMALL);
                    if (iconImage != null) {
                        icon.setImage(iconImage);
                    }

                    VBox fileInfo = new VBox(2.0);
                    Label nameLabel = new Label(file.getName());
                    nameLabel.getStyleClass().add("file-name");
                    Label pathLabel = new Label(file.getParent());
                    pathLabel.getStyleClass().add("file-path");
                    fileInfo.getChildren().addAll(nameLabel, pathLabel);
                    box.getChildren().addAll(icon, fileInfo);
                    this.setGraphic(box);
                }
            }
        };
    }

    /**
     * Returns a new PoliceReport built from the dialog controls when the save button was pressed,
     * otherwise null. The id and case id are copied from the original so the update targets the
     * same record.
     */
    private static PoliceReport buildUpdatedPoliceReport(ButtonType saveButtonType, PoliceReport report, TextField reportNumberField, HijriDatePicker reportDatePicker, TextField policeStationField, TextField officerNameField, HijriDatePicker incidentDatePicker, TextField initialReportNumberField, TextField dispatchNumberField, TextField administrativeNumberField, TextField primaryCaseNumberField, TextArea incidentDescriptionArea, TextArea notesArea, ButtonType buttonType) {
        if (buttonType == saveButtonType) {
            PoliceReport updatedReport = new PoliceReport();
            updatedReport.setId(report.getId());
            updatedReport.setCaseId(report.getCaseId());
            updatedReport.setReportNumber(reportNumberField.getText());
            updatedReport.setReportDate(reportDatePicker.getValue());
            updatedReport.setPoliceStation(policeStationField.getText());
            updatedReport.setOfficerName(officerNameField.getText());
            // When the picker is cleared, no incident date-time is set on the new report.
            if (incidentDatePicker.getValue() != null) {
                // Keep the original time of day when only the date was edited
                LocalDateTime incidentDateTime = LocalDateTime.of(incidentDatePicker.getValue(), report.getIncidentDateTime() != null ? report.getIncidentDateTime().toLocalTime() : LocalTime.NOON);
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
            return null;
        }
    }

    /**
     * These small wrappers adapt button and card handlers to the controller's handle methods; the
     * event argument is ignored in each.
     */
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

    /**
     * Flips the content's visibility and layout participation together and swaps the arrow: an
     * expanded section shows ▼ and collapses to ▶ on click, and back again on the next click.
     */
    private static void toggleCollapsibleSection(VBox contentContainer, Label expandIcon, MouseEvent e) {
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

    /**
     * Opens the card's file only on a double click with the primary button.
     */
    private void openAttachmentOnDoubleClick(AttachmentCardData cardData, MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            this.openFileAsync(cardData.file);
        }

    }

    /**
     * Hover is a style class toggled on enter and exit, so the CSS decides the look.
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

    /**
     * Opens a POA document from the details dialog, which passes a null event; the path resolution
     * matches handleViewPowerOfAttorneyDocument, and any error is logged and shown.
     */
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

    /**
     * Runs when the fade-out ends: hides the overlay, removes it from layout and empties the form
     * slot.
     */
    private void clearFormOverlay(ActionEvent e) {
        formOverlayContainer.setVisible(false);
        formOverlayContainer.setManaged(false);
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
        }

    }

    private void closeOverlayOnBackgroundClick(MouseEvent event) {
        if (event.getTarget() == this.formOverlayContainer) {
            this.hideFormOverlay();
        }

    }

    /**
     * Scroll events start the position check only while paging is idle and more pages may exist.
     */
    private void onClientListScroll(ScrollEvent event) {
        if (!this.isLoading && this.hasMoreClients) {
            this.checkScrollPosition();
        }

    }

    /**
     * Every cell created by the list gets an item listener, so paging can be triggered by
     * whichever cell receives an item near the end.
     */
    private ListCell<Client> createClientCell(ListView param) {
        ClientListCell cell = new ClientListCell();
        cell.itemProperty().addListener((obs, oldItem, newItem) -> {
            this.onClientItemChanged(obs, oldItem, newItem);
        });
        return cell;
    }

    /**
     * Requests the next page when a cell shows one of the last five loaded clients: with 20
     * loaded, an item at index 15 or above triggers it. indexOf scans the list from the start on
     * each item change.
     */
    private void onClientItemChanged(ObservableValue obs, Client oldItem, Client newItem) {
        // Load the next page once a cell near the end of the list is shown
        if (newItem != null && !this.isLoading && this.hasMoreClients) {
            int index = this.displayedClients.indexOf(newItem);
            if (index >= this.displayedClients.size() - 5) {
                // Deferred with runLater so the page request does not start while the list is
                // laying out its cells.
                Platform.runLater(() -> {
                    this.loadMoreClients();
                });
            }
        }

    }

    /**
     * Deferred so the detail update runs after the selection change has finished, outside the
     * listener call.
     */
    private void onClientSelectionChanged(ObservableValue obs, Client oldClient, Client newClient) {
        Platform.runLater(() -> {
            this.selectAndDisplayClient(newClient);
        });
    }

    /**
     * Each change replaces the pending 500 ms timer; typing "abc" quickly yields one search for
     * "abc" after the last keystroke.
     */
    private void onSearchTextChanged(ObservableValue obs, String oldVal, String newVal) {
        // Debounce: filter only after typing pauses
        if (this.searchDelayTimeline != null) {
            this.searchDelayTimeline.stop();
        }

        this.searchDelayTimeline = new Timeline(new KeyFrame[]{new KeyFrame(Duration.millis(500.0), (e) -> {
            this.onSearchDelayElapsed(e);
        }, new KeyValue[0])});
        this.searchDelayTimeline.play();
    }

    /**
     * Timer callback; reads the field's current text rather than the value from the change event.
     */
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
     * List cell that builds its card nodes once and reuses them across updateItem calls, only
     * changing texts, images and style classes per client.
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

        /**
         * The node tree is assembled here so scrolling does not create new nodes for each row.
         */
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

        /**
         * Fills the reused nodes for one client, picking company or person icon and badge by type.
         */
        @Override
        protected void updateItem(Client client, boolean empty) {
            super.updateItem(client, empty);
            // Empty or null items clear the graphic; text is never set on this cell, so nothing
            // else needs clearing.
            if (empty || client == null) {
                this.setGraphic(null);
            } else {
                this.nameLabel.setText(client.getName());
                String phoneStr = client.getPhone();
                this.phoneLabel.setText(ClientsListController.this.getDisplayValue(phoneStr, "لا يوجد هاتف"));
                this.phoneIcon.setImage(ClientsListController.this.loadImageForIcon(ICON_PATH_PREFIX + "phone.png", 12));
                String clientType = client.getClientType();
                this.typeBadge.setText(ClientsListController.this.getDisplayValue(clientType, "غير محدد"));
                // The badge's type classes are removed before one is added, since the cell is
                // reused for clients of both types.
                this.typeBadge.getStyleClass().removeAll("company-badge", "person-badge");
                if ("شركة".equals(clientType)) {
                    this.avatarIcon.setImage(ClientsListController.this.loadImageForIcon(ICON_PATH_PREFIX + "company.png", 24));
                    // Only the opposite avatar class is removed before adding, so repeated updates
                    // with the same type can add the same class more than once.
                    this.avatarContainer.getStyleClass().removeAll("avatar-person");
                    this.avatarContainer.getStyleClass().add("avatar-company");
                    this.typeBadge.getStyleClass().add("company-badge");
                } else {
                    this.avatarIcon.setImage(ClientsListController.this.loadImageForIcon(ICON_PATH_PREFIX + "person.png", 24));
                    this.avatarContainer.getStyleClass().removeAll("avatar-company");
                    this.avatarContainer.getStyleClass().add("avatar-person");
                    this.typeBadge.getStyleClass().add("person-badge");
                }

                this.setGraphic(this.card);
            }

        }
    }
}
