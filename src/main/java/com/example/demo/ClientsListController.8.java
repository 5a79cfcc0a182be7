package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.DateManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the detail sections of a lawsuit view: sessions, investigations, police reports and
 * execution procedures, each with a header, an add button and a card per entry or a placeholder
 * when there are none.
 */
public class ClientsListController {
    
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    /**
     * One DAO instance per controller, used here to load investigations for each lawsuit.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    
    /**
     * Helper method to add a detail item to a GridPane
     */
    private void addDetailItem(GridPane grid, String label, String value, int col, int row) {
        // Each item stacks its label above its value with 3 pixels between them, and fills one
        // cell at the given column and row.
        VBox itemBox = new VBox(3);
        itemBox.getStyleClass().add("detail-item-box");
        
        Label labelComponent = new Label(label);
        labelComponent.getStyleClass().add("detail-label");
        
        Label valueComponent = new Label(value);
        valueComponent.getStyleClass().add("detail-value");
        
        itemBox.getChildren().addAll(labelComponent, valueComponent);
        grid.add(itemBox, col, row);
    }
    
    /**
     * Creates a collapsible section with a title and content
     */
    private VBox createCollapsibleSection(String title, VBox content) {
        // The outer box holds the header and the content container in that order, so the header
        // stays visible when the content is hidden.
        VBox section = new VBox(10);
        section.getStyleClass().add("collapsible-section");
        
        // Header - clickable to expand/collapse
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.getStyleClass().add("collapsible-header");
        
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("collapsible-title");
        
        // Sections start expanded, matching the downward arrow.
        Label expandIcon = new Label("▼");
        expandIcon.getStyleClass().add("expand-icon");
        
        headerBox.getChildren().addAll(expandIcon, titleLabel);
        
        // Content container
        VBox contentContainer = new VBox();
        contentContainer.getStyleClass().add("collapsible-content");
        contentContainer.getChildren().add(content);
        
        // Toggle visibility on click
        headerBox.setOnMouseClicked(e -> _lambda$createCollapsibleSection$93(contentContainer, expandIcon, e));
        
        section.getChildren().addAll(headerBox, contentContainer);
        return section;
    }
    
    /**
     * Helper method to get display value, returning "غير متوفر" if null or empty
     */
    private String getDisplayValue(String value) {
        // Only null and the empty string are replaced; a string of spaces is returned as is. The
        // replacement text is what the police report card shows for missing fields.
        return (value != null && !value.isEmpty()) ? value : "غير متوفر";
    }
    
    /**
     * Helper method to add a label-value pair to a GridPane
     */
    private void addGridRow(GridPane grid, int rowIndex, String labelText, String valueText) {
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        
        // Blank or whitespace-only values show as "-". Callers that first pass through
        // getDisplayValue never reach this branch for empty strings, because that helper already
        // substituted its own text.
        Label value = new Label((valueText != null && !valueText.trim().isEmpty()) ? valueText : "-");
        value.getStyleClass().add("grid-value");
        value.setWrapText(true);
        
        grid.add(label, 0, rowIndex);
        grid.add(value, 1, rowIndex);
    }
    
