/*
 * Shows a lawsuit's closure checklist and archives the case with a chosen reason and notes. setup
 * must be called after FXML loading, because it fills the header labels from the lawsuit and
 * starts loadClosureReport. That load runs ClosureChecklistHelper.generateReport in a
 * BackgroundTask, keeps the result in currentReport and posts renderChecklist to the FX thread.
 * Any warning in the report hides the archive button's effect until the warnings box is ticked.
 * handleArchive sends the reason, trimmed notes and the report as JSON to CaseArchiveService in
 * another background task, then notifies the ArchiveCallback and closes the window.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ArchiveReason;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.CaseArchiveService;
import com.example.demo.service.ClosureChecklistHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة التحكم في نافذة إغلاق وأرشفة القضية.
 */
public class ArchiveCaseDialogController {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveCaseDialogController.class);

    @FXML private Label caseNumberLabel;
    @FXML private Label courtNameLabel;
    @FXML private Label clientNameLabel;
    
    @FXML private ProgressIndicator checklistLoadingIndicator;
    @FXML private VBox checklistItemsContainer;

    @FXML private ComboBox<ArchiveReason> archiveReasonCombo;
    @FXML private TextArea notesArea;
    @FXML private CheckBox confirmWarningsCheckBox;
    
    @FXML private Button archiveButton;
    @FXML private ProgressIndicator actionLoadingIndicator;

    private Lawsuit lawsuit;
    private ArchiveCallback callback;
    /**
     * Stays null until the background check succeeds; until then handleArchive sends "[]" as the
     * report JSON.
     */
    private ClosureChecklistHelper.ClosureReport currentReport;

    private final CaseArchiveService archiveService = new CaseArchiveService();
    private final LegalDAO legalDAO = new LegalDAOImpl();

    @FXML
    public void initialize() {
        // تجهيز القائمة المنسدلة
        archiveReasonCombo.getItems().setAll(ArchiveReason.values());
        // FINISHED is preselected, so handleArchive's null-reason warning only fires if the user
        // clears the choice.
        archiveReasonCombo.setValue(ArchiveReason.FINISHED);
        
        // Only toString is used, to show getDisplayName; a null value shows as an empty string,
        // and fromString returns null since the text is never parsed back.
        archiveReasonCombo.setConverter(new StringConverter<ArchiveReason>() {
            @Override
            public String toString(ArchiveReason ar) {
                return ar != null ? ar.getDisplayName() : "";
            }

            @Override
            public ArchiveReason fromString(String string) {
                return null;
            }
        });
    }

    /**
     * Uses the FXML labels, so it must run after initialize; lawsuit must be non-null because its
     * getters are called straight away.
     */
    public void setup(Lawsuit lawsuit, ArchiveCallback callback) {
        this.lawsuit = lawsuit;
        this.callback = callback;

        // A missing number shows "-"; with number 45 and year 19 the label reads "45 / 19", and a
        // year with no number gives "- / 19".
        String cNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "-";
        if (lawsuit.getCaseYear() != null) {
            cNum += " / " + lawsuit.getCaseYear();
        }
        caseNumberLabel.setText(cNum);
        courtNameLabel.setText(lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "-");
        
        // جلب اسم الموكل
        String clientName = "-";
        // A single linked client wins when it has a name; otherwise the first entry of the clients
        // list is used, and "-" stays when neither exists.
        if (lawsuit.getClient() != null && lawsuit.getClient().getName() != null) {
            clientName = lawsuit.getClient().getName();
        } else if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
            clientName = lawsuit.getClients().get(0).getName();
        }
        clientNameLabel.setText(clientName);

        // Started last so the checklist query runs only once the lawsuit field is set.
        loadClosureReport();
    }

    private void loadClosureReport() {
        checklistLoadingIndicator.setVisible(true);
        // Clearing first means a slow or failed check never leaves rows from an earlier report on
        // screen.
        checklistItemsContainer.getChildren().clear();

        BackgroundTask.of(() -> ClosureChecklistHelper.generateReport(lawsuit.getId(), legalDAO))
                .named("فحص حزمة الإغلاق")
                .onSuccess(report -> {
                    this.currentReport = report;
                    // The report is stored at once, but the nodes are built through
                    // Platform.runLater because scene changes belong on the FX thread.
                    Platform.runLater(() -> renderChecklist(report));
                })
                .onError(e -> ErrorDialog.showUnexpected("خطأ أثناء فحص حزمة الإغلاق", e))
                .onFinally(() -> checklistLoadingIndicator.setVisible(false))
                .run();
    }

    /**
     * Rebuilds every row from scratch, one row per report item, and then sets the warning checkbox
     * and archive button from report.hasWarnings.
     */
    private void renderChecklist(ClosureChecklistHelper.ClosureReport report) {
        checklistItemsContainer.getChildren().clear();
        // The theme is read once per render, so rows keep the colours of the theme active when the
        // report arrived.
        boolean isDark = ThemeManager.isDarkTheme();

        for (ClosureChecklistHelper.ChecklistItem item : report.getItems()) {
            HBox row = new HBox(12);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().addAll("checklist-item-row", item.isWarning() ? "warning" : "success");
            
            Label iconLabel = new Label(item.isWarning() ? "⚠️" : "✔");
            iconLabel.getStyleClass().add("checklist-icon");
            
            VBox textBox = new VBox(2);
            // The text column takes all spare width, which pushes the status badge to the row's
            // right edge.
            HBox.setHgrow(textBox, Priority.ALWAYS);
            
            Label titleLbl = new Label(item.getTitle());
            titleLbl.getStyleClass().add("checklist-title");
            
            Label detailsLbl = new Label(item.getDetails());
            detailsLbl.setWrapText(true);
            detailsLbl.getStyleClass().add("checklist-desc");
            
            textBox.getChildren().addAll(titleLbl, detailsLbl);
            
            Label badge = new Label(item.getStatus().getLabel());
            badge.getStyleClass().add("checklist-badge");
            
            // Inline styles are picked from four cases, warning or success by dark or light theme,
            // so only the colours differ between branches.
            if (item.isWarning()) {
                if (isDark) {
                    row.setStyle("-fx-background-color: rgba(245, 158, 11, 0.14); -fx-border-color: rgba(251, 191, 36, 0.35); -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
                    iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #fbbf24;");
                    titleLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #f1f5f9;");
                    detailsLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #fcd34d;");
                    badge.setStyle("-fx-background-color: rgba(245, 158, 11, 0.22); -fx-text-fill: #fbbf24; -fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 4 10; -fx-background-radius: 6;");
                } else {
                    row.setStyle("-fx-background-color: #fffbeb; -fx-border-color: #fde68a; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
                    iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #d97706;");
                    titleLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #1e293b;");
                    detailsLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #b45309;");
                    badge.setStyle("-fx-background-color: #fef3c7; -fx-text-fill: #b45309; -fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 4 10; -fx-background-radius: 6;");
                }
            } else {
                if (isDark) {
                    row.setStyle("-fx-background-color: rgba(16, 185, 129, 0.10); -fx-border-color: rgba(52, 211, 153, 0.28); -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
                    iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #34d399;");
                    titleLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #f1f5f9;");
                    detailsLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #94a3b8;");
                    badge.setStyle("-fx-background-color: rgba(16, 185, 129, 0.20); -fx-text-fill: #34d399; -fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 4 10; -fx-background-radius: 6;");
                } else {
                    row.setStyle("-fx-background-color: #f0fdf4; -fx-border-color: #bbf7d0; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 14;");
                    iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #16a34a;");
                    titleLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #1e293b;");
                    detailsLbl.setStyle("-fx-font-size: 12px; -fx-text-fill: #64748b;");
                    badge.setStyle("-fx-background-color: #dcfce7; -fx-text-fill: #15803d; -fx-font-weight: bold; -fx-font-size: 11px; -fx-padding: 4 10; -fx-background-radius: 6;");
                }
            }
            
            row.getChildren().addAll(iconLabel, textBox, badge);
            checklistItemsContainer.getChildren().add(row);
        }

        // With warnings, the checkbox is shown unticked and the button stays disabled until it is
        // ticked; without warnings, setManaged(false) also removes the checkbox's layout space.
        if (report.hasWarnings()) {
            confirmWarningsCheckBox.setVisible(true);
            confirmWarningsCheckBox.setManaged(true);
            confirmWarningsCheckBox.setSelected(false);
            archiveButton.setDisable(true); // تعطيل الزر حتى التأكيد
            if (isDark) {
                confirmWarningsCheckBox.setStyle("-fx-text-fill: #fbbf24; -fx-font-weight: bold; -fx-font-size: 12px;");
            } else {
                confirmWarningsCheckBox.setStyle("-fx-text-fill: #b45309; -fx-font-weight: bold; -fx-font-size: 12px;");
            }

            // Ticking enables the button and unticking disables it again, keeping archiving tied
            // to the confirmation.
            confirmWarningsCheckBox.selectedProperty().addListener((obs, oldV, newV) -> {
                archiveButton.setDisable(!newV);
            });
        } else {
            confirmWarningsCheckBox.setVisible(false);
            confirmWarningsCheckBox.setManaged(false);
            archiveButton.setDisable(false);
        }
    }

    @FXML
    private void handleArchive() {
        // The reason is checked before anything is disabled, so a missing reason just warns and
        // leaves the dialog as it was.
        ArchiveReason reason = archiveReasonCombo.getValue();
        if (reason == null) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى اختيار سبب الحفظ والأرشفة.");
            return;
        }

        // Null notes become an empty string and surrounding whitespace is dropped before saving.
        String notes = notesArea.getText() != null ? notesArea.getText().trim() : "";
        String reportJson = currentReport != null ? currentReport.toJsonString() : "[]";

        // The button is disabled while the task runs so a second click cannot archive the same
        // case twice at once.
        archiveButton.setDisable(true);
        actionLoadingIndicator.setVisible(true);

        BackgroundTask.of(() -> {
            try {
                archiveService.archiveLawsuit(lawsuit.getId(), reason, notes, reportJson, "المحامي");
                return null;
            } catch (SQLException e) {
                // The checked SQLException is wrapped because the lambda cannot throw it, so the
                // failure leaves the task unchecked.
                throw new RuntimeException(e);
            }
        })
        .named("أرشفة القضية")
        .onSuccess(unused -> Platform.runLater(() -> {
            // The caller is notified before the window closes; a null callback just closes the
            // window.
            if (callback != null) {
                callback.onArchived();
            }
            closeDialog();
        }))
        .onError(e -> ErrorDialog.showUnexpected("فشل حفظ القضية بالأرشيف", e))
        .onFinally(() -> {
            // Runs after success or failure, so after an error the user can press archive again.
            archiveButton.setDisable(false);
            actionLoadingIndicator.setVisible(false);
        })
        .run();
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    private void closeDialog() {
        // The stage is found through archiveButton's scene, so the button must still be attached
        // to the shown window.
        Stage stage = (Stage) archiveButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Implemented by the opener to refresh its own view once a case has been archived.
     */
    public interface ArchiveCallback {
        void onArchived();
    }
}
