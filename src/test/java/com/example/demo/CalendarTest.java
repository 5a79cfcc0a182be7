/*
 * Drives the calendar controller over database rows and checks its private state through
 * TestAccess. A prosecution investigation and an administrative task inserted with SQL appear as
 * events carrying their source type and id, and the event dialog adds, edits and deletes general
 * events. Months load in the background while isLoading is set, so the tests poll with waitFor
 * instead of reading fields once. Helpers find events by source type and id in currentViewEvents
 * or filteredEvents, step month navigation until currentMonth matches, and check the dialog's
 * lawsuit and client combos.
 */
package com.example.demo;

import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Calendar: events of investigations and tasks with their type, filter by type, month navigation, the event dialog. */
class CalendarTest {

    private static final String VIEW = "/com/example/demo/calendar-view.fxml";

    @Test
    void investigationAndTaskEventsShowTheirTypeFilterByTypeAndLeaveWithTheMonth() throws Exception {
        String no = Probe.uniq("تقويم");
        // Only the lawsuit id is needed here; the test does not use any stage id.
        int lawsuit = Court.lawsuit(no)[0];
        String today = LocalDate.now().toString();
        // Both rows are dated today so they fall in the month the calendar opens on; the returned
        // ids are matched later against each event's source id.
        int investigation = Probe.exec("INSERT INTO prosecution_investigations (case_id, investigation_date, prosecution_office) VALUES (?, ?, 'نيابة الدقي')", lawsuit, today);
        int task = Probe.exec("INSERT INTO administrative_tasks (lawsuit_id, title, due_date, priority, status) VALUES (?, ?, ?, 'متوسط', 'جديد')", lawsuit, no, today);
        CalendarController c = FxTestSupport.load(VIEW);
        // Waits for loading to finish and for the task to appear, so both events are in
        // currentViewEvents before they are looked up.
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && event(c, "ADMINISTRATIVE_TASK", task) != null);

        // Each row holds the source type, its id as text and the Arabic heading the details window
        // must show for that type.
        for (String[] type : new String[][]{{"PROSECUTION_INVESTIGATION", "" + investigation, "تحقيق نيابة"}, {"ADMINISTRATIVE_TASK", "" + task, "مهمة إدارية"}}) {
            CalendarEvent e = event(c, type[0], Integer.parseInt(type[1]));
            TestAccess.callOnFx(c, "handleViewEventDetails", e);
            Stage details = Probe.window(s -> ("تفاصيل الحدث - " + e.getTitle()).equals(s.getTitle()));
            TestAccess.waitFor(() -> Probe.shows(details.getScene().getRoot(), "تفاصيل " + type[2]));
            // Closing each details window keeps the next window lookup from finding the previous
            // one.
            FxTestSupport.onFx(details::close);
        }
        assertEquals(CalendarEvent.EventPriority.HIGH, event(c, "ADMINISTRATIVE_TASK", task).getPriority()); // the task's «متوسط», above «عادي»

        Stage shown = Probe.host(TestAccess.field(c, "rootPane")); // the combo box fires its action through its skin
        // Choosing the investigation-session type must keep only events of that type, and the
        // prosecution investigation must be among them.
        FxTestSupport.onFx(() -> TestAccess.<ComboBox<String>>field(c, "eventTypeFilter").setValue(CalendarEvent.EventType.INVESTIGATION_SESSION.getArabicName()));
        List<CalendarEvent> filtered = TestAccess.field(c, "filteredEvents");
        assertTrue(filtered.stream().allMatch(e -> e.getEventType() == CalendarEvent.EventType.INVESTIGATION_SESSION));
        assertTrue(find(filtered, "PROSECUTION_INVESTIGATION", investigation) != null);
        // Clearing the filter brings the task event back into filteredEvents.
        TestAccess.callOnFx(c, "clearFilter");
        assertTrue(find(TestAccess.field(c, "filteredEvents"), "ADMINISTRATIVE_TASK", task) != null);

