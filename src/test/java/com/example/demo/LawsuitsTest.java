/*
 * Drives the lawsuit screens end to end against a real SQLite database, with one method per
 * behaviour. Each test seeds a client, a lawsuit or a stage through the shared DAO or the private
 * helpers, then loads a controller from its FXML. It drives the controller on the FX thread by
 * firing buttons found by their label or by calling private handlers through TestAccess
 * reflection, and finally checks the stored rows with Probe queries. Generated numbers come from
 * unique(), so tests that share one database never find each other's rows. The helpers opens,
 * node, fire and texts let every test wait for windows, find buttons and read what the screens
 * show.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AwardedFee;
import com.example.demo.model.Client;
import com.example.demo.model.FinancialState;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeSummary;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.StageType;
import com.example.demo.service.LawsuitFinancialStateMachine;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.LawyerSelector;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static com.example.demo.TestAccess.setField;
import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lawsuits: the new-lawsuit wizard and its checks, the list and details screen, editing, stage
 * promotion, archive and restore, lawsuit fees with the invoice PDF, awarded fees and collection
 * receipts, each driven through the screens and dialogs the program opens.
 */
class LawsuitsTest {

    /**
     * One DAO instance shared by every test, used both to seed rows and to read them back for
     * assertions.
     */
    private static final LegalDAO dao = new LegalDAOImpl();

