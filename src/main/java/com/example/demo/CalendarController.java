/*
 * Controls a JavaFX screen that lays out one month as a six-week, seven-column grid of days in
 * Gregorian or Hijri mode, marks each day with its events, and lists the selected day's events as
 * cards. Every navigation request goes through refreshView, which debounces it on a single daemon
 * scheduler thread. performRefresh then works out the visible 42-day range, fetches events through
 * the DAO as a background task and, on success, re-applies the event-type filter. The loaded list,
 * the filtered list and the date index built from it are shared state read by the grid, the
 * details panel and the status bar, so they are rebuilt in that order. An isLoading flag blocks
 * navigation, filtering and day clicks while a fetch runs, and event cards open detail, edit and
 * case windows.
 */
package com.example.demo;

import com.example.demo.dao.CalendarDAO;
import com.example.demo.dao.CalendarDAOImpl;
import com.example.demo.model.CalendarEvent;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;

import java.io.IOException;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calendar controller showing events in a monthly grid with Hijri/Gregorian support.
 * Features:
 * - Animations and transitions
 * - Loading states with feedback
 * - Leverages CalendarDAOImpl for core data operations
 * - Date-to-events mapping for fast lookups
 * - Error handling and user feedback
 */
public class CalendarController implements Initializable {

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(CalendarController.class);

    // FXML Controls
    @FXML
    private BorderPane rootPane;

    @FXML
    private Button backButton;

    @FXML
    private Button previousMonthButton;

    @FXML
    private Button nextMonthButton;

    @FXML
    private Label monthYearLabel;

    @FXML
    private GridPane calendarGrid;

    @FXML
    private VBox selectedDateInfo;

    @FXML
    private Label selectedDateLabel;

    @FXML
    private VBox eventsContainer;

    @FXML
    private Label statusLabel;

    @FXML
    private Label eventCountLabel;

    @FXML
    private ComboBox<String> eventTypeFilter;

    @FXML
    private Button clearFilterButton;

    @FXML
    private Button todayButton;

    // Data Management
    private List<CalendarEvent> currentViewEvents;
    /**
     * Subset of currentViewEvents that passes the current type filter. The grid and details panel
     * read events only through this list or the index built from it; the status bar also reads
     * currentViewEvents, but only for the total count.
     */
    private List<CalendarEvent> filteredEvents;
    /**
     * Index from a day to its filtered events, rebuilt in full by updateEventsByDateMap whenever
     * filteredEvents is replaced. Days without events have no key, so every lookup uses
     * getOrDefault with an empty list.
     */
    private Map<LocalDate, List<CalendarEvent>> eventsByDate;
    /**
     * Created once in initialize and returned by getCalendarDAO, so callers of that method share
     * this instance.
     */
    private CalendarDAO calendarDAO;

    // State Management
    private YearMonth currentMonth;
    /**
     * Day highlighted in the grid and shown in the details panel. Month navigation clamps it into
     * the new month, keyboard moves shift it by whole weeks, and a cell click replaces it; null
     * hides the details panel.
     */
    private LocalDate selectedDate;
    /**
     * Null means no type filter. The value is kept across fetches so applyCurrentFilter can
     * re-apply it after each load.
     */
    private CalendarEvent.EventType selectedEventTypeFilter = null;
    /**
     * Single daemon thread that runs debounced refreshes; it must exist before refreshView is
     * first called.
     */
    private ScheduledExecutorService refreshScheduler;
    /**
     * Handle of the last scheduled refresh; the next refreshView cancels it if it has not started
     * yet.
     */
    private ScheduledFuture<?> pendingRefresh;

    // UI Components for loading states
    private StackPane loadingOverlay;
    /**
     * Set to true at once by showLoading and to false by hideLoading, before their UI work is
     * queued. The navigation, filter, keyboard and day-click handlers check it first and ignore
     * input while a fetch is in progress.
     */
    private boolean isLoading = false;

    // Animation tracking
    private int navigationDirection = 0; // -1 for backward, 1 for forward

    /**
     * Takes a zero-based index, so callers subtract one from a YearMonth month value: January's
     * value 1 becomes index 0. Any index outside 0–11 returns an empty string instead of raising
     * an array error.
     */
    private String getMonthName(int monthIndex) {
        if (monthIndex < 0 || monthIndex > 11) return "";
        DateManager dateManager = DateManager.getInstance();
        return dateManager.getMonthNames()[monthIndex];
    }


    /**
     * Initialize the Calendar Controller
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters here. The state collections exist before the setup calls, and the
        // scheduler is created before refreshView, which schedules on it. The first fetch
        // therefore runs about 300 ms after initialization.
        logger.info("[CalendarController] Initializing calendar view...");

        // Initialize data structures
        this.calendarDAO = new CalendarDAOImpl();
        // The visible month and the selected day both start at today, so the first grid shows the
        // current month with today selected.
        this.currentMonth = YearMonth.now();
        this.selectedDate = LocalDate.now();
        this.currentViewEvents = new ArrayList<>();
        this.filteredEvents = new ArrayList<>();
        this.eventsByDate = new HashMap<>();

        // Setup UI
        setupEventTypeFilter();
        // setupEventHandlers dereferences the back, previous and next buttons without null checks,
        // so the FXML must inject all three.
        setupEventHandlers();
        setupLoadingOverlay();
        setupKeyboardNavigation();

        // Single daemon thread used to debounce refreshes
        this.refreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread does not keep the JVM alive, so a pending refresh never blocks
            // application exit.
            Thread t = new Thread(r, "Calendar-Refresh-Scheduler");
            t.setDaemon(true);
            return t;
        });

        // Initial load
        refreshView();

        logger.info("[CalendarController] Calendar view initialized successfully.");
    }

    /**
     * Setup loading overlay for smooth loading states
     */
    private void setupLoadingOverlay() {
        // The overlay starts hidden and unmanaged, so it takes no layout space until showLoading
        // reveals it.
        loadingOverlay = new StackPane();
        loadingOverlay.setStyle("-fx-background-color: rgba(255, 255, 255, 0.85);");
        loadingOverlay.setVisible(false);
        loadingOverlay.setManaged(false);

        VBox loadingContent = new VBox(15);
        loadingContent.setAlignment(Pos.CENTER);
        loadingContent.setMaxWidth(250);
        loadingContent.setMaxHeight(150);
        loadingContent.setStyle(
                "-fx-background-color: white; " +
                        "-fx-background-radius: 12; " +
                        "-fx-padding: 30; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 5);"
        );

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(50, 50);
        spinner.setStyle("-fx-progress-color: #3498db;");

        Label loadingLabel = new Label("جاري تحميل الأحداث...");
        loadingLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #2c3e50; -fx-font-weight: bold;");

        Label subtitleLabel = new Label("يرجى الانتظار");
        subtitleLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");

        // The order spinner, title, subtitle matters: showLoading finds the title label by its
        // position, index 1, inside this box.
        loadingContent.getChildren().addAll(spinner, loadingLabel, subtitleLabel);
        loadingOverlay.getChildren().add(loadingContent);

        // Add to root pane
        if (rootPane != null) {
            // The current center node is moved into a new StackPane under the overlay so the
            // overlay covers it. This runs in a deferred task; if the center is still null when it
            // runs, the overlay is never attached, and showing or hiding it has no visible effect.
            Platform.runLater(() -> {
                if (rootPane.getCenter() != null) {
                    StackPane wrapper = new StackPane();
                    Node originalCenter = rootPane.getCenter();
                    wrapper.getChildren().addAll(originalCenter, loadingOverlay);
                    rootPane.setCenter(wrapper);
                }
            });
        }
    }

    /**
     * Setup keyboard navigation for accessibility
     */
    private void setupKeyboardNavigation() {
        // The scene is looked up in a deferred task. If the root is still not in a scene when it
        // runs, no key handler is installed. setOnKeyPressed replaces any handler the scene
        // already had.
        Platform.runLater(() -> {
            if (rootPane != null && rootPane.getScene() != null) {
                rootPane.getScene().setOnKeyPressed(event -> {
                    // Keys are ignored during a fetch, matching the guards on the buttons.
                    if (isLoading) return;

                    switch (event.getCode()) {
                        case LEFT:
                            handlePreviousMonth();
                            break;
                        case RIGHT:
                            handleNextMonth();
                            break;
                        case HOME:
                            goToToday();
                            break;
                        case UP:
                            if (selectedDate != null) {
                                selectedDate = selectedDate.minusWeeks(1);
                                // When the week step lands in another month, the view month
                                // follows the selection and a debounced fetch is needed. Otherwise
                                // the loaded events already cover the day, so redrawing the grid
                                // and panel is enough. Example: from the 3rd, UP lands seven days
                                // earlier in the previous month and triggers refreshView.
                                if (!selectedDate.getMonth().equals(currentMonth.getMonth())) {
                                    currentMonth = YearMonth.from(selectedDate);
                                    refreshView();
                                } else {
                                    updateCalendarView();
                                    updateEventDetails();
                                }
                            }
                            break;
                        case DOWN:
                            if (selectedDate != null) {
                                // Mirrors the UP case, seven days forward. A fetch runs only when
                                // the new day leaves the view month: from the 28th of a 30-day
                                // month, DOWN lands on the 5th of the next month.
                                selectedDate = selectedDate.plusWeeks(1);
                                if (!selectedDate.getMonth().equals(currentMonth.getMonth())) {
                                    currentMonth = YearMonth.from(selectedDate);
                                    refreshView();
                                } else {
                                    updateCalendarView();
                                    updateEventDetails();
                                }
                            }
                            break;
                        case ESCAPE:
                            clearFilter();
                            break;
                    }
                });
            }
        });
    }

