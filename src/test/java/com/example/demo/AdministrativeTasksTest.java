/*
 * Drives the administrative tasks list screen through its controller and the dialogs it opens,
 * then checks the stored rows with SQL. Each test builds its own lawsuit, client and title with
 * Probe.uniq, so the count queries and the search match only that test's rows. Tasks are added in
 * three ways: by picking a lawsuit, from a lawsuit card for a chosen stage, or for a client after
 * skipping the lawsuit. The first test then runs search, the four filters, edit and delete in that
 * order, each step using the task the previous step saved.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Administrative tasks screen: add for a lawsuit (form checks) or for a client only, filters with search, edit, delete. */
class AdministrativeTasksTest {

    private static final String VIEW = "/com/example/demo/administrative-tasks-listview.fxml";

    @Test
    void addForALawsuitChecksTheFormThenFiltersFindItEditUpdatesAndDeleteRemovesIt() throws Exception {
        String no = Probe.uniq("مهمة"), title = Probe.uniq("استخراج شهادة");
        // l[0] is the lawsuit id and l[1] the id of its PRIMARY stage, as the count query below
        // compares them with lawsuit_id and stage_id.
        int[] l = Court.lawsuit(no, "PRIMARY");
        AdministrativeTasksListController c = FxTestSupport.load(VIEW);
        // The add handler first opens a lawsuit picker, answered here by matching the id; the task
        // form window opens only after that choice.
        Probe.start(c, "handleAddTask", (Object) null);
        Court.pick("اختيار القضية", no, o -> o instanceof Lawsuit s && s.getId() == l[0]);
        Stage form = Court.window("إضافة مهمة إدارية جديدة");

        // Clearing here means the texts asserted below come only from the two saves that follow,
        // the first with an empty form and the second with only a title.
        FxTestSupport.clearDialogs();
        Court.save(form);
        FxTestSupport.onFx(() -> Court.<TextField>node(form, "titleField").setText(title));
        Court.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("عنوان المهمة هو حقل إلزامي"));
        assertTrue(FxTestSupport.allDialogText().contains("تاريخ الاستحقاق هو حقل إلزامي"));
        FxTestSupport.onFx(() -> {
            Court.<DatePicker>node(form, "dueDatePicker").setValue(LocalDate.now());
            Court.<ComboBox<String>>node(form, "statusComboBox").setValue("مكتمل");
            Court.<ComboBox<String>>node(form, "priorityComboBox").setValue("عاجل");
        });
        Court.save(form);
        // The join also requires the task's client_id to equal the lawsuit's client, so the saved
        // task must carry the client taken from the chosen lawsuit.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM administrative_tasks t JOIN lawsuits l ON l.id = t.lawsuit_id "
                + "WHERE t.lawsuit_id = ? AND t.stage_id = ? AND t.client_id = l.client_id AND t.title = ?", l[0], l[1], title));

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(title));
        // The search filters in the background, so the test waits for exactly one visible task
        // before taking it.
        TestAccess.waitFor(() -> shown(c).size() == 1);
        AdministrativeTask task = shown(c).get(0);
        // The task is due today, marked completed and urgent, so only the completed and
        // high_priority filters are expected to keep it; pending and overdue must show nothing.
        for (String filter : new String[]{"pending", "overdue", "completed", "high_priority"}) {
            TestAccess.callOnFx(c, "filterTasks", filter);
            assertEquals(filter.startsWith("completed") || filter.startsWith("high") ? List.of(task) : List.of(), shown(c), filter);
        }

        Probe.start(c, "handleEditTask", task);
        Stage edit = Court.window("تعديل المهمة الإدارية");
        FxTestSupport.onFx(() -> Court.<ComboBox<String>>node(edit, "statusComboBox").setValue("قيد التنفيذ"));
        Court.save(edit);
        assertEquals("قيد التنفيذ", Probe.value("SELECT status FROM administrative_tasks WHERE id = ?", task.getId()));
        // A single row for the lawsuit shows the edit updated the task rather than adding a second
        // one.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM administrative_tasks WHERE lawsuit_id = ?", l[0]));
        // With status now in progress, the pending filter that hid the task before must show it.
        TestAccess.callOnFx(c, "filterTasks", "pending");
        TestAccess.waitFor(() -> shown(c).size() == 1);

        TestAccess.callOnFx(c, "handleDeleteTask", task);
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM administrative_tasks WHERE id = ?", task.getId()));
        TestAccess.waitFor(() -> shown(c).isEmpty());
    }

    @Test
    void addFromALawsuitCardLandsOnTheChosenStage() throws Exception {
        String title = Probe.uniq("مهمة بطاقة");
        // Two stage types are created, so l[2] is the APPEAL stage; the task must land on it and
        // not on the PRIMARY stage in l[1].
        int[] l = Court.lawsuit(Probe.uniq("مهمة بطاقة"), "PRIMARY", "APPEAL");
        VBox form = Court.cardForm("openAddAdministrativeTaskForm", l[0], l[2]);
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#titleField")).setText(title);
            ((DatePicker) form.lookup("#dueDatePicker")).setValue(LocalDate.now());
        });
        Probe.save(form);
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM administrative_tasks WHERE lawsuit_id = ? AND stage_id = ? AND title = ?", l[0], l[2], title));
    }

    @Test
    void addForAClientOnlyAfterSkippingTheLawsuit() throws Exception {
        Probe.db();
        String name = Probe.uniq("موكل مهمة"), title = Probe.uniq("توثيق عقد");
        int client = Probe.client(name);
        AdministrativeTasksListController c = FxTestSupport.load(VIEW);
        Probe.start(c, "handleAddTask", (Object) null);
        // Answering the lawsuit picker with null skips it and leads to the client picker.
        Court.pick("اختيار القضية", null, null);
        Court.pick("اختيار العميل", name, o -> o instanceof Client cl && cl.getId() == client);
        Stage form = Court.window("إضافة مهمة إدارية جديدة");
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(form, "titleField").setText(title);
            Court.<DatePicker>node(form, "dueDatePicker").setValue(LocalDate.now().plusDays(2));
        });
        Court.save(form);
        // A task saved for a client only is stored with lawsuit_id 0, which is what this query
        // matches.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM administrative_tasks WHERE client_id = ? AND lawsuit_id = 0 AND title = ?", client, title));
    }

    /**
     * Reads the controller's private list of visible tasks, which the filters and search replace.
     */
    private static List<AdministrativeTask> shown(AdministrativeTasksListController c) {
        return TestAccess.field(c, "filteredTasks");
    }
}
