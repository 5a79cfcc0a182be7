package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DateManager;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reports (jobs §22): the client, lawsuit, sessions-for-a-period and next-week reports chosen in
 * the report dialogs, each a PDF under the reports folder holding the digits given; then the list
 * with its preview, and delete.
 */
class ReportManagementTest {

    private static final LegalDAO dao = new LegalDAOImpl();

    @Test
    void reportsAreWrittenListedPreviewedAndDeleted() throws Exception {
        Probe.db();
        Client noPhone = new Client();
        // A client with no phone is added first, so the phone search has to pass over a null
        // phone.
        noPhone.setName("موكل بلا هاتف " + System.nanoTime());
        dao.addClient(noPhone);
        // Builds an 11-digit phone: "01" plus a number from 100,000,000 upward. For example, a
        // remainder of 5 gives "01100000005".
        String phone = "01" + (100_000_000 + System.nanoTime() % 900_000_000);
        Client client = new Client();
        client.setName("موكل تقرير " + System.nanoTime());
        client.setPhone(phone);
        dao.addClient(client);
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        // Case numbers start at 800,000 here and at 700,000 in the other test. For example, a
        // remainder of 42 gives "800042".
        lawsuit.setCaseNumber(String.valueOf(800_000 + System.nanoTime() % 100_000));
        lawsuit.setCaseYear(2025);
        lawsuit.setCourtName("محكمة");
        dao.addLawsuit(lawsuit);
        // A session two days ahead falls both in the period starting today and in next week's
        // schedule.
        dao.addSession(new JudicialSession(LocalDate.now().plusDays(2), "3", "تأجيل"), lawsuit.getId());

        ReportManagementController c = FxTestSupport.load("/com/example/demo/report-management.fxml");
        ObservableList<Client> clients = field(c, "allClients");
        // The picker lists fill after load returns, so the test waits for this client before
        // generating.
        waitFor(() -> clients.stream().anyMatch(x -> x.getId() == client.getId()));

        // The client picker is searched by phone, past a client that has none.
        assertTrue(Probe.pdfText(generate(c, 0, phone)).contains(phone));
        assertTrue(Probe.pdfText(generate(c, 1, lawsuit.getCaseNumber())).contains(lawsuit.getCaseNumber()));
        String sessions = Probe.pdfText(generate(c, 2, null));
        assertTrue(sessions.contains(lawsuit.getCaseNumber()), sessions);
        // Only ASCII digits and slashes of the formatted date are compared; any other characters
        // the formatter adds are dropped.
        assertTrue(sessions.contains(DateManager.getInstance().formatDateNumeric(LocalDate.now().plusDays(2)).replaceAll("[^0-9/]", "")), sessions);
        File weekly = generate(c, 3, null);
        assertTrue(Probe.pdfText(weekly).contains(lawsuit.getCaseNumber()));

        TableView<ReportManagementController.ReportItem> table = field(c, "reportsTable");
        // Refresh rereads the reports so the new weekly file is listed.
        FxTestSupport.onFx(() -> call(c, "handleRefresh"));
        waitFor(() -> table.getItems().stream().anyMatch(r -> r.getFilePath().equals(weekly.getPath())));
        FxTestSupport.onFx(() -> table.getSelectionModel().select(table.getItems().stream()
                .filter(r -> r.getFilePath().equals(weekly.getPath())).findFirst().orElseThrow()));
        // Selecting a row fills the preview labels checked here.
        assertEquals(weekly.getName(), FxTestSupport.onFx(() -> ((Label) field(c, "reportNameLabel")).getText()));
        assertEquals("تقرير مواعيد", FxTestSupport.onFx(() -> ((Label) field(c, "reportTypeLabel")).getText()));

        FxTestSupport.onFx(() -> call(c, "handleDeleteReport"));
        // Delete must remove both the file and its row.
        waitFor(() -> !weekly.exists() && table.getItems().stream().noneMatch(r -> r.getFilePath().equals(weekly.getPath())));
        assertTrue(FxTestSupport.allDialogText().contains("تم حذف التقرير بنجاح"));
    }