    /**
     * Show loading state with animation
     */
    private void showLoading(String message) {
        // The flag is set at once on the calling thread, which is the scheduler thread when called
        // from performRefresh. Guards therefore see it before the overlay actually appears.
        isLoading = true;
        Platform.runLater(() -> {
            if (loadingOverlay != null) {
                // Update loading message if provided
                VBox content = (VBox) loadingOverlay.getChildren().get(0);
                if (content.getChildren().size() > 1) {
                    Label label = (Label) content.getChildren().get(1);
                    label.setText(message != null ? message : "جاري تحميل الأحداث...");
                }

                loadingOverlay.setVisible(true);
                loadingOverlay.setManaged(true);
                // Resetting opacity to 0 makes the 200 ms fade always start from fully
                // transparent.
                loadingOverlay.setOpacity(0);

                // Smooth fade-in
                FadeTransition fadeIn = new FadeTransition(Duration.millis(200), loadingOverlay);
                fadeIn.setFromValue(0);
                fadeIn.setToValue(1);
                fadeIn.play();

                // Disable user interaction
                setNavigationEnabled(false);
            }

            if (statusLabel != null) {
                statusLabel.setText("⏳ جاري التحميل...");
                statusLabel.setStyle("-fx-text-fill: #f39c12;");
            }
        });
    }

