/*
 * Runs the main dashboard window of a JavaFX app. FXML injects the buttons, labels and containers,
 * and initialize wires up the clock, the eight counters, the theme toggle, the alerts panel, the
 * notification service, the onboarding tour, the responsive layout and the live search. Database
 * work runs on one daemon background executor: counter fetches, lawsuit searches, alert
 * collection, logo decoding and most FXML loading. Results that change nodes go back to the FX
 * thread through Platform.runLater. Navigation handlers pause the clock, reset animation state and
 * swap the stage's scene through loadNewScene, while lawsuit details, settings and client profiles
 * open as modal stages. cleanup stops the timers, hides the search popup and shuts the executor
 * down.
 */
package com.example.demo;

import com.example.demo.dao.CalendarDAO;
import com.example.demo.dao.CalendarDAOImpl;
import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.service.AlertService;
import com.example.demo.service.LawsuitService;
import com.example.demo.services.ExpiryAlertService;
import com.example.demo.services.NotificationService;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.DesktopShortcutManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.LiveSearchSupport;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelloController {

    private static final Logger logger = LoggerFactory.getLogger(HelloController.class);

    @FXML
    private Button backupButton;



    @FXML
    private Button feesButton;

    @FXML
    private Button adminTasksButton;

    @FXML
    private Button documentLibraryButton;

    @FXML
    private Button attachmentsLibraryButton;

    @FXML
    private Button lawyersButton;

    @FXML
    private Button generateReportButton;







    @FXML
    private Button clientsList;

    @FXML
    private Button settingsButton;

    @FXML
    private Button calendarButton;

    /**
     * Shared by the Enter-key search (handleFileNumberSearch) and the debounced live search. Its
     * text is the only input to both, and clearing it also cancels any pending live search.
     */
    @FXML
    private TextField fileNumberSearchField;

    @FXML
    private Button searchFileNumberButton;

    @FXML
    private Label timeLabel;

    /**
     * Filled once in initialize with a fixed version string, and only when the label was injected.
     */
    @FXML
    private Label version_label;

    @FXML
    private Label dateLabel;

    /**
     * One of eight counter labels. updateCounts fills them, and addCounterHoverEffect enlarges
     * them on hover, so all eight must be injected for initialize to finish.
     */
    @FXML
    private Label clientCountLabel;

    @FXML
    private Label complaintCountLabel;

    @FXML
    private Label sessionsCountLabel;

    @FXML
    private Label executionProceduresCountLabel;

    @FXML
    private Label prosecutionInvestigationsCountLabel;

    @FXML
    private Label policeReportsCountLabel;

    @FXML
    private Label administrativeTasksCountLabel;

    @FXML
    private Label expertsCountLabel;

    /** Tracks the currently applied responsive font tier (one of "", "tier-small", "tier-medium", "tier-large", "tier-xlarge"). */
    private String currentFontTier = "";

    // === Adaptive Layout Controls ===
    @FXML
    private BorderPane mainBorderPane;

    /**
     * Receives at most one responsive tier style class (tier-small, tier-large or tier-xlarge)
     * from applyResponsiveFontTier; the medium tier is the class-less baseline.
     */
    @FXML
    private VBox centerPanel;

    /**
     * Its direct children are re-placed row by row whenever the column count or row count changes,
     * and ImageViews nested one HBox deep are resized per font tier.
     */
    @FXML
    private GridPane dashboardGrid;

    @FXML
    private ImageView logoImageView;

    /**
     * Made visible at the start of every loadNewScene call. It is hidden again only on load
     * errors, because a successful load replaces the whole scene.
     */
    @FXML
    private VBox loadingOverlay;

    @FXML
    private VBox upcomingAlertsSection;

    /**
     * Cleared and refilled with at most five alert cards, or with an empty-state box, each time
     * displayUpcomingAlerts runs.
     */
    @FXML
    private VBox upcomingAlertsContainer;

    /**
     * Dashboard-panel badge showing how many cards are displayed, so its number never exceeds
     * five. The bell badge alertCountBadge shows the full total.
     */
    @FXML
    private Label alertsCountBadge;

    @FXML
    private ToggleButton themeToggle;







    /**
     * Shows a moon glyph in dark mode and a sun glyph in light mode, set by updateThemeIcon.
     */
    @FXML
    private Label themeIcon;

    @FXML
    private Button notificationsBellButton;

    /**
     * Bell badge. updateAlertBadgeCount fills it with the sum of lawsuit, expiry and calendar
     * alerts, with no cap.
     */
    @FXML
    private Label alertCountBadge;

    @FXML
    private ImageView appHeaderLogo;

    @FXML
    private Button addClientButton;

    @FXML
    private Button poaButton;

    @FXML
    private Button manageLawsuitsButton;

    @FXML
    private Button courtSessionsButton;

    @FXML
    private Button executionProceduresButton;

    @FXML
    private Button archiveLawsuitsButton;

    @FXML
    private Button investigationsButton;

    @FXML
    private Button litigantsButton;

    @FXML
    private Button judgmentsButton;

    @FXML
    private Button opposingCounselButton;

    /**
     * Used only as a highlight target for the onboarding tour through buildTourTargetRegistry.
     */
    @FXML
    private HBox headerSearchBox;

    /**
     * Last counter values applied to the labels. They are the start values of the next count-up
     * animation, and clientCount and complaintCount also decide whether the first-run welcome is
     * shown.
     */
    private int clientCount = 0;

    private int complaintCount = 0;

    private int sessionCount = 0;

    private int executionProcedureCount = 0;

    private int prosecutionInvestigationCount = 0;

    private int policeReportCount = 0;

    private int administrativeTaskCount = 0;

    private int expertCount = 0;

    /**
     * 12-hour clock with seconds and an AM/PM marker, so 14:05:09 renders as 02:05:09 PM.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a");

    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Queried from background threads by both the Enter search and the live search.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    private final CalendarDAO calendarDAO = new CalendarDAOImpl();

    /**
     * Supplies the lawsuit list that AlertService scans for the dashboard panel, the bell badge
     * and the global alerts popup.
     */
    private final LawsuitService lawsuitService = new LawsuitService();

    /**
     * Ticks once a second. prepareForNavigation pauses it and cleanup stops it and sets it to
     * null.
     */
    private Timeline clockTimeline;

    /**
     * A single-thread executor, so submitted tasks run one at a time in submission order. A slow
     * counter query therefore delays a search submitted after it. cleanup sets this to null;
     * handleLiveSearch and initialize recreate it.
     */
    private ExecutorService backgroundExecutor;

    // Large numbers animation flag

    private volatile boolean isAnimating = false;

    // Cosmetic: at startup the labels should be updated INSTANTLY (no count-up animation).
    // Animation applies only to SUBSEQUENT data refreshes (e.g. after returning to the dashboard).
    private volatile boolean firstCountsPainted = false;

    // ===== تشخيصات (تُفعَّل عبر الخاصية almohamy.diag) =====
    private static final boolean DIAG_ENABLED = Boolean.getBoolean("almohamy.diag");
    /**
     * Does nothing unless the JVM was started with the system property almohamy.diag set to true.
     * Otherwise it logs one line with the current thread, executor state, animation state, thread
     * count, heap figures and the number of visible windows. Any exception is caught and logged as
     * a warning, so a diagnostic call never breaks its caller.
     */
    private void logDiagnostics(String tag) {
        if (!DIAG_ENABLED) return;
        try {
            String th = Thread.currentThread().getName();
            boolean fxThread = Platform.isFxApplicationThread();
            boolean execShutdown = (backgroundExecutor == null || backgroundExecutor.isShutdown());
            boolean execTerm = (backgroundExecutor == null || backgroundExecutor.isTerminated());
            int threadCount = Thread.activeCount();
            Runtime rt = Runtime.getRuntime();
            long max = rt.maxMemory();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            // Heap in use now, not the limit. For example, with 256 MB total and 100 MB free it
            // reports 156 MB used, while max stays the -Xmx ceiling.
            long used = total - free;
            // Counts only windows that are showing, so hidden popups and closed stages are left
            // out.
            int windows = (Window.getWindows() != null) ? (int) Window.getWindows().stream().filter(Window::isShowing).count() : -1;
            logger.info("[DIAG] {} | th='{}' fx={} animating={} activeAnims={} execShutdown={} execTerminated={} threads={} mem[used/total/max]={}/{}/{}B windows={}",
                    tag, th, fxThread, isAnimating, activeAnimations, execShutdown, execTerm, threadCount, used, total, max, windows);
        } catch (Exception ex) {
            logger.warn("[DIAG_ERROR] {} -> {}", tag, ex.toString());
        }
    }

    // Enhanced onboarding manager instance variable
    private static OnboardingManager onboardingManager;

    // === Professional Live Search ===
    private Popup searchPopup;
    /**
     * Built in setupLiveSearch. Until that runs on the FX thread, this and the other popup fields
     * below are null.
     */
    private ListView<SearchResult> searchListView;
    /**
     * Replaced on every keystroke; the previous instance is stopped first, so at most one debounce
     * is pending.
     */
    private Timeline searchDebounceTimer;
    /**
     * One-shot 250 ms timer that shows the popup in its loading state only if the search has not
     * already answered.
     */
    private Timeline searchLoadingTimer;
    /**
     * Incremented when a search starts or the field is cleared. A background result is applied
     * only if its captured token still equals this value, so late answers to older queries are
     * dropped. It is read and written only on the FX thread.
     */
    private int searchRequestToken = 0;
    /**
     * Rows last applied to the popup. Up/Down keys use them to reopen a closed popup without
     * querying again.
     */
    private final List<SearchResult> lastSearchResults = new ArrayList<>();
    private VBox searchPopupContent;
    private Label searchHeaderLabel;
    private VBox searchEmptyStateBox;
    private Label searchEmptyStateLabel;
    /**
     * Caps the rows shown, sets the header wording, and sets the candidate pool size in
     * handleLiveSearch (max(8*3, 24) = 24).
     */
    private static final int LIVE_SEARCH_MAX_RESULTS = 8;

    /**
     * Builds the popup once and installs the text, focus and key listeners. initialize defers it
     * with runLater, so the field already sits in a scene. Calling it a second time would add a
     * second set of listeners.
     */
    private void setupLiveSearch() {
        if (fileNumberSearchField == null) {
            logger.warn("fileNumberSearchField is null, cannot setup live search");
            return;
        }

        logger.info("Setting up professional live search");

        // --- Popup container (built programmatically; RTL-safe) ---
        searchPopup = new Popup();
        // Auto-hide closes the popup on a click outside it, and hide-on-escape closes it on Escape
        // when it has focus. The field's own Escape handler also clears the text.
        searchPopup.setAutoHide(true);
        searchPopup.setHideOnEscape(true);

        searchHeaderLabel = new Label();
        searchHeaderLabel.getStyleClass().add("live-search-header");

        searchListView = new ListView<>();
        searchListView.getStyleClass().add("live-search-list");
        searchListView.setPrefWidth(480);
        searchListView.setMaxHeight(320);
        // Keeps keyboard focus in the text field so Up, Down, Enter and Escape reach the field's
        // key handler. The list selection is driven from there through moveSearchSelection.
        searchListView.setFocusTraversable(false);
        // Each updateItem call delegates to renderSearchResultCell, which rebuilds the graphic
        // from scratch, so recycled cells never keep the previous row's nodes.
        searchListView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(SearchResult row, boolean empty) {
                super.updateItem(row, empty);
                renderSearchResultCell(this, row, empty);
            }
        });
        // A click with nothing selected does nothing; otherwise the selected row opens at once,
        // without Enter.
        searchListView.setOnMouseClicked(e -> {
            SearchResult sel = searchListView.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openSelectedSearchResult(sel);
            }
        });

        // Must stay the first child of searchEmptyStateBox. The loading state and
        // stopSearchLoadingIndicator fetch it by index 0 and cast it to Label to swap the
        // hourglass and magnifier glyphs.
        Label emptyIcon = new Label("🔍");
        emptyIcon.getStyleClass().add("live-search-empty-icon");
        searchEmptyStateLabel = new Label();
        searchEmptyStateLabel.getStyleClass().add("live-search-empty-text");
        searchEmptyStateLabel.setWrapText(true);
        searchEmptyStateBox = new VBox(8, emptyIcon, searchEmptyStateLabel);
        searchEmptyStateBox.getStyleClass().add("live-search-empty-state");
        searchEmptyStateBox.setAlignment(Pos.CENTER);
        // Unmanaged and invisible, so the box takes no layout space until presentSearchResults or
        // the loading state switches it on.
        searchEmptyStateBox.setManaged(false);
        searchEmptyStateBox.setVisible(false);

        Label footerLabel = new Label("↑ ↓ للتنقل   ·   Enter للفتح   ·   Esc للإغلاق والمسح");
        footerLabel.getStyleClass().add("live-search-footer");

        // The order is header, list, empty state, then footer. Only one of the list and the empty
        // state is managed at a time, so the footer sits directly under whichever is active.
        searchPopupContent = new VBox(searchHeaderLabel, searchListView, searchEmptyStateBox, footerLabel);
        searchPopupContent.getStyleClass().add("live-search-popup");
        searchPopup.getContent().add(searchPopupContent);
        // At this point the popup has no owner yet, so stylePopupScene may return early. The
        // styling is applied again in positionAndShowSearchPopup just before each show.
        stylePopupScene(searchPopup);

        // --- Debounced listener ---
        fileNumberSearchField.textProperty().addListener((obs, oldVal, newVal) -> {
            logger.debug("Search field text changed: '{}' -> '{}'", oldVal, newVal);

            // Stop existing timer
            if (searchDebounceTimer != null) {
                // Stopping the pending timer is what makes this a debounce. Typing three
                // characters within 300 ms creates three timers, but only the last survives, and
                // it searches the final text once.
                searchDebounceTimer.stop();
            }

            // 300ms debounce
            int delay = 300;

            // The lambda captures newVal, so the search uses the text as it was at this keystroke.
            // The KeyFrame handler runs on the FX thread, which is why handleLiveSearch can touch
            // nodes and the token without locking.
            searchDebounceTimer = new Timeline(new KeyFrame(Duration.millis(delay), e -> {
                handleLiveSearch(newVal);
            }));
            searchDebounceTimer.setCycleCount(1);
            searchDebounceTimer.play();
        });

        // --- Hide popup when field loses focus AND list doesn't have focus ---
        fileNumberSearchField.focusedProperty().addListener((obs, was, now) -> {
            // Hides only when focus leaves the field, the popup is up and the list has no focus.
            // Mouse clicks on list rows still work, because the list opens the row from its own
            // click handler.
            if (!now && searchPopup.isShowing() && !searchListView.isFocused()) {
                logger.debug("Hiding popup due to focus loss");
                hideSearchPopupAnimated();
            }
        });

        // --- Keyboard navigation & dismissal on the field ---
        fileNumberSearchField.setOnKeyPressed(e -> {
            // Key handling for the field. Arrows and Escape are always consumed; Enter is consumed
            // only when the popup shows results, otherwise it passes on to any other handler.
            KeyCode code = e.getCode();
            if (code == KeyCode.DOWN || code == KeyCode.UP) {
                e.consume();
                // With the popup closed, an arrow key reopens it with the last applied rows and
                // does not move the selection on that press.
                if (!searchPopup.isShowing()) {
                    if (!lastSearchResults.isEmpty()) {
                        presentSearchResults(lastSearchResults);
                    }
                    return;
                }
                // Down moves by +1 and Up by -1; moveSearchSelection clamps the index at both
                // ends.
                moveSearchSelection(code == KeyCode.DOWN ? 1 : -1);
            } else if (code == KeyCode.ENTER) {
                if (searchPopup.isShowing() && !lastSearchResults.isEmpty()) {
                    e.consume();
                    SearchResult target = searchListView.getSelectionModel().getSelectedItem();
                    // With nothing selected, Enter opens the top-ranked row. presentSearchResults
                    // normally preselects index 0 anyway.
                    if (target == null && !searchListView.getItems().isEmpty()) {
                        target = searchListView.getItems().get(0);
                    }
                    if (target != null) {
                        openSelectedSearchResult(target);
                    }
                }
            } else if (code == KeyCode.ESCAPE) {
                // Clearing the field fires the text listener, and after 300 ms handleLiveSearch
                // sees empty text and bumps the token. Any search still running is then discarded
                // when it returns.
                if (searchPopup.isShowing()) {
                    hideSearchPopupAnimated();
                }
                fileNumberSearchField.clear();
                e.consume();
            }
        });

        logger.info("Professional live search setup completed successfully");
    }

    /** Renders one search result row: match-type icon, title+badge, subtitle, meta line. */
    private void renderSearchResultCell(ListCell<SearchResult> cell, SearchResult row, boolean empty) {
        // Blank and null rows reset text, graphic and inline style, so a recycled cell never shows
        // the previous lawsuit.
        if (empty || row == null) {
            cell.setText(null);
            cell.setGraphic(null);
            cell.setStyle("");
            return;
        }

        Lawsuit lawsuit = row.lawsuit();
        // The match type from LiveSearchSupport supplies both the leading icon and the badge text
        // next to the title.
        LiveSearchSupport.MatchType type = row.classification().type();

        HBox container = new HBox(10);
        container.getStyleClass().add("live-search-cell");

        // Icon
        Label icon = new Label(type.icon);
        icon.getStyleClass().add("live-search-cell-icon");

        // Text column
        VBox textBox = new VBox(2);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.getStyleClass().add("live-search-cell-title-row");
        Label title = new Label(buildSearchResultTitle(lawsuit));
        title.getStyleClass().add("live-search-cell-title");
        title.setWrapText(true);
        Label badge = new Label(type.displayName);
        badge.getStyleClass().add("live-search-cell-badge");
        titleRow.getChildren().addAll(title, badge);

        Label subtitle = new Label(buildSearchClientLine(lawsuit));
        subtitle.getStyleClass().add("live-search-cell-subtitle");
        subtitle.setWrapText(true);

        textBox.getChildren().addAll(titleRow, subtitle);

        // The meta line is added only when there is a court name or year; otherwise the row has
        // two text lines.
        String meta = buildSearchMetaLine(lawsuit);
        if (!meta.isEmpty()) {
            Label metaLabel = new Label(meta);
            metaLabel.getStyleClass().add("live-search-cell-meta");
            textBox.getChildren().add(metaLabel);
        }

        container.getChildren().addAll(icon, textBox);

        cell.setText(null);
        cell.setGraphic(container);
        // Heights are pinned between 64 and 84 px, which presentSearchResults relies on when it
        // estimates about 66 px per row.
        cell.setPrefHeight(64);
        cell.setMinHeight(64);
        cell.setMaxHeight(84);
    }

    /**
     * Title fallback order is case code, then case number, then the id. For example, a blank code
     * with number 15/2023 gives 15/2023, and both blank with id 42 gives the prefix followed by
     * 42.
     */
    private String buildSearchResultTitle(Lawsuit lawsuit) {
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().isBlank()) {
            return lawsuit.getCaseCode();
        }
        if (lawsuit.getCaseNumber() != null && !lawsuit.getCaseNumber().isBlank()) {
            return lawsuit.getCaseNumber();
        }
        return "قضية #" + lawsuit.getId();
    }

    /**
     * Collects non-blank names from the clients list and joins them with an Arabic comma. It falls
     * back to the single client only when the list produced no name, and shows a fixed "not
     * specified" text when nothing is found. For example, two clients A and B produce the prefix
     * followed by A، B.
     */
    private String buildSearchClientLine(Lawsuit lawsuit) {
        List<String> names = new ArrayList<>();
        if (lawsuit.getClients() != null) {
            for (Client client : lawsuit.getClients()) {
                if (client != null && client.getName() != null && !client.getName().isBlank()) {
                    names.add(client.getName());
                }
            }
        }
        if (names.isEmpty() && lawsuit.getClient() != null && lawsuit.getClient().getName() != null) {
            names.add(lawsuit.getClient().getName());
        }
        return names.isEmpty() ? "الموكل: غير محدد" : "الموكل: " + String.join("، ", names);
    }

    /**
     * Joins the court name and case year with a bullet separator. With neither present it returns
     * an empty string, and renderSearchResultCell then skips the meta label.
     */
    private String buildSearchMetaLine(Lawsuit lawsuit) {
        List<String> parts = new ArrayList<>();
        if (lawsuit.getCourtName() != null && !lawsuit.getCourtName().isBlank()) {
            parts.add(lawsuit.getCourtName());
        }
        if (lawsuit.getCaseYear() != null) {
            parts.add(String.valueOf(lawsuit.getCaseYear()));
        }
        return String.join("  •  ", parts);
    }

    /** Opens the selected live-search result — single match or a picked row — clearing the field. */
    private void openSelectedSearchResult(SearchResult row) {
        // The popup is hidden and the field cleared before opening. Clearing runs the empty-text
        // path, so no late result pops the list back up over the details window.
        hideSearchPopupAnimated();
        fileNumberSearchField.clear();
        fileNumberSearchField.setPromptText("تم فتح القضية...");
        // The confirmation prompt is restored to the normal search hint after 1.5 seconds.
        PauseTransition reset = new PauseTransition(Duration.seconds(1.5));
        reset.setOnFinished(e -> fileNumberSearchField.setPromptText("بحث برقم الملف أو القضية أو اسم الموكل..."));
        reset.play();
        logger.info("فتح قضية من البحث الفوري: id={}", row.lawsuit().getId());
        // Opens the modal details window for the row's lawsuit id.
        openLawsuitDetailsView(row.lawsuit().getId());
    }

    /**
     * Moves the ListView selection by one down/up.
     * 
     * @param delta +1 to go down, -1 to go up.
     */
    private void moveSearchSelection(int delta) {
        // An empty list makes arrow keys a no-op; otherwise the next index is clamped to [0,
        // size-1].
        int size = searchListView.getItems().size();
        if (size == 0) {
            return;
        }
        int current = searchListView.getSelectionModel().getSelectedIndex();
        // A missing selection (-1) counts as 0 before the delta. For example, with size 5 and
        // current 4, Down stays at 4; with current -1, Down selects 1.
        int next = Math.max(0, Math.min(size - 1, (current < 0 ? 0 : current) + delta));
        searchListView.getSelectionModel().select(next);
        // Scrolling keeps the keyboard-selected row visible when the list is taller than its 320
        // px cap.
        searchListView.scrollTo(next);
    }

    /**
     * Presents a fresh set of results in the popup, anchored below the field.
     * Manages header/empty-state text & toggles visibility of list vs. empty state.
     *
     * @param rows result rows (may be null or empty for the no-results state).
     */
    private void presentSearchResults(List<SearchResult> rows) {
        // Null and empty both mean the no-results state; handleLiveSearch passes null for an empty
        // ranking and after errors.
        boolean hasRows = rows != null && !rows.isEmpty();

        // Read the query from the live field — no TextField param needed (avoids stale args)
        String query = fileNumberSearchField.getText();

        if (hasRows) {
            // Rows are limited to LIVE_SEARCH_MAX_RESULTS upstream, so size can only equal the cap
            // here. That case shows the "best 8" wording; fewer rows show the count.
            searchHeaderLabel.setText(rows.size() >= LIVE_SEARCH_MAX_RESULTS
                    ? "أفضل " + LIVE_SEARCH_MAX_RESULTS + " نتيجة مطابقة"
                    : "نتائج البحث (" + rows.size() + ")");
        } else {
            searchHeaderLabel.setText("نتائج البحث");
        }

        // The list and the empty-state box are toggled together, so exactly one is managed and
        // visible.
        searchListView.setManaged(hasRows);
        searchListView.setVisible(hasRows);
        searchEmptyStateBox.setManaged(!hasRows);
        searchEmptyStateBox.setVisible(!hasRows);

        if (hasRows) {
            searchListView.getItems().setAll(rows);
            // Dynamic height: rows are ~66px each, capped at 320px
            int desiredHeight = Math.min(320, Math.max(70, rows.size() * 66 + 14));
            searchListView.setPrefHeight(desiredHeight);
            // Clearing before selecting index 0 guarantees a selection-change event, so Enter
            // without arrows opens the best match.
            searchListView.getSelectionModel().clearSelection();
            searchListView.getSelectionModel().select(0);
            searchListView.scrollTo(0);
        } else {
            // Without rows, the text depends on the live field: a non-blank query is echoed back
            // trimmed inside guillemets, and a blank field shows the usage hint.
            if (query != null && !query.isBlank()) {
                searchEmptyStateLabel.setText("لا توجد نتائج مطابقة لـ «" + query.trim() + "»");
            } else {
                searchEmptyStateLabel.setText("اكتب رقم الملف أو رقم القضية أو اسم الموكل للبحث");
            }
        }

        // A popup that is already visible keeps its position; only a hidden one is re-anchored and
        // faded in.
        if (!searchPopup.isShowing()) {
            positionAndShowSearchPopup();
        }
    }

    /**
     * Anchors the popup directly under the field's screen position.
     * Uses localToScreen so popup position is based on actual field position in the layout,
     * independent of where the header search box sits on screen.
     */
    private void positionAndShowSearchPopup() {
        // The field must be in a scene and visible, otherwise there are no screen coordinates to
        // anchor to.
        if (fileNumberSearchField.getScene() == null || !fileNumberSearchField.isVisible()) {
            logger.warn("Search field not ready for popup");
            return;
        }
        // localToScreen returns null when the node is not in a showing window, which is checked
        // next.
        Bounds fieldScreenBounds = fileNumberSearchField.localToScreen(fileNumberSearchField.getBoundsInLocal());
        if (fieldScreenBounds == null) {
            logger.warn("Could not get bounds for search field");
            return;
        }
        javafx.stage.Window owner = fileNumberSearchField.getScene().getWindow();
        if (owner == null || !owner.isShowing()) {
            logger.warn("Owner window is null or not showing");
            return;
        }
        // Content starts transparent before show so the fade-in below does not flash at full
        // opacity.
        searchPopupContent.setOpacity(0);
        stylePopupScene(searchPopup);
        // The popup is anchored 4 px below the field's bottom edge, left-aligned with the field's
        // screen x.
        searchPopup.show(owner, fieldScreenBounds.getMinX(), fieldScreenBounds.getMaxY() + 4);
        FadeTransition fade = new FadeTransition(Duration.millis(180), searchPopupContent);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.play();
    }

    /**
     * Does nothing if the popup was never built or is already hidden. Otherwise it fades out over
     * 150 ms and hides at the end.
     */
    private void hideSearchPopupAnimated() {
        if (searchPopup == null || !searchPopup.isShowing()) {
            return;
        }
        FadeTransition fade = new FadeTransition(Duration.millis(150), searchPopupContent);
        fade.setFromValue(1);
        fade.setToValue(0);
        fade.setOnFinished(e -> {
            searchPopup.hide();
            // Opacity is restored after hiding so the content is not left transparent for the next
            // show.
            searchPopupContent.setOpacity(1);
        });
        fade.play();
    }

    /** Shows a "searching..." indicator so the user sees us working. */
    private void startSearchLoadingIndicator() {
        // Stops any previous loading timer first so only one is pending, then switches the content
        // to its loading state at once.
        stopSearchLoadingIndicator();
        presentSearchStateForLoading();
        // The popup is shown only if it is still hidden 250 ms later. A search that answers sooner
        // stops this timer in stopSearchLoadingIndicator, so fast lookups never flash the loading
        // view.
        searchLoadingTimer = new Timeline(new KeyFrame(Duration.millis(250), e -> {
            if (!searchPopup.isShowing()) {
                positionAndShowSearchPopup();
            }
        }));
        searchLoadingTimer.setCycleCount(1);
        searchLoadingTimer.play();
    }

    /** Sets the popup to a "جاري البحث..." state. */
    private void presentSearchStateForLoading() {
        // Loading state: it reuses the empty-state box with an hourglass glyph and hides the list
        // until results arrive.
        searchHeaderLabel.setText("جاري البحث...");
        // Change loading icon
        Label iconNode = (Label) searchEmptyStateBox.getChildren().get(0); // assuming first child is the icon label
        iconNode.setText("⏳");
        searchListView.setManaged(false);
        searchListView.setVisible(false);
        searchEmptyStateBox.setManaged(true);
        searchEmptyStateBox.setVisible(true);
        searchEmptyStateLabel.setText("يتم الآن البحث في ملفات القضايا والموكلين...");
    }

    /** Stops loading indicator and resets icon back to magnifier. */
    private void stopSearchLoadingIndicator() {
        // Null checks let cleanup call this even when setupLiveSearch never ran.
        if (searchLoadingTimer != null) {
            searchLoadingTimer.stop();
            searchLoadingTimer = null;
        }
        // Revert icon to search magnifier if changed
        if (searchEmptyStateBox != null && !searchEmptyStateBox.getChildren().isEmpty()) {
            // Puts the magnifier glyph back so a later no-results state does not show the
            // hourglass.
            Label iconNode = (Label) searchEmptyStateBox.getChildren().get(0);
            iconNode.setText("🔍");
        }
    }

    /**
     * Debounced handler: fetches a broad candidate pool from the DAO, classifies each row
     * in memory with {@link LiveSearchSupport}, ranks by priority, and renders the top
     * {@link #LIVE_SEARCH_MAX_RESULTS} results. Stale async responses are dropped via a
     * monotonically increasing request token.
     *
     * @param searchStr raw text from the search field.
     */
    private void handleLiveSearch(String searchStr) {
        // Empty or whitespace-only text cancels the search instead of querying the DAO.
        if (searchStr == null || searchStr.trim().isEmpty()) {
            // User cleared the field — cancel any in-flight search and close popup
            searchRequestToken++;
            lastSearchResults.clear();
            // The hide is queued on the FX thread. The null check covers the case where the popup
            // has not been built.
            Platform.runLater(() -> {
                if (searchPopup != null && searchPopup.isShowing()) {
                    hideSearchPopupAnimated();
                }
            });
            return;
        }

        final String trimmed = searchStr.trim();
        // Each search claims the next token. For example, queries "1" and "12" get tokens 5 and 6;
        // if the "1" answer arrives last, 5 ≠ 6 and it is ignored.
        final int token = ++searchRequestToken;

        // Start loading indicator
        startSearchLoadingIndicator();

        // Safety: re-init background executor if it has died for any reason
        if (backgroundExecutor == null || backgroundExecutor.isShutdown() || backgroundExecutor.isTerminated()) {
            // cleanup shuts the executor down and sets it to null. This recreates it as a daemon
            // single thread so live search still works and the thread cannot keep the JVM alive.
            logger.warn("backgroundExecutor is not available, reinitializing...");
            backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "HelloController-BG");
                t.setDaemon(true);
                return t;
            });
        }

        backgroundExecutor.submit(() -> {
            try {
                logger.debug("Live search started for: {}", trimmed);

                // Fetches a wider pool than is shown (24 rows from offset 0), because rows that
                // LiveSearchSupport cannot classify are filtered out next.
                List<Lawsuit> candidates = legalDAO.searchLawsuits(trimmed, 0, Math.max(LIVE_SEARCH_MAX_RESULTS * 3, 24));
                logger.debug("DB matches fetched: {}", candidates.size());

                // Unclassifiable rows are dropped, the rest are sorted by ascending relevance
                // value, and the first eight are kept. Stream sorting is stable here, so equal
                // relevance keeps the DAO's order.
                List<SearchResult> rows = candidates.stream()
                        .map(l -> new SearchResult(l, LiveSearchSupport.classify(trimmed, toSearchableLawsuit(l)).orElse(null)))
                        .filter(r -> r.classification() != null)
                        .sorted(Comparator.comparingInt(r -> LiveSearchSupport.relevance(r.classification())))
                        .limit(LIVE_SEARCH_MAX_RESULTS)
                        .toList();

                logger.debug("Classified rows: {}", rows.size());

                // Node updates and the token comparison happen on the FX thread, where the token
                // is also written, so the check sees the latest search.
                Platform.runLater(() -> {
                    // Drop out-of-order responses — only apply latest token
                    if (token != searchRequestToken) return;
                    stopSearchLoadingIndicator();

                    lastSearchResults.clear();
                    lastSearchResults.addAll(rows);
                    presentSearchResults(rows.isEmpty() ? null : rows);
                });
            } catch (Throwable e) {
                logger.error("Error during live search data fetch", e);
                Platform.runLater(() -> {
                    if (token == searchRequestToken) {
                        stopSearchLoadingIndicator();
                        presentSearchResults(null);
                    }
                });
            }
        });
    }

    /**
     * Builds the plain searchable view that LiveSearchSupport classifies. Client names come from
     * the clients list, skipping null entries, and the single client is used only when that list
     * itself is null.
     */
    private LiveSearchSupport.SearchableLawsuit toSearchableLawsuit(Lawsuit lawsuit) {
        List<String> clientNames = new ArrayList<>();
        if (lawsuit.getClients() != null) {
            for (Client client : lawsuit.getClients()) {
                if (client != null) {
                    clientNames.add(client.getName());
                }
            }
        } else if (lawsuit.getClient() != null) {
            clientNames.add(lawsuit.getClient().getName());
        }
        return new LiveSearchSupport.SearchableLawsuit(
                lawsuit.getId(),
                lawsuit.getCaseCode(),
                lawsuit.getCaseNumber(),
                clientNames,
                lawsuit.getCourtName(),
                lawsuit.getCaseSubject()
        );
    }

    @FXML
    public void initialize() {
        logDiagnostics("INIT_START");
        // تهيئة الخيط الخلفي بشكل أكثر أماناً
        if (backgroundExecutor == null || backgroundExecutor.isShutdown() || backgroundExecutor.isTerminated()) {
            // Named daemon thread so it shows in thread dumps and never keeps the JVM running on
            // exit.
            backgroundExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "HelloController-BG");
                t.setDaemon(true);
                return t;
            });
        }

        // Load office name from settings
        updateOfficeNameFromSettings();

        // شعار التطبيق في الهيدر
        loadAppHeaderLogoAsync();

        // Set version label
        if (this.version_label != null) {
            this.version_label.setText("4.8.8.0");
        }

        // Set in code, so it replaces any onAction the FXML gave this button.
        settingsButton.setOnAction(event -> openSettings());

        // Initialize Theme Toggle if present (sync ON => dark mode)
        if (themeToggle != null) {
            // Deferred so the toggle reflects ThemeManager's state after start-up; selected means
            // dark.
            Platform.runLater(() -> {
                boolean isDark = ThemeManager.isDarkTheme();
                themeToggle.setSelected(isDark); // ON => داكن
                updateThemeIcon(isDark);
            });
            themeToggle.setOnAction(e -> {
                boolean selected = themeToggle.isSelected();
                ThemeManager.ThemeType desired = selected ? ThemeManager.ThemeType.DARK : ThemeManager.ThemeType.LIGHT;
                // The theme is applied only when it differs, so re-clicking into the same state
                // does not restyle every scene.
                if (ThemeManager.getCurrentTheme() != desired) {
                    ThemeManager.setTheme(desired);
                }
                updateThemeIcon(selected);
            });
        }

        // Starts the one-second clock and paints the time at once.
        initializeClockTimer(); // Initialize and start the clock

        // The first result paints the labels instantly because firstCountsPainted is still false;
        // later calls animate.
        updateCounts(); // Initial count update and display
        
        // Load upcoming alerts and deadlines
        Platform.runLater(() -> {
            // Queued after updateCounts' task. On the single executor the counter fetch runs
            // first, so clientCount and complaintCount are already set when the welcome check in
            // displayUpcomingAlerts reads them.
            logger.info("Loading upcoming alerts after UI initialization");
            loadUpcomingAlerts();
        });


        // Add keyboard shortcut for counter recalculation (Ctrl+Shift+R)
        Platform.runLater(() -> {
            // If the scene is not attached yet, the Ctrl+Shift+R shortcut is not installed.
            // setOnKeyPressed also replaces any scene-level key handler set before.
            if (this.mainBorderPane.getScene() != null) {
                this.mainBorderPane.getScene().setOnKeyPressed(event -> {
                    if (event.isControlDown() && event.isShiftDown() && event.getCode() == KeyCode.R) {
                        logger.info("Counter recalculation triggered by keyboard shortcut (Ctrl+Shift+R)");
                        recalculateAndUpdateCounters();
                        event.consume();
                    }
                });
            }
        });

        // Initialize alert badge count
        // تأجيل تحديث عداد الإشعارات
        PauseTransition badgeDelay = new PauseTransition(Duration.seconds(8));
        // The bell badge is computed 8 seconds after start-up, so its alert queries do not compete
        // with the first counter and alert loads.
        badgeDelay.setOnFinished(e -> updateAlertBadgeCount());
        badgeDelay.play();

        // Start the CalendarEvent notification service
        Platform.runLater(() -> {
            try {
                // Started on the FX thread; a failure is only logged, and the dashboard keeps
                // working without calendar notifications.
                NotificationService.getInstance().startNotificationService();
                logger.info("Calendar notification service started successfully");
            } catch (Exception e) {
                logger.error("Failed to start notification service: " + e.getMessage(), e);
            }
        });

        // Initialize Interactive Onboarding System for first-time users
        Platform.runLater(() -> {
            // Start the tour after a short delay
            PauseTransition delay = new PauseTransition(Duration.millis(800));
            // The 800 ms delay runs on the FX timeline. The tour starts only when
            // OnboardingManager reports it should be shown.
            delay.setOnFinished(e -> {
                if (OnboardingManager.shouldShowOnboarding()) {
                    startOnboardingTour();
                }
            });
            delay.play();
        });

        // فحص وإنشاء أيقونة سطح المكتب عند فتح البرنامج لأول مرة (في خيط منفصل مع تأجيل)
        Thread desktopShortcutThread = new Thread(() -> {
            // This runs on its own thread instead of the executor, so the 8-second sleep never
            // blocks counters or searches. A tray notification is posted only when a shortcut was
            // actually created.
            try {
                Thread.sleep(8000); // تأجيل 8 ثواني بعد فتح البرنامج
                boolean created = DesktopShortcutManager.ensureDesktopShortcutFirstRun();
                if (created) {
                    Platform.runLater(() -> com.example.demo.utilities.NotificationService.getInstance().showNotification(
                            "المحامي",
                            "تم إنشاء أيقونة للبرنامج على سطح المكتب لتسهيل تشغيله دائماً بنقرة واحدة.",
                            TrayIcon.MessageType.INFO
                    ));
                }
            } catch (Exception e) {
                logger.warn("Could not check desktop shortcut: " + e.getMessage());
            }
        }, "DesktopShortcutChecker");
        // Daemon, so a pending sleep cannot delay application exit.
        desktopShortcutThread.setDaemon(true);
        desktopShortcutThread.start();

        // Add hover effects for counter labels
        addCounterHoverEffect(clientCountLabel);
        // addCounterHoverEffect does not check for null, so every counter label must exist in the
        // FXML.
        addCounterHoverEffect(complaintCountLabel);
        addCounterHoverEffect(sessionsCountLabel);
        addCounterHoverEffect(executionProceduresCountLabel);
        addCounterHoverEffect(prosecutionInvestigationsCountLabel);
        addCounterHoverEffect(policeReportsCountLabel);
        addCounterHoverEffect(administrativeTasksCountLabel);
        addCounterHoverEffect(expertsCountLabel);

        // Wait for scene to be ready before adding the resize listener
        Platform.runLater(() -> {
            // Both listeners call the layout method with the current width and height, so a change
            // in either dimension re-evaluates logo size, grid gaps, columns and font tier.
            Scene scene = mainBorderPane.getScene();
            if (scene != null) {
                scene.widthProperty().addListener((obs, oldVal, newVal) -> 
                    adjustLayoutForScreenSize(scene.getHeight(), newVal.doubleValue()));
                scene.heightProperty().addListener((obs, oldVal, newVal) -> 
                    adjustLayoutForScreenSize(newVal.doubleValue(), scene.getWidth()));
                
                // Initial call to set the correct layout on startup
                adjustLayoutForScreenSize(scene.getHeight(), scene.getWidth());
            }
        });

        // === Professional Live Search ===
        Platform.runLater(this::setupLiveSearch);

        // Logged before any of the deferred runLater work has run.
        logDiagnostics("INIT_DONE");
    }

    /**
     * Adjusts layout proportions based on the screen/window dimensions.
     * 
     * @param height The current height of the scene.
     * @param width  The current width of the scene.
     */

    private void adjustLayoutForScreenSize(double height, double width) {
        // --- Adjust Logo Size ---
        if (logoImageView != null) {
            // Logo size follows scene height: below 768 it is 70x85, below 900 it is 90x105,
            // otherwise 100x120. For example, a height of 800 gives 90x105.
            if (height < 768) { // Small screens
                logoImageView.setFitHeight(70);
                logoImageView.setFitWidth(85);
            } else if (height < 900) { // Medium screens
                logoImageView.setFitHeight(90);
                logoImageView.setFitWidth(105);
            } else { // Large screens (Default)
                logoImageView.setFitHeight(100);
                logoImageView.setFitWidth(120);
            }
        }

        // --- Adjust Dashboard Grid Gaps ---
        if (dashboardGrid != null) {
            // Side page (width reduced) gets smaller gaps
            if (width < 1366) {
                // Grid gaps follow scene width: below 1366 they are 8 px, below 1600 they are 10
                // px, otherwise 12 px. A width of exactly 1366 falls in the 10 px band.
                dashboardGrid.setHgap(8);
                dashboardGrid.setVgap(8);
            } else if (width < 1600) {
                dashboardGrid.setHgap(10);
                dashboardGrid.setVgap(10);
            } else { // Maximized on desktop
                dashboardGrid.setHgap(12);
                dashboardGrid.setVgap(12);
            }

            // عدد الأعمدة يعتمد على عرض النافذة
            applyResponsiveDashboardGrid(width);
        }

        // --- Responsive Font-Size Tiers ---
        applyResponsiveFontTier(height, width);
    }

    /**
     * Applies one of four responsive font tiers to {@code centerPanel} based on
     * the smaller of the viewport dimensions. The CSS classes scale every text
     * element inside the dashboard proportionally, keeping the visual balance.
     */
    private void applyResponsiveFontTier(double height, double width) {
        // Without the center panel there is nothing to style, and the icon resizing below is
        // skipped too.
        if (centerPanel == null) {
            return;
        }
        // Use the SMALLER dimension as the breakpoint reference so the layout
        // ratio stays balanced on both ultra-wide and ultra-tall monitors.
        double referenceSize = Math.min(height, width);

        String newTier;
        // The tier is picked from the smaller scene dimension. For example, a 1920x1040 scene
        // gives 1040, which is tier-large; 1366x700 gives 700, which is tier-small; 850 or more
        // but under 950 is tier-medium.
        if (referenceSize < 800) {
            newTier = "tier-small";        // 1366×768 — compact, optimised for readability
        } else if (referenceSize < 950) {
            newTier = "tier-medium";       // 1518×864 / 1536×864 (baseline)
        } else if (referenceSize < 1200) {
            newTier = "tier-large";        // 1920×1080 — Full HD
        } else {
            newTier = "tier-xlarge";       // 2560×1440 and above — 4K / Ultra-wide
        }

        // Only touch the style classes when the tier changes
        if (!newTier.equals(currentFontTier)) {
            // Remove the previous tier class
            if (!currentFontTier.isEmpty() && centerPanel.getStyleClass().contains(currentFontTier)) {
                // Removal is guarded by contains because tier-medium is recorded in
                // currentFontTier but never added as a class.
                centerPanel.getStyleClass().remove(currentFontTier);
            }
            // Add the new tier class (if not 'medium' which is the default baseline)
            if (!"tier-medium".equals(newTier)) {
                // The medium tier is expressed as the absence of any tier class, so CSS must treat
                // unclassed centerPanel as the baseline.
                centerPanel.getStyleClass().add(newTier);
            }
            // Recording the tier keeps style classes from being re-added on every resize event
            // within the same tier.
            currentFontTier = newTier;
        }

        // Scale icon dimensions proportionally so emojis/icons stay balanced
        double iconSize;
        // Icon sizes per tier are 20 (small), 22 (medium), 26 (large) and 32 (xlarge). Unlike the
        // style classes, they are reapplied on every call.
        switch (newTier) {
            case "tier-small"  -> iconSize = 20;
            case "tier-large"  -> iconSize = 26;
            case "tier-xlarge" -> iconSize = 32;
            default            -> iconSize = 22; // tier-medium baseline
        }
        if (dashboardGrid != null) {
            // Only ImageViews that are direct children of an HBox that is itself a direct grid
            // child are resized; deeper icons are left alone.
            for (javafx.scene.Node child : dashboardGrid.getChildren()) {
                if (child instanceof HBox hbox) {
                    for (javafx.scene.Node n : hbox.getChildren()) {
                        if (n instanceof ImageView iv) {
                            iv.setFitWidth(iconSize);
                            iv.setFitHeight(iconSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * Smart column-count logic for the main dashboard grid.
     *   <ul>
     *     <li>Narrower than 1500                       → 2 cols</li>
     *     <li>High-end desktop (1500 – 2399)           → 3 cols</li>
     *     <li>Ultra-wide / 4K  (≥ 2400)                → 4 cols</li>
     *   </ul>
     * The constraints are re-applied only when the column or row count actually changes.
     */
    private void applyResponsiveDashboardGrid(double width) {
        // An empty grid has nothing to place, and without this check the row computation would
        // build zero row constraints.
        if (dashboardGrid == null || dashboardGrid.getChildren().isEmpty()) {
            return;
        }

        int cols;
        // Width thresholds: 2400 and above gives 4 columns, 1500 and above gives 3, anything
        // narrower gives 2. For example, 1600 gives 3.
        if (width >= 2400) {
            cols = 4; // Ultra-wide / 4K — wider cards, shorter steps
        } else if (width >= 1500) {
            cols = 3; // High-end desktops — balanced grid
        } else {
            cols = 2; // Standard desktop / tablet-side-page — readable cards
        }

        int itemCount = dashboardGrid.getChildren().size();
        // Rows are rounded up. For example, 10 cards in 3 columns need ceil(3.33) = 4 rows, the
        // last holding one card.
        int rows = (int) Math.ceil((double) itemCount / cols);

        // Avoid rebuilding constraints if column/row count hasn't changed
        boolean needsRebuild = dashboardGrid.getColumnConstraints().size() != cols
                || dashboardGrid.getRowConstraints().size() != rows;

        // When neither count changes, nothing is rebuilt. Child positions are then left as they
        // are, even if cards were added or removed without changing the row count.
        if (!needsRebuild) {
            return;
        }

        // Build equal-width column constraints (e.g. 33.33% × 3, 25% × 4)
        final javafx.scene.layout.ColumnConstraints[] colConstraints = new javafx.scene.layout.ColumnConstraints[cols];
        for (int i = 0; i < cols; i++) {
            javafx.scene.layout.ColumnConstraints cc = new javafx.scene.layout.ColumnConstraints();
            // Each column gets an equal share, for example 33.33% for 3 columns or 25% for 4.
            cc.setPercentWidth(100.0 / cols);
            cc.setHgrow(javafx.scene.layout.Priority.ALWAYS);
            colConstraints[i] = cc;
        }

        // Build row constraints to fill the available height proportionally
        final javafx.scene.layout.RowConstraints[] rowConstraints = new javafx.scene.layout.RowConstraints[rows];
        for (int i = 0; i < rows; i++) {
            javafx.scene.layout.RowConstraints rc = new javafx.scene.layout.RowConstraints();
            rc.setVgrow(javafx.scene.layout.Priority.ALWAYS);
            rc.setFillHeight(true);
            rowConstraints[i] = rc;
        }

        // setAll replaces any constraints defined in the FXML.
        dashboardGrid.getColumnConstraints().setAll(colConstraints);
        dashboardGrid.getRowConstraints().setAll(rowConstraints);

        // Reposition all existing children into the new grid layout
        int idx = 0;
        // Cards are placed row-major in child order. For example, index 7 in 3 columns lands at
        // column 1, row 2.
        for (javafx.scene.Node child : dashboardGrid.getChildren()) {
            GridPane.setColumnIndex(child, idx % cols);
            GridPane.setRowIndex(child, idx / cols);
            idx++;
        }
    }

    private void addCounterHoverEffect(Label counterLabel) {
        // Each hover creates a transition that sets only the target scale. It starts from the
        // current scale, so leaving mid-grow shrinks smoothly back from wherever it reached.
        counterLabel.setOnMouseEntered(e -> {
            ScaleTransition st = new ScaleTransition(Duration.millis(200), counterLabel);
            st.setToX(1.1);
            st.setToY(1.1);
            st.play();
        });

        counterLabel.setOnMouseExited(e -> {
            ScaleTransition st = new ScaleTransition(Duration.millis(200), counterLabel);
            st.setToX(1.0);
            st.setToY(1.0);
            st.play();
        });
    }

    @FXML
    private void handleInvestigationsScene() throws IOException {
        // Like every navigation handler below, this pauses the clock and resets animation state
        // before loadNewScene replaces this window's scene with a screen loaded from the app's
        // resource folder.
        prepareForNavigation();
        loadNewScene("investigation-sessions-listview.fxml");
    }

    @FXML
    private void handleAdminTasksScene() throws IOException {
        prepareForNavigation();
        loadNewScene("administrative-tasks-listview.fxml");
    }

    @FXML
    private void handleExecutionProceduresScene() throws IOException {
        prepareForNavigation();
        loadNewScene("execution-procedures-listview.fxml");
    }

    @FXML
    private void handleArchiveScene() throws IOException {
        prepareForNavigation();
        loadNewScene("lawsuit-archive-listview.fxml");
    }

    @FXML
    private void handleLitigantsListScene() throws IOException {
        prepareForNavigation();
        loadNewScene("litigant-listview.fxml");
    }

    @FXML
    private void handleCompaniesScene() throws IOException {
        prepareForNavigation();
        loadNewScene("companies-listview.fxml");
    }

    @FXML
    private void handleJudgmentsScene() throws IOException {
        prepareForNavigation();
        loadNewScene("judgments-list.fxml");
    }

    // Backup Google Drive

    @FXML
    private void handleGoogleDriveBackup() throws IOException {
        // Google Drive backup screen; it goes through the same background FXML loading as the
        // other list screens.
        prepareForNavigation();
        loadNewScene("google-drive-backup-view.fxml");
    }

    /**
     * Starts the REDESIGNED interactive onboarding tour for first-time users.
     * كل خطوة تبرز عناصر حقيقية في الواجهة؛ الإعدادات تُفتح عند الطلب،
     * والمحتوى من {@link OnboardingTourContent}.
     * <p>
     * Also used by the settings panel's "replay tour" button.
     */
    private void startOnboardingTour() {
        // Builds the tour from OnboardingTourContent steps, mapped to this controller's nodes
        // through buildTourTargetRegistry. The settings panel's replay button also calls it.
        logger.info("Starting redesigned onboarding tour for first-time user");

        try {
            // Any failure here, including a missing scene, lands in the catch below, which marks
            // first launch as done.
            Stage currentStage = (Stage) mainBorderPane.getScene().getWindow();

            // onboardingManager is static, so a tour that is already active is never started
            // twice, even across controller instances.
            if (onboardingManager != null && onboardingManager.isActive()) {
                logger.info("OnboardingManager already active");
                return;
            }

            // The main tour yields while GuidedTourCoordinator's screen visits are running.
            if (GuidedTourCoordinator.isActive()) {
                logger.info("Guided screen visits are running — main tour postponed");
                return;
            }

            onboardingManager = new OnboardingManager(currentStage);

            // عند الطلب نقود المستخدم إلى الإعدادات
            onboardingManager.setOnSettingsRequired(() -> Platform.runLater(() -> {
                // openSettings blocks in showAndWait, so the welcome alert appears only after the
                // settings window closes.
                openSettings();
                showWelcomeAlert();
            }));

            // الجولة المرئية للشاشات الداخلية
            onboardingManager.setOnExploreScreensRequested(
                    () -> GuidedTourCoordinator.start(currentStage));

            // سجل العُقد المستهدفة
            Map<String, Node> registry = buildTourTargetRegistry();

            // أضف الخطوات من محتوى الجولة
            for (OnboardingTourContent.StepSpec step : OnboardingTourContent.mainTourSteps()) {
                // A step's target expression may name several nodes joined by "+". A step whose
                // keys resolve to nothing is skipped, while a step with an empty expression is
                // added with no highlight target.
                List<Node> targets = resolveTourTargets(registry, step.targetKeys());
                if (targets.isEmpty() && !step.targetKeys().isEmpty()) {
                    logger.warn("Skipping tour step with no resolvable target: {}", step.title());
                    continue;
                }
                onboardingManager.addStep(targets, step.title(), step.description(),
                        step.buttonText(), step.important(), step.icon());
            }

            // Called only after every step is added; steps are shown in the order
            // OnboardingTourContent returns them.
            onboardingManager.startTour();

        } catch (Exception e) {
            // After any failure the first-launch flag is cleared, so a broken tour is not retried
            // on every start-up.
            logger.error("Error starting enhanced onboarding tour", e);
            // Try to complete onboarding even if there was an error
            AppSettings.setFirstLaunch(false);
        }
    }

    /**
     * خريطة مفاتيح الجولة → العُقد الحقيقية في الواجهة.
     */
    private Map<String, Node> buildTourTargetRegistry() {
        // Keys are the same strings used in OnboardingTourContent target expressions; nodes that
        // were not injected are left out by putTourTarget.
        Map<String, Node> targets = new HashMap<>();
        putTourTarget(targets, "addClientButton", addClientButton);
        putTourTarget(targets, "clientsList", clientsList);
        putTourTarget(targets, "poaButton", poaButton);
        putTourTarget(targets, "manageLawsuitsButton", manageLawsuitsButton);
        putTourTarget(targets, "courtSessionsButton", courtSessionsButton);
        putTourTarget(targets, "executionProceduresButton", executionProceduresButton);
        putTourTarget(targets, "investigationsButton", investigationsButton);
        putTourTarget(targets, "litigantsButton", litigantsButton);
        putTourTarget(targets, "judgmentsButton", judgmentsButton);
        putTourTarget(targets, "upcomingAlertsSection", upcomingAlertsSection);
        putTourTarget(targets, "headerSearchBox", headerSearchBox);
        putTourTarget(targets, "notificationsBellButton", notificationsBellButton);
        putTourTarget(targets, "themeToggle", themeToggle);
        putTourTarget(targets, "feesButton", feesButton);
        putTourTarget(targets, "backupButton", backupButton);
        putTourTarget(targets, "calendarButton", calendarButton);
        putTourTarget(targets, "generateReportButton", generateReportButton);
        putTourTarget(targets, "lawyersButton", lawyersButton);
        putTourTarget(targets, "opposingCounselButton", opposingCounselButton);
        putTourTarget(targets, "documentLibraryButton", documentLibraryButton);
        putTourTarget(targets, "attachmentsLibraryButton", attachmentsLibraryButton);
        putTourTarget(targets, "adminTasksButton", adminTasksButton);
        putTourTarget(targets, "settingsButton", settingsButton);
        return targets;
    }

    /** تسجيل عقدة جولة؛ العقدة غير المحقونة تُسجَّل كتحذير في السجل. */
    private static void putTourTarget(Map<String, Node> targets, String key, Node node) {
        // Static, so it cannot use the instance logger field and fetches the class logger
        // directly.
        if (node != null) targets.put(key, node);
        else LoggerFactory.getLogger(HelloController.class)
                .warn("عقدة الجولة غير محقونة: {}", key);
    }

    /**
     * Splits on a literal "+", trims each key, and skips blanks and unknown keys. For example, " a
     * + +b" with both keys registered yields [a, b] in that order.
     */
    private static List<Node> resolveTourTargets(Map<String, Node> registry, String expression) {
        List<Node> nodes = new ArrayList<>();
        for (String key : expression.split("\\+")) {
            String trimmed = key.trim();
            if (trimmed.isEmpty()) continue;
            Node node = registry.get(trimmed);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private void showWelcomeAlert() {
        // Shown after settings close during the tour. The text lists three first steps and where
        // the tour can be replayed.
        Alert welcomeAlert = new Alert(Alert.AlertType.INFORMATION);
        welcomeAlert.setTitle("مبروك! 🎉");
        welcomeAlert.setHeaderText("مكتبك الرقمي جاهز للانطلاق");
        welcomeAlert.setContentText(
            "أصبح البرنامج جاهزاً للاستخدام!\n\n" +
            "خطواتك الأولى (دقائق فقط):\n" +
            "1. ➕ أضف أول موكل من الشاشة الرئيسية\n" +
            "2. \u2696\ufe0f سجل أول قضية وجلساتها القادمة\n" +
            "3. \u2601\ufe0f فعّل النسخ الاحتياطي — بياناتك لا \u062a\u064f\u0639\u0648\u064e\u0651\u0636\n\n" +
            "يمكنك إعادة مشاهدة الجولة في أي وقت من: " +
            "الإعدادات > بطاقة «الجولة التعريفية»"
        );
        
        DialogPane dialogPane = welcomeAlert.getDialogPane();
        // Only the background colour and font family are set inline; the theme stylesheet is not
        // applied to this alert's scene here.
        dialogPane.setStyle("-fx-background-color: -bg-card;\n-fx-font-family: -fx-font-family;\n");

        // Blocks the FX event loop until the user dismisses it.
        welcomeAlert.showAndWait();
    }

    private void initializeClockTimer() {
        // Timeline triggers the event handler every second
        clockTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> updateTimeDisplay()));
        clockTimeline.setCycleCount(Timeline.INDEFINITE); // Run indefinitely
        clockTimeline.play(); // Start the timeline
        // Paints once right away so the labels are not empty during the first second.
        updateTimeDisplay(); // Initial display
    }

    /**
     * Time uses timeFormatter; the date goes through DateManager instead of dateFormatter.
     */
    private void updateTimeDisplay() {
        LocalDateTime now = LocalDateTime.now();
        timeLabel.setText(now.format(timeFormatter));
        dateLabel.setText(DateManager.getInstance().formatDate(now.toLocalDate()));
    }

    /**
     * Only logs the current office name at debug level; no label is updated here.
     */
    private void updateOfficeNameFromSettings() {
        // يسجّل اسم المكتب الحالي لأغراض التشخيص
        logger.debug("Office name updated to: {}", AppSettings.getOfficeName());
    }

    /**
     * شعار أفقي لواجهة التطبيق (هيدر) — غير منطقة المكتب العلوية.
     */
    private void loadAppHeaderLogoAsync() {
        // Does nothing when the header logo is not injected. The bytes are decoded on the executor
        // thread, and only the setImage call runs on the FX thread.
        if (appHeaderLogo == null) return;
        backgroundExecutor.submit(() -> {
            try {
                byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
                // With no logo bytes or an image that failed to decode, the current image stays as
                // it is.
                if (logoBytes != null) {
                    Image img = new Image(new ByteArrayInputStream(logoBytes));
                    if (!img.isError()) {
                        Platform.runLater(() -> appHeaderLogo.setImage(img));
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to load app header logo: {}", e.getMessage());
            }
        });
    }

    /**
     * Called after settings close, so a logo changed in settings shows up without a restart.
     */
    private void loadAppHeaderLogo() {
        loadAppHeaderLogoAsync();
    }

    @FXML
    private void openSettings() {
        // The settings window runs modally and blocks until closed; the header logo refresh
        // happens in its onHidden handler.
        logDiagnostics("SETTINGS_OPEN_START");
        logger.info("Opening settings window...");
        try {
            // A name without a leading slash resolves relative to this class's package folder.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("settings-dialog.fxml"));
            Parent root = loader.load();
            
            // The settings controller's replay button is routed back to startOnboardingTour in
            // this controller.
            SettingsController controller = loader.getController();
            // ربط طلب إعادة الجولة بتشغيل الجولة التعريفية
            controller.setOnReplayTourRequested(() -> startOnboardingTour());
            
            Stage settingsStage = new Stage();
            settingsStage.setTitle("إعدادات التطبيق");
            settingsStage.setResizable(true);
            
            Scene scene = new Scene(root);
            // BootstrapFX is added first and the theme after, so the theme's rules win where both
            // style the same property.
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene); // Apply the current theme
            settingsStage.setScene(scene);

            // Make it modal to block interaction with the main window
            settingsStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            // Modality and owner must be set before the stage is first shown, as JavaFX requires.
            settingsStage.initOwner(settingsButton.getScene().getWindow());

            // Setup window properties for responsiveness
            WindowManager.setupWindow(settingsStage);

            // When the settings window is closed, update the office name & header logo in real-time
            settingsStage.setOnHidden(we -> {
                // Runs however the window closes, so the office name and header logo are refreshed
                // every time.
                logDiagnostics("SETTINGS_CLOSED");
                updateOfficeNameFromSettings();
                loadAppHeaderLogo();
                logger.info("Settings window closed and office name updated.");
            });

            // showAndWait blocks, so code after an openSettings call runs only once the window has
            // closed.
            settingsStage.showAndWait();

        } catch (IOException e) {
            // A load failure is logged and shown in an error alert; the main window is unaffected.
            logger.error("Failed to open settings window", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Updates the dashboard counts.
     * Always fetches asynchronously from CounterService on the background executor.
     * Animation is skipped if an update is already in progress.
     */
    private void updateCounts() {
        // The query runs on the executor and the labels are updated on the FX thread. There are
        // three outcomes: instant text on the first paint, a count-up animation when none is
        // running, or plain text while an animation is still in progress.
        logDiagnostics("COUNTS_REQ");
        // Always fetch asynchronously
            backgroundExecutor.submit(() -> {
                // Only SQLException is handled below.
                try {
                    logDiagnostics("COUNTS_BG_FETCH");
                    // Fetch counters from CounterService
                    CounterService.Counters counters = CounterService.getCounters();

                    // The lawsuit total is what the complaint counter label displays.
                    int newClientCount = counters.clientCount;
                    int newComplaintCount = counters.lawsuitCount;
                    int newSessionCount = counters.sessionCount;

                    int newExecutionProcedureCount = counters.executionProcedureCount;
                    int newProsecutionInvestigationCount = counters.prosecutionInvestigationCount;
                    int newPoliceReportCount = counters.policeReportCount;
                    int newAdministrativeTaskCount = counters.administrativeTaskCount;
                    int newExpertCount = counters.expertCount;
                    logDiagnostics("COUNTS_BG_DONE:C=" + newClientCount + ":L=" + newComplaintCount + 
                                            ":S=" + newSessionCount + ":EP=" + newExecutionProcedureCount + 
                                            ":PR=" + newPoliceReportCount + ":EX=" + newExpertCount + 
                                            ":AT=" + newAdministrativeTaskCount + ":PI=" + newProsecutionInvestigationCount);

                    // Label writes and the stored-count assignments happen together on the FX
                    // thread, so the animation start values always match what the labels last
                    // showed.
                    Platform.runLater(() -> {
                        logDiagnostics("COUNTS_UI_START");
                        // ظهور فوري بالقيم الصحيحة عند أول تحميل؛
                        // العدّ التصاعدي يُشغَّل فقط في التحديثات اللاحقة.
                        if (!firstCountsPainted) {
                            // The first paint sets the flag and writes grouped text in the default
                            // locale, so 12345 shows as 12,345 with English grouping.
                            firstCountsPainted = true;
                            clientCountLabel.setText(String.format("%,d", newClientCount));
                            complaintCountLabel.setText(String.format("%,d", newComplaintCount));
                            sessionsCountLabel.setText(String.format("%,d", newSessionCount));
                            executionProceduresCountLabel.setText(String.format("%,d", newExecutionProcedureCount));
                            prosecutionInvestigationsCountLabel.setText(String.format("%,d", newProsecutionInvestigationCount));
                            policeReportsCountLabel.setText(String.format("%,d", newPoliceReportCount));
                            administrativeTasksCountLabel.setText(String.format("%,d", newAdministrativeTaskCount));
                            expertsCountLabel.setText(String.format("%,d", newExpertCount));
                            clientCount = newClientCount;
                            complaintCount = newComplaintCount;
                            sessionCount = newSessionCount;
                            executionProcedureCount = newExecutionProcedureCount;
                            prosecutionInvestigationCount = newProsecutionInvestigationCount;
                            policeReportCount = newPoliceReportCount;
                            administrativeTaskCount = newAdministrativeTaskCount;
                            expertCount = newExpertCount;
                        } else if (!isAnimating) {
                            // Marks an animation run so a refresh arriving mid-animation takes the
                            // plain-text branch instead of starting overlapping timelines on the
                            // same labels.
                            isAnimating = true;
                            animateValueChange(clientCountLabel, clientCount, newClientCount, this::checkAnimationComplete);
                            animateValueChange(complaintCountLabel, complaintCount, newComplaintCount, this::checkAnimationComplete);
                            animateValueChange(sessionsCountLabel, sessionCount, newSessionCount, this::checkAnimationComplete);
                            animateValueChange(executionProceduresCountLabel, executionProcedureCount, newExecutionProcedureCount, this::checkAnimationComplete);
                            animateValueChange(prosecutionInvestigationsCountLabel, prosecutionInvestigationCount, newProsecutionInvestigationCount, this::checkAnimationComplete);
                            animateValueChange(policeReportsCountLabel, policeReportCount, newPoliceReportCount, this::checkAnimationComplete);
                            animateValueChange(administrativeTasksCountLabel, administrativeTaskCount, newAdministrativeTaskCount, this::checkAnimationComplete);
                            animateValueChange(expertsCountLabel, expertCount, newExpertCount, this::checkAnimationComplete);

                            // The stored counts jump to the targets immediately, not when the
                            // animation ends, so the next refresh starts from the new values.
                            clientCount = newClientCount;
                            complaintCount = newComplaintCount;
                            sessionCount = newSessionCount;
                            executionProcedureCount = newExecutionProcedureCount;
                            prosecutionInvestigationCount = newProsecutionInvestigationCount;
                            policeReportCount = newPoliceReportCount;
                            administrativeTaskCount = newAdministrativeTaskCount;
                            expertCount = newExpertCount;
                        } else {
                            // While an animation is running, labels get plain unformatted text.
                            // The running timelines may still overwrite it with their own frames
                            // until they finish.
                            clientCountLabel.setText(String.valueOf(newClientCount));
                            complaintCountLabel.setText(String.valueOf(newComplaintCount));
                            sessionsCountLabel.setText(String.valueOf(newSessionCount));
                            executionProceduresCountLabel.setText(String.valueOf(newExecutionProcedureCount));
                            prosecutionInvestigationsCountLabel.setText(String.valueOf(newProsecutionInvestigationCount));
                            policeReportsCountLabel.setText(String.valueOf(newPoliceReportCount));
                            administrativeTasksCountLabel.setText(String.valueOf(newAdministrativeTaskCount));
                            expertsCountLabel.setText(String.valueOf(newExpertCount));

                            clientCount = newClientCount;
                            complaintCount = newComplaintCount;
                            sessionCount = newSessionCount;
                            executionProcedureCount = newExecutionProcedureCount;
                            prosecutionInvestigationCount = newProsecutionInvestigationCount;
                            policeReportCount = newPoliceReportCount;
                            administrativeTaskCount = newAdministrativeTaskCount;
                            expertCount = newExpertCount;
                        }
                        logDiagnostics("COUNTS_UI_DONE");
                    });
                } catch (SQLException e) {
                    // A database failure shows an error alert on the FX thread; the labels keep
                    // their previous values.
                    logger.error("Database error while fetching counts from CounterService", e);
                    Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "Database Error", "Error Fetching Data: " + e.getMessage()));
                }
            });
    }

    /**
     * Recalculates all counters and updates the display.
     * This method can be called when data consistency issues are suspected.
     */
    public void recalculateAndUpdateCounters() {
            // Triggered by Ctrl+Shift+R. The recount runs on the executor, then updateCounts
            // queues another fetch to show the new totals, and a confirmation alert follows.
            backgroundExecutor.submit(() -> {
                try {
                    logger.info("Recalculating all counters...");
                    CounterService.recalculateAllCounts();
                    logger.info("Counter recalculation completed successfully.");
                    
                    Platform.runLater(() -> {
                        // Update the display after recalculation
                        updateCounts();
                        showAlert(Alert.AlertType.INFORMATION, "تم التحديث", "تم إعادة حساب العدادات بنجاح.");
                    });
                } catch (SQLException e) {
                    logger.error("Error recalculating counters", e);
                    Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ في قاعدة البيانات", "فشل في إعادة حساب العدادات: " + e.getMessage()));
                }
            });
    }

    // Track active animations and handle completion

    private int activeAnimations = 0;

    /**
     * Each finished count-up decrements the counter. When it reaches zero or below, the flag is
     * cleared and the counter is clamped back to zero.
     */
    private void checkAnimationComplete() {
        activeAnimations--;
        if (activeAnimations <= 0) {
            isAnimating = false;
            activeAnimations = 0; // Reset to prevent negative values
        }
    }

    /**
     * Animates one label from startVal to endVal. Equal values just set plain text and run the
     * completion callback at once, without counting the animation.
     */
    private void animateValueChange(Label label, int startVal, int endVal, Runnable onComplete) {
        if (startVal == endVal) {
            label.setText(String.valueOf(endVal));
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        // Counted only for real animations; checkAnimationComplete decrements it when the timeline
        // finishes.
        activeAnimations++;

        Timeline timeline = new Timeline();

        timeline.setCycleCount(1);

        timeline.setAutoReverse(false);

        // An interpolated integer property drives the label; every intermediate value is written
        // through the listener with grouping.
        IntegerProperty value = new SimpleIntegerProperty(startVal);

        value.addListener((obs, oldVal, newVal) -> {
            String formattedValue = String.format("%,d", newVal.intValue());
            label.setText(formattedValue);
        });

        // Calculate duration based on the difference (slower for larger numbers)

        double duration = Math.min(1.5, Math.max(0.5, Math.abs(endVal - startVal) / 100.0));

        // Duration is |end-start|/100 seconds, clamped to [0.5, 1.5]. For example, 0→30 gives 0.5
        // s, 0→120 gives 1.2 s and 0→500 gives 1.5 s. EASE_BOTH slows the start and end.
        KeyValue kv = new KeyValue(value, endVal, Interpolator.EASE_BOTH);

        KeyFrame kf = new KeyFrame(Duration.seconds(duration), kv);

        timeline.getKeyFrames().add(kf);

        // Handle animation completion
        timeline.setOnFinished(e -> {
            if (onComplete != null) {
                onComplete.run();
            }
        });

        // Not blocking; the completion callback runs later on the FX thread.
        timeline.play();
    }

    /**
     * The Desktop support check runs on the caller's thread. Opening the folder runs on the
     * executor, and each failure is shown through an alert posted back to the FX thread.
     */
    private void openFolder(Path folderPath, String folderDescription) {
        logger.info("Attempting to open folder: {}", folderDescription);

        if (!Desktop.isDesktopSupported()) {
            logger.warn("Desktop API is not supported.");
            showAlert(Alert.AlertType.WARNING, "غير مدعوم", "فتح المجلدات غير مدعوم على هذا النظام.");
            return;
        }

        // نفّذ العملية في الخلفية لمنع تجميد الواجهة
        backgroundExecutor.submit(() -> {
            try {
                File folder = folderPath.toFile();

                // Check if folder exists before trying to open
                if (folder.exists() && folder.isDirectory()) {
                    // Only an existing directory is opened; a missing path or a file path shows
                    // the not-found alert with the expected path.
                    Desktop.getDesktop().open(folder);
                    logger.info("Successfully opened folder: {}", folderPath);
                } else {
                    logger.error("Folder '{}' not found at path: {}", folderDescription, folderPath);
                    Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ", "المجلد '" + folderDescription + "' غير موجود في المسار المتوقع:\n" + folderPath));
                }
            } catch (IOException e) {
                logger.error("IOException while opening folder '{}'", folderDescription, e);
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ في الفتح", "حدث خطأ أثناء محاولة فتح '" + folderDescription + "':\n" + e.getMessage()));
            } catch (SecurityException e) {
                logger.error("SecurityException while opening folder '{}'", folderDescription, e);
                Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "خطأ أمني", "لا توجد صلاحيات كافية لفتح المجلد."));
            }
        });
    }

    /**
     * التنقل عند الضغط على Enter في حقل البحث.
     * يبحث أولاً عن مطابقة حصرية بكود القضية، وإلا عن أول قضية تتضمنه.
     * عند العثور يفتح نافذة تفاصيل القضية مباشرة.
     */
    @FXML
    private void handleFileNumberSearch() {
            // Blank input is ignored, so pressing the search button on an empty field does
            // nothing.
            if (fileNumberSearchField == null) return;

            String searchStr = fileNumberSearchField.getText();
            if (searchStr == null || searchStr.trim().isEmpty()) {
                return;
            }

            backgroundExecutor.submit(() -> {
                try {
                    // Inputs are disabled through runLater because this lambda runs on the
                    // executor thread, where nodes must not be touched.
                    Platform.runLater(() -> {
                        fileNumberSearchField.setDisable(true);
                        searchFileNumberButton.setDisable(true);
                    });

                    String trimmed = searchStr.trim();
                    // Takes up to 10 matches and prefers an exact trimmed case-code match,
                    // otherwise the first result. For example, query A-12 with codes [A-120, A-12]
                    // picks the second lawsuit.
                    List<Lawsuit> matches = legalDAO.searchLawsuits(trimmed, 0, 10);
                    Lawsuit foundLawsuit = matches.stream()
                            .filter(l -> l.getCaseCode() != null && l.getCaseCode().trim().equals(trimmed))
                            .findFirst()
                            .orElseGet(() -> matches.isEmpty() ? null : matches.get(0));

                    // Inputs are re-enabled on every path that produces a result; the SQL error
                    // path below does the same.
                    Platform.runLater(() -> {
                        fileNumberSearchField.setDisable(false);
                        searchFileNumberButton.setDisable(false);
                        
                        if (foundLawsuit != null) {
                            // Open lawsuit details view directly
                            openLawsuitDetailsView(foundLawsuit.getId());
                        } else {
                            // No match shows an information alert echoing the untrimmed text.
                            showAlert(Alert.AlertType.INFORMATION, "غير موجود", "لم يتم العثور على قضية برقم الملف: " + searchStr);
                        }
                    });
                } catch (SQLException e) {
                    // On a database error the inputs are re-enabled before the error alert, so the
                    // field stays usable.
                    logger.error("Error searching for lawsuit by file number", e);
                    Platform.runLater(() -> {
                        fileNumberSearchField.setDisable(false);
                        searchFileNumberButton.setDisable(false);
                        showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء البحث: " + e.getMessage());
                    });
                }
            });
    }

    /**
     * Opens the lawsuit details view window
     * @param lawsuitId The ID of the lawsuit to display
     */
    private void openLawsuitDetailsView(int lawsuitId) {
        // The details controller is reached by reflection. It must be named
        // LawsuitDetailsController and expose public setOnBackCallback(Runnable) and
        // loadLawsuitDetails(int). If that setup fails it is only logged and the window still
        // opens.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            Object controller = loader.getController();
            if (controller.getClass().getSimpleName().equals("LawsuitDetailsController")) {
                try {
                    Class<?> controllerClass = controller.getClass();
                    Method setOnBackCallback = controllerClass.getMethod("setOnBackCallback", Runnable.class);
                    // The back callback closes whichever window holds the details root, looked up
                    // when the callback runs.
                    setOnBackCallback.invoke(controller, (Runnable) () -> {
                        Stage detailsStage1 = (Stage) detailsRoot.getScene().getWindow();
                        detailsStage1.close();
                    });

                    Method loadLawsuitDetails = controllerClass.getMethod("loadLawsuitDetails", int.class);
                    // Details are loaded before the stage is shown, so the window opens already
                    // filled.
                    loadLawsuitDetails.invoke(controller, lawsuitId);
                } catch (Exception e) {
                    logger.error("Error setting up LawsuitDetailsController", e);
                }
            }

            Stage detailsStage = new Stage();
            // Modal over the main window, which is looked up through the settings button's scene.
            detailsStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            detailsStage.initOwner(settingsButton.getScene().getWindow());

            Scene scene = new Scene(detailsRoot);
            ThemeManager.applyTheme(scene);
            detailsStage.setScene(scene);
            detailsStage.setTitle("تفاصيل القضية #" + lawsuitId);
            WindowManager.setupWindow(detailsStage);
            // show() does not block, unlike settings, so the caller continues right away.
            detailsStage.show();
        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Missing icon label means the toggle works without a glyph.
     */
    private void updateThemeIcon(boolean isDark) {
        if (themeIcon != null) {
            themeIcon.setText(isDark ? "☾" : "☀");
        }
    }

    /**
     * Every alert from this controller goes through here with no header text, and it blocks until
     * dismissed.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null); // No header
        alert.setContentText(content);
        alert.showAndWait(); // Shows the alert and waits for user response
    }

    /**
     * Cleans up resources before the application closes or the controller is no longer needed.
     * Stops timers and shuts down the executor service.
     */
    public void cleanup() {
        // Stops the clock and the search timers, hides the popup, resets animation state and shuts
        // down the executor. The order ensures timers cannot schedule new work while the executor
        // drains.
        if (clockTimeline != null) {
            clockTimeline.stop();
            clockTimeline = null;
        }
        if (searchDebounceTimer != null) {
            searchDebounceTimer.stop();
            searchDebounceTimer = null;
        }
        // Also restores the magnifier glyph if the popup was left in its loading state.
        stopSearchLoadingIndicator();
        if (searchPopup != null && searchPopup.isShowing()) {
            searchPopup.hide();
        }
        isAnimating = false; // Reset animation flag
        activeAnimations = 0; // Reset active animations counter
        if (backgroundExecutor != null) {
            // Shutdown lets queued tasks finish for up to 3 seconds, then shutdownNow interrupts
            // them, so this call can block the caller for up to 3 seconds.
            backgroundExecutor.shutdown(); // Signal shutdown
            try {
                // Wait a bit for tasks to finish, then force shutdown if needed
                if (!backgroundExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    backgroundExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the wait itself is interrupted, the pool is force-stopped and the interrupt
                // flag is restored for the caller.
                backgroundExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // A null executor is recreated only by handleLiveSearch or initialize.
            backgroundExecutor = null;
        }
        
        // Clearing the static manager lets a later controller start a fresh tour.
        onboardingManager = null;
    }

    /**
     * Loads a new FXML view in the current stage.
     * Load and display errors are reported to the user in an alert.
     *
     * @param fxmlFileName The name of the FXML file in the resources directory.
     */
    /** FXML screens whose controllers construct JavaFX objects in their field
     *  initializers and therefore MUST be instantiated on the FX application
     *  thread. */
    private static final Set<String> FX_THREAD_ONLY_FXMLS =
            Set.of("document-library.fxml");

    /**
     * Screens listed in FX_THREAD_ONLY_FXMLS load synchronously on the FX thread. All others load
     * on the executor and are attached to the stage on the FX thread. Either way, a missing
     * resource or load error hides the overlay and shows an alert.
     */
    private void loadNewScene(String fxmlFileName) throws IOException {
        logDiagnostics("NAV_START:" + fxmlFileName);
        // The overlay stays up until the new scene replaces this one, or until an error path hides
        // it.
        showLoadingIndicator();
        
        String fullPath = "/com/example/demo/" + fxmlFileName;

        // This path blocks the FX thread for the whole load, but the listed screens need it.
        if (FX_THREAD_ONLY_FXMLS.contains(fxmlFileName)) {
            // FXML بمُهيّئات حقول ترسم JavaFX → يُحمَّل على خيط JavaFX (بأمان)
            try {
                URL fxmlFile = getClass().getResource(fullPath);
                if (fxmlFile == null) {
                    logger.error("[NAV_ERROR] FXML resource not found: {}", fullPath);
                    hideLoadingIndicator();
                    showAlert(Alert.AlertType.ERROR, "خطأ في التنقل", "ملف الشاشة غير موجود: " + fxmlFileName);
                    return;
                }
                logDiagnostics("NAV_LOAD_START:" + fxmlFileName);
                // A missing resource is caught earlier with its own message, so an IOException
                // here means the FXML itself failed to load.
                Parent root = new FXMLLoader(fxmlFile).load();
                logger.info("[DIAG] NAV_LOAD_DONE:{} ", fxmlFileName);
                applyNewScene(root, fxmlFileName);
            } catch (IOException ioException) {
                logger.error("[NAV_ERROR] Failed to load FXML: {}", fxmlFileName, ioException);
                hideLoadingIndicator();
                showAlert(Alert.AlertType.ERROR, "خطأ في التنقل", "فشل في تحميل الشاشة: " + fxmlFileName + "\n" + ioException.getMessage());
            }
            return;
        }

        // Load heavy FXML files asynchronously
        backgroundExecutor.submit(() -> {
            // Building the node graph off the FX thread is allowed as long as nothing is attached
            // to a showing scene until the runLater below.
            try {
                logDiagnostics("NAV_LOAD_START:" + fxmlFileName);
                URL fxmlFile = getClass().getResource(fullPath);
                if (fxmlFile == null) {
                    logger.error("[NAV_ERROR] FXML resource not found: {}", fullPath);
                    Platform.runLater(() -> {
                        hideLoadingIndicator();
                        showAlert(Alert.AlertType.ERROR, "خطأ في التنقل", "ملف الشاشة غير موجود: " + fxmlFileName);
                    });
                    return;
                }

                FXMLLoader fxmlLoader = new FXMLLoader(fxmlFile);
                // Loading errors throw IOException into the catch below; controller errors during
                // load surface here too.
                Parent root = fxmlLoader.load();
                logger.info("[DIAG] NAV_LOAD_DONE:{} ", fxmlFileName);

                // applyNewScene runs on the FX thread. Any exception there still clears the
                // overlay and tells the user which screen failed.
                Platform.runLater(() -> {
                    try {
                        applyNewScene(root, fxmlFileName);
                    } catch (Exception e) {
                        logger.error("[NAV_ERROR] Failed to show view: {}", fxmlFileName, e);
                        hideLoadingIndicator();
                        showAlert(Alert.AlertType.ERROR, "خطأ في التنقل", "فشل في فتح الشاشة: " + fxmlFileName + "\n" + e.getMessage());
                    }
                });
            } catch (IOException ioException) {
                logger.error("[NAV_ERROR] Failed to load FXML: {}", fxmlFileName, ioException);
                Platform.runLater(() -> {
                    hideLoadingIndicator();
                    showAlert(Alert.AlertType.ERROR, "خطأ في التنقل", "فشل في تحميل الشاشة: " + fxmlFileName + "\n" + ioException.getMessage());
                });
            }
        });
    }

    /**
     * Replaces the whole scene on the main stage, so this controller's nodes leave the window.
     * BootstrapFX and then the current theme are applied, and WindowManager adjusts the stage
     * before it is shown.
     */
    private void applyNewScene(Parent root, String fxmlFileName) {
        Stage stage = (Stage) mainBorderPane.getScene().getWindow();
        Scene newScene = new Scene(root);
        
        newScene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        ThemeManager.applyTheme(newScene);
        
        stage.setScene(newScene);
        WindowManager.setupWindow(stage);
        stage.show();
        logDiagnostics("NAV_DONE:" + fxmlFileName);
    }

    /**
     * Both overlay helpers are no-ops when the overlay was not injected.
     */
    private void showLoadingIndicator() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(true);
        }
    }

    private void hideLoadingIndicator() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(false);
        }
    }

    /**
     * Prepares for scene navigation by pausing the clock and resetting the animation state.
     */
    private void prepareForNavigation() {
        // The clock is paused, not stopped. The animation flags are reset so the next counter
        // refresh is not held in the plain-text branch by animations cut short by navigation.
        if (clockTimeline != null) {
            clockTimeline.pause();
        }
        isAnimating = false;
        activeAnimations = 0;
    }

    @FXML
    private void clientsList() throws IOException {
        // Named like the clientsList button field; Java keeps fields and methods apart, so FXML's
        // #clientsList handler resolves to this method.
        prepareForNavigation();
        loadNewScene("client-listview.fxml");
    }

    @FXML
    private void handleAddClient() throws IOException {
        // Also used by the first-run welcome button in the alerts empty state.
        prepareForNavigation();
        loadNewScene("add-client-only.fxml");
    }



    @FXML
    private void handleReportsScene() throws IOException {
        prepareForNavigation();
        loadNewScene("report-management.fxml");
    }

    @FXML
    private void handleLawyersScene() throws IOException {
        prepareForNavigation();
        loadNewScene("lawyers-listview.fxml");
    }

    @FXML
    private void handlePoaScene() throws IOException {
        prepareForNavigation();
        loadNewScene("poa-listview.fxml");
    }

    /** يفتح دليل محامي الخصوم. */
    @FXML
    private void handleOpposingCounselDirectory() throws IOException {
        prepareForNavigation();
        loadNewScene("opposing-counsel-directory.fxml");
    }

    /**
     * Opens the client profile screen in a modal window.
     * Called from alert cards in the notifications popup when an alert belongs to a CLIENT or POWER_OF_ATTORNEY.
     *
     * @param clientId the ID of the client to display
     */
    public void openClientProfile(int clientId) {
        // Non-positive ids are rejected with a warning alert before any FXML is loaded. Alert
        // cards in the notifications popup call this for client and power-of-attorney alerts.
        if (clientId <= 0) {
            logger.warn("Cannot open client profile: invalid clientId={}", clientId);
            showAlert(Alert.AlertType.WARNING, "تنبيه", "لا يمكن فتح صفحة الموكل: المعرف غير صالح");
            return;
        }
        try {
            prepareForNavigation();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/client-profile-view.fxml"));
            Parent root = loader.load();

            ClientProfileController controller = loader.getController();
            // The id is handed over after load, so the profile controller receives it only after
            // its own initialize has run.
            controller.setClientId(clientId);

            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyTheme(scene);

            Stage profileStage = new Stage();
            profileStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            // The bell button's window is the owner, so the profile stays modal over the main
            // dashboard.
            profileStage.initOwner(notificationsBellButton.getScene().getWindow());
            profileStage.setScene(scene);
            profileStage.setTitle("ملف الموكل");
            WindowManager.setupWindow(profileStage);
            profileStage.show();
        } catch (IOException e) {
            logger.error("Failed to open client profile for clientId={}", clientId, e);
            // Load failures go to the shared unexpected-error dialog instead of showAlert.
            ErrorDialog.showUnexpected(e);
        }
    }

    @FXML
    private void handleSessionsScene() throws IOException {
        prepareForNavigation();
        loadNewScene("sessions-listview.fxml");
    }

    @FXML
    private void handleLawsuitsScene() throws IOException {
        prepareForNavigation();
        loadNewScene("lawsuits-listview.fxml");
    }

    @FXML
    private void handleFeesScene(ActionEvent event) throws IOException {
        prepareForNavigation();
        // The event parameter is accepted for the FXML signature but not read.
        loadNewScene("unified-fees.fxml");
    }
    

    @FXML
    private void handleCalendarScene() throws IOException {
        prepareForNavigation();
        loadNewScene("calendar-view.fxml");
    }

    /**
     * Opens the Legal Document Library.
     */
    @FXML
    private void handleDocumentLibrary() throws IOException {
        prepareForNavigation();
        // document-library.fxml is in FX_THREAD_ONLY_FXMLS, so this screen takes the synchronous
        // FX-thread load path.
        loadNewScene("document-library.fxml");
    }

    /**
     * Opens the Attachments Library — تصفح كل المرفقات عبر الدعاوى.
     */
    @FXML
    private void handleAttachmentsLibrary() throws IOException {
        prepareForNavigation();
        loadNewScene("attachments-view.fxml");
    }

    /**
     * Loads alerts from AlertService, expiry alerts and calendar events,
     * sorts them by priority and days remaining, and shows the top five in the dashboard panel.
     */
    private void loadUpcomingAlerts() {
        // Merges lawsuit alerts, cached expiry alerts and calendar events on the executor, sorts
        // by priority ordinal then days remaining, and shows the top five. Any failure replaces
        // the panel with a red error label.
        logger.info("Starting to load upcoming alerts from AlertService...");
        backgroundExecutor.submit(() -> {
            try {
                List<Lawsuit> lawsuits = lawsuitService.getAllLawsuitsForAlerts();
                AlertService alertService = new AlertService();
                List<LawsuitAlert> alerts = new ArrayList<>(alertService.collectAlertsForLawsuits(lawsuits));

                // دمج تنبيهات الانتهاءات + أحداث التقويم (CalendarEvent)
                alerts.addAll(ExpiryAlertService.getInstance().getCachedAlerts());
                // Calendar events within the next 30 days become CALENDAR_EVENT alerts; see
                // collectCalendarEventAlerts.
                alerts.addAll(collectCalendarEventAlerts());
                // Lower priority ordinal comes first, then fewer days. For example, two alerts of
                // the same priority due in 3 and 1 days show the 1-day alert first.
                alerts.sort(Comparator.comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                        .thenComparing(LawsuitAlert::getDaysRemaining));

                // Limit to 5 alerts for dashboard display
                List<LawsuitAlert> limitedAlerts = alerts.stream().limit(5).collect(Collectors.toList());
                
                logger.info("Loaded {} total alerts, displaying top {}", alerts.size(), limitedAlerts.size());

                // Only the final five are sent to the FX thread; the full list is used for logging
                // only.
                Platform.runLater(() -> {
                    displayUpcomingAlerts(limitedAlerts);
                });

            } catch (Exception e) {
                logger.error("Error loading upcoming alerts", e);
                Platform.runLater(() -> {
                    // On error the panel shows a fixed red label instead of stale cards.
                    if (upcomingAlertsContainer != null) {
                        upcomingAlertsContainer.getChildren().clear();
                        Label errorLabel = new Label("خطأ في تحميل التنبيهات");
                        errorLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 12px;");
                        upcomingAlertsContainer.getChildren().add(errorLabel);
                    }
                });
            }
        });
    }

    /**
     * Creates a card for a LawsuitAlert.
     * @param alert The LawsuitAlert to display
     * @return HBox styled as a professional card
     */
    private HBox createAlertCard(LawsuitAlert alert) {
        // === Main Card Container ===
        HBox card = new HBox();
        // Style classes carry all the colouring. The priority class and the type class let the CSS
        // colour the bar, icon and badge independently.
        card.getStyleClass().add("alert-card");
        
        // === Priority CSS Class ===
        if (alert.getPriority() != null) {
            // A null priority adds no priority class, so the card falls back to the base
            // alert-card style.
            switch (alert.getPriority()) {
                case CRITICAL -> card.getStyleClass().add("priority-critical");
                case HIGH -> card.getStyleClass().add("priority-high");
                case MEDIUM -> card.getStyleClass().add("priority-medium");
                case LOW -> card.getStyleClass().add("priority-low");
            }
        }
        
        // === Type CSS Class ===
        if (alert.getAlertType() != null) {
            // Several alert types share one class, for example appeal deadlines and expert report
            // deadlines both use deadline; unlisted types get other.
            switch (alert.getAlertType()) {
                case SESSION_UPCOMING -> card.getStyleClass().add("court-hearing");
                case PROSECUTION_HEARING -> card.getStyleClass().add("investigation");
                case TASK_OVERDUE -> card.getStyleClass().add("administrative");
                case EXPERT_MEETING -> card.getStyleClass().add("meeting");
                case APPEAL_DEADLINE, EXPERT_REPORT_DUE -> card.getStyleClass().add("deadline");
                case EXECUTION_PENDING -> card.getStyleClass().add("execution");
                case CALENDAR_EVENT -> card.getStyleClass().add("calendar-event");
                default -> card.getStyleClass().add("other");
            }
        }
        
        // === Priority Bar ===
        VBox priorityBar = new VBox();
        priorityBar.getStyleClass().add("alert-priority-bar");
        // The priority bar is the first child, so it sits at the card's leading edge.
        card.getChildren().add(priorityBar);
        
        // === Content Container ===
        HBox content = new HBox();
        content.getStyleClass().add("alert-content");
        content.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(content, Priority.ALWAYS);
        
        // === Icon Box ===
        VBox iconBox = new VBox();
        iconBox.getStyleClass().add("alert-icon-box");
        iconBox.setAlignment(Pos.CENTER);
        // Emoji and display name both come from the alert type enum.
        Label iconLabel = new Label(alert.getAlertType().getEmoji());
        iconLabel.getStyleClass().add("alert-icon");
        iconBox.getChildren().add(iconLabel);
        
        // === Information Container ===
        VBox infoBox = new VBox();
        infoBox.getStyleClass().add("alert-text-container");
        HBox.setHgrow(infoBox, Priority.ALWAYS);
        
        // Title
        Label titleLabel = new Label(alert.getLawsuitDescription());
        titleLabel.getStyleClass().add("alert-title");
        
        // Description
        Label messageLabel = new Label(alert.getMessage());
        messageLabel.getStyleClass().add("alert-message");
        
        // Meta Row (Date & Stage)
        HBox metaRow = new HBox();
        metaRow.getStyleClass().add("alert-meta");
        
        Label dateTimeLabel = new Label(alert.getDaysRemainingText());
        dateTimeLabel.getStyleClass().add("alert-datetime");
        
        VBox stageBadge = new VBox();
        stageBadge.getStyleClass().add("alert-stage-badge");
        Label stageLabel = new Label(alert.getStageName());
        stageLabel.getStyleClass().add("alert-stage-label");
        stageBadge.getChildren().add(stageLabel);
        
        metaRow.getChildren().addAll(dateTimeLabel, stageBadge);
        
        infoBox.getChildren().addAll(titleLabel, messageLabel, metaRow);
        
        // === Status Box (Type Badge) ===
        HBox badgeBox = new HBox();
        badgeBox.getStyleClass().add("alert-type-badge");
        badgeBox.setAlignment(Pos.CENTER);
        Label typeLabel = new Label(alert.getAlertType().getDisplayName());
        typeLabel.getStyleClass().add("alert-type-label");
        badgeBox.getChildren().add(typeLabel);
        
        // === Assemble Layout ===
        content.getChildren().addAll(iconBox, infoBox);
        card.getChildren().addAll(content, badgeBox);
        
        // === Click Effect ===
        card.setOnMouseClicked(e -> {
            // Press animation, then open the lawsuit
            ScaleTransition st = new ScaleTransition(Duration.millis(150), card);
            // The card shrinks to 95% and the lawsuit opens only when the press animation
            // finishes, about 150 ms after the click.
            st.setToX(0.95);
            st.setToY(0.95);

            // Dashboard cards always open lawsuit details, unlike popup cards, which may open a
            // client profile instead.
            st.setOnFinished(ev -> openLawsuitDetailsView(alert.getLawsuitId()));
            st.play();
        });
        
        return card;
    }
    /**
     * Displays upcoming alerts as cards in the dashboard container.
     * Applies professional fade-in animation with staggered delay for each card.
     * @param alerts The alerts to display.
     */
    private void displayUpcomingAlerts(List<LawsuitAlert> alerts) {
        // Without the container nothing is displayed, and the count badge is not updated either.
        if (upcomingAlertsContainer == null) {
            logger.warn("upcomingAlertsContainer is null, cannot display alerts");
            return;
        }

        logger.info("Displaying {} upcoming alerts", alerts.size());

        // Clear existing content
        upcomingAlertsContainer.getChildren().clear();
        
        // Update alerts count badge
        if (alertsCountBadge != null) {
            // Shows the number of displayed cards, at most five, and hides the badge when there
            // are none.
            alertsCountBadge.setText(String.valueOf(alerts.size()));
            alertsCountBadge.setVisible(!alerts.isEmpty());
        }

        if (alerts.isEmpty()) {
            // === Empty State: onboarding-aware around the FIRST usable moment ===
            javafx.scene.layout.VBox emptyState = new javafx.scene.layout.VBox();
            emptyState.getStyleClass().add("no-alerts-container");
            emptyState.setAlignment(javafx.geometry.Pos.CENTER);

            // The welcome variant needs the first-launch flag set and both the stored client and
            // lawsuit counts at zero. Because the counter fetch is queued first on the single
            // executor, these fields normally hold real totals by now.
            boolean firstRunWelcome = AppSettings.isFirstLaunch()
                    && clientCount == 0 && complaintCount == 0;

            Label iconLabel = new Label(firstRunWelcome ? "🎉" : "📅");
            iconLabel.getStyleClass().add("no-alerts-icon");

            Label messageLabel = new Label(firstRunWelcome
                    ? "أهلاً بك في مكتبك الرقمي!"
                    : "لا توجد تنبيهات قادمة نشطة");
            messageLabel.getStyleClass().add("no-alerts-label");

            emptyState.getChildren().addAll(iconLabel, messageLabel);

            if (firstRunWelcome) {
                Label hintLabel = new Label(
                        "كل شيء جاهز — ابدأ بإضافة أول موكل وستتكفل اللوحة بالباقي ✨");
                hintLabel.getStyleClass().add("no-alerts-label");
                hintLabel.setWrapText(true);

                Button startButton = new Button("➕ أضف أول موكل");
                startButton.getStyleClass().addAll("btn", "btn-primary");
                // Navigates to the add-client screen; a failure is only logged, since the handler
                // cannot rethrow.
                startButton.setOnAction(e -> {
                    try {
                        handleAddClient();
                    } catch (Exception ex) {
                        logger.error("Failed to open add-client from welcome empty state", ex);
                    }
                });

                emptyState.getChildren().addAll(hintLabel, startButton);
            }

            upcomingAlertsContainer.getChildren().add(emptyState);
            return;
        }
        
        // === Display Alerts with Staggered Animations ===
        for (int i = 0; i < alerts.size(); i++) {
            // Cards are created and added in sort order, so the most urgent alert is on top.
            LawsuitAlert alert = alerts.get(i);
            HBox card = createAlertCard(alert);
            
            upcomingAlertsContainer.getChildren().add(card);

            // Quick fade + slide-in
            FadeTransition fadeIn = new FadeTransition(Duration.millis(250), card);
            // Each card fades from transparent and slides 15 px into place over 250 ms.
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);

            TranslateTransition slideIn = new TranslateTransition(Duration.millis(250), card);
            slideIn.setFromX(15);
            slideIn.setToX(0);

            ParallelTransition parallelTransition = new ParallelTransition(fadeIn, slideIn);
            
            // Shorter staggered delay for quick sequential entrance
            if (i > 0) {
                // Delays are staggered by 35 ms per card. For example, the fifth card (i=4) starts
                // 140 ms after the first.
                parallelTransition.setDelay(Duration.millis(i * 35));
            }
            
            parallelTransition.play();
        }
    }

    /**
     * Updates the alert badge count in the dashboard.
     * Uses the same shared service to get accurate counts.
     */
    private void updateAlertBadgeCount() {
        // The badge total is lawsuit alerts plus cached expiry alerts plus calendar alerts, with
        // no cap and no sorting. On error the badge keeps its previous state.
        if (alertCountBadge == null) return;

        backgroundExecutor.submit(() -> {
            try {
                List<Lawsuit> lawsuits = lawsuitService.getAllLawsuitsForAlerts();
                AlertService alertService = new AlertService();
                List<LawsuitAlert> alerts = alertService.collectAlertsForLawsuits(lawsuits);
                int exCount = ExpiryAlertService.getInstance().getCachedAlerts().size();
                int calCount = collectCalendarEventAlerts().size();
                int count = alerts.size() + exCount + calCount;
                
                Platform.runLater(() -> {
                    // A zero total hides the badge instead of showing 0.
                    if (count > 0) {
                        alertCountBadge.setText(String.valueOf(count));
                        alertCountBadge.setVisible(true);
                    } else {
                        alertCountBadge.setVisible(false);
                    }
                });

            } catch (Exception e) {
                logger.error("Error updating alert badge count", e);
            }
        });
    }

    /**
     * جمع تنبيهات أحداث التقويم (CalendarEvent) من قاعدة البيانات.
     * 0 يوم = اليوم | 1 يوم = غداً | أكثر = بعد X يوم
     */
    private List<LawsuitAlert> collectCalendarEventAlerts() {
        // Runs on the executor thread. Events count only when notification is enabled, the date is
        // set, and they fall between today and 30 days ahead, inclusive. Errors are logged and the
        // events gathered so far are still returned.
        List<LawsuitAlert> alerts = new ArrayList<>();
        try {
            List<CalendarEvent> events = calendarDAO.getUpcomingEvents();
            LocalDate today = LocalDate.now();
            for (CalendarEvent event : events) {
                if (!event.isNotificationEnabled() || event.getEventDate() == null) continue;

                // Whole calendar days between today and the event date. For example, an event five
                // days ahead gives 5, which keeps it and appends "after 5 days" to the message.
                long days = java.time.temporal.ChronoUnit.DAYS.between(today, event.getEventDate());
                if (days < 0 || days > 30) continue; // فقط خلال الثلاثين يوماً القادمة

                String msg = "حدث: " + (event.getTitle() != null ? event.getTitle() : "-");
                // The suffix marks today, tomorrow, or "after N days" for anything further out.
                if (days == 0) msg += " | اليوم!";
                else if (days == 1) msg += " | غداً";
                else msg += " | بعد " + days + " يوم";

                // Events today or tomorrow get HIGH priority and later ones MEDIUM. A null title
                // falls back to a fixed calendar-event label for the description.
                alerts.add(new LawsuitAlert(
                        event.getLawsuitId(),
                        event.getTitle() != null ? event.getTitle() : "حدث تقويم",
                        LawsuitAlert.AlertType.CALENDAR_EVENT,
                        (days <= 1 ? LawsuitAlert.AlertPriority.HIGH : LawsuitAlert.AlertPriority.MEDIUM),
                        msg,
                        event.getEventDate(),
                        "حدث",
                        event.getId(),
                        "تقويم"
                ));
            }
        } catch (Exception e) {
            logger.error("Error collecting calendar event alerts", e);
        }
        return alerts;
    }

    @FXML
    private void stylePopupScene(PopupWindow popup) {
        // Adds the BootstrapFX sheet, the main pane's own sheets and the main scene's sheets to
        // the popup's scene, skipping duplicates, then applies the theme. Calling it repeatedly
        // therefore adds no stylesheets twice.
        javafx.scene.Scene scene = popup.getScene();
        // A popup that has no scene yet is left unstyled.
        if (scene == null) {
            return;
        }
        if (!scene.getStylesheets().contains(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet())) {
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
        }
        if (mainBorderPane != null) {
            for (String css : mainBorderPane.getStylesheets()) {
                if (!scene.getStylesheets().contains(css)) {
                    scene.getStylesheets().add(css);
                }
            }
            if (mainBorderPane.getScene() != null) {
                for (String css : mainBorderPane.getScene().getStylesheets()) {
                    if (!scene.getStylesheets().contains(css)) {
                        scene.getStylesheets().add(css);
                    }
                }
            }
        }
        ThemeManager.applyTheme(scene);
    }

    @FXML
    private void showGlobalAlertsPopup(ActionEvent event) {
        // Builds a new popup on every click, shows it at once with a loading label, and fills it
        // when the background alert query returns.
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);

        // === Main Container ===
        VBox popupRoot = new VBox();
        popupRoot.getStyleClass().add("alerts-popup");
        // Right-to-left orientation mirrors the header and cards for Arabic text.
        popupRoot.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        popupRoot.setPrefWidth(440);
        popupRoot.setMaxWidth(460);
        popupRoot.setMaxHeight(520);

        // === 1. Professional Header ===
        HBox headerBox = new HBox(8);
        headerBox.getStyleClass().add("alerts-popup-header-box");
        headerBox.setAlignment(Pos.CENTER_LEFT);

        Label headerIcon = new Label("🔔");
        headerIcon.getStyleClass().add("alerts-popup-icon");

        Label headerTitle = new Label("الإشعارات والتنبيهات النشطة");
        headerTitle.getStyleClass().add("alerts-popup-title");

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        // Shows a placeholder until the background query replaces it with 0 or the alert count.
        Label countBadge = new Label("...");
        countBadge.getStyleClass().add("alerts-popup-counter");

        Button closeBtn = new Button("✕");
        closeBtn.getStyleClass().add("alerts-popup-close-btn");
        // The close button hides the popup directly; auto-hide and Escape also close it.
        closeBtn.setOnAction(e -> popup.hide());

        headerBox.getChildren().addAll(headerIcon, headerTitle, headerSpacer, countBadge, closeBtn);
        popupRoot.getChildren().add(headerBox);

        // === 2. Modern Scrollable Content Area ===
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("alerts-popup-scroll");
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Transparent inline backgrounds let the popup's own background show through the scroll
        // area.
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox alertsContainer = new VBox(12);
        alertsContainer.getStyleClass().add("alerts-popup-list");
        alertsContainer.setStyle("-fx-background-color: transparent;");
        scrollPane.setContent(alertsContainer);

        // Initial loading label before loading completes
        Label loadingLabel = new Label("جاري جلب التنبيهات النشطة...");
        // Replaced when the background task completes, whether with cards, an empty state or an
        // error label.
        loadingLabel.getStyleClass().add("popup-empty-subtitle");
        alertsContainer.getChildren().add(loadingLabel);

        popupRoot.getChildren().add(scrollPane);

        // === 3. Footer Controls ===
        HBox footerBox = new HBox();
        footerBox.getStyleClass().add("alerts-popup-footer");
        footerBox.setAlignment(Pos.CENTER);

        Label footerText = new Label("💡 انقر على أي تنبيه للانتقال المباشر للملف");
        footerText.getStyleClass().add("alerts-popup-footer-text");
        footerBox.getChildren().add(footerText);

        popupRoot.getChildren().add(footerBox);

        // === Async Loading of Global Active Alerts ===
        backgroundExecutor.submit(() -> {
            // The same three alert sources and sort order as the dashboard panel, but with no
            // five-item limit.
            try {
                List<Lawsuit> lawsuits = lawsuitService.getAllLawsuitsForAlerts();
                AlertService alertService = new AlertService();
                List<LawsuitAlert> alerts = alertService.collectAlertsForLawsuits(lawsuits);
                List<LawsuitAlert> exAlerts = ExpiryAlertService.getInstance().getCachedAlerts();
                List<LawsuitAlert> allAlerts = new ArrayList<>(alerts);
                allAlerts.addAll(exAlerts);
                allAlerts.addAll(collectCalendarEventAlerts()); // ✅ دمج تنبيهات الأحداث المجدولة (30 يوم)
                allAlerts.sort(Comparator.comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                        .thenComparing(LawsuitAlert::getDaysRemaining));

                // Runs even if the popup was closed meanwhile; the cards are then built into a
                // detached container.
                Platform.runLater(() -> {
                    alertsContainer.getChildren().clear();
                    if (allAlerts.isEmpty()) {
                        VBox emptyBox = new VBox(10);
                        emptyBox.getStyleClass().add("popup-empty-container");
                        emptyBox.setAlignment(Pos.CENTER);

                        Label emptyIcon = new Label("🔔");
                        emptyIcon.getStyleClass().add("popup-empty-icon");

                        Label emptyTitle = new Label("لا توجد تنبيهات جديدة");
                        emptyTitle.getStyleClass().add("popup-empty-title");

                        Label emptySub = new Label("جميع المهام والمواعيد القضائية محدثة ومسجلة بنجاح.");
                        emptySub.getStyleClass().add("popup-empty-subtitle");
                        emptySub.setWrapText(true);

                        emptyBox.getChildren().addAll(emptyIcon, emptyTitle, emptySub);
                        alertsContainer.getChildren().add(emptyBox);
                        // The empty state sets the badge to a plain 0, while a non-empty list
                        // appends the Arabic word for alert.
                        countBadge.setText("0");
                    } else {
                        countBadge.setText(allAlerts.size() + " تنبيه");
                        for (LawsuitAlert alert : allAlerts) {
                            // Cards receive the popup so that clicking one closes it before
                            // navigating.
                            HBox card = createGlobalAlertCard(alert, popup);
                            alertsContainer.getChildren().add(card);
                        }
                    }
                });
            } catch (Exception e) {
                logger.error("Error loading global alerts in popup", e);
                Platform.runLater(() -> {
                    alertsContainer.getChildren().clear();
                    Label errorLabel = new Label("حدث خطأ أثناء تحميل التنبيهات.");
                    errorLabel.getStyleClass().add("popup-empty-subtitle");
                    alertsContainer.getChildren().add(errorLabel);
                });
            }
        });

        // The content is attached before the background results can be applied, because the
        // runLater above cannot run until this handler returns.
        popup.getContent().add(popupRoot);
        
        // === Scene CSS Styling ===
        stylePopupScene(popup);

        // Positioning under the bell button
        Bounds bounds = notificationsBellButton.localToScreen(notificationsBellButton.getBoundsInLocal());
        // When the bell has no screen bounds, the popup is never shown, although the background
        // query still runs.
        if (bounds != null) {
            // First make/update scene styling
            stylePopupScene(popup);
            
            // Align and position
            double popupWidth = 440;
            // The popup's right edge aligns with the bell's right edge. For example, a bell ending
            // at x=1200 gives x=760; a bell ending at x=300 gives -140, which is below 10, so the
            // bell's left edge (at least 10) is used instead.
            double targetX = bounds.getMaxX() - popupWidth;
            // If off-screen to the left, align to bell button's left side / min
            if (targetX < 10) {
                targetX = Math.max(10, bounds.getMinX());
            }
            // The popup sits 8 px below the bell.
            double targetY = bounds.getMaxY() + 8;

            popup.show(notificationsBellButton.getScene().getWindow(), targetX, targetY);

            // Professional Fade-in Animation!
            popupRoot.setOpacity(0);
            // The 180 ms fade-in starts from the opacity set to zero just before.
            FadeTransition fade = new FadeTransition(Duration.millis(180), popupRoot);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        }
    }

    /**
     * Builds the null-tolerant popup card: a missing type, description, message, stage or date
     * falls back to defaults or leaves the element out instead of failing.
     */
    private HBox createGlobalAlertCard(LawsuitAlert alert, Popup popup) {
        HBox card = new HBox(10);
        card.getStyleClass().add("popup-alert-card");
        card.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);

        // Style based on Priority
        if (alert.getPriority() != null) {
            switch (alert.getPriority()) {
                case CRITICAL -> card.getStyleClass().add("priority-critical");
                case HIGH -> card.getStyleClass().add("priority-high");
                case MEDIUM -> card.getStyleClass().add("priority-medium");
                case LOW -> card.getStyleClass().add("priority-low");
            }
        }

        // 1. Priority Colored vertical strip on the right side (Start position in RTL layout)
        VBox strip = new VBox();
        strip.getStyleClass().add("alert-priority-strip");
        card.getChildren().add(strip);

        // 2. Icon area
        VBox iconBox = new VBox();
        iconBox.getStyleClass().add("popup-alert-icon-box");
        iconBox.setAlignment(Pos.CENTER);
        // Without an alert type, a pushpin glyph is used.
        String emoji = alert.getAlertType() != null ? alert.getAlertType().getEmoji() : "📌";
        Label iconLabel = new Label(emoji);
        iconLabel.getStyleClass().add("popup-alert-icon");
        iconBox.getChildren().add(iconLabel);
        card.getChildren().add(iconBox);

        // 3. Message & Lawsuit Title text container
        VBox textContainer = new VBox(4);
        HBox.setHgrow(textContainer, Priority.ALWAYS);
        textContainer.setAlignment(Pos.CENTER_RIGHT);

        // Lawsuit description title row
        HBox topRow = new HBox(8);
        topRow.setAlignment(Pos.CENTER_RIGHT);
        
        // The heading prefers a non-blank lawsuit description, then the type's display name, then
        // a generic "alert" word.
        String headingText = (alert.getLawsuitDescription() != null && !alert.getLawsuitDescription().isBlank()) ? 
                alert.getLawsuitDescription() : (alert.getAlertType() != null ? alert.getAlertType().getDisplayName() : "تنبيه");
                
        Label lawsuitLabel = new Label(headingText);
        lawsuitLabel.getStyleClass().add("popup-alert-title");
        HBox.setHgrow(lawsuitLabel, Priority.ALWAYS);
        lawsuitLabel.setMaxWidth(Double.MAX_VALUE);
        
        // Due days remaining pills
        String dueText = alert.getDaysRemainingText();
        // A null days text gives an empty pill rather than a null label.
        Label dueLabel = new Label(dueText != null ? dueText : "");
        dueLabel.getStyleClass().add("popup-alert-due-pill");
        
        topRow.getChildren().addAll(lawsuitLabel, dueLabel);

        // Second line message
        String mText = alert.getMessage() != null ? alert.getMessage() : "";
        Label messageLabel = new Label(mText);
        messageLabel.getStyleClass().add("popup-alert-message");
        messageLabel.setWrapText(true);

        // Meta tags row (Stage / Type / Date)
        HBox metaRow = new HBox(6);
        metaRow.setAlignment(Pos.CENTER_RIGHT);
        
        if (alert.getStageName() != null && !alert.getStageName().isBlank()) {
            Label stageLabel = new Label(alert.getStageName());
            stageLabel.getStyleClass().add("popup-alert-stage-pill");
            metaRow.getChildren().add(stageLabel);
        }
        
        // Type pill
        if (alert.getAlertType() != null) {
            Label typeLabel = new Label(alert.getAlertType().getDisplayName());
            typeLabel.getStyleClass().add("popup-alert-type-pill");
            metaRow.getChildren().add(typeLabel);
        }

        if (alert.getDueDate() != null) {
            // The due date is shown with its default string form after a calendar glyph.
            Label dateT = new Label("📅 " + alert.getDueDate());
            dateT.getStyleClass().add("popup-alert-date");
            metaRow.getChildren().add(dateT);
        }

        // Directional Arrow pointing to details
        Region arrowSpace = new Region();
        HBox.setHgrow(arrowSpace, Priority.ALWAYS);
        Label actionArrow = new Label("←");
        actionArrow.getStyleClass().add("popup-alert-arrow");
        // The spacer grows to push the arrow to the far end of the meta row.
        metaRow.getChildren().addAll(arrowSpace, actionArrow);

        textContainer.getChildren().addAll(topRow, messageLabel, metaRow);
        card.getChildren().add(textContainer);

        // Click handling -> client profile, lawsuit details, or an info dialog
        card.setOnMouseClicked(e -> {
            // The popup closes first. Client and power-of-attorney alerts with a positive entity
            // id open the client profile; otherwise a positive lawsuit id opens lawsuit details,
            // and anything else shows an information dialog.
            popup.hide();
            String entityType = alert.getEntityType();
            int entityId = alert.getEntityId();
            
            if ("CLIENT".equals(entityType) && entityId > 0) {
                openClientProfile(entityId);
            } else if ("POWER_OF_ATTORNEY".equals(entityType) && entityId > 0) {
                // Power-of-attorney alerts open the profile of the client with that entity id, the
                // same screen as client alerts.
                openClientProfile(alert.getEntityId());
            } else if (alert.getLawsuitId() > 0) {
                openLawsuitDetailsView(alert.getLawsuitId());
            } else {
                // Fallback for alerts with no openable target: it shows description, message and
                // due date in a blocking right-to-left dialog.
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("تفاصيل التنبيه");
                info.setHeaderText(alert.getLawsuitDescription());
                info.setContentText(alert.getMessage() + "\nالتاريخ: " + alert.getDueDate());
                info.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                // The theme is applied to the dialog pane's scene so the dialog matches light or
                // dark mode.
                ThemeManager.applyTheme(info.getDialogPane().getScene());
                info.showAndWait();
            }
        });

        return card;
    }
    /** Paired lawsuit + its best match classification for the live-search popup. */
    record SearchResult(Lawsuit lawsuit, LiveSearchSupport.Classification classification) {}
}
