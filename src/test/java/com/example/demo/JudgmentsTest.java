/*
 * Covers the judgments list screen, the add/edit judgment form and JudgmentService against the
 * test database. Lawsuits come from Court.lawsuit, and judgments are inserted with SQL or saved
 * through the form. Tests then call controller handlers and poll the controller's isLoading flag
 * and its judgmentsList, comparing row ids once loading settles. Awarded fees are checked as rows
 * tied to both judgment and lawsuit. Attachments are checked through AttachmentService, the
 * lawsuit card on the clients screen and the list's attachments dialog.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.AttachmentService;
import com.example.demo.service.JudgmentService;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Judgments screen: add with an awarded fee after the form's checks, type filters with search, delete, back from a lawsuit's details. */
class JudgmentsTest {

    private static final String VIEW = "/com/example/demo/judgments-list.fxml";

    @Test
    void addChecksTheDatesThenSavesTheJudgmentAndItsAwardedFee() throws Exception {
        int[] l = Court.lawsuit(Probe.uniq("حكم"), "PRIMARY");
        JudgmentsListController c = FxTestSupport.load(VIEW);
        // Started without waiting because the handler blocks on the lawsuit picker. No search text
        // is needed, since Court.lawsuit gives the lawsuit a year that heads the picker's first
        // page.
        Probe.start(c, "handleAddJudgment");
        Court.pick("اختيار القضية", null, o -> o instanceof Lawsuit s && s.getId() == l[0]);
        Stage form = Court.window("إضافة حكم جديد");
        DatePicker judged = Court.node(form, "judgmentDatePicker"), received = Court.node(form, "receptionDatePicker");

        FxTestSupport.clearDialogs();
        // The first save runs with no judgment date and must be refused with the missing-date
        // message.
        Court.save(form);
        FxTestSupport.onFx(() -> {
            judged.setValue(LocalDate.now());
            // The reception date falls one day before the judgment date, which the second save
            // must refuse with the date-order message.
            received.setValue(LocalDate.now().minusDays(1));
            Court.<TextField>node(form, "awardedFeeAmountField").setText("5000");
        });
        Court.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يجب تحديد تاريخ صدور الحكم"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ استلام الحكم لا يمكن أن يكون قبل تاريخ صدور الحكم"));
        // Neither refused save may leave a judgment row.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judgments WHERE lawsuit_id = ?", l[0]));

        FxTestSupport.onFx(() -> received.setValue(LocalDate.now()));
        // With equal dates the save passes. The stored judgment must carry the picked stage and
        // the type that filterByFinal selects in the filter test below.
        Court.save(form);
        Object judgment = Probe.value("SELECT id FROM judgments WHERE lawsuit_id = ? AND stage_id = ? AND type = 'قطعي'", l[0], l[1]);
        // The fee must be linked to both the new judgment and its lawsuit. The text 5000 must come
        // back as the double 5000.0.
        assertEquals(5000.0, Probe.value("SELECT amount FROM awarded_fees WHERE judgment_id = ? AND lawsuit_id = ?", judgment, l[0]));
        FxTestSupport.settle(300);
    }

    @Test
    void editingAStoredJudgmentUpdatesItAndItsAwardedFeeInsteadOfAddingCopies() throws Exception {
        int[] l = Court.lawsuit(Probe.uniq("تعديل"), "PRIMARY");
        int id = Probe.exec("INSERT INTO judgments (lawsuit_id, stage_id, case_number, type, judgment_date) VALUES (?, ?, 'ت', 'قطعي', ?)",
                l[0], l[1], LocalDate.now().toString());
        // Seeds a fee of 5000 with 1000 already collected, so the edit below can show the
        // collected part is kept.
        Probe.exec("INSERT INTO awarded_fees (lawsuit_id, judgment_id, stage_id, amount, collected_amount) VALUES (?, ?, ?, 5000, 1000)", l[0], id, l[1]);
        AddJudgmentController c = FxTestSupport.load("/com/example/demo/add-judgment-form.fxml");
        Probe.host(TestAccess.field(c, "rootPane"));
        // Loads the stored judgment into the form, so that the save updates it instead of
        // inserting a new one.
        TestAccess.callOnFx(c, "setEditingJudgment", Court.DAO.getJudgmentById(id));
        FxTestSupport.onFx(() -> {
            TestAccess.<TextArea>field(c, "verdictTextArea").setText("منطوق معدل");
            TestAccess.<TextField>field(c, "awardedFeeAmountField").setText("7000");
        });
        Probe.save(TestAccess.field(c, "rootPane"));
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM judgments WHERE lawsuit_id = ?", l[0]));
        assertEquals("منطوق معدل", Probe.value("SELECT verdict_text FROM judgments WHERE id = ?", id));
        // One concatenated string checks three things: one fee row remains, its amount became
        // 7000, and the collected 1000 was not reset. Any duplicate would turn the count to 2 and
        // double the sums.
        assertEquals("1 7000.0 1000.0", Probe.value("SELECT COUNT(*) || ' ' || SUM(amount) || ' ' || SUM(collected_amount) FROM awarded_fees WHERE lawsuit_id = ?", l[0]));
    }

    @Test
    void typeFiltersAndSearchShowTheirJudgmentsAndDeleteRemovesOne() throws Exception {
        String no = Probe.uniq("فلتر");
        int lawsuit = Court.lawsuit(no)[0];
        int fin = judgment(lawsuit, no, "قطعي"), pre = judgment(lawsuit, no, "تمهيدي");
        JudgmentsListController c = FxTestSupport.load(VIEW);
        ObservableList<Judgment> shown = TestAccess.field(c, "judgmentsList");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(no));
        // Their order in the list is not fixed, so either order of the two ids is accepted.
        TestAccess.waitFor(() -> ids(shown).equals(List.of(pre, fin)) || ids(shown).equals(List.of(fin, pre)));
        // Each pair holds a handler name and the single id that handler should leave. The id is
        // kept as text so both fit in one String array.
        for (String[] f : new String[][]{{"filterByFinal", "" + fin}, {"filterByPreliminary", "" + pre}}) {
            TestAccess.callOnFx(c, f[0]);
            // isLoading must also be false, so that the list is compared after the reload and not
            // before it starts.
            TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && ids(shown).equals(List.of(Integer.parseInt(f[1]))));
        }
        // After the preliminary filter the only row is pre, so deleting the first row deletes pre
        // and leaves the filtered list empty.
        TestAccess.callOnFx(c, "confirmAndDelete", shown.get(0));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judgments WHERE id = ?", pre));
        assertTrue(shown.isEmpty());
        FxTestSupport.settle(300);
    }

    @Test
    void stageAndAuthorityFiltersCountOnlyTheirJudgments() throws Exception {
        String court = Probe.uniq("جهة");
        int lawsuit = Court.lawsuit(court)[0];
        for (int i = 0; i < 2; i++) {
            // Two judgments share one stage value and an authority name unique to this test, so
            // the combined filter can match only them.
            Probe.exec("INSERT INTO judgments (lawsuit_id, authority_name, stage, type, judgment_date) VALUES (?, ?, 'نقض', 'قطعي', ?)",
                    lawsuit, court, LocalDate.now().toString());
        }
        JudgmentsListController c = FxTestSupport.load(VIEW);
        ObservableList<Judgment> shown = TestAccess.field(c, "judgmentsList");
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && !shown.isEmpty());
        FxTestSupport.onFx(() -> {
            TestAccess.<ComboBox<String>>field(c, "stageFilter").setValue("نقض");
            TestAccess.<ComboBox<String>>field(c, "authorityFilter").setValue(court);
        });
        TestAccess.callOnFx(c, "applyAdvancedFilters");
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && shown.size() == 2);
        assertEquals(2, (int) TestAccess.field(c, "totalItems"));
        // Two matches fit on one page, so totalItems is 2 while totalPages stays 1.
        assertEquals(1, (int) TestAccess.field(c, "totalPages"));
    }

    @Test
    void judgmentDateAndAppealDeadlineRangesLimitTheGlobalList() throws Exception {
        String no = Probe.uniq("مدى");
        int lawsuit = Court.lawsuit(no)[0];
        String in = "INSERT INTO judgments (lawsuit_id, case_number, type, judgment_date, appeal_deadline) VALUES (?, ?, 'قطعي', ?, ?)";
        int kept = Probe.exec(in, lawsuit, no, "2001-02-03", "2001-03-05");
        Probe.exec(in, lawsuit, no, "2001-02-03", "2002-01-05");
        // Of these three rows only the first fits the 2001 ranges. The second's appeal deadline,
        // 2002-01-05, is past the 2001-12-31 cap, and the third is dated today.
        Probe.exec(in, lawsuit, no, LocalDate.now().toString(), null);
        JudgmentsListController c = FxTestSupport.load(VIEW);
        ObservableList<Judgment> shown = TestAccess.field(c, "judgmentsList");
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading"));
        FxTestSupport.onFx(() -> {
            TestAccess.<TextField>field(c, "searchField").setText(no);
            TestAccess.<DatePicker>field(c, "judgmentDateFromFilter").setValue(LocalDate.of(2001, 1, 1));
            TestAccess.<DatePicker>field(c, "judgmentDateToFilter").setValue(LocalDate.of(2001, 12, 31));
            TestAccess.<DatePicker>field(c, "appealDeadlineToFilter").setValue(LocalDate.of(2001, 12, 31));
            // Called through call rather than callOnFx, since this block already runs on the FX
            // thread.
            TestAccess.call(c, "applyAdvancedFilters");
        });
        FxTestSupport.settle(700); // the search box's own reload, 500 ms after typing
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading"));
        // Only the first row is left, and the total counts the filtered set rather than the page.
        assertEquals(List.of(kept), ids(shown));
        assertEquals(1, (int) TestAccess.field(c, "totalItems"));
    }

    @Test
    void theServicesFilteredPageAppliesTheAdvancedDateFilters() throws Exception {
        String no = Probe.uniq("خدمة");
        int lawsuit = Court.lawsuit(no)[0];
        int kept = Probe.exec("INSERT INTO judgments (lawsuit_id, case_number, type, judgment_date) VALUES (?, ?, 'قطعي', '2001-02-03')", lawsuit, no);
        judgment(lawsuit, no, "قطعي");
        // Asks for page 1 of 20 with filter type all and no stage or authority. The case number
        // limits rows to this test, where the 2001-02-03 row is in range and the row dated today
        // is not.
        JudgmentService.PaginatedResponse<Judgment> page = new JudgmentService().getPageFiltered(1, 20, "all", null, null, no,
                Map.of("judgmentDateFrom", LocalDate.of(2001, 1, 1), "judgmentDateTo", LocalDate.of(2001, 12, 31)));
        assertEquals(List.of(kept), ids(page.getData()));
        // getTotal counts every filtered match, not just the rows on the page.
        assertEquals(1, page.getTotal());
    }

    @Test
    void lawsuitDetailsOpenedFromTheListGoBackToTheList() throws Exception {
        int lawsuit = Court.lawsuit(Probe.uniq("رجوع"), "PRIMARY")[0];
        JudgmentsListController c = FxTestSupport.load(VIEW);
        Stage list = Probe.host(TestAccess.field(c, "rootPane"));
        Scene listScene = list.getScene();
        TestAccess.callOnFx(c, "openLawsuitDetails", lawsuit);
        // Finds the details window as the one other than the list that has a back button.
        Stage details = Probe.window(s -> s != list && s.getScene().lookup("#backButton") != null);
        FxTestSupport.onFx(() -> ((Button) details.getScene().lookup("#backButton")).fire());
        assertFalse(details.isShowing());
        assertTrue(list.isShowing());
        // Back must close the details and leave the list showing the very same Scene object, not a
        // rebuilt one.
        assertSame(listScene, list.getScene());
        FxTestSupport.onFx(list::close);
    }

    @Test
    void aJudgmentsSavedDocumentShowsOnTheLawsuitCardAndInTheListsAttachmentsDialog() throws Exception {
        String no = Probe.uniq("مستند");
        int[] l = Court.lawsuit(no, "PRIMARY");
        int id = Probe.exec("INSERT INTO judgments (lawsuit_id, stage_id, case_number, type, judgment_date) VALUES (?, ?, ?, 'قطعي', ?)",
                l[0], l[1], no, LocalDate.now().toString());
        Attachment a = new Attachment(); // stored as the judgment form stores its document
        a.setFileName("حكم.pdf");
        a.setSourceFile(Files.writeString(Files.createTempFile("judgment", ".pdf"), "pdf").toFile());
        // By the time this call returns, the attachment carries a file path, which the card check
        // and the deletion below rely on.
        new AttachmentService(new LegalDAOImpl()).saveAttachmentsForEntity(List.of(a), null, "JUDGMENT", id, l[0], l[1], "حكم " + no);

        ClientsListController clients = Probe.openClient((String) Probe.value("SELECT c.name FROM clients c JOIN lawsuits l ON l.client_id = c.id WHERE l.id = ?", l[0]));
        Probe.host(TestAccess.field(clients, "rootPane"));
        // Polls until the lawsuit card shows the button with this label and it is visible.
        TestAccess.waitFor(() -> Probe.button(TestAccess.field(clients, "clientCasesContainer"), "عرض المستند") != null
                && Probe.button(TestAccess.field(clients, "clientCasesContainer"), "عرض المستند").isVisible());

        Files.delete(Path.of(a.getFilePath())); // so the dialog names the document instead of opening it
        JudgmentsListController c = FxTestSupport.load(VIEW);
        ObservableList<Judgment> shown = TestAccess.field(c, "judgmentsList");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(no));
        TestAccess.waitFor(() -> shown.size() == 1);
        FxTestSupport.clearDialogs();
        TestAccess.callOnFx(c, "showJudgmentAttachmentsDialog", shown.get(0));
        // The dialog text must contain the stored path. The collected text is printed when the
        // check fails.
        assertTrue(FxTestSupport.allDialogText().contains(a.getFilePath()), FxTestSupport.allDialogText());
    }

    private static List<Integer> ids(List<Judgment> rows) {
        return rows.stream().map(Judgment::getId).toList();
    }

    /**
     * Inserts a judgment dated today with no stage and returns its id from Probe.exec, as
     * Court.lawsuit also uses it.
     */
    private static int judgment(int lawsuitId, String caseNumber, String type) {
        return Probe.exec("INSERT INTO judgments (lawsuit_id, case_number, type, judgment_date) VALUES (?, ?, ?, ?)",
                lawsuitId, caseNumber, type, LocalDate.now().toString());
    }
}
