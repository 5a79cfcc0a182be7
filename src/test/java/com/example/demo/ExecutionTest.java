/*
 * Drives the execution screen through its controller. Modal forms are opened with Probe.start and
 * answered with the Court helpers, and results are checked with SQL and with the controller's
 * private lists read through TestAccess. Procedures are followed from add through search, status
 * filter and delete, and execution files from add through payment, payment history and closing.
 * Two more cases cover the view toggle and closing a file whose shown copy is out of date.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Execution screen: procedures add (form checks), filters and delete; files add, payment, payment history and closing. */
class ExecutionTest {

    /**
     * Each test loads a fresh controller from this FXML.
     */
    private static final String VIEW = "/com/example/demo/execution-procedures-listview.fxml";

    @Test
    void procedureAddChecksTheFormThenFiltersFindItAndDeleteRemovesIt() throws Exception {
        String no = Probe.uniq("تنفيذ"), type = Probe.uniq("حجز");
        // Creates a lawsuit with one EXECUTION stage: l[0] is the lawsuit id and l[1] is the stage
        // id the saved procedure must carry.
        int[] l = Court.lawsuit(no, "EXECUTION");
        ExecutionProceduresListController c = FxTestSupport.load(VIEW);
        TestAccess.callOnFx(c, "handleProceduresTab");
        // Started without waiting, because the lawsuit picker it opens has to be answered from
        // this thread.
        Probe.start(c, "handleAddProcedure", (Object) null);
        // Searches by case number and picks the row whose id is the new lawsuit.
        Court.pick("اختيار القضية", no, o -> o instanceof Lawsuit s && s.getId() == l[0]);
        Stage form = Court.window("إضافة طلب تنفيذ جديد");
        DatePicker requested = Court.node(form, "requestDatePicker"), decided = Court.node(form, "decisionDatePicker");

        FxTestSupport.clearDialogs();
        // With the request type chosen but no procedure type entered, the first save is refused.
        FxTestSupport.onFx(() -> Court.<RadioButton>node(form, "typeRequestRadio").setSelected(true));
        Court.save(form);
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(form, "procedureTypeField").setText(type);
            requested.setValue(LocalDate.now());
            // The decision date falls a day before the request date, so the second save is refused
            // for the date order.
            decided.setValue(LocalDate.now().minusDays(1));
            Court.<ComboBox<String>>node(form, "statusComboBox").setValue("قيد التنفيذ");
        });
        Court.save(form);
        // Both refusals can be read together because dialog text was cleared only before the first
        // save.
        assertTrue(FxTestSupport.allDialogText().contains("نوع الطلب هو حقل إلزامي"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ القرار لا يمكن أن يكون قبل تاريخ الطلب"));
        FxTestSupport.onFx(() -> decided.setValue(LocalDate.now()));
        // One attachment is added before the valid save and is later counted with Court.stored.
        Court.attach(form);
        Court.save(form);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM execution_procedures WHERE lawsuit_id = ? AND stage_id = ? AND status = 'قيد التنفيذ'", l[0], l[1]));

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(type));
        // Waits for the search to narrow filteredProcedures down to this procedure.
        TestAccess.waitFor(() -> TestAccess.<List<?>>field(c, "filteredProcedures").size() == 1);
        List<ExecutionProcedure> shown = TestAccess.field(c, "filteredProcedures");
        assertEquals(1, Court.stored("EXECUTION", shown.get(0).getId()));
        // The completed filter hides the procedure and the executing filter shows it again, which
        // matches the status it was saved with.
        TestAccess.callOnFx(c, "filterProcedures", "completed");
        assertTrue(TestAccess.<List<?>>field(c, "filteredProcedures").isEmpty());
        TestAccess.callOnFx(c, "filterProcedures", "executing");
        assertEquals(shown, TestAccess.field(c, "filteredProcedures"));

        // The row object is deleted directly, and the count below checks the database.
        TestAccess.callOnFx(c, "handleDeleteProcedure", shown.get(0));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM execution_procedures WHERE lawsuit_id = ?", l[0]));
        // Leaves 300 ms for FX work started by the delete.
        FxTestSupport.settle(300);
    }

    @Test
    void procedureAddedFromALawsuitCardLandsOnTheChosenStage() throws Exception {
        // The lawsuit has two stages, PRIMARY and APPEAL; choosing l[2] checks that the procedure
        // lands on the chosen stage and not the first.
        int[] l = Court.lawsuit(Probe.uniq("تنفيذ بطاقة"), "PRIMARY", "APPEAL");
        VBox form = Court.cardForm("openAddExecutionProcedureForm", l[0], l[2]);
        FxTestSupport.onFx(() -> ((TextField) form.lookup("#procedureTypeField")).setText("حجز تنفيذي"));
        Probe.save(form);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM execution_procedures WHERE lawsuit_id = ? AND stage_id = ?", l[0], l[2]));
    }

    @Test
    void fileAddThenPaymentHistoryAndClosing() throws Exception {
        String no = Probe.uniq("ملف"), fileNo = Probe.uniq("بلاغ");
        // Created with no stages, so only the lawsuit id is used.
        int lawsuit = Court.lawsuit(no)[0];
        ExecutionProceduresListController c = FxTestSupport.load(VIEW);
        Probe.start(c, "handleAddProcedure", (Object) null);
        Court.pick("اختيار القضية", no, o -> o instanceof Lawsuit s && s.getId() == lawsuit);
        // The same add handler is used, but the window waited for here is the new execution file
        // form, not the procedure form.
        Stage form = Court.window("فتح ملف تنفيذ جديد");
        FxTestSupport.clearDialogs();
        // With the file number empty, this save is refused.
        Court.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى إدخال رقم ملف أو بلاغ التنفيذ"));
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(form, "fileNumberField").setText(fileNo);
            Court.<TextField>node(form, "executionCourtField").setText("قلم محضري الجيزة");
            Court.<TextField>node(form, "claimedAmountField").setText("1000");
        });
        Court.save(form);
        // Waits for allFiles to reload and include the new file.
        TestAccess.waitFor(() -> file(c, fileNo) != null);
        assertEquals(1000.0, file(c, fileNo).getClaimedAmount());

        TestAccess.callOnFx(c, "openRecordPaymentDialog", file(c, fileNo));
        Stage pay = Court.window("تسجيل دفعة محصلة");
        // A zero amount is refused.
        FxTestSupport.onFx(() -> Court.<TextField>node(pay, "amountField").setText("0"));
        Court.save(pay);
        assertTrue(FxTestSupport.allDialogText().contains("يجب أن تكون قيمة الدفعة أكبر من الصفر"));
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(pay, "amountField").setText("400");
            Court.<TextField>node(pay, "receiptRefField").setText("R-7");
        });
        Court.save(pay);
        // Polls until the reloaded file shows 400 collected.
        TestAccess.waitFor(() -> file(c, fileNo).getCollectedAmount() == 400.0);

        FxTestSupport.clearDialogs();
        TestAccess.callOnFx(c, "showExecutionPaymentsDialog", file(c, fileNo));
        // The history dialog shows the total with two decimals.
        assertTrue(FxTestSupport.allDialogText().contains("إجمالي المحصل: 400.00"));
        assertTrue(FxTestSupport.allDialogText().contains("400.00 ج.م (إيصال: R-7)"));

        TestAccess.callOnFx(c, "closeExecutionFile", file(c, fileNo));
        assertEquals("CLOSED", Probe.value("SELECT status FROM execution_files WHERE file_number = ?", fileNo));
        // Closing keeps the collected amount.
        assertEquals(400.0, Probe.value("SELECT collected_amount FROM execution_files WHERE file_number = ?", fileNo));
        FxTestSupport.settle(300);
    }

    @Test
    void filesTabShowsTheFilesWhicheverViewIsOn() throws Exception {
        String no = Probe.uniq("ملف");
        Probe.exec("INSERT INTO execution_files (lawsuit_id, file_number) VALUES (?, ?)", Court.lawsuit(no)[0], no);
        ExecutionProceduresListController c = FxTestSupport.load(VIEW);
        TestAccess.waitFor(() -> file(c, no) != null);
        // The files count as shown only when the cards view is visible and its container shows the
        // file's label.
        Callable<Boolean> filesShown = () -> TestAccess.<VBox>field(c, "cardsView").isVisible()
                && Probe.shows(TestAccess.field(c, "proceduresContainer"), "ملف تنفيذ رقم: " + no);
        // Toggling twice checks both view modes with the files tab showing.
        for (int toggle = 0; toggle < 2; toggle++) {
            TestAccess.callOnFx(c, "toggleViewMode");
            assertTrue(FxTestSupport.onFx(filesShown));
        }
        // the procedures tab left in table view, then the files tab
        TestAccess.callOnFx(c, "handleProceduresTab");
        TestAccess.callOnFx(c, "toggleViewMode");
        TestAccess.callOnFx(c, "handleFilesTab");
        // Polled rather than checked once, so the files may appear after handleFilesTab returns.
        TestAccess.waitFor(filesShown);
    }

    /**
     * Finds a file by number in the controller's allFiles, or returns null while it is not loaded
     * yet, which lets callers poll it with waitFor.
     */
    private static ExecutionFile file(ExecutionProceduresListController c, String fileNo) {
        return TestAccess.<List<ExecutionFile>>field(c, "allFiles").stream()
                .filter(f -> fileNo.equals(f.getFileNumber())).findFirst().orElse(null);
    }

    @Test
    void closingAFileShownBeforeAPaymentKeepsTheCollectedTotal() throws Exception {
        String no = Probe.uniq("ملف");
        Probe.exec("INSERT INTO execution_files (lawsuit_id, file_number) VALUES (?, ?)", Court.lawsuit(no)[0], no);
        ExecutionProceduresListController c = FxTestSupport.load(VIEW);
        TestAccess.waitFor(() -> file(c, no) != null);
        // This copy of the file is taken as loaded, before the payment below is added.
        ExecutionFile shown = file(c, no);
        ExecutionPayment payment = new ExecutionPayment(); // recorded from another window meanwhile
        payment.setExecutionFileId(shown.getId());
        payment.setAmount(250);
        payment.setPaymentDate(LocalDate.now());
        // The 250 payment is written through the DAO, so the shown copy still holds the older
        // collected total.
        new LegalDAOImpl().addExecutionPayment(payment);

        TestAccess.callOnFx(c, "closeExecutionFile", shown);
        assertEquals("CLOSED", Probe.value("SELECT status FROM execution_files WHERE file_number = ?", no));
        // Closing must keep the stored total of 250 and not write back the shown copy's older
        // value.
        assertEquals(250.0, Probe.value("SELECT collected_amount FROM execution_files WHERE file_number = ?", no));
        FxTestSupport.settle(300);
    }
}
