/*
 * Drives the prosecution-investigation list and its forms from end to end. Handlers are started on
 * the list controller, and the lawsuit picker and form windows are answered through Court. Results
 * are checked against the prosecution_investigations table and the controller's
 * filteredInvestigations list. Status filters are called by key and combined with the search
 * field, set to an office name seeded by the test. Clicks are simulated by firing mouse events at
 * a row built from the table's own row factory.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.ProsecutionInvestigation;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Investigations screen: add (form checks), status filters with search, edit, delete. */
class InvestigationsTest {

    @Test
    void addFilterEditAndDeleteAnInvestigation() throws Exception {
        String no = Probe.uniq("تحقيق"), office = Probe.uniq("نيابة");
        int[] l = Court.lawsuit(no, "PRIMARY");
        InvestigationSessionsListController c = FxTestSupport.load("/com/example/demo/investigation-sessions-listview.fxml");
        // Started without waiting because the handler stays blocked on the lawsuit picker. The
        // picker is answered by searching the seeded case number and choosing that lawsuit.
        Probe.start(c, "handleAddInvestigation", (Object) null);
        Court.pick("اختيار القضية", no, o -> o instanceof Lawsuit s && s.getId() == l[0]);
        Stage form = Court.window("إضافة تحقيق نيابة جديد");

        // Collected dialogs are cleared so that the texts asserted below come only from these
        // saves. The first save runs with the form still empty.
        FxTestSupport.clearDialogs();
        Court.save(form);
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(form, "policeReportNumberField").setText("123 لسنة 2024");
            Court.<TextField>node(form, "prosecutorNameField").setText("أحمد علي");
            Court.<TextField>node(form, "prosecutionOfficeField").setText(office);
            // The next hearing is set to today, which this save refuses with the date-order
            // message asserted below.
            Court.<DatePicker>node(form, "nextHearingDatePicker").setValue(LocalDate.now());
        });
        Court.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى ملء جميع الحقول المطلوبة"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ الجلسة القادمة يجب أن يكون بعد تاريخ التحقيق"));
        // Three days ahead passes the date check. One attachment is added before the final save so
        // that its stored copy can be counted.
        FxTestSupport.onFx(() -> Court.<DatePicker>node(form, "nextHearingDatePicker").setValue(LocalDate.now().plusDays(3)));
        Court.attach(form);
        Court.save(form);
        // The new row must carry the picked lawsuit, that lawsuit's PRIMARY stage, and the status
        // given to a new investigation.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM prosecution_investigations WHERE case_id = ? AND stage_id = ? AND investigation_status = 'قيد التحقيق'", l[0], l[1]));

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(office));
        // The office name is searched, so exactly this test's investigation is expected to remain.
        TestAccess.waitFor(() -> shown(c).size() == 1);
        ProsecutionInvestigation investigation = shown(c).get(0);
        assertEquals(1, Court.stored("INVESTIGATION", investigation.getId()));
        // A new investigation is hidden by the archived filter and shown, as the only row, by the
        // ongoing filter.
        TestAccess.callOnFx(c, "filterInvestigations", "archived");
        assertTrue(shown(c).isEmpty());
        TestAccess.callOnFx(c, "filterInvestigations", "ongoing");
        assertEquals(List.of(investigation), shown(c));

        Probe.start(c, "handleEditInvestigation", investigation);
        Stage edit = Court.window("تعديل تحقيق النيابة");
        // Setting this status moves the record under the archived filter. The count below shows
        // the edit updated the row instead of adding one.
        FxTestSupport.onFx(() -> Court.<ComboBox<String>>node(edit, "investigationStatusCombo").setValue("تم الحفظ"));
        Court.save(edit);
        TestAccess.callOnFx(c, "filterInvestigations", "archived");
        TestAccess.waitFor(() -> shown(c).size() == 1);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM prosecution_investigations WHERE case_id = ?", l[0]));

        TestAccess.callOnFx(c, "handleDeleteInvestigation", investigation);
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM prosecution_investigations WHERE case_id = ?", l[0]));
        FxTestSupport.settle(300);
    }

    @Test
    void doubleClickOnATableRowOpensOnlyTheInvestigationDetailsAndASingleClickTheLawsuit() throws Exception {
        int lawsuit = Court.lawsuit(Probe.uniq("نقر"))[0];
        Probe.exec("INSERT INTO prosecution_investigations (case_id, prosecution_office, investigation_status) VALUES (?, ?, 'قيد التحقيق')", lawsuit, Probe.uniq("نيابة"));
        ProsecutionInvestigation investigation = Court.DAO.getAllProsecutionInvestigations().stream().filter(i -> i.getCaseId() == lawsuit).findFirst().orElseThrow();
        InvestigationSessionsListController c = FxTestSupport.load("/com/example/demo/investigation-sessions-listview.fxml");
        TableView<ProsecutionInvestigation> table = TestAccess.field(c, "investigationsTableView");
        Stage shown = Probe.host(table); // the lawsuit and details windows are owned by the shown list
        TableRow<ProsecutionInvestigation> row = FxTestSupport.onFx(() -> {
            table.setItems(FXCollections.observableArrayList(investigation));
            // Builds a row from the table's own row factory and binds it to index 0. Clicks then
            // reach the handlers that factory installs, without the table needing to be laid out.
            TableRow<ProsecutionInvestigation> r = table.getRowFactory().call(table);
            r.updateTableView(table);
            r.updateIndex(0);
            return r;
        });
        Court.click(row, 1);
        Court.click(row, 2); // a user's double click: a first click, then the same click counted twice
        // The double click must open the investigation details window, whose OK is then pressed.
        // The pause gives any stray lawsuit window time to appear before checking that none did.
        Court.press(Court.window("تفاصيل التحقيق"), true);
        FxTestSupport.settle(800);
        assertFalse(Court.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage t && "تفاصيل القضية".equals(t.getTitle()))));

        // A single click on its own must open the lawsuit details. That window and the hosting
        // list are then closed.
        Court.click(row, 1);
        FxTestSupport.onFx(Court.window("تفاصيل القضية")::close);
        FxTestSupport.onFx(shown::close);
    }

    @Test
    void completedFilterShowsClosedAndReferredInvestigations() throws Exception {
        String office = Probe.uniq("نيابة");
        int lawsuit = Court.lawsuit(Probe.uniq("تحقيق"))[0];
        String insert = "INSERT INTO prosecution_investigations (case_id, prosecution_office, investigation_status) VALUES (?, ?, ?)";
        // Ids of the two statuses the completed filter must show. The third, ongoing row inserted
        // next must be left out.
        Set<Integer> done = Set.of(Probe.exec(insert, lawsuit, office, "تم الإغلاق"), Probe.exec(insert, lawsuit, office, "تم الإحالة للمحاكمة"));
        Probe.exec(insert, lawsuit, office, "قيد التحقيق");
        InvestigationSessionsListController c = FxTestSupport.load("/com/example/demo/investigation-sessions-listview.fxml");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(office));
        TestAccess.waitFor(() -> shown(c).size() == 3);
        TestAccess.callOnFx(c, "filterInvestigations", "completed");
        assertEquals(done, shown(c).stream().map(ProsecutionInvestigation::getId).collect(Collectors.toSet()));
    }

    /**
     * Reads the controller's filteredInvestigations field, the list that remains after its status
     * filter and search are applied.
     */
    private static List<ProsecutionInvestigation> shown(InvestigationSessionsListController c) {
        return TestAccess.field(c, "filteredInvestigations");
    }
}