    /**
     * Hide loading state with animation
     */
    private void hideLoading(boolean success) {
        // The flag is cleared before the fade is queued, so input is accepted again without
        // waiting for the 200 ms animation.
        isLoading = false;
        Platform.runLater(() -> {
            if (loadingOverlay != null) {
                // Smooth fade-out
                FadeTransition fadeOut = new FadeTransition(Duration.millis(200), loadingOverlay);
                fadeOut.setFromValue(1);
                fadeOut.setToValue(0);
                // Hiding and unmanaging wait until the fade finishes. Doing it earlier would cut
                // the animation short, and leaving the overlay managed would keep it in the
                // layout.
                fadeOut.setOnFinished(e -> {
                    loadingOverlay.setVisible(false);
                    loadingOverlay.setManaged(false);
                });
                fadeOut.play();

                // Re-enable user interaction
                setNavigationEnabled(true);
            }

            if (statusLabel != null) {
                if (success) {
                    statusLabel.setText("✓ تم التحميل بنجاح");
                    statusLabel.setStyle("-fx-text-fill: #27ae60;");

                    // Reset status after delay
                    Timeline resetStatus = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
                        statusLabel.setText("جاهز");
                        statusLabel.setStyle("-fx-text-fill: #ecf0f1;");
                    }));
                    resetStatus.play();
                } else {
                    statusLabel.setText("✗ فشل التحميل");
                    statusLabel.setStyle("-fx-text-fill: #e74c3c;");
                }
            }
        });
    }

    /**
     * Enable/disable navigation controls
     */
    private void setNavigationEnabled(boolean enabled) {
        // Each control is null-checked; one flag drives all five, and the loading methods call
        // this with false, then true.
        if (previousMonthButton != null) previousMonthButton.setDisable(!enabled);
        if (nextMonthButton != null) nextMonthButton.setDisable(!enabled);
        if (todayButton != null) todayButton.setDisable(!enabled);
        if (eventTypeFilter != null) eventTypeFilter.setDisable(!enabled);
        if (clearFilterButton != null) clearFilterButton.setDisable(!enabled);
    }

    /**
     * Setup event type filter dropdown with Arabic names
     */
    private void setupEventTypeFilter() {
        // Option 0 is the all-events entry, and the rest follow the enum's declaration order
        // through values(). applyEventTypeFilter maps the selection back by comparing display
        // names, so two types sharing a name would resolve to the first one declared.
        if (eventTypeFilter != null) {
            // Add "All Events" option first
            List<String> filterOptions = new ArrayList<>();
            filterOptions.add("جميع الأحداث");

            // Add Arabic names of all event types
            for (CalendarEvent.EventType type : CalendarEvent.EventType.values()) {
                filterOptions.add(type.getArabicName());
            }

            eventTypeFilter.getItems().addAll(filterOptions);
            // The initial value is set before the action handler is attached, so choosing it here
            // does not run applyEventTypeFilter.
            eventTypeFilter.setValue("جميع الأحداث");

            // Add action listener for filter changes
            eventTypeFilter.setOnAction(e -> applyEventTypeFilter());
        }

        // The clear and today buttons are wired here rather than in setupEventHandlers, and both
        // are null-checked, so they may be absent from the FXML.
        if (clearFilterButton != null) {
            clearFilterButton.setOnAction(e -> clearFilter());
        }

        if (todayButton != null) {
            todayButton.setOnAction(e -> goToToday());
        }
    }

    /**
     * Apply the selected event type filter with animation
     */
    private void applyEventTypeFilter() {
        // Prevent filter while loading
        if (isLoading) return;

        // A null value, such as from an absent combo, is handled the same way as the all-events
        // choice.
        String selectedFilter = eventTypeFilter != null ? eventTypeFilter.getValue() : null;

        if (selectedFilter != null && !"جميع الأحداث".equals(selectedFilter)) {
            // Find the corresponding EventType for the selected Arabic name
            selectedEventTypeFilter = null;
            // Linear search over the enum by display name. If no type matches, the filter stays
            // null and the else branch below shows every loaded event.
            for (CalendarEvent.EventType type : CalendarEvent.EventType.values()) {
                if (type.getArabicName().equals(selectedFilter)) {
                    selectedEventTypeFilter = type;
                    break;
                }
            }

            if (selectedEventTypeFilter != null) {
                // Filter events by selected type
                final CalendarEvent.EventType filterType = selectedEventTypeFilter;
                // Filtering covers the whole loaded 42-day range, not only the selected day, so
                // grid markers, details and counts all follow it.
                filteredEvents = currentViewEvents.stream()
                        .filter(event -> event.getEventType() == filterType)
                        .collect(Collectors.toList());

                // Visual feedback on filter dropdown
                if (eventTypeFilter != null) {
                    // The combo border takes the type's color as a sign that a filter is active.
                    // The all-events branch and clearFilter both remove it.
                    eventTypeFilter.setStyle("-fx-border-color: " + filterType.getColor() + "; -fx-border-width: 2;");
                }
            } else {
                filteredEvents = new ArrayList<>(currentViewEvents);
            }
        } else {
            // Show all events
            selectedEventTypeFilter = null;
            filteredEvents = new ArrayList<>(currentViewEvents);

            // Reset filter styling
            if (eventTypeFilter != null) {
                eventTypeFilter.setStyle("");
            }
        }

        // Update the events by date map with filtered events
        updateEventsByDateMap();

        // Smooth transition animation
        FadeTransition fade = new FadeTransition(Duration.millis(150), calendarGrid);
        // A 150 ms fade from 70% to full opacity gives feedback only; the grid is rebuilt right
        // after whatever the fade is doing.
        fade.setFromValue(0.7);
        fade.setToValue(1.0);
        fade.play();

        // Update display
        updateCalendarView();
        // The index is rebuilt first because the grid, details panel and status bar all read
        // eventsByDate.
        updateEventDetails();
        updateStatusBar();

        // Show filter result
        if (selectedEventTypeFilter != null && statusLabel != null) {
            // The count is filteredEvents.size(), so it covers the whole six-week range, including
            // days from neighbouring months.
            statusLabel.setText("🔍 " + filteredEvents.size() + " نتيجة للفلتر");
            statusLabel.setStyle("-fx-text-fill: #3498db;");
        }
    }

    /**
     * Clear all filters with animation
     */
    private void clearFilter() {
        // Prevent clear while loading
        if (isLoading) return;

        if (eventTypeFilter != null) {
            // Resets the combo to the all-events entry and removes the colored border set by
            // applyEventTypeFilter.
            eventTypeFilter.setValue("جميع الأحداث");
            eventTypeFilter.setStyle("");
        }
        selectedEventTypeFilter = null;
        // A fresh copy keeps filteredEvents a separate list from currentViewEvents.
        filteredEvents = new ArrayList<>(currentViewEvents);

        // Visual feedback
        ScaleTransition scale = new ScaleTransition(Duration.millis(150), calendarGrid);
        // A scale pulse from 98% to 100% shows that the filter was cleared.
        scale.setFromX(0.98);
        scale.setFromY(0.98);
        scale.setToX(1.0);
        scale.setToY(1.0);
        scale.play();

        // Update display
        updateEventsByDateMap();
        updateCalendarView();
        updateEventDetails();
        updateStatusBar();
    }

    /**
     * Navigate to today with smart animation
     */
    private void goToToday() {
        if (isLoading) return;

        YearMonth todayMonth = YearMonth.now();
        // The slide direction is set only when today's month differs from the current one;
        // otherwise the existing value, normally 0 after the last slide, is kept. Coming back from
        // three months ahead sets -1, so the grid slides in from the left.
        if (currentMonth.isBefore(todayMonth)) {
            navigationDirection = 1;
        } else if (currentMonth.isAfter(todayMonth)) {
            navigationDirection = -1;
        }

        currentMonth = todayMonth;
        selectedDate = LocalDate.now();
        // A fetch is scheduled even when the month is unchanged, so this also reloads the current
        // data.
        refreshView();
    }

    /**
     * Apply current filter to events
     */
    private void applyCurrentFilter() {
        // Re-applies the stored filter after a fetch so it survives navigation. Unlike
        // applyEventTypeFilter, it changes no styling and redraws nothing; the caller does that.
        if (selectedEventTypeFilter == null) {
            // No filter applied, show all events
            filteredEvents = new ArrayList<>(currentViewEvents);
        } else {
            // Filter by selected event type
            final CalendarEvent.EventType filterType = selectedEventTypeFilter;
            filteredEvents = currentViewEvents.stream()
                    .filter(event -> event.getEventType() == filterType)
                    .collect(Collectors.toList());
        }

        // Update the events by date map with filtered events
        updateEventsByDateMap();
    }

    /**
     * Setup event handlers for navigation
     */
    private void setupEventHandlers() {
        // These buttons are used without null checks, so a missing fx:id in the FXML throws here
        // during initialize.
        backButton.setOnAction(e -> handleBack());
        previousMonthButton.setOnAction(e -> handlePreviousMonth());
        nextMonthButton.setOnAction(e -> handleNextMonth());
    }

    /**
     * Debounced view refresh
     */
    private void refreshView() {
        // Cancel any pending refresh
        if (pendingRefresh != null && !pendingRefresh.isDone()) {
            // cancel(false) stops only a refresh that has not started; one already running on the
            // scheduler thread runs to completion.
            pendingRefresh.cancel(false);
            logger.info("[CalendarController] Cancelled pending refresh to avoid redundant call");
        }

        // Debounce rapid refresh calls
        pendingRefresh = refreshScheduler.schedule(() -> {
            // Runs on the scheduler thread 300 ms after the last call. Example: three RIGHT
            // presses 100 ms apart each cancel the task before, so only one fetch runs, for the
            // month three steps ahead, about 300 ms after the last press.
            performRefresh();
        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Perform the actual refresh operation
     */
    private void performRefresh() {
        // Show loading state immediately
        String monthName = getMonthName(currentMonth.getMonthValue() - 1);
        // showLoading sets isLoading at once and queues its UI work, so handlers ignore input from
        // this point on.
        showLoading("جاري تحميل أحداث " + monthName + "...");

        // In Gregorian mode the range is anchored on the 1st of currentMonth.
        LocalDate firstDayOfMonth = currentMonth.atDay(1);
        // In Hijri mode the range is anchored the same way as populateCalendarGrid anchors the grid.
        DateManager dateManager = DateManager.getInstance();
        // In Hijri mode the anchor becomes day 1 of the Hijri month that contains the Gregorian
        // 1st. That day is converted back to a LocalDate and moved back by getHijriOffset days, so
        // the fetched range matches the cells populateCalendarGrid draws.
        if (dateManager.isHijriMode()) {
            HijrahDate hijriDate = dateManager.toHijriDate(firstDayOfMonth);
            firstDayOfMonth = LocalDate.from(HijrahDate.of(hijriDate.get(ChronoField.YEAR),
                    hijriDate.get(ChronoField.MONTH_OF_YEAR), 1)).minusDays(dateManager.getHijriOffset());
        }
        // Number of days since the preceding Saturday, the grid's first column. A month starting
        // on a Tuesday gives 3, so the range starts on the Saturday three days earlier.
        int dayOfWeekArabic = convertToArabicDayOfWeek(firstDayOfMonth.getDayOfWeek());
        LocalDate startDate = firstDayOfMonth.minusDays(dayOfWeekArabic);
        // The grid always holds six weeks of seven days. The last cell is 41 days after the first,
        // so the inclusive range is 42 days; from a Saturday start it ends on a Friday, five weeks
        // and six days later.
        LocalDate endDate = startDate.plusDays(41);
        LocalDate finalStartDate = startDate;
        LocalDate finalEndDate = endDate;
        long startTime = System.currentTimeMillis();

        // Load the unified events for the visible 6-week range in the background
        BackgroundTask.of(() -> {
                    try {
                        // Both trailing filter arguments are passed as null. Any checked failure
                        // is wrapped in a RuntimeException so the supplier can throw it, and
                        // onError unwraps the cause again for the message.
                        return calendarDAO.getUnifiedEvents(finalStartDate, finalEndDate, null, null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .named("تحميل أحداث التقويم")
                .onSuccess(events -> {
                    long duration = System.currentTimeMillis() - startTime;
                    // The new list replaces the old one before the filter is re-applied, so
                    // filteredEvents and the date index are rebuilt from fresh data before any
                    // view reads them.
                    currentViewEvents = events;

                    // Apply any active filter
                    applyCurrentFilter();

                    // Update UI immediately
                    updateCalendarViewWithAnimation();
                    // The details panel and status bar read the same rebuilt index as the grid, so
                    // all three agree.
                    updateEventDetails();
                    updateStatusBar();

                    // Hide loading overlay
                    hideLoading(true);

                    logger.info("[CalendarController] ✅ Refreshed view. Loaded " + currentViewEvents.size() +
                            " events for " + currentMonth + " in " + duration + "ms");
                })
                .onError(e -> {
                    logger.error("[CalendarController] Failed to load calendar events", e);

                    // Hide loading with error state
                    hideLoading(false);

                    // Unwraps the RuntimeException added in the supplier so the dialog shows the
                    // DAO's own message. A null message becomes an empty string, which
                    // showErrorNotification displays as it is.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    String message = cause.getMessage() != null ? cause.getMessage() : "";
                    showErrorNotification("فشل تحميل الأحداث", message);

                    // Reset to empty state
                    currentViewEvents = new ArrayList<>();
                    // Redraws the grid and the details panel without animation after the loaded
                    // list is emptied.
                    updateEventsByDateMap();
                    updateCalendarView();
                    updateEventDetails();
                })
                .run();
    }

    /**
     * Update calendar view with smooth animation
     */
    private void updateCalendarViewWithAnimation() {
        // Both fades target calendarGrid. The content is replaced at the dimmest point, 30%
        // opacity after 150 ms, which hides the swap.
        Platform.runLater(() -> {
            // Fade out
            FadeTransition fadeOut = new FadeTransition(Duration.millis(150), calendarGrid);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.3);

            fadeOut.setOnFinished(e -> {
                // Update content
                updateMonthYearLabel();
                populateCalendarGrid();

                // Fade in
                FadeTransition fadeIn = new FadeTransition(Duration.millis(200), calendarGrid);
                fadeIn.setFromValue(0.3);
                fadeIn.setToValue(1.0);

                // Slide animation based on navigation direction
                TranslateTransition slide = new TranslateTransition(Duration.millis(200), calendarGrid);
                // The slide offset is 30 px times the direction. Going to the next month (+1)
                // starts the grid 30 px to the right, going back (-1) starts it 30 px to the left,
                // and both end at 0.
                if (navigationDirection != 0) {
                    slide.setFromX(navigationDirection * 30);
                    slide.setToX(0);
                }

                ParallelTransition parallel = new ParallelTransition(fadeIn, slide);
                parallel.setOnFinished(finished -> {
                    // The direction resets only after the slide finishes, so a later plain
                    // refresh, for example through refreshEvents, does not slide.
                    navigationDirection = 0; // Reset direction
                });
                parallel.play();
            });

            fadeOut.play();
        });
    }

    /**
     * Show error notification to user
     */
    private void showErrorNotification(String title, String message) {
        // The alert is queued onto the FX thread, so this can be called from any thread.
        // showAndWait then blocks that queued task until the user closes the alert.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message != null ? message : "حدث خطأ غير متوقع");
            alert.showAndWait();
        });
    }

    /**
     * Update the events by date map for quick lookup
     */
    private void updateEventsByDateMap() {
        // Rebuilds the index in full from filteredEvents. Clearing it first means days dropped by
        // a new filter or fetch lose their markers.
        eventsByDate.clear();

        for (CalendarEvent event : filteredEvents) {
            // Events without a date are skipped, so they never appear in the grid or in index
            // lookups. Within a day, events keep the order they have in filteredEvents.
            if (event.getEventDate() != null) {
                eventsByDate.computeIfAbsent(event.getEventDate(), k -> new ArrayList<>()).add(event);
            }
        }
    }

    /**
     * Update complete calendar view (without animation)
     */
    private void updateCalendarView() {
        // Both calls can be made from any thread: the label update is queued, and
        // populateCalendarGrid re-posts itself onto the FX thread.
        updateMonthYearLabel();
        populateCalendarGrid();
    }

    /**
     * Update month/year label with Hijri/Gregorian preference and fade effect
     */
    private void updateMonthYearLabel() {
        Platform.runLater(() -> {
            DateManager dateManager = DateManager.getInstance();
            String newText;

            // The Hijri label comes from the Gregorian 1st of currentMonth, so it names the Hijri
            // month that contains that day, the same month populateCalendarGrid lays out.
            // DateManager's getMonthName receives the 1-based Hijri month, while the local
            // getMonthName takes a 0-based index.
            if (dateManager.isHijriMode()) {
                // Show Hijri date
                LocalDate firstDayOfMonth = currentMonth.atDay(1);
                HijrahDate hijriDate = dateManager.toHijriDate(firstDayOfMonth);
                int hijriMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR);
                int hijriYear = hijriDate.get(ChronoField.YEAR);
                String monthName = dateManager.getMonthName(hijriMonth);
                newText = monthName + " " + hijriYear + " هـ";
            } else {
                // Show Gregorian date (default)
                String monthName = getMonthName(currentMonth.getMonthValue() - 1);
                newText = monthName + " " + currentMonth.getYear();
            }

            // Fade animation for text change
            FadeTransition fadeOut = new FadeTransition(Duration.millis(100), monthYearLabel);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);

            // The text changes only after a full 100 ms fade-out, then fades back in over 150 ms.
            // newText is computed before the animation, so each later month change queues its own
            // update.
            fadeOut.setOnFinished(e -> {
                monthYearLabel.setText(newText);

                FadeTransition fadeIn = new FadeTransition(Duration.millis(150), monthYearLabel);
                fadeIn.setFromValue(0.0);
                fadeIn.setToValue(1.0);
                fadeIn.play();
            });

            fadeOut.play();
        });
    }

    /**
     * Populate the calendar grid with day cells
     */
    private void populateCalendarGrid() {
        // Ensure we're on JavaFX Application Thread
        if (!Platform.isFxApplicationThread()) {
            // When called from another thread, the method re-posts itself to the FX thread and
            // returns, so no scene-graph change happens off that thread.
            Platform.runLater(this::populateCalendarGrid);
            return;
        }

        // Children and both constraint lists are cleared so every call rebuilds the grid from
        // scratch; without this, constraints would pile up on each redraw.
        calendarGrid.getChildren().clear();
        calendarGrid.getRowConstraints().clear();
        calendarGrid.getColumnConstraints().clear();

        // Add column constraints for equal width distribution
        for (int i = 0; i < 7; i++) {
            ColumnConstraints colConstraints = new ColumnConstraints();
            // Each column gets 100/7 ≈ 14.29%, so the seven columns share the width evenly.
            colConstraints.setPercentWidth(100.0 / 7);
            colConstraints.setHalignment(HPos.CENTER);
            colConstraints.setHgrow(Priority.ALWAYS);
            calendarGrid.getColumnConstraints().add(colConstraints);
        }

        // Add row constraints for calendar rows
        for (int i = 0; i < 6; i++) {
            RowConstraints rowConstraints = new RowConstraints();
            // Six rows of at least 100 px each grow with the grid, and cell content is top-aligned
            // within its row.
            rowConstraints.setMinHeight(100);
            rowConstraints.setPrefHeight(100);
            rowConstraints.setVgrow(Priority.ALWAYS);
            rowConstraints.setValignment(VPos.TOP);
            calendarGrid.getRowConstraints().add(rowConstraints);
        }

        DateManager dateManager = DateManager.getInstance();
        int currentHijriMonth = -1;
        int currentHijriYear = -1;
        LocalDate firstDayOfCalendar;

        // Hijri mode finds the Hijri month that holds the Gregorian 1st and takes its first day as
        // a LocalDate. It then moves back by the configured offset and then back to the preceding
        // Saturday. performRefresh computes the same start, so every cell drawn here lies inside
        // the fetched range.
        if (dateManager.isHijriMode()) {
            LocalDate firstDayOfGregorianMonth = currentMonth.atDay(1);
            HijrahDate hijriDate = dateManager.toHijriDate(firstDayOfGregorianMonth);
            currentHijriMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR);
            currentHijriYear = hijriDate.get(ChronoField.YEAR);

            HijrahDate firstHijriDayOfMonth = HijrahDate.of(currentHijriYear, currentHijriMonth, 1);
            LocalDate firstGregorianDayOfHijriMonth = LocalDate.from(firstHijriDayOfMonth);

            int offset = dateManager.getHijriOffset();
            // A zero offset would leave the date unchanged, so the subtraction is skipped.
            if (offset != 0) {
                firstGregorianDayOfHijriMonth = firstGregorianDayOfHijriMonth.minusDays(offset);
            }

            int dayOfWeekArabic = convertToArabicDayOfWeek(firstGregorianDayOfHijriMonth.getDayOfWeek());
            firstDayOfCalendar = firstGregorianDayOfHijriMonth.minusDays(dayOfWeekArabic);

        } else {
            LocalDate firstDayOfMonth = currentMonth.atDay(1);
            int dayOfWeekArabic = convertToArabicDayOfWeek(firstDayOfMonth.getDayOfWeek());
            firstDayOfCalendar = firstDayOfMonth.minusDays(dayOfWeekArabic);
        }

        final int finalHijriMonth = currentHijriMonth;
        final int finalHijriYear = currentHijriYear;

        // Populate calendar with day cells
        for (int week = 0; week < 6; week++) {
            for (int day = 0; day < 7; day++) {
                // The cell index is the number of days from the first cell: row 2, column 3 is
                // 2*7+3 = 17 days after the grid's first Saturday.
                LocalDate cellDate = firstDayOfCalendar.plusDays(week * 7 + day);
                // In Gregorian mode the Hijri month and year stay -1, and createDayCell does not
                // read them.
                VBox dayCell = createDayCell(cellDate, dateManager, finalHijriMonth, finalHijriYear);

                GridPane.setRowIndex(dayCell, week);
                GridPane.setColumnIndex(dayCell, day);
                GridPane.setHalignment(dayCell, HPos.CENTER);
                GridPane.setValignment(dayCell, VPos.CENTER);
                GridPane.setFillHeight(dayCell, true);
                GridPane.setFillWidth(dayCell, true);

                calendarGrid.getChildren().add(dayCell);
            }
        }
    }

    /**
     * Create a day cell for the calendar with Hijri support and event display
     */
    private VBox createDayCell(LocalDate date, DateManager dateManager, int currentHijriMonth, int currentHijriYear) {
        VBox dayCell = new VBox();
        dayCell.getStyleClass().add("calendar-day-cell");
        dayCell.setAlignment(Pos.CENTER);
        dayCell.setPadding(new Insets(8));
        dayCell.setMinHeight(100);
        dayCell.setPrefHeight(100);
        dayCell.setMaxHeight(Double.MAX_VALUE);
        dayCell.setMinWidth(80);
        dayCell.setMaxWidth(Double.MAX_VALUE);
        dayCell.setSpacing(5);

        // Get day number based on calendar mode
        int displayDay;
        boolean isOtherMonth;

        // In Hijri mode, both the day number and the other-month test come from the cell's own
        // Hijri date, compared with the displayed Hijri month and year. Events are still looked up
        // by the Gregorian date.
        if (dateManager.isHijriMode()) {
            HijrahDate hijriDate = dateManager.toHijriDate(date);
            int cellHijriMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR);
            int cellHijriYear = hijriDate.get(ChronoField.YEAR);
            displayDay = hijriDate.get(ChronoField.DAY_OF_MONTH);
            isOtherMonth = (cellHijriMonth != currentHijriMonth || cellHijriYear != currentHijriYear);
        } else {
            displayDay = date.getDayOfMonth();
            // Spill-over days from the neighbouring months are marked other-month and dimmed by
            // that style class.
            isOtherMonth = !date.getMonth().equals(currentMonth.getMonth());
        }

        // Style based on month
        if (isOtherMonth) {
            dayCell.getStyleClass().add("other-month");
        }

        // Style for today
        if (date.equals(LocalDate.now())) {
            dayCell.getStyleClass().add("today");
        }

        // Style for selected date
        if (date.equals(selectedDate)) {
            dayCell.getStyleClass().add("selected");
        }

        // Create and add day number label
        Label dayNumber = new Label(String.valueOf(displayDay));
        dayNumber.getStyleClass().add("day-number");
        dayNumber.setAlignment(Pos.CENTER);
        dayNumber.setMaxWidth(Double.MAX_VALUE);

        // Apply appropriate styling
        if (isOtherMonth) {
            dayNumber.getStyleClass().add("other-month");
        }
        if (date.equals(LocalDate.now())) {
            dayNumber.getStyleClass().add("today");
        }

        dayCell.getChildren().add(dayNumber);

        // Get events for this date using the eventsByDate map
        List<CalendarEvent> dayEvents = eventsByDate.getOrDefault(date, new ArrayList<>());

        // dayEvents is the list held in eventsByDate, so it follows the active filter. Days
        // without events get no indicators and no tooltip.
        if (!dayEvents.isEmpty()) {
            // Add event indicators
            VBox eventIndicators = new VBox();
            eventIndicators.getStyleClass().add("event-indicators");
            eventIndicators.setAlignment(Pos.CENTER);
            eventIndicators.setSpacing(2);

            // Group events by type
            Map<CalendarEvent.EventType, Long> eventTypeCounts = dayEvents.stream()
                    .filter(e -> e.getEventType() != null)
                    .collect(Collectors.groupingBy(CalendarEvent::getEventType, Collectors.counting()));

            // Create indicators for different event types
            for (Map.Entry<CalendarEvent.EventType, Long> entry : eventTypeCounts.entrySet()) {
                // One 4 px bar is drawn for each event type present that day. Events with a null
                // type are left out of the bars but still counted in the tooltip. groupingBy
                // collects into a HashMap, so the order of the bars is not defined.
                HBox indicator = new HBox();
                indicator.getStyleClass().addAll("event-indicator", getEventTypeStyleClass(entry.getKey()));
                indicator.setAlignment(Pos.CENTER);
                indicator.setMinHeight(4);
                indicator.setMaxHeight(4);
                indicator.setMaxWidth(40);

                // Add count badge if multiple events of same type
                if (entry.getValue() > 1) {
                    // A count is shown only when a type occurs more than once; three hearings on
                    // one day give a single bar labelled 3.
                    Label countLabel = new Label(entry.getValue().toString());
                    countLabel.setStyle("-fx-font-size: 8px; -fx-text-fill: white; -fx-padding: 0 2;");
                    indicator.getChildren().add(countLabel);
                }

                eventIndicators.getChildren().add(indicator);
            }

            dayCell.getChildren().add(eventIndicators);

            // Tooltip with up to three event titles
            StringBuilder tooltipText = new StringBuilder();
            // The header counts every event of the day, including any with a null type.
            tooltipText.append(dayEvents.size()).append(" حدث:\n");

            int count = 0;
            for (CalendarEvent event : dayEvents) {
                // At most three titles are listed, because the check runs before a fourth is
                // added. Five events give three titles and a final entry naming the 2 others;
                // exactly three events give no final entry.
                if (count >= 3) {
                    tooltipText.append("... و ").append(dayEvents.size() - 3).append(" أحداث أخرى");
                    break;
                }
                tooltipText.append("• ").append(event.getTitle());
                if (event.getEventTime() != null) {
                    // Times use the 24-hour pattern HH:mm, such as 14:05. Events without a time
                    // show only their title.
                    tooltipText.append(" (").append(event.getEventTime().format(DateTimeFormatter.ofPattern("HH:mm"))).append(")");
                }
                tooltipText.append("\n");
                count++;
            }

            // trim() removes the newline left after the last entry.
            Tooltip tooltip = new Tooltip(tooltipText.toString().trim());
            tooltip.setStyle("-fx-font-size: 12px; -fx-background-color: #2c3e50; -fx-text-fill: white; -fx-padding: 10;");
            tooltip.setShowDelay(Duration.millis(300)); // Faster tooltip
            Tooltip.install(dayCell, tooltip);
        }

        // Hover effects with subtle animations
        dayCell.setOnMouseEntered(e -> {
            // The selected cell is not enlarged on hover, and every cell scales back to 100% on
            // exit.
            if (!date.equals(selectedDate)) {
                // Subtle scale up on hover
                ScaleTransition scale = new ScaleTransition(Duration.millis(100), dayCell);
                scale.setToX(1.02);
                scale.setToY(1.02);
                scale.play();
            }
        });

        dayCell.setOnMouseExited(e -> {
            // Scale back to normal
            ScaleTransition scale = new ScaleTransition(Duration.millis(100), dayCell);
            scale.setToX(1.0);
            scale.setToY(1.0);
            scale.play();
        });

        // Click to select date with visual feedback
        LocalDate cellDate = date;
        dayCell.setOnMouseClicked(e -> {
            // Clicks are ignored while loading. Otherwise the click changes only selectedDate and
            // redraws from the already loaded index, with no fetch, even when the cell belongs to
            // a neighbouring month.
            if (isLoading) return; // Prevent interaction while loading

            selectedDate = cellDate;

            // Quick pulse animation for selected date
            ScaleTransition pulse = new ScaleTransition(Duration.millis(150), dayCell);
            pulse.setFromX(1.02);
            pulse.setFromY(1.02);
            pulse.setToX(1.0);
            pulse.setToY(1.0);
            pulse.play();

            // updateCalendarView rebuilds the whole grid, so this cell is replaced by a new one
            // that carries the selected class.
            updateCalendarView();
            updateEventDetails();
            updateStatusBar();
            // On a double click the handler runs for both clicks. The second has a click count of
            // 2 and opens the add dialog for the day just selected.
            if (e.getClickCount() == 2) openEventDialog(null);
        });

        // Cursor style
        dayCell.setStyle(dayCell.getStyle() + "; -fx-cursor: hand;");

        return dayCell;
    }

    /**
     * Convert DayOfWeek to Arabic system (0=Saturday, 1=Sunday, ..., 6=Friday)
     */
    private int convertToArabicDayOfWeek(DayOfWeek dayOfWeek) {
        // Returns the number of days since the previous Saturday, from Saturday 0 to Friday 6,
        // because the grid's first column is Saturday. The switch covers every DayOfWeek, so it
        // needs no default.
        return switch (dayOfWeek) {
            case SATURDAY -> 0;
            case SUNDAY -> 1;
            case MONDAY -> 2;
            case TUESDAY -> 3;
            case WEDNESDAY -> 4;
            case THURSDAY -> 5;
            case FRIDAY -> 6;
        };
    }

    /**
     * Get CSS class for event type styling
     */
    private String getEventTypeStyleClass(CalendarEvent.EventType eventType) {
        // Every EventType constant must appear here, because a new constant without a case makes
        // this switch expression fail to compile. A null type throws, so createDayCell filters out
        // nulls before calling.
        return switch (eventType) {
            case COURT_HEARING -> "court-hearing";
            case INVESTIGATION_SESSION -> "investigation-session";
            case ADMINISTRATIVE_DEADLINE -> "administrative-deadline";
            case CLIENT_MEETING -> "client-meeting";
            case DOCUMENT_SUBMISSION -> "document-submission";
            case APPEAL_DEADLINE -> "appeal-deadline";
            case EXECUTION_PROCEDURE -> "execution-procedure";
            case CONSULTATION -> "consultation";
            case COURT_VISIT -> "court-visit";
            case LEGAL_RESEARCH -> "legal-research";
            case CONTRACT_REVIEW -> "contract-review";
            case OTHER -> "other";
        };
    }

    /**
     * Update event details panel with selected date events
     */
    private void updateEventDetails() {
        // A null selection hides the panel. Otherwise the label shows the date in DateManager's
        // day-name format, and the list comes from the filtered index.
        if (selectedDate != null) {
            selectedDateInfo.setVisible(true);
            selectedDateInfo.setManaged(true);

            DateManager dateManager = DateManager.getInstance();
            selectedDateLabel.setText(dateManager.formatDateWithDayName(selectedDate));

            // Get events for this date from filtered events
            List<CalendarEvent> dayEvents = eventsByDate.getOrDefault(selectedDate, new ArrayList<>());

            // If no events in map, filter from filteredEvents
            if (dayEvents.isEmpty() && !filteredEvents.isEmpty()) {
                // Falls back to scanning filteredEvents for the same day, used only when the index
                // returns nothing.
                dayEvents = filteredEvents.stream()
                        .filter(e -> e.getEventDate() != null && e.getEventDate().equals(selectedDate))
                        .collect(Collectors.toList());
            }

            // Populate events container
            populateEventsContainer(dayEvents);

        } else {
            selectedDateInfo.setVisible(false);
            selectedDateInfo.setManaged(false);

            // Show empty state when no date is selected
            populateEventsContainer(new ArrayList<>());
        }
    }

    /**
     * Populate events container with styled event cards
     */
    private void populateEventsContainer(List<CalendarEvent> events) {
        // All container changes are queued on the FX thread, and the list is sorted in place when
        // the task runs. The list passed by updateEventDetails is the one held in eventsByDate, so
        // the sort also reorders that day's entry in the index.
        Platform.runLater(() -> {
            eventsContainer.getChildren().clear();

            // Always ensure container is visible and managed
            eventsContainer.setVisible(true);
            eventsContainer.setManaged(true);

            // An empty list shows a placeholder and returns before the summary, the sort and the
            // cards.
            if (events.isEmpty()) {
                // Show friendly empty state
                VBox emptyState = new VBox(10);
                emptyState.setAlignment(Pos.CENTER);
                emptyState.setPadding(new Insets(30));
                emptyState.getStyleClass().add("empty-state");

                Label emptyIcon = new Label("📭");
                emptyIcon.setStyle("-fx-font-size: 40px;");

                Label emptyText = new Label("لا توجد أحداث في هذا التاريخ");
                emptyText.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 14px;");

                Label hintText = new Label("اضغط على يوم آخر لعرض أحداثه");
                hintText.setStyle("-fx-text-fill: #bdc3c7; -fx-font-size: 12px;");

                emptyState.getChildren().addAll(emptyIcon, emptyText, hintText);
                eventsContainer.getChildren().add(emptyState);
                return;
            }

            // Add summary header
            HBox summaryBox = createEventsSummary(events);
            eventsContainer.getChildren().add(summaryBox);

            // Sort events by priority and time
            events.sort((e1, e2) -> {
                // First by priority
                int priorityCompare = comparePriority(e1.getPriority(), e2.getPriority());
                // Events sort by priority first, URGENT before HIGH, MEDIUM and LOW, with null
                // priorities last, and ties go to the earlier time. A HIGH at 09:00, an URGENT
                // with no time and a HIGH at 08:30 come out as URGENT, HIGH 08:30, HIGH 09:00.
                if (priorityCompare != 0) return priorityCompare;

                // Then by time
                if (e1.getEventTime() == null && e2.getEventTime() == null) return 0;
                // A null time sorts after any set time, and two null times compare equal.
                if (e1.getEventTime() == null) return 1;
                if (e2.getEventTime() == null) return -1;
                return e1.getEventTime().compareTo(e2.getEventTime());
            });

            // Create event cards
            for (int i = 0; i < events.size(); i++) {
                CalendarEvent event = events.get(i);
                // Cards are added after the summary, so the summary stays at index 0 of the
                // container.
                VBox eventCard = createEventCard(event);

                eventsContainer.getChildren().add(eventCard);
            }
        });
    }

    /**
     * Create events summary header
     */
    private HBox createEventsSummary(List<CalendarEvent> events) {
        // Builds one row: the total count always, then the urgent and completed counts only when
        // each is above zero. Four events with one urgent and none completed show two labels.
        HBox summary = new HBox(15);
        summary.setAlignment(Pos.CENTER_LEFT);
        summary.setPadding(new Insets(10, 15, 10, 15));
        summary.setStyle("-fx-background-color: linear-gradient(to right, #f8f9fa, #ecf0f1); " +
                "-fx-background-radius: 8; -fx-border-color: #e0e0e0; -fx-border-radius: 8; -fx-border-width: 1;");

        // Event count
        Label countLabel = new Label("📋 " + events.size() + " حدث");
        countLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50;");
        summary.getChildren().add(countLabel);

        // Priority summary
        long urgentCount = events.stream()
                .filter(e -> e.getPriority() == CalendarEvent.EventPriority.URGENT)
                .count();

        if (urgentCount > 0) {
            Label urgentLabel = new Label("🔴 " + urgentCount + " عاجل");
            urgentLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
            summary.getChildren().add(urgentLabel);
        }

        // Completed count
        long completedCount = events.stream()
                .filter(CalendarEvent::isCompleted)
                .count();

        if (completedCount > 0) {
            Label completedLabel = new Label("✓ " + completedCount + " مكتمل");
            completedLabel.setStyle("-fx-text-fill: #27ae60;");
            summary.getChildren().add(completedLabel);
        }

        return summary;
    }

    /**
     * Compare event priorities for sorting
     */
    private int comparePriority(CalendarEvent.EventPriority p1, CalendarEvent.EventPriority p2) {
        // Null priorities sort last: a null compares greater than any set value, and two nulls
        // tie.
        if (p1 == null && p2 == null) return 0;
        if (p1 == null) return 1;
        if (p2 == null) return -1;

        int order1 = getPriorityOrder(p1);
        int order2 = getPriorityOrder(p2);

        return Integer.compare(order1, order2);
    }

    /**
     * Get priority order for sorting (URGENT > HIGH > MEDIUM > LOW)
     */
    private int getPriorityOrder(CalendarEvent.EventPriority priority) {
        // Lower numbers sort first, so URGENT leads. Every EventPriority constant must be listed
        // for this switch expression to compile, and a null priority would throw, which is why
        // comparePriority checks nulls first.
        return switch (priority) {
            case URGENT -> 0;
            case HIGH -> 1;
            case MEDIUM -> 2;
            case LOW -> 3;
        };
    }

    /**
     * Create event card
     */
    private VBox createEventCard(CalendarEvent event) {
        VBox eventCard = new VBox();
        eventCard.getStyleClass().add("event-card");
        eventCard.setSpacing(8);
        eventCard.setPadding(new Insets(12));
        eventCard.setMinHeight(80);
        eventCard.setMinWidth(200);

        // Default background style
        eventCard.setStyle("-fx-background-color: white; -fx-border-color: #e0e0e0; " +
                "-fx-border-radius: 8; -fx-background-radius: 8;");

        // Priority-based style class
        if (event.getPriority() != null) {
            // The lowercased priority name becomes a style class, so URGENT becomes urgent for the
            // stylesheet to match.
            eventCard.getStyleClass().add(event.getPriority().name().toLowerCase());
        }

        // Completed status
        if (event.isCompleted()) {
            eventCard.getStyleClass().add("completed");
        }

        // Header row with title and time
        HBox headerRow = new HBox();
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setSpacing(10);

        // Event title
        Label titleLabel = new Label(event.getTitle());
        titleLabel.getStyleClass().add("event-title");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Add spacer
        Region spacer = new Region();
        // The growing spacer pushes the time and status box to the far end of the header row.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status and time box
        VBox timeStatusBox = new VBox();
        timeStatusBox.setAlignment(Pos.CENTER_RIGHT);
        timeStatusBox.setSpacing(2);

        if (event.getEventTime() != null) {
            Label timeLabel = new Label(event.getEventTime().format(DateTimeFormatter.ofPattern("HH:mm")));
            timeLabel.getStyleClass().add("event-time");
            timeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
            timeStatusBox.getChildren().add(timeLabel);
        }

        if (event.isCompleted()) {
            Label completedLabel = new Label("✓ مكتمل");
            completedLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #4CAF50;");
            timeStatusBox.getChildren().add(completedLabel);
        }

        headerRow.getChildren().addAll(titleLabel, spacer, timeStatusBox);
        eventCard.getChildren().add(headerRow);

        // Event type and priority row
        HBox metaRow = new HBox();
        metaRow.setAlignment(Pos.CENTER_LEFT);
        metaRow.setSpacing(10);

        if (event.getEventType() != null) {
            Label typeLabel = new Label(event.getEventType().getArabicName());
            typeLabel.getStyleClass().add("event-type-badge");
            // The badge color is the enum's getColor string inserted straight into inline CSS. The
            // priority badge below builds its color the same way.
            typeLabel.setStyle("-fx-background-color: " + event.getEventType().getColor() +
                    "; -fx-text-fill: white; -fx-padding: 4 8; -fx-background-radius: 12; -fx-font-size: 11px;");
            metaRow.getChildren().add(typeLabel);
        }

        if (event.getPriority() != null) {
            Label priorityLabel = new Label(event.getPriority().getArabicName());
            priorityLabel.setStyle("-fx-background-color: " + event.getPriority().getColor() +
                    "; -fx-text-fill: white; -fx-padding: 4 8; -fx-background-radius: 12; -fx-font-size: 11px;");
            metaRow.getChildren().add(priorityLabel);
        }

        eventCard.getChildren().add(metaRow);

        // Location if available
        if (event.getLocation() != null && !event.getLocation().trim().isEmpty()) {
            HBox locationRow = new HBox();
            locationRow.setAlignment(Pos.CENTER_LEFT);
            locationRow.setSpacing(5);

            Label locationIcon = new Label("📍");
            Label locationLabel = new Label(event.getLocation());
            locationLabel.getStyleClass().add("event-location");
            locationLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");

            locationRow.getChildren().addAll(locationIcon, locationLabel);
            eventCard.getChildren().add(locationRow);
        }

        // Description if available
        if (event.getDescription() != null && !event.getDescription().trim().isEmpty()) {
            String description = event.getDescription();
            // Long descriptions are cut to 77 characters plus three dots, 80 in all. A
            // 120-character text shows its first 77 characters and the dots, while one of exactly
            // 80 characters is shown whole.
            if (description.length() > 80) {
                description = description.substring(0, 77) + "...";
            }

            Label descriptionLabel = new Label(description);
            descriptionLabel.getStyleClass().add("event-description");
            descriptionLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #888; -fx-font-style: italic;");
            descriptionLabel.setWrapText(true);
            eventCard.getChildren().add(descriptionLabel);
        }
        // Source information if not general
        if (event.getSourceType() != null && !"GENERAL".equals(event.getSourceType())) {
            // Only non-GENERAL sources get a source line. Unknown source codes fall through
            // getSourceTypeArabicName's default and are shown as the raw code.
            Label sourceLabel = new Label("المصدر: " + getSourceTypeArabicName(event.getSourceType()));
            sourceLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #999; -fx-padding: 4 0 0 0;");
            eventCard.getChildren().add(sourceLabel);
        }

        // Action handler
        eventCard.setOnMouseClicked(e -> {
            // A click anywhere on the card opens the details dialog for this event.
            handleViewEventDetails(event);
        });

        // Cursor style
        eventCard.setStyle(eventCard.getStyle() + "; -fx-cursor: hand;");

        // Hover effect
        eventCard.setOnMouseEntered(e -> {
            // The hover shadow is appended to the inline style, and the exit handler removes
            // exactly the same text, so the two strings must stay identical.
            eventCard.setStyle(eventCard.getStyle() +
                    "; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 8, 0, 0, 2);");
        });

        eventCard.setOnMouseExited(e -> {
            eventCard.setStyle(eventCard.getStyle()
                    .replace("; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 8, 0, 0, 2);", ""));
        });

        return eventCard;
    }

    /**
     * Update status bar with current information
     */
    private void updateStatusBar() {
        // Queued on the FX thread; the counts are read when the task runs, not when it is queued.
        Platform.runLater(() -> {
            int totalEvents = currentViewEvents.size();
            int filteredCount = filteredEvents.size();

            StringBuilder countText = new StringBuilder();

            // With a filter active, the text shows the filtered count over the total, such as 3 of
            // 20. Without one, it shows the total, plus the selected day's count when that is
            // above zero. Both counts cover the whole six-week range, not only the named month.
            if (selectedEventTypeFilter != null) {
                countText.append(String.format("🔍 %d من %d حدث (فلتر: %s)",
                        filteredCount, totalEvents, selectedEventTypeFilter.getArabicName()));
            } else {
                countText.append("📅 ").append(totalEvents).append(" حدث");

                if (selectedDate != null) {
                    int selectedDayEvents = eventsByDate.getOrDefault(selectedDate, new ArrayList<>()).size();
                    if (selectedDayEvents > 0) {
                        countText.append(" | ").append(selectedDayEvents).append(" في اليوم المحدد");
                    }
                }
            }

            if (eventCountLabel != null) {
                eventCountLabel.setText(countText.toString());
            }

            // Update status message
            if (statusLabel != null) {
                // Status precedence: an empty filter result first, then no events loaded at all,
                // then the number of urgent events among the filtered ones, and otherwise a ready
                // message.
                if (filteredCount == 0 && selectedEventTypeFilter != null) {
                    statusLabel.setText("⚠️ لا توجد أحداث مطابقة للفلتر");
                    statusLabel.setStyle("-fx-text-fill: #f39c12;");
                } else if (totalEvents == 0) {
                    statusLabel.setText("📭 لا توجد أحداث في هذا الشهر");
                    statusLabel.setStyle("-fx-text-fill: #95a5a6;");
                } else {
                    // Show urgent events count
                    long urgentCount = filteredEvents.stream()
                            .filter(e -> e.getPriority() == CalendarEvent.EventPriority.URGENT)
                            .count();

                    if (urgentCount > 0) {
                        statusLabel.setText("🔴 " + urgentCount + " حدث عاجل");
                        statusLabel.setStyle("-fx-text-fill: #e74c3c;");
                    } else {
                        statusLabel.setText("✓ جاهز");
                        statusLabel.setStyle("-fx-text-fill: #27ae60;");
                    }
                }
            }
        });
    }

    /**
     * Handle back button click
     */
    private void handleBack() {
        // Replaces the current window's scene with the main view rather than opening a new window.
        // A load failure is only logged, and the calendar stays on screen.
        try {
            // Load main view
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            // The window is found through backButton's scene, so the button must still be attached
            // when this runs.
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.show();

        } catch (IOException e) {
            logger.error("[CalendarController] Error navigating back: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handle viewing full event details
     */
    private void handleViewEventDetails(CalendarEvent event) {
        logger.info("[CalendarController] Viewing details for event: " +
                event.getTitle() + " (Source: " + event.getSourceType() + ", ID: " + event.getSourceId() + ")");

        // Show detailed event dialog
        createEventDetailsDialog(event);
    }

    /**
     * Navigate to previous month with smart animation
     */
    private void handlePreviousMonth() {
        if (isLoading) return;

        navigationDirection = -1; // Backward navigation
        currentMonth = currentMonth.minusMonths(1);

        // Keep the selected date within the new month
        if (selectedDate != null && !selectedDate.getMonth().equals(currentMonth.getMonth())) {
            // Keeps the day number but clamps it to the new month's length. Moving back from the
            // 31st into a 30-day month selects the 30th; moving into a 28-day February selects the
            // 28th.
            selectedDate = currentMonth.atDay(Math.min(selectedDate.getDayOfMonth(),
                    currentMonth.lengthOfMonth()));
        }

        refreshView();
    }

    /**
     * Navigate to next month with smart animation
     */
    private void handleNextMonth() {
        if (isLoading) return;

        navigationDirection = 1; // Forward navigation
        currentMonth = currentMonth.plusMonths(1);

        // Keep the selected date within the new month
        if (selectedDate != null && !selectedDate.getMonth().equals(currentMonth.getMonth())) {
            // The same clamp going forward: leaving a 31-day month on the 31st for a 30-day month
            // selects the 30th.
            selectedDate = currentMonth.atDay(Math.min(selectedDate.getDayOfMonth(),
                    currentMonth.lengthOfMonth()));
        }

        refreshView();
    }

    /**
     * Get Arabic name for source type (for display purposes)
     */
    private String getSourceTypeArabicName(String sourceType) {
        // Null maps to the general label. Codes not listed fall through to the default and are
        // returned unchanged, so new source types still show something.
        if (sourceType == null) return "عام";

        return switch (sourceType) {
            case "JUDICIAL_SESSION" -> "جلسة قضائية";
            case "JUDICIAL_SESSION_NEXT" -> "جلسة قضائية قادمة";
            case "PROSECUTION_INVESTIGATION" -> "تحقيق نيابة";
            case "PROSECUTION_INVESTIGATION_NEXT" -> "جلسة تحقيق قادمة";
            case "ADMINISTRATIVE_TASK" -> "مهمة إدارية";
            case "EXECUTION_PROCEDURE_REQUEST" -> "طلب تنفيذ";
            case "EXECUTION_PROCEDURE_DECISION" -> "قرار تنفيذ";
            case "POA_EXPIRY" -> "انتهاء توكيل";
            case "POA_WARNING" -> "تنبيه انتهاء توكيل";
            case "EXPERT_MEETING" -> "اجتماع خبير";
            case "EXPERT_REPORT_DUE" -> "موعد تسليم تقرير خبير";
            case "EXPERT_REPORT_WARNING" -> "تنبيه تسليم تقرير";
            case "JUDGMENT_DATE" -> "صدور حكم";
            case "JUDGMENT_RECEPTION" -> "استلام حكم";
            case "JUDGMENT_APPEAL" -> "موعد استئناف";
            case "GENERAL" -> "عام";
            default -> sourceType;
        };
    }

    /**
     * Create the event details dialog
     */
    private void createEventDetailsDialog(CalendarEvent event) {
        try {
            // Create the dialog stage
            Stage detailsStage = new Stage();
            detailsStage.setTitle("تفاصيل الحدث - " + event.getTitle());
            // The dialog is window-modal and owned by the calendar's window, so the calendar is
            // blocked while it is open. The owner must be set before the stage is shown.
            detailsStage.initModality(Modality.WINDOW_MODAL);
            detailsStage.initOwner(rootPane.getScene().getWindow());
            detailsStage.setResizable(true);
            detailsStage.setMinWidth(600);
            detailsStage.setMinHeight(500);

            // Create the main content
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setFitToWidth(true);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

            VBox mainContent = createEventDetailsContent(event);
            scrollPane.setContent(mainContent);

            // Create button box
            HBox buttonBox = new HBox();
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            buttonBox.setSpacing(10);
            buttonBox.setPadding(new Insets(15));

            // Navigation button for lawsuit (if available)
            if (event.getLawsuitId() > 0) {
                // The case button appears only for a positive lawsuit id. It closes this dialog
                // first and then opens the case window.
                Button lawsuitDetailsButton = new Button("عرض تفاصيل القضية");
                lawsuitDetailsButton.getStyleClass().add("success-button");
                lawsuitDetailsButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white;");
                lawsuitDetailsButton.setOnAction(e -> {
                    detailsStage.close();
                    openLawsuitDetailsView(event.getLawsuitId());
                });
                buttonBox.getChildren().add(lawsuitDetailsButton);
            }
            // Edit button: only rows of calendar_events can be edited or deleted
            if ("GENERAL".equals(event.getSourceType())) {
                // The details window closes before the edit dialog opens. The event is passed
                // through openEventDialog, which hands it to setEventForEditing.
                Button editButton = new Button("تعديل الحدث");
                editButton.setOnAction(e -> {
                    detailsStage.close();
                    openEventDialog(event);
                });
                buttonBox.getChildren().add(editButton);
            }
            // Close button
            Button closeButton = new Button("إغلاق");
            closeButton.getStyleClass().add("secondary-button");
            closeButton.setOnAction(e -> detailsStage.close());
            buttonBox.getChildren().addAll(closeButton);

            // Layout the dialog
            BorderPane root = new BorderPane();
            root.setCenter(scrollPane);
            root.setBottom(buttonBox);

            // Create scene
            Scene scene = new Scene(root, 700, 600);
            // getResource returns null when the stylesheet is missing, and the call on it then
            // throws. Like any other failure in this method, that lands in the catch, which shows
            // the plain alert instead.
            scene.getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/calendar.css").toExternalForm());

            detailsStage.setScene(scene);
            detailsStage.show();
        } catch (Exception e) {
            logger.error("[CalendarController] Error creating event details dialog: " + e.getMessage());
            e.printStackTrace();

            // Fallback to simple dialog
            showSimpleEventDetails(event);
        }
    }

    /**
     * Create the main content for event details dialog
     */
    private VBox createEventDetailsContent(CalendarEvent event) {
        VBox content = new VBox();
        content.setSpacing(20);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #fafafa;");

        // Header
        Label titleLabel = new Label(event.getTitle());
        titleLabel.setStyle("-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");
        content.getChildren().add(titleLabel);

        // Basic Information Section
        VBox basicInfo = createBasicInfoSection(event);
        content.getChildren().add(basicInfo);

        // Source-specific information
        VBox sourceDetails = createSourceSpecificDetails(event);
        // createSourceSpecificDetails returns null for general or untyped sources, and then this
        // section is skipped.
        if (sourceDetails != null) {
            content.getChildren().add(sourceDetails);
        }

        // Notes section
        if (event.getNotes() != null && !event.getNotes().trim().isEmpty()) {
            // Notes made only of whitespace count as absent.
            VBox notesSection = createNotesSection(event.getNotes());
            content.getChildren().add(notesSection);
        }
        return content;
    }

    /**
     * Create basic information section
     */
    private VBox createBasicInfoSection(CalendarEvent event) {
        VBox section = new VBox();
        section.setSpacing(10);
        section.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        Label sectionTitle = new Label("المعلومات الأساسية");
        sectionTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #34495e;");
        section.getChildren().add(sectionTitle);

        // Date and Time
        if (event.getEventDate() != null) {
            // The date uses DateManager's day-name format, the same one the selected-date label
            // uses.
            HBox dateRow = createDetailRow("التاريخ",
                    DateManager.getInstance().formatDateWithDayName(event.getEventDate()));
            section.getChildren().add(dateRow);
        }

        if (event.getEventTime() != null) {
            HBox timeRow = createDetailRow("الوقت",
                    event.getEventTime().format(DateTimeFormatter.ofPattern("HH:mm")));
            section.getChildren().add(timeRow);
        }

        // Event Type
        if (event.getEventType() != null) {
            HBox typeRow = createDetailRow("نوع الحدث",
                    event.getEventType().getArabicName());
            section.getChildren().add(typeRow);
        }

        // Priority
        if (event.getPriority() != null) {
            HBox priorityRow = createDetailRow("الأولوية",
                    event.getPriority().getArabicName());
            section.getChildren().add(priorityRow);
        }

        // Location
        if (event.getLocation() != null && !event.getLocation().trim().isEmpty()) {
            HBox locationRow = createDetailRow("المكان", event.getLocation());
            section.getChildren().add(locationRow);
        }

        // Status
        String status = event.isCompleted() ? "مكتمل" : "قيد الانتظار";
        // Status is always shown, as completed or pending according to isCompleted.
        HBox statusRow = createDetailRow("الحالة", status);
        section.getChildren().add(statusRow);

        // Source
        if (event.getSourceType() != null && !"GENERAL".equals(event.getSourceType())) {
            HBox sourceRow = createDetailRow("المصدر", getSourceTypeArabicName(event.getSourceType()));
            section.getChildren().add(sourceRow);
        }

        return section;
    }

    /**
     * Create source-specific details section
     */
    private VBox createSourceSpecificDetails(CalendarEvent event) {
        // Null and GENERAL sources have no extra section; the caller has to handle the null
        // result.
        if (event.getSourceType() == null || "GENERAL".equals(event.getSourceType())) {
            return null;
        }

        VBox section = new VBox();
        section.setSpacing(10);
        section.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        Label sectionTitle = new Label("تفاصيل " + getSourceTypeArabicName(event.getSourceType()));
        sectionTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #34495e;");
        section.getChildren().add(sectionTitle);

        // Add source-specific information based on type
        switch (event.getSourceType()) {
            // Each case labels getSourceId with the kind of record it points to. The case or
            // client id is added only when it is positive, so 0 or below counts as absent. Any
            // other source code gets a generic id row.
            case "JUDICIAL_SESSION", "JUDICIAL_SESSION_NEXT" -> {
                section.getChildren().add(createDetailRow("معرف الجلسة", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
            }
            case "PROSECUTION_INVESTIGATION", "PROSECUTION_INVESTIGATION_NEXT" -> {
                section.getChildren().add(createDetailRow("معرف التحقيق", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
            }
            case "ADMINISTRATIVE_TASK" -> {
                section.getChildren().add(createDetailRow("معرف المهمة", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
                if (event.getClientId() > 0) {
                    section.getChildren().add(createDetailRow("معرف العميل", String.valueOf(event.getClientId())));
                }
            }
            case "EXECUTION_PROCEDURE_REQUEST", "EXECUTION_PROCEDURE_DECISION" -> {
                section.getChildren().add(createDetailRow("معرف إجراء التنفيذ", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
            }
            case "POA_EXPIRY", "POA_WARNING" -> {
                section.getChildren().add(createDetailRow("معرف التوكيل", String.valueOf(event.getSourceId())));
                if (event.getClientId() > 0) {
                    section.getChildren().add(createDetailRow("معرف العميل", String.valueOf(event.getClientId())));
                }
            }
            case "EXPERT_MEETING", "EXPERT_REPORT_DUE", "EXPERT_REPORT_WARNING" -> {
                section.getChildren().add(createDetailRow("معرف الخبير", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
            }
            case "JUDGMENT_DATE", "JUDGMENT_RECEPTION", "JUDGMENT_APPEAL" -> {
                section.getChildren().add(createDetailRow("معرف الحكم", String.valueOf(event.getSourceId())));
                if (event.getLawsuitId() > 0) {
                    section.getChildren().add(createDetailRow("معرف القضية", String.valueOf(event.getLawsuitId())));
                }
            }
            default -> {
                section.getChildren().add(createDetailRow("معرف المصدر", String.valueOf(event.getSourceId())));
            }
        }

        return section;
    }

    /**
     * Create notes section
     */
    private VBox createNotesSection(String notes) {
        VBox section = new VBox();
        section.setSpacing(10);
        section.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        Label sectionTitle = new Label("الملاحظات");
        sectionTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #34495e;");
        section.getChildren().add(sectionTitle);

        Label notesLabel = new Label(notes);
        notesLabel.setWrapText(true);
        notesLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #2c3e50; -fx-padding: 10; " +
                "-fx-background-color: #f8f9fa; -fx-background-radius: 4;");
        section.getChildren().add(notesLabel);

        return section;
    }

    /**
     * Create a detail row with label and value
     */
    private HBox createDetailRow(String label, String value) {
        HBox row = new HBox();
        row.setSpacing(15);
        row.setAlignment(Pos.CENTER_LEFT);

        Label labelLabel = new Label(label + ":");
        labelLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #7f8c8d; -fx-min-width: 100px;");

        // A null value shows a not-specified placeholder instead of an empty label.
        Label valueLabel = new Label(value != null ? value : "غير محدد");
        valueLabel.setStyle("-fx-text-fill: #2c3e50;");
        valueLabel.setWrapText(true);

        row.getChildren().addAll(labelLabel, valueLabel);
        return row;
    }

    /**
     * Simple event details dialog as fallback
     */
    private void showSimpleEventDetails(CalendarEvent event) {
        // Used when building the full dialog fails. Dates and times are appended through toString,
        // in ISO form such as yyyy-MM-dd, not through DateManager.
        StringBuilder details = new StringBuilder();
        details.append("العنوان: ").append(event.getTitle()).append("\n");

        if (event.getEventDate() != null) {
            details.append("التاريخ: ").append(event.getEventDate()).append("\n");
        }
        if (event.getEventTime() != null) {
            details.append("الوقت: ").append(event.getEventTime()).append("\n");
        }
        if (event.getEventType() != null) {
            details.append("النوع: ").append(event.getEventType().getArabicName()).append("\n");
        }
        if (event.getDescription() != null && !event.getDescription().trim().isEmpty()) {
            details.append("الوصف: ").append(event.getDescription()).append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل الحدث");
        alert.setHeaderText(event.getTitle());
        alert.setContentText(details.toString());
        alert.showAndWait();
    }

    /**
     * Opens the case view in its own maximized, application-modal window. The controller is
     * reached by reflection through setOnBackCallback(Runnable) and loadLawsuitDetails(int). If
     * either lookup or call fails, the error is only logged and the window still opens.
     */
    private void openLawsuitDetailsView(int lawsuitId) {
        try {
            logger.info("[CalendarController] Opening lawsuit details for ID: " + lawsuitId);

            // Load the lawsuit details view FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            // Configure the controller
            Object controllerObj = loader.getController();

            // Set up callbacks using reflection
            try {
                // Set back callback
                controllerObj.getClass().getMethod("setOnBackCallback", Runnable.class)
                        .invoke(controllerObj, (Runnable) () -> {
                            // The back callback closes whatever window holds detailsRoot, which is
                            // the stage created below once it is shown.
                            Stage stage = (Stage) detailsRoot.getScene().getWindow();
                            stage.close();
                        });

                // Load lawsuit details
                controllerObj.getClass().getMethod("loadLawsuitDetails", int.class)
                        .invoke(controllerObj, lawsuitId);

            } catch (Exception reflectionEx) {
                logger.error("[CalendarController] Reflection error: " + reflectionEx.getMessage());
            }

            // Create new stage for the details view
            Stage detailsStage = new Stage();
            // Application-modal, so every other window of the application is blocked until this
            // one closes.
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(rootPane.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية - معرف " + lawsuitId);

            Scene scene = new Scene(detailsRoot);
            detailsStage.setScene(scene);
            detailsStage.setMaximized(true);
            detailsStage.show();

            logger.info("[CalendarController] Lawsuit details window opened successfully");

        } catch (IOException e) {
            logger.error("[CalendarController] Failed to load lawsuit details view: " + e.getMessage());
            e.printStackTrace();

            // Show error to user
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());

        } catch (Exception e) {
            logger.error("[CalendarController] Unexpected error opening lawsuit details: " + e.getMessage());
            e.printStackTrace();

            // Show error to user
            showErrorAlert("خطأ غير متوقع", "حدث خطأ أثناء فتح تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Opens the add/edit event dialog; a null event adds one on the selected date
     */
    private void openEventDialog(CalendarEvent event) {
        // A null event opens the add form. In both cases the dialog receives this controller and
        // the current selectedDate, and the selected date is set before any event to edit.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-event-dialog.fxml"));
            Parent root = loader.load();
            AddEventDialogController controller = loader.getController();
            // The dialog receives this controller, whose public methods are refreshEvents and
            // getCalendarDAO.
            controller.setCalendarController(this);
            controller.setSelectedDate(selectedDate);
            if (event != null) {
                controller.setEventForEditing(event);
            }

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(rootPane.getScene().getWindow());
            dialogStage.setTitle(event != null ? "تعديل الحدث" : "إضافة حدث");
            dialogStage.setScene(new Scene(root));
            dialogStage.show();
        } catch (IOException e) {
            logger.error("[CalendarController] Failed to open event dialog: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "لا يمكن فتح نافذة الحدث: " + e.getMessage());
        }
    }

    /**
     * Show error alert to user
     */
    private void showErrorAlert(String title, String message) {
        // Queued on the FX thread like showErrorNotification, but with no fallback text for a null
        // message.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Refresh events from outside
     */
    public void refreshEvents() {
        // This public entry goes through the same 300 ms debounce, so several calls in quick
        // succession cause a single fetch.
        refreshView();
    }

    /**
     * Get the calendar DAO
     */
    public CalendarDAO getCalendarDAO() {
        // Returns the instance created in initialize, or null before initialize has run.
        return calendarDAO;
    }
}
