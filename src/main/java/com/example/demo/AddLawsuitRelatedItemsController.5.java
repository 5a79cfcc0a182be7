package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    // Main lists to store data
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    private ObservableList<Judgment> judgments = FXCollections.observableArrayList();

    // UI containers for lists display
    @FXML
    private VBox expertsListContainer;

    @FXML
    private VBox judgmentsListContainer;

    // Save button to save all data
    @FXML
    private Button saveButton;

    // Overlay hosting the add/edit forms
    @FXML
    private StackPane formOverlayContainer;

    @FXML
    private VBox formContentContainer;

    private Lawsuit currentLawsuit;
    private Client client;

    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Rebuilds the whole experts section from the list; an empty list leaves the container with no
     * header and no cards.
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

        // The loop index is baked into each card's edit and delete handlers, so the display must
        // be rebuilt after any change that shifts positions.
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

    /**
     * Builds one expert card; index is the expert's position in experts at build time and is what
     * the edit and delete buttons act on.
     */
    private VBox createCompactExpertCard(Expert expert, int index) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color: white; -fx-padding: 10; -fx-background-radius: 8; -fx-border-color: #e0e0e0; -fx-border-width: 1; -fx-border-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // Compact header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label expertLabel = new Label("🧑‍⚖️ " + (expert.getName() != null ? expert.getName() : "خبير غير محدد"));
        expertLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        // The status badge is added to the header before the name, spacer and actions, so it comes
        // first among the header's children.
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
        editBtn.setOnAction(e -> _lambda$createCompactExpertCard$39(expert, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createCompactExpertCard$41(index, e));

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
            // Dates are shown day first, for example 2024-03-05 displays as 05/03/2024.
            Label appointmentLabel = new Label("📅 " + expert.getAppointmentDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            appointmentLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(appointmentLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }

    /**
     * Maps a report status to a badge colour; null and any unlisted status fall back to grey.
     */
    private String getExpertReportStatusColor(String status) {
        if (status == null) return "#6c757d";

        // toLowerCase leaves the Arabic labels unchanged, so matching is effectively exact and a
        // stray space falls through to grey.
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
            // The owner window is taken from the save button's scene, so this only works once the
            // view is attached to a stage.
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

    /**
     * Shared by add and edit: editIndex -1 with a null judgment adds a new entry, while editIndex
     * >= 0 replaces the entry at that position in judgments.
     */
    private void openJudgmentDialog(Judgment existingJudgment, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));
            VBox judgmentForm = loader.load();
            AddJudgmentController controller = loader.getController();

            if (currentLawsuit != null) controller.setLawsuit(currentLawsuit);
            if (existingJudgment != null) controller.setEditingJudgment(existingJudgment);

            controller.setCallback(new AddJudgmentController.JudgmentFormCallback() {
                @Override
                public void onJudgmentSaved(Judgment judgment) {
                    // Always transfer attachments to the judgment object first
                    judgment.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    judgment.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // editIndex was captured when the dialog opened; if the list shrank since
                    // then, set() throws IndexOutOfBoundsException or replaces a different entry.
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
                            // An edited judgment with no id yet was never stored, so it is
                            // inserted rather than updated even though it replaced an existing
                            // list entry.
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
                    // The overlay is hidden on every save path, including a failed immediate save.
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

    /**
     * Same rebuild rule as the experts section: clearing first prevents duplicate cards, and an
     * empty list shows nothing.
     */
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

    /**
     * Judgment cards take their background from the judgment type and switch to theme variables in
     * dark mode, while expert cards are always white.
     */
    private VBox createCompactJudgmentCard(Judgment judgment, int index) {
        VBox card = new VBox(8);
        String bgColor = getJudgmentTypeBackgroundColor(judgment.getType());
        String borderColor = ThemeManager.isDarkTheme() ? "-border-default" : "#e0e0e0";
        card.setStyle("-fx-background-color: " + bgColor + "; -fx-padding: 10; -fx-background-radius: 8; -fx-border-color: " + borderColor + "; -fx-border-width: 1; -fx-border-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");

        // Compact header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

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
        editBtn.setOnAction(e -> _lambda$createCompactJudgmentCard$42(judgment, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createCompactJudgmentCard$44(index, e));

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
            // The verdict is cut to its first 80 characters plus an ellipsis; a 100-character text
            // shows 80 then "...", and one of 80 or fewer is shown whole.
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
     * Matching here is exact and case sensitive; an unknown or null type gets the plain card
     * background of the current theme.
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
     * Stage colours are fixed and do not change with the theme; null or an unlisted stage is grey.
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
     * Deadline colouring: before today is red, today up to six days ahead is orange because
     * isBefore excludes today plus 7, and seven days or more is green. For example, on the 1st a
     * deadline on the 7th is orange and one on the 8th is green.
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
     * Builds a placeholder card with a floating icon; the display methods above return early on
     * empty lists and do not call it.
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
        // INDEFINITE means the timeline keeps running after the card leaves the scene unless it is
        // stopped.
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
        emptyCard.setOnMouseEntered(e -> _lambda$createEmptyStateCard$45(emptyCard, e));

        emptyCard.setOnMouseExited(e -> _lambda$createEmptyStateCard$46(emptyCard, e));

        return emptyCard;
    }

    /**
     * Refreshes the card displays after a short background delay.
     */
    private void loadCardsAsynchronously() {
        BackgroundTask.ofRunnable(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored instead of swallowed, and the task still counts
                // as a success, so the refresh runs anyway.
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
     * Replaces whatever form is in the overlay with the new one, so only one form is ever shown at
     * a time.
     */
    private void showFormInOverlay(VBox form) {
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(form);
        }
        if (formOverlayContainer != null) {
            // The click handler is set again each time a form opens, replacing any earlier one
            // instead of stacking handlers.
            formOverlayContainer.setOnMouseClicked(this::_lambda$showFormInOverlay$49);
        }
        showFormOverlay();
    }


}
