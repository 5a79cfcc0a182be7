package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Expert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ProsecutionInvestigation;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    @FXML private VBox prosecutionInvestigationsListContainer;

    // Current lawsuit reference for immediate saves
    private Lawsuit currentLawsuit;
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // ===========================================
    // PROSECUTION INVESTIGATION FORM FUNCTIONS
    // ===========================================

    /**
     * Open prosecution investigation form dialog for adding new or editing existing investigation
     */
    private void openProsecutionInvestigationDialog(ProsecutionInvestigation existingInvestigation, int editIndex) {
        try {
            // The form FXML is loaded from the classpath. A missing or broken resource surfaces as
            // an IOException and is reported in the catch below.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            AddProsecutionInvestigationFormController controller = loader.getController();

            // Set existing investigation if editing
            if (existingInvestigation != null) {
                // With an existing investigation, the form opens in edit mode. A null value gives
                // an empty form for a new entry.
                controller.setEditingProsecutionInvestigation(existingInvestigation);
            }

            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    // Transfer attachments to the investigation
                    investigation.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    investigation.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // A non-negative editIndex replaces the entry at that position. The index must
                    // still be valid for the list; set throws if the list has shrunk since the
                    // card was built.
                    if (editIndex >= 0) {
                        prosecutionInvestigations.set(editIndex, investigation);
                    } else {
                        prosecutionInvestigations.add(investigation);
                    }

                    // The display is refreshed before the database save, so the card shows up even
                    // if the save fails or is slow.
                    updateEnhancedProsecutionInvestigationsDisplay();

                    // Save prosecution investigation to database immediately if case exists
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            // The case id is set just before the DAO call so that the insert or
                            // update links the investigation to the current lawsuit.
                            investigation.setCaseId(currentLawsuit.getId());

                            // The update path needs both an edit slot and a positive database id.
                            // An edited investigation that was only added locally still has no id,
                            // so it is inserted here instead of updated.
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

                    // The overlay is closed only after the list and the database work are done, on
                    // both the success and the failure path.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            // A form that fails to load is logged and shown in a dialog. No overlay is opened and
            // the list is left unchanged.
            logger.error("Failed to load prosecution investigation form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة", e.getMessage());
        }
    }

    /**
     * Enhanced prosecution investigations display matching other lists
     */
    private void updateEnhancedProsecutionInvestigationsDisplay() {
        // The container can be null if the FXML did not inject it. The refresh is then skipped
        // instead of throwing.
        if (prosecutionInvestigationsListContainer == null) return;

        // Everything is rebuilt from the list on each call, so the display always matches
        // prosecutionInvestigations.
        prosecutionInvestigationsListContainer.getChildren().clear();

        // An empty list leaves the container empty, with no header.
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
            // The loop index is passed to the card so that its edit and delete buttons act on the
            // same list position. Any change to the list needs a full refresh, or those indexes
            // will point at the wrong items.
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
        // The prosecution local number wins over the police report number here. The details dialog
        // and the enhanced card check them in the opposite order. Unlike the enhanced card, this
        // check treats an empty string as a valid number.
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
            header.getChildren().add(statusBadge);
        }

        // The spacer grows to push the action buttons to the far side of the header. When a status
        // exists, the badge is added before the label, so it appears first in the row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox actions = new HBox(5);
        Button editBtn = createCompactActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> _lambda$createCompactProsecutionInvestigationCard$33(investigation, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createCompactProsecutionInvestigationCard$35(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(investigationLabel, spacer, actions);

        // Details section
        VBox details = new VBox(3);
        if (investigation.getInvestigationDate() != null) {
            Label dateLabel = new Label("📅 " + investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        // Prosecutor name and investigation type are shown only when they hold non-blank text.
        // Dates are shown whenever they are not null.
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
        // A null status, or any status not listed, gets the neutral grey.
        if (status == null) return "#6c757d";

        // Matching is exact on the listed Arabic status strings. Both completed-type statuses
        // share one colour, and both in-progress statuses share another.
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
        // The police report number is used first in this dialog, then the prosecution local
        // number. Empty strings are not treated as missing here.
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
        // Every basic field is always listed, with a placeholder when it is null. The sections
        // that follow appear only when they have non-blank content.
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

        // The dialog is modal: this method blocks until the user closes it.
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
        // A blank police report number falls back to the prosecution local number, and then to the
        // placeholder. So the title never shows an empty id.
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

        // The status is appended only when it is non-empty, which keeps a stray separator out of
        // the details line.
        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            detailsText += " | الحالة: " + investigation.getInvestigationStatus();
        }

        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, detailsLabel);

        // Action buttons
        HBox actionsBox = new HBox(8);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        // The buttons capture the index at the time the card is built, as in the compact card.
        editBtn.setOnAction(e -> _lambda$createEnhancedProsecutionInvestigationCard$36(investigation, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedProsecutionInvestigationCard$38(index, e));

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
        // An index of -1 with no existing expert means "add new" to the callback.
        openExpertDialog(null, -1);
    }

    /**
     * Open expert form dialog with optional editing
     */
    private void openExpertDialog(Expert existingExpert, int editIndex) {
        try {
            // This follows the same loading and error handling as the investigation form.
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
}
