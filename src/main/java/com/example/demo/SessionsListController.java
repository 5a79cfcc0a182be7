/*
 * Runs a JavaFX screen that lists judicial sessions in one of two views: cards grouped under date
 * headers in a scroll pane, or rows in a table. From this screen the user can add, edit, delete
 * and inspect sessions and build a PDF report for a date range. Card loads go through
 * loadAndDisplayFilteredSessions, which stores the filter type and search term in fields, resets
 * paging and the caches, and renders page 0 from fetchSessionPage. Scrolling near the bottom then
 * calls loadMoreSessions for later pages of the same filter. Lawsuits and litigation stages are
 * cached per load in two maps that card building, table cells and the stage filter all read. After
 * a save or delete, refreshSessionDisplay runs the active filter again.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.StageType;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.PDFReportGenerator;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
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
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps all screen state in instance fields, so one controller instance serves one loaded screen.
 * Most DAO calls and scene-graph changes happen either directly in event handlers or in runnables
 * posted with Platform.runLater, so they all run on the JavaFX application thread.
 */
public class SessionsListController {
    private static final Logger logger = LoggerFactory.getLogger(SessionsListController.class);

    @FXML private Label sessionCountLabel;
    @FXML private Button backButton;
    @FXML private Button addSessionButton;
    @FXML private Button generateReportButton;
    /**
     * The five preset filter buttons. setActiveFilterButton restyles all five together, so only
     * one of them looks active at a time.
     */
    @FXML private Button todayButton;
    @FXML private Button upcomingButton;
    @FXML private Button allButton;
    @FXML private Button tomorrowButton;
    @FXML private Button yesterdayButton;
    /**
     * The Enter handler and the FXML key handler both read this field; handleSessionSearch trims
     * the text before using it.
     */
    @FXML private TextField searchField;
    /**
     * Paging past page 0 depends on this pane. Its vvalue listener is the only caller of
     * loadMoreSessions, so without the pane the list stops after the first page.
     */
    @FXML private ScrollPane sessionsScrollPane;

    /**
     * Starts hidden and unmanaged, so it takes no layout space until toggleAdvancedFilters shows
     * it.
     */
    @FXML private VBox advancedFiltersPanel;
    @FXML private Button advancedFilterButton;
    /**
     * Each of these combo boxes starts with a placeholder item meaning "no filter".
     * applyAdvancedFilters compares against that exact text, and clearAdvancedFilters restores it.
     */
    @FXML private ComboBox<String> sessionTypeFilter;
    @FXML private ComboBox<String> courtFilter;
    @FXML private ComboBox<String> caseYearFilter;
    @FXML private ComboBox<String> stageTypeFilter;
    /**
     * Any value chosen in these pickers is put into currentAdvancedFilters and later cast to
     * LocalDate. Both bounds are inclusive.
     */
    @FXML private HijriDatePicker sessionDateFromFilter;
    @FXML private HijriDatePicker sessionDateToFilter;
    @FXML private HijriDatePicker nextSessionDateFromFilter;
    @FXML private HijriDatePicker nextSessionDateToFilter;
    @FXML private Button clearFiltersButton;
    @FXML private Button applyFiltersButton;

    /**
     * These two inline styles replace a button's whole style string when setActiveFilterButton
     * switches the highlight.
     */
    private final String activeFilterStyle = "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 16px; -fx-padding: 8 12; -fx-background-radius: 4;";
    private final String inactiveFilterStyle = "-fx-background-color: #e9ecef; -fx-text-fill: #495057; -fx-font-size: 16px; -fx-padding: 8 12; -fx-background-radius: 4;";
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Every database read and write on this screen goes through this single DAO, which is created
     * together with the controller.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Number of rows per page. The offset is page * PAGE_SIZE, so page 2 starts at row 40. A page
     * that returns fewer than 20 rows marks the end of the data.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Zero-based index of the most recently requested page. Each new filter load resets it to 0,
     * and loadMoreSessions increments it before fetching.
     */
    private int currentPage = 0;
    /**
     * Stops the scroll listener from queueing a second page while one is pending. It is set true
     * before the work is posted and cleared in that work's finally block.
     */
    private boolean isLoading = false;
    /**
     * Becomes false after a short page, an empty page or a database error. It then blocks further
     * scroll loads until the next filter load sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * The loading indicator's visible and managed properties are bound to this property, so the
     * indicator appears and takes space only while it is true.
     */
    private final SimpleBooleanProperty loadingProperty = new SimpleBooleanProperty(false);
    /**
     * Holds one of all, today, tomorrow, yesterday, upcoming, search or advanced. Paging, the
     * table load, the count and the refresh all switch on it, and any other value is handled like
     * all.
     */
    private String currentFilterType = "all";
    /**
     * Holds the trimmed search term while the filter is search. Every other filter passes an empty
     * string here.
     */
    private String currentSearchTerm = "";
    private boolean advancedFiltersVisible = false;
    /**
     * Keys are sessionType, court, caseYear, stageType and four date-range keys. Values are
     * Strings or LocalDates. applyAdvancedFilters rebuilds the map from the controls, and an empty
     * map lets every session through.
     */
    private Map<String, Object> currentAdvancedFilters = new HashMap<>();

    /**
     * Running number shown on each card. It continues across pages and restarts at 1 on each
     * filter load, so a second page of 20 cards is numbered 21 to 40.
     */
    private int currentSerialNumber = 1;
    private Lawsuit currentlyDisplayedLawsuit;
    /**
     * Maps lawsuit id to lawsuit. Card creation fills it with computeIfAbsent and the table load
     * with put, and each filter load clears it. A lookup that yields null stores nothing, so the
     * next card retries it.
     */
    private final Map<Integer, Lawsuit> lawsuitCache = new HashMap<>();
    /**
     * Maps stage id to stage. getStageDisplayName is its only writer; the table's case-number
     * column and the stage filter read it afterwards.
     */
    private final Map<Integer, LitigationStage> stageCache = new HashMap<>();

    /**
     * One indicator node that is removed and re-added around each render, so it stays the last
     * child of sessionsContainer.
     */
    private Node loadingIndicator;
    /**
     * Maps a date to the section box already on screen for it. A later page with the same date
     * appends to that box instead of adding a second header. Null dates use the key 1900-01-01.
     */
    private Map<LocalDate, VBox> dateSectionNodes = new LinkedHashMap<>();

    // Table View specific variables
    private boolean isTableViewMode = false;
    @FXML private TableView<JudicialSession> sessionsTableView;
    @FXML private Button viewModeToggleButton;
    /**
     * The two alternative panes. toggleViewMode flips both visible and managed, so the hidden pane
     * takes no layout space.
     */
    @FXML private VBox cardsView;
    @FXML private VBox tableView;

    // FXID from FXML
    @FXML private TableColumn<JudicialSession, String> sessionIdColumn;
    @FXML private TableColumn<JudicialSession, String> caseNumberColumn;
    @FXML private TableColumn<JudicialSession, String> courtColumn;
    @FXML private TableColumn<JudicialSession, String> sessionDateColumn;
    @FXML private TableColumn<JudicialSession, String> sessionTypeColumn;
    @FXML private TableColumn<JudicialSession, String> decisionColumn;
    @FXML private TableColumn<JudicialSession, String> prevDecisionColumn;
    @FXML private TableColumn<JudicialSession, String> nextSessionColumn;
    @FXML private TableColumn<JudicialSession, String> notesColumn;
    @FXML private TableColumn<JudicialSession, String> stageTypeColumn;
    @FXML private TableColumn<JudicialSession, Void> actionsColumn;

    /**
     * Holds date headers, date sections, the loading indicator or a placeholder. Its scene's
     * window is used as the owner for this screen's dialogs and alerts.
     */
    @FXML private VBox sessionsContainer;

