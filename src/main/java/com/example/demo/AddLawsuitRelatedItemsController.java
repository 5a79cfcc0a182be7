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
import com.example.demo.utilities.LawsuitBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    /**
     * Working copies of the lawsuit's related items. Each one is edited in memory and drives the
     * matching list container below.
     */
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    private ObservableList<Judgment> judgments = FXCollections.observableArrayList();

    @FXML private VBox sessionsListContainer;
    @FXML private VBox executionProceduresListContainer;
    @FXML private VBox policeReportsListContainer;
    @FXML private VBox adminTasksListContainer;
    @FXML private VBox prosecutionInvestigationsListContainer;
    @FXML private VBox expertsListContainer;
    @FXML private VBox judgmentsListContainer;

    // Client details
    @FXML private Label clientNameDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private VBox litigantsCardsContainer;

    // Client additional info labels
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    @FXML private javafx.scene.layout.HBox clientEmailRow;
    @FXML private javafx.scene.layout.HBox clientAddressRow;

    // Buttons
    @FXML private Button backButton;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Unified form overlay
    @FXML private StackPane formOverlayContainer;
    @FXML private VBox formContentContainer;

    @FXML private ProgressBar progressBar;

    private Lawsuit currentLawsuit;
    private Client client;
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private LawsuitBuilder builder;

    /**
     * One DAO per controller, used only for saving sessions right away when the lawsuit already
     * exists.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Entry point after the FXML is loaded. It stores the lawsuit context, refreshes both sidebars
     * and, only for a lawsuit that already has a database id, pulls its related records.
     */
    public void setInitializationData(Lawsuit lawsuit, Client client, ObservableList<Litigant> litigants, LawsuitBuilder builder) {
        this.currentLawsuit = lawsuit;
        this.client = client;
        // A null litigant list becomes an empty observable list, so later code can iterate without
        // null checks.
        this.litigants = (litigants != null) ? litigants : FXCollections.observableArrayList();
        this.builder = builder;

        // Update client and litigants display
        updateClientSidebar();
        updateLitigantsSidebar();

        // Load related data (sessions, procedures) if lawsuit is saved in database
        if (lawsuit != null && lawsuit.getId() > 0) {
            loadRelatedDataFromDatabase(lawsuit.getId());
        }
    }

    /**
     * FXML calls this before setInitializationData. Anything it runs cannot rely on
     * currentLawsuit, client, litigants or builder being set yet.
     */
    @FXML
    public void initialize() {
        populateSummarySidebar();

        // Load cards asynchronously
        loadCardsAsynchronously();

        // Setup enhanced features
        setupKeyboardShortcuts();
    }

    /**
     * Builds a right-aligned row that puts the text first and the icon last, so the icon lands on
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

        // The text comes before the icon, so with CENTER_RIGHT alignment the icon sits at the
        // outer right.
        row.getChildren().addAll(textLabel, iconLabel);
        return row;
    }

    /**
     * Maps known status strings to badge colours. A null status shows the fallback label, and an
     * unknown status keeps the default gray.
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

        badge.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-padding: 4 10; -fx-background-radius: 15; " +
                        "-fx-font-size: 11px; -fx-font-weight: bold;", color
        ));

        return badge;
    }

    /**
     * The hover and exit handlers rebuild the whole style string. Any change to the base style has
     * to be repeated in all three format strings, or hovering will drop it.
     */
    private Button createStyledButton(String text, String color, String icon) {
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 12px; -fx-padding: 6 12; " +
                        "-fx-background-radius: 5; -fx-cursor: hand;", color
        ));

        // "%%" in String.format produces a literal "%". The result is "derive(<color>, -20%)", a
        // 20% darker shade while the mouse is over the button.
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
        openEnhancedSessionDialog(null, -1);
    }

    /**
     * A null session with editIndex -1 means add. Otherwise the session at editIndex is replaced
     * when the form is saved.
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

                    // The in-memory list is updated before any database write. If the write fails,
                    // the session still appears on the screen and is kept for the lawsuit save.
                    if (editIndex >= 0) {
                        judicialSessions.set(editIndex, session);
                    } else {
                        judicialSessions.add(session);
                    }
                    updateEnhancedSessionsDisplay();

                    // If lawsuit is already saved in database, save session immediately
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            session.setLawsuitId(currentLawsuit.getId());

                            // Check if this is a new session or an update
                            if (editIndex >= 0 && session.getId() > 0) {
                                // This is an update of an existing session
                                legalDAO.updateSession(session);
                            } else {
                                // This is a new session
                                legalDAO.addSession(session, currentLawsuit.getId());
                            }

                            showNotification("تم حفظ الجلسة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judicial session immediately", e);
                            showNotification("تم إضافة الجلسة محلياً - ستُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        // Lawsuit not saved yet - will be saved when main lawsuit is saved
                        showNotification("ستُحفظ الجلسة في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    // The overlay closes on both the saved and the failed-database paths.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(sessionForm);

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج الجلسة القضائية.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية", e.getMessage());
        }
    }

    /**
     * Rebuilds the session list from scratch on every change, so card indices always match the
     * list positions at the time of drawing.
     */
    private void updateEnhancedSessionsDisplay() {
        // The container can be null when the FXML does not define it. In that case rendering is
        // skipped.
        if (sessionsListContainer == null) return;

        sessionsListContainer.getChildren().clear();

        // An empty list leaves the container blank, with no header at all.
        if (judicialSessions.isEmpty()) {
            return;
        }

        // Compact header
        HBox header = createCompactSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(header);

        // Add cards with compact design
        for (int i = 0; i < judicialSessions.size(); i++) {
            JudicialSession session = judicialSessions.get(i);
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
     * Compact card: date, edit and delete in the header, then judge and next-session date only
     * when they are present.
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
        // The spacer absorbs the free width, which pushes the actions box to the far side of the
        // date.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Actions box
        HBox actions = new HBox(5);

        // Small edit button
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        // Editing passes the captured index, so the form's result replaces that slot.
        editBtn.setOnAction(e -> openEnhancedSessionDialog(session, index));

        // Small delete button
        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> {
            // Removal uses the index captured when the card was built. The redraw that follows
            // rebuilds every card with fresh indices.
            judicialSessions.remove(index);
            updateEnhancedSessionsDisplay();
            showNotification("تم حذف الجلسة", "#dc3545");
        });

        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(dateLabel, spacer, actions);

        // Details section
        VBox details = new VBox(4);

        // The judge row is skipped for both null and empty strings.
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
     * Larger card variant that shows a 1-based number, a decision preview and hover styling. Its
     * buttons call the same edit and delete flow as the compact card.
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
        // The index is zero-based, so the first session is shown as 1.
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
            // The decision is cut to 50 characters plus "...". An 80-character decision shows its
            // first 50 characters followed by "...", 53 characters in all. Decisions of 50
            // characters or fewer are shown whole.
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

        // Mouse exit restores the exact base style set above. The two strings have to stay
        // identical.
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
        openExecutionProcedureDialog(null, -1);
    }

    /**
     * Same add/edit pattern as sessions, except that procedures are never written to the database
     * here. They stay only in executionProcedures.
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

                    // A non-negative editIndex replaces the existing entry. Otherwise the
                    // procedure is appended.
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

    private void editExecutionProcedure(int index) {
        // Out-of-range indices are ignored silently, so no dialog opens for a stale position.
        if (index >= 0 && index < executionProcedures.size()) {
            ExecutionProcedure procedure = executionProcedures.get(index);
            openExecutionProcedureDialog(procedure, index);
        }
    }

}
