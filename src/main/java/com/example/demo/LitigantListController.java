/*
 * Runs the litigant browsing screen: a paged, searchable list of litigants, and a details pane for
 * the chosen one that shows their fields, their cases one at a time and a grid of attachment
 * tiles. The list fills through loadLitigantsPage, which the isLoading flag guards, and asks for
 * the next page when a cell near the end receives an item or when scrolling pauses near the
 * bottom. Selecting a row runs selectAndDisplayLitigant, which fills the labels and starts
 * background loads of cases and attachments. Each result returns to the FX thread through
 * Platform::runLater and is dropped if the selection or attachmentLoadGeneration has moved on.
 * Edits use an overlay form, and deletes, file copies and file opening run on backgroundExecutor.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CountryPhoneCodeMapper;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.FileManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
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
 * Keeps all screen state in instance fields that FX-thread callbacks update. Some background
 * lambdas read these fields directly, such as selectedLitigant and currentOffset, so a value is
 * read when the task runs, not when it was queued.
 */
public class LitigantListController {
    private static final Logger logger = LoggerFactory.getLogger(LitigantListController.class);
    /**
     * Classpath prefix for icon resources; loadImageForIcon opens it with getResourceAsStream, and
     * the leading slash makes the lookup start at the classpath root instead of this package.
     */
    private static final String ICON_PATH_PREFIX = "/com/example/demo/icons/";
    /**
     * Prefix for FXML resources; loadScene adds a leading slash only if one is missing, and this
     * prefix already has one.
     */
    private static final String FXML_PATH_PREFIX = "/com/example/demo/";
    private static final String MAIN_VIEW_FXML = "main-view.fxml";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Three icon edge lengths, in pixels: small for the list cell icons, medium for the lawsuit
     * card's view button, large for attachment tiles; the size is also part of the image cache
     * key.
     */
    private static final int ICON_SIZE_SMALL = 16;
    private static final int ICON_SIZE_MEDIUM = 20;
    private static final int ICON_SIZE_LARGE = 32;
    /**
     * Rows asked for per request. A page that returns fewer rows than this marks the end of the
     * data: 20 rows keeps hasMoreLitigants true, and 13 rows sets it false.
     */
    private static final int PAGE_SIZE = 20;
    @FXML private BorderPane rootPane;
    @FXML private StackPane formOverlayContainer;
    @FXML private VBox formContentContainer;
    @FXML private ListView<Litigant> litigantListView;
    @FXML private VBox litigantCasesContainer;
    @FXML private VBox litigantDetailsPane;
    @FXML private VBox placeholderPane;
    @FXML private TilePane attachmentsContainer;
    @FXML private Label attachmentCountLabel;
    @FXML private Label litigantNameDetailsLabel;
    @FXML private Label litigantPhoneDetailsLabel;
    @FXML private Label litigantAddressDetailsLabel;
    @FXML private Label litigantSecondaryPhoneDetailsLabel;
    @FXML private Label litigantEmailDetailsLabel;
    @FXML private Label litigantTypeDetailsLabel;
    @FXML private Label litigantNationalIdDetailsLabel;
    @FXML private Label litigantCommercialRegisterDetailsLabel;
    @FXML private Label litigantMaritalStatusDetailsLabel;
    @FXML private Label litigantIdIssuingAuthorityDetailsLabel;
    @FXML private Label litigantTaxCardDetailsLabel;
    @FXML private Label litigantCreatedDateDetailsLabel;
    @FXML private HBox caseNavigationBox;
    @FXML private Label caseCounterLabel;
    @FXML private TextField searchField;
    @FXML private Button backButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button whatsappButton;
    @FXML private Button prevCaseButton;
    @FXML private Button nextCaseButton;
    @FXML private Button addAttachmentButton;
    @FXML private Button openAttachmentFolderButton;
    @FXML private ProgressIndicator listLoadingIndicator;
    @FXML private HBox filesDisplayBox;
    @FXML private Button sessionsFilesButton;
    @FXML private Button executionFilesButton;
    @FXML private Button investigationFilesButton;
    @FXML private Button policeFilesButton;
    /**
     * Backing list of the ListView. The first page of a search replaces it with setAll, and later
     * pages are appended with addAll.
     */
    private final ObservableList<Litigant> displayedLitigants = FXCollections.observableArrayList();
    /**
     * The litigant whose details are shown, or null when none is. Handlers check it before acting.
     * Case loading compares it by identity to discard results that belong to an earlier selection.
     */
    private Litigant selectedLitigant;
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private final FileManager fileManager = new FileManager();
    /**
     * Icon images keyed by path plus "@" plus size. Weak references let unused images be
     * collected. The concurrent map allows lookups from background tile loaders and from list
     * cells on the FX thread.
     */
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();
    /**
     * Cases of the selected litigant, sorted. The whole list is replaced on each load, and
     * currentCaseDisplayIndex indexes into it.
     */
    private List<Lawsuit> selectedLitigantCases = new ArrayList<>();
    /**
     * Position of the case on screen: -1 means none, otherwise it ranges from 0 to
     * selectedLitigantCases.size() - 1.
     */
    private int currentCaseDisplayIndex = -1;
    /**
     * Rows already loaded for currentSearchTerm, passed to the DAO as the offset of the next page;
     * reset to 0 when the search term changes.
     */
    private int currentOffset = 0;
    /**
     * True while a page request is in flight. Only one list load runs at a time; further requests
     * either return at once or, for searches, set searchPending.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back shorter than PAGE_SIZE, which stops both the cell-based and
     * the scroll-based paging triggers.
     */
    private boolean hasMoreLitigants = true;
    /**
     * The trimmed term used for the rows now in the list. filterAndDisplayLitigants compares the
     * field text against it to decide whether to restart paging.
     */
    private String currentSearchTerm = "";
    /**
     * Cached thread pool for deletes, attachment work, file opening, folder checks and per-case
     * sub-loads. The page loads, the attachment listing and the outer case load call supplyAsync
     * without an executor, so they run on the common pool instead.
     */
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    private List<File> attachments = new ArrayList<>();
    /**
     * Debounce timer for the search field; it is recreated on every text change.
     */
    private Timeline searchDelayTimeline;
    /**
     * Debounce timer for scroll events; it is restarted on each scroll so the position check runs
     * once scrolling pauses.
     */
    private Timeline scrollCheckTimeline;
    /**
     * Set when a search arrives while a page load is running; the load's completion or failure
     * path clears it and runs the search then.
     */
    private boolean searchPending = false;
    /**
     * Counter that each call to loadAndDisplayAttachments raises. Background attachment results
     * carry the value they started with, and they are discarded if it no longer matches.
     */
    private int attachmentLoadGeneration = 0;
    /**
     * Wires handlers and controls, binds the list, starts the first page load in the background,
     * then resets the details area. That reset runs before the page arrives, so the screen starts
     * with no selection and the placeholder showing.
     */
    @FXML
    public void initialize() {
        setupEventHandlers();
        configureControls();
        setupLitigantListView();
        filterAndDisplayLitigants();
        clearLitigantDetailsView();
    }
    /**
     * Sets tooltips and the starting visibility. Hidden nodes are also unmanaged so they take no
     * layout space.
     */
    private void configureControls() {
        Tooltip.install(backButton, new Tooltip("العودة للشاشة الرئيسية"));
        Tooltip.install(editButton, new Tooltip("تعديل بيانات الخصم"));
        Tooltip.install(deleteButton, new Tooltip("حذف الخصم"));
        Tooltip.install(whatsappButton, new Tooltip("إرسال رسالة واتساب"));
        Tooltip.install(addAttachmentButton, new Tooltip("إضافة مرفق"));
        Tooltip.install(openAttachmentFolderButton, new Tooltip("فتح مجلد المرفقات"));
        Tooltip.install(prevCaseButton, new Tooltip("القضية السابقة"));
        Tooltip.install(nextCaseButton, new Tooltip("القضية التالية"));
        // The case navigation box stays hidden until updateCaseNavigation finds more than one
        // case.
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        // Kept disabled until updateAttachmentFolderButtonState confirms that the folder exists as
        // a directory.
        openAttachmentFolderButton.setDisable(true);
        listLoadingIndicator.setVisible(false);
        // The placeholder pane is checked for null here and wherever it is used, so the view still
        // works when the FXML does not define it.
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        litigantDetailsPane.setVisible(false);
        litigantDetailsPane.setManaged(false);
    }
    private void setupEventHandlers() {
        backButton.setOnAction(e -> navigateToMainView());
        editButton.setOnAction(e -> handleUpdateLitigant());
        deleteButton.setOnAction(e -> handleDeleteLitigant());
        whatsappButton.setOnAction(e -> handleOpenWhatsApp());
        addAttachmentButton.setOnAction(e -> handleAddAttachment());
        openAttachmentFolderButton.setOnAction(e -> handleOpenAttachmentFolder());
        // Debounces search typing. Each change stops the previous timer and starts a new 500 ms
        // one. Three letters typed 200 ms apart therefore trigger one load, 500 ms after the last
        // letter.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (searchDelayTimeline != null) {
                searchDelayTimeline.stop();
            }
            searchDelayTimeline = new Timeline(new KeyFrame(Duration.millis(500), e -> filterAndDisplayLitigants()));
            searchDelayTimeline.play();
        });
    }
    private void setupLitigantListView() {
        litigantListView.setItems(displayedLitigants);
        litigantListView.setFocusTraversable(false);
        // The selection change is deferred with runLater so that the list finishes updating its
        // selection first. The new value is null when the selection is cleared, and
        // selectAndDisplayLitigant handles that by clearing the details.
        litigantListView.getSelectionModel().selectedItemProperty().addListener((obs, oldLitigant, newLitigant) -> {
            Platform.runLater(() -> selectAndDisplayLitigant(newLitigant));
        });
        setupScrollListener();
    }
    /**
     * Installs the two paging triggers: cells that receive one of the last few items, and a
     * debounced check after scroll events.
     */
    private void setupScrollListener() {
        litigantListView.setCellFactory(listView -> {
            LitigantListCell cell = new LitigantListCell();
            // When a cell is given an item among the last five loaded rows, the next page is
            // requested. With 20 rows loaded, an item at index 15 qualifies because 15 >= 20 - 5.
            // indexOf scans the list from the start on each call.
            cell.itemProperty().addListener((obs, oldItem, newItem) -> {
                if (newItem != null && !isLoading && hasMoreLitigants) {
                    int index = displayedLitigants.indexOf(newItem);
                    if (index >= displayedLitigants.size() - 5) {
                        Platform.runLater(() -> loadMoreLitigants());
                    }
                }
            });
            return cell;
        });
        // A filter, not a handler, so the check runs for every scroll event before the list
        // consumes it.
        litigantListView.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (!isLoading && hasMoreLitigants) {
                checkScrollPosition();
            }
        });
    }
    @FXML
    private void filterAndDisplayLitigants() {
        // Whitespace around the search text is ignored, so "  abc " searches the same as "abc" and
        // counts as the same term.
        String searchTerm = searchField.getText() != null ? searchField.getText().trim() : "";
        // A search that arrives while a page is still loading is queued and run again once that
        // load finishes.
        if (isLoading) {
            searchPending = true;
            return;
        }
        // A new term restarts paging from offset 0 with an empty list. With an unchanged term the
        // offset keeps its value, so this call fetches the page after the rows already shown and
        // appends it.
        if (!searchTerm.equals(currentSearchTerm)) {
            currentOffset = 0;
            currentSearchTerm = searchTerm;
            displayedLitigants.clear();
            hasMoreLitigants = true;
        }
        // The call always passes isInitialLoad true, even for a repeated term, so the spinner
        // shows and the previous selection is selected again after the load.
        loadLitigantsPage(searchTerm, true);
    }
    /**
     * Loads one page, for the term or unfiltered, from currentOffset. The DAO call runs off the FX
     * thread, and the list update runs back on it. Both the success path and the failure path
     * clear isLoading and replay a queued search.
     */
    private void loadLitigantsPage(String searchTerm, boolean isInitialLoad) {
        if (isLoading) {
            return;
        }
        // The flag is set on the calling FX thread before the async work starts, so a second call
        // made before the result arrives returns at the guard above.
        isLoading = true;
        if (isInitialLoad) {
            showLoadingIndicator();
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Litigant> litigants;
                // An empty term pages through all litigants; any other term goes to the DAO search
                // with the same offset and page size.
                if (searchTerm.isEmpty()) {
                    litigants = legalDAO.getLitigantsPage(currentOffset, PAGE_SIZE);
                } else {
                    litigants = legalDAO.searchLitigants(searchTerm, currentOffset, PAGE_SIZE);
                }
                // A null result from the DAO is treated as an empty page, which also ends paging.
                return litigants != null ? litigants : new ArrayList<Litigant>();
            } catch (SQLException e) {
                logger.error("خطأ في تحميل الخصوم من قاعدة البيانات", e);
                // Wrapping the SQLException makes the future complete exceptionally, so the
                // exceptionally stage shows the alert instead of this stage passing on a value.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(loadedLitigants -> {
            // Offset 0 means a fresh list for this term, so the page replaces the contents; any
            // other offset appends the page after the rows already shown.
            if (currentOffset == 0) {
                displayedLitigants.setAll(loadedLitigants);
            } else {
                displayedLitigants.addAll(loadedLitigants);
            }
            // A full page means more may follow: 20 rows keeps paging on, and 7 or 0 rows turns it
            // off.
            hasMoreLitigants = loadedLitigants.size() >= PAGE_SIZE;
            // The offset advances by the number of rows received. After a first full page it goes
            // from 0 to 20, so the next request starts at row 20.
            if (loadedLitigants.size() > 0) {
                currentOffset += loadedLitigants.size();
            }
            // After a fresh load, the litigant still held in selectedLitigant is selected again
            // and scrolled into view; selection finds it by equality within the new rows.
            if (selectedLitigant != null && isInitialLoad) {
                Platform.runLater(() -> {
                    litigantListView.getSelectionModel().select(selectedLitigant);
                    litigantListView.scrollTo(selectedLitigant);
                });
            }
            // The flag is cleared before the queued search is replayed; otherwise
            // filterAndDisplayLitigants would queue it again and return.
            isLoading = false;
            if (isInitialLoad) {
                hideLoadingIndicator();
            }
            if (searchPending) {
                searchPending = false;
                filterAndDisplayLitigants();
            }
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                isLoading = false;
                if (isInitialLoad) {
                    hideLoadingIndicator();
                }
                if (searchPending) {
                    searchPending = false;
                    filterAndDisplayLitigants();
                }
                showErrorAlert("خطأ في تحميل البيانات", "فشل تحميل قائمة الخصوم: " + throwable.getMessage());
            });
            // The return value is never used; returning null only completes the future.
            return null;
        });
    }
    /**
     * Central step on selection. It fills the labels, then starts the case and attachment loads,
     * then sets the button states. A null litigant clears the labels instead.
     */
    private void selectAndDisplayLitigant(Litigant litigant) {
        // The field is set first because the load methods read selectedLitigant, not the
        // parameter.
        selectedLitigant = litigant;
        if (litigant != null) {
            logger.info("Selected litigant: {} (ID: {})", litigant.getName(), litigant.getId());
            displayLitigantDetails(litigant);
            loadAndDisplayLitigantCases();
            updateAttachmentFolderButtonState();
            updateFileDisplayButtons();
        } else {
            clearLitigantDetails();
        }
    }
    /**
     * Fills each label, falling back to a placeholder text for null or blank values. Which
     * identity field appears depends on the litigant type.
     */
    private void displayLitigantDetails(Litigant litigant) {
        litigantNameDetailsLabel.setText("الاسم: " + getDisplayValue(litigant.getName(), "غير متوفر"));
        litigantPhoneDetailsLabel.setText("الهاتف: " + getDisplayValue(litigant.getPhone(), "غير متوفر"));
        litigantAddressDetailsLabel.setText("العنوان: " + getDisplayValue(litigant.getAddress(), "غير متوفر"));
        litigantSecondaryPhoneDetailsLabel.setText("الهاتف الثانوي: " + getDisplayValue(litigant.getSecondaryPhone(), "غير متوفر"));
        litigantEmailDetailsLabel.setText("البريد الإلكتروني: " + getDisplayValue(litigant.getEmail(), "غير متوفر"));
        litigantTypeDetailsLabel.setText("نوع الخصم: " + getDisplayValue(litigant.getLitigantType(), "غير محدد"));
        String litigantType = litigant.getLitigantType();
        // The type value that also picks the company icon in the list shows the commercial
        // register and hides the national ID. Any other type, including null, does the opposite.
        if ("شركة".equals(litigantType)) {
            litigantNationalIdDetailsLabel.setVisible(false);
            litigantNationalIdDetailsLabel.setManaged(false);
            litigantCommercialRegisterDetailsLabel.setText("السجل التجاري: " + getDisplayValue(litigant.getCommercialRegister(), "غير متوفر"));
            litigantCommercialRegisterDetailsLabel.setVisible(true);
            litigantCommercialRegisterDetailsLabel.setManaged(true);
        } else {
            litigantCommercialRegisterDetailsLabel.setVisible(false);
            litigantCommercialRegisterDetailsLabel.setManaged(false);
            litigantNationalIdDetailsLabel.setText("الرقم القومي: " + getDisplayValue(litigant.getNationalId(), "غير متوفر"));
            litigantNationalIdDetailsLabel.setVisible(true);
            litigantNationalIdDetailsLabel.setManaged(true);
        }
        litigantMaritalStatusDetailsLabel.setText("الحالة الاجتماعية: " + getDisplayValue(litigant.getMaritalStatus(), "غير متوفر"));
        // The created date is a date-time value reduced to its date with toLocalDate, then
        // formatted by DateManager; a null date shows the placeholder text.
        String creationDateText = litigant.getCreatedDate() != null
                ? DateManager.getInstance().formatDate(litigant.getCreatedDate().toLocalDate())
                : "غير متوفر";
        litigantCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + creationDateText);
        // Swaps the placeholder for the details pane; both are unmanaged while hidden, so only one
        // takes layout space.
        if (placeholderPane != null) {
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        litigantDetailsPane.setVisible(true);
        litigantDetailsPane.setManaged(true);
        // Starts the attachment listing. updateFileDisplayButtons is also called by
        // selectAndDisplayLitigant, so it runs twice for each selection.
        loadAndDisplayAttachments();
        updateFileDisplayButtons();
    }
    /**
     * Runs when the selection becomes null. It empties the labels and containers and hides the
     * details pane, but leaves the case list, the index and the placeholder as they are. Both
     * identity labels are made visible again so the next display starts from a known state.
     */
    private void clearLitigantDetails() {
        litigantNameDetailsLabel.setText("");
        litigantPhoneDetailsLabel.setText("");
        litigantAddressDetailsLabel.setText("");
        litigantSecondaryPhoneDetailsLabel.setText("");
        litigantEmailDetailsLabel.setText("");
        litigantTypeDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setVisible(true);
        litigantNationalIdDetailsLabel.setManaged(true);
        litigantCommercialRegisterDetailsLabel.setText("");
        litigantCommercialRegisterDetailsLabel.setVisible(true);
        litigantCommercialRegisterDetailsLabel.setManaged(true);
        litigantMaritalStatusDetailsLabel.setText("");
        litigantIdIssuingAuthorityDetailsLabel.setText("");
        litigantCreatedDateDetailsLabel.setText("");
        litigantCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        litigantDetailsPane.setVisible(false);
    }
    /**
     * Full reset of the details area: selection, case state, labels, attachments, pane visibility,
     * buttons and pending timers. The initializer and the delete path call it.
     */
    private void clearLitigantDetailsView() {
        logger.info("Clearing litigant details view.");
        // Clearing the selection fires the selection listener, which posts
        // selectAndDisplayLitigant(null) and so runs clearLitigantDetails on top of this reset.
        litigantListView.getSelectionModel().clearSelection();
        selectedLitigant = null;
        selectedLitigantCases.clear();
        currentCaseDisplayIndex = -1;
        litigantNameDetailsLabel.setText("بيانات الخصم");
        litigantPhoneDetailsLabel.setText("");
        litigantAddressDetailsLabel.setText("");
        litigantSecondaryPhoneDetailsLabel.setText("");
        litigantEmailDetailsLabel.setText("");
        litigantTypeDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setVisible(true);
        litigantNationalIdDetailsLabel.setManaged(true);
        litigantCommercialRegisterDetailsLabel.setText("");
        litigantCommercialRegisterDetailsLabel.setVisible(true);
        litigantCommercialRegisterDetailsLabel.setManaged(true);
        litigantMaritalStatusDetailsLabel.setText("");
        litigantIdIssuingAuthorityDetailsLabel.setText("");
        litigantCreatedDateDetailsLabel.setText("");
        litigantCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        litigantDetailsPane.setVisible(false);
        litigantDetailsPane.setManaged(false);
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);
        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }
        // Stops any pending debounced search and scroll check, so neither fires after the reset.
        cleanupTimelines();
    }
    /**
     * A blank string counts as missing; a non-blank value is returned untrimmed. For example, "
     * " gives the default, while " x " stays " x ".
     */
    private String getDisplayValue(String value, String defaultValue) {
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }
    /**
     * Replaces the case area with one card. An index outside the list, such as -1 for an empty
     * list, shows a placeholder and logs the index instead.
     */
    private void displayCaseByIndex(int index) {
        litigantCasesContainer.getChildren().clear();
        if (index >= 0 && index < selectedLitigantCases.size()) {
            Lawsuit lawsuit = selectedLitigantCases.get(index);
            logger.info("Displaying case index " + index + ", Lawsuit ID: " + lawsuit.getId());
            litigantCasesContainer.getChildren().add(createLawsuitCard(lawsuit));
        } else {
            litigantCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            logger.info("displayCaseByIndex: Invalid index " + index);
        }
    }
    /**
     * Steps back one case and stops at the first; the counter and the button states are refreshed
     * after the move.
     */
    @FXML private void showPreviousCase() { if (currentCaseDisplayIndex > 0) { currentCaseDisplayIndex--; displayCaseByIndex(currentCaseDisplayIndex); updateCaseNavigation(); } }
    /**
     * Steps forward one case and stops at the last. With 3 cases and the index at 2, nothing
     * happens.
     */
    @FXML private void showNextCase() { if (currentCaseDisplayIndex < selectedLitigantCases.size() - 1) { currentCaseDisplayIndex++; displayCaseByIndex(currentCaseDisplayIndex); updateCaseNavigation(); } }
    /**
     * Shows the navigation box only when there are at least two cases. The counter is 1-based:
     * index 0 of 3 cases reads "1 / 3", with Previous disabled and Next enabled.
     */
    private void updateCaseNavigation() {
        boolean hasMultipleCases = selectedLitigantCases.size() > 1;
        caseNavigationBox.setVisible(hasMultipleCases); caseNavigationBox.setManaged(hasMultipleCases);
        if (!selectedLitigantCases.isEmpty()) {
            prevCaseButton.setDisable(currentCaseDisplayIndex <= 0);
            nextCaseButton.setDisable(currentCaseDisplayIndex >= selectedLitigantCases.size() - 1);
            caseCounterLabel.setText(String.format("%d / %d", currentCaseDisplayIndex + 1, selectedLitigantCases.size()));
        } else { caseCounterLabel.setText(""); }
    }
    /**
     * Opens the litigant form in the overlay with the selected litigant. The callback saves
     * changes to the database, copies any new attachments, closes the overlay and refreshes the
     * list.
     */
    private void handleUpdateLitigant() {
        if (selectedLitigant == null) {
            showWarningAlert("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً لتعديل بياناته.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PATH_PREFIX + "add-litigant-form.fxml"));
            Parent formRoot = loader.load();
            LitigantFormController controller = loader.getController();
            // The second argument, the role, is passed as an empty string for this screen.
            controller.setEditingLitigant(selectedLitigant, "");
            controller.setCallback(new LitigantFormController.LitigantFormCallback() {
                @Override
                public void onLitigantSaved(Litigant litigant, String role, List<File> attachments) {
                    try {
                        // The database update runs first. If it throws, the attachments are not
                        // copied and only the update error is shown.
                        legalDAO.updateLitigant(litigant);

                        if (attachments != null && !attachments.isEmpty()) {
                            // Create a temporary Client object for file manager
                            Client tempClient = convertLitigantToTempClient(litigant);
                            fileManager.addAttachments(tempClient, attachments);
                        }

                        Platform.runLater(() -> {
                            showSuccessAlert("تم التحديث", "تم تحديث بيانات الخصم بنجاح.");
                            hideFormOverlay();
                            // The list is reloaded from the current offset, since the search term
                            // has not changed. The form edited the listed object in place, so
                            // refresh() redraws its row with the new values.
                            filterAndDisplayLitigants();
                            litigantListView.refresh();
                            litigantListView.getSelectionModel().select(litigant);
                            litigantListView.scrollTo(litigant);
                        });
                    } catch (SQLException e) {
                        Platform.runLater(() -> showErrorAlert("خطأ في التحديث", "فشل حفظ التعديلات: " + e.getMessage()));
                    } catch (IOException e) {
                        Platform.runLater(() -> showErrorAlert("خطأ في المرفقات", "فشل حفظ المرفقات: " + e.getMessage()));
                    }
                }

                @Override
                public void onFormCancelled() {
                    Platform.runLater(() -> {
                        hideFormOverlay();
                    });
                }
            });
            showFormOverlay(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load the litigant form.", e);
            showErrorAlert("خطأ في النظام", "لا يمكن فتح نموذج تعديل الخصم: " + e.getMessage());
        }
    }
    /**
     * Replaces any earlier form with the new one, shows the overlay at zero opacity, then fades it
     * to fully opaque over 300 ms.
     */
    private void showFormOverlay(Parent formRoot) {
        formContentContainer.getChildren().clear();
        formContentContainer.getChildren().add(formRoot);
        formOverlayContainer.setVisible(true);
        formOverlayContainer.setManaged(true);
        formOverlayContainer.setOpacity(0);
        Timeline fadeIn = new Timeline(new KeyFrame(Duration.millis(300),
                new KeyValue(formOverlayContainer.opacityProperty(), 1.0)));
        fadeIn.play();
    }
    /**
     * Fades the overlay out over 300 ms. It is hidden, unmanaged and emptied only when the fade
     * ends, so the form stays on screen while it fades.
     */
    private void hideFormOverlay() {
        Timeline fadeOut = new Timeline(new KeyFrame(Duration.millis(300),
                new KeyValue(formOverlayContainer.opacityProperty(), 0.0)));
        fadeOut.setOnFinished(e -> {
            formOverlayContainer.setVisible(false);
            formOverlayContainer.setManaged(false);
            formContentContainer.getChildren().clear();
        });
        fadeOut.play();
    }
    @FXML
    private void handleDeleteLitigant() {
        if (selectedLitigant == null) {
            showWarningAlert("لم يتم تحديد خصم", "الرجاء تحديد الخصم الذي ترغب في حذفه.");
            return;
        }

        String msg = String.format("هل أنت متأكد أنك تريد حذف الخصم '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.", selectedLitigant.getName());
        Optional<ButtonType> result = showConfirmationAlert("تأكيد الحذف", msg);

        // Only the OK button deletes. Cancel, or closing the dialog, which gives an empty Optional
        // or another button, does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The litigant is captured here so the delete and the removal act on this object even
            // if the selection changes while the delete runs.
            Litigant litigantToRemove = selectedLitigant;

            CompletableFuture.runAsync(() -> {
                try {
                    legalDAO.deleteLitigant(litigantToRemove.getId());

                    Platform.runLater(() -> {
                        clearLitigantDetailsView();
                        displayedLitigants.remove(litigantToRemove);
                        showSuccessAlert("تم الحذف", "تم حذف الخصم بنجاح.");
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> showErrorAlert("فشل الحذف", "حدث خطأ أثناء حذف الخصم: " + e.getMessage()));
                }
            }, backgroundExecutor);
        }
    }

    @FXML
    private void handleOpenWhatsApp() {
        if (selectedLitigant == null) {
            showWarningAlert("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً.");
            return;
        }
        String phoneNumber = selectedLitigant.getPhone();
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            // The country code comes from the app settings through CountryPhoneCodeMapper; it is
            // used to fill in numbers written in local form.
            String selectedCountry = AppSettings.getSelectedCountry();
            String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);
            // Removes everything except digits and plus signs; for example, "(012) 345-678"
            // becomes "012345678".
            String formattedNumber = phoneNumber.replaceAll("[^\\d+]", "");
            // Prefix rules, checked in this order. A leading "00" or "+" is dropped, since the
            // number is already international. A single leading 0 is replaced by the country code:
            // with a code of 20, "0123456789" becomes "20123456789".
            if (formattedNumber.startsWith("00")) { formattedNumber = formattedNumber.substring(2); }
            else if (formattedNumber.startsWith("+")) { formattedNumber = formattedNumber.substring(1); }
            else if (formattedNumber.startsWith("0")) { formattedNumber = countryCode + formattedNumber.substring(1); }
            else if (!formattedNumber.startsWith(countryCode)) {
                if (formattedNumber.length() >= 9 && formattedNumber.length() <= 11) {
                    formattedNumber = countryCode + formattedNumber;
                } else {
                    showWarningAlert("تنسيق رقم الهاتف؟", "تنسيق رقم الهاتف غير مؤكد (" + phoneNumber + "). حاول استخدام التنسيق الدولي مثل +" + countryCode + "xxxxxxxxx.");
                }
            }
            // The final number must have 10 to 15 digits. "12345" fails here, and so does a
            // 16-digit result after a prefix was added.
            if (formattedNumber.length() < 10 || formattedNumber.length() > 15) {
                showWarningAlert("رقم هاتف غير صالح", "رقم الهاتف (" + phoneNumber + ") يبدو غير صالح بعد التنسيق: " + formattedNumber);
                return;
            }
            // The prefilled message is empty, so the link ends in "?text=" with nothing after it.
            String message = "";
            try {
                String encodedMessage = URLEncoder.encode(message, StandardCharsets.UTF_8.toString());
                String whatsappUrl = "https://wa.me/" + formattedNumber + "?text=" + encodedMessage;
                logger.info("Opening WhatsApp URL: " + whatsappUrl + " (Country: " + selectedCountry + ", Code: " + countryCode + ")");
                // Desktop.browse hands the link to the system's default browser. Each failure type
                // has its own alert.
                Desktop.getDesktop().browse(new URI(whatsappUrl));
            } catch (IOException | URISyntaxException e) {
                showErrorAlert("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
            } catch (UnsupportedOperationException e) {
                showErrorAlert("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
            } catch (SecurityException e) {
                showErrorAlert("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
            }
        } else {
            showWarningAlert("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الخصم.");
        }
    }
    /**
     * Builds the styled, centred, wrapping label used for every empty, loading-failure and
     * no-selection message on this screen.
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
     * Both spinner helpers check for null, so the view still works when the FXML leaves out the
     * indicator.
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
     * Appends the next page for the term already in use. It passes currentSearchTerm, not the
     * field text, so text still waiting on the debounce does not change which rows are paged.
     */
    private void loadMoreLitigants() {
        if (isLoading || !hasMoreLitigants) {
            return;
        }
        logger.debug("Loading more litigants. Current offset: {}, Search term: '{}'", currentOffset, currentSearchTerm);
        loadLitigantsPage(currentSearchTerm, false);
    }
    /**
     * Restarts a 100 ms timer on every scroll event, so the position is checked once after
     * scrolling pauses instead of on each event.
     */
    private void checkScrollPosition() {
        if (scrollCheckTimeline != null) {
            scrollCheckTimeline.stop();
        }
        scrollCheckTimeline = new Timeline(new KeyFrame(Duration.millis(100), e -> {
            try {
                int lastVisible = getLastVisibleIndex();
                // Loads more when the last visible row is within three rows of the end. With 40
                // rows loaded, a last visible index of 37 or higher triggers a load.
                if (lastVisible >= displayedLitigants.size() - 3 && !isLoading && hasMoreLitigants) {
                    loadMoreLitigants();
                }
            } catch (Exception ex) {
                logger.debug("Error checking scroll position: {}", ex.getMessage());
            }
        }));
        scrollCheckTimeline.play();
    }
    /**
     * Stops and drops both debounce timers. The next search or scroll creates new ones.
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
    /**
     * Swaps this stage's scene for the main view. A load failure shows an alert and leaves this
     * screen in place.
     */
    private void navigateToMainView() {
        try {
            loadScene(MAIN_VIEW_FXML, "الشاشة الرئيسية");
        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Loads the FXML and puts it in a new Scene on the stage that holds rootPane, so this screen
     * and its controller are no longer shown. The view must be attached to a window, or getWindow
     * fails.
     */
    private void loadScene(String fxmlFileName, String stageTitle) throws IOException {
        String resourcePath = FXML_PATH_PREFIX + fxmlFileName;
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
     * Makes sure the litigant has an attachments folder and that the folder exists, in the
     * background. Then, on the FX thread, it lets the user pick files and starts copying them.
     */
    @FXML private void handleAddAttachment() {
        if (selectedLitigant == null) {
            showWarningAlert("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً لإضافة مرفق.");
            return;
        }

        // Create a temporary Client object for the file manager
        Client tempClient = convertLitigantToTempClient(selectedLitigant);

        CompletableFuture.supplyAsync(() -> {
            try {
                // With no folder recorded, a path is generated and stored on both objects, then
                // saved to the database, so later loads find the same folder. The folder is
                // created on every call.
                if (tempClient.getAttachmentsFolder() == null || tempClient.getAttachmentsFolder().trim().isEmpty()) {
                    String folderPath = fileManager.generateFolderPath(tempClient);
                    tempClient.setAttachmentsFolder(folderPath);
                    selectedLitigant.setAttachmentsFolder(folderPath);
                    legalDAO.updateLitigant(selectedLitigant);
                }
                fileManager.createClientFolder(tempClient);
                return true;
            } catch (IOException | SecurityException e) {
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + e.getMessage(), e);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, backgroundExecutor).thenAcceptAsync(success -> {
            // The file chooser is built on the FX thread because this stage runs through
            // Platform::runLater. "All files" is listed first, so it is the filter selected when
            // the dialog opens.
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("اختر ملفًا أو أكثر لإضافته كمرفق");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );
            // The dialog returns null when cancelled, and then nothing is copied.
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                addAttachmentsAsync(selectedFiles, tempClient);
            }
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                showErrorAlert("خطأ في المجلد", throwable.getMessage());
            });
            return null;
        });
    }
    
    /**
     * Converts a Litigant object to a temporary Client object for file management
     */
    private Client convertLitigantToTempClient(Litigant litigant) {
        // Only id, name and attachments folder are copied; every other Client field keeps its
        // default.
        Client tempClient = new Client();
        tempClient.setId(litigant.getId());
        tempClient.setName(litigant.getName());
        tempClient.setAttachmentsFolder(litigant.getAttachmentsFolder());
        return tempClient;
    }
    /**
     * Shows a progress box at the front of the tile area, copies the files in the background, then
     * removes the box and reloads the listing. The reload runs on failure too, so files copied
     * before the error still appear.
     */
    private void addAttachmentsAsync(List<File> selectedFiles, Client tempClient) {
        // The success text counts the files picked, not the files actually copied.
        String successMessage = "تمت إضافة " + selectedFiles.size() + " ملف(ات) بنجاح للخصم.";
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        Label progressLabel = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5, progressLabel, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10));
        attachmentsContainer.getChildren().add(0, progressBox);
        CompletableFuture.supplyAsync(() -> {
            try {
                int totalFiles = selectedFiles.size();
                // Posts one label update per file, then passes all files to FileManager in a
                // single call. The label steps through the counts without waiting for each copy.
                for (int i = 0; i < selectedFiles.size(); i++) {
                    File file = selectedFiles.get(i);
                    final int currentIndex = i;
                    Platform.runLater(() -> {
                        double progress = (double) currentIndex / totalFiles;
                        progressLabel.setText(String.format("جاري نسخ الملف %d من %d", currentIndex + 1, totalFiles));
                    });
                }
                fileManager.addAttachments(tempClient, selectedFiles);
                return selectedFiles.size();
            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, backgroundExecutor).thenAcceptAsync(addedCount -> {
            attachmentsContainer.getChildren().remove(progressBox);
            showSuccessAlert("نجاح", successMessage);
            loadAndDisplayAttachments();
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().remove(progressBox);
                logger.error("Error during addAttachments: " + throwable.getMessage());
                showErrorAlert("خطأ في الإضافة", throwable.getMessage());
                loadAndDisplayAttachments();
            });
            return null;
        });
    }
    /**
     * Opens the litigant's attachments folder. If the recorded path is missing on disk, it offers
     * to create it and then opens it.
     */
    @FXML private void handleOpenAttachmentFolder() {
        if (selectedLitigant != null && selectedLitigant.getAttachmentsFolder() != null && !selectedLitigant.getAttachmentsFolder().isEmpty()) {
            File folder = new File(selectedLitigant.getAttachmentsFolder());
            if (folder.exists() && folder.isDirectory()) { openFile(folder); }
            else {
                Optional<ButtonType> result = showConfirmationAlert("المجلد غير موجود", "مجلد المرفقات المحدد غير موجود:\n" + folder.getPath() + "\nهل ترغب في إنشائه الآن؟");
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    try {
                        // createDirectories also creates missing parent folders and does not fail
                        // when the folder already exists.
                        Files.createDirectories(folder.toPath());
                        showSuccessAlert("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");
                        // The button state is checked again after creation, so the open-folder
                        // button becomes enabled.
                        updateAttachmentFolderButtonState();
                        openFile(folder);
                    } catch (IOException e) { showErrorAlert("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage()); }
                }
            }
        } else { showWarningAlert("لم يتم تحديد خصم/مجلد", "الرجاء تحديد خصم له مجلد مرفقات محدد."); }
    }
    /**
     * Lists the attachment files in the background and builds tiles in batches. The generation
     * number makes results from an earlier selection drop out.
     */
    private void loadAndDisplayAttachments() {
        // Raising the counter first makes every earlier load stale. If A is selected (generation
        // 5) and then B (generation 6), A's results arrive carrying 5, which is not 6, so they are
        // ignored.
        final int generation = ++attachmentLoadGeneration;
        attachmentsContainer.getChildren().clear();
        if (selectedLitigant == null) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر خصماً لعرض مرفقاته"));
            return;
        }
        // With no folder recorded, a hint is shown and no background work starts.
        if (selectedLitigant.getAttachmentsFolder() == null || selectedLitigant.getAttachmentsFolder().trim().isEmpty()) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        updateAttachmentFolderButtonState();
        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setPrefSize(30, 30);
        // A spinner stands in the tile area until the listing finishes; the clear step that
        // follows removes it.
        attachmentsContainer.getChildren().add(loadingIndicator);

        // Create a temporary Client for file manager operations
        Client tempClient = convertLitigantToTempClient(selectedLitigant);

        CompletableFuture.supplyAsync(() -> {
            try {
                if (selectedLitigant.getAttachmentsFolder() == null || selectedLitigant.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String folderPath = fileManager.generateFolderPath(tempClient);
                        selectedLitigant.setAttachmentsFolder(folderPath);
                        logger.debug("Generated attachment folder path for litigant {}: {}", selectedLitigant.getId(), folderPath);
                    } catch (Exception folderGenError) {
                        logger.warn("Could not generate folder path for litigant {}: {}", selectedLitigant.getId(), folderGenError.getMessage());
                    }
                }
                // refreshAttachments fills the temporary client's attachment list from the folder.
                // The filter then keeps only existing, readable, regular files, so directories and
                // unreadable entries never become tiles.
                fileManager.refreshAttachments(tempClient);
                List<File> attachments = tempClient.getAttachments();
                if (attachments != null) {
                    attachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(file -> file.canRead())
                            .collect(Collectors.toList());
                }
                return attachments != null ? attachments : new ArrayList<File>();
            } catch (IOException e) {
                logger.error("Error refreshing attachments for litigant {}: {}", selectedLitigant.getId(), e.getMessage());
                throw new RuntimeException("فشل في تحديث المرفقات: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("Unexpected error loading attachments for litigant {}: {}", selectedLitigant.getId(), e.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + e.getMessage(), e);
            }
        }).thenAcceptAsync(attachments -> {
            // Drops the listing if a newer load has started since this one began.
            if (generation != attachmentLoadGeneration) {
                return;
            }
            attachmentsContainer.getChildren().clear();
            int attachmentCount = attachments.size();
            attachmentCountLabel.setText("(" + attachmentCount + ")");
            if (attachments.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                // Non-empty lists are turned into tiles in timed batches, not all at once.
                loadAttachmentsBatch(attachments);
            }
            updateAttachmentFolderButtonState();
        }, Platform::runLater).exceptionally(throwable -> {
            Platform.runLater(() -> {
                if (generation != attachmentLoadGeneration) {
                    return;
                }
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));
                updateAttachmentFolderButtonState();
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
     * Splits the files into groups of ten and schedules each group at index × 50 ms. For 25 files
     * that gives groups of 10, 10 and 5, at 0, 50 and 100 ms. The groups are subList views of the
     * listed files.
     */
    private void loadAttachmentsBatch(List<File> attachments) {
        final int BATCH_SIZE = 10;
        final int DELAY_BETWEEN_BATCHES = 50;
        // The generation is captured now, so a load started later stops any group whose timer has
        // not fired yet.
        final int generation = attachmentLoadGeneration;
        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, attachments.size());
            batches.add(attachments.subList(i, endIndex));
        }
        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            final List<File> batch = batches.get(batchIndex);
            // Each group has its own one-frame Timeline; the key frame's handler runs on the FX
            // thread when its delay passes.
            Timeline batchTimeline = new Timeline(
                    new KeyFrame(
                            Duration.millis(batchIndex * DELAY_BETWEEN_BATCHES),
                            e -> {
                                if (generation == attachmentLoadGeneration) {
                                    loadAttachmentBatch(batch);
                                }
                            }
                    )
            );
            batchTimeline.play();
        }
    }
    /**
     * Builds the card data for one group on backgroundExecutor, then creates and appends the tiles
     * on the FX thread. Tiles from different groups are appended in the order their futures
     * complete.
     */
    private void loadAttachmentBatch(List<File> batch) {
        final int generation = attachmentLoadGeneration;
        CompletableFuture.supplyAsync(() -> {
            List<AttachmentCardData> cardDataList = new ArrayList<>();
            for (File file : batch) {
                AttachmentCardData cardData = createAttachmentCardData(file);
                cardDataList.add(cardData);
            }
            return cardDataList;
        }, backgroundExecutor).thenAcceptAsync(cardDataList -> {
            if (generation != attachmentLoadGeneration) {
                return;
            }
            for (AttachmentCardData cardData : cardDataList) {
                VBox card = createAttachmentCardFromData(cardData);
                attachmentsContainer.getChildren().add(card);
            }
        }, Platform::runLater);
    }
    /**
     * No file I/O happens here; the tooltip and the icon path come from the file name alone.
     */
    private AttachmentCardData createAttachmentCardData(File file) {
        String fileName = file.getName();
        String iconPath = ICON_PATH_PREFIX + getIconForFileType(fileName);
        String tooltipText = "فتح: " + fileName;
        return new AttachmentCardData(fileName, iconPath, file, tooltipText);
    }
    /**
     * Fixed set of values passed from the background card-data step to the FX-thread tile builder.
     */
    private static class AttachmentCardData {
        final String fileName; final String iconPath; final File file; final String tooltipText;
        AttachmentCardData(String fileName, String iconPath, File file, String tooltipText) { this.fileName = fileName; this.iconPath = iconPath; this.file = file; this.tooltipText = tooltipText; }
    }
    /**
     * Builds a 90×90 tile. The icon loads in the background and is set when it is ready, the name
     * wraps under it, and a double primary click opens the file.
     */
    private VBox createAttachmentCardFromData(AttachmentCardData cardData) {
        VBox tile = new VBox(5.0);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(5));
        tile.setPrefWidth(90);
        tile.setPrefHeight(90);
        String baseStyle = "-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-width: 1; -fx-background-radius: 4; -fx-border-radius: 4;";
        tile.setStyle(baseStyle);
        ImageView iconView = new ImageView();
        iconView.setFitWidth(32); iconView.setFitHeight(32);
        CompletableFuture.supplyAsync(() -> {
            return loadImageForIcon(cardData.iconPath, ICON_SIZE_LARGE);
        }, backgroundExecutor).thenAcceptAsync(image -> {
            if (image != null) {
                iconView.setImage(image);
            }
        }, Platform::runLater);
        Label nameLabel = new Label(cardData.fileName);
        nameLabel.setWrapText(true); nameLabel.setMaxWidth(80); nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.setStyle("-fx-font-size: 16px;");
        tile.getChildren().addAll(iconView, nameLabel);
        // Hover appends a second background-color to the inline style; the later declaration wins,
        // and leaving the tile restores the base style.
        tile.setOnMouseEntered(e -> tile.setStyle(baseStyle + "-fx-background-color: #e9ecef;"));
        tile.setOnMouseExited(e -> tile.setStyle(baseStyle));
        tile.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                openFileAsync(cardData.file);
            }
        });
        Tooltip.install(tile, new Tooltip(cardData.tooltipText));
        return tile;
    }
    /**
     * Picks an icon by file suffix, ignoring case: "Scan.PDF" gets pdf-icon.png. Suffixes not
     * listed, such as .jpeg, .gif or .bmp, fall through to attach.png.
     */
    private String getIconForFileType(String fileName) {
        String lowerCaseName = fileName.toLowerCase();
        if (lowerCaseName.endsWith(".pdf")) return "pdf-icon.png";
        if (lowerCaseName.endsWith(".doc") || lowerCaseName.endsWith(".docx")) return "word-icon.png";
        if (lowerCaseName.endsWith(".xls") || lowerCaseName.endsWith(".xlsx")) return "excel-icon.png";
        if (lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }
    /**
     * Disables the open-folder button when no folder is recorded. Otherwise it checks in the
     * background that the path exists as a directory and enables the button only then.
     */
    private void updateAttachmentFolderButtonState() {
        boolean enabled = selectedLitigant != null &&
                selectedLitigant.getAttachmentsFolder() != null &&
                !selectedLitigant.getAttachmentsFolder().trim().isEmpty();
        if (enabled && selectedLitigant.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                File folder = new File(selectedLitigant.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, backgroundExecutor).thenAcceptAsync(folderExists -> {
                openAttachmentFolderButton.setDisable(!folderExists);
            }, Platform::runLater);
        } else {
            openAttachmentFolderButton.setDisable(true);
        }
    }
    /**
     * Checks on the FX thread that the file exists, then opens it on backgroundExecutor with the
     * system's default application. Each failure is posted back as an alert.
     */
    private void openFileAsync(File file) {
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
        } else { showWarningAlert("خطأ", "لا يمكن فتح الملف أو الملف غير موجود."); }
    }
    /**
     * Opens a file or folder through BackgroundTask. Only an IOException produces an alert here,
     * and nothing happens when Desktop is unsupported or the file is null.
     */
    private void openFile(File file) {
        if (Desktop.isDesktopSupported() && file != null) {
            BackgroundTask.ofRunnable(() -> {
                try { Desktop.getDesktop().open(file); }
                catch (IOException e) { Platform.runLater(() -> showErrorAlert("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage())); }
            }).run();
        }
    }
    /**
     * Builds the full card for one case: the header with numbers and codes, the two parties
     * columns, the details grid, and collapsible related sections. The investigation and
     * police-report sections query the DAO while the card is built, on the calling thread.
     */
    private Node createLawsuitCard(Lawsuit lawsuit) {
        VBox card = new VBox(20);
        card.getStyleClass().add("enhanced-case-card");
        VBox headerSection = new VBox(12);
        headerSection.getStyleClass().add("case-header-section");
        HBox mainHeaderBox = new HBox(15);
        mainHeaderBox.setAlignment(Pos.CENTER_LEFT);
        VBox caseInfoBox = new VBox(5);
        String caseNumberStr = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        // A missing case year is shown as 0, so a case numbered 123 with no year reads "123 / 0".
        int caseYearInt = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;
        Label caseNumberLabel = new Label(String.format("القضية رقم: %s / %d", caseNumberStr, caseYearInt));
        caseNumberLabel.getStyleClass().add("case-number-title");
        String caseTypeStr = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label caseTypeLabel = new Label("نوع القضية: " + caseTypeStr);
        caseTypeLabel.getStyleClass().add("case-type-subtitle");
        HBox caseCodesBox = new HBox(10);
        caseCodesBox.setAlignment(Pos.CENTER_RIGHT);
        // The file code and the automatic number each appear only when non-blank; with neither,
        // the codes row stays empty.
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label caseCodeLabel = new Label("رقم الملف: " + lawsuit.getCaseCode());
            caseCodeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #e74c3c; -fx-padding: 6 10; -fx-background-color: #ffebee; -fx-background-radius: 8;");
            caseCodesBox.getChildren().add(caseCodeLabel);
        }
        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label autoNumberLabel = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            autoNumberLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #3498db; -fx-padding: 6 10; -fx-background-color: #e3f2fd; -fx-background-radius: 8;");
            caseCodesBox.getChildren().add(autoNumberLabel);
        }
        caseInfoBox.getChildren().addAll(caseNumberLabel, caseTypeLabel, caseCodesBox);
        HBox.setHgrow(caseInfoBox, Priority.ALWAYS);
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER_RIGHT);
        Button viewDetailsButton = new Button("", createIcon(ICON_PATH_PREFIX + "view.png", ICON_SIZE_MEDIUM));
        viewDetailsButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewDetailsButton, new Tooltip("عرض التفاصيل الكاملة"));
        // The view button opens the modal details window for this lawsuit.
        viewDetailsButton.setOnAction(e -> openLawsuitDetailsView(lawsuit));
        actionsBox.getChildren().add(viewDetailsButton);
        mainHeaderBox.getChildren().addAll(caseInfoBox, actionsBox);
        HBox statusBox = new HBox(20);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.getStyleClass().add("case-status-box");
        if (lawsuit.getCaseRegistrationDate() != null) {
            Label registrationDateLabel = new Label("تاريخ القيد: " + DateManager.getInstance().formatDate(lawsuit.getCaseRegistrationDate()));
            registrationDateLabel.getStyleClass().add("case-date-info");
            statusBox.getChildren().add(registrationDateLabel);
        }
        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuitLabel = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuitLabel.getStyleClass().add("case-circuit-info");
            statusBox.getChildren().add(circuitLabel);
        }
        headerSection.getChildren().addAll(mainHeaderBox, new Separator(), statusBox);
        VBox partiesSection = new VBox(15);
        partiesSection.getStyleClass().add("parties-section");
        Label partiesSectionTitle = new Label("أطراف القضية");
        partiesSectionTitle.getStyleClass().add("section-title");
        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");
        // Two equal 50% columns: clients in column 0 and litigants in column 1 of row 0.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(col1, col2);
        VBox clientsContainer = createEnhancedPartiesContainer("الموكلون", lawsuit.getClients(), lawsuit, true);
        GridPane.setColumnIndex(clientsContainer, 0);
        GridPane.setRowIndex(clientsContainer, 0);
        VBox litigantsContainer = createEnhancedPartiesContainer("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsContainer, 1);
        GridPane.setRowIndex(litigantsContainer, 0);
        partiesGrid.getChildren().addAll(clientsContainer, litigantsContainer);
        partiesSection.getChildren().addAll(partiesSectionTitle, partiesGrid);
        VBox detailsSection = new VBox(15);
        detailsSection.getStyleClass().add("case-details-section");
        Label detailsSectionTitle = new Label("تفاصيل القضية");
        detailsSectionTitle.getStyleClass().add("section-title");
        GridPane detailsGrid = createEnhancedLawsuitDetailsGrid(lawsuit);
        detailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");
        detailsSection.getChildren().addAll(detailsSectionTitle, detailsGrid);
        VBox relatedInfoSection = new VBox(15);
        relatedInfoSection.getStyleClass().add("related-info-section");
        // Each related section is collapsible and starts expanded.
        VBox sessionsBox = createCollapsibleSection("الجلسات", createSessionsBox(lawsuit));
        VBox investigationsBox = createCollapsibleSection("التحقيقات", createProsecutionInvestigationsBox(lawsuit));
        VBox reportsBox = createCollapsibleSection("المحاضر", createPoliceReportsBox(lawsuit));
        VBox executionBox = createCollapsibleSection("إجراءات التنفيذ", createExecutionProceduresBox(lawsuit));
        VBox tasksBox = createCollapsibleSection("المهام الإدارية", createAdministrativeTasksBox(lawsuit));
        VBox expertsBox = createCollapsibleSection("الخبراء", createExpertsBox(lawsuit));
        relatedInfoSection.getChildren().addAll(sessionsBox, investigationsBox, reportsBox, executionBox, tasksBox, expertsBox);
        // The opposing counsel section is added only when the lawsuit has one.
        if (lawsuit.getOpposingCounsel() != null) {
            VBox counselBox = createCollapsibleSection("محامي الخصوم", createCounselBox(lawsuit.getOpposingCounsel()));
            relatedInfoSection.getChildren().add(counselBox);
        }
        card.getChildren().addAll(headerSection, partiesSection, detailsSection, relatedInfoSection);
        return card;
    }
    /**
     * Returns the icon sized to the request. If it can't be loaded, an empty ImageView of the same
     * size keeps the button layout unchanged.
     */
    private ImageView createIcon(String iconPath, int size) {
        try {
            Image image = loadImageForIcon(iconPath, size);
            if (image != null) {
                ImageView imageView = new ImageView(image);
                imageView.setFitWidth(size);
                imageView.setFitHeight(size);
                return imageView;
            }
        } catch (Exception e) {
            logger.debug("Could not load icon: {}", iconPath);
        }
        ImageView fallback = new ImageView();
        fallback.setFitWidth(size);
        fallback.setFitHeight(size);
        return fallback;
    }
    /**
     * Loads the lawsuit details view into a maximised window that is modal to the whole
     * application and owned by this one. The back callback finds and closes that window when it is
     * called.
     */
    private void openLawsuitDetailsView(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PATH_PREFIX + "lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();
            LawsuitDetailsController controller = loader.getController();
            controller.setOnBackCallback(() -> {
                Stage detailsStage1 = (Stage) detailsRoot.getScene().getWindow();
                detailsStage1.close();
            });
            controller.loadLawsuitDetails(lawsuit.getId());
            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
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
     * Builds one column of party cards. Items are read as Client when isClients is true and as
     * Litigant otherwise; an item of the other type shows the fallback name and no roles. Roles
     * come from the lawsuit's role maps, keyed by the party's id.
     */
    private VBox createEnhancedPartiesContainer(String title, List<?> parties, Lawsuit lawsuit, boolean isClients) {
        VBox container = new VBox(12);
        container.getStyleClass().add("enhanced-parties-container");
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("parties-container-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        headerBox.getChildren().add(titleLabel);
        container.getChildren().add(headerBox);
        if (parties != null && !parties.isEmpty()) {
            VBox partiesList = new VBox(8);
            partiesList.getStyleClass().add("parties-list");
            for (Object party : parties) {
                VBox partyCard = new VBox(8);
                partyCard.getStyleClass().add("enhanced-party-card");
                String name = "";
                String phone = "";
                String primaryRole = "";
                String appealRole = "";
                String cassationRole = "";
                if (isClients && party instanceof Client) {
                    Client client = (Client) party;
                    name = client.getName();
                    phone = client.getPhone();
                    primaryRole = lawsuit.getClientPrimaryRole(client.getId());
                    appealRole = lawsuit.getClientAppealRole(client.getId());
                    cassationRole = lawsuit.getClientCassationRole(client.getId());
                } else if (!isClients && party instanceof Litigant) {
                    Litigant litigant = (Litigant) party;
                    name = litigant.getName();
                    phone = litigant.getPhone();
                    primaryRole = lawsuit.getLitigantPrimaryRole(litigant.getId());
                    appealRole = lawsuit.getLitigantAppealRole(litigant.getId());
                    cassationRole = lawsuit.getLitigantCassationRole(litigant.getId());
                }
                HBox headerBox2 = new HBox(8);
                headerBox2.setAlignment(Pos.CENTER_LEFT);
                Label nameLabel = new Label(getDisplayValue(name, "غير محدد"));
                nameLabel.getStyleClass().add("party-name");
                HBox.setHgrow(nameLabel, Priority.ALWAYS);
                headerBox2.getChildren().add(nameLabel);
                partyCard.getChildren().add(headerBox2);
                VBox rolesBox = new VBox(2);
                // Each stage role appears only when it is non-blank and differs from the fallback
                // text used elsewhere for missing values. Each stage has its own text colour.
                if (primaryRole != null && !primaryRole.trim().isEmpty() && !primaryRole.equals("غير محدد")) {
                    Label primaryRoleLabel = new Label("ابتدائي: " + primaryRole);
                    primaryRoleLabel.getStyleClass().add("party-role");
                    primaryRoleLabel.setStyle("-fx-text-fill: #27ae60; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(primaryRoleLabel);
                }
                if (appealRole != null && !appealRole.trim().isEmpty() && !appealRole.equals("غير محدد")) {
                    Label appealRoleLabel = new Label("استئناف: " + appealRole);
                    appealRoleLabel.getStyleClass().add("party-role");
                    appealRoleLabel.setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(appealRoleLabel);
                }
                if (cassationRole != null && !cassationRole.trim().isEmpty() && !cassationRole.equals("غير محدد")) {
                    Label cassationRoleLabel = new Label("تمييز: " + cassationRole);
                    cassationRoleLabel.getStyleClass().add("party-role");
                    cassationRoleLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(cassationRoleLabel);
                }
                if (!rolesBox.getChildren().isEmpty()) {
                    partyCard.getChildren().add(rolesBox);
                }
                // The phone line is added only for a non-blank number, so the fallback inside it
                // never shows.
                if (phone != null && !phone.trim().isEmpty()) {
                    Label phoneLabel = new Label("📞 " + getDisplayValue(phone, "غير متوفر"));
                    phoneLabel.getStyleClass().add("party-contact");
                    partyCard.getChildren().add(phoneLabel);
                }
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
     * Adds a row only for each non-blank value, and the row counter moves only when a row is
     * added, so rows stay contiguous. With no year and no subject, the court row still sits right
     * after the case type.
     */
    private GridPane createEnhancedLawsuitDetailsGrid(Lawsuit lawsuit) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(12);
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(120);
        labelCol.setPrefWidth(150);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, valueCol);
        int row = 0;
        if (lawsuit.getCaseNumber() != null && !lawsuit.getCaseNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم القضية:", lawsuit.getCaseNumber());
        }
        if (lawsuit.getCaseYear() != null) {
            addGridRow(grid, row++, "سنة القضية:", lawsuit.getCaseYear().toString());
        }
        if (lawsuit.getCaseType() != null && !lawsuit.getCaseType().trim().isEmpty()) {
            addGridRow(grid, row++, "نوع الدعوى:", lawsuit.getCaseType());
        }
        if (lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().trim().isEmpty()) {
            addGridRow(grid, row++, "موضوع الدعوى:", lawsuit.getCaseSubject());
        }
        if (lawsuit.getCourtName() != null && !lawsuit.getCourtName().trim().isEmpty()) {
            addGridRow(grid, row++, "المحكمة:", lawsuit.getCourtName());
        }
        if (lawsuit.getCaseRegistrationDate() != null) {
            addGridRow(grid, row++, "تاريخ القيد:", DateManager.getInstance().formatDate(lawsuit.getCaseRegistrationDate()));
        }
        if (lawsuit.getCircuitName() != null && !lawsuit.getCircuitName().trim().isEmpty()) {
            addGridRow(grid, row++, "النيابة:", lawsuit.getCircuitName());
        }
        if (lawsuit.getClassification() != null && !lawsuit.getClassification().trim().isEmpty()) {
            addGridRow(grid, row++, "تصنيف القضية:", lawsuit.getClassification());
        }
        if (lawsuit.getLawyerName() != null && !lawsuit.getLawyerName().trim().isEmpty()) {
            addGridRow(grid, row++, "اسم المحامي:", lawsuit.getLawyerName());
        }
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم الملف:", lawsuit.getCaseCode());
        }
        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "الرقم الآلي:", lawsuit.getAutomaticCaseNumber());
        }
        if (lawsuit.getFirstDegreeNumber() != null && !lawsuit.getFirstDegreeNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم أول درجة:", lawsuit.getFirstDegreeNumber());
        }
        if (lawsuit.getAppealNumber() != null && !lawsuit.getAppealNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم الاستئناف:", lawsuit.getAppealNumber());
        }
        if (lawsuit.getCassationNumber() != null && !lawsuit.getCassationNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "الرقم بالتمييز:", lawsuit.getCassationNumber());
        }
        if (lawsuit.getPowerOfAttorneyNumber() != null && !lawsuit.getPowerOfAttorneyNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم التوكيل:", lawsuit.getPowerOfAttorneyNumber());
        }
        return grid;
    }
    /**
     * The toggle flips visible and managed together, so collapsed content frees its space. The
     * arrow text shows the current state.
     */
    private VBox createCollapsibleSection(String title, VBox content) {
        VBox section = new VBox(10);
        section.getStyleClass().add("collapsible-section");
        HBox header = new HBox(10);
        header.getStyleClass().add("collapsible-header");
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("collapsible-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        Button toggleButton = new Button("▼");
        toggleButton.getStyleClass().add("toggle-button");
        header.getChildren().addAll(titleLabel, toggleButton);
        content.setVisible(true);
        content.setManaged(true);
        toggleButton.setOnAction(e -> {
            boolean isVisible = content.isVisible();
            content.setVisible(!isVisible);
            content.setManaged(!isVisible);
            toggleButton.setText(isVisible ? "▶" : "▼");
        });
        section.getChildren().addAll(header, content);
        return section;
    }
    /**
     * Puts the label in column 0 and the wrapping value in column 1. A blank value is shown as
     * "-".
     */
    private void addGridRow(GridPane grid, int rowIndex, String labelText, String valueText) {
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        Label value = new Label(valueText != null && !valueText.trim().isEmpty() ? valueText : "-");
        value.getStyleClass().add("grid-value");
        value.setWrapText(true);
        grid.add(label, 0, rowIndex);
        grid.add(value, 1, rowIndex);
    }
    /**
     * Lists sessions newest first; sessions with no date go last.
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
        sessionsHeader.getChildren().add(title);
        sessionsContainer.getChildren().add(sessionsHeader);
        List<JudicialSession> sessions = lawsuit.getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> sessionsContainer.getChildren().add(createSessionCard(session)));
        } else {
            sessionsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه القضية."));
        }
        return sessionsContainer;
    }
    /**
     * Investigations are fetched from the DAO when this box is built, not loaded in advance. A
     * SQLException shows an inline error label, and the rest of the card still builds.
     */
    private VBox createProsecutionInvestigationsBox(Lawsuit lawsuit) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("جلسات التحقيق");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        investigationsHeader.getChildren().add(title);
        investigationsContainer.getChildren().add(investigationsHeader);
        try {
            List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuit.getId());
            if (investigations != null && !investigations.isEmpty()) {
                investigations.stream()
                        .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(investigation -> investigationsContainer.getChildren().add(createInvestigationCard(investigation)));
            } else {
                investigationsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه القضية."));
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب جلسات التحقيق للقضية {}: {}", lawsuit.getId(), e.getMessage());
            investigationsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل جلسات التحقيق."));
        }
        return investigationsContainer;
    }
    /**
     * Police reports are also fetched at build time. They are sorted by report date with the
     * newest first and undated ones last, and a query failure shows an inline error label.
     */
    private VBox createPoliceReportsBox(Lawsuit lawsuit) {
        VBox reportsContainer = new VBox(10);
        reportsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox reportsHeader = new HBox(10);
        reportsHeader.setAlignment(Pos.CENTER_LEFT);
        reportsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("محاضر الشرطة");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        reportsHeader.getChildren().add(title);
        reportsContainer.getChildren().add(reportsHeader);
        try {
            List<PoliceReport> reports = legalDAO.getPoliceReportsByCaseId(lawsuit.getId());
            if (reports != null && !reports.isEmpty()) {
                reports.stream()
                        .sorted(Comparator.comparing(PoliceReport::getReportDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(report -> reportsContainer.getChildren().add(createPoliceReportCard(report)));
            } else {
                reportsContainer.getChildren().add(createPlaceholderLabel("لا توجد محاضر شرطة مسجلة لهذه القضية."));
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب محاضر الشرطة للقضية {}: {}", lawsuit.getId(), e.getMessage());
            reportsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل محاضر الشرطة."));
        }
        return reportsContainer;
    }
    /**
     * Uses the procedures loaded with the case, sorted by request date with the newest first and
     * undated ones last.
     */
    private VBox createExecutionProceduresBox(Lawsuit lawsuit) {
        VBox executionContainer = new VBox(10);
        executionContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox executionHeader = new HBox(10);
        executionHeader.setAlignment(Pos.CENTER_LEFT);
        executionHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        executionHeader.getChildren().add(title);
        executionContainer.getChildren().add(executionHeader);
        List<ExecutionProcedure> procedures = lawsuit.getExecutionProcedures();
        if (procedures != null && !procedures.isEmpty()) {
            procedures.stream()
                    .sorted(Comparator.comparing(ExecutionProcedure::getRequestDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(procedure -> executionContainer.getChildren().add(createExecutionProcedureCard(procedure)));
        } else {
            executionContainer.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه القضية."));
        }
        return executionContainer;
    }
    /**
     * Uses the tasks loaded with the case, sorted by created date with the newest first and
     * undated ones last.
     */
    private VBox createAdministrativeTasksBox(Lawsuit lawsuit) {
        VBox tasksContainer = new VBox(10);
        tasksContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox tasksHeader = new HBox(10);
        tasksHeader.setAlignment(Pos.CENTER_LEFT);
        tasksHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("المهام الإدارية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        tasksHeader.getChildren().add(title);
        tasksContainer.getChildren().add(tasksHeader);
        List<AdministrativeTask> tasks = lawsuit.getAdministrativeTasks();
        if (tasks != null && !tasks.isEmpty()) {
            tasks.stream()
                    .sorted(Comparator.comparing(AdministrativeTask::getCreatedDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(task -> tasksContainer.getChildren().add(createAdministrativeTaskCard(task)));
        } else {
            tasksContainer.getChildren().add(createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه القضية."));
        }
        return tasksContainer;
    }
    /**
     * Experts appear in the order the lawsuit returns them; no sorting is applied.
     */
    private VBox createExpertsBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        header.getChildren().add(title);
        container.getChildren().add(header);
        List<Expert> experts = lawsuit.getExperts();
        if (experts != null && !experts.isEmpty()) {
            experts.forEach(expert -> container.getChildren().add(createExpertCard(expert)));
        } else {
            container.getChildren().add(createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية."));
        }
        return container;
    }
    /**
     * Builds the counsel card with the name, plus the phone and address when they are non-blank. A
     * null counsel gives a placeholder.
     */
    private VBox createCounselBox(OpposingCounsel counsel) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("محامي الخصوم");
        title.getStyleClass().add("details-section-title");
        header.getChildren().add(title);
        container.getChildren().add(header);
        if (counsel == null) {
            container.getChildren().add(createPlaceholderLabel("لا يوجد محامي خصوم مسجل لهذه القضية."));
        } else {
            VBox counselCard = new VBox(8);
            counselCard.setPadding(new Insets(12));
            counselCard.getStyleClass().add("session-card");
            Label nameLabel = new Label("الاسم: " + (counsel.getName() != null ? counsel.getName() : "غير محدد"));
            nameLabel.getStyleClass().add("session-card-title");
            if (counsel.getPhone() != null && !counsel.getPhone().trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + counsel.getPhone());
                phoneLabel.getStyleClass().add("session-card-detail");
                counselCard.getChildren().add(phoneLabel);
            }
            if (counsel.getAddress() != null && !counsel.getAddress().trim().isEmpty()) {
                Label addressLabel = new Label("العنوان: " + counsel.getAddress());
                addressLabel.getStyleClass().add("session-card-detail");
                counselCard.getChildren().add(addressLabel);
            }
            // The name is inserted at index 0 after the optional lines are added, so it still
            // comes first.
            counselCard.getChildren().add(0, nameLabel);
            container.getChildren().add(counselCard);
        }
        return container;
    }
    /**
     * Hides the files box when no litigant is selected. Otherwise it works out the visibility in a
     * background task and applies it on the FX thread. A failure hides the box.
     */
    private void updateFileDisplayButtons() {
        if (selectedLitigant == null) {
            if (filesDisplayBox != null) {
                filesDisplayBox.setVisible(false);
                filesDisplayBox.setManaged(false);
            }
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                boolean hasAnyFiles = false;
                Platform.runLater(() -> {
                    if (filesDisplayBox != null) {
                        filesDisplayBox.setVisible(hasAnyFiles);
                        filesDisplayBox.setManaged(hasAnyFiles);
                    }
                });
            } catch (Exception e) {
                logger.error("Error updating file display buttons for litigant", e);
                Platform.runLater(() -> {
                    if (filesDisplayBox != null) {
                        filesDisplayBox.setVisible(false);
                        filesDisplayBox.setManaged(false);
                    }
                });
            }
        }, backgroundExecutor);
    }



    /**
     * Loads the selected litigant's cases and, for each case, its clients, litigants, counsel,
     * sessions, procedures, tasks and role maps, in parallel. It then sorts the cases and shows
     * the first one.
     */
    private void loadAndDisplayLitigantCases() {
        litigantCasesContainer.getChildren().clear();
        if (selectedLitigant == null) {
            litigantCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد خصم لعرض قضاياه."));
            selectedLitigantCases.clear();
            currentCaseDisplayIndex = -1;
            updateCaseNavigation();
            return;
        }
        ProgressIndicator caseLoadingIndicator = new ProgressIndicator();
        caseLoadingIndicator.setPrefSize(30, 30);
        // The litigant is captured so the completion can compare it by identity with the current
        // selection and drop results for an earlier one.
        final Litigant requestedLitigant = selectedLitigant;
        litigantCasesContainer.getChildren().add(caseLoadingIndicator);
        // The outer task runs on the common pool and starts eight sub-loads per case on
        // backgroundExecutor. Three cases give 24 parallel tasks.
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Lawsuit> cases = legalDAO.getCasesByLitigantId(requestedLitigant.getId());
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (Lawsuit lawsuit : cases) {
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            // Each sub-load catches its own SQLException and stores an empty list,
                            // empty map or null instead. One failed query leaves that part empty
                            // without failing the whole case list.
                            lawsuit.setClients(legalDAO.getClientsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClients(new ArrayList<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigants(legalDAO.getLitigantsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigants(new ArrayList<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setOpposingCounsel(legalDAO.getOpposingCounselByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setOpposingCounsel(null);
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setSessions(legalDAO.getSessionsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setSessions(new ArrayList<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExecutionProcedures(legalDAO.getExecutionProceduresByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load execution procedures for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExecutionProcedures(new ArrayList<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setAdministrativeTasks(legalDAO.getAdministrativeTasksByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load administrative tasks for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setAdministrativeTasks(new ArrayList<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClientRoles(legalDAO.loadClientRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load client roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClientRoles(new HashMap<>());
                        }
                    }, backgroundExecutor));
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigantRoles(legalDAO.loadLitigantRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigant roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigantRoles(new HashMap<>());
                        }
                    }, backgroundExecutor));
                }
                // Blocks the outer thread until every sub-load has finished, so the cases returned
                // are complete.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                // Sorts by year, newest first, with unknown years last, then by case number as
                // text. Year 2023 comes before 2022, and within a year "10" sorts before "9"
                // because strings compare character by character.
                cases.sort(Comparator.comparing(Lawsuit::getCaseYear, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber, Comparator.nullsLast(Comparator.naturalOrder())));
                return cases;
            } catch (SQLException e) {
                logger.error("Error loading cases for litigant {}: {}", selectedLitigant.getId(), e.getMessage());
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(cases -> {
            // Results for a litigant who is no longer selected are discarded.
            if (requestedLitigant != selectedLitigant) {
                return;
            }
            litigantCasesContainer.getChildren().clear();
            // The new list replaces the old one. The first case is shown, or a placeholder when
            // there are none.
            selectedLitigantCases = cases;
            if (selectedLitigantCases.isEmpty()) {
                litigantCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الخصم."));
                currentCaseDisplayIndex = -1;
            } else {
                currentCaseDisplayIndex = 0;
                displayCaseByIndex(0);
            }
            updateCaseNavigation();
        }, Platform::runLater).exceptionally(throwable -> {
            // The failure path also checks that the selection has not changed. It shows an alert
            // and a placeholder, and resets the list and the index so navigation hides.
            Platform.runLater(() -> {
                if (requestedLitigant != selectedLitigant) {
                    return;
                }
                litigantCasesContainer.getChildren().clear();
                showErrorAlert("خطأ تحميل القضايا", "فشل تحميل قضايا الخصم: " + throwable.getMessage());
                litigantCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                selectedLitigantCases.clear();
                currentCaseDisplayIndex = -1;
                updateCaseNavigation();
            });
            return null;
        });
    }
    /**
     * Reads the index of the last visible cell from the list's virtual flow through reflection.
     * When that fails, it returns the smaller of the last row index and 20: with 10 rows that is
     * 9, and with 40 rows it is 20.
     */
    private int getLastVisibleIndex() {
        try {
            Node virtualFlow = litigantListView.lookup(".virtual-flow");
            if (virtualFlow != null) {
                Method method = virtualFlow.getClass().getMethod("getLastVisibleCell");
                method.setAccessible(true);
                Object cell = method.invoke(virtualFlow);
                if (cell != null) {
                    Method indexMethod = cell.getClass().getMethod("getIndex");
                    indexMethod.setAccessible(true);
                    return (Integer) indexMethod.invoke(cell);
                }
            }
        } catch (Exception e) {
            // reflection not available; fall back to the estimate below
        }
        return Math.min(displayedLitigants.size() - 1, 20);
    }
    /**
     * Returns the cached image for this path and size while it is still alive; otherwise it loads
     * the resource scaled to size × size and caches it. A missing resource returns null and is not
     * cached, so it is looked up and logged again on each call.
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
            // Decodes straight to the requested size, keeping the aspect ratio and smoothing the
            // scaling.
            Image image = new Image(stream, size, size, true, true);
            imageCache.put(cacheKey, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Shows a right-to-left alert and waits for it to close. It is modal to this window when the
     * window is known, and modal to the whole application otherwise. showAndWait must run on the
     * FX thread, which is why background callers post it with runLater.
     */
    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        alert.showAndWait();
    }
    /**
     * Each wrapper fixes the alert type and the header text for its kind of message; the title and
     * the content come from the caller.
     */
    private void showErrorAlert(String title, String content) { showAlert(Alert.AlertType.ERROR, title, "خطأ", content); }
    private void showWarningAlert(String title, String content) { showAlert(Alert.AlertType.WARNING, title, "تنبيه", content); }
    private void showSuccessAlert(String title, String content) { showAlert(Alert.AlertType.INFORMATION, title, "نجاح", content); }
    /**
     * Same owner and modality rules as showAlert. It returns the button that closed the dialog, or
     * an empty Optional when none did.
     */
    private Optional<ButtonType> showConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        return alert.showAndWait();
    }
    /**
     * The title shows the formatted session date or the fallback text; the body holds a fixed
     * descriptive label.
     */
    private Node createSessionCard(JudicialSession session) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label sessionLabel = new Label("جلسة " + (session.getDate() != null ? DateManager.getInstance().formatDate(session.getDate()) : "غير محدد"));
        sessionLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(sessionLabel, Priority.ALWAYS);
        header.getChildren().add(sessionLabel);
        VBox details = new VBox(5);
        Label infoLabel = new Label("جلسة قضائية");
        infoLabel.getStyleClass().add("session-card-detail");
        details.getChildren().add(infoLabel);
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * The header shows the local prosecution number and the date, each with a fallback. The result
     * line appears only when it is non-blank.
     */
    private Node createInvestigationCard(ProsecutionInvestigation investigation) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label investigationLabel = new Label("تحقيق رقم: " + (investigation.getProsecutionLocalNumber() != null ? investigation.getProsecutionLocalNumber() : "غير محدد"));
        investigationLabel.getStyleClass().add("session-card-title");
        Label dateLabel = new Label(investigation.getInvestigationDate() != null ?
                DateManager.getInstance().formatDate(investigation.getInvestigationDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");
        header.getChildren().addAll(investigationLabel, dateLabel);
        VBox details = new VBox(5);
        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            Label resultLabel = new Label("النتيجة: " + investigation.getInvestigationResult());
            resultLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(resultLabel);
        }
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * The header shows the report number and date, each with a fallback, above a fixed descriptive
     * label.
     */
    private Node createPoliceReportCard(PoliceReport report) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label reportLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "غير محدد"));
        reportLabel.getStyleClass().add("session-card-title");
        Label dateLabel = new Label(report.getReportDate() != null ?
                DateManager.getInstance().formatDate(report.getReportDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");
        header.getChildren().addAll(reportLabel, dateLabel);
        VBox details = new VBox(5);
        Label infoLabel = new Label("محضر شرطة");
        infoLabel.getStyleClass().add("session-card-detail");
        details.getChildren().add(infoLabel);
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * The title uses the procedure's id, with the request date beside it. The type line appears
     * only when it is non-blank, above a fixed descriptive label.
     */
    private Node createExecutionProcedureCard(ExecutionProcedure procedure) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label procedureLabel = new Label("طلب تنفيذ: " + procedure.getId());
        procedureLabel.getStyleClass().add("session-card-title");
        Label dateLabel = new Label(procedure.getRequestDate() != null ?
                DateManager.getInstance().formatDate(procedure.getRequestDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");
        header.getChildren().addAll(procedureLabel, dateLabel);
        VBox details = new VBox(5);
        if (procedure.getProcedureType() != null && !procedure.getProcedureType().trim().isEmpty()) {
            Label typeLabel = new Label("النوع: " + procedure.getProcedureType());
            typeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(typeLabel);
        }
        Label infoLabel = new Label("إجراء تنفيذ");
        infoLabel.getStyleClass().add("session-card-detail");
        details.getChildren().add(infoLabel);
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * The title falls back to a fixed text when the task has none. Type and status lines appear
     * only when they are non-blank.
     */
    private Node createAdministrativeTaskCard(AdministrativeTask task) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label taskLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة غير مسماة");
        taskLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(taskLabel, Priority.ALWAYS);
        header.getChildren().add(taskLabel);
        VBox details = new VBox(5);
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label typeLabel = new Label("النوع: " + task.getTaskType());
            typeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(typeLabel);
        }
        if (task.getStatus() != null && !task.getStatus().trim().isEmpty()) {
            Label statusLabel = new Label("الحالة: " + task.getStatus());
            statusLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(statusLabel);
        }
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * The name falls back to a fixed text. Specialisation and phone lines appear only when they
     * are non-blank.
     */
    private Node createExpertCard(Expert expert) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(expert.getName() != null ? expert.getName() : "خبير غير مسمى");
        nameLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        header.getChildren().add(nameLabel);
        VBox details = new VBox(5);
        if (expert.getSpecialization() != null && !expert.getSpecialization().trim().isEmpty()) {
            Label specializationLabel = new Label("التخصص: " + expert.getSpecialization());
            specializationLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(specializationLabel);
        }
        if (expert.getPhoneNumber() != null && !expert.getPhoneNumber().trim().isEmpty()) {
            Label phoneLabel = new Label("الهاتف: " + expert.getPhoneNumber());
            phoneLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(phoneLabel);
        }
        card.getChildren().addAll(header, new Separator(), details);
        return card;
    }
    /**
     * Builds one card per cell, with name, phone and type rows, once in the constructor.
     * updateItem reuses those nodes, refilling their text and icons for each litigant the cell
     * shows.
     */
    private class LitigantListCell extends ListCell<Litigant> {
        private final VBox card = new VBox(5);
        private final Label nameLabel = new Label();
        private final Label phoneLabel = new Label();
        private final Label typeLabel = new Label();
        private final ImageView nameIcon;
        private final ImageView phoneIcon;
        private final ImageView typeIcon;
        public LitigantListCell() {
            card.getStyleClass().add("litigant-card");
            nameLabel.getStyleClass().add("litigant-card-name");
            phoneLabel.getStyleClass().add("litigant-card-phone");
            typeLabel.getStyleClass().add("litigant-card-type");
            nameIcon = new ImageView();
            nameIcon.setFitWidth(ICON_SIZE_SMALL);
            nameIcon.setFitHeight(ICON_SIZE_SMALL);
            phoneIcon = new ImageView();
            phoneIcon.setFitWidth(ICON_SIZE_SMALL);
            phoneIcon.setFitHeight(ICON_SIZE_SMALL);
            typeIcon = new ImageView();
            typeIcon.setFitWidth(ICON_SIZE_SMALL);
            typeIcon.setFitHeight(ICON_SIZE_SMALL);
            HBox nameBox = new HBox(8, nameIcon, nameLabel);
            nameBox.setAlignment(Pos.CENTER_LEFT);
            HBox phoneBox = new HBox(8, phoneIcon, phoneLabel);
            phoneBox.setAlignment(Pos.CENTER_LEFT);
            HBox typeBox = new HBox(8, typeIcon, typeLabel);
            typeBox.setAlignment(Pos.CENTER_LEFT);
            card.getChildren().addAll(nameBox, phoneBox, typeBox);
        }
        @Override
        protected void updateItem(Litigant litigant, boolean empty) {
            super.updateItem(litigant, empty);
            // Empty or recycled-to-empty cells drop their graphic so no previous litigant's card
            // stays visible.
            if (empty || litigant == null) {
                setGraphic(null);
            } else {
                nameLabel.setText(litigant.getName() + " (خصم)");
                nameIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "litigant.png", ICON_SIZE_SMALL));
                phoneIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "phone.png", ICON_SIZE_SMALL));
                phoneLabel.setText(getDisplayValue(litigant.getPhone(), "لا يوجد رقم هاتف"));
                String litigantType = litigant.getLitigantType();
                // The type value that shows the commercial register in the details pane picks the
                // company icon; any other type, including null, gets the person icon.
                if ("شركة".equals(litigantType)) {
                    typeIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "company.png", ICON_SIZE_SMALL));
                } else {
                    typeIcon.setImage(loadImageForIcon(ICON_PATH_PREFIX + "person.png", ICON_SIZE_SMALL));
                }
                typeLabel.setText("النوع: " + getDisplayValue(litigantType, "غير محدد"));
                setGraphic(card);
            }
        }
    }
}
