/*
 * Drives a JavaFX screen that lists court judgments as a table or as cards, in two modes that
 * share the filter fields, the paging state and judgmentsList. With no lawsuit selected,
 * loadPageAsync asks LegalDAO on a background thread for one page and the matching total, using
 * the quick type filter, the debounced search term and the advanced filter map. The results come
 * back to the FX thread, where they update the rows, the title and the paging controls. After
 * setLawsuit, every judgment of that lawsuit is loaded at once and applyFilters narrows it in
 * memory. Row and card actions show details, open attachments or the lawsuit, or delete. Adding
 * goes through a paged lawsuit picker and then a modal form that receives this controller.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.HijriDateConverter;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة تحكم قائمة الأحكام.
 *
 * يتميز بالأداء العالي مع ترقيم الصفحات:
 * - تحميل البيانات عند الطلب (Lazy Loading)
 * - ترقيم صفحات (Pagination) للجداول الكبيرة
 * - عرض ديناميكي للفلاتر بناءً على البيانات
 */
public class JudgmentsListController {

    /**
     * Used for icon, filter-option and attachment failures; database load failures elsewhere in
     * this class go to standard error through printStackTrace instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(JudgmentsListController.class);

    // ===== عناصر واجهة المستخدم الرئيسية =====
    @FXML
    private VBox rootPane;
    @FXML
    private Button backButton;
    @FXML
    private Label lawsuitTitleLabel;
    @FXML
    private HBox legendBox;
    @FXML
    private TableView<Judgment> judgmentsTable;
    @FXML
    private VBox tableViewContainer;
    @FXML
    private VBox cardsViewContainer;
    @FXML
    private FlowPane cardsFlowPane;
    @FXML
    private Button viewModeToggleButton;
    /**
     * Chooses which container is shown. While it is false, every change to judgmentsList rebuilds
     * the cards through the listener registered in initialize.
     */
    private boolean isTableViewMode = true;

    // ===== أعمدة الجدول =====
    @FXML
    private TableColumn<Judgment, String> caseNumberColumn;
    @FXML
    private TableColumn<Judgment, String> caseYearColumn;
    @FXML
    private TableColumn<Judgment, String> clientColumn;
    @FXML
    private TableColumn<Judgment, String> stageColumn;
    @FXML
    private TableColumn<Judgment, String> litigationStageColumn;
    @FXML
    private TableColumn<Judgment, String> typeColumn;
    @FXML
    private TableColumn<Judgment, LocalDate> dateColumn;
    @FXML
    private TableColumn<Judgment, LocalDate> appealDeadlineColumn;
    @FXML
    private TableColumn<Judgment, String> verdictColumn;
    @FXML
    private TableColumn<Judgment, Void> actionColumn;

    // ===== الأزرار والفلاتر =====
    @FXML
    private Button allButton;
    @FXML
    private Button finalButton;
    @FXML
    private Button preliminaryButton;
    @FXML
    private Button supplementaryButton;
    @FXML
    private Button suspensionButton;
    @FXML
    private Button correctionButton;
    @FXML
    private Button advancedFilterButton;

    // ===== عناصر الفلاتر المتقدمة =====
    @FXML
    private VBox advancedFiltersPanel;
    @FXML
    private TextField searchField;
    @FXML
    private ComboBox<String> stageFilter;
    @FXML
    private ComboBox<String> authorityFilter;
    @FXML
    private ComboBox<String> typeFilter;
    @FXML
    private HijriDatePicker judgmentDateFromFilter;
    @FXML
    private HijriDatePicker judgmentDateToFilter;
    @FXML
    private HijriDatePicker appealDeadlineFromFilter;
    @FXML
    private HijriDatePicker appealDeadlineToFilter;
    @FXML
    private Button applyFiltersButton;
    @FXML
    private Button clearFiltersButton;

    // ===== عناصر ترقيم الصفحات =====
    @FXML
    private HBox paginationBar;
    @FXML
    private Button firstPageButton;
    @FXML
    private Button prevPageButton;
    @FXML
    private Label pageInfoLabel;
    @FXML
    private Button nextPageButton;
    @FXML
    private Button lastPageButton;
    @FXML
    private ComboBox<Integer> pageSizeComboBox;
    @FXML
    private Label totalItemsLabel;
    @FXML
    private ProgressIndicator loadingIndicator;

    // ===== متغيرات البيانات =====
    private Lawsuit selectedLawsuit;
    /**
     * Created in initialize; every query and delete in this class goes through it.
     */
    private LegalDAO legalDAO;
    /**
     * Backing list of the table and the source of the cards. It holds only what is currently
     * shown: either one server page, or the client-filtered judgments of the selected lawsuit.
     */
    private ObservableList<Judgment> judgmentsList = FXCollections.observableArrayList();
    /**
     * Unfiltered copy of the last load: the whole lawsuit list in lawsuit mode, or just the
     * current page in the global view. applyFilters filters from it and loadDynamicFilterOptions
     * reads authority names from it.
     */
    private List<Judgment> allJudgments = new ArrayList<>();

    // Stage Cache for O(1) lookup
    private final Map<Integer, LitigationStage> stageCache = new HashMap<>();

    /**
     * Maps a stage id to its type name for the stage-type column and the cards, memoizing results
     * in stageCache so a found stage is fetched from the DAO once. An id of zero or below, a
     * failed query and a missing row all yield the default label. HashMap.computeIfAbsent stores
     * nothing when the function returns null, so an id whose lookup failed or found nothing is
     * queried again on the next call.
     */
    private String getStageDisplayName(int stageId) {
        if (stageId <= 0)
            return "ابتدائي";
        LitigationStage stage = stageCache.computeIfAbsent(stageId, id -> {
            try {
                return legalDAO.getLitigationStageById(id);
            } catch (SQLException e) {
                return null;
            }
        });
        return stage != null ? stage.getStageTypeName() : "ابتدائي";
    }

    // ===== متغيرات ترقيم الصفحات =====
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int PER_PAGE = 20; // Items per page for pagination
    private int currentPage = 1; // Current active page number
    /**
     * Rows requested per server page. It changes only through pageSizeComboBox, which also resets
     * to page 1.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * Row count matching the current filters as reported by getFilteredJudgmentCount, not the size
     * of the page being shown.
     */
    private int totalItems = 0;
    /**
     * Derived as ceil(totalItems / pageSize) and never below 1. For example, 45 rows at 20 per
     * page gives 3 pages, while 0 rows gives 0, which is clamped to 1 so the label reads page 1 of
     * 1.
     */
    private int totalPages = 1;
    /**
     * Set from the start of a global load until its UI callback runs. While it is set,
     * loadPageAsync and goToPage return without loading, so global loads do not overlap.
     */
    private boolean isLoading = false;
    /**
     * Restarted on each keystroke, so only a pause of 500 ms after the last change triggers a
     * reload.
     */
    private PauseTransition searchDebounce;

    // ===== متغيرات الفلترة =====
    private String currentFilterType = "all";
    private String currentStageFilter = "";
    private String currentAuthorityFilter = "";
    private String currentSearchTerm = "";
    /**
     * Advanced filter values under the keys stage, authority, type, judgmentDateFrom/To and
     * appealDeadlineFrom/To. The first three hold strings and the rest hold LocalDate. Only
     * filters that are set have keys. The map goes to the DAO in the global view and is read by
     * applyAdvancedFiltersToList in lawsuit mode.
     */
    private Map<String, Object> currentAdvancedFilters = new HashMap<>();
    /**
     * Mirrors the visibility of advancedFiltersPanel and is flipped only by toggleAdvancedFilters.
     */
    private boolean advancedFiltersVisible = false;

    // ===== الأنماط =====
    private final String activeFilterStyle = "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 8 16; -fx-background-radius: 6;";
    /**
     * Applied to every quick filter button before the active one receives activeFilterStyle.
     */
    private final String inactiveFilterStyle = "-fx-background-color: #e9ecef; -fx-text-fill: #495057; -fx-font-size: 14px; -fx-padding: 8 16; -fx-background-radius: 6;";

    // ===== الألوان =====
    private static final String COLOR_FINAL = "#d4edda";
    private static final String COLOR_PRELIMINARY = "#fff3cd";
    private static final String COLOR_SUPPLEMENTARY = "#cce5ff";
    private static final String COLOR_SUSPENSION = "#f8d7da";
    private static final String COLOR_CORRECTION = "#e2e3e5";

