/*
 * Each test builds its own lawsuit under a number from Probe.uniq, so the rows it counts belong
 * only to it. It loads the sessions list controller from its FXML and calls its private handlers
 * by name. Probe.start runs a handler whose dialog is then found by its title through
 * Court.window. Fields are set on the FX thread through FxTestSupport.onFx. Results are checked in
 * the judicial_sessions table, in the rows the controller's filters currently yield, or in the
 * text of the dialogs FxTestSupport has collected since clearDialogs.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.StageType;
import com.example.demo.utilities.AppPaths;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Court sessions screen: add for the stage picked, edit, delete, day filters and search, the PDF report for a date range. */
class SessionsTest {

    /**
     * The list view every controller test here loads with FxTestSupport.load.
     */
    private static final String VIEW = "/com/example/demo/sessions-listview.fxml";

    /**
     * Three saves of one form: first with no dates, then with the next date equal to the session
     * date, then with it a week later. Only the third may reach the table.
     */
    @Test
    void addSavesTheStagePickedAfterTheFormChecks() throws Exception {
        String no = Probe.uniq("جلسة");
        // l[0] is the lawsuit id and l[2] a stage id. Both the picker's predicate and the stage_id
        // read at the end use l[2], so the stored stage is the one picked and not another stage of
        // the same lawsuit.
        int[] l = Court.lawsuit(no, "PRIMARY", "APPEAL");
        SessionsListController c = FxTestSupport.load(VIEW);
        Probe.start(c, "handleAddSession", (Object) null);
        Court.pick("اختيار درجة التقاضي", no, o -> o instanceof LitigationStage s && s.getId() == l[2]);
        Stage form = Court.window("إضافة جلسة جديدة للقضية");
        DatePicker date = Court.node(form, "sessionDatePicker"), next = Court.node(form, "nextSessionDatePicker");

        // Clears the dialog log first, so the two messages asserted below can only come from the
        // saves in this test.
        FxTestSupport.clearDialogs();
        // Neither date is set here, which produces the date-required message. The save after the
        // dates are set to the same day produces the message about the next date having to come
        // after.
        Court.save(form);
        FxTestSupport.onFx(() -> {
            date.setValue(LocalDate.now());
            next.setValue(LocalDate.now());
        });
        Court.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ الجلسة مطلوب"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ الجلسة القادمة يجب أن يكون بعد"));
        // Both refused saves must leave the lawsuit with no session row.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id = ?", l[0]));

        // Seven days after the session date passes the check, so this third save inserts the row.
        FxTestSupport.onFx(() -> next.setValue(LocalDate.now().plusDays(7)));
        Court.save(form);
        assertEquals(l[2], ((Number) Probe.value("SELECT stage_id FROM judicial_sessions WHERE lawsuit_id = ?", l[0])).intValue());
        // Lets pending FX work finish before the next test loads a new controller.
        FxTestSupport.settle(300);
    }

    /**
     * The edit form changes the decision and a next date entered as text; the delete handler then
     * removes the row.
     */
    @Test
    void editChangesTheDecisionAndTheTypedNextDateAndDeleteRemovesTheSession() throws Exception {
        int lawsuit = Court.lawsuit(Probe.uniq("تعديل"))[0];
        // The row is inserted with plain SQL, and the edit form opens on the object the DAO reads
        // back for it.
        int id = session(lawsuit, LocalDate.now());
        JudicialSession s = Court.DAO.getSessionsByLawsuitId(lawsuit).get(0);
        SessionsListController c = FxTestSupport.load(VIEW);
        Probe.start(c, "handleEditSession", s, null);
        Stage form = Court.window("تعديل بيانات الجلسة");
        LocalDate next = LocalDate.now().plusDays(8);
        FxTestSupport.onFx(() -> {
            Court.<TextArea>node(form, "decisionArea").setText("حجز للحكم");
            DatePicker picker = Court.node(form, "nextSessionDatePicker");
            picker.getEditor().setText(next.toString()); // typed as yyyy-MM-dd, then the field is left
            // commitValue parses the editor text into the picker's value, as leaving the field
            // would. The assertion below checks that this typed date, not only one set through
            // setValue, reaches the database.
            picker.commitValue();
        });
        Court.save(form);
        assertEquals("حجز للحكم", Probe.value("SELECT decision FROM judicial_sessions WHERE id = ?", id));
        // Read back through the DAO, so the stored value must turn back into the same LocalDate,
        // here today plus eight days.
        assertEquals(next, Court.DAO.getSessionsByLawsuitId(lawsuit).get(0).getNextSessionDate());

        // Called with the object loaded before the edit; the row count by its id must drop to
        // zero.
        TestAccess.callOnFx(c, "handleDeleteSession", s);
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judicial_sessions WHERE id = ?", id));
        FxTestSupport.settle(300);
    }

    /**
     * One attachment is added in each of three forms: add, edit from the list, and edit from the
     * details dialog. The stored count for the SESSION entity must rise 1, 2, 3, which shows each
     * save path stores its own attachment against the same session id.
     */
    @Test
    void addEditAndDetailsEditSaveTheFormsAttachments() throws Exception {
        String no = Probe.uniq("مرفق");
        int[] l = Court.lawsuit(no, "PRIMARY");
        SessionsListController c = FxTestSupport.load(VIEW);
        Stage shown = Probe.host(TestAccess.field(c, "addSessionButton")); // the details dialog is owned by the shown list
        Probe.start(c, "handleAddSession", (Object) null);
        Court.pick("اختيار درجة التقاضي", no, o -> o instanceof LitigationStage s && s.getId() == l[1]);
        Stage add = Court.window("إضافة جلسة جديدة للقضية");
        FxTestSupport.onFx(() -> Court.<DatePicker>node(add, "sessionDatePicker").setValue(LocalDate.now()));
        // Court.attach adds one file to the open form before it is saved.
        Court.attach(add);
        Court.save(add);
        // The lawsuit has no session before this save, so index 0 is the one just added.
        JudicialSession s = Court.DAO.getSessionsByLawsuitId(l[0]).get(0);
        assertEquals(1, Court.stored("SESSION", s.getId()));

        Probe.start(c, "handleEditSession", s, null);
        Stage edit = Court.window("تعديل بيانات الجلسة");
        Court.attach(edit);
        Court.save(edit);
        assertEquals(2, Court.stored("SESSION", s.getId()));

        Probe.start(c, "openSessionDetailsDialog", s);
        Stage details = Court.window("تفاصيل الجلسة القضائية");
        // Fires the edit button inside the details dialog, which opens its own edit form with the
        // same title as the list's.
        Probe.start(Court.node(details, "editSessionButton"), "fire");
        Stage detailsEdit = Court.window("تعديل بيانات الجلسة");
        Court.attach(detailsEdit);
        Court.save(detailsEdit);
        assertEquals(3, Court.stored("SESSION", s.getId()));
        // Closes the details dialog before the list window that owns it.
        FxTestSupport.onFx(details::close);
        FxTestSupport.onFx(shown::close);
    }

    /**
     * The details dialog's DAO is replaced by one that fails the first update and then delegates.
     * The edit form must survive that failure and succeed on the second save.
     */
    @Test
    void detailsEditKeepsTheFormOpenWhenTheUpdateFailsSoSavingAgainWorks() throws Exception {
        int id = session(Court.lawsuit(Probe.uniq("إعادة"))[0], LocalDate.now());
        SessionDetailsController d = FxTestSupport.load("/com/example/demo/session-details-dialog.fxml");
        // A one-element array, because the anonymous subclass can only capture an effectively
        // final variable but must flip the flag.
        boolean[] failed = {false};
        TestAccess.setField(d, "legalDAO", new LegalDAOImpl() {
            @Override
            public void updateSession(JudicialSession session) throws SQLException {
                if (!failed[0]) {
                    failed[0] = true;
                    // Only the first call throws; every later call goes to the real update.
                    throw new SQLException("database is locked");
                }
                super.updateSession(session);
            }
        });
        // Fills the details dialog from the stored session directly, without going through the
        // list.
        TestAccess.callOnFx(d, "loadSessionDetails", Court.DAO.getSessionById(id));
        Stage details = Probe.host(TestAccess.field(d, "closeButton"));
        Probe.start(d, "handleEditSession");
        Stage form = Court.window("تعديل بيانات الجلسة");
        FxTestSupport.onFx(() -> Court.<TextArea>node(form, "decisionArea").setText("حجز للحكم"));
        FxTestSupport.clearDialogs();
        Court.save(form);
        FxTestSupport.settle(300);
        // The first save must show the update-failed message.
        assertTrue(FxTestSupport.allDialogText().contains("فشل تحديث بيانات الجلسة"));
        // The form is still showing, so the same form can be saved again.
        assertTrue(form.isShowing());
        Court.save(form);
        // The second save goes through super.updateSession and must store the decision typed
        // before the failure.
        assertEquals("حجز للحكم", Probe.value("SELECT decision FROM judicial_sessions WHERE id = ?", id));
        FxTestSupport.onFx(details::close);
    }

    /**
     * A row from the controller's own row factory receives a click of count 1 and then count 2.
     * Only the lawsuit window may appear, and no session details window may remain after the
     * settle. A lone click afterwards must open the session details.
     */
    @Test
    void doubleClickOnATableRowOpensOnlyTheCaseFileAndASingleClickTheSessionDetails() throws Exception {
        int lawsuit = Court.lawsuit(Probe.uniq("نقر"))[0];
        session(lawsuit, LocalDate.now());
        JudicialSession s = Court.DAO.getSessionsByLawsuitId(lawsuit).get(0);
        SessionsListController c = FxTestSupport.load(VIEW);
        Stage shown = Probe.host(TestAccess.field(c, "addSessionButton"));
        TableView<JudicialSession> table = TestAccess.field(c, "sessionsTableView");
        // Builds the row from the table's row factory and binds it to index 0, so the click
        // handlers the controller installs are the ones under test.
        TableRow<JudicialSession> row = FxTestSupport.onFx(() -> {
            table.setItems(FXCollections.observableArrayList(s));
            TableRow<JudicialSession> r = table.getRowFactory().call(table);
            r.updateTableView(table);
            r.updateIndex(0);
            return r;
        });
        Court.click(row, 1);
        Court.click(row, 2); // a user's double click: a first click, then the same click counted twice
        FxTestSupport.onFx(Court.window("تفاصيل القضية")::close);
        // The 800 ms wait gives a delayed single-click action time to run; the assertion below
        // requires that none opened the session details.
        FxTestSupport.settle(800);
        assertFalse(Court.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage t && "تفاصيل الجلسة القضائية".equals(t.getTitle()))));

        // A single click with no second one must now open the session details.
        Court.click(row, 1);
        FxTestSupport.onFx(Court.window("تفاصيل الجلسة القضائية")::close);
        FxTestSupport.onFx(shown::close);
    }

    @Test
    void dayFiltersAndSearchShowTheMatchingSessions() throws Exception {
        String no = Probe.uniq("بحث");
        int lawsuit = Court.lawsuit(no)[0];
        int today = session(lawsuit, LocalDate.now()), tomorrow = session(lawsuit, LocalDate.now().plusDays(1));
        SessionsListController c = FxTestSupport.load(VIEW);
        // For "Today", the today row must be shown and the tomorrow row hidden. For "Tomorrow" and
        // "Upcoming", endsWith("Today") is false, so the tomorrow row must be shown and the today
        // row hidden.
        for (String filter : new String[]{"filterSessionsByToday", "filterSessionsByTomorrow", "filterSessionsByUpcoming"}) {
            TestAccess.callOnFx(c, filter);
            List<Integer> shown = shown(c);
            assertEquals(filter.endsWith("Today"), shown.contains(today), filter);
            assertEquals(!filter.endsWith("Today"), shown.contains(tomorrow), filter);
        }
        // Searching by the lawsuit number must yield exactly both sessions, whatever the last day
        // filter was.
        TestAccess.callOnFx(c, "handleSessionSearch", no);
        assertEquals(Set.of(today, tomorrow), Set.copyOf(shown(c)));
        // waitFor polls, so the count label may update later than the rows.
        TestAccess.waitFor(() -> "إجمالي الجلسات: 2".equals(TestAccess.<Label>field(c, "sessionCountLabel").getText()));
    }

    @Test
    void reportRefusesStartAfterEndAndWritesThePdfForTheRange() throws Exception {
        session(Court.lawsuit(Probe.uniq("تقرير"))[0], LocalDate.now());
        SessionsListController c = FxTestSupport.load(VIEW);
        FxTestSupport.clearDialogs();
        // A start one day after the end must be refused with the start-before-end message.
        report(c, LocalDate.now(), LocalDate.now().minusDays(1));
        TestAccess.waitFor(() -> FxTestSupport.allDialogText().contains("تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء"));

        // Counts the report files already present, so only the new file is measured.
        int before = reports();
        FxTestSupport.acceptDialogs = false; // close the offer to open the report
        try {
            report(c, LocalDate.now().minusDays(1), LocalDate.now());
            TestAccess.waitFor(() -> FxTestSupport.allDialogText().contains("تم إنشاء تقرير الجلسات بنجاح"));
        } finally {
            FxTestSupport.acceptDialogs = true;
        }
        // Exactly one new file whose name starts with the report prefix.
        assertEquals(before + 1, reports());
    }

    /**
     * Opens the range dialog and puts from and to into the first and second pickers found by the
     * date-picker style class. It then calls Court.press on the dialog.
     */
    private static void report(SessionsListController c, LocalDate from, LocalDate to) {
        Probe.start(c, "handleGenerateReport", (Object) null);
        Stage dialog = Court.window("تحديد الفترة الزمنية");
        Court.fx(() -> {
            // lookupAll returns a set; it is copied into a list so the pickers can be taken by
            // index.
            List<Node> pickers = List.copyOf(dialog.getScene().getRoot().lookupAll(".date-picker"));
            ((DatePicker) pickers.get(0)).setValue(from);
            ((DatePicker) pickers.get(1)).setValue(to);
            return null;
        });
        Court.press(dialog, true);
    }

    private static int reports() {
        // listFiles returns null when the directory is missing or cannot be read, which counts as
        // 0 reports.
        File[] files = AppPaths.REPORTS_DIR.toFile().listFiles((d, n) -> n.startsWith("تقرير_الجلسات"));
        return files == null ? 0 : files.length;
    }

    private static List<Integer> shown(SessionsListController c) {
        // The controller's current filtered rows reduced to their ids, so tests can check
        // membership without comparing objects.
        List<JudicialSession> rows = TestAccess.callOnFx(c, "fetchCurrentFilteredSessions");
        return rows.stream().map(JudicialSession::getId).toList();
    }

    private static int session(int lawsuitId, LocalDate day) {
        // session_date is stored as epoch milliseconds of local midnight in the system zone. At
        // UTC+2, for example, that is 22:00 UTC on the day before. The helper returns the id
        // Probe.exec gives back.
        return Probe.exec("INSERT INTO judicial_sessions (lawsuit_id, session_date, decision) VALUES (?, ?, 'تأجيل')",
                lawsuitId, day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * A session tied by stage_id to an APPEAL stage must pass the stage type filter once the
     * filter is set to that type's display name.
     */
    @Test
    void stageTypeFilterShowsTheSessionsOfAStageThatHasItsOwnCaseNumber() throws Exception {
        // With a single type, l[1] is the stage id that the insert below writes.
        int[] l = Court.lawsuit(Probe.uniq("درجة"), "APPEAL");
        int id = Probe.exec("INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, decision) VALUES (?, ?, ?, 'تأجيل')",
                l[0], l[1], LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        SessionsListController c = FxTestSupport.load(VIEW);
        FxTestSupport.onFx(() -> TestAccess.<ComboBox<String>>field(c, "stageTypeFilter").setValue(StageType.APPEAL.getDisplayName()));
        // Setting the combo box value alone is not relied on; the filters are applied by calling
        // the handler.
        TestAccess.callOnFx(c, "applyAdvancedFilters");
        assertTrue(shown(c).contains(id));
        FxTestSupport.settle(300);
    }
}
