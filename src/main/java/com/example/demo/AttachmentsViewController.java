/*
 * Drives a JavaFX screen that lists every stored attachment, filters the list by entity type and
 * free text, and shows a details pane for the selected row. initialize wires the table columns.
 * loadData then fetches attachments, together with their lawsuits, stages and parent-entity
 * descriptions, through a BackgroundTask and swaps them into the caches that the cell factories,
 * the search predicate and the details pane read. allAttachments is the one source list;
 * setupFiltering wraps it in a FilteredList and a SortedList, so reloads and deletions reach the
 * table without re-setting its items. Checkbox ticks live in selectedAttachmentIds by attachment
 * id, apart from the table's row selection, and feed the bulk download and delete actions.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the attachments FXML view. The three caches are written only in the loadData
 * success callback. allAttachments is changed only there and in the two delete handlers.
 */
public class AttachmentsViewController {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentsViewController.class);

    @FXML private TextField searchField;
    @FXML private ComboBox<String> entityTypeFilterCombo;
    @FXML private TableView<Attachment> attachmentsTable;
    /**
     * The Boolean this column produces only mirrors selectedAttachmentIds; the checkbox cell reads
     * and writes that set directly.
     */
    @FXML private TableColumn<Attachment, Boolean> selectCol;
    @FXML private TableColumn<Attachment, String> fileNameCol;
    @FXML private TableColumn<Attachment, String> entityTypeCol;
    @FXML private TableColumn<Attachment, String> entityNameCol;
    @FXML private TableColumn<Attachment, String> lawsuitCol;
    @FXML private TableColumn<Attachment, String> stageCol;
    @FXML private TableColumn<Attachment, String> uploadDateCol;
    @FXML private TableColumn<Attachment, String> fileSizeCol;
    /**
     * Typed Void because it carries no value; setupActionsColumn gives each non-empty row its
     * view, download and delete buttons.
     */
    @FXML private TableColumn<Attachment, Void> actionsCol;

    @FXML private Label totalCountLabel;
    @FXML private Label totalSizeLabel;
    @FXML private Button backButton;
    /**
     * Visible and managed only while selectedAttachmentIds is non-empty; see updateBulkToolbar.
     */
    @FXML private HBox bulkActionsBar;
    @FXML private Label selectedCountLabel;
    @FXML private Button bulkSelectAllBtn;
    @FXML private Button bulkDownloadBtn;
    @FXML private Button bulkDeleteBtn;
    @FXML private Button bulkClearBtn;

    // UI components for details pane
    @FXML private VBox placeholderContainer;
    /**
     * Toggled against placeholderContainer in showAttachmentDetails. The visible and managed flags
     * flip together, so whichever box is hidden takes no layout space.
     */
    @FXML private VBox detailsContainer;
    @FXML private ImageView previewImageView;
    @FXML private VBox iconPreviewBox;
    @FXML private Label largeFileIcon;
    @FXML private Label fileExtensionBadge;
    @FXML private Label detailFileName;
    @FXML private Label detailEntityType;
    @FXML private Label detailEntityName;
    @FXML private Label detailLawsuit;
    @FXML private Label detailClients;
    @FXML private Label detailStage;
    @FXML private Label detailUploadDate;
    @FXML private Label detailFileSize;
    @FXML private Label detailFilePath;
    /**
     * Null-checked before each use. It stays hidden until the async entity lookup returns
     * non-blank text for the row that is still selected.
     */
    @FXML private VBox entityDetailsBox;
    @FXML private Label detailEntityExtraInfo;

    /**
     * Unfiltered master list. setupFiltering layers a FilteredList and a SortedList over it, so
     * clearing, adding or removing here updates the visible rows with the current predicate
     * reapplied.
     */
    private final ObservableList<Attachment> allAttachments = FXCollections.observableArrayList();
    /**
     * One DAO instance, shared by the background loads, the detail lookups and the delete
     * handlers.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Caches of linked entities, filled by the background load
    private final Map<Integer, Lawsuit> lawsuitCache = new HashMap<>();
    /**
     * Keyed by stage id. Like lawsuitCache, it is replaced wholesale on each successful load and
     * is never queried on a miss, so a stage that failed to prefetch displays as a dash.
     */
    private final Map<Integer, LitigationStage> stageCache = new HashMap<>();
    /**
     * Keyed by entity type and id joined with an underscore, for example SESSION_42. Values are
     * fetchParentDescription results, where a dash means nothing better was found.
     */
    private final Map<String, String> parentEntityDescriptionCache = new HashMap<>();
    
    // Bulk selection state
    private final Set<Integer> selectedAttachmentIds = new HashSet<>();

    /**
     * Maps each stored entity-type code to the emoji-prefixed label shown in the table, the
     * details pane and the filter combo. ARABIC_TO_ENTITY_TYPE must stay its exact inverse,
     * character for character including the emoji, because the entity-type cell and matchesFilter
     * translate labels back to codes. A label edited in only one map would lose its colour and
     * would stop filtering.
     */
    private static final Map<String, String> ENTITY_TYPE_TO_ARABIC = Map.ofEntries(
            Map.entry("LAWSUIT", "⚖️ قضية"),
            Map.entry("CLIENT", "👤 موكل"),
            Map.entry("TASK", "📋 مهمة"),
            Map.entry("EXPERT", "🔬 خبير"),
            Map.entry("SESSION", "🏛️ جلسة"),
            Map.entry("INVESTIGATION", "🔍 تحقيق"),
            Map.entry("EXECUTION", "⚙️ تنفيذ"),
            Map.entry("JUDGMENT", "📜 حكم"),
            Map.entry("POLICE_REPORT", "🚔 محضر"),
            Map.entry("COMPANY", "🏢 شركة"),
            Map.entry("LITIGANT", "👥 خصم"),
            Map.entry("OPPOSING_COUNSEL", "⚖️ محامي خصم"),
            Map.entry("POWER_OF_ATTORNEY", "📄 توكيل")
    );

    /**
     * Inverse of ENTITY_TYPE_TO_ARABIC plus one extra entry for the combo's first item, which maps
     * to the sentinel ALL. matchesFilter treats ALL as no type restriction.
     */
    private static final Map<String, String> ARABIC_TO_ENTITY_TYPE = Map.ofEntries(
            Map.entry("الكل", "ALL"),
            Map.entry("⚖️ قضية", "LAWSUIT"),
            Map.entry("👤 موكل", "CLIENT"),
            Map.entry("📋 مهمة", "TASK"),
            Map.entry("🔬 خبير", "EXPERT"),
            Map.entry("🏛️ جلسة", "SESSION"),
            Map.entry("🔍 تحقيق", "INVESTIGATION"),
            Map.entry("⚙️ تنفيذ", "EXECUTION"),
            Map.entry("📜 حكم", "JUDGMENT"),
            Map.entry("🚔 محضر", "POLICE_REPORT"),
            Map.entry("🏢 شركة", "COMPANY"),
            Map.entry("👥 خصم", "LITIGANT"),
            Map.entry("⚖️ محامي خصم", "OPPOSING_COUNSEL"),
            Map.entry("📄 توكيل", "POWER_OF_ATTORNEY")
    );

    /**
     * Colours keyed by entity-type code. The entity-type cell uses them as the text fill on a
     * transparent background and falls back to #6b7280 for any code not listed here.
     */
    private static final Map<String, String> ENTITY_BADGE_COLORS = Map.ofEntries(
            Map.entry("LAWSUIT", "#3b82f6"),
            Map.entry("CLIENT", "#10b981"),
            Map.entry("TASK", "#f59e0b"),
            Map.entry("EXPERT", "#8b5cf6"),
            Map.entry("SESSION", "#ec4899"),
            Map.entry("INVESTIGATION", "#ef4444"),
            Map.entry("EXECUTION", "#6366f1"),
            Map.entry("JUDGMENT", "#14b8a6"),
            Map.entry("POLICE_REPORT", "#dc2626"),
            Map.entry("COMPANY", "#0ea5e9"),
            Map.entry("LITIGANT", "#f97316"),
            Map.entry("OPPOSING_COUNSEL", "#7c3aed"),
            Map.entry("POWER_OF_ATTORNEY", "#84cc16")
    );

    /**
     * Called by FXMLLoader after the fields are injected. The combo is filled and set to its first
     * item before setupFiltering adds its listener, so that initial selection triggers no
     * predicate change. loadData starts before setupFiltering. Its rows still reach the table,
     * because the filtered view wraps allAttachments itself rather than a copy.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AttachmentsViewController...");

        // Setup entityTypeFilterCombo Arabic labels
        entityTypeFilterCombo.setItems(FXCollections.observableArrayList(
                "الكل", "⚖️ قضية", "👤 موكل", "📋 مهمة", "🔬 خبير", "🏛️ جلسة", 
                "🔍 تحقيق", "⚙️ تنفيذ", "📜 حكم", "🚔 محضر", "🏢 شركة", "👥 خصم", 
                "⚖️ محامي خصم", "📄 توكيل"
        ));
        // Every combo item must be a key of ARABIC_TO_ENTITY_TYPE. Selecting the first item makes
        // the starting filter map to ALL.
        entityTypeFilterCombo.getSelectionModel().selectFirst();

        // Select checkbox column
        setupSelectColumn();
        
        // Table column cell value factories
        fileNameCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFileName()));
        // Each custom cell below follows the same pattern: call super, then clear the text for
        // empty or null items so a reused cell shows no stale value, and otherwise set the text
        // and an inline alignment style.
        fileNameCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold; -fx-alignment: center-right;");
                }
            }
        });

        entityTypeCol.setCellValueFactory(cellData -> {
            String type = cellData.getValue().getEntityType();
            // A code with no entry in the map is displayed as its raw code.
            return new SimpleStringProperty(ENTITY_TYPE_TO_ARABIC.getOrDefault(type, type));
        });
        
        // Custom cell factory for Entity Type (Badge style) in the Table
        entityTypeCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    // The style is reset on empty rows because cells are reused, and the coloured
                    // style would otherwise stay on blank rows.
                    setStyle("");
                } else {
                    // The cell receives only the display label, so it maps the label back to a
                    // code to pick a colour. For example, LAWSUIT is displayed with its label,
                    // which maps back to LAWSUIT and yields #3b82f6. A raw unmapped code maps back
                    // to the empty string and gets the grey fallback.
                    String originalType = ARABIC_TO_ENTITY_TYPE.getOrDefault(item, "");
                    String bgColor = ENTITY_BADGE_COLORS.getOrDefault(originalType, "#6b7280");
                    setText(item);
                    setStyle("-fx-alignment: center; -fx-font-weight: bold; " +
                            "-fx-text-fill: " + bgColor + "; " +
                            "-fx-font-size: 12px; -fx-background-color: transparent;");
                }
            }
        });

        // Prefer the cached parent description, fall back to the stored entityName
        if (entityNameCol != null) {
            // The cached description is shown instead of the stored entityName unless it is the
            // dash placeholder. A SESSION attachment with id 42 shows the text stored under
            // SESSION_42. An entity whose lookup produced a dash falls back to entityName, and
            // then to a dash if entityName is null or empty.
            entityNameCol.setCellValueFactory(cellData -> {
                Attachment att = cellData.getValue();
                // Try to replace generic names with dynamic parent names if they exist in cache
                if (att.getEntityType() != null && att.getEntityId() > 0) {
                    String key = att.getEntityType() + "_" + att.getEntityId();
                    // Until loadData succeeds the cache is empty, so rows first show entityName.
                    // The refresh in the load callback re-runs this factory against the filled
                    // cache.
                    String cachedDesc = parentEntityDescriptionCache.get(key);
                    if (cachedDesc != null && !cachedDesc.equals("-")) {
                        return new SimpleStringProperty(cachedDesc);
                    }
                }
                String name = att.getEntityName();
                return new SimpleStringProperty(name != null && !name.isEmpty() ? name : "-");
            });
            entityNameCol.setCellFactory(column -> new TableCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(item);
                        setStyle("-fx-alignment: center-right; -fx-text-fill: #4a5568;");
                    }
                }
            });
        }

        // Reads only lawsuitCache and never the DAO, so a lawsuit that is not cached shows a dash.
        // The text is the case number, then " / " and the year, then " - " and the subject. For
        // example, number 123 and year 2023 give "123 / 2023", and a null number with year 2023
        // gives " / 2023".
        lawsuitCol.setCellValueFactory(cellData -> {
            Attachment att = cellData.getValue();
            if (att.getLawsuitId() != null && att.getLawsuitId() > 0) {
                Lawsuit lawsuit = getLawsuitCached(att.getLawsuitId());
                if (lawsuit != null) {
                    String text = (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "") +
                            (lawsuit.getCaseYear() != null ? " / " + lawsuit.getCaseYear() : "");
                    if (lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().isEmpty()) {
                        text += " - " + lawsuit.getCaseSubject();
                    }
                    return new SimpleStringProperty(text);
                }
            }
            return new SimpleStringProperty("-");
        });
        lawsuitCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: center-right;");
                }
            }
        });

        // The display name comes from the stage's type. A cached stage whose type is null also
        // shows a dash.
        stageCol.setCellValueFactory(cellData -> {
            Attachment att = cellData.getValue();
            if (att.getStageId() != null && att.getStageId() > 0) {
                LitigationStage stage = getStageCached(att.getStageId());
                if (stage != null && stage.getStageType() != null) {
                    return new SimpleStringProperty(stage.getStageType().getDisplayName());
                }
            }
            return new SimpleStringProperty("-");
        });
        stageCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: center;");
                }
            }
        });

        uploadDateCol.setCellValueFactory(cellData -> {
            Attachment att = cellData.getValue();
            if (att.getUploadDate() != null) {
                // The zero-padded year-month-day-hour-minute pattern makes the string order match
                // chronological order. This column shows minutes, while the details pane adds
                // seconds.
                return new SimpleStringProperty(att.getUploadDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            }
            return new SimpleStringProperty("-");
        });
        uploadDateCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: center;");
                }
            }
        });

        // The attachment formats the size itself; this column never sees the raw byte count.
        fileSizeCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedFileSize()));
        fileSizeCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-alignment: center; -fx-text-fill: #718096;");
                }
            }
        });

        setupActionsColumn();

        // Listener: Show attachment details on table selection in the right pane
        attachmentsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // A null newVal, for example after clearSelection or a delete, returns the pane to its
            // placeholder.
            showAttachmentDetails(newVal);
        });

        // Load and filter data
        loadData();
        setupFiltering();
    }

    /**
     * Cache-only lookup: an id of zero or below and an id missing from lawsuitCache both return
     * null, and no database query is made. Callers null-check their Integer ids before they unbox
     * into this int parameter.
     */
    private Lawsuit getLawsuitCached(int lawsuitId) {
        if (lawsuitId <= 0) return null;
        return lawsuitCache.get(lawsuitId);
    }

    /**
     * Same cache-only rule as getLawsuitCached, applied to stageCache.
     */
    private LitigationStage getStageCached(int stageId) {
        if (stageId <= 0) return null;
        return stageCache.get(stageId);
    }

    /**
     * Builds the one-line parent label that loadData caches under TYPE_id, with at most one DAO
     * query per call. It returns a dash in these cases: a null type, a non-positive id, a record
     * that is not found, a type with no case (LITIGANT and OPPOSING_COUNSEL among them) or any
     * exception. LAWSUIT returns a fixed label without a query.
     */
    private String fetchParentDescription(String entityType, int entityId) {
        if (entityType == null || entityId <= 0) return "-";
        try {
            return switch (entityType) {
                case "LAWSUIT" -> "ملف القضية الرئيسي";
                case "SESSION" -> {
                    var session = legalDAO.getSessionById(entityId);
                    if (session != null) {
                        // Dates are formatted as zero-padded year/month/day. A null date is
                        // replaced by a fixed not-specified text rather than a dash.
                        String date = session.getDate() != null ? session.getDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "غير محدد";
                        yield "جلسة قضائية (" + date + ")";
                    }
                    yield "-";
                }
                case "JUDGMENT" -> {
                    var j = legalDAO.getJudgmentById(entityId);
                    if (j != null) {
                        String date = j.getJudgmentDate() != null ? j.getJudgmentDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "غير محدد";
                        yield "حكم قضائي (" + date + ")";
                    }
                    yield "-";
                }
                case "TASK" -> {
                    var t = legalDAO.getAdministrativeTaskById(entityId);
                    // In these single-statement cases, the first yield ends the block when the
                    // record exists; otherwise control reaches the dash.
                    if (t != null) yield "مهمة: " + (t.getTitle() != null ? t.getTitle() : "مهمة إدارية");
                    yield "-";
                }
                case "EXPERT" -> {
                    var ex = legalDAO.getExpertById(entityId);
                    if (ex != null) yield "خبير: " + (ex.getName() != null ? ex.getName() : "خبير ندب");
                    yield "-";
                }
                case "POLICE_REPORT" -> {
                    var r = legalDAO.getPoliceReportById(entityId);
                    if (r != null) yield "محضر شرطة رقم " + (r.getReportNumber() != null ? r.getReportNumber() : "-");
                    yield "-";
                }
                case "INVESTIGATION" -> {
                    var inv = legalDAO.getProsecutionInvestigationById(entityId);
                    if (inv != null) yield "تحقيق نيابة رقم " + (inv.getProsecutionLocalNumber() != null ? inv.getProsecutionLocalNumber() : "-");
                    yield "-";
                }
                case "EXECUTION" -> {
                    var exec = legalDAO.getExecutionProcedureById(entityId);
                    if (exec != null) yield "طلب تنفيذ: " + (exec.getProcedureType() != null ? exec.getProcedureType() : "-");
                    yield "-";
                }
                case "POWER_OF_ATTORNEY" -> {
                    var poa = legalDAO.getPowerOfAttorneyById(entityId);
                    if (poa != null) yield "توكيل رقم " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "-");
                    yield "-";
                }
                case "CLIENT" -> {
                    var c = legalDAO.getClientById(entityId);
                    if (c != null) yield "موكل: " + c.getName();
                    yield "-";
                }
                case "COMPANY" -> {
                    var comp = legalDAO.getCompanyById(entityId);
                    if (comp != null) yield "شركة: " + (comp.getProposedName() != null ? comp.getProposedName() : "-");
                    yield "-";
                }
                default -> "-";
            };
        } catch (Exception e) {
            // Exception is caught rather than just SQLException, so a failure while formatting or
            // reading a related value also collapses to a dash and never aborts the surrounding
            // load.
            return "-";
        }
    }

    /**
     * Loads everything the table needs in one BackgroundTask: the attachment list, then each row's
     * parent description, lawsuit and stage. Temporary maps deduplicate these lookups, so ten
     * attachments on one lawsuit cost one lawsuit query. The results travel in a LoadResult, and
     * the success callback installs the caches and the master list together. The error callback
     * shows a dialog and leaves the previous data in place.
     */
    private void loadData() {
        // A placeholder shows only while the table has no rows. It changes to a no-match text
        // after success and to an error text on failure.
        attachmentsTable.setPlaceholder(new Label("جاري تحميل وقراءة المرفقات وقاعدة البيانات..."));
        
        BackgroundTask.of(() -> {
            logger.info("BackgroundTask: loading attachments...");
            List<Attachment> attachments;
            try {
                attachments = legalDAO.getAllAttachments();
            } catch (SQLException e) {
                // Wrapping the SQLException fails the whole task so onError runs. The per-row
                // prefetch failures below, by contrast, are only logged.
                throw new RuntimeException("فشل تحميل المرفقات من قاعدة البيانات", e);
            }

            // Filled inside the task instead of writing the live caches, so the cell factories
            // never see a half-built map. The success callback copies them in.
            Map<Integer, Lawsuit> tempLawsuits = new HashMap<>();
            Map<Integer, LitigationStage> tempStages = new HashMap<>();
            Map<String, String> tempDescriptions = new HashMap<>();

            if (attachments != null) {
                for (Attachment att : attachments) {
                    // Resolve dynamic description for linked parent entity
                    if (att.getEntityType() != null && att.getEntityId() > 0) {
                        String key = att.getEntityType() + "_" + att.getEntityId();
                        // containsKey deduplicates by key, so two attachments on SESSION_42 cause
                        // a single lookup. A dash result is stored as well and is not retried.
                        if (!tempDescriptions.containsKey(key)) {
                            tempDescriptions.put(key, fetchParentDescription(att.getEntityType(), att.getEntityId()));
                        }
                    }

                    // Resolve and cache Lawsuit
                    if (att.getLawsuitId() != null && att.getLawsuitId() > 0 && !tempLawsuits.containsKey(att.getLawsuitId())) {
                        // A lawsuit that comes back null or throws is not put in the map. The same
                        // id is therefore queried again for each later attachment that references
                        // it, and it finally displays as a dash.
                        try {
                            Lawsuit lawsuit = legalDAO.getLawsuitById(att.getLawsuitId());
                            if (lawsuit != null) {
                                tempLawsuits.put(att.getLawsuitId(), lawsuit);
                                // Touch client relations while still on the background thread
                                if (lawsuit.getClients() != null) {
                                    lawsuit.getClients().size();
                                }
                                if (lawsuit.getClient() != null) {
                                    lawsuit.getClient().getName();
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Failed to load lawsuit {} in prefetch", att.getLawsuitId(), e);
                        }
                    }

                    // Resolve and cache Stage
                    if (att.getStageId() != null && att.getStageId() > 0 && !tempStages.containsKey(att.getStageId())) {
                        try {
                            // Same rule as for lawsuits: a failure leaves the id absent, so it is
                            // retried for later rows and shows as a dash in the table.
                            LitigationStage stage = legalDAO.getLitigationStageById(att.getStageId());
                            if (stage != null) {
                                tempStages.put(att.getStageId(), stage);
                            }
                        } catch (Exception e) {
                            logger.error("Failed to load stage {} in prefetch", att.getStageId(), e);
                        }
                    }
                }
            }
            // attachments is null if the DAO returned null; the success callback then leaves
            // allAttachments empty.
            return new LoadResult(attachments, tempLawsuits, tempStages, tempDescriptions);
        })
        .named("تحميل المرفقات")
        .onSuccess(result -> {
            // Clearing before putAll drops entries for lawsuits, stages and parents that are no
            // longer referenced, so a reload never mixes old and new data.
            lawsuitCache.clear();
            stageCache.clear();
            parentEntityDescriptionCache.clear();
            
            lawsuitCache.putAll(result.lawsuits);
            stageCache.putAll(result.stages);
            parentEntityDescriptionCache.putAll(result.parentDescriptions);
            
            // The contents of the master list are replaced, not the list object, so the
            // FilteredList from setupFiltering stays attached and the current search and type
            // filter keep applying.
            allAttachments.clear();
            if (result.attachments != null) {
                allAttachments.addAll(result.attachments);
            }
            
            attachmentsTable.setPlaceholder(new Label("لا توجد مرفقات مطابقة لخيارات البحث والتصفية"));
            attachmentsTable.refresh(); // Refresh table cells to display resolved labels immediately
            // updateSummary reads the table's items, so the totals reflect the active filter.
            updateSummary();
            logger.info("Loaded {} attachments and references successfully", allAttachments.size());
        })
        .onError(e -> {
            attachmentsTable.setPlaceholder(new Label("حدث خطأ أثناء تحميل البيانات من قاعدة البيانات."));
            // On failure, allAttachments and the three caches keep whatever they held before this
            // call.
            ErrorDialog.show("خطأ في قاعدة البيانات", "فشل تحميل قائمة المرفقات: " + e.getMessage());
        })
        .run();
    }

    /**
     * Wraps allAttachments in a FilteredList and then a SortedList bound to the table's
     * comparator, so header-click sorting works on the filtered view. Each listener builds the
     * predicate from the new value of its own control and the current value of the other, so the
     * text and type filters always combine rather than replace each other.
     */
    private void setupFiltering() {
        FilteredList<Attachment> filteredData = new FilteredList<>(allAttachments, p -> true);

        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(attachment -> matchesFilter(attachment, newValue, entityTypeFilterCombo.getValue()));
            // Called after setPredicate because the FilteredList updates at once, and
            // updateSummary counts the rows the table currently holds.
            updateSummary();
        });

        entityTypeFilterCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(attachment -> matchesFilter(attachment, searchField.getText(), newValue));
            updateSummary();
        });

        SortedList<Attachment> sortedData = new SortedList<>(filteredData);
        // The binding makes the SortedList follow whatever column sort the user picks on the table
        // headers.
        sortedData.comparatorProperty().bind(attachmentsTable.comparatorProperty());
        attachmentsTable.setItems(sortedData);
        
        updateSummary();
    }

    /**
     * Returns true when the attachment passes both filters. The combo label is mapped to a code,
     * and an unmatched label counts as ALL. Any other code must equal the attachment's entity type
     * exactly. A null or blank search then passes every row of that type. Otherwise the trimmed,
     * lower-cased text must occur in the file name, the stored entity name, one of four lawsuit
     * fields or a client name. The checks run in that order, and the first hit returns true.
     */
    private boolean matchesFilter(Attachment attachment, String searchText, String arabicEntityFilter) {
        // Entity Filter Combo Check
        String filterType = ARABIC_TO_ENTITY_TYPE.getOrDefault(arabicEntityFilter, "ALL");
        if (!"ALL".equals(filterType) && !filterType.equals(attachment.getEntityType())) {
            return false;
        }

        // Text search
        if (searchText == null || searchText.trim().isEmpty()) {
            return true;
        }

        // For example, a search of "  ABC " becomes "abc", and a file named Report_ABC.pdf matches
        // because its lower-cased name contains "abc".
        String lowerSearch = searchText.toLowerCase().trim();

        // 1. Match file name
        if (attachment.getFileName() != null && attachment.getFileName().toLowerCase().contains(lowerSearch)) {
            return true;
        }

        // 2. Match entity name
        if (attachment.getEntityName() != null && attachment.getEntityName().toLowerCase().contains(lowerSearch)) {
            // Only the stored entityName is searched here, not the cached parent description that
            // the entity column may display instead.
            return true;
        }

        // 3. Match linked lawsuit
        if (attachment.getLawsuitId() != null && attachment.getLawsuitId() > 0) {
            // Only cached lawsuits are searched. A row whose lawsuit failed to prefetch, or any
            // search typed before loadData succeeds, cannot match on lawsuit data.
            Lawsuit lawsuit = getLawsuitCached(attachment.getLawsuitId());
            if (lawsuit != null) {
                // Check subject, number, code
                if ((lawsuit.getCaseNumber() != null && lawsuit.getCaseNumber().toLowerCase().contains(lowerSearch)) ||
                    (lawsuit.getCaseSubject() != null && lawsuit.getCaseSubject().toLowerCase().contains(lowerSearch)) ||
                    (lawsuit.getCaseCode() != null && lawsuit.getCaseCode().toLowerCase().contains(lowerSearch)) ||
                    (lawsuit.getAutomaticCaseNumber() != null && lawsuit.getAutomaticCaseNumber().toLowerCase().contains(lowerSearch))) {
                    return true;
                }
                // Check clients names under the lawsuit
                if (lawsuit.getClients() != null) {
                    // The clients list and the single client field are both checked, since either
                    // may hold the name being searched for.
                    for (Client c : lawsuit.getClients()) {
                        if (c.getName() != null && c.getName().toLowerCase().contains(lowerSearch)) {
                            return true;
                        }
                    }
                }
                if (lawsuit.getClient() != null && lawsuit.getClient().getName() != null && lawsuit.getClient().getName().toLowerCase().contains(lowerSearch)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts and sums the rows currently in the table, which after setupFiltering is the sorted,
     * filtered view, so the totals follow the search. The total is shown to one decimal in the
     * largest unit below its next threshold. For example, 900 bytes stays in bytes, 1536 bytes
     * gives 1.5 kilobytes and 5242880 gives 5.0 megabytes. From 1073741824 bytes upward the total
     * is shown in gigabytes.
     */
    private void updateSummary() {
        int count = attachmentsTable.getItems().size();
        // A long, so the sum of many file sizes cannot wrap.
        long totalSizeBytes = 0;
        for (Attachment att : attachmentsTable.getItems()) {
            totalSizeBytes += att.getFileSize();
        }

        totalCountLabel.setText("إجمالي المرفقات: " + count);

        String formattedSize;
        if (totalSizeBytes < 1024) {
            formattedSize = totalSizeBytes + " بايت";
        } else if (totalSizeBytes < 1024 * 1024) {
            formattedSize = String.format("%.1f كيلوبايت", totalSizeBytes / 1024.0);
        } else if (totalSizeBytes < 1024L * 1024L * 1024L) {
            formattedSize = String.format("%.1f ميجابايت", totalSizeBytes / (1024.0 * 1024.0));
        } else {
            formattedSize = String.format("%.1f جيجابايت", totalSizeBytes / (1024.0 * 1024.0 * 1024.0));
        }

        totalSizeLabel.setText("الحجم الكلي: " + formattedSize);
    }

    /**
     * Clearing the text and reselecting the first combo item fire their listeners when they change
     * a value, and either way the predicate ends up passing every row. Clearing the row selection
     * then returns the details pane to its placeholder through the selection listener.
     */
    @FXML
    private void handleResetFilters(ActionEvent event) {
        searchField.clear();
        entityTypeFilterCombo.getSelectionModel().selectFirst();
        attachmentsTable.getSelectionModel().clearSelection();
    }

    /**
     * Fills the details pane for one attachment, or shows the placeholder for null. Cached lawsuit
     * and stage text is set right away. Extra entity information and image thumbnails load through
     * separate BackgroundTasks. Each of their success callbacks compares a captured attachment id
     * with the current selection, so a slow result for a row that is no longer selected is
     * dropped.
     */
    private void showAttachmentDetails(Attachment att) {
        if (att == null) {
            placeholderContainer.setVisible(true);
            placeholderContainer.setManaged(true);
            detailsContainer.setVisible(false);
            detailsContainer.setManaged(false);
            if (entityDetailsBox != null) {
                entityDetailsBox.setVisible(false);
                entityDetailsBox.setManaged(false);
            }
            return;
        }

        // Show details container
        placeholderContainer.setVisible(false);
        placeholderContainer.setManaged(false);
        detailsContainer.setVisible(true);
        detailsContainer.setManaged(true);

        // Reset entity details box (async load to keep UI fast!)
        if (entityDetailsBox != null) {
            // Hidden and cleared first, so the previous row's extra info never appears beside this
            // row's details while the new lookup runs.
            entityDetailsBox.setVisible(false);
            entityDetailsBox.setManaged(false);
            detailEntityExtraInfo.setText("");
        }

        int entityId = att.getEntityId();
        String entityType = att.getEntityType();

        if (entityId > 0 && entityType != null) {
            // Captured before the task starts, so the callback can check that this same attachment
            // is still selected when the text arrives.
            int attId = att.getId();
            BackgroundTask.of(() -> {
                StringBuilder infoBuilder = new StringBuilder();
                try {
                    // Each case fetches one record and appends a labelled line per field. A
                    // leading field, such as the session date, task title or report number, is
                    // always written, with a dash when it is null. The remaining fields are
                    // skipped when they are null or blank.
                    switch (entityType) {
                        case "SESSION" -> {
                            JudicialSession session = legalDAO.getSessionById(entityId);
                            if (session != null) {
                                infoBuilder.append("📅 تاريخ الجلسة: ").append(session.getDate() != null ? session.getDate().toString() : "-").append("\n");
                                if (session.getSessionTime() != null) {
                                    infoBuilder.append("🕒 وقت الجلسة: ").append(session.getSessionTime().toString()).append("\n");
                                }
                                if (session.getJudge() != null && !session.getJudge().isBlank()) {
                                    infoBuilder.append("🏛️ القاضي: ").append(session.getJudge()).append("\n");
                                }
                                if (session.getSessionSecretary() != null && !session.getSessionSecretary().isBlank()) {
                                    infoBuilder.append("✍️ سكرتير الجلسة: ").append(session.getSessionSecretary()).append("\n");
                                }
                                if (session.getDecision() != null && !session.getDecision().isBlank()) {
                                    infoBuilder.append("⚖️ قرار الجلسة: ").append(session.getDecision()).append("\n");
                                }
                                if (session.getNextSessionDate() != null) {
                                    infoBuilder.append("⏭️ الجلسة القادمة: ").append(session.getNextSessionDate().toString()).append("\n");
                                }
                                if (session.getNotes() != null && !session.getNotes().isBlank()) {
                                    infoBuilder.append("📝 ملاحظات: ").append(session.getNotes()).append("\n");
                                }
                            }
                        }
                        case "TASK" -> {
                            AdministrativeTask task = legalDAO.getAdministrativeTaskById(entityId);
                            if (task != null) {
                                infoBuilder.append("📝 عنوان المهمة: ").append(task.getTitle() != null ? task.getTitle() : "-").append("\n");
                                if (task.getTaskType() != null && !task.getTaskType().isBlank()) {
                                    infoBuilder.append("📋 نوع المهمة: ").append(task.getTaskType()).append("\n");
                                }
                                if (task.getPriority() != null && !task.getPriority().isBlank()) {
                                    infoBuilder.append("🚨 الأهمية: ").append(task.getPriority()).append("\n");
                                }
                                if (task.getStatus() != null && !task.getStatus().isBlank()) {
                                    infoBuilder.append("📊 الحالة: ").append(task.getStatus()).append("\n");
                                }
                                if (task.getDueDate() != null) {
                                    infoBuilder.append("📅 تاريخ الاستحقاق: ").append(task.getDueDate().toString()).append("\n");
                                }
                                if (task.getDescription() != null && !task.getDescription().isBlank()) {
                                    infoBuilder.append("📖 الوصف: ").append(task.getDescription()).append("\n");
                                }
                            }
                        }
                        case "EXPERT" -> {
                            Expert expert = legalDAO.getExpertById(entityId);
                            if (expert != null) {
                                infoBuilder.append("🔬 اسم الخبير: ").append(expert.getName() != null ? expert.getName() : "-").append("\n");
                                if (expert.getSpecialization() != null && !expert.getSpecialization().isBlank()) {
                                    infoBuilder.append("🧪 التخصص: ").append(expert.getSpecialization()).append("\n");
                                }
                                if (expert.getAppointmentDecisionNumber() != null && !expert.getAppointmentDecisionNumber().isBlank()) {
                                    infoBuilder.append("📜 قرار الندب: رقم ").append(expert.getAppointmentDecisionNumber()).append("\n");
                                }
                                if (expert.getIssuingAuthority() != null && !expert.getIssuingAuthority().isBlank()) {
                                    infoBuilder.append("🏛️ جهة الندب: ").append(expert.getIssuingAuthority()).append("\n");
                                }
                                // Fees of zero or less are left out. The amount uses grouping and
                                // two decimals, so 12500.5 prints as 12,500.50 under an
                                // English-style default locale.
                                if (expert.getEstimatedFees() > 0) {
                                    infoBuilder.append("💰 أمانة الخبير: ").append(String.format("%,.2f", expert.getEstimatedFees())).append(" درهم\n");
                                }
                                if (expert.getReportStatus() != null && !expert.getReportStatus().isBlank()) {
                                    infoBuilder.append("📊 حالة التقرير: ").append(expert.getReportStatus()).append("\n");
                                }
                            }
                        }
                        case "JUDGMENT" -> {
                            Judgment judgment = legalDAO.getJudgmentById(entityId);
                            if (judgment != null) {
                                if (judgment.getAuthorityName() != null && !judgment.getAuthorityName().isBlank()) {
                                    infoBuilder.append("🏛️ جهة الحكم: ").append(judgment.getAuthorityName()).append("\n");
                                }
                                if (judgment.getJudgmentDate() != null) {
                                    infoBuilder.append("📅 تاريخ الحكم: ").append(judgment.getJudgmentDate().toString()).append("\n");
                                }
                                if (judgment.getVerdictText() != null && !judgment.getVerdictText().isBlank()) {
                                    infoBuilder.append("📜 منطوق الحكم: ").append(judgment.getVerdictText()).append("\n");
                                }
                                if (judgment.getAppealDeadline() != null) {
                                    infoBuilder.append("⏳ آخر أجل للاستئناف: ").append(judgment.getAppealDeadline().toString()).append("\n");
                                }
                            }
                        }
                        case "POLICE_REPORT" -> {
                            PoliceReport report = legalDAO.getPoliceReportById(entityId);
                            if (report != null) {
                                infoBuilder.append("🚔 رقم المحضر: ").append(report.getReportNumber() != null ? report.getReportNumber() : "-").append("\n");
                                if (report.getReportDate() != null) {
                                    infoBuilder.append("📅 تاريخ المحضر: ").append(report.getReportDate().toString()).append("\n");
                                }
                                if (report.getPoliceStation() != null && !report.getPoliceStation().isBlank()) {
                                    infoBuilder.append("🏛️ قسم الشرطة: ").append(report.getPoliceStation()).append("\n");
                                }
                                if (report.getIncidentDescription() != null && !report.getIncidentDescription().isBlank()) {
                                    infoBuilder.append("📝 وصف الحادث: ").append(report.getIncidentDescription()).append("\n");
                                }
                            }
                        }
                        case "INVESTIGATION" -> {
                            ProsecutionInvestigation inv = legalDAO.getProsecutionInvestigationById(entityId);
                            if (inv != null) {
                                infoBuilder.append("🔍 رقم التحقيق: ").append(inv.getProsecutionLocalNumber() != null ? inv.getProsecutionLocalNumber() : "-").append("\n");
                                if (inv.getProsecutorName() != null && !inv.getProsecutorName().isBlank()) {
                                    infoBuilder.append("👤 وكيل النيابة: ").append(inv.getProsecutorName()).append("\n");
                                }
                                if (inv.getProsecutionOffice() != null && !inv.getProsecutionOffice().isBlank()) {
                                    infoBuilder.append("🏛️ مكتب النيابة: ").append(inv.getProsecutionOffice()).append("\n");
                                }
                                if (inv.getCharges() != null && !inv.getCharges().isBlank()) {
                                    infoBuilder.append("⚖️ التهم: ").append(inv.getCharges()).append("\n");
                                }
                            }
                        }
                        case "EXECUTION" -> {
                            ExecutionProcedure procedure = legalDAO.getExecutionProcedureById(entityId);
                            if (procedure != null) {
                                infoBuilder.append("⚙️ نوع الطلب: ").append(procedure.getProcedureType() != null ? procedure.getProcedureType() : "-").append("\n");
                                if (procedure.getStatus() != null && !procedure.getStatus().isBlank()) {
                                    infoBuilder.append("📊 حالة الطلب: ").append(procedure.getStatus()).append("\n");
                                }
                                if (procedure.getExecutionOfficer() != null && !procedure.getExecutionOfficer().isBlank()) {
                                    infoBuilder.append("👤 مأمور التنفيذ: ").append(procedure.getExecutionOfficer()).append("\n");
                                }
                                if (procedure.getResultSummary() != null && !procedure.getResultSummary().isBlank()) {
                                    infoBuilder.append("📝 النتيجة: ").append(procedure.getResultSummary()).append("\n");
                                }
                            }
                        }
                        case "POWER_OF_ATTORNEY" -> {
                            PowerOfAttorney poa = legalDAO.getPowerOfAttorneyById(entityId);
                            if (poa != null) {
                                infoBuilder.append("📄 رقم التوكيل: ").append(poa.getPoaNumber() != null ? poa.getPoaNumber() : "-").append("\n");
                                if (poa.getIssuingAuthority() != null && !poa.getIssuingAuthority().isBlank()) {
                                    infoBuilder.append("🏛️ جهة الإصدار: ").append(poa.getIssuingAuthority()).append("\n");
                                }
                                if (poa.getIssueDate() != null) {
                                    infoBuilder.append("📅 تاريخ التوكيل: ").append(poa.getIssueDate().toString()).append("\n");
                                }
                            }
                        }
                        case "CLIENT" -> {
                            Client client = legalDAO.getClientById(entityId);
                            if (client != null) {
                                infoBuilder.append("👤 اسم الموكل: ").append(client.getName()).append("\n");
                                if (client.getPhone() != null && !client.getPhone().isBlank()) {
                                    infoBuilder.append("📞 الهاتف: ").append(client.getPhone()).append("\n");
                                }
                                if (client.getEmail() != null && !client.getEmail().isBlank()) {
                                    infoBuilder.append("📧 البريد الإلكتروني: ").append(client.getEmail()).append("\n");
                                }
                            }
                        }
                        case "COMPANY" -> {
                            Company company = legalDAO.getCompanyById(entityId);
                            if (company != null) {
                                if (company.getProposedName() != null) {
                                    infoBuilder.append("🏢 اسم الشركة المقترح: ").append(company.getProposedName()).append("\n");
                                }
                                if (company.getCommercialRegisterNumber() != null && !company.getCommercialRegisterNumber().isBlank()) {
                                    infoBuilder.append("📜 السجل التجاري: ").append(company.getCommercialRegisterNumber()).append("\n");
                                }
                                if (company.getTaxFileNumber() != null && !company.getTaxFileNumber().isBlank()) {
                                    infoBuilder.append("💰 الرقم الضريبي: ").append(company.getTaxFileNumber()).append("\n");
                                }
                            }
                        }
                        // Types with no case, such as LAWSUIT and LITIGANT, leave the builder
                        // empty, and the extra-info box stays hidden.
                        default -> {
                        }
                    }
                } catch (Exception ignored) {
                    // A failed lookup keeps the lines appended before the exception and returns
                    // them. The failure is logged only at debug level.
                    logger.debug("Could not fetch extra info for {}", entityType, ignored);
                }
                return infoBuilder.toString();
            })
            .named("تحميل تفاصيل الكيان")
            .onSuccess(infoText -> {
                // Ensure current selected attachment is still the requested one
                Attachment current = attachmentsTable.getSelectionModel().getSelectedItem();
                // Blank text counts as nothing to show. This task registers no error callback.
                if (current != null && current.getId() == attId && !infoText.isBlank()) {
                    detailEntityExtraInfo.setText(infoText.trim());
                    if (entityDetailsBox != null) {
                        entityDetailsBox.setVisible(true);
                        entityDetailsBox.setManaged(true);
                    }
                }
            })
            .run();
        }

        // Populate standard details
        detailFileName.setText(att.getFileName());
        detailEntityType.setText(ENTITY_TYPE_TO_ARABIC.getOrDefault(att.getEntityType(), att.getEntityType()));
        // Unlike the table column, this label shows the stored entityName and not the cached
        // parent description.
        if (detailEntityName != null) {
            String name = att.getEntityName();
            detailEntityName.setText(name != null && !name.isEmpty() ? name : "-");
        }
        // Seconds are included here, unlike the minute-level format in the table.
        detailUploadDate.setText(att.getUploadDate() != null ? att.getUploadDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "-");
        detailFileSize.setText(att.getFormattedFileSize());
        detailFilePath.setText(att.getFilePath());

        // Populate linked Lawsuit / Stage
        if (att.getLawsuitId() != null && att.getLawsuitId() > 0) {
            // Same cache-only lookup as the table column: an uncached lawsuit shows dashes, while
            // an attachment with no lawsuit id gets the not-linked text instead.
            Lawsuit lawsuit = getLawsuitCached(att.getLawsuitId());
            if (lawsuit != null) {
                String lawsuitText = (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "") +
                        (lawsuit.getCaseYear() != null ? " / " + lawsuit.getCaseYear() : "");
                if (lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().isEmpty()) {
                    lawsuitText += " - " + lawsuit.getCaseSubject();
                }
                detailLawsuit.setText(lawsuitText);

                // Compile client names
                String clientsText = "";
                // The clients list takes priority, with names joined by an Arabic comma and a
                // space; two clients A and B give "A، B". The single client field is used only
                // when the list is null or empty.
                if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < lawsuit.getClients().size(); i++) {
                        sb.append(lawsuit.getClients().get(i).getName());
                        if (i < lawsuit.getClients().size() - 1) {
                            sb.append("، ");
                        }
                    }
                    clientsText = sb.toString();
                } else if (lawsuit.getClient() != null && lawsuit.getClient().getName() != null) {
                    clientsText = lawsuit.getClient().getName();
                }
                detailClients.setText(clientsText.isEmpty() ? "-" : clientsText);
            } else {
                detailLawsuit.setText("-");
                detailClients.setText("-");
            }
        } else {
            detailLawsuit.setText("غير مرتبط بقضية");
            detailClients.setText("-");
        }

        if (att.getStageId() != null && att.getStageId() > 0) {
            LitigationStage stage = getStageCached(att.getStageId());
            if (stage != null && stage.getStageType() != null) {
                detailStage.setText(stage.getStageType().getDisplayName());
            } else {
                detailStage.setText("-");
            }
        } else {
            detailStage.setText("-");
        }

        // Dynamically load and preview thumbnail OFF THE FX THREAD using BackgroundTask!
        previewImageView.setVisible(false);
        // Reset to the icon state first. A non-image, a missing image file or a thumbnail that
        // never arrives therefore leaves the icon box showing.
        iconPreviewBox.setVisible(true);
        
        // For images, the file must exist on disk before any task starts. The badge and emoji are
        // updated only in the non-image branch below.
        if (att.isImage()) {
            File imgFile = new File(att.getFilePath());
            if (imgFile.exists()) {
                int attId = att.getId();
                BackgroundTask.of(() -> {
                    // Loaded scaled to fit within 280 by 140, with the aspect ratio preserved and
                    // smooth filtering. The last true asks JavaFX to load the image in the
                    // background.
                    Image img = new Image(imgFile.toURI().toString(), 280, 140, true, true, true);
                    if (img.isError()) {
                        throw new RuntimeException("Image load error");
                    }
                    return img;
                })
                .named("معاينة صورة المرفق " + att.getFileName())
                .onSuccess(img -> {
                    // Ensure selected att matches
                    Attachment currentSelected = attachmentsTable.getSelectionModel().getSelectedItem();
                    // Discards the thumbnail when the selection has moved to another attachment in
                    // the meantime.
                    if (currentSelected != null && currentSelected.getId() == attId) {
                        previewImageView.setImage(img);
                        previewImageView.setVisible(true);
                        iconPreviewBox.setVisible(false);
                    }
                })
                .onError(e -> {
                    logger.warn("تعذّر معاينة الصورة {}: {}", att.getFileName(), e.getMessage());
                })
                .run();
            }
        } else {
            // Show dynamic file format icon instead of image
            String ext = att.getFileExtension().toUpperCase();
            fileExtensionBadge.setText(ext.isEmpty() ? "ملف" : ext);

            String emoji = switch (ext) {
                case "PDF" -> "📕";
                case "DOC", "DOCX" -> "📘";
                case "XLS", "XLSX" -> "📗";
                case "PPT", "PPTX" -> "📙";
                case "ZIP", "RAR" -> "📦";
                case "TXT" -> "📝";
                default -> "📄";
            };
            largeFileIcon.setText(emoji);

            // Customize icon badge style based on file type
            String badgeBgColor = switch (ext) {
                case "PDF" -> "#fed7d7";
                case "DOC", "DOCX" -> "#ebf8ff";
                case "XLS", "XLSX" -> "#f0fff4";
                default -> "#e2e8f0";
            };
            String badgeTxtColor = switch (ext) {
                case "PDF" -> "#c53030";
                case "DOC", "DOCX" -> "#2b6cb0";
                case "XLS", "XLSX" -> "#2f855a";
                default -> "#4a5568";
            };
            fileExtensionBadge.setStyle("-fx-background-color: " + badgeBgColor + "; -fx-text-fill: " + badgeTxtColor + "; -fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 2 8 2 8; -fx-background-radius: 4;");
        }
    }

    /**
     * The detail-pane buttons act on the current table row selection, not on the checkbox ticks,
     * and do nothing when no row is selected.
     */
    @FXML
    private void handleDetailView(ActionEvent event) {
        Attachment selected = attachmentsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            handleViewAttachment(selected);
        }
    }

    @FXML
    private void handleDetailDownload(ActionEvent event) {
        Attachment selected = attachmentsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            handleDownloadAttachment(selected);
        }
    }

    /**
     * Routes to the same confirm-then-delete path as the row delete button.
     */
    @FXML
    private void handleDetailDelete(ActionEvent event) {
        Attachment selected = attachmentsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            handleDeleteAttachment(selected);
        }
    }

    /**
     * Checkbox state is stored by attachment id in selectedAttachmentIds rather than in the row,
     * so ticks survive sorting, filtering and cell reuse. Each cell owns one CheckBox. Its action
     * handler looks up the row's attachment at click time and updates the set, and updateItem
     * re-reads the set every time the cell is rebound.
     */
    private void setupSelectColumn() {
        // The cell never reads this Boolean; it consults the set directly.
        selectCol.setCellValueFactory(cellData -> {
            Attachment att = cellData.getValue();
            boolean selected = selectedAttachmentIds.contains(att.getId());
            return new SimpleBooleanProperty(selected);
        });
        selectCol.setCellFactory(col -> new TableCell<>() {
            private final CheckBox checkBox = new CheckBox();
            {
                checkBox.setOnAction(event -> {
                    // getIndex is resolved when the box is clicked. A recycled cell therefore acts
                    // on the row it currently shows, indexed into the sorted, filtered items.
                    Attachment att = getTableView().getItems().get(getIndex());
                    if (checkBox.isSelected()) {
                        selectedAttachmentIds.add(att.getId());
                    } else {
                        selectedAttachmentIds.remove(att.getId());
                    }
                    updateBulkToolbar();
                });
            }
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    Attachment att = getTableView().getItems().get(getIndex());
                    // Re-read on every rebind, so a recycled checkbox shows the tick for its new
                    // row and not for its previous one.
                    checkBox.setSelected(selectedAttachmentIds.contains(att.getId()));
                    setGraphic(checkBox);
                    setAlignment(Pos.CENTER);
                }
            }
        });
    }

    /**
     * Shows the bar with the tick count, so three ticked rows put 3 in the label. At zero the bar
     * is hidden and frees its layout space. The refresh re-runs each cell's updateItem, so the
     * checkboxes match the set after a bulk select or clear.
     */
    private void updateBulkToolbar() {
        int count = selectedAttachmentIds.size();
        if (count > 0) {
            bulkActionsBar.setVisible(true);
            bulkActionsBar.setManaged(true);
            selectedCountLabel.setText("تم تحديد " + count + " عنصر");
        } else {
            bulkActionsBar.setVisible(false);
            bulkActionsBar.setManaged(false);
        }
        attachmentsTable.refresh(); // Refresh checkbox states
    }

    /**
     * Adds only the rows visible under the current filter. Ids already in the set, including those
     * of hidden rows, stay, and adding an id twice has no effect.
     */
    @FXML
    private void handleBulkSelectAll(ActionEvent event) {
        for (Attachment att : attachmentsTable.getItems()) {
            selectedAttachmentIds.add(att.getId());
        }
        updateBulkToolbar();
    }

    @FXML
    private void handleBulkClearSelection(ActionEvent event) {
        selectedAttachmentIds.clear();
        updateBulkToolbar();
    }

    /**
     * Copies every ticked attachment into a chosen folder. The list comes from allAttachments, not
     * the table, so ticked rows hidden by the filter are included. Cancelling the folder dialog
     * returns before anything is copied. Each file is written under its stored file name with
     * REPLACE_EXISTING: a same-named file already in the folder is overwritten, and when two
     * selected attachments share a name, only the later copy remains.
     */
    @FXML
    private void handleBulkDownload(ActionEvent event) {
        if (selectedAttachmentIds.isEmpty()) return;
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("اختر مجلد التنزيل");
        // The chooser is owned by this screen's window and blocks until a folder is chosen or the
        // dialog is cancelled.
        Stage stage = (Stage) attachmentsTable.getScene().getWindow();
        File destDir = dirChooser.showDialog(stage);
        if (destDir == null) return;

        // A snapshot taken before the task starts, so later changes to the ticks or to the list do
        // not affect this run.
        List<Attachment> toDownload = new ArrayList<>();
        for (Attachment att : allAttachments) {
            if (selectedAttachmentIds.contains(att.getId())) {
                toDownload.add(att);
            }
        }

        BackgroundTask.ofRunnable(() -> {
            int successCount = 0;
            int failCount = 0;
            for (Attachment att : toDownload) {
                try {
                    File srcFile = new File(att.getFilePath());
                    if (srcFile.exists()) {
                        File destFile = new File(destDir, att.getFileName());
                        Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        successCount++;
                    } else {
                        // A missing source file counts as a failure without an exception or a log
                        // entry.
                        failCount++;
                    }
                } catch (IOException e) {
                    failCount++;
                    logger.error("Failed to download attachment {}", att.getFileName(), e);
                }
            }
            // Copied into effectively final locals because the runLater lambda cannot capture the
            // counters that the loop mutates.
            int finalSuccess = successCount;
            int finalFail = failCount;
            // Routed through Platform.runLater so the summary dialog is shown on the FX
            // application thread once the loop has finished.
            Platform.runLater(() -> ErrorDialog.showInfo("اكتمل التنزيل", "تم تنزيل " + finalSuccess + " مرفق بنجاح" + (finalFail > 0 ? "\nفشل تنزيل " + finalFail + " مرفق" : "") + "\nالمسار: " + destDir.getAbsolutePath()));
        }).named("تنزيل " + toDownload.size() + " مرفق").run();
    }

    /**
     * Deletes every ticked attachment after one confirmation. Because it reads allAttachments,
     * ticked rows hidden by the filter are included. Each item is handled on its own: the database
     * row first, then the file, then the list entry. A SQLException skips the file, keeps that row
     * listed and counts as a failure. Afterwards the ticks are cleared, the toolbar and totals are
     * refreshed and the details pane is reset, however many items failed.
     */
    @FXML
    private void handleBulkDelete(ActionEvent event) {
        if (selectedAttachmentIds.isEmpty()) return;
        int count = selectedAttachmentIds.size();
        
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف الجماعي");
        confirm.setHeaderText("حذف " + count + " مرفق");
        confirm.setContentText("هل أنت متأكد من حذف " + count + " مرفق نهائياً من قاعدة البيانات والقرص؟ لا يمكن التراجع عن هذا الإجراء.");
        
        // Owning the dialog by the table's window keeps it over this screen. The right-to-left
        // orientation lays it out for the Arabic text.
        confirm.initOwner(attachmentsTable.getScene().getWindow());
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog or choosing anything but OK deletes nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Collected into a separate list first because allAttachments is modified inside the
            // deletion loop. Removing from it while iterating it directly would throw
            // ConcurrentModificationException.
            List<Attachment> toDelete = new ArrayList<>();
            for (Attachment att : allAttachments) {
                if (selectedAttachmentIds.contains(att.getId())) {
                    toDelete.add(att);
                }
            }

            int successCount = 0;
            int failCount = 0;
            for (Attachment att : toDelete) {
                try {
                    legalDAO.deleteAttachment(att.getId());
                    File file = new File(att.getFilePath());
                    if (file.exists()) file.delete();
                    allAttachments.remove(att);
                    successCount++;
                } catch (SQLException e) {
                    failCount++;
                    logger.error("Error deleting attachment {}", att.getId(), e);
                }
            }
            selectedAttachmentIds.clear();
            updateBulkToolbar();
            updateSummary();
            showAttachmentDetails(null);
            ErrorDialog.showInfo("اكتمل الحذف", "تم حذف " + successCount + " مرفق بنجاح" + (failCount > 0 ? "\nفشل حذف " + failCount + " مرفق" : ""));
        }
    }

    /**
     * Gives each non-empty row a view, a download and a delete button. The buttons and their
     * handlers are created once per cell. Each handler resolves the row's attachment through
     * getIndex when clicked, so a recycled cell always acts on the row it shows. The hover
     * handlers change only the background colour; the rest of the inline style is repeated so that
     * nothing else shifts.
     */
    private void setupActionsColumn() {
        actionsCol.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Attachment, Void> call(final TableColumn<Attachment, Void> param) {
                return new TableCell<>() {

                    private final Button btnView = new Button("👁️");
                    private final Button btnDownload = new Button("💾");
                    private final Button btnDelete = new Button("🗑️");
                    private final HBox container = new HBox(8, btnView, btnDownload, btnDelete);

                    {
                        container.setAlignment(Pos.CENTER);

                        btnView.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;");
                        btnView.setOnMouseEntered(e -> btnView.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2b6cb0; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnView.setOnMouseExited(e -> btnView.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnView.setOnAction(event -> {
                            Attachment att = getTableView().getItems().get(getIndex());
                            handleViewAttachment(att);
                        });

                        btnDownload.setStyle("-fx-background-color: #f0fff4; -fx-text-fill: #2f855a; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;");
                        btnDownload.setOnMouseEntered(e -> btnDownload.setStyle("-fx-background-color: #c6f6d5; -fx-text-fill: #2f855a; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnDownload.setOnMouseExited(e -> btnDownload.setStyle("-fx-background-color: #f0fff4; -fx-text-fill: #2f855a; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnDownload.setOnAction(event -> {
                            Attachment att = getTableView().getItems().get(getIndex());
                            handleDownloadAttachment(att);
                        });

                        btnDelete.setStyle("-fx-background-color: #fff5f5; -fx-text-fill: #c53030; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;");
                        btnDelete.setOnMouseEntered(e -> btnDelete.setStyle("-fx-background-color: #fed7d7; -fx-text-fill: #c53030; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnDelete.setOnMouseExited(e -> btnDelete.setStyle("-fx-background-color: #fff5f5; -fx-text-fill: #c53030; -fx-background-radius: 4; -fx-cursor: hand; -fx-font-size: 13px; -fx-padding: 3 8 3 8;"));
                        btnDelete.setOnAction(event -> {
                            Attachment att = getTableView().getItems().get(getIndex());
                            handleDeleteAttachment(att);
                        });
                    }

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows drop the graphic, so no buttons appear below the data.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(container);
                        }
                    }
                };
            }
        });
    }

    /**
     * Opens the file in the operating system's default application through java.awt.Desktop.
     * Desktop support is checked before any task starts. The existence check and the open call run
     * inside a BackgroundTask: a missing file produces a warning, and an IOException from the open
     * is logged and reported.
     */
    private void handleViewAttachment(Attachment attachment) {
        if (!Desktop.isDesktopSupported()) {
            ErrorDialog.showWarning("غير مدعوم", "فتح الملفات مباشرة غير مدعوم على هذا النظام.");
            return;
        }

        BackgroundTask.ofRunnable(() -> {
            File file = new File(attachment.getFilePath());
            if (!file.exists()) {
                ErrorDialog.showWarning("الملف غير موجود", "الملف المرفق غير موجود في المسار المخصص أو تم حذفه فيزيائياً.");
                return;
            }

            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                logger.error("Error opening file: {}", attachment.getFilePath(), e);
                ErrorDialog.show("خطأ في فتح الملف", "حدث خطأ أثناء محاولة فتح الملف: " + e.getMessage());
            }
        })
        .named("فتح مرفق: " + attachment.getFileName())
        .run();
    }

    /**
     * Saves one copy of the attachment to a path the user picks. The dialog suggests the stored
     * file name and, when the extension is not empty, offers a matching filter ahead of All Files;
     * for pdf that filter is titled "PDF Files" and matches *.pdf. Cancelling returns null and
     * nothing happens. Otherwise the copy replaces any existing file at the chosen path.
     */
    private void handleDownloadAttachment(Attachment attachment) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("تنزيل وحفظ المرفق");
        fileChooser.setInitialFileName(attachment.getFileName());

        String ext = attachment.getFileExtension();
        if (!ext.isEmpty()) {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase() + " Files", "*." + ext));
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));

        Stage stage = (Stage) attachmentsTable.getScene().getWindow();
        File destFile = fileChooser.showSaveDialog(stage);
        if (destFile == null) return;

        BackgroundTask.ofRunnable(() -> {
            File srcFile = new File(attachment.getFilePath());
            if (!srcFile.exists()) {
                ErrorDialog.showWarning("الملف غير موجود", "الملف المرفق الأصلي غير موجود في المسار المخصص أو تم حذفه.");
                return;
            }

            try {
                Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ErrorDialog.showInfo("تم التنزيل", "تم تنزيل وحفظ المرفق بنجاح في:\n" + destFile.getAbsolutePath());
            } catch (IOException e) {
                logger.error("Error downloading file", e);
                ErrorDialog.show("خطأ في الحفظ", "فشل في حفظ نسخة من الملف: " + e.getMessage());
            }
        })
        .named("تنزيل مرفق: " + attachment.getFileName())
        .run();
    }

    /**
     * Deletes one attachment after confirmation. The order matters: the database row goes first,
     * and only if that succeeds is the file removed and the row dropped from allAttachments, which
     * updates the table through the filtered view. A SQLException leaves the file, the list and
     * the pane untouched and shows an error.
     */
    private void handleDeleteAttachment(Attachment attachment) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف المرفق: " + attachment.getFileName());
        confirm.setContentText("هل أنت متأكد من حذف هذا المرفق نهائياً من قاعدة البيانات والقرص الصلب؟ لا يمكن التراجع عن هذا الإجراء.");
        
        confirm.initOwner(attachmentsTable.getScene().getWindow());
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // 1. Delete from database
                legalDAO.deleteAttachment(attachment.getId());

                // 2. Delete from physical disk
                File file = new File(attachment.getFilePath());
                if (file.exists()) {
                    file.delete();
                }

                // 3. Refresh UI state
                allAttachments.remove(attachment);
                updateSummary();

                // Deselect/show placeholder
                showAttachmentDetails(null);

                ErrorDialog.showInfo("تم الحذف", "تم حذف المرفق بنجاح.");
            } catch (SQLException e) {
                logger.error("Error deleting attachment: {}", attachment.getId(), e);
                ErrorDialog.show("خطأ في الحذف", "فشل حذف المرفق من قاعدة البيانات: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces this screen's scene in the same stage with a freshly loaded main view, applying the
     * theme to the new scene before it is shown. The window is taken from searchField's scene. If
     * loading fails, the current screen stays in place and an error is shown.
     */
    @FXML
    private void handleBack(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            Stage stage = (Stage) searchField.getScene().getWindow();
            Scene scene = new Scene(root);
            ThemeManager.applyTheme(scene);
            stage.setScene(scene);
            stage.setTitle("الشاشة الرئيسية");
            stage.show();
        } catch (IOException e) {
            logger.error("Failed to navigate back to main view", e);
            ErrorDialog.show("خطأ", "فشل العودة للشاشة الرئيسية: " + e.getMessage());
        }
    }

    /**
     * Carries the four results of the load task to its success callback as one value. Any of the
     * maps may be empty, and attachments is null when the DAO returned null.
     */
    private record LoadResult(
            List<Attachment> attachments,
            Map<Integer, Lawsuit> lawsuits,
            Map<Integer, LitigationStage> stages,
            Map<String, String> parentDescriptions
    ) {}
}