    public void initialize() {
        legalDAO = new LegalDAOImpl();
        // Right-to-left layout puts the first column at the right edge.
        judgmentsTable.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        setupTableColumns();
        setupRowFactory();
        // Fixes the displayed columns to this order, replacing whatever order the FXML declared.
        judgmentsTable.getColumns().setAll(
                caseNumberColumn, caseYearColumn, clientColumn, stageColumn, litigationStageColumn, typeColumn, dateColumn,
                appealDeadlineColumn, verdictColumn, actionColumn);
        judgmentsTable.setItems(judgmentsList);
        // Keeps the cards in step with the shown list. A new page, client filtering or a deletion
        // rebuilds the cards, but only while cards are visible; in table mode the table follows
        // the list by itself.
        judgmentsList.addListener((ListChangeListener<Judgment>) c -> {
            if (!isTableViewMode) {
                updateCardsView();
            }
        });

        setupFilterButtons();
        setupAdvancedFilters();
        setupSearchFieldWithDebounce();
        setupPaginationControls();

        // Apply Hijri date format to all date pickers
        HijriDateConverter.applyToAll(
                judgmentDateFromFilter, judgmentDateToFilter,
                appealDeadlineFromFilter, appealDeadlineToFilter);

        lawsuitTitleLabel.setText("إدارة الأحكام القضائية");
        // The title first shows the loading text, then the count once the page arrives.
        loadPageAsync();
    }

    /**
     * إعداد أزرار الفلترة.
     */
    private void setupFilterButtons() {
        // Highlights All to match the initial currentFilterType value of all.
        setActiveFilterButton(allButton);
    }

    /**
     * إعداد الفلاتر المتقدمة.
     */
    private void setupAdvancedFilters() {
        // Stage filter options
        if (stageFilter != null) {
            // These labels are compared as exact strings against Judgment.getStage in the
            // client-side filter and are also sent to the DAO in the global view, so they must
            // equal the stored stage values.
            stageFilter.getItems().addAll("جميع المراحل", "ابتدائي", "استئناف", "نقض", "تنفيذ");
            // The all-stages entry is the no-filter value that applyAdvancedFilters skips.
            stageFilter.setValue("جميع المراحل");
        }

        // Type filter options
        if (typeFilter != null) {
            // Same strings as the quick filter buttons and the card badge colours, so a type
            // chosen here selects the same judgments as the matching button.
            typeFilter.getItems().addAll("جميع الأنواع", "قطعي", "تمهيدي", "تكميلي", "وقف تعليقي", "تصحيح");
            typeFilter.setValue("جميع الأنواع");
        }

        // Authority filter - will be populated dynamically
        if (authorityFilter != null) {
            // Starts with only the all-authorities entry; loadDynamicFilterOptions appends
            // authority names found in loaded data.
            authorityFilter.getItems().add("جميع الجهات");
            authorityFilter.setValue("جميع الجهات");
        }
    }

