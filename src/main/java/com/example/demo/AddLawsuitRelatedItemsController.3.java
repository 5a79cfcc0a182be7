package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;

import java.io.IOException;
import java.util.ArrayList;
import javafx.animation.FadeTransition;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * معالج العناصر المرتبطة بالقضايا (متعدد)
 */
public class AddLawsuitRelatedItemsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitRelatedItemsController.class);

    // =================================================================================
    // المتغيرات
    // =================================================================================
    private ObservableList<PoliceReport> policeReports = javafx.collections.FXCollections.observableArrayList();
    @FXML
    private VBox adminTasksListContainer;
    private ObservableList<AdministrativeTask> administrativeTasks = javafx.collections.FXCollections.observableArrayList();
    private Lawsuit currentLawsuit;
    // =================================================================================
    // الأدوات المساعدة وإنشاء العناصر
    // =================================================================================
    private HBox createSectionHeader(String title, int count) {
        // Children are added badge first, then title; with left-to-right orientation and right
        // alignment the badge ends up left of the title.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        // Orientation is forced left-to-right so the layout order does not flip if a parent uses
        // right-to-left.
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
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(5, 0, 10, 0));
        // The inline -fx-padding in this style overrides the padding set by setPadding on the
        // previous line.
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
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(10, 0, 20, 0));
        header.getStyleClass().add("enhanced-section-header");

        // شارة العدد المحسنة
        StackPane countBadge = new StackPane();
        // A circle of radius 18 gives a 36-pixel badge behind the count label.
        Circle badgeCircle = new Circle(18);
        badgeCircle.setFill(javafx.scene.paint.Color.web("#667eea"));
        badgeCircle.setEffect(new DropShadow(javafx.scene.effect.BlurType.GAUSSIAN, 
            javafx.scene.paint.Color.web("#667eea", 0.3), 8, 0, 0, 2));

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");

        // The circle is added before the label so the count is drawn on top of it.
        countBadge.getChildren().addAll(badgeCircle, countLabel);

        // العنوان المحسن
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // خط فاصل جمالي
        Region separator = new Region();
        separator.setStyle("-fx-background-color: linear-gradient(to right, #667eea, #764ba2); -fx-pref-height: 3px;");
        // The separator grows to fill all space left after the badge and title.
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
        try {
            // The form is loaded fresh on each call, so every open gets its own controller and
            // callback.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox policeReportForm = loader.load();
            AddPoliceReportFormController controller = loader.getController();

            // تمرير رقم القضية الحالي
            if (currentLawsuit != null) {
                controller.setCaseId(currentLawsuit.getId());
            }

            // Without an existing report the form opens empty for a new entry.
            if (existingReport != null) {
                controller.setEditingPoliceReport(existingReport);
            }

            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport report) {
                    // نقل المرفقات المؤقتة
                    report.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    report.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // editIndex is -1 for a new report and the list position for an edit; a
                    // non-negative value replaces that entry in place instead of appending a
                    // second copy.
                    if (editIndex >= 0) {
                        policeReports.set(editIndex, report);
                    } else {
                        policeReports.add(report);
                    }
                    // The card list is rebuilt from policeReports after every change, so each
                    // card's captured index matches the report's current position.
                    updateEnhancedPoliceReportsDisplay();

                    showNotification("تمت العملية بنجاح", "#28a745");
                    // The overlay is closed only after the list and display are updated, so the
                    // user sees the saved result when the form goes away.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(policeReportForm);

        } catch (IOException e) {
            // A load failure is logged and shown in a dialog; no overlay is opened in that case.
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
        Label titleLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        detailsBox.getChildren().addAll(titleLabel, dateLabel);
        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        // The report object and its index are passed back to the form, so saving replaces this
        // entry rather than adding a new one.
        editBtn.setOnAction(e -> showPoliceReportForm(report, index));
        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> {
            // Removal is by position, using the index captured when this card was built; the
            // display is then rebuilt so the remaining cards get fresh indices.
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
        // -1 marks a new task, so saving appends instead of replacing.
        openAdministrativeTaskDialog(null, -1);
    }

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

                    // A non-negative editIndex replaces the task at that position; -1, passed by
                    // openAdminTaskDialog, appends a new task.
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
        // The container is injected from FXML and may be null before loading; in that case nothing
        // is drawn.
        if (adminTasksListContainer == null) return;
        // All children are cleared first, so calling this again never leaves duplicate headers or
        // cards.
        adminTasksListContainer.getChildren().clear();
        // With no tasks the section stays empty, and no header with a zero count is shown.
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
            // Deleting by index shifts every later task down by one; the rebuild that follows
            // gives every card its new position.
            administrativeTasks.remove(index);
            updateEnhancedAdminTasksDisplay();
            showNotification("تم حذف المهمة الإدارية", "#dc3545");
        });
        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(titleLabel, badges, spacer, actions);

        // الصف السفلي: التفاصيل الإضافية
        VBox details = new VBox(3);
        // Task type is shown only when it holds non-blank text; null, empty and whitespace-only
        // values add no row.
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label typeLabel = new Label("🏷️ " + task.getTaskType());
            typeLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(typeLabel);
        }

        if (task.getDueDate() != null) {
            // The due date is shown as day/month/year, for example 05/03/2024.
            Label dueDateLabel = new Label("⏰ " + task.getDueDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            dueDateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
            details.getChildren().add(dueDateLabel);
        }

        // The assignee row follows the same non-blank rule as the task type.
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
        // A null priority gets the neutral grey; any value not listed in the switch gets the same
        // grey.
        if (priority == null) return "#6c757d";
        
        // The cases match exact Arabic labels; both "عالية" and "عاجل" map to red.
        switch (priority.toLowerCase()) {
            case "عالية": case "عاجل": return "#dc3545";
            case "متوسطة": return "#ffc107";
            case "منخفضة": return "#28a745";
            default: return "#6c757d";
        }
    }

    // ✅ دالة مساعدة للحصول على لون حالة المهمة
    private String getTaskStatusColor(String status) {
        // A null status, or any status not listed below, falls back to the neutral grey.
        if (status == null) return "#6c757d";
        
        switch (status.toLowerCase()) {
            case "مكتملة": return "#28a745";
            case "قيد الإنجاز": return "#007bff";
            case "متأخرة": return "#dc3545";
            case "معلقة": return "#ffc107";
            default: return "#6c757d";
        }
    }

    private Node createEnhancedAdminTaskCard(AdministrativeTask task, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);
        // The title is passed as is here; unlike the compact card, a null title gives an empty
        // label.
        Label titleLabel = new Label(task.getTitle());
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        // Details are joined with " | "; priority always appears, with a placeholder when null,
        // while due date and status appear only when present.
        String detailsText = "الأولوية: " + (task.getPriority() != null ? task.getPriority() : "غير محدد");
        if (task.getDueDate() != null) {
            detailsText += " | تستحق في: " + task.getDueDate().toString();
        }
        // An empty status string is skipped as well as a null one.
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
        // -1 with no existing item means a new investigation entry.
        openProsecutionInvestigationDialog(null, -1);
    }
}