    /**
     * Creates and populates the VBox for judicial sessions of a lawsuit
     */
    private VBox createSessionsBox(Lawsuit lawsuit) {
        VBox sessionsContainer = new VBox(10);
        // Top padding only, separating this box from the section above it.
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");
        
        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("الجلسات القضائية");
        title.getStyleClass().add("details-section-title");
        // The title takes all free width so the add button sits at the end of the header row.
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addSessionButton = new Button("إضافة جلسة");
        addSessionButton.getStyleClass().add("success-button-small");
        addSessionButton.setOnAction(e -> _lambda$createSessionsBox$94(lawsuit, e));

        sessionsHeader.getChildren().addAll(title, addSessionButton);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = lawsuit.getSessions();
        // A null list and an empty list are treated alike and show a placeholder under the header;
        // the add button stays available in both cases.
        if (sessions == null || sessions.isEmpty()) {
            sessionsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه القضية."));
        } else {
            // Sort sessions by date, newest first
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> {
                        sessionsContainer.getChildren().add(createSessionCard(session, lawsuit));
                    });
        }
        return sessionsContainer;
    }
    
    private VBox createProsecutionInvestigationsBox(Lawsuit lawsuit) {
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
        addInvestigationButton.setOnAction(e -> _lambda$createProsecutionInvestigationsBox$96(lawsuit, e));

        investigationsHeader.getChildren().addAll(title, addInvestigationButton);
        investigationsContainer.getChildren().add(investigationsHeader);

        // Load investigations from database
        try {
            // Investigations are queried from the database every time the box is built, while
            // sessions, police reports and execution procedures come from lists already held by
            // the lawsuit. Rebuilding this box therefore reflects changes saved since the lawsuit
            // was loaded.
            List<ProsecutionInvestigation> investigations = legalDAO.getProsecutionInvestigationsByCaseId(lawsuit.getId());
            if (investigations == null || investigations.isEmpty()) {
                investigationsContainer.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه القضية."));
            } else {
                // Sort investigations by date, newest first
                investigations.stream()
                        .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(investigation -> {
                            investigationsContainer.getChildren().add(createInvestigationCard(investigation, lawsuit));
                        });
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب جلسات التحقيق للقضية {}: {}", lawsuit.getId(), e.getMessage());
            investigationsContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل جلسات التحقيق."));
        }

        return investigationsContainer;
    }

    /**
     * Create a card for a prosecution investigation with edit and delete buttons
     */
    private Node createInvestigationCard(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // Header with investigation details and action buttons
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        
        // A missing local number or date shows "not specified" instead of failing on null.
        Label investigationLabel = new Label("تحقيق رقم: " + (investigation.getProsecutionLocalNumber() != null ? investigation.getProsecutionLocalNumber() : "غير محدد"));
        investigationLabel.getStyleClass().add("session-card-title");
        
        Label dateLabel = new Label(investigation.getInvestigationDate() != null ? DateManager.getInstance().formatDate(investigation.getInvestigationDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");
        
        // Spacer separating the title from the date and buttons
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Edit button
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> _lambda$createInvestigationCard$98(investigation, parentLawsuit, e));
        
        // Delete button
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> _lambda$createInvestigationCard$99(investigation, parentLawsuit, e));
        
        // The spacer between title and date takes all spare width, pushing the date and both
        // buttons to the far edge of the header.
        header.getChildren().addAll(investigationLabel, spacer, dateLabel, editButton, deleteButton);

        // Investigation details
        VBox details = new VBox(5);
        details.setPadding(new Insets(8, 0, 0, 0));

        // Each detail line is added only when its value is non-null and non-empty, so a card with
        // no details has an empty details box under the header.
        if (investigation.getProsecutorName() != null && !investigation.getProsecutorName().isEmpty()) {
            Label prosecutorLabel = new Label("وكيل النيابة: " + investigation.getProsecutorName());
            prosecutorLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(prosecutorLabel);
        }

        if (investigation.getProsecutionOffice() != null && !investigation.getProsecutionOffice().isEmpty()) {
            Label officeLabel = new Label("مكتب النيابة: " + investigation.getProsecutionOffice());
            officeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(officeLabel);
        }

        if (investigation.getInvestigationType() != null && !investigation.getInvestigationType().isEmpty()) {
            Label typeLabel = new Label("نوع التحقيق: " + investigation.getInvestigationType());
            typeLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(typeLabel);
        }

        if (investigation.getCharges() != null && !investigation.getCharges().isEmpty()) {
            Label chargesLabel = new Label("التهم: " + investigation.getCharges());
            // Charges may be long text, so only this label wraps.
            chargesLabel.getStyleClass().add("session-card-detail");
            chargesLabel.setWrapText(true);
            details.getChildren().add(chargesLabel);
        }

        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            Label statusLabel = new Label("الحالة: " + investigation.getInvestigationStatus());
            statusLabel.getStyleClass().add("session-card-detail");
            details.getChildren().add(statusLabel);
        }

        card.getChildren().addAll(header, details);
        
        // Add attachments for this investigation
        VBox attachmentsBox = createAttachmentsBoxForEntity("INVESTIGATION", investigation.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }
    
    private VBox createPoliceReportsBox(Lawsuit lawsuit) {
        VBox policeReportsContainer = new VBox(10);
        policeReportsContainer.setStyle("-fx-padding: 15 0 0 0;");

        HBox policeReportsHeader = new HBox(10);
        policeReportsHeader.setAlignment(Pos.CENTER_LEFT);
        policeReportsHeader.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("محاضر الشرطة");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addButton = new Button("إضافة محضر");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> _lambda$createPoliceReportsBox$100(lawsuit, e));

        policeReportsHeader.getChildren().addAll(title, addButton);
        policeReportsContainer.getChildren().add(policeReportsHeader);

        List<PoliceReport> reports = lawsuit.getPoliceReports();
        if (reports == null || reports.isEmpty()) {
            policeReportsContainer.getChildren().add(createPlaceholderLabel("لا توجد محاضر شرطة مسجلة لهذه القضية."));
        } else {
            // Police reports are shown in the lawsuit's list order; unlike sessions and
            // investigations they are not sorted by date.
            reports.forEach(report -> {
                policeReportsContainer.getChildren().add(createPoliceReportCard(report));
            });
        }

        return policeReportsContainer;
    }

    private Node createPoliceReportCard(PoliceReport report) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10));
        card.getStyleClass().add("session-card");

        // Create header with edit button and title
        HBox headerBox = new HBox(10);
        // Right alignment with the edit button added before the title suits the right-to-left
        // Arabic labels; investigation cards use left alignment and a spacer instead.
        headerBox.setAlignment(Pos.CENTER_RIGHT);

        Label titleLabel = new Label("محضر رقم: " + getDisplayValue(report.getReportNumber()));
        titleLabel.getStyleClass().add("session-card-title");

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات المحضر"));
        editButton.setOnAction(e -> _lambda$createPoliceReportCard$102(report, e));

        headerBox.getChildren().addAll(editButton, titleLabel);

        // Create grid for report details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(10);
        detailsGrid.setVgap(5);

        // Row index advances only when a row is actually added, so the optional fields below leave
        // no empty grid rows between them. For example, with no initial, dispatch, administrative
        // or primary case number and no incident time, the description lands on row 3.
        int row = 0;

        // Report Date
        addGridRow(detailsGrid, row++, "تاريخ المحضر:",
                report.getReportDate() != null ? DateManager.getInstance().formatDate(report.getReportDate()) : "-");

        // Police Station
        addGridRow(detailsGrid, row++, "قسم الشرطة:", getDisplayValue(report.getPoliceStation()));

        // Officer Name
        addGridRow(detailsGrid, row++, "اسم الضابط:", getDisplayValue(report.getOfficerName()));

        // Initial Report Number
        if (report.getInitialReportNumber() != null && !report.getInitialReportNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "الرقم الأولي للمحضر:", getDisplayValue(report.getInitialReportNumber()));
        }

        // Dispatch Number
        if (report.getDispatchNumber() != null && !report.getDispatchNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "رقم الصادر:", getDisplayValue(report.getDispatchNumber()));
        }

        // Administrative Number
        if (report.getAdministrativeNumber() != null && !report.getAdministrativeNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "الرقم الإداري:", getDisplayValue(report.getAdministrativeNumber()));
        }

        // Primary Case Number
        if (report.getPrimaryCaseNumber() != null && !report.getPrimaryCaseNumber().isEmpty()) {
            addGridRow(detailsGrid, row++, "الرقم الأساسي للقضية:", getDisplayValue(report.getPrimaryCaseNumber()));
        }

        // Incident Date/Time
        if (report.getIncidentDateTime() != null) {
            addGridRow(detailsGrid, row++, "تاريخ ووقت الحادث:",
                DateManager.getInstance().formatDateTime(report.getIncidentDateTime()));
        }

        // Incident Description
        addGridRow(detailsGrid, row++, "وصف الحادث:", getDisplayValue(report.getIncidentDescription()));

        // Notes
        if (report.getNotes() != null && !report.getNotes().isEmpty()) {
            addGridRow(detailsGrid, row++, "ملاحظات:", getDisplayValue(report.getNotes()));
        }

        // Add components to card
        card.getChildren().addAll(
            headerBox,
            new Separator(Orientation.HORIZONTAL),
            detailsGrid
        );

        // Add attachments for this police report
        VBox attachmentsBox = createAttachmentsBoxForEntity("POLICE_REPORT", report.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }
    
    private VBox createExecutionProceduresBox(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        Button addButton = new Button("إضافة إجراء");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> _lambda$createExecutionProceduresBox$103(lawsuit, e));

        header.getChildren().addAll(title, addButton);
        container.getChildren().add(header);

        List<ExecutionProcedure> procedures = lawsuit.getExecutionProcedures();
        if (procedures == null || procedures.isEmpty()) {
            container.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة"));
        } else {
            // Execution procedures are also shown unsorted, in list order.
            procedures.forEach(procedure -> {
                container.getChildren().add(createProcedureCard(procedure));
            });
        }

        return container;
    }
}
