package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import java.time.format.DateTimeFormatter;
import javafx.animation.ScaleTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class AddLawsuitRelatedItemsController {
    
    // Core Data Collections
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();
    private ObservableList<Judgment> judgments = FXCollections.observableArrayList();
    
    // UI Container Components
    @FXML private StackPane formOverlayContainer;
    @FXML private VBox formContentContainer;

    
    /**
     * Hides the form overlay and discards the form it was showing.
     */
    private void onOverlayHideAction(ActionEvent e) {
        // Hide the overlay and clear its content
        formOverlayContainer.setVisible(false);
        // Unmanaging the overlay means the hidden pane takes no space in the parent's layout.
        formOverlayContainer.setManaged(false);
        // The content container may not be injected, so it is null-checked before its children are
        // cleared.
        if (formContentContainer != null) {
            // Clearing drops the previous form's nodes, so the next form starts from an empty
            // container.
            formContentContainer.getChildren().clear();
        }
    }
    
    /**
     * Closes the overlay only when the dimmed background is clicked.
     */
    private void onOverlayBackgroundClicked(MouseEvent event) {
        // Only close if clicking on the background overlay itself, not the dialog content
        if (event.getTarget() == formOverlayContainer) {
            hideFormOverlay();
        }
    }

    
    /**
     * The replace matches only the exact declaration text that the enter handler appends, so both
     * strings must change together.
     */
    private static void restoreEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Swap the hover gradient when mouse leaves empty state card
        emptyCard.setStyle(emptyCard.getStyle()
            .replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);", 
                    "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    /**
     * Appending places this declaration after any earlier background color, so it overrides them.
     */
    private static void applyEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Apply light gradient when hovering over empty state card
        emptyCard.setStyle(emptyCard.getStyle() + 
            "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    
    private void onCompactJudgmentDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting judgment
        showDeleteConfirmationDialog("حذف الحكم", "هل أنت متأكد من حذف هذا الحكم؟",
                        () -> {
                            // Removal only happens inside the confirmation callback, so cancelling
                            // the dialog leaves the list untouched.
                            judgments.remove(index);
                            // Rebuilding here refreshes the indices held by the remaining cards,
                            // which shift down after the removal.
                            updateEnhancedJudgmentsDisplay();
                            // The red color marks the notification as a deletion.
                            showNotification("تم حذف الحكم بنجاح", "#dc3545");
                        });
    }

    
    private void onCompactJudgmentEditClicked(Judgment judgment, int index, ActionEvent e) {
        // Open dialog to edit judgment details
        openJudgmentDialog(judgment, index);
    }

    
    private void onCompactExpertDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting expert
        showDeleteConfirmationDialog("حذف الخبير", "هل أنت متأكد من حذف هذا الخبير؟",
                        () -> {
                            experts.remove(index);
                            updateEnhancedExpertsDisplay();
                            showNotification("تم حذف الخبير بنجاح", "#dc3545");
                        });
    }

    
    private void onCompactExpertEditClicked(Expert expert, int index, ActionEvent e) {
        // Open dialog to edit expert details
        openExpertDialog(expert, index);
    }

    
    private void onEnhancedProsecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting investigation
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟",
                        () -> {
                            prosecutionInvestigations.remove(index);
                            updateEnhancedProsecutionInvestigationsDisplay();
                            showNotification("تم حذف التحقيق بنجاح", "#dc3545");
                        });
    }

    private void onEnhancedProsecutionEditClicked(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // Open dialog to edit investigation details
        openProsecutionInvestigationDialog(investigation, index);
    }

    
    private void onCompactProsecutionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting investigation
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟",
                () -> {
                    prosecutionInvestigations.remove(index);
                    updateEnhancedProsecutionInvestigationsDisplay();
                    showNotification("تم حذف التحقيق بنجاح", "#dc3545");
                });
    }

    
    private void onCompactProsecutionEditClicked(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // Open dialog to edit investigation details
        openProsecutionInvestigationDialog(investigation, index);
    }

    
    private void onEnhancedAdminTaskDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting task
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟",
                        () -> {
                            administrativeTasks.remove(index);
                            updateEnhancedAdminTasksDisplay();
                            showNotification("تم حذف المهمة بنجاح", "#dc3545");
                        });
    }

    private void onEnhancedAdminTaskEditClicked(AdministrativeTask task, int index, ActionEvent e) {
        // Open dialog to edit task details
        openAdministrativeTaskDialog(task, index);
    }

    
    private void onCompactAdminTaskDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting task
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟",
                        () -> {
                            administrativeTasks.remove(index);
                            updateEnhancedAdminTasksDisplay();
                            showNotification("تم حذف المهمة بنجاح", "#dc3545");
                        });
    }

    private void onCompactAdminTaskEditClicked(AdministrativeTask task, int index, ActionEvent e) {
        // Open dialog to edit task details
        openAdministrativeTaskDialog(task, index);
    }

    
    private void onEnhancedPoliceReportDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting police report
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟",
                        () -> {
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
     * Only the target scale is set, so the shrink starts from whatever scale the badge currently
     * has, even in the middle of the grow animation.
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
        // A factor of 1.1 enlarges the badge by 10 percent over 200 ms.
        scale.setToX(1.1);
        scale.setToY(1.1);
        scale.play();
    }

    
    private void onCompactPoliceReportDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting police report
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟",
                        () -> {
                            policeReports.remove(index);
                            updateEnhancedPoliceReportsDisplay();
                            showNotification("تم حذف المحضر بنجاح", "#dc3545");
                        });
    }

    private void onCompactPoliceReportEditClicked(PoliceReport report, int index, ActionEvent e) {
        // Open form to edit police report details
        showPoliceReportForm(report, index);
    }

    
    private static void onExecutionCardHoverExit(VBox card, MouseEvent e) {
        // Scale back execution card when mouse exits
        ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), card);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.play();
    }

    private static void onExecutionCardHoverEnter(VBox card, MouseEvent e) {
        // Scale up execution card on hover
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), card);
        // A factor of 1.02 enlarges the card by only 2 percent, so it lifts slightly without
        // overlapping its neighbours much.
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    
    /**
     * Execution procedures use a different confirmation helper and delegate removal to
     * deleteExecutionProcedure, rather than changing a list here.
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
     * Removing a node that is no longer a child has no effect, so a repeated dismissal is
     * harmless.
     */
    private static void onTemporaryNotificationDismissed(BorderPane root, Label notification, ActionEvent e) {
        // Remove temporary notification from view
        root.getChildren().remove(notification);
    }

    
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
     * Every occurrence of the hover color is replaced, so after several hovers each appended copy
     * becomes white.
     */
    private static void onSessionCardHoverExit(HBox card, MouseEvent e) {
        // Revert to white background and scale back when mouse exits
        card.setStyle(card.getStyle().replace("-fx-background-color: #f8f9fa;", "-fx-background-color: white;"));
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.0);
        scale.setToY(1.0);
        scale.play();
    }

    /**
     * The appended background comes last in the inline style, so it wins over the card's original
     * color.
     */
    private static void onSessionCardHoverEnter(HBox card, MouseEvent e) {
        // Apply light background and scale up on hover for visual feedback
        card.setStyle(card.getStyle() + "-fx-background-color: #f8f9fa;");
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.02);
        scale.setToY(1.02);
        scale.play();
    }

    
    /**
     * The prompt embeds the session date as two-digit day, two-digit month and four-digit year,
     * separated by slashes; a null date leaves an empty gap before the question mark.
     */
    private void onEnhancedSessionDeleteClicked(JudicialSession session, int index, ActionEvent e) {
        // Show confirmation dialog before deleting judicial session
        showDeleteConfirmationDialog("حذف الجلسة", 
            "هل أنت متأكد من حذف جلسة " + (session.getDate() != null ? 
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "") + "؟",
            () -> {
                // The index is the session's position as captured when its card was built, so the
                // list order must not change between building the cards and confirming.
                judicialSessions.remove(index);
                // Removal shifts every later item down by one, so the cards are rebuilt at once to
                // give each button its new index.
                updateEnhancedSessionsDisplay();
                showNotification("تم حذف الجلسة بنجاح", "#dc3545");
            });
    }

    private void onEnhancedSessionEditClicked(JudicialSession session, int index, ActionEvent e) {
        // Open dialog to edit judicial session details
        openEnhancedSessionDialog(session, index);
    }

    
    private void onCompactSessionDeleteClicked(int index, ActionEvent e) {
        // Show confirmation dialog before deleting judicial session
        showDeleteConfirmationDialog("حذف الجلسة", "هل أنت متأكد من حذف هذه الجلسة؟",
                        () -> {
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
     * Removing every occurrence of the opacity declaration returns the style to its pre-hover
     * text, however many times the enter handler ran.
     */
    private static void onButtonHoverExit(Button button, MouseEvent e) {
        // Remove opacity effect from button (restore normal state)
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    private static void onButtonHoverEnter(Button button, MouseEvent e) {
        // Apply opacity effect to button on hover for visual feedback
        button.setStyle(button.getStyle() + "-fx-opacity: 0.8;");
    }
}
