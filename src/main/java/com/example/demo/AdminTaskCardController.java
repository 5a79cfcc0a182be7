/*
 * Drives one task card's view. A caller hands in a task and its list position through
 * setAdministrativeTask, which fills the labels from the task, using placeholder text for null
 * fields. The same pass derives the due-date message, status badge, progress and priority colour.
 * Edit and delete forward the task and index to a TaskActionCallback set by the caller, while
 * completion first changes the task itself, then notifies the callback and redraws. Hover scaling,
 * the delete fade-out and the entrance animation all run on the card container that initialize
 * locates.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * كنترولر لإدارة بطاقة المهمة الإدارية المرئية
 * يدعم عرض البيانات وإدارة الأحداث التفاعلية
 */
public class AdminTaskCardController {

    @FXML private Label taskTitleLabel;
    @FXML private Label taskStatusBadge;
    @FXML private Label dueDateLabel;
    @FXML private Label progressPercentageLabel;
    @FXML private ProgressBar taskProgressBar;
    @FXML private Label taskCategoryLabel;
    @FXML private Label assignedToLabel;
    @FXML private Label createdDateLabel;
    @FXML private Label dueDateDetailLabel;
    @FXML private Label taskDescriptionLabel;
    @FXML private Label taskIdLabel;
    @FXML private Label timeIndicatorLabel;

    @FXML private Circle priorityCircle;
    @FXML private ImageView priorityIcon;
    @FXML private Button markCompleteButton;
    @FXML private Button editTaskButton;
    @FXML private Button deleteTaskButton;

    @FXML private VBox cardContainer;

    /**
     * Task being shown. It is null until setAdministrativeTask, and while it is null updateDisplay
     * draws nothing. handleMarkComplete mutates this same object.
     */
    private AdministrativeTask administrativeTask;
    /**
     * Zero-based position that is passed back in every callback and shown one-based in the ID
     * label, so index 4 shows as #005.
     */
    private int index;
    /**
     * Optional listener; each handler checks it for null before calling it.
     */
    private TaskActionCallback callback;

    // واجهة للتواصل مع الكنترولر الرئيسي
    public interface TaskActionCallback {
        void onEdit(AdministrativeTask task, int index);
        /**
         * Receives only the position, not the task, and is called only after the card's fade-out
         * has finished.
         */
        void onDelete(int index);
        void onMarkComplete(AdministrativeTask task, int index);
        void onStatusChange(AdministrativeTask task, int index, String newStatus);
    }

    @FXML
    public void initialize() {
        // Must run first because it assigns cardContainer, and setupCardStyling applies the base
        // style only when cardContainer is non-null.
        setupCardAnimations();
        setupCardStyling();
    }

    /**
     * تعيين المهمة الإدارية وتحديث البيانات المعروضة
     */
    public void setAdministrativeTask(AdministrativeTask task, int index) {
        this.administrativeTask = task;
        this.index = index;
        // Redraws at once, so the FXML fields must already be injected; index is stored before the
        // redraw because the ID label reads it.
        updateDisplay();
    }

    /**
     * تعيين callback للأحداث
     */
    public void setCallback(TaskActionCallback callback) {
        this.callback = callback;
    }

