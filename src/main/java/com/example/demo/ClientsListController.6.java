package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.DateManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Builds the police report section for one stage: a header with an add button, then either a
     * placeholder or one card per report. The add action receives the lawsuit, not the stage.
     */
    private VBox createPoliceReportsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox reportsContainer = new VBox(10); reportsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox reportsHeader = new HBox(10); reportsHeader.setAlignment(Pos.CENTER_LEFT); reportsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("المحاضر"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addReportButton = new Button("إضافة محضر"); addReportButton.getStyleClass().add("success-button-small");
        addReportButton.setOnAction(e -> _lambda$createPoliceReportsBoxForStage$71(lawsuit, e));

        reportsHeader.getChildren().addAll(title, addReportButton);
        reportsContainer.getChildren().add(reportsHeader);

        List<PoliceReport> reports = stage.getPoliceReports();
        // A null list is treated the same as an empty one and shows the placeholder instead of
        // cards.
        if (reports == null || reports.isEmpty()) {
            reportsContainer.getChildren().add(createPlaceholderLabel("لا توجد محاضر مسجلة لهذه المرحلة."));
        } else {
            // Newest report first; reports with no date sort after all dated ones instead of
            // throwing, since Comparator.comparing alone would fail on a null key.
            reports.stream().sorted(Comparator.comparing(PoliceReport::getReportDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(report -> reportsContainer.getChildren().add(createPoliceReportCard(report)));
        }
        return reportsContainer;
    }

    /**
     * Execution procedure section for one stage, laid out like the report section.
     */
    private VBox createExecutionProceduresBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox proceduresContainer = new VBox(10); proceduresContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox proceduresHeader = new HBox(10); proceduresHeader.setAlignment(Pos.CENTER_LEFT); proceduresHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("إجراءات التنفيذ"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addProcedureButton = new Button("إضافة إجراء"); addProcedureButton.getStyleClass().add("success-button-small");
        addProcedureButton.setOnAction(e -> _lambda$createExecutionProceduresBoxForStage$73(lawsuit, e));

        proceduresHeader.getChildren().addAll(title, addProcedureButton);
        proceduresContainer.getChildren().add(proceduresHeader);

        List<ExecutionProcedure> procedures = stage.getExecutionProcedures();
        if (procedures == null || procedures.isEmpty()) {
            proceduresContainer.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه المرحلة."));
        } else {
            // Most recent request date first; procedures with no request date are placed at the
            // end rather than causing an exception.
            procedures.stream().sorted(Comparator.comparing(ExecutionProcedure::getRequestDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(procedure -> proceduresContainer.getChildren().add(createProcedureCard(procedure)));
        }
        return proceduresContainer;
    }

    /**
     * Administrative task section for one stage, laid out like the report section.
     */
    private VBox createAdministrativeTasksBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox tasksContainer = new VBox(10); tasksContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox tasksHeader = new HBox(10); tasksHeader.setAlignment(Pos.CENTER_LEFT); tasksHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("المهام الإدارية"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addTaskButton = new Button("إضافة مهمة"); addTaskButton.getStyleClass().add("success-button-small");
        addTaskButton.setOnAction(e -> _lambda$createAdministrativeTasksBoxForStage$75(lawsuit, e));

        tasksHeader.getChildren().addAll(title, addTaskButton);
        tasksContainer.getChildren().add(tasksHeader);

        List<AdministrativeTask> tasks = stage.getAdministrativeTasks();
        if (tasks == null || tasks.isEmpty()) {
            tasksContainer.getChildren().add(createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه المرحلة."));
        } else {
            // Unlike the other sections, tasks sort oldest due date first, so the nearest deadline
            // is on top; tasks without a due date go last.
            tasks.stream().sorted(Comparator.comparing(AdministrativeTask::getDueDate, Comparator.nullsLast(Comparator.naturalOrder())))
                    .forEach(task -> tasksContainer.getChildren().add(createAdminTaskCard(task)));
        }
        return tasksContainer;
    }

    private VBox createExpertsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة خبير");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> _lambda$createExpertsBoxForStage$77(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Expert> experts = stage.getExperts();
        if (experts == null || experts.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا يوجد خبراء منتدبون لهذه المرحلة."));
        } else {
            // Experts keep the list's own order; no date sort is applied here.
            experts.forEach(expert -> container.getChildren().add(createExpertCard(expert, lawsuit)));
        }
        return container;
    }

    /**
     * Judgment section for one stage; on a database error it shows an error placeholder instead of
     * throwing.
     */
    private VBox createJudgmentsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox judgmentsContainer = new VBox(10); judgmentsContainer.setStyle("-fx-padding: 15 0 0 0;");
        HBox judgmentsHeader = new HBox(10); judgmentsHeader.setAlignment(Pos.CENTER_LEFT); judgmentsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الأحكام القضائية"); title.getStyleClass().add("details-section-title"); HBox.setHgrow(title, Priority.ALWAYS);
        Button addJudgmentButton = new Button("إضافة حكم"); addJudgmentButton.getStyleClass().add("success-button-small");
        addJudgmentButton.setOnAction(e -> _lambda$createJudgmentsBoxForStage$79(lawsuit, e));

        judgmentsHeader.getChildren().addAll(title, addJudgmentButton);
        judgmentsContainer.getChildren().add(judgmentsHeader);

        try {
            // Judgments for a stage are read from the database on every build of this box, not
            // taken from the stage object like reports, procedures and experts.
            List<Judgment> judgments = legalDAO.getJudgmentsByStageId(stage.getId());
            if (judgments == null || judgments.isEmpty()) {
                judgmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه المرحلة."));
            } else {
                // Latest judgment date first, undated judgments last.
                judgments.stream().sorted(Comparator.comparing(Judgment::getJudgmentDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(judgment -> judgmentsContainer.getChildren().add(createJudgmentCard(judgment, lawsuit)));
            }
        } catch (SQLException e) {
            // Only the message is logged, not the stack trace; the box still returns with its
            // header and add button so the rest of the stage view renders.
            logger.error("خطأ في جلب الأحكام للمرحلة {}: {}", stage.getId(), e.getMessage());
            judgmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل الأحكام."));
        }
        return judgmentsContainer;
    }

    /**
     * Expert section at the lawsuit level rather than per stage.
     */
    private VBox createExpertsBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة خبير");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> _lambda$createExpertsBox$81(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Expert> experts = lawsuit.getExperts();
        if (experts == null || experts.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية."));
        } else {
            // Same card layout as the per-stage box, but the source is the lawsuit's expert list,
            // so the empty message refers to the case rather than the stage.
            experts.forEach(expert -> container.getChildren().add(createExpertCard(expert, lawsuit)));
        }
        return container;
    }

    /**
     * Card for one expert with edit and delete buttons, which get both the expert and its lawsuit,
     * followed by a details grid and optional attachments.
     */
    private Node createExpertCard(Expert expert, Lawsuit parentLawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(getDisplayValue(expert.getName(), "خبير غير مسمى"));
        nameLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> _lambda$createExpertCard$83(expert, parentLawsuit, e));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> _lambda$createExpertCard$84(expert, parentLawsuit, e));

        header.getChildren().addAll(nameLabel, editButton, deleteButton);

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15); detailsGrid.setVgap(5);
        // Incremented after each row so rows stack in the order added; reordering these calls
        // reorders the grid.
        int rowIndex = 0;
        addGridRow(detailsGrid, rowIndex++, "التخصص:", getDisplayValue(expert.getSpecialization(), "-"));
        addGridRow(detailsGrid, rowIndex++, "رقم الهاتف:", getDisplayValue(expert.getPhoneNumber(), "-"));
        // A missing appointment date shows "-" rather than calling the formatter with null.
        addGridRow(detailsGrid, rowIndex++, "تاريخ الندب:", expert.getAppointmentDate() != null ? DateManager.getInstance().formatDate(expert.getAppointmentDate()) : "-");
        addGridRow(detailsGrid, rowIndex++, "حالة التقرير:", getDisplayValue(expert.getReportStatus(), "-"));
        // Paid and estimated fees, two decimals each, paid first; for example 150 paid of 500
        // shows "150.00 / 500.00".
        addGridRow(detailsGrid, rowIndex++, "الأمانة:", String.format("%.2f / %.2f", expert.getPaidFees(), expert.getEstimatedFees()));

        card.getChildren().addAll(header, new Separator(), detailsGrid);

        // The attachments section is optional; a null result means nothing is appended to the
        // card.
        VBox attachmentsBox = createAttachmentsBoxForEntity("EXPERT", expert.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    private VBox createJudgmentsBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الأحكام القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addButton = new Button("إضافة حكم");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> _lambda$createJudgmentsBox$85(lawsuit, e));
        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<Judgment> judgments = lawsuit.getJudgments();
        if (judgments == null || judgments.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه القضية."));
        } else {
            // Shown in list order with no sorting, unlike the per-stage judgments box which sorts
            // by date descending.
            judgments.forEach(judgment -> container.getChildren().add(createJudgmentCard(judgment, lawsuit)));
        }
        return container;
    }
}