    /**
     * Runs once before any test, because every test writes through the DAO and queries through
     * Probe, so the database must already exist.
     */
    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /**
     * Walks the full wizard from the client list. It checks that the parties step keeps the
     * client's roles and shows the opponent only once after two round trips. It then checks that a
     * save made while the database is locked fails with a message, and that the next save stores
     * exactly one lawsuit with its stage, tasks, roles, opponent and counsel.
     */
    @Test
    void wizardKeepsThePartiesAndTheirRolesThroughReturnsToThePartiesStepAndSavesOnceEvenAfterAFailure() throws Exception {
        Client client = client();
        String no = unique();
        ClientsListController clients = FxTestSupport.load("client-listview.fxml");
        // The client list's scene is put on a fresh Stage so the wizard has a window to live in;
        // every later lookup goes through w's current scene, so each wizard step is expected to
        // appear in that same window.
        Stage w = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(((Node) field(clients, "rootPane")).getScene());
            setField(clients, "selectedClient", client);
            call(clients, "handleAddNewLawsuit", (Object) null);
            return s;
        });
        // Waits until the parties step has loaded before typing into its fields; typing earlier
        // would hit a null lookup.
        node(w, "#clientRoleField");
        FxTestSupport.onFx(() -> {
            // The client's role for the first degree, the appeal and the cassation, in the same
            // order the final query concatenates them.
            text(w, "#clientRoleField", "مدعى عليه");
            text(w, "#clientAppealRoleField", "مستأنف");
            text(w, "#clientCassationRoleField", "مطعون ضده");
            fire(w.getScene().getRoot(), "+ إضافة خصم");
        });
        node(w, "#litigantNameField");
        FxTestSupport.onFx(() -> {
            text(w, "#litigantNameField", "خصم " + no);
            text(w, "#litigantAppealRoleField", "مستأنف ضده");
            // The search is limited to the form container because fire clicks the first button
            // with a matching label under the node given, and the form's own save button is the
            // one needed here.
            fire(w.getScene().lookup("#formContentContainer"), "حفظ");
        });
        // Gives the saved opponent card time to appear before the next form is opened.
        FxTestSupport.settle(400);
        FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "+ إضافة محامي الخصم"));
        node(w, "#counselNameField");
        FxTestSupport.onFx(() -> {
            text(w, "#counselNameField", "محامي " + no);
            fire(w.getScene().lookup("#formContentContainer"), "حفظ");
        });
        FxTestSupport.settle(400);
        // Twice on to the basic data and back: the step shows the client's roles and the opponent once.
        for (int trip = 0; trip < 2; trip++) {
            FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "متابعة"));
            node(w, "#caseSubjectField");
            FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "رجوع"));
            node(w, "#clientRoleField");
            FxTestSupport.onFx(() -> {
                // If going back rebuilt the step without the builder's data, the appeal role field
                // would be empty here.
                assertEquals("مستأنف", ((TextInputControl) w.getScene().lookup("#clientAppealRoleField")).getText());
                // Counts the name labels that show this opponent; a step that appended the parties
                // again on every return would give 2 or 3 instead of 1.
                assertEquals(1, w.getScene().getRoot().lookupAll("#nameLabel").stream().filter(n -> ("خصم " + no).equals(((Labeled) n).getText())).count());
            });
        }
        FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "متابعة"));
        node(w, "#caseSubjectField");
        // Fills the fields the basic data step needs before it moves on to the stages step.
        FxTestSupport.onFx(() -> {
            text(w, "#customCaseTypeField", "مدني");
            text(w, "#caseSubjectField", "تعويض");
            text(w, "#caseNumberField", no);
            ((ComboBox<String>) w.getScene().lookup("#caseYearField")).setValue("2031");
            fire(w.getScene().getRoot(), "التالي");
        });
        node(w, "#stagesContainer");
        // opens is used because the stage dialog gets its own window, whose root is returned once
        // it shows.
        Parent stageDialog = opens(() -> fire(w.getScene().getRoot(), "+ إضافة درجة تقاضي"));
        FxTestSupport.onFx(() -> {
            // Chooses the first-degree card by calling its click handler directly with a null
            // event rather than simulating a mouse click.
            stageDialog.lookup("#primaryCard").getOnMouseClicked().handle(null);
            ((TextInputControl) stageDialog.lookup("#courtNameField")).setText("محكمة " + no);
            ((DatePicker) stageDialog.lookup("#registrationDatePicker")).setValue(LocalDate.of(2031, 1, 5));
            ((Button) stageDialog.lookup("#saveButton")).fire(); // standard tasks offered: accepted
        });

        // While another connection holds the write lock the save fails; saving again stores the stage once.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + AppPaths.DATABASE_FILE)) {
            // BEGIN IMMEDIATE takes SQLite's reserved write lock on this extra connection. The
            // wizard's save cannot write until the try block closes the connection, which rolls
            // back the empty transaction and frees the lock.
            lock.createStatement().execute("BEGIN IMMEDIATE");
            // Clears earlier dialogs so the failure message asserted next can only come from this
            // save attempt.
            FxTestSupport.clearDialogs();
            FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "حفظ وإنهاء القضية"));
            FxTestSupport.settle(300);
            assertTrue(FxTestSupport.allDialogText().contains("تعذر حفظ القضية"));
        }
        // Runs after the lock connection is closed; the same wizard window, still showing its
        // data, saves again.
        FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "حفظ وإنهاء القضية"));
        FxTestSupport.settle(500);
        FxTestSupport.onFx(w::close);

        // The case number is unique to this test, so exactly one row proves that the failed
        // attempt left no lawsuit behind and the retry did not add a second one.
        List<String> ids = Probe.column("SELECT id FROM lawsuits WHERE case_number = ?", no);
        assertEquals(1, ids.size());
        String id = ids.get(0);
        List<String> stages = Probe.column("SELECT id FROM litigation_stages WHERE lawsuit_id = ?", id);
        assertEquals(1, stages.size());
        // The standard tasks accepted in the stage dialog must be stored against that stage.
        assertFalse(Probe.column("SELECT id FROM administrative_tasks WHERE stage_id = ?", stages.get(0)).isEmpty());
        // Each row is concatenated with '|' into one string, so a single list comparison checks
        // the client id and all three roles together.
        assertEquals(List.of(client.getId() + "|مدعى عليه|مستأنف|مطعون ضده"), Probe.column("SELECT client_id || '|' || primary_role"
                + " || '|' || appeal_role || '|' || cassation_role FROM lawsuit_client_roles WHERE lawsuit_id = ?", id));
        // The join requires the litigant row and its role row to both belong to this lawsuit.
        assertEquals(List.of("خصم " + no + "|مدعى عليه|مستأنف ضده|" + id), Probe.column("SELECT l.name || '|' || r.primary_role || '|' || r.appeal_role || '|' || l.lawsuit_id"
                + " FROM lawsuit_litigant_roles r JOIN litigants l ON l.id = r.litigant_id WHERE r.lawsuit_id = ?", id));
        // The counsel row must point at the lawsuit and at the only stage that was saved.
        assertEquals(List.of("محامي " + no + "|" + stages.get(0)), Probe.column("SELECT name || '|' || stage_id FROM opposing_counsel WHERE lawsuit_id = ?", id));
    }

    /**
     * Exercises the stages step alone with a prepared builder. The last stage added, an appeal,
     * should supply the court, degree, circuit, judge and power of attorney shown on the details
     * screen, and the lawsuit row should record that power of attorney and the lawyer chosen in
     * the selector.
     */
    @Test
    void wizardGivesTheLawsuitItsCurrentStagesCourtJudgeDegreeAndPowerOfAttorneyAndTheChosenResponsibleLawyer() throws Exception {
        Client client = client();
        String no = unique();
        // Creates a new lawyer and returns its id; because the lawyer is new, the case count
        // checked at the end must be exactly 1.
        int lawyer = Probe.lawyer("محامي " + no, null);
        PowerOfAttorney poa = new PowerOfAttorney("ت" + no, client.getId(), lawyer, LocalDate.now(), "عام");
        // The power of attorney is stored before the step runs; the count query at the end proves
        // the save reuses it instead of inserting a copy.
        dao.addPowerOfAttorney(poa);
        // The builder as the earlier steps leave it, holding a first-degree and an appeal stage.
        LawsuitBuilder builder = new LawsuitBuilder().setClient(client).setBasicDetails("مدني", "تعويض", "").setCaseNumber(no, 2031);
        // The first-degree stage has only a court name, while the appeal carries every detail, so
        // the details screen can only pass if it reads the appeal as the current stage.
        LitigationStage primary = new LitigationStage();
        primary.setCourtName("محكمة أولى " + no);
        LitigationStage appeal = new LitigationStage();
        appeal.setStageType(StageType.APPEAL);
        appeal.setCourtName("محكمة استئناف " + no);
        appeal.setCircuitNumber("7");
        appeal.setCircuitName("دائرة " + no);
        appeal.setJudgeName("القاضي " + no);
        appeal.setPowerOfAttorney(poa);
        builder.addLitigationStage(primary).addLitigationStage(appeal);
        AddLawsuitStagesController stages = FxTestSupport.load("add-lawsuit-stages.fxml");
        Stage w = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(((Node) field(stages, "nextButton")).getScene());
            stages.setInitializationData(builder.getCurrentLawsuit(), client, FXCollections.observableArrayList(), builder);
            TestAccess.<LawyerSelector>field(stages, "stageLawyerSelector").selectLawyerById(lawyer);
            return s;
        });
        // The test waits until the selector reports the lawyer before pressing next, so the save
        // cannot read an empty selection.
        waitFor(() -> Integer.valueOf(lawyer).equals(TestAccess.<LawyerSelector>field(stages, "stageLawyerSelector").getSelectedLawyerId()));
        FxTestSupport.onFx(() -> ((Button) field(stages, "nextButton")).fire());
        FxTestSupport.onFx(w::close);

        Lawsuit saved = dao.getLawsuitById(Integer.parseInt(Probe.column("SELECT id FROM lawsuits WHERE case_number = ?", no).get(0)));
        // Flattens every label under the details grid into one string so the loop can look for
        // each value by substring.
        String rows = texts(field(details(saved), "infoGrid"));
        // The circuit is expected as its number and its name joined by " - ", for example "7 - "
        // followed by the circuit name.
        for (String shown : List.of("محكمة استئناف " + no, StageType.APPEAL.getDisplayName(), "7 - دائرة " + no, "القاضي " + no, "ت" + no)) {
            assertTrue(rows.contains(shown), shown + " not in " + rows);
        }
        // The lawsuit row must reference both the power of attorney's id and the responsible
        // lawyer's id.
        assertEquals(List.of(poa.getId() + "|" + lawyer), Probe.column("SELECT power_of_attorney_id || '|' || responsible_lawyer_id FROM lawsuits WHERE id = ?", saved.getId()));
        assertEquals(1, Probe.column("SELECT id FROM power_of_attorney WHERE poa_number = ?", "ت" + no).size());
        assertEquals(1, dao.getLawyerTotalCasesCount(lawyer));
    }

    /**
     * The basic data step must report only the missing case number when that is the sole problem,
     * and only the duplicate code when the code belongs to another lawsuit.
     */
    @Test
    void basicDataRefusesAMissingRequiredFieldAndAnotherLawsuitsCaseCode() throws Exception {
        Lawsuit existing = lawsuit(StageType.PRIMARY);
        AddLawsuitBasicInfoController info = FxTestSupport.load("add-lawsuit-basic-info.fxml");
        // An empty number with a fresh code should list the missing number and no duplicate.
        String missing = basicInfoErrors(info, "", "كود-" + unique());
        // The valid number 15 with an existing lawsuit's code should list the duplicate and no
        // missing number.
        String duplicate = basicInfoErrors(info, "15", existing.getCaseCode());
        assertTrue(missing.contains("• رقم الدعوى") && !missing.contains("مكرر"), missing);
        assertTrue(duplicate.contains("• رقم الملف مكرر") && !duplicate.contains("• رقم الدعوى"), duplicate);
    }

    /**
     * Sets all four fields on every call, because the same controller is reused and a value left
     * over from the previous call would change which errors appear. It clears the dialogs first so
     * the returned text belongs to this call alone.
     */
    private static String basicInfoErrors(AddLawsuitBasicInfoController info, String number, String code) {
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            ((TextInputControl) field(info, "customCaseTypeField")).setText("مدني");
            ((ComboBox<String>) field(info, "caseYearField")).setValue("2031");
            ((TextInputControl) field(info, "caseNumberField")).setText(number);
            ((TextInputControl) field(info, "caseCodeField")).setText(code);
            call(info, "handleNext");
        });
        // Lets the error dialog open before its text is read.
        FxTestSupport.settle(300);
        return FxTestSupport.allDialogText();
    }

    /**
     * Searches the list by code, opens the details and sees the stage heading. An edit made from
     * the details must show there at once, be stored, and be found by the list after the details
     * window closes.
     */
    @Test
    void listFiltersByTextOpensTheLawsuitsDetailsWithItsStagesAndShowsAnEditThereOnceClosed() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LawsuitsListController list = FxTestSupport.load("lawsuits-listview.fxml");
        TableView<Lawsuit> table = field(list, "lawsuitsTable");
        FxTestSupport.onFx(() -> ((TextInputControl) field(list, "searchField")).setText(l.getCaseCode()));
        // Filtering is waited on rather than read at once, and the id check makes sure the single
        // remaining row is this lawsuit.
        waitFor(() -> table.getItems().size() == 1 && table.getItems().get(0).getId() == l.getId());
        Parent details = opens(() -> {
            table.getSelectionModel().selectFirst();
            call(list, "handleOpenDetails");
        });
        // The lawsuit helper names the court after the case number and uses the year 2031, which
        // produces this exact heading with the current-degree marker.
        waitFor(() -> texts(details).contains("محكمة " + l.getCaseNumber() + " — رقم: " + l.getCaseNumber() + "/2031 (الدرجة الحالية)"));

        Parent edit = opens(() -> fire(details, "تعديل"));
        FxTestSupport.onFx(() -> {
            ((TextInputControl) edit.lookup("#caseSubjectField")).setText("موضوع من التفاصيل");
            ((Button) edit.lookup("#saveButton")).fire();
        });
        // The details screen must show the new subject without being reopened.
        waitFor(() -> texts(details).contains("موضوع من التفاصيل"));
        assertEquals(List.of("موضوع من التفاصيل"), Probe.column("SELECT case_subject FROM lawsuits WHERE id = ?", l.getId()));
        FxTestSupport.onFx(() -> details.getScene().getWindow().hide());
        // The list can only match the new subject if it reloaded from the database when the
        // details window was hidden.
        FxTestSupport.onFx(() -> ((TextInputControl) field(list, "searchField")).setText("موضوع من التفاصيل"));
        waitFor(() -> table.getItems().stream().anyMatch(x -> x.getId() == l.getId())); // the list reloaded on close
    }

    /**
     * The edit form must refuse another lawsuit's case code. It must then save the subject to the
     * lawsuit, the court to its stage row, and the chosen financial state.
     */
    @Test
    void editSavesLawsuitStageAndFinancialStateButRefusesAnotherLawsuitsCode() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        Lawsuit other = lawsuit(StageType.PRIMARY);
        EditLawsuitController edit = FxTestSupport.load("edit-lawsuit-form.fxml");
        Lawsuit held = dao.getCasesByClientId(l.getClient().getId()).get(0); // as the client's lawsuit card holds it
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            // The form's scene is put on a Stage so the controller has a window.
            new Stage().setScene(((Node) field(edit, "editLawsuitFormRoot")).getScene());
            edit.setLawsuitForEdit(held);
            ((TextInputControl) field(edit, "caseCodeField")).setText(other.getCaseCode());
            // handleSave takes an event argument, passed here as null; the refusal is asserted
            // right after, because onFx returns only once the handler has run.
            call(edit, "handleSave", (Object) null);
        });
        assertTrue(FxTestSupport.allDialogText().contains("رقم الملف مكرر"));
        FxTestSupport.onFx(() -> {
            ((TextInputControl) field(edit, "caseCodeField")).setText(l.getCaseCode());
            ((TextInputControl) field(edit, "caseSubjectField")).setText("موضوع معدل");
            ((TextInputControl) field(edit, "courtNameField")).setText("محكمة معدلة");
            ((ComboBox<String>) field(edit, "financialStateCombo")).setValue("كسب");
            // Puts the lawsuit's own code back first, so this save passes the duplicate check.
            call(edit, "handleSave", (Object) null);
        });
        assertEquals(List.of(l.getCaseCode() + "|موضوع معدل"), Probe.column("SELECT case_code || '|' || case_subject FROM lawsuits WHERE id = ?", l.getId()));
        // The lawsuit has a single stage, so exactly one row shows the edited court.
        assertEquals(List.of("محكمة معدلة"), Probe.column("SELECT court_name FROM litigation_stages WHERE lawsuit_id = ?", l.getId()));
        // Choosing that combo entry must store FinancialState.WON through the financial state
        // record.
        assertEquals(FinancialState.WON, dao.getLawsuitFinancialState(l.getId()).getFinancialState());
    }

    /**
     * Deleting a session from the related-items screen must remove its stored row.
     */
    @Test
    void relatedItemsScreenDeletesAStoredLawsuitsSessionFromTheDatabase() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        JudicialSession session = new JudicialSession();
        session.setDate(LocalDate.of(2031, 3, 1));
        dao.addSession(session, l.getId());
        AddLawsuitRelatedItemsController items = FxTestSupport.onFx(() -> {
            // The controller is built directly rather than from FXML, so only saveButton is filled
            // in by hand before initialisation.
            AddLawsuitRelatedItemsController c = new AddLawsuitRelatedItemsController();
            setField(c, "saveButton", new Button());
            c.setInitializationData(l, l.getClient(), null, null);
            return c;
        });
        TestAccess.callOnFx(items, "onCompactSessionDeleteClicked", 0, null); // confirmed
        // addSession gave the session its id, which is how the deleted row is found.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judicial_sessions WHERE id = ?", session.getId()));
    }

    /**
     * Promoting from an appeal offers only cassation and stores it as a new ongoing stage. A
     * second promotion, with no degree left to offer, is refused and adds no stage.
     */
    @Test
    void promotionOpensTheNextDegreeAndIsRefusedPastTheLast() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LitigationStage appeal = new LitigationStage(); // both in progress, as the wizard saves two stages
        appeal.setLawsuitId(l.getId());
        appeal.setStageType(StageType.APPEAL);
        appeal.setCourtName("محكمة استئناف " + l.getCaseNumber());
        dao.addLitigationStage(appeal);
        LawsuitDetailsController d = details(l);
        // With first-degree and appeal stages present, cassation must be the only target listed.
        Parent dialog = opens(() -> call(d, "handlePromoteStage"));
        FxTestSupport.onFx(() -> {
            assertEquals(List.of(StageType.CASSATION), ((ComboBox<?>) dialog.lookup("#targetStageCombo")).getItems());
            ((TextInputControl) dialog.lookup("#courtNameField")).setText("محكمة النقض");
            ((TextInputControl) dialog.lookup("#caseNumberField")).setText("ن" + l.getCaseNumber());
            fire(dialog, "ترقية الدرجة");
        });
        VBox stages = field(d, "stagesBox");
        // (?s) lets .* cross line breaks, while [^\n]* keeps the current-degree marker on the same
        // line as the new court's name.
        waitFor(() -> texts(stages).matches("(?s).*محكمة النقض[^\n]*\\(الدرجة الحالية\\).*")); // details refreshed
        // Read in id order: the first-degree stage keeps its status, the appeal is given the other
        // status, and the new cassation stage is added as ongoing.
        assertEquals(List.of("PRIMARY|جارية", "APPEAL|محفوظة", "CASSATION|جارية"),
                Probe.column("SELECT stage_type || '|' || status FROM litigation_stages WHERE lawsuit_id = ? ORDER BY id", l.getId()));
        // The number typed in the dialog becomes the lawsuit's cassation number.
        assertEquals(List.of("ن" + l.getCaseNumber()), Probe.column("SELECT cassation_number FROM lawsuits WHERE id = ?", l.getId()));

        // The second promotion starts from cassation, so no target can be chosen and the dialog
        // asks for a degree.
        Parent again = opens(() -> call(d, "handlePromoteStage"));
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            ((TextInputControl) again.lookup("#courtNameField")).setText("محكمة");
            ((TextInputControl) again.lookup("#caseNumberField")).setText("1");
            fire(again, "ترقية الدرجة");
        });
        FxTestSupport.settle(500);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى اختيار الدرجة القضائية"), FxTestSupport.allDialogText());
        // Still three stages, so the refused promotion wrote nothing.
        assertEquals(3, Probe.column("SELECT id FROM litigation_stages WHERE lawsuit_id = ?", l.getId()).size());
        // Closes the second dialog so its window does not outlive the test.
        FxTestSupport.onFx(() -> fire(again, "إلغاء"));
    }

    /**
     * When setup receives no current stage, promotion must start from the current stage of the
     * lawsuit passed in, turning one first-degree stage into two stages.
     */
    @Test
    void promotionSetUpWithoutACurrentStagePromotesTheLawsuitsCurrentStage() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        Lawsuit held = field(details(l), "lawsuit"); // with its stages, as the details screen holds it
        StagePromotionDialogController c = FxTestSupport.load("stage-promotion-dialog.fxml");
        FxTestSupport.onFx(() -> {
            new Stage().setScene(((Node) field(c, "promoteButton")).getScene());
            // Every argument after the lawsuit is null, so the dialog has to find the current
            // stage itself.
            c.setup(held, null, null, null);
            ((TextInputControl) field(c, "courtNameField")).setText("محكمة الاستئناف");
            ((TextInputControl) field(c, "caseNumberField")).setText("س" + l.getCaseNumber());
            call(c, "handlePromote");
        });
        // The test polls the database because the promotion may finish after handlePromote
        // returns.
        waitFor(() -> Probe.column("SELECT id FROM litigation_stages WHERE lawsuit_id = ?", l.getId()).size() == 2);
        assertEquals(List.of("PRIMARY|محفوظة", "APPEAL|جارية"),
                Probe.column("SELECT stage_type || '|' || status FROM litigation_stages WHERE lawsuit_id = ? ORDER BY id", l.getId()));
    }

    /**
     * Archiving from the details screen stores the finished reason and one history row. A second
     * archive is refused, and restoring from the archive list reactivates the lawsuit and records
     * the move back.
     */
    @Test
    void archiveFromDetailsOnlyOnceThenRestoreFromTheArchiveList() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LawsuitDetailsController d = details(l);
        Parent dialog = opens(() -> call(d, "handleArchive"));
        // Waits until the closure checklist has been filled before confirming it.
        waitFor(() -> !((VBox) dialog.lookup("#checklistItemsContainer")).getChildren().isEmpty());
        FxTestSupport.onFx(() -> {
            ((CheckBox) dialog.lookup("#confirmWarningsCheckBox")).setSelected(true); // closure warnings confirmed
            fire(dialog, "حفظ بالأرشيف");
        });
        waitFor(() -> ((Lawsuit) field(d, "lawsuit")).isArchived()); // details refreshed
        // The lifecycle status and the archive reason are read together in one concatenated value.
        assertEquals(List.of("ARCHIVED|FINISHED"), Probe.column("SELECT lifecycle_status || '|' || archive_reason FROM lawsuits WHERE id = ?", l.getId()));
        FxTestSupport.clearDialogs();
        // Runs straight through onFx because the refusal shows only a message, with no window for
        // opens to capture.
        FxTestSupport.onFx(() -> call(d, "handleArchive"));
        assertTrue(FxTestSupport.allDialogText().contains("محفوظة بالأرشيف بالفعل"), FxTestSupport.allDialogText());
        // Exactly one history row into ARCHIVED proves the refused second attempt recorded
        // nothing.
        assertEquals(1, Probe.column("SELECT id FROM lawsuit_status_history WHERE lawsuit_id = ? AND to_status = 'ARCHIVED'", l.getId()).size());

        LawsuitArchiveController archive = FxTestSupport.load("lawsuit-archive-listview.fxml");
        VBox cards = field(archive, "archiveContainer");
        FxTestSupport.onFx(() -> ((TextInputControl) field(archive, "searchField")).setText(l.getCaseNumber()));
        // Searching by the unique case number leaves only this lawsuit's card.
        waitFor(() -> cards.getChildren().size() == 1);
        FxTestSupport.onFx(() -> fire(cards, "استعادة للمتداولة ↩")); // reason prompt answered
        // The card disappears once the restore has gone through.
        waitFor(() -> cards.getChildren().isEmpty());
        assertEquals(List.of("ACTIVE"), Probe.column("SELECT lifecycle_status FROM lawsuits WHERE id = ?", l.getId()));
        // The restore must record a history row that leaves the ARCHIVED status.
        assertEquals(1, Probe.column("SELECT id FROM lawsuit_status_history WHERE lawsuit_id = ? AND from_status = 'ARCHIVED'", l.getId()).size());
    }

    /**
     * A fee item and a payment added through the fees screen change its summary, and the invoice
     * PDF must show the total, the paid amount, the remainder and the invoice number.
     */
    @Test
    void feeItemAndPaymentFromTheFeesScreenAppearInTheInvoicePdf() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LawsuitFeesController fees = FxTestSupport.load("lawsuit-fees.fxml");
        // summary finds this lawsuit's entry in the controller's list and passes it to the handler
        // as its argument.
        Parent add = opens(() -> call(fees, "addNewFeeItem", summary(fees, l)));
        FxTestSupport.onFx(() -> {
            ((TextInputControl) add.lookup("#descriptionField")).setText("أتعاب ترافع");
            ((TextInputControl) add.lookup("#amountField")).setText("1500");
            ((Button) add.lookup("#saveButton")).fire();
        });
        // summary is looked up again on every poll, so it sees the list as it stands after the
        // controller reloads.
        waitFor(() -> summary(fees, l).getTotalFees() == 1500);
        Parent pay = opens(() -> call(fees, "recordPayment", summary(fees, l)));
        FxTestSupport.onFx(() -> {
            ((TextInputControl) pay.lookup("#paymentAmountField")).setText("600");
            ((Button) pay.lookup("#recordButton")).fire();
        });
        // 1500 in fees less a 600 payment leaves 900.
        waitFor(() -> summary(fees, l).getRemainingFees() == 900);
        FxTestSupport.onFx(() -> call(fees, "generateInvoice", summary(fees, l)));

        // The invoice file is named from the case number and today's date, inside the data
        // directory's invoices folder.
        String text = Probe.pdfText(AppPaths.DATA_DIR.resolve("invoices")
                .resolve("فاتورة-قضية-" + l.getCaseNumber() + "-" + LocalDate.now() + ".pdf").toFile());
        // The amounts are expected with two decimals, as in 1500.00, next to the invoice number
        // INV- followed by the lawsuit id.
        for (String part : List.of("1500.00", "600.00", "900.00", "INV-" + l.getId())) assertTrue(text.contains(part), part + " in\n" + text);
    }

    /**
     * The fees screen opened from the details must close on back, while the details window stays
     * open.
     */
    @Test
    void feesScreenOpenedFromTheDetailsGoesBackToTheDetails() throws Exception {
        LawsuitDetailsController d = details(lawsuit(StageType.PRIMARY));
        // Probe.host gives the Stage that shows the details screen's back button.
        Stage detailsWindow = Probe.host(field(d, "backButton"));
        Parent fees = opens(() -> call(d, "handleLawsuitFees"));
        Stage feesWindow = (Stage) fees.getScene().getWindow();
        FxTestSupport.onFx(() -> ((Button) fees.lookup("#backButton")).fire());
        assertFalse(feesWindow.isShowing());
        assertTrue(detailsWindow.isShowing());
        FxTestSupport.onFx(detailsWindow::close);
    }

    /**
     * An awarded fee switched to a deduction and then collected becomes one negative fee line;
     * collecting it a second time is refused and adds nothing.
     */
    @Test
    void awardedFeeIsCollectedOnceIntoTheLawsuitFees() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        AwardedFee fee = new AwardedFee();
        fee.setLawsuitId(l.getId());
        fee.setAmount(3000);
        dao.addAwardedFee(fee);
        LawsuitDetailsController d = details(l);
        Parent dialog = opens(() -> call(d, "handleAwardedFees"));
        TableView<?> table = (TableView<?>) dialog.lookup("#awardedFeesTable");
        FxTestSupport.onFx(() -> {
            // The row is selected again before each action, because every action applies to the
            // selected row.
            table.getSelectionModel().selectFirst();
            fire(dialog, "تبديل الأيلولة"); // from the office to a deduction from the client's dues
            table.getSelectionModel().selectFirst();
            fire(dialog, "تحصيل");
        });
        // Clears the dialogs so the refusal asserted below can only come from the second
        // collection.
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            table.getSelectionModel().selectFirst();
            fire(dialog, "تحصيل");
            fire(dialog, "إغلاق");
        });
        assertTrue(FxTestSupport.allDialogText().contains("تم تحصيل هذا البند بالفعل"));
        // The fee is marked collected for its full 3000, with the DEDUCT disposal the switch
        // produced.
        assertEquals(List.of("محصلة|3000.0|DEDUCT"), Probe.column("SELECT collection_status || '|' || collected_amount || '|' || disposal_type"
                + " FROM awarded_fees WHERE lawsuit_id = ?", l.getId()));
        // One line of -3000.0: the deduction is stored as a negative amount, and the refused
        // second collection added no line.
        assertEquals(List.of("-3000.0|AWARDED_FEE_DEDUCT"), Probe.column("SELECT amount || '|' || fee_line_type FROM lawsuit_fee_items WHERE lawsuit_id = ?", l.getId()));
    }

    /**
     * When the fee line cannot be inserted, the awarded fee stays uncollected; a later retry
     * collects it and adds the line.
     */
    @Test
    void awardedFeeWhoseFeeLineFailsStaysUncollectedAndIsCollectedOnRetry() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        AwardedFee fee = new AwardedFee();
        fee.setLawsuitId(l.getId());
        fee.setAmount(2500);
        fee.setDisposalType("OFFICE");
        dao.addAwardedFee(fee);
        LawsuitDetailsController d = details(l);
        Parent dialog = opens(() -> call(d, "handleAwardedFees"));
        TableView<?> table = (TableView<?>) dialog.lookup("#awardedFeesTable");
        // The trigger aborts inserts only for this lawsuit's id, so other rows can still be
        // written. The finally block drops it even if the collection throws.
        Probe.exec("CREATE TRIGGER fee_line_fails BEFORE INSERT ON lawsuit_fee_items WHEN NEW.lawsuit_id = " + l.getId()
                + " BEGIN SELECT RAISE(ABORT, 'disk full'); END"); // the fee line's insert fails
        try {
            FxTestSupport.onFx(() -> {
                table.getSelectionModel().selectFirst();
                fire(dialog, "تحصيل");
            });
        } finally {
            Probe.exec("DROP TRIGGER fee_line_fails");
        }
        // A collected amount of 0.0 shows the fee was not marked collected while its fee line
        // failed.
        assertEquals(List.of("0.0"), Probe.column("SELECT collected_amount FROM awarded_fees WHERE lawsuit_id = ?", l.getId()));
        FxTestSupport.onFx(() -> {
            table.getSelectionModel().selectFirst();
            fire(dialog, "تحصيل");
            fire(dialog, "إغلاق");
        });
        // The office disposal produces a positive 2500 line of type AWARDED_FEE, and only one line
        // exists.
        assertEquals(List.of("2500.0|AWARDED_FEE"), Probe.column("SELECT amount || '|' || fee_line_type FROM lawsuit_fee_items WHERE lawsuit_id = ?", l.getId()));
    }

    /**
     * A receipt of 0 is refused with a message, a receipt of 5000 is stored with today's date, and
     * the dialog then closes.
     */
    @Test
    void collectionReceiptIsSavedForTheLawsuitAndAZeroAmountRefused() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LawsuitDetailsController d = details(l);
        Parent dialog = opens(() -> call(d, "handleCollectionReceipt"));
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            TextInputControl amount = (TextInputControl) dialog.lookup("#amountField");
            // Both saves run in one FX task: the zero amount must be refused and leave the dialog
            // open for the second save.
            amount.setText("0");
            fire(dialog, "حفظ");
            amount.setText("5000");
            fire(dialog, "حفظ");
        });
        assertTrue(FxTestSupport.allDialogText().contains("المبلغ غير صالح"), FxTestSupport.allDialogText());
        // The receipt date defaults to the day the test runs.
        assertEquals(List.of("5000.0|" + LocalDate.now()), Probe.column("SELECT amount || '|' || receipt_date FROM collection_receipts WHERE lawsuit_id = ?", l.getId()));
        assertFalse(dialog.getScene().getWindow().isShowing());
    }

    /**
     * Editing the stage that is current, the appeal, must also change the court and judge stored
     * on the lawsuit row, and the details must show the change.
     */
    @Test
    void editingTheCurrentStagesCourtAndJudgeChangesTheLawsuitsOwn() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        LitigationStage appeal = new LitigationStage(); // both in progress: the appeal is the current stage
        appeal.setLawsuitId(l.getId());
        appeal.setStageType(StageType.APPEAL);
        appeal.setCourtName("محكمة استئناف " + l.getCaseNumber());
        appeal.setCaseNumber(l.getCaseNumber());
        dao.addLitigationStage(appeal);
        LawsuitDetailsController d = details(l);
        // The edit form is opened from the details screen, so the details are expected to refresh
        // after the save.
        Parent edit = opens(() -> call(d, "handleEdit"));
        FxTestSupport.onFx(() -> {
            ((ComboBox<String>) edit.lookup("#stageComboBox")).setValue(StageType.APPEAL.getDisplayName());
            ((TextInputControl) edit.lookup("#courtNameField")).setText("محكمة معدلة " + l.getCaseNumber());
            ((TextInputControl) edit.lookup("#judgeNameField")).setText("قاض معدل");
            ((Button) edit.lookup("#saveButton")).fire();
        });
        Node rows = field(d, "infoGrid");
        waitFor(() -> texts(rows).contains("محكمة معدلة " + l.getCaseNumber() + "\n") && texts(rows).contains("قاض معدل")); // details refreshed
        // The lawsuit row itself, not only the stage, must hold the edited court and judge.
        assertEquals(List.of("محكمة معدلة " + l.getCaseNumber() + "|قاض معدل"), Probe.column("SELECT court_name || '|' || judge_name FROM lawsuits WHERE id = ?", l.getId()));
    }

    // ---- helpers

    private static String unique() {
        // Nanosecond time gives names, case numbers and codes that differ between tests and
        // between runs that share the database.
        return String.valueOf(System.nanoTime());
    }

    /**
     * Stores a client with a unique name; the tests then read its id, which addClient is expected
     * to fill in.
     */
    private static Client client() throws SQLException {
        Client c = new Client();
        c.setName("موكل " + unique());
        dao.addClient(c);
        return c;
    }

    /** A client's lawsuit with one ongoing stage of the given degree, written through the DAO. */
    private static Lawsuit lawsuit(StageType type) throws SQLException {
        // The code and the court are derived from the unique case number, for example the court
        // "محكمة " followed by the number, and other tests search for and compare against exactly
        // these values.
        Lawsuit l = new Lawsuit();
        l.setClient(client());
        l.setCaseNumber(unique());
        l.setCaseYear(2031);
        l.setCaseCode("ك" + l.getCaseNumber());
        l.setCaseType("مدني");
        l.setCaseSubject("موضوع");
        // The id returned by addLawsuit is set on the object before the stage is built, because
        // the stage row needs it as lawsuit_id.
        l.setId(dao.addLawsuit(l));
        LitigationStage s = new LitigationStage();
        s.setLawsuitId(l.getId());
        s.setStageType(type);
        s.setCourtName("محكمة " + l.getCaseNumber());
        s.setCaseNumber(l.getCaseNumber());
        s.setCaseYear(2031);
        dao.addLitigationStage(s);
        return l;
    }

    /**
     * Loads the details screen for the lawsuit's id on the FX thread, then waits until the
     * controller's lawsuit field is set, which marks the load as finished.
     */
    private static LawsuitDetailsController details(Lawsuit l) {
        LawsuitDetailsController d = FxTestSupport.load("lawsuit-details-view.fxml");
        FxTestSupport.onFx(() -> d.loadLawsuitDetails(l.getId()));
        waitFor(() -> field(d, "lawsuit") != null);
        return d;
    }

    /**
     * Throws NoSuchElementException from orElseThrow if the fees screen holds no summary for this
     * lawsuit.
     */
    private static LawsuitFeeSummary summary(LawsuitFeesController fees, Lawsuit l) {
        List<LawsuitFeeSummary> all = field(fees, "allLawsuitFees");
        return all.stream().filter(s -> s.getLawsuitId() == l.getId()).findFirst().orElseThrow();
    }

    /** Runs on the FX thread a handler that opens a window (and may wait on it); answers that window's root. */
    private static Parent opens(Runnable handler) {
        // Copies the window list, so that windows opened later do not show up in the snapshot.
        List<Window> before = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        // The handler is posted rather than run through onFx, so a handler that blocks on its own
        // window does not also block the test thread.
        Platform.runLater(handler);
        Parent[] root = new Parent[1];
        // Picks the first window that was not open before and whose root is not a DialogPane, so
        // alerts shown alongside are skipped; the one-element array lets the lambda store the root
        // it found.
        waitFor(() -> (root[0] = Window.getWindows().stream().filter(w -> !before.contains(w))
                .map(w -> w.getScene().getRoot()).filter(r -> !(r instanceof DialogPane)).findFirst().orElse(null)) != null);
        // Gives the new window time to finish filling before the caller looks up its nodes.
        FxTestSupport.settle(200);
        return root[0];
    }

    /** Waits until the window's current scene holds the node. */
    private static void node(Stage w, String id) {
        // Used after navigation, because the window's scene or root changes when a new step is
        // shown.
        waitFor(() -> w.getScene().lookup(id) != null);
        FxTestSupport.settle(200);
    }

    private static void text(Stage w, String id, String value) {
        ((TextInputControl) w.getScene().lookup(id)).setText(value);
    }

    /**
     * Matches the .button style class and an exact label, clicks the first match, and fails the
     * test with an AssertionError naming the label if none exists.
     */
    private static void fire(Node root, String text) {
        ((Button) root.lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text))).fire();
    }

    /** The texts shown under a node, titled panes' contents included. */
    private static String texts(Node n) {
        // Each Labeled adds its text and a line break, so a search for a value followed by a line
        // break matches the whole of a label's text; a titled pane's content is added as well as
        // its children.
        StringBuilder sb = new StringBuilder(n instanceof Labeled l ? l.getText() + "\n" : "");
        if (n instanceof TitledPane t) sb.append(texts(t.getContent()));
        if (n instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> sb.append(texts(c)));
        return sb.toString();
    }

    /**
     * A stage added on the stages step must still be in the builder after the user goes back to
     * the basic data step.
     */
    @Test
    void stagesAddedOnTheStagesStepAreKeptWhenGoingBackToTheBasicData() throws Exception {
        Client client = client();
        String no = unique();
        LawsuitBuilder builder = new LawsuitBuilder().setClient(client).setBasicDetails("مدني", "تعويض", "").setCaseNumber(no, 2031);
        AddLawsuitStagesController stages = FxTestSupport.load("add-lawsuit-stages.fxml");
        Stage w = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(((Node) field(stages, "nextButton")).getScene());
            stages.setInitializationData(builder.getCurrentLawsuit(), client, FXCollections.observableArrayList(), builder);
            return s;
        });
        // The stage dialog is filled exactly as in the full-wizard test before the step is left.
        Parent stageDialog = opens(() -> fire(w.getScene().getRoot(), "+ إضافة درجة تقاضي"));
        FxTestSupport.onFx(() -> {
            stageDialog.lookup("#primaryCard").getOnMouseClicked().handle(null);
            ((TextInputControl) stageDialog.lookup("#courtNameField")).setText("محكمة " + no);
            ((DatePicker) stageDialog.lookup("#registrationDatePicker")).setValue(LocalDate.of(2031, 1, 5));
            ((Button) stageDialog.lookup("#saveButton")).fire();
        });
        FxTestSupport.onFx(() -> fire(w.getScene().getRoot(), "رجوع")); // on to the basic data step
        FxTestSupport.onFx(w::close);
        // The stages step refills itself from the builder when the user comes on to it again.
        assertEquals(List.of("محكمة " + no), builder.getLitigationStages().stream().map(LitigationStage::getCourtName).toList());
    }

    /**
     * Saving a stage opened for edit must keep the client and opponent roles it already had.
     */
    @Test
    void stageOpenedForEditKeepsItsOwnRolesOnSave() throws Exception {
        // An appeal stage is used, so the roles kept are not the defaults of a first-degree stage.
        Lawsuit l = lawsuit(StageType.APPEAL);
        LitigationStage stage = dao.getLitigationStagesByLawsuitId(l.getId()).get(0);
        stage.setClientRole("متدخل انضمامي");
        stage.setOpponentRole("مختصم");
        // The roles are stored before the form opens, so the form has to load them from the stage.
        dao.updateLitigationStage(stage);
        AddStageDialogController edit = FxTestSupport.load("add-stage-dialog.fxml");
        FxTestSupport.onFx(() -> {
            new Stage().setScene(((Node) field(edit, "saveButton")).getScene());
            edit.setStageForEdit(stage);
        });
        FxTestSupport.settle(200); // the form fills itself later on the FX thread
        FxTestSupport.onFx(() -> ((Button) field(edit, "saveButton")).fire());
        assertEquals(List.of("متدخل انضمامي|مختصم"), Probe.column("SELECT client_role || '|' || opponent_role FROM litigation_stages WHERE lawsuit_id = ?", l.getId()));
    }

    /**
     * When the financial state cannot be read as the edit form opens, saving must leave the stored
     * WON state in place.
     */
    @Test
    void editOpenedWhileTheFinancialStateCannotBeReadKeepsTheStoredStateOnSave() throws Exception {
        Lawsuit l = lawsuit(StageType.PRIMARY);
        // Records WON through the state machine, so there is a stored state that the save could
        // overwrite.
        new LawsuitFinancialStateMachine().transition(l.getId(), FinancialState.WON, "كسب");
        EditLawsuitController edit = FxTestSupport.load("edit-lawsuit-form.fxml");
        Lawsuit held = dao.getCasesByClientId(l.getClient().getId()).get(0);
        Probe.exec("ALTER TABLE lawsuit_financial_states RENAME TO lawsuit_financial_states_away"); // the read fails
        try {
            FxTestSupport.onFx(() -> {
                new Stage().setScene(((Node) field(edit, "editLawsuitFormRoot")).getScene());
                edit.setLawsuitForEdit(held);
            });
        } finally {
            // The table is renamed back in finally, so later tests and the save below both find
            // it.
            Probe.exec("ALTER TABLE lawsuit_financial_states_away RENAME TO lawsuit_financial_states");
        }
        // The save runs after the table is back, so any state the form wrote would reach the
        // database and change the assertion.
        FxTestSupport.onFx(() -> call(edit, "handleSave", (Object) null));
        assertEquals(FinancialState.WON, dao.getLawsuitFinancialState(l.getId()).getFinancialState());
    }
}
