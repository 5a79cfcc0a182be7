package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for adding lawsuit information
 */
public class AddLawsuitController {
    @FXML
    private VBox adminTasksListContainer;
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);
    @FXML
    private VBox sessionsListContainer;
    @FXML
    private VBox executionProceduresListContainer;
    @FXML
    private Button saveButton;

    /**
     * Create enhanced empty state card
     */
    private VBox createEmptyStateCard(String title, String subtitle) {
        VBox emptyCard = new VBox(15);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setPadding(new Insets(40));
        emptyCard.getStyleClass().add("empty-state-card-enhanced");

        // Gradient background with dashed border
        emptyCard.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff); " +
            "-fx-border-color: #e9ecef; " +
            "-fx-border-width: 2; " +
            "-fx-border-style: dashed; " +
            "-fx-border-radius: 15; " +
            "-fx-background-radius: 15;"
        );

        // Icon with animation
        Label icon = new Label("📋");
        icon.setStyle("-fx-font-size: 48px; -fx-opacity: 0.6;");

        // Add floating animation
        Timeline iconAnimation = new Timeline(
            new KeyFrame(javafx.util.Duration.ZERO, new KeyValue(icon.translateYProperty(), 0)),
            new KeyFrame(javafx.util.Duration.seconds(2), new KeyValue(icon.translateYProperty(), -10)),
            new KeyFrame(javafx.util.Duration.seconds(4), new KeyValue(icon.translateYProperty(), 0))
        );
        // The float animation repeats forever (0 to -10 px over 2 s, then back by 4 s) and is
        // never stopped here, so it keeps running after the card is cleared from its container.
        iconAnimation.setCycleCount(Timeline.INDEFINITE);
        iconAnimation.play();

        // Title
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #6c757d;");

        // Subtitle
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #adb5bd; -fx-text-alignment: center;");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(300);

        emptyCard.getChildren().addAll(icon, titleLabel, subtitleLabel);

        // Add hover effect
        emptyCard.setOnMouseEntered(e -> _lambda$createEmptyStateCard$19(emptyCard, e));

        emptyCard.setOnMouseExited(e -> _lambda$createEmptyStateCard$20(emptyCard, e));

        return emptyCard;
    }

    /**
     * Setup keyboard shortcuts for better UX
     */
    private void setupKeyboardShortcuts() {
        // The shortcuts are bound only when the button is already attached to a scene; called
        // earlier, it does nothing.
        if (saveButton.getScene() != null) {
            // setOnKeyPressed replaces any key handler already set on the scene, so only one such
            // handler is active at a time.
            saveButton.getScene().setOnKeyPressed(event -> _lambda$setupKeyboardShortcuts$21(event));
        }
    }

    /**
     * Update administrative tasks display with enhanced design using AdminTaskCard component
     */
    private void updateEnhancedAdminTasksDisplay() {
        // If the container was not injected from FXML, nothing is rendered and no exception is
        // raised.
        if (adminTasksListContainer == null) return;

        // Clearing first makes the method a full rebuild; calling it repeatedly does not duplicate
        // the header or the cards.
        adminTasksListContainer.getChildren().clear();

        // Create enhanced section header
        HBox header = createEnhancedSectionHeader("المهام الإدارية", administrativeTasks.size());
        // The header is added even when the list is empty, showing a count of 0, and unlike
        // sessions and procedures no empty-state card is shown for tasks.
        adminTasksListContainer.getChildren().add(header);

        // With no tasks the method returns before the tasks container is created, so the container
        // never holds an empty VBox.
        if (administrativeTasks.isEmpty()) {
            return;
        }

        // Create tasks container
        VBox tasksContainer = new VBox(15);
        tasksContainer.getStyleClass().add("admin-tasks-container");

        // Add enhanced admin task cards using the new FXML component
        for (int i = 0; i < administrativeTasks.size(); i++) {
            try {
                // Load the admin task card FXML
                FXMLLoader cardLoader = new FXMLLoader(getClass().getResource("/com/example/demo/admin-task-card.fxml"));
                Node taskCard = cardLoader.load();

                // Get the controller and set up the card
                AdminTaskCardController cardController = cardLoader.getController();
                cardController.setAdministrativeTask(administrativeTasks.get(i), i);

                // Set up callback for card actions
                int index = i;
                cardController.setCallback(new AdminTaskCardController.TaskActionCallback() {
                    @Override
                    public void onEdit(AdministrativeTask task, int taskIndex) {
                        // Open edit dialog
                        openAdministrativeTaskDialog(task, taskIndex);
                    }

                    @Override
                    public void onDelete(int taskIndex) {
                        // Remove task and update display
                        administrativeTasks.remove(taskIndex);
                        updateEnhancedAdminTasksDisplay();
                        showNotification("تم حذف المهمة الإدارية بنجاح", "#dc3545");
                    }

                    @Override
                    public void onMarkComplete(AdministrativeTask task, int taskIndex) {
                        // Store the updated task
                        administrativeTasks.set(taskIndex, task);
                        showNotification("تم تحديد المهمة كمكتملة", "#28a745");
                    }

                    @Override
                    public void onStatusChange(AdministrativeTask task, int taskIndex, String newStatus) {
                        // Update task status
                        task.setStatus(newStatus);
                        // The status is changed on the task object before it is stored back, so
                        // the stored entry and the task passed in are the same object.
                        administrativeTasks.set(taskIndex, task);
                        showNotification("تم تحديث حالة المهمة", "#17a2b8");
                    }
                });

                tasksContainer.getChildren().add(taskCard);

                // Play entrance animation after a delay
                Platform.runLater(() -> {
                    try {
                        // Thread.sleep runs inside Platform.runLater, so it blocks the JavaFX
                        // application thread for 200 ms per card; with n tasks the UI freezes for
                        // about n × 200 ms, for example 1 second for 5 cards, before the last
                        // entrance animation starts.
                        Thread.sleep(200);
                        cardController.playEntranceAnimation();
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag keeps the interruption visible to later
                        // code on this thread instead of silently discarding it.
                        Thread.currentThread().interrupt();
                    }
                });

            } catch (Exception e) {
                logger.error("Failed to create admin task card for index " + i, e);
                // Fallback to enhanced card if FXML fails
                Node fallbackCard = createEnhancedAdminTaskCard(administrativeTasks.get(i), i);
                tasksContainer.getChildren().add(fallbackCard);
            }
        }

        adminTasksListContainer.getChildren().add(tasksContainer);
    }

    /**
     * Create enhanced administrative task card
     */
    private Node createEnhancedAdminTaskCard(AdministrativeTask task, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");

        // Task details (RTL layout for Arabic)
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

        // Action buttons
        HBox actionsBox = new HBox(8);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> _lambda$createEnhancedAdminTaskCard$23(task, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedAdminTaskCard$25(index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        card.getChildren().addAll(detailsBox, actionsBox);

        return card;
    }

    /**
     * Update the judicial sessions display
     */
    private void updateSessionsDisplay() {
        if (sessionsListContainer == null) {
            return;
        }
        sessionsListContainer.getChildren().clear();

        // An empty list shows the empty-state card in place of a header with a count of 0.
        if (judicialSessions.isEmpty()) {
            // Show empty state
            VBox emptyState = createEmptyStateCard(
                    "لا توجد جلسات مضافة",
                    "اضغط على زر إضافة جلسة لإضافة جلسة جديدة");
            sessionsListContainer.getChildren().add(emptyState);
            return;
        }

        // Add header
        HBox headerBox = createSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(headerBox);

        // Add session cards with enhanced design
        for (int i = 0; i < judicialSessions.size(); i++) {
            final JudicialSession session = judicialSessions.get(i);
            // The index is captured per iteration so each card's actions refer to its own position
            // in judicialSessions at build time.
            final int index = i;
            Node sessionCard = createEnhancedSessionCard(session, index);

            // Add fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), sessionCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

    /**
     * Update the execution procedures display
     */
    private void updateExecutionProceduresDisplay() {
        if (executionProceduresListContainer == null) {
            return;
        }
        executionProceduresListContainer.getChildren().clear();

        // An empty list shows the empty-state card in place of a header with a count of 0.
        if (executionProcedures.isEmpty()) {
            // Show empty state
            VBox emptyState = createEmptyStateCard(
                    "لا توجد طلبات تنفيذ مضافة",
                    "اضغط على زر إضافة طلب تنفيذ لإضافة طلب جديد");
            executionProceduresListContainer.getChildren().add(emptyState);
            return;
        }

        // Add header
        HBox headerBox = createSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(headerBox);

        // Add procedure cards with enhanced design
        for (int i = 0; i < executionProcedures.size(); i++) {
            final ExecutionProcedure procedure = executionProcedures.get(i);
            // Card actions work with this index, so it is only valid until the list changes, and
            // every change is followed by a full rebuild.
            final int index = i;
            VBox procedureCard = createEnhancedExecutionProcedureCard(procedure, index);

            // Add fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), procedureCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    /**
     * Create enhanced execution procedure card with modern design
     */
    private VBox createEnhancedExecutionProcedureCard(ExecutionProcedure procedure, int index) {
        VBox card = new VBox(12);
        card.getStyleClass().add("procedure-card-enhanced");
        card.setPadding(new Insets(15));

        // Header with title and status (RTL layout)
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        // The header is forced to left-to-right so the child order below sets the on-screen
        // placement: type box first, then spacer, badge and actions.
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Procedure type (RTL: right side when in RTL context)
        HBox typeBox = new HBox(8);
        typeBox.setAlignment(Pos.CENTER_RIGHT);
        typeBox.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        Label typeIcon = new Label("📝");
        Label typeLabel = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "غير محدد");
        typeLabel.getStyleClass().add("procedure-type-label");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
        // The label comes before the icon so that, in left-to-right order, the icon appears to the
        // right of the text as in right-to-left reading.
        typeBox.getChildren().addAll(typeLabel, typeIcon);

        // Spacer
        Region spacer = new Region();
        // The spacer takes all extra width, pushing the status badge and actions away from the
        // type box.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status badge (RTL: left side when in RTL context)
        Label statusBadge = createStatusBadge(procedure.getStatus());

        // Action buttons
        HBox actions = new HBox(8);
        Button editBtn = createStyledButton("تعديل", "#2196F3", "✏️");
        editBtn.setOnAction(e -> _lambda$createEnhancedExecutionProcedureCard$26(index, e));
        Button deleteBtn = createStyledButton("حذف", "#f44336", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedExecutionProcedureCard$28(index, e));
        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(typeBox, spacer, statusBadge, actions);

        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // Details section with grid layout (RTL support)
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);

        // The row counter advances only for fields that are present, so the rendered rows stay
        // contiguous with no empty gaps.
        int row = 0;

        // Request Date
        if (procedure.getRequestDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ الطلب:",
                    procedure.getRequestDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "📅");
        }

        // Submission Method
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailRow(detailsGrid, row++, "طريقة التقديم:", procedure.getSubmissionMethod(), "📤");
        }

        // Decision Date
        if (procedure.getDecisionDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ القرار:",
                    procedure.getDecisionDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "⚖️");
        }

        // Result Summary
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            VBox summaryBox = new VBox(5);
            Label summaryLabel = new Label("ملخص النتيجة:");
            summaryLabel.getStyleClass().add("detail-label");
            Label summaryText = new Label(procedure.getResultSummary());
            summaryText.getStyleClass().add("detail-value");
            summaryText.setWrapText(true);
            summaryText.setMaxWidth(400);
            summaryBox.getChildren().addAll(summaryLabel, summaryText);
            // The summary spans both columns, label and value, because it holds a wrapped block
            // rather than a label and value pair.
            detailsGrid.add(summaryBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // Add hover effect
        card.setOnMouseEntered(e -> _lambda$createEnhancedExecutionProcedureCard$29(card, e));

        card.setOnMouseExited(e -> _lambda$createEnhancedExecutionProcedureCard$30(card, e));

        return card;
    }

    /**
     * Create section header with count badge
     */
    private HBox createSectionHeader(String title, int count) {
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        // Left-to-right orientation makes the badge, which is added first, appear to the left of
        // the title.
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label countBadge = new Label(String.valueOf(count));
        countBadge.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; "
                + "-fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 12px;");

        header.getChildren().addAll(countBadge, titleLabel);

        return header;
    }

    /**
     * Create styled button with icon
     */
    private Button createStyledButton(String text, String color, String icon) {
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-font-size: 12px; "
                        + "-fx-padding: 6 12; -fx-background-radius: 5; -fx-cursor: hand;",
                color));

        button.setOnMouseEntered(e -> _lambda$createStyledButton$31(button, e));

        button.setOnMouseExited(e -> _lambda$createStyledButton$32(button, e));

        return button;
    }

    /**
     * Create status badge with appropriate color
     */
    private Label createStatusBadge(String status) {
        Label badge = new Label(status != null ? status : "غير محدد");

        String color = "#6c757d";
        if (status != null) {
            // Only exact matches of these status strings get a colour; any other value, like a
            // null status, gets the grey #6c757d.
            color = switch (status) {
                case "قيد الدراسة" -> "#ffc107";
                case "تم التقديم" -> "#17a2b8";
                case "قيد التنفيذ" -> "#007bff";
                case "تم التنفيذ" -> "#28a745";
                case "مرفوض" -> "#dc3545";
                case "معلق" -> "#6c757d";
                default -> "#6c757d";
            };
        }

        badge.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 10; "
                        + "-fx-background-radius: 15; -fx-font-size: 11px; -fx-font-weight: bold;",
                color));

        return badge;
    }

    /**
     * Add detail row to grid with proper RTL support
     */
    private void addDetailRow(GridPane grid, int row, String label, String value, String icon) {
        HBox labelBox = new HBox(5);
        labelBox.setAlignment(Pos.CENTER_RIGHT);
        // As in the card header, the label text is added before the icon, so under left-to-right
        // orientation the icon ends up to the right of the label.
        labelBox.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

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
     * Show delete confirmation dialog
     */
    private void showDeleteConfirmation(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        // A null header text removes the header area, so only the content message is shown.
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        // setAll replaces the default OK and Cancel buttons, so only these two choices are
        // offered.
        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // onConfirm runs only when the delete button itself is chosen; closing the dialog or
        // cancelling returns without action.
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }

    /**
     * Delete the execution procedure at the given index
     */
    private void deleteExecutionProcedure(int index) {
        // Indices outside the list are ignored without a message, so a stale index from an old
        // card cannot throw an exception.
        if (index >= 0 && index < executionProcedures.size()) {
            executionProcedures.remove(index);
            // The display is rebuilt after removal so the remaining cards get indices that match
            // the shortened list.
            updateExecutionProceduresDisplay();
            showTemporaryNotification("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }
}