        YearMonth now = YearMonth.now();
        // Two months ahead, the task dated today is no longer in currentViewEvents; stepping back
        // twice to the current month must load it again.
        go(c, "handleNextMonth", now.plusMonths(1));
        go(c, "handleNextMonth", now.plusMonths(2));
        TestAccess.waitFor(() -> event(c, "ADMINISTRATIVE_TASK", task) == null);
        go(c, "handlePreviousMonth", now.plusMonths(1));
        go(c, "handlePreviousMonth", now);
        TestAccess.waitFor(() -> event(c, "ADMINISTRATIVE_TASK", task) != null);
        FxTestSupport.onFx(shown::close);
    }

    @Test
    void eventDialogAddsEditsAndDeletesAnEvent() throws Exception {
        String title = Probe.uniq("اجتماع موكل");
        int lawsuit = Court.lawsuit(title)[0];
        // Probe.count returns a number, used here to read the lawsuit's client_id rather than to
        // count rows.
        long client = Probe.count("SELECT client_id FROM lawsuits WHERE id = ?", lawsuit);
        CalendarController c = FxTestSupport.load(VIEW);
        // A null event opens the dialog in add mode.
        TestAccess.callOnFx(c, "openEventDialog", (Object) null);
        Stage add = Court.window("إضافة حدث");
        TestAccess.waitFor(() -> add.getScene().getRoot().lookupAll(".label").stream() // each label shown whole, not cut to «…»
                .allMatch(l -> ((Labeled) l).getText().equals(((Text) l.lookup(".text")).getText())));
        // Saving with an empty title must mark titleField with the error style class and keep the
        // dialog open.
        Court.save(add);
        assertTrue(Court.<TextField>node(add, "titleField").getStyleClass().contains("error"));
        assertTrue(add.isShowing());
        FxTestSupport.onFx(() -> {
            Court.<TextField>node(add, "titleField").setText(title);
            Court.<ComboBox<CalendarEvent.EventType>>node(add, "eventTypeCombo").setValue(CalendarEvent.EventType.CLIENT_MEETING);
            Court.<ComboBox<CalendarEvent.EventPriority>>node(add, "priorityCombo").setValue(CalendarEvent.EventPriority.HIGH);
        });
        // The combos fill in the background, so choosing the lawsuit and client is retried until
        // both are set.
        TestAccess.waitFor(() -> related(add, lawsuit, client, true));
        Court.save(add);
        // The query expects today's date though the test never sets one, so the new event must get
        // today as its date by default.
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM calendar_events WHERE title = ? AND event_date = ? AND event_type = 'CLIENT_MEETING' AND lawsuit_id = ? AND client_id = ?",
                title, LocalDate.now().toString(), lawsuit, client) == 1);

        // Events created in the dialog come back with source type GENERAL and are found by title.
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && general(c, title) != null);
        CalendarEvent e = general(c, title);
        TestAccess.callOnFx(c, "handleViewEventDetails", e);
        Stage details = Probe.window(s -> ("تفاصيل الحدث - " + title).equals(s.getTitle()));
        // The details window's edit button opens the same dialog in edit mode.
        FxTestSupport.onFx(() -> Probe.button(details.getScene().getRoot(), "تعديل الحدث").fire());
        Stage edit = Court.window("تعديل الحدث");
        // With choose false, the edit dialog must preselect the saved lawsuit and client on its
        // own.
        TestAccess.waitFor(() -> related(edit, lawsuit, client, false));
        FxTestSupport.onFx(() -> Court.<TextField>node(edit, "titleField").setText(title + " معدل"));
        Court.save(edit);
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM calendar_events WHERE id = ? AND title = ? AND lawsuit_id = ? AND client_id = ?",
                e.getId(), title + " معدل", lawsuit, client) == 1);

        // Passing an existing event opens edit mode, which offers the delete button; the dialog
        // must close after deleting.
        TestAccess.callOnFx(c, "openEventDialog", e);
        Stage delete = Court.window("تعديل الحدث");
        FxTestSupport.onFx(() -> Court.<javafx.scene.control.Button>node(delete, "deleteButton").fire());
        TestAccess.waitFor(() -> !delete.isShowing());
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM calendar_events WHERE id = ?", e.getId()));
    }

    /** Whether the event dialog shows the lawsuit and client (choosing them first when asked), once their lists are loaded. */
    private static boolean related(Stage dialog, int lawsuit, long client, boolean choose) {
        // Items may still be loading, so this returns false until both values are set; null items
        // in the lists are skipped.
        ComboBox<Lawsuit> lawsuits = Court.node(dialog, "lawsuitCombo");
        ComboBox<Client> clients = Court.node(dialog, "clientCombo");
        if (choose) {
            lawsuits.getItems().stream().filter(l -> l != null && l.getId() == lawsuit).findFirst().ifPresent(lawsuits::setValue);
            clients.getItems().stream().filter(k -> k != null && k.getId() == client).findFirst().ifPresent(clients::setValue);
        }
        return lawsuits.getValue() != null && lawsuits.getValue().getId() == lawsuit && clients.getValue() != null && clients.getValue().getId() == client;
    }

    /** Calls the navigation handler (it is ignored while a month loads) until the calendar shows the month. */
    private static void go(CalendarController c, String handler, YearMonth month) {
        TestAccess.waitFor(() -> {
            // The handler is called only while the month differs and nothing is loading, so
            // repeated polls never step past the target; from the current month, reaching the
            // month after takes one call.
            if (!month.equals(TestAccess.field(c, "currentMonth")) && !TestAccess.<Boolean>field(c, "isLoading")) TestAccess.call(c, handler);
            return month.equals(TestAccess.field(c, "currentMonth"));
        });
    }

    /**
     * Looks only in the loaded month's events, so a null result means the event is outside that
     * month.
     */
    private static CalendarEvent event(CalendarController c, String source, int id) {
        return find(TestAccess.field(c, "currentViewEvents"), source, id);
    }

    /**
     * Returns null when nothing matches, which callers compare against.
     */
    private static CalendarEvent find(List<CalendarEvent> events, String source, int id) {
        return events.stream()
                .filter(e -> source.equals(e.getSourceType()) && e.getSourceId() == id).findFirst().orElse(null);
    }

    /**
     * General events have no source row, so the title is the only key to find them by.
     */
    private static CalendarEvent general(CalendarController c, String title) {
        return TestAccess.<List<CalendarEvent>>field(c, "currentViewEvents").stream()
                .filter(e -> "GENERAL".equals(e.getSourceType()) && title.equals(e.getTitle())).findFirst().orElse(null);
    }
}
