package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.DateManager;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ClientsListController {

    /**
     * يعرض بيانات الإجراء التنفيذي المسجل مع قسم المرفقات الخاص به.
     */
    private Node createProcedureCard(ExecutionProcedure procedure) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        card.getStyleClass().add("enhanced-procedure-card");
        card.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: -shadow-sm;");

        // Header with procedure type and status
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox typeBox = new VBox(3);
        Label typeLabel = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "غير محدد");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

        Label idLabel = new Label("طلب رقم: " + procedure.getId());
        idLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");

        typeBox.getChildren().addAll(typeLabel, idLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label statusBadge = new Label(procedure.getStatus() != null ? procedure.getStatus() : "غير محدد");
        String statusColor = getStatusColor(procedure.getStatus());
        // The badge background is a looked-up CSS color name (for example "-primary-color")
        // inserted into the style, so getStatusColor must return names the stylesheet defines.
        statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));

        header.getChildren().addAll(typeBox, spacer, statusBadge);

        // Details with grid layout
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));

        // Grid rows are counted by hand: each section takes the current row and advances it only
        // when something was placed there, so skipped fields leave no empty gaps between rows.
        int row = 0;

        // First row: Request Date and Decision Date
        if (procedure.getRequestDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الطلب:", DateManager.getInstance().formatDate(procedure.getRequestDate()), 0, row);
        }
        if (procedure.getDecisionDate() != null) {
            addDetailItem(detailsGrid, "تاريخ القرار:", DateManager.getInstance().formatDate(procedure.getDecisionDate()), 1, row);
        }
        // Request and decision dates share one row in columns 0 and 1, so the counter moves on if
        // either date is present; with neither, the next section reuses row 0.
        if (procedure.getRequestDate() != null || procedure.getDecisionDate() != null) {
            row++;
        }

        // Next row: Submission Method
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailItem(detailsGrid, "طريقة التقديم:", procedure.getSubmissionMethod(), 0, row);
            row++;
        }

        // Result Summary (spanning two columns)
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            VBox resultBox = new VBox(5);
            Label resultLabel = new Label("ملخص النتيجة:");
            resultLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");

            Label resultText = new Label(procedure.getResultSummary());
            resultText.setWrapText(true);
            resultText.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary; -fx-background-color: -bg-hover; -fx-padding: 8; -fx-background-radius: 5; -fx-border-color: -border-default; -fx-border-width: 1;");

            resultBox.getChildren().addAll(resultLabel, resultText);
            // The result summary spans both columns because a long wrapped text would otherwise be
            // squeezed into column 0 beside an unused column 1.
            GridPane.setColumnSpan(resultBox, 2);
            GridPane.setRowIndex(resultBox, row);
            detailsGrid.getChildren().add(resultBox);
            row++;
        }

        // Ruling Text (spanning two columns)
        if (procedure.getRulingText() != null && !procedure.getRulingText().trim().isEmpty()) {
            VBox rulingBox = new VBox(5);
            Label rulingLabel = new Label("نص الحكم/القرار:");
            rulingLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");

            Label rulingText = new Label(procedure.getRulingText());
            rulingText.setWrapText(true);
            rulingText.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-background-color: -status-warning-bg; -fx-padding: 8; -fx-background-radius: 5; -fx-border-color: -status-warning-strong; -fx-border-width: 1;");

            rulingBox.getChildren().addAll(rulingLabel, rulingText);
            GridPane.setColumnSpan(rulingBox, 2);
            GridPane.setRowIndex(rulingBox, row);
            // The ruling text is the last grid item, so the row counter is not advanced after it.
            // Any section added below must first increment row here, or it will overlap the ruling
            // box.
            detailsGrid.getChildren().add(rulingBox);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // Add attachments section for procedure
        VBox attachmentsBox = createAttachmentsBoxForEntity("EXECUTION", procedure.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    /**
     * Helper method to get status color
     */
    private String getStatusColor(String status) {
        // A null status falls back to the muted color; without this check the switch would throw a
        // NullPointerException on a null string.
        if (status == null) return "-text-muted";
        // Matching is exact on the Arabic status text, so any spelling or whitespace difference
        // from these four values falls through to the muted color.
        switch (status) {
            case "قيد التنفيذ": return "-primary-color";
            case "تم التنفيذ": return "-status-success-strong";
            case "معلق": return "-status-warning-strong";
            case "ملغي": return "-status-danger-strong";
            default: return "-text-muted";
        }
    }

    /**
     * يبني قسم المهام الإدارية مع زر الإضافة.
     */
    private VBox createAdministrativeTasksBox(Lawsuit lawsuit) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));
        box.getStyleClass().add("details-group-box");

        // Header with title and add button
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label("المهام الإدارية");
        titleLabel.getStyleClass().add("details-section-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Button addButton = new Button("إضافة مهمة");
        addButton.getStyleClass().add("success-button-small");
        // The handler captures this lawsuit so that the new task is added to the case whose
        // section is being built.
        addButton.setOnAction(event -> _lambda$createAdministrativeTasksBox$105(lawsuit, event));

        header.getChildren().addAll(titleLabel, addButton);

        // Tasks container
        VBox tasksContainer = new VBox(8);
        // A null task list is treated the same as an empty one and shows the placeholder label, so
        // cases without tasks still get a visible section.
        if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
            for (AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                tasksContainer.getChildren().add(createAdminTaskCard(task));
            }
        } else {
            Label noTasksLabel = new Label("لا توجد مهام إدارية لهذه القضية");
            noTasksLabel.getStyleClass().add("placeholder-text");
            tasksContainer.getChildren().add(noTasksLabel);
        }

        box.getChildren().addAll(header, tasksContainer);
        return box;
    }

    /**
     * يعرض بيانات المهمة الإدارية مع قسم المرفقات.
     */
    private Node createAdminTaskCard(AdministrativeTask task) {
        VBox taskCard = new VBox(12);
        taskCard.setPadding(new Insets(15));
        taskCard.getStyleClass().add("enhanced-task-card");
        taskCard.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: -shadow-sm;");

        // Header with title and status badges
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox titleBox = new VBox(3);
        Label taskTitle = new Label(task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان");
        taskTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

        Label taskId = new Label("مهمة رقم: " + task.getId());
        taskId.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");

        titleBox.getChildren().addAll(taskTitle, taskId);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox badgesBox = new HBox(8);
        badgesBox.setAlignment(Pos.CENTER_RIGHT);

        // Status badge
        Label statusBadge = new Label(task.getStatus() != null ? task.getStatus() : "غير محدد");
        // The status and priority colors come from the task itself, not from getStatusColor; a
        // null value falls back to the muted color so the style string never contains "null".
        String statusColor = task.getStatusColor() != null ? task.getStatusColor() : "-text-muted";
        statusBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));

        // Priority badge
        Label priorityBadge = new Label(task.getPriority() != null ? task.getPriority() : "عادية");
        String priorityColor = task.getPriorityColor() != null ? task.getPriorityColor() : "-text-muted";
        priorityBadge.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; -fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", priorityColor));

        badgesBox.getChildren().addAll(statusBadge, priorityBadge);

        header.getChildren().addAll(titleBox, spacer, badgesBox);

        // Details with grid layout
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));

        int row = 0;

        // Task Type and Category
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            addDetailItem(detailsGrid, "النوع:", task.getTaskType(), 0, row);
        }
        if (task.getTaskCategory() != null && !task.getTaskCategory().trim().isEmpty()) {
            addDetailItem(detailsGrid, "الفئة:", task.getTaskCategory(), 1, row);
        }
        // Type and category share one row; the counter advances when at least one of them is
        // non-blank, so one missing half leaves that cell empty while the row is kept.
        if ((task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) ||
                (task.getTaskCategory() != null && !task.getTaskCategory().trim().isEmpty())) {
            row++;
        }

        // Assigned To and Responsible Person
        if (task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) {
            addDetailItem(detailsGrid, "مكلف إلى:", task.getAssignedTo(), 0, row);
        }
        if (task.getResponsiblePerson() != null && !task.getResponsiblePerson().trim().isEmpty()) {
            addDetailItem(detailsGrid, "المسؤول:", task.getResponsiblePerson(), 1, row);
        }
        // Same rule as above: assignee in column 0 and responsible person in column 1; a row is
        // used only when one of them has non-blank text.
        if ((task.getAssignedTo() != null && !task.getAssignedTo().trim().isEmpty()) ||
                (task.getResponsiblePerson() != null && !task.getResponsiblePerson().trim().isEmpty())) {
            row++;
        }

        // Due Date and Completion Date
        if (task.getDueDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الاستحقاق:", DateManager.getInstance().formatDate(task.getDueDate()), 0, row);
        }
        if (task.getCompletionDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الإنجاز:", DateManager.getInstance().formatDate(task.getCompletionDate()), 1, row);
        }
        if (task.getDueDate() != null || task.getCompletionDate() != null) {
            row++;
        }

        // Expenses
        if (task.getExpenses() > 0) {
            addDetailItem(detailsGrid, "المصاريف:", String.format("%.2f", task.getExpenses()), 0, row);
            row++;
        }

        // Description (spanning two columns)
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            VBox descBox = new VBox(5);
            Label descLabel = new Label("الوصف:");
            descLabel.getStyleClass().add("detail-label");
            Label descText = new Label(task.getDescription());
            descText.getStyleClass().add("detail-value");
            descText.setWrapText(true);
            descBox.getChildren().addAll(descLabel, descText);
            // Description, actions and notes each span both columns and take a row of their own,
            // stacked in that order under the two-column pairs.
            GridPane.setColumnSpan(descBox, 2);
            GridPane.setRowIndex(descBox, row);
            detailsGrid.getChildren().add(descBox);
            row++;
        }

        // Actions taken (spanning two columns)
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            VBox actionsBox = new VBox(5);
            Label actionsLabel = new Label("الإجراءات المتخذة:");
            actionsLabel.getStyleClass().add("detail-label");
            Label actionsText = new Label(task.getActions());
            actionsText.getStyleClass().add("detail-value");
            actionsText.setWrapText(true);
            actionsBox.getChildren().addAll(actionsLabel, actionsText);
            GridPane.setColumnSpan(actionsBox, 2);
            GridPane.setRowIndex(actionsBox, row);
            detailsGrid.getChildren().add(actionsBox);
            row++;
        }

        // Notes (spanning two columns)
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            VBox notesBox = new VBox(5);
            Label notesLabel = new Label("الملاحظات:");
            notesLabel.getStyleClass().add("detail-label");
            Label notesText = new Label(task.getNotes());
            notesText.getStyleClass().add("detail-value");
            notesText.setWrapText(true);
            notesBox.getChildren().addAll(notesLabel, notesText);
            GridPane.setColumnSpan(notesBox, 2);
            GridPane.setRowIndex(notesBox, row);
            // Notes are the last grid item, so the row is not advanced here; a section added after
            // this one must increment row first to avoid overlapping.
            detailsGrid.getChildren().add(notesBox);
        }

        taskCard.getChildren().addAll(header, separator, detailsGrid);

        // Add attachments section for task
        VBox attachmentsBox = createAttachmentsBoxForEntity("TASK", task.getId());
        if (attachmentsBox != null) {
            taskCard.getChildren().add(attachmentsBox);
        }

        return taskCard;
    }

    /**
     * يبني بطاقة الجلسة مع زر لتعديل بياناتها.
     */
    private Node createSessionCard(JudicialSession session, Lawsuit parentLawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        String dateStr = session.getDate() != null ? DateManager.getInstance().formatDate(session.getDate()) : "غير محدد";
        Label dateLabel = new Label("تاريخ الجلسة: " + dateStr);
        dateLabel.getStyleClass().add("session-card-date");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        Button editSessionButton = new Button("", createIcon("/com/example/demo/icons/edit.png", 16));
        editSessionButton.getStyleClass().add("transparent-icon-button");
        Tooltip.install(editSessionButton, new Tooltip("تعديل بيانات الجلسة"));
        // The edit handler receives both the session and its parent lawsuit, so the edit can be
        // tied to the owning case.
        editSessionButton.setOnAction(e -> _lambda$createSessionCard$106(session, parentLawsuit, e));
        headerBox.getChildren().addAll(dateLabel, editSessionButton);

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);
        // Session rows are always laid out in a fixed order with one row per field, using the
        // post-increment; blank or null values are still given a row here, unlike the conditional
        // rows in the other cards.
        int rowIndex = 0;

        addDetailToSessionGrid(detailsGrid, rowIndex++, "نوع الجلسة:", session.getType());
        addDetailToSessionGrid(detailsGrid, rowIndex++, "القاضي:", session.getJudge());
        addDetailToSessionGrid(detailsGrid, rowIndex++, "سكرتير الجلسة:", session.getSessionSecretary());

        // The decision gets a wrapping Label instead of a plain string so that long decisions
        // wrap; when no decision exists, an explicit "no decision recorded yet" text is shown.
        Label decisionLabel = new Label(getDisplayValue(session.getDecision(), "لا يوجد قرار مسجل بعد."));
        decisionLabel.setWrapText(true);
        decisionLabel.getStyleClass().add("grid-value");
        addDetailToSessionGrid(detailsGrid, rowIndex++, "القرار:", decisionLabel);

        // A missing next-session date is passed on as null, and the string overload of
        // addDetailToSessionGrid handles it.
        String nextDateStr = session.getNextSessionDate() != null ? DateManager.getInstance().formatDate(session.getNextSessionDate()) : null;
        addDetailToSessionGrid(detailsGrid, rowIndex++, "تاريخ الجلسة القادمة:", nextDateStr);

        Label prevDecisionLabel = new Label(getDisplayValue(session.getPreviousSessionDecision()));
        prevDecisionLabel.setWrapText(true);
        prevDecisionLabel.getStyleClass().add("grid-value");
        addDetailToSessionGrid(detailsGrid, rowIndex++, "قرار الجلسة السابقة:", prevDecisionLabel);

        addDetailToSessionGrid(detailsGrid, rowIndex++, "ملاحظات:", session.getNotes());

        card.getChildren().addAll(headerBox, new Separator(Orientation.HORIZONTAL), detailsGrid);

// Add attachments section for session
        VBox attachmentsBox = createAttachmentsBoxForEntity("SESSION", session.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }
}
