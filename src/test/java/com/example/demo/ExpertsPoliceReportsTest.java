/*
 * Drives the expert and police-report forms that the clients screen opens for a lawsuit. Each test
 * creates a lawsuit through Court, loads the clients list controller, and calls its private
 * handlers on the FX thread through TestAccess. It then fills the form that the handler placed in
 * the controller's overlay and saves it through Probe.save. Refusals are read from dialogs with
 * FxTestSupport.allDialogText, after clearDialogs has emptied them. Stored results are checked
 * with SQL through Probe. The form helper only works after a handler has put a form into
 * formContentContainer.
 */
package com.example.demo;

import com.example.demo.model.Expert;
import com.example.demo.model.Lawsuit;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Experts and police reports of a lawsuit, through their forms as the clients screen opens them. */
class ExpertsPoliceReportsTest {

    @Test
    void expertAddChecksTheFormThenEditAndDelete() throws Exception {
        // The queries below use l[0] as the case id and l[1] as the stage id.
        int[] l = Court.lawsuit(Probe.uniq("خبير"), "PRIMARY");
        Lawsuit lawsuit = Court.DAO.getLawsuitById(l[0]);
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        TestAccess.callOnFx(c, "handleAddExpert", lawsuit);
        Node form = form(c);
        // Dialogs are cleared before the first save, so the text checked later holds only the
        // messages from the saves below, accumulated across all of them.
        FxTestSupport.clearDialogs();
        // The first save runs on an empty form; the missing-name message asserted later comes from
        // this save, since the name is filled in before the next one.
        Probe.save(form);
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#nameField")).setText("م. سامي حسن");
            ((DatePicker) form.lookup("#appointmentDatePicker")).setValue(LocalDate.now());
            ((DatePicker) form.lookup("#reportDueDateField")).setValue(LocalDate.now());
        });
        // Appointment and due date are both today, so the due date is not after the appointment
        // and this second save is refused.
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("اسم الخبير هو حقل إلزامي"));
        assertTrue(FxTestSupport.allDialogText().contains("أجل إيداع التقرير يجب أن يكون بعد تاريخ قرار الندب"));
        // A due date 30 days after the appointment satisfies the ordering rule, so this third save
        // stores exactly one row for the case and stage.
        FxTestSupport.onFx(() -> ((DatePicker) form.lookup("#reportDueDateField")).setValue(LocalDate.now().plusDays(30)));
        Probe.save(form);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM experts WHERE case_id = ? AND stage_id = ? AND name = 'م. سامي حسن'", l[0], l[1]));

        // That row is the case's only expert, so get(0) is the one just saved.
        Expert expert = Court.DAO.getExpertsByCaseId(l[0]).get(0);
        TestAccess.callOnFx(c, "handleEditExpert", expert, lawsuit);
        Node edit = form(c);
        FxTestSupport.onFx(() -> ((TextField) edit.lookup("#specializationField")).setText("هندسة مدنية"));
        Probe.save(edit);
        assertEquals("هندسة مدنية", Probe.value("SELECT specialization FROM experts WHERE id = ?", expert.getId()));

        TestAccess.callOnFx(c, "handleDeleteExpert", expert, lawsuit);
        // The count filters by case only, so no expert may remain at any stage of this lawsuit.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM experts WHERE case_id = ?", l[0]));
        FxTestSupport.settle(300);
    }

    @Test
    void policeReportAddChecksTheFormThenEdit() throws Exception {
        int[] l = Court.lawsuit(Probe.uniq("محضر"), "PRIMARY");
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        TestAccess.callOnFx(c, "openAddPoliceReportForm", Court.DAO.getLawsuitById(l[0]));
        Node form = form(c);
        FxTestSupport.clearDialogs();
        // As with the expert form, the empty save yields the report-number message and the next
        // save yields the date-order message.
        Probe.save(form);
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#reportNumberField")).setText("55 إداري");
            ((DatePicker) form.lookup("#incidentDatePicker")).setValue(LocalDate.now());
            ((DatePicker) form.lookup("#reportDatePicker")).setValue(LocalDate.now().minusDays(1));
        });
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("رقم المحضر مطلوب"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ تقديم المحضر لا يمكن أن يكون قبل تاريخ وقوع الحادث"));
        // A report date equal to the incident date is accepted; only a date one day earlier was
        // refused.
        FxTestSupport.onFx(() -> ((DatePicker) form.lookup("#reportDatePicker")).setValue(LocalDate.now()));
        Probe.save(form);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM police_reports WHERE case_id = ? AND stage_id = ? AND report_number = '55 إداري'", l[0], l[1]));

        Probe.start(c, "editPoliceReport", Court.DAO.getPoliceReportsByCaseId(l[0]).get(0));
        // Unlike the expert edit, this edit opens its own Stage, found by its title, and the first
        // .text-field in its scene is taken as the report number.
        Stage edit = Court.window("تعديل محضر الشرطة");
        Court.fx(() -> {
            ((TextField) edit.getScene().getRoot().lookup(".text-field")).setText("56 إداري");
            return null;
        });
        Court.press(edit, true);
        // The save follows the button press in that window, so the test polls until the renamed
        // row exists.
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM police_reports WHERE case_id = ? AND report_number = '56 إداري'", l[0]) == 1);
        FxTestSupport.settle(300);
    }

    /** The form the clients screen shows in its overlay, with its skins made so its fields can be looked up. */
    private static Node form(ClientsListController c) {
        return FxTestSupport.onFx(() -> {
            // get(0) expects the overlay to hold the form just opened; an empty container throws
            // IndexOutOfBoundsException.
            Node form = TestAccess.<Pane>field(c, "formContentContainer").getChildren().get(0);
            form.applyCss();
            return form;
        });
    }

    @Test
    void expertFeeThatDoesNotReadIsRefusedNotSavedAsZero() throws Exception {
        // The fee "1,500" has a grouping comma. The test expects the form to refuse it with a
        // dialog and store no expert at all, rather than saving the fee as zero.
        int[] l = Court.lawsuit(Probe.uniq("أتعاب خبير"), "PRIMARY");
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        TestAccess.callOnFx(c, "handleAddExpert", Court.DAO.getLawsuitById(l[0]));
        Node form = form(c);
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#nameField")).setText("م. علي فهمي");
            ((TextField) form.lookup("#estimatedFeesField")).setText("1,500");
        });
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("قيمة الأتعاب المقدرة غير صحيحة"));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM experts WHERE case_id = ?", l[0]));
        FxTestSupport.settle(300);
    }
}
