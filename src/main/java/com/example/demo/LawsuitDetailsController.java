/*
 * Shows one lawsuit read-only. loadLawsuitDetails stores the id and runs fetch in a background
 * task, and render then rebuilds the info grid, the client and litigant lists, and one collapsible
 * pane per litigation stage from the fetched DetailsData. The lawsuit and lawsuitId fields are the
 * state shared with the button handlers. Those handlers open modal dialogs for editing, stage
 * promotion, archiving and fees, then call reload to fetch and redraw everything again. Handlers
 * that need a lawsuit do nothing until a render has stored a non-null one.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.ModalDialogHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * شاشة تفاصيل القضية: بيانات القضية وأطرافها ودرجات التقاضي بما تحويه كل درجة،
 * ومنها تُفتح نوافذ الترقية والأرشفة والأتعاب.
 */
public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    @FXML private Label titleLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private GridPane infoGrid;
    @FXML private VBox clientsBox;
    @FXML private VBox litigantsBox;
    @FXML private VBox stagesBox;
    @FXML private Button backButton;

    /**
     * Each controller instance makes its own DAO, and every read in fetch goes through it.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Optional hooks set by the opening screen. When they are null, back closes the window and
     * edit opens the built-in edit form.
     */
    private Runnable onBackCallback;
    private Runnable onEditCallback;
    /**
     * Kept apart from lawsuit so that reload and the not-found warning still have the id when the
     * lookup returned null.
     */
    private int lawsuitId;
    /**
     * Set only by render. It stays null until the first load finishes and becomes null again if a
     * reload finds no lawsuit.
     */
    private Lawsuit lawsuit;

    /** ما يُجلب في الخلفية دفعة واحدة. */
    private static class DetailsData {
        /**
         * Stages are not a field here because fetch attaches them to the lawsuit itself. clients
         * and litigants stay null when the lawsuit is not found.
         */
        Lawsuit lawsuit;
        List<Client> clients;
        List<Litigant> litigants;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnEditCallback(Runnable onEditCallback) {
        this.onEditCallback = onEditCallback;
    }

    public void loadLawsuitDetails(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        // The SQLException is rethrown unchecked from the task body, and failures are reported
        // through the onError dialog.
        BackgroundTask.of(() -> {
            try {
                return fetch(lawsuitId);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .named("تحميل تفاصيل القضية")
        .showLoadingOn(loadingIndicator)
        .onSuccess(this::render)
        .onError(e -> ErrorDialog.showUnexpected("فشل تحميل تفاصيل القضية", e))
        .run();
    }

    /**
     * Issues one query for the lawsuit, possibly one for its client, one each for clients,
     * litigants and stages, then seven per stage. A lawsuit with 3 stages costs 4 + 21 = 25
     * queries, or 26 when the client had to be looked up.
     */
    private DetailsData fetch(int id) throws SQLException {
        DetailsData data = new DetailsData();
        Lawsuit l = legalDAO.getLawsuitById(id);
        data.lawsuit = l;
        // A missing lawsuit returns early with every list left null, and render turns that into a
        // warning.
        if (l == null) return data;
        // Fills in the single client only when the lawsuit came back without one, so an already
        // loaded client is kept.
        if (l.getClient() == null) {
            l.setClient(legalDAO.getClientByLawsuitId(id));
        }
        data.clients = legalDAO.getClientsByLawsuitId(id);
        data.litigants = legalDAO.getLitigantsByLawsuitId(id);

        List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(id);
        // Each stage gets its seven child lists here. stagePane later streams every one of them,
        // so all must be set before render.
        for (LitigationStage s : stages) {
            int sid = s.getId();
            s.setSessions(legalDAO.getSessionsByStageId(sid));
            s.setJudgments(legalDAO.getJudgmentsByStageId(sid));
            s.setAdministrativeTasks(legalDAO.getAdministrativeTasksByStageId(sid));
            s.setExperts(legalDAO.getExpertsByStageId(sid));
            s.setProsecutionInvestigations(legalDAO.getProsecutionInvestigationsByStageId(sid));
            s.setPoliceReports(legalDAO.getPoliceReportsByStageId(sid));
            s.setExecutionProcedures(legalDAO.getExecutionProceduresByStageId(sid));
        }
        // The stages travel to render on the lawsuit, not in DetailsData.
        l.setStages(stages);
        return data;
    }

    private void render(DetailsData data) {
        lawsuit = data.lawsuit;
        // Clearing happens before the null check so that a reload which finds nothing does not
        // leave the previous lawsuit's rows on screen.
        infoGrid.getChildren().clear();
        clientsBox.getChildren().clear();
        litigantsBox.getChildren().clear();
        stagesBox.getChildren().clear();
        if (lawsuit == null) {
            ErrorDialog.showWarning("تنبيه", "لم يتم العثور على القضية رقم " + lawsuitId);
            return;
        }

        // The title shows the number and, when a year is present, "/year": number 120 with year
        // 2023 gives 120/2023. A blank number shows "-".
        titleLabel.setText("تفاصيل القضية رقم: " + text(lawsuit.getCaseNumber())
                + (lawsuit.getCaseYear() != null ? "/" + lawsuit.getCaseYear() : ""));

        // Fifteen rows are numbered 0 to 14. The last call uses row without incrementing because
        // nothing follows it.
        int row = 0;
        addRow(row++, "المحكمة", lawsuit.getCourtName());
        addRow(row++, "نوع الدعوى", lawsuit.getCaseType());
        addRow(row++, "موضوع الدعوى", lawsuit.getCaseSubject());
        addRow(row++, "التصنيف", lawsuit.getClassification());
        addRow(row++, "درجة التقاضي", lawsuit.getLitigationDegree());
        addRow(row++, "تاريخ القيد", date(lawsuit.getCaseRegistrationDate()));
        addRow(row++, "الدائرة", join(lawsuit.getCircuitNumber(), lawsuit.getCircuitName()));
        addRow(row++, "القاضي", lawsuit.getJudgeName());
        addRow(row++, "رقم الملف", lawsuit.getCaseFileNumber());
        addRow(row++, "رقم المكتب", lawsuit.getOfficeNumber());
        addRow(row++, "كود القضية", lawsuit.getCaseCode());
        addRow(row++, "رقم الاستئناف", lawsuit.getAppealNumber());
        addRow(row++, "رقم الطعن", lawsuit.getCassationNumber());
        addRow(row++, "رقم التوكيل", lawsuit.getPowerOfAttorneyNumber());
        addRow(row, "الحالة", lawsuit.getLifecycleStatus() != null ? lawsuit.getLifecycleStatus().getDisplayName() : null);

        if (data.clients != null) {
            for (Client c : data.clients) {
                // The role comes from the lawsuit's role map, keyed by the client's id. A client
                // with no entry shows "-".
                clientsBox.getChildren().add(new Label(c.getName() + " — " + role(lawsuit.getClientRoles(), c.getId())));
            }
        }
        // The placeholder is added only when no label was added, so it covers both a null list and
        // an empty one.
        if (clientsBox.getChildren().isEmpty()) clientsBox.getChildren().add(new Label("لا يوجد"));
        if (data.litigants != null) {
            for (Litigant lt : data.litigants) {
                litigantsBox.getChildren().add(new Label(lt.getName() + " — " + role(lawsuit.getLitigantRoles(), lt.getId())));
            }
        }
        if (litigantsBox.getChildren().isEmpty()) litigantsBox.getChildren().add(new Label("لا يوجد"));

        // Stages are compared by reference below. A stage is marked current and expanded only when
        // getActiveStage returns the very object held in the stages list.
        LitigationStage active = lawsuit.getActiveStage();
        for (LitigationStage s : lawsuit.getStages()) {
            stagesBox.getChildren().add(stagePane(s, s == active));
        }
        if (stagesBox.getChildren().isEmpty()) stagesBox.getChildren().add(new Label("لا توجد درجات تقاضي"));
    }

    /**
     * Builds one stage's pane: a summary line, then seven counted sections in fixed order, under a
     * title made of stage type, court, number/year and a current-stage marker. Only the active
     * stage starts expanded.
     */
    private TitledPane stagePane(LitigationStage s, boolean active) {
        VBox box = new VBox(4);
        box.getChildren().add(new Label("الدائرة: " + text(join(s.getCircuitNumber(), s.getCircuitName()))
                + "   القاضي: " + text(s.getJudgeName())
                + "   صفة الموكل: " + text(s.getClientRole())
                + "   صفة الخصم: " + text(s.getOpponentRole())
                + "   الحالة: " + text(s.getStatus())));

        // Each entry becomes one line joined with " — ", and missing values show "-" through text
        // and date.
        section(box, "الجلسات", s.getSessions().stream().map(x -> date(x.getDate()) + " — " + text(x.getType())
                + " — القرار: " + text(x.getDecision()) + " — الجلسة القادمة: " + text(date(x.getNextSessionDate()))).toList());
        section(box, "الأحكام", s.getJudgments().stream().map(x -> date(x.getJudgmentDate()) + " — " + text(x.getType())
                + " — " + text(x.getVerdictText())).toList());
        section(box, "المهام الإدارية", s.getAdministrativeTasks().stream().map(x -> text(x.getTitle())
                + " — الاستحقاق: " + text(date(x.getDueDate())) + " — " + text(x.getStatus())).toList());
        section(box, "الخبراء", s.getExperts().stream().map(x -> text(x.getName()) + " — " + text(x.getSpecialization())
                + " — التقرير: " + text(x.getReportStatus()) + " — موعد التقرير: " + text(date(x.getReportDueDate()))).toList());
        section(box, "تحقيقات النيابة", s.getProsecutionInvestigations().stream().map(x -> text(x.getInvestigationNumber())
                + " — " + text(date(x.getInvestigationDate())) + " — " + text(x.getProsecutionOffice())
                + " — " + text(x.getInvestigationStatus())).toList());
        section(box, "المحاضر", s.getPoliceReports().stream().map(x -> text(x.getReportNumber()) + " — "
                + text(date(x.getReportDate())) + " — " + text(x.getPoliceStation())).toList());
        section(box, "إجراءات التنفيذ", s.getExecutionProcedures().stream().map(x -> text(x.getProcedureType()) + " — "
                + text(date(x.getRequestDate())) + " — " + text(x.getStatus())).toList());

        // Uses the enum's display name when the stage type is set. When it is null, it falls back
        // to the stored stage type name.
        String title = (s.getStageType() != null ? s.getStageType().getDisplayName() : text(s.getStageTypeName()))
                + " — " + text(s.getCourtName()) + " — رقم: " + text(s.getCaseNumber())
                + (s.getCaseYear() != null ? "/" + s.getCaseYear() : "")
                + (active ? " (الدرجة الحالية)" : "");
        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(active);
        return pane;
    }

    /**
     * The header always appears with its count, so an empty list still shows its header followed
     * by (0) and no bullets.
     */
    private void section(VBox box, String header, List<String> lines) {
        Label h = new Label(header + " (" + lines.size() + ")");
        h.setStyle("-fx-font-weight: bold;");
        box.getChildren().add(h);
        for (String line : lines) {
            Label l = new Label("• " + line);
            l.setWrapText(true);
            box.getChildren().add(l);
        }
    }

    /**
     * The value passes through text, so null or blank shows "-". Wrapping keeps long values inside
     * the grid column.
     */
    private void addRow(int row, String name, String value) {
        Label n = new Label(name + ":");
        n.setStyle("-fx-font-weight: bold;");
        Label v = new Label(text(value));
        v.setWrapText(true);
        infoGrid.addRow(row, n, v);
    }

    /** الأدوار محفوظة بالصيغة "ابتدائي|استئناف|نقض"؛ تُعرض صفة الدرجة الأولى. */
    private static String role(Map<Integer, String> roles, int id) {
        // A null map or a missing id gives null, which text shows as "-". The pipe is escaped
        // because split takes a regex, where a bare | would split between every character. For
        // example, "A|B|C" gives "A", while "|B" gives an empty first part that is shown as "-".
        String r = roles != null ? roles.get(id) : null;
        return text(r != null ? r.split("\\|")[0] : null);
    }

    private static String date(LocalDate d) {
        // A null date stays null, so callers pass it through text to get "-" instead of formatting
        // a missing date.
        return d != null ? DateManager.getInstance().formatDate(d) : null;
    }

    /**
     * Blank parts are dropped: ("5", "Civil") gives "5 - Civil" and (null, "Civil") gives "Civil".
     * When both are blank, b is returned as is, and callers wrap the result in text.
     */
    private static String join(String a, String b) {
        if (a == null || a.isBlank()) return b;
        if (b == null || b.isBlank()) return a;
        return a + " - " + b;
    }

    private static String text(String s) {
        // The shared placeholder rule for every displayed value: null, empty or whitespace-only
        // becomes "-".
        return s != null && !s.isBlank() ? s : "-";
    }

    private void reload() {
        loadLawsuitDetails(lawsuitId);
    }

    // ===== Buttons =====

    @FXML
    private void handleBack() {
        // A callback from the opener takes precedence. Otherwise the window holding this view is
        // closed.
        if (onBackCallback != null) {
            onBackCallback.run();
        } else {
            ((Stage) backButton.getScene().getWindow()).close();
        }
    }

    @FXML
    private void handleEdit() {
        // When an edit callback is set, the built-in form is skipped entirely.
        if (onEditCallback != null) {
            onEditCallback.run();
            return;
        }
        if (lawsuit == null) return;
        FXMLLoader loader = load("edit-lawsuit-form.fxml");
        if (loader == null) return;
        EditLawsuitController c = loader.getController();
        c.setLawsuitForEdit(lawsuit);
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "تعديل القضية #" + lawsuit.getId(), 720, 680);
        // Reloads after the modal closes, whether or not anything was saved.
        reload();
    }

    @FXML
    private void handlePromoteStage() {
        if (lawsuit == null) return;
        LitigationStage current = lawsuit.getActiveStage();
        if (current == null) {
            ErrorDialog.showWarning("تنبيه", "لا توجد درجة تقاضي حالية لهذه القضية.");
            return;
        }
        List<Judgment> judgments = current.getJudgments();
        // Passes the last judgment in list order, or null when the current stage has none.
        Judgment judgment = judgments.isEmpty() ? null : judgments.get(judgments.size() - 1);
        FXMLLoader loader = load("stage-promotion-dialog.fxml");
        if (loader == null) return;
        StagePromotionDialogController c = loader.getController();
        // The new stage id is ignored; a promotion simply triggers a full reload.
        c.setup(lawsuit, current, judgment, newStageId -> reload());
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "ترقية الدعوى إلى الدرجة الأعلى", 620, 720);
    }

    @FXML
    private void handleArchive() {
        if (lawsuit == null) return;
        // Keeps the archive dialog from being opened for a lawsuit that is already archived.
        if (lawsuit.isArchived()) {
            ErrorDialog.showWarning("تنبيه", "هذه القضية محفوظة بالأرشيف بالفعل.");
            return;
        }
        FXMLLoader loader = load("archive-case-dialog.fxml");
        if (loader == null) return;
        ArchiveCaseDialogController c = loader.getController();
        c.setup(lawsuit, this::reload);
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "إغلاق وأرشفة القضية", 620, 680);
    }

    @FXML
    private void handleLawsuitFees() {
        // Opened without a lawsuit, unlike the other fee dialogs, and followed by a reload once it
        // closes.
        FXMLLoader loader = load("lawsuit-fees.fxml");
        if (loader == null) return;
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "أتعاب القضايا", 1100, 700);
        reload();
    }

    @FXML
    private void handleAwardedFees() {
        if (lawsuit == null) return;
        FXMLLoader loader = load("awarded-fee-dialog.fxml");
        if (loader == null) return;
        AwardedFeeDialogController c = loader.getController();
        c.setLawsuit(lawsuit);
        // Refreshes through the dialog's save callback, so closing without saving does not reload.
        c.setOnSaveCallback(this::reload);
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "الأتعاب المحكوم بها", 620, 480);
    }

    @FXML
    private void handleCollectionReceipt() {
        if (lawsuit == null) return;
        FXMLLoader loader = load("collection-receipt-dialog.fxml");
        if (loader == null) return;
        CollectionReceiptDialogController c = loader.getController();
        c.setLawsuit(lawsuit);
        c.setOnSaveCallback(this::reload);
        ModalDialogHelper.showModalAndWait(loader.getRoot(), owner(), "إيصال تحصيل", 460, 380);
    }

    /** يحمّل واجهة النافذة أو يعرض الخطأ ويعيد null. */
    private FXMLLoader load(String fxml) {
        try {
            // The resource path is fixed under /com/example/demo/. load must run here before
            // callers can use getController or getRoot.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/" + fxml));
            loader.load();
            return loader;
        } catch (IOException e) {
            logger.error("Failed to load {}", fxml, e);
            ErrorDialog.showUnexpected("تعذر فتح النافذة", e);
            // Callers check for null and simply return, since the error has already been shown.
            return null;
        }
    }

    private javafx.stage.Window owner() {
        // Null while the button is not yet attached to a scene.
        return backButton.getScene() != null ? backButton.getScene().getWindow() : null;
    }
}