    /**
     * تحديث العرض ببيانات المهمة
     */
    private void updateDisplay() {
        if (administrativeTask == null) return;

        // العنوان الرئيسي
        taskTitleLabel.setText(administrativeTask.getTitle() != null ?
                administrativeTask.getTitle() : "مهمة بدون عنوان");

        // معرف المهمة
        taskIdLabel.setText("المهمة #" + String.format("%03d", index + 1));

        // الفئة
        taskCategoryLabel.setText(administrativeTask.getTaskCategory() != null ?
                administrativeTask.getTaskCategory() : "عام");

        // المكلف بالمهمة
        assignedToLabel.setText(administrativeTask.getAssignedTo() != null ?
                administrativeTask.getAssignedTo() : "غير محدد");

        // تاريخ الإنشاء
        if (administrativeTask.getCreatedDate() != null) {
            // Dates are shown as a four-digit year, two-digit month and two-digit day separated by
            // slashes.
            createdDateLabel.setText(administrativeTask.getCreatedDate()
                    .format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        } else {
            createdDateLabel.setText("غير محدد");
        }

        // تاريخ الاستحقاق
        if (administrativeTask.getDueDate() != null) {
            dueDateDetailLabel.setText(administrativeTask.getDueDate()
                    .format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            // Called only when a due date exists; dueDateLabel gets the relative message while
            // dueDateDetailLabel keeps the absolute date.
            updateDueDateStatus();
        } else {
            dueDateDetailLabel.setText("غير محدد");
            dueDateLabel.setText("بدون موعد محدد");
        }

        // الوصف
        String description = administrativeTask.getDescription();
        // A description over 100 characters is cut to its first 100 plus an ellipsis, so a
        // 150-character text shows 103 characters; a null or blank description gets placeholder
        // text.
        if (description != null && description.length() > 100) {
            description = description.substring(0, 100) + "...";
        } else if (description == null || description.trim().isEmpty()) {
            description = "لا يوجد وصف للمهمة";
        }
        taskDescriptionLabel.setText(description);

        // الحالة والتقدم
        updateStatusAndProgress();

        // الأولوية
        updatePriorityDisplay();

        // مؤشر التحديث
        updateTimeIndicator();
    }

    /**
     * تحديث حالة تاريخ الاستحقاق مع الألوان
     */
    private void updateDueDateStatus() {
        if (administrativeTask.getDueDate() == null) return;

        // Counts whole calendar days from today, negative when overdue: a due date two days ago
        // gives -2, and the overdue text shows 2 through Math.abs.
        LocalDate today = LocalDate.now();
        LocalDate dueDate = administrativeTask.getDueDate();
        long daysUntilDue = ChronoUnit.DAYS.between(today, dueDate);

        String dueDateText;
        String textColor;

        if (daysUntilDue < 0) {
            dueDateText = "متأخر بـ " + Math.abs(daysUntilDue) + " يوم";
            textColor = "#dc3545"; // أحمر
        } else if (daysUntilDue == 0) {
            dueDateText = "مستحق اليوم";
            textColor = "#fd7e14"; // برتقالي
        } else if (daysUntilDue <= 3) {
            dueDateText = "تستحق خلال " + daysUntilDue + " أيام";
            textColor = "#ffc107"; // أصفر
        } else {
            dueDateText = "تستحق خلال " + daysUntilDue + " يوم";
            textColor = "#28a745"; // أخضر
        }

        dueDateLabel.setText(dueDateText);
        // Appends to the label's existing inline style rather than replacing it, so earlier rules
        // on the label stay.
        dueDateLabel.setStyle(dueDateLabel.getStyle() + "-fx-text-fill: " + textColor + ";");
    }

    /**
     * تحديث حالة المهمة ونسبة التقدم
     */
    private void updateStatusAndProgress() {
        // A null status shows the "new" default on the badge, while calculateProgress maps a null
        // status to 0.0 on its own.
        String status = administrativeTask.getStatus() != null ?
                administrativeTask.getStatus() : "جديدة";

        double progress = calculateProgress();
        // Truncates to a whole percent, so 0.6 becomes 60 and the label reads 60%.
        int progressPercent = (int) (progress * 100);

        taskProgressBar.setProgress(progress);
        progressPercentageLabel.setText(progressPercent + "%");

        // تحديث لون الحالة
        taskStatusBadge.setText(status);
        // Badge colours are looked-up CSS colour names, which resolve only if a stylesheet in
        // scope defines them.
        String badgeColor = switch (status.toLowerCase()) {
            case "مكتملة", "منجزة" -> "-status-success";
            case "قيد التنفيذ", "جارية" -> "-status-info";
            case "معلقة", "متوقفة" -> "-status-warning";
            case "ملغاة" -> "-status-danger";
            default -> "-text-muted";
        };

        taskStatusBadge.setStyle(taskStatusBadge.getStyle() +
                "-fx-background-color: " + badgeColor + ";");

        // تحديث لون شريط التقدم
        String progressColor = progress >= 0.8 ? "-status-success" :
                progress >= 0.5 ? "-status-warning" : "-status-danger";
        // Progress of 0.8 and up gets success, 0.5 up to 0.8 gets warning, and anything below 0.5
        // gets danger. A suspended task at 0.4 therefore gets a warning badge but a danger bar.
        taskProgressBar.setStyle(taskProgressBar.getStyle() +
                "-fx-accent: " + progressColor + ";");
    }

    /**
     * حساب نسبة التقدم بناءً على حالة المهمة
     */
    private double calculateProgress() {
        String status = administrativeTask.getStatus();
        if (status == null) return 0.0;

        // Statuses not listed here, including cancelled, score 0.1, so a non-null status never
        // leaves the bar fully empty.
        return switch (status.toLowerCase()) {
            case "مكتملة", "منجزة" -> 1.0;
            case "قيد التنفيذ", "جارية" -> 0.6;
            case "بدأت" -> 0.3;
            case "معلقة" -> 0.4;
            default -> 0.1;
        };
    }

    /**
     * تحديث عرض الأولوية
     */
    private void updatePriorityDisplay() {
        String priority = administrativeTask.getPriority() != null ?
                administrativeTask.getPriority() : "متوسطة";

        Color circleColor;
        String iconPath;

        // A null priority is treated as medium and shows yellow, and any unrecognised priority
        // text shows grey.
        switch (priority.toLowerCase()) {
            case "عالية", "عاجلة" -> {
                circleColor = Color.web("#dc3545"); // أحمر
                iconPath = "@icons/priority-high.png";
            }
            case "متوسطة" -> {
                circleColor = Color.web("#ffc107"); // أصفر
                iconPath = "@icons/priority-medium.png";
            }
            case "منخفضة" -> {
                circleColor = Color.web("#28a745"); // أخضر
                iconPath = "@icons/priority-low.png";
            }
            default -> {
                circleColor = Color.web("#6c757d"); // رمادي
                iconPath = "@icons/priority-normal.png";
            }
        }

        priorityCircle.setFill(circleColor);
    }

    /**
     * تحديث مؤشر الوقت
     */
    private void updateTimeIndicator() {
        if (administrativeTask.getUpdatedDate() != null) {
            LocalDateTime updated = administrativeTask.getUpdatedDate();
            LocalDateTime now = LocalDateTime.now();

            // Counts whole elapsed hours, truncated. After 90 minutes this gives 1 and the
            // single-hour text; after 30 hours it falls into the day branch and shows 1 day.
            long hoursAgo = ChronoUnit.HOURS.between(updated, now);

            String timeText;
            // An update time in the future gives a negative count and also lands in this branch.
            if (hoursAgo < 1) {
                timeText = "تم التحديث منذ دقائق";
            } else if (hoursAgo == 1) {
                timeText = "تم التحديث منذ ساعة";
            } else if (hoursAgo < 24) {
                timeText = "تم التحديث منذ " + hoursAgo + " ساعات";
            } else {
                long daysAgo = ChronoUnit.DAYS.between(updated, now);
                timeText = "تم التحديث منذ " + daysAgo + " أيام";
            }

            timeIndicatorLabel.setText(timeText);
        } else {
            // A task with no update time is labelled new.
            timeIndicatorLabel.setText("جديد");
        }
    }

    /**
     * إعداد التأثيرات المرئية للبطاقة
     */
    private void setupCardAnimations() {
        // تأثير Hover للبطاقة
        cardContainer = (VBox) taskTitleLabel.getParent().getParent().getParent();

        // The container used here is the title label's third ancestor cast to VBox, which replaces
        // any injected value, so a change in the FXML nesting depth breaks the cast.
        cardContainer.setOnMouseEntered(event -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.02);
            scale.setToY(1.02);
            scale.play();

            // Appends a stronger hover shadow. The exit handler strips exactly this text with an
            // escaped regex, so both strings must change together.
            cardContainer.setStyle(cardContainer.getStyle() +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 15, 0, 0, 5);");
        });

        cardContainer.setOnMouseExited(event -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.0);
            scale.setToY(1.0);
            scale.play();

            // Removing the appended rule lets the base shadow from setupCardStyling take effect
            // again.
            cardContainer.setStyle(cardContainer.getStyle()
                    .replaceAll("-fx-effect: dropshadow\\(gaussian, rgba\\(0,0,0,0\\.15\\), 15, 0, 0, 5\\);", ""));
        });
    }

    /**
     * إعداد التنسيق الأساسي للبطاقة
     */
    private void setupCardStyling() {
        // Replaces the whole inline style with the base card look, discarding any earlier inline
        // rules on the container.
        if (cardContainer != null) {
            cardContainer.setStyle(
                    "-fx-background-color: linear-gradient(to bottom right, #ffffff, #f8fffe); " +
                            "-fx-border-color: #e3f2fd; " +
                            "-fx-border-width: 1; " +
                            "-fx-border-radius: 15; " +
                            "-fx-background-radius: 15; " +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 10, 0, 0, 3);"
            );
        }
    }

    // ========== معالجات الأحداث ==========

    @FXML
    private void handleEdit() {
        if (callback != null) {
            // Passes the same task object, so the receiver can change what this card displays.
            callback.onEdit(administrativeTask, index);
        }
    }

    @FXML
    private void handleDelete() {
        // Confirm deletion
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف المهمة الإدارية");
        alert.setContentText("هل أنت متأكد من حذف المهمة: \"" +
                administrativeTask.getTitle() + "\"؟\n\nهذا الإجراء لا يمكن التراجع عنه.");

        // Custom styling
        alert.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; " +
                        "-fx-font-size: 14px; " +
                        "-fx-background-color: #fff3cd; " +
                        "-fx-border-color: #ffeaa7; " +
                        "-fx-border-radius: 8px;"
        );

        // These button types are compared by identity below, so cancelling or closing the dialog
        // both leave the task untouched.
        ButtonType deleteButton = new ButtonType("حذف");
        ButtonType cancelButton = new ButtonType("إلغاء");

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == deleteButton) {
            if (callback != null) {
                // تأثير اختفاء قبل الحذف
                FadeTransition fadeOut = new FadeTransition(Duration.millis(300), cardContainer);
                fadeOut.setFromValue(1.0);
                fadeOut.setToValue(0.0);
                // Deletion is reported only after the 300 ms fade ends, and when no callback is
                // set nothing fades.
                fadeOut.setOnFinished(event -> callback.onDelete(index));
                fadeOut.play();
            }
        }
    }

    @FXML
    private void handleMarkComplete() {
        // Returns early for a task already marked completed, so the spin and the callback do not
        // repeat.
        if (administrativeTask.getStatus() != null &&
                administrativeTask.getStatus().equalsIgnoreCase("مكتملة")) {
            return; // مكتملة بالفعل
        }

        // تأثير دوران للزر
        RotateTransition rotate = new RotateTransition(Duration.millis(500), markCompleteButton);
        rotate.setByAngle(360);
        rotate.play();

        // تحديث الحالة
        administrativeTask.setStatus("مكتملة");
        // Status and timestamp change before the callback so the receiver sees the updated task.
        // They also change before updateDisplay, so the badge shows completed at 100% and the
        // indicator reads minutes ago.
        administrativeTask.setUpdatedDate(LocalDateTime.now());

        // إشعار الكنترولر الرئيسي
        if (callback != null) {
            callback.onMarkComplete(administrativeTask, index);
        }

        // تحديث العرض
        updateDisplay();

        // تعطيل الزر
        markCompleteButton.setDisable(true);
        // Disabled after the redraw; a later setAdministrativeTask does not re-enable the button.
        markCompleteButton.setText("✓ مكتملة");
        markCompleteButton.setStyle(markCompleteButton.getStyle() +
                "-fx-background-color: #6c757d; -fx-opacity: 0.6;");
    }

    /**
     * تشغيل تأثير الظهور للبطاقة
     */
    public void playEntranceAnimation() {
        // Fade and scale play in parallel on the same node for 500 ms, growing from 90% to full
        // size. cardContainer must already have been set by initialize.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(500), cardContainer);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(500), cardContainer);
        scaleIn.setFromX(0.9);
        scaleIn.setFromY(0.9);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        fadeIn.play();
        scaleIn.play();
    }
}