    /**
     * From the lawsuit picker: the lawsuit report lists the lawsuit's client and opponent, and the
     * picker's button opens the latest session's details, whose button writes the detailed report.
     */
    @Test
    void lawsuitPickerWritesTheLawsuitReportWithItsPartiesAndTheDetailedSessionReport() throws Exception {
        Probe.db();
        String tag = String.valueOf(System.nanoTime());
        Client client = new Client();
        client.setName("Client " + tag);
        dao.addClient(client);
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber(String.valueOf(700_000 + System.nanoTime() % 100_000));
        lawsuit.setCaseYear(2025);
        dao.addLawsuit(lawsuit);
        dao.saveClientRoles(lawsuit.getId(), Map.of(client.getId(), "مدعي"));
        Litigant opponent = new Litigant();
        opponent.setName("Opponent " + tag);
        dao.addLitigant(opponent);
        dao.saveLitigantRoles(lawsuit.getId(), Map.of(opponent.getId(), "مدعى عليه"));
        // Two sessions: the detailed report must hold only the latest one (4711) and not the older
        // one (1122).
        dao.addSession(new JudicialSession(LocalDate.now().minusDays(30), "1122", "تأجيل"), lawsuit.getId());
        dao.addSession(new JudicialSession(LocalDate.now().minusDays(3), "4711", "حجز للحكم"), lawsuit.getId());
        ReportManagementController c = FxTestSupport.load("/com/example/demo/report-management.fxml");
        ObservableList<Lawsuit> lawsuits = field(c, "allLawsuits");
        waitFor(() -> lawsuits.stream().anyMatch(x -> x.getId() == lawsuit.getId()));

        String report = Probe.pdfText(generate(c, 1, lawsuit.getCaseNumber()));
        assertTrue(report.contains(client.getName()) && report.contains(opponent.getName()), report);

        File detailed = generate(c, 1, lawsuit.getCaseNumber(), "تقرير_جلسة_مفصل_", picker -> {
            // The details dialog is acted on as it shows, before the tests' dialog answerer closes it
            ListChangeListener<Window> opened = change -> {
                // Every window added while the listener is attached gets a handler that presses
                // the detailed-report button once it shows.
                while (change.next()) change.getAddedSubList().forEach(w -> w.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> {
                    Button make = Probe.button(w.getScene().getRoot(), "إنشاء تقرير مفصل");
                    if (make != null) make.fire();
                }));
            };
            // The listener is attached only while the picker's button is fired, so later windows
            // are left alone.
            Window.getWindows().addListener(opened);
            Probe.button(picker.getRoot(), "تقرير مفصل لآخر جلسة").fire();
            Window.getWindows().removeListener(opened);
            // Closes the picker once the detailed report has been asked for.
            picker.getWindow().hide();
        });
        String text = Probe.pdfText(detailed);
        assertTrue(detailed.getName().startsWith("تقرير_جلسة_مفصل_") && text.contains("4711") && !text.contains("1122"), text);
    }

    /**
     * Chooses report kind (0 client, 1 lawsuit, 2 sessions for a period, 3 next week's schedule) in
     * the report dialog, types search into the picker and takes its first match; the date dialogs
     * keep their defaults (today on). Returns the PDF named in the closing message.
     */
    private static File generate(ReportManagementController c, int kind, String search) {
        // An empty name prefix matches any report file name.
        return generate(c, kind, search, "", picker -> { });
    }

    /**
     * As above; inPicker then acts on the picker's scene (the search typed and the match chosen), and
     * the PDF returned is the one whose name starts with name (the dialogs may name others too).
     */
    private static File generate(ReportManagementController c, int kind, String search, String name, Consumer<Scene> inPicker) {
        // Cleared so the path pattern below finds only this run's message.
        FxTestSupport.clearDialogs();
        // One 20-second deadline covers both waits for dialogs to show.
        long deadline = System.currentTimeMillis() + 20_000;
        FxTestSupport.onFx(() -> {
            // Child 0 of the radio buttons' container is not a kind, so kind k sits at index k +
            // 1.
            Probe.whenShown(".radio-button", deadline, scene -> ((RadioButton) scene.lookup(".radio-button").getParent()
                    .getChildrenUnmodifiable().get(kind + 1)).setSelected(true));
            // Both waits are posted before the handler runs. Its modal dialogs run a nested event
            // loop, which then executes the posted checks.
            if (search != null) Probe.whenShown(".list-view", deadline, scene -> {
                ((TextField) scene.lookup(".text-field")).setText(search);
                ((ListView<?>) scene.lookup(".list-view")).getSelectionModel().selectFirst();
                inPicker.accept(scene);
            });
            call(c, "handleGenerateReport");
        });
        // Matches a '/'-separated path after the label that ends in a file starting with name and
        // ending in .pdf. For example, "مسار التقرير: /r/تقرير_1.pdf" yields "/r/تقرير_1.pdf".
        Pattern written = Pattern.compile("مسار التقرير: (.+?/" + Pattern.quote(name) + "[^/\n]*?\\.pdf)");
        waitFor(() -> written.matcher(FxTestSupport.allDialogText()).find());
        // A fresh matcher is needed because the one used in the wait is not kept.
        Matcher m = written.matcher(FxTestSupport.allDialogText());
        assertTrue(m.find());
        assertTrue(m.group(1).startsWith(AppPaths.REPORTS_DIR.toString()), m.group(1) + " not under the reports folder");
        return new File(m.group(1));
    }
}
