/*
 * Shows every lawsuit whose lifecycle_status is ARCHIVED as a card, with live search, a filter by
 * archive reason, and restore of a case back to the active registry. The lawsuits are read once in
 * the background into allArchivedLawsuits. Each change to the search text or the reason combo then
 * reruns filterAndDisplay over that in-memory list without touching the database. Only
 * loadArchivedLawsuits writes the list, while filterAndDisplay reads it and rebuilds
 * archiveContainer from createArchivedCard. Each card's buttons lead to handleRestore, which calls
 * the service and then reloads, or to the details modal, or to the checklist popup.
 */
package com.example.demo;

import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.ArchiveReason;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.CaseArchiveService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ThemeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 📦 وحدة أرشيف الدعاوى والقضايا المغلقة المحفوظة
 * لعرض القضايا المحفوظة، مع دعم البحث والفلترة، والاستعادة (إلغاء الحفظ)
 * للمتداولة عند الحاجة.
 */
public class LawsuitArchiveController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitArchiveController.class);

    /**
     * FXMLLoader injects these fields from the fx:id attributes of the view. They are null in the
     * constructor, so any use of them starts in initialize.
     */
    @FXML
    private TextField searchField;

    @FXML
    private ComboBox<String> reasonFilterCombo;

    @FXML
    private Label countLabel;

    @FXML
    private VBox archiveContainer;

    @FXML
    private ProgressIndicator loadingIndicator;

    @FXML
    private Label emptyPlaceholder;

    /**
     * In-memory cache of the last query result. Filtering always runs against this list, so search
     * and reason changes never hit the database.
     */
    private final List<Lawsuit> allArchivedLawsuits = new ArrayList<>();
    private final CaseArchiveService archiveService = new CaseArchiveService();

    @FXML
    public void initialize() {
        // Setup reason filter combo
        reasonFilterCombo.getItems().add("كل أسباب الحفظ");
        // Each enum display name becomes one combo entry. The reason filter later compares a
        // lawsuit's display name to the selected text, so two reasons sharing a name would match
        // each other's lawsuits.
        for (ArchiveReason r : ArchiveReason.values()) {
            reasonFilterCombo.getItems().add(r.getDisplayName());
        }
        // The default is set before the listeners are attached, so this setValue does not trigger
        // a filter pass over the still-empty cache.
        reasonFilterCombo.setValue("كل أسباب الحفظ");

        // Listener for real-time search
        searchField.textProperty().addListener((obs, oldV, newV) -> filterAndDisplay());
        // Both listeners only re-filter the cached list and rebuild the cards.
        reasonFilterCombo.valueProperty().addListener((obs, oldV, newV) -> filterAndDisplay());

        loadArchivedLawsuits();
    }

    @FXML
    private void handleRefresh() {
        // Re-queries the database and replaces the cache, discarding whatever the old load
        // returned.
        loadArchivedLawsuits();
    }

    @FXML
    private void handleBack() {
        // The window is taken from archiveContainer's scene, so this works only while the view is
        // attached to a shown stage.
        LawsuitsListController.showMainView((Stage) archiveContainer.getScene().getWindow());
    }

    /**
     * Fetches all archived lawsuits (lifecycle_status = 'ARCHIVED') from the
     * database together with their client info.
     */
    private void loadArchivedLawsuits() {
        // Old cards are cleared and the placeholder hidden, so stale results are not shown while
        // the query runs.
        loadingIndicator.setVisible(true);
        emptyPlaceholder.setVisible(false);
        archiveContainer.getChildren().clear();

        BackgroundTask
                .<List<Lawsuit>>of(() -> {
                    // The LEFT JOIN keeps lawsuits that have no matching client, with the client
                    // columns null. The ORDER BY puts the newest archived date first and breaks
                    // ties by the higher id.
                    List<Lawsuit> list = new ArrayList<>();
                    // Join with clients table to load client info with each lawsuit
                    String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address "
                            +
                            "FROM lawsuits l " +
                            "LEFT JOIN clients c ON l.client_id = c.id " +
                            "WHERE l.lifecycle_status = 'ARCHIVED' " +
                            "ORDER BY l.archived_date DESC, l.id DESC";

                    // Try-with-resources closes the result set, statement and connection in
                    // reverse order, even when mapping a row throws.
                    try (Connection conn = DatabaseManager.getConnection();
                            PreparedStatement pstmt = conn.prepareStatement(sql);
                            ResultSet rs = pstmt.executeQuery()) {

                        while (rs.next()) {
                            Lawsuit l = EntityMapper.mapLawsuitWithClient(rs);
                            list.add(l);
                        }
                    } catch (SQLException e) {
                        logger.error("Error loading archived lawsuits", e);
                        // Rethrown unchecked so the task's onError handler receives it. Rows
                        // mapped before the failure are dropped with the list.
                        throw new RuntimeException(e);
                    }
                    return list;
                })
                .named("تحميل أرشيف القضايا")
                .onSuccess(data -> {
                    // Clear-then-add replaces the cache. Without the clear, each refresh would
                    // append duplicate cards.
                    allArchivedLawsuits.clear();
                    allArchivedLawsuits.addAll(data);
                    // filterAndDisplay changes scene nodes, so it is posted to the JavaFX
                    // application thread.
                    Platform.runLater(this::filterAndDisplay);
                })
                .onError(
                        e -> ErrorDialog.showUnexpected("خطأ في تحميل الأرشيف", e))
                .onFinally(() -> loadingIndicator.setVisible(false))
                .run();
    }

    /**
     * Local memory search and reasons filter of the retrieved archived lawsuits.
     */
    private void filterAndDisplay() {
        // The query is trimmed and lower-cased once. For example, "  AB12 " becomes "ab12", which
        // matches a case number "ab123" because contains is used.
        String query = searchField.getText() != null ? searchField.getText().trim().toLowerCase() : "";
        String reasonFilter = reasonFilterCombo.getValue();

        List<Lawsuit> filtered = allArchivedLawsuits.stream()
                .filter(l -> {
                    // An empty query lets every cached lawsuit through to the reason filter.
                    if (query.isEmpty())
                        return true;
                    boolean matchCase = l.getCaseNumber() != null
                            && l.getCaseNumber().toLowerCase().contains(query);
                    boolean matchCourt = l.getCourtName() != null && l.getCourtName().toLowerCase().contains(query);
                    boolean matchClient = l.getClient() != null && l.getClient().getName() != null
                            && l.getClient().getName().toLowerCase().contains(query);
                    boolean matchNotes = l.getArchiveNotes() != null && l.getArchiveNotes().toLowerCase().contains(query);
                    // A lawsuit passes if any of the four fields contains the query. A null field
                    // simply does not match and does not throw.
                    return matchCase || matchCourt || matchClient || matchNotes;
                })
                .filter(l -> {
                    // A null selection or the all-reasons entry passes everything. Any other
                    // choice excludes lawsuits whose archive reason is null.
                    if (reasonFilter == null || "كل أسباب الحفظ".equals(reasonFilter))
                        return true;
                    return l.getArchiveReason() != null && l.getArchiveReason().getDisplayName().equals(reasonFilter);
                })
                .collect(Collectors.toList());

        // The count shows the filtered size, not the size of the whole archive.
        countLabel.setText("القضايا المؤرشفة: " + filtered.size());
        // Cards are rebuilt from scratch on every pass rather than reused.
        archiveContainer.getChildren().clear();

        // With no matches, only the placeholder shows and the container stays empty.
        if (filtered.isEmpty()) {
            emptyPlaceholder.setVisible(true);
            return;
        }

        emptyPlaceholder.setVisible(false);
        for (Lawsuit lawsuit : filtered) {
            archiveContainer.getChildren().add(createArchivedCard(lawsuit));
        }
    }

    /**
     * Builds an archived card for a saved case in the registry.
     */
    private VBox createArchivedCard(Lawsuit lawsuit) {
        VBox card = new VBox(10);
        card.setStyle(
                "-fx-background-color: -bg-card; " +
                        "-fx-padding: 16 20; " +
                        "-fx-background-radius: 10; " +
                        "-fx-border-color: -border-default; " +
                        "-fx-border-radius: 10; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.03), 4, 0, 0, 1);");

        // ─── TOP ROW: ID & REFERENCE BADGES ───
        HBox topRow = new HBox(12);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // A missing case number gets a fallback text. A present year is appended after a slash, so
        // number 45 with year 7 reads "45 / 7".
        String cNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "بدون رقم";
        if (lawsuit.getCaseYear() != null) {
            cNum += " / " + lawsuit.getCaseYear();
        }

        Label caseNumLabel = new Label("قضية رقم: " + cNum);
        caseNumLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16; -fx-text-fill: -text-primary;");

        Label courtLabel = new Label("•  " + (lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "-"));
        courtLabel.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 14;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The theme is read when the card is built, so card colours follow the theme in effect at
        // the last filter pass.
        boolean isDark = ThemeManager.isDarkTheme();
        String reasonName = lawsuit.getArchiveReason() != null ? lawsuit.getArchiveReason().getDisplayName()
                : "محفوظة";
        // A null archived date leaves dateStr empty, and the badge then omits the dash suffix
        // entirely.
        String dateStr = lawsuit.getArchivedDate() != null ? lawsuit.getArchivedDate().toString() : "";

        Label badge = new Label("📦 محفوظة (" + reasonName + ")" + (dateStr.isEmpty() ? "" : " - " + dateStr));
        if (isDark) {
            badge.setStyle(
                    "-fx-background-color: rgba(148, 163, 184, 0.15); -fx-text-fill: #94a3b8; -fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 12; -fx-font-weight: bold;");
        } else {
            badge.setStyle(
                    "-fx-background-color: #f1f5f9; -fx-text-fill: #475569; -fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 12; -fx-font-weight: bold;");
        }

        topRow.getChildren().addAll(caseNumLabel, courtLabel, spacer, badge);

        // ─── CLIENT & SUBJECT ROW ───
        HBox clientRow = new HBox(16);
        clientRow.setAlignment(Pos.CENTER_LEFT);

        String clientName = lawsuit.getClient() != null && lawsuit.getClient().getName() != null
                ? lawsuit.getClient().getName()
                : "-";
        Label clientLabel = new Label("الموكل: " + clientName);
        clientLabel.setStyle("-fx-font-size: 13; -fx-text-fill: -text-primary;");

        // A blank subject, such as whitespace only, is treated like a null one and replaced by the
        // fallback text.
        String subject = lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().trim().isEmpty()
                ? lawsuit.getCaseSubject()
                : "موضوع الدعوى غير مسجل";
        Label subjectLabel = new Label("الموضوع: " + subject);
        subjectLabel.setStyle("-fx-font-size: 13; -fx-text-fill: -text-muted;");

        clientRow.getChildren().addAll(clientLabel, subjectLabel);

        // ─── ARCHIVE NOTES LABEL (OPTIONAL) ───
        if (lawsuit.getArchiveNotes() != null && !lawsuit.getArchiveNotes().trim().isEmpty()) {
            Label notesLbl = new Label("ملاحظات الحفظ: " + lawsuit.getArchiveNotes());
            notesLbl.setWrapText(true);
            if (isDark) {
                notesLbl.setStyle(
                        "-fx-font-size: 12; -fx-text-fill: #cbd5e1; -fx-background-color: rgba(255, 255, 255, 0.04); -fx-padding: 6 10; -fx-background-radius: 6; -fx-border-color: rgba(255, 255, 255, 0.08); -fx-border-radius: 6;");
            } else {
                notesLbl.setStyle(
                        "-fx-font-size: 12; -fx-text-fill: #475569; -fx-background-color: -bg-hover; -fx-padding: 6 10; -fx-background-radius: 6; -fx-border-color: -border-default; -fx-border-radius: 6;");
            }
            // The notes label is added to the card before the other rows, so when present it
            // appears above the case number row.
            card.getChildren().add(notesLbl);
        }

        // ─── ACTIONS ROW ───
        HBox actionsRow = new HBox(10);
        actionsRow.setAlignment(Pos.CENTER_LEFT);
        actionsRow.setPadding(new Insets(4, 0, 0, 0));

        Button restoreBtn = new Button("استعادة للمتداولة ↩");
        restoreBtn.setStyle(
                "-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6;");
        // Each handler captures this card's lawsuit, so the buttons act on the object loaded with
        // the cache.
        restoreBtn.setOnAction(e -> handleRestore(lawsuit));

        Button detailsBtn = new Button("عرض التفاصيل 👁");
        detailsBtn.setStyle(
                "-fx-background-color: -bg-muted; -fx-text-fill: -text-primary; -fx-padding: 6 12; -fx-background-radius: 6;");
        detailsBtn.setOnAction(e -> handleOpenDetails(lawsuit));

        // The checklist button appears only when the closure JSON is non-blank. Because it is
        // added first, it sits before the restore and details buttons.
        if (lawsuit.getClosureChecklistJson() != null && !lawsuit.getClosureChecklistJson().trim().isEmpty()) {
            Button checklistBtn = new Button("تقرير حزمة الإغلاق 📋");
            checklistBtn.setStyle(
                    "-fx-background-color: transparent; -fx-text-fill: -primary-color; -fx-padding: 6 10;");
            checklistBtn.setOnAction(e -> handleViewChecklist(lawsuit));
            actionsRow.getChildren().add(checklistBtn);
        }

        actionsRow.getChildren().addAll(restoreBtn, detailsBtn);

        card.getChildren().addAll(topRow, clientRow, actionsRow);
        return card;
    }

    /**
     * Asks for a restore reason and restores the lawsuit back to the active
     * registry.
     */
    private void handleRestore(Lawsuit lawsuit) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("استعادة القضية من الأرشيف");
        dialog.setHeaderText("استعادة قضية رقم " + lawsuit.getCaseNumber() + " إلى القضايا المتداولة");
        dialog.setContentText("سبب الاستعادة / مستجدات الدعوى:");

        // Cancelling yields an empty Optional, and nothing happens. Confirming with blank text
        // falls back to a default reason.
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            String reason = result.get().trim();
            if (reason.isEmpty()) {
                reason = "استعادة للمتابعة القضائية";
            }
            // This effectively final copy is required because reason may be reassigned above, and
            // the lambda needs a final capture.
            final String finalReason = reason;

            // On success the whole archive is reloaded, so the restored lawsuit drops out of the
            // list because it is no longer ARCHIVED.
            BackgroundTask
                    .<Void>of(() -> {
                        try {
                            // The lawsuit id, the chosen reason and a fixed actor string are
                            // passed to the service. A SQLException is wrapped so the task reports
                            // it through onError.
                            archiveService.restoreLawsuit(lawsuit.getId(), finalReason, "المحامي");
                            return null;
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .named("استعادة القضية")
                    .onSuccess(unused -> {
                        // Reload archives
                        loadArchivedLawsuits();
                    })
                    .onError(
                            e -> ErrorDialog.showUnexpected("فشلت استعادة القضية", e))
                    .run();
        }
    }

    /**
     * Opens the lawsuit details view in a modal window.
     */
    private void handleOpenDetails(Lawsuit lawsuit) {
        try {
            // The FXML is resolved as an absolute classpath resource.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();
            // Register callback to close the modal window when "Back" is clicked
            LawsuitDetailsController controller = loader.getController();
            // If the loader yields no controller, the window still opens but no details are loaded
            // and Back has no callback.
            if (controller != null) {
                // The window is looked up from detailsRoot's scene when Back is clicked, after the
                // stage below has been created and shown.
                controller.setOnBackCallback(() -> {
                    Stage detailsStage = (Stage) detailsRoot.getScene().getWindow();
                    if (detailsStage != null) {
                        detailsStage.close();
                    }
                });
                // Details are requested by id before the stage is shown.
                controller.loadLawsuitDetails(lawsuit.getId());
            }

            Stage detailsStage = new Stage();
            // Application modality blocks input to the archive window until this stage closes. The
            // owner ties the modal to the archive window.
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(archiveContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية #" + lawsuit.getCaseNumber());
            detailsStage.setScene(new Scene(detailsRoot));
            detailsStage.setMaximized(true);
            detailsStage.show();

        } catch (Exception e) {
            // Any failure in loading the FXML, wiring the controller or showing the stage is
            // logged and reported in a dialog, and the archive view stays as it was.
            logger.error("Error navigating to lawsuit details", e);
            ErrorDialog.showUnexpected("تعذر فتح تفاصيل القضية", e);
        }
    }

    /**
     * Raw popup to display serialized details of the archival pack.
     */
    private void handleViewChecklist(Lawsuit lawsuit) {
        // Shows the stored closure JSON as raw, read-only, wrapped text inside an information
        // alert that blocks until dismissed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تقرير حزمة الإغلاق");
        alert.setHeaderText("حزمة إغلاق القضية رقم: " + lawsuit.getCaseNumber());
        TextArea ta = new TextArea(lawsuit.getClosureChecklistJson());
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.setPrefRowCount(10);
        ta.setPrefWidth(500);
        alert.getDialogPane().setContent(ta);
        alert.showAndWait();
    }
}