    // --- Style Constants ---
    private static final String STAGE_BADGE_STYLE = "-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; -fx-font-size: 13px; -fx-font-weight: bold; -fx-padding: 2 8; -fx-background-radius: 10;";
    /**
     * Base style for detailed cards. Hover effects append to it, and the basic card appends a
     * yellow border that overrides its border color.
     */
    private static final String CARD_STYLE = "-fx-background-color: -bg-card; -fx-background-radius: 8px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 15px; -fx-effect: -shadow-sm; -fx-cursor: hand; -fx-min-height: 150px; -fx-spacing: 10px;";
    private static final String DATE_HEADER_STYLE = "-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary; -fx-background-color: linear-gradient(to right, -bg-main, -bg-card); -fx-background-radius: 6px; -fx-padding: 10 20; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 6px; -fx-effect: -shadow-sm;";
    /**
     * At most one progress window exists at a time; showProgressDialog closes the previous one
     * before creating another.
     */
    private Stage progressDialog;
    /**
     * Builds the stage label: the stage type name, then " - number" and "/year" when the stage has
     * a case number. For example, type X, number 15, year 2023 gives "X - 15/2023". An id of 0 or
     * below, or a failed lookup, gives a fixed primary-stage label. The lookup also fills
     * stageCache, which other methods rely on.
     */
    private String getStageDisplayName(int stageId) {
        if (stageId <= 0) return "ابتدائي";
        // A SQLException becomes a null result. HashMap.computeIfAbsent records nothing for null,
        // so a failed stage is queried again on the next call instead of being cached as missing.
        LitigationStage stage = stageCache.computeIfAbsent(stageId, id -> {
            try {
                return legalDAO.getLitigationStageById(id);
            } catch (SQLException e) {
                return null;
            }
        });
        if (stage == null) return "ابتدائي";
        StringBuilder sb = new StringBuilder(stage.getStageTypeName());
        // The year is added only together with a case number. A stage with a year but no number
        // shows just its type name.
        if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
            sb.append(" - ").append(stage.getCaseNumber());
            if (stage.getCaseYear() != null) sb.append("/").append(stage.getCaseYear());
        }
        return sb.toString();
    }

    /**
     * FXMLLoader calls this after injecting the fields. The loading indicator has to exist and the
     * buttons, search field and scroll pane have to be wired before filterSessionsShowAll runs,
     * because that first load uses all of them.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing SessionsListController...");
        // Only this layout setup checks sessionsContainer for null; later methods use it directly.
        if (sessionsContainer != null) {
            sessionsContainer.setFillWidth(true); // Make cards fill the container width
            sessionsContainer.setSpacing(20); // Space between date headers
            sessionsContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
            sessionsContainer.setMaxWidth(Double.MAX_VALUE);
            sessionsContainer.setMinHeight(Region.USE_PREF_SIZE);
        }loadingIndicator = createLoadingIndicator();
        // Each preset button calls its filter method, and each filter method ends in
        // loadAndDisplayFilteredSessions.
        setupFilterButtons();
        setupSearchFieldListener();
        // Fills the combo boxes and queues the dynamic options before the first load is posted.
        setupAdvancedFilters();
        setupScrollListener();
        // Setup view mode toggle and table view
        setupViewModeToggle();
        setupTableView();
        // Initial filter will trigger loading
        filterSessionsShowAll();
        logger.info("SessionsListController initialization completed.");
    }

    /**
     * Renders one page. Sessions are sorted newest first with null dates last, grouped by date in
     * that order, and placed under each date's header, creating a new section only for a date not
     * already on screen. Serial numbers follow this order. If a page ends with 4 March and the
     * next page starts with 4 March, the new cards join the existing 4 March section.
     */
    private void addSessionsToView(List<JudicialSession> sessionsToAdd) {
        logger.info("Adding " + sessionsToAdd.size() + " sessions to view.");
        // An empty page returns before touching the container, so the loading indicator stays as
        // it was.
        if (sessionsToAdd.isEmpty()) {
            logger.info("No sessions to add.");
            return;
        }

        // Sort sessions by date descending (most recent first)
        sessionsToAdd.sort(Comparator.comparing(JudicialSession::getDate,
                Comparator.nullsLast(Comparator.reverseOrder())));

        // The indicator is removed first so new headers and sections go after the existing
        // content, and it is re-added at the end to stay last.
        sessionsContainer.getChildren().remove(loadingIndicator);

        // Group sessions by date
        Map<LocalDate, List<JudicialSession>> sessionsByDate = sessionsToAdd.stream()
                .collect(Collectors.groupingBy(
                        session -> session.getDate() != null ? session.getDate() : LocalDate.of(1900, 1, 1),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));

        // The grouping map above sends null dates to 1900-01-01 because Collectors.groupingBy
        // rejects null keys; addDateHeaderToContainer recognizes that date. The LinkedHashMap
        // keeps the newest-first order of the sort.
        for (Map.Entry<LocalDate, List<JudicialSession>> entry : sessionsByDate.entrySet()) {
            LocalDate sessionDate = entry.getKey();
            List<JudicialSession> sessionsForDate = entry.getValue();

            // A date found in dateSectionNodes already has a header from an earlier page.
            if (!dateSectionNodes.containsKey(sessionDate)) {
                // Add date header
                addDateHeaderToContainer(sessionDate);

                // Create container for this date's sessions
                VBox dateSessionsContainer = new VBox(10);
                dateSessionsContainer.setAlignment(Pos.CENTER_LEFT);
                dateSessionsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                dateSessionsContainer.setFillWidth(true);
                dateSessionsContainer.setMaxWidth(Double.MAX_VALUE);
                dateSessionsContainer.setStyle("-fx-padding: 0 20 20 20;");

                // Add session cards for this date
                for (JudicialSession session : sessionsForDate) {
                    // The counter advances even if createSessionCard returns null, which happens
                    // only for a null session.
                    VBox sessionCard = createSessionCard(session, currentSerialNumber++);
                    if (sessionCard != null) {
                        dateSessionsContainer.getChildren().add(sessionCard);
                    }
                }

                // Add the date container to the main container
                sessionsContainer.getChildren().add(dateSessionsContainer);
                // Registering the section lets the next page append to it.
                dateSectionNodes.put(sessionDate, dateSessionsContainer);
            } else {
                // Date section already exists, add sessions to existing container
                VBox existingContainer = dateSectionNodes.get(sessionDate);
                for (JudicialSession session : sessionsForDate) {
                    VBox sessionCard = createSessionCard(session, currentSerialNumber++);
                    if (sessionCard != null) {
                        existingContainer.getChildren().add(sessionCard);
                    }
                }
            }
        }

        // Add loading indicator back if there's more data
        if (hasMoreData && !sessionsContainer.getChildren().contains(loadingIndicator)) {
            // The indicator may be re-added here after the last page, but the caller then sets
            // loadingProperty to false, which hides it and removes it from layout.
            sessionsContainer.getChildren().add(loadingIndicator);
        }
    }
    /**
     * Resolves the session's lawsuit through lawsuitCache. It builds the detailed card when the
     * lawsuit is found and the yellow-bordered basic card when it is not, then applies the same
     * width and margin settings to both kinds.
     */
    private VBox createSessionCard(JudicialSession session, int serialNumber) {
        if (session == null) return null;

        // Fetch lawsuit data if needed
        Lawsuit lawsuit = lawsuitCache.computeIfAbsent(session.getLawsuitId(), id -> {
            // Lawsuit ids of 0 or below skip the database and yield null, so such sessions get the
            // basic card.
            if (id > 0) {
                try {
                    return legalDAO.getLawsuitById(id);
                } catch (SQLException e) {
                    logger.error("Error fetching lawsuit " + id + ": " + e.getMessage());
                    return null;
                }
            }
            return null;
        });

        VBox sessionCard = lawsuit != null
                ? createCompactSessionCard(session, lawsuit, serialNumber)
                : createBasicSessionCard(session, serialNumber);

        // Ensure the card is properly aligned within its container
        sessionCard.setAlignment(Pos.CENTER_RIGHT);
        // These settings run after the card builders, so they decide the final alignment and
        // orientation of both card kinds.
        sessionCard.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        sessionCard.setMaxWidth(Double.MAX_VALUE);
        sessionCard.setPrefWidth(Region.USE_COMPUTED_SIZE);
        sessionCard.setMinHeight(Region.USE_PREF_SIZE);

        // Adds 5 px above and below, on top of the 10 px spacing of the date section box.
        VBox.setMargin(sessionCard, new Insets(5, 0, 5, 0));
        VBox.setVgrow(sessionCard, Priority.NEVER);

        return sessionCard;
    }
    /**
     * Adds the header as a direct child of sessionsContainer. The date's section box is added
     * after it as a sibling, not nested inside it. The 1900-01-01 sentinel and null both get the
     * no-date header text.
     */
    private void addDateHeaderToContainer(LocalDate date) {
        String headerText;
        if (date != null && !date.equals(LocalDate.of(1900, 1, 1))) {
            headerText = DateManager.getInstance().formatDate(date);
        } else {
            headerText = "جلسات بدون تاريخ محدد";
        }

        Label dateHeader = new Label(headerText);
        dateHeader.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary; " +
                "-fx-background-color: linear-gradient(to right, -bg-main, -bg-card); " +
                "-fx-background-radius: 6px; -fx-padding: 10 20; " +
                "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 6px; " +
                "-fx-effect: -shadow-sm;");

        dateHeader.setMaxWidth(Double.MAX_VALUE);
        dateHeader.setAlignment(Pos.CENTER_LEFT);
        dateHeader.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        VBox.setMargin(dateHeader, new Insets(20, 0, 10, 0));

        sessionsContainer.getChildren().add(dateHeader);
    }
    /**
     * Child order is fixed: main info row, then the decision, previous decision and notes boxes
     * (each only when non-blank), the attachments box (only when there are attachments), then the
     * buttons. Loading attachments costs one DAO query per card.
     */
    private VBox createCompactSessionCard(JudicialSession session, Lawsuit lawsuit, int serialNumber) {
        VBox card = new VBox(10);
        card.setStyle(CARD_STYLE);
        card.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setMaxWidth(Double.MAX_VALUE);

        // Ensure proper card size
        card.setMinHeight(150);
        card.setPrefHeight(Region.USE_COMPUTED_SIZE);
        card.setFillWidth(true);

        // Main session info row
        HBox mainInfo = createComprehensiveMainInfo(session, lawsuit, serialNumber);
        card.getChildren().add(mainInfo);

        // Session decision (full width)
        if (session.getDecision() != null && !session.getDecision().trim().isEmpty()) {
            // The last two arguments are CSS looked-up colors for background and border. The
            // border color also colors the title.
            VBox decisionBox = createDecisionBox("قرار الجلسة:", session.getDecision(),
                    "-status-success-bg", "-status-success-strong");
            card.getChildren().add(decisionBox);
        }

        // Previous decision (full width)
        if (session.getPreviousSessionDecision() != null && !session.getPreviousSessionDecision().trim().isEmpty()) {
            VBox prevDecisionBox = createDecisionBox("قرار الجلسة السابقة:", session.getPreviousSessionDecision(),
                    "-status-warning-bg", "-status-warning-strong");
            card.getChildren().add(prevDecisionBox);
        }

        // Notes (full width)
        if (session.getNotes() != null && !session.getNotes().trim().isEmpty()) {
            VBox notesBox = createDecisionBox("ملاحظات:", session.getNotes(),
                    "-status-danger-bg", "-status-danger-strong");
            card.getChildren().add(notesBox);
        }

        // Attachments
        VBox attachmentsBox = createAttachmentsBoxForSession(session);
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        // Action buttons
        HBox compactButtons = createCompactButtons(session, lawsuit);
        card.getChildren().add(compactButtons);

        // Called after the card's style is set, so the hover code saves CARD_STYLE as the style to
        // restore.
        addCardHoverEffects(card);

        // Card click handler
        card.setOnMouseClicked(event -> {
            // A single click on the card opens the session dialog. Clicks inside the attachments
            // box are consumed there and do not reach this handler.
            if (event.getClickCount() == 1) {
                openSessionDetailsDialog(session);
            }
        });

        return card;
    }

    /**
     * Builds three columns that share extra width: case data, session date and type, and
     * next-session date. The case number and court come from the session's stage when it has them,
     * otherwise from the lawsuit.
     */
    private HBox createComprehensiveMainInfo(JudicialSession session, Lawsuit lawsuit, int serialNumber) {
        HBox mainInfo = new HBox(15);
        mainInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        mainInfo.setAlignment(Pos.CENTER_RIGHT);
        mainInfo.setMaxWidth(Double.MAX_VALUE);

        // Case info with better formatting
        VBox caseInfo = new VBox(4);
        caseInfo.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        caseInfo.setAlignment(Pos.TOP_RIGHT);

        // Get the correct stage info for accurate case number. The label lookup fills stageCache.
        getStageDisplayName(session.getStageId());
        LitigationStage sessionStage = session.getStageId() > 0 ?
                stageCache.get(session.getStageId()) : null;

        // Use stage case number if available, otherwise lawsuit case number
        String caseDisplay;
        // A stage with number 7 and year 2024 shows 7/2024. A stage without a number falls back to
        // the lawsuit: number 120 with year 0 shows 120, because a lawsuit year of 0 counts as
        // missing, while a stage year is checked only for null.
        if (sessionStage != null && sessionStage.getCaseNumber() != null && !sessionStage.getCaseNumber().trim().isEmpty()) {
            caseDisplay = sessionStage.getCaseNumber();
            if (sessionStage.getCaseYear() != null) {
                caseDisplay += "/" + sessionStage.getCaseYear();
            }
        } else {
            caseDisplay = lawsuit.getCaseNumber();
            if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                caseDisplay += "/" + lawsuit.getCaseYear();
            }
        }

        Label caseLabel = new Label("القضية: " + caseDisplay);
        caseLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        // Same rule for the court: use the stage's court when it is non-blank, otherwise the
        // lawsuit's court, otherwise a fixed placeholder.
        String courtDisplay = (sessionStage != null && sessionStage.getCourtName() != null && !sessionStage.getCourtName().trim().isEmpty())
                ? sessionStage.getCourtName()
                : getOrDefault(lawsuit.getCourtName(), "غير محددة");
        Label courtLabel = new Label("المحكمة: " + courtDisplay);
        courtLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary;");

        // Shows the running position in the list (currentSerialNumber), not the session's database
        // id.
        Label sessionIdLabel = new Label("التسلسل: " + serialNumber);
        sessionIdLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-muted; -fx-font-style: italic;");

        // Stage type label
        Label stageLabel = new Label(getStageDisplayName(session.getStageId()));
        stageLabel.setStyle(STAGE_BADGE_STYLE);

        caseInfo.getChildren().addAll(caseLabel, courtLabel, sessionIdLabel, stageLabel);

        // Session info
        VBox sessionInfo = new VBox(4);
        sessionInfo.setAlignment(Pos.TOP_RIGHT);

        // With a time set, the text is the formatted date followed by the 12-hour time in
        // brackets, for example 9:30 with the morning marker.
        String dateText = session.getDate() != null ? DateManager.getInstance().formatDate(session.getDate()) : "غير محدد";

        // Add time information if available
        if (session.getSessionTime() != null) {
            dateText += " (" + formatSessionTime(session.getSessionTime()) + ")";
        }

        Label dateLabel = new Label("تاريخ الجلسة: " + dateText);
        dateLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -status-success-strong; -fx-font-weight: bold;");

        // Added before the date label, so the type appears first in the column when present.
        if (session.getType() != null && !session.getType().trim().isEmpty()) {
            Label typeLabel = new Label("نوع الجلسة: " + session.getType());
            typeLabel.setStyle("-fx-font-size: 15px; -fx-text-fill: -secondary-color; -fx-font-weight: 500;");
            sessionInfo.getChildren().add(typeLabel);
        }

        sessionInfo.getChildren().addAll(dateLabel);

        // Next session info with better styling
        VBox nextSessionInfo = new VBox(4);
        nextSessionInfo.setAlignment(Pos.TOP_RIGHT);

        // Without a next date, an italic muted line takes the place of the heading and value.
        if (session.getNextSessionDate() != null) {
            Label nextDateLabel = new Label("الجلسة القادمة:");
            nextDateLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

            Label nextDateValue = new Label(DateManager.getInstance().formatDate(session.getNextSessionDate()));
            nextDateValue.setStyle("-fx-font-size: 16px; -fx-text-fill: -status-warning-strong; -fx-font-weight: bold;");

            nextSessionInfo.getChildren().addAll(nextDateLabel, nextDateValue);
        } else {
            Label noNextSession = new Label("لا توجد جلسة قادمة");
            noNextSession.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-muted; -fx-font-style: italic;");
            nextSessionInfo.getChildren().add(noNextSession);
        }

        HBox.setHgrow(caseInfo, Priority.ALWAYS);
        HBox.setHgrow(sessionInfo, Priority.ALWAYS);
        HBox.setHgrow(nextSessionInfo, Priority.ALWAYS);

        mainInfo.getChildren().addAll(caseInfo, sessionInfo, nextSessionInfo);
        return mainInfo;
    }

    /**
     * Builds a titled box for long text. The content label wraps and spans the full width, so long
     * decisions grow the card's height instead of being cut off.
     */
    private VBox createDecisionBox(String title, String content, String bgColor, String borderColor) {
        VBox decisionBox = new VBox(6);
        decisionBox.setAlignment(Pos.TOP_RIGHT);
        decisionBox.setMaxWidth(Double.MAX_VALUE);
        decisionBox.setStyle("-fx-background-color: " + bgColor + "; -fx-background-radius: 6px; " +
                "-fx-border-color: " + borderColor + "; -fx-border-width: 1px; -fx-border-radius: 6px; " +
                "-fx-padding: 10px;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + borderColor + ";");

        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setMaxWidth(Double.MAX_VALUE);
        contentLabel.setWrapText(true);

        decisionBox.getChildren().addAll(titleLabel, contentLabel);
        return decisionBox;
    }

    /**
     * Each handler captures this card's session and lawsuit. Details opens the full case window,
     * edit opens the form, and delete asks for confirmation first.
     */
    private HBox createCompactButtons(JudicialSession session, Lawsuit lawsuit) {
        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_LEFT);
        buttons.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        Button detailsBtn = new Button("تفاصيل");
        detailsBtn.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        detailsBtn.setOnAction(e -> openLawsuitDetailsView(lawsuit.getId()));

        Button editBtn = new Button("تعديل");
        editBtn.setStyle("-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        editBtn.setOnAction(e -> handleEditSession(session, lawsuit));

        Button deleteBtn = new Button("حذف");
        deleteBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        deleteBtn.setOnAction(e -> handleDeleteSession(session));

        buttons.getChildren().addAll(detailsBtn, editBtn, deleteBtn);
        return buttons;
    }

    private void setupViewModeToggle() {
        if (viewModeToggleButton != null) {
            viewModeToggleButton.setOnAction(e -> toggleViewMode());
        }
    }

    /**
     * Each switch to the table reloads it. Switching back to cards does not reload them; they
     * still show the last card load. Filter changes made while the table is visible reload both
     * views.
     */
    private void toggleViewMode() {
        isTableViewMode = !isTableViewMode;

        if (isTableViewMode) {
            // Switch to table view
            cardsView.setVisible(false);
            cardsView.setManaged(false);
            tableView.setVisible(true);
            tableView.setManaged(true);
            viewModeToggleButton.setText("عرض بطاقات");
            loadDataIntoTableView();
        } else {
            // Switch to cards view
            tableView.setVisible(false);
            tableView.setManaged(false);
            cardsView.setVisible(true);
            cardsView.setManaged(true);
            viewModeToggleButton.setText("عرض جدول");
        }
    }

    /**
     * Returns early when the FXML has no table. Otherwise it sets up the columns and a row factory
     * that separates single clicks from double clicks.
     */
    private void setupTableView() {
        if (sessionsTableView == null) {
            return;
        }

        setupTableColumns();

        sessionsTableView.setRowFactory(tv -> {
            TableRow<JudicialSession> row = new TableRow<JudicialSession>() {
                @Override
                protected void updateItem(JudicialSession item, boolean empty) {
                    super.updateItem(item, empty);

                    // Empty rows keep the default style, so filler rows below the data look
                    // unstyled.
                    if (!empty) {
                        // Apply base style
                        setStyle("-fx-background-color: transparent;");

                        // Adjust row height
                        setMinHeight(30);
                        setPrefHeight(Region.USE_COMPUTED_SIZE);
                        setMaxHeight(USE_PREF_SIZE);
                    }
                }
            };

            // Click handling. A single click waits out the double-click time, and a second click
            // cancels it, so a double click opens only the case file.
            PauseTransition singleClick = new PauseTransition(Duration.millis(500));
            // Each row has its own 500 ms timer. Clicks 200 ms apart start the timer, then stop it
            // and open the case file; a lone click opens the session dialog once the timer
            // finishes.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    JudicialSession session = row.getItem();
                    if (session != null) {
                        if (event.getClickCount() == 1) {
                            // Single click - open session details dialog (after the animation pulse,
                            // where showAndWait is not allowed)
                            singleClick.setOnFinished(e -> Platform.runLater(() -> openSessionDetailsDialog(session)));
                            singleClick.playFromStart();
                        } else if (event.getClickCount() == 2) {
                            singleClick.stop();
                            // Double click - open complete case file
                            openLawsuitDetailsView(session.getLawsuitId());
                        }
                    }
                }
            });

            return row;
        });
        // Add shadow to the table
        sessionsTableView.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.1), 10, 0, 0, 2));
    }
    private void setupColumnHeaders() {
        sessionIdColumn.setStyle(createHeaderStyle("#c5e1e8", "#1a252f"));
        caseNumberColumn.setStyle(createHeaderStyle("#c5e8c5", "#155724"));
        courtColumn.setStyle(createHeaderStyle("#e1c5e8", "#4a148c"));
        sessionDateColumn.setStyle(createHeaderStyle("#ffc5c5", "#a01010"));
        sessionTypeColumn.setStyle(createHeaderStyle("#c5e8df", "#0a5d4a"));
        decisionColumn.setStyle(createHeaderStyle("#dde5c5", "#33691e"));
        prevDecisionColumn.setStyle(createHeaderStyle("#d0d0d0", "#37474f"));
        nextSessionColumn.setStyle(createHeaderStyle("#fff5c5", "#e65100"));
        notesColumn.setStyle(createHeaderStyle("#c5e1ff", "#01579b"));
        actionsColumn.setStyle(createHeaderStyle("#e0e0e0", "#424242"));
    }

    private String createHeaderStyle(String backgroundColor, String textColor) {
        return String.format(
                "-fx-font-size: 17px; " +
                        "-fx-font-weight: bold; " +
                        "-fx-text-fill: %s; " +
                        "-fx-alignment: CENTER; " +
                        "-fx-background-color: %s; " +
                        "-fx-border-color: #b0b0b0; " +
                        "-fx-border-width: 0 1 2 0; " +
                        "-fx-padding: 10px; " +
                        "-fx-cursor: hand;",
                textColor, backgroundColor
        );
    }

    private TableCell<JudicialSession, String> createGradientStyledTableCell(
            String color1, String color2, String textColor) {
        return new TableCell<JudicialSession, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);

                    String gradientStyle = String.format(
                            "-fx-background-color: linear-gradient(to bottom, %s 0%%, %s 100%%); " +
                                    "-fx-text-fill: %s; " +
                                    "-fx-font-size: 14px; " +
                                    "-fx-padding: 8px; " +
                                    "-fx-border-color: rgba(255,255,255,0.3); " +
                                    "-fx-border-width: 0 1 0 0; " +
                                    "-fx-alignment: CENTER; " +
                                    "-fx-font-weight: 500;",
                            color1, color2, textColor
                    );

                    setStyle(gradientStyle);

                    // Selection effect
                    selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                        if (isSelected) {
                            setStyle(gradientStyle +
                                    "-fx-effect: innershadow(gaussian, rgba(0,0,0,0.3), 5, 0, 0, 0);");
                        } else {
                            setStyle(gradientStyle);
                        }
                    });

                } else {
                    setText(null);
                    setStyle("");
                }
            }
        };
    }

    /**
     * Value factories build display strings from the session plus lawsuitCache and stageCache and
     * do not query lawsuits themselves, so loadDataIntoTableView fills lawsuitCache before setting
     * the items. Cell factories add one CSS class per column.
     */
    private void setupTableColumns() {
        // Serial Number
        sessionIdColumn.setCellValueFactory(cellData -> {
            // The number is the row's position in the item list plus one, found by searching that
            // list, so the third item shows 3.
            int index = sessionsTableView.getItems().indexOf(cellData.getValue()) + 1;
            return new SimpleStringProperty(String.valueOf(index));
        });
        sessionIdColumn.getStyleClass().add("col-seq");
        sessionIdColumn.setCellFactory(column -> createStyledTableCell("cell-seq"));

        // Case Number with stage info
        caseNumberColumn.setCellValueFactory(cellData -> {
            JudicialSession session = cellData.getValue();
            // Reads the stage only from stageCache. Stages not yet loaded through
            // getStageDisplayName fall through to the lawsuit's number.
            LitigationStage stage = session.getStageId() > 0 ?
                    stageCache.get(session.getStageId()) : null;

            if (stage != null && stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
                String caseDisplay = stage.getCaseNumber();
                if (stage.getCaseYear() != null) {
                    caseDisplay += "/" + stage.getCaseYear();
                }
                return new SimpleStringProperty(caseDisplay);
            } else {
                Lawsuit lawsuit = lawsuitCache.get(session.getLawsuitId());
                if (lawsuit != null) {
                    String caseDisplay = lawsuit.getCaseNumber();
                    if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                        caseDisplay += "/" + lawsuit.getCaseYear();
                    }
                    return new SimpleStringProperty(caseDisplay);
                }
                return new SimpleStringProperty("غير محدد");
            }
        });
        caseNumberColumn.getStyleClass().add("col-case-number");
        caseNumberColumn.setCellFactory(column -> createStyledTableCell("cell-case-number"));

        // Court Name
        courtColumn.setCellValueFactory(cellData -> {
            // Unlike the card, this column shows only the lawsuit's court and ignores the stage's
            // court.
            JudicialSession session = cellData.getValue();
            Lawsuit lawsuit = lawsuitCache.get(session.getLawsuitId());
            String court = lawsuit != null ?
                    getOrDefault(lawsuit.getCourtName(), "غير محددة") : "غير محددة";
            return new SimpleStringProperty(court);
        });
        courtColumn.getStyleClass().add("col-court");
        courtColumn.setCellFactory(column -> createStyledTableCell("cell-court"));

        // Session Type
        sessionTypeColumn.setCellValueFactory(cellData -> {
            String type = getOrDefault(cellData.getValue().getType(), "غير محدد");
            return new SimpleStringProperty(type);
        });
        sessionTypeColumn.getStyleClass().add("col-session-type");
        sessionTypeColumn.setCellFactory(column -> createStyledTableCell("cell-session-type"));

        // Session Date with time
        sessionDateColumn.setCellValueFactory(cellData -> {
            JudicialSession session = cellData.getValue();
            String dateStr = session.getDate() != null ?
                    DateManager.getInstance().formatDate(session.getDate()) : "غير محدد";

            if (session.getSessionTime() != null) {
                dateStr += " (" + formatSessionTime(session.getSessionTime()) + ")";
            }

            return new SimpleStringProperty(dateStr);
        });
        sessionDateColumn.getStyleClass().add("col-session-date");
        sessionDateColumn.setCellFactory(column -> createStyledTableCell("cell-session-date"));

        // Decision
        decisionColumn.setCellValueFactory(cellData -> {
            String decision = getOrDefault(cellData.getValue().getDecision(), "لا يوجد قرار");
            // Text longer than 40 characters becomes its first 37 plus "...", exactly 40
            // characters. A 50-character decision therefore shows 37 characters and the dots.
            if (decision.length() > 40) {
                decision = decision.substring(0, 37) + "...";
            }
            return new SimpleStringProperty(decision);
        });
        decisionColumn.getStyleClass().add("col-decision");
        decisionColumn.setCellFactory(column -> createStyledTableCell("cell-decision"));

        // Previous Decision
        prevDecisionColumn.setCellValueFactory(cellData -> {
            String prevDecision = getOrDefault(cellData.getValue().getPreviousSessionDecision(), "لا يوجد");
            // Same rule with a limit of 30: text longer than 30 becomes 27 characters plus "...".
            if (prevDecision.length() > 30) {
                prevDecision = prevDecision.substring(0, 27) + "...";
            }
            return new SimpleStringProperty(prevDecision);
        });
        prevDecisionColumn.getStyleClass().add("col-prev-decision");
        prevDecisionColumn.setCellFactory(column -> createStyledTableCell("cell-prev-decision"));

        // Next Session Date
        nextSessionColumn.setCellValueFactory(cellData -> {
            LocalDate nextDate = cellData.getValue().getNextSessionDate();
            String nextDateStr = nextDate != null ?
                    DateManager.getInstance().formatDate(nextDate) : "غير محددة";
            return new SimpleStringProperty(nextDateStr);
        });
        nextSessionColumn.getStyleClass().add("col-next-session");
        nextSessionColumn.setCellFactory(column -> createStyledTableCell("cell-next-session"));

        // Notes
        notesColumn.setCellValueFactory(cellData -> {
            String notes = getOrDefault(cellData.getValue().getNotes(), "لا توجد ملاحظات");
            if (notes.length() > 30) {
                notes = notes.substring(0, 27) + "...";
            }
            return new SimpleStringProperty(notes);
        });
        notesColumn.getStyleClass().add("col-notes");
        notesColumn.setCellFactory(column -> createStyledTableCell("cell-notes"));

        // Stage Type
        if (stageTypeColumn != null) {
            // The column is optional in the FXML. Each value may query the stage table, which
            // fills stageCache for the case-number column.
            stageTypeColumn.setCellValueFactory(cellData ->
                    new SimpleStringProperty(getStageDisplayName(cellData.getValue().getStageId())));
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(column -> createStyledTableCell("cell-stage-type"));
        }

        // Actions column
        setupActionsColumn();
    }
    /**
     * Converts to a 12-hour clock with a morning or evening marker, chosen by hour < 12. For
     * example, 00:05 gives 12:05 morning, 12:00 gives 12:00 evening and 13:30 gives 1:30 evening;
     * minutes always have two digits.
     */
    private String formatSessionTime(LocalTime time) {
        if (time == null) return "";

        int hour = time.getHour();
        String amPm = hour < 12 ? "ص" : "م";
        int displayHour = hour % 12;
        if (displayHour == 0) displayHour = 12;

        return String.format("%d:%02d %s", displayHour, time.getMinute(), amPm);
    }

    /**
     * JavaFX reuses cells for different rows. The classes are therefore removed on every update
     * and added back only for non-empty cells, so they neither pile up nor stay on blank cells.
     */
    private TableCell<JudicialSession, String> createStyledTableCell(String styleClass) {
        return new TableCell<JudicialSession, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // أزل كل الكلاسات الديناميكية ونقل الكلاسات الجاهزة
                getStyleClass().removeAll("styled-table-cell", styleClass);
                if (!empty && item != null) {
                    setText(item);
                    getStyleClass().addAll("styled-table-cell", styleClass);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * Each cell instance creates its box and buttons once and reuses them. The handlers are
     * re-bound on every update, because a reused cell may be showing a different session than
     * before.
     */
    private void setupActionsColumn() {
        actionsColumn.setCellFactory(column -> new TableCell<JudicialSession, Void>() {
            private final HBox buttonsBox = new HBox(3);
            private final Button detailsBtn = new Button("");
            private final Button editBtn    = new Button("");
            private final Button deleteBtn  = new Button("");

            {
                detailsBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                editBtn   .getStyleClass().addAll("table-action-button", "table-action-edit");
                deleteBtn .getStyleClass().addAll("table-action-button", "table-action-delete");

                detailsBtn.setTooltip(new Tooltip("تفاصيل القضية"));
                editBtn   .setTooltip(new Tooltip("تعديل الجلسة"));
                deleteBtn .setTooltip(new Tooltip("حذف الجلسة"));

                detailsBtn.setGraphic(createIcon("view.png"));
                editBtn   .setGraphic(createIcon("edit.png"));
                deleteBtn .setGraphic(createIcon("delete.png"));

                buttonsBox.setAlignment(Pos.CENTER);
                buttonsBox.setSpacing(3);
                buttonsBox.getChildren().addAll(detailsBtn, editBtn, deleteBtn);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // getIndex gives the row's position in the table's items, so the buttons act
                    // on the session shown in that row.
                    JudicialSession session = getTableView().getItems().get(getIndex());
                    // The lawsuit can be null when it was not cached; handleEditSession does not
                    // use it.
                    Lawsuit lawsuit = lawsuitCache.get(session.getLawsuitId());

                    detailsBtn.setOnAction(e -> openLawsuitDetailsView(session.getLawsuitId()));
                    editBtn   .setOnAction(e -> handleEditSession(session, lawsuit));
                    deleteBtn .setOnAction(e -> handleDeleteSession(session));

                    setGraphic(buttonsBox);
                }
            }
        });
    }

    /**
     * Loads a 16x16 icon from the classpath. It returns null when the resource is missing or
     * cannot be read, so the button then has no graphic. The image is read in its constructor,
     * before try-with-resources closes the stream.
     */
    private ImageView createIcon(String name) {
        try (InputStream stream = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
            if (stream != null) {
                ImageView imageView = new ImageView(new Image(stream, 16, 16, true, true));
                imageView.setFitWidth(16);
                imageView.setFitHeight(16);
                return imageView;
            }
        } catch (Exception e) {
            logger.error("Failed to load icon: " + name);
        }
        return null;
    }

    /**
     * Posted with runLater. It loads every session for the current filter with no paging, queries
     * each uncached lawsuit once, then replaces the table's items. A lawsuit that fails to load
     * stays uncached, and its rows use the fallback text.
     */
    private void loadDataIntoTableView() {
        Platform.runLater(() -> {
            try {
                List<JudicialSession> sessions = fetchCurrentFilteredSessions();

                // Pre-load lawsuit data for table display
                for (JudicialSession session : sessions) {
                    // The cache check means a lawsuit shared by several sessions is queried only
                    // once per table load.
                    if (!lawsuitCache.containsKey(session.getLawsuitId())) {
                        try {
                            Lawsuit lawsuit = legalDAO.getLawsuitById(session.getLawsuitId());
                            if (lawsuit != null) {
                                lawsuitCache.put(session.getLawsuitId(), lawsuit);
                            }
                        } catch (SQLException e) {
                            logger.error("Error loading lawsuit " + session.getLawsuitId() + ": " + e.getMessage());
                        }
                    }
                }

                sessionsTableView.setItems(FXCollections.observableArrayList(sessions));

            } catch (Exception e) {
                logger.error("Error loading data into table view: " + e.getMessage());
                showErrorAlert("خطأ في تحميل البيانات", "فشل تحميل البيانات في عرض الجدول: " + e.getMessage());
            }
        });
    }

    /**
     * Mirrors fetchSessionPage with offset 0 and limit Integer.MAX_VALUE. A blank search term
     * falls back to all sessions. Adding a filter type means updating both switches, the count
     * method and refreshSessionDisplay.
     */
    private List<JudicialSession> fetchCurrentFilteredSessions() throws SQLException {
        switch (currentFilterType) {
            case "today":
                return legalDAO.getTodaySessions(0, Integer.MAX_VALUE);
            case "tomorrow":
                return legalDAO.getTomorrowSessions(0, Integer.MAX_VALUE);
            case "yesterday":
                return legalDAO.getYesterdaySessions(0, Integer.MAX_VALUE);
            case "upcoming":
                return legalDAO.getUpcomingSessions(0, Integer.MAX_VALUE);
            case "search":
                if (currentSearchTerm != null && !currentSearchTerm.trim().isEmpty()) {
                    return legalDAO.searchSessions(currentSearchTerm, 0, Integer.MAX_VALUE);
                }
                return legalDAO.getSessionsPage(0, Integer.MAX_VALUE);
            case "advanced":
                return getSessionsWithAdvancedFiltersManually(0, Integer.MAX_VALUE);
            case "all":
            default:
                return legalDAO.getSessionsPage(0, Integer.MAX_VALUE);
        }
    }
    /**
     * The original style is saved once. Hover appends declarations that override the earlier
     * background and effect, and exit restores the saved string.
     */
    private void addCardHoverEffects(VBox card) {
        String originalStyle = card.getStyle();
        card.setOnMouseEntered(e -> {
            card.setStyle(originalStyle + " -fx-background-color: -bg-hover; -fx-effect: -shadow-md;");
        });
        card.setOnMouseExited(e -> {
            card.setStyle(originalStyle);
        });
    }

    /**
     * Passing -1 makes the progress indicator indeterminate. The label and box are fixed; only
     * loadingProperty decides whether the box is shown.
     */
    private Node createLoadingIndicator() {
        ProgressIndicator indicator = new ProgressIndicator(-1.0f);
        indicator.setMaxSize(40, 40);
        indicator.setMinSize(40, 40);
        indicator.setStyle("-fx-progress-color: #3498db;");

        Label loadingLabel = new Label("جاري تحميل المزيد...");
        loadingLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #7f8c8d; -fx-font-weight: bold;");

        VBox container = new VBox(15, indicator, loadingLabel);
        container.setAlignment(Pos.CENTER);
        container.setPadding(new Insets(30));
        container.setStyle("-fx-background-color: #ecf0f1; -fx-background-radius: 12px; " +
                "-fx-border-color: #bdc3c7; -fx-border-width: 1px; -fx-border-radius: 12px; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 6, 0, 0, 2);");

        // Make sure it spans the full width
        container.setMaxWidth(Double.MAX_VALUE);
        container.setPrefWidth(Region.USE_COMPUTED_SIZE);

        // Because visible and managed are bound, calling setVisible on this node directly would
        // fail. Visibility must be changed through loadingProperty.
        container.visibleProperty().bind(loadingProperty);
        container.managedProperty().bind(loadingProperty);

        return container;
    }
    /**
     * Posted with runLater, so it runs after any work already queued. It clears the container and
     * shows an icon and message. For sessionsContainer it also drops the loading indicator and
     * turns loadingProperty off.
     */
    private void displayPlaceholder(Pane container, String text) {
        Platform.runLater(() -> {
            if (container == null) return;
            container.getChildren().clear();

            VBox placeholderContainer = new VBox(20);
            placeholderContainer.setAlignment(Pos.CENTER);
            placeholderContainer.setPadding(new Insets(50));
            placeholderContainer.setStyle("-fx-background-color: #ffffff; -fx-background-radius: 12px; " +
                    "-fx-border-color: #e9ecef; -fx-border-width: 2px; -fx-border-radius: 12px; " +
                    "-fx-border-style: dashed;");

            Label icon = new Label("📋");
            icon.setStyle("-fx-font-size: 48px;");

            Label placeholder = new Label(text);
            placeholder.setStyle("-fx-font-size: 16px; -fx-text-fill: #6c757d; -fx-font-weight: bold; -fx-text-alignment: center;");
            placeholder.setTextAlignment(TextAlignment.CENTER);
            placeholder.setWrapText(true);

            placeholderContainer.getChildren().addAll(icon, placeholder);

            // Ensure full width for FlowPane
            if (container instanceof FlowPane) {
                placeholderContainer.setMaxWidth(Double.MAX_VALUE);
                placeholderContainer.setPrefWidth(((FlowPane) container).getPrefWrapLength());
            }

            container.getChildren().add(placeholderContainer);

            if (container == sessionsContainer) {
                container.getChildren().remove(loadingIndicator);
                loadingProperty.set(false);
            }
        });
    }
    /**
     * Resets paging, caches, sections and the serial counter right away, then posts two runnables.
     * Platform.runLater runs them in posting order, so the container is cleared and shows the
     * indicator before page 0 is fetched and drawn. The DAO query runs on the application thread
     * inside the second runnable.
     */
    private void loadAndDisplayFilteredSessions(String filterType, String searchTerm) {
        logger.info("Loading first page for filter: " + filterType + ", search: '" + searchTerm + "'");
        currentPage = 0;
        hasMoreData = true;
        // Setting isLoading before posting keeps the scroll listener from fetching a page of the
        // old filter while the container is being cleared.
        isLoading = true;
        currentFilterType = filterType;
        currentSearchTerm = searchTerm;
        // Clearing the caches here makes changes saved since the last load show up in the next
        // render.
        lawsuitCache.clear();
        stageCache.clear();
        dateSectionNodes.clear();
        currentSerialNumber = 1; // Reset serial number counter

        Platform.runLater(() -> {
            sessionsContainer.getChildren().clear();
            sessionsContainer.getChildren().add(loadingIndicator);
            loadingProperty.set(true);
        });

        Platform.runLater(() -> {
            try {
                List<JudicialSession> firstPageSessions = fetchSessionPage(currentPage);
                sessionsContainer.getChildren().remove(loadingIndicator);

                if (firstPageSessions != null && !firstPageSessions.isEmpty()) {
                    addSessionsToView(firstPageSessions);

                    // With 13 rows, hasMoreData becomes false and scrolling loads nothing more.
                    // With exactly 20 rows, it stays true; the next scroll fetches page 1, and if
                    // that page is empty the list ends there.
                    if (firstPageSessions.size() < PAGE_SIZE) {
                        hasMoreData = false;
                        logger.info("Initial load: Fetched " + firstPageSessions.size() + " items. No more data expected.");
                    } else {
                        hasMoreData = true;
                        logger.info("Initial load: Fetched full page (" + PAGE_SIZE + "). More data might exist.");
                        if (!sessionsContainer.getChildren().contains(loadingIndicator)) {
                            sessionsContainer.getChildren().add(loadingIndicator);
                        }
                    }
                    // The count comes from a separate query: it is the total number of matches for
                    // the filter, not the number of cards shown so far.
                    updateFilteredSessionCount();
                } else {
                    hasMoreData = false;
                    logger.info("Initial load: No sessions found for this filter.");
                    displayPlaceholder(sessionsContainer, "لا توجد جلسات تطابق المعايير.");
                    updateFilteredSessionCount();
                }
            } catch (SQLException e) {
                // On a database error the list shows an error placeholder, the count shows 0 and
                // paging stops until the next filter load.
                sessionsContainer.getChildren().remove(loadingIndicator);
                showErrorAlert("خطأ في تحميل البيانات", "فشل تحميل الجلسات: " + e.getMessage());
                displayPlaceholder(sessionsContainer, "خطأ في تحميل البيانات.");
                updateSessionCountLabel(0);
                hasMoreData = false;
            } finally {
                // The finally block runs on both paths. Resetting vvalue to 0 can fire the scroll
                // listener, but 0 is below its threshold.
                isLoading = false;
                loadingProperty.set(false);
                if (sessionsScrollPane != null) sessionsScrollPane.setVvalue(0);
                logger.info("Initial load finished. isLoading: " + isLoading + ", hasMoreData: " + hasMoreData);
            }
        });

        // When the table is showing, it is reloaded too. Its runnable is posted after the two
        // above and so runs after them.
        if (isTableViewMode) {
            loadDataIntoTableView();
        }
    }

    // --- Setup Methods ---

    private void setupFilterButtons() {
        // Each preset button runs its filter method, and each filter method highlights the button
        // itself before loading.
        todayButton.setOnAction(event -> filterSessionsByToday());
        tomorrowButton.setOnAction(event -> filterSessionsByTomorrow());
        yesterdayButton.setOnAction(event -> filterSessionsByYesterday());
        upcomingButton.setOnAction(event -> filterSessionsByUpcoming());
        allButton.setOnAction(event -> filterSessionsShowAll());
        setActiveFilterButton(allButton); // Initialize active state
    }

    /**
     * The panel starts hidden. The static combo items are added before loadDynamicFilterOptions
     * queues its additions, so the placeholder stays first in each list.
     */
    private void setupAdvancedFilters() {
        if (advancedFiltersPanel != null) {
            advancedFiltersPanel.setVisible(false);
            advancedFiltersPanel.setManaged(false);
        }
        if (advancedFilterButton != null) {
            advancedFilterButton.setOnAction(e -> toggleAdvancedFilters());
        }
        setupFilterComboBoxes();
        if (clearFiltersButton != null) clearFiltersButton.setOnAction(e -> clearAdvancedFilters());
        if (applyFiltersButton != null) applyFiltersButton.setOnAction(e -> applyAdvancedFilters());
        loadDynamicFilterOptions();
    }
    /**
     * The first item of each combo box is its no-filter placeholder. If that text changes, the
     * comparisons in applyAdvancedFilters and the resets in clearAdvancedFilters must change with
     * it.
     */
    private void setupFilterComboBoxes() {
        if (sessionTypeFilter != null) {
            sessionTypeFilter.getItems().addAll(
                    "جميع الأنواع", // Placeholder value, not used for filtering
                    "نظر دعوى",
                    "نطق بالحكم",
                    "جلسة مرافعة",
                    "جلسة تأجيل",
                    "جلسة إثبات",
                    "جلسة تنفيذ",
                    "جلسة استئناف",
                    "جلسة نقض",
                    "جلسة تحقيق"
            );
            sessionTypeFilter.setValue("جميع الأنواع");
        }

        if (courtFilter != null) {
            courtFilter.getItems().add("جميع المحاكم");
            courtFilter.setValue("جميع المحاكم");
        }

        if (caseYearFilter != null) {
            caseYearFilter.getItems().add("جميع السنوات");
            caseYearFilter.setValue("جميع السنوات");
        }

        // Stage type options
        if (stageTypeFilter != null) {
            stageTypeFilter.getItems().add("جميع الدرجات"); // Placeholder for "no filter"
            // Lists every StageType display name. The stage filter later compares the chosen name
            // with the stage type name of each session's stage.
            for (StageType st : StageType.values()) {
                stageTypeFilter.getItems().add(st.getDisplayName());
            }
            stageTypeFilter.setValue("جميع الدرجات");
        }
    }

    /**
     * Flips both visible and managed, so the hidden panel leaves no gap, and updates the button
     * label to match.
     */
    private void toggleAdvancedFilters() {
        advancedFiltersVisible = !advancedFiltersVisible;
        if (advancedFiltersPanel != null) {
            advancedFiltersPanel.setVisible(advancedFiltersVisible);
            advancedFiltersPanel.setManaged(advancedFiltersVisible);
        }
        if (advancedFilterButton != null) {
            advancedFilterButton.setText(advancedFiltersVisible ? "إخفاء الفلاتر" : "فلاتر متقدمة");
        }
    }

    /**
     * Resets every control and empties the map, then switches to the all filter instead of running
     * the advanced filter with no conditions.
     */
    private void clearAdvancedFilters() {
        if (sessionTypeFilter != null) sessionTypeFilter.setValue("جميع الأنواع");
        if (courtFilter != null) courtFilter.setValue("جميع المحاكم");
        if (caseYearFilter != null) caseYearFilter.setValue("جميع السنوات");
        if (stageTypeFilter != null) stageTypeFilter.setValue("جميع الدرجات");
        if (sessionDateFromFilter != null) sessionDateFromFilter.setValue(null);
        if (sessionDateToFilter != null) sessionDateToFilter.setValue(null);
        if (nextSessionDateFromFilter != null) nextSessionDateFromFilter.setValue(null);
        if (nextSessionDateToFilter != null) nextSessionDateToFilter.setValue(null);
        currentAdvancedFilters.clear();
        filterSessionsShowAll(); // Apply the cleared filters
    }

    /**
     * Rebuilds the map from controls that hold a real value. For example, a court plus a from-date
     * give two keys, and a session must pass both. Preset buttons are un-highlighted and the
     * advanced filter is loaded from page 0.
     */
    private void applyAdvancedFilters() {
        currentAdvancedFilters.clear();
        if (sessionTypeFilter != null && !sessionTypeFilter.getValue().equals("جميع الأنواع")) {
            currentAdvancedFilters.put("sessionType", sessionTypeFilter.getValue());
        }
        if (courtFilter != null && !courtFilter.getValue().equals("جميع المحاكم")) {
            currentAdvancedFilters.put("court", courtFilter.getValue());
        }
        if (caseYearFilter != null && !caseYearFilter.getValue().equals("جميع السنوات")) {
            currentAdvancedFilters.put("caseYear", caseYearFilter.getValue()); // Kept as String, compared with the case year text
        }
        if (stageTypeFilter != null && !stageTypeFilter.getValue().equals("جميع الدرجات")) {
            currentAdvancedFilters.put("stageType", stageTypeFilter.getValue());
        }
        if (sessionDateFromFilter != null && sessionDateFromFilter.getValue() != null) {
            currentAdvancedFilters.put("sessionDateFrom", sessionDateFromFilter.getValue());
        }
        if (sessionDateToFilter != null && sessionDateToFilter.getValue() != null) {
            currentAdvancedFilters.put("sessionDateTo", sessionDateToFilter.getValue());
        }
        if (nextSessionDateFromFilter != null && nextSessionDateFromFilter.getValue() != null) {
            currentAdvancedFilters.put("nextSessionDateFrom", nextSessionDateFromFilter.getValue());
        }
        if (nextSessionDateToFilter != null && nextSessionDateToFilter.getValue() != null) {
            currentAdvancedFilters.put("nextSessionDateTo", nextSessionDateToFilter.getValue());
        }
        setActiveFilterButton(null); // Deactivate preset filter button
        loadAndDisplayFilteredSessions("advanced", ""); // Use 'advanced' type
    }

    /**
     * Posted with runLater. It reads all sessions and all lawsuits and appends their distinct
     * non-blank session types and courts in ascending order. Years are appended as text in
     * descending order, which puts the newest first for four-digit years. On a database error the
     * lists keep only their static items.
     */
    private void loadDynamicFilterOptions() {
        Platform.runLater(() -> {
            try {
                List<JudicialSession> allSessions = legalDAO.getAllSessions(); // Consider pagination if huge
                if (sessionTypeFilter != null) {
                    allSessions.stream()
                            .map(JudicialSession::getType)
                            .filter(type -> type != null && !type.trim().isEmpty())
                            .distinct().sorted()
                            .forEach(sessionTypeFilter.getItems()::add);
                }

                List<Lawsuit> allLawsuits = legalDAO.getAllLawsuits();
                if (courtFilter != null) {
                    allLawsuits.stream()
                            .map(Lawsuit::getCourtName)
                            .filter(court -> court != null && !court.trim().isEmpty())
                            .distinct().sorted()
                            .forEach(courtFilter.getItems()::add);
                }

                if (caseYearFilter != null) {
                    allLawsuits.stream()
                            .map(Lawsuit::getCaseYear)
                            .filter(year -> year != null)
                            .map(String::valueOf)
                            .distinct().sorted((a, b) -> b.compareTo(a)) // Sort descending (newest first)
                            .forEach(caseYearFilter.getItems()::add);
                }
            } catch (SQLException e) {
                logger.error("Error loading dynamic filter options: " + e.getMessage());
            }
        });
    }

    /**
     * Only Enter triggers a search from this listener; typing alone does nothing here.
     */
    private void setupSearchFieldListener() {
        searchField.setOnAction(event -> handleSessionSearch(searchField.getText()));
    }

    /**
     * Runs the same search as Enter, from the FXML key handler. Repeated key events that leave the
     * trimmed text unchanged are ignored by handleSessionSearch.
     */
    @FXML
    private void handleSessionSearchKeyReleased() {
        handleSessionSearch(searchField.getText());
    }

    /**
     * The default scroll range is 0 to 1, so the threshold means the last 5 percent of the scroll
     * height. For example, vvalue 0.96 with no load pending and more data left loads the next
     * page.
     */
    private void setupScrollListener() {
        if (sessionsScrollPane == null) {
            logger.error("Error: sessionsScrollPane is null. Check FXML connection.");
            return;
        }
        sessionsScrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            double threshold = 0.95; // Trigger load when 95% scrolled down
            if (newValue.doubleValue() >= threshold && !isLoading && hasMoreData) {
                logger.info("Scroll near bottom detected (vValue: " + newValue.doubleValue() + "). Loading more...");
                loadMoreSessions();
            } else if (isLoading) {
                // Loading already in progress
            } else if (!hasMoreData) {
                // No more data available
            }
        });
        logger.info("Scroll listener set up for sessionsScrollPane.");
    }

    /**
     * Returns at once while a load is pending or after the end of the data. The page number is
     * incremented inside the posted work just before the fetch, so page 0 leads to page 1 at
     * offset 20. After an error the page number stays incremented and hasMoreData stays false
     * until the next filter load.
     */
    private void loadMoreSessions() {
        if (isLoading || !hasMoreData) return;
        isLoading = true;
        if (!sessionsContainer.getChildren().contains(loadingIndicator)) {
            sessionsContainer.getChildren().add(loadingIndicator);
        }
        loadingProperty.set(true);
        logger.info("Loading page: " + (currentPage + 1));

        Platform.runLater(() -> { // Perform DAO call in Platform.runLater
            try {
                currentPage++; // Increment page number BEFORE fetching
                List<JudicialSession> newSessions = fetchSessionPage(currentPage);
                // The indicator comes out before rendering and goes back in only after a full
                // page, keeping it below the newest cards.
                sessionsContainer.getChildren().remove(loadingIndicator);

                if (newSessions != null && !newSessions.isEmpty()) {
                    addSessionsToView(newSessions);
                    if (newSessions.size() < PAGE_SIZE) {
                        hasMoreData = false;
                        logger.info("Load more: Fetched " + newSessions.size() + " items on page " + currentPage + ". Reached end.");
                    } else {
                        hasMoreData = true; // Explicitly set true if full page received
                        logger.info("Load more: Fetched full page (" + PAGE_SIZE + ") on page " + currentPage + ". More data might exist.");
                        if (!sessionsContainer.getChildren().contains(loadingIndicator)) {
                            sessionsContainer.getChildren().add(loadingIndicator);
                        }
                    }
                } else {
                    hasMoreData = false; // No data returned, end reached
                    logger.info("Load more: No sessions returned on page " + currentPage + ". Reached end.");
                }
            } catch (SQLException e) {
                sessionsContainer.getChildren().remove(loadingIndicator);
                showErrorAlert("خطأ في تحميل المزيد", "فشل تحميل المزيد من الجلسات: " + e.getMessage());
                hasMoreData = false; // Stop trying on error
            } finally {
                isLoading = false;
                loadingProperty.set(hasMoreData); // Indicator stays visible only while more data exists
                logger.info("Load more finished for page " + currentPage + ". isLoading: " + isLoading + ", hasMoreData: " + hasMoreData);
            }
        });
    }

    // Central method to call DAO based on current filter state and specific page
    private List<JudicialSession> fetchSessionPage(int page) throws SQLException {
        // For example, page 3 gives offset 60. Every DAO method receives the same offset and
        // PAGE_SIZE, so each filter pages the same way.
        int offset = page * PAGE_SIZE;
        logger.info("Fetching page " + page + " (offset " + offset + ", limit " + PAGE_SIZE + ") for filter: " + currentFilterType);
        switch (currentFilterType) {
            case "today":       return legalDAO.getTodaySessions(offset, PAGE_SIZE);
            case "tomorrow":    return legalDAO.getTomorrowSessions(offset, PAGE_SIZE);
            case "yesterday":   return legalDAO.getYesterdaySessions(offset, PAGE_SIZE);
            case "upcoming":    return legalDAO.getUpcomingSessions(offset, PAGE_SIZE);
            case "search":
                if (currentSearchTerm == null || currentSearchTerm.trim().isEmpty()) {
                    logger.info("Search term is empty, fetching regular page instead.");
                    return legalDAO.getSessionsPage(offset, PAGE_SIZE); // Fallback if search term is empty
                }
                return legalDAO.searchSessions(currentSearchTerm, offset, PAGE_SIZE);
            // The advanced filter rereads and refilters every session for each page, then slices
            // out the requested range.
            case "advanced":
                // Advanced filters are applied in memory
                return getSessionsWithAdvancedFiltersManually(offset, PAGE_SIZE);
            case "all":
            default:
                return legalDAO.getSessionsPage(offset, PAGE_SIZE);
        }
    }


    // --- Filter Action Methods ---

    @FXML
    public void filterSessionsByToday() {
        // Each preset filter highlights its own button and reloads from page 0 with an empty
        // search term. refreshSessionDisplay calls these methods to rerun the active preset.
        setActiveFilterButton(todayButton);
        loadAndDisplayFilteredSessions("today", "");
    }

    @FXML
    public void filterSessionsByTomorrow() {
        setActiveFilterButton(tomorrowButton);
        loadAndDisplayFilteredSessions("tomorrow", "");
    }

    @FXML
    public void filterSessionsByYesterday() {
        setActiveFilterButton(yesterdayButton);
        loadAndDisplayFilteredSessions("yesterday", "");
    }

    @FXML
    public void filterSessionsByUpcoming() {
        setActiveFilterButton(upcomingButton);
        loadAndDisplayFilteredSessions("upcoming", "");
    }

    @FXML
    public void filterSessionsShowAll() {
        setActiveFilterButton(allButton);
        loadAndDisplayFilteredSessions("all", "");
    }


    /**
     * Trims the term first. It does nothing when the same term is already the active search,
     * clears back to all when the term is empty (unless all is already active), and otherwise
     * loads a search with no preset highlighted. For example, " abc " searches for "abc".
     */
    private void handleSessionSearch(String searchTerm) {
        String trimmedSearch = searchTerm == null ? "" : searchTerm.trim();
        if (trimmedSearch.equals(currentSearchTerm) && currentFilterType.equals("search")) {
            return; // No change
        }
        if (trimmedSearch.isEmpty()) {
            if (!currentFilterType.equals("all")) { // Only if we were searching or on a specific date filter
                filterSessionsShowAll();
            }
        } else {
            setActiveFilterButton(null); // Deactivate date filter buttons
            loadAndDisplayFilteredSessions("search", trimmedSearch);
        }
    }

    // --- Helper Methods ---

    private void setActiveFilterButton(Button activeButton) {
        // Every button is reset to inactive first, so passing null leaves none highlighted; search
        // and advanced filters do this.
        Button[] buttons = {todayButton, tomorrowButton, yesterdayButton, upcomingButton, allButton};
        for (Button button : buttons) {
            if (button != null) {
                button.setStyle(inactiveFilterStyle);
            }
        }
        if (activeButton != null) {
            activeButton.setStyle(activeFilterStyle);
        }
    }

    /**
     * Posted with runLater. The advanced filter counts in memory by reading and filtering all
     * sessions again; the other filters ask the DAO for a count by filter type and term. Errors
     * pass -1, which the label shows as unknown.
     */
    private void updateFilteredSessionCount() {
        Platform.runLater(() -> {
            try {
                int count;
                // For advanced filters, use manual count
                if ("advanced".equals(currentFilterType)) {
                    count = getAdvancedFilteredSessionCountManually();
                } else {
                    count = legalDAO.getFilteredSessionCount(currentFilterType, currentSearchTerm);
                }

                updateSessionCountLabel(count);
                logger.info("Updated filtered count (" + currentFilterType + ", '" + currentSearchTerm + "'): " + count);
            } catch (SQLException e) {
                logger.error("Failed to update filtered session count: " + e.getMessage());
                updateSessionCountLabel(-1); // Indicate error
            } catch (UnsupportedOperationException e) {
                logger.error("DAO does not support getFilteredSessionCount: " + e.getMessage());
                updateSessionCountLabel(-1); // Indicate error
            }
        });
    }

    /**
     * A negative count shows a question mark instead of a number, so a failed count is not
     * mistaken for zero.
     */
    private void updateSessionCountLabel(int count) {
        Platform.runLater(() -> {
            if (sessionCountLabel != null) {
                if (count >= 0) {
                    sessionCountLabel.setText("إجمالي الجلسات: " + count);
                } else {
                    sessionCountLabel.setText("إجمالي الجلسات: ؟");
                }
            }
        });
    }
    /**
     * Used when the session's lawsuit is not found. It shows a warning with the serial number, the
     * full decision, attachments and three buttons. The yellow border is appended after CARD_STYLE
     * so it overrides that border color. createSessionCard later resets the alignment, so the two
     * alignment calls here do not decide the final layout. This card has no click handler for the
     * session dialog.
     */
    private VBox createBasicSessionCard(JudicialSession session, int serialNumber) {
        VBox card = new VBox(10);
        card.setStyle(CARD_STYLE + "-fx-border-color: #ffc107;"); // Add warning color border
        card.setPadding(new Insets(15));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT); // LTR for internal elements
        card.setAlignment(Pos.TOP_RIGHT); // Align RTL

        // Warning label
        Label errorLabel = createStyledLabel("لم يتم العثور على بيانات القضية المرتبطة (التسلسل: " + serialNumber + ")", "-fx-font-style: italic; -fx-text-fill: #dc3545; -fx-font-size: 12px;");

        // Full Decision Label
        String fullDecisionText = getOrDefault(session.getDecision(), "لا يوجد قرار مسجل");
        Label decisionLabel = createStyledLabel("القرار: " + fullDecisionText, "-fx-font-size: 13px; -fx-wrap-text: true;");
        decisionLabel.setMaxWidth(Double.MAX_VALUE); // Allow full width
        decisionLabel.setMinHeight(Region.USE_PREF_SIZE); // Use preferred height based on wrap

        // Full Tooltip
        if (session.getDecision() != null && !session.getDecision().trim().isEmpty()) {
            Tooltip decisionTooltip = new Tooltip(fullDecisionText);
            decisionTooltip.setWrapText(true);
            decisionTooltip.setMaxWidth(350); // Keep max width reasonable
            decisionTooltip.setStyle("-fx-font-size: 12px;");
            Tooltip.install(decisionLabel, decisionTooltip);
        }

        card.getChildren().addAll(errorLabel, new Separator(), decisionLabel);

        // Attachments Box (Optional for Basic Card)
        VBox attachmentsBox = createAttachmentsBoxForSession(session); // Can try loading attachments even if lawsuit missing
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        // Buttons Box
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_LEFT); // Align buttons to the start (left in RTL)
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        buttonBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT); // Keep button order LTR

        Button detailsButton = new Button("محاولة عرض التفاصيل");
        detailsButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 4 8; -fx-background-radius: 4;");
        // Goes through showLawsuitDetailsById, which also catches runtime errors raised while
        // opening the window.
        detailsButton.setOnAction(event -> showLawsuitDetailsById(session.getLawsuitId())); // Attempt to open even if lawsuit wasn't found initially

        Button editButton = new Button("تعديل الجلسة");
        editButton.setStyle("-fx-background-color: #ffc107; -fx-text-fill: black; -fx-font-size: 12px; -fx-background-radius: 4;"); // Yellow
        // Passes a null lawsuit, which handleEditSession accepts because it opens the form from
        // the session alone.
        editButton.setOnAction(event -> handleEditSession(session, null));

        Button deleteButton = new Button("حذف الجلسة");
        deleteButton.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 12px; -fx-background-radius: 4;"); // Red
        deleteButton.setOnAction(event -> handleDeleteSession(session));


        buttonBox.getChildren().addAll(deleteButton, editButton, detailsButton); // Arrange based on desired LTR order
        card.getChildren().add(buttonBox);


        // Hover effect
        String originalStyle = card.getStyle();
        // Hover removes the warning border from the saved style, appends it again along with a
        // pale background, and exit restores the saved style.
        card.setOnMouseEntered(e -> card.setStyle(originalStyle.replace("-fx-border-color: #ffc107;", "") + "-fx-border-color: #ffc107; -fx-background-color: #fff8e1;"));
        card.setOnMouseExited(e -> card.setStyle(originalStyle));

        return card;
    }



    /**
     * Queries attachments of the SESSION entity for this session id. It returns null on a database
     * error or when there are none, and callers then add nothing. Each file badge opens its file
     * with the system application, preferring the in-memory source file over the stored path.
     */
    private VBox createAttachmentsBoxForSession(JudicialSession session) {
        List<Attachment> attachments;
        try {
            attachments = legalDAO.getAttachmentsByEntity("SESSION", session.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for session: " + session.getId() + " - " + e.getMessage());
            return null; // Return null if attachments can't be loaded
        }

        if (attachments == null || attachments.isEmpty()) {
            return null; // No attachments
        }

        VBox attachmentsBox = new VBox(6); // Slightly smaller spacing
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle("-fx-background-color: -bg-card; -fx-background-radius: 6px; " +
                "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 6px; " +
                "-fx-padding: 10px;");

        Label titleLabel = new Label("📎 مرفقات الجلسة (" + attachments.size() + "):");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        FlowPane filesPane = new FlowPane(8, 8);
        filesPane.setAlignment(Pos.TOP_RIGHT);
        filesPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        for (Attachment att : attachments) {
            Button fileBadge = new Button(att.getFileName());
            fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
            fileBadge.setOnMouseEntered(e -> fileBadge.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            fileBadge.setOnMouseExited(e -> fileBadge.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            fileBadge.setOnAction(event -> {
                // Consuming the event keeps the click on the badge.
                event.consume(); // Prevent event bubbling
                File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                if (file.exists()) {
                    // The open call goes through BackgroundTask. Failures come back through
                    // Platform.runLater, because JavaFX dialogs must be shown on the application
                    // thread.
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            logger.error("Error opening session attachment: " + file.getName() + " - " + ex.getMessage());
                            Platform.runLater(() -> ErrorDialog.show("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage()));
                        }
                    }).named("فتح مرفق الجلسة: " + file.getName()).run();
                } else {
                    ErrorDialog.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                }
            });
            filesPane.getChildren().add(fileBadge);
        }

        attachmentsBox.getChildren().addAll(titleLabel, filesPane);
        // Consuming clicks on the box stops them from reaching the card handler, so clicking
        // between badges does not open the session dialog.
        attachmentsBox.setOnMouseClicked(e -> e.consume()); // Consume clicks on the box itself

        return attachmentsBox;
    }

    // This method tries to open details even if the lawsuit was initially not found
    private void showLawsuitDetailsById(int lawsuitId) {
        try {
            openLawsuitDetailsView(lawsuitId);
        } catch (Exception e) {
            logger.error("Error opening lawsuit details view: " + e.getMessage()); // Log the specific error
            e.printStackTrace();
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Opens the lawsuit screen in a maximized window that blocks the whole application. The back
     * callback closes it. This screen must already be in a scene, because its
     * window becomes the owner.
     */
    private void openLawsuitDetailsView(int lawsuitId) {
        // The lawsuit data is loaded before the window is created. The back callback finds the
        // window through detailsRoot's scene when it runs. show() returns at once instead of
        // blocking like showAndWait.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();
            controller.setOnBackCallback(() -> {
                Stage stage = (Stage) detailsRoot.getScene().getWindow();
                stage.close(); // Close the details window
            });

            controller.loadLawsuitDetails(lawsuitId);

            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(sessionsContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية");
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            detailsStage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Returns the first client linked to the lawsuit, or null when there is none or the query
     * fails. The tree cells call it every time a lawsuit row is drawn, so each draw costs one
     * query.
     */
    private Client fetchClientForLawsuit(int lawsuitId) {
        try {
            List<Client> clients = legalDAO.getClientsByLawsuitId(lawsuitId);
            return (clients != null && !clients.isEmpty()) ? clients.get(0) : null;
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + lawsuitId + ": " + e.getMessage());
            return null;
        }
    }

    // ================== ADVANCED FILTERING IMPLEMENTATION ==================

    private List<JudicialSession> getSessionsWithAdvancedFiltersManually(int offset, int limit) throws SQLException {
        List<JudicialSession> allSessions = legalDAO.getAllSessions();
        List<JudicialSession> filteredSessions = applyAdvancedFiltersToSessions(allSessions);

        // Apply pagination
        int startIndex = offset;
        int endIndex = Math.min(startIndex + limit, filteredSessions.size());

        if (startIndex >= filteredSessions.size()) {
            return new ArrayList<>(); // No more data
        }

        return filteredSessions.subList(startIndex, endIndex);
    }

    /**
     * Reruns the whole in-memory filter just to count the matches.
     */
    private int getAdvancedFilteredSessionCountManually() throws SQLException {
        List<JudicialSession> allSessions = legalDAO.getAllSessions();
        List<JudicialSession> filteredSessions = applyAdvancedFiltersToSessions(allSessions);
        return filteredSessions.size();
    }

    /**
     * An empty map returns the input list itself. Otherwise the conditions are checked in order
     * and the first failure drops the session. The court and year checks each query the lawsuit
     * directly instead of using lawsuitCache. Any exception drops the session and is logged.
     */
    private List<JudicialSession> applyAdvancedFiltersToSessions(List<JudicialSession> sessions) {
        if (currentAdvancedFilters.isEmpty()) {
            return sessions; // No filters to apply
        }

        return sessions.stream()
                .filter(session -> {
                    try {
                        // Session type filter
                        if (currentAdvancedFilters.containsKey("sessionType")) {
                            String filterType = (String) currentAdvancedFilters.get("sessionType");
                            // Exact, case-sensitive match; sessions without a type never pass.
                            if (session.getType() == null || !session.getType().equals(filterType)) {
                                return false;
                            }
                        }

                        // Court filter - need to fetch lawsuit data
                        if (currentAdvancedFilters.containsKey("court")) {
                            String filterCourt = (String) currentAdvancedFilters.get("court");
                            Lawsuit lawsuit = null;
                            try {
                                lawsuit = legalDAO.getLawsuitById(session.getLawsuitId());
                            } catch (SQLException e) {
                                return false; // Can't verify court if lawsuit not found
                            }
                            if (lawsuit == null || lawsuit.getCourtName() == null ||
                                    !lawsuit.getCourtName().equals(filterCourt)) {
                                return false;
                            }
                        }

                        // Case year filter - need to fetch lawsuit data
                        if (currentAdvancedFilters.containsKey("caseYear")) {
                            String filterYear = (String) currentAdvancedFilters.get("caseYear");
                            Lawsuit lawsuit = null;
                            try {
                                lawsuit = legalDAO.getLawsuitById(session.getLawsuitId());
                            } catch (SQLException e) {
                                return false; // Can't verify year if lawsuit not found
                            }
                            // The year is compared as text: a lawsuit year of 2023 matches the
                            // option "2023", and a lawsuit without a year fails.
                            if (lawsuit == null || lawsuit.getCaseYear() == null ||
                                    !lawsuit.getCaseYear().toString().equals(filterYear)) {
                                return false;
                            }
                        }

                        // Stage type filter
                        if (currentAdvancedFilters.containsKey("stageType")) {
                            String filterStageType = (String) currentAdvancedFilters.get("stageType");
                            // Compares the chosen display name with the stage type name. Stage id
                            // 0 or below, or a missing stage, gives the primary-stage label.
                            String sessionStageName = getStageDisplayName(session.getStageId());
                            // Uses the bare stage type name, without the case number that
                            // getStageDisplayName adds. A session with stage id 0 or a missing
                            // stage keeps the primary-stage label, so it passes only if the chosen
                            // option has that same text.
                            LitigationStage sessionStage = session.getStageId() > 0 ?
                                    stageCache.get(session.getStageId()) : null;
                            if (sessionStage != null) {
                                sessionStageName = sessionStage.getStageTypeName();
                            }
                            if (!filterStageType.equals(sessionStageName)) {
                                return false;
                            }
                        }

                        // Session date range filters
                        if (currentAdvancedFilters.containsKey("sessionDateFrom")) {
                            LocalDate fromDate = (LocalDate) currentAdvancedFilters.get("sessionDateFrom");
                            // The from bound is inclusive: with from 2024-03-01, a session on
                            // 03-01 passes and one on 02-29 fails. Sessions without a date fail
                            // whenever a bound is set.
                            if (session.getDate() == null || session.getDate().isBefore(fromDate)) {
                                return false;
                            }
                        }

                        if (currentAdvancedFilters.containsKey("sessionDateTo")) {
                            LocalDate toDate = (LocalDate) currentAdvancedFilters.get("sessionDateTo");
                            if (session.getDate() == null || session.getDate().isAfter(toDate)) {
                                return false;
                            }
                        }

                        // Next session date range filters
                        if (currentAdvancedFilters.containsKey("nextSessionDateFrom")) {
                            // The next-session range uses the same inclusive rules, applied to the
                            // next-session date.
                            LocalDate fromDate = (LocalDate) currentAdvancedFilters.get("nextSessionDateFrom");
                            if (session.getNextSessionDate() == null || session.getNextSessionDate().isBefore(fromDate)) {
                                return false;
                            }
                        }

                        if (currentAdvancedFilters.containsKey("nextSessionDateTo")) {
                            LocalDate toDate = (LocalDate) currentAdvancedFilters.get("nextSessionDateTo");
                            if (session.getNextSessionDate() == null || session.getNextSessionDate().isAfter(toDate)) {
                                return false;
                            }
                        }

                        return true;
                    } catch (Exception e) {
                        logger.error("Error applying filter to session " + session.getId() + ": " + e.getMessage());
                        return false; // Exclude problematic sessions
                    }
                })
                .collect(Collectors.toList());
    }

    // --- Utility Classes & Methods ---
    private String getOrDefault(String value, String defaultValue) { return (value != null && !value.trim().isEmpty()) ? value : defaultValue; }
    /**
     * Posted with runLater, so any thread can call it and showAndWait runs outside animation and
     * layout processing. The alert is owned by this screen's window only when the container is in
     * a scene.
     */
    private void showErrorAlert(String title, String content) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if(sessionsContainer != null && sessionsContainer.getScene() != null) alert.initOwner(sessionsContainer.getScene().getWindow());
            alert.showAndWait();
        });
    }
    /**
     * Also deferred. Code after the call, such as a refresh, runs before the user closes this
     * alert.
     */
    private void showSuccessAlert(String title, String content) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if(sessionsContainer != null && sessionsContainer.getScene() != null) alert.initOwner(sessionsContainer.getScene().getWindow());
            alert.showAndWait();
        });
    }
    /**
     * Wrapping is turned on so long text grows the label's height instead of being cut off.
     */
    private Label createStyledLabel(String text, String style) {
        Label label = new Label(text); label.setStyle(style); label.setWrapText(true); return label;
    }

    // --- FXML Action Handlers ---

    @FXML
    private void handleBackButton(ActionEvent event) {
        loadMainView();
    }

    /**
     * Tries the packaged path first and then a root path; getResource returns null for a missing
     * file, which leaves the location null. On success it replaces the scene in the current
     * window, which drops this screen and its controller.
     */
    private void loadMainView() {
        try {
            String fxmlPath = "/com/example/demo/main-view.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));

            if (loader.getLocation() == null) {
                fxmlPath = "/main-view.fxml";
                loader.setLocation(getClass().getResource(fxmlPath));
                if (loader.getLocation() == null) {
                    throw new IOException("Cannot find FXML file at either /com/example/demo/main-view.fxml or /main-view.fxml.");
                }
            }

            Parent root = loader.load();
            Scene scene = new Scene(root);

            // Check if the source node and its scene/window are valid
            Node sourceNode = backButton != null ? backButton : sessionsContainer;
            if (sourceNode == null || sourceNode.getScene() == null) {
                showErrorAlert("خطأ فني", "لم يتم العثور على المشهد الحالي (Scene).");
                return;
            }
            Stage stage = (Stage) sourceNode.getScene().getWindow();

            if (stage != null) {
                stage.setScene(scene);
                stage.setTitle("الواجهة الرئيسية");
                stage.centerOnScreen();
                stage.show();
            } else {
                showErrorAlert("خطأ فني", "لم يتم العثور على نافذة التطبيق (Stage).");
            }
        } catch (IOException | IllegalStateException e) {
            showErrorAlert("خطأ في التحميل", "فشل في تحميل الواجهة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }


    @FXML
    private void handleAddSession(ActionEvent event) {
        Optional<StageSelection> selectionOpt = selectStageDialog();
        selectionOpt.ifPresent(sel -> openAddSessionForm(sel.lawsuit, sel.stage));
    }

    /**
     * The form only collects the data. Its saved callback adds the session, then saves its
     * attachments, shows success, reruns the filter and closes. A default stage created by the
     * dialog has id -1, and that id is still passed to setPreselectedStage.
     */
    private void openAddSessionForm(Lawsuit lawsuit, LitigationStage stage) {
        try {
            String fxmlPath = "/com/example/demo/add-judicial-session-form.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent formRoot = loader.load();

            AddJudicialSessionFormController controller = loader.getController();
            if (stage != null) {
                controller.setPreselectedStage(stage.getId()); // PASS THE SELECTED STAGE ID
            }
            controller.setCaseId(lawsuit.getId()); // PASS THE SELECTED CASE ID

            String stageInfo = (stage != null) ? " - " + stage.toString() : "";
            Stage formStage = createFormStage("إضافة جلسة جديدة للقضية: " + lawsuit.getCaseNumber() + stageInfo);

            formStage.setScene(new Scene(formRoot));
            formStage.getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession newSession) {
                    // The form only collects the data; this screen saves it. On success the
                    // current filter is reloaded and the form closes; on failure it stays open.
                    try {
                        // Attachments are saved after the session insert and linked to
                        // newSession.getId(). A stage id of 0 or below is passed as null. If the
                        // insert fails, the error is shown and the form stays open.
                        legalDAO.addSession(newSession, newSession.getLawsuitId());
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                                "SESSION", newSession.getId(), newSession.getLawsuitId(), newSession.getStageId() > 0 ? newSession.getStageId() : null);
                        showSuccessAlert("نجاح", "تمت إضافة الجلسة الجديدة بنجاح.");
                        refreshSessionDisplay(); // Refresh the view
                        formStage.close();
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل إضافة الجلسة الجديدة: " + e.getMessage());
                    }
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });
            // Blocks this handler until the form closes, either through the callbacks or the
            // window's close button.
            formStage.showAndWait();
        } catch (IOException | NullPointerException e) {
            showErrorAlert("خطأ في التحميل", "فشل في تحميل نموذج إضافة الجلسة. تأكد من وجود الملف 'AddJudicialSessionForm.fxml' في المسار الصحيح.");
            e.printStackTrace();
        }
    }

    /**
     * Reloads using the active filter. "advanced" reads the filter controls again, so values
     * changed without pressing apply take effect. "search" reloads the current term.
     */
    private void refreshSessionDisplay() {
        // Each branch goes through loadAndDisplayFilteredSessions, so the refreshed list starts
        // again at page 0, scrolled to the top, with empty caches.
        switch (currentFilterType) {
            case "today": filterSessionsByToday(); break;
            case "tomorrow": filterSessionsByTomorrow(); break;
            case "yesterday": filterSessionsByYesterday(); break;
            case "upcoming": filterSessionsByUpcoming(); break;
            case "search": loadAndDisplayFilteredSessions("search", currentSearchTerm); break;
            case "advanced": applyAdvancedFilters(); break;
            case "all": default: filterSessionsShowAll(); break;
        }
    }

    /**
     * Shows lawsuits as expanded tree nodes with their stages as children. Lawsuits load in pages
     * of 50, and pressing Enter in the search field restarts from page 0. A lawsuit without stages
     * gets a default primary stage with id -1. Only stage nodes can produce a result, which pairs
     * the stage with its parent lawsuit.
     */
    private Optional<StageSelection> selectStageDialog() {
        Dialog<StageSelection> dialog = new Dialog<>();
        dialog.setTitle("اختيار درجة التقاضي");
        dialog.setHeaderText("الرجاء تحديد القضية ودرجة التقاضي لإضافة جلسة جديدة.");
        dialog.initModality(Modality.WINDOW_MODAL);
        Node ownerNode = addSessionButton != null ? addSessionButton : sessionsContainer;
        if (ownerNode != null && ownerNode.getScene() != null) {
            dialog.initOwner(ownerNode.getScene().getWindow());
        }
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(700);
        dialog.getDialogPane().setPrefHeight(600);

        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);

        // Search field for lawsuits
        TextField dialogSearchField = new TextField();
        dialogSearchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        dialogSearchField.setMaxWidth(Double.MAX_VALUE);
        dialogSearchField.setStyle("-fx-font-size: 14px;");

        // TreeView to show lawsuits and their stages hierarchically
        TreeView<Object> treeView = new TreeView<>();
        treeView.setPrefHeight(400);
        treeView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        treeView.setShowRoot(false);

        TreeItem<Object> rootItem = new TreeItem<>();
        treeView.setRoot(rootItem);

        // Custom cell factory for better display
        treeView.setCellFactory(tv -> new TreeCell<Object>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                // Each draw of a lawsuit row runs the client query, so scrolling or expanding the
                // tree repeats these queries.
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else if (item instanceof Lawsuit) {
                    Lawsuit lawsuit = (Lawsuit) item;
                    String caseDisplay = lawsuit.getCaseNumber();
                    if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                        caseDisplay += "/" + lawsuit.getCaseYear();
                    }

                    VBox graphicBox = new VBox(2);
                    Label caseLabel = new Label("📁 القضية: " + caseDisplay);
                    caseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");

                    // Get client info
                    String clientName = "غير محدد";
                    Client client = fetchClientForLawsuit(lawsuit.getId());
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = client.getName();
                    }

                    Label clientLabel = new Label("الموكل: " + clientName +
                            " | المحكمة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"));
                    clientLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

                    graphicBox.getChildren().addAll(caseLabel, clientLabel);
                    setGraphic(graphicBox);
                    setText(null);
                    setStyle("-fx-padding: 5 10;");
                } else if (item instanceof LitigationStage) {
                    LitigationStage stage = (LitigationStage) item;

                    VBox graphicBox = new VBox(2);
                    Label stageLabel = new Label("📋 " + stage.toString());
                    stageLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #1565c0;");

                    // Show status and court
                    String statusText = stage.getStatus() != null ? stage.getStatus() : "";
                    String courtInfo = stage.getCourtName() != null ? stage.getCourtName() : "";

                    Label detailsLabel = new Label(statusText + (courtInfo.isEmpty() ? "" : " - " + courtInfo));
                    detailsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #7f8c8d;");

                    graphicBox.getChildren().addAll(stageLabel, detailsLabel);
                    setGraphic(graphicBox);
                    setText(null);
                    // The 30 px left padding and grey background set stage rows visually apart
                    // from the lawsuit rows above them.
                    setStyle("-fx-padding: 3 10 3 30; -fx-background-color: #f8f9fa;");
                }
            }
        });

        // Pagination for lawsuits
        final int LAWSUIT_PAGE_SIZE = 50;
        // One-element arrays let the lambdas below change these values, since captured local
        // variables must be effectively final.
        final int[] currentLawsuitPage = {0};
        final boolean[] hasMoreLawsuits = {true};
        final String[] currentLawsuitSearch = {""};

        // Function to load lawsuits with their stages
        Runnable loadLawsuitsIntoTree = () -> {
            try {
                // Page 2 gives offset 100. An empty search term uses the plain lawsuit page, and
                // any other term uses the lawsuit search.
                int offset = currentLawsuitPage[0] * LAWSUIT_PAGE_SIZE;
                List<Lawsuit> newLawsuits;

                if (currentLawsuitSearch[0].isEmpty()) {
                    newLawsuits = legalDAO.getLawsuitsPage(offset, LAWSUIT_PAGE_SIZE);
                } else {
                    newLawsuits = legalDAO.searchLawsuits(currentLawsuitSearch[0], offset, LAWSUIT_PAGE_SIZE);
                }

                if (newLawsuits != null && !newLawsuits.isEmpty()) {
                    // For each lawsuit, load its stages
                    for (Lawsuit lawsuit : newLawsuits) {
                        TreeItem<Object> lawsuitItem = new TreeItem<>(lawsuit);

                        // Load stages for this lawsuit
                        try {
                            List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId());

                            if (stages != null && !stages.isEmpty()) {
                                for (LitigationStage stage : stages) {
                                    // Deleted stages are skipped. A lawsuit whose stages are all
                                    // marked deleted gets no children, and therefore has nothing
                                    // selectable.
                                    if (!stage.isDeleted()) {
                                        TreeItem<Object> stageItem = new TreeItem<>(stage);
                                        lawsuitItem.getChildren().add(stageItem);
                                    }
                                }
                            } else {
                                // If no stages exist, add a default primary stage
                                LitigationStage defaultStage = new LitigationStage();
                                defaultStage.setId(-1); // Temporary ID
                                defaultStage.setLawsuitId(lawsuit.getId());
                                // The default stage is never saved here. It exists so a lawsuit
                                // without stages still has a child node to select.
                                defaultStage.setStageType(StageType.PRIMARY);
                                TreeItem<Object> defaultStageItem = new TreeItem<>(defaultStage);
                                lawsuitItem.getChildren().add(defaultStageItem);
                            }
                        } catch (SQLException e) {
                            logger.error("Error loading stages for lawsuit " + lawsuit.getId() + ": " + e.getMessage());
                        }

                        lawsuitItem.setExpanded(true);
                        rootItem.getChildren().add(lawsuitItem);
                    }

                    // A page shorter than 50 means no more lawsuits, so the load-more button stops
                    // loading.
                    if (newLawsuits.size() < LAWSUIT_PAGE_SIZE) {
                        hasMoreLawsuits[0] = false;
                    }
                } else {
                    hasMoreLawsuits[0] = false;
                }
            } catch (SQLException e) {
                Platform.runLater(() -> {
                    showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage());
                });
            }
        };

        // Initial load
        loadLawsuitsIntoTree.run();

        // Search field listener
        dialogSearchField.setOnAction(e -> {
            String searchTerm = dialogSearchField.getText().trim();
            // A new search resets the page and empties the tree before loading, so old results do
            // not mix with new ones.
            currentLawsuitSearch[0] = searchTerm;
            currentLawsuitPage[0] = 0;
            hasMoreLawsuits[0] = true;
            rootItem.getChildren().clear();
            loadLawsuitsIntoTree.run();
        });

        // Info label
        Label infoLabel = new Label("اختر درجة التقاضي من القائمة (العناصر الفرعية)، ثم اضغط 'اختيار'");
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");

        // Load more button for lawsuits
        Button loadMoreButton = new Button("تحميل المزيد من القضايا");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        loadMoreButton.setOnAction(e -> {
            // The button stays visible after the last page; pressing it then does nothing.
            if (hasMoreLawsuits[0]) {
                currentLawsuitPage[0]++;
                loadLawsuitsIntoTree.run();
            }
        });

        content.getChildren().addAll(
                new Label("ابحث عن القضية:"),
                dialogSearchField,
                new Label("القضايا ودرجات التقاضي:"),
                treeView,
                loadMoreButton,
                infoLabel
        );

        dialog.getDialogPane().setContent(content);

        // Enable/disable select button based on selection
        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // Select starts disabled. The listener below enables it only while a stage node is
        // selected, so choosing a lawsuit row cannot produce a result.
        selectButton.setDisable(true);

        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal.getValue() instanceof LitigationStage) {
                selectButton.setDisable(false);
            } else {
                selectButton.setDisable(true);
            }
        });

        // Handle double-click
        treeView.setOnMouseClicked(event -> {
            // A double click on a stage closes the dialog with that stage and its parent lawsuit,
            // without pressing the select button.
            if (event.getClickCount() == 2) {
                TreeItem<Object> selectedItem = treeView.getSelectionModel().getSelectedItem();
                if (selectedItem != null && selectedItem.getValue() instanceof LitigationStage) {
                    LitigationStage stage = (LitigationStage) selectedItem.getValue();
                    // Get parent lawsuit
                    TreeItem<Object> parentItem = selectedItem.getParent();
                    if (parentItem != null && parentItem.getValue() instanceof Lawsuit) {
                        Lawsuit lawsuit = (Lawsuit) parentItem.getValue();
                        dialog.setResult(new StageSelection(lawsuit, stage));
                        dialog.close();
                    }
                }
            }
        });

        // Result converter
        dialog.setResultConverter(dialogButton -> {
            // Returns null for cancel or for a non-stage selection, and showAndWait then returns
            // an empty Optional.
            if (dialogButton == selectButtonType) {
                TreeItem<Object> selectedItem = treeView.getSelectionModel().getSelectedItem();
                if (selectedItem != null && selectedItem.getValue() instanceof LitigationStage) {
                    LitigationStage stage = (LitigationStage) selectedItem.getValue();
                    // Get parent lawsuit
                    TreeItem<Object> parentItem = selectedItem.getParent();
                    if (parentItem != null && parentItem.getValue() instanceof Lawsuit) {
                        Lawsuit lawsuit = (Lawsuit) parentItem.getValue();
                        return new StageSelection(lawsuit, stage);
                    }
                }
            }
            return null;
        });

        return dialog.showAndWait();
    }
    private Optional<Lawsuit> selectLawsuitDialog() {
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار القضية");
        dialog.setHeaderText("الرجاء تحديد القضية التي تود إضافة جلسة لها.");
        dialog.initModality(Modality.WINDOW_MODAL);
        Node ownerNode = addSessionButton != null ? addSessionButton : sessionsContainer;
        if (ownerNode != null && ownerNode.getScene() != null) {
            dialog.initOwner(ownerNode.getScene().getWindow());
        }
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);

        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

        VBox content = new VBox(10); content.setPadding(new Insets(20)); content.setFillWidth(true);
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");

        ListView<Lawsuit> lawsuitListView = new ListView<>();
        lawsuitListView.setPrefHeight(300); lawsuitListView.setMaxWidth(Double.MAX_VALUE); VBox.setVgrow(lawsuitListView, Priority.ALWAYS);

        // Pagination for the dialog
        final int LAWSUIT_PAGE_SIZE = 50;
        final int[] currentLawsuitPage = {0}; // Using array to make it effectively final
        final boolean[] hasMoreLawsuits = {true};
        final String[] currentLawsuitSearch = {""};
        List<Lawsuit> allLoadedLawsuits = new ArrayList<>(); // Cache loaded lawsuits

        // Cell rendering
        lawsuitListView.setCellFactory(list -> new ListCell<Lawsuit>() {
            private final VBox graphicBox = new VBox(4);
            private final Label caseIdentifierLabel = new Label(); // Combined Case No / Year
            private final Label clientLabel = new Label(); // Label for the Client
            private final Label courtLabel = new Label(); // Label for the Court

            {
                caseIdentifierLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #2c3e50;");
                clientLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #34495e;"); // Style for client
                courtLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
                graphicBox.getChildren().addAll(caseIdentifierLabel, clientLabel, courtLabel);
                graphicBox.setPadding(new Insets(5, 10, 5, 10)); // Add some padding
            }

            @Override
            protected void updateItem(Lawsuit lawsuit, boolean empty) {
                super.updateItem(lawsuit, empty);
                if (empty || lawsuit == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    caseIdentifierLabel.setText("القضية: " + lawsuit.getCaseNumber() + " / "
                            + getOrDefault(lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : null, "----"));

                    // Fetch the client's name
                    String clientName = "الموكل: جاري التحميل...";
                    Client client = fetchClientForLawsuit(lawsuit.getId());
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = "الموكل: " + client.getName();
                    } else {
                        clientName = "الموكل: غير محدد"; // Fallback if no client is found
                    }
                    clientLabel.setText(clientName);

                    courtLabel.setText("المحكمة أو النيابة: " + getOrDefault(lawsuit.getCourtName(), "غير محددة"));

                    setGraphic(graphicBox);
                }
            }
        });
        // Function to load more lawsuits
        Runnable loadLawsuits = () -> {
            try {
                int offset = currentLawsuitPage[0] * LAWSUIT_PAGE_SIZE;
                List<Lawsuit> newLawsuits;

                if (currentLawsuitSearch[0].isEmpty()) {
                    newLawsuits = legalDAO.getLawsuitsPage(offset, LAWSUIT_PAGE_SIZE);
                } else {
                    newLawsuits = legalDAO.searchLawsuits(currentLawsuitSearch[0], offset, LAWSUIT_PAGE_SIZE);
                }

                if (newLawsuits != null && !newLawsuits.isEmpty()) {
                    allLoadedLawsuits.addAll(newLawsuits);
                    lawsuitListView.getItems().addAll(newLawsuits);

                    if (newLawsuits.size() < LAWSUIT_PAGE_SIZE) {
                        hasMoreLawsuits[0] = false;
                    }
                } else {
                    hasMoreLawsuits[0] = false;
                }
            } catch (SQLException e) {
                Platform.runLater(() -> showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage()));
            }
        };

        // Initial load
        loadLawsuits.run();

        // Setup infinite scroll for dialog list
        lawsuitListView.setOnScroll(event -> {
            if (event.getDeltaY() < 0) { // Scrolling down
                double scrollPosition = lawsuitListView.getItems().size() > 0 ?
                        (double) (lawsuitListView.getItems().size() - 5) / lawsuitListView.getItems().size() : 0;

                if (hasMoreLawsuits[0] && lawsuitListView.getItems().size() > 0) {
                    // Load the next page once the loaded items approach the current page boundary
                    int lastVisibleIndex = lawsuitListView.getItems().size() - 1;
                    if (lastVisibleIndex > 0 && lawsuitListView.getItems().size() >= (currentLawsuitPage[0] + 1) * LAWSUIT_PAGE_SIZE - 10) {
                        currentLawsuitPage[0]++;
                        loadLawsuits.run();
                    }
                }
            }
        });

        // Search functionality (triggers search on Enter key, not on every keystroke)
        searchField.setOnAction(e -> {
            String searchTerm = searchField.getText().trim();
            currentLawsuitSearch[0] = searchTerm;
            currentLawsuitPage[0] = 0;
            hasMoreLawsuits[0] = true;
            allLoadedLawsuits.clear();
            lawsuitListView.getItems().clear();
            loadLawsuits.run();
        });

        Label infoLabel = new Label("اضغط مرتين على القضية لاختيارها، أو اختر واضغط 'اختيار'");
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");

        // Load more button
        Button loadMoreButton = new Button("تحميل المزيد");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        loadMoreButton.setOnAction(e -> {
            if (hasMoreLawsuits[0]) {
                currentLawsuitPage[0]++;
                loadLawsuits.run();
            }
        });
        loadMoreButton.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> hasMoreLawsuits[0],
                new Observable[]{}
        ));

        content.getChildren().addAll(
                new Label("ابحث عن القضية:"),
                searchField,
                new Label("القضايا المتاحة:"),
                lawsuitListView,
                loadMoreButton,
                infoLabel
        );
        dialog.getDialogPane().setContent(content);

        Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        selectButton.disableProperty().bind(Bindings.isNull(lawsuitListView.getSelectionModel().selectedItemProperty()));
        lawsuitListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && lawsuitListView.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButtonType) {
                return lawsuitListView.getSelectionModel().getSelectedItem();
            }
            return null;
        });
        return dialog.showAndWait();
    }

    /**
     * A null session is ignored. On confirmation the session is deleted, then success is shown and
     * the active filter reruns. A failed delete shows an error and leaves the list as it is.
     */
    private void handleDeleteSession(JudicialSession session) {
        if (session == null) return;
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف الجلسة بتاريخ: " + (session.getDate() != null ? DateManager.getInstance().formatDate(session.getDate()) : "غير محدد"));
        confirmDialog.setContentText("هل أنت متأكد من رغبتك في حذف هذه الجلسة للقضية (ID: " + session.getLawsuitId() + ")؟\nلا يمكن التراجع عن هذا الإجراء.");
        confirmDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionsContainer != null && sessionsContainer.getScene() != null) confirmDialog.initOwner(sessionsContainer.getScene().getWindow());

        Button okButton = (Button) confirmDialog.getDialogPane().lookupButton(ButtonType.OK);
        // The default button moves from OK to cancel, so pressing Enter in the confirmation
        // cancels instead of deleting.
        okButton.setDefaultButton(false); okButton.setText("نعم، حذف"); okButton.setStyle("-fx-base: #dc3545;");
        Button cancelButton = (Button) confirmDialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelButton.setDefaultButton(true); cancelButton.setText("إلغاء"); cancelButton.setStyle("-fx-base: #6c757d;");

        Optional<ButtonType> result = confirmDialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteSession(session.getId());
                showSuccessAlert("نجاح", "تم حذف الجلسة بنجاح.");
                refreshSessionDisplay(); // Refresh the current list view
            } catch (SQLException e) {
                showErrorAlert("خطأ في قاعدة البيانات", "فشل حذف الجلسة: " + e.getMessage());
            }
        }
    }

    /**
     * Only the session is needed; the lawsuit parameter can be null and is not passed on.
     */
    private void handleEditSession(JudicialSession session, Lawsuit associatedLawsuit) {
        // Associated lawsuit can be null if it wasn't found earlier
        if (session == null) {
            showErrorAlert("خطأ", "لا يمكن تعديل جلسة غير محددة.");
            return;
        }
        openEditSessionForm(session);
    }

    /**
     * Opens the add form in edit mode for this session. Its saved callback updates the session,
     * then saves attachments (a stage id of 0 or below becomes null), shows success, reruns the
     * filter and closes. On a database error the form stays open.
     */
    private void openEditSessionForm(JudicialSession sessionToEdit) {
        try {
            String fxmlPath = "/com/example/demo/add-judicial-session-form.fxml"; // Use the same form
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent formRoot = loader.load();
            AddJudicialSessionFormController controller = loader.getController(); // Use the same controller type
            controller.setEditingJudicialSession(sessionToEdit); // Load existing data for editing

            Stage formStage = createFormStage("تعديل بيانات الجلسة");
            formStage.setScene(new Scene(formRoot));
            formStage.getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession updatedSession) {
                    try {
                        // Call the update method in the DAO
                        legalDAO.updateSession(updatedSession);
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                                "SESSION", updatedSession.getId(), updatedSession.getLawsuitId(), updatedSession.getStageId() > 0 ? updatedSession.getStageId() : null);
                        showSuccessAlert("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        refreshSessionDisplay(); // Refresh the current list view

                        // If lawsuit details view is currently open for this lawsuit, refresh it too.
                        if (currentlyDisplayedLawsuit != null && currentlyDisplayedLawsuit.getId() == updatedSession.getLawsuitId()) {
                            showLawsuitDetailsById(currentlyDisplayedLawsuit.getId());
                        }
                        formStage.close();
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل تحديث بيانات الجلسة: " + e.getMessage());
                    }
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            formStage.showAndWait();

        } catch (IOException | NullPointerException e) {
            showErrorAlert("خطأ في التحميل", "فشل في تحميل نموذج تعديل الجلسة. تأكد من وجود الملف 'AddJudicialSessionForm.fxml' في المسار الصحيح.");
            e.printStackTrace();
        }
    }
    // Helper method to create window-modal form stages
    private Stage createFormStage(String title) {
        Stage formStage = new Stage();
        formStage.initModality(Modality.WINDOW_MODAL);
        if (sessionsContainer != null && sessionsContainer.getScene() != null) {
            formStage.initOwner(sessionsContainer.getScene().getWindow());
        }
        formStage.setTitle(title);
        return formStage;
    }

    /**
     * Opens the session dialog and blocks until it closes. Its edit callback reruns the active
     * filter, and its close callback closes the window. Runtime errors, such as a container
     * without a scene, are caught by the second handler and shown in an alert.
     */
    private void openSessionDetailsDialog(JudicialSession session) {
        if (session == null) {
            showErrorAlert("خطأ", "لا يمكن عرض تفاصيل جلسة غير محددة.");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/session-details-dialog.fxml"));
            Parent dialogRoot = loader.load();

            SessionDetailsController controller = loader.getController();

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initOwner(sessionsContainer.getScene().getWindow());
            dialogStage.setTitle("تفاصيل الجلسة القضائية");
            dialogStage.setScene(new Scene(dialogRoot));
            dialogStage.getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // The minimum is 800x600 and the window opens at 1000x700.
            dialogStage.setMinWidth(800);
            dialogStage.setMinHeight(600);
            dialogStage.setWidth(1000);
            dialogStage.setHeight(700);

            // Set callbacks
            controller.setOnEditCallback(() -> {
                // Refresh the session display when edit is requested
                refreshSessionDisplay();
            });

            controller.setOnCloseCallback(() -> {
                dialogStage.close();
            });

            // Load session details
            controller.loadSessionDetails(session);

            dialogStage.showAndWait();

            // Logged only after the dialog closes, because showAndWait blocks until then.
            logger.info("Session details dialog opened for session ID: " + session.getId());

        } catch (IOException e) {
            logger.error("Error opening session details dialog: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "فشل في فتح نافذة تفاصيل الجلسة: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            logger.error("Unexpected error opening session details dialog: " + e.getMessage());
            showErrorAlert("خطأ غير متوقع", "حدث خطأ غير متوقع: " + e.getMessage());
            e.printStackTrace();
        }
    }
    @FXML
    private void handleGenerateReport(ActionEvent event) {
        try {
            // First, show the date range input dialog
            LocalDate[] dateRange = showSessionDateRangeDialog();
            // Null means the dialog was cancelled or a date was left empty.
            if (dateRange == null || dateRange.length != 2) {
                return; // User cancelled
            }

            LocalDate startDate = dateRange[0];
            LocalDate endDate = dateRange[1];

            // Validate dates
            if (startDate.isAfter(endDate)) {
                showErrorAlert("تاريخ غير صحيح",
                        "تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء");
                return;
            }

            // Show progress dialog
            showProgressDialog("جاري إنشاء تقرير الجلسات من " + startDate + " إلى " + endDate);

            // Run in background task
            BackgroundTask.of(() -> {
                        try {
                            // Get sessions from database
                            List<JudicialSession> sessions = legalDAO.getSessionsByDateRange(startDate, endDate);

                            if (sessions.isEmpty()) {
                                // Null tells onSuccess that the range had no sessions, so it shows
                                // a notice instead of the open-report dialog.
                                return null; // No sessions found
                            }

                            // Generate PDF report
                            return PDFReportGenerator.generateSessionsReport(
                                    sessions, startDate, endDate);
                        } catch (Exception ex) {
                            // Checked exceptions are wrapped here, and onError below unwraps them
                            // with getCause to show the original message.
                            throw new RuntimeException(ex);
                        }
                    }).named("إنشاء تقرير الجلسات")
                    .onSuccess(reportFile -> {
                        hideProgressDialog();

                        if (reportFile == null) {
                            showSuccessAlert("لا توجد جلسات",
                                    "لا توجد جلسات في الفترة المحددة: من " + startDate + " إلى " + endDate);
                        } else {
                            showReportOpenDialog(reportFile, startDate, endDate);
                        }
                    })
                    .onError(e -> {
                        hideProgressDialog();
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        showErrorAlert("خطأ",
                                "فشل في إنشاء تقرير الجلسات: " + cause.getMessage());
                    })
                    .run();

        } catch (Exception e) {
            showErrorAlert("خطأ",
                    "حدث خطأ أثناء إنشاء تقرير الجلسات: " + e.getMessage());
        }
    }

    /**
     * The pickers default to one month ago and today. The result is a two-element array {start,
     * end}, or null when the dialog is cancelled or either date is empty.
     */
    private LocalDate[] showSessionDateRangeDialog() {
        Dialog<LocalDate[]> dialog = new Dialog<>();
        dialog.setTitle("تحديد الفترة الزمنية");
        dialog.setHeaderText("اختر الفترة الزمنية للجلسات");

        // Set owner
        if (sessionsContainer != null && sessionsContainer.getScene() != null) {
            dialog.initOwner(sessionsContainer.getScene().getWindow());
        }

        // Make dialog modal
        dialog.initModality(Modality.APPLICATION_MODAL);

        // Create the dialog content
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);

        // Create HijriDatePicker controls
        HijriDatePicker startDatePicker = new HijriDatePicker();
        startDatePicker.setPromptText("تاريخ البدء");
        startDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        startDatePicker.setValue(LocalDate.now().minusMonths(1));

        HijriDatePicker endDatePicker = new HijriDatePicker();
        endDatePicker.setPromptText("تاريخ الانتهاء");
        endDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        endDatePicker.setValue(LocalDate.now());

        // Add the components to layout
        content.getChildren().addAll(
                new Label("تاريخ البدء:"),
                startDatePicker,
                new Label("تاريخ الانتهاء:"),
                endDatePicker
        );

        dialog.getDialogPane().setContent(content);

        // Add buttons
        ButtonType generateButtonType = new ButtonType("إنشاء التقرير", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(generateButtonType, cancelButtonType);

        // Generate button stays enabled
        Button generateButton = (Button) dialog.getDialogPane().lookupButton(generateButtonType);
        // Generate stays enabled even when a picker is cleared; the converter then returns null,
        // and the caller treats that like a cancel.
        generateButton.setDisable(false);

        // Convert result
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == generateButtonType) {
                LocalDate startDate = startDatePicker.getValue();
                LocalDate endDate = endDatePicker.getValue();
                if (startDate != null && endDate != null) {
                    return new LocalDate[]{startDate, endDate};
                }
            }
            return null;
        });

        // Dialog font
        dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");

        Optional<LocalDate[]> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Posted with runLater. It closes any earlier progress window, then shows a modal window with
     * an indeterminate bar (progress -1). It uses show(), not showAndWait, so the background task
     * starts right away.
     */
    private void showProgressDialog(String message) {
        Platform.runLater(() -> {
            if (progressDialog != null) {
                progressDialog.close();
            }

            progressDialog = new Stage();
            progressDialog.initModality(Modality.APPLICATION_MODAL);
            if (sessionsContainer != null && sessionsContainer.getScene() != null) {
                progressDialog.initOwner(sessionsContainer.getScene().getWindow());
            }
            progressDialog.setTitle("جاري المعالجة");

            Label label = new Label(message);
            label.setPadding(new Insets(20));

            ProgressBar progressBar = new ProgressBar();
            progressBar.setPrefWidth(300);
            progressBar.setProgress(-1.0);

            VBox vbox = new VBox(20, label, progressBar);
            vbox.setAlignment(Pos.CENTER);
            vbox.setPadding(new Insets(20));

            Scene scene = new Scene(vbox);
            progressDialog.setScene(scene);
            progressDialog.show();
        });
    }

    /**
     * Also deferred, so it runs after the runnable from showProgressDialog that was posted
     * earlier. Setting the field to null makes a second hide do nothing.
     */
    private void hideProgressDialog() {
        Platform.runLater(() -> {
            if (progressDialog != null) {
                progressDialog.close();
                progressDialog = null;
            }
        });
    }

    /**
     * Replaces the alert's buttons with open and close. Only the open choice opens the file with
     * the system application, and a failure shows an error alert.
     */
    private void showReportOpenDialog(File reportFile, LocalDate startDate, LocalDate endDate) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("تم إنشاء التقرير");
            alert.setHeaderText("تم إنشاء تقرير الجلسات بنجاح");
            alert.setContentText("هل ترغب في فتح التقرير الآن؟\n\n" +
                    "من: " + startDate + "\n" +
                    "إلى: " + endDate);

            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if (sessionsContainer != null && sessionsContainer.getScene() != null) {
                alert.initOwner(sessionsContainer.getScene().getWindow());
            }

            ButtonType openButton = new ButtonType("فتح التقرير", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButton = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(openButton, cancelButton);

            alert.showAndWait().ifPresent(buttonType -> {
                if (buttonType == openButton) {
                    try {
                        Desktop.getDesktop().open(reportFile);
                    } catch (Exception e) {
                        showErrorAlert("خطأ", "فشل في فتح التقرير: " + e.getMessage());
                    }
                }
            });
        });
    }

    /**
     * Pairs the selected stage with its parent lawsuit as the result of the stage dialog. The
     * stage may be the unsaved default with id -1.
     */
    private static class StageSelection {
        final Lawsuit lawsuit;
        final LitigationStage stage;

        StageSelection(Lawsuit lawsuit, LitigationStage stage) {
            this.lawsuit = lawsuit;
            this.stage = stage;
        }
    }
}
