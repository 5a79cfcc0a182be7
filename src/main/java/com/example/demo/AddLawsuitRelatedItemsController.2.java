package com.example.demo;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.PoliceReport;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class AddLawsuitRelatedItemsController {

    @FXML private VBox executionProceduresListContainer;
    @FXML private VBox policeReportsListContainer;
    @FXML private Button saveButton;

    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();

    /**
     * Compact redraw: clears the container and, for an empty list, leaves it blank with no header
     * or empty-state card, unlike updateExecutionProceduresDisplay.
     */
    private void updateEnhancedExecutionProceduresDisplay() {
        // The container is null before FXML injection, so a redraw called that early is skipped.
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
        // The handler captures the list index, not the procedure, so it stays valid only until the
        // list changes; every change rebuilds all cards to refresh these indices.
        editBtn.setOnAction(e -> _lambda$createCompactExecutionProcedureCard$10(index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createCompactExecutionProcedureCard$12(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().addAll(typeLabel, statusBadge, spacer, actions);

        // التفاصيل
        VBox details = new VBox(3);
        if (procedure.getRequestDate() != null) {
            // The compact card shows dates day first (dd/MM/yyyy), while the enhanced card and the
            // details dialog use yyyy/MM/dd.
            Label dateLabel = new Label("📅 " + procedure.getRequestDate().format(
                    DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dateLabel);
        }

        // Blank or whitespace-only methods are skipped, so no label is shown with only an icon.
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            Label methodLabel = new Label("📤 " + procedure.getSubmissionMethod());
            methodLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(methodLabel);
        }

        card.getChildren().addAll(header, details);
        return card;
    }
    /**
     * Maps the exact status strings to badge colours; null and any unlisted or differently spelled
     * status fall back to grey.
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
     * Column 0 holds the label with its icon and column 1 the value. Forcing LEFT_TO_RIGHT with
     * the label added before the icon keeps the icon at the far right.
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
    private void showDeleteConfirmation(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        // This replaces the default OK and Cancel buttons, so the comparison below must use this
        // same deleteButton instance.
        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit press of the delete button runs the action; cancel, closing the dialog
        // or Escape give an empty or different result and do nothing.
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }
    private void deleteExecutionProcedure(int index) {
        // Out-of-range indices, for example from a card that has not been rebuilt yet, are ignored
        // with no notification.
        if (index >= 0 && index < executionProcedures.size()) {
            executionProcedures.remove(index);
            // This redraws with the enhanced cards and the empty-state card, not the compact
            // layout, whichever layout was on screen before.
            updateExecutionProceduresDisplay();
            showTemporaryNotification("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }

    private void showTemporaryNotification(String message, String color) {
        Label notification = new Label(message);
        notification.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;", color));

        // Without a scene there is nowhere to attach the toast, so the message is silently
        // dropped.
        if (saveButton.getScene() != null) {
            // The cast assumes the scene root is a BorderPane; any other root type throws
            // ClassCastException here. The toast is added as a direct child of that root.
            BorderPane root = (BorderPane) saveButton.getScene().getRoot();
            // The start offset matches slideIn's fromY so the label does not flash at its resting
            // place before the animation's first frame.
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

            // The order matters: slide from -50 to 20 over 300 ms, hold 2 s, then fade over 300
            // ms, so each toast lives about 2.6 s before the finish handler runs.
            SequentialTransition sequence = new SequentialTransition(slideIn, pause, fadeOut);
            sequence.setOnFinished(e -> _lambda$showTemporaryNotification$13(root, notification, e));
            sequence.play();
        }
    }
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
        editBtn.setOnAction(e -> _lambda$createEnhancedExecutionProcedureCard$14(index, e));

        Button deleteBtn = createStyledButton("حذف", "#f44336", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedExecutionProcedureCard$16(index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(typeBox, spacer, statusBadge, actions);

        // فاصل
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // تفاصيل الطلب
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);

        // Rows are numbered only for the fields present, so with no request date the submission
        // method goes in row 0 and there are no empty gaps.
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
            // The summary spans both columns so long wrapped text is not squeezed into the value
            // column; the width is capped at 400 so it wraps.
            detailsGrid.add(summaryBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // تأثيرات hover
        card.setOnMouseEntered(e -> _lambda$createEnhancedExecutionProcedureCard$17(card, e));
        card.setOnMouseExited(e -> _lambda$createEnhancedExecutionProcedureCard$18(card, e));

        return card;
    }

    @FXML
    private void openPoliceReportDialog() {
        // Index -1 together with a null report means a new report rather than editing an existing
        // one.
        showPoliceReportForm(null, -1);
    }

    /**
     * Any missing field is shown as a placeholder. The report number is concatenated as is, so a
     * null number appears as the text null.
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
        // The fixed preferred size gives the multi-line content room, since the default dialog can
        // truncate long descriptions.
        detailAlert.getDialogPane().setPrefWidth(500);
        detailAlert.getDialogPane().setPrefHeight(400);

        detailAlert.showAndWait();
    }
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
        // Edit receives both the report object and its index, while delete receives only the
        // index, which becomes stale once the list changes without a redraw.
        editBtn.setOnAction(e -> _lambda$createCompactPoliceReportCard$19(report, index, e));

        Button deleteBtn = createCompactActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createCompactPoliceReportCard$21(index, e));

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
     * Enhanced redraw: an empty list shows a guidance card instead of a blank area, and a longer
     * 300 ms fade is used than the compact 200 ms.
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
}