    /**
     * إعداد حقل البحث مع debounce.
     */
    private void setupSearchFieldWithDebounce() {
        // One shared timer. Each playFromStart in the listener below cancels the pending run, so
        // typing 1, 12 and 123 within half a second produces a single load with the term 123.
        searchDebounce = new PauseTransition(Duration.millis(500));
        searchDebounce.setOnFinished(e -> {
            // A new search term changes the row count, so paging restarts from page 1 before
            // reloading.
            currentPage = 1;
            loadPageAsync();
        });

        if (searchField != null) {
            searchField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Stored at once, so a load started by any other control also uses the latest
                // text, even before the debounce fires.
                currentSearchTerm = newVal;
                searchDebounce.playFromStart();
            });
        }
    }

    /**
     * إعداد أزرار ترقيم الصفحات.
     */
    private void setupPaginationControls() {
        if (pageSizeComboBox != null) {
            // Offered page sizes, with DEFAULT_PAGE_SIZE preselected to match pageSize.
            pageSizeComboBox.getItems().addAll(10, 20, 50, 100);
            pageSizeComboBox.setValue(DEFAULT_PAGE_SIZE);
            pageSizeComboBox.setOnAction(e -> {
                Integer selected = pageSizeComboBox.getValue();
                // Re-selecting the current size is ignored. A new size invalidates the old
                // offsets, so paging restarts at page 1. Without the reset, moving from 20 to 50
                // rows on page 3 would ask for offset 100.
                if (selected != null && selected != pageSize) {
                    pageSize = selected;
                    currentPage = 1;
                    loadPageAsync();
                }
            });
        }

        if (firstPageButton != null) {
            // Every paging button goes through goToPage, so its bounds and in-flight checks apply.
            // Previous and next compute from currentPage at click time.
            firstPageButton.setOnAction(e -> goToPage(1));
        }
        if (prevPageButton != null) {
            prevPageButton.setOnAction(e -> goToPage(currentPage - 1));
        }
        if (nextPageButton != null) {
            nextPageButton.setOnAction(e -> goToPage(currentPage + 1));
        }
        if (lastPageButton != null) {
            lastPageButton.setOnAction(e -> goToPage(totalPages));
        }

        // إخفاء مؤشر التحميل في البداية
        if (loadingIndicator != null) {
            // Shown only while a global load is running.
            loadingIndicator.setVisible(false);
        }
    }

    /**
     * الانتقال إلى صفحة معينة.
     */
    private void goToPage(int page) {
        // Rejects pages out of range, the current page, and clicks during a load. On page 1 of 3,
        // previous asks for page 0 and is ignored, while last asks for page 3 and loads it.
        if (page < 1 || page > totalPages || page == currentPage || isLoading) {
            return;
        }
        currentPage = page;
        loadPageAsync();
    }

    /**
     * تحديث عناصر التحكم في الترقيم.
     */
    private void updatePaginationControls() {
        if (pageInfoLabel != null) {
            pageInfoLabel.setText("صفحة " + currentPage + " من " + totalPages);
        }
        if (totalItemsLabel != null) {
            totalItemsLabel.setText("إجمالي: " + totalItems);
        }

        // Buttons are disabled at the ends. On page 1, first and previous are off; when
        // currentPage equals totalPages, including a single page, next and last are off.
        if (firstPageButton != null)
            firstPageButton.setDisable(currentPage <= 1);
        if (prevPageButton != null)
            prevPageButton.setDisable(currentPage <= 1);
        if (nextPageButton != null)
            nextPageButton.setDisable(currentPage >= totalPages);
        if (lastPageButton != null)
            lastPageButton.setDisable(currentPage >= totalPages);
    }

    /**
     * Load the current page of data asynchronously from the database.
     * Uses getJudgmentsFiltered with an offset and page size for pagination.
     */
    private void loadPageAsync() {
        // A call made while a global load is pending is dropped, not queued.
        if (isLoading)
            return;

        // If a lawsuit is selected, use the existing method
        if (selectedLawsuit != null) {
            // With a lawsuit selected, all its judgments are loaded synchronously and filtered in
            // memory. No paging state is touched and isLoading stays false.
            loadJudgments();
            applyFilters();
            return;
        }

        // Show loading indicator
        isLoading = true;
        // isLoading is set before the background task starts, so later calls see it. UI changes
        // are posted to the FX application thread with runLater.
        Platform.runLater(() -> {
            if (loadingIndicator != null) {
                loadingIndicator.setVisible(true);
            }
            lawsuitTitleLabel.setText("جاري التحميل...");
        });

        // Load data asynchronously
        CompletableFuture.supplyAsync(() -> {
            try {
                // Convert filters to proper types for DAO
                String stageParam = null;
                // Stage and authority are passed twice: as separate arguments and inside the
                // advanced filter map.
                if (currentAdvancedFilters.containsKey("stage")) {
                    stageParam = (String) currentAdvancedFilters.get("stage");
                }
                String authorityParam = null;
                if (currentAdvancedFilters.containsKey("authority")) {
                    authorityParam = (String) currentAdvancedFilters.get("authority");
                }

                // Calculate offset from current page (1-based to 0-based)
                int offset = (currentPage - 1) * pageSize;

                // 1. Fetch the page of data with the current filters
                List<Judgment> data = legalDAO.getJudgmentsFiltered(
                        offset, pageSize,
                        currentFilterType,
                        stageParam,
                        authorityParam,
                        currentSearchTerm,
                        currentAdvancedFilters);

                // 2. Calculate total count
                int total = legalDAO.getFilteredJudgmentCount(currentFilterType, stageParam, authorityParam, currentSearchTerm, currentAdvancedFilters);

                // The page rows and the total travel together in an Object array. Any exception
                // from either query is printed and turned into a null result, which the UI branch
                // below treats as an empty list.
                return new Object[] { data, total };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }).thenAccept(result -> {
            // The supplier catches its own exceptions, so this stage runs both on success and
            // after a failed query. UI state is touched only inside runLater.
            Platform.runLater(() -> {
                // Cleared first so the paging buttons and further loads work again, whichever
                // branch follows.
                isLoading = false;

                // Hide loading indicator
                if (loadingIndicator != null) {
                    loadingIndicator.setVisible(false);
                }

                // A lawsuit set while this global load was running keeps its own data.
                if (selectedLawsuit != null) {
                    updateTitle(judgmentsList.size());
                    return;
                }

                if (result != null) {
                    // These casts mirror the array built by the supplier: element 0 is the page
                    // list and element 1 is the boxed total.
                    List<Judgment> data = (List<Judgment>) result[0];
                    int total = (int) result[1];

                    // 3. Update UI
                    totalItems = total;
                    // The double cast avoids integer division, which would truncate. For example,
                    // 41 rows at 20 per page gives ceil(2.05) = 3 pages, not 2.
                    totalPages = (int) Math.ceil((double) total / pageSize);
                    if (totalPages < 1)
                        totalPages = 1;

                    // 4. Update Lists and Titles
                    allJudgments = new ArrayList<>(data);
                    // allJudgments gets its own copy of the page. setAll then replaces the shown
                    // rows, which fires the list listener and refreshes the cards if they are
                    // visible.
                    judgmentsList.setAll(data);

                    // Using 'total' for unified title display
                    updateTitle(totalItems);
                    updatePaginationControls();

                    // Dynamically load authority options for the filter
                    loadDynamicFilterOptions();
                } else {
                    // Error handling
                    allJudgments = new ArrayList<>();
                    // On a failed query the view resets to an empty single page instead of keeping
                    // the previous rows.
                    judgmentsList.clear();
                    totalItems = 0;
                    totalPages = 1;
                    updateTitle(0);
                    updatePaginationControls();
                }
            });
        }).exceptionally(ex -> {
            // Reached only if the chain itself fails, for example when an Error escapes the
            // supplier or runLater throws. Exceptions thrown inside the posted UI code do not
            // arrive here.
            Platform.runLater(() -> {
                isLoading = false;
                if (loadingIndicator != null) {
                    loadingIndicator.setVisible(false);
                }
                ex.printStackTrace();
                showError("خطأ في التحميل", "فشل تحميل قائمة الأحكام: " + ex.getMessage());
            });
            return null;
        });
    }

    /**
     * تحميل خيارات الفلاتر الديناميكية من البيانات المحملة.
     */
    private void loadDynamicFilterOptions() {
        // Posted with runLater even when already on the FX thread, so the authority list is
        // extended after the current event finishes.
        Platform.runLater(() -> {
            try {
                // العملية الوحيدة المتبقية في الـ UI Thread هي تحديث الـ ComboBox
                if (allJudgments != null && authorityFilter != null) {
                    // Collects the distinct, non-blank authority names of the last load in sorted
                    // order and appends only those not already offered. Entries are never removed,
                    // so names from earlier pages or lawsuits stay selectable. For example, a page
                    // with A and B, then a page with B and C, leaves the combo with the all entry,
                    // A, B and C.
                    allJudgments.stream()
                            .map(Judgment::getAuthorityName)
                            .filter(auth -> auth != null && !auth.trim().isEmpty())
                            .distinct()
                            .sorted()
                            .forEach(auth -> {
                                if (!authorityFilter.getItems().contains(auth)) {
                                    authorityFilter.getItems().add(auth);
                                }
                            });
                }
            } catch (Exception e) {
                // Log error but do not disturb UI updates which are already done
                logger.error("Error loading dynamic filter options: " + e.getMessage());
            }
        });
    }

    // ===== أحداث الفلترة =====

    @FXML
    private void filterShowAll() {
        // Each quick filter sets the type string that is sent to the DAO or matched client-side,
        // then moves the highlight and restarts at page 1, because the filtered total and the
        // valid pages change. Entries already in currentAdvancedFilters stay in effect.
        currentFilterType = "all";
        setActiveFilterButton(allButton);
        currentPage = 1;
        loadPageAsync();
    }

    @FXML
    private void filterByFinal() {
        // The literal must equal the stored judgment type exactly; it is the same string the type
        // combo and the card badge use.
        currentFilterType = "قطعي";
        setActiveFilterButton(finalButton);
        currentPage = 1;
        loadPageAsync();
    }

    @FXML
    private void filterByPreliminary() {
        currentFilterType = "تمهيدي";
        setActiveFilterButton(preliminaryButton);
        currentPage = 1;
        loadPageAsync();
    }

    @FXML
    private void filterBySupplementary() {
        currentFilterType = "تكميلي";
        setActiveFilterButton(supplementaryButton);
        currentPage = 1;
        loadPageAsync();
    }

    @FXML
    private void filterBySuspension() {
        currentFilterType = "وقف تعليقي";
        setActiveFilterButton(suspensionButton);
        currentPage = 1;
        loadPageAsync();
    }

    @FXML
    private void filterByCorrection() {
        currentFilterType = "تصحيح";
        setActiveFilterButton(correctionButton);
        currentPage = 1;
        loadPageAsync();
    }

    /**
     * إظهار/إخفاء لوحة الفلاتر المتقدمة.
     */
    @FXML
    private void toggleAdvancedFilters() {
        // setManaged follows visibility, so the hidden panel also gives up its layout space
        // instead of leaving a gap.
        advancedFiltersVisible = !advancedFiltersVisible;
        if (advancedFiltersPanel != null) {
            advancedFiltersPanel.setVisible(advancedFiltersVisible);
            advancedFiltersPanel.setManaged(advancedFiltersVisible);
        }
        if (advancedFilterButton != null) {
            // The button text names the next action: hide while the panel is open, show while it
            // is closed.
            advancedFilterButton.setText(advancedFiltersVisible ? "إخفاء الفلاتر ▲" : "فلاتر متقدمة ▼");
        }
    }

    /**
     * تطبيق الفلاتر المتقدمة.
     */
    @FXML
    private void applyAdvancedFilters() {
        // The map is rebuilt from the controls each time, so a control reset to its all entry
        // drops its filter.
        currentAdvancedFilters.clear();

        // Collect filter values
        if (stageFilter != null && !stageFilter.getValue().equals("جميع المراحل")) {
            // Each all entry means no filter, so only real choices become map entries.
            currentAdvancedFilters.put("stage", stageFilter.getValue());
        }

        if (authorityFilter != null && !authorityFilter.getValue().equals("جميع الجهات")) {
            currentAdvancedFilters.put("authority", authorityFilter.getValue());
        }

        if (typeFilter != null && !typeFilter.getValue().equals("جميع الأنواع")) {
            // The type is stored both in the map and in currentFilterType, so the quick-filter
            // type follows the combo. Choosing all types resets it to all, which also cancels a
            // quick filter chosen earlier.
            currentAdvancedFilters.put("type", typeFilter.getValue());
            currentFilterType = typeFilter.getValue();
        } else {
            currentFilterType = "all";
        }

        // Dates are stored as LocalDate objects; each end of each range is optional and
        // independent of the others.
        if (judgmentDateFromFilter != null && judgmentDateFromFilter.getValue() != null) {
            currentAdvancedFilters.put("judgmentDateFrom", judgmentDateFromFilter.getValue());
        }

        if (judgmentDateToFilter != null && judgmentDateToFilter.getValue() != null) {
            currentAdvancedFilters.put("judgmentDateTo", judgmentDateToFilter.getValue());
        }

        if (appealDeadlineFromFilter != null && appealDeadlineFromFilter.getValue() != null) {
            currentAdvancedFilters.put("appealDeadlineFrom", appealDeadlineFromFilter.getValue());
        }

        if (appealDeadlineToFilter != null && appealDeadlineToFilter.getValue() != null) {
            currentAdvancedFilters.put("appealDeadlineTo", appealDeadlineToFilter.getValue());
        }

        // Deselect all quick filter buttons when advanced filters are in use
        if (!currentAdvancedFilters.isEmpty()) {
            // With any advanced filter active, every quick button is shown inactive.
            setActiveFilterButton(null);
        }

        currentPage = 1; // Reset to first page when filtering
        loadPageAsync();
    }

    /**
     * مسح الفلاتر المتقدمة.
     */
    @FXML
    private void clearAdvancedFilters() {
        // Clear all filter fields
        if (searchField != null)
            searchField.clear();
        // If the search field held text, clearing it above fires its listener and restarts the
        // debounce. A second load may therefore follow about 500 ms after the one started at the
        // end of this method.
        if (stageFilter != null)
            stageFilter.setValue("جميع المراحل");
        if (authorityFilter != null)
            authorityFilter.setValue("جميع الجهات");
        if (typeFilter != null)
            typeFilter.setValue("جميع الأنواع");
        if (judgmentDateFromFilter != null)
            judgmentDateFromFilter.setValue(null);
        if (judgmentDateToFilter != null)
            judgmentDateToFilter.setValue(null);
        if (appealDeadlineFromFilter != null)
            appealDeadlineFromFilter.setValue(null);
        if (appealDeadlineToFilter != null)
            appealDeadlineToFilter.setValue(null);

        // Reset filter state
        currentAdvancedFilters.clear();
        // State is also reset directly, because setting the combos and pickers does not change
        // currentAdvancedFilters; only Apply reads them.
        currentFilterType = "all";
        currentSearchTerm = "";

        // Reset quick filter button to "All"
        setActiveFilterButton(allButton);

        currentPage = 1; // Reset to first page
        loadPageAsync();
    }

    /**
     * تطبيق الفلاتر المتقدمة (Client-side filtering).
     */
    private void applyFilters() {
        // If a specific lawsuit is selected, filter client-side from loaded data
        if (selectedLawsuit == null) {
            // Server-side filtering for global view
            currentPage = 1;
            // In the global view the DAO query does the filtering, so this only restarts at page
            // 1.
            loadPageAsync();
            return;
        }

        // Filters from the full lawsuit list each time, so loosening a filter brings rows back.
        List<Judgment> filteredList = new ArrayList<>(allJudgments);

        // Apply type filter
        if (!"all".equals(currentFilterType)) {
            // An exact, case-sensitive match on the type string; judgments with no type are
            // dropped whenever a specific type is chosen.
            filteredList = filteredList.stream()
                    .filter(j -> j.getType() != null && j.getType().equals(currentFilterType))
                    .collect(Collectors.toList());
        }

        // Apply advanced filters and the search term
        if (!currentAdvancedFilters.isEmpty()
                || (currentSearchTerm != null && !currentSearchTerm.trim().isEmpty())) {
            // Skipped when there is neither an advanced filter nor a search term, leaving only the
            // type pass.
            filteredList = applyAdvancedFiltersToList(filteredList);
        }

        judgmentsList.setAll(filteredList);
        // The title shows the filtered count, not the lawsuit's total.
        updateTitle(filteredList.size());
    }

    /**
     * Apply advanced filters to a list of judgments (client-side filtering).
     */
    private List<Judgment> applyAdvancedFiltersToList(List<Judgment> judgments) {
        // Keeps a judgment only if it passes every active check; each check returns false at the
        // first mismatch. Text search is the one OR test: the lowercased term must occur in the
        // case number, the verdict text or the case year.
        return judgments.stream()
                .filter(judgment -> {
                    // Text search
                    if (currentSearchTerm != null && !currentSearchTerm.trim().isEmpty()) {
                        // The trim is used only to test for emptiness. The matched term is the
                        // untrimmed lowercase text, so a trailing space in the field must also
                        // occur in the judgment's value.
                        String searchTerm = currentSearchTerm.toLowerCase();
                        boolean matches = false;

                        if (judgment.getCaseNumber() != null &&
                                judgment.getCaseNumber().toLowerCase().contains(searchTerm)) {
                            matches = true;
                        }

                        if (judgment.getVerdictText() != null &&
                                judgment.getVerdictText().toLowerCase().contains(searchTerm)) {
                            matches = true;
                        }

                        if (judgment.getCaseYear() != null &&
                                judgment.getCaseYear().toLowerCase().contains(searchTerm)) {
                            matches = true;
                        }

                        if (!matches)
                            return false;
                    }

                    // Stage filter
                    if (currentAdvancedFilters.containsKey("stage")) {
                        String filterStage = (String) currentAdvancedFilters.get("stage");
                        // Stage, authority and type are exact, case-sensitive equality checks, and
                        // a null field never matches an active filter.
                        if (judgment.getStage() == null || !judgment.getStage().equals(filterStage)) {
                            return false;
                        }
                    }

                    // Authority filter
                    if (currentAdvancedFilters.containsKey("authority")) {
                        String filterAuthority = (String) currentAdvancedFilters.get("authority");
                        if (judgment.getAuthorityName() == null ||
                                !judgment.getAuthorityName().equals(filterAuthority)) {
                            return false;
                        }
                    }

                    // Type filter
                    if (currentAdvancedFilters.containsKey("type")) {
                        String filterType = (String) currentAdvancedFilters.get("type");
                        if (judgment.getType() == null || !judgment.getType().equals(filterType)) {
                            return false;
                        }
                    }

                    // Judgment date filter
                    if (currentAdvancedFilters.containsKey("judgmentDateFrom")) {
                        LocalDate fromDate = (LocalDate) currentAdvancedFilters.get("judgmentDateFrom");
                        // Ranges are inclusive: isBefore rejects only dates earlier than the
                        // bound, so a judgment dated on the from date is kept. A null date fails
                        // any active bound.
                        if (judgment.getJudgmentDate() == null || judgment.getJudgmentDate().isBefore(fromDate)) {
                            return false;
                        }
                    }

                    if (currentAdvancedFilters.containsKey("judgmentDateTo")) {
                        LocalDate toDate = (LocalDate) currentAdvancedFilters.get("judgmentDateTo");
                        // The upper bound is inclusive in the same way through isAfter. If from is
                        // later than to, no dated judgment can pass.
                        if (judgment.getJudgmentDate() == null || judgment.getJudgmentDate().isAfter(toDate)) {
                            return false;
                        }
                    }

                    // Appeal deadline filter
                    if (currentAdvancedFilters.containsKey("appealDeadlineFrom")) {
                        LocalDate fromDate = (LocalDate) currentAdvancedFilters.get("appealDeadlineFrom");
                        // The appeal deadline range follows the same inclusive rules, applied to
                        // getAppealDeadline.
                        if (judgment.getAppealDeadline() == null || judgment.getAppealDeadline().isBefore(fromDate)) {
                            return false;
                        }
                    }

                    if (currentAdvancedFilters.containsKey("appealDeadlineTo")) {
                        LocalDate toDate = (LocalDate) currentAdvancedFilters.get("appealDeadlineTo");
                        if (judgment.getAppealDeadline() == null || judgment.getAppealDeadline().isAfter(toDate)) {
                            return false;
                        }
                    }

                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * Resets the six quick buttons to the inactive style, then highlights the given one. Passing
     * null leaves none highlighted, which applyAdvancedFilters relies on. Buttons that were not
     * injected are skipped.
     */
    private void setActiveFilterButton(Button activeButton) {
        Button[] buttons = { allButton, finalButton, preliminaryButton, supplementaryButton, suspensionButton,
                correctionButton };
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
     * The count differs by mode: the server total in the global view, and the client-filtered size
     * for a lawsuit.
     */
    private void updateTitle(int count) {
        if (selectedLawsuit != null) {
            lawsuitTitleLabel.setText("أحكام القضية: " + selectedLawsuit.getCaseNumber() + "/"
                    + selectedLawsuit.getCaseYear() + " (" + count + ")");
        } else {
            lawsuitTitleLabel.setText("جميع الأحكام القضائية (" + count + ")");
        }
    }

    @FXML
    private void handleBack() {
        // Replaces the whole scene of the current window with the main view, resolved relative to
        // this class's package. A load failure is only printed, and the user stays on this screen.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This needs the injected title label, so it runs after FXML loading, when initialize has
     * already begun a global load; that load's result is set aside once a lawsuit is present. The
     * title set here has no count until loadJudgments updates it. Passing null clears the lawsuit
     * without reloading.
     */
    public void setLawsuit(Lawsuit lawsuit) {
        this.selectedLawsuit = lawsuit;
        if (lawsuit != null) {
            lawsuitTitleLabel.setText("أحكام القضية: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            loadJudgments();
        }
        // When lawsuit is null, loadPageAsync will be called from initialize()
    }

    /**
     * PropertyValueFactory looks up the named getter reflectively, so caseNumber reads
     * getCaseNumber. Renaming a Judgment property leaves its column blank.
     */
    private void setupTableColumns() {
        // Column 1: رقم الأساس
        caseNumberColumn.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        caseNumberColumn.getStyleClass().add("col-case-number");
        // Each column and cell gets its own style class, so CSS can size and colour columns
        // independently.
        caseNumberColumn.setCellFactory(column -> createStyledTableCell("cell-case-number"));

        // Column 2: لسنة
        caseYearColumn.setCellValueFactory(new PropertyValueFactory<>("caseYear"));
        caseYearColumn.getStyleClass().add("col-case-year");
        caseYearColumn.setCellFactory(column -> createStyledTableCell("cell-case-year"));

        // Column 3: الموكل
        clientColumn.setCellValueFactory(new PropertyValueFactory<>("clientName"));
        clientColumn.getStyleClass().add("col-client");
        clientColumn.setCellFactory(column -> createStyledTableCell("cell-client"));

        // Column 4: درجة التقاضي
        stageColumn.setCellValueFactory(new PropertyValueFactory<>("stage"));
        stageColumn.getStyleClass().add("col-stage");
        stageColumn.setCellFactory(column -> createStyledTableCell("cell-stage"));

        // Column 5: نوع المرحلة
        if (litigationStageColumn != null) {
            // The value is computed per cell instead of read from a property: the stage id is
            // turned into a name through the stage cache.
            litigationStageColumn.setCellValueFactory(
                    cellData -> new SimpleStringProperty(
                            getStageDisplayName(cellData.getValue().getStageId())));
            litigationStageColumn.getStyleClass().add("col-stage-type");
            litigationStageColumn.setCellFactory(column -> createStyledTableCell("cell-stage-type"));
        }

        // Column 6: نوع الحكم
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        typeColumn.getStyleClass().add("col-session-type");
        typeColumn.setCellFactory(column -> createStyledTableCell("cell-session-type"));

        // Column 7: تاريخ الحكم
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("judgmentDate"));
        dateColumn.getStyleClass().add("col-session-date");
        dateColumn.setCellFactory(column -> createDateTableCell("cell-session-date"));

        // Column 8: آخر موعد للاعتراض
        appealDeadlineColumn.setCellValueFactory(new PropertyValueFactory<>("appealDeadline"));
        appealDeadlineColumn.getStyleClass().add("col-next-session");
        // The deadline column has its own cell factory so it can colour each date by urgency.
        appealDeadlineColumn.setCellFactory(column -> createDeadlineTableCell());

        // Column 9: المنطوق
        verdictColumn.setCellValueFactory(new PropertyValueFactory<>("verdictText"));
        verdictColumn.getStyleClass().add("col-decision");
        verdictColumn.setCellFactory(column -> createStyledTableCell("cell-decision"));

        // Column 10: إجراءات
        actionColumn.setCellFactory(column -> new TableCell<>() {
            // Buttons and handlers are built once per cell. Cells are reused for different rows,
            // so each handler looks up its row's judgment with getIndex at click time instead of
            // capturing it.
            private final Button viewBtn = new Button("");
            private final Button attachBtn = new Button("");
            private final Button caseBtn = new Button("");
            private final Button deleteBtn = new Button("");
            private final HBox pane = new HBox(3, viewBtn, attachBtn, caseBtn, deleteBtn);
            {

                pane.setAlignment(Pos.CENTER);
                viewBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                attachBtn.getStyleClass().addAll("table-action-button", "button-secondary");
                caseBtn.getStyleClass().addAll("table-action-button", "table-action-details");
                deleteBtn.getStyleClass().addAll("table-action-button", "table-action-delete");
                viewBtn.setTooltip(new Tooltip("عرض تفاصيل الحكم"));
                attachBtn.setTooltip(new Tooltip("مرفقات الحكم"));
                caseBtn.setTooltip(new Tooltip("ذهاب إلى تفاصيل القضية"));
                deleteBtn.setTooltip(new Tooltip("حذف الحكم"));
                // createIcon returns null when the image is missing, which leaves a blank button
                // with only its tooltip.
                viewBtn.setGraphic(createIcon("view.png"));
                attachBtn.setGraphic(createIcon("attach.png"));
                caseBtn.setGraphic(createIcon("lawsuit.png"));
                deleteBtn.setGraphic(createIcon("delete.png"));
                viewBtn.setOnAction(e -> {
                    Judgment judgment = getTableView().getItems().get(getIndex());
                    showJudgmentDetails(judgment);
                });
                attachBtn.setOnAction(e -> {
                    Judgment judgment = getTableView().getItems().get(getIndex());
                    showJudgmentAttachmentsDialog(judgment);
                });
                caseBtn.setOnAction(e -> {
                    Judgment judgment = getTableView().getItems().get(getIndex());
                    openLawsuitDetails(judgment.getLawsuitId());
                });
                deleteBtn.setOnAction(e -> {
                    Judgment judgment = getTableView().getItems().get(getIndex());
                    confirmAndDelete(judgment);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows, such as the filler rows below the data, show no buttons.
                setGraphic(empty ? null : pane);
            }
        });
    }

    /**
     * Shared cell for the text columns. Cells are recycled, so the style classes are removed first
     * and re-added only for a real value; otherwise an emptied cell would keep the styling of its
     * previous row.
     */
    private TableCell<Judgment, String> createStyledTableCell(String styleClass) {
        return new TableCell<Judgment, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                getStyleClass().removeAll("styled-table-cell", styleClass);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    getStyleClass().addAll("styled-table-cell", styleClass);
                }
            }
        };
    }

    /**
     * Same recycling pattern as the text cell, with the date formatted by DateManager.
     */
    private TableCell<Judgment, LocalDate> createDateTableCell(String styleClass) {
        return new TableCell<Judgment, LocalDate>() {
            @Override
            protected void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);

                getStyleClass().removeAll("styled-table-cell", styleClass);

                if (empty || date == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(DateManager.getInstance().formatDate(date));
                    getStyleClass().addAll("styled-table-cell", styleClass);
                }
            }
        };
    }

    /**
     * Adds exactly one urgency class. A date before today is past. Today through six days ahead is
     * urgent, because the bound is today plus 7, exclusive. Seven or more days ahead gets the
     * third class. A deadline falling today is therefore urgent, not past.
     */
    private TableCell<Judgment, LocalDate> createDeadlineTableCell() {
        return new TableCell<Judgment, LocalDate>() {
            @Override
            protected void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);

                getStyleClass().removeAll("styled-table-cell", "cell-deadline-past",
                        "cell-deadline-urgent", "cell-deadline-safe");

                if (empty || date == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(DateManager.getInstance().formatDate(date));
                    getStyleClass().add("styled-table-cell");

                    if (date.isBefore(LocalDate.now())) {
                        getStyleClass().add("cell-deadline-past");
                    } else if (date.isBefore(LocalDate.now().plusDays(7))) {
                        getStyleClass().add("cell-deadline-urgent");
                    } else {
                        getStyleClass().add("cell-deadline-safe");
                    }
                }
            }
        };
    }

    /**
     * Loads a 16 by 16 icon from the classpath icons folder, keeping the aspect ratio and
     * smoothing. try-with-resources closes the stream after Image has read it. A missing resource
     * or a read failure returns null.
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

    private void setupRowFactory() {
        // Only sets a 40 px minimum row height; rows otherwise behave as defaults.
        judgmentsTable.setRowFactory(tv -> {
            TableRow<Judgment> row = new TableRow<>();
            row.setMinHeight(40);
            return row;
        });
    }

    private String getColorForJudgmentType(String type) {
        return "white";
    }

    /**
     * Builds a plain multi-line summary and shows it in an information alert. Optional fields
     * print a dash when absent, and the attachment line appears only for a non-empty path.
     */
    private void showJudgmentDetails(Judgment judgment) {
        StringBuilder details = new StringBuilder();
        details.append("رقم القضية: ").append(judgment.getCaseNumber())
                .append("/").append(judgment.getCaseYear()).append("\n");
        details.append("الجهة: ").append(judgment.getAuthorityName() != null ? judgment.getAuthorityName() : "-")
                .append("\n");
        details.append("المرحلة: ").append(judgment.getStage()).append("\n");
        details.append("النوع: ").append(judgment.getType()).append("\n");
        details.append("تاريخ الحكم: ").append(judgment.getJudgmentDate()).append("\n");
        details.append("تاريخ الاستلام: ")
                .append(judgment.getReceptionDate() != null ? judgment.getReceptionDate() : "-").append("\n");
        details.append("مدة الاعتراض: ").append(
                judgment.getAppealDuration() != null ? judgment.getAppealDuration() + " يوم" : "-").append("\n");
        details.append("آخر موعد للاعتراض: ")
                .append(judgment.getAppealDeadline() != null ? judgment.getAppealDeadline() : "-").append("\n");
        details.append("منطوق الحكم: ")
                .append(judgment.getVerdictText() != null ? judgment.getVerdictText() : "-").append("\n");
        if (judgment.getAttachmentPath() != null && !judgment.getAttachmentPath().isEmpty()) {
            details.append("\nالمرفق: ").append(judgment.getAttachmentPath());
        }
        showInfo("تفاصيل الحكم", details.toString());
    }

    // ===== حذف مع تأكيد =====
    private void confirmAndDelete(Judgment judgment) {
        // A null judgment is ignored. The confirmation text falls back to the id when there is no
        // case number.
        if (judgment == null)
            return;
        String entityName = judgment.getCaseNumber() != null
                ? judgment.getCaseNumber() + "/" + judgment.getCaseYear()
                : "حكم #" + judgment.getId();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("هل أنت متأكد من حذف هذا الحكم؟");
        alert.setContentText("القضية: " + entityName + "\n" +
                "نوع الحكم: " + judgment.getType());
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Closing the dialog without pressing a button gives an empty result, which is treated as
        // Cancel; only OK deletes.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            deleteJudgment(judgment);
        }
    }

    /**
     * تحميل الأحكام (للقضية المحددة فقط).
     */
    private void loadJudgments() {
        // Without a lawsuit this hands off to the paged loader, so callers can use it in either
        // mode.
        if (selectedLawsuit == null) {
            // Use paginated loading for global view
            loadPageAsync();
            return;
        }

        try {
            // The query runs on the calling thread, unlike the global load, and fetches the whole
            // lawsuit at once with no paging. A null result leaves the previous rows in place.
            List<Judgment> judgments = legalDAO.getJudgmentsByLawsuitId(selectedLawsuit.getId());
            if (judgments != null) {
                allJudgments = new ArrayList<>(judgments);
                judgmentsList.setAll(judgments);
                // This count is taken before client filtering. Callers that need filters call
                // applyFilters next, which rewrites the title.
                updateTitle(judgments.size());
                // تحميل الخيارات الديناميكية بعد تحميل البيانات
                loadDynamicFilterOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("خطأ", "فشل تحميل الأحكام: " + e.getMessage());
        }
    }

    /**
     * تحميل جميع الأحكام (لعرض الجميع) - Deprecated, use loadPageAsync()
     */
    @Deprecated
    private void loadAllJudgments() {
        loadPageAsync();
    }

    @FXML
    private void handleAddJudgment() {
        // Always show lawsuit selection dialog
        showLawsuitSelectionDialog();
    }

    /**
     * Modal picker over all lawsuits, paged at PER_PAGE rows. The chosen lawsuit, if there is one,
     * opens the add form.
     */
    private void showLawsuitSelectionDialog() {
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار القضية");
        dialog.setHeaderText("اختر القضية لإضافة حكم لها");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(650);
        // زيادة ارتفاع المحتوى لإظهار عناصر الصفحات
        content.setPrefHeight(450);

        TableView<Lawsuit> lawsuitsTable = new TableView<>();
        lawsuitsTable.setPrefHeight(350);
        lawsuitsTable.setStyle("-fx-background-color: white;");

        TableColumn<Lawsuit, String> caseNumberCol = new TableColumn<>("رقم القضية");
        caseNumberCol.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        caseNumberCol.setPrefWidth(100);

        TableColumn<Lawsuit, String> caseYearCol = new TableColumn<>("السنة");
        caseYearCol.setCellValueFactory(new PropertyValueFactory<>("caseYear"));
        caseYearCol.setPrefWidth(80);

        TableColumn<Lawsuit, String> courtCol = new TableColumn<>("المحكمة");
        courtCol.setCellValueFactory(new PropertyValueFactory<>("courtName"));
        courtCol.setPrefWidth(150);

        TableColumn<Lawsuit, String> caseTypeCol = new TableColumn<>("نوع القضية");
        caseTypeCol.setCellValueFactory(new PropertyValueFactory<>("caseType"));
        caseTypeCol.setPrefWidth(120);

        TableColumn<Lawsuit, String> subjectCol = new TableColumn<>("الموضوع");
        subjectCol.setCellValueFactory(new PropertyValueFactory<>("caseSubject"));
        subjectCol.setPrefWidth(150);

        lawsuitsTable.getColumns().addAll(caseNumberCol, caseYearCol, courtCol, caseTypeCol, subjectCol);

        // Pagination controls for lawsuit selection dialog
        HBox paginationBox = new HBox(15);
        paginationBox.setAlignment(Pos.CENTER);
        paginationBox.setStyle("-fx-padding: 10;");

        Button prevBtn = new Button("◄ السابق");
        prevBtn.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-background-radius: 5;");
        Label pageLabel = new Label("صفحة 1 من 1");
        pageLabel.setStyle("-fx-font-weight: bold;");
        Button nextBtn = new Button("التالي ►");
        nextBtn.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; -fx-background-radius: 5;");

        paginationBox.getChildren().addAll(prevBtn, pageLabel, nextBtn);

        content.getChildren().addAll(lawsuitsTable, paginationBox);

        // Pagination state for lawsuit dialog
        ObservableList<Lawsuit> lawsuitData = FXCollections.observableArrayList();
        lawsuitsTable.setItems(lawsuitData);
        // Held in an array so the lambdas below can change the current page and the page count;
        // local ints captured by lambdas cannot be reassigned.
        int[] pageState = { 1, 1 }; // currentPage, totalPages

        // Loads one page synchronously on the FX thread. With 45 lawsuits the offsets are 0, 20
        // and 40, and the label reports page n of 3. An empty page clears the table and disables
        // both buttons.
        Runnable loadPage = () -> {
            try {
                int offset = (pageState[0] - 1) * PER_PAGE;
                List<Lawsuit> data = legalDAO.getLawsuitsPage(offset, PER_PAGE);
                int total = legalDAO.getTotalLawsuitCount();
                int lastPage = (int) Math.ceil((double) total / PER_PAGE);
                if (lastPage < 1)
                    lastPage = 1;

                if (data != null && !data.isEmpty()) {
                    lawsuitData.setAll(data);
                    // The page count is stored only for a non-empty result, so next stays bounded
                    // by the last known total.
                    pageState[1] = lastPage;
                    pageLabel.setText("صفحة " + pageState[0] + " من " + pageState[1] + " (إجمالي: " + total + ")");
                    prevBtn.setDisable(pageState[0] <= 1);
                    nextBtn.setDisable(pageState[0] >= pageState[1]);
                } else {
                    lawsuitData.clear();
                    pageLabel.setText("لا توجد قضايا");
                    prevBtn.setDisable(true);
                    nextBtn.setDisable(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError("خطأ", "فشل تحميل القضايا: " + e.getMessage());
            }
        };

        prevBtn.setOnAction(e -> {
            // Both buttons check their bounds themselves, as well as being disabled at the ends.
            if (pageState[0] > 1) {
                pageState[0]--;
                loadPage.run();
            }
        });

        nextBtn.setOnAction(e -> {
            if (pageState[0] < pageState[1]) {
                pageState[0]++;
                loadPage.run();
            }
        });

        // Initial load of first page
        loadPage.run();

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText("اختيار");
        // OK stays disabled until a row is selected, and the listener disables it again if the
        // selection is cleared.
        okButton.setDisable(true);

        lawsuitsTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> okButton.setDisable(newVal == null));

        // Cancel or closing gives null, which showAndWait reports as an empty Optional, so
        // openAddJudgmentForm runs only for a real choice.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? lawsuitsTable.getSelectionModel().getSelectedItem() : null);

        dialog.showAndWait().ifPresent(this::openAddJudgmentForm);
    }

    private void openAddJudgmentForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
            Parent root = loader.load();
            AddJudgmentController controller = loader.getController();
            controller.setLawsuit(lawsuit);
            // Passing this controller lets the form reach its public methods, such as refreshList.
            controller.setParentController(this);

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("إضافة حكم جديد - " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            stage.setScene(new Scene(root));
            // showAndWait blocks until the modal form closes. Only then is the shown lawsuit
            // reloaded, and only if the form was for that lawsuit; the global view is not reloaded
            // here.
            stage.showAndWait();

            if (selectedLawsuit != null && selectedLawsuit.getId() == lawsuit.getId()) {
                loadJudgments();
            }

        } catch (IOException e) {
            e.printStackTrace();
            showError("خطأ", "فشل فتح نافذة إضافة الحكم: " + e.getMessage());
        }
    }

    // هذه الدالة سيتم استدعاؤها من AddJudgmentController
    public void refreshList() {
        // In lawsuit mode the list is reloaded and the current type, search and advanced filters
        // are applied again. The global view reloads the current page with its filters.
        if (selectedLawsuit != null) {
            loadJudgments();
            applyFilters();
        } else {
            loadPageAsync();
        }
    }

    private void deleteJudgment(Judgment judgment) {
        try {
            // Deletes in the database, then removes the row from the shown list only. The list
            // listener refreshes the cards; allJudgments, the totals and the paging controls
            // change on the next load.
            legalDAO.deleteJudgment(judgment.getId());
            judgmentsList.remove(judgment);
            showInfo("نجاح", "تم حذف الحكم بنجاح");
        } catch (Exception e) {
            showError("خطأ", "فشل حذف الحكم: " + e.getMessage());
        }
    }

    private void openLawsuitDetails(int lawsuitId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawsuit-details-view.fxml"));
            Parent root = loader.load();
            LawsuitDetailsController controller = loader.getController();
            // Details are loaded before the window opens. The window is modal and owned by this
            // one, but it is opened with show, so this method returns at once.
            controller.loadLawsuitDetails(lawsuitId);
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            stage.setTitle("تفاصيل القضية");
            stage.setScene(new Scene(root));
            stage.setMaximized(true);
            stage.show();
        } catch (IOException e) {
            e.printStackTrace();
            showError("خطأ", "فشل فتح تفاصيل القضية: " + e.getMessage());
        }
    }

    private void showJudgmentAttachmentsDialog(Judgment judgment) {
        // AttachmentUIHelper supplies the path, given the DAO, the entity kind JUDGMENT, the id
        // and the judgment's own attachment path. An existing file is opened with the desktop's
        // default application; a missing file is reported together with its path.
        String attachmentPath = com.example.demo.utilities.AttachmentUIHelper.firstAttachmentPath(legalDAO, "JUDGMENT", judgment.getId(), judgment.getAttachmentPath());
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            File file = new File(attachmentPath);
            if (file.exists()) {
                try {
                    Desktop.getDesktop().open(file);
                } catch (Exception e) {
                    showError("خطأ", "فشل فتح المرفق: " + e.getMessage());
                }
            } else {
                showInfo("مرفقات الحكم", "مسار المرفق: " + attachmentPath + "\n(الملف غير موجود)");
            }
        } else {
            showInfo("مرفقات الحكم", "لا يوجد مرفق لهذا الحكم");
        }
    }

    // Dialog Helpers
    private void showError(String title, String message) {
        // Both dialog helpers block until dismissed and use a right-to-left layout with no header,
        // like the other alerts in this class.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    // ===== View Mode Toggle Methods =====

    /**
     * Toggle between table view and cards view.
     */
    @FXML
    private void toggleViewMode() {
        // Only one container is visible and managed at a time, and the button text names the mode
        // it will switch to.
        isTableViewMode = !isTableViewMode;

        if (isTableViewMode) {
            tableViewContainer.setVisible(true);
            tableViewContainer.setManaged(true);
            cardsViewContainer.setVisible(false);
            cardsViewContainer.setManaged(false);
            viewModeToggleButton.setText("عرض بطاقات");
        } else {
            tableViewContainer.setVisible(false);
            tableViewContainer.setManaged(false);
            cardsViewContainer.setVisible(true);
            cardsViewContainer.setManaged(true);
            viewModeToggleButton.setText("عرض جدول");

            // Cards are rebuilt on entering card mode, because the list listener skips rebuilding
            // while the table is shown.
            updateCardsView();
        }
    }

    /**
     * Populate the FlowPane with judgment cards.
     */
    private void updateCardsView() {
        // Discards every card and rebuilds one per shown judgment, or a single placeholder label
        // when nothing is shown.
        if (cardsFlowPane == null)
            return;

        cardsFlowPane.getChildren().clear();

        if (judgmentsList.isEmpty()) {
            Label noDataLabel = new Label("لا توجد أحكام قضائية لعرضها.");
            noDataLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary; -fx-padding: 20px;");
            cardsFlowPane.getChildren().add(noDataLabel);
            return;
        }

        for (Judgment judgment : judgmentsList) {
            cardsFlowPane.getChildren().add(createJudgmentCard(judgment));
        }
    }

    /**
     * Create a modern card for a specific judgment.
     */
    private Node createJudgmentCard(Judgment judgment) {
        // Builds a self-contained card: a header with the case number and type badge, an info box,
        // dates, the verdict, optional attachments and actions. Colours are looked-up CSS
        // variables such as -bg-card, resolved against the stylesheets in effect.
        VBox card = new VBox(12);
        card.setStyle("-fx-background-color: -bg-card; -fx-background-radius: 10px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 10px; -fx-padding: 18px; -fx-effect: -shadow-sm; -fx-pref-width: 380px; -fx-max-width: 380px; -fx-spacing: 12px;");
        card.setAlignment(Pos.TOP_RIGHT);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Hover effects
        card.setOnMouseEntered(e -> card.setStyle(
                "-fx-background-color: -bg-card; -fx-background-radius: 10px; -fx-border-color: -primary-color; -fx-border-width: 1px; -fx-border-radius: 10px; -fx-padding: 18px; -fx-effect: -shadow-md; -fx-pref-width: 380px; -fx-max-width: 380px; -fx-spacing: 12px;"));
        // Hover swaps the whole inline style. The entered and exited strings differ only in border
        // colour and shadow, so a change to one must be copied to the other.
        card.setOnMouseExited(e -> card.setStyle(
                "-fx-background-color: -bg-card; -fx-background-radius: 10px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 10px; -fx-padding: 18px; -fx-effect: -shadow-sm; -fx-pref-width: 380px; -fx-max-width: 380px; -fx-spacing: 12px;"));

        // 1. Header: Case Number and Year
        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        Label caseNumLabel = new Label(
                "قضية رقم: " + (judgment.getCaseNumber() != null ? judgment.getCaseNumber() : "") + "/"
                        + (judgment.getCaseYear() != null ? judgment.getCaseYear() : ""));
        caseNumLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: -text-primary;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label typeBadge = new Label(judgment.getType() != null ? judgment.getType() : "غير محدد");
        String badgeStyle = "-fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 4px 10px; -fx-background-radius: 12px;";
        String type = judgment.getType();
        // The badge colour is chosen by the exact type string; تصحيح and any other or null type
        // get the neutral style.
        if ("قطعي".equals(type)) {
            badgeStyle += " -fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong;";
        } else if ("تمهيدي".equals(type)) {
            badgeStyle += " -fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong;";
        } else if ("تكميلي".equals(type)) {
            badgeStyle += " -fx-background-color: -primary-light; -fx-text-fill: -primary-color;";
        } else if ("وقف تعليقي".equals(type)) {
            badgeStyle += " -fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong;";
        } else {
            badgeStyle += " -fx-background-color: -bg-hover; -fx-text-fill: -text-secondary;";
        }
        typeBadge.setStyle(badgeStyle);

        headerRow.getChildren().addAll(caseNumLabel, spacer, typeBadge);

        // 2. Client Info
        VBox infoBox = new VBox(6);
        infoBox.setStyle("-fx-background-color: -bg-main; -fx-padding: 10px; -fx-background-radius: 8px;");

        Label clientLabel = new Label("👤 الموكل: " + (judgment.getClientName() != null ? judgment.getClientName() : "غير محدد"));
        clientLabel.setStyle("-fx-text-fill: -text-primary; -fx-font-size: 13px;");

        // Shows the stored stage text followed by the stage type name from the cache.
        Label stageLabel = new Label(
                "⚖️ درجة التقاضي: " + (judgment.getStage() != null ? judgment.getStage() : "غير محدد")
                        + " (" + getStageDisplayName(judgment.getStageId()) + ")");
        stageLabel.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 13px;");

        Label authorityLabel = new Label(
                "🏛️ الجهة/المحكمة: " + (judgment.getAuthorityName() != null ? judgment.getAuthorityName() : "غير محدد"));
        authorityLabel.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 13px;");

        infoBox.getChildren().addAll(clientLabel, stageLabel, authorityLabel);

        // 3. Dates Row
        HBox datesRow = new HBox(15);
        datesRow.setAlignment(Pos.CENTER_LEFT);

        String formattedJudgDate = judgment.getJudgmentDate() != null
                ? DateManager.getInstance().formatDate(judgment.getJudgmentDate())
                : "غير محدد";
        Label dateLabel = new Label("📅 تاريخ الحكم: " + formattedJudgDate);
        dateLabel.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 12px;");

        String formattedAppealDate = judgment.getAppealDeadline() != null
                ? DateManager.getInstance().formatDate(judgment.getAppealDeadline())
                : "غير محدد";
        Label appealLabel = new Label("⚠️ آخر موعد اعتراض: " + formattedAppealDate);
        appealLabel.setStyle("-fx-text-fill: -status-danger-strong; -fx-font-weight: bold; -fx-font-size: 12px;");

        // A node can only have one parent, so the dates row needs its own spacer
        Region datesSpacer = new Region();
        HBox.setHgrow(datesSpacer, Priority.ALWAYS);
        datesRow.getChildren().addAll(dateLabel, datesSpacer, appealLabel);

        // 4. Verdict Text (Highlighted box)
        VBox verdictBox = new VBox(5);
        verdictBox.setStyle(
                "-fx-background-color: #dde5c5; -fx-padding: 10px; -fx-background-radius: 8px; -fx-border-color: #c5d3a5; -fx-border-width: 1px; -fx-border-radius: 8px;");

        // Adjust based on theme
        if (ThemeManager.isDarkTheme()) {
            verdictBox.setStyle(
                    "-fx-background-color: rgba(163, 230, 53, 0.1); -fx-padding: 10px; -fx-background-radius: 8px; -fx-border-color: rgba(163, 230, 53, 0.3); -fx-border-width: 1px; -fx-border-radius: 8px;");
        }

        Label verdictTitle = new Label("📝 منطوق الحكم:");
        verdictTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: -text-primary;");

        Label verdictContent = new Label(judgment.getVerdictText() != null ? judgment.getVerdictText() : "لا يوجد نص منطوق.");
        verdictContent.setWrapText(true);
        verdictContent.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary;");
        verdictBox.getChildren().addAll(verdictTitle, verdictContent);

        // 5. Action Buttons
        HBox actionsRow = new HBox(8);
        actionsRow.setAlignment(Pos.CENTER_LEFT);

        // Card buttons use emoji text instead of icons but trigger the same actions as the table
        // row. Each handler captures its judgment directly, since a card belongs to one judgment.
        Button cardViewBtn = new Button("📜");

        Button cardAttachBtn = new Button("📎");

        Button cardCaseBtn = new Button("⚖️");

        Button cardDeleteBtn = new Button("🗑️");

        cardViewBtn.setTooltip(new Tooltip("عرض تفاصيل الحكم"));
        cardAttachBtn.setTooltip(new Tooltip("مرفقات الحكم"));
        cardCaseBtn.setTooltip(new Tooltip("ذهاب إلى تفاصيل القضية"));
        cardDeleteBtn.setTooltip(new Tooltip("حذف الحكم"));

        cardViewBtn.setStyle(
                "-fx-background-color: -status-info; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand; -fx-font-size: 14px; -fx-min-width: 36px; -fx-min-height: 32px;");
        cardAttachBtn.setStyle(
                "-fx-background-color: -secondary-color; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand; -fx-font-size: 14px; -fx-min-width: 36px; -fx-min-height: 32px;");
        cardCaseBtn.setStyle(
                "-fx-background-color: -text-secondary; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand; -fx-font-size: 14px; -fx-min-width: 36px; -fx-min-height: 32px;");
        cardDeleteBtn.setStyle(
                "-fx-background-color: -status-danger; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand; -fx-font-size: 14px; -fx-min-width: 36px; -fx-min-height: 32px;");

        cardViewBtn.setOnAction(e -> showJudgmentDetails(judgment));
        cardAttachBtn.setOnAction(e -> showJudgmentAttachmentsDialog(judgment));
        cardCaseBtn.setOnAction(e -> openLawsuitDetails(judgment.getLawsuitId()));
        cardDeleteBtn.setOnAction(e -> confirmAndDelete(judgment));

        actionsRow.getChildren().addAll(cardViewBtn, cardAttachBtn, cardCaseBtn, cardDeleteBtn);

        // Queries attachments while the card is built, so rebuilding the cards issues one query
        // per shown judgment.
        VBox attachmentsBox = createAttachmentsBoxForJudgment(judgment);

        // Attachments, when there are any, sit between the verdict and the actions.
        card.getChildren().addAll(headerRow, infoBox, datesRow, verdictBox);
        
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        card.getChildren().add(actionsRow);

        return card;
    }

    /**
     * Returns null when the query fails or finds no attachments; the card then has no attachments
     * box.
     */
    private VBox createAttachmentsBoxForJudgment(Judgment judgment) {
        List<Attachment> attachments;
        try {
            attachments = legalDAO.getAttachmentsByEntity("JUDGMENT", judgment.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for judgment: " + judgment.getId() + " - " + e.getMessage());
            return null;
        }
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        VBox attachmentsBox = new VBox(6);
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle(
                "-fx-background-color: -bg-main; -fx-background-radius: 8px; " +
                "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; " +
                "-fx-padding: 10px;"
        );
        Label titleLabel = new Label("📎 مرفقات الحكم (" + attachments.size() + "):");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");
        FlowPane filesPane = new FlowPane(8, 8);
        filesPane.setAlignment(Pos.TOP_RIGHT);
        filesPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        for (Attachment att : attachments) {
            // One clickable badge per attachment, labelled with its file name.
            Button fileBadge = new Button(att.getFileName());
            fileBadge.setStyle(
                    "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; " +
                    "-fx-font-size: 12px; -fx-padding: 4px 10px;"
            );
            fileBadge.setOnMouseEntered(e -> fileBadge.setStyle(
                    "-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; " +
                    "-fx-font-size: 12px; -fx-padding: 4px 10px;"
            ));
            fileBadge.setOnMouseExited(e -> fileBadge.setStyle(
                    "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; " +
                    "-fx-font-size: 12px; -fx-padding: 4px 10px;"
            ));
            fileBadge.setOnAction(e -> {
                // Consumed so the click does not travel on to the card.
                e.consume();
                // Prefers the attachment's source file and falls back to its stored path.
                File file = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                if (file.exists()) {
                    // Opening runs through BackgroundTask, off the FX thread. A failure is logged,
                    // and the error dialog is posted back with runLater because it must be built
                    // on the FX thread.
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            logger.error("Error opening judgment attachment: " + file.getName() + " - " + ex.getMessage());
                            Platform.runLater(() -> {
                                ErrorDialog.show("خطأ في فتح الملف",
                                        "تعذّر فتح الملف: " + ex.getMessage());
                            });
                        }
                    }).named("فتح مرفق الحكم: " + file.getName()).run();
                } else {
                    // A missing file gets a warning instead of an attempt to open it.
                    ErrorDialog.showWarning("الملف غير موجود",
                            "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                }
            });
            filesPane.getChildren().add(fileBadge);
        }
        attachmentsBox.getChildren().addAll(titleLabel, filesPane);
        // Mouse clicks on the box itself are consumed too, so they stay inside it.
        attachmentsBox.setOnMouseClicked(e -> e.consume());
        return attachmentsBox;
    }
}
