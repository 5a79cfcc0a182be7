package com.example.demo;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.ProsecutionInvestigation;
import java.util.Comparator;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Controller يعرض القضايا كبطاقات (Cards).
 */
public class ClientsListController {

    /**
     * Builds one card from four parts in a fixed order: the header with actions, the parties, the
     * details, and the related stage info. Optional fields that are null or blank add nothing to
     * the card.
     */
    private Node createLawsuitCard(Lawsuit lawsuit) {
        VBox card = new VBox(20);
        card.getStyleClass().add("enhanced-case-card");

        // Header Section
        VBox headerSection = new VBox(12);
        headerSection.getStyleClass().add("case-header-section");

        HBox mainHeaderBox = new HBox(15);
        mainHeaderBox.setAlignment(Pos.CENTER_LEFT);

        VBox caseInfoBox = new VBox(5);
        // A null case number is shown as the "unspecified" text so the title always has a value.
        // An empty or blank string is shown as it is.
        String caseNumberStr = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        // A missing year shows as 0, so the title reads "/ 0" rather than failing to unbox a null
        // Integer into the int for %d.
        int caseYearInt = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;
        Label caseNumberLabel = new Label(String.format("القضية رقم: %s / %d", caseNumberStr, caseYearInt));
        caseNumberLabel.getStyleClass().add("case-number-title");

        String caseTypeStr = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label caseTypeLabel = new Label("نوع القضية: " + caseTypeStr);
        caseTypeLabel.getStyleClass().add("case-type-subtitle");

        // إضافة معلومات إضافية
        HBox caseCodesBox = new HBox(10);
        caseCodesBox.setAlignment(Pos.CENTER_RIGHT);

        // Blank codes are skipped like nulls, so an empty code never leaves a label with only its
        // prefix. When neither code is present, the row stays empty but still takes its place in
        // the info box.
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label caseCodeLabel = new Label("رقم الملف: " + lawsuit.getCaseCode());
            caseCodeLabel.getStyleClass().add("case-code-label");
            caseCodesBox.getChildren().add(caseCodeLabel);
        }

        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label autoNumberLabel = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            autoNumberLabel.getStyleClass().add("auto-number-label");
            caseCodesBox.getChildren().add(autoNumberLabel);
        }

        caseInfoBox.getChildren().addAll(caseNumberLabel, caseTypeLabel, caseCodesBox);
        // The info box takes all spare width, which pushes the action buttons to the far edge of
        // the header.
        HBox.setHgrow(caseInfoBox, Priority.ALWAYS);

        // Actions
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER_RIGHT);

        Button editLawsuitButton = new Button("", createIcon("/com/example/demo/icons/edit.png", 20));
        editLawsuitButton.getStyleClass().add("case-action-button");
        Tooltip.install(editLawsuitButton, new Tooltip("تعديل بيانات القضية"));
        editLawsuitButton.setOnAction(event -> _lambda$createLawsuitCard$65(lawsuit, event));

        Button viewDetailsButton = new Button("", createIcon("/com/example/demo/icons/view.png", 20));
        viewDetailsButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewDetailsButton, new Tooltip("عرض التفاصيل الكاملة"));
        viewDetailsButton.setOnAction(event -> _lambda$createLawsuitCard$66(lawsuit, event));

        actionsBox.getChildren().addAll(editLawsuitButton, viewDetailsButton);
        mainHeaderBox.getChildren().addAll(caseInfoBox, actionsBox);

        // إضافة معلومات حالة القضية
        HBox statusBox = new HBox(20);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.getStyleClass().add("case-status-box");

        if (lawsuit.getCaseRegistrationDate() != null) {
            Label registrationDateLabel = new Label("تاريخ القيد: " + lawsuit.getCaseRegistrationDate().toString());
            registrationDateLabel.getStyleClass().add("case-date-info");
            statusBox.getChildren().add(registrationDateLabel);
        }

        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuitLabel = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuitLabel.getStyleClass().add("case-circuit-info");
            statusBox.getChildren().add(circuitLabel);
        }

        headerSection.getChildren().addAll(mainHeaderBox, new Separator(), statusBox);

        // Parties Section
        VBox partiesSection = new VBox(15);
        partiesSection.getStyleClass().add("parties-section");

        Label partiesSectionTitle = new Label("أطراف القضية");
        partiesSectionTitle.getStyleClass().add("section-title");

        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");
        // Two 50% columns give clients and litigants equal width at any card size.
        ColumnConstraints col1 = new ColumnConstraints(); col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints(); col2.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(col1, col2);

        VBox clientsContainer = createEnhancedPartiesContainer("الموكلون", lawsuit.getClients(), lawsuit, true);
        GridPane.setColumnIndex(clientsContainer, 0);
        GridPane.setRowIndex(clientsContainer, 0);

        VBox litigantsContainer = createEnhancedPartiesContainer("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsContainer, 1);
        GridPane.setRowIndex(litigantsContainer, 0);

        partiesGrid.getChildren().addAll(clientsContainer, litigantsContainer);
        partiesSection.getChildren().addAll(partiesSectionTitle, partiesGrid);

        // Case Details Section
        VBox detailsSection = new VBox(15);
        detailsSection.getStyleClass().add("case-details-section");

        Label detailsSectionTitle = new Label("تفاصيل القضية");
        detailsSectionTitle.getStyleClass().add("section-title");

        GridPane detailsGrid = createEnhancedLawsuitDetailsGrid(lawsuit);
        detailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");

        detailsSection.getChildren().addAll(detailsSectionTitle, detailsGrid);

        // Related Info
        VBox relatedInfoSection = new VBox(15);
        relatedInfoSection.getStyleClass().add("related-info-section");

        // إنشاء TabPane للمراحل
        TabPane stagesTabPane = createStagesTabPane(lawsuit);
        relatedInfoSection.getChildren().add(stagesTabPane);

        // قسم محامي الخصوم خارج TabPane
        if (lawsuit.getOpposingCounsel() != null) {
            VBox counselBox = createCollapsibleSection("محامي الخصوم", createCounselBox(lawsuit.getOpposingCounsel()));
            relatedInfoSection.getChildren().add(counselBox);
        }

        card.getChildren().addAll(headerSection, partiesSection, detailsSection, relatedInfoSection);
        return card;
    }

    /**
     * إنشاء TabPane منظم للمراحل مع كل التفاصيل المرتبطة بكل مرحلة
     */
    private TabPane createStagesTabPane(Lawsuit lawsuit) {
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so every stage stays reachable for as long as the card exists.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("stages-tab-pane");

        List<LitigationStage> stages = lawsuit.getStages();
        // A null list and an empty list are treated the same. The pane always ends up with at
        // least one tab, so it is never blank.
        if (stages == null || stages.isEmpty()) {
            // إذا لم توجد مراحل، أنشئ تاب بديل
            Tab mainTab = new Tab("لا توجد درجات تقاضي");
            VBox placeholder = new VBox(20);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.setPadding(new Insets(40));

            Label placeholderLabel = new Label("لم يتم إضافة أي درجة تقاضي لهذه القضية بعد.");
            placeholderLabel.getStyleClass().add("placeholder-text");
            placeholder.getChildren().add(placeholderLabel);

            mainTab.setContent(placeholder);
            tabPane.getTabs().add(mainTab);
        } else {
            // إنشاء تاب لكل مرحلة
            for (LitigationStage stage : stages) {
                // The tab title is the stage type name, with the stage's case number in brackets
                // when it is not blank. For example, a type of "appeal" with number 55 gives
                // "appeal (55)".
                String tabTitle = stage.getStageTypeName();
                if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
                    tabTitle += " (" + stage.getCaseNumber() + ")";
                }

                Tab stageTab = new Tab(tabTitle);
                ScrollPane scrollPane = new ScrollPane();
                // The content fills the width and the horizontal bar is hidden, so wide content
                // wraps or clips instead of scrolling sideways.
                scrollPane.setFitToWidth(true);
                scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                scrollPane.getStyleClass().add("stage-scroll-pane");

                VBox stageContent = new VBox(15);
                stageContent.setPadding(new Insets(20));
                stageContent.getStyleClass().add("stage-content");

                // معلومات أساسية عن المرحلة
                VBox stageInfoBox = createStageInfoBox(stage);
                stageContent.getChildren().add(stageInfoBox);

                // الجلسات (collapsible)
                VBox sessionsBox = createCollapsibleSection("الجلسات", createSessionsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(sessionsBox);

                // تحقيقات النيابة (collapsible)
                VBox investigationsBox = createCollapsibleSection("التحقيقات", createProsecutionInvestigationsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(investigationsBox);

                // محاضر الشرطة (collapsible)
                VBox reportsBox = createCollapsibleSection("المحاضر", createPoliceReportsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(reportsBox);

                // إجراءات التنفيذ (collapsible)
                VBox executionBox = createCollapsibleSection("إجراءات التنفيذ", createExecutionProceduresBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(executionBox);

                // المهام الإدارية (collapsible)
                VBox tasksBox = createCollapsibleSection("المهام الإدارية", createAdministrativeTasksBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(tasksBox);

                // الخبراء (collapsible)
                VBox expertsBox = createCollapsibleSection("الخبراء", createExpertsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(expertsBox);

                // الأحكام (collapsible)
                VBox judgmentsBox = createCollapsibleSection("الأحكام", createJudgmentsBoxForStage(lawsuit, stage));
                stageContent.getChildren().add(judgmentsBox);

                scrollPane.setContent(stageContent);
                stageTab.setContent(scrollPane);
                tabPane.getTabs().add(stageTab);
            }
        }

        return tabPane;
    }

    /**
     * إنشاء صندوق معلومات أساسية عن المرحلة
     */
    private VBox createStageInfoBox(LitigationStage stage) {
        VBox infoBox = new VBox(12);
        infoBox.getStyleClass().add("stage-info-box");
        // The inline style refers to looked-up colours such as -bg-card, which must be defined in
        // the active stylesheet for the gradient, border and shadow to take effect.
        infoBox.setStyle("-fx-background-color: linear-gradient(to bottom, -bg-card, -bg-hover);" +
                        "-fx-padding: 15;" +
                        "-fx-border-radius: 10;" +
                        "-fx-background-radius: 10;" +
                        "-fx-border-color: -border-default;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: -shadow-sm;");

        // عنوان المرحلة
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label("معلومات الدرجة الأساسية");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        // The growing spacer pushes the status badge to the far end of the header.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A null or blank status falls back to the "unspecified" text. The badge always gets the
        // success colours whatever the status says.
        Label statusBadge = new Label(stage.getStatus() != null && !stage.getStatus().trim().isEmpty() ?
                                    stage.getStatus() : "غير محدد");
        statusBadge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                           "-fx-padding: 5 12; -fx-background-radius: 15; -fx-font-size: 12px; -fx-font-weight: bold;");

        header.getChildren().addAll(titleLabel, spacer, statusBadge);

        // معلومات المرحلة
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(12);
        grid.setPadding(new Insets(10, 0, 0, 0));

        // Rows are added only for fields that have a value, and row++ keeps the rows packed with
        // no gaps. With every field empty, the grid is added with no rows.
        int row = 0;
        if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
            // The year is added only when present: "123 / 2020", or just "123" when the year is
            // null.
            addGridRow(grid, row++, "رقم القضية", stage.getCaseNumber() +
                      (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""));
        }
        if (stage.getCourtName() != null && !stage.getCourtName().trim().isEmpty()) {
            addGridRow(grid, row++, "المحكمة", stage.getCourtName());
        }
        if (stage.getCircuitName() != null && !stage.getCircuitName().trim().isEmpty()) {
            addGridRow(grid, row++, "الدائرة", stage.getCircuitName());
        }
        if (stage.getJudgeName() != null && !stage.getJudgeName().trim().isEmpty()) {
            addGridRow(grid, row++, "القاضي", stage.getJudgeName());
        }
        if (stage.getClientRole() != null && !stage.getClientRole().trim().isEmpty()) {
            addGridRow(grid, row++, "صفة الموكل", stage.getClientRole());
        }
        if (stage.getOpponentRole() != null && !stage.getOpponentRole().trim().isEmpty()) {
            addGridRow(grid, row++, "صفة الخصم", stage.getOpponentRole());
        }

        infoBox.getChildren().addAll(header, new Separator(), grid);
        return infoBox;
    }

    private VBox createSessionsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox sessionsContainer = new VBox(10);
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("الجلسات القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addSessionButton = new Button("إضافة جلسة");
        addSessionButton.getStyleClass().add("success-button-small");
        addSessionButton.setOnAction(event -> _lambda$createSessionsBoxForStage$67(lawsuit, event));
        sessionsHeader.getChildren().addAll(title, addSessionButton);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = stage.getSessions();
        // When the list is null or empty, a placeholder is shown instead. The header and its Add
        // button are always present.
        if (sessions == null || sessions.isEmpty()) {
            sessionsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه المرحلة."));
        } else {
            // Sorts newest first: dates in reverse natural order, and sessions with a null date go
            // last instead of throwing. The sort runs on a stream, so the stage's own list keeps
            // its order. Reversing the comparator would put the oldest first and still keep nulls
            // at the end.
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> sessionsContainer.getChildren().add(createSessionCard(session, lawsuit)));
        }

        return sessionsContainer;

    }

    private VBox createProsecutionInvestigationsBoxForStage(Lawsuit lawsuit, LitigationStage stage) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");
        Label title = new Label("جلسات التحقيق");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addInvestigationButton = new Button("إضافة تحقيق");
        addInvestigationButton.getStyleClass().add("success-button-small");
        addInvestigationButton.setOnAction(event -> _lambda$createProsecutionInvestigationsBoxForStage$69(lawsuit, event));
        investigationsHeader.getChildren().addAll(title, addInvestigationButton);
        investigationsContainer.getChildren().add(investigationsHeader);

        List<ProsecutionInvestigation> investigations = stage.getProsecutionInvestigations();
        // A null or empty list shows a placeholder. The Add button stays available either way.
        if (investigations == null || investigations.isEmpty()) {
            investigationsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه المرحلة."));
        } else {
            // Same ordering as the sessions: newest investigation date first, null dates last. The
            // stage's list is not reordered.
            investigations.stream()
                    .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(inv -> investigationsContainer.getChildren().add(createInvestigationCard(inv, lawsuit)));
        }

        return investigationsContainer;
    }

}
