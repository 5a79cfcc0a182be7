/*
 * Runs the screen where the user attaches related items to a lawsuit and then saves everything.
 * The screen keeps seven observable lists: judicial sessions, execution requests, police reports,
 * administrative tasks, prosecution investigations, experts and judgments. Each item is added or
 * edited through an FXML form loaded into an overlay inside this window, and its section is then
 * redrawn as cards. Sessions, investigations and judgments are also written to the database at
 * once when the lawsuit already has a positive id. Deletes go through deleteStoredItem, so a
 * stored row is removed before its list entry. handleSave runs performSaveOperation through
 * BackgroundTask: the session's LawsuitBuilder stores the lawsuit, saveRelatedLists inserts or
 * updates every item with its pending attachments, and the session is then cancelled.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم شاشة إضافة البيانات المرتبطة بالدعوى
 * مسؤول عن: إضافة الجلسات، المهام الإدارية، تقارير الشرطة
 */
public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    /**
     * Judicial sessions in card order. Card buttons address entries by their position in this
     * list, so every add, replace or remove is followed by a full redraw of the section.
     * loadRelatedDataFromDatabase fills it with setAll and resetForm empties it with clear, so the
     * same list object is used for the whole life of the controller.
     */
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();

    // Enhanced Lists
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();

    // =================================================================================
    // المتغيرات
    // =================================================================================
    private ObservableList<PoliceReport> policeReports = javafx.collections.FXCollections.observableArrayList();
    /**
     * Like every item list here, each entry carries pending attachments and pending attachment
     * deletions, copied in by its form callback. saveRelatedLists writes them only after the item
     * itself has been inserted or updated, and then empties them.
     */
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();

    // Main lists to store data
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    /**
     * Judgments are kept like sessions: an entry with a positive id is updated when saved, and any
     * other entry is inserted.
     */
    private ObservableList<Judgment> judgments = FXCollections.observableArrayList();

    /**
     * Each section container is injected from FXML. Every redraw method returns at once when its
     * container is null, so the lists can still change when the loaded view has no such container;
     * they just are not drawn.
     */
    @FXML private VBox sessionsListContainer;
    @FXML private VBox executionProceduresListContainer;
    @FXML private VBox policeReportsListContainer;
    @FXML
    private VBox adminTasksListContainer;
    @FXML private VBox prosecutionInvestigationsListContainer;

    // UI containers for lists display
    @FXML
    private VBox expertsListContainer;

    @FXML
    private VBox judgmentsListContainer;

    // Client details
    @FXML private Label clientNameDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    /**
     * Holds an optional header row plus the litigant cards. updateEnhancedLitigantsDisplay keeps
     * only an HBox that contains a Label with the exact section title text, and removes and
     * rebuilds everything else.
     */
    @FXML private VBox litigantsCardsContainer;

    // Client additional info labels
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    /**
     * The email and address rows are hidden and made unmanaged when the value is blank, so they
     * take no space in the sidebar's layout instead of leaving an empty gap.
     */
    @FXML private javafx.scene.layout.HBox clientEmailRow;
    @FXML private javafx.scene.layout.HBox clientAddressRow;

    // Buttons
    @FXML private Button backButton;

    // Save button to save all data
    @FXML
    private Button saveButton;
    @FXML private Button cancelButton;

    // Overlay hosting the add/edit forms
    @FXML
    private StackPane formOverlayContainer;

    /**
     * Holds at most one form at a time. showFormInOverlay clears it before adding a new form, and
     * onOverlayHideAction clears it once the overlay's fade-out has finished.
     */
    @FXML
    private VBox formContentContainer;

    @FXML private ProgressBar progressBar;

    // Current lawsuit reference for immediate saves
    private Lawsuit currentLawsuit;
    /**
     * Client shown in the sidebar and handed back by navigateBack. saveRelatedLists also copies
     * its id into any administrative task whose client id is exactly zero.
     */
    private Client client;
    /**
     * setInitializationData replaces a null argument with an empty list, so this field is never
     * null after that call and the litigant redraw can rely on isEmpty.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Builder received from the previous screen. It is only passed back by navigateBack;
     * performSaveOperation does not read this field and takes the builder from SessionManager.
     */
    private LawsuitBuilder builder;

    /**
     * One DAO instance serves every database call here: the initial load, the immediate writes in
     * form callbacks, deletes, and the background save in saveRelatedLists.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * FXMLLoader calls initialize while it loads the view, so this method always runs afterwards.
     * It replaces the placeholder sidebar drawn there with the real client and litigants. Stored
     * items are loaded only for a lawsuit whose id is above zero. A null lawsuit or an unsaved one
     * with id zero or less leaves all seven lists as they are, which for a newly loaded controller
     * means empty.
     */
    public void setInitializationData(Lawsuit lawsuit, Client client, ObservableList<Litigant> litigants, LawsuitBuilder builder) {
        this.currentLawsuit = lawsuit;
        this.client = client;
        this.litigants = (litigants != null) ? litigants : FXCollections.observableArrayList();
        this.builder = builder;

        // Update client and litigants display
        updateClientSidebar();
        updateLitigantsSidebar();

        // Load related data (sessions, procedures) if lawsuit is saved in database
        if (lawsuit != null && lawsuit.getId() > 0) {
            // The load only fills the lists and does not redraw them. The cards shown come from
            // whichever redraw runs next: the delayed one started in initialize, or one triggered
            // by a later add, edit, delete or reset.
            loadRelatedDataFromDatabase(lawsuit.getId());
        }
    }

    @FXML
    public void initialize() {
        populateSummarySidebar();

        // Load cards asynchronously
        loadCardsAsynchronously();

        // Setup enhanced features
        setupKeyboardShortcuts();
    }

    /**
     * The text label is added before the icon. Children of an HBox run left to right, so the icon
     * ends up at the right end of the row, and CENTER_RIGHT alignment pushes the whole row against
     * the right edge.
     */
    private HBox createDetailRow(String icon, String text) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 11px;");

        Label textLabel = new Label(text);
        textLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d;");
        textLabel.setWrapText(true);

        row.getChildren().addAll(textLabel, iconLabel);
        return row;
    }

    /**
     * Maps an execution request status to a badge colour. Null shows the fallback label text in
     * gray. Any status other than the six listed cases also stays gray. For example the completed
     * status gives #28a745, green, and the rejected status gives #dc3545, red.
     */
    private Label createStatusBadge(String status) {
        Label badge = new Label(status != null ? status : "غير محدد");
        String color = "#6c757d"; // default gray

        if (status != null) {
            switch (status) {
                case "قيد الدراسة": color = "#ffc107"; break;
                case "تم التقديم": color = "#17a2b8"; break;
                case "قيد التنفيذ": color = "#007bff"; break;
                case "تم التنفيذ": color = "#28a745"; break;
                case "مرفوض": color = "#dc3545"; break;
                case "معلق": color = "#6c757d"; break;
            }
        }

        // The chosen colour is inserted into the inline CSS through %s, so it must be a valid CSS
        // colour value for the badge background to show.
        badge.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-padding: 4 10; -fx-background-radius: 15; " +
                        "-fx-font-size: 11px; -fx-font-weight: bold;", color
        ));

        return badge;
    }

    /**
     * On hover the background becomes derive(color, -20%), a shade 20% darker than the base. The
     * doubled %% in the format string produces a single literal percent sign. Leaving the button
     * writes back the base style string whole, without editing it, so the two handlers can
     * alternate any number of times.
     */
    private Button createStyledButton(String text, String color, String icon) {
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 12px; -fx-padding: 6 12; " +
                        "-fx-background-radius: 5; -fx-cursor: hand;", color
        ));

        button.setOnMouseEntered(e -> button.setStyle(String.format(
                "-fx-background-color: derive(%s, -20%%); -fx-text-fill: white; " +
                        "-fx-font-size: 12px; -fx-padding: 6 12; " +
                        "-fx-background-radius: 5; -fx-cursor: hand;", color
        )));

        button.setOnMouseExited(e -> button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 12px; -fx-padding: 6 12; " +
                        "-fx-background-radius: 5; -fx-cursor: hand;", color
        )));

        return button;
    }

    @FXML
    private void openSessionDialog() {
        // An editIndex of -1 marks an add: the form callback then appends the session instead of
        // replacing an entry.
        openEnhancedSessionDialog(null, -1);
    }

    /**
     * Loads the session form, hands it an existing session for editing, and installs a callback
     * for save and cancel. The form is shown inside this window's overlay, not in a separate
     * stage. The callback captures editIndex: a save replaces the entry at that position, while -1
     * appends. The database write, when it happens, comes after the list and the cards have
     * already been updated.
     */
    private void openEnhancedSessionDialog(JudicialSession existingSession, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox sessionForm = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            // Configure for editing if needed
            if (existingSession != null) {
                controller.setEditingJudicialSession(existingSession);
            }

            // Set callback
            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession session) {
                    // Get pending attachments and deletions (not saved to database yet)
                    session.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    session.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // An edit replaces the entry in place, so the card keeps its position and
                    // every other card keeps its index.
                    if (editIndex >= 0) {
                        judicialSessions.set(editIndex, session);
                    } else {
                        judicialSessions.add(session);
                    }
                    updateEnhancedSessionsDisplay();

                    // If lawsuit is already saved in database, save session immediately
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            // The session is linked to the stored lawsuit before the write. An
                            // update is chosen only for an edit of a session that already has a
                            // database id. Both a new session and an edit of a session never
                            // stored go through addSession.
                            session.setLawsuitId(currentLawsuit.getId());

                            // Check if this is a new session or an update
                            if (editIndex >= 0 && session.getId() > 0) {
                                // This is an update of an existing session
                                legalDAO.updateSession(session);
                            } else {
                                // This is a new session
                                legalDAO.addSession(session, currentLawsuit.getId());
                            }

                            // Attachments are not written on this path; they stay pending on the
                            // session until saveRelatedLists handles them during handleSave.
                            showNotification("تم حفظ الجلسة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judicial session immediately", e);
                            // The session stays in the list after a failed write. saveRelatedLists
                            // later inserts or updates it like any other entry, so the user only
                            // gets a warning here.
                            showNotification("تم إضافة الجلسة محلياً - ستُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        // Lawsuit not saved yet - will be saved when main lawsuit is saved
                        showNotification("ستُحفظ الجلسة في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    // The overlay is closed in every outcome of the callback, including a failed
                    // immediate write.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(sessionForm);

        } catch (IOException e) {
            // A missing or broken FXML resource ends here. Nothing has been added to any list, and
            // showSaveErrorDialog queues its alert with Platform.runLater.
            logger.error("فشل في تحميل نموذج الجلسة القضائية.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية", e.getMessage());
        }
    }

    /**
     * Rebuilds the sessions section from scratch on each call. It clears the container, adds a
     * compact header with the count, then one compact card per session, each with a 200 ms
     * fade-in. An empty list leaves the container blank, with no header and no placeholder.
     */
    private void updateEnhancedSessionsDisplay() {
        if (sessionsListContainer == null) return;

        sessionsListContainer.getChildren().clear();

        if (judicialSessions.isEmpty()) {
            return;
        }

        // Compact header
        HBox header = createCompactSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(header);

        // Add cards with compact design
        for (int i = 0; i < judicialSessions.size(); i++) {
            JudicialSession session = judicialSessions.get(i);
            // The loop position i is stored in the card's edit and delete actions. For that reason
            // the section is rebuilt after any change that shifts positions, so the numbers stay
            // in step with the list.
            VBox sessionCard = createCompactSessionCard(session, i);

            // Add smooth fade in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), sessionCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

    /**
     * Builds a compact card. The header holds the session date, a growing spacer and two icon-only
     * buttons. Below come optional lines for the judge and the next session date, each left out
     * when its value is missing. Dates are shown as two-digit day, two-digit month and four-digit
     * year, separated by slashes.
     */
    private VBox createCompactSessionCard(JudicialSession session, int index) {
        VBox card = new VBox(8);

        // Compact styling
        card.setStyle(
                "-fx-background-color: white; " +
                        "-fx-padding: 10; " +
                        "-fx-background-radius: 8; " +
                        "-fx-border-color: #e0e0e0; " +
                        "-fx-border-width: 1; " +
                        "-fx-border-radius: 8; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);"
        );

        // Header row with date and actions
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        // Date label
        Label dateLabel = new Label("📅 " + (session.getDate() != null ?
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "غير محدد"));
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        // Spacer
        Region spacer = new Region();
        // The spacer takes all free width in the header, which pushes the action buttons to the
        // far end away from the date.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Actions box
        HBox actions = new HBox(5);

        // Small edit button
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        // Edit reopens the session form with this session and its position, so the saved result
        // replaces this entry rather than adding a new one.
        editBtn.setOnAction(e -> openEnhancedSessionDialog(session, index));

        // Small delete button
        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        // This card's delete acts at once, with no confirmation dialog. deleteStoredItem removes
        // the stored row first. When that database delete fails it returns false, and the list and
        // cards stay as they were.
        deleteBtn.setOnAction(e -> {
            if (!deleteStoredItem(judicialSessions.get(index))) return;
            judicialSessions.remove(index);
            updateEnhancedSessionsDisplay();
            showNotification("تم حذف الجلسة", "#dc3545");
        });

        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(dateLabel, spacer, actions);

        // Details section
        VBox details = new VBox(4);

        // The judge line appears only for a non-null, non-empty name. isEmpty does not trim, so a
        // name made only of spaces still produces a line.
        if (session.getJudge() != null && !session.getJudge().isEmpty()) {
            Label judgeLabel = new Label("👨‍⚖️ " + session.getJudge());
            judgeLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(judgeLabel);
        }

        if (session.getNextSessionDate() != null) {
            Label nextLabel = new Label("⏭️ الجلسة القادمة: " +
                    session.getNextSessionDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            nextLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(nextLabel);
        }

        card.getChildren().addAll(header, details);

        return card;
    }

    /**
     * Builds the wider session card: a numbered circle, a vertical separator, the details and
     * text-labelled buttons. On hover the whole inline style is swapped for a light background and
     * a 2 px blue border. Leaving writes back the original style string exactly, so repeated
     * hovering never accumulates rules.
     */
    private HBox createEnhancedSessionCard(JudicialSession session, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // Session number indicator
        StackPane numberStack = new StackPane();
        Circle numberCircle = new Circle(25);
        numberCircle.setFill(Color.web("#3498db"));
        // The number shown is one-based: the session at index 0 shows 1 and the one at index 4
        // shows 5.
        Label numberLabel = new Label(String.valueOf(index + 1));
        numberLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        numberStack.getChildren().addAll(numberCircle, numberLabel);

        // Session details
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        // Date row
        HBox dateRow = new HBox(8);
        dateRow.setAlignment(Pos.CENTER_RIGHT);
        Label dateIcon = new Label("📅");
        dateIcon.setStyle("-fx-font-size: 14px;");
        Label dateLabel = new Label(session.getDate() != null ?
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "غير محدد");
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        dateRow.getChildren().addAll(dateLabel, dateIcon);
        detailsBox.getChildren().add(dateRow);

        // Judge row
        if (session.getJudge() != null && !session.getJudge().isEmpty()) {
            HBox judgeRow = createDetailRow("🧑‍⚖️", "القاضي: " + session.getJudge());
            detailsBox.getChildren().add(judgeRow);
        }

        // Next session row
        if (session.getNextSessionDate() != null) {
            HBox nextDateRow = createDetailRow("⏭️", "الجلسة القادمة: " +
                    session.getNextSessionDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            detailsBox.getChildren().add(nextDateRow);
        }

        // Decision row (preview)
        if (session.getDecision() != null && !session.getDecision().isEmpty()) {
            HBox decisionRow = new HBox(8);
            decisionRow.setAlignment(Pos.CENTER_RIGHT);
            Label decisionIcon = new Label("📝");
            decisionIcon.setStyle("-fx-font-size: 12px;");
            // A decision longer than 50 characters is cut to its first 50 followed by "..."; a
            // 120-character decision therefore shows 50 characters and the ellipsis. A decision of
            // exactly 50 characters is shown whole.
            String decisionText = session.getDecision().length() > 50 ?
                    session.getDecision().substring(0, 50) + "..." : session.getDecision();
            Label decisionLabel = new Label(decisionText);
            decisionLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #495057; -fx-font-style: italic;");
            decisionLabel.setWrapText(true);
            decisionRow.getChildren().addAll(decisionLabel, decisionIcon);
            detailsBox.getChildren().add(decisionRow);
        }

        // Actions
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> openEnhancedSessionDialog(session, index));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> {
            if (!deleteStoredItem(judicialSessions.get(index))) return;
            judicialSessions.remove(index);
            updateEnhancedSessionsDisplay();
            showNotification("تم حذف الجلسة", "#dc3545");
        });

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        // Hover effects
        card.setOnMouseEntered(e ->
                card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 15; -fx-background-radius: 10; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 12, 0, 0, 4); " +
                        "-fx-border-color: #3498db; -fx-border-width: 2; -fx-border-radius: 10;")
        );

        card.setOnMouseExited(e ->
                card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                        "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;")
        );

        card.getChildren().addAll(numberStack, new Separator(Orientation.VERTICAL),
                detailsBox, actionsBox);

        return card;
    }

    @FXML
    private void openExecutionProcedureDialog() {
        // Index -1 tells the form callback to append a new execution request instead of replacing
        // one.
        openExecutionProcedureDialog(null, -1);
    }

    /**
     * Uses the same form-in-overlay pattern as sessions, but the saved request is only kept in the
     * list. Whatever the lawsuit's id, nothing is written to the database here; saveRelatedLists
     * sets its lawsuit and stage ids and stores it during handleSave.
     */
    private void openExecutionProcedureDialog(ExecutionProcedure existingProcedure, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            VBox executionForm = loader.load();
            AddExecutionProcedureFormController controller = loader.getController();

            // Configure for editing if needed
            if (existingProcedure != null) {
                controller.setEditingExecutionProcedure(existingProcedure);
            }

            // Set callback
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    // Get pending attachments and deletions (not saved to database yet)
                    procedure.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    procedure.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    if (editIndex >= 0) {
                        executionProcedures.set(editIndex, procedure);
                    } else {
                        executionProcedures.add(procedure);
                    }
                    updateEnhancedExecutionProceduresDisplay();
                    showNotification("تم حفظ طلب التنفيذ بنجاح", "#28a745");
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
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ", e.getMessage());
        }
    }

    /**
     * Checks the index against the current list size; an index outside the range does nothing at
     * all, so no form opens.
     */
    private void editExecutionProcedure(int index) {
        if (index >= 0 && index < executionProcedures.size()) {
            ExecutionProcedure procedure = executionProcedures.get(index);
            openExecutionProcedureDialog(procedure, index);
        }
    }

    /**
     * Compact rebuild, used after an add or an edit and by resetForm; an empty list leaves the
     * container blank. updateExecutionProceduresDisplay, reached after a delete through
     * deleteExecutionProcedure, draws the same list with the larger cards and shows an empty-state
     * card when nothing is left.
     */
    private void updateEnhancedExecutionProceduresDisplay() {
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        if (executionProcedures.isEmpty()) {
            return;
        }

        // إضافة عنوان القسم
        HBox headerBox = createCompactSectionHeader("طلبات التنفيذ", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(headerBox);

        for (int i = 0; i < executionProcedures.size(); i++) {
            ExecutionProcedure procedure = executionProcedures.get(i);
            VBox procedureCard = createCompactExecutionProcedureCard(procedure, i); // استخدم النسخة المضغوطة

            // تأثير ظهور سريع
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), procedureCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }
    /**
     * The header holds the type, a status badge coloured by getStatusColor, a spacer and two icon
     * buttons. The details show the request date and the submission method when present. Edit and
     * delete go through the onCompactExecution handlers, and the delete asks for confirmation
     * before anything is removed.
     */
    private VBox createCompactExecutionProcedureCard(ExecutionProcedure procedure, int index) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; " +
                "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // رأس الكرت
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label typeLabel = new Label("📝 " + (procedure.getProcedureType() != null ?
                procedure.getProcedureType() : "غير محدد"));
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        Label statusBadge = new Label(procedure.getStatus() != null ? procedure.getStatus() : "غير محدد");
        // getStatusColor is used here, not createStatusBadge, so a compact card and a large card
        // can colour the same status differently.
        String statusColor = getStatusColor(procedure.getStatus());
        statusBadge.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;",
                statusColor
        ));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // أزرار صغيرة
        HBox actions = new HBox(5);

        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onCompactExecutionEditClicked(index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onCompactExecutionDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(typeLabel, statusBadge, spacer, actions);

        // التفاصيل
        VBox details = new VBox(3);
        if (procedure.getRequestDate() != null) {
            Label dateLabel = new Label("📅 " + procedure.getRequestDate().format(
                    DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            Label methodLabel = new Label("📤 " + procedure.getSubmissionMethod());
            methodLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(methodLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }
    /**
     * Colour for compact execution cards. Its palette differs from createStatusBadge: here the
     * suspended status is yellow (#ffc107), while createStatusBadge keeps it gray, and the
     * cancelled status is red here. Null and any unlisted status give gray.
     */
    private String getStatusColor(String status) {
        if (status == null) return "#6c757d";

        return switch (status) {
            case "قيد التنفيذ" -> "#007bff";
            case "تم التنفيذ" -> "#28a745";
            case "معلق" -> "#ffc107";
            case "ملغي" -> "#dc3545";
            default -> "#6c757d";
        };
    }

    /**
     * Places a label-with-icon box in column 0 and the value in column 1 of the given row. Callers
     * advance the row counter only when they actually add a row, so optional rows that are skipped
     * leave no empty grid lines.
     */
    private void addDetailRow(GridPane grid, int row, String label, String value, String icon) {
        HBox labelBox = new HBox(5);
        labelBox.setAlignment(Pos.CENTER_RIGHT);
        labelBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Label iconLabel = new Label(icon);
        Label labelText = new Label(label);
        labelText.getStyleClass().add("detail-label");
        labelText.setStyle("-fx-font-weight: bold; -fx-text-fill: #666;");
        labelBox.getChildren().addAll(labelText, iconLabel);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("detail-value");
        valueLabel.setStyle("-fx-text-fill: #333;");

        grid.add(labelBox, 0, row);
        grid.add(valueLabel, 1, row);
    }
    /**
     * Blocks in showAndWait and runs onConfirm only when the custom delete button is chosen.
     * Closing the dialog gives an empty or cancel result, and nothing happens. The check compares
     * identity with the ButtonType created in this call.
     */
    private void showDeleteConfirmation(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }
    /**
     * Removes the entry only after deleteStoredItem succeeds. It then redraws with the larger card
     * style and shows the in-scene sliding notification, not the separate notification window that
     * the other deletes use.
     */
    private void deleteExecutionProcedure(int index) {
        if (index >= 0 && index < executionProcedures.size()) {
            if (!deleteStoredItem(executionProcedures.get(index))) return;
            executionProcedures.remove(index);
            updateExecutionProceduresDisplay();
            showTemporaryNotification("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }

    /**
     * Adds a label to the scene's root, which is cast to BorderPane, so the root must be a
     * BorderPane or the cast throws ClassCastException. Without a scene on saveButton nothing is
     * shown at all. The label starts 50 px above its place, slides down to 20, waits, fades out
     * and is finally removed from the root.
     */
    private void showTemporaryNotification(String message, String color) {
        Label notification = new Label(message);
        notification.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;", color));

        if (saveButton.getScene() != null) {
            BorderPane root = (BorderPane) saveButton.getScene().getRoot();
            notification.setTranslateY(-50);
            root.getChildren().add(notification);

            // تأثير دخول من الأعلى
            TranslateTransition slideIn = new TranslateTransition(Duration.millis(300), notification);
            slideIn.setFromY(-50);
            slideIn.setToY(20);

            // تأثير الإخفاء
            PauseTransition pause = new PauseTransition(Duration.seconds(2));
            FadeTransition fadeOut = new FadeTransition(Duration.millis(300), notification);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);

            // The three transitions play one after another: 300 ms slide, 2 s pause and 300 ms
            // fade, so the label is removed about 2.6 seconds after it appears.
            SequentialTransition sequence = new SequentialTransition(slideIn, pause, fadeOut);
            sequence.setOnFinished(e -> onTemporaryNotificationDismissed(root, notification, e));
            sequence.play();
        }
    }
    /**
     * Larger card used by updateExecutionProceduresDisplay. The header holds the type, a spacer, a
     * badge from createStatusBadge and text buttons; a separator and a grid of details follow.
     * Hover scales the card up to 1.02 and back through static handlers, so the card itself owns
     * no extra state.
     */
    private VBox createEnhancedExecutionProcedureCard(ExecutionProcedure procedure, int index) {
        VBox card = new VBox(12);
        card.getStyleClass().add("procedure-card-enhanced");
        card.setPadding(new Insets(15));

        // رأس الكرت
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        // أيقونة النوع
        HBox typeBox = new HBox(8);
        typeBox.setAlignment(Pos.CENTER_RIGHT);
        typeBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Label typeIcon = new Label("📝");
        Label typeLabel = new Label(procedure.getProcedureType() != null ?
                procedure.getProcedureType() : "غير محدد");
        typeLabel.getStyleClass().add("procedure-type-label");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
        typeBox.getChildren().addAll(typeLabel, typeIcon);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // حالة الطلب
        Label statusBadge = createStatusBadge(procedure.getStatus());

        // أزرار الإجراءات
        HBox actions = new HBox(8);

        Button editBtn = createStyledButton("تعديل", "#2196F3", "✏️");
        editBtn.setOnAction(e -> onEnhancedExecutionEditClicked(index, e));

        Button deleteBtn = createStyledButton("حذف", "#f44336", "🗑️");
        deleteBtn.setOnAction(e -> onEnhancedExecutionDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(typeBox, spacer, statusBadge, actions);

        // فاصل
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // تفاصيل الطلب
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);

        // The row counter counts only the lines actually added, so each optional line takes the
        // next free row. For example, with no submission method the decision date moves up to row
        // 1.
        int row = 0;
        if (procedure.getRequestDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ الطلب:",
                    procedure.getRequestDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "📅");
        }

        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailRow(detailsGrid, row++, "طريقة التقديم:", procedure.getSubmissionMethod(), "📤");
        }

        if (procedure.getDecisionDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ القرار:",
                    procedure.getDecisionDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "⚖️");
        }

        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            VBox summaryBox = new VBox(5);
            Label summaryLabel = new Label("ملخص النتيجة:");
            summaryLabel.getStyleClass().add("detail-label");

            Label summaryText = new Label(procedure.getResultSummary());
            summaryText.getStyleClass().add("detail-value");
            summaryText.setWrapText(true);
            summaryText.setMaxWidth(400);

            summaryBox.getChildren().addAll(summaryLabel, summaryText);
            // The summary spans both grid columns, which gives the wrapped text (capped at 400 px
            // wide) the full card width instead of only the value column.
            detailsGrid.add(summaryBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // تأثيرات hover
        card.setOnMouseEntered(e -> onExecutionCardHoverEnter(card, e));
        card.setOnMouseExited(e -> onExecutionCardHoverExit(card, e));

        return card;
    }

    @FXML
    private void openPoliceReportDialog() {
        // Index -1 tells the form callback to append a new police report instead of replacing one.
        showPoliceReportForm(null, -1);
    }

    /**
     * Builds a plain-text summary with a placeholder for every missing field and shows it in a
     * blocking information alert. Fields are separated by blank lines. Dates here use
     * year/month/day with slashes, unlike the day-first format on the cards.
     */
    private void showPoliceReportDetails(PoliceReport report) {
        Alert detailAlert = new Alert(Alert.AlertType.INFORMATION);
        detailAlert.setTitle("تفاصيل محضر الشرطة");
        detailAlert.setHeaderText("محضر رقم: " + report.getReportNumber());

        StringBuilder content = new StringBuilder();
        content.append("التاريخ: ").append(
                report.getReportDate() != null ?
                        report.getReportDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) :
                        "غير محدد"
        ).append("\n\n");

        content.append("قسم الشرطة: ").append(
                report.getPoliceStation() != null ? report.getPoliceStation() : "غير محدد"
        ).append("\n\n");

        content.append("الضابط المسؤول: ").append(
                report.getOfficerName() != null ? report.getOfficerName() : "غير محدد"
        ).append("\n\n");

        content.append("ملخص الواقعة:\n").append(
                report.getIncidentDescription() != null ? report.getIncidentDescription() : "لا يوجد ملخص"
        );

        detailAlert.setContentText(content.toString());

        // تحسين التنسيق
        detailAlert.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; " +
                        "-fx-font-size: 13px; " +
                        "-fx-background-color: #f8f9fa; " +
                        "-fx-border-color: #1565c0; " +
                        "-fx-border-width: 2px; " +
                        "-fx-border-radius: 10px;"
        );
        detailAlert.getDialogPane().setPrefWidth(500);
        detailAlert.getDialogPane().setPrefHeight(400);

        detailAlert.showAndWait();
    }
    /**
     * Uses the same rebuild rule as the other compact sections: clear, header with the count, then
     * one card per report. It is one of the four sections redrawn by the delayed callback of
     * loadCardsAsynchronously.
     */
    private void updateEnhancedPoliceReportsDisplay() {
        if (policeReportsListContainer == null) return;

        policeReportsListContainer.getChildren().clear();

        if (policeReports.isEmpty()) {
            return;
        }

        // إضافة عنوان القسم
        HBox headerBox = createCompactSectionHeader("محاضر الشرطة", policeReports.size());
        policeReportsListContainer.getChildren().add(headerBox);

        for (int i = 0; i < policeReports.size(); i++) {
            PoliceReport report = policeReports.get(i);
            VBox reportCard = createCompactPoliceReportCard(report, i); // استخدم النسخة المضغوطة

            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), reportCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            policeReportsListContainer.getChildren().add(reportCard);
        }
    }
    /**
     * The station and officer lines are skipped when blank after trimming. Edit reopens the police
     * report form for this report and its position. Delete goes through a confirmation dialog
     * before deleteStoredItem is called.
     */
    private VBox createCompactPoliceReportCard(PoliceReport report, int index) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; " +
                "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // رأس الكرت
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label reportLabel = new Label("🚔 محضر رقم: " + (report.getReportNumber() != null ?
                report.getReportNumber() : "غير محدد"));
        reportLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // أزرار صغيرة
        HBox actions = new HBox(5);

        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onCompactPoliceReportEditClicked(report, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onCompactPoliceReportDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(reportLabel, spacer, actions);

        // التفاصيل
        VBox details = new VBox(3);
        if (report.getReportDate() != null) {
            Label dateLabel = new Label("📅 " + report.getReportDate().format(
                    DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        if (report.getPoliceStation() != null && !report.getPoliceStation().trim().isEmpty()) {
            Label stationLabel = new Label("🏢 " + report.getPoliceStation());
            stationLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(stationLabel);
        }

        if (report.getOfficerName() != null && !report.getOfficerName().trim().isEmpty()) {
            Label officerLabel = new Label("👮 " + report.getOfficerName());
            officerLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(officerLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }
    /**
     * Unlike the compact rebuild, an empty list shows an empty-state card with a hint and an
     * animated icon, and the cards use the larger style with a 300 ms fade.
     */
    private void updateExecutionProceduresDisplay() {
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        if (executionProcedures.isEmpty()) {
            // إضافة رسالة عندما لا توجد إجراءات
            VBox emptyState = createEmptyStateCard(
                    "لا توجد طلبات تنفيذ مضافة",
                    "اضغط على زر إضافة طلب تنفيذ لإضافة طلب جديد"
            );
            executionProceduresListContainer.getChildren().add(emptyState);
            return;
        }

        // إضافة عنوان القسم
        HBox headerBox = createSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(headerBox);

        for (int i = 0; i < executionProcedures.size(); i++) {
            ExecutionProcedure procedure = executionProcedures.get(i);
            VBox procedureCard = createEnhancedExecutionProcedureCard(procedure, i);

            // إضافة تأثير ظهور
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), procedureCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    // =================================================================================
    // الأدوات المساعدة وإنشاء العناصر
    // =================================================================================
    private HBox createSectionHeader(String title, int count) {
        // With LEFT_TO_RIGHT orientation and the badge added first, the count sits to the left of
        // the title, and the whole pair is pushed to the right edge.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label countBadge = new Label(String.valueOf(count));
        countBadge.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 12px;");
        header.getChildren().addAll(countBadge, titleLabel);
        return header;
    }

    // ✅ قسم العنوان المدمج
    private HBox createCompactSectionHeader(String title, int count) {
        // Header used by every compact section. The blue count badge comes before the title, and
        // both are pushed to the right by CENTER_RIGHT alignment.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(5, 0, 10, 0));
        header.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 8; -fx-padding: 8 12;");

        Label countBadge = new Label(String.valueOf(count));
        countBadge.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 11px; -fx-font-weight: bold;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #495057;");

        header.getChildren().addAll(countBadge, titleLabel);
        return header;
    }

    // ✅ قسم العنوان المحسن مع تأثيرات جمالية
    private HBox createEnhancedSectionHeader(String title, int count) {
        // The count sits inside a circle of radius 18 with a soft shadow, and the gradient Region
        // grows to fill the rest of the row. Hover sets the badge scale straight to 1.1 and
        // leaving sets it back to 1.0, with no animation.
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(10, 0, 20, 0));
        header.getStyleClass().add("enhanced-section-header");

        // شارة العدد المحسنة
        StackPane countBadge = new StackPane();
        Circle badgeCircle = new Circle(18);
        badgeCircle.setFill(javafx.scene.paint.Color.web("#667eea"));
        badgeCircle.setEffect(new DropShadow(javafx.scene.effect.BlurType.GAUSSIAN, 
            javafx.scene.paint.Color.web("#667eea", 0.3), 8, 0, 0, 2));

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");

        countBadge.getChildren().addAll(badgeCircle, countLabel);

        // العنوان المحسن
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // خط فاصل جمالي
        Region separator = new Region();
        separator.setStyle("-fx-background-color: linear-gradient(to right, #667eea, #764ba2); -fx-pref-height: 3px;");
        HBox.setHgrow(separator, Priority.ALWAYS);

        // تأثيرات التفاعل
        header.setOnMouseEntered(e -> {
            countBadge.setScaleX(1.1);
            countBadge.setScaleY(1.1);
        });
        header.setOnMouseExited(e -> {
            countBadge.setScaleX(1.0);
            countBadge.setScaleY(1.0);
        });

        header.getChildren().addAll(countBadge, titleLabel, separator);
        return header;
    }

    // =================================================================================
    // إدارة محاضر الشرطة
    // =================================================================================
    private void showPoliceReportForm(PoliceReport existingReport, int editIndex) {
        // Passes the lawsuit id to the form whenever a lawsuit object exists, including an id of
        // zero for one not yet saved. As with execution requests, the report is only kept in the
        // list; its database write happens in saveRelatedLists, which also sets its case id.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox policeReportForm = loader.load();
            AddPoliceReportFormController controller = loader.getController();

            // تمرير رقم القضية الحالي
            if (currentLawsuit != null) {
                controller.setCaseId(currentLawsuit.getId());
            }

            if (existingReport != null) {
                controller.setEditingPoliceReport(existingReport);
            }

            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport report) {
                    // نقل المرفقات المؤقتة
                    report.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    report.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    if (editIndex >= 0) {
                        policeReports.set(editIndex, report);
                    } else {
                        policeReports.add(report);
                    }
                    updateEnhancedPoliceReportsDisplay();

                    showNotification("تمت العملية بنجاح", "#28a745");
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(policeReportForm);

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج محضر الشرطة.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة", e.getMessage());
        }
    }

    private Node createEnhancedPoliceReportCard(PoliceReport report, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); -fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);
        // Here a missing report number shows "N/A", while the compact card uses the Arabic
        // placeholder.
        Label titleLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        // The date here uses LocalDate.toString, the ISO year-month-day form, unlike the slash
        // format of the compact card.
        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        detailsBox.getChildren().addAll(titleLabel, dateLabel);
        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> showPoliceReportForm(report, index));
        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        // This card's delete acts at once, with no confirmation dialog; a failed database delete
        // leaves the entry in the list.
        deleteBtn.setOnAction(e -> {
            if (!deleteStoredItem(policeReports.get(index))) return;
            policeReports.remove(index);
            updateEnhancedPoliceReportsDisplay();
            showNotification("تم الحذف بنجاح", "#dc3545");
        });
        actionsBox.getChildren().addAll(editBtn, deleteBtn);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        card.getChildren().addAll(detailsBox, spacer, actionsBox);
        return card;
    }

    // =================================================================================
    // إدارة المهام الإدارية
    // =================================================================================
    @FXML
    private void openAdminTaskDialog() {
        openAdministrativeTaskDialog(null, -1);
    }

    /**
     * Administrative tasks are kept in memory only. During the save, saveRelatedLists fills in
     * their lawsuit id, their stage id when it is missing, and the client id when it is zero.
     */
    private void openAdministrativeTaskDialog(AdministrativeTask existingTask, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            VBox adminTaskForm = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();

            if (existingTask != null) {
                controller.setEditingAdministrativeTask(existingTask);
            }

            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask task) {
                    // نقل المرفقات المؤقتة
                    task.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    task.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    if (editIndex >= 0) {
                        administrativeTasks.set(editIndex, task);
                    } else {
                        administrativeTasks.add(task);
                    }
                    updateEnhancedAdminTasksDisplay();
                    showNotification("تم حفظ المهمة الإدارية بنجاح", "#28a745");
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
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية", e.getMessage());
        }
    }

    // ✅ دالة محسنة لعرض المهام الإدارية باستخدام التصميم المدمج
    private void updateEnhancedAdminTasksDisplay() {
        if (adminTasksListContainer == null) return;
        adminTasksListContainer.getChildren().clear();
        if (administrativeTasks.isEmpty()) return;

        // إضافة عنوان القسم المدمج
        HBox header = createCompactSectionHeader("المهام الإدارية", administrativeTasks.size());
        adminTasksListContainer.getChildren().add(header);

        // إضافة بطاقات المهام المدمجة
        for (int i = 0; i < administrativeTasks.size(); i++) {
            AdministrativeTask task = administrativeTasks.get(i);
            VBox taskCard = createCompactAdminTaskCard(task, i);

            // تأثير دخول سريع
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), taskCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            adminTasksListContainer.getChildren().add(taskCard);
        }
    }

    // ✅ بطاقة مهمة إدارية مدمجة
    private VBox createCompactAdminTaskCard(AdministrativeTask task, int index) {
        // The priority and status badges are added only when non-null, with colours from
        // getPriorityColor and getTaskStatusColor. This card's delete acts without a confirmation
        // dialog, and a failed database delete leaves the task in place.
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; " +
                     "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; " +
                     "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // الصف العلوي: العنوان والأزرار
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label titleLabel = new Label("📋 " + (task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        // شارات الأولوية والحالة
        HBox badges = new HBox(5);
        if (task.getPriority() != null) {
            Label priorityBadge = new Label(task.getPriority());
            String priorityColor = getPriorityColor(task.getPriority());
            priorityBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;", priorityColor));
            badges.getChildren().add(priorityBadge);
        }

        if (task.getStatus() != null) {
            Label statusBadge = new Label(task.getStatus());
            String statusColor = getTaskStatusColor(task.getStatus());
            statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;", statusColor));
            badges.getChildren().add(statusBadge);
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // أزرار العمليات المدمجة
        HBox actions = new HBox(5);
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> openAdministrativeTaskDialog(task, index));
        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> {
            if (!deleteStoredItem(administrativeTasks.get(index))) return;
            administrativeTasks.remove(index);
            updateEnhancedAdminTasksDisplay();
            showNotification("تم حذف المهمة الإدارية", "#dc3545");
        });
        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(titleLabel, badges, spacer, actions);

        // الصف السفلي: التفاصيل الإضافية
        VBox details = new VBox(3);
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label typeLabel = new Label("🏷️ " + task.getTaskType());
            typeLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(typeLabel);
        }

        if (task.getDueDate() != null) {
            Label dueDateLabel = new Label("⏰ " + task.getDueDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dueDateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dueDateLabel);
        }

        if (task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) {
            Label assignedLabel = new Label("👤 " + task.getAssignedTo());
            assignedLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(assignedLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }

    // ✅ دالة مساعدة للحصول على لون الأولوية
    private String getPriorityColor(String priority) {
        // Arabic letters have no case, so toLowerCase leaves these labels unchanged and the match
        // is exact. Two labels share red; null and any unlisted priority give gray.
        if (priority == null) return "#6c757d";
        
        switch (priority.toLowerCase()) {
            case "عالية": case "عاجل": return "#dc3545";
            case "متوسطة": return "#ffc107";
            case "منخفضة": return "#28a745";
            default: return "#6c757d";
        }
    }

    // ✅ دالة مساعدة للحصول على لون حالة المهمة
    private String getTaskStatusColor(String status) {
        // Same matching rule as getPriorityColor, with its own palette for four task statuses;
        // null and any unlisted status give gray.
        if (status == null) return "#6c757d";
        
        switch (status.toLowerCase()) {
            case "مكتملة": return "#28a745";
            case "قيد الإنجاز": return "#007bff";
            case "متأخرة": return "#dc3545";
            case "معلقة": return "#ffc107";
            default: return "#6c757d";
        }
    }

    /**
     * The priority always appears, with a placeholder when it is null. The due date and status are
     * each appended after " | " only when present, so a task with a due date but no status shows
     * two parts.
     */
    private Node createEnhancedAdminTaskCard(AdministrativeTask task, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);
        Label titleLabel = new Label(task.getTitle());
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        String detailsText = "الأولوية: " + (task.getPriority() != null ? task.getPriority() : "غير محدد");
        if (task.getDueDate() != null) {
            detailsText += " | تستحق في: " + task.getDueDate().toString();
        }
        if (task.getStatus() != null && !task.getStatus().isEmpty()) {
            detailsText += " | الحالة: " + task.getStatus();
        }
        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        detailsBox.getChildren().addAll(titleLabel, detailsLabel);
        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> openAdministrativeTaskDialog(task, index));
        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> {
            if (!deleteStoredItem(administrativeTasks.get(index))) return;
            administrativeTasks.remove(index);
            updateEnhancedAdminTasksDisplay();
            showNotification("تم الحذف بنجاح", "#dc3545");
        });
        actionsBox.getChildren().addAll(editBtn, deleteBtn);
        card.getChildren().addAll(detailsBox, actionsBox);
        return card;
    }

    // =================================================================================
    // إدارة التحقيق النيابي
    // =================================================================================
    @FXML
    private void openProsecutionInvestigationDialog() {
        // Index -1 tells the form callback to append a new investigation instead of replacing one.
        openProsecutionInvestigationDialog(null, -1);
    }

    // ===========================================
    // PROSECUTION INVESTIGATION FORM FUNCTIONS
    // ===========================================

    /**
     * Open prosecution investigation form dialog for adding new or editing existing investigation
     */
    private void openProsecutionInvestigationDialog(ProsecutionInvestigation existingInvestigation, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            AddProsecutionInvestigationFormController controller = loader.getController();

            // Set existing investigation if editing
            if (existingInvestigation != null) {
                controller.setEditingProsecutionInvestigation(existingInvestigation);
            }

            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    // Transfer attachments to the investigation
                    investigation.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    investigation.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    if (editIndex >= 0) {
                        prosecutionInvestigations.set(editIndex, investigation);
                    } else {
                        prosecutionInvestigations.add(investigation);
                    }

                    updateEnhancedProsecutionInvestigationsDisplay();

                    // Save prosecution investigation to database immediately if case exists
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            // The case id is set before the write. An update is used only for an
                            // edit of an investigation that already has a database id; anything
                            // else is inserted. If the write throws SQLException, the item stays
                            // in the list, and saveRelatedLists inserts or updates it during
                            // handleSave.
                            investigation.setCaseId(currentLawsuit.getId());

                            if (editIndex >= 0 && investigation.getId() > 0) {
                                // Update existing investigation
                                legalDAO.updateProsecutionInvestigation(investigation);
                            } else {
                                // Insert new investigation
                                legalDAO.addProsecutionInvestigation(investigation);
                            }

                            showNotification("تم حفظ تحقيق النيابة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save prosecution investigation immediately", e);
                            // Show warning but don't prevent user workflow
                            showNotification("تم إضافة التحقيق محلياً - سيُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        // Case not saved yet, keep it in the local list only
                        showNotification("سيُحفظ التحقيق في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            logger.error("Failed to load prosecution investigation form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة", e.getMessage());
        }
    }

    /**
     * Enhanced prosecution investigations display matching other lists
     */
    private void updateEnhancedProsecutionInvestigationsDisplay() {
        if (prosecutionInvestigationsListContainer == null) return;

        prosecutionInvestigationsListContainer.getChildren().clear();

        // An empty list leaves the container blank, with no header and no placeholder card.
        if (prosecutionInvestigations.isEmpty()) {
            // No need for empty state since sections are always visible
            return;
        }

        // Section header
        HBox header = createCompactSectionHeader("تحقيقات النيابة", prosecutionInvestigations.size());
        prosecutionInvestigationsListContainer.getChildren().add(header);

        // Investigations list with animation
        for (int i = 0; i < prosecutionInvestigations.size(); i++) {
            ProsecutionInvestigation investigation = prosecutionInvestigations.get(i);
            VBox investigationCard = createCompactProsecutionInvestigationCard(investigation, i);

            // Add subtle fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), investigationCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            prosecutionInvestigationsListContainer.getChildren().add(investigationCard);
        }
    }

    /**
     * Compact prosecution investigation card display
     */
    private VBox createCompactProsecutionInvestigationCard(ProsecutionInvestigation investigation, int index) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; " +
                "-fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        HBox header = new HBox(10);
        header.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        // Investigation number or title  
        String investigationNumber = "غير محدد";
        // The title number prefers the prosecution local number, then the police report number,
        // then the placeholder. Only null is checked, so an empty local number still wins and the
        // title shows no number.
        if (investigation.getProsecutionLocalNumber() != null) {
            investigationNumber = investigation.getProsecutionLocalNumber();
        } else if (investigation.getPoliceReportNumber() != null) {
            investigationNumber = investigation.getPoliceReportNumber();
        }
        investigationNumber = "🏛️ تحقيق رقم: " + investigationNumber;
        Label investigationLabel = new Label(investigationNumber);
        investigationLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        // Status badge if available
        if (investigation.getInvestigationStatus() != null) {
            Label statusBadge = new Label(investigation.getInvestigationStatus());
            String statusColor = getInvestigationStatusColor(investigation.getInvestigationStatus());
            statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;", statusColor));
            // The status badge is added before the label, spacer and buttons, so it appears first
            // in the header, ahead of the title.
            header.getChildren().add(statusBadge);
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox actions = new HBox(5);
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onCompactProsecutionEditClicked(investigation, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onCompactProsecutionDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(investigationLabel, spacer, actions);

        // Details section
        VBox details = new VBox(3);
        if (investigation.getInvestigationDate() != null) {
            Label dateLabel = new Label("📅 " + investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        if (investigation.getProsecutorName() != null && !investigation.getProsecutorName().trim().isEmpty()) {
            Label prosecutorLabel = new Label("👨‍⚖️ " + investigation.getProsecutorName());
            prosecutorLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(prosecutorLabel);
        }

        if (investigation.getInvestigationType() != null && !investigation.getInvestigationType().trim().isEmpty()) {
            Label typeLabel = new Label("🏷️ " + investigation.getInvestigationType());
            typeLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(typeLabel);
        }

        if (investigation.getNextHearingDate() != null) {
            Label nextHearingLabel = new Label("⏭️ الجلسة القادمة: " +
                    investigation.getNextHearingDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            nextHearingLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(nextHearingLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }

    /**
     * Get color for investigation status
     */
    private String getInvestigationStatusColor(String status) {
        if (status == null) return "#6c757d";

        // Two status labels map to green and two to blue; the suspended status is yellow, the
        // cancelled one red, and null or anything else gray.
        switch (status.toLowerCase()) {
            case "مكتمل":
            case "منتهي":
                return "#28a745";
            case "جاري":
            case "قيد التحقيق":
                return "#007bff";
            case "معلق":
                return "#ffc107";
            case "ملغي":
                return "#dc3545";
            default:
                return "#6c757d";
        }
    }

    /**
     * Show detailed prosecution investigation information in a professional dialog
     */
    private void showProsecutionInvestigationDetails(ProsecutionInvestigation investigation) {
        Alert detailAlert = new Alert(Alert.AlertType.INFORMATION);
        detailAlert.setTitle("تفاصيل تحقيق النيابة");

        // Create header with investigation ID
        String headerText = "تحقيق رقم: ";
        // The header checks the police report number first, the reverse of the compact card's
        // order. An investigation that has both numbers therefore shows different numbers in the
        // two places.
        if (investigation.getPoliceReportNumber() != null) {
            headerText += investigation.getPoliceReportNumber();
        } else if (investigation.getProsecutionLocalNumber() != null) {
            headerText += investigation.getProsecutionLocalNumber();
        } else {
            headerText += "غير محدد";
        }
        detailAlert.setHeaderText(headerText);

        // Build detailed content
        StringBuilder content = new StringBuilder();

        content.append("📋 المعلومات الأساسية:\n");
        content.append("• تاريخ التحقيق: ").append(investigation.getInvestigationDate() != null ?
                investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "غير محدد").append("\n");
        content.append("• وكيل النيابة: ").append(investigation.getProsecutorName() != null ?
                investigation.getProsecutorName() : "غير محدد").append("\n");
        content.append("• مكتب النيابة: ").append(investigation.getProsecutionOffice() != null ?
                investigation.getProsecutionOffice() : "غير محدد").append("\n");
        content.append("• نوع التحقيق: ").append(investigation.getInvestigationType() != null ?
                investigation.getInvestigationType() : "غير محدد").append("\n");
        content.append("• الحالة: ").append(investigation.getInvestigationStatus() != null ?
                investigation.getInvestigationStatus() : "غير محدد").append("\n\n");

        // Charges, result and notes each appear only when non-blank after trimming, while the
        // basic fields always appear with a placeholder.
        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            content.append("⚖️ التهم:\n").append(investigation.getCharges()).append("\n\n");
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            content.append("📊 نتيجة التحقيق:\n").append(investigation.getInvestigationResult()).append("\n\n");
        }

        if (investigation.getNextHearingDate() != null) {
            content.append("📅 الجلسة القادمة: ").append(investigation.getNextHearingDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))).append("\n\n");
        }

        if (investigation.getNotes() != null && !investigation.getNotes().trim().isEmpty()) {
            content.append("📝 ملاحظات:\n").append(investigation.getNotes());
        }

        detailAlert.setContentText(content.toString());

        // Style the dialog
        detailAlert.getDialogPane().setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; " +
                "-fx-background-color: #f8f9fa; -fx-border-color: #6f42c1; -fx-border-width: 2px; -fx-border-radius: 10px;");
        detailAlert.getDialogPane().setPrefWidth(600);
        detailAlert.getDialogPane().setPrefHeight(500);

        detailAlert.showAndWait();
    }

    /**
     * Create enhanced prosecution investigation display card
     */
    private Node createEnhancedProsecutionInvestigationCard(ProsecutionInvestigation investigation, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        // Investigation type/number
        String investigationId = investigation.getPoliceReportNumber();
        // Unlike the compact card, blank ids count as missing here, and the police report number
        // is tried first; for example a blank police number and a set local number shows the local
        // number.
        if (investigationId == null || investigationId.trim().isEmpty()) {
            investigationId = investigation.getProsecutionLocalNumber();
        }
        if (investigationId == null || investigationId.trim().isEmpty()) {
            investigationId = "غير محدد";
        }

        Label titleLabel = new Label("تحقيق رقم: " + investigationId);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Details line
        String detailsText = "وكيل النيابة: " +
                (investigation.getProsecutorName() != null ? investigation.getProsecutorName() : "غير محدد");

        if (investigation.getInvestigationDate() != null) {
            detailsText += " | التاريخ: " + investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        }

        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            detailsText += " | الحالة: " + investigation.getInvestigationStatus();
        }

        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, detailsLabel);

        // Action buttons
        HBox actionsBox = new HBox(8);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onEnhancedProsecutionEditClicked(investigation, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onEnhancedProsecutionDeleteClicked(index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        card.getChildren().addAll(detailsBox, actionsBox);
        return card;
    }

    // ===========================================
    // EXPERT FORM FUNCTIONS
    // ===========================================

    /**
     * Open expert form dialog for adding a new expert
     */
    @FXML
    private void openExpertDialog() {
        openExpertDialog(null, -1);
    }

    /**
     * Open expert form dialog with optional editing
     */
    private void openExpertDialog(Expert existingExpert, int editIndex) {
        // Experts are kept in the list only. saveRelatedLists sets their case id, fills a missing
        // stage id and inserts or updates them during handleSave.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox expertForm = loader.load();

            AddExpertFormController controller = loader.getController();

            if (existingExpert != null) {
                controller.setEditingExpert(existingExpert);
            }
            
            // Set the callback - but don't save to database immediately
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(com.example.demo.model.Expert expert) {
                    // Store pending attachments in the expert object
                    expert.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    expert.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // Just add to the local list - case will be saved later
                    if (editIndex >= 0) {
                        // Editing existing expert in the list
                        experts.set(editIndex, expert);
                    } else {
                        // Adding new expert to the list
                        experts.add(expert);
                    }

                    // Update display
                    updateEnhancedExpertsDisplay();

                    showNotification("تم حفظ بيانات الخبير بنجاح", "#28a745");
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
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج بيانات الخبير", e.getMessage());
        }
    }

    /**
     * Redrawn after each add, edit or delete and by resetForm. It is not among the four sections
     * redrawn by the delayed callback of loadCardsAsynchronously.
     */
    private void updateEnhancedExpertsDisplay() {
        if (expertsListContainer == null) return;

        expertsListContainer.getChildren().clear();

        if (experts.isEmpty()) {
            return;
        }

        // Header with compact stats
        HBox header = createCompactSectionHeader("الخبراء المنتدبون", experts.size());
        expertsListContainer.getChildren().add(header);

        for (int i = 0; i < experts.size(); i++) {
            Expert expert = experts.get(i);
            VBox expertCard = createCompactExpertCard(expert, i);

            // Simple fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), expertCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            expertsListContainer.getChildren().add(expertCard);
        }
    }

    private VBox createCompactExpertCard(Expert expert, int index) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; -fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // Compact header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label expertLabel = new Label("🧑‍⚖️ " + (expert.getName() != null ? expert.getName() : "خبير غير محدد"));
        expertLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        // As with investigations, the status badge is added before the name, so it leads the
        // header row.
        if (expert.getReportStatus() != null) {
            Label statusBadge = new Label(expert.getReportStatus());
            String statusColor = getExpertReportStatusColor(expert.getReportStatus());
            statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;", statusColor));
            header.getChildren().add(statusBadge);
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox actions = new HBox(5);
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onCompactExpertEditClicked(expert, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onCompactExpertDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(expertLabel, spacer, actions);

        // Compact details
        VBox details = new VBox(3);

        if (expert.getSpecialization() != null && !expert.getSpecialization().trim().isEmpty()) {
            Label specializationLabel = new Label("🎓 " + expert.getSpecialization());
            specializationLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(specializationLabel);
        }

        if (expert.getAppointmentDate() != null) {
            Label appointmentLabel = new Label("📅 " + expert.getAppointmentDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            appointmentLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(appointmentLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }

    /**
     * Two labels map to green and two to blue; the late status is red, the suspended status
     * yellow, and null or anything else gray.
     */
    private String getExpertReportStatusColor(String status) {
        if (status == null) return "#6c757d";

        switch (status.toLowerCase()) {
            case "مكتمل":
            case "تم التسليم":
                return "#28a745";
            case "قيد الإعداد":
            case "جاري":
                return "#007bff";
            case "متأخر":
                return "#dc3545";
            case "معلق":
                return "#ffc107";
            default:
                return "#6c757d";
        }
    }

    @FXML
    private void openLegalDocumentDialog() {
        try {
            // The owner is the save button's window, so the view must already be in a scene. Any
            // exception, including one from a missing scene, is only logged, and no dialog opens.
            // The current lawsuit and client are passed as they are and may be null or unsaved.
            Stage owner = (Stage) saveButton.getScene().getWindow();
            DocumentGeneratorDialogController.showDialog(owner, currentLawsuit, client, null);
        } catch (Exception e) {
            logger.error("Error opening legal document generator dialog", e);
        }
    }

    @FXML
    private void openJudgmentDialog() {
        openJudgmentDialog(null, -1);
    }

    private void openJudgmentDialog(Judgment existingJudgment, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));
            VBox judgmentForm = loader.load();
            AddJudgmentController controller = loader.getController();

            // The form receives the lawsuit whenever one exists, and the judgment to edit when
            // editing.
            if (currentLawsuit != null) controller.setLawsuit(currentLawsuit);
            if (existingJudgment != null) controller.setEditingJudgment(existingJudgment);

            controller.setCallback(new AddJudgmentController.JudgmentFormCallback() {
                @Override
                public void onJudgmentSaved(Judgment judgment) {
                    // Always transfer attachments to the judgment object first
                    judgment.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    judgment.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    if (editIndex >= 0) {
                        // Update local list
                        judgments.set(editIndex, judgment);
                    } else {
                        // Add to local list
                        judgments.add(judgment);
                    }
                    updateEnhancedJudgmentsDisplay();

                    // If the lawsuit is already saved (has an ID), save the judgment immediately
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            judgment.setLawsuitId(currentLawsuit.getId());
                            // The judgment is linked to the stored lawsuit first. An update is
                            // used only for an edit of a judgment that has a database id;
                            // otherwise it is inserted. A failed write leaves it in the list for
                            // saveRelatedLists to retry.
                            if (editIndex >= 0 && judgment.getId() > 0) {
                                legalDAO.updateJudgment(judgment);
                            } else {
                                legalDAO.addJudgment(judgment);
                            }
                            showNotification("تم حفظ الحكم بنجاح", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judgment immediately", e);
                            showNotification("تم إضافة الحكم محلياً - سيُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        // Show hint that judgment will be saved when lawsuit is saved
                        showNotification("سيُحفظ الحكم عند حفظ القضية", "#17a2b8");
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(judgmentForm);

        } catch (IOException e) {
            logger.error("Failed to load judgment form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج الحكم", e.getMessage());
        }
    }

    private void updateEnhancedJudgmentsDisplay() {
        if (judgmentsListContainer == null) return;

        judgmentsListContainer.getChildren().clear();

        if (judgments.isEmpty()) {
            return;
        }

        // Header with compact stats
        HBox header = createCompactSectionHeader("الأحكام القضائية", judgments.size());
        judgmentsListContainer.getChildren().add(header);

        for (int i = 0; i < judgments.size(); i++) {
            Judgment judgment = judgments.get(i);
            VBox judgmentCard = createCompactJudgmentCard(judgment, i);

            // Simple fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), judgmentCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            judgmentsListContainer.getChildren().add(judgmentCard);
        }
    }

    private VBox createCompactJudgmentCard(Judgment judgment, int index) {
        VBox card = new VBox(8);
        // The card's background follows the judgment type and the theme. In the dark theme the
        // border and text colours are looked-up colour names such as -border-default, which
        // resolve only if the active stylesheet defines them.
        String bgColor = getJudgmentTypeBackgroundColor(judgment.getType());
        String borderColor = ThemeManager.isDarkTheme() ? "-border-default" : "#e0e0e0";
        card.setStyle("-fx-background-color: " + bgColor + "; -fx-padding: 10; -fx-background-radius: 8; -fx-border-color: " + borderColor + "; -fx-border-width: 1; -fx-border-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // Compact header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        // A null type shows a generic fallback label but still reaches the colour lookup, which
        // returns the card default.
        String typeStr = judgment.getType() != null ? judgment.getType() : "حكم";
        Label typeLabel = new Label("⚖️ " + typeStr);
        String textFill = ThemeManager.isDarkTheme() ? "-text-primary" : "#2c3e50";
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: " + textFill + ";");

        if (judgment.getStage() != null) {
            Label stageBadge = new Label(judgment.getStage());
            String stageColor = getJudgmentStageColor(judgment.getStage());
            stageBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 10; -fx-font-size: 10px;", stageColor));
            header.getChildren().add(stageBadge);
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox actions = new HBox(5);
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onCompactJudgmentEditClicked(judgment, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onCompactJudgmentDeleteClicked(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(typeLabel, spacer, actions);

        // Compact details
        VBox details = new VBox(3);

        if (judgment.getJudgmentDate() != null) {
            Label dateLabel = new Label("📅 تاريخ الحكم: " + judgment.getJudgmentDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        if (judgment.getAuthorityName() != null && !judgment.getAuthorityName().trim().isEmpty()) {
            Label authorityLabel = new Label("🏛️ " + judgment.getAuthorityName());
            authorityLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(authorityLabel);
        }

        if (judgment.getAppealDeadline() != null) {
            // Check if deadline is approaching
            String deadlineStyle = getAppealDeadlineStyle(judgment.getAppealDeadline());
            Label deadlineLabel = new Label("⏰ آخر موعد للاعتراض: " + judgment.getAppealDeadline().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            deadlineLabel.setStyle("-fx-font-size: 11px; " + deadlineStyle);
            details.getChildren().add(deadlineLabel);
        }

        if (judgment.getVerdictText() != null && !judgment.getVerdictText().trim().isEmpty()) {
            // The verdict preview keeps 80 characters. A 200-character verdict shows its first 80
            // followed by "...", while one of 80 characters or fewer is shown whole.
            String verdictPreview = judgment.getVerdictText().length() > 80
                ? judgment.getVerdictText().substring(0, 80) + "..." : judgment.getVerdictText();
            Label verdictLabel = new Label("📝 " + verdictPreview);
            String textFillSec = ThemeManager.isDarkTheme() ? "-text-secondary" : "#666";
            verdictLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + textFillSec + "; -fx-font-style: italic;");
            verdictLabel.setWrapText(true);
            details.getChildren().add(verdictLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }

    /**
     * The light theme uses solid pastel colours; the dark theme uses the same hue at 15% alpha so
     * the card background shows through. Null and unlisted types give the card default for the
     * theme.
     */
    private String getJudgmentTypeBackgroundColor(String type) {
        if (type == null) return ThemeManager.isDarkTheme() ? "-bg-card" : "white";

        boolean isDark = ThemeManager.isDarkTheme();
        switch (type) {
            case "قطعي": return isDark ? "rgba(52, 211, 153, 0.15)" : "#d4edda";
            case "تمهيدي": return isDark ? "rgba(251, 191, 36, 0.15)" : "#fff3cd";
            case "تكميلي": return isDark ? "rgba(96, 165, 250, 0.15)" : "#cce5ff";
            case "وقف تعليقي": return isDark ? "rgba(248, 113, 113, 0.15)" : "#f8d7da";
            case "تصحيح": return isDark ? "rgba(163, 230, 53, 0.15)" : "#e2e3e5";
            default: return isDark ? "-bg-card" : "white";
        }
    }

    /**
     * Stage names map to fixed colours for both themes; null and unlisted stages give gray.
     */
    private String getJudgmentStageColor(String stage) {
        if (stage == null) return "#6c757d";

        switch (stage) {
            case "ابتدائي": return "#28a745";
            case "استئناف": return "#ffc107";
            case "نقض": return "#dc3545";
            case "تنفيذ": return "#17a2b8";
            default: return "#6c757d";
        }
    }

    /**
     * Three bands relative to today: a deadline before today is red. From today up to six days
     * ahead it is orange, because isBefore(today plus 7) excludes the seventh day. Seven days or
     * more ahead is green. For example, a deadline today is not before today but is before today
     * plus 7, so it is orange; a deadline exactly seven days away is green.
     */
    private String getAppealDeadlineStyle(LocalDate deadline) {
        LocalDate today = LocalDate.now();

        if (deadline.isBefore(today)) {
            // Deadline passed - red
            return "-fx-text-fill: #dc3545; -fx-font-weight: bold;";
        } else if (deadline.isBefore(today.plusDays(7))) {
            // Deadline within a week - orange
            return "-fx-text-fill: #fd7e14; -fx-font-weight: bold;";
        } else {
            // Normal deadline - green
            return "-fx-text-fill: #28a745; -fx-font-weight: bold;";
        }
    }

    /**
     * Builds the dashed empty-state card. The icon moves up 10 px over two seconds and back over
     * the next two, repeating indefinitely. The hover handlers append a lighter gradient on enter
     * and swap it back on exit by text replacement.
     */
    private VBox createEmptyStateCard(String title, String subtitle) {
        VBox emptyCard = new VBox(15);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setPadding(new Insets(40));
        emptyCard.getStyleClass().add("empty-state-card-enhanced");
        emptyCard.setStyle("-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff); -fx-border-color: #e9ecef; -fx-border-width: 2; -fx-border-style: dashed; -fx-border-radius: 15; -fx-background-radius: 15;");

        // Animated icon
        Label icon = new Label("📋");
        icon.setStyle("-fx-font-size: 48px; -fx-opacity: 0.6;");

        // Add subtle animation to icon
        Timeline iconAnimation = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(icon.translateYProperty(), 0)),
            new KeyFrame(Duration.seconds(2), new KeyValue(icon.translateYProperty(), -10)),
            new KeyFrame(Duration.seconds(4), new KeyValue(icon.translateYProperty(), 0))
        );
        iconAnimation.setCycleCount(Timeline.INDEFINITE);
        iconAnimation.play();

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #6c757d;");

        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #adb5bd; -fx-text-alignment: center;");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(300);

        emptyCard.getChildren().addAll(icon, titleLabel, subtitleLabel);

        // Add hover effect
        emptyCard.setOnMouseEntered(e -> applyEmptyCardGradient(emptyCard, e));

        emptyCard.setOnMouseExited(e -> restoreEmptyCardGradient(emptyCard, e));

        return emptyCard;
    }

    /**
     * Refreshes the card displays after a short background delay.
     */
    private void loadCardsAsynchronously() {
        BackgroundTask.ofRunnable(() -> {
            try {
                // The 100 ms sleep only delays the redraw. An interrupt restores the thread's
                // interrupt flag and the task still finishes normally, so the success callback
                // runs either way.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        })
        .named("تحضير بطاقات البيانات")
        .onSuccess(v -> {
            // Update UI after delay
            updateEnhancedPoliceReportsDisplay();
            updateEnhancedAdminTasksDisplay();
            updateEnhancedProsecutionInvestigationsDisplay();

            updateEnhancedJudgmentsDisplay();
        })
        .run();
    }

    /**
     * Replaces any earlier form, sets the background click handler again on each call (which
     * overwrites the previous one), and then fades the overlay in.
     */
    private void showFormInOverlay(VBox form) {
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(form);
        }
        if (formOverlayContainer != null) {
            // A click on the form itself has a form node as its target, so only clicks on the
            // overlay background close it; see onOverlayBackgroundClicked.
            formOverlayContainer.setOnMouseClicked(this::onOverlayBackgroundClicked);
        }
        showFormOverlay();
    }

    private void showFormOverlay() {
        if (formOverlayContainer != null) {
            // Reset any size constraints that might prevent full screen
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);
            // -1 is Region.USE_COMPUTED_SIZE, so the overlay takes its size from its content and
            // parent. The Double.MAX_VALUE maximums let it stretch to fill the whole window.
            formOverlayContainer.setPrefWidth(-1); // Computed width
            formOverlayContainer.setPrefHeight(-1); // Computed height
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

            // Add fade-in animation
            formOverlayContainer.setOpacity(0);
            Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 0)),
                new KeyFrame(Duration.millis(300), new KeyValue(formOverlayContainer.opacityProperty(), 1))
            );
            timeline.play();
        }
    }

    private void hideFormOverlay() {
        if (formOverlayContainer != null) {
            // Fades from 1 to 0 in 200 ms. The overlay is hidden, unmanaged and emptied only when
            // the timeline finishes, in onOverlayHideAction.
            Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(formOverlayContainer.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(200), new KeyValue(formOverlayContainer.opacityProperty(), 0))
            );
            timeline.setOnFinished(e -> onOverlayHideAction(e));
            timeline.play();
        }
    }


    private void setupKeyboardShortcuts() {
        // Shortcuts are registered on the scene
        if (saveButton.getScene() != null) {
            saveButton.getScene().setOnKeyPressed(e -> handleKeyboardShortcut(e));
        }
    }

    /**
     * Shows only the icon, with the text as a tooltip. Equal min and max sizes of 24 fix the
     * button at 24 by 24 pixels. Hover appends an opacity rule and leaving removes it again.
     */
    private Button createCompactActionButton(String text, String color, String icon) {
        Button btn = new Button(icon);
        btn.setTooltip(new Tooltip(text));
        btn.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-text-fill: white; " +
            "-fx-font-size: 10px; " +
            "-fx-padding: 3 6; " +
            "-fx-background-radius: 12; " +
            "-fx-cursor: hand; " +
            "-fx-min-width: 24; " +
            "-fx-max-width: 24; " +
            "-fx-min-height: 24; " +
            "-fx-max-height: 24;",
            color
        ));
        
        // Add hover effect
        btn.setOnMouseEntered(e -> onButtonHoverEnter(btn, e));
        
        btn.setOnMouseExited(e -> onButtonHoverExit(btn, e));
        
        return btn;
    }
    
    /**
     * Shows icon and text, with a small shadow. It uses the same opacity hover handlers as the
     * compact button.
     */
    private Button createEnhancedActionButton(String text, String color, String icon) {
        Button btn = new Button(icon + " " + text);
        btn.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-text-fill: white; " +
            "-fx-font-size: 11px; " +
            "-fx-padding: 4 8; " +
            "-fx-background-radius: 15; " +
            "-fx-cursor: hand; " +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 3, 0, 0, 1);",
            color
        ));
        
        // Add hover effect
        btn.setOnMouseEntered(e -> onButtonHoverEnter(btn, e));
        
        btn.setOnMouseExited(e -> onButtonHoverExit(btn, e));
        
        return btn;
    }
    
    /**
     * Opens a separate transparent, always-on-top stage with no owner. When saveButton is in a
     * scene, the notification's left edge is placed 100 px left of the main window's horizontal
     * centre and 50 px below its top; otherwise the stage opens at its default position. It stays
     * fully visible for one second, then fades over two seconds and its stage closes, about three
     * seconds in all.
     */
    private void showNotification(String message, String colorHex) {
        Stage notificationStage = new Stage();
        notificationStage.initStyle(StageStyle.TRANSPARENT);
        notificationStage.setAlwaysOnTop(true);
        
        VBox notification = new VBox(10);
        notification.setAlignment(Pos.CENTER);
        notification.setStyle(String.format(
            "-fx-background-color: %s; " +
            "-fx-padding: 15 25; " +
            "-fx-background-radius: 25; " +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);",
            colorHex
        ));
        
        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        
        notification.getChildren().add(messageLabel);
        
        Scene scene = new Scene(notification);
        scene.setFill(Color.TRANSPARENT);
        notificationStage.setScene(scene);
        
        // Position notification
        if (saveButton.getScene() != null) {
            Window parentWindow = saveButton.getScene().getWindow();
            notificationStage.setX(parentWindow.getX() + parentWindow.getWidth() / 2 - 100);
            notificationStage.setY(parentWindow.getY() + 50);
        }
        
        notificationStage.show();
        
        // Fade out over 2 seconds after a 1 second pause
        FadeTransition fadeOut = new FadeTransition(Duration.seconds(2), notification);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> closeNotificationStage(notificationStage, e));
        
        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        // The pause's handler starts the fade only when the pause ends, and the fade's handler
        // then closes the stage, so the stage stays open until the whole sequence has run.
        pause.setOnFinished(e -> playFadeOut(fadeOut, e));
        pause.play();
    }
    
    /**
     * Same confirm-then-run rule as showDeleteConfirmation, but the button data comes from the
     * standard OK and CANCEL types and the pane gets a white style. Only the delete button,
     * compared by identity, runs onConfirm.
     */
    private void showDeleteConfirmationDialog(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        // Style the dialog
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setStyle("-fx-background-color: white; -fx-font-family: 'Segoe UI';");
        
        // Customize buttons
        ButtonType deleteButton = new ButtonType("حذف", ButtonType.OK.getButtonData());
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonType.CANCEL.getButtonData());
        alert.getButtonTypes().setAll(deleteButton, cancelButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }
    /**
     * Each label is updated only when it was injected, and a missing client shows dashes. For the
     * identifier, a national id takes precedence over a commercial register. Only null is checked,
     * so an empty national id still wins and shows as blank text.
     */
    private void updateClientSidebar() {
        // Update client name
        if (clientNameDisplay != null) {
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }
        
        // Update client type
        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }
        
        // Update client phone
        if (clientPhoneDisplay != null) {
            if (client != null && client.getPhone() != null) {
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }
        
        // Update client ID/commercial register
        if (clientIdDisplay != null) {
            if (client != null && client.getNationalId()!= null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");
            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }
        
        // Update client email
        if (clientEmailDisplay != null && clientEmailRow != null) {
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }
        
        // Update client address
        if (clientAddressDisplay != null && clientAddressRow != null) {
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }
    
    /**
     * Appended after the preserved header row when there are no litigants, so the section never
     * looks empty.
     */
    private void addEmptyLitigantsCard() {
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 20; -fx-background-radius: 8; -fx-border-color: #dee2e6; -fx-border-width: 1; -fx-border-radius: 8;");
        
        Label emptyIcon = new Label("👥");
        emptyIcon.setStyle("-fx-font-size: 24px; -fx-opacity: 0.5;");
        
        Label emptyText = new Label("لا يوجد خصوم");
        emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        
        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        litigantsCardsContainer.getChildren().add(emptyCard);
    }
    
    private void updateLitigantsSidebar() {
        // Delegates to updateEnhancedLitigantsDisplay
        updateEnhancedLitigantsDisplay();
    }
    
    /**
     * index arrives already one-based from updateEnhancedLitigantsDisplay. An address longer than
     * 30 characters is cut to its first 30 plus "...", so a 45-character address shows 30
     * characters and the ellipsis.
     */
    private VBox createEnhancedLitigantCard(Litigant litigant, int index) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 12; -fx-background-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");
        
        // Header with index and name
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        
        Label indexBadge = new Label(String.valueOf(index));
        indexBadge.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-padding: 2 6; -fx-background-radius: 12; -fx-font-size: 11px;");
        
        Label nameLabel = new Label(litigant.getName());
        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");
        
        header.getChildren().addAll(nameLabel, indexBadge);
        card.getChildren().add(header);
        
        // Add phone if available
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createDetailRow("📱", litigant.getPhone());
            card.getChildren().add(phoneRow);
        }
        
        // Add address if available
        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            HBox addressRow = createDetailRow("📍", litigant.getAddress().length() > 30 ? 
                litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }
        
        return card;
    }
    
    private void updateEnhancedLitigantsDisplay() {
        // The removeIf keeps only an HBox that directly contains a Label whose text is exactly the
        // section title; older cards, the empty card and any other node are removed before the
        // rebuild. Cards are then numbered from 1, each with a 300 ms fade-in.
        if (litigantsCardsContainer == null) return;
        
        // Clear existing content, keeping only the section header row
        litigantsCardsContainer.getChildren().removeIf(node ->
            !(node instanceof HBox) || !((HBox) node).getChildren().stream()
                .anyMatch(child -> child instanceof Label && ((Label) child).getText().equals("الخصوم")));
        
        // Add litigant cards
        if (litigants != null && !litigants.isEmpty()) {
            for (int i = 0; i < litigants.size(); i++) {
                Litigant litigant = litigants.get(i);
                VBox litigantCard = createEnhancedLitigantCard(litigant, i + 1);
                
                // Add fade-in animation
                FadeTransition fadeIn = new FadeTransition(Duration.millis(300), litigantCard);
                fadeIn.setFromValue(0.0);
                fadeIn.setToValue(1.0);
                fadeIn.play();
                
                litigantsCardsContainer.getChildren().add(litigantCard);
            }
        } else {
            addEmptyLitigantsCard();
        }
    }
    
    /**
     * Returns the placeholder card for a null litigant, or when building the card throws. A blank
     * name shows "-", and the phone line appears only when it is non-blank.
     */
    private VBox createLitigantCard(Litigant litigant) {
        if (litigant == null) {
            return createPlaceholderCard();
        }
        
        VBox litigantCard = new VBox(8);
        litigantCard.getStyleClass().add("litigant-card");
        
        try {
            // Litigant name
            String name = litigant.getName();
            Label litigantName = new Label((name != null && !name.trim().isEmpty()) ? name : "-");
            litigantName.getStyleClass().add("info-value");
            
            // Litigant caption
            Label litigantLabel = new Label("الخصم");
            litigantLabel.getStyleClass().add("info-label");
            
            litigantCard.getChildren().addAll(litigantName, litigantLabel);
            
            // Add additional litigant details if available
            String phone = litigant.getPhone();
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                litigantCard.getChildren().add(phoneLabel);
            }
            
        } catch (Exception e) {
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderCard();
        }
        
        return litigantCard;
    }
    
    private VBox createPlaceholderCard() {
        VBox placeholderCard = new VBox(8);
        placeholderCard.getStyleClass().add("info-card-sidebar");
        Label placeholderName = new Label("-");
        placeholderName.getStyleClass().add("info-value");
        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");
        placeholderCard.getChildren().addAll(placeholderName, placeholderLabel);
        return placeholderCard;
    }
    
    /**
     * Show enhanced error dialog for save failures
     */
    private void showSaveErrorDialog(String title, String headerMessage, String contentMessage) {
        // Everything runs later on the JavaFX application thread through Platform.runLater, so the
        // background save's error path can call it from anywhere. If building the styled alert
        // throws, for instance because backButton has no scene, a plain error alert with the raw
        // message and the same title and header is shown instead.
        javafx.application.Platform.runLater(() -> {
            try {
                // Create enhanced error dialog
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(headerMessage);
                
                // Enhanced content message with better formatting
                String formattedContent = contentMessage != null ? contentMessage : "";
                // For a message "x" the content becomes "x", two newlines, then the suggested
                // actions; null or empty content gives the suggested actions alone.
                if (contentMessage != null && !contentMessage.isEmpty()) {
                    formattedContent += "\n\n";
                }
                formattedContent += "الإجراءات المقترحة:\n" +
                    "• تحقق من صحة البيانات المدخلة.\n" +
                    "• تأكد من اتصال قاعدة البيانات.\n" +
                    "• إذا استمر الخطأ، تواصل مع الدعم الفني.";
                
                alert.setContentText(formattedContent);
                
                // Make dialog larger for better readability
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);
                
                // Enhanced styling for better visibility
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #fff5f5; " + // Light red background
                    "-fx-border-color: #dc3545; " +     // Red border
                    "-fx-border-width: 3px; " +
                    "-fx-border-radius: 10px; " +
                    "-fx-background-radius: 10px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );
                
                // Style header with better colors
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #dc3545; " +
                        "-fx-padding: 10px;"
                    );
                }
                
                // Error icon
                Label errorLabel = new Label("❌");
                errorLabel.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(errorLabel);
                
                // Enhanced OK button styling with better colors
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                    "-fx-background-color: #dc3545; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 10px 20px; " +
                    "-fx-border-radius: 6px; " +
                    "-fx-background-radius: 6px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );
                
                // Set modality and show
                alert.initOwner(backButton.getScene().getWindow());
                // initOwner and initModality must be set before the dialog is first shown.
                // APPLICATION_MODAL blocks input to every other window of the application until
                // the alert is closed.
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.showAndWait();
                
            } catch (Exception e) {
                logger.error("Error showing save error dialog", e);
                // Fallback to simple alert
                Alert fallbackAlert = new Alert(Alert.AlertType.ERROR, contentMessage);
                fallbackAlert.setTitle(title);
                fallbackAlert.setHeaderText(headerMessage);
                fallbackAlert.showAndWait();
            }
        });
    }
    
    /**
     * Show enhanced success dialog that disappears quickly
     */
    private void showSaveSuccessDialog(String title, String message) {
        // Builds a non-modal information alert with no visible OK button. After 2.5 s
        // fadeOutSuccessDialog fades it over 500 ms, closes it and loads the main view. On any
        // exception a blocking confirmation is shown instead and the navigation happens right
        // away.
        javafx.application.Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                
                // Set enhanced dialog properties
                alert.getDialogPane().setPrefWidth(400);
                alert.initOwner(currentStage);
                alert.initModality(Modality.NONE);
                
                // Style for better appearance
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #f8fff9; " + // Light green background
                    "-fx-border-color: #28a745; " +     // Green border
                    "-fx-border-width: 2px; " +
                    "-fx-border-radius: 12px; " +
                    "-fx-background-radius: 12px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                );
                
                // Style header with green color for success
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #28a745; " + // Green text for success
                        "-fx-padding: 15px;"
                    );
                }
                
                // Add success icon with green color
                Label successLabel = new Label("✅");
                successLabel.setStyle(
                    "-fx-font-size: 48px; " +
                    "-fx-text-fill: #28a745; " +
                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);"
                );
                alert.setGraphic(successLabel);

                // Hide the OK button for automatic closing
                dialogPane.lookupButton(ButtonType.OK).setVisible(false);
                
                alert.show();
                
                // Follow-up handler after 2.5 seconds
                Timeline timeline = new Timeline(
                    new KeyFrame(Duration.seconds(2.5), e -> fadeOutSuccessDialog(dialogPane, alert, e))
                );
                timeline.play();
                
            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                showConfirmation("نجاح", "تم حفظ الدعوى بنجاح.");
                navigateToPreviousScreen();
            }
        });
    }
    
    /**
     * A blocking information alert with a single OK button and no header text.
     */
    private void showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Navigate back to the previous screen.
     */
    private void navigateToPreviousScreen() {
        // getResource with a relative name resolves main-view.fxml inside this class's package.
        // The view is loaded into a new Scene on the same stage. When the resource is missing, the
        // error is logged and the current screen stays.
        try {
            // Find the root view of the app, main-view.fxml
            java.net.URL mainViewUrl = getClass().getResource("main-view.fxml");
            if (mainViewUrl != null) {
                Parent mainView = FXMLLoader.load(mainViewUrl);
                Scene scene = new Scene(mainView);

                // Get the current stage and set the new scene
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                currentStage.setScene(scene);
            } else {
                logger.error("Could not find main-view.fxml to navigate back.");
            }
        } catch (IOException e) {
            logger.error("IOException while navigating to previous screen.", e);
        }
    }

    // Loads all related data of a lawsuit from the database
    private void loadRelatedDataFromDatabase(int lawsuitId) {
        // Each list is replaced only when its DAO call returns non-null. The calls run one after
        // another, so an SQLException leaves earlier lists loaded and later ones unchanged; the
        // error is only logged. Police reports, investigations and experts are fetched by case id,
        // the others by lawsuit id, all with the same number.
        try {
            List<JudicialSession> loadedSessions = legalDAO.getSessionsByLawsuitId(lawsuitId);
            if (loadedSessions != null) {
                judicialSessions.setAll(loadedSessions);
            }
            List<PoliceReport> loadedReports = legalDAO.getPoliceReportsByCaseId(lawsuitId);
            if (loadedReports != null) {
                policeReports.setAll(loadedReports);
            }
            List<ExecutionProcedure> loadedProcedures = legalDAO.getExecutionProceduresByLawsuitId(lawsuitId);
            if (loadedProcedures != null) {
                executionProcedures.setAll(loadedProcedures);
            }
            List<AdministrativeTask> loadedTasks = legalDAO.getAdministrativeTasksByLawsuitId(lawsuitId);
            if (loadedTasks != null) {
                administrativeTasks.setAll(loadedTasks);
            }
            List<ProsecutionInvestigation> loadedInvestigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuitId);
            if (loadedInvestigations != null) {
                prosecutionInvestigations.setAll(loadedInvestigations);
            }
            List<Expert> loadedExperts = legalDAO.getExpertsByCaseId(lawsuitId);
            if (loadedExperts != null) {
                experts.setAll(loadedExperts);
            }
            List<Judgment> loadedJudgments = legalDAO.getJudgmentsByLawsuitId(lawsuitId);
            if (loadedJudgments != null) {
                judgments.setAll(loadedJudgments);
            }

        } catch (SQLException e) {
            logger.error("Failed to load related data for lawsuit ID: {}", lawsuitId, e);
        }
    }



    /**
     * An item that already has a database id (one of a stored lawsuit's items) is deleted from the
     * database before it leaves its list; otherwise its row stays and comes back the next time the
     * lawsuit's items are loaded. Returns false, after telling the user, if that delete fails, and
     * the item then stays in its list.
     */
    private boolean deleteStoredItem(Object item) {
        try {
            // Pattern matching picks the DAO delete that matches the item's type. An item with an
            // id of zero or less, or of any other type, falls through without a database call and
            // counts as deleted.
            if (item instanceof JudicialSession s && s.getId() > 0) {
                legalDAO.deleteSession(s.getId());
            } else if (item instanceof PoliceReport r && r.getId() > 0) {
                legalDAO.deletePoliceReport(r.getId());
            } else if (item instanceof ExecutionProcedure p && p.getId() > 0) {
                legalDAO.deleteExecutionProcedure(p.getId());
            } else if (item instanceof AdministrativeTask t && t.getId() > 0) {
                legalDAO.deleteAdministrativeTask(t.getId());
            } else if (item instanceof ProsecutionInvestigation i && i.getId() > 0) {
                legalDAO.deleteProsecutionInvestigation(i.getId());
            } else if (item instanceof Expert x && x.getId() > 0) {
                legalDAO.deleteExpert(x.getId());
            } else if (item instanceof Judgment j && j.getId() > 0) {
                legalDAO.deleteJudgment(j.getId());
            }
            return true;
        } catch (SQLException e) {
            logger.error("Failed to delete a stored related item of the lawsuit", e);
            showNotification("تعذر الحذف من قاعدة البيانات", "#dc3545");
            return false;
        }
    }

    // === ملخص جانبي محسن ===

    private void populateSummarySidebar() {
        // Called from initialize, before setInitializationData, so at this point it draws dashes
        // and the empty litigants card.
        updateClientSidebar();
        updateLitigantsSidebar();
    }

    // === معالجات الأحداث ===

    @FXML
    private void handleSave() {
        // إظهار مؤشر التحميل
        showSaveProgress(true);
        // The button is disabled and relabelled before the background task starts. Both the
        // success and the error callbacks restore it, so a second save cannot be started from the
        // button while one is running.
        if (saveButton != null) {
            saveButton.setDisable(true);
        }

        BackgroundTask.ofRunnable(() -> {
                    try {
                        performSaveOperation();
                    } catch (Exception e) {
                        // A checked exception is wrapped so the lambda fits the runnable. The
                        // error callback unwraps one level through getCause to pick between the
                        // database and the system error titles.
                        throw new RuntimeException(e);
                    }
                }).named("حفظ بيانات الدعوى")
                .onSuccess(v -> {
                    showSaveProgress(false);
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }
                    showSaveSuccessDialog("نجح الحفظ", "تم حفظ بيانات الدعوى بنجاح.");
                })
                .onError(e -> {
                    showSaveProgress(false);
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }
                    // For example, a RuntimeException wrapping an SQLException gives the database
                    // error title and the SQL message. An exception with no cause is used as it
                    // is.
                    Throwable exception = e.getCause() != null ? e.getCause() : e;
                    String errorTitle = (exception instanceof SQLException) ? "خطأ في قاعدة البيانات" : "خطأ في النظام";
                    showSaveErrorDialog(errorTitle, "فشل حفظ الدعوى", exception.getMessage());
                    logger.error("Failed to save lawsuit related items", exception);
                })
                .run();
    }

    /**
     * Performs the actual save operation in a background thread.
     * Saves the case through the session's builder, then the related data
     * (sessions, reports, etc.) with their attachments.
     */
    private void performSaveOperation() throws Exception {
        // Get the builder from the session manager, which holds all the case data
        SessionManager sessionManager = SessionManager.getInstance();
        // The builder comes from SessionManager, not from the builder field. Without a current
        // builder the save fails before anything is written, and handleSave's error callback
        // reports it.
        LawsuitBuilder builder = sessionManager.getCurrentBuilder();

        if (builder == null) {
            throw new IllegalStateException("No active session found. Cannot save.");
        }

        // Make sure the lawsuit object is built from the builder
        if (currentLawsuit == null) {
            // When no lawsuit exists yet, one is built from the builder. An existing one keeps its
            // fields and only receives the id returned by saveToDatabase.
            currentLawsuit = builder.build();
        }

        // The id returned here is given to every related item below, whether it is inserted or
        // updated.
        int lawsuitId = builder.saveToDatabase();
        currentLawsuit.setId(lawsuitId);

        // Get the ID of the first stage for saving related data later.
        int firstStageId = 0;
        // firstStageId stays 0 when the builder has no stages; items without a stage then keep
        // their own stage id unchanged.
        if (builder.getLitigationStages() != null && !builder.getLitigationStages().isEmpty()) {
            firstStageId = builder.getLitigationStages().get(0).getId();
        }

       // Each item is saved in its own try block, so one SQLException is logged and the rest
       // still go through. If any item failed, the run ends with an error. The lawsuit row exists
       // by then, so the session is cleared either way; a second save would insert it again.
       try {
           saveRelatedLists(lawsuitId, firstStageId);
       } finally {
           sessionManager.cancelCurrentSession();
       }

        // Update the global reference to the newly saved lawsuit
        CommonObjects.currentLawsuit = currentLawsuit;
    }

    // --- الدوال المساعدة الجديدة في الخلفية ---

    /**
     * Saves all lists of related data (sessions, reports, etc.) to the database.
     * This method also handles saving the associated file attachments.
     *
     * @param lawsuitId   The ID of the newly saved lawsuit.
     * @param firstStageId The ID of the first litigation stage.
     */
    private void saveRelatedLists(int lawsuitId, int firstStageId) {
        // Save each list individually with proper error handling
        boolean anyItemFailed = false;

        // Sessions are the one type whose lawsuit id is passed to addSession as an argument
        // instead of being set on the object first; an update leaves their lawsuit id as it was.
        if (judicialSessions != null && !judicialSessions.isEmpty()) {
            for (JudicialSession session : judicialSessions) {
                try {
                    // Ensure the session is linked to the correct stage if it's not already
                    if (session.getStageId() <= 0 && firstStageId > 0) {
                        // A stage id of zero or less is replaced by the first stage's id, and only
                        // when such a stage exists; every other type below uses the same rule.
                        session.setStageId(firstStageId);
                    }
                    // Sessions that already have an id are updated; new ones go through addSession.
                    // The attachment call below reads session.getId() after this call.
                    if (session.getId() > 0) {
                        legalDAO.updateSession(session);
                    } else {
                        legalDAO.addSession(session, lawsuitId);
                    }

                    // Handle file attachments for the session
                    if (!session.getPendingAttachments().isEmpty() || !session.getPendingDeletedAttachments().isEmpty()) {
                        // The attachment lists are cleared only after saveAttachmentsForEntity
                        // returns. If it throws, the clear lines are skipped and the lists stay
                        // pending for the next save. The "SESSION" tag names the owning entity
                        // type.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, session.getPendingAttachments(), session.getPendingDeletedAttachments(), "SESSION", session.getId(), lawsuitId, session.getStageId());
                        session.getPendingAttachments().clear();
                        session.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            // The logged count is the size of the list, so it includes any sessions whose save
            // failed above.
            logger.info("Saved {} judicial sessions for lawsuit ID: {}", judicialSessions.size(), lawsuitId);
        }

        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    // Police reports, like every remaining type, get the lawsuit id set on the
                    // object before it is added or updated.
                    report.setCaseId(lawsuitId);
                    if (report.getStageId() <= 0 && firstStageId > 0) {
                        report.setStageId(firstStageId);
                    }
                    // Save or update report to get its ID
                    if (report.getId() > 0) {
                        legalDAO.updatePoliceReport(report);
                    } else {
                        legalDAO.addPoliceReport(report);
                    }

                    // Handle file attachments for the police report
                    if (!report.getPendingAttachments().isEmpty() || !report.getPendingDeletedAttachments().isEmpty()) {
                        // Police report attachments also receive the report number as an extra
                        // argument, which the other types do not pass.
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, report.getPendingAttachments(), report.getPendingDeletedAttachments(), "POLICE_REPORT", report.getId(), lawsuitId, report.getStageId(), report.getReportNumber());
                        report.getPendingAttachments().clear();
                        report.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }

        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (ExecutionProcedure proc : executionProcedures) {
                try {
                    proc.setLawsuitId(lawsuitId);
                    if (proc.getStageId() <= 0 && firstStageId > 0) {
                        proc.setStageId(firstStageId);
                    }
                    // Save or update the procedure
                    if (proc.getId() > 0) {
                        legalDAO.updateExecutionProcedure(proc);
                    } else {
                        legalDAO.addExecutionProcedure(proc);
                    }

                    // Handle file attachments for the execution procedure
                    if (!proc.getPendingAttachments().isEmpty() || !proc.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, proc.getPendingAttachments(), proc.getPendingDeletedAttachments(), "EXECUTION", proc.getId(), lawsuitId, proc.getStageId());
                        proc.getPendingAttachments().clear();
                        proc.getPendingDeletedAttachments().clear();
                    }

                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }

        if (administrativeTasks != null && !administrativeTasks.isEmpty()) {
            for (AdministrativeTask task : administrativeTasks) {
                try {
                    task.setLawsuitId(lawsuitId);
                    if (task.getStageId() <= 0 && firstStageId > 0) {
                        task.setStageId(firstStageId);
                    }
                    // A task whose client id is exactly zero takes the current client's id; any
                    // other value, including a negative one, is kept.
                    if(task.getClientId() == 0 && client != null){
                        task.setClientId(client.getId());
                    }
                    // Save or update task
                    if (task.getId() > 0) {
                        legalDAO.updateAdministrativeTask(task);
                    } else {
                        legalDAO.addAdministrativeTask(task);
                    }

                    // Handle file attachments for the administrative task
                    if (!task.getPendingAttachments().isEmpty() || !task.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, task.getPendingAttachments(), task.getPendingDeletedAttachments(), "TASK", task.getId(), lawsuitId, task.getStageId());
                        task.getPendingAttachments().clear();
                        task.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", administrativeTasks.size(), lawsuitId);
        }

        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    investigation.setCaseId(lawsuitId);
                    if (investigation.getStageId() <= 0 && firstStageId > 0) {
                        investigation.setStageId(firstStageId);
                    }
                    // Save or update investigation
                    if (investigation.getId() > 0) {
                        legalDAO.updateProsecutionInvestigation(investigation);
                    } else {
                        legalDAO.addProsecutionInvestigation(investigation);
                    }

                    // Handle file attachments for the prosecution investigation
                    if (!investigation.getPendingAttachments().isEmpty() || !investigation.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, investigation.getPendingAttachments(), investigation.getPendingDeletedAttachments(), "INVESTIGATION", investigation.getId(), lawsuitId, investigation.getStageId());
                        investigation.getPendingAttachments().clear();
                        investigation.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}", prosecutionInvestigations.size(), lawsuitId);
        }

        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    expert.setCaseId(lawsuitId);
                    if (expert.getStageId() <= 0 && firstStageId > 0) {
                        expert.setStageId(firstStageId);
                    }
                    // Save or update expert
                    if (expert.getId() > 0) {
                        legalDAO.updateExpert(expert);
                    } else {
                        legalDAO.addExpert(expert);
                    }

                    // Handle file attachments for the expert
                    if (!expert.getPendingAttachments().isEmpty() || !expert.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, expert.getPendingAttachments(), expert.getPendingDeletedAttachments(), "EXPERT", expert.getId(), lawsuitId, expert.getStageId());
                        expert.getPendingAttachments().clear();
                        expert.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }

        if (judgments != null && !judgments.isEmpty()) {
            for (Judgment judgment : judgments) {
                try {
                    judgment.setLawsuitId(lawsuitId);
                    if (judgment.getStageId() <= 0 && firstStageId > 0) {
                        judgment.setStageId(firstStageId);
                    }
                    // Save or update judgment
                    if (judgment.getId() > 0) {
                        legalDAO.updateJudgment(judgment);
                    } else {
                        legalDAO.addJudgment(judgment);
                    }

                    // Handle file attachments for the judgment
                    if (!judgment.getPendingAttachments().isEmpty() || !judgment.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, judgment.getPendingAttachments(), judgment.getPendingDeletedAttachments(), "JUDGMENT", judgment.getId(), lawsuitId, judgment.getStageId());
                        judgment.getPendingAttachments().clear();
                        judgment.getPendingDeletedAttachments().clear();

                    }

                } catch (SQLException e) {
                    logger.error("Failed to save judgment for lawsuit ID: {}", lawsuitId, e);
                    anyItemFailed = true;
                }
            }
            logger.info("Saved {} judgments for lawsuit ID: {}", judgments.size(), lawsuitId);
        }

        // Thrown only after every list has been attempted. performSaveOperation's finally block
        // has still cancelled the session, and handleSave's error callback shows this message.
        if (anyItemFailed) {
            throw new IllegalStateException("تعذر حفظ بعض البيانات المرتبطة بالدعوى.");
        }
    }


    @FXML
    private void resetForm() {
        // Cancel the current session instead of resetting working data
        SessionManager sessionManager = SessionManager.getInstance();
        // Bound to Escape as well as to the FXML action. It ends the session and empties all seven
        // lists and their cards without asking first. Nothing already stored in the database is
        // deleted, and the client and litigants sidebar is left as it is.
        sessionManager.cancelCurrentSession();

        judicialSessions.clear();
        executionProcedures.clear();
        policeReports.clear();
        administrativeTasks.clear();
        prosecutionInvestigations.clear();
        experts.clear();
        judgments.clear();

        updateEnhancedSessionsDisplay();
        updateEnhancedExecutionProceduresDisplay();
        updateEnhancedPoliceReportsDisplay();
        updateEnhancedAdminTasksDisplay();
        updateEnhancedProsecutionInvestigationsDisplay();
        updateEnhancedExpertsDisplay();
        updateEnhancedJudgmentsDisplay();
    }

    /**
     * Handles navigation back to the stages screen.
     */
    @FXML
    private void navigateBack() {
        // Hands the same lawsuit, client, litigants and builder field back to the stages screen
        // and swaps the scene on the same stage. The item lists of this screen are not passed
        // along.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            Parent root = loader.load();

            // Get the controller of the previous screen to pass data back
            AddLawsuitStagesController controller = loader.getController();
            controller.setInitializationData(currentLawsuit, client, litigants, builder);

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene newScene = new Scene(root);
            currentStage.setScene(newScene);
            currentStage.setTitle("إنشاء دعوى - الخطوة 2: درجات التقاضي");

        } catch (IOException e) {
            logger.error("Failed to load add-lawsuit-basic-info.fxml", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في النظام");
            alert.setContentText("تعذر العودة إلى الشاشة السابقة.");
            alert.showAndWait();
        }
    }


    // === الدوال المساعدة ===

    /**
     * Shows or hides the save progress indicator.
     * @param show True to show the indicator, false to hide.
     */
    private void showSaveProgress(boolean show) {
        // Only the button label changes here; disabling and enabling the button is done by
        // handleSave itself.
        if (saveButton != null) {
            saveButton.setText(show ? "جاري الحفظ..." : "حفظ القضية");
        }
    }

    
    /**
     * Runs only when the hide fade has finished. Making the overlay unmanaged removes it from
     * layout as well as hiding it, and the form inside is dropped.
     */
    private void onOverlayHideAction(ActionEvent e) {
        // Hide the overlay and clear its content
        formOverlayContainer.setVisible(false);
        formOverlayContainer.setManaged(false);
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
        }
    }
    
    private void onOverlayBackgroundClicked(MouseEvent event) {
        // Only close if clicking on the background overlay itself, not the dialog content
        if (event.getTarget() == formOverlayContainer) {
            hideFormOverlay();
        }
    }

    
    /**
     * Relies on finding the exact declaration text that applyEmptyCardGradient appended, so any
     * change to one of the two strings must be mirrored in the other.
     */
    private static void restoreEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Swap the hover gradient when mouse leaves empty state card
        emptyCard.setStyle(emptyCard.getStyle()
            .replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);", 
                    "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    /**
     * Appends instead of replacing, so the hover gradient comes after the original declaration in
     * the inline style string.
     */
    private static void applyEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Apply light gradient when hovering over empty state card
        emptyCard.setStyle(emptyCard.getStyle() + 
            "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    
    /**
     * Asks first. The judgment leaves the list only when deleteStoredItem succeeds, which for a
     * stored judgment means its row was deleted.
     */
    private void onCompactJudgmentDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting judgment
        showDeleteConfirmationDialog("حذف الحكم", "هل أنت متأكد من حذف هذا الحكم؟",
                        () -> {
                            if (!deleteStoredItem(judgments.get(index))) return;
                            judgments.remove(index);
                            updateEnhancedJudgmentsDisplay();
                            showNotification("تم حذف الحكم بنجاح", "#dc3545");
                        });
    }

    
    private void onCompactJudgmentEditClicked(Judgment judgment, int index, ActionEvent e) {
        // Open dialog to edit judgment details
        openJudgmentDialog(judgment, index);
    }

    
    /**
     * After confirmation the expert is removed from the database when it has an id, and only then
     * from the list, followed by a redraw.
     */
    private void onCompactExpertDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting expert
        showDeleteConfirmationDialog("حذف الخبير", "هل أنت متأكد من حذف هذا الخبير؟",
                        () -> {
                            if (!deleteStoredItem(experts.get(index))) return;
                            experts.remove(index);
                            updateEnhancedExpertsDisplay();
                            showNotification("تم حذف الخبير بنجاح", "#dc3545");
                        });
    }

    
    private void onCompactExpertEditClicked(Expert expert, int index, ActionEvent e) {
        // Open dialog to edit expert details
        openExpertDialog(expert, index);
    }

    
    /**
     * Same confirmation and removal steps as the compact investigation delete handler below.
     */
    private void onEnhancedProsecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting investigation
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟",
                        () -> {
                            if (!deleteStoredItem(prosecutionInvestigations.get(index))) return;
                            prosecutionInvestigations.remove(index);
                            updateEnhancedProsecutionInvestigationsDisplay();
                            showNotification("تم حذف التحقيق بنجاح", "#dc3545");
                        });
    }

    private void onEnhancedProsecutionEditClicked(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // Open dialog to edit investigation details
        openProsecutionInvestigationDialog(investigation, index);
    }

    
    /**
     * After confirmation the stored row, if any, is deleted first; a database failure keeps the
     * investigation in the list.
     */
    private void onCompactProsecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting investigation
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟",
                () -> {
                    if (!deleteStoredItem(prosecutionInvestigations.get(index))) return;
                    prosecutionInvestigations.remove(index);
                    updateEnhancedProsecutionInvestigationsDisplay();
                    showNotification("تم حذف التحقيق بنجاح", "#dc3545");
                });
    }

    
    private void onCompactProsecutionEditClicked(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // Open dialog to edit investigation details
        openProsecutionInvestigationDialog(investigation, index);
    }

    
    /**
     * After confirmation, deleteStoredItem must succeed before the task leaves the list and the
     * section is redrawn.
     */
    private void onEnhancedAdminTaskDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting task
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟",
                        () -> {
                            if (!deleteStoredItem(administrativeTasks.get(index))) return;
                            administrativeTasks.remove(index);
                            updateEnhancedAdminTasksDisplay();
                            showNotification("تم حذف المهمة بنجاح", "#dc3545");
                        });
    }

    private void onEnhancedAdminTaskEditClicked(AdministrativeTask task, int index, ActionEvent e) {
        // Open dialog to edit task details
        openAdministrativeTaskDialog(task, index);
    }

    
    /**
     * Same steps as the enhanced task delete handler: confirm, delete the stored row, then remove
     * and redraw.
     */
    private void onCompactAdminTaskDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting task
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟",
                        () -> {
                            if (!deleteStoredItem(administrativeTasks.get(index))) return;
                            administrativeTasks.remove(index);
                            updateEnhancedAdminTasksDisplay();
                            showNotification("تم حذف المهمة بنجاح", "#dc3545");
                        });
    }

    private void onCompactAdminTaskEditClicked(AdministrativeTask task, int index, ActionEvent e) {
        // Open dialog to edit task details
        openAdministrativeTaskDialog(task, index);
    }

    
    /**
     * After confirmation a stored report is deleted from the database before it leaves the list; a
     * failure stops the removal.
     */
    private void onEnhancedPoliceReportDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting police report
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟",
                        () -> {
                            if (!deleteStoredItem(policeReports.get(index))) return;
                            policeReports.remove(index);
                            updateEnhancedPoliceReportsDisplay();
                            showNotification("تم حذف المحضر بنجاح", "#dc3545");
                        });
    }

    private void onEnhancedPoliceReportEditClicked(PoliceReport report, int index, ActionEvent e) {
        // Open form to edit police report details
        showPoliceReportForm(report, index);
    }

    
    /**
     * The transition has no start value, so it animates from whatever scale the badge currently
     * has back to 1.0; an interrupted enter animation reverses smoothly.
     */
    private static void onSectionHeaderHoverExit(StackPane countBadge, MouseEvent e) {
        // Scale back count badge when mouse exits section header
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.0);
        scale.setToY(1.0);
        scale.play();
    }

    private static void onSectionHeaderHoverEnter(StackPane countBadge, MouseEvent e) {
        // Scale up count badge on hover for visual feedback
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.1);
        scale.setToY(1.1);
        scale.play();
    }

    
    /**
     * Used by the compact report card. After confirmation the report is removed only when
     * deleteStoredItem returns true.
     */
    private void onCompactPoliceReportDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting police report
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟",
                        () -> {
                            if (!deleteStoredItem(policeReports.get(index))) return;
                            policeReports.remove(index);
                            updateEnhancedPoliceReportsDisplay();
                            showNotification("تم حذف المحضر بنجاح", "#dc3545");
                        });
    }

    private void onCompactPoliceReportEditClicked(PoliceReport report, int index, ActionEvent e) {
        // Open form to edit police report details
        showPoliceReportForm(report, index);
    }

    
    /**
     * ScaleTransition scales around the card's centre, so returning to 1.0 shrinks it evenly from
     * all sides.
     */
    private static void onExecutionCardHoverExit(VBox card, MouseEvent e) {
        // Scale back execution card when mouse exits
        ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), card);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.play();
    }

    /**
     * A scale of 1.02 makes the card 2% larger in each direction around its centre.
     */
    private static void onExecutionCardHoverEnter(VBox card, MouseEvent e) {
        // Scale up execution card on hover
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), card);
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    
    /**
     * Uses showDeleteConfirmation, not showDeleteConfirmationDialog. deleteExecutionProcedure
     * checks the index against the list again before anything is deleted.
     */
    private void onEnhancedExecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting execution procedure
        showDeleteConfirmation("حذف طلب التنفيذ", 
                              "هل تريد حذف طلب التنفيذ هذا؟", 
                              () -> deleteExecutionProcedure(index));
    }

    private void onEnhancedExecutionEditClicked(int index, ActionEvent e) {
        // Open dialog to edit execution procedure
        editExecutionProcedure(index);
    }

    
    /**
     * Static, so the finished sequence holds no reference to the controller; the label is removed
     * from the same root it was added to.
     */
    private static void onTemporaryNotificationDismissed(BorderPane root, Label notification, ActionEvent e) {
        // Remove temporary notification from view
        root.getChildren().remove(notification);
    }

    
    /**
     * Same confirmation and delete path as the enhanced execution delete handler, used by the
     * compact card.
     */
    private void onCompactExecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting execution procedure
        showDeleteConfirmation("حذف طلب التنفيذ", 
            "هل تريد حذف طلب التنفيذ هذا؟",
            () -> deleteExecutionProcedure(index));
    }

    private void onCompactExecutionEditClicked(int index, ActionEvent e) {
        // Open dialog to edit execution procedure
        editExecutionProcedure(index);
    }

    
    /**
     * Swaps the appended light background back to white by text replacement, then animates the
     * scale back to normal.
     */
    private static void onSessionCardHoverExit(HBox card, MouseEvent e) {
        // Revert to white background and scale back when mouse exits
        card.setStyle(card.getStyle().replace("-fx-background-color: #f8f9fa;", "-fx-background-color: white;"));
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.0);
        scale.setToY(1.0);
        scale.play();
    }

    private static void onSessionCardHoverEnter(HBox card, MouseEvent e) {
        // Apply light background and scale up on hover for visual feedback
        card.setStyle(card.getStyle() + "-fx-background-color: #f8f9fa;");
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.02);
        scale.setToY(1.02);
        scale.play();
    }

    
    /**
     * The confirmation text includes the session date, two-digit day and month and four-digit
     * year, or nothing when the date is null.
     */
    private void onEnhancedSessionDeleteClicked(JudicialSession session, int index, ActionEvent e) {
        // Show confirmation dialog before deleting judicial session
        showDeleteConfirmationDialog("حذف الجلسة", 
            "هل أنت متأكد من حذف جلسة " + (session.getDate() != null ? 
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "") + "؟",
            () -> {
                if (!deleteStoredItem(judicialSessions.get(index))) return;
                judicialSessions.remove(index);
                updateEnhancedSessionsDisplay();
                showNotification("تم حذف الجلسة بنجاح", "#dc3545");
            });
    }

    private void onEnhancedSessionEditClicked(JudicialSession session, int index, ActionEvent e) {
        // Open dialog to edit judicial session details
        openEnhancedSessionDialog(session, index);
    }

    
    /**
     * After confirmation a stored session is deleted from the database before its list entry is
     * removed.
     */
    private void onCompactSessionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting judicial session
        showDeleteConfirmationDialog("حذف الجلسة", "هل أنت متأكد من حذف هذه الجلسة؟",
                        () -> {
                            if (!deleteStoredItem(judicialSessions.get(index))) return;
                            judicialSessions.remove(index);
                            updateEnhancedSessionsDisplay();
                            showNotification("تم حذف الجلسة بنجاح", "#dc3545");
                        });
    }

    private void onCompactSessionEditClicked(JudicialSession session, int index, ActionEvent e) {
        // Open dialog to edit judicial session details
        openEnhancedSessionDialog(session, index);
    }

    
    /**
     * String.replace removes every occurrence, so this clears all copies of the opacity rule
     * appended on hover, even after several enters without an exit.
     */
    private static void onButtonHoverExit(Button button, MouseEvent e) {
        // Remove opacity effect from button (restore normal state)
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    /**
     * Pairs with onButtonHoverExit, which removes exactly this text, so both strings must stay
     * identical.
     */
    private static void onButtonHoverEnter(Button button, MouseEvent e) {
        // Apply opacity effect to button on hover for visual feedback
        button.setStyle(button.getStyle() + "-fx-opacity: 0.8;");
    }


    /**
     * Ctrl+S starts handleSave. Escape runs resetForm, which empties every list without asking.
     * Any other key passes through unhandled.
     */
    private void handleKeyboardShortcut(javafx.scene.input.KeyEvent event) {
        if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
            handleSave();
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            resetForm();
            event.consume();
        }
    }

    private static void closeNotificationStage(Stage notificationStage, ActionEvent e) {
        notificationStage.close();
    }

    /**
     * Runs when the one-second pause ends and starts the two-second fade created in
     * showNotification.
     */
    private static void playFadeOut(FadeTransition fadeOut, ActionEvent e) {
        fadeOut.play();
    }

    /**
     * Fades only the dialog pane. When the fade ends it closes the alert and replaces the scene
     * with the main view, which is how a successful save leaves this screen.
     */
    private void fadeOutSuccessDialog(DialogPane dialogPane, Alert alert, ActionEvent e) {
        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), dialogPane);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(finished -> {
            alert.close();
            navigateToPreviousScreen();
        });
        fadeOut.play();
    }

}
